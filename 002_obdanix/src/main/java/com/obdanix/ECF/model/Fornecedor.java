/*
 * Lombok data holder for one Fornecedor row.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Fornecedor {

	private Integer id_fornecedor;
	private String nome;
	private Integer id_empresa;
	private Boolean inativo;

	/**
	 * Renders as nome only, replacing Lombok's toString.
	 */
	@Override
	public String toString() {
		return nome;
	}
}
