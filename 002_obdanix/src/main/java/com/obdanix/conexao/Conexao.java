package com.obdanix.conexao;

import com.obdanix.ECF.Util.OFile;

import org.sql2o.Sql2o;

/**
 * Conexões do configurador. Host, porta e banco vêm da seção [Configuracoes] do Config.ini
 * (OFile.iniConfig, carregado por Sessao.carregarArqParametros), lidos a cada chamada, de modo que
 * uma configuração alterada vale na próxima conexão. Mesma URL, usuário e senha do PDV.
 */
public class Conexao {

    public static String user = "metre";
    public static String password = "<DB_PASSWORD>";

    /**
     * Banco principal: ip_server, port_server e nomeBanco.
     */
    public static Sql2o getSql2o() {
        return sql2o("ip_server", "port_server", "nomeBanco");
    }

    /**
     * Banco de referência: ipServidorReferencia, port_serverReferencia e bancoReferencia.
     */
    public static Sql2o homologacao() {
        return sql2o("ipServidorReferencia", "port_serverReferencia", "bancoReferencia");
    }

    private static Sql2o sql2o(String chaveIp, String chavePorta, String chaveBanco) {
        String url = "jdbc:mysql://" + OFile.iniConfig.get("Configuracoes", chaveIp) + ":"
                + OFile.iniConfig.get("Configuracoes", chavePorta) + "/"
                + OFile.iniConfig.get("Configuracoes", chaveBanco) + "?sslMode=PREFERRED";
        return new Sql2o(url, user, password);
    }
}
