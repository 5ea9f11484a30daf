/*
 * Central static values for the application's Windows file locations, rooted at C:\Chef\, plus a
 * few values taken from JVM system properties when the class loads. Other classes read these
 * fields directly: AssinaEADUtil builds its openssl paths from dirOpenSSL, and OFile uses
 * dirConfig and dirTemp. Many fields are public static but not final, and several are derived from
 * others during static initialization. Reassigning a field later therefore does not update the
 * fields already built from it.
 */
package com.obdanix.ECF.Util;

public class ControllerUtils {

    /**
     * CONFIGURAÇÃO DO SISTEMA
     * <p>
     * VERSAO_SISTEMA => versão do sistema NOME_SISTEMA => nome do aplicativo DIR_SISTEMA
     * => diretório onde esta instalado o sistema, terminado em \\ EX: C:\\Chef\\ DIR_AUDIO =>
     * diretório onde estão os arquivos de audio EX: C:\\Chef\\Musica - DIR_SCHEMAS_NFCE => diretório onde estão os
     * schemas da NFCe DIR_XML_NFCE => diretório onde estão os arquivos das NFCe
     */
    public static final String RELEASE_VERSAO= "";
    public static final String VERSAO_SISTEMA = "2.5.E ";
    public static final String NOME_SISTEMA = "Metre";
    public static final String DIR_SISTEMA = "C:\\Chef\\";
    public static final String DIR_AUDIO = DIR_SISTEMA + "Musica";
    public static final String DIR_SCHEMAS_NFCE = DIR_SISTEMA + "Schemas4.1\\";
    public static final String DIR_XML_NFCE = DIR_SISTEMA + "NFCe\\";
    public static final String DIR_XML_NFCE_INUTILIZADAS = DIR_SISTEMA + "NFCe\\Inutilizadas\\";
    public static final String DIR_XML_NFCE_CANCELADAS = DIR_SISTEMA + "NFCe\\Canceladas";
    public static final String DIR_COMPROVANTES = DIR_SISTEMA + "Comprovantes\\";

    /**
     * Concatenates with no separator and keeps the version's trailing space, so the name is
     * followed directly by "2.5.E ".
     */
    public static String nomeCompletoSistema = ControllerUtils.NOME_SISTEMA + ControllerUtils.VERSAO_SISTEMA;
    /**
     * Holds the JVM's data model, typically "32" or "64". If the property is absent the value is
     * null, and the concatenations below then contain the text "null".
     */
    public static String versaoSO = System.getProperty("sun.arch.data.model");
    public static String dirJava = System.getProperty("java.home");
    public static String dirTemp = System.getProperty("java.io.tmpdir");

    public static final String dirAutenticados = "C:\\Chef\\Bin\\"; //diretório onde os arquivos autenticados estão
    public static String dirOpenSSL = dirAutenticados + "OpenSSL-Win32\\bin\\"; //diretório onde está o OpenSSL
    /**
     * Evaluated once, in declaration order, from the initial dirOpenSSL, giving
     * C:\Chef\Bin\OpenSSL-Win32\bin\private.key. Changing dirOpenSSL afterwards leaves this path
     * unchanged.
     */
    public static final String dirChavePrivada = ControllerUtils.dirOpenSSL + "private.key";
    /**
     * Follows the JVM's bitness, not the operating system's: a 64-bit JVM gives a name ending in
     * 64.dll even if a 32-bit library is expected.
     */
    public static String nomeDLLBematech = "BemaFI" + ControllerUtils.versaoSO + ".dll";
    public static String nomeDLLDaruma = "DarumaFrameWork.dll";
    /**
     * Mixes backslashes and forward slashes, giving C:\Chef\balanca/x64/ on a 64-bit JVM; Windows
     * accepts both separators.
     */
    public static String dirFilesBalanca = "C:\\Chef\\balanca" + "/x" + ControllerUtils.versaoSO + "/";
    public static String nomeArqAnexoIII = "AnexoIII.txt";
    public static String nomeArqAnexoIV = "AnexoIV.txt";
    public static String nomeArqAnexoVI = "AnexoVI.txt";
    public static String nomeArqIndTecProducao = "Indice_Tec_de_Producao.txt";
    public static String dirSintegra = dirAutenticados + "Sintegra\\";
    public static String dirAnexoIII = dirAutenticados + ControllerUtils.nomeArqAnexoIII;
    public static String dirAnexoIV = dirAutenticados + ControllerUtils.nomeArqAnexoIV;
    public static String dirAnexoVI = dirAutenticados + ControllerUtils.nomeArqAnexoVI;
    public static String dirIndTecProducao = dirAutenticados + ControllerUtils.nomeArqIndTecProducao;
    public static String dirBemaSB = dirAutenticados + "BemaSB32.dll";
    public static String dirConfig = "C:\\Chef\\Config.ini";
    public static String dirBalancas = "C:\\Chef\\Balanca.ini";
    public static String dirImpressoras = "C:\\Chef\\Impressoras.ini";
    public static String dirECF = "C:\\Chef\\ECF.ini";
    public static String dirNFCe = "C:\\Chef\\NFCe.ini";
    public static String dirTEF = "C:\\Chef\\TEF.ini";
    public static String dirBemaSBini = "C:\\Chef\\BemaSB32.ini";
    public static String dirAuxiliar = "C:\\Chef\\Auxiliar.txt";
    public static String dirParamSistema = "C:\\Chef\\Metre.ini";
    public static final String executavel = "Metre PAF.exe";
    public static final String dirExecutavel = "C:\\Chef\\Bin\\Metre PAF.exe";

    /**
     * Returns the same bemafi.xml path as getDirFileXMLBematech.
     */
    public static String getDirFileXMLDaruma() {
        return "C:\\Chef\\Bin\\bemafi.xml";
    }

    public static String getDirFileDLLDaruma() {
        return "C:\\Chef\\Bin\\" + nomeDLLDaruma;
    }


    public static String getDirFileXMLBematech() {
        return "C:\\Chef\\Bin\\bemafi.xml";
    }

    public static String getDirFileDLLBematech() {
        return "C:\\Chef\\Bin\\" + nomeDLLBematech;
    }

    public static String getDirFileINIBematech() {
        return "C:\\Chef\\Bin\\BemaFI32.ini";
    }

}
