/*
 * STAND-IN for br.com.daruma.jna.UTIL, the JNA binding of DarumaFrameWork.dll's registry
 * functions, which read and write keys of DarumaFrameWork.xml (sections ECF, START...). Here the
 * keys live in the in-memory printer of br.com.daruma.jna.ECF, whose behaviour they drive
 * (ECF/PortaSerial, ECF/ModoGaveta, START/LocalArquivosRelatorios).
 */
package br.com.daruma.jna;

public class UTIL {

    public static int regAlteraValorChave(String produto, String chave, String valor) {
        if (produto == null || chave == null || produto.trim().isEmpty() || chave.trim().isEmpty()) {
            ECF.IMPRESSORA.erro = 195;
            return 0;
        }
        ECF.IMPRESSORA.config.put(produto.trim() + "/" + chave.trim(), valor == null ? "" : valor);
        ECF.IMPRESSORA.erro = 0;
        return 1;
    }

    public static int regRetornaValorChave(String produto, String chave, char[] valor) {
        String v = ECF.IMPRESSORA.config.get(produto.trim() + "/" + chave.trim());
        if (v == null) {
            ECF.preenche(valor, "");
            ECF.IMPRESSORA.erro = 40;
            return 0;
        }
        ECF.IMPRESSORA.erro = 0;
        return ECF.preenche(valor, v);
    }
}
