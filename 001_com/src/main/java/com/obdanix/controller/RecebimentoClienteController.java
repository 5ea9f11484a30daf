/*
 * Receiving screen for customer accounts. It registers itself and a RecebimentoClienteView in
 * AppControllerController statics, so the customer-selection and payment screens opened from here
 * can reach it, and it unregisters both when its window is hidden. The customer, the open accounts
 * and the table are public so that view and those screens can fill them.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Cliente;
import com.obdanix.paf.util.Modulo;
import com.obdanix.pojo.ContasReceber;
import com.obdanix.view.RecebimentoClienteView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Region;

/**
 * Recebimento de contas de clientes no caixa: escolhe o cliente (ClienteFXML), marca as contas
 * a receber em aberto dele e abre as formas de recebimento (FormasRecebimentoFXML).
 */
public class RecebimentoClienteController implements Initializable {

    /**
     * The customer currently chosen; null until a selection reaches this screen.
     */
    public Cliente cliente;
    /**
     * Backing list for the accounts table, created once and kept for the screen's lifetime.
     */
    public ObservableList<ContasReceber> contas = FXCollections.observableArrayList();

    @FXML
    public Label lblCliente;
    @FXML
    public Label lblTotalSelecionado;
    @FXML
    public TableView<ContasReceber> tblContas;
    @FXML
    public TableColumn<ContasReceber, CheckBox> colSelecionado;
    @FXML
    public TableColumn<ContasReceber, String> colDocumento;
    @FXML
    public TableColumn<ContasReceber, String> colVencimento;
    @FXML
    public TableColumn<ContasReceber, String> colValor;
    @FXML
    public Button btnReceber;
    @FXML
    public Region region;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Registration happens before any child window can open, so the selection screens find
        // this instance for as long as it is open.
        AppControllerController.recebimentoClienteController = this;
        AppControllerController.recebimentoClienteView = new RecebimentoClienteView(this);
        // The scene and window do not exist yet during initialize, so the hide handler is attached
        // on a later pulse; it replaces any other onHidden handler of that window.
        Platform.runLater(() -> lblCliente.getScene().getWindow().setOnHidden(e -> {
            // sem a tela aberta, a escolha de cliente não deve mais vir para cá
            AppControllerController.recebimentoClienteView = null;
            AppControllerController.recebimentoClienteController = null;
        }));
    }

    @FXML
    private void selecionarCliente(ActionEvent event) {
        // The customer screen is owned by this window, so the chosen customer comes back while
        // this screen is still registered.
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ClienteFXML.fxml"), lblCliente.getScene().getWindow());
    }

    @FXML
    private void receber(ActionEvent event) {
        // Passes region, together with the owner window, to the decorated opener.
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/FormasRecebimentoFXML.fxml"), lblCliente.getScene().getWindow(), region);
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(lblCliente.getScene());
    }
}
