/*
 * Attaches formatting masks and a length limit to TextFields, and holds the money parsing and
 * formatting those masks use. Each mask is a string-to-string function that aplicarMascara
 * installs as a single invalidation listener on the text property. The listener is kept in the
 * field's properties map, so a later mask replaces it. maxField keeps its own change listener
 * under a separate key, so a mask and a limit can coexist. The money helpers work as a pair:
 * valorMonetario reads typed digits as cents, formataMoeda prints them in pt-BR style, and
 * lerValor reads the printed form back.
 */
package com.obdanix.paf.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;

/**
 * Máscaras de digitação para campos de texto. Cada máscara reformata o texto a cada alteração,
 * inclusive as feitas por setText. Um campo tem uma máscara por vez (aplicar outra substitui a
 * anterior) e, à parte, um limite de tamanho (maxField).
 */
public class MaskFieldUtil {

    /**
     * Keys in the field's properties map where the installed listeners are kept, so a later call
     * can find and remove them.
     */
    private static final String CHAVE_MASCARA = "MaskFieldUtil.mascara";
    private static final String CHAVE_TAMANHO = "MaskFieldUtil.tamanho";

    /**
     * Valor monetário em centavos digitados: "1", "12", "1234" ficam "0,01", "0,12", "12,34".
     * Um número com ponto decimal e sem vírgula (vindo de BigDecimal.toString) é lido como tal:
     * "12.5" fica "12,50". Sem dígitos o campo fica vazio.
     */
    public static void monetaryField(TextField textField) {
        // Text with no digits at all, e.g. only a minus sign or a fully deleted value, becomes
        // empty instead of "0,00".
        aplicarMascara(textField, texto -> texto.replaceAll("\\D", "").isEmpty() ? "" : formataMoeda(valorMonetario(texto)));
    }

    /**
     * Lê o texto de um campo monetário ("1.234,56", "R$ 12,00", "12.5") como BigDecimal de duas
     * casas. Texto vazio ou nulo é zero.
     */
    public static BigDecimal monetaryValueFromString(String texto) {
        return lerValor(texto);
    }

    public static void fieldToUPPER(TextField textField) {
        aplicarMascara(textField, texto -> texto.toUpperCase());
    }

    public static void numericField(TextField textField) {
        aplicarMascara(textField, texto -> texto.replaceAll("\\D", ""));
    }

    /**
     * Somente dígitos, no máximo maxDigitos deles.
     */
    public static void numericField(TextField textField, Integer maxDigitos) {
        aplicarMascara(textField, texto -> limitar(texto.replaceAll("\\D", ""), maxDigitos));
    }

    public static void numericField09(TextField textField) {
        aplicarMascara(textField, texto -> texto.replaceAll("[^0-9]", ""));
    }

    public static void mascaraNumeroInteiro(TextField textField) {
        aplicarMascara(textField, texto -> texto.replaceAll("\\D", ""));
    }

    /**
     * Data dd/MM/yyyy montada conforme os dígitos: "15032024" fica "15/03/2024".
     */
    public static void mascaraData(TextField textField) {
        aplicarMascara(textField, texto -> formatar(limitar(texto.replaceAll("\\D", ""), 8), "##/##/####"));
    }

    /**
     * Telefone com DDD: dez dígitos ficam "(11) 3333-4444", onze ficam "(11) 98888-7777".
     */
    public static void foneField(TextField textField) {
        aplicarMascara(textField, texto -> formataTelefone(texto));
    }

    public static void cpfField(TextField textField) {
        aplicarMascara(textField, texto -> formatar(limitar(texto.replaceAll("\\D", ""), 11), "###.###.###-##"));
    }

    public static void cnpjField(TextField textField) {
        aplicarMascara(textField, texto -> formatar(limitar(texto.replaceAll("\\D", ""), 14), "##.###.###/####-##"));
    }

    /**
     * CPF até onze dígitos, CNPJ a partir do décimo segundo.
     */
    public static void cpfCnpjField(TextField textField) {
        aplicarMascara(textField, texto -> {
            String digitos = limitar(texto.replaceAll("\\D", ""), 14);
            return digitos.length() <= 11 ? formatar(digitos, "###.###.###-##") : formatar(digitos, "##.###.###/####-##");
        });
    }

    public static void cepField(TextField textField) {
        aplicarMascara(textField, texto -> formatar(limitar(texto.replaceAll("\\D", ""), 8), "#####-###"));
    }

    /**
     * Limita o texto a tamanho caracteres, cortando o excedente.
     */
    public static void maxField(TextField textField, int tamanho) {
        // Removes the limit set by an earlier call, so only the newest size applies.
        ChangeListener<String> anterior = (ChangeListener<String>) textField.getProperties().get(CHAVE_TAMANHO);
        if (anterior != null) {
            textField.textProperty().removeListener(anterior);
        }
        ChangeListener<String> listener = (obs, velho, novo) -> {
            if (novo != null && novo.length() > tamanho) {
                // Setting the cut text fires this listener again, now with a length equal to
                // tamanho, which ends the recursion.
                textField.setText(novo.substring(0, tamanho));
            }
        };
        textField.getProperties().put(CHAVE_TAMANHO, listener);
        textField.textProperty().addListener(listener);
    }

    static String formataTelefone(String texto) {
        String digitos = limitar(texto.replaceAll("\\D", ""), 11);
        // Up to ten digits use the four-digit group and eleven use the five-digit one; while the
        // user types, "119" already shows as "(11) 9".
        return digitos.length() <= 10 ? formatar(digitos, "(##) ####-####") : formatar(digitos, "(##) #####-####");
    }

    static String formataMoeda(BigDecimal valor) {
        // Portuguese (Brazil) symbols make '.' the grouping separator and ',' the decimal
        // separator, so 1234.5 prints as "1.234,50".
        DecimalFormat df = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
        return df.format(valor);
    }

    /**
     * Valor exibido ou digitado por extenso: com vírgula é o formato brasileiro ("R$ 1.234,56"),
     * sem vírgula o ponto é o separador decimal ("12.5", "10"). Vazio é zero.
     */
    static BigDecimal lerValor(String texto) {
        if (texto == null) {
            return BigDecimal.ZERO.setScale(2);
        }
        // In a Java regex, \s does not match the no-break space, so that character is removed
        // separately.
        String t = texto.replace("R$", "").replaceAll("\\s", "").replace("\u00a0", "");
        // A comma means pt-BR form: "1.234,56" loses its grouping points and becomes "1234.56".
        if (t.contains(",")) {
            t = t.replace(".", "").replace(",", ".");
        }
        // Drops any remaining letters or symbols. What is left must be a plain decimal; otherwise
        // the BigDecimal constructor below throws NumberFormatException, e.g. for "1.2.3".
        t = t.replaceAll("[^0-9.-]", "");
        // A lone sign or point would not parse, so it is read as zero.
        if (t.isEmpty() || t.equals("-") || t.equals(".")) {
            return BigDecimal.ZERO.setScale(2);
        }
        return new BigDecimal(t).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Valor do campo monetário enquanto se digita: os dígitos são centavos.
     */
    static BigDecimal valorMonetario(String texto) {
        if (texto == null || texto.trim().isEmpty()) {
            return BigDecimal.ZERO.setScale(2);
        }
        String t = texto.trim();
        // A minus sign anywhere makes the value negative, because the digits below are taken
        // without it.
        boolean negativo = t.contains("-");
        // Only a plain decimal such as "12.5" or "-3.75" takes this path; its point is the decimal
        // point, giving 12.50 and -3.75.
        if (!t.contains(",") && t.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(t).setScale(2, RoundingMode.HALF_UP);
        }
        String digitos = t.replaceAll("\\D", "");
        if (digitos.isEmpty()) {
            return BigDecimal.ZERO.setScale(2);
        }
        // The digits are cents: "1234" becomes 12.34, and the formatted "1.234,56" gives 123456
        // cents, so reformatting text that is already masked returns the same value.
        BigDecimal valor = new BigDecimal(digitos).movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
        return negativo ? valor.negate() : valor;
    }

    private static String limitar(String texto, Integer tamanho) {
        // A null or non-positive size means no limit.
        if (tamanho == null || tamanho <= 0 || texto.length() <= tamanho) {
            return texto;
        }
        return texto.substring(0, tamanho);
    }

    /**
     * Preenche o padrão ('#' = um dígito) com os dígitos disponíveis e para quando eles acabam,
     * sem deixar separador pendurado: "1234" em "#####-###" dá "1234".
     */
    private static String formatar(String digitos, String padrao) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (char c : padrao.toCharArray()) {
            // Stops at the first pattern character after the digits run out, so no trailing
            // separator appears: "12345678" in "#####-###" gives "12345-678", and "12345" gives
            // "12345".
            if (i >= digitos.length()) {
                break;
            }
            if (c == '#') {
                sb.append(digitos.charAt(i++));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void aplicarMascara(TextField textField, UnaryOperator<String> formatador) {
        // Only the previous mask is removed; listeners that other code added to the text property
        // stay in place.
        InvalidationListener anterior = (InvalidationListener) textField.getProperties().get(CHAVE_MASCARA);
        if (anterior != null) {
            textField.textProperty().removeListener(anterior);
        }
        // a invalidação chega antes dos ouvintes de alteração do campo: eles só veem o texto formatado
        InvalidationListener listener = obs -> {
            String novo = textField.getText();
            if (novo == null) {
                return;
            }
            String formatado = formatador.apply(novo);
            // The setText below fires this listener a second time. On that pass the formatter must
            // return its own output unchanged, which every mask here does, so the loop stops after
            // one round.
            if (!formatado.equals(novo)) {
                textField.setText(formatado);
                // o cursor vai para o fim depois que o controle termina de tratar a tecla
                Platform.runLater(() -> textField.positionCaret(textField.getText() == null ? 0 : textField.getText().length()));
            }
        };
        textField.getProperties().put(CHAVE_MASCARA, listener);
        textField.textProperty().addListener(listener);
        // o texto já presente também passa pela máscara
        listener.invalidated(textField.textProperty());
    }

}
