/*
 * Formats values, dates and text for screens, reports and NFC-e fields, and also finds configured
 * printers, checks the network, makes HTTP calls and opens on-screen keyboards. Money text is
 * turned into BigDecimal by MaskFieldUtil.lerValor, and formataParaMoeda goes through
 * paraBigDecimal so that numbers, text and null all end up as one BigDecimal. The printer lookup
 * and netIsAvailable read settings already loaded into SessaoController. GET and POST share
 * lerResposta, which reads the body, turns HTTP error codes into IOException and always
 * disconnects. All members are static and keep no state between calls apart from gson and RANDOM.
 */
package com.obdanix.paf.util;

import com.google.gson.Gson;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.controller.SessaoController;
import com.obdanix.pojo.Impressora;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.comtel2000.keyboard.control.DefaultLayer;
import org.comtel2000.keyboard.control.KeyBoardPopup;
import org.comtel2000.keyboard.control.KeyBoardPopupBuilder;

/**
 * Utilidades gerais do PDV: formatação de valores e datas, impressoras configuradas, rede e
 * textos para a NFC-e.
 */
public class OUtils {

    /**
     * Conversor JSON compartilhado (colunas JSON de recebimentos, contas, parâmetros).
     */
    public static Gson gson = new Gson();

    /**
     * One SecureRandom shared by randomDigitos, generateRandomDigits and the shuffle in
     * geraListaSenhasRandomica.
     */
    private static final Random RANDOM = new SecureRandom();

    // ------------------------------------------------------------------ valores

    /**
     * Valor em reais, ex.: "R$ 1.234,56". Aceita BigDecimal, outros números ou texto numérico;
     * nulo vale zero.
     */
    public static String formataParaMoeda(Object valor) {
        // paraBigDecimal runs first, so a null, a Double or text such as "1.234,56" all reach
        // formataMoeda as a BigDecimal.
        return "R$ " + MaskFieldUtil.formataMoeda(paraBigDecimal(valor));
    }

    public static String formatToMoney(Object valor) {
        return formataParaMoeda(valor);
    }

    /**
     * Lê um valor digitado ou exibido ("R$ 1.234,56", "1.234,56", "12.5", "10") com duas casas.
     * Vazio é zero; nulo é nulo.
     */
    public static BigDecimal moneyToBigDecimal(String texto) {
        // Null is returned as is and not turned into zero, so callers can tell a missing value
        // from an empty field.
        if (texto == null) {
            return null;
        }
        return MaskFieldUtil.lerValor(texto);
    }

    public static BigDecimal moneyToBigDecimal(TextField campo) {
        return moneyToBigDecimal(campo.getText());
    }

    public static BigDecimal formataByMoeda(String texto) {
        return moneyToBigDecimal(texto);
    }

    public static BigDecimal formatarValores(String texto) {
        return moneyToBigDecimal(texto);
    }

    /**
     * Verdadeiro quando o valor não tem parte fracionária (2.000 sim, 2.500 não).
     */
    public static boolean isInteiro(BigDecimal valor) {
        if (valor == null) {
            return false;
        }
        // The signum test covers every zero whatever its scale. The test is "<= 0" because
        // stripTrailingZeros can give a negative scale: 200 becomes 2E+2 with scale -2 and still
        // counts as whole. 2.000 becomes 2 with scale 0 and is true. 2.500 becomes 2.5 with scale
        // 1 and is false.
        return valor.signum() == 0 || valor.stripTrailingZeros().scale() <= 0;
    }

    /**
     * O valor sem casas decimais quando é inteiro (2.000 vira 2), senão como está.
     */
    public static BigDecimal isInteiroReturn(BigDecimal valor) {
        if (isInteiro(valor)) {
            // UNNECESSARY cannot throw here because isInteiro has already ruled out a fraction. A
            // null value fails isInteiro and is returned as null.
            return valor.setScale(0, RoundingMode.UNNECESSARY);
        }
        return valor;
    }

    /**
     * Texto do valor arredondado (HALF_UP) para o número de casas.
     */
    public static String arredondar(Number valor, int casas) {
        if (valor == null) {
            return "";
        }
        // The BigDecimal is built from toString() and not from doubleValue(), so a Double 2.345 is
        // read as the decimal text "2.345" and rounds to "2.35" with two places.
        return new BigDecimal(valor.toString()).setScale(casas, RoundingMode.HALF_UP).toString();
    }

    /**
     * Peso digitado: acima de 5 é tomado como gramas e vira quilos com três casas (350 → 0.350);
     * até 5 já é quilo.
     */
    public static BigDecimal trataPesoGramatura(BigDecimal peso) {
        if (peso == null) {
            return null;
        }
        // Exactly 5 stays in kilos. 350 becomes 0.350, and 5.5 is taken as grams and becomes 0.006
        // after HALF_UP to three places.
        if (peso.doubleValue() > 5) {
            return peso.divide(new BigDecimal(1000), 3, RoundingMode.HALF_UP);
        }
        return peso;
    }

    private static BigDecimal paraBigDecimal(Object valor) {
        if (valor == null) {
            return BigDecimal.ZERO;
        }
        if (valor instanceof BigDecimal) {
            return (BigDecimal) valor;
        }
        if (valor instanceof Number) {
            // Going through toString() keeps the short decimal form of a Double (0.1 stays 0.1)
            // instead of its exact binary expansion.
            return new BigDecimal(valor.toString());
        }
        // Any other object is read as money text, so a String such as "R$ 10,00" gives 10.00.
        return MaskFieldUtil.lerValor(valor.toString());
    }

    // ------------------------------------------------------------------ datas

    public static String formataData(Date data) {
        return formataData(data, "dd/MM/yyyy");
    }

    public static String formataData(Date data, String formato) {
        // A new SimpleDateFormat is made on each call, so no formatter instance is shared between
        // threads. A null date gives "" and no exception.
        return data == null ? "" : new SimpleDateFormat(formato).format(data);
    }

    public static String formataDataSQL(Date data) {
        return formataData(data, "yyyy-MM-dd");
    }

    public static String formataDataTime(Date data) {
        return formataData(data, "dd/MM/yyyy HH:mm:ss");
    }

    public static String formataHora(Date data) {
        return formataData(data, "HH:mm:ss");
    }

    public static Date addDia(Date data, int dias) {
        return somar(data, Calendar.DAY_OF_MONTH, dias);
    }

    public static Date addHora(Date data, int horas) {
        return somar(data, Calendar.HOUR_OF_DAY, horas);
    }

    public static Date addMinute(Date data, int minutos) {
        return somar(data, Calendar.MINUTE, minutos);
    }

    /**
     * data must not be null, because Calendar.setTime reads it at once.
     */
    private static Date somar(Date data, int campo, int quantidade) {
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        // Calendar.add carries over into the larger fields, so adding one day to 31/01 gives
        // 01/02, and a negative amount goes back in time.
        c.add(campo, quantidade);
        return c.getTime();
    }

    public static Date convertLocalDateToDate(LocalDate data) {
        return DataUtil.asDate(data);
    }

    public static Date convertNovoDate(LocalDate data) {
        return DataUtil.asDate(data);
    }

    public static Date getDateByLocalDate(LocalDate data) {
        return DataUtil.asDate(data);
    }

    // ------------------------------------------------------------------ textos

    public static String removeAcentos(String texto) {
        if (texto == null) {
            return null;
        }
        // NFD splits each accented letter into its base letter plus combining marks, and the regex
        // then deletes the marks: "ação" becomes "acao".
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Sem acentos e só com letras, dígitos e espaços.
     */
    public static String retiraCaracteresEspeciais(String texto) {
        if (texto == null) {
            return null;
        }
        // Accents are removed before the filter so that "é" is kept as "e" instead of being
        // dropped. "Pão-de-Açúcar!" becomes "PaodeAcucar".
        return removeAcentos(texto).replaceAll("[^A-Za-z0-9 ]", "");
    }

    public static String getOnlyStrings(String texto) {
        return retiraCaracteresEspeciais(texto);
    }

    public static String completaComZerosEsquerda(String texto, int tamanho) {
        String t = texto == null ? "" : texto.trim();
        StringBuilder sb = new StringBuilder();
        // Only pads and never cuts: ("42", 5) gives "00042", while ("12345", 3) returns "12345"
        // unchanged. Null counts as "".
        for (int i = t.length(); i < tamanho; i++) {
            sb.append('0');
        }
        return sb.append(t).toString();
    }

    /**
     * Corta o texto em tamanho caracteres.
     */
    public static String trataSubstring(String texto, int tamanho) {
        if (texto == null || texto.length() <= tamanho) {
            return texto;
        }
        return texto.substring(0, tamanho);
    }

    /**
     * Partes do texto separadas pelo delimitador, sem espaços nas pontas e sem as vazias.
     */
    public static List<String> delimitar(String texto, String delimitador) {
        List<String> partes = new ArrayList<>();
        if (texto == null) {
            return partes;
        }
        // Pattern.quote makes the delimiter literal, so "|" or "." split on that character and are
        // not read as regex. "a; ;b" split on ";" gives [a, b].
        for (String s : texto.split(Pattern.quote(delimitador))) {
            if (!s.trim().isEmpty()) {
                partes.add(s.trim());
            }
        }
        return partes;
    }

    public static void limparCamposTexto(TextField... campos) {
        for (TextField campo : campos) {
            campo.clear();
        }
    }

    /**
     * Telefone com DDD: dez ou onze dígitos.
     */
    public static boolean isTelefone(String texto) {
        if (texto == null) {
            return false;
        }
        // Punctuation and spaces are dropped before counting, so "(11) 91234-5678" has 11 digits
        // and is accepted.
        int digitos = texto.replaceAll("\\D", "").length();
        return digitos == 10 || digitos == 11;
    }

    /**
     * "12345678901" vira "123.456.789-01"; outro número de dígitos é recusado.
     */
    public static String formataCPF(String cpf) {
        String digitos = cpf == null ? "" : cpf.replaceAll("\\D", "");
        if (digitos.length() != 11) {
            throw new IllegalArgumentException("CPF inválido: " + cpf);
        }
        // Groups the 11 digits as 3.3.3-2. "123.456.789-01" with its marks already in place is
        // also accepted, because non-digits were removed first.
        return digitos.substring(0, 3) + "." + digitos.substring(3, 6) + "." + digitos.substring(6, 9) + "-" + digitos.substring(9);
    }

    /**
     * Unidade comercial da NFC-e: sem acentos, maiúscula, até 6 caracteres.
     */
    public static String trataUnidadeNFCE(String unidade) {
        if (unidade == null) {
            return "";
        }
        // Runs in this order: cleaned, upper-cased, trimmed, then cut to 6. "unidade" gives
        // "UNIDAD" and "kg." gives "KG". A space inside the first six characters can end up at the
        // end after the cut.
        return trataSubstring(retiraCaracteresEspeciais(unidade).toUpperCase().trim(), 6);
    }

    /**
     * Telefone do destinatário da NFC-e: só os dígitos.
     */
    public static String trataFoneNFCE(String fone) {
        return fone == null ? "" : fone.replaceAll("\\D", "");
    }

    public static String trataCPFCNPJNFCE(String cpfCnpj) {
        return cpfCnpj == null ? "" : cpfCnpj.replaceAll("\\D", "");
    }

    // ------------------------------------------------------------------ números aleatórios

    /**
     * Texto com qtde dígitos sorteados, zeros à esquerda incluídos.
     */
    public static String randomDigitos(Integer qtde) {
        StringBuilder sb = new StringBuilder();
        // Each position is drawn on its own from 0 to 9, so leading zeros are possible: qtde 4 can
        // give "0071". Zero gives "".
        for (int i = 0; i < qtde; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * Número sorteado com exatamente n dígitos (o primeiro não é zero).
     */
    public static int generateRandomDigits(int n) {
        int minimo = (int) Math.pow(10, n - 1);
        // For n = 3, minimo is 100 and nextInt(900) gives 0 to 899, so the result lies from 100 to
        // 999.
        return minimo + RANDOM.nextInt(9 * minimo);
    }

    /**
     * Todas as senhas de qtde dígitos, de 1 a 99..9, com zeros à esquerda, em ordem sorteada.
     */
    public static List<String> geraListaSenhasRandomica(Integer qtde) {
        // For qtde 2, maximo is 99 and the list holds "01" to "99", which is 99 entries. The
        // all-zero password is never included because the loop starts at 1. The list has 10^qtde -
        // 1 entries, so it grows tenfold with each extra digit.
        int maximo = (int) Math.pow(10, qtde) - 1;
        List<String> senhas = new ArrayList<>();
        for (int i = 1; i <= maximo; i++) {
            senhas.add(completaComZerosEsquerda(String.valueOf(i), qtde));
        }
        // The shuffle uses the shared SecureRandom, so the order differs from run to run.
        Collections.shuffle(senhas, RANDOM);
        return senhas;
    }

    // ------------------------------------------------------------------ impressoras

    /**
     * A impressora configurada (Impressoras.ini) para o destino de impressão, comparado sem
     * diferenciar maiúsculas. Null quando o destino não está configurado.
     */
    public static Impressora procurarImpressora(String destino) {
        if (destino == null) {
            return null;
        }
        // The first entry whose origem matches wins. Only destino is trimmed, so an origem with
        // spaces at its ends never matches.
        for (Impressora imp : SessaoController.impressoras) {
            if (imp.getOrigem() != null && imp.getOrigem().equalsIgnoreCase(destino.trim())) {
                return imp;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ máquina e rede

    public static String getNamePC() {
        try {
            // The lookup can fail when the machine name does not resolve. The error is logged and
            // "" is returned.
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            LogUtils.error(e);
            return "";
        }
    }

    /**
     * O primeiro endereço IPv4 da máquina fora da interface de loopback; sem rede, o do
     * loopback.
     */
    public static String getIPV4() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                // Interfaces that are down and the loopback interface are skipped. When there are
                // several adapters, the order of the system enumeration decides which IPv4 address
                // is returned.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> enderecos = ni.getInetAddresses();
                while (enderecos.hasMoreElements()) {
                    InetAddress endereco = enderecos.nextElement();
                    // IPv6 addresses on the same interface are passed over.
                    if (endereco instanceof Inet4Address) {
                        return endereco.getHostAddress();
                    }
                }
            }
            // Reached when no active interface has IPv4. The error branch below gives the same
            // loopback answer.
            return InetAddress.getLoopbackAddress().getHostAddress();
        } catch (IOException e) {
            LogUtils.error(e);
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * Há conexão quando o servidor do web service do SG (configurado no terminal) aceita conexão
     * em até 3 segundos.
     */
    public static boolean netIsAvailable() {
        try {
            URL url = new URL(SessaoController.trataURLdoWebService());
            int porta = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            try (Socket socket = new Socket()) {
                // Only opens a TCP connection and never sends an HTTP request. The socket is
                // closed by try-with-resources, and any failure, including a malformed configured
                // address, gives false.
                socket.connect(new InetSocketAddress(url.getHost(), porta), 3000);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static String GET(String url) throws IOException {
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        conexao.setRequestMethod("GET");
        // The connect timeout is 10 s and the read timeout is 30 s, so a stalled server blocks the
        // calling thread for at most about that long per phase.
        conexao.setConnectTimeout(10000);
        conexao.setReadTimeout(30000);
        conexao.setRequestProperty("Accept", "application/json");
        return lerResposta(conexao);
    }

    /**
     * Envia o JSON no corpo (UTF-8) e devolve o corpo da resposta.
     */
    public static String POST(String url, String json) throws IOException {
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        conexao.setRequestMethod("POST");
        conexao.setConnectTimeout(10000);
        conexao.setReadTimeout(30000);
        conexao.setDoOutput(true);
        conexao.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conexao.setRequestProperty("Accept", "application/json");
        // The body must be written and the stream closed before lerResposta asks for the response
        // code, because that call is what completes the request.
        try (OutputStream os = conexao.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return lerResposta(conexao);
    }

    /**
     * Corpo da resposta; um código HTTP de erro vira IOException com o código e o corpo.
     */
    static String lerResposta(HttpURLConnection conexao) throws IOException {
        try {
            int codigo = conexao.getResponseCode();
            // For codes of 400 and up getInputStream would throw, so the error stream is read
            // instead. That stream can be null, in which case the body stays "".
            InputStream is = codigo >= 400 ? conexao.getErrorStream() : conexao.getInputStream();
            String corpo = "";
            if (is != null) {
                try (InputStream in = is) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    in.transferTo(bos);
                    corpo = bos.toString(StandardCharsets.UTF_8);
                }
            }
            if (codigo >= 400) {
                // The error body goes into the exception message, so callers and logs see the
                // server's explanation.
                throw new IOException("HTTP " + codigo + " em " + conexao.getURL() + ": " + corpo);
            }
            return corpo;
        } finally {
            // Runs on success and on every exception, so the connection is released whatever
            // happens.
            conexao.disconnect();
        }
    }

    /**
     * Baixa o arquivo para a pasta, com o nome que ele tem no endereço.
     */
    public static void downloadFile2(String url, String pasta) throws IOException {
        URL endereco = new URL(url);
        String nome = new File(endereco.getPath()).getName();
        File destino = new File(pasta);
        // The result of mkdirs is not checked. An existing file with the same name is replaced.
        destino.mkdirs();
        try (InputStream in = endereco.openStream()) {
            Files.copy(in, Paths.get(pasta, nome), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Abre o endereço no navegador padrão. Falso quando não foi possível.
     */
    public static boolean openWebpage(URL url) {
        try {
            // Without desktop support (for example headless) or without a browse action, false is
            // returned without an exception.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(url.toURI());
                return true;
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return false;
    }

    /**
     * Consulta a rota do Google Maps e devolve latitude e longitude de origem e de destino, nessa
     * ordem, lidas dos marcadores "!1d(longitude)!2d(latitude)" da página.
     */
    public static List<String> getRotaMapsByURL(String link) throws IOException {
        URL url = new URL(link);
        String pagina;
        try {
            URI uri;
            try {
                uri = url.toURI();
            } catch (java.net.URISyntaxException e) {
                // url.toURI() fails on characters that are illegal in a URI, such as spaces or
                // "|". The multi-argument constructor quotes them instead, and the fragment is
                // dropped.
                uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null);
            }
            // toASCIIString percent-encodes any non-ASCII characters before the request.
            pagina = GET(uri.toASCIIString());
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        List<String> coordenadas = new ArrayList<>();
        Matcher m = Pattern.compile("!1d(-?\\d+\\.\\d+)!2d(-?\\d+\\.\\d+)").matcher(pagina);
        // Stops after two markers. The first marker is the origin and the second the destination,
        // in the order they appear in the page.
        while (m.find() && coordenadas.size() < 4) {
            // The marker has longitude before latitude, so they are swapped: "!1d-46.63!2d-23.55"
            // adds "-23.55" and then "-46.63".
            coordenadas.add(m.group(2));
            coordenadas.add(m.group(1));
        }
        // A page with fewer than two markers throws instead of returning a partial list.
        if (coordenadas.size() < 4) {
            throw new IOException("Rota sem coordenadas de origem e destino: " + link);
        }
        return coordenadas;
    }

    // ------------------------------------------------------------------ teclado virtual

    /**
     * Abre o teclado virtual do sistema operacional (osk no Windows, onboard nos demais).
     */
    public static void abreTecladoAlpha() throws IOException {
        // Locale.ROOT keeps the lower-casing of the OS name the same under any default locale. The
        // process is started and not waited for, and a missing program surfaces as IOException
        // from start().
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) {
            new ProcessBuilder("cmd", "/c", "osk").start();
        } else {
            new ProcessBuilder("onboard").start();
        }
    }

    /**
     * Teclado numérico na tela, sobre a janela em foco.
     */
    public static void abreTecladoNumeric() {
        // Falls back to Context.stage when no window has focus.
        Window janela = Window.getWindows().stream().filter(Window::isFocused).findFirst().orElse(Context.stage);
        KeyBoardPopup pop = KeyBoardPopupBuilder.create().layer(DefaultLayer.NUMBLOCK).initLocale(Locale.US).build();
        pop.getKeyBoard();
        pop.show(janela);
    }

}
