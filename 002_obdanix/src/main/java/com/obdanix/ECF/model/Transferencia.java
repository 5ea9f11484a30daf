/*
 * Transfer of an order between mesas, recording origin and destination mesa and pedido ids, the
 * user, empresa, date, time and value.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Transferencia {

	private Integer id_transferencia;
	private Integer id_pedido_origem;
	private Integer id_usuario;
	private Integer id_empresa;
	private Date data;
	private Date hora;
	private Integer id_mesa_origem;
	private Integer id_mesa_destino;
	private Integer id_pedido_destino;
	private BigDecimal valor;

	/**
	 * Fills every field except id_transferencia and valor, which stay null; the parameters list
	 * the mesa ids before the pedido ids, unlike the field order, so check positions when calling.
	 */
	public Transferencia(Integer id_usuario, Integer id_empresa, Date data, Date hora, Integer id_mesa_origem,
			Integer id_mesa_destino, Integer id_pedido_origem, Integer id_pedido_destino) {
		this.id_usuario = id_usuario;
		this.id_empresa = id_empresa;
		this.data = data;
		this.hora = hora;
		this.id_mesa_origem = id_mesa_origem;
		this.id_mesa_destino = id_mesa_destino;
		this.id_pedido_origem = id_pedido_origem;
		this.id_pedido_destino = id_pedido_destino;
	}
}
