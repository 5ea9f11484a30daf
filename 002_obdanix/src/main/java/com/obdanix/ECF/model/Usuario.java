/*
 * User account with login, name, sexo, perfil and empresa ids, senha, current caixa and an
 * inactive flag, exposed through Lombok accessors.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Usuario {

	private Integer id_usuario;
	private String usuario;
	private Integer caixa_corrente;
	private String sexo;
	private String nome;
	private Integer id_perfil;
	private String senha;
	private Integer id_empresa;
	private Boolean inativo;
}
