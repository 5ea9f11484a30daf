/*
 * Sector of an empresa, flagged principal or inactive. toString returns only descricao, so
 * controls that render items through toString show the description.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Setor {

	private Integer id_setor;
	private Integer id_empresa;
	private String descricao;
	private Boolean principal;
	private Boolean inativo;

	public Setor(Integer id_setor, Integer id_empresa, String descricao, Boolean principal) {
		this.id_setor = id_setor;
		this.id_empresa = id_empresa;
		this.descricao = descricao;
		this.principal = principal;
		// Sectors built with this constructor start active; the no-arg constructor leaves inativo
		// null.
		this.inativo = false;
	}

	@Override
	public String toString() {
		return descricao;
	}
}
