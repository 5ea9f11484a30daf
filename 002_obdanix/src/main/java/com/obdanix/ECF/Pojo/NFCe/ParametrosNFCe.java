/*
 * Holds the NFC-e settings read from the Configuracao section of an ini file: ativo, certificado,
 * senha, ambiente, numbering, tipoEmissao, csc, token, estado, the printing and validation flags,
 * and impressora. The constructor loads each key in its own try block, so one bad value leaves
 * only that field null. store writes every field back under the same keys and saves the file.
 * Getters supply defaults for missing values; some only return the default and others store it in
 * the field, which changes what a later store writes. Three keys differ from their field names:
 * mostra, validar and imprime.
 */
package com.obdanix.ECF.Pojo.NFCe;

import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ini4j.Ini;

public class ParametrosNFCe {

    private Boolean ativo;
    private String certificado;
    private String senha;
    private AmbienteNFCe ambiente;
    private Integer ultimaNFe;
    private Integer serie;
    private TipoEmissao tipoEmissao;
    private String token;
    private String csc;
    private Boolean mostraImpressao;
    private Boolean validarXML;
    private Boolean imprimeDireto;
    private String impressora;
    /**
     * Written as getNome() text and read back through valueOfNome, which matches that text
     * case-insensitively.
     */
    private EstadosEnum estado;

    public ParametrosNFCe(Ini ini) {
        try {
            this.ativo = ini.get("Configuracao", "ativo", Boolean.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe Ativo");
        }
        try {
            this.certificado = ini.get("Configuracao", "certificado", String.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe certificado");
        }
        try {
            this.senha = ini.get("Configuracao", "senha", String.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe senha");
        }
        try {
            // The raw text goes through AmbienteNFCe.valueOfCodigo, the counterpart of the
            // getCodigo call in store. Whatever that call throws is caught here and leaves
            // ambiente null.
            this.ambiente = AmbienteNFCe.valueOfCodigo(ini.get("Configuracao", "ambiente", String.class));
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe ambiente");
        }
        try {
            this.ultimaNFe = ini.get("Configuracao", "ultimaNFe", Integer.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe ultima Nº NFCe");
        }
        try {
            this.serie = ini.get("Configuracao", "serie", Integer.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe série");
        }
        try {
            this.tipoEmissao = TipoEmissao.valueOfCodigo(ini.get("Configuracao", "tipoEmissao", String.class));
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe Tipo de Emissão");
        }
        try {
            this.csc = ini.get("Configuracao", "csc", String.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe CSC");
        }
        try {
            this.token = ini.get("Configuracao", "token", String.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe TOKEN");
        }
        try {
            // A value that matches no state gives null from valueOfNome without throwing. The
            // field then stays null with no message, and getEstado falls back to its default.
            this.estado = ParametrosNFCe.valueOfNome(ini.get("Configuracao", "estado", String.class));
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro NFCe estado");
        }
        try {
            this.mostraImpressao = ini.get("Configuracao", "mostra", Boolean.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro Mostra Impressao");
        }
        try {
            this.validarXML = ini.get("Configuracao", "validar", Boolean.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro Mostra Impressao");
        }
        try {
            this.imprimeDireto = ini.get("Configuracao", "imprime", Boolean.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro Mostra Impressao");
        }
        try {
            this.impressora = ini.get("Configuracao", "impressora", String.class);
        } catch (Exception e) {
            System.err.println("Não foi possivel carregar o parametro Impressora");
        }
    }

    /**
     * Precondition: ambiente, tipoEmissao and estado must be non-null, because their codes and
     * names are read directly. A NullPointerException there is not an IOException, so it escapes
     * this method. Because the puts run in order, keys written before it stay changed in the Ini
     * object without being saved.
     */
    public void store(Ini ini) {
        try {
            ini.put("Configuracao", "ativo", this.ativo);
            ini.put("Configuracao", "certificado", this.certificado);
            ini.put("Configuracao", "senha", this.senha);
            ini.put("Configuracao", "ambiente", this.ambiente.getCodigo());
            ini.put("Configuracao", "tipoEmissao", this.tipoEmissao.getCodigo());
            // Raw fields are written, not the getters. The defaults from getSerie, getUltimaNFe,
            // getValidarXML, getAtivo and getEstado are never saved here; only getMostraImpressao
            // and getImprimeDireto write their false back into the field.
            ini.put("Configuracao", "ultimaNFe", this.ultimaNFe);
            ini.put("Configuracao", "serie", this.serie);
            ini.put("Configuracao", "token", this.token);
            ini.put("Configuracao", "estado", this.estado.getNome());
            ini.put("Configuracao", "csc", this.csc);
            ini.put("Configuracao", "mostra", this.mostraImpressao);
            ini.put("Configuracao", "imprime", this.imprimeDireto);
            ini.put("Configuracao", "validar", this.validarXML);
            ini.put("Configuracao", "impressora", this.impressora);
            ini.store();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosNFCe.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns false for a missing value without changing the field, unlike getMostraImpressao and
     * getImprimeDireto.
     */
    public Boolean getAtivo() {
        if (ativo == null)
            return false;
        return ativo;
    }

    /**
     * Defaults to 1 when the key was absent; the field stays null.
     */
    public Integer getSerie() {
        if (serie == null)
            return 1;
        return serie;
    }

    public Integer getUltimaNFe() {
        if (ultimaNFe == null)
            return 1;
        return ultimaNFe;
    }

    /**
     * Falls back to EstadosEnum.MG when no state was loaded or set. store reads the field itself,
     * so this fallback is never written back.
     */
    public EstadosEnum getEstado() {
        if (this.estado == null)
            return EstadosEnum.MG;
        return estado;
    }

    /**
     * Linear scan over all states comparing getNome() while ignoring case. It returns the first
     * match, and null when nothing matches, including for a null nome, since
     * equalsIgnoreCase(null) is false.
     */
    public static EstadosEnum valueOfNome(String nome) {
        for (EstadosEnum e : EstadosEnum.values()) {
            if (e.getNome().equalsIgnoreCase(nome)) {
                return e;
            }
        }

        return null;
    }

    /**
     * Covers only the fields up to csc; estado, the printing and validation flags and impressora
     * are left out.
     */
    @Override
    public String toString() {
        return "ParametrosNFCe{" +
                "ativo=" + ativo +
                ", certificado=" + certificado +
                ", senha=" + senha +
                ", ambiente=" + ambiente +
                ", ultimaNFe=" + ultimaNFe +
                ", serie=" + serie +
                ", tipoEmissao=" + tipoEmissao +
                ", token=" + token +
                ", csc=" + csc +
                '}';
    }

    /**
     * Stores false into the field when it is unset, so a store afterwards writes false under the
     * mostra key.
     */
    public Boolean getMostraImpressao() {
        if (mostraImpressao == null)
            this.mostraImpressao = false;

        return mostraImpressao;
    }

    public Boolean getImprimeDireto() {
        if (imprimeDireto == null)
            imprimeDireto = false;

        return imprimeDireto;
    }

    /**
     * Defaults to true, unlike the other flags, so validation stays on unless the validar key is
     * explicitly false.
     */
    public Boolean getValidarXML() {
        if (validarXML == null)
            return true;
        return validarXML;

    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public String getCertificado() {
        return certificado;
    }

    public void setCertificado(String certificado) {
        this.certificado = certificado;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public AmbienteNFCe getAmbiente() {
        return ambiente;
    }

    public void setAmbiente(AmbienteNFCe ambiente) {
        this.ambiente = ambiente;
    }

    public void setUltimaNFe(Integer ultimaNFe) {
        this.ultimaNFe = ultimaNFe;
    }

    public void setSerie(Integer serie) {
        this.serie = serie;
    }

    public TipoEmissao getTipoEmissao() {
        return tipoEmissao;
    }

    public void setTipoEmissao(TipoEmissao tipoEmissao) {
        this.tipoEmissao = tipoEmissao;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCsc() {
        return csc;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }

    public void setMostraImpressao(Boolean mostraImpressao) {
        this.mostraImpressao = mostraImpressao;
    }

    public void setValidarXML(Boolean validarXML) {
        this.validarXML = validarXML;
    }

    public void setImprimeDireto(Boolean imprimeDireto) {
        this.imprimeDireto = imprimeDireto;
    }

    public void setImpressora(String impressora) {
        this.impressora = impressora;
    }

    public String getImpressora() {
        return impressora;
    }

    public void setEstado(EstadosEnum estado) {
        this.estado = estado;
    }
}
