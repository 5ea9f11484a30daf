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
}
