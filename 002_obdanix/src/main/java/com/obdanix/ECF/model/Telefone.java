/*
 * Phone number belonging to a cliente; the one-argument constructor leaves both ids null.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Telefone {

	private Integer id_telefone;
	private String numero;
	private Integer id_cliente;

	public Telefone(String numero) {
		this.numero = numero;
	}
}
