/*
 * Goes through the ECF screen, its NFC-e tab and then the TEF screen in one session, and checks
 * that each save writes its ini file. ECF.ini is written beforehand with marca NFCE and a port, so
 * the screen must load those values. NFCe.ini and TEF.ini are deleted so that saving has to create
 * them.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum;

import com.obdanix.ECF.Pojo.NFCe.AmbienteNFCe;
import com.obdanix.ECF.Pojo.NFCe.TipoEmissao;
import com.obdanix.ECF.Util.ControllerUtils;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.ini4j.Ini;
import org.junit.jupiter.api.Test;

/**
 * Job 8: as telas ECF (marca NFCE), NFC-e e TEF carregam e gravam ECF.ini, NFCe.ini e TEF.ini
 * (o TEF.ini ainda não existe no primeiro salvar).
 */
public class EcfNfceTefTest extends ConfiguradorFx {

    @Test
    void gravaEcfNfceETef() throws Exception {
        Files.writeString(new File(ControllerUtils.dirECF).toPath(), "[ECF]\nmarca = NFCE\nporta = COM2\n");
        new File(ControllerUtils.dirNFCe).delete();
        new File(ControllerUtils.dirTEF).delete();
        entra("admin", "admin");

        clica("#btnECF");
        assertEquals("NFCE", lookup("#cbx_marca").queryAs(ComboBox.class).getValue());
        assertEquals("COM2", lookup("#cbx_porta").queryAs(ComboBox.class).getValue());
        aba("NFC-e");
        escreve("#iptCertificado", "cert/teste.pfx");
        escreve("#iptSenha", "1234");
        escreve("#iptNumeroNFCE", "10");
        escreve("#iptCSC", "CSC-TESTE");
        escolhe("#cbTipoEmissao", TipoEmissao.NORMAL);
        clica("#btnGuardar");
        // The first save has no ambiente selected and must be refused.
        assertTrue(fechaDialogo().startsWith("Não foi possível salvar!")); // sem ambiente
        escolhe("#cbAmbiente", AmbienteNFCe.HOMOLOGACAO);
        clica("#btnGuardar");
        assertEquals("Salvo com sucesso!", fechaDialogo());
        Ini nfce = ini(ControllerUtils.dirNFCe);
        assertEquals("cert/teste.pfx", nfce.get("Configuracao", "certificado"));
        // HOMOLOGACAO is stored as the number "2", not as the enum name.
        assertEquals("2", nfce.get("Configuracao", "ambiente"));
        assertEquals("10", nfce.get("Configuracao", "ultimaNFe"));
        assertEquals("CSC-TESTE", nfce.get("Configuracao", "csc"));
        // The test never picks a state, so MG must come from data the screen loads itself.
        assertEquals(EstadosEnum.MG.getNome(), nfce.get("Configuracao", "estado"));

        clica("#btn_salvar");
        assertEquals("Parâmetros salvo com sucesso!", fechaDialogo());
        Ini ecf = ini(ControllerUtils.dirECF);
        assertEquals("NFCE", ecf.get("ECF", "marca"));
        assertEquals("COM2", ecf.get("ECF", "porta"));

        clica("#btnTEF");
        // The CNPJ field is already filled when the screen opens, and it is saved unchanged.
        assertEquals("34128756000132", lookup("#iptCNPJ").queryAs(TextField.class).getText());
        escreve("#iptPDV", "3");
        escreve("#iptChave", "chave-teste");
        clica("#ckAtivo");
        clica("Salvar");
        assertEquals("Parâmetros salvos com sucesso!", fechaDialogo());
        Ini tef = ini(ControllerUtils.dirTEF);
        // This checkbox is saved as "true", while the scale screen writes "1".
        assertEquals("true", tef.get("Configuracao", "ativo"));
        assertEquals("34128756000132", tef.get("Configuracao", "cnpj"));
        assertEquals("3", tef.get("Configuracao", "pdv"));
        assertEquals("chave-teste", tef.get("Configuracao", "chave"));
    }
}
