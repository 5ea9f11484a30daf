/*
 * Holds a printer name with its type, origin and line-break count. The four-argument constructor
 * fills the fields only when the name is neither null nor the literal text "null", and it prints
 * the assignment to standard output first.
 */
package com.obdanix.pojo;

public class Impressora {
    private String impressora;
    private String tipo;
    private String origem;
    private Integer quebraDeLinha;

    public Impressora() {

    }

    public Impressora(String impressora, String tipo, String origem, Integer quebraDeLinha) {
        // When the name is null or the text "null", every field is left null, the same as with the
        // no-argument constructor.
        if (impressora != null) {
            if (!impressora.equals("null")) {
                System.out.println(origem + " => " + impressora + "(" + tipo + ")");
                this.impressora = impressora;
                this.tipo = tipo;
                this.origem = origem;
                // A null line-break count is stored as 0.
                if (quebraDeLinha == null) {
                    this.quebraDeLinha = 0;
                } else {
                    this.quebraDeLinha = quebraDeLinha;
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Impressora{" +
                "impressora=" + impressora +
                ", tipo=" + tipo +
                ", origem=" + origem +
                ", quebraDeLinha=" + quebraDeLinha +
                '}';
    }

    public String getImpressora() {
        return impressora;
    }

    public void setImpressora(String impressora) {
        this.impressora = impressora;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public Integer getQuebraDeLinha() {
        return quebraDeLinha;
    }

    /**
     * This setter stores null as given; only the constructor turns null into 0.
     */
    public void setQuebraDeLinha(Integer quebraDeLinha) {
        this.quebraDeLinha = quebraDeLinha;
    }
}
