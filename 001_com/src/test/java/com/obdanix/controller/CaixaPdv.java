/*
 * Shared fixture and screen driver for the cash-register tests. sessao writes the configurator and
 * printer files, loads parameters, and clears leftovers. It then inserts user U, twelve
 * chart-of-account plans wired into company 1's parameters, partner, bank and payment-method rows,
 * and sets the session statics. limpar deletes all of it, children before parents, and puts the
 * original plan parameters back. The screen helpers find nodes by id in the most recent showing
 * window and do every screen access on the FX thread through InicioPdv.fx, waiting with
 * InicioPdv.esperar. Respostas polls for dialogs four times a second and answers each one once.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Usuario;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.ini4j.Ini;
import org.testfx.api.FxToolkit;

/**
 * O caixa do PDV nos testes: terminal Caixa com o usuário 9500 (perfil Administrador, senha "9500")
 * como o Login o deixa, a janela principal do Splash e o botão Caixa da Home. Cadastros de teste
 * (ids 95xx: planos de contas 9501-9512 nos parâmetros da empresa, colaborador, fornecedor,
 * cliente, contas correntes, formas Cartão/Cheque/Crédito, um turno e o livro caixa), a limpeza do
 * que os testes e as telas gravaram, e os diálogos respondidos como o usuário.
 */
class CaixaPdv {

    /**
     * User id 9500 of every fixture; limpar finds caixas, adiantamentos and auditoria rows by it.
     */
    static final int U = 9500;
    /** Parâmetro id_plano_contas_* da empresa → plano 9501, 9502... */
    static final String[] PLANOS = {"sangria", "suprimento", "pagamento", "adiantamento_colaborador", "adiantamento_cliente",
        "clientes_receber", "estorno_recebimentos", "abertura_caixa", "sobra_caixa", "quebra_caixa", "taxa_debito", "desagio_credito"};
    /**
     * Snapshot of company 1's parametro row, taken before sessao rewrites the plan ids. limpar
     * restores from it and then sets it to null, so the restore happens once per snapshot.
     */
    static Map<String, Object> parametroOriginal;

    /**
     * Each extra value is bound by position as :p0, :p1 and so on. For example, sql("... = :p0",
     * x) binds x. Anything else must already be written into the SQL text.
     */
    static void sql(String comando, Object... valores) {
        org.sql2o.Query q = SessaoController.getCon().createQuery(comando);
        for (int i = 0; i < valores.length; i++) {
            q.addParameter("p" + i, valores[i]);
        }
        q.executeUpdate();
    }

    static BigDecimal valor(String consulta) {
        // Callers needing an id take intValue() of the BigDecimal; a query returning no row gives
        // null and fails at that call.
        return SessaoController.getCon().createQuery(consulta).executeScalar(BigDecimal.class);
    }

    static String texto(String consulta) {
        return SessaoController.getCon().createQuery(consulta).executeScalar(String.class);
    }

    /** A primeira coluna de cada linha, cada uma seguida de ";". */
    static String lista(String consulta) {
        StringBuilder sb = new StringBuilder();
        // Rows "a" and "b" give "a;b;", and no rows give the empty text, so assertions compare
        // whole result sets in order.
        SessaoController.getCon().createQuery(consulta).executeScalarList(String.class).forEach(l -> sb.append(l).append(';'));
        return sb.toString();
    }

    static String saldo(int caixa) {
        // setScale(2) without a rounding mode turns 70 into "70.00", but would throw
        // ArithmeticException for a value with more than two decimals.
        return valor("select saldo from caixa where id_caixa = " + caixa).setScale(2).toString();
    }

    /** Arquivos do configurador (tipo de fechamento e pares seção, chave, valor), carregarParametros, cadastros e o usuário. */
    static void sessao(String tipoFechamento, String... outras) throws Exception {
        // Values come in triples (section, key, value). The defaults set the closing type under
        // Mesa/Comanda and turn on supplier payments, employee vales and customer advances; the
        // extra triples are appended after them.
        List<String> config = new ArrayList<>(List.of("Mesa/Comanda", "tipo_fechamento", tipoFechamento, "Caixa", "pagamentos_fornecedores", "1",
                "Caixa", "vales_funcionarios", "1", "Caixa", "recebe_Adiantamento_Cliente", "1"));
        config.addAll(List.of(outras));
        InicioPdv.configurar("Caixa", false, config.toArray(new String[0]));
        // The default thermal printer is pointed at the FilaCups.CAIXA queue with print type 1, so
        // receipts go to the queue that fila and impresso inspect.
        Ini imp = CarregarParametrosTest.novo(ControllerUtils.dirImpressoras);
        imp.put("Termicas", "Impressora Padrão", FilaCups.CAIXA);
        imp.put("TipoImpressao", "tipoImpressaoImpressora Padrão", "1");
        imp.store();
        // Loading parameters first opens the connection that limpar and the inserts below use.
        assertTrue(SessaoController.carregarParametros());
        // Clearing before inserting removes rows left by a run that stopped before its own
        // cleanup, which would otherwise collide with the fixed 95xx ids.
        limpar();
        // The password is stored through CriptoUtils, so the dialogs that check it accept the
        // plain "9500".
        sql("insert into usuario (id_usuario, usuario, nome, senha, id_perfil, id_empresa, inativo) values (" + U + ", 'caixa9500', 'Operador 9500', :p0, 1, 1, 0)",
                CriptoUtils.criptografaSenha("9500"));
        // Read before the loop below overwrites the plan parameters, so it holds the company's own
        // ids.
        parametroOriginal = SessaoController.getCon().createQuery("select * from parametro where id_empresa = 1").executeAndFetchTable().asList().get(0);
        for (int i = 0; i < PLANOS.length; i++) {
            // Plan i gets id 9501 + i and hierarchy "9.i". For example, sangria (i = 0) gets 9501
            // and desagio_credito (i = 11) gets 9512, the range limpar deletes.
            sql("insert into plano_contas (id_plano_contas, descricao, hierarquia, id_empresa, inativo, modelo, nivel) values (" + (9501 + i) + ", 'T95 " + PLANOS[i]
                    + "', '9." + i + "', 1, 0, 'Resultado', 5)");
            sql("update parametro set id_plano_contas_" + PLANOS[i] + " = " + (9501 + i) + " where id_empresa = 1");
        }
        // The two extra caixa rows for U are not Aberto, so the tests' lookups of the open caixa,
        // and max(id_caixa) in caixaAberto, see only the caixa opened later.
        for (String s : new String[]{"colaborador (id_colaborador, nome, cpf, bloqueado, entregador, id_empresa, inativo) values (9501, 'Colaborador 9501', '529.982.247-25', 0, 0, 1, 0)",
            "fornecedor (id_fornecedor, nome, id_empresa, inativo) values (9501, 'Fornecedor 9501', 1, 0)",
            "cliente (id_cliente, id_empresa, nome, tipo_pessoa, cgcpf, dt_cadastro, credito, cartao, bloqueado, inativo) values (9501, 1, 'Cliente 9501', 'F', '111.444.777-35', now(), 10, 0, 0, 0)",
            "banco (id_banco, nome) values (9501, 'Banco 9501')",
            "conta_corrente (id_conta_corrente, id_banco, entradas, saldo, agencia, conta, id_empresa) values (9501, 9501, 0, 1000, '1', '9501', 1), (9502, 9501, 0, 500, '1', '9502', 1)",
            "forma_quitacao (id_forma_quitacao, descricao, forma, usar, usado_ecf, recebe_rapido, atalho, id_empresa) values (9502, 'Cartão', 'CC', 'A', 1, 0, '', 1),"
            + " (9503, 'Cheque', 'CH', 'A', 1, 0, '', 1), (9504, 'Crédito', 'CR', 'A', 1, 0, '', 1)",
            "caixa (id_empresa, id_usuario, dt_caixa, periodo, terminal, situacao, tipo, total_entradas, total_saidas, saldo) values (1, " + U + ", now(), '1 - Manhã', '3', 'Fechado', 'F', 0, 0, 0)",
            "caixa (id_empresa, id_usuario, dt_caixa, tipo, total_entradas, total_saidas, saldo) values (1, " + U + ", now(), 'L', 0, 0, 0)"}) {
            sql("insert into " + s);
        }
        // Loaded again so the session sees the new plans and payment methods.
        assertTrue(SessaoController.carregarParametros());
        Usuario u = SessaoController.defaultDao.usuarioService.getByID(U, new Usuario());
        // The operator is also set as the waiter, and its access comes from the id_acesso of its
        // profile.
        SessaoController.usuarioCorrente = SessaoController.garconCorrente = u;
        SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByID(
                SessaoController.defaultDao.perfilService.getByID(u.getId_perfil(), new Perfil()).getId_acesso(), new Acesso());
        SessaoController.ipMaquina = "127.0.0.1";
        // These statics outlive a test, so each one is reset here; otherwise a caixa or fiscal
        // printer from the previous test would leak in.
        SessaoController.caixaCorrente = null;
        SessaoController.ecf = null;
        SessaoController.formas = null;
        // Starts the JavaFX toolkit if needed, before any InicioPdv.fx call runs on it.
        FxToolkit.registerPrimaryStage();
    }

    static void limpar() {
        // The subqueries are read while the caixa and order rows still exist, so the deletes that
        // use them come before the caixa and pedido deletes.
        String caixas = "(select id_caixa from caixa where id_usuario = " + U + ")";
        String pedidos = "(select id_pedido from pedido where id_pedido between 9500 and 9599)";
        String recebimentos = "(select id_pedido_recebimento from pedido_recebimento where id_pedido in " + pedidos + ")";
        String adiantamentos = "(select id_adiantamento from adiantamento where id_usuario = " + U + " or id_cliente = 9501)";
        // The order is children first: resultado, movimento_cartao and recebimento are found
        // through caixa_item, recebimentos and adiantamentos, so they go before those rows.
        // usuario goes last.
        for (String s : new String[]{
            "resultado where id_caixa_item in (select id_caixa_item from caixa_item where id_caixa in " + caixas + ") or id_pedido_recebimento in " + recebimentos,
            "movimento_cartao where id_contas_receber in (select id_contas_receber from contas_receber where id_cliente = 9501) or id_adiantamento in "
            + adiantamentos + " or id_pedido_recebimento in " + recebimentos,
            "recebimento where id_recebimento in (select id_recebimento from caixa_item where id_caixa in " + caixas + ") or id_adiantamento in " + adiantamentos,
            "fechamento_caixa where id_caixa in " + caixas, "caixa_item where id_caixa in " + caixas, "caixa where id_usuario = " + U,
            "adiantamento where id_usuario = " + U + " or id_cliente = 9501 or id_colaborador = 9501",
            "movimento_bancario where id_conta_corrente in (9501, 9502)", "conta_corrente where id_conta_corrente in (9501, 9502)",
            "contas_receber where id_cliente = 9501", "auditoria where id_usuario = " + U,
            "estoque_produto where id_produto = 9501", "estoque where tipo = 'T95'", "pedido_recebimento where id_pedido in " + pedidos,
            "pedido_item where id_pedido in " + pedidos, "pedido where id_pedido between 9500 and 9599", "mesa where id_mesa = 9501",
            "produto where id_produto = 9501", "forma_quitacao where id_forma_quitacao in (9502, 9503, 9504)", "banco where id_banco = 9501",
            "cliente where id_cliente = 9501", "fornecedor where id_fornecedor = 9501", "colaborador where id_colaborador = 9501",
            "plano_contas where id_plano_contas between 9501 and 9512", "usuario where id_usuario = " + U}) {
            sql("delete from " + s);
        }
        // Null when sessao never reached its snapshot or the parameters were already restored;
        // then the parametro row is left as it is.
        if (parametroOriginal != null) {
            for (String p : PLANOS) {
                sql("update parametro set id_plano_contas_" + p + " = :p0 where id_empresa = 1", parametroOriginal.get("id_plano_contas_" + p));
            }
            parametroOriginal = null;
        }
    }

    /** Caixa aberto do usuário no terminal 3 com a abertura (troco) em dinheiro, como a Home o encontra. */
    static int caixaAberto(String troco) {
        // troco is written into the SQL as a literal, so it must use a decimal point ("100.00"),
        // not a comma.
        sql("insert into caixa (id_empresa, id_usuario, dt_caixa, hora_abertura, periodo, terminal, situacao, tipo, total_entradas, total_saidas, saldo, troco_abertura)"
                + " values (1, " + U + ", now(), '08:00:00', '1 - Manhã', '3', 'Aberto', 'F', 0, 0, 0, " + troco + ")");
        // Takes the highest id of U's caixas as the one just inserted.
        int id = valor("select max(id_caixa) from caixa where id_usuario = " + U).intValue();
        // The opening is a credit of the troco with forma 1, labelled Dinheiro.
        item(id, "Abertura de Caixa", "Abertura", "C", 1, "Dinheiro", troco, "");
        sql("update usuario set caixa_corrente = " + id + " where id_usuario = " + U);
        // Both the database and the in-memory user are updated, so the Home sees the open caixa
        // without reloading the user.
        SessaoController.usuarioCorrente.setCaixa_corrente(id);
        return id;
    }

    /** Um movimento do caixa; outras é ", coluna=valor, ..." (valores SQL). */
    static void item(int caixa, String historico, String tipo, String movimento, int forma, String descricao, String valor, String outras) {
        // Extra columns and values are both cut from outras. For ", juros=5, obs='x'", removing
        // "=..." up to each comma gives ", juros, obs", and removing "name=" gives ", 5, 'x'".
        sql("insert into caixa_item (id_caixa, historico, tipo, tipo_movimento, id_forma_quitacao, forma_quitacao, valor, data, hora, estornado" + outras.replaceAll("=[^,]*", "")
                + ") values (" + caixa + ", '" + historico + "', '" + tipo + "', '" + movimento + "', " + forma + ", '" + descricao + "', " + valor + ", now(), now(), 0"
                + outras.replaceAll("[^,=]*=", "") + ")");
        // Each inserted row is followed by a reload of the caixa and a call to
        // caixaDao.ProcessaValoresDoCaixa, so the caixa's totals and saldo are processed again
        // after every item.
        SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.defaultDao.caixaService.getByID(caixa, new Caixa()));
    }

    /** A janela principal do terminal Caixa (Splash.startMain) e o botão Caixa da Home (Modulo.toCaixa). */
    static void telaDoCaixa(Respostas r) throws Exception {
        InicioPdv.fx(() -> {
            AppControllerController.splashController = new SplashController();
            // A new Stage each time, so the main window does not depend on one closed by an
            // earlier test.
            AppControllerController.splashController.startMain(new Stage());
            return null;
        });
        esperar(() -> no("btnCaixa") != null, "a Home");
        // Without an open caixa the Home shows this notice; the wait makes sure it has appeared
        // before Caixa is clicked.
        if (SessaoController.usuarioCorrente.getCaixa_corrente() == null) {
            r.aviso("Você não possui caixa aberto.");
        }
        // Cleared so the wait below sees the controller of this click, not one left by an earlier
        // test.
        AppControllerController.caixaConferidoController = null;
        clicar("btnCaixa");
        // btnCaixa disappearing means the Home has been replaced by the caixa screen, not just
        // that a controller exists.
        esperar(() -> AppControllerController.caixaConferidoController != null && no("btnCaixa") == null && no("gridTotalizadores") != null, "a tela do caixa");
    }

    // ------------------------------------------------------------------ tela

    static void esperar(BooleanSupplier condicao, String oQue) throws Exception {
        InicioPdv.esperar(condicao, oQue);
    }

    /** O nó de id dado na janela mais recente que o tenha. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T no(String id) {
        // janelas lists the newest window first, so an id used in both a dialog and the window
        // behind it resolves to the dialog. Returns null when no window has the id.
        for (Window w : janelas()) {
            Node n = w.getScene().lookup("#" + id);
            if (n != null) {
                return (T) n;
            }
        }
        return null;
    }

    static List<Window> janelas() {
        // Works on a copy, so filtering and reversing never touch JavaFX's live window list.
        List<Window> janelas = new ArrayList<>(Window.getWindows());
        janelas.removeIf(w -> !w.isShowing() || w.getScene() == null);
        Collections.reverse(janelas);
        return janelas;
    }

    /** Espera a janela com o nó de id dado e devolve o nó. */
    static <T extends Node> T janela(String id) throws Exception {
        esperar(() -> no(id) != null, "a janela com #" + id);
        // The node is read again on the FX thread once the wait succeeds.
        return InicioPdv.fx(() -> no(id));
    }

    static String rotulo(String id) throws Exception {
        return InicioPdv.fx(() -> ((Label) no(id)).getText());
    }

    /** Clica como o usuário, sem esperar os diálogos modais que o clique abre. */
    static void clicar(String id) throws Exception {
        ButtonBase b = janela(id);
        // A disabled button ignores fire(), so the click waits until it can take effect.
        esperar(() -> !b.isDisabled(), "#" + id + " habilitado");
        // fire runs through runLater and not through fx, because a modal showAndWait opened by the
        // button would block the test thread. The empty fx call that follows is queued behind the
        // click, so it returns once the click has run or has entered the dialog's nested event
        // loop.
        Platform.runLater(b::fire);
        InicioPdv.fx(() -> null);
    }

    /** Clica no botão de texto dado da janela mais recente que o tenha. */
    static void clicarTexto(String texto) throws Exception {
        // Matches nodes with the .button style class by their exact text, in every showing window,
        // newest first.
        esperar(() -> janelas().stream().anyMatch(w -> w.getScene().getRoot().lookupAll(".button").stream().anyMatch(b -> texto.equals(((Button) b).getText()))), texto);
        Button b = InicioPdv.fx(() -> (Button) janelas().stream().flatMap(w -> w.getScene().getRoot().lookupAll(".button").stream())
                .filter(n -> texto.equals(((Button) n).getText())).findFirst().get());
        Platform.runLater(b::fire);
        InicioPdv.fx(() -> null);
    }

    static void digitar(String id, String texto) throws Exception {
        TextInputControl t = janela(id);
        InicioPdv.fx(() -> {
            // setText sets the value directly, so no key events reach the field and only
            // text-property listeners react.
            t.setText(texto);
            return null;
        });
    }

    /** Escolhe no ComboBox o item cujo texto contém o trecho. */
    static void escolher(String id, String trecho) throws Exception {
        ComboBox<Object> c = janela(id);
        // The item's text comes from the ComboBox converter when it has one, and from
        // String.valueOf otherwise. A contains match picks the first item, so "Fornecedor 9501"
        // also matches a longer name.
        Predicate<Object> item = i -> (c.getConverter() == null ? String.valueOf(i) : c.getConverter().toString(i)).contains(trecho);
        esperar(() -> c.getItems().stream().anyMatch(item), trecho + " em #" + id);
        InicioPdv.fx(() -> {
            c.getSelectionModel().select(c.getItems().stream().filter(item).findFirst().get());
            return null;
        });
    }

    /** Duplo clique na linha que o filtro escolhe. */
    static void duploClique(String tabela, Predicate<Object> qual) throws Exception {
        TableView<Object> t = janela(tabela);
        esperar(() -> t.getItems().stream().anyMatch(qual), "a linha em #" + tabela);
        Platform.runLater(() -> {
            t.getSelectionModel().select(t.getItems().stream().filter(qual).findFirst().get());
            // Selection and a MOUSE_CLICKED event with click count 2 are sent in the same
            // runLater, so double-click handlers already see the chosen row.
            t.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, true, false, false, null));
        });
        InicioPdv.fx(() -> null);
    }

    /** Na tela de clientes (ClienteFXML): pesquisa o nome com Enter e escolhe com duplo clique. */
    static void escolherCliente(String nome) throws Exception {
        TextInputControl filtro = janela("iptFiltro");
        TableView<?> t = janela("tblCliente");
        Platform.runLater(() -> {
            filtro.setText(nome);
            // Sets the text and presses Enter on the FX thread; the wait below then needs exactly
            // one matching client before the double click.
            filtro.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        esperar(() -> t.getItems().size() == 1, "o cliente " + nome);
        duploClique("tblCliente", c -> true);
        esperar(() -> fechada(t), "a escolha do cliente");
    }

    static boolean fechada(Node n) {
        // A node counts as closed when it is detached from its scene, its scene has no window, or
        // that window is hidden.
        return n.getScene() == null || n.getScene().getWindow() == null || !n.getScene().getWindow().isShowing();
    }

    /** A mais recente primeiro: cada espera (showAndWait) termina antes da que a abriu. */
    static void fecharJanelas() throws Exception {
        InicioPdv.fx(() -> {
            janelas().forEach(w -> ((Stage) w).close());
            return null;
        });
    }

    /**
     * Os trabalhos concluídos na fila do caixa (chef-caixa do setup.sh, PreserveJobFiles) até
     * agora; null sem a fila, e a impressão não é conferida. Outros testes podem imprimir nela:
     * basta um trabalho novo com o trecho.
     */
    static int[] fila() {
        boolean existe = false;
        // Looks for the caixa queue among the printers Java can see; without it, print checks are
        // skipped.
        for (javax.print.PrintService ps : javax.print.PrintServiceLookup.lookupPrintServices(null, null)) {
            existe |= ps.getName().equals(FilaCups.CAIXA);
        }
        // Returns a one-element array with the highest completed job id so far (0 when there is
        // none), which impresso uses as its baseline.
        return existe ? new int[]{trabalhos().stream().max(Integer::compare).orElse(0)} : null;
    }

    static void impresso(int[] fila, String trecho) throws Exception {
        if (fila != null) {
            // Only jobs newer than the baseline count. A job's spool file is decoded by
            // FilaCups.texto, and a read failure counts as not printed yet, so the wait keeps
            // polling until esperar stops.
            esperar(() -> trabalhos().stream().filter(id -> id > fila[0]).anyMatch(id -> {
                try {
                    return FilaCups.texto(Files.readAllBytes(Paths.get(String.format("/var/spool/cups/d%05d-001", id)))).contains(trecho);
                } catch (java.io.IOException e) {
                    return false;
                }
            }), "o comprovante com " + trecho);
        }
    }

    private static List<Integer> trabalhos() {
        List<Integer> ids = new ArrayList<>();
        try {
            // Lists completed jobs of the caixa queue with stderr merged into stdout; lines that
            // do not start with the queue name are skipped.
            Process p = new ProcessBuilder("lpstat", "-W", "completed", "-o", FilaCups.CAIXA).redirectErrorStream(true).start();
            for (String l : new String(p.getInputStream().readAllBytes()).split("\n")) {
                if (l.startsWith(FilaCups.CAIXA + "-")) {
                    // The job id is the number after "<queue>-" in the first field; for example,
                    // "<queue>-42 ..." yields 42.
                    ids.add(Integer.valueOf(l.split("\\s+")[0].substring(FilaCups.CAIXA.length() + 1)));
                }
            }
        } catch (java.io.IOException e) {
            fail("lpstat: " + e);
        }
        return ids;
    }

    /**
     * Responde os diálogos como o usuário. Cada par é (trecho da mensagem, resposta): o texto do
     * botão, ou "=texto" para digitar no campo do diálogo e confirmar. Sem par: OK, o "não" das
     * perguntas, ou cancela o pedido de texto. Guarda cada mensagem.
     */
    static class Respostas implements AutoCloseable {

        /**
         * Every dialog message in the order seen, null included. It is written on the FX thread
         * and read by aviso on the test thread, hence the synchronized list.
         */
        final List<String> textos = Collections.synchronizedList(new ArrayList<>());
        private final List<String> pares = Collections.synchronizedList(new ArrayList<>());
        /**
         * An identity set, so a dialog still showing at the next poll is not answered a second
         * time.
         */
        private final Set<DialogPane> vistos = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * volatile so the polling thread sees close() from the test thread.
         */
        private volatile boolean ativo = true;

        Respostas(String... respostas) {
            responder(respostas);
            // Every 250 ms the thread queues a scan on the FX thread. It is a daemon, so a
            // Respostas left unclosed cannot keep the JVM alive.
            Thread t = new Thread(() -> {
                while (ativo) {
                    Platform.runLater(this::responder);
                    LockSupport.parkNanos(250_000_000L);
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /** Pares novos valem antes dos já dados. */
        void responder(String... respostas) {
            // Pairs are added from the last one to index 0, which keeps their order while putting
            // them ahead. For example, [a,x] plus (b,y,c,z) becomes [b,y,c,z,a,x].
            for (int i = respostas.length - 2; i >= 0; i -= 2) {
                pares.addAll(0, List.of(respostas[i], respostas[i + 1]));
            }
        }

        void aviso(String inicio) throws Exception {
            // Matches the start of any message seen so far, including messages already answered.
            esperar(() -> textos.stream().anyMatch(t -> t != null && t.startsWith(inicio)), "o aviso " + inicio);
        }

        private void responder() {
            for (Window w : janelas()) {
                if (w.getScene().getRoot() instanceof DialogPane && vistos.add((DialogPane) w.getScene().getRoot())) {
                    DialogPane d = (DialogPane) w.getScene().getRoot();
                    // The first text input in the content, if any, marks a dialog that asks for
                    // text.
                    TextInputControl campo = d.getContent() == null ? null : (TextInputControl) d.getContent().lookup(".text-input");
                    // The message comes from the first label in the content when there is one, and
                    // from the content text otherwise.
                    String msg = d.getContent() != null && d.getContent().lookup(".label") instanceof Label ? ((Label) d.getContent().lookup(".label")).getText() : d.getContentText();
                    textos.add(msg);
                    System.out.println("DIÁLOGO: " + msg);
                    String resposta = null;
                    synchronized (pares) {
                        // The first pair whose fragment occurs in the message wins; a null message
                        // matches no pair and falls to the defaults.
                        for (int i = 0; i < pares.size() && resposta == null; i += 2) {
                            resposta = msg != null && msg.contains(pares.get(i)) ? pares.get(i + 1) : null;
                        }
                    }
                    ButtonType escolhido = null;
                    // A "=" answer is typed only when the dialog has a field, and is then
                    // confirmed with OK.
                    if (resposta != null && resposta.startsWith("=") && campo != null) {
                        campo.setText(resposta.substring(1));
                        escolhido = ButtonType.OK;
                    }
                    // Otherwise the answer is the text of the button to press, compared exactly.
                    for (ButtonType b : d.getButtonTypes()) {
                        if (escolhido == null && b.getText().equals(resposta)) {
                            escolhido = b;
                        }
                    }
                    // With no match, the first OK, CANCEL or NO button is chosen; a dialog with a
                    // field is always cancelled.
                    for (ButtonType b : d.getButtonTypes()) {
                        if (escolhido == null && (b == ButtonType.OK || b == ButtonType.CANCEL || b.getButtonData() == ButtonBar.ButtonData.NO)) {
                            escolhido = campo != null ? ButtonType.CANCEL : b;
                        }
                    }
                    ((Button) d.lookupButton(escolhido == null ? d.getButtonTypes().get(0) : escolhido)).fire();
                }
            }
        }

        @Override
        public void close() {
            // Polling stops after at most one more scan; dialogs that appear later stay open.
            ativo = false;
        }
    }
}
