/*
 * Converts between the tpAmb code and a constant. valueOfCodigo looks up the constant for a stored
 * code, getCodigo gives the code back for writing, and toString shows the readable description in
 * screens and combo boxes.
 */
package com.obdanix.ECF.Pojo.NFCe;

/**
 * Ambiente da SEFAZ (tpAmb): "1" produção, "2" homologação.
 */
public enum AmbienteNFCe {

    PRODUCAO("1", "Produção"),
    HOMOLOGACAO("2", "Homologação");

    private final String codigo;
    private final String descricao;

    AmbienteNFCe(String codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public String getCodigo() {
        return codigo;
    }

    /**
     * Scans values() in declaration order and compares each code exactly. A null, padded or
     * unknown code such as "3" throws IllegalArgumentException rather than returning null.
     */
    public static AmbienteNFCe valueOfCodigo(String codigo) {
        for (AmbienteNFCe ambiente : values()) {
            if (ambiente.codigo.equals(codigo)) {
                return ambiente;
            }
        }
        throw new IllegalArgumentException("Ambiente NFC-e inválido: " + codigo);
    }

    @Override
    public String toString() {
        return descricao;
    }
}
