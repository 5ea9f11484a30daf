/*
 * Plain data holder for one pizza flavour's per-company price list, where Lombok generates a
 * getter and setter for every field so callers read and write each size's price directly.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Sabor_pizza {
	
	private Integer id_sabor_pizza;
	private String descricao;
	private Integer id_empresa;
	/**
	 * Each size has its own nullable BigDecimal price with no default, so a size that was never
	 * set reads back as null.
	 */
	private BigDecimal brotinho_valor;
	private BigDecimal pequena_valor;
	private BigDecimal media_valor;
	private BigDecimal grande_valor;
	private BigDecimal gigante_valor;
	private BigDecimal familia_valor;
	private BigDecimal extra_valor;
	private BigDecimal customizada_valor;
	private BigDecimal customizada1_valor;
	private BigDecimal customizada2_valor;
	private BigDecimal customizada3_valor;
	private BigDecimal customizada4_valor;
	private BigDecimal fatia_valor;
	private Boolean permite_venda_mista;
	private String regra_preco;
	private String tamanhos_disponiveis;
	
	

}
