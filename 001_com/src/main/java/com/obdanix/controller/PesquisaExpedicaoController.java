/*
 * Backs a search dialog for delivery orders. It builds a SQL filter from the date range, customer,
 * order number, status and phone fields and runs it through the session DAO. When rows are found,
 * it hands them to the static ExpedicaoController reference, closes itself and hides the static
 * region. Whoever opens the dialog must set expedicao and region first, because they are used
 * without null checks.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextField;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.Region;

import org.controlsfx.control.Notifications;

public class PesquisaExpedicaoController implements Initializable {

    public static Cliente cliente;

    public static ExpedicaoController expedicao;
    public static Region region;

    @FXML
    private JFXButton btnPesquisar;
    @FXML
    private JFXDatePicker iptDataInicio;
    @FXML
    private JFXDatePicker iptDataFim;
    @FXML
    private JFXTextField iptCliente;
    @FXML
    private JFXTextField iptPedido;
    @FXML
    private JFXComboBox<String> iptStatus;
    @FXML
    private JFXTextField iptFone;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        startComponents();

    }

    @FXML
    private void pesquisar(ActionEvent event) {
        // Both date bounds are compared through date(), so they are inclusive. With today in both
        // fields, only orders opened today are returned. Only orders with tipo_pedido D are
        // searched.
        StringBuilder sql = new StringBuilder();
        String inicio = "'" + OUtils.formataDataSQL(OUtils.convertLocalDateToDate(iptDataInicio.getValue())) + "'";
        String fim = "'" + OUtils.formataDataSQL(OUtils.convertLocalDateToDate(iptDataFim.getValue())) + "'";

        sql.append("select * from pedido ")
                .append("  where tipo_pedido = 'D' and date(dt_abertura) >= ").append(inicio)
                .append(" and date(dt_abertura) <= ").append(fim);
        // Text fields go through escapaSql before being concatenated. For example, O'Neil becomes
        // O''Neil inside the quoted literal.
        if (!iptCliente.getText().isEmpty() && !"Todos".equals(iptCliente.getText())) {
            sql.append(" and nome like '%").append(escapaSql(iptCliente.getText())).append("%'");
        }

        if (!iptPedido.getText().isEmpty()) {
            sql.append(" and id_pedido ='").append(escapaSql(iptPedido.getText())).append("'");
        }

        if (!iptStatus.getValue().isEmpty() && !"Todos".equals(iptStatus.getValue())) {
            sql.append(" and situcao ='").append(iptStatus.getValue()).append("'");
        } else {
            sql.append(" and situcao not in('Finalizado','Cancelado')");
        }

        if (!iptFone.getText().isEmpty()) {
            sql.append(" and numero_telefone like '%").append(escapaSql(iptFone.getText())).append("%'");
        }
        System.out.println("SQL: " + sql.toString());
        List<Pedido> pedidos = SessaoController.defaultDao.pedidoService.customSelect(sql.toString(), new Pedido());
        // When nothing is found, the dialog stays open with a warning, so the user can adjust the
        // filters.
        if (pedidos.size() > 0) {
            expedicao.popularTabela(pedidos);
            Modulo.fecharJanela(iptCliente.getScene().getWindow());
            region.setVisible(false);
        } else {
            Notifications.create().title("Atenção!").text("Nenhum pedido encontrado!").showWarning();
        }
    }

    // escapa barras e aspas simples do texto digitado antes de montar o SQL
    private static String escapaSql(String valor) {
        return valor.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Hides the region together with the window, the same way a successful search does.
     */
    @FXML
    private void fechar(ActionEvent event) {
        Modulo.fecharJanela(iptCliente.getScene().getWindow());
        region.setVisible(false);
    }

    public void startComponents() {
        iptDataInicio.setValue(LocalDate.now());
        iptDataFim.setValue(LocalDate.now());
        ObservableList<String> status = FXCollections.observableArrayList();
        status.add("Todos");
        status.add("Produção");
        status.add("Aguardando Entrega");
        status.add("Saiu Entrega");
        status.add("Aguardando Conferência");
        status.add("Cancelado");
        status.add("Finalizado");
        iptStatus.setItems(status);
        iptStatus.setValue("Todos");
    }
}
