/*
 * Produces an EAD signature line for a file. It runs the external openssl executable to sign an
 * MD5 digest with the private key, then reads the hex signature back from a temporary file.
 * gerarAssinatura first calls Util.removeUltimaLinhaArquivo on the file, signs it, and appends the
 * resulting line to it. gerarEAD only returns the line and leaves the file as it is. Both delete
 * the shared sign.tmp before each run, so a signature from an earlier run is never read.
 */
package com.obdanix.ECF.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AssinaEADUtil {

    /**
     * Built once when this class is loaded, from ControllerUtils.dirOpenSSL, so later changes to
     * that field do not reach these paths.
     */
    static String openSSL = ControllerUtils.dirOpenSSL + "openssl.exe";
    static String EADSeparada = ControllerUtils.dirOpenSSL + "sign.tmp";

    public static String gerarAssinatura(String pathFileAssinar) {
        try {
            File fPriv = new File(ControllerUtils.dirChavePrivada);
            if (!fPriv.exists()) {
                System.err.println("Chave privada nao encontrada");
                return null;
            }

            Util.removeUltimaLinhaArquivo(pathFileAssinar);
            File fArquivo = new File(pathFileAssinar);
            File fSign = new File(EADSeparada);
            fSign.delete();

            Runtime rt = Runtime.getRuntime();
            // With -hex, openssl writes a single line of the form label= hexdigits, which the code
            // below reads back.
            Process pr = rt.exec(openSSL + " dgst -md5 -sign " + fPriv.getAbsolutePath() + " -out " + fSign.getAbsolutePath() + " -hex " + fArquivo.getAbsolutePath());
            if (pr.waitFor() != 0 || !fSign.exists()) {
                System.err.println("Falha ao gerar assinatura");
                return null;
            }

            StringBuffer sbSign = new StringBuffer();
            FileInputStream inSign = new FileInputStream(fSign);
            byte[] b = new byte[inSign.available()];
            inSign.read(b);
            sbSign.append(new String(b));
            // Keeps the text after the first '=' and trims it, so an output of "MD5(x)= 3fa1"
            // gives "EAD3fa1" followed by CRLF. With no '=', indexOf yields -1 and the whole text
            // is kept.
            String assinatura = "EAD" + sbSign.substring(sbSign.indexOf("=") + 1).trim() + "\r\n";
            // acrescenta a linha EAD ao final do arquivo assinado
            FileOutputStream outArquivo = new FileOutputStream(fArquivo, true);
            outArquivo.write(assinatura.getBytes());
            outArquivo.flush();
            outArquivo.close();
            return assinatura;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String gerarEAD(String pathFileAssinar) {
        try {
            File fileChave = new File(ControllerUtils.dirChavePrivada);
            if (!fileChave.exists()) {
                System.err.println("Chave privada nao encontrada");
            }
            File fileSemEAD = new File(pathFileAssinar);
            File fileTemp = new File(EADSeparada);
            fileTemp.delete();
            Runtime rt = Runtime.getRuntime();
            // Same command as in gerarAssinatura, but the file is signed exactly as it is on disk,
            // with no line removed first.
            Process pr = rt.exec(openSSL + " dgst -md5 -sign " + fileChave.getAbsolutePath() + " -out "
                    + fileTemp.getAbsolutePath() + " -hex " + fileSemEAD.getAbsolutePath());
            if (pr.waitFor() != 0 || !fileTemp.exists()) {
                System.err.println("Falha ao gerar assinatura");
                return null;
            }

            StringBuffer sbSign = new StringBuffer();
            FileInputStream inSign = new FileInputStream(fileTemp);
            byte[] b = new byte[inSign.available()];
            inSign.read(b);
            sbSign.append(new String(b));
            return "EAD" + sbSign.substring(sbSign.indexOf("=") + 1).trim() + "\r\n";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
