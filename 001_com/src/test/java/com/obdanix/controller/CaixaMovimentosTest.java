/*
 * Drives the cash-register screens end to end through the CaixaPdv helpers. Each test builds a
 * session with sessao, opens a caixa or leaves none, and seeds caixa_item rows. It then opens the
 * main window, clicks through the screens and checks labels, table rows and database rows. Dialogs
 * are answered by a Respostas poller held in try-with-resources, so polling stops when each test
 * ends. After every test the windows are closed and limpar deletes the 95xx records.
 */
package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.daruma.jna.ECF;

import com.obdanix.ECF.Impressoras.ECF_Daruma;
import com.obdanix.ECF.Util.ECFUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.ecf.ImpressoraFiscalMemoria;

/** Jobs 1 e 2 do caixa: o movimento na tela do caixa (Home → Caixa) e a abertura. */
public class CaixaMovimentosTest {

    static {
        // a ECF stand-in é uma por JVM: a série é a que EcfPdvTest cadastra, qualquer que seja a classe que a crie
        System.setProperty("ecf.stub.daruma.serie", EcfPdvTest.SERIE);
    }

    @AfterEach
    void fim() throws Exception {
        // Runs after every test, pass or fail, so the next test starts with no showing stage;
        // windows go before limpar deletes the rows they were built from.
        fecharJanelas();
        limpar();
    }

    /** Itens, líquido por forma, entradas/saídas/saldo, total presumido (contas abertas + recebido) e filtro. */
    @Test
    void movimentoDoCaixa() throws Exception {
        // Closing type "1" shows the movement at once, unlike type "0" in the next test, which
        // asks for a manager password.
        sessao("1");
        int cx = caixaAberto("100.00");
        item(cx, "Conta 9501", "Recebimento", "C", 1, "Dinheiro", "50.00", "");
        // Forma 9502 is the Cartão row inserted by sessao, so this credit counts under Cartão and
        // not Dinheiro.
        item(cx, "Conta 9502", "Recebimento", "C", 9502, "Cartão", "30.00", "");
        item(cx, "Sangria: cofre", "Sangria", "D", 1, "Dinheiro", "20.00", "");
        try (Respostas r = new Respostas()) {
            telaDoCaixa(r);
            TableView<?> tabela = janela("tblMovimentoCaixa");
            // Four rows are the opening plus three items. Entries are 100 + 50 + 30 = 180, exits
            // are the 20 sangria, and the balance is 180 - 20 = 160.
            assertEquals("4 Aberto R$ 180,00 R$ 20,00 R$ 160,00", InicioPdv.fx(() -> tabela.getItems().size()) + " " + rotulo("lblSituacaoCaixa") + " "
                    + rotulo("lblTotalEntradas") + " " + rotulo("lblTotalSaidas") + " " + rotulo("lblSaldo"));
            GridPane grid = no("gridTotalizadores");
            // Reads every label of the grid in order, joined with ";", so each payment method's
            // name is directly followed by its amount.
            String formas = InicioPdv.fx(() -> grid.getChildren().stream().map(n -> ((Label) n).getText() + ";").reduce("", String::concat));
            // Dinheiro nets 100 + 50 - 20 = 130; Cartão has only the 30 receipt.
            assertTrue(formas.contains("Dinheiro;R$ 130,00;") && formas.contains("Cartão;R$ 30,00;"), formas);
            // compareTo ignores scale, so 130 and 130.00 are equal here, where equals would fail.
            assertEquals(0, new BigDecimal("130.00").compareTo(AppControllerController.caixaConferidoController.saldoDinheiro));
            BigDecimal abertas = valor("select ifnull(sum(p.total_pedido),0) from pedido p where p.situcao not in ('Finalizado','Cancelado','Agrupado')");
            // The presumed total is the sum of orders not Finalizado, Cancelado or Agrupado, plus
            // the 50 + 30 = 80 received in this caixa, formatted the way the screen formats money.
            assertEquals(com.obdanix.paf.util.OUtils.formatToMoney(abertas.add(new BigDecimal("80"))), rotulo("lblTotalPresumido"));
            digitar("iptFiltro", "sangria");
            // The lower-case filter is expected to leave only the one Sangria row of the four.
            assertEquals(1, InicioPdv.fx(() -> tabela.getItems().size()));
        }
    }

    /** Tipo de fechamento "0": o movimento e os totais só aparecem com a senha de um gerente. */
    @Test
    void movimentoSoComSenhaDeGerente() throws Exception {
        sessao("0");
        caixaAberto("10.00");
        // The first answer types "errada" into the password dialog and confirms, which the screen
        // must reject.
        try (Respostas r = new Respostas("senha do Gerente", "=errada")) {
            telaDoCaixa(r);
            TableView<?> tabela = janela("tblMovimentoCaixa");
            assertFalse(InicioPdv.fx(() -> tabela.isVisible() || no("gridTotalizadores").isVisible() || no("lblSaldo").isVisible()));
            clicar("btnLiberacaoConferencia");
            r.aviso("Senha inválida!");
            assertFalse(InicioPdv.fx(tabela::isVisible));
            // The new pair is placed ahead of the old one, so the next password dialog gets 9500,
            // the password sessao stored for user U.
            r.responder("senha do Gerente", "=9500");
            clicar("btnLiberacaoConferencia");
            esperar(tabela::isVisible, "o movimento liberado");
            // With only the 10.00 opening, the balance equals the troco, and all four totals
            // become visible together.
            assertEquals("R$ 10,00 true", rotulo("lblSaldo") + " " + InicioPdv.fx(() -> no("lblTotalEntradas").isVisible() && no("lblTotalSaidas").isVisible()
                    && no("lblSaldo").isVisible() && no("gridTotalizadores").isVisible()));
        }
    }

    /**
     * Com ECF (Daruma, stand-in) no terminal, suprimento, pagamento de fornecedor e vale saem na
     * impressora fiscal (suprimento e sangrias com o texto) em vez do comprovante.
     */
    @Test
    void movimentosNaECF() throws Exception {
        sessao("1");
        int cx = caixaAberto("100.00");
        // The same printer object backs ECF.IMPRESSORA for the whole JVM, so its counters carry
        // over from earlier tests and are read as a baseline first.
        ImpressoraFiscalMemoria daruma = ECF.IMPRESSORA;
        SessaoController.ecf = new ECFUtils(new ECF_Daruma());
        // Index 0 of totaisTnf holds sangria totals and index 1 holds suprimento totals, both in
        // cents.
        long sangrias = daruma.totaisTnf.get(0), suprimentos = daruma.totaisTnf.get(1);
        try (Respostas r = new Respostas()) {
            telaDoCaixa(r);
            clicar("btnSuprimento");
            TextField valor = janela("iptValor");
            digitar("iptValor", "25,00");
            digitar("iptObservacao", "troco extra");
            clicar("btnConfirmar");
            esperar(() -> fechada(valor), "o suprimento");
            // 25,00 is recorded as 2500 cents, and the document's last line carries the
            // observation typed.
            assertEquals("SUPRIMENTO 2500 troco extra", documento(daruma));

            clicar("btnPagamento");
            TextField pago = janela("iptValor");
            escolher("cbFornecedor", "Fornecedor 9501");
            digitar("iptValor", "40,00");
            digitar("iptDocto", "NF 77");
            digitar("iptProdutos", "verduras");
            clicar("btnConfirmar");
            esperar(() -> fechada(pago), "o pagamento");
            assertEquals("SANGRIA 4000 Pagamento do Fornecedor: Fornecedor 9501", documento(daruma));

            clicar("btnVale");
            TextField vale = janela("iptValor");
            escolher("cbFuncionario", "Colaborador 9501");
            // The plan is filled in after the employee is chosen, so the test waits for it before
            // typing the amount.
            esperar(() -> ((ComboBox<?>) no("cbPlano")).getValue() != null, "o plano dos vales");
            digitar("iptValor", "15,00");
            digitar("iptObservacao", "quinzena");
            clicar("btnConfirmar");
            esperar(() -> fechada(vale), "o vale");
            assertEquals("SANGRIA 1500 Adiantamento para o funcionário: Colaborador 9501", documento(daruma));

            // Sangrias grow by 4000 + 1500 = 5500 cents (payment plus vale); suprimentos grow by
            // 2500.
            assertEquals(List.of(sangrias + 5500, suprimentos + 2500), daruma.totaisTnf.subList(0, 2));
            // Balance is 100 + 25 - 40 - 15 = 70.00.
            assertEquals("70.00", saldo(cx));
        } finally {
            // Runs even when an assertion fails, so no later test inherits this fiscal printer in
            // the session.
            SessaoController.ecf = null;
            // o dia da ECF fica para trás e a Redução Z o encerra, para a próxima classe achá-la sem movimento
            daruma.dataMovimento = LocalDate.now().minusDays(1);
            ECF.iReducaoZ("", "");
        }
    }

    /** Tipo, valor e última linha do último documento da ECF. */
    static String documento(ImpressoraFiscalMemoria ecf) {
        // Assumes a last document with at least one line; with none, this throws instead of
        // returning.
        ImpressoraFiscalMemoria.Documento d = ecf.ultimoDocumento;
        return d.tipo + " " + d.valor + " " + d.linhas.get(d.linhas.size() - 1);
    }

    /** Sem caixa, a Home pergunta e abre o caixa: troco e turno gravam o caixa e a abertura em dinheiro. */
    @Test
    void abrirCaixa() throws Exception {
        // No caixaAberto call here, so the user has no caixa_corrente and the Home asks to open
        // one.
        sessao("1");
        try (Respostas r = new Respostas("Deseja abrir agora?", "Sim")) {
            InicioPdv.fx(() -> {
                AppControllerController.splashController = new SplashController();
                AppControllerController.splashController.startMain(new javafx.stage.Stage());
                return null;
            });
            ComboBox<String> turno = janela("cbPeriodo");
            assertNotNull(InicioPdv.fx(() -> no("tblMovimentoCaixa")), "a tela do caixa atrás da abertura");
            // Confirm stays disabled until a period is chosen, whatever amount is typed.
            assertTrue(InicioPdv.fx(() -> no("btnConfirmar").isDisabled()), "sem turno não abre");
            digitar("iptValor", "150,00");
            InicioPdv.fx(() -> {
                turno.getSelectionModel().select("1 - Manhã");
                return null;
            });
            clicar("btnConfirmar");
            esperar(() -> fechada(turno), "a abertura fechada");
            String cx = "(select id_caixa from caixa where situacao = 'Aberto' and id_usuario = " + U + ")";
            // One row is expected: terminal 3, the chosen period, tipo F, and troco and saldo both
            // 150.00.
            assertEquals("3 1 - Manhã F 150.00 150.00;", lista("select concat_ws(' ', terminal, periodo, tipo, round(troco_abertura, 2), round(saldo, 2)) from caixa where id_caixa = " + cx));
            // The new caixa id must be stored both in the usuario row and in the session's
            // caixaCorrente.
            assertEquals(SessaoController.caixaCorrente.getId_caixa(), valor("select caixa_corrente from usuario where id_usuario = " + U).intValue());
            assertEquals(SessaoController.caixaCorrente.getId_caixa(), valor("select " + cx).intValue());
            // Opening writes exactly one caixa_item: a credit of 150.00 with forma 1, the same
            // forma caixaAberto uses for Dinheiro.
            assertEquals("Abertura de Caixa Abertura C 1 150.00;", lista("select concat_ws(' ', historico, tipo, tipo_movimento, id_forma_quitacao, round(valor, 2))"
                    + " from caixa_item where id_caixa = " + cx));
            esperar(() -> "Aberto".equals(((Label) no("lblSituacaoCaixa")).getText()), "o caixa aberto na tela");
        }
    }
}
