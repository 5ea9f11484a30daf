/*
 * STAND-IN for bemajava.Bematech, Bematech's Java binding of BemaFI32.dll (MP-2100/MP-4000/
 * MP-4200 TH FI fiscal printers). The functions keep the DLL's names without the "Bematech_FI_"
 * prefix and return 1 on success; text answers go into BemaString, numbers into BemaInteger.
 * RetornoImpressora gives the ST1/ST2 status bytes of the last command and RetornoImpressoraMFD
 * adds ST3, the detailed error number. The printer behind them is the in-memory
 * standin.ecf.ImpressoraFiscalMemoria. Values: money "10,00", quantity "1,000", dates ddMMyy.
 */
package bemajava;

import standin.ecf.ImpressoraFiscalMemoria;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static standin.ecf.ImpressoraFiscalMemoria.zeros;

public class Bematech {

    public static final ImpressoraFiscalMemoria IMPRESSORA = new ImpressoraFiscalMemoria("BEMATECH", "BE", "MP-4200 TH FI II");
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("ddMMyy");
    private static boolean portaAberta;

    /** -5 = port not open (AbrePortaSerial first), 0 = command refused, 1 = done. */
    private static int r(boolean ok) {
        if (!portaAberta) {
            return -5;
        }
        return ok ? 1 : 0;
    }

    private static int texto(BemaString destino, String valor) {
        destino.buffer = valor;
        return r(true);
    }

    public static int AbrePortaSerial() {
        portaAberta = true;
        IMPRESSORA.erro = 0;
        return 1;
    }

    public static int FechaPortaSerial() {
        portaAberta = false;
        return 1;
    }

    /**
     * Answers only from whether AbrePortaSerial was called, without checking any device. The
     * Bematech DLL instead reports whether the printer itself is on and connected.
     */
    public static int VerificaImpressoraLigada() {
        return portaAberta ? 1 : -6;
    }

    /**
     * ST1: 2 cupom aberto, 1 parâmetro inválido. ST2: 16 alíquota não programada, 8 capacidade de
     * alíquotas esgotada, 4 cancelamento não permitido, 1 comando não executado.
     */
    public static int RetornoImpressora(BemaInteger ack, BemaInteger st1, BemaInteger st2) {
        int erro = IMPRESSORA.erro;
        ack.number = 6;
        st1.number = 0;
        st2.number = 0;
        if (erro == 78 || erro == 79 || erro == 80 || erro == 81 || erro == 145) {
            st1.number = 2;
        } else if (erro == 93 || erro == 77 || erro == 195 || erro == 76) {
            st1.number = 1;
        }
        if (erro == 90) {
            st2.number = 16;
        } else if (erro == 33) {
            st2.number = 8;
        } else if (erro == 122 || erro == 126) {
            st2.number = 4;
        } else if (erro != 0 && st1.number == 0) {
            st2.number = 1;
        }
        return r(true);
    }

    public static int RetornoImpressoraMFD(BemaInteger ack, BemaInteger st1, BemaInteger st2, BemaInteger st3) {
        st3.number = IMPRESSORA.erro;
        return RetornoImpressora(ack, st1, st2);
    }

    /**
     * 1 cupom aberto, 2 fechamento iniciado (totalizado/pagando), 4 horário de verão, 8 Redução Z
     * do dia já emitida, 16 relatório ou comprovante não fiscal aberto, 32 permite cancelar o
     * último cupom, 64 Redução Z pendente.
     */
    public static int FlagsFiscais(BemaInteger flag) {
        ImpressoraFiscalMemoria e = IMPRESSORA;
        int f = 0;
        f |= e.doc.equals("CF") ? 1 : 0;
        f |= e.doc.equals("CF") && e.fase >= 2 ? 2 : 0;
        f |= e.horarioVerao ? 4 : 0;
        f |= e.bloqueada() ? 8 : 0;
        f |= !e.doc.isEmpty() && !e.doc.equals("CF") ? 16 : 0;
        f |= e.ultimoDocumento != null && e.ultimoDocumento.tipo.equals("CF") && !e.ultimoDocumento.cancelado ? 32 : 0;
        f |= e.reducaoPendente() ? 64 : 0;
        flag.number = f;
        return r(true);
    }

    // ---------------------------------------------------------------- equipamento
    public static int AcionaGaveta() {
        return r(IMPRESSORA.abrirGaveta());
    }

    public static int VerificaEstadoGaveta(BemaInteger estado) {
        estado.number = IMPRESSORA.gavetaAberta() ? 1 : 0;
        return r(true);
    }

    /**
     * No paper is cut, unlike the DLL, which drives the printer's cutter. The call only appends a
     * cut marker to the last document's lines, or does nothing when there is no document, and tipo
     * only chooses the marker text.
     */
    public static int AcionaGuilhotinaMFD(int tipo) {
        if (IMPRESSORA.ultimoDocumento != null) {
            IMPRESSORA.ultimoDocumento.linhas.add(tipo == 1 ? "-- corte total --" : "-- corte parcial --");
        }
        return r(true);
    }

    public static int ProgramaHorarioVerao() {
        return r(IMPRESSORA.horarioVerao(!IMPRESSORA.horarioVerao));
    }

    // ---------------------------------------------------------------- informações
    public static int DataHoraImpressora(BemaString data, BemaString hora) {
        data.buffer = IMPRESSORA.agora().format(DATA);
        return texto(hora, IMPRESSORA.agora().format(ImpressoraFiscalMemoria.HORA));
    }

    public static int DataHoraReducao(BemaString data, BemaString hora) {
        if (IMPRESSORA.ultimaReducao == null) {
            data.buffer = "000000";
            return texto(hora, "000000");
        }
        data.buffer = IMPRESSORA.ultimaReducao.emissao.format(DATA);
        return texto(hora, IMPRESSORA.ultimaReducao.emissao.format(ImpressoraFiscalMemoria.HORA));
    }

    public static int DataMovimento(BemaString data) {
        return texto(data, IMPRESSORA.dataMovimento == null ? "000000" : IMPRESSORA.dataMovimento.format(DATA));
    }

    public static int DataHoraGravacaoUsuarioSWBasicoMFD(BemaString dataUsuario, BemaString dataSB, BemaString mfAdicional) {
        dataUsuario.buffer = IMPRESSORA.gravacaoSB.format(DateTimeFormatter.ofPattern("ddMMyyHHmmss"));
        dataSB.buffer = (IMPRESSORA.primeiroMovimentoSB == null ? IMPRESSORA.gravacaoSB : IMPRESSORA.primeiroMovimentoSB).format(DateTimeFormatter.ofPattern("ddMMyyHHmmss"));
        return texto(mfAdicional, " ");
    }

    public static int VersaoFirmwareMFD(BemaString versao) {
        return texto(versao, IMPRESSORA.versaoSB);
    }

    public static int NumeroCaixa(BemaString numero) {
        return texto(numero, IMPRESSORA.numeroECF);
    }

    public static int NumeroLoja(BemaString numero) {
        return texto(numero, IMPRESSORA.loja);
    }

    public static int NumeroSerieMFD(BemaString serie) {
        return texto(serie, IMPRESSORA.serie);
    }

    public static int MarcaModeloTipoImpressoraMFD(BemaString marca, BemaString modelo, BemaString tipo) {
        marca.buffer = IMPRESSORA.marca;
        modelo.buffer = IMPRESSORA.modelo;
        return texto(tipo, "ECF-IF");
    }

    /**
     * The CNPJ answer is always empty in this stub. The DLL returns the CNPJ programmed in the
     * printer, and only the IE comes from the in-memory printer here.
     */
    public static int CGC_IE(BemaString cgc, BemaString ie) {
        cgc.buffer = "";
        return texto(ie, IMPRESSORA.ie);
    }

    public static int NumeroCupom(BemaString coo) {
        return texto(coo, zeros(IMPRESSORA.coo, 6));
    }

    public static int ContadorCupomFiscalMFD(BemaString ccf) {
        return texto(ccf, zeros(IMPRESSORA.ccf, 6));
    }

    public static int NumeroOperacoesNaoFiscais(BemaString gnf) {
        return texto(gnf, zeros(IMPRESSORA.gnf, 6));
    }

    public static int ContadorRelatoriosGerenciaisMFD(BemaString grg) {
        return texto(grg, zeros(IMPRESSORA.grg, 6));
    }

    public static int ContadorComprovantesCreditoMFD(BemaString cdc) {
        return texto(cdc, zeros(IMPRESSORA.cdc, 4));
    }

    public static int NumeroIntervencoes(BemaString cro) {
        return texto(cro, zeros(IMPRESSORA.cro, 4));
    }

    public static int NumeroReducoes(BemaString crz) {
        return texto(crz, zeros(IMPRESSORA.crz, 4));
    }

    public static int UltimoItemVendido(BemaString item) {
        return texto(item, zeros(IMPRESSORA.itens.size(), 4));
    }

    /** In cents, 18 digits. */
    public static int GrandeTotal(BemaString gt) {
        return texto(gt, zeros(IMPRESSORA.gt, 18));
    }

    public static int VendaBruta(BemaString venda) {
        return texto(venda, zeros(IMPRESSORA.vendaBruta(), 18));
    }

    // ---------------------------------------------------------------- programação
    /** aliquota "1800" or "18,00"; vinculo 0 = ICMS, 1 = ISS. */
    public static int ProgramaAliquota(String aliquota, int vinculo) {
        String valor = aliquota.contains(",") ? aliquota : aliquota.replaceAll("\\D", "");
        return r(IMPRESSORA.cadastrar("ALIQUOTA", (vinculo == 1 ? "S" : "T") + valor));
    }

    /** Rates as 4 digits, comma separated ("1800,0500"). */
    public static int RetornoAliquotas(BemaString aliquotas) {
        List<String> valores = new ArrayList<>();
        IMPRESSORA.aliquotas.forEach(a -> valores.add(a.substring(1)));
        return texto(aliquotas, String.join(",", valores));
    }

    /** Positions (2 digits, from 01) of the ISS rates, comma separated. */
    public static int VerificaIndiceAliquotasIss(BemaString indices) {
        List<String> lista = new ArrayList<>();
        for (int i = 0; i < IMPRESSORA.aliquotas.size(); i++) {
            if (IMPRESSORA.aliquotas.get(i).startsWith("S")) {
                lista.add(zeros(i + 1, 2));
            }
        }
        return texto(indices, String.join(",", lista));
    }

    /**
     * permiteTef is ignored and only the form name is registered. The DLL also records whether the
     * payment form may be linked to TEF.
     */
    public static int ProgramaFormaPagamentoMFD(String forma, String permiteTef) {
        return r(IMPRESSORA.cadastrar("FPGTO", forma));
    }

    /** Names, comma separated. */
    public static int VerificaFormasPagamento(BemaString formas) {
        return texto(formas, String.join(",", IMPRESSORA.meios));
    }

    public static int NomeiaRelatorioGerencialMFD(String indice, String descricao) {
        if (Integer.parseInt(indice.trim()) != IMPRESSORA.relatorios.size() + 1) {
            IMPRESSORA.erro = 40;
            return r(false);
        }
        return r(IMPRESSORA.cadastrar("RG", descricao));
    }

    /** One record per report: index (2) + counter CER (4) + name, comma separated. */
    public static int VerificaRelatorioGerencialMFD(BemaString relatorios) {
        List<String> lista = new ArrayList<>();
        for (int i = 0; i < IMPRESSORA.relatorios.size(); i++) {
            lista.add(zeros(i + 1, 2) + zeros(IMPRESSORA.cer.get(i), 4) + IMPRESSORA.relatorios.get(i));
        }
        return texto(relatorios, String.join(",", lista));
    }

    public static int NomeiaTotalizadorNaoSujeitoIcms(int indice, String totalizador) {
        if (indice != IMPRESSORA.tnf.size() + 1) {
            IMPRESSORA.erro = 40;
            return r(false);
        }
        return r(IMPRESSORA.cadastrar("TNF", totalizador));
    }

    public static int VerificaTotalizadoresNaoFiscais(BemaString totalizadores) {
        return texto(totalizadores, String.join(",", IMPRESSORA.tnf));
    }

    // ---------------------------------------------------------------- cupom fiscal
    public static int AbreCupomMFD(String cpf, String nome, String endereco) {
        return r(IMPRESSORA.abrirCupom(cpf, nome, endereco));
    }

    /**
     * aliquota: 4-digit rate ("1800"), its position ("01") or "FF"/"II"/"NN" (substituição,
     * isento, não incidência). tipoDesconto "$" or "%".
     */
    public static int VendeItem(String codigo, String descricao, String aliquota, String tipoQuantidade, String quantidade,
            int casasDecimais, String valorUnitario, String tipoDesconto, String desconto) {
        String a = aliquota.trim().toUpperCase();
        String aliq;
        if (a.equals("FF") || a.equals("II") || a.equals("NN")) {
            aliq = a.charAt(0) + "1";
        } else if (a.matches("\\d{2}")) {
            aliq = a;
        } else {
            String codigoT = "T" + a.replaceAll("\\D", "");
            aliq = IMPRESSORA.aliquotas.contains(codigoT) ? codigoT : "S" + a.replaceAll("\\D", "");
        }
        return r(IMPRESSORA.vender(aliq, quantidade, valorUnitario, "D" + tipoDesconto, desconto, codigo, "UN", descricao) > 0);
    }

    public static int CancelaItemAnterior() {
        return r(IMPRESSORA.cancelarItem(0, null));
    }

    public static int CancelaItemGenerico(String numeroItem) {
        return r(IMPRESSORA.cancelarItem(Integer.parseInt(numeroItem.trim()), null));
    }

    /** acrescimoDesconto "A"/"D", tipo "$"/"%". */
    public static int IniciaFechamentoCupom(String acrescimoDesconto, String tipo, String valor) {
        return r(IMPRESSORA.totalizar(acrescimoDesconto + tipo, valor));
    }

    public static int EfetuaFormaPagamento(String forma, String valor) {
        return r(IMPRESSORA.pagar(forma, valor));
    }

    public static int TerminaFechamentoCupom(String mensagem) {
        return r(IMPRESSORA.encerrar(mensagem));
    }

    public static int CancelaCupom() {
        return r(IMPRESSORA.cancelarCupom());
    }

    // ---------------------------------------------------------------- não fiscais
    public static int AbreRecebimentoNaoFiscalMFD(String cpf, String nome, String endereco) {
        return r(IMPRESSORA.abrirCNF(cpf, nome, endereco));
    }

    public static int EfetuaRecebimentoNaoFiscalMFD(String indice, String valor) {
        return r(IMPRESSORA.receberCNF(indice, valor));
    }

    /**
     * All four arguments are ignored and no acréscimo or desconto is ever applied. The DLL applies
     * them when it starts closing the non-fiscal receipt.
     */
    public static int IniciaFechamentoRecebimentoNaoFiscalMFD(String acrescimoDesconto, String tipo, String valorAcrescimo, String valorDesconto) {
        return r(IMPRESSORA.totalizar("", ""));
    }

    public static int FechaRecebimentoNaoFiscalMFD(String mensagem) {
        return r(IMPRESSORA.encerrar(mensagem));
    }

    public static int CancelaRecebimentoNaoFiscalMFD(String cpf, String nome, String endereco) {
        return r(IMPRESSORA.cancelarCNF());
    }

    public static int Sangria(String valor) {
        return r(IMPRESSORA.movimentoCaixa("Sangria", valor, ""));
    }

    public static int Suprimento(String valor, String forma) {
        return r(IMPRESSORA.movimentoCaixa("Suprimento", valor, forma));
    }

    /** Opening of the day: a suprimento of the opening float. */
    public static int AberturaDoDia(String valor, String forma) {
        return Suprimento(valor, forma);
    }

    public static int AbreRelatorioGerencialMFD(String indice) {
        return r(IMPRESSORA.abrirRG(indice));
    }

    public static int UsaRelatorioGerencialMFD(String texto) {
        boolean ok = true;
        for (String linha : texto.split("\n", -1)) {
            ok = IMPRESSORA.linha(linha);
        }
        return r(ok);
    }

    /** Closes the open report or linked receipt. */
    public static int FechaRelatorioGerencial() {
        return r(IMPRESSORA.doc.equals("CCD") ? IMPRESSORA.fecharCCD() : IMPRESSORA.fecharRG());
    }

    public static int AbreComprovanteNaoFiscalVinculado(String forma, String valor, String coo) {
        return r(IMPRESSORA.abrirCCD(forma, coo, valor));
    }

    public static int UsaComprovanteNaoFiscalVinculado(String texto) {
        return UsaRelatorioGerencialMFD(texto);
    }

    public static int FechaComprovanteNaoFiscalVinculado() {
        return r(IMPRESSORA.fecharCCD());
    }

    public static int SegundaViaNaoFiscalVinculadoMFD() {
        return r(IMPRESSORA.segundaViaCCD());
    }

    public static int EstornoNaoFiscalVinculadoMFD(String cooCCD) {
        return r(IMPRESSORA.estornarCCD(cooCCD));
    }

    // ---------------------------------------------------------------- leituras e arquivos
    public static int LeituraX() {
        return r(IMPRESSORA.leituraX());
    }

    /** Blank date/time = now; given ones must be the printer's (ddMMyy, HHmmss). */
    public static int ReducaoZ(String data, String hora) {
        if (data != null && !data.trim().isEmpty() && !data.trim().equals(IMPRESSORA.hoje().format(DATA))) {
            IMPRESSORA.erro = 67;
            return r(false);
        }
        return r(IMPRESSORA.reducaoZ());
    }

    public static int LeituraMemoriaFiscalDataMFD(String inicio, String fim, String flag) {
        return r(IMPRESSORA.leituraMF(inicio, fim, flag.equalsIgnoreCase("c")));
    }

    public static int LeituraMemoriaFiscalReducaoMFD(String inicio, String fim, String flag) {
        return r(IMPRESSORA.leituraMF(inicio, fim, flag.equalsIgnoreCase("c")));
    }

    public static int ImprimeConfiguracoesImpressora() {
        return r(IMPRESSORA.relatorioConfiguracao());
    }

    /** tipo "1" = dates (ddMMyy), "2" = COO. */
    public static int DownloadMFD(String arquivo, String tipo, String inicio, String fim, String usuario) {
        return r(IMPRESSORA.gravarArquivo(arquivo, "MFD", tipo.equals("2") ? "COO" : "DATA", inicio, fim));
    }

    /** The fiscal memory: every Redução Z. */
    public static int DownloadMF(String arquivo) {
        return r(IMPRESSORA.gravarArquivo(arquivo, "MF", "CRZ", "1", String.valueOf(Math.max(1, IMPRESSORA.crz))));
    }

    /**
     * Formats the printer's data into destino. formato: "0" espelho MFD, "1" Ato COTEPE 17/04,
     * "2" Sintegra, "3" MF; tipoDownload "D" dates, "C" COO, "Z" CRZ.
     */
    public static int FormatoDadosMFD(String origem, String destino, String formato, String tipoDownload, String inicio, String fim, String usuario) {
        String[] titulos = {"ESPELHO", "ATO_COTEPE", "SINTEGRA", "MF"};
        int f = Integer.parseInt(formato.trim());
        if (f < 0 || f >= titulos.length) {
            IMPRESSORA.erro = 194;
            return r(false);
        }
        String tipo = tipoDownload.equalsIgnoreCase("C") ? "COO" : tipoDownload.equalsIgnoreCase("Z") ? "CRZ" : "DATA";
        return r(IMPRESSORA.gravarArquivo(destino, titulos[f], tipo, inicio, fim));
    }

    /**
     * CAT 52 (SP) file of one day (dd/MM/yyyy or ddMMyyyy) from a downloaded MFD file, written
     * beside it as BEJ<serie>.<ddMMyy>.
     */
    public static int GeraRegistrosCAT52MFD(String arquivoMFD, String data) {
        File mfd = new File(arquivoMFD);
        if (!mfd.exists()) {
            IMPRESSORA.erro = 22;
            return r(false);
        }
        String dia = data.replaceAll("\\D", "");
        java.time.LocalDate d = java.time.LocalDate.parse(dia, ImpressoraFiscalMemoria.DATA);
        File destino = new File(mfd.getAbsoluteFile().getParentFile(), "BEJ" + IMPRESSORA.serie + "." + d.format(DATA));
        try (PrintWriter out = new PrintWriter(destino, "UTF-8")) {
            out.println("E01" + IMPRESSORA.serie + IMPRESSORA.marca + ";" + IMPRESSORA.modelo + ";" + d.format(ImpressoraFiscalMemoria.DATA));
            for (ImpressoraFiscalMemoria.Documento doc : IMPRESSORA.selecionar("DATA", dia, dia)) {
                out.println("E" + doc.tipo + ";" + zeros(doc.coo, 6) + ";" + doc.data.format(ImpressoraFiscalMemoria.DATA_HORA) + ";" + zeros(doc.valor, 14) + (doc.cancelado ? ";S" : ";N"));
            }
        } catch (IOException e) {
            IMPRESSORA.erro = 193;
            return r(false);
        }
        IMPRESSORA.erro = 0;
        return r(true);
    }

    /**
     * Last Redução Z, comma separated: CRZ, COO, CRO, CCF, GNF, CFC, CRZ restantes, first COO of
     * the day, movement date
     * (ddMMyy), emission (ddMMyyHHmmss), GT final, GT inicial, desc ICMS, desc ISS, canc ICMS,
     * canc ISS, acres ICMS, acres ISS, F1, I1, N1, non-fiscal total, number of rates, then one
     * "T1800=total" per rate (cents).
     */
    public static int DadosUltimaReducaoMFD(BemaString dados) {
        ImpressoraFiscalMemoria.ReducaoZ z = IMPRESSORA.ultimaReducao;
        if (z == null) {
            IMPRESSORA.erro = 22;
            dados.buffer = "";
            return r(false);
        }
        long naoFiscal = z.totaisTnf.stream().mapToLong(Long::longValue).sum();
        List<String> campos = new ArrayList<>();
        for (int v : new int[]{z.crz, z.coo, z.cro, z.ccf, z.gnf, z.cfc, z.crzRestantes, z.cooInicial}) {
            campos.add(zeros(v, 6));
        }
        campos.add(z.movimento.format(DATA));
        campos.add(z.emissao.format(DateTimeFormatter.ofPattern("ddMMyyHHmmss")));
        for (long v : new long[]{z.gtFinal, z.gtInicial, z.descICMS, z.descISS, z.cancICMS, z.cancISS, z.acresICMS, z.acresISS,
            z.outros.get("F1"), z.outros.get("I1"), z.outros.get("N1"), naoFiscal}) {
            campos.add(zeros(v, 14));
        }
        campos.add(String.valueOf(z.aliquotas.size()));
        for (int i = 0; i < z.aliquotas.size(); i++) {
            campos.add(z.aliquotas.get(i) + "=" + zeros(z.totaisAliquotas.get(i), 14));
        }
        IMPRESSORA.erro = 0;
        return texto(dados, String.join(",", campos));
    }
}
