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
import java.util.ArrayList;
import java.util.List;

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
 * (ClienteEditarFXML, stand-in web na porta 8080).
 */
public class BalcaoEnderecoTest {

    Object trabalhaDelivery;
    final List<HttpServer> web = new ArrayList<>();

    @BeforeEach
    void prepara() throws Exception {
        trabalhaDelivery = sessaoDelivery();
        for (int porta : new int[]{88, 8080}) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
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
            Platform.runLater(() -> rua.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false)));
            TableView<Object> t = janela("tblEndereco");
            esperar(() -> t.isVisible() && t.getItems().size() == 1, "o endereço encontrado");
            Platform.runLater(() -> {
                t.getSelectionModel().select(0);
                t.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
            });
            clicar("btnSelecionar");
            esperar(() -> "01305-000".equals(d.iptCep.getText()), "o endereço no delivery");
            assertEquals("Augusta", d.iptLogradouro.getText());
            assertEquals("Rua", d.iptTipoLogradouro.getText());
            assertEquals("Consolação", d.iptBairro.getText());
            assertEquals("São Paulo", d.iptCidade.getText());
        }
    }

    /**
     * Alterar cadastro abre a página do cliente no SG; o que o SG gravou (aqui, direto no banco)
     * volta ao delivery ao sair.
     */
    @Test
    void alterarCadastroNoSG() throws Exception {
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            digitar("iptTelefone", "(11) 99999-9901");
            tecla("iptTelefone", KeyCode.ENTER);
            esperar(() -> "RUA TESTE".equals(d.iptLogradouro.getText()), "o cliente");
            InicioPdv.fx(() -> {
                d.tblClientes.getSelectionModel().select(0);
                return null;
            });
            clicar("btnAlterarCadastro");
            WebView w = janela("webView");
            esperar(() -> String.valueOf(w.getEngine().getTitle()).contains("Cliente 9901"), "a página do cliente no SG");
            sql("update cliente set logradouro = 'Rua Alterada', numero = '99' where id_cliente = 9901");
            CaixaPdv.clicarTexto("Sair");
            esperar(() -> "RUA ALTERADA".equals(d.iptLogradouro.getText()), "o cadastro alterado no delivery");
            assertEquals("99", d.iptNumero.getText());
        }
    }
}
