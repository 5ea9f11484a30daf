/*
 * Tests the expedition board on the Entrega tab of the delivery screen. Each test inserts its own
 * delivery orders with pedido, opens the tab with expedicao, picks a row and presses an action
 * button through acao, then waits until situacao, read from the database, shows the new state.
 * Some tests also check dates, the delivery driver, audit rows, printed output, the counter
 * buttons or the company parameters. prepara and limpa save and restore the delivery session
 * around every test and clear the inserted rows. Because the helpers are static, the contadores
 * test and other classes can reuse them without an instance.
 */
package com.obdanix.controller;

import static com.obdanix.controller.BalcaoPdv.*;
import static com.obdanix.controller.CaixaPdv.clicar;
import static com.obdanix.controller.CaixaPdv.digitar;
import static com.obdanix.controller.CaixaPdv.esperar;
import static com.obdanix.controller.CaixaPdv.escolher;
import static com.obdanix.controller.CaixaPdv.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Pedido;
import com.obdanix.controller.CaixaPdv.Respostas;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import java.util.Map;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Expedição (ExpedicaoFXML na aba Entrega do delivery): as mudanças de situação de um pedido. */
public class BalcaoExpedicaoTest {

    /**
     * Opaque session state from sessaoDelivery; limpa gives it back to restaurarDelivery.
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

    /**
     * Inserts a delivery order ('D') for empresa 1, cliente 9901 and user U, with the given
     * situation written straight into the SQL text. The column name situcao is spelled as in the
     * schema, and total_pedido 12 matches its single item.
     */
    static void pedido(int id, String situacao) {
        sql("insert into pedido (id_pedido, id_empresa, id_cliente, id_usuario, tipo_pedido, situcao, dt_abertura, total_pedido, valor_recebido, taxa_entrega, desconto, retirada,"
                + " forma_pagamento, logradouro_entrega, numero_entrega, terminal) values (" + id + ", 1, 9901, " + U + ", 'D', '" + situacao + "', now(), 12, 0, 0, 0, 0, 'Cartão', 'RUA TESTE', '10', 3)");
        // One item of product 9901: quantity 2 at price 6 gives the total of 12 stored on the
        // order.
        sql("insert into pedido_item (id_pedido, id_produto, produto, quantidade, preco, total, situacao, id_usuario, mensagem, evento) values (" + id + ", 9901, 'T99 SUCO', 2, 6, 12, 'Registrado', " + U + ", '', 'Produto')");
    }

    /** A linha do pedido escolhida com um clique na tabela, e o botão de ação. */
    static void acao(int id, String botao) throws Exception {
        // The board loads asynchronously, so the helper first waits until the order row is in the
        // table before touching the selection.
        TableView<Pedido> t = CaixaPdv.janela("tblPedidos");
        esperar(() -> t.getItems().stream().anyMatch(p -> p.getId_pedido() == id), "o pedido " + id + " na expedição");
        Platform.runLater(() -> {
            // The selection is cleared first so that only this order is selected, even if a
            // previous action left other rows selected.
            t.getSelectionModel().clearSelection();
            // get() cannot fail here, because the wait above already proved the row is present.
            t.getSelectionModel().select(t.getItems().stream().filter(p -> p.getId_pedido() == id).findFirst().get());
            // A synthesized single primary click, so the board's click handler registers the new
            // selection before the action button is pressed.
            t.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
        });
        clicar(botao);
    }

    static String situacao(int id) {
        // Reads the saved situation from the database rather than from the table, so a wait on it
        // only passes once the change is stored.
        return (String) consulta("select situcao from pedido where id_pedido = " + id).get(0).get("situcao");
    }

    /** Produção → Pronto → Saiu para entrega → Entregue → Conferência, com as datas de saída e de retorno. */
    /** A tela de delivery aberta pela Home, na aba da expedição. */
    static PedidoBalcaoController expedicao() throws Exception {
        PedidoBalcaoController d = tela("btnDelivery");
        InicioPdv.fx(() -> {
            // Selecting tabEntrega runs on the FX thread through InicioPdv.fx, which makes the
            // board visible for the tests.
            d.pane.getSelectionModel().select(d.tabEntrega);
            return null;
        });
        return d;
    }

    @Test
    void situacoes() throws Exception {
        // The order starts in Produção and walks through every action: Pronto gives Aguardando
        // Entrega, Entregar gives Saiu Entrega, Entregue gives Entregue, and Finalizar gives
        // Aguardando Conferência.
        pedido(9901, "Produção");
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = expedicao();
            acao(9901, "btnAcaoPronto");
            esperar(() -> "Aguardando Entrega".equals(situacao(9901)), "Aguardando Entrega");
            acao(9901, "btnAcaoEntregar");
            esperar(() -> "Saiu Entrega".equals(situacao(9901)), "Saiu Entrega");
            Map<String, Object> p = consulta("select * from pedido where id_pedido = 9901").get(0);
            // dt_saiu_entrega is set when the order leaves, while dt_retorno_entrega stays null
            // until it is marked Entregue.
            assertNotNull(p.get("dt_saiu_entrega"));
            assertNull(p.get("dt_retorno_entrega"));
            acao(9901, "btnAcaoEntregue");
            esperar(() -> "Entregue".equals(situacao(9901)), "Entregue");
            assertNotNull(consulta("select * from pedido where id_pedido = 9901").get(0).get("dt_retorno_entrega"));
            acao(9901, "btnAcaoFinalizar");
            esperar(() -> "Aguardando Conferência".equals(situacao(9901)), "Aguardando Conferência");
        }
    }

    /** Com entregador obrigatório, Saiu p/ entrega abre a escolha do entregador: o pedido sai com ele. */
    @Test
    void entregador() throws Exception {
        pedido(8511, "Aguardando Entrega");
        sql("insert into colaborador (id_colaborador, nome, bloqueado, entregador, id_empresa, inativo) values (8511, 'Entregador 8511', 0, 1, 1, 0)");
        try (Respostas r = new Respostas()) {
            // The driver is made mandatory and the cached colaboradores list is cleared, so the
            // chooser reloads and includes the driver inserted just above.
            SessaoController.parametroEmpresaLogado.setRequer_entregador_delivery(true);
            SessaoController.colaboradores = null;
            PedidoBalcaoController d = expedicao();
            acao(8511, "btnAcaoEntregar");
            CaixaPdv.clicarTexto("Entregador 8511");
            esperar(() -> "Saiu Entrega".equals(situacao(8511)), "Saiu Entrega");
        } finally {
            // Cleared again so that later tests do not see a cached list that still holds the
            // deleted driver.
            SessaoController.colaboradores = null;
            sql("delete from colaborador where id_colaborador = 8511");
        }
        Map<String, Object> p = consulta("select * from pedido where id_pedido = 8511").get(0);
        // The number type coming from the driver is not fixed, so it is read through
        // Number.intValue.
        assertEquals(8511, ((Number) p.get("id_colaborador_entregador")).intValue());
        assertEquals("Entregador 8511", p.get("nome_entregador"));
        assertNotNull(p.get("dt_saiu_entrega"));
    }

    /** Cancelar: confirmação e motivo; o pedido fica Cancelado com o motivo na observação. */
    @Test
    void cancelarComMotivo() throws Exception {
        pedido(8512, "Produção");
        // The answers cover the confirmation prompt and then the motive prompt, in the order the
        // dialogs appear.
        try (Respostas r = new Respostas("Você deseja cancelar o pedido 8512?", "Sim", "Informe o motivo", "=Cliente desistiu")) {
            PedidoBalcaoController d = expedicao();
            acao(8512, "btnAcaoCancelar");
            esperar(() -> "Cancelado".equals(situacao(8512)), "Cancelado");
        }
        // endsWith is used because the motive is added after "Cancelamento: " at the end of the
        // observacao text.
        assertTrue(((String) consulta("select observacao from pedido where id_pedido = 8512").get(0).get("observacao")).endsWith("Cancelamento: Cliente desistiu"));
    }

    /** Pré-conta (a via de entrega na impressora padrão) e Ver conta (DetalheContaFXML): cliente, total, situação e itens. */
    @Test
    void preContaEVerConta() throws Exception {
        pedido(8513, "Produção");
        // Links the order to the mesa with number '999999999' and zeroes couvert, acrescimo and
        // taxa_servico, so the bill total stays at the item total of 12.
        sql("update pedido set id_mesa = (select id_mesa from mesa where numero_mesa = '999999999'), couvert = 0, acrescimo = 0, taxa_servico = 0 where id_pedido = 8513");
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = expedicao();
            // Snapshot of the print queue taken before the action, so impresso only looks at jobs
            // printed after it.
            int[] fila = CaixaPdv.fila();
            acao(8513, "btnAcaoPreConta");
            CaixaPdv.impresso(fila, "Pedido: 8513");
            acao(8513, "btnAcaoVer");
            TableView<Object> itens = CaixaPdv.janela("tblMovimentacao");
            esperar(() -> itens.getItems().size() == 1, "os itens da conta");
            assertEquals("Cliente 9901", CaixaPdv.rotulo("lblCliente"));
            assertEquals("Produção", CaixaPdv.rotulo("lblSituacao"));
            // The total is formatted with a decimal comma, so the check looks for "12,00" inside
            // the label.
            assertTrue(CaixaPdv.rotulo("lblTotal").contains("12,00"), CaixaPdv.rotulo("lblTotal"));
        }
    }

    /** Alterar um pedido em Produção: ele volta à aba do pedido com os itens; com mais um item e Confirmar, o mesmo pedido é regravado. */
    @Test
    void alterarPedido() throws Exception {
        pedido(8514, "Produção");
        // The phone number lets the order reload its customer when it is reopened on the order
        // tab.
        sql("update pedido set id_mesa = (select id_mesa from mesa where numero_mesa = '999999999'), couvert = 0, acrescimo = 0, taxa_servico = 0, numero_telefone = '(11) 99999-9901'"
                + " where id_pedido = 8514");
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = expedicao();
            acao(8514, "btnAcaoAlterar");
            // Alterar must switch to tabPedido and load the one existing item before a new item is
            // added.
            esperar(() -> d.pane.getSelectionModel().getSelectedItem() == d.tabPedido && d.tblPedido.getItems().size() == 1, "o pedido na aba do pedido");
            // Adds one unit of product 9901, so two item lines are expected and the total becomes
            // 12 + 6 = 18.
            item("9901", "1");
            esperar(() -> d.tblPedido.getItems().size() == 2, "o item novo");
            clicar("btnPagar");
            esperar(() -> !d.tabPagamento.isDisable(), "a aba de pagamento");
            escolher("cbPagamentoFormaRecebimento", "Dinheiro");
            clicar("btnConfirmarPedido");
            escolher("cbImpressora", FilaCups.CAIXA);
            clicar("btnConfirmar");
            // Both lines must be in the 'Registrado' state again, which shows that the items were
            // saved once more for the same order.
            aguardar(() -> consulta("select id_pedido_item from pedido_item where id_pedido = 8514 and situacao = 'Registrado'").size() == 2, "os itens regravados");
            esperar(() -> d.tabPagamento.isDisable() && !d.btnConfirmarPedido.isDisable(), "o fim do registro");
        }
        // Still only one order for the customer: the alteration rewrote order 8514 instead of
        // creating a new one.
        assertEquals(1, consulta("select id_pedido from pedido where id_cliente = 9901").size());
        assertEquals(0, new java.math.BigDecimal("18").compareTo((java.math.BigDecimal) consulta("select sum(total) t from pedido_item where id_pedido = 8514").get(0).get("t")));
        // Exactly one audit row for the alteration by user U.
        assertEquals(1, consulta("select id_auditoria from auditoria where acao = 'Alteração do Pedido Delivery' and id_usuario = " + U).size());
    }

    /**
     * Alterar um pedido que saiu (AlteracaoEntregadorFXMl): troca o entregador; de novo, Voltar p/
     * Aguardando Entrega o devolve à expedição.
     */
    @Test
    void alterarEntregador() throws Exception {
        pedido(8516, "Saiu Entrega");
        // Two drivers, so the current one can be swapped for the other.
        sql("insert into colaborador (id_colaborador, nome, bloqueado, entregador, id_empresa, inativo) values (8516, 'Entregador 8516', 0, 1, 1, 0), (8517, 'Entregador 8517', 0, 1, 1, 0)");
        sql("update pedido set id_colaborador_entregador = 8516, nome_entregador = 'Entregador 8516', dt_saiu_entrega = now() where id_pedido = 8516");
        try (Respostas r = new Respostas("Deseja alterar para Aguardando Entrega?", "Sim")) {
            PedidoBalcaoController d = expedicao();
            acao(8516, "btnAcaoAlterar");
            javafx.scene.control.TextField atual = CaixaPdv.janela("iptEntregadorAtual");
            // The field is read on the FX thread through InicioPdv.fx.
            assertEquals("Entregador 8516", InicioPdv.fx(atual::getText));
            escolher("cbEntregador", "Entregador 8517");
            clicar("btnConfirmar");
            esperar(() -> "Entregador 8517".equals(consulta("select nome_entregador from pedido where id_pedido = 8516").get(0).get("nome_entregador")), "o entregador trocado");
            assertEquals(8517, ((Number) consulta("select id_colaborador_entregador from pedido where id_pedido = 8516").get(0).get("id_colaborador_entregador")).intValue());
            // The swap window must close before Alterar is pressed again, or the next click would
            // hit the old window.
            esperar(() -> CaixaPdv.fechada(atual), "a janela fechada");
            acao(8516, "btnAcaoAlterar");
            CaixaPdv.clicarTexto("Voltar p/ Aguardando Entrega");
            esperar(() -> "Aguardando Entrega".equals(situacao(8516)), "Aguardando Entrega");
        } finally {
            sql("delete from colaborador where id_colaborador in (8516, 8517)");
        }
        // Two audit rows are expected, one for the driver swap and one for the return to
        // Aguardando Entrega.
        assertEquals(2, consulta("select id_auditoria from auditoria where acao = 'Alteração do Pedido Delivery' and id_usuario = " + U).size());
    }

    /**
     * O quadro: o botão de uma situação e a pesquisa avançada (PesquisaExpedicaoFXML) pela situação
     * e pelo telefone, que acha também um pedido finalizado.
     */
    @Test
    void quadroEPesquisa() throws Exception {
        pedido(8518, "Finalizado");
        pedido(8519, "Produção");
        pedido(8520, "Aguardando Entrega");
        // Builds phone numbers from the id; for example, order 8518 gets "(11) 98888-8518".
        sql("update pedido set numero_telefone = concat('(11) 98888-', id_pedido) where id_pedido between 8518 and 8520");
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = expedicao();
            TableView<Pedido> t = CaixaPdv.janela("tblPedidos");
            java.util.function.IntPredicate tem = id -> t.getItems().stream().anyMatch(p -> p.getId_pedido() == id);
            // By default the board shows orders in Produção and Aguardando Entrega but not
            // Finalizado ones.
            esperar(() -> tem.test(8519) && tem.test(8520) && !tem.test(8518), "o quadro");
            clicar("btnProducao");
            esperar(() -> tem.test(8519) && !tem.test(8520), "os pedidos em Produção");
            CaixaPdv.clicarTexto("Pesquisa avançada");
            escolher("iptStatus", "Finalizado");
            // "98888-85" matches the phone numbers of all three orders. Only the Finalizado status
            // narrows the result down to 8518.
            digitar("iptFone", "98888-85");
            clicar("btnPesquisar");
            esperar(() -> tem.test(8518) && !tem.test(8519) && !tem.test(8520), "o pedido finalizado achado");
        }
    }

    /** Filtro do quadro: o telefone digitado deixa só o pedido dele; apagado, o quadro volta inteiro. */
    @Test
    void filtroPorTelefone() throws Exception {
        pedido(8571, "Produção");
        pedido(8572, "Aguardando Entrega");
        // Order 8571 gets "(11) 98585-8571" and order 8572 gets "(11) 98585-8572".
        sql("update pedido set numero_telefone = concat('(11) 98585-', id_pedido) where id_pedido in (8571, 8572)");
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = expedicao();
            TableView<Pedido> t = CaixaPdv.janela("tblPedidos");
            java.util.function.IntPredicate tem = id -> t.getItems().stream().anyMatch(p -> p.getId_pedido() == id);
            esperar(() -> tem.test(8571) && tem.test(8572), "o quadro");
            // The lookup is limited to conteudoExpedicao, so it finds the board's own iptTelefone
            // field rather than another node with the same id on the screen.
            javafx.scene.control.TextField filtro = InicioPdv.fx(() -> (javafx.scene.control.TextField) d.conteudoExpedicao.lookup("#iptTelefone"));
            InicioPdv.fx(() -> {
                // Only the text is set, with no Enter, so the board must filter on the text change
                // alone.
                filtro.setText("98585-8572");
                return null;
            });
            esperar(() -> tem.test(8572) && !tem.test(8571), "só o pedido do telefone");
            InicioPdv.fx(() -> {
                filtro.setText("");
                return null;
            });
            esperar(() -> tem.test(8571) && tem.test(8572), "o quadro inteiro");
        }
    }

    /** Pronto com um pedido em Produção e outro que já saiu selecionados: só o de Produção passa a Aguardando Entrega. */
    @Test
    void prontoSoDaProducao() throws Exception {
        pedido(8523, "Saiu Entrega");
        pedido(8524, "Produção");
        try (Respostas r = new Respostas()) {
            expedicao();
            TableView<Pedido> t = CaixaPdv.janela("tblPedidos");
            esperar(() -> t.getItems().stream().filter(p -> p.getId_pedido() == 8523 || p.getId_pedido() == 8524).count() == 2, "os pedidos na expedição");
            Platform.runLater(() -> {
                t.getSelectionModel().clearSelection();
                // Both orders are selected together, so Pronto receives a mixed selection.
                t.getItems().stream().filter(p -> p.getId_pedido() == 8523).forEach(p -> t.getSelectionModel().select(p));
                t.getItems().stream().filter(p -> p.getId_pedido() == 8524).forEach(p -> t.getSelectionModel().select(p));
                t.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
            });
            clicar("btnAcaoPronto");
            esperar(() -> "Aguardando Entrega".equals(situacao(8524)), "Aguardando Entrega");
        }
        // The order that had already left keeps its situation, so Pronto only changes orders that
        // are in Produção.
        assertEquals("Saiu Entrega", situacao(8523));
    }

    /** Configurar (ConfiguracaoDeliveryFXML): mostra e grava o tempo de atualização e as vias da expedição da empresa. */
    @Test
    void configurar() throws Exception {
        // Keeps the original values so the finally block can put the timeout back. The number of
        // copies is only read, so it needs no restore.
        Map<String, Object> antes = linhas("select timeout_tela_delivery, numero_vias_expedicao from parametro where id_empresa = 1").get(0);
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = expedicao();
            clicar("btnConfig");
            javafx.scene.control.TextField vias = CaixaPdv.janela("iptNumeroVias");
            assertEquals(String.valueOf(antes.get("numero_vias_expedicao")), InicioPdv.fx(vias::getText));
            digitar("iptTimeout", "45");
            clicar("btnSalvar");
            esperar(() -> CaixaPdv.fechada(vias), "a configuração gravada");
            assertEquals(45, ((Number) consulta("select timeout_tela_delivery from parametro where id_empresa = 1").get(0).get("timeout_tela_delivery")).intValue());
            // The saved value must also reach the in-memory session parameter, not just the
            // database.
            assertEquals(45, SessaoController.parametroEmpresaLogado.getTimeout_tela_delivery().intValue());
        } finally {
            // The saved timeout is bound to the :p0 placeholder.
            sql("update parametro set timeout_tela_delivery = :p0 where id_empresa = 1", antes.get("timeout_tela_delivery"));
        }
    }
    /** Issue 25.1: os contadores seguem o banco depois de Cancelar, de Voltar p/ Aguardando Entrega e de Atualizar. */
    @Test
    void contadores() throws Exception {
        pedido(8521, "Produção");
        pedido(8522, "Saiu Entrega");
        // The answers cover the cancel prompt, its motive, and then the prompt to return order
        // 8522 to Aguardando Entrega, in that order.
        try (Respostas r = new Respostas("Você deseja cancelar o pedido 8521?", "Sim", "Informe o motivo", "=Desistiu", "Deseja alterar para Aguardando Entrega?", "Sim")) {
            expedicao();
            acao(8521, "btnAcaoCancelar");
            contadores("Cancelado", 8521);
            acao(8522, "btnAcaoAlterar");
            CaixaPdv.clicarTexto("Voltar p/ Aguardando Entrega");
            contadores("Aguardando Entrega", 8522);
            // Changed directly in the database without the screen, so only Atualizar can bring the
            // counters up to date.
            sql("update pedido set situcao = 'Produção' where id_pedido = 8522");
            CaixaPdv.clicarTexto("Atualizar");
            contadores("Produção", 8522);
        }
    }

    /** Espera o pedido na situação e os botões de Produção, Aguardando Entrega, Saiu Entrega e Cancelado com as contagens do banco. */
    static void contadores(String situacao, int id) throws Exception {
        // Waits for the order's new situation first, so the counts below are read after the change
        // is saved.
        esperar(() -> situacao.equals(situacao(id)), situacao);
        for (String[] b : new String[][]{{"btnProducao", "Produção"}, {"btnAguardandoEntrega", "Aguardando Entrega"}, {"btnSaiuEntrega", "Saiu Entrega"}, {"btnCancelado", "Cancelado"}}) {
            javafx.scene.control.Labeled l = CaixaPdv.janela(b[0]);
            // Counts every delivery order of empresa 1 in that situation, not just this test's
            // orders. For example, 3 matching orders give "(3)".
            String n = "(" + consulta("select count(*) n from pedido where tipo_pedido = 'D' and id_empresa = 1 and situcao = '" + b[1] + "'").get(0).get("n") + ")";
            // endsWith is used because the button text has the situation name in front of the
            // count.
            esperar(() -> l.getText().endsWith(n), b[0] + " " + n);
        }
    }
}
