/*
 * Reprints TEF receipts for either the last coupon or a transaction number typed into iptControle.
 * Three checkboxes act as a single choice of receipt copy stored in tipoVia. confirmar asks
 * SessaoController.tef for the reprint and sends the returned receipt text to the default printer,
 * or shows an alert when the reprint is refused. initialize wires the rules that enable the
 * confirm button and loads an on-screen keyboard into teclado once the scene exists.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;
import com.rallato.cappta.RetornoAprovado;
import com.rallato.cappta.RetornoRecusado;
import com.rallato.cappta.services.enums.TipoVia;
import com.rallato.tef.RetornoTEF;
import com.obdanix.app.MainApp;
import com.obdanix.controller.external.TecladoFXMLController;
import com.obdanix.controller.recebimento.CortesiaController;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class ReimpressaoTEFController implements Initializable {

    @FXML
    private Label lblTransacao;

    @FXML
    private JFXButton btnSair, btnConfirmar;

    @FXML
    private JFXTextField iptControle;

    @FXML
    private AnchorPane teclado;

    @FXML
    private JFXCheckBox ckTodas, ckCliente, ckLoja;

    /**
     * Receipt copy to reprint; set to TIPO_VIA_TODAS in initialize and changed only by the three
     * selection handlers.
     */
    private TipoVia tipoVia;
    @FXML
    private JFXCheckBox ckUltimoCupom;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        tipoVia = TipoVia.TIPO_VIA_TODAS;

        // With the last-coupon box checked, no number is needed, so the field is disabled and
        // confirm enabled; when it is unchecked, confirm is enabled only if the field already has
        // text.
        ckUltimoCupom.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {

            if (newValue) {
                iptControle.setDisable(true);
                btnConfirmar.setDisable(false);
            } else {
                iptControle.setDisable(false);

                if (iptControle.getText().isEmpty()) {
                    btnConfirmar.setDisable(true);
                } else {
                    btnConfirmar.setDisable(false);
                }
            }
        });

        // Ignored while the last-coupon box is checked; otherwise null or empty text disables
        // confirm.
        iptControle.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if (!ckUltimoCupom.isSelected()) {
                btnConfirmar.setDisable(newValue == null || newValue.isEmpty());
            }
        });

        // Deferred because the field has no scene yet during initialize, before the loaded root is
        // placed into one.
        Platform.runLater(() -> {
            // The keyboard's static targets are set before its FXML is loaded.
            TecladoFXMLController.cena = iptControle.getScene();
            TecladoFXMLController.abs = teclado;

            try {
                teclado.getChildren().add(FXMLLoader.load(MainApp.class.getResource("/fxml/TecladoFXML.fxml")));
            } catch (IOException ex) {
                Logger.getLogger(CortesiaController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(iptControle.getScene().getWindow());
    }

    @FXML
    private void confirmar(ActionEvent event) {

        RetornoTEF retorno = null;

        if (ckUltimoCupom.isSelected()) {
            System.out.println("TIPO VIA " + tipoVia);
            // Passes null instead of the typed number when the last coupon is requested.
            retorno = SessaoController.tef.reimprimirTEF(null, tipoVia);
        } else {
            retorno = SessaoController.tef.reimprimirTEF(iptControle.getText(), tipoVia);
        }

        if (retorno instanceof RetornoAprovado) {
            switch (tipoVia) {
                case TIPO_VIA_CLIENTE:
                    ComprovantesFactory.comprovanteCustom(((RetornoAprovado) retorno).getComprovanteClienteCompleto(), SessaoController.impressoraPadrao.getImpressora());
                    break;
                case TIPO_VIA_LOJA:
                    ComprovantesFactory.comprovanteCustom(((RetornoAprovado) retorno).getComprovanteLojaCompleto(), SessaoController.impressoraPadrao.getImpressora());
                    break;
                // Reached for TIPO_VIA_TODAS: the customer copy prints, then the store copy; the
                // dashed line goes only to the console.
                default:
                    ComprovantesFactory.comprovanteCustom(((RetornoAprovado) retorno).getComprovanteClienteCompleto(), SessaoController.impressoraPadrao.getImpressora());
                    System.out.println("--------------------------------");
                    ComprovantesFactory.comprovanteCustom(((RetornoAprovado) retorno).getComprovanteLojaCompleto(), SessaoController.impressoraPadrao.getImpressora());
                    break;
            }
        } else if (retorno instanceof RetornoRecusado) {
            RetornoRecusado r = (RetornoRecusado) retorno;

            MetreMessage.dialogAlert("Transação não cancelada pelo motivo\n" + r.getMotivo(), null, null);
        } else {
            MetreMessage.dialogAlert("Motivo desconhecido!", null, null);
        }
    }

    @FXML
    private void selecionaTodas(ActionEvent event) {
        // Each selection handler runs on every click, including one that unchecks its own box, so
        // tipoVia keeps that box's copy; the other two boxes are cleared.
        tipoVia = TipoVia.TIPO_VIA_TODAS;
        ckLoja.setSelected(false);
        ckCliente.setSelected(false);
    }

    @FXML
    private void selecionarCliente(ActionEvent event) {
        tipoVia = TipoVia.TIPO_VIA_CLIENTE;
        ckLoja.setSelected(false);
        ckTodas.setSelected(false);
    }

    @FXML
    private void selecionarLoja(ActionEvent event) {
        tipoVia = TipoVia.TIPO_VIA_LOJA;
        ckCliente.setSelected(false);
        ckTodas.setSelected(false);
    }
}
