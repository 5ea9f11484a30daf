/*
 * Record with brand, model, version and identification text.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Cniee {

	private Integer id_cniee;
	private String marca;
	private String modelo;
	private String versao;
	private String identificacao;
}
