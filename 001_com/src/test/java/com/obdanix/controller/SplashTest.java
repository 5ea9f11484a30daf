package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.app.MainApp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.web.ServicosWeb;

/**
 * O Splash inteiro, como MainApp o abre (outra JVM, pois ele termina em System.exit): parâmetros
 * do configurador, banco validado, empresa conferida e, com os dados iniciais, a licença recusa.
 * Empresa de demonstração encerra com o aviso; CNPJ inválido abre CadastroEmpresaFXML. Em
 * Produção o Splash antes recarrega a tabela IBPT do web service (o stand-in) nos dois bancos.
 */
public class SplashTest {

    static void sql(String comando) {
        SessaoController.getCon().createQuery(comando).executeUpdate();
    }

    static int contar(String consulta) {
        return SessaoController.getCon().createQuery(consulta).executeScalar(Integer.class);
    }

    @ParameterizedTest
    @CsvSource({"1, AVISO: Chave de acesso inexistente, 0",
        "9701, AVISO: Por favor verifique os dados do cadastro da empresa, 0",
        "9702, Cadastro da Empresa, 3"})
    void carregaValidaConfereEPara(int empresa, String fim, int exit) throws Exception {
        InicioPdv.sessaoComoOSplash("Caixa", false);
        try {
            if (empresa != 1) {
                InicioPdv.empresa(empresa, empresa == 9701 ? "34.128.756/0001-32" : "11.111.111/1111-11",
                        empresa == 9701 ? "Empresa Demonstração" : "Filial " + empresa);
            }
            String saida = InicioPdv.jvm("splash-" + empresa, SplashTest.class, "Homologação", String.valueOf(empresa));
            int i = 0;
            for (String passo : new String[]{"CARREGANDO PARAMETROS LOCAIS", "VALIDANDO BANCO DE DADOS",
                "Banco validado com sucesso!", "VALIDANDO CHAVE DE ACESSO", fim, "LOGIN false PRINCIPAL false"}) {
                i = saida.indexOf(passo, i);
                assertTrue(i >= 0, passo + " em\n" + saida);
            }
            assertTrue(saida.contains("(Homologação) [") && !saida.contains("VALIDANDO IBPT"), saida);
            assertEquals(empresa == 1, saida.contains("Chave de acesso"), saida);
            assertEquals(exit, InicioPdv.exit, saida);
        } finally {
            if (empresa != 1) {
                InicioPdv.removerEmpresa(empresa);
            }
        }
    }

    /**
     * A outra JVM: args tipoSistema, empresa principal e a porta do web service. Escreve cada
     * janela nova (título e textos) e responde os avisos; o da licença só depois que a carga do
     * IBPT (thread da SplashController) terminou. Fechado o Splash sem aviso, encerra com 3.
     */
    public static void main(String[] args) throws Exception {
        InicioPdv.configurar("Caixa", false, "Configuracoes", "empresaPrincipal", args[1],
                "Configuracoes", "url_sg", "127.0.0.1", "Configuracoes", "port_sg", args.length > 2 ? args[2] : "9");
        SessaoController.tipoSistema = args[0];
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("LOGIN " + (AppControllerController.loginController != null)
                + " PRINCIPAL " + (AppControllerController.appControllerController != null))));
        new InicioPdv.Avisos().podeResponder = () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(SplashController.class.getName() + "$"));
        Set<Window> vistas = Collections.newSetFromMap(new IdentityHashMap<>());
        Thread janelas = new Thread(() -> {
            while (true) {
                LockSupport.parkNanos(300_000_000L);
                Platform.runLater(() -> {
                    for (Window w : new ArrayList<>(Window.getWindows())) {
                        if (w instanceof Stage && w.getScene() != null && !(w.getScene().getRoot() instanceof DialogPane) && vistas.add(w)) {
                            List<String> textos = new ArrayList<>();
                            textos(w.getScene().getRoot(), textos);
                            System.out.println("JANELA: " + ((Stage) w).getTitle() + " " + textos);
                        }
                    }
                    if (vistas.contains(MainApp.palco) && !MainApp.palco.isShowing()) {
                        System.out.println("SPLASH FECHADO");
                        System.exit(3);
                    }
                });
            }
        });
        janelas.setDaemon(true);
        janelas.start();
        Application.launch(MainApp.class);
    }

    static void textos(Node n, List<String> textos) {
        if (n instanceof Labeled && ((Labeled) n).getText() != null) {
            textos.add(((Labeled) n).getText());
        }
        if (n instanceof Parent) {
            ((Parent) n).getChildrenUnmodifiable().forEach(f -> textos(f, textos));
        }
    }
}
