/*
 * Lombok data holder with the id_recebimento key and adiantamento and administradora_tipo ids.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Recebimento {

	private Integer id_recebimento;
	private Integer id_adiantamento;
	private Integer id_administradora_tipo;
}
