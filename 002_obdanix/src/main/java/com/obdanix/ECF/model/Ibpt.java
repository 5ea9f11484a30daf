/*
 * Lombok data holder for one Ibpt row of an empresa: a codigo with its ex and tipo, four
 * BigDecimal values (nacionalfederal, importadosfederal, estadual, municipal), vigenciainicio and
 * vigenciafim dates, and chave, versao and fonte strings.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Ibpt {

	private Integer id_ibpt;
	private Integer id_empresa;
	private Integer ex;
	private Integer tipo;
	private String descricao;
	private BigDecimal municipal;
	private String versao;
	private String fonte;
	private String chave;
	private Date vigenciafim;
	private Date vigenciainicio;
	private String codigo;
	private BigDecimal estadual;
	private BigDecimal importadosfederal;
	private BigDecimal nacionalfederal;

	/**
	 * Fills every field except id_ibpt. The parameter order differs from the field order, so
	 * positional callers must follow this signature: nacionalfederal comes before
	 * importadosfederal, and vigenciainicio before vigenciafim.
	 */
	public Ibpt(Integer id_empresa, String codigo, Integer ex, Integer tipo, String descricao, BigDecimal nacionalfederal,
			BigDecimal importadosfederal, BigDecimal estadual, BigDecimal municipal, Date vigenciainicio, Date vigenciafim,
			String chave, String versao, String fonte) {
		this.id_empresa = id_empresa;
		this.codigo = codigo;
		this.ex = ex;
		this.tipo = tipo;
		this.descricao = descricao;
		this.nacionalfederal = nacionalfederal;
		this.importadosfederal = importadosfederal;
		this.estadual = estadual;
		this.municipal = municipal;
		this.vigenciainicio = vigenciainicio;
		this.vigenciafim = vigenciafim;
		this.chave = chave;
		this.versao = versao;
		this.fonte = fonte;
	}
}
