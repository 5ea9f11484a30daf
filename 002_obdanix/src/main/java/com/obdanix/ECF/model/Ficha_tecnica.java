/*
 * Lombok data holder for one Ficha_tecnica row: a quantidade tied to id_produto and
 * id_produto_principal, plus one optional id per id_sabor_pizza_* field. The no-argument
 * constructor leaves every field null.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Ficha_tecnica {

	private Integer id_ficha_tecnica;
	/**
	 * BigDecimal keeps fractional quantities exact.
	 */
	private BigDecimal quantidade;
	private Integer id_produto;
	private Integer id_produto_principal;
	private Integer id_sabor_pizza_fatia;
	private Integer id_sabor_pizza_brotinho;
	private Integer id_sabor_pizza_pequena;
	private Integer id_sabor_pizza_media;
	private Integer id_sabor_pizza_grande;
	private Integer id_sabor_pizza_gigante;
	private Integer id_sabor_pizza_familia;
	private Integer id_sabor_pizza_extra;
	private Integer id_sabor_pizza_customizada;
	private Integer id_sabor_pizza_customizada1;
	private Integer id_sabor_pizza_customizada2;
	private Integer id_sabor_pizza_customizada3;
	private Integer id_sabor_pizza_customizada4;
}
