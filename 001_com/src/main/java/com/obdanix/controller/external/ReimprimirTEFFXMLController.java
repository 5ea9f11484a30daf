/*
 * Reprints either the customer copy or the store copy of a stored card (TEF) transaction receipt.
 * The static `transacao_tef` must be assigned before the FXML is loaded, because `initialize`
 * reads its authorization number into the label. Each print button sends blank lines to the
 * default printer, then the receipt text to the NFC-e printer, then more blank lines to the
 * default printer.
 */
package com.obdanix.controller.external;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.model.Transacao_tef;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.RelatorioUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class ReimprimirTEFFXMLController implements Initializable {
	
	/**
	 * Precondition for `initialize` and both print handlers; set by whoever opens this window.
	 */
	public static Transacao_tef transacao_tef;

    @FXML
    private Label lblTransacao;

    @FXML
    private JFXButton btnSair;

    @FXML
    private JFXButton btnViaCliente;

    @FXML
    private JFXButton btnViaLoja;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	lblTransacao.setText(transacao_tef.getNumero_autorizacao());
    }

    @FXML
    private void sair(ActionEvent event) {
    	// Closes only this dialog, through the label's window.
    	Modulo.fecharJanela(lblTransacao.getScene().getWindow());    	
    }

    @FXML
    private void imprimirViaCliente(ActionEvent event) {
    	
    	// Three newlines are sent before and after the receipt. They go to the default printer,
    	// while the receipt itself goes to the NFC-e printer.
    	RelatorioUtil.printDestination("\n\n\n", SessaoController.impressoraPadrao.getImpressora());
    	// The full receipt (`getComprovante_completo`) serves as the customer copy.
    	RelatorioUtil.printDestination(transacao_tef.getComprovante_completo(), SessaoController.parametroNFCE.getImpressora());
    	RelatorioUtil.printDestination("\n\n\n", SessaoController.impressoraPadrao.getImpressora());
    }

    @FXML
    private void imprimirViaLoja(ActionEvent event) {
    	
    	RelatorioUtil.printDestination("\n\n\n", SessaoController.impressoraPadrao.getImpressora());
    	// The store copy uses the separate `getComprovante_loja` text.
    	RelatorioUtil.printDestination(transacao_tef.getComprovante_loja(), SessaoController.parametroNFCE.getImpressora());
    	RelatorioUtil.printDestination("\n\n\n", SessaoController.impressoraPadrao.getImpressora());
    }

}
