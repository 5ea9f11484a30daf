/*
 * Reports this machine to a remote validation endpoint as JSON and reads the answer back into the
 * same type. The constructor fills the request fields from session state and from two outbound
 * HTTP lookups: the public IP, then geolocation for that IP. enviar serializes a freshly built
 * instance, posts it, and parses the reply, so one instance type serves as both request and
 * response. The getters and setters only expose the fields.
 */
package com.rallato.ws;

import com.google.gson.Gson;
import com.obdanix.ECF.model.Empresa;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.OUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServicoUsuario {
    
    private String cnpj;
    private String sistema;
    private String ip;
    private String ip_publico_cliente;
    private String mac;
    private String hostName;
    private Boolean servidor;
    private String versao;
    private Geolocalizacao geolocalizacao;
    private Date data_cliente;

    //Resposta
    private String situacao;
    /**
     * Response fields: nothing in this class assigns them, so they stay null on a locally built
     * instance and are only filled when Gson parses the server's reply.
     */
    private Boolean bloqueado;
    private Integer diasVencimento;
    private String tipoSistema;
    private String ip_publico;
    private String chave;
    private Date data_bloqueio;

    /**
     * Makes network calls, so building an instance blocks until both lookups finish or fail.
     */
    public ServicoUsuario(Empresa empresa) {
        this.cnpj = empresa.getCnpj();
        this.sistema = "PAF";
        this.ip = SessaoController.ipMaquina;
        this.mac = SessaoController.MAC_ADDRESS;
        this.servidor = SessaoController.isServidor;
        this.versao = "2.5.E ";
        this.data_cliente = new Date();
        this.hostName = OUtils.getNamePC();
        // Must run before the geolocation lookup, because that query puts this value into the
        // request URL; if the IP lookup failed, its fallback text is sent there instead.
        this.ip_publico_cliente = getIPNetwork();
        try {
            geolocalizacao = new Gson().fromJson(OUtils.GET("http://ip-api.com/json/" + ip_publico_cliente), Geolocalizacao.class);
        } catch (IOException ex) {
            Logger.getLogger(ServicoUsuario.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Ignores the receiver's own fields and sends a new instance built from
     * SessaoController.empresaLogada, so the constructor's network lookups run again on every
     * call. A refused connection is rethrown with a message naming the URL; other IOExceptions
     * propagate unchanged.
     */
    public ServicoUsuario enviar() throws IOException, ConnectException {
        ServicoUsuario su = new ServicoUsuario(SessaoController.empresaLogada);
        String json = new Gson().toJson(su);
        String url = "http://localhost:8080/financeiro/services/valida";
        try {
            // Accents are stripped from the whole serialized JSON, values included, before
            // posting.
            String jsonRetorno = OUtils.POST(url, OUtils.removeAcentos(json));
            System.out.println("RETORNO: "+jsonRetorno);
            // The class has no no-argument constructor, so Gson builds this object without running
            // the constructor; no lookups repeat, and fields absent from the reply stay null.
            ServicoUsuario sa = new Gson().fromJson(jsonRetorno, ServicoUsuario.class);
            return sa;
        } catch (ConnectException e) {
            throw new ConnectException("Não foi possível conectar à URL: "+url);
        }
        
    }

    /**
     * Returns only the first response line, trimmed. Any exception, including a null line from an
     * empty body, yields a fixed fallback text instead of an address.
     */
    public String getIPNetwork() {
        URL url_name;
        String systemipaddress = "";
        try {
            url_name = new URL("http://bot.whatismyipaddress.com");
            BufferedReader sc = new BufferedReader(new InputStreamReader(url_name.openStream()));
            systemipaddress = sc.readLine().trim();
        } catch (Exception e) {
            systemipaddress = "Cannot Execute Properly";
        }
        return systemipaddress;
    }

    public String getCnpj() {
        return cnpj;
    }

    public String getSistema() {
        return sistema;
    }

    public String getIp() {
        return ip;
    }

    public String getIp_publico_cliente() {
        return ip_publico_cliente;
    }

    public String getMac() {
        return mac;
    }

    public String getHostName() {
        return hostName;
    }

    public Boolean getServidor() {
        return servidor;
    }

    public String getVersao() {
        return versao;
    }

    public Geolocalizacao getGeolocalizacao() {
        return geolocalizacao;
    }

    public Date getData_cliente() {
        return data_cliente;
    }

    public String getSituacao() {
        return situacao;
    }

    public Boolean getBloqueado() {
        return bloqueado;
    }

    public Integer getDiasVencimento() {
        return diasVencimento;
    }

    public String getTipoSistema() {
        return tipoSistema;
    }

    public String getIp_publico() {
        return ip_publico;
    }

    public String getChave() {
        return chave;
    }

    public Date getData_bloqueio() {
        return data_bloqueio;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public void setSistema(String sistema) {
        this.sistema = sistema;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIp_publico_cliente(String ip_publico_cliente) {
        this.ip_publico_cliente = ip_publico_cliente;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setServidor(Boolean servidor) {
        this.servidor = servidor;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }

    public void setGeolocalizacao(Geolocalizacao geolocalizacao) {
        this.geolocalizacao = geolocalizacao;
    }

    public void setData_cliente(Date data_cliente) {
        this.data_cliente = data_cliente;
    }

    public void setSituacao(String situacao) {
        this.situacao = situacao;
    }

    public void setBloqueado(Boolean bloqueado) {
        this.bloqueado = bloqueado;
    }

    public void setDiasVencimento(Integer diasVencimento) {
        this.diasVencimento = diasVencimento;
    }

    public void setTipoSistema(String tipoSistema) {
        this.tipoSistema = tipoSistema;
    }

    public void setIp_publico(String ip_publico) {
        this.ip_publico = ip_publico;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public void setData_bloqueio(Date data_bloqueio) {
        this.data_bloqueio = data_bloqueio;
    }

}
