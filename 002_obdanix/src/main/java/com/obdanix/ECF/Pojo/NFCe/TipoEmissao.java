/*
 * Converts between the tpEmis code and a constant. valueOfCodigo reads a stored code, getCodigo
 * gives the code to write, and toString gives the description that screens display, for example
 * "Contingência Off-line" for "9".
 */
package com.obdanix.ECF.Pojo.NFCe;

/**
 * Tipo de emissão da NFC-e (tpEmis): "1" normal, "9" contingência off-line.
 */
public enum TipoEmissao {

    NORMAL("1", "Normal"),
    CONTIGENCIAOFF("9", "Contingência Off-line");

    private final String codigo;
    private final String descricao;

    TipoEmissao(String codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public String getCodigo() {
        return codigo;
    }

    /**
     * Uses an exact equals against each constant's code, so " 9" or null matches nothing and
     * throws IllegalArgumentException instead of falling back to NORMAL.
     */
    public static TipoEmissao valueOfCodigo(String codigo) {
        for (TipoEmissao tipo : values()) {
            if (tipo.codigo.equals(codigo)) {
                return tipo;
            }
        }
        throw new IllegalArgumentException("Tipo de emissão NFC-e inválido: " + codigo);
    }

    @Override
    public String toString() {
        return descricao;
    }
}
