/*
 * Lombok data holder for an Ncm row: id, codigo and descricao.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Ncm {

	private Integer id_ncm;
	private String descricao;
	private String codigo;
}
