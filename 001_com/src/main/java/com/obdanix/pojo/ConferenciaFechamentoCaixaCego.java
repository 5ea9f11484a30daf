/*
 * Carries one blind-closing row through Lombok accessors. The all-args constructor takes forma and
 * then valorInformado, matching the field order.
 */
package com.obdanix.pojo;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Linha do relatório FECHAMENTO_CAIXA_CEGO: forma e valor informado pelo operador.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConferenciaFechamentoCaixaCego {

    private String forma;
    private BigDecimal valorInformado;
}
