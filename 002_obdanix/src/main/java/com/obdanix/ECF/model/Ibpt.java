package com.obdanix.ECF.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Ibpt {

	private Integer id_ibpt;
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
}
