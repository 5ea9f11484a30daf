/*
 * Neighborhood record. toString returns only the name, so a display shows just that.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Bairro {

	private Integer id_bairro;
	private String nome;
	private Integer id_cidade;
	private String codigo;
	private Integer id_estado;

	@Override
	public String toString() {
		return nome;
	}
}
