/*
 * Customer record with address ids, contact data, credit and limit, status flags and dates, as a
 * Lombok bean. estado, cidade and telefoneList are marked @NoGenerateSQL and carry display names
 * and phones alongside the stored fields.
 */
package com.obdanix.ECF.model;

import com.obdanix.ECF.anotacoes.NoGenerateSQL;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Cliente {

	private Integer id_cliente;
	private String nome;
	private BigDecimal credito;
	private String logradouro;
	private String observacao;
	private String numero;
	private String complemento;
	private String cep;
	private String referencia;
	private Integer id_bairro;
	private Integer id_cidade;
	private Integer id_estado;
	private String tipo_logradouro;
	private Integer id_empresa;
	private String tipo_pessoa;
	private String cgcpf;
	private String email;
	private BigDecimal limite_credito;
	private Boolean inativo;
	private String contato;
	private String telefone;
	private String tipo_contribuinte;
	private Boolean bloqueado;
	private Boolean cartao;
	private Date dt_cadastro;
	private Date dt_nascimento;

	@NoGenerateSQL
	private String estado;
	@NoGenerateSQL
	private String cidade;
	@NoGenerateSQL
	private List<Telefone> telefoneList = new ArrayList<>();

	/**
	 * Returns the same cgcpf value as getCgcpf, whatever document it holds. There is no matching
	 * setter.
	 */
	public String getCpf() {
		return cgcpf;
	}
}
