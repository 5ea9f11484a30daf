/*
 * Turns an encrypted licence string into readable fields. CriptoUtils.decripto is called with MD5
 * and AES, Gson maps the resulting JSON into the private DadosChave holder, and the fields come
 * back in a fixed positional list.
 */
package com.obdanix.ECF.Util;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Leitura da chave de licença (empresa.licenca): JSON criptografado com CriptoUtils (MD5/AES),
 * o mesmo formato que pojo.Keygen do PAF lê. Só lê; não gera chaves.
 */
public class ChaveAcessoUtil {

    private static class DadosChave {
        String cnpj;
        String tipoSistema;
        Date dtVencimento;
    }

    /**
     * Devolve [0] CNPJ, [1] validade "ddMMyyyy" e [2] tipo de sistema da chave.
     */
    public static List<Object> descriptografaChave(String chave) {
        // Gson fills the fields by matching the JSON key names to the field names, so the keys
        // must be cnpj, tipoSistema and dtVencimento. dtVencimento is parsed with Gson's default
        // Date handling.
        DadosChave dados = new Gson().fromJson(CriptoUtils.decripto(chave, "MD5", "AES"), DadosChave.class);
        // Callers read the result by index, so the order CNPJ, formatted expiry date, system type
        // must not change. Arrays.asList gives a fixed-size list.
        return Arrays.asList(dados.cnpj, Util.formataData(dados.dtVencimento, "ddMMyyyy"), dados.tipoSistema);
    }
}
