/*
 * Lists counter orders for the logged company whose opening time falls within the day range chosen
 * in two date pickers. initialize sets both pickers to today and runs the same search the button
 * triggers, so the table starts with today's orders. pesquisar replaces all table rows with the
 * query result mapped onto Pedido. The customer name comes from a left join, so orders without a
 * customer still appear with an empty name.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Pedido;
import com.obdanix.paf.util.OUtils;
import java.net.URL;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ResourceBundle;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Aba Histórico do balcão: os pedidos de balcão (tipo 'B') da empresa abertos entre as datas
 * escolhidas (hoje ao abrir), do mais novo ao mais antigo.
 */
public class HistoricoPedidosController implements Initializable {

    @FXML
    private DatePicker dtInicio;
    @FXML
    private DatePicker dtFim;
    @FXML
    TableView<Pedido> tblPedidos;
    @FXML
    private TableColumn<Pedido, Integer> colPedido;
    @FXML
    private TableColumn<Pedido, String> colData;
    @FXML
    private TableColumn<Pedido, String> colCliente;
    @FXML
    private TableColumn<Pedido, String> colSituacao;
    @FXML
    private TableColumn<Pedido, String> colTotal;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        colPedido.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().getId_pedido()));
        colData.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataData(c.getValue().getDt_abertura(), "dd/MM/yyyy HH:mm")));
        colCliente.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNomeCliente()));
        colSituacao.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSitucao()));
        colTotal.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getTotal_pedido())));
        dtInicio.setValue(LocalDate.now());
        dtFim.setValue(LocalDate.now());
        pesquisar(null);
    }

    @FXML
    private void pesquisar(ActionEvent event) {
        // Empty pickers fall back instead of leaving the range open: no start means today, and no
        // end means the same day as the start.
        LocalDate inicio = dtInicio.getValue() == null ? LocalDate.now() : dtInicio.getValue();
        LocalDate fim = dtFim.getValue() == null ? inicio : dtFim.getValue();
        // The upper bound is exclusive at midnight after the end day, so the whole end day is
        // included. For start and end both on day D, the query asks for D 00:00 <= dt_abertura <
        // D+1 00:00, which covers every minute of D.
        tblPedidos.getItems().setAll(SessaoController.getCon().createQuery("select p.id_pedido, p.dt_abertura, p.situcao, p.total_pedido, c.nome from pedido p left join cliente c on c.id_cliente = p.id_cliente"
                + " where p.tipo_pedido = 'B' and p.id_empresa = :empresa and p.dt_abertura >= :inicio and p.dt_abertura < :fim order by p.id_pedido desc")
                .addParameter("empresa", SessaoController.empresaLogada.getId_empresa())
                .addParameter("inicio", Timestamp.valueOf(inicio.atStartOfDay()))
                .addParameter("fim", Timestamp.valueOf(fim.plusDays(1).atStartOfDay()))
                .executeAndFetch(Pedido.class));
    }
}
