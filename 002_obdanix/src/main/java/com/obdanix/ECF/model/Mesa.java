/*
 * Lombok data holder for a Mesa row plus an in-memory Pedido; Pedido_item's constructor falls back
 * to pedido_corrente when it gets no pedido id.
 */
package com.obdanix.ECF.model;

import com.obdanix.ECF.anotacoes.NoGenerateSQL;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Mesa ou conta (comanda) do salão. pedido_corrente guarda o id do pedido aberto nela.
 */
@Data
@NoArgsConstructor
public class Mesa {

    private Integer id_mesa;
    private Integer id_empresa;
    private Integer id_ambiente;
    private String numero_mesa;
    private String nome;
    /**
     * inativo and reserva start false on no-argument instances; the four-argument constructor
     * overwrites inativo with whatever it receives, null included.
     */
    private Boolean inativo = false;
    private String situacao;
    private Integer pedido_corrente;
    private BigDecimal valor_total;
    private String comandas;
    private Boolean reserva = false;
    private Date data_reserva;
    private Date hora_reserva;
    private Integer id_cliente_reserva;
    private Integer tempo_tolerancia;
    private BigDecimal credito;

    /**
     * Pedido corrente carregado junto com a mesa (MesaDao.mesaPorNumero).
     */
    @NoGenerateSQL
    private Pedido pedido;

    /**
     * id_mesa, pedido_corrente and valor_total stay null here.
     */
    public Mesa(Integer id_empresa, String numero_mesa, Boolean inativo, String situacao) {
        this.id_empresa = id_empresa;
        this.numero_mesa = numero_mesa;
        this.inativo = inativo;
        this.situacao = situacao;
    }
}
