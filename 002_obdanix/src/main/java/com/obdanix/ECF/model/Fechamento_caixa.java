/*
 * One line of a register closing per payment method, holding the calculated value, the informed
 * value and their difference.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Fechamento_caixa {

	private Integer id_fechamento_caixa;
	private String forma_quitacao;
	private BigDecimal valor_calculado;
	private BigDecimal valor_informado;
	private BigDecimal diferenca;
	private Integer id_caixa;
	private Integer id_forma_quitacao;

	/**
	 * diferenca is stored as given and is not computed here from the calculated and informed
	 * values.
	 */
	public Fechamento_caixa(Integer id_caixa, Integer id_forma_quitacao, String forma_quitacao,
			BigDecimal valor_calculado, BigDecimal valor_informado, BigDecimal diferenca) {
		this.id_caixa = id_caixa;
		this.id_forma_quitacao = id_forma_quitacao;
		this.forma_quitacao = forma_quitacao;
		this.valor_calculado = valor_calculado;
		this.valor_informado = valor_informado;
		this.diferenca = diferenca;
	}
}
