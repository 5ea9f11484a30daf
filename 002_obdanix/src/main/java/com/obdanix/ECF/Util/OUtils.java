/*
 * Static helpers for dates, SQL-style date text, Brazilian currency text and stripping special
 * characters. Each method is stateless and builds a new Calendar or formatter on every call, so no
 * formatter is shared between callers. retiraCaracteresEspeciais only hands off to Util.
 */
package com.obdanix.ECF.Util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OUtils {

    /**
     * Moves by calendar days in the default time zone, and a negative dias moves back. For
     * example, 31 January plus 1 gives 1 February.
     */
    public static Date addDia(Date data, int dias) {
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        c.add(Calendar.DAY_OF_MONTH, dias);
        return c.getTime();
    }

    /**
     * Dias de inicio até fim (negativo se fim é anterior).
     */
    public static Integer diferencaEntreDatas(Date inicio, Date fim) {
        // Both instants become local dates in the system zone first, so the time of day is
        // ignored: 23:59 on one day to 00:01 the next counts as 1. The long result is cast to int.
        return (int) ChronoUnit.DAYS.between(
                Instant.ofEpochMilli(inicio.getTime()).atZone(ZoneId.systemDefault()).toLocalDate(),
                Instant.ofEpochMilli(fim.getTime()).atZone(ZoneId.systemDefault()).toLocalDate());
    }

    public static String formataDataSQL(Date data) {
        return new SimpleDateFormat("yyyy-MM-dd").format(data);
    }

    public static String formataDataTimeSQL(Date data) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data);
    }

    /**
     * "dd/MM/yyyy HH:mm:ss"; sem data (ex.: transação não cancelada), "".
     */
    public static String formataDataTime(Date data) {
        return data == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(data);
    }

    public static String formataParaMoeda(BigDecimal valor) {
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(valor);
    }

    /**
     * Aceita "1.234,56", "1234,56", "R$ 1.234,56" e "1234.56".
     */
    public static BigDecimal moneyToBigDecimal(String valor) {
        // Removes the currency symbol and the non-breaking space that pt-BR currency output can
        // contain before parsing.
        String texto = valor.replace("R$", "").replace("\u00A0", "").trim();
        // A comma marks the Brazilian form: dots are dropped as thousand separators and the comma
        // becomes the decimal point, so "1.234,56" becomes "1234.56". Without a comma the text is
        // parsed as is, so "1.234" stays 1.234. Text that is still not numeric makes BigDecimal
        // throw NumberFormatException.
        if (texto.contains(",")) {
            texto = texto.replace(".", "").replace(",", ".");
        }
        return new BigDecimal(texto);
    }

    public static String retiraCaracteresEspeciais(String texto) {
        return Util.retiraCaracteresEspeciais(texto);
    }
}
