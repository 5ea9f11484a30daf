/*
 * Tests the address features of the delivery screen by driving the PedidoBalcaoController form
 * through the CaixaPdv and BalcaoPdv helpers, then checking its fields and the cliente and pedido
 * rows in the database. The tests cover searching by street name, filling the address from a CEP,
 * editing the customer on the SG page, and route and distance from the maps service. prepara saves
 * the delivery session state and starts loopback HTTP servers on ports 88 and 8080, which serve
 * the ServicosWeb resources. limpa closes the windows, clears the test data, restores the session
 * and stops only the servers that prepara started. The maps test also starts an HTTPS server on
 * 443 and replaces the JVM-wide default SSL socket factory, restoring it in its finally block.
 */
package com.obdanix.controller;

import static com.obdanix.controller.BalcaoPdv.*;
import static com.obdanix.controller.CaixaPdv.clicar;
import static com.obdanix.controller.CaixaPdv.digitar;
import static com.obdanix.controller.CaixaPdv.escolher;
import static com.obdanix.controller.CaixaPdv.esperar;
import static com.obdanix.controller.CaixaPdv.janela;
import static com.obdanix.controller.CaixaPdv.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.controller.CaixaPdv.Respostas;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Endereço e cadastro no delivery: busca pelo nome da rua (ConsultaPorEnderecoFXML, serviço de
 * endereços do stand-in web na porta 88) e alteração do cadastro na página do SG
 * (ClienteEditarFXML, stand-in web na porta 8080); rota e distância com o Google Maps ligado (stand-in
 * web em HTTPS na porta 443, www.google.com.br e maps.googleapis.com no /etc/hosts pelo setup.sh).
 */
public class BalcaoEnderecoTest {

    /**
     * Opaque value returned by sessaoDelivery; limpa hands it back to restaurarDelivery so the
     * next test starts with the same session state.
     */
    Object trabalhaDelivery;
    /**
     * Holds only the servers this test bound itself, so limpa never stops a server that another
     * process or test already had on the port.
     */
    final List<HttpServer> web = new ArrayList<>();

    @BeforeEach
    void prepara() throws Exception {
        trabalhaDelivery = sessaoDelivery();
        // Port 88 serves the address search and 8080 serves the SG customer page used by
        // alterarCadastroNoSG.
        for (int porta : new int[]{88, 8080}) {
            try {
                // Binds to loopback only, so nothing outside the machine can reach it. A backlog
                // of 0 lets the system pick its default.
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
                // One root context hands every path to ServicosWeb, which answers from the
                // /standin/web resource folder on the test classpath.
                s.createContext("/", new standin.web.ServicosWeb(Paths.get(standin.web.ServicosWeb.class.getResource("/standin/web").toURI())));
                s.start();
                web.add(s);
            } catch (java.net.BindException e) {
                // a porta já serve o stand-in
            }
        }
    }

    @AfterEach
    void limpa() throws Exception {
        // Windows are closed before the data is cleared and the session is restored, so no open
        // screen still holds onto rows that limpar deletes.
        InicioPdv.fecharJanelas();
        limpar();
        restaurarDelivery(trabalhaDelivery);
        web.forEach(s -> s.stop(0));
    }

    /** Buscar: o nome da rua com Enter lista os endereços da cidade; Selecionar preenche o endereço do delivery. */
    @Test
    void buscarPeloNomeDaRua() throws Exception {
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            clicar("btnBuscarEndereco");
            digitar("iptRua", "Augusta");
            javafx.scene.Node rua = janela("iptRua");
            // The search fires on the Enter key release, so the event is a KEY_RELEASED built by
            // hand and fired on the FX thread.
            Platform.runLater(() -> rua.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false)));
            TableView<Object> t = janela("tblEndereco");
            // Exactly one row is expected for "Augusta". Zero or several rows make the wait time
            // out.
            esperar(() -> t.isVisible() && t.getItems().size() == 1, "o endereço encontrado");
            Platform.runLater(() -> {
                t.getSelectionModel().select(0);
                // A single synthesized primary click with the button marked down, so the table's
                // click handler registers the selected row before Selecionar is pressed.
                t.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
            });
            clicar("btnSelecionar");
            // The CEP is the signal that the chosen address was copied over. The other fields are
            // then read at once, because they are filled in the same step.
            esperar(() -> "01305-000".equals(d.iptCep.getText()), "o endereço no delivery");
            assertEquals("Augusta", d.iptLogradouro.getText());
            assertEquals("Rua", d.iptTipoLogradouro.getText());
            assertEquals("Consolação", d.iptBairro.getText());
            assertEquals("São Paulo", d.iptCidade.getText());
        }
    }

    /** Issue 25.2: o CEP novo muda o tipo do logradouro; Pedir e Sim em atualizar o endereço o grava no cliente com a rua. */
    @Test
    void atualizarTipoDoLogradouroPeloCep() throws Exception {
        // Stores "Avenida" first so that the CEP lookup, which yields "Rua", visibly differs from
        // the saved record and the overwrite can be checked.
        sql("update cliente set tipo_logradouro = 'Avenida' where id_cliente = 9901");
        // The message and its "Sim" answer given to Respostas accept the prompt that the address
        // differs from the customer's record.
        try (Respostas r = new Respostas("O endereço informado é diferente do cadastro do cliente!", "Sim")) {
            PedidoBalcaoController d = tela("btnDelivery");
            BalcaoDeliveryTest.cliente(d);
            digitar("iptCep", "01305-000");
            // Enter on the CEP field starts the lookup that fills the street. The wait that
            // follows covers its asynchronous reply.
            tecla("iptCep", KeyCode.ENTER);
            esperar(() -> "Augusta".equals(d.iptLogradouro.getText()), "o endereço do CEP");
            digitar("iptNumero", "900");
            BalcaoDeliveryTest.pedir(d);
        }
        // Read after the try block closes, so the order and the customer update have finished
        // before the row is checked.
        Map<String, Object> c = consulta("select tipo_logradouro, logradouro from cliente where id_cliente = 9901").get(0);
        assertEquals("Augusta", c.get("logradouro"));
        assertEquals("Rua", c.get("tipo_logradouro"));
    }

    /**
     * Alterar cadastro abre a página do cliente no SG; o que o SG gravou (aqui, direto no banco)
     * volta ao delivery ao sair.
     */
    @Test
    void alterarCadastroNoSG() throws Exception {
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            BalcaoDeliveryTest.cliente(d);
            InicioPdv.fx(() -> {
                d.tblClientes.getSelectionModel().select(0);
                return null;
            });
            clicar("btnAlterarCadastro");
            WebView w = janela("webView");
            // The title is null while the page is still loading, so String.valueOf turns it into
            // "null" instead of throwing.
            esperar(() -> String.valueOf(w.getEngine().getTitle()).contains("Cliente 9901"), "a página do cliente no SG");
            // Stands in for what the SG page would save: the row is changed directly, and leaving
            // the page must reload it into the form.
            sql("update cliente set logradouro = 'Rua Alterada', numero = '99' where id_cliente = 9901");
            CaixaPdv.clicarTexto("Sair");
            // The form shows the street in upper case, which is why the comparison uses "RUA
            // ALTERADA".
            esperar(() -> "RUA ALTERADA".equals(d.iptLogradouro.getText()), "o cadastro alterado no delivery");
            assertEquals("99", d.iptNumero.getText());
        }
    }

    /**
     * Com delivery_google_maps ligado, o endereço do cliente traz a rota desde o endereço da empresa e
     * a distância, o mapa aparece, e o pedido confirmado grava distância, metros, URL do mapa e o
     * destino.
     */
    @Test
    void rotaEDistanciaPeloMaps() throws Exception {
        // Saved because servidorMaps replaces the process-wide default factory; the finally block
        // puts it back so later HTTPS use is unaffected.
        SSLSocketFactory padrao = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsServer maps = servidorMaps();
        // Gives customer 9901 a full address (Augusta, 100, city and state 1), which the route is
        // then calculated to.
        sql("update cliente set tipo_logradouro = 'Rua', logradouro = 'Augusta', numero = '100', id_cidade = 1, id_estado = 1 where id_cliente = 9901");
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            // These session settings are changed after the screen opens but before the customer is
            // loaded, so the customer lookup sees maps turned on and uses the company's
            // coordinates as the route origin.
            SessaoController.parametroLogado.setDelivery_google_maps(true);
            SessaoController.empresaLogada.setLogradouro("Avenida Paulista");
            SessaoController.empresaLogada.setNumero("1000");
            SessaoController.empresaLogada.setLatitude("-23.5614");
            SessaoController.empresaLogada.setLongitude("-46.6559");
            digitar("iptTelefone", "(11) 99999-9901");
            tecla("iptTelefone", KeyCode.ENTER);
            esperar(() -> "AUGUSTA".equals(d.iptLogradouro.getText()), "o cliente");
            esperar(() -> d.wvMaps.isVisible(), "o mapa");
            int metros = Integer.parseInt(d.iptDistanciaMetros.getText());
            // A range rather than an exact value, so a small change in the served route distance
            // does not break the test.
            assertTrue(metros > 900 && metros < 1050, "Paulista, 1000 a Augusta, 100: " + metros + " m");
            assertEquals(metros + " m", d.iptDistancia.getText());
            // The map URL carries the company coordinates as origin and the customer's coordinates
            // as destination. The same destination pair is later expected in latitude_entrega and
            // longitude_entrega.
            esperar(() -> String.valueOf(d.wvMaps.getEngine().getLocation()).contains("mapa.php?oLAT=-23.5614&oLONG=-46.6559&dLAT=-23.5531&dLONG=-46.6530"), "o mapa da rota");
            BalcaoDeliveryTest.pedir(d);
            BalcaoDeliveryTest.itemEPagar(d, "1");
            escolher("cbPagamentoFormaRecebimento", "Dinheiro");
            BalcaoDeliveryTest.confirmar(d);
            // get(0) assumes the confirmation saved at least one delivery order ('D') for the
            // customer.
            Map<String, Object> p = consulta("select * from pedido where id_cliente = 9901 and tipo_pedido = 'D'").get(0);
            assertEquals(metros + " m", p.get("distancia"));
            // The same distance is stored twice: as text with " m" in distancia and as a whole
            // number of metres in distancia_entrega_metros.
            assertEquals(metros, p.get("distancia_entrega_metros"));
            assertEquals(d.wvMaps.getEngine().getLocation(), p.get("url_maps_delivery"));
            assertEquals("-23.5531", p.get("latitude_entrega"));
            assertEquals("-46.6530", p.get("longitude_entrega"));
        } finally {
            maps.stop(0);
            // Restored even when an assertion fails, because the SSL factory change affects every
            // later HttpsURLConnection in the JVM.
            HttpsURLConnection.setDefaultSSLSocketFactory(padrao);
        }
    }

    /** O stand-in web em HTTPS na porta 443, com um certificado destes dois nomes em que o HttpsURLConnection confia. */
    static HttpsServer servidorMaps() throws Exception {
        // A new temporary folder on each call, so keytool never finds an existing alias in an old
        // keystore.
        Path ks = Files.createTempDirectory("maps").resolve("maps.p12");
        char[] senha = "changeit".toCharArray();
        // Uses the keytool of the running JDK to make a self-signed RSA key valid for 2 days. The
        // SAN lists both host names, so hostname checks pass for either one.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", ks.toString(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "maps", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=www.google.com.br",
                "-ext", "SAN=dns:www.google.com.br,dns:maps.googleapis.com").inheritIO().start();
        // A non-zero keytool exit fails the test here, before an empty or missing keystore is
        // loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            k.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, senha);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore is used as the trust source, so the self-signed certificate is trusted
        // by the SSL context built from it.
        tmf.init(k);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 443 on loopback only answers the maps host names if they resolve to this machine,
        // and the process must be allowed to bind a low port.
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", new standin.web.ServicosWeb(Paths.get(standin.web.ServicosWeb.class.getResource("/standin/web").toURI())));
        s.start();
        // Changes a JVM-wide default as a side effect. The caller must keep the previous factory
        // and restore it.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return s;
    }
}
