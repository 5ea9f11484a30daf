/*
 * Lombok data holder for one Identificacao_ecf row. It holds the device fields (numero_ecf,
 * modelo, serie_ecf, marca, and the _sb version, date and hour), a block of *_sh name, contact,
 * address and registration strings, PAF-ECF name, version and laudo number, and a dt_inicial and
 * dt_final pair.
 */
package com.obdanix.ECF.model;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Identificacao_ecf {

	private Integer id_identificacao_ecf;
	private Integer numero_ecf;
	private String modelo;
	private String serie_ecf;
	private String marca;
	private String versao_sb;
	private String mf_adicional;
	private Date dt_instalacao_sb;
	private Date hora_instalacao_sb;
	private String tipo;
	private String nome_fantasia_sh;
	private String contato_sh;
	private String email_sh;
	private String bairro_sh;
	private String endereco_sh;
	private String complemento_sh;
	/**
	 * numero_sh is an Integer, unlike the other *_sh fields, which are strings.
	 */
	private Integer numero_sh;
	private String cep_sh;
	private String cidade_sh;
	private String uf_sh;
	private String razao_sh;
	private String telefone_sh;
	private String nome_paf_ecf;
	private String versao_paf_ecf;
	private String num_laudo_paf;
	private String versao_er;
	private String cnpj_sh;
	private String ie_sh;
	private String im_sh;
	private Date dt_inicial;
	private Date dt_final;
	private Integer id_empresa;
}
