/*
 * Drives a dialog that records one or more partial payments (advances) against the current order
 * before its bill is closed. The caller fills the static pedido, mesa and
 * fechamentoContaController fields before the FXML loads. initialize then wires masks, bindings
 * and listeners, and calcularDiferencas keeps the total, received and remaining labels in step
 * with the tables. Choosing a payment form either leaves a plain add or opens the Cheque, Cliente,
 * AdministradoraCartao, RecebimentoTef, Notinha, Colaborador or RecebimentoCredito window, which
 * gets this controller through static fields. Added entries wait in the static recebimentos list
 * until confirmation prints receipts and posts each one through FechamentoContaController.Receber
 * on a background thread.
 */
package com.obdanix.controller;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Administradora;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Cheque;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Contas_receber;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Resultado;
import com.obdanix.components.RecebimentoItemComponentController;
import com.obdanix.controller.recebimento.AdministradoraCartaoController;
import com.obdanix.controller.recebimento.ChequeController;
import com.obdanix.controller.recebimento.ColaboradorController;
import com.obdanix.controller.recebimento.NotinhaController;
import com.obdanix.controller.recebimento.RecebimentoCreditoController;
import com.obdanix.controller.recebimento.RecebimentoTEFController;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.view.AdiantamentoView;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.WindowEvent;

/**
 * Most state is static, so it is shared with the child windows and survives between openings of
 * the dialog. Each opening therefore runs init, which clears the pending list and renews the
 * objects that adicionar reads.
 */
public class AdiantamentoController implements Initializable {

    public static RecebimentoItemComponentController recebimentoItemController;
    /**
     * Set by the window that opened this dialog, if any. On confirmation its sair is called and
     * the field is cleared, so that window closes together with this one.
     */
    public static RecebimentoItemController RecebimentoItemController;
    public static AdiantamentoController adiantamentoService;
    /**
     * Must be set before the FXML loads, because init calls calcularDiferencas, which reads
     * pedido.getTotal_pedido right away.
     */
    public static Pedido pedido;
    public static Mesa mesa;
    /**
     * Pending advances not yet posted. adicionar appends to it, init clears it, and
     * confirmarAdiantamento copies it before handing it to the background thread.
     */
    public static ObservableList<Pedido_recebimento> recebimentos = FXCollections.observableArrayList();
    public static ObservableList<Pedido_recebimento> recebidos = FXCollections.observableArrayList();
    /**
     * Must be set before loading, since initialize immediately shows its region. The region is
     * hidden again when the window closes, on sair, or when the confirmation thread ends.
     */
    public static FechamentoContaController fechamentoContaController;
    /**
     * Each of these six objects is replaced by a fresh instance in init. adicionar reads them but
     * never resets them.
     */
    public static Bandeira bandeira;
    public static Administradora administradora;
    public static Cheque cheque;
    public static Administradora_tipo at;
    public static Contas_receber cr;
    /**
     * One-shot link to an accounts-receivable id. The next adicionar() attaches it to its record
     * and then sets it back to null.
     */
    public static Integer id_conta_receber;
    public static Resultado resultado;
    public static Adiantamento adiantamento;
    public static Cliente cliente;
    /**
     * Form kept by the "N" branch of selecionaForma while the client window is open, so that
     * abreJanelaNotinha can pass it on later.
     */
    public static Forma_quitacao fqSelecionada;

    @FXML
    public TableView<Pedido_recebimento> tblAdiantamentos;
    @FXML
    public TableColumn<Pedido_recebimento, String> colValorAdiantamentos;
    @FXML
    public TableColumn<Pedido_recebimento, String> colFormaAdiantamentos;
    @FXML
    public TableColumn<Pedido_recebimento, String> colClienteAdiantamentos;
    @FXML
    public TableColumn<Pedido_recebimento, Button> colAcaoAdiantamentos;
    @FXML
    public Label lblValorRestante;
    @FXML
    public Label lblTicketMedio;
    @FXML
    public Label lblNumeroPessoas;
    @FXML
    public TextField iptValorAdiantado;
    @FXML
    public ComboBox<Forma_quitacao> cbFormaRecebimento;
    @FXML
    public TextArea iptObservacao;
    @FXML
    public Label lblValorRecebido;
    @FXML
    public TextField iptNome;
    @FXML
    public Button btnAdd;
    @FXML
    public GridPane gridComands;
    @FXML
    public Label lblTotalPedido;
    /**
     * Holds earlier receipts of the order. Only rows whose status equals "Recebido" count toward
     * the received and remaining amounts.
     */
    @FXML
    public TableView<Pedido_recebimento> tblFeitos;
    @FXML
    public TableColumn<Pedido_recebimento, String> colFeitosValor;
    @FXML
    public TableColumn<Pedido_recebimento, String> colFeitosForma;
    @FXML
    public TableColumn<Pedido_recebimento, String> colFeitosCliente;
    @FXML
    public TableColumn<Pedido_recebimento, String> colFeitosData;
    @FXML
    public TextField iptValorEntregue;
    /**
     * Shows the delivered amount minus the advance amount. For example, delivered "50,00" and
     * advance "32,50" give 50.00 − 32.50 = "17.50".
     */
    @FXML
    public TextField iptValorTroco;
    @FXML
    public TableColumn<Pedido_recebimento, Button> colButton2;
    @FXML
    private Button btnConfirarAdiantamento;

    /**
     * Last parsed advance amount, shared by the text listener and selecionaForma. When the field
     * is empty the listener keeps the previous value.
     */
    BigDecimal valor = new BigDecimal(BigInteger.ZERO);

    @Override
    public void initialize(URL url, ResourceBundle rb) {   
        // This runs before anything else, so fechamentoContaController must already be set, or
        // initialize fails here.
        fechamentoContaController.region.setVisible(true);
              System.out.println("ONE");
        // Registers this instance so the session can reach the open dialog.
        SessaoController.adiantamentoController = this;
        init();
        // The scene and window are not attached yet while initialize runs, so the close handler is
        // installed on the next pulse. setImplicitExit(false) keeps the JavaFX runtime alive when
        // this window closes.
        Platform.runLater(() -> {
            Platform.setImplicitExit(false);
            // Closing with the window button skips sair, so this handler hides the region the same
            // way.
            iptNome.getScene().getWindow().setOnCloseRequest((WindowEvent event) -> {
                System.out.println("OOOOOOOOO");

                fechamentoContaController.region.setVisible(false);
            });
        });

    }

    /**
     * Fills the amount fields with the value truncated to two places, for example 12.349 becomes
     * "12.34", and sets change to zero. This makes delivered equal to advanced.
     */
    public void loadDatas(BigDecimal valor, String nome) {
        System.out.println("valor.toString()" + valor.toString());
        iptValorEntregue.setText(valor.setScale(2, RoundingMode.DOWN).toString());
        iptValorAdiantado.setText(valor.setScale(2, RoundingMode.DOWN).toString());
        iptValorTroco.setText(BigDecimal.ZERO.toString());
        iptNome.setText(nome);
    }

    /**
     * Order matters. The view and the masks are set up first. The static list is cleared before
     * calcularDiferencas, so leftovers from a previous opening do not count. Listeners are
     * attached last, so this setup does not trigger them.
     */
    public void init() {
        new AdiantamentoView(this);
        MaskFieldUtil.monetaryField(iptValorAdiantado);
        MaskFieldUtil.monetaryField(iptValorEntregue);
        MaskFieldUtil.monetaryField(iptValorTroco);

        // recebimentos is static, so entries from an earlier opening stay in it until this line.
        recebimentos.clear();
        calcularDiferencas();

        bandeira = new Bandeira();
        administradora = new Administradora();
        cheque = new Cheque();
        at = new Administradora_tipo();
        cr = new Contas_receber();
        resultado = new Resultado();
        listeners();

        tblAdiantamentos.getItems().addListener(new ListChangeListener<Pedido_recebimento>() {

            @Override
            public void onChanged(ListChangeListener.Change<? extends Pedido_recebimento> c) {
                // Only the first sub-change is examined. Any batch that adds items enables
                // confirmation, and one that only removes items disables it once the table is empty.
                if (c.next()) {
                    if (c.getAddedSize() > 0) {
                        btnConfirarAdiantamento.setDisable(false);
                    } else {
                        btnConfirarAdiantamento.setDisable(c.getList().isEmpty());
                    }
                }

            }
        });
    }

    /**
     * The two unbind calls release the property bindings made in listeners(). Of the two removal
     * methods, only this one unbinds cbFormaRecebimento.
     */
    public void removerListeners() {
        cbFormaRecebimento.disableProperty().unbind();
        iptValorAdiantado.textProperty().removeListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (newValue.isEmpty() || newValue == null || newValue.equals("")) {
                newValue = "0,00";
            }

            if (newValue.length() > 3) {
                // Money text is normalised by stripping spaces, "R$" and "$", dropping thousand
                // dots and turning the decimal comma into a dot. For example, "R$ 1.234,56"
                // becomes "1234.56" before BigDecimal parses it.
                BigDecimal valorRestante = new BigDecimal(lblValorRestante.getText().replace(" ", "").replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", "."));
                if (iptValorAdiantado.getText() != null && !iptValorAdiantado.getText().isEmpty() && iptValorAdiantado.getText().length() > 0) {
                    valor = new BigDecimal(iptValorAdiantado.getText().replace(" ", "").replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", "."));
                }

                if (valor.doubleValue() > valorRestante.doubleValue()) {
                    String valorRest = valorRestante.toString().replace(" ", "").replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", ".");
                    iptValorAdiantado.setText(valorRest);
                }
                BigDecimal valorRecebido = recebidos.stream().map(m -> m.getValor_recebido()).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal valorRecebidoPedido = tblFeitos.getItems().stream()
                        .filter(p -> p.getStatus().equals("Recebido"))
                        .map(m -> m.getValor_recebido()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                lblValorRecebido.setText(OUtils.formataParaMoeda(valorRecebido.add(valor).add(valorRecebidoPedido)));
            }
        });

        btnAdd.disableProperty().unbind();
        iptValorAdiantado.focusedProperty().removeListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue) {
                iptValorEntregue.selectAll();
                iptValorAdiantado.requestFocus();
            }
        });

        iptValorEntregue.textProperty().removeListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (!iptValorAdiantado.getText().isEmpty()) {
                BigDecimal valorAdiantar = new BigDecimal(iptValorAdiantado.getText().replace(".", "").replace(",", "."));

                if (newValue != null) {
                    BigDecimal valorEntregue = new BigDecimal(newValue.replace(".", "").replace(",", "."));
                    BigDecimal troco = valorEntregue.subtract(valorAdiantar);
                    iptValorTroco.setText(troco.toString());
                }
            }
        });

        iptValorEntregue.focusedProperty().removeListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (oldValue && !iptValorEntregue.getText().isEmpty()) {
                BigDecimal bd = OUtils.moneyToBigDecimal(iptValorEntregue);

                BigDecimal bd1 = OUtils.moneyToBigDecimal(iptValorAdiantado);
                if (bd.doubleValue() >= bd1.doubleValue()) {
                    iptNome.requestFocus();
                } else {
                    Mensagem.mesagemAlerta("O Valor Entregue Não Pode Ser Menor do Que o Valor Adiantado!", cbFormaRecebimento.getScene().getWindow());
                    iptValorEntregue.requestFocus();
                    iptValorEntregue.selectAll();
                }
            }
        });

        cbFormaRecebimento.focusedProperty().removeListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue) {
                cbFormaRecebimento.show();
            }
        });
    }

    /**
     * Both bindings follow the amount field. The form combo stays disabled while the amount is
     * empty, and btnAdd also stays disabled until a form is chosen.
     */
    public void listeners() {
        cbFormaRecebimento.disableProperty().bind(Bindings.isEmpty(iptValorAdiantado.textProperty()));
        btnAdd.disableProperty().bind(Bindings.isEmpty(iptValorAdiantado.textProperty()).or(Bindings.isNull(cbFormaRecebimento.valueProperty())));
        // Empty input is treated as "0,00". Text of three characters or fewer is ignored.
        // Otherwise the typed amount is parsed into the valor field and compared with the
        // remaining label.
        iptValorAdiantado.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (newValue.isEmpty() || newValue == null || newValue.equals("")) {
                newValue = "0,00";
            }

            if (newValue.length() > 3) {
                BigDecimal valorRestante = new BigDecimal(lblValorRestante.getText().replace(" ", "").replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", "."));
                if (iptValorAdiantado.getText() != null && !iptValorAdiantado.getText().isEmpty() && iptValorAdiantado.getText().length() > 0) {
                    valor = new BigDecimal(iptValorAdiantado.getText().replace(" ", "").replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", "."));
                }

                // When the typed amount is larger than what is left of the order, the field text
                // is rewritten from the remaining value. Because setText fires this listener
                // again, the rewritten text goes through the same check.
                if (valor.doubleValue() > valorRestante.doubleValue()) {
                    String valorRest = valorRestante.toString().replace(" ", "").replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", ".");
                    iptValorAdiantado.setText(valorRest);
                }

            }
        });

        // Gaining focus on the advance field selects all text in the delivered field and keeps
        // focus on the advance field.
        iptValorAdiantado.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue) {
                iptValorEntregue.selectAll();
                iptValorAdiantado.requestFocus();
            }
        });

        // Recomputes change on every edit of the delivered amount. Both fields are parsed by
        // dropping dots and turning commas into dots, so "1.050,00" minus "1.000,00" gives
        // "50.00".
        iptValorEntregue.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (!iptValorAdiantado.getText().isEmpty()) {
                BigDecimal valorAdiantar = new BigDecimal(iptValorAdiantado.getText().replace(".", "").replace(",", "."));

                if (newValue != null) {
                    BigDecimal valorEntregue = new BigDecimal(newValue.replace(".", "").replace(",", "."));
                    BigDecimal troco = valorEntregue.subtract(valorAdiantar);
                    iptValorTroco.setText(troco.toString());
                }
            }
        });

        // oldValue true means the field is losing focus. Focus moves on to the name only if
        // delivered ≥ advanced. Otherwise an alert is shown and focus returns to the delivered
        // field with its text selected.
        iptValorEntregue.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (oldValue && !iptValorEntregue.getText().isEmpty()) {
                BigDecimal bd = OUtils.moneyToBigDecimal(iptValorEntregue);

                BigDecimal bd1 = OUtils.moneyToBigDecimal(iptValorAdiantado);
                if (bd.doubleValue() >= bd1.doubleValue()) {
                    iptNome.requestFocus();
                } else {
                    Mensagem.mesagemAlerta("O Valor Entregue Não Pode Ser Menor do Que o Valor Adiantado!", cbFormaRecebimento.getScene().getWindow());
                    iptValorEntregue.requestFocus();
                    iptValorEntregue.selectAll();
                }
            }
        });

        // Opens the form list as soon as the combo is focused, so keyboard users can pick a form
        // without clicking.
        cbFormaRecebimento.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue) {
                cbFormaRecebimento.show();
            }
        });
    }

    /**
     * Clears the amount as well as the form, name and observation. limpar below keeps the amount.
     */
    @FXML
    private void limparDados(ActionEvent event) {
        iptValorAdiantado.setText("");
        cbFormaRecebimento.getSelectionModel().select(null);
        iptNome.setText("");
        iptObservacao.setText("");
        iptValorAdiantado.requestFocus();
    }

    public void limpar() {
        cbFormaRecebimento.getSelectionModel().select(null);
        iptNome.setText("");
        iptObservacao.setText("");
        iptValorAdiantado.requestFocus();
    }

    @FXML
    private void selecionaForma(ActionEvent event) {
        selecionaForma();
    }

    /**
     * Does nothing until a form is chosen. A non-positive amount resets the field to "0,01" and
     * clears the form, which re-disables btnAdd through its binding. A positive amount routes on
     * the form's code. For "D" and unknown codes nothing opens, and the entry is added through
     * btnAdd.
     */
    public void selecionaForma() {
        if (cbFormaRecebimento.getValue() != null) {
            valor = OUtils.moneyToBigDecimal(iptValorAdiantado);

            if (valor.doubleValue() > 0) {
                Forma_quitacao formaSelecionada = cbFormaRecebimento.getValue();
                switch (formaSelecionada.getForma()) {
                    case "D":

                        break;
                    // If the order's client is named exactly "CONSUMIDOR FINAL", the client window
                    // opens first with type "2" and situacao "2". Otherwise the cheque window
                    // opens directly. The cheque amount is the parsed value for both valor and
                    // valorPedido.
                    case "CH":
                        ChequeController.pedido = pedido;
                        ChequeController.valor = valor;
                        ChequeController.valorPedido = valor;
                        ChequeController.forma = formaSelecionada;
                        ChequeController.adiantamentoController = this;

                        if (SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente()).getNome().equals("CONSUMIDOR FINAL")) {
                            fechamentoContaController.situacao = "2";
                            ClienteController.type = "2";
                            ClienteController.adiantamentoController = this;
                            ClienteController.fechamentoContaController = fechamentoContaController;
                            Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ClienteFXML.fxml"), iptNome.getScene().getWindow());
                        } else {
                            ChequeController.adiantamentoController = this;
                            Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ChequeFXML.fxml"), iptNome.getScene().getWindow());
                        }
                        break;

                    case "CC":
                    case "CD":
                        // TEF is used only when a TEF object exists, the system type is
                        // "Produção", the network answers and the TEF config says it is active.
                        // The break inside this block skips the card-administrator path below.
                        if (SessaoController.tef != null && SessaoController.tipoSistema.equals("Produção") && OUtils.netIsAvailable()
                                && SessaoController.iniTef.get("Configuracao", "ativo", Boolean.class)) {
                            RecebimentoTEFController.ac = this;
                            RecebimentoTEFController.fc = fechamentoContaController;
                            RecebimentoTEFController.forma = formaSelecionada;
                            RecebimentoTEFController.pedido = pedido;
                            RecebimentoTEFController.mesa = mesa;
                            Modulo.novaJanelaAnchor(getClass().getResource("/fxml/RecebimentoTefFXML.fxml"), iptValorAdiantado.getScene().getWindow());
                            break;
                        }

                        AdministradoraCartaoController.forma = formaSelecionada;
                        AdministradoraCartaoController.mesa = mesa;
                        AdministradoraCartaoController.pedido = pedido;
                        AdministradoraCartaoController.adiantamentoController = this;
                        // Re-parses the field text instead of reusing valor. Both come from the
                        // same field, so the amounts match.
                        AdministradoraCartaoController.valor = new BigDecimal(iptValorAdiantado.getText().replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", "."));
                        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/AdministradoraCartaoFXML.fxml"), iptNome.getScene().getWindow());

                        break;
                    case "N":
                        // Same client check as the "CH" branch, with type "3". The chosen form is
                        // parked in fqSelecionada so abreJanelaNotinha can open the note window
                        // once a client has been picked.
                        if (SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente()).getNome().equals("CONSUMIDOR FINAL")) {
                            fqSelecionada = formaSelecionada;
                            ClienteController.type = "3";
                            ClienteController.adiantamentoController = this;
                            ClienteController.fechamentoContaController = fechamentoContaController;
                            Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ClienteFXML.fxml"), iptNome.getScene().getWindow());

                        } else {
                            NotinhaController.valor = new BigDecimal(iptValorAdiantado.getText().replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", "."));
                            NotinhaController.adiantamentoController = this;
                            NotinhaController.forma = formaSelecionada;
                            NotinhaController.pedido = pedido;
                            Modulo.novaJanelaAnchor(getClass().getResource("/fxml/NotinhaFXML.fxml"), iptNome.getScene().getWindow());
                        }
                        break;

                    case "V":
                        ColaboradorController.adiantamentoController = this;
                        ColaboradorController.valor = new BigDecimal(iptValorAdiantado.getText().replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", "."));
                        ColaboradorController.forma = formaSelecionada;
                        ColaboradorController.pedido = pedido;
                        ColaboradorController.mesa = mesa;
                        ColaboradorController.fechamentoContaController = fechamentoContaController;
                        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ColaboradorFXML.fxml"), iptNome.getScene().getWindow());
                        break;

                    // The credit window receives the already parsed valor together with the order,
                    // table and form.
                    case "CR":
                        RecebimentoCreditoController.adiantamentoController = this;
                        RecebimentoCreditoController.pedido = pedido;
                        RecebimentoCreditoController.mesa = mesa;
                        RecebimentoCreditoController.valor = valor;
                        RecebimentoCreditoController.forma_quitacao = formaSelecionada;
                        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/RecebimentoCreditoFXML.fxml"), iptNome.getScene().getWindow());
                        break;
                    default:
                        break;
                }
            } else {

                Mensagem.mesagemAlerta("O Valor Recebido tem que ser maior do que 0", iptNome.getScene().getWindow());
                iptValorAdiantado.setText("0,01");
                iptValorAdiantado.requestFocus();

                cbFormaRecebimento.getSelectionModel().select(null);

            }
        }
    }

    /**
     * Opens the note window using the form saved by the "N" branch of selecionaForma and the
     * current amount text. It calls the three-argument variant of novaJanelaAnchor with null.
     */
    public void abreJanelaNotinha() {
        NotinhaController.valor = new BigDecimal(iptValorAdiantado.getText().replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", "."));
        NotinhaController.adiantamentoController = this;
        NotinhaController.forma = fqSelecionada;
        NotinhaController.pedido = pedido;
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/NotinhaFXML.fxml"), iptNome.getScene().getWindow(), null);

    }

    /**
     * Sets only the controller reference before opening the note window. Amount, form and order
     * are not assigned here, unlike in abreJanelaNotinha.
     */
    public void carregarDadosParaCliente(Cliente cliente) {
        NotinhaController.adiantamentoController = this;
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/NotinhaFXML.fxml"), lblNumeroPessoas.getScene().getWindow());

    }

    @FXML
    public void adicionar(ActionEvent event) {
        adicionar();
    }

    public void adicionar() {
        // Collects the current field values and the shared bandeira, administradora, at, cr,
        // cheque and resultado objects into one pending record. The last three are stored as JSON.
        // The combo must hold a form, or getId_forma_quitacao throws. The button path guarantees
        // this through the btnAdd binding, and the ENTER path checks it before calling.
        Pedido_recebimento pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                new BigDecimal(iptValorAdiantado.getText().replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", ".")),
                iptNome.getText(), iptObservacao.getText(), (cbFormaRecebimento.getValue()).getId_forma_quitacao(), bandeira.getId_bandeira(),
                administradora.getId_administradora(), null, SessaoController.empresaLogada.getId_empresa(), at.getId_administradora_tipo(),
                null, pedido.getId_cliente(),OUtils.gson.toJson(cr),OUtils.gson.toJson(cheque),OUtils.gson.toJson(resultado));
        
        // Consumes the pending receivable link, so it is attached to this entry only and not to
        // the next one.
        if(id_conta_receber != null) {
            pr.setId_contas_receber(id_conta_receber);
            id_conta_receber = null;
        }
        // Recalculation runs before the fields are reset, so the remaining label used just below
        // already subtracts this entry.
        recebimentos.add(pr);
        calcularDiferencas();
        cbFormaRecebimento.getSelectionModel().select(null);

        try {
            iptNome.setText("");
            iptObservacao.setText("");
            // Prefills the next entry with the new remaining amount. For example, if 100,00 is
            // owed and 80,00 was just added, "R$ 20,00" becomes "20,00".
            iptValorAdiantado.setText(lblValorRestante.getText().replace("R$ ", ""));
            iptNome.setText("");
            iptObservacao.setText("");
        } catch (Exception e) {
            LogUtils.info("Erro ao tentar limpar os campos! ");
            LogUtils.error(e);
        }

        iptValorAdiantado.requestFocus();

    }

    /**
     * Adds a record built elsewhere, for example by a child window. Unlike adicionar(), it leaves
     * the amount field empty instead of prefilling the remaining value.
     */
    public void adicionar(Pedido_recebimento pr) {
        recebimentos.add(pr);
        calcularDiferencas();
        try {
            iptValorAdiantado.setText("");
        } catch (Exception e) {
            LogUtils.info("Erro ao adicionar pedido recebimento!");
            LogUtils.error(e);
        }
        cbFormaRecebimento.getSelectionModel().select(null);
        iptNome.setText("");
        iptObservacao.setText("");
        iptValorAdiantado.requestFocus();

    }

    /**
     * Received is the sum of the advances table plus the earlier receipts with status "Recebido".
     * Remaining is the order total minus received. For example, total 100,00 with 30,00 advanced
     * and 20,00 received gives "R$ 50,00". The command grid locks when remaining formats exactly
     * as "R$ 0,00".
     */
    public void calcularDiferencas() {

        BigDecimal valorAdiantado = new BigDecimal(BigInteger.ZERO);
        for (Pedido_recebimento pr : recebimentos) {
            valorAdiantado = valorAdiantado.add(pr.getValor_recebido());
        }

        lblTotalPedido.setText(OUtils.formataParaMoeda(pedido.getTotal_pedido()));

        // This check reads the label before it is refreshed. The matching check after the update
        // decides the final state.
        if (lblValorRestante.getText().equals("R$ 0,00")) {
            gridComands.setDisable(true);
        } else {
            gridComands.setDisable(false);
        }
        BigDecimal valorRecebido = tblAdiantamentos.getItems().stream().map(m -> m.getValor_recebido()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal valorRecebidoFeitos = tblFeitos.getItems().stream()
                .filter(p -> p.getStatus().equals("Recebido"))
                .map(m -> m.getValor_recebido()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        lblValorRecebido.setText(OUtils.formataParaMoeda(valorRecebido.add(valorRecebidoFeitos)));
        lblValorRestante.setText(OUtils.formataParaMoeda(pedido.getTotal_pedido().subtract(valorRecebido.add(valorRecebidoFeitos))));

        if (lblValorRestante.getText().equals("R$ 0,00")) {
            gridComands.setDisable(true);
        } else {
            gridComands.setDisable(false);
        }

    }

    /**
     * Unbinds, hides the closing screen's region and closes the window. Pending entries stay in
     * the static list until the next init clears them.
     */
    @FXML
    private void sair(ActionEvent event) {

        removeListerners();
        fechamentoContaController.region.setVisible(false);
        Modulo.fecharJanela(iptNome.getScene());
    }

    @FXML
    private void confirmarAdiantamento(ActionEvent event) {
        // Disabled at once so a second click cannot post the same entries twice while this handler
        // runs.
        btnConfirarAdiantamento.setDisable(true);
        Modulo.fecharJanela(iptNome.getScene());
        if (RecebimentoItemController != null) {
            RecebimentoItemController.sair(new ActionEvent());
            RecebimentoItemController = null;
        }

        // Prints an advance receipt per entry only when SessaoController.ecf is null. The printing
        // happens synchronously, before posting starts.
        for (Pedido_recebimento pr : recebimentos) {
            if (SessaoController.ecf == null) {  
                imprimeRelatorioAdiantamento(pr);
            }       
        }

        // As in the other receipt dialogs, the receipts run off the JavaFX thread: the NFC-e of the
        // last one may ask the consumer's name/CPF over the closing screen and waits for the answer.
        FechamentoContaController fc = fechamentoContaController;
        // The list and the controller are copied into locals. The static fields may be reset by a
        // new opening of the dialog while the thread is still posting.
        List<Pedido_recebimento> aReceber = new ArrayList<>(recebimentos);
        FechamentoContaController.threadLoading = new Thread(() -> {
        for (Pedido_recebimento pr : aReceber) {
            System.out.println("Adiantamento5: " + pr.getAdiantamento_json());
            Adiantamento ad = null;
            if(pr.getAdiantamento_json() != null) ad = OUtils.gson.fromJson(pr.getAdiantamento_json(),Adiantamento.class); 
            
            // Reset before each entry, so a receivable id from one entry never carries into the
            // next Receber call.
            FechamentoContaController.id_contas_receber = null;
            if(pr.getId_contas_receber() != null) FechamentoContaController.id_contas_receber = pr.getId_contas_receber();
            // Each entry is posted as "Parcial" with zero change. Ids stored in the record are
            // reloaded through the DAO services, and cheque and receivable data are rebuilt from
            // the JSON saved by adicionar.
            fc.Receber(mesa, pedido, SessaoController.defaultDao.formasQuitacaoService.getByID(pr.getId_forma_quitacao(), new Forma_quitacao())
                    , pr.getValor_recebido(),BigDecimal.ZERO, pr.getObservacao(), pr.getNome_cliente(), SessaoController.defaultDao.clienteService.getByID(pr.getId_cliente(), new Cliente()),
                    SessaoController.defaultDao.bandeiraService.getByID(pr.getId_bandeira(), new Bandeira()),
                    SessaoController.defaultDao.administradoraService.getByID(pr.getId_administradora(), new Administradora()),
                    OUtils.gson.fromJson(pr.getCheque_json(), Cheque.class),
                    SessaoController.defaultDao.administradoraTipoService.getByID(pr.getId_administradora_tipo(), new Administradora_tipo()), 
                    OUtils.gson.fromJson(pr.getContas_receber_json(), Contas_receber.class), 
                    ad, "Parcial",null);

        }
        // Receber runs off the JavaFX thread, so the region is hidden through runLater once every
        // entry has been posted.
        Platform.runLater(() -> fc.region.setVisible(false));
        });
        // Daemon, so a posting still running does not keep the JVM alive on exit.
        FechamentoContaController.threadLoading.setDaemon(true);
        FechamentoContaController.threadLoading.start();
        removeListerners();
        btnConfirarAdiantamento.setDisable(false);
    }

    /**
     * ENTER opens the form list, and TAB jumps to the name field.
     */
    @FXML
    private void confirmarForma(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            cbFormaRecebimento.show();
        } else if (event.getCode() == KeyCode.TAB) {
            iptNome.requestFocus();
        }
    }

    /**
     * ENTER moves focus to the observation area.
     */
    private void toObservacao(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            iptObservacao.requestFocus();
        }
    }

    @FXML
    private void confirmarAdicao(KeyEvent event) {
        // The ENTER path checks that a form is chosen before adding, which takes the place of
        // btnAdd's binding.
        if (event.getCode() == KeyCode.ENTER && cbFormaRecebimento.getValue() != null) {
            adicionar();
        }
    }

    /**
     * Asks for an amount in a dialog and writes it back formatted as currency. The text listener
     * then applies its cap against the remaining amount.
     */
    @FXML
    private void abreDialogValor(ActionEvent event) {
        BigDecimal valor = Mensagem.mensagemInformacaoMoney("Informe o valor!", iptNome.getScene());

        iptValorAdiantado.setText(OUtils.formataParaMoeda(valor));
    }

    @FXML
    private void selecionarValorEntregue(MouseEvent event) {
        iptValorEntregue.selectAll();
    }

    /**
     * On ENTER it compares delivered with advanced. Unlike the focus-loss listener, it moves on to
     * the name field even after the alert. The focus request is deferred so it happens after the
     * key event is handled.
     */
    @FXML
    private void SelecionarValor(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            if (iptValorEntregue.getText() != null) {
                BigDecimal bd = OUtils.moneyToBigDecimal(iptValorEntregue);

                BigDecimal bd1 = OUtils.moneyToBigDecimal(iptValorAdiantado);
                if (bd.doubleValue() >= bd1.doubleValue()) {
                    Platform.runLater(() -> iptNome.requestFocus());
                } else {
                    Mensagem.mensagemAlerta("O Valor Entregue Não Pode Ser Menor do Que o Valor Adiantado!");
                    Platform.runLater(() -> iptNome.requestFocus());
                }
            }

        }
    }

    /**
     * ENTER or TAB copies the advance into the delivered field, so the change becomes zero, then
     * moves there. Selecting all is deferred so it happens after the focus change.
     */
    @FXML
    private void toEntregue(KeyEvent event) throws InterruptedException {
        if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {

            iptValorEntregue.setText(iptValorAdiantado.getText());
            iptValorEntregue.requestFocus();
            Platform.runLater(() -> iptValorEntregue.selectAll());

        }
    }

    /**
     * Called on exit and after confirmation. Only btnAdd is unbound here, while cbFormaRecebimento
     * keeps its binding.
     */
    public void removeListerners() {
        iptValorAdiantado.textProperty().removeListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (newValue.isEmpty() || newValue == null || newValue.equals("")) {
                newValue = "0,00";
            }

            if (newValue.length() > 3) {
                BigDecimal valorRestante = new BigDecimal(lblValorRestante.getText().replace(" ", "").replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", "."));
                if (iptValorAdiantado.getText() != null && !iptValorAdiantado.getText().isEmpty() && iptValorAdiantado.getText().length() > 0) {
                    valor = new BigDecimal(iptValorAdiantado.getText().replace(" ", "").replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", "."));
                }

                if (valor.doubleValue() > valorRestante.doubleValue()) {
                    String valorRest = valorRestante.toString().replace(" ", "").replace("R$", "").replace("$", "").replace("$ ", "").replace(".", "").replace(",", ".");
                    iptValorAdiantado.setText(valorRest);
                }
                BigDecimal valorRecebido = recebidos.stream().map(m -> m.getValor_recebido()).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal valorRecebidoPedido = tblFeitos.getItems().stream()
                        .filter(p -> p.getStatus().equals("Recebido"))
                        .map(m -> m.getValor_recebido()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                lblValorRecebido.setText(OUtils.formataParaMoeda(valorRecebido.add(valor).add(valorRecebidoPedido)));
            }
        });

        btnAdd.disableProperty().unbind();
        iptValorAdiantado.focusedProperty().removeListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue) {
                iptValorEntregue.selectAll();
                iptValorAdiantado.requestFocus();
            }
        });

        iptValorEntregue.textProperty().removeListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (!iptValorAdiantado.getText().isEmpty()) {
                BigDecimal valorAdiantar = new BigDecimal(iptValorAdiantado.getText().replace(".", "").replace(",", "."));

                if (newValue != null) {
                    BigDecimal valorEntregue = new BigDecimal(newValue.replace(".", "").replace(",", "."));
                    BigDecimal troco = valorEntregue.subtract(valorAdiantar);
                    iptValorTroco.setText(troco.toString());
                }
            }
        });

        iptValorEntregue.focusedProperty().removeListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (oldValue && !iptValorEntregue.getText().isEmpty()) {
                BigDecimal bd = OUtils.moneyToBigDecimal(iptValorEntregue);

                BigDecimal bd1 = OUtils.moneyToBigDecimal(iptValorAdiantado);
                if (bd.doubleValue() >= bd1.doubleValue()) {
                    iptNome.requestFocus();
                } else {
                    Mensagem.mesagemAlerta("O Valor Entregue Não Pode Ser Menor do Que o Valor Adiantado!", cbFormaRecebimento.getScene().getWindow());
                    iptValorEntregue.requestFocus();
                    iptValorEntregue.selectAll();
                }
            }
        });

        cbFormaRecebimento.focusedProperty().removeListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue) {
                cbFormaRecebimento.show();
            }
        });

    }
    
      /**
       * Fills the COMPROVANTE_ADIANTAMENTO report with the client name, receipt date and time,
       * formatted value and the table number, then sends it to the default printer. The table
       * number is read by a query that finds the order's table within the logged-in company. A
       * missing report file only prints a console message, and other errors are logged, so a
       * failed print never stops the confirmation.
       */
      private void imprimeRelatorioAdiantamento(Pedido_recebimento pr) {
        try {
            Map parametros = new HashMap();
            parametros.put("nome", pr.getNome_cliente());
            parametros.put("dataHora", Util.getDataHora(pr.getDt_recebimento()));
            parametros.put("valor", OUtils.formatToMoney(pr.getValor_recebido()));
            parametros.put("conta", SessaoController.defaultDao.mesaService.CustomQueryString("select numero_mesa from mesa m where m.id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and m.id_mesa = (select id_mesa from pedido where id_pedido = " + pr.getId_pedido() + ")"));
            RelatorioUtil.imprimirDestino(parametros, SessaoController.impressoraPadrao.getImpressora(), "COMPROVANTE_ADIANTAMENTO");
        } catch (FileNotFoundException e) {
            System.err.println("COMPROVANTE_ADIANTAMENTO não se encontra na pasta de comprovantes!");
        } catch (Exception e) {
            LogUtils.error(e);
        }

    }

}
