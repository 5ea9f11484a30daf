/*
 * Collects a fiscal-menu report choice and a period, either a date range or a range of CRZ
 * numbers, checks and formats them, and asks the session's fiscal printer driver to generate the
 * report. The opener sets the static relatorio before the FXML is loaded, so initialize can
 * preselect it. gerar reads the form and calls SessaoController.ecf; when no driver is loaded, the
 * button stays disabled.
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

/**
 * Parâmetros para relatório (Menu Fiscal): o relatório (LMFC e LMFS impressas, Espelho MFD e
 * Arquivo MFD gravados pelo driver na pasta de relatórios dele) e o período, por data ou por CRZ,
 * gerados pela impressora fiscal do terminal.
 */
public class ParametrosGeracaoController implements Initializable {

    /** O relatório do botão do Menu Fiscal que abriu a tela. */
    public static String relatorio;

    @FXML
    private ComboBox<String> cbRelatorio;
    @FXML
    private RadioButton rbData;
    @FXML
    private DatePicker dtInicial;
    @FXML
    private DatePicker dtFinal;
    @FXML
    private TextField iptCrzInicial;
    @FXML
    private TextField iptCrzFinal;
    @FXML
    private Button btnGerar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        cbRelatorio.getItems().setAll("LMFC", "LMFS", "Espelho MFD", "Arquivo MFD");
        // relatorio is read only once, here, so the opener must assign it before loading the
        // screen; a later change does not reach a window that is already open.
        cbRelatorio.getSelectionModel().select(relatorio);
        // The default period runs from the first day of the current month up to today.
        dtInicial.setValue(LocalDate.now().withDayOfMonth(1));
        dtFinal.setValue(LocalDate.now());
        // gerar calls SessaoController.ecf without a null check, so generation is blocked from the
        // start when no fiscal printer driver is loaded.
        btnGerar.setDisable(SessaoController.ecf == null);
    }

    @FXML
    private void gerar(ActionEvent event) {
        String inicio, fim;
        if (cbRelatorio.getValue() == null) {
            Mensagem.mensagemAlerta("Selecione o relatório!");
            return;
        } else if (rbData.isSelected()) {
            // In date mode both dates are required, and the end may equal the start but not come
            // before it.
            if (dtInicial.getValue() == null || dtFinal.getValue() == null || dtFinal.getValue().isBefore(dtInicial.getValue())) {
                Mensagem.mensagemAlerta("Informe um período válido!");
                return;
            }
            // Dates go to the driver as day, month and four-digit year with no separators, giving
            // eight digits.
            inicio = Util.formataLocalDate(dtInicial.getValue(), "ddMMyyyy");
            fim = Util.formataLocalDate(dtFinal.getValue(), "ddMMyyyy");
        } else {
            inicio = iptCrzInicial.getText().trim();
            fim = iptCrzFinal.getText().trim();
            // Only one to four digits are accepted, so the parse cannot overflow or go negative;
            // an end lower than the start is refused, while an equal end is accepted.
            if (!inicio.matches("\\d{1,4}") || !fim.matches("\\d{1,4}") || Integer.parseInt(fim) < Integer.parseInt(inicio)) {
                Mensagem.mensagemAlerta("Informe um intervalo de CRZ válido!");
                return;
            }
            // Each number is left-padded to four digits: "7" becomes "0007" and "0012" stays
            // "0012".
            inicio = String.format("%04d", Integer.parseInt(inicio));
            fim = String.format("%04d", Integer.parseInt(fim));
        }
        String nome = cbRelatorio.getValue();
        // The period type is "DATAM" for dates and "CRZ" otherwise, matching the two formats built
        // above.
        String[] retorno = SessaoController.ecf.relatorioMenuFiscal(nome, rbData.isSelected() ? "DATAM" : "CRZ", inicio, fim);
        // Success needs a non-empty array whose first element is "OK"; anything else, including
        // null, shows the driver's latest returns.
        if (retorno != null && retorno.length > 0 && "OK".equals(retorno[0])) {
            Mensagem.mesagemInfo(nome + " gerado com sucesso!");
        } else {
            Mensagem.mensagemErro("Erro ao gerar " + nome + ": " + SessaoController.ecf.getRetornos());
        }
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(btnGerar.getScene());
    }
}
