/*
 * Declares every fiscal-printer command as an abstract method that a driver subclass implements,
 * and exposes a subset through public cmd methods. Each cmd method calls the matching protected
 * command and returns its array unchanged. The lifecycle methods and the two that return model
 * objects, getDadosZ and getDadosECF, are public themselves and have no wrapper. Commands without
 * a cmd wrapper can be called only from this package and from subclasses. The class holds no
 * fields, so any connection or port kept between ativar, conectar and the commands lives in the
 * subclass.
 */
package com.obdanix.ECF.Ecf;

import com.obdanix.ECF.model.Identificacao_ecf;
import com.obdanix.ECF.model.Reducao_z;

/**
 * Base dos drivers de impressora fiscal (ECF_Daruma, ECF_Bematech). Os comandos devolvem String[]
 * com [0] = "OK" ou "ERRO" e [1] = valor ou texto do erro. Os comandos são protegidos; quem está
 * fora deste pacote e da hierarquia (ECFUtils) usa os métodos públicos cmd*.
 */
public abstract class Impressora {

    /**
     * ativar and conectar are declared to throw Exception, so their failures arrive as exceptions
     * rather than as an ERRO array; desativar declares no checked exception.
     */
    public abstract void ativar() throws Exception;
    /**
     * porta, velocidade and modelo go to the driver as given; which values are accepted depends on
     * the subclass.
     */
    public abstract void conectar(String porta, int velocidade, int modelo) throws Exception;
    public abstract void desativar();
    /**
     * A concrete driver has to implement every abstract method here, including those that no cmd
     * wrapper exposes.
     */
    protected abstract String[] abrirGaveta();
    /**
     * cortarPapel has no cmd wrapper, so code outside this package and the subclasses cannot call
     * it.
     */
    protected abstract String[] cortarPapel();
    protected abstract String[] getDataHora();
    /**
     * getDataHoraAtualizacaoSB has no wrapper, while getDataHoraSB below does.
     */
    protected abstract String[] getDataHoraAtualizacaoSB();
    protected abstract String[] getDataHoraSB();
    protected abstract String[] getVersao();
    protected abstract String[] getNumECF();
    protected abstract String[] getNumCCF();
    /**
     * getNumCupom and getNumItem, and below them getNumBruto through getNumCRZ, have no cmd
     * wrapper, unlike getNumECF, getNumCCF, getNumSerie and getNumGT.
     */
    protected abstract String[] getNumCupom();
    protected abstract String[] getNumItem();
    protected abstract String[] getNumSerie();
    protected abstract String[] getNumGT();
    protected abstract String[] getNumBruto();
    protected abstract String[] getNumGNF();
    protected abstract String[] getNumGRG();
    protected abstract String[] getNumCDC();
    protected abstract String[] getNumCRO();
    protected abstract String[] getNumCRZ();
    protected abstract String[] abrirRelGerencial(String nomeRelatorio);
    protected abstract String[] linhaRelatorio(String texto);
    /**
     * The cupom vinculado commands take their parameters as an array whose layout each driver
     * defines, and none of them has a cmd wrapper.
     */
    protected abstract String[] abrirCupomVinculado(String[] params);
    protected abstract String[] linhaCupomVinculado(String texto);
    protected abstract String[] fechaCupomVinculado();
    protected abstract String[] fecharRelatorio();
    /**
     * pularLinhas takes a boxed Integer, so a null count reaches the driver as null.
     */
    protected abstract String[] pularLinhas(Integer linhas);
    /**
     * From abrirCupom to fecharCupom every command is wrapped, and each wrapper passes its
     * argument through without copying or checking it.
     */
    protected abstract String[] abrirCupom(String[] params);
    protected abstract String[] venderItem(String[] parametros);
    protected abstract String[] totalizarCupom(String valor);
    protected abstract String[] efetuarPagamento(String[] params);
    protected abstract String[] fecharCupom(String[] parametros);
    protected abstract String[] sangria(String[] parametros);
    protected abstract String[] suprimento(String[] param);
    protected abstract String[] leituraX();
    protected abstract String[] reducaoZ(String[] param);
    /**
     * getDadosZ is public and returns a Reducao_z object instead of an array, so it needs no
     * wrapper and the OK/ERRO pair does not apply to it.
     */
    public abstract Reducao_z getDadosZ();
    protected abstract String[] getLMF(String[] params);
    /**
     * getArqMF has no wrapper, while getLMF and getArqMFD do.
     */
    protected abstract String[] getArqMF(String[] param);
    protected abstract String[] getArqMFD(String[] param);
    protected abstract String[] getPorta();
    protected abstract String[] verificaRedZPendente();
    protected abstract String[] getRetornos();
    protected abstract String[] cancelarCupom();
    /**
     * None of the item cancelling commands is wrapped; cancelaUltimoItem takes a single String,
     * cancelaItemParcial an array.
     */
    protected abstract String[] cancelarItemAleatorio(String item);
    protected abstract String[] cancelaItemParcial(String[] param);
    protected abstract String[] cancelaUltimoItem(String valor);
    protected abstract String[] retornaAliquotas();
    protected abstract String[] cadastraAliquota(String valor);
    protected abstract String[] listaFormasPgto();
    protected abstract String[] cadastraFormaPgto(String valor);
    /**
     * listaTotalizadoresNF has no wrapper, although cadastraTotalizadorNF below does.
     */
    protected abstract String[] listaTotalizadoresNF();
    protected abstract String[] cadastraTotalizadorNF(String[] param);
    protected abstract String[] getInformacao(String indice);
    protected abstract String[] espelhoMFD(String[] param);
    protected abstract String[] relatorioFiscais(String[] param);
    protected abstract String[] verificaDiferencaHoraPCeImpressora();
    protected abstract String[] horarioVerao(String parametro);
    protected abstract String[] retornaInformacaoXML(String[] parametro);
    protected abstract String[] alteraInformacaoXML(String[] parametro);
    protected abstract String[] getStatusGaveta();
    /**
     * getDadosECF, like getDadosZ, is public and returns a model object rather than an array.
     */
    public abstract Identificacao_ecf getDadosECF();
    protected abstract String[] getInformacaoINI(String[] parametro);
    protected abstract String[] setInformacaoINI(String[] parametro);
    /**
     * getNumLoja, getNumOperador, identificaOperadorECF and abrirDia are protected only, with no
     * wrapper.
     */
    protected abstract String[] getNumLoja();
    protected abstract String[] getNumOperador();
    protected abstract String[] getDataMovimento();
    protected abstract String[] alteraHorarioVerao();
    protected abstract String[] identificaOperadorECF(String parametro);
    protected abstract String[] abrirDia(String[] parametros);
    protected abstract String[] getModeloECF();
    protected abstract String[] getEstadoECF();
    protected abstract String[] getIE();
    protected abstract String[] imprimeConfigECF();
    protected abstract String[] listaRelGerenciais();
    protected abstract String[] cadastraRelGerencial(String[] parametro);
    /**
     * getUltimoCOO is wrapped, but getUltimoGRG, getUltimoGNF and getUltimoCER are not.
     */
    protected abstract String[] getUltimoCOO();
    protected abstract String[] geraRelatorioFiscalMF_MFD_binario(String[] parametros);
    protected abstract String[] getMarca();
    protected abstract String[] getNumSeqECF();
    protected abstract String[] geraAtoCotepe(String[] parametros);
    protected abstract String[] getUltimoGRG();
    protected abstract String[] getUltimoGNF();
    protected abstract String[] getDataUltMovimento();
    protected abstract String[] getUltimoCER();
    /**
     * ultimoItemVendido returns a single String rather than an array, so the OK/ERRO layout does
     * not apply to it.
     */
    protected abstract String ultimoItemVendido();
    protected abstract String[] gerarSintegra(String[] param);
    /**
     * None of the CNF commands, from abrirCNF to cancelarCNF, has a wrapper.
     */
    protected abstract String[] abrirCNF(String[] param);
    protected abstract String[] lancarCNF(String[] param);
    protected abstract String[] totalizarCNF();
    protected abstract String[] pagarCNF(String[] param);
    protected abstract String[] encerrarCNF(String[] param);
    protected abstract String[] cancelarCNF(String[] param);
    protected abstract String[] segundaViaCupomVinculado();
    /**
     * estornarDocumentosCDCTEF takes four separate Strings instead of a parameter array.
     */
    protected abstract String[] estornarDocumentosCDCTEF(String forma, String valor, String cooCupom, String cooCDC);
    protected abstract String[] linhaCupomVinculadoTEF(String texto);
    /**
     * FimPapel returns a boxed Boolean, so a caller must allow for null; it is the only command
     * whose result is not text.
     */
    protected abstract Boolean FimPapel();
    protected abstract String[] gerarCat52(String[] parametros);
    protected abstract String[] downloadMFD(String[] params);
    protected abstract String[] getDataUltRZ();

    //<editor-fold defaultstate="collapsed" desc="Acesso público aos comandos">
    public String[] cmdAbrirGaveta() {
        // Each cmd method only forwards to its protected command and returns the same array, with
        // no checks, logging or error handling, so null arguments and unchecked exceptions from
        // the driver reach the caller as they are.
        return abrirGaveta();
    }

    public String[] cmdGetDataHora() {
        return getDataHora();
    }

    public String[] cmdGetDataHoraSB() {
        return getDataHoraSB();
    }

    public String[] cmdGetVersao() {
        return getVersao();
    }

    public String[] cmdGetNumECF() {
        return getNumECF();
    }

    public String[] cmdGetNumCCF() {
        return getNumCCF();
    }

    public String[] cmdGetNumSerie() {
        return getNumSerie();
    }

    public String[] cmdGetNumGT() {
        return getNumGT();
    }

    public String[] cmdAbrirRelGerencial(String nomeRelatorio) {
        // nomeRelatorio is passed through untouched; which names are valid depends on the driver.
        return abrirRelGerencial(nomeRelatorio);
    }

    public String[] cmdLinhaRelatorio(String texto) {
        return linhaRelatorio(texto);
    }

    public String[] cmdFecharRelatorio() {
        return fecharRelatorio();
    }

    public String[] cmdAbrirCupom(String[] params) {
        // params is handed over as the same array instance, so any change the driver makes to it
        // is visible to the caller.
        return abrirCupom(params);
    }

    public String[] cmdVenderItem(String[] parametros) {
        return venderItem(parametros);
    }

    public String[] cmdTotalizarCupom(String valor) {
        // The total travels as text, and its number format is whatever the driver parses.
        return totalizarCupom(valor);
    }

    public String[] cmdEfetuarPagamento(String[] params) {
        return efetuarPagamento(params);
    }

    public String[] cmdFecharCupom(String[] parametros) {
        return fecharCupom(parametros);
    }

    public String[] cmdCancelarCupom() {
        return cancelarCupom();
    }

    public String[] cmdSangria(String[] parametros) {
        return sangria(parametros);
    }

    public String[] cmdSuprimento(String[] param) {
        return suprimento(param);
    }

    public String[] cmdGerarSintegra(String[] param) {
        return gerarSintegra(param);
    }

    public String[] cmdLeituraX() {
        return leituraX();
    }

    public String[] cmdReducaoZ(String[] param) {
        // The parameter array goes to the driver untouched, as with every other wrapper.
        return reducaoZ(param);
    }

    public String[] cmdGetLMF(String[] params) {
        return getLMF(params);
    }

    public String[] cmdGetArqMFD(String[] param) {
        // Only the MFD file command is exposed here; the MF file command has no public route.
        return getArqMFD(param);
    }

    public String[] cmdEspelhoMFD(String[] param) {
        return espelhoMFD(param);
    }

    public String[] cmdGetPorta() {
        return getPorta();
    }

    public String[] cmdVerificaRedZPendente() {
        return verificaRedZPendente();
    }

    public String[] cmdGetRetornos() {
        return getRetornos();
    }

    public String[] cmdRetornaAliquotas() {
        return retornaAliquotas();
    }

    public String[] cmdCadastraAliquota(String valor) {
        return cadastraAliquota(valor);
    }

    public String[] cmdListaFormasPgto() {
        return listaFormasPgto();
    }

    public String[] cmdCadastraFormaPgto(String valor) {
        return cadastraFormaPgto(valor);
    }

    public String[] cmdCadastraTotalizadorNF(String[] param) {
        return cadastraTotalizadorNF(param);
    }

    public String[] cmdHorarioVerao(String parametro) {
        return horarioVerao(parametro);
    }

    public String[] cmdRetornaInformacaoXML(String[] parametro) {
        return retornaInformacaoXML(parametro);
    }

    public String[] cmdAlteraInformacaoXML(String[] parametro) {
        return alteraInformacaoXML(parametro);
    }

    public String[] cmdGetStatusGaveta() {
        return getStatusGaveta();
    }

    public String[] cmdGetInformacaoINI(String[] parametro) {
        return getInformacaoINI(parametro);
    }

    public String[] cmdSetInformacaoINI(String[] parametro) {
        return setInformacaoINI(parametro);
    }

    public String[] cmdGetDataMovimento() {
        return getDataMovimento();
    }

    public String[] cmdAlteraHorarioVerao() {
        return alteraHorarioVerao();
    }

    public String[] cmdGetModeloECF() {
        return getModeloECF();
    }

    public String[] cmdGetEstadoECF() {
        return getEstadoECF();
    }

    public String[] cmdListaRelGerenciais() {
        return listaRelGerenciais();
    }

    public String[] cmdCadastraRelGerencial(String[] parametro) {
        return cadastraRelGerencial(parametro);
    }

    public String[] cmdGetUltimoCOO() {
        return getUltimoCOO();
    }

    public String[] cmdGerarCat52(String[] parametros) {
        // gerarCat52 and downloadMFD below take their parameter arrays exactly as the caller built
        // them.
        return gerarCat52(parametros);
    }

    public String[] cmdDownloadMFD(String[] params) {
        return downloadMFD(params);
    }

    public String[] cmdGetDataUltRZ() {
        return getDataUltRZ();
    }
    //</editor-fold>
}
