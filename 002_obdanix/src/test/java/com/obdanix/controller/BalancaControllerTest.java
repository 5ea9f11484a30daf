/*
 * Drives the scale screen of the configurator from login to Salvar, then reads Balanca.ini back.
 * It checks that the typed port, speed and timeout and the two checkboxes land in section
 * Balancas1, with a checked box stored as "1" and tipoImplementacao as "0".
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.Util.Balanca;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import javafx.scene.control.ComboBox;

import org.ini4j.Ini;
import org.junit.jupiter.api.Test;

/**
 * Job 7: Balança grava em Balanca.ini [Balancas1] as chaves que o PDV lê.
 */
public class BalancaControllerTest extends ConfiguradorFx {

    @Test
    void gravaBalancaIni() throws Exception {
        // Deleting the file ensures that every key read later was written by this Salvar.
        new File(ControllerUtils.dirBalancas).delete();
        entra("admin", "admin");
        clica("#btnBalanca");
        ComboBox<?> portas = lookup("#cbPorta").queryAs(ComboBox.class);
        // The combo must offer every non-null port that Balanca reports.
        assertTrue(portas.getItems().containsAll(Arrays.stream(Balanca.getListPortIdentifier()).filter(Objects::nonNull).toList()));
        escolhe(portas, "/dev/ttyUSB9"); // porta digitada (a lista é editável)
        escolhe("#cbVelocidade", "4800");
        escreve("#iptTimeOut", "3");
        clica("#ckBalancaFisica");
        clica("#ckBalancaContinua");
        clica("Salvar");
        assertEquals("Parâmetros da balança salvos com sucesso!", fechaDialogo());
        Ini ini = ini(ControllerUtils.dirBalancas);
        assertEquals("/dev/ttyUSB9", ini.get("Balancas1", "porta"));
        assertEquals("4800", ini.get("Balancas1", "velocidade"));
        assertEquals("3", ini.get("Balancas1", "timeOut"));
        assertEquals("1", ini.get("Balancas1", "balancaFisica"));
        assertEquals("1", ini.get("Balancas1", "balancaContinua"));
        assertEquals("0", ini.get("Balancas1", "tipoImplementacao"));
    }
}
