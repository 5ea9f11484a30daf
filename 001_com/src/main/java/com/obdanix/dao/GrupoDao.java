/*
 * Lists the Grupo_atendimento rows of the logged-in company sorted by descricao_grupo, either all
 * of them or only up to a given count.
 */
package com.obdanix.dao;

import com.obdanix.ECF.model.Grupo_atendimento;
import com.obdanix.controller.SessaoController;

import java.util.List;

import org.sql2o.Connection;

public class GrupoDao {

	public List<Grupo_atendimento> listarGrupos() {

		String sql = "select * from Grupo_atendimento where  id_empresa = :emp order by descricao_grupo asc;";

		try (Connection con = SessaoController.con) {

			return con.createQuery(sql).addParameter("emp", SessaoController.empresaLogada.getId_empresa())
					.executeAndFetch(Grupo_atendimento.class);
		}

	}
	
	public List<Grupo_atendimento> listarGruposLimitados(int limit) {

		// The limit is concatenated into the SQL as an int, so it is always a number; a limit of 0
		// yields an empty list.
		String sql = "select * from Grupo_atendimento where  id_empresa = :emp order by descricao_grupo asc limit "+limit+" ";

		try (Connection con = SessaoController.con) {

			return con.createQuery(sql).addParameter("emp", SessaoController.empresaLogada.getId_empresa())
					.executeAndFetch(Grupo_atendimento.class);
		}

	}


}
