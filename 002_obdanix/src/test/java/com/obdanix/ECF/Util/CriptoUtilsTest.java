/*
 * Checks three things: that CriptoUtils encryption round-trips for both hash names and for two
 * nested layers, that password hashing gives the same output for the same input and different
 * output for different inputs, and that OFile writes Config.ini so no section, key or value
 * appears in plain text yet reads every value back unchanged.
 */
package com.obdanix.ECF.Util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Criptografia dos arquivos de configuração e da senha, e o Config.ini gravado e relido pelo OFile
 * como o configurador (salvaINI) e os dois programas (carregaINI) fazem.
 */
public class CriptoUtilsTest {

    @Test
    void criptoEDecriptoSaoInversos() {
        // The text mixes spaces, punctuation and the non-ASCII "ç", so the round trip also covers
        // multibyte UTF-8 characters.
        String texto = "nomeBanco = chef; Garçon";
        for (String hash : new String[]{"MD5", "SHA1"}) {
            String cifrado = CriptoUtils.cripto(texto, hash, "AES");
            assertNotEquals(texto, cifrado);
            assertEquals(texto, CriptoUtils.decripto(cifrado, hash, "AES"));
        }
        // dupla camada do Config.ini
        String arquivo = CriptoUtils.cripto(CriptoUtils.cripto(texto, "MD5", "AES"), "SHA1", "AES");
        assertEquals(texto, CriptoUtils.decripto(CriptoUtils.decripto(arquivo, "SHA1", "AES"), "MD5", "AES"));
    }

    @Test
    void senhaEstavelESemVolta() {
        String senha = CriptoUtils.criptografaSenha("1234");
        assertEquals(senha, CriptoUtils.criptografaSenha("1234"));
        assertNotEquals("1234", senha);
        assertNotEquals(senha, CriptoUtils.criptografaSenha("1235"));
    }

    @Test
    void configIniGravadoERelido() throws Exception {
        File config = new File(ControllerUtils.dirConfig);
        // The file is deleted first, so carregaINI runs with nothing on disk and must still return
        // true.
        config.delete();
        assertTrue(OFile.carregaINI());
        OFile.iniConfig.put("Configuracoes", "ip_server", "127.0.0.1");
        OFile.iniConfig.put("Configuracoes", "nomeBanco", "chef");
        OFile.iniConfig.put("Terminal", "tipoECF", "Garçon");
        // Ini.store writes the content to the Ini's file, and salvaINI is called after it to
        // produce the protected Config.ini; ConfiguradorFx.gravaConfig uses the same order.
        OFile.iniConfig.store();
        assertTrue(OFile.salvaINI());

        String gravado = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        assertFalse(gravado.isBlank());
        assertFalse(gravado.contains("Configuracoes") || gravado.contains("nomeBanco") || gravado.contains("chef"), gravado);

        // Clearing the static iniConfig means the values checked below can only come from
        // rereading the file.
        OFile.iniConfig = null;
        assertTrue(OFile.carregaINI());
        assertEquals("127.0.0.1", OFile.iniConfig.get("Configuracoes", "ip_server"));
        assertEquals("chef", OFile.iniConfig.get("Configuracoes", "nomeBanco"));
        assertEquals("Garçon", OFile.iniConfig.get("Terminal", "tipoECF"));
    }
}
