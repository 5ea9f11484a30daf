/*
 * Fills the employee-advance screen. The constructor locks the date field and writes the date
 * once, then calls loadDatas, which fills both combo boxes over one database connection. The date
 * is the current register's date when the logged company's parameter marks the register as
 * retroactive, and today's date otherwise, formatted by OUtils.formataData.
 */
package com.obdanix.view;

import org.sql2o.Connection;
import com.obdanix.conexao.Conexao;
import com.obdanix.ECF.model.Colaborador;
import com.obdanix.ECF.model.Plano_contas;
import com.obdanix.controller.AdiantamentoFuncionarioController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.OUtils;

import java.util.Date;

import javafx.collections.FXCollections;

/**
 * Carrega os colaboradores e planos de contas do vale de funcionário; a data do vale é a do caixa
 * quando o caixa é retroativo, senão a de hoje.
 */
public class AdiatamentoFuncionarioView {

    private final AdiantamentoFuncionarioController controller;

    public AdiatamentoFuncionarioView(AdiantamentoFuncionarioController controller) {
        this.controller = controller;
        // The field is read-only, so the date shown is always the one computed on the next line.
        controller.iptData.setEditable(false);
        controller.iptData.setText(OUtils.formataData(SessaoController.parametroEmpresaLogado.getPdv_caixa_retroativo()
                ? SessaoController.caixaCorrente.getDt_caixa() : new Date()));
        loadDatas();
    }

    public void loadDatas() {
        // One connection serves both queries, and try-with-resources closes it even if a query
        // throws.
        try (Connection con = Conexao.getSql2o().open()) {
            // Only active, unblocked collaborators of the logged company are listed, sorted by
            // trimmed name so that leading spaces do not change the order.
            controller.cbFuncionario.setItems(FXCollections.observableArrayList(con.createQuery(
                    "select * from colaborador where inativo = 0 and bloqueado = 0 and id_empresa = :empresa order by trim(nome)")
                    .addParameter("empresa", SessaoController.empresaLogada.getId_empresa()).executeAndFetch(Colaborador.class)));
            // Only level-5 accounts of the logged company are listed, in hierarchy order.
            controller.cbPlano.setItems(FXCollections.observableArrayList(con.createQuery(
                    "select * from plano_contas where id_empresa = :empresa and inativo = 0 and nivel = 5 order by hierarquia")
                    .addParameter("empresa", SessaoController.empresaLogada.getId_empresa()).executeAndFetch(Plano_contas.class)));
        }
    }
}
