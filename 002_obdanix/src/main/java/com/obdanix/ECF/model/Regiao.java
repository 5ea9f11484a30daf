/*
 * Delivery region record: a name and the delivery value charged for it.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Regiao {

	private Integer id_regiao;
	private String nome;
	private BigDecimal valor_entrega;
}
