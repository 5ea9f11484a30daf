/*
 * Fills a read-only table with every table account returned by the session's mesa DAO, showing its
 * number, name, status and formatted total, and closes the window on exit. Each column reads its
 * value from the Mesa row when the cell is built. The list is fetched once in initialize, so it is
 * a snapshot and is not refreshed while the window stays open.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Mesa;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Gerenciar contas (botão do mapa de mesas): as mesas/contas da empresa com nome, situação e total.
 */
public class GerirMesasController implements Initializable {

    @FXML
    private TableView<Mesa> tblMesas;
    @FXML
    private TableColumn<Mesa, String> colNumero;
    @FXML
    private TableColumn<Mesa, String> colNome;
    @FXML
    private TableColumn<Mesa, String> colSituacao;
    @FXML
    private TableColumn<Mesa, String> colTotal;
    @FXML
    private Button btnSair;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        colNumero.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNumero_mesa()));
        colNome.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNome()));
        colSituacao.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSituacao()));
        // A null total shows as an empty cell instead of being passed to the currency formatter.
        colTotal.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValor_total() == null ? "" : OUtils.formataParaMoeda(c.getValue().getValor_total())));
        tblMesas.setItems(FXCollections.observableArrayList(SessaoController.defaultDao.mesaDao.listarMesas()));
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(btnSair.getScene());
    }
}
