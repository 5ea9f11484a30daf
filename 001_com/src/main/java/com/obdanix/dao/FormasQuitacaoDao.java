/*
 * Queries the payment forms (forma_quitacao) of the company logged in through SessaoController,
 * using the session's sql2o connection. Three of the four queries keep only rows with usar 'R' or
 * 'A' and usado_ecf = 1, and both list queries share one FIELD ordering.
 */
package com.obdanix.dao;

import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.controller.SessaoController;

import java.util.List;

import org.sql2o.Connection;

public class FormasQuitacaoDao {

	/**
	 * Selects only the forma column, so the other fields of each Forma_quitacao keep their default
	 * values.
	 */
	public List<Forma_quitacao> listarFormas() {
		try (Connection con = SessaoController.con) {
			
			// FIELD returns the position of forma in the list, such as 'D' 1, 'CH' 3 and 'CO' 7,
			// and 0 for codes not listed, so ascending order puts unlisted codes before 'D'.
			return con
					.createQuery("select forma from forma_quitacao where usar in ('R','A') "
							+ " and id_empresa = :ide and usado_ecf = 1 order by FIELD(forma , 'D','CC','CH','N','V','CR','CO')")
					.addParameter("ide", SessaoController.empresaLogada.getId_empresa())
					.executeAndFetch(Forma_quitacao.class);

		}
	}
	
	public Forma_quitacao getFormaQuitacaoByForma(String forma) {
		try (Connection con = SessaoController.con) {

			return con.createQuery(
					"select * from forma_quitacao where usar in ('R','A') and id_empresa = :ide and usado_ecf = 1 and forma = :forma")
					.addParameter("ide", SessaoController.empresaLogada.getId_empresa())
					.addParameter("forma", forma)
					.executeAndFetchFirst(Forma_quitacao.class);
		}
	}
	
	public List<Forma_quitacao> listarFormasTodas() {
		try (Connection con = SessaoController.con) {

			return con
					.createQuery("select * from forma_quitacao where usar in ('R','A') "
							+ " and id_empresa = :ide and usado_ecf = 1 order by FIELD(forma , 'D','CC','CH','N','V','CR','CO')")
					.addParameter("ide", SessaoController.empresaLogada.getId_empresa())
					.executeAndFetch(Forma_quitacao.class);

		}
	}

	/**
	 * Looks up form 'D' for the company without the usar and usado_ecf filters; null if the
	 * company has none.
	 */
	public Forma_quitacao formaDinheiroDefault() {
		try (Connection con = SessaoController.con) {

			return con.createQuery("select * from forma_quitacao where forma = 'D' and id_empresa = :ide")
					.addParameter("ide", SessaoController.empresaLogada.getId_empresa())
					.executeAndFetchFirst(Forma_quitacao.class);
		}

	}

}
