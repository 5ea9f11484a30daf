/*
 * STAND-IN for br.com.daruma.jna.ECF, the JNA binding of Daruma's DarumaFrameWork.dll (fiscal
 * printer). Only the static members that ECF_Daruma calls exist. They return 1 on success and fill
 * the caller's buffers as the DLL does; the printer behind them is the in-memory
 * standin.ecf.ImpressoraFiscalMemoria (shared with UTIL, which holds the DarumaFrameWork.xml keys).
 * Status of the last command: rStatusUltimoCmdInt (Daruma error numbers).
 */
package br.com.daruma.jna;

import standin.ecf.ImpressoraFiscalMemoria;

import java.util.Arrays;
import java.util.List;

import static standin.ecf.ImpressoraFiscalMemoria.zeros;

public class ECF {

    public static final ImpressoraFiscalMemoria IMPRESSORA = new ImpressoraFiscalMemoria("DARUMA", "DR", "FS700L");

    private static String info1 = "", info2 = "", info3 = "";

    static {
        // Key that a fresh DarumaFrameWork.xml already holds: drawer sensor not inverted.
        IMPRESSORA.config.put("ECF/ModoGaveta", "0");
        UTIL.lerXml();
    }

    private static int r(boolean ok) {
        return ok ? 1 : 0;
    }

    /** Copies the text into the buffer, cut to its size and padded with '\0'. */
    static int preenche(char[] buffer, String texto) {
        Arrays.fill(buffer, '\0');
        texto.getChars(0, Math.min(texto.length(), buffer.length), buffer, 0);
        return 1;
    }

    /** Folder of the generated files: XML key START/LocalArquivosRelatorios. */
    private static String diretorio() {
        UTIL.lerXml();
        return IMPRESSORA.config.getOrDefault("START/LocalArquivosRelatorios", "");
    }

    // ---------------------------------------------------------------- configuração
    public static int confCadastrarPadrao(String tipo, String valor) {
        return r(IMPRESSORA.cadastrar(tipo, valor));
    }

    public static int confHabilitarHorarioVerao() {
        return r(IMPRESSORA.horarioVerao(true));
    }

    public static int confDesabilitarHorarioVerao() {
        return r(IMPRESSORA.horarioVerao(false));
    }

    public static int confProgramarOperador(String operador) {
        IMPRESSORA.operador = operador.trim();
        IMPRESSORA.erro = 0;
        return 1;
    }

    // ---------------------------------------------------------------- equipamento
    public static int eAbrirGaveta_ECF_Daruma() {
        return r(IMPRESSORA.abrirGaveta());
    }

    public static int eAcionarGuilhotina(String tipoCorte) {
        if (IMPRESSORA.ultimoDocumento != null) {
            IMPRESSORA.ultimoDocumento.linhas.add(tipoCorte.equals("1") ? "-- corte total --" : "-- corte parcial --");
        }
        IMPRESSORA.erro = 0;
        return 1;
    }

    /** Finds the printer on the port named in the XML key ECF/PortaSerial (COM1 when blank). */
    public static int eBuscarPortaVelocidade() {
        String porta = IMPRESSORA.config.getOrDefault("ECF/PortaSerial", "");
        IMPRESSORA.porta = porta.trim().isEmpty() ? "COM1" : porta.trim();
        IMPRESSORA.erro = 0;
        return 1;
    }

    public static int eRetornarPortasCOM(char[] porta) {
        if (IMPRESSORA.porta == null) {
            eBuscarPortaVelocidade();
        }
        return preenche(porta, IMPRESSORA.porta);
    }

    // ---------------------------------------------------------------- cupom fiscal
    public static int iCFAbrirPadrao_ECF_Daruma() {
        return iCFAbrir("", "", "");
    }

    public static int iCFAbrir(String cpf, String nome, String endereco) {
        boolean ok = IMPRESSORA.abrirCupom(cpf, nome, endereco);
        if (ok) {
            info1 = zeros(IMPRESSORA.coo, 6);
            info2 = zeros(IMPRESSORA.ccf, 6);
        }
        return r(ok);
    }

    public static int iCFVender(String aliquota, String quantidade, String valor, String tipoDesc, String valorDesc, String codigo, String unidade, String descricao) {
        int item = IMPRESSORA.vender(aliquota, quantidade, valor, tipoDesc, valorDesc, codigo, unidade, descricao);
        if (item > 0) {
            ImpressoraFiscalMemoria.Item i = IMPRESSORA.itens.get(item - 1);
            info1 = zeros(item, 3);
            info3 = ImpressoraFiscalMemoria.moeda(i.valor - i.desconto);
        }
        return r(item > 0);
    }

    public static int iCFVenderSemDesc(String aliquota, String quantidade, String valor, String codigo, String unidade, String descricao) {
        return iCFVender(aliquota, quantidade, valor, "", "", codigo, unidade, descricao);
    }

    public static int iCFCancelarUltimoItem() {
        return r(IMPRESSORA.cancelarItem(0, null));
    }

    public static int iCFCancelarItem(String item) {
        return r(IMPRESSORA.cancelarItem(Integer.parseInt(item.trim()), null));
    }

    public static int iCFCancelarItemParcial(String item, String quantidade) {
        return r(IMPRESSORA.cancelarItem(Integer.parseInt(item.trim()), ImpressoraFiscalMemoria.numero(quantidade)));
    }

    public static int iCFTotalizarCupomPadrao_ECF_Daruma() {
        return iCFTotalizarCupom("", "");
    }

    public static int iCFTotalizarCupom(String tipo, String valor) {
        boolean ok = IMPRESSORA.totalizar(tipo, valor);
        if (ok) {
            info1 = ImpressoraFiscalMemoria.moeda(IMPRESSORA.totalDocumento());
        }
        return r(ok);
    }

    public static int iCFEfetuarPagamentoPadrao_ECF_Daruma() {
        return pagamento(null, null);
    }

    public static int iCFEfetuarPagamentoFormatado(String forma, String valor) {
        return pagamento(forma, valor);
    }

    public static int iCFEfetuarPagamento(String forma, String valor, String informacao) {
        int r = pagamento(forma, valor);
        if (r == 1 && informacao != null && !informacao.trim().isEmpty()) {
            IMPRESSORA.ultimoDocumento.linhas.add(informacao.trim());
        }
        return r;
    }

    /** info1 gets the amount still due (0 once paid). */
    private static int pagamento(String forma, String valor) {
        boolean ok = IMPRESSORA.pagar(forma, valor);
        if (ok) {
            info1 = ImpressoraFiscalMemoria.moeda(Math.max(0, IMPRESSORA.totalDocumento() - IMPRESSORA.pago));
        }
        return r(ok);
    }

    public static int iCFEncerrarConfigMsg(String mensagem) {
        return r(IMPRESSORA.encerrar(mensagem));
    }

    public static int iCFCancelar_ECF_Daruma() {
        return r(IMPRESSORA.cancelarCupom());
    }

    // ---------------------------------------------------------------- não fiscais
    public static int iCNFAbrirPadrao_ECF_Daruma() {
        return iCNFAbrir("", "", "");
    }

    public static int iCNFAbrir(String cpf, String nome, String endereco) {
        return r(IMPRESSORA.abrirCNF(cpf, nome, endereco));
    }

    public static int iCNFReceberSemDesc(String indice, String valor) {
        return r(IMPRESSORA.receberCNF(indice, valor));
    }

    public static int iCNFTotalizarComprovantePadrao_ECF_Daruma() {
        return r(IMPRESSORA.totalizar("", ""));
    }

    public static int iCNFEfetuarPagamentoFormatado(String forma, String valor) {
        return pagamento(forma, valor);
    }

    public static int iCNFEncerrarPadrao_ECF_Daruma() {
        return iCNFEncerrar("");
    }

    public static int iCNFEncerrar(String mensagem) {
        return r(IMPRESSORA.encerrar(mensagem));
    }

    public static int iCNFCancelar_ECF_Daruma() {
        return r(IMPRESSORA.cancelarCNF());
    }

    public static int iSangria(String valor, String mensagem) {
        return r(IMPRESSORA.movimentoCaixa("Sangria", valor, mensagem));
    }

    public static int iSuprimento(String valor, String mensagem) {
        boolean ok = IMPRESSORA.movimentoCaixa("Suprimento", valor, mensagem);
        if (ok) {
            info1 = zeros(IMPRESSORA.coo, 6);
        }
        return r(ok);
    }

    // ---------------------------------------------------------------- relatório gerencial / CCD
    public static int iRGAbrir(String relatorio) {
        return r(IMPRESSORA.abrirRG(relatorio));
    }

    public static int iRGImprimirTexto(String texto) {
        return r(IMPRESSORA.linha(texto));
    }

    public static int iRGFechar_ECF_Daruma() {
        return r(IMPRESSORA.fecharRG());
    }

    public static int iCCDAbrirSimplificado(String forma, String parcela, String coo, String valor) {
        // The installment number parcela is ignored in this stub, unlike the DLL, which uses it
        // when opening the CCD.
        return r(IMPRESSORA.abrirCCD(forma, coo, valor));
    }

    public static int iCCDImprimirTexto(String texto) {
        boolean ok = true;
        for (String linha : texto.split("\n")) {
            ok = IMPRESSORA.linha(linha);
        }
        return r(ok);
    }

    public static int iCCDFechar() {
        return r(IMPRESSORA.fecharCCD());
    }

    public static int iCCDFechar_ECF_Daruma() {
        return iCCDFechar();
    }

    public static int iCCDSegundaVia() {
        return r(IMPRESSORA.segundaViaCCD());
    }

    public static int iCCDEstornar(String cooCCD, String cpf, String nome, String endereco) {
        // In this stub only the CCD's COO reaches the printer, and cpf, nome and endereco are
        // ignored, unlike the DLL, which takes the consumer's data for the reversal.
        return r(IMPRESSORA.estornarCCD(cooCCD));
    }

    // ---------------------------------------------------------------- leituras
    public static int iLeituraX_ECF_Daruma() {
        return r(IMPRESSORA.leituraX());
    }

    /** Date and time, when given, must be the printer's (ddMMyyyy, HHmmss); blank = now. */
    public static int iReducaoZ(String data, String hora) {
        if (data != null && !data.trim().isEmpty() && !data.trim().equals(IMPRESSORA.hoje().format(ImpressoraFiscalMemoria.DATA))) {
            IMPRESSORA.erro = 67;
            return 0;
        }
        return r(IMPRESSORA.reducaoZ());
    }

    /** Complete or simplified as the XML key ECF/LMFCompleta says. */
    public static int iMFLer(String inicio, String fim) {
        return r(IMPRESSORA.leituraMF(inicio, fim, "1".equals(IMPRESSORA.config.get("ECF/LMFCompleta"))));
    }

    public static int iRelatorioConfiguracao() {
        return r(IMPRESSORA.relatorioConfiguracao());
    }

    // ---------------------------------------------------------------- arquivos
    public static int rGerarRelatorio(String tipo, String tipoIntervalo, String inicio, String fim) {
        return r(IMPRESSORA.gravarArquivo(diretorio() + tipo + ".txt", tipo, tipoIntervalo, inicio, fim));
    }

    /** Offline: from a downloaded MFD file of this printer, which must exist; its data is the memory's. */
    public static int rGerarRelatorioOffline(String tipo, String tipoIntervalo, String inicio, String fim, String arquivoMF, String arquivoMFD, String arquivoINF) {
        // Only the MFD file's existence is checked here, and arquivoMF and arquivoINF are ignored,
        // unlike the DLL, which reads the data from the files it is given.
        if (!new java.io.File(arquivoMFD).exists()) {
            IMPRESSORA.erro = 195;
            return 0;
        }
        return rGerarRelatorio(tipo, tipoIntervalo, inicio, fim);
    }

    public static int rGerarMFD(String tipoIntervalo, String inicio, String fim) {
        return rGerarRelatorio("ATO_MFD", tipoIntervalo, inicio, fim);
    }

    public static int rGerarSINTEGRA(String tipoIntervalo, String inicio, String fim) {
        return rGerarRelatorio("SINTEGRA", tipoIntervalo, inicio, fim);
    }

    public static int rEfetuarDownloadMFD(String tipoIntervalo, String inicio, String fim, String arquivo) {
        return r(IMPRESSORA.gravarArquivo(arquivo, "MFD", tipoIntervalo, inicio, fim));
    }

    // ---------------------------------------------------------------- consultas
    public static int rVerificarImpressoraLigada_ECF_Daruma() {
        // Always 1 in this stub, whatever state the in-memory printer is in, unlike the DLL, which
        // returns an error code when the printer is off or does not answer.
        return 1;
    }

    /** 5 = blocked until midnight, 6 = RZ pending, 12 = document open. */
    public static int rConsultaStatusImpressoraInt(int indice, int[] retorno) {
        switch (indice) {
            case 5:
                retorno[0] = IMPRESSORA.bloqueada() ? 1 : 0;
                break;
            case 6:
                retorno[0] = IMPRESSORA.reducaoPendente() ? 1 : 0;
                break;
            case 12:
                retorno[0] = IMPRESSORA.doc.isEmpty() ? 0 : 1;
                break;
            default:
                IMPRESSORA.erro = 40;
                return 0;
        }
        IMPRESSORA.erro = 0;
        return 1;
    }

    /** 0 = no CF, otherwise the CF phase (1 sale, 2 totalized, 3 payment, 4 closing). */
    public static int rCFVerificarStatusInt(int[] retorno) {
        retorno[0] = IMPRESSORA.doc.equals("CF") ? IMPRESSORA.fase : 0;
        return 1;
    }

    public static int rRGVerificarStatus(char[] retorno) {
        return preenche(retorno, IMPRESSORA.doc.equals("RG") || IMPRESSORA.doc.equals("CCD") ? "1" : "0");
    }

    public static int rVerificarReducaoZ(char[] retorno) {
        return preenche(retorno, IMPRESSORA.reducaoPendente() ? "1" : "0");
    }

    public static int rStatusGaveta(int[] retorno) {
        retorno[0] = IMPRESSORA.gavetaAberta() ? 1 : 0;
        IMPRESSORA.erro = 0;
        return 1;
    }

    public static int rDataHoraImpressora(char[] data, char[] hora) {
        preenche(data, IMPRESSORA.agora().format(ImpressoraFiscalMemoria.DATA));
        return preenche(hora, IMPRESSORA.agora().format(ImpressoraFiscalMemoria.HORA));
    }

    /** Difference in seconds between the printer clock and the PC. */
    public static int rCompararDataHora(int[] retorno) {
        retorno[0] = (int) java.time.Duration.between(java.time.LocalDateTime.now(), IMPRESSORA.agora()).getSeconds();
        return 1;
    }

    public static int rCodigoModeloFiscal(char[] modelo) {
        return preenche(modelo, IMPRESSORA.modelo);
    }

    public static int rLerAliquotas(char[] retorno) {
        IMPRESSORA.erro = 0;
        return preenche(retorno, String.join(";", IMPRESSORA.aliquotas));
    }

    public static int rLerMeiosPagto(char[] retorno) {
        IMPRESSORA.erro = 0;
        return preenche(retorno, String.join(";", IMPRESSORA.meios));
    }

    public static int rLerRG(char[] retorno) {
        IMPRESSORA.erro = 0;
        return preenche(retorno, String.join(";", IMPRESSORA.relatorios));
    }

    public static int rLerCNF(char[] retorno) {
        IMPRESSORA.erro = 0;
        return preenche(retorno, String.join(";", IMPRESSORA.tnf));
    }

    public static int rInfoEstendida1(char[] retorno) {
        return preenche(retorno, info1);
    }

    public static int rInfoEstendida2(char[] retorno) {
        return preenche(retorno, info2);
    }

    public static int rInfoEstendida3(char[] retorno) {
        return preenche(retorno, info3);
    }

    public static int rStatusUltimoCmdInt(int[] erro, int[] aviso) {
        erro[0] = IMPRESSORA.erro;
        // The warning is always 0 in this stub, whereas the DLL also reports the last command's
        // warnings here.
        aviso[0] = 0;
        return 1;
    }

    public static int rStatusUltimoCmdStr(char[] erro, char[] aviso) {
        preenche(erro, IMPRESSORA.erro == 0 ? "" : "Erro " + IMPRESSORA.erro);
        // The warning text is always empty in this stub, unlike the DLL, which describes any
        // warning of the last command.
        preenche(aviso, "");
        return 1;
    }

    private static String dataHora(java.time.temporal.TemporalAccessor t) {
        return t == null ? zeros(0, 14) : ImpressoraFiscalMemoria.DATA_HORA.format(t);
    }

    private static String contadores(List<Integer> valores, int slots) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < slots; i++) {
            sb.append(zeros(i < valores.size() ? valores.get(i) : 0, 4));
        }
        return sb.toString();
    }

    /** Daruma information indices (see ECF_Daruma); GT values in cents. */
    public static int rRetornarInformacao(String indice, char[] retorno) {
        ImpressoraFiscalMemoria e = IMPRESSORA;
        String valor;
        switch (indice.trim()) {
            case "1": valor = zeros(e.gt, 18); break;
            case "2": valor = zeros(e.dataMovimento == null ? e.gt : e.gtInicialDia, 18); break;
            case "23": valor = zeros(e.cro, 4); break;
            case "24": valor = zeros(e.crz, 4); break;
            case "26": valor = zeros(e.coo, 6); break;
            case "27": valor = zeros(e.dataMovimento != null ? e.cooInicialDia : e.ultimaReducao != null ? e.ultimaReducao.cooInicial : e.coo + 1, 6); break;
            case "28": valor = zeros(e.gnf, 6); break;
            case "30": valor = zeros(e.ccf, 6); break;
            case "33": valor = zeros(e.grg, 6); break;
            case "44": valor = contadores(e.cer, 20); break;
            case "45": valor = zeros(e.cdc, 4); break;
            case "58": valor = zeros(e.itens.size(), 3); break;
            case "70": valor = e.dataMovimento == null ? zeros(0, 14) : e.dataMovimento.format(ImpressoraFiscalMemoria.DATA) + "000000"; break;
            case "72": valor = e.ultimaReducao == null ? zeros(0, 14) : e.ultimaReducao.movimento.format(ImpressoraFiscalMemoria.DATA) + "000000"; break;
            case "76": valor = dataHora(e.primeiroMovimentoSB == null ? e.gravacaoSB : e.primeiroMovimentoSB); break;
            case "78": valor = e.serie; break;
            case "80": valor = e.marca; break;
            case "81": valor = e.modelo; break;
            case "83": case "84": valor = e.versaoSB; break;
            case "85": valor = dataHora(e.gravacaoSB); break;
            case "91": valor = e.ie; break;
            case "94": case "107": valor = e.numeroECF; break;
            case "108": valor = e.horarioVerao ? "1" : "0"; break;
            case "129": valor = e.loja; break;
            case "130": valor = e.operador; break;
            case "154": valor = dataHora(e.ultimaReducao == null ? null : e.ultimaReducao.emissao); break;
            // Indices other than those listed give error 40 in this stub, though the DLL answers
            // many more.
            default:
                e.erro = 40;
                return 0;
        }
        e.erro = 0;
        return preenche(retorno, valor);
    }

    /**
     * Last Redução Z as ';' fields: 0 movement date, 1-2 GT final/initial, 3-8 desc/canc/acres
     * ICMS/ISS, 9 16 rate totals, 10-21 F/I/N totals, 22 20 non-fiscal totals, 23-25 meios (not
     * kept: zero), 26 16 rates ("1"=ICMS/"0"=ISS + 4 digits), 27 CRO, 28 CRZ, 29 CRZ left, 30 COO,
     * 31 GNF, 32 CCF, 33 COO inicial, 34 GRG, 35 CDC, 36-38 zero, 39 CFC.
     */
    public static int rRetornarDadosReducaoZ(char[] retorno) {
        ImpressoraFiscalMemoria.ReducaoZ z = IMPRESSORA.ultimaReducao;
        if (z == null) {
            IMPRESSORA.erro = 22;
            return 0;
        }
        StringBuilder totais = new StringBuilder(), aliq = new StringBuilder(), tnf = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            totais.append(zeros(i < z.totaisAliquotas.size() ? z.totaisAliquotas.get(i) : 0, 14));
            aliq.append(i < z.aliquotas.size() ? (z.aliquotas.get(i).startsWith("S") ? "0" : "1") + z.aliquotas.get(i).substring(1) : "00000");
        }
        for (int i = 0; i < 20; i++) {
            tnf.append(zeros(i < z.totaisTnf.size() ? z.totaisTnf.get(i) : 0, 14));
        }
        StringBuilder sb = new StringBuilder();
        sb.append(z.movimento.format(ImpressoraFiscalMemoria.DATA)).append(';').append(zeros(z.gtFinal, 18)).append(';').append(zeros(z.gtInicial, 18));
        for (long v : new long[]{z.descICMS, z.descISS, z.cancICMS, z.cancISS, z.acresICMS, z.acresISS}) {
            sb.append(';').append(zeros(v, 14));
        }
        sb.append(';').append(totais);
        for (Long v : z.outros.values()) {
            sb.append(';').append(zeros(v, 14));
        }
        sb.append(';').append(tnf).append(";0;0;0;").append(aliq);
        for (int v : new int[]{z.cro, z.crz, z.crzRestantes, z.coo, z.gnf, z.ccf, z.cooInicial, z.grg, z.cdc, 0, 0, 0, z.cfc}) {
            sb.append(';').append(zeros(v, 6));
        }
        sb.append(';');
        IMPRESSORA.erro = 0;
        return preenche(retorno, sb.toString());
    }
}
