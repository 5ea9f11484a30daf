/*
 * Lombok data holder for one line of a Nota_saida, linked by id_nota_saida. It carries product,
 * CFOP, CST, NCM and unit ids, quantity, unit value, total, discount, acrescimo, ICMS base, ST
 * value, and PIS and COFINS cst, aliquota, base and value.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Nota_saida_item {

	private Integer id_nota_saida_item;
	private Integer id_nota_saida;
	private BigDecimal base_calculo_icms;
	private BigDecimal valor_st;
	private Integer id_produto;
	private BigDecimal valor_total;
	private Integer sequencia;
	private BigDecimal desconto;
	private BigDecimal acrescimo;
	private String cst_pis;
	private BigDecimal aliquota_pis;
	private BigDecimal valor_pis;
	private BigDecimal base_calculo_pis;
	private String cst_cofins;
	private BigDecimal aliquota_cofins;
	private BigDecimal valor_cofins;
	private BigDecimal base_calculo_cofins;
	private String codigo_barras;
	private Integer id_cfop;
	private Integer id_cst;
	private Integer id_ncm;
	private Integer id_unidade;
	/**
	 * No arithmetic is done here; valor_total is stored exactly as given, not derived from
	 * quantidade and valor_unitario.
	 */
	private BigDecimal quantidade;
	private BigDecimal valor_unitario;
}
