/*
 * Card administrator record linked to a current account, a customer and a company, with an active
 * flag.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Administradora {

	private Integer id_administradora;
	private Integer id_conta_corrente;
	private Integer id_cliente;
	private String nome;
	private Integer id_empresa;
	private Boolean ativo;
}
