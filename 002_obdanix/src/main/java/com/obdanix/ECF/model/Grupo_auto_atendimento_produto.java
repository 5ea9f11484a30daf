/*
 * Lombok data holder linking one product to one Grupo_auto_atendimento by id.
 */
package com.obdanix.ECF.model;

import com.obdanix.ECF.anotacoes.NoGenerateSQL;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Grupo_auto_atendimento_produto {

	private Integer id_grupo_auto_atendimento_produto;
	private Integer id_produto;
	private Integer id_grupo_auto_atendimento;

	/**
	 * Loaded Produto object held in memory, outside the row's columns.
	 */
	@NoGenerateSQL
	private Produto produto;
}
