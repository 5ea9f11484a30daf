/*
 * Drives the start-up screens through SplashController's startLogin, startMain and startFiliais,
 * then finds nodes by id and fires them. It asserts on the static session in SessaoController and
 * on MainApp.palco, which always points at the stage currently in front. The InicioPdv helpers run
 * lambdas through fx, poll with esperar and fetch nodes with no. Avisos gathers message texts in
 * textos, and its arguments pair a message fragment with the answer to give. Each test builds its
 * session with sessaoComoOSplash, and every window is closed after each test so the next one
 * starts clean.
 */
package com.obdanix.controller;

import static com.obdanix.controller.InicioPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.app.MainApp;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.testfx.api.FxToolkit;

/**
 * Depois da conferência da licença (a sessão como o Splash a deixa, sem chave): o Login, a janela
 * principal de cada tipo de terminal, a troca de usuário, a escolha da filial e o teclado da tela.
 */
public class AcessoTest {

    /**
     * Registers the primary stage once per class so the JavaFX toolkit is running before any test
     * creates a Stage.
     */
    @BeforeAll
    static void iniciarFx() throws Exception {
        FxToolkit.registerPrimaryStage();
    }

    /**
     * Closes all windows after each test, pass or fail, so stages and their handlers do not leak
     * into the next test.
     */
    @AfterEach
    void fechar() throws Exception {
        fecharJanelas();
    }

    /**
     * Returns the first button in the grid whose text starts with the prefix, or null when none
     * matches. The children are read inside fx. Every child is cast to Button, so the grid must
     * hold only buttons.
     */
    static Button botao(String id, String texto) throws Exception {
        GridPane grid = no(id);
        return fx(() -> (Button) grid.getChildren().stream().filter(b -> ((Button) b).getText().startsWith(texto)).findFirst().orElse(null));
    }

    @Test
    void loginAbreAPrincipalETrocaDeUsuario() throws Exception {
        // In order: a login that should fail twice, a successful login, and a switch of user that
        // ends back on a new login window.
        SplashController splash = sessaoComoOSplash("Caixa", false);
        try (Avisos avisos = new Avisos("trocar de usuário", "Sim")) {
            fx(() -> {
                splash.startLogin(new Stage());
                return null;
            });
            Stage login = MainApp.palco;
            // The user buttons are filled in after the window shows, so the test waits for the
            // grid to have children before looking for "admin".
            esperar(() -> !((GridPane) login.getScene().lookup("#idGridUsuarios")).getChildren().isEmpty(), "botões dos caixas");
            TextField usuario = no("iptUser"), senha = no("iptSenha");
            Button admin = botao("idGridUsuarios", "admin"), entrar = no("btnEntrar");
            fx(() -> {
                // Pressing Enter in the user field with no user chosen yields "Informe o
                // usuário!". The wrong password then yields the second message. The login stays
                // open and no user is set.
                usuario.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
                admin.fire();
                senha.setText("errada");
                entrar.fire();
                return null;
            });
            assertEquals("[Informe o usuário!, Usuário ou Senha incorretos!]", avisos.textos.toString());
            assertTrue(login.isShowing());
            assertNull(SessaoController.usuarioCorrente);

            // With the right password the login closes, user 1 and its access are loaded, and
            // MainApp.palco now holds the main window, whose root is MainApp.page.
            fx(() -> {
                admin.fire();
                senha.setText("admin");
                entrar.fire();
                return null;
            });
            assertFalse(login.isShowing());
            assertEquals(1, SessaoController.usuarioCorrente.getId_usuario());
            assertNotNull(SessaoController.acessoCorrente.getId_acesso());
            Stage principal = MainApp.palco;
            assertSame(MainApp.page, principal.getScene().getRoot());
            Button trocar = fx(() -> (Button) principal.getScene().lookup("#btnTrocarUsuario"));
            assertTrue(principal.isShowing() && trocar != null, avisos.textos.toString());

            // Avisos answers Sim to the switch-user question, so the main window closes and
            // MainApp.palco becomes a login again, recognised by iptUser.
            fx(() -> {
                trocar.fire();
                return null;
            });
            assertTrue(avisos.textos.contains("Deseja realmente trocar de usuário?"), avisos.textos.toString());
            assertFalse(principal.isShowing());
            assertTrue(MainApp.palco.isShowing() && MainApp.palco.getScene().lookup("#iptUser") != null);
        }
    }

    /** O id é de um nó que só a tela do tipo tem. */
    @ParameterizedTest
    @CsvSource({"Caixa, btnTrocarUsuario", "Garçon, idGridMesas", "Toten, gridProdutos",
        "Terminal de Fichas, iptFichas", "Expedição Entregadores, gridEntregadores"})
    void principalAbreATelaDoTipoDeTerminal(String tipo, String id) throws Exception {
        // Each CSV row pairs a terminal type with a node id. The test checks that the main
        // window's content pane holds exactly one child and that this child contains that id.
        SplashController splash = sessaoComoOSplash(tipo, false);
        // Only Caixa and Toten get the session a successful login would leave: user 1 as both
        // usuarioCorrente and garconCorrente, and the access of that user's profile. The other
        // types open without it.
        if (tipo.equals("Caixa") || tipo.equals("Toten")) {
            // passou pelo Login
            Usuario admin = SessaoController.defaultDao.usuarioService.getByID(1, new Usuario());
            SessaoController.usuarioCorrente = SessaoController.garconCorrente = admin;
            SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByID(
                    SessaoController.defaultDao.perfilService.getByID(admin.getId_perfil(), new Perfil()).getId_acesso(), new Acesso());
        }
        try (Avisos avisos = new Avisos()) {
            fx(() -> {
                splash.startMain(new Stage());
                return null;
            });
            AnchorPane conteudo = AppControllerController.appControllerController.conteudo;
            assertTrue(MainApp.palco.isShowing());
            assertEquals(1, conteudo.getChildren().size(), avisos.textos.toString());
            Node tela = conteudo.getChildren().get(0);
            assertNotNull(fx(() -> tela.lookup("#" + id)), avisos.textos.toString());
        }
    }

    @Test
    void filialEscolhidaVaiAoLoginEOTecladoDigita() throws Exception {
        // Company 9703 is added so the branch grid shows two buttons, the new one and the default
        // company.
        SplashController splash = sessaoComoOSplash("Caixa", true);
        empresa(9703, "11.222.333/0001-81", "Filial 9703");
        try (Avisos avisos = new Avisos()) {
            fx(() -> {
                splash.startFiliais(new Stage());
                return null;
            });
            Button filial = botao("gridFiliais", "Filial 9703");
            assertNotNull(botao("gridFiliais", "Restaurante Modelo"));
            Stage filiais = fx(() -> (Stage) filial.getScene().getWindow());
            fx(() -> {
                filial.fire();
                return null;
            });
            // Choosing the branch moves the logged company, its parameters and the main-company
            // parameter to 9703. It closes the branch window and opens the login.
            assertEquals(9703, SessaoController.empresaLogada.getId_empresa());
            assertEquals(9703, SessaoController.parametroEmpresaLogado.getId_empresa());
            assertEquals(9703, SessaoController.parametroLogado.getEmpresaPrincipal());
            assertFalse(filiais.isShowing());
            Stage login = MainApp.palco;
            esperar(() -> login.getScene().lookup("#btnOne") != null, "teclado do Login");
            TextField usuario = no("iptUser");
            Button um = no("btnOne"), dois = no("btnTwo"), limpar = no("btnClear");
            // With focus in the user field, the on-screen keys 1 and 2 type "12", and Clear
            // empties the field.
            assertEquals("12", fx(() -> {
                usuario.requestFocus();
                um.fire();
                dois.fire();
                return usuario.getText();
            }));
            assertEquals("", fx(() -> {
                limpar.fire();
                return usuario.getText();
            }));
            assertTrue(avisos.textos.isEmpty(), avisos.textos.toString());
        } finally {
            removerEmpresa(9703);
        }
    }
}
