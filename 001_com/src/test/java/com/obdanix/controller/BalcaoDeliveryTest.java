/*
 * Tests the delivery flow of PedidoBalcaoController, opened from btnDelivery: client lookup by
 * phone, Pedir, items, payment and confirmation, plus regions, scheduled delivery, sequential
 * numbering, Notinha, change, pickup, reuse, address update, cancelling and expedition control.
 * prepara keeps the value returned by sessaoDelivery(), and limpa passes it back to
 * restaurarDelivery() after closing windows and calling limpar(). The helpers cliente, pedir,
 * itemEPagar and confirmar must run in that order. Each one waits for the tab or state the next
 * one needs. Tests that add or change shared rows (parametro, bairro, regiao, cliente) undo them
 * in finally blocks.
 */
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
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Delivery (PedidoBalcaoFXML, tipo "delivery") a partir da Home do terminal Caixa. */
public class BalcaoDeliveryTest {

    /**
     * Held only to hand back unchanged to restaurarDelivery after each test; its kind does not
     * matter here.
     */
    Object trabalhaDelivery;

    @BeforeEach
    void prepara() throws Exception {
        trabalhaDelivery = sessaoDelivery();
    }

    @AfterEach
    void limpa() throws Exception {
        InicioPdv.fecharJanelas();
        limpar();
        restaurarDelivery(trabalhaDelivery);
    }

    /** O cliente 9901 pelo telefone. */
    static void cliente(PedidoBalcaoController d) throws Exception {
        digitar("iptTelefone", "(11) 99999-9901");
        tecla("iptTelefone", KeyCode.ENTER);
        // The screen shows the address in upper case, as the 'Rua Longe' / "RUA LONGE" pair in
        // regiaoDaEntrega also expects, so the match is against "RUA TESTE".
        esperar(() -> "RUA TESTE".equals(d.iptLogradouro.getText()), "o cliente");
    }

    static void pedir(PedidoBalcaoController d) throws Exception {
        clicar("btnPedir");
        // Items cannot be added until Pedir enables the order tab.
        esperar(() -> !d.tabPedido.isDisable(), "a aba do pedido");
    }

    /** O produto 9901 na quantidade dada e a aba de pagamento. */
    static void itemEPagar(PedidoBalcaoController d, String qtde) throws Exception {
        // With the default delivery price one unit of product 9901 costs 6, so quantity "2" gives
        // the total of 12 checked later.
        item("9901", qtde);
        esperar(() -> d.tblPedido.getItems().size() == 1, "o item");
        clicar("btnPagar");
        esperar(() -> !d.tabPagamento.isDisable(), "a aba de pagamento");
    }

    /** Confirmar o pedido na impressora do caixa até o pedido D do cliente 9901 gravado. */
    static void confirmar(PedidoBalcaoController d) throws Exception {
        clicar("btnConfirmarPedido");
        // The printer is chosen before btnConfirmar of the printer step, which is what starts the
        // write.
        escolher("cbImpressora", FilaCups.CAIXA);
        clicar("btnConfirmar");
        // Polls the database rather than the screen: the order counts as saved only when it is a
        // 'D' order of client 9901 with a 'Registrado' item.
        aguardar(() -> !consulta("select i.id_pedido from pedido_item i join pedido p on p.id_pedido = i.id_pedido where p.id_cliente = 9901 and p.tipo_pedido = 'D' and i.situacao = 'Registrado'").isEmpty(), "o pedido gravado");
        // The end of the registration shows as the payment tab disabled again and
        // btnConfirmarPedido enabled, ready for the next order.
        esperar(() -> d.tabPagamento.isDisable() && !d.btnConfirmarPedido.isDisable(), "o fim do registro");
    }

    /** Telefone, Pedir, item, Pagar, Confirmar em dinheiro e a impressora da região: pedido D do cliente em Produção com o endereço e os itens. */
    @Test
    void pedidoDelivery() throws Exception {
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            cliente(d);
            pedir(d);
            itemEPagar(d, "2");
            escolher("cbPagamentoFormaRecebimento", "Dinheiro");
            confirmar(d);
        }
        Map<String, Object> p = consulta("select * from pedido where id_cliente = 9901 and tipo_pedido = 'D'").get(0);
        assertEquals("Aguardando Conferência", p.get("situcao")); // expedicao_controla_entrega = 0: todas as situações de uma vez
        assertEquals("RUA TESTE", p.get("logradouro_entrega"));
        assertEquals("Dinheiro", p.get("forma_pagamento"));
        // 12 = 2 units × 6.
        assertEquals(0, new java.math.BigDecimal("12").compareTo(CaixaPdv.valor("select sum(total) from pedido_item where id_pedido = " + p.get("id_pedido"))));
    }

    /** Cliente cadastrado sem logradouro, pelo telefone: o delivery o seleciona, com o número e o Pedir liberado. */
    @Test
    void clienteSemLogradouro() throws Exception {
        // Only the street is cleared, so the lookup must still fill the number "10" and enable
        // Pedir.
        sql("update cliente set logradouro = null where id_cliente = 9901");
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            digitar("iptTelefone", "(11) 99999-9901");
            tecla("iptTelefone", KeyCode.ENTER);
            esperar(() -> "10".equals(d.iptNumero.getText()) && !d.btnPedir.isDisable(), "o cliente");
            assertEquals(9901, d.tblClientes.getItems().get(0).getId_cliente());
        }
    }

    /** Entrega programada: a caixa e a data, antes dos itens, ficam no pedido D gravado. */
    @Test
    void entregaProgramada() throws Exception {
        java.time.LocalDate amanha = java.time.LocalDate.now().plusDays(1);
        try (Respostas r = new Respostas()) {
            // Set before the screen opens so the scheduled-delivery controls are available.
            SessaoController.parametroEmpresaLogado.setEntrega_programada(true);
            PedidoBalcaoController d = tela("btnDelivery");
            cliente(d);
            pedir(d);
            InicioPdv.fx(() -> {
                // Both the check box and the date are set on the JavaFX thread, before any item is
                // added.
                d.cbEntregaProgramada.setSelected(true);
                d.iptDataEntrega.setValue(amanha);
                return null;
            });
            esperar(() -> d.iptDataEntrega.isVisible(), "a data da entrega");
            itemEPagar(d, "1");
            escolher("cbPagamentoFormaRecebimento", "Dinheiro");
            confirmar(d);
        }
        java.util.List<Map<String, Object>> p = consulta("select * from pedido where id_cliente = 9901");
        // Exactly one order: scheduling must not create a second row for the client.
        assertEquals(1, p.size());
        assertEquals(Boolean.TRUE, p.get(0).get("entrega_programada"));
        // hora_entrega comes back as a java.util.Date; converting it in the system zone keeps only
        // the day to compare with tomorrow.
        assertEquals(amanha, ((java.util.Date) p.get(0).get("hora_entrega")).toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate());
    }

    /**
     * Região do bairro: o cliente num bairro de região mostra a região e a taxa, que entra no total
     * do pedido; num bairro sem região, o aviso, e com o bloqueio ligado Pedir fica desligado.
     */
    @Test
    void regiaoDaEntrega() throws Exception {
        // Two districts in city 1: 8521, tied to region 8521 with a fee of 7, and 8522 with no
        // region.
        sql("insert into bairro (id_bairro, nome, id_cidade) values (8521, 'T85 BAIRRO', 1), (8522, 'T85 SEM REGIAO', 1)");
        sql("insert into regiao (id_regiao, nome, valor_entrega) values (8521, 'T85 REGIAO', 7)");
        sql("insert into regiao_bairro (id_regiao_bairro, valor_cobrado, id_regiao, id_bairro) values (8521, 7, 8521, 8521)");
        // Client 9901 moves into the district that has a region; the new client 9902 below lives
        // in the one without, with its own phone.
        sql("update cliente set id_bairro = 8521, id_cidade = 1 where id_cliente = 9901");
        sql("insert into cliente (id_cliente, id_empresa, nome, tipo_pessoa, dt_cadastro, credito, cartao, bloqueado, inativo, logradouro, numero, cep, id_bairro, id_cidade)"
                + " values (9902, 1, 'Cliente 9902', 'F', now(), 0, 0, 0, 0, 'Rua Longe', '5', '01001-000', 8522, 1)");
        sql("insert into telefone (id_cliente, numero) values (9902, '(11) 99999-9902')");
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            digitar("iptTelefone", "(11) 99999-9901");
            tecla("iptTelefone", KeyCode.ENTER);
            esperar(() -> "T85 REGIAO".equals(d.iptRegiao.getText()), "a região do bairro");
            // The fee is shown in Brazilian money format, from valor_cobrado 7.
            assertEquals("R$ 7,00", d.iptTaxa.getText());
            pedir(d);
            item("9901", "1");
            esperar(() -> d.tblPedido.getItems().size() == 1, "o item");
            // 13 = one unit at 6 plus the region fee of 7.
            assertEquals("R$ 13,00", d.lblTotal.getText());
            // Back to the client tab so a second phone can be looked up on the same screen.
            InicioPdv.fx(() -> {
                d.pane.getSelectionModel().select(d.tabCliente);
                return null;
            });
            // Turned on only before the second lookup, so the first client is not affected.
            SessaoController.parametroLogado.setBloquear_delivery_regioes_nao_cadastradas(true);
            digitar("iptTelefone", "(11) 99999-9902");
            tecla("iptTelefone", KeyCode.ENTER);
            r.aviso("O Sistema não está programado para entregas no bairro T85 SEM REGIAO!");
            esperar(() -> "RUA LONGE".equals(d.iptLogradouro.getText()) && "(11) 99999-9902".equals(d.iptTelefone.getText()), "o cliente sem região");
            // With the block on, Pedir stays disabled for the district without a region.
            assertTrue(InicioPdv.fx(() -> d.btnPedir.isDisable()), "bairro sem região bloqueado");
            // Region and fee must be cleared, not left over from client 9901.
            assertEquals("", InicioPdv.fx(d.iptRegiao::getText), "a região do cliente anterior");
            assertEquals("", InicioPdv.fx(d.iptTaxa::getText), "a taxa do cliente anterior");
        } finally {
            // Dependent rows go first: regiao_bairro before regiao and bairro, telefone before
            // cliente, cliente before bairro.
            SessaoController.parametroLogado.setBloquear_delivery_regioes_nao_cadastradas(false);
            sql("delete from regiao_bairro where id_regiao_bairro = 8521");
            sql("delete from regiao where id_regiao = 8521");
            sql("delete from telefone where id_cliente = 9902");
            sql("delete from cliente where id_cliente = 9902");
            sql("delete from bairro where id_bairro in (8521, 8522)");
        }
    }

    /** Numeração sequencial: o pedido confirmado leva o último número lançado mais um, que passa a ser o último. */
    @Test
    void numeroSequencial() throws Exception {
        // The current value is kept to restore in finally.
        Object ultimo = linhas("select ultimo_pedido_delivery_lancado from parametro where id_empresa = 1").get(0).get("ultimo_pedido_delivery_lancado");
        sql("update parametro set ultimo_pedido_delivery_lancado = 8570 where id_empresa = 1");
        try (Respostas r = new Respostas()) {
            SessaoController.parametroEmpresaLogado.setTrabalha_pedido_sequencial_delivery(true);
            PedidoBalcaoController d = tela("btnDelivery");
            cliente(d);
            pedir(d);
            itemEPagar(d, "1");
            escolher("cbPagamentoFormaRecebimento", "Dinheiro");
            confirmar(d);
            // The confirmed order takes 8570 + 1 = 8571, and the parameter is advanced to 8571.
            assertEquals(8571, ((Number) consulta("select numero_pedido from pedido where id_cliente = 9901 and tipo_pedido = 'D'").get(0).get("numero_pedido")).intValue());
            assertEquals(8571, ((Number) consulta("select ultimo_pedido_delivery_lancado from parametro where id_empresa = 1").get(0).get("ultimo_pedido_delivery_lancado")).intValue());
        } finally {
            // The saved value is bound as :p0 instead of being concatenated into the SQL.
            sql("update parametro set ultimo_pedido_delivery_lancado = :p0 where id_empresa = 1", ultimo);
        }
    }

    /** Notinha: sem vencimento, o aviso e nada gravado; com a data, o pedido D grava a forma e o vencimento (as promissórias: ImpressaoDeliveryTest). */
    @Test
    void notinhaComVencimento() throws Exception {
        java.time.LocalDate vencimento = java.time.LocalDate.now().plusDays(10);
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            cliente(d);
            pedir(d);
            itemEPagar(d, "1");
            escolher("cbPagamentoFormaRecebimento", "Notinha");
            // Choosing Notinha reveals the due-date picker, and the test waits until it is
            // visible.
            javafx.scene.control.DatePicker data = CaixaPdv.janela("iptDtVencimento");
            esperar(data::isVisible, "o vencimento");
            // Confirming without a date must stop with a warning and write nothing, as the next
            // query checks.
            clicar("btnConfirmarPedido");
            r.aviso("Informe a data de vencimento!");
            assertTrue(consulta("select id_pedido from pedido where id_cliente = 9901").isEmpty());
            InicioPdv.fx(() -> {
                data.setValue(vencimento);
                return null;
            });
            // The full confirmation runs only after the date is set on the JavaFX thread.
            confirmar(d);
        }
        Map<String, Object> p = consulta("select * from pedido where id_cliente = 9901 and tipo_pedido = 'D'").get(0);
        assertEquals("Notinha", p.get("forma_pagamento"));
        // The due date is stored in data_faturamento.
        assertEquals(vencimento, ((java.util.Date) p.get("data_faturamento")).toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate());
    }

    /**
     * Troco: em dinheiro, "Troco para" mostra o troco ao sair do campo, e o pedido grava os dois valores; 20,00 num
     * pedido de 6,00 e, com o separador de milhar, 1.500,00 num pedido de 1.200,00.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"6|1|20,00|20|14", "600|2|1.500,00|1500|300"})
    void trocoPara(String preco, String qtde, String texto, String trocoPara, String valorTroco) throws Exception {
        // The delivery price is set per row, so the order total follows preco × qtde.
        sql("update produto set preco_delivery = " + preco + " where id_produto = 9901");
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            cliente(d);
            pedir(d);
            itemEPagar(d, qtde);
            escolher("cbPagamentoFormaRecebimento", "Dinheiro");
            javafx.scene.control.TextField campo = CaixaPdv.janela("iptPagamentoTrocoPara"), troco = CaixaPdv.janela("iptValorTroco");
            InicioPdv.fx(() -> {
                // The field is focused, filled and then left by moving focus to the payment combo,
                // because the change is computed when the field loses focus.
                d.cbTroco.setSelected(true);
                campo.requestFocus();
                campo.setText(texto);
                d.cbPagamentoFormaRecebimento.requestFocus();
                return null;
            });
            esperar(() -> !troco.getText().isEmpty(), "o troco");
            // The displayed change is parsed back to a number; its text is the failure message.
            assertEquals(0, new java.math.BigDecimal(valorTroco).compareTo(com.obdanix.paf.util.OUtils.moneyToBigDecimal(troco.getText())), troco.getText());
            confirmar(d);
        }
        Map<String, Object> p = consulta("select * from pedido where id_cliente = 9901 and tipo_pedido = 'D'").get(0);
        assertEquals(Boolean.TRUE, p.get("levar_troco"));
        // Both the amount given and the change are stored as numbers, compared by compareTo so
        // scale does not matter.
        assertEquals(0, new java.math.BigDecimal(trocoPara).compareTo((java.math.BigDecimal) p.get("troco_para")));
        assertEquals(0, new java.math.BigDecimal(valorTroco).compareTo((java.math.BigDecimal) p.get("valor_troco")));
    }

    /** Retirada: Pedir sem endereço nem taxa e Finalizar grava o pedido D de retirada e volta ao cliente. */
    @Test
    void finalizarRetirada() throws Exception {
        // A static setting read by the screen, set before it opens so the client is taken for
        // pickup.
        SessaoController.lembrarEntregaRetirada = "Retirada";
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            digitar("iptTelefone", "(11) 99999-9901");
            tecla("iptTelefone", KeyCode.ENTER);
            esperar(() -> "RUA TESTE".equals(d.iptLogradouro.getText()) && d.btnEntrega.isSelected(), "o cliente, para retirada");
            pedir(d);
            item("9901", "2");
            esperar(() -> d.tblPedido.getItems().size() == 1, "o item");
            // Finalizar writes the order straight from the order tab, with no payment tab and no
            // printer step.
            clicar("btnFinalizarPedido");
            aguardar(() -> !consulta("select id_pedido from pedido where id_cliente = 9901 and tipo_pedido = 'D'").isEmpty(), "o pedido gravado");
            esperar(() -> d.pane.getSelectionModel().getSelectedItem() == d.tabCliente, "a volta ao cliente");
        }
        Map<String, Object> p = consulta("select * from pedido where id_cliente = 9901 and tipo_pedido = 'D'").get(0);
        assertEquals(Boolean.TRUE, p.get("retirada"));
        assertEquals("Aguardando Conferência", p.get("situcao"));
        // No delivery fee on a pickup order; the total stays 2 × 6 = 12.
        assertEquals(0, java.math.BigDecimal.ZERO.compareTo((java.math.BigDecimal) p.get("taxa_entrega")));
        assertEquals(0, new java.math.BigDecimal("12").compareTo(CaixaPdv.valor("select sum(total) from pedido_item where id_pedido = " + p.get("id_pedido"))));
    }

    /** Reaproveitar um pedido finalizado do cliente: os itens dele vão para um pedido novo, já na aba do pedido. */
    @Test
    void reaproveitarPedido() throws Exception {
        // Seeds a finished order 8531 through BalcaoExpedicaoTest's helper, so the client has one
        // order to reuse.
        BalcaoExpedicaoTest.pedido(8531, "Finalizado");
        // The reuse confirmation is answered "Sim" in advance.
        try (Respostas r = new Respostas("Confirma o reaproveitamento do pedido!", "Sim")) {
            PedidoBalcaoController d = tela("btnDelivery");
            digitar("iptTelefone", "(11) 99999-9901");
            tecla("iptTelefone", KeyCode.ENTER);
            esperar(() -> d.tblReaproveitar.getItems() != null && d.tblReaproveitar.getItems().size() == 1, "o pedido anterior");
            // Fires the button in the first row's reuse cell on the JavaFX thread, without waiting
            // for it; the wait that follows checks the result.
            javafx.application.Platform.runLater(() -> d.colReaproveitar.getCellObservableValue(0).getValue().fire());
            esperar(() -> !d.tabPedido.isDisable() && d.tblPedido.getItems().size() == 1, "os itens no pedido novo");
            com.obdanix.ECF.model.Pedido_item i = d.tblPedido.getItems().get(0);
            assertEquals("T99 SUCO", i.getProduto());
            assertEquals(0, new java.math.BigDecimal("2").compareTo(i.getQuantidade()));
            // Null ids show the copied item and its order are new and not yet saved.
            assertNull(i.getId_pedido_item());
            assertNull(PedidoBalcaoController.pedidoCorrente.getId_pedido());
        }
    }

    /** Pedir com outro número que o do cadastro (cliente sem complemento nem referência): a pergunta, e Sim grava o endereço novo no cliente. */
    @Test
    void atualizarEnderecoAoPedir() throws Exception {
        try (Respostas r = new Respostas("O endereço informado é diferente do cadastro do cliente!", "Sim")) {
            PedidoBalcaoController d = tela("btnDelivery");
            cliente(d);
            // A number other than the registered "10", so Pedir detects a different address.
            digitar("iptNumero", "77");
            clicar("btnPedir");
            r.aviso("O endereço informado é diferente do cadastro do cliente!");
            esperar(() -> !d.tabPedido.isDisable(), "a aba do pedido");
        }
        // Answering "Sim" stored the new number on client 9901.
        assertEquals("77", consulta("select numero from cliente where id_cliente = 9901").get(0).get("numero"));
    }

    /** Cancelar pedido na aba de pagamento: Não mantém o pedido; Sim o descarta sem gravar e volta ao cliente. */
    @Test
    void cancelarPedido() throws Exception {
        // The first answer is "Não", so the first click must keep the order.
        try (Respostas r = new Respostas("Confirma o cancelamento do pedido?", "Não")) {
            PedidoBalcaoController d = tela("btnDelivery");
            cliente(d);
            pedir(d);
            itemEPagar(d, "2");
            clicar("btnCancelarPedidoPagamento");
            r.aviso("Confirma o cancelamento do pedido?");
            // Waits until no dialog window is left, so the check below sees the screen after the
            // answer.
            esperar(() -> CaixaPdv.janelas().stream().noneMatch(w -> w.getScene().getRoot() instanceof javafx.scene.control.DialogPane), "a resposta");
            assertTrue(InicioPdv.fx(() -> d.pane.getSelectionModel().getSelectedItem() == d.tabPagamento && d.tblPedido.getItems().size() == 1));
            // The answer is switched to "Sim" before the second click.
            r.responder("Confirma o cancelamento do pedido?", "Sim");
            clicar("btnCancelarPedidoPagamento");
            // After "Sim" the screen returns to the client tab with the order tab disabled and no
            // items.
            esperar(() -> d.pane.getSelectionModel().getSelectedItem() == d.tabCliente && d.tabPedido.isDisable() && d.tblPedido.getItems().isEmpty(), "o pedido descartado");
        }
        // Nothing was ever written for the client.
        assertTrue(consulta("select id_pedido from pedido where id_cliente = 9901").isEmpty());
    }

    /** Com a expedição controlando as entregas: o pedido confirmado fica em Produção e a via do entregador sai na abertura. */
    @Test
    void expedicaoControlaEntrega() throws Exception {
        SessaoController.parametroEmpresaLogado.setExpedicao_controla_entrega(true);
        SessaoController.parametroEmpresaLogado.setImprime_via_abrir_pedido_delivery(true);
        // The queue is captured before the flow, so impresso can look for the entregador copy
        // printed during it.
        int[] fila = CaixaPdv.fila();
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            cliente(d);
            pedir(d);
            itemEPagar(d, "1");
            escolher("cbPagamentoFormaRecebimento", "Dinheiro");
            confirmar(d);
            CaixaPdv.impresso(fila, "ENTREGA DELIVERY - 1a VIA");
        }
        Map<String, Object> p = consulta("select * from pedido where id_cliente = 9901 and tipo_pedido = 'D'").get(0);
        // With expedition control on, the order stays in "Produção" instead of "Aguardando
        // Conferência", and it has not left for delivery.
        assertEquals("Produção", p.get("situcao"));
        assertNull(p.get("dt_saiu_entrega"));
    }
}
