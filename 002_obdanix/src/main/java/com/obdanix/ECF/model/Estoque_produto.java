/*
 * Stock movement line for one product: movement type, quantity, cost and average cost, and
 * resulting stock. It also holds the document and links to the stock header, order item, sector
 * and user.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Estoque_produto {

	private Integer id_estoque_produto;
	private String tipo_movimento;
	private BigDecimal quantidade;
	private String observacao;
	private Integer id_pedido_item;
	private BigDecimal custo;
	private BigDecimal custo_medio;
	private String documento;
	private Integer id_estoque;
	private Integer id_produto;
	private BigDecimal estoque;
	private Integer id_setor;
	private Integer id_usuario;
}
