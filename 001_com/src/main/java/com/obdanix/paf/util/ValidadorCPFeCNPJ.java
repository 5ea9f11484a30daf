/*
 * Validates CPF and CNPJ numbers by recomputing both check digits from the leading digits. The
 * rebuilt string is then compared with the digits of the input.
 */
package com.obdanix.paf.util;

/**
 * Validação dos dígitos verificadores de CPF e CNPJ. Pontos, barras e traços são ignorados.
 */
public class ValidadorCPFeCNPJ {

    private static final int[] PESO_CPF = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
    private static final int[] PESO_CNPJ = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    /**
     * Weights line up with the right end of the string. A nine-digit CPF base uses weights 10 to
     * 2; with the first check digit appended, the ten digits use 11 to 2. A twelve-digit CNPJ base
     * starts at weight 5, and thirteen digits start at 6.
     */
    private static int calcularDigito(String str, int[] peso) {
        int soma = 0;
        for (int indice = str.length() - 1, digito; indice >= 0; indice--) {
            digito = Integer.parseInt(str.substring(indice, indice + 1));
            soma += digito * peso[peso.length - str.length() + indice];
        }
        // A remainder of 0 or 1 gives 11 or 10, and both become 0. For example, a sum of 162
        // leaves remainder 8 and gives digit 3.
        soma = 11 - soma % 11;
        return soma > 9 ? 0 : soma;
    }

    private static String somenteDigitos(String valor) {
        return valor == null ? "" : valor.replaceAll("\\D", "");
    }

    public static boolean isValidCPF(String cpf) {
        cpf = somenteDigitos(cpf);
        // onze dígitos iguais passam no cálculo, mas não são CPF
        if (cpf.length() != 11 || cpf.matches("(\\d)\\1{10}")) {
            return false;
        }
        Integer digito1 = calcularDigito(cpf.substring(0, 9), PESO_CPF);
        // The second digit is computed over the base plus the first digit, so it depends on the
        // first digit.
        Integer digito2 = calcularDigito(cpf.substring(0, 9) + digito1, PESO_CPF);
        return cpf.equals(cpf.substring(0, 9) + digito1.toString() + digito2.toString());
    }

    public static boolean isValidCNPJ(String cnpj) {
        cnpj = somenteDigitos(cnpj);
        if (cnpj.length() != 14 || cnpj.matches("(\\d)\\1{13}")) {
            return false;
        }
        Integer digito1 = calcularDigito(cnpj.substring(0, 12), PESO_CNPJ);
        Integer digito2 = calcularDigito(cnpj.substring(0, 12) + digito1, PESO_CNPJ);
        return cnpj.equals(cnpj.substring(0, 12) + digito1.toString() + digito2.toString());
    }

    /**
     * Escolhe a validação pelo número de dígitos: 11 é CPF, 14 é CNPJ, qualquer outro é inválido.
     */
    public static boolean isCPForCNPJValid(String cpfCnpj) {
        String numero = somenteDigitos(cpfCnpj);
        if (numero.length() == 11) {
            return isValidCPF(numero);
        }
        if (numero.length() == 14) {
            return isValidCNPJ(numero);
        }
        return false;
    }

}
