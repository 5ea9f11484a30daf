/*
 * Sets up a Caixa-terminal session for the counter and delivery tests, and gives the tests helpers
 * to drive the screens and read the database. sessao writes the terminal and printer settings,
 * runs limpar, inserts user 9900, an open cash register, product 9901 and client 9901, and then
 * fills the SessaoController statics the screens read. tela opens the main window through the
 * Splash, waits for the Home and the cash register, then clicks a Home button. tecla and item
 * drive the open screen with key events. limpar and PEDIDOS share one rule: every row is tied to
 * user U or to clients 9900–9999, so sessao must run before tela, and limpar must run after each
 * test.
 */
package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Usuario;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.ini4j.Ini;
import org.testfx.api.FxToolkit;

/**
 * Balcão, delivery e expedição nos testes: terminal Caixa com o usuário 9900 (Administrador,
 * senha "9900") como o Login o deixa, caixa aberto no terminal 3, produto 9901 (código 9901,
 * R$ 5,00 no balcão, R$ 6,00 no delivery), cliente 9901 com telefone, a janela principal do
 * Splash e a limpeza do que os testes e as telas gravaram.
 */
class BalcaoPdv {

    /**
     * Every insert, delete and assertion in the counter tests is keyed to this id, so one value
     * ties a test's rows together.
     */
    static final int U = 9900;
    /**
     * Orders are matched by the user or by a client in the 9900–9999 range, so orders saved with a
     * chosen client are also cleaned and counted; it is used both in limpar and in the tests'
     * assertions.
     */
    static final String PEDIDOS = "(select id_pedido from pedido where id_usuario = " + U + " or id_cliente between 9900 and 9999)";

    /**
     * Extra configuration entries are appended after the two fixed ones as given, so callers pass
     * them in the same groups of three; pizzaNoBalcao, for example, passes three more and the
     * array holds nine.
     */
    static void sessao(String... outras) throws Exception {
        // copyOf pads the six fixed entries with nulls up to 6 + outras.length, and the arraycopy
        // below fills that tail.
        String[] config = java.util.Arrays.copyOf(new String[]{"Mesa/Comanda", "balcao", "1", "Mesa/Comanda", "delivery", "1"}, 6 + outras.length);
        System.arraycopy(outras, 0, config, 6, outras.length);
        InicioPdv.configurar("Caixa", false, config);
        // A fresh printer file maps "Impressora Padrão" to the FilaCups.CAIXA queue with print
        // type 1; store() writes it before the parameters are loaded.
        Ini imp = CarregarParametrosTest.novo(ControllerUtils.dirImpressoras);
        imp.put("Termicas", "Impressora Padrão", FilaCups.CAIXA);
        imp.put("TipoImpressao", "tipoImpressaoImpressora Padrão", "1");
        imp.store();
        FxToolkit.registerPrimaryStage();
        // Parameters are loaded once before the cleanup and inserts, and again further down, after
        // the inserts, before the session statics are filled from the new rows.
        assertTrue(SessaoController.carregarParametros());
        // Leftovers of an earlier run are removed first, so the inserts with the fixed ids 9900
        // and 9901 don't collide.
        limpar();
        // The password is stored through CriptoUtils.criptografaSenha("9900"); maisMenosComSenha
        // answers the manager prompt with 9900 for the accepted case.
        sql("insert into usuario (id_usuario, usuario, nome, senha, id_perfil, id_empresa, inativo) values (" + U
                + ", 'balcao9900', 'Operador 9900', :p0, 1, 1, 0)", com.obdanix.ECF.Util.CriptoUtils.criptografaSenha("9900"));
        // The open register for user U on terminal '3'; tela waits until
        // SessaoController.caixaCorrente has an id.
        sql("insert into caixa (id_empresa, id_usuario, dt_caixa, hora_abertura, periodo, terminal, situacao, tipo, total_entradas, total_saidas, saldo, troco_abertura)"
                + " values (1, " + U + ", now(), '08:00:00', '1 - Manhã', '3', 'Aberto', 'F', 0, 0, 0, 0)");
        // o caixa corrente gravado no usuário, como a Home o deixa (a atualização de todos os usuários na Home pode falhar com os testes de outros)
        sql("update usuario set caixa_corrente = (select id_caixa from caixa where id_usuario = " + U + ") where id_usuario = " + U);
        // Counter price 5 and delivery price 6 with no fractional sale, so two units on the
        // counter come to R$ 10,00 in the tests.
        sql("insert into produto (id_produto, descricao, referencia, cod_barra, preco, preco_balcao, preco_delivery, custo, vende, inativo, evento, regra_estoque, estoque,"
                + " permite_venda_fracionada, balanca, id_empresa) values (9901, 'T99 SUCO', '9901', '7899990099010', 5, 5, 6, 1, 1, 0, 'Produto', 'NC', 10, 0, 0, 1)");
        // The client id lies in the 9900–9999 range, so both limpar and PEDIDOS cover it and its
        // phone.
        sql("insert into cliente (id_cliente, id_empresa, nome, tipo_pessoa, dt_cadastro, credito, cartao, bloqueado, inativo, logradouro, numero, cep)"
                + " values (9901, 1, 'Cliente 9901', 'F', now(), 0, 0, 0, 0, 'Rua Teste', '10', '01001-000')");
        sql("insert into telefone (id_cliente, numero) values (9901, '(11) 99999-9901')");
        assertTrue(SessaoController.carregarParametros());
        // The same user object becomes both usuarioCorrente and garconCorrente; the access is
        // reached through the profile's id_acesso.
        Usuario u = SessaoController.defaultDao.usuarioService.getByID(U, new Usuario());
        SessaoController.usuarioCorrente = SessaoController.garconCorrente = u;
        SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByID(
                SessaoController.defaultDao.perfilService.getByID(u.getId_perfil(), new Perfil()).getId_acesso(), new Acesso());
        SessaoController.ipMaquina = "127.0.0.1";
        // Statics left by an earlier test in the same JVM are cleared, so each test starts from
        // the Home; caixaCorrente stays null until the wait in tela sees it with an id.
        SessaoController.caixaCorrente = null;
        SessaoController.ecf = null;
        SessaoController.formasRapidas = null;
        PedidoBalcaoController.pedidoCorrente = null;
        AppControllerController.pBalcaoController = AppControllerController.pDeliveryController = null;
    }

    /** A sessão com o delivery ligado na empresa 1 (trabalha_delivery) e Entrega lembrada; devolve o valor de antes. */
    static Object sessaoDelivery() throws Exception {
        // The previous trabalha_delivery value is read before the update and returned, so the
        // caller can hand it to restaurarDelivery.
        sessao();
        Object antes = linhas("select trabalha_delivery from parametro where id_empresa = 1").get(0).get("trabalha_delivery");
        sql("update parametro set trabalha_delivery = 1 where id_empresa = 1");
        assertTrue(SessaoController.carregarParametros());
        SessaoController.lembrarEntregaRetirada = "Entrega";
        return antes;
    }

    static void restaurarDelivery(Object antes) {
        // The saved value is bound as a parameter, so whatever was read, null included, is written
        // back.
        sql("update parametro set trabalha_delivery = :p0 where id_empresa = 1", antes);
        SessaoController.lembrarEntregaRetirada = null;
    }

    static void limpar() {
        // Rows that reference others are deleted before the rows they point to: register items
        // before the register, receipts and items before orders, phones before clients (in both
        // the default and mydata schemas), and the user last.
        for (String s : new String[]{
            "delete from caixa_item where id_caixa in (select id_caixa from caixa where id_usuario = " + U + ")",
            "delete from pedido_recebimento where id_pedido in " + PEDIDOS, "delete from pedido_item where id_pedido in " + PEDIDOS,
            "delete from pedido where id_pedido in " + PEDIDOS, "delete from auditoria where id_usuario = " + U,
            "delete from caixa where id_usuario = " + U, "delete from produto where id_produto = 9901",
            "delete from telefone where id_cliente between 9900 and 9999", "delete from cliente where id_cliente between 9900 and 9999",
            "delete from mydata.telefone where id_cliente between 9900 and 9999", "delete from mydata.cliente where id_cliente between 9900 and 9999",
            "delete from usuario where id_usuario = " + U}) {
            sql(s);
        }
    }

    /**
     * Runs on the session's own connection and returns each row as a map from column name to
     * value.
     */
    static java.util.List<java.util.Map<String, Object>> linhas(String sql) {
        return SessaoController.getCon().createQuery(sql).executeAndFetchTable().asList();
    }

    /** Consulta numa conexão própria: a da sessão é usada pelas threads da tela ao mesmo tempo. */
    static java.util.List<java.util.Map<String, Object>> consulta(String sql) {
        // try-with-resources closes the separate connection after the rows are fetched.
        try (org.sql2o.Connection c = com.obdanix.conexao.Conexao.getSql2o().open()) {
            return c.createQuery(sql).executeAndFetchTable().asList();
        }
    }

    /** Espera até 2 minutos (a impressão dos comprovantes do delivery é lenta). */
    static void aguardar(java.util.function.BooleanSupplier c, String oQue) throws Exception {
        // The condition is checked before each 500 ms sleep, so a condition that already holds
        // returns at once; after 120000 ms the assertion fails with the message naming what was
        // awaited.
        for (long fim = System.currentTimeMillis() + 120000; !c.getAsBoolean(); Thread.sleep(500)) {
            assertTrue(System.currentTimeMillis() < fim, "esperando: " + oQue);
        }
    }

    /** A janela principal do terminal Caixa e o botão da Home (btnbalcao ou btnDelivery). */
    static PedidoBalcaoController tela(String botao) throws Exception {
        // startMain is called through InicioPdv.fx with a new Stage, as the Splash would call it.
        InicioPdv.fx(() -> {
            AppControllerController.splashController = new SplashController();
            AppControllerController.splashController.startMain(new Stage());
            return null;
        });
        // The Home and the button are awaited first, then the register, before the click; clicking
        // earlier could find no node or no open register.
        esperar(() -> AppControllerController.homeController != null && no(botao) != null, "a Home");
        esperar(() -> SessaoController.caixaCorrente != null && SessaoController.caixaCorrente.getId_caixa() != null, "o caixa");
        clicar(botao);
        // Any id other than btnbalcao selects the delivery controller, both in the wait and in the
        // return value.
        esperar(() -> (botao.equals("btnbalcao") ? AppControllerController.balcaoController : AppControllerController.DeliveryController) != null, "a tela");
        return botao.equals("btnbalcao") ? AppControllerController.balcaoController : AppControllerController.DeliveryController;
    }

    /** Tecla pressionada no nó de id dado, sem esperar as janelas modais que ela abre. */
    static void tecla(String id, KeyCode k) throws Exception {
        Node n = janela(id);
        // The event is posted with runLater and not run through InicioPdv.fx, so a modal window
        // the key opens doesn't hold up the test; the empty InicioPdv.fx call then queues behind
        // it on the FX thread.
        Platform.runLater(() -> Event.fireEvent(n, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", k, false, false, false, false)));
        InicioPdv.fx(() -> null);
    }

    /** Produto pelo código e quantidade, com Enter nos dois campos. */
    static void item(String codigo, String qtde) throws Exception {
        // The code is confirmed with Enter before the quantity is typed, and the quantity gets its
        // own Enter.
        digitar("iptPesquisarProduto", codigo);
        tecla("iptPesquisarProduto", KeyCode.ENTER);
        digitar("iptQntProduto", qtde);
        tecla("iptQntProduto", KeyCode.ENTER);
    }
}
