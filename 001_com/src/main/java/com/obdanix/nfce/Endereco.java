/*
 * Holds a flat address for the NFC-e receipt, copied either from the issuer address type or from
 * the recipient address type of the parsed note. Lombok generates the accessors. toString joins
 * whichever parts are present into one line.
 */
package com.obdanix.nfce;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnderEmi;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEndereco;

import lombok.Data;

/**
 * Endereço do emitente ou do destinatário, tirado da nota.
 */
@Data
public class Endereco {

    private String logradouro;
    private String numero;
    private String complemento;
    private String bairro;
    private String municipio;
    private String uf;
    private String cep;
    private String fone;

    public Endereco(TEnderEmi end) {
        this.logradouro = end.getXLgr();
        this.numero = end.getNro();
        this.complemento = end.getXCpl();
        this.bairro = end.getXBairro();
        this.municipio = end.getXMun();
        // The UF comes as an enum, and value() gives its text code; the issuer constructor assumes
        // it is present.
        this.uf = end.getUF().value();
        this.cep = end.getCEP();
        this.fone = end.getFone();
    }

    /**
     * A NFC-e pode não trazer o endereço do destinatário: os campos ficam nulos.
     */
    public Endereco(TEndereco end) {
        if (end != null) {
            this.logradouro = end.getXLgr();
            this.numero = end.getNro();
            this.complemento = end.getXCpl();
            this.bairro = end.getXBairro();
            this.municipio = end.getXMun();
            // The recipient UF may be missing, so it is converted only when not null.
            this.uf = end.getUF() == null ? null : end.getUF().value();
            this.cep = end.getCEP();
            this.fone = end.getFone();
        }
    }

    /**
     * "Logradouro, número complemento, bairro, município - UF", deixando de fora o que a nota não
     * traz.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (logradouro != null) {
            sb.append(logradouro);
            // Number and complement are printed only together with a street, so without a street
            // neither appears.
            if (numero != null) {
                sb.append(", ").append(numero);
            }
            if (complemento != null) {
                sb.append(" ").append(complemento);
            }
        }
        if (bairro != null) {
            // A ", " is added only when text came before. For example, street "Rua A", number
            // "10", no complement, district "Centro", city "Cidade" and UF "XX" give "Rua A, 10,
            // Centro, Cidade - XX".
            sb.append(sb.length() > 0 ? ", " : "").append(bairro);
        }
        if (municipio != null) {
            sb.append(sb.length() > 0 ? ", " : "").append(municipio);
            // The UF is printed only after a city; when every field is null the result is an empty
            // string.
            if (uf != null) {
                sb.append(" - ").append(uf);
            }
        }
        return sb.toString();
    }
}
