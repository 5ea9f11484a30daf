package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.Util.Balanca;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;

import org.ini4j.Ini;
import org.junit.jupiter.api.Test;

/**
 * Job 7: Balança grava em Balanca.ini [Balancas1] as chaves que o PDV lê.
 */
public class BalancaControllerTest extends ConfiguradorFx {

    @Test
    void gravaBalancaIni() throws Exception {
        new File(ControllerUtils.dirBalancas).delete();
        entra("admin", "admin");
        clickOn("#btnBalanca");
        ComboBox<?> portas = lookup("#cbPorta").queryAs(ComboBox.class);
        assertTrue(portas.getItems().containsAll(Arrays.stream(Balanca.getListPortIdentifier()).filter(Objects::nonNull).toList()));
        clickOn(portas).write("/dev/ttyUSB9").type(KeyCode.ENTER);
        clickOn("#cbVelocidade").clickOn("4800");
        doubleClickOn("#iptTimeOut").write("3");
        clickOn("#ckBalancaFisica");
        clickOn("#ckBalancaContinua");
        clickOn("Salvar");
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
