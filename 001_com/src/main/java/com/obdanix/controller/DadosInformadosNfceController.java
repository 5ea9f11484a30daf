/*
 * Collects the consumer's name, CPF or CNPJ and address for an NFC-e. It can be prefilled from the
 * customer chosen on the bill. The opener must pass its Stage through setS, because both buttons
 * close it. Once the window is closed, the opener reads getM.
 */
package com.obdanix.controller;

import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.MetreMessage;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Nome/CPF (ou CNPJ) e endereço do consumidor para a NFC-e. getM devolve, depois de fechada a
 * janela, o mapa "nome", "cgccpf" (só dígitos, ausente quando vazio), "logradouro", "numero" e
 * "bairro"; ou null quando a informação foi cancelada.
 */
public class DadosInformadosNfceController implements Initializable {

    /**
     * Optional source for prefilling; when it is null or holds no customer, the form opens empty.
     */
    public static FechamentoContaController fcc;

    private Stage s;
    /**
     * Raw map of String to String. It stays null until confirm succeeds, and cancel sets it back
     * to null.
     */
    private Map m;
    @FXML
    private TextField iptNome;
    @FXML
    private TextField iptCpf;
    @FXML
    private TextField iptLogradouro;
    @FXML
    private TextField iptNumero;
    @FXML
    private TextField iptBairro;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        MaskFieldUtil.cpfCnpjField(iptCpf);
        MaskFieldUtil.maxField(iptNome, 60);
        // cliente já escolhido na conta (exceto o consumidor final) vem preenchido
        if (fcc != null && fcc.cliente != null && fcc.cliente.getId_cliente() != null
                && (SessaoController.consumidorFinal == null || !fcc.cliente.getId_cliente().equals(SessaoController.consumidorFinal.getId_cliente()))) {
            iptNome.setText(fcc.cliente.getNome());
            iptCpf.setText(fcc.cliente.getCgcpf());
            iptLogradouro.setText(fcc.cliente.getLogradouro());
            iptNumero.setText(fcc.cliente.getNumero());
        }
        Platform.runLater(iptCpf::requestFocus);
    }

    public void setS(Stage s) {
        this.s = s;
    }

    public Map getM() {
        return m;
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // Mask characters and any other non-digits are stripped, so only the digit count is
        // checked: empty, 11 (CPF) or 14 (CNPJ) are accepted, and for example a 10-digit entry is
        // refused.
        String documento = iptCpf.getText() == null ? "" : iptCpf.getText().replaceAll("\\D", "");
        if (!documento.isEmpty() && documento.length() != 11 && documento.length() != 14) {
            MetreMessage.dialogAlert("Informe um CPF ou CNPJ válido!", null, s);
            iptCpf.requestFocus();
            return;
        }
        // "nome" is always present, possibly empty. The other keys appear only when their field
        // has non-blank text, so readers must allow for missing keys.
        m = new HashMap<String, String>();
        m.put("nome", iptNome.getText() == null ? "" : iptNome.getText().trim());
        if (!documento.isEmpty()) {
            m.put("cgccpf", documento);
        }
        if (iptLogradouro.getText() != null && !iptLogradouro.getText().trim().isEmpty()) {
            m.put("logradouro", iptLogradouro.getText().trim());
        }
        if (iptNumero.getText() != null && !iptNumero.getText().trim().isEmpty()) {
            m.put("numero", iptNumero.getText().trim());
        }
        if (iptBairro.getText() != null && !iptBairro.getText().trim().isEmpty()) {
            m.put("bairro", iptBairro.getText().trim());
        }
        s.close();
    }

    @FXML
    private void cancelar(ActionEvent event) {
        // A null map is how the opener tells a cancel from a confirm with empty fields.
        m = null;
        s.close();
    }
}
