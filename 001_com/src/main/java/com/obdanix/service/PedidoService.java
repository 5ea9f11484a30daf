/*
 * Reads orders and their items. The two getPedido overloads go through the session DAO, the Mesa
 * one by reading the table's current order id. itensPedido runs its own sql2o query on a
 * connection closed by try-with-resources.
 */
package com.obdanix.service;

import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.controller.SessaoController;

import java.util.List;

import org.sql2o.Connection;

public class PedidoService {

    /**
     * Pedido de id informado, lido do banco.
     */
    public static Pedido getPedido(Integer idPedido) {
        return SessaoController.defaultDao.pedidoService.getByID(idPedido, new Pedido());
    }

    /**
     * Pedido corrente da mesa.
     */
    public static Pedido getPedido(Mesa mesa) {
        // Delegates with mesa.getPedido_corrente(), so the result depends on which order the table
        // currently points to.
        return getPedido(mesa.getPedido_corrente());
    }

    /**
     * Todos os itens do pedido (de qualquer situação), na ordem em que foram lançados.
     */
    public static List<Pedido_item> itensPedido(Integer idPedido) {
        try (Connection con = SessaoController.getCon()) {
            // Sorting by id_pedido_item keeps items in id order, and an order with no items yields
            // an empty list.
            return con.createQuery("select * from pedido_item where id_pedido = :id order by id_pedido_item")
                    .addParameter("id", idPedido)
                    .executeAndFetch(Pedido_item.class);
        }
    }
}
