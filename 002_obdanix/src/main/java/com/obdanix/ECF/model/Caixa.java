/*
 * Register record: opening and closing dates, opening hour, terminal, status, totals, balance and
 * opening change, as a Lombok bean. The extra constructor fills only the fields needed to create
 * one. id_caixa, hora_abertura, periodo, terminal, situacao and troco_abertura stay null.
 */
package com.obdanix.ECF.model;

import com.obdanix.ECF.anotacoes.NoGenerateSQL;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Caixa de um operador (tipo "F") ou livro caixa da empresa (tipo "L").
 */
@Data
@NoArgsConstructor
public class Caixa {

    private Integer id_caixa;
    private Integer id_empresa;
    private Integer id_usuario;
    private Date dt_caixa;
    private Date dt_fechamento;
    private String hora_abertura;
    private String periodo;
    private String terminal;
    private String situacao;
    private String tipo;
    private BigDecimal total_entradas;
    private BigDecimal total_saidas;
    private BigDecimal saldo;
    private BigDecimal troco_abertura;

    /**
     * Movimentos ainda não gravados que acompanham o caixa ao ser inserido (CaixaDao.InserirCaixa).
     */
    @NoGenerateSQL
    private List<Caixa_item> caixaItemList = new ArrayList<>();

    /**
     * The argument order differs from the field order: id_usuario comes after the totals and
     * before saldo.
     */
    public Caixa(Integer id_empresa, Date dt_caixa, Date dt_fechamento, BigDecimal total_entradas,
            BigDecimal total_saidas, Integer id_usuario, BigDecimal saldo, String tipo) {
        this.id_empresa = id_empresa;
        this.dt_caixa = dt_caixa;
        this.dt_fechamento = dt_fechamento;
        this.total_entradas = total_entradas;
        this.total_saidas = total_saidas;
        this.id_usuario = id_usuario;
        this.saldo = saldo;
        this.tipo = tipo;
    }
}
