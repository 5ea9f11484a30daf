/*
 * Lombok data holder for a Grupo_auto_atendimento row with foto and descricao.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Grupo_auto_atendimento {

	private Integer id_grupo_auto_atendimento;
	private String foto;
	private String descricao;
}
