/*
 * Named total value tied to a reducao_z record; the two-argument constructor leaves id_totalizador
 * and id_reducao_z null.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Totalizador {

	private Integer id_totalizador;
	private String descricao;
	private BigDecimal valor;
	private Integer id_reducao_z;

	public Totalizador(String descricao, BigDecimal valor) {
		this.descricao = descricao;
		this.valor = valor;
	}
}
