/*
 * Lombok data holder for one Plano_contas row with hierarquia and nivel values.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Plano_contas {

	private Integer id_plano_contas;
	private String descricao;
	private String hierarquia;
	private Integer id_empresa;
	private Boolean inativo;
	private String modelo;
	private Integer nivel;

	/**
	 * Renders as descricao only, replacing Lombok's toString.
	 */
	@Override
	public String toString() {
		return descricao;
	}
}
