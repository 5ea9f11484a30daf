/*
 * Attaches input masks to JavaFX TextFields by adding a listener that rewrites the field's text.
 * Because setText fires the same listener again, each listener sets the text only when the result
 * differs, and the second pass finds nothing to change. The phone, CEP and CNPJ masks share
 * mascara, which fills the '#' slots with the typed digits. The monetary listener and mascara then
 * move the caret to the end through Platform.runLater. Listeners accumulate, so calling two of
 * these methods on one field runs both on every change.
 */
package com.obdanix.ECF.Util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.application.Platform;
import javafx.scene.control.TextField;

/**
 * Máscaras de digitação: cada método acrescenta um listener ao texto do campo.
 */
public class MaskFieldUtil {

    /**
     * Só dígitos: o que não for dígito é retirado.
     */
    public static void onlyDigitsValue(TextField textField) {
        textField.textProperty().addListener((obs, antigo, novo) -> {
            // "12a3" fails the check and becomes "123". That setText fires the listener again with
            // a value that matches, so the cycle stops; null is skipped.
            if (novo != null && !novo.matches("\\d*")) {
                textField.setText(novo.replaceAll("\\D", ""));
            }
        });
    }

    public static void numericField(TextField textField) {
        onlyDigitsValue(textField);
    }

    public static void mascaraNumeroInteiro(TextField textField) {
        onlyDigitsValue(textField);
    }

    public static void maxField(TextField textField, int tamanho) {
        textField.textProperty().addListener((obs, antigo, novo) -> {
            if (novo != null && novo.length() > tamanho) {
                // Pasted text longer than the limit is cut to its first tamanho characters. With
                // tamanho 0 the field always ends empty.
                textField.setText(novo.substring(0, tamanho));
            }
        });
    }

    public static void UpperCaseField(TextField textField, int tamanho) {
        textField.textProperty().addListener((obs, antigo, novo) -> {
            if (novo != null) {
                String texto = novo.toUpperCase();
                if (texto.length() > tamanho) {
                    texto = texto.substring(0, tamanho);
                }
                // Setting the text only when it changes avoids endless re-entry, since setText
                // triggers this listener again.
                if (!texto.equals(novo)) {
                    textField.setText(texto);
                }
            }
        });
    }

    /**
     * Valor em reais digitado a partir dos centavos: "1", "12", "123" viram "0,01", "0,12", "1,23".
     */
    public static void monetaryField(TextField textField) {
        // The pt-BR symbols make '.' the thousands separator and ',' the decimal separator, so
        // 1234567 cents shows as "12.345,67".
        DecimalFormat df = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(new Locale("pt", "BR")));
        textField.textProperty().addListener((obs, antigo, novo) -> {
            if (novo == null) {
                return;
            }
            String digitos = novo.replaceAll("\\D", "");
            // Every digit counts as cents, including those typed after the comma. "12,345" yields
            // the digits 12345 and becomes "123,45", and an empty or non-digit text becomes
            // "0,00".
            String texto = df.format(new BigDecimal(digitos.isEmpty() ? "0" : digitos).movePointLeft(2));
            if (!texto.equals(novo)) {
                textField.setText(texto);
                // runLater moves the caret after the current change finishes, so it lands at the
                // end of the reformatted text instead of where the edit left it.
                Platform.runLater(() -> textField.positionCaret(textField.getText().length()));
            }
        });
    }

    public static void foneField(TextField textField) {
        textField.textProperty().addListener((obs, antigo, novo) -> {
            if (novo != null) {
                String digitos = novo.replaceAll("\\D", "");
                // More than ten digits chooses the mobile layout: "11987654321" becomes "(11)
                // 98765-4321", while ten digits "1134567890" become "(11) 3456-7890".
                mascara(textField, novo, digitos, digitos.length() > 10 ? "(##) #####-####" : "(##) ####-####");
            }
        });
    }

    public static void cepField(TextField textField) {
        textField.textProperty().addListener((obs, antigo, novo) -> {
            if (novo != null) {
                mascara(textField, novo, novo.replaceAll("\\D", ""), "#####-###");
            }
        });
    }

    public static void cnpjField(TextField textField) {
        textField.textProperty().addListener((obs, antigo, novo) -> {
            if (novo != null) {
                mascara(textField, novo, novo.replaceAll("\\D", ""), "##.###.###/####-##");
            }
        });
    }

    /**
     * Põe os dígitos nos '#' da máscara até acabarem (os que sobram são descartados).
     */
    private static void mascara(TextField textField, String atual, String digitos, String mascara) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (char c : mascara.toCharArray()) {
            if (i >= digitos.length()) {
                // The loop stops when the digits run out, so a literal after the last digit is not
                // added. For the CEP mask, "12345" stays "12345" while "123456" becomes "12345-6",
                // and no digits give "".
                break;
            }
            sb.append(c == '#' ? digitos.charAt(i++) : c);
        }
        // The masked text re-enters the listener, masks to the same string and stops there. Digits
        // beyond the mask's slots are dropped at this point.
        if (!sb.toString().equals(atual)) {
            textField.setText(sb.toString());
            Platform.runLater(() -> textField.positionCaret(textField.getText().length()));
        }
    }
}
