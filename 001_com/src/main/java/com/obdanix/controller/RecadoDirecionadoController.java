/*
 * Prints a free-text note on the printer of a chosen destination. The note is headed with the
 * destination, the current table and attendant when known, and the time. Destinations are the
 * distinct origins of the session's configured printers, and the window closes only when printing
 * and paper cutting both succeed.
 */
package com.obdanix.controller;

import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.Impressora;

import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;

/**
 * Recado direcionado (parâmetro utiliza_recado_direcionado): um texto livre impresso na impressora
 * do destino escolhido (Cozinha, Bar… como em Impressoras.ini), com a mesa e o atendente.
 */
public class RecadoDirecionadoController implements Initializable {

    @FXML
    private ComboBox<String> cbDestino;
    @FXML
    private TextArea iptRecado;
    @FXML
    private Button btnConfirmar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Several printers may share an origin, so each origin is listed once, in the order the
        // printers were loaded; printers without an origin are skipped.
        for (Impressora imp : SessaoController.impressoras) {
            if (imp.getOrigem() != null && !cbDestino.getItems().contains(imp.getOrigem())) {
                cbDestino.getItems().add(imp.getOrigem());
            }
        }
        // Confirm stays disabled until a destination is chosen and the text is non-empty. Text
        // made only of spaces passes this check and prints as a blank line after trimming.
        btnConfirmar.disableProperty().bind(cbDestino.valueProperty().isNull().or(Bindings.isEmpty(iptRecado.textProperty())));
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // The printer is looked up again by origin name. If none is found, the call on imp inside
        // the try throws and ends in the alert.
        Impressora imp = OUtils.procurarImpressora(cbDestino.getValue());
        StringBuilder sb = new StringBuilder();
        sb.append("RECADO - ").append(cbDestino.getValue()).append("\n");
        if (SessaoController.mesaCorrente != null) {
            sb.append("Mesa/Conta: ").append(SessaoController.mesaCorrente.getNumero_mesa()).append("\n");
        }
        if (SessaoController.garconCorrente != null) {
            sb.append("Atendente: ").append(SessaoController.garconCorrente.getNome()).append("\n");
        }
        sb.append(OUtils.formataData(new Date(), "dd/MM/yyyy HH:mm")).append("\n");
        sb.append(iptRecado.getText().trim()).append("\n");
        try {
            // Accents are stripped from the whole text before it is sent.
            RelatorioUtil.printDestination(OUtils.removeAcentos(sb.toString()), imp.getImpressora());
            RelatorioUtil.cortarPapel(imp.getImpressora());
        } catch (Exception e) {
            // On any printing failure the window stays open with the typed note, so the user can
            // try again.
            MetreMessage.dialogAlert("Não foi possível imprimir o recado!", null, iptRecado.getScene().getWindow());
            return;
        }
        Modulo.fecharJanela(iptRecado.getScene());
    }

    @FXML
    private void cancelar(ActionEvent event) {
        Modulo.fecharJanela(iptRecado.getScene());
    }
}
