/*
 * City record. toString returns only the name.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Cidade {

	private Integer id_cidade;
	private String nome;
	private Integer id_estado;
	private String codigo;

	@Override
	public String toString() {
		return nome;
	}
}
