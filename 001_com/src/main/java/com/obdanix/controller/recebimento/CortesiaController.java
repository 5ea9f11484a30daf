/*
 * Runs the courtesy payment dialog, in which part or all of an order's open balance is written off
 * as a courtesy with a typed reason. The caller must set the static fields before the FXML is
 * loaded, because initialize reads pedido at once. initialize works out the open balance, fills
 * the value field with it and enables Confirm only when both fields have text. confirmar checks
 * the range, closes the window and hands the receipt to FechamentoContaController.Receber on a
 * background thread, which shows and then hides that controller's loading overlay.
 */
package com.obdanix.controller.recebimento;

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
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

/**
 * Recebimento em cortesia: o valor (até o saldo da conta) é dado como cortesia com o motivo
 * informado; o custo proporcional vira despesa no recebimento (FechamentoContaController.Receber).
 */
public class CortesiaController implements Initializable {

    /**
     * Static hand-off from the opening screen: these four fields are read by initialize and by the
     * background thread, and are never set in this class.
     */
    public static FechamentoContaController fechamentoContaController;
    public static Forma_quitacao f;
    public static Mesa mesaReceber;
    public static Pedido pedido;

    private BigDecimal totalReceber;
    @FXML
    private Label lblTotal;
    @FXML
    private TextField iptValor;
    @FXML
    private TextArea iptMotivo;
    @FXML
    private Button btnConfirmar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The open balance is the order total minus what has already been received, e.g. 120.00 −
        // 70.00 = 50.00; confirmar checks its upper limit against this value.
        totalReceber = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());
        MaskFieldUtil.monetaryField(iptValor);
        lblTotal.setText(OUtils.formataParaMoeda(totalReceber));
        // The field starts with the whole balance, so confirming without editing it gives a
        // complete courtesy.
        iptValor.setText(totalReceber.toString());
        // The binding keeps Confirm disabled while either field is empty, so a reason is always
        // required.
        btnConfirmar.disableProperty().bind(Bindings.isEmpty(iptValor.textProperty()).or(Bindings.isEmpty(iptMotivo.textProperty())));
        // The focus request is deferred until the scene is showing; asked for directly inside
        // initialize it would have no effect.
        Platform.runLater(iptMotivo::requestFocus);
    }

    @FXML
    private void confirmar(ActionEvent event) {
        BigDecimal valor = OUtils.moneyToBigDecimal(iptValor);
        // With a balance of 50.00, the values 0.00 and 50.01 are rejected and 0.01 to 50.00 are
        // accepted.
        if (valor.signum() <= 0 || valor.compareTo(totalReceber) > 0) {
            MetreMessage.dialogAlert("Informe um valor entre R$ 0,01 e " + OUtils.formataParaMoeda(totalReceber) + "!", null, iptValor.getScene().getWindow());
            iptValor.requestFocus();
            return;
        }
        // compareTo ignores scale, so 50.0 and 50.00 both count as "Completo".
        String tipo = valor.compareTo(totalReceber) == 0 ? "Completo" : "Parcial";
        String motivo = "Cortesia: " + iptMotivo.getText();
        // The controller is copied into a local so the thread uses the instance current at confirm
        // time, even if the static field is replaced later.
        FechamentoContaController fc = fechamentoContaController;
        Modulo.fecharJanela(iptValor.getScene());
        FechamentoContaController.threadLoading = new Thread(() -> {
            Platform.runLater(() -> {
                fc.lblThread.setText("Recebendo Valores");
                fc.anchorThread.setVisible(true);
            });
            try {
                // The card, cheque, receivable and advance arguments are empty new instances
                // because a courtesy uses none of them; the customer is looked up by the order's
                // id_cliente.
                fc.Receber(mesaReceber, pedido, f, valor, BigDecimal.ZERO, motivo, SessaoController.usuarioCorrente.getNome(),
                        SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente()), new Bandeira(),
                        new Administradora(), new Cheque(), new Administradora_tipo(), new Contas_receber(), new Adiantamento(), tipo, null);
                // The order is finalized only when the whole balance was covered; a partial
                // courtesy leaves it open.
                if ("Completo".equals(tipo)) {
                    fc.finalizarPedido();
                }
            } finally {
                // The finally block hides the overlay and region even when Receber throws, so the
                // screen is not left blocked.
                Platform.runLater(() -> {
                    fc.anchorThread.setVisible(false);
                    fc.region.setVisible(false);
                });
            }
        });
        // As a daemon, the thread does not keep the JVM running if the application exits while it
        // is still working.
        FechamentoContaController.threadLoading.setDaemon(true);
        FechamentoContaController.threadLoading.start();
    }

    @FXML
    private void cancelar(ActionEvent event) {
        // Cancelling clears the shared in-progress flag so another receipt can be started.
        FechamentoContaController.recebimentoEmAndamento = false;
        Modulo.fecharJanela(iptValor.getScene());
    }
}
