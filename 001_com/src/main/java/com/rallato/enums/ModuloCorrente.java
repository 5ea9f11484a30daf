/*
 * Names the sales area the operator is in; the constants carry no other data.
 */
package com.rallato.enums;

/**
 * Área de venda em que o operador está trabalhando: salão (mesas/comandas), balcão ou delivery.
 */
public enum ModuloCorrente {
    SALAO,
    BALCAO,
    DELIVERY
}
