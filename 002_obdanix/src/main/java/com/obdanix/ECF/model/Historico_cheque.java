/*
 * Lombok data holder for one history entry of a cheque.
 */
package com.obdanix.ECF.model;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Historico_cheque {

	private Integer id_historico_cheque;
	private Integer id_cheque;
	private Date data;
	private String historico;

	/**
	 * Leaves id_historico_cheque null, so only the cheque, date and text are set.
	 */
	public Historico_cheque(Integer id_cheque, Date data, String historico) {
		this.id_cheque = id_cheque;
		this.data = data;
		this.historico = historico;
	}
}
