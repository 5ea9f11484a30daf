/*
 * Ledger entry with a type, value, booking and competence dates, and links to a caixa item,
 * receivable, plano de contas, pedido payment and empresa. Lombok generates the accessors,
 * equality and the no-arg constructor; the extra constructor builds the fee expense for a card
 * movement.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Resultado {

	private Integer id_resultado;
	private Integer id_caixa_item;
	private String tipo;
	private BigDecimal valor;
	private Date data;
	private Date data_competencia;
	private Integer id_contas_receber;
	private Integer id_plano_contas;
	private Integer id_pedido_recebimento;
	private Integer id_empresa;

	/**
	 * Despesa of the card fee of a movement: booked on the debit-fee plano de contas for tipo "D",
	 * on the credit desagio plano otherwise, dated at the movement and due with it.
	 */
	public Resultado(Movimento_cartao movimento, Administradora_bandeira administradora_bandeira,
			Administradora_tipo administradora_tipo, Parametro parametro, BigDecimal valor_taxa) {
		// A null tipo falls to the else branch, because "D".equals(null) is false, so it is booked
		// on the credit plano.
		if ("D".equals(administradora_tipo.getTipo())) {
			this.id_plano_contas = parametro.getId_plano_contas_taxa_debito();
		} else {
			this.id_plano_contas = parametro.getId_plano_contas_desagio_credito();
		}
		this.id_empresa = parametro.getId_empresa();
		// Always "D" here, whatever the card type; only the plano de contas changes with
		// administradora_tipo.
		this.tipo = "D";
		this.valor = valor_taxa;
		this.data = movimento.getDt_lancamento();
		this.data_competencia = movimento.getDt_vencimento();
	}
}
