/*
 * Carries one closing-report row through Lombok accessors. The all-args constructor takes forma,
 * valorCalculado, valorDiferenca and valorInformado, in field order.
 */
package com.obdanix.pojo;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Linha do relatório FECHAMENTO_CAIXA: forma, valor calculado, diferença e valor informado.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConferenciaFechamentoCaixa {

    private String forma;
    private BigDecimal valorCalculado;
    private BigDecimal valorDiferenca;
    private BigDecimal valorInformado;
}
