/*
 * Record tying a pedido id to a coo string, plus its own id.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Relatorio_Gerencial {

	private Integer id_relatorio_gerencial;
	private Integer id_pedido;
	private String coo;
}
