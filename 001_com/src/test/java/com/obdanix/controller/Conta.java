/*
 * Sets up, on a real database and a live JavaFX stage, a table bill ready to be closed at the
 * cashier, and gives the tests helpers to drive the closing screen as a user would. sessao runs
 * first: it turns the terminal into a Caixa, loads the session, clears old rows and inserts
 * fixed-id rows. abrir loads those rows into SessaoController and opens the screen. UI helpers
 * search every showing window and fire buttons through Platform.runLater without waiting, since
 * modal dialogs block until Dialogos answers them. Database checks use a separate connection and
 * poll until the expected value appears.
 */
package com.obdanix.controller;

import static com.obdanix.controller.FilaCups.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.OFile;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.paf.util.Modulo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A conta de uma mesa no fechamento, como o caixa a recebe: a sessão de um terminal Caixa depois
 * do Splash e do Login (licença à parte), o caixa aberto do usuário, a mesa 97 com o pedido 9700
 * (2 × Picanha 50,00 com taxa de 10%, 3 × Chopp 10,00 sem taxa: 140,00), as formas de recebimento
 * 9701–9708, a tela aberta por Modulo.toFechamentoConta e os diálogos respondidos como o usuário.
 */
class Conta {

    /**
     * Shared id of the cash register, table and order rows that sessao inserts and limpar deletes.
     */
    static final int ID = 9700;
    /**
     * Controller of the screen opened by the most recent abrir call; null until abrir has run.
     */
    static FechamentoContaController fcc;

    static void sessao() throws Exception {
        FilaCups.sessao("0", "0");
        assertTrue(OFile.carregaINI());
        // Switches tipoECF to Caixa and saves before carregarParametros, so the loaded session is
        // that of a cashier terminal.
        OFile.iniConfig.put("Terminal", "tipoECF", "Caixa");
        OFile.iniConfig.store();
        assertTrue(OFile.salvaINI());
        OFile.iniConfig = null;
        assertTrue(SessaoController.carregarParametros());
        SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByID(1, new Acesso());
        // Clearing SessaoController.formas drops any payment form list kept from before the
        // 9701–9708 rows exist.
        SessaoController.formas = null;
        // limpar runs before the inserts so that rows left by a run that stopped midway cannot
        // collide with the fixed primary keys.
        limpar();
        sql("insert into caixa (id_caixa, id_empresa, id_usuario, dt_caixa, situacao, tipo, total_entradas, total_saidas, saldo, troco_abertura) values (9700, 1, 1, now(), 'Aberto', 'Normal', 0, 0, 0, 0)");
        // The Picanha costs 50 and has incide_taxa_servico 1. The Chopp costs 10 and has no
        // service fee.
        sql("insert into produto (id_produto, id_empresa, descricao, preco, custo, custo_medio, evento, incide_taxa_servico, permite_venda_fracionada, promocional, estoque, inativo) values "
                + "(9701, 1, 'Picanha 9701', 50, 20, 20, 'Normal', 1, 0, 0, 10, 0), (9702, 1, 'Chopp 9702', 10, 3, 3, 'Normal', 0, 0, 0, 10, 0)");
        sql("insert into mesa (id_mesa, id_empresa, numero_mesa, situacao, pedido_corrente, valor_total, inativo, reserva) values (9700, 1, '97', 'Ocupada', 9700, 140, 0, 0)");
        // The order totals 140 = 2 × 50 + 3 × 10, with taxa_servico 10 and nothing received yet.
        // The table row's valor_total of 140 matches.
        sql("insert into pedido (id_pedido, id_empresa, id_mesa, id_cliente, id_usuario, tipo_pedido, situcao, numero_pessoas, dt_abertura, total_pedido, valor_recebido, valor_troco, "
                + "desconto, desconto_promocional, acrescimo, taxa_servico, couvert, taxa_entrega) values (9700, 1, 9700, 1, 1, 'M', 'Aberto', 2, now(), 140, 0, 0, 0, 0, 0, 10, 0, 0)");
        // Only the Picanha line carries a fee value: 10% of its 100 gives taxa_servico_valor 10.
        sql("insert into pedido_item (id_pedido, id_produto, produto, quantidade, quantidade_cancelada, qnt_transferida, preco, total, custo, desconto_unitario, situacao, mensagem, evento, "
                + "incide_taxa_servico, taxa_servico_valor, item_promocional) values "
                + "(9700, 9701, 'Picanha 9701', 2, 0, 0, 50, 100, 20, 0, 'Registrado', '', 'Normal', 1, 10, 0), "
                + "(9700, 9702, 'Chopp 9702', 3, 0, 0, 10, 30, 3, 0, 'Registrado', '', 'Normal', 0, 0, 0)");
        // Eight payment forms with distinct descriptions, which botaoForma matches by the label
        // text on each button.
        sql("insert into forma_quitacao (id_forma_quitacao, descricao, forma, usar, usado_ecf, recebe_rapido, atalho, id_empresa, id_plano_contas) values "
                + "(9701, 'Cartão Crédito', 'CC', 'A', 1, 0, '', 1, 9701), (9702, 'Cartão Débito', 'CD', 'A', 1, 0, '', 1, 9701), (9703, 'Cheque', 'CH', 'A', 1, 0, '', 1, 9702), "
                + "(9704, 'Notinha', 'N', 'A', 1, 0, '', 1, 9702), (9705, 'Vale', 'V', 'A', 1, 0, '', 1, 9703), (9706, 'Crédito', 'CR', 'A', 1, 0, '', 1, 9702), "
                + "(9707, 'Cortesia', 'CO', 'A', 1, 0, '', 1, 9704), (9708, 'Pix', 'PX', 'A', 1, 0, '', 1, 9702)");
    }

    static void limpar() {
        // Deletes child rows before their parents: card movements, results, receivables and
        // advances come before pedido_recebimento and pedido, and stock comes before products.
        // Audit rows are matched by 9700 anywhere in their description.
        for (String s : new String[]{"delete from movimento_cartao where id_pedido = 9700", "delete from resultado where id_pedido_recebimento in (select id_pedido_recebimento from pedido_recebimento where id_pedido = 9700)",
            "delete from contas_receber where id_conta = 9700 or id_cliente in (9700, 9701)", "delete from adiantamento where id_pedido = 9700 or id_cliente in (9700, 9701)",
            "delete from estoque where id_estoque in (select id_estoque from estoque_produto where id_produto in (9701, 9702))",
            "delete from estoque_produto where id_produto in (9701, 9702)", "delete from caixa_item where id_caixa = 9700",
            "delete from pedido_recebimento where id_pedido = 9700", "delete from pedido_item where id_pedido = 9700", "delete from pedido where id_pedido = 9700",
            "delete from mesa where id_mesa = 9700", "delete from produto where id_produto in (9701, 9702)", "delete from forma_quitacao where id_forma_quitacao between 9701 and 9708",
            "delete from caixa where id_caixa = 9700", "delete from administradora_bandeira where id_administradora = 9700", "delete from administradora_tipo where id_administradora = 9700",
            "delete from administradora where id_administradora = 9700", "delete from bandeira where id_bandeira = 9700", "delete from colaborador where id_colaborador = 9700", "delete from auditoria where descricao like '%9700%'", "delete from cliente where id_cliente in (9700, 9701)"}) {
            sql(s);
        }
    }

    /** O que HomeController.receberConta deixa na sessão e Modulo.toFechamentoConta, no lugar do conteúdo da janela principal. */
    static FechamentoContaController abrir() throws Exception {
        // Reloads the three rows from the database, so the screen sees the state left by sessao
        // plus any update a test made afterwards.
        SessaoController.caixaCorrente = SessaoController.defaultDao.caixaService.getByID(9700, new Caixa());
        SessaoController.mesaCorrente = SessaoController.defaultDao.mesaService.getByID(9700, new Mesa());
        SessaoController.pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(9700, new Pedido());
        // These statics outlive a test. Resetting them keeps a previous screen from being taken as
        // still receiving, or as linked to a counter controller.
        FechamentoContaController.recebimentoEmAndamento = false;
        FechamentoContaController.balcaoController = null;
        AppControllerController.fechamentoContaController = null;
        // The block runs on the FX thread. A fresh AppControllerController with an empty
        // AnchorPane stands as the main window, so Modulo.toFechamentoConta has a conteudo to load
        // into. That call is expected to leave its controller in fechamentoContaController.
        InicioPdv.fx(() -> {
            AppControllerController app = new AppControllerController();
            app.conteudo = new AnchorPane();
            AppControllerController.appControllerController = app;
            Stage s = new Stage();
            s.setScene(new Scene(app.conteudo, 1280, 760));
            s.show();
            Modulo.toFechamentoConta();
            return null;
        });
        fcc = AppControllerController.fechamentoContaController;
        assertNotNull(fcc, "FechamentoContaFXML não carregou");
        return fcc;
    }

    /** Dispara (sem esperar: o diálogo aberto espera o usuário) o botão da forma de descrição dada. */
    static void forma(String descricao) throws Exception {
        InicioPdv.esperar(() -> botaoForma(descricao) != null, "botão da forma " + descricao);
        Button b = InicioPdv.fx(() -> botaoForma(descricao));
        // fire is queued, not awaited. If the form opens a modal dialog, waiting would block until
        // that dialog closed.
        Platform.runLater(b::fire);
    }

    static Button botaoForma(String descricao) {
        for (Node n : ((javafx.scene.layout.Pane) achar("idGridMeiosPagamentos")).getChildren()) {
            // A button matches when one of its labels equals the description, or starts with it
            // followed by " - ", so a label with a suffix still matches.
            if (n.lookupAll(".label").stream().map(l -> ((Labeled) l).getText()).anyMatch(t -> t.equals(descricao) || t.startsWith(descricao + " - "))) {
                return (Button) n;
            }
        }
        return null;
    }

    /** Tecla de atalho (F1–F7) na tela, como o filtro do conteúdo a recebe. */
    static void tecla(KeyCode k) {
        // The event is fired at the first child of #conteudo, the loaded screen, so a filter on
        // that screen receives it as it would a real KEY_PRESSED.
        Platform.runLater(() -> Event.fireEvent(((javafx.scene.layout.Pane) achar("conteudo")).getChildren().get(0), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", k, false, false, false, false)));
    }

    /** Dispara sem esperar um handler da tela (os que abrem janelas modais). */
    static void depois(Runnable r) {
        Platform.runLater(r);
    }

    /** Espera o nó de id dado numa janela aberta. */
    static <T extends Node> T no(String id) throws Exception {
        InicioPdv.esperar(() -> achar(id) != null, "#" + id);
        return InicioPdv.fx(() -> achar(id));
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T achar(String id) {
        // Iterates over a copy, because opening or closing a window would change
        // Window.getWindows() during the loop. The first showing window with a match wins, so an
        // id present in two windows resolves by window order.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            Node n = w.isShowing() && w.getScene() != null ? w.getScene().lookup("#" + id) : null;
            if (n != null) {
                return (T) n;
            }
        }
        return null;
    }

    /** Dispara, sem esperar, o botão visível de texto dado (os da tela não têm fx:id). */
    static void botao(String texto) throws Exception {
        InicioPdv.esperar(() -> acharBotao(texto) != null, "botão " + texto);
        Button b = InicioPdv.fx(() -> acharBotao(texto));
        Platform.runLater(b::fire);
    }

    static Button acharBotao(String texto) {
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w.isShowing() && w.getScene() != null) {
                for (Node n : w.getScene().getRoot().lookupAll(".button")) {
                    // Only visible, enabled buttons count. The text may be the button's own text
                    // or that of a label inside its graphic.
                    if (n instanceof Button b && b.isVisible() && !b.isDisabled() && (texto.equals(b.getText())
                            || b.lookupAll(".label").stream().anyMatch(l -> texto.equals(((Labeled) l).getText())))) {
                        return b;
                    }
                }
            }
        }
        return null;
    }

    /** Escolhe a linha da tabela de id dado cujo texto (toString do item) contém o trecho. */
    static void linha(String id, java.util.function.Predicate<Object> qual) throws Exception {
        javafx.scene.control.TableView<Object> t = no(id);
        // Tables fill asynchronously, so this waits until some item matches, then selects the
        // first match on the FX thread.
        InicioPdv.esperar(() -> t.getItems().stream().anyMatch(qual), "linha em #" + id);
        InicioPdv.fx(() -> {
            t.getSelectionModel().select(t.getItems().stream().filter(qual).findFirst().get());
            return null;
        });
    }

    static void digitar(String id, String texto) throws Exception {
        TextInputControl t = no(id);
        InicioPdv.fx(() -> {
            t.setText(texto);
            return null;
        });
    }

    static void clicar(String id) throws Exception {
        Node n = no(id);
        Platform.runLater(() -> ((Button) n).fire());
    }

    private static org.sql2o.Connection leitura;

    /** Conexão própria do teste: a da sessão é usada pelas threads de recebimento ao mesmo tempo. */
    static org.sql2o.Connection leitura() {
        // Opened on first use and then kept for the rest of the JVM; it is never closed here.
        if (leitura == null) {
            leitura = com.obdanix.conexao.Conexao.getSql2o().open();
        }
        return leitura;
    }

    /** Comando no meio do teste (a conexão da sessão pode estar com a thread do recebimento). */
    static void executar(String comando) {
        leitura().createQuery(comando).executeUpdate();
    }

    /** O número que a consulta dá, sem zeros à direita ("100", "2.5"). */
    static String valor(String consulta) {
        BigDecimal v = leitura().createQuery(consulta).executeScalar(BigDecimal.class);
        // stripTrailingZeros followed by toPlainString turns 100.00 into "100" and 2.50 into
        // "2.5", never "1E+2". A null result stays null.
        return v == null ? null : v.stripTrailingZeros().toPlainString();
    }

    static String texto(String consulta) {
        return leitura().createQuery(consulta).executeScalar(String.class);
    }

    static void esperarValor(String consulta, String esperado) throws Exception {
        // Polls every 200 ms for up to 30 s. On timeout, assertEquals reports the last value read,
        // with the query as the message.
        for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; Thread.sleep(200)) {
            if (esperado.equals(valor(consulta))) {
                return;
            }
        }
        assertEquals(esperado, valor(consulta), consulta);
    }

    static void esperarTexto(String consulta, String esperado) throws Exception {
        for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; Thread.sleep(200)) {
            if (esperado.equals(texto(consulta))) {
                return;
            }
        }
        assertEquals(esperado, texto(consulta), consulta);
    }

    /** O recebimento em andamento (diálogo aberto e a thread do Receber) terminou. */
    static void esperarLivre() throws Exception {
        InicioPdv.esperar(() -> !FechamentoContaController.recebimentoEmAndamento, "fim do recebimento");
    }

    static void fechar() throws Exception {
        InicioPdv.fecharJanelas();
    }

    /**
     * Responde os diálogos (DialogPane): para o primeiro par (trecho da mensagem, resposta) que
     * casa, digita a resposta no campo do diálogo (quando há) e escolhe OK/Sim, ou escolhe o
     * botão de texto igual à resposta; sem par, OK ou o "não". Guarda cada mensagem.
     */
    static class Dialogos implements AutoCloseable {

        /**
         * Every dialog message seen, in arrival order. It is synchronized because the FX thread
         * adds to it while the test thread reads it.
         */
        final List<String> textos = Collections.synchronizedList(new ArrayList<>());
        private final String[] pares;
        /**
         * Identity set of panes already answered, so a dialog is handled once even though
         * responder runs every 250 ms while it stays open.
         */
        private final Set<DialogPane> vistos = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * volatile, so that close() called on the test thread is seen by the polling thread.
         */
        private volatile boolean ativo = true;

        Dialogos(String... pares) {
            this.pares = pares;
            // Daemon thread that queues responder on the FX thread four times a second; all node
            // access happens inside responder on the FX thread.
            Thread t = new Thread(() -> {
                while (ativo) {
                    Platform.runLater(this::responder);
                    LockSupport.parkNanos(250_000_000L);
                }
            });
            t.setDaemon(true);
            t.start();
        }

        private void responder() {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane d && vistos.add(d)) {
                    String msg = d.getContentText();
                    // Dialogs with custom content have no content text, so the first label inside
                    // the content is used instead, or an empty string if there is none.
                    if ((msg == null || msg.isEmpty()) && d.getContent() != null) {
                        msg = d.getContent().lookupAll(".label").stream().map(l -> ((Labeled) l).getText()).findFirst().orElse("");
                    }
                    textos.add(msg);
                    System.out.println("DIALOGO: " + msg);
                    String resposta = null;
                    // pares alternates fragment and answer; the first fragment contained in the
                    // message decides the answer.
                    for (int i = 0; i < pares.length && resposta == null; i += 2) {
                        if (msg.contains(pares[i])) {
                            resposta = pares[i + 1];
                        }
                    }
                    ButtonType escolhido = null;
                    Node campo = d.getContent() == null ? null : d.getContent().lookup(".text-input");
                    // A button whose text equals the answer is picked directly; for example, "Sim"
                    // picks a Sim button.
                    for (ButtonType b : d.getButtonTypes()) {
                        if (resposta != null && b.getText().equals(resposta)) {
                            escolhido = b;
                        }
                    }
                    // With an answer but no button of that text, the first OK, YES or OK_DONE
                    // button is chosen, and the answer is typed into the dialog's text field, as
                    // for a password. With no answer, the first OK or NO button is chosen.
                    if (escolhido == null) {
                        for (ButtonType b : d.getButtonTypes()) {
                            ButtonBar.ButtonData bd = b.getButtonData();
                            boolean sim = b == ButtonType.OK || bd == ButtonBar.ButtonData.YES || bd == ButtonBar.ButtonData.OK_DONE;
                            if (resposta != null ? sim : (b == ButtonType.OK || bd == ButtonBar.ButtonData.NO)) {
                                escolhido = escolhido == null ? b : escolhido;
                            }
                        }
                        if (resposta != null && campo instanceof TextInputControl t) {
                            t.setText(resposta);
                        }
                    }
                    ((Button) d.lookupButton(escolhido == null ? d.getButtonTypes().get(0) : escolhido)).fire();
                }
            }
        }

        boolean viu(String trecho) {
            synchronized (textos) {
                return textos.stream().anyMatch(t -> t.contains(trecho));
            }
        }

        void esperar(String trecho) throws Exception {
            // The loop body is empty on purpose: the condition checks viu and the update step
            // sleeps 200 ms, for up to 30 s.
            for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim && !viu(trecho); Thread.sleep(200)) {
            }
            assertTrue(viu(trecho), "aviso \"" + trecho + "\" entre " + textos);
        }

        @Override
        public void close() {
            // The thread stops at its next wake-up; dialogs opened after that stay unanswered.
            ativo = false;
        }
    }
}
