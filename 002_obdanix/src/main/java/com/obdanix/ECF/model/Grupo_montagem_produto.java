/*
 * Lombok data holder tying a group id to a product id, with quantidade_maxima and sequencia
 * values.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Grupo_montagem_produto {

	private Integer id_grupo_montagem_produto;
	private Integer quantidade_maxima;
	private Integer id_grupo;
	private Integer id_produto;
	private Integer sequencia;
}
