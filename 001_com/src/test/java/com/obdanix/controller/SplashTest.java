/*
 * Drives the whole splash sequence in child JVMs launched through InicioPdv.jvm and checks their
 * console output, step order and exit status. The parent prepares the database (an extra company,
 * or an IBPT row due for reload), runs the child, then removes what it added. The child's main
 * sets the configuration from its arguments and registers a responder for warnings. It then prints
 * every new non-dialog window from a polling daemon thread and launches MainApp. The responder
 * waits until the splash's own threads have ended, and in Produção until the IBPT loading window
 * has closed, so warnings are answered only after the data is written.
 */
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
        // Runs an update on the shared session connection; the tables in these tests are always
        // qualified with their schema (chef or mydata).
        SessaoController.getCon().createQuery(comando).executeUpdate();
    }

    static int contar(String consulta) {
        // Returns the single scalar as Integer, so callers wrap aggregates in ifnull where the
        // result could be null.
        return SessaoController.getCon().createQuery(consulta).executeScalar(Integer.class);
    }

    /**
     * Company 1 comes from the initial data and stops at the access-key warning. 9701 is added
     * with the demonstration name and stops at the company-data warning, exit 0. 9702 is added
     * with an invalid CNPJ, opens the company registration window and exits 3 when the splash
     * closes with no warning.
     */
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
            // Arguments are the system type and the main company id; with no third argument the
            // child uses port 9 for the web service.
            String saida = InicioPdv.jvm("splash-" + empresa, SplashTest.class, "Homologação", String.valueOf(empresa));
            int i = 0;
            for (String passo : new String[]{"CARREGANDO PARAMETROS LOCAIS", "VALIDANDO BANCO DE DADOS",
                "Banco validado com sucesso!", "VALIDANDO CHAVE DE ACESSO", fim, "LOGIN false PRINCIPAL false"}) {
                // Each search starts where the previous step was found, so the steps must appear
                // in this order. For example, if fim were printed before "VALIDANDO CHAVE DE
                // ACESSO", indexOf would return -1 and the assertion would name that step.
                i = saida.indexOf(passo, i);
                assertTrue(i >= 0, passo + " em\n" + saida);
            }
            // In Homologação the IBPT reload step must never run.
            assertTrue(saida.contains("(Homologação) [") && !saida.contains("VALIDANDO IBPT"), saida);
            // Only company 1 reaches the access-key validation message; the other two stop
            // earlier.
            assertEquals(empresa == 1, saida.contains("Chave de acesso"), saida);
            assertEquals(exit, InicioPdv.exit, saida);
        } finally {
            if (empresa != 1) {
                // The extra company is removed even when an assertion fails, so later runs start
                // from the initial data.
                InicioPdv.removerEmpresa(empresa);
            }
        }
    }

    /**
     * Em Produção, com a tabela IBPT vencida, o Splash abre o LoadingFXML e recarrega a tabela do
     * estado nos dois bancos. O aviso da licença só é respondido depois que a carga terminou
     * (janela de carga fechada e thread encerrada), então as linhas já estão gravadas.
     */
    @Test
    void emProducaoRecarregaOIbptVencidoNosDoisBancos() throws Exception {
        InicioPdv.sessaoComoOSplash("Caixa", false);
        // Both tables must start empty, otherwise the exact count of 10 rows checked later could
        // not hold.
        assertEquals(0, contar("select count(*) from chef.ibpt") + contar("select count(*) from mydata.ibpt"), "tabelas ibpt não vazias");
        // The highest existing NCM id is kept so that rows added by the reload can be counted and
        // later deleted as those above it.
        int ncm = contar("select ifnull(max(id_ncm), 0) from chef.ncm");
        // Port 0 picks a free loopback port; the child gets it as port_sg, and the expected URL
        // below is built from the same port.
        HttpServer ws = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ws.createContext("/", new ServicosWeb(Paths.get(ServicosWeb.class.getResource("/standin/web").toURI())));
        ws.start();
        try {
            // A single row with an older version and an earlier end of validity makes the table
            // due for reload on startup.
            SessaoController.getCon().createQuery("insert into chef.ibpt (id_ibpt, id_empresa, codigo, ex, tipo, descricao, estadual, versao, vigenciainicio, vigenciafim) "
                    + "values (:id, 1, '22011000', 0, 0, 'Águas minerais', 18, '26.1.A', '2026-01-01', '2026-06-30')").addParameter("id", 8100).executeUpdate();
            String saida = InicioPdv.jvm("splash-producao", SplashTest.class, "Produção", "1", String.valueOf(ws.getAddress().getPort()));
            assertTrue(saida.contains("URL IBPT: http://127.0.0.1:" + ws.getAddress().getPort() + "/IBPT/listaByEstado/SP/2026-06-30"), saida);
            assertTrue(saida.contains("10 inseridos com sucesso na tabela IBPT!"), saida);
            // The license warning comes after the insert message because the child's responder
            // waits for the loading window to close.
            assertTrue(saida.indexOf("AVISO: Chave de acesso inexistente") > saida.indexOf("10 inseridos com sucesso"), saida);
            for (String banco : new String[]{"chef", "mydata"}) {
                // In each database all 10 rows carry the new version, and the total is also 10, so
                // the seeded row was replaced rather than kept beside them.
                assertEquals(10, contar("select count(*) from " + banco + ".ibpt where versao = '26.2.A' and estadual > 0 and vigenciafim = '2027-06-30'"), banco);
                assertEquals(10, contar("select count(*) from " + banco + ".ibpt"), banco);
            }
            // The reload also adds one NCM row for each of the 10 codes.
            assertEquals(10, contar("select count(*) from chef.ncm where id_ncm > " + ncm));
        } finally {
            ws.stop(0);
            // The NCM rows are deleted before chef.ibpt because the subquery finds the added codes
            // through the ibpt rows; after the ibpt delete it would match nothing.
            SessaoController.getCon().createQuery("delete from chef.ncm where id_ncm > :ncm and codigo in (select codigo from chef.ibpt)")
                    .addParameter("ncm", ncm).executeUpdate();
            sql("delete from chef.ibpt");
            sql("delete from mydata.ibpt");
        }
    }

    /**
     * A outra JVM: args tipoSistema, empresa principal e a porta do web service. Escreve cada
     * janela nova (título e textos) e responde os avisos; o da licença só depois que a carga do
     * IBPT terminou (thread da SplashController encerrada e, em Produção, a janela de carga
     * fechada). Fechado o Splash sem aviso, encerra com 3.
     */
    public static void main(String[] args) throws Exception {
        // configurar takes the system name, a flag, then section, key and value triples: here the
        // main company, the web service host and its port.
        InicioPdv.configurar("Caixa", false, "Configuracoes", "empresaPrincipal", args[1],
                "Configuracoes", "url_sg", "127.0.0.1", "Configuracoes", "port_sg", args.length > 2 ? args[2] : "9");
        SessaoController.tipoSistema = args[0];
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("LOGIN " + (AppControllerController.loginController != null)
                + " PRINCIPAL " + (AppControllerController.appControllerController != null))));
        boolean producao = "Produção".equals(args[0]);
        // The predicate holds only when, in Produção, the loading window has opened and closed,
        // and no live thread has a class nested in SplashController (name starting with its name
        // plus "$"). Until then warnings stay unanswered.
        new InicioPdv.Avisos().podeResponder = () -> (!producao || cargaIbptFechada()) && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(SplashController.class.getName() + "$"));
        // Identity-based, so each window object is reported once whatever its equals does.
        Set<Window> vistas = Collections.newSetFromMap(new IdentityHashMap<>());
        Thread janelas = new Thread(() -> {
            while (true) {
                // Polls every 0.3 s; the window scan itself is posted to the FX thread because the
                // window list and scene graph belong to it.
                LockSupport.parkNanos(300_000_000L);
                Platform.runLater(() -> {
                    for (Window w : new ArrayList<>(Window.getWindows())) {
                        // Dialog panes are skipped because the warning responder deals with them;
                        // only stages with a scene not seen before are printed.
                        if (w instanceof Stage && w.getScene() != null && !(w.getScene().getRoot() instanceof DialogPane) && vistas.add(w)) {
                            List<String> textos = new ArrayList<>();
                            textos(w.getScene().getRoot(), textos);
                            System.out.println("JANELA: " + ((Stage) w).getTitle() + " " + textos);
                        }
                    }
                    // Once the splash stage has been seen and is no longer showing, nothing else
                    // will close the process, so it exits with 3, the status the invalid-CNPJ case
                    // expects.
                    if (vistas.contains(MainApp.palco) && !MainApp.palco.isShowing()) {
                        System.out.println("SPLASH FECHADO");
                        System.exit(3);
                    }
                });
            }
        });
        janelas.setDaemon(true);
        janelas.start();
        // Blocks until the FX application ends; the process finishes through System.exit, either
        // here or from the splash.
        Application.launch(MainApp.class);
    }

    /** A janela de carga do IBPT foi aberta e já fechou (o fim da carga, na thread do FX). */
    static boolean cargaIbptFechada() {
        SplashController splash = AppControllerController.splashController;
        // Every link is checked for null, so this stays false until the loading controller exists
        // and its window has been shown once; it becomes true only after that window closes.
        return splash != null && splash.loadingController != null && splash.loadingController.lblLoading.getScene() != null
                && splash.loadingController.lblLoading.getScene().getWindow() != null
                && !splash.loadingController.lblLoading.getScene().getWindow().isShowing();
    }

    /**
     * Walks the node tree depth first and collects the non-null text of every Labeled, in scene
     * order, for the window line printed above.
     */
    static void textos(Node n, List<String> textos) {
        if (n instanceof Labeled && ((Labeled) n).getText() != null) {
            textos.add(((Labeled) n).getText());
        }
        if (n instanceof Parent) {
            ((Parent) n).getChildrenUnmodifiable().forEach(f -> textos(f, textos));
        }
    }
}
