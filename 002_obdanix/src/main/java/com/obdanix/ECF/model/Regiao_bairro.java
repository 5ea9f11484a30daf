/*
 * Links a region to a bairro by their ids, with the value charged for that pairing.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Regiao_bairro {

	private Integer id_regiao_bairro;
	private BigDecimal valor_cobrado;
	private Integer id_regiao;
	private Integer id_bairro;
}
