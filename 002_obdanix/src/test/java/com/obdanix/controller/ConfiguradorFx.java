package com.obdanix.controller;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.OFile;
import com.obdanix.Util.MainApp;
import com.obdanix.conexao.Conexao;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.ini4j.Ini;
import org.junit.jupiter.api.BeforeEach;
import org.sql2o.Connection;
import org.sql2o.Sql2o;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Base das telas do configurador: cada teste começa como MainApp.start, com um Config.ini
 * (gravado pelo OFile) que aponta para o MariaDB local, e age pelo robô do TestFX.
 */
abstract class ConfiguradorFx extends ApplicationTest {

    static {
        System.setProperty("testfx.robot", "glass");
    }

    /** Chaves extras do Config.ini: seção, chave, valor, ... */
    String[] configExtra() {
        return new String[0];
    }

    Stage janela;

    @Override
    public void start(Stage stage) throws Exception {
        janela = stage;
        gravaConfig(configExtra());
        new MainApp().start(stage);
    }

    static void gravaConfig(String... extra) throws Exception {
        new File(ControllerUtils.dirConfig).delete();
        OFile.carregaINI();
        String[] base = {"Configuracoes", "empresaPrincipal", "1", "Configuracoes", "nomeBanco", "chef",
            "Configuracoes", "ip_server", "127.0.0.1", "Configuracoes", "port_server", "3306",
            "Configuracoes", "empresaReferencia", "1", "Configuracoes", "bancoReferencia", "mydata",
            "Configuracoes", "ipServidorReferencia", "127.0.0.1", "Configuracoes", "port_serverReferencia", "3306"};
        for (String[] v : new String[][]{base, extra}) {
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

    static Sql2o banco(String nome) {
        return new Sql2o("jdbc:mysql://127.0.0.1:3306/" + nome + "?useSSL=false", Conexao.user, Conexao.password);
    }

    static void sql(String nome, String comando) {
        try (Connection c = banco(nome).open()) {
            c.createQuery(comando).executeUpdate();
        }
    }

    static Object valor(String nome, String consulta) {
        try (Connection c = banco(nome).open()) {
            return c.createQuery(consulta).executeScalar();
        }
    }

    void entra(String usuario, String senha) {
        if (!usuario.isEmpty()) {
            clickOn("#iptUsuario").write(usuario);
        }
        if (!senha.isEmpty()) {
            clickOn("#iptSenha").write(senha);
        }
        clickOn("#btnEntrar");
        if (janela.isMaximized()) {
            Rectangle2D tela = Screen.getPrimary().getVisualBounds();
            interact(() -> {
                janela.setX(0);
                janela.setY(0);
                janela.setWidth(tela.getWidth());
                janela.setHeight(tela.getHeight());
            });
        }
        if (dialogoAberto() == null) {
            foco();
        }
    }

    /**
     * O Xvfb não tem gerenciador de janelas: sem ele o setMaximized da Principal não tem efeito,
     * o foco do teclado não volta sozinho à janela (e as listas dos combos se fecham) e o tamanho
     * da janela segue a cena com atraso. Foca a janela e espera o tamanho assentar.
     */
    @BeforeEach
    void foco() {
        interact(janela::requestFocus);
        try {
            WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> janela.isFocused() && janela.getScene() != null
                    && janela.getWidth() >= janela.getScene().getWidth() && janela.getHeight() >= janela.getScene().getHeight());
        } catch (TimeoutException e) {
            throw new IllegalStateException("a janela não recebeu o foco", e);
        }
        WaitForAsyncUtils.sleep(200, TimeUnit.MILLISECONDS);
    }

    DialogPane dialogoAberto() {
        return listTargetWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null);
    }

    /** Espera a mensagem (Alert do Mensagem), fecha-a com OK e devolve o texto. */
    String fechaDialogo() throws Exception {
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> dialogoAberto() != null);
        DialogPane pane = dialogoAberto();
        String texto = pane.getContentText();
        interact(() -> ((Button) pane.lookupButton(ButtonType.OK)).fire());
        foco();
        return texto;
    }

    <T extends Node> T no(String id) {
        return lookup(n -> id.equals(n.getId())).query();
    }
}
