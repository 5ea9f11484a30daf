/*
 * Backs a read-only window that shows one account's items and receipts. The static mesa and pedido
 * carry the account into the window. initialize hands the whole controller to DetalheContaView.
 * JavaFX calls initialize only after every @FXML field is injected, so the view receives labels,
 * tables and columns that already exist. The only action closes the window.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.paf.util.Modulo;
import com.obdanix.view.DetalheContaView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Detalhe (somente leitura) de uma conta: itens lançados e recebimentos. mesa e pedido devem ser
 * atribuídos antes de carregar o FXML (ExpedicaoController.VerConta); DetalheContaView preenche a
 * tela.
 */
public class DetalheContaController implements Initializable {

    /**
     * Static, so every instance shares it and it keeps its last value after the window closes; the
     * next opening sees whatever was assigned last.
     */
    public static Mesa mesa;
    public static Pedido pedido;

    @FXML
    public Label lblTituloConta;
    @FXML
    public Label lblConta;
    @FXML
    public Label lblAbertura;
    @FXML
    public Label lblFechamento;
    @FXML
    public Label lblCliente;
    @FXML
    public Label lblTotal;
    @FXML
    public Label lblCouvert;
    @FXML
    public Label lblTaxaServico;
    @FXML
    public Label lblTaxaEntrega;
    @FXML
    public Label lblDesconto;
    @FXML
    public Label lblAcrescimo;
    @FXML
    public Label lblRecebido;
    @FXML
    public Label lblSituacao;

    /**
     * Not an FXML field, so it stays null until something assigns it.
     */
    public ObservableList<Pedido_item> itens;
    @FXML
    public TableView<Pedido_item> tblMovimentacao;
    @FXML
    public TableColumn<Pedido_item, String> colQntde;
    @FXML
    public TableColumn<Pedido_item, String> colSituacao;
    @FXML
    public TableColumn<Pedido_item, String> colProduto;
    @FXML
    public TableColumn<Pedido_item, String> colHora;
    @FXML
    public TableColumn<Pedido_item, String> colAtendente;
    @FXML
    public TableColumn<Pedido_item, String> colPreco;
    @FXML
    public TableColumn<Pedido_item, String> colTotal;
    @FXML
    public TableColumn<Pedido_item, String> colTransferido;
    @FXML
    public TableColumn<Pedido_item, String> colRecado;

    /**
     * Also not injected; it starts null like itens.
     */
    public ObservableList<Pedido_recebimento> recebimentos;
    @FXML
    public TableView<Pedido_recebimento> tblRecebimentos;
    @FXML
    public TableColumn<Pedido_recebimento, String> colRecebimentoHora;
    @FXML
    public TableColumn<Pedido_recebimento, String> colRecebimentoValor;
    @FXML
    public TableColumn<Pedido_recebimento, String> colRecebimentoNome;
    @FXML
    public TableColumn<Pedido_recebimento, String> colRecebimentoForma;
    @FXML
    public TableColumn<Pedido_recebimento, String> colStatus;
    @FXML
    private Button btnFechar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Only the constructor call matters here, since the instance is not stored.
        new DetalheContaView(this);
    }

    @FXML
    private void fechar(ActionEvent event) {
        // Closes through the button's own scene, so it works in whichever window the FXML was
        // loaded into.
        Modulo.fecharJanela(btnFechar.getScene());
    }
}
