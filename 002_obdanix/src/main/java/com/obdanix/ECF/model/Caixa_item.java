/*
 * Cash movement record that can also build reversal entries. Each cancel method fills this
 * instance from an original movement and returns it, so a call reads new
 * Caixa_item().cancelarPagamento(ci, cc). All three share estornoDe and then add the link specific
 * to their case. getDataHora joins the separate date and hour fields for display.
 */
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
    /**
     * Defaults to false, so a new movement counts as not reversed until estornoDe sets it to true.
     */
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
     * Monta o estorno do pagamento ci: mesmo tipo e valor, movimento contrário, já marcado como
     * estornado (como o original) para não entrar nos totais nem ser estornado de novo.
     */
    public Caixa_item cancelarPagamento(Caixa_item ci, Centro_Custo centroCusto) {
        // Runs the shared copy first, then links the payment and payable ids. Only this variant
        // copies id_contas_pagar.
        estornoDe(ci, centroCusto, "Cancelamento do pagamento: ");
        this.id_pagamento = ci.getId_pagamento();
        this.id_contas_pagar = ci.getId_contas_pagar();
        return this;
    }

    /**
     * Monta o estorno do vale (adiantamento de colaborador) ci.
     */
    public Caixa_item cancelarAdiantamento(Caixa_item ci, Centro_Custo centroCusto) {
        return estornoDe(ci, centroCusto, "Cancelamento do adiantamento: ");
    }

    /**
     * Monta o estorno do crédito de cliente ci, ligado ao adiantamento de saída que o cancela.
     */
    public Caixa_item cancelarAdiantamentoDeCliente(Caixa_item ci, Centro_Custo centroCusto, Adiantamento adiantamentoSaida) {
        estornoDe(ci, centroCusto, "Cancelamento do adiantamento de cliente: ");
        // The id comes from the exit advance passed in, not from ci, so a null adiantamentoSaida
        // throws.
        this.id_adiantamento = adiantamentoSaida.getId_adiantamento();
        return this;
    }

    private Caixa_item estornoDe(Caixa_item ci, Centro_Custo centroCusto, String motivo) {
        // Only the fields below are copied. id_caixa_item, id_pedido, id_recebimento and the rest
        // keep what this instance already held, which is null for a fresh one.
        this.id_caixa = ci.getId_caixa();
        this.historico = motivo + ci.getHistorico();
        this.valor = ci.getValor();
        this.tipo = ci.getTipo();
        // Anything other than "D", including null, becomes "D": a credit "C" is reversed as "D",
        // and a debit "D" as "C".
        this.tipo_movimento = "D".equals(ci.getTipo_movimento()) ? "C" : "D";
        this.id_plano_contas = ci.getId_plano_contas();
        this.id_forma_quitacao = ci.getId_forma_quitacao();
        this.forma_quitacao = ci.getForma_quitacao();
        this.id_cliente = ci.getId_cliente();
        // The date and hour are those of the reversal, not of the original movement.
        this.data = new Date();
        this.hora = new Date();
        this.estornado = true;
        // Without a cost center, any id_centro_custo already on this instance is kept.
        if (centroCusto != null) {
            this.id_centro_custo = centroCusto.getId_centro_custo();
        }
        return this;
    }

    /**
     * Data e hora do movimento para exibição, ex. "05/03/2024 14:32".
     */
    public String getDataHora() {
        String dia = data == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(data);
        String horario = hora == null ? "" : new SimpleDateFormat("HH:mm").format(hora);
        // trim drops the extra space when only one part is present, and with both null the result
        // is "".
        return (dia + " " + horario).trim();
    }
}
