/*
 * Tests the card (TEF) flows of the PDV in Produção against a local web service, with the pinpad
 * input and the TEF transaction record held in two plain files. A one-time setup starts the web
 * service, writes the TEF, printer and NFC-e settings and loads the session parameters twice, once
 * with the second database enabled. It also points the TEF client at the files through system
 * properties. Each test seeds its rows under the fixed id 9701 or records a transaction through
 * the session TEF. It drives the FXML screens on the FX thread and reads dialogs, printed output
 * from the print queue and database counts. After each test the windows are closed and every
 * seeded row is deleted in foreign-key order from both databases.
 */
package com.obdanix.controller;

import static com.obdanix.controller.InicioPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNfeProc;
import br.com.swconsultoria.nfe.util.XmlNfeUtil;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXToggleButton;
import com.obdanix.ECF.Pojo.ConfiguracaoTEF;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Transacao_tef;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.app.MainApp;
import com.obdanix.conexao.Conexao;
import com.obdanix.nfce.NFCEUtil;
import com.obdanix.paf.util.TefUtil;
import com.rallato.cappta.RetornoAprovado;
import com.rallato.cappta.services.enums.TipoInformacao;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.ini4j.Ini;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sql2o.Connection;
import org.testfx.api.FxToolkit;

import standin.web.ServicosWeb;

/**
 * TEF pelo Cappta no PDV em Produção (com a rede: o web service do SG no stand-in em loopback):
 * pagamento no fechamento da conta (RecebimentoTefFXML), lista de transações, cancelamento,
 * reimpressões e CPF/telefone no pinpad. O pinpad e o registro de transações do Cappta são os
 * arquivos do stand-in (br.com.cappta.gpplus.ClienteCappta).
 */
public class TefTest {

    /**
     * One id for the payment form, cash register, order and table; the cleanup deletes by it, so
     * it must not collide with existing data.
     */
    static final int ID = 9701;
    static final String VISA = "4111111111111111";
    static HttpServer web;
    /**
     * Each line written to pinpad is the next input the TEF reads, such as a card number, CPF or
     * phone. log holds one semicolon-separated record per transaction, starting with its control
     * number.
     */
    static Path pinpad = Paths.get("tef-pinpad.txt"), log = Paths.get("tef-transacoes.txt");

    @BeforeAll
    static void sessao() throws Exception {
        // Bound to loopback on a free port; the port is then written as port_sg so the session
        // talks to this server.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", new ServicosWeb(Paths.get(ServicosWeb.class.getResource("/standin/web").toURI())));
        web.start();
        configurar("Caixa", false, "Configuracoes", "url_sg", "127.0.0.1", "Configuracoes", "port_sg", "" + web.getAddress().getPort());
        // The TEF settings file is created anew and marked active with a CNPJ, PDV number and key
        // before it is stored, so the session loads an active TEF.
        Ini tef = CarregarParametrosTest.novo(ControllerUtils.dirTEF);
        ConfiguracaoTEF t = new ConfiguracaoTEF(tef);
        t.setAtivo(true);
        t.setCnpj("34128756000132");
        t.setPdv("7");
        t.setChave("0123456789abcdef0123456789ABCDEF");
        t.store(tef);
        Ini imp = CarregarParametrosTest.novo(ControllerUtils.dirImpressoras);
        // The default thermal printer and the NFC-e printer both go to the FilaCups.BAR queue,
        // which FilaCups reads back in the print checks.
        imp.put("Termicas", "Impressora Padrão", FilaCups.BAR);
        imp.put("TipoImpressao", "tipoImpressaoImpressora Padrão", "1");
        imp.store();
        Ini nfce = new Ini(new File(ControllerUtils.dirNFCe));
        nfce.put("Configuracao", "impressora", FilaCups.BAR);
        nfce.store();
        // The transaction record starts empty for the class; recusadoEPendenteNaoGravam still
        // compares line counts, since other tests add lines.
        Files.deleteIfExists(log);
        // The three properties point the TEF client at the pinpad file, the record file and the
        // administrative password used in the cancellation tests.
        System.setProperty("cappta.pinpad", pinpad.toString());
        System.setProperty("cappta.transacoes", log.toString());
        System.setProperty("cappta.senhaAdministrativa", "2468");
        // Produção, como o MainApp no Windows; os dados seguros (segundo banco) só para esta sessão
        SessaoController.tipoSistema = "Produção";
        // The first load runs with dados_seguros off; the second runs with it on so the session
        // also opens the second database.
        assertTrue(SessaoController.carregarParametros());
        banco(false, "update empresa set dados_seguros = 1 where id_empresa = 1");
        try {
            assertTrue(SessaoController.carregarParametros());
        } finally {
            // The flag goes back to 0 in finally, so the database is not left in that state even
            // when the load fails.
            banco(false, "update empresa set dados_seguros = 0 where id_empresa = 1");
        }
        SessaoController.usuarioCorrente = SessaoController.defaultDao.usuarioService.getByID(1, new Usuario());
        SessaoController.ecf = null;
        FxToolkit.registerPrimaryStage();
    }

    @AfterAll
    static void fim() throws Exception {
        // Restores the default system type and clears the cached payment forms so later test
        // classes reload them.
        SessaoController.tipoSistema = "Homologação";
        SessaoController.formas = null;
        for (String p : new String[]{"pinpad", "transacoes", "senhaAdministrativa"}) {
            System.clearProperty("cappta." + p);
        }
        web.stop(0);
    }

    @AfterEach
    void limpar() throws Exception {
        // Windows are closed first so no open screen is still using the rows about to be deleted.
        fecharJanelas();
        // as cópias do segundo banco levam os ids do principal
        String adm = "(" + ids("administradora", "'CAPPTA'") + ")", band = "(" + ids("bandeira", "'VISA', 'MASTERCARD'") + ")";
        // resultado goes first because it points at pedido_recebimento rows, which are removed
        // further down.
        banco(false, "delete from resultado where id_pedido_recebimento in (select id_pedido_recebimento from pedido_recebimento where id_pedido = " + ID + ")");
        for (boolean ref : new boolean[]{false, true}) {
            // Link tables are cleared before administradora and bandeira in each database.
            banco(ref, "delete from administradora_bandeira where id_administradora in " + adm + " or id_bandeira in " + band);
            banco(ref, "delete from administradora_tipo where id_administradora in " + adm);
            banco(ref, "delete from administradora where nome = 'CAPPTA'");
            banco(ref, "delete from cliente where nome = 'CAPPTA'");
            banco(ref, "delete from bandeira where nome in ('VISA', 'MASTERCARD')");
        }
        // Rows that carry id_pedido are removed before the order, table, cash register and payment
        // form they belong to.
        for (String t : new String[]{"transacao_tef", "pedido_recebimento", "pedido_item", "caixa_item", "movimento_cartao"}) {
            banco(false, "delete from " + t + " where id_pedido = " + ID);
        }
        for (String t : new String[]{"pedido", "mesa", "caixa", "forma_quitacao"}) {
            banco(false, "delete from " + t + " where id_" + t + " = " + ID);
        }
    }

    /** Os ids (no banco principal) da tabela com os nomes dados, separados por vírgula. */
    static String ids(String tabela, String nomes) {
        try (Connection c = Conexao.getSql2o().open()) {
            List<Integer> l = c.createQuery("select id_" + tabela + " from " + tabela + " where nome in (" + nomes + ")").executeScalarList(Integer.class);
            // An empty list becomes "0" so that "in (0)" stays valid SQL; a list [3, 7] becomes
            // "3, 7".
            return l.isEmpty() ? "0" : l.toString().replaceAll("[\\[\\]]", "");
        }
    }

    static void banco(boolean referencia, String sql) {
        // referencia selects the second (Homologação) connection instead of the main one; each
        // call opens and closes its own connection.
        try (Connection c = (referencia ? Conexao.getSql2oHomologacao() : Conexao.getSql2o()).open()) {
            c.createQuery(sql).executeUpdate();
        }
    }

    static Object valor(boolean referencia, String sql) {
        try (Connection c = (referencia ? Conexao.getSql2oHomologacao() : Conexao.getSql2o()).open()) {
            // Returns whatever type the driver gives; callers cast through Number or compare it to
            // a String or Boolean.
            return c.createQuery(sql).executeScalar();
        }
    }

    /** Mesa 9701 com a conta de 80,00 (um item), o caixa aberto e a forma Cartão de Crédito. */
    static FechamentoContaController fechamento() throws Exception {
        // The bill is one item of 2 x 40,00 = 80,00, which matches the order and table totals.
        banco(false, "insert into forma_quitacao (id_forma_quitacao, descricao, forma, usar, usado_ecf, id_empresa) values (" + ID + ", 'Cartão TEF', 'CC', 'A', 1, 1)");
        banco(false, "insert into caixa (id_caixa, id_empresa, id_usuario, dt_caixa, hora_abertura, terminal, situacao, tipo) values (" + ID + ", 1, 1, now(), '08:00', '3', 'Aberto', 'Conferido')");
        banco(false, "insert into pedido (id_pedido, id_empresa, id_mesa, id_cliente, id_usuario, tipo_pedido, situcao, numero_pessoas, dt_abertura, total_pedido, valor_recebido,"
                + " desconto, acrescimo, desconto_promocional, taxa_servico, couvert, taxa_entrega) values (" + ID + ", 1, " + ID + ", 1, 1, 'M', 'Aberto', 1, now(), 80, 0, 0, 0, 0, 0, 0, 0)");
        banco(false, "insert into pedido_item (id_pedido, id_produto, id_usuario, produto, quantidade, preco, total, custo_total, desconto_unitario, taxa_servico_valor,"
                + " incide_taxa_servico, situacao, dt_pedido) values (" + ID + ", 1, 1, 'Picanha', 2, 40, 80, 0, 0, 0, 0, 'Registrado', now())");
        banco(false, "insert into mesa (id_mesa, id_empresa, numero_mesa, situacao, pedido_corrente, valor_total, inativo) values (" + ID + ", 1, '97', 'Recebendo', " + ID + ", 80, 0)");
        // The session's current cash register, table and order are loaded from the rows just
        // inserted, so the closing screen works on this bill.
        SessaoController.caixaCorrente = SessaoController.defaultDao.caixaService.getByID(ID, new Caixa());
        SessaoController.mesaCorrente = SessaoController.defaultDao.mesaService.getByID(ID, new Mesa());
        SessaoController.pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(ID, new Pedido());
        // Clearing the cached forms makes the screen reload them and see the new card form.
        SessaoController.formas = null;
        // The FXML is loaded and shown on the FX thread, and the controller is returned to the
        // test thread.
        return fx(() -> {
            FXMLLoader l = new FXMLLoader(MainApp.class.getResource("/fxml/FechamentoContaFXML.fxml"));
            Parent p = l.load();
            Stage s = new Stage();
            s.setScene(new Scene(p, 1200, 700));
            s.show();
            return (FechamentoContaController) l.getController();
        });
    }

    /** O cartão na forma de pagamento, como o botão da forma na tela de fechamento. */
    static void pagarComTef(FechamentoContaController fc, String valor, boolean credito, String... pinpadLinhas) throws Exception {
        Forma_quitacao cc = SessaoController.defaultDao.formasQuitacaoService.getByID(ID, new Forma_quitacao());
        // Posted with runLater because the payment action opens the TEF screen and may wait on it;
        // the test then polls for that screen's value field.
        Platform.runLater(() -> fc.acaoRecebimento(cc));
        esperar(() -> janelaCom("iptValor") != null, "RecebimentoTefFXML");
        confirmar(valor, credito, pinpadLinhas);
    }

    static void confirmar(String valor, boolean credito, String... pinpadLinhas) throws Exception {
        // The pinpad lines are written before confirming, so the TEF finds them when it reads the
        // card.
        Files.write(pinpad, List.of(pinpadLinhas));
        fx(() -> {
            Scene s = janelaCom("iptValor");
            ((JFXTextField) s.lookup("#iptValor")).setText(valor);
            ((JFXToggleButton) s.lookup("#cbCreditoDebito")).setSelected(credito);
            ((JFXButton) s.lookup("#btnConfirmar")).fire();
            return null;
        });
    }

    static Scene janelaCom(String id) {
        for (Window w : Window.getWindows()) {
            // Returns the first showing window whose scene has a node with that id, or null when
            // none is open yet.
            if (w.isShowing() && w.getScene() != null && w.getScene().lookup("#" + id) != null) {
                return w.getScene();
            }
        }
        return null;
    }

    /** Espera um texto (aviso, notificação ou rótulo) numa das janelas abertas. */
    static void mostrado(String trecho) throws Exception {
        esperar(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene() != null && contem(w.getScene().getRoot(), trecho)), trecho);
    }

    static boolean contem(Node n, String trecho) {
        // String.valueOf turns a null text into "null", so unlabelled nodes never throw here.
        if ((n instanceof Labeled && String.valueOf(((Labeled) n).getText()).contains(trecho))
                || (n instanceof Text && String.valueOf(((Text) n).getText()).contains(trecho))) {
            return true;
        }
        return n instanceof Parent && ((Parent) n).getChildrenUnmodifiable().stream().anyMatch(c -> contem(c, trecho));
    }

    /** Responde o diálogo aberto como o usuário: a senha no campo, se ele tiver um, e OK. Devolve o texto. */
    static String responder(String senha) throws Exception {
        // Waits for any dialog, fills the password field only if it has one, and reads the content
        // text before OK closes it.
        esperar(() -> dialogo() != null, "diálogo");
        return fx(() -> {
            DialogPane d = dialogo();
            Node campo = d.lookup(".password-field");
            if (campo != null) {
                ((PasswordField) campo).setText(senha);
            }
            String texto = d.getContentText();
            ((Button) d.lookupButton(ButtonType.OK)).fire();
            return texto;
        });
    }

    static DialogPane dialogo() {
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null);
    }

    static long pedidoConta(String tabela) {
        // The count is read through Number because the scalar type depends on the driver.
        return ((Number) valor(false, "select count(*) from " + tabela + " where id_pedido = " + ID)).longValue();
    }

    /** Job: crédito aprovado no fechamento grava a transação, cria administradora/bandeira nos dois bancos e imprime os comprovantes com a NFC-e. */
    @Test
    void pagamentoAprovadoNoFechamento() throws Exception {
        FechamentoContaController fc = fechamento();
        FilaCups fila = new FilaCups(FilaCups.BAR);
        // Pays 30,00 of the 80,00 bill on credit with the VISA card.
        pagarComTef(fc, "30,00", true, VISA);
        esperar(() -> pedidoConta("pedido_recebimento") == 1, "recebimento");
        List<String> linhas = Files.readAllLines(log);
        // The control number is the first field of the last record, which is this payment.
        String controle = linhas.get(linhas.size() - 1).split(";")[0];
        assertEquals(1L, ((Number) valor(false, "select count(*) from transacao_tef where id_pedido = " + ID + " and numero_controle = '" + controle
                + "' and valor = 30 and bandeira = 'VISA' and cancelado = 0 and comprovante_completo like '%VIA CLIENTE%' and comprovante_loja like '%VIA ESTABELECIMENTO%'")).longValue());
        assertEquals(controle, valor(false, "select numero_controle_tef from pedido_recebimento where status = 'Recebido' and id_administradora is not null and id_pedido = " + ID));
        String adm = ids("administradora", "'CAPPTA'"), band = ids("bandeira", "'VISA'");
        for (boolean ref : new boolean[]{false, true}) {
            // concat_ws joins five counts into one string: one CAPPTA administradora, one CAPPTA
            // card client, one VISA brand, two administradora_tipo rows and one brand link with a
            // 30-day term. The same string is expected in both databases.
            assertEquals("1 1 1 2 1", valor(ref, "select concat_ws(' ', (select count(*) from administradora where nome = 'CAPPTA'), (select count(*) from cliente where nome = 'CAPPTA' and cartao = 1),"
                    + " (select count(*) from bandeira where nome = 'VISA'), (select count(*) from administradora_tipo where id_administradora = " + adm + "),"
                    + " (select count(*) from administradora_bandeira where id_administradora = " + adm + " and id_bandeira = " + band + " and prazo = 30))"), "banco de referência: " + ref);
        }
        // a NFC-e autorizada é impressa com os comprovantes do TEF do pedido
        Pedido p = SessaoController.defaultDao.pedidoService.getByID(ID, new Pedido());
        String xml = ImpressaoDanfeTest.nota("1");
        NFCEUtil.ImprimirNFCe("https://nfce.example/qrcode", "https://nfce.example/consulta", XmlNfeUtil.xmlToObject(xml, TNfeProc.class), p, List.of(), xml, true);
        // The next nine entries of the print queue are joined so the receipt text can be matched
        // as a whole.
        String impresso = String.join("", fila.novos(9));
        // (?s) lets .* cross line breaks; the client copy must come before the store copy, each
        // with this control number.
        assertTrue(impresso.matches("(?s).*VIA CLIENTE.*CONTROLE: " + controle + ".*VIA ESTABELECIMENTO.*CONTROLE: " + controle + ".*"), impresso);
    }

    /** A transação do pedido já recebida, escolhida de novo na lista da tela do TEF, não é recebida outra vez. */
    @Test
    void transacaoJaRecebida() throws Exception {
        FechamentoContaController fc = fechamento();
        pagarComTef(fc, "30,00", true, VISA);
        esperar(() -> pedidoConta("pedido_recebimento") == 1, "recebimento");
        // The screen must be closed and the payment flag cleared, otherwise a second payment
        // action could not open the screen again.
        esperar(() -> janelaCom("iptValor") == null && !FechamentoContaController.recebimentoEmAndamento, "fim do recebimento");
        Forma_quitacao cc = SessaoController.defaultDao.formasQuitacaoService.getByID(ID, new Forma_quitacao());
        Platform.runLater(() -> fc.acaoRecebimento(cc));
        esperar(() -> janelaCom("tblTransacoes") != null, "RecebimentoTefFXML");
        Button usar = fx(() -> {
            @SuppressWarnings("unchecked")
            TableView<Transacao_tef> tbl = (TableView<Transacao_tef>) janelaCom("tblTransacoes").lookup("#tblTransacoes");
            // Row 0 of the selection column holds the Button that picks that transaction.
            return (Button) tbl.getColumns().stream().filter(c -> "colSelecao".equals(c.getId())).findFirst().get().getCellData(0);
        });
        Platform.runLater(usar::fire);
        assertEquals("Esta transação já foi recebida!", responder(""));
        // The pause gives a wrongly accepted second payment time to be written before the count is
        // checked.
        Thread.sleep(1000);
        assertEquals(1, pedidoConta("pedido_recebimento"));
    }

    /** Recusado (emissor) e pendente (pinpad ocupado) dão a mensagem do Cappta e nada gravam; fechar a tela libera o fechamento. */
    @Test
    void recusadoEPendenteNaoGravam() throws Exception {
        FechamentoContaController fc = fechamento();
        // Baseline number of records, since earlier tests may already have written some.
        long antes = Files.exists(log) ? Files.readAllLines(log).size() : 0;
        // This amount with VISA is expected to be declined by the issuer, and the screen stays
        // open for a new try.
        pagarComTef(fc, "10,51", true, VISA);
        mostrado("Transação negada pelo emissor.");
        // Debit with the other card is expected to be rejected as not enabled for debit.
        confirmar("20,00", false, "378282246310005");
        mostrado("Cartão não habilitado para débito.");

        // outra operação no pinpad (o cliente ainda digitando o CPF) deixa o pagamento pendente
        Files.deleteIfExists(pinpad);
        // The pinpad path becomes a named pipe, so the CPF read started below blocks on it and
        // keeps a pinpad operation in progress.
        assertEquals(0, new ProcessBuilder("mkfifo", pinpad.toString()).start().waitFor());
        Thread cpf = new Thread(() -> SessaoController.tef.dadosPinPad(TipoInformacao.CPF));
        cpf.start();
        // The pause lets the CPF thread start its read before payment is confirmed.
        Thread.sleep(500);
        fx(() -> {
            ((JFXButton) janelaCom("iptValor").lookup("#btnConfirmar")).fire();
            return null;
        });
        mostrado("Existe uma operação em andamento no pinpad.");
        // Writing to the pipe feeds the waiting CPF read, so that thread can finish before the
        // join times out after 10 s.
        Files.write(pinpad, List.of("52998224725"));
        Files.readAllBytes(pinpad);
        cpf.join(10000);
        // Removing the pipe lets later writes create a normal file again.
        Files.delete(pinpad);

        // Neither the declined, rejected nor pending attempts added a record, a TEF row or a
        // payment.
        assertEquals(antes, Files.exists(log) ? Files.readAllLines(log).size() : 0);
        assertEquals(0, pedidoConta("transacao_tef") + pedidoConta("pedido_recebimento"));
        // The flag is set by hand so the test can see that the cancel button on the TEF screen
        // clears it.
        FechamentoContaController.recebimentoEmAndamento = true;
        fx(() -> {
            ((JFXButton) janelaCom("iptValor").lookup(".btn-danger")).fire();
            return null;
        });
        assertFalse(FechamentoContaController.recebimentoEmAndamento);
    }

    /** Uma venda de débito aprovada pelo Cappta (pinpad com o cartão dado) e gravada como o recebimento a grava. */
    static Transacao_tef transacao(String cartao, String valor) throws Exception {
        Files.write(pinpad, List.of(cartao));
        // The cast fails the test if the TEF returns anything other than an approval; amount,
        // order and company are then set before the insert, as the payment screen does.
        Transacao_tef tt = new Transacao_tef((RetornoAprovado) SessaoController.tef.pagarDebito(new BigDecimal(valor)));
        tt.setValor(new BigDecimal(valor));
        tt.setId_pedido(ID);
        tt.setId_empresa(1);
        return SessaoController.defaultDao.transacaoTefService.insert(tt);
    }

    @SuppressWarnings("unchecked")
    static TableView<Transacao_tef> transacoesTef() throws Exception {
        fx(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(FXMLLoader.load(MainApp.class.getResource("/fxml/TransacaoTEFFXML.fxml"))));
            s.show();
            return null;
        });
        // Looked up after fx returns, so the window is already showing.
        return (TableView<Transacao_tef>) janelaCom("tblTransacoes").lookup("#tblTransacoes");
    }

    static void naLinha(TableView<Transacao_tef> tbl, Transacao_tef tt, int botao) throws Exception {
        Button b = fx(() -> {
            // The row is found by transaction id; if it is not listed, indexOf gives -1 and
            // reading that cell fails.
            int i = tbl.getItems().stream().map(Transacao_tef::getId_transacao_tef).collect(Collectors.toList()).indexOf(tt.getId_transacao_tef());
            @SuppressWarnings("unchecked")
            TableColumn<Transacao_tef, HBox> acoes = (TableColumn<Transacao_tef, HBox>) tbl.getColumns().stream().filter(c -> "colAcoes".equals(c.getId())).findFirst().get();
            // botao is the position in the actions box: these tests use 0 for cancel and 1 for the
            // receipt details.
            return (Button) acoes.getCellData(i).getChildren().get(botao);
        });
        // Posted rather than run through fx because the action opens dialogs that wait for an
        // answer.
        Platform.runLater(b::fire);
    }

    static boolean listada(TableView<Transacao_tef> tbl, Transacao_tef tt) {
        return tbl.getItems().stream().anyMatch(t -> t.getId_transacao_tef().equals(tt.getId_transacao_tef()));
    }

    static String registro(Transacao_tef tt) throws Exception {
        // The record is the line that starts with the control number and a semicolon; get fails if
        // it was never written.
        return Files.readAllLines(log).stream().filter(l -> l.startsWith(tt.getNumero_controle() + ";")).findFirst().get();
    }

    /** Aciona o botão como o clique (a janela que ele abre espera fechar, como no programa). */
    static void fire(String id) throws Exception {
        // Takes a CSS selector such as "#btnSair" and returns the first match in any showing
        // window.
        ButtonBase b = fx(() -> (ButtonBase) Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null && w.getScene().lookup(id) != null)
                .map(w -> w.getScene().lookup(id)).findFirst().orElse(null));
        assertNotNull(b, id);
        Platform.runLater(b::fire);
        // An empty fx call returns only after the queued fire has run, or after the window it
        // opened has started its own event loop.
        fx(() -> null);
    }

    /** Job: a lista (últimas 30, por data de autorização) e o cancelamento com a senha do TEF. */
    @Test
    void listaECancelamento() throws Exception {
        Transacao_tef tt = transacao("5555555555554444", "42.00");
        TableView<Transacao_tef> tbl = transacoesTef();
        assertTrue(listada(tbl, tt));
        DatePicker data = (DatePicker) janelaCom("iptData").lookup("#iptData");
        fx(() -> {
            // Searching from the day before leaves out a transaction made today, and searching
            // today brings it back.
            data.setValue(LocalDate.now().minusDays(1));
            ((ButtonBase) janelaCom("iptData").lookup("#btnPesquisar")).fire();
            return null;
        });
        assertFalse(listada(tbl, tt));
        fx(() -> {
            data.setValue(LocalDate.now());
            ((ButtonBase) janelaCom("iptData").lookup("#btnPesquisar")).fire();
            return null;
        });
        assertTrue(listada(tbl, tt));

        naLinha(tbl, tt, 0);
        // The first dialog asks for the TEF administrative password; the second shows the result.
        responder("2468");
        assertEquals("Transação cancelada com sucesso!", responder(""));
        esperar(() -> ((Number) valor(false, "select count(*) from transacao_tef where cancelado = 1 and data_cancelamento is not null and id_transacao_tef = " + tt.getId_transacao_tef())).longValue() == 1, "cancelado");
        // The fifteenth field of the record (index 14) is the cancelled flag, "1" after the
        // cancellation.
        assertEquals("1", registro(tt).split(";")[14]);
    }

    /** Jobs: reimpressão do comprovante gravado (vias cliente e loja) e pelo TEF (por número de controle ou a última). */
    @Test
    void reimpressoes() throws Exception {
        Transacao_tef primeira = transacao("5555555555554444", "42.00"), ultima = transacao("4111111111111111", "17.90");
        TableView<Transacao_tef> tbl = transacoesTef();
        FilaCups fila = new FilaCups(FilaCups.BAR);
        naLinha(tbl, primeira, 1);
        mostrado(primeira.getNumero_autorizacao());
        fire("#btnViaCliente");
        // Of the three new queue entries for each copy, the middle one is compared with the stored
        // receipt.
        assertEquals(primeira.getComprovante_completo(), fila.novos(3).get(1));
        fire("#btnViaLoja");
        assertEquals(primeira.getComprovante_loja(), fila.novos(3).get(1));
        fire("#btnSair");

        fire("#btnReimprimir");
        esperar(() -> janelaCom("iptControle") != null, "ReimpressaoTEFFXML");
        fx(() -> {
            ((JFXTextField) janelaCom("iptControle").lookup("#iptControle")).setText(primeira.getNumero_controle());
            return null;
        });
        // With the store option ticked, only the store copy of the transaction with the given
        // control number should print.
        fire("#ckLoja");
        fire("#btnConfirmar");
        String loja = String.join("", fila.novos(2)); // texto e corte
        assertTrue(loja.contains("VIA ESTABELECIMENTO") && loja.contains("CONTROLE: " + primeira.getNumero_controle()) && !loja.contains("VIA CLIENTE"), loja);
        // The last-coupon and all-copies options print both copies of the latest transaction, here
        // the 17,90 one.
        fire("#ckUltimoCupom");
        fire("#ckTodas");
        fire("#btnConfirmar");
        String todas = String.join("", fila.novos(4));
        assertTrue(todas.matches("(?s).*VIA CLIENTE.*CONTROLE: " + ultima.getNumero_controle() + ".*VIA ESTABELECIMENTO.*"), todas);
    }

    /** Cancelamento recusado pelo Cappta (senha errada, já cancelada) não marca a transação; o TefUtil dos estornos cancela com a senha. */
    @Test
    void cancelamentoRecusado() throws Exception {
        Transacao_tef tt = transacao("5555555555554444", "42.00");
        TableView<Transacao_tef> tbl = transacoesTef();
        naLinha(tbl, tt, 0);
        // A wrong password makes the TEF refuse, and the row must stay uncancelled.
        responder("1357");
        assertEquals("Transação não cancelada pelo motivo\nSenha administrativa inválida.", responder(""));
        assertEquals(false, valor(false, "select cancelado from transacao_tef where id_transacao_tef = " + tt.getId_transacao_tef()));

        // Run off the FX thread because cancelaTef opens the password dialog and waits for it,
        // which the test then answers.
        CompletableFuture<Boolean> estorno = CompletableFuture.supplyAsync(() -> TefUtil.cancelaTef(tt, null, null));
        responder("2468");
        assertTrue(estorno.get(30, TimeUnit.SECONDS));
        assertEquals(true, valor(false, "select cancelado from transacao_tef where id_transacao_tef = " + tt.getId_transacao_tef()));
        // The second call returns true with the row already cancelled, and no password dialog is
        // answered.
        assertTrue(TefUtil.cancelaTef(tt, null, null)); // já cancelada: não volta ao TEF

        // Through the list, the TEF itself now reports the transaction as already cancelled.
        naLinha(tbl, tt, 0);
        responder("2468");
        assertEquals("Transação não cancelada pelo motivo\nTransação já cancelada.", responder(""));
    }

    /** Job: CPF e telefone do cliente digitados no pinpad (cadastro de cliente); cancelado no pinpad dá o aviso. */
    @Test
    void dadosDoClienteNoPinpad() throws Exception {
        // o campo CPF aparece com o parâmetro da empresa (cadastrado no SG) "usa CPF no cadastro"
        SessaoController.parametroEmpresaLogado.setUsa_cpf_cadastro_paf(true);
        try {
            fx(() -> {
                Stage s = new Stage();
                s.setScene(new Scene(FXMLLoader.load(MainApp.class.getResource("/fxml/CadastroClienteFXML.fxml"))));
                s.show();
                return null;
            });
        } finally {
            SessaoController.parametroEmpresaLogado.setUsa_cpf_cadastro_paf(false);
        }
        // Two pinpad lines: the CPF for the first capture and the phone for the second.
        Files.write(pinpad, List.of("529.982.247-25", "31 99999 4444"));
        fire("#btnCapturaTEF");
        // The CPF lands in the field named txtCNPJ, in the same format it was typed.
        esperar(() -> "529.982.247-25".equals(((TextField) janelaCom("txtCNPJ").lookup("#txtCNPJ")).getText()), "CPF");
        fire("#btnCapturaTEFFone");
        // Only digits are compared because the phone field applies its own mask.
        esperar(() -> "31999994444".equals(((TextField) janelaCom("txtFone").lookup("#txtFone")).getText().replaceAll("\\D", "")), "telefone"); // na máscara do campo
        // A third capture, after both lines were used, is expected to end as cancelled on the
        // pinpad, which shows a warning.
        fire("#btnCapturaTEFFone");
        assertEquals("Operação cancelada pelo pinpad.", responder(""));
    }
}
