/*
 * Pairs each constant with a string that getPath returns; PREFIX holds the ".jasper" file
 * extension, while every other constant holds a report name, which sometimes differs from the
 * constant's own name.
 */
package com.rallato.services.interfaces;

public enum Impressoes {

    PREFIX(".jasper"),
    IMPRESSAO_PEDIDO("IMPRESSAO_PEDIDO"),
    IMPRESSAO_PEDIDO_BALCAO("IMPRESSAO_PEDIDO_BALCAO"),
    IMPRESSAO_PEDIDO_DELIVERY("IMPRESSAO_PEDIDO_DELIVERY"),
    IMPRESSAO_FECHAMENTO_CONTA("FECHAMENTO_CONTA"),
    IMPRESSAO_LIBERACAO("COMPROVANTE_LIBERACAO"),
    IMPRESSAO_BALANCA("IMPRESSAO_BALANCA"),
    IMPRESSAO_SANGRIA("COMPROVANTE_SANGRIA"),
    IMPRESSAO_SUPRIMENTO("COMPROVANTE_SUPRIMENTO"),
    IMPRESSAO_COMPROVANTE_CREDITO("COMPROVANTE_CREDITO"),
    IMPRESSAO_RECIBO_PAGAMENTO_FORNECEDOR("RECIBO_PAGAMENTO_FORNECEDOR"),
    IMPRESSAO_RECIBO_RECEBIMENTO_CLIENTE("RECIBO_PAGAMENTO_CLIENTE");

    private String path;

    Impressoes(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

}
