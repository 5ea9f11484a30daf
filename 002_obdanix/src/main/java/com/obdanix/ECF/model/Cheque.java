/*
 * Cheque record with payer name, document and phone, bank, agency, account, number and amount. It
 * also holds the expected and received dates and links to receivables, receipt, customer and
 * company.
 */
package com.obdanix.ECF.model;

import java.util.Date;

import java.math.BigDecimal;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Cheque {

	private Integer id_cheque;
	private String nome_cliente;
	private Date dt_previsao;
	private Date dt_recebimento;
	private Integer id_contas_receber;
	private Integer id_pedido_recebimento;
	private String cgccpf;
	private String telefone;
	private String banco;
	private String agencia;
	private String conta;
	private String numero_cheque;
	private BigDecimal valor;
	private Integer id_cliente;
	private Integer id_empresa;
}
