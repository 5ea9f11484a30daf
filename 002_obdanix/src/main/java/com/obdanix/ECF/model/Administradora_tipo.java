/*
 * Fee and term for one transaction type of an administrator, scoped to a company.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Administradora_tipo {

	private Integer id_administradora_tipo;
	private String tipo;
	private Integer id_administradora;
	private BigDecimal taxa;
	private Integer prazo;
	private Integer id_empresa;
	private Boolean ativo;
}
