/*
 * Binds the FXML form (a reason field, start and end number fields, a confirm button) to an
 * InutilizacaoNFCeView that receives this controller and does the work when confirmar fires; sair
 * closes the window holding the confirm button.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.obdanix.paf.util.Modulo;
import com.obdanix.view.InutilizacaoNFCeView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;

public class InutilizarNFCeController implements Initializable {

    @FXML
    public JFXTextField iptMotivo,iptInicio, iptFinal;

    @FXML
    public JFXButton btnConfirmar;

    public InutilizacaoNFCeView inutView;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Created here and not in a constructor because the @FXML fields are injected only before
        // initialize runs.
        inutView = new InutilizacaoNFCeView(this);
    }

    @FXML
    private void confirmar(ActionEvent event) {
     inutView.inutilizar();
    }
    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(btnConfirmar.getScene().getWindow());
    }
    
}
