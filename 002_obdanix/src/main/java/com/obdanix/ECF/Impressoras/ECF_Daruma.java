/*
 * Drives a fiscal printer through the static functions of the JNA ECF and UTIL classes and adapts
 * them to the Impressora operations for sales, non-fiscal receipts, reports, readings and
 * configuration. Most operations return a String[] whose element 0 is "OK" or "ERRO" and whose
 * element 1 holds the value or a message. A native result of 1 counts as success; any other result
 * goes to getRetornos, which reads the status of the last command and turns its codes into text
 * with trataErro and trataAviso. Many getters just pass a fixed index to getInformacao, and some
 * reformat dates or amounts held in cents. The coupon steps keep error, warning and extended-info
 * results in shared instance fields, so calls on one instance must not overlap.
 */
package com.obdanix.ECF.Impressoras;

import br.com.daruma.jna.ECF;
import br.com.daruma.jna.UTIL;

import com.obdanix.ECF.Ecf.EEstado;
import com.obdanix.ECF.Ecf.Impressora;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Identificacao_ecf;
import com.obdanix.ECF.model.Reducao_z;
import com.obdanix.ECF.model.Totalizador;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ECF_Daruma extends Impressora {

    /**
     * Filled by ativar with the payment method names read from the printer, split on ';'.
     */
    private String[] meios;
    /**
     * Result code of the most recent native call made through this instance; every wrapper
     * overwrites it, and 1 means success throughout this class.
     */
    private int iRetorno = 0;
    /**
     * Status arrays filled by rStatusUltimoCmdInt in the coupon methods; only element 0 is read, a
     * nonzero iErro[0] turns the result into ERRO, and iAviso[0] becomes the warning text.
     */
    int[] iErro = new int[3];
    int[] iAviso = new int[3];

    /**
     * Extended-info buffers filled after a successful coupon step and copied whole into the
     * result, so each string is 30 chars long, including any '\0' the native call left unfilled.
     */
    char[] infoEstendida1 = new char[30];
    char[] infoEstendida2 = new char[30];
    char[] infoEstendida3 = new char[30];

    public ECF_Daruma() {
        System.out.println("REGISTRANDO A DLL");
        // The native library must be loaded before any ECF call, so it is done in the constructor.
        // System.load needs an absolute path and throws UnsatisfiedLinkError if loading fails.
        // The path is a setting (system property daruma.dll, default the Windows path). When that
        // file does not exist the br.com.daruma.jna classes on the class path are used unloaded.
        registraDLL(System.getProperty("daruma.dll", ControllerUtils.getDirFileDLLDaruma()));
        System.out.println("REGISTROU A DLL");
    }

    /**
     * Checking that the file exists first keeps a missing library from reaching System.load, which
     * would throw; the method just returns instead. The duration is printed in milliseconds only
     * after a successful load, e.g. 25,000,000 ns / 1,000,000 = 25.
     */
    private void registraDLL(String caminho) {
        long startTime = System.nanoTime();
        System.out.println("VAI CARREGAR O CAMINHO " + caminho);
        if (!new java.io.File(caminho).exists()) {
            System.out.println("DLL NAO ENCONTRADA, SEGUE SEM CARREGAR: " + caminho);
            return;
        }
        System.load(caminho);
        long endTime = System.nanoTime();
        long duration = (endTime - startTime) / 1000000;
        System.out.println("Duração: " + duration);
    }

    private String[] getRetorno(int retorno) {
        return getRetorno(retorno, "");
    }

    /**
     * A code of 1 gives OK with the trimmed parameter. trim also strips the trailing '\0' padding
     * of char buffers. Any other code ignores the parameter and defers to getRetornos, so a non-1
     * code can still yield OK with a warning text when the printer's last status holds no error.
     */
    private String[] getRetorno(int retorno, String parametro) {
        if (retorno == 1) {
            return new String[]{"OK", parametro.trim()};
        } else {
            return getRetornos();
        }
    }

    /**
     * Same mapping as the String form, with the int turned to decimal text by concatenation, e.g.
     * 0 becomes "0".
     */
    private String[] getRetorno(int retorno, int parametro) {
        if (retorno == 1) {
            return new String[]{"OK", parametro + ""};
        } else {
            return getRetornos();
        }
    }

    @Override
    public void ativar() throws Exception {
        // trim strips the '\0' padding of the 300-char buffer before splitting, so a reply of two
        // names separated by ';' yields a two-element array.
        char[] sRetorno = new char[300];
        ECF.rLerMeiosPagto(sRetorno);
        meios = new String(sRetorno).trim().split(";");
    }

    @Override
    public void conectar(String porta, int velocidade, int modelo) throws Exception {
        // ECF Porta Velocidade
        int resp = ECF.eBuscarPortaVelocidade();
        if (resp == 0) {
            throw new Exception("Verifique se as configuraçoes estão corretas e se está ativo no sistema.");
        }
    }

    @Override
    public void desativar() {

    }

    @Override
    protected String[] abrirGaveta() {
        iRetorno = ECF.eAbrirGaveta_ECF_Daruma();
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] cortarPapel() {
        // The result is reported as OK without reading the native return code.
        ECF.eAcionarGuilhotina("1");
        return new String[]{"OK", ""};
    }

    @Override
    protected String[] getDataHora() {
        // The 8 date characters and 6 time characters are joined into 14 characters, which is
        // exactly the number of '#' positions in the mask used below.
        char[] data = new char[8];
        char[] hora = new char[6];
        iRetorno = ECF.rDataHoraImpressora(data, hora);
        String[] retorno = getRetorno(iRetorno);
        if (retorno[0].equals("OK")) {
            retorno[1] = Util.formataTexto(String.copyValueOf(data) + String.copyValueOf(hora), "##/##/#### ##:##:##");
        }
        return retorno;
    }

    @Override
    protected String[] getDataHoraAtualizacaoSB() {
        // The mask is applied only on success, so on failure element 1 keeps the message from
        // getRetornos.
        String[] retorno = getInformacao("85");
        if (retorno[0].equals("OK")) {
            retorno[1] = Util.formataTexto(retorno[1], "##/##/#### ##:##:##");
        }
        return retorno;
    }

    @Override
    protected String[] getDataHoraSB() {
        String[] resp = getInformacao("76");
        resp[1] = Util.formataTexto(resp[1], "##/##/#### ##:##:##");
        return resp;
    }

    @Override
    protected String[] getVersao() {
        // This getter and the similar ones below pass a fixed index to getInformacao and return
        // its result unchanged, with the value already trimmed.
        return getInformacao("83");
    }

    @Override
    protected String[] getNumECF() {
        return getInformacao("107");
    }

    @Override
    protected String[] getNumCCF() {
        return getInformacao("30");
    }

    @Override
    protected String[] getNumCupom() {
        return getInformacao("26");
    }

    @Override
    protected String[] getNumItem() {
        return getInformacao("58");
    }

    @Override
    protected String[] getNumSerie() {
        return getInformacao("78");
    }

    @Override
    protected String[] getNumGT() {
        // The value arrives in cents and is divided by 100 before formatting with 2 decimals, e.g.
        // "123456" becomes 1234.56. On failure the caller gets a run of zeros instead of the
        // status message.
        String[] resp = getInformacao("1");
        if (resp[0].equalsIgnoreCase("OK")) {
            return new String[]{"OK", Util.formataNumero(Double.valueOf(resp[1]) / 100, 1, 2, false)};
        } else {
            return new String[]{"ERRO", "000000000000000000"};
        }
    }

    @Override
    protected String[] getNumBruto() {
        // If a query's text does not parse as a number, "ERRO" is returned with that text.
        // Gross sales are final GT minus initial GT in currency, e.g.
        // 1500.00 − 1200.00 = 300.00. resp[0] reflects only the second query.
        String[] resp = getInformacao("1"); //GT Final
        double gtFim, gtIni;
        try {
            gtFim = Double.valueOf(resp[1]) / 100;
            resp = getInformacao("2"); //GT Inicial
            gtIni = Double.valueOf(resp[1]) / 100;
        } catch (NumberFormatException e) {
            return new String[]{"ERRO", resp[1]};
        }

        resp[1] = Util.formataNumero(gtFim - gtIni, 1, 2, false);
        return resp;
    }

    @Override
    protected String[] getNumGNF() {
        return getInformacao("28");
    }

    @Override
    protected String[] getNumGRG() {
        return getInformacao("33");
    }

    @Override
    protected String[] getNumCDC() {
        return getInformacao("45");
    }

    @Override
    protected String[] getNumCRO() {
        return getInformacao("23");
    }

    @Override
    protected String[] getNumCRZ() {
        return getInformacao("24");
    }

    @Override
    protected String[] abrirRelGerencial(String nomeRelatorio) {
        iRetorno = ECF.iRGAbrir(nomeRelatorio);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] linhaRelatorio(String texto) {
        // Each '|'-separated segment is printed by its own call, and "N>" becomes "b>" in each
        // one. An empty text still makes one call with an empty line, because split returns one
        // empty element.
        String[] linhas = texto.split("\\|");
        for (String linha : linhas) {
            iRetorno = ECF.iRGImprimirTexto(linha.replaceAll("N>", "b>"));
        }
        // Only the code of the last segment decides the result, so an earlier failed segment is
        // not reported.
        if (iRetorno == 1) {
            return new String[]{"OK", ""};
        } else {
            return new String[]{"ERRO", ""};
        }
    }

    @Override
    protected String[] abrirCupomVinculado(String[] params) {
        // params holds the payment form at index 0, the value at index 1 and the COO at index 2.
        // The native call takes them as form, parcel, COO, value, with the parcel fixed at "1".
        System.out.println("Abrindo Cupom Vinculado: Froma:" + params[0] + " - Parcela: 1  - COO:" + params[2] + " - Valor:" + params[1]);
        iRetorno = ECF.iCCDAbrirSimplificado(params[0], "1", params[2], params[1]);

        // The result comes from the printer's last-command status rather than from iRetorno.
        return getRetornos();
    }

    @Override
    protected String[] linhaCupomVinculado(String texto) {
        // Unlike linhaRelatorio, every '|' becomes a newline and the whole text is printed by one
        // call. linhaCupomVinculadoTEF sends its text without this conversion.
        texto = texto.replaceAll("\\|", "\n");
        iRetorno = ECF.iCCDImprimirTexto(texto);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] fechaCupomVinculado() {
        iRetorno = ECF.iCCDFechar();
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] fecharRelatorio() {
        // Both the management report and the linked coupon are closed and their results ignored,
        // so whichever document is open gets closed and OK is returned.
        ECF.iRGFechar_ECF_Daruma();
        ECF.iCCDFechar_ECF_Daruma();
        return new String[]{"OK", ""};
    }

    @Override
    protected String[] pularLinhas(Integer linhas) {
        // Prints one newline per count through the report text command. Zero or a negative count
        // makes no call, a null count throws on unboxing, and the printed results are not read.
        for (int i = 0; i < linhas; i++) {
            ECF.iRGImprimirTexto("\n");
        }
        return getRetorno(1);
    }

    @Override
    protected String[] abrirCupom(String[] params) {
        // A single-element params opens the default coupon; any other length reads indexes 0 to 2,
        // so a two-element array would throw ArrayIndexOutOfBoundsException.
        if (params.length == 1) {
            iRetorno = ECF.iCFAbrirPadrao_ECF_Daruma();
        } else {
            iRetorno = ECF.iCFAbrir(params[0], params[1], params[2]);
        }

        // Success is judged from the status read into the shared arrays, not from iRetorno, and
        // must be read right after the open call so it belongs to that command.
        ECF.rStatusUltimoCmdInt(iErro, iAviso);
        if (iErro[0] == 0) {
            ECF.rInfoEstendida1(infoEstendida1);
            ECF.rInfoEstendida2(infoEstendida2);
            if (iAviso[0] == 0) {
                // On success four elements are returned: OK, the warning text or "" when there is
                // none, then the two extended-info strings. An error returns only two.
                return new String[]{"OK", "", String.copyValueOf(infoEstendida1), String.copyValueOf(infoEstendida2)};
            } else {
                return new String[]{"OK", trataAviso(iAviso[0]), String.copyValueOf(infoEstendida1), String.copyValueOf(infoEstendida2)};
            }
        } else {
            return new String[]{"ERRO", trataErro(iErro[0])};
        }
    }

    @Override
    protected String[] venderItem(String[] parametros) {
        // Dots and commas are removed from the tax code, e.g. "18,00" becomes "1800" and "T18.00"
        // becomes "T1800".
        String aliq = parametros[0].replace(".", "").replace(",", "").trim();

        // A blank discount at index 3 selects the call without discount, which skips indexes 3 and
        // 4. Both calls read up to index 7, so at least 8 elements are needed.
        if (parametros[3].trim().isEmpty() || parametros[3].trim().equals("")) {
            iRetorno = ECF.iCFVenderSemDesc(aliq, parametros[1], parametros[2], parametros[5], parametros[6], parametros[7]);
        } else {
            iRetorno = ECF.iCFVender(aliq, parametros[1], parametros[2], parametros[3], parametros[4], parametros[5], parametros[6], parametros[7]);
        }

        ECF.rStatusUltimoCmdInt(iErro, iAviso);
        if (iErro[0] == 0) {
            ECF.rInfoEstendida1(infoEstendida1);
            ECF.rInfoEstendida3(infoEstendida3);
            if (iAviso[0] == 0) {
                // Only the first three characters of extended info 1 are kept; the last two
                // elements are always empty, so the success array has six elements.
                return new String[]{"OK", "", String.copyValueOf(infoEstendida1).substring(0, 3), String.copyValueOf(infoEstendida3), "", ""};
            } else {
                return new String[]{"OK", trataAviso(iAviso[0]), String.copyValueOf(infoEstendida1).substring(0, 3), String.copyValueOf(infoEstendida3), "", ""};
            }
        } else {
            return new String[]{"ERRO", trataErro(iErro[0])};
        }
    }

    @Override
    protected String[] totalizarCupom(String valor) {
        // Any minus sign in a non-blank value selects "D$", otherwise "A$", and the value is
        // passed on unchanged, e.g. "-5,00" is sent with "D$" and "2,00" with "A$". A null value
        // throws at trim.
        if (!valor.trim().isEmpty()) {
            String modo = valor.contains("-") ? "D$" : "A$";
            iRetorno = ECF.iCFTotalizarCupom(modo, valor);
        } else {
            // A blank value totals the coupon with the library's default settings.
            iRetorno = ECF.iCFTotalizarCupomPadrao_ECF_Daruma();
        }
        ECF.rStatusUltimoCmdInt(iErro, iAviso);
        if (iErro[0] == 0) {
            ECF.rInfoEstendida1(infoEstendida1);
            if (iAviso[0] == 0) {
                return new String[]{"OK", "", String.copyValueOf(infoEstendida1)};
            } else {
                return new String[]{"OK", trataAviso(iAviso[0]), String.copyValueOf(infoEstendida1)};
            }
        } else {
            return new String[]{"ERRO", trataErro(iErro[0])};
        }
    }

    @Override
    protected String[] efetuarPagamento(String[] params) {
        // The branch follows the number of elements: 0 or 1 pays with defaults, 2 uses the
        // formatted call and 3 the full call. With more than 3 no payment call is made, and the
        // status read below then belongs to the previous command.
        if (params.length < 2) {
            iRetorno = ECF.iCFEfetuarPagamentoPadrao_ECF_Daruma();
        } else if (params.length == 2) {
            iRetorno = ECF.iCFEfetuarPagamentoFormatado(params[0], params[1]);
        } else if (params.length == 3) {
            iRetorno = ECF.iCFEfetuarPagamento(params[0], params[1], params[2]);
        }

        // As in the other coupon steps, the result comes from the status of the last command, with
        // extended info 1 returned as element 2 on success.
        ECF.rStatusUltimoCmdInt(iErro, iAviso);
        if (iErro[0] == 0) {
            ECF.rInfoEstendida1(infoEstendida1);
            if (iAviso[0] == 0) {
                return new String[]{"OK", "", String.copyValueOf(infoEstendida1)};
            } else {
                return new String[]{"OK", trataAviso(iAviso[0]), String.copyValueOf(infoEstendida1)};
            }
        } else {
            return new String[]{"ERRO", trataErro(iErro[0])};
        }
    }

    @Override
    protected String[] fecharCupom(String[] parametros) {

        if (parametros[0].isEmpty()) {
            parametros[0] = "";
        }
        // The closing message is sent as given; the outcome is judged from the status of the last
        // command, and a null message would already have thrown at isEmpty.
        iRetorno = ECF.iCFEncerrarConfigMsg(parametros[0]);
        
        ECF.rStatusUltimoCmdInt(iErro, iAviso);
        if (iErro[0] == 0) {
            if (iAviso[0] == 0) {
                return new String[]{"OK", ""};
            } else {
                return new String[]{"OK", trataAviso(iAviso[0])};
            }
        } else {
            return new String[]{"ERRO", trataErro(iErro[0])};
        }
    }

    @Override
    protected String[] sangria(String[] parametros) {
        iRetorno = ECF.iSangria(parametros[0], parametros[1]);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] suprimento(String[] param) {
        char[] retorno1 = new char[30];
        iRetorno = ECF.iSuprimento(param[0], param[1]);
        ECF.rInfoEstendida1(retorno1);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] leituraX() {
        iRetorno = ECF.iLeituraX_ECF_Daruma();
        char[] erro = new char[100];
        char[] aviso = new char[100];
        ECF.rStatusUltimoCmdStr(erro, aviso);

        return getRetorno(iRetorno);
    }

    @Override
    protected String[] reducaoZ(String[] param) {
        iRetorno = ECF.iReducaoZ(param[0], param[1]);
        return getRetorno(iRetorno);
    }

    /**
     * Sends the date as ddMMyyyy and the time as HHmmss, 8 and 6 digits. The result stays only in
     * iRetorno, and nothing is returned to the caller.
     */
    public void emiteRedZ(Date dateTime) {
        iRetorno = ECF.iReducaoZ(Util.formataData(dateTime, "ddMMyyyy"), Util.formataData(dateTime, "HHmmss"));
    }

    @Override
    public Reducao_z getDadosZ() {
        // The Z reduction record is read into a 1209-char buffer and later split on ';', and every
        // field below is taken by its fixed position in that split.
        char[] sRetorno = new char[1209];
        Reducao_z reducaoZ = new Reducao_z();
        iRetorno = ECF.rRetornarDadosReducaoZ(sRetorno);

        // Both COO values are queried separately and set before the record is checked, but the
        // object is only returned when the checks below succeed.
        reducaoZ.setCoo_inicial(getInformacao("27")[1]);
        reducaoZ.setCoo_final(getInformacao("26")[1]);
        // Any failure gives null instead of a partial object, and so does any exception while
        // parsing, such as a short record, a non-numeric field or a bad date.
        if (iRetorno == 1) {
            try {
                String[] dados = new String(sRetorno).split(";");

                // Fields 27 to 32 and 39 are copied as text without checking.
                reducaoZ.setCro(dados[27]);
                reducaoZ.setCrz(dados[28]);
                reducaoZ.setCrz_restantes(dados[29]);
                reducaoZ.setCoo(dados[30]);
                reducaoZ.setGnf(dados[31]);
                reducaoZ.setCcf(dados[32]);
                reducaoZ.setCfc(dados[39]);

                // Field 0 is parsed as ddMMyyyy for the movement date; the emission date comes
                // from a separate query through getDataUltRedZ.
                reducaoZ.setDt_movimento(new SimpleDateFormat("ddMMyyyy").parse(dados[0]));
                reducaoZ.setDt_emissao(Util.getDataHora(getDataUltRedZ()));
                // Fields 1 and 2 are in cents. Gross sales are their difference in currency, e.g.
                // 250075 and 200000 give 2500.75 − 2000.00 = 500.75.
                double gtFim = Double.valueOf(dados[1]) / 100;
                double gtIni = Double.valueOf(dados[2]) / 100;

                // BigDecimal built from a double keeps its binary error, so every amount is
                // rounded HALF_UP to 2 decimals to get a clean currency value.
                reducaoZ.setGrande_total(new BigDecimal(gtFim).setScale(2, RoundingMode.HALF_UP));
                reducaoZ.setGrande_total_inicial(new BigDecimal(gtIni).setScale(2, RoundingMode.HALF_UP));
                reducaoZ.setVenda_bruta(new BigDecimal(gtFim - gtIni).setScale(2, RoundingMode.HALF_UP));

                // Field 26 holds 16 tax-rate slots of 5 characters (80 in all), and field 9 holds
                // the 16 matching amounts of 14 characters each, so slot i uses characters i*5 and
                // i*14 onward.
                for (int i = 0; i < 16; i++) {
                    String aliq = dados[26].substring(i * 5, (i * 5) + 5);
                    // The first all-zero rate slot adds one zero totalizer labelled "00000" and
                    // ends the scan, so later slots are never read.
                    if (aliq.equals("00000")) {
                        reducaoZ.getTotalizadores().add(new Totalizador(aliq, BigDecimal.ZERO));
                        break;
                    }
                    // The label is the slot number from Util.formataNumero, then "T" when the slot
                    // starts with '1', otherwise "S", then the slot's last four characters. E.g.
                    // at i = 0, "11800" gives the number followed by "T1800", and "01200" gives it
                    // followed by "S1200".
                    aliq = Util.formataNumero(i + 1, 2, 0, false) + (aliq.startsWith("1") ? "T" : "S") + aliq.substring(1);
                    String trib = dados[9].substring(i * 14, (i * 14) + 14);
                    // A rate with a zero amount is skipped, so unlike the fixed labels below it
                    // adds no entry.
                    if (trib.equals("00000000000000")) {
                        continue;
                    }
                    reducaoZ.getTotalizadores().add(new Totalizador(aliq, new BigDecimal(((double) Double.valueOf(trib)) / 100).setScale(2, RoundingMode.HALF_UP)));
                }

                // Fields 10 to 21 map in order onto these 12 labels, and each adds an entry, with
                // BigDecimal.ZERO for an all-zero field, so exactly 12 entries are appended.
                String[] outros = {"F1", "F2", "I1", "I2", "N1", "N2", "FS1", "FS2", "IS1", "IS2", "NS1", "NS2"};
                for (int i = 10; i <= 21; i++) {
                    if (!dados[i].equals("00000000000000")) {
                        reducaoZ.getTotalizadores().add(new Totalizador(outros[i - 10], new BigDecimal((double) Double.valueOf(dados[i]) / 100).setScale(2, RoundingMode.HALF_UP)));
                    } else {
                        reducaoZ.getTotalizadores().add(new Totalizador(outros[i - 10], BigDecimal.ZERO));
                    }
                }

                // Fields 3 to 8 map in order onto these 6 labels with the same zero handling,
                // which appends exactly 6 entries.
                String[] extras = {"DescICMS", "DescISS", "CancICMS", "CancISS", "AcresICMS", "AcresISS"};
                for (int i = 3; i <= 8; i++) {
                    if (!dados[i].equals("00000000000000")) {
                        reducaoZ.getTotalizadores().add(new Totalizador(extras[i - 3], new BigDecimal((double) Double.valueOf(dados[i]) / 100).setScale(2, RoundingMode.HALF_UP)));
                    } else {
                        reducaoZ.getTotalizadores().add(new Totalizador(extras[i - 3], BigDecimal.ZERO));
                    }
                }
                double valor = 0.0;                
                // Field 22 holds 20 slots of 14 digits in cents, summed in currency, e.g.
                // "00000000001000" and "00000000000550" give 10.00 + 5.50 = 15.50.
                for (int i = 0; i < 20; i++) {
                    String nf = dados[22].substring(i * 14, (i * 14) + 14);
                    if (!nf.equals("00000000000000")) {
                        valor += (Double.valueOf(nf) / 100);
                    }
                }
                // One "OPNF" entry is added either way, holding the rounded sum or zero, so the
                // totalizer list always ends with it.
                if (valor>0.0) {
                    reducaoZ.getTotalizadores().add(new Totalizador("OPNF", new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP)));
                    return reducaoZ;
                } else {
                    reducaoZ.getTotalizadores().add(new Totalizador("OPNF", BigDecimal.ZERO));
                    return reducaoZ;
                }
            } catch (Exception e) {
                // The error is logged and null returned, so callers must handle null both for a
                // failed read and for a malformed record.
                LogUtils.error(e);
                return null;
            }

        } else {
            return null;
        }
    }

    @Override
    protected String[] getLMF(String[] params) {
        // Before reading, the registry key LMFCompleta in group ECF is set to "1" when params[0]
        // is "LMFC" and to "0" otherwise; params[2] and params[3] give the range.
        if (params[0].equals("LMFC")) {
            alteraInformacaoXML(new String[]{"ECF", "LMFCompleta", "1"});
        } else {
            alteraInformacaoXML(new String[]{"ECF", "LMFCompleta", "0"});
        }

        if (params[1].equalsIgnoreCase("DATAM")) {
            iRetorno = ECF.iMFLer(params[2], params[3]);
        } else {
            iRetorno = ECF.iMFLer(params[2], params[3]);
        }
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] getArqMF(String[] param) {
        System.out.println("inicia");
        // MF, MFD and ESPELHO reports all go through rGerarRelatorio with three caller parameters;
        // relatorioFiscais lets the caller choose the type as param[0].
        iRetorno = ECF.rGerarRelatorio("MF", param[0], param[1], param[2]);
        System.out.println("termina");
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] getArqMFD(String[] param) {
        iRetorno = ECF.rGerarRelatorio("MFD", param[0], param[1], param[2]);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] getPorta() {
        // The 4-char buffer is returned as is, without trimming, on a result of 1.
        char[] parametro = new char[4];
        iRetorno = ECF.eRetornarPortasCOM(parametro);
        if (iRetorno == 1) {
            return new String[]{"OK", String.copyValueOf(parametro)};
        } else {
            return new String[]{"ERRO", ""};
        }
    }

    @Override
    protected String[] verificaRedZPendente() {
        // The single character returned by the printer becomes element 1 as is. The native return
        // code is not read, so ERRO comes only from an exception thrown by the call.
        char[] informacao = new char[1];
        try {
            ECF.rVerificarReducaoZ(informacao);
            return new String[]{"OK", informacao[0] + ""};
        } catch (Exception e) {
            LogUtils.error(e);
            return new String[]{"ERRO", ""};
        }

    }

    /**
     * Local arrays hide the fields of the same names, so this method leaves the shared status that
     * the coupon methods read untouched.
     */
    @Override
    protected String[] getRetornos() {

        int[] iErro = new int[3];
        int[] iAviso = new int[3];

        int saida = ECF.rStatusUltimoCmdInt(iErro, iAviso);
        System.out.println("idErro: " + Arrays.toString(iErro));

        System.out.println("SAIDA: " + saida);
        // When the last command returns -12, the text form of the status is also printed to the
        // console; the result below is still built from the integer codes.
        if (saida == -12) {
            char[] erro = new char[100];
            char[] aviso = new char[100];
            ECF.rStatusUltimoCmdStr(erro, aviso);
            System.out.println("ERRO : " + Arrays.toString(erro));
            System.out.println("AVISO: " + Arrays.toString(aviso));
            System.out.println("================================");
        }

        // Success carries the warning text, which is "Sem Aviso." when there is none. An error
        // carries three elements: ERRO, the error text and the warning text.
        if (iErro[0] == 0) {
            return new String[]{"OK", trataAviso(iAviso[0])};
        } else {
            System.out.println(Arrays.toString(new String[]{"ERRO", trataErro(iErro[0]), trataAviso(iAviso[0])}));
            return new String[]{"ERRO", trataErro(iErro[0]), trataAviso(iAviso[0])};
        }
    }

    /**
     * Only codes 1, 2, 4 and 40 have a message; 0 and every other value, such as 3, give "Sem
     * Aviso.".
     */
    public String trataAviso(int indice) {
        switch (indice) {
            case 1:
                return "Papel acabando";
            case 2:
                return "Tampa aberta.";
            case 4:
                return "Bateria fraca.";
            case 40:
                return "Compactando.";
            default:
                return "Sem Aviso.";
        }
    }

    /**
     * Codes 1 to 179, 184 to 199, 301 to 305 and 400 to 403 have messages. Callers use this only
     * when the error code is nonzero, so an unmapped code such as 180 gives an ERRO result whose
     * text is "SEM ERRO".
     */
    public String trataErro(int indice) {
        switch (indice) {
            case 1:
                return "ECF com falha mecânica";
            case 2:
                return "MF não conectada";
            case 3:
                return "MFD não conectada";
            case 4:
                return "MFD esgotada";
            case 5:
                return "Erro na comunicação com a MF";
            case 6:
                return "Erro na comunicação com a MFD";
            case 7:
                return "MF não inicializada";
            case 8:
                return "MFD não inicializada";
            case 9:
                return "MFD já inicializada";
            case 10:
                return "MFD foi substituída";
            case 11:
                return "MFD já cadastrada";
            case 12:
                return "Erro na inicialização da MFD";
            case 13:
                return "Faltam parâmetros de inicialização na MF";
            case 14:
                return "Comando não suportado";
            case 15:
                return "Superaquecimento da cabeça de impressão";
            case 16:
                return "Perda de dados da MT";
            case 17:
                return "Operação habilitada apenas em MIT";
            case 18:
                return "Operação habilitada apenas em modo fiscal";
            case 19:
                return "Data inexistente";
            case 20:
                return "Data inferior ao do último documento";
            case 21:
                return "Intervalo inconsistente";
            case 22:
                return "Não existem dados";
            case 23:
                return "Clichê de formato inválido";
            case 24:
                return "Erro no verificador da comunicação";
            case 25:
                return "Senha incorreta";
            case 26:
                return "Número de decimais para quantidade inválido";
            case 27:
                return "Número de decimais para valor unitário inválido";
            case 28:
                return "Tipo de impressão de FD inválido";
            case 29:
                return "Caracter não estampável";
            case 30:
                return "Caracter não estampável ou em branco";
            case 31:
                return "Caracteres não podem ser repetidos";
            case 32:
                return "Limite de itens atingido";
            case 33:
                return "Todos os totalizadores fiscais já estão programados";
            case 34:
                return "Totalizador fiscal já programado";
            case 35:
                return "Todos os totalizadores não fiscais já estão programados";
            case 36:
                return "Totalizador não fiscal já programado";
            case 37:
                return "Todos os relatórios gerenciais já estão programados";
            case 38:
                return "Relatório gerencial já programado";
            case 39:
                return "Meio de pagamento já programado";
            case 40:
                return "Índice inválido";
            case 41:
                return "Índice do meio de pagamento inválido";
            case 42:
                return "Erro gravando número de decimais na MF";
            case 43:
                return "Erro gravando moeda na MF";
            case 44:
                return "Erro gravando símbolos de decodificação do GT na MF";
            case 45:
                return "Erro gravando número de fabricação da MFD na MF";
            case 46:
                return "Erro gravando usuário na MF";
            case 47:
                return "Erro gravando GT do usuário anterior na MF";
            case 48:
                return "Erro gravando registro de marcação na MF";
            case 49:
                return "Erro gravando CRO na MF";
            case 50:
                return "Erro gravando impressão de FD na MF";
            case 51:
                return "Campo em branco ou zero não permitido";
            case 52:
                return "Campo reservado a gravação da moeda na MF esgotado";
            case 53:
                return "Campo reservado a gravação da tabela de GT na MF esgotado";
            case 54:
                return "Campo reservado a gravação do NS da MFD na MF esgotado";
            case 55:
                return "Campo reservado a gravação de usuário na MF esgotado";
            case 56:
                return "CNPJ inválido";
            case 57:
                return "CRZ e CRO em zero";
            case 58:
                return "Intervalo invertido";
            case 59:
                return "Utilize apenas 0 ou 1";
            case 60:
                return "Configuração permitida apenas imediatamente a RZ";
            case 61:
                return "Símbolo gráfico inválido";
            case 62:
                return "Falta pelo menos 1 campo no nome da moeda para cheque";
            case 63:
                return "Código supera o valor 255";
            case 64:
                return "Utilize valores entre 25 e 80";
            case 65:
                return "Utilize valores entre 1 e 15";
            case 66:
                return "Utilize valores entre 0 e 7250";
            case 67:
                return "Data informada não coincide com a data do ECF";
            case 68:
                return "Deve ajustar o relógio - permitido apenas em MIT";
            case 69:
                return "Erro ao ajustar o relógio";
            case 70:
                return "Capacidade da MF esgotada";
            case 71:
                return "Versão do SB gravado na MF incorreta";
            case 72:
                return "Fim do papel";
            case 73:
                return "Nenhum usuário programado";
            case 74:
                return "Utilize apenas dígitos numéricos";
            case 75:
                return "Campo não pode estar em zero";
            case 76:
                return "Campo não pode estar em branco";
            case 77:
                return "Valor da operação não pode ser zero";
            case 78:
                return "CF aberto";
            case 79:
                return "CNF aberto";
            case 80:
                return "CCD aberto";
            case 81:
                return "RG aberto";
            case 82:
                return "CF não aberto";
            case 83:
                return "CNF não aberto";
            case 84:
                return "CCD não aberto";
            case 85:
                return "RG não aberto";
            case 86:
                return "CCD ou RG não aberto";
            case 87:
                return "Documento já totalizado";
            case 88:
                return "RZ do movimento anterior pendente";
            case 89:
                return "Já emitiu RZ de hoje";
            case 90:
                return "Totalizador sem alíquota programada";
            case 91:
                return "Campo de código ausente";
            case 92:
                return "Campo de descrição ausente";
            case 93:
                return "VU ou quantidade em zero";
            case 94:
                return "Item ainda não vendido";
            case 95:
                return "Desconto ou acréscimo não pode ser zero";
            case 96:
                return "Item já possui desconto ou acréscimo";
            case 97:
                return "Ítem cancelado";
            case 98:
                return "Operação inibida por configuração";
            case 99:
                return "Opção não suportada";
            case 100:
                return "Desconto ou acréscimo supera valor bruto";
            case 101:
                return "Desconto ou acréscimo final de valor zero";
            case 102:
                return "Valor bruto zero";
            case 103:
                return "Overflow no valor do item";
            case 104:
                return "Overflou no valor do desconto ou acréscimo";
            case 105:
                return "Overflow na capacidade do documento";
            case 106:
                return "Overflow na capacidade do totalizador";
            case 107:
                return "Item não possui desconto";
            case 108:
                return "Item já possui desconto";
            case 109:
                return "Quantidade possui mais de 2 decimais";
            case 110:
                return "Valor unitário possui mais de 2 decimais";
            case 111:
                return "Quantidade a cancelar deve ser inferior a total";
            case 112:
                return "Campo de descrição deste item não mais presente na MT";
            case 113:
                return "Subtotal não possui desconto ou acréscimo";
            case 114:
                return "Não em fase de totalização";
            case 115:
                return "Não em fase de venda ou totalização";
            case 116:
                return "Mais de 1 desconto ou acréscimo não permitido";
            case 117:
                return "Valor do desconto ou acréscimo supera subtotal";
            case 118:
                return "Meio de pagamento não programado";
            case 119:
                return "Não em fase de pagamento ou totalização";
            case 120:
                return "Não em fase de finalização de documento";
            case 121:
                return "Já emitiu mais CCDs que poderia estornar";
            case 122:
                return "Último documento não é cancelável";
            case 123:
                return "Estorne CCDs";
            case 124:
                return "Último documento não foi CF";
            case 125:
                return "Último documento não foi CNF";
            case 126:
                return "Não pode cancelar";
            case 127:
                return "Pagamento não mais na MT";
            case 128:
                return "Já emitiu CCD deste pagamento";
            case 129:
                return "RG não programado";
            case 130:
                return "CNF não programado";
            case 131:
                return "Cópia não disponível";
            case 132:
                return "Já emitiu segunda via";
            case 133:
                return "Já emitiu reimpressão";
            case 134:
                return "Informações sobre o pagamento não disponíveis";
            case 135:
                return "Já emitiu todas as parcelas";
            case 136:
                return "Parcelamento somente na sequência";
            case 137:
                return "CCD não encontrado";
            case 138:
                return "Não pode utilizar SANGRIA ou SUPRIMENTO";
            case 139:
                return "Pagamento não admite CCD";
            case 140:
                return "Relógio inoperante";
            case 141:
                return "Usuário sem CNPJ";
            case 142:
                return "Usuário sem IM";
            case 143:
                return "Não se passou 1 hora após o fechamento do último documento";
            case 144:
                return "ECF OFF LINE";
            case 145:
                return "Documento em emissão";
            case 146:
                return "COO não coincide";
            case 147:
                return "Erro na autenticação";
            case 148:
                return "Erro na impressão de cheque";
            case 149:
                return "Data não pertence ao século XXI";
            case 150:
                return "Usuário já programado";
            case 151:
                return "Descrição do pagamento já utilizada";
            case 152:
                return "Descrição do totalizador já utilizada";
            case 153:
                return "Descrição do RG já utilizada";
            case 154:
                return "Já tem desconto após acréscimo ( ou vice versa )";
            case 155:
                return "Já programou 15 totalizadores para ICMS";
            case 156:
                return "Já programou 15 totalizadores para ISS";
            case 157:
                return "MFD com problemas";
            case 158:
                return "Razão social excede 48 caracteres";
            case 159:
                return "Nome fantasia excede 48 caracteres";
            case 160:
                return "Endereço excede 120 caracteres";
            case 161:
                return "Identificação do programa aplicativo ausente";
            case 162:
                return "Valor de desconto supera valor acumulado em totalizador";
            case 163:
                return "Número de parcelas no pagamento não pode exceder 24";
            case 164:
                return "MFD não cadastrada";
            case 165:
                return "Excedeu limite de impressão de FD ( capacidade na MF esgotada )";
            case 166:
                return "Efetivado é igual ao estornado";
            case 167:
                return "Símbolo da moeda já programado";
            case 168:
                return "UF inválida";
            case 169:
                return "UF já programada";
            case 170:
                return "Erro gravando UF";
            case 171:
                return "Leitor CMC-7 não instalado";
            case 172:
                return "Erro de leitura do código CMC-7";
            case 173:
                return "Autenticação não permitida";
            case 174:
                return "Operação somente com mecanismo matricial de impacto";
            case 175:
                return "Coordenadas de cheque inválidas";
            case 176:
                return "Impressão do verso do cheque somente após a impressão da frente";
            case 177:
                return "Indice do bitmap inválido";
            case 178:
                return "Bitmap de tamanho inválido";
            case 179:
                return "Última RZ a mais de 30 dias. Comando de RZ deve informar data correta";
            case 184:
                return "Parâmetro só pode ser “A” ou “T”";
            case 185:
                return "Falta unidade doproduto";
            case 186:
                return "Velocidade não permitida";
            case 187:
                return "Código repetido";
            case 188:
                return "Fora dos limites";
            case 189:
                return "Já identificou o consumidor";
            case 190:
                return "Número de Fabricação incorreto";
            case 191:
                return "Informação disponível não corresponde a MF informada";
            case 192:
                return "MF já em uso";
            case 193:
                return "Falha não recuperável durante a operação";
            case 194:
                return "Opção inválida";
            case 195:
                return "Parâmetros inválidos";
            case 196:
                return "Caracter HEXA inválido";
            case 197:
                return "Valor insuficiente de pagamento";
            case 198:
                return "IE inválido";
            case 199:
                return "IM inválido";
            case 301:
                return "CFBP Inibido";
            case 302:
                return "Modalidade de Transporte inválida";
            case 303:
                return "Categoria de Transporte inválida";
            case 304:
                return "UF incompatível";
            case 305:
                return "Comando disponível apenas em CF genérico";
            case 400:
                return "Chave não carregada";
            case 401:
                return "Chave inválida";
            case 402:
                return "Erro na decodificação";
            case 403:
                return "Erro na codificação";
            default:
                return "SEM ERRO";
        }
    }

    @Override
    protected String[] cancelarCupom() {
        iRetorno = ECF.iCFCancelar_ECF_Daruma();
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] cancelarItemAleatorio(String item) {
        iRetorno = ECF.iCFCancelarItem(item);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] cancelaItemParcial(String[] param) {
        iRetorno = ECF.iCFCancelarItemParcial(param[0], param[1]);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] cancelaUltimoItem(String valor) {
        // The value argument is not used; the library cancels the last item on its own.
        iRetorno = ECF.iCFCancelarUltimoItem();
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] retornaAliquotas() {
        // Element 0 comes from the code mapping, while element 1 is the raw 150-char buffer,
        // untrimmed and filled in whether or not the call succeeded.
        char[] retorno = new char[150];
        iRetorno = ECF.rLerAliquotas(retorno);
        return new String[]{getRetorno(iRetorno)[0], String.copyValueOf(retorno)};
    }

    @Override
    protected String[] cadastraAliquota(String valor) {
        // Rates, payment forms, non-fiscal totalizers and management reports are all registered
        // through confCadastrarPadrao, each with its own key: ALIQUOTA, FPGTO, TNF and RG.
        iRetorno = ECF.confCadastrarPadrao("ALIQUOTA", valor);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] listaFormasPgto() {
        char[] retorno = new char[150];
        iRetorno = ECF.rLerMeiosPagto(retorno);
        return new String[]{getRetorno(iRetorno)[0], String.copyValueOf(retorno)};
    }

    @Override
    protected String[] cadastraFormaPgto(String valor) {
        iRetorno = ECF.confCadastrarPadrao("FPGTO", valor);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] listaTotalizadoresNF() {
        char[] retorno = new char[360];
        iRetorno = ECF.rLerCNF(retorno);
        return new String[]{getRetorno(iRetorno)[0], String.copyValueOf(retorno)};
    }

    @Override
    protected String[] cadastraTotalizadorNF(String[] param) {
        // Only param[1] is sent; param[0] is not read.
        iRetorno = ECF.confCadastrarPadrao("TNF", param[1]);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] getInformacao(String indice) {
        // Nearly all getters go through here: the 260-char buffer is trimmed on success, which
        // strips its '\0' padding, and a failure yields the getRetornos result instead.
        char[] sRetorno = new char[260];
        iRetorno = ECF.rRetornarInformacao(indice, sRetorno);
        return getRetorno(iRetorno, String.copyValueOf(sRetorno));
    }

    public String getDataUltRedZ() {
        // Index 154 is formatted with the same date-time mask as the other date fields. getDadosZ
        // and getDataUltRZ rely on this.
        return Util.formataTexto(getInformacao("154")[1], "##/##/#### ##:##:##");
    }

    @Override
    protected String[] espelhoMFD(String[] param) {
        iRetorno = ECF.rGerarRelatorio("ESPELHO", param[0], param[1], param[2]);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] relatorioFiscais(String[] param) {
        iRetorno = ECF.rGerarRelatorio(param[0], param[1], param[2], param[3]);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] verificaDiferencaHoraPCeImpressora() {
        // Arrays.toString keeps the brackets, so element 1 looks like "[0]" rather than a bare
        // number.
        int[] retorno = new int[1];
        iRetorno = ECF.rCompararDataHora(retorno);
        return new String[]{getRetorno(iRetorno)[0], Arrays.toString(retorno)};
    }

    /**
     * Returns "" when the status query fails; otherwise "Ativo" or "Desativado".
     */
    public String getStatusHorarioVerao() {
        String retorno = "";
        String[] vetor = horarioVerao("");
        if (vetor[0].equals("OK")) {
            retorno = vetor[1];
        }
        return retorno;
    }

    @Override
    protected String[] horarioVerao(String parametro) {
        // Only the query form is handled: a non-blank parametro returns an empty array.
        String retorno[] = new String[0];
        if (parametro.trim().isEmpty()) {
            retorno = getInformacao("108");
            // Only the value "1" counts as active; any other value, including an error message,
            // reads as "Desativado", while element 0 keeps the query status.
            if (retorno[1].equals("1")) {
                retorno = new String[]{retorno[0], "Ativo"};
            } else {
                retorno = new String[]{retorno[0], "Desativado"};
            }
        }
        return retorno;
    }

    @Override
    protected String[] retornaInformacaoXML(String[] parametro) {
        char[] retorno = new char[100];
        // parametro[0] is the group and parametro[1] the key; alteraInformacaoXML adds the new
        // value as parametro[2], as getLMF does with group ECF. The 100-char buffer is returned
        // untrimmed.
        iRetorno = UTIL.regRetornaValorChave(parametro[0], parametro[1], retorno);
        return new String[]{getRetorno(iRetorno)[0], String.copyValueOf(retorno)};
    }

    @Override
    protected String[] alteraInformacaoXML(String[] parametro) {
        iRetorno = UTIL.regAlteraValorChave(parametro[0], parametro[1], parametro[2]);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] getStatusGaveta() {
        int[] retorno = new int[1];
        iRetorno = ECF.rStatusGaveta(retorno);
        // The drawer status integer becomes decimal text in element 1.
        return getRetorno(iRetorno, retorno[0]);
    }

    @Override
    public Identificacao_ecf getDadosECF() {
        Identificacao_ecf ident = new Identificacao_ecf();
        // The ECF number must be numeric: if the query fails, element 1 holds a message and
        // parseInt throws NumberFormatException.
        ident.setNumero_ecf(Integer.parseInt(getNumECF()[1]));
        ident.setModelo(getInformacao("81")[1]); //Codigo modelo fiscal
        ident.setSerie_ecf(getInformacao("78")[1]);
        ident.setMarca(getInformacao("80")[1]);
        ident.setVersao_sb(getInformacao("84")[1]);
        ident.setDt_instalacao_sb(Util.formataData(getInformacao("85")[1], "dd/MM/yyyy HH:mm:ss"));
        return ident;
    }

    @Override
    protected String[] getInformacaoINI(String[] parametro) {
        throw new UnsupportedOperationException("método usado somente para bematech");
    }

    @Override
    protected String[] setInformacaoINI(String[] parametro) {
        throw new UnsupportedOperationException("método usado somente para bematech");
    }

    @Override
    protected String[] getNumLoja() {
        return getInformacao("129");
    }

    @Override
    protected String[] getNumOperador() {
        return getInformacao("130");
    }

    @Override
    protected String[] getDataMovimento() {
        String[] retorno = getInformacao("70");
        if (retorno[0].equals("OK")) {
            retorno[1] = Util.formataTexto(retorno[1], "##/##/#### ##:##:##");
        }
        return retorno;
    }

    @Override
    protected String[] alteraHorarioVerao() {
        // Toggles the setting. Anything but "Ativo", including "" from a failed status query,
        // leads to enabling.
        if (getStatusHorarioVerao().equals("Ativo")) {
            iRetorno = ECF.confDesabilitarHorarioVerao();
        } else {
            iRetorno = ECF.confHabilitarHorarioVerao();
        }
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] identificaOperadorECF(String parametro) {
        iRetorno = ECF.confProgramarOperador(parametro);
        // On success the operator passed in is echoed back trimmed as element 1.
        return getRetorno(iRetorno, parametro);
    }

    @Override
    protected String[] abrirDia(String[] parametros) {
        // Opening the day is carried out as a cash supply with the same two parameters.
        iRetorno = ECF.iSuprimento(parametros[0], parametros[1]);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] getModeloECF() {
        return getInformacao("81");
    }

    @Override
    protected String[] getEstadoECF() {
        // Only -6 is treated as off, with the state Livre. Any other result, including other error
        // codes, counts as on and is broken down by getEstadoECFLigada.
        int retorno = ECF.rVerificarImpressoraLigada_ECF_Daruma();
        EEstado estado1, estado2;

        if (retorno == -6) {
            estado1 = EEstado.Desligada;
            estado2 = EEstado.Livre;
        } else {
            estado1 = EEstado.Ligada;
            estado2 = getEstadoECFLigada();
        }
        return new String[]{estado1.name(), estado2.name()};
    }

    /**
     * The local iRetorno hides the field. Printer statuses 6, 5 and 12 are checked in that order,
     * and the first one equal to 1 decides the state, so a pending reduction takes priority over a
     * block.
     */
    private EEstado getEstadoECFLigada() {
        int[] iRetorno = new int[1];
        char[] sRetorno = new char[2];

        ECF.rConsultaStatusImpressoraInt(6, iRetorno);
        if (iRetorno[0] == 1) {
            return EEstado.ReducaoPendente;
        }

        ECF.rConsultaStatusImpressoraInt(5, iRetorno);
        if (iRetorno[0] == 1) {
            return EEstado.ECFBloqueada;
        }

        ECF.rConsultaStatusImpressoraInt(12, iRetorno);

        if (iRetorno[0] == 1) {

            // Inside an open document, a coupon status of 3 means paying and any other nonzero
            // value means a coupon is open; only 0 goes on to the report check.
            ECF.rCFVerificarStatusInt(iRetorno);

            if (iRetorno[0] == 3) {
                return EEstado.Pagando;
            } else if (iRetorno[0] != 0) {
                return EEstado.CupomAberto;
            }

            // The 2-char report status is trimmed, and only "1" means a report is being printed.
            ECF.rRGVerificarStatus(sRetorno);
            String rResp = new String(sRetorno).trim();

            if (rResp.equals("1")) {
                return EEstado.EmitindoRelatorio;
            } else {
                return EEstado.RelatorioFechado;
            }

        } else {
            return EEstado.Livre;
        }
    }

    @Override
    protected String[] getIE() {
        return getInformacao("91");
    }

    @Override
    protected String[] imprimeConfigECF() {
        iRetorno = ECF.iRelatorioConfiguracao();
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] listaRelGerenciais() {
        char[] retorno = new char[360];
        iRetorno = ECF.rLerRG(retorno);
        // A failed read of the report names returns at once, mapped through getRetorno.
        if (iRetorno != 1) {
            return getRetorno(iRetorno);
        }
        String totalizadores[] = getInformacao("44");
        String relatorios[] = String.copyValueOf(retorno).split(";");
        String texto = "";

        for (int i = 0; i < relatorios.length; i++) {

            String relatorio = relatorios[i];
            // Report i is paired with the 4 characters at i*4 of the value from index 44, giving
            // text like name=value;name=value;. The value must hold 4 characters per name, or
            // substring throws.
            String totalizador = totalizadores[1].substring(i * 4, (i * 4) + 4);
            texto += relatorio + "=" + totalizador + ";";
        }
        return getRetorno(iRetorno, texto);
    }

    @Override
    protected String[] cadastraRelGerencial(String[] parametro) {
        iRetorno = ECF.confCadastrarPadrao("RG", parametro[1]);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] getUltimoCOO() {
        return getInformacao("26");
    }

    @Override
    protected String[] geraRelatorioFiscalMF_MFD_binario(String[] parametros) {
        // All seven parameters are passed to the offline report call in the same order.
        iRetorno = ECF.rGerarRelatorioOffline(parametros[0], parametros[1], parametros[2], parametros[3], parametros[4], parametros[5], parametros[6]);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] getMarca() {
        return getInformacao("80");
    }

    @Override
    protected String[] getNumSeqECF() {
        return getInformacao("94");
    }

    @Override
    protected String[] geraAtoCotepe(String[] parametros) {
        iRetorno = ECF.rGerarMFD(parametros[0], parametros[1], parametros[2]);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] getUltimoGRG() {
        return getInformacao("33");
    }

    @Override
    protected String[] getUltimoGNF() {
        return getInformacao("28");
    }

    @Override
    protected String[] getDataUltMovimento() {
        String[] retorno = getInformacao("72");
        if (retorno[0].equals("OK")) {
            retorno[1] = Util.formataTexto(retorno[1], "##/##/#### ##:##:##");
        }
        return retorno;
    }

    @Override
    protected String[] getUltimoCER() {
        return getInformacao("44");
    }

    public String[] getCodigoModeloFiscal() {
        char[] modelo = new char[6];
        iRetorno = ECF.rCodigoModeloFiscal(modelo);
        return getRetorno(iRetorno, String.copyValueOf(modelo));
    }

    @Override
    protected String ultimoItemVendido() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected String[] gerarSintegra(String[] param) {

        // An empty param[0] generates the file with params 3 to 5 alone; otherwise the offline
        // report is used with param[0] and a fixed configuration file path. params 1 and 2 are not
        // read, and at least six elements are needed.
        if (param[0].isEmpty()) {
            System.out.println("Gerei1");
            iRetorno = ECF.rGerarSINTEGRA(param[3], param[4], param[5]);
        } else {
            System.out.println("Gerei2");
            iRetorno = ECF.rGerarRelatorioOffline("SINTEGRA", param[3], param[4], param[5], "", param[0], "C:\\Chef\\Bin\\".concat("Daruma.inf"));
        }

        // Each parameter is printed between '|' marks so leading and trailing spaces show in the
        // console.
        for (String parametro : param) {
            System.out.println("|" + parametro + "|");
        }

        return getRetorno(iRetorno);
    }

    @Override
    protected String[] abrirCNF(String[] param) {
        // An empty param[0] opens the receipt with the library defaults; otherwise the first three
        // elements are sent.
        if (param[0].isEmpty()) {
            iRetorno = ECF.iCNFAbrirPadrao_ECF_Daruma();
        } else {
            iRetorno = ECF.iCNFAbrir(param[0], param[1], param[2]);
        }
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] lancarCNF(String[] param) {
        // param[0] goes through Util.formataNumero with 2 and 0 before it is used as the totalizer
        // argument; param[1] is the value.
        iRetorno = ECF.iCNFReceberSemDesc(Util.formataNumero(param[0], 2, 0, false), param[1]);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] totalizarCNF() {
        iRetorno = ECF.iCNFTotalizarComprovantePadrao_ECF_Daruma();
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] pagarCNF(String[] param) {
        iRetorno = ECF.iCNFEfetuarPagamentoFormatado(param[0], param[1]);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] encerrarCNF(String[] param) {
        if (param[0].isEmpty()) {
            iRetorno = ECF.iCNFEncerrarPadrao_ECF_Daruma();
        } else {
            iRetorno = ECF.iCNFEncerrar(param[0]);
        }
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] cancelarCNF(String[] param) {
        iRetorno = ECF.iCNFCancelar_ECF_Daruma();
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] segundaViaCupomVinculado() {
        iRetorno = ECF.iCCDSegundaVia();
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] estornarDocumentosCDCTEF(String forma, String valor, String cooCupom, String cooCDC) {
        // Only cooCDC is sent, with the three other fields empty; forma, valor and cooCupom are
        // not used.
        iRetorno = ECF.iCCDEstornar(cooCDC, "", "", "");
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] linhaCupomVinculadoTEF(String texto) {
        // Sent as is, so '|' is not turned into a newline as in linhaCupomVinculado.
        iRetorno = ECF.iCCDImprimirTexto(texto);
        return getRetorno(iRetorno);
    }

    @Override
    protected Boolean FimPapel() {
        return false;
    }

    @Override
    protected String[] gerarCat52(String[] parametros) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected String[] downloadMFD(String[] params) {
        String nomeArquivo = params[0];
        String tipo = params[1];
        String dtIni = params[2];
        String dtFim = params[3];

        // Type "1" maps to "DATAM" and "2" to "COO", and any other value is passed on unchanged,
        // e.g. "COO" stays "COO". The file name in params[0] goes last in the native call.
        tipo = tipo.equals("1") ? "DATAM" : tipo.equals("2") ? "COO" : tipo;
        iRetorno = ECF.rEfetuarDownloadMFD(tipo, dtIni, dtFim, nomeArquivo);
        return getRetorno(iRetorno);
    }

    @Override
    protected String[] getDataUltRZ() {
        // Always OK: the status of the underlying query is not carried over, so a failure shows
        // only as masked message text in element 1.
        return new String[]{"OK", getDataUltRedZ()};
    }
}
