/*
 * Lombok data holder for a Grupo_atendimento row; the no-argument constructor leaves all fields
 * null.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Grupo_atendimento {

	private Integer id_grupo_atendimento;
	private String descricao_grupo;
	private String classe;
	private Integer id_empresa;
}
