/*
 * Fetches a URL through OUtils.GET and parses the response body as a JSON object or a JSON array.
 */
package com.obdanix.paf.util;

import com.obdanix.ECF.Util.LogUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consulta a web services que respondem JSON por HTTP GET (CEP, endereços, distâncias).
 */
public class WSConsumeJson {

    /**
     * O objeto JSON da resposta. Sem resposta (sem rede, erro HTTP) o erro vai para o log e o
     * objeto volta vazio, de modo que a leitura de qualquer chave dá JSONException ao chamador.
     */
    public static JSONObject consumeJson(String url) {
        try {
            return new JSONObject(OUtils.GET(url));
        } catch (IOException e) {
            LogUtils.error(e);
            return new JSONObject();
        }
    }

    /**
     * Unlike consumeJson, a failed request here reaches the caller as an IOException. In both
     * methods, a body that is not valid JSON throws from the parser.
     */
    public static JSONArray consumeJsonArray(String url) throws IOException {
        return new JSONArray(OUtils.GET(url));
    }

}
