/*
 * Drives the terminals opened by the main window, end to end: self-service kiosk, token terminal,
 * delivery dispatch and the cashier's split payment. Each test seeds rows with fixed ids in
 * 9960-9999 and calls principal, which boots a logged-in session for the terminal type and opens
 * the main window. The test then clicks through the JavaFX screens and checks the result in the
 * database or the widgets. limpar runs before and after every test, so rows left by a failed run
 * never collide with the fixed ids. finalizar is shared by the two self-service tests.
 */
package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.clicar;
import static com.obdanix.controller.CaixaPdv.clicarTexto;
import static com.obdanix.controller.CaixaPdv.digitar;
import static com.obdanix.controller.CaixaPdv.esperar;
import static com.obdanix.controller.CaixaPdv.janela;
import static com.obdanix.controller.CaixaPdv.no;
import static com.obdanix.controller.CaixaPdv.sql;
import static com.obdanix.controller.CaixaPdv.texto;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.controller.CaixaPdv.Respostas;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Os terminais que a Home principal abre pelo tipoECF (Toten, Terminal de Fichas, Expedição
 * Entregadores), depois da conferência da licença, sobre as linhas 9960-9999.
 */
public class TerminaisTest {

    /** Sessão como o Splash/Login a deixam para o tipo de terminal, e a janela principal aberta. */
    static void principal(String tipoECF) throws Exception {
        // The terminal type is configured first, so the parameters loaded next are those of that
        // type.
        InicioPdv.configurar(tipoECF, false);
        org.testfx.api.FxToolkit.registerPrimaryStage();
        assertTrue(SessaoController.carregarParametros());
        // User 9960 refers to profile 1 and company 1, so both must already exist in the database.
        sql("insert into usuario (id_usuario, usuario, nome, senha, id_perfil, id_empresa, inativo) values (9960, 'terminal9960', 'Operador 9960', 'x', 1, 1, 0)");
        // Points the user at its highest open cash register. The value is null when none exists;
        // tests that need a register insert cash 9970 for user 9960 before calling principal, so
        // it is the one picked.
        sql("update usuario set caixa_corrente = (select max(id_caixa) from caixa where id_usuario = 9960 and situacao = 'Aberto') where id_usuario = 9960");
        Usuario u = SessaoController.defaultDao.usuarioService.getByID(9960, new Usuario());
        // The same user acts as both operator and waiter.
        SessaoController.usuarioCorrente = SessaoController.garconCorrente = u;
        // Access is resolved in two steps: the user's profile gives id_acesso, and that id loads
        // the Acesso.
        SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByID(
                SessaoController.defaultDao.perfilService.getByID(u.getId_perfil(), new Perfil()).getId_acesso(), new Acesso());
        SessaoController.ipMaquina = "127.0.0.1";
        // Cleared so the session carries no fiscal printer, identification or collaborator list
        // from an earlier test.
        SessaoController.ecf = null;
        SessaoController.identificacao_ecf = null;
        SessaoController.colaboradores = null;
        // Runs on the FX thread through InicioPdv.fx. The new SplashController is stored in
        // AppControllerController and opens the main window as it would after login.
        InicioPdv.fx(() -> {
            AppControllerController.splashController = new SplashController();
            AppControllerController.splashController.startMain(new Stage());
            return null;
        });
    }

    static void limpar() {
        // The order matters: children go before parents. Stock rows go before estoque_produto,
        // because their subquery finds them through estoque_produto. Cash items go before the cash
        // register, and the user goes last.
        for (String s : new String[]{"pedido_item where id_pedido in (select id_pedido from pedido where id_usuario = 9960 or id_pedido between 9960 and 9999)",
            "pedido_item where id_pedido_item between 9960 and 9999", "pedido where id_usuario = 9960 or id_pedido between 9960 and 9999",
            "grupo_auto_atendimento_produto where id_grupo_auto_atendimento_produto between 9960 and 9999",
            "grupo_auto_atendimento where id_grupo_auto_atendimento between 9960 and 9999", "colaborador where id_colaborador between 9960 and 9999", "estoque where id_estoque in (select id_estoque from estoque_produto where id_produto between 9960 and 9999)", "estoque_produto where id_produto between 9960 and 9999", "produto where id_produto between 9960 and 9999", "mesa where id_mesa = 9970", "pedido_recebimento where id_pedido in (select id_pedido from pedido where id_usuario = 9960)", "caixa_item where id_caixa = 9970", "caixa where id_caixa = 9970", "usuario where id_usuario = 9960"}) {
            sql("delete from " + s);
        }
    }

    /**
     * Resets the configuration to the cashier type and clears leftovers, so every test starts from
     * the same parameters and without rows in its id range.
     */
    @org.junit.jupiter.api.BeforeEach
    void limpa() throws Exception {
        org.testfx.api.FxToolkit.registerPrimaryStage();
        InicioPdv.configurar("Caixa", false);
        assertTrue(SessaoController.carregarParametros());
        limpar();
    }

    /**
     * Closes the open windows, then the main stage on the FX thread when one exists, then deletes
     * the test rows.
     */
    @AfterEach
    void fecha() throws Exception {
        InicioPdv.fecharJanelas();
        InicioPdv.fx(() -> {
            if (com.obdanix.app.MainApp.palco != null) {
                com.obdanix.app.MainApp.palco.close();
            }
            return null;
        });
        limpar();
    }

    /** Toten: grupo 9960, produto 9960 duas vezes no carrinho (R$ 25,00), Finalizar grava o pedido de balcão com os itens. */
    @Test
    void autoatendimento() throws Exception {
        // The Respostas block stays open for the whole checkout and closes even if finalizar
        // throws.
        try (Respostas r = new Respostas()) {
            finalizar();
        }
        // compareTo is used instead of equals so that the stored scale, for example 25.0000
        // against 25, does not matter.
        assertEquals(0, new java.math.BigDecimal("25").compareTo(CaixaPdv.valor("select total_pedido from pedido where id_usuario = 9960")));
    }

    /** O Toten aberto depois do Login, o carrinho de 25,00 e Finalizar, que grava o pedido de balcão com os itens. */
    static void finalizar() throws Exception {
        // Price 12.5, so two units in the cart give the 25,00 checked later.
        sql("insert into produto (id_produto, descricao, referencia, preco, preco_balcao, custo, custo_medio, vende, inativo, evento, id_empresa)"
                + " values (9960, 'T99 SUCO', '9960', 12.5, 12.5, 3, 3, 1, 0, 'Produto', 1)");
        sql("insert into grupo_auto_atendimento (id_grupo_auto_atendimento, descricao) values (9960, 'T99 BEBIDAS')");
        sql("insert into grupo_auto_atendimento_produto (id_grupo_auto_atendimento_produto, id_produto, id_grupo_auto_atendimento) values (9960, 9960, 9960)");
        // a mesa temporária (da sessão, compartilhada) volta a apontar para o pedido de antes
        String antes = texto("select pedido_corrente from mesa where numero_mesa = '999999999' and id_empresa = 1");
        try {
            // Nulled so the wait below only succeeds once the new kiosk screen has registered its
            // controller.
            AppControllerController.autoatendimentoController = null;
            principal("Toten");
            esperar(() -> AppControllerController.autoatendimentoController != null, "o autoatendimento");
            AutoatendimentoFXMLController c = AppControllerController.autoatendimentoController;
            // On the FX thread, opens the group and then fires its product button twice, adding
            // two units.
            InicioPdv.fx(() -> {
                grupo(c.gridGrupos, "T99 BEBIDAS").fire();
                for (int i = 0; i < 2; i++) {
                    grupo(c.gridProdutos, "T99 SUCO").fire();
                }
                return null;
            });
            // Two units at 12,50 give a count of 2 and a total shown as 25,00.
            assertEquals("2", InicioPdv.fx(() -> c.lblNumItens.getText()));
            assertTrue(InicioPdv.fx(() -> c.lblTotalPedido.getText()).contains("25,00"));
            InicioPdv.fx(() -> {
                c.btnFinalizar.fire();
                return null;
            });
            // The order is saved after the button handler returns, so the test polls until both
            // counter-sale ('B') items of product 9960 exist.
            esperar(() -> texto("select count(*) from pedido_item pi join pedido p on p.id_pedido = pi.id_pedido where p.id_usuario = 9960 and p.tipo_pedido = 'B' and pi.id_produto = 9960").equals("2"),
                    "os itens do pedido");
        } finally {
            // Runs even when the checkout fails. A null antes is passed as a null parameter
            // instead of going through Integer.valueOf.
            sql("update mesa set pedido_corrente = :p0 where numero_mesa = '999999999' and id_empresa = 1", antes == null ? null : Integer.valueOf(antes));
        }
    }

    /** Toten com o caixa 9970 do usuário aberto: Finalizar abre o recebimento e o dinheiro finaliza o pedido no caixa. */
    @Test
    void autoatendimentoRecebido() throws Exception {
        // Cash register 9970 is open for user 9960 before principal runs, so principal makes it
        // the user's current register.
        sql("insert into caixa (id_caixa, id_empresa, id_usuario, dt_caixa, hora_abertura, periodo, terminal, situacao, tipo, total_entradas, total_saidas, saldo, troco_abertura)"
                + " values (9970, 1, 9960, now(), '08:00:00', '1 - Manhã', '1', 'Aberto', 'F', 0, 0, 0, 0)");
        SessaoController.formas = null;
        try (Respostas r = new Respostas()) {
            finalizar();
            esperar(() -> no("idGridMeiosPagamentos") != null, "o recebimento");
            Conta.forma("Dinheiro");
            // 30,00 is handed over for a 25,00 order.
            digitar("iptEntregue", "30,00");
            clicar("btnConfirmar");
            esperar(() -> "Finalizado".equals(texto("select situcao from pedido where id_usuario = 9960")), "o pedido pago");
            // Only the 25,00 order value is credited to the register, not the 30,00 handed over.
            // The string comparison relies on the database returning four decimals.
            esperar(() -> "25.0000".equals(texto("select sum(valor) from caixa_item where id_caixa = 9970 and tipo_movimento = 'C'")), "o recebimento no caixa");
        }
    }

    /** O botão (do grupo ou do produto) cujo rótulo tem o texto dado. */
    static javafx.scene.control.ButtonBase grupo(Node raiz, String rotulo) {
        // Searches every button under raiz and keeps the first whose graphic holds a label with
        // exactly that text. Used for both the group grid and the product grid. get() throws when
        // no button matches, which fails the test.
        return (javafx.scene.control.ButtonBase) raiz.lookupAll(".button").stream()
                .filter(b -> ((javafx.scene.control.ButtonBase) b).getGraphic().lookupAll(".label").stream().anyMatch(l -> rotulo.equals(((Label) l).getText()))).findFirst().get();
    }

    /** Terminal de Fichas: a ficha 9960 entra, a vencida 9961 e a baixada 9962 são recusadas; Dar baixa marca a 9960. */
    @Test
    void fichas() throws Exception {
        // Closed counter order 9960 holds three tokens: 9960 valid until tomorrow, 9961 expired
        // yesterday, and 9962 already written off (baixado = 1).
        sql("insert into pedido (id_pedido, id_empresa, tipo_pedido, situcao, dt_abertura, id_usuario) values (9960, 1, 'B', 'Fechado', now(), 9960)");
        sql("insert into pedido_item (id_pedido_item, id_pedido, id_produto, produto, quantidade, total, baixado, dt_vencimento) values"
                + " (9960, 9960, 1, 'T99 FICHA', 1, 8, 0, date_add(now(), interval 1 day)), (9961, 9960, 1, 'T99 VENCIDA', 1, 8, 0, date_sub(now(), interval 1 day)),"
                + " (9962, 9960, 1, 'T99 USADA', 1, 8, 1, null)");
        try (Respostas r = new Respostas()) {
            principal("Terminal de Fichas");
            // The rejected tokens go in first and the valid one last, written as a 16-digit
            // zero-padded code that must still resolve to item 9960.
            for (String f : new String[]{"9961", "9962", "0000000000009960"}) {
                digitar("iptFichas", f);
                clicarTexto("Adicionar");
            }
            // The warnings are checked in the order the tokens were entered.
            r.aviso("Esta ficha já está vencida!");
            r.aviso("Esta ficha já foi baixada!");
            // Only token 9960 reaches the table, so one row and a total of 8,00.
            assertEquals(1, InicioPdv.fx(() -> ((TableView<?>) no("tblItens")).getItems().size()));
            assertTrue(InicioPdv.fx(() -> ((Label) no("lblTotal")).getText()).contains("8,00"));
            clicar("btnCheck");
            r.aviso("Fichas baixadas com sucesso!");
        }
        // Token 9962 was already written off, so it is excluded. The result 9960 proves that
        // expired token 9961 was not marked.
        assertEquals("9960", texto("select group_concat(id_pedido_item) from pedido_item where id_pedido = 9960 and baixado = 1 and id_pedido_item != 9962"));
    }

    /** Expedição Entregadores: o entregador 9960 se escolhe, sai com o pedido 9960 e o marca entregue. */
    @Test
    void entregador() throws Exception {
        // An active, unblocked collaborator flagged as a delivery person, so it is listed for
        // choice.
        sql("insert into colaborador (id_colaborador, nome, bloqueado, entregador, inativo) values (9960, 'T99 MOTOBOY', 0, 1, 0)");
        // Delivery order ('D') waiting to leave, with total 30 and retirada 0.
        sql("insert into pedido (id_pedido, id_empresa, tipo_pedido, situcao, dt_abertura, id_usuario, nome, logradouro_entrega, numero_entrega, bairro_entrega, total_pedido, retirada)"
                + " values (9960, 1, 'D', 'Aguardando Entrega', now(), 9960, 'T99 CLIENTE', 'Rua A', '10', 'Centro', 30, 0)");
        try (Respostas r = new Respostas()) {
            AppControllerController.expedicaoEntregadoresController = null;
            principal("Expedição Entregadores");
            clicarTexto("T99 MOTOBOY");
            esperar(() -> no("lblEntregador") != null && "T99 MOTOBOY".equals(((Label) no("lblEntregador")).getText()), "a expedição do entregador");
            InicioPdv.fx(() -> {
                TableView<com.obdanix.ECF.model.Pedido> t = no("tblDisponiveis");
                // Selects by id because the table may also list other waiting orders.
                t.getItems().stream().filter(p -> p.getId_pedido() == 9960).forEach(p -> t.getSelectionModel().select(p));
                return null;
            });
            clicar("btnSairEntrega");
            // Sending it out sets the status and records collaborator 9960 as the delivery person.
            assertEquals("Saiu Entrega", texto("select situcao from pedido where id_pedido = 9960"));
            assertEquals("9960", texto("select id_colaborador_entregador from pedido where id_pedido = 9960"));
            InicioPdv.fx(() -> {
                TableView<com.obdanix.ECF.model.Pedido> t = no("tblMeusPedidos");
                // Order 9960 is taken to be the first row of the delivery person's list.
                t.getSelectionModel().select(0);
                return null;
            });
            clicar("btnEntregue");
        }
        assertEquals("Entregue", texto("select situcao from pedido where id_pedido = 9960"));
    }

    /**
     * Caixa, fechamento da conta 9970 (2 × 50,00 com 10,00 de taxa) e Receber por item: metade da
     * linha vai ao pagador (1 un., R$ 55,00 com metade da taxa), a outra fica; Pagar abre o
     * adiantamento com os 55,00 do pagador.
     */
    @Test
    void receberPorItem() throws Exception {
        // Price 50 with service fee enabled and no fractional sale.
        sql("insert into produto (id_produto, id_empresa, descricao, preco, custo, custo_medio, evento, incide_taxa_servico, permite_venda_fracionada, promocional, estoque, inativo) values (9970, 1, 'T99 PRATO', 50, 20, 20, 'Normal', 1, 0, 0, 10, 0)");
        // Table 9970 is occupied, points to order 9970 and shows 110 = 2 × 50 + 10 fee.
        sql("insert into mesa (id_mesa, id_empresa, numero_mesa, situacao, pedido_corrente, valor_total, inativo, reserva) values (9970, 1, '9970', 'Ocupada', 9970, 110, 0, 0)");
        sql("insert into pedido (id_pedido, id_empresa, id_mesa, id_cliente, id_usuario, tipo_pedido, situcao, numero_pessoas, dt_abertura, total_pedido, valor_recebido, valor_troco,"
                + " desconto, desconto_promocional, acrescimo, taxa_servico, couvert, taxa_entrega) values (9970, 1, 9970, 1, 9960, 'M', 'Aberto', 2, now(), 110, 0, 0, 0, 0, 0, 10, 0, 0)");
        // One line of 2 units, total 100, carrying the whole 10 service fee.
        sql("insert into pedido_item (id_pedido_item, id_pedido, id_produto, produto, quantidade, quantidade_cancelada, qnt_transferida, preco, total, custo, desconto_unitario, situacao,"
                + " mensagem, evento, incide_taxa_servico, taxa_servico_valor, item_promocional) values (9970, 9970, 9970, 'T99 PRATO', 2, 0, 0, 50, 100, 20, 0, 'Registrado', '', 'Normal', 1, 10, 0)");
        // Open cash register 9970 for user 9960, later set as the session's current register.
        sql("insert into caixa (id_caixa, id_empresa, id_usuario, dt_caixa, hora_abertura, periodo, terminal, situacao, tipo, total_entradas, total_saidas, saldo, troco_abertura)"
                + " values (9970, 1, 9960, now(), '08:00:00', '1 - Manhã', '3', 'Aberto', 'F', 0, 0, 0, 0)");
        try (Respostas r = new Respostas()) {
            principal("Caixa");
            // The current register, table and order are loaded straight into the session instead
            // of being chosen on screen.
            SessaoController.caixaCorrente = SessaoController.defaultDao.caixaService.getByID(9970, new com.obdanix.ECF.model.Caixa());
            SessaoController.mesaCorrente = SessaoController.defaultDao.mesaService.getByID(9970, new com.obdanix.ECF.model.Mesa());
            SessaoController.pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(9970, new com.obdanix.ECF.model.Pedido());
            // Static flags are reset so the account-closing screen opens as a fresh receipt, not
            // one already in progress.
            FechamentoContaController.recebimentoEmAndamento = false;
            FechamentoContaController.balcaoController = null;
            InicioPdv.fx(() -> {
                com.obdanix.paf.util.Modulo.toFechamentoConta();
                return null;
            });
            clicar("btnReceberPorItem");
            janela("gridRecebimentos");
            RecebimentoItemController c = SessaoController.recebimentoItemController;
            // The first row's button is fired asynchronously, and the test then picks 1/2 from
            // what it opens.
            javafx.application.Platform.runLater(() -> c.colButton.getCellObservableValue(0).getValue().fire());
            clicarTexto("1/2");
            // Half of the 2 units goes to the payer, so 1 unit remains on the line.
            esperar(() -> c.tblItens.getItems().get(0).getQuantidade().compareTo(java.math.BigDecimal.ONE) == 0, "a metade restante");
            // The remaining unit is 50 plus half the 10 fee: 50 + 5 = 55.
            assertEquals(0, new java.math.BigDecimal("55").compareTo(InicioPdv.fx(() -> c.tblItens.getItems().get(0).getTotal())));
            // The payer's card shows the same 55,00: one unit plus 5,00 of fee.
            assertTrue(InicioPdv.fx(() -> ((Label) c.gridRecebimentos.getChildren().get(0).lookup("#lblTotal")).getText()).contains("55,00"));
            clicarTexto("Pagar");
            // The regex accepts 55,00 or 55.00, with or without the R$ prefix.
            esperar(() -> no("iptValorAdiantado") != null && ((javafx.scene.control.TextField) no("iptValorAdiantado")).getText() != null && ((javafx.scene.control.TextField) no("iptValorAdiantado")).getText().matches("(R\\$ )?55[.,]00"), "o adiantamento do pagador");
        }
    }
}
