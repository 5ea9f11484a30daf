package com.obdanix.ECF.model;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Movimento de caixa: crédito (tipo_movimento "C") ou débito ("D").
 */
@Data
@NoArgsConstructor
public class Caixa_item {

    private Integer id_caixa_item;
    private Integer id_caixa;
    private Integer id_contas_pagar;
    private Integer id_contas_receber;
    private Integer id_plano_contas;
    private Integer id_centro_custo;
    private Integer id_movimento_bancario;
    private Integer id_despesa;
    private Integer id_forma_quitacao;
    private Integer id_recebimento;
    private Integer id_pedido;
    private Integer id_pedido_recebimento;
    private Integer id_pagamento;
    private Integer id_adiantamento;
    private Integer id_cliente;
    private String historico;
    private String forma_quitacao;
    private String tipo;
    private String tipo_movimento;
    private BigDecimal valor;
    private Date data;
    private Date hora;
    private Boolean estornado = false;
    private Boolean recebimento_encerramento_conta;
    private String recebimento_json;
    private String recebimento_json_processado;

    public Caixa_item(Integer id_caixa, String historico, BigDecimal valor, String tipo_movimento, Date data) {
        this.id_caixa = id_caixa;
        this.historico = historico;
        this.valor = valor;
        this.tipo_movimento = tipo_movimento;
        this.data = data;
    }

    /**
     * Data e hora do movimento para exibição, ex. "05/03/2024 14:32".
     */
    public String getDataHora() {
        String dia = data == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(data);
        String horario = hora == null ? "" : new SimpleDateFormat("HH:mm").format(hora);
        return (dia + " " + horario).trim();
    }
}
