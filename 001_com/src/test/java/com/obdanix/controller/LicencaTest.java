/*
 * Checks that a company whose licenca is null or not a valid key makes the licence check show
 * "Chave de acesso inexistente" and end the process before it returns. The test method launches
 * main in a child JVM through InicioPdv.jvm and inspects that JVM's output. main loads the
 * parameters, can overwrite empresa.licenca, starts JavaFX with an Avisos that prints and answers
 * the notice, and then calls one of the two checks.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import javafx.application.Platform;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * A licença recusa a empresa sem chave válida (licenca NULL dos dados iniciais, ou lixo): mostra o
 * aviso e encerra (System.exit). Por isso cada conferência roda noutra JVM (main), que chega a ela
 * como o Splash: parâmetros, empresa do banco, conferência; o aviso é lido da tela e confirmado.
 * O caminho inteiro do Splash até a conferência está em SplashTest.
 */
public class LicencaTest {

    @ParameterizedTest
    @CsvSource({"chave,", "estacao,", "chave,lixo-no-lugar-da-chave", "estacao,lixo-no-lugar-da-chave"})
    void recusaEmpresaSemChaveValida(String conferencia, String licenca) throws Exception {
        // An empty CSV cell arrives as null. So "chave," gives licenca-chave-null.txt and a call
        // without a second argument, while "chave,lixo-no-lugar-da-chave" gives
        // licenca-chave-lixo.txt.
        String nome = "licenca-" + conferencia + (licenca == null ? "-null" : "-lixo");
        String texto = licenca == null ? InicioPdv.jvm(nome, LicencaTest.class, conferencia)
                : InicioPdv.jvm(nome, LicencaTest.class, conferencia, licenca);
        assertTrue(texto.contains("CONFERINDO " + conferencia), texto);
        assertTrue(texto.contains("AVISO: Chave de acesso inexistente"), texto);
        assertFalse(texto.contains("DEPOIS DA CONFERENCIA"), texto);
        // Exit 0 instead of the 3 that main uses after the check, together with the missing DEPOIS
        // line, shows that the check itself ended the JVM.
        assertEquals(0, InicioPdv.exit, texto);
    }

    /** args: "chave" ou "estacao" e, opcional, o texto que fica em empresa.licenca. */
    public static void main(String[] args) throws Exception {
        CarregarParametrosTest.gravarComoOConfigurador();
        if (!SessaoController.carregarParametros()) {
            throw new IllegalStateException("parâmetros não carregados");
        }
        // The override only touches the logged company in memory, after the parameters have loaded
        // it.
        if (args.length > 1) {
            SessaoController.empresaLogada.setLicenca(args[1]);
        }
        Platform.startup(() -> { });
        // Never closed: its daemon thread keeps answering until the JVM exits, and that is how the
        // notice reaches the output as an AVISO line.
        new InicioPdv.Avisos();
        System.out.println("CONFERINDO " + args[0]);
        boolean liberada = args[0].equals("chave") ? SessaoController.confereValidadeChave() : SessaoController.confereValidadeEstacao();
        System.out.println("DEPOIS DA CONFERENCIA " + liberada);
        // Only reached when the check returns, which the test then rejects through the DEPOIS line
        // and exit 3.
        System.exit(3);
    }
}
