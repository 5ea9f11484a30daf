/*
 * Reads and writes address reference data (states, cities, neighbourhoods and neighbourhood
 * regions) through sql2o queries on the connection held in SessaoController, mapping each row onto
 * the matching model class. Single-row lookups use executeAndFetchFirst, so they return null when
 * nothing matches. Listing cities reads the logged-in company from SessaoController, so a session
 * must be set up first. Looking up a neighbourhood by city and name inserts a missing row and
 * reads it back, and both insert methods store names in upper case.
 */
package com.obdanix.dao;

import com.obdanix.ECF.model.Bairro;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.ECF.model.Estado;
import com.obdanix.ECF.model.Regiao_bairro;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Mensagem;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.sql2o.Connection;

public class EnderecoDao {

	/**
	 * States come back sorted by their uf column.
	 */
	public List<Estado> listarEstados() {

		try (Connection con = SessaoController.con) {

			return con.createQuery("Select * from estado order by uf").executeAndFetch(Estado.class);

		}

	}

	public List<Cidade> listarCidades(Integer idEstado) {

		try (Connection con = SessaoController.con) {

			// the logged company's city comes first
			String cidadeEmpresa = SessaoController.defaultDao.cidadeService.getByID(SessaoController.empresaLogada.getId_cidade(), new Cidade()).getNome();
			// FIELD(nome, :cidadeEmpresa) gives 1 to the row named like the company city and 0 to
			// every other, so DESC puts that city first; in a state of three cities with one
			// match, it leads and the other two, both 0, follow in an order this clause does not
			// fix.
			return con
					.createQuery("Select * from cidade where id_estado = :ide order by field(nome, :cidadeEmpresa)" + " "
							+ " DESC")
					.addParameter("ide", idEstado).addParameter("cidadeEmpresa", cidadeEmpresa)
					.executeAndFetch(Cidade.class);

		}

	}

	public List<Bairro> listarBairros(Integer idCidade) {

		try (Connection con = SessaoController.con) {

			return con.createQuery("Select * from bairro where id_cidade = :ide order by nome")
					.addParameter("ide", idCidade).executeAndFetch(Bairro.class);

		}

	}

	/**
	 * Returns the first state with that uf, or null when none matches.
	 */
	public Estado pesquisaEstadoPorUF(String uf) {

		try (Connection con = SessaoController.con) {

			return con.createQuery("Select * from estado where uf = :uf")
					.addParameter("uf", uf).executeAndFetchFirst(Estado.class);

		}

	}

	public Estado pesquisaEstadoPorID(Integer id) {

		try (Connection con = SessaoController.con) {

			return con.createQuery("Select * from estado where id_estado = :id")
					.addParameter("id", id).executeAndFetchFirst(Estado.class);

		}

	}

	
	/**
	 * Matches the name exactly within the given state and returns null when absent.
	 */
	public Cidade pesquisaCidadePorNome(String nome, Integer estado) {

		try (Connection con = SessaoController.con) {

			return con.createQuery("Select * from cidade where id_estado = :ide and nome = :name order by nome")
					.addParameter("ide", estado)
					.addParameter("name",nome)
					.executeAndFetchFirst(Cidade.class);

		}

	}
	public Cidade pesquisaCidadePorID(Integer id) {

		try (Connection con = SessaoController.con) {

			return con.createQuery("Select * from cidade where id_cidade = :ide ")
					.addParameter("ide", id).executeAndFetchFirst(Cidade.class);

		}

	}

	
	public Bairro pesquisaBairro(Integer idBairro) {

		try (Connection con = SessaoController.con) {

			return con.createQuery("Select * from bairro where id_bairro = :ide ")
					.addParameter("ide", idBairro).executeAndFetchFirst(Bairro.class);

		}

	}

	/**
	 * Joins regiao_bairro to bairro and cidade by names rather than ids, so if several cities or
	 * neighbourhoods share those names the first joined row is returned; null when none matches.
	 */
	public Regiao_bairro pesquisarRegiao(String bairro, String cidade) {

		try (Connection con = SessaoController.con) {

			String sql = "select rb.id_regiao_bairro, rb.id_bairro, rb.id_regiao, rb.valor_cobrado "
					+ " from regiao_bairro rb, bairro b, cidade c where b.id_bairro = rb.id_bairro "
					+ " and b.id_cidade = c.id_cidade and b.nome = :n1 and c.nome = :n2";
			return con.createQuery(sql).addParameter("n1", bairro).addParameter("n2", cidade)
					.executeAndFetchFirst(Regiao_bairro.class);

		}

	}
	
	/**
	 * Find-or-create: returns the neighbourhood of that city with that name, inserting it first
	 * when the search finds nothing.
	 */
	public Bairro pesquisaBairro(Integer id_cidade, String nome) {

		Bairro bairro = new Bairro();
		try (Connection con = SessaoController.con) {

			// LIKE takes the name as given, so any % or _ in it act as wildcards.
			bairro = con.createQuery("Select * from bairro where id_cidade = :ide and nome like :name").addParameter("ide", id_cidade)
					.addParameter("name", nome)
					.executeAndFetchFirst(Bairro.class);

		}
		if (bairro != null)
			return bairro;
		else {
			// not found: insert it and search again
			try (Connection con = SessaoController.con) {

				con.createQuery("insert into bairro (id_cidade,nome) values(:cid,:nome)")
						.addParameter("cid", id_cidade)
						.addParameter("nome", nome)
						.executeUpdate();

			}
			// Calling itself after the insert returns the row as read back from the table, with
			// its stored columns, not an object built from the arguments.
			return pesquisaBairro(id_cidade,nome); 
		}

	}

	/**
	 * The name is stored upper-cased, while the lookup at the end uses c.getNome() as passed.
	 */
	public Cidade inserirCidade(Cidade c) {
		String sql = "insert into cidade (id_estado,nome,codigo) values(:id_estado,:nome,:codigo)";

		try {
			Connection con = SessaoController.con;

			con.createQuery(sql).addParameter("id_estado", c.getId_estado())
					.addParameter("nome", c.getNome().toUpperCase()).addParameter("codigo", c.getCodigo())
					.executeUpdate();

		} catch (Exception e) {
			// Insert errors are shown through Mensagem and not rethrown, so the lookup below still
			// runs and returns any existing city with that name and state, or null.
			Mensagem.mensagemException(e);
		}
		return pesquisaCidadePorNome(c.getNome(),c.getId_estado());
	}

	
	/**
	 * Unlike inserirCidade, errors reach the caller and nothing is returned.
	 */
	public void inserirBairro(Bairro c) {
		String sql = "insert into bairro (id_cidade,nome) values(:id_cidade,:nome)";

		Connection con = SessaoController.con;

		con.createQuery(sql).addParameter("id_cidade", c.getId_cidade())
				.addParameter("nome", c.getNome().toUpperCase()).executeUpdate();
	}

	/**
	 * Copies the states into a new JavaFX observable list for UI controls.
	 */
	public ObservableList<Estado> getEstadosObervableList() {

		ObservableList<Estado> estados = FXCollections.observableArrayList();
		estados.addAll(this.listarEstados());

		return estados;
	}
}
