/*
 * Discount on one product for one customer.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Cliente_Produto {

	private Integer id_cliente_produto;
	private Integer id_produto;
	private BigDecimal desconto;
	private Integer id_cliente;
}
