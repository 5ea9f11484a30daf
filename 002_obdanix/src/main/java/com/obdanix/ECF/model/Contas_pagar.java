/*
 * Payable with a due date, supplier, status and amount, scoped to a company.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Contas_pagar {

	private Integer id_contas_pagar;
	private Date dt_vencimento;
	private Integer id_empresa;
	private Integer id_fornecedor;
	private String situacao;
	private BigDecimal valor;
}
