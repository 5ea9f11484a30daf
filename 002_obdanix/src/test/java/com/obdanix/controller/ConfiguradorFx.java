/*
 * Base class for the configurator UI tests. Before each test, start writes Config.ini with the
 * database keys plus any extras from the subclass, then launches MainApp on the TestFX stage. The
 * helpers act on nodes directly on the JavaFX thread (fire, setText, select, synthetic events) and
 * wait for queued FX events; fechaDialogo waits for the Alert, presses OK and returns its text.
 * Static helpers open direct connections to the local databases for setup and checks.
 */
package com.obdanix.controller;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.OFile;
import com.obdanix.Util.MainApp;
import com.obdanix.conexao.Conexao;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.ini4j.Ini;
import org.sql2o.Connection;
import org.sql2o.Sql2o;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Base das telas do configurador: cada teste começa como MainApp.start, com um Config.ini
 * (gravado pelo OFile) que aponta para o MariaDB local, e age como o usuário disparando os
 * controles na thread do JavaFX (sem depender de foco e posição de janela no Xvfb).
 */
@SuppressWarnings("unchecked")
abstract class ConfiguradorFx extends ApplicationTest {

    static {
        // Set in the static block so it is in place before TestFX creates its robot.
        System.setProperty("testfx.robot", "glass");
    }

    /** Chaves extras do Config.ini: seção, chave, valor, ... */
    String[] configExtra() {
        // Subclasses override this with triples of section, key and value; the default adds
        // nothing.
        return new String[0];
    }

    Stage janela;

    @Override
    public void start(Stage stage) throws Exception {
        // Kept so entra can resize the window and fechaDialogo can return focus to it.
        janela = stage;
        gravaConfig(configExtra());
        new MainApp().start(stage);
    }

    static void gravaConfig(String... extra) throws Exception {
        // The old file is removed so no key from a previous test is reloaded.
        new File(ControllerUtils.dirConfig).delete();
        OFile.carregaINI();
        String[] base = {"Configuracoes", "empresaPrincipal", "1", "Configuracoes", "nomeBanco", "chef",
            "Configuracoes", "ip_server", "127.0.0.1", "Configuracoes", "port_server", "3306",
            "Configuracoes", "empresaReferencia", "1", "Configuracoes", "bancoReferencia", "mydata",
            "Configuracoes", "ipServidorReferencia", "127.0.0.1", "Configuracoes", "port_serverReferencia", "3306"};
        // base goes first, so an extra triple with the same section and key replaces its value.
        for (String[] v : new String[][]{base, extra}) {
            // The array is read three entries at a time, so its length must be a multiple of
            // three.
            for (int i = 0; i < v.length; i += 3) {
                OFile.iniConfig.put(v[i], v[i + 1], v[i + 2]);
            }
        }
        OFile.iniConfig.store();
        OFile.salvaINI();
    }

    /** Config.ini decifrado como os programas o leem. */
    static Ini config() {
        OFile.carregaINI();
        return OFile.iniConfig;
    }

    static Ini ini(String arquivo) throws Exception {
        return new Ini(new File(arquivo));
    }

    static Connection banco(String nome) {
        // Uses a fixed local host and port, not the db.host and db.port properties that SqlMapTest
        // reads.
        return new Sql2o("jdbc:mysql://127.0.0.1:3306/" + nome + "?useSSL=false", Conexao.user, Conexao.password).open();
    }

    static void sql(String nome, String comando) {
        try (Connection c = banco(nome)) {
            c.createQuery(comando).executeUpdate();
        }
    }

    static Object valor(String nome, String consulta) {
        try (Connection c = banco(nome)) {
            return c.createQuery(consulta).executeScalar();
        }
    }

    /** Nó por consulta do TestFX ("#id" ou texto), ou o próprio nó. */
    Node alvo(Object a) {
        // A String goes to lookup, so "#id" matches by id and any other text matches by the node's
        // text.
        return a instanceof Node ? (Node) a : lookup((String) a).query();
    }

    void escreve(Object campo, String texto) {
        interact(() -> ((TextInputControl) alvo(campo)).setText(texto));
    }

    /** Dispara o botão (ou caixa de marcar) como o clique; uma mensagem aberta fica para fechaDialogo. */
    void clica(Object botao) {
        Node n = alvo(botao);
        // fire is queued with runLater instead of interact because a dialog opened by the button
        // would block interact until it closed; waitForFxEvents then lets the event run.
        Platform.runLater(((ButtonBase) n)::fire);
        WaitForAsyncUtils.waitForFxEvents();
    }

    void escolhe(Object combo, Object item) {
        interact(() -> ((ComboBox<Object>) alvo(combo)).getSelectionModel().select(item));
    }

    void tecla(Object campo, KeyCode tecla) {
        Node n = alvo(campo);
        // The KeyEvent is delivered straight to the node, so focus does not matter.
        Platform.runLater(() -> Event.fireEvent(n, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", tecla, false, false, false, false)));
        WaitForAsyncUtils.waitForFxEvents();
    }

    void aba(String texto) {
        // Every TabPane in the scene is searched and any tab with matching text is selected; an
        // unknown name does nothing.
        interact(() -> lookup(n -> n instanceof TabPane).queryAllAs(TabPane.class).forEach(t -> t.getTabs().stream()
                .filter(a -> texto.equals(a.getText())).forEach(a -> t.getSelectionModel().select(a))));
    }

    <T> void duploClique(TableView<T> tabela, T linha) {
        Platform.runLater(() -> {
            tabela.getSelectionModel().select(linha);
            // A primary click with clickCount 2, sent after the row is selected, is what a
            // double-click handler on the table sees.
            Event.fireEvent(tabela, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
        });
        WaitForAsyncUtils.waitForFxEvents();
    }

    void entra(String usuario, String senha) {
        escreve("#iptUsuario", usuario);
        escreve("#iptSenha", senha);
        clica("#btnEntrar");
        // sem gerenciador de janelas no Xvfb, o setMaximized da Principal não tem efeito
        if (janela.isMaximized()) {
            Rectangle2D tela = Screen.getPrimary().getVisualBounds();
            interact(() -> {
                janela.setX(0);
                janela.setY(0);
                janela.setWidth(tela.getWidth());
                janela.setHeight(tela.getHeight());
            });
            try { // para os testes que clicam pela posição na tela
                // Waits up to 5 seconds for the new size to apply; a timeout becomes an
                // IllegalStateException.
                WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> janela.getWidth() == tela.getWidth() && janela.getHeight() == tela.getHeight());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    DialogPane dialogoAberto() {
        // Returns the first window whose scene root is a DialogPane, or null when no dialog is
        // open.
        return listTargetWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null);
    }

    /** Espera a mensagem (Alert do Mensagem), responde OK e devolve o texto. */
    String fechaDialogo() throws Exception {
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> dialogoAberto() != null);
        DialogPane pane = dialogoAberto();
        interact(() -> {
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            janela.requestFocus();
        });
        // The text is read after OK is fired; the pane still holds it once the dialog has closed.
        return pane.getContentText();
    }

    <T extends Node> T no(String id) {
        return lookup(n -> id.equals(n.getId())).query();
    }
}
