/*
 * Holds the buyer of a consumer invoice (name, CPF or CNPJ, and address), built either from plain
 * values or from the NF-e recipient element, and renders it as an uppercase text block for
 * printing.
 */
package com.obdanix.nfce;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

public class Destinatario {

    private String nome;
    private String cpfCnpj;
    private Endereco endereco;

    public Destinatario(String nome, String cpfCnpj, Endereco endereco) {
        this.nome = nome;
        this.cpfCnpj = cpfCnpj;
        this.endereco = endereco;
    }

    public Destinatario(TNFe.InfNFe.Dest rde, Endereco endereco) {
        // When the CPF is the eleven-zero string, all three fields stay null, so toString reports
        // an unidentified consumer.
        if (!"00000000000".equals(rde.getCPF())) {
            nome = rde.getXNome();
            // A CNPJ wins when both are present; otherwise the CPF is used, even if it is null.
            cpfCnpj = (rde.getCNPJ() == null ? rde.getCPF() : rde.getCNPJ());
            this.endereco = endereco;
        }
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    @Override
    public String toString() {
        if (this != null && this.cpfCnpj != null) {
            StringBuilder sb = new StringBuilder();
            // Only a 14-character value is labelled CNPJ; any other length, such as an 11-digit
            // CPF, is labelled CPF.
            if (this.cpfCnpj.length() == 14) {
                sb.append("CNPJ: " + this.cpfCnpj + " - ");
            } else {
                sb.append("CPF: " + this.cpfCnpj + " - ");
            }
            sb.append(this.nome == null ? "" : this.nome.toUpperCase()).append("\n");
            if (this.endereco != null) {
                sb.append(this.endereco.toString().toUpperCase());
            }
            return sb.toString();
        } else {
            System.out.println("NAO TEM CPF E NEM CNPJ");
            return "CONSUMIDOR NÃO IDENTIFICADO";
        }
    }

}
