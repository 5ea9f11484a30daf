/*
 * Lombok data holder for one Notas_inutilizadas row: a nota_inicial to nota_final range for a
 * modelo, serie, ano, estado and cnpj, with ambiente, status, motivo, protocolo and
 * data_recebimento.
 */
package com.obdanix.ECF.model;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Notas_inutilizadas {

	private Integer id_notas_inutilizadas;
	private Integer ambiente;
	private String status;
	private String motivo;
	private String estado;
	private Integer ano;
	private String cnpj;
	private String modelo;
	private String serie;
	private Integer nota_inicial;
	private Integer nota_final;
	private Date data_recebimento;
	private String protocolo;
	private Integer id_empresa;
}
