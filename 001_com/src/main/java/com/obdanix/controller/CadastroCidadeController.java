/*
 * Takes the state selected in the client form that opened it, saves a city with the typed name and
 * code in that state, and hands the saved record back to that form. The static client controller
 * must be set, with a state selected, before this window loads.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Cidade;
import com.obdanix.ECF.model.Estado;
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
 * Cadastro de uma cidade no estado escolhido no cadastro de cliente. A cidade gravada volta
 * selecionada no formulário do cliente. O código é o do IBGE, usado no endereço da NFC-e.
 */
public class CadastroCidadeController implements Initializable {

    public static CadastroClienteController cadastroClienteController;

    private Estado estado;

    @FXML
    private Label lblEstado;
    @FXML
    private TextField iptNome;
    @FXML
    private TextField iptCodigo;
    @FXML
    private Button btnConfirmar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The state is captured once when the window opens; changing the client form's state
        // afterwards does not affect this record.
        estado = cadastroClienteController.txtEstado.getValue();
        lblEstado.setText(estado.getUf());
        MaskFieldUtil.maxField(iptNome, 100);
        // The code field gets numericField with a limit of 7, and it may be left blank because
        // only the name enables Confirm.
        MaskFieldUtil.numericField(iptCodigo, 7);
        btnConfirmar.disableProperty().bind(Bindings.isEmpty(iptNome.textProperty()));
        Platform.runLater(iptNome::requestFocus);
    }

    @FXML
    private void confirmar(ActionEvent event) {
        Cidade cidade = new Cidade();
        cidade.setNome(iptNome.getText().trim());
        // The code is trimmed and saved as text, so a blank field stores an empty code.
        cidade.setCodigo(iptCodigo.getText().trim());
        cidade.setId_estado(estado.getId_estado());
        // A null result means the insert failed; the message shows and the window stays open
        // without touching the client form.
        cidade = SessaoController.defaultDao.cidadeService.insert(cidade);
        if (cidade == null) {
            Mensagem.mensagemErro("Não foi possível cadastrar a cidade!");
            return;
        }
        // carregarCidades acrescenta à lista; limpa antes para não repetir as cidades.
        cadastroClienteController.txtCidade.getItems().clear();
        cadastroClienteController.carregarCidades(cidade);
        Modulo.fecharJanela(iptNome.getScene());
    }

    @FXML
    private void cancelar(ActionEvent event) {
        Modulo.fecharJanela(iptNome.getScene());
    }
}
