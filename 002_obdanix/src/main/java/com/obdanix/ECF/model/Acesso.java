/*
 * Permission flags for several operations, as a Lombok bean with generated accessors, equals and
 * hashCode.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Acesso {

	private Integer id_acesso;
	private Boolean acessar_outras_funcoes;
	private Boolean cancelar_item_pedido;
	private Boolean transfere_item;
	private Boolean alterar_forma_recebida;
	private Boolean cancelar_conta;
}
