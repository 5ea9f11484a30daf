/*
 * Exercises each cash movement the register screen offers (sangria, suprimento, troco, supplier
 * payment, employee advance, client credit deposit, receivables and fund transfers) against a
 * register opened with 100,00 in cash. abrir() starts a fresh session, register and screen before
 * every test, and fim() closes the recorder and windows and clears the data afterwards. Most tests
 * first make a rejected attempt to check the warning text, then a valid one. ultimo() then reports
 * the newest caixa_item together with the register balance. UI changes go through InicioPdv.fx so
 * they run on the JavaFX thread.
 */
package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 3 do caixa: cada lançamento aberto pelo seu botão na tela do caixa (100,00 de troco em
 * dinheiro), o caixa_item e as demais linhas que grava, o comprovante e as mensagens de erro.
 */
public class CaixaLancamentosTest {

    /**
     * Dialog recorder passed to the screen; tests check warnings through aviso and count messages
     * through textos.
     */
    Respostas r;
    /**
     * Id of the register opened in abrir, used to filter caixa_item and compute the balance.
     */
    int caixa;

    @BeforeEach
    void abrir() throws Exception {
        // Opens the register with 100,00, the cash balance every test starts from.
        sessao("1");
        caixa = caixaAberto("100.00");
        r = new Respostas();
        telaDoCaixa(r);
    }

    @AfterEach
    void fim() throws Exception {
        r.close();
        fecharJanelas();
        limpar();
    }

    /** O último item do caixa: historico tipo movimento forma plano valor, e o saldo do caixa. */
    String ultimo() {
        // Fields in order: history, item type, movement direction, payment form, chart account,
        // value. ifnull shows '-' for items with no chart account, such as troco.
        return texto("select concat_ws(' ', historico, tipo, tipo_movimento, id_forma_quitacao, ifnull(id_plano_contas, '-'), round(valor, 2))"
                + " from caixa_item where id_caixa = " + caixa + " order by id_caixa_item desc limit 1") + " | " + saldo(caixa);
    }

    static void marcar(String id) throws Exception {
        InicioPdv.fx(() -> {
            ((Toggle) no(id)).setSelected(true);
            return null;
        });
    }

    /** Confirma e espera a janela do campo fechar. */
    static void confirmar(String botao, Node campo) throws Exception {
        // The field node is captured before clicking because, once its window closes, it can no
        // longer be looked up by id.
        clicar(botao);
        esperar(() -> fechada(campo), "a janela de #" + campo.getId() + " fechada");
    }

    @Test
    void sangria() throws Exception {
        int[] fila = fila();
        clicar("btnSangria");
        TextField valor = janela("iptValorRetirar");
        // Shows the 100,00 cash balance, so the 150,00 request below exceeds it.
        assertEquals("R$ 100,00", InicioPdv.fx(() -> ((TextField) no("iptSaldo")).getText()));
        digitar("iptValorRetirar", "150,00");
        digitar("iptObservacao", "cofre");
        clicar("btnConfirmar");
        r.aviso("O Caixa não tem saldo de dinheiro suficiente para esta Sangria!");
        digitar("iptValorRetirar", "30,00");
        confirmar("btnConfirmar", valor);
        // 100 − 30 = 70,00; a debit on form 1 (cash) with sangria account 9501.
        assertEquals("Sangria: cofre Sangria D 1 9501 30.00 | 70.00", ultimo());
        impresso(fila, "SANGRIA");

        // With no sangria account configured, the button shows a warning and the window closes
        // without asking for input.
        SessaoController.parametroEmpresaLogado.setId_plano_contas_sangria(null);
        clicar("btnSangria");
        r.aviso("A Conta de sangria não está parametrizado.");
        esperar(() -> no("iptValorRetirar") == null, "a sangria sem plano fechada");
    }

    @Test
    void suprimento() throws Exception {
        int[] fila = fila();
        clicar("btnSuprimento");
        TextField valor = janela("iptValor");
        // Zero is refused because the value must be above zero.
        digitar("iptValor", "0");
        digitar("iptObservacao", "troco extra");
        clicar("btnConfirmar");
        r.aviso("Informe um valor acima de zero!");
        digitar("iptValor", "25,00");
        confirmar("btnConfirmar", valor);
        // 100 + 25 = 125,00, booked as a credit on account 9502.
        assertEquals("Suprimento: troco extra Suprimento C 1 9502 25.00 | 125.00", ultimo());
        impresso(fila, "SUPRIMENTO");
    }

    @Test
    void troco() throws Exception {
        clicar("btnTroco");
        TextField valor = janela("iptValor");
        // A withdrawal of 500,00 exceeds the 100,00 cash and is refused; switching to entrada adds
        // money instead.
        marcar("rbSaida");
        digitar("iptValor", "500,00");
        clicar("btnConfirmar");
        r.aviso("O Caixa não tem saldo de dinheiro suficiente para esta retirada de troco!");
        marcar("rbEntrada");
        digitar("iptValor", "20,00");
        confirmar("btnConfirmar", valor);
        // Troco items carry no chart account, shown as '-'; 100 + 20 = 120,00.
        assertEquals("Entrada de troco Troco C 1 - 20.00 | 120.00", ultimo());
    }

    @Test
    void pagamentoDeFornecedor() throws Exception {
        int[] fila = fila();
        clicar("btnPagamento");
        TextField valor = janela("iptValor");
        escolher("cbFornecedor", "Fornecedor 9501");
        // 500,00 exceeds the balance; the later 40,00 leaves 60,00 and is booked on account 9503.
        digitar("iptValor", "500,00");
        digitar("iptDocto", "NF 77");
        digitar("iptProdutos", "verduras");
        clicar("btnConfirmar");
        r.aviso("O Caixa não tem saldo de dinheiro suficiente para pagar esta conta!");
        digitar("iptValor", "40,00");
        confirmar("btnConfirmar", valor);
        assertEquals("Pagamento do Fornecedor Fornecedor 9501 referente à verduras Pagamento D 1 9503 40.00 | 60.00", ultimo());
        // The supplier id is kept in the item's recebimento_json.
        assertTrue(texto("select recebimento_json from caixa_item where tipo = 'Pagamento' and id_caixa = " + caixa).contains("\"idFornecedor\":9501"));
        impresso(fila, "RECIDO DE PAGAMENTOS");
    }

    @Test
    void valeDeColaborador() throws Exception {
        int[] fila = fila();
        clicar("btnVale");
        TextField valor = janela("iptValor");
        escolher("cbFuncionario", "Colaborador 9501");
        // cbPlano is filled after the employee is chosen, so the test waits for its value before
        // typing.
        esperar(() -> ((ComboBox<?>) no("cbPlano")).getValue() != null, "o plano dos vales");
        // 101,00 is just over the 100,00 cash; the later 15,00 leaves 85,00.
        digitar("iptValor", "101,00");
        digitar("iptObservacao", "quinzena");
        clicar("btnConfirmar");
        r.aviso("O Caixa não tem saldo de dinheiro suficiente para fazer este vale!");
        digitar("iptValor", "15,00");
        confirmar("btnConfirmar", valor);
        assertEquals("Adiantamento p/ o colaborador Colaborador 9501 / quinzena Adiantamento D 1 9504 15.00 | 85.00", ultimo());
        assertTrue(texto("select recebimento_json from caixa_item where tipo = 'Adiantamento' and id_caixa = " + caixa).contains("\"idColaborador\":9501"));
        impresso(fila, "VALE");
    }

    @Test
    void depositoDeCredito() throws Exception {
        clicar("btnDeposito");
        TextField valor = janela("iptValor");
        digitar("iptValor", "20,00");
        clicar("btnConfirmar");
        // Without a client the deposit is refused, even though a value was typed.
        r.aviso("Informe o cliente, a forma e o valor!");
        clicarTexto("Selecionar");
        escolherCliente("Cliente 9501");
        // Client 9501 starts with 10,00 of credit; the 20,00 deposit raises it to 30,00.
        assertEquals("Cliente 9501 R$ 10,00", rotulo("lblCliente") + " " + rotulo("lblCreditoAtual"));
        confirmar("btnConfirmar", valor);
        assertEquals("Depósito de crédito do cliente Cliente 9501 Recebimento C 1 9505 20.00 | 120.00", ultimo());
        assertEquals("30.00", valor("select credito from cliente where id_cliente = 9501").setScale(2).toString());
        // The deposit creates an adiantamento with tipo R and origem C, linked to both a
        // recebimento and the caixa_item.
        assertEquals("R C 20.00 9501;", lista("select concat_ws(' ', a.tipo, a.origem, round(a.valor, 2), a.id_cliente) from adiantamento a, caixa_item ci, recebimento re"
                + " where ci.id_adiantamento = a.id_adiantamento and re.id_recebimento = a.id_recebimento and re.id_adiantamento = a.id_adiantamento and ci.id_caixa = " + caixa));
    }

    @Test
    void recebimentoDeClientes() throws Exception {
        // Two receivables for client 9501, of 30,00 and 50,00, totalling 80,00.
        sql("insert into contas_receber (id_cliente, num_docto, dt_vencimento, valor, situacao, id_empresa) values (9501, 'N1', now(), 30, 'Aberto', 1),"
                + " (9501, 'N2', now() + interval 1 day, 50, 'Vencido', 1)");
        clicar("btnRecebimentoClientes");
        TableView<?> contas = janela("tblContas");
        clicarTexto("Selecionar cliente");
        escolherCliente("Cliente 9501");
        esperar(() -> contas.getItems().size() == 2, "as contas do cliente");
        // as caixas de seleção só existem depois que a tabela desenha as linhas
        esperar(() -> {
            contas.lookupAll(".check-box").forEach(n -> ((CheckBox) n).setSelected(true));
            return "R$ 80,00".equals(((Label) no("lblTotalSelecionado")).getText());
        }, "as duas contas selecionadas: R$ 80,00");
        clicar("btnReceber");
        TextField recebido = janela("iptValorRecebido");
        // 90,00 exceeds the 80,00 selected, so Adicionar shows a warning.
        digitar("iptValorRecebido", "90,00");
        clicarTexto("Adicionar");
        r.aviso("Informe a forma e um valor até R$ 80,00!");
        digitar("iptValorRecebido", "80,00");
        clicarTexto("Adicionar");
        clicarTexto("Confirmar");
        esperar(() -> fechada(recebido), "as formas fechadas");
        // Each receivable is fully received, through cash items on form 1 and account 9506 that
        // reference a recebimento.
        assertEquals("N1 Recebido 30.00 30.00;N2 Recebido 50.00 50.00;", lista("select concat_ws(' ', num_docto, situacao, round(valor_recebido, 2),"
                + " (select round(sum(valor), 2) from caixa_item ci where ci.id_contas_receber = cr.id_contas_receber and ci.tipo = 'Recebimento'"
                + " and ci.id_forma_quitacao = 1 and ci.id_plano_contas = 9506 and ci.id_recebimento is not null and ci.id_caixa = " + caixa + "))"
                + " from contas_receber cr where id_cliente = 9501 order by num_docto"));
        esperar(() -> contas.getItems().isEmpty(), "as contas recebidas fora da lista");
        // 100 + 80 received in cash = 180,00.
        assertEquals("180.00", saldo(caixa));
    }

    /** Caixa → banco, banco → caixa (só a conta escolhida muda) e caixa → livro caixa. */
    @Test
    void transferenciaDeFundos() throws Exception {
        // Each case holds the value, the note, the control to fire (none, the direction toggle, or
        // the livro caixa option) and the expected tail of ultimo(); the balance runs 100 − 40 =
        // 60, + 10 = 70, − 5 = 65.
        String[][] casos = {{"40,00", "deposito", "", "Sangria D 1 9501 40.00 | 60.00"}, {"10,00", "troco do banco", "togleTipo", "Suprimento C 1 9501 10.00 | 70.00"},
            {"5,00", "livro", "cbFluxoCaixa", "Sangria D 1 9501 5.00 | 65.00"}};
        for (String[] c : casos) {
            clicar("btnTransferencias");
            Node banco = janela("cbBanco");
            if (c[2].isEmpty()) {
                // o clique do mouse abre a lista de contas (o robô não relança exceções de testes anteriores)
                org.testfx.util.WaitForAsyncUtils.clearExceptions();
                new org.testfx.api.FxRobot().clickOn(banco);
                esperar(() -> ((ComboBox<?>) banco).isShowing(), "a lista de contas aberta pelo clique");
            }
            // The livro caixa case picks no bank account.
            if (!c[2].equals("cbFluxoCaixa")) {
                escolher("cbBanco", "C/C 9501");
            }
            if (!c[2].isEmpty()) {
                InicioPdv.fx(() -> {
                    ((javafx.scene.control.ButtonBase) no(c[2])).fire();
                    return null;
                });
            }
            digitar("iptValor", c[0]);
            digitar("iptObservacao", c[1]);
            // Livro caixa transfers use their own confirm button.
            confirmar(c[2].equals("cbFluxoCaixa") ? "btnConfirmarFluxo" : "btnConfirmar", banco);
            assertEquals("Transferência de Fundos: " + c[1] + " " + c[3], ultimo());
        }
        assertEquals(3, r.textos.stream().filter("Lançamento efetuado com sucesso!"::equals).count());
        // The bank side mirrors the register: the 40,00 sent in is a credit and the 10,00 taken
        // out a debit on account 9501.
        assertEquals("C 40.00;D 10.00;", lista("select concat_ws(' ', tipo_movimento, round(valor, 2)) from movimento_bancario where id_conta_corrente = 9501 order by 1"));
        // Account 9501 ends at 1030,00 with 40,00 of entries, while 9502 stays at 500,00, so only
        // the chosen account changed.
        assertEquals("1030.00 40.00;500.00 0.00;", lista("select concat_ws(' ', round(saldo, 2), round(entradas, 2)) from conta_corrente where id_conta_corrente in (9501, 9502) order by id_conta_corrente"));
        // The 5,00 case lands in the user's livro caixa.
        assertEquals("5.00", valor("select saldo from caixa where tipo = 'L' and id_usuario = " + U).setScale(2).toString());
    }
}
