/*
 * Unit record with an id and a name.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Unidade {

	private Integer id_unidade;
	private String nome;
}
