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
        item(cx, "Conta 9601", "Recebimento", "C", 1, "Dinheiro", "50.00", "");
        item(cx, "Conta 9602", "Recebimento", "C", 9602, "Cartão", "30.00", "");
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
}
