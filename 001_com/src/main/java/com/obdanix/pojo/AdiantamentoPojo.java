/*
 * Holds one advance row for the period report: who received the advance and how much.
 */
package com.obdanix.pojo;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Vale de colaborador do relatório por período: nome do colaborador e valor do adiantamento.
 */
@Data
public class AdiantamentoPojo {

    private String colaborador;
    private BigDecimal valor;
}
