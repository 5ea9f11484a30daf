/*
 * Stock event header with stock and processing dates, status, type, company and sector.
 */
package com.obdanix.ECF.model;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Estoque {

	private Integer id_estoque;
	private Date dt_estoque;
	private Date dt_processamento;
	private Boolean status;
	private String tipo;
	private Integer id_empresa;
	private Integer id_setor;
}
