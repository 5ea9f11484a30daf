/*
 * Adjusts the cover charge (couvert) of the order open in FechamentoContaController by changing
 * the number of people or removing the charge. initialize derives a per-person value from the
 * current couvert, and each add or remove writes the order and the table right away. The static
 * contaController must be set before loading. Cancel only closes the window and reverts nothing
 * already saved.
 */
package com.obdanix.controller.external;

import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class CaixaCouvertController implements Initializable {

    @FXML
    private TextField iptNumeroPessoas;
    @FXML
    private Label lblTotalEmCouvert;
    @FXML
    private Label lblValorCouvert;

    public static FechamentoContaController contaController;

    public Mesa mesa;
    public Pedido pedido;
    /**
     * The per-person cover; it stays zero when the order has no positive couvert, so changing the
     * head count then leaves the amounts unchanged.
     */
    public BigDecimal valorDoCouvert = new BigDecimal(BigInteger.ZERO);

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        mesa = contaController.mesaReceber;
        pedido = contaController.pedido;
        // The division is done only for a positive couvert. A positive couvert with zero people
        // makes divide throw an ArithmeticException.
        if (!(pedido.getCouvert().doubleValue() <= 0)) {
            /*
             *  dividir o valor do couvert atual pelo numero de pessoas atual
             */
            valorDoCouvert = pedido.getCouvert().divide(new BigDecimal(pedido.getNumero_pessoas()), 2, java.math.RoundingMode.HALF_UP);
        }
        reloadScene();
    }

    private void reloadScene() {
        iptNumeroPessoas.setText(pedido.getNumero_pessoas().toString());
        lblValorCouvert.setText(OUtils.formataParaMoeda(valorDoCouvert));
        lblTotalEmCouvert.setText(OUtils.formataParaMoeda(valorDoCouvert.multiply(new BigDecimal(pedido.getNumero_pessoas()))));
    }

    @FXML
    private void removerCouvert(ActionEvent event) {
        // The whole couvert is subtracted before being zeroed, so the order must be read in this
        // order.
        pedido.setTotal_pedido(pedido.getTotal_pedido().subtract(pedido.getCouvert()));
        pedido.setCouvert(new BigDecimal(BigInteger.ZERO));
        SessaoController.defaultDao.pedidoService.merge(pedido);        
        // The table's total is set to the full order total.
        mesa.setValor_total(pedido.getTotal_pedido());
        SessaoController.defaultDao.mesaService.merge(mesa);
        lblTotalEmCouvert.setText(OUtils.formataParaMoeda(new BigDecimal(BigInteger.ZERO)));
        contaController.loadLabels();
        Modulo.fecharJanela(lblTotalEmCouvert.getScene());
    }

    @FXML
    private void adicionarPessoa(ActionEvent event) {
        Integer resultado = pedido.getNumero_pessoas() + 1;
        pedido.setNumero_pessoas(resultado);
        // The couvert is rebuilt as per-person × count, while the total moves by one per-person
        // value. For example, 3.33 with 4 people gives a couvert of 13.32 and adds 3.33 to the
        // total.
        pedido.setCouvert(valorDoCouvert.multiply(new BigDecimal(resultado)));
        pedido.setTotal_pedido(pedido.getTotal_pedido().add(valorDoCouvert));
        mesa.setValor_total(pedido.getTotal_pedido());
        SessaoController.defaultDao.mesaService.merge(mesa);
        SessaoController.defaultDao.pedidoService.merge(pedido);
        reloadScene();
    }

    @FXML
    private void removerPessoa(ActionEvent event) {
        Integer totalPessoa = pedido.getNumero_pessoas();
        // The count is decremented only while it stays at one or more. The cover
        // follows the product.
        if (totalPessoa <= 1) {
            return;
        }
        Integer resultado = totalPessoa - 1;
        pedido.setNumero_pessoas(resultado);
        pedido.setCouvert(valorDoCouvert.multiply(new BigDecimal(resultado)));
        pedido.setTotal_pedido(pedido.getTotal_pedido().subtract(valorDoCouvert));
        SessaoController.defaultDao.pedidoService.merge(pedido);
        mesa.setValor_total(pedido.getTotal_pedido());
        SessaoController.defaultDao.mesaService.merge(mesa);
        reloadScene();
    }

    @FXML
    private void cancelar(ActionEvent event) {
        Modulo.fecharJanela(iptNumeroPessoas.getScene());
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // The counts were already saved on each click; this saves the order again and refreshes
        // the parent's labels.
        SessaoController.defaultDao.pedidoService.merge(pedido);
        contaController.loadLabels();
        Modulo.fecharJanela(iptNumeroPessoas.getScene());
    }

}
