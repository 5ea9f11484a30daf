/*
 * Holds one product from an assembly list through Lombok accessors. No field has a default, so
 * each stays null until set.
 */
package com.obdanix.pojo;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Um produto da lista JSON de uma montagem (sabores_pizza do item), lido para somar os preços
 * quando o produto tem valor_montagem_incidem.
 */
@Data
public class PedidoItemMontagem {

    private Integer id_produto;
    private BigDecimal quantidade;
    private BigDecimal preco;
    private BigDecimal total;
}
