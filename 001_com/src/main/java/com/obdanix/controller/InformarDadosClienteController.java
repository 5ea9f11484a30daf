/*
 * Collects an optional consumer CPF and name, then either stores them as a new Cliente in
 * SessaoController.consumidor or clears that field. initialize masks the fields and pre-fills them
 * from any consumer already stored, so reopening the dialog edits the previous entry. confirmar
 * closes the window only after it has cleared or replaced the stored consumer. cancelar closes
 * without touching it.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Cliente;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.ValidadorCPFeCNPJ;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;

/**
 * Nome e CPF do consumidor para a NFC-e da conta em fechamento. Ficam em
 * SessaoController.consumidor, que a emissão usa como destinatário quando a conta é do consumidor
 * final e depois limpa. Confirmar com os dois campos vazios retira o consumidor informado.
 */
public class InformarDadosClienteController implements Initializable {

    /**
     * This is passed to every alert this dialog shows. It is only read in this class, so it holds
     * whatever the opener assigned.
     */
    public static Region region;

    @FXML
    private TextField iptCPF;
    @FXML
    private TextField iptNome;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        MaskFieldUtil.cpfField(iptCPF);
        MaskFieldUtil.maxField(iptNome, 60);
        if (SessaoController.consumidor != null) {
            iptCPF.setText(SessaoController.consumidor.getCgcpf());
            iptNome.setText(SessaoController.consumidor.getNome());
        }
        // Focus is requested through runLater, after FXML loading has finished, rather than during
        // initialize.
        Platform.runLater(iptCPF::requestFocus);
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // Mask characters are stripped so that only digits are validated and stored.
        String cpf = iptCPF.getText() == null ? "" : iptCPF.getText().replaceAll("\\D", "");
        String nome = iptNome.getText() == null ? "" : iptNome.getText().trim();
        // Checks run in order: both fields empty clears the consumer; otherwise the CPF is
        // validated first and then a name of at least two characters. Each failure keeps the
        // window open with focus on the failing field.
        if (cpf.isEmpty() && nome.isEmpty()) {
            SessaoController.consumidor = null;
        } else if (!ValidadorCPFeCNPJ.isValidCPF(cpf)) {
            MetreMessage.dialogAlert("CPF inválido!", region, iptCPF.getScene().getWindow());
            iptCPF.requestFocus();
            return;
        } else if (nome.length() < 2) {
            MetreMessage.dialogAlert("Informe o nome do consumidor!", region, iptCPF.getScene().getWindow());
            iptNome.requestFocus();
            return;
        } else {
            Cliente consumidor = new Cliente();
            consumidor.setCgcpf(cpf);
            consumidor.setNome(nome);
            SessaoController.consumidor = consumidor;
        }
        Modulo.fecharJanela(iptCPF.getScene());
    }

    @FXML
    private void cancelar(ActionEvent event) {
        Modulo.fecharJanela(iptCPF.getScene());
    }
}
