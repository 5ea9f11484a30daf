/*
 * Holds one payment line through Lombok accessors. No field has a default, so each stays null
 * until set.
 */
package com.obdanix.pojo;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Um pagamento lançado no recebimento de contas de clientes: a forma de quitação e o valor.
 */
@Data
public class FormaRecebimento {

    private Integer id_forma_quitacao;
    private String descricao;
    private BigDecimal valor;
}
