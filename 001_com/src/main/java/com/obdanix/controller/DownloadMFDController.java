/*
 * Downloads the fiscal printer's memory for a date range into the fixed file ARQUIVO. initialize
 * sets the range from the first day of the current month to today. It also disables the button
 * when SessaoController.ecf is null, so baixar never runs without a printer. baixar checks the
 * range, sends both dates as ddMMyyyy text, and counts the call as a success only when the first
 * returned string is OK.
 */
package com.obdanix.controller;

import com.obdanix.ECF.Util.Util;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;

/**
 * Download da MFD da impressora fiscal do terminal (Outras funções) para C:\Chef\Bin\download.mfd,
 * o arquivo que a geração do CAT-52 lê, pelo período de datas informado.
 */
public class DownloadMFDController implements Initializable {

    public static final String ARQUIVO = "C:\\Chef\\Bin\\download.mfd";

    @FXML
    private DatePicker dtInicial;
    @FXML
    private DatePicker dtFinal;
    @FXML
    private Button btnBaixar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        dtInicial.setValue(LocalDate.now().withDayOfMonth(1));
        dtFinal.setValue(LocalDate.now());
        // Checked once, when the window opens; a printer that is set later leaves the button
        // disabled until the window is reopened.
        btnBaixar.setDisable(SessaoController.ecf == null);
    }

    @FXML
    private void baixar(ActionEvent event) {
        // A one-day range passes, because isBefore is false for equal dates; for example 05/03 to
        // 05/03 downloads that single day.
        if (dtInicial.getValue() == null || dtFinal.getValue() == null || dtFinal.getValue().isBefore(dtInicial.getValue())) {
            Mensagem.mensagemAlerta("Informe um período válido!");
            return;
        }
        String[] retorno = SessaoController.ecf.downladMFD(ARQUIVO, "1", Util.formataLocalDate(dtInicial.getValue(), "ddMMyyyy"),
                Util.formataLocalDate(dtFinal.getValue(), "ddMMyyyy"));
        // A null or empty return is treated as an error, as is any first element other than OK;
        // the error text then comes from getRetornos.
        if (retorno != null && retorno.length > 0 && "OK".equals(retorno[0])) {
            Mensagem.mesagemInfo("Download da MFD gravado em " + ARQUIVO);
        } else {
            Mensagem.mensagemErro("Erro no download da MFD: " + SessaoController.ecf.getRetornos());
        }
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(btnBaixar.getScene());
    }
}
