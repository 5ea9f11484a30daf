/*
 * Lets the user pick which configured printer acts as the expedition printer. Confirming replaces
 * SessaoController.impressoraExpedicao for the whole session; cancelling leaves it unchanged.
 */
package com.obdanix.controller;

import com.obdanix.pojo.Impressora;
import java.net.URL;
import java.util.ResourceBundle;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

/**
 * Impressora da região do delivery (PedidoBalcaoController.confirmarPedidoDelivery, com a
 * impressão destinada do terminal): a escolhida passa a ser a impressora da expedição, onde
 * saem as promissórias e as vias do pedido.
 */
public class SelecionarImpressoraRegiaoController implements Initializable {

    @FXML
    private ComboBox<Impressora> cbImpressora;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        cbImpressora.getItems().setAll(SessaoController.impressoras);
        // Preselects the current expedition printer, which after loading is the default printer
        // when no "Expedição" entry is configured.
        cbImpressora.setValue(SessaoController.impressoraExpedicao);
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // An empty choice keeps the current printer, and in both cases the window closes.
        if (cbImpressora.getValue() != null) {
            SessaoController.impressoraExpedicao = cbImpressora.getValue();
        }
        cancelar(event);
    }

    @FXML
    private void cancelar(ActionEvent event) {
        ((Stage) cbImpressora.getScene().getWindow()).close();
    }
}
