/*
 * Edits two delivery settings of the logged company: the screen refresh time and the number of
 * dispatch copies. salvar parses both values, updates the parametro row, copies them into the
 * session parameter and closes the window.
 */
package com.obdanix.controller;

import com.obdanix.paf.util.Mensagem;
import java.net.URL;
import java.util.ResourceBundle;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Configuração da expedição (ExpedicaoController.abreParametroDelivery): o tempo de atualização
 * da tela (segundos) e o número de vias da expedição, gravados no parâmetro da empresa logada.
 */
public class ConfiguracaoDeliveryController implements Initializable {

    @FXML
    private TextField iptTimeout;
    @FXML
    private TextField iptNumeroVias;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        iptTimeout.setText(String.valueOf(SessaoController.parametroEmpresaLogado.getTimeout_tela_delivery()));
        iptNumeroVias.setText(String.valueOf(SessaoController.parametroEmpresaLogado.getNumero_vias_expedicao()));
    }

    @FXML
    private void salvar(ActionEvent event) {
        // Both fields are parsed before anything is written, so one bad value aborts the whole
        // save. For example, "30 " is accepted as 30, while "3.5" or an empty field shows the
        // alert.
        Integer timeout, vias;
        try {
            timeout = Integer.valueOf(iptTimeout.getText().trim());
            vias = Integer.valueOf(iptNumeroVias.getText().trim());
        } catch (NumberFormatException e) {
            Mensagem.mesagemAlerta("Informe números inteiros!", iptTimeout.getScene().getWindow());
            return;
        }
        // Any integer, including zero or a negative one, is written as typed; the row is matched
        // by the company id.
        SessaoController.getCon().createQuery("update parametro set timeout_tela_delivery = :timeout, numero_vias_expedicao = :vias where id_empresa = :empresa")
                .addParameter("timeout", timeout).addParameter("vias", vias)
                .addParameter("empresa", SessaoController.empresaLogada.getId_empresa()).executeUpdate();
        // The session copy is updated after the database, so later screens see the new values
        // without reloading parametro.
        SessaoController.parametroEmpresaLogado.setTimeout_tela_delivery(timeout);
        SessaoController.parametroEmpresaLogado.setNumero_vias_expedicao(vias);
        // Closing is shared with the exit button.
        sair(event);
    }

    @FXML
    private void sair(ActionEvent event) {
        ((Stage) iptTimeout.getScene().getWindow()).close();
    }
}
