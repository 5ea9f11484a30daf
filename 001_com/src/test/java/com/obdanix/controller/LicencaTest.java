package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * A licença recusa a empresa sem chave válida (licenca NULL dos dados iniciais, ou lixo): mostra o
 * aviso e encerra (System.exit). Por isso cada conferência roda noutra JVM (main), que chega a ela
 * como o Splash: parâmetros, empresa do banco, conferência; o aviso é lido da tela e confirmado.
 */
public class LicencaTest {

    @ParameterizedTest
    @CsvSource({"chave,", "estacao,", "chave,lixo-no-lugar-da-chave", "estacao,lixo-no-lugar-da-chave"})
    void recusaEmpresaSemChaveValida(String conferencia, String licenca) throws Exception {
        List<String> cmd = new ArrayList<>();
        if (System.getenv().getOrDefault("DISPLAY", "").isEmpty()) {
            cmd.addAll(List.of("xvfb-run", "-a"));
        }
        cmd.addAll(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir")));
        for (String pacote : new String[]{"lang", "math", "util"}) {
            cmd.addAll(List.of("--add-opens", "java.base/java." + pacote + "=ALL-UNNAMED"));
        }
        cmd.addAll(List.of(LicencaTest.class.getName(), conferencia));
        if (licenca != null) {
            cmd.add(licenca);
        }
        File saida = new File("licenca-" + conferencia + (licenca == null ? "-null" : "-lixo") + ".txt");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(saida).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
            fail("a conferência não terminou");
        }
        String texto = new String(Files.readAllBytes(saida.toPath()), StandardCharsets.UTF_8);
        assertTrue(texto.contains("CONFERINDO " + conferencia), texto);
        assertTrue(texto.contains("AVISO: Chave de acesso inexistente"), texto);
        assertFalse(texto.contains("DEPOIS DA CONFERENCIA"), texto);
        assertEquals(0, p.exitValue(), texto);
    }

    /** args: "chave" ou "estacao" e, opcional, o texto que fica em empresa.licenca. */
    public static void main(String[] args) throws Exception {
        CarregarParametrosTest.gravarComoOConfigurador();
        if (!SessaoController.carregarParametros()) {
            throw new IllegalStateException("parâmetros não carregados");
        }
        if (args.length > 1) {
            SessaoController.empresaLogada.setLicenca(args[1]);
        }
        Platform.startup(() -> { });
        Thread ok = new Thread(() -> {
            while (true) {
                Platform.runLater(() -> {
                    for (Window w : new ArrayList<>(Window.getWindows())) {
                        if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                            DialogPane d = (DialogPane) w.getScene().getRoot();
                            System.out.println("AVISO: " + d.getContentText());
                            ((Button) d.lookupButton(ButtonType.OK)).fire();
                        }
                    }
                });
                LockSupport.parkNanos(300_000_000L);
            }
        });
        ok.setDaemon(true);
        ok.start();
        System.out.println("CONFERINDO " + args[0]);
        boolean liberada = args[0].equals("chave") ? SessaoController.confereValidadeChave() : SessaoController.confereValidadeEstacao();
        System.out.println("DEPOIS DA CONFERENCIA " + liberada);
        System.exit(3);
    }
}
