/*
 * Holds one row of monthly revenue per cash day. Lombok generates the accessors plus an empty
 * constructor and an all-fields constructor whose argument order follows the field order.
 */
package com.obdanix.pojo;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Faturamento de um dia de caixa no mês: as colunas da apuração mensal do e-mail de
 * encerramento.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApuracaoFaturamento {

    private Date dia;
    private BigDecimal produtos;
    private BigDecimal servico;
    private BigDecimal couvert;
    private BigDecimal entrega;
    private BigDecimal acrescimo;
    private BigDecimal desconto;
    private BigDecimal adiantamentos;
    private BigDecimal total;
}
