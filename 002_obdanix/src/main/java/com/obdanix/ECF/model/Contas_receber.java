/*
 * Receivable entry with document, posting and due dates, and with value, discount, fine and
 * received amounts. It also holds installment counters and links to customer, card administrator
 * and type, account, chart of accounts and user.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Contas_receber {

	private Integer id_contas_receber;
	private Date dt_documento;
	private Date dt_lancamento;
	private Date dt_vencimento;
	private BigDecimal valor;
	private BigDecimal desconto;
	private BigDecimal multa;
	private Integer parcela;
	private Integer total_parcelas;
	private String situacao;
	private Boolean parcelado;
	private Integer id_cliente;
	private String num_docto;
	private Integer id_administradora_bandeira;
	private Integer id_administradora_tipo;
	private Integer id_conta;
	private Integer id_empresa;
	private Integer id_pedido_recebimento;
	private Integer id_plano_contas;
	private Integer id_usuario;
	private String observacao;
	private BigDecimal valor_recebido;
}
