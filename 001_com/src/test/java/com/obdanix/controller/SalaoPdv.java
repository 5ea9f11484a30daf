/*
 * Shared fixture and helpers for the salão UI tests. salao first stops the map threads of earlier
 * windows. It then configures the terminal, writes the printer file, clears and re-inserts the
 * 98xx rows and resets the session. Tests reach a screen with janelaPrincipal, naMesa9802 and
 * lancar, and read results with mapa, registros and valorIgual. Every inserted row uses an id or
 * mesa number from 9800 to 9899, which is what limpar deletes both before the inserts and after
 * each test.
 */
package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;

import com.obdanix.ECF.Util.CriptoUtils;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Labeled;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.testfx.api.FxToolkit;

/**
 * O salão nos testes (ids 9800+): garçom 9800 (perfil Garçom, senha "9800"), gerente 9810 (senha
 * "9810"), ambiente 9800, mesas 9801 (livre, no ambiente), 9802 (aberta, "Ana 9802", pedido 9802
 * com um suco de duas horas atrás), produtos 9801/9802 no subgrupo 9800, e a janela principal
 * aberta como o Splash a abre para o tipo de terminal.
 */
class SalaoPdv {

    /**
     * Selects every pedido that belongs to a mesa numbered '98' plus exactly two more characters,
     * or whose id is between 9800 and 9899. This also catches the pedidos that tests create for
     * new mesas such as 9803.
     */
    static final String PEDIDOS = "(select id_pedido from pedido where id_mesa in (select id_mesa from mesa where numero_mesa like '98__') or id_pedido between 9800 and 9899)";

    /**
     * tipoECF selects the terminal type. outras are extra settings appended after the 15 defaults,
     * using the same section, key and value layout. For example, salao("Garçon", "Terminal",
     * "utilizaVendaRapida", "1") builds an array of 18 entries.
     */
    static void salao(String tipoECF, String... outras) throws Exception {
        pararMapas();
        String[] config = new String[outras.length + 15];
        System.arraycopy(new String[]{"Mesa/Comanda", "mesa_comanda", "m", "Mesa/Comanda", "requer_nome_abrir_mesa", "1",
            "Autorizacoes", "requerSenhaGarcon", "1", "Terminal", "mostrar_total_mesa", "1", "Mesa/Comanda", "solicitarNumeroPessoasAbrir", "1"}, 0, config, 0, 15);
        System.arraycopy(outras, 0, config, 15, outras.length);
        InicioPdv.configurar(tipoECF, false, config);
        org.ini4j.Ini imp = CarregarParametrosTest.novo(com.obdanix.ECF.Util.ControllerUtils.dirImpressoras);
        imp.put("Termicas", "Impressora Padrão", FilaCups.CAIXA);
        imp.put("Termicas", "Cozinha", FilaCups.COZINHA);
        imp.put("TipoImpressao", "tipoImpressaoImpressora Padrão", "1");
        imp.put("TipoImpressao", "tipoImpressaoCozinha", "1");
        imp.store();
        // Parameters are loaded once after the printer file is stored and again after the inserts.
        // The no-service limit is overridden only after the second load.
        assertTrueSql(SessaoController.carregarParametros());
        // Clearing before inserting means rows left by an interrupted run cannot clash with the
        // fixed 98xx ids.
        limpar();
        sql("insert into acesso (id_acesso, acessar_outras_funcoes, cancelar_item_pedido, transfere_item, alterar_forma_recebida, cancelar_conta) values (9805, 0, 0, 0, 0, 0), (9815, 1, 1, 1, 1, 1)");
        sql("insert into perfil (id_perfil, id_acesso, descricao) values (9800, 9805, 'Garçom'), (9810, 9815, 'Gerente')");
        // Passwords go through CriptoUtils.criptografaSenha, so the tests answer password prompts
        // with the plain codes 9800 and 9810.
        sql("insert into usuario (id_usuario, usuario, nome, senha, id_perfil, id_empresa, inativo) values (9800, 'g9800', 'Garcom 9800', :p0, 9800, 1, 0), (9810, 'g9810', 'Gerente 9810', :p1, 9810, 1, 0)",
                CriptoUtils.criptografaSenha("9800"), CriptoUtils.criptografaSenha("9810"));
        sql("insert into ambiente (id_ambiente, id_empresa, nome_ambiente) values (9800, 1, 'Varanda 9800')");
        sql("insert into subgrupo (id_subgrupo, descricao) values (9800, 'Bebidas 9800')");
        sql("insert into grupo (id_grupo, descricao, id_empresa) values (9800, 'Grupo 9800', 1)");
        // The Suco has custo 2 and custo_medio 3 under 'Sem Restrição'. The Vinho has custo 30,
        // custo_medio 0, regra 'NE' and only 2 in estoque. The pedido tests rely on these values
        // for the refused quantity of 3 and for the costs they assert.
        sql("insert into produto (id_produto, descricao, referencia, preco, custo, custo_medio, evento, vende, inativo, id_empresa, id_subgrupo, id_grupo, impressao_destino, impressora_secundaria, regra_estoque, estoque, balanca, incide_taxa_servico, promocional) values "
                + "(9801, 'Suco 9801', '9801', 10, 2, 3, 'Normal', 1, 0, 1, 9800, 9800, 'NAO IMPRIMIR', 'NAO IMPRIMIR', 'Sem Restrição', 100, 0, 1, 0), "
                + "(9802, 'Vinho 9802', '9802', 80, 30, 0, 'Normal', 1, 0, 1, 9800, 9800, 'NAO IMPRIMIR', 'NAO IMPRIMIR', 'NE', 2, 0, 1, 0)");
        sql("insert into unidade (id_unidade, nome) values (9800, 'GF')");
        sql("update produto set id_unidade_saida = 9800, permite_venda_fracionada = 0, preco_balcao = 0, preco_delivery = 0, modo_captura_balanca = 'P' where id_produto between 9801 and 9802");
        // The 9801 is the only mesa given id_ambiente 9800, so the ambiente filter shows only this
        // mesa.
        sql("insert into mesa (id_mesa, id_empresa, id_ambiente, numero_mesa, nome, inativo, situacao, valor_total, reserva) values (9801, 1, 9800, '9801', '', 0, 'Livre', 0, 0)");
        mesaAberta(9802, "Ana 9802", "10");
        assertTrueSql(SessaoController.carregarParametros());
        // With a 30-minute limit, the 9802's item from two hours ago marks that mesa as having had
        // no service.
        SessaoController.parametroEmpresaLogado.setMesa_sem_atendimento_minutos(30);
        // The session is left without a user, waiter, caixa or ECF, which is the state these
        // Garçon-terminal flows start from. Tests that need a logged user set one afterwards.
        SessaoController.usuarioCorrente = null;
        SessaoController.garconCorrente = null;
        SessaoController.caixaCorrente = null;
        SessaoController.ecf = null;
        SessaoController.ambientesButtons = null;
        SessaoController.buttonsGarcons = null;
        SessaoController.ipMaquina = "127.0.0.1";
        FxToolkit.registerPrimaryStage();
    }

    /**
     * Cada janela principal deixa a thread que atualiza o seu mapa (MesaController), e ela usa a
     * conexão da sessão no JavaFX: as dos testes anteriores param antes que este use a conexão.
     */
    static void pararMapas() throws Exception {
        // Threads are found by name, interrupted together, then joined one by one with a 5-second
        // limit each. A thread that ignores the interrupt therefore delays setup by at most 5
        // seconds.
        List<Thread> mapas = Thread.getAllStackTraces().keySet().stream().filter(t -> "Thread das Mesas".equals(t.getName())).collect(Collectors.toList());
        mapas.forEach(Thread::interrupt);
        for (Thread t : mapas) {
            t.join(5000);
        }
        if (!mapas.isEmpty()) {
            InicioPdv.fx(() -> null);
        }
    }

    private static void assertTrueSql(boolean b) {
        org.junit.jupiter.api.Assertions.assertTrue(b);
    }

    /** Mesa aberta com pedido de mesmo id e um Suco registrado há duas horas. */
    static void mesaAberta(int id, String nome, String total) {
        // The pedido and the mesa share the id, and numero_mesa is the id as text. total is
        // written both as total_pedido and as valor_total. The item's hash 'h' plus id is what
        // later queries use to tell this item apart from newly launched ones, for example hash <>
        // 'h9802'. The mesa is inserted without an ambiente.
        sql("insert into pedido (id_pedido, id_empresa, id_mesa, id_cliente, tipo_pedido, situcao, nome, numero_pessoas, dt_abertura, total_pedido, valor_recebido, taxa_servico, couvert, desconto, desconto_promocional, acrescimo, taxa_entrega) values ("
                + id + ", 1, " + id + ", 1, 'M', 'Aberto', '" + nome + "', 2, now(), " + total + ", 0, 0, 0, 0, 0, 0, 0)");
        sql("insert into mesa (id_mesa, id_empresa, numero_mesa, nome, inativo, situacao, pedido_corrente, valor_total, reserva) values (" + id + ", 1, '" + id + "', '" + nome + "', 0, 'Aberta', " + id + ", " + total + ", 0)");
        sql("insert into pedido_item (id_pedido, id_produto, id_usuario, produto, quantidade, quantidade_cancelada, preco, total, custo, situacao, mensagem, evento, hash, incide_taxa_servico, taxa_servico_valor, item_promocional, desconto_unitario, acrescimo_unitario, balanca, transferido, dt_pedido) values ("
                + id + ", 9801, 9800, 'Suco 9801', 1, 0, 10, 10, 2, 'Registrado', '', 'Normal', 'h" + id + "', 1, 0, 0, 0, 0, 0, 0, now() - interval 2 hour)");
    }

    /** Mesa aberta 9802 na tela de pedido, com o garçom 9800 escolhido pelo código (terminal Garçon). */
    static void naMesa9802(Respostas r) throws Exception {
        janelaPrincipal();
        esperar(() -> AppControllerController.mesaController != null, "o mapa");
        SalaoMesasTest.enter("iptNumero", "9802");
        // The password prompt reply is set only after the mesa number is entered, just before the
        // waiter's code, so it applies to the waiter choice.
        r.responder("Informe sua senha", "=9800");
        SalaoMesasTest.enter("iptGarconCodigo", "9800");
        esperar(() -> AppControllerController.homeController != null && no("iptProduto") != null, "a tela de pedido");
        Thread.sleep(500);
    }

    /** Código, quantidade e Enter no campo de quantidade, como o usuário lança um item. */
    static void lancar(String codigo, String qnt) throws Exception {
        SalaoMesasTest.enter("iptProduto", codigo);
        javafx.scene.control.TextField q = no("iptQntProd");
        // The quantity is entered only after iptQntProd shows a value, so it goes in after the
        // product code has filled the field.
        esperar(() -> !q.getText().isEmpty(), "a quantidade");
        SalaoMesasTest.enter("iptQntProd", qnt);
    }

    /** O valor da consulta comparado como número. */
    static void valorIgual(String esperado, String consulta) {
        java.math.BigDecimal v = valor(consulta);
        // compareTo ignores scale, so "121" matches 121.00. A null result also fails, and the
        // message shows the query and the value read.
        org.junit.jupiter.api.Assertions.assertTrue(v != null && v.compareTo(new java.math.BigDecimal(esperado)) == 0, consulta + ": " + v);
    }

    static java.util.List<java.util.Map<String, Object>> registros(String consulta) {
        return SessaoController.getCon().createQuery(consulta).executeAndFetchTable().asList();
    }

    static void limpar() {
        // Deletes rows that point at other rows first: transfer items before transfers, payments
        // and items before pedidos, usuarios before perfis, and perfis before acessos.
        for (String s : new String[]{
            "delete from transferencia_item where id_transferencia in (select id_transferencia from transferencia where id_pedido_origem in " + PEDIDOS + ")",
            "delete from transferencia where id_pedido_origem in " + PEDIDOS,
            "delete from pedido_recebimento where id_pedido in " + PEDIDOS, "delete from pedido_item where id_pedido in " + PEDIDOS,
            "delete from pedido where id_pedido in " + PEDIDOS, "delete from mesa where numero_mesa between '9800' and '9899'",
            "delete from auditoria where id_usuario in (9800, 9810) or descricao like 'Mesa 98%'",
            "delete from produto where id_produto between 9800 and 9899", "delete from subgrupo where id_subgrupo = 9800", "delete from grupo where id_grupo = 9800",
            "delete from ambiente where id_ambiente = 9800", "delete from unidade where id_unidade = 9800", "delete from usuario where id_usuario in (9800, 9810)",
            "delete from perfil where id_perfil in (9800, 9810)", "delete from acesso where id_acesso in (9805, 9815)"}) {
            sql(s);
        }
    }

    /** A janela principal como o Splash a abre depois da licença. */
    static void janelaPrincipal() throws Exception {
        // Clearing both controllers means the later waits for mesaController or homeController see
        // the new window's controller, not one left by an earlier window.
        AppControllerController.mesaController = null;
        AppControllerController.homeController = null;
        InicioPdv.fx(() -> {
            AppControllerController.splashController = new SplashController();
            AppControllerController.splashController.startMain(new Stage());
            return null;
        });
    }

    /** Números das mesas mostradas no mapa (na thread do JavaFX). */
    static List<String> mapa() {
        GridPane g = no("idGridMesas");
        // Each grid child is a Labeled whose graphic is a Pane. The mesa number is the text of the
        // first child of that Pane's first child. Only numbers starting with "98" are kept, so
        // other mesas in the database are ignored. The list is empty when the grid is not found.
        return g == null ? List.of() : g.getChildren().stream().map(n -> ((Labeled) ((Pane) ((Pane) ((Labeled) n).getGraphic()).getChildren().get(0)).getChildren().get(0)).getText())
                .filter(t -> t.startsWith("98")).collect(Collectors.toList());
    }

    static List<String> mapaFx() throws Exception {
        return InicioPdv.fx(SalaoPdv::mapa);
    }
}
