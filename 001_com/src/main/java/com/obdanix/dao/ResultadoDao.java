/*
 * Writes expense entries into the resultado table through sql2o, using a connection from
 * SessaoController that try-with-resources closes after each statement. lancarResultadoByCaixa
 * copies qualifying debit items of a closed cash register in one INSERT…SELECT. lancarResultado
 * inserts a single entry for the logged-in company. Each row keeps id_caixa_item, which the bulk
 * copy uses to skip items that were already posted.
 */
package com.obdanix.dao;

import com.obdanix.ECF.model.Caixa;
import com.obdanix.controller.SessaoController;

import java.math.BigDecimal;
import java.util.Date;

import org.sql2o.Connection;

/**
 * Lançamentos no resultado (DRE) que vêm do caixa. Cada lançamento guarda o item de caixa que o
 * gerou, para não ser lançado duas vezes.
 */
public class ResultadoDao {

    /**
     * Lança no resultado as saídas do caixa encerrado: itens de débito não estornados, com plano
     * de contas, que não sejam transferências (sangria/suprimento, e a passagem do saldo ao livro
     * caixa, que não tem tipo) nem estornos e cancelamentos, e que ainda não estejam no resultado.
     */
    public static void lancarResultadoByCaixa(Caixa caixa) {
        // Every copied row has type 'D', and the item date fills both data and data_competencia.
        // The subquery filters out null ids because NOT IN against a list that contains a NULL
        // matches no rows in SQL, which would silently post nothing.
        String sql = "insert into resultado (id_plano_contas, tipo, valor, id_pedido_recebimento, id_caixa_item, data, data_competencia, id_empresa) "
                + "select ci.id_plano_contas, 'D', ci.valor, ci.id_pedido_recebimento, ci.id_caixa_item, ci.data, ci.data, :ide "
                + "from caixa_item ci where ci.id_caixa = :idc and ci.tipo_movimento = 'D' and ci.estornado = 0 "
                + "and ci.id_plano_contas is not null and ci.tipo not in ('Sangria','Suprimento','Estorno','Cancelamento') "
                + "and ci.id_caixa_item not in (select r.id_caixa_item from resultado r where r.id_caixa_item is not null)";
        try (Connection con = SessaoController.getCon()) {
            // The company comes from the Caixa passed in, not from the session, so a register can
            // be posted for its own company.
            con.createQuery(sql)
                    .addParameter("ide", caixa.getId_empresa())
                    .addParameter("idc", caixa.getId_caixa())
                    .executeUpdate();
        }
    }

    /**
     * Lança um valor no resultado com o tipo do movimento de caixa ("C" receita, "D" despesa).
     */
    public static void lancarResultado(Integer idPlanoContas, String tipo, BigDecimal valor, Integer idPedidoRecebimento, Integer idCaixaItem, Date data) {
        // Unlike the bulk copy, the company here is always the logged-in one, and tipo is stored
        // exactly as given.
        String sql = "insert into resultado (id_plano_contas, tipo, valor, id_pedido_recebimento, id_caixa_item, data, data_competencia, id_empresa) "
                + "values (:plano, :tipo, :valor, :idpr, :idci, :data, :data, :ide)";
        try (Connection con = SessaoController.getCon()) {
            con.createQuery(sql)
                    .addParameter("plano", idPlanoContas)
                    .addParameter("tipo", tipo)
                    .addParameter("valor", valor)
                    .addParameter("idpr", idPedidoRecebimento)
                    .addParameter("idci", idCaixaItem)
                    .addParameter("data", data)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeUpdate();
        }
    }
}
