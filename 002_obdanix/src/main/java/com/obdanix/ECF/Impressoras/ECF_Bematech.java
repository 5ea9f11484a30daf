/*
 * Adapts the Impressora operations to a Bematech fiscal printer through the static
 * bemajava.Bematech calls. Those calls fill BemaString and BemaInteger holders and return 1 on
 * success. Nearly every operation builds a two-element String array through retorno. On failure,
 * retorno asks getRetornos to turn the printer's status bytes into readable text. The port is
 * opened by the constructor and by ativar, and closed by desativar. Port, operator and XML-style
 * settings are read from and written to BemaFI32.ini through ini4j, which is reloaded on every
 * access. Fiscal coupons go through abrirCupom, venderItem, totalizarCupom, efetuarPagamento and
 * fecharCupom, and non-fiscal receipts go through the parallel CNF methods.
 */
package com.obdanix.ECF.Impressoras;

import bemajava.BemaInteger;
import bemajava.BemaString;
import bemajava.Bematech;

import com.obdanix.ECF.Ecf.EEstado;
import com.obdanix.ECF.Ecf.Impressora;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Identificacao_ecf;
import com.obdanix.ECF.model.Reducao_z;
import com.obdanix.ECF.model.Totalizador;

import org.ini4j.Ini;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Bematech printer driver over the static bemajava.Bematech calls (BemaFI32). Every String[]
 * result starts with "OK" or "ERRO". The port and options live in BemaFI32.ini, which the
 * INI methods read and write directly.
 */
public class ECF_Bematech extends Impressora {

    /**
     * Opening the serial port here lets the driver talk to the printer as soon as it is built;
     * ativar repeats the call and is the one that reports failure.
     */
    public ECF_Bematech() {
        Bematech.AbrePortaSerial();
    }

    //<editor-fold defaultstate="collapsed" desc="Recursos">
    private String[] retorno(int iRetorno) {
        // Shorthand for commands whose success carries no value; a success gives {"OK", ""}.
        return retorno(iRetorno, "");
    }

    private String[] retorno(int iRetorno, String valor) {
        // Only 1 means success; null becomes empty and the value is trimmed, so callers always get
        // a non-null second element.
        if (iRetorno == 1) {
            return new String[]{"OK", valor == null ? "" : valor.trim()};
        }
        // Any other code asks the printer for its status bytes. If they show no warning, the
        // failure is still reported as ERRO with the raw code, e.g. a return of 0 gives "Comando
        // não executado (0)"; otherwise the decoded status is returned as is.
        String[] status = getRetornos();
        return status[0].equals("OK") ? new String[]{"ERRO", "Comando não executado (" + iRetorno + ")"} : status;
    }

    private String[] texto(BemaString valor, int iRetorno) {
        // Callers write texto(v, call(v)), so the call has already filled the holder when its
        // buffer is read here.
        return retorno(iRetorno, valor.buffer);
    }

    /** "ddMMyy" + optional "HHmmss" to "dd/MM/yyyy HH:mm:ss". */
    private String dataHora(String data, String hora) {
        // Fewer than six characters, or a leading "000000", means the printer holds no date, and
        // the result is empty rather than a malformed date.
        if (data == null || data.trim().length() < 6 || data.startsWith("000000")) {
            return "";
        }
        // The two-digit year gets the "20" prefix and hora is read as HHmmss, so the result is
        // dd/MM/yyyy HH:mm:ss.
        return data.substring(0, 2) + "/" + data.substring(2, 4) + "/20" + data.substring(4, 6) + " "
                + hora.substring(0, 2) + ":" + hora.substring(2, 4) + ":" + hora.substring(4, 6);
    }

    private String centavos(String valor) {
        // Printer totals arrive as integer cents, so "12345" becomes 123.45 before
        // Util.formataNumero formats it.
        return Util.formataNumero(Double.valueOf(valor.trim()) / 100, 1, 2, false);
    }

    private String semSinal(String valor) {
        // Strips every minus sign, so a signed adjustment like "-5,00" is sent as the amount
        // "5,00" with the sign carried separately.
        return valor.replace("-", "").trim();
    }

    /** Rates as the printer lists them: "T1800;S0500". */
    private List<String> aliquotas() {
        BemaString valores = new BemaString();
        BemaString iss = new BemaString();
        List<String> lista = new ArrayList<>();
        // Both queries must succeed and the rate list must be non-empty; otherwise the list is
        // empty and venderItem then rejects every T or S rate as not programmed.
        if (Bematech.RetornoAliquotas(valores) == 1 && Bematech.VerificaIndiceAliquotasIss(iss) == 1 && !valores.buffer.trim().isEmpty()) {
            // Rates are comma separated in printer order; position i is the printer's rate index,
            // which venderItem recovers with indexOf.
            String[] v = valores.buffer.split(",");
            for (int i = 0; i < v.length; i++) {
                // A rate is marked ISS when its two-digit position appears in the ISS index list.
                // Example: values "1800,0500" with an ISS list containing "02" give ["T1800",
                // "S0500"].
                lista.add((iss.buffer.contains(String.format("%02d", i + 1)) ? "S" : "T") + v[i].trim());
            }
        }
        return lista;
    }

    private Ini iniBemaFI() throws Exception {
        // The ini is reloaded from disk on every call, so reads see changes made elsewhere and
        // each write stores the whole file.
        return new Ini(new File(ControllerUtils.getDirFileINIBematech()));
    }
    //</editor-fold>

    @Override
    public void ativar() throws Exception {
        // Failure here is an exception rather than a String[] result, so activation stops the
        // caller.
        if (Bematech.AbrePortaSerial() != 1) {
            throw new Exception("Não foi possível abrir a porta da impressora Bematech.");
        }
    }

    @Override
    public void conectar(String porta, int velocidade, int modelo) throws Exception {
        // Checks that the printer answers on the port already opened; if it does not, an exception
        // ends the connection attempt.
        if (Bematech.VerificaImpressoraLigada() != 1) {
            throw new Exception("Verifique se as configuraçoes estão corretas e se está ativo no sistema.");
        }
    }

    @Override
    public void desativar() {
        // Releases the port opened by the constructor or ativar.
        Bematech.FechaPortaSerial();
    }

    @Override
    protected String[] abrirGaveta() {
        return retorno(Bematech.AcionaGaveta());
    }

    @Override
    protected String[] cortarPapel() {
        return retorno(Bematech.AcionaGuilhotinaMFD(1));
    }

    @Override
    protected String[] getDataHora() {
        BemaString data = new BemaString();
        BemaString hora = new BemaString();
        // Java evaluates arguments left to right, so the call fills both holders before dataHora
        // reads them; a zero printer date gives an OK with an empty value.
        return retorno(Bematech.DataHoraImpressora(data, hora), dataHora(data.buffer, hora.buffer));
    }

    @Override
    protected String[] getDataHoraAtualizacaoSB() {
        BemaString usuario = new BemaString();
        BemaString sb = new BemaString();
        BemaString mf = new BemaString();
        // One call fills three holders; the user-recording stamp is in usuario, as ddMMyy followed
        // by HHmmss.
        int r = Bematech.DataHoraGravacaoUsuarioSWBasicoMFD(usuario, sb, mf);
        // A successful call with fewer than six characters goes through retorno(1) and so yields
        // {"OK", ""} instead of a date.
        if (r != 1 || usuario.buffer.length() < 6) {
            return retorno(r);
        }
        // The first six characters are the date and the rest is the time, both passed to dataHora.
        return retorno(r, dataHora(usuario.buffer, usuario.buffer.substring(6)));
    }

    @Override
    protected String[] getDataHoraSB() {
        BemaString usuario = new BemaString();
        BemaString sb = new BemaString();
        BemaString mf = new BemaString();
        // Same call as getDataHoraAtualizacaoSB, but the sb holder is read instead of usuario.
        int r = Bematech.DataHoraGravacaoUsuarioSWBasicoMFD(usuario, sb, mf);
        if (r != 1 || sb.buffer.length() < 6) {
            return retorno(r);
        }
        return retorno(r, dataHora(sb.buffer, sb.buffer.substring(6)));
    }

    @Override
    protected String[] getVersao() {
        BemaString v = new BemaString();
        return texto(v, Bematech.VersaoFirmwareMFD(v));
    }

    @Override
    protected String[] getNumECF() {
        BemaString v = new BemaString();
        return texto(v, Bematech.NumeroCaixa(v));
    }

    @Override
    protected String[] getNumCCF() {
        BemaString v = new BemaString();
        return texto(v, Bematech.ContadorCupomFiscalMFD(v));
    }

    @Override
    protected String[] getNumCupom() {
        BemaString v = new BemaString();
        return texto(v, Bematech.NumeroCupom(v));
    }

    @Override
    protected String[] getNumItem() {
        BemaString v = new BemaString();
        return texto(v, Bematech.UltimoItemVendido(v));
    }

    @Override
    protected String[] getNumSerie() {
        BemaString v = new BemaString();
        return texto(v, Bematech.NumeroSerieMFD(v));
    }

    @Override
    protected String[] getNumGT() {
        BemaString v = new BemaString();
        // On success the cents are converted to a decimal amount by centavos.
        if (Bematech.GrandeTotal(v) == 1) {
            return new String[]{"OK", centavos(v.buffer)};
        }
        // This failure path does not consult getRetornos; callers get a zero string as the second
        // element instead of a status message.
        return new String[]{"ERRO", "000000000000000000"};
    }

    @Override
    protected String[] getNumBruto() {
        BemaString v = new BemaString();
        int r = Bematech.VendaBruta(v);
        // On failure the decoded printer status is returned directly, without retorno's fallback
        // to a generic error.
        return r == 1 ? new String[]{"OK", centavos(v.buffer)} : getRetornos();
    }

    @Override
    protected String[] getNumGNF() {
        BemaString v = new BemaString();
        return texto(v, Bematech.NumeroOperacoesNaoFiscais(v));
    }

    @Override
    protected String[] getNumGRG() {
        BemaString v = new BemaString();
        return texto(v, Bematech.ContadorRelatoriosGerenciaisMFD(v));
    }

    @Override
    protected String[] getNumCDC() {
        BemaString v = new BemaString();
        return texto(v, Bematech.ContadorComprovantesCreditoMFD(v));
    }

    @Override
    protected String[] getNumCRO() {
        BemaString v = new BemaString();
        return texto(v, Bematech.NumeroIntervencoes(v));
    }

    @Override
    protected String[] getNumCRZ() {
        BemaString v = new BemaString();
        return texto(v, Bematech.NumeroReducoes(v));
    }

    /**
     * The report is opened by its position, found by name in the printer's list.
     */
    @Override
    protected String[] abrirRelGerencial(String nomeRelatorio) {
        // The list is made of "NAME=counter;" entries in printer position order, as built by
        // listaRelGerenciais.
        String[] lista = listaRelGerenciais();
        if (lista[0].equals("OK")) {
            String[] relatorios = lista[1].split(";");
            for (int i = 0; i < relatorios.length; i++) {
                // Names are compared after trimming and ignoring case, and only the part before
                // "=" counts, so the counter never affects the match.
                if (relatorios[i].split("=")[0].trim().equalsIgnoreCase(nomeRelatorio.trim())) {
                    // The position is sent as two digits: the third entry opens report "03".
                    return retorno(Bematech.AbreRelatorioGerencialMFD(String.format("%02d", i + 1)));
                }
            }
        }
        // Reached both when the listing fails and when no name matches.
        return new String[]{"ERRO", "Relatório gerencial " + nomeRelatorio + " não programado"};
    }

    @Override
    protected String[] linhaRelatorio(String texto) {
        int r = 1;
        // Pipes separate lines and each line is its own printer call; an empty text still sends
        // one empty line, because split returns a single empty element.
        for (String linha : texto.split("\\|")) {
            // Every "N>" in a line is rewritten as "b>" before it is sent.
            r = Bematech.UsaRelatorioGerencialMFD(linha.replaceAll("N>", "b>"));
        }
        // r holds the result of the last line sent.
        return retorno(r);
    }

    /** params: forma, valor, COO. */
    @Override
    protected String[] abrirCupomVinculado(String[] params) {
        // params must hold three entries.
        return retorno(Bematech.AbreComprovanteNaoFiscalVinculado(params[0], params[1], params[2]));
    }

    @Override
    protected String[] linhaCupomVinculado(String texto) {
        // Pipes become newlines and the whole text goes in one call, unlike linhaRelatorio, which
        // sends each line separately.
        return retorno(Bematech.UsaComprovanteNaoFiscalVinculado(texto.replaceAll("\\|", "\n")));
    }

    @Override
    protected String[] fechaCupomVinculado() {
        return retorno(Bematech.FechaComprovanteNaoFiscalVinculado());
    }

    @Override
    protected String[] fecharRelatorio() {
        return retorno(Bematech.FechaRelatorioGerencial());
    }

    @Override
    protected String[] pularLinhas(Integer linhas) {
        int r = 1;
        // Each step sends one empty report line; zero or a negative count returns {"OK", ""}
        // without any printer call.
        for (int i = 0; i < linhas; i++) {
            r = Bematech.UsaRelatorioGerencialMFD("");
        }
        return retorno(r);
    }

    /** One element opens without consumer; otherwise CPF, name and address. */
    @Override
    protected String[] abrirCupom(String[] params) {
        // A single element means no consumer; any other length must supply at least three entries.
        if (params.length == 1) {
            return retorno(Bematech.AbreCupomMFD("", "", ""));
        }
        return retorno(Bematech.AbreCupomMFD(params[0], params[1], params[2]));
    }

    /**
     * Same parameters as Daruma: rate (T1800, S0500, F1, I1, N1), quantity, unit value, discount
     * type (D$, D% or blank), discount, code, unit, description.
     */
    @Override
    protected String[] venderItem(String[] parametros) {
        // Decimal separators are removed and the case is normalised, so "t18,00" becomes "T1800".
        String aliq = parametros[0].replace(".", "").replace(",", "").trim().toUpperCase();
        String codigoBema;
        if (aliq.startsWith("F") || aliq.startsWith("I") || aliq.startsWith("N")) {
            codigoBema = aliq.substring(0, 1) + aliq.substring(0, 1);
        } else {
            // A bare number is treated as an ICMS rate, so "1800" is looked up as "T1800". List
            // position 0 becomes code "01".
            int indice = aliquotas().indexOf(aliq.startsWith("T") || aliq.startsWith("S") ? aliq : "T" + aliq);
            if (indice < 0) {
                return new String[]{"ERRO", "Alíquota " + parametros[0] + " não programada"};
            }
            codigoBema = String.format("%02d", indice + 1);
        }
        // Any type starting with "A" is refused here, before the printer is called.
        String tipo = parametros[3].trim();
        if (tipo.startsWith("A")) {
            return new String[]{"ERRO", "Acréscimo em item não suportado"};
        }
        // The discount kind is "%" when the type contains a percent sign and "$" otherwise; a
        // blank type sends a zero discount and ignores parametros[4].
        int r = Bematech.VendeItem(parametros[5], parametros[7], codigoBema, "F", parametros[1], 2, parametros[2],
                tipo.contains("%") ? "%" : "$", tipo.isEmpty() ? "0" : parametros[4]);
        BemaString item = new BemaString();
        // The last item number is read after every sale attempt, whatever its result.
        Bematech.UltimoItemVendido(item);
        // On success the item number sits at index 2 and the other slots are empty;
        // ultimoItemVendido reads the same counter.
        return r == 1 ? new String[]{"OK", "", item.buffer, "", "", ""} : getRetornos();
    }

    /** Blank = no adjustment; a '-' = discount, otherwise surcharge. */
    @Override
    protected String[] totalizarCupom(String valor) {
        if (valor.trim().isEmpty()) {
            // No adjustment is sent as a surcharge of zero.
            return retorno(Bematech.IniciaFechamentoCupom("A", "$", "0,00"));
        }
        // Example: "-2,50" sends a discount "D" of "2,50", while "2,50" sends a surcharge "A".
        return retorno(Bematech.IniciaFechamentoCupom(valor.contains("-") ? "D" : "A", "$", semSinal(valor)));
    }

    /** params: forma, valor. */
    @Override
    protected String[] efetuarPagamento(String[] params) {
        // Fewer than two entries is rejected locally, without a printer call.
        if (params.length < 2) {
            return new String[]{"ERRO", "Forma e valor do pagamento são obrigatórios"};
        }
        return retorno(Bematech.EfetuaFormaPagamento(params[0], params[1]));
    }

    @Override
    protected String[] fecharCupom(String[] parametros) {
        return retorno(Bematech.TerminaFechamentoCupom(parametros[0]));
    }

    @Override
    protected String[] sangria(String[] parametros) {
        return retorno(Bematech.Sangria(parametros[0]));
    }

    @Override
    protected String[] suprimento(String[] param) {
        // param[1] is the operator's text (Daruma prints it); Bematech takes the payment form, always cash here.
        return retorno(Bematech.Suprimento(param[0], "Dinheiro"));
    }

    @Override
    protected String[] leituraX() {
        return retorno(Bematech.LeituraX());
    }

    /** param: date ddMMyyyy (or blank) and time HHmmss. */
    @Override
    protected String[] reducaoZ(String[] param) {
        // An eight-character ddMMyyyy date loses its century digits: positions 0-3 and 6-7 give
        // ddMMyy. Any other length, including blank, is passed as given.
        String data = param[0].trim().length() == 8 ? param[0].substring(0, 4) + param[0].substring(6, 8) : param[0];
        return retorno(Bematech.ReducaoZ(data, param[1]));
    }

    @Override
    public Reducao_z getDadosZ() {
        BemaString dados = new BemaString();
        // A failed read gives null rather than an error array, as does any parse failure below.
        if (Bematech.DadosUltimaReducaoMFD(dados) != 1) {
            return null;
        }
        try {
            // The record is comma separated: fields 0 to 11 hold counters, dates and grand totals,
            // 12 to 21 the ten fixed totals, 22 the number of rates, and 23 onwards one
            // "name=cents" entry per rate.
            String[] d = dados.buffer.split(",");
            Reducao_z z = new Reducao_z();
            z.setCrz(d[0]);
            z.setCoo(d[1]);
            // The same COO field fills both the COO and the final COO.
            z.setCoo_final(d[1]);
            z.setCro(d[2]);
            z.setCcf(d[3]);
            z.setGnf(d[4]);
            z.setCfc(d[5]);
            z.setCrz_restantes(d[6]);
            z.setCoo_inicial(d[7]);
            // The movement date is ddMMyy and the emission stamp ddMMyyHHmmss; a malformed value
            // throws ParseException and ends in the catch.
            z.setDt_movimento(new SimpleDateFormat("ddMMyy").parse(d[8]));
            z.setDt_emissao(new SimpleDateFormat("ddMMyyHHmmss").parse(d[9]));
            // Amounts come in cents; movePointLeft(2) turns "150000" into 1500.00 without
            // rounding.
            BigDecimal gtFim = new BigDecimal(d[10]).movePointLeft(2);
            BigDecimal gtIni = new BigDecimal(d[11]).movePointLeft(2);
            z.setGrande_total(gtFim);
            z.setGrande_total_inicial(gtIni);
            // Gross sales are the difference of the grand totals: a final 1500.00 minus an initial
            // 1000.00 gives 500.00.
            z.setVenda_bruta(gtFim.subtract(gtIni));
            String[] extras = {"DescICMS", "DescISS", "CancICMS", "CancISS", "AcresICMS", "AcresISS", "F1", "I1", "N1", "OPNF"};
            int quantidade = Integer.parseInt(d[22]);
            for (int i = 0; i < quantidade; i++) {
                String[] aliq = d[23 + i].split("=");
                BigDecimal total = new BigDecimal(aliq[1]).movePointLeft(2);
                // Rates with a zero total are left out, but the code still comes from the rate's
                // position: the third rate becomes "03" plus its name.
                if (total.signum() > 0) {
                    z.getTotalizadores().add(new Totalizador(String.format("%02d", i + 1) + aliq[0], total));
                }
            }
            for (int i = 0; i < extras.length; i++) {
                // The ten fixed totals are always added, even when zero, in extras order, each
                // read from field 12 plus its index.
                z.getTotalizadores().add(new Totalizador(extras[i], new BigDecimal(d[12 + i]).movePointLeft(2)));
            }
            return z;
        } catch (Exception e) {
            LogUtils.error(e);
            return null;
        }
    }

    /** params: "LMFC"/"LMFS" (complete/simplified), "DATAM" or reductions, start, end. */
    @Override
    protected String[] getLMF(String[] params) {
        // Any first value other than "LMFC" selects the simplified reading.
        String flag = params[0].equals("LMFC") ? "c" : "s";
        // "DATAM", in any case, chooses a date range; any other value treats start and end as
        // reduction numbers.
        if (params[1].equalsIgnoreCase("DATAM")) {
            return retorno(Bematech.LeituraMemoriaFiscalDataMFD(params[2], params[3], flag));
        }
        return retorno(Bematech.LeituraMemoriaFiscalReducaoMFD(params[2], params[3], flag));
    }

    /** param: interval type (DATAM/COO/CRZ), start, end; the fiscal memory goes to MF.txt. */
    @Override
    protected String[] getArqMF(String[] param) {
        return retorno(Bematech.DownloadMF("MF.txt"));
    }

    @Override
    protected String[] getArqMFD(String[] param) {
        // "COO" selects type "2" and anything else "1", the same codes downloadMFD takes; start
        // and end are passed unchanged.
        return retorno(Bematech.DownloadMFD("MFD.txt", param[0].equalsIgnoreCase("COO") ? "2" : "1", param[1], param[2], "1"));
    }

    /** Reads the port from BemaFI32.ini [Sistema] Porta. */
    @Override
    protected String[] getPorta() {
        String[] porta = getInformacaoINI(new String[]{"Sistema", "Porta"});
        // Any failure, including a missing key, is collapsed to an empty ERRO.
        return porta[0].equals("OK") ? porta : new String[]{"ERRO", ""};
    }

    @Override
    protected String[] verificaRedZPendente() {
        BemaInteger flag = new BemaInteger();
        if (Bematech.FlagsFiscais(flag) != 1) {
            return new String[]{"ERRO", ""};
        }
        // Bit 64 of the fiscal flags is read as a pending reduction, the same bit getEstadoECF
        // ranks first; the answer is "1" or "0".
        return new String[]{"OK", (flag.number & 64) != 0 ? "1" : "0"};
    }

    /** ST1/ST2 bits of the last command as text; ST3 is the printer's error number. */
    @Override
    protected String[] getRetornos() {
        BemaInteger ack = new BemaInteger();
        BemaInteger st1 = new BemaInteger();
        BemaInteger st2 = new BemaInteger();
        BemaInteger st3 = new BemaInteger();
        // The call's own result only says whether the status could be read; if it could not, the
        // error concerns communication.
        if (Bematech.RetornoImpressoraMFD(ack, st1, st2, st3) != 1) {
            return new String[]{"ERRO", "Erro de comunicação com a impressora"};
        }
        // Both status bytes clear means no warning, which retorno turns into its generic error
        // carrying the command's code.
        if (st1.number == 0 && st2.number == 0) {
            return new String[]{"OK", "Sem Aviso."};
        }
        List<String> erros = new ArrayList<>();
        String[] textosSt1 = {"Número de parâmetros inválido", "Cupom fiscal aberto", "Comando inexistente", "Comando não iniciado com ESC",
            "Impressora em erro", "Erro no relógio", "Pouco papel", "Fim de papel"};
        String[] textosSt2 = {"Comando não executado", "CNPJ/IE do proprietário não programados", "Cancelamento não permitido",
            "Capacidade de alíquotas esgotada", "Alíquota não programada", "Erro na memória RAM", "Memória fiscal lotada", "Tipo de parâmetro inválido"};
        // Bit i of ST1 maps to textosSt1[i] and bit i of ST2 to textosSt2[i], checked together per
        // bit from bit 0. Example: ST1 = 192 with ST2 = 0 sets bits 6 and 7 and yields "Pouco
        // papel, Fim de papel".
        for (int i = 0; i < 8; i++) {
            if ((st1.number & (1 << i)) != 0) {
                erros.add(textosSt1[i]);
            }
            if ((st2.number & (1 << i)) != 0) {
                erros.add(textosSt2[i]);
            }
        }
        // ST3 is appended in parentheses so the printer's own error number stays visible.
        return new String[]{"ERRO", String.join(", ", erros) + " (" + st3.number + ")"};
    }

    @Override
    protected String[] cancelarCupom() {
        return retorno(Bematech.CancelaCupom());
    }

    @Override
    protected String[] cancelarItemAleatorio(String item) {
        // The item number is passed as text.
        return retorno(Bematech.CancelaItemGenerico(item));
    }

    /** The printer cancels whole items only. */
    @Override
    protected String[] cancelaItemParcial(String[] param) {
        // Always refuses, without calling the printer.
        return new String[]{"ERRO", "Cancelamento parcial de item não suportado pela Bematech"};
    }

    @Override
    protected String[] cancelaUltimoItem(String valor) {
        return retorno(Bematech.CancelaItemAnterior());
    }

    @Override
    protected String[] retornaAliquotas() {
        // Entries are joined with ";", so an empty list gives {"OK", ""}.
        return new String[]{"OK", String.join(";", aliquotas())};
    }

    /** "T1800" / "S0500" → rate and link (0 ICMS, 1 ISS). */
    @Override
    protected String[] cadastraAliquota(String valor) {
        String v = valor.trim().toUpperCase();
        // Every non-digit is removed, so "S05,00" sends "0500" with link 1; anything not starting
        // with "S" is linked as ICMS (0).
        return retorno(Bematech.ProgramaAliquota(v.replaceAll("\\D", ""), v.startsWith("S") ? 1 : 0));
    }

    @Override
    protected String[] listaFormasPgto() {
        BemaString v = new BemaString();
        int r = Bematech.VerificaFormasPagamento(v);
        // Commas become semicolons, so callers split on ";" as they do with the other lists.
        return retorno(r, v.buffer.replace(",", ";"));
    }

    @Override
    protected String[] cadastraFormaPgto(String valor) {
        return retorno(Bematech.ProgramaFormaPagamentoMFD(valor, "0"));
    }

    @Override
    protected String[] listaTotalizadoresNF() {
        BemaString v = new BemaString();
        int r = Bematech.VerificaTotalizadoresNaoFiscais(v);
        return retorno(r, v.buffer.replace(",", ";"));
    }

    /** Registers param[1] in the next free position. */
    @Override
    protected String[] cadastraTotalizadorNF(String[] param) {
        String[] lista = listaTotalizadoresNF();
        // The next position is one past the current count: an empty list gives 1 and "A;B" gives
        // 3.
        int proximo = lista[1].trim().isEmpty() ? 1 : lista[1].split(";").length + 1;
        return retorno(Bematech.NomeiaTotalizadorNaoSujeitoIcms(proximo, param[1]));
    }

    /** The Daruma information numbers that have a Bematech counterpart. */
    @Override
    protected String[] getInformacao(String indice) {
        // The index is trimmed; only the listed numbers are handled, and any other value answers
        // "Índice inválido".
        switch (indice.trim()) {
            case "1":
                return getNumGT();
            case "26":
                return getNumCupom();
            case "30":
                return getNumCCF();
            case "78":
                return getNumSerie();
            case "80":
                return getMarca();
            case "81":
                return getModeloECF();
            case "107":
                return getNumECF();
            default:
                return new String[]{"ERRO", "Índice inválido"};
        }
    }

    /** param: interval type, start, end. */
    @Override
    protected String[] espelhoMFD(String[] param) {
        // Writes the mirror in format "0" to ESPELHO.txt, with the interval type translated by
        // tipoDownload.
        return retorno(Bematech.FormatoDadosMFD("", "ESPELHO.txt", "0", tipoDownload(param[0]), param[1], param[2], "1"));
    }

    /** param: report (ESPELHO, MFD/ATO, SINTEGRA, MF), interval type, start, end. */
    @Override
    protected String[] relatorioFiscais(String[] param) {
        // ESPELHO maps to "0", SINTEGRA to "2", MF to "3", and anything else, such as MFD or ATO,
        // to "1". The file is named after the upper-cased report, so "mf" writes MF.txt.
        String formato = param[0].equalsIgnoreCase("ESPELHO") ? "0" : param[0].equalsIgnoreCase("SINTEGRA") ? "2" : param[0].equalsIgnoreCase("MF") ? "3" : "1";
        return retorno(Bematech.FormatoDadosMFD("", param[0].toUpperCase() + ".txt", formato, tipoDownload(param[1]), param[2], param[3], "1"));
    }

    private String tipoDownload(String tipo) {
        // DATAM and any unrecognised value fall through to "D".
        return tipo.equalsIgnoreCase("COO") ? "C" : tipo.equalsIgnoreCase("CRZ") ? "Z" : "D";
    }

    @Override
    protected String[] verificaDiferencaHoraPCeImpressora() {
        String[] dataHora = getDataHora();
        if (!dataHora[0].equals("OK")) {
            return dataHora;
        }
        // The result is positive when the printer is ahead of the PC; integer division drops the
        // fraction, so 90.9 seconds ahead gives "[90]".
        long segundos = (Util.getDataHora(dataHora[1]).getTime() - new Date().getTime()) / 1000;
        return new String[]{"OK", "[" + segundos + "]"};
    }

    /** Empty parameter: current state, "Ativo" or "Desativado". */
    @Override
    protected String[] horarioVerao(String parametro) {
        BemaInteger flag = new BemaInteger();
        // A failed read answers ERRO with "Desativado" as its value; bit 4 of the flags marks the
        // active state.
        if (Bematech.FlagsFiscais(flag) != 1) {
            return new String[]{"ERRO", "Desativado"};
        }
        return new String[]{"OK", (flag.number & 4) != 0 ? "Ativo" : "Desativado"};
    }

    /** Bematech keeps its settings in BemaFI32.ini, so the XML calls go to the ini. */
    @Override
    protected String[] retornaInformacaoXML(String[] parametro) {
        return getInformacaoINI(parametro);
    }

    @Override
    protected String[] alteraInformacaoXML(String[] parametro) {
        return setInformacaoINI(parametro);
    }

    @Override
    protected String[] getStatusGaveta() {
        BemaInteger estado = new BemaInteger();
        // The drawer state is returned as a number in text; its meaning is the library's.
        return retorno(Bematech.VerificaEstadoGaveta(estado), String.valueOf(estado.number));
    }

    @Override
    public Identificacao_ecf getDadosECF() {
        Identificacao_ecf ident = new Identificacao_ecf();
        String[] numero = getNumECF();
        // The number is parsed only on success, since error text would make Integer.parseInt
        // throw.
        if (numero[0].equals("OK")) {
            ident.setNumero_ecf(Integer.parseInt(numero[1]));
        }
        ident.setModelo(getModeloECF()[1]);
        ident.setSerie_ecf(getNumSerie()[1]);
        ident.setMarca(getMarca()[1]);
        ident.setVersao_sb(getVersao()[1]);
        // The installation date is the user-recording stamp from getDataHoraAtualizacaoSB, parsed
        // back into a date by Util.getDataHora.
        ident.setDt_instalacao_sb(Util.getDataHora(getDataHoraAtualizacaoSB()[1]));
        return ident;
    }

    /** parametro: section, key. */
    @Override
    protected String[] getInformacaoINI(String[] parametro) {
        try {
            // A missing section or key gives null from ini4j, and so ERRO with an empty message.
            String valor = iniBemaFI().get(parametro[0], parametro[1]);
            return valor == null ? new String[]{"ERRO", ""} : new String[]{"OK", valor.trim()};
        } catch (Exception e) {
            LogUtils.error(e);
            return new String[]{"ERRO", e.getMessage()};
        }
    }

    /** parametro: section, key, value. */
    @Override
    protected String[] setInformacaoINI(String[] parametro) {
        try {
            Ini ini = iniBemaFI();
            // put creates the section or key when absent, and store writes the file back to where
            // it was loaded.
            ini.put(parametro[0], parametro[1], parametro[2]);
            ini.store();
            return new String[]{"OK", parametro[2]};
        } catch (Exception e) {
            LogUtils.error(e);
            return new String[]{"ERRO", e.getMessage()};
        }
    }

    @Override
    protected String[] getNumLoja() {
        BemaString v = new BemaString();
        return texto(v, Bematech.NumeroLoja(v));
    }

    @Override
    protected String[] getNumOperador() {
        // The operator number lives in the ini, not on the printer; identificaOperadorECF writes
        // the same key.
        return getInformacaoINI(new String[]{"Sistema", "Operador"});
    }

    /** The operator is kept in BemaFI32.ini [Sistema] Operador. */
    @Override
    protected String[] identificaOperadorECF(String parametro) {
        return setInformacaoINI(new String[]{"Sistema", "Operador", parametro});
    }

    @Override
    protected String[] getDataMovimento() {
        BemaString data = new BemaString();
        // The movement date has no time, so "000000" gives 00:00:00; a zero date yields an empty
        // value.
        return retorno(Bematech.DataMovimento(data), dataHora(data.buffer, "000000"));
    }

    @Override
    protected String[] alteraHorarioVerao() {
        return retorno(Bematech.ProgramaHorarioVerao());
    }

    /** parametros: opening value, payment form. */
    @Override
    protected String[] abrirDia(String[] parametros) {
        // Without a second entry, the payment form defaults to "Dinheiro".
        return retorno(Bematech.AberturaDoDia(parametros[0], parametros.length > 1 ? parametros[1] : "Dinheiro"));
    }

    @Override
    protected String[] getModeloECF() {
        BemaString marca = new BemaString();
        BemaString modelo = new BemaString();
        BemaString tipo = new BemaString();
        // Same call as getMarca, but this one returns the model holder.
        return texto(modelo, Bematech.MarcaModeloTipoImpressoraMFD(marca, modelo, tipo));
    }

    /**
     * Switched off reports Livre, like Daruma. Otherwise the fiscal flags decide: pending
     * reduction, blocked day, open coupon (paying once closing started), open report.
     */
    @Override
    protected String[] getEstadoECF() {
        // A switched-off printer answers Desligada with the state Livre, so callers always get two
        // names.
        if (Bematech.VerificaImpressoraLigada() != 1) {
            return new String[]{EEstado.Desligada.name(), EEstado.Livre.name()};
        }
        BemaInteger flag = new BemaInteger();
        Bematech.FlagsFiscais(flag);
        EEstado estado;
        // The checks run in priority order: pending reduction (64), blocked (8), open coupon (1),
        // report (16), and the first bit set wins. Example: flags 3 give Pagando, while flags 65
        // still give ReducaoPendente.
        if ((flag.number & 64) != 0) {
            estado = EEstado.ReducaoPendente;
        } else if ((flag.number & 8) != 0) {
            estado = EEstado.ECFBloqueada;
        } else if ((flag.number & 1) != 0) {
            // With the coupon open, bit 2 marks that closing has started, which is reported as
            // paying.
            estado = (flag.number & 2) != 0 ? EEstado.Pagando : EEstado.CupomAberto;
        } else if ((flag.number & 16) != 0) {
            estado = EEstado.EmitindoRelatorio;
        } else {
            estado = EEstado.Livre;
        }
        return new String[]{EEstado.Ligada.name(), estado.name()};
    }

    @Override
    protected String[] getIE() {
        BemaString cnpj = new BemaString();
        BemaString ie = new BemaString();
        // Both holders are filled, but only the IE is returned.
        return texto(ie, Bematech.CGC_IE(cnpj, ie));
    }

    @Override
    protected String[] imprimeConfigECF() {
        return retorno(Bematech.ImprimeConfiguracoesImpressora());
    }

    /** "NOME=contador;" per report, as Daruma. */
    @Override
    protected String[] listaRelGerenciais() {
        BemaString v = new BemaString();
        int r = Bematech.VerificaRelatorioGerencialMFD(v);
        StringBuilder texto = new StringBuilder();
        // An empty buffer gives {"OK", ""} on success, which cadastraRelGerencial reads as no
        // reports.
        if (!v.buffer.trim().isEmpty()) {
            for (String registro : v.buffer.split(",")) {
                // Each record holds the counter in characters 2 to 5 and the name from character 6
                // on; the output is "NAME=cccc;", whose trailing semicolon split later drops.
                texto.append(registro.substring(6).trim()).append("=").append(registro, 2, 6).append(";");
            }
        }
        return retorno(r, texto.toString());
    }

    /** Registers parametro[1] in the next free position. */
    @Override
    protected String[] cadastraRelGerencial(String[] parametro) {
        String[] lista = listaRelGerenciais();
        // The next position is worked out as in cadastraTotalizadorNF and formatted as two digits,
        // so two existing reports give "03".
        int proximo = lista[1].trim().isEmpty() ? 1 : lista[1].split(";").length + 1;
        return retorno(Bematech.NomeiaRelatorioGerencialMFD(String.format("%02d", proximo), parametro[1]));
    }

    @Override
    protected String[] getUltimoCOO() {
        return getNumCupom();
    }

    /** parametros: report, interval type, start, end, MF file, MFD file, output. */
    @Override
    protected String[] geraRelatorioFiscalMF_MFD_binario(String[] parametros) {
        // Only the first four entries are passed on; relatorioFiscais chooses the format and the
        // file name.
        return relatorioFiscais(new String[]{parametros[0], parametros[1], parametros[2], parametros[3]});
    }

    @Override
    protected String[] getMarca() {
        BemaString marca = new BemaString();
        BemaString modelo = new BemaString();
        BemaString tipo = new BemaString();
        return texto(marca, Bematech.MarcaModeloTipoImpressoraMFD(marca, modelo, tipo));
    }

    @Override
    protected String[] getNumSeqECF() {
        return getNumECF();
    }

    /** parametros: interval type, start, end (Ato COTEPE 17/04). */
    @Override
    protected String[] geraAtoCotepe(String[] parametros) {
        // Uses format "1", the same code relatorioFiscais gives for MFD or ATO, but with its own
        // file name.
        return retorno(Bematech.FormatoDadosMFD("", "ATO_COTEPE.txt", "1", tipoDownload(parametros[0]), parametros[1], parametros[2], "1"));
    }

    @Override
    protected String[] getUltimoGRG() {
        return getNumGRG();
    }

    @Override
    protected String[] getUltimoGNF() {
        return getNumGNF();
    }

    @Override
    protected String[] getDataUltMovimento() {
        return getDataMovimento();
    }

    @Override
    protected String[] getUltimoCER() {
        // The CER counter is read from the management report counter.
        return getNumGRG();
    }

    @Override
    protected String ultimoItemVendido() {
        // Returns only the value element of getNumItem.
        return getNumItem()[1];
    }

    /** param: [3] interval type, [4] start, [5] end; the file goes to the folder of the reports, as Daruma's. */
    @Override
    protected String[] gerarSintegra(String[] param) {
        // The interval comes from entries 3 to 5, and the file goes under
        // ControllerUtils.dirAutenticados.
        return retorno(Bematech.FormatoDadosMFD("", ControllerUtils.dirAutenticados + "SINTEGRA.txt", "2", tipoDownload(param[3]), param[4], param[5], "1"));
    }

    @Override
    protected String[] abrirCNF(String[] param) {
        // An empty first entry opens without consumer; otherwise three entries are needed.
        if (param[0].isEmpty()) {
            return retorno(Bematech.AbreRecebimentoNaoFiscalMFD("", "", ""));
        }
        return retorno(Bematech.AbreRecebimentoNaoFiscalMFD(param[0], param[1], param[2]));
    }

    /** param: totalizer index, value. */
    @Override
    protected String[] lancarCNF(String[] param) {
        return retorno(Bematech.EfetuaRecebimentoNaoFiscalMFD(Util.formataNumero(param[0], 2, 0, false), param[1]));
    }

    @Override
    protected String[] totalizarCNF() {
        // Closing starts with a zero surcharge and a zero discount.
        return retorno(Bematech.IniciaFechamentoRecebimentoNaoFiscalMFD("A", "$", "0", "0"));
    }

    @Override
    protected String[] pagarCNF(String[] param) {
        // Same payment call as efetuarPagamento, but without its length check.
        return retorno(Bematech.EfetuaFormaPagamento(param[0], param[1]));
    }

    @Override
    protected String[] encerrarCNF(String[] param) {
        return retorno(Bematech.FechaRecebimentoNaoFiscalMFD(param[0]));
    }

    @Override
    protected String[] cancelarCNF(String[] param) {
        return retorno(Bematech.CancelaRecebimentoNaoFiscalMFD("", "", ""));
    }

    @Override
    protected String[] segundaViaCupomVinculado() {
        return retorno(Bematech.SegundaViaNaoFiscalVinculadoMFD());
    }

    @Override
    protected String[] estornarDocumentosCDCTEF(String forma, String valor, String cooCupom, String cooCDC) {
        return retorno(Bematech.EstornoNaoFiscalVinculadoMFD(cooCDC));
    }

    @Override
    protected String[] linhaCupomVinculadoTEF(String texto) {
        // Unlike linhaCupomVinculado, pipes are not converted, so the text is sent as given.
        return retorno(Bematech.UsaComprovanteNaoFiscalVinculado(texto));
    }

    @Override
    protected Boolean FimPapel() {
        BemaInteger ack = new BemaInteger();
        BemaInteger st1 = new BemaInteger();
        BemaInteger st2 = new BemaInteger();
        Bematech.RetornoImpressora(ack, st1, st2);
        // Bit 128 of ST1 matches the last ST1 text in getRetornos, "Fim de papel".
        return (st1.number & 128) != 0;
    }

    /** parametros: downloaded MFD file, day (dd/MM/yyyy). */
    @Override
    protected String[] gerarCat52(String[] parametros) {
        return retorno(Bematech.GeraRegistrosCAT52MFD(parametros[0], parametros[1]));
    }

    /** params: file, type ("1" dates, "2" COO), start, end (dates ddMMyyyy). */
    @Override
    protected String[] downloadMFD(String[] params) {
        String inicio = params[2], fim = params[3];
        // Only date ranges ("1") of eight characters are shortened: ddMMyyyy keeps positions 0-3
        // and 6-7 and becomes ddMMyy, while COO ranges pass unchanged.
        if (params[1].equals("1") && inicio.length() == 8) {
            inicio = inicio.substring(0, 4) + inicio.substring(6);
            fim = fim.substring(0, 4) + fim.substring(6);
        }
        return retorno(Bematech.DownloadMFD(params[0], params[1], inicio, fim, "1"));
    }

    @Override
    protected String[] getDataUltRZ() {
        BemaString data = new BemaString();
        BemaString hora = new BemaString();
        // Same shape as getDataHora, applied to the date and time of the last reduction.
        return retorno(Bematech.DataHoraReducao(data, hora), dataHora(data.buffer, hora.buffer));
    }
}
