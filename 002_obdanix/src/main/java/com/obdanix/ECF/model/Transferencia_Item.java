/*
 * Product line of a Transferencia, keyed by id_transferencia, with quantity and preco held as
 * BigDecimal.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Transferencia_Item {

	private Integer id_transferencia_item;
	private Integer id_transferencia;
	private Integer id_produto;
	private BigDecimal quantidade;
	private BigDecimal preco;

	/**
	 * Leaves id_transferencia_item null; the parent id_transferencia must already be known when an
	 * item is built this way.
	 */
	public Transferencia_Item(Integer id_transferencia, Integer id_produto, BigDecimal quantidade, BigDecimal preco) {
		this.id_transferencia = id_transferencia;
		this.id_produto = id_produto;
		this.quantidade = quantidade;
		this.preco = preco;
	}
}
