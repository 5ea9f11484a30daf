/*
 * Checked exception carrying the fiscal printer's refusal text, passed to Exception so that
 * getMessage returns it.
 */
package com.obdanix.controller.exceptions;

/**
 * Recusa da impressora fiscal numa operação de cupom (ex.: cancelamento do último cupom), com o
 * motivo para mostrar ao operador.
 */
public class ExceptionCupomFiscal extends Exception {

    public ExceptionCupomFiscal(String mensagem) {
        super(mensagem);
    }
}
