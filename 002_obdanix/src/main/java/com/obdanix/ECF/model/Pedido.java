/*
 * Lombok data holder for one Pedido row, plus its items and receipts held in memory. copiarPedido
 * moves every column from another Pedido by reflection and skips fields marked @NoGenerateSQL, so
 * the two lists always stay with the target. The money fields that add into the total start at
 * BigDecimal.ZERO, and the three Boolean flags start at false. A new Pedido therefore holds no
 * null in them until a setter or a copy writes one.
 */
package com.obdanix.ECF.model;

import com.obdanix.ECF.anotacoes.NoGenerateSQL;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Pedido de mesa ("M"), balcão ("B") ou delivery ("D"). A coluna de situação chama-se situcao.
 * Os valores que entram no total do pedido começam em zero, pois são somados sem checar null.
 */
@Data
@NoArgsConstructor
public class Pedido {

    private Integer id_pedido;
    private Integer id_empresa;
    private Integer id_mesa;
    private Integer id_cliente;
    private Integer id_usuario;
    private Integer id_couvert;
    private Integer id_cupom_fiscal;
    private Integer id_relatorio_gerencial;
    private Integer id_colaborador_entregador;
    private Integer id_bandeira;
    private Integer id_administradora;
    private Integer id_administradora_tipo;
    private Integer num_pedido;
    private Integer numero_pedido;
    private String numero_comanda;
    private Integer terminal;
    private String tipo_pedido;
    private String situcao;
    private String nome;
    private String cpfcnpj;
    private String senha;
    private String observacao;
    private String informacoes_fisco;
    private String forma_pagamento;
    private Integer numero_pessoas;
    private Date dt_abertura;
    private Date dt_fechamento;
    private Date data_faturamento;
    private Date dt_fim_producao;
    private Date dt_saiu_entrega;
    private Date dt_retorno_entrega;
    private BigDecimal total_pedido = BigDecimal.ZERO;
    private BigDecimal valor_recebido = BigDecimal.ZERO;
    private BigDecimal valor_troco = BigDecimal.ZERO;
    /**
     * troco_para has no default, unlike the other money fields, so it is null on a new Pedido.
     */
    private BigDecimal troco_para;
    private BigDecimal desconto = BigDecimal.ZERO;
    private BigDecimal desconto_cliente = BigDecimal.ZERO;
    private BigDecimal desconto_promocional = BigDecimal.ZERO;
    private BigDecimal acrescimo = BigDecimal.ZERO;
    private BigDecimal taxa_servico = BigDecimal.ZERO;
    private BigDecimal couvert = BigDecimal.ZERO;
    private BigDecimal valor_couvert_pessoa = BigDecimal.ZERO;
    private BigDecimal taxa_entrega = BigDecimal.ZERO;
    private Boolean retirada = false;
    private Boolean levar_troco = false;
    private Boolean entrega_programada = false;
    private Date hora_entrega;
    private String numero_telefone;
    private String cep_entrega;
    private String tipo_logradouro_entrega;
    private String logradouro_entrega;
    private String numero_entrega;
    private String complemento_entrega;
    private String bairro_entrega;
    private String cidade_entrega;
    private String uf_entrega;
    private String ponto_referencia;
    private String distancia;
    private Integer distancia_entrega_metros;
    private String latitude_entrega;
    private String longitude_entrega;
    private String url_maps_delivery;
    private String nome_entregador;

    /**
     * Itens carregados com o pedido (não é coluna).
     */
    @NoGenerateSQL
    private List<Pedido_item> pedidoItemList = new ArrayList<>();

    /**
     * Recebimentos carregados com o pedido (não é coluna).
     */
    @NoGenerateSQL
    private List<Pedido_recebimento> recebimentosList = new ArrayList<>();

    /**
     * Copia para este pedido as colunas do pedido informado (não copia itens nem recebimentos).
     */
    public Pedido copiarPedido(Pedido origem) {
        // The origin is only read; the loop writes into this object, which is then returned for
        // chaining.
        try {
            // getDeclaredFields lists only Pedido's own fields, so fields of a subclass are not
            // copied. Their order does not matter because each field is copied on its own.
            for (Field f : Pedido.class.getDeclaredFields()) {
                // Static fields belong to the class and are skipped. Skipping @NoGenerateSQL
                // fields means pedidoItemList and recebimentosList keep the target's own lists.
                if (!f.isAnnotationPresent(NoGenerateSQL.class) && !Modifier.isStatic(f.getModifiers())) {
                    // Copies references: a Date ends up shared by both Pedidos, so changing it in
                    // place on one shows on the other. Private access succeeds because the call is
                    // made from inside Pedido. A null origem throws NullPointerException at the
                    // first instance field.
                    f.set(this, f.get(origem));
                }
            }
        } catch (IllegalAccessException e) {
            // Wraps the checked exception as unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return this;
    }

    /**
     * Nome do cliente da conta, guardado em nome.
     */
    public String getNomeCliente() {
        // Returns the same value as Lombok's getNome.
        return nome;
    }
}
