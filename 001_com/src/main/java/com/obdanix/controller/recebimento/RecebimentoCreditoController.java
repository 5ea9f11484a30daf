/*
 * Lets the operator pick a client and record a credit payment against the current order, or hand
 * off to the advance screen. Callers fill the static fields (order, table, amount, payment form
 * and one of the two parent controllers) before the window opens. For an order, confirmar assigns
 * the client, saves the order and runs the receipt on a background thread through the
 * closing-account controller; for an advance it delegates to that controller instead. sairTopo
 * clears the hand-off state and closes the window, and closing the window by its frame also clears
 * the in-progress receipt flag.
 */
package com.obdanix.controller.recebimento;

import com.jfoenix.controls.JFXTextField;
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
import com.obdanix.controller.AdiantamentoController;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Modulo;
import com.obdanix.view.RecebimentoCreditoView;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class RecebimentoCreditoController implements Initializable {

    /**
     * Static hand-off from the opening screen, read by confirmar; sairTopo resets all of these
     * except fechamentoContaController, so they must be set again before each opening.
     */
    public static Pedido pedido;
    public static Mesa mesa;
    public static BigDecimal valor;
    public static FechamentoContaController fechamentoContaController;
    public static AdiantamentoController adiantamentoController;
    public static Forma_quitacao forma_quitacao;

    /**
     * Starts as an empty Cliente in initialize; confirmar falls back to the table selection only
     * when this is null.
     */
    public Cliente cliente;
    @FXML
    public Button btnConfirmar;
    @FXML
    public JFXTextField iptFiltro;
    @FXML
    public TableView<Cliente> tblClientes;
    @FXML
    public TableColumn<Cliente, Integer> colCodigo;
    @FXML
    public TableColumn<Cliente, String> colNome;
    @FXML
    public TableColumn<Cliente, String> colCPF;
    @FXML
    public TableColumn<Cliente, BigDecimal> colCredito;
    @FXML
    public Text txtTotal;
    @FXML
    public JFXTextField iptCliente;
    @FXML
    public JFXTextField iptCreditoAtual;
    @FXML
    public JFXTextField iptCreditoApos;

    @Override
    public void initialize(URL url, ResourceBundle rb
    ) {
        cliente = new Cliente();
        new RecebimentoCreditoView(this);
        // Deferred to a later FX pulse because the scene and its window are not attached yet while
        // initialize runs.
        Platform.runLater(() -> {
            Stage stage = (Stage) iptCliente.getScene().getWindow();
            // Closing the window cancels the receipt in progress
            stage.setOnCloseRequest((event) -> {
                System.out.println("REQUERIU O FECHAMENTO");
                if (fechamentoContaController != null) {
                    FechamentoContaController.recebimentoEmAndamento = false;
                }
            });
        });

    }

    @FXML
    private void confirmar(ActionEvent event
    ) {
        if (fechamentoContaController != null) {
            if (cliente == null) {
                cliente = tblClientes.getSelectionModel().getSelectedItem();
            }
            // Binds the order to the chosen client and saves it through the shared DAO before any
            // money is recorded.
            pedido.setId_cliente(cliente.getId_cliente());
            SessaoController.defaultDao.pedidoService.merge(pedido);
            // Open balance is the order total minus what was already received; for example, a
            // total of 100.00 with 40.00 received gives 60.00.
            BigDecimal valorRestante = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());
            String tipo;

            // The comparison uses doubles, so scale differences such as 60.0 versus 60.00 do not
            // matter; any other amount, for example 50.00 of 60.00, is Parcial.
            if (valor.doubleValue() != valorRestante.doubleValue()) {
                tipo = "Parcial";
            } else {
                tipo = "Completo";
            }

            // Snapshots the statics into finals because the worker runs later, when sairTopo may
            // already have set the static fields to null.
            final Mesa mesaRecebimento = mesa;
            final Pedido pedidoRecebimento = pedido;
            final Forma_quitacao formaRecebimento = forma_quitacao;
            final BigDecimal valorRecebimento = valor;
            final Cliente clienteRecebimento = cliente;
            // Kept on the parent as its loading thread; it first queues an FX task that shows the
            // overlay and closes this window, then records the receipt off the FX thread.
            fechamentoContaController.threadLoading = new Thread(() -> {
                Platform.runLater(() -> {
                    if (fechamentoContaController != null) {
                        fechamentoContaController.region.setVisible(true);
                    }
                    Modulo.fecharJanela(btnConfirmar.getScene());
                    fechamentoContaController.lblThread.setText("Recebendo Valores");
                    fechamentoContaController.anchorThread.setVisible(true);
                });
                try {
                    // Passes empty card, cheque, receivable and advance objects and a zero second
                    // amount; only the form, amount, client and type carry data here.
                    fechamentoContaController.Receber(mesaRecebimento, pedidoRecebimento, formaRecebimento,
                            valorRecebimento, BigDecimal.ZERO, "",
                            clienteRecebimento.getNome(), clienteRecebimento, new Bandeira(), new Administradora(),
                            new Cheque(), new Administradora_tipo(), new Contas_receber(),
                            new Adiantamento(), tipo, null);
                    // Only a receipt that covers the whole open balance closes the order.
                    if ("Completo".equals(tipo)) {
                        fechamentoContaController.finalizarPedido();
                    }
                    Platform.runLater(() -> {
                        fechamentoContaController.anchorThread.setVisible(false);
                        fechamentoContaController.region.setVisible(false);
                        sairTopo(event);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Platform.runLater(() -> {
                        SessaoController.windowsMensagens.error("Atenção", "Não foi possível registrar o recebimento: " + e.getMessage());
                        fechamentoContaController.anchorThread.setVisible(false);
                        fechamentoContaController.region.setVisible(false);
                        sairTopo(event);
                    });
                } finally {
                    // Runs after success or failure alike, hiding the overlay and calling sairTopo
                    // once more on the FX thread.
                    Platform.runLater(() -> {
                        fechamentoContaController.anchorThread.setVisible(false);
                        fechamentoContaController.region.setVisible(false);
                        sairTopo(event);
                    });
                }
            });
            // Daemon, so an unfinished receipt does not keep the JVM alive at shutdown.
            fechamentoContaController.threadLoading.setDaemon(true);
            fechamentoContaController.threadLoading.start();
        }
        // Advance path: the advance controller records the entry itself and is then detached
        // before the window closes.
        if (adiantamentoController != null) {
            adiantamentoController.adicionar();
            adiantamentoController = null;
            sairTopo(event);
        }
    }

    @FXML
    private void sairTopo(ActionEvent event
    ) {
        // Clears the hand-off state so a stale order or amount cannot carry over into the next
        // opening of this window.
        pedido = null;
        mesa = null;
        valor = null;

        if (fechamentoContaController != null) {
            FechamentoContaController.recebimentoEmAndamento = false;
        }
        FechamentoContaController.recebimentoEmAndamento = false;
        if (adiantamentoController != null) {
            adiantamentoController.limpar();
            adiantamentoController.cbFormaRecebimento.setValue(null);
        }
        adiantamentoController = null;

        forma_quitacao = null;
        cliente = null;
        Modulo.fecharJanela(iptCliente.getScene());
    }

}
