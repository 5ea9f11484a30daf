/*
 * Lombok data holder for one Forma_quitacao row.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Forma_quitacao {

	private Integer id_forma_quitacao;
	private String descricao;
	private Boolean usado_ecf;
	private String atalho;
	private Integer id_plano_contas;
	private String forma;
	private Integer id_administradora;
	private Integer id_empresa;
	private Boolean recebe_rapido;
	private String usar;

	/**
	 * Replaces Lombok's generated toString, so the object shows as its descricao wherever it is
	 * rendered as text; a null descricao gives null.
	 */
	@Override
	public String toString() {
		return descricao;
	}
}
