/*
 * Lists the company's bills that are in use, with number, status and total, loaded once when the
 * screen opens. The only action, Voltar, returns to the table map.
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Comandas (Modulo.toComandas, no conteúdo principal): as comandas em uso da empresa com situação
 * e total; Voltar leva ao mapa de mesas.
 */
public class ComandasController implements Initializable {

    @FXML
    private TableView<Mesa> tblComandas;
    @FXML
    private TableColumn<Mesa, String> colNumero;
    @FXML
    private TableColumn<Mesa, String> colSituacao;
    @FXML
    private TableColumn<Mesa, String> colTotal;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        colNumero.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNumero_mesa()));
        colSituacao.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSituacao()));
        // Bills with no total yet show an empty cell instead of a formatted zero.
        colTotal.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValor_total() == null ? "" : OUtils.formataParaMoeda(c.getValue().getValor_total())));
        // Only active, non-'Livre' bills of the logged company are listed, leaving out the number
        // '999999999'. The list is read once here and is not refreshed while the screen stays
        // open.
        tblComandas.setItems(FXCollections.observableArrayList(
                SessaoController.defaultDao.mesaService.customSelect("select * from mesa where inativo = 0 and situacao != 'Livre' and numero_mesa != '999999999' and id_empresa = "
                        + SessaoController.empresaLogada.getId_empresa() + " order by numero_mesa", new Mesa())));
    }

    @FXML
    private void voltar(ActionEvent event) {
        Modulo.toMesa2();
    }
}
