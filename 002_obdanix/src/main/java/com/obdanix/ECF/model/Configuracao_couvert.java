/*
 * Cover charge value for a day text and a start and end time.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Configuracao_couvert {

	private Integer id_configuracao_couvert;
	private String dia;
	private Date hora_inicio;
	private Date hora_fim;
	private BigDecimal valor;
}
