/*
 * Checks whether typed text is a plain number.
 */
package com.obdanix.paf.util;

/**
 * Validações de texto digitado.
 */
public class Validacoes {

    /**
     * Verdadeiro quando o texto é um número: dígitos com sinal opcional e no máximo uma parte
     * decimal separada por vírgula ou ponto (ex.: "12", "0.350", "1,5").
     */
    public static boolean ENumericoLong(String texto) {
        if (texto == null) {
            return false;
        }
        // The text is trimmed first, so " 12 " passes. Thousand separators, as in "1.000,50",
        // fail, and so does a bare ".5".
        return texto.trim().matches("-?\\d+([.,]\\d+)?");
    }

}
