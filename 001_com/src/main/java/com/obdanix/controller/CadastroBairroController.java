/*
 * Takes the city selected in the client form that opened it, saves a neighborhood with the typed
 * name in that city and its state, and hands the saved record back to that form so it reloads its
 * list. The static client controller must be set, with a city selected, before this window loads.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Bairro;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Cadastro de um bairro na cidade escolhida no cadastro de cliente. O bairro gravado volta
 * selecionado no formulário do cliente.
 */
public class CadastroBairroController implements Initializable {

    /**
     * Read in initialize for the selected city and used again on confirm to hand back the result.
     */
    public static CadastroClienteController cadastroClienteController;

    private Cidade cidade;

    @FXML
    private Label lblCidade;
    @FXML
    private TextField iptNome;
    @FXML
    private Button btnConfirmar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The city is captured once when the window opens; changing the client form's city
        // afterwards does not affect this record.
        cidade = cadastroClienteController.txtCidade.getValue();
        lblCidade.setText(cidade.getNome());
        MaskFieldUtil.maxField(iptNome, 100);
        // Confirm stays disabled while the name is empty.
        btnConfirmar.disableProperty().bind(Bindings.isEmpty(iptNome.textProperty()));
        Platform.runLater(iptNome::requestFocus);
    }

    @FXML
    private void confirmar(ActionEvent event) {
        Bairro bairro = new Bairro();
        bairro.setNome(iptNome.getText().trim());
        bairro.setId_cidade(cidade.getId_cidade());
        bairro.setId_estado(cidade.getId_estado());
        // The insert returns the saved neighborhood, or null on failure; on null the error shows
        // and the window stays open.
        bairro = SessaoController.defaultDao.bairroService.insert(bairro);
        if (bairro == null) {
            Mensagem.mensagemErro("Não foi possível cadastrar o bairro!");
            return;
        }
        // The saved record goes back so that the client form can select it.
        cadastroClienteController.carregarBairros(bairro);
        Modulo.fecharJanela(iptNome.getScene());
    }

    @FXML
    private void cancelar(ActionEvent event) {
        Modulo.fecharJanela(iptNome.getScene());
    }
}
