/*
 * Applies a surcharge (acréscimo) to the order currently open in FechamentoContaController, or
 * removes it. The static contaController must be set before loading, because initialize takes its
 * order and derives the base amount. AcrescimoView is built around this controller.
 * confirmarAcrescimo audits the change, writes the new surcharge and total to the order and table,
 * and in some cases mirrors them to the homologation database. It then re-initializes the account
 * screen. Pressing Enter in either input field also triggers confirmation.
 */
package com.obdanix.controller.external;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.components.Teclado;
import com.obdanix.conexao.Conexao;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.view.AcrescimoView;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class CaixaAcrescimoController implements Initializable {

    public String situacaoCorrente;
    AcrescimoView acrescimoView;
    /**
     * The surcharge applied by confirmarAcrescimo; it starts as the order's current surcharge.
     */
    public BigDecimal acrescimo;
    public Pedido pedido;
    /**
     * The base amount, with the amount already received and the current surcharge both left out.
     */
    public BigDecimal valorPedido;
    public static FechamentoContaController contaController;

    @FXML
    public Button btnConfirmar;
    @FXML
    public Button btnCancelar;
    public GridPane gridPrincipal;
    @FXML
    public TextField iptAcrescimoDinheiro;
    @FXML
    public TextField iptAcrescimoPercentual;
    public VBox boxTotal;
    @FXML
    public Text lvlNovoValor;
    @FXML
    public Text lblTotalPedido;
    @FXML
    public Text lblTotalDesconto;
    @FXML
    public Button btnSituacao;
    @FXML
    public AnchorPane teclado;
    @FXML
    public Text lblAcrescimoPermitido;
    @FXML
    public Label lblAcrescimo;
    @FXML
    public Label lblPercent;
    @FXML
    public VBox vBox;
    @FXML
    public VBox vBoxPreco;
    @FXML
    public VBox vBoxPercentual;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        situacaoCorrente = "D";
        pedido = contaController.pedido;
        acrescimo = pedido.getAcrescimo();
        // Example: a total of 110, 20 received and a surcharge of 10 give a base of 80.
        valorPedido = pedido.getTotal_pedido().subtract(pedido.getValor_recebido()).subtract(acrescimo);
        acrescimoView = new AcrescimoView(this);
        // An on-screen keypad is added into the teclado pane.
        teclado.getChildren().add(new Teclado(2, 109, 87.0));
        Platform.runLater(() -> iptAcrescimoDinheiro.requestFocus());
    }

    @FXML
    public void confirmar(ActionEvent event) {
        confirmarAcrescimo();
    }

    public void confirmarAcrescimo() {
        Auditoria auditoria = new Auditoria();
        auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        auditoria.setData(new Date());
        auditoria.setHora(new Date());
        // The description records the acrescimo field's value at the moment of confirmation.
        auditoria.setDescricao("Conceder acréscimo no pedido " + contaController.pedido.getId_pedido() + " da conta " + contaController.mesaReceber.getNumero_mesa() + " . Valor concedido " + acrescimo + ".");
        auditoria.setAcao("Acréscimo de Conta.");
        auditoria.setData_corrida(new Date());
        auditoria.setIp(SessaoController.ipMaquina);
        auditoria.setSession_id("Host: " + OUtils.getNamePC());
        // The audit row is inserted before the order changes, so it exists even if the later
        // merges fail.
        SessaoController.defaultDao.auditoriaService.insert(auditoria);
        pedido.setAcrescimo(acrescimo);
        // Continuing the example, a surcharge of 15 gives a total of 80 + 20 + 15 = 115.
        pedido.setTotal_pedido(valorPedido.add(pedido.getValor_recebido()).add(acrescimo));
        SessaoController.defaultDao.pedidoService.merge(pedido);

        Modulo.fecharJanela(btnConfirmar.getScene());

        if (pedido.getId_mesa() != null) {
            // The table's total is the outstanding amount without what was received: 80 + 15 = 95
            // in the example.
            contaController.mesaReceber.setValor_total(valorPedido.add(acrescimo));
            SessaoController.defaultDao.mesaService.merge(contaController.mesaReceber);
            // The check compares tipoSistema with "Produção" case-sensitively, requires a
            // num_pedido, and requires the company's dados_seguros flag.
            if (SessaoController.tipoSistema.equals("Produção") && pedido.getNum_pedido() != null && SessaoController.empresaLogada.getDados_seguros()) {
                // A separate SqlMap on the homologation connection; there the order is found by
                // num_pedido, not id_pedido.
                SqlMap<Pedido> pedidoService = new SqlMap<>(new Pedido(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
                pedidoService.CustomMerge("update pedido  set acrescimo = " + pedido.getAcrescimo() + ", total_pedido = " + pedido.getTotal_pedido() + " where id_pedido = " + pedido.getNum_pedido());
                // The table row there is matched by table number and company id.
                pedidoService.CustomMerge("update mesa  set valor_total = " + pedido.getTotal_pedido() + " where numero_mesa = '" + contaController.mesaReceber.getNumero_mesa() + "' and id_empresa = " + SessaoController.empresaLogada.getId_empresa());
            }
        }
        // Reloads the account screen so it shows the new totals.
        contaController.init();
    }

    @FXML
    public void cancelar(ActionEvent event) {

        Modulo.fecharJanela(btnCancelar.getScene());
    }

    @FXML
    public void mudarSituacao(ActionEvent event) {
        acrescimoView.changeSituacao();
    }

    @FXML
    private void removerAcrescimo(ActionEvent event
    ) {
        try {
            // o acréscimo atual precisa ser lido antes de zerado para ser descontado do total
            BigDecimal acrescimoAtual = pedido.getAcrescimo() != null ? pedido.getAcrescimo() : BigDecimal.ZERO;
            // Example: a total of 115 with a surcharge of 15 drops to 100, and with 20 received
            // the table's total becomes 80.
            pedido.setAcrescimo(BigDecimal.ZERO);
            pedido.setTotal_pedido(pedido.getTotal_pedido().subtract(acrescimoAtual));
            SessaoController.defaultDao.pedidoService.merge(pedido);
            if (pedido.getId_mesa() != null) {
                contaController.mesaReceber.setValor_total(pedido.getTotal_pedido().subtract(pedido.getValor_recebido()));
                SessaoController.defaultDao.mesaService.merge(contaController.mesaReceber);
            }
            // This path writes no audit row, sends no homologation update and does not close the
            // window.
            contaController.init();
        } catch (Exception e) {
            // Errors are only logged; the user sees no message.
            LogUtils.error(e);
        }
    }

    @FXML
    private void onEnterDinhero(KeyEvent event
    ) {

        // An Enter in an empty field is ignored. The typed text is not read here, because
        // confirmarAcrescimo uses the acrescimo field.
        if (event.getCode() == KeyCode.ENTER && !iptAcrescimoDinheiro.getText().isEmpty()) {
            confirmarAcrescimo();
        }
    }

    @FXML
    private void onEnterPercent(KeyEvent event
    ) {
        if (event.getCode() == KeyCode.ENTER && !iptAcrescimoPercentual.getText().isEmpty()) {
            confirmarAcrescimo();
        }
    }

}
