/*
 * Maps the montagem JSON into a list of entries holding product, quantity and cost, using Gson.
 * Gson ignores any other fields that the stored items carry.
 */
package com.obdanix.pojo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Um produto escolhido numa montagem. O item "Montagem" guarda em sabores_pizza a lista JSON
 * destes produtos (os Pedido_item que o ComboView grava), da qual só se leem produto, quantidade
 * e custo para a baixa de estoque.
 */
@Data
public class AcompanhamentoMontagem {

    private Integer id_produto;
    private BigDecimal quantidade;
    private BigDecimal custo;

    /**
     * Lista vazia quando o item não traz montagem (JSON nulo ou vazio).
     */
    public static List<AcompanhamentoMontagem> lista(String json) {
        // Gson returns null for null or empty input, and that is replaced here by an empty list.
        // Malformed JSON throws an exception instead.
        List<AcompanhamentoMontagem> acompanhamentos = new Gson().fromJson(json, new TypeToken<List<AcompanhamentoMontagem>>() {
        }.getType());
        return acompanhamentos == null ? new ArrayList<>() : acompanhamentos;
    }
}
