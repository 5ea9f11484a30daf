/*
 * Each constant carries the display text returned by getDescricao; the constant name and that text
 * differ only in letter case.
 */
package com.obdanix.ECF.model.enums;

/**
 * Tipos de movimento gravados em caixa_item.tipo.
 */
public enum CaixaItemStatus {

    RECEBIMENTO("Recebimento"),
    PAGAMENTO("Pagamento"),
    ADIANTAMENTO("Adiantamento");

    private final String descricao;

    CaixaItemStatus(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }
}
