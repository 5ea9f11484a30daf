/*
 * Reads receipt rows (pedido_recebimento) through the shared sql2o connection. One method fetches
 * a row by id, and the other joins it with forma_quitacao to describe its payment forms.
 */
package com.obdanix.dao;

import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.controller.SessaoController;

import org.sql2o.Connection;

public class Pedido_RecebimentoDAO {



    /**
     * sql2o's executeAndFetchFirst returns null when no row has that id.
     */
    public Pedido_recebimento findPedidoRecebimentoByIdPedido_recebimento(Integer idPedidoRecebimento) {
        String sql = "select * from pedido_recebimento pr where pr.id_pedido_recebimento = :pedRec";
        Pedido_recebimento pr = new Pedido_recebimento();
        try (Connection con = SessaoController.con) {
            pr= con.createQuery(sql)
                    .addParameter("pedRec", idPedidoRecebimento)
                    .executeAndFetchFirst(Pedido_recebimento.class);
        }

        return pr;
    }

    /**
     * Descriptions of the payment forms of this receipt, joined by commas.
     */
    public String agruparFormas(Integer idPedidoRecebimento) {
        // group_concat with separator is MySQL syntax, and distinct drops repeated descriptions.
        // The query yields null when no row matches.
        String sql = "select group_concat(distinct f.descricao separator ', ') from pedido_recebimento pr, forma_quitacao f "
                + "where f.id_forma_quitacao = pr.id_forma_quitacao and pr.id_pedido_recebimento = :pedRec";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("pedRec", idPedidoRecebimento)
                    .executeScalar(String.class);
        }
    }

}
