/*
 * Builds a key record by decrypting the given string with CriptoUtils and parsing the result as
 * JSON with Gson. The fields are then copied from the parsed object, so a Keygen is populated only
 * through its constructor or through the setters.
 */
package com.obdanix.pojo;

import com.google.gson.Gson;
import com.obdanix.ECF.Util.CriptoUtils;

import java.util.Date;
import java.util.List;

public class Keygen {
    private String cnpj;
    private String nomeFantasia;
    private String razaoSocial;
    private String tipoSistema;
    private List<Sistema> sistema;
    private Date dtVencimento;

    public Keygen(String chave) {
        // The decrypted text must be JSON whose property names match this class's field names,
        // since Gson maps properties to fields by name by default.
        String saida = CriptoUtils.decripto(chave, "MD5", "AES");
        // Gson builds a temporary Keygen, and its six fields are copied one by one into this
        // instance.
        Keygen cliente = new Gson().fromJson(saida, Keygen.class);
        this.cnpj = cliente.getCnpj();
        this.nomeFantasia = cliente.getNomeFantasia();
        this.razaoSocial = cliente.getRazaoSocial();
        this.dtVencimento = cliente.getDtVencimento();
        this.sistema = cliente.getSistema();
        this.tipoSistema = cliente.getTipoSistema();
    }

    public String getCnpj() {
        return cnpj;
    }

    public String getNomeFantasia() {
        return nomeFantasia;
    }

    public String getRazaoSocial() {
        return razaoSocial;
    }

    public String getTipoSistema() {
        return tipoSistema;
    }

    public List<Sistema> getSistema() {
        return sistema;
    }

    public Date getDtVencimento() {
        return dtVencimento;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public void setNomeFantasia(String nomeFantasia) {
        this.nomeFantasia = nomeFantasia;
    }

    public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
    }

    public void setTipoSistema(String tipoSistema) {
        this.tipoSistema = tipoSistema;
    }

    public void setSistema(List<Sistema> sistema) {
        this.sistema = sistema;
    }

    public void setDtVencimento(Date dtVencimento) {
        this.dtVencimento = dtVencimento;
    }
}
