/*
 * Customer-facing weighing checkout screen. initialize sets up the item columns, registers this
 * controller on novabalancaController (check and checkoutAberto) and arranges for checkoutAberto
 * to go back to false when the window hides. notificar then shows the bill number, the total and
 * the registered items for the order it receives.
 */
package com.obdanix.controller;

import org.sql2o.Connection;
import com.obdanix.conexao.Conexao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.paf.util.OUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Tela de conferência da pesagem (janela à parte, voltada ao cliente): mostra a comanda do último
 * registro da balança com os itens e o total. A NovaBalancaController avisa cada registro por
 * notificar enquanto a tela está aberta.
 */
public class CheckoutBalancaController implements Initializable {

    /**
     * Must be set before the FXML loads, since initialize writes to it straight away.
     */
    public static NovaBalancaController novabalancaController;

    @FXML
    private Label lblComanda;
    @FXML
    private Label lblTotal;
    @FXML
    private TableView<Pedido_item> tblItens;
    @FXML
    private TableColumn<Pedido_item, String> colProduto;
    @FXML
    private TableColumn<Pedido_item, String> colQnt;
    @FXML
    private TableColumn<Pedido_item, String> colTotal;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        colProduto.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getProduto()));
        colQnt.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getQuantidade().toString()));
        colTotal.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getTotal())));
        novabalancaController.check = this;
        novabalancaController.checkoutAberto = true;
        // The scene is not attached yet during initialize, so the hide handler is installed on the
        // next pulse; after that, checkoutAberto is true only while this window is shown.
        Platform.runLater(() -> lblComanda.getScene().getWindow().setOnHidden(e -> novabalancaController.checkoutAberto = false));
    }

    public void notificar(Pedido p) {
        // A null order leaves the previous bill on screen untouched.
        if (p == null) {
            return;
        }
        Mesa comanda = SessaoController.defaultDao.mesaService.getByID(p.getId_mesa(), new Mesa());
        // When the order has no mesa row, its own id is shown instead of a bill number.
        lblComanda.setText(comanda == null ? p.getId_pedido().toString() : comanda.getNumero_mesa().toString());
        lblTotal.setText(OUtils.formataParaMoeda(p.getTotal_pedido()));
        try (Connection con = Conexao.getSql2o().open()) {
            // Only items with situacao 'Registrado' are listed. The connection is closed as soon
            // as the rows are fetched, and the table items are replaced each time.
            tblItens.setItems(FXCollections.observableArrayList(con.createQuery("select * from pedido_item where situacao = 'Registrado' and id_pedido = :id")
                    .addParameter("id", p.getId_pedido()).executeAndFetch(Pedido_item.class)));
        }
    }
}
