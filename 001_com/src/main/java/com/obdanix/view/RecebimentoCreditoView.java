/*
 * Lists the clients that have positive credit, filters them live by the filter text, and fills the
 * credit fields for the selected row. The amount to pay, RecebimentoCreditoController.valor, is
 * static: it is read once for the total and again on each selection. Selecting a row stores it in
 * controller.cliente, and clearing the selection resets that to a blank Cliente and disables
 * confirm.
 */
package com.obdanix.view;

import com.obdanix.ECF.model.Cliente;
import com.obdanix.controller.SessaoController;
import com.obdanix.controller.recebimento.RecebimentoCreditoController;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Lista os clientes com crédito, filtrados por código, nome ou CPF; o cliente escolhido paga o
 * valor (RecebimentoCreditoController.valor) com o crédito, que não pode ficar negativo.
 */
public class RecebimentoCreditoView {

    private final RecebimentoCreditoController controller;

    public RecebimentoCreditoView(RecebimentoCreditoController controller) {
        this.controller = controller;
        controller.txtTotal.setText(OUtils.formataParaMoeda(RecebimentoCreditoController.valor));
        controller.iptCliente.setEditable(false);
        controller.iptCreditoAtual.setEditable(false);
        controller.iptCreditoApos.setEditable(false);
        // Confirm starts disabled until a client with enough credit is selected.
        controller.btnConfirmar.setDisable(true);

        // PropertyValueFactory reads these names as Cliente properties by reflection, so they must
        // match its getters.
        controller.colCodigo.setCellValueFactory(new PropertyValueFactory<>("id_cliente"));
        controller.colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        controller.colCPF.setCellValueFactory(new PropertyValueFactory<>("cgcpf"));
        controller.colCredito.setCellValueFactory(new PropertyValueFactory<>("credito"));

        // Loads only clients whose credit is above zero, treating a null inactive flag as active.
        ObservableList<Cliente> clientes = FXCollections.observableArrayList(SessaoController.defaultDao.clienteService.customSelect(
                "select * from cliente where credito > 0 and (inativo = 0 or inativo is null) order by nome", new Cliente()));
        // Every client is shown at first; each edit of the filter text replaces the predicate.
        FilteredList<Cliente> filtrados = new FilteredList<>(clientes, c -> true);
        controller.iptFiltro.textProperty().addListener((obs, antigo, texto) -> filtrados.setPredicate(c -> confere(c, texto)));
        controller.tblClientes.setItems(filtrados);

        controller.tblClientes.getSelectionModel().selectedItemProperty().addListener((obs, antigo, c) -> selecionar(c));
        // The focus request is deferred until the screen has been shown.
        Platform.runLater(controller.iptFiltro::requestFocus);
    }

    /**
     * Empty text matches every client. Otherwise a client matches on an exact code, a name
     * containing the text, or a CPF containing the text. The name and the filter both go through
     * OUtils.getOnlyStrings and lower case, while the CPF is compared with the filter as it
     * stands.
     */
    private boolean confere(Cliente c, String texto) {
        if (texto == null || texto.trim().isEmpty()) {
            return true;
        }
        String filtro = OUtils.getOnlyStrings(texto.trim()).toLowerCase();
        return c.getId_cliente().toString().equals(filtro)
                || (c.getNome() != null && OUtils.getOnlyStrings(c.getNome()).toLowerCase().contains(filtro))
                || (c.getCgcpf() != null && c.getCgcpf().contains(filtro));
    }

    private void selecionar(Cliente c) {
        if (c == null) {
            controller.cliente = new Cliente();
            controller.iptCliente.setText("");
            controller.iptCreditoAtual.setText("");
            controller.iptCreditoApos.setText("");
            controller.btnConfirmar.setDisable(true);
            return;
        }
        controller.cliente = c;
        // For example, credit 50.00 and value 30.00 leave 20.00. A value of 60.00 leaves -10.00
        // and keeps confirm disabled; a result of exactly zero is allowed.
        BigDecimal apos = c.getCredito().subtract(RecebimentoCreditoController.valor);
        controller.iptCliente.setText(c.getNome());
        controller.iptCreditoAtual.setText(OUtils.formataParaMoeda(c.getCredito()));
        controller.iptCreditoApos.setText(OUtils.formataParaMoeda(apos));
        controller.btnConfirmar.setDisable(apos.signum() < 0);
    }
}
