/*
 * Holds the five settings of the Configuracao section of an ini file: it reads them all in the
 * constructor and writes them back with store. Each field is read in its own try block, so a
 * missing or unconvertible key leaves only that field null and prints a message, while the other
 * fields still load. The two Boolean getters turn null into false and keep it in the field, so a
 * store after them writes false for those keys.
 */
package com.obdanix.ECF.Pojo;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.ini4j.Ini;

public class ConfiguracaoTEF {

    private Boolean ativo;
    private String cnpj;
    private String pdv;
    private String chave;
    private Boolean imprimeSegundaVia;


    /**
     * Fields are read in a fixed order but independently, so an exception from one key never skips
     * the keys after it.
     */
    public ConfiguracaoTEF(Ini ini) {
        try {
            this.ativo = ini.get("Configuracao", "ativo", Boolean.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe Ativo");
        }
        try {
            this.cnpj = ini.get("Configuracao", "cnpj", String.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe CNPJ");
        }
        try {
            this.pdv = ini.get("Configuracao", "pdv", String.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe pdv");
        }
        try {
            this.chave = ini.get("Configuracao", "chave", String.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe chave");
        }
        try {
            this.imprimeSegundaVia = ini.get("Configuracao", "imprimeSegundaVia", Boolean.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro Nº de Vias");
        }

    }

    /**
     * Puts all five values into the same section, then calls ini.store(), which writes to whatever
     * file this Ini is bound to. Any exception, including one from store, is logged at SEVERE and
     * swallowed, so the caller cannot tell whether the write happened.
     */
    public void store(Ini ini) {
        try {
            ini.put("Configuracao", "ativo", this.ativo);
            ini.put("Configuracao", "cnpj", this.cnpj);
            ini.put("Configuracao", "pdv", this.pdv);
            ini.put("Configuracao", "chave", this.chave);
            ini.put("Configuracao", "imprimeSegundaVia", this.imprimeSegundaVia);
            ini.store();
        } catch (Exception ex) {
            Logger.getLogger(ConfiguracaoTEF.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Null becomes false and is kept, so after the first call the field is never null unless
     * setAtivo(null) is called.
     */
    public Boolean getAtivo() {
        if (ativo == null)
            ativo = false;
        return ativo;
    }

    public Boolean getImprimeSegundaVia() {
        if (imprimeSegundaVia == null)
            imprimeSegundaVia = false;
        return imprimeSegundaVia;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getPdv() {
        return pdv;
    }

    public void setPdv(String pdv) {
        this.pdv = pdv;
    }

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public void setImprimeSegundaVia(Boolean imprimeSegundaVia) {
        this.imprimeSegundaVia = imprimeSegundaVia;
    }

}
