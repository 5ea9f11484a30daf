/*
 * Holds the issuer data shown on the NFC-e receipt, copied from the Emit element of the parsed
 * note, with Lombok generating the accessors.
 */
package com.obdanix.nfce;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import lombok.Data;

/**
 * Emitente da NFC-e no DANFE: razão social, fantasia, CNPJ, inscrição estadual e endereço.
 */
@Data
public class Emitente {

    private String nome;
    private String nomeFantasia;
    private String cnpj;
    private String ie;
    private Endereco endereco;

    public Emitente(TNFe.InfNFe.Emit emit, Endereco endereco) {
        this.nome = emit.getXNome();
        this.nomeFantasia = emit.getXFant();
        // The issuer is identified either by CNPJ or by CPF, so when CNPJ is absent the CPF fills
        // the same field.
        this.cnpj = emit.getCNPJ() == null ? emit.getCPF() : emit.getCNPJ();
        this.ie = emit.getIE();
        this.endereco = endereco;
    }
}
