/*
 * Checks that a CUPS print queue receives the expected jobs, by polling lpstat and reading the
 * spooled job files under /var/spool/cups. The constructor records the highest existing job id in
 * ultimo. novos and novosCom then see only jobs submitted after that point, and they raise ultimo
 * as they consume jobs; bytesDoUltimo reads whichever job ultimo points to. texto turns a spooled
 * file into comparable text, either by pulling the glyph strings out of PostScript or by decoding
 * raw bytes as Cp850. The static helpers sessao, esperaFx and sql prepare the session, printer ini
 * files and database state that the tests print through.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.model.Usuario;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.ini4j.Ini;
import org.testfx.api.FxToolkit;

/**
 * Uma fila CUPS do setup.sh (chef-caixa, chef-cozinha, chef-bar: raw, PreserveJobFiles) e o que ela
 * recebeu: cada trabalho fica em /var/spool/cups/dNNNNN-001. Os trabalhos gráficos chegam em
 * PostScript (o texto sai das strings dos glifos); os de texto, como os bytes enviados (Cp850).
 */
class FilaCups {

    /**
     * sessao maps the default printer and the Cozinha and Bar destinations to these three queues,
     * so a test asserts on the queue its code routes to.
     */
    static final String CAIXA = "chef-caixa", COZINHA = "chef-cozinha", BAR = "chef-bar";

    final String nome;
    /**
     * Highest job id already accounted for; any job with a greater id counts as new. It is set in
     * the constructor and only ever raised by novos and novosCom.
     */
    private int ultimo;

    FilaCups(String nome) {
        this.nome = nome;
        boolean existe = false;
        // Null flavor and attributes make javax.print list every service, and the name matches are
        // ORed together.
        for (PrintService ps : PrintServiceLookup.lookupPrintServices(null, null)) {
            existe |= ps.getName().equals(nome);
        }
        assertTrue(existe, "A fila CUPS " + nome + " não existe (javax.print não a vê): rode setup.sh, que inicia o cupsd e cria as filas");
        // Baseline: if jobs 12 and 15 are already on the queue, ultimo becomes 15 and only 16 and
        // above count as new; an empty queue gives 0.
        ultimo = trabalhos("all").stream().max(Integer::compare).orElse(0);
    }

    /**
     * Espera os n trabalhos novos da fila terminarem e devolve o texto de cada um, em ordem.
     */
    List<String> novos(int n) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Polls every 200 ms for up to 30 s and stops early once at least n new jobs have
        // completed and none are pending; on timeout it falls through to the size assertion.
        for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; Thread.sleep(200)) {
            ids = novosConcluidos();
            if (ids.size() >= n && trabalhos("not-completed").isEmpty()) {
                break;
            }
        }
        // Waits a further half second and re-reads, so a job completing just after the loop is
        // still counted; more than n jobs fails the assertion instead of being dropped.
        Thread.sleep(500);
        ids = novosConcluidos();
        List<String> textos = new ArrayList<>();
        for (int id : ids) {
            // Spool names pad the id to five digits, e.g. job 42 is d00042-001.
            File f = new File(String.format("/var/spool/cups/d%05d-001", id));
            assertTrue(f.canRead(), "Sem leitura de " + f + ": o teste lê o que a fila recebeu (rode como root ou no grupo lp)");
            textos.add(texto(Files.readAllBytes(f.toPath())));
            // Raising ultimo here makes a later call on the same object skip these jobs.
            ultimo = Math.max(ultimo, id);
        }
        assertEquals(n, textos.size(), "trabalhos recebidos pela fila " + nome + ": " + textos);
        return textos;
    }

    /**
     * Espera n trabalhos novos da fila que têm o trecho e devolve o texto de cada um, em ordem;
     * os outros trabalhos novos (de outros testes na mesma fila) ficam de fora.
     */
    List<String> novosCom(String trecho, int n) throws Exception {
        List<String> textos = new ArrayList<>();
        int maior = ultimo;
        // Polls for up to 60 s and rebuilds the match list on every pass, so a job is never added
        // twice; it stops as soon as n matches are found.
        for (long fim = System.currentTimeMillis() + 60000; textos.size() < n && System.currentTimeMillis() < fim; Thread.sleep(200)) {
            textos.clear();
            for (int id : novosConcluidos()) {
                String t = texto(Files.readAllBytes(new File(String.format("/var/spool/cups/d%05d-001", id)).toPath()));
                if (t.contains(trecho)) {
                    textos.add(t);
                    // Ids come back in ascending order, so maior ends at the last match.
                    // Non-matching jobs below it are skipped by later calls; those above it stay
                    // new.
                    maior = id;
                }
            }
        }
        ultimo = Math.max(ultimo, maior);
        assertEquals(n, textos.size(), "trabalhos com " + trecho + " recebidos pela fila " + nome + ": " + textos);
        return textos;
    }

    /**
     * Reads the job numbered ultimo: the job last consumed by novos or novosCom, or otherwise the
     * newest job that existed at construction.
     */
    byte[] bytesDoUltimo() throws Exception {
        return Files.readAllBytes(new File(String.format("/var/spool/cups/d%05d-001", ultimo)).toPath());
    }

    private List<Integer> novosConcluidos() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Completed jobs above the baseline, sorted ascending so texts come back in submission
        // order.
        for (int id : trabalhos("completed")) {
            if (id > ultimo) {
                ids.add(id);
            }
        }
        ids.sort(Integer::compare);
        return ids;
    }

    private List<Integer> trabalhos(String quais) {
        List<Integer> ids = new ArrayList<>();
        try {
            // lpstat -W selects jobs by state, and stderr is merged into the output. A line such
            // as "chef-caixa-17 ..." yields 17 once the queue name and dash are cut off.
            Process p = new ProcessBuilder("lpstat", "-W", quais, "-o", nome).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String linha; (linha = r.readLine()) != null; ) {
                    if (linha.startsWith(nome + "-")) {
                        ids.add(Integer.valueOf(linha.split("\\s+")[0].substring(nome.length() + 1)));
                    }
                }
            }
            p.waitFor();
        } catch (Exception e) {
            // Any failure to run or read lpstat fails the test instead of returning a partial
            // list.
            fail("lpstat (cups-client) não respondeu: " + e);
        }
        return ids;
    }

    /**
     * Matches a whole line "<hex> width x y S"; the groups are hex, width, x and y, and multiline
     * mode anchors ^ and $ per line.
     */
    private static final Pattern GLIFO = Pattern.compile("(?m)^<([0-9a-fA-F]+)> (\\S+) (\\S+) (\\S+) S$");

    /**
     * PostScript do Java: cada trecho de texto é "&lt;hex&gt; largura x y S" (ISO-8859-1). Outra
     * linha quando o y muda; um espaço quando há um vão entre os trechos.
     */
    static String texto(byte[] bytes) {
        String s = new String(bytes, StandardCharsets.ISO_8859_1);
        // Non-PostScript jobs are raw text and are decoded whole as Cp850, control bytes included.
        if (!s.startsWith("%!PS")) {
            return new String(bytes, Charset.forName("Cp850"));
        }
        StringBuilder sb = new StringBuilder();
        String y = null;
        double fimX = 0;
        Matcher m = GLIFO.matcher(s);
        while (m.find()) {
            double x = Double.parseDouble(m.group(3));
            // y is compared as a string, and any change starts a new line. A space is added when a
            // run starts more than 1 unit past the previous end (x + width): with one run ending
            // at 40, a next run at 41 stays joined, while one at 45 gets a space.
            if (y != null && !y.equals(m.group(4))) {
                sb.append('\n');
            } else if (y != null && x > fimX + 1) {
                sb.append(' ');
            }
            String hex = m.group(1);
            // Each pair of hex digits is one byte, mapped directly to a char.
            for (int i = 0; i < hex.length(); i += 2) {
                sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
            }
            y = m.group(4);
            fimX = x + Double.parseDouble(m.group(2));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ sessão do PDV

    /**
     * Sessão como o Splash a monta: os arquivos do configurador (Impressoras.ini com a Impressora
     * Padrão na fila do caixa, os destinos Cozinha e Bar nas suas filas; NFCe.ini com a impressora
     * do DANFE), carregarParametros e o usuário admin como operador e garçom.
     */
    static void sessao(String tipoPadrao, String tipoCozinha) throws Exception {
        // The configurator files are written first and then overridden here, before
        // carregarParametros reads them, so the overrides take effect.
        CarregarParametrosTest.gravarComoOConfigurador();
        Ini imp = CarregarParametrosTest.novo(ControllerUtils.dirImpressoras);
        imp.put("Termicas", "Impressora Padrão", CAIXA);
        imp.put("Termicas", "Cozinha", COZINHA);
        imp.put("Termicas", "Bar", BAR);
        imp.put("TipoImpressao", "tipoImpressaoImpressora Padrão", tipoPadrao);
        imp.put("TipoImpressao", "tipoImpressaoCozinha", tipoCozinha);
        imp.put("TipoImpressao", "tipoImpressaoBar", "0");
        imp.put("Configuracoes", "quebraDeLinhaCozinha", "2");
        imp.store();
        Ini nfce = new Ini(new File(ControllerUtils.dirNFCe));
        nfce.put("Configuracao", "impressora", CAIXA);
        nfce.put("Configuracao", "mostra", false);
        nfce.store();
        // Parameters must load; user id 1 then becomes both operator and waiter, and ecf is
        // cleared.
        assertTrue(SessaoController.carregarParametros());
        SessaoController.usuarioCorrente = SessaoController.defaultDao.usuarioService.getByID(1, new Usuario());
        SessaoController.garconCorrente = SessaoController.usuarioCorrente;
        SessaoController.ecf = null;
        // Starts the JavaFX toolkit so that prints queued with Platform.runLater can run.
        FxToolkit.registerPrimaryStage();
    }

    /** Espera o que foi posto na fila do JavaFX (impressões em Platform.runLater). */
    static void esperaFx() throws Exception {
        // runLater runs tasks in order, so once this latch is counted down, everything queued
        // before it has run; the wait gives up after 30 s.
        CountDownLatch l = new CountDownLatch(1);
        Platform.runLater(l::countDown);
        assertTrue(l.await(30, TimeUnit.SECONDS));
    }

    /**
     * Runs a literal update statement on the session connection, with no parameters.
     */
    static void sql(String comando) {
        SessaoController.getCon().createQuery(comando).executeUpdate();
    }
}
