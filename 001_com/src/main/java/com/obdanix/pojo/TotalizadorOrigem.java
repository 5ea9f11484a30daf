/*
 * Pairs a label with an amount through Lombok accessors, with no logic.
 */
package com.obdanix.pojo;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Linha de totalização: uma origem (tipo de pedido, produto, grupo...) e o seu valor.
 */
@Data
public class TotalizadorOrigem {

    private String origem;
    private BigDecimal valor;
}
