/*
 * Logs in through the shared ConfiguradorFx helpers and checks the main window's section buttons.
 * abreCadaSecao first clears the six static controller references on HomeController. It then
 * clicks every section button and expects each screen's control to appear and every reference to
 * be filled again. perfilSemEcf inserts a profile and user with id 9621, logs in as that user and
 * checks that the menu keeps Recebimento but drops the ECF button. It removes both rows in
 * finally, so a failed assertion does not leave them in the shared chef database.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.conexao.Sessao;

import org.junit.jupiter.api.Test;

/**
 * Job 3: os botões da Principal abrem cada seção em conteudo; o ECF só fica para os perfis
 * Administrador e Gerente.
 */
public class HomeControllerTest extends ConfiguradorFx {

    @Test
    void abreCadaSecao() {
        // Clearing the static references first means the assertNotNull checks at the end prove the
        // clicks in this test created the controllers, not an earlier test running in the same
        // JVM.
        HomeController.terminalController = null;
        HomeController.ecfController = null;
        HomeController.recebimentoController = null;
        HomeController.balancaController = null;
        HomeController.impressoraController = null;
        HomeController.tefController = null;
        entra("admin", "admin");
        // The Terminal screen is already open right after login, before any button is clicked.
        // Terminal therefore sits last in the table, where it checks that the screen can be
        // brought back after the others.
        assertTrue(lookup("#txt_numTerminal").tryQuery().isPresent());
        assertTrue(Sessao.home.vBox.getChildren().contains(Sessao.home.btnECF));
        // Each pair is a section button id and a control id expected on the screen that button
        // opens. The button id is also passed as the assertion message, so a failure names the
        // section.
        String[][] secoes = {{"#btnECF", "#cbx_marca"}, {"#btnRecebimento", "#tb_formasProducao"}, {"#btnBalanca", "#cbPorta"},
            {"#btnImpressoras", "#btn_cancelar1"}, {"#btnTEF", "#iptPDV"}, {"#btnTerminal", "#txt_numTerminal"}};
        for (String[] s : secoes) {
            clica(s[0]);
            assertTrue(lookup(s[1]).tryQuery().isPresent(), s[0]);
        }
        assertNotNull(HomeController.terminalController);
        assertNotNull(HomeController.ecfController);
        assertNotNull(HomeController.recebimentoController);
        assertNotNull(HomeController.balancaController);
        assertNotNull(HomeController.impressoraController);
        assertNotNull(HomeController.tefController);
    }

    @Test
    void perfilSemEcf() {
        sql("chef", "insert into perfil (id_perfil, id_acesso, descricao) values (9621, 1, 'Caixa')");
        // The user stores the same encrypted value as LoginControllerTest.SENHA_ADMIN, so typing
        // the plain password "admin" logs in as caixa9621.
        sql("chef", "insert into usuario (id_usuario, usuario, senha, id_perfil, id_empresa, inativo) values "
                + "(9621, 'caixa9621', '" + LoginControllerTest.SENHA_ADMIN + "', 9621, 1, 0)");
        try {
            entra("caixa9621", "admin");
            assertEquals("Caixa", Sessao.perfil.getDescricao());
            // o Terminal (tipo Caixa) abre junto e refaz o menu
            assertTrue(lookup("#txt_numTerminal").tryQuery().isPresent());
            assertFalse(Sessao.home.vBox.getChildren().contains(Sessao.home.btnECF));
            assertTrue(Sessao.home.vBox.getChildren().contains(Sessao.home.btnRecebimento));
        } finally {
            // The user row is deleted before the profile row it references.
            sql("chef", "delete from usuario where id_usuario = 9621");
            sql("chef", "delete from perfil where id_perfil = 9621");
        }
    }
}
