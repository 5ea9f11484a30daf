/*
 * Fiscal menu screen. One button prints an X reading on the session's fiscal printer. The
 * period-report buttons share one handler that stores the clicked button's caption in
 * ParametrosGeracaoController.relatorio before opening the parameter screen, so those captions act
 * as report identifiers.
 */
package com.obdanix.controller;

import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;

/**
 * Menu Fiscal do PAF-ECF: Leitura X na impressora fiscal; os relatórios por período (LMFC, LMFS,
 * espelho e arquivo da MFD) abrem a tela de parâmetros de geração com o do botão escolhido; a
 * transmissão ao fisco abre a tela de envio.
 */
public class MenuFiscaController implements Initializable {

    @FXML
    private Button btnLeituraX;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        AppControllerController.menuFiscaController = this;
        // With no fiscal printer in the session the button is disabled, so leituraX only runs when
        // ecf is set.
        btnLeituraX.setDisable(SessaoController.ecf == null);
    }

    @FXML
    private void leituraX(ActionEvent event) {
        String[] retorno = SessaoController.ecf.emiteLeituraX();
        // Success means a non-empty result whose first element is "OK"; anything else shows the
        // printer's return messages.
        if (retorno == null || retorno.length == 0 || !"OK".equals(retorno[0])) {
            Mensagem.mensagemErro("Erro ao emitir a Leitura X: " + SessaoController.ecf.getRetornos());
        }
    }

    @FXML
    private void parametrosGeracao(ActionEvent event) {
        ParametrosGeracaoController.relatorio = ((Button) event.getSource()).getText();
        Modulo.abreParametrosGeracao();
    }

    @FXML
    private void transmissaoFisco(ActionEvent event) {
        Modulo.abreTransmissaoAoFisco("Envio.fxml");
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(btnLeituraX.getScene());
    }
}
