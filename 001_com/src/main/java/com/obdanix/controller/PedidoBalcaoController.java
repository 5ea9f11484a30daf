/*
 * Runs the counter ("balcao") and delivery order screens from one JavaFX controller, and the
 * static field tipo decides which layout initialize builds. The static pedidoCorrente holds the
 * order being edited and is shared with BalcaoView, which keeps the item list, and DeliveryView,
 * which looks up clients and addresses. On the counter, items go into tblPedido and are then sent
 * either to the account-closing screen (pagarPedidoBalcao then toReceber) or straight to a full
 * receipt (receberEmDinheiro, receberRapido). For delivery, Pedir fills the order header and
 * pagarPedidoBalcao fills the payment tab. confirmarPedidoDelivery then saves the order and its
 * items on a background thread and prints them through imprimirDelivery. Persistence goes through
 * the SqlMap services in SessaoController.defaultDao, plus three local services bound to the
 * homologation connection.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;
import com.rallato.enums.ModuloCorrente;
import com.rallato.services.interfaces.Impressoes;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Produto;
import com.obdanix.app.MainApp;
import com.obdanix.conexao.Conexao;
import com.obdanix.controller.external.ClienteEditarController;
import com.obdanix.controller.external.ConsultaPorEnderecoController;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.paf.util.TelefoneUtils;
import com.obdanix.pojo.Impressora;
import com.obdanix.pojo.PedidoStatus;
import com.obdanix.pojo.Pedido_Impressao;
import com.obdanix.view.BalcaoView;
import com.obdanix.view.DeliveryView;
import com.obdanix.view.FichaTecnicaView;

import java.awt.Desktop;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import org.sql2o.Sql2oException;

/**
 * One instance serves one loaded screen, but the current order, the mode and several
 * back-references live in static fields. Other controllers (FechamentoContaController,
 * ClienteController, PizzariaController and others) receive this instance through their own static
 * fields before their windows open, so they can call back into it.
 */
public class PedidoBalcaoController implements Initializable {

    /**
     * Holds "balcao" or "delivery". initialize and createListeners read it to choose which tabs,
     * buttons and listeners exist, so it must be set before the FXML is loaded. Because it is
     * static, a value set by novo or receberRapido carries over to the next screen load.
     */
    public static String tipo = "balcao";//delivery, balcao
    public DeliveryView deliveryView;
    public BalcaoView balcaoView;
    LoadingController loadingController = null;
    public static Thread th;
    /**
     * The order under edit, shared by every method here and by BalcaoView/DeliveryView. An
     * id_pedido of null means it is not yet in the database, and the save paths branch on that.
     * After each completed save or receipt it is replaced with a new empty Pedido.
     */
    public static Pedido pedidoCorrente;
    /**
     * These three services are built in initialize against
     * SessaoController.getConHomologacao()/Conexao.getSql2oHomologacao(), not against defaultDao.
     * localizarConta reads through pedidoService and pedidoItemService.
     */
    SqlMap<Mesa> mesaService = null;
    SqlMap<Pedido> pedidoService = null;
    SqlMap<Pedido_item> pedidoItemService = null;
    int existes = 0;

    public GridPane panel = new GridPane();
    public Produto produtoPesquisado;
    @FXML
    public AnchorPane conteudo;
    @FXML
    public TabPane pane;
    @FXML
    public Tab tabCliente;
    @FXML
    public TextField iptTelefone;
    @FXML
    public TableView<Cliente> tblClientes;
    @FXML
    public TableColumn<Cliente, ?> colCodigo;
    @FXML
    public TableColumn<Cliente, ?> colNome;
    @FXML
    public TableView<Pedido_item> tblPedido;
    @FXML
    public TableColumn<Pedido_item, String> colQuantidade;
    @FXML
    public TableColumn<Pedido_item, VBox> colProduto;
    @FXML
    public TableColumn<Pedido_item, String> colPreco;
    @FXML
    public TableColumn<Pedido_item, String> colTotal;
    @FXML
    public HBox gridEndereco;
    @FXML
    public TextField iptCep;
    @FXML
    public TextField iptLogradouro;
    @FXML
    public Button btnBuscarEndereco;
    @FXML
    public TextField iptNumero;
    @FXML
    public TextField iptBairro;
    @FXML
    public TextField iptCidade;
    @FXML
    public TextField iptUF;
    @FXML
    public TextField iptComplemento;
    @FXML
    public ToggleButton btnEntrega;
   
    @FXML
    public ProgressIndicator pgBar;
    @FXML
    public WebView wvMaps;

    @FXML
    public TextArea textObservacoes;
    @FXML
    public TreeTableView<String> tblViewPedidos;
    @FXML
    public TreeTableColumn<String, String> tColProd;
    @FXML
    public Button btnPedir;
    @FXML
    public Tab tabPedido;
    @FXML
    public Button btnMenos;
    @FXML
    public Button btnMais;
    @FXML
    public Button btnDel;
    @FXML
    public Label lblSubtotal;
    @FXML
    public Label lblTotalEntrega;
    @FXML
    public Label lblTotal;
    @FXML
    public JFXButton btnNovoPedido;
    @FXML
    public JFXButton cancelar;
    @FXML
    public JFXTextField iptPesquisarProduto;
    @FXML
    public JFXTextField iptQntProduto;
    @FXML
    public ScrollPane quadroProdutos;
    @FXML
    public HBox gridAtalhos;
    @FXML
    public Button btnToPizza;
    @FXML
    public Tab tabEntrega;
    @FXML
    public TextField iptDistancia;
    @FXML
    public TextField iptRegiao;
    @FXML
    public TextField iptTaxa;
    @FXML
    public TextField iptDistanciaMetros;
    @FXML
    public Tab tabPagamento;
    @FXML
    public HBox gridBotoesPedido;
    @FXML
    public JFXButton btnFinalizarPedido;
    @FXML
    public JFXButton btnPagar;
    @FXML
    public TextField iptReferencia;
    @FXML
    public TableView<Pedido_item> tblPagamento;
    @FXML
    public TextField iptPagamentoSubTotal;
    @FXML
    public TextField iptPagamentoTaxaEntrega;
    @FXML
    public TextField iptPagamentoTotal;
    @FXML
    public TextField iptPagamentoLogradouro;
    @FXML
    public TextField iptPagamentoNumero;
    @FXML
    public TextField iptPagamentoCEP;
    @FXML
    public TextField iptPagamentoCidade;
    @FXML
    public TextField iptPagamentoBairro;
    @FXML
    public TextField iptPagamentoComplemento;
    @FXML
    public TextField iptPagamentoReferencia;
    @FXML
    public CheckBox cbTroco;
    @FXML
    public JFXTextField iptPagamentoTrocoPara;
    @FXML
    public ComboBox<String> cbPagamentoFormaRecebimento;
    @FXML
    public TableColumn<Pedido_item, String> colPagamentoProduto;
    @FXML
    public TableColumn<Pedido_item, String> colPagamentoQuantidade;
    @FXML
    public TableColumn<Pedido_item, String> colPagamentoPreco;
    @FXML
    public AnchorPane conteudoExpedicao;
    @FXML
    public Button btnConfirmarPedido;
    @FXML
    public TextField iptPagamentoCliente;
    @FXML
    public TextField iptPagamentoTelefone;
    @FXML
    public CheckBox cbEntregaProgramada;
    @FXML
    public Label lblDataProgramada;
    @FXML
    public JFXDatePicker iptDataEntrega;
    @FXML
    public Label lblCBEntregaProgramada;
    @FXML
    private TextArea iptObservacao;
    @FXML
    private Button btnRecado;
    @FXML
    private Button btnMenuCombo;
    @FXML
    public VBox content;
    @FXML
    private JFXButton btnAbreMenuFiscal;
    @FXML
    private Button btnLocalizarConta;
    @FXML
    private AnchorPane conteudoVBOX;
    @FXML
    private Tab tabHistorico;
    @FXML
    private Button btnPagarEmDinheiro;
    @FXML
    public Region region;
    @FXML
    public Button btnAlterarCadastro;
    @FXML
    private MenuButton btnMenuAcessosRapidos;
    @FXML
    private Label lblVencto;
    @FXML
    private DatePicker iptDtVencimento;
    @FXML
    public TextField iptAcrescimo;
    @FXML
    public TextField iptDesconto;
    @FXML
    private Button btnCupomFicha;
    @FXML
    private JFXRadioButton ckbEntrega;
    @FXML
    private JFXRadioButton ckbRetirada;
    @FXML
    public AnchorPane teclado;
    
    @FXML
    private JFXTextField iptValorTroco;

    /**
     * When true, init loads the order whose id is in pedidoAlterando instead of looking for a
     * pending counter order. carregarPedidoAlterando clears both fields once it has run, and
     * confirmarPedidoButton, toReceber and sairPedido also clear the flag.
     */
    public Boolean alterando = false;
    public Integer pedidoAlterando = null;
    @FXML
    public JFXTextField iptTipoLogradouro;
    @FXML
    public JFXTextField iptPagamentoTipoLogradouro;
    /**
     * Marks a delivery that is being edited. It is read only by CancelarPedidoDelivery, which
     * skips the confirmation dialog while it is true, and every exit path resets it to false.
     */
    public Boolean alterandoDelivery = false;
    @FXML
    private AnchorPane progress;
    @FXML
    private AnchorPane conteudoPagamento;
    @FXML
    private JFXButton btnCancelarPedidoPagamento;
    @FXML
    private ProgressIndicator pgBalcao;
    @FXML
    private BorderPane borderBalcao;
    @FXML
    private Label lblRecebimentoBalcao;
    @FXML
    public JFXButton btnPesquisarCliente;
    @FXML
    public JFXButton btnNovoCliente;
    @FXML
    public JFXButton btnConfirmarTelefone;
    @FXML
    public Label lblCreditoDisponivel;
    @FXML
    public TextArea txtCreditoCliente;
    @FXML
    public TableView<Pedido> tblReaproveitar;
    @FXML
    public TableColumn<Pedido, JFXButton> colReaproveitar;
    @FXML
    private VBox vBoxLabels;
    @FXML
    private HBox gridTaxaEntrega;

    /**
     * init must run before startComponents: init fills SessaoController.formasRapidas when it is
     * null and creates balcaoView, and startComponents iterates that list at once and calls
     * isEmpty on it. criaEventosKeys also needs formasRapidas, because its key handlers stream
     * over that list.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        panel.setFocusTraversable(false);
        // region is a dimming overlay, kept hidden here. It is handed to the MetreMessage and
        // Modulo dialogs so they can show it behind modal windows.
        region.setStyle("-fx-background-color: #00000099;");
        region.setVisible(false);

        init();

        startComponents();

        criaEventosKeys();

        // Passes a limit of 100 to MaskFieldUtil.maxField for the three free-text address fields
        // that Pedir copies into the order.
        MaskFieldUtil.maxField(iptLogradouro, 100);
        MaskFieldUtil.maxField(iptReferencia, 100);
        MaskFieldUtil.maxField(iptComplemento, 100);

        // These services use the homologation connection pair, so localizarConta searches that
        // database rather than the one behind SessaoController.defaultDao.
        mesaService = new SqlMap(new Mesa(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        pedidoService = new SqlMap(new Pedido(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        pedidoItemService = new SqlMap(new Pedido_item(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());

        // <editor-fold defaultstate="collapsed" desc="REMOVE BOTOES DA TELA DE ACORDO COM OS PARAMETROS">  
        if (SessaoController.tipoSistema.equals("Homologação") || !SessaoController.empresaLogada.getDados_seguros_balcao()) {
            gridAtalhos.getChildren().removeAll(btnLocalizarConta);
        }
        if (!SessaoController.parametroEmpresaLogado.getModulo_ficha()) {
            gridAtalhos.getChildren().removeAll(btnCupomFicha);
        }
        if (gridAtalhos.getChildren().size() == 0) {
            content.getChildren().remove(gridAtalhos);
        } else {
            if (content.getChildren().indexOf(gridAtalhos) == -1) {
                content.getChildren().add(2, gridAtalhos);
            }
        }
        //</editor-fold>
        FechamentoContaController.balcaoController = null;
        // pedidoCorrente is static, so an order left by an earlier screen is kept. A new Pedido is
        // created only when none exists, because the branches below call setTipo_pedido on it.
        if (pedidoCorrente == null) {
            pedidoCorrente = new Pedido();
        }

        // Counter mode: registers this controller with AppControllerController and hides the
        // client, delivery and payment tabs, so the order tab is the only one used. The Finish
        // button is removed because counter orders end through payment instead.
        if (tipo.equals("balcao")) {
            AppControllerController.balcaoController = this;
            pane.getTabs().remove(tabCliente);
            pane.getTabs().remove(tabEntrega);
            pane.getTabs().remove(tabPagamento);
            tabPedido.setDisable(false);
            pane.getSelectionModel().select(tabPedido);
            gridBotoesPedido.getChildren().removeAll(btnFinalizarPedido);
            pedidoCorrente.setTipo_pedido("B");

            Platform.runLater(iptPesquisarProduto::requestFocus);
        } else {
            AppControllerController.DeliveryController = this;
            pane.getTabs().remove(tabHistorico);

            SessaoController.tipoPedido = "D";

            tabPedido.setText("PEDIDO");

            if (deliveryView == null) {
                deliveryView = new DeliveryView(this);
            }

            gridBotoesPedido.getChildren().remove(btnPagarEmDinheiro);

            gridBotoesPedido.getChildren().remove(btnMenuAcessosRapidos);

            gridBotoesPedido.getChildren().removeAll(btnNovoPedido, cancelar);

            if (pedidoCorrente == null) {
                pedidoCorrente = new Pedido();
            }

            pedidoCorrente.setTipo_pedido("D");
            
            Platform.runLater(iptTelefone::requestFocus);

            pane.getSelectionModel().select(tabCliente);

            tabPedido.setDisable(true);
            tabPagamento.setDisable(true);
            
            // The client-registry check runs only when a delivery screen opens.
            validarCadastrosClientes();
        }

        // The delivery-fee row exists only for type "D" orders and is inserted at index 1 of the
        // totals box. The contains checks keep it from being added twice or removed when absent.
        if (pedidoCorrente.getTipo_pedido().equals("B")) {
            if (vBoxLabels.getChildren().contains(gridTaxaEntrega)) {
                vBoxLabels.getChildren().remove(gridTaxaEntrega);
            }
        } else {
            if (!vBoxLabels.getChildren().contains(gridTaxaEntrega)) {
                vBoxLabels.getChildren().add(1, gridTaxaEntrega);
            }
        }

        // Prints the vertical scroll position of the product grid each time it changes; nothing
        // else reads it.
        quadroProdutos.vvalueProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> observable,
                    Number oldValue, Number newValue) {
                System.out.println("CHANGE NUMBER: " + newValue);
            }
        });
    }
    
    /**
     * Keeps the chef.cliente registry in step with mydata.cliente. It acts only when the company
     * has dados_seguros and both logged companies share the same nome_fantasia. When mydata holds
     * more clients (for example 120 against 118), all client, phone, neighbourhood and region rows
     * in chef are deleted and copied again from mydata. Any exception shows an error message, and
     * the remaining commands are not tried again.
     */
    public void validarCadastrosClientes(){
        //Adicionando tratamento para o cadastro de clientes
        System.out.println(SessaoController.empresaLogada.getNome_fantasia().equals(SessaoController.empresa2Logada.getNome_fantasia()));
        System.out.println(SessaoController.empresa2Logada.getNome_fantasia());
        System.out.println(SessaoController.empresaLogada.getNome_fantasia());
        if(SessaoController.empresaLogada.getDados_seguros() && SessaoController.empresaLogada.getNome_fantasia().equals(SessaoController.empresa2Logada.getNome_fantasia())){
            try{
                Integer qnt = SessaoController.defaultDao.clienteService.CustomQueryInteger("select count(id_cliente) from chef.cliente");
                Integer qntm = SessaoController.defaultDao.clienteService.CustomQueryInteger("select count(id_cliente) from mydata.cliente");
                System.out.println("QNT: "+qnt);
                System.out.println("qntm: "+qntm);
                System.out.println("qntm > qnt "+ (qntm > qnt));
                if(qntm > qnt){
                    SessaoController.windowsMensagens.warn("Atenção!!!","O sistema detectou uma diferença no cadastro de clientes!\nO sistema irá organizálos. Aguarde....");
                    if(qntm > qnt){
                        List<String> comandos = new ArrayList<>();
                        // Foreign key checks are switched off first and back on last, so the
                        // deletes and inserts can run in this fixed order across tables that
                        // reference each other.
                        comandos.add("set foreign_key_checks = 0;");
                        comandos.add("delete from chef.telefone;");
                        comandos.add("delete from chef.cliente;");
                        comandos.add("delete from chef.bairro;");
                        comandos.add("delete from chef.regiao;");
                        comandos.add("delete from chef.regiao_bairro;");
                        comandos.add("insert into chef.cliente  select * from mydata.cliente;");
                        comandos.add("insert into chef.telefone  select * from mydata.telefone;");
                        comandos.add("insert into chef.bairro  select * from mydata.bairro;");
                        comandos.add("insert into chef.regiao  select * from mydata.regiao;");
                        comandos.add("insert into chef.regiao_bairro  select * from mydata.regiao_bairro;");
                        comandos.add("set foreign_key_checks = 1;");
                        SessaoController.defaultDao.clienteService.execute(comandos);
                    }
                    SessaoController.windowsMensagens.info("Informação!!!","O sistema organizou todos os cadastros!!!");
                }
            }catch(Exception e){
                SessaoController.windowsMensagens.error("Atenção!!!","O sistema não conseguiu organizar os cadastros!\nEntre em contato com o suporte Sistemix!");
            }
        }
    }

    /**
     * Builds one menu item per quick payment form in SessaoController.formasRapidas, showing its
     * upper-cased description and, when set, its shortcut text. Then it removes buttons the
     * terminal or company parameters do not allow, applies money and phone masks, and registers
     * the listeners. formasRapidas must be non-null by now; init fills it.
     */
    public void startComponents() {
        if (SessaoController.formasRapidas.isEmpty()) {
            gridBotoesPedido.getChildren().remove(btnMenuAcessosRapidos);
        }
        btnMenuAcessosRapidos.getItems().clear();
        for (Forma_quitacao forma : SessaoController.formasRapidas) {
            HBox box = new HBox();
            HBox box2 = new HBox();
            HBox box3 = new HBox();

            Label descricao = new Label(forma.getDescricao().toUpperCase());
            descricao.setStyle("-fx-text-fill:white; -fx-font-size:15px;");
            box2.getChildren().add(descricao);

            // getAtalho must be non-null here, because isEmpty is called on it directly. An empty
            // shortcut just leaves the right-hand box empty.
            if (!forma.getAtalho().isEmpty()) {
                Label atalho = new Label(forma.getAtalho());
                atalho.setStyle("-fx-text-fill:white; -fx-font-size:12px; -fx-font-weight: bold;");
                box3.getChildren().add(atalho);
            }

            box2.setAlignment(Pos.BOTTOM_LEFT);
            box3.setAlignment(Pos.TOP_RIGHT);

            box.getChildren().addAll(box2, box3);
            box.setStyle("-fx-background-color:  #4CAF50; -fx-pref-width: 162px;");

            MenuItem item = new MenuItem("", box);
            item.setStyle("-fx-background-color:  #4CAF50; -fx-pref-width: 162px;");
            // A quick payment needs at least one item in tblPedido; otherwise an alert is shown
            // and nothing is saved.
            item.setOnAction((ActionEvent event) -> {

                if (tblPedido.getItems().size() > 0) {
                    receberRapido(forma);
                } else {
                    MetreMessage.dialogAlert("Selecione ao menos 1 item!", region, iptPesquisarProduto.getScene().getWindow());
                }
            });

            item.setStyle("-fx-font-size:15px; -fx-padding:0px; -fx-border-color:transparent; -fx-background-color: #4CAF50;");
            btnMenuAcessosRapidos.getItems().add(item);
        }

        //BOTAO DA FISCAL
        if (SessaoController.ecf == null) {
            gridBotoesPedido.getChildren().remove(btnAbreMenuFiscal);
        }

        MaskFieldUtil.monetaryField(iptPagamentoTrocoPara);
        MaskFieldUtil.monetaryField(iptValorTroco);

        MaskFieldUtil.foneField(iptPagamentoTelefone);//TELEFONE DELIVERY

        if (!SessaoController.parametroLogado.getPizzaria() && !SessaoController.parametroLogado.getCombo()) {

        }

        if (!SessaoController.parametroEmpresaLogado.getTrabalha_pizzaria() && !SessaoController.parametroEmpresaLogado.getTrabalha_combo()) {

        }

        // The pizza and combo shortcuts need both the terminal parameter and the company parameter
        // switched on; either one being off removes the button.
        if (!SessaoController.parametroLogado.getPizzaria() || !SessaoController.parametroEmpresaLogado.getTrabalha_pizzaria()) {
            gridAtalhos.getChildren().remove(btnToPizza);
        }

        if (!SessaoController.parametroLogado.getCombo() || !SessaoController.parametroEmpresaLogado.getTrabalha_combo()) {
            gridAtalhos.getChildren().remove(btnMenuCombo);
        }

        pane.setFocusTraversable(false);

        // If the empty-table FXML fails to load, the error is logged and tblPedido keeps its
        // default placeholder.
        try {
            tblPedido.setPlaceholder(FXMLLoader.load(MainApp.class.getResource("/fxml/EmptyTableFXML.fxml")));
        } catch (IOException ex) {
            Logger.getLogger(PedidoBalcaoController.class.getName()).log(Level.SEVERE, null, ex);
        }

        createListeners();
    }

    /**
     * Loads the quick payment forms once per session, from forma_quitacao rows with usado_ECF = 1
     * and recebe_rapido = 1, and creates balcaoView once per controller. The rest runs later on
     * the FX thread, after the current event has finished. CancelarPedidoDelivery and
     * receberRapido call it again to restore the screen after a reset.
     */
    public void init() {

        if (SessaoController.formasRapidas == null) {
            SessaoController.formasRapidas = SessaoController.defaultDao.formasQuitacaoService.customSelect("select * from forma_quitacao where usado_ECF = 1 and recebe_rapido = 1", new Forma_quitacao());
            System.out.println("SIZE: " + SessaoController.formasRapidas.size());
        }

        if (balcaoView == null) {
            balcaoView = new BalcaoView(this);
        }

        quadroProdutos.setFocusTraversable(false);

        Platform.runLater(() -> {

            // alterando selects the source of pedidoCorrente: the pending open counter order, or
            // the order named by pedidoAlterando.
            if (!alterando) {
                checarPedidoBalcaoAberto();
            } else {
                carregarPedidoAlterando();
            }

            // A null pedidoCorrente throws inside the try and is also treated as new, so isNull is
            // true both for "no order" and for "order not yet saved".
            Boolean isNull = true;

            try {
                if (pedidoCorrente.getId_pedido() != null) {
                    isNull = false;
                }
            } catch (Exception e) {
                isNull = true;
            }

            if (isNull) {
                pedidoCorrente = new Pedido();
                System.out.println("TIPO PEDIDO " + tipo);
                // A new order is attached to the session's temporary table (mesaTemporaria), which
                // pagarPedidoBalcao and the receipt paths also use.
                pedidoCorrente.setId_mesa(SessaoController.mesaTemporaria.getId_mesa());
            } else {

                // Items of a saved order are replayed into the view one by one through
                // criarPedidoBalcao, unless alterando is still true at this point. This redraws
                // the items that checarPedidoBalcaoAberto loaded.
                if (pedidoCorrente.getPedidoItemList() != null) {
                    if (!pedidoCorrente.getPedidoItemList().isEmpty() && alterando == false) {
                        for (Pedido_item pi : pedidoCorrente.getPedidoItemList()) {
                            balcaoView.criarPedidoBalcao(pi);
                        }
                    }
                }
            }

            // Sets the session module and resets the delivery form so each delivery starts on the
            // client tab with an empty phone field. The counter branch publishes region through
            // SessaoController.regionBalcao for other screens to use.
            if (!tipo.equals("balcao")) {
                System.out.println("DELIVERY");
                SessaoController.moduloCorrente = ModuloCorrente.DELIVERY;
                pane.getSelectionModel().select(tabCliente);
                tabPedido.setDisable(true);
                tabPagamento.setDisable(true);
                limparComponentsDelivery();
                btnPedir.setDisable(true);

                Platform.runLater(iptTelefone::requestFocus);

                pedidoCorrente.setTipo_pedido("D");
            } else {
                System.out.println("BALCAO");
                SessaoController.moduloCorrente = ModuloCorrente.BALCAO;
                SessaoController.regionBalcao = region;
                tabPedido.setDisable(false);

                Platform.runLater(iptPesquisarProduto::requestFocus);

                pedidoCorrente.setTipo_pedido("B");
            }
        });

    }

    /**
     * On the counter, finds open type "B" orders for this terminal and company. It warns with the
     * count (for example "Existe 2 pedido balcão pendente!") and loads the first row returned
     * together with its items. balcaoView.itensPedido is replaced with an empty list so that
     * init's replay rebuilds it from those items. Any failure is only printed, and the previous
     * order stays.
     */
    public void checarPedidoBalcaoAberto() {
        if (tipo.equals("balcao")) {
            List<Pedido> pedidosAbertos = SessaoController.defaultDao.pedidoService.customSelect("select * from pedido  where tipo_pedido = 'B' and situcao = 'Aberto' and terminal = " + SessaoController.parametroLogado.getTerminal() + " and id_empresa =" + SessaoController.empresaLogada.getId_empresa(), new Pedido());
            if (pedidosAbertos.size() > 0) {
                try {
                    Mensagem.mensagemAlerta("Existe " + pedidosAbertos.size() + " pedido balcão pendente!\nO sistema irá carregá-lo, caso não o deseje cancele-o.", region);

                    pedidoCorrente = pedidosAbertos.get(0);

                    pedidoCorrente.setPedidoItemList(SessaoController.defaultDao.pedidoItemService.customSelect("select * from pedido_item where id_pedido =" + pedidoCorrente.getId_pedido(), new Pedido_item()));

                    balcaoView.itensPedido = FXCollections.observableArrayList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the order named by pedidoAlterando with its items and recomputes the totals. A missing
     * order makes getId_pedido throw inside the try, and the error is only printed. Both flags are
     * cleared in every case, so the next init takes the normal path.
     */
    public void carregarPedidoAlterando() {
        pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(pedidoAlterando, new Pedido());
        try {
            pedidoCorrente.setPedidoItemList(SessaoController.defaultDao.pedidoItemService.customSelect("select * from pedido_item where id_pedido =" + pedidoCorrente.getId_pedido(), new Pedido_item()));
            balcaoView.calcularTotalPedido();
            System.out.println("VEIO " + tblPedido.getItems().size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        pedidoAlterando = null;
        alterando = false;
    }

    @FXML
    public void buscarTelefone(KeyEvent event) {
        // Only Enter starts the lookup. The phone text is formatted first, so DeliveryView
        // searches the normalised number.
        if (event.getCode() == KeyCode.ENTER) {
            TelefoneUtils.formatFoneNumber(iptTelefone);
            deliveryView.buscarTelefoneView();
        }
    }

    @FXML
    public void buscarClientePorTabela(ActionEvent event) {
        // The static back-reference must be set before the window opens, so the client list can
        // hand the chosen client back to this controller.
        ClienteController.balcaoController = this;
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/ClienteFXML.fxml"), iptNumero.getScene().getWindow(), region);
    }

    @FXML
    public void selecionarCliente(MouseEvent event) {
        selecionaCliente();
    }

    /**
     * Does nothing when no row is selected. DeliveryView.selecionarCliente receives the selected
     * Cliente.
     */
    public void selecionaCliente() {
        if (tblClientes.getSelectionModel().getSelectedItem() != null) {
            deliveryView.selecionarCliente(tblClientes.getSelectionModel().getSelectedItem());
        }
    }

    @FXML
    public void novoCliente(ActionEvent event) {
        // Gives the registration window this controller before opening it undecorated over the
        // dimming region.
        CadastroClienteController.balcaoController = this;
        Modulo.novaJanelaAnchorUNDecorated(getClass().getResource("/fxml/CadastroClienteFXML.fxml"), btnBuscarEndereco.getScene().getWindow(), region, false);
    }

    @FXML
    public void onEnterCEP(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {

            // The lookup runs only when the field holds 9 characters, the length of a formatted
            // CEP such as 00000-000. The house number is passed as empty text and focus moves to
            // iptNumero, so it is typed next.
            if (iptCep.getText().length() == 9) {
                try {
                    Map map = deliveryView.pesquisarEnderecoPorCep(iptCep.getText());
                    System.out.println("ALTERNADO " + alterandoDelivery);
                    deliveryView.carregarDadosEndereco(
                            (String) map.get("logradouro"),
                            "",
                            (String) map.get("bairro"),
                            (String) map.get("cidade"),
                            (String) map.get("uf"),
                            (String) map.get("complemento"),
                            iptCep.getText(),
                            (String) map.get("tipo")
                    );
                    iptNumero.requestFocus();

                } catch (NullPointerException e) {
                    LogUtils.error(e);
                    MetreMessage.dialogAlert("O CEP informado não está correto. Verifique e tente novamente!", region, iptPesquisarProduto.getScene().getWindow());
                }
            }
        }
    }

    @FXML
    public void pesquisarPorNomeDaRua(ActionEvent event) {
        ConsultaPorEnderecoController.pedidoBalcaoController = this;
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ConsultaPorEnderecoFXML.fxml"), iptNumero.getScene().getWindow());
    }

    @FXML
    public void sairDelivery(ActionEvent event) {
        // Leaves the delivery screen: clears the editing flag, returns to the client tab with the
        // later tabs locked, resets the form through habilitaComponentesDelivery and goes to the
        // home screen.
        alterandoDelivery = false;
        pane.getSelectionModel().select(tabCliente);
        tabPedido.setDisable(true);
        tabPagamento.setDisable(true);
        SessaoController.regionBalcao = null;
        habilitaComponentesDelivery();
        Modulo.toHome2();

        System.gc();

    }

    /**
     * Moves a delivery from the client tab to the order tab. A client must be selected and the
     * fields must pass validarCampos; then the address may be written back to the client. The
     * order header is filled from the screen and session, with pickup decided by btnEntrega being
     * selected. The total is recomputed from the table plus surcharge and fee.
     */
    @FXML
    public void Pedir(ActionEvent event) {

        if (tblClientes.getSelectionModel().getSelectedItem() == null) {
            MetreMessage.dialogAlert("Selecione ao menos um cliente!", region, iptTelefone.getScene().getWindow());
            return;
        }

        // validarCampos returns true when a field is missing, so true means stop here.
        if (validarCampos()) {
            return;
        }

        VerificarNovoEnderecoCliente();

        pedidoCorrente.setDt_abertura(new Date());
        pedidoCorrente.setId_cliente(tblClientes.getSelectionModel().getSelectedItem().getId_cliente());
        pedidoCorrente.setNome(tblClientes.getSelectionModel().getSelectedItem().getNome());
        pedidoCorrente.setId_empresa(SessaoController.empresaLogada.getId_empresa());
        pedidoCorrente.setSitucao(PedidoStatus.Aberto.getStatus());
        
        pedidoCorrente.setNumero_pessoas(1);

        // Any exception while reading the logged-in user, such as no user in the session, makes
        // the waiter (garconCorrente) the order's user.
        try {
            pedidoCorrente.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        } catch (Exception e) {
            pedidoCorrente.setId_usuario(SessaoController.garconCorrente.getId_usuario());
        }

        // These money fields must be non-null here, since doubleValue is called on them. A
        // positive value is kept and zero or negative becomes ZERO; a desconto of -5.00, for
        // example, is stored as 0.
        if (pedidoCorrente.getTotal_pedido().doubleValue() > 0) {
            pedidoCorrente.setTotal_pedido(pedidoCorrente.getTotal_pedido());
        } else {
            pedidoCorrente.setTotal_pedido(BigDecimal.ZERO);
        }
        if (pedidoCorrente.getDesconto().doubleValue() > 0) {
            pedidoCorrente.setDesconto(pedidoCorrente.getDesconto());
        } else {
            pedidoCorrente.setDesconto(BigDecimal.ZERO);
        }

        if (pedidoCorrente.getTaxa_entrega().doubleValue() > 0) {
            pedidoCorrente.setTaxa_entrega(pedidoCorrente.getTaxa_entrega());
        } else {
            pedidoCorrente.setTaxa_entrega(BigDecimal.ZERO);
        }

        if (pedidoCorrente.getValor_recebido().doubleValue() > 0) {
            pedidoCorrente.setValor_recebido(pedidoCorrente.getValor_recebido());
        } else {
            pedidoCorrente.setValor_recebido(BigDecimal.ZERO);
        }
        pedidoCorrente.setValor_troco(BigDecimal.ZERO);
        pedidoCorrente.setNumero_telefone(iptTelefone.getText());
        // A selected btnEntrega means pickup; the listener in createListeners sets its text to
        // "Retirada" in that state.
        pedidoCorrente.setRetirada(btnEntrega.isSelected());

        pedidoCorrente.setId_mesa(SessaoController.mesaTemporaria.getId_mesa());

        // A payment form kept from an earlier pass is put back into the payment combo.
        if (pedidoCorrente.getForma_pagamento() != null) {
            cbPagamentoFormaRecebimento.setValue(pedidoCorrente.getForma_pagamento());
        }

        // Pickup drops the delivery fee. For delivery the fee comes from iptTaxa, and unreadable
        // text becomes ZERO. The address, distance, reference and notes are copied from the client
        // tab.
        if (pedidoCorrente.getRetirada()) {
            pedidoCorrente.setTaxa_entrega(BigDecimal.ZERO);
        } else {

            try {
                pedidoCorrente.setTaxa_entrega(OUtils.moneyToBigDecimal(iptTaxa));
            } catch (NumberFormatException e) {
                pedidoCorrente.setTaxa_entrega(BigDecimal.ZERO);
            }

            if (pedidoCorrente.getTaxa_entrega() == null) {
                pedidoCorrente.setTaxa_entrega(BigDecimal.ZERO);
            }

            pedidoCorrente.setCep_entrega(iptCep.getText());
            pedidoCorrente.setLogradouro_entrega(iptLogradouro.getText());
            pedidoCorrente.setNumero_entrega(iptNumero.getText());
            pedidoCorrente.setTipo_logradouro_entrega(iptTipoLogradouro.getText());
            pedidoCorrente.setBairro_entrega(iptBairro.getText());
            pedidoCorrente.setCidade_entrega(iptCidade.getText());
            pedidoCorrente.setComplemento_entrega(iptComplemento.getText());
            pedidoCorrente.setUf_entrega(iptUF.getText());
            pedidoCorrente.setDistancia(iptDistancia.getText());
            // Distance in metres is parsed only when the field has text; text that is not an
            // integer throws NumberFormatException here.
            if (iptDistanciaMetros.getText().length() > 0) {
                pedidoCorrente.setDistancia_entrega_metros(Integer.parseInt(iptDistanciaMetros.getText()));
            }
            pedidoCorrente.setPonto_referencia(iptReferencia.getText());

            pedidoCorrente.setObservacao(textObservacoes.getText());

        }

        // Pickup keeps only the Finish button and delivery keeps only the Pay button, matching
        // what the btnEntrega listener does when toggled.
        if (pedidoCorrente.getRetirada()) {
            gridBotoesPedido.getChildren().remove(btnPagar);
        } else {
            gridBotoesPedido.getChildren().remove(btnFinalizarPedido);
        }

        // The total is the sum of the item totals plus the surcharge plus the fee. For example,
        // items of 30.00 and 12.50 with no surcharge and a 5.00 fee give 47.50. getAcrescimo must
        // be non-null for the add to work.
        BigDecimal totalProdutos = tblPedido.getItems().stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);
        
        pedidoCorrente.setTotal_pedido(totalProdutos.add(pedidoCorrente.getAcrescimo()).add(pedidoCorrente.getTaxa_entrega()));
        
        tabPedido.setText("PEDIDO");
        tabPedido.setDisable(false);
        // A client with no credit value shows as zero.
        lblCreditoDisponivel.setText(OUtils.formataParaMoeda(tblClientes.getSelectionModel().getSelectedItem().getCredito() == null ? BigDecimal.ZERO : tblClientes.getSelectionModel().getSelectedItem().getCredito()));
        lblTotalEntrega.setText(OUtils.formataParaMoeda(pedidoCorrente.getTaxa_entrega()));
        lblTotal.setText(OUtils.formataParaMoeda(pedidoCorrente.getTotal_pedido()));

        pane.getSelectionModel().select(tabPedido);
    }

    /**
     * Returns true on the first missing field, after alerting and focusing it. Delivery orders
     * (retirada false) need the street and then the number; every order needs a phone.
     * pedidoCorrente.getRetirada must be non-null.
     */
    public boolean validarCampos() {
        if (!pedidoCorrente.getRetirada()) {
            if (iptLogradouro.getText().isEmpty()) {
                MetreMessage.dialogAlert("Informe o logradouro!", region, iptLogradouro.getScene().getWindow());
                iptLogradouro.requestFocus();
                return true;
            } else if (iptNumero.getText().isEmpty()) {
                MetreMessage.dialogAlert("Informe o Número!", region, iptLogradouro.getScene().getWindow());
                iptNumero.requestFocus();
                return true;
            }
        }

        if (iptTelefone.getText().isEmpty()) {
            MetreMessage.dialogAlert("Informe o Telefone!", region, iptLogradouro.getScene().getWindow());
            iptTelefone.requestFocus();
            return true;
        }

        return false;
    }

    /**
     * Offers to save the typed delivery address on the selected client when it differs from the
     * stored one. Six fields are compared ignoring case: street, notes, number, complement, CEP
     * and reference. If the user accepts, the street type is also written, and the client is
     * merged on the default database and, when the company has dados_seguros, on the homologation
     * one too. Errors in the compare-and-save block are swallowed; the outer catch only logs.
     */
    private void VerificarNovoEnderecoCliente() {
        try {
            
            Cliente cliente = tblClientes.getSelectionModel().getSelectedItem();

            String logradouro = iptLogradouro.getText(),
                    numero = iptNumero.getText(),
                    cep = iptCep.getText(),
                    referencia = iptReferencia.getText(),
                    complemento = iptComplemento.getText(),
                    observacao = textObservacoes.getText();

            try {
                // A field left empty, in the client or on the screen, counts as empty text.
                if (!Objects.toString(cliente.getLogradouro(), "").equalsIgnoreCase(Objects.toString(logradouro, ""))
                        || !Objects.toString(cliente.getObservacao(), "").equalsIgnoreCase(Objects.toString(observacao, ""))
                        || !Objects.toString(cliente.getNumero(), "").equalsIgnoreCase(Objects.toString(numero, ""))
                        || !Objects.toString(cliente.getComplemento(), "").equalsIgnoreCase(Objects.toString(complemento, ""))
                        || !Objects.toString(cliente.getCep(), "").equalsIgnoreCase(Objects.toString(cep, ""))
                        || !Objects.toString(cliente.getReferencia(), "").equalsIgnoreCase(Objects.toString(referencia, ""))) {

                    if (MetreMessage.dialogConfirm("Atenção!!!", "O endereço informado é diferente do cadastro do cliente!\nDeseja atualizar o endereço?", region, iptTelefone.getScene().getWindow())) {
                        cliente.setTipo_logradouro(iptTipoLogradouro.getText());
                        cliente.setLogradouro(logradouro);
                        cliente.setNumero(numero);
                        cliente.setCep(cep);
                        cliente.setComplemento(complemento);
                        cliente.setReferencia(referencia);
                        cliente.setObservacao(observacao);
                        
                        SessaoController.defaultDao.clienteService.mergenoreturn(cliente);

                        if (SessaoController.empresaLogada.getDados_seguros()) {
                            SqlMap<Cliente> clienteService = new SqlMap(new Cliente(),
                                    SessaoController.getConHomologacao(),
                                    Conexao.getSql2oHomologacao());

                            clienteService.mergenoreturn(cliente);
                        }
                    }
                }
            } catch (Exception e) {
            }

        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    /**
     * Removing one unit of an item writes an audit row first and then calls balcaoView.diminuir.
     * On the counter a manager password may be required. dialogPassword returns the encrypted
     * entry, which must match one of SessaoController.senhasAdministradores; an empty entry or
     * cancel returns silently. A row must be selected, since its product is read for the audit
     * text; the listener in createListeners disables this button when there is none.
     */
    @FXML
    public void MenosQuantidade(ActionEvent event) {
        if (tipo.equals("balcao")) {

            if (SessaoController.parametroEmpresaLogado.getRequer_senha_cancelar_item_balcao()) {
                String senhaCripto = MetreMessage.dialogPassword("Informe a senha do Gerente", region, Boolean.TRUE);
                if (senhaCripto == null || senhaCripto.trim().isEmpty()) {
                    return;
                }
                if (!SessaoController.senhasAdministradores.contains(senhaCripto)) {
                    MetreMessage.dialogAlert("Senha inválida!", region, tblPedido.getScene().getWindow());
                    return;
                }
            }

            Auditoria auditoria = new Auditoria();
            auditoria.setAcao("Cancelar Item Balcão");
            auditoria.setTabela("Pedido");
            auditoria.setData(new Date());
            auditoria.setData_corrida(new Date());
            auditoria.setHora(new Date());
            auditoria.setDescricao("Cancelamento do item " + tblPedido.getSelectionModel().getSelectedItem().getProduto());
            auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
            auditoria.setIp(SessaoController.ipMaquina);
            auditoria.setSession_id("Host: " + OUtils.getNamePC());
            SessaoController.defaultDao.auditoriaService.insert(auditoria);
            balcaoView.diminuir();
        } else {
            // Delivery orders write the same audit row without asking for a password.
            Auditoria auditoria = new Auditoria();
            auditoria.setAcao("Cancelar Item Balcão");
            auditoria.setTabela("Pedido");
            auditoria.setData(new Date());
            auditoria.setData_corrida(new Date());
            auditoria.setHora(new Date());
            auditoria.setDescricao("Cancelamento do item " + tblPedido.getSelectionModel().getSelectedItem().getProduto());
            auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
            auditoria.setIp(SessaoController.ipMaquina);
            auditoria.setSession_id("Host: " + OUtils.getNamePC());
            SessaoController.defaultDao.auditoriaService.insert(auditoria);
            balcaoView.diminuir();
        }

    }

    @FXML
    public void MaisQuantidade(ActionEvent event) {
        balcaoView.aumentar();
    }

    @FXML
    public void RemoverPedido(ActionEvent event) {
        balcaoView.remover();
    }

    @FXML
    public void novoPedido(ActionEvent event) {
        novo("balcao");
    }

    /**
     * Starts a new order of the given kind. When the counter table has items, a manager password
     * may be required and an audit row lists the abandoned items, for example "2 x A\n1 x B" with
     * the displayed total. A delivery reset needs both tipo "delivery" and a type "D" current
     * order; anything else takes the counter path, which cancels a saved order before creating a
     * fresh one.
     */
    public void novo(String tipo) {
        if (tblPedido.getItems().size() > 0 && tipo.equals("balcao")) {

            if (SessaoController.parametroEmpresaLogado.getRequer_senha_novo_balcao()) {
                String senhaCripto = MetreMessage.dialogPassword("Informe a senha do Gerente", region, Boolean.TRUE);
                if (senhaCripto == null || senhaCripto.trim().isEmpty()) {
                    return;
                }
                if (!SessaoController.senhasAdministradores.contains(senhaCripto)) {
                    MetreMessage.dialogAlert("Senha inválida!", region, tblPedido.getScene().getWindow());
                    return;
                }
            }

            Auditoria auditoria = new Auditoria();
            auditoria.setAcao("Abortar Balcão");
            auditoria.setTabela("Pedido");
            auditoria.setData(new Date());
            auditoria.setData_corrida(new Date());
            auditoria.setHora(new Date());
            auditoria.setDescricao("Usuario clicou no botão novo na tela de pedido com total: " + lblTotal.getText() + " com os itens: "
                    + tblPedido.getItems().stream().map(m -> m.getQuantidade() + " x " + m.getProduto()).collect(Collectors.joining("\n")));
            auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
            auditoria.setIp(SessaoController.ipMaquina);
            auditoria.setSession_id("Host: " + OUtils.getNamePC());
            SessaoController.defaultDao.auditoriaService.insert(auditoria);
        }
        // Delivery reset: empties the session's temporary items and the view's list and starts a
        // new type "D" order on the client tab with the later tabs locked.
        if (tipo.equals("delivery") && pedidoCorrente.getTipo_pedido().equals("D")) {
            SessaoController.tipoPedido = "D";
            SessaoController.itensTemporarios = new ArrayList<>();
            PedidoBalcaoController.tipo = tipo;
            pedidoCorrente = new Pedido();
            balcaoView.itensPedido = FXCollections.observableArrayList();

            pedidoCorrente.setTipo_pedido("D");

            pane.getSelectionModel().select(tabCliente);

            tabPedido.setDisable(true);
            tabPagamento.setDisable(true);

            limparComponentsDelivery();
        } else {

            SessaoController.itensTemporarios = new ArrayList<>();
            PedidoBalcaoController.tipo = tipo;
            // A saved counter order is cancelled. Receipts are reversed first, because
            // estornarPedidoRecebimento skips orders whose stored status is already Cancelado.
            // Then the items are marked Cancelado by SQL and the order is merged with status
            // Cancelado. If the reversal throws, the exception leaves this method before anything
            // is cancelled.
            if (pedidoCorrente.getId_pedido() != null) {
                estornarPedidoRecebimento(pedidoCorrente);
                pedidoCorrente.setValor_recebido(BigDecimal.ZERO);
                pedidoCorrente.setTotal_pedido(BigDecimal.ZERO);

                SessaoController.defaultDao.pedidoItemService.CustomMerge("update pedido_item set situacao = 'Cancelado' where id_pedido = " + pedidoCorrente.getId_pedido());

                pedidoCorrente.setSitucao(PedidoStatus.Cancelado.getStatus());
                SessaoController.defaultDao.pedidoService.merge(pedidoCorrente);
            }

            pedidoCorrente = new Pedido();
            // New counter orders belong to the session's consumidorFinal client and carry the
            // terminal number, parsed from the parameter text, so that text must be numeric.
            pedidoCorrente.setId_cliente(SessaoController.consumidorFinal.getId_cliente());

            balcaoView.itensPedido = FXCollections.observableArrayList();
            pedidoCorrente.setTipo_pedido("B");

            tabPedido.setDisable(false);
            pedidoCorrente.setTerminal(Integer.parseInt(SessaoController.parametroLogado.getTerminal()));
            tblPedido.setItems(FXCollections.observableArrayList());
            lblSubtotal.setText("R$ 0,00");
            lblTotalEntrega.setText("R$ 0,00");
            lblTotal.setText("R$ 0,00");

            // This assigns the parameter, which hides the static field of the same name, so
            // PedidoBalcaoController.tipo keeps the value set above.
            tipo = "balcao";
        }

    }

    /**
     * Reverses cash entries for an order that is being abandoned, unless its stored status is
     * already Cancelado. For each "Recebido" receipt, every non-reversed caixa_item of type
     * Recebimento gets a new entry with kind "D", the same value, type Estorno and the company's
     * reversal chart account. The original is then marked estornado, and the receipts become
     * Devolvido. Any failure is rethrown as a RuntimeException so the caller does not go on to
     * cancel.
     */
    public void estornarPedidoRecebimento(Pedido pedido) {
        if (!SessaoController.defaultDao.pedidoService.CustomQueryString("select situcao from pedido where id_pedido = " + pedido.getId_pedido()).equals("Cancelado")) {
            try {
                List<Pedido_recebimento> recebimentos = SessaoController.defaultDao.pedidoRecebimentoService.customSelect("select * from pedido_recebimento where status = 'Recebido' and id_pedido =" + pedido.getId_pedido(), new Pedido_recebimento());
                if (recebimentos.size() > 0) {
                    MetreMessage.dialogAlert("Este pedido já possui recebimentos!\nSerá estornado do caixa!", region, iptPesquisarProduto.getScene().getWindow());

                    List<Caixa_item> itens = new ArrayList<>();
                    // Receipt ids are joined for the SQL IN list; ids 7 and 9 give "7, 9".
                    String prComma = recebimentos.stream().filter(p -> p.getStatus().equals("Recebido")).map(i -> i.getId_pedido_recebimento().toString()).collect(Collectors.joining(", "));

                    itens = SessaoController.defaultDao.caixaItemService.customSelect("select * from caixa_item where id_pedido_recebimento in (" + prComma + ") and estornado != 1 and tipo = 'Recebimento' ", new Caixa_item());

                    for (Caixa_item ci : itens) {
                        Caixa_item item = new Caixa_item(ci.getId_caixa(),
                                "Estorno de pagamento efetuado no balcão. Saiu da tela/sistema enquanto recebida!",
                                ci.getValor(), "D", new Date());
                        item.setTipo("Estorno");
                        item.setHora(new Date());
                        item.setId_forma_quitacao(ci.getId_forma_quitacao());
                        item.setForma_quitacao(ci.getForma_quitacao());
                        item.setId_pedido(ci.getId_pedido());
                        item.setId_plano_contas(SessaoController.parametroEmpresaLogado.getId_plano_contas_estorno_recebimentos());

                        SessaoController.defaultDao.caixaItemService.insert(item);

                        ci.setEstornado(true);
                        SessaoController.defaultDao.caixaItemService.merge(ci);
                    }

                    // Each receipt is marked Devolvido, and every caixa_item linked to it is
                    // flagged estornado by SQL, including entries the loop above did not match.
                    for (Pedido_recebimento pr : recebimentos.stream().filter(p -> p.getStatus().equals("Recebido")).collect(Collectors.toList())) {
                        pr.setStatus("Devolvido");
                        SessaoController.defaultDao.caixaService.CustomMerge("update caixa_item set estornado = 1 where id_pedido_recebimento = " + pr.getId_pedido_recebimento());
                        SessaoController.defaultDao.pedidoRecebimentoService.merge(pr);
                    }
                } else {
                    System.out.println("NAO ACHOU RECEBIMENTOS COM O  STATUS DE RECEBIDO");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    @FXML
    public void buscarProdutoTextField(KeyEvent event) {
        // Enter runs the product search in BalcaoView; other keys do nothing here.
        if (event.getCode() == KeyCode.ENTER) {
            balcaoView.buscarProdutoTextField();
        }
    }

    @FXML
    public void confirmarPedidoInput(KeyEvent event) {
        // Enter confirms the product and quantity. Backspace in an empty quantity field sends
        // focus back to the search field with its text selected, so a new search overwrites it.
        if (event.getCode() == KeyCode.ENTER) {
            balcaoView.confirmarPedido();
        } else if (event.getCode() == KeyCode.BACK_SPACE) {
            if (iptQntProduto.getText().isEmpty()) {
                iptPesquisarProduto.requestFocus();
                iptPesquisarProduto.selectAll();
            }
        }
    }

    @FXML
    public void confirmarPedidoButton(ActionEvent event) {
        // Clears alterando before confirming, so a later init does not reload the order that was
        // being edited.
        alterando = false;
        balcaoView.confirmarPedido();
    }

    @FXML
    public void toPizzaria(ActionEvent event) {
        // The pizza and combo windows receive this controller through static fields and add their
        // items back through it.
        PizzariaController.balcaoController = this;
        Modulo.novaJanelaAnchorDecoratedMax(getClass().getResource("/fxml/PizzariaFXML.fxml"), btnMais.getScene().getWindow());
    }

    @FXML
    public void toMenuCombo(ActionEvent event) {
        ComboController.balcaoController = this;
        Modulo.novaJanelaAnchorDecoratedMax(getClass().getResource("/fxml/ComboFXML.fxml"), btnMais.getScene().getWindow());
    }

    /**
     * The on-screen keypad methods each append one digit to the phone field and put the caret at
     * the end, so typing continues after it.
     */
    public void digita4(ActionEvent event) {
        iptTelefone.setText(iptTelefone.getText() + "4");
        iptTelefone.positionCaret(iptTelefone.getText().length());
    }

    public void digita9(ActionEvent event) {
        iptTelefone.setText(iptTelefone.getText() + "9");
        iptTelefone.positionCaret(iptTelefone.getText().length());
    }

    public void digita8(ActionEvent event) {
        iptTelefone.setText(iptTelefone.getText() + "8");
        iptTelefone.positionCaret(iptTelefone.getText().length());
    }

    public void digita5(ActionEvent event) {
        iptTelefone.setText(iptTelefone.getText() + "5");
        iptTelefone.positionCaret(iptTelefone.getText().length());
    }

    public void digita6(ActionEvent event) {
        iptTelefone.setText(iptTelefone.getText() + "6");
        iptTelefone.positionCaret(iptTelefone.getText().length());
    }

    public void digita7(ActionEvent event) {
        iptTelefone.setText(iptTelefone.getText() + "7");
        iptTelefone.positionCaret(iptTelefone.getText().length());
    }

    public void digita1(ActionEvent event) {
        iptTelefone.setText(iptTelefone.getText() + "1");
        iptTelefone.positionCaret(iptTelefone.getText().length());
    }

    public void digita2(ActionEvent event) {
        iptTelefone.setText(iptTelefone.getText() + "2");
        iptTelefone.positionCaret(iptTelefone.getText().length());
    }

    public void digita3(ActionEvent event) {
        iptTelefone.setText(iptTelefone.getText() + "3");
        iptTelefone.positionCaret(iptTelefone.getText().length());
    }

    /**
     * Drops the last character. It expects at least one character: on empty text, substring(0, -1)
     * throws StringIndexOutOfBoundsException.
     */
    public void digitaDel(ActionEvent event) {
        iptTelefone.setText(iptTelefone.getText().substring(0, iptTelefone.getText().length() - 1));
        iptTelefone.positionCaret(iptTelefone.getText().length());
    }

    /**
     * With no item list on the order, the counter is reset and the screen leaves without asking.
     * Otherwise the user must confirm. A delivery then resets through habilitaComponentesDelivery,
     * and a counter order goes through novo, which may ask for the manager password and cancel a
     * saved order. Both non-aborted paths then clear the delivery form and select the client tab.
     */
    @FXML
    public void sairPedido(ActionEvent event) {

        if (pedidoCorrente.getPedidoItemList() == null) {
            SessaoController.tipoPedido = null;
            novo("balcao");
            pedidoCorrente = new Pedido();
            SessaoController.regionBalcao = null;
            Modulo.toHome2();
        } else if (!MetreMessage.dialogConfirm("Atenção!!!", "Você deseja realmente abandonar o pedido?", region, cancelar.getScene().getWindow())) {
            return;
        } else {
            alterandoDelivery = false;
            alterando = false;
            System.out.println("tipo " + tipo);
            if (tipo.equals("delivery")) {
                habilitaComponentesDelivery();

            } else {
                novo("balcao");
            }
            SessaoController.regionBalcao = null;
            Modulo.toHome2();

        }
        limparComponentsDelivery();
        pane.getSelectionModel().select(tabCliente);
        if (!tipo.equals("balcao")) {
            tabPedido.setDisable(true);
            tabPagamento.setDisable(true);
        }
        System.gc();
    }

    /**
     * Finishes a pickup delivery without the payment tab. Status is Produção when expedition
     * controls delivery, otherwise Aguardando_Conferencia. Money fields are zeroed, the order is
     * inserted or rewritten with its items, printed, and the screen resets for a new delivery.
     * cbPagamentoFormaRecebimento must hold a value, since equals is called on it.
     */
    @FXML
    public void finalizarPedidoRetirada(ActionEvent event) {

        // With sequential delivery numbering, the next number is the last one stored in parametro
        // plus one, or the company's initial number plus one when none is stored. For example, 41
        // gives 42, and null with an initial 100 gives 101. An order that already has a number
        // keeps it.
        if (SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery()) {
            String sql = "select ultimo_pedido_delivery_lancado from parametro";
            Integer numUltPedidoDelivery = SessaoController.defaultDao.pedidoService.CustomQueryInteger(sql);
            if (numUltPedidoDelivery == null) {
                numUltPedidoDelivery = SessaoController.parametroEmpresaLogado.getNum_pedido_inicial_delivery();
            }
            if (pedidoCorrente.getNumero_pedido() == null) {
                pedidoCorrente.setNumero_pedido(numUltPedidoDelivery + 1);
            }
        }
        pedidoCorrente.setLevar_troco(cbTroco.isSelected());
        if (SessaoController.parametroEmpresaLogado.getExpedicao_controla_entrega()) {
            pedidoCorrente.setSitucao(PedidoStatus.Produção.getStatus());
        } else {
            pedidoCorrente.setSitucao(PedidoStatus.Aguardando_Conferencia.getStatus());
        }

        // "Notinha" is stored as the description of the first forma_quitacao whose forma is 'N';
        // other choices are stored as typed.
        if (cbPagamentoFormaRecebimento.getValue().equals("Notinha")) {
            pedidoCorrente.setForma_pagamento(SessaoController.defaultDao.formasQuitacaoService.CustomQueryString("select descricao from forma_quitacao where forma = 'N' limit 1"));
        } else {
            pedidoCorrente.setForma_pagamento(cbPagamentoFormaRecebimento.getValue());
        }
        pedidoCorrente.setDesconto(BigDecimal.ZERO);
        pedidoCorrente.setTaxa_entrega(BigDecimal.ZERO);
        pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
        pedidoCorrente.setValor_recebido(BigDecimal.ZERO);
        pedidoCorrente.setValor_troco(BigDecimal.ZERO);
        pedidoCorrente.setCouvert(BigDecimal.ZERO);
        pedidoCorrente.setTipo_pedido("D");
        pedidoCorrente.setTerminal(Integer.parseInt(SessaoController.parametroLogado.getTerminal()));

        if (cbTroco.isSelected()) {
            pedidoCorrente.setTroco_para(OUtils.moneyToBigDecimal(iptPagamentoTrocoPara.getText()));
            pedidoCorrente.setValor_troco(OUtils.moneyToBigDecimal(iptValorTroco.getText()));
        }
        Pedido ped = new Pedido();
        // A new numbered order adds one to the stored counter before its insert, which keeps
        // parametro in step with the number assigned above. Items then get the new id and no
        // service fee.
        if (pedidoCorrente.getId_pedido() == null) {
            if (pedidoCorrente.getNumero_pedido() != null) {
                SessaoController.defaultDao.pedidoService.CustomMerge("update parametro set ultimo_pedido_delivery_lancado = ultimo_pedido_delivery_lancado+1");
            }
            ped = SessaoController.defaultDao.pedidoService.insert(pedidoCorrente);
            ped.setPedidoItemList(balcaoView.itensPedido);
            for (Pedido_item pi : ped.getPedidoItemList()) {
                pi.setId_pedido(ped.getId_pedido());
                pi.setIncide_taxa_servico(false);
                pi.setTaxa_servico_valor(BigDecimal.ZERO);
                SessaoController.defaultDao.pedidoItemService.insertnoreturn(pi);
            }
        } else {
            // A saved order is merged and reloaded, and its stored items are deleted and inserted
            // again from the view's list, so the database matches the screen.
            SessaoController.defaultDao.pedidoService.merge(pedidoCorrente);
            ped = SessaoController.defaultDao.pedidoService.getByID(pedidoCorrente.getId_pedido(), new Pedido());
            SessaoController.defaultDao.pedidoDao.excluirPedidoItem(ped.getId_pedido());
            ped.setPedidoItemList(balcaoView.itensPedido);

            ped.getPedidoItemList().forEach((pi) -> {
                pi.setId_pedido(pedidoCorrente.getId_pedido());
                pi.setIncide_taxa_servico(false);
                pi.setTaxa_servico_valor(BigDecimal.ZERO);
                SessaoController.defaultDao.pedidoItemService.insert(pi);
            });
        }
        alterandoDelivery = false;
        imprimirDelivery(ped);
        tabPedido.setDisable(true);
        novo("delivery");
        pane.getSelectionModel().select(tabCliente);
    }

    /**
     * Every item is stamped with the order's print hash, this machine's IP, status "Registrado"
     * and the current order id, and custo_total is set to custo × quantidade (2.50 × 3 gives
     * 7.50). A failed cost calculation, such as a null custo, is reported and the old custo_total
     * kept. For an unsaved order the id is still null here; pagarPedidoBalcao sets it when
     * inserting.
     */
    @FXML
    public void pagamentoPedidoBalcao(ActionEvent event) {
        if (tblPedido.getItems().size() > 0) {
            String hash = SessaoController.getHashImpressao(pedidoCorrente.getId_pedido());

            for (Pedido_item pi : tblPedido.getItems()) {
                pi.setHash(hash);
                pi.setIp_registro(SessaoController.ipMaquina);
                pi.setSituacao("Registrado");
                pi.setId_pedido(pedidoCorrente.getId_pedido());
                try {
                    pi.setCusto_total(pi.getCusto().multiply(pi.getQuantidade()));
                } catch (Exception e) {
                    System.err.println("Erro ao calcular custo total!");
                }
                SessaoController.defaultDao.pedidoItemService.merge(pi);
            }
            pagarPedidoBalcao();
        } else {
            MetreMessage.dialogAlert("Selecione ao menos 1 item!", region, iptPesquisarProduto.getScene().getWindow());
        }
    }

    @FXML
    public void abreConsultaDeProduto(ActionEvent event) {
        consultaProduto();
    }

    @FXML
    private void changeFormaRecebimento(ActionEvent event
    ) {
        // Dinheiro shows the change checkbox, Notinha shows the due-date picker and clears change,
        // and every other form hides both. A null value leaves the controls as they are.
        if (cbPagamentoFormaRecebimento.getValue() != null) {
            if (cbPagamentoFormaRecebimento.getValue().equals("Dinheiro")) {
                cbTroco.setVisible(true);
                lblVencto.setVisible(false);
                iptDtVencimento.setVisible(false);

            } else if (cbPagamentoFormaRecebimento.getValue().equals("Notinha")) {
                lblVencto.setVisible(true);
                iptDtVencimento.setVisible(true);
                cbTroco.setVisible(false);
                cbTroco.setSelected(false);
            } else {
                cbTroco.setVisible(false);
                cbTroco.setSelected(false);
                lblVencto.setVisible(false);
                iptDtVencimento.setVisible(false);
            }
        }
    }

    /**
     * Checks run on the FX thread: a Notinha payment needs a due date, the printer-region window
     * opens when impressaoDestinada is set, and the change amount is checked. The save then runs
     * on a daemon thread, and all UI changes go through Platform.runLater. Each early return
     * inside the thread brings the form back itself, and the finally block brings it back again.
     */
    @FXML
    private void confirmarPedidoDelivery(ActionEvent event
    ) {
        if (cbPagamentoFormaRecebimento.getValue().equals("Notinha") && iptDtVencimento.getValue() == null) {
            MetreMessage.dialogAlert("Informe a data de vencimento!", region, iptPesquisarProduto.getScene().getWindow());
            return;
        }
        if (SessaoController.parametroLogado.getImpressaoDestinada()) {
            Modulo.novaJanelaAnchor(getClass().getResource("/fxml/SelecionarImpressoraRegiaoFXML.fxml"), iptPagamentoCliente.getScene().getWindow(), region);
        }

        // A change-for amount below the order total is refused. Both fields are read as money
        // text, so "1.050,00" becomes 1050.00.
        if (cbTroco.isSelected() && !iptPagamentoTrocoPara.getText().isEmpty()) {
            BigDecimal valorTrocoPara = OUtils.moneyToBigDecimal(iptPagamentoTrocoPara.getText());
            BigDecimal valorTotalPedido = OUtils.moneyToBigDecimal(iptPagamentoTotal.getText());
            if (valorTrocoPara.doubleValue() < valorTotalPedido.doubleValue()) {
                MetreMessage.dialogAlert("O valor do troco para não pode ser menor que o total do pedido!", region, iptPesquisarProduto.getScene().getWindow());
                iptPagamentoTrocoPara.requestFocus();
                iptPagamentoTrocoPara.selectAll();
                return;
            }
        }

        Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread th, Throwable ex) {
                ex.printStackTrace();
                System.out.println("Uncaught exception: " + ex);
            }
        };

        // The form is hidden and the progress pane shown while the save runs; the confirm and
        // cancel buttons are disabled so the order is not sent twice.
        Thread t = new Thread(() -> {
            Platform.runLater(() -> {
                conteudoPagamento.setVisible(false);
                progress.setVisible(true);
                btnConfirmarPedido.setDisable(true);
                btnCancelarPedidoPagamento.setDisable(true);
            });
            try {

                // Same numbering rule as finalizarPedidoRetirada: the stored last number plus one,
                // or the initial number plus one when none is stored; an existing number is kept.
                if (SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery()) {
                    String sql = "select ultimo_pedido_delivery_lancado from parametro";
                    Integer numUltPedidoDelivery = SessaoController.defaultDao.pedidoService.CustomQueryInteger(sql);
                    if (numUltPedidoDelivery == null) {
                        numUltPedidoDelivery = SessaoController.parametroEmpresaLogado.getNum_pedido_inicial_delivery();
                    }
                    if (pedidoCorrente.getNumero_pedido() == null) {
                        pedidoCorrente.setNumero_pedido(numUltPedidoDelivery + 1);
                    }
                }

                pedidoCorrente.setLevar_troco(cbTroco.isSelected());
                pedidoCorrente.setSitucao(PedidoStatus.Produção.getStatus());

                pedidoCorrente.setForma_pagamento(cbPagamentoFormaRecebimento.getValue());
                pedidoCorrente.setTipo_pedido("D");
                pedidoCorrente.setDesconto(BigDecimal.ZERO);
                // Fee, discount and surcharge are parsed by stripping "R$", "$" and spaces and
                // turning the comma into a dot, so "R$ 5,00" becomes 5.00. Text with a dot as
                // thousands separator, such as "1.050,00", becomes "1.050.00", which BigDecimal
                // rejects, and control goes to the generic catch.
                pedidoCorrente.setTaxa_entrega(new BigDecimal(iptPagamentoTaxaEntrega.getText()
                        .replace("R$", "")
                        .replace("$", "")
                        .replace("$ ", "")
                        .replace(" ", "")
                        .replace(",", ".")
                ));
                pedidoCorrente.setDesconto(new BigDecimal(iptDesconto.getText()
                        .replace("R$", "")
                        .replace("$", "")
                        .replace("$ ", "")
                        .replace(" ", "")
                        .replace(",", ".")
                ));
                pedidoCorrente.setAcrescimo(new BigDecimal(iptAcrescimo.getText()
                        .replace("R$", "")
                        .replace("$", "")
                        .replace("$ ", "")
                        .replace(" ", "")
                        .replace(",", ".")
                ));
                pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
                pedidoCorrente.setValor_recebido(BigDecimal.ZERO);
                pedidoCorrente.setValor_troco(BigDecimal.ZERO);
                pedidoCorrente.setCouvert(BigDecimal.ZERO);

                pedidoCorrente.setComplemento_entrega(iptPagamentoComplemento.getText());
                pedidoCorrente.setPonto_referencia(iptPagamentoReferencia.getText());
                pedidoCorrente.setObservacao(textObservacoes.getText());
                // Pickup is taken from the payment tab's radio button, not from btnEntrega.
                pedidoCorrente.setRetirada(ckbRetirada.isSelected());
                pedidoCorrente.setTerminal(Integer.parseInt(SessaoController.parametroLogado.getTerminal()));
                if (iptDtVencimento.getValue() != null) {
                    pedidoCorrente.setData_faturamento(OUtils.convertLocalDateToDate(iptDtVencimento.getValue()));
                }

                StringBuilder trocoo = new StringBuilder();

                // For cash with change, both the change-for and change fields must be filled;
                // otherwise an alert is shown and the thread returns.
                if (cbPagamentoFormaRecebimento.getValue().equals("Dinheiro")) {
                    if (cbTroco.isSelected()) {

                        if (iptPagamentoTrocoPara.getText().isEmpty()) {
                            Platform.runLater(() -> {
                                MetreMessage.dialogAlert("Informe o valor do troco!", region, iptPesquisarProduto.getScene().getWindow());
                                //ocultar o loading
                                conteudoPagamento.setVisible(true);
                                progress.setVisible(false);
                                btnConfirmarPedido.setDisable(false);
                                btnCancelarPedidoPagamento.setDisable(false);
                                iptPagamentoTrocoPara.requestFocus();
                            });
                            return;
                        }
                        if (iptValorTroco.getText().isEmpty()) {
                            Platform.runLater(() -> {
                                MetreMessage.dialogAlert("Valor do troco está vazio!", region, iptPesquisarProduto.getScene().getWindow());
                                //ocultar o loading
                                conteudoPagamento.setVisible(true);
                                progress.setVisible(false);
                                btnConfirmarPedido.setDisable(false);
                                btnCancelarPedidoPagamento.setDisable(false);
                                iptValorTroco.requestFocus();
                            });
                            return;
                        } else {
                            trocoo.append("Levar Troco para " + OUtils.formataParaMoeda(OUtils.moneyToBigDecimal(iptPagamentoTrocoPara)) + "\n"
                                    + "Valor do Troco " + OUtils.formataParaMoeda(OUtils.moneyToBigDecimal(iptValorTroco)));
                        }
                        pedidoCorrente.setTroco_para(OUtils.moneyToBigDecimal(iptPagamentoTrocoPara.getText()));
                        pedidoCorrente.setValor_troco(OUtils.moneyToBigDecimal(iptValorTroco.getText()));
                    }
                } else {
                    if (!cbPagamentoFormaRecebimento.getValue().equals("Notinha")) {
                        trocoo.append("Levar Maquina de Cartão");
                    }

                }
                // This replaces the observacao taken from textObservacoes above with the payment
                // tab's note.
                pedidoCorrente.setObservacao(iptObservacao.getText());

                Pedido pedido = new Pedido();

                // First save of the delivery: the stored last number is updated, the order is
                // inserted and its items come from tblPagamento. A missing cost is filled by event
                // type: Pizza stays null, Montagem uses the assembly cost, and other items use the
                // product's custo_medio when positive, else custo (custo_medio 0 and custo 4.20
                // give 4.20). A failed item insert is logged and the loop goes on with the next
                // item.
                if (pedidoCorrente.getId_pedido() == null) {
                    //PRIMEIRA VEZ NO DELIVERY
                    atualizarUltimoPedidoDeliveryLancado();//ATUALIZA A ULTIMA NUMERACAO DE PEDIDO DELIVERY LANCADO
                    pedido = SessaoController.defaultDao.pedidoService.insert(pedidoCorrente);
                    pedido.setPedidoItemList(tblPagamento.getItems());
                    for (Pedido_item pi : pedido.getPedidoItemList()) {
                        pi.setIncide_taxa_servico(false);
                        pi.setTaxa_servico_valor(BigDecimal.ZERO);
                        if (SessaoController.parametroLogado.getSetor() != null) {
                            pi.setId_setor(SessaoController.parametroLogado.getSetor());
                        }
                        pi.setId_pedido(pedido.getId_pedido());
                        if (pi.getCusto() == null) {
                            switch (pi.getEvento()) {
                                case "Pizza":
                                    break;
                                case "Montagem":
                                    pi.setCusto(FichaTecnicaView.calcularCustoMontagem(pi));
                                    break;
                                default:
                                    Produto produto = SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(), new Produto());
                                    BigDecimal custo = produto.getCusto_medio() == null || produto.getCusto_medio().doubleValue() <= 0 ? produto.getCusto() : produto.getCusto_medio();
                                    pi.setCusto(custo);
                                    break;
                            }
                        }

                        try {
                            pi.setCusto_total(pi.getCusto().multiply(pi.getQuantidade()));
                        } catch (Exception e) {
                            System.err.println("Erro ao calcular o custo total!");
                        }
                        try {
                            SessaoController.defaultDao.pedidoItemService.insertnoreturn(pi);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.error(e);
                        }
                    }
                } else {
                    // Re-save of an existing delivery: merge, reload, delete the stored items and
                    // insert again from tblPedido, with a null cost set to zero and a null scale
                    // flag set to false.
                    pedido = SessaoController.defaultDao.pedidoService.merge(pedidoCorrente);
                    pedido = SessaoController.defaultDao.pedidoService.getByID(pedidoCorrente.getId_pedido(), new Pedido());
                    SessaoController.defaultDao.pedidoDao.excluirPedidoItem(pedido.getId_pedido());

                    pedido.setPedidoItemList(tblPedido.getItems());
                    for (Pedido_item pi : pedido.getPedidoItemList()) {
                        pi.setId_pedido(pedido.getId_pedido());
                        pi.setIncide_taxa_servico(false);
                        pi.setTaxa_servico_valor(BigDecimal.ZERO);
                        if (pi.getCusto() == null) {
                            pi.setCusto(BigDecimal.ZERO);
                        }
                        if (pi.getBalanca() == null) {
                            pi.setBalanca(false);
                        }
                        SessaoController.defaultDao.pedidoItemService.insert(pi);
                    }
                }
                // A Notinha payment prints a promissory receipt twice on the expedition printer,
                // first as "1ª" and then as "2ª" via. The client name is trimmed and upper-cased,
                // and when configured the client id is put in front: id 15 and " cliente a " give
                // "(15) CLIENTE A".
                if (cbPagamentoFormaRecebimento.getValue().equals("Notinha")) {
                    Map m = new HashMap<>();
                    Cliente cliente = SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente());
                    m.put("vencimento", OUtils.getDateByLocalDate(iptDtVencimento.getValue()));
                    if (pedido.getTipo_pedido().equalsIgnoreCase("D") && SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery()) {
                        m.put("pedido", pedido.getNumero_pedido().toString());
                    } else {
                        m.put("pedido", pedido.getId_pedido().toString());
                    }
                    m.put("valor", pedido.getTotal_pedido());
                    String nomeCliente = pedido.getNome().trim().toUpperCase();
                    if (SessaoController.parametroEmpresaLogado.getImprime_codigo_cliente_entrega()) {
                        nomeCliente = "(" + pedido.getId_cliente() + ") " + nomeCliente;
                    }
                    m.put("cliente", nomeCliente);
                    m.put("fone", pedido.getNumero_telefone());
                    m.put("emitente", SessaoController.empresaLogada.getNome_fantasia());
                    m.put("cnpj", SessaoController.empresaLogada.getCnpj());
                    m.put("via", "1ª");
                    RelatorioUtil.imprimir(m, new ArrayList(), "COMPROVANTE_PROMISSORIA_DELIVERY.jasper", SessaoController.impressoraExpedicao.getImpressora());
                    m.replace("via", "2ª");
                    RelatorioUtil.imprimir(m, new ArrayList(), "COMPROVANTE_PROMISSORIA_DELIVERY.jasper", SessaoController.impressoraExpedicao.getImpressora());
                }

                // A print failure is only reported, so the status update and delivery slips below
                // still run.
                try {
                    imprimirDelivery(pedido);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("Erro ao imprimir::: " + e.getCause());
                }

                //ATUALIZAR TODOS OS PRODUTOS QUE ESTAO COM STATUS DE PEDIDO PARA REGISRADO
                SessaoController.defaultDao.pedidoItemService.execute("update pedido_item set situacao = 'Registrado' where id_pedido = " + pedido.getId_pedido() + " and situacao = 'Pedido'");

                // When expedition does not control delivery, a non-pickup order is walked through
                // the delivery statuses by imprimeComprovanteDeEntrega. Otherwise an expedition
                // slip is printed only when the company asks for one on opening.
                if (!SessaoController.parametroEmpresaLogado.getExpedicao_controla_entrega()) {
                    if (!pedido.getRetirada()) {
                        imprimeComprovanteDeEntrega(pedido);
                    }
                } else {
                    if (SessaoController.parametroEmpresaLogado.getImprime_via_abrir_pedido_delivery()) {
                        imprimeViaEntrega(pedido);
                    }
                }

                tabPagamento.setDisable(true);
                tabPedido.setDisable(true);
                SessaoController.windowsMensagens.info("Informativo!", "Pedido registrado com sucesso!");
                Platform.runLater(() -> {
                    habilitaComponentesDelivery();
                });
            } catch (Sql2oException ex) {
                LogUtils.error(ex);
                Platform.runLater(() -> {
                    MetreMessage.dialogAlert("O sistema não está encontrado o servidor!\nVerifique a conexão da rede!\n\nTente registrar novamente.", region, btnNovoCliente.getScene().getWindow());
                    //ocultar o loading
                    conteudoPagamento.setVisible(true);
                    progress.setVisible(false);
                    btnConfirmarPedido.setDisable(false);
                    btnCancelarPedidoPagamento.setDisable(false);
                });

            } catch (Exception e) {
                LogUtils.error(e);
                LogUtils.error("Erro ao registrar o pedido delivery: " + e.getMessage());
                Platform.runLater(() -> {
                    MetreMessage.dialogAlert("Nao foi possível registrar o pedido!", region, btnNovoCliente.getScene().getWindow());
                    SessaoController.windowsMensagens.warn("Atenção!", "Não foi possível registrar o pedido!");
                    conteudoPagamento.setVisible(false);
                    progress.setVisible(true);
                    btnConfirmarPedido.setDisable(true);
                    btnCancelarPedidoPagamento.setDisable(true);
                });

            } finally {
                Platform.runLater(() -> {
                    System.gc();
                    //ocultar o loading
                    conteudoPagamento.setVisible(true);
                    progress.setVisible(false);
                    btnConfirmarPedido.setDisable(false);
                    btnCancelarPedidoPagamento.setDisable(false);
                });
            }
        });
        // The handler only prints uncaught errors from this thread. Daemon status lets the
        // application exit while a save is still running.
        t.setUncaughtExceptionHandler(h);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns the delivery screen to a fresh state: a new type "D" order through novo, an empty
     * form, the client tab selected, the client controls and payment buttons enabled, and the
     * order tab locked.
     */
    public void habilitaComponentesDelivery() {
        alterandoDelivery = false;
        conteudoPagamento.setVisible(true);
        progress.setVisible(false);
        novo("delivery");
        limparComponentsDelivery();
        pane.getSelectionModel().select(tabCliente);
        btnConfirmarPedido.setDisable(false);
        btnCancelarPedidoPagamento.setDisable(false);
        iptTelefone.setDisable(false);
        tblClientes.setDisable(false);
        btnPesquisarCliente.setDisable(false);
        btnNovoCliente.setDisable(false);
        btnConfirmarTelefone.setDisable(false);
        tabPedido.setDisable(true);
    }

    /**
     * Stores the current order's numero_pedido as the last delivery number in parametro when
     * sequential numbering is on. It must run after the number is assigned; a null number is
     * written into the SQL as "null".
     */
    public void atualizarUltimoPedidoDeliveryLancado() {
        if (SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery()) {
            if (SessaoController.parametroEmpresaLogado.getUltimo_pedido_delivery_lancado() == null) {
                SessaoController.defaultDao.pedidoService.execute("update parametro set ultimo_pedido_delivery_lancado = " + pedidoCorrente.getNumero_pedido());
            }
            SessaoController.defaultDao.pedidoService.execute("update parametro set ultimo_pedido_delivery_lancado = " + pedidoCorrente.getNumero_pedido());
        }
    }

    /**
     * Clears every delivery field, the client and history tables, both item tables and the totals,
     * and empties balcaoView.itensPedido in place. Setting iptAcrescimo and iptDesconto fires the
     * delivery listeners from createListeners, which recompute pedidoCorrente's totals from the
     * now-empty tblPagamento. balcaoView must already exist; init creates it.
     */
    public void limparComponentsDelivery() {
        iptTelefone.clear();
        tblClientes.setItems(FXCollections.observableArrayList());
        iptTipoLogradouro.clear();
        iptLogradouro.clear();
        iptNumero.clear();
        iptRegiao.clear();
        iptDistancia.clear();
        iptDistanciaMetros.clear();
        iptTaxa.clear();
        iptBairro.clear();
        iptCidade.clear();
        iptUF.clear();
        iptComplemento.clear();
        iptCep.clear();
        iptReferencia.clear();
        textObservacoes.clear();
        iptComplemento.clear();
        tblViewPedidos.setRoot(null);
        tblReaproveitar.setItems(null);
        tblPedido.setItems(FXCollections.observableArrayList());
        tblPagamento.setItems(FXCollections.observableArrayList());
        lblSubtotal.setText("R$ 0,00");
        lblTotalEntrega.setText("R$ 0,00");
        iptAcrescimo.setText("R$ 0,00");
        lblTotal.setText("R$ 0,00");
        iptDesconto.setText("0,00");
        btnEntrega.setSelected(false);
        iptPagamentoCliente.clear();
        balcaoView.itensPedido.clear();
        cbTroco.setSelected(false);
        iptPagamentoTrocoPara.setText("");
        iptPagamentoReferencia.setText("");
        iptObservacao.setText("");
        txtCreditoCliente.setText("");
        iptValorTroco.setText("");
        pgBar.setVisible(false);
        wvMaps.setVisible(false);
    }

    /**
     * The parameter hides the static field of the same name, so every pedidoCorrente in this
     * method is the order passed in. map2 holds the header fields for the report layouts. The
     * items printed come from tblPedido on screen, not from the order's own list. Each item is
     * stamped with the hash and "Registrado" and merged, then sent to its product's print
     * destination according to the company's modo_impressao_pedido.
     */
    public void imprimirDelivery(Pedido pedidoCorrente) {
        Map map2 = new HashMap();
        if (SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery()) {
            map2.put("pedido", pedidoCorrente.getNumero_pedido().toString());
        } else {
            map2.put("pedido", pedidoCorrente.getId_pedido().toString());
        }
        String nomeCliente = pedidoCorrente.getNome().trim().toUpperCase();
        if (SessaoController.parametroEmpresaLogado.getImprime_codigo_cliente_entrega()) {
            nomeCliente = "(" + pedidoCorrente.getId_cliente() + ") " + nomeCliente;
        }
        map2.put("cliente", nomeCliente);
        map2.put("telefone", pedidoCorrente.getNumero_telefone());
        map2.put("dt_pedido", OUtils.formataDataTime(pedidoCorrente.getDt_abertura()));
        // endereco, tipo and cliente are put again further down, and in a HashMap the later put
        // replaces the earlier value.
        map2.put("endereco", pedidoCorrente.getTipo_logradouro_entrega() + " " + pedidoCorrente.getLogradouro_entrega() + ", Nº " + pedidoCorrente.getNumero_entrega() + "\n" + pedidoCorrente.getBairro_entrega() + " . " + pedidoCorrente.getCidade_entrega() + " - " + pedidoCorrente.getUf_entrega());
        map2.put("total", OUtils.formataParaMoeda(pedidoCorrente.getTotal_pedido()));
        map2.put("empresa", SessaoController.empresaLogada.getNome_fantasia());
        map2.put("tipo", "Entrega");
        // nome do usuario ou, na falta dele, do garcom
        String atendente = "";
        // The logged-in user's name is used when that user has an id; otherwise, or when reading
        // it throws, the waiter's name is used.
        try {
            if (SessaoController.usuarioCorrente.getId_usuario() != null) {
                atendente = SessaoController.usuarioCorrente.getUsuario();
            } else {
                atendente = SessaoController.garconCorrente.getUsuario();
            }
        } catch (Exception e) {
            atendente = SessaoController.garconCorrente.getUsuario();
        }

        map2.put("atendente", atendente);

        map2.put("cliente", nomeCliente);
        map2.put("tipo", pedidoCorrente.getRetirada() ? "Retirada/Balcão" : "Entrega");

        map2.put("imprimeMontagem", SessaoController.parametroEmpresaLogado.getProducao_faz_montagem());

        // The printed address adds complement and reference lines only when they are non-null. For
        // example "Rua", "A", "10", "Centro", "X", with complement "Fundos" and no reference,
        // gives "Rua A, 10\nCentro - X\nCompl. Fundos".
        map2.put("endereco", pedidoCorrente.getTipo_logradouro_entrega() + " " + pedidoCorrente.getLogradouro_entrega() + ", " + pedidoCorrente.getNumero_entrega()
                + "\n" + pedidoCorrente.getBairro_entrega() + " - " + pedidoCorrente.getCidade_entrega()
                + (pedidoCorrente.getComplemento_entrega() == null ? "" : "\nCompl. " + pedidoCorrente.getComplemento_entrega())
                + (pedidoCorrente.getPonto_referencia() == null ? "" : "\nRef: " + pedidoCorrente.getPonto_referencia()));

        List<Pedido_Impressao> prods = new ArrayList<>();
        List<List<Pedido_Impressao>> Lprods = new ArrayList<>();
        List<Pedido_item> itensParaRegistrar = tblPedido.getItems();
        Collection<String> destinosSeparados = new HashSet<>();
        Produto produto = null;
        String hash = SessaoController.getHashImpressao(pedidoCorrente.getId_pedido());

        map2.put("pHash", hash);
        for (Pedido_item pi : itensParaRegistrar) {
            pi.setHash(hash);
            pi.setSituacao("Registrado");
            SessaoController.defaultDao.pedidoItemService.merge(pi);
            produto = SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(), new Produto());
            // Only items with alterado false are sent to production. A destination that is null,
            // "Não Imprimir" or "NAO IMPRIMIR" skips the item. The group value depends on the
            // mode: 1 for TJ and IS, the product subgroup for AG, and the family for FA.
            if (pi.getAlterado() == false) {
                String destino = produto.getImpressao_destino();
                if (destino == null || destino.equals("Não Imprimir") || destino.equalsIgnoreCase("NAO IMPRIMIR")) {
                } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("TJ")) {
                    prods.add(new Pedido_Impressao(produto.getDescricao(),
                            pi.getQuantidade(),
                            produto.getImpressao_destino(),
                            pi.getMensagem().replace("||", ""),
                            1,
                            produto.getImpressora_secundaria()));
                } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("AG")) {
                    prods.add(new Pedido_Impressao(produto.getDescricao(),
                            pi.getQuantidade(),
                            produto.getImpressao_destino(),
                            pi.getMensagem().replace("||", ""),
                            produto.getId_subgrupo(),
                            produto.getImpressora_secundaria()));
                } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("FA")) {
                    prods.add(new Pedido_Impressao(produto.getDescricao(),
                            pi.getQuantidade(),
                            produto.getImpressao_destino(),
                            pi.getMensagem().replace("||", ""),
                            produto.getId_familia(),
                            produto.getImpressora_secundaria()));
                } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("IS")) {
                    prods.add(new Pedido_Impressao(produto.getDescricao(),
                            pi.getQuantidade(),
                            produto.getImpressao_destino(),
                            pi.getMensagem().replace("||", ""),
                            1,
                            produto.getImpressora_secundaria()));
                }
                if (destino == null || destino.equals("Não Imprimir") || destino.equalsIgnoreCase("NAO IMPRIMIR")) {
                } else {
                    destinosSeparados.add(produto.getImpressao_destino());
                }
                produto = null;
            }
        }

        // Builds one list per print destination. When OUtils.isInteiro accepts a quantity its
        // scale drops to 0, so 2.000 prints as 2; an integral value does not change when rounded
        // up.
        List<Pedido_Impressao> produtosSeparados = null;
        for (String s : destinosSeparados) {
            produtosSeparados = new ArrayList<>();
            for (Pedido_Impressao prod : prods) {
                if (OUtils.isInteiro(prod.getQuantidade())) {
                    prod.setQuantidade(prod.getQuantidade().setScale(0, RoundingMode.UP));
                }
                if (s.equals(prod.getDestino())) {
                    produtosSeparados.add(prod);
                }
            }
            Lprods.add(produtosSeparados);

        }

        // TJ mode prints one slip per destination. The printer is the first in
        // SessaoController.impressoras whose origem matches the destination, ignoring case; with
        // no match an empty Impressora is used. Type "1" printers get plain text, and other
        // printers get the delivery report layout.
        if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("TJ")) {
            Impressora impre = null;
            String printerCur = "";
            try {

                for (List<Pedido_Impressao> lp : Lprods) {
                    try {
                    printerCur = lp.get(0).getDestino();
                    impre = new Impressora();
                    if (!printerCur.equalsIgnoreCase("NÃO IMPRIMIR")) {
                        for (Impressora imp : SessaoController.impressoras) {
                            if (imp.getOrigem().equalsIgnoreCase(lp.get(0).getDestino())) {
                                impre = imp;
                                break;
                            }
                        }

                        if (impre.getTipo() != null && impre.getTipo().equals("1")) {
                            // Quantity is left-aligned in 6 columns and the product in 25, one
                            // line per item, with the item's message, if any, on the following
                            // line.
                            String format = "%1$-6s %2$-25s\n";
                            StringBuilder sb = new StringBuilder();
                            lp.forEach((pp) -> {
                                sb.append(String.format(format, pp.getQuantidade(), pp.getProduto()));
                                if (pp.getMensagem().length() > 0) {
                                    sb.append(pp.getMensagem().replace("||", "")).append("\n");
                                }
                            });
                            String numPedido = pedidoCorrente.getId_pedido().toString();
                            if (SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery()) {
                                numPedido = pedidoCorrente.getNumero_pedido().toString();
                            }
                            ComprovantesFactory.comprovantePedido(sb.toString(), numPedido, impre.getImpressora(), "Delivery", "");

                            // With replicated printing, the same slip also goes to the item's
                            // secondary printer unless that is "NAO IMPRIMIR".
                            if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {
                                if (!lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                    Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                                    ComprovantesFactory.comprovantePedido(sb.toString(), numPedido, impres.getImpressora(), "Delivery", "");
                                }
                            }

                        } else {
                            RelatorioUtil.imprimirDireto(map2, lp, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_DELIVERY.name());

                            if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {
                                if (!lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                    Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());

                                    RelatorioUtil.imprimirDireto(map2, lp, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_DELIVERY.name());

                                }
                            }
                        }
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                    //IMPRIME POR VIA QUALQUER PEDIDO COMPLETO
                    Impressora expedicaoPrinter = null;

                    for (Pedido_item i : itensParaRegistrar) {
                        if (OUtils.isInteiro(i.getQuantidade())) {
                            i.setQuantidade(i.getQuantidade().setScale(0, RoundingMode.UP));
                        }
                    }

                    // After the production slips, the full order is printed
                    // num_vias_entregador_simples times (for example 2 copies), as text or as the
                    // complete-order report depending on the default printer's type.
                    for (int i = 1; i <= SessaoController.parametroEmpresaLogado.getNum_vias_entregador_simples(); i++) {
                        if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                            ComprovantesFactory.ImprimirPedidoDeliveryCompleto(itensParaRegistrar, pedidoCorrente);
                        } else {
                            RelatorioUtil.imprimir(map2, itensParaRegistrar, "IMPRESSAO_PEDIDO_DELIVERY_COMPLETO.jasper");
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("FA")) {
            System.err.println("NAO AGRUPA POR FAMILIA NO DELIVEYR");
        } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("AG")) {
            Impressora impre = null;
            String printerCur = "";
            try {
                for (List<Pedido_Impressao> lp : Lprods) {
                    try {
                    Collection<List<Pedido_Impressao>> lps = lp.stream().collect(Collectors.groupingBy(s -> s.getSubgrupo())).values();
                    for (List<Pedido_Impressao> subLp : lps) {
                        printerCur = subLp.get(0).getDestino();
                        lps = new ArrayList<>();
                        impre = new Impressora();

                        for (Impressora imp : SessaoController.impressoras) {
                            if (imp.getOrigem().equalsIgnoreCase(printerCur)) {
                                impre = imp;
                                break;
                            }
                        }

                        if (impre.getTipo().equals("1")) {
                            String format = "%1$-6s %2$-25s\n";
                            StringBuilder sb = new StringBuilder();
                            subLp.forEach((pp) -> {
                                sb.append(String.format(format, pp.getQuantidade(),pp.getProduto()));
                                if (pp.getMensagem().length() > 0) {
                                    sb.append(pp.getMensagem().replace("||", "")).append("\n");
                                }
                            });

                            String numPedido = pedidoCorrente.getId_pedido().toString();
                            if (SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery()) {
                                numPedido = pedidoCorrente.getNumero_pedido().toString();
                            }
                            ComprovantesFactory.comprovantePedido(sb.toString(), numPedido, impre.getImpressora(), "Delivery", "");
                            if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {
                                if (!subLp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                    Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                                    ComprovantesFactory.comprovantePedido(sb.toString(), numPedido, impres.getImpressora(), "Delivery", "");
                                }
                            }
                        } else {
                            RelatorioUtil.imprimirDireto(map2, subLp, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_DELIVERY.name());

                            if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {
                                if (!subLp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                    Impressora impres = OUtils.procurarImpressora(subLp.get(0).getDestinoSecundario());

                                    RelatorioUtil.imprimirDireto(map2, subLp, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_DELIVERY.name());

                                }
                            }
                        }
                    }
                    lps.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                        SessaoController.windowsMensagens.error("Atenção!!!", "A Impressora " + printerCur + " não está configurada!");
                    }
                }

                for (Pedido_item i : itensParaRegistrar) {
                    if (OUtils.isInteiro(i.getQuantidade())) {
                        i.setQuantidade(i.getQuantidade().setScale(0, RoundingMode.UP));
                    }
                }

                for (int i = 1; i <= SessaoController.parametroEmpresaLogado.getNum_vias_entregador_simples(); i++) {
                    if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                        ComprovantesFactory.ImprimirPedidoDeliveryCompleto(itensParaRegistrar, pedidoCorrente);
                    } else {
                        RelatorioUtil.imprimir(map2, itensParaRegistrar, "IMPRESSAO_PEDIDO_DELIVERY_COMPLETO.jasper");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                SessaoController.windowsMensagens.error("Atenção!!!", "A Impressora " + printerCur + " não está configurada!");
            }
        } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("IS")) {

            List<Pedido_Impressao> ptempo = null;
            String printerCur = "";
            Impressora impre = null;
            try {
                for (List<Pedido_Impressao> lp : Lprods) {
                    try {
                    ptempo = new ArrayList<>();
                    printerCur = lp.get(0).getDestino();
                    impre = new Impressora();

                    for (Impressora imp : SessaoController.impressoras) {
                        if (imp.getOrigem().equalsIgnoreCase(lp.get(0).getDestino())) {
                            impre = imp;
                            break;
                        }
                    }

                    if (impre.getTipo().equals("1")) {
                        String format = "%1$-6s %2$-25s\n";
                        for (Pedido_Impressao pp : lp) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(String.format(format, pp.getQuantidade(), pp.getProduto()));
                            if (pp.getMensagem().length() > 0) {
                                sb.append(pp.getMensagem().replace("||", "")).append("\n");
                            }
                            String numPedido = pedidoCorrente.getId_pedido().toString();
                            if (SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery()) {
                                numPedido = pedidoCorrente.getNumero_pedido().toString();
                            }
                            ComprovantesFactory.comprovantePedido(sb.toString(), numPedido, impre.getImpressora(), "Delivery", "");

                            if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {
                                if (!lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                    Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                                    ComprovantesFactory.comprovantePedido(sb.toString(), numPedido, impres.getImpressora(), "Delivery", "");
                                }
                            }
                        }
                    } else {
                        for (Pedido_Impressao pi : lp) {
                            ptempo = new ArrayList<>();
                            ptempo.add(pi);
                            RelatorioUtil.imprimirDireto(map2, ptempo, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_DELIVERY.name());

                            if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {
                                if (!pi.getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                    Impressora impres = OUtils.procurarImpressora(pi.getDestinoSecundario());

                                    RelatorioUtil.imprimirDireto(map2, ptempo, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_DELIVERY.name());
                                }
                            }
                        }
                        ptempo.clear();
                    }

                    } catch (Exception e) {
                        e.printStackTrace();
                        SessaoController.windowsMensagens.error("Atenção!!!", "A Impressora " + printerCur + " não está configurada!");
                    }
                }

                for (Pedido_item i : itensParaRegistrar) {
                    if (OUtils.isInteiro(i.getQuantidade())) {
                        i.setQuantidade(i.getQuantidade().setScale(0, RoundingMode.UP));
                    }
                }

                for (int i = 1; i <= SessaoController.parametroEmpresaLogado.getNum_vias_entregador_simples(); i++) {
                    if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                        ComprovantesFactory.ImprimirPedidoDeliveryCompleto(itensParaRegistrar, pedidoCorrente);
                    } else {
                        RelatorioUtil.imprimir(map2, itensParaRegistrar, "IMPRESSAO_PEDIDO_DELIVERY_COMPLETO.jasper");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.error(e);
                SessaoController.windowsMensagens.error("Atenção!!!", "A Impressora " + printerCur + " não está configurada!");
            }
        }
    }

    /**
     * While an existing delivery is being edited, cancelling resets the screen without asking.
     * Otherwise the user must confirm, then a fresh Pedido is created and init runs again before
     * the form is cleared and the client tab selected.
     */
    @FXML
    private void CancelarPedidoDelivery(ActionEvent event
    ) {
        if (alterandoDelivery) {
            alterandoDelivery = false;
            tipo = "delivery";
            limparComponentsDelivery();
            alterandoDelivery = false;
            pane.getSelectionModel().select(tabCliente);
            tabPedido.setDisable(true);
            tabPagamento.setDisable(true);
            novo("delivery");
            habilitaComponentesDelivery();
        } else {
            if (!MetreMessage.dialogConfirm("Atenção!!", "Confirma o cancelamento do pedido?", region, iptPagamentoCliente.getScene().getWindow())) {
                return;
            }
            pedidoCorrente = new Pedido();
            init();
            tipo = "delivery";
            limparComponentsDelivery();
            alterandoDelivery = false;
            pane.getSelectionModel().select(tabCliente);
            tabPedido.setDisable(true);
            tabPagamento.setDisable(true);
            novo("delivery");
        }
    }

    /**
     * Hands a saved counter order to the account-closing screen. The session's temporary table
     * gets the order as its current one and is merged, and FechamentoContaController receives this
     * controller so it can return here. An IOException from navigation is logged and shown.
     */
    public void toReceber(Pedido pedido) {
        try {
            Mesa mesa = SessaoController.mesaTemporaria;
            mesa.setPedido_corrente(pedido.getId_pedido());

            SessaoController.mesaCorrente = mesa;

            SessaoController.defaultDao.mesaService.merge(mesa);

            FechamentoContaController.balcaoController = this;
            alterando = false;
            limparComponentsDelivery();
            Modulo.toFechamentoConta();
            pane.getSelectionModel().select(tabEntrega);
        } catch (IOException e) {
            LogUtils.error(e);
            Mensagem.mensagemException(e, iptPesquisarProduto.getScene());
        }
    }

    /**
     * The selection listener disables the minus, plus, delete and note buttons while no row is
     * selected (index -1). The remaining listeners are registered only when tipo is not "balcao"
     * at this moment, so a controller started in counter mode has none of them.
     */
    public void createListeners() {
        tblPedido.getSelectionModel().selectedIndexProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
            if (((Number) newValue).doubleValue() < 0) {
                btnMenos.setDisable(true);
                btnMais.setDisable(true);
                btnDel.setDisable(true);
                btnRecado.setDisable(true);
            } else {
                btnMenos.setDisable(false);
                btnMais.setDisable(false);
                btnDel.setDisable(false);
                btnRecado.setDisable(false);
            }

        });
        if (!tipo.equals("balcao")) {
            // Selecting pickup removes the payment tab and the Pay button, shows Finish and zeroes
            // the fee. JavaFX throws IllegalArgumentException when a node is added twice to the
            // same parent, which happens if Finish is already there, and that error is ignored.
            btnEntrega.selectedProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
                if ((boolean) newValue) {
                    //SELECIONADO DESABILITA ENDERECO
                    btnEntrega.setText("Retirada");
                    btnBuscarEndereco.setDisable(true);
                    pedidoCorrente.setRetirada(true);
                    gridEndereco.setDisable(true);
                    pedidoCorrente.setTaxa_entrega(BigDecimal.ZERO);
                    pane.getTabs().remove(tabPagamento);
                    gridBotoesPedido.getChildren().remove(btnPagar);
                    try {
                        gridBotoesPedido.getChildren().add(btnFinalizarPedido);
                    } catch (IllegalArgumentException e) {
                    }
                } else {
                    btnEntrega.setText("Entrega");
                    gridEndereco.setDisable(false);
                    pedidoCorrente.setRetirada(false);
                    // Deselecting pickup puts the payment tab back at index 2 and swaps Finish for
                    // Pay. The fee is read from iptTaxa after removing "R$" and the thousands dots
                    // and turning the comma into a dot, so "R$ 1.250,00" becomes 1250.00;
                    // unreadable text gives ZERO.
                    pane.getTabs().add(2, tabPagamento);//ADE EM POSICICAO ESPECIFICA
                    gridBotoesPedido.getChildren().add(btnPagar);
                    gridBotoesPedido.getChildren().remove(btnFinalizarPedido);
                    //verificar se txTaxa dentro da mesma e o valor e atualiza o pedido
                    if (!iptTaxa.getText().isEmpty()) {
                        try {
                            BigDecimal valorTxEntrega = new BigDecimal(iptTaxa.getText().replace("R$", "").replace(".", "").replace(",", ".").trim());
                            pedidoCorrente.setTaxa_entrega(valorTxEntrega);
                        } catch (Exception e) {
                            System.err.println("Sistema nao conseguiu converter o conteudo do campo de taxa de entrega para bigdecimal!!");
                            pedidoCorrente.setTaxa_entrega(BigDecimal.ZERO);
                        }
                    }
                }
            });

            // When the change-for field loses focus, the change is that value minus the order
            // total, set only when it is larger. For example, 100,00 against 47,50 gives 52,50; an
            // equal or smaller amount leaves both fields unchanged.
            iptPagamentoTrocoPara.focusedProperty().addListener((ChangeListener) (ObservableValue observavle, Object oldValue, Object newValue) -> {
                if (!(boolean) newValue) {
                    if (iptPagamentoTrocoPara.getText().length() > 0) {
                        BigDecimal valorDigitado = OUtils.moneyToBigDecimal(iptPagamentoTrocoPara.getText());
                        if (valorDigitado.doubleValue() > pedidoCorrente.getTotal_pedido().doubleValue()) {
                            pedidoCorrente.setValor_troco(valorDigitado.subtract(pedidoCorrente.getTotal_pedido()));
                            iptValorTroco.setText(OUtils.formataParaMoeda(pedidoCorrente.getValor_troco()));
                        }
                    }
                }
            });

            iptPagamentoTrocoPara.setVisible(false);
            iptValorTroco.setVisible(false);

            cbTroco.selectedProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
                if ((boolean) newValue) {
                    iptPagamentoTrocoPara.setVisible(true);
                    iptValorTroco.setVisible(true);
                } else {
                    iptPagamentoTrocoPara.setVisible(false);
                    iptValorTroco.setVisible(false);
                }
            });

            // A fee change recomputes the total as fee + sum of tblPagamento items + surcharge −
            // discount. For example, fee 5, items 40, surcharge 2 and discount 3 give 44. The
            // result is shown in iptPagamentoTotal.
            iptPagamentoTaxaEntrega.textProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
                if (newValue != null) {
                    BigDecimal val = new BigDecimal(iptPagamentoTaxaEntrega.getText()
                            .replace("R$", "")
                            .replace("$", "")
                            .replace("$ ", "")
                            .replace(",", ".")
                            .replace(" ", "")
                    );
                    BigDecimal totalProdutos = tblPagamento.getItems().stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal desconto = getDesconto();
                    BigDecimal acrescimo = getAcrescimo();
                    pedidoCorrente.setDesconto(desconto);
                    pedidoCorrente.setAcrescimo(acrescimo);
                    pedidoCorrente.setTaxa_entrega(val);
                    pedidoCorrente.setTotal_pedido(val.add(totalProdutos).add(acrescimo).subtract(desconto));//total - desconto  
                } else {
                    BigDecimal val = new BigDecimal(BigInteger.ZERO);
                    BigDecimal totalProdutos = tblPagamento.getItems().stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal desconto = getDesconto();
                    BigDecimal acrescimo = getAcrescimo();

                    pedidoCorrente.setDesconto(desconto);
                    pedidoCorrente.setAcrescimo(acrescimo);
                    pedidoCorrente.setTaxa_entrega(val);

                    pedidoCorrente.setTotal_pedido(val.add(totalProdutos).add(acrescimo).subtract(desconto));//total - desconto  
                }
                iptPagamentoTotal.setText(OUtils.formataParaMoeda(pedidoCorrente.getTotal_pedido()));
            });

            // A surcharge change applies the same formula with the typed surcharge and the current
            // fee and discount.
            iptAcrescimo.textProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
                if (newValue != null) {
                    BigDecimal val = new BigDecimal(((String) newValue)
                            .replace("R$", "")
                            .replace("$", "")
                            .replace("$ ", "")
                            .replace(",", ".")
                            .replace(" ", "")
                    );

                    BigDecimal totalProdutos = tblPagamento.getItems().stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal desconto = getDesconto();
                    getTaxaEntrega();

                    pedidoCorrente.setDesconto(desconto);
                    pedidoCorrente.setAcrescimo(val);
                    pedidoCorrente.setTaxa_entrega(getTaxaEntrega());
                    pedidoCorrente.setTotal_pedido(val.add(totalProdutos).add(getTaxaEntrega()).subtract(desconto));//total_produto + taxa_entrega-desconto + acrescimo 
                } else {
                    BigDecimal val = new BigDecimal(BigInteger.ZERO);
                    BigDecimal totalProdutos = tblPagamento.getItems().stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal desconto = getDesconto();
                    getTaxaEntrega();

                    pedidoCorrente.setDesconto(desconto);
                    pedidoCorrente.setTaxa_entrega(getTaxaEntrega());
                    pedidoCorrente.setAcrescimo(val);

                    pedidoCorrente.setTotal_pedido(val.add(totalProdutos).add(getTaxaEntrega()).subtract(desconto));//total_produto + taxa_entrega-desconto + acrescimo  
                }
                iptPagamentoTotal.setText(OUtils.formataParaMoeda(pedidoCorrente.getTotal_pedido()));
            });

            // A discount change reads the discount, surcharge and fee through the getters below
            // and applies the same total formula.
            iptDesconto.textProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
                if (newValue != null) {
                    BigDecimal totalProdutos = tblPagamento.getItems().stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal desconto = getDesconto();
                    BigDecimal acrescimo = getAcrescimo();
                    getTaxaEntrega();

                    pedidoCorrente.setDesconto(desconto);
                    pedidoCorrente.setAcrescimo(acrescimo);
                    pedidoCorrente.setTaxa_entrega(getTaxaEntrega());
                    pedidoCorrente.setTotal_pedido((totalProdutos.add(acrescimo).add(getTaxaEntrega())).subtract(desconto));
                } else {
                    BigDecimal totalProdutos = tblPagamento.getItems().stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal desconto = getDesconto();
                    BigDecimal acrescimo = getAcrescimo();

                    pedidoCorrente.setDesconto(desconto);
                    pedidoCorrente.setAcrescimo(acrescimo);
                    pedidoCorrente.setTaxa_entrega(getTaxaEntrega());
                    pedidoCorrente.setTotal_pedido((totalProdutos.add(acrescimo).add(getTaxaEntrega())).subtract(desconto));
                }
                iptPagamentoTotal.setText(OUtils.formataParaMoeda(pedidoCorrente.getTotal_pedido()));
            });

        }
    }

    /**
     * Blank text gives ZERO; otherwise "R$" and "$" are stripped and the comma becomes a dot, so
     * "R$ 3,50" gives 3.50. getAcrescimo and getTaxaEntrega follow the same rule for their own
     * fields.
     */
    public BigDecimal getDesconto() {
        if (!iptDesconto.getText().trim().isEmpty()) {
            return new BigDecimal(iptDesconto.getText()
                    .replace("R$", "")
                    .replace("$", "")
                    .replace("$ ", "")
                    .replace(",", ".")
                    .replace(" ", "")
            );
        }
        return BigDecimal.ZERO;
    }

    public BigDecimal getAcrescimo() {
        if (!iptAcrescimo.getText().trim().isEmpty()) {
            return new BigDecimal(iptAcrescimo.getText()
                    .replace("R$", "")
                    .replace("$", "")
                    .replace("$ ", "")
                    .replace(",", ".")
                    .replace(" ", "")
            );
        }
        return BigDecimal.ZERO;
    }

    public BigDecimal getTaxaEntrega() {
        if (!iptPagamentoTaxaEntrega.getText().trim().isEmpty()) {
            return new BigDecimal(iptPagamentoTaxaEntrega.getText()
                    .replace("R$", "")
                    .replace("$", "")
                    .replace("$ ", "")
                    .replace(",", ".")
                    .replace(" ", "")
            );
        }
        return BigDecimal.ZERO;
    }

    /**
     * On the counter, fills the order header, gives it a password ticket once, saves it with its
     * items as "Registrado" and passes it to the account-closing screen through toReceber. For
     * delivery, it recomputes the totals and fills the payment tab from the order, then selects
     * that tab. Any exception is shown in a dialog and logged.
     */
    private void pagarPedidoBalcao() {
        try {
            if (tipo.equals("balcao")) {
                pedidoCorrente.setDt_abertura(new Date());
                pedidoCorrente.setId_empresa(SessaoController.empresaLogada.getId_empresa());
                
                pedidoCorrente.setSitucao(PedidoStatus.Aberto.getStatus());
                pedidoCorrente.setNumero_pessoas(1);
                pedidoCorrente.setId_cliente(SessaoController.consumidorFinal.getId_cliente());
                pedidoCorrente.setTipo_pedido("B");
                pedidoCorrente.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
                if (pedidoCorrente.getDesconto() == null || pedidoCorrente.getDesconto().doubleValue() == 0D) {
                    pedidoCorrente.setDesconto(BigDecimal.ZERO);
                }
                pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
                pedidoCorrente.setTaxa_entrega(BigDecimal.ZERO);
                pedidoCorrente.setTerminal(Integer.parseInt(SessaoController.parametroLogado.getTerminal()));
                if (pedidoCorrente.getValor_recebido().doubleValue() > 0D) {
                    pedidoCorrente.setValor_recebido(pedidoCorrente.getValor_recebido());
                } else {
                    pedidoCorrente.setValor_recebido(BigDecimal.ZERO);
                }
                pedidoCorrente.setValor_troco(BigDecimal.ZERO);
                pedidoCorrente.setCouvert(BigDecimal.ZERO);
                pedidoCorrente.setId_mesa(SessaoController.mesaTemporaria.getId_mesa());

                // gerarSenha runs only for an order without a senha, so a saved order keeps the
                // ticket it was given.
                if (pedidoCorrente.getSenha() == null) {
                    pedidoCorrente.setSenha(gerarSenha());
                }

                // A new order is inserted and its view items inserted with the returned id. A
                // saved order is merged and reloaded, and its stored items are replaced by the
                // view's items with freshly computed costs.
                if (pedidoCorrente.getId_pedido() == null) {
                    pedidoCorrente.setTaxa_entrega(BigDecimal.ZERO);
                    pedidoCorrente = SessaoController.defaultDao.pedidoService.insert(pedidoCorrente);
                    pedidoCorrente.setPedidoItemList(balcaoView.itensPedido);

                    pedidoCorrente.getPedidoItemList().stream().forEach((pi) -> {
                        pi.setId_pedido(pedidoCorrente.getId_pedido());
                        pi.setSituacao("Registrado");
                        SessaoController.defaultDao.pedidoItemService.insert(pi);
                    });
                } else {

                    SessaoController.defaultDao.pedidoService.merge(pedidoCorrente);
                    pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(pedidoCorrente.getId_pedido(), new Pedido());
                    SessaoController.defaultDao.pedidoDao.excluirPedidoItem(pedidoCorrente.getId_pedido());
                    pedidoCorrente.setPedidoItemList(balcaoView.itensPedido);

                    pedidoCorrente.getPedidoItemList().stream().forEach((pi) -> {
                        pi.setId_pedido(pedidoCorrente.getId_pedido());
                        pi.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
                        // For Pizza and Montagem the computed cost is also written back to
                        // produto.custo. Other items take the product's custo_medio when positive,
                        // else custo.
                        switch (pi.getEvento()) {
                            case "Pizza":
                                pi.setCusto(FichaTecnicaView.calcularCustoPizza(SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(), new Produto()).getTamanho_pizza()));
                                SessaoController.defaultDao.produtoService.CustomMerge("update produto p set p.custo = " + pi.getCusto() + " where id_produto = " + pi.getId_produto());
                                break;
                            case "Montagem":
                                pi.setCusto(FichaTecnicaView.calcularCustoMontagem(pi));
                                SessaoController.defaultDao.produtoService.CustomMerge("update produto p set p.custo = " + pi.getCusto() + " where id_produto = " + pi.getId_produto());
                                break;
                            default:
                                Produto produto = SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(), new Produto());
                                BigDecimal custo = produto.getCusto_medio() == null || produto.getCusto_medio().doubleValue() <= 0 ? produto.getCusto() : produto.getCusto_medio();
                                pi.setCusto(custo);
                                break;
                        }

                        if (pi.getBalanca() == null) {
                            pi.setBalanca(false);
                        }
                        if (SessaoController.parametroLogado.getSetor() != null) {
                            pi.setId_setor(SessaoController.parametroLogado.getSetor());
                        }
                        pi.setSituacao("Registrado");
                        SessaoController.defaultDao.pedidoItemService.insert(pi);
                    });

                }

                // In production with dados_seguros, the mydata order whose id equals num_pedido
                // gets this order's id as its num_pedido. num_pedido is the id that localizarConta
                // copied from the original order.
                if (SessaoController.tipoSistema.equals("Produção") && SessaoController.empresaLogada.getDados_seguros()) {
                    System.out.println("::: update mydata.pedido set num_pedido = " + pedidoCorrente.getId_pedido() + " where id_pedido = " + pedidoCorrente.getNum_pedido());
                    SessaoController.defaultDao.pedidoService.CustomMerge("update mydata.pedido set num_pedido = " + pedidoCorrente.getId_pedido() + " where id_pedido = " + pedidoCorrente.getNum_pedido());
                }
                // The session receives the saved order with the view's items, and this controller
                // then starts over with an empty order.
                pedidoCorrente.setPedidoItemList(balcaoView.itensPedido);
                SessaoController.pedidoCorrente = pedidoCorrente;
                FechamentoContaController.balcaoController = this;

                toReceber(SessaoController.pedidoCorrente);
                pedidoCorrente = new Pedido();
            } else {
                balcaoView.calcularTotalPedido();
                pedidoCorrente.setTipo_pedido("D");
                pedidoCorrente.setDt_abertura(new Date());
                pedidoCorrente.setId_mesa(SessaoController.mesaTemporaria.getId_mesa());
                pedidoCorrente.setTerminal(Integer.parseInt(SessaoController.parametroLogado.getTerminal()));
                tabPagamento.setDisable(false);
                // pedidoItemList gets a copy of the items, while tblPagamento shows the same list
                // that balcaoView edits.
                pedidoCorrente.setPedidoItemList(new ArrayList<>(balcaoView.itensPedido));
                tblPagamento.setItems(balcaoView.itensPedido);
                iptPagamentoLogradouro.setText(pedidoCorrente.getLogradouro_entrega());
                iptPagamentoTipoLogradouro.setText(pedidoCorrente.getTipo_logradouro_entrega());
                iptPagamentoNumero.setText(pedidoCorrente.getNumero_entrega());
                iptPagamentoCEP.setText(pedidoCorrente.getCep_entrega());
                iptPagamentoCidade.setText(pedidoCorrente.getCidade_entrega());
                iptPagamentoBairro.setText(pedidoCorrente.getBairro_entrega());
                iptPagamentoComplemento.setText(pedidoCorrente.getComplemento_entrega());
                iptPagamentoReferencia.setText(pedidoCorrente.getPonto_referencia());

                iptPagamentoComplemento.setText(pedidoCorrente.getComplemento_entrega());
                iptPagamentoReferencia.setText(pedidoCorrente.getPonto_referencia());

                iptPagamentoSubTotal.setText(OUtils.formataParaMoeda(pedidoCorrente.getPedidoItemList().stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add)));
                iptPagamentoTaxaEntrega.setText(OUtils.formataParaMoeda(pedidoCorrente.getTaxa_entrega()));
                iptPagamentoTotal.setText(OUtils.formataParaMoeda(pedidoCorrente.getTotal_pedido()));
                iptPagamentoCliente.setText(SessaoController.defaultDao.clienteService.getByID(pedidoCorrente.getId_cliente(), new Cliente()).getNome());
                iptPagamentoTelefone.setText(iptTelefone.getText());
                // Each radio listener sets the other button to the opposite state, so exactly one
                // of Entrega and Retirada stays selected; the initial state follows the order's
                // retirada.
                ckbRetirada.selectedProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
                    if ((boolean) newValue) {
                        ckbRetirada.setSelected(true);
                        ckbEntrega.setSelected(false);

                    } else {
                        ckbRetirada.setSelected(false);
                        ckbEntrega.setSelected(true);
                    }
                });
                ckbEntrega.selectedProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
                    if ((boolean) newValue) {
                        ckbRetirada.setSelected(false);
                        ckbEntrega.setSelected(true);

                    } else {
                        ckbRetirada.setSelected(true);
                        ckbEntrega.setSelected(false);
                    }
                });
                if (pedidoCorrente.getRetirada()) {
                    ckbEntrega.setSelected(false);
                    ckbRetirada.setSelected(true);
                    
                } else {
                    ckbEntrega.setSelected(true);
                    ckbRetirada.setSelected(false);
                }
                pane.getSelectionModel().select(tabPagamento);
            }

        } catch (Exception e) {
            MetreMessage.dialogException(e, region, iptPesquisarProduto.getScene().getWindow());
            LogUtils.error(e);
        }
    }

    /**
     * Every direct child of conteudo gets a key handler: F2 starts a new counter order, F9 pays,
     * F12 receives in cash, and any key matching a quick payment shortcut receives with that form.
     * KeyCode.getKeyCode maps the shortcut text to a key by name, for example "F4".
     */
    private void criaEventosKeys() {
        for (Node n : conteudo.getChildren()) {
            n.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.F2) {
                    novo("balcao");
                }
                if (event.getCode() == KeyCode.F9) {
                    pagarPedidoBalcao();
                }
                if (event.getCode() == KeyCode.F12) {
                    System.out.println("==========================");
                    receberEmDinheiro();
                }

                KeyCode code = event.getCode();

                // The loop has one element, so it runs once; break only leaves the loop.
                for (KeyCode c : new KeyCode[]{code}) {
                    if (SessaoController.formasRapidas.stream().filter(p -> c.equals(KeyCode.getKeyCode(p.getAtalho()))).findFirst().isPresent()) {
                        Forma_quitacao formasRapida = SessaoController.formasRapidas.stream().filter(p -> c.equals(KeyCode.getKeyCode(p.getAtalho()))).findFirst().get();

                        if (formasRapida.getAtalho() != null) {
                            if (tblPedido.getItems().size() > 0) {
                                if (c.equals(KeyCode.getKeyCode(formasRapida.getAtalho()))) {
                                    System.out.println("formasRapida.getAtalho() " + formasRapida.getAtalho());
                                    receberRapido(formasRapida);
                                }
                            } else {
                                MetreMessage.dialogAlert("Selecione ao menos 1 item!", region, iptPesquisarProduto.getScene().getWindow());
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }

            });
        }
        // The search field's own handler replaces any handler set on it before. F2, F9 and F12 are
        // consumed so the event does not also reach the handlers on conteudo's children and run
        // twice.
        iptPesquisarProduto.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.F2 || event.getCode() == KeyCode.F9 || event.getCode() == KeyCode.F12) {
                event.consume();
            }
            if (event.getCode() == KeyCode.F2) {
                novo("balcao");
            }
            // F9 here stamps the hash and "Registrado" on each item, without IP or cost, before
            // paying; with no items it only alerts.
            if (event.getCode() == KeyCode.F9) {
                if (tblPedido.getItems().size() > 0) {
                    String hash = SessaoController.getHashImpressao(pedidoCorrente.getId_pedido());
                    for (Pedido_item pi : tblPedido.getItems()) {
                        pi.setSituacao("Registrado");
                        pi.setHash(hash);
                        SessaoController.defaultDao.pedidoItemService.merge(pi);
                    }
                    pagarPedidoBalcao();
                } else {
                    MetreMessage.dialogAlert("Selecione ao menos 1 item!", region, iptPesquisarProduto.getScene().getWindow());
                }
            }
            if (event.isControlDown() && event.getCode() == KeyCode.M) {
                Modulo.toMesa2();
            }
            if (event.getCode() == KeyCode.F12) {
                receberEmDinheiro();
            }
            // A quick payment shortcut is acted on only when items exist; the event is consumed so
            // parent handlers do not receive it again.
            if (tblPedido.getItems().size() > 0 && SessaoController.formasRapidas.stream().filter(p -> event.getCode().equals(KeyCode.getKeyCode(p.getAtalho()))).findFirst().isPresent()) {
                event.consume();
                Forma_quitacao formasRapida = SessaoController.formasRapidas.stream().filter(p -> event.getCode().equals(KeyCode.getKeyCode(p.getAtalho()))).findFirst().get();
                if (formasRapida.getAtalho() != null) {
                    if (tblPedido.getItems().size() > 0) {
                        if (event.getCode() == KeyCode.getKeyCode(formasRapida.getAtalho())) {
                            receberRapido(formasRapida);
                        }
                    } else {
                        MetreMessage.dialogAlert("Selecione ao menos 1 item!", region, iptPesquisarProduto.getScene().getWindow());
                    }
                }
            }
            // Enter searches the typed product. A failure is printed, reported as product not
            // found, and the text is selected for retyping.
            if (event.getCode() == KeyCode.ENTER) {
                try {
                    balcaoView.buscarProdutoTextField();
                } catch (Exception e) {
                    e.printStackTrace();
                    MetreMessage.dialogAlert("Produto não encontrado!", region, iptPesquisarProduto.getScene().getWindow());
                    iptPesquisarProduto.selectAll();
                    iptPesquisarProduto.requestFocus();
                }
            }
        });
    }

    @FXML
    private void recado(ActionEvent event
    ) {
        // The note window gets this controller, the overlay and the selected item through static
        // fields. The note button is disabled while no item is selected.
        RecadoFXMLController.balcaoController = this;
        RecadoFXMLController.region = region;
        RecadoFXMLController.itemDoRecado = tblPedido.getSelectionModel().getSelectedItem();
        Modulo.novaJanelaAnchorUNDecorated(getClass().getResource("/fxml/RecadoFXML.fxml"), tblPedido.getScene().getWindow(), region, false);
    }

    public void teste() {
        tblPedido.refresh();
    }

    @FXML
    private void abrirMenuFiscal(ActionEvent event
    ) {
        Modulo.toMenuFiscal();
    }

    /**
     * Reads the newest open counter order through the homologation services and copies it into the
     * current order. Its items lose their ids so they are inserted as new rows. num_pedido keeps
     * the original id and id_pedido is cleared, so pagarPedidoBalcao inserts a new order and then
     * links the original through num_pedido. A missing order makes getId_pedido throw, which is
     * reported as "Nenhum pedido encontrado!".
     */
    @FXML
    private void localizarConta(ActionEvent event
    ) {
        Pedido pedidoLocalizado = pedidoService.getByIDCustomQuery("select * from pedido  p where p.situcao = 'Aberto' and tipo_pedido = 'B' order by p.id_pedido desc limit 1", new Pedido());
        try {
            if (pedidoLocalizado.getId_pedido() != null) {
                balcaoView.itensPedido = FXCollections.observableArrayList();
                balcaoView.itensPedido.addAll(pedidoItemService.customSelect("select * from pedido_item where id_pedido = "+pedidoLocalizado.getId_pedido(),new Pedido_item()));
                balcaoView.itensPedido.forEach(p -> {
                    p.setId_pedido_item(null);
                });
                pedidoLocalizado.setNum_pedido(pedidoLocalizado.getId_pedido());
                pedidoLocalizado.setId_pedido(null);
                pedidoCorrente = pedidoLocalizado;
                tblPedido.setItems(balcaoView.itensPedido);
                pagamentoPedidoBalcao(event);
                
            } else {              
                MetreMessage.dialogAlert("Nenhum pedido encontrado!", region, iptPesquisarProduto.getScene().getWindow());
            }
        } catch (Exception e) {
            MetreMessage.dialogAlert("Nenhum pedido encontrado!", region, iptPesquisarProduto.getScene().getWindow());
        }
    }

    /**
     * When passwords are enabled, type "A" takes the next random ticket and any other type takes
     * the next sequential one; when disabled the ticket is empty text.
     */
    public String gerarSenha() {
        if (SessaoController.parametroEmpresaLogado.getGerar_senha_balcao()) {
            if (SessaoController.parametroEmpresaLogado.getTipo_senha_balcao().equals("A")) {
                return SessaoController.getProximaSenhaAleatoria();
            } else {
                return SessaoController.getProximaSenhaSequencial();
            }
        } else {
            return "";
        }
    }


    @FXML
    private void carregarControllerHistorico(Event event
    ) {
        Modulo.to(conteudoVBOX, "/fxml/HistoricoPedidosFXML.fxml");
    }

    @FXML
    private void pagamentoPedidoEmDinheiro(ActionEvent event
    ) {
        receberEmDinheiro();
    }

    /**
     * Prepares and saves the counter order before a direct receipt, with discount, fees and amount
     * received set to zero. The hash is taken before the insert, so a new order asks for it with a
     * null id. A saved order is merged and reloaded without deleting items: items without an id
     * are inserted, the rest are merged, each with a freshly computed cost.
     */
    private void receberSimples() {
        pedidoCorrente.setDt_abertura(new Date());
        pedidoCorrente.setId_empresa(SessaoController.empresaLogada.getId_empresa());
        pedidoCorrente.setSitucao(PedidoStatus.Aberto.getStatus());
        pedidoCorrente.setNumero_pessoas(1);
        pedidoCorrente.setId_cliente(SessaoController.consumidorFinal.getId_cliente());
        pedidoCorrente.setTipo_pedido("B");
        pedidoCorrente.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        pedidoCorrente.setDesconto(BigDecimal.ZERO);
        pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
        pedidoCorrente.setTaxa_entrega(BigDecimal.ZERO);
        pedidoCorrente.setValor_recebido(BigDecimal.ZERO);
        pedidoCorrente.setValor_troco(BigDecimal.ZERO);
        pedidoCorrente.setCouvert(BigDecimal.ZERO);
        pedidoCorrente.setId_mesa(SessaoController.mesaTemporaria.getId_mesa());
        pedidoCorrente.setTerminal(Integer.parseInt(SessaoController.parametroLogado.getTerminal()));

        if (pedidoCorrente.getSenha() == null) {
            pedidoCorrente.setSenha(gerarSenha());
        }
        String hash = SessaoController.getHashImpressao(pedidoCorrente.getId_pedido());
        if (pedidoCorrente.getId_pedido() == null) {

            pedidoCorrente.setTaxa_entrega(BigDecimal.ZERO);
            pedidoCorrente = SessaoController.defaultDao.pedidoService.insert(pedidoCorrente);
            pedidoCorrente.setPedidoItemList(balcaoView.itensPedido);
            pedidoCorrente.getPedidoItemList().stream().forEach((pi) -> {
                pi.setId_pedido(pedidoCorrente.getId_pedido());
                pi.setSituacao("Registrado");
                pi.setHash(hash);
                SessaoController.defaultDao.pedidoItemService.insert(pi);
            });
        } else {
            SessaoController.defaultDao.pedidoService.merge(pedidoCorrente);
            pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(pedidoCorrente.getId_pedido(), new Pedido());
            pedidoCorrente.setPedidoItemList(balcaoView.itensPedido);
            pedidoCorrente.getPedidoItemList().stream().forEach((pi) -> {
                pi.setId_pedido(pedidoCorrente.getId_pedido());
                pi.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
                pi.setSituacao("Registrado");
                pi.setHash(hash);
                calcularCusto(pi);

                if (pi.getBalanca() == null) {
                    pi.setBalanca(false);
                }
                if (SessaoController.parametroLogado.getSetor() != null) {
                    pi.setId_setor(SessaoController.parametroLogado.getSetor());
                }
                if (pi.getId_pedido_item() == null) {
                    SessaoController.defaultDao.pedidoItemService.insertnoreturn(pi);
                } else {
                    SessaoController.defaultDao.pedidoItemService.mergenoreturn(pi);
                }
            });
        }
        pedidoCorrente.setPedidoItemList(balcaoView.itensPedido);
        SessaoController.pedidoCorrente = pedidoCorrente;

    }

    /**
     * Sets the item cost by event type. Pizza uses the pizza size's cost and only logs a failure,
     * leaving the cost unchanged. Montagem and Ficha Técnica use their FichaTecnicaView
     * calculations. Other items take the product's custo_medio when positive, else custo.
     * getEvento must be non-null, because a switch on a null String throws NullPointerException.
     */
    public void calcularCusto(Pedido_item pi) {
        switch (pi.getEvento()) {
            case "Pizza":
                try {
                    pi.setCusto(FichaTecnicaView.calcularCustoPizza(SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(), new Produto()).getTamanho_pizza()));
                } catch (Exception e) {
                    LogUtils.error(e);
                }
                break;
            case "Montagem":
                pi.setCusto(FichaTecnicaView.calcularCustoMontagem(pi));

                break;
            case "Ficha Técnica":
                pi.setCusto(FichaTecnicaView.calcularFichaTecnica(pi));
                break;
            default:
                Produto produto = SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(), new Produto());
                BigDecimal custo = produto.getCusto_medio() == null || produto.getCusto_medio().doubleValue() <= 0 ? produto.getCusto() : produto.getCusto_medio();
                pi.setCusto(custo);

                break;
        }
    }

    /**
     * Receives the whole counter order in cash on the FX thread. The default cash form is used
     * with the order total and zero change, through a FechamentoContaController that is reused
     * when present and dropped at the end. The table is then freed and the screen rebuilt. Any
     * failure is only logged and the screen stays as it is. An empty item list alerts instead.
     */
    private void receberEmDinheiro() {
        if (!balcaoView.itensPedido.isEmpty()) {
            receberSimples();

            Mesa mesa = SessaoController.mesaTemporaria;

            Forma_quitacao forma = SessaoController.defaultDao.formasQuitacaoDao.formaDinheiroDefault();
            BigDecimal totalRecebido = pedidoCorrente.getTotal_pedido();
            BigDecimal troco = BigDecimal.ZERO;
            String obs = "Recebimento TOTAL em Dinheiro";
            Cliente cliente = SessaoController.consumidorFinal;

            if (AppControllerController.fechamentoContaController == null) {
                AppControllerController.fechamentoContaController = new FechamentoContaController();
            }

            try {
                SessaoController.defaultDao.pedidoDao.Salvar(pedidoCorrente);
                AppControllerController.fechamentoContaController.pedido = pedidoCorrente;
                AppControllerController.fechamentoContaController.Receber(mesa, pedidoCorrente, forma, totalRecebido, troco, obs, cliente.getNome(), cliente, null, null, null, null, null, null, "Completo", null);
                pedidoCorrente = new Pedido();
                AppControllerController.fechamentoContaController.liberaMesa(mesa);
                SessaoController.mesaCorrente = null;
                Modulo.toBalcao(conteudo);
                limparComponentsDelivery();
                novo("balcao");
                AppControllerController.fechamentoContaController = null;
            } catch (Exception e) {
                LogUtils.error(e);
            }

        } else {
            MetreMessage.dialogAlert("Digite algum produto para poder receber!", region, iptPesquisarProduto.getScene().getWindow());
        }
    }

    /**
     * Same receipt as receberEmDinheiro but with the chosen quick payment form, on a daemon
     * thread. A status label shows each stage through Platform.runLater. Both the catch and the
     * finally bring the view back, and the finally also clears the screen and starts a new counter
     * order.
     */
    private void receberRapido(Forma_quitacao fq) {
        if (!balcaoView.itensPedido.isEmpty()) {
                        
            Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread th, Throwable ex) {
                    ex.printStackTrace();
                }
            };

            Thread t = new Thread(() -> {
                Platform.runLater(() -> {
                    borderBalcao.setVisible(false);
                    pgBalcao.setVisible(true);
                    lblRecebimentoBalcao.setVisible(true);
                });
                
                try {
                    Platform.runLater(() -> {
                        lblRecebimentoBalcao.setText("Recebendo conta");
                    });
                    
                    receberSimples();

                    Mesa mesa = SessaoController.mesaTemporaria;
                    BigDecimal totalRecebido = pedidoCorrente.getTotal_pedido();
                    Cliente cliente = SessaoController.consumidorFinal;

                    if (AppControllerController.fechamentoContaController == null) {
                        AppControllerController.fechamentoContaController = new FechamentoContaController();
                    }

                    SessaoController.defaultDao.pedidoDao.Salvar(pedidoCorrente);
                    AppControllerController.fechamentoContaController.pedido = pedidoCorrente;
                    
                    Platform.runLater(() -> {
                        lblRecebimentoBalcao.setText("Imprimindo Pedido");
                    });
                    
                    AppControllerController.fechamentoContaController.Receber(mesa, pedidoCorrente, fq, totalRecebido, BigDecimal.ZERO, "Recebimento TOTAL em " + fq.getDescricao(), cliente.getNome(), cliente, null, null, null, null, null, null, "Completo", null);
                    
                    Platform.runLater(() -> {
                        lblRecebimentoBalcao.setText("Finalizando Recebimento");
                    });

                    pedidoCorrente = new Pedido();

                    AppControllerController.fechamentoContaController.liberaMesa(mesa);

                    SessaoController.mesaCorrente = null;

                    // init runs again to reload the counter state; its work on the order is queued
                    // with runLater.
                    init();

                    tipo = "balcao";
                    pedidoCorrente = new Pedido();
                    pedidoCorrente.setTipo_pedido("B");

                    Platform.runLater(() -> {
                        novo("balcao");
                    });


                    AppControllerController.fechamentoContaController = null;
                } catch (Exception e) {
                    SessaoController.windowsMensagens.warn("Erro", e.getMessage());
                    LogUtils.error("Erro ao receber pedido atalho");
                    LogUtils.error(e);
                    e.printStackTrace();
                    
                    Platform.runLater(() -> {
                        borderBalcao.setVisible(true);
                        pgBalcao.setVisible(false);
                    });

                } finally {
                    Platform.runLater(() -> {
                        borderBalcao.setVisible(true);
                        pgBalcao.setVisible(false);
                        lblRecebimentoBalcao.setVisible(false);
                        
                        limparComponentsDelivery();
                        novo("balcao");
                    });

                }

            });

            // This sets the default handler for every thread in the JVM, not only for t.
            Thread.setDefaultUncaughtExceptionHandler(h);
            t.setDaemon(true);
            t.start();
        } else {
            MetreMessage.dialogAlert("Digite algum produto para poder receber!", region, iptPesquisarProduto.getScene().getWindow());
        }
    }

    @FXML
    private void consultarTaxasEntrega(ActionEvent event
    ) {

    }

    @FXML
    private void abrirMapaNavegador(MouseEvent event
    ) {

    }

    private void consultaProduto() {
        // homeController is cleared so the product lookup reports back to this controller only.
        ConsultaProdutoController.balcaoController = this;
        ConsultaProdutoController.homeController = null;
        Modulo.consultarProduto(tblPedido.getScene());
    }

    @FXML
    private void alterarCadastro(ActionEvent event
    ) {
        // Editing needs a client selected in tblClientes; the editor receives this controller and
        // the client through static fields.
        if (tblClientes.getSelectionModel().getSelectedItem() != null) {
            ClienteEditarController.pedidoBalcaoController = this;
            ClienteEditarController.cliente = tblClientes.getSelectionModel().getSelectedItem();
            Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/ClienteEditarFXML.fxml"), btnAlterarCadastro.getScene().getWindow(), region);
        } else {
            MetreMessage.dialogAlert("Consulte um cliente primeiramente!", region, iptPesquisarProduto.getScene().getWindow());
        }
    }

    @FXML
    private void emitirCupomDeFicha(ActionEvent event
    ) {
        // Homologação systems open the ticket checkout window; other systems open the ticket
        // download window.
        if (SessaoController.tipoSistema.equals("Homologação")) {
            Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/CheckoutFichasFXML.fxml"), btnCupomFicha.getScene().getWindow(), region);
        } else {
            Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/BaixarFichaFXML.fxml"), btnCupomFicha.getScene().getWindow(), region);
        }
    }

    /**
     * Walks a delivery order through its statuses, merging at each step: Saiu_Entrega with
     * departure time, print the delivery slip, Entregue with a return time and a note, then
     * Aguardando_Conferencia with every item set to "Registrado". The status checks compare with
     * "Saiu Entrega" and "Entregue", so they follow only while PedidoStatus returns those texts.
     * getForma_pagamento must be non-null.
     */
    private void imprimeComprovanteDeEntrega(Pedido p) {
        p.setSitucao(PedidoStatus.Saiu_Entrega.getStatus());
        p.setDt_saiu_entrega(new Date());
        SessaoController.defaultDao.pedidoService.merge(p);
        imprimeViaEntrega(p);
        if (p.getSitucao().equals("Saiu Entrega")) {
            p.setSitucao(PedidoStatus.Entregue.getStatus());
            p.setDt_retorno_entrega(new Date());
            // Cash orders with a change-for amount get a note with that amount and the change;
            // other payment forms get the card machine note.
            if (p.getForma_pagamento().equals("Dinheiro")) {
                if (p.getTroco_para() != null) {
                    p.setObservacao("Troco para " + OUtils.formataParaMoeda(p.getTroco_para()) + " e o troco é " + OUtils.formataParaMoeda(p.getValor_troco()));
                }
            } else {
                p.setObservacao("Levar maquina de cartão de crédito!");
            }
            SessaoController.defaultDao.pedidoService.merge(p);

        }
        if (p.getSitucao().equals("Entregue")) {
            p.setSitucao(PedidoStatus.Aguardando_Conferencia.getStatus());
            p.setDt_retorno_entrega(new Date());
            SessaoController.mesaCorrente = SessaoController.mesaTemporaria;
            List<Pedido_item> itens = SessaoController.defaultDao.pedidoDao.listaItensByPedidoToCupomFiscal(p);
            itens.stream().forEach((pp) -> {
                if (!pp.getSituacao().equals("Registrado")) {
                    pp.setSituacao("Registrado");
                    SessaoController.defaultDao.pedidoItemService.merge(pp);
                }
            });
            SessaoController.defaultDao.pedidoService.merge(p);
        }
    }

    /**
     * Prints numero_vias_expedicao numbered slips ("1", "2", …). In production with an ECF, the
     * slip goes to the fiscal printer unless the company prints delivery slips as non-fiscal.
     * Otherwise a type "1" default printer gets plain text and any other printer gets the report
     * layout.
     */
    private void imprimeViaEntrega(Pedido pedido) {
        for (int i = 1; i <= SessaoController.parametroEmpresaLogado.getNumero_vias_expedicao(); i++) {
            if (SessaoController.tipoSistema.equalsIgnoreCase("Produção") && SessaoController.ecf != null) {
                if (!SessaoController.parametroEmpresaLogado.getImprime_via_entregador_nao_fiscal()) {
                    FiscalUtil.imprimeRGEntregaDelivery(ComprovantesFactory.montaComprovanteEntregaDelivery(pedido, i + ""));
                } else if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                    ComprovantesFactory.imprimeComprovanteEntregaDelivery(pedido,
                            i + "");
                } else {
                    RelatorioUtil.imprimirComprovanteDelivery(pedido, i + "");
                }
            } else {
                if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                    ComprovantesFactory.imprimeComprovanteEntregaDelivery(pedido,
                            i + "");
                } else {
                    RelatorioUtil.imprimirComprovanteDelivery(pedido, i + "");
                }
            }
        }

    }

    @FXML
    private void verMapa(ActionEvent event
    ) {
        try {
            // Opens the map's current address in the system browser; any error, such as an empty
            // location, is ignored.
            Desktop.getDesktop().browse(new URI(wvMaps.getEngine().getLocation()));
        } catch (Exception e) {

        }
    }

    @FXML
    private void checkFone(ActionEvent event) {
        // Same lookup as pressing Enter in the phone field, but only when the field has text.
        if (iptTelefone.getText().length() > 0) {
            TelefoneUtils.formatFoneNumber(iptTelefone);
            deliveryView.buscarTelefoneView();
        }

    }

    @FXML
    private void onSelectCliente(Event event) {
       Platform.runLater(iptTelefone::requestFocus);
    }

    /**
     * @return the produtoPesquisado
     */
    public Produto getProdutoPesquisado() {
        return produtoPesquisado;
    }

    /**
     * @param produtoPesquisado the produtoPesquisado to set
     */
    public void setProdutoPesquisado(Produto produtoPesquisado) {
        this.produtoPesquisado = produtoPesquisado;
    }

}
