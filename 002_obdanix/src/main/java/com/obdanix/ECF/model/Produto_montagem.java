/*
 * Lombok data holder for a product linked to a Grupo_montagem_produto by id, with its preco and
 * quantidade_max.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Produto_montagem {

	private Integer id_produto_montagem;
	private Integer id_produto;
	private BigDecimal preco;
	private BigDecimal quantidade_max;
	private Integer id_grupo_montagem_produto;
}
