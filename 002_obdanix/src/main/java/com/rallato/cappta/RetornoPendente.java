/*
 * Extends RetornoRecusado, so an instanceof RetornoRecusado check also matches a pending result.
 */
package com.rallato.cappta;

/**
 * Operação não iniciada porque outra está em andamento no pinpad; pode ser repetida depois.
 */
public class RetornoPendente extends RetornoRecusado {

    public RetornoPendente(String motivo) {
        super(motivo);
    }
}
