/*
 * Lombok data holder for a Grupo row: id, descricao and owning id_empresa.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Grupo {

	private Integer id_grupo;
	private String descricao;
	private Integer id_empresa;
}
