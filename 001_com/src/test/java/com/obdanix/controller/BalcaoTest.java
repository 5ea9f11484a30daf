package com.obdanix.controller;

import static com.obdanix.controller.BalcaoPdv.*;
import static com.obdanix.controller.CaixaPdv.esperar;
import static com.obdanix.controller.CaixaPdv.no;
import static com.obdanix.controller.CaixaPdv.texto;
import static com.obdanix.controller.CaixaPdv.valor;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.controller.CaixaPdv.Respostas;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Venda no balcão (PedidoBalcaoFXML, tipo "balcao") a partir da Home do terminal Caixa. */
public class BalcaoTest {

    @AfterEach
    void limpa() throws Exception {
        InicioPdv.fecharJanelas();
        limpar();
    }

    /** Código e quantidade, F9: pedido B com o item Registrado gravado e o fechamento de conta aberto. */
    @Test
    void pagar() throws Exception {
        sessao();
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController b = tela("btnbalcao");
            item("9901", "2");
            esperar(() -> b.tblPedido.getItems().size() == 1, "o item");
            tecla("iptPesquisarProduto", KeyCode.F9);
            esperar(() -> no("btnConfirmar") != null || AppControllerController.fechamentoContaController != null, "o fechamento");
        }
        assertEquals("1", texto("select count(*) from pedido where id_usuario = " + U + " and tipo_pedido = 'B'"));
        assertEquals(0, new java.math.BigDecimal("10").compareTo(valor("select sum(total) from pedido_item where id_produto = 9901 and situacao = 'Registrado' and id_pedido in " + PEDIDOS)));
    }

    /**
     * Com senha de gerente para tirar item: senha errada não mexe no item; a certa tira uma
     * unidade, com auditoria. + acrescenta uma linha de uma unidade e Remover tira a linha.
     */
    @Test
    void maisMenosComSenha() throws Exception {
        sessao();
        SessaoController.parametroEmpresaLogado.setRequer_senha_cancelar_item_balcao(true);
        try (Respostas r = new Respostas("Informe a senha do Gerente", "=0000")) {
            PedidoBalcaoController b = tela("btnbalcao");
            item("9901", "2");
            esperar(() -> b.tblPedido.getItems().size() == 1, "o item");
            InicioPdv.fx(() -> {
                b.tblPedido.getSelectionModel().select(0);
                return null;
            });
            CaixaPdv.clicar("btnMenos");
            r.aviso("Senha inválida!");
            assertEquals(0, new java.math.BigDecimal("2").compareTo(b.tblPedido.getItems().get(0).getQuantidade()));
            r.responder("Informe a senha do Gerente", "=9900");
            CaixaPdv.clicar("btnMenos");
            esperar(() -> b.tblPedido.getItems().get(0).getQuantidade().compareTo(java.math.BigDecimal.ONE) == 0, "uma unidade a menos");
            assertEquals("R$ 5,00", b.lblTotal.getText());
            CaixaPdv.clicar("btnMais");
            esperar(() -> b.tblPedido.getItems().size() == 2, "a linha acrescentada");
            assertEquals("R$ 10,00", b.lblTotal.getText());
            InicioPdv.fx(() -> {
                b.tblPedido.getSelectionModel().select(1);
                return null;
            });
            CaixaPdv.clicar("btnDel");
            esperar(() -> b.tblPedido.getItems().size() == 1, "a linha removida");
            assertEquals("R$ 5,00", b.lblTotal.getText());
        }
        assertEquals("1", texto("select count(*) from auditoria where acao = 'Cancelar Item Balcão' and id_usuario = " + U));
    }
}
