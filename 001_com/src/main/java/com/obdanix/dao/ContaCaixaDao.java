/*
 * Lists level-5 plano_contas rows of the logged-in company whose modelo is not 'Patrimonial',
 * ordered by hierarquia, on the connection in SessaoController.con.
 */
package com.obdanix.dao;

import com.obdanix.ECF.model.Plano_contas;
import com.obdanix.controller.SessaoController;

import java.util.List;

public class ContaCaixaDao {
    
    public List<Plano_contas> listarContasCaixa(){
        return SessaoController.con.createQuery("Select * From plano_contas where nivel = 5  and modelo != 'Patrimonial' and id_empresa = "+SessaoController.empresaLogada.getId_empresa()+ " order by hierarquia").executeAndFetch(Plano_contas.class);
    }
    
}
