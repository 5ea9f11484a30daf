/*
 * Holds a card total built from a name and an amount. bandeiras starts as an empty list, never
 * null, so brand rows can be added to it directly.
 */
package com.obdanix.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Total recebido em cartão por administradora (ou por tipo, débito/crédito), com o detalhe por
 * bandeira.
 */
@Data
public class Operadora {

    private String operadora;
    private BigDecimal total;
    private List<OperadoraBandeira> bandeiras = new ArrayList<>();

    public Operadora(String operadora, BigDecimal total) {
        this.operadora = operadora;
        this.total = total;
    }
}
