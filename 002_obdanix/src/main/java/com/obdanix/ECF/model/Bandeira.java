/*
 * Card brand record with a name, a class and a company.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Bandeira {

	private Integer id_bandeira;
	private String nome;
	private String classe;
	private Integer id_empresa;
}
