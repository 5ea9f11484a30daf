/*
 * Collects cheque details for a payment and hands them to one of two callers, chosen by which
 * static controller reference is set. With adiantamentoController set, the cheque is attached to
 * the advance screen and added through its adicionar. Otherwise it is posted to the order through
 * FechamentoContaController.Receber on a background thread. The caller must set valor,
 * valorPedido, forma, the matching controller and, on the advance path, pedido before the FXML
 * loads. The order's customer prefills the holder, document and phone.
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
import com.obdanix.ECF.model.Pedido;
import com.obdanix.controller.AdiantamentoController;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Recebimento em cheque: dados do cheque do cliente do pedido. Na tela de fechamento o
 * cheque é recebido direto; na de adiantamento entra na lista de valores.
 */
public class ChequeController implements Initializable {

    /**
     * These inputs are set by the opening screen before load. Being static, they keep their values
     * after the window closes.
     */
    public static Pedido pedido;
    public static BigDecimal valor;
    public static BigDecimal valorPedido;
    public static Forma_quitacao forma;
    public static FechamentoContaController fechamentoContaController;
    public static AdiantamentoController adiantamentoController;

    /**
     * The order's customer is looked up once in initialize and is used both to prefill the fields
     * and to link the cheque.
     */
    private Cliente cliente;
    @FXML
    private Label lblValorPedido;
    @FXML
    private TextField iptValor;
    @FXML
    private TextField iptTitular;
    @FXML
    private TextField iptCpf;
    @FXML
    private TextField iptTelefone;
    @FXML
    private TextField iptBanco;
    @FXML
    private TextField iptAgencia;
    @FXML
    private TextField iptConta;
    @FXML
    private TextField iptNumero;
    @FXML
    private DatePicker dtPrevisao;
    @FXML
    private Button btnConfirmar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        if (adiantamentoController == null) {
            // a tela de clientes faz o fechamento reler o pedido: o cheque segue o que ele mostra
            pedido = fechamentoContaController.pedido;
        }
        cliente = SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente());
        MaskFieldUtil.monetaryField(iptValor);
        MaskFieldUtil.fieldToUPPER(iptTitular);
        MaskFieldUtil.cpfCnpjField(iptCpf);
        MaskFieldUtil.foneField(iptTelefone);
        MaskFieldUtil.fieldToUPPER(iptBanco);
        MaskFieldUtil.numericField(iptAgencia);
        MaskFieldUtil.numericField(iptConta);
        MaskFieldUtil.numericField(iptNumero);
        lblValorPedido.setText(OUtils.formataParaMoeda(valorPedido));
        iptValor.setText(OUtils.formataParaMoeda(valor));
        iptTitular.setText(cliente.getNome());
        iptCpf.setText(cliente.getCgcpf());
        iptTelefone.setText(cliente.getTelefone());
        dtPrevisao.setValue(LocalDate.now());
        // Agency and account are optional. Value, holder, bank, number and a forecast date are
        // required.
        btnConfirmar.disableProperty().bind(Bindings.isEmpty(iptValor.textProperty())
                .or(Bindings.isEmpty(iptTitular.textProperty()))
                .or(Bindings.isEmpty(iptBanco.textProperty()))
                .or(Bindings.isEmpty(iptNumero.textProperty()))
                .or(Bindings.isNull(dtPrevisao.valueProperty())));
        Platform.runLater(iptBanco::requestFocus);
    }

    private Cheque montarCheque(BigDecimal valorCheque) {
        Cheque cheque = new Cheque();
        cheque.setNome_cliente(iptTitular.getText());
        cheque.setCgccpf(iptCpf.getText());
        cheque.setTelefone(iptTelefone.getText());
        cheque.setBanco(iptBanco.getText());
        cheque.setAgencia(iptAgencia.getText());
        cheque.setConta(iptConta.getText());
        cheque.setNumero_cheque(iptNumero.getText());
        cheque.setValor(valorCheque);
        cheque.setDt_recebimento(new Date());
        // The forecast date becomes the start of that day in the system time zone.
        cheque.setDt_previsao(Date.from(dtPrevisao.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant()));
        cheque.setId_cliente(cliente.getId_cliente());
        cheque.setId_empresa(SessaoController.empresaLogada.getId_empresa());
        return cheque;
    }

    @FXML
    private void confirmar(ActionEvent event) {
        BigDecimal valorCheque = OUtils.moneyToBigDecimal(iptValor);
        // The amount must be positive and not above valorPedido: with valorPedido at 50,00, 50,00
        // passes and 50,01 is refused.
        if (valorCheque.signum() <= 0 || valorCheque.compareTo(valorPedido) > 0) {
            MetreMessage.dialogAlert("Informe um valor entre R$ 0,01 e " + OUtils.formataParaMoeda(valorPedido) + "!", null, iptValor.getScene().getWindow());
            iptValor.requestFocus();
            return;
        }
        Cheque cheque = montarCheque(valorCheque);

        if (adiantamentoController != null) {
            // o cheque segue com o próximo valor adicionado ao adiantamento
            AdiantamentoController.cheque = cheque;
            // The amount is written with BigDecimal.toString, so 40.00 goes in with a dot.
            adiantamentoController.iptValorAdiantado.setText(valorCheque.toString());
            adiantamentoController.iptNome.setText(cheque.getNome_cliente());
            adiantamentoController.adicionar();
            AdiantamentoController.cheque = new Cheque();
            adiantamentoController = null;
            Modulo.fecharJanela(iptValor.getScene());
            return;
        }

        // Completo when the cheque covers what remains. With a total of 100 and 60 already
        // received, a cheque of 40 or more is Completo and also finalizes the order; 30 is
        // Parcial.
        String tipo = valorCheque.compareTo(pedido.getTotal_pedido().subtract(pedido.getValor_recebido())) >= 0 ? "Completo" : "Parcial";
        // The controller is copied to a local, so the thread keeps using this one even if the
        // static field changes meanwhile.
        FechamentoContaController fc = fechamentoContaController;
        Modulo.fecharJanela(iptValor.getScene());
        // The window closes first and the receipt runs on a daemon thread. UI changes go through
        // runLater, and the finally block hides the loading overlay even if Receber throws.
        FechamentoContaController.threadLoading = new Thread(() -> {
            Platform.runLater(() -> {
                fc.lblThread.setText("Recebendo Valores");
                fc.anchorThread.setVisible(true);
            });
            try {
                fc.Receber(fc.mesaReceber, pedido, forma, valorCheque, BigDecimal.ZERO, "Cheque nº " + cheque.getNumero_cheque(),
                        cheque.getNome_cliente(), cliente, new Bandeira(), new Administradora(), cheque,
                        new Administradora_tipo(), new Contas_receber(), new Adiantamento(), tipo, null);
                if ("Completo".equals(tipo)) {
                    fc.finalizarPedido();
                }
            } finally {
                Platform.runLater(() -> {
                    fc.anchorThread.setVisible(false);
                    fc.region.setVisible(false);
                });
            }
        });
        FechamentoContaController.threadLoading.setDaemon(true);
        FechamentoContaController.threadLoading.start();
    }

    @FXML
    private void cancelar(ActionEvent event) {
        // Cancelling clears the closing screen's in-progress flag. On the advance path it also
        // clears that screen's inputs and drops the reference.
        FechamentoContaController.recebimentoEmAndamento = false;
        if (adiantamentoController != null) {
            adiantamentoController.limpar();
            adiantamentoController = null;
        }
        Modulo.fecharJanela(iptValor.getScene());
    }
}
