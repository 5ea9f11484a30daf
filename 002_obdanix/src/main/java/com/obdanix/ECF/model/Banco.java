/*
 * Bank record holding an id and a name.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Banco {

	private Integer id_banco;
	private String nome;
}
