/*
 * Selects which receipt texts Cappta.retorno copies into an approved result.
 */
package com.rallato.cappta.services.enums;

/**
 * Vias de comprovante na reimpressão.
 */
public enum TipoVia {
    TIPO_VIA_TODAS, TIPO_VIA_CLIENTE, TIPO_VIA_LOJA
}
