/*
 * Named environment belonging to a company.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Ambiente {

	private Integer id_ambiente;
	private Integer id_empresa;
	private String nome_ambiente;
}
