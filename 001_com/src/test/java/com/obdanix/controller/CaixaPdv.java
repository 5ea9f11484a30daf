package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Usuario;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.ini4j.Ini;
import org.testfx.api.FxToolkit;

/**
 * O caixa do PDV nos testes: um terminal Caixa com o usuário 9500 (perfil Administrador, senha
 * "9500") logado como o Login o deixa, a janela principal do Splash e o menu Caixa da Home; os
 * cadastros de que o caixa precisa (planos de contas 9501-9512 nos parâmetros da empresa,
 * colaborador, fornecedor, cliente, conta corrente, formas Cartão e Cheque) e a limpeza de tudo o
 * que os testes e as telas gravaram.
 */
class CaixaPdv {

    static final int U = 9500;
    /** Parâmetro da empresa → plano de contas de teste. */
    static final String[] PLANOS = {"sangria", "suprimento", "pagamento", "adiantamento_colaborador", "adiantamento_cliente",
        "clientes_receber", "estorno_recebimentos", "abertura_caixa", "sobra_caixa", "quebra_caixa", "taxa_debito", "desagio_credito"};
    static Map<String, Object> parametroOriginal;

    static void sql(String comando, Object... valores) {
        org.sql2o.Query q = SessaoController.getCon().createQuery(comando);
        for (int i = 0; i < valores.length; i++) {
            q.addParameter("p" + i, valores[i]);
        }
        q.executeUpdate();
    }

    static BigDecimal valor(String consulta) {
        return SessaoController.getCon().createQuery(consulta).executeScalar(BigDecimal.class);
    }

    static String texto(String consulta) {
        return SessaoController.getCon().createQuery(consulta).executeScalar(String.class);
    }

    static List<Map<String, Object>> linhas(String consulta) {
        return SessaoController.getCon().createQuery(consulta).executeAndFetchTable().asList();
    }

    /** Configurador, carregarParametros, cadastros e o usuário 9500 como o Login o carrega. */
    static void sessao(String tipoFechamento, String... outras) throws Exception {
        String[] config = new String[outras.length + 12];
        System.arraycopy(new String[]{"Mesa/Comanda", "tipo_fechamento", tipoFechamento, "Caixa", "pagamentos_fornecedores", "1",
            "Caixa", "vales_funcionarios", "1", "Caixa", "recebe_Adiantamento_Cliente", "1"}, 0, config, 0, 12);
        System.arraycopy(outras, 0, config, 12, outras.length);
        InicioPdv.configurar("Caixa", false, config);
        Ini imp = CarregarParametrosTest.novo(ControllerUtils.dirImpressoras);
        imp.put("Termicas", "Impressora Padrão", FilaCups.CAIXA);
        imp.put("TipoImpressao", "tipoImpressaoImpressora Padrão", "1");
        imp.store();
        assertTrue(SessaoController.carregarParametros());
        limpar();
        cadastros();
        assertTrue(SessaoController.carregarParametros());
        Usuario u = SessaoController.defaultDao.usuarioService.getByID(U, new Usuario());
        SessaoController.usuarioCorrente = SessaoController.garconCorrente = u;
        SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByID(
                SessaoController.defaultDao.perfilService.getByID(u.getId_perfil(), new Perfil()).getId_acesso(), new Acesso());
        SessaoController.ipMaquina = "127.0.0.1";
        SessaoController.caixaCorrente = null;
        SessaoController.ecf = null;
        SessaoController.formas = null;
        FxToolkit.registerPrimaryStage();
    }

    static void cadastros() {
        sql("insert into usuario (id_usuario, usuario, nome, senha, id_perfil, id_empresa, inativo) values (" + U
                + ", 'caixa9500', 'Operador 9500', :p0, 1, 1, 0)", com.obdanix.ECF.Util.CriptoUtils.criptografaSenha("9500"));
        parametroOriginal = linhas("select * from parametro where id_empresa = 1").get(0);
        for (int i = 0; i < PLANOS.length; i++) {
            sql("insert into plano_contas (id_plano_contas, descricao, hierarquia, id_empresa, inativo, modelo, nivel) values ("
                    + (9501 + i) + ", 'T95 " + PLANOS[i] + "', '9." + i + "', 1, 0, 'Resultado', 5)");
            sql("update parametro set id_plano_contas_" + PLANOS[i] + " = " + (9501 + i) + " where id_empresa = 1");
        }
        sql("insert into colaborador (id_colaborador, nome, cpf, bloqueado, entregador, id_empresa, inativo) values (9501, 'Colaborador 9501', '529.982.247-25', 0, 0, 1, 0)");
        sql("insert into fornecedor (id_fornecedor, nome, id_empresa, inativo) values (9501, 'Fornecedor 9501', 1, 0)");
        sql("insert into cliente (id_cliente, id_empresa, nome, tipo_pessoa, cgcpf, dt_cadastro, credito, cartao, bloqueado, inativo) values (9501, 1, 'Cliente 9501', 'F', '111.444.777-35', now(), 10, 0, 0, 0)");
        sql("insert into banco (id_banco, nome) values (9501, 'Banco 9501')");
        sql("insert into conta_corrente (id_conta_corrente, id_banco, entradas, saldo, agencia, conta, id_empresa) values (9501, 9501, 0, 1000, '1', '9501', 1), (9502, 9501, 0, 500, '1', '9502', 1)");
        sql("insert into forma_quitacao (id_forma_quitacao, descricao, forma, usar, usado_ecf, recebe_rapido, atalho, id_empresa) values (9502, 'Cartão', 'CC', 'A', 1, 0, '', 1), (9503, 'Cheque', 'CH', 'A', 1, 0, '', 1), (9504, 'Crédito', 'CR', 'A', 1, 0, '', 1)");
        sql("insert into caixa (id_empresa, id_usuario, dt_caixa, periodo, terminal, situacao, tipo, total_entradas, total_saidas, saldo) values (1, " + U + ", now(), '1 - Manhã', '3', 'Fechado', 'F', 0, 0, 0)");
        sql("insert into caixa (id_empresa, id_usuario, dt_caixa, tipo, total_entradas, total_saidas, saldo) values (1, " + U + ", now(), 'L', 0, 0, 0)");
    }

    static void limpar() {
        String caixas = "(select id_caixa from caixa where id_usuario = " + U + ")";
        String itens = "(select id_caixa_item from caixa_item where id_caixa in " + caixas + ")";
        String pedidos = "(select id_pedido from pedido where id_pedido between 9500 and 9599)";
        for (String s : new String[]{
            "delete from resultado where id_caixa_item in " + itens + " or id_pedido_recebimento in (select id_pedido_recebimento from pedido_recebimento where id_pedido in " + pedidos + ")",
            "delete from movimento_cartao where id_contas_receber in (select id_contas_receber from contas_receber where id_cliente = 9501) or id_adiantamento in (select id_adiantamento from adiantamento where id_usuario = " + U + " or id_cliente = 9501) or id_pedido_recebimento in (select id_pedido_recebimento from pedido_recebimento where id_pedido in " + pedidos + ")",
            "delete from recebimento where id_recebimento in (select id_recebimento from caixa_item where id_caixa in " + caixas + ") or id_adiantamento in (select id_adiantamento from adiantamento where id_usuario = " + U + ")",
            "delete from historico_cheque where id_cheque in (select id_cheque from cheque where id_cliente = 9501)", "delete from cheque where id_cliente = 9501",
            "delete from fechamento_caixa where id_caixa in " + caixas, "delete from caixa_item where id_caixa in " + caixas, "delete from caixa where id_usuario = " + U,
            "delete from adiantamento where id_usuario = " + U + " or id_cliente = 9501 or id_colaborador = 9501",
            "delete from movimento_bancario where id_conta_corrente in (9501, 9502)", "delete from conta_corrente where id_conta_corrente in (9501, 9502)",
            "delete from contas_receber where id_cliente = 9501", "delete from auditoria where id_usuario = " + U,
            "delete from estoque_produto where id_produto = 9501", "delete from estoque where tipo = 'T95'",
            "delete from pedido_recebimento where id_pedido in " + pedidos, "delete from pedido_item where id_pedido in " + pedidos,
            "delete from nota_saida where num_pedido between 9500 and 9599", "delete from pedido where id_pedido between 9500 and 9599",
            "delete from mesa where id_mesa = 9501", "delete from produto where id_produto = 9501",
            "delete from forma_quitacao where id_forma_quitacao in (9502, 9503, 9504)", "delete from banco where id_banco = 9501",
            "delete from cliente where id_cliente = 9501", "delete from fornecedor where id_fornecedor = 9501",
            "delete from colaborador where id_colaborador = 9501", "delete from plano_contas where id_plano_contas between 9501 and 9512",
            "delete from usuario where id_usuario = " + U}) {
            sql(s);
        }
        if (parametroOriginal != null) {
            for (String p : PLANOS) {
                sql("update parametro set id_plano_contas_" + p + " = :p0 where id_empresa = 1", parametroOriginal.get("id_plano_contas_" + p));
            }
            parametroOriginal = null;
        }
    }

    /** Caixa aberto do usuário 9500 no terminal 3, com a abertura (troco) em dinheiro. */
    static int caixaAberto(String troco) {
        sql("insert into caixa (id_empresa, id_usuario, dt_caixa, hora_abertura, periodo, terminal, situacao, tipo, total_entradas, total_saidas, saldo, troco_abertura)"
                + " values (1, " + U + ", now(), '08:00:00', '1 - Manhã', '3', 'Aberto', 'F', 0, 0, 0, " + troco + ")");
        int id = valor("select max(id_caixa) from caixa where id_usuario = " + U).intValue();
        item(id, "Abertura de Caixa", "Abertura", "C", 1, "Dinheiro", troco, "");
        // como o Login e a Home (validarCaixasAbertosUsuarios) deixam o usuário do caixa aberto
        sql("update usuario set caixa_corrente = " + id + " where id_usuario = " + U);
        SessaoController.usuarioCorrente.setCaixa_corrente(id);
        return id;
    }

    static int item(int caixa, String historico, String tipo, String movimento, int forma, String descricao, String valor, String outras) {
        sql("insert into caixa_item (id_caixa, historico, tipo, tipo_movimento, id_forma_quitacao, forma_quitacao, valor, data, hora, estornado"
                + outras.replaceAll("=[^,]*", "") + ") values (" + caixa + ", '" + historico + "', '" + tipo + "', '" + movimento + "', " + forma + ", '" + descricao
                + "', " + valor + ", now(), now(), 0" + outras.replaceAll("[^,=]*=", "") + ")");
        SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.defaultDao.caixaService.getByID(caixa, new com.obdanix.ECF.model.Caixa()));
        return valor("select max(id_caixa_item) from caixa_item").intValue();
    }

    /** A janela principal do terminal Caixa (Splash.startMain) e o botão Caixa da Home. */
    static CaixaConferidoController telaDoCaixa(Respostas r) throws Exception {
        InicioPdv.fx(() -> {
            AppControllerController.splashController = new SplashController();
            AppControllerController.splashController.startMain(new Stage());
            return null;
        });
        esperar(() -> AppControllerController.homeController != null && no("btnCaixa") != null, "a Home");
        if (SessaoController.usuarioCorrente.getCaixa_corrente() == null) {
            esperar(() -> r.textos.contains("Você não possui caixa aberto.\nDeseja abrir agora?"), "a pergunta da abertura");
        }
        AppControllerController.caixaConferidoController = null;
        clicar("btnCaixa");
        esperar(() -> AppControllerController.caixaConferidoController != null, "a tela do caixa");
        return AppControllerController.caixaConferidoController;
    }

    // ------------------------------------------------------------------ tela

    static void esperar(BooleanSupplier condicao, String oQue) throws Exception {
        InicioPdv.esperar(condicao, oQue);
    }

    /** O nó de id dado na janela mais recente que o tenha. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T no(String id) {
        List<Window> janelas = new ArrayList<>(Window.getWindows());
        Collections.reverse(janelas);
        for (Window w : janelas) {
            Node n = w.isShowing() && w.getScene() != null ? w.getScene().lookup("#" + id) : null;
            if (n != null) {
                return (T) n;
            }
        }
        return null;
    }

    /** Espera a janela com o nó de id dado. */
    static <T extends Node> T janela(String id) throws Exception {
        esperar(() -> no(id) != null, "a janela com #" + id);
        return InicioPdv.fx(() -> no(id));
    }

    /** Clica como o usuário, sem esperar os diálogos modais que o clique abre. */
    static void clicar(String id) throws Exception {
        ButtonBase b = janela(id);
        esperar(() -> !b.isDisabled(), "#" + id + " habilitado");
        Platform.runLater(b::fire);
        InicioPdv.fx(() -> null);
    }

    static void digitar(String id, String texto) throws Exception {
        TextInputControl t = janela(id);
        InicioPdv.fx(() -> {
            t.setText(texto);
            return null;
        });
    }

    /** Duplo clique na linha da tabela que o filtro escolhe. */
    @SuppressWarnings("unchecked")
    static void duploClique(String tabela, java.util.function.Predicate<Object> qual) throws Exception {
        javafx.scene.control.TableView<Object> t = janela(tabela);
        esperar(() -> t.getItems().stream().anyMatch(qual), "a linha em #" + tabela);
        Platform.runLater(() -> {
            t.getSelectionModel().select(t.getItems().stream().filter(qual).findFirst().get());
            t.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    javafx.scene.input.MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, true, false, false, null));
        });
        InicioPdv.fx(() -> null);
    }

    /** Clica no botão visível de texto dado da janela mais recente que o tenha. */
    static void clicarTexto(String texto) throws Exception {
        esperar(() -> botao(texto) != null, "o botão " + texto);
        ButtonBase b = InicioPdv.fx(() -> botao(texto));
        Platform.runLater(b::fire);
        InicioPdv.fx(() -> null);
    }

    static ButtonBase botao(String texto) {
        List<Window> janelas = new ArrayList<>(Window.getWindows());
        Collections.reverse(janelas);
        for (Window w : janelas) {
            ButtonBase b = w.isShowing() && w.getScene() != null ? botao(w.getScene().getRoot(), texto) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    private static ButtonBase botao(Node n, String texto) {
        if (n instanceof ButtonBase && texto.equals(((ButtonBase) n).getText()) && n.isVisible()) {
            return (ButtonBase) n;
        }
        if (n instanceof javafx.scene.Parent) {
            for (Node f : ((javafx.scene.Parent) n).getChildrenUnmodifiable()) {
                ButtonBase b = botao(f, texto);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Na tela de clientes (ClienteFXML): pesquisa pelo nome e escolhe com duplo clique. */
    static void escolherCliente(String nome) throws Exception {
        TextInputControl filtro = janela("iptFiltro");
        javafx.scene.control.TableView<?> t = janela("tblCliente");
        Platform.runLater(() -> {
            filtro.setText(nome);
            filtro.fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", javafx.scene.input.KeyCode.ENTER, false, false, false, false));
        });
        esperar(() -> t.getItems().size() == 1, "o cliente " + nome);
        duploClique("tblCliente", c -> true);
        esperar(() -> fechada(t), "a escolha do cliente");
    }

    /** Escolhe no ComboBox o item cujo texto contém o trecho. */
    static void escolher(String id, String trecho) throws Exception {
        javafx.scene.control.ComboBox<Object> c = janela(id);
        esperar(() -> c.getItems().stream().anyMatch(i -> texto(c, i).contains(trecho)), trecho + " em #" + id);
        InicioPdv.fx(() -> {
            c.getSelectionModel().select(c.getItems().stream().filter(i -> texto(c, i).contains(trecho)).findFirst().get());
            return null;
        });
    }

    private static String texto(javafx.scene.control.ComboBox<Object> c, Object i) {
        return c.getConverter() == null ? String.valueOf(i) : c.getConverter().toString(i);
    }

    /**
     * Os trabalhos concluídos na fila do caixa (a chef-caixa do setup.sh, com PreserveJobFiles)
     * depois de fila(); null quando a fila não existe e a impressão não é conferida. Outros testes
     * podem imprimir na mesma fila: basta um trabalho novo com o trecho.
     */
    static int[] fila() {
        return filaExiste() ? new int[]{trabalhos().stream().max(Integer::compare).orElse(0)} : null;
    }

    static void impresso(int[] fila, String trecho) throws Exception {
        if (fila != null) {
            esperar(() -> trabalhos().stream().filter(id -> id > fila[0]).anyMatch(id -> {
                try {
                    return FilaCups.texto(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(String.format("/var/spool/cups/d%05d-001", id)))).contains(trecho);
                } catch (java.io.IOException e) {
                    return false;
                }
            }), "o comprovante com " + trecho + " na fila " + FilaCups.CAIXA);
        }
    }

    private static List<Integer> trabalhos() {
        List<Integer> ids = new ArrayList<>();
        try {
            Process p = new ProcessBuilder("lpstat", "-W", "completed", "-o", FilaCups.CAIXA).redirectErrorStream(true).start();
            for (String l : new String(p.getInputStream().readAllBytes()).split("\n")) {
                if (l.startsWith(FilaCups.CAIXA + "-")) {
                    ids.add(Integer.valueOf(l.split("\\s+")[0].substring(FilaCups.CAIXA.length() + 1)));
                }
            }
        } catch (java.io.IOException e) {
            fail("lpstat: " + e);
        }
        return ids;
    }

    static boolean fechada(Node n) {
        return n.getScene() == null || n.getScene().getWindow() == null || !n.getScene().getWindow().isShowing();
    }

    static void fecharJanelas() throws Exception {
        InicioPdv.fx(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w instanceof Stage) {
                    ((Stage) w).close();
                }
            }
            return null;
        });
    }

    static boolean filaExiste() {
        for (PrintService ps : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (ps.getName().equals(FilaCups.CAIXA)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Responde os diálogos como o usuário. Cada par é (trecho da mensagem, resposta): a resposta é
     * o texto do botão, ou "=texto" para digitar no campo do diálogo e confirmar com OK. Sem par:
     * OK, ou o "não" das perguntas. Guarda cada mensagem.
     */
    static class Respostas implements AutoCloseable {

        final List<String> textos = Collections.synchronizedList(new ArrayList<>());
        private final List<String> pares = Collections.synchronizedList(new ArrayList<>());
        private final Set<DialogPane> vistos = Collections.newSetFromMap(new IdentityHashMap<>());
        private volatile boolean ativo = true;

        Respostas(String... respostas) {
            responder(respostas);
            Thread t = new Thread(() -> {
                while (ativo) {
                    Platform.runLater(this::responder);
                    LockSupport.parkNanos(250_000_000L);
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /** Acrescenta pares, que valem antes dos já dados. */
        Respostas responder(String... respostas) {
            for (int i = respostas.length - 2; i >= 0; i -= 2) {
                pares.add(0, respostas[i + 1]);
                pares.add(0, respostas[i]);
            }
            return this;
        }

        private void responder() {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane && vistos.add((DialogPane) w.getScene().getRoot())) {
                    DialogPane d = (DialogPane) w.getScene().getRoot();
                    String msg = d.getContentText();
                    TextInputControl campo = null;
                    if (d.getContent() != null) {
                        campo = (TextInputControl) d.getContent().lookup(".text-input");
                        Node l = d.getContent().lookup(".label");
                        if ((msg == null || msg.isEmpty()) && l instanceof Label) {
                            msg = ((Label) l).getText();
                        }
                    }
                    textos.add(msg);
                    System.out.println("DIÁLOGO: " + msg);
                    String resposta = null;
                    synchronized (pares) {
                        for (int i = 0; i < pares.size() && resposta == null; i += 2) {
                            if (msg != null && msg.contains(pares.get(i))) {
                                resposta = pares.get(i + 1);
                            }
                        }
                    }
                    ButtonType escolhido = null;
                    if (resposta != null && resposta.startsWith("=") && campo != null) {
                        campo.setText(resposta.substring(1));
                        escolhido = ButtonType.OK;
                    }
                    for (ButtonType b : d.getButtonTypes()) {
                        if (escolhido == null && resposta != null && b.getText().equals(resposta)) {
                            escolhido = b;
                        }
                    }
                    for (ButtonType b : d.getButtonTypes()) {
                        if (escolhido == null && (b == ButtonType.OK || b.getButtonData() == ButtonBar.ButtonData.NO || b == ButtonType.CANCEL)) {
                            escolhido = resposta == null && campo != null ? ButtonType.CANCEL : b;
                        }
                    }
                    ((Button) d.lookupButton(escolhido == null ? d.getButtonTypes().get(0) : escolhido)).fire();
                }
            }
        }

        @Override
        public void close() {
            ativo = false;
        }
    }
}
