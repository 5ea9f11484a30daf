/*
 * Approved TEF result with customer, store and reduced receipts plus acquirer, brand, NSU,
 * authorization, masked card number, control number and authorization time. Lombok generates the
 * accessors that Cappta.retorno fills.
 */
package com.rallato.cappta;

import java.util.Date;

import lombok.Data;

/**
 * Transação aprovada (pagamento, cancelamento ou reimpressão) com os comprovantes.
 */
@Data
public class RetornoAprovado extends RetornoCappta {

    private String comprovanteClienteCompleto;
    private String comprovanteLojaCompleto;
    private String comprovanteReduzido;
    private String adiquirente;
    private String bandeira;
    private Integer idBandeiraCartao;
    private String nsu;
    private Long nsuTEF;
    private String numAutorizacao;
    private String numeroCartao;
    private String numeroControle;
    private Date dataAutorizacao;
}
