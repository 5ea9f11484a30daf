/*
 * Drives the delivery dispatch screen: a table of orders (Pedido) that staff filter by status or
 * by typed text, and move through the stages Produção, Aguardando Entrega, Saiu Entrega, Entregue
 * and Aguardando Conferência, or cancel. Orders are read from SessaoController.defaultDao into the
 * list pedidos and copied into pedidosFiltrados for display. The action buttons write changed
 * orders back through pedidoService, then refresh the per-status counters and button states. A
 * daemon thread reruns the last chosen status query on a timer, reading
 * SessaoController.statusSelecionadoExpedicao, which each pesquisar method sets. Other controllers
 * reach this one, and it reaches PedidoBalcaoController, through static fields.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.app.MainApp;
import com.obdanix.controller.external.AlteracaoEntregadorController;
import com.obdanix.controller.external.EntregadorController;
import com.obdanix.controller.external.RecebimentosDeliveryController;
import com.obdanix.controller.external.TecladoFXMLController;
import com.obdanix.controller.recebimento.CaixaRecebimentoController;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.PedidoStatus;
import com.obdanix.view.DeliveryPendenteView;
import com.obdanix.view.RecebimentoDeliveryView;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.stage.Window;
import javafx.util.Duration;

public class ExpedicaoController implements Initializable {

    /**
     * Appended to the search field by registrarTeclado. Nothing shown here assigns it after this
     * empty initial value.
     */
    private String digit = "";
    public static String tipoFiltragem;
    /**
     * Static link to the counter/order screen, set from outside. AlterarPedido, sairExpedicao and
     * aguardandoConferir dereference it, so it must be set before those buttons are used.
     */
    public static PedidoBalcaoController balcaoController;
    /**
     * The orders last loaded from the database. The text filter always reads this list. Most
     * loaders assign a new instance rather than clearing the old one, so anything bound to a
     * previous instance stops seeing updates.
     */
    ObservableList<Pedido> pedidos = FXCollections.observableArrayList();
    ObservableList<Pedido> pedidosSelecionados = FXCollections.observableArrayList();
    /**
     * The display copy of pedidos, or its subset matching the search field. updateFilteredData
     * replaces the instance, so callers must point tblPedidos at the new list afterwards.
     */
    ObservableList<Pedido> pedidosFiltrados = FXCollections.observableArrayList();
    @FXML
    private TextField iptTelefone;
    @FXML
    public TableView<Pedido> tblPedidos;
    @FXML
    private TableColumn<Pedido, HBox> colSitu;
    @FXML
    private TableColumn<Pedido, HBox> colTime;
    @FXML
    private AnchorPane conteudo;
    @FXML
    private Button btnProducao;
    @FXML
    private Button btnAguardandoEntrega;
    @FXML
    private Button btnEntregue;
    @FXML
    private Button btnSaiuEntrega;
    @FXML
    private Button btnConferencia;
    @FXML
    private Button btnCancelado;
    @FXML
    private Button btnFinalizado;
    @FXML
    private Button btnAcaoPronto;
    @FXML
    private Button btnAcaoEntregar;
    @FXML
    private Button btnAcaoEntregue;
    @FXML
    private Button btnAcaoFinalizar;
    @FXML
    private Button btnAcaoCancelar;
    @FXML
    private Button btnAcaoSair;
    @FXML
    private Button btnAcaoAlterar;
    @FXML
    private Button btnAcaoPreConta;
    @FXML
    private Button btnAcaoVer;
    @FXML
    private Button btnReceberConta;
    @FXML
    private Button btnTodos;
    @FXML
    private Button btnLocalizarConta;
    @FXML
    private AnchorPane central;
    @FXML
    private VBox gridBUt;
    private TableView.TableViewSelectionModel<Pedido> selection;
    @FXML
    private AnchorPane acoes;
    @FXML
    private BorderPane bordered;
    @FXML
    private TableColumn<Pedido, VBox> colS;
    @FXML
    public Region region;
    @FXML
    private JFXButton btnConfig;
    @FXML
    private AnchorPane teclado;
    @FXML
    private JFXButton btnMapa;
    @FXML
    private volatile Label lblStatus;
    @FXML
    public Tab tabPedidosPendentes;
    @FXML
    public TableView<Pedido> tblPendente;
    @FXML
    public TableColumn<Pedido, String> colClientePendente;
    @FXML
    public TableColumn<Pedido, String> colDataHoraPendente;
    @FXML
    public TableColumn<Pedido, String> colValorPendente;
    @FXML
    public TableColumn<Pedido, String> colTelefonePendente;
    @FXML
    public TableColumn<Pedido, VBox> colEnderecoPendente;
    @FXML
    public TableColumn<Pedido, VBox> colAcaoPendente;
    /**
     * Created inside init's runLater, so it stays null until the first FX pulse after initialize.
     */
    private DeliveryPendenteView dpView;

    /**
     * Owner window for the dialogs opened here. It is captured in a runLater because the scene
     * only exists once the view is attached; until then it is null.
     */
    private Window _window;

    public void initialize(URL url, ResourceBundle rb) {

        // Publishes this instance before anything else runs, so other controllers can call back
        // into the screen as soon as it is built.
        AppControllerController.expedicaoController = this;
        init();
        startComponents();
        threadDelivery();

    }

    /**
     * Focuses the search field and creates the pending-delivery view on the FX thread, then queues
     * a reload of the default order list. pesquisarTodos calls this again, so each call builds a
     * new DeliveryPendenteView.
     */
    public void init() {
        Platform.runLater(() -> {
            iptTelefone.requestFocus();
            dpView = new DeliveryPendenteView(this);
            _window = iptTelefone.getScene().getWindow();
        });
        loadTableExpedicao();
    }

    /**
     * Starts the auto-refresh loop only when the company timeout parameter is positive. With 0 or
     * less, no thread is created and the screen refreshes only on user action.
     */
    public void threadDelivery() {

        if (SessaoController.parametroEmpresaLogado.getTimeout_tela_delivery() > 0) {
            Thread thread = null;
            // call() loops forever. The only ways out are an exception from sleep or from the loop
            // body, such as an interrupt, which ends the task.
            Task task = new Task<Void>() {
                @Override
                public Void call() throws Exception {

                    while (true) {
                        Integer tempo = SessaoController.parametroEmpresaLogado.getTimeout_tela_delivery();
                        // The parameter is reread on every pass, so a change takes effect after
                        // the current sleep. Values from 1 to 29 are raised to 30. For example, 10
                        // sleeps 30000 ms and 45 sleeps 45000 ms. A value set to 0 while running
                        // is not raised, so the next sleep is 0 ms.
                        if (tempo > 0 && tempo < 30) {
                            tempo = 30;
                        }
                        Integer timeDefault = tempo * 1000;
                        Thread.sleep(timeDefault);

                        // The reload touches JavaFX nodes, so it is queued onto the FX thread.
                        // This background thread only sleeps and schedules.
                        Platform.runLater(() -> {
                            if (null == SessaoController.statusSelecionadoExpedicao) {
                                loadTableExpedicao();
                            } else {
                                try {
                                    // Repeats whatever status button was last pressed, so the
                                    // table keeps showing the same view after each tick. Null, the
                                    // empty string and any unknown value fall back to the default
                                    // list from loadTableExpedicao. "Entregue" and "Entregua" both
                                    // lead to pesquisarEntregue.
                                    switch (SessaoController.statusSelecionadoExpedicao) {
                                        case "":
                                            loadTableExpedicao();
                                            break;
                                        case "Todos":
                                            pesquisarTodos(new ActionEvent());
                                            break;
                                        case "Finalizado":
                                            pesquisarFinalizados(new ActionEvent());
                                            break;
                                        case "Cancelado":
                                            pesquisarCancelados(new ActionEvent());
                                            break;
                                        case "Aguardando Conferência":
                                            pesquisarConferencia(new ActionEvent());
                                            break;
                                        case "Saiu Entrega":
                                            pesquisarSaiuEntrega(new ActionEvent());
                                            break;
                                        case "Entregue":
                                        case "Entregua":
                                            pesquisarEntregue(new ActionEvent());
                                            break;
                                        case "Aguardando Entrega":
                                            pesquisarAguardandoEntrega(new ActionEvent());
                                            break;
                                        case "Produção":
                                            pesquisarProducao(new ActionEvent());
                                            break;
                                        default:
                                            loadTableExpedicao();
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Reapplies the selection and button states after the table items were
                            // replaced. Each step has its own try, so a failure in one still lets
                            // the counters update.
                            try {
                                populaAcoes();
                            } catch (Exception e) {
                                System.out.println("eee" + e.getMessage());
                            }
                            try {
                                carregarQuantidades();
                            } catch (Exception e) {
                                System.out.println("eee" + e.getMessage());
                            }
                        });
                        System.out.println("ATUALIZOU OS PEDIDOS DA EXPEDICAO");
                    }

                }
            };
            // The daemon flag keeps this endless loop from holding the JVM open when the
            // application exits.
            thread = new Thread(task);
            thread.setName("Thread do Delivery");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Wires the table before any data arrives: items, selection listener, multiple selection,
     * counters and the on-screen keyboard. The start value from nanoTime is not read again in this
     * method.
     */
    public void startComponents() {
        long start = System.nanoTime();

        // carregarTable points the table at pedidosFiltrados. registerListeners must run before
        // the first selection, or the action buttons keep their FXML defaults.
        carregarTable();
        registerListeners();

        tblPedidos.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        carregarQuantidades();
        registrarTeclado();
        // The account-locating button is kept only when the company has dados_seguros set to true
        // and the system type is exactly "Produção". Otherwise it is removed from the button
        // column.
        if (SessaoController.empresaLogada.getDados_seguros() == false || !SessaoController.tipoSistema.equals("Produção")) {

            gridBUt.getChildren().remove(btnLocalizarConta);

        }

        loadTableExpedicao();

        // The keyboard FXML is loaded in runLater because the scene returned by
        // btnConfig.getScene() is only set once the view is shown. TecladoFXMLController receives
        // the scene and the host pane through static fields before the load.
        Platform.runLater(() -> {

            TecladoFXMLController.cena = this.btnConfig.getScene();
            TecladoFXMLController.abs = this.teclado;
            try {
                this.teclado.getChildren().add(FXMLLoader.load(MainApp.class.getResource("/fxml/TecladoFXML.fxml")));
            } catch (IOException ex) {
                Logger.getLogger(CaixaRecebimentoController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        loadTableExpedicao();

        if (pedidos != null) {
            // Re-filters whenever the list object held in pedidos at this moment changes. Later
            // loaders that assign a new list to pedidos do not carry this listener over.
            pedidos.addListener((ListChangeListener.Change<? extends Pedido> change) -> {
                updateFilteredData();
            });
        }
        carregarColunasTabela();

        // Each keystroke rebuilds pedidosFiltrados and re-points the table at it. This is needed
        // because updateFilteredData creates a new list instance instead of changing the displayed
        // one.
        iptTelefone.textProperty().addListener((observable, oldValue, newValue) -> {
            updateFilteredData();
            tblPedidos.setItems(pedidosFiltrados);

        });

    }

    /**
     * Installs the cell value factories for the three graphic columns. Each builds new nodes on
     * every cell update, so the per-second refresh in the time column recreates them continuously.
     */
    public void carregarColunasTabela() {
        colS.setCellValueFactory((TableColumn.CellDataFeatures<Pedido, VBox> param) -> {

            FontAwesomeIconView retirada = new FontAwesomeIconView(FontAwesomeIcon.ARCHIVE);
            retirada.setSize("21.0");
            retirada.setFill(Paint.valueOf("F44336"));
            FontAwesomeIconView envio = new FontAwesomeIconView(FontAwesomeIcon.MOTORCYCLE);
            envio.setSize("21.0");
            envio.setFill(Paint.valueOf("2962FF"));

            VBox boxEntregados = new VBox();
            // Pickup orders (getRetirada true) get a red archive icon, and delivery orders get a
            // blue motorcycle icon.
            boxEntregados.getChildren().add(param.getValue().getRetirada() ? retirada : envio);
            // The courier name is shown only once a courier id is set, which happens when the
            // courier is assigned through the courier windows.
            if (param.getValue().getId_colaborador_entregador() != null) {
                String entregador = param.getValue().getNome_entregador();
                Label l = new Label(entregador);
                l.setStyle("-fx-font-size:10px;");
                boxEntregados.getChildren().add(l);

            }

            return new SimpleObjectProperty<>(boxEntregados);
        });
        // The time column exists only when the company parameter enables it. When disabled, it is
        // hidden and no refresh timers are created.
        if (SessaoController.parametroEmpresaLogado.getMostra_coluna_tempo_delivery()) {
            colTime.setVisible(true);
            colTime.setCellValueFactory((TableColumn.CellDataFeatures<Pedido, HBox> param) -> {
                HBox vb = new HBox();
                setarCorDelivery(param, vb);
                VBox tempos = new VBox();

                Label producao = new Label();
                producao.setStyle("-fx-font-weight:bold; -fx-font-size: 9px;");
                // A Produção order shows its opening time and the time elapsed until now. Every
                // other status shows the span from opening to dt_fim_producao, which pronto sets.
                if (param.getValue().getSitucao().equals("Produção")) {
                    producao = new Label("Produção: " + OUtils.formataHora(param.getValue().getDt_abertura()) + " (" + getFilaHora(param.getValue().getDt_abertura()) + ")");
                } else {
                    producao = new Label("Produção: " + OUtils.formataHora(param.getValue().getDt_abertura()) + " às " + OUtils.formataHora(param.getValue().getDt_fim_producao()) + " = (" + getFilaHora(param.getValue().getDt_abertura(), param.getValue().getDt_fim_producao()) + ")");
                }

                tempos.getChildren().add(producao);
                Label entrega = new Label();
                entrega.setStyle("-fx-font-weight:bold;-fx-font-size:10px;");
                // Saiu Entrega shows time elapsed since leaving. Entregue and Aguardando
                // Conferência show the span from dt_saiu_entrega to dt_retorno_entrega. Other
                // statuses get an empty label.
                if (param.getValue().getSitucao().equals("Saiu Entrega")) {
                    entrega = new Label("Entrega: " + OUtils.formataHora(param.getValue().getDt_saiu_entrega()) + " (" + getFilaHora(param.getValue().getDt_saiu_entrega()) + ")");
                } else if (param.getValue().getSitucao().equals("Entregue") || param.getValue().getSitucao().equals("Aguardando Conferência")) {
                    entrega = new Label("Entrega: " + OUtils.formataHora(param.getValue().getDt_saiu_entrega()) + " às " + OUtils.formataHora(param.getValue().getDt_retorno_entrega()) + " = (" + getFilaHora(param.getValue().getDt_saiu_entrega(), param.getValue().getDt_retorno_entrega()) + ")");

                }
                tempos.getChildren().add(entrega);
                vb.getChildren().add(tempos);
                return new SimpleObjectProperty<>(vb);
            });
            // For each row added to the list displayed at this moment, a one-second timeline
            // refreshes the whole table so the elapsed times tick. 999 cycles run for about 16
            // minutes 39 seconds. Adding 10 rows starts 10 timelines, so 10 refreshes happen per
            // second.
            tblPedidos.getItems().addListener((ListChangeListener.Change<? extends Pedido> c) -> {
                while (c.next()) {
                    if (c.wasAdded()) {
                        for (Pedido item : c.getAddedSubList()) {
                            Timeline countdown = new Timeline(
                                    new KeyFrame(Duration.seconds(1),
                                            (javafx.event.ActionEvent e) -> {
                                                tblPedidos.refresh();
                                            }));
                            countdown.setCycleCount(999);
                            countdown.play();
                        }
                    }
                }
            });
        } else {
            colTime.setVisible(false);
        }
        // Builds the main row cell: a dark box with the order number and total, then client name,
        // phone and address, and for deliveries the payment method and the amount the change is
        // for. The background color comes from setarCorDelivery.
        colSitu.setCellValueFactory((TableColumn.CellDataFeatures<Pedido, HBox> param) -> {
            HBox vb = new HBox();
            setarCorDelivery(param, vb);
            vb.setPadding(new Insets(1));
            VBox boxUm = new VBox();
            HBox codigo = new HBox();
            Label labelCodigo = new Label("Nº: ");
            Integer numPedido = param.getValue().getId_pedido();
            // With sequential numbering enabled, the shown number is numero_pedido when present,
            // otherwise id_pedido. matchesFilter, cancelarPedido and verificarPedidoFinalizado
            // choose the number the same way, so the typed search matches what is displayed.
            if (SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery()) {
                if (param.getValue().getNumero_pedido() != null) {
                    numPedido = param.getValue().getNumero_pedido();
                }
            }
            Label CodigoV = new Label(numPedido.toString());

            CodigoV.setStyle("-fx-font-weight:bold");
            codigo.getChildren().addAll(labelCodigo, CodigoV);
            Label labelValor = new Label(OUtils.formataParaMoeda(param.getValue().getTotal_pedido()));

            boxUm.getChildren().addAll(codigo, labelValor);
            boxUm.setMinWidth(60);
            boxUm.setStyle("-fx-background-color:#263238");
            vb.getChildren().add(boxUm);
            HBox GboxDois = new HBox();

            VBox boxDois = new VBox();

            // A missing name is fetched by client id and stored on the Pedido. The query therefore
            // runs once per order object, not on every redraw.
            if (param.getValue().getNome() == null) {
                param.getValue().setNome(SessaoController.defaultDao.clienteService.CustomQueryString("select nome from cliente where id_cliente =" + param.getValue().getId_cliente()));
            }
            Label cliente = new Label(param.getValue().getNome() + " - " + param.getValue().getNumero_telefone());
            cliente.setStyle("-fx-font-weight:bold");
            Label endereco = new Label(montarConteudoStatus(param.getValue()));
            boxDois.getChildren().addAll(cliente, endereco);
            GboxDois.getChildren().add(boxDois);
            HBox.setHgrow(vb, Priority.ALWAYS);

            vb.getChildren().add(GboxDois);
            // Payment details are shown only for delivery orders. Pickup rows get no payment box,
            // and montarConteudoStatus returns an empty address for them.
            if (!param.getValue().getRetirada()) {
                VBox forma = new VBox();
                forma.setAlignment(Pos.CENTER_RIGHT);
                forma.getChildren().add(new Label(param.getValue().getForma_pagamento()));
                forma.getChildren().add(new Label("Troco para: " + OUtils.formataParaMoeda(param.getValue().getTroco_para())));
                vb.getChildren().add(forma);
            }
            vb.setSpacing(40);

            return new SimpleObjectProperty<>(vb);
        });

    }

    /**
     * Receives several selected orders at once. Selected orders not yet in Aguardando Conferência
     * go through realizarConferencia first, and only those in Entregue actually change there. The
     * orders that end up in Aguardando Conferência are then handed to the delivery receipt window.
     */
    @FXML
    private void receberContas(ActionEvent event) {
        // loadTableExpedicao only queues its work on the FX thread. The selection read again below
        // is therefore still the one the user made, and the orders changed in place by
        // realizarConferencia now pass the Aguardando Conferência filter.
        List<Pedido> pedidosSemConferencia = tblPedidos.getSelectionModel().getSelectedItems().stream().filter(p -> !p.getSitucao().equalsIgnoreCase("Aguardando Conferência")).collect(Collectors.toList());
        for (Pedido pedido : pedidosSemConferencia) {
            realizarConferencia(pedido);
            loadTableExpedicao();
        }

        // Two guards run before the receipt window opens. The company must have a cash register
        // with situacao 'Aberto', and this terminal must have its own register, so that
        // caixaCorrente has an id.
        Caixa caixa = SessaoController.defaultDao.caixaService.getByIDCustomQuery("Select * from caixa where id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and situacao = 'Aberto' limit 1", new Caixa());

        if (caixa == null) {
            Mensagem.mesagemAlerta("Não existem caixas abertos na empresa.\nNão existem caixas abertos na empresa", _window);
        } else if (SessaoController.caixaCorrente.getId_caixa() == null) {
            Mensagem.mesagemAlerta("Somente terminais com perfil de caixa podem receber contas!", _window);
        } else {
            RecebimentoDeliveryView rdv = RecebimentosDeliveryController.rdv;
            RecebimentoDeliveryView.pedidos = FXCollections.observableArrayList();
            RecebimentoDeliveryView rdvPedidos = RecebimentosDeliveryController.rdv;
            // The receipt view reads its orders from a static list. The list is replaced first so
            // orders from an earlier receipt do not remain.
            RecebimentoDeliveryView.pedidos.addAll(tblPedidos.getSelectionModel().getSelectedItems().filtered(p -> p.getSitucao().equals("Aguardando Conferência")).stream().collect(Collectors.toList()));
            RecebimentosDeliveryController.expedicaoController = this;
            Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/RecebimentosDeliveryFXML.fxml"), this._window, region);
        }
    }

    /**
     * Leaving the screen switches the counter controller back to its client tab and interrupts its
     * background thread, if one is running. It then returns to the home screen and requests
     * garbage collection.
     */
    @FXML
    private void sairExpedicao(ActionEvent event) {
        balcaoController.pane.getSelectionModel().select(balcaoController.tabCliente);

        if (PedidoBalcaoController.th != null) {
            PedidoBalcaoController.th.interrupt();
            PedidoBalcaoController.th = null;
            System.out.println("Parei a thread do delivery!");
        }
        Modulo.toHome2();
        System.gc();
    }

    /**
     * Enables the action buttons by the status of the newly selected order, mostly following the
     * status order. Produção allows Pronto, Aguardando Entrega allows Entregar for delivery or
     * Entregue for pickup, and Saiu Entrega allows Entregue. Entregue and Aguardando Conferência
     * enable the finalize button, which reads "Receber Conta" only for the latter. Finalizado and
     * Cancelado lock editing.
     */
    public void registerListeners() {

        tblPedidos.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {

                switch (newValue.getSitucao()) {
                    case "Produção":
                        btnAcaoFinalizar.setText("Aguardando Conferência");
                        btnAcaoPronto.setDisable(false);
                        btnAcaoCancelar.setDisable(false);
                        btnAcaoEntregar.setDisable(true);
                        btnAcaoEntregue.setDisable(true);
                        btnAcaoCancelar.setDisable(true);
                        btnAcaoFinalizar.setDisable(true);
                        btnAcaoCancelar.setDisable(false);
                        btnAcaoAlterar.setDisable(false);
                        btnAcaoVer.setDisable(false);
                        break;
                    case "Aguardando Entrega":
                        btnAcaoFinalizar.setText("Aguardando Conferência");

                        if (newValue.getRetirada()) {

                            btnAcaoEntregar.setDisable(true);
                            btnAcaoEntregue.setDisable(false);
                        } else {
                            btnAcaoEntregar.setDisable(false);
                            btnAcaoEntregue.setDisable(true);
                        }
                        btnAcaoCancelar.setDisable(false);
                        btnAcaoPronto.setDisable(true);
                        btnAcaoFinalizar.setDisable(true);
                        btnAcaoCancelar.setDisable(false);
                        btnAcaoAlterar.setDisable(false);
                        btnAcaoVer.setDisable(false);

                        break;
                    case "Saiu Entrega":
                        btnAcaoEntregue.setDisable(false);
                        btnAcaoFinalizar.setText("Aguardando Conferência");
                        btnAcaoCancelar.setDisable(false);
                        btnAcaoPronto.setDisable(true);
                        btnAcaoEntregar.setDisable(true);
                        btnAcaoFinalizar.setDisable(true);
                        btnAcaoCancelar.setDisable(false);
                        btnAcaoAlterar.setDisable(false);
                        btnAcaoVer.setDisable(false);
                        btnAcaoPreConta.setDisable(false);

                        break;
                    case "Entregue":
                        btnAcaoFinalizar.setDisable(false);
                        btnAcaoFinalizar.setText("Aguardando Conferência");
                        btnAcaoPronto.setDisable(true);
                        btnAcaoEntregar.setDisable(true);
                        btnAcaoEntregue.setDisable(true);
                        btnAcaoCancelar.setDisable(true);
                        btnAcaoAlterar.setDisable(false);
                        btnAcaoVer.setDisable(false);
                        btnAcaoPreConta.setDisable(false);

                        break;
                    case "Aguardando Conferência":
                        btnAcaoFinalizar.setDisable(false);
                        btnAcaoFinalizar.setText("Receber Conta");
                        btnAcaoPronto.setDisable(true);
                        btnAcaoEntregar.setDisable(true);
                        btnAcaoEntregue.setDisable(true);
                        btnAcaoCancelar.setDisable(true);
                        btnAcaoAlterar.setDisable(false);
                        btnAcaoVer.setDisable(false);
                        btnAcaoPreConta.setDisable(false);

                        break;
                    case "Finalizado":
                        btnAcaoFinalizar.setText("Aguardando Conferência");
                        btnAcaoPronto.setDisable(true);
                        btnAcaoEntregar.setDisable(true);
                        btnAcaoPreConta.setDisable(false);
                        btnAcaoCancelar.setDisable(true);
                        btnAcaoFinalizar.setDisable(true);
                        btnAcaoVer.setDisable(false);
                        btnAcaoAlterar.setDisable(true);
                        btnAcaoPreConta.setDisable(false);
                        break;
                    case "Cancelado":
                        btnAcaoFinalizar.setText("Aguardando Conferência");
                        btnAcaoPronto.setDisable(true);
                        btnAcaoEntregar.setDisable(true);
                        btnAcaoEntregue.setDisable(true);
                        btnAcaoCancelar.setDisable(true);
                        btnAcaoFinalizar.setDisable(true);
                        btnAcaoVer.setDisable(false);
                        btnAcaoPreConta.setDisable(true);
                        btnAcaoAlterar.setDisable(true);
                        break;

                    default:

                        break;
                }
                // With more than one row selected, the single-order map is disabled. Multi-order
                // receipt is offered only when every selected order is in Aguardando Conferência
                // or Entregue. For example, selecting one Entregue and one Produção order leaves
                // btnReceberConta as it was.
                if (tblPedidos.getSelectionModel().getSelectedItems().size() > 1) {
                    if (tblPedidos.getSelectionModel().getSelectedItems().stream().filter(f -> !f.getSitucao().equalsIgnoreCase(PedidoStatus.Aguardando_Conferencia.getStatus()) && !f.getSitucao().equalsIgnoreCase(PedidoStatus.Entregue.getStatus())).collect(Collectors.toList()).isEmpty()) {
                        btnAcaoFinalizar.setDisable(true);
                        btnReceberConta.setDisable(false);
                    }
                    btnMapa.setDisable(true);
                } else {
                    btnReceberConta.setDisable(true);
                    // With a single selection, the map button follows whether the order has a maps
                    // URL. Multi-order receipt is always turned off.
                    if (newValue.getUrl_maps_delivery() != null) {
                        btnMapa.setDisable(false);
                    } else {
                        btnMapa.setDisable(true);
                    }
                }
            } else {
                // Runs when the selection is cleared. Every order action is disabled, except the
                // pre-bill button, which this branch enables.
                btnAcaoPronto.setDisable(true);
                btnAcaoEntregar.setDisable(true);
                btnAcaoEntregue.setDisable(true);
                btnAcaoCancelar.setDisable(true);
                btnAcaoFinalizar.setDisable(true);
                btnAcaoPreConta.setDisable(false);
                btnAcaoVer.setDisable(true);
                btnAcaoAlterar.setDisable(true);
            }
        });
    }

    /**
     * Restores the selection after the table items were replaced or refreshed. The indices are
     * copied first because the live selected-indices list changes while select() is called on it.
     * With exactly one row selected, the button states are also recomputed from that row's current
     * status.
     */
    public void populaAcoes() {
        ObservableList<Integer> indices = FXCollections.observableArrayList(tblPedidos.getSelectionModel().getSelectedIndices());
        if (indices.size() == 1) {
            tblPedidos.refresh();
            verificarSituacaoUnica(tblPedidos.getSelectionModel().getSelectedItem());
            tblPedidos.getSelectionModel().select(indices.get(0));
        } else {
            tblPedidos.refresh();
            for (Integer indice : indices) {
                tblPedidos.getSelectionModel().select(indice);
            }
        }

    }

    /**
     * Only the second call matters: the table ends up showing pedidosFiltrados.
     */
    public void carregarTable() {
        tblPedidos.setItems(pedidos);
        tblPedidos.setItems(pedidosFiltrados);
    }

    /**
     * Sets the row background color by status, with white text in every case. Statuses not listed
     * get a transparent background. The same colors are used by the main and time columns so both
     * cells of a row match.
     */
    public void setarCorDelivery(TableColumn.CellDataFeatures<Pedido, HBox> param, HBox vb) {
        switch (param.getValue().getSitucao()) {
            case "Produção":
                vb.setStyle("-fx-background-color:  #4CAF50;  -fx-dark-text-color: #fff;  -fx-mid-text-color: #fff; -fx-light-text-color: #fff; ");
                break;
            case "Aguardando Entrega":
                vb.setStyle("-fx-background-color:  #29B6F6;  -fx-dark-text-color: #fff;  -fx-mid-text-color: #fff; -fx-light-text-color: #fff; ");
                break;
            case "Saiu Entrega":
                vb.setStyle("-fx-background-color:  #009688;  -fx-dark-text-color: #fff;  -fx-mid-text-color: #fff; -fx-light-text-color: #fff; ");
                break;
            case "Entregue":
                vb.setStyle("-fx-background-color:  #303F9F;  -fx-dark-text-color: #fff;  -fx-mid-text-color: #fff; -fx-light-text-color: #fff; ");
                break;
            case "Aguardando Conferência":
                vb.setStyle("-fx-background-color:  #78909C;  -fx-dark-text-color: #fff;  -fx-mid-text-color: #fff; -fx-light-text-color: #fff; ");
                break;

            case "Finalizado":
                vb.setStyle("-fx-background-color:  #FF8A65;  -fx-dark-text-color: #fff;  -fx-mid-text-color: #fff; -fx-light-text-color: #fff;");
                break;
            case "Cancelado":
                vb.setStyle("-fx-background-color: #EF5350;  -fx-dark-text-color:#fff;  -fx-mid-text-color: #fff; -fx-light-text-color: #fff;");
                break;
            default:
                vb.setStyle("-fx-background-color:  transparent;  -fx-dark-text-color: #fff;  -fx-mid-text-color: #fff; -fx-light-text-color: #fff; ");
                break;
        }
    }

    /**
     * Builds the same timing text as the time column factory, using the separator " à " instead of
     * " às ". The VBox stays local to this method.
     */
    public void montaBoxTempo(TableColumn.CellDataFeatures<Pedido, HBox> param) {

        VBox tempos = new VBox();

        Label producao = new Label();
        producao.setStyle("-fx-font-weight:bold");
        if (param.getValue().getSitucao().equals("Produção")) {
            producao = new Label("Produção: " + OUtils.formataHora(param.getValue().getDt_abertura()) + " (" + getFilaHora(param.getValue().getDt_abertura()) + ")");
        } else {
            producao = new Label("Produção: " + OUtils.formataHora(param.getValue().getDt_abertura()) + " à " + OUtils.formataHora(param.getValue().getDt_fim_producao()) + " = (" + getFilaHora(param.getValue().getDt_abertura(), param.getValue().getDt_fim_producao()) + ")");
        }

        tempos.getChildren().add(producao);
        Label entrega = new Label();
        entrega.setStyle("-fx-font-weight:bold");
        if (param.getValue().getSitucao().equals("Saiu Entrega")) {
            entrega = new Label("Entrega: " + OUtils.formataHora(param.getValue().getDt_saiu_entrega()) + " (" + getFilaHora(param.getValue().getDt_saiu_entrega()) + ")");
        } else if (param.getValue().getSitucao().equals("Entregue") || param.getValue().getSitucao().equals("Aguardando Conferência")) {
            entrega = new Label("Entrega: " + OUtils.formataHora(param.getValue().getDt_saiu_entrega()) + " à " + OUtils.formataHora(param.getValue().getDt_retorno_entrega()) + " = (" + getFilaHora(param.getValue().getDt_saiu_entrega(), param.getValue().getDt_retorno_entrega()) + ")");
        }
        tempos.getChildren().add(entrega);
    }

    /**
     * Elapsed time from the given date to now. Both dates are formatted to whole seconds and
     * parsed back, so milliseconds are dropped. Hours wrap at 24: opened at 10:00:00 with now at
     * 11:25:30 gives "1h 25m 30s ", but a 26-hour gap shows "2h ...". A null date formats to ""
     * and the parse failure is caught, so the result is "".
     */
    public String getFilaHora(Date data) {
        String saida = "";
        String dateStart = formataDataDDMMYYYYHHMM(data);
        String dateStop = formataDataDDMMYYYYHHMM(new Date());

        //HH converts hour in 24 hours format (0-23), day calculation
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        Date d1 = null;
        Date d2 = null;

        try {
            d1 = format.parse(dateStart);
            d2 = format.parse(dateStop);

            //in milliseconds
            long diff = d2.getTime() - d1.getTime();

            // Java's remainder keeps the sign of the dividend, so a start date in the future
            // produces negative parts rather than an exception.
            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffDays = diff / (24 * 60 * 60 * 1000);
            saida = diffHours + "h " + diffMinutes + "m " + diffSeconds + "s ";
        } catch (Exception e) {
        }
        return saida;
    }

    /**
     * Elapsed time between two dates, in the same "Xh Ym Zs " form and with the same rules as the
     * one-date version. A null on either side returns "". If data2 is 90 seconds before data1,
     * diff is -90000, giving "0h -1m -30s ".
     */
    public String getFilaHora(Date data1, Date data2) {
        String saida = "";
        String dateStart = formataDataDDMMYYYYHHMM(data1);
        String dateStop = formataDataDDMMYYYYHHMM(data2);

        //HH converts hour in 24 hours format (0-23), day calculation
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        Date d1 = null;
        Date d2 = null;

        try {
            d1 = format.parse(dateStart);
            d2 = format.parse(dateStop);

            //in milliseconds
            long diff = d2.getTime() - d1.getTime();

            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffDays = diff / (24 * 60 * 60 * 1000);
            saida = diffHours + "h " + diffMinutes + "m " + diffSeconds + "s ";
        } catch (Exception e) {
        }
        return saida;
    }

    /**
     * Formats to day/month/year with seconds and returns "" for null. A new formatter is made on
     * each call, so no SimpleDateFormat instance is shared between threads.
     */
    public static String formataDataDDMMYYYYHHMM(Date date) {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        if (date != null) {
            return df.format(date);
        }
        return "";
    }

    /**
     * Returns the delivery address as "type street, number. district - city", or an empty string
     * for pickup orders. Fields are appended as they are, so a null part appears as the text
     * "null".
     */
    public String montarConteudoStatus(Pedido param) {
        StringBuilder sb = new StringBuilder();
        if (!param.getRetirada()) {
            sb.append(param.getTipo_logradouro_entrega()).append(" ").append(param.getLogradouro_entrega());
            sb.append(", ").append(param.getNumero_entrega()).append(". ");
            sb.append(param.getBairro_entrega()).append(" - ").append(param.getCidade_entrega());
        }
        return sb.toString();
    }

    /**
     * Shows the given orders in a list of their own. pedidos and pedidosFiltrados keep their
     * previous contents, so a later search filters those lists, not this one.
     */
    public void popularTabela(List<Pedido> itns) {
        ObservableList<Pedido> oItens = FXCollections.observableArrayList(itns);
        tblPedidos.setItems(oItens);
    }

    /**
     * Rebuilds pedidosFiltrados from pedidos with matchesFilter, then re-sorts. Any exception,
     * including one from the client lookup in matchesFilter, is swallowed, leaving the partly
     * built list in place.
     */
    private void updateFilteredData() {
        try {
            pedidosFiltrados = FXCollections.observableArrayList();

            pedidos.stream().filter((p) -> (matchesFilter(p))).forEach((p) -> {
                pedidosFiltrados.add(p);
            });

            // Must re-sort table after items change
            reapplyTableSortOrder();
        } catch (Exception e) {
        }
    }

    /**
     * A row matches on its number, its phone, or its client name, in that order. The number is
     * id_pedido, or numero_pedido when sequential numbering is on and it is set. The name check
     * runs one getByID query for each row the first two tests miss. When numero_pedido is null
     * with sequential numbering on, id_pedido is used.
     */
    private boolean matchesFilter(Pedido person) {
        String filterString = iptTelefone.getText();
        if (filterString == null || filterString.isEmpty()) {
            // No filter --> Add all.
            return true;
        }
        Integer numPedido = person.getId_pedido();
        if (SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery() && person.getNumero_pedido() != null) {
            numPedido = person.getNumero_pedido();
        }
        String lowerCaseFilterString = filterString.toLowerCase();

        // The check is a substring test on the number text. Typing 12 matches orders 12, 112 and
        // 1203. A phone number containing the typed text also matches before the client name is
        // queried.
        if ((numPedido.toString()) == null ? lowerCaseFilterString == null : numPedido.toString().contains(lowerCaseFilterString)) {
            return true;
        } else if (person.getNumero_telefone().toLowerCase().contains(lowerCaseFilterString)) {
            return true;
        } else if (SessaoController.defaultDao.clienteService.getByID(person.getId_cliente(), new Cliente()).getNome().toLowerCase().contains(lowerCaseFilterString)) {
            return true;
        } else {
            // Does not match.
            return false;
        }
    }

    /**
     * Clearing the sort order and adding the same columns back makes TableView sort again with the
     * current columns and directions, since the sort order changes.
     */
    private void reapplyTableSortOrder() {
        ArrayList<TableColumn<Pedido, ?>> sortOrder = new ArrayList<>(tblPedidos.getSortOrder());
        tblPedidos.getSortOrder().clear();
        tblPedidos.getSortOrder().addAll(sortOrder);
    }

    /**
     * Cancels the single selected order. Finalized orders are refused, with the alert shown by
     * verificarPedidoFinalizado. The user confirms with the displayed number. Users without the
     * cancel permission must type a manager password, which is hashed and looked up in the
     * administrators' password set. A dismissed password dialog (null) cancels silently, and a
     * wrong one shows "Senha inválida!".
     */
    @FXML
    private void cancelarPedido(ActionEvent event) {
        if (tblPedidos.getSelectionModel().getSelectedItem() != null) {

            Pedido p = tblPedidos.getSelectionModel().getSelectedItem();

            if (!verificarPedidoFinalizado(p)) {
                Integer numPedido = p.getId_pedido();
                if (SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery() && p.getNumero_pedido() != null) {
                    numPedido = p.getNumero_pedido();
                }
                if (Mensagem.mensagemConfirm("Você deseja cancelar o pedido " + numPedido + "?")) {

                    if (!SessaoController.acessoCorrente.getCancelar_conta()) {
                        String senha = MetreMessage.dialogPassword("Digite a Senha de Gerente:", this.region);
                        if (senha != null && SessaoController.senhasAdministradores.contains(CriptoUtils.criptografaSenha(senha))) {
                            cancelar(p);
                        } else if (senha != null) {
                            MetreMessage.dialogAlert("Senha inválida!", region, this._window);
                        }

                    } else {
                        cancelar(p);
                    }
                }
            }
        }

    }

    /**
     * Builds the audit text for an order: client, phone, address with complement, then one line
     * per item read from the database, such as "2 x product(message)". The items are queried by
     * id_pedido, so the text reflects what is stored, not any unsaved edits.
     */
    public String getDadosPedidoAuditoria(Pedido p) {

        StringBuilder sb = new StringBuilder();
        sb.append("Cliente: ").append(p.getNome()).append("\n");
        sb.append("Telefone: ").append(p.getNumero_telefone()).append("\n");
        sb.append("Endereço: ").append(p.getTipo_logradouro_entrega()).append(" ").append(p.getLogradouro_entrega()).append(" ").append(p.getNumero_entrega()).append(" ").append(p.getBairro_entrega()).append(" ").append(p.getComplemento_entrega()).append("\n");

        List<Pedido_item> itens = SessaoController.defaultDao.pedidoItemService.customSelect("select * from pedido_item where id_pedido = " + p.getId_pedido(), new Pedido_item());
        sb.append("Produtos: ").append("\n");
        for (Pedido_item iten : itens) {
            sb.append(iten.getQuantidade()).append(" x ").append(iten.getProduto()).append("(").append(iten.getMensagem()).append(")").append("\n");
        }

        return sb.toString();
    }

    /**
     * Editing depends on status. Orders in Produção or Aguardando Entrega are loaded into the
     * counter screen for a full edit. Orders in Saiu Entrega, Entregue or Aguardando Conferência
     * only get the courier-change window. Other statuses do nothing. Both paths write an audit
     * record with the order data as it stands before the change.
     */
    @FXML
    private void AlterarPedido(ActionEvent event) {
        if (tblPedidos.getSelectionModel().getSelectedItem() != null) {

            Pedido pedido = tblPedidos.getSelectionModel().getSelectedItem();

            if (!verificarPedidoFinalizado(pedido)) {

                if (pedido.getSitucao().equals("Produção") || pedido.getSitucao().equals("Aguardando Entrega")) {
                    // The item list is loaded before the counter controller is filled, because the
                    // same list feeds balcaoView.itensPedido, the order table and the alterado
                    // flags below.
                    pedido.setPedidoItemList(SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido.getId_pedido()));

                    balcaoController.tipo = "delivery";
                    balcaoController.pedidoCorrente = pedido;

                    // The client-selection controls are locked on the FX thread, so the edit stays
                    // bound to this order's client while alterandoDelivery is true.
                    Platform.runLater(() -> {
                        balcaoController.alterandoDelivery = true;
                        balcaoController.tabPedido.setDisable(false);
                        balcaoController.iptTelefone.setDisable(true);
                        balcaoController.tblClientes.setDisable(true);
                        balcaoController.btnPesquisarCliente.setDisable(true);
                        balcaoController.btnNovoCliente.setDisable(true);
                        balcaoController.btnConfirmarTelefone.setDisable(true);
                    });

                    // Every item of the order is flagged as altered both in the database and on
                    // the loaded objects, so the stored rows and the rows shown in the counter
                    // screen agree.
                    SessaoController.defaultDao.pedidoItemService.CustomMerge("update pedido_item set alterado = 1 where id_pedido = " + pedido.getId_pedido());

                    for (Pedido_item i : pedido.getPedidoItemList()) {
                        i.setAlterado(Boolean.TRUE);
                    }

                    balcaoController.balcaoView.itensPedido.addAll(pedido.getPedidoItemList());
                    balcaoController.iptTelefone.setText(pedido.getNumero_telefone());

                    balcaoController.deliveryView.selecionarCliente(SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente()));
                    balcaoController.pane.getSelectionModel().select(balcaoController.tabPedido);
                    balcaoController.tblPedido.setItems(FXCollections.observableArrayList(pedido.getPedidoItemList()));
                    balcaoController.btnEntrega.setSelected(pedido.getRetirada());
                    balcaoController.balcaoView.calcularTotalPedido();
                    balcaoController.iptCep.setText(pedido.getCep_entrega());
                    balcaoController.iptLogradouro.setText(pedido.getLogradouro_entrega());
                    balcaoController.iptNumero.setText(pedido.getNumero_entrega());
                    balcaoController.iptBairro.setText(pedido.getBairro_entrega());
                    balcaoController.iptCidade.setText(pedido.getCidade_entrega());
                    balcaoController.iptUF.setText(pedido.getUf_entrega());
                    balcaoController.iptComplemento.setText(pedido.getComplemento_entrega());
                    balcaoController.iptReferencia.setText(pedido.getPonto_referencia());
                    Auditoria auditoria = new Auditoria();
                    auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
                    auditoria.setData(new Date());
                    auditoria.setHora(new Date());
                    auditoria.setData_corrida(new Date());
                    auditoria.setDescricao("Alteração do pedido " + pedido.getId_pedido() + "(" + pedido.getNumero_pedido() + ") do cliente " + pedido.getNomeCliente() + " com o status " + pedido.getSitucao() + " Dados antes da alteração: " + getDadosPedidoAuditoria(pedido));
                    auditoria.setAcao("Alteração do Pedido Delivery");
                    auditoria.setIp(SessaoController.ipMaquina);
                    SessaoController.defaultDao.auditoriaService.insertnoreturn(auditoria);
                } else if (pedido.getSitucao().equals("Saiu Entrega") || pedido.getSitucao().equals("Entregue") || pedido.getSitucao().equals("Aguardando Conferência")) {
                    AlteracaoEntregadorController.pedido = pedido;
                    AlteracaoEntregadorController.expedicaoController = this;
                    Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/AlteracaoEntregadorFXMl.fxml"), _window, region);
                    Auditoria auditoria = new Auditoria();
                    auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
                    auditoria.setData(new Date());
                    auditoria.setHora(new Date());
                    auditoria.setData_corrida(new Date());
                    auditoria.setDescricao("Alteração do pedido " + pedido.getId_pedido() + "(" + pedido.getNumero_pedido() + ") do cliente " + pedido.getNomeCliente() + " com o status " + pedido.getSitucao() + " Dados antes da alteração: " + getDadosPedidoAuditoria(pedido));
                    auditoria.setAcao("Alteração do Pedido Delivery");
                    auditoria.setIp(SessaoController.ipMaquina);
                    SessaoController.defaultDao.auditoriaService.insertnoreturn(auditoria);
                }
            }
        }
    }

    @FXML
    private void preConta(ActionEvent event) {

        if (tblPedidos.getSelectionModel().getSelectedItem() != null) {
            Pedido pedido = tblPedidos.getSelectionModel().getSelectedItem();
            // Prints getNumero_vias_expedicao copies, numbering each one from "1" upward. A value
            // of 0 or less prints nothing.
            for (int i = 1; i <= SessaoController.parametroEmpresaLogado.getNumero_vias_expedicao(); i++) {
                // Printer routing: in a "Produção" system with a fiscal device, the receipt goes
                // to the fiscal printer as a management report, unless the company chose
                // non-fiscal courier copies. Otherwise a printer of type "1" uses
                // ComprovantesFactory, and any other type uses the RelatorioUtil report.
                if (SessaoController.tipoSistema.equalsIgnoreCase("Produção") && SessaoController.ecf != null) {
                    if (!SessaoController.parametroEmpresaLogado.getImprime_via_entregador_nao_fiscal()) {
                        FiscalUtil.imprimeRGEntregaDelivery(ComprovantesFactory.montaComprovanteEntregaDelivery(pedido, i + ""));
                    } else {
                        if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                            ComprovantesFactory.imprimeComprovanteEntregaDelivery(pedido, i + "");
                        } else {
                            RelatorioUtil.imprimirComprovanteDelivery(pedido, i + "");
                        }
                    }
                } else {

                    if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                        ComprovantesFactory.imprimeComprovanteEntregaDelivery(pedido, i + "");
                    } else {
                        RelatorioUtil.imprimirComprovanteDelivery(pedido, i + "");
                    }

                }
            }

        }
    }

    /**
     * Opens the order detail window. The order and its table (Mesa, looked up by id_mesa) are
     * handed over through static fields, so they must be set before the FXML is loaded.
     */
    @FXML
    private void VerConta(ActionEvent event) {
        Pedido p = tblPedidos.getSelectionModel().getSelectedItem();
        Mesa mesa = SessaoController.defaultDao.mesaService.getByID(p.getId_mesa(), new Mesa());
        DetalheContaController.mesa = mesa;
        DetalheContaController.pedido = p;
        Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/DetalheContaFXML.fxml"), _window, region);
    }

    /**
     * Writes the count of each status into its filter button label. This runs seven count queries,
     * and the refresh thread repeats it on every tick.
     */
    public void carregarQuantidades() {

        btnProducao.setText("PRODUÇÂO\n(" + SessaoController.defaultDao.pedidoDao.countDelivery("Produção") + ")");
        btnAguardandoEntrega.setText("AGUARDANDO ENTREGA\n(" + SessaoController.defaultDao.pedidoDao.countDelivery("Aguardando Entrega") + ")");
        btnSaiuEntrega.setText("SAIU P/ ENTREGA\n(" + SessaoController.defaultDao.pedidoDao.countDelivery("Saiu Entrega") + ")");
        btnEntregue.setText("ENTREGUE\n(" + SessaoController.defaultDao.pedidoDao.countDelivery("Entregue") + ")");
        btnConferencia.setText("CONFERÊNCIA\n(" + SessaoController.defaultDao.pedidoDao.countDelivery("Aguardando Conferência") + ")");
        btnFinalizado.setText("FINALIZADO\n(" + SessaoController.defaultDao.pedidoDao.countDelivery("Finalizado") + ")");
        btnCancelado.setText("CANCELADO\n(" + SessaoController.defaultDao.pedidoDao.countDelivery("Cancelado") + ")");

    }

    /**
     * Each status button follows the same steps. It records the status for the refresh thread,
     * replaces both lists, clears the search field, loads that status from the database, and shows
     * a copy. The field is cleared while pedidos is still empty, so the text listener that fires
     * then filters an empty list instead of stale data.
     */
    @FXML
    public void pesquisarProducao(ActionEvent event) {
        SessaoController.statusSelecionadoExpedicao = "Produção";
        pedidos = FXCollections.observableArrayList();
        pedidosFiltrados = FXCollections.observableArrayList();
        limparC(event);
        pedidos.addAll(SessaoController.defaultDao.pedidoDao.pesquisarDelivery("Produção"));
        pedidosFiltrados.addAll(pedidos);
        tblPedidos.setItems(pedidosFiltrados);
        lblStatus.setText("Produção");
    }

    @FXML
    public void pesquisarAguardandoEntrega(ActionEvent event) {
        SessaoController.statusSelecionadoExpedicao = "Aguardando Entrega";
        pedidos = FXCollections.observableArrayList();
        pedidosFiltrados = FXCollections.observableArrayList();
        limparC(event);

        pedidos.addAll(SessaoController.defaultDao.pedidoDao.pesquisarDelivery("Aguardando Entrega"));

        pedidosFiltrados.addAll(pedidos);
        tblPedidos.setItems(pedidosFiltrados);
        lblStatus.setText("Aguardando Entrega");
    }

    @FXML
    public void pesquisarEntregue(ActionEvent event) {
        SessaoController.statusSelecionadoExpedicao = "Entregue";
        pedidos = FXCollections.observableArrayList();
        pedidosFiltrados = FXCollections.observableArrayList();
        limparC(event);
        pedidos.addAll(SessaoController.defaultDao.pedidoDao.pesquisarDelivery("Entregue"));

        pedidosFiltrados.addAll(pedidos);
        tblPedidos.setItems(pedidosFiltrados);
        lblStatus.setText("Entregue");
    }

    @FXML
    public void pesquisarSaiuEntrega(ActionEvent event) {
        SessaoController.statusSelecionadoExpedicao = "Saiu Entrega";
        pedidos = FXCollections.observableArrayList();
        pedidosFiltrados = FXCollections.observableArrayList();
        limparC(event);

        pedidos.addAll(SessaoController.defaultDao.pedidoDao.pesquisarDelivery("Saiu Entrega"));
        pedidosFiltrados.addAll(pedidos);
        tblPedidos.setItems(pedidosFiltrados);
        lblStatus.setText("Saiu Entrega");
    }

    @FXML
    public void pesquisarConferencia(ActionEvent event) {
        SessaoController.statusSelecionadoExpedicao = "Aguardando Conferência";
        pedidos = FXCollections.observableArrayList();
        pedidosFiltrados = FXCollections.observableArrayList();
        limparC(event);

        pedidos.addAll(SessaoController.defaultDao.pedidoDao.pesquisarDelivery("Aguardando Conferência"));
        pedidosFiltrados = FXCollections.observableArrayList();

        pedidosFiltrados.addAll(pedidos);
        tblPedidos.setItems(pedidosFiltrados);
        lblStatus.setText("Aguardando Conferência");

    }

    @FXML
    public void pesquisarCancelados(ActionEvent event) {
        SessaoController.statusSelecionadoExpedicao = "Cancelado";
        pedidos = FXCollections.observableArrayList();
        pedidosFiltrados = FXCollections.observableArrayList();
        limparC(event);

        pedidos.addAll(SessaoController.defaultDao.pedidoDao.pesquisarDelivery("Cancelado"));

        pedidosFiltrados.addAll(pedidos);
        tblPedidos.setItems(pedidosFiltrados);
        lblStatus.setText("Cancelado");
    }

    /**
     * Finalizado is narrowed to the orders closed on the current register's date. An order is kept
     * only if its id appears in a 'Recebimento' cash item marked as closing the account, in any
     * register with the same dt_caixa as caixaCorrente.
     */
    @FXML
    public void pesquisarFinalizados(ActionEvent event) {
        SessaoController.statusSelecionadoExpedicao = "Finalizado";
        pedidos = FXCollections.observableArrayList();
        pedidosFiltrados = FXCollections.observableArrayList();
        limparC(event);

        Date dataCaixaCorrente = SessaoController.caixaCorrente.getDt_caixa();

        String sql = "select * from caixa_item ci\n"
                + "where ci.id_caixa in (select c.id_caixa from caixa c where c.dt_caixa = '" + Util.formataData(dataCaixaCorrente, "yyyy-MM-dd") + "')\n"
                + "and ci.tipo = 'Recebimento' and ci.recebimento_encerramento_conta=1";
        List<Caixa_item> itens = SessaoController.defaultDao.caixaItemService.customSelect(sql);
        // For every finalized order, the id list of those cash items is collected again and
        // searched with contains.
        pedidos.addAll(SessaoController.defaultDao.pedidoDao.pesquisarDelivery("Finalizado").stream().filter(p -> itens.stream().map(i -> i.getId_pedido()).collect(Collectors.toList()).contains(p.getId_pedido())).collect(Collectors.toList()));
        pedidosFiltrados = FXCollections.observableArrayList();
        pedidosFiltrados.addAll(pedidos);
        tblPedidos.setItems(pedidosFiltrados);
        lblStatus.setText("Finalizado");
    }

    @FXML
    public void pesquisarTodos(ActionEvent event) {
        SessaoController.statusSelecionadoExpedicao = "Todos";
        init();
        lblStatus.setText("Todos");
    }

    /**
     * Loads every order except finalized ones. The status is recorded as "", which makes the
     * refresh thread use loadTableExpedicao on its next tick, not this query.
     */
    public void pesquisarTodosExcetosFinalizados() {
        SessaoController.statusSelecionadoExpedicao = "";
        pedidos = FXCollections.observableArrayList();
        pedidosFiltrados = FXCollections.observableArrayList();
        limparC(new ActionEvent());
        pedidos.addAll(SessaoController.defaultDao.pedidoDao.pesquisarDeliverySemFinalizados());
        pedidosFiltrados = FXCollections.observableArrayList();
        pedidosFiltrados.addAll(pedidos);
        tblPedidos.setItems(pedidosFiltrados);

    }

    /**
     * Appends digit to the search field. With digit empty, both branches leave the text unchanged.
     */
    public void registrarTeclado() {
        if (iptTelefone.getText().length() > 0) {
            iptTelefone.setText(iptTelefone.getText() + digit);
        } else {
            iptTelefone.setText(digit);
        }
    }

    /**
     * Setting "" fires the search-field listener only if the text was not already empty.
     */
    private void limparC(ActionEvent event) {
        iptTelefone.setText("");
    }

    /**
     * Hands this controller to the account-locating window through a static field and shows the
     * dimming region before opening it. The bounds and sizes computed below are not passed on.
     */
    @FXML
    private void localizarConta(ActionEvent event) {
        Bounds bounds = conteudo.getBoundsInLocal();
        Bounds screenBounds = conteudo.localToScreen(bounds);
        int x = (int) screenBounds.getMinX();
        int y = (int) screenBounds.getMinY();
        double w = conteudo.getWidth();
        double h = conteudo.getHeight() + 65;

        LocalizarContaController.expedicaoController = this;
        region.setVisible(true);
        Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/LocalizarContaFXML.fxml"), _window, region);
    }

    /**
     * The advanced search window receives this controller and the dimming region through static
     * fields, so it can fill the table and hide the overlay itself.
     */
    @FXML
    private void pesquisaAvancada(ActionEvent event) {

        PesquisaExpedicaoController.expedicao = this;
        PesquisaExpedicaoController.region = this.region;
        region.setVisible(true);
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/PesquisaExpedicaoFXML.fxml"), _window);

    }

    /**
     * Resets the remembered status to "", so later refresh ticks also use the default list, then
     * reloads the table and counters.
     */
    @FXML
    private void atualizar(ActionEvent event) {
        SessaoController.statusSelecionadoExpedicao = "";
        loadTableExpedicao();
        carregarQuantidades();
    }

    /**
     * After the configuration window, the table is re-pointed at pedidosFiltrados.
     */
    @FXML
    private void abreParametroDelivery(ActionEvent event) {
        Modulo.novaJanelaAnchorUNDecorated(this.getClass().getResource("/fxml/ConfiguracaoDeliveryFXML.fxml"), _window, region, false);
        carregarTable();
    }

    @FXML
    private void abreTeclado(ActionEvent event) {
        try {
            OUtils.abreTecladoAlpha();
        } catch (IOException ex) {
            Logger.getLogger(ExpedicaoController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void loadTableExpedicao() {
        Platform.runLater(() -> {
            try {
                if (pedidos == null) {
                    pedidos = FXCollections.observableArrayList();
                }
                pedidos = FXCollections.observableArrayList();
                pedidos.setAll(SessaoController.defaultDao.pedidoDao.ListarPedidosExpedicao());
                // The table shows pedidos itself here, not pedidosFiltrados, until the first
                // keystroke re-points it.
                tblPedidos.setItems(pedidos);
                if (pedidosFiltrados == null) {
                    pedidosFiltrados = FXCollections.observableArrayList();
                }
                pedidosFiltrados = FXCollections.observableArrayList();
                pedidosFiltrados.addAll(pedidos);
                tblPedidos.refresh();
            } catch (Exception e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        MetreMessage.dialogAlert("O sistema não conseguiu carregar os dados da expedição!\nClique na aba Cliente e clique novamente em expedição.", region, _window);
                    }
                });

            }
            lblStatus.setText("Todos");
        });
    }

    /**
     * Applies the single-selection button rules of registerListeners to one order, for use after a
     * refresh. It differs in a few cases. For Aguardando Entrega it only enables the button that
     * fits pickup or delivery and leaves the other one as it was. For Finalizado it also disables
     * the Entregue button. It never touches btnReceberConta or btnMapa.
     */
    public void verificarSituacaoUnica(Pedido newValue) {
        switch (newValue.getSitucao()) {
            case "Produção":
                btnAcaoFinalizar.setText("Aguardando Conferência");
                btnAcaoPronto.setDisable(false);
                btnAcaoCancelar.setDisable(false);
                btnAcaoEntregar.setDisable(true);
                btnAcaoCancelar.setDisable(true);
                btnAcaoFinalizar.setDisable(true);
                btnAcaoCancelar.setDisable(false);
                btnAcaoAlterar.setDisable(false);
                btnAcaoVer.setDisable(false);
                break;
            case "Aguardando Entrega":
                btnAcaoFinalizar.setText("Aguardando Conferência");

                if (newValue.getRetirada()) {

                    btnAcaoEntregue.setDisable(false);
                } else {
                    btnAcaoEntregar.setDisable(false);
                    btnAcaoFinalizar.setText("Aguardando Conferência");
                }
                btnAcaoCancelar.setDisable(false);
                btnAcaoPronto.setDisable(true);
                btnAcaoFinalizar.setDisable(true);
                btnAcaoCancelar.setDisable(false);
                btnAcaoAlterar.setDisable(false);
                btnAcaoVer.setDisable(false);

                break;
            case "Saiu Entrega":
                btnAcaoEntregue.setDisable(false);
                btnAcaoFinalizar.setText("Aguardando Conferência");
                btnAcaoCancelar.setDisable(false);
                btnAcaoPronto.setDisable(true);
                btnAcaoEntregar.setDisable(true);
                btnAcaoFinalizar.setDisable(true);
                btnAcaoCancelar.setDisable(false);
                btnAcaoAlterar.setDisable(false);
                btnAcaoVer.setDisable(false);
                btnAcaoPreConta.setDisable(false);

                break;
            case "Entregue":
                btnAcaoFinalizar.setDisable(false);
                btnAcaoFinalizar.setText("Aguardando Conferência");
                btnAcaoPronto.setDisable(true);
                btnAcaoEntregar.setDisable(true);
                btnAcaoEntregue.setDisable(true);
                btnAcaoCancelar.setDisable(true);
                btnAcaoAlterar.setDisable(false);
                btnAcaoVer.setDisable(false);
                btnAcaoPreConta.setDisable(false);

                break;
            case "Aguardando Conferência":
                btnAcaoFinalizar.setDisable(false);
                btnAcaoFinalizar.setText("Receber Conta");
                btnAcaoPronto.setDisable(true);
                btnAcaoEntregar.setDisable(true);
                btnAcaoEntregue.setDisable(true);
                btnAcaoCancelar.setDisable(true);
                btnAcaoAlterar.setDisable(false);
                btnAcaoVer.setDisable(false);
                btnAcaoPreConta.setDisable(false);

                break;
            case "Finalizado":
                btnAcaoFinalizar.setText("Aguardando Conferência");
                btnAcaoPronto.setDisable(true);
                btnAcaoEntregar.setDisable(true);
                btnAcaoEntregue.setDisable(true);
                btnAcaoCancelar.setDisable(true);
                btnAcaoFinalizar.setDisable(true);
                btnAcaoVer.setDisable(false);
                btnAcaoAlterar.setDisable(true);
                btnAcaoPreConta.setDisable(false);
                break;
            case "Cancelado":
                btnAcaoFinalizar.setText("Aguardando Conferência");
                btnAcaoPronto.setDisable(true);
                btnAcaoEntregar.setDisable(true);
                btnAcaoEntregue.setDisable(true);
                btnAcaoCancelar.setDisable(true);
                btnAcaoFinalizar.setDisable(true);
                btnAcaoVer.setDisable(false);
                btnAcaoPreConta.setDisable(true);
                btnAcaoAlterar.setDisable(true);
                break;

            default:

                break;
        }
    }

    /**
     * Each click installs a fresh row factory, and refresh() rebuilds the rows so the new factory
     * applies. The toggle therefore works only for rows created after the first click on the
     * table.
     */
    @FXML
    private void SelecionarTabela(MouseEvent event) {

        // Clicking an already selected row removes it from the selection
        tblPedidos.setRowFactory(tableView -> {
            final TableRow<Pedido> row = new TableRow<>();
            // An event filter runs before the row's own mouse handling. A row that is already
            // selected is deselected first, and the default handler then processes the press
            // without that row in the selection.
            row.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                List<Integer> ints = tblPedidos.getSelectionModel().getSelectedIndices();
                int index = row.getIndex();
                if (ints.indexOf(index) >= 0) {
                    tblPedidos.getSelectionModel().clearSelection(index);
                }
            });
            return row;
        });
        tblPedidos.refresh();

    }

    /**
     * Every selected non-finalized row in Produção moves to Aguardando Entrega.
     * Each is saved on its own.
     */
    @FXML
    private void pronto(ActionEvent event) {

        for (Pedido p : tblPedidos.getSelectionModel().getSelectedItems()) {
            if (p.getSitucao().equals("Produção") && !verificarPedidoFinalizado(p)) {
                p.setSitucao(PedidoStatus.Aguardando_Entrega.getStatus());
                // The end-of-production time set here ends the production span shown in the time
                // column.
                p.setDt_fim_producao(new Date());
                SessaoController.defaultDao.pedidoService.mergenoreturn(p);
            }
        }
        populaAcoes();
        carregarQuantidades();

    }

    /**
     * Checks the status stored in the database, not the one on the in-memory Pedido, so a receipt
     * recorded elsewhere is noticed. When the order is finalized, it shows the "já foi recebido"
     * alert itself and returns true. Callers rely on that alert and do not show their own. The
     * shown code is numero_pedido with sequential numbering on, otherwise id_pedido.
     */
    public Boolean verificarPedidoFinalizado(Pedido p) {
        String status = SessaoController.defaultDao.pedidoService.CustomQueryString("select situcao from pedido where id_pedido = " + p.getId_pedido());
        if (status.equals("Finalizado")) {
            String codigo = "";
            if (SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery()) {
                codigo = p.getNumero_pedido().toString();
            } else {
                codigo = p.getId_pedido().toString();
            }
            MetreMessage.dialogAlert("O Pedido " + codigo + " já foi recebido!", this.region, this._window);
            return true;
        }
        return false;
    }

    /**
     * The branch depends on the first selected order. If it is a pickup, every selected order
     * advances one step: pickups go straight to Entregue, and deliveries in Aguardando Entrega go
     * to Saiu Entrega. If it is a delivery, the courier rules below apply. An empty selection
     * makes get(0) throw.
     */
    @FXML
    private void SaiuParaEntrega(ActionEvent event) {
        System.out.println("HERE");
        if (tblPedidos.getSelectionModel().getSelectedItems().get(0).getRetirada()) {
            for (Pedido p : tblPedidos.getSelectionModel().getSelectedItems()) {
                if (!verificarPedidoFinalizado(p)) {
                    if (p.getRetirada()) {
                        p.setSitucao(PedidoStatus.Entregue.getStatus());
                        p.setDt_retorno_entrega(new Date());
                        SessaoController.defaultDao.pedidoService.mergenoreturn(p);
                    } else {

                        if (p.getSitucao().equals("Aguardando Entrega")) {
                            p.setSitucao(PedidoStatus.Saiu_Entrega.getStatus());
                            p.setDt_saiu_entrega(new Date());
                            SessaoController.defaultDao.pedidoService.mergenoreturn(p);
                        }

                    }
                }
            }
            populaAcoes();
            carregarQuantidades();
        } else {

            // When a courier is required, only the selected orders in Aguardando Entrega are given
            // to the courier window, which performs the change. The text assembled in sb is not
            // passed to that window.
            if (SessaoController.parametroEmpresaLogado.getRequer_entregador_delivery()) {
                EntregadorController.expedicaoController = this;
                EntregadorController.pedidos = tblPedidos.getSelectionModel().getSelectedItems().stream().filter(p -> p.getSitucao().equals("Aguardando Entrega")).collect(Collectors.toList());
                StringBuilder sb = new StringBuilder();

                EntregadorController.pedidos.forEach(p -> {
                    Integer numPedido = p.getId_pedido();
                    if (SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery()) {

                        numPedido = p.getNumero_pedido();
                    }

                    sb.append("Pedido ").append(numPedido).append(" - ").append("Cliente ").append(SessaoController.defaultDao.clienteService.CustomQueryString("select nome from cliente where id_cliente = " + p.getId_cliente())).append("\n");
                });
                sb.append("_________________________\n");
                Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/EntregadorFXML.fxml"), _window, region);
            } else {
                // Without a required courier, every selected non-finalized row in Aguardando
                // Entrega becomes Saiu Entrega.
                for (Pedido pedido : tblPedidos.getSelectionModel().getSelectedItems()) {
                    if (!pedido.getSitucao().equals("Aguardando Entrega") || verificarPedidoFinalizado(pedido)) {
                        continue;
                    }
                    pedido.setSitucao(PedidoStatus.Saiu_Entrega.getStatus());
                    pedido.setDt_saiu_entrega(new Date());
                    SessaoController.defaultDao.pedidoService.mergenoreturn(pedido);

                    System.out.println("SessaoController.parametroEmpresaLogado.getImprime_via_abrir_pedido_delivery()" + SessaoController.parametroEmpresaLogado.getImprime_via_abrir_pedido_delivery());
                    // Courier copies are printed here only when they were not already printed when
                    // the order was opened. The number of copies and the printer routing are the
                    // same as in preConta.
                    if (!SessaoController.parametroEmpresaLogado.getImprime_via_abrir_pedido_delivery()) {
                        System.out.println("NUMERO DE VIAS EXPEDICAO" + SessaoController.parametroEmpresaLogado.getNumero_vias_expedicao());
                        for (int i = 1; i <= SessaoController.parametroEmpresaLogado.getNumero_vias_expedicao(); i++) {
                            if (SessaoController.tipoSistema.equalsIgnoreCase("Produção") && SessaoController.ecf != null) {
                                if (!SessaoController.parametroEmpresaLogado.getImprime_via_entregador_nao_fiscal()) {
                                    FiscalUtil.imprimeRGEntregaDelivery(ComprovantesFactory.montaComprovanteEntregaDelivery(pedido, i + ""));
                                } else {
                                    if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                                        ComprovantesFactory.imprimeComprovanteEntregaDelivery(pedido, i + "");
                                    } else {
                                        RelatorioUtil.imprimirComprovanteDelivery(pedido, i + "");
                                    }
                                }
                            } else {

                                if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                                    ComprovantesFactory.imprimeComprovanteEntregaDelivery(pedido, i + "");
                                } else {
                                    RelatorioUtil.imprimirComprovanteDelivery(pedido, i + "");
                                }

                            }
                        }
                    } else {
                        System.out.println("NAO PODE SER IMPRESSO O COMPROVANTE DE RETIRADA POIS O PARAMETRO DE IMPRIMIR VIA ABRIR PEDIDO DELIVERY ESTÁ HABILITADO!");
                    }
                }
            }
            carregarQuantidades();
            populaAcoes();
        }
    }

    /**
     * Marks selected orders as delivered, skipping finalized ones. Deliveries change only from
     * Saiu Entrega. Pickups change from any status.
     */
    @FXML
    private void entregue(ActionEvent event) {

        for (Pedido p : tblPedidos.getSelectionModel().getSelectedItems()) {
            if (!verificarPedidoFinalizado(p)) {
                if (!p.getRetirada()) {
                    if (p.getSitucao().equals("Saiu Entrega")) {
                        p.setSitucao(PedidoStatus.Entregue.getStatus());
                        p.setDt_retorno_entrega(new Date());
                        // Cash orders with a change amount get a note with the change due. For
                        // example, change for 50.00 on a 37.50 order gives 12.50. Non-cash orders
                        // get a card-machine note instead. Either way the previous observacao is
                        // replaced.
                        if (p.getForma_pagamento().equals("Dinheiro")) {
                            if (p.getTroco_para() != null) {
                                p.setObservacao("Troco para " + OUtils.formataParaMoeda(p.getTroco_para()) + " e o troco é " + OUtils.formataParaMoeda(p.getTroco_para().subtract(p.getTotal_pedido())));

                            }
                        } else {
                            p.setObservacao("Levar maquina de cartão de crédito!");
                        }
                        SessaoController.defaultDao.pedidoService.mergenoreturn(p);
                    }
                } else {
                    p.setSitucao(PedidoStatus.Entregue.getStatus());
                    p.setDt_retorno_entrega(new Date());
                    SessaoController.defaultDao.pedidoService.mergenoreturn(p);
                }
            }
        }
        carregarQuantidades();
        populaAcoes();

    }

    /**
     * The branch depends on the first selected order. If it is Entregue, all selected orders go
     * through realizarConferencia. Otherwise only the first selected order in Aguardando
     * Conferência is received through the counter controller. Before that, its items are marked
     * Registrado, and the open-register checks from receberContas apply. If no selected order is
     * in that status, get(0) throws.
     */
    @FXML
    private void aguardandoConferir(ActionEvent event) {
        List<Pedido> pedidosSelecionados = tblPedidos.getSelectionModel().getSelectedItems();
        if (pedidosSelecionados.get(0).getSitucao().equals("Entregue")) {
            for (Pedido p : tblPedidos.getSelectionModel().getSelectedItems()) {
                realizarConferencia(p);
            }
            carregarQuantidades();
            populaAcoes();
        } else {
            Caixa caixa = SessaoController.defaultDao.caixaService.getByIDCustomQuery("Select * from caixa where id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and situacao = 'Aberto' limit 1", new Caixa());
            if (caixa == null) {
                Mensagem.mesagemAlerta("Faça a abertura do caixa.", _window);
            } else if (SessaoController.caixaCorrente.getId_caixa() == null) {
                Mensagem.mesagemAlerta("Somente terminais com perfil de caixa podem receber contas!", _window);
            } else {
                SessaoController.mesaCorrente = SessaoController.mesaTemporaria;
                // The filtered selection is evaluated three times, here and twice below. Each time
                // it yields the same first Aguardando Conferência order, because the selection
                // does not change in between.
                List<Pedido_item> itens = SessaoController.defaultDao.pedidoItemService.customSelect("select * from pedido_item where id_pedido = " + tblPedidos.getSelectionModel().getSelectedItems().filtered(p -> p.getSitucao().equals("Aguardando Conferência")).get(0).getId_pedido(), new Pedido_item());
                itens.stream().forEach(p -> {
                    p.setSituacao("Registrado");
                    SessaoController.defaultDao.pedidoItemService.mergenoreturn(p);
                });

                SessaoController.pedidoCorrente = tblPedidos.getSelectionModel().getSelectedItems().filtered(p -> p.getSitucao().equals("Aguardando Conferência")).get(0);
                balcaoController.toReceber(tblPedidos.getSelectionModel().getSelectedItems().filtered(p -> p.getSitucao().equals("Aguardando Conferência")).get(0));
            }
        }

    }

    /**
     * Opens the order's maps URL in the system browser. A malformed URL, a missing desktop or a
     * null selection is caught and ignored.
     */
    @FXML
    private void verMapa(ActionEvent event) {

        try {
            Desktop.getDesktop().browse(new URI(tblPedidos.getSelectionModel().getSelectedItem().getUrl_maps_delivery()));
        } catch (Exception e) {
        }
    }

    /**
     * Sets Cancelado and appends the reason typed in a dialog to the existing notes, after a blank
     * line. It saves with merge, unlike the mergenoreturn used by the other actions. The table is
     * then reloaded through popularTabela, so pedidos and pedidosFiltrados keep their old
     * contents.
     */
    private void cancelar(Pedido p) {
        p.setSitucao(PedidoStatus.Cancelado.getStatus());
        p.setObservacao(p.getObservacao() + "\n\nCancelamento: " + MetreMessage.dialogText("Cancelar Pedido!!!", "Informe o motivo do cancelamento!", region));
        SessaoController.defaultDao.pedidoService.merge(p);
        popularTabela(SessaoController.defaultDao.pedidoDao.ListarPedidosExpedicao());
        carregarQuantidades();
    }

    @FXML
    private void mudarSelecao(KeyEvent event) {
        if (event.getCode().equals(KeyCode.DOWN) || event.getCode().equals(KeyCode.UP)) {
        }
    }

    /**
     * Only a non-finalized order in Entregue moves on. It goes to Aguardando Conferência, with
     * dt_retorno_entrega set again to now. Items not yet Registrado are marked and saved one by
     * one before the order itself is saved. Orders in any other status are left unchanged.
     */
    private void realizarConferencia(Pedido p) {
        if (!verificarPedidoFinalizado(p) && p.getSitucao().equals("Entregue")) {
            p.setSitucao(PedidoStatus.Aguardando_Conferencia.getStatus());
            p.setDt_retorno_entrega(new Date());
            SessaoController.mesaCorrente = SessaoController.mesaTemporaria;
            List<Pedido_item> itens = SessaoController.defaultDao.pedidoDao.listaItensByPedidoToCupomFiscal(p);
            itens.stream().forEach(pp -> {
                if (!pp.getSituacao().equals("Registrado")) {
                    pp.setSituacao("Registrado");
                    SessaoController.defaultDao.pedidoItemService.mergenoreturn(pp);
                }
            });
            SessaoController.defaultDao.pedidoService.mergenoreturn(p);
        }
    }

    /**
     * Null until the runLater queued by init has run.
     */
    public Window get_window() {
        return _window;
    }

}
