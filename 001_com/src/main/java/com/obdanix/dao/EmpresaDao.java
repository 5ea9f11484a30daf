/*
 * Loads a company row and its parameter row by company id. Each select list comes from getFields()
 * of the matching service in SessaoController.defaultDao, so the query returns only the columns
 * that service names. Both queries use the connection in SessaoController.con and return the first
 * matching row, or null when none exists.
 */
package com.obdanix.dao;

import com.obdanix.ECF.model.Empresa;
import com.obdanix.ECF.model.Parametro;
import com.obdanix.controller.SessaoController;

import org.sql2o.Connection;

public class EmpresaDao {

    public Empresa byID(Integer id) {
        try (Connection con = SessaoController.con) {
            return con.createQuery("Select "
                    + SessaoController.defaultDao.empresaService.getFields()
                    + " from empresa where id_empresa = :id").
                    addParameter("id", id).
                    executeAndFetchFirst(Empresa.class);
        }
    }

    public Parametro parametrosEmpresa(Integer idEmpresa) {
        try (Connection con = SessaoController.con) {
            // The printed statement shows the select list without the id_empresa filter that the
            // query below adds.
            System.out.println("SQL: " + "Select "
                    + SessaoController.defaultDao.parametroService.getFields()
                    + " from parametro");
            return con.createQuery("Select "
                    + SessaoController.defaultDao.parametroService.getFields()
                    + " from parametro where id_empresa = :id").
                    addParameter("id", idEmpresa).executeAndFetchFirst(Parametro.class);
        }
    }

}
