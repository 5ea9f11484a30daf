/*
 * Drives the courier's screen. The left table lists orders waiting for delivery that are not
 * pickups, and the right one lists the orders this courier took out. sairParaEntrega stamps the
 * selected waiting orders with the time, the courier and the out-for-delivery status.
 * marcarEntregue stamps the courier's selected orders as delivered. Both save each order and then
 * reload the two tables through loadDatas. The static entregador must be set before the FXML
 * loads, because initialize ends by calling loadDatas, which reads it.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Colaborador;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.PedidoStatus;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Terminal do entregador (tipo "Expedição Entregadores"): depois de escolher-se em EntregadorFXML
 * (entregador), o entregador pega os pedidos prontos (Aguardando Entrega) e marca como entregues
 * os que levou (Saiu Entrega).
 */
public class ExpedicaoEntregadoresController implements Initializable {

    /**
     * Must be non-null whenever loadDatas or sairParaEntrega runs, since both call its getters.
     */
    public static Colaborador entregador;

    @FXML
    private Label lblEntregador;
    @FXML
    private TableView<Pedido> tblDisponiveis;
    @FXML
    private TableColumn<Pedido, String> colDisponivelPedido;
    @FXML
    private TableColumn<Pedido, String> colDisponivelCliente;
    @FXML
    private TableColumn<Pedido, String> colDisponivelEndereco;
    @FXML
    private TableColumn<Pedido, String> colDisponivelTotal;
    @FXML
    private TableView<Pedido> tblMeusPedidos;
    @FXML
    private TableColumn<Pedido, String> colMeuPedido;
    @FXML
    private TableColumn<Pedido, String> colMeuCliente;
    @FXML
    private TableColumn<Pedido, String> colMeuEndereco;
    @FXML
    private TableColumn<Pedido, String> colMeuSaida;
    @FXML
    private Button btnSairEntrega;
    @FXML
    private Button btnEntregue;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Registering here lets other code reach this controller, for example to call loadDatas.
        AppControllerController.expedicaoEntregadoresController = this;
        colDisponivelPedido.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getId_pedido().toString()));
        colDisponivelCliente.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNome()));
        colDisponivelEndereco.setCellValueFactory(c -> new SimpleStringProperty(endereco(c.getValue())));
        colDisponivelTotal.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getTotal_pedido())));
        colMeuPedido.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getId_pedido().toString()));
        colMeuCliente.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNome()));
        colMeuEndereco.setCellValueFactory(c -> new SimpleStringProperty(endereco(c.getValue())));
        colMeuSaida.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataDataTime(c.getValue().getDt_saiu_entrega())));
        // Multiple selection lets the courier take out or close several orders in one click.
        tblDisponiveis.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tblMeusPedidos.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Bound to the selected-items lists, so each button is enabled only while at least one row
        // is selected, and the binding keeps tracking after each reload.
        btnSairEntrega.disableProperty().bind(Bindings.isEmpty(tblDisponiveis.getSelectionModel().getSelectedItems()));
        btnEntregue.disableProperty().bind(Bindings.isEmpty(tblMeusPedidos.getSelectionModel().getSelectedItems()));
        loadDatas();
    }

    /**
     * Builds street, number - neighborhood, for example Rua A, 10 - Centro.
     */
    private String endereco(Pedido p) {
        return p.getLogradouro_entrega() + ", " + p.getNumero_entrega() + " - " + p.getBairro_entrega();
    }

    public void loadDatas() {
        lblEntregador.setText(entregador.getNome());
        // Only Boolean.TRUE is filtered out, so an order whose retirada is null counts as a
        // delivery and is offered.
        tblDisponiveis.setItems(FXCollections.observableArrayList(SessaoController.defaultDao.pedidoDao.pesquisarDelivery(PedidoStatus.Aguardando_Entrega.getStatus())
                .stream().filter(p -> !Boolean.TRUE.equals(p.getRetirada())).collect(Collectors.toList())));
        // The comparison is called on the courier's id, so orders with no courier id never match,
        // and other couriers' orders are hidden.
        tblMeusPedidos.setItems(FXCollections.observableArrayList(SessaoController.defaultDao.pedidoDao.pesquisarDelivery(PedidoStatus.Saiu_Entrega.getStatus())
                .stream().filter(p -> entregador.getId_colaborador().equals(p.getId_colaborador_entregador())).collect(Collectors.toList())));
    }

    @FXML
    private void sairParaEntrega(ActionEvent event) {
        // Works on a snapshot of the selection, so the loop runs over a fixed list.
        List<Pedido> pedidos = new ArrayList<>(tblDisponiveis.getSelectionModel().getSelectedItems());
        for (Pedido p : pedidos) {
            // Date, courier id and name, and status are all set before the merge, so one save
            // moves the order into this courier's list.
            p.setDt_saiu_entrega(new Date());
            p.setId_colaborador_entregador(entregador.getId_colaborador());
            p.setNome_entregador(entregador.getNome());
            p.setSitucao(PedidoStatus.Saiu_Entrega.getStatus());
            SessaoController.defaultDao.pedidoService.mergenoreturn(p);
        }
        // The reload fetches both lists again, so saved orders move from the left table to the
        // right.
        loadDatas();
    }

    @FXML
    private void marcarEntregue(ActionEvent event) {
        List<Pedido> pedidos = new ArrayList<>(tblMeusPedidos.getSelectionModel().getSelectedItems());
        for (Pedido p : pedidos) {
            // Delivered orders drop out of both tables on reload, because loadDatas asks only for
            // Aguardando_Entrega and Saiu_Entrega.
            p.setDt_retorno_entrega(new Date());
            p.setSitucao(PedidoStatus.Entregue.getStatus());
            SessaoController.defaultDao.pedidoService.mergenoreturn(p);
        }
        loadDatas();
    }

    @FXML
    private void atualizar(ActionEvent event) {
        loadDatas();
    }

    @FXML
    private void trocarEntregador(ActionEvent event) {
        // Cleared before leaving, so the next courier must choose again.
        entregador = null;
        Modulo.toEntregadores();
    }
}
