/*
 * Exercises the account of order and table 9700 through Conta's static helpers, which open the
 * screen, type, click and wait for values. Results are checked directly in the database through
 * sql, valor and texto. Before each test, the parameter row points the reversal and cash-transfer
 * chart accounts at 9790 and 9791, and a card administrator with a credit type and a brand is
 * inserted. After each test the windows close, limpar runs, and the two parameter columns go back
 * to null. Dialogos answers dialogs by text-fragment pairs while each block is open.
 */
package com.obdanix.controller;

import static com.obdanix.controller.Conta.*;
import static com.obdanix.controller.FilaCups.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Pedido_recebimento;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Vários recebimentos de uma vez (Adiantamento: dinheiro e cartão), o estorno de um recebimento,
 * o consumidor e as informações adicionais do documento fiscal, e o cancelamento da conta.
 */
public class AdiantamentoEstornoTest {

    @BeforeEach
    void prepara() throws Exception {
        sessao();
        // The session's company parameters are reloaded on the next line, so the screens see the
        // new chart-account ids without starting a new session.
        sql("update parametro set id_plano_contas_estorno_recebimentos = 9790, id_plano_contas_transferencia_caixa_caixa = 9791 where id_parametro = 1");
        SessaoController.parametroEmpresaLogado = SessaoController.defaultDao.empresaDao.parametrosEmpresa(1);
        // These rows feed the Crédito and "Visa 9700" buttons used in adiantamento: type 'C' of
        // administrator 9700, and brand 9700 linked to both.
        sql("insert into administradora (id_administradora, id_cliente, nome, id_empresa, ativo) values (9700, 1, 'Adm 9700', 1, 1)");
        sql("insert into administradora_tipo (id_administradora_tipo, tipo, id_administradora, taxa, prazo, id_empresa, ativo) values (9701, 'C', 9700, 3, 30, 1, 1)");
        sql("insert into bandeira (id_bandeira, nome, id_empresa) values (9700, 'Visa 9700', 1)");
        sql("insert into administradora_bandeira (id_administradora_bandeira, taxa, prazo, id_bandeira, id_administradora, id_administradora_tipo, ativo) values (9701, 2.5, 30, 9700, 9700, 9701, 1)");
    }

    @AfterEach
    void limpa() throws Exception {
        fechar();
        limpar();
        sql("update parametro set id_plano_contas_estorno_recebimentos = null, id_plano_contas_transferencia_caixa_caixa = null where id_parametro = 1");
    }

    /**
     * Picks the first payment form whose description matches exactly. get() throws when none
     * matches, which fails the test at this step.
     */
    static void escolherForma(String descricao) throws Exception {
        ComboBox<Forma_quitacao> cb = no("cbFormaRecebimento");
        depois(() -> cb.setValue(cb.getItems().stream().filter(f -> f.getDescricao().equals(descricao)).findFirst().get()));
    }

    @Test
    void adiantamento() throws Exception {
        // Cash 50 plus card 90 makes 140, the account's total. The order becomes Finalizado, the
        // till gets two items, and the table is freed.
        abrir();
        try (Dialogos d = new Dialogos()) {
            botao("Adiantamento");
            digitar("iptValorAdiantado", "50,00");
            escolherForma("Dinheiro");
            clicar("btnAdd");
            // The next value is typed only after the first entry shows in the list, so the second
            // one cannot be merged into the first.
            InicioPdv.esperar(() -> ((TableView<?>) achar("tblAdiantamentos")).getItems().size() == 1, "dinheiro na lista");
            digitar("iptValorAdiantado", "90,00");
            escolherForma("Cartão Crédito");
            // For the card, choosing the credit type and then the brand adds the entry by itself;
            // btnAdd is not clicked.
            botao("Crédito");
            botao("Visa 9700");
            InicioPdv.esperar(() -> ((TableView<?>) achar("tblAdiantamentos")).getItems().size() == 2, "cartão na lista");
            clicar("btnConfirarAdiantamento");
            esperarValor("select count(*) from pedido where id_pedido = 9700 and situcao = 'Finalizado'", "1");
            esperarValor("select count(*) from caixa_item where id_caixa = 9700", "2");
        }
        // The cash receipt is the one without an administrator. The card amount is read from
        // movimento_cartao.
        assertEquals("50", valor("select valor_recebido from pedido_recebimento where id_pedido = 9700 and id_administradora is null"));
        assertEquals("90", valor("select valor from movimento_cartao where id_pedido = 9700"));
        esperarTexto("select situacao from mesa where id_mesa = 9700", "Livre");
    }

    /** Dois valores na lista e um retirado: o que fica ainda pode ser confirmado e é recebido. */
    @Test
    void retirarUmDosAdiantamentos() throws Exception {
        // 50 and 30 are added and one of them is removed. What remains is under 140, so only one
        // receipt is Recebido and the order stays Aberto.
        abrir();
        try (Dialogos d = new Dialogos()) {
            botao("Adiantamento");
            digitar("iptValorAdiantado", "50,00");
            escolherForma("Dinheiro");
            clicar("btnAdd");
            TableView<Pedido_recebimento> t = no("tblAdiantamentos");
            InicioPdv.esperar(() -> t.getItems().size() == 1, "o primeiro na lista");
            digitar("iptValorAdiantado", "30,00");
            escolherForma("Dinheiro");
            clicar("btnAdd");
            // Also waits for a remove button to be rendered, because lookup finds nothing until
            // the rows' cells exist.
            InicioPdv.esperar(() -> t.getItems().size() == 2 && t.lookup(".remove-min") != null, "o segundo na lista");
            depois(() -> ((Button) t.lookup(".remove-min")).fire());
            InicioPdv.esperar(() -> t.getItems().size() == 1, "um retirado");
            assertFalse(InicioPdv.fx(() -> ((Button) achar("btnConfirarAdiantamento")).isDisabled()), "confirmar com um valor na lista");
            clicar("btnConfirarAdiantamento");
            esperarValor("select count(*) from caixa_item where id_caixa = 9700", "1");
        }
        assertEquals("1", valor("select count(*) from pedido_recebimento where id_pedido = 9700 and status = 'Recebido'"));
        assertEquals("Aberto", texto("select situcao from pedido where id_pedido = 9700"));
    }

    /** Chopp pesado (1,235 × 10,00) levado inteiro (Total) por um pagador: o adiantamento proposto é 12,35, nada além do que havia. */
    @Test
    void receberPorItemPesado() throws Exception {
        // Sets the weighed quantity and its total directly in the order item before the account
        // opens.
        executar("update pedido_item set quantidade = 1.235, total = 12.35 where id_pedido = 9700 and id_produto = 9702");
        abrir();
        try (Dialogos d = new Dialogos()) {
            // Keeps the current controller so the wait below can tell that a new split screen has
            // created a new one, instead of reading the old one.
            RecebimentoItemController c = InicioPdv.fx(() -> SessaoController.recebimentoItemController);
            clicar("btnReceberPorItem");
            InicioPdv.esperar(() -> achar("gridRecebimentos") != null && SessaoController.recebimentoItemController != c, "a divisão por item");
            RecebimentoItemController r = SessaoController.recebimentoItemController;
            InicioPdv.esperar(() -> r.tblItens.getItems().stream().anyMatch(i -> i.getProduto().equals("Chopp 9702")), "o chopp na divisão");
            // Fires the button held in colButton's cell for the chopp row, which starts a new
            // payer for that item.
            depois(() -> r.colButton.getCellObservableValue(r.tblItens.getItems().stream().filter(i -> i.getProduto().equals("Chopp 9702")).findFirst().get()).getValue().fire());
            botao("Total");
            InicioPdv.esperar(() -> r.tblItens.getItems().stream().noneMatch(i -> i.getProduto().equals("Chopp 9702")), "o chopp no pagador");
            botao("Pagar");
            InicioPdv.esperar(() -> achar("iptValorAdiantado") != null && !((javafx.scene.control.TextField) achar("iptValorAdiantado")).getText().isEmpty(), "o adiantamento");
            // Commas become dots so the comparison holds whichever decimal separator the field
            // uses.
            assertEquals("12.35", InicioPdv.fx(() -> ((javafx.scene.control.TextField) achar("iptValorAdiantado")).getText()).replace(",", "."));
        }
    }

    @Test
    void estornoDocumentoFiscalECancelamento() throws Exception {
        abrir();
        try (Dialogos d = new Dialogos("confirma o estorno", "Sim", "informações adicionais", "Mesa do aniversário", "Confirma", "Sim",
                "cancelamento", "Sim", "motivo", "Cliente desistiu")) {
            tecla(KeyCode.F1);
            digitar("iptEntregue", "40,00");
            clicar("btnConfirmar");
            esperarValor("select valor_recebido from pedido where id_pedido = 9700", "40");
            esperarLivre();
            TableView<Pedido_recebimento> t = no("tblRecebiveis");
            InicioPdv.esperar(() -> t.getItems().size() == 1 && t.lookup(".btn-danger") != null, "botão de estorno");
            depois(() -> ((Button) t.lookup(".btn-danger")).fire());
            esperarValor("select valor_recebido from pedido where id_pedido = 9700", "0");
            assertEquals("Devolvido", texto("select status from pedido_recebimento where id_pedido = 9700"));
            assertEquals("1", valor("select count(*) from caixa_item where id_caixa = 9700 and tipo_movimento = 'C' and estornado = 1"));
            assertEquals("9790", valor("select id_plano_contas from caixa_item where id_caixa = 9700 and tipo = 'Estorno' and valor = 40"));
            assertEquals("140", valor("select valor_total from mesa where id_mesa = 9700"));

            botao("Inf. adicionais");
            d.esperar("informações adicionais");
            botao("CPF na nota");
            // The stored CPF keeps only the digits; the mask punctuation is removed.
            digitar("iptCPF", "529.982.247-25");
            digitar("iptNome", "Consumidor 9700");
            botao("Confirmar");
            InicioPdv.esperar(() -> SessaoController.consumidor != null, "consumidor informado");
            assertEquals("52998224725", SessaoController.consumidor.getCgcpf());
            // The consumer is cleared by hand, so it cannot carry into the payment below or into
            // later tests.
            SessaoController.consumidor = null;

            // Cash now pays the whole remaining 140. The order is finalized, and the typed extra
            // information is saved in informacoes_fisco.
            forma("Dinheiro");
            clicar("btnConfirmar");
            esperarValor("select count(*) from pedido where id_pedido = 9700 and situcao = 'Finalizado'", "1");
            esperarLivre();
            assertEquals("Mesa do aniversário", texto("select informacoes_fisco from pedido where id_pedido = 9700"));
        }

        fechar();
        // Puts the finalized account back in the open state through SQL: order Aberto with nothing
        // received, receipts Devolvido, table Ocupada on order 9700. This gives the cancel button
        // an open, unpaid account.
        executar("update pedido set situcao = 'Aberto', valor_recebido = 0 where id_pedido = 9700");
        executar("update pedido_recebimento set status = 'Devolvido' where id_pedido = 9700");
        executar("update mesa set situacao = 'Ocupada', pedido_corrente = 9700 where id_mesa = 9700");
        abrir();
        try (Dialogos d = new Dialogos("cancelamento", "Sim", "motivo", "Cliente desistiu")) {
            botao("Cancelar conta");
            // The reason typed in the motivo dialog is stored as the order's observacao.
            esperarValor("select count(*) from pedido where id_pedido = 9700 and situcao = 'Cancelado' and observacao = 'Cliente desistiu'", "1");
        }
        esperarValor("select count(*) from mesa where id_mesa = 9700 and situacao = 'Livre'", "1");
    }

    /**
     * Receber por item na conta 97 (140,00): o primeiro pagador leva a picanha (110,00 com a
     * taxa) e paga em dinheiro pelo adiantamento; a conta fica aberta com 30,00 a receber. O
     * segundo leva o chopp e paga os 30,00: a conta é finalizada e a mesa liberada.
     */
    @Test
    void receberPorItem() throws Exception {
        // 110 plus 30 makes 140. After the first payer the order stays Aberto with 30 left on the
        // table; after the second, the order is finalized and the table freed.
        abrir();
        try (Dialogos d = new Dialogos()) {
            pagarPorItem("Picanha 9701", "110");
            esperarValor("select valor_recebido from pedido where id_pedido = 9700", "110");
            esperarLivreAdiantamento();
            assertEquals("Aberto", texto("select situcao from pedido where id_pedido = 9700"));
            assertEquals("30", valor("select valor_total from mesa where id_mesa = 9700"));
            pagarPorItem("Chopp 9702", "30");
            esperarValor("select count(*) from caixa_item where id_caixa = 9700 and tipo_movimento = 'C'", "2");
            assertTrue(d.textos.isEmpty(), d.textos.toString());
        }
        assertEquals("Finalizado", texto("select situcao from pedido where id_pedido = 9700"));
        assertEquals("140", valor("select sum(valor_recebido) from pedido_recebimento where id_pedido = 9700 and status = 'Recebido'"));
        esperarTexto("select situacao from mesa where id_mesa = 9700", "Livre");
    }

    /** O pagador novo leva o item inteiro (Total), Pagar, Dinheiro no adiantamento e Confirmar. */
    static void pagarPorItem(String produto, String parte) throws Exception {
        // Keeps the current controller so the wait can tell when a new one has been created.
        RecebimentoItemController c = InicioPdv.fx(() -> SessaoController.recebimentoItemController);
        clicar("btnReceberPorItem");
        InicioPdv.esperar(() -> achar("gridRecebimentos") != null && SessaoController.recebimentoItemController != c, "a divisão por item");
        RecebimentoItemController r = SessaoController.recebimentoItemController;
        InicioPdv.esperar(() -> r.tblItens.getItems().stream().anyMatch(i -> i.getProduto().equals(produto)), produto + " na divisão");
        depois(() -> r.colButton.getCellObservableValue(r.tblItens.getItems().stream().filter(i -> i.getProduto().equals(produto)).findFirst().get()).getValue().fire());
        botao("Total");
        InicioPdv.esperar(() -> r.tblItens.getItems().stream().noneMatch(i -> i.getProduto().equals(produto)), produto + " no pagador");
        botao("Pagar");
        // Waits until the proposed value, with commas turned into dots, ends with parte plus
        // ".00"; for example "110" waits for "110.00". So parte must be a whole number written
        // without decimals.
        InicioPdv.esperar(() -> achar("iptValorAdiantado") != null && ((javafx.scene.control.TextField) achar("iptValorAdiantado")).getText().replace(",", ".").endsWith(parte + ".00"), "o adiantamento de " + parte);
        escolherForma("Dinheiro");
        clicar("btnAdd");
        InicioPdv.esperar(() -> ((TableView<?>) achar("tblAdiantamentos")).getItems().size() == 1, "a parte na lista");
        // Confirms the single cash entry, paying exactly the proposed amount.
        clicar("btnConfirarAdiantamento");
    }

    /**
     * Both the advance field and the split grid are gone only once both windows have closed.
     */
    static void esperarLivreAdiantamento() throws Exception {
        InicioPdv.esperar(() -> achar("iptValorAdiantado") == null && achar("gridRecebimentos") == null, "o adiantamento e a divisão fechados");
    }
}
