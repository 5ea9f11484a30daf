/*
 * Holds a licensed system entry through Lombok accessors. estacoes is an Integer, so it is null
 * until set.
 */
package com.obdanix.pojo;

import lombok.Data;

/**
 * Um sistema liberado na chave de acesso (lista "sistema" do JSON da Keygen): o nome do sistema,
 * como o PDV se identifica ("PAF"), e quantas estações ele pode usar.
 */
@Data
public class Sistema {

    private String nome;
    private Integer estacoes;
}
