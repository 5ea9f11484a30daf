/*
 * Company record with registration numbers, address ids, tax regime, licence, profile, catraca
 * settings, mail server fields, coordinates and logo. It is a Lombok bean with generated
 * accessors, equals, hashCode and toString.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Empresa {

	private Integer id_empresa;
	private String cnpj;
	private String nome_fantasia;
	private Integer id_estado;
	private String licenca;
	private String ie;
	private String im;
	private String razao_social;
	private String perfil;
	private String versao;
	private Integer id_cidade;
	private Integer id_bairro;
	private String cep;
	private String complemento;
	private String logradouro;
	private String numero;
	private String tipo_logradouro;
	private String telefone;
	private String tipo_empresa;
	private String CRT;
	private Boolean dados_seguros;
	private Boolean dados_seguros_balcao;
	private Boolean balcao_producao_seguro;
	/**
	 * Kept as raw text; nothing here parses it.
	 */
	private String configuracao_json_catraca;
	private String email_nfe;
	private String host_email;
	private String host_port;
	private String senha_email;
	private String latitude;
	private String longitude;
	private String logo;
}
