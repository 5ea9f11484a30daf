/*
 * Lombok data holder for one payment of a Pedido. The second and third constructors each delegate
 * to the one before and add fields, so everything the first sets is set by all three. The vale
 * constructor stands alone and sets only its eight arguments.
 */
package com.obdanix.ECF.model;

import com.obdanix.ECF.anotacoes.NoGenerateSQL;
import com.rallato.cappta.RetornoAprovado;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Um recebimento (pagamento) de um pedido. Os lançamentos financeiros que dependem dele ficam
 * guardados como JSON até o fechamento do caixa: contas_receber_json (conta a receber, ou o
 * movimento de cartão quando há administradora), cheque_json, adiantamento_json e despesa
 * (Resultado).
 */
@Data
@NoArgsConstructor
public class Pedido_recebimento {

    private Integer id_pedido_recebimento;
    private Integer id_pedido;
    private Integer id_empresa;
    private Integer id_cliente;
    private Integer id_forma_quitacao;
    private Integer id_bandeira;
    private Integer id_administradora;
    private Integer id_administradora_tipo;
    private Integer id_administradora_bandeira;
    private Integer id_cheque;
    private Integer id_contas_receber;
    private Integer id_adiantamento;
    private Date dt_recebimento;
    private BigDecimal valor_recebido;
    /**
     * No constructor sets taxa_desagio, status, nfce, id_adiantamento or
     * id_administradora_bandeira; they arrive only through setters.
     */
    private BigDecimal taxa_desagio;
    private String nome_cliente;
    private String observacao;
    private String status;
    private String contas_receber_json;
    private String cheque_json;
    private String adiantamento_json;
    private String despesa;
    /**
     * This field and the next two are filled only by the TEF constructor.
     */
    private String adiquirente_tef;
    private String numero_autorizacao_tef;
    private String numero_controle_tef;
    private String nfce;

    /**
     * Descrição das formas do recebimento, preenchida pela tela de fechamento (não é coluna).
     */
    @NoGenerateSQL
    private String formas;

    /**
     * Assigns the fifteen arguments one to one, and id_pedido_recebimento stays null. The argument
     * order differs from the field order, with id_cheque before id_empresa and id_contas_receber
     * after id_administradora_tipo, so positional calls must follow this signature.
     */
    public Pedido_recebimento(Integer id_pedido, Date dt_recebimento, BigDecimal valor_recebido, String nome_cliente,
            String observacao, Integer id_forma_quitacao, Integer id_bandeira, Integer id_administradora,
            Integer id_cheque, Integer id_empresa, Integer id_administradora_tipo, Integer id_contas_receber,
            Integer id_cliente, String contas_receber_json, String cheque_json) {
        this.id_pedido = id_pedido;
        this.dt_recebimento = dt_recebimento;
        this.valor_recebido = valor_recebido;
        this.nome_cliente = nome_cliente;
        this.observacao = observacao;
        this.id_forma_quitacao = id_forma_quitacao;
        this.id_bandeira = id_bandeira;
        this.id_administradora = id_administradora;
        this.id_cheque = id_cheque;
        this.id_empresa = id_empresa;
        this.id_administradora_tipo = id_administradora_tipo;
        this.id_contas_receber = id_contas_receber;
        this.id_cliente = id_cliente;
        this.contas_receber_json = contas_receber_json;
        this.cheque_json = cheque_json;
    }

    /**
     * Com a despesa (Resultado em JSON) do recebimento.
     */
    public Pedido_recebimento(Integer id_pedido, Date dt_recebimento, BigDecimal valor_recebido, String nome_cliente,
            String observacao, Integer id_forma_quitacao, Integer id_bandeira, Integer id_administradora,
            Integer id_cheque, Integer id_empresa, Integer id_administradora_tipo, Integer id_contas_receber,
            Integer id_cliente, String contas_receber_json, String cheque_json, String despesa) {
        // Delegating keeps the fifteen assignments in one place.
        this(id_pedido, dt_recebimento, valor_recebido, nome_cliente, observacao, id_forma_quitacao, id_bandeira,
                id_administradora, id_cheque, id_empresa, id_administradora_tipo, id_contas_receber, id_cliente,
                contas_receber_json, cheque_json);
        this.despesa = despesa;
    }

    /**
     * Recebimento por TEF: retornoTEF é a aprovação da Cappta (RetornoAprovado) ou a transação já
     * gravada (Transacao_tef); dela vêm adquirente, autorização e número de controle.
     */
    public Pedido_recebimento(Integer id_pedido, Date dt_recebimento, BigDecimal valor_recebido, String nome_cliente,
            String observacao, Integer id_forma_quitacao, Integer id_bandeira, Integer id_administradora,
            Integer id_cheque, Integer id_empresa, Integer id_administradora_tipo, Integer id_contas_receber,
            Integer id_cliente, String contas_receber_json, String cheque_json, String despesa, Object retornoTEF) {
        this(id_pedido, dt_recebimento, valor_recebido, nome_cliente, observacao, id_forma_quitacao, id_bandeira,
                id_administradora, id_cheque, id_empresa, id_administradora_tipo, id_contas_receber, id_cliente,
                contas_receber_json, cheque_json, despesa);
        // instanceof is false for null, so a null or other-typed retornoTEF leaves the three TEF
        // fields null while the rest is still filled.
        if (retornoTEF instanceof RetornoAprovado) {
            RetornoAprovado rep = (RetornoAprovado) retornoTEF;
            this.adiquirente_tef = rep.getAdiquirente();
            this.numero_autorizacao_tef = rep.getNumAutorizacao();
            this.numero_controle_tef = rep.getNumeroControle();
        } else if (retornoTEF instanceof Transacao_tef) {
            Transacao_tef tt = (Transacao_tef) retornoTEF;
            this.adiquirente_tef = tt.getAdiquirente();
            this.numero_autorizacao_tef = tt.getNumero_autorizacao();
            this.numero_controle_tef = tt.getNumero_controle();
        }
    }

    /**
     * Recebimento de vale (adiantamento) da empresa informada.
     */
    public Pedido_recebimento(Integer id_pedido, Date dt_recebimento, BigDecimal valor_recebido, String nome_cliente,
            String observacao, Integer id_forma_quitacao, String adiantamento_json, Empresa empresa) {
        // Does not delegate: id_cliente, id_bandeira, id_administradora, the cheque and receivable
        // ids and JSONs, despesa and the TEF fields all stay null.
        this.id_pedido = id_pedido;
        this.dt_recebimento = dt_recebimento;
        this.valor_recebido = valor_recebido;
        this.nome_cliente = nome_cliente;
        this.observacao = observacao;
        this.id_forma_quitacao = id_forma_quitacao;
        this.adiantamento_json = adiantamento_json;
        // empresa must be non-null; only its id is kept.
        this.id_empresa = empresa.getId_empresa();
    }
}
