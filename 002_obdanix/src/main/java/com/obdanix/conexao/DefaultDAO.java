/*
 * Holds one SqlMap per entity type in static fields, so the most recently constructed DefaultDAO
 * decides which Sql2o every caller uses. Each SqlMap receives a fresh entity instance, its own
 * connection from sql2o.open() and the Sql2o itself. A second construction replaces every field,
 * while references taken earlier keep pointing at the old SqlMaps.
 */
package com.obdanix.conexao;

import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Cniee;
import com.obdanix.ECF.model.Empresa;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Identificacao_ecf;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Setor;
import com.obdanix.ECF.model.Tributo;
import com.obdanix.ECF.model.Usuario;

import org.sql2o.Sql2o;

/**
 * Um SqlMap por tabela que o configurador usa, todos no banco principal. Os campos são estáticos
 * (as telas usam tanto DefaultDAO.x quanto Sessao.defaultDAO.x); cada novo DefaultDAO os refaz
 * sobre o Sql2o recebido.
 */
public class DefaultDAO {

    public static SqlMap<Usuario> usuarioService;
    public static SqlMap<Empresa> empresaService;
    public static SqlMap<Perfil> perfilService;
    public static SqlMap<Produto> produtoService;
    public static SqlMap<Setor> setorService;
    public static SqlMap<Forma_quitacao> formaQuitacaoService;
    public static SqlMap<Identificacao_ecf> identificacaoService;
    public static SqlMap<Cniee> cnieeService;
    public static SqlMap<Tributo> tributoService;

    /**
     * sql2o.open() is called once per map, so nine connections are opened here; if any open
     * throws, the constructor aborts with the fields assigned before it already replaced.
     */
    public DefaultDAO(Sql2o sql2o) {
        usuarioService = new SqlMap<>(new Usuario(), sql2o.open(), sql2o);
        empresaService = new SqlMap<>(new Empresa(), sql2o.open(), sql2o);
        perfilService = new SqlMap<>(new Perfil(), sql2o.open(), sql2o);
        produtoService = new SqlMap<>(new Produto(), sql2o.open(), sql2o);
        setorService = new SqlMap<>(new Setor(), sql2o.open(), sql2o);
        formaQuitacaoService = new SqlMap<>(new Forma_quitacao(), sql2o.open(), sql2o);
        identificacaoService = new SqlMap<>(new Identificacao_ecf(), sql2o.open(), sql2o);
        cnieeService = new SqlMap<>(new Cniee(), sql2o.open(), sql2o);
        tributoService = new SqlMap<>(new Tributo(), sql2o.open(), sql2o);
    }
}
