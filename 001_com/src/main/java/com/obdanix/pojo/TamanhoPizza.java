/*
 * Maps a size name to a sort position through the fixed ORDEM list, so sizes can be ordered by
 * posicao instead of by name.
 */
package com.obdanix.pojo;

import java.util.Arrays;
import java.util.List;

import lombok.Data;

/**
 * Tamanho de pizza (produto.tamanho_pizza) e a sua posição na ordem de exibição, do menor para o
 * maior e depois os customizados.
 */
@Data
public class TamanhoPizza {

    private static final List<String> ORDEM = Arrays.asList("Fatia", "Brotinho", "Pequena", "Media", "Grande", "Gigante", "Familia",
            "Extra", "Customizada", "Customizada 1", "Customizada 2", "Customizada 3", "Customizada 4");

    private String descricao;
    private Integer posicao;

    public TamanhoPizza(String descricao, Integer posicao) {
        this.descricao = descricao;
        this.posicao = posicao;
    }

    /**
     * Um tamanho fora da lista conhecida vai para o fim.
     */
    public static TamanhoPizza findTamanho(String descricao) {
        // The match is exact and case sensitive. "Media" gives 3, while "media" is not found and
        // gets ORDEM.size(), which is 13, placing it after every known size.
        int posicao = ORDEM.indexOf(descricao);
        return new TamanhoPizza(descricao, posicao < 0 ? ORDEM.size() : posicao);
    }
}
