/*
 * Writes a TEF.ini with an empty cnpj, pdv 12 and a three-character key, then opens the TEF
 * screen. It checks that the company CNPJ fills the empty field, that the short key fails the
 * Testar call and a 32-character hexadecimal key passes. After saving, it checks that TEF.ini
 * holds every value, including the CNPJ that was filled in.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.TextField;

import org.ini4j.Ini;
import org.junit.jupiter.api.Test;

/**
 * Tela TEF do configurador: carrega o TEF.ini (CNPJ da empresa quando vazio), testa a autenticação
 * no Cappta (stand-in: CNPJ válido, PDV 1..999, chave de 32 hexadecimais) e grava.
 */
public class TefConfiguradorTest extends ConfiguradorFx {

    @Test
    void testaAutenticacaoEGrava() throws Exception {
        // cnpj is left blank so the screen has to fill it from the logged-in company. Every other
        // key has a value, so the test can check that each one is kept.
        Files.writeString(new File(ControllerUtils.dirTEF).toPath(), "[Configuracao]\nativo = true\ncnpj = \npdv = 12\nchave = 123\nimprimeSegundaVia = true\n");
        entra("admin", "admin");
        clickOn("#btnTEF");
        assertEquals("34128756000132", lookup("#iptCNPJ").queryAs(TextField.class).getText());
        assertEquals("12", lookup("#iptPDV").queryAs(TextField.class).getText());

        clickOn("Testar");
        assertTrue(fechaDialogo().startsWith("Não foi possível autenticar!"));
        // The double-click selects the old key "123", so the typed text replaces it instead of
        // being appended to it.
        doubleClickOn("#iptChave").write("0123456789abcdef0123456789abcdef");
        clickOn("Testar");
        assertEquals("Atutenticaçãoa efetuada com sucesso!", fechaDialogo());

        clickOn("Salvar");
        assertEquals("Parâmetros salvos com sucesso!", fechaDialogo());
        Ini tef = ini(ControllerUtils.dirTEF);
        assertEquals("true", tef.get("Configuracao", "ativo"));
        assertEquals("34128756000132", tef.get("Configuracao", "cnpj"));
        assertEquals("12", tef.get("Configuracao", "pdv"));
        assertEquals("0123456789abcdef0123456789abcdef", tef.get("Configuracao", "chave"));
        assertEquals("true", tef.get("Configuracao", "imprimeSegundaVia"));
    }
}
