/*
 * Exercises the cash-register actions on a paid table account. conta seeds the account straight
 * into the database, and the test then clicks through the screens opened by telaDoCaixa. Every
 * test opens a session and a register with 100,00 in abrir and registers the expected dialog
 * answers on the shared Respostas before acting. Outcomes are checked with SQL on caixa_item,
 * pedido, pedido_recebimento, cliente, produto and auditoria. devolucoes condenses each receipt
 * plus the client and stock state into one string, so each reversal test compares them in a single
 * assertion.
 */
package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;

import java.util.function.Predicate;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 4 a 6 do caixa sobre a conta da mesa 95 recebida neste caixa (50,00 em dinheiro, 30,00 no
 * cartão e 10,00 no crédito do cliente; 2 unidades do produto 9501 baixadas, estoque 10 → 8): troca
 * de forma, estorno da conta, cancelamento de lançamentos, cancelamento da última conta, consulta.
 */
public class CaixaContasTest {

    /**
     * Dialog handler for the test: answers are preset with responder and warnings are awaited with
     * aviso; it is opened per test and closed first in fim.
     */
    Respostas r;
    /**
     * Id of the register opened with 100,00 in abrir; every saldo check is measured against it.
     */
    int caixa;

    @BeforeEach
    void abrir() throws Exception {
        sessao("1");
        caixa = caixaAberto("100.00");
        r = new Respostas();
    }

    @AfterEach
    void fim() throws Exception {
        r.close();
        fecharJanelas();
        limpar();
    }

    /**
     * mesa is the table situation and pedido the order situation. A "Livre" table gets a null
     * pedido_corrente; any other situation points it at order 9501.
     */
    void conta(String mesa, String pedido) {
        sql("insert into produto (id_produto, descricao, estoque, quantidade, preco, incide_taxa_servico, evento, id_empresa, inativo) values (9501, 'Produto 9501', 8, 8, 45, 0, 'Normal', 1, 0)");
        sql("insert into mesa (id_mesa, id_empresa, numero_mesa, inativo, situacao, pedido_corrente, valor_total) values (9501, 1, '95', 0, :p0, :p1, 90)", mesa, mesa.equals("Livre") ? null : 9501);
        sql("insert into pedido (id_pedido, id_empresa, id_mesa, id_cliente, id_usuario, tipo_pedido, situcao, total_pedido, valor_recebido, numero_pessoas, dt_abertura,"
                + " dt_fechamento, data_faturamento, taxa_servico, couvert, desconto, acrescimo) values (9501, 1, 9501, 9501, " + U + ", 'M', :p0, 90, 90, 2, now(), now(), now(), 0, 0, 0, 0)", pedido);
        sql("insert into pedido_item (id_pedido, id_produto, id_usuario, produto, quantidade, preco, total, situacao, incide_taxa_servico, taxa_servico_valor, dt_pedido,"
                + " item_promocional, balanca, transferido, alterado, evento) values (9501, 9501, " + U + ", 'Produto 9501', 2, 45, 90, 'Registrado', 0, 0, now(), 0, 0, 0, 0, 'Normal')");
        // Two stock headers come from one statement. The code then takes the max id as the exit
        // and max − 1 as the entry, which relies on the two ids being consecutive.
        sql("insert into estoque (tipo, id_empresa, status) values ('T95', 1, 1), ('T95', 1, 1)");
        int e = valor("select max(id_estoque) from estoque where tipo = 'T95'").intValue();
        // An entry of 10 followed by an exit of 2 tied to the order item leaves the movements at
        // 8, matching the product's stock.
        sql("insert into estoque_produto (id_estoque, id_produto, estoque, quantidade, tipo_movimento, id_pedido_item) values (" + (e - 1) + ", 9501, 10, 10, 'E', null),"
                + " (" + e + ", 9501, 8, 2, 'S', (select max(id_pedido_item) from pedido_item where id_pedido = 9501))");
        // Each row is form id, form name and amount; 50 + 30 + 10 = 90, the order total.
        for (String[] rc : new String[][]{{"1", "Dinheiro", "50"}, {"9502", "Cartão", "30"}, {"9504", "Crédito", "10"}}) {
            sql("insert into pedido_recebimento (id_pedido, id_empresa, id_cliente, id_forma_quitacao, dt_recebimento, valor_recebido, status, nome_cliente)"
                    + " values (9501, 1, 9501, " + rc[0] + ", now(), " + rc[2] + ", 'Recebido', 'Cliente 9501')");
            // The caixa_item is linked to the receipt just inserted by taking the largest receipt
            // id for order 9501, so the receipts must be inserted one at a time inside this loop.
            item(caixa, "Recebimento da conta 95 recebido na forma de " + rc[1], "Recebimento", "C", Integer.parseInt(rc[0]), rc[1], rc[2], ", id_pedido=9501, recebimento_encerramento_conta=1, id_pedido_recebimento="
                    + valor("select max(id_pedido_recebimento) from pedido_recebimento where id_pedido = 9501"));
        }
        // Only the card receipt (form 9502) gets an open card movement; the form change and the
        // reversals are expected to remove it.
        sql("insert into movimento_cartao (valor, tipo, situacao, id_pedido_recebimento) select 30, 'C', 'Aberto', id_pedido_recebimento from pedido_recebimento where id_forma_quitacao = 9502 and id_pedido = 9501");
    }

    /**
     * Matches a movement-table row by form and type; rows are cast to Caixa_item, so the table
     * must hold only that type.
     */
    static Predicate<Object> linha(String forma, String tipo) {
        return o -> forma.equals(((Caixa_item) o).getForma_quitacao()) && tipo.equals(((Caixa_item) o).getTipo());
    }

    /** Por recebimento da conta: forma, situação, débito do tipo dado (valor, plano), o original estornado; e crédito, estoque, movimentos de cartão. */
    String devolucoes(String tipo) {
        // Each receipt yields "form status sum plan estornado", ordered by form. For example, "1
        // Devolvido 50.00 9507 1" means form 1 was returned with a 50,00 debit of the given tipo
        // on plan 9507, and its original Recebimento is marked reversed. concat_ws skips nulls, so
        // a debit with no plan prints one field fewer. The second query appends the client's
        // credit, the product's stock and the count of card movements still tied to order 9501.
        return lista("select concat_ws(' ', pr.id_forma_quitacao, pr.status, (select concat_ws(' ', round(sum(ci.valor), 2), min(ci.id_plano_contas)) from caixa_item ci"
                + " where ci.id_pedido_recebimento = pr.id_pedido_recebimento and ci.tipo = '" + tipo + "' and ci.tipo_movimento = 'D'), (select min(ci.estornado) from caixa_item ci"
                + " where ci.id_pedido_recebimento = pr.id_pedido_recebimento and ci.tipo = 'Recebimento')) from pedido_recebimento pr where pr.id_pedido = 9501 order by pr.id_forma_quitacao")
                + lista("select concat_ws(' ', round(credito, 2), (select round(estoque) from produto where id_produto = 9501), (select count(*) from movimento_cartao mc, pedido_recebimento pr"
                + " where mc.id_pedido_recebimento = pr.id_pedido_recebimento and pr.id_pedido = 9501)) from cliente where id_cliente = 9501");
    }

    /** Troca da forma do cartão para dinheiro; cancelamento de pagamento, vale e depósito de crédito; os débitos e estornados recusam. */
    @Test
    void trocaDeFormaECancelamentos() throws Exception {
        conta("Livre", "Finalizado");
        item(caixa, "Sangria: cofre", "Sangria", "D", 1, "Dinheiro", "5.00", "");
        item(caixa, "Pagamento do Fornecedor X", "Pagamento", "D", 1, "Dinheiro", "7.00", ", id_plano_contas=9503");
        item(caixa, "Adiantamento p/ o colaborador Y", "Adiantamento", "D", 1, "Dinheiro", "3.00", ", id_plano_contas=9504");
        sql("insert into adiantamento (tipo, origem, valor, id_cliente, id_empresa, id_usuario, baixado, data) values ('R', 'C', 20, 9501, 1, " + U + ", 0, now())");
        // The client starts with 30 of credit, so cancelling the 20,00 deposit shows up as 30 − 20
        // = 10.
        sql("update cliente set credito = 30 where id_cliente = 9501");
        item(caixa, "Depósito de crédito", "Recebimento", "C", 1, "Dinheiro", "20.00", ", id_cliente=9501, id_adiantamento=" + valor("select max(id_adiantamento) from adiantamento where id_usuario = " + U));
        // Registered before the screen opens, so every "Confirma o cancelamento" dialog in this
        // test is answered Sim.
        r.responder("Confirma o cancelamento", "Sim");
        telaDoCaixa(r);
        // 195,00 is 100 opening + 50 + 30 + 10 received + 20 deposit − 5 − 7 − 3 debits.
        assertEquals("195.00", saldo(caixa));
        // A Sangria is a debit, so double-clicking it only warns.
        duploClique("tblMovimentoCaixa", linha("Dinheiro", "Sangria"));
        r.aviso("Contas de débito não podem ser alteradas!");

        duploClique("tblMovimentoCaixa", linha("Cartão", "Recebimento"));
        escolher("cbNovaForma", "Dinheiro");
        assertEquals("Recebimento da conta 95 recebido na forma de Cartão Cartão", rotulo("lblConta") + " " + rotulo("lblFormaAtual"));
        clicar("btnConfirmar");
        esperar(() -> no("cbNovaForma") == null, "a troca de forma fechada");
        // After the change, the 30,00 receipt is form 1, its caixa_item says Dinheiro, its card
        // movement is gone (count 0) and its history now names Dinheiro.
        assertEquals("1 Dinheiro 0 Recebimento da conta 95 recebido na forma de Dinheiro;", lista("select concat_ws(' ', pr.id_forma_quitacao, ci.forma_quitacao, (select count(*) from movimento_cartao mc where mc.id_pedido_recebimento = pr.id_pedido_recebimento), ci.historico)"
                + " from caixa_item ci, pedido_recebimento pr where ci.id_pedido_recebimento = pr.id_pedido_recebimento and round(pr.valor_recebido) = 30 and pr.id_pedido = 9501"));
        assertTrue(texto("select descricao from auditoria where acao = 'Alteração de Forma de Recebimento' and id_usuario = " + U).endsWith("alterado de Cartão para Dinheiro"));

        duploClique("tblMovimentoCaixa", linha("Dinheiro", "Pagamento"));
        // Two reversed Pagamento rows are expected for this register: the original payment and the
        // entry that cancels it.
        esperar(() -> valor("select count(*) from caixa_item where tipo = 'Pagamento' and estornado = 1 and id_caixa = " + caixa).intValue() == 2, "o pagamento cancelado");
        duploClique("tblMovimentoCaixa", linha("Dinheiro", "Adiantamento"));
        esperar(() -> valor("select count(*) from caixa_item where tipo = 'Adiantamento' and estornado = 1 and id_caixa = " + caixa).intValue() == 2, "o vale cancelado");
        // Each cancellation is a credit of the same amount on the same plan as the debit it
        // reverses, listed in creation order.
        assertEquals("C 7.00 9503;C 3.00 9504;", lista("select concat_ws(' ', tipo_movimento, round(valor, 2), id_plano_contas) from caixa_item where historico like 'Cancelamento d%' and id_caixa = " + caixa
                + " order by id_caixa_item"));
        // The deposit is picked by having an id_adiantamento and not yet being reversed; linha
        // cannot be used here because Dinheiro/Recebimento also matches the account's cash
        // receipt.
        duploClique("tblMovimentoCaixa", o -> ((Caixa_item) o).getId_adiantamento() != null && !((Caixa_item) o).getEstornado());
        esperar(() -> valor("select credito from cliente where id_cliente = 9501").intValue() == 10, "o crédito do cliente devolvido");
        // The original advance is now baixado, and a second advance of type P was added; its
        // baixado is null, which concat_ws drops, hence "P".
        assertEquals("R 1;P;", lista("select concat_ws(' ', tipo, baixado) from adiantamento where id_cliente = 9501 order by id_adiantamento"));
        // 195 + 7 + 3 − 20 = 185: the two debits come back and the deposit leaves.
        assertEquals("185.00", saldo(caixa));
        // The first Dinheiro/Pagamento row is the reversed original, so the screen refuses to
        // cancel it again.
        duploClique("tblMovimentoCaixa", linha("Dinheiro", "Pagamento"));
        r.aviso("Movimento já estornado!");
    }

    /** Da troca de forma ao estorno da conta: a mesa reabre, os recebimentos, o crédito e o estoque (vendido depois em outra conta, 8 → 7) voltam. */
    @Test
    void estornoDaConta() throws Exception {
        conta("Livre", "Finalizado");
        // A later sale of one more unit on another account takes stock from 8 to 7, so the
        // reversal must add its 2 back onto 7 rather than restore an earlier figure.
        sql("insert into estoque_produto (id_produto, estoque, quantidade, tipo_movimento) values (9501, 7, 1, 'S')");
        sql("update produto set estoque = 7, quantidade = 7 where id_produto = 9501");
        telaDoCaixa(r);
        duploClique("tblMovimentoCaixa", linha("Dinheiro", "Recebimento"));
        janela("cbNovaForma");
        // The account reversal is reached from the form-change window of one of the account's
        // receipts.
        clicarTexto("Estornar conta");
        TableView<?> recebimentos = janela("tblRecebimentos");
        // Shows table 95, order 9501 of type Mesa, and its three receipts.
        assertEquals("95 / 9501 Mesa 3", rotulo("lblConta") + " " + rotulo("lblTipoPedido") + " " + InicioPdv.fx(() -> recebimentos.getItems().size()));
        clicar("btnConfirmar");
        // Confirming without a reason only warns and leaves the window open for the reason to be
        // typed.
        r.aviso("Informe o motivo do estorno!");
        digitar("iptMotivo", "cliente voltou");
        clicar("btnConfirmar");
        r.aviso("Conta foi estornada com sucesso!");
        esperar(() -> fechada(recebimentos), "o estorno fechado");
        Pedido p = SessaoController.defaultDao.pedidoService.getByID(9501, new Pedido());
        Mesa m = SessaoController.defaultDao.mesaService.getByID(9501, new Mesa());
        // The order is back to Aberto with nothing received, and the table is reopened on order
        // 9501 with its 90,00 total.
        assertEquals("Aberto 0.00 Aberta 9501 90.00", p.getSitucao() + " " + p.getValor_recebido().setScale(2) + " " + m.getSituacao() + " " + m.getPedido_corrente() + " " + m.getValor_total().setScale(2));
        // Each receipt is Devolvido with an Estorno debit equal to its amount, and stock ends at 7
        // + 2 = 9 with no card movement left.
        assertEquals("1 Devolvido 50.00 9507 1;9502 Devolvido 30.00 9507 1;9504 Devolvido 10.00 9507 1;20.00 9 0;", devolucoes("Estorno"));
        // The register is back at 100,00 because the three Estorno debits offset the 90,00
        // received.
        assertEquals("2 100.00", valor("select count(*) from estoque_produto where id_produto = 9501").intValue() + " " + saldo(caixa));
    }

    /** Cancelar Conta: sem conta recebida só avisa; sem a permissão, a senha do gerente; depois tudo volta. */
    @Test
    void cancelamentoDaUltimaConta() throws Exception {
        // Answers both the confirmation and the password prompt that appears once the user lacks
        // the permission.
        r.responder("Confirma o cancelamento?", "Sim", "Informe a senha!!", "=9500");
        telaDoCaixa(r);
        clicar("btnCancelarCupom");
        // Before conta seeds anything there is no paid account, and the button only warns.
        r.aviso("Não foi localizada nenhuma conta recebida!");
        conta("Livre", "Finalizado");
        // With the permission removed, the warning comes first and then the password prompt
        // answered above.
        SessaoController.acessoCorrente.setCancelar_conta(false);
        clicar("btnCancelarCupom");
        r.aviso("Seu usuário não tem permissão para cancelar contas!");
        TableView<?> itens = janela("tblItens");
        // The cancel window lists the single item and the three receipts of the 90,00 account.
        assertEquals("95 R$ 90,00 1 3", rotulo("lblConta") + " " + rotulo("lblTotal") + " " + InicioPdv.fx(() -> itens.getItems().size() + " "
                + ((TableView<?>) no("tblRecebimentos")).getItems().size()));
        digitar("iptMotivo", "desistiu");
        clicar("btnConfirmar");
        r.aviso("Conta cancelada!");
        esperar(() -> fechada(itens), "o cancelamento fechado");
        // The order is Cancelado with received and total both zeroed, and the reason is stored in
        // observacao.
        assertEquals("Cancelado 0.00 0.00 desistiu;", lista("select concat_ws(' ', situcao, round(valor_recebido, 2), round(total_pedido, 2), observacao) from pedido where id_pedido = 9501"));
        // Each receipt gets a Cancelamento debit with no plan (one field fewer than in the
        // reversal), stock returns to 8 + 2 = 10, and no card movement is left.
        assertEquals("1 Devolvido 50.00 1;9502 Devolvido 30.00 1;9504 Devolvido 10.00 1;20.00 10 0;", devolucoes("Cancelamento"));
        assertEquals("Cancelamento de Conta 95/Pedido 9501 pelo motivo: desistiu", texto("select descricao from auditoria where acao = 'Cancelamento de Conta' and id_usuario = " + U));
        assertEquals("100.00", saldo(caixa));
    }

    /** Cancelar Conta com o estorno do TEF do segundo recebimento recusado: nada é lançado e a conta continua recebida. */
    @Test
    void cancelamentoComTefRecusado() throws Exception {
        r.responder("Confirma o cancelamento?", "Sim");
        conta("Livre", "Finalizado");
        // Marking the card receipt as TEF makes its cancellation go through TEF, where the
        // transaction is not found.
        sql("update pedido_recebimento set adiquirente_tef = 'TEF', numero_controle_tef = '9502' where id_forma_quitacao = 9502 and id_pedido = 9501");
        telaDoCaixa(r);
        clicar("btnCancelarCupom");
        janela("tblItens");
        digitar("iptMotivo", "desistiu");
        clicar("btnConfirmar");
        r.aviso("Transação TEF não encontrada!");
        // There is no Cancelamento item for the order, and it stays Finalizado, so none of its
        // receipts was cancelled.
        assertEquals("Finalizado 0", texto("select concat_ws(' ', situcao, (select count(*) from caixa_item where tipo = 'Cancelamento' and id_pedido = 9501)) from pedido where id_pedido = 9501"));
    }

    /** Cancelar Conta de um produto cuja única movimentação de estoque é a da conta: o estoque fica zero. */
    @Test
    void cancelamentoSemOutraMovimentacao() throws Exception {
        r.responder("Confirma o cancelamento?", "Sim");
        conta("Livre", "Finalizado");
        // Only the exit of 2 remains as the product's stock movement.
        sql("delete from estoque_produto where id_produto = 9501 and tipo_movimento = 'E'");
        telaDoCaixa(r);
        clicar("btnCancelarCupom");
        TableView<?> itens = janela("tblItens");
        digitar("iptMotivo", "desistiu");
        clicar("btnConfirmar");
        r.aviso("Conta cancelada!");
        esperar(() -> fechada(itens), "o cancelamento fechado");
        // Stock and quantity end at 0, not at 8 + 2 = 10.
        assertEquals("0 0;", lista("select concat_ws(' ', round(estoque), round(quantidade)) from produto where id_produto = 9501"));
    }

    /** Consulta da conta aberta, como a tela de mesas a abre, e a impressão dela. */
    @Test
    void consultaDaConta() throws Exception {
        // Both the table and the order are open, as for a running account consulted from the table
        // screen.
        conta("Aberta", "Aberto");
        telaDoCaixa(r);
        // The session table and order are filled in before the consultation window is loaded.
        SessaoController.mesaCorrente = SessaoController.defaultDao.mesaService.getByID(9501, new Mesa());
        SessaoController.pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(9501, new Pedido());
        SessaoController.mesaCorrente.setPedido(SessaoController.pedidoCorrente);
        int[] fila = fila();
        // novaJanelaAnchor runs on the FX thread through InicioPdv.fx, which expects a result,
        // hence the null.
        InicioPdv.fx(() -> {
            com.obdanix.paf.util.Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ConsultarContaFXML.fxml"), com.obdanix.app.MainApp.palco);
            return null;
        });
        TableView<?> itens = janela("tblItens");
        // Shows one item, products and account both at 90,00, and two people.
        assertEquals("Mesa 95 1 R$ 90,00 R$ 90,00 2", rotulo("lblMesaComanda") + " " + InicioPdv.fx(() -> itens.getItems().size()) + " " + rotulo("lblTotalProdutos")
                + " " + rotulo("lblTotalConta") + " " + rotulo("lblNumeroPessoas"));
        clicar("btnImprimir");
        impresso(fila, "Produto 9501");
        // The session table and order are cleared so that later tests start without them.
        SessaoController.mesaCorrente = null;
        SessaoController.pedidoCorrente = null;
    }
}
