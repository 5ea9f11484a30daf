/*
 * Holds the configurator's session state in static fields and loads it at start-up.
 * carregarArqParametros must run first: it reads the ini, points DefaultDAO at the main database,
 * fetches the parametro row of the configured empresa and fills listCNIEE from the reference
 * database. gravaDadosSistema copies usuarioLogado, perfil and empresaLogada into OFile, so they
 * must be set before it runs or nulls are copied.
 */
package com.obdanix.conexao;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.OFile;
import com.obdanix.ECF.model.Cniee;
import com.obdanix.ECF.model.Empresa;
import com.obdanix.ECF.model.Parametro;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.Util.Mensagem;
import com.obdanix.Util.Modulo;
import com.obdanix.controller.HomeController;

import java.util.ArrayList;
import java.util.List;

import org.sql2o.Connection;
import org.sql2o.Sql2o;

/**
 * Estado da sessão do configurador: a janela (modulo), a tela principal aberta (home), quem entrou
 * e de qual empresa, os parâmetros dessa empresa e o acesso ao banco.
 */
public class Sessao {

    public static Modulo modulo;
    public static HomeController home;
    public static Usuario usuarioLogado;
    public static Empresa empresaLogada;
    public static Perfil perfil;
    public static Parametro parametroEmpresaLogado;
    /**
     * Starts as an empty list so readers never see null, even before loading or after a failed
     * reference query.
     */
    public static List<Cniee> listCNIEE = new ArrayList<>();
    public static DefaultDAO defaultDAO;

    /**
     * Lê o Config.ini, abre o banco principal ([Configuracoes] ip_server, port_server, nomeBanco),
     * monta o DefaultDAO e carrega o parâmetro da empresa principal (empresaPrincipal). A lista
     * CNIEE vem do banco de referência; sem ele a lista fica vazia. Retorna false, após avisar o
     * usuário, quando o arquivo não pode ser lido ou o banco principal não responde.
     */
    public static boolean carregarArqParametros() {
        if (!OFile.carregaINI()) {
            Mensagem.mensagemErro("Não foi possível ler o arquivo de configuração " + ControllerUtils.dirConfig + "!");
            return false;
        }
        try {
            Sql2o sql2o = Conexao.getSql2o();
            defaultDAO = new DefaultDAO(sql2o);
            // The key is trimmed and parsed; a missing key or non-numeric text throws, and the
            // catch below treats that exactly like a connection failure.
            Integer idEmpresa = Integer.valueOf(OFile.iniConfig.get("Configuracoes", "empresaPrincipal").trim());
            try (Connection con = sql2o.open()) {
                // executeAndFetchFirst yields null when no parametro row matches, and the method
                // still returns true in that case.
                parametroEmpresaLogado = con.createQuery("select * from parametro where id_empresa = :id_empresa")
                        .addParameter("id_empresa", idEmpresa)
                        .executeAndFetchFirst(Parametro.class);
            }
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Não foi possível conectar ao banco de dados!\nVerifique a conexão em " + ControllerUtils.dirConfig + ".");
            // modulo must be non-null whenever this failure path can run.
            modulo.toConexao();
            return false;
        }
        // Runs only after the main database succeeded; errors here are logged but not shown to the
        // user.
        try (Connection con = Conexao.homologacao().open()) {
            listCNIEE = con.createQuery("select * from cniee").executeAndFetch(Cniee.class);
        } catch (Exception e) {
            LogUtils.error(e);
            listCNIEE = new ArrayList<>();
        }
        return true;
    }

    /**
     * Registra em OFile quem entrou (usuário, perfil e empresa da sessão).
     */
    public static void gravaDadosSistema() {
        OFile.usuario = usuarioLogado;
        OFile.perfil = perfil;
        OFile.empresa = empresaLogada;
    }
}
