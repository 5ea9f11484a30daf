/*
 * Static helpers convert between java.util.Date and java.time types in the system default time
 * zone. They also shift dates and cut off the time with Calendar, and format dates as text. Null
 * input gives null or empty text where the method checks for it.
 */
package com.obdanix.paf.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversões e formatações de datas.
 */
public class DataUtil {

    private static final String[] DIAS_SEMANA = {"Domingo", "Segunda-feira", "Terça-feira", "Quarta-feira",
        "Quinta-feira", "Sexta-feira", "Sábado"};

    /**
     * Calendar carries over months and years. For example, January 31 plus 1 day gives February 1,
     * and a negative count moves backwards.
     */
    public static Date addDia(Date data, int dias) {
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        c.add(Calendar.DAY_OF_MONTH, dias);
        return c.getTime();
    }

    public static Date asDate(LocalDate localDate) {
        if (localDate == null) {
            return null;
        }
        // Converts to midnight at the start of that day in the default zone, so the result never
        // carries a time of day.
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date asDate(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return null;
        }
        // The local date-time is read in the default zone, so the same value gives a different
        // instant on machines in other zones.
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static LocalDate asLocalDate(Date data) {
        if (data == null) {
            return null;
        }
        // via milissegundos, pois java.sql.Date não suporta toInstant()
        return Instant.ofEpochMilli(data.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Data para SQL, ex.: "2024-03-15". Nula vira texto vazio.
     */
    public static String toDateYYYYMMDD(Date data) {
        // A new SimpleDateFormat is made on each call, because that class is not thread-safe and
        // must not be shared.
        return data == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(data);
    }

    /**
     * Data e hora, ex.: "2024-03-15 14:30:05". Nula vira texto vazio.
     */
    public static String toDateYYYYMMDDHHMMSS(Date data) {
        return data == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data);
    }

    /**
     * A mesma data à meia-noite.
     */
    public static Date removeTime(Date data) {
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Nome do dia da semana em português, ex.: "Domingo", "Segunda-feira", "Sábado".
     */
    public static String DiaDaSemana(Date data) {
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the array
        // from 0.
        return DIAS_SEMANA[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

}
