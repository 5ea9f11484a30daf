/*
 * Bank account record with agency, number, entries and balance, linked to a bank and a company.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Conta_corrente {

	private Integer id_conta_corrente;
	private Integer id_banco;
	private BigDecimal entradas;
	private BigDecimal saldo;
	private String agencia;
	private String conta;
	private Integer id_empresa;
}
