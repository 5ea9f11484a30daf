/*
 * Enumerates the situation and state values of a fiscal printer, with no fields or behaviour
 * beyond the constants.
 */
package com.obdanix.ECF.Ecf;

/**
 * Situação (Desligada/Ligada) e estado (Livre, CupomAberto...) de uma impressora fiscal. Os
 * controladores comparam com name().
 */
public enum EEstado {
    Desligada, Ligada, Livre, CupomAberto, Pagando, ReducaoPendente, ECFBloqueada, EmitindoRelatorio, RelatorioFechado
}
