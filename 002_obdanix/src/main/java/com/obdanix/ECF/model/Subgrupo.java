/*
 * Subgroup record holding only an id and a description.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Subgrupo {

	private Integer id_subgrupo;
	private String descricao;
}
