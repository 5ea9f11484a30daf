/*
 * Quick delivery-customer form. initialize builds the view, lets it set up the components, seeds
 * idCidade with the logged company's city, and then wires the city and neighbourhood combos.
 * Choosing a different city reloads the neighbourhood list and clears idBairro; choosing a
 * neighbourhood stores its id. salvar checks name and phone first, then hands the save to the view
 * and closes the window only when the view reports success.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXCheckBox;
import com.obdanix.ECF.model.Bairro;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.paf.util.FxUtilTest;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.view.CadastroClienteDeliveryView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * Cadastro rápido de cliente do delivery (nome, documento, telefone e endereço). A gravação nos
 * dois bancos fica em CadastroClienteDeliveryView.salvar.
 */
public class CadastroClienteDeliveryController implements Initializable {

    @FXML
    public TextField iptNome;
    @FXML
    public TextField iptFone;
    @FXML
    public TextField iptCgcCpf;
    @FXML
    public JFXCheckBox ckTipoDocumento;
    @FXML
    public TextField iptCep;
    @FXML
    public ComboBox<String> cbTipoLogradouro;
    @FXML
    public TextField iptLogradouro;
    @FXML
    public TextField iptNumero;
    @FXML
    public TextField iptComplemento;
    @FXML
    public TextField iptReferencia;
    @FXML
    public ComboBox<Cidade> cbCidade;
    @FXML
    public ComboBox<Bairro> cbBairro;

    public Integer idCidade;
    public Integer idBairro;
    private CadastroClienteDeliveryView view;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The view is built and started before the listeners below are added, so any value
        // startComponents puts into the combos does not fire them.
        view = new CadastroClienteDeliveryView(this);
        view.startComponents();
        idCidade = SessaoController.empresaLogada.getId_cidade();
        cbCidade.valueProperty().addListener((obs, antiga, nova) -> {
            Cidade cidade = FxUtilTest.getComboBoxValue(cbCidade);
            // Comparing with idCidade means picking the city already held, including the company's
            // own city at start, keeps the current neighbourhood list and idBairro.
            if (cidade != null && !cidade.getId_cidade().equals(idCidade)) {
                idCidade = cidade.getId_cidade();
                // The previous neighbourhood belongs to the old city, so its id is dropped before
                // the new list replaces the items.
                idBairro = null;
                cbBairro.getItems().setAll(SessaoController.defaultDao.enderecoDao.listarBairros(idCidade));
            }
        });
        cbBairro.valueProperty().addListener((obs, antigo, novo) -> {
            Bairro bairro = FxUtilTest.getComboBoxValue(cbBairro);
            // A cleared combo, for example after setAll replaces the items, yields null here, so
            // idBairro goes back to null.
            idBairro = bairro == null ? null : bairro.getId_bairro();
        });
    }

    @FXML
    private void salvar(ActionEvent event) {
        // Because of the trim, a name or phone made only of spaces counts as empty.
        if (iptNome.getText().trim().isEmpty() || iptFone.getText().trim().isEmpty()) {
            MetreMessage.dialogAlert("Informe o nome e o telefone do cliente!", null, iptNome.getScene().getWindow());
            return;
        }
        // When the view reports failure, the window stays open with the typed data so the user can
        // retry.
        if (view.salvar()) {
            Modulo.fecharJanela(iptNome.getScene());
        } else {
            MetreMessage.dialogAlert("Não foi possível salvar o cliente!", null, iptNome.getScene().getWindow());
        }
    }

    @FXML
    private void cancelar(ActionEvent event) {
        Modulo.fecharJanela(iptNome.getScene());
    }
}
