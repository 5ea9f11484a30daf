package com.obdanix.controller;

import static com.obdanix.controller.BalcaoPdv.*;
import static com.obdanix.controller.CaixaPdv.clicar;
import static com.obdanix.controller.CaixaPdv.digitar;
import static com.obdanix.controller.CaixaPdv.esperar;
import static com.obdanix.controller.CaixaPdv.escolher;
import static com.obdanix.controller.CaixaPdv.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.controller.CaixaPdv.Respostas;

import java.util.Map;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Delivery (PedidoBalcaoFXML, tipo "delivery") a partir da Home do terminal Caixa. */
public class BalcaoDeliveryTest {

    Object trabalhaDelivery;

    @BeforeEach
    void prepara() throws Exception {
        sessao();
        trabalhaDelivery = linhas("select trabalha_delivery from parametro where id_empresa = 1").get(0).get("trabalha_delivery");
        sql("update parametro set trabalha_delivery = 1 where id_empresa = 1");
        assertTrue(SessaoController.carregarParametros());
        SessaoController.lembrarEntregaRetirada = "Entrega";
    }

    @AfterEach
    void limpa() throws Exception {
        InicioPdv.fecharJanelas();
        limpar();
        sql("update parametro set trabalha_delivery = :p0 where id_empresa = 1", trabalhaDelivery);
        SessaoController.lembrarEntregaRetirada = null;
    }

    /** Telefone, Pedir, item, Pagar, Confirmar em dinheiro e a impressora da região: pedido D do cliente em Produção com o endereço e os itens. */
    @Test
    void pedidoDelivery() throws Exception {
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            digitar("iptTelefone", "(11) 99999-9901");
            tecla("iptTelefone", KeyCode.ENTER);
            esperar(() -> "RUA TESTE".equals(d.iptLogradouro.getText()), "o cliente");
            clicar("btnPedir");
            esperar(() -> !d.tabPedido.isDisable(), "a aba do pedido");
            item("9901", "2");
            esperar(() -> d.tblPedido.getItems().size() == 1, "o item");
            clicar("btnPagar");
            esperar(() -> !d.tabPagamento.isDisable(), "a aba de pagamento");
            escolher("cbPagamentoFormaRecebimento", "Dinheiro");
            clicar("btnConfirmarPedido");
            escolher("cbImpressora", FilaCups.CAIXA);
            clicar("btnConfirmar");
            aguardar(() -> !consulta("select i.id_pedido from pedido_item i join pedido p on p.id_pedido = i.id_pedido where p.id_cliente = 9901 and p.tipo_pedido = 'D' and i.situacao = 'Registrado'").isEmpty(), "o pedido gravado");
            esperar(() -> d.tabPagamento.isDisable() && !d.btnConfirmarPedido.isDisable(), "o fim do registro");
        }
        Map<String, Object> p = consulta("select * from pedido where id_cliente = 9901 and tipo_pedido = 'D'").get(0);
        assertEquals("Aguardando Conferência", p.get("situcao")); // expedicao_controla_entrega = 0: todas as situações de uma vez
        assertEquals("RUA TESTE", p.get("logradouro_entrega"));
        assertEquals("Dinheiro", p.get("forma_pagamento"));
        assertEquals(0, new java.math.BigDecimal("12").compareTo(CaixaPdv.valor("select sum(total) from pedido_item where id_pedido = " + p.get("id_pedido"))));
    }

    /** Entrega programada: a caixa e a data, antes dos itens, ficam no pedido D gravado. */
    @Test
    void entregaProgramada() throws Exception {
        java.time.LocalDate amanha = java.time.LocalDate.now().plusDays(1);
        try (Respostas r = new Respostas()) {
            SessaoController.parametroEmpresaLogado.setEntrega_programada(true);
            PedidoBalcaoController d = tela("btnDelivery");
            digitar("iptTelefone", "(11) 99999-9901");
            tecla("iptTelefone", KeyCode.ENTER);
            esperar(() -> "RUA TESTE".equals(d.iptLogradouro.getText()), "o cliente");
            clicar("btnPedir");
            esperar(() -> !d.tabPedido.isDisable(), "a aba do pedido");
            InicioPdv.fx(() -> {
                d.cbEntregaProgramada.setSelected(true);
                d.iptDataEntrega.setValue(amanha);
                return null;
            });
            esperar(() -> d.iptDataEntrega.isVisible(), "a data da entrega");
            item("9901", "1");
            esperar(() -> d.tblPedido.getItems().size() == 1, "o item");
            clicar("btnPagar");
            esperar(() -> !d.tabPagamento.isDisable(), "a aba de pagamento");
            escolher("cbPagamentoFormaRecebimento", "Dinheiro");
            clicar("btnConfirmarPedido");
            escolher("cbImpressora", FilaCups.CAIXA);
            clicar("btnConfirmar");
            aguardar(() -> !consulta("select i.id_pedido from pedido_item i join pedido p on p.id_pedido = i.id_pedido where p.id_cliente = 9901 and p.tipo_pedido = 'D' and i.situacao = 'Registrado'").isEmpty(), "o pedido gravado");
            esperar(() -> d.tabPagamento.isDisable() && !d.btnConfirmarPedido.isDisable(), "o fim do registro");
        }
        java.util.List<Map<String, Object>> p = consulta("select * from pedido where id_cliente = 9901");
        assertEquals(1, p.size());
        assertEquals(Boolean.TRUE, p.get(0).get("entrega_programada"));
        assertEquals(amanha, ((java.util.Date) p.get(0).get("hora_entrega")).toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate());
    }
}
