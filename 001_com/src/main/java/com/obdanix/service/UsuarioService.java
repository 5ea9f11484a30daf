/*
 * Passes straight through to the session DAO's usuarioDao, holding no state and adding no checks.
 */
package com.obdanix.service;

import com.obdanix.controller.SessaoController;

public class UsuarioService {

    /**
     * Descrição do perfil ("Administrador", "Gerente", "Garçom", "Caixa"...), ou null quando o
     * perfil não existe.
     */
    public static String perfilUsuario(Integer idPerfil) {
        return SessaoController.defaultDao.usuarioDao.perfilNomeByID(idPerfil);
    }
}
