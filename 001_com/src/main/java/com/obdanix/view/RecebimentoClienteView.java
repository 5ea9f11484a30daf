/*
 * Binds the receivables table to controller.contas. The constructor sets up the columns and an
 * empty total. carregaClienteSelecionado replaces the list for one client, and atualizarTotal
 * recomputes the checked sum after each checkbox change or reload. The checked state is stored on
 * each ContasReceber, so it survives when the table rebuilds its cells.
 */
package com.obdanix.view;

import com.obdanix.ECF.model.Cliente;
import com.obdanix.conexao.Conexao;
import com.obdanix.controller.RecebimentoClienteController;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.ContasReceber;

import java.math.BigDecimal;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.CheckBox;

import org.sql2o.Connection;

/**
 * Lista as contas a receber em aberto (ou vencidas) do cliente escolhido, com o saldo de cada uma,
 * e soma as marcadas para receber.
 */
public class RecebimentoClienteView {

    private final RecebimentoClienteController controller;

    public RecebimentoClienteView(RecebimentoClienteController controller) {
        this.controller = controller;
        // A new checkbox is built from the account's flag, with null counting as unchecked; each
        // click writes back to the account and recomputes the total.
        controller.colSelecionado.setCellValueFactory(c -> {
            ContasReceber conta = c.getValue();
            CheckBox ck = new CheckBox();
            ck.setSelected(Boolean.TRUE.equals(conta.getSelecionado()));
            ck.selectedProperty().addListener((obs, antigo, marcado) -> {
                conta.setSelecionado(marcado);
                atualizarTotal();
            });
            return new SimpleObjectProperty<>(ck);
        });
        controller.colDocumento.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNum_docto()));
        controller.colVencimento.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataData(c.getValue().getDt_vencimento())));
        controller.colValor.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getValor())));
        // The table shows the controller's own list, so setAll below updates the table directly.
        controller.tblContas.setItems(controller.contas);
        controller.lblCliente.setText("Selecione o cliente");
        atualizarTotal();
    }

    /**
     * Chamado pela tela de clientes (ClienteController) com o cliente escolhido.
     */
    public void carregaClienteSelecionado(Cliente cliente) {
        controller.cliente = cliente;
        controller.lblCliente.setText(cliente.getNome());
        // For example, an account of 100.00 with 30.00 already received loads as 70.00, and a null
        // received amount counts as zero. Only accounts in 'Aberto' or 'Vencido' are loaded,
        // earliest due date first.
        try (Connection con = Conexao.getSql2o().open()) {
            // valor é o saldo da conta: o já recebido em parte é descontado
            controller.contas.setAll(con.createQuery("select id_contas_receber, id_cliente, num_docto, dt_vencimento, valor - ifnull(valor_recebido,0) valor "
                    + "from contas_receber where id_cliente = :cliente and situacao in ('Aberto','Vencido') order by dt_vencimento")
                    .addParameter("cliente", cliente.getId_cliente()).executeAndFetch(ContasReceber.class));
        }
        // Recomputed after the reload so that the label and the button match the new list.
        atualizarTotal();
    }

    public void atualizarTotal() {
        // Sums only the checked accounts; for example, 70.00 and 50.00 checked give 120.00.
        BigDecimal total = controller.contas.stream().filter(c -> Boolean.TRUE.equals(c.getSelecionado()))
                .map(ContasReceber::getValor).reduce(BigDecimal.ZERO, BigDecimal::add);
        controller.lblTotalSelecionado.setText(OUtils.formataParaMoeda(total));
        // Receive stays disabled while the total is zero or negative, which includes the case
        // where nothing is checked.
        controller.btnReceber.setDisable(total.signum() <= 0);
    }
}
