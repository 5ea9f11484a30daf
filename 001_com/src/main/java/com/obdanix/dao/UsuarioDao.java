/*
 * Looks up users of the logged-in company through sql2o for login and for the operator and waiter
 * selection lists. Every query uses the column list from usuarioService.getFields(), returns only
 * active users and filters by the company id in SessaoController, so a company must be logged in
 * before any call. The profile lists match users through the description in the perfil table. The
 * by-id lookups delegate to the generic services.
 */
package com.obdanix.dao;

import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.controller.SessaoController;

import java.util.List;

import org.sql2o.Connection;

public class UsuarioDao {

    /**
     * Usuário ativo da empresa logada cujo código (id) ou nome de usuário é o informado e cuja
     * senha confere com a gravada (a senha chega já criptografada). Null quando não confere.
     */
    public Usuario logar(String usuario, String senha) {
        // Casting id_usuario to text lets the same parameter match either the login name or the
        // numeric code typed as text, e.g. "7". usuario must not be null because it is trimmed;
        // the password is compared as given, without trimming.
        String sql = "select " + SessaoController.defaultDao.usuarioService.getFields()
                + " from usuario where (usuario = :usuario or cast(id_usuario as char) = :usuario)"
                + " and senha = :senha and inativo = 0 and id_empresa = :ide";
        try (Connection con = SessaoController.getCon()) {
            // executeAndFetchFirst yields null when no row matches, which is how a failed login is
            // signalled.
            return con.createQuery(sql)
                    .addParameter("usuario", usuario.trim())
                    .addParameter("senha", senha)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetchFirst(Usuario.class);
        }
    }

    /**
     * Usuários que operam o caixa (perfis Caixa, Gerente e Administrador), para os botões da tela
     * de acesso.
     */
    public List<Usuario> listarCaixas() {
        // The profile names are passed as ready-quoted SQL literals because listarPorPerfis places
        // the string directly inside IN (...).
        return listarPorPerfis("'Caixa','Gerente','Administrador'");
    }

    /**
     * Usuários com perfil Garçom.
     */
    public List<Usuario> listarGarcons() {
        return listarPorPerfis("'Garçom'");
    }

    /**
     * Atendentes que podem ser escolhidos no terminal: só os garçons quando o terminal está
     * configurado com "somente garçons na seleção", senão todos os usuários ativos da empresa.
     */
    public List<Usuario> listarGarconsTerminal() {
        if (SessaoController.parametroLogado.getSomenteGarconSelecao()) {
            return listarGarcons();
        }
        // With the flag off, every active user of the company is listed, sorted by name, whatever
        // their profile.
        String sql = "select " + SessaoController.defaultDao.usuarioService.getFields()
                + " from usuario where inativo = 0 and id_empresa = :ide order by nome";
        try (Connection con = SessaoController.getCon()) {
            return con.createQuery(sql)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetch(Usuario.class);
        }
    }

    public Usuario usuarioPorID(Integer id) {
        return SessaoController.defaultDao.usuarioService.getByID(id, new Usuario());
    }

    public Perfil perfilByID(Integer id) {
        return SessaoController.defaultDao.perfilService.getByID(id, new Perfil());
    }

    public String perfilNomeByID(Integer id) {
        Perfil perfil = perfilByID(id);
        // Returns null instead of throwing when no profile exists for the id.
        return perfil == null ? null : perfil.getDescricao();
    }

    private List<Usuario> listarPorPerfis(String perfis) {
        // The perfis string is inserted verbatim, so it must be a comma-separated list of quoted
        // descriptions such as 'Caixa','Gerente'.
        String sql = "select " + SessaoController.defaultDao.usuarioService.getFields()
                + " from usuario where inativo = 0 and id_empresa = :ide"
                + " and id_perfil in (select id_perfil from perfil where descricao in (" + perfis + "))"
                + " order by nome";
        try (Connection con = SessaoController.getCon()) {
            return con.createQuery(sql)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetch(Usuario.class);
        }
    }
}
