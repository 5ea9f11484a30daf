/*
 * Fiscal receipt linking an order id to its ccf and coo, both kept as text.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Cupom_fiscal {

	private Integer id_cupom_fiscal;
	private Integer id_pedido;
	private String ccf;
	private String coo;
}
