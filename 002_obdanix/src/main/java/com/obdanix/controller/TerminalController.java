/*
 * A JavaFX controller for a terminal configuration screen. It reads settings from the
 * `OFile.iniConfig` sections Terminal, Mesa/Comanda, Caixa, Autorizacoes, MicroTerminal and
 * Configuracoes into the form's controls, and `gravaDadosConfig` writes them back when the user
 * saves. The controller also loads the company's sellable products from the database. Two shared
 * lists hold them: `observableProdutos` for products still available, and `produtosSelecionados`
 * for those pinned to the main screen. The two product tables, the filter and the saved
 * `produtos_em_tela` key are all built from these lists. `initialize` runs its steps in a fixed
 * order. Field masks come first, then the product query, the stored values, the micro-terminal
 * tab, the menu buttons for the chosen terminal type, and finally the product filter.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXComboBox;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.MaskFieldUtil;
import com.obdanix.ECF.Util.OFile;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Setor;
import com.obdanix.Util.Mensagem;
import com.obdanix.conexao.Sessao;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class TerminalController implements Initializable {

    /**
     * Products that can still be pinned to the main screen. Filled by the query in initialize.
     * `carregaPrincipaisProdutos` and `move` take items out of this list when they go into
     * `produtosSelecionados`, and put them back on removal. The filtered view in
     * `addFiltroNaTabela` wraps this exact list.
     */
    ObservableList<Produto> observableProdutos;

    /**
     * Products pinned to the main screen, in the order they were added. On save, their references
     * are joined into the `produtos_em_tela` key. The table only shows a copy, so
     * `listaProdutosSelecionados` must run after every change to this list.
     */
    List<Produto> produtosSelecionados = new ArrayList<>();

    /**
     * Groups the two micro-terminal protocol radio buttons so that selecting one deselects the
     * other. It is attached in `trataFormatoCampos`.
     */
    ToggleGroup grupo = new ToggleGroup();

    private int max = 0;
    private int percentual = 0;

    @FXML
    private Button btn_salvar;

    @FXML
    private Button btn_cancelar;

    @FXML
    private ComboBox<String> cbx_tipoTerminal;

    @FXML
    private TextField txt_numTerminal;

    @FXML
    private CheckBox chx_telaFullScrean;

    @FXML
    private CheckBox chx_mostraTotMesa;

    @FXML
    private CheckBox chx_deliveryGoogleMaps;

    @FXML
    private CheckBox chx_bloqueriaDeliveryRegioes;

    @FXML
    private CheckBox chx_trabalhaAmbientes;

    @FXML
    private CheckBox chx_delivery;

    @FXML
    private CheckBox chx_balcao;

    @FXML
    private CheckBox chx_pizzaria;

    @FXML
    private CheckBox chx_combo;

    @FXML
    private TextField txt_limiteCreditoCliente;

    @FXML
    private CheckBox chx_requerNomeAbrirMesa;

    @FXML
    private ComboBox<String> cbx_mesaComanda;

    @FXML
    private TextField txt_maximoItensDigitacao;

    @FXML
    private CheckBox chx_chequeGeraTroco;

    @FXML
    private CheckBox chx_trataChequeIgualDinheiro;

    @FXML
    private TextField txt_limiteDiferencaCaixa;

    @FXML
    private CheckBox chx_requerSenhaGarcon;

    @FXML
    private CheckBox chx_requerSenhaGerente;

    @FXML
    private CheckBox chx_requerSenhaCaixa;

    @FXML
    private CheckBox chx_requerSenhaRegistrarPedido;

    @FXML
    private CheckBox chx_requerSenhaRemoverTaxaServico;

    @FXML
    private CheckBox chx_requerSenhaReabrirConta;

    @FXML
    private TextField txt_empresa;

    @FXML
    private TextField txt_nomeBanco;

    @FXML
    private TextField txt_ipServidor;

    @FXML
    private TextField txt_porta;

    @FXML
    private TextField txt_empresaReferencia;

    @FXML
    private TextField txt_nomeBancoReferencia;

    @FXML
    private TextField txt_ipServidorReferencia;

    @FXML
    private TextField txt_portaReferencia;

    @FXML
    private CheckBox chx_requerNumPessoasFecharMesa;

    @FXML
    private TableView<Produto> tb_produtosPrincipais;

    @FXML
    private TableView<Produto> tb_produtos;

    @FXML
    private TableColumn<Produto, String> colCodigo;

    @FXML
    private TableColumn<Produto, String> colDescricao;

    @FXML
    private TableColumn<Produto, String> colCodigoProdSelecionado;

    @FXML
    private TableColumn<Produto, String> colDescProdSelecionado;

    @FXML
    private AnchorPane pnl_conteudo;

    @FXML
    private Tab abaConfiguracoes;

    @FXML
    private CheckBox chx_controlaPCMultaJuros;

    @FXML
    private CheckBox chx_utilizaPesagem;

    @FXML
    private ComboBox<String> cbx_tipoFechamento;

    @FXML
    private ToggleButton btn_pedeNumMesa;

    @FXML
    private TextField txt_filtroProdutos;

    @FXML
    private CheckBox chx_efetuaPagamentoFornec;

    @FXML
    private CheckBox chx_efetuaValesFunc;

    @FXML
    private CheckBox chx_recebeCreditoCliente;

    @FXML
    private CheckBox chx_efetuaConferenciaContas;

    @FXML
    private CheckBox cbMultiEmpresas;

    @FXML
    private TextField txt_url;

    @FXML
    private CheckBox cbCarregaImagensProdutos;

    @FXML
    private CheckBox chx_imprimeTesteImpressao;

    @FXML
    private ComboBox<Setor> cbTerminal;

    @FXML
    private CheckBox chx_recebimentoClientes;

    @FXML
    private TabPane abas;

    @FXML
    private Tab abaTerminal;

    @FXML
    private CheckBox chMicroTerminal;

    @FXML
    private Tab abaMesa;

    @FXML
    private Tab abaCaixa;

    @FXML
    private Tab abaAutorizacoes;

    @FXML
    private Tab abaMicroTerminal;

    @FXML
    private RadioButton chProtocolo1;

    @FXML
    private RadioButton chProtocolo0;

    @FXML
    private TextField iptConexao;

    @FXML
    private TextArea iptTextoRetornado;

    @FXML
    private VBox vBoxVendaRapida;

    @FXML
    private CheckBox chx_utilizaVendaRapida;

    @FXML
    private CheckBox chxRedirecionaMesasAposFechamento;

    @FXML
    private CheckBox chx_requerSenhaCustom;

    @FXML
    private CheckBox chx_somenteGarcons;

    @FXML
    private TextField txt_url_porta;

    @FXML
    private JFXComboBox<String> cbx_tipoFechamento_producao;

    @FXML
    private CheckBox chImpressoesDestinadas;

    @FXML
    private CheckBox cbRequerNumeroPessoasAbrir;

    /**
     * The order matters. Masks are installed before `carregaDados` writes the stored text. The
     * product query must fill `observableProdutos` before `carregaPrincipaisProdutos` moves items
     * out of it. `trataMicroTerminal` and `trataTipoTerminalSelecionado` read controls that
     * `carregaDados` has just set. `addFiltroNaTabela` runs last and replaces the plain sorted
     * items that `listaProdutos` gave `tb_produtos`.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Trata formato dos campos
        trataFormatoCampos();

        // Keeps only products marked to be sold (vende = 1) whose evento is not Pizza, Combo or
        // Montagem, for the logged-in company. The company id is concatenated straight into the
        // SQL text.
        String sql = "select * from produto p "
                + "           where p.vende = 1 "
                + "              and p.evento not in ('Pizza','Combo','Montagem')"
                + "              and id_empresa = " + Sessao.empresaLogada.getId_empresa();
        // Wrapping the result in an observable list lets the `FilteredList` built later react when
        // `move` adds or removes products.
        observableProdutos = FXCollections.observableArrayList(Sessao.defaultDAO.produtoService.customSelect(sql, new Produto()));

        // Only a profile whose description is exactly "Administrador" can open the Configurações
        // tab.
        validaPermissaoAbaConfiguracao();

        // Carrega os dados das configurações no PDV
        carregaDados();

        trataMicroTerminal();

        // Trata o layout de acordo com o tipo de terminal selecionado
        trataTipoTerminalSelecionado();

        addFiltroNaTabela();

    }
    // <editor-fold defaultstate="collapsed" desc="ACTIONS">

    @FXML
    private void salvar(ActionEvent event) {
        // All the work, including the error handling and closing the screen on success, happens in
        // `gravaDadosConfig`.
        gravaDadosConfig();
    }

    // </editor-fold> 
    // <editor-fold defaultstate="collapsed" desc="MÉTODOS">
    public String ifStringNULL(String texto) {
        // Turns a missing ini value into an empty string, so callers can call trim, equals or
        // setText without checking for null first.
        if (texto == null) {
            return "";
        }
        return texto;
    }

    /**
     * Returns 0 for null and otherwise parses the text. For example, "12" gives 12, while "" or
     * "abc" throw `NumberFormatException` to the caller.
     */
    public int ifIntegerNULL(String texto) {
        if (texto == null) {
            return 0;
        }
        return Integer.parseInt(texto);
    }

    /**
     * Loads the sections one after another. One try block covers all of them, so an exception in
     * any section skips every later section. Those controls keep their defaults, and a single
     * error message is shown.
     */
    private void carregaDados() {
        try {

            // Dados do Terminal
            getDadosTerminal();

            // Dados das Mesas/Comandas
            getDadosMesaComanda();

            // Dados do Caixa
            getDadosCaixa();

            // Configuração das Autorizações 
            getDadosAutorizacoes();

            // Configuração do MicroTerminal
            getDadosMicroTerminal();

            // Configurações
            getDadosConfiguracoes();

        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao carregar os dados no arquivo CONFIG.INI");
        }
    }

    /**
     * Adds to the existing items without clearing them. "Expedição Entregadores" appears only if
     * the company works with delivery, and "Terminal de Fichas" only if the ficha module is on.
     * When the resulting value is null, `trataTipoTerminalSelecionado` later falls back to
     * "Caixa".
     */
    private void carregaTipoTerminal(String tipo) {
        cbx_tipoTerminal.getItems().addAll("Caixa", "Garçon", "Toten");
        if (Sessao.parametroEmpresaLogado.getTrabalha_delivery()) {
            cbx_tipoTerminal.getItems().add("Expedição Entregadores");
        }
        if (Sessao.parametroEmpresaLogado.getModulo_ficha()) {
            cbx_tipoTerminal.getItems().add("Terminal de Fichas");
        }
        cbx_tipoTerminal.getSelectionModel().select(tipo);
    }

    /**
     * Only the stored value "c" selects Comanda and shows the `pedeNumMesa` toggle. Any other
     * text, including the "" that `ifStringNULL` gives for a missing key, selects Mesa. This
     * matches the save, which writes the lowercase first letter ("c" or "m").
     */
    private void carregaComandaMensa(String texto) {

        cbx_mesaComanda.getItems().clear();
        cbx_mesaComanda.getItems().addAll("Comanda", "Mesa");

        if (texto.equals("c")) {
            cbx_mesaComanda.getSelectionModel().select("Comanda");
            btn_pedeNumMesa.setVisible(true);
        } else {
            cbx_mesaComanda.getSelectionModel().select("Mesa");
            btn_pedeNumMesa.setVisible(false);
        }

    }

    /**
     * `remove` takes out the first element equal to the product. Both tables are rebuilt because
     * the pinned table holds a snapshot and `listaProdutos` resets `tb_produtos`. The filter text
     * is then cleared and `addFiltroNaTabela` puts the filtered, sorted view back, so the whole
     * available list shows again.
     */
    public void move(Produto produto, List<Produto> listaOrigem, List<Produto> listaDestino) {
        listaDestino.add(produto);
        listaOrigem.remove(produto);
        listaProdutos();
        listaProdutosSelecionados();
        txt_filtroProdutos.setText(null);
        addFiltroNaTabela();
    }

    /**
     * Moves the row selected in the pinned table back to the available list. No limit applies in
     * this direction.
     */
    @FXML
    private void removeUm(ActionEvent event) {
        if (tb_produtosPrincipais.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemAlerta("Selecione uma linha pra remover");
        } else {
            move(tb_produtosPrincipais.getSelectionModel().getSelectedItem(), produtosSelecionados, observableProdutos);
        }
    }

    /**
     * Checks the size before moving. With 12 products already pinned, the alert is shown and
     * nothing moves. With 11, the selected product becomes the 12th.
     */
    @FXML
    private void addUm(ActionEvent event) {
        if (tb_produtos.getSelectionModel().getSelectedItem() != null) {
            if (produtosSelecionados.size() >= 12) {
                Mensagem.mensagemAlerta("Maximo de produtos na tela principal é 12!");
            } else {
                move(tb_produtos.getSelectionModel().getSelectedItem(), observableProdutos, produtosSelecionados);
            }
        } else {
            Mensagem.mensagemAlerta("Selecione uma linha pra Adicionar");
        }
    }

    /**
     * The sort compares `descricao` with `compareTo`, so every product needs a non-null
     * description. Single selection keeps `getSelectedItem` matching the one row that `move` acts
     * on.
     */
    private void listaProdutos() {
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("referencia"));
        colDescricao.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        tb_produtos.setItems(observableProdutos.sorted((c1, c2) -> c1.getDescricao().compareTo(c2.getDescricao())));
        tb_produtos.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    }

    /**
     * Copies `produtosSelecionados` into a new observable list. Later changes to the source list
     * only appear after this method runs again.
     */
    private void listaProdutosSelecionados() {
        ObservableList<Produto> prodSelecionados = FXCollections.observableArrayList(produtosSelecionados);

        colCodigoProdSelecionado.setCellValueFactory(new PropertyValueFactory<>("referencia"));
        colDescProdSelecionado.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        tb_produtosPrincipais.setItems(prodSelecionados);
        tb_produtosPrincipais.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    }

    /**
     * Reads the saved comma-separated references and pins every product with each reference. For
     * example, "A1, B2" splits into "A1" and " B2", and each is trimmed before comparing.
     * References with no matching product are ignored. `removeAll` then takes the pinned products
     * out of the available list. The finally block refreshes the pinned table even when reading
     * fails.
     */
    private void carregaPrincipaisProdutos() {
        try {
            String retorno = ifStringNULL(OFile.iniConfig.get("Terminal", "produtos_em_tela"));
            if (!retorno.trim().isEmpty()) {
                String[] vetor = retorno.split(",");
                for (int i = 0; i < vetor.length; i++) {
                    String texto = vetor[i].trim();
                    observableProdutos.stream().filter((c) -> (c.getReferencia().equals(texto))).forEach((c) -> {
                        produtosSelecionados.add(c);
                    });
                    observableProdutos.removeAll(produtosSelecionados);
                }
            }
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao carregar os produtos principais!");
        } finally {
            listaProdutosSelecionados();
        }

    }

    /**
     * A double click, or any click count above one, on a pinned row sends it back to the available
     * list.
     */
    @FXML
    private void doubleClickTbProdutosPrincipais(MouseEvent event) {
        if (event.getClickCount() > 1) {
            if (tb_produtosPrincipais.getSelectionModel().getSelectedItem() != null) {
                move(tb_produtosPrincipais.getSelectionModel().getSelectedItem(), produtosSelecionados, observableProdutos);
            }
        }
    }

    /**
     * The double-click path allows up to 20 pinned products. With 20 already pinned, an alert is
     * shown instead of moving.
     */
    @FXML
    private void dobleClickTbProdutos(MouseEvent event) {
        if (event.getClickCount() > 1) {
            if (tb_produtos.getSelectionModel().getSelectedItem() != null) {
                if (produtosSelecionados.size() >= 20) {
                    Mensagem.mensagemAlerta("Maximo de produtos na tela principal é 20!");
                } else {
                    move(tb_produtos.getSelectionModel().getSelectedItem(), observableProdutos, produtosSelecionados);
                }
            }
        }
    }

    /**
     * Empties the content panel without writing anything to the ini file, so edits made on this
     * screen are not stored.
     */
    @FXML
    private void cancelar(ActionEvent event) {
        pnl_conteudo.getChildren().clear();
    }

    /**
     * An exact, case-sensitive match. Every other profile, including "Gerente", gets the tab
     * disabled.
     */
    private void validaPermissaoAbaConfiguracao() {
        if (Sessao.perfil.getDescricao().equals("Administrador")) {
            abaConfiguracoes.setDisable(false);
        } else {
            abaConfiguracoes.setDisable(true);
        }
    }

    /**
     * Only the exact text "1" counts as true. Null, "0", "true" and " 1" all give false, so a
     * missing key leaves a checkbox unchecked.
     */
    public static boolean trataBoolean(String bol) {
        if (bol == null) {
            return false;
        }
        if (bol.equals("1")) {
            return true;
        } /*caso a string seja 1, então true é retornado-
         */ else {
            return false;
        }
        /*caso a string não seja 1, então false é retornado-
         */

    }

    /**
     * The inverse of the String overload: true becomes "1" and false becomes "0". The result reads
     * back unchanged through `trataBoolean(String)`.
     */
    public static String trataBoolean(boolean bol) {
        if (!bol) {
            return "0";
        } else {
            return "1";
        }
    }

    /**
     * The closing type is stored as the item's index, so the order of the items is part of the
     * file format: 0 is "Fechamento Cego" and 1 is "Fechamento Conferido". A missing key selects
     * 0. A non-numeric value makes `parseInt` throw, which stops `carregaDados`.
     */
    private void carregaTipoFechamento() {
        cbx_tipoFechamento.getItems().clear();
        cbx_tipoFechamento.getItems().addAll("Fechamento Cego", "Fechamento Conferido");
        cbx_tipoFechamento_producao.getItems().clear();
        cbx_tipoFechamento_producao.getItems().addAll("Fechamento Cego", "Fechamento Conferido");

        if (OFile.iniConfig.get("Mesa/Comanda", "tipo_fechamento") == null) {
            cbx_tipoFechamento.getSelectionModel().select(0);
        } else {
            cbx_tipoFechamento.getSelectionModel().select(Integer.parseInt(OFile.iniConfig.get("Mesa/Comanda", "tipo_fechamento")));
        }

        if (OFile.iniConfig.get("Mesa/Comanda", "tipo_fechamento_producao") == null) {
            cbx_tipoFechamento_producao.getSelectionModel().select(0);
        } else {
            cbx_tipoFechamento_producao.getSelectionModel().select(Integer.parseInt(OFile.iniConfig.get("Mesa/Comanda", "tipo_fechamento_producao")));
        }

    }

    /**
     * Runs before any stored value is loaded. Each mask applies to later text, and the "0,00"
     * texts set here are only defaults that `getDadosMesaComanda` overwrites.
     */
    private void trataFormatoCampos() {
        // Agrupa as opções de protocolo do MicroTerminal
        this.chProtocolo0.setToggleGroup(grupo);
        this.chProtocolo1.setToggleGroup(grupo);

        // Trabalha com o Numero do Terminal
        MaskFieldUtil.onlyDigitsValue(this.txt_numTerminal);

        // Permitir no máximo 255 caracteres na URL
        MaskFieldUtil.maxField(txt_url, 255);

        // Permitir no máximo 3 digitos
        MaskFieldUtil.numericField(txt_maximoItensDigitacao);
        MaskFieldUtil.maxField(txt_maximoItensDigitacao, 3);

        // Permitir no máximo 2 digitos
        MaskFieldUtil.numericField(txt_empresa);
        MaskFieldUtil.maxField(txt_empresa, 2);

        // Permitir no máximo 2 digitos
        MaskFieldUtil.numericField(txt_empresaReferencia);
        MaskFieldUtil.maxField(txt_empresaReferencia, 2);

        // Permitir no máximo 4 digitos
        MaskFieldUtil.numericField(txt_porta);
        MaskFieldUtil.maxField(txt_porta, 4);

        // Permitir no máximo 4 digitos
        MaskFieldUtil.numericField(txt_portaReferencia);
        MaskFieldUtil.maxField(txt_portaReferencia, 4);

        // Limite de Credito do Cliente de Frente de Caixa
        txt_limiteCreditoCliente.setText("0,00");
        MaskFieldUtil.monetaryField(txt_limiteCreditoCliente);

        // Limite Permitido na Diferença do Fechamento do Caixa
        txt_limiteDiferencaCaixa.setText("0,00");
        MaskFieldUtil.monetaryField(txt_limiteDiferencaCaixa);

    }

    
    /**
     * Shows the ask-for-table-number toggle only in Comanda mode. Its selected state is kept when
     * hidden, but `gravaDadosConfig` saves "0" whenever Mesa is chosen.
     */
    @FXML
    private void trataParametroNumMesaByComanda(ActionEvent event) {
        if (cbx_mesaComanda.getSelectionModel().getSelectedItem().equals("Comanda")) {
            this.btn_pedeNumMesa.setVisible(true);
        } else {
            this.btn_pedeNumMesa.setVisible(false);
        }
    }

    /**
     * Wraps `observableProdutos` in a `FilteredList` that starts by accepting everything. Each
     * change to the filter text installs a new predicate. Empty or null text shows everything.
     * Otherwise the match is case-insensitive on a substring of the description, then of the
     * reference, and a null reference is skipped. For example, "coca" keeps "Coca-Cola Lata".
     */
    private void addFiltroNaTabela() {
        FilteredList<Produto> produtosFiltrados = new FilteredList<>(observableProdutos, p -> true);
        txt_filtroProdutos.textProperty().addListener((observable, oldValue, newValue) -> {
            produtosFiltrados.setPredicate(p -> {
                String filtro = newValue;
                if (filtro == null || filtro.isEmpty()) {
                    return true;
                }
                String lowerCaseFilter = filtro.toLowerCase();
                if (p.getDescricao().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else if (p.getReferencia() != null && p.getReferencia().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else {
                    return false;
                }
            });
        });
        filtrar(produtosFiltrados);
    }

    /**
     * First sorts the filtered products by description, then wraps them in a `SortedList` whose
     * comparator is bound to the table's. Clicking a column header re-sorts by that column. With
     * no column sort the bound comparator is null, and the description order of the source is
     * kept.
     */
    private void filtrar(FilteredList<Produto> produtosFiltrados) {
        SortedList<Produto> produtosOrdenados = new SortedList<>(produtosFiltrados.sorted((c1, c2) -> c1.getDescricao().compareTo(c2.getDescricao())));
        produtosOrdenados.comparatorProperty().bind(tb_produtos.comparatorProperty());
        tb_produtos.setItems(produtosOrdenados);

    }

    // </editor-fold> 
    // <editor-fold defaultstate="collapsed" desc="GRAVA INFORMAÇÕES">
    private void gravaDadosConfig() {
        // Copies every control into `OFile.iniConfig`, section by section, then persists it. Any
        // exception, including a failed save, is logged and reported. Keys already put before the
        // failure stay changed in the in-memory config.
        try {

            // Dados do Terminal
            OFile.iniConfig.put("Terminal", "terminal", txt_numTerminal.getText() == null ? "1" : txt_numTerminal.getText());
            OFile.iniConfig.put("Terminal", "tipoECF", cbx_tipoTerminal.getValue());
            OFile.iniConfig.put("Terminal", "fullscreen", this.chx_telaFullScrean.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Terminal", "mostrar_total_mesa", this.chx_mostraTotMesa.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Terminal", "delivery_google_maps", this.chx_deliveryGoogleMaps.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Terminal", "bloquear_delivery_regioes_nao_cadastradas", this.chx_bloqueriaDeliveryRegioes.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Terminal", "trabalha_ambientes", this.chx_trabalhaAmbientes.isSelected() ? "1" : "0");
            // The references are joined with `List.toString` and the brackets are stripped. For
            // example, [A1, B2] becomes "A1, B2", which `carregaPrincipaisProdutos` splits on
            // commas and trims. No pinned products gives "". A reference containing a comma would
            // not read back as one value.
            OFile.iniConfig.put("Terminal", "produtos_em_tela", produtosSelecionados.stream().map(Produto::getReferencia).collect(Collectors.toList()).toString().replace("[", "").replace("]", ""));
            OFile.iniConfig.put("Terminal", "imprimeTesteImpressaoLogin", this.chx_imprimeTesteImpressao.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Terminal", "microTerminal", this.chMicroTerminal.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Terminal", "utilizaVendaRapida", chx_utilizaVendaRapida.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Terminal", "ImpressoesDestinadas", chImpressoesDestinadas.isSelected() ? "1" : "0");

            // Dados das Mesas/Comandas
            OFile.iniConfig.put("Mesa/Comanda", "requer_nome_abrir_mesa", this.chx_requerNomeAbrirMesa.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Mesa/Comanda", "requer_numero_pessoas_fechar_mesa", this.chx_requerNumPessoasFecharMesa.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Mesa/Comanda", "solicitarNumeroPessoasAbrir", this.cbRequerNumeroPessoasAbrir.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Mesa/Comanda", "maximo_itens_digitacao", txt_maximoItensDigitacao.getText());
            // Stores the lowercase first letter of the selected option, so "Comanda" is saved as
            // "c" and "Mesa" as "m". Loading only checks for "c".
            OFile.iniConfig.put("Mesa/Comanda", "mesa_comanda", this.cbx_mesaComanda.getSelectionModel().getSelectedItem().substring(0, 1).toLowerCase());
            OFile.iniConfig.put("Mesa/Comanda", "limite_credito_ao_cadastrar_frente", txt_limiteCreditoCliente.getText());
            OFile.iniConfig.put("Mesa/Comanda", "utilizaPesagem", this.chx_utilizaPesagem.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Mesa/Comanda", "delivery", this.chx_delivery.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Mesa/Comanda", "balcao", this.chx_balcao.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Mesa/Comanda", "pizzaria", this.chx_pizzaria.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Mesa/Comanda", "combo", this.chx_combo.isSelected() ? "1" : "0");
            // Saves the selected index rather than the text. This matches how
            // `carregaTipoFechamento` parses the value back into a selection.
            OFile.iniConfig.put("Mesa/Comanda", "tipo_fechamento", cbx_tipoFechamento.getSelectionModel().getSelectedIndex());
            OFile.iniConfig.put("Mesa/Comanda", "tipo_fechamento_producao", cbx_tipoFechamento_producao.getSelectionModel().getSelectedIndex());
            // `pedeNumMesa` only counts in Comanda mode, so it is forced to "0" for Mesa, whatever
            // the hidden toggle holds.
            if (cbx_mesaComanda.getSelectionModel().getSelectedItem().equals("Comanda")) {
                OFile.iniConfig.put("Mesa/Comanda", "pedeNumMesa", this.btn_pedeNumMesa.isSelected() ? "1" : "0");
            } else {
                OFile.iniConfig.put("Mesa/Comanda", "pedeNumMesa", "0");
            }
            OFile.iniConfig.put("Mesa/Comanda", "redireciona_mesas_apos_fechamento", this.chxRedirecionaMesasAposFechamento.isSelected() ? "1" : "0");

            // Dados do Caixa
            OFile.iniConfig.put("Caixa", "diferenca_permitida_fechamento_caixa", txt_limiteDiferencaCaixa.getText());
            OFile.iniConfig.put("Caixa", "cheque_gera_troco", this.chx_chequeGeraTroco.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Caixa", "tratar_cheque_igual_dinheiro", this.chx_trataChequeIgualDinheiro.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Caixa", "controla_plano_contas_multa_juros", this.chx_controlaPCMultaJuros.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Caixa", "pagamentos_fornecedores", this.chx_efetuaPagamentoFornec.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Caixa", "recebimentos_clientes", this.chx_recebimentoClientes.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Caixa", "vales_funcionarios", this.chx_efetuaValesFunc.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Caixa", "recebe_Adiantamento_Cliente", this.chx_recebeCreditoCliente.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Caixa", "efetua_conferencia_contas", this.chx_efetuaConferenciaContas.isSelected() ? "1" : "0");

            // Autorizações
            OFile.iniConfig.put("Autorizacoes", "requerSenhaGarcon", this.chx_requerSenhaGarcon.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Autorizacoes", "requerSenhaGerente", this.chx_requerSenhaGerente.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Autorizacoes", "requerSenhaCaixa", this.chx_requerSenhaCaixa.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Autorizacoes", "requerSenhaCustom", this.chx_requerSenhaCustom.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Autorizacoes", "somenteGarconSelecao", this.chx_somenteGarcons.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Autorizacoes", "requerSenhaRegistrarPedido", this.chx_requerSenhaRegistrarPedido.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Autorizacoes", "requerSenhaRemoverTaxaServico", this.chx_requerSenhaRemoverTaxaServico.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Autorizacoes", "senha_reabrir_conta", this.chx_requerSenhaReabrirConta.isSelected() ? "1" : "0");

            // Configuracoes
            OFile.iniConfig.put("Configuracoes", "empresaPrincipal", txt_empresa.getText());
            OFile.iniConfig.put("Configuracoes", "nomeBanco", txt_nomeBanco.getText());
            OFile.iniConfig.put("Configuracoes", "ip_server", txt_ipServidor.getText());
            OFile.iniConfig.put("Configuracoes", "port_server", txt_porta.getText());
            OFile.iniConfig.put("Configuracoes", "multi_filiais", this.cbMultiEmpresas.isSelected() ? "1" : "0");
            OFile.iniConfig.put("Configuracoes", "url_sg", txt_url.getText());
            OFile.iniConfig.put("Configuracoes", "port_sg", txt_url_porta.getText());
            OFile.iniConfig.put("Configuracoes", "carregar_imagens_produtos", this.cbCarregaImagensProdutos.isSelected() ? "1" : "0");
            // Saves the selected sector's id, or "1" when no sector is chosen.
            // `getDadosConfiguracoes` concatenates this value into its sector query.
            OFile.iniConfig.put("Configuracoes", "setor", cbTerminal.getValue() == null ? "1" : cbTerminal.getValue().getId_setor() + "");

            // Configuração do MicroTerminal
            OFile.iniConfig.put("MicroTerminal", "protocolo", trataBoolean(chProtocolo1.isSelected()));
            OFile.iniConfig.put("MicroTerminal", "ipConexao", iptConexao.getText() == null ? "" : iptConexao.getText().trim());

            // The reference connection fields get defaults only when saved empty: "1", "mydata",
            // "servidor" and "3307". On load, `getDadosConfiguracoes` shows the stored values as
            // they are.
            OFile.iniConfig.put("Configuracoes", "empresaReferencia",
                    txt_empresaReferencia.getText() == null || txt_empresaReferencia.getText().isEmpty() ? "1" : txt_empresaReferencia.getText());
            OFile.iniConfig.put("Configuracoes", "bancoReferencia",
                    txt_nomeBancoReferencia.getText() == null || txt_nomeBancoReferencia.getText().isEmpty() ? "mydata" : txt_nomeBancoReferencia.getText());
            OFile.iniConfig.put("Configuracoes", "ipServidorReferencia",
                    txt_ipServidorReferencia.getText() == null || txt_ipServidorReferencia.getText().isEmpty() ? "servidor" : txt_ipServidorReferencia.getText());
            OFile.iniConfig.put("Configuracoes", "port_serverReferencia",
                    txt_portaReferencia.getText() == null || txt_portaReferencia.getText().isEmpty() ? "3307" : txt_portaReferencia.getText());

            // Calls `store` on the config first, then `OFile.salvaINI`. A false result from
            // `salvaINI` is turned into an exception, so the success message and the closing of
            // the screen are reached only when it reports success.
            OFile.iniConfig.store();
            if (!OFile.salvaINI()) {
                throw new IOException("Config.ini não gravado");
            }

            Mensagem.mensagemSucesso("Parametros salvos com sucesso!");
            // Clearing the content panel closes the screen once everything has been saved.
            pnl_conteudo.getChildren().clear();
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao Gravar os dados no arquivo CONFIG.INI");
        }
    }

    // </editor-fold> 
    @FXML
    private void testarLeitura(ActionEvent event) {
        System.out.println("Método não implementado!");
    }

    @FXML
    private void trataTipoTerminal(ActionEvent event) {
        trataTipoTerminalSelecionado();
    }

    /**
     * The five menu buttons are removed from the shared home `VBox` first. JavaFX rejects a node
     * added twice to the same children list, and this method runs on every change of terminal
     * type. Buttons added back go to the end of the box, in the order below.
     */
    private void trataTipoTerminalSelecionado() {
        // Descarrega os Botões
        Sessao.home.vBox.getChildren().remove(Sessao.home.btnECF);
        Sessao.home.vBox.getChildren().remove(Sessao.home.btnTerminal);
        Sessao.home.vBox.getChildren().remove(Sessao.home.btnImpressoras);
        Sessao.home.vBox.getChildren().remove(Sessao.home.btnBalanca);
        Sessao.home.vBox.getChildren().remove(Sessao.home.btnRecebimento);
        System.out.println(cbx_tipoTerminal.getItems());

        // A null type becomes "Caixa". The combo box then shows it, and `gravaDadosConfig` saves
        // it as `tipoECF`.
        if (cbx_tipoTerminal.getValue() == null) {
            cbx_tipoTerminal.setValue("Caixa");
        }

        // CarregA Menu de acordo com o tipo selecionado
        if (cbx_tipoTerminal.getValue().equalsIgnoreCase("Caixa")
                || cbx_tipoTerminal.getValue().equalsIgnoreCase("Toten")) {
            // For Caixa and Toten, the ECF button goes only to Administrador or Gerente profiles,
            // while the other four buttons are added for everyone. Other types get no ECF or
            // Recebimento button.
            if (Sessao.perfil.getDescricao().equals("Administrador") || Sessao.perfil.getDescricao().equals("Gerente")) {
                Sessao.home.vBox.getChildren().add(Sessao.home.btnECF);
            }
            Sessao.home.vBox.getChildren().add(Sessao.home.btnTerminal);
            Sessao.home.vBox.getChildren().add(Sessao.home.btnImpressoras);
            Sessao.home.vBox.getChildren().add(Sessao.home.btnBalanca);
            Sessao.home.vBox.getChildren().add(Sessao.home.btnRecebimento);
            vBoxVendaRapida.setVisible(true);
        } else {
            Sessao.home.vBox.getChildren().remove(Sessao.home.btnECF);
            Sessao.home.vBox.getChildren().add(Sessao.home.btnTerminal);
            Sessao.home.vBox.getChildren().add(Sessao.home.btnImpressoras);
            Sessao.home.vBox.getChildren().add(Sessao.home.btnBalanca);
            Sessao.home.vBox.getChildren().remove(Sessao.home.btnRecebimento);
            // Unchecking venda rápida before hiding its box means a non-cashier type always saves
            // `utilizaVendaRapida` as "0".
            this.chx_utilizaVendaRapida.setSelected(false);
            vBoxVendaRapida.setVisible(false);
        }

    }

    @FXML
    private void trataAbaMicroTerminal(ActionEvent event) {
        trataMicroTerminal();
    }

    /**
     * Removing the tab before adding it back keeps it from appearing twice. Inserting at index 4
     * puts it in a fixed position, which needs at least four other tabs to be present.
     */
    private void trataMicroTerminal() {
        abas.getTabs().remove(abaMicroTerminal);
        if (chMicroTerminal.isSelected()) {
            abas.getTabs().add(4, abaMicroTerminal);
        }
    }

    /**
     * A missing terminal number shows "1". `carregaPrincipaisProdutos` runs before `listaProdutos`
     * so that the available table is built without the products already pinned.
     */
    private void getDadosTerminal() {
        this.txt_numTerminal.setText(OFile.iniConfig.get("Terminal", "terminal") == null ? "1" : OFile.iniConfig.get("Terminal", "terminal"));
        carregaTipoTerminal(OFile.iniConfig.get("Terminal", "tipoECF"));
        this.chx_telaFullScrean.setSelected(trataBoolean(OFile.iniConfig.get("Terminal", "fullscreen")));
        this.chx_mostraTotMesa.setSelected(trataBoolean(OFile.iniConfig.get("Terminal", "mostrar_total_mesa")));
        this.chx_deliveryGoogleMaps.setSelected(trataBoolean(OFile.iniConfig.get("Terminal", "delivery_google_maps")));
        this.chx_bloqueriaDeliveryRegioes.setSelected(trataBoolean(OFile.iniConfig.get("Terminal", "bloquear_delivery_regioes_nao_cadastradas")));
        this.chx_trabalhaAmbientes.setSelected(trataBoolean(OFile.iniConfig.get("Terminal", "trabalha_ambientes")));
        this.chx_imprimeTesteImpressao.setSelected(trataBoolean(OFile.iniConfig.get("Terminal", "imprimeTesteImpressaoLogin")));
        this.chMicroTerminal.setSelected(trataBoolean(OFile.iniConfig.get("Terminal", "microTerminal")));
        this.chImpressoesDestinadas.setSelected(trataBoolean(OFile.iniConfig.get("Terminal", "ImpressoesDestinadas")));
        this.chx_utilizaVendaRapida.setSelected(trataBoolean(OFile.iniConfig.get("Terminal", "utilizaVendaRapida")));
        carregaPrincipaisProdutos();
        listaProdutos();
    }

    /**
     * A missing item limit shows "20", and a missing credit limit shows "0,00". The `pedeNumMesa`
     * toggle is loaded whatever the mode, and `carregaComandaMensa` only controls whether it is
     * visible.
     */
    private void getDadosMesaComanda() {
        this.chx_requerNomeAbrirMesa.setSelected(trataBoolean(OFile.iniConfig.get("Mesa/Comanda", "requer_nome_abrir_mesa")));
        this.cbRequerNumeroPessoasAbrir.setSelected(trataBoolean(OFile.iniConfig.get("Mesa/Comanda", "solicitarNumeroPessoasAbrir")));
        this.chx_requerNumPessoasFecharMesa.setSelected(trataBoolean(OFile.iniConfig.get("Mesa/Comanda", "requer_numero_pessoas_fechar_mesa")));
        String maxItens = OFile.iniConfig.get("Mesa/Comanda", "maximo_itens_digitacao");
        txt_maximoItensDigitacao.setText(maxItens == null ? "20" : maxItens);
        carregaComandaMensa(ifStringNULL(OFile.iniConfig.get("Mesa/Comanda", "mesa_comanda")));
        String limite = OFile.iniConfig.get("Mesa/Comanda", "limite_credito_ao_cadastrar_frente");
        txt_limiteCreditoCliente.setText(limite == null ? "0,00" : limite);
        this.chx_utilizaPesagem.setSelected(trataBoolean(OFile.iniConfig.get("Mesa/Comanda", "utilizaPesagem")));
        this.chx_delivery.setSelected(trataBoolean(OFile.iniConfig.get("Mesa/Comanda", "delivery")));
        this.chx_balcao.setSelected(trataBoolean(OFile.iniConfig.get("Mesa/Comanda", "balcao")));
        this.chx_pizzaria.setSelected(trataBoolean(OFile.iniConfig.get("Mesa/Comanda", "pizzaria")));
        this.chx_combo.setSelected(trataBoolean(OFile.iniConfig.get("Mesa/Comanda", "combo")));
        carregaTipoFechamento();
        this.btn_pedeNumMesa.setSelected(trataBoolean(OFile.iniConfig.get("Mesa/Comanda", "pedeNumMesa")));
        String diferenca = OFile.iniConfig.get("Caixa", "diferenca_permitida_fechamento_caixa");
        txt_limiteDiferencaCaixa.setText(diferenca == null ? "0,00" : diferenca);
        this.chxRedirecionaMesasAposFechamento.setSelected(trataBoolean(OFile.iniConfig.get("Mesa/Comanda", "redireciona_mesas_apos_fechamento")));
    }

    /**
     * Each checkbox is checked only when its key holds exactly "1". A missing key leaves it
     * unchecked.
     */
    private void getDadosCaixa() {
        this.chx_chequeGeraTroco.setSelected(trataBoolean(OFile.iniConfig.get("Caixa", "cheque_gera_troco")));
        this.chx_trataChequeIgualDinheiro.setSelected(trataBoolean(OFile.iniConfig.get("Caixa", "tratar_cheque_igual_dinheiro")));
        this.chx_controlaPCMultaJuros.setSelected(trataBoolean(OFile.iniConfig.get("Caixa", "controla_plano_contas_multa_juros")));
        this.chx_efetuaPagamentoFornec.setSelected(trataBoolean(OFile.iniConfig.get("Caixa", "pagamentos_fornecedores")));
        this.chx_recebimentoClientes.setSelected(trataBoolean(OFile.iniConfig.get("Caixa", "recebimentos_clientes")));
        this.chx_efetuaValesFunc.setSelected(trataBoolean(OFile.iniConfig.get("Caixa", "vales_funcionarios")));
        this.chx_recebeCreditoCliente.setSelected(trataBoolean(OFile.iniConfig.get("Caixa", "recebe_Adiantamento_Cliente")));
        this.chx_efetuaConferenciaContas.setSelected(trataBoolean(OFile.iniConfig.get("Caixa", "efetua_conferencia_contas")));
    }

    /**
     * Every authorization flag follows the `trataBoolean` rule: only "1" turns the requirement on.
     */
    private void getDadosAutorizacoes() {
        this.chx_requerSenhaGarcon.setSelected(trataBoolean(OFile.iniConfig.get("Autorizacoes", "requerSenhaGarcon")));
        this.chx_requerSenhaCaixa.setSelected(trataBoolean(OFile.iniConfig.get("Autorizacoes", "requerSenhaCaixa")));
        this.chx_requerSenhaGerente.setSelected(trataBoolean(OFile.iniConfig.get("Autorizacoes", "requerSenhaGerente")));
        this.chx_requerSenhaCustom.setSelected(trataBoolean(OFile.iniConfig.get("Autorizacoes", "requerSenhaCustom")));
        this.chx_somenteGarcons.setSelected(trataBoolean(OFile.iniConfig.get("Autorizacoes", "somenteGarconSelecao")));
        this.chx_requerSenhaCustom.setSelected(trataBoolean(OFile.iniConfig.get("Autorizacoes", "requerSenhaCustom")));
        this.chx_requerSenhaRegistrarPedido.setSelected(trataBoolean(OFile.iniConfig.get("Autorizacoes", "requerSenhaRegistrarPedido")));
        this.chx_requerSenhaRemoverTaxaServico.setSelected(trataBoolean(OFile.iniConfig.get("Autorizacoes", "requerSenhaRemoverTaxaServico")));
        this.chx_requerSenhaReabrirConta.setSelected(trataBoolean(OFile.iniConfig.get("Autorizacoes", "senha_reabrir_conta")));
    }

    /**
     * Any value other than "1", or a missing key, selects protocol 0, so one of the two radio
     * buttons is always selected after loading.
     */
    private void getDadosMicroTerminal() {
        if (trataBoolean(OFile.iniConfig.get("MicroTerminal", "protocolo"))) {
            chProtocolo1.setSelected(true);
        } else {
            chProtocolo0.setSelected(true);
        }
        iptConexao.setText(OFile.iniConfig.get("MicroTerminal", "ipConexao"));
    }

    /**
     * Text fields get the raw stored values, and a missing key leaves the field empty. The sector
     * combo lists only active sectors.
     */
    private void getDadosConfiguracoes() {
        // -- Configurações
        txt_empresa.setText(OFile.iniConfig.get("Configuracoes", "empresaPrincipal"));
        txt_empresaReferencia.setText(OFile.iniConfig.get("Configuracoes", "empresaReferencia"));
        txt_nomeBanco.setText(OFile.iniConfig.get("Configuracoes", "nomeBanco"));
        txt_nomeBancoReferencia.setText(OFile.iniConfig.get("Configuracoes", "bancoReferencia"));
        txt_ipServidor.setText(OFile.iniConfig.get("Configuracoes", "ip_server"));
        txt_ipServidorReferencia.setText(OFile.iniConfig.get("Configuracoes", "ipServidorReferencia"));
        txt_porta.setText(OFile.iniConfig.get("Configuracoes", "port_server"));
        txt_portaReferencia.setText(OFile.iniConfig.get("Configuracoes", "port_serverReferencia"));
        cbMultiEmpresas.setSelected(trataBoolean(OFile.iniConfig.get("Configuracoes", "multi_filiais")));
        this.txt_url.setText(ifStringNULL(OFile.iniConfig.get("Configuracoes", "url_sg")));
        this.txt_url_porta.setText(ifStringNULL(OFile.iniConfig.get("Configuracoes", "port_sg")));
        this.cbCarregaImagensProdutos.setSelected(trataBoolean(OFile.iniConfig.get("Configuracoes", "carregar_imagens_produtos")));
        // Carrega combo de setores
        ObservableList<Setor> setores = FXCollections.observableArrayList();
        setores.addAll(Sessao.defaultDAO.setorService.customSelect("select * from setor where inativo = 0", new Setor()));
        this.cbTerminal.setItems(setores);
        // Without a saved sector, the one flagged `principal = 1` is preselected. Otherwise the
        // saved id is concatenated into the query that fetches the sector to show.
        if (OFile.iniConfig.get("Configuracoes", "setor") == null) {
            cbTerminal.setValue(Sessao.defaultDAO.setorService.getByIDCustomQuery("select * from setor where principal = 1", new Setor()));
        } else {
            cbTerminal.setValue(Sessao.defaultDAO.setorService.getByIDCustomQuery("select * from setor where id_setor = " + OFile.iniConfig.get("Configuracoes", "setor"), new Setor()));
        }
    }

    public int getMax() {
        return max;
    }

    public int getPercentual() {
        return percentual;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setPercentual(int percentual) {
        this.percentual = percentual;
    }

}
