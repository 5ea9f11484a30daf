/*
 * Fills the payment screen's selection boxes with the logged company's active fornecedores and its
 * plano_contas, and puts a money mask on iptValor. All the work is done in the constructor, so
 * SessaoController.empresaLogada must already be set when it runs.
 */
package com.obdanix.view;

import com.obdanix.ECF.model.Centro_Custo;
import com.obdanix.ECF.model.Fornecedor;
import com.obdanix.ECF.model.Plano_contas;
import com.obdanix.controller.SessaoController;
import com.obdanix.controller.external.PagamentoController;
import com.obdanix.paf.util.MaskFieldUtil;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PagamentoView {

    private ObservableList<Fornecedor> forencedores = FXCollections.observableArrayList();
    private ObservableList<Plano_contas> planos = FXCollections.observableArrayList();
    private ObservableList<Centro_Custo> centros = FXCollections.observableArrayList();
    private PagamentoController pagamentoController;

    public PagamentoView(PagamentoController pagC) {
        pagamentoController = pagC;
        this.forencedores.addAll(SessaoController.defaultDao.fornecedorService.customSelect(
                "Select * from Fornecedor where id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and inativo = 0"));
        // Only active accounts at nivel 5 are listed, sorted by hierarquia.
        this.planos.addAll(SessaoController.defaultDao.planosContaService.customSelect(
                "select * from plano_contas  where id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and inativo = 0 and nivel = 5  order by hierarquia"));
        pagamentoController.cbFornecedor.setItems(forencedores);
        pagamentoController.cbPlanoContas.setItems(planos);
        MaskFieldUtil.monetaryField(pagamentoController.iptValor);

    }
}
