/*
 * Lombok data holder for a Perfil row with its id_acesso and descricao.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Perfil {

	private Integer id_perfil;
	private Integer id_acesso;
	private String descricao;
}
