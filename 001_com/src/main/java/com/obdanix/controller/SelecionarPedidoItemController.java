/*
 * Picks one order item from a list the caller supplies, for cases where the same product was
 * entered more than once. The caller sets itns and homeController before loading the screen, then
 * reads itemSelecionado after it closes. Confirm, double-click and Enter choose the selected row;
 * the cancel button and Escape set null and close.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

/**
 * Escolha da linha registrada de onde sai o cancelamento, quando o mesmo produto (com o mesmo
 * recado) foi lançado mais de uma vez na conta. HomeController preenche itns e lê itemSelecionado
 * depois que a janela fecha: null quando fechada sem escolha.
 */
public class SelecionarPedidoItemController implements Initializable {

    /**
     * Result the caller reads after the window closes; selecionar is the only place that sets it
     * and cancelar the only place that clears it.
     */
    public static Pedido_item itemSelecionado;
    /**
     * Items to list. They must be set before the FXML is loaded, since initialize binds the table
     * to them.
     */
    public static ObservableList<Pedido_item> itns;
    public static HomeController homeController;

    @FXML
    private TableView<Pedido_item> tblItens;
    @FXML
    private TableColumn<Pedido_item, String> colProduto, colQuantidade, colHora, colGarcon, colTotal;
    @FXML
    private Button btnConfirmar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        colProduto.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getProduto()));
        // The quantity is passed through OUtils.isInteiroReturn and then converted to text.
        colQuantidade.setCellValueFactory(c -> new SimpleStringProperty(OUtils.isInteiroReturn(c.getValue().getQuantidade()).toString()));
        colHora.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataDataTime(c.getValue().getDt_pedido())));
        colGarcon.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getGarcon()));
        colTotal.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getTotal())));
        tblItens.setItems(itns);
        // The first row is preselected, so Enter confirms at once and the confirm button starts
        // enabled whenever the list has items.
        tblItens.getSelectionModel().selectFirst();
        btnConfirmar.disableProperty().bind(tblItens.getSelectionModel().selectedItemProperty().isNull());
        // Focus is deferred until the window is shown, so that key presses reach the table.
        Platform.runLater(tblItens::requestFocus);
    }

    @FXML
    private void confirmar(ActionEvent event) {
        selecionar();
    }

    @FXML
    private void cancelar(ActionEvent event) {
        itemSelecionado = null;
        Modulo.fecharJanela(tblItens.getScene());
    }

    @FXML
    private void tabelaClicada(MouseEvent event) {
        if (event.getClickCount() == 2) {
            selecionar();
        }
    }

    @FXML
    private void teclaPressionada(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            selecionar();
        } else if (event.getCode() == KeyCode.ESCAPE) {
            // cancelar ignores its event, so null is passed.
            cancelar(null);
        }
    }

    private void selecionar() {
        Pedido_item pi = tblItens.getSelectionModel().getSelectedItem();
        // With no row selected nothing happens and the window stays open.
        if (pi != null) {
            itemSelecionado = pi;
            Modulo.fecharJanela(tblItens.getScene());
        }
    }
}
