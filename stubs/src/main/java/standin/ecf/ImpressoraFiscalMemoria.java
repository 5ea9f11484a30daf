/*
 * STAND-IN for the memory of an ECF fiscal printer (Daruma or Bematech hardware). It is not the
 * vendors' code: br.com.daruma.jna.ECF/UTIL and bemajava.Bematech (also stand-ins) translate their
 * call conventions into this in-memory printer, which keeps its state for the life of the JVM:
 * identity, counters (COO, CCF, GNF, GRG, CDC, CRO, CRZ), grande total, alíquotas, meios de
 * pagamento, relatórios gerenciais, totalizadores não fiscais, movement day and Redução Z,
 * horário de verão, drawer and the open document. Errors use the Daruma error numbers.
 * Identity comes from system properties ecf.stub.<marca>.serie / .modelo (defaults built from
 * the brand name).
 */
package standin.ecf;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImpressoraFiscalMemoria {

    public static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("ddMMyyyy");
    public static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HHmmss");
    public static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("ddMMyyyyHHmmss");

    public static class Item {
        public String aliquota, codigo, descricao, unidade;
        public BigDecimal quantidade, unitario;
        public long valor, desconto;
        public boolean cancelado;
    }

    public static class Documento {
        public int coo;
        public String tipo;
        public LocalDateTime data;
        public long valor;
        public boolean cancelado;
        public final List<String> linhas = new ArrayList<>();
    }

    /** Snapshot taken at each Redução Z. */
    public static class ReducaoZ {
        public LocalDate movimento;
        public LocalDateTime emissao;
        public long gtFinal, gtInicial, descICMS, descISS, cancICMS, cancISS, acresICMS, acresISS;
        public List<String> aliquotas;
        public List<Long> totaisAliquotas;
        public Map<String, Long> outros;
        public List<Long> totaisTnf;
        public int cro, crz, crzRestantes, coo, cooInicial, gnf, ccf, cfc, grg, cdc;
    }

    // identidade
    public final String marca;
    public final String serie;
    public String modelo;
    public String numeroECF = "001";
    public String loja = "0001";
    public String versaoSB = "01.00.00";
    public final LocalDateTime gravacaoSB = LocalDateTime.now().withNano(0);
    public LocalDateTime primeiroMovimentoSB;
    public String ie = System.getProperty("ecf.stub.ie", "ISENTO");
    public String operador = "";
    public String porta;
    /** Driver settings (Daruma XML / Bematech ini), key "SECAO/CHAVE". */
    public final Map<String, String> config = new HashMap<>();

    public boolean horarioVerao;
    private long gavetaAbertaAte;

    public final List<String> aliquotas = new ArrayList<>();
    public final List<Long> totaisAliquotas = new ArrayList<>();
    public final List<String> meios = new ArrayList<>();
    public final List<Long> totaisMeios = new ArrayList<>();
    public final List<String> relatorios = new ArrayList<>();
    public final List<Integer> cer = new ArrayList<>();
    public final List<String> tnf = new ArrayList<>();
    public final List<Long> totaisTnf = new ArrayList<>();
    public final Map<String, Long> outros = new LinkedHashMap<>();

    public int coo, ccf, gnf, grg, cdc, cro = 1, crz, cfc, cooInicialDia;
    public long gt, gtInicialDia, descICMS, descISS, cancICMS, cancISS, acresICMS, acresISS;
    public LocalDate dataMovimento, dataBloqueio;
    public ReducaoZ ultimaReducao;
    /** Every Redução Z emitted, as the fiscal memory keeps them. */
    public final List<ReducaoZ> reducoes = new ArrayList<>();

    /** "" (livre), "CF", "CNF", "RG" or "CCD". */
    public String doc = "";
    /** Open CF/CNF phase: 1 registering, 2 totalized, 3 paying, 4 closing. */
    public int fase;
    public final List<Item> itens = new ArrayList<>();
    private final List<long[]> recebimentosCNF = new ArrayList<>();
    public long ajuste, pago;
    public String consumidor = "";
    private Documento aberto;
    public Documento ultimoDocumento;

    public final List<Documento> mfd = new ArrayList<>();
    public int erro;

    public ImpressoraFiscalMemoria(String marca, String prefixoSerie, String modeloPadrao) {
        this.marca = marca;
        String chave = "ecf.stub." + marca.toLowerCase();
        this.serie = System.getProperty(chave + ".serie", prefixoSerie + String.format("%0" + (20 - prefixoSerie.length()) + "d", 1));
        this.modelo = System.getProperty(chave + ".modelo", modeloPadrao);
        for (String o : new String[]{"F1", "F2", "I1", "I2", "N1", "N2", "FS1", "FS2", "IS1", "IS2", "NS1", "NS2"}) {
            outros.put(o, 0L);
        }
        // Fixed totalizers and payment form that the printers leave the factory with.
        tnf.add("Sangria");
        totaisTnf.add(0L);
        tnf.add("Suprimento");
        totaisTnf.add(0L);
        meios.add("Dinheiro");
        totaisMeios.add(0L);
    }

    //<editor-fold defaultstate="collapsed" desc="Utilidades">
    public LocalDateTime agora() {
        // Time comes from the host computer's clock, unlike a real ECF, which stamps its documents
        // from its own internal clock. Horário de verão here only adds one hour to that host time.
        LocalDateTime agora = LocalDateTime.now().withNano(0);
        return horarioVerao ? agora.plusHours(1) : agora;
    }

    public LocalDate hoje() {
        return agora().toLocalDate();
    }

    /** Accepts "1.234,56", "1234,56" and "1234.56". */
    public static BigDecimal numero(String texto) {
        String t = texto == null ? "" : texto.trim().replace("-", "");
        if (t.isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (t.contains(",")) {
            t = t.replace(".", "").replace(",", ".");
        }
        return new BigDecimal(t);
    }

    public static long centavos(BigDecimal valor) {
        return valor.setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact();
    }

    public static String zeros(long valor, int tamanho) {
        return String.format("%0" + tamanho + "d", valor);
    }

    public static String moeda(long centavos) {
        return new BigDecimal(centavos).movePointLeft(2).toPlainString().replace(".", ",");
    }

    private boolean falha(int codigo) {
        erro = codigo;
        return false;
    }

    private boolean ok() {
        erro = 0;
        return true;
    }

    public boolean reducaoPendente() {
        return dataMovimento != null && dataMovimento.isBefore(hoje());
    }

    public boolean bloqueada() {
        return hoje().equals(dataBloqueio);
    }

    /** Checks the movement day before a document and opens it on the first one. */
    private boolean dia() {
        if (reducaoPendente()) {
            return falha(88);
        }
        if (bloqueada()) {
            return falha(89);
        }
        if (dataMovimento == null) {
            dataMovimento = hoje();
            gtInicialDia = gt;
            cooInicialDia = coo + 1;
            if (primeiroMovimentoSB == null) {
                primeiroMovimentoSB = agora();
            }
        }
        return true;
    }

    private boolean livre() {
        if (!doc.isEmpty()) {
            return falha(doc.equals("CF") ? 78 : doc.equals("CNF") ? 79 : doc.equals("CCD") ? 80 : 81);
        }
        return true;
    }

    private Documento documento(String tipo, String... linhas) {
        Documento d = new Documento();
        d.coo = ++coo;
        d.tipo = tipo;
        d.data = agora();
        d.linhas.add(marca + " " + modelo + " - " + serie + "  COO:" + zeros(d.coo, 6) + "  " + d.data.format(DATA_HORA));
        for (String l : linhas) {
            d.linhas.add(l);
        }
        mfd.add(d);
        ultimoDocumento = d;
        return d;
    }

    public static int indice(List<String> lista, String nomeOuIndice) {
        String n = nomeOuIndice == null ? "" : nomeOuIndice.trim();
        if (n.matches("\\d{1,2}")) {
            int i = Integer.parseInt(n) - 1;
            return i >= 0 && i < lista.size() ? i : -1;
        }
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i).trim().equalsIgnoreCase(n)) {
                return i;
            }
        }
        return -1;
    }

    /** "T1800", "T18,00", "S05,00", "18,00" (ICMS) become "T1800"/"S0500". */
    public static String codigoAliquota(String valor) {
        String v = valor.trim().toUpperCase();
        String tipo = v.startsWith("S") ? "S" : "T";
        String numero = v.replaceAll("[^0-9,\\.]", "");
        if (numero.contains(",") || numero.contains(".")) {
            return tipo + zeros(centavos(numero(numero)), 4);
        }
        return numero.isEmpty() ? "" : tipo + zeros(Long.parseLong(numero), 4);
    }

    private static boolean iss(String aliquota) {
        return aliquota.startsWith("S") || aliquota.startsWith("FS") || aliquota.startsWith("IS") || aliquota.startsWith("NS");
    }

    public long subtotal() {
        long total = 0;
        for (Item i : itens) {
            if (!i.cancelado) {
                total += i.valor - i.desconto;
            }
        }
        return total;
    }

    public long totalDocumento() {
        if (doc.equals("CNF")) {
            long total = 0;
            for (long[] r : recebimentosCNF) {
                total += r[1];
            }
            return total;
        }
        return subtotal() + ajuste;
    }

    public long vendaBruta() {
        return gt - gtInicialDia;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Cupom fiscal">
    public boolean abrirCupom(String cpf, String nome, String endereco) {
        if (!livre() || !dia()) {
            return false;
        }
        doc = "CF";
        fase = 1;
        itens.clear();
        ajuste = 0;
        pago = 0;
        consumidor = cpf == null ? "" : cpf.trim();
        ccf++;
        aberto = documento("CF", "CUPOM FISCAL  CCF:" + zeros(ccf, 6));
        if (!consumidor.isEmpty()) {
            aberto.linhas.add("CPF/CNPJ consumidor: " + consumidor + " " + (nome == null ? "" : nome.trim()) + " " + (endereco == null ? "" : endereco.trim()));
        }
        return ok();
    }

    /** Returns the item number, or 0 with erro set. tipoDesc: "D%", "D$", "A%", "A$" or "". */
    public int vender(String aliquota, String quantidade, String unitario, String tipoDesc, String valorDesc, String codigo, String unidade, String descricao) {
        if (!doc.equals("CF")) {
            falha(82);
            return 0;
        }
        if (fase != 1) {
            falha(115);
            return 0;
        }
        String aliq = aliquota.trim().toUpperCase();
        if (!outros.containsKey(aliq)) {
            String codigoAliq = aliq.matches("\\d{2}") ? "" : codigoAliquota(aliq);
            int i = aliq.matches("\\d{2}") ? indice(aliquotas, aliq) : aliquotas.indexOf(codigoAliq);
            if (i < 0) {
                falha(90);
                return 0;
            }
            aliq = aliquotas.get(i);
        }
        BigDecimal qtd = numero(quantidade);
        BigDecimal vu = numero(unitario);
        if (qtd.signum() <= 0 || vu.signum() <= 0) {
            falha(93);
            return 0;
        }
        Item item = new Item();
        item.aliquota = aliq;
        item.quantidade = qtd;
        item.unitario = vu;
        item.codigo = codigo;
        item.unidade = unidade;
        item.descricao = descricao;
        // Truncation, as ECF items are by default.
        item.valor = qtd.multiply(vu).setScale(2, RoundingMode.DOWN).movePointRight(2).longValueExact();
        if (tipoDesc != null && !tipoDesc.trim().isEmpty() && numero(valorDesc).signum() > 0) {
            BigDecimal v = numero(valorDesc);
            long ajusteItem = tipoDesc.contains("%") ? new BigDecimal(item.valor).multiply(v).divide(new BigDecimal(100), 0, RoundingMode.DOWN).longValue() : centavos(v);
            if (tipoDesc.startsWith("D")) {
                if (ajusteItem >= item.valor) {
                    falha(100);
                    return 0;
                }
                item.desconto = ajusteItem;
            } else {
                item.valor += ajusteItem;
            }
        }
        itens.add(item);
        gt += item.valor;
        if (item.desconto > 0) {
            if (iss(aliq)) {
                descISS += item.desconto;
            } else {
                descICMS += item.desconto;
            }
        }
        aberto.linhas.add(zeros(itens.size(), 3) + " " + codigo + " " + descricao + " " + qtd.toPlainString() + unidade + " x " + vu.toPlainString() + " " + aliq + " " + moeda(item.valor - item.desconto));
        ok();
        return itens.size();
    }

    /** numero <= 0 cancels the last item. */
    public boolean cancelarItem(int numero, BigDecimal quantidade) {
        if (!doc.equals("CF")) {
            return falha(82);
        }
        if (fase != 1) {
            return falha(115);
        }
        int n = numero <= 0 ? itens.size() : numero;
        if (n < 1 || n > itens.size()) {
            return falha(94);
        }
        Item item = itens.get(n - 1);
        if (item.cancelado) {
            return falha(97);
        }
        long valor;
        if (quantidade == null || quantidade.compareTo(item.quantidade) >= 0) {
            item.cancelado = true;
            valor = item.valor - item.desconto;
        } else {
            valor = quantidade.multiply(item.unitario).setScale(2, RoundingMode.DOWN).movePointRight(2).longValueExact();
            item.quantidade = item.quantidade.subtract(quantidade);
            item.valor -= valor;
        }
        if (iss(item.aliquota)) {
            cancISS += valor;
        } else {
            cancICMS += valor;
        }
        aberto.linhas.add("CANCELAMENTO ITEM " + zeros(n, 3) + " -" + moeda(valor));
        return ok();
    }

    public boolean totalizar(String tipo, String valor) {
        if (!doc.equals("CF") && !doc.equals("CNF")) {
            return falha(82);
        }
        if (fase != 1) {
            return falha(114);
        }
        if (doc.equals("CF") && tipo != null && !tipo.trim().isEmpty() && numero(valor).signum() > 0) {
            long sub = subtotal();
            long v = tipo.contains("%") ? new BigDecimal(sub).multiply(numero(valor)).divide(new BigDecimal(100), 0, RoundingMode.DOWN).longValue() : centavos(numero(valor));
            boolean soIss = itens.stream().filter(i -> !i.cancelado).allMatch(i -> iss(i.aliquota));
            if (tipo.startsWith("D")) {
                if (v >= sub) {
                    return falha(117);
                }
                ajuste = -v;
                if (soIss) {
                    descISS += v;
                } else {
                    descICMS += v;
                }
            } else {
                ajuste = v;
                gt += v;
                if (soIss) {
                    acresISS += v;
                } else {
                    acresICMS += v;
                }
            }
            aberto.linhas.add((ajuste < 0 ? "DESCONTO " : "ACRESCIMO ") + moeda(Math.abs(ajuste)));
        }
        aberto.linhas.add("TOTAL R$ " + moeda(totalDocumento()));
        fase = 2;
        return ok();
    }

    /** forma null = first payment form; valor null = what is left to pay. */
    public boolean pagar(String forma, String valor) {
        if (!doc.equals("CF") && !doc.equals("CNF")) {
            return falha(82);
        }
        if (fase != 2 && fase != 3) {
            return falha(119);
        }
        int i = forma == null ? 0 : indice(meios, forma);
        if (i < 0) {
            return falha(118);
        }
        long v = valor == null ? totalDocumento() - pago : centavos(numero(valor));
        if (v <= 0) {
            return falha(77);
        }
        pago += v;
        totaisMeios.set(i, totaisMeios.get(i) + v);
        aberto.linhas.add(meios.get(i) + " " + moeda(v));
        fase = pago >= totalDocumento() ? 4 : 3;
        return ok();
    }

    public boolean encerrar(String mensagem) {
        if (!doc.equals("CF") && !doc.equals("CNF")) {
            return falha(82);
        }
        if (fase == 3) {
            return falha(197);
        }
        if (fase != 4) {
            return falha(120);
        }
        if (pago > totalDocumento()) {
            aberto.linhas.add("TROCO R$ " + moeda(pago - totalDocumento()));
        }
        if (doc.equals("CF")) {
            for (Item item : itens) {
                if (!item.cancelado) {
                    Long atual = outros.get(item.aliquota);
                    if (atual != null) {
                        outros.put(item.aliquota, atual + item.valor - item.desconto);
                    } else {
                        int a = aliquotas.indexOf(item.aliquota);
                        totaisAliquotas.set(a, totaisAliquotas.get(a) + item.valor - item.desconto);
                    }
                }
            }
        } else {
            for (long[] r : recebimentosCNF) {
                totaisTnf.set((int) r[0], totaisTnf.get((int) r[0]) + r[1]);
            }
        }
        if (mensagem != null && !mensagem.trim().isEmpty()) {
            aberto.linhas.add(mensagem.trim());
        }
        aberto.valor = totalDocumento();
        doc = "";
        fase = 0;
        return ok();
    }

    /** Cancels the open CF, or the last document when it is a CF. */
    public boolean cancelarCupom() {
        long valor;
        if (doc.equals("CF")) {
            valor = totalDocumento();
            aberto.valor = valor;
            aberto.cancelado = true;
            aberto.linhas.add("CUPOM CANCELADO");
            doc = "";
            fase = 0;
        } else if (doc.isEmpty() && ultimoDocumento != null && ultimoDocumento.tipo.equals("CF") && !ultimoDocumento.cancelado) {
            if (bloqueada() || reducaoPendente()) {
                return falha(126);
            }
            Documento cf = ultimoDocumento;
            valor = cf.valor;
            cf.cancelado = true;
            documento("CANC", "CANCELAMENTO DO CUPOM COO:" + zeros(cf.coo, 6) + " R$ " + moeda(valor));
            gnf++;
        } else {
            return falha(doc.isEmpty() ? 122 : 82);
        }
        cancICMS += valor;
        cfc++;
        return ok();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Comprovante não fiscal, sangria, suprimento">
    public boolean abrirCNF(String cpf, String nome, String endereco) {
        if (!livre() || !dia()) {
            return false;
        }
        doc = "CNF";
        fase = 1;
        recebimentosCNF.clear();
        pago = 0;
        gnf++;
        aberto = documento("CNF", "COMPROVANTE NAO FISCAL  GNF:" + zeros(gnf, 6));
        return ok();
    }

    public boolean receberCNF(String totalizador, String valor) {
        if (!doc.equals("CNF")) {
            return falha(83);
        }
        if (fase != 1) {
            return falha(115);
        }
        int i = indice(tnf, totalizador);
        if (i < 0) {
            return falha(130);
        }
        long v = centavos(numero(valor));
        if (v <= 0) {
            return falha(77);
        }
        recebimentosCNF.add(new long[]{i, v});
        aberto.linhas.add(tnf.get(i) + " " + moeda(v));
        return ok();
    }

    public boolean cancelarCNF() {
        if (!doc.equals("CNF")) {
            return falha(83);
        }
        aberto.cancelado = true;
        aberto.linhas.add("COMPROVANTE CANCELADO");
        doc = "";
        fase = 0;
        return ok();
    }

    /** Sangria (withdrawal) and suprimento (float) are one-step non-fiscal receipts. */
    public boolean movimentoCaixa(String totalizador, String valor, String mensagem) {
        if (!livre() || !dia()) {
            return false;
        }
        long v = centavos(numero(valor));
        if (v <= 0) {
            return falha(77);
        }
        int i = indice(tnf, totalizador);
        gnf++;
        Documento d = documento(totalizador.toUpperCase(), totalizador.toUpperCase() + " R$ " + moeda(v));
        if (mensagem != null && !mensagem.trim().isEmpty()) {
            d.linhas.add(mensagem.trim());
        }
        d.valor = v;
        totaisTnf.set(i, totaisTnf.get(i) + v);
        int dinheiro = indice(meios, "Dinheiro");
        if (dinheiro >= 0) {
            totaisMeios.set(dinheiro, totaisMeios.get(dinheiro) + (totalizador.equalsIgnoreCase("Sangria") ? -v : v));
        }
        return ok();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Relatório gerencial e comprovante de crédito/débito">
    public boolean abrirRG(String nomeOuIndice) {
        if (!livre() || !dia()) {
            return false;
        }
        int i = indice(relatorios, nomeOuIndice);
        if (i < 0) {
            return falha(129);
        }
        doc = "RG";
        gnf++;
        grg++;
        cer.set(i, cer.get(i) + 1);
        aberto = documento("RG", "RELATORIO GERENCIAL: " + relatorios.get(i));
        return ok();
    }

    public boolean linha(String texto) {
        if (!doc.equals("RG") && !doc.equals("CCD")) {
            return falha(86);
        }
        aberto.linhas.add(texto);
        return ok();
    }

    public boolean fecharRG() {
        if (!doc.equals("RG")) {
            return falha(85);
        }
        doc = "";
        return ok();
    }

    public boolean abrirCCD(String forma, String cooCupom, String valor) {
        if (!livre() || !dia()) {
            return false;
        }
        if (indice(meios, forma) < 0) {
            return falha(118);
        }
        doc = "CCD";
        gnf++;
        cdc++;
        aberto = documento("CCD", "COMPROVANTE CREDITO OU DEBITO  CDC:" + zeros(cdc, 4), forma + " R$ " + moeda(centavos(numero(valor))) + "  COO do cupom: " + cooCupom);
        return ok();
    }

    public boolean fecharCCD() {
        if (!doc.equals("CCD")) {
            return falha(84);
        }
        doc = "";
        return ok();
    }

    public boolean segundaViaCCD() {
        if (!livre()) {
            return false;
        }
        if (ultimoDocumento == null || !ultimoDocumento.tipo.equals("CCD")) {
            return falha(131);
        }
        Documento original = ultimoDocumento;
        gnf++;
        Documento d = documento("CCD", "SEGUNDA VIA COO:" + zeros(original.coo, 6));
        d.linhas.addAll(original.linhas.subList(1, original.linhas.size()));
        return ok();
    }

    public boolean estornarCCD(String cooCCD) {
        if (!livre() || !dia()) {
            return false;
        }
        int alvo = Integer.parseInt(cooCCD.trim());
        for (Documento d : mfd) {
            if (d.coo == alvo && d.tipo.equals("CCD") && !d.cancelado) {
                d.cancelado = true;
                gnf++;
                cdc++;
                documento("CCD", "ESTORNO DO COMPROVANTE COO:" + zeros(alvo, 6));
                return ok();
            }
        }
        return falha(137);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Leituras, redução Z">
    public boolean leituraX() {
        if (!livre() || !dia()) {
            return false;
        }
        gnf++;
        Documento d = documento("LX", "LEITURA X");
        d.linhas.add("GT: " + moeda(gt) + "  VENDA BRUTA: " + moeda(vendaBruta()));
        for (int i = 0; i < aliquotas.size(); i++) {
            d.linhas.add(aliquotas.get(i) + " " + moeda(totaisAliquotas.get(i)));
        }
        for (int i = 0; i < meios.size(); i++) {
            d.linhas.add(meios.get(i) + " " + moeda(totaisMeios.get(i)));
        }
        return ok();
    }

    public boolean reducaoZ() {
        if (!doc.isEmpty()) {
            return falha(145);
        }
        if (bloqueada()) {
            return falha(89);
        }
        LocalDate movimento = dataMovimento == null ? hoje() : dataMovimento;
        ReducaoZ z = new ReducaoZ();
        z.movimento = movimento;
        z.gtFinal = gt;
        z.gtInicial = dataMovimento == null ? gt : gtInicialDia;
        z.descICMS = descICMS;
        z.descISS = descISS;
        z.cancICMS = cancICMS;
        z.cancISS = cancISS;
        z.acresICMS = acresICMS;
        z.acresISS = acresISS;
        z.aliquotas = new ArrayList<>(aliquotas);
        z.totaisAliquotas = new ArrayList<>(totaisAliquotas);
        z.outros = new LinkedHashMap<>(outros);
        z.totaisTnf = new ArrayList<>(totaisTnf);
        z.cooInicial = dataMovimento == null ? coo + 1 : cooInicialDia;
        crz++;
        Documento d = documento("RZ", "REDUCAO Z  CRZ:" + zeros(crz, 4) + "  MOVIMENTO: " + movimento.format(DATA));
        d.linhas.add("GT: " + moeda(gt) + "  VENDA BRUTA: " + moeda(z.gtFinal - z.gtInicial));
        z.emissao = d.data;
        z.cro = cro;
        z.crz = crz;
        z.crzRestantes = 3650 - crz;
        z.coo = coo;
        z.gnf = gnf;
        z.ccf = ccf;
        z.cfc = cfc;
        z.grg = grg;
        z.cdc = cdc;
        ultimaReducao = z;
        reducoes.add(z);
        // A reduction of today's movement blocks the printer until midnight.
        if (movimento.equals(hoje())) {
            dataBloqueio = hoje();
        }
        dataMovimento = null;
        descICMS = descISS = cancICMS = cancISS = acresICMS = acresISS = 0;
        totaisAliquotas.replaceAll(v -> 0L);
        totaisMeios.replaceAll(v -> 0L);
        totaisTnf.replaceAll(v -> 0L);
        outros.replaceAll((k, v) -> 0L);
        return ok();
    }

    /**
     * Leitura da memória fiscal of the reductions between two dates (ddMMyyyy) or CRZs: the complete
     * one lists each reduction, the simplified one only the period's count and gross sales.
     */
    public boolean leituraMF(String inicio, String fim, boolean completa) {
        if (!livre()) {
            return false;
        }
        gnf++;
        Documento d = documento("LMF", "LEITURA DA MEMORIA FISCAL " + (completa ? "COMPLETA " : "SIMPLIFICADA ") + inicio + " A " + fim);
        int quantas = 0;
        long vendaBruta = 0;
        for (Documento z : selecionar(inicio.length() >= 6 ? "DATAM" : "CRZ", inicio, fim)) {
            if (z.tipo.equals("RZ")) {
                quantas++;
                vendaBruta += reducoes.stream().filter(r -> r.emissao.equals(z.data)).mapToLong(r -> r.gtFinal - r.gtInicial).sum();
                if (completa) {
                    d.linhas.addAll(z.linhas.subList(1, z.linhas.size()));
                }
            }
        }
        d.linhas.add("REDUCOES: " + quantas + "  VENDA BRUTA: " + moeda(vendaBruta));
        return ok();
    }

    public boolean relatorioConfiguracao() {
        if (!livre()) {
            return false;
        }
        gnf++;
        Documento d = documento("CONF", "CONFIGURACAO  " + marca + " " + modelo + "  SB " + versaoSB);
        d.linhas.add("ALIQUOTAS: " + String.join(";", aliquotas));
        d.linhas.add("MEIOS: " + String.join(";", meios));
        d.linhas.add("RELATORIOS: " + String.join(";", relatorios));
        d.linhas.add("TNF: " + String.join(";", tnf));
        d.linhas.add("HORARIO DE VERAO: " + (horarioVerao ? "SIM" : "NAO"));
        return ok();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Programação">
    /** tipo: ALIQUOTA, FPGTO, RG or TNF. Only allowed with no movement since the last RZ. */
    public boolean cadastrar(String tipo, String valor) {
        if (!doc.isEmpty() || dataMovimento != null) {
            return falha(60);
        }
        String v = valor == null ? "" : valor.trim();
        if (v.isEmpty()) {
            return falha(76);
        }
        switch (tipo.toUpperCase()) {
            case "ALIQUOTA":
                String codigo = codigoAliquota(v);
                if (codigo.isEmpty()) {
                    return falha(195);
                }
                if (aliquotas.contains(codigo)) {
                    return falha(34);
                }
                if (aliquotas.size() >= 16) {
                    return falha(33);
                }
                aliquotas.add(codigo);
                totaisAliquotas.add(0L);
                return ok();
            case "FPGTO":
                if (indice(meios, v) >= 0) {
                    return falha(39);
                }
                if (meios.size() >= 20) {
                    return falha(188);
                }
                meios.add(v.length() > 15 ? v.substring(0, 15) : v);
                totaisMeios.add(0L);
                return ok();
            case "RG":
                if (indice(relatorios, v) >= 0) {
                    return falha(38);
                }
                if (relatorios.size() >= 20) {
                    return falha(37);
                }
                relatorios.add(v);
                cer.add(0);
                return ok();
            case "TNF":
                if (indice(tnf, v) >= 0) {
                    return falha(36);
                }
                if (tnf.size() >= 20) {
                    return falha(35);
                }
                tnf.add(v);
                totaisTnf.add(0L);
                return ok();
            default:
                return falha(194);
        }
    }

    public boolean horarioVerao(boolean ativo) {
        if (!doc.isEmpty() || dataMovimento != null) {
            return falha(60);
        }
        horarioVerao = ativo;
        return ok();
    }

    public boolean abrirGaveta() {
        // The drawer is seen open for a few seconds, until the operator pushes it back.
        gavetaAbertaAte = System.currentTimeMillis() + 5000;
        return ok();
    }

    /** Sensor signal; the drivers' ModoGaveta setting inverts it. */
    public boolean gavetaAberta() {
        boolean aberta = System.currentTimeMillis() < gavetaAbertaAte;
        return "1".equals(config.get("ECF/ModoGaveta")) || "1".equals(config.get("Sistema/ModoGaveta")) ? !aberta : aberta;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Arquivos da MFD">
    private static LocalDate data(String texto) {
        String t = texto.replaceAll("[^0-9]", "");
        return t.length() == 6 ? LocalDate.parse(t, DateTimeFormatter.ofPattern("ddMMyy")) : LocalDate.parse(t.substring(0, 8), DATA);
    }

    /** tipoIntervalo DATAM/DATA (dates) or COO/CRZ (numbers). */
    public List<Documento> selecionar(String tipoIntervalo, String inicio, String fim) {
        List<Documento> lista = new ArrayList<>();
        boolean porData = tipoIntervalo.toUpperCase().startsWith("DATA");
        LocalDate dIni = porData ? data(inicio) : null, dFim = porData ? data(fim) : null;
        int crzAtual = 0;
        for (Documento d : mfd) {
            boolean dentro;
            if (porData) {
                dentro = !d.data.toLocalDate().isBefore(dIni) && !d.data.toLocalDate().isAfter(dFim);
            } else if (tipoIntervalo.equalsIgnoreCase("CRZ")) {
                // a document belongs to the reduction that closes its day
                dentro = crzAtual + 1 >= Integer.parseInt(inicio.trim()) && crzAtual + 1 <= Integer.parseInt(fim.trim());
                crzAtual += d.tipo.equals("RZ") ? 1 : 0;
            } else {
                dentro = d.coo >= Integer.parseInt(inicio.trim()) && d.coo <= Integer.parseInt(fim.trim());
            }
            if (dentro) {
                lista.add(d);
            }
        }
        return lista;
    }

    /** Writes the selected documents of the detail tape (MFD) to a text file; SINTEGRA writes its records. */
    public boolean gravarArquivo(String arquivo, String titulo, String tipoIntervalo, String inicio, String fim) {
        if (titulo.equals("SINTEGRA")) {
            return gravarSintegra(arquivo, tipoIntervalo, inicio, fim);
        }
        List<Documento> documentos;
        try {
            documentos = selecionar(tipoIntervalo, inicio, fim);
        } catch (RuntimeException e) {
            return falha(195);
        }
        File f = new File(arquivo);
        if (f.getAbsoluteFile().getParentFile() != null) {
            f.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (PrintWriter out = new PrintWriter(f, "UTF-8")) {
            out.println(titulo + ";" + marca + ";" + modelo + ";" + serie + ";" + tipoIntervalo + ";" + inicio + ";" + fim);
            for (Documento d : documentos) {
                out.println(zeros(d.coo, 6) + ";" + d.tipo + ";" + d.data.format(DATA_HORA) + ";" + moeda(d.valor) + (d.cancelado ? ";CANCELADO" : ""));
                for (String l : d.linhas) {
                    out.println("  " + l);
                }
            }
        } catch (IOException e) {
            return falha(193);
        }
        return ok();
    }

    private static String texto(String valor, int tamanho) {
        return String.format("%-" + tamanho + "s", valor);
    }

    /**
     * Sintegra records of the reductions in the interval (DATAM: movement dates; CRZ; COO of the
     * reduction): one 60M per Redução Z (date, serial, ECF number, model 2D, first and last COO,
     * CRZ, CRO, gross sales, GT) and one 60A per totalizer with a value (tax rate, F, I, N, ISS,
     * CANC, DESC). 126 characters a line. No reduction in the interval: error 22.
     */
    public boolean gravarSintegra(String arquivo, String tipoIntervalo, String inicio, String fim) {
        List<String> linhas = new ArrayList<>();
        try {
            boolean porData = tipoIntervalo.toUpperCase().startsWith("DATA");
            LocalDate dIni = porData ? data(inicio) : null, dFim = porData ? data(fim) : null;
            for (ReducaoZ z : reducoes) {
                long numero = tipoIntervalo.equalsIgnoreCase("CRZ") ? z.crz : z.coo;
                boolean dentro = porData ? !z.movimento.isBefore(dIni) && !z.movimento.isAfter(dFim)
                        : numero >= Long.parseLong(inicio.trim()) && numero <= Long.parseLong(fim.trim());
                if (!dentro) {
                    continue;
                }
                String data = z.movimento.format(DateTimeFormatter.BASIC_ISO_DATE);
                linhas.add("60M" + data + texto(serie, 20) + zeros(Long.parseLong(numeroECF.trim()), 3) + "2D" + zeros(z.cooInicial, 6) + zeros(z.coo, 6)
                        + zeros(z.crz, 6) + zeros(z.cro, 3) + zeros(z.gtFinal - z.gtInicial, 16) + zeros(z.gtFinal, 16) + texto("", 37));
                Map<String, Long> totais = new LinkedHashMap<>();
                for (int i = 0; i < z.aliquotas.size(); i++) {
                    String a = z.aliquotas.get(i);
                    totais.merge(a.startsWith("S") ? "ISS" : a.substring(1), z.totaisAliquotas.get(i), Long::sum);
                }
                z.outros.forEach((k, v) -> totais.merge(k.contains("S") ? "ISS" : k.substring(0, 1), v, Long::sum));
                totais.merge("CANC", z.cancICMS + z.cancISS, Long::sum);
                totais.merge("DESC", z.descICMS + z.descISS, Long::sum);
                totais.forEach((st, v) -> {
                    if (v > 0) {
                        linhas.add("60A" + data + texto(serie, 20) + texto(st, 4) + zeros(v, 12) + texto("", 79));
                    }
                });
            }
        } catch (RuntimeException e) {
            return falha(195);
        }
        if (linhas.isEmpty()) {
            return falha(22);
        }
        File f = new File(arquivo);
        if (f.getAbsoluteFile().getParentFile() != null) {
            f.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (PrintWriter out = new PrintWriter(f, "UTF-8")) {
            linhas.forEach(l -> out.print(l + "\r\n"));
        } catch (IOException e) {
            return falha(193);
        }
        return ok();
    }
    //</editor-fold>
}
