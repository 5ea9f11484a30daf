/*
 * Runs the order-entry screen for one table or account. It shows the current order's items in
 * idTableProduto and takes new items from typed codes, scale barcodes, the scale itself, quick
 * buttons and the search window. It also saves, prints, cancels, closes, reopens and hands off
 * orders for payment. Session state lives in SessaoController's static fields (mesaCorrente,
 * pedidoCorrente, garconCorrente, pedido_temporario, itensTemporarios), and the table is bound to
 * itensData, where rows in situation Pedido are unsaved and Registrado rows came from the
 * database. An item goes from criarPedido or carregarProdutoDaPesquisa into pedido_temporario,
 * lancaItem moves it into itensData, and registrarConta saves and prints the batch, while
 * carregaDadosMesaCorrente rebuilds everything from the database. Several navigations park unsaved
 * rows in itensTemporarios and call removerListener to drop this screen's shortcuts before
 * leaving.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.rallato.enums.ModuloCorrente;
import com.rallato.rules.RulesUtil;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Centro_Custo;
import com.obdanix.ECF.model.Grupo_atendimento;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.app.MainApp;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.TipoTerminal;
import com.obdanix.view.HomeView;

import java.awt.HeadlessException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.sql2o.Sql2oException;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.pojo.PedidoStatus;
import com.obdanix.service.PedidoService;
import java.math.RoundingMode;
import java.util.Date;
import java.util.stream.Collectors;
import com.obdanix.ECF.model.Produto;
import com.obdanix.controller.external.InfoController;
import com.obdanix.factory.LabelFactory;
import com.obdanix.paf.util.Validacoes;
import java.math.BigInteger;
import javafx.event.ActionEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.service.UsuarioService;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import javafx.geometry.Bounds;
import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.Impressora;
import com.obdanix.pojo.Pedido_Impressao;
import java.awt.print.PrinterException;
import java.util.HashMap;
import java.util.Map;
import com.obdanix.ECF.model.Unidade;
import com.obdanix.paf.util.Balanca;
import javafx.scene.input.KeyCode;
import net.sf.jasperreports.engine.JRException;
import com.rallato.services.interfaces.Impressoes;
import java.util.HashSet;
import com.obdanix.components.Atalhos;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Paint;
import static com.obdanix.controller.SessaoController.couvertCorrente;
import static com.obdanix.controller.SessaoController.ecf;
import static com.obdanix.controller.SessaoController.garconCorrente;
import static com.obdanix.controller.SessaoController.goToDelivery;
import static com.obdanix.controller.SessaoController.goToPesagem;
import static com.obdanix.controller.SessaoController.mesaCorrente;
import static com.obdanix.controller.SessaoController.parametroLogado;
import static com.obdanix.controller.SessaoController.pedidoCorrente;
import static com.obdanix.controller.SessaoController.tipoSistema;
import static com.obdanix.paf.util.MetreMessage.dialogAlert;
import static com.obdanix.paf.util.OUtils.formataParaMoeda;
import com.obdanix.animations.FadeInUpTransition;
import com.obdanix.controller.external.GruposProdutosController;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

/**
 * FXML Controller class
 */
public class HomeController implements Initializable {

    SqlMap<Pedido> pedidoService;
    /**
     * Backing list of idTableProduto, bound in init(String) and agruparProdutos. It mixes rows
     * loaded from the database with unsaved rows. Each entry path (lancaItem,
     * lancarDiretamenteNaTabela, processaPedido, cancelamentoDoIten) first drops the Registrado
     * rows, so after adding an item the table shows only what is waiting to be saved.
     */
    public ObservableList<Pedido_item> itensData = FXCollections.observableArrayList();
    public Boolean situacaoPedindo = false;
    /**
     * Static handle on the live controller, set in init() so other controllers can call back into
     * this screen.
     */
    public static HomeController homeC;
    public Grupo_atendimento grupo;
    public HomeView homeView;
    public HBox hboxMenus;
    /**
     * Guards the one-time attachment of the selection-model and product-text listeners in
     * init(String). That method runs again on every refresh (informarPessoas calls init("")), and
     * without this flag each refresh would stack another listener.
     */
    private boolean listenersAdicionados;

    @FXML
    public AnchorPane ancRight;
    @FXML
    public GridPane idGridSubgrupos;
    @FXML
    public TableView<Pedido_item> idTableProduto;
    @FXML
    public TableColumn<Pedido_item, VBox> colProd;
    @FXML
    public TableColumn<Pedido_item, String> colqnt;
    @FXML
    public TableColumn<Pedido_item, BigDecimal> colCusto;
    @FXML
    public TableColumn<Pedido_item, String> colTotal;
    @FXML
    public Text lblTotalProduto;
    @FXML
    public Text lblTotal;
    @FXML
    public TextField iptProduto;
    @FXML
    public TextField iptQntProd;
    @FXML
    public Button btnMais;
    @FXML
    public Button btnRecado;
    @FXML
    public Button btnMenos;
    @FXML
    public Button btnOK;
    @FXML
    public Button btnReceber;
    @FXML
    public Button btnMesa;
    @FXML
    public Button btnGarcon;
    @FXML
    public Button bntRegistrar;
    @FXML
    public Button btnFecharConta;
    @FXML
    public Button btnConsultarConta;
    @FXML
    public Button btnCombo;
    @FXML
    public Button btnPizzaria;
    @FXML
    public Button btnbalcao;
    @FXML
    public Button btnDelivery;
    @FXML
    public Button btnCancelar;
    @FXML
    public VBox vboxRight;
    @FXML
    public HBox gridModulos;
    @FXML
    public Button btnTransferirItens;
    @FXML
    public VBox boxLeft;
    @FXML
    public Text lblTaxaServico;
    @FXML
    public Text lblValorTaxa;
    @FXML
    public VBox gridComands;
    @FXML
    public Button btnMenuFiscal;
    @FXML
    public Button btnCaixa;
    @FXML
    public Button btnBuscarProduto;
    @FXML
    public Button btnPesagem;
    @FXML
    public Text lblValorCouvert;
    @FXML
    private Text lblCouvert;
    @FXML
    private Button btnTrocarUsuario;
    @FXML
    private Label lblPreFechamento;
    @FXML
    private Label lblNumeroPessoas;
    @FXML
    private AnchorPane gridCenter;
    @FXML
    private AnchorPane gridRigth;
    @FXML
    private Button btnPessoa;
    @FXML
    private Button btnAddPessoa;
    @FXML
    private Button btnDiminuirPessoa;
    @FXML
    private VBox gridLabels;
    @FXML
    private HBox gridTaxaServicos;
    @FXML
    private HBox gridCouvert;
    @FXML
    private VBox gridTop;
    @FXML
    private Button btnRecadoDirecionado;
    @FXML
    private Text lblTotalRecebido;
    @FXML
    private Text lblRestante;
    @FXML
    private HBox gridRecebidos;
    @FXML
    private HBox gridRestante;
    @FXML
    private HBox gridTotal;
    @FXML
    public Region region;
    @FXML
    private Button btnAgrupar;
    @FXML
    private HBox hBoxPessoas;
    @FXML
    private HBox gridDescPromocional;
    @FXML
    private Text lblTaxaServico1;
    @FXML
    private Text lblDescontoPromocional;
    @FXML
    private Label lblAtalhoTrocarUsuario;
    @FXML
    private Text lblTaxaServico11;
    @FXML
    private Text lblDescontoCliente;
    @FXML
    private HBox gridDescCliente;
    @FXML
    private HBox gridDesconto;
    @FXML
    private Text lblTaxaServico111;
    @FXML
    private Text lblDesconto;
    @FXML
    private HBox gridAcrescimo;
    @FXML
    private Text lblTaxaServico1111;
    @FXML
    private Text lblAcrescimo;
    @FXML
    private JFXButton btnFichas;
    @FXML
    private VBox vGridNovosProdutos;
    @FXML
    private ScrollPane scrollProduto;
    /**
     * Scratch field holding the button being built in carregarProdutosNosBotoesNovo; each click
     * handler captures its own product, not this field.
     */
    JFXButton button = null;

    /**
     * Decides in init() whether gridCenter stays inside gridRigth.
     */
    private Boolean mostraActions;
    public static AppControllerController appControllerController;

    // On a cashier terminal in production, opens the NCM correction window when products on sale have NCM codes missing from the IBPT table
    private void verificarNCMS() {
        // Deferred to the FX queue because the check may open a window owned by iptProduto's
        // window, which the controls might not have yet while initialize is running.
        Platform.runLater(() -> {
            System.out.println("1: " + SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString()));
            // The NCM check applies only to CAIXA terminals whose tipoSistema is PRODUÇÃO,
            // compared ignoring case; every other terminal skips the query.
            if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
                System.out.println("2: " + SessaoController.tipoSistema.equalsIgnoreCase("PRODUÇÃO"));
                if (SessaoController.tipoSistema.equalsIgnoreCase("PRODUÇÃO")) {
                    System.out.println("TEM: " + SessaoController.defaultDao.produtoService.CustomQueryInteger("select count(*) from produto p where p.id_ncm in(select n.id_ncm from ncm n where n.codigo not in(select i.codigo from ibpt i )) and p.vende = 1"));
                    // Counts products on sale (vende = 1) whose NCM code has no entry in the ibpt
                    // table. Any count above zero opens the correction window over the shaded
                    // region. The same query also runs for the two console prints around it.
                    if (SessaoController.defaultDao.produtoService.CustomQueryInteger("select count(*) from produto p where p.id_ncm in(select n.id_ncm from ncm n where n.codigo not in(select i.codigo from ibpt i )) and p.vende = 1").intValue() > 0) {
                        System.out.println("3: " + (SessaoController.defaultDao.produtoService.CustomQueryInteger("select count(*) from produto p where p.id_ncm in(select n.id_ncm from ncm n where n.codigo not in(select i.codigo from ibpt i )) and p.vende = 1").intValue() > 0));
                        // The correction window comes from /fxml/CorrecaoNCMFXML.fxml, is owned by
                        // the product field's window, and gets region as its overlay.
                        Modulo.novaJanelaAnchorUNDecorated(getClass().getResource("/fxml/CorrecaoNCMFXML.fxml"), iptProduto.getScene().getWindow(),
                                region, true);
                    }
                }
            }
        });

    }

    /**
     * Stock rules shared by lancaItem and processaPedido. validaEstoqueProduto receives itensData,
     * so quantities already on screen count against stock.
     */
    RulesUtil ru = new RulesUtil();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Column factories, configuration-driven button removal and the first session loading run
        // before anything else, because init() and the labels below read the same session state
        // and fill the same table.
        carregarDadosController();
        // region is a black overlay with partial alpha, hidden at rest. Dialogs and child windows
        // receive it, so it is what dims the screen behind them.
        region.setStyle("-fx-background-color: #00000099;");
        region.setVisible(false);
        // HomeView is built with this controller once the columns and buttons above are
        // configured.
        homeView = new HomeView(this);
        registraAtalhos();
        // Loads the current table's order into the screen and decides which side panels stay.
        init();
        try {
            // The node from EmptyTableFXML shows whenever itensData is empty. If it cannot be
            // loaded, the error is logged and the table keeps its default placeholder.
            idTableProduto.setPlaceholder((Node) FXMLLoader.load(MainApp.class.getResource("/fxml/EmptyTableFXML.fxml")));
        } catch (IOException ex) {
            Logger.getLogger(HomeController.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Builds the totals panel for the order that init() just loaded.
        loadLabels();
        // Runs last; the check itself is queued to the FX thread.
        verificarNCMS();
    }

    /**
     * Re-derives every user's open cash register from the caixa table in one UPDATE, then reloads
     * usuarioCorrente so that getCaixa_corrente reflects it. A user with no register in situation
     * Aberto gets a null caixa_corrente from the subquery. Any failure is logged and a warning
     * shown, and usuarioCorrente keeps whatever value it had when the exception was thrown.
     */
    public void validarCaixasAbertosUsuarios() {
        String sql;
        try {
            sql = "update usuario u set u.caixa_corrente  = (select c.id_caixa from caixa c where c.situacao = 'Aberto' and u.id_usuario = c.id_usuario)";
            SessaoController.defaultDao.usuarioService.CustomMerge(sql);
            SessaoController.usuarioCorrente = SessaoController.defaultDao.usuarioService.getByID(SessaoController.usuarioCorrente.getId_usuario(), new Usuario());
        } catch (Exception e) {
            LogUtils.error(e);
            SessaoController.windowsMensagens.warn("Atenção", "Erro ao validar caixas e seus respectivos usuários!");
        }
    }

    private void carregarDadosController() {
        // The product column renders a VBox, description plus optional message, built by
        // descricaoCellValue.
        colProd.setCellValueFactory(param -> descricaoCellValue(param));

        // Quantity text comes from quantidadeCellValue, which formats it through
        // OUtils.isInteiroReturn.
        colqnt.setCellValueFactory(param -> quantidadeCellValue(param));

        // PropertyValueFactory("preco") reads the row's preco property by reflection, so it
        // depends on Pedido_item keeping a getPreco accessor.
        colCusto.setCellValueFactory(new PropertyValueFactory<>("preco"));
        
        // The total column shows each row's total truncated, not rounded, to two places.
        colTotal.setCellValueFactory(param -> totalCellValue(param));

        // Registers this instance in AppControllerController.homeController for other controllers.
        AppControllerController.homeController = this;
        // Every change of the selected row re-runs selecionarTabela(1), so the item buttons follow
        // the situation of whatever row is selected.
        idTableProduto.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> onTabelaItemSelecionado(observable, oldValue, newValue));
        // Buttons for features turned off in company parameters are removed from gridComands
        // rather than disabled, so they take no space.
        if (!SessaoController.parametroEmpresaLogado.getUtiliza_recado_direcionado()) {
            gridComands.getChildren().remove(btnRecadoDirecionado);
        }

        // The fiscal menu button is kept only when SessaoController.ecf is set.
        if (SessaoController.ecf == null) {
            gridComands.getChildren().remove(btnMenuFiscal);
        }
        if (!SessaoController.parametroEmpresaLogado.getModulo_ficha()) {
            gridComands.getChildren().remove(btnFichas);
        }
        // parametroLogado is loaded on demand here because the code below reads it.
        if (SessaoController.parametroLogado == null) {
            SessaoController.carregarParametros();
        }
        // The quick-button products load once per session, and null means not loaded yet. The list
        // stays empty when produtos_em_tela is blank. A database error also leaves it empty and
        // shows an alert later, on the FX queue, once a window exists.
        if (SessaoController.produtos == null) {
            SessaoController.produtos = new ArrayList<>();
            if (SessaoController.parametroLogado.getProdutos_em_tela() != null
                    && !SessaoController.parametroLogado.getProdutos_em_tela().trim().isEmpty()) {
                try {

                    SessaoController.produtos = SessaoController.defaultDao.produtoDao.listarProdutosByParametro();
                } catch (Sql2oException e) {
                    Platform.runLater(() -> {
                        LogUtils.error(e);
                        MetreMessage.dialogAlert("Não foi possível carregar os produtos em tela.\nVerifique a configuração!", region, iptProduto.getScene().getWindow());
                    });
                }
            }
        }
        // Group buttons are built first, then product buttons; both read the session state
        // prepared above.
        carregarSubGruposNosBotoes();
        carregarProdutosNosBotoes();

        // TERMINAL stations lose the counter module, the menu box, receiving, cash, fiscal,
        // grouping and user-switch buttons. Item transfer stays only when the company lets
        // terminal waiters transfer.
        if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TERMINAL.toString())) {
            gridModulos.getChildren().removeAll(btnbalcao);
            boxLeft.getChildren().removeAll(hboxMenus, btnReceber);
            gridComands.getChildren().removeAll(btnCaixa, btnMenuFiscal, btnAgrupar);
            gridComands.getChildren().remove(btnTrocarUsuario);
            if (!SessaoController.parametroEmpresaLogado.getTerminal_garcon_transfere_item()) {
                gridComands.getChildren().remove(btnTransferirItens);
            }
        } else if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
            // CAIXA stations bind the user's open register and pick the cost centre from the
            // register's period text. A period containing Manhã selects the morning centre, one
            // containing Tarde the afternoon centre, and anything else the night centre. For
            // example, a period of Tarde loads centro_custo by id_centro_custo_vespertino.
            validarCaixasAbertosUsuarios();
            if (SessaoController.usuarioCorrente.getCaixa_corrente() != null) {
                SessaoController.caixaCorrente = SessaoController.defaultDao.caixaService.getByID(SessaoController.usuarioCorrente.getCaixa_corrente(), new Caixa());
                if (SessaoController.caixaCorrente.getPeriodo().contains("Manhã")) {
                    SessaoController.centroCusto = SessaoController.defaultDao.centroCustoService.getByIDCustomQuery("select * from centro_custo where id_centro_custo =" + SessaoController.parametroEmpresaLogado.getId_centro_custo_matutino(), new Centro_Custo());
                } else if (SessaoController.caixaCorrente.getPeriodo().contains("Tarde")) {
                    SessaoController.centroCusto = SessaoController.defaultDao.centroCustoService.getByIDCustomQuery("select * from centro_custo where id_centro_custo =" + SessaoController.parametroEmpresaLogado.getId_centro_custo_vespertino(), new Centro_Custo());
                } else {
                    SessaoController.centroCusto = SessaoController.defaultDao.centroCustoService.getByIDCustomQuery("select * from centro_custo where id_centro_custo =" + SessaoController.parametroEmpresaLogado.getId_centro_custo_noturno(), new Centro_Custo());
                }
                // A register opened on a different terminal is refused unless the company allows
                // simultaneous users. The user is told, the register is dropped from the session,
                // a fresh login starts on a new stage and the main window closes. All of this is
                // queued so the alert has a window to attach to.
                if (!SessaoController.caixaCorrente.getTerminal().equals(SessaoController.parametroLogado.getTerminal())
                        && !SessaoController.parametroEmpresaLogado.getTrabalha_usuarios_simultaneos()) {
                    Platform.runLater(() -> {
                        MetreMessage.dialogAlert("O usuário " + SessaoController.usuarioCorrente.getUsuario() + " possui um caixa aberto no terminal " + SessaoController.caixaCorrente.getTerminal() + ".\nUtilize outro usuário neste terminal!",
                                region, iptProduto.getScene().getWindow());
                        SessaoController.caixaCorrente = null;
                        AppControllerController.splashController.startLogin(new Stage());
                        Modulo.fecharJanela(MainApp.page.getScene().getWindow());
                    });
                }
                // Formatting the register date serves as a check. If it throws, the user's
                // caixa_corrente is cleared in memory and merged to the database, and
                // caixaCorrente becomes null.
                try {
                    OUtils.formataData(SessaoController.caixaCorrente.getDt_caixa());
                } catch (Exception e) {
                    LogUtils.error(e);
                    SessaoController.usuarioCorrente.setCaixa_corrente(null);
                    SessaoController.caixaCorrente = null;
                    SessaoController.defaultDao.usuarioService.mergenoreturn(SessaoController.usuarioCorrente);
                }
            }
        }
        // Shortcuts are registered again on every init(String). Putting the same key combination
        // into the accelerators map replaces the earlier handler, so repeats do not pile up.
        registrarEventosListener();

    }

    private void init() {
        mostraActions = false;
        try {
            // homeC is published before init("0") so anything reached during loading already sees
            // this instance. Any exception while loading is only logged, which leaves the screen
            // partly set up.
            homeC = this;
            init("0");
        } catch (Exception e) {
            LogUtils.error(e);
        }
        // mostraActions was just set to false and nothing above changes it, so gridCenter is taken
        // out of gridRigth.
        if (mostraActions) {
            gridRigth.getChildren().add(gridCenter);
        } else {
            gridRigth.getChildren().remove(gridCenter);

        }
        // The people counter is removed when the company does not track the number of people per
        // account.
        if (!SessaoController.parametroEmpresaLogado.getTrabalha_quantidade_pessoas()) {
            gridTop.getChildren().remove(hBoxPessoas);
        }
        // The user-switch shortcut hint starts hidden.
        lblAtalhoTrocarUsuario.setVisible(false);
    }

    public void removerListener() {

        idTableProduto.getSelectionModel().selectedItemProperty()
                .removeListener((observable, oldValue, newValue) -> onTabelaItemRemovido(observable, oldValue, newValue));

        // Clearing the shell scene's accelerators removes the F1, F6, F9, F12 and Ctrl shortcuts
        // that registrarEventosListener installed, so they cannot act on this controller from the
        // next screen. If conteudo has no scene, the exception is swallowed.
        try {
            AppControllerController.appControllerController.conteudo.getScene().getAccelerators().clear();
        } catch (Exception e) {

        }

    }

    public void init(String type) {

        // Registrar starts disabled and is enabled only when an item enters itensData.
        bntRegistrar.setDisable(true);
        // Reloads items and button states from the database for pedidoCorrente, or clears
        // everything when there is no order.
        carregaDadosMesaCorrente();
        // The table is rebound to this controller's itensData on every refresh.
        idTableProduto.setItems(itensData);
        // Both entry fields are emptied. Focus returns to the product field through the FX queue,
        // so it happens after the current event finishes.
        iptProduto.setText("");
        iptQntProd.setText("");
        Platform.runLater(() -> iptProduto.requestFocus());
        validaGridProdutos();
        validaGridGrupoAtendimento();
        // A product picked in the search window arrives through produto_temporario and is loaded
        // into the entry fields with quantity 1.
        if (SessaoController.produto_temporario != null) {
            carregarProdutoDaPesquisa();
        }
        // For any table other than number 999999999, the service-fee row is placed at index 1 of
        // gridLabels when the order fee is positive and removed otherwise. The contains check
        // stops a second insert, which JavaFX would reject as a duplicate child.
        if (SessaoController.mesaCorrente != null) {
            if (!SessaoController.mesaCorrente.getNumero_mesa().equals("999999999")) {
                if (SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0.0) {
                    lblTaxaServico.setText("Taxa de Serviços: [" + SessaoController.pedidoCorrente.getTaxa_servico() + "%]");
                    lblValorCouvert.setText(OUtils.formataParaMoeda(SessaoController.pedidoCorrente.getCouvert()));
                    if (!gridLabels.getChildren().contains(gridTaxaServicos)) {
                        gridLabels.getChildren().add(1, gridTaxaServicos);
                    }
                } else {
                    gridLabels.getChildren().remove(gridTaxaServicos);
                }
            }
        } else {
            // Without a current table, the fee label shows the company's default rate.
            lblTaxaServico.setText("Taxa de Serviços: [" + SessaoController.parametroEmpresaLogado.getTaxa_servico() + "%]");
        }
        // Cancelar comes back only when a pending row is selected.
        btnCancelar.setDisable(true);

        if (!listenersAdicionados) {
            listenersAdicionados = true;
            // Fires when the table's selection model object is replaced, not when the selected row
            // changes; row changes go through the listener added in carregarDadosController.
            idTableProduto.selectionModelProperty()
                    .addListener((observable, oldValue, newValue) -> selecaoItemChanged(observable, oldValue, newValue));
            // Strips + and - from the product field as they are typed, since the keypad ADD and
            // SUBTRACT keys also act as shortcuts there.
            iptProduto.textProperty()
                    .addListener((observable, oldValue, newValue) -> iptProdutoTextChanged(observable, oldValue, newValue));
        }

        // The couvert row goes to index 2. With a current couvert rule it shows day, hours and
        // value. Otherwise it shows the order's couvert when positive and is removed when zero.
        // Any exception here, such as a null pedidoCorrente, is ignored.
        try {
            if (SessaoController.couvertCorrente != null) {
                lblCouvert.setText("[" + SessaoController.couvertCorrente.getDia() + " - " + SessaoController.couvertCorrente.getHora_inicio() + " às " + SessaoController.couvertCorrente.getHora_fim() + " (" + OUtils.formataParaMoeda(SessaoController.couvertCorrente.getValor()) + ")]");
                if (!gridLabels.getChildren().contains(gridCouvert)) {
                    gridLabels.getChildren().add(2, gridCouvert);
                }
            } else if (SessaoController.pedidoCorrente.getCouvert().doubleValue() > 0.0) {
                lblCouvert.setText("[" + OUtils.formataParaMoeda(SessaoController.pedidoCorrente.getCouvert()) + "]");
                if (!gridLabels.getChildren().contains(gridCouvert)) {
                    gridLabels.getChildren().add(2, gridCouvert);
                }
            } else if (SessaoController.pedidoCorrente.getCouvert().doubleValue() == 0.0) {
                gridLabels.getChildren().remove(gridCouvert);
            }
        } catch (Exception e) {
        }
        // Menos stays off until a row is selected.
        btnMenos.setDisable(true);
        registrarEventosListener();
        // Marks the session as being in the SALAO module.
        SessaoController.moduloCorrente = ModuloCorrente.SALAO;
    }

    /**
     * Enables the group buttons only while there is a table and an order whose situation is not
     * Recebendo. A NullPointerException while reading them is taken to mean the table has no
     * order: the user is warned, both session fields are cleared and the tables screen opens.
     */
    public void validaGridGrupoAtendimento() throws HeadlessException {
        for (Node n : idGridSubgrupos.getChildren()) {
            try {
                if (SessaoController.mesaCorrente != null && SessaoController.pedidoCorrente != null) {
                    if (SessaoController.pedidoCorrente.getSitucao().equals("Recebendo")) {
                        n.setDisable(true);
                    } else {
                        n.setDisable(false);
                    }
                } else {
                    n.setDisable(true);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                LogUtils.error(e);
                SessaoController.windowsMensagens.warn("Atenção", "Essa mesa não tem pedido associado o sistema a encerrará!");
                SessaoController.mesaCorrente = null;
                SessaoController.pedidoCorrente = null;
                Modulo.toMesa2();
            }
        }
    }

    /**
     * Applies the same rule as the group grid, both to the product button container and to each
     * row inside it. The buttons are locked without a table and order, or while the order is
     * Recebendo.
     */
    public void validaGridProdutos() {
        if (SessaoController.mesaCorrente != null && SessaoController.pedidoCorrente != null) {
            if (SessaoController.pedidoCorrente.getSitucao().equals("Recebendo")) {
                vGridNovosProdutos.setDisable(true);
            } else {
                vGridNovosProdutos.setDisable(false);
            }
        } else {
            vGridNovosProdutos.setDisable(true);
        }
        for (Node n : vGridNovosProdutos.getChildren()) {
            if (SessaoController.mesaCorrente != null && SessaoController.pedidoCorrente != null) {
                if (SessaoController.pedidoCorrente.getSitucao().equals("Recebendo")) {
                    n.setDisable(true);
                    
                }else{
                    n.setDisable(false);
                }
            } else {
                n.setDisable(true);
            }
        }
    }


    /**
     * removeLabels must run first, because adicionaLabels only appends rows and JavaFX rejects
     * appending a node that is already in gridLabels as a duplicate child.
     */
    public void loadLabels() {
        removeLabels();
        adicionaLabels();
    }

    /**
     * Appends each totals row in a fixed order: fee, client discount, promotional discount,
     * discount, surcharge, couvert, total, received and remaining. Each row is added only when its
     * amount is positive, so zero amounts show no row.
     */
    public void adicionaLabels() {
        if (SessaoController.pedidoCorrente != null) {
            if (SessaoController.pedidoCorrente.getTaxa_servico()
                    .doubleValue() > 0d){
                gridLabels.getChildren().add(gridTaxaServicos);
                lblTaxaServico.setText("Taxa de Serviços: ["+ SessaoController.pedidoCorrente.getTaxa_servico() + "%]");
                // The fee value is the sum of per-item fee values from calcularTaxaServico, not
                // the rate applied to the total.
                lblValorTaxa.setText(OUtils.formataParaMoeda(calcularTaxaServico()));
            }

            // Besides the total, calcularTotalPedido refreshes the promotional discount and the
            // client-discount label. It returns zero without a current table.
            BigDecimal totalPedido = calcularTotalPedido();

            // The client discount comes from pedidoDao with no arguments, so it rests on the dao's
            // own view of the session order.
            BigDecimal totalDescontoCliente = SessaoController.defaultDao.pedidoDao.calculaDescontoPorCliente();
            BigDecimal totalDescontoPromocional = SessaoController.pedidoCorrente.getDesconto_promocional();
            BigDecimal totalDesconto = SessaoController.pedidoCorrente.getDesconto();
            BigDecimal totalAcrescimo = SessaoController.pedidoCorrente.getAcrescimo();
            BigDecimal totalCouvert = SessaoController.pedidoCorrente.getCouvert();
            BigDecimal totalRecebido = SessaoController.pedidoCorrente.getValor_recebido();

            if (totalDescontoCliente.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridDescCliente);
                lblDescontoCliente.setText(OUtils.formataParaMoeda(totalDescontoCliente));
            }

            if (totalDescontoPromocional.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridDescPromocional);
                lblDescontoPromocional.setText(OUtils.formataParaMoeda(totalDescontoPromocional));
            }

            if (totalDesconto.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridDesconto);
                lblDesconto.setText(OUtils.formataParaMoeda(totalDesconto));
            }

            if (totalAcrescimo.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridAcrescimo);
                lblAcrescimo.setText(OUtils.formataParaMoeda(totalAcrescimo));
            }

            if (totalCouvert.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridCouvert);
                lblValorCouvert.setText(OUtils.formataParaMoeda(totalCouvert));
            } else if (gridLabels.getChildren().contains(gridCouvert)){
                // When there is no couvert, a couvert row inserted earlier, for example by
                // init(String), is taken out.
                gridLabels.getChildren().remove(gridCouvert);
            }

            if (totalPedido.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridTotal);
                lblTotal.setText(OUtils.formataParaMoeda(totalPedido));
            }

            if (totalRecebido.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridRecebidos);
                lblTotalRecebido.setText(OUtils.formataParaMoeda(totalRecebido));
            }
            // The remaining row shows only for a partial payment. For a total of 100.00 with 40.00
            // received it shows 60.00. Nothing shows when nothing or everything was received.
            if (totalRecebido.doubleValue() > 0d && totalRecebido.doubleValue() < totalPedido.doubleValue()) {
                gridLabels.getChildren().add(gridRestante);
                lblRestante.setText(OUtils.formataParaMoeda(totalPedido.subtract(totalRecebido)));
            }

        }
    }

    /**
     * Besides removing the optional rows, this refreshes the product subtotal, which is why
     * item-changing code calls it after every edit. The subtotal is the sum of row totals,
     * truncated to two places unless tipoVendaECF is A. Rows of 10.005 and 2.003 give 12.008,
     * shown as 12.00.
     */
    public void removeLabels() {
        BigDecimal totalProdutos = itensData.stream().map(p -> p.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (!SessaoController.parametroLogado.getTipoVendaECF().equals("A")) {
            totalProdutos = totalProdutos.setScale(2, RoundingMode.DOWN);
        }
        lblTotalProduto.setText(OUtils.formataParaMoeda(totalProdutos));
        // Each remove is guarded by contains, so rows that are already absent are simply passed
        // over.
        if (gridLabels.getChildren().contains(gridTaxaServicos)) {
            gridLabels.getChildren().remove(gridTaxaServicos);
        }
        if (gridLabels.getChildren().contains(gridDescCliente)) {
            gridLabels.getChildren().remove(gridDescCliente);
        }
        if (gridLabels.getChildren().contains(gridDescPromocional)) {
            gridLabels.getChildren().remove(gridDescPromocional);
        }
        if (gridLabels.getChildren().contains(gridDesconto)) {
            gridLabels.getChildren().remove(gridDesconto);
        }
        if (gridLabels.getChildren().contains(gridAcrescimo)) {
            gridLabels.getChildren().remove(gridAcrescimo);
        }
        if (gridLabels.getChildren().contains(gridCouvert)) {
            gridLabels.getChildren().remove(gridCouvert);
        }
        if (gridLabels.getChildren().contains(gridTotal)) {
            gridLabels.getChildren().remove(gridTotal);
        }

        if (gridLabels.getChildren().contains(gridRecebidos)) {
            gridLabels.getChildren().remove(gridRecebidos);
        }

        if (gridLabels.getChildren().contains(gridRestante)) {
            gridLabels.getChildren().remove(gridRestante);
        }
    }

    /**
     * Rebuilds the screen from the database for pedidoCorrente. It recalculates promotion and
     * couvert, repairs the order's state, reloads the items and sets the lock for the order's
     * situation. Last, it finalizes an order that is already paid in full. Any exception clears
     * the buttons and is logged.
     */
    public void carregaDadosMesaCorrente() {
        try {
            // With no order, the table is emptied and entry is locked.
            if (SessaoController.pedidoCorrente == null) {
                clearButtons();
                desabilitarBotoesSelecaoProduto();
                return;
            }
            // Promotional discount and closing couvert are recalculated on the order before
            // anything reads its values.
            SessaoController.defaultDao.pedidoDao.getDescontoPromocionalByPedido(SessaoController.pedidoCorrente);
            SessaoController.defaultDao.pedidoDao.setarValorCouvertFechamentoConta(SessaoController.pedidoCorrente);
            bntRegistrar.setDisable(true);
            btnMenos.setDisable(true);
            btnCancelar.setDisable(true);

            if (SessaoController.mesaCorrente != null && SessaoController.pedidoCorrente != null) {
                // An order left Finalizado while still owing money is reopened. For a total of
                // 50.00 with 30.00 received, it goes back to Aberto with no closing date and is
                // merged.
                if (SessaoController.pedidoCorrente.getSitucao().equals("Finalizado") && SessaoController.pedidoCorrente.getTotal_pedido().doubleValue() > SessaoController.pedidoCorrente.getValor_recebido().doubleValue()) {
                    SessaoController.pedidoCorrente.setSitucao("Aberto");
                    SessaoController.pedidoCorrente.setDt_fechamento(null);
                    SessaoController.defaultDao.pedidoService.merge(SessaoController.pedidoCorrente);
                }

                // Stored account values are reprocessed in three cases: the company asks for it on
                // the home screen, quick sale is on, or the terminal does not return to the tables
                // after closing.
                if (SessaoController.parametroEmpresaLogado.getReprocessa_conta_home() || SessaoController.parametroLogado.getUtilizaVendaRapida() || !SessaoController.parametroLogado.getRedirecionaMesasAposFechamento()) {
                    SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(SessaoController.mesaCorrente, SessaoController.pedidoCorrente);
                }

                // A free table is dropped from the session and entry is locked; execution carries
                // on below with mesaCorrente null.
                if (SessaoController.mesaCorrente.getSituacao().equals("Livre")) {
                    SessaoController.mesaCorrente = null;
                    clearButtons();
                    desabilitarBotoesSelecaoProduto();
                }
                habilitarBotoesSelecaoProduto();
                String numeroMesa = "Mesa/Conta";
                // Falls back to the text Mesa/Conta when mesaCorrente is null, as after the Livre
                // branch above.
                try {
                    numeroMesa = SessaoController.mesaCorrente.getNumero_mesa();
                } catch (Exception e) {
                }
                btnMesa.setText(numeroMesa);

                // Items are reloaded from the database by order id, replacing whatever was on
                // screen.
                itensData.clear();

                itensData.addAll(PedidoService.itensPedido(SessaoController.pedidoCorrente.getId_pedido()));

                // Items are regrouped first, then the totals panel is rebuilt from the grouped
                // list.
                agruparProdutos();
                loadLabels();

                lblNumeroPessoas.setText(SessaoController.pedidoCorrente.getNumero_pessoas().toString());

                // In Recebendo, entry is locked and the close button reads Reabrir Conta. Its
                // action is rebound to fechaContaClicked, which reopens the account in this
                // situation.
                if (SessaoController.pedidoCorrente.getSitucao().equals("Recebendo")) {
                    desabilitarBotoesSelecaoProduto();
                    lblPreFechamento.setText("Reabrir Conta");
                    btnFecharConta.setDisable(false);
                    btnReceber.setDisable(false);
                    btnBuscarProduto.setDisable(true);
                    btnPessoa.setDisable(true);
                    btnAddPessoa.setDisable(true);
                    btnDiminuirPessoa.setDisable(true);
                    btnPizzaria.setDisable(true);
                    btnCombo.setDisable(true);
                    btnMenos.setDisable(true);
                    btnFecharConta.setOnAction(event -> fechaContaClicked(event));
                } else {
                    // Any other situation unlocks search, people, pizza, combo and Menos, then
                    // re-applies the grid rules.
                    lblPreFechamento.setText("Pré Fechamento");
                    btnBuscarProduto.setDisable(false);
                    btnPessoa.setDisable(false);
                    btnAddPessoa.setDisable(false);
                    btnDiminuirPessoa.setDisable(false);
                    btnPizzaria.setDisable(false);
                    btnCombo.setDisable(false);
                    btnMenos.setDisable(false);

                    validaGridProdutos();
                    validaGridGrupoAtendimento();
                }

                idGridSubgrupos.setDisable(false);

                // Unsaved rows parked in itensTemporarios by a screen this one handed off to come
                // back here. Registered rows leave the view, the parked rows are appended, the
                // parking list is emptied and Registrar is enabled so they can be saved.
                if (SessaoController.itensTemporarios != null && !SessaoController.itensTemporarios.isEmpty()) {
                    itensData.removeAll(itensData.filtered(pe -> pe.getSituacao().equals("Registrado")).stream().collect(Collectors.toList()));
                    itensData.addAll(SessaoController.itensTemporarios);
                    SessaoController.itensTemporarios.clear();
                    bntRegistrar.setDisable(false);
                }

                // The client window opens only when the order has client id 1, the company
                // requires a client on the account, and the table has no name. It opens on the FX
                // queue: when the Home is the shell's first screen (login) the shell has no scene
                // yet. A failure to open it is printed and ignored.
                if (SessaoController.pedidoCorrente.getId_cliente() == 1 && SessaoController.parametroEmpresaLogado.getRequer_cliente_em_conta() &&
                        (SessaoController.mesaCorrente.getNome() == null || SessaoController.mesaCorrente.getNome() == "" || SessaoController.mesaCorrente.getNome().isEmpty())) {
                    AssociarClienteController.region = region;
                    try {
                        Platform.runLater(() -> Modulo.novaJanelaAnchorDecorated(HomeController.this.getClass().getResource("/fxml/AssociarClienteFXML.fxml"), AppControllerController.appControllerController.conteudo.getScene().getWindow()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                clearButtons();
                desabilitarBotoesSelecaoProduto();
                removeLabels();
            }
            // The waiter button gets the garconete style for sex F and garcon-2 otherwise; with no
            // sex set, the styles stay as they were. A name longer than 10 characters shows only
            // its first 10.
            if (SessaoController.garconCorrente != null) {
                if (SessaoController.garconCorrente.getSexo() != null) {
                    if (SessaoController.garconCorrente.getSexo().equals("F")) {
                        btnGarcon.getStyleClass().add("garconete");
                        btnGarcon.getStyleClass().remove("garcon-2");
                    } else {
                        btnGarcon.getStyleClass().remove("garconete");
                        btnGarcon.getStyleClass().add("garcon-2");
                    }
                }
                btnGarcon.setText(SessaoController.garconCorrente.getNome().length() > 10 ? SessaoController.garconCorrente.getNome().substring(0, 10) : SessaoController.garconCorrente.getNome());
            } else {
                btnGarcon.setText("Garçom");
            }

            // Receber is available only when the order total is positive.
            if (SessaoController.pedidoCorrente != null) {

                if (SessaoController.pedidoCorrente.getTotal_pedido().doubleValue() <= 0d) {
                    btnReceber.setDisable(true);
                } else {
                    btnReceber.setDisable(false);
                }
                // Both amounts are truncated to two places before the paid test, so a total of
                // 80.009 against 80.00 received counts as paid.
                BigDecimal totalPedido = SessaoController.pedidoCorrente.getTotal_pedido().setScale(2, RoundingMode.DOWN);
                BigDecimal valorRecebido = SessaoController.pedidoCorrente.getValor_recebido().setScale(2, RoundingMode.DOWN);

                // Pedido já quitado: finaliza automaticamente e libera a mesa
                if (totalPedido.doubleValue() > 0d && totalPedido.doubleValue() <= valorRecebido.doubleValue()) {

                    // The order's values are written through LogUtils.error before the order is
                    // changed.
                    StringBuilder sb = new StringBuilder();
                    sb.append("Pedido finalizado automaticamente...");
                    sb.append("\nConta: ").append(SessaoController.mesaCorrente.getNumero_mesa());
                    sb.append("\nPedido: ").append(SessaoController.pedidoCorrente.getId_pedido());

                    sb.append("\nTotal Pedido: ").append(totalPedido);
                    sb.append("\nTotal Recebido: ").append(valorRecebido);
                    sb.append("\nSituação: ").append(SessaoController.pedidoCorrente.getSitucao());
                    sb.append("\nData Fechamento: ").append(Util.getDataHora(SessaoController.pedidoCorrente.getDt_fechamento()));
                    LogUtils.error(sb.toString());

                    MetreMessage.dialogAlert("Este pedido já foi recebido!", region, iptProduto.getScene().getWindow());

                    // The order is finalized now. The table is freed with a zero total, both are
                    // merged, the session is cleared and the tables screen opens.
                    SessaoController.pedidoCorrente.setDt_fechamento(new Date());
                    SessaoController.pedidoCorrente.setSitucao(PedidoStatus.Finalizado.getStatus());

                    SessaoController.mesaCorrente.setPedido_corrente(null);
                    SessaoController.mesaCorrente.setSituacao("Livre");
                    SessaoController.mesaCorrente.setValor_total(BigDecimal.ZERO);

                    SessaoController.defaultDao.pedidoService.mergenoreturn(SessaoController.pedidoCorrente);
                    SessaoController.defaultDao.mesaService.mergenoreturn(SessaoController.mesaCorrente);

                    SessaoController.mesaCorrente = null;
                    SessaoController.pedidoCorrente = null;
                    Modulo.toMesa2();
                }
            }
        } catch (Exception e) {
            // Any failure in the refresh leaves the screen with an empty table and locked entry.
            clearButtons();
            LogUtils.error(e);
        }
    }

    /**
     * Keeps the table's stored valor_total equal to what the order still owes, total minus
     * received. The comparison truncates both sides to two places, but the update writes the
     * untruncated difference. For a total of 120.00, 20.00 received and a stored 90.00, the table
     * row is set to 100.00.
     */
    public void validarTotalNaMesaEPedido() {
        if (SessaoController.pedidoCorrente.getTotal_pedido().subtract(SessaoController.pedidoCorrente.getValor_recebido()).setScale(2, RoundingMode.DOWN).doubleValue() != SessaoController.mesaCorrente.getValor_total().setScale(2, RoundingMode.DOWN).doubleValue()) {
            SessaoController.defaultDao.mesaService.CustomMerge("update mesa set valor_total = " + (SessaoController.pedidoCorrente.getTotal_pedido().subtract(SessaoController.pedidoCorrente.getValor_recebido())) + " where id_mesa = " + SessaoController.mesaCorrente.getId_mesa());
        }
    }

    /**
     * Entry point for F10 and the close button. An order in Recebendo is reopened. Otherwise it is
     * closed, and when SessaoController.ecf is set, only after FiscalUtil.validaECFLivre returns
     * true.
     */
    private void fechaContaReabrirConta() {
        if (SessaoController.pedidoCorrente.getSitucao().equals("Recebendo")) {
            reabrirConta();
        } else {
            if (SessaoController.ecf == null) {
                fecharContaComanda();
            } else {
                if (FiscalUtil.validaECFLivre()) {
                    fecharContaComanda();
                }
            }
        }
    }

    private void reabrirConta() {
        // With somente_caixa_reabrir_conta on, only CAIXA terminals may reopen; others get an
        // alert.
        if (SessaoController.parametroEmpresaLogado.getSomente_caixa_reabrir_conta() && !SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
            MetreMessage.dialogAlert("Vá até o caixa para reabrir a conta!", region, iptProduto.getScene().getWindow());
            return;
        }

        reabrirContaFuncao();
    }

    /**
     * Reopens the table through mesaDao. A terminal set to return to the tables after closing does
     * so. Otherwise pedidoCorrente is replaced by the order that the reopened table's
     * pedido_corrente refers to, and entry is unlocked here. When SessaoController.ecf is set,
     * these steps run only when FiscalUtil.validaECFLivre returns true.
     */
    private void reabrirContaFuncao() {
        if (SessaoController.ecf == null) {
            if (SessaoController.parametroLogado.getRedirecionaMesasAposFechamento()) {
                SessaoController.defaultDao.mesaDao.reabrirMesa(SessaoController.mesaCorrente);
                SessaoController.mesaCorrente.setSituacao("Aberta");
                Modulo.toMesa2();
            } else {
                Mesa mesa = SessaoController.defaultDao.mesaDao.reabrirMesa(SessaoController.mesaCorrente);
                SessaoController.mesaCorrente.setSituacao("Aberta");

                SessaoController.pedidoCorrente = SessaoController.defaultDao.mesaDao.retornaPedidoDaMesa(mesa.getPedido_corrente());

                habilitarBotoesSelecaoProduto();
                lblPreFechamento.setText("Pré Fechamento");
            }
        } else {
            if (FiscalUtil.validaECFLivre()) {
                if (SessaoController.parametroLogado.getRedirecionaMesasAposFechamento()) {
                    SessaoController.defaultDao.mesaDao.reabrirMesa(SessaoController.mesaCorrente);
                    SessaoController.mesaCorrente.setSituacao("Aberta");
                    Modulo.toMesa2();
                } else {
                    Mesa mesa = SessaoController.defaultDao.mesaDao.reabrirMesa(SessaoController.mesaCorrente);
                    SessaoController.mesaCorrente.setSituacao("Aberta");

                    SessaoController.pedidoCorrente = SessaoController.defaultDao.mesaDao.retornaPedidoDaMesa(mesa.getPedido_corrente());

                    habilitarBotoesSelecaoProduto();
                    lblPreFechamento.setText("Pré Fechamento");
                }
            }
        }
    }

    /**
     * Resets the screen to the no-table state: empties itensData, disables the order actions and
     * restores the Mesa/Conta caption.
     */
    public void clearButtons() {
        itensData.clear();

        bntRegistrar.setDisable(true);
        btnCancelar.setDisable(true);
        btnBuscarProduto.setDisable(true);
        btnPessoa.setDisable(true);
        btnAddPessoa.setDisable(true);
        btnDiminuirPessoa.setDisable(true);
        idGridSubgrupos.setDisable(true);
        btnPizzaria.setDisable(true);
        btnCombo.setDisable(true);
        btnMesa.setText("Mesa/Conta");

        desabilitarBotoesSelecaoProduto();
        validaGridProdutos();
        validaGridGrupoAtendimento();
    }

    /**
     * Builds a quantity-1 item from produto_temporario for the current table and order and leaves
     * it in pedido_temporario. Nothing reaches the table until lancaItem runs, and
     * produto_temporario itself is not cleared here.
     */
    private void carregarProdutoDaPesquisa() {
        Produto produto = SessaoController.produto_temporario;
        Pedido_item item = new Pedido_item(produto.getId_produto(), BigDecimal.ONE, SessaoController.mesaCorrente, SessaoController.garconCorrente, SessaoController.mesaCorrente.getPedido_corrente(), produto);
        if (SessaoController.parametroLogado.getSetor() != null) {
            item.setId_setor(SessaoController.parametroLogado.getSetor());      // Guarda o setor do parâmetro logado
        }

        // Accounts whose number lies in the company's no-fee range, bounds included, carry no
        // service fee and also zero the order's rate. Integer.parseInt means a non-numeric table
        // number throws NumberFormatException.
        if ((Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa().intValue())
                && (Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa().intValue())) {
            SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
            item.setIncide_taxa_servico(false);
            item.setTaxa_servico_valor(BigDecimal.ZERO);
        } else {
            // Outside the range, the fee is the item total times the order rate over 100,
            // truncated to two places. For example, 25.90 at 10% gives 2.59, and 33.33 at 10%
            // gives 3.333, kept as 3.33.
            item.setIncide_taxa_servico(produto.getIncide_taxa_servico());
            if (item.getIncide_taxa_servico() && SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0) {
                item.setTaxa_servico_valor(item.getTotal().multiply(SessaoController.pedidoCorrente.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.DOWN));
            } else {
                item.setTaxa_servico_valor(BigDecimal.ZERO);
            }
        }

        SessaoController.pedido_temporario = item;
        iptProduto.setText(produto.getDescricao());
        iptQntProd.setText(item.getQuantidade().toString());

        // Focus and selection of the quantity are queued so the user can type over the proposed 1.
        Platform.runLater(() -> {
            iptQntProd.requestFocus();
            iptQntProd.selectAll();
        });
    }

    /**
     * Locks product entry and the order actions. Focus then goes to the close button, which is
     * made focus-traversable so the keyboard still has a target.
     */
    private void desabilitarBotoesSelecaoProduto() {
        iptProduto.setDisable(true);
        iptQntProd.setDisable(true);
        btnOK.setDisable(true);
        btnFecharConta.setDisable(true);
        btnConsultarConta.setDisable(true);
        btnTransferirItens.setDisable(true);
        btnAgrupar.setDisable(true);

        try {
            btnReceber.setDisable(true);
        } catch (RuntimeException e) {
            LogUtils.error(e);
        }

        btnPizzaria.setDisable(true);
        btnCombo.setDisable(true);
        validaGridProdutos();
        validaGridGrupoAtendimento();
        btnFecharConta.setFocusTraversable(true);
        btnFecharConta.requestFocus();
    }

    /**
     * Undoes desabilitarBotoesSelecaoProduto and the pre-closing lock on search and people
     * (Reabrir), and returns focus to the product field.
     */
    private void habilitarBotoesSelecaoProduto() {
        iptProduto.setDisable(false);
        iptQntProd.setDisable(false);
        btnOK.setDisable(false);
        btnFecharConta.setDisable(false);
        btnConsultarConta.setDisable(false);
        btnTransferirItens.setDisable(false);
        btnAgrupar.setDisable(false);

        try {
            btnReceber.setDisable(false);
        } catch (RuntimeException e) {
            LogUtils.error(e);
        }

        btnPizzaria.setDisable(false);
        btnCombo.setDisable(false);
        btnBuscarProduto.setDisable(false);
        btnPessoa.setDisable(false);
        btnAddPessoa.setDisable(false);
        btnDiminuirPessoa.setDisable(false);
        validaGridProdutos();
        validaGridGrupoAtendimento();
        // The close button leaves the tab order again, so Tab from the product field does not land
        // on it.
        btnFecharConta.setFocusTraversable(false);
        iptProduto.requestFocus();
    }

    @FXML
    private void clicouNaTabela(MouseEvent event) {
        // While the order is Recebendo, a click on a row only clears the selection. Any exception,
        // such as a missing current order, also just clears it.
        try {
            if (!SessaoController.pedidoCorrente.getSitucao().equals("Recebendo"))
                selecionarTabela(event.getClickCount());
            else
                idTableProduto.getSelectionModel().clearSelection();
        } catch (Exception e) {
            idTableProduto.getSelectionModel().clearSelection();
        }
    }

    public void selecionarTabela(Integer qntCliques) {
        // A single click only adjusts the item buttons and a double click shows details. Anything
        // else, including no selection, turns off Recado, Mais and Menos.
        if (idTableProduto.getSelectionModel().getSelectedItem() != null && qntCliques == 1) {

            Pedido_item pi = idTableProduto.getSelectionModel().getSelectedItem();

            // Soma as quantidades canceladas e pedidas do mesmo produto
            BigDecimal totalCancelado = new BigDecimal(BigInteger.ZERO);
            BigDecimal totalPedido = new BigDecimal(BigInteger.ZERO);
            for (Pedido_item pii2 : itensData) {
                if (pii2.getId_produto().equals(pi.getId_produto()) && pii2.getQuantidade().doubleValue() < 0) {
                    totalCancelado = totalCancelado.add(pii2.getQuantidade());
                }
                if (pii2.getId_produto().equals(pi.getId_produto()) && pii2.getQuantidade().doubleValue() > 0) {
                    totalPedido = totalPedido.add(pii2.getQuantidade());
                }
            }

            // Pending rows enable every item action. Registered rows allow only Menos, which leads
            // to a cancellation, and not while the order is Recebendo. Cancelled rows disable
            // Menos, Mais and Recado, and any other situation disables all four.
            switch (pi.getSituacao()) {
                case "Pedido":
                    btnMais.setDisable(false);
                    btnMenos.setDisable(false);
                    btnRecado.setDisable(false);
                    btnCancelar.setDisable(false);
                    break;
                case "Registrado":
                    btnMais.setDisable(true);
                    if (SessaoController.pedidoCorrente.getSitucao().equals("Recebendo")) {
                        btnMenos.setDisable(true);
                    } else {
                        btnMenos.setDisable(false);
                    }
                    btnRecado.setDisable(true);
                    btnCancelar.setDisable(true);
                    break;
                case "Cancelado":
                    btnMenos.setDisable(true);
                    btnMais.setDisable(true);
                    btnRecado.setDisable(true);
                    break;
                default:
                    btnMenos.setDisable(true);
                    btnMais.setDisable(true);
                    btnRecado.setDisable(true);
                    btnCancelar.setDisable(true);
                    break;
            }
        } else if (idTableProduto.getSelectionModel().getSelectedItem() != null && qntCliques == 2) {
            // The detail grid reads the product description and unit price again from the database
            // by product id. Quantity, total, time and message come from the row itself.
            Pedido_item pi = itensData.get(idTableProduto.getSelectionModel().getSelectedIndex());
            GridPane pane = new GridPane();
            pane.setHgap(4);
            pane.setVgap(6);
            pane.add(LabelFactory.getBlackLabel("Produto: ", 15), 0, 0);
            pane.add(LabelFactory.getBlackLabel(SessaoController.defaultDao.produtoDao.getDescricao(pi.getId_produto()), 15), 1, 0);
            pane.add(LabelFactory.getBlackLabel("Quantidade: ", 15), 0, 1);
            pane.add(LabelFactory.getBlackLabel(pi.getQuantidade().toString(), 15), 1, 1);
            pane.add(LabelFactory.getBlackLabel("Preço Unit: ", 15), 0, 2);
            pane.add(LabelFactory.getBlackLabel(OUtils.formataParaMoeda(SessaoController.defaultDao.produtoDao.getPreco(pi.getId_produto())), 15), 1, 2);
            pane.add(LabelFactory.getBlackLabel("Preço Total: ", 15), 0, 3);
            pane.add(LabelFactory.getBlackLabel(OUtils.formataParaMoeda(pi.getTotal()), 15), 1, 3);
            pane.add(LabelFactory.getBlackLabel("Hora: ", 15), 0, 4);
            pane.add(LabelFactory.getBlackLabel(OUtils.formataDataTime(pi.getDt_pedido()), 15), 1, 4);
            pane.add(LabelFactory.getBlackLabel("Recado: ", 15), 0, 5);
            // Messages of 30 characters or more are split after character 30. A 45-character
            // message becomes 30 characters, a line break and the last 15.
            String mensagem = pi.getMensagem().length() >= 30 ? pi.getMensagem().substring(0, 30) + "\n" + pi.getMensagem().substring(30, pi.getMensagem().length()) : pi.getMensagem();
            pane.add(LabelFactory.getBlackLabel(mensagem, 15), 1, 5);
            // The grid reaches InfoController through its static node field before the window
            // loads.
            InfoController.node = pane;
            Modulo.novaJanelaAnchor(getClass().getResource("/fxml/InfoFXML.fxml"), iptProduto.getScene().getWindow());
        } else {
            btnRecado.setDisable(true);
            btnMais.setDisable(true);
            btnMenos.setDisable(true);
        }
    }

    // Lançar item
    @FXML
    private void lancarItemBtn(ActionEvent event) {
        // lancaItem shows its own alerts, so the button needs nothing from its result.
        if (lancaItem())
            return;
    }

    @FXML
    private void confirmarQuantidade(KeyEvent event) {
        // Key handling for the quantity field. The function keys act only while the matching
        // button is enabled, mirroring the mouse path.
        switch (event.getCode()) {
            case ENTER:
                if (lancaItem())
                    return;
                break;
            case BACK_SPACE:
                // Backspace on an already empty quantity moves back to the product field with its
                // text selected.
                if (iptQntProd.getText().isEmpty()) {
                    iptProduto.requestFocus();
                    iptProduto.selectAll();
                }
                break;
            case F1:
                if (!bntRegistrar.isDisable())
                    registrarPedidoAtalho();
                break;
            case F10:
                if (!btnFecharConta.isDisable())
                    fechaContaReabrirConta();
                break;
            case F6:
                event.consume();
                if (!btnConsultarConta.isDisable())
                    consultarConta();
                break;
            case F9:
                // F9 is ignored on non-CAIXA terminals. When the company forces closing before
                // receiving, the table must already be in Recebendo.
                if (!SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString()))
                    return;
                if (!btnReceber.isDisable()) {
                    if (SessaoController.parametroEmpresaLogado.getForcar_fechamento_conta_receber()) {
                        if (SessaoController.mesaCorrente.getSituacao().equals("Recebendo"))
                            receberConta();
                        else
                            MetreMessage.dialogAlert("Faça o fechamento da conta primeiramente!", region, iptProduto.getScene().getWindow());
                    } else
                        receberConta();
                }
                break;
            case ESCAPE:
                // ESCAPE only clears the quantity.
                iptQntProd.setText("");
                break;
            case ADD:
                // Keypad plus repeats the selected row only while it is still pending, then
                // removes any + that reached the product field.
                Pedido_item pi = idTableProduto.getSelectionModel().getSelectedItem();
                if (pi != null && pi.getSituacao().equals("Pedido"))
                    adicionarQuantidade();

                iptProduto.setText(iptProduto.getText().replace("+", ""));
                break;
            case SUBTRACT:
                // Keypad minus runs the decrement or cancellation for the selected row.
                diminuirQuantidade();
                iptProduto.setText(iptProduto.getText().replace("-", ""));
                break;
            case UP:
                // Arrow keys move the selection within the table's bounds and scroll the new row
                // into view.
                int indice = idTableProduto.getSelectionModel().getSelectedIndex();
                if (indice > 0) {
                    idTableProduto.getSelectionModel().select(indice - 1);
                    idTableProduto.scrollTo(idTableProduto.getSelectionModel().getSelectedIndex());
                }
                break;
            case DOWN:
                int indice2 = idTableProduto.getSelectionModel().getSelectedIndex();
                if (indice2 < idTableProduto.getItems().size() - 1) {
                    idTableProduto.getSelectionModel().select(indice2 + 1);
                    idTableProduto.scrollTo(idTableProduto.getSelectionModel().getSelectedIndex());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves pedido_temporario into itensData after checking stock, the quantity format and the
     * typed limit, then clears the entry fields. Every path returns false. A missing pending item
     * shows up as a NullPointerException, which is caught and opens the product search.
     */
    public boolean lancaItem() {
        try {
            // A null quantity text or a pending item without a product id gets the Informe o
            // produto alert.
            if (iptQntProd.getText() != null && SessaoController.pedido_temporario.getId_produto() != null) {

                // A comma decimal separator is accepted, so 1,5 becomes 1.5.
                String qntidade = iptQntProd.getText().replace(",", ".");
                BigDecimal qnt = new BigDecimal(qntidade);
                // Reloads only the product columns that the checks below read, including the scale
                // tare, capture mode and both costs.
                Produto pp = SessaoController.defaultDao.produtoService.getByIDCustomQuery("select id_produto," +
                        " evento," +
                        "descricao," +
                        "balanca," +
                        "tara_balanca," +
                        "permite_venda_fracionada," +
                        "id_unidade_saida," +
                        "regra_estoque, " +
                        "estoque, " +
                        "promocional, " +
                        "modo_captura_balanca, custo, custo_medio " +
                        "from produto where id_produto = " + SessaoController.pedido_temporario.getId_produto(), new Produto());

                // validação de estoque
                if (qnt.doubleValue() > 0) {
                    // Stock is checked with the typed quantity and the rows already on screen; a
                    // false result leaves everything unchanged.
                    if (ru.validaEstoqueProduto(pp, qnt, itensData, iptQntProd.getScene().getWindow(), region)){
                        if (Boolean.TRUE.equals(pp.getPermite_venda_fracionada())) {
                            // For fractional products, the field is rewritten to the integer part
                            // with three decimals whenever that differs from the input. Typing 1.5
                            // shows 1.000, while the local qntidade still holds 1.5, and that is
                            // the quantity the item receives below.
                            String s = new BigDecimal(new BigDecimal(qntidade).intValue()).setScale(3).toString();
                            if (!(s == null ? qntidade == null : s.equals(qntidade))) {
                                iptQntProd.setText(s);
                                iptQntProd.requestFocus();
                            }
                        } else { // Produto sem venda fracionada só aceita quantidade inteira
                            // Products without fractional sale need a whole number, so 2.5 is
                            // refused, while 2 is rewritten in the field as 2.00.
                            if (!OUtils.isInteiro(new BigDecimal(qntidade))) {
                                MetreMessage.dialogAlert("Informe uma quantidade inteira!", region, iptProduto.getScene().getWindow());
                                iptQntProd.selectAll();
                                iptQntProd.requestFocus();
                                return false;
                            }
                            String s = new BigDecimal(new BigDecimal(qntidade).intValue()).setScale(2).toString();
                            try {
                                // A negative integer part is refused here; quantities at or below
                                // zero never get this far because of the check at the top.
                                if (new BigDecimal(s).intValue() < 0) {
                                    MetreMessage.dialogAlert("Informe uma quantidade válida!", region, iptProduto.getScene().getWindow());
                                    iptQntProd.requestFocus();
                                    iptQntProd.selectAll();
                                    return false;
                                } else if (!(s == null ? qntidade == null : s.equals(qntidade))) {
                                    iptQntProd.setText(s);
                                    iptQntProd.requestFocus();
                                    Platform.runLater(() -> iptQntProd.selectAll());
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                MetreMessage.dialogAlert("Informe uma quantidade válida!", region, iptProduto.getScene().getWindow());
                                iptQntProd.requestFocus();
                                iptQntProd.selectAll();
                                return false;
                            }

                        }

                        // Only text accepted by Validacoes.ENumericoLong goes on to build the
                        // item; otherwise the user is asked for the quantity and the field is
                        // cleared. With a positive maximo_itens_digitacao, the integer part must
                        // not exceed it: with a limit of 50, 40 passes and 60 falls to the else
                        // branch. Products with capture mode V skip the limit.
                        if (Validacoes.ENumericoLong(qntidade)) {
                            // Não pode passar da quantidade máxima permitida, mas se o modo de captura da balança for "V", lança independente da quantidade
                            if ((SessaoController.parametroLogado.getMaximo_itens_digitacao().intValue() > 0 && new BigDecimal(qntidade).intValue() <= SessaoController.parametroLogado.getMaximo_itens_digitacao().intValue())
                                    || pp.getModo_captura_balanca().equals("V")) {

                                // Starts from the typed amount before any tare.
                                BigDecimal qtdeReal = new BigDecimal(qntidade);

                                // Desconta a tara da balança, se houver
                                if (pp.getTara_balanca() != null && pp.getTara_balanca().doubleValue() > 0) {
                                    // For a product with tare 0.050, a typed 1.250 becomes 1.200;
                                    // a tare larger than the amount is refused just below.
                                    qtdeReal = qtdeReal.subtract(pp.getTara_balanca());
                                }

                                if (qtdeReal.doubleValue() < 0) { // Quantidade negativa não é aceita
                                    MetreMessage.dialogAlert("O valor da tara está abatendo negativo.\n" +
                                            "O Sistema não aceita negativo!", region, iptProduto.getScene().getWindow());
                                    return false;
                                }
                                SessaoController.pedido_temporario.setQuantidade(qtdeReal);
                                // The total is quantity times price, with no rounding here.
                                SessaoController.pedido_temporario.setTotal(SessaoController.pedido_temporario.getQuantidade().multiply(SessaoController.pedido_temporario.getPreco()));
                                SessaoController.pedido_temporario.setEvento(pp.getEvento());
                                // Cost is custo when custo_medio is null or not positive, and
                                // custo_medio otherwise.
                                BigDecimal custo = true && pp.getCusto_medio() == null || pp.getCusto_medio().doubleValue() <= 0 ? pp.getCusto() : pp.getCusto_medio();
                                SessaoController.pedido_temporario.setCusto(custo);
                                if (pp.getBalanca())
                                    SessaoController.pedido_temporario.setBalanca(true);

                                // The order time is stamped at commit, not when the product was
                                // chosen.
                                SessaoController.pedido_temporario.setDt_pedido(new Date());
                                SessaoController.pedido_temporario.setProduto(pp.getDescricao());
                                // Remove da lista os itens já registrados antes de adicionar o novo
                                itensData.removeAll(itensData.filtered(pe -> pe.getSituacao().equals("Registrado")).stream().collect(Collectors.toList()));
                                itensData.add(SessaoController.pedido_temporario);

                                // Refreshes the product subtotal for the new row.
                                removeLabels();
                                idTableProduto.scrollTo(SessaoController.pedido_temporario);
                                // Selecting the new last row fires the selection listener, which
                                // sets the item buttons for a pending row.
                                idTableProduto.getSelectionModel().selectLast();
                                btnRecado.setDisable(false);
                                btnMenos.setDisable(false);
                                btnMais.setDisable(false);
                                btnCancelar.setDisable(false);

                                if (itensData.size() > 0) {
                                    bntRegistrar.setDisable(false);
                                } else {
                                    bntRegistrar.setDisable(true);
                                }
                                // With pedido_temporario cleared, a second Enter without choosing
                                // a product takes the NullPointerException path, which opens the
                                // search window.
                                SessaoController.pedido_temporario = null;
                                OUtils.limparCamposTexto(iptProduto, iptQntProd);
                                iptProduto.requestFocus();
                                return false;
                            } else {
                                // A limit of zero means no limit: the item is committed, but
                                // without the tare and scale-flag handling of the branch above.
                                if (SessaoController.parametroLogado.getMaximo_itens_digitacao().intValue() == 0) {
                                    SessaoController.pedido_temporario.setQuantidade(new BigDecimal(qntidade));
                                    SessaoController.pedido_temporario.setTotal(SessaoController.pedido_temporario.getQuantidade().multiply(SessaoController.pedido_temporario.getPreco()));
                                    SessaoController.pedido_temporario.setDt_pedido(new Date());
                                    SessaoController.pedido_temporario.setEvento(pp.getEvento());
                                    BigDecimal custo = true && pp.getCusto_medio() == null || pp.getCusto_medio().doubleValue() <= 0 ? pp.getCusto() : pp.getCusto_medio();
                                    SessaoController.pedido_temporario.setCusto(custo);

                                    // Remove da lista os itens já registrados antes de adicionar o novo
                                    itensData.removeAll(itensData.filtered(pe -> pe.getSituacao().equals("Registrado")).stream().collect(Collectors.toList()));
                                    itensData.add(SessaoController.pedido_temporario);

                                    removeLabels();
                                    idTableProduto.scrollTo(SessaoController.pedido_temporario);
                                    idTableProduto.getSelectionModel().selectLast();
                                    btnRecado.setDisable(false);
                                    btnMenos.setDisable(false);
                                    btnMais.setDisable(false);
                                    btnCancelar.setDisable(false);

                                    if (itensData.size() > 0) {
                                        bntRegistrar.setDisable(false);
                                    } else {
                                        bntRegistrar.setDisable(true);
                                    }
                                    SessaoController.pedido_temporario = null;
                                    OUtils.limparCamposTexto(iptProduto, iptQntProd);
                                    iptProduto.requestFocus();
                                    return false;
                                }
                                // Reached when a positive limit is exceeded, for example
                                // Quantidade máxima permitida é 50 for a typed 60.
                                MetreMessage.dialogAlert("Quantidade máxima permitida é " + SessaoController.parametroLogado.getMaximo_itens_digitacao() + " !", region, iptProduto.getScene().getWindow());
                                return false;
                            }
                        } else {
                            MetreMessage.dialogAlert("Digite a quantidade!", region, iptProduto.getScene().getWindow());
                            OUtils.limparCamposTexto(iptQntProd);
                        }
                    }
                }else{
                    // Zero and negative quantities both get this alert.
                    MetreMessage.dialogAlert("A quantidade não pode ser zerada!", region, iptProduto.getScene().getWindow());
                    iptQntProd.requestFocus();
                    iptQntProd.selectAll();
                    return false;
                }
            } else {
                MetreMessage.dialogAlert("Informe o produto primeiramente!", region, iptProduto.getScene().getWindow());
                return false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            buscaProdutos();
            return false;
        }
        return false;
    }
	
	@FXML
	private void goGarcon(ActionEvent event) throws IOException {
		// Changing the waiter is refused while pending rows exist, and CAIXA terminals may also be
		// barred by terminal_caixa_nao_altera_garcon.
		if(obrigaRegistrarPedido()){
			if(TipoTerminal.CAIXA.toString().equals(SessaoController.parametroLogado.getTipoECF())&&SessaoController.parametroEmpresaLogado.getTerminal_caixa_nao_altera_garcon()) {
				MetreMessage.dialogAlert("Este terminal não pode alterar responsável!", region, iptProduto.getScene().getWindow());
				return;
			}
			Modulo.toGarcom(AppControllerController.appControllerController.conteudo);
			// Shortcuts are dropped after the navigation call so they cannot act from the waiter
			// screen.
			removerListener();
		}
	}
	
	public Boolean obrigaRegistrarPedido(){
		// Returns true when no row is in situation Pedido. Otherwise it alerts and returns false,
		// so callers go ahead only on true.
		Boolean pode = false;
		for(Pedido_item pi:itensData){
			if(pi.getSituacao().equals("Pedido"))
				pode = true;
		}
		if(pode){
			MetreMessage.dialogAlert("Por favor registre o pedido primeiro!", region, iptProduto.getScene().getWindow());
			return false;
		}else
			return true;
	}
	
	@FXML
	private void goMesa(ActionEvent event) throws IOException {
		if(obrigaRegistrarPedido()){
			SessaoController.goToPesagem=false;
			Modulo.toMesa2();
			removerListener();
		}
	}
	
	private void sairSistema(ActionEvent event) {
		MainApp.palco.close();
	}
	
	@FXML
	private void abreMenuCaixa(ActionEvent event) throws IOException{
		abrirMenuCaixa();
	}
	
	/**
	 * Only CAIXA terminals open the cash menu. Pending rows are parked in itensTemporarios so
	 * carregaDadosMesaCorrente restores them when this screen loads again.
	 */
	public void abrirMenuCaixa() {
		if(!SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString()))
			return;
		
		try {
			// A fresh list every time, holding only rows in situation Pedido.
			SessaoController.itensTemporarios = new ArrayList<Pedido_item>();
			SessaoController.itensTemporarios.addAll(itensData.filtered(p->p.getSituacao().equals("Pedido")));
			Modulo.toCaixa(AppControllerController.appControllerController.conteudo);
			removerListener();
		} catch (IOException e) {
			LogUtils.error(e);
		}
	}
	
	/**
	 * Parks pending rows the same way, then opens the client screen with ClienteController.type
	 * set to 0.
	 */
	private void buscarCliente(ActionEvent event) throws IOException {
		SessaoController.itensTemporarios = new ArrayList<Pedido_item>();
		SessaoController.itensTemporarios.addAll(itensData.filtered(p->p.getSituacao().equals("Pedido")));
		ClienteController.type="0";
		Modulo.toCliente(AppControllerController.appControllerController.conteudo);
		removerListener();
	}
	
	@FXML
	private void adicionarQuantidade(ActionEvent event){
		adicionarQuantidade();
	}
	
	/**
	 * Adds a new quantity-1 row copying the selected row's product, price, message, sector and
	 * flags, instead of raising the selected row's quantity. Accounts with num_pedido set are
	 * locked and refuse the change.
	 */
	public void adicionarQuantidade() {
		if(this.idTableProduto.getSelectionModel().getSelectedItem()!=null) {
			if(SessaoController.pedidoCorrente.getNum_pedido()!=null){
				MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada!",region,iptProduto.getScene().getWindow());
				return;
			}
			Pedido_item item = this.idTableProduto.getSelectionModel().getSelectedItem();
			Pedido_item novoPedido = new Pedido_item();
			
			novoPedido.setId_setor(item.getId_setor());
			novoPedido.setAgrupador(item.getAgrupador());
			novoPedido.setBalanca(item.getBalanca());
			novoPedido.setCusto(item.getCusto());
			novoPedido.setDt_pedido(new Date());
			novoPedido.setEvento(item.getEvento());
			novoPedido.setGarcon(item.getGarcon());
			novoPedido.setId_pedido(item.getId_pedido());
			novoPedido.setId_produto(item.getId_produto());
			novoPedido.setId_usuario(item.getId_usuario());
			novoPedido.setMensagem(item.getMensagem());
			novoPedido.setPreco(item.getPreco());
			novoPedido.setProduto(item.getProduto());
			novoPedido.setQuantidade(BigDecimal.ONE);
			novoPedido.setSabores_pizza(item.getSabores_pizza());
			// The copy keeps the selected row's situation.
			novoPedido.setSituacao(item.getSituacao());
			novoPedido.setTotal(item.getPreco().multiply(BigDecimal.ONE));
			novoPedido.setTransferido(false);
			novoPedido.setItem_promocional(item.getItem_promocional());

			// The fee follows the no-fee range rule. Outside the range, whether the fee applies is
			// read from the product by id, and a 12.00 item at 10% carries 1.20.
			if (Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa())>=SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa().intValue()&&
			Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa())<=SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa().intValue()) {
				SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
				novoPedido.setIncide_taxa_servico(false);
				novoPedido.setTaxa_servico_valor(BigDecimal.ZERO);
			}else {
				novoPedido.setIncide_taxa_servico(SessaoController.defaultDao.produtoDao.isIncideTaxaServico(novoPedido.getId_produto()));
				if(novoPedido.getIncide_taxa_servico()&&SessaoController.pedidoCorrente.getTaxa_servico().doubleValue()>0){
					novoPedido.setTaxa_servico_valor(
					novoPedido.getTotal().multiply(SessaoController.pedidoCorrente.getTaxa_servico())
					.divide(new BigDecimal(100),2,RoundingMode.DOWN));
				}else{
					novoPedido.setTaxa_servico_valor(BigDecimal.ZERO);
				}
			}
			
			itensData.add(novoPedido);
			// Subtotal refresh for the added row.
			removeLabels();
			this.idTableProduto.scrollTo(novoPedido);
			// Toggling the column forces the table to redraw the quantities
			colqnt.setVisible(false);
			colqnt.setVisible(true);
		}
	}
	
	@FXML
	private void diminuiQuantidade(ActionEvent event){
		diminuirQuantidade();
	}
	
	public void diminuirQuantidade() {
		// Located accounts, those with num_pedido set, refuse decrements and cancellations.
		if(SessaoController.pedidoCorrente.getNum_pedido()!=null){
			MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada!",region,iptProduto.getScene().getWindow());
			return;
		}
		
		cancelarItemNoRestrict();
	}
	
	/**
	 * Lowers a pending row by one or removes it. For a registered row it checks permission and
	 * hands over to diminuirItemRegistrado, which writes a cancellation. Afterwards it refreshes
	 * the table and moves the selection.
	 */
	public void cancelarItemNoRestrict() {
		Pedido_item pi = this.idTableProduto.getSelectionModel().getSelectedItem();
		// The row count before the change decides the reselection at the end.
		Integer sizeAntes = this.idTableProduto.getItems().size();

		// Nothing happens unless the product's net quantity over all rows on screen is positive;
		// rows of +3 and -3 give 0 and block the action.
		if(pi!=null&&quantidadeRestante(pi).doubleValue()>0){
			if(pi.getSituacao().equals("Pedido")) {
				// A pending quantity of 3 becomes 2, with total price times 2, and exactly 1
				// removes the row. A fractional quantity below 1, such as 0.5, matches neither
				// branch and stays.
				if(pi.getQuantidade().doubleValue()>1){
					pi.setQuantidade(pi.getQuantidade().subtract(BigDecimal.ONE));
					pi.setTotal(pi.getPreco().multiply(pi.getQuantidade()));
					removeLabels();
				}else if(pi.getQuantidade().doubleValue()==1){
					itensData.remove(pi);
					removeLabels();
					
					// The row is gone, so the buttons that act on the selection are disabled, and
					// Registrar once no row is left.
					btnMenos.setDisable(true);
					btnMais.setDisable(true);
					btnCancelar.setDisable(true);
					bntRegistrar.setDisable(itensData.isEmpty());
				}
			} else if(pi.getSituacao().equals("Registrado")) {
				//PERFIL
				if(!SessaoController.parametroEmpresaLogado.getTerminal_garcon_cancela_item()
						&& !SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString()))
					MetreMessage.dialogAlert("Vá até o caixa para fazer o cancelamento!", region, iptProduto.getScene().getWindow());
				else{
					// Administrators, managers and profiles whose acesso grants
					// cancelar_item_pedido cancel after a confirmation; anyone else needs a
					// superior's password.
					String perfilCorrente=UsuarioService.perfilUsuario(SessaoController.garconCorrente.getId_perfil());	
					Acesso acesso = SessaoController.defaultDao.acessoService.getByIDCustomQuery("select "+SessaoController.defaultDao.acessoService.getFields()+" from acesso where id_acesso = (select id_acesso from perfil where id_perfil = "+SessaoController.garconCorrente.getId_perfil()+")", new Acesso()  );

					if(!perfilCorrente.equalsIgnoreCase("Administrador") && !perfilCorrente.equalsIgnoreCase("Gerente") && acesso.getCancelar_item_pedido()==false){
						if (!MetreMessage.dialogConfirm("Acesso negado!", "O perfil de "+perfilCorrente+" não tem permissão!\nInforme a senha de superior!", region, iptProduto.getScene().getWindow()))
							return;

						// A null password means the dialog was dismissed, which ends the action
						// silently.
						String pass = MetreMessage.dialogPassword("Informe a senha!!", region);

						if(pass==null)
							return;
						
						if(!pass.isEmpty()) {
							// The typed password is hashed with CriptoUtils and matched against
							// the hashes in senhasAdministradores.
							pass = CriptoUtils.criptografaSenha(pass);
							boolean existe = false;
							
							for(String senha:SessaoController.senhasAdministradores) {
								if(pass.equals(senha))
									existe = true;
							}
							
							if(existe){
								// The superior is identified by the first user row with that
								// password hash, using nome, or usuario when nome is null.
								String responsavel = SessaoController.defaultDao.usuarioService.CustomQueryString("select ifnull(nome,usuario) from usuario where senha = '"+pass+"' limit 1");
								
								if(MetreMessage.dialogConfirm("Exclusão","Você confirma a exclusão do "+pi.getProduto(),region, iptProduto.getScene().getWindow())){
									// The responsible name rides on the table row into
									// diminuirItemRegistrado, which moves it to the database row
									// being cancelled.
									pi.setResponsavel_cancelamento(responsavel);
									diminuirItemRegistrado(pi);
									
									// The screen is reloaded from the database so the new
									// cancellation row is reflected.
									carregaDadosMesaCorrente();
									this.idTableProduto.getSelectionModel().clearSelection();
								}
							}else{
								MetreMessage.dialogAlert("A senha informada não confere!",region, iptProduto.getScene().getWindow());
							}
						}else{
							MetreMessage.dialogAlert("Informe uma senha!",region, iptProduto.getScene().getWindow());
						}
					}else{
						if(MetreMessage.dialogConfirm("Exclusão","Confirma a exclusão do "+pi.getProduto(),region, iptProduto.getScene().getWindow())){
							pi.setResponsavel_cancelamento(SessaoController.garconCorrente.getNome());
							diminuirItemRegistrado(pi);

							carregaDadosMesaCorrente();
							this.idTableProduto.getSelectionModel().clearSelection();
						}
					}
				}
			}
		}
		// After the refresh, a single remaining row is selected; otherwise the last row is
		// selected only when the row count changed.
		this.idTableProduto.refresh();
		
		Integer sizeDepois = this.idTableProduto.getItems().size();
		
		if (sizeDepois==1)
			this.idTableProduto.getSelectionModel().selectFirst();
		else if(sizeAntes.intValue()!=sizeDepois.intValue())
			this.idTableProduto.getSelectionModel().selectLast();
	}
	
	/**
	 * Doubles backslashes and single quotes so the value can sit inside a single-quoted SQL
	 * literal. For example, d'água becomes d''água and a\b becomes a\\b.
	 */
	private static String literalSql(String valor) {
		return valor.replace("\\", "\\\\").replace("'", "''");
	}
	
	private void diminuirItemRegistrado(Pedido_item pi) {
		// Looks up every row of the current order with the same product description and the same
		// message. Spaces, tabs, line breaks and single quotes are removed on both sides first, so
		// sem  gelo matches semgelo.
		String sql = "select * from pedido_item where id_pedido = "+SessaoController.pedidoCorrente.getId_pedido()
		+" and produto = '"+literalSql(String.valueOf(pi.getProduto()))+"'"
		+" and REPLACE(REPLACE(REPLACE(REPLACE(mensagem, ' ', ''), '\\t', ''), '\\n', ''),\"'\",\"\") = '"+literalSql(pi.getMensagem().trim().replace(" ","").replace("\n", "").replace("\t", "").replace("'", ""))+"'";

		List<Pedido_item> itnsNaoCanceladosNaoTransferidos = SessaoController.defaultDao.pedidoItemService.customSelect(sql, pi );

		// Rows are grouped by product, then by situation. Cancelado and Transferido groups are the
		// offsetting rows; every other situation counts as a source row.
		Collection<List<Pedido_item>> agrupamentos = itnsNaoCanceladosNaoTransferidos.stream().collect(Collectors.groupingBy(Pedido_item::getProduto)).values();

		List<Pedido_item> itensNegativos = new ArrayList<>();
		List<Pedido_item> itensPositivos = new ArrayList<>();

		for(List<Pedido_item> list:agrupamentos) {
			Collection<List<Pedido_item>> agrupamentosPorTipo = list.stream().collect(Collectors.groupingBy(Pedido_item::getSituacao)).values();
			for(List<Pedido_item> list1:agrupamentosPorTipo) {
				if(list1.get(0).getSituacao().equals("Cancelado") || list1.get(0).getSituacao().equals("Transferido"))
					itensNegativos.addAll(list1);
				else
					itensPositivos.addAll(list1);
			}
		}

		List<Pedido_item> itnsUser = new ArrayList<>();

		// Net each item's quantity against the cancelled/transferred rows that point to it
		for(Pedido_item R:itensPositivos) {
			for(Pedido_item in:itensNegativos) {
				// An offsetting row's solicitante holds the id of the row it reduces, as
				// cancelamentoDoIten writes it. Row 10 with 3 units and a cancellation with
				// solicitante 10 and -1 nets to 2.
				if(R.getId_pedido_item().equals(Integer.parseInt(in.getSolicitante()))) {
					R.setQuantidade(R.getQuantidade().add(in.getQuantidade()));
					R.setTotal(R.getQuantidade().multiply(R.getPreco()));
				}
			}
		}

		// Only source rows with units left are candidates.
		itnsUser.addAll(itensPositivos.stream().filter(p->p.getQuantidade().doubleValue()>0).collect(Collectors.toList()));
		Pedido_item itemOrigem = new Pedido_item();

		// With several candidates, a picker window opens over the product grid, sized like
		// ancRight, and waits. It gets the candidates and this controller through static fields
		// and sets itemSelecionado, which is null when the user backs out.
		if(itnsUser.size()>1){			
			SelecionarPedidoItemController.itemSelecionado = itemOrigem;
			SelecionarPedidoItemController.itns = FXCollections.observableArrayList();
			SelecionarPedidoItemController.itns.addAll(itnsUser);
			SelecionarPedidoItemController.homeController = this;
			
			Bounds bounds = vGridNovosProdutos.getBoundsInLocal();
			Bounds screenBounds = vGridNovosProdutos.localToScreen(bounds);

			int x = (int) screenBounds.getMinX(); 
			int y = (int) screenBounds.getMinY(); 
			
			Modulo.novaJanelaAnchorWait(getClass().getResource("/fxml/SelecionarPedidoItemFXML.fxml"),iptProduto.getScene().getWindow(),x,y,ancRight.getWidth(),ancRight.getHeight());

			if(SelecionarPedidoItemController.itemSelecionado==null) 
				return;			
		}else {
			// With exactly one candidate, that row is taken directly; with none, itnsUser.get(0)
			// throws IndexOutOfBoundsException.
			SelecionarPedidoItemController.itemSelecionado = itnsUser.get(0);
		}

		// The placeholder itemOrigem has no product id, so if the picker leaves it unchanged the
		// action ends here.
		if(SelecionarPedidoItemController.itemSelecionado.getId_produto()==null)
			return;
		
		// Plain items ask how many to cancel; scale items and Pizza or Montagem events are
		// cancelled whole in the else branch.
		if(!SelecionarPedidoItemController.itemSelecionado.getBalanca()&&!SelecionarPedidoItemController.itemSelecionado.getEvento().equals("Pizza")&&!SelecionarPedidoItemController.itemSelecionado.getEvento().equals("Montagem")) {
			BigDecimal qntCancelar=new BigDecimal(BigInteger.ZERO);

			// The cancellation row starts with zero quantity; cancelamentoDoIten fills in its
			// quantity, price and totals.
			Pedido_item pedido_item = new Pedido_item(SelecionarPedidoItemController.itemSelecionado.getId_produto(),qntCancelar,SessaoController.mesaCorrente,SessaoController.garconCorrente,pi.getId_pedido(),SessaoController.defaultDao.produtoService.getByID(SelecionarPedidoItemController.itemSelecionado.getId_produto(),new Produto()));

			// With one unit left, one is cancelled. With more, the user types an amount: null or
			// zero ends the action, and an amount up to what is left is used. A larger amount is
			// capped at what is left and confirmed: for 5 left and 8 typed, the prompt says 5 are
			// being removed. Declining asks again, with the same cap.
			if (SelecionarPedidoItemController.itemSelecionado.getQuantidade().doubleValue() == 1) {
				qntCancelar = BigDecimal.ONE;
			} else if (SelecionarPedidoItemController.itemSelecionado.getQuantidade().doubleValue() > 1) {
				BigDecimal quantidadeRemover = null;
				if (SelecionarPedidoItemController.itemSelecionado.getQuantidade().doubleValue() > 1) {
					quantidadeRemover = MetreMessage.dialogNumber("Quantos deseja excluir?",
							region);
					if (quantidadeRemover == null)
						return;
					
					if (quantidadeRemover.doubleValue() <= 0)
						return;
				} else {
					quantidadeRemover = new BigDecimal(1);
				}
				if (quantidadeRemover.doubleValue() <= SelecionarPedidoItemController.itemSelecionado.getQuantidade().doubleValue()) {
					qntCancelar = quantidadeRemover;
				} else if (quantidadeRemover.doubleValue() > SelecionarPedidoItemController.itemSelecionado.getQuantidade().doubleValue()) {
					qntCancelar = SelecionarPedidoItemController.itemSelecionado.getQuantidade();

					if (!MetreMessage.dialogConfirm("Exclusão",
							"Você esta removendo " + qntCancelar + " " + pi.getProduto()
									+ ". \n Você tem certeza?",
							region, iptProduto.getScene().getWindow())) {

					BigDecimal quantidadeRemover2 = MetreMessage.dialogNumber("Quantos deseja excluir?",
							region);
					if (quantidadeRemover2 == null || quantidadeRemover2.doubleValue() <= 0)
						return;


					if (quantidadeRemover2.doubleValue() > SelecionarPedidoItemController.itemSelecionado.getQuantidade().doubleValue()) {
						qntCancelar = SelecionarPedidoItemController.itemSelecionado.getQuantidade();
					} else {
						qntCancelar = quantidadeRemover2;
					}
					}
				}
			}
			// The in-memory source row is reduced by the amount before it is passed on.
			SelecionarPedidoItemController.itemSelecionado.setQuantidade(SelecionarPedidoItemController.itemSelecionado.getQuantidade().subtract(qntCancelar));

			// The responsible name moves from the table row to the source row and is cleared on
			// the table row.
			SelecionarPedidoItemController.itemSelecionado.setResponsavel_cancelamento(pi.getResponsavel_cancelamento());
			pi.setResponsavel_cancelamento(null);
			pedido_item.setId_usuario(SelecionarPedidoItemController.itemSelecionado.getId_usuario());
			SelecionarPedidoItemController.itemSelecionado.setId_usuario(SelecionarPedidoItemController.itemSelecionado.getId_usuario());
			
			// Only a positive amount produces a cancellation.
			if(qntCancelar.doubleValue() > 0)
				cancelamentoDoIten(qntCancelar, pedido_item,SelecionarPedidoItemController.itemSelecionado);
		}
		else {
			// Whole cancellation: the row's remaining quantity, quantity minus
			// quantidade_cancelada, is cancelled in one go. The cancellation row is built from the
			// selected table row's product.
			Pedido_item pedido_item = new Pedido_item(SelecionarPedidoItemController.itemSelecionado.getId_produto(),SelecionarPedidoItemController.itemSelecionado.getQuantidade(),SessaoController.mesaCorrente,SessaoController.garconCorrente,this.idTableProduto.getSelectionModel().getSelectedItem().getId_pedido(),SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(),new Produto()));

			if(SelecionarPedidoItemController.itemSelecionado.getBalanca())
				pedido_item.setBalanca(true);

			SelecionarPedidoItemController.itemSelecionado.setQuantidade(SelecionarPedidoItemController.itemSelecionado.getQuantidade().subtract(SelecionarPedidoItemController.itemSelecionado.getQuantidade_cancelada()));
			cancelamentoDoIten(SelecionarPedidoItemController.itemSelecionado.getQuantidade(), pedido_item,SelecionarPedidoItemController.itemSelecionado);
		}
		
		// Reloads the screen after either branch, including when the guard in cancelamentoDoIten
		// refused the cancellation.
		carregaDadosMesaCorrente();
	}

    /**
     * Writes a cancellation for qntCancelar units of pi as a new row with negative quantity and
     * total, linked back to pi. It then saves the row and, when configured, prints a cancellation
     * slip.
     */
    public void cancelamentoDoIten(BigDecimal qntCancelar, Pedido_item pedido_item, Pedido_item pi) {

        Pedido pedido;

        // The guard subtracts the cancelled amount (price x quantity) from the order total.
        pedido = SessaoController.defaultDao.pedidoDao.pedidoPorID(pi.getId_pedido());

        //Se o cancelamento for gerar o total do pedido ser menor que valor recebido
        if ((pedido.getTotal_pedido().subtract(pi.getPreco().multiply(qntCancelar))).doubleValue() < pedido.getValor_recebido().doubleValue()) {
            // For a total of 100.00, 90.00 received and a cancellation of 2 at 6.00, the new total
            // of 88.00 would fall below 90.00, so the cancellation is refused.
            MetreMessage.dialogAlert("Não é possível cancelar este item pois o total do pedido será menor que o valor recebido!", region, iptProduto.getScene().getWindow());
            return;
        }


        String motivo = "";
        try {
            //Verifica se o parâmetro do motivo obrigatório está sim e requer um valor para motivo
            if (SessaoController.parametroEmpresaLogado.getCancelar_item_requer_motivo()) {
                // When a reason is required, the prompt repeats until non-empty text is given;
                // dismissing returns null and asks again.
                motivo = MetreMessage.dialogText("Atenção", "Motivo do cancelamento!", region);
                while (motivo == null || motivo.isEmpty()) {
                    motivo = MetreMessage.dialogText("Atenção", "Informe o motivo cancelamento!", region);
                }
                if (motivo.length() == 0) {
                    motivo = "Motivo não informado! Burlou pelo fechamento de ALT+F4";
                }
            }

            // Negating turns 2 units at 6.00 into a row of -2 with a total of -12.00.
            qntCancelar = qntCancelar.negate();
            pedido_item.setQuantidade(qntCancelar);
            // Records the machine's IP and name on the cancellation row.
            pedido_item.setIp_registro(SessaoController.ipMaquina + " = " + OUtils.getNamePC());
            pedido_item.setMotivo_cancelamento(motivo);
            pedido_item.setDt_pedido(new Date());


            Produto prod = SessaoController.defaultDao.produtoService.getByID(pedido_item.getId_produto(), new Produto());
            pedido_item.setEvento(prod.getEvento());
            pedido_item.setTotal(pi.getPreco().multiply(qntCancelar));
            pedido_item.setId_usuario(pi.getId_usuario());
            // solicitante and cancelamento_origem both point to pi's id; diminuirItemRegistrado
            // reads solicitante to net the rows.
            pedido_item.setSolicitante(pi.getId_pedido_item().toString());
            pedido_item.setMensagem(pi.getMensagem());
            pedido_item.setSabores_pizza(pi.getSabores_pizza());
            pedido_item.setTransferido(pi.getTransferido());
            pedido_item.setTransferencia_origem(pi.getTransferencia_origem());
            pedido_item.setTransferencia_destino(pi.getTransferencia_destino());
            pedido_item.setPreco(pi.getPreco());
            pedido_item.setCancelamento_origem(pi.getId_pedido_item());
            pedido_item.setBalanca(pi.getBalanca());
            pedido_item.setSabores_pizza(pi.getSabores_pizza());
            pedido_item.setResponsavel_cancelamento(pi.getResponsavel_cancelamento());
            pedido_item.setItem_promocional(pi.getItem_promocional());
            pi.setResponsavel_cancelamento(null);


            // The fee follows the same no-fee range rule. Outside the range, a negative total
            // gives a negative fee, truncated toward zero: -12.00 at 10% gives -1.20, and -12.05
            // also gives -1.20.
            if (Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                    && Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa()) {
                SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
                pedido_item.setIncide_taxa_servico(false);
                pedido_item.setTaxa_servico_valor(BigDecimal.ZERO);
            } else {

                pedido_item.setIncide_taxa_servico(SessaoController.defaultDao.produtoDao.isIncideTaxaServico(pedido_item.getId_produto()));

                if (pedido_item.getIncide_taxa_servico()) {
                    if (SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0) {
                        pedido_item.setTaxa_servico_valor(pedido_item.getTotal().multiply(SessaoController.pedidoCorrente.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.DOWN));
                    } else {
                        pedido_item.setTaxa_servico_valor(BigDecimal.ZERO);
                    }

                } else {
                    pedido_item.setTaxa_servico_valor(BigDecimal.ZERO);
                }
            }


            // For scale items the source row is merged as well, carrying the quantity the caller
            // already reduced.
            if (pedido_item.getBalanca()) {
                //identifica se é balanca ou quantidade para atualizar o pedido item
                SessaoController.defaultDao.pedidoItemService.mergenoreturn(pi);
            }

            if (SessaoController.parametroEmpresaLogado.getImprimir_ao_cancelar()) {
                // The slip receives the amount as a positive number.
                imprimirAoCancelar(pi, qntCancelar.negate());
            }
            // The table is reduced to the cancellation row plus any pending rows, and
            // registrarContaCancelamento then saves them.
            itensData.removeAll(itensData.filtered(pe -> pe.getSituacao().equals("Registrado")).stream().collect(Collectors.toList()));
            itensData.add(pedido_item);
            removeLabels();
            idTableProduto.scrollTo(pedido_item);
            bntRegistrar.setDisable(false);
            registrarContaCancelamento();
            bntRegistrar.setDisable(true);
        } catch (IOException e) {
            LogUtils.error(e);
        }
    }

    /**
     * Prints one cancellation slip for the item on its product's destination printer. Any
     * exception only prints a console line; nothing reaches the user.
     */
    public void imprimirAoCancelar(Pedido_item pedido_item, BigDecimal qntCancelar) {
        try {
            List<Pedido_item> pedidoItens = new ArrayList<>();
            pedidoItens.add(pedido_item);
            List<Pedido_Impressao> itensImpressao = new ArrayList<>();
            Produto prodTemp = null;
            for (Pedido_item item : pedidoItens) {
                prodTemp = SessaoController.defaultDao.produtoService.getByID(item.getId_produto(), new Produto());
                // The slip row carries the description, the amount, the destination, an empty
                // message and the secondary destination, which this method does not print to.
                Pedido_Impressao itemImpressao = new Pedido_Impressao(prodTemp.getDescricao(), qntCancelar,
                        prodTemp.getImpressao_destino(), "", null, prodTemp.getImpressora_secundaria());
                itensImpressao.add(itemImpressao);
            }
            Map parametros = null;
            for (Pedido_Impressao itemImpressao : itensImpressao) {
                parametros = new HashMap<>();
                parametros.put("pMesa", SessaoController.mesaCorrente.getNumero_mesa());
                parametros.put("pComanda", "");
                parametros.put("pAtendente", SessaoController.garconCorrente.getNome());
                Impressora impre = OUtils.procurarImpressora(itemImpressao.getDestino());
                String printerCur = itemImpressao.getDestino();
                impre = OUtils.procurarImpressora(printerCur);
                //Impressora do tipo "1" recebe o comprovante em texto
                if ("1".equals(impre.getTipo())) {
                    // Text receipts put the quantity left-aligned in six columns and the product
                    // in 25. Quantity 2 for Suco prints as 2 and five spaces, then Suco.
                    String format = "%1$-6s %2$-25s\n";
                    StringBuilder sb = new StringBuilder();
                    sb.append("------------------------------------------").append("\n");
                    sb.append("----------CANCELAMENTO DE PEDIDO----------\n");
                    sb.append("------------------------------------------").append("\n");
                    itensImpressao.forEach(pp -> {
                        sb.append(String.format(format, pp.getQuantidade(), pp.getProduto()));
                        if (pp.getMensagem().length() > 0) {
                            sb.append(" ").append(pp.getMensagem()).append("\n");
                        }
                    });
                    sb.append("------------------------------------------").append("\n");
                    sb.append("----------CANCELAMENTO DE PEDIDO----------\n");
                    sb.append("------------------------------------------").append("\n");
                    ComprovantesFactory.comprovantePedido(sb.toString(), SessaoController.mesaCorrente.getNumero_mesa(),
                            impre.getImpressora(), "Conta", SessaoController.mesaCorrente.getNumero_mesa());
                    continue;
                }
                // Other printer types get the Jasper report IMPRESSAO_PEDIDO_CANCELADO with the
                // table and waiter.
                RelatorioUtil.imprimirDireto(parametros, itensImpressao, impre.getImpressora(), "IMPRESSAO_PEDIDO_CANCELADO");
            }
        } catch (Exception e) {
            System.out.println("ERRO AO IMPRIMIR O PEDIDO CANCELADO");
        }
    }

    /**
     * Net quantity of a product over every row on screen. Positive rows add, negative rows
     * (cancellations) subtract, and zero rows are ignored, so rows of 2, 1 and -1 give 2.
     */
    public BigDecimal quantidadeRestante(Pedido_item pi) {
        BigDecimal totalCancelado = new BigDecimal(BigInteger.ZERO);
        BigDecimal totalPedido = new BigDecimal(BigInteger.ZERO);
        for (Pedido_item item : itensData) {
            if (item.getId_produto().equals(pi.getId_produto()) && item.getQuantidade().doubleValue() < 0) {
                totalCancelado = totalCancelado.add(item.getQuantidade());
            }
            if (item.getId_produto().equals(pi.getId_produto()) && item.getQuantidade().doubleValue() > 0) {
                totalPedido = totalPedido.add(item.getQuantidade());
            }
        }
        return totalPedido.add(totalCancelado);
    }

    @FXML
    private void abreMenuFiscal(ActionEvent event) throws IOException {
        Modulo.toMenuFiscal();
    }

    @FXML
    private void receberConta(ActionEvent event) throws IOException, PrinterException {
        try {
            // When closing is forced before receiving, the account values are reprocessed first
            // and the table must be in Recebendo. Exceptions are only printed.
            if (SessaoController.parametroEmpresaLogado.getForcar_fechamento_conta_receber()) {
                SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(SessaoController.mesaCorrente, SessaoController.pedidoCorrente);
                if (SessaoController.mesaCorrente.getSituacao().equals("Recebendo")) {
                    receberConta();
                } else {
                    MetreMessage.dialogAlert("Feche a conta primeiramente!", region, iptProduto.getScene().getWindow());
                }
            } else {
                receberConta();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Opens the payment screen for the current order on CAIXA terminals. Before that it warns
     * about NFC-e notes held in contingency and refuses when unsaved rows exist.
     */
    public void receberConta() {
        try {
            if (!SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
                return;
            }

            if (SessaoController.tipoSistema.equals("Homologação")) {
                // In Homologação, located orders (num_pedido set) are refused here.
                if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                    MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                    return;
                }
            }
            if (SessaoController.parametroNFCE != null) {
                if (SessaoController.tipoSistema.equalsIgnoreCase("Produção") && SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
                    // Counts notes in contingency whose contingency time lies more than 17 whole
                    // hours in the past. TIMESTAMPDIFF from now to that time is negative, so a
                    // note from 20 hours ago gives -20 and is counted.
                    int qntNotasPendentes = SessaoController.defaultDao.caixaService.CustomQueryListInteger("select TIMESTAMPDIFF(hour,now(),n.data_contigencia) restante " +
                                    " from nota_saida n where n.situacao = 'Em Contigência' having restante < -17")
                            .size();
                    if (qntNotasPendentes > 0) {
                        MetreMessage.dialogAlert("Você tem " + qntNotasPendentes + " NFC-e(s) aguardando transmissão!\n\n" +
                                        "Após 24 Horas da emissão e se não forem transmitidas está passível a multas pela receita federal e não resposabilizadas pela Exemplo Software.",
                                region,iptProduto.getScene().getWindow());

                        // The user may open the emitted-notes window with transmitir set; the
                        // payment flow continues afterwards either way.
                        if (MetreMessage.dialogConfirm("Atenção!!!", "Deseja fazer a transmissão destas notas pendentes?", region, iptProduto.getScene().getWindow())) {
                            NFCeEmitidasController.transmitir = true;
                            Modulo.novaJanelaAnchorDecoratedMax(getClass().getResource("/fxml/NFCeEmitidasFXML.fxml"), iptProduto.getScene().getWindow());
                        }
                    }
                }
            }

            try {
                // itensTemporarios is reset before validaPedidoPendente appends pending rows to
                // it, and any pending row stops the handoff with an alert.
                SessaoController.itensTemporarios = new ArrayList<>();
                if (!validaPedidoPendente()) {
                    removerListener();
                    Modulo.toFechamentoConta();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.error(e);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void fecharConta(ActionEvent event) {
        // The close button uses the same gate as F10 when SessaoController.ecf is set.
        if (SessaoController.ecf == null) {
            fecharContaComanda();
        } else {
            if (FiscalUtil.validaECFLivre()) {
                fecharContaComanda();
            }
        }
    }

    /**
     * Moves the order to Recebendo. It refuses with pending rows, takes the number of people,
     * recalculates couvert, merges, reprocesses values, and hands a fresh copy to fechamentoMesa.
     */
    public void fecharContaComanda() {
        if (verificaPedidoPendente()) {
            return;
        }
        if (SessaoController.tipoSistema.equals("Homologação")) {
            if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }
        Mesa mesa = SessaoController.mesaCorrente;
        Pedido p = new Pedido();
        // The order is read again through the table's pedido_corrente instead of being taken from
        // the session.
        p = SessaoController.defaultDao.pedidoService.getByID(mesa.getPedido_corrente(), new Pedido());
        BigDecimal numPessoas;
        // When the people count is required, a dialog proposes the stored value and null aborts;
        // otherwise the stored value is used, or 1 when missing. intValueExact throws
        // ArithmeticException for a fractional count such as 2.5.
        if (SessaoController.parametroLogado.getRequer_numero_pessoas_fechar_mesa()) {
            numPessoas = Mensagem.mensagemInformacaoNumber("Nº de Pessoas!", p.getNumero_pessoas(), btnBuscarProduto.getScene(), region);
            if (numPessoas == null) {
                return;
            }

        } else {
            if (p.getNumero_pessoas() == null) {
                numPessoas = new BigDecimal(BigInteger.ONE);
            } else {
                numPessoas = new BigDecimal(p.getNumero_pessoas());
            }
        }
        p.setNumero_pessoas(numPessoas.intValueExact());
        SessaoController.defaultDao.pedidoDao.setarValorCouvertFechamentoConta(p);
        // The state is saved as Recebendo before preProcessarValoresConta runs.
        p.setSitucao(PedidoStatus.Recebendo.getStatus());
        SessaoController.defaultDao.pedidoService.mergenoreturn(p);
        try {
            SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(mesa, p);
            fechamentoMesa(SessaoController.defaultDao.pedidoService.getByID(p.getId_pedido(), new Pedido()), SessaoController.mesaCorrente);
        } catch (IOException e) {
            Mensagem.mensagemErro("Não foi encontrado o arquivo do relatorio de fechamento de conta!");
            LogUtils.error(e);
        }

    }

    /**
     * Returns true, with an alert, when any row is still in situation Pedido.
     */
    public boolean verificaPedidoPendente() {
        if (itensData.filtered(p -> p.getSituacao().equals("Pedido")).size() > 0) {
            MetreMessage.dialogAlert("Pedido Pendente!!!\nRegistre-o ou remova-o para prosseguir!", region, iptProduto.getScene().getWindow());
            return true;
        }
        return false;
    }

    /**
     * Chooses how to close from the order total, the number of item rows and the sum of their
     * totals. It then either returns to the tables or stays here with the account shown as closed.
     */
    public void fechamentoMesa(Pedido pedido, Mesa mesa) throws IOException {

        // This local service on the homologação connection is used only to clear num_pedido in
        // validarSituacaoPedido.
        SqlMap<Pedido> pedidoService = new SqlMap<>(new Pedido(), SessaoController.getConHomologacao(),
                Conexao.getSql2oHomologacao());
        Integer qntdProdutos = SessaoController.defaultDao.pedidoItemService.CustomQueryInteger("select count(*) from pedido_item where id_pedido = " + pedido.getId_pedido());
        BigDecimal totalProdutos = SessaoController.defaultDao.pedidoItemService.CustomQueryBigdecimal("select coalesce(sum(total), 0) total from pedido_item where id_pedido = " + pedido.getId_pedido());
        // Normal close: a positive total with items prints the account and marks the table closed.
        if (pedido.getTotal_pedido().doubleValue() > 0 && qntdProdutos.intValue() > 0) {
            //FECHAMENTO DA CONTA
            processamentoFecharConta(pedido, mesa);
            pedido.setSitucao(PedidoStatus.Recebendo.getStatus());
            //Caso tenha valor mas não tenha produtos tem que pegar o valor couvert  e considerar apenas ele.

        } else if ((pedido.getTotal_pedido().doubleValue() > 0 && qntdProdutos.intValue() == 0) || (totalProdutos.doubleValue() == 0) && (pedido.getTotal_pedido().doubleValue() > 0)) {
            // This case covers a positive total with no item rows, or item totals that sum to zero
            // while the total is positive, so the order holds only couvert. It is zeroed and
            // finalized, the table is freed and the tables screen opens.
            System.out.println("2");
            if (validarSituacaoPedido(pedido, pedidoService)) {
                return;
            }
            MetreMessage.dialogAlert("Este pedido tem somente couvert.\nSerá liberado a mesa e o pedido encerrado sem valores!", region, iptProduto.getScene().getWindow());
            pedido.setTotal_pedido(BigDecimal.ZERO);
            LogUtils.info("Zero o total do pedido no fechamento de conta pq não houve nenhum lançamento na conta");

            pedido.setSitucao(PedidoStatus.Finalizado.getStatus());
            pedido.setDt_fechamento(new Date());
            SessaoController.defaultDao.mesaDao.finalizarConta(mesa);
            SessaoController.defaultDao.pedidoService.mergenoreturn(pedido);
            Modulo.toMesa2();
        } else if (pedido.getTotal_pedido().doubleValue() <= 0 && pedido.getValor_recebido().doubleValue() > 0) {
            // A total at or below zero with money received cannot be closed until the payments are
            // reversed.
            MetreMessage.dialogAlert("A conta possui total zerado.\nPorém foram recebidos alguns valores!\n\n" +
                    "Provavelmente você cancelou o itens!\n" +
                    "Adicione outros e cancele os recebimentos \n" +
                    "para que possa estar encerrando-a!", region, iptProduto.getScene().getWindow());
            return;

        } else if (pedido.getTotal_pedido().doubleValue() == 0 && pedido.getValor_recebido().doubleValue() == 0 && (totalProdutos.doubleValue() == 0)) {
            // With everything at zero nothing was ever charged, so the order is finalized, the
            // table freed and the session cleared.
            if (validarSituacaoPedido(pedido, pedidoService)) {
                return;
            }
            pedido.setTotal_pedido(BigDecimal.ZERO);
            LogUtils.info("Pedido " + pedido.getId_pedido() + " finalizado pois não houve lançamentos e foi pedido o pre-fechamento");
            pedido.setDt_fechamento(new Date());
            pedido.setSitucao(PedidoStatus.Finalizado.getStatus());
            SessaoController.defaultDao.pedidoService.mergenoreturn(pedido);
            SessaoController.defaultDao.mesaDao.finalizarConta(mesa);
            SessaoController.pedidoCorrente = null;
            SessaoController.mesaCorrente = null;
            Modulo.toMesa2();
        }

        // After the cases above, the terminal setting decides between the tables screen and a
        // reload of this one with the Reabrir caption.
        if (SessaoController.parametroLogado.getRedirecionaMesasAposFechamento()) {
            Modulo.toMesa2();
        } else {
            lblPreFechamento.setText("Reabrir Conta");
            carregaDadosMesaCorrente();
        }
        validaGridProdutos();
        validaGridGrupoAtendimento();
    }

    private boolean validarSituacaoPedido(Pedido pedido, SqlMap<Pedido> pedidoService) {
        // Refuses when any amount was received. Otherwise, when num_pedido is set, clears
        // num_pedido on the pedido row whose id_pedido equals that value.
        if (pedido.getValor_recebido().doubleValue() > 0) {
            MetreMessage.dialogAlert("Este pedido tem valores adiantados.\nEstorne-os primeiramente!", region, iptProduto.getScene().getWindow());
            return true;
        }
        if (pedido.getNum_pedido() != null) {
            pedidoService.CustomMerge("update pedido p set p.num_pedido = null where p.id_pedido = " + pedido.getNum_pedido());
        }
        return false;
    }

    private void atualizarComandasNaMesa(Mesa mesa, Pedido pedido) {
        int indiceRemover = 0;
        List<String> ss = OUtils.delimitar(mesa.getComandas(), ",");
        for (String s : ss) {
            if (s.equals(pedido.getNumero_comanda())) {
                break;
            }
            indiceRemover++;
        }
        ss.remove(indiceRemover);
        StringBuilder sb = new StringBuilder();
        if(ss.size() > 1) {
            for (String s : ss) {
                sb.append(s).append(",");
            }
            mesa.setComandas(sb.substring(0, sb.length() - 1));
        } else if (ss.size() == 1){
            sb.append(ss.get(0));
            mesa.setComandas(sb.toString());
        }else {
            mesa.setComandas(null);
        }

        sb = null;
    }

    /**
     * Prints the account, or, when SessaoController.ecf is set, emits the conference report and
     * merges the order it returns. It then closes the table through mesaDao whatever the printing
     * outcome.
     */
    private void processamentoFecharConta(Pedido p, Mesa mesa) {
        if (SessaoController.ecf == null) {
            try {
                // Print errors map to specific messages for the printer, a missing report file and
                // Jasper failures.
                SessaoController.defaultDao.pedidoDao.imprimirConta(p, mesa,itensData);
            } catch (PrinterException e) {
                LogUtils.error(e);
                Mensagem.mensagemErro("Erro com a impressora! \n"
                    + " Faça uma impressao de testes direto em:\n"
                    + " Gerenciador de impressoras > Propriedades da Impressora > Imprimir Pagina de Teste \n"
                    + "\nCaso não funcione entre em contato com o suporte!");
            } catch (IOException e) {
                LogUtils.error(e);
                Mensagem.mensagemErro("Não foi encontrado o arquivo do relatorio de fechamento de conta!");
            } catch (JRException e) {
                LogUtils.error(e);
                Mensagem.mensagemErro("Erro inesperado com o jasper! Entre em contato com o suporte!");
            }
        } else {
            try {
                FiscalUtil fu = new FiscalUtil();
                p = fu.emitirRelatorioGerencialConferenciaDeMesa(p);
                SessaoController.defaultDao.pedidoService.mergenoreturn(p);
            } catch (Exception e) {
                LogUtils.error(e);
                Mensagem.mensagemErro("Erro ao emitir o relatório gerencial de conferência de mesa!");
            }
        }
        // The table is closed even when printing failed.
        SessaoController.defaultDao.mesaDao.fecharConta(mesa);
        if (SessaoController.parametroLogado.getRedirecionaMesasAposFechamento()) {
            Modulo.toMesa2();
        } else {
            lblPreFechamento.setText("Reabrir Conta");
            desabilitarBotoesSelecaoProduto();
        }
        // Shortcuts are dropped in both outcomes.
        removerListener();

    }


    @FXML
    private void consultarConta(ActionEvent event) throws PrinterException, IOException {
        consultarConta();
    }

    public void consultarConta() {
        try {
            // The account window is placed at the product grid's screen position and sized like
            // ancRight. Any error is ignored; localToScreen returns null when the grid is not
            // showing, which would fail here.
            Bounds bounds = vGridNovosProdutos.getBoundsInLocal();
            Bounds screenBounds = vGridNovosProdutos.localToScreen(bounds);
            int x = (int) screenBounds.getMinX();
            int y = (int) screenBounds.getMinY();
            Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ConsultarContaFXML.fxml"), iptProduto.getScene().getWindow(),
                x, y,
                ancRight.getWidth(),
                ancRight.getHeight(),region);
        } catch (Exception ignored) {
        }
    }

    @FXML
    private void atalhoProduto(KeyEvent event) {
        // Key handling for the product field. Function keys mirror the buttons and act only while
        // the matching button is enabled.
        switch (event.getCode()) {
            case ENTER: {
                // Located accounts refuse new items.
                if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                    MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada.", this.region, this.iptProduto.getScene().getWindow());
                    return;
                }
                if (SessaoController.tipoSistema.equals("Homologação")
                   && SessaoController.pedidoCorrente.getNum_pedido() != null) {
                    MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", this.region, this.iptProduto.getScene().getWindow());
                    return;
                }
                String valor = iptProduto.getText().trim();
                if (valor == null) {
                    buscaProdutos();
                    break;
                }
                try {
                    // Text accepted by Util.isNaN is treated as a code. If it starts with
                    // dv_balanca (set to 2 when missing) and is at least 8 characters long, it is
                    // a scale barcode; otherwise it is an internal code. Other text opens the
                    // search window with that text. Any exception reports the product as not
                    // found.
                    if (Util.isNaN(valor)) {
                        if (SessaoController.parametroEmpresaLogado.getDv_balanca() == null) {
                            SessaoController.parametroEmpresaLogado.setDv_balanca("2");
                        }
                        if ((valor.startsWith(SessaoController.parametroEmpresaLogado.getDv_balanca())) && (valor.length() >= 8)) {
                            criarPedidoPorConsultaCodigoBarras();
                        } else {
                            consultaProdutoPorCodigo();
                        }
                    } else {
                        buscaProdutos(iptProduto.getText());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MetreMessage.dialogAlert("Produto não encontrado!", this.region, this.iptProduto.getScene().getWindow());

                    iptProduto.selectAll();
                }
                break;
            }
            case F1: {
                if (!bntRegistrar.isDisable()) {
                    registrarPedidoAtalho();
                }
                break;
            }
            case F10: {
                if (!btnFecharConta.isDisable()) {
                    fechaContaReabrirConta();
                }
                break;
            }
            case F6: {
                event.consume();
                if (!btnConsultarConta.isDisable()) {
                    consultarConta();
                }
                break;
            }
            case F9: {
                if (!SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
                    break;
                }
                if (!btnReceber.isDisable()) {
                    if (SessaoController.parametroEmpresaLogado.getForcar_fechamento_conta_receber()) {
                        if (SessaoController.mesaCorrente.getSituacao().equals("Recebendo")) {
                            receberConta();
                        } else {
                            MetreMessage.dialogAlert("Faça o fechamento da conta primeiramente!",
                                    this.region, this.iptProduto.getScene().getWindow());
                            break;
                        }
                    } else {
                        receberConta();
                    }
                }
                break;
            }
            case ESCAPE: {
                // ESCAPE abandons the table: the session order and table are cleared and the
                // tables screen opens.
                SessaoController.pedidoCorrente = null;
                SessaoController.mesaCorrente = null;
                Modulo.toMesa2();
            }
            // ESCAPE falls through to default
            default:
                // Ctrl+R opens the message window while Recado is enabled, and Ctrl+T opens
                // transfers.
                if (event.isControlDown() && event.getCode() == KeyCode.R) {
                    if (!btnRecado.isDisable()) {
                        darRecado();
                    }
                } else if (event.isControlDown() && event.getCode() == KeyCode.T) {
                    abreJanelaTransferencias(new ActionEvent());
                }
                break;
            case ADD:
                // Keypad plus and minus act on the selected row and strip their sign from the
                // product field.
                adicionarQuantidade();
                iptProduto.setText(iptProduto.getText().replace("+", ""));
                break;
            case SUBTRACT:
                diminuirQuantidade();
                iptProduto.setText(iptProduto.getText().replace("-", ""));
                break;
            case UP: {
                int indice = (idTableProduto.getSelectionModel().getSelectedIndex());
                if (indice > 0) {
                    idTableProduto.getSelectionModel().select(indice - 1);
                    idTableProduto.scrollTo(idTableProduto.getSelectionModel().getSelectedIndex());
                }

            }
            break;
            case DOWN: {
                int indice = (idTableProduto.getSelectionModel().getSelectedIndex());
                if (indice < idTableProduto.getItems().size() - 1) {
                    idTableProduto.getSelectionModel().select(indice + 1);
                    idTableProduto.scrollTo(idTableProduto.getSelectionModel().getSelectedIndex());
                }
            }
            break;
            case F12:
                // F12 opens the cash menu while its button is enabled.
                if (!btnCaixa.isDisable()) {
                    abrirMenuCaixa();
                }
                break;
        }

    }

    /**
     * Reads a scale barcode. Character 0 is the prefix, the next digitosCodigo characters are the
     * internal code, and the following digitosPeso characters the weight or value. With 4 code and
     * 5 weight digits, posicaoFimCodigo is 5 and posicaoFimPeso 10, so 2012301500 yields code
     * 0123, read as 123.
     */
    public void criarPedidoPorConsultaCodigoBarras() throws NumberFormatException {
        Integer digitosCodigo = SessaoController.parametroEmpresaLogado.getQuantidade_digito_codigo_balanca();
        Integer digitosPeso = SessaoController.parametroEmpresaLogado.getQuantidade_digito_peso_balanca();
        BigDecimal quantidade = BigDecimal.ZERO;
        Integer posicaoFimCodigo = digitosCodigo + 1;
        Integer posicaoFimPeso = posicaoFimCodigo + digitosPeso;

        String codBarra = iptProduto.getText();
        String codigo = codBarra.substring(1, posicaoFimCodigo);
        Integer cod = Integer.parseInt(codigo);

        Produto produto = SessaoController.defaultDao.produtoDao.getByCodigoInterno(cod.toString());
        Unidade und = SessaoController.defaultDao.unidadeService.getByID(produto.getId_unidade_saida(), new Unidade());

        // For a unit that is neither Kg nor gr and a product without fractional sale, the quantity
        // starts one character later, at posicaoFimCodigo + 1. In the example, characters 6 to 9
        // give 1500.
        if (!und.getNome().equalsIgnoreCase("Kg") &&
                (!und.getNome().equalsIgnoreCase("gr") &&
                        (!Boolean.TRUE.equals(produto.getPermite_venda_fracionada())))) {
            String qnt = codBarra.substring(posicaoFimCodigo + 1, posicaoFimPeso);
            Integer qntInteiro = Integer.parseInt(qnt);
            iptQntProd.setText(qntInteiro.toString());
            quantidade = new BigDecimal(qntInteiro);

        } else {
            // Weighed products read characters 5 to 9 and convert them with formataQtdeBalanca. In
            // value mode, the amount is divided by the price to two decimals, HALF_UP, so 15.00 at
            // 10.00 per unit gives 1.50.
            String qnt = codBarra.substring(posicaoFimCodigo, posicaoFimPeso);
            quantidade = formataQtdeBalanca(produto, qnt);

            iptProduto.setText(cod.toString());
            if (SessaoController.parametroEmpresaLogado.getForma_captura_balanca().equals("0")) { //Captura o Peso
                iptQntProd.setText(quantidade.toString());
            } else { //Captura o Total
                BigDecimal preco = produto.getPreco();
                quantidade = quantidade.divide(preco, 2, RoundingMode.HALF_UP);
                iptQntProd.setText(quantidade.toString());
            }
        }
        // The product and quantity go to criarPedido(Produto, BigDecimal), which commits the item
        // at once.
        consultaProdutoPorCodigoBalanca(produto, quantidade);
    }

    /**
     * Fractional products get the decimal point before the last quantidade_casas_decimais_balanca
     * digits, so 01500 with 3 decimals gives 1.500. Other products read the digits as a whole
     * number, so 01500 gives 1500.
     */
    private BigDecimal formataQtdeBalanca(Produto prod, String qnt) {
        if (Boolean.TRUE.equals(prod.getPermite_venda_fracionada())) {
            String inteiro = qnt.substring(0, qnt.length() - SessaoController.parametroEmpresaLogado.getQuantidade_casas_decimais_balanca());
            String decimais = qnt.substring(inteiro.length(), qnt.length());
            return new BigDecimal(inteiro + "." + decimais);
        }
        return new BigDecimal(Integer.parseInt(qnt));
    }

    /**
     * An empty field opens the search. Otherwise the trimmed text is looked up as an internal
     * code; a miss, or a NullPointerException while creating the item, shows not found and clears
     * the field.
     */
    private void consultaProdutoPorCodigo() throws NumberFormatException {
        if (!iptProduto.getText().isEmpty()) {
            String codigo = iptProduto.getText().trim();

            Produto produto = SessaoController.defaultDao.produtoDao
                    .getByCodigoInterno(codigo);
            if (produto != null) {

                try {
                    criarPedido(produto);
                } catch (NullPointerException e) {
                    LogUtils.error(e);
                    MetreMessage.dialogAlert("Produto não encontrado"
                            , this.region, this.iptProduto.getScene().getWindow());
                    iptProduto.setText("");
                }
            } else {
                MetreMessage.dialogAlert("Produto não encontrado"
                        , this.region, this.iptProduto.getScene().getWindow());
                iptProduto.setText("");
            }
        } else {
            buscaProdutos();
        }
    }

    private void consultaProdutoPorCodigoBalanca(Produto produto, BigDecimal qnt) throws NumberFormatException {
        if (produto != null) {

            try {
                // The quantity is rounded to three places, HALF_UP, so 1.2345 becomes 1.235.
                criarPedido(produto, qnt.setScale(3, RoundingMode.HALF_UP));
            } catch (NullPointerException e) {
                LogUtils.error(e);
                MetreMessage.dialogAlert("Produto não encontrado"
                        , this.region, this.iptProduto.getScene().getWindow());
                iptProduto.setText("");
            }
        } else {
            MetreMessage.dialogAlert("Produto não encontrado"
                    , this.region, this.iptProduto.getScene().getWindow());
            iptProduto.setText("");
        }
    }

    /**
     * Prepares pedido_temporario for a product with quantity 1, reading the scale for scale
     * products, and fills the entry fields. Only products read from the scale are committed
     * immediately.
     */
    public void criarPedido(Produto p) {
        String tipoInputQnt = "";
        if (p != null) {
            SessaoController.pedido_temporario = new Pedido_item();
            Pedido_item item = new Pedido_item(p, BigDecimal.ONE,
                    SessaoController.mesaCorrente,
                    SessaoController.garconCorrente,
                    SessaoController.mesaCorrente.getPedido_corrente());
            // The message starts blank, so the later checks that call length() on it have a string
            // to read.
            item.setMensagem("");


            // The no-fee range rule and fee formula match the other entry paths.
            if (Integer.parseInt(
                    SessaoController.mesaCorrente.getNumero_mesa()) >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                    && Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa() ) {
                SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
                item.setIncide_taxa_servico(false);
                item.setTaxa_servico_valor(BigDecimal.ZERO);
            } else {
                item.setIncide_taxa_servico(p.getIncide_taxa_servico());

                if (item.getIncide_taxa_servico() && SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0) {
                    item.setTaxa_servico_valor(
                            item.getTotal().multiply(SessaoController.pedidoCorrente.getTaxa_servico())
                                    .divide(new BigDecimal(100), 2, RoundingMode.DOWN));
                } else {
                    item.setTaxa_servico_valor(BigDecimal.ZERO);
                }
            }

            if (p.getBalanca()) {
                tipoInputQnt = "FRACIONADA";
                try {
                    // The scale opens with the session's scale settings and the product's
                    // balanca_pesagem. A null reading cancels the entry and clears the fields. A
                    // failure shows an alert and asks for the weight by hand, which then goes
                    // through OUtils.trataPesoGramatura.
                    Balanca balanca = new Balanca(SessaoController.iniBalancas, p.getBalanca_pesagem());
                    String peso = balanca.getPesoBalcao(p, "B",this.region);
                    balanca.close();
                    item.setBalanca(true);
                    if (peso == null) {
                        iptProduto.setText("");
                        iptQntProd.setText("");
                        Platform.runLater(() -> iptProduto.requestFocus());
                        return;
                    } else {
                        item.setQuantidade(new BigDecimal(peso));
                    }

                } catch (Exception e) {
                    LogUtils.error(e);
                    item.setBalanca(true);
                    MetreMessage.dialogAlert("Balança mal configurada ou problemas nos cabos!"
                            , this.region, this.iptProduto.getScene().getWindow());
                    item.setQuantidade(OUtils.trataPesoGramatura(Mensagem.mensagemInformacaoNumber("Informe o peso manualmente!", this.iptProduto.getScene(),region)));
                }


            } else if (Boolean.TRUE.equals(p.getPermite_venda_fracionada())) {
                // Fractional products are flagged as scale items without reading the scale.
                tipoInputQnt = "FRACIONADA";
                item.setBalanca(true);
            } else {
                tipoInputQnt = "NORMAL";
                item.setBalanca(false);
            }

            // Cost uses custo_medio when present and positive, and custo otherwise.
            BigDecimal custo = (p.getCusto_medio() != null)
                    ? (p.getCusto_medio().doubleValue() <= 0)
                    ? p.getCusto() : p.getCusto_medio() : p.getCusto();

            item.setCusto(custo);

            iptProduto.setText(p.getDescricao());
            if (tipoInputQnt.equals("FRACIONADA")) {
                // Fractional quantities pass through trataSeProdutoBalanca, which rescales large
                // whole readings; other products start at 1.
                iptQntProd.setText(trataSeProdutoBalanca(p, item.getQuantidade()).toString());
            } else {
                iptQntProd.setText("1");
            }

            SessaoController.pedido_temporario = item;
            iptQntProd.requestFocus();
            Platform.runLater(() -> iptQntProd.selectAll());
            btnOK.setDisable(false);
            // Only products read from the scale go straight to lancaItem; the rest wait for Enter
            // or OK.
            if (tipoInputQnt.equals("FRACIONADA") && p.getBalanca()) {
                lancarItemBtn(new ActionEvent());
            }
        }
    }

    /**
     * Same preparation with a given quantity, used for scale barcodes. A zero quantity on a scale
     * product reads the scale instead. The item always ends up flagged as a scale item and is
     * committed at once by firing OK.
     */
    public void criarPedido(Produto produto, BigDecimal qnt) {

        if (produto != null) {
            SessaoController.pedido_temporario = new Pedido_item();
            Pedido_item item = new Pedido_item(produto, qnt, SessaoController.mesaCorrente,
                    SessaoController.garconCorrente,
                    SessaoController.mesaCorrente.getPedido_corrente());

            if (Integer.parseInt(
                    SessaoController.mesaCorrente.getNumero_mesa()) >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                    && Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa() ) {
                SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
                item.setIncide_taxa_servico(false);
                item.setTaxa_servico_valor(BigDecimal.ZERO);
            } else {
                item.setIncide_taxa_servico(produto.getIncide_taxa_servico());

                if (item.getIncide_taxa_servico() && SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0) {
                    item.setTaxa_servico_valor(item.getTotal()
                            .multiply(SessaoController.pedidoCorrente.getTaxa_servico())
                            .divide(new BigDecimal(100), 2, RoundingMode.DOWN));
                } else {
                    item.setTaxa_servico_valor(BigDecimal.ZERO);
                }
            }
            if (produto.getBalanca() && qnt.doubleValue() == 0) {
                try {
                    Balanca balanca = new Balanca(SessaoController.iniBalancas, produto.getBalanca_pesagem());
                    String peso = balanca.getPesoBalcao(produto, "B",this.region);
                    item.setBalanca(true);
                    item.setQuantidade(new BigDecimal(peso));
                } catch (Exception e) {
                    LogUtils.error(e);
                    item.setBalanca(true);
                    MetreMessage.dialogAlert("Balança mal configurada ou problemas nos cabos!"
                            , this.region, this.iptProduto.getScene().getWindow());
                    item.setBalanca(true);
                    item.setQuantidade(OUtils.trataPesoGramatura(Mensagem.mensagemInformacaoNumber("Informe o peso manualmente!", this.iptProduto.getScene(), region)));
                }

            }
            iptProduto.setText(produto.getDescricao());
            SessaoController.pedido_temporario = item;
            item.setBalanca(Boolean.TRUE);
            iptQntProd.setText(item.getQuantidade().toString());
            iptQntProd.requestFocus();
            Platform.runLater(() -> iptQntProd.selectAll());
            btnOK.setDisable(false);
            // Firing OK runs lancarItemBtn, so the stock and quantity checks still apply.
            btnOK.fire();

        }
    }


    /**
     * Adds a quantity-1 row straight into itensData as an unsaved item, bypassing the entry
     * fields, lancaItem and its stock check.
     */
    public void
    lancarDiretamenteNaTabela(Produto produto) {
        if (produto != null) {
            Pedido_item
                    item =
                    new Pedido_item(produto, BigDecimal.ONE, SessaoController.mesaCorrente,
                            SessaoController.garconCorrente,
                            SessaoController.mesaCorrente.getPedido_corrente());


            if (Integer.parseInt(
                    SessaoController.mesaCorrente.getNumero_mesa()) >=
                    SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa().intValue() &&
                    Integer.parseInt(
                            SessaoController.mesaCorrente.getNumero_mesa()) <=
                            SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa().intValue()) {

                SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);

                item.setIncide_taxa_servico(false);
                item.setTaxa_servico_valor(BigDecimal.ZERO);
            } else {

                item.setIncide_taxa_servico(produto.getIncide_taxa_servico());
                if (item.getIncide_taxa_servico() && SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0) {

                    item.setTaxa_servico_valor(item.getTotal().multiply(SessaoController.pedidoCorrente.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.DOWN));

                } else {
                    item.setTaxa_servico_valor(BigDecimal.ZERO);
                }
            }

            //SETAR PROMOCIONAL
            if (produto.getPromocional()) {
                // The promotional flag is copied from the product.
                item.setItem_promocional(true);

            } else {
                item.setItem_promocional(false);
            }
            item.setDt_pedido(new Date());
            item.setEvento(produto.getEvento());
            BigDecimal custo = produto.getCusto_medio() != null && !(produto.getCusto_medio().doubleValue() <= 0) ? produto.getCusto_medio() : produto.getCusto();
            item.setCusto(custo);
            // Registered rows leave the view before the row is added, as in the other entry paths.
            itensData.removeAll(itensData.filtered(pe -> pe.getSituacao().equals("Registrado")).stream().collect(Collectors.toList()));
            itensData.add(item);
            removeLabels();
            idTableProduto.scrollTo(item);
            idTableProduto.getSelectionModel().selectLast();
            btnRecado.setDisable(false);
            btnMenos.setDisable(false);
            btnMais.setDisable(false);
            btnCancelar.setDisable(false);
            bntRegistrar.setDisable(false);
        }


    }


    /**
     * Saves the rows in itensData as one batch and prints them. It then reloads this screen when
     * quick sale is on, or returns to the tables with the session cleared.
     */
    private void registrarConta() throws IOException {
        // With order passwords on, draws random digit strings of qnt_casas_senha length until no
        // open order holds the same one; 3 digits give 1000 possible values. The no-fee rule is
        // re-applied before the order is merged.
        if (SessaoController.parametroEmpresaLogado.getGerar_senha_pedido_mesa()) {
            StringBuilder senha = new StringBuilder();
            Integer qtde = SessaoController.parametroEmpresaLogado.getQnt_casas_senha();
            senha.append(OUtils.randomDigitos(qtde));
            while (SessaoController.defaultDao.pedidoService.CustomQueryInteger("select count(*) from pedido p where p.senha = '" + senha + "' and p.situcao = 'Aberto'") != 0) {
                senha = new StringBuilder();
                senha.append(OUtils.randomDigitos(qtde));
            }

            SessaoController.pedidoCorrente.setSenha(senha.toString());
            if (Integer.parseInt(
                    SessaoController.mesaCorrente.getNumero_mesa()) >=
                    SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa().intValue() &&
                    Integer.parseInt(
                            SessaoController.mesaCorrente.getNumero_mesa()) <=
                            SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa().intValue()) {
                SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
            }
            SessaoController.defaultDao.pedidoService.mergenoreturn(SessaoController.pedidoCorrente);
        }

        // Each scale row gets a weight slip before saving.
        if (SessaoController.parametroEmpresaLogado.getImprime_comprovante_balanca() == true){
            for (Pedido_item pi :
                    itensData) {
                if (pi.getBalanca()) {
                    imprimePesoBalanca(pi);
                }
            }
        }
        // The terminal's sector, when set, is stamped on every row.
        if (SessaoController.parametroLogado.getSetor() != null) {
            itensData.forEach(p -> p.setId_setor(SessaoController.parametroLogado.getSetor()));
        }

        // One hash tags the whole batch; it is used to read the saved rows back and by the print
        // filter.
        String hash = SessaoController.getHashImpressao(SessaoController.pedidoCorrente.getId_pedido());
        {
            for (Pedido_item pi : itensData) {
                pi.setHash(hash);
                // With tipoVendaECF T, the total is recomputed as quantity times price truncated
                // to two places: 0.755 at 12.90 is 9.7395, saved as 9.73.
                if (SessaoController.parametroLogado.getTipoVendaECF().equals("T")) {


                    BigDecimal total = pi.getQuantidade().multiply(pi.getPreco());
                    pi.setTotal(total.setScale(2, RoundingMode.DOWN));


                }
                // The promotional flag is read fresh from the product for each row.
                Produto promo = SessaoController.defaultDao.produtoService.getByIDCustomQuery("select promocional from produto where id_produto =" + pi.getId_produto(), new Produto());
                pi.setItem_promocional(promo.getPromocional());

            }

            SessaoController.defaultDao.pedidoDao.registrarItens(itensData);
            itensData.clear();
            // The saved batch is read back by hash and order id, replacing the screen list.
            itensData.addAll(SessaoController.defaultDao.pedidoItemService.customSelect("Select * from pedido_item where hash = '" + hash + "' and id_pedido = " + SessaoController.pedidoCorrente.getId_pedido(), new Pedido_item()));
            // The reread rows are marked Pedido in memory because listaDestinoImpressao prints
            // only rows in that situation.
            for (Pedido_item i : itensData) {
                i.setSituacao("Pedido");
            }
            listaDestinoImpressao(itensData, "Registro");
            if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TERMINAL.toString())) {
                // On a terminal the logged user becomes the current waiter for the next order;
                // without a login (Garçon terminals) the chosen waiter stays.
                if (SessaoController.usuarioCorrente != null) {
                    SessaoController.garconCorrente = SessaoController.usuarioCorrente;
                }
                // Shortcuts are dropped on both terminal types.
                removerListener();
            } else {
                removerListener();
            }

            itensData.clear();
            System.gc();
            if (SessaoController.parametroLogado.getUtilizaVendaRapida()) {
                carregaDadosMesaCorrente();
            } else {
                //limpa para frente voltar a mesa padrão
                SessaoController.mesaCorrente = null;
                SessaoController.pedidoCorrente = null;
                Modulo.toMesa2();
            }

        }
    }


    /**
     * Saves every row in itensData through registrarItens; in the cancellation path, that is the
     * new cancellation row plus any pending rows.
     */
    private void registrarContaCancelamento() throws IOException {
        SessaoController.defaultDao.pedidoDao.registrarItens(itensData);
        System.gc();

    }


    /**
     * Builds the print jobs for a saved batch. It keeps printable rows, groups them by destination
     * printer and dispatches them to the print mode set in modo_impressao_pedido.
     */
    public void listaDestinoImpressao(List<Pedido_item> itensOrigem, String tipo){


        String mesa = SessaoController.mesaCorrente.getNumero_mesa();

        String comanda = "";
        // The hash is taken from the first row, so an empty list throws IndexOutOfBoundsException.
        String hash = itensOrigem.get(0).getHash();


        if (comanda.equals(mesa)) {
            comanda = "";
        }

        if (tipo.equals("Registro")) {

            // With mesa_comanda c and PedeNumeroMesa, the table number is asked for until a value
            // other than empty or -1 is given. A dismissed dialog becomes an empty string through
            // Objects.toString and is asked again.
            if (SessaoController.parametroLogado.getMesa_comanda().equals("c")
                    && SessaoController.parametroLogado.getPedeNumeroMesa()) {
                comanda = Objects.toString(
                        MetreMessage.dialogNumber(
                                "Informe o nº da mesa!", region), "");
                while (comanda == null || comanda.isEmpty() || comanda.equals("-1")) {
                    comanda = Objects.toString(
                            MetreMessage.dialogNumber("Informe o nº da mesa!", region), "");
                }
            }
        }


        List<Pedido_Impressao> prods = new ArrayList<>();

        List<List<Pedido_Impressao>> Lprods = new ArrayList<>();


        // Printable rows are in situation Pedido, have a quantity above -1 and have at least one
        // saved row carrying their hash. That check costs one count query per row.
        List<Pedido_item> itensParaRegistrar = itensOrigem.stream()
                .filter(p -> p.getSituacao().equals("Pedido")
                        && p.getQuantidade().doubleValue() > -1
                        && SessaoController.defaultDao.pedidoItemService.CustomQueryInteger("Select count(pi.id_pedido_item) qnt from pedido_item pi where pi.hash = '" + p.getHash() + "'") > 0)
                .collect(Collectors.toList());


        Collection<String> destinosSeparados = new HashSet<>();
        Produto produto = null;
        // Destinations that are null, empty, Não Imprimir or NAO IMPRIMIR, in any case, are
        // skipped.
        for (Pedido_item pi : itensParaRegistrar) {
            produto = SessaoController.defaultDao.produtoService.getByIDCustomQuery("Select descricao, impressao_destino, id_grupo, id_familia, impressora_secundaria, id_subgrupo, evento from produto where id_produto = " +
                    pi.getId_produto(), new Produto());
            String impressaoDestino = produto.getImpressao_destino();

            if (impressaoDestino != null && !impressaoDestino.equalsIgnoreCase("Não Imprimir") && !(impressaoDestino.isEmpty()) && !(impressaoDestino.equalsIgnoreCase("NAO IMPRIMIR"))) {
                String descricao = produto.getDescricao();
                // The fifth Pedido_Impressao value is the grouping key: 1 for TJ and unknown
                // modes, the subgroup id for AG and the family id for FA.
                if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("TJ")) {

                    prods.add(new Pedido_Impressao(descricao, pi.getQuantidade(), impressaoDestino, pi.getMensagem(), 1,produto.getImpressora_secundaria()));
                } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("AG")) {
                    prods.add(new Pedido_Impressao(descricao, pi.getQuantidade(), impressaoDestino, pi.getMensagem(), produto.getId_subgrupo(),produto.getImpressora_secundaria()));
                } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("FA")) {
                    prods.add(new Pedido_Impressao(descricao, pi.getQuantidade(), impressaoDestino, pi.getMensagem(), produto.getId_familia(),produto.getImpressora_secundaria()));

                } else {
                    prods.add(new Pedido_Impressao(descricao, pi.getQuantidade(), impressaoDestino, pi.getMensagem(), 1,produto.getImpressora_secundaria()));
                }
            }

            if (impressaoDestino != null && !impressaoDestino.equalsIgnoreCase("Não Imprimir") && !(impressaoDestino.isEmpty()) && !(impressaoDestino.equalsIgnoreCase("NAO IMPRIMIR"))) {
                destinosSeparados.add(impressaoDestino);
            }
            produto = null;
        }


        List<Pedido_Impressao> produtosSeparados = null;

        // One list per distinct destination, so rows for A, B and A give two lists, [A, A] and
        // [B]. Every list is non-empty, because a destination enters the set only together with a
        // row.
        for (
                String s : destinosSeparados) {
            produtosSeparados = new ArrayList<>();
            for (
                    Pedido_Impressao prod : prods) {
                if (s.equals(prod.getDestino())) {
                    produtosSeparados.add(prod);
                }

            }

            Lprods.add(produtosSeparados);

        }

        // The table's items feed the password slip.
        List<Pedido_item> itns = idTableProduto.getItems();

        // AG and FA share the grouped printer, and IS prints one slip per row. A mode other than
        // TJ, AG, FA or IS prints nothing.
        if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("TJ")
        ) {
            imprimirTudoJunto(Lprods, mesa, comanda, itns, hash);
        } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("AG")
        ) {
            imprimirItensAgrupados(Lprods, mesa, comanda, itns, hash);
        } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("FA")
        ) {
            imprimirItensAgrupados(Lprods, mesa, comanda, itns, hash);
        } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("IS")
        ) {
            imprimirItensSeparados(Lprods, mesa, comanda, itns, hash);
        }

        prods.clear();
        Lprods.clear();
        itensParaRegistrar.clear();
        destinosSeparados.clear();
        mesa = null;
        comanda = null;

    }

    /**
     * Imprime juntos todos os itens de cada destino de impressão.
     */
    @SuppressWarnings({"JDBCResourceOpenedButNotSafelyClosed", "unchecked"})
    private void imprimirTudoJunto(List<List<Pedido_Impressao>> Lprods, String mesa, String comanda, List<Pedido_item> itns, String hash) {


        // Prints one output per destination. An exception at one destination shows an alert
        // naming it, and the remaining destinations still print.
        Impressora impre = null;
        String printerCur = "";
        try {
            for (List<Pedido_Impressao> lp : Lprods) {
                try {

                // Every row in a list shares the destination, so the first row decides the
                // printer.
                printerCur = lp.get(0).getDestino();
                impre = OUtils.procurarImpressora(printerCur);




                if ("1".equals(impre.getTipo())) {//MODO CONTA
                    // Text printers get one line per row, with the quantity left-aligned in six
                    // columns and the product in 25, followed by the message when present.
                    String format = "%1$-6s %2$-25s\n";
                    StringBuilder sb = new StringBuilder();

                    lp.forEach(pp -> {
                        sb.append(String.format(format,
                                pp.getQuantidade(),
                                pp.getProduto()));
                        if(pp.getMensagem().length()>0){
                            sb.append(" ").append(pp.getMensagem()).append("\n");
                        }
                    });
                    ComprovantesFactory.comprovantePedido(sb.toString(), mesa, impre.getImpressora(), "Conta", comanda);
                    // se tiver replica imprime na outra
                     if(SessaoController.parametroEmpresaLogado.getImpressao_replicada()){
                         // The secondary destination is compared exactly with NAO IMPRIMIR. A null
                         // secondary throws, and the catch below reports it as an unconfigured
                         // printer.
                         if(!lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                             Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                             ComprovantesFactory.comprovantePedido(sb.toString(), mesa, impres.getImpressora(), "Mesa", comanda);
                         }
                     }
                    continue;
                }//FIM MODO CONTA
                else {//MODO PEDIDO
                    Map parametros = new HashMap();
                    // Report parameters: order id, table, comanda, waiter, client name or empty,
                    // and the batch hash.
                    parametros.put("pedido", SessaoController.pedidoCorrente.getId_pedido().toString());
                    parametros.put("pMesa", mesa);
                    parametros.put("pComanda", comanda);
                    parametros.put("pAtendente", SessaoController.garconCorrente.getNome());
                    String cliente = SessaoController.pedidoCorrente.getNome() == null ? "" : SessaoController.pedidoCorrente.getNome();
                    parametros.put("pConsumidor", cliente);
                    parametros.put("pHash", hash);

                    if (SessaoController.parametroEmpresaLogado.getDetalhar_impressora_pedido()) {

                        parametros.put("impressora", "Cadastro: " + impre.getImpressora() + "\n" + " Config: " + impre.getOrigem() + "\n" + "Impressora: " + impre.getImpressora());
                    }


                    // An empty printer name is logged, but printing is still attempted.
                    if (impre.getImpressora() == null || impre.getImpressora().isEmpty()) {
                        LogUtils.error("CHEGOU NULO NA IMPRESSORA (CADASTRO PRODUTO : " + printerCur + ") (REFERENCIA IMPRESSORAS : " + impre.getImpressora() + ") ");
                    }

                    if (SessaoController.parametroEmpresaLogado.getGerar_senha_pedido_mesa()) {
                        parametros.put("senha", "Senha: " + SessaoController.pedidoCorrente.getSenha());
                    }
                    // Whole quantities print without decimals, so 2.000 becomes 2. setScale(0)
                    // would throw if rounding were needed, which isInteiro rules out.
                    for (Pedido_Impressao pi :
                            lp) {
                        if (OUtils.isInteiro(pi.getQuantidade())) {
                            pi.setQuantidade(pi.getQuantidade().setScale(0));
                        }

                    }
                    RelatorioUtil.imprimirDireto(parametros, lp, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());

                    // se tiver replica imprime na outra
                    if(SessaoController.parametroEmpresaLogado.getImpressao_replicada()){
                        if(!lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                            Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                            RelatorioUtil.imprimirDireto(parametros, lp, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());

                        }
                    }


                    // In this mode the password slip is printed once for each report destination.
                    imprimirSenha(itns);
                }//FIM MODO PEDIDO
                } catch (Exception e) {
                    LogUtils.error(e);
                    MetreMessage.dialogAlert("A Impressora " + printerCur + " não está configurada!", region, iptProduto.getScene().getWindow());
                }
            }
        } catch (Exception e) {
            LogUtils.error(e);
            MetreMessage.dialogAlert("A Impressora " + printerCur + " não está configurada!", region, iptProduto.getScene().getWindow());

        }
    }

    /**
     * Imprime os itens de cada destino agrupados pelo subgrupo (ou família) do produto.
     */
    @SuppressWarnings({"JDBCResourceOpenedButNotSafelyClosed", "unchecked"})
    private void imprimirItensAgrupados(List<List<Pedido_Impressao>> Lprods, String mesa, String comanda, List<Pedido_item> itns, String hash) {
        Map parametros = null;
        Impressora impre = null;
        String printerCur = "";
        try {


            for (List<Pedido_Impressao> lp : Lprods) {
                try {
                // Within one destination, rows are grouped by the key set in
                // listaDestinoImpressao; keys 3, 3 and 5 print two slips.
                Collection<List<Pedido_Impressao>> pedidosAgrupadosPorSubGrupo = lp.stream().collect(Collectors.groupingBy(s -> s.getSubgrupo())).values();
                for (List<Pedido_Impressao> lps : pedidosAgrupadosPorSubGrupo) {
                    printerCur = lps.get(0).getDestino();
                    pedidosAgrupadosPorSubGrupo = new ArrayList<>();
                    impre = OUtils.procurarImpressora(printerCur);

                    if ("1".equals(impre.getTipo())) {
                        String format = "%1$-6s %2$-25s\n";
                        StringBuilder sb = new StringBuilder();

                        lps.forEach(
                                pp -> {

                                    sb.append(String.format(format,
                                            pp.getQuantidade(),
                                            pp.getProduto()));

                                    if (pp.getMensagem().length() > 0) {
                                        sb.append(pp.getMensagem()).append("\n");
                                    }

                                }
                        );
                        ComprovantesFactory.comprovantePedido(sb.toString(), mesa, impre.getImpressora(), "Conta", comanda);

                        if(SessaoController.parametroEmpresaLogado.getImpressao_replicada()){
                            if(!lps.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                Impressora impres = OUtils.procurarImpressora(lps.get(0).getDestinoSecundario());
                                ComprovantesFactory.comprovantePedido(sb.toString(), mesa, impres.getImpressora(), "Conta", comanda);

                            }
                        }

                        continue;
                    }
                    parametros = new HashMap();
                    parametros.put("pedido", SessaoController.pedidoCorrente.getId_pedido().toString());
                    parametros.put("pMesa", mesa);
                    parametros.put("pComanda", comanda);
                    parametros.put("pAtendente", SessaoController.garconCorrente.getNome());
                    String cliente = SessaoController.pedidoCorrente.getNome() == null ? "" : SessaoController.pedidoCorrente.getNome();
                    parametros.put("pConsumidor", cliente);
                    parametros.put("pHash", hash);

                    if (SessaoController.parametroEmpresaLogado.getDetalhar_impressora_pedido()) {

                        parametros.put("impressora", "Cadastro: " + impre.getImpressora() + "\n" + " Config: " + impre.getOrigem() + "\n" + "Impressora: " + impre.getImpressora());
                    }

                    if (SessaoController.parametroEmpresaLogado.getGerar_senha_pedido_mesa()) {
                        parametros.put("senha", "Senha: " + SessaoController.pedidoCorrente.getSenha());
                    }
                    for (Pedido_Impressao pi :
                            lps) {
                        if (OUtils.isInteiro(pi.getQuantidade())) {
                            pi.setQuantidade(pi.getQuantidade().setScale(0));
                        }

                    }
                    RelatorioUtil.imprimirDireto(parametros, lps, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());

                    if(SessaoController.parametroEmpresaLogado.getImpressao_replicada()){
                        if(!lps.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                            Impressora impres = OUtils.procurarImpressora(lps.get(0).getDestinoSecundario());
                            RelatorioUtil.imprimirDireto(parametros, lps, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());

                        }
                    }


                    parametros = null;

                }
                pedidosAgrupadosPorSubGrupo.clear();
                } catch (Exception e) {
                    LogUtils.error(e);
                    MetreMessage.dialogAlert("A Impressora " + printerCur + " não está configurada!", region, iptProduto.getScene().getWindow());
                }
            }


            // In this mode the password slip prints once, provided there was any destination.
            if (Lprods.size() > 0) {
                imprimirSenha(itns);
            }
        } catch (Exception e) {
            LogUtils.error(e);
            MetreMessage.dialogAlert("A Impressora " + printerCur + " não está configurada!", region, iptProduto.getScene().getWindow());

        }
    }

    /**
     * Each inner list goes to one printer, taken from the destino of its first element. An empty
     * inner list makes lp.get(0) throw. An exception at one group is reported as an unconfigured
     * printerCur, meaning the destination being handled at that moment, and the remaining groups
     * and the password slip still print.
     */
    private void imprimirItensSeparados(List<List<Pedido_Impressao>> Lprods, String mesa, String comanda, List<Pedido_item> itns, String hash) {

        List<Pedido_Impressao> ptempo = null;
        Map parametros = new HashMap<>();
        Impressora impre = null;
        String printerCur = "";
        try {

            for (List<Pedido_Impressao> lp : Lprods) {
                try {

                ptempo = new ArrayList<>();
                printerCur = lp.get(0).getDestino();
                impre = OUtils.procurarImpressora(printerCur);

                if ("1".equals(impre.getTipo())) {
                    
                    String format = "%1$-6s %2$-25s\n";
                    // Text printers print one receipt per row, each also sent to the secondary
                    // printer when replication applies.
                    for (Pedido_Impressao pp : lp) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(String.format(format, pp.getQuantidade(), pp.getProduto()));

                        if (pp.getMensagem().length() > 0) {
                            sb.append(pp.getMensagem()).append("\n");
                        }

                        ComprovantesFactory.comprovantePedido(sb.toString(), mesa, impre.getImpressora(), "Conta", comanda);

                        //Código da Replicção do PEDIDO
                        if (SessaoController.parametroEmpresaLogado.getImpressao_replicada() && 
                                !lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                            Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                            ComprovantesFactory.comprovantePedido(sb.toString(), mesa, impres.getImpressora(), "Conta", comanda);
                        }
                    }
                } else {
                    // Report printers get one report per row, each with its own parameter map.
                    for (Pedido_Impressao pi : lp){
                        ptempo = new ArrayList<>();
                        ptempo.add(pi);
                    
                        parametros = new HashMap<>();
                        // The order id here comes from the table's pedido_corrente.
                        parametros.put("pedido", SessaoController.mesaCorrente.getPedido_corrente().toString());

                        parametros.put("pMesa", mesa);
                        parametros.put("pComanda", comanda);
                        parametros.put("pHash", hash);
                        parametros.put("pAtendente", SessaoController.garconCorrente.getNome());
                        String cliente = SessaoController.pedidoCorrente.getNome() == null ? "" : SessaoController.pedidoCorrente.getNome();
                        parametros.put("pConsumidor", cliente);
                        if (SessaoController.parametroEmpresaLogado.getDetalhar_impressora_pedido()) {
                            parametros.put("impressora", "Cadastro: " + impre.getImpressora() + "\nConfig: " + impre.getOrigem() + "\nImpressora: "
                                    + impre.getImpressora());
                        }
                        if (SessaoController.parametroEmpresaLogado.getGerar_senha_pedido_mesa()) {
                            parametros.put("senha", "Senha: " + SessaoController.pedidoCorrente.getSenha());
                        }
                        for (Pedido_Impressao pii : ptempo) {
                            if (OUtils.isInteiro(pii.getQuantidade())) {
                                pii.setQuantidade(pii.getQuantidade().setScale(0));
                            }
                        }
                        RelatorioUtil.imprimirDireto(parametros, ptempo, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());

                        //Código da Replicção do PEDIDO
                        if (SessaoController.parametroEmpresaLogado.getImpressao_replicada() && 
                                !lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                            Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                            RelatorioUtil.imprimirDireto(parametros,ptempo, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());
                        }
                    }  
                }
                ptempo.clear();
                } catch (Exception e) {
                    LogUtils.error(e);
                    MetreMessage.dialogAlert("A Impressora " + printerCur + " não está configurada!", region, iptProduto.getScene().getWindow());
                }
            }
            if (Lprods.size() > 0) {
                imprimirSenha(itns);
            }
        } catch (Exception e) {
            LogUtils.error(e);
            MetreMessage.dialogAlert("A Impressora " + printerCur + " não está configurada!",
                    region, iptProduto.getScene().getWindow());
        }

    }
    /**
     * Prints the customer password slip on the default printer when order passwords are on, with
     * the company name, phone and order total.
     */
    private void imprimirSenha(List<Pedido_item> itns) {

        if (SessaoController.parametroEmpresaLogado.getGerar_senha_pedido_mesa()) {

            Map parametros = new HashMap<>();
            parametros.put("pSenha", "Sua senha é " + SessaoController.pedidoCorrente.getSenha());
            parametros.put("empresa_nome", SessaoController.empresaLogada.getNome_fantasia());
            parametros.put("fone", SessaoController.empresaLogada.getTelefone());
            // calcularTotalPedido sums whatever itensData holds at the call; during
            // registrarConta, that is the batch just read back.
            parametros.put("total", calcularTotalPedido());

            // For 15 or more rows, IS_IGNORE_PAGINATION is set, which makes JasperReports lay the
            // report out as a single page.
            if (itns.size() >= 15) {
                parametros.put("IS_IGNORE_PAGINATION", true);
            }

            RelatorioUtil.imprimirDireto(parametros, itns, SessaoController.impressoraPadrao.getImpressora(), "SENHA_PEDIDO_DETALHADO");
        }

    }

    /**
     * Installs the screen's shortcuts on the shell scene. This is queued because the scene may not
     * exist yet during initialize; any failure is logged.
     */
    private void registrarEventosListener() {
        Platform.runLater(() -> {

            colqnt.getStyleClass().add("colunm-center"); //esta linha alinha os produtos do colunm de quantdades para o centro

            try {

                // F1 saves the order while Registrar is enabled.
                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                .put(new KeyCodeCombination(KeyCode.F1), () -> {
                    if (!bntRegistrar.isDisable()) {
                        registrarPedidoAtalho();
                    }
                });
                
                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(new KeyCodeCombination(KeyCode.F6), () -> {
                            if (!btnConsultarConta.isDisable()) {
                                consultarConta();
                            }
                        });

                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(new KeyCodeCombination(KeyCode.F9), () -> {

                            // F9 does nothing on TERMINAL stations; elsewhere it follows the same
                            // forced-closing rule as the keyboard handlers.
                            if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TERMINAL.toString())) {
                                return;
                            }

                            if (!btnReceber.isDisable()) {
                                if (SessaoController.parametroEmpresaLogado.getForcar_fechamento_conta_receber()) {
                                    if (SessaoController.mesaCorrente.getSituacao().equals("Recebendo")) {
                                        receberConta();
                                    } else {
                                        MetreMessage.dialogAlert("Faça o fechamento da conta primeiramente!",
                                            region, iptProduto.getScene().getWindow());
                                    }
                                } else {
                                    receberConta();
                                }
                                
                            }
                        });

                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(new KeyCodeCombination(KeyCode.F12), () -> {
                            if (!btnCaixa.isDisable()) {
                                abrirMenuCaixa();
                            }

                        });

                //Atalhos para navegar enttre telas.
                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(Atalhos.ctrlP, () -> {
                            // Ctrl+P searches products when a table is open and otherwise goes to
                            // the tables.
                            if (SessaoController.mesaCorrente != null) {
                                buscaProdutos();
                            } else {
                                Modulo.toMesa2();
                                removerListener();
                            }

                        });

                // Ctrl+M and Ctrl+G leave for the tables and the waiter selection, dropping the
                // shortcuts.
                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(Atalhos.ctrlM, () -> {
                            Modulo.toMesa2();
                            removerListener();
                        });

                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(Atalhos.ctrlG, () -> {
                            Modulo.toGarcom(AppControllerController.appControllerController.conteudo);
                            removerListener();
                        });

                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(Atalhos.ctrlG, () -> {
                            Modulo.toGarcom(AppControllerController.appControllerController.conteudo);
                            removerListener();
                        });
            } catch (Exception e) {
                LogUtils.error(e);
            }
        });
    }

    /**
     * Saves the order after checking the lock, the stored situation and, when required, the
     * waiter's password.
     */
    private void registrarPedidoAtalho() {
        if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
            MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada.",
                    region, iptProduto.getScene().getWindow());
            return;
        }

        if (SessaoController.tipoSistema.equals("Homologação") && SessaoController.pedidoCorrente.getNum_pedido() != null) {
            MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!",
                    region, iptProduto.getScene().getWindow());
            return;
        }

        // The order's situation is read from the database, so an order finalized elsewhere is
        // caught here and the tables screen opens.
        if (SessaoController.defaultDao.pedidoService.CustomQueryString("select situcao from pedido where id_pedido = "
                + SessaoController.pedidoCorrente.getId_pedido()).equals("Finalizado")) {
            MetreMessage.dialogAlert("Esta conta já foi encerrada!",
                    region, iptProduto.getScene().getWindow());

            Modulo.toMesa2();
            return;

        }

        try {
            
            // A password is required only when some row is not yet Registrado, and it is hashed
            // and compared with the current waiter's stored hash. Dismissing the prompt returns
            // silently, and a wrong non-empty password shows an alert. A wrong empty one does
            // nothing.
            if (SessaoController.parametroLogado.getRequerSenhaRegistrarPedido()) {
                
                Boolean pode = false;
                for (Pedido_item pi : itensData) {
                    if (!pi.getSituacao().equals("Registrado")) {
                        pode = true;
                    }
                }
                
                if (pode) {
                    String senha = MetreMessage.dialogPassword("Informe a senha!", region);
                    if (senha == null) {
                        return;
                    }
                    
                    if (CriptoUtils.criptografaSenha(senha).equals(SessaoController.garconCorrente.getSenha())) {
                        registrarConta();
                    } else if (senha != null && !senha.isEmpty()) {
                        MetreMessage.dialogAlert("A senha informada não confere!",
                                region, iptProduto.getScene().getWindow());
                    }
                } else {
                    registrarConta();
                }
            } else {
                registrarConta();
            }

        } catch (IOException e) {
            LogUtils.error(e);
        }

    }

    @FXML
    private void registrarPedido(ActionEvent event) throws IOException {
        registrarPedidoAtalho();
    }

    /**
     * Rebuilds itensData from Pedido_item.ItensMontagensRegistradosCancelados, keeping only
     * Registrado and Pedido rows with a total above zero.
     */
    public void agruparProdutos() {
        try {
            Pedido_item pros = new Pedido_item();
            List<Pedido_item> itns = pros.ItensMontagensRegistradosCancelados(itensData);
            itensData.clear();
            itensData.addAll(itns.stream().filter(p -> (p.getSituacao().equals("Registrado") || p.getSituacao().equals("Pedido")) && p.getTotal().doubleValue() > 0.00).collect(Collectors.toList()));
            idTableProduto.setItems(itensData);
            // oculta e reexibe a coluna de quantidade para que seja redesenhada
            colqnt.setVisible(false);
            colqnt.setVisible(true);
            itns.clear();
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }
    /**
     * Lays out the session's quick products as buttons, four per row.
     */
    public void carregarProdutosNosBotoesNovo() {
        System.out.println("CARREGAR PRODUTOS NOVOS");
        vGridNovosProdutos.getChildren().clear();

        Integer alturaBotao = 80;
        List<HBox> linhasDeProdutos = new ArrayList<HBox>();
        HBox boxProduto = new HBox();

        boxProduto.setAlignment(Pos.CENTER);
        boxProduto.setPrefSize(2000, alturaBotao);
        boxProduto.setMaxHeight(alturaBotao);
        boxProduto.setSpacing(2);

        int numSize = 1;
        for (Produto p : SessaoController.produtos) {

            // A full row of 4 is closed before the next button is added, and the last product
            // closes the final row; 10 products give rows of 4, 4 and 2.
            if (boxProduto.getChildren().size() == 4) {
                linhasDeProdutos.add(boxProduto);
                boxProduto = new HBox();

                boxProduto.setAlignment(Pos.CENTER);
                boxProduto.setPrefSize(2000, alturaBotao);
                boxProduto.setMaxHeight(alturaBotao);
                boxProduto.setSpacing(2);

            }

            button = new JFXButton("");

            VBox conteudoBotao = new VBox();
            HBox boxIcon = new HBox();

            FontAwesomeIconView check = null;
            // Scale products show a scale icon, others a ticket icon.
            if (p.getBalanca()) {
                check = new FontAwesomeIconView(FontAwesomeIcon.BALANCE_SCALE);
            } else {
                check = new FontAwesomeIconView(FontAwesomeIcon.TICKET);
            }
            check.setFill(Paint.valueOf("FFF"));
            check.setSize("20");

            boxIcon.getChildren().add(check);
            boxIcon.setAlignment(Pos.TOP_LEFT);

            conteudoBotao.getChildren().add(boxIcon);

            Label labelDescricao = new Label(p.getDescricao());
            labelDescricao.setStyle("-fx-text-fill: white; -fx-font-size:12px;-fx-font-weight:bold");
            labelDescricao.setWrapText(true);

            HBox boxLabel = new HBox(labelDescricao);
            boxLabel.setAlignment(Pos.BOTTOM_RIGHT);

            VBox.setVgrow(boxLabel, Priority.ALWAYS);
            conteudoBotao.getChildren().add(boxLabel);

            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            button.setGraphic(conteudoBotao);

            button.setStyle("-fx-background-color:  #37474f;");
            button.setFocusTraversable(false);

            button.wrapTextProperty().setValue(true);
            button.setWrapText(true);

            button.setMinHeight(80);
            button.setPrefSize(2000, 500);
            button.setFocusTraversable(false);

            button.wrapTextProperty().setValue(true);
            button.setWrapText(true);

            // Each button captures its own product and goes through produtoClicked.
            button.setOnAction(event -> {
                HomeController.this.produtoClicked(p, event);
            });

            HBox box = boxProduto;
            HBox.setHgrow(button, Priority.ALWAYS);

            boxProduto.getChildren().add(button);

            if (SessaoController.produtos.size() == numSize) {
                linhasDeProdutos.add(boxProduto);
            }

            numSize++;

        }

        // Rows go into vGridNovosProdutos. scrollProduto then gets a height of 0 for no rows, 84
        // for one row and 168 for two or more, so at most two rows show without scrolling.
        vGridNovosProdutos.getChildren().addAll(linhasDeProdutos);

        // ajusta a altura da área de produtos conforme o número de linhas
        if (linhasDeProdutos.isEmpty()) {
            scrollProduto.setMaxHeight(0);
            scrollProduto.setMinHeight(0);
            scrollProduto.setPrefHeight(0);
        } else if (linhasDeProdutos.size() == 1) {
            scrollProduto.setMaxHeight(84);
            scrollProduto.setMinHeight(84);
            scrollProduto.setPrefHeight(84);
        } else if (linhasDeProdutos.size() > 1) {
            scrollProduto.setMaxHeight(168);
            scrollProduto.setMinHeight(168);
            scrollProduto.setPrefHeight(168);

        } else {
            scrollProduto.setMaxHeight(0);
            scrollProduto.setMinHeight(0);
            scrollProduto.setPrefHeight(0);

        }
    }

    public void carregarProdutosNosBotoes() {
        carregarProdutosNosBotoesNovo();
    }

    /**
     * Adds a quick-button product as an unsaved row with quantity 1 after the stock check; scale
     * products take their quantity from the scale.
     */
    public void processaPedido(Produto p) {

        if (ru.validaEstoqueProduto(p, BigDecimal.ONE, itensData, iptQntProd.getScene().getWindow(), region)) {
            Pedido_item item = new Pedido_item(p, BigDecimal.ONE, SessaoController.mesaCorrente,
                    SessaoController.garconCorrente, SessaoController.mesaCorrente
                    .getPedido_corrente());
            item.setIncide_taxa_servico(p.getIncide_taxa_servico());

            // contas dentro da faixa configurada na empresa ficam isentas de taxa de serviço
            if (Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                    && Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa()) {
                
                SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
                item.setIncide_taxa_servico(false);
                item.setTaxa_servico_valor(BigDecimal.ZERO);

            } else if (item.getIncide_taxa_servico() && SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0.00) {
                item.setTaxa_servico_valor((item.getTotal().multiply(SessaoController.pedidoCorrente.getTaxa_servico())).divide(new BigDecimal(100), 2, RoundingMode.DOWN));
            } else {
                item.setTaxa_servico_valor(BigDecimal.ZERO);
            }
            item.setDt_pedido(new Date());
            item.setEvento(p.getEvento());
            item.setProduto(p.getDescricao());
            BigDecimal custo = (p.getCusto_medio() == null || p.getCusto_medio().doubleValue() <= 0.00) ? p.getCusto() : p.getCusto_medio();
            item.setCusto(custo);

            if (p.getBalanca()) {
                Balanca balanca = new Balanca(SessaoController.iniBalancas, p.getBalanca_pesagem());
                balanca.close();
                String peso = "1";

                peso = balanca.getPesoBalcao(p, "B", region);

                item.setBalanca(true);
                item.setQuantidade(new BigDecimal(peso));

                Integer iArrendondar;
                // For scale items the total is rounded to two places, HALF_UP when tipoVendaECF is
                // A and down otherwise. 0.755 kg at 12.90 is 9.7395, giving 9.74 or 9.73.
                if (SessaoController.parametroLogado.getTipoVendaECF().equals("A")) {
                    iArrendondar = BigDecimal.ROUND_HALF_UP;
                } else {
                    iArrendondar = BigDecimal.ROUND_DOWN;
                }

                item.setTotal(item.getQuantidade().multiply(item.getPreco()).setScale(2, iArrendondar));
            }

            // Registered rows leave the view, as in the other entry paths.
            itensData.removeAll(itensData.filtered(pe -> pe.getSituacao().equals("Registrado")).stream().collect(Collectors.toList()));

            itensData.add(item);
            removeLabels();
            idTableProduto.scrollTo(item);
            idTableProduto.setItems(itensData);

            idTableProduto.getSelectionModel().selectLast();
            // Recado ends up disabled even though selecting the new last row has just enabled it
            // through the listener.
            btnRecado.setDisable(true);
            btnMenos.setDisable(false);
            btnMais.setDisable(false);
            btnCancelar.setDisable(false);

            if (itensData.size() > 0) {
                bntRegistrar.setDisable(false);
            } else {
                bntRegistrar.setDisable(true);
            }
        }

    }

    /**
     * Every direct child of the shell's content gets atalhosKeyPressed as its key handler,
     * replacing any handler it had.
     */
    private void registraAtalhos() {

        for (Node n : AppControllerController.appControllerController.conteudo.getChildren()) {
            n.setOnKeyPressed(event -> atalhosKeyPressed(event));
        }

    }

    public void requerFocusPrincipal() {
        iptProduto.requestFocus();
    }

    /**
     * Places up to 25 service groups on idGridSubgrupos, five per row, starting lower on the grid
     * when there are few.
     */
    public void carregarSubGruposNosBotoes() {
        try {
            int row = 0;
            int coluna = 0;
            int qntidadeColunas = 4;
            JFXButton button = null;
            List<Grupo_atendimento> gs = SessaoController.defaultDao.grupoDao.listarGruposLimitados(25);
            // When groups/4 is not zero, the start row is 4 minus that quotient. 9 groups start at
            // row 2, 4 groups at row 3 and 3 groups at row 0. 20 groups give -1, which leaves the
            // row at 0.
            int rowSaltando = gs.size() / 4;
            int rowDif;
            if (rowSaltando != 0) {
                rowDif = 4 - rowSaltando;
            } else {
                rowDif = 0;
            }

            /**
             * Se conter diferença, altera a linha. Isso serve para nivelar os
             * grupos, deixando-os centralizados.
             */
            if (rowDif > 0) {
                row = rowDif;
            }
            for (Grupo_atendimento g : gs) {

                button = new JFXButton(g.getDescricao_grupo());
                button.setPrefSize(Double.MAX_VALUE, Double.MAX_VALUE);
                button.setStyle("-fx-background-color: white;-fx-border-color: #ccc");
                // Each button gets a style class made of c plus the group's classe.
                button.getStyleClass().add("c" + g.getClasse());
                button.setFocusTraversable(false);
                button.setAlignment(Pos.BOTTOM_CENTER);

                if (pedidoCorrente != null) {
                    if (pedidoCorrente.getSitucao().equals("Recebendo")) {
                        button.setDisable(true);
                    }
                }

                button.setOnAction(event -> subGrupoClicked(g, event));

                if (row >= 0) {
                    idGridSubgrupos.add(button, coluna, row);
                    coluna++;
                    // Columns 0 to 4 fill before wrapping, so a row holds five buttons.
                    if (coluna > qntidadeColunas) {
                        coluna = 0;
                        row++;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Erro ao montar o grupo de atendimento. Verifique o log!");
            LogUtils.error(e);
            e.printStackTrace();
        }

    }

    /**
     * Zero without a table; otherwise the sum of per-item fee values, or zero if reading them
     * throws a NullPointerException.
     */
    public BigDecimal calcularTaxaServico() {
        BigDecimal saida;
        if (mesaCorrente == null) {
            saida = new BigDecimal(BigInteger.ZERO);

        } else {
            try {
                saida = calcularTaxaProdutos();

            } catch (NullPointerException e) {
                LogUtils.error(e);
                return new BigDecimal(BigInteger.ZERO);
            }
        }

        return saida;
    }

    /**
     * Total = products + service fee + surcharge + couvert - discount - client discount -
     * promotional discount. Products 100.00, fee 10.00, couvert 30.00 and discount 5.00 give
     * 135.00. Without a table it is zero.
     */
    public BigDecimal calcularTotalPedido() {

        if (mesaCorrente != null) {
            BigDecimal totalProdutos = calcularTotalProdutos();
            Pedido ped = pedidoCorrente;

            // Refreshes the promotional discount and the client-discount label as side effects.
            SessaoController.defaultDao.pedidoDao.getDescontoPromocionalByPedido(ped);
            BigDecimal totalDescontoCliente = SessaoController.defaultDao.pedidoDao.calculaDescontoPorCliente();
            lblDescontoCliente.setText(formataParaMoeda(totalDescontoCliente));

            // Adcionar automaticamente
            if (couvertCorrente != null) {
                // With a couvert rule in force, the order's couvert is set to its value times the
                // number of people; 15.00 for 2 people gives 30.00.
                ped.setCouvert(couvertCorrente.getValor()
                        .multiply(new BigDecimal(ped.getNumero_pessoas().intValue())));
            }

            if (parametroLogado.getTipoVendaECF().equals("A")) {

                return totalProdutos
                        .add(calcularTaxaServico())
                        .add(ped.getAcrescimo())
                        .add(ped.getCouvert())
                        .subtract(ped.getDesconto())
                        .subtract(totalDescontoCliente)
                        .subtract(ped.getDesconto_promocional());
            } else {

                // Outside tipoVendaECF A, the result is truncated to two places.
                return totalProdutos
                        .add(calcularTaxaServico())
                        .add(ped.getCouvert())
                        .add(ped.getAcrescimo())
                        .subtract(ped.getDesconto())
                        .subtract(totalDescontoCliente)
                        .subtract(ped.getDesconto_promocional())
                        .setScale(2, RoundingMode.DOWN);

            }

        }
        return BigDecimal.ZERO;
    }

    /**
     * Sum of row totals, zero for an empty list.
     */
    public BigDecimal calcularTotalProdutos() {
        BigDecimal total = new BigDecimal(BigInteger.ZERO);
        if (itensData.size() > 0) {

            total = itensData.stream()
                    .map(m -> m.getTotal())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

        }
        return total;
    }

    /**
     * Sums the fee values of rows flagged for the fee.
     */
    public BigDecimal calcularTaxaProdutos() {
        BigDecimal total = new BigDecimal(BigInteger.ZERO);

        if (itensData.size() > 0) {

            total = itensData.stream()
                    .filter(p -> p.getIncide_taxa_servico())
                    .map(m -> m.getTaxa_servico_valor())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        return total;

    }

    /**
     * Refreshes the product, fee, total and couvert labels from the current rows. Couvert shows
     * zero when there is no order or no couvert.
     */
    public void processarTotalList() {
        /*
        Inicialmente começo com zero!
         */
        BigDecimal taxa = BigDecimal.ZERO;
        BigDecimal totalProdutos = BigDecimal.ZERO;

        if (parametroLogado.getTipoVendaECF().equals("A")) {
            totalProdutos = calcularTotalProdutos();
        } else {
            totalProdutos = calcularTotalProdutos().setScale(2, RoundingMode.DOWN);
        }

        if (taxa.doubleValue() > 0.00) {
            taxa = calcularTaxaProdutos();
        } else {
            taxa = calcularTaxaProdutos().setScale(2, RoundingMode.DOWN);
        }

        lblTotalProduto.setText(formataParaMoeda(totalProdutos));
        lblValorTaxa.setText(formataParaMoeda(taxa));

        lblTotal.setText(formataParaMoeda(this.calcularTotalPedido()));

        if (pedidoCorrente != null) {
            if (pedidoCorrente.getCouvert() != null) {
                lblValorCouvert.setText(formataParaMoeda(pedidoCorrente.getCouvert()));
            } else {
                lblValorCouvert.setText(formataParaMoeda(BigDecimal.ZERO));
            }
        } else {
            lblValorCouvert.setText(formataParaMoeda(BigDecimal.ZERO));
        }

    }

    @FXML
    private void abreJanelaTransferencias(ActionEvent event) {

        // Transfers need registered rows and are refused for located accounts.
        if (pedidoCorrente.getNum_pedido() != null) {
            dialogAlert("Esta conta não pode sofrer mudanças.\n"
                    + "Esta conta foi localizada.", region, iptProduto.getScene().getWindow());
            return;
        }

        if (tipoSistema.equals("Homologação")) {
            if (pedidoCorrente.getNum_pedido() != null) {
                dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }
        List l = itensData.stream()
                .filter(f -> f.getSituacao().equals("Registrado"))
                .collect(Collectors.toList());

        if (l.isEmpty()) {
            dialogAlert("Você não tem itens nesta conta para transferir!",
                    region, iptProduto.getScene().getWindow());
        } else {
            if (pedidoCorrente.getNum_pedido() != null) {
                dialogAlert("Esta conta não pode sofrer transferências.\n"
                        + "Esta conta foi localizada.", region, iptProduto.getScene().getWindow());
                return;
            }
            // Administrators, managers and profiles whose acesso grants transfere_item go straight
            // in; others need a superior's password.
            String perfilCorrente = UsuarioService.perfilUsuario(garconCorrente.getId_perfil());
            Acesso acesso = SessaoController.defaultDao.acessoService.getByIDCustomQuery("select "
                    + SessaoController.defaultDao.acessoService.getFields()
                    + " from acesso where id_acesso = (select id_acesso from perfil where id_perfil = "
                    + garconCorrente.getId_perfil() + ")", new Acesso());

            if (perfilCorrente.equalsIgnoreCase("Administrador")
                    || perfilCorrente.equalsIgnoreCase("Gerente")
                    || acesso.getTransfere_item() == true) {
                abreTelaTransferencia();

            } else {
                if (validaSenhaByPefilUsuario(perfilCorrente)) {
                    abreTelaTransferencia();
                }
            }

        }
    }

    /**
     * Parks pending rows and opens the transfer screen; when SessaoController.ecf is set, only
     * after FiscalUtil.validaECFLivre returns true.
     */
    private void abreTelaTransferencia() {
        if (ecf == null) {
            try {
                SessaoController.itensTemporarios = new ArrayList<>();
                SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));
                Modulo.toTransferencia(AppControllerController.appControllerController.conteudo);
            } catch (IOException ex) {
                Logger.getLogger(HomeController.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {

            try {

                if (FiscalUtil.validaECFLivre()) {

                    SessaoController.itensTemporarios = new ArrayList<>();
                    SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));

                    Modulo.toTransferencia(AppControllerController.appControllerController.conteudo);
                }
            } catch (IOException ex) {
                Logger.getLogger(HomeController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Loads a product chosen in the search into the entry. A product without an id clears the
     * field and refocuses it.
     */
    public void carregarProdutoPesquisado(Produto produto) {

        if (produto.getId_produto() != null) {
            // criarPedido replaces this with the description.
            iptProduto.setText(produto.getReferencia());
            criarPedido(produto);
            iptQntProd.requestFocus();
            Platform.runLater(() -> iptQntProd.selectAll());

        } else {
            iptProduto.clear();
            iptProduto.requestFocus();
        }
    }

    @FXML
    private void cancelarPedido(ActionEvent event) {
        cancelaPedido();
    }

    /**
     * Removes the selected row only while it is still pending; nothing is written to the database.
     */
    public void cancelaPedido() {
        if (pedidoCorrente.getNum_pedido() != null) {
            dialogAlert("Esta conta não pode sofrer transferências.\n"
                    + "Esta conta foi localizada.", region, iptProduto.getScene().getWindow());
            return;
        }

        if (tipoSistema.equals("Homologação")) {
            if (pedidoCorrente.getNum_pedido() != null) {
                dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }
        if (idTableProduto.getSelectionModel().getSelectedItem() != null) {
            if (idTableProduto.getSelectionModel().getSelectedItem().getSituacao().equals("Pedido")) {

                Pedido_item pi = idTableProduto.getSelectionModel()
                        .getSelectedItem();

                itensData.remove(idTableProduto.getSelectionModel()
                        .getSelectedIndex());
                removeLabels();
                idTableProduto.setItems(itensData);
                idTableProduto.getSelectionModel().clearSelection();
                // The item buttons stay disabled until a row is selected again. selectLast selects
                // nothing when the list is now empty, and Registrar is disabled once no row is left.
                btnCancelar.setDisable(true);
                btnMenos.setDisable(true);
                btnMais.setDisable(true);
                bntRegistrar.setDisable(itensData.isEmpty());
                idTableProduto.getSelectionModel().selectLast();

            }

        }
    }

    private void sairSistema(MouseEvent event) {
        System.exit(0);
    }

    @FXML
    private void enviarRecado(ActionEvent event) {
        darRecado();
    }

    public void darRecado() {
        // The message window gets the selected row, this controller and the overlay through static
        // fields; the row may be null.
        RecadoFXMLController.itemDoRecado
                = idTableProduto.getSelectionModel()
                        .getSelectedItem();
        RecadoFXMLController.homeController = this;
        RecadoFXMLController.region = region;
        Modulo.novaJanelaAnchorUNDecorated(getClass().getResource("/fxml/RecadoFXML.fxml"), iptProduto.getScene().getWindow(), region, false);

    }

    @FXML
    private void abrirPedidoBalcao(ActionEvent event) {

        // A counter order needs an open cash register and no pending rows. Shortcuts are dropped
        // and a new empty Pedido is handed over.
        if (existeCaixaAberto()) {
            SessaoController.itensTemporarios = new ArrayList<>();
            SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));
            if (SessaoController.itensTemporarios.size() > 0) {
                MetreMessage.dialogAlert("Pedido Pendente. Registre-o ou remova-o para prosseguir!", region, iptProduto.getScene().getWindow());
                return;
            }
            AppControllerController.appControllerController.conteudo.getScene().getAccelerators().clear();
            PedidoBalcaoController.tipo = "balcao";
            PedidoBalcaoController.pedidoCorrente = new Pedido();
            Modulo.toBalcao(AppControllerController.appControllerController.conteudo);
        }
    }

    @FXML
    private void buscarProdutos(ActionEvent event) {
        buscaProdutos();
    }

    @FXML
    private void AbrePizza(ActionEvent event) {
        // The pizza screen, like the combo screen, gets the same lock checks, parks pending rows
        // and receives this controller.
        if (pedidoCorrente.getNum_pedido() != null) {
            dialogAlert("Esta conta não pode sofrer mudanças.\n"
                    + "Esta conta foi localizada.", region, iptProduto.getScene().getWindow());
            return;
        }

        if (tipoSistema.equals("Homologação")) {
            if (pedidoCorrente.getNum_pedido() != null) {
                dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }
        SessaoController.itensTemporarios = new ArrayList<>();
        SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));
        PizzariaController.homeController = this;
        Modulo.toPizzaria(AppControllerController.appControllerController.conteudo);

    }

    public void teste() {
        idTableProduto.refresh();
    }

    @FXML
    private void goCombo(ActionEvent event) {
        if (pedidoCorrente.getNum_pedido() != null) {
            dialogAlert("Esta conta não pode sofrer mudanças.\n"
                    + "Esta conta foi localizada.", region, iptProduto.getScene().getWindow());
            return;
        }

        if (tipoSistema.equals("Homologação")) {
            if (pedidoCorrente.getNum_pedido() != null) {
                dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }

        SessaoController.itensTemporarios = new ArrayList<>();
        SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));
        ComboController.homeController = this;
        Modulo.toCombo(AppControllerController.appControllerController.conteudo);
    }

    @FXML
    private void toDelivery(ActionEvent event) throws IOException {
        // Delivery refuses pending rows. CAIXA terminals go to the counter screen in delivery
        // mode. Elsewhere a waiter is needed first; without one, goToDelivery is set and the
        // waiter screen opens.
        SessaoController.itensTemporarios = new ArrayList<>();
        SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));
        if (SessaoController.itensTemporarios.size() > 0) {
            MetreMessage.dialogAlert("Pedido Pendente. Registre-o ou remova-o para prosseguir!", region, iptProduto.getScene().getWindow());
            return;
        }

        if (parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
            PedidoBalcaoController.tipo = "delivery";
            Modulo.toBalcao(AppControllerController.appControllerController.conteudo);

        } else {
            if (garconCorrente == null) {
                goToDelivery = true;
                Modulo.toGarcom(AppControllerController.appControllerController.conteudo);
                this.removerListener();
            } else {
                PedidoBalcaoController.tipo = "delivery";
                Modulo.toBalcao(AppControllerController.appControllerController.conteudo);
            }

        }
    }

    @FXML
    private void toPesagem(ActionEvent event) {
        // Weighing requires no pending rows and a waiter; without a waiter, goToPesagem is set and
        // the waiter screen opens.
        if (obrigaRegistrarPedido()) {
            if (garconCorrente != null) {
                Modulo.toPesagem(AppControllerController.appControllerController.conteudo);
            } else {
                dialogAlert("Não foi Selecionado um garçom, para fazer a pesagem de produtos!", region, btnPesagem.getScene().getWindow());
                goToPesagem = true;
                Modulo.toGarcom(AppControllerController.appControllerController.conteudo);
            }
        }
    }

    @FXML
    private void toFuncoes(ActionEvent event) throws IOException {
        if (obrigaRegistrarPedido()) {
            // Other functions need the Administrador or Gerente profile, acessar_outras_funcoes,
            // or a superior's password.
            String perfilCorrente = UsuarioService.perfilUsuario(garconCorrente.getId_perfil());
            Acesso acesso = SessaoController.defaultDao.acessoService.getByIDCustomQuery("select "
                    + SessaoController.defaultDao.acessoService.getFields()
                    + " from acesso where id_acesso = (select id_acesso from perfil where id_perfil = "
                    + garconCorrente.getId_perfil() + ")", new Acesso());

            if (perfilCorrente.equalsIgnoreCase("Administrador")
                    || perfilCorrente.equalsIgnoreCase("Gerente")
                    || acesso.getAcessar_outras_funcoes() == true) {
                Modulo.toFuncoes(AppControllerController.appControllerController.conteudo);

            } else {
                if (validaSenhaByPefilUsuario(perfilCorrente)) {
                    Modulo.toFuncoes(AppControllerController.appControllerController.conteudo);
                }
            }
        }
    }

    @FXML
    private void trocarUsuario(ActionEvent event) {
        Modulo.toLogin(AppControllerController.appControllerController.conteudo);
        this.removerListener();
    }

    private void buscaProdutos() {

        // Opens the product search unless the account is located, then initialises the search
        // controller registered in AppControllerController.
        if (pedidoCorrente.getNum_pedido() != null) {
            dialogAlert("Esta conta não pode sofrer mudanças.\n"
                    + "Esta conta foi localizada.", region, iptProduto.getScene().getWindow());
            return;
        }

        if (tipoSistema.equals("Homologação")) {
            if (pedidoCorrente.getNum_pedido() != null) {
                dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }

        ConsultaProdutoController.homeController = this;

        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ConsultaProdutoFXML.fxml"), iptProduto.getScene().getWindow());
        AppControllerController.consultaProdutoController.
                init();
    }

    /**
     * Opens the search prefilled with the typed text and filters at once.
     */
    private void buscaProdutos(String descricao) {
        ConsultaProdutoController.homeController = this;
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/ConsultaProdutoFXML.fxml"), iptProduto.getScene().getWindow());
        AppControllerController.consultaProdutoController.init();
        AppControllerController.consultaProdutoController.iptPesquisa.setText(descricao);
        AppControllerController.consultaProdutoController.updateFilteredData();
    }
    private boolean existeCaixaAberto() {
        // A register with an id counts as open; otherwise the user is sent to the cash screen.
        if (SessaoController.caixaCorrente.getId_caixa() != null) {
            return true;
        } else {
            try {
                MetreMessage.dialogAlert("Você não tem caixa aberto. Faça a abertura primeiramente!",region, iptProduto.getScene().getWindow());

                Modulo.toCaixa(AppControllerController.appControllerController.conteudo);
                removerListener();
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
        return false;
    }
    /**
     * Changes the people count by qnt. When the order has a couvert, it becomes the per-person
     * value times the new count: 3 people at 12.00 plus one gives 4 and 48.00. The order is saved,
     * reprocessed and read back, its total is copied to the table, which is saved, and the screen
     * is refreshed.
     */
    private void informarPessoas(String tipo, Integer qnt) {
        if (SessaoController.mesaCorrente != null) {
            Integer numPessoa = qnt;
            if ("diminuir".equals(tipo)) {
                numPessoa = -qnt;
            }
            SessaoController.pedidoCorrente.setNumero_pessoas(SessaoController.pedidoCorrente.getNumero_pessoas() + numPessoa);
            if (SessaoController.pedidoCorrente.getId_couvert() != null) {
                SessaoController.pedidoCorrente.setCouvert(SessaoController.pedidoCorrente.getValor_couvert_pessoa().multiply(new BigDecimal(SessaoController.pedidoCorrente.getNumero_pessoas())));
            }
            SessaoController.defaultDao.pedidoService.mergenoreturn(SessaoController.pedidoCorrente);
            SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(SessaoController.mesaCorrente, SessaoController.pedidoCorrente);
            SessaoController.pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(SessaoController.pedidoCorrente.getId_pedido(), new Pedido());
            SessaoController.mesaCorrente.setValor_total(SessaoController.pedidoCorrente.getTotal_pedido());
            SessaoController.defaultDao.mesaService.mergenoreturn(SessaoController.mesaCorrente);
            init("");
            new FadeInUpTransition(lblNumeroPessoas).play();
        }
    }

    @FXML
    private void addPessoa(ActionEvent event) {
        if (obrigaRegistrarPedido()) {
            if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada.", region, iptProduto.getScene().getWindow());
                return;
            }
            informarPessoas("add", 1);
        }
    }

    @FXML
    private void subrtrairPessoa(ActionEvent event) {
        if (obrigaRegistrarPedido()) {
            if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada.", region, iptProduto.getScene().getWindow());
                return;
            }
            // The count never goes below one person.
            if (SessaoController.pedidoCorrente.getNumero_pessoas() > 1) {
                informarPessoas("diminuir", 1);
            } else {
                MetreMessage.dialogAlert("O mínimo é 1 pessoa!",region, iptProduto.getScene().getWindow());
            }
        }
    }
    /**
     * Prints a weighed item's slip on the default printer. Text printers (tipo 1) get fixed-width
     * columns, the date, eight blank lines and a paper cut. Others get the IMPRESSAO_BALANCA
     * report, and errors show an alert and are logged.
     */
    private void imprimePesoBalanca(Pedido_item item) {
        try {
            if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                StringBuilder sb = new StringBuilder();
                sb.append("==========================================");
                sb.append("" + SessaoController.empresaLogada.getNome_fantasia()).append("\n");
                sb.append("Comanda: ").append(SessaoController.mesaCorrente.getNumero_mesa()).append("\n");
                sb.append("------------------------------------------");
                sb.append("Produto                     Kg    Preco   Total").append("\n");
                sb.append("------------------------------------------");
                sb.append(Util.completaComEspacos(item.getProduto(), 25, 'D'));
                sb.append(Util.completaComEspacos(item.getQuantidade().toString(), 7, 'E'));
                sb.append(Util.completaComEspacos(Util.formataNumero(item.getPreco()), 8, 'E'));
                sb.append(Util.completaComEspacos(Util.formataNumero(item.getTotal()), 8, 'E')).append("\n");
                sb.append("==========================================");
                sb.append(Util.completaComEspacos(Util.getDataHora(new Date()), 34, 'E'));
                for (int i = 0; i < 8; i++) {
                    sb.append("\n");
                }
                RelatorioUtil.printDestination(OUtils.removeAcentos(sb.toString()), SessaoController.impressoraPadrao.getImpressora());
                RelatorioUtil.cortarPapel(SessaoController.impressoraPadrao.getImpressora());
            } else {
                Map parametros = new HashMap();
                parametros.put("nomeEmpresa", SessaoController.empresaLogada.getNome_fantasia());
                parametros.put("numeroComanda", SessaoController.mesaCorrente.getNumero_mesa());
                parametros.put("produto", item.getProduto());
                parametros.put("peso", item.getQuantidade());
                parametros.put("preco", item.getPreco());
                parametros.put("total", item.getTotal());
                RelatorioUtil.imprimirDestino(parametros, SessaoController.impressoraPadrao.getImpressora(), Impressoes.IMPRESSAO_BALANCA.getPath());
            }
        } catch (Exception e) {
            Mensagem.mensagemErro("Erro ao imprimir a pesagem da balança!");
            LogUtils.error(e);
        }
    }
    @FXML
    private void enviarRecadoDirecionado(ActionEvent event) {
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/RecadoDirecionadoFXML.fxml"), iptProduto.getScene().getWindow());
    }

    @FXML
    private void informarPessoas(ActionEvent event) {
        if (obrigaRegistrarPedido()) {
        }
    }

    /**
     * For scale products, a whole reading above 100 is rescaled by the configured decimals: 1500
     * with 3 gives 1.500, and with 2 gives 15.00. A non-whole reading above 100 only shows an
     * alert, and anything else is returned as is.
     */
    private BigDecimal trataSeProdutoBalanca(Produto pp, BigDecimal peso) {
        if (pp.getBalanca_pesagem() != null) { // se for item da balança
            if (peso.doubleValue() > 100.00) {
                if (peso.doubleValue() > 1.00 && OUtils.isInteiro(peso)) {
                    Integer decimais = SessaoController.parametroEmpresaLogado.getQuantidade_casas_decimais_balanca();
                    if (decimais != null) {
                        if (decimais == 2) {
                            peso = peso.divide(new BigDecimal(100), decimais, RoundingMode.HALF_UP);
                        }
                        if (decimais == 3) {
                            peso = peso.divide(new BigDecimal(1000), decimais, RoundingMode.HALF_UP);
                        }
                    }
                } else {
                    MetreMessage.dialogAlert("Informe um Peso inferior a 100Kg!",region, iptProduto.getScene().getWindow());
                }
            }
        }
        return peso;
    }

    @FXML
    private void juntarContas(ActionEvent event) {
        // Grouping accounts is refused for located accounts and while pending rows exist.
        if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
            MetreMessage.dialogAlert("Esta conta não pode ser agrupada!", region, iptProduto.getScene().getWindow());
            return;
        }
        if (SessaoController.tipoSistema.equals("Homologação")) {
            if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }
        SessaoController.itensTemporarios = new ArrayList<>();
        if (validaPedidoPendente()) {
            return;
        }
        AgruparContasController.fechamentoContaController = null;
        AgruparContasController.homeController = this;
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/AgruparContasFXML.fxml"), iptProduto.getScene().getWindow());
    }
    public boolean validaPedidoPendente() {
        // Appends pending rows to itensTemporarios, so the caller must have created the list;
        // callers here reset it first. The rows stay parked afterwards.
        SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));
        if (SessaoController.itensTemporarios.size() > 0) {
            MetreMessage.dialogAlert("Pedido Pendente!!!\nRegistre-o ou remova-o para prosseguir!", region, iptProduto.getScene().getWindow());
            return true;
        }
        return false;
    }

    @FXML
    private void onReabrirContaAtalhoBtn(KeyEvent event) {
        // Ctrl+M jumps to the tables before the function keys are checked.
        if (event.getCode() == KeyCode.M && event.isControlDown()) {
            Modulo.toMesa2();
        }
        switch (event.getCode()) {
            case F1:
                if (btnFecharConta.isDisable() == false) {
                    registrarPedidoAtalho();
                }
                break;
            case F6:
                if (btnConsultarConta.isDisable() == false) {
                    consultarConta();
                }
                break;
            case F9:
                if (!SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
                    return;
                }
                if (btnReceber.isDisable() == false) {
                    if (SessaoController.parametroEmpresaLogado.getForcar_fechamento_conta_receber()) {
                        if (SessaoController.mesaCorrente.getSituacao().equals("Recebendo")) {
                            receberConta();
                        } else {
                            MetreMessage.dialogAlert("Faça o fechamento da conta primeiramente!",region, iptProduto.getScene().getWindow());
                        }
                    } else {
                        receberConta();
                    }
                }
                break;
            case F10:
                if (btnFecharConta.isDisable() == false) {
                    fechaContaReabrirConta();
                }
                break;
            default:
        }
    }

    @FXML
    private void queimarFichas(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/CheckoutFichasFXML.fxml"), iptProduto.getScene().getWindow(), region);
    }

    /**
     * Returns true only when the user confirms and a non-empty password hashes to one in
     * senhasAdministradores. An empty or dismissed password returns false with no message.
     */
    private Boolean validaSenhaByPefilUsuario(String perfilCorrente) {
        if (MetreMessage.dialogConfirm("Acesso negado!", "O perfil de " + perfilCorrente + " não tem permissão!\nInforme a senha de superior!", region, iptProduto.getScene().getWindow())) {
            String pass = MetreMessage.dialogPassword("Informe a senha!!", region);
            if (pass != null && !pass.isEmpty()) {
                pass = CriptoUtils.criptografaSenha(pass);
                if (SessaoController.senhasAdministradores.contains(pass)) {
                    return true;
                } else {
                    MetreMessage.dialogAlert("A senha não confere!",region, iptQntProd.getScene().getWindow());
                }
            }
        }
        return false;
    }

    private void subGrupoClicked(Grupo_atendimento g, ActionEvent event) {
        // Closed accounts, located accounts and, in Homologação, located orders refuse group
        // selection; otherwise the group window opens over the product grid.
        if (SessaoController.pedidoCorrente != null) {
            if (SessaoController.pedidoCorrente.getSitucao().equals("Recebendo")) {
                MetreMessage.dialogAlert("Conta se encontra fechada!",region, iptProduto.getScene().getWindow());
                return;
            }
        }
        if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
            MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada.", region, iptProduto.getScene().getWindow());
            return;
        }
        if (SessaoController.tipoSistema.equals("Homologação")) {
            if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }
        SessaoController.grupoCorrente = g;
        GruposProdutosController.homeController = this;
        Bounds bounds = vGridNovosProdutos.getBoundsInLocal();
        Bounds screenBounds = vGridNovosProdutos.localToScreen(bounds);
        int x = (int) screenBounds.getMinX();
        int y = (int) screenBounds.getMinY();
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/GruposProdutosFXML.fxml"), iptProduto.getScene().getWindow(), x, y, ancRight.getWidth(), ancRight.getHeight());
    }

    private void atalhosKeyPressed(KeyEvent event) {
        // Key handler for the shell's children. F1 is the only key that works without Ctrl, and
        // ESCAPE only writes to the console.
        if (event.getCode() == KeyCode.F1) {
            if (!bntRegistrar.isDisable()) {
                registrarPedidoAtalho();
            }
        } else if (event.isControlDown() && event.getCode() == KeyCode.R) {
            darRecado();
        } else if (event.isControlDown() && event.getCode() == KeyCode.T) {
            abreJanelaTransferencias(new ActionEvent());
        } else if (event.isControlDown() && event.getCode() == KeyCode.F6) {
            if (!btnConsultarConta.isDisable()) {
                consultarConta();
            }
        } else if (event.isControlDown() && event.getCode() == KeyCode.F9) {
            if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TERMINAL.toString())) {
                return;
            }
            if (!btnReceber.isDisable()) {
                if (SessaoController.parametroEmpresaLogado.getForcar_fechamento_conta_receber()) {
                    if (SessaoController.mesaCorrente.getSituacao().equals("Recebendo")) {
                        receberConta();
                    } else {
                        MetreMessage.dialogAlert("Faça o fechamento da conta primeiramente!",region, iptProduto.getScene().getWindow());
                    }
                } else {
                    receberConta();
                }
            }
        } else if (event.isControlDown() && event.getCode() == KeyCode.F12) {
            if (!btnCaixa.isDisable()) {
                abrirMenuCaixa();
            }
        } else if (event.getCode() == KeyCode.ESCAPE) {
            System.out.println("esc");
        }
    }

    private void produtoClicked(Produto p, ActionEvent event) {
        // Quick product buttons respect the located-account lock before processaPedido.
        if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
            MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada.", region, iptProduto.getScene().getWindow());
        } else if (SessaoController.tipoSistema.equals("Homologação")) {
            if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
            } else {
                processaPedido(p);
            }
        } else {
            processaPedido(p);
        }
    }

    private void fechaContaClicked(ActionEvent event) {
        fechaContaReabrirConta();
    }

    private void iptProdutoTextChanged(ObservableValue observable, String oldValue, String newValue) {
        // A leading + or - removes every occurrence of that sign: +12 becomes 12, and -a-b becomes
        // ab. setText fires this listener again with the stripped text.
        if (newValue.startsWith("+")) {
            iptProduto.setText(iptProduto.getText().replace("+", ""));
        }
        if (newValue.startsWith("-")) {
            iptProduto.setText(iptProduto.getText().replace("-", ""));
        }
    }

    private void selecaoItemChanged(ObservableValue observable, TableView.TableViewSelectionModel oldValue, TableView.TableViewSelectionModel newValue) {
        // Same button rules as selecionarTabela for pending and registered rows; any other
        // situation, or no selection, disables all three.
        if (newValue.getSelectedItem() != null) {
            if (((Pedido_item) newValue.getSelectedItem()).getSituacao().equals("Pedido")) {
                btnMenos.setDisable(false);
                btnMais.setDisable(false);
                btnCancelar.setDisable(false);
            } else if (((Pedido_item) newValue.getSelectedItem()).getSituacao().equals("Registrado")) {
                btnMenos.setDisable(false);
                btnMais.setDisable(true);
                btnCancelar.setDisable(true);
            } else {
                btnMenos.setDisable(true);
                btnMais.setDisable(true);
                btnCancelar.setDisable(true);
            }
        } else {
            btnMenos.setDisable(true);
            btnMais.setDisable(true);
            btnCancelar.setDisable(true);
        }
    }

    private void onTabelaItemRemovido(ObservableValue observable, Pedido_item oldValue, Pedido_item newValue) {
        // Both listeners treat any selection change as a single click.
        selecionarTabela(1);
    }

    private void onTabelaItemSelecionado(ObservableValue observable, Pedido_item oldValue, Pedido_item newValue) {
        selecionarTabela(1);
    }

    private static ObservableValue totalCellValue(TableColumn.CellDataFeatures cellData) {
        // 12.349 shows as 12.34.
        return new SimpleStringProperty(((Pedido_item) cellData.getValue()).getTotal().setScale(2, RoundingMode.DOWN).toString());
    }

    private static ObservableValue quantidadeCellValue(TableColumn.CellDataFeatures cellData) {
        return new SimpleStringProperty(OUtils.isInteiroReturn(((Pedido_item) cellData.getValue()).getQuantidade()).toString());
    }

    private static ObservableValue descricaoCellValue(TableColumn.CellDataFeatures cellData) {
        // The description is trimmed. A non-empty message follows in italics, quoted, indented 10
        // pixels, with every || removed.
        VBox vb = new VBox();
        Label descricao = new Label(((Pedido_item) cellData.getValue()).getProduto().trim());
        vb.getChildren().add(descricao);
        if (((Pedido_item) cellData.getValue()).getMensagem() != null && !((Pedido_item) cellData.getValue()).getMensagem().isEmpty()) {
            HBox hbox = new HBox();
            hbox.setStyle("-fx-padding:0px 0px 0px 10px;");
            Label recado = new Label("\"" + ((Pedido_item) cellData.getValue()).getMensagem().replace("||", "") + "\"");
            recado.setStyle("-fx-font-size: 10px; -fx-font-style:italic");
            hbox.getChildren().add(recado);
            vb.getChildren().add(hbox);
        }
        return new SimpleObjectProperty(vb);
    }

}
