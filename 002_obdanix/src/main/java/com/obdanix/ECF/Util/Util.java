/*
 * General static helpers: creating files and removing lines, writing encrypted key=value files,
 * parsing and formatting dates, formatting numbers with Brazilian or US symbols, and masking and
 * padding text. A new formatter is built on every call from the given pattern. Date parse failures
 * are logged through LogUtils and returned as null rather than thrown. criptografar depends on
 * verificaSeExiste to create the target file and its folders before writing.
 */
package com.obdanix.ECF.Util;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class Util {

    /**
     * Lado em que formataTexto coloca o preenchimento (AMBOS centraliza o texto).
     */
    public enum EDirecao {
        ESQUERDA, DIREITA, AMBOS
    }

    /**
     * Devolve o arquivo do caminho, criando-o vazio (com as pastas) quando ainda não existe.
     */
    public static File verificaSeExiste(String caminho) {
        // If the file cannot be created, the error is only logged and the File is still returned,
        // so the caller may receive a path that does not exist.
        File arquivo = new File(caminho);
        if (!arquivo.exists()) {
            try {
                // getParentFile is null for a bare name such as "x.txt", which is then created in
                // the working directory.
                if (arquivo.getParentFile() != null) {
                    arquivo.getParentFile().mkdirs();
                }
                arquivo.createNewFile();
            } catch (IOException e) {
                LogUtils.error(e);
            }
        }
        return arquivo;
    }

    public static void removeUltimaLinhaArquivo(String caminho) throws IOException {
        File arquivo = new File(caminho);
        // Reads the whole file into memory in the platform charset. A missing file throws
        // IOException.
        List<String> linhas = FileUtils.readLines(arquivo, Charset.defaultCharset());
        if (!linhas.isEmpty()) {
            linhas.remove(linhas.size() - 1);
        }
        // Rewrites every line with CRLF endings, so the last kept line also ends with a line
        // break. An empty file stays empty.
        FileUtils.writeLines(arquivo, Charset.defaultCharset().name(), linhas, "\r\n");
    }

    /**
     * Grava o mapa no arquivo, uma linha "chave=valor" por entrada, cada linha criptografada
     * (CriptoUtils MD5/AES).
     */
    public static void criptografar(String caminho, Map<String, String> dados) throws IOException {
        List<String> linhas = new ArrayList<>();
        // A null value is written as "chave=". Each line is encrypted separately, and the lines
        // follow the map's iteration order; a LinkedHashMap keeps insertion order.
        dados.forEach((chave, valor) -> linhas.add(CriptoUtils.cripto(chave + "=" + (valor == null ? "" : valor), "MD5", "AES")));
        // Creates the file and its folders if needed. writeLines then replaces any existing
        // content.
        FileUtils.writeLines(verificaSeExiste(caminho), linhas);
    }

    //<editor-fold defaultstate="collapsed" desc="DATAS">
    public static String formataData(Date data, String formato) {
        // Uses a new SimpleDateFormat on each call. A null date throws.
        return new SimpleDateFormat(formato).format(data);
    }

    /**
     * Converte o texto no formato informado; devolve null se não for uma data nesse formato.
     */
    public static Date formataData(String data, String formato) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(formato);
            // Strict parsing rejects out-of-range fields such as "31/02/2020" instead of rolling
            // them over into March.
            sdf.setLenient(false);
            return sdf.parse(data);
        } catch (ParseException e) {
            // The failure is logged and null is returned, so callers must check for null.
            LogUtils.error(e);
            return null;
        }
    }

    public static String getData(Date data) {
        return formataData(data, "dd/MM/yyyy");
    }

    public static String getHora(Date data) {
        return formataData(data, "HH:mm:ss");
    }

    public static String getDataHora(Date data) {
        return formataData(data, "dd/MM/yyyy HH:mm:ss");
    }

    /**
     * Lê "dd/MM/yyyy HH:mm:ss".
     */
    public static Date getDataHora(String dataHora) {
        return formataData(dataHora, "dd/MM/yyyy HH:mm:ss");
    }

    /**
     * Diferença em minutos entre as duas datas (primeira menos segunda).
     */
    public static Integer getDiferenaEntreDate(Date primeira, Date segunda) {
        // Integer division truncates toward zero: a 90-second gap gives 1, and -90 seconds gives
        // -1.
        return (int) ((primeira.getTime() - segunda.getTime()) / 60000);
    }

    public static Date asDate(LocalDate data) {
        // Converts to midnight of that day in the system zone.
        return Date.from(data.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDate asLocalDate(Date data) {
        return Instant.ofEpochMilli(data.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static LocalDate primeiroDiaDoMes(Date data) {
        return asLocalDate(data).withDayOfMonth(1);
    }

    public static LocalDate ultimoDiaDoMes(Date data) {
        LocalDate dia = asLocalDate(data);
        // lengthOfMonth accounts for leap years, so February 2024 gives the 29th.
        return dia.withDayOfMonth(dia.lengthOfMonth());
    }

    /**
     * Todos os dias de inicio a fim, inclusive.
     */
    public static List<LocalDate> findDateBetweenInteval(LocalDate inicio, LocalDate fim) {
        // datesUntil excludes its end, hence plusDays(1). If fim is one day before inicio the list
        // is empty; an earlier fim makes datesUntil throw IllegalArgumentException.
        return inicio.datesUntil(fim.plusDays(1)).collect(Collectors.toList());
    }

    public static String formataLocalDate(LocalDate data) {
        return formataLocalDate(data, "dd/MM/yyyy");
    }

    public static String formataLocalDate(LocalDate data, String formato) {
        return data.format(DateTimeFormatter.ofPattern(formato));
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="NUMEROS">
    /**
     * inteiros = mínimo de dígitos inteiros (completa com zeros), decimais = casas decimais.
     * separador = formato brasileiro com milhar ("1.234,56"); sem ele, "1234.56".
     */
    public static String formataNumero(double valor, int inteiros, int decimais, boolean separador) {
        // BigDecimal.valueOf uses the double's canonical string, so 0.1 formats as 0.1 and not as
        // its binary expansion.
        return formata(BigDecimal.valueOf(valor), inteiros, decimais, separador);
    }

    public static String formataNumero(int valor, int inteiros, int decimais, boolean separador) {
        return formata(BigDecimal.valueOf(valor), inteiros, decimais, separador);
    }

    public static String formataNumero(String valor, int inteiros, int decimais, boolean separador) {
        // Surrounding spaces are trimmed. Text that is not a plain decimal throws
        // NumberFormatException.
        return formata(new BigDecimal(valor.trim()), inteiros, decimais, separador);
    }

    /**
     * Valor para os comprovantes: "1.234,56".
     */
    public static String formataNumero(BigDecimal valor) {
        return formata(valor, 1, 2, true);
    }

    private static String formata(BigDecimal valor, int inteiros, int decimais, boolean separador) {
        // The pattern groups digits in threes. pt-BR symbols give '.' for thousands and ',' for
        // decimals; US symbols give '.' for decimals.
        DecimalFormat df = new DecimalFormat("#,##0", separador
                ? DecimalFormatSymbols.getInstance(new Locale("pt", "BR"))
                : DecimalFormatSymbols.getInstance(Locale.US));
        // Without separador, grouping is switched off, so only the decimal point is left, e.g.
        // "1234.56".
        df.setGroupingUsed(separador);
        // Pads with leading zeros up to the minimum, so 5 with inteiros 3 gives "005".
        df.setMinimumIntegerDigits(inteiros);
        df.setMinimumFractionDigits(decimais);
        // Equal minimum and maximum fix the number of decimals. With HALF_UP, 1234.565 with
        // decimais 2 and separador true gives "1.234,57".
        df.setMaximumFractionDigits(decimais);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(valor);
    }

    /**
     * Apesar do nome, é true quando o texto é um número (só dígitos): o PDV trata assim o que
     * foi digitado como código de produto ou de balança.
     */
    public static boolean isNaN(String valor) {
        // \d matches only 0-9 here. Null, the empty string, a sign or a decimal point all give
        // false.
        return valor != null && valor.matches("\\d+");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="TEXTOS">
    /**
     * Aplica a máscara ('#' = um caractere do texto), ex.: "31122020" com "##/##/####" dá
     * "31/12/2020". Se o texto não tem um caractere por '#', volta como veio.
     */
    public static String formataTexto(String texto, String mascara) {
        // Counts the '#' by deleting every other mask character. A text of the wrong length is
        // returned unchanged, and a null text throws.
        if (texto.length() != mascara.replaceAll("[^#]", "").length()) {
            return texto;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (char c : mascara.toCharArray()) {
            // i advances only on '#', so literal mask characters are copied without using up any
            // text.
            sb.append(c == '#' ? texto.charAt(i++) : c);
        }
        return sb.toString();
    }

    /**
     * Completa o texto até o tamanho com o preenchimento, do lado indicado.
     */
    public static String formataTexto(String texto, String preenchimento, int tamanho, EDirecao direcao) {
        // A text already at or over the size comes back unchanged and is never truncated.
        int falta = tamanho - texto.length();
        if (falta <= 0) {
            return texto;
        }
        // ESQUERDA puts all the padding on the left and DIREITA all on the right. AMBOS puts half
        // on the left, rounded down: with falta 5, 2 go left and 3 go right.
        int esquerda = direcao == EDirecao.ESQUERDA ? falta : direcao == EDirecao.AMBOS ? falta / 2 : 0;
        return repete(preenchimento, esquerda) + texto + repete(preenchimento, falta - esquerda);
    }

    private static String repete(String preenchimento, int tamanho) {
        StringBuilder sb = new StringBuilder();
        // Repeats a multi-character fill and then cuts it to the exact length, so "ab" for 5 gives
        // "ababa". preenchimento must not be empty when tamanho is positive, since the builder
        // would never grow.
        while (sb.length() < tamanho) {
            sb.append(preenchimento);
        }
        return sb.substring(0, tamanho);
    }

    /**
     * Completa com espaços até o tamanho: lado 'E' põe os espaços à esquerda (alinha à
     * direita), 'D' à direita.
     */
    public static String completaComEspacos(String texto, int tamanho, char lado) {
        // Any character other than 'E' pads on the right.
        return formataTexto(texto, " ", tamanho, lado == 'E' ? EDirecao.ESQUERDA : EDirecao.DIREITA);
    }

    public static String retiraAcentos(String texto) {
        // NFD splits an accented letter into its base letter plus combining marks, and the regex
        // removes the marks, so "ação" becomes "acao".
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}", "");
    }

    /**
     * Deixa só letras sem acento e dígitos, ex.: "12.345.678/0001-90" dá "12345678000190".
     */
    public static String retiraCaracteresEspeciais(String texto) {
        // Accents are removed first so the base letters survive: "São João" becomes "SaoJoao"
        // rather than "SoJoo".
        return retiraAcentos(texto).replaceAll("[^A-Za-z0-9]", "");
    }
    //</editor-fold>
}
