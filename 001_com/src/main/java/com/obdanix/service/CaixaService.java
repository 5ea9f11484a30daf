/*
 * Runs two read-only sql2o queries for a cash register. Each query opens its own connection from
 * SessaoController and closes it in try-with-resources.
 */
package com.obdanix.service;

import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.controller.SessaoController;

import java.util.List;

import org.sql2o.Connection;

public class CaixaService {

    /**
     * Login do usuário que abriu o caixa.
     */
    public static String responsavelCaixa(Caixa caixa) {
        // Only the usuario column of the row matching the register's id_usuario is returned.
        try (Connection con = SessaoController.getCon()) {
            return con.createQuery("select usuario from usuario where id_usuario = :id")
                    .addParameter("id", caixa.getId_usuario())
                    .executeScalar(String.class);
        }
    }

    /**
     * Todos os movimentos do caixa, na ordem em que foram lançados.
     */
    public static List<Caixa_item> itensCaixa(Caixa caixa) {
        try (Connection con = SessaoController.getCon()) {
            // executeAndFetch gives an empty list, not null, when the register has no items.
            // Sorting by id_caixa_item keeps the lines in id order.
            return con.createQuery("select * from caixa_item where id_caixa = :id order by id_caixa_item")
                    .addParameter("id", caixa.getId_caixa())
                    .executeAndFetch(Caixa_item.class);
        }
    }
}
