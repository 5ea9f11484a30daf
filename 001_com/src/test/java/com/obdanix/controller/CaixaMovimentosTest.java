package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 1 e 2 do caixa: o movimento na tela do caixa e a abertura. */
public class CaixaMovimentosTest {

    @AfterEach
    void fim() throws Exception {
        fecharJanelas();
        limpar();
    }

    /** Itens, líquido por forma, entradas/saídas/saldo, total presumido (contas abertas + recebido) e filtro. */
    @Test
    void movimentoDoCaixa() throws Exception {
        sessao("1");
        int cx = caixaAberto("100.00");
        item(cx, "Conta 9501", "Recebimento", "C", 1, "Dinheiro", "50.00", "");
        item(cx, "Conta 9502", "Recebimento", "C", 9502, "Cartão", "30.00", "");
        item(cx, "Sangria: cofre", "Sangria", "D", 1, "Dinheiro", "20.00", "");
        try (Respostas r = new Respostas()) {
            CaixaConferidoController c = telaDoCaixa(r);
            TableView<?> tabela = janela("tblMovimentoCaixa");
            assertEquals(4, InicioPdv.fx(() -> tabela.getItems().size()));
            assertEquals("Aberto", InicioPdv.<Label>fx(() -> no("lblSituacaoCaixa")).getText());
            assertEquals("180,00 20,00 160,00", InicioPdv.fx(() -> ((Label) no("lblTotalEntradas")).getText() + " "
                    + ((Label) no("lblTotalSaidas")).getText() + " " + ((Label) no("lblSaldo")).getText()).replace("R$ ", ""));
            GridPane grid = no("gridTotalizadores");
            String formas = InicioPdv.fx(() -> {
                StringBuilder sb = new StringBuilder();
                grid.getChildren().forEach(n -> sb.append(((Label) n).getText()).append(';'));
                return sb.toString().replace("R$ ", "");
            });
            assertTrue(formas.contains("Dinheiro;130,00;") && formas.contains("Cartão;30,00;"), formas);
            assertEquals(0, new BigDecimal("130.00").compareTo(c.saldoDinheiro));
            BigDecimal abertas = valor("select ifnull(sum(p.total_pedido),0) from pedido p where p.situcao not in ('Finalizado','Cancelado','Agrupado')");
            assertEquals(com.obdanix.paf.util.OUtils.formatToMoney(abertas.add(new BigDecimal("80"))), InicioPdv.<Label>fx(() -> no("lblTotalPresumido")).getText());
            digitar("iptFiltro", "sangria");
            assertEquals(1, InicioPdv.fx(() -> tabela.getItems().size()));
        }
    }

    /** Tipo de fechamento "0": o movimento só aparece com a senha de um gerente. */
    @Test
    void movimentoSoComSenhaDeGerente() throws Exception {
        sessao("0");
        caixaAberto("10.00");
        try (Respostas r = new Respostas("senha do Gerente", "=errada")) {
            telaDoCaixa(r);
            TableView<?> tabela = janela("tblMovimentoCaixa");
            assertFalse(InicioPdv.fx(() -> tabela.isVisible() || no("gridTotalizadores").isVisible() || no("lblSaldo").isVisible()));
            clicar("btnLiberacaoConferencia");
            esperar(() -> r.textos.contains("Senha inválida!"), "a senha recusada");
            assertFalse(InicioPdv.fx(tabela::isVisible));
            r.responder("senha do Gerente", "=9500");
            clicar("btnLiberacaoConferencia");
            esperar(tabela::isVisible, "o movimento liberado");
        }
    }

    /** Sem caixa, a Home pergunta e abre o caixa: troco e turno gravam o caixa e a abertura em dinheiro. */
    @Test
    void abrirCaixa() throws Exception {
        sessao("1");
        try (Respostas r = new Respostas("Deseja abrir agora?", "Sim")) {
            InicioPdv.fx(() -> {
                AppControllerController.splashController = new SplashController();
                AppControllerController.splashController.startMain(new javafx.stage.Stage());
                return null;
            });
            ComboBox<String> turno = janela("cbPeriodo");
            assertNotNull(InicioPdv.fx(() -> no("tblMovimentoCaixa")), "a tela do caixa atrás da abertura");
            assertTrue(InicioPdv.fx(() -> no("btnConfirmar").isDisabled()), "sem turno não abre");
            digitar("iptValor", "150,00");
            InicioPdv.fx(() -> {
                turno.getSelectionModel().select("1 - Manhã");
                return null;
            });
            clicar("btnConfirmar");
            esperar(() -> fechada(turno), "a abertura fechada");
            Map<String, Object> cx = linhas("select * from caixa where situacao = 'Aberto' and id_usuario = " + U).get(0);
            assertEquals("3 1 - Manhã F 150.00 150.00", cx.get("terminal") + " " + cx.get("periodo") + " " + cx.get("tipo") + " "
                    + ((BigDecimal) cx.get("troco_abertura")).setScale(2) + " " + ((BigDecimal) cx.get("saldo")).setScale(2));
            assertEquals(cx.get("id_caixa"), SessaoController.caixaCorrente.getId_caixa());
            assertEquals(cx.get("id_caixa"), valor("select caixa_corrente from usuario where id_usuario = " + U).intValue());
            assertEquals("Abertura de Caixa Abertura C 1 150.00", texto("select concat_ws(' ', historico, tipo, tipo_movimento, id_forma_quitacao, round(valor, 2))"
                    + " from caixa_item where id_caixa = " + cx.get("id_caixa")));
            esperar(() -> "Aberto".equals(((Label) no("lblSituacaoCaixa")).getText()), "o caixa aberto na tela");
        }
    }
}
