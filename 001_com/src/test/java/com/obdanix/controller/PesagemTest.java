/*
 * Drives the weighing screens of the Caixa terminal end to end. balanca writes the scale and
 * printer ini files, seeds operator 9950, an open cash register and product 9950, links two ptys
 * with socat and starts a BalancaEnq Java process on one end that reports the weight written by
 * peso. pesagem opens the Home through SplashController and clicks Pesagem; the tests then work
 * the screen and check the pedido_item rows of the comandas, jobs on the FilaCups queues and the
 * dialogs answered by Respostas. limpa stops the NovaBalanca thread, hides windows, kills the
 * processes and the socat link, restores the message sink and deletes the 9950–9959 rows.
 */
package com.obdanix.controller;

import static com.obdanix.controller.BalcaoPdv.tecla;
import static com.obdanix.controller.CaixaPdv.clicar;
import static com.obdanix.controller.CaixaPdv.digitar;
import static com.obdanix.controller.CaixaPdv.esperar;
import static com.obdanix.controller.CaixaPdv.janela;
import static com.obdanix.controller.CaixaPdv.no;
import static com.obdanix.controller.CaixaPdv.sql;
import static com.obdanix.controller.CaixaPdv.valor;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.controller.CaixaPdv.Respostas;
import com.obdanix.paf.util.WindowsMessage;
import com.obdanix.pojo.Pedido_Impressao;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.ini4j.Ini;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Pesagem para comanda (NovaBalancaFXML e BalancaFXML) e lançamento rápido, a partir da Home do
 * terminal Caixa, com a balança do stand-in (socat + standin.balanca.BalancaEnq) na porta do
 * Balanca.ini. Produto de balança 9950 (R$ 40,00/kg, tara 0,050, custo médio 12), comandas 9950+.
 */
public class PesagemTest {

    /**
     * PORTA is the link the application opens as its serial port, DEV the other end handed to
     * BalancaEnq, and PESO the file whose text sets the weight it reports.
     */
    static final String PORTA = "/dev/ttyUSB6", DEV = "/tmp/balanca-dev-pesagem", PESO = "/tmp/balanca-peso-pesagem";
    /**
     * Ends in "numero_mesa = " so callers append the comanda number, as in ITENS + 9950.
     */
    static final String ITENS = "select pi.quantidade, pi.total, pi.custo, pi.situacao from pedido_item pi join pedido p on p.id_pedido = pi.id_pedido"
            + " join mesa m on m.id_mesa = p.id_mesa where m.numero_mesa = ";
    /**
     * Scale processes started during a test; limpa destroys each one and empties the list.
     */
    static final List<Process> processos = new ArrayList<>();
    /**
     * Started only when null and nulled by fechaPty, so each test gets a new pty link.
     */
    static Process socat;
    /**
     * Filled by the WindowsMessage that balanca installs; synchronized so it can be added to and
     * read from different threads.
     */
    static final List<String> avisos = Collections.synchronizedList(new ArrayList<>());

    /** Balanca.ini do configurador, a balança ligada no pty e a sessão do Caixa com o produto 9950. */
    static void balanca(String tipoImplementacao, String continua, int gramas) throws Exception {
        // Written first so the weight file exists before the BalancaEnq process starts.
        peso(Integer.toString(gramas));
        InicioPdv.configurar("Caixa", false, "Mesa/Comanda", "utilizaPesagem", "1");
        Ini imp = CarregarParametrosTest.novo(ControllerUtils.dirImpressoras);
        imp.put("Termicas", "Impressora Padrão", FilaCups.CAIXA);
        // Both printers use type "1": the default one prints to the CAIXA queue and Cozinha to the
        // COZINHA queue.
        imp.put("TipoImpressao", "tipoImpressaoImpressora Padrão", "1");
        imp.put("Termicas", "Cozinha", FilaCups.COZINHA);
        imp.put("TipoImpressao", "tipoImpressaoCozinha", "1");
        imp.store();
        org.testfx.api.FxToolkit.registerPrimaryStage();
        // Loaded before limpar and again after the user and open register are inserted, so the
        // session sees the new rows.
        assertTrue(SessaoController.carregarParametros());
        limpar();
        sql("insert into usuario (id_usuario, usuario, nome, senha, id_perfil, id_empresa, inativo) values (9950, 'pesagem9950', 'Operador 9950', 'x', 1, 1, 0)");
        sql("insert into caixa (id_empresa, id_usuario, dt_caixa, hora_abertura, periodo, terminal, situacao, tipo, total_entradas, total_saidas, saldo, troco_abertura)"
                + " values (1, 9950, now(), '08:00:00', '1 - Manhã', '3', 'Aberto', 'F', 0, 0, 0, 0)");
        assertTrue(SessaoController.carregarParametros());
        Usuario u = SessaoController.defaultDao.usuarioService.getByID(9950, new Usuario());
        // Operator 9950 serves as both user and waiter; its access comes from its profile's
        // id_acesso.
        SessaoController.usuarioCorrente = SessaoController.garconCorrente = u;
        SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByID(
                SessaoController.defaultDao.perfilService.getByID(u.getId_perfil(), new Perfil()).getId_acesso(), new Acesso());
        SessaoController.ipMaquina = "127.0.0.1";
        SessaoController.caixaCorrente = null;
        SessaoController.ecf = null;
        SessaoController.parametroEmpresaLogado.setTrabalha_balanca(true);
        // tipoImplementacao and balancaContinua pick the reader; the tests pass "1","1" for the
        // continuous NovaBalanca screen and "0","0" for the on-demand BalancaFXML screen.
        Ini ini = CarregarParametrosTest.novo(ControllerUtils.dirBalancas);
        for (String[] kv : new String[][]{{"porta", PORTA}, {"velocidade", "9600"}, {"timeOut", "1"}, {"balancaContinua", continua},
            {"balancaFisica", "1"}, {"tipoImplementacao", tipoImplementacao}}) {
            ini.put("Balancas1", kv[0], kv[1]);
        }
        ini.store();
        // Reread from the file just stored so the session uses the Balancas1 section written
        // above.
        SessaoController.iniBalancas = new Ini(new File(ControllerUtils.dirBalancas));
        // socat joins two raw, non-echoing ptys and exposes them as the PORTA and DEV links.
        if (socat == null) {
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORTA, "pty,raw,echo=0,link=" + DEV).inheritIO().start();
        }
        // Polls at most 50 times, 100 ms apart (5 s), for the DEV link; it goes on even if the
        // link never appears.
        for (int i = 0; i < 50 && !new File(DEV).exists(); i++) {
            Thread.sleep(100);
        }
        // The child JVM gets java.class.path plus the URLs of each URLClassLoader in the chain, so
        // BalancaEnq is found even when the runner loads test classes through its own loader.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        for (ClassLoader c = PesagemTest.class.getClassLoader(); c != null; c = c.getParent()) {
            if (c instanceof URLClassLoader) {
                for (java.net.URL url : ((URLClassLoader) c).getURLs()) {
                    cp.append(File.pathSeparator).append(Paths.get(url.toURI()));
                }
            }
        }
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", cp.toString(), "standin.balanca.BalancaEnq", DEV, PESO));
        // Only the continuous scale gets the extra argument.
        if (continua.equals("1")) {
            cmd.add("200");
        }
        processos.add(iniciarBalanca(cmd));
        // Sold at 40 per kg with tare 0.050 and custo_medio 12; balanca_pesagem names the
        // Balancas1 section, so weighing this product uses the scale configured above.
        sql("insert into produto (id_produto, descricao, referencia, preco, preco_balcao, custo, custo_medio, vende, inativo, evento, regra_estoque, estoque,"
                + " permite_venda_fracionada, balanca, balanca_pesagem, tara_balanca, incide_taxa_servico, modo_captura_balanca, id_empresa)"
                + " values (9950, 'T99 PESO', '9950', 40, 40, 10, 12, 1, 0, 'Produto', 'NC', 10, 1, 1, 'Balancas1', 0.050, 0, '', 1)");
        avisos.clear();
        // Warnings are recorded in avisos instead of being shown, so no dialog blocks the test.
        SessaoController.windowsMensagens = new WindowsMessage() {
            @Override
            public void warn(String titulo, String texto) {
                avisos.add(texto);
            }
        };
    }

    /** O stand-in da balança, devolvido só depois de abrir o pty (a linha que ele escreve ao começar). */
    static Process iniciarBalanca(List<String> cmd) throws Exception {
        // Output and errors share one stream; the first readLine blocks until the process prints
        // its first line, so the caller waits for the pty to be open.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        java.io.BufferedReader saida = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
        System.out.println(saida.readLine());
        // The rest of the output is copied by a daemon thread so the pipe never fills and the
        // thread never keeps the JVM alive.
        Thread resto = new Thread(() -> saida.lines().forEach(System.out::println));
        resto.setDaemon(true);
        resto.start();
        return p;
    }

    /**
     * Replaces the whole file; any text is allowed, such as "instavel" in errosDaPesagem.
     */
    static void peso(String texto) throws Exception {
        Files.write(Paths.get(PESO), texto.getBytes());
    }

    /**
     * Deletes children first: items and orders of tables 9950–9959, then the tables, product,
     * audit rows, cash items before their registers, and the user last.
     */
    static void limpar() {
        for (String t : new String[]{"pedido_item", "pedido"}) {
            sql("delete from " + t + " where id_pedido in (select p.id_pedido from pedido p join mesa m on m.id_mesa = p.id_mesa where m.numero_mesa between 9950 and 9959)");
        }
        for (String s : new String[]{"mesa where numero_mesa between 9950 and 9959", "produto where id_produto = 9950", "auditoria where id_usuario = 9950",
            "caixa_item where id_caixa in (select id_caixa from caixa where id_usuario = 9950)", "caixa where id_usuario = 9950", "usuario where id_usuario = 9950"}) {
            sql("delete from " + s);
        }
    }

    /**
     * Waits up to 5 s for socat to end and nulls it so the next balanca call starts a new link.
     */
    @org.junit.jupiter.api.AfterAll
    static void fechaPty() throws Exception {
        if (socat != null) {
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
            socat = null;
        }
    }

    @AfterEach
    void limpa() throws Exception {
        // shutdown runs on the FX thread, and the join below happens on the test thread so the FX
        // thread is not blocked while the scale thread stops.
        InicioPdv.fx(() -> {
            if (NovaBalancaController.thread != null) {
                NovaBalancaController.thread.shutdown();
            }
            return null;
        });
        if (NovaBalancaController.thread != null) {
            NovaBalancaController.thread.join(5000);
            NovaBalancaController.thread = null;
        }
        // Windows are hidden before the processes are killed, and the pty is closed only after the
        // scale process has ended.
        fecharJanelas();
        for (Process p : processos) {
            p.destroy();
            p.waitFor(5, TimeUnit.SECONDS);
        }
        processos.clear();
        fechaPty();
        SessaoController.windowsMensagens = new WindowsMessage();
        limpar();
        new File(PESO).delete();
    }

    /** A Home do Caixa e o botão Pesagem. */
    static void pesagem(String idNaTela) throws Exception {
        // The app is started through SplashController on a new Stage on the FX thread, as the
        // terminal does.
        InicioPdv.fx(() -> {
            AppControllerController.splashController = new SplashController();
            AppControllerController.splashController.startMain(new Stage());
            return null;
        });
        esperar(() -> AppControllerController.homeController != null && no("btnPesagem") != null, "a Home");
        clicar("btnPesagem");
        // janela waits for the node of the expected screen: gridProdutos for NovaBalanca,
        // tblHistorico for BalancaFXML.
        janela(idNaTela);
    }

    /** O botão da tela atual com o texto dado (os da pesagem não têm fx:id). */
    static void botao(String texto) throws Exception {
        // Searches the scene that holds iptComanda, so it works only on the two weighing screens.
        Button b = InicioPdv.fx(() -> {
            for (Node n : no("iptComanda").getScene().getRoot().lookupAll(".button")) {
                if (n instanceof Button && texto.equals(((Button) n).getText())) {
                    return (Button) n;
                }
            }
            return null;
        });
        assertNotNull(b, texto);
        // Fired through runLater so a dialog opened by the button cannot block the test thread;
        // the empty fx call returns once the FX thread has processed the fire.
        javafx.application.Platform.runLater(b::fire);
        InicioPdv.fx(() -> null);
    }

    static String campo(String id) throws Exception {
        return InicioPdv.fx(() -> ((TextField) no(id)).getText());
    }

    static void fecharJanelas() throws Exception {
        InicioPdv.fx(() -> {
            Stage primaria = org.testfx.api.FxToolkit.toolkitContext().getRegisteredStage();
            // The window list is copied because hiding a window changes it; the registered primary
            // stage stays open.
            new ArrayList<>(javafx.stage.Window.getWindows()).stream().filter(w -> w != primaria).forEach(javafx.stage.Window::hide);
            return null;
        });
    }

    /**
     * Rows come back as maps keyed by column, with numeric columns cast to BigDecimal by the
     * tests.
     */
    static List<java.util.Map<String, Object>> linhas(String consulta) {
        return SessaoController.getCon().createQuery(consulta).executeAndFetchTable().asList();
    }

    static BigDecimal um(String consulta) {
        return valor(consulta);
    }

    /**
     * NovaBalancaFXML, balança contínua (ThreadBalanca/SerialComm): produto, 450 g lidos, comanda
     * 9950 e Enter: item líquido da tara (0,400 kg, R$ 16,00, custo 4,80) na comanda, comprovante
     * detalhado (IMPRESSAO_BALANCA), histórico e o checkout aberto com a comanda.
     */
    @Test
    void pesagemContinua() throws Exception {
        balanca("1", "1", 450);
        SessaoController.parametroEmpresaLogado.setImprime_comprovante_balanca(true);
        // Default printer type set to "2" for the balance receipt.
        SessaoController.impressoraPadrao.setTipo("2");
        SessaoController.parametroEmpresaLogado.setImprime_peso_detalhado(true);
        FilaCups fila = new FilaCups(FilaCups.CAIXA);
        try (Respostas r = new Respostas()) {
            pesagem("gridProdutos");
            InicioPdv.fx(() -> {
                ((GridPane) no("gridProdutos")).getChildren().stream().map(n -> (Button) n).filter(b -> b.getText().equals("T99 PESO")).findFirst().get().fire();
                return null;
            });
            botao("Checkout");
            janela("lblComanda");
            // The screen shows the gross 0.450 kg and 0.450 × 40 = 18,00, but the stored item is
            // net of tare: 0.450 − 0.050 = 0.400 kg, 0.400 × 40 = 16,00, cost 0.400 × 12 = 4,80
            // from custo_medio.
            esperar(() -> "0.450".equals(((TextField) no("iptComanda").getScene().lookup("#iptPeso")).getText()), "o peso lido");
            esperar(() -> ((TextField) no("iptTotal")).getText().contains("18,00"), "o valor do peso");
            digitar("iptComanda", "9950");
            tecla("iptComanda", KeyCode.ENTER);
            esperar(() -> linhas(ITENS + 9950).size() == 1, "o item na comanda");
            esperar(() -> "9950".equals(((Label) no("lblComanda")).getText()), "o checkout da comanda");
        }
        var item = linhas(ITENS + 9950).get(0);
        assertEquals(0, new BigDecimal("0.400").compareTo((BigDecimal) item.get("quantidade")));
        assertEquals(0, new BigDecimal("16.00").compareTo((BigDecimal) item.get("total")));
        assertEquals(0, new BigDecimal("4.80").compareTo((BigDecimal) item.get("custo")));
        assertEquals("Registrado", item.get("situacao"));
        String slip = fila.novosCom("Comanda: 9950", 1).get(0);
        for (String esperado : new String[]{"PESAGEM", "T99 PESO", "Peso bruto:", "0,45", "Tara:", "0,05", "Peso líquido:", "0,4", "40,00", "16,00"}) {
            assertTrue(slip.contains(esperado), esperado + " em\n" + slip);
        }
        assertTrue(InicioPdv.fx(() -> ((TableView<?>) no("btlHistorico")).getItems().size()) >= 1);
    }

    /** NovaBalancaFXML com um produto de balança: a grade não espreme o painel da direita (comanda, peso, total, botões). */
    @Test
    void telaComProdutoDeBalanca() throws Exception {
        balanca("1", "1", 0);
        pesagem("gridProdutos");
        // The right-hand panel must stay wider than 300 when the grid holds a balance product.
        assertTrue(InicioPdv.fx(() -> no("gridRight").getLayoutBounds().getWidth()) > 300);
    }

    /** BalancaFXML, balança sob pedido (Balanca, ENQ): produto pela consulta, Ler peso 1250 g, Lançar na comanda 9951: 1,200 kg. */
    @Test
    void pesagemSobDemanda() throws Exception {
        balanca("0", "0", 1250);
        SessaoController.produtosPesquisados = null;
        try (Respostas r = new Respostas()) {
            pesagem("tblHistorico");
            botao("Produto");
            SalaoMesasTest.enter("iptPesquisa", "T99 PESO");
            esperar(() -> ((Label) no("lblProdutoAtual")).getText().startsWith("T99 PESO"), "o produto da consulta");
            digitar("iptComanda", "9951");
            botao("Ler peso");
            // 1250 g appears as 1.250 kg; the item stores 1.250 − 0.050 = 1.200 kg and 1.200 × 40
            // = 48,00.
            assertEquals("1.250", campo("iptPeso"));
            botao("Lançar");
        }
        var item = linhas(ITENS + 9951).get(0);
        assertEquals(0, new BigDecimal("1.200").compareTo((BigDecimal) item.get("quantidade")));
        assertEquals(0, new BigDecimal("48.00").compareTo((BigDecimal) item.get("total")));
    }

    /**
     * Leituras sem peso útil e comandas que não recebem: negativo e instável dão seus avisos e o
     * peso digitado (300 g) vale; comanda desativada não recebe o item; na contínua o instável
     * pede para aguardar.
     */
    @Test
    void errosDaPesagem() throws Exception {
        balanca("0", "0", -20);
        // Comanda 9953 is inserted inactive (inativo 1) so the launch below is refused.
        sql("insert into mesa (numero_mesa, id_empresa, situacao, inativo) values (9953, 1, 'Livre', 1)");
        try (Respostas r = new Respostas("Informe o peso em gramas", "=300")) {
            pesagem("tblHistorico");
            InicioPdv.fx(() -> {
                // Cleared so the wait below passes only when the new search screen sets its
                // controller.
                ConsultaProdutoController.balancaController = null;
                return null;
            });
            botao("Produto");
            esperar(() -> ConsultaProdutoController.balancaController != null && no("iptPesquisa") != null, "a consulta de produtos");
            InicioPdv.fx(() -> {
                // The product is handed to the scale controller directly and the search window
                // hidden, skipping the search.
                ConsultaProdutoController.balancaController.setProdutoAdicional(SessaoController.defaultDao.produtoService.getByID(9950, new Produto()));
                no("iptPesquisa").getScene().getWindow().hide();
                return null;
            });
            botao("Ler peso");
            esperar(() -> r.textos.stream().anyMatch(t -> t != null && t.contains("negativo")), "o aviso de peso negativo");
            esperar(() -> "0.300".equals(((TextField) no("iptPeso")).getText()), "o peso digitado");
            // A non-numeric reading triggers the stabilize warning; the 300 g typed earlier stays,
            // giving 0.300 − 0.050 = 0.250 kg for comanda 9952.
            peso("instavel");
            botao("Ler peso");
            esperar(() -> r.textos.stream().anyMatch(t -> t != null && t.contains("estabilizar")), "o aviso de peso instável");
            digitar("iptComanda", "9952");
            botao("Lançar");
            esperar(() -> linhas(ITENS + 9952).size() == 1, "o item digitado");
            digitar("iptComanda", "9953");
            botao("Lançar");
            esperar(() -> r.textos.stream().anyMatch(t -> t != null && t.contains("desativada")), "o aviso de comanda desativada");
        }
        assertEquals(0, new BigDecimal("0.250").compareTo((BigDecimal) linhas(ITENS + 9952).get(0).get("quantidade")));
        assertTrue(linhas(ITENS + 9953).isEmpty());
    }

    /**
     * Lançamento rápido da NovaBalanca: conta 9955, código 9950, quantidade 3 (menos a tara): item
     * Registrado de R$ 118,00 e o ticket na Cozinha (ServicePrinterBalanca, texto).
     */
    @Test
    void lancamentoRapido() throws Exception {
        balanca("1", "1", 0);
        // The product prints only to Cozinha, so the kitchen queue gets the ticket.
        sql("update produto set impressao_destino = 'Cozinha', impressora_secundaria = 'NAO IMPRIMIR' where id_produto = 9950");
        SessaoController.parametroEmpresaLogado.setModo_impressao_pedido("TJ");
        FilaCups cozinha = new FilaCups(FilaCups.COZINHA);
        try (Respostas r = new Respostas()) {
            pesagem("gridProdutos");
            digitar("iptContaRapida", "9955");
            tecla("iptContaRapida", KeyCode.ENTER);
            digitar("iptProdutoRapido", "9950");
            tecla("iptProdutoRapido", KeyCode.ENTER);
            // The quantity field shows "1" once the code is found.
            esperar(() -> "1".equals(((TextField) no("iptQntRapida")).getText()), "o produto");
            // 3 minus the 0.050 tare is 2.950 kg, and 2.950 × 40 = 118,00; the order total equals
            // the item since the product has no service fee.
            digitar("iptQntRapida", "3");
            tecla("iptQntRapida", KeyCode.ENTER);
            esperar(() -> linhas(ITENS + 9955).size() == 1, "o item");
        }
        var item = linhas(ITENS + 9955).get(0);
        assertEquals(0, new BigDecimal("2.950").compareTo((BigDecimal) item.get("quantidade")));
        assertEquals(0, new BigDecimal("118.00").compareTo((BigDecimal) item.get("total")));
        assertEquals("Registrado", item.get("situacao"));
        assertEquals(0, new BigDecimal("118.00").compareTo(um("select total_pedido from pedido p join mesa m on m.id_mesa = p.id_mesa where m.numero_mesa = 9955")));
        String ticket = cozinha.novosCom("Conta: 9955", 1).get(0);
        assertTrue(ticket.contains("2.95") && ticket.contains("T99 PESO"), ticket);
    }

    /** Um destino sem impressora não impede os seguintes: o aviso nomeia o destino e o ticket da Cozinha sai. */
    @Test
    void destinoSemImpressora() throws Exception {
        balanca("1", "1", 0);
        FilaCups cozinha = new FilaCups(FilaCups.COZINHA);
        try (Respostas r = new Respostas()) {
            // Called with no screen: the first group goes to "Bar 9957", which has no printer, and
            // the second to Cozinha, which must still print.
            new com.obdanix.paf.util.balanca.ServicePrinterBalanca(null, null).imprimirTudoJunto(List.of(
                    List.of(new Pedido_Impressao("T99 BAR", BigDecimal.ONE, "Bar 9957", "", 1, null)),
                    List.of(new Pedido_Impressao("T99 PESO", BigDecimal.ONE, "Cozinha", "", 1, null))), "9957", "", null);
            r.aviso("A Impressora Bar 9957 não está configurada!");
        }
        assertTrue(cozinha.novosCom("Conta: 9957", 1).get(0).contains("T99 PESO"));
    }

    /** Lançamento rápido pela pesquisa: código vazio e Enter abrem a consulta; Enter nela devolve o produto à NovaBalanca. */
    @Test
    void lancamentoRapidoPelaPesquisa() throws Exception {
        balanca("1", "1", 0);
        try (Respostas r = new Respostas()) {
            pesagem("gridProdutos");
            digitar("iptContaRapida", "9956");
            tecla("iptContaRapida", KeyCode.ENTER);
            // An empty product code with Enter opens the product search (tblProdutos).
            tecla("iptProdutoRapido", KeyCode.ENTER);
            TableView<?> t = janela("tblProdutos");
            SalaoMesasTest.enter("iptPesquisa", "T99 PESO");
            // Enter in the search closes it, so the scene may be gone or its window hidden.
            esperar(() -> t.getScene() == null || !t.getScene().getWindow().isShowing(), "a consulta fechada");
            esperar(() -> "T99 PESO".equals(((TextField) no("iptProdutoRapido")).getText()), "o produto da pesquisa");
            digitar("iptQntRapida", "2");
            tecla("iptQntRapida", KeyCode.ENTER);
            esperar(() -> linhas(ITENS + 9956).size() == 1, "o item");
        }
        // 2 minus the 0.050 tare is 1.950 kg.
        assertEquals(0, new BigDecimal("1.950").compareTo((BigDecimal) linhas(ITENS + 9956).get(0).get("quantidade")));
    }
}
