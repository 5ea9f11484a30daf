/*
 * Lombok data holder for a Produto row, holding preco, preco_balcao and preco_delivery, cost,
 * stock, printing, pizza, balança and tax fields. Pedido_item reads descricao, preco, evento,
 * balanca, incide_taxa_servico and promocional from it to build a line, and treats a null Boolean
 * there as false.
 */
package com.obdanix.ECF.model;

import com.obdanix.ECF.anotacoes.NoGenerateSQL;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Produto {

	private Integer id_produto;
	private String descricao;
	private String referencia;
	private String regra_estoque;
	private Integer id_unidade_saida;
	private BigDecimal custo_medio;
	private BigDecimal custo;
	private String impressao_destino;
	private String impressora_secundaria;
	private Integer id_subgrupo;
	private Integer id_familia;
	private String evento;
	private BigDecimal estoque;
	private BigDecimal quantidade;
	private BigDecimal tara_balanca;
	/**
	 * Must be non-null when a Pedido_item is built from this product, since that constructor
	 * multiplies it by the quantity.
	 */
	private BigDecimal preco;
	private Boolean balanca;
	private String balanca_pesagem;
	private Boolean permite_venda_fracionada;
	private String modo_captura_balanca;
	private BigDecimal preco_balcao;
	private BigDecimal preco_delivery;
	private String tamanho_pizza;
	private Integer incremental_promocional;
	private Boolean valor_montagem_incidem;
	private Boolean incide_taxa_servico;
	private Boolean vende;
	private Integer id_tributo;
	private Integer id_ncm;
	private Integer id_cest;
	private String cod_barra;
	private Integer id_tributo_pis_cofins;
	private Integer numero_sabores;
	private Boolean promocional;
	private Boolean adicional_pizza;
	private Boolean desativado;
	private Integer id_empresa;
	private Integer id_grupo;
	private Boolean inativo;
	private String foto;

	@NoGenerateSQL
	private String nombre;
	@NoGenerateSQL
	private BigDecimal estoqueReal;
}
