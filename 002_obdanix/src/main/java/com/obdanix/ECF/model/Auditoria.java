/*
 * Audit entry recording the action, table, dates, time, user, description, IP and session id.
 */
package com.obdanix.ECF.model;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Auditoria {

	private Integer id_auditoria;
	private String acao;
	private String tabela;
	private Date data;
	private Date data_corrida;
	private Date hora;
	private Integer id_usuario;
	private String descricao;
	private String ip;
	private String session_id;
}
