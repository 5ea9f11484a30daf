/*
 * Tests the delivery expedition's batch receipt, closing a balcão order (cancel on exit and
 * alter), and grouping tables on the Conta screen. They use the helpers from BalcaoPdv, CaixaPdv
 * and Conta. Each test builds its own session with user, caixa, product, client and payment form
 * 9710, running limparExtras both before seeding and after the test. prepara saves the
 * contas_a_receber_direto and trabalha_delivery parameters into fields, turns both on, and limpa
 * writes the saved values back. Orders are inserted directly in 'Aguardando Conferência' and the
 * expected sums are traced from their fixed values.
 */
package com.obdanix.controller;

import static com.obdanix.controller.BalcaoPdv.consulta;
import static com.obdanix.controller.BalcaoPdv.item;
import static com.obdanix.controller.BalcaoPdv.linhas;
import static com.obdanix.controller.BalcaoPdv.aguardar;
import static com.obdanix.controller.BalcaoPdv.tecla;
import static com.obdanix.controller.BalcaoPdv.tela;
import static com.obdanix.controller.CaixaPdv.clicar;
import static com.obdanix.controller.CaixaPdv.esperar;
import static com.obdanix.controller.CaixaPdv.no;
import static com.obdanix.controller.CaixaPdv.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Pedido;
import com.obdanix.controller.CaixaPdv.Respostas;

import java.math.BigDecimal;

import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Receber contas da Expedição (RecebimentosDeliveryFXML): os pedidos em Aguardando Conferência
 * escolhidos, cada um recebido "Completo" pela forma do pedido. Pedidos 9710–9713 do cliente 9710,
 * forma Notinha 9710, contas a receber direto ligado; usuário, caixa e produto 9710 como BalcaoPdv.
 */
public class FechamentoExtrasTest {

    /**
     * Parameter values read before each test, written back in limpa so the parametro row ends as
     * it started.
     */
    Object direto, delivery;

    /**
     * User id 9710, reused in the inserted rows and in the queries that find this session's
     * orders.
     */
    static final int U = 9710;

    /** Como BalcaoPdv.sessao, com usuário, caixa, produto e cliente próprios (9710). */
    static void sessao() throws Exception {
        InicioPdv.configurar("Caixa", false, "Mesa/Comanda", "balcao", "1", "Mesa/Comanda", "delivery", "1");
        // Writes the printer ini for "Impressora Padrão" pointing at FilaCups.CAIXA, and stores it
        // before the parameters are loaded.
        org.ini4j.Ini imp = CarregarParametrosTest.novo(com.obdanix.ECF.Util.ControllerUtils.dirImpressoras);
        imp.put("Termicas", "Impressora Padrão", FilaCups.CAIXA);
        imp.put("TipoImpressao", "tipoImpressaoImpressora Padrão", "1");
        imp.store();
        org.testfx.api.FxToolkit.registerPrimaryStage();
        // Parameters are loaded before seeding and again after the inserts, and each load must
        // return true.
        assertTrue(SessaoController.carregarParametros());
        // Clears leftovers of an earlier run first, so the fixed ids 9710 inserted next do not
        // collide.
        limparExtras();
        // The password is stored through criptografaSenha and bound as :p0.
        sql("insert into usuario (id_usuario, usuario, nome, senha, id_perfil, id_empresa, inativo) values (9710, 'balcao9710', 'Operador 9710', :p0, 1, 1, 0)",
                com.obdanix.ECF.Util.CriptoUtils.criptografaSenha("9710"));
        sql("insert into caixa (id_empresa, id_usuario, dt_caixa, hora_abertura, periodo, terminal, situacao, tipo, total_entradas, total_saidas, saldo, troco_abertura)"
                + " values (1, 9710, now(), '08:00:00', '1 - Manhã', '3', 'Aberto', 'F', 0, 0, 0, 0)");
        // Delivery price 6 is what the orders built by pedido() use: 2 × 6 = 12.
        sql("insert into produto (id_produto, descricao, referencia, cod_barra, preco, preco_balcao, preco_delivery, custo, vende, inativo, evento, regra_estoque, estoque,"
                + " permite_venda_fracionada, balanca, id_empresa) values (9710, 'T97 SUCO', '9710', '7899990097108', 5, 5, 6, 1, 1, 0, 'Produto', 'NC', 10, 0, 0, 1)");
        sql("insert into cliente (id_cliente, id_empresa, nome, tipo_pessoa, dt_cadastro, credito, cartao, bloqueado, inativo) values (9710, 1, 'Cliente 9710', 'F', now(), 0, 0, 0, 0)");
        assertTrue(SessaoController.carregarParametros());
        // Session user, waiter and access come from user 9710, with the access found through the
        // user's perfil.
        com.obdanix.ECF.model.Usuario u = SessaoController.defaultDao.usuarioService.getByID(U, new com.obdanix.ECF.model.Usuario());
        SessaoController.usuarioCorrente = SessaoController.garconCorrente = u;
        SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByID(
                SessaoController.defaultDao.perfilService.getByID(u.getId_perfil(), new com.obdanix.ECF.model.Perfil()).getId_acesso(), new com.obdanix.ECF.model.Acesso());
        SessaoController.ipMaquina = "127.0.0.1";
        // Static state left by an earlier test (caixa, ECF, quick forms, current order, balcão and
        // delivery controllers) is cleared so this test starts without it.
        SessaoController.caixaCorrente = null;
        SessaoController.ecf = null;
        SessaoController.formasRapidas = null;
        PedidoBalcaoController.pedidoCorrente = null;
        AppControllerController.pBalcaoController = AppControllerController.pDeliveryController = null;
    }

    @BeforeEach
    void prepara() throws Exception {
        sessao();
        // linhas returns rows as maps; the first row's column holds the current value.
        direto = linhas("select contas_a_receber_direto from parametro where id_empresa = 1").get(0).get("contas_a_receber_direto");
        delivery = linhas("select trabalha_delivery from parametro where id_empresa = 1").get(0).get("trabalha_delivery");
        sql("update parametro set trabalha_delivery = 1, contas_a_receber_direto = 1 where id_empresa = 1");
        // Payment form 9710 of kind 'N', the "Notinha" used by the orders.
        sql("insert into forma_quitacao (id_forma_quitacao, descricao, forma, usar, usado_ecf, recebe_rapido, atalho, id_empresa) values (9710, 'Notinha 9710', 'N', 'A', 1, 0, '', 1)");
        assertTrue(SessaoController.carregarParametros());
        SessaoController.lembrarEntregaRetirada = "Entrega";
        FechamentoContaController.id_contas_receber = null;
    }

    @AfterEach
    void limpa() throws Exception {
        InicioPdv.fecharJanelas();
        limparExtras();
        sql("update parametro set contas_a_receber_direto = :p0, trabalha_delivery = :p1 where id_empresa = 1", direto, delivery);
        SessaoController.lembrarEntregaRetirada = null;
    }

    /**
     * Subquery text concatenated into the deletes to reach every order of user or client 9710.
     */
    static final String PEDIDOS = "(select id_pedido from pedido where id_usuario = 9710 or id_cliente = 9710)";

    /**
     * Deletes children before parents: order-linked tables, then orders, then the caixa's items
     * and the caixa. Estoque is deleted before estoque_produto because its subselect needs those
     * rows.
     */
    static void limparExtras() {
        sql("delete from contas_receber where num_docto in ('9710', '9711', '9712', '9713')");
        for (String t : new String[]{"movimento_cartao", "caixa_item", "pedido_recebimento", "pedido_item"}) {
            sql("delete from " + t + " where id_pedido in " + PEDIDOS);
        }
        sql("delete from pedido where id_usuario = 9710 or id_cliente = 9710");
        sql("delete from caixa_item where id_caixa in (select id_caixa from caixa where id_usuario = 9710)");
        sql("delete from caixa where id_usuario = 9710");
        sql("delete from auditoria where id_usuario = 9710");
        sql("delete from cliente where id_cliente = 9710");
        sql("delete from estoque where id_estoque in (select id_estoque from estoque_produto where id_produto = 9710)");
        sql("delete from estoque_produto where id_produto = 9710");
        sql("delete from produto where id_produto = 9710");
        sql("delete from usuario where id_usuario = 9710");
        sql("delete from forma_quitacao where id_forma_quitacao = 9710");
    }

    /**
     * Inserts a delivery ('D') order with total 12 and one item of 2 × 6 = 12. The value received
     * is spliced in as an SQL literal and the form as a quoted string.
     */
    static void pedido(int id, String forma, String recebido) {
        sql("insert into pedido (id_pedido, id_empresa, id_cliente, id_usuario, tipo_pedido, situcao, dt_abertura, total_pedido, valor_recebido, valor_troco, taxa_entrega, desconto, acrescimo,"
                + " taxa_servico, couvert, retirada, forma_pagamento, logradouro_entrega, numero_entrega, terminal) values (" + id + ", 1, 9710, 9710, 'D', 'Aguardando Conferência', now(), 12, " + recebido + ", 0, 0, 0, 0, 0, 0, 0, '" + forma + "', 'RUA TESTE', '10', 3)");
        sql("insert into pedido_item (id_pedido, id_produto, produto, quantidade, quantidade_cancelada, qnt_transferida, preco, total, custo, desconto_unitario, situacao, id_usuario, mensagem, evento)"
                + " values (" + id + ", 9710, 'T97 SUCO', 2, 0, 0, 6, 12, 1, 0, 'Registrado', " + U + ", '', 'Produto')");
    }

    /** Aba Entrega do delivery, os pedidos escolhidos na tabela da expedição e "Receber contas". */
    static TableView<Pedido> receberContas(int... ids) throws Exception {
        PedidoBalcaoController d = BalcaoExpedicaoTest.expedicao();
        TableView<Pedido> t = CaixaPdv.janela("tblPedidos");
        // Waits for each order in the expedition table first; otherwise findFirst().get() below
        // would throw.
        for (int id : ids) {
            esperar(() -> t.getItems().stream().anyMatch(p -> p.getId_pedido() == id), "o pedido " + id + " na expedição");
        }
        InicioPdv.fx(() -> {
            t.getSelectionModel().clearSelection();
            for (int id : ids) {
                t.getSelectionModel().select(t.getItems().stream().filter(p -> p.getId_pedido() == id).findFirst().get());
            }
            return null;
        });
        clicar("btnReceberConta");
        TableView<Pedido> r = CaixaPdv.janela("tblPedido");
        // The receipt window's table must list exactly the chosen orders before it is returned.
        esperar(() -> r.getItems().size() == ids.length, "os pedidos no recebimento");
        return r;
    }

    /** O Confirmar da janela do recebimento (a tela do delivery tem outro #btnConfirmar). */
    static void confirmar(TableView<Pedido> t) {
        // The lookup starts from the receipt table's scene, so it reaches that window's button.
        // runLater fires it on the JavaFX thread, and confirmar returns without waiting.
        javafx.application.Platform.runLater(() -> ((javafx.scene.control.Button) t.getScene().lookup("#btnConfirmar")).fire());
    }

    static BigDecimal num(String consulta) {
        // Takes the first column of the first row. stripTrailingZeros makes "12.00" equal new
        // BigDecimal("12"), since BigDecimal.equals also compares scale.
        Object v = consulta(consulta).get(0).values().iterator().next();
        return v == null ? null : new BigDecimal(v.toString()).stripTrailingZeros();
    }

    /** Dinheiro e Notinha (já com 4,00 recebidos): cada um Finalizado pelo que falta, a notinha ligada à conta a receber. */
    @Test
    void recebeLoteDelivery() throws Exception {
        pedido(9710, "Dinheiro", "0");
        pedido(9711, "Notinha", "4");
        try (Respostas r = new Respostas()) {
            TableView<Pedido> t = receberContas(9710, 9711);
            confirmar(t);
            esperar(() -> !t.getScene().getWindow().isShowing(), "o recebimento fechado");
            // No dialog text may have been seen during the batch receipt.
            assertTrue(r.textos.isEmpty(), r.textos.toString());
        }
        aguardar(() -> "Finalizado".equals(consulta("select situcao from pedido where id_pedido = 9711").get(0).get("situcao")), "pedido 9711 finalizado");
        assertEquals("Finalizado", consulta("select situcao from pedido where id_pedido = 9710").get(0).get("situcao"));
        // Order 9710 had nothing received, so it gets the full 12 in form 1.
        assertEquals(new BigDecimal("12"), num("select sum(valor_recebido) from pedido_recebimento where id_pedido = 9710 and id_forma_quitacao = 1"));
        // Order 9711 already had 4, so 12 - 4 = 8 is received now, and a receivable of 8 is
        // created. The receipt row carries the same id_contas_receber.
        assertEquals(new BigDecimal("8"), num("select sum(valor_recebido) from pedido_recebimento where id_pedido = 9711"));
        assertEquals(new BigDecimal("8"), num("select valor from contas_receber where num_docto = '9711'"));
        assertEquals(num("select id_contas_receber from contas_receber where num_docto = '9711'"),
                num("select id_contas_receber from pedido_recebimento where id_pedido = 9711"));
    }

    /** Cartão sem administradora e bandeira: o lote inteiro é recusado, nada recebido. */
    @Test
    void cartaoSemAdministradora() throws Exception {
        pedido(9712, "Cartão", "0");
        pedido(9713, "Dinheiro", "0");
        try (Respostas r = new Respostas()) {
            confirmar(receberContas(9712, 9713));
            // A single card order without administrator and brand blocks the whole batch, so
            // neither order gets a receipt row.
            r.aviso("Vendas à catão deve ser informado administradora e bandeira!");
        }
        assertEquals("Aguardando Conferência", consulta("select situcao from pedido where id_pedido = 9712").get(0).get("situcao"));
        assertTrue(consulta("select * from pedido_recebimento where id_pedido in (9712, 9713)").isEmpty());
    }

    /** Balcão com um item, F9: o fechamento de conta do pedido B aberto; devolve o id do pedido. */
    static int fechamentoBalcao() throws Exception {
        PedidoBalcaoController b = tela("btnbalcao");
        item("9710", "2");
        esperar(() -> b.tblPedido.getItems().size() == 1, "o item");
        // Cleared so the wait below only passes once F9 has set a new closing controller.
        AppControllerController.fechamentoContaController = null;
        tecla("iptPesquisarProduto", KeyCode.F9);
        esperar(() -> AppControllerController.fechamentoContaController != null && no("btnAlterarPedido") != null, "o fechamento");
        // The latest 'B' order of user U is the one just opened by the balcão.
        return ((Number) consulta("select max(id_pedido) from pedido where id_usuario = " + U + " and tipo_pedido = 'B'").get(0).values().iterator().next()).intValue();
    }

    /** Voltar no fechamento de um pedido de balcão, confirmado: pedido Cancelado, auditoria, balcão com pedido novo. */
    @Test
    void sairCancelaBalcao() throws Exception {
        // The cancel question is answered "Sim".
        try (Respostas r = new Respostas("Deseja cancelar este pedido?", "Sim")) {
            int id = fechamentoBalcao();
            CaixaPdv.clicarTexto("Voltar");
            r.aviso("Deseja cancelar este pedido?");
            esperar(() -> "Cancelado".equals(consulta("select situcao from pedido where id_pedido = " + id).get(0).get("situcao")), "o pedido cancelado");
            // Exactly one audit row for this order with the exit-screen description.
            assertEquals(1, consulta("select * from auditoria where acao = 'Cancelar Pedido Balcão' and descricao = 'Cancelamento do pedido " + id + ". Pela ação de sair da tela!'").size());
            assertEquals("Cancelado", consulta("select situacao from pedido_item where id_pedido = " + id).get(0).get("situacao"));
            esperar(() -> no("iptPesquisarProduto") != null, "o balcão");
            // Back at the balcão, the current order must be a new one, not the cancelled id.
            assertNotEquals((Integer) id, PedidoBalcaoController.pedidoCorrente.getId_pedido());
        }
    }

    /** Alterar pedido: de volta ao balcão com o mesmo pedido e seu item carregados para edição. */
    @Test
    void alterarPedidoBalcao() throws Exception {
        try (Respostas r = new Respostas()) {
            int id = fechamentoBalcao();
            clicar("btnAlterarPedido");
            esperar(() -> no("iptPesquisarProduto") != null && PedidoBalcaoController.pedidoCorrente != null
                    && ((Integer) id).equals(PedidoBalcaoController.pedidoCorrente.getId_pedido()), "o balcão com o pedido " + id);
            assertEquals(1, PedidoBalcaoController.pedidoCorrente.getPedidoItemList().size());
            // Altering reopens the order: its situation is back to Aberto.
            assertEquals("Aberto", consulta("select situcao from pedido where id_pedido = " + id).get(0).get("situcao"));
        }
    }

    /** Agrupar contas no fechamento da mesa 97 (Conta): a mesa 9710 entra, seu pedido fica Agrupado e os itens passam ao pedido 9700. */
    @Test
    void juntarContas() throws Exception {
        // Conta's own session provides pedido 9700. The try/finally makes the extra mesa and
        // pedido rows and the screen be removed even when an assertion fails.
        Conta.sessao();
        try {
            // Mesa 9710 is open on order 9714, whose single item is 3 × 10 = 30.
            sql("insert into mesa (id_mesa, id_empresa, numero_mesa, situacao, pedido_corrente, valor_total, inativo, reserva) values (9710, 1, '9710', 'Aberta', 9714, 30, 0, 0)");
            sql("insert into pedido (id_pedido, id_empresa, id_mesa, id_cliente, id_usuario, tipo_pedido, situcao, numero_pessoas, dt_abertura, total_pedido, valor_recebido, valor_troco, "
                    + "desconto, desconto_promocional, acrescimo, taxa_servico, couvert, taxa_entrega) values (9714, 1, 9710, 9710, 1, 'M', 'Aberto', 1, now(), 30, 0, 0, 0, 0, 0, 0, 0, 0)");
            sql("insert into pedido_item (id_pedido, id_produto, produto, quantidade, quantidade_cancelada, qnt_transferida, preco, total, custo, desconto_unitario, situacao, mensagem, evento, "
                    + "incide_taxa_servico, taxa_servico_valor, item_promocional) values (9714, 9702, 'Chopp 9702', 3, 0, 0, 10, 30, 3, 0, 'Registrado', '', 'Normal', 0, 0, 0)");
            Conta.abrir();
            try (Conta.Dialogos d = new Conta.Dialogos("Após agrupar", "Sim")) {
                Conta.botao("Agrupar contas");
                Conta.digitar("btnRapida", "9710");
                javafx.scene.Node campo = Conta.no("btnRapida");
                // Enter is fired as a KEY_PRESSED event on the field through Conta.depois, after
                // 9710 was typed into it.
                Conta.depois(() -> javafx.event.Event.fireEvent(campo, new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
                TableView<?> t = Conta.no("tblContasSelecionadas");
                // Two selected accounts: the screen's own and mesa 9710.
                esperar(() -> t.getItems().size() == 2, "a mesa 9710 escolhida");
                Conta.depois(() -> ((javafx.scene.control.Button) t.getScene().lookup("#btnConfirmar")).fire());
                d.esperar("Após agrupar as contas");
                // Waits until order 9700 holds 3 items, after the Chopp item from 9714 is moved
                // in.
                Conta.esperarValor("select count(*) from pedido_item where id_pedido = 9700", "3");
            }
            assertEquals("Agrupado", Conta.texto("select situcao from pedido where id_pedido = 9714"));
            // The grouped order keeps no value of its own once its item has moved.
            assertEquals("0", Conta.valor("select total_pedido from pedido where id_pedido = 9714"));
            // Order 9700's person count must be 3 once the one person of order 9714 is joined.
            assertEquals("3", Conta.valor("select numero_pessoas from pedido where id_pedido = 9700"));
        } finally {
            // The screen is closed first, then the item, the order and the mesa are deleted in
            // child-to-parent order before Conta.limpar.
            Conta.fechar();
            sql("delete from pedido_item where id_pedido = 9714");
            sql("delete from pedido where id_pedido = 9714");
            sql("delete from mesa where id_mesa = 9710");
            Conta.limpar();
        }
    }
}
