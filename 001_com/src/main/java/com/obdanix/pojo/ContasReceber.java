/*
 * Carries one receivable through Lombok accessors. Only selecionado has a default, FALSE, so an
 * unticked row never reads as null.
 */
package com.obdanix.pojo;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Conta a receber em aberto de um cliente, como listada para recebimento no caixa. selecionado
 * marca as contas que o operador escolheu receber.
 */
@Data
public class ContasReceber {

    private Integer id_contas_receber;
    private Integer id_cliente;
    private String num_docto;
    private Date dt_vencimento;
    private BigDecimal valor;
    private Boolean selecionado = Boolean.FALSE;
}
