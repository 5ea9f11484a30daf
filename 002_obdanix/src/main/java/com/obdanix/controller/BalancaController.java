/*
 * JavaFX controller for the scale settings screen. initialize fills the port list from the serial
 * ports Balanca reports and a fixed set of speeds, then loads the ini into the ini field and
 * copies its values into the controls. salvar validates the form, writes six keys back into that
 * same Ini object, stores it and empties pnl_conteudo to close the screen; cancelar only empties
 * it. salvar therefore depends on initialize having set ini.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXToggleButton;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.MaskFieldUtil;
import com.obdanix.ECF.Util.Util;
import com.obdanix.Util.Balanca;
import com.obdanix.Util.Mensagem;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.AnchorPane;

import org.ini4j.Ini;

/**
 * Balança do terminal: grava em C:\Chef\Balanca.ini, seção [Balancas1], as chaves que o PDV lê
 * (porta, timeOut em segundos, velocidade, balancaContinua, balancaFisica e tipoImplementacao,
 * "1" = tela nova de pesagem). Flags são gravadas "1"/"0".
 */
public class BalancaController implements Initializable {

    /**
     * Every key is read and written under this single section.
     */
    private static final String SECAO = "Balancas1";

    /**
     * Loaded in initialize and reused by salvar, so saving keeps any other sections and keys
     * already in the file.
     */
    Ini ini;

    @FXML
    private AnchorPane pnl_conteudo;
    @FXML
    private ComboBox<String> cbPorta;
    @FXML
    private ComboBox<String> cbVelocidade;
    @FXML
    private JFXTextField iptTimeOut;
    @FXML
    private JFXToggleButton ckBalancaFisica;
    @FXML
    private JFXToggleButton ckBalancaContinua;
    @FXML
    private JFXToggleButton ckNovaImplementacao;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // A porta pode ser digitada: portas que o sistema não lista (ex.: pseudo-terminais) também valem.
        cbPorta.setEditable(true);
        try {
            // Null entries returned by the port lookup are dropped before they reach the combo
            // box.
            cbPorta.getItems().addAll(Arrays.stream(Balanca.getListPortIdentifier()).filter(Objects::nonNull).toArray(String[]::new));
        } catch (Exception | LinkageError e) {
            LogUtils.error("Não foi possível listar as portas seriais: " + e);
        }
        cbVelocidade.getItems().addAll("2400", "4800", "9600", "19200", "38400", "57600", "115200");
        MaskFieldUtil.numericField(iptTimeOut);

        try {
            ini = new Ini(Util.verificaSeExiste(ControllerUtils.dirBalancas));
            String porta = ini.get(SECAO, "porta");
            if (porta != null && !porta.isEmpty()) {
                // A saved port the system no longer lists is added, so it still appears selected
                // and is written back unchanged on save.
                if (!cbPorta.getItems().contains(porta)) {
                    cbPorta.getItems().add(porta);
                }
                cbPorta.getSelectionModel().select(porta);
            }
            // A missing key falls back to 9600 baud and a timeout of 1; only null triggers the
            // fallback, an empty value is used as it is.
            cbVelocidade.getSelectionModel().select(ini.get(SECAO, "velocidade") == null ? "9600" : ini.get(SECAO, "velocidade"));
            iptTimeOut.setText(ini.get(SECAO, "timeOut") == null ? "1" : ini.get(SECAO, "timeOut"));
            // A toggle is on only for the exact text "1"; any other value, including a missing
            // key, turns it off.
            ckBalancaFisica.setSelected("1".equals(ini.get(SECAO, "balancaFisica")));
            ckBalancaContinua.setSelected("1".equals(ini.get(SECAO, "balancaContinua")));
            ckNovaImplementacao.setSelected("1".equals(ini.get(SECAO, "tipoImplementacao")));
        } catch (IOException e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Não foi possível ler o arquivo " + ControllerUtils.dirBalancas + "!");
        }
    }

    @FXML
    private void salvar(ActionEvent event) {
        // Trimmed because the combo box is editable and a typed port may carry spaces; an empty
        // port is accepted when no physical scale is enabled.
        String porta = cbPorta.getValue() == null ? "" : cbPorta.getValue().trim();
        if (ckBalancaFisica.isSelected() && porta.isEmpty()) {
            Mensagem.mensagemAlerta("Informe a porta da balança!");
            return;
        }
        if (cbVelocidade.getValue() == null) {
            Mensagem.mensagemAlerta("Selecione a velocidade!");
            return;
        }
        // O PDV usa o timeOut em segundos e só aceita de 1 a 9 (acima disso assume 1 segundo).
        int timeOut;
        try {
            // Blank or non-numeric text becomes 0 and then fails the range check; "12" parses but
            // is rejected by the upper bound of 9.
            timeOut = Integer.parseInt(iptTimeOut.getText().trim());
        } catch (NumberFormatException e) {
            timeOut = 0;
        }
        if (timeOut < 1 || timeOut > 9) {
            Mensagem.mensagemAlerta("Informe o timeout em segundos, de 1 a 9!");
            return;
        }
        try {
            // All keys are put before a single store; on IOException the screen stays open so the
            // user can try again.
            ini.put(SECAO, "porta", porta);
            ini.put(SECAO, "timeOut", String.valueOf(timeOut));
            ini.put(SECAO, "velocidade", cbVelocidade.getValue());
            ini.put(SECAO, "balancaFisica", ckBalancaFisica.isSelected() ? "1" : "0");
            ini.put(SECAO, "balancaContinua", ckBalancaContinua.isSelected() ? "1" : "0");
            ini.put(SECAO, "tipoImplementacao", ckNovaImplementacao.isSelected() ? "1" : "0");
            ini.store();
            Mensagem.mensagemSucesso("Parâmetros da balança salvos com sucesso!");
            // Clearing the content pane closes the screen after a successful save.
            pnl_conteudo.getChildren().clear();
        } catch (IOException e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Não foi possível salvar o arquivo " + ControllerUtils.dirBalancas + "!");
        }
    }

    @FXML
    private void cancelar(ActionEvent event) {
        // Discards unsaved edits; the file is untouched because nothing is put into ini outside
        // salvar.
        pnl_conteudo.getChildren().clear();
    }
}
