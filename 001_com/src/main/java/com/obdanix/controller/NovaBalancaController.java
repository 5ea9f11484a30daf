/*
 * Runs a JavaFX weighing screen where the user picks a scale product, gives a comanda number and
 * records a weight. The weight comes from a ThreadBalanca reading a physical scale, or is typed
 * into a dialog when no scale is configured. CriarPedido resolves, creates or opens the Mesa,
 * builds a Pedido_item with the tare subtracted and the total rounded, registers it, optionally
 * prints a ticket and reloads the history table of the last ten items. A second quick-entry panel
 * takes an account, a product code or scale barcode, and a quantity, then inserts a non-scale item
 * directly. That path updates the Pedido and Mesa totals and routes printing by destination
 * through servicePrinterBalanca. Both paths share the selected products, the comanda field and
 * static session state in SessaoController.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.rallato.services.interfaces.Impressoes;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Unidade;
import com.obdanix.app.MainApp;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.paf.util.WindowsMessage;
import com.obdanix.paf.util.balanca.SerialComm;
import com.obdanix.paf.util.balanca.ServicePrinterBalanca;
import com.obdanix.paf.util.balanca.ThreadBalanca;
import com.obdanix.pojo.Pedido_Impressao;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;

import org.controlsfx.control.Notifications;

public class NovaBalancaController implements Initializable {

    /**
     * Set only by a product button's handler. initialize disables rightLigth and only that handler
     * enables it again, so the weighing panel becomes usable only after this field holds a
     * product.
     */
    public Produto produtoCorrente;
    /**
     * Product for the quick-entry panel. Null means no product is resolved yet. enterProdutoRapido
     * looks a product up only while this is null, so every path that starts a new lookup first
     * resets it to null.
     */
    public Produto produtoAdicional;
    /**
     * Items handed to pedidoDao.registrarItens together with comanda. CriarPedido appends each new
     * weighed item here before registering.
     */
    public ObservableList<Pedido_item> itensComanda = FXCollections.observableArrayList();
    /**
     * Backing list of btlHistorico, refilled from the database by carregarHistoricoUltimosPedidos.
     */
    public ObservableList<Pedido_item> itensHistorico = FXCollections.observableArrayList();
    /**
     * Mesa resolved by CriarPedido. registrarPedidoBalanca and imprimePesoBalanca read it
     * afterwards, so it must be assigned before either of them runs.
     */
    Mesa comanda = new Mesa();
    SerialComm serial = null;
    /**
     * Static, so the value survives controller instances. gravarPedido compares it against
     * CONECTADA.toString(), which returns the same text as getTipo(), so both forms match.
     */
    public static String situacaoBalanca = BalancaSituacao.DESCONECTADA.getTipo();
    /**
     * Static holder of the last weighed item built by CriarPedido.
     */
    public static Pedido_item item;
    /**
     * Set by abrirTelaCheckout. While true, registrarPedidoBalanca forwards each registered Pedido
     * to check.notificar.
     */
    public Boolean checkoutAberto = false;
    CheckoutBalancaController check;
    /**
     * Static so that sair can stop the reading thread started in initialize.
     */
    public static ThreadBalanca thread;

    @FXML
    public TextField iptComanda, iptPeso, iptTotal;
    @FXML
    public GridPane gridProdutos;
    @FXML
    public AnchorPane conteudo;
    @FXML
    public Label lblProdutoAtual;
    @FXML
    public VBox gridRight;
    @FXML
    public AnchorPane rightLigth;
    @FXML
    private TableView<Pedido_item> btlHistorico;
    @FXML
    private TableColumn<Pedido_item, String> colComanda;
    @FXML
    public TableColumn<Pedido_item, String> colProduto, colQnt, colTotal;
    @FXML
    public Label lblProdutoAtual1;
    @FXML
    private TextField iptContaRapida;
    @FXML
    private TextField iptProdutoRapido;
    @FXML
    private TextField iptQntRapida;
    @FXML
    private Button btnConfirmarLancamentoRapido;
    @FXML
    public HBox hBoxConta;
    @FXML
    public Region region;
    @FXML
    private Button btnInformarAbrirComanda;
    @FXML
    private HBox gridPendente;

    /**
     * Created in a runLater during initialize because it needs the window, which is only reachable
     * once the scene is attached. listaDestinoImpressao depends on it.
     */
    ServicePrinterBalanca servicePrinterBalanca;

    /**
     * The tipo text serves both as the display string and as the value that situacaoBalanca is
     * compared with.
     */
    public enum BalancaSituacao {

        CONECTADA("Conectada"),
        DESCONECTADA("Desconectada");
        private String tipo;

        BalancaSituacao(String tipo) {
            this.tipo = tipo;
        }

        @Override
        public String toString() {
            return getTipo();
        }

        public String getTipo() {
            return tipo;
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Builds the product grid first, so the buttons exist before anything else touches
        // gridProdutos.
        carregarProdutosNosBotoes();
        // Stays disabled until a product button's handler calls setDisable(false).
        rightLigth.setDisable(true);
        try {
            // If the placeholder FXML fails to load, the error is only logged and the table keeps
            // its default placeholder.
            btlHistorico.setPlaceholder(FXMLLoader.load(MainApp.class.getResource("/fxml/EmptyTableFXML.fxml")));
        } catch (IOException ex) {
            Logger.getLogger(BalancaController.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The ini entry "balancaFisica" of section "Balancas1" must equal exactly "1" to switch to
        // the physical-scale mode. Any other value leaves the screen in manual weight entry.
        if (SessaoController.iniBalancas.get("Balancas1", "balancaFisica").equals("1")) {
            situacaoBalanca = BalancaSituacao.CONECTADA.getTipo();
            // Deferred to the FX thread queue, so the thread is created after initialize has
            // returned with this controller fully set up. Marking it a daemon keeps it from
            // holding the JVM open on exit.
            Platform.runLater(() -> {
                thread = new ThreadBalanca(this, serial);
                thread.setDaemon(true);
                thread.start();
                // The numeric mask on iptComanda is applied only in physical-scale mode, with
                // num_digitos_conta as its argument.
                MaskFieldUtil.numericField(iptComanda, SessaoController.parametroEmpresaLogado.getNum_digitos_conta());
            });
        } else {
            situacaoBalanca = BalancaSituacao.DESCONECTADA.getTipo();
        }
        // Cell factories must be set before rows load. startColuns itself ends by loading the
        // history.
        startColuns();
        carregarHistoricoUltimosPedidos();

        // getWindow() returns a value only once the scene belongs to a stage, which is why this
        // construction waits for runLater.
        Platform.runLater(() -> {
            servicePrinterBalanca = new ServicePrinterBalanca(region, iptComanda.getScene().getWindow());
        });

    }

    /**
     * Clears the session's pesagem flag, current Mesa and current Pedido so other screens start
     * clean, stops the scale thread if one was started, then returns to the home module.
     */
    @FXML
    private void sair(ActionEvent event) {
        SessaoController.goToPesagem = false;
        SessaoController.mesaCorrente = null;
        SessaoController.pedidoCorrente = null;
        if (thread != null) {
            thread.shutdown();
        }
        Modulo.toHome2();
    }

    /**
     * Only ENTER acts. The boolean from gravarPedido is not used further.
     */
    @FXML
    private void CapturaPesoInput(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            if (gravarPedido()) {
                return;
            }
        }
    }

    @FXML
    private void abreDialog(ActionEvent event) {
        if (gravarPedido()) {
            return;
        }
    }

    /**
     * Returns true only when the user leaves a dialog without a value. Warnings return false. The
     * steps run in order: ensure a comanda number, reject numbers at or below zero by asking
     * again, block when the physical scale has no stable reading, then dispatch by
     * situacaoBalanca.
     */
    private boolean gravarPedido() {
        if (iptComanda.getText().isEmpty()) {
            // The dialog's value becomes the field text. If it is still empty afterwards, the
            // method stops and returns true.
            iptComanda.setText(MetreMessage.dialogTextDecimal("Informe a comanda!", region).toString());
            if (iptComanda.getText().isEmpty()) {
                return true;
            }
        }
        if (Integer.parseInt(iptComanda.getText()) <= 0) {
            iptComanda.setText(MetreMessage.dialogTextDecimal("Informe uma comanda válida!", region).toString());
            if (iptComanda.getText().isEmpty()) {
                return true;
            }
        }

        if (SessaoController.iniBalancas.get("Balancas1", "balancaFisica").equals("1")) {
            // These three exact texts in iptPeso count as "no stable weight". Any other text is
            // passed on to be parsed as a BigDecimal.
            if (iptPeso.getText().isEmpty() || iptPeso.getText().equals("0.000") || iptPeso.getText().equals("Estabilizando")) {
                SessaoController.windowsMensagens.warn("Atenção", "Aguarde o peso estabilizar!");
                return false;
            }
        }

        // A connected scale records at once. Otherwise the two-step manual flow below is used.
        if (situacaoBalanca.equals(BalancaSituacao.CONECTADA.toString())) {
            capturarComBalancaConectada();
        } else {
            if (capturarComBalancaDesconectada()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works in two calls. When iptPeso reads zero, "0" or holds a minus sign, it asks for grams,
     * shows the converted weight and total, and reveals gridPendente. The next call finds a
     * non-zero weight and records it through CriarPedido. It returns true only when the weight
     * dialog yields null.
     */
    private boolean capturarComBalancaDesconectada() {
        if (iptPeso.getText().equals("0.000") || iptPeso.getText().equals("0") || iptPeso.getText().contains("-")) {
            BigDecimal peso = MetreMessage.dialogTextDecimal("Informe o peso em gramas.", region, iptComanda.getScene());
            if (peso == null) {
                return true;
            }
            // Values above 5 are taken as grams and converted to kilograms with 3 decimals,
            // HALF_UP. For example 350 becomes 0.350, and at a price of 40.00 the shown total is
            // 14.00. A value of 5 or less, such as 2, is kept as kilograms.
            if (peso.doubleValue() > 5) {
                peso = peso.divide(new BigDecimal(1000), 3, RoundingMode.HALF_UP);
            }
            iptPeso.setText(peso.toString());
            iptTotal.setText(OUtils.formataParaMoeda(peso.multiply(produtoCorrente.getPreco())));
            gridPendente.setVisible(true);
        } else {
            CriarPedido(produtoCorrente, new BigDecimal(iptPeso.getText()), iptComanda.getText());
        }
        return false;
    }

    /**
     * Re-checks the comanda and rejects a zero weight, then records the current reading for
     * produtoCorrente and registers itensComanda.
     */
    private void capturarComBalancaConectada() {
        if (iptComanda.getText() != null && Integer.parseInt(iptComanda.getText()) <= 0) {
            SessaoController.windowsMensagens.warn("Atenção", "Informe uma comanda válida!");
            return;
        }
        if (iptPeso.getText().equals("0.000") || iptPeso.getText().equals("0")) {
            SessaoController.windowsMensagens.warn("Atenção", "Coloque o peso sobre a balança!");
            return;
        }
        CriarPedido(produtoCorrente, new BigDecimal(iptPeso.getText()), iptComanda.getText());
        registrarPedidoBalanca();
        System.out.println("MULTIPESAGEM" + SessaoController.parametroEmpresaLogado.getMultipesagem_comanda());
        // With multipesagem_comanda false, the comanda field is emptied so each weighing needs a
        // new number. With it true, the number stays for further weighings on the same comanda.
        if (!SessaoController.parametroEmpresaLogado.getMultipesagem_comanda()) {
            iptComanda.setText("");
        }
        // Queued so that focus and the history reload happen after the current event and any
        // dialogs it opened.
        Platform.runLater(() -> {
            iptComanda.requestFocus();
            iptComanda.selectAll();
            carregarHistoricoUltimosPedidos();
        });
    }

    /**
     * Hands this controller to the checkout window through a static field and marks the checkout
     * as open, so registrarPedidoBalanca starts notifying it.
     */
    @FXML
    private void abrirTelaCheckout(ActionEvent event) {
        checkoutAberto = true;
        CheckoutBalancaController.novabalancaController = this;
        Modulo.novaJanelaAnchorDecoratedNoModal(this.getClass().getResource("/fxml/CheckoutBalancaFXML.fxml"), iptComanda.getScene().getWindow());
    }

    /**
     * Asks for an account number and, when it is positive, copies it into iptContaRapida and
     * validates it. A null dialog result makes toString throw NullPointerException, which is
     * swallowed, so nothing changes.
     */
    @FXML
    private void abreDialogComandaRapido(ActionEvent event) {

        try {
            String numeroComanda = MetreMessage.dialogNumber("Informe a comanda!", region, iptComanda.getScene()).toString();
            System.out.println("IS FOCUSES: " + iptComanda.isFocused());
            iptComanda.getScene().getWindow().requestFocus();
            // A zero or negative value ends the method with the quick-entry fields untouched.
            if (new BigDecimal(numeroComanda).doubleValue() <= 0) {
                return;
            } else {
                iptContaRapida.setText(numeroComanda);
                enterContaRapida();
            }
        } catch (NullPointerException npe) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only a non-zero integer. "15" moves focus to the product field, "0" shows the
     * zero-account alert, and "abc" shows the invalid-number alert. Both rejections clear the
     * field and refocus it.
     */
    private void enterContaRapida() {
        Integer conta = null;
        try {
            conta = Integer.parseInt(iptContaRapida.getText());
            if (conta == 0) {
                MetreMessage.dialogAlert("A Conta não pode ter o número zero!", region, iptComanda.getScene().getWindow());
                iptContaRapida.setText("");
                iptContaRapida.requestFocus();
            } else {
                iptProdutoRapido.requestFocus();

            }
        } catch (Exception e) {
            MetreMessage.dialogAlert("Informe um número válido!", region, iptComanda.getScene().getWindow());
            iptContaRapida.setText("");
            iptContaRapida.requestFocus();
        }
    }

    @FXML
    private void onEnterContaRapida(KeyEvent event) {
        // An empty field ignores ENTER, so no alert appears for a blank account.
        if (event.getCode() == KeyCode.ENTER && iptContaRapida.getText().length() > 0) {
            System.out.println(iptComanda.getText());
            enterContaRapida();
        }
    }

    @FXML
    private void abreDialogProduto(ActionEvent event) {
        // Clearing produtoAdicional forces enterProdutoRapido to run a fresh lookup, since it only
        // looks up while that field is null.
        iptProdutoRapido.clear();
        produtoAdicional = null;
        try {
            String codigo = MetreMessage.dialogNumber("Informe o código!", region, iptComanda.getScene()).toString();
            System.out.println("IS FOCUSES: " + iptComanda.isFocused());
            iptComanda.getScene().getWindow().requestFocus();
            if (new BigDecimal(codigo).doubleValue() <= 0) {
                return;
            } else {
                iptProdutoRapido.setText(codigo);
                enterProdutoRapido();
            }
        } catch (NullPointerException npe) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onEnterProdutoRapido(KeyEvent event) {
        // BACKSPACE in an empty product field drops the chosen product and steps focus back to the
        // account field.
        if (event.getCode() == KeyCode.BACK_SPACE && iptProdutoRapido.getText().isEmpty()) {
            produtoAdicional = null;
            iptContaRapida.requestFocus();
            iptContaRapida.selectAll();
        }
        if (event.getCode() == KeyCode.ENTER) {
            enterProdutoRapido();
        }
    }

    @FXML
    private void onEnterQntRapida(KeyEvent event) {
        // BACKSPACE in an empty quantity field steps focus back to the product field, but keeps
        // the product.
        if (event.getCode() == KeyCode.BACK_SPACE && iptQntRapida.getText().isEmpty()) {
            iptProdutoRapido.requestFocus();
            iptProdutoRapido.selectAll();
        }
        if (event.getCode() == KeyCode.ENTER) {
            System.out.println(iptComanda.getText());
            enterQntRapida();
        }
    }

    private void enterQntRapida() {
        // Runs only after a product is resolved. criarPedidoAdicional then validates each field
        // again and reports problems with alerts.
        if (produtoAdicional != null && (iptQntRapida.getText() != null && iptContaRapida.getText() != null)) {
            try {
                criarPedidoAdicional();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records one quick-entry item without the scale. It validates account, product and quantity
     * in that order, resolves or creates the Mesa and opens its Pedido if needed, inserts the
     * item, adds its total plus service fee to the Pedido and Mesa, then sends it to printing. Any
     * exception ends in an error notification.
     */
    public void criarPedidoAdicional() {
        try {
            if (iptContaRapida.getText().isEmpty()) {
                MetreMessage.dialogAlert("Informe o nº da conta!", region, iptComanda.getScene().getWindow());
                iptContaRapida.requestFocus();
                return;
            }
            if (produtoAdicional == null) {
                MetreMessage.dialogAlert("Informe o produto!", region, iptComanda.getScene().getWindow());
                iptProdutoRapido.requestFocus();
                iptProdutoRapido.clear();
                return;
            }
            if (iptQntRapida.getText().isEmpty()) {
                MetreMessage.dialogAlert("Informe a quantidade!", region, iptComanda.getScene().getWindow());
                iptQntRapida.requestFocus();
                iptQntRapida.selectAll();
                return;
            }

            // Parsing is used only as a check. An unparsable quantity clears the field and stops
            // here.
            try {   // Verificando se a quantidade é valida
                new BigDecimal(iptQntRapida.getText());
            } catch (Exception ee) {
                MetreMessage.dialogAlert("Informe uma quantidade válida!", region, iptComanda.getScene().getWindow());
                iptQntRapida.requestFocus();
                iptQntRapida.clear();
                return;
            }

            if (produtoAdicional.getId_produto() != null && iptQntRapida.getText() != null && !iptContaRapida.getText().isEmpty()) {
                // Parsing and re-joining the number normalises it, so "007" is looked up as "7".
                // When no Mesa has that number, criarMesa creates one.
                Mesa comanda = SessaoController.defaultDao.mesaDao.mesaPorNumero(Integer.parseInt(iptContaRapida.getText()) + "");
                System.out.println("Mesa: " + comanda);
                if (comanda == null) {
                    comanda = SessaoController.defaultDao.mesaDao.criarMesa(comanda, Integer.parseInt(iptContaRapida.getText()) + "");
                }
                System.out.println("Mesa: " + comanda);
                // An inactive Mesa blocks the entry. The alert is queued through MessageBalanca,
                // so the field resets below run before it appears.
                if (comanda.getInativo()) {
                    MessageBalanca("A Comanda " + comanda.getNumero_mesa() + " está desativada!");
                    comanda = new Mesa();
                    iptComanda.setText("");
                    iptComanda.requestFocus();
                    return;
                }
                try{
                    // A Mesa in situacao "Recebendo" takes no new items. A null situacao throws
                    // here instead, and the catch creates the Mesa through criarMesa and repeats
                    // the inactive check.
                    if (comanda.getSituacao().equals("Recebendo")) {
                        
                        MessageBalanca("A Conta de número " + iptContaRapida.getText() + " encontra-se fechada!"
                                + "\nVá ao caixa para reabrí-la!");
                        iptComanda.setText("");
                        iptPeso.setText("0.000");
                        iptTotal.setText("R$ 0,00");
                        iptComanda.requestFocus();
                        return;
                    }
                } catch(NullPointerException e){
                    comanda = new Mesa();
                    comanda.setInativo(false);
                    comanda = SessaoController.defaultDao.mesaDao.criarMesa(comanda, iptContaRapida.getText());
                    System.out.println("Mesa: " + comanda);
                    System.out.println("Mesa: " + comanda);
                    if (comanda.getInativo()) {
                        MessageBalanca("A Comanda " + comanda.getNumero_mesa() + " está desativada!");
                        comanda = new Mesa();
                        iptComanda.setText("");
                        iptComanda.requestFocus();
                        return;
                    }
                }
                

                try{
                    // With no current Pedido, abrirMesa opens the account and returns the
                    // refreshed Mesa. Its inactive flag is checked again. Both the normal branch
                    // and the catch end with abrirMesa.
                    if (comanda.getPedido_corrente() == null) {
                        comanda = SessaoController.defaultDao.mesaDao.abrirMesa(iptContaRapida.getText(), 1, "");
                        System.out.println("Mesa: " + comanda);
                        if (comanda.getInativo()) {
                            MessageBalanca("A Comanda " + comanda.getNumero_mesa() + " está desativada!");
                            comanda = new Mesa();
                            iptComanda.setText("");
                            iptComanda.requestFocus();
                            return;
                        }
                    } 
                } catch(NullPointerException e){
                    comanda = SessaoController.defaultDao.mesaDao.abrirMesa(iptContaRapida.getText(), 1, "");
                    System.out.println("Mesa: " + comanda);
                    if (comanda.getInativo()) {
                        MessageBalanca("A Comanda " + comanda.getNumero_mesa() + " está desativada!");
                        comanda = new Mesa();
                        iptComanda.setText("");
                        iptComanda.requestFocus();
                        return;
                    }
                }
                
                BigDecimal qnt = new BigDecimal(iptQntRapida.getText());
                BigDecimal tara = (produtoAdicional.getTara_balanca() == null)
                        ? BigDecimal.ZERO : produtoAdicional.getTara_balanca();
                Pedido_item item = new Pedido_item();
                if (SessaoController.parametroLogado.getSetor() != null) {
                    item.setId_setor(SessaoController.parametroLogado.getSetor());
                }
                item.setBalanca(false);
                item.setDt_pedido(new Date());
                item.setEvento(produtoAdicional.getEvento());
                item.setGarcon((SessaoController.garconCorrente.getNome() != null) ? SessaoController.garconCorrente.getNome() : SessaoController.garconCorrente.getUsuario());
                item.setId_pedido(comanda.getPedido_corrente());
                item.setId_produto(produtoAdicional.getId_produto());
                item.setId_usuario(SessaoController.garconCorrente.getId_usuario());
                item.setNome_produto(produtoAdicional.getDescricao());
                item.setPreco(produtoAdicional.getPreco());
                item.setProduto(produtoAdicional.getDescricao());
                // The tare is subtracted unless it exceeds the typed quantity. For example,
                // quantity 3 with tare 0 stays 3, while quantity 0.5 with tare 0.8 keeps 0.5
                // instead of -0.3.
                item.setQuantidade(qnt.subtract(tara));
                if (qnt.doubleValue() < tara.doubleValue()) {
                    item.setQuantidade(qnt);
                }
                item.setSituacao("Registrado");
                item.setTransferido(false);
                // Uses custo_medio when it is positive, otherwise custo. A positive cost is
                // multiplied by the quantity, so custo_medio 2.50 for quantity 3 gives 7.50.
                BigDecimal custo = (produtoAdicional.getCusto_medio() == null || produtoAdicional.getCusto_medio().doubleValue()
                        <= 0) ? produtoAdicional.getCusto() : produtoAdicional.getCusto_medio();
                if (custo.doubleValue() > 0) {
                    custo = custo.multiply(item.getQuantidade());
                }
                item.setCusto(custo);
                // Unlike CriarPedido, this total is not rounded here. For example 3 × 4.99 gives
                // 14.97.
                item.setTotal(item.getQuantidade().multiply(item.getPreco()));
                if (produtoAdicional.getIncide_taxa_servico()) {
                    // The fee is total × taxa_servico / 100, truncated to 2 decimals. For example
                    // 14.97 at 10 gives 1.497, stored as 1.49.
                    item.setTaxa_servico_valor(item.getTotal().multiply(SessaoController.parametroEmpresaLogado.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.DOWN));
                    item.setIncide_taxa_servico(true);
                } else {
                    item.setTaxa_servico_valor(BigDecimal.ZERO);
                    item.setIncide_taxa_servico(Boolean.FALSE);
                }
                item.setIp_registro(SessaoController.ipMaquina + " = " + OUtils.getNamePC());

                // The instance returned by insert replaces the local one, and the Pedido total
                // below is built from it.
                item = SessaoController.defaultDao.pedidoItemService.insert(item);
                Pedido peddd = SessaoController.defaultDao.pedidoService.getByID(comanda.getPedido_corrente(), new Pedido());
                // The Pedido is re-read by id, then its total grows by the item total plus the
                // fee, and it is merged. The Mesa copies that total and moves from "Livre" to
                // "Aberta".
                peddd.setTotal_pedido(peddd.getTotal_pedido().add(item.getTotal().add(item.getTaxa_servico_valor())));
                SessaoController.defaultDao.pedidoService.merge(peddd);
                comanda.setValor_total(peddd.getTotal_pedido());
                if (comanda.getSituacao().equals("Livre")) {
                    comanda.setSituacao("Aberta");
                }
                SessaoController.defaultDao.mesaService.merge(comanda);
                System.out.println("Mesa: " + comanda);
                produtoAdicional = new Produto();
                List<Pedido_item> itns = new ArrayList<>();
                itns.add(item);
                // Printing receives a one-item list tagged "Registro". This can ask for the
                // account again, depending on the session parameters.
                listaDestinoImpressao(itns, "Registro", iptContaRapida.getText());
                Notifications.create().title("Informação!").text("Item adicionado!").showInformation();
                produtoAdicional = null;
                // A successful insert clears all three quick fields and returns focus to the
                // account field for the next entry.
                iptQntRapida.setText("");
                iptContaRapida.setText("");
                iptProdutoRapido.setText("");
                iptContaRapida.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Notifications.create().title("Erro!").text("Não conseguiu registrar o pedido!").showError();
        }
    }

    /**
     * Groups items by printer destination and calls the print service matching
     * modo_impressao_pedido. For tipo "Registro", when getMesa_comanda is "c" and
     * getPedeNumeroMesa is true, it first asks for the account. A null or non-positive answer
     * returns before anything is printed.
     */
    public void listaDestinoImpressao(List<Pedido_item> itensOrigem, String tipo, String mesa) {

        if (tipo.equals("Registro") && SessaoController.parametroLogado.getMesa_comanda().equals("c")
                && SessaoController.parametroLogado.getPedeNumeroMesa()) {
            Object numeroConta = MetreMessage.dialogNumber("Informe a conta!", region, iptComanda.getScene());
            if (numeroConta == null) {
                return;
            }
            mesa = numeroConta.toString();
            System.out.println("IS FOCUSES: " + iptComanda.isFocused());
            iptComanda.getScene().getWindow().requestFocus();
            if (new BigDecimal(mesa).doubleValue() <= 0) {
                return;
            }
        }

        List<Pedido_Impressao> prods = new ArrayList<>();
        List<List<Pedido_Impressao>> Lprods = new ArrayList<>();

        Collection<String> destinosSeparados = new HashSet<>();
        Produto produto = null;
        // Each item's Produto is reloaded by id. A destination that is null, empty, or equal to
        // "Não Imprimir" or "NAO IMPRIMIR" in any letter case leaves the item out of printing
        // altogether.
        for (Pedido_item pi : itensOrigem) {
            produto = SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(), new Produto());
            String impressaoDestino = produto.getImpressao_destino();

            if (impressaoDestino != null && !impressaoDestino.equalsIgnoreCase("Não Imprimir") && !impressaoDestino.isEmpty()
                    && !impressaoDestino.equalsIgnoreCase("NAO IMPRIMIR")) {
                // The fifth constructor argument is the grouping key: the subgroup id for AG, the
                // family id for FA, and the constant 1 for TJ and any other mode.
                if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("TJ")) {
                    prods.add(new Pedido_Impressao(produto.getDescricao(), pi.getQuantidade(), impressaoDestino, pi.getMensagem(), 1, produto.getImpressora_secundaria()));
                } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("AG")) {
                    prods.add(new Pedido_Impressao(produto.getDescricao(), pi.getQuantidade(), impressaoDestino, pi.getMensagem(), produto.getId_subgrupo(), produto.getImpressora_secundaria()));
                } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("FA")) {
                    prods.add(new Pedido_Impressao(produto.getDescricao(), pi.getQuantidade(), impressaoDestino, pi.getMensagem(), produto.getId_familia(), produto.getImpressora_secundaria()));
                } else {
                    prods.add(new Pedido_Impressao(produto.getDescricao(), pi.getQuantidade(), impressaoDestino, pi.getMensagem(), 1, produto.getImpressora_secundaria()));
                }
            }
            if (impressaoDestino != null && !impressaoDestino.equalsIgnoreCase("Não Imprimir") && !impressaoDestino.isEmpty() && !impressaoDestino.equalsIgnoreCase("NAO IMPRIMIR")) {
                destinosSeparados.add(impressaoDestino);
            }
            produto = null;
        }

        List<Pedido_Impressao> produtosSeparados = null;
        // Builds one list per distinct destination. Items A and C for one destination and B for
        // another give [A, C] and [B]. The HashSet fixes no order, so the order of the lists can
        // vary.
        for (String s : destinosSeparados) {
            produtosSeparados = new ArrayList<>();
            for (Pedido_Impressao prod : prods) {
                if (s.equals(prod.getDestino())) {
                    produtosSeparados.add(prod);
                }
            }
            Lprods.add(produtosSeparados);
        }

        /* Modo de impressão do pedido: TJ = Tudo Junto, AG = Subgrupo, FA = Familia, IS = Item Separado */
        if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("TJ")) {
            // AG and FA both use imprimirItensAgrupados and differ only in the grouping key set
            // above. A mode outside the four listed prints nothing.
            servicePrinterBalanca.imprimirTudoJunto(Lprods, mesa, mesa, itensOrigem);
        } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("AG")) {
            servicePrinterBalanca.imprimirItensAgrupados(Lprods, mesa, mesa, itensOrigem);
        } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("FA")) {
            servicePrinterBalanca.imprimirItensAgrupados(Lprods, mesa, mesa, itensOrigem);
        } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("IS")) {
            servicePrinterBalanca.imprimirItensSeparados(Lprods, mesa, mesa, itensOrigem);
        }

        // Also resets the comanda field. CriarPedido reassigns it before its next use.
        prods.clear();
        Lprods.clear();
        destinosSeparados.clear();
        mesa = null;
        comanda = null;

    }

    /**
     * An empty field counts as 1, and the value never drops below 1. "3" becomes "2", and "1"
     * stays "1".
     */
    @FXML
    private void subtrairRapido(MouseEvent event) {
        if (iptQntRapida.getText().isEmpty()) {
            iptQntRapida.setText("1");
        }

        Integer qnt = Integer.parseInt(iptQntRapida.getText());

        if (qnt > 1) {
            Integer result = qnt - 1;
            iptQntRapida.setText(result.toString());
        }
    }

    /**
     * An empty field is first set to "1" and then incremented, so the first click shows "2".
     */
    @FXML
    private void addRapido(MouseEvent event) {
        if (iptQntRapida.getText().isEmpty()) {
            iptQntRapida.setText("1");
        }

        Integer qnt = Integer.parseInt(iptQntRapida.getText());

        Integer result = qnt + 1;
        iptQntRapida.setText(result.toString());
    }

    @FXML
    private void confirmarLancamentoRapido(ActionEvent event) {
        enterQntRapida();
    }

    /**
     * Rebuilds the product grid from produtoDao.listarBalancas. Because coluna is reset only once
     * it exceeds 3, each row holds four buttons. Six products fill row 0 at columns 0–3 and row 1
     * at columns 0–1.
     */
    public void carregarProdutosNosBotoes() {
        gridProdutos.getChildren().clear();
        int row = 0;
        int coluna = 0;
        int qntidadeColunas = 3;
        List<Produto> produtosBalanca = SessaoController.defaultDao.produtoDao.listarBalancas();

        for (Produto p : produtosBalanca) {
            // The button text is the description. GRAPHIC_ONLY hides it, but
            // mudarCorProdutoSelecionado still matches buttons by this text.
            Button button = new JFXButton(p.getDescricao());
            button.setAlignment(Pos.CENTER);
            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            button.setPrefSize(Double.MAX_VALUE, Double.MAX_VALUE);
            button.setFocusTraversable(false);
            button.setStyle("-fx-font-size: 13px; -fx-background-color:#00B5FA");
            button.wrapTextProperty().setValue(true);
            button.setFocusTraversable(false);
            button.setWrapText(true);
            // Selecting a product sets produtoCorrente, stores its id as text through setNombre,
            // enables the weighing panel, highlights the button and sends focus to the comanda
            // field.
            button.setOnAction(event -> {
                produtoCorrente = p;
                produtoCorrente.setNombre(p.getId_produto().toString());
                rightLigth.setDisable(false);
                mudarCorProdutoSelecionado();
                lblProdutoAtual.setText(p.getDescricao());
                iptComanda.requestFocus();
            });

            VBox conteudo = new VBox();
            conteudo.setAlignment(Pos.CENTER);
            VBox.setVgrow(button, Priority.NEVER);

            Label preco = new Label(OUtils.formataParaMoeda(p.getPreco()));
            preco.setStyle("-fx-font-size:10px;-fx-text-fill:white;-fx-padding:0px 10px 0px 10px;");

            VBox hPreco = new VBox(preco);
            hPreco.setAlignment(Pos.TOP_RIGHT);

            Label descricao = new Label(p.getDescricao());
            descricao.setStyle("-fx-font-size:13px;-fx-text-fill:white;-fx-font-weight: bold; ");
            descricao.setWrapText(true);

            VBox hDescricao = new VBox(descricao);
            hDescricao.setAlignment(Pos.CENTER);
            hDescricao.setPrefHeight(70);
            VBox.setVgrow(conteudo, Priority.ALWAYS);

            // A scale product with a null tare shows a tare of zero.
            Label tara = new Label("Tara: " + ((p.getTara_balanca() == null) ? BigDecimal.ZERO : p.getTara_balanca()).toString());
            tara.setStyle("-fx-font-size:10px;-fx-text-fill:white;-fx-padding:0px 10px 0px 10px;");

            VBox hTara = new VBox(tara);
            hTara.setAlignment(Pos.BOTTOM_RIGHT);

            // The star must stay the first child of icon, and icon the first child of conteudo.
            // mudarCorProdutoSelecionado casts by those positions, so reordering the addAll below
            // breaks it.
            HBox icon = new HBox();
            FontAwesomeIconView check = new FontAwesomeIconView(FontAwesomeIcon.STAR);
            check.setFill(Paint.valueOf("FFF"));
            check.setVisible(false);
            icon.getChildren().add(check);
            icon.setAlignment(Pos.CENTER);

            conteudo.getChildren().addAll(icon, hPreco, hDescricao, hTara);
            button.setGraphic(conteudo);
            gridProdutos.add(button, coluna, row);

            if (++coluna > qntidadeColunas) {
                coluna = 0;
                row++;
            }
        }
    }

    /**
     * Registers itensComanda for the current comanda. On success it shows an info message and
     * notifies an open checkout. Any exception shows an error and returns null.
     */
    private Pedido registrarPedidoBalanca() {
        try {
            Pedido p = SessaoController.defaultDao.pedidoDao.registrarItens(itensComanda, comanda);
            new WindowsMessage().info("Informação", "Pedido Registrado!");
            if (checkoutAberto) {
                check.notificar(p);
            }
            return p;
        } catch (Exception e) {
            new WindowsMessage().error("Erro", "Pedido não registrado!");
            return null;
        }
    }

    /**
     * Records a weighed item for produto on the numbered comanda. The number is normalised through
     * parseInt, so "007" becomes "7". The Mesa is resolved or created, rejected if inactive or in
     * "Recebendo", and opened when it has no current Pedido. The item is then built, registered,
     * optionally printed, and the screen is reset for the next weighing.
     */
    public void CriarPedido(Produto produto, BigDecimal qnt, String numeroComanda) {
        numeroComanda = Integer.parseInt(numeroComanda) + "";
        // Quantities under 0.01 are refused. For example 0.005 shows the alert and nothing is
        // recorded.
        if (qnt.doubleValue() < 0.01) {
            MetreMessage.dialogAlert("O Valor é necessário ser maior que zero!", region, iptComanda.getScene().getWindow());
            System.out.println("IS FOCUSES: " + iptComanda.isFocused());
            iptComanda.getScene().getWindow().requestFocus();
            return;
        }

        comanda = SessaoController.defaultDao.mesaDao.mesaPorNumero(numeroComanda);
        if (comanda == null) {
            comanda = SessaoController.defaultDao.mesaDao.criarMesa(comanda, numeroComanda);
        }
        // With registra_pesagem_automaticamente on, the weight, total and history are cleared
        // before the checks below run, so they are cleared even when a check then rejects the
        // comanda.
        if (SessaoController.parametroEmpresaLogado.getRegistra_pesagem_automaticamente()) {
            iptPeso.setText("0.000");
            iptTotal.setText("R$ 0,00");
            itensHistorico.clear();
            btlHistorico.setItems(itensHistorico);
        } 
        System.out.println("Mesa: " + comanda);

        if (comanda.getInativo()) {
            MessageBalanca("A Comanda " + comanda.getNumero_mesa() + " está desativada!");
            iptComanda.setText("");
            iptPeso.setText("0.000");
            iptTotal.setText("R$ 0,00");
            iptComanda.requestFocus();
            return;
        }

        if (comanda.getSituacao().equals("Recebendo")) {
            MetreMessage.dialogAlert("A Conta de número " + iptComanda.getText() + " encontra-se fechada!"
                    + "\nVá ao caixa para reabrí-la!", region, iptComanda.getScene().getWindow());
            System.out.println("IS FOCUSES: " + iptComanda.isFocused());
            iptComanda.getScene().getWindow().requestFocus();
            iptComanda.setText("");
            iptPeso.setText("0.000");
            iptTotal.setText("R$ 0,00");
            iptComanda.requestFocus();
            return;
        }


        try{
            if (comanda.getPedido_corrente() == null) {
                comanda = SessaoController.defaultDao.mesaDao.abrirMesa(numeroComanda, 1, "");
                System.out.println("Mesa: " + comanda);
            }
        } catch(NullPointerException e){
            comanda = SessaoController.defaultDao.mesaDao.abrirMesa(numeroComanda, 1, "");
            System.out.println("Mesa: " + comanda);
        }

        item = new Pedido_item();
        if (SessaoController.parametroLogado.getSetor() != null) {
            item.setId_setor(SessaoController.parametroLogado.getSetor());
        }
        BigDecimal tara = (produto.getTara_balanca() == null) ? BigDecimal.ZERO : produto.getTara_balanca();
        item.setBalanca(true);
        item.setDt_pedido(new Date());
        item.setEvento(produto.getEvento());
        item.setGarcon((SessaoController.garconCorrente.getNome() != null) ? SessaoController.garconCorrente.getNome() : SessaoController.garconCorrente.getUsuario());
        item.setId_pedido(comanda.getPedido_corrente());
        item.setId_produto(produto.getId_produto());
        item.setId_usuario(SessaoController.garconCorrente.getId_usuario());
        item.setNome_produto(produto.getDescricao());
        item.setPreco(produto.getPreco());
        item.setProduto(produto.getDescricao());
        // Net weight is gross minus tare, unless the tare is larger. For example 1.250 with tare
        // 0.050 gives 1.200.
        item.setQuantidade(qnt.subtract(tara));
        if (qnt.doubleValue() < tara.doubleValue()) {
            item.setQuantidade(qnt);
        }
        item.setSituacao("Pedido");
        item.setTransferido(false);
        BigDecimal custo = BigDecimal.ZERO;
        try {
            // Any failure reading the costs leaves the cost at zero. Only a positive cost is
            // multiplied by the net weight.
            custo = (produto.getCusto_medio() == null || produto.getCusto_medio().doubleValue()
                    <= 0) ? produto.getCusto() : produto.getCusto_medio();
        } catch (Exception e) {
        }

        if (custo.doubleValue() > 0) {
            custo = custo.multiply(item.getQuantidade());
        }
        item.setCusto(custo);
        // Only tipoVendaECF "A" rounds HALF_EVEN. Every other value truncates. For example 0.347 ×
        // 39.90 = 13.8453 becomes 13.85 or 13.84.
        if (SessaoController.parametroLogado.getTipoVendaECF().equals("A")) {
            item.setTotal(item.getPreco().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
        } else {
            item.setTotal(item.getPreco().multiply(item.getQuantidade()).setScale(2, RoundingMode.DOWN));
        }

        if (produto.getIncide_taxa_servico()) {
            // The service fee is truncated to 2 decimals. For example 13.84 at a rate of 10 gives
            // 1.384, stored as 1.38.
            item.setTaxa_servico_valor(item.getTotal().multiply(SessaoController.parametroEmpresaLogado.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.DOWN));
            item.setIncide_taxa_servico(true);
        } else {
            item.setTaxa_servico_valor(BigDecimal.ZERO);
            item.setIncide_taxa_servico(false);
        }

        // The item joins itensComanda before registration, because registrarPedidoBalanca sends
        // the whole list.
        itensComanda.add(item);
        Pedido ped = registrarPedidoBalanca();
        if (SessaoController.parametroEmpresaLogado.getImprime_comprovante_balanca()) {
            imprimePesoBalanca(item, ped);
        }
        gridPendente.setVisible(false);
        iptPeso.setText("0.000");
        iptTotal.setText("R$ 0,00");
        System.out.println("MULTIPESAGEM" + SessaoController.parametroEmpresaLogado.getMultipesagem_comanda());
        if (!SessaoController.parametroEmpresaLogado.getMultipesagem_comanda()) {
            iptComanda.setText("");
        }

        iptComanda.requestFocus();
        iptComanda.selectAll();
        carregarHistoricoUltimosPedidos();
    }

    /**
     * A printer of tipo "1" gets a fixed-width text ticket followed by eight blank lines and a
     * paper cut. Any other tipo gets a report filled from a parameter map. Any failure shows an
     * alert and is logged.
     */
    private void imprimePesoBalanca(Pedido_item item, Pedido p) {
        try {
            if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                StringBuilder sb = new StringBuilder();
                sb.append("==========================================");
                sb.append(SessaoController.empresaLogada.getNome_fantasia()).append("\n");
                sb.append("Comanda: ").append(comanda.getNumero_mesa()).append("\n");
                sb.append("------------------------------------------");
                sb.append("Produto                     Kg    Preço   Total").append("\n");
                sb.append("------------------------------------------");
                // Columns are padded by Util.completaComEspacos to widths 25, 7, 8 and 8, matching
                // the header line above.
                sb.append(Util.completaComEspacos(item.getProduto(), 25, 'D'));
                sb.append(Util.completaComEspacos(item.getQuantidade().toString(), 7, 'E'));
                sb.append(Util.completaComEspacos(Util.formataNumero(item.getPreco()), 8, 'E'));
                sb.append(Util.completaComEspacos(Util.formataNumero(item.getTotal()), 8, 'E')).append("\n");
                sb.append("==========================================");
                sb.append(Util.completaComEspacos(Util.getDataHora(new Date()), 34, 'E'));
                for (int i = 0; i < 8; i++) {
                    sb.append("\n");
                }
                RelatorioUtil.printDestination(sb.toString(), SessaoController.impressoraPadrao.getImpressora());
                RelatorioUtil.cortarPapel(SessaoController.impressoraPadrao.getImpressora());
            } else {
                Map parametros = new HashMap();
                // The tare is read again from the produto table. Gross is rebuilt as net plus
                // tare, so 1.200 with tare 0.050 prints 1.250.
                BigDecimal tara = SessaoController.defaultDao.produtoService.CustomQueryBigdecimal("select tara_balanca from produto where id_produto = " + item.getId_produto());
                parametros.put("nomeEmpresa", SessaoController.empresaLogada.getNome_fantasia());
                parametros.put("numeroComanda", comanda.getNumero_mesa());
                parametros.put("produto", item.getProduto());
                parametros.put("bruto", item.getQuantidade().add(tara));
                parametros.put("tara", tara);
                parametros.put("liquido", item.getQuantidade());
                parametros.put("preco", item.getPreco());
                parametros.put("total", item.getTotal());
                parametros.put("total", item.getTotal());
                parametros.put("idPedido", item.getId_pedido().toString());
                parametros.put("idPedidoItem", item.getId_pedido_item().toString());
                parametros.put("dtRegistro", item.getDt_pedido());
                parametros.put("imprimeDetalhado", SessaoController.parametroEmpresaLogado.getImprime_peso_detalhado());
                RelatorioUtil.imprimirDestino(parametros, SessaoController.impressoraPadrao.getImpressora(), Impressoes.IMPRESSAO_BALANCA.getPath());
            }
        } catch (Exception e) {
            MetreMessage.dialogAlert("Erro ao imprimir a pesagem da balança!", region, iptComanda.getScene().getWindow());
            System.out.println("IS FOCUSES: " + iptComanda.isFocused());
            iptComanda.getScene().getWindow().requestFocus();
            LogUtils.error(e);
        }

    }

    /**
     * Highlights every button whose text equals produtoCorrente's description, showing its star
     * and darker color, and resets all other buttons. Two products with the same description would
     * both be highlighted.
     */
    public void mudarCorProdutoSelecionado() {
        gridProdutos.getChildren().stream().filter((n) -> (n instanceof Button)).map((n) -> (Button) n).forEach((Button b) -> {
            if (b.getText().equals(produtoCorrente.getDescricao())) {

                VBox icon = (VBox) b.getGraphic();
                HBox hicon = (HBox) icon.getChildren().get(0);
                FontAwesomeIconView star = (FontAwesomeIconView) hicon.getChildren().get(0);
                star.setVisible(true);
                b.setStyle("-fx-background-color: #186ba0");
            } else {
                VBox icon = (VBox) b.getGraphic();
                HBox hicon = (HBox) icon.getChildren().get(0);
                FontAwesomeIconView star = (FontAwesomeIconView) hicon.getChildren().get(0);
                star.setVisible(false);
                b.setStyle("-fx-background-color: #00B5FA");
            }
        });
    }

    /**
     * Works only while produtoAdicional is null. An empty field resets it first. A null dv_balanca
     * is set to "2" in the session parameters, which persists for later calls. Text that starts
     * with dv_balanca and has at least 9 characters is parsed as a scale barcode. Anything else is
     * looked up as an internal code, and exceptions show the not-found alert.
     */
    private void enterProdutoRapido() throws NumberFormatException {
        if (iptProdutoRapido.getText().isEmpty()) {
            produtoAdicional = null;
        }

        if (produtoAdicional == null) {

            if (SessaoController.parametroEmpresaLogado.getDv_balanca() == null) {
                SessaoController.parametroEmpresaLogado.setDv_balanca("2");
            }
            if (iptProdutoRapido.getText() == null) {
                consultaProdutoPorCodigo();
            } else if (iptProdutoRapido.getText().startsWith(SessaoController.parametroEmpresaLogado.getDv_balanca()) && iptProdutoRapido.getText().length() >= 9) {
                criarPedidoPorConsultaCodigoBarras();
            } else {
                try {
                    consultaProdutoPorCodigo();
                } catch (Exception e) {
                    MetreMessage.dialogAlert("Produto não encontrado!", region, iptComanda.getScene().getWindow());
                    iptProdutoRapido.selectAll();
                }
            }
        }
    }

    /**
     * A non-empty field is looked up by internal code. On a hit, the field shows the description
     * and the quantity starts at 1 with focus. On a miss, the field is cleared. An empty field
     * instead opens the product search window with this controller registered and the other
     * controller references nulled.
     */
    private void consultaProdutoPorCodigo() throws NumberFormatException {
        if (!iptProdutoRapido.getText().isEmpty()) {
            String codigo = iptProdutoRapido.getText();
            produtoAdicional = SessaoController.defaultDao.produtoDao.getByCodigoInterno(codigo);
            if (produtoAdicional == null) {
                MetreMessage.dialogAlert("Produto não encontrado!", region, iptComanda.getScene().getWindow());
                iptProdutoRapido.setText("");
            } else {
                iptProdutoRapido.setText(produtoAdicional.getDescricao());
                iptQntRapida.setText("1");
                iptQntRapida.requestFocus();
                iptQntRapida.selectAll();
            }
        } else {
            ConsultaProdutoController.novabalancaController = this;
            ConsultaProdutoController.balcaoController = null;
            ConsultaProdutoController.homeController = null;
            Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/ConsultaProdutoFXML.fxml"), iptProdutoRapido.getScene().getWindow());
            AppControllerController.consultaProdutoController.init();
        }
    }

    /**
     * Accepts a chosen product, shows its description and focuses the quantity. Unlike the code
     * lookup, it does not preset the quantity to 1.
     */
    public void setProdutoAdicional(Produto produto) {
        produtoAdicional = produto;
        iptProdutoRapido.setText(produtoAdicional.getDescricao());
        iptQntRapida.requestFocus();
    }

    /**
     * Loads the newest ten items by id_pedido_item that have balanca = 1 and situacao
     * 'Registrado'. The Mesa number is aliased into observacao, which is what colComanda displays.
     * selectFirst highlights the newest row.
     */
    public void carregarHistoricoUltimosPedidos() {
        itensHistorico.clear();
        itensHistorico.addAll(SessaoController.defaultDao.pedidoItemService.customSelect("Select m.numero_mesa observacao, pi.produto, pi.quantidade, pi.total from pedido_item pi, pedido p, mesa m "
                + " where pi.id_pedido = p.id_pedido and pi.balanca =1 and pi.situacao = 'Registrado' and m.id_mesa = p.id_mesa order by pi.id_pedido_item desc limit 10", new Pedido_item()));
        System.out.println("SIZE: " + itensHistorico.size());
        btlHistorico.setItems(itensHistorico);
        btlHistorico.getSelectionModel().selectFirst();
    }

    public void startColuns() {
        // Reads observacao because the history query stores numero_mesa under that alias.
        colComanda.setCellValueFactory((param) -> new SimpleStringProperty(param.getValue().getObservacao()));
        colProduto.setCellValueFactory((param) -> new SimpleStringProperty(param.getValue().getProduto()));
        // PropertyValueFactory finds the value through the "quantidade" property name, so renaming
        // the getter breaks this column.
        colQnt.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colTotal.setCellValueFactory((param) -> new SimpleStringProperty(OUtils.formataParaMoeda(param.getValue().getTotal())));
        carregarHistoricoUltimosPedidos();
    }

    /**
     * Splits a scale barcode. The N characters after the first form the internal code, where N is
     * quantidade_digito_codigo_balanca, and the rest holds the amount. For example, with N = 4,
     * "200120350" gives code "0012", looked up as "12", and amount text "0350". produtoAdicional
     * is set here, so the later swap of the field text to the code does not start another lookup.
     */
    public void criarPedidoPorConsultaCodigoBarras() throws NumberFormatException {
        String codBarra = iptProdutoRapido.getText();
        String codigo = codBarra.substring(1, SessaoController.parametroEmpresaLogado.getQuantidade_digito_codigo_balanca() + 1);
        Integer cod = Integer.parseInt(codigo);
        Produto produto = SessaoController.defaultDao.produtoDao.getByCodigoInterno(cod.toString());
        produtoAdicional = produto;
        Unidade und = SessaoController.defaultDao.unidadeService.getByID(produto.getId_unidade_saida(), new Unidade());
        BigDecimal quantidade = new BigDecimal(BigInteger.ZERO);
        if (und.getNome().equalsIgnoreCase("Kg")
                || und.getNome().equalsIgnoreCase("gr")
                || produto.getPermite_venda_fracionada()) {
            String qnt = codBarra.substring(SessaoController.parametroEmpresaLogado.getQuantidade_digito_codigo_balanca() + 1, codBarra.length());
            // A dot goes after the first digit, so "0350" becomes 0.350. With
            // forma_captura_balanca "0" this is the quantity. Otherwise it is read as a value:
            // 0.350 × 100 / 35.00 gives a quantity of 1.00.
            qnt = qnt.substring(0, 1) + "." + qnt.substring(1, qnt.length());
            quantidade = new BigDecimal(qnt, MathContext.DECIMAL128);
            iptProdutoRapido.setText(cod.toString());
            if (SessaoController.parametroEmpresaLogado.getForma_captura_balanca().equals("0")) {
                iptQntRapida.setText(quantidade.toString());
            } else {
                BigDecimal preco = produto.getPreco();
                quantidade = quantidade.multiply(new BigDecimal(100)).divide(preco, 2, RoundingMode.HALF_UP);
                iptQntRapida.setText(quantidade.toString());
            }

        } else {
            String qnt = codBarra.substring(SessaoController.parametroEmpresaLogado.getQuantidade_digito_codigo_balanca() + 1, codBarra.length());
            // Products sold neither by Kg or gr nor fractionally take the whole remainder as a
            // unit count, so "0350" gives 350.
            Integer qntInteiro = Integer.parseInt(qnt);
            iptQntRapida.setText(qntInteiro.toString());
            quantidade = new BigDecimal(qntInteiro);
        }
    }

    /**
     * Queues the alert with runLater, so the caller's field resets and return happen before the
     * dialog is shown.
     */
    public void MessageBalanca(String msg) {
        Platform.runLater(() -> {
            MetreMessage.dialogAlert(msg, region, iptComanda.getScene().getWindow());
        });
    }

}
