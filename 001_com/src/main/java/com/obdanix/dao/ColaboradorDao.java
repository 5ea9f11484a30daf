/*
 * Lists the active collaborators of the logged-in company, filtering on its id_empresa and inativo
 * = 0, using the connection held in SessaoController.con.
 */
package com.obdanix.dao;

import com.obdanix.ECF.model.Colaborador;
import com.obdanix.controller.SessaoController;

import java.util.List;

import org.sql2o.Connection;

public class ColaboradorDao {
    
    public List<Colaborador> listar(){
        String sql = "select * from colaborador where id_empresa = :id and inativo = 0";
        try(Connection con = SessaoController.con){
            return con.createQuery(sql).addParameter("id", SessaoController.empresaLogada.getId_empresa()).executeAndFetch(Colaborador.class);
        }
    }
    
}
