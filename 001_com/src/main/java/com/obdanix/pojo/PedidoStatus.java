/*
 * Gives each status the exact text stored in the database. That text differs from name() where the
 * constant uses an underscore, such as Saiu_Entrega and "Saiu Entrega", so store and compare by
 * getStatus().
 */
package com.obdanix.pojo;

/**
 * Situações do pedido (coluna pedido.situcao), com o texto gravado no banco.
 */
public enum PedidoStatus {

    Aberto("Aberto"),
    Produção("Produção"),
    Aguardando_Entrega("Aguardando Entrega"),
    Saiu_Entrega("Saiu Entrega"),
    Entregue("Entregue"),
    Aguardando_Conferencia("Aguardando Conferência"),
    Recebendo("Recebendo"),
    Finalizado("Finalizado"),
    Cancelado("Cancelado"),
    Agrupado("Agrupado");

    private final String status;

    PedidoStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
