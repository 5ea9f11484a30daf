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

public class HomeController implements Initializable {

    SqlMap<Pedido> pedidoService;
    public ObservableList<Pedido_item> itensData = FXCollections.observableArrayList();
    public Boolean situacaoPedindo = false;
    public static HomeController homeC;
    public Grupo_atendimento grupo;
    public HomeView homeView;
    public HBox hboxMenus;
    private Label lblCouvert2;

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
    JFXButton button = null;

    private Boolean mostraActions;
    public static AppControllerController appControllerController;

    // On a cashier terminal in production, opens the NCM correction window when products on sale have NCM codes missing from the IBPT table
    private void verificarNCMS() {
        // Deferred to the FX thread so the check runs after initialize returns and iptProduto has
        // a scene window to own the correction dialog.
        Platform.runLater(() -> {
            System.out.println("1: " + SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString()));
            if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
                System.out.println("2: " + SessaoController.tipoSistema.equalsIgnoreCase("PRODUÇÃO"));
                if (SessaoController.tipoSistema.equalsIgnoreCase("PRODUÇÃO")) {
                    System.out.println("TEM: " + SessaoController.defaultDao.produtoService.CustomQueryInteger("select count(*) from produto p where p.id_ncm in(select n.id_ncm from ncm n where n.codigo not in(select i.codigo from ibpt i )) and p.vende = 1"));
                    // Counts products on sale (vende = 1) whose NCM code has no IBPT row. Any
                    // count above zero opens the correction window.
                    if (SessaoController.defaultDao.produtoService.CustomQueryInteger("select count(*) from produto p where p.id_ncm in(select n.id_ncm from ncm n where n.codigo not in(select i.codigo from ibpt i )) and p.vende = 1").intValue() > 0) {
                        System.out.println("3: " + (SessaoController.defaultDao.produtoService.CustomQueryInteger("select count(*) from produto p where p.id_ncm in(select n.id_ncm from ncm n where n.codigo not in(select i.codigo from ibpt i )) and p.vende = 1").intValue() > 0));
                        Modulo.novaJanelaAnchorUNDecorated(getClass().getResource("/fxml/CorrecaoNCMFXML.fxml"), iptProduto.getScene().getWindow(),
                                region, true);
                    }
                }
            }
        });

    }

    RulesUtil ru = new RulesUtil();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Order matters here. carregarDadosController loads parameters, products and the caixa
        // that init("0") and loadLabels read. verificarNCMS runs last.
        carregarDadosController();
        // Translucent black overlay: alpha 0x99 is 153/255, about 60%. It stays hidden until a
        // dialog that receives region shows it.
        region.setStyle("-fx-background-color: #00000099;");
        region.setVisible(false);
        homeView = new HomeView(this);
        registraAtalhos();
        init();
        try {
            // If the placeholder FXML fails to load, the error is only logged and the table keeps
            // its default placeholder.
            idTableProduto.setPlaceholder((Node) FXMLLoader.load(MainApp.class.getResource("/fxml/EmptyTableFXML.fxml")));
        } catch (IOException ex) {
            Logger.getLogger(HomeController.class.getName()).log(Level.SEVERE, null, ex);
        }
        loadLabels();
        verificarNCMS();
    }

    /**
     * Sets every user's caixa_corrente to the id of that user's caixa with situacao 'Aberto', or
     * to NULL when there is none. The current user is then reloaded so getCaixa_corrente()
     * reflects the update. More than one open caixa for one user makes the scalar subquery fail,
     * which lands in the catch and shows a warning.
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
        colProd.setCellValueFactory(param -> celulaProduto(param));

        colqnt.setCellValueFactory(param -> celulaQuantidade(param));

        colCusto.setCellValueFactory(new PropertyValueFactory<>("preco"));
        
        colTotal.setCellValueFactory(param -> celulaTotal(param));

        // Registers this instance before any listener can fire, so other controllers reach the
        // newest home screen.
        AppControllerController.homeController = this;
        idTableProduto.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> aoSelecionarItem(observable, oldValue, newValue));
        if (!SessaoController.parametroEmpresaLogado.getUtiliza_recado_direcionado()) {
            gridComands.getChildren().remove(btnRecadoDirecionado);
        }

        if (SessaoController.ecf == null) {
            gridComands.getChildren().remove(btnMenuFiscal);
        }
        if (!SessaoController.parametroEmpresaLogado.getModulo_ficha()) {
            gridComands.getChildren().remove(btnFichas);
        }
        // Parameters must be loaded before the product check below, which reads
        // getProdutos_em_tela.
        if (SessaoController.parametroLogado == null) {
            SessaoController.carregarParametros();
        }
        // Products are cached in the session and loaded only once. The list stays empty when no
        // produtos_em_tela is configured or the query fails. The failure dialog is deferred
        // because no window exists yet.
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
        // Buttons are built from the lists loaded above, so these calls must follow them.
        carregarSubGruposNosBotoes();
        carregarProdutosNosBotoes();

        // Terminal mode strips cashier-only controls. Item transfer stays only when the company
        // allows it.
        if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TERMINAL.toString())) {
            gridModulos.getChildren().removeAll(btnbalcao);
            boxLeft.getChildren().removeAll(hboxMenus, btnReceber);
            gridComands.getChildren().removeAll(btnCaixa, btnMenuFiscal, btnAgrupar);
            gridComands.getChildren().remove(btnTrocarUsuario);
            if (!SessaoController.parametroEmpresaLogado.getTerminal_garcon_transfere_item()) {
                gridComands.getChildren().remove(btnTransferirItens);
            }
        } else if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
            // Open caixas are synced first so getCaixa_corrente below is current.
            validarCaixasAbertosUsuarios();
            if (SessaoController.usuarioCorrente.getCaixa_corrente() != null) {
                SessaoController.caixaCorrente = SessaoController.defaultDao.caixaService.getByID(SessaoController.usuarioCorrente.getCaixa_corrente(), new Caixa());
                // The cost center follows the caixa period: "Manhã" gives the morning id, "Tarde"
                // the afternoon id, and anything else the night id.
                if (SessaoController.caixaCorrente.getPeriodo().contains("Manhã")) {
                    SessaoController.centroCusto = SessaoController.defaultDao.centroCustoService.getByIDCustomQuery("select * from centro_custo where id_centro_custo =" + SessaoController.parametroEmpresaLogado.getId_centro_custo_matutino(), new Centro_Custo());
                } else if (SessaoController.caixaCorrente.getPeriodo().contains("Tarde")) {
                    SessaoController.centroCusto = SessaoController.defaultDao.centroCustoService.getByIDCustomQuery("select * from centro_custo where id_centro_custo =" + SessaoController.parametroEmpresaLogado.getId_centro_custo_vespertino(), new Centro_Custo());
                } else {
                    SessaoController.centroCusto = SessaoController.defaultDao.centroCustoService.getByIDCustomQuery("select * from centro_custo where id_centro_custo =" + SessaoController.parametroEmpresaLogado.getId_centro_custo_noturno(), new Centro_Custo());
                }
                // A caixa open on another terminal is refused unless the company allows
                // simultaneous users. The session caixa is cleared, login restarts in a new stage
                // and the main window closes. This is deferred to the FX thread because the dialog
                // needs iptProduto's window.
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
                // Any exception while formatting dt_caixa marks the caixa as unusable. It is
                // detached from the user and that change is persisted, so the next load does not
                // pick it up again.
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
        registrarEventosListener();

    }

    /**
     * mostraActions is set false here and init(String) does not change it, so gridCenter is
     * removed from gridRigth.
     */
    private void init() {
        mostraActions = false;
        try {
            homeC = this;
            init("0");
        } catch (Exception e) {
            LogUtils.error(e);
        }
        if (mostraActions) {
            gridRigth.getChildren().add(gridCenter);
        } else {
            gridRigth.getChildren().remove(gridCenter);

        }
        // Hides the people counter when the company does not track the number of people.
        if (!SessaoController.parametroEmpresaLogado.getTrabalha_quantidade_pessoas()) {
            gridTop.getChildren().remove(hBoxPessoas);
        }
        lblAtalhoTrocarUsuario.setVisible(false);
    }

    /**
     * Clears every accelerator on the content scene. An exception, for example when no scene is
     * attached, is ignored.
     */
    public void removerListener() {

        idTableProduto.getSelectionModel().selectedItemProperty()
                .removeListener((observable, oldValue, newValue) -> aoRemoverListenerSelecao(observable, oldValue, newValue));

        try {
            AppControllerController.appControllerController.conteudo.getScene().getAccelerators().clear();
        } catch (Exception e) {

        }

    }

    /**
     * The type argument is not read. This resets the entry fields and re-applies the state of the
     * current table and order.
     */
    public void init(String type) {

        bntRegistrar.setDisable(true);
        carregaDadosMesaCorrente();
        idTableProduto.setItems(itensData);
        iptProduto.setText("");
        iptQntProd.setText("");
        // Focus is requested later on the FX thread so it lands after the current layout and
        // event.
        Platform.runLater(() -> iptProduto.requestFocus());
        validaGridProdutos();
        validaGridGrupoAtendimento();
        if (SessaoController.produto_temporario != null) {
            carregarProdutoDaPesquisa();
        }
        if (SessaoController.mesaCorrente != null) {
            // A table numbered "999999999" skips the service-fee block, leaving gridTaxaServicos
            // as it was.
            if (!SessaoController.mesaCorrente.getNumero_mesa().equals("999999999")) {
                if (SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0.0) {
                    lblTaxaServico.setText("Taxa de Serviços: [" + SessaoController.pedidoCorrente.getTaxa_servico() + "%]");
                    lblValorCouvert.setText(OUtils.formataParaMoeda(SessaoController.pedidoCorrente.getCouvert()));
                    // JavaFX rejects a node added twice to the same parent, so it is inserted at
                    // index 1 only when absent.
                    if (!gridLabels.getChildren().contains(gridTaxaServicos)) {
                        gridLabels.getChildren().add(1, gridTaxaServicos);
                    }
                } else {
                    gridLabels.getChildren().remove(gridTaxaServicos);
                }
            }
        } else {
            // With no current table the company's default service rate is shown.
            lblTaxaServico.setText("Taxa de Serviços: [" + SessaoController.parametroEmpresaLogado.getTaxa_servico() + "%]");
        }
        btnCancelar.setDisable(true);

        idTableProduto.selectionModelProperty()
                .addListener((observable, oldValue, newValue) -> aoMudarModeloSelecao(observable, oldValue, newValue));
        iptProduto.textProperty()
                .addListener((observable, oldValue, newValue) -> aoMudarTextoProduto(observable, oldValue, newValue));

        // Exceptions here are swallowed so missing couvert or order data does not abort init. That
        // includes index 2 being past the end of gridLabels.
        try {
            if (SessaoController.couvertCorrente != null) {
                lblCouvert2.setText("[" + SessaoController.couvertCorrente.getDia() + " - " + SessaoController.couvertCorrente.getHora_inicio() + " às " + SessaoController.couvertCorrente.getHora_fim() + " (" + OUtils.formataParaMoeda(SessaoController.couvertCorrente.getValor()) + ")]");
                if (!gridLabels.getChildren().contains(gridCouvert)) {
                    gridLabels.getChildren().add(2, gridCouvert);
                }
            } else if (SessaoController.pedidoCorrente.getCouvert().doubleValue() > 0.0) {
                lblCouvert2.setText("[" + SessaoController.couvertCorrente.getDia() + " - " + SessaoController.couvertCorrente.getHora_inicio() + " às " + SessaoController.couvertCorrente.getHora_fim() + " (" + OUtils.formataParaMoeda(SessaoController.couvertCorrente.getValor()) + ")]");
                if (!gridLabels.getChildren().contains(gridCouvert)) {
                    gridLabels.getChildren().add(2, gridCouvert);
                }
            } else if (SessaoController.pedidoCorrente.getCouvert().doubleValue() == 0.0) {
                gridLabels.getChildren().remove(gridCouvert);
            }
        } catch (Exception e) {
        }
        btnMenos.setDisable(true);
        registrarEventosListener();
        SessaoController.moduloCorrente = ModuloCorrente.SALAO;
    }

    /**
     * Subgroup buttons are enabled only when both a table and an order are current and the order
     * is not "Recebendo". A NullPointerException means the order data is incomplete. It triggers a
     * warning, clears table and order, and returns to the table screen. Later nodes in the loop
     * then see no table and are disabled.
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
     * Same rule for the product grid. The container and each child are both set, so the children's
     * own flags match the container's state.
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

}
