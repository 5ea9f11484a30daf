/*
 * Fills the EstornarContaController screen as a side effect of construction. It loads the order's
 * pedido_recebimento rows with status 'Recebido' into the controller's recebimentos list, wires
 * the two table columns and writes the account labels. The static EstornarContaController.pedido
 * and mesa must be set before construction, since every step reads them.
 */
package com.obdanix.controller.external;

import org.sql2o.Connection;
import com.obdanix.conexao.Conexao;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.controller.EstornarContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.OUtils;

import javafx.beans.property.SimpleStringProperty;

/**
 * Preenche a tela de estorno com a conta (EstornarContaController.pedido/mesa) e os recebimentos
 * ainda válidos dela, que confirmarEstorno devolve.
 */
public class EstornarContaView {

    private final EstornarContaController controller;

    public EstornarContaView(EstornarContaController controller) {
        this.controller = controller;
        // The connection is opened only for this query and is closed by try-with-resources before
        // the table is wired.
        try (Connection con = Conexao.getSql2o().open()) {
            controller.recebimentos.setAll(con.createQuery("select * from pedido_recebimento where id_pedido = :id and status = 'Recebido'")
                    .addParameter("id", EstornarContaController.pedido.getId_pedido()).executeAndFetch(Pedido_recebimento.class));
        }
        // Each cell looks up its payment form by id when it is rendered, so there is one service
        // call per rendered row.
        controller.colFormaRecebimento.setCellValueFactory(c -> new SimpleStringProperty(
                SessaoController.defaultDao.formasQuitacaoService.getByID(c.getValue().getId_forma_quitacao(), new Forma_quitacao()).getDescricao()));
        controller.colValorRecebido.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getValor_recebido())));
        controller.tblRecebimentos.setItems(controller.recebimentos);

        controller.lblConta.setText(EstornarContaController.mesa.getNumero_mesa() + " / " + EstornarContaController.pedido.getId_pedido());
        controller.lblTotalConta.setText(OUtils.formataParaMoeda(EstornarContaController.pedido.getTotal_pedido()));
        controller.lblNumeroRecebimentos.setText(String.valueOf(controller.recebimentos.size()));
        controller.lblTipoPedido.setText(tipoPedido(EstornarContaController.pedido.getTipo_pedido()));
    }

    /**
     * Maps the order-type letter case-insensitively, so "m" also shows Mesa. Any other code is
     * shown unchanged.
     */
    private String tipoPedido(String tipo) {
        switch (tipo.toUpperCase()) {
            case "M":
                return "Mesa";
            case "B":
                return "Balcão";
            case "D":
                return "Delivery";
            default:
                return tipo;
        }
    }
}
