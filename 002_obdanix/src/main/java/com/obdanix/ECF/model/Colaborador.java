/*
 * Staff record with CPF, phone and blocked, delivery and inactive flags. toString returns only the
 * name.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Colaborador {

	private Integer id_colaborador;
	private String nome;
	private String cpf;
	private Boolean bloqueado;
	private Boolean entregador;
	private Integer id_empresa;
	private Boolean inativo;
	private String telefone;

	@Override
	public String toString() {
		return nome;
	}
}
