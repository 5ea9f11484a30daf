/*
 * Rewrites a phone number typed in a text field into the masked form once the field holds a
 * complete number.
 */
package com.obdanix.paf.util;

import javafx.scene.control.TextField;

/**
 * Formatação de telefones digitados.
 */
public class TelefoneUtils {

    /**
     * Reescreve o telefone do campo no formato gravado no cadastro, quando ele tem DDD (dez ou onze
     * dígitos): "11988887777" fica "(11) 98888-7777". Com outra quantidade de dígitos o texto fica
     * como está, para pesquisas por parte do número.
     */
    public static void formatFoneNumber(TextField campo) {
        if (campo.getText() == null) {
            return;
        }
        // Every non-digit is stripped first, so "11 98888-7777" and "(11)988887777" both count as
        // eleven digits.
        String digitos = campo.getText().replaceAll("\\D", "");
        if (digitos.length() == 10 || digitos.length() == 11) {
            campo.setText(MaskFieldUtil.formataTelefone(digitos));
        }
    }

}
