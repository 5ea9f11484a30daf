/*
 * Pairs a brand with its total. The Lombok all-args constructor takes bandeira and then total, in
 * field order.
 */
package com.obdanix.pojo;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Total recebido numa bandeira de cartão de uma administradora.
 */
@Data
@AllArgsConstructor
public class OperadoraBandeira {

    private String bandeira;
    private BigDecimal total;
}
