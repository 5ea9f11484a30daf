/*
 * Runs the exit from the table map in a child JVM and checks what that JVM prints. The child opens
 * the main window the way the splash does and waits for the map. It fires the SAIR button once and
 * the answer "Não" is given, then prints whether the main stage still shows. It fires SAIR again
 * with "Sim" answered, which ends the process. A shutdown hook prints ENCERRADO, so the parent can
 * order the two prompts, the still-open line and the end of the process.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.app.MainApp;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * Sair pelo mapa de mesas (issue 8, job 5 do início): noutra JVM, pois o "Sim" termina em
 * System.exit. O "Não" deixa o programa aberto; o "Sim" encerra com 0.
 */
public class SalaoSairTest {

    @Test
    void sairPeloMapa() throws Exception {
        String saida = InicioPdv.jvm("sair-mapa", SalaoSairTest.class);
        String pergunta = "AVISO: Você deseja sair do sistema?";
        int aberto = saida.indexOf("CONTINUA ABERTO true");
        // The first check needs the still-open line to sit between two occurrences of the
        // question, one per click; comparing the first and last index proves the question was
        // printed at least twice.
        assertTrue(aberto > 0 && saida.indexOf(pergunta) < aberto && saida.lastIndexOf(pergunta) > aberto, saida);
        assertTrue(saida.indexOf("ENCERRADO") > saida.lastIndexOf(pergunta), saida);
        // InicioPdv.exit holds the child's exit status; 0 means the "Sim" path exited normally and
        // not through the System.exit(5) branch in main.
        assertEquals(0, InicioPdv.exit, saida);
    }

    /** A outra JVM: terminal Garçon, a janela principal como o Splash a abre e o botão SAIR do mapa, com "Não" e depois "Sim". */
    public static void main(String[] args) throws Exception {
        InicioPdv.configurar("Garçon", false);
        // Without the local parameters the main window cannot be built, so the child stops with a
        // distinct status 5 that the parent's exit-code check would report.
        if (!SessaoController.carregarParametros()) {
            System.exit(5);
        }
        SessaoController.ipMaquina = "127.0.0.1";
        SessaoController.usuarioCorrente = null;
        SessaoController.garconCorrente = null;
        SessaoController.ecf = null;
        // main never returns on its own, so this hook is the only output that shows the JVM
        // actually terminated after the second click.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("ENCERRADO")));
        Platform.startup(() -> { });
        InicioPdv.Avisos nao = new InicioPdv.Avisos();
        InicioPdv.fx(() -> {
            AppControllerController.splashController = new SplashController();
            AppControllerController.splashController.startMain(new Stage());
            return null;
        });
        // The SAIR button only exists once the map controller has been created, so both are polled
        // before the button is looked up.
        InicioPdv.esperar(() -> AppControllerController.mesaController != null && CaixaPdv.no("btnSair") != null, "o mapa");
        Button sair = InicioPdv.no("btnSair");
        InicioPdv.fx(() -> {
            sair.fire();
            return null;
        });
        // Reading isShowing through fx runs it on the FX thread after the first click's handling,
        // so "true" means answering "Não" kept the program open.
        System.out.println("CONTINUA ABERTO " + InicioPdv.fx(() -> MainApp.palco.isShowing()));
        // The first responder is closed before the "Sim" one is registered, so the two are not
        // both set to answer the second prompt.
        nao.close();
        new InicioPdv.Avisos("sair do sistema", "Sim");
        // runLater is used instead of fx because the "Sim" path ends in System.exit, and fx would
        // wait for a result that never comes.
        Platform.runLater(sair::fire);
        // Joining the current thread blocks main forever, so the process ends only through that
        // System.exit.
        Thread.currentThread().join();
    }
}
