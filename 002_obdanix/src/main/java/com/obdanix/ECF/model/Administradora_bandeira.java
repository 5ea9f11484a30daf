/*
 * Fee and term for one brand under one administrator and type, with an active flag.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Administradora_bandeira {

	private Integer id_administradora_bandeira;
	private BigDecimal taxa;
	private Integer prazo;
	private Integer id_bandeira;
	private Integer id_administradora;
	private Integer id_administradora_tipo;
	private Boolean ativo;
}
