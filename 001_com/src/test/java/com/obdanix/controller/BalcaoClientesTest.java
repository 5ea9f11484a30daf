/*
 * Runs the delivery and counter screens through the BalcaoPdv helpers. sessaoDelivery's return
 * value is kept and handed to restaurarDelivery after each test. An HttpServer on loopback port 88
 * serves the ServicosWeb handler from the /standin/web resources for the postal-code lookups. If
 * the port is already bound, that server is used and not stopped afterwards. Test rows use ids in
 * the 99xx range or names starting with T99, so limpa can delete them by id or pattern.
 */
package com.obdanix.controller;

import static com.obdanix.controller.BalcaoPdv.*;
import static com.obdanix.controller.CaixaPdv.clicar;
import static com.obdanix.controller.CaixaPdv.digitar;
import static com.obdanix.controller.CaixaPdv.esperar;
import static com.obdanix.controller.CaixaPdv.janela;
import static com.obdanix.controller.CaixaPdv.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.controller.CaixaPdv.Respostas;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Map;

import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Clientes no delivery (lista, cadastro com o CEP do stand-in web na porta 88, cidade e bairro novos) e o recebimento rápido (F12) do balcão. */
public class BalcaoClientesTest {

    /**
     * Whatever sessaoDelivery returned, kept only to be given back to restaurarDelivery.
     */
    Object trabalhaDelivery;
    /**
     * Stays null when the port was already taken, which tells limpa there is nothing to stop.
     */
    HttpServer web;

    @BeforeEach
    void prepara() throws Exception {
        trabalhaDelivery = sessaoDelivery();
        // Bairro 9920 in city 1 is the one the postal-code lookup must match; novoClienteComCep
        // checks the client gets these ids.
        sql("insert into bairro (id_bairro, nome, id_cidade) values (9920, 'Sé', 1)");
        try {
            // A backlog of 0 lets the system choose its default.
            web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 88), 0);
            web.createContext("/", new standin.web.ServicosWeb(Paths.get(standin.web.ServicosWeb.class.getResource("/standin/web").toURI())));
            web.start();
        } catch (java.net.BindException e) {
            web = null; // a porta já serve o stand-in
        }
    }

    @AfterEach
    void limpa() throws Exception {
        InicioPdv.fecharJanelas();
        // conexão própria: as threads da tela de delivery ainda usam a da sessão
        try (org.sql2o.Connection c = com.obdanix.conexao.Conexao.getSql2o().open()) {
            // Phones are deleted first because they are found through their client's id, which is
            // gone once the client row is deleted. Bairros go before cidades for the same reason.
            for (String s : new String[]{"delete from telefone where id_cliente in (select id_cliente from cliente where nome like 'T99 CLIENTE%')",
                "delete from cliente where nome like 'T99 CLIENTE%'", "delete from bairro where id_bairro in (9920, 9922) or nome = 'T99 BAIRRO'",
                "delete from cidade where nome = 'T99 CIDADE' or id_cidade = 9922"}) {
                c.createQuery(s).executeUpdate();
            }
        }
        // limpar is retried once after an Sql2oException; a second failure propagates and fails
        // the test.
        try {
            limpar();
        } catch (org.sql2o.Sql2oException e) {
            limpar();
        }
        restaurarDelivery(trabalhaDelivery);
        if (web != null) {
            web.stop(0);
        }
    }

    /** Telefone sem cliente abre o cadastro com o telefone; CEP com Enter preenche o endereço; Confirmar grava cliente e telefone e o seleciona no delivery. */
    @Test
    void novoClienteComCep() throws Exception {
        // Enter on an unknown phone opens the client register with that phone. Enter on the postal
        // code fills the street. Confirmar saves the client and selects it in the delivery screen.
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            digitar("iptTelefone", "(11) 99999-9920");
            tecla("iptTelefone", KeyCode.ENTER);
            // janela waits for a node in the register window, so this also waits for the window to
            // open.
            TextField fone = janela("txtFone");
            esperar(() -> "(11) 99999-9920".equals(fone.getText()), "o telefone no cadastro");
            digitar("txtNome", "T99 CLIENTE CEP");
            digitar("txtCEP", "01001-000");
            tecla("txtCEP", KeyCode.ENTER);
            TextField logradouro = janela("txtLogradouro");
            esperar(() -> "DA SÉ".equals(logradouro.getText()), "o endereço do CEP");
            javafx.scene.control.ComboBox<com.obdanix.ECF.model.Cidade> cidade = janela("txtCidade");
            assertEquals(cidade.getItems().size(), cidade.getItems().stream().map(c -> c.getNome()).distinct().count()); // sem cidades repetidas
            digitar("txtNumero", "20");
            clicar("btnConfirmar");
            esperar(() -> !consulta("select id_cliente from cliente where nome = 'T99 CLIENTE CEP'").isEmpty(), "o cliente gravado");
            esperar(() -> "DA SÉ".equals(d.iptLogradouro.getText()), "o cliente no delivery");
        }
        // The saved client must carry the postal code, the prepared bairro 9920, city 1, the typed
        // number and the phone.
        Map<String, Object> c = consulta("select * from cliente where nome = 'T99 CLIENTE CEP'").get(0);
        assertEquals("01001-000", c.get("cep"));
        assertEquals(9920, ((Number) c.get("id_bairro")).intValue());
        assertEquals(1, ((Number) c.get("id_cidade")).intValue());
        assertEquals("20", c.get("numero"));
        assertEquals("(11) 99999-9920", consulta("select numero from telefone where id_cliente = " + c.get("id_cliente")).get(0).get("numero"));
    }

    /** CEP de outra cidade da UF (Campinas) com Enter: o cliente é gravado na cidade e no bairro do CEP, não na cidade da empresa. */
    @Test
    void novoClienteComCepDeOutraCidade() throws Exception {
        // City 9922 with its bairro 9922 is inserted so the lookup for that postal code finds a
        // city other than the company's.
        sql("insert into cidade (id_cidade, nome, id_estado, codigo) values (9922, 'Campinas', 1, '3509502')");
        sql("insert into bairro (id_bairro, nome, id_cidade) values (9922, 'Centro', 9922)");
        try (Respostas r = new Respostas()) {
            tela("btnDelivery");
            digitar("iptTelefone", "(11) 99999-9922");
            tecla("iptTelefone", KeyCode.ENTER);
            TextField fone = janela("txtFone");
            esperar(() -> "(11) 99999-9922".equals(fone.getText()), "o telefone no cadastro");
            digitar("txtNome", "T99 CLIENTE CAMPINAS");
            digitar("txtCEP", "13010-111");
            tecla("txtCEP", KeyCode.ENTER);
            TextField logradouro = janela("txtLogradouro");
            esperar(() -> "BARÃO DE JAGUARA".equals(logradouro.getText()), "o endereço do CEP");
            digitar("txtNumero", "20");
            clicar("btnConfirmar");
            esperar(() -> !consulta("select id_cliente from cliente where nome = 'T99 CLIENTE CAMPINAS'").isEmpty(), "o cliente gravado");
        }
        Map<String, Object> c = consulta("select * from cliente where nome = 'T99 CLIENTE CAMPINAS'").get(0);
        assertEquals(9922, ((Number) c.get("id_cidade")).intValue());
        assertEquals(9922, ((Number) c.get("id_bairro")).intValue());
    }

    /** Confirmar com o telefone incompleto só avisa; corrigido e confirmado de novo, o cliente vai ao delivery e a tela volta a ficar livre. */
    @Test
    void confirmarDepoisDeCorrigirTelefone() throws Exception {
        // An incomplete phone only raises a warning and saves nothing. Fixing it and confirming
        // again saves the client, lists it in the delivery screen and hides d.region.
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            digitar("iptTelefone", "(11) 99999-9923");
            tecla("iptTelefone", KeyCode.ENTER);
            TextField fone = janela("txtFone");
            esperar(() -> "(11) 99999-9923".equals(fone.getText()), "o telefone no cadastro");
            digitar("txtNome", "T99 CLIENTE FONE");
            digitar("txtCEP", "01001-000");
            tecla("txtCEP", KeyCode.ENTER);
            TextField logradouro = janela("txtLogradouro");
            esperar(() -> "DA SÉ".equals(logradouro.getText()), "o endereço do CEP");
            digitar("txtNumero", "20");
            digitar("txtFone", "(11) 9999");
            clicar("btnConfirmar");
            r.aviso("Informe um telefone valido");
            digitar("txtFone", "(11) 99999-9923");
            clicar("btnConfirmar");
            esperar(() -> !consulta("select id_cliente from cliente where nome = 'T99 CLIENTE FONE'").isEmpty(), "o cliente gravado");
            esperar(() -> d.tblClientes.getItems().stream().anyMatch(c -> c != null && "T99 CLIENTE FONE".equals(c.getNome())), "o cliente no delivery");
            esperar(() -> !d.region.isVisible(), "a tela do delivery livre");
        }
    }

    /** Telefone só de um cliente inativo: a pesquisa pelo telefone do delivery não traz cliente nulo (a tela abriria com ele). */
    @Test
    void telefoneDeClienteInativo() throws Exception {
        // The insert takes the generated client id through a select, then the DAO is called
        // directly with no screen involved.
        sql("insert into cliente (id_empresa, nome, tipo_pessoa, inativo) values (1, 'T99 CLIENTE INATIVO', 'F', 1)");
        sql("insert into telefone (id_cliente, numero) select id_cliente, '(11) 99999-9924' from cliente where nome = 'T99 CLIENTE INATIVO'");
        assertTrue(SessaoController.defaultDao.clienteDao.listarClientes("(11) 99999-9924").isEmpty());
    }

    /** Clientes (ClienteFXML) pelo delivery: pesquisa pelo nome e duplo clique entregam o cliente, com telefone e endereço, ao delivery. */
    @Test
    void escolherClienteNaLista() throws Exception {
        // Picks "Cliente 9901" in the client list; the delivery screen then shows its street and
        // phone, and its id is first in tblClientes.
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            clicar("btnPesquisarCliente");
            CaixaPdv.escolherCliente("Cliente 9901");
            esperar(() -> "RUA TESTE".equals(d.iptLogradouro.getText()), "o cliente no delivery");
            assertEquals("(11) 99999-9901", d.iptTelefone.getText());
            assertEquals(9901, d.tblClientes.getItems().get(0).getId_cliente());
        }
    }

    /** Nova cidade (CadastroCidadeFXML) e novo bairro nela (CadastroBairroFXML) voltam escolhidos no cadastro do cliente. */
    @Test
    void novaCidadeEBairro() throws Exception {
        // janela("iptCodigo") and janela("lblCidade") wait for the city and bairro windows to open
        // before typing into them.
        try (Respostas r = new Respostas()) {
            tela("btnDelivery");
            digitar("iptTelefone", "(11) 99999-9921");
            tecla("iptTelefone", KeyCode.ENTER);
            javafx.scene.control.ComboBox<com.obdanix.ECF.model.Cidade> cidade = janela("txtCidade");
            javafx.scene.control.ComboBox<com.obdanix.ECF.model.Bairro> bairro = janela("txtBairro");
            esperar(() -> cidade.getValue() != null, "a cidade da empresa");
            clicar("btnCadastrarCidade");
            janela("iptCodigo");
            digitar("iptNome", "T99 CIDADE");
            digitar("iptCodigo", "9999920");
            clicar("btnConfirmar");
            esperar(() -> cidade.getValue() != null && "T99 CIDADE".equals(cidade.getValue().getNome()), "a cidade nova escolhida");
            assertEquals(cidade.getItems().size(), cidade.getItems().stream().map(c -> c.getNome()).distinct().count()); // sem cidades repetidas
            clicar("btnCadastrarBairro");
            janela("lblCidade");
            digitar("iptNome", "T99 BAIRRO");
            clicar("btnConfirmar");
            esperar(() -> bairro.getValue() != null && "T99 BAIRRO".equals(bairro.getValue().getNome()), "o bairro novo escolhido");
        }
        // The new city keeps the typed code and state 1, and the new bairro is tied to that city's
        // id.
        Map<String, Object> c = consulta("select * from cidade where nome = 'T99 CIDADE'").get(0);
        assertEquals("9999920", c.get("codigo"));
        assertEquals(1, ((Number) c.get("id_estado")).intValue());
        assertEquals(c.get("id_cidade"), consulta("select id_cidade from bairro where nome = 'T99 BAIRRO'").get(0).get("id_cidade"));
    }

    /** Balcão, item e F12: o pedido B é gravado e recebido em dinheiro num passo, e a tela volta a um pedido novo. */
    @Test
    void receberRapidoF12() throws Exception {
        // One item of 9901 with quantity 2 and F12 receive the whole order in one step. The
        // received sum must be 10, and the emptied table shows that a new order has started.
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController b = tela("btnbalcao");
            item("9901", "2");
            esperar(() -> b.tblPedido.getItems().size() == 1, "o item");
            tecla("iptPesquisarProduto", KeyCode.F12);
            aguardar(() -> !consulta("select id_pedido from pedido_recebimento where id_pedido in " + PEDIDOS).isEmpty(), "o recebimento");
            esperar(() -> b.tblPedido.getItems().isEmpty(), "o pedido novo");
        }
        Map<String, Object> p = consulta("select * from pedido where id_usuario = " + U + " and tipo_pedido = 'B'").get(0);
        assertEquals(0, new java.math.BigDecimal("10").compareTo((java.math.BigDecimal) consulta("select sum(valor_recebido) v from pedido_recebimento where id_pedido = " + p.get("id_pedido")).get(0).get("v")));
    }

    /** Forma de recebimento rápido com tecla de atalho (F7) no campo do produto: o pedido B é gravado e recebido nela uma vez, num passo. */
    @Test
    void receberRapidoPeloAtalho() throws Exception {
        // Form 8541 is marked for quick receipt and bound to F7, so the key in the product field
        // both saves and receives the order.
        sql("insert into forma_quitacao (id_forma_quitacao, descricao, forma, usar, usado_ecf, recebe_rapido, atalho, id_empresa) values (8541, 'T85 Pix', 'PX', 'A', 1, 1, 'F7', 1)");
        java.util.List<String> avisos = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        // windowsMensagens is replaced by a subclass that only records warn texts. The finally
        // block puts a new default one back, even when the test fails.
        SessaoController.windowsMensagens = new com.obdanix.paf.util.WindowsMessage() {
            @Override
            public void warn(String titulo, String texto) {
                avisos.add(texto);
            }
        };
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController b = tela("btnbalcao");
            item("9901", "2");
            esperar(() -> b.tblPedido.getItems().size() == 1, "o item");
            tecla("iptPesquisarProduto", KeyCode.F7);
            aguardar(() -> !consulta("select id_pedido from pedido_recebimento where id_forma_quitacao = 8541 and id_pedido in " + PEDIDOS).isEmpty(), "o recebimento");
            esperar(() -> b.tblPedido.getItems().isEmpty(), "o pedido novo");
        } finally {
            SessaoController.windowsMensagens = new com.obdanix.paf.util.WindowsMessage();
            sql("delete from forma_quitacao where id_forma_quitacao = 8541");
        }
        assertTrue(avisos.isEmpty(), avisos.toString());
        // Exactly one B order and one receipt prove that a single F7 press is handled only once.
        assertEquals(1, consulta("select id_pedido from pedido where tipo_pedido = 'B' and id_usuario = " + U).size()); // a tecla recebe uma vez só
        assertEquals(1, consulta("select id_pedido from pedido_recebimento where id_pedido in " + PEDIDOS).size());
        Map<String, Object> pr = consulta("select * from pedido_recebimento where id_forma_quitacao = 8541 and id_pedido in " + PEDIDOS).get(0);
        assertEquals(0, new java.math.BigDecimal("10").compareTo((java.math.BigDecimal) pr.get("valor_recebido")));
        assertEquals("Recebido", pr.get("status"));
    }
}
