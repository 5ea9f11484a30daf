/*
 * Wraps the fiscal printer driver behind simple methods. Each method packs its parameters into the
 * String[] layout the matching Impressora command expects. It then either returns the raw reply,
 * with the status at index 0, or reduces it through valor or lista to plain text or a list. The
 * printer sits in a static field set by the constructor, so every instance talks to the printer
 * passed in last. The coupon and report methods keep no state of their own and map one-to-one onto
 * driver steps (open, add item, totalize, pay, close), so the order of calls is left to the caller
 * and the printer.
 */
package com.obdanix.ECF.Util;

import com.obdanix.ECF.Ecf.Impressora;
import com.obdanix.ECF.model.Identificacao_ecf;
import com.obdanix.ECF.model.Reducao_z;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fachada da impressora fiscal usada pelas telas (CONFIG e PDV). A impressora fica estática: a
 * última capturada é a que responde. Os getters de texto devolvem o valor do comando, ou "" quando
 * a impressora responde "ERRO".
 */
public class ECFUtils {

    /**
     * Shared by all instances: constructing any ECFUtils replaces it for every other one. It is
     * null until the first constructor call, so any method used before that throws
     * NullPointerException.
     */
    public static Impressora impressora;

    public ECFUtils(Impressora impressora) {
        ECFUtils.impressora = impressora;
    }

    private String valor(String[] retorno) {
        // A reply of ["OK", " 123 "] gives "123". ["ERRO", "msg"] or a reply with only a status
        // gives "", so callers cannot tell an error from an empty value.
        return retorno.length > 1 && retorno[0].equals("OK") ? retorno[1].trim() : "";
    }

    /**
     * Separa as listas da impressora ("A;B;C"), ignorando o preenchimento vazio do buffer.
     */
    private List<String> lista(String[] retorno) {
        List<String> lista = new ArrayList<>();
        if (retorno.length > 1 && retorno[0].equals("OK")) {
            for (String item : retorno[1].split(";")) {
                // For example, "T1800;F1; ;====" gives [T1800, F1]: blank items and items starting
                // with '=' are dropped, and the rest are trimmed.
                if (!item.trim().isEmpty() && !item.trim().startsWith("=")) {
                    lista.add(item.trim());
                }
            }
        }
        return lista;
    }

    //<editor-fold defaultstate="collapsed" desc="Informações">
    public String getModeloECF() {
        return valor(impressora.cmdGetModeloECF());
    }

    public String getNumeroSerie() {
        return valor(impressora.cmdGetNumSerie());
    }

    public String getNumeroECF() {
        return valor(impressora.cmdGetNumECF());
    }

    public String getNumCCF() {
        return valor(impressora.cmdGetNumCCF());
    }

    public String getNumUltimoCupom() {
        return valor(impressora.cmdGetUltimoCOO());
    }

    public String getDataHoraImpressora() {
        return valor(impressora.cmdGetDataHora());
    }

    public String getDataUltRZ() {
        return valor(impressora.cmdGetDataUltRZ());
    }

    public String getDataMovimento() {
        return valor(impressora.cmdGetDataMovimento());
    }

    public String getGT() {
        return valor(impressora.cmdGetNumGT());
    }

    public String getPorta() {
        return valor(impressora.cmdGetPorta());
    }

    public String getVersao() {
        return valor(impressora.cmdGetVersao());
    }

    /**
     * "Aberta" ou "Fechada" conforme o sensor da gaveta (1 = aberta).
     */
    public String getStatusGaveta() {
        String[] retorno = impressora.cmdGetStatusGaveta();
        if (!retorno[0].equals("OK")) {
            // On failure the driver's message at index 1 is returned as it is. Callers comparing
            // with "Aberta" or "Fechada" will match neither.
            return retorno.length > 1 ? retorno[1] : "";
        }
        // Any trimmed value other than "1", such as "0" or "", counts as closed.
        return retorno[1].trim().equals("1") ? "Aberta" : "Fechada";
    }

    public String[] getStatusHorarioVerao() {
        return impressora.cmdHorarioVerao("");
    }

    public String[] getDataHoraPrimeiroMovSB() {
        return impressora.cmdGetDataHoraSB();
    }

    public String[] getInformacaoINI(String secao, String chave) {
        return impressora.cmdGetInformacaoINI(new String[]{secao, chave});
    }

    public String[] setInformacaoINI(String secao, String chave, String valor) {
        return impressora.cmdSetInformacaoINI(new String[]{secao, chave, valor});
    }

    /**
     * Chave da configuração do driver (XML da Daruma), com [1] sem o preenchimento do buffer.
     */
    public String[] getInformacaoXML(String secao, String chave) {
        String[] retorno = impressora.cmdRetornaInformacaoXML(new String[]{secao, chave});
        // Always returns exactly two elements, so callers can read [1] even when the driver
        // replied with a status only.
        return new String[]{retorno[0], retorno.length > 1 ? retorno[1].trim() : ""};
    }

    public String[] setInformacaoXML(String secao, String chave, String valor) {
        return impressora.cmdAlteraInformacaoXML(new String[]{secao, chave, valor});
    }

    /**
     * "Situacao" (Ligada/Desligada) e "Estado" (Livre, CupomAberto...) com os nomes de EEstado, ou
     * null se a impressora não respondeu.
     */
    public Map<String, String> getStatusECF() {
        try {
            // A reply with fewer than two elements throws here, and the catch returns null rather
            // than a half-filled map.
            String[] estado = impressora.cmdGetEstadoECF();
            Map<String, String> map = new HashMap<>();
            map.put("Situacao", estado[0]);
            map.put("Estado", estado[1]);
            return map;
        } catch (Exception e) {
            LogUtils.error(e);
            return null;
        }
    }

    public boolean verificaReducaoZPendente() {
        // True only when the trimmed value is exactly "1". An error reply becomes "" and so reads
        // as no pending reduction.
        return valor(impressora.cmdVerificaRedZPendente()).equals("1");
    }

    public Reducao_z getDadosUltimaReducaoZ() {
        return impressora.getDadosZ();
    }

    public Identificacao_ecf getDadosECF() {
        return impressora.getDadosECF();
    }

    public List<String> getFormasPgto() {
        return lista(impressora.cmdListaFormasPgto());
    }

    /**
     * Cada item no formato "NOME=contador".
     */
    public List<String> getRelGerenciais() {
        List<String> lista = new ArrayList<>();
        // Each item is rebuilt from the trimmed text before the first '=' and everything after it.
        // "VENDAS =3" becomes "VENDAS=3", and an item with no '=' gets an empty counter, "X=".
        lista(impressora.cmdListaRelGerenciais()).forEach(rg -> lista.add(rg.split("=")[0].trim() + "=" + (rg.contains("=") ? rg.substring(rg.indexOf('=') + 1) : "")));
        return lista;
    }

    public List<String> getAliquotasCadastradas() {
        return lista(impressora.cmdRetornaAliquotas());
    }

    /**
     * Status do último comando em texto, para mensagem.
     */
    public String getRetornos() {
        String[] retorno = impressora.cmdGetRetornos();
        // Index 0 is skipped and the rest are joined. ["OK", "0", "Sem erro"] gives "0 - Sem
        // erro", and a reply with only a status gives "".
        return String.join(" - ", Arrays.copyOfRange(retorno, 1, retorno.length));
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Cadastros">
    public String[] cadastraAliquota(String aliquota) {
        return impressora.cmdCadastraAliquota(aliquota);
    }

    public String[] cadastraFormaPgto(String forma) {
        return impressora.cmdCadastraFormaPgto(forma);
    }

    /**
     * O driver registra o nome que está no índice 1; o índice 0 (posição) fica para a impressora.
     */
    public String[] cadastraRelGerencial(String nome) {
        return impressora.cmdCadastraRelGerencial(new String[]{"", nome});
    }

    public String[] cadastraTotalizadorNF(String nome) {
        // Uses the same layout as cadastraRelGerencial: an empty position at index 0 and the name
        // at index 1.
        return impressora.cmdCadastraTotalizadorNF(new String[]{"", nome});
    }

    public String[] alteraHorarioVerao() {
        return impressora.cmdAlteraHorarioVerao();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Operações">
    public String[] emiteLeituraX() {
        return impressora.cmdLeituraX();
    }

    public String[] abreGaveta() {
        return impressora.cmdAbrirGaveta();
    }

    /**
     * Redução Z com a data e a hora informadas (ddMMyyyy, HHmmss).
     */
    public String[] emiteReducaoZ(String data, String hora) {
        return impressora.cmdReducaoZ(new String[]{data, hora});
    }

    public String[] sangria(String valor, String mensagem) {
        return impressora.cmdSangria(new String[]{valor, mensagem});
    }

    public String[] suprimento(String valor, String mensagem) {
        return impressora.cmdSuprimento(new String[]{valor, mensagem});
    }

    /**
     * Arquivo Sintegra do intervalo (tipo DATAM com datas ddMMyyyy, ou COO/CRZ). Com o arquivo
     * .MFD informado a geração é offline, a partir dele; vazio, lê a própria impressora.
     */
    public String[] gerarSintegra(String arquivoMFD, String tipo, String inicio, String fim) {
        // The driver reads the six elements by position. The two slots after the file name are
        // always sent empty, and the range type and limits go last.
        return impressora.cmdGerarSintegra(new String[]{arquivoMFD, "", "", tipo, inicio, fim});
    }

    /**
     * Sem CPF abre o cupom padrão; com CPF identifica o consumidor.
     */
    public String[] abrirCupom(String cpf, String nome, String endereco) {
        // When the CPF is blank, nome and endereco are ignored and a single empty element is sent.
        if (cpf == null || cpf.trim().isEmpty()) {
            return impressora.cmdAbrirCupom(new String[]{""});
        }
        // Null name or address is sent as "", so the array never carries a null to the driver.
        return impressora.cmdAbrirCupom(new String[]{cpf, nome == null ? "" : nome, endereco == null ? "" : endereco});
    }

    /**
     * Alíquota (ex. T1800, F1), quantidade, valor unitário, desconto em valor ("" = sem desconto),
     * código, unidade e descrição.
     */
    public String[] venderItem(String aliquota, String quantidade, String valorUnitario, String desconto, String codigo, String unidade, String descricao) {
        // "D$" marks a discount given as money. With desconto "1,50" the slots are "D$" and
        // "1,50"; with a null or blank desconto both slots are "", so whitespace never reaches the
        // driver as a value.
        String tipoDesconto = desconto == null || desconto.trim().isEmpty() ? "" : "D$";
        return impressora.cmdVenderItem(new String[]{aliquota, quantidade, valorUnitario, tipoDesconto, tipoDesconto.isEmpty() ? "" : desconto, codigo, unidade, descricao});
    }

    /**
     * Valor negativo = desconto no subtotal, positivo = acréscimo, vazio = sem ajuste.
     */
    public String[] totalizarCupom(String valor) {
        return impressora.cmdTotalizarCupom(valor);
    }

    public String[] efetuarPagamento(String forma, String valor) {
        return impressora.cmdEfetuarPagamento(new String[]{forma, valor});
    }

    public String[] fecharCupom(String mensagem) {
        // A null message becomes "" so the close command always gets one element.
        return impressora.cmdFecharCupom(new String[]{mensagem == null ? "" : mensagem});
    }

    public String[] cancelarCupom() {
        return impressora.cmdCancelarCupom();
    }

    public String[] abrirRelatorioGerencial(String nome) {
        return impressora.cmdAbrirRelGerencial(nome);
    }

    /**
     * Cada '|' do texto é uma linha do relatório.
     */
    public String[] linhaRelatorioGerencial(String texto) {
        return impressora.cmdLinhaRelatorio(texto);
    }

    public String[] fecharRelatorioGerencial() {
        return impressora.cmdFecharRelatorio();
    }

    /**
     * Relatório do Menu Fiscal: LMFC ou LMFS (impressas), "Espelho MFD" ou "Arquivo MFD" (arquivo
     * do driver), do intervalo tipo DATAM (datas ddMMyyyy) ou CRZ.
     */
    public String[] relatorioMenuFiscal(String relatorio, String tipo, String inicio, String fim) {
        // Matching uses the exact text. Any other name, such as "LMFC" or "LMFS", falls to the
        // default and goes to cmdGetLMF as the first element. A null relatorio throws
        // NullPointerException.
        switch (relatorio) {
            case "Espelho MFD":
                return impressora.cmdEspelhoMFD(new String[]{tipo, inicio, fim});
            case "Arquivo MFD":
                return impressora.cmdGetArqMFD(new String[]{tipo, inicio, fim});
            default:
                return impressora.cmdGetLMF(new String[]{relatorio, tipo, inicio, fim});
        }
    }

    public String[] downladMFD(String arquivo, String tipo, String inicio, String fim) {
        // Uses the same four-element layout as the Menu Fiscal reports, with the output file name
        // in the first position.
        return impressora.cmdDownloadMFD(new String[]{arquivo, tipo, inicio, fim});
    }

    public String[] gerarCat52(String arquivoMFD, String data) {
        return impressora.cmdGerarCat52(new String[]{arquivoMFD, data});
    }
    //</editor-fold>
}
