/*
 * Lists the accounts whose table status is "Recebendo" and lets the cashier reopen the selected
 * one through MesaDao. After each change the list is reloaded from the database.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Mesa;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

/**
 * Reabre, pelo caixa, as contas pré-fechadas (mesa "Recebendo"), como o Reabrir Conta da Home
 * (MesaDao.reabrirMesa).
 */
public class ReabrirContaController implements Initializable {

    @FXML
    private ListView<Mesa> lstContas;
    @FXML
    private Button btnSair;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each cell shows "Conta <number>", followed by " - <name>" when the table has a name.
        // Empty cells get no text, so reused cells do not keep stale labels.
        lstContas.setCellFactory(l -> new ListCell<Mesa>() {
            @Override
            protected void updateItem(Mesa m, boolean vazio) {
                super.updateItem(m, vazio);
                setText(vazio || m == null ? null : "Conta " + m.getNumero_mesa() + (m.getNome() == null ? "" : " - " + m.getNome()));
            }
        });
        carregar();
    }

    private void carregar() {
        // The list is replaced as a whole with the tables currently stored with status
        // "Recebendo".
        lstContas.getItems().setAll(SessaoController.defaultDao.mesaDao.listarMesasPorStatus("Recebendo"));
    }

    @FXML
    private void reabrir(ActionEvent event) {
        Mesa mesa = lstContas.getSelectionModel().getSelectedItem();
        if (mesa == null) {
            Mensagem.mensagemAlerta("Selecione a conta a reabrir!");
            return;
        }
        // The selected Mesa goes to the DAO. The list is then reloaded rather than edited in
        // place, so it mirrors the stored statuses.
        SessaoController.defaultDao.mesaDao.reabrirMesa(mesa);
        carregar();
        Mensagem.mesagemInfo("Conta " + mesa.getNumero_mesa() + " reaberta!");
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(btnSair.getScene().getWindow());
    }
}
