/*
 * Lombok data holder for one Movimento_bancario row: historico, tipo_movimento, date, conciliado
 * flag, bank, cost-centre, account and company ids, and a BigDecimal valor.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Movimento_bancario {

	private Integer id_movimento_bancario;
	private String historico;
	private String tipo_movimento;
	private Date dt_movimento;
	private Boolean conciliado;
	private Integer id_banco;
	private Integer id_centro_custo;
	private Integer id_conta_corrente;
	private Integer id_empresa;
	private BigDecimal valor;
}
