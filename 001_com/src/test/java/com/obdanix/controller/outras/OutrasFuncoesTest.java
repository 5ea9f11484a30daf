/*
 * Drives the Outras funções screen in a live JavaFX stage. botao builds the window once through
 * Modulo.toFuncoes and reuses it while it is showing. abrir fires a button and returns the first
 * new window that is not a dialog, and no and clicar then work inside that window. Scene access
 * goes through fx, while clicks are queued with Platform.runLater so a handler that opens a window
 * and waits on it does not hold up the test. Tests that change database rows or session fields
 * save the old values first and write them back in finally, and fechar calls fecharJanelas after
 * every test.
 */
package com.obdanix.controller.outras;

import static com.obdanix.controller.PdvOutras.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Modulo;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.web.ServicosWeb;

/**
 * Outras funções (OutrasFuncoesFXML no conteúdo da janela, como Modulo.toFuncoes): cada tela que os
 * botões abrem carrega e fecha; e-mail de encerramento pelo SMTP stand-in; taxa de serviço; backup
 * na página do SG (stand-in web); impressoras (tela do configurador).
 */
class OutrasFuncoesTest {

    /**
     * The shared Outras funções window; botao builds it again whenever it is null or no longer
     * showing, so a test that closed it still gets a working one.
     */
    static Stage janela;

    @BeforeAll
    static void iniciar() throws Exception {
        sessao();
    }

    @AfterAll
    static void terminar() throws Exception {
        fecharJanelas();
        limpar();
    }

    @AfterEach
    void fechar() throws Exception {
        fecharJanelas();
    }

    /** Abre Outras funções como a Home (Modulo.toFuncoes num conteúdo) e devolve o botão de texto dado. */
    static ButtonBase botao(String texto) throws Exception {
        return fx(() -> {
            // The window is built only when none is showing: a 1200 × 700 scene around an empty
            // AnchorPane, which Modulo.toFuncoes then fills.
            if (janela == null || !janela.isShowing()) {
                AnchorPane conteudo = new AnchorPane();
                janela = new Stage();
                janela.setScene(new Scene(conteudo, 1200, 700));
                Modulo.toFuncoes(conteudo);
                janela.show();
            }
            // Searches every descendant of the root for a ButtonBase whose label equals texto
            // exactly; with no match, get() throws NoSuchElementException, which
            // cadaTelaAbreEFecha catches through abrir and records as a screen that did not open.
            return (ButtonBase) todos(janela.getScene().getRoot()).stream()
                    .filter(n -> n instanceof ButtonBase && texto.equals(((Labeled) n).getText())).findFirst().get();
        });
    }

    /**
     * Collects every node below p in depth-first pre-order, each child before its own children,
     * leaving p itself out; getChildrenUnmodifiable is used because it is public on every Parent.
     */
    static List<Node> todos(Parent p) {
        List<Node> l = new ArrayList<>();
        for (Node n : p.getChildrenUnmodifiable()) {
            l.add(n);
            if (n instanceof Parent) {
                l.addAll(todos((Parent) n));
            }
        }
        return l;
    }

    /**
     * Snapshots the windows showing right now into an identity-based set, so later "not in antes"
     * checks compare windows by reference rather than by equals.
     */
    static Set<Window> abertas() throws Exception {
        return fx(() -> {
            Set<Window> s = Collections.newSetFromMap(new IdentityHashMap<>());
            Window.getWindows().stream().filter(Window::isShowing).forEach(s::add);
            return s;
        });
    }

    /** Clica como o usuário e espera a nova janela. */
    static Stage abrir(String texto) throws Exception {
        // The button is looked up, and the window built if needed, before the snapshot is taken,
        // so janela itself is never mistaken for the newly opened screen.
        ButtonBase b = botao(texto);
        Set<Window> antes = abertas();
        fx(() -> {
            // The button is enabled first, so a screen whose button the current session state
            // disables can still be opened by the test.
            b.setDisable(false);
            return null;
        });
        // The fire is queued instead of run inside fx, so a handler that shows a window and waits
        // on it cannot block the test thread; esperar then polls for the result.
        Platform.runLater(b::fire);
        // A window counts only if it is showing, was not in the snapshot and its scene root is not
        // a DialogPane, so an Alert raised while the screen loads is not taken for the screen
        // itself.
        esperar(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && !antes.contains(w) && !(w.getScene().getRoot() instanceof javafx.scene.control.DialogPane)), "a tela de " + texto);
        // Repeats the same filter to pick the window; if several new ones appear, the first in
        // Window.getWindows() order wins.
        return fx(() -> (Stage) Window.getWindows().stream().filter(w -> w.isShowing() && !antes.contains(w) && !(w.getScene().getRoot() instanceof javafx.scene.control.DialogPane)).findFirst().get());
    }

    /**
     * Looks a node up by its id through the CSS selector "#" + id; the cast is unchecked, so a
     * wrong T fails only where the caller uses the result, and an id that is not found gives null.
     */
    static <T extends Node> T no(Stage s, String id) throws Exception {
        return fx(() -> (T) s.getScene().lookup("#" + id));
    }

    static void clicar(Stage s, String texto) throws Exception {
        // Unlike botao, only the given stage's scene is searched, and the button is not enabled
        // first.
        ButtonBase b = fx(() -> (ButtonBase) todos(s.getScene().getRoot()).stream()
                .filter(n -> n instanceof ButtonBase && texto.equals(((Labeled) n).getText())).findFirst().get());
        Platform.runLater(b::fire);
        fx(() -> null);
    }

    @Test
    void cadaTelaAbreEFecha() throws Exception {
        // fichas e catracas aparecem só com o módulo e a configuração da catraca; sem ECF, Sintegra OFFLINE
        SessaoController.parametroEmpresaLogado.setModulo_ficha(true);
        SessaoController.empresaLogada.setConfiguracao_json_catraca("{}");
        // Labels must match the button texts exactly, accents included; each screen is opened and
        // closed in turn.
        String[] telas = {"Gerar CAT-52", "Download MFD", "Gerar Sintegra OFFLINE", "NFC-e emitidas", "Transações TEF", "Resumo de vendas",
            "Conferência de recebimentos", "Reabrir contas", "Taxa de serviço", "E-mail de encerramento", "Exportar produtos p/ balança",
            "Retaguarda (SG)", "Nota série D", "Baixar fichas", "Catracas", "Sincronizar registros", "Baixar Redução Z", "Menu fiscal", "Impressoras"};
        // Problems are collected instead of asserted one by one, so a single run reports every
        // screen that failed.
        List<String> falhas = new ArrayList<>();
        try (Avisos avisos = new Avisos()) {
            for (String t : telas) {
                Stage s;
                try {
                    // Any Throwable, such as the NoSuchElementException from a missing button or a
                    // failed wait inside abrir, marks the screen as not opened and the loop moves
                    // on; the texts Avisos caught are added to show why.
                    s = abrir(t);
                } catch (Throwable e) {
                    falhas.add(t + ": não abriu " + avisos.textos());
                    continue;
                }
                // sem decoração, a tela precisa de um botão para sair
                boolean decorada = fx(() -> s.getStyle() == StageStyle.DECORATED);
                if (!decorada) {
                    clicar(s, "Sair");
                } else {
                    // A decorated stage is closed directly, as the user would through its title
                    // bar.
                    fx(() -> {
                        s.close();
                        return null;
                    });
                }
                // Checked after either path, so a Sair button whose handler leaves the window open
                // is reported.
                if (fx(s::isShowing)) {
                    falhas.add(t + ": não fechou");
                }
            }
        }
        // as outras telas sem controller que o código abre (Modulo, Caixa, Menu fiscal, vales)
        for (String f : new String[]{"Envio", "DetalhamentoContaFXML", "ConferenciaCartoesFXML", "ConferenciasCaixaFXML",
            "TransferenciaFluxoFXML", "CadastroColaboradorFXML", "SuporteFXML"}) {
            // These FXML files are only loaded, never shown; a missing file, for which getResource
            // returns null, or any load error is recorded with the exception text.
            try {
                fx(() -> javafx.fxml.FXMLLoader.load(getClass().getResource("/fxml/" + f + ".fxml")));
            } catch (Exception e) {
                falhas.add(f + ": " + e);
            }
        }
        // Comparing with an empty list prints every collected failure in the assertion message.
        assertEquals(List.of(), falhas);
    }

    @Test
    void emailDeEncerramentoPeloSmtp() throws Exception {
        // The test polls this temporary folder, which ServidorSmtp receives as a system property,
        // for the delivered message.
        Path pasta = Files.createTempDirectory("smtp");
        int porta;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // SMTP process can bind the same number.
        try (java.net.ServerSocket livre = new java.net.ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        // Starts the server in its own JVM, using the running java.home and a class path taken
        // from where ServidorSmtp was loaded, with the port as its only argument; inheritIO sends
        // its output to the test console.
        Process smtp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dstandin.smtp.pasta=" + pasta, "-cp",
                Paths.get(standin.smtp.ServidorSmtp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(), "standin.smtp.ServidorSmtp", "" + porta).inheritIO().start();
        // The four mail columns of empresa 1 and the two parameter columns are read before any
        // change, so the finally block can write them back.
        Map<String, Object> emp = SessaoController.getCon().createQuery("select email_nfe, host_email, host_port, senha_email from empresa where id_empresa = 1").executeAndFetchTable().asList().get(0);
        Map<String, Object> par = SessaoController.getCon().createQuery("select json_email_remetente, envia_email_encerramento_caixa from parametro where id_empresa = 1").executeAndFetchTable().asList().get(0);
        try (Avisos avisos = new Avisos()) {
            sql("update empresa set email_nfe = 'caixa@loja.test', host_email = '127.0.0.1', host_port = :p0, senha_email = '' where id_empresa = 1", "" + porta);
            // Registers a single recipient in the JSON list and turns on the closing e-mail flag;
            // that recipient is the address later expected in Delivered-To.
            sql("update parametro set json_email_remetente = '[{\"nome\":\"Dono\",\"email\":\"dono@loja.test\"}]', envia_email_encerramento_caixa = 1 where id_empresa = 1");
            // Reloads the session parameters so the screen sees the new settings; a false return
            // fails the test.
            assertTrue(SessaoController.carregarParametros());
            Thread.sleep(1500);
            Stage s = abrir("E-mail de encerramento");
            ListView<?> caixas = no(s, "lstCaixas");
            // The list must show at least one closed cash register before Enviar has something to
            // send.
            esperar(() -> !caixas.getItems().isEmpty(), "o caixa fechado do dia");
            clicar(s, "Enviar");
            esperar(() -> pasta.toFile().list().length > 0, "a mensagem no SMTP");
            Thread.sleep(500);
            // Read as ISO-8859-1 because that charset maps every byte to a character, so the raw
            // message decodes whatever its encoding; only the first file listed is checked.
            String msg = new String(Files.readAllBytes(pasta.toFile().listFiles()[0].toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(msg.contains("Delivered-To: dono@loja.test") && msg.contains("FECHAMENTO DO CAIXA DO DIA"), msg);
        } finally {
            // The server process is stopped and the saved values are restored even when an
            // assertion failed, and the parameters are then reloaded again.
            smtp.destroy();
            sql("update empresa set email_nfe = :p0, host_email = :p1, host_port = :p2, senha_email = :p3 where id_empresa = 1",
                    emp.get("email_nfe"), emp.get("host_email"), emp.get("host_port"), emp.get("senha_email"));
            sql("update parametro set json_email_remetente = :p0, envia_email_encerramento_caixa = :p1 where id_empresa = 1",
                    par.get("json_email_remetente"), par.get("envia_email_encerramento_caixa"));
            assertTrue(SessaoController.carregarParametros());
        }
    }

    @Test
    void taxaDeServicoNosParametros() throws Exception {
        Object antes = SessaoController.getCon().createQuery("select taxa_servico from parametro where id_empresa = 1").executeScalar(BigDecimal.class);
        try (Avisos avisos = new Avisos()) {
            Stage s = abrir("Taxa de serviço");
            TextField taxa = no(s, "txtTaxa");
            fx(() -> {
                // Typed with a decimal comma as a user would; the checks below expect it stored as
                // 12.5.
                taxa.setText("12,5");
                return null;
            });
            clicar(s, "Salvar");
            esperar(() -> !s.isShowing(), "a tela fechar");
            // compareTo ignores scale, so 12.5 or 12.50 coming back from the column both pass; the
            // table and the in-memory parametroEmpresaLogado must both hold the new value.
            assertEquals(0, new BigDecimal("12.5").compareTo(SessaoController.getCon().createQuery("select taxa_servico from parametro where id_empresa = 1").executeScalar(BigDecimal.class)));
            assertEquals(0, new BigDecimal("12.5").compareTo(SessaoController.parametroEmpresaLogado.getTaxa_servico()));
            // A second opening tries 150, outside the accepted 0 to 100 range, so Salvar must
            // refuse it instead of closing.
            Stage s2 = abrir("Taxa de serviço");
            fx(() -> {
                ((TextField) s2.getScene().lookup("#txtTaxa")).setText("150");
                return null;
            });
            clicar(s2, "Salvar");
            esperar(() -> avisos.textos().contains("O percentual deve estar entre 0 e 100!"), "a recusa");
        } finally {
            sql("update parametro set taxa_servico = :p0 where id_empresa = 1", antes);
        }
    }

    @Test
    void backupNaPaginaDoSg() throws Exception {
        // Bound to the loopback address on the fixed port 8080 because the screen builds its URL
        // with that port; create throws at once if another program holds it.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        // ServicosWeb answers every path from the resource folder it is given.
        web.createContext("/", new ServicosWeb(Paths.get(ServicosWeb.class.getResource("/standin/web").toURI())));
        web.start();
        String tipoSistema = SessaoController.tipoSistema;
        SessaoController.tipoSistema = "Produção"; // o BackupController pede http://...:8080//backup/
        try (Avisos avisos = new Avisos()) {
            Stage s = abrir("Backup");
            WebView w = no(s, "webview");
            // Waits for the loaded page's text rather than the load state, so a page that loads
            // without the backup confirmation keeps the wait going.
            esperar(() -> w.getEngine().getDocument() != null && w.getEngine().getDocument().getDocumentElement().getTextContent().contains("Backup do banco solicitado"), "a página de backup");
            // The screen closes itself after its countdown; nothing in the test closes it.
            esperar(() -> !s.isShowing(), "o fechamento após a contagem");
        } finally {
            // tipoSistema is restored and the server stopped before the second part, which needs
            // nothing listening.
            SessaoController.tipoSistema = tipoSistema;
            web.stop(0);
        }
        try (Avisos avisos = new Avisos()) {
            // With the server gone, a second press must end in a warning whose text mentions
            // Backup; any such text passes.
            Platform.runLater(botao("Backup")::fire);
            esperar(() -> avisos.textos().stream().anyMatch(t -> t != null && t.contains("Backup")), "o aviso de SG fora do ar");
        }
    }

    @Test
    void reabrirContaPreFechada() throws Exception {
        // A table and its order are inserted with id 9681, both in state Recebendo, so the reopen
        // list has a known entry; the order status goes in situcao and the table status in
        // situacao, as the two tables name them.
        sql("insert into pedido (id_pedido, id_empresa, situcao, dt_abertura, dt_fechamento, tipo_pedido) values (9681, 1, 'Recebendo', now(), now(), 'M')");
        sql("insert into mesa (id_mesa, numero_mesa, situacao, pedido_corrente, inativo, id_empresa) values (9681, '9681', 'Recebendo', 9681, 0, 1)");
        try (Avisos avisos = new Avisos()) {
            Stage s = abrir("Reabrir contas");
            ListView<com.obdanix.ECF.model.Mesa> contas = no(s, "lstContas");
            fx(() -> {
                // Selects the entry by table number; get() throws if the inserted table is not
                // listed.
                contas.getSelectionModel().select(contas.getItems().stream().filter(m -> m.getNumero_mesa().equals("9681")).findFirst().get());
                return null;
            });
            clicar(s, "Reabrir");
            esperar(() -> avisos.textos().contains("Conta 9681 reaberta!"), "o aviso");
            // Reopening must move the table to Aberta and its order to Aberto, and take the table
            // off the list.
            assertEquals("Aberta", SessaoController.getCon().createQuery("select situacao from mesa where id_mesa = 9681").executeScalar(String.class));
            assertEquals("Aberto", SessaoController.getCon().createQuery("select situcao from pedido where id_pedido = 9681").executeScalar(String.class));
            assertTrue(fx(() -> contas.getItems().stream().noneMatch(m -> m.getNumero_mesa().equals("9681"))));
        } finally {
            // The test rows are removed even if an assertion failed, mesa first since it refers to
            // the order through pedido_corrente.
            sql("delete from mesa where id_mesa = 9681");
            sql("delete from pedido where id_pedido = 9681");
        }
    }

    @Test
    void notaSerieDComOProdutoDaConsulta() throws Exception {
        // Inserted directly so the search finds a product with the known price 7.50.
        sql("insert into produto (id_produto, id_empresa, descricao, preco, custo, custo_medio, estoque, inativo, vende, evento, preco_balcao, preco_delivery) values (9681, 1, 'Produto 9681', 7.50, 1, 1, 0, 0, 1, 'Produto', 0, 0)");
        SessaoController.produtosPesquisados = null;
        try (Avisos avisos = new Avisos()) {
            Stage s = abrir("Nota série D");
            clicar(s, "Pesquisar produto");
            // The note number 9601 is what the final query and the cleanup use to find the saved
            // note.
            fx(() -> {
                ((TextField) s.getScene().lookup("#iptNumero")).setText("9601");
                // Enter na pesquisa entrega a primeira linha da lista à tela aberta
                TextField pesquisa = (TextField) Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().lookup("#iptPesquisa") != null)
                        .findFirst().get().getScene().lookup("#iptPesquisa");
                // Filled with the inserted product's description so it is the first row that Enter
                // delivers.
                pesquisa.setText("Produto 9681");
                pesquisa.fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", javafx.scene.input.KeyCode.ENTER, false, false, false, false));
                ((TextField) s.getScene().lookup("#iptQuantidade")).setText("2");
                return null;
            });
            // Adicionar adds the product with quantity 2 before Salvar stores the note, so the
            // items sum to 2 × 7.50 = 15.
            clicar(s, "Adicionar");
            clicar(s, "Salvar");
            esperar(() -> !s.isShowing(), "a tela fechar");
            assertEquals(0, new BigDecimal("15").compareTo(SessaoController.getCon().createQuery(
                    "select sum(i.valor_total) from nota_saida n join nota_saida_item i on i.id_nota_saida = n.id_nota_saida where n.serie = 'D' and n.numero = '9601'").executeScalar(BigDecimal.class)));
        } finally {
            // Items are deleted before their note and the product last, whatever the outcome.
            sql("delete from nota_saida_item where id_nota_saida in (select id_nota_saida from nota_saida where serie = 'D' and numero = '9601')");
            sql("delete from nota_saida where serie = 'D' and numero = '9601'");
            sql("delete from produto where id_produto = 9681");
        }
    }

    @Test
    void resumoDeVendasDoPeriodo() throws Exception {
        // One finished order on 2001-02-03 worth 30 for 2 people, with no discount, surcharge,
        // cover charge or delivery fee, so every total in the summary is predictable.
        sql("insert into pedido (id_pedido, id_empresa, situcao, dt_abertura, data_faturamento, tipo_pedido, total_pedido, numero_pessoas, desconto, acrescimo, couvert, taxa_entrega)"
                + " values (9682, 1, 'Finalizado', '2001-02-03', '2001-02-03 12:00:00', 'M', 30, 2, 0, 0, 0, 0)");
        try (Avisos avisos = new Avisos()) {
            Stage s = abrir("Resumo de vendas");
            fx(() -> {
                // Both ends of the period are set to the order's day.
                for (String d : new String[]{"#dtInicio", "#dtFim"}) {
                    ((javafx.scene.control.DatePicker) s.getScene().lookup(d)).setValue(java.time.LocalDate.of(2001, 2, 3));
                }
                return null;
            });
            // The snapshot is taken after the dates are set, so only the window Visualizar opens
            // counts as new.
            Set<Window> antes = abertas();
            clicar(s, "Visualizar");
            esperar(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && !antes.contains(w)), "o resumo");
            // The new window's scene root is cast straight to TextArea; any other root makes the
            // cast throw.
            String texto = fx(() -> ((javafx.scene.control.TextArea) Window.getWindows().stream().filter(w -> w.isShowing() && !antes.contains(w))
                    .findFirst().get().getScene().getRoot()).getText());
            // (?s) lets .* span lines; with 1 order, 2 people and 30,00 sold, the average ticket
            // is 30,00 / 1 = 30,00, and the R$ prefix is optional.
            assertTrue(texto.matches("(?s).*Contas +1\\n.*Pessoas +2\\n.*Total vendido +R?\\$? ?30,00\\n.*Ticket medio +R?\\$? ?30,00\\n.*"), texto);
        } finally {
            sql("delete from pedido where id_pedido = 9682");
        }
    }

    @Test
    void whatsappETeamviewerAvisamQuandoNaoAbrem() throws Exception {
        try (Avisos avisos = new Avisos()) {
            // On a machine where neither program can be started, each button must end in its own
            // warning; the fires are queued so the handlers run on the FX thread.
            Platform.runLater(botao("Suporte WhatsApp")::fire);
            esperar(() -> avisos.textos().contains("Não foi possível abrir o WhatsApp neste computador!"), "o aviso do WhatsApp");
            Platform.runLater(botao("TeamViewer")::fire);
            esperar(() -> avisos.textos().contains("Não foi encontrado o executável do Team Viewer!"), "o aviso do TeamViewer");
        }
    }

    @Test
    void correcaoNcmNaPaginaDoSg() throws Exception {
        // Port 0 lets the system choose a free port, which is then written into port_sg so the
        // screen's URL reaches this server.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", new ServicosWeb(Paths.get(ServicosWeb.class.getResource("/standin/web").toURI())));
        web.start();
        String porta = SessaoController.parametroLogado.getPort_sg();
        SessaoController.parametroLogado.setPort_sg("" + web.getAddress().getPort());
        try {
            // Called only to make sure janela exists and is showing, since it is passed as the
            // owner of the new window.
            botao("Sair");
            Set<Window> antes = abertas();
            // como a Home a abre (produtos com NCM fora do IBPT, em Produção)
            Platform.runLater(() -> Modulo.novaJanelaAnchorUNDecorated(getClass().getResource("/fxml/CorrecaoNCMFXML.fxml"), janela, null, true));
            esperar(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && !antes.contains(w)), "a correção de NCM");
            Stage s = fx(() -> (Stage) Window.getWindows().stream().filter(w -> w.isShowing() && !antes.contains(w)).findFirst().get());
            WebView w = no(s, "webview");
            esperar(() -> w.getEngine().getLoadWorker().getState() == javafx.concurrent.Worker.State.SUCCEEDED, "a página");
            assertEquals("http://127.0.0.1:" + web.getAddress().getPort() + "/ncm", fx(() -> w.getEngine().getLocation()));
            // The close control is any Labeled with the text X, not necessarily a button, so it
            // gets a MOUSE_CLICKED event instead of fire.
            Node x = fx(() -> todos(s.getScene().getRoot()).stream().filter(n -> n instanceof Labeled && "X".equals(((Labeled) n).getText())).findFirst().get());
            // A synthesized single primary-button click at 0,0 with primaryButtonDown set and no
            // pick result.
            Platform.runLater(() -> x.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
            esperar(() -> !s.isShowing(), "a correção fechar");
        } finally {
            // The previous port_sg goes back and the server stops even when a wait failed.
            SessaoController.parametroLogado.setPort_sg(porta);
            web.stop(0);
        }
    }
}
