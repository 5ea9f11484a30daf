/*
 * Refused TEF result holding an immutable reason text; RetornoPendente extends it for the busy
 * case.
 */
package com.rallato.cappta;

/**
 * Operação não realizada; o motivo vem do Cappta.
 */
public class RetornoRecusado extends RetornoCappta {

    private final String motivo;

    public RetornoRecusado(String motivo) {
        this.motivo = motivo;
    }

    public String getMotivo() {
        return motivo;
    }
}
