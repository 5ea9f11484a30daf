/*
 * STAND-IN (stubs/) for the Cappta client: the Cappta Checkout service that runs beside the POS and
 * drives the card PIN pad. It is not a payment device and talks to no acquirer. The project's own
 * TEF layer (com.rallato.tef.Cappta) calls it. It works only from its input:
 *
 * - Authentication (autenticarPdv): the CNPJ must have 14 digits with valid check digits, the PDV must
 *   be a number from 1 to 999, and the key must be 32 hexadecimal characters.
 * - PIN pad: what the customer does on the PIN pad is read from a text file, one line per action.
 *   The system property "cappta.pinpad" names the file (default CapptaPinpad.txt in the working
 *   folder). Each request takes the first line out of the file. A payment reads the card number
 *   (PAN) the customer presents. A data request (CPF, phone) reads the digits the customer types.
 *   No line, or an empty line, means the customer cancelled on the PIN pad.
 * - Payment: declined when any of these holds:
 *   the amount is zero or negative; the card number is not 13 to 19 digits or fails the Luhn check;
 *   the brand is unknown (Visa, Mastercard, Elo, Amex, Hipercard, Diners);
 *   a debit is made with an Amex, Diners or Hipercard card (credit only);
 *   credit installments are outside 1..12, or one installment is below 5.00;
 *   the amount is above the limit in the system property "cappta.limite" (default 5000.00);
 *   the cents are 51 (issuer decline, e.g. 10.51).
 *   Anything else is approved.
 * - Cancellation: needs the administrative password from the system property
 *   "cappta.senhaAdministrativa" (no default: without it every cancellation is refused). The
 *   transaction must exist and must not be cancelled already.
 * - Transaction log: every approved transaction is one line of a text file, named by the system
 *   property "cappta.transacoes" (default CapptaTransacoes.txt). Reprint and cancellation look the
 *   transaction up there by its control number (or the last one). NSU, control number and
 *   authorization code are made from the log sequence and the transaction data.
 * - Receipts (customer, store, reduced) are built from the transaction data on each request.
 * - One operation at a time: a request made while another is running gets the answer OCUPADO.
 */
package br.com.cappta.gpplus;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ClienteCappta {

    public static final int APROVADO = 0;
    public static final int NEGADO = 1;
    public static final int OCUPADO = 2;

    private static final Object TRAVA = new Object();
    private static boolean emOperacao;

    private String cnpj;
    private int pdv;
    private boolean autenticado;

    /** Answer of one operation: codigo APROVADO (with transacao), NEGADO or OCUPADO (with motivo). */
    public static class Resposta {
        public final int codigo;
        public final String motivo;
        public final Transacao transacao;

        Resposta(int codigo, String motivo, Transacao transacao) {
            this.codigo = codigo;
            this.motivo = motivo;
            this.transacao = transacao;
        }
    }

    /** One transaction as kept in the log, with the receipts built from it. */
    public static class Transacao {
        public String numeroControle;
        public String nsu;
        public long nsuTef;
        public String autorizacao;
        public Date dataHora;
        public boolean credito;
        public int parcelas;
        public BigDecimal valor;
        public String bandeira;
        public int idBandeira;
        public String cartaoMascarado;
        public String adquirente = "CAPPTA";
        public String cnpj;
        public int pdv;
        public boolean cancelada;
        public Date dataCancelamento;
        /** true on the copy that answers a cancellation: its receipts are cancellation receipts. */
        public boolean comprovanteCancelamento;

        public String getComprovanteCliente() {
            return comprovante("VIA CLIENTE", true);
        }

        public String getComprovanteLoja() {
            return comprovante("VIA ESTABELECIMENTO", false);
        }

        public String getComprovanteReduzido() {
            return linha(adquirente + " - " + bandeira) + "\n"
                    + linha((comprovanteCancelamento ? "CANC. " : "") + tipoTransacao() + " " + moeda(valor)) + "\n"
                    + linha(cartaoMascarado + " AUT:" + autorizacao) + "\n"
                    + linha("CONTROLE:" + numeroControle) + "\n";
        }

        private String comprovante(String via, boolean cliente) {
            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            StringBuilder sb = new StringBuilder();
            sb.append(centro(adquirente)).append('\n');
            sb.append(centro(via)).append('\n');
            if (comprovanteCancelamento) {
                sb.append(centro("CANCELAMENTO DE VENDA")).append('\n');
            }
            sb.append(linha("CNPJ: " + formataCnpj(cnpj) + "  PDV: " + pdv)).append('\n');
            sb.append(linha(bandeira + " " + tipoTransacao())).append('\n');
            if (credito && parcelas > 1) {
                sb.append(linha(parcelas + " PARCELAS DE " + moeda(valor.divide(BigDecimal.valueOf(parcelas), 2, RoundingMode.DOWN)))).append('\n');
            }
            sb.append(linha("CARTAO: " + cartaoMascarado)).append('\n');
            sb.append(linha("VALOR: " + moeda(valor))).append('\n');
            sb.append(linha("DATA: " + f.format(dataHora))).append('\n');
            if (comprovanteCancelamento && dataCancelamento != null) {
                sb.append(linha("CANCELADO EM: " + f.format(dataCancelamento))).append('\n');
            }
            sb.append(linha("NSU: " + nsu + "  AUT: " + autorizacao)).append('\n');
            sb.append(linha("CONTROLE: " + numeroControle)).append('\n');
            if (!cliente && !comprovanteCancelamento) {
                sb.append('\n').append(centro("________________________________")).append('\n');
                sb.append(centro("ASSINATURA DO CLIENTE")).append('\n');
            }
            if (cliente) {
                sb.append(centro(comprovanteCancelamento ? "VALOR ESTORNADO NO CARTAO" : "TRANSACAO AUTORIZADA")).append('\n');
            }
            return sb.toString();
        }

        private String tipoTransacao() {
            if (!credito) {
                return "DEBITO A VISTA";
            }
            return parcelas > 1 ? "CREDITO PARCELADO" : "CREDITO A VISTA";
        }

        String paraLinha() {
            return String.join(";", numeroControle, nsu, String.valueOf(nsuTef), autorizacao,
                    String.valueOf(dataHora.getTime()), credito ? "C" : "D", String.valueOf(parcelas),
                    valor.toPlainString(), bandeira, String.valueOf(idBandeira), cartaoMascarado, adquirente,
                    cnpj, String.valueOf(pdv), cancelada ? "1" : "0",
                    dataCancelamento == null ? "" : String.valueOf(dataCancelamento.getTime()));
        }

        static Transacao deLinha(String s) {
            String[] p = s.split(";", -1);
            Transacao t = new Transacao();
            t.numeroControle = p[0];
            t.nsu = p[1];
            t.nsuTef = Long.parseLong(p[2]);
            t.autorizacao = p[3];
            t.dataHora = new Date(Long.parseLong(p[4]));
            t.credito = "C".equals(p[5]);
            t.parcelas = Integer.parseInt(p[6]);
            t.valor = new BigDecimal(p[7]);
            t.bandeira = p[8];
            t.idBandeira = Integer.parseInt(p[9]);
            t.cartaoMascarado = p[10];
            t.adquirente = p[11];
            t.cnpj = p[12];
            t.pdv = Integer.parseInt(p[13]);
            t.cancelada = "1".equals(p[14]);
            t.dataCancelamento = p[15].isEmpty() ? null : new Date(Long.parseLong(p[15]));
            return t;
        }
    }

    /** Returns APROVADO when the PDV is accepted, else NEGADO (see the rule at the top). */
    public int autenticarPdv(String cnpj, int pdv, String chave) {
        autenticado = cnpjValido(cnpj) && pdv >= 1 && pdv <= 999
                && chave != null && chave.trim().matches("[0-9A-Fa-f]{32}");
        if (autenticado) {
            this.cnpj = cnpj;
            this.pdv = pdv;
        }
        return autenticado ? APROVADO : NEGADO;
    }

    public Resposta pagamentoCredito(BigDecimal valor, int parcelas) {
        return pagamento(valor, true, parcelas);
    }

    public Resposta pagamentoDebito(BigDecimal valor) {
        return pagamento(valor, false, 1);
    }

    private Resposta pagamento(BigDecimal valor, boolean credito, int parcelas) {
        if (!iniciar()) {
            return ocupado();
        }
        try {
            if (!autenticado) {
                return negado("PDV não autenticado.");
            }
            if (valor == null || valor.signum() <= 0) {
                return negado("Valor inválido.");
            }
            String pan = lerPinpad();
            if (pan == null) {
                return negado("Operação cancelada pelo pinpad.");
            }
            pan = pan.replaceAll("[\\s.-]", "");
            if (!pan.matches("\\d{13,19}") || !luhn(pan)) {
                return negado("Cartão inválido.");
            }
            int idBandeira = idBandeira(pan);
            if (idBandeira == 0) {
                return negado("Bandeira não suportada.");
            }
            if (!credito && (idBandeira == 3 || idBandeira == 5 || idBandeira == 6)) {
                return negado("Cartão não habilitado para débito.");
            }
            if (credito && (parcelas < 1 || parcelas > 12
                    || valor.divide(BigDecimal.valueOf(parcelas), 2, RoundingMode.DOWN).compareTo(new BigDecimal("5.00")) < 0)) {
                return negado("Parcelamento inválido.");
            }
            if (valor.compareTo(new BigDecimal(System.getProperty("cappta.limite", "5000.00"))) > 0) {
                return negado(credito ? "Limite insuficiente." : "Saldo insuficiente.");
            }
            if (valor.setScale(2, RoundingMode.HALF_UP).remainder(BigDecimal.ONE).compareTo(new BigDecimal("0.51")) == 0) {
                return negado("Transação negada pelo emissor.");
            }
            List<String> log = lerLog();
            long seq = log.size() + 1;
            Transacao t = new Transacao();
            t.dataHora = new Date();
            t.credito = credito;
            t.parcelas = credito ? parcelas : 1;
            t.valor = valor.setScale(2, RoundingMode.HALF_UP);
            t.idBandeira = idBandeira;
            t.bandeira = BANDEIRAS[idBandeira];
            t.cartaoMascarado = "*".repeat(pan.length() - 4) + pan.substring(pan.length() - 4);
            t.cnpj = cnpj;
            t.pdv = pdv;
            t.nsuTef = seq;
            t.nsu = String.format("%06d", seq % 1000000);
            t.numeroControle = String.format("%03d%08d", pdv, seq);
            t.autorizacao = String.format("%06d", Math.floorMod(Objects.hash(pan, t.valor, t.dataHora.getTime(), seq), 1000000));
            log.add(t.paraLinha());
            gravarLog(log);
            return new Resposta(APROVADO, null, t);
        } catch (IOException e) {
            return negado("Falha no registro da transação: " + e.getMessage());
        } finally {
            terminar();
        }
    }

    /** Cancels the transaction with the given control number; the answer carries cancellation receipts. */
    public Resposta cancelamento(String senhaAdministrativa, String numeroControle) {
        if (!iniciar()) {
            return ocupado();
        }
        try {
            if (!autenticado) {
                return negado("PDV não autenticado.");
            }
            String senha = System.getProperty("cappta.senhaAdministrativa");
            if (senha == null || senha.isEmpty()) {
                return negado("Senha administrativa não configurada no Cappta.");
            }
            if (!senha.equals(senhaAdministrativa)) {
                return negado("Senha administrativa inválida.");
            }
            List<String> log = lerLog();
            for (int i = 0; i < log.size(); i++) {
                Transacao t = Transacao.deLinha(log.get(i));
                if (t.numeroControle.equals(numeroControle)) {
                    if (t.cancelada) {
                        return negado("Transação já cancelada.");
                    }
                    t.cancelada = true;
                    t.dataCancelamento = new Date();
                    log.set(i, t.paraLinha());
                    gravarLog(log);
                    t.comprovanteCancelamento = true;
                    return new Resposta(APROVADO, null, t);
                }
            }
            return negado("Transação não encontrada.");
        } catch (IOException e) {
            return negado("Falha no registro da transação: " + e.getMessage());
        } finally {
            terminar();
        }
    }

    /** The transaction with the given control number, or the last one when it is null or empty. */
    public Resposta reimpressao(String numeroControle) {
        if (!iniciar()) {
            return ocupado();
        }
        try {
            if (!autenticado) {
                return negado("PDV não autenticado.");
            }
            List<String> log = lerLog();
            for (int i = log.size() - 1; i >= 0; i--) {
                Transacao t = Transacao.deLinha(log.get(i));
                if (t.pdv == pdv && (numeroControle == null || numeroControle.trim().isEmpty() || t.numeroControle.equals(numeroControle.trim()))) {
                    return new Resposta(APROVADO, null, t);
                }
            }
            return negado("Transação não encontrada.");
        } catch (IOException e) {
            return negado("Falha na leitura das transações: " + e.getMessage());
        } finally {
            terminar();
        }
    }

    /**
     * Shows the message on the PIN pad and returns what the customer typed, or null when the
     * customer cancelled. Null also while another operation is running.
     */
    public String solicitarInformacaoPinpad(String mensagem) {
        if (!iniciar()) {
            return null;
        }
        try {
            System.out.println("PINPAD: " + mensagem);
            return lerPinpad();
        } catch (IOException e) {
            return null;
        } finally {
            terminar();
        }
    }

    // ------------------------------------------------------------------------------------------

    private static final String[] BANDEIRAS = {"", "VISA", "MASTERCARD", "AMEX", "ELO", "HIPERCARD", "DINERS"};

    private static int idBandeira(String pan) {
        int p6 = Integer.parseInt(pan.substring(0, 6));
        int p4 = p6 / 100;
        int p2 = p6 / 10000;
        int p3 = p6 / 1000;
        if (p6 == 401178 || p6 == 401179 || p6 == 431274 || p6 == 438935 || p6 == 451416 || p6 == 457393
                || p6 == 457631 || p6 == 457632 || p6 == 504175 || p6 == 627780 || p6 == 636297 || p6 == 636368
                || (p6 >= 506699 && p6 <= 506778) || (p6 >= 509000 && p6 <= 509999) || (p6 >= 650031 && p6 <= 651679)) {
            return 4;
        }
        if (p6 == 606282 || p4 == 3841) {
            return 5;
        }
        if (p2 == 34 || p2 == 37) {
            return 3;
        }
        if ((p3 >= 300 && p3 <= 305) || p2 == 36 || p2 == 38) {
            return 6;
        }
        if ((p2 >= 51 && p2 <= 55) || (p4 >= 2221 && p4 <= 2720)) {
            return 2;
        }
        if (pan.charAt(0) == '4') {
            return 1;
        }
        return 0;
    }

    private static boolean luhn(String pan) {
        int soma = 0;
        boolean dobra = false;
        for (int i = pan.length() - 1; i >= 0; i--) {
            int d = pan.charAt(i) - '0';
            if (dobra) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            soma += d;
            dobra = !dobra;
        }
        return soma % 10 == 0;
    }

    private static boolean cnpjValido(String cnpj) {
        if (cnpj == null || !cnpj.matches("\\d{14}") || cnpj.chars().distinct().count() == 1) {
            return false;
        }
        return cnpj.charAt(12) - '0' == dvCnpj(cnpj, 12) && cnpj.charAt(13) - '0' == dvCnpj(cnpj, 13);
    }

    private static int dvCnpj(String cnpj, int n) {
        int soma = 0;
        int peso = 2;
        for (int i = n - 1; i >= 0; i--) {
            soma += (cnpj.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    private static boolean iniciar() {
        synchronized (TRAVA) {
            if (emOperacao) {
                return false;
            }
            emOperacao = true;
            return true;
        }
    }

    private static void terminar() {
        synchronized (TRAVA) {
            emOperacao = false;
        }
    }

    private static Resposta negado(String motivo) {
        return new Resposta(NEGADO, motivo, null);
    }

    private static Resposta ocupado() {
        return new Resposta(OCUPADO, "Existe uma operação em andamento no pinpad. Aguarde e tente novamente.", null);
    }

    /** Takes the first line out of the PIN pad file; null when there is none or it is empty. */
    private static String lerPinpad() throws IOException {
        Path arquivo = Paths.get(System.getProperty("cappta.pinpad", "CapptaPinpad.txt"));
        if (!Files.exists(arquivo)) {
            return null;
        }
        List<String> linhas = new ArrayList<>(Files.readAllLines(arquivo, StandardCharsets.UTF_8));
        if (linhas.isEmpty()) {
            return null;
        }
        String linha = linhas.remove(0).trim();
        Files.write(arquivo, linhas, StandardCharsets.UTF_8);
        return linha.isEmpty() ? null : linha;
    }

    private static List<String> lerLog() throws IOException {
        Path arquivo = Paths.get(System.getProperty("cappta.transacoes", "CapptaTransacoes.txt"));
        List<String> linhas = new ArrayList<>();
        if (Files.exists(arquivo)) {
            for (String l : Files.readAllLines(arquivo, StandardCharsets.UTF_8)) {
                if (!l.trim().isEmpty()) {
                    linhas.add(l);
                }
            }
        }
        return linhas;
    }

    private static void gravarLog(List<String> linhas) throws IOException {
        Files.write(Paths.get(System.getProperty("cappta.transacoes", "CapptaTransacoes.txt")), linhas, StandardCharsets.UTF_8);
    }

    private static String moeda(BigDecimal v) {
        return "R$ " + v.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    private static String formataCnpj(String c) {
        return c.substring(0, 2) + "." + c.substring(2, 5) + "." + c.substring(5, 8) + "/" + c.substring(8, 12) + "-" + c.substring(12);
    }

    private static String linha(String s) {
        return s.length() > 40 ? s.substring(0, 40) : s;
    }

    private static String centro(String s) {
        s = linha(s);
        int e = (40 - s.length()) / 2;
        return " ".repeat(e) + s;
    }
}
