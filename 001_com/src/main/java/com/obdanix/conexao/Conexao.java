/*
 * Creates two Sql2o handles to one MySQL host when the class is first loaded. Host, port and
 * database come from SessaoController.parametroLogado, chosen by whether tipoSistema equals
 * "Homologação". getSql2o targets that environment's database and getSql2oHomologacao the other
 * one. All of it is fixed at load time, so the session must be set before any member is touched.
 */
package com.obdanix.conexao;

import com.obdanix.controller.SessaoController;

import org.sql2o.Sql2o;

public class Conexao {

    /**
     * With tipoSistema "Homologação" this takes getBancoReferencia(). Any other value, null
     * included, takes getNomeBanco(), because the literal is the receiver of equals.
     */
    public static String database = "Homologação".equals(SessaoController.tipoSistema)?SessaoController.parametroLogado.getBancoReferencia():SessaoController.parametroLogado.getNomeBanco();
    // Database of the opposite environment (production when in homologation and vice versa)
    public static String inverse = !"Homologação".equals(SessaoController.tipoSistema)?SessaoController.parametroLogado.getBancoReferencia():SessaoController.parametroLogado.getNomeBanco();
    public static String user = "metre";
    public static String password = "<DB_PASSWORD>";
    public static String ip = "Homologação".equals(SessaoController.tipoSistema)?SessaoController.parametroLogado.getIpServidorReferencia():SessaoController.parametroLogado.getIp_server();
    public static String port = "Homologação".equals(SessaoController.tipoSistema)?SessaoController.parametroLogado.getPort_serverReferencia():SessaoController.parametroLogado.getPort_server();

    /**
     * Built once from the field values at load time, so reassigning the public ip, port or
     * database afterwards changes neither handle.
     */
    private static String url = "jdbc:mysql://" + ip + ":" + port + "/" + database + "?sslMode=PREFERRED";
    private static Sql2o sql2o = new Sql2o(url, user, password);
    /**
     * Uses the same ip and port as sql2o and swaps only the database name, so the opposite
     * database is reached on the active environment's host and port.
     */
    private static Sql2o sql2oHomologacao = new Sql2o("jdbc:mysql://" + ip + ":" + port + "/" + inverse + "?sslMode=PREFERRED", user, password);

    public static Sql2o getSql2o() {
        return sql2o;
    }

    public static Sql2o getSql2oHomologacao() {
        return sql2oHomologacao;
    }

}
