/*
 * Test helpers that bring the PDV up the way its start does: they write the configurator's
 * Config.ini, fill SessaoController as the splash leaves it, add and remove extra companies in the
 * database, run work on the JavaFX thread and poll conditions there, and launch a class in a child
 * JVM when the path ends in System.exit. Avisos runs beside any of these, answering dialogs on the
 * FX thread every 300 ms, so a test opens it before triggering code that shows alerts and closes
 * it afterwards. jvm leaves the child's exit code in the shared static exit, so read it right
 * after the call.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.OFile;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * O início do PDV nos testes: os arquivos do configurador (os de CarregarParametrosTest, com o
 * tipo de terminal e as chaves pedidas), a sessão como o Splash a deixa depois da conferência,
 * outra JVM para os caminhos que terminam em System.exit e os avisos respondidos como o usuário.
 */
class InicioPdv {

    /** Config.ini do configurador com tipoECF, multi_filiais e os pares seção, chave, valor dados. */
    static void configurar(String tipoECF, boolean multiFiliais, String... outras) throws Exception {
        // The base files are written first, and carregaINI must succeed so that iniConfig holds
        // their contents before the puts below change it.
        CarregarParametrosTest.gravarComoOConfigurador();
        assertTrue(OFile.carregaINI());
        OFile.iniConfig.put("Terminal", "tipoECF", tipoECF);
        OFile.iniConfig.put("Configuracoes", "multi_filiais", multiFiliais ? "1" : "0");
        // The varargs come in triples of section, key and value. ("Terminal", "x", "1") adds one
        // key, and a count not divisible by three throws ArrayIndexOutOfBoundsException on the
        // last partial triple.
        for (int i = 0; i < outras.length; i += 3) {
            OFile.iniConfig.put(outras[i], outras[i + 1], outras[i + 2]);
        }
        // Both store() and salvaINI run. The static is then reset to null, so whatever runs next
        // starts without this in-memory instance.
        OFile.iniConfig.store();
        assertTrue(OFile.salvaINI());
        OFile.iniConfig = null;
    }

    /** O que o Splash faz até a conferência da licença (sem ela) e o que ele registra. */
    static SplashController sessaoComoOSplash(String tipoECF, boolean multiFiliais) throws Exception {
        // The parameters must load from the freshly written files before the session fields are
        // set. The fields cleared here may have been left set by an earlier test, so each caller
        // starts with no usuarioCorrente, garconCorrente or ecf.
        configurar(tipoECF, multiFiliais);
        assertTrue(SessaoController.carregarParametros());
        SessaoController.isServidor = true;
        SessaoController.ipMaquina = com.obdanix.paf.util.OUtils.getIPV4();
        SessaoController.usuarioCorrente = null;
        SessaoController.garconCorrente = null;
        SessaoController.ecf = null;
        SessaoController.identificacao_ecf = null;
        // The new controller is stored in AppControllerController.splashController as well as
        // returned, so code reaching it through that static sees the same instance.
        AppControllerController.splashController = new SplashController();
        return AppControllerController.splashController;
    }

    /** Outra empresa no banco do modo (Homologação: o de referência), com os parâmetros da empresa 1. */
    static void empresa(int id, String cnpj, String nomeFantasia) {
        // Five statements run in order: insert the company, copy company 1's parametro rows into a
        // temporary table named p plus the id, rewrite their id_parametro and id_empresa, insert
        // them back, then drop the table. For id 9701 the table is p9701 and the copied rows get
        // id_parametro 9701.
        for (String sql : new String[]{"insert into empresa (id_empresa, cnpj, nome_fantasia, razao_social, id_estado) values (" + id + ", '" + cnpj + "', '" + nomeFantasia + "', 'Teste', 1)",
            "create temporary table p" + id + " as select * from parametro where id_empresa = 1",
            "update p" + id + " set id_parametro = " + id + ", id_empresa = " + id,
            "insert into parametro select * from p" + id, "drop temporary table p" + id}) {
            SessaoController.getCon().createQuery(sql).executeUpdate();
        }
    }

    /** Só as empresas que os testes criam (9700 em diante); a 1 é dos dados iniciais. */
    static void removerEmpresa(int id) {
        // Ids below 9700 fail the test before any delete runs, so company 1 from the initial data
        // is never touched here.
        assertTrue(id >= 9700);
        // The dependent tables are emptied first and empresa last, so rows that refer to the
        // company are gone before the company row is deleted.
        for (String t : new String[]{"parametro", "cliente", "mesa", "empresa"}) {
            SessaoController.getCon().createQuery("delete from " + t + " where id_empresa = " + id).executeUpdate();
        }
    }

    /** Roda no JavaFX e espera o resultado (os avisos abertos no caminho são respondidos por Avisos). */
    static <T> T fx(Callable<T> c) throws Exception {
        // FutureTask lets the calling thread block on a result computed on the FX thread. get
        // rethrows failures from c wrapped in ExecutionException and throws TimeoutException after
        // 60 s. A call made from the FX thread itself would sit out the whole timeout, because the
        // queued task cannot run until the caller returns.
        FutureTask<T> f = new FutureTask<>(c);
        Platform.runLater(f);
        return f.get(60, TimeUnit.SECONDS);
    }

    /**
     * Checks the condition on the FX thread every 200 ms for up to 30 s. It returns on the first
     * true and otherwise fails with oQue. Each check goes through fx, so a busy FX queue can
     * stretch the loop past 30 s.
     */
    static void esperar(BooleanSupplier condicao, String oQue) throws Exception {
        for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; Thread.sleep(200)) {
            if (fx(condicao::getAsBoolean)) {
                return;
            }
        }
        fail("esperando: " + oQue);
    }

    /** O nó de id dado numa das janelas abertas. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T no(String id) throws Exception {
        // Looks up the CSS id in every window's scene and returns the first match in
        // Window.getWindows order, or null. Because of the unchecked cast, a wrong T only surfaces
        // as a ClassCastException at the caller's assignment.
        return (T) fx(() -> {
            for (Window w : Window.getWindows()) {
                Node n = w.getScene() == null ? null : w.getScene().lookup("#" + id);
                if (n != null) {
                    return n;
                }
            }
            return null;
        });
    }

    static void fecharJanelas() throws Exception {
        fx(() -> {
            // Every Stage except the primary one registered with TestFX is closed. The list is
            // copied first because closing a window changes Window.getWindows.
            Stage primaria = org.testfx.api.FxToolkit.toolkitContext().getRegisteredStage();
            new ArrayList<>(Window.getWindows()).stream().filter(w -> w instanceof Stage && w != primaria).forEach(w -> ((Stage) w).close());
            return null;
        });
    }

    /**
     * Responde os avisos como o usuário: OK, ou o botão cujo texto o par (trecho da mensagem,
     * botão) indica; nas perguntas sem par, o "não". Guarda e escreve cada mensagem.
     */
    static class Avisos implements AutoCloseable {

        /**
         * Synchronized because entries are added on the FX thread and read from the test thread.
         */
        final List<String> textos = Collections.synchronizedList(new ArrayList<>());
        /**
         * Pairs of message fragment and button text, read in steps of two.
         */
        private final String[] respostas;
        /**
         * Keyed by identity. A dialog still showing on the next poll is therefore recorded and
         * clicked only once.
         */
        private final Set<DialogPane> vistos = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * volatile because close writes it on the test thread while the polling thread reads it.
         */
        private volatile boolean ativo = true;
        /** Só responde quando isto vale (por exemplo, depois que a carga do IBPT terminou). */
        volatile BooleanSupplier podeResponder = () -> true;

        Avisos(String... respostas) {
            this.respostas = respostas;
            // Daemon thread that queues responder on the FX thread every 300 ms. It ends at the
            // first pass after close and does not keep the JVM alive. Until JavaFX starts,
            // runLater throws and that pass is skipped.
            Thread t = new Thread(() -> {
                while (ativo) {
                    try {
                        Platform.runLater(this::responder);
                    } catch (IllegalStateException e) {
                        // JavaFX ainda não iniciado
                    }
                    LockSupport.parkNanos(300_000_000L);
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /**
         * Runs on the FX thread and only looks at showing windows whose scene root is a
         * DialogPane. While podeResponder is false a dialog is neither recorded nor answered, and
         * since it is not yet in vistos a later poll picks it up.
         */
        private void responder() {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane && podeResponder.getAsBoolean()) {
                    DialogPane d = (DialogPane) w.getScene().getRoot();
                    if (vistos.add(d)) {
                        textos.add(d.getContentText());
                        System.out.println("AVISO: " + d.getContentText());
                        ButtonType escolhido = null;
                        // A pair whose fragment is in the content and whose text matches the
                        // button wins, whatever the button order. Otherwise the first OK or NO
                        // button wins. For example, the pair ("nome/CPF na nota", "Sim") on a
                        // Sim/Não question fires Sim, and with no pairs the NO button is fired.
                        for (ButtonType b : d.getButtonTypes()) {
                            for (int i = 0; i < respostas.length; i += 2) {
                                if (d.getContentText().contains(respostas[i]) && b.getText().equals(respostas[i + 1])) {
                                    escolhido = b;
                                }
                            }
                            if (escolhido == null && (b == ButtonType.OK || b.getButtonData() == ButtonBar.ButtonData.NO)) {
                                escolhido = b;
                            }
                        }
                        ((Button) d.lookupButton(escolhido == null ? d.getButtonTypes().get(0) : escolhido)).fire();
                    }
                }
            }
        }

        @Override
        public void close() {
            // This only stops the polling. A responder already queued through runLater can still
            // answer one more dialog.
            ativo = false;
        }
    }

    /**
     * Roda a classe noutra JVM com o mesmo class path e as opções da JVM dos poms e devolve a
     * saída; exit guarda o código de saída. Sem DISPLAY, pelo xvfb-run.
     */
    static int exit;

    /**
     * Builds [xvfb-run -a] java -cp … --add-opens … class args, sends stdout and stderr to
     * nome.txt in the working directory, and waits up to 120 s. On timeout it kills the child's
     * descendants (the java under xvfb-run among them) and then the child, and fails with the
     * output so far.
     */
    static String jvm(String nome, Class<?> principal, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // With DISPLAY unset or empty, the child runs under xvfb-run -a, which picks a free
        // display number.
        if (System.getenv().getOrDefault("DISPLAY", "").isEmpty()) {
            cmd.addAll(List.of("xvfb-run", "-a"));
        }
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        // O ConsoleLauncher do JUnit carrega os testes por um class loader próprio.
        for (ClassLoader c = InicioPdv.class.getClassLoader(); c != null; c = c.getParent()) {
            if (c instanceof URLClassLoader) {
                for (java.net.URL u : ((URLClassLoader) c).getURLs()) {
                    cp.append(File.pathSeparator).append(Paths.get(u.toURI()));
                }
            }
        }
        // The child uses this JVM's java.home and java.io.tmpdir, so both processes share the same
        // runtime and temporary directory.
        cmd.addAll(List.of(System.getProperty("java.home") + "/bin/java", "-cp", cp.toString(),
                "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir")));
        for (String pacote : new String[]{"lang", "math", "util", "lang.reflect"}) {
            cmd.addAll(List.of("--add-opens", "java.base/java." + pacote + "=ALL-UNNAMED"));
        }
        cmd.add(principal.getName());
        cmd.addAll(List.of(args));
        // Output goes to a file rather than a pipe, so the child cannot stall on a full buffer. A
        // later run with the same nome overwrites the file.
        File saida = new File(nome + ".txt");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(saida).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
            fail(nome + " não terminou: " + new String(Files.readAllBytes(saida.toPath()), StandardCharsets.UTF_8));
        }
        // Under xvfb-run this is the wrapper's exit code. Every call overwrites it.
        exit = p.exitValue();
        return new String(Files.readAllBytes(saida.toPath()), StandardCharsets.UTF_8);
    }
}
