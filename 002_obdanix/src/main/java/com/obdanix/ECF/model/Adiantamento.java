/*
 * Advance record with a date, type, origin, amount, a baixado flag and links to customer, order,
 * staff and receipt. Caixa_item.cancelarAdiantamentoDeCliente takes its id from an instance of
 * this type.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Adiantamento {

	private Integer id_adiantamento;
	private Date data;
	private String tipo;
	private String origem;
	private Integer id_recebimento;
	private BigDecimal valor;
	private Integer id_empresa;
	private Integer id_cliente;
	private Integer id_pedido_recebimento;
	private Boolean baixado;
	private Integer id_contas_receber;
	private String por_conta;
	private Integer id_colaborador;
	private Integer id_pedido;
	private Integer id_usuario;
	private String observacao;
}
