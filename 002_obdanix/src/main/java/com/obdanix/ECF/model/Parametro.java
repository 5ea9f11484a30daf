/*
 * Holds one configuration record as a flat set of boxed fields that are read and written through
 * getter and setter pairs, with no logic beyond null handling and one flag-dependent pair of
 * values. Every field is boxed, so null marks a value that was never set, and many getters turn
 * that null into a fixed default. Some of these getters write the default back into the field
 * before returning it, and others return the default but leave the field null. The difference
 * shows in anything that reads the fields directly, such as toString, whose output can change
 * after a defaulting getter has run once. The getters that default change the object on their
 * first read, and none of them synchronizes, so the first read counts as a write.
 */
package com.obdanix.ECF.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * There is no explicit constructor, so the implicit no-argument one leaves every field null until
 * a setter runs. Every getter below that maps null to a default is written for that starting
 * state.
 */
public class Parametro {


    /**
     * Integer rather than int, like every numeric field here, so an unset id stays null instead of
     * becoming 0. Its getter returns it unchanged.
     */
    private Integer id_parametro;
    /**
     * Read and written with no null check, so a caller that unboxes getId_empresa into an int gets
     * a NullPointerException while this is unset.
     */
    private Integer id_empresa;
    /**
     * The id_plano_contas_ fields are plain reference ids with raw getters and setters. Nothing in
     * this class checks them against each other or against quantidade_niveis_plano_de_contas.
     */
    private Integer id_plano_contas_perdasfurtos;
    /**
     * Returned as is, with no default, so callers must handle null before they use it as a count.
     */
    private Integer quantidade_niveis_plano_de_contas;
    /**
     * Its getter returns null unchanged, unlike the flags whose getters fall back to a default.
     */
    private Boolean plano_de_contas_proprio;
    private Integer id_plano_contas_sobra_caixa;
    private Integer id_plano_contas_quebra_caixa;
    /**
     * getTrabalha_pedido_sequencial_delivery answers false for null without storing that value, so
     * the field itself stays null.
     */
    private Boolean trabalha_pedido_sequencial_delivery;
    /**
     * Has no default, while num_pedido_inicial_delivery falls back to 500. On a fresh object the
     * two getters therefore give a start of 500 and an end of null.
     */
    private Integer num_pedido_final_delivery;
    /**
     * getNum_pedido_inicial_delivery stores 500 here the first time it finds null, and a later
     * setter call with null puts it back to unset.
     */
    private Integer num_pedido_inicial_delivery;
    /**
     * Raw id with no default, like the other plan ids between here and the transfer fields below.
     */
    private Integer id_plano_contas_aquisicao_bens;
    private Integer id_plano_contas_desagio_credito;
    private Integer id_plano_contas_taxa_debito;
    private Integer id_plano_contas_pagamento;
    /**
     * Printed by toString together with the other receipt ids, always as the raw field value.
     */
    private Integer id_plano_contas_recebimentos_cartao;
    private Integer id_plano_contas_recebimento_dinheiro;
    private Integer id_plano_contas_recebimento_cheque;
    private Integer id_plano_contas_abertura_caixa;
    private Integer id_plano_contas_sangria;
    private Integer id_plano_contas_suprimento;
    /**
     * The four transfer ids cover the bank and cash combinations separately, and each is set and
     * read on its own with no link between them.
     */
    private Integer id_plano_contas_transferencia_banco_caixa;
    private Integer id_plano_contas_transferencia_banco_banco;
    private Integer id_plano_contas_transferencia_caixa_banco;
    private Integer id_plano_contas_transferencia_caixa_caixa;
    /**
     * Raw flag, returned as null while unset. The same applies to repetecgccpgfornecedor below.
     */
    private Boolean repetecgccpgcliente;
    private Boolean repetecgccpgfornecedor;
    /**
     * Raw flag. Unboxing its getter's result while unset throws NullPointerException.
     */
    private Boolean multisetores;
    private Boolean textos_caixa_alta;
    /**
     * getImpressao_replicada stores false here when it reads null, so the field is non-null after
     * the first read.
     */
    private Boolean impressao_replicada;
    private Boolean botao_limpar_insercoes;
    /**
     * Raw flag with no default.
     */
    private Boolean mesa_estatica;

    /**
     * The three advance ids are independent raw values with no default.
     */
    private Integer id_plano_contas_adiantamento_fornecedor;
    private Integer id_plano_contas_adiantamento_cliente;
    private Integer id_plano_contas_adiantamento_colaborador;

    private Integer id_plano_contas_inventario;
    private Integer id_plano_contas_baixa_patrimonio;
    /**
     * getTaxa_servico replaces null with a BigDecimal built from BigInteger.ZERO, which is 0 at
     * scale 0, and stores it. Because toString prints this field, it shows null before that first
     * read and 0 after it.
     */
    private BigDecimal taxa_servico;

    /**
     * The two cheque ids are raw values with no default.
     */
    private Integer id_plano_contas_devolucao_cheque;
    private Integer id_plano_contas_cheque_emitido;

    /**
     * This flag and the interest, fine and discount ids below are independent raw values. Nothing
     * here forces the ids to be set when the flag is true.
     */
    private Boolean controla_plano_contas_multa_juros;
    private Integer id_plano_contas_juros;
    private Integer id_plano_contas_multa;
    private Integer id_plano_contas_desconto;

    /**
     * Raw flag with no default.
     */
    private Boolean controla_despesas_receitas;
    /**
     * The trabalha_ flags in this block return null while unset, except trabalha_couvert, whose
     * getter stores false.
     */
    private Boolean trabalha_pizzaria;
    private Boolean trabalha_balanca;
    private Boolean trabalha_montagem;
    /**
     * getTrabalha_couvert writes false here on the first read of a null.
     */
    private Boolean trabalha_couvert;
    /**
     * Raw flag. Its getter has no default.
     */
    private Boolean rateia_tributos_produto_sintegra;
    private Boolean trabalha_combo;
    private Boolean trabalha_delivery;
    private Boolean sistema_para_requisicoes_filiais;
    /**
     * getRequer_numero_pessoas answers true for null without storing it. toString prints this
     * field raw, so a fresh object reports true from the getter but null in its string form.
     */
    private Boolean requer_numero_pessoas;
    /**
     * Like requer_numero_pessoas, its getter answers true for null without storing it.
     */
    private Boolean trabalha_quantidade_pessoas;
    /**
     * Raw flag with no default.
     */
    private Boolean desconto_produto_cliente;

    /**
     * The connection and backup strings in this block are stored and returned as given, with no
     * defaults, trimming or validation.
     */
    private String caminho_mysql;
    private String destino_bkp;
    private String usuario_banco;
    private String senha_banco;
    /**
     * The port is kept as a String, so any parsing into a number happens outside this class.
     */
    private String port_banco;
    private String nome_banco;

    /**
     * Raw flag with no default.
     */
    private Boolean couvert_ao_abrir_conta;
    private Boolean permite_cfop_industrializacao;
    private Boolean destaca_ipi_campo_proprio;
    private Boolean destaca_st_campo_proprio;
    /**
     * A free-form String returned unchanged. No set of allowed values is enforced here.
     */
    private String modo_impressao_pedido;
    private Boolean imprimir_ao_cancelar;
    /**
     * getImprime_comprovante_liquidacao stores true here when it finds null.
     */
    private Boolean imprime_comprovante_liquidacao;
    /**
     * getImprime_via_entregador_nao_fiscal stores true here when it finds null.
     */
    private Boolean imprime_via_entregador_nao_fiscal;

    /**
     * Raw String with no default.
     */
    private String dv_balanca;
    /**
     * getNum_digitos_conta answers 9 for null without storing it, so toString and direct readers
     * still see null.
     */
    private Integer num_digitos_conta;
    /**
     * getQuantidade_digito_codigo_balanca stores 6 here when it finds null.
     */
    private Integer quantidade_digito_codigo_balanca;
    /**
     * getQuantidade_digito_peso_balanca answers 5 for null but leaves the field null. Its
     * code-digit counterpart above stores its default instead.
     */
    private Integer quantidade_digito_peso_balanca;
    /**
     * Raw String with no default.
     */
    private String forma_captura_balanca;
    /**
     * getQuantidade_casas_decimais_balanca stores 3 here when it finds null.
     */
    private Integer quantidade_casas_decimais_balanca;
    /**
     * getDesconto_maximo_percentual stores a zero BigDecimal here when it finds null. No range
     * such as 0 to 100 is enforced by the setter.
     */
    private BigDecimal desconto_maximo_percentual;

    /**
     * The password and closing flags in this block are raw, and each returns null while unset.
     */
    private Boolean requer_senha_desconto_acrescimo;
    private Boolean requer_senha_remover_taxa_couvert;
    private Boolean forcar_fechamento_conta_receber;
    private Boolean somente_caixa_reabrir_conta;
    /**
     * Raw Integer with no default, so the caller decides what null means for a result limit.
     */
    private Integer maximo_registro_autocomplete;
    /**
     * Raw Integer with no default.
     */
    private Integer numero_registros_por_pagina_datatable;

    /**
     * Raw flag with no default.
     */
    private Boolean entrega_programada;
    private Boolean requer_entregador_delivery;
    /**
     * java.util.Date is mutable, and the getters hand out this same reference. Changing the
     * returned Date therefore changes the value held here.
     */
    private Date data_inicio_horario_verao;
    /**
     * Same sharing rule as data_inicio_horario_verao. No check keeps the end date after the start
     * date.
     */
    private Date data_fim_horario_verao;

    /**
     * Raw id with no default.
     */
    private Integer id_forma_quitacao_administradora_cartao;

    /**
     * The service address strings are stored as given, with no format check.
     */
    private String url_webservice_gestao;
    /**
     * Has a getter and setter but is not printed by toString.
     */
    private String ip_contigencia;

    //DADOS DOS PLANOS DE CONTA

    private Integer id_plano_contas_desconto_venda;
    /**
     * The sale-related plan ids in this block are raw values with no default.
     */
    private Integer id_plano_contas_acrescimo_venda;
    private Integer id_plano_contas_taxa_servico;
    private Integer id_plano_contas_taxa_entrega;
    /**
     * Has a getter and setter but is not printed by toString, unlike the neighbouring taxa ids.
     */
    private Integer id_plano_contas_taxa_antecipacao;
    private Integer id_plano_contas_couvert;

    /**
     * Raw flag with no default.
     */
    private Boolean sub_grupo_obrigatorio;
    /**
     * Raw value with no default, while timeout_tela_delivery falls back to 30.
     */
    private Integer timeout_mesas;

    /**
     * Raw flag with no default.
     */
    private Boolean pdv_caixa_retroativo;
    /**
     * getVerifica_slave stores false here on the first read of a null.
     */
    private Boolean verifica_slave;

    /**
     * getGerar_senha_balcao answers false for null without storing it.
     */
    private Boolean gerar_senha_balcao;
    /**
     * A String returned unchanged. Its content is not parsed or checked here.
     */
    private String json_email_remetente;
    /**
     * Raw String with no default.
     */
    private String tipo_senha_balcao;
    /**
     * Raw id. It has a getter and setter but is not printed by toString.
     */
    private Integer id_plano_contas_vendas_ecf;
    /**
     * Raw String with no default, written through its setter.
     */
    private String senha_balcao_corrente;
    private Integer id_plano_contas_clientes_receber;
    private Integer id_plano_contas_estorno_recebimentos;
    /**
     * Raw value with no default, while dia_geracao_sped falls back to 10.
     */
    private Integer dia_geracao_sintegra;
    private Boolean mobile_digitacao;
    private Boolean detalhar_impressora_pedido;
    /**
     * A mutable Date shared by reference through its getter and setter.
     */
    private Date data_ult_sintegra;
    /**
     * getNumero_vias_expedicao stores 1 here when it finds null. toString prints this field, so it
     * shows null before the first read and 1 after it.
     */
    private Integer numero_vias_expedicao;

    /**
     * Raw flag with no default.
     */
    private Boolean imprime_comprovante_balanca;
    /**
     * Raw flag with no default.
     */
    private Boolean valida_chave;
    /**
     * getMesa_sem_atendimento_minutos stores 20 here when it finds null.
     */
    private Integer mesa_sem_atendimento_minutos;

    /**
     * getEnvia_email_encerramento_caixa stores false here when it finds null, which also changes
     * what toString prints for it afterwards.
     */
    private Boolean envia_email_encerramento_caixa;
    /**
     * Stores false on the first read of a null. It is printed by toString.
     */
    private Boolean utiliza_recado_direcionado;

    /**
     * Stores false on the first read of a null. It is the last field toString prints.
     */
    private Boolean imprime_segunda_via_promissoria;

    /**
     * The flags from here down to pre_fechamento_modo_seguro all default to false and store it,
     * except imprimi_apos_receber_balcao, which stores true.
     */
    private Boolean imprimir_itens_comprovante_senha;
    private Boolean gerar_senha_pedido_mesa;
    private Boolean terminal_caixa_nao_altera_garcon;
    private Boolean cancelar_item_requer_motivo;
    private Boolean ativa_log_cupom;
    /**
     * getImprimi_apos_receber_balcao stores true here when it finds null.
     */
    private Boolean imprimi_apos_receber_balcao;
    private Boolean pre_fechamento_modo_seguro;
    /**
     * getQnt_casas_senha stores 3 here when it finds null.
     */
    private Integer qnt_casas_senha;

    /**
     * getRequer_numero_mesa_mobile stores true here when it finds null.
     */
    private Boolean requer_numero_mesa_mobile;
    /**
     * Raw flag. It has no default even though requer_numero_mesa_mobile defaults to true.
     */
    private Boolean trabalha_mobile;

    /**
     * getPermite_credito_negativo stores false here when it finds null.
     */
    private Boolean permite_credito_negativo;
    private Boolean terminal_garcon_cancela_item;
    private Boolean trabalha_com_comissao;
    /**
     * getObrigar_cpf_vendas_prazo stores false here when it finds null.
     */
    private Boolean obrigar_cpf_vendas_prazo;

    /**
     * Stores false on the first read of a null.
     */
    private Boolean bloqueia_fechamento_caixa_contas_abertas;
    /**
     * Raw String with no default.
     */
    private String impressora_padrao_mobile;

    /**
     * Read by two getters, isReprocessa_conta_home and getReprocessa_conta_home. Each stores false
     * here when it finds null, so whichever runs first fills the field.
     */
    private Boolean reprocessa_conta_home;
    private Boolean contas_a_receber_direto;
    private Boolean emite_comprovante_liberacao;
    /**
     * getPermite_transferir_todos answers false for null without storing it.
     */
    private Boolean permite_transferir_todos;
    /**
     * Raw String with no default.
     */
    private String impressora_fila_cozinha;
    /**
     * Raw flag with no default.
     */
    private Boolean trabalha_fila;
    private Boolean terminal_garcon_transfere_item;

    /**
     * Raw String with no default.
     */
    private String url_servicos_requisicao;
    /**
     * getRegistra_pesagem_automaticamente answers false for null without storing it.
     */
    private Boolean registra_pesagem_automaticamente;

    /**
     * Controls whether the two bounds below are visible at all. getConta_inicio_sem_taxa and
     * getConta_fim_sem_taxa return 0 unless this is true.
     */
    private Boolean utiliza_contas_sem_taxa;
    /**
     * The stored value survives while the flag is off, but its getter hides it by returning 0.
     */
    private Integer conta_inicio_sem_taxa;
    /**
     * The setter does not check that this is at least conta_inicio_sem_taxa.
     */
    private Integer conta_fim_sem_taxa;

    /**
     * Its getter answers false for null without storing it. The same holds for each imprime_
     * report flag in the block below.
     */
    private Boolean imprime_resumo_diario;
    /**
     * getTipo_relatorio_resumo_de_vendas stores "D" here when it finds null.
     */
    private String tipo_relatorio_resumo_de_vendas;


    private Boolean imprime_resumo_de_vendas;
    private Boolean imprime_vendas_por_atendente;
    private Boolean imprime_totalizador_formas;
    private Boolean imprime_vendas_por_grupo;
    private Boolean imprime_vendas_por_subgrupo;
    private Boolean imprime_detalhamento_vales;
    private String imprime_produtos_mais_vendidos;

    /**
     * Raw String with no default.
     */
    private String mensagem_promocional;

    /**
     * Its getter answers false for null without storing it.
     */
    private Boolean trabalha_usuarios_simultaneos;

    /**
     * Raw flag. Its getter returns null unchanged.
     */
    private Boolean registro75_sem_cest_ncm;
    /**
     * Its getter answers false for null without storing it.
     */
    private Boolean rateia_desconto_nota_entrada;
    private Boolean trabalha_apos_meia_noite;
    private Boolean imprime_peso_detalhado;

    /**
     * Read by two getters with different null handling. getRecebimento_administradora_automatica
     * stores false, while getRecebimento_administradora_automatico returns the raw field.
     */
    private Boolean recebimento_administradora_automatico;
    /**
     * getModulo_chama_garcon stores false here when it finds null.
     */
    private Boolean modulo_chama_garcon;

    private Boolean impressao_qr_code;
    /**
     * getModulo_ficha stores false here when it finds null, and it prints the value on each read.
     */
    private Boolean modulo_ficha;
    /**
     * getQnt_dia_vencimento_ficha stores 1 here when it finds null.
     */
    private Integer qnt_dia_vencimento_ficha;

    /**
     * Raw String with no default.
     */
    private String tipo_codigo_barras_ficha;

    /**
     * Raw String with no default.
     */
    private String modo_impressao_impressora_padrao;

    /**
     * Raw String, stored and returned as given.
     */
    private String url_servios_metre;

    /**
     * Stores false on the first read of a null.
     */
    private Boolean ficha_mostra_numero;

    /**
     * Its getter maps null to false without storing it.
     */
    private Boolean multipesagem_comanda;

    /**
     * getInicio_senha_sequencial answers 0 for null without storing it.
     */
    private Integer inicio_senha_sequencial;

    /**
     * Its getter answers false for null without storing it.
     */
    private Boolean trabalha_cep_unico;

    /**
     * Raw Integer with no default.
     */
    private Integer nfe_sequencia_carta_correcao;

    /**
     * getModulo_recepcao stores false here when it finds null.
     */
    private Boolean modulo_recepcao;

    /**
     * getRequer_cliente_em_conta stores false here when it finds null.
     */
    private Boolean requer_cliente_em_conta;

    /**
     * getGera_sintegra answers true for null without storing it. The two SPED flags below answer
     * false instead.
     */
    private Boolean gera_sintegra;

    private Boolean gera_sped_fiscal;

    private Boolean gera_sped_contribuicoes;
    /**
     * getExpedicao_controla_entrega answers true for null without storing it.
     */
    private Boolean expedicao_controla_entrega;

    /**
     * getPede_confirmacao_abrir_mesa stores true here when it finds null, and
     * getPede_senha_abrir_mesa stores false for its field below.
     */
    private Boolean pede_confirmacao_abrir_mesa;
    private Boolean pede_senha_abrir_mesa;

    /**
     * Camel-case, unlike its neighbours. Its getter stores 1 when it finds null.
     */
    private Integer numeroViaConferenciaExpedicao;
    /**
     * getNum_vias_entregador_simples stores 0 here when it finds null.
     */
    private Integer num_vias_entregador_simples;
    /**
     * Stores false on the first read of a null.
     */
    private Boolean imprime_via_abrir_pedido_delivery;
    /**
     * Stores false on the first read of a null.
     */
    private Boolean abre_gaveta_abertura_cupom;

    /**
     * getCasas_decimais_exportacao_balanca stores 2 here when it finds null. This is separate from
     * the 3 used for quantidade_casas_decimais_balanca.
     */
    private Integer casas_decimais_exportacao_balanca;

    /**
     * Raw flag. Its getter returns null unchanged.
     */
    private Boolean cest_unico;
    /**
     * getTipo_promocao stores "UN" here when it finds null.
     */
    private String tipo_promocao;
    /**
     * getRegra_senha_balcao_sequencial stores "C" here when it finds null.
     */
    private String regra_senha_balcao_sequencial;
    private Boolean usa_conta_simples;
    /**
     * getTimeout_tela_delivery stores 30 here when it finds null.
     */
    private Integer timeout_tela_delivery;
    private Boolean mostra_coluna_tempo_delivery;
    /**
     * Stores false on the first read of a null.
     */
    private Boolean usa_cpf_cadastro_paf;
    /**
     * Raw flag. Its getter returns null unchanged.
     */
    private Boolean mostra_pisconfins_produto;
    private Boolean producao_faz_montagem;
    /**
     * getDia_geracao_sped stores 10 here when it finds null.
     */
    private Integer dia_geracao_sped;

    /**
     * Raw flag with no default.
     */
    private Boolean cpf_cliente_obrigatorio;
    /**
     * Raw Integer. Its getter returns null unchanged, with no default.
     */
    private Integer ultimo_pedido_delivery_lancado;

    private Boolean imprime_codigo_cliente_entrega;

    /**
     * Raw flag with no default.
     */
    private Boolean aproveita_fcp_sintegra;

    /**
     * Its getter answers false for null without storing it.
     */
    private Boolean imprime_comprovante_credito_conferencia;

    /**
     * The two plan ids and three cost-centre ids below are raw values with no default.
     */
    private Integer id_plano_contas_cmv;
    private Integer id_plano_contas_mercadoria_vendida;

    private Integer id_centro_custo_matutino;
    private Integer id_centro_custo_vespertino;
    private Integer id_centro_custo_noturno;

    /**
     * Raw flag with no default.
     */
    private Boolean informar_numero_pessoas_mobile;

    /**
     * getTrabalha_dre stores false here on the first read of a null, while dre_manual below stays
     * raw.
     */
    private Boolean trabalha_dre;
    private Boolean dre_manual;
    private Boolean libera_plano_contas_patrimoniais;
    /**
     * getFaz_sangria_suprimento stores true here when it finds null.
     */
    private Boolean faz_sangria_suprimento;


    /**
     * The backup strings are stored and returned unchanged, with no parsing here.
     */
    private String autenticacao_backup;
    /**
     * getFaz_backup_fechamento_caixa stores true here when it finds null.
     */
    private Boolean faz_backup_fechamento_caixa;
    private String horarios_backup;
    private Boolean notifica_backup;

    /**
     * The three flags here default to false. Only the taxa flag's getter stores that value, and
     * the two password flags just return it.
     */
    private Boolean trabalha_taxa_por_bandeira;
    private Boolean requer_senha_cancelar_item_balcao;
    private Boolean requer_senha_novo_balcao;

    /**
     * Raw flag with no default.
     */
    private Boolean trabalha_grupo_subgrupo_mobile;

    private Boolean reprocessa_contas_receber_caixa;

    /**
     * Raw id with no default.
     */
    private Integer id_fornecedor_diverso;
    private Boolean trabalha_setor_impressao_mobile;

    /**
     * getLanca_item_direto_mobile stores false here when it finds null.
     */
    private Boolean lanca_item_direto_mobile;

    private Boolean permite_ajuste_credito_presumido;
    /**
     * Raw String with no default.
     */
    private String conexao_servidor;

    /**
     * The last two flags are raw and are not printed by toString.
     */
    private Boolean trabalha_compras;
    private Boolean trabalha_reclassificacao;

    /**
     * Lazily fills the field with "C" on first read, so later reads and direct readers see that
     * value even though no setter ran.
     */
    public String getRegra_senha_balcao_sequencial() {
        if (regra_senha_balcao_sequencial == null) {
            // Storing the value, rather than only returning it, means
            // setRegra_senha_balcao_sequencial(null) is undone at the next read.
            regra_senha_balcao_sequencial = "C";
        }
        return regra_senha_balcao_sequencial;
    }

    /**
     * Answers true for null without writing the field, so the field stays null until a setter
     * runs.
     */
    public Boolean getExpedicao_controla_entrega() {
        if (expedicao_controla_entrega == null) {
            return true;
        }
        return expedicao_controla_entrega;
    }

    /**
     * Stores false on the first read of a null. The confirmation getter below stores true instead,
     * so a fresh object asks for confirmation but not a password.
     */
    public Boolean getPede_senha_abrir_mesa() {
        if (pede_senha_abrir_mesa == null) {
            pede_senha_abrir_mesa = false;
        }
        return pede_senha_abrir_mesa;
    }

    /**
     * Defaults to true and stores it, the opposite of getPede_senha_abrir_mesa.
     */
    public Boolean getPede_confirmacao_abrir_mesa() {
        if (pede_confirmacao_abrir_mesa == null) {
            pede_confirmacao_abrir_mesa = true;
        }
        return pede_confirmacao_abrir_mesa;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getImprime_codigo_cliente_entrega() {
        if (imprime_codigo_cliente_entrega == null) {
            imprime_codigo_cliente_entrega = false;
        }
        return imprime_codigo_cliente_entrega;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getUsa_cpf_cadastro_paf() {
        if (usa_cpf_cadastro_paf == null) {
            usa_cpf_cadastro_paf = false;
        }
        return usa_cpf_cadastro_paf;
    }

    /**
     * Stores 10 when the field is null and returns it. A value set explicitly, including 0 or a
     * negative number, is returned unchanged with no range check.
     */
    public Integer getDia_geracao_sped() {
        if (dia_geracao_sped == null) {
            dia_geracao_sped = 10;
        }
        return dia_geracao_sped;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getProducao_faz_montagem() {
        if (producao_faz_montagem == null) {
            producao_faz_montagem = false;
        }
        return producao_faz_montagem;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getImprime_via_abrir_pedido_delivery() {
        if (imprime_via_abrir_pedido_delivery == null) {
            imprime_via_abrir_pedido_delivery = false;
        }
        return imprime_via_abrir_pedido_delivery;
    }

    /**
     * Returns the field itself. Because BigDecimal is immutable, callers cannot change the stored
     * rate through it.
     */
    public BigDecimal getTaxa_servico() {
        if (taxa_servico == null) {
            // new BigDecimal(BigInteger.ZERO) gives unscaled 0 at scale 0, so the default prints
            // as 0 rather than 0.00.
            taxa_servico = new BigDecimal(BigInteger.ZERO);
        }
        return taxa_servico;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getUsa_conta_simples() {
        if (usa_conta_simples == null) {
            usa_conta_simples = false;
        }
        return usa_conta_simples;
    }

    /**
     * Returns the raw field, so a caller that unboxes it into a boolean while unset gets a
     * NullPointerException.
     */
    public Boolean getCest_unico() {
        return cest_unico;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getAbre_gaveta_abertura_cupom() {
        if (abre_gaveta_abertura_cupom == null) {
            abre_gaveta_abertura_cupom = false;

        }
        return abre_gaveta_abertura_cupom;
    }

    /**
     * Stores 2 when the field is null. Once stored, that value sticks until a setter replaces it.
     */
    public Integer getCasas_decimais_exportacao_balanca() {

        if (casas_decimais_exportacao_balanca == null) {
            casas_decimais_exportacao_balanca = 2;
        }
        return casas_decimais_exportacao_balanca;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getRateia_desconto_nota_entrada() {

        if (rateia_desconto_nota_entrada == null) {
            return false;
        }
        return rateia_desconto_nota_entrada;
    }

    /**
     * Stores 0 when the field is null. A zero from this getter can therefore mean either an
     * explicit 0 or an unset field.
     */
    public Integer getNum_vias_entregador_simples() {
        if (num_vias_entregador_simples == null) {
            num_vias_entregador_simples = 0;
        }
        return num_vias_entregador_simples;
    }

    /**
     * Net effect: null gives false, and a stored value is returned as is. The field is never
     * changed.
     */
    public Boolean getMultipesagem_comanda() {

        // The !multipesagem_comanda test unboxes the field, which is safe only because the null
        // test runs first through short-circuit evaluation.
        if (multipesagem_comanda == null || !multipesagem_comanda) {
            return false;
        }
        return multipesagem_comanda;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getTrabalha_apos_meia_noite() {

        if (trabalha_apos_meia_noite == null) {
            return false;
        }
        return trabalha_apos_meia_noite;
    }

    /**
     * Answers false for null without storing it, so toString, which prints this field, still shows
     * null on a fresh object.
     */
    public Boolean getGerar_senha_balcao() {

        if (gerar_senha_balcao == null) {
            return false;
        }
        return gerar_senha_balcao;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getTrabalha_cep_unico() {
        if (trabalha_cep_unico == null) {
            return false;
        }
        return trabalha_cep_unico;
    }

    /**
     * The only generation flag that answers true for an unset field, and it does not store that
     * value.
     */
    public Boolean getGera_sintegra() {
        if (gera_sintegra == null) {
            return true;
        }
        return gera_sintegra;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getGera_sped_fiscal() {
        if (gera_sped_fiscal == null) {
            return false;
        }
        return gera_sped_fiscal;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getGera_sped_contribuicoes() {
        if (gera_sped_contribuicoes == null) {
            return false;
        }
        return gera_sped_contribuicoes;
    }

    /**
     * Stores a zero BigDecimal at scale 0 when null. toString shows null before the first read and
     * 0 after it.
     */
    public BigDecimal getDesconto_maximo_percentual() {
        if (desconto_maximo_percentual == null) {
            desconto_maximo_percentual = new BigDecimal(BigInteger.ZERO);
        }
        return desconto_maximo_percentual;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getImprime_peso_detalhado() {

        if (imprime_peso_detalhado == null) {
            return false;
        }

        return imprime_peso_detalhado;
    }

    /**
     * Stores 30 when the field is null.
     */
    public Integer getTimeout_tela_delivery() {
        if (timeout_tela_delivery == null) {
            timeout_tela_delivery = 30;
        }
        return timeout_tela_delivery;
    }

    /**
     * Stores 1 when the field is null, so a fresh object reports one copy.
     */
    public Integer getNumero_vias_expedicao() {
        if (numero_vias_expedicao == null) {
            numero_vias_expedicao = 1;
        }
        return numero_vias_expedicao;
    }

    /**
     * Returns the raw field, so null passes through unchanged.
     */
    public Boolean getRegistro75_sem_cest_ncm() {
        return registro75_sem_cest_ncm;
    }

    /**
     * Answers 0 for null without storing it. Because the field stays null, setting null again has
     * no visible effect on this getter.
     */
    public Integer getInicio_senha_sequencial() {
        if (inicio_senha_sequencial == null) {
            return 0;
        }
        return inicio_senha_sequencial;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getTrabalha_usuarios_simultaneos() {

        if (trabalha_usuarios_simultaneos == null) {
            return false;
        }

        return trabalha_usuarios_simultaneos;
    }

    /**
     * Stores false on the first read of a null. toString prints this field, so the output changes
     * after this first call.
     */
    public Boolean getUtiliza_recado_direcionado() {
        if (utiliza_recado_direcionado == null) {
            utiliza_recado_direcionado = false;
        }
        return utiliza_recado_direcionado;
    }

    /**
     * Stores false on the first read of a null, which also changes the last entry toString prints.
     */
    public Boolean getImprime_segunda_via_promissoria() {
        if (imprime_segunda_via_promissoria == null) {
            imprime_segunda_via_promissoria = false;
        }
        return imprime_segunda_via_promissoria;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getImprimir_itens_comprovante_senha() {
        if (imprimir_itens_comprovante_senha == null) {
            imprimir_itens_comprovante_senha = false;
        }
        return imprimir_itens_comprovante_senha;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getGerar_senha_pedido_mesa() {
        if (gerar_senha_pedido_mesa == null) {
            gerar_senha_pedido_mesa = false;
        }
        return gerar_senha_pedido_mesa;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getImprime_detalhamento_vales() {

        if (imprime_detalhamento_vales == null) {
            return false;
        }

        return imprime_detalhamento_vales;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getTerminal_caixa_nao_altera_garcon() {
        if (terminal_caixa_nao_altera_garcon == null) {
            terminal_caixa_nao_altera_garcon = false;

        }
        return terminal_caixa_nao_altera_garcon;
    }

    /**
     * Stores false on the first read of a null. toString prints this field, so the output changes
     * from null to false after this call.
     */
    public Boolean getVerifica_slave() {
        if (verifica_slave == null) {
            verifica_slave = false;

        }
        return verifica_slave;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getCancelar_item_requer_motivo() {
        if (cancelar_item_requer_motivo == null) {
            cancelar_item_requer_motivo = false;

        }
        return cancelar_item_requer_motivo;
    }

    /**
     * One of the few flags whose stored default is true.
     */
    public Boolean getImprime_via_entregador_nao_fiscal() {
        if (imprime_via_entregador_nao_fiscal == null) {
            imprime_via_entregador_nao_fiscal = true;

        }
        return imprime_via_entregador_nao_fiscal;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getAtiva_log_cupom() {
        if (ativa_log_cupom == null) {
            ativa_log_cupom = false;
        }
        return ativa_log_cupom;
    }

    /**
     * Stores true on the first read of a null.
     */
    public Boolean getImprimi_apos_receber_balcao() {

        if (imprimi_apos_receber_balcao == null) {
            imprimi_apos_receber_balcao = true;
        }

        return imprimi_apos_receber_balcao;
    }

    /**
     * Stores 3 when the field is null. No range is enforced, so a setter can put 0 or a negative
     * number here and this getter returns it.
     */
    public Integer getQnt_casas_senha() {
        if (qnt_casas_senha == null) {
            qnt_casas_senha = 3;
        }
        return qnt_casas_senha;
    }

    /**
     * Stores true on the first read of a null.
     */
    public Boolean getRequer_numero_mesa_mobile() {

        if (requer_numero_mesa_mobile == null) {
            requer_numero_mesa_mobile = true;
        }

        return requer_numero_mesa_mobile;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getPermite_credito_negativo() {

        if (permite_credito_negativo == null) {
            permite_credito_negativo = false;
        }

        return permite_credito_negativo;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getTrabalha_pedido_sequencial_delivery() {
        if (trabalha_pedido_sequencial_delivery == null) {
            return false;
        }
        return trabalha_pedido_sequencial_delivery;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getPermite_transferir_todos() {
        if (permite_transferir_todos == null) {
            return false;
        }
        return permite_transferir_todos;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getTerminal_garcon_cancela_item() {
        if (terminal_garcon_cancela_item == null) {
            terminal_garcon_cancela_item = false;

        }
        return terminal_garcon_cancela_item;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getTerminal_garcon_transfere_item() {
        if (terminal_garcon_transfere_item == null) {
            terminal_garcon_transfere_item = false;

        }
        return terminal_garcon_transfere_item;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getTrabalha_com_comissao() {
        if (trabalha_com_comissao == null) {
            trabalha_com_comissao = false;

        }
        return trabalha_com_comissao;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getBloqueia_fechamento_caixa_contas_abertas() {
        if (bloqueia_fechamento_caixa_contas_abertas == null) {
            bloqueia_fechamento_caixa_contas_abertas = false;

        }
        return bloqueia_fechamento_caixa_contas_abertas;
    }

    /**
     * Returns a primitive boolean, so it must replace null before returning. Without that step the
     * automatic unboxing would throw NullPointerException.
     */
    public boolean isReprocessa_conta_home() {
        if (reprocessa_conta_home == null) {
            reprocessa_conta_home = false;
        }

        return reprocessa_conta_home;
    }

    /**
     * Shares the field and the default with isReprocessa_conta_home, so the two always agree after
     * either one has run.
     */
    public Boolean getReprocessa_conta_home() {
        if (reprocessa_conta_home == null) {
            reprocessa_conta_home = false;
        }

        return reprocessa_conta_home;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getContas_a_receber_direto() {
        if (contas_a_receber_direto == null) {
            contas_a_receber_direto = false;
        }
        return contas_a_receber_direto;
    }

    /**
     * Answers 9 for null without storing it, so the field stays null for direct readers.
     */
    public Integer getNum_digitos_conta() {
        if (num_digitos_conta == null) {
            return 9;
        }
        return num_digitos_conta;
    }

    /**
     * Answers true for null without storing it.
     */
    public Boolean getTrabalha_quantidade_pessoas() {

        if (trabalha_quantidade_pessoas == null) {
            return true;
        }

        return trabalha_quantidade_pessoas;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getRegistra_pesagem_automaticamente() {
        if (registra_pesagem_automaticamente == null) {
            return false;
        }
        return registra_pesagem_automaticamente;
    }

    /**
     * Answers true for null without storing it. toString reads the field, so it prints null here
     * while this getter answers true.
     */
    public Boolean getRequer_numero_pessoas() {

        if (requer_numero_pessoas == null) {
            return true;
        }

        return requer_numero_pessoas;
    }

    /**
     * Stores 20 when the field is null.
     */
    public Integer getMesa_sem_atendimento_minutos() {
        if (mesa_sem_atendimento_minutos == null) {
            mesa_sem_atendimento_minutos = 20;
        }
        return mesa_sem_atendimento_minutos;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getEmite_comprovante_liberacao() {
        if (emite_comprovante_liberacao == null) {
            emite_comprovante_liberacao = false;
        }
        return emite_comprovante_liberacao;
    }

    /**
     * Stores false on the first read of a null. Both bound getters below call this method, so
     * reading either bound also fills this flag.
     */
    public Boolean getUtiliza_contas_sem_taxa() {
        if (utiliza_contas_sem_taxa == null) {
            utiliza_contas_sem_taxa = false;
        }
        return utiliza_contas_sem_taxa;
    }

    /**
     * Returns the stored upper bound only when the flag is true, and 0 otherwise. For example,
     * with the flag false and the bound set to 100, this returns 0.
     */
    public Integer getConta_fim_sem_taxa() {
        // Calls the getter rather than reading the field, so a null flag counts as false instead
        // of throwing during unboxing.
        if (getUtiliza_contas_sem_taxa()) {
            // Can return null when the flag is true but no bound has been set.
            return conta_fim_sem_taxa;
        } else {
            // Hides any stored bound while the flag is off, and the bound's value is kept for when
            // the flag is turned on.
            return 0;
        }

    }

    /**
     * Same rule as getConta_fim_sem_taxa. With the flag true and the bounds 10 and 20, the two
     * getters return 10 and 20, and with the flag false both return 0.
     */
    public Integer getConta_inicio_sem_taxa() {
        if (getUtiliza_contas_sem_taxa()) {
            return conta_inicio_sem_taxa;
        } else {
            return 0;
        }
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getPre_fechamento_modo_seguro() {
        if (pre_fechamento_modo_seguro == null) {
            pre_fechamento_modo_seguro = false;
        }
        return pre_fechamento_modo_seguro;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getImprime_resumo_diario() {
        if (imprime_resumo_diario == null) {
            return false;
        }
        return imprime_resumo_diario;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getImprime_resumo_de_vendas() {
        if (imprime_resumo_de_vendas == null) {
            return false;
        }
        return imprime_resumo_de_vendas;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getImprime_vendas_por_atendente() {
        if (imprime_vendas_por_atendente == null) {
            return false;
        }
        return imprime_vendas_por_atendente;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getImprime_totalizador_formas() {
        if (imprime_totalizador_formas == null) {
            return false;
        }
        return imprime_totalizador_formas;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getImprime_vendas_por_grupo() {
        if (imprime_vendas_por_grupo == null) {
            return false;
        }
        return imprime_vendas_por_grupo;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getImprime_vendas_por_subgrupo() {
        if (imprime_vendas_por_subgrupo == null) {
            return false;
        }
        return imprime_vendas_por_subgrupo;
    }

    /**
     * The name ends in -a, yet it reads recebimento_administradora_automatico and stores false
     * there when null. After this call, getRecebimento_administradora_automatico returns false
     * instead of null.
     */
    public Boolean getRecebimento_administradora_automatica() {
        if (recebimento_administradora_automatico == null) {
            recebimento_administradora_automatico = false;
        }
        return recebimento_administradora_automatico;
    }

    public String getImprime_produtos_mais_vendidos() {
        if (imprime_produtos_mais_vendidos == null) {
            return "todos";
        }
        return imprime_produtos_mais_vendidos;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getTrabalha_couvert() {
        if (trabalha_couvert == null) {
            trabalha_couvert = false;
        }

        return trabalha_couvert;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getModulo_chama_garcon() {
        if (modulo_chama_garcon == null) {
            modulo_chama_garcon = false;
        }
        return modulo_chama_garcon;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getImpressao_qr_code() {
        if (impressao_qr_code == null) {
            impressao_qr_code = false;
        }
        return impressao_qr_code;
    }

    /**
     * Stores false when the field is null, then writes a line to standard output. Three reads
     * therefore print three lines.
     */
    public Boolean getModulo_ficha() {
        if (modulo_ficha == null) {
            modulo_ficha = false;
        }
        // Runs on every call, not only the first, so each caller that checks this flag adds a line
        // to standard output.
        System.out.println("RETORNO " + modulo_ficha);
        return modulo_ficha;
    }

    /**
     * Stores 1 when the field is null.
     */
    public Integer getQnt_dia_vencimento_ficha() {
        if (qnt_dia_vencimento_ficha == null) {
            qnt_dia_vencimento_ficha = 1;
        }
        return qnt_dia_vencimento_ficha;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getFicha_mostra_numero() {
        if (ficha_mostra_numero == null) {
            ficha_mostra_numero = false;
        }
        return ficha_mostra_numero;
    }

    /**
     * Stores 6 when the field is null. toString prints this field, so its output changes from null
     * to 6 after the first read.
     */
    public Integer getQuantidade_digito_codigo_balanca() {
        if (quantidade_digito_codigo_balanca == null) {
            quantidade_digito_codigo_balanca = 6;
        }
        return quantidade_digito_codigo_balanca;
    }

    /**
     * Stores 3 when the field is null. toString prints this field as well.
     */
    public Integer getQuantidade_casas_decimais_balanca() {
        if (quantidade_casas_decimais_balanca == null) {
            quantidade_casas_decimais_balanca = 3;
        }
        return quantidade_casas_decimais_balanca;
    }

    /**
     * Answers 5 for null without storing it, unlike the code-digit getter above, which stores its
     * default.
     */
    public Integer getQuantidade_digito_peso_balanca() {
        if (quantidade_digito_peso_balanca == null) {
            return 5;
        }
        return quantidade_digito_peso_balanca;
    }

    /**
     * Returns the raw field. While no setter or getRecebimento_administradora_automatica call has
     * filled it, this can return null.
     */
    public Boolean getRecebimento_administradora_automatico() {
        return recebimento_administradora_automatico;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getImpressao_replicada() {
        if (impressao_replicada == null) {
            impressao_replicada = false;
        }
        return impressao_replicada;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getModulo_recepcao() {
        if (modulo_recepcao == null) {
            modulo_recepcao = false;
        }
        return modulo_recepcao;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getRequer_cliente_em_conta() {
        if (requer_cliente_em_conta == null) {
            requer_cliente_em_conta = false;
        }
        return requer_cliente_em_conta;
    }

    /**
     * Stores 1 when the field is null.
     */
    public Integer getNumeroViaConferenciaExpedicao() {
        if (numeroViaConferenciaExpedicao == null) {
            numeroViaConferenciaExpedicao = 1;
        }
        return numeroViaConferenciaExpedicao;
    }

    /**
     * Stores "UN" when the field is null.
     */
    public String getTipo_promocao() {
        if (tipo_promocao == null) {
            tipo_promocao = "UN";
        }
        return tipo_promocao;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getMostra_coluna_tempo_delivery() {
        if (mostra_coluna_tempo_delivery == null) {
            mostra_coluna_tempo_delivery = false;
        }
        return mostra_coluna_tempo_delivery;
    }

    /**
     * Returns the raw field, so null passes through unchanged.
     */
    public Boolean getMostra_pisconfins_produto() {
        return mostra_pisconfins_produto;
    }

    /**
     * Returns the raw field with no default, so it is null until setUltimo_pedido_delivery_lancado
     * runs.
     */
    public Integer getUltimo_pedido_delivery_lancado() {
        return ultimo_pedido_delivery_lancado;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getEnvia_email_encerramento_caixa() {
        if (envia_email_encerramento_caixa == null) {
            envia_email_encerramento_caixa = false;
        }
        return envia_email_encerramento_caixa;
    }

    /**
     * Builds its text from the raw fields, not from the getters. A field with a non-storing
     * default, such as requer_numero_pessoas, prints null, and a field with a stored default
     * prints null only until its getter has run.
     */
    @Override
    public String toString() {
        // Concatenating a null field prints the word null. Only some fields appear, so values such
        // as ip_contigencia, trabalha_mobile and trabalha_compras do not show up in this output.
        return "Parametro{" + "id_parametro=" + id_parametro + ", id_empresa=" + id_empresa + ", id_plano_contas_perdasfurtos=" + id_plano_contas_perdasfurtos + ", id_plano_contas_desagio_credito=" + id_plano_contas_desagio_credito + ", id_plano_contas_taxa_debito=" + id_plano_contas_taxa_debito + ", id_plano_contas_pagamento=" + id_plano_contas_pagamento + ", id_plano_contas_recebimentos_cartao=" + id_plano_contas_recebimentos_cartao + ", id_plano_contas_recebimento_dinheiro=" + id_plano_contas_recebimento_dinheiro + ", id_plano_contas_recebimento_cheque=" + id_plano_contas_recebimento_cheque + ", id_plano_contas_abertura_caixa=" + id_plano_contas_abertura_caixa + ", id_plano_contas_sangria=" + id_plano_contas_sangria + ", id_plano_contas_suprimento=" + id_plano_contas_suprimento + ", id_plano_contas_transferencia_banco_caixa=" + id_plano_contas_transferencia_banco_caixa + ", id_plano_contas_transferencia_banco_banco=" + id_plano_contas_transferencia_banco_banco + ", id_plano_contas_transferencia_caixa_banco=" + id_plano_contas_transferencia_caixa_banco + ", id_plano_contas_transferencia_caixa_caixa=" + id_plano_contas_transferencia_caixa_caixa + ", repetecgccpgcliente=" + repetecgccpgcliente + ", repetecgccpgfornecedor=" + repetecgccpgfornecedor + ", multisetores=" + multisetores + ", textos_caixa_alta=" + textos_caixa_alta + ", botao_limpar_insercoes=" + botao_limpar_insercoes + ", mesa_estatica=" + mesa_estatica + ", id_plano_contas_adiantamento_fornecedor=" + id_plano_contas_adiantamento_fornecedor + ", id_plano_contas_adiantamento_cliente=" + id_plano_contas_adiantamento_cliente + ", id_plano_contas_adiantamento_colaborador=" + id_plano_contas_adiantamento_colaborador + ", id_plano_contas_inventario=" + id_plano_contas_inventario + ", id_plano_contas_baixa_patrimonio=" + id_plano_contas_baixa_patrimonio + ", taxa_servico=" + taxa_servico + ", id_plano_contas_devolucao_cheque=" + id_plano_contas_devolucao_cheque + ", id_plano_contas_cheque_emitido=" + id_plano_contas_cheque_emitido + ", controla_plano_contas_multa_juros=" + controla_plano_contas_multa_juros + ", id_plano_contas_juros=" + id_plano_contas_juros + ", id_plano_contas_multa=" + id_plano_contas_multa + ", id_plano_contas_desconto=" + id_plano_contas_desconto + ", controla_despesas_receitas=" + controla_despesas_receitas + ", trabalha_pizzaria=" + trabalha_pizzaria + ", trabalha_balanca=" + trabalha_balanca + ", trabalha_montagem=" + trabalha_montagem + ", trabalha_combo=" + trabalha_combo + ", trabalha_delivery=" + trabalha_delivery + ", sistema_para_requisicoes_filiais=" + sistema_para_requisicoes_filiais + ", requer_numero_pessoas=" + requer_numero_pessoas + ", desconto_produto_cliente=" + desconto_produto_cliente + ", caminho_mysql=" + caminho_mysql + ", destino_bkp=" + destino_bkp + ", usuario_banco=" + usuario_banco + ", senha_banco=" + senha_banco + ", port_banco=" + port_banco + ", nome_banco=" + nome_banco + ", couvert_ao_abrir_conta=" + couvert_ao_abrir_conta + ", modo_impressao_pedido=" + modo_impressao_pedido + ", imprimir_ao_cancelar=" + imprimir_ao_cancelar + ", dv_balanca=" + dv_balanca + ", quantidade_digito_codigo_balanca=" + quantidade_digito_codigo_balanca + ", forma_captura_balanca=" + forma_captura_balanca + ", quantidade_casas_decimais_balanca=" + quantidade_casas_decimais_balanca + ", desconto_maximo_percentual=" + desconto_maximo_percentual + ", requer_senha_desconto_acrescimo=" + requer_senha_desconto_acrescimo + ", requer_senha_remover_taxa_couvert=" + requer_senha_remover_taxa_couvert + ", forcar_fechamento_conta_receber=" + forcar_fechamento_conta_receber + ", somente_caixa_reabrir_conta=" + somente_caixa_reabrir_conta + ", maximo_registro_autocomplete=" + maximo_registro_autocomplete + ", numero_registros_por_pagina_datatable=" + numero_registros_por_pagina_datatable + ", entrega_programada=" + entrega_programada + ", requer_entregador_delivery=" + requer_entregador_delivery + ", data_inicio_horario_verao=" + data_inicio_horario_verao + ", data_fim_horario_verao=" + data_fim_horario_verao + ", id_forma_quitacao_administradora_cartao=" + id_forma_quitacao_administradora_cartao + ", url_webservice_gestao=" + url_webservice_gestao + ", id_plano_contas_desconto_venda=" + id_plano_contas_desconto_venda + ", id_plano_contas_acrescimo_venda=" + id_plano_contas_acrescimo_venda + ", id_plano_contas_taxa_servico=" + id_plano_contas_taxa_servico + ", id_plano_contas_taxa_entrega=" + id_plano_contas_taxa_entrega + ", id_plano_contas_couvert=" + id_plano_contas_couvert + ", sub_grupo_obrigatorio=" + sub_grupo_obrigatorio + ", timeout_mesas=" + timeout_mesas + ", pdv_caixa_retroativo=" + pdv_caixa_retroativo + ", verifica_slave=" + verifica_slave + ", gerar_senha_balcao=" + gerar_senha_balcao + ", json_email_remetente=" + json_email_remetente + ", tipo_senha_balcao=" + tipo_senha_balcao + ", senha_balcao_corrente=" + senha_balcao_corrente + ", id_plano_contas_clientes_receber=" + id_plano_contas_clientes_receber + ", id_plano_contas_estorno_recebimentos=" + id_plano_contas_estorno_recebimentos + ", dia_geracao_sintegra=" + dia_geracao_sintegra + ", mobile_digitacao=" + mobile_digitacao + ", detalhar_impressora_pedido=" + detalhar_impressora_pedido + ", data_ult_sintegra=" + data_ult_sintegra + ", numero_vias_expedicao=" + numero_vias_expedicao + ", imprime_comprovante_balanca=" + imprime_comprovante_balanca + ", valida_chave=" + valida_chave + ", envia_email_encerramento_caixa=" + envia_email_encerramento_caixa + ", utiliza_recado_direcionado=" + utiliza_recado_direcionado + ", imprime_segunda_via_promissoria=" + imprime_segunda_via_promissoria + '}';
    }

    /**
     * Stores 500 when the field is null. Nothing here checks it against num_pedido_final_delivery.
     */
    public Integer getNum_pedido_inicial_delivery() {
        if (num_pedido_inicial_delivery == null) {
            num_pedido_inicial_delivery = 500;
        }
        return num_pedido_inicial_delivery;
    }

    /**
     * Stores true on the first read of a null.
     */
    public Boolean getImprime_comprovante_liquidacao() {
        if (imprime_comprovante_liquidacao == null) {
            imprime_comprovante_liquidacao = true;
        }
        return imprime_comprovante_liquidacao;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getImprime_comprovante_credito_conferencia() {
        if (imprime_comprovante_credito_conferencia == null) {
            return false;
        }
        return imprime_comprovante_credito_conferencia;
    }

    /**
     * Stores true on the first read of a null.
     */
    public Boolean getFaz_sangria_suprimento() {
        if (faz_sangria_suprimento == null) {
            faz_sangria_suprimento = true;
        }
        return faz_sangria_suprimento;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getTrabalha_dre() {

        if (trabalha_dre == null) {
            trabalha_dre = false;
        }

        return trabalha_dre;

    }

    /**
     * Stores true on the first read of a null.
     */
    public Boolean getFaz_backup_fechamento_caixa() {
        if (faz_backup_fechamento_caixa == null) {
            faz_backup_fechamento_caixa = true;
        }
        return faz_backup_fechamento_caixa;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getTrabalha_taxa_por_bandeira() {
        if (trabalha_taxa_por_bandeira == null) {
            trabalha_taxa_por_bandeira = false;
        }
        return trabalha_taxa_por_bandeira;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getRequer_senha_cancelar_item_balcao() {
        if (requer_senha_cancelar_item_balcao == null) {
            return false;
        }
        return requer_senha_cancelar_item_balcao;
    }

    /**
     * Answers false for null without storing it.
     */
    public Boolean getRequer_senha_novo_balcao() {
        if (requer_senha_novo_balcao == null) {
            return false;
        }
        return requer_senha_novo_balcao;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getObrigar_cpf_vendas_prazo() {
        if (obrigar_cpf_vendas_prazo == null) {
            obrigar_cpf_vendas_prazo = false;

        }
        return obrigar_cpf_vendas_prazo;
    }

    /**
     * Stores "D" when the field is null. Any other string set through the setter is returned
     * unchanged.
     */
    public String getTipo_relatorio_resumo_de_vendas() {
        if (tipo_relatorio_resumo_de_vendas == null) {
            tipo_relatorio_resumo_de_vendas = "D";
        }
        return tipo_relatorio_resumo_de_vendas;
    }

    /**
     * Stores false on the first read of a null.
     */
    public Boolean getLanca_item_direto_mobile() {
        if (lanca_item_direto_mobile == null) {
            lanca_item_direto_mobile = false;
        }
        return lanca_item_direto_mobile;
    }

    /**
     * The raw getters and setters from here on copy values in and out with no checks. Only the
     * getters defined above apply defaults.
     */
    public Integer getId_parametro() {
        return id_parametro;
    }

    /**
     * Accepts null, which puts the id back to unset.
     */
    public void setId_parametro(Integer id_parametro) {
        this.id_parametro = id_parametro;
    }

    public Integer getId_empresa() {
        return id_empresa;
    }

    /**
     * Accepts null with no check, so a caller can clear the id.
     */
    public void setId_empresa(Integer id_empresa) {
        this.id_empresa = id_empresa;
    }

    public Integer getId_plano_contas_perdasfurtos() {
        return id_plano_contas_perdasfurtos;
    }

    public void setId_plano_contas_perdasfurtos(Integer id_plano_contas_perdasfurtos) {
        this.id_plano_contas_perdasfurtos = id_plano_contas_perdasfurtos;
    }

    /**
     * Returns null while unset, so callers that use it as a loop bound must check it first.
     */
    public Integer getQuantidade_niveis_plano_de_contas() {
        return quantidade_niveis_plano_de_contas;
    }

    public void setQuantidade_niveis_plano_de_contas(Integer quantidade_niveis_plano_de_contas) {
        this.quantidade_niveis_plano_de_contas = quantidade_niveis_plano_de_contas;
    }

    public Boolean getPlano_de_contas_proprio() {
        return plano_de_contas_proprio;
    }

    public void setPlano_de_contas_proprio(Boolean plano_de_contas_proprio) {
        this.plano_de_contas_proprio = plano_de_contas_proprio;
    }

    public Integer getId_plano_contas_sobra_caixa() {
        return id_plano_contas_sobra_caixa;
    }

    public void setId_plano_contas_sobra_caixa(Integer id_plano_contas_sobra_caixa) {
        this.id_plano_contas_sobra_caixa = id_plano_contas_sobra_caixa;
    }

    public Integer getId_plano_contas_quebra_caixa() {
        return id_plano_contas_quebra_caixa;
    }

    public void setId_plano_contas_quebra_caixa(Integer id_plano_contas_quebra_caixa) {
        this.id_plano_contas_quebra_caixa = id_plano_contas_quebra_caixa;
    }

    /**
     * Passing null clears the flag, and getTrabalha_pedido_sequencial_delivery then answers false.
     */
    public void setTrabalha_pedido_sequencial_delivery(Boolean trabalha_pedido_sequencial_delivery) {
        this.trabalha_pedido_sequencial_delivery = trabalha_pedido_sequencial_delivery;
    }

    public Integer getNum_pedido_final_delivery() {
        return num_pedido_final_delivery;
    }

    /**
     * Nothing checks this value against the start value returned by
     * getNum_pedido_inicial_delivery.
     */
    public void setNum_pedido_final_delivery(Integer num_pedido_final_delivery) {
        this.num_pedido_final_delivery = num_pedido_final_delivery;
    }

    /**
     * Passing null makes the next getNum_pedido_inicial_delivery call store 500 again.
     */
    public void setNum_pedido_inicial_delivery(Integer num_pedido_inicial_delivery) {
        this.num_pedido_inicial_delivery = num_pedido_inicial_delivery;
    }

    public Integer getId_plano_contas_aquisicao_bens() {
        return id_plano_contas_aquisicao_bens;
    }

    public void setId_plano_contas_aquisicao_bens(Integer id_plano_contas_aquisicao_bens) {
        this.id_plano_contas_aquisicao_bens = id_plano_contas_aquisicao_bens;
    }

    public Integer getId_plano_contas_desagio_credito() {
        return id_plano_contas_desagio_credito;
    }

    public void setId_plano_contas_desagio_credito(Integer id_plano_contas_desagio_credito) {
        this.id_plano_contas_desagio_credito = id_plano_contas_desagio_credito;
    }

    public Integer getId_plano_contas_taxa_debito() {
        return id_plano_contas_taxa_debito;
    }

    public void setId_plano_contas_taxa_debito(Integer id_plano_contas_taxa_debito) {
        this.id_plano_contas_taxa_debito = id_plano_contas_taxa_debito;
    }

    public Integer getId_plano_contas_pagamento() {
        return id_plano_contas_pagamento;
    }

    public void setId_plano_contas_pagamento(Integer id_plano_contas_pagamento) {
        this.id_plano_contas_pagamento = id_plano_contas_pagamento;
    }

    public Integer getId_plano_contas_recebimentos_cartao() {
        return id_plano_contas_recebimentos_cartao;
    }

    public void setId_plano_contas_recebimentos_cartao(Integer id_plano_contas_recebimentos_cartao) {
        this.id_plano_contas_recebimentos_cartao = id_plano_contas_recebimentos_cartao;
    }

    public Integer getId_plano_contas_recebimento_dinheiro() {
        return id_plano_contas_recebimento_dinheiro;
    }

    public void setId_plano_contas_recebimento_dinheiro(Integer id_plano_contas_recebimento_dinheiro) {
        this.id_plano_contas_recebimento_dinheiro = id_plano_contas_recebimento_dinheiro;
    }

    public Integer getId_plano_contas_recebimento_cheque() {
        return id_plano_contas_recebimento_cheque;
    }

    public void setId_plano_contas_recebimento_cheque(Integer id_plano_contas_recebimento_cheque) {
        this.id_plano_contas_recebimento_cheque = id_plano_contas_recebimento_cheque;
    }

    public Integer getId_plano_contas_abertura_caixa() {
        return id_plano_contas_abertura_caixa;
    }

    public void setId_plano_contas_abertura_caixa(Integer id_plano_contas_abertura_caixa) {
        this.id_plano_contas_abertura_caixa = id_plano_contas_abertura_caixa;
    }

    public Integer getId_plano_contas_sangria() {
        return id_plano_contas_sangria;
    }

    public void setId_plano_contas_sangria(Integer id_plano_contas_sangria) {
        this.id_plano_contas_sangria = id_plano_contas_sangria;
    }

    public Integer getId_plano_contas_suprimento() {
        return id_plano_contas_suprimento;
    }

    public void setId_plano_contas_suprimento(Integer id_plano_contas_suprimento) {
        this.id_plano_contas_suprimento = id_plano_contas_suprimento;
    }

    public Integer getId_plano_contas_transferencia_banco_caixa() {
        return id_plano_contas_transferencia_banco_caixa;
    }

    public void setId_plano_contas_transferencia_banco_caixa(Integer id_plano_contas_transferencia_banco_caixa) {
        this.id_plano_contas_transferencia_banco_caixa = id_plano_contas_transferencia_banco_caixa;
    }

    public Integer getId_plano_contas_transferencia_banco_banco() {
        return id_plano_contas_transferencia_banco_banco;
    }

    public void setId_plano_contas_transferencia_banco_banco(Integer id_plano_contas_transferencia_banco_banco) {
        this.id_plano_contas_transferencia_banco_banco = id_plano_contas_transferencia_banco_banco;
    }

    public Integer getId_plano_contas_transferencia_caixa_banco() {
        return id_plano_contas_transferencia_caixa_banco;
    }

    public void setId_plano_contas_transferencia_caixa_banco(Integer id_plano_contas_transferencia_caixa_banco) {
        this.id_plano_contas_transferencia_caixa_banco = id_plano_contas_transferencia_caixa_banco;
    }

    public Integer getId_plano_contas_transferencia_caixa_caixa() {
        return id_plano_contas_transferencia_caixa_caixa;
    }

    public void setId_plano_contas_transferencia_caixa_caixa(Integer id_plano_contas_transferencia_caixa_caixa) {
        this.id_plano_contas_transferencia_caixa_caixa = id_plano_contas_transferencia_caixa_caixa;
    }

    public Boolean getRepetecgccpgcliente() {
        return repetecgccpgcliente;
    }

    public void setRepetecgccpgcliente(Boolean repetecgccpgcliente) {
        this.repetecgccpgcliente = repetecgccpgcliente;
    }

    public Boolean getRepetecgccpgfornecedor() {
        return repetecgccpgfornecedor;
    }

    public void setRepetecgccpgfornecedor(Boolean repetecgccpgfornecedor) {
        this.repetecgccpgfornecedor = repetecgccpgfornecedor;
    }

    public Boolean getMultisetores() {
        return multisetores;
    }

    public void setMultisetores(Boolean multisetores) {
        this.multisetores = multisetores;
    }

    public Boolean getTextos_caixa_alta() {
        return textos_caixa_alta;
    }

    public void setTextos_caixa_alta(Boolean textos_caixa_alta) {
        this.textos_caixa_alta = textos_caixa_alta;
    }

    /**
     * Passing null makes the next getImpressao_replicada call store false again.
     */
    public void setImpressao_replicada(Boolean impressao_replicada) {
        this.impressao_replicada = impressao_replicada;
    }

    public Boolean getBotao_limpar_insercoes() {
        return botao_limpar_insercoes;
    }

    public void setBotao_limpar_insercoes(Boolean botao_limpar_insercoes) {
        this.botao_limpar_insercoes = botao_limpar_insercoes;
    }

    public Boolean getMesa_estatica() {
        return mesa_estatica;
    }

    public void setMesa_estatica(Boolean mesa_estatica) {
        this.mesa_estatica = mesa_estatica;
    }

    public Integer getId_plano_contas_adiantamento_fornecedor() {
        return id_plano_contas_adiantamento_fornecedor;
    }

    public void setId_plano_contas_adiantamento_fornecedor(Integer id_plano_contas_adiantamento_fornecedor) {
        this.id_plano_contas_adiantamento_fornecedor = id_plano_contas_adiantamento_fornecedor;
    }

    public Integer getId_plano_contas_adiantamento_cliente() {
        return id_plano_contas_adiantamento_cliente;
    }

    public void setId_plano_contas_adiantamento_cliente(Integer id_plano_contas_adiantamento_cliente) {
        this.id_plano_contas_adiantamento_cliente = id_plano_contas_adiantamento_cliente;
    }

    public Integer getId_plano_contas_adiantamento_colaborador() {
        return id_plano_contas_adiantamento_colaborador;
    }

    public void setId_plano_contas_adiantamento_colaborador(Integer id_plano_contas_adiantamento_colaborador) {
        this.id_plano_contas_adiantamento_colaborador = id_plano_contas_adiantamento_colaborador;
    }

    public Integer getId_plano_contas_inventario() {
        return id_plano_contas_inventario;
    }

    public void setId_plano_contas_inventario(Integer id_plano_contas_inventario) {
        this.id_plano_contas_inventario = id_plano_contas_inventario;
    }

    public Integer getId_plano_contas_baixa_patrimonio() {
        return id_plano_contas_baixa_patrimonio;
    }

    public void setId_plano_contas_baixa_patrimonio(Integer id_plano_contas_baixa_patrimonio) {
        this.id_plano_contas_baixa_patrimonio = id_plano_contas_baixa_patrimonio;
    }

    /**
     * Stores the given reference as is. Passing null makes the next getTaxa_servico call replace
     * it with zero.
     */
    public void setTaxa_servico(BigDecimal taxa_servico) {
        this.taxa_servico = taxa_servico;
    }

    public Integer getId_plano_contas_devolucao_cheque() {
        return id_plano_contas_devolucao_cheque;
    }

    public void setId_plano_contas_devolucao_cheque(Integer id_plano_contas_devolucao_cheque) {
        this.id_plano_contas_devolucao_cheque = id_plano_contas_devolucao_cheque;
    }

    public Integer getId_plano_contas_cheque_emitido() {
        return id_plano_contas_cheque_emitido;
    }

    public void setId_plano_contas_cheque_emitido(Integer id_plano_contas_cheque_emitido) {
        this.id_plano_contas_cheque_emitido = id_plano_contas_cheque_emitido;
    }

    public Boolean getControla_plano_contas_multa_juros() {
        return controla_plano_contas_multa_juros;
    }

    public void setControla_plano_contas_multa_juros(Boolean controla_plano_contas_multa_juros) {
        this.controla_plano_contas_multa_juros = controla_plano_contas_multa_juros;
    }

    public Integer getId_plano_contas_juros() {
        return id_plano_contas_juros;
    }

    public void setId_plano_contas_juros(Integer id_plano_contas_juros) {
        this.id_plano_contas_juros = id_plano_contas_juros;
    }

    public Integer getId_plano_contas_multa() {
        return id_plano_contas_multa;
    }

    public void setId_plano_contas_multa(Integer id_plano_contas_multa) {
        this.id_plano_contas_multa = id_plano_contas_multa;
    }

    public Integer getId_plano_contas_desconto() {
        return id_plano_contas_desconto;
    }

    public void setId_plano_contas_desconto(Integer id_plano_contas_desconto) {
        this.id_plano_contas_desconto = id_plano_contas_desconto;
    }

    public Boolean getControla_despesas_receitas() {
        return controla_despesas_receitas;
    }

    public void setControla_despesas_receitas(Boolean controla_despesas_receitas) {
        this.controla_despesas_receitas = controla_despesas_receitas;
    }

    public Boolean getTrabalha_pizzaria() {
        return trabalha_pizzaria;
    }

    public void setTrabalha_pizzaria(Boolean trabalha_pizzaria) {
        this.trabalha_pizzaria = trabalha_pizzaria;
    }

    public Boolean getTrabalha_balanca() {
        return trabalha_balanca;
    }

    public void setTrabalha_balanca(Boolean trabalha_balanca) {
        this.trabalha_balanca = trabalha_balanca;
    }

    public Boolean getTrabalha_montagem() {
        return trabalha_montagem;
    }

    public void setTrabalha_montagem(Boolean trabalha_montagem) {
        this.trabalha_montagem = trabalha_montagem;
    }

    /**
     * Passing null makes the next getTrabalha_couvert call store false again.
     */
    public void setTrabalha_couvert(Boolean trabalha_couvert) {
        this.trabalha_couvert = trabalha_couvert;
    }

    public Boolean getRateia_tributos_produto_sintegra() {
        return rateia_tributos_produto_sintegra;
    }

    public void setRateia_tributos_produto_sintegra(Boolean rateia_tributos_produto_sintegra) {
        this.rateia_tributos_produto_sintegra = rateia_tributos_produto_sintegra;
    }

    public Boolean getTrabalha_combo() {
        return trabalha_combo;
    }

    public void setTrabalha_combo(Boolean trabalha_combo) {
        this.trabalha_combo = trabalha_combo;
    }

    public Boolean getTrabalha_delivery() {
        return trabalha_delivery;
    }

    public void setTrabalha_delivery(Boolean trabalha_delivery) {
        this.trabalha_delivery = trabalha_delivery;
    }

    public Boolean getSistema_para_requisicoes_filiais() {
        return sistema_para_requisicoes_filiais;
    }

    public void setSistema_para_requisicoes_filiais(Boolean sistema_para_requisicoes_filiais) {
        this.sistema_para_requisicoes_filiais = sistema_para_requisicoes_filiais;
    }

    /**
     * Passing null makes getRequer_numero_pessoas answer true again.
     */
    public void setRequer_numero_pessoas(Boolean requer_numero_pessoas) {
        this.requer_numero_pessoas = requer_numero_pessoas;
    }

    /**
     * Passing null makes getTrabalha_quantidade_pessoas answer true again.
     */
    public void setTrabalha_quantidade_pessoas(Boolean trabalha_quantidade_pessoas) {
        this.trabalha_quantidade_pessoas = trabalha_quantidade_pessoas;
    }

    public Boolean getDesconto_produto_cliente() {
        return desconto_produto_cliente;
    }

    public void setDesconto_produto_cliente(Boolean desconto_produto_cliente) {
        this.desconto_produto_cliente = desconto_produto_cliente;
    }

    public String getCaminho_mysql() {
        return caminho_mysql;
    }

    public void setCaminho_mysql(String caminho_mysql) {
        this.caminho_mysql = caminho_mysql;
    }

    public String getDestino_bkp() {
        return destino_bkp;
    }

    public void setDestino_bkp(String destino_bkp) {
        this.destino_bkp = destino_bkp;
    }

    public String getUsuario_banco() {
        return usuario_banco;
    }

    public void setUsuario_banco(String usuario_banco) {
        this.usuario_banco = usuario_banco;
    }

    public String getSenha_banco() {
        return senha_banco;
    }

    /**
     * Stores the string unchanged, and toString prints it with the other connection fields.
     */
    public void setSenha_banco(String senha_banco) {
        this.senha_banco = senha_banco;
    }

    public String getPort_banco() {
        return port_banco;
    }

    public void setPort_banco(String port_banco) {
        this.port_banco = port_banco;
    }

    public String getNome_banco() {
        return nome_banco;
    }

    public void setNome_banco(String nome_banco) {
        this.nome_banco = nome_banco;
    }

    public Boolean getCouvert_ao_abrir_conta() {
        return couvert_ao_abrir_conta;
    }

    public void setCouvert_ao_abrir_conta(Boolean couvert_ao_abrir_conta) {
        this.couvert_ao_abrir_conta = couvert_ao_abrir_conta;
    }

    public Boolean getPermite_cfop_industrializacao() {
        return permite_cfop_industrializacao;
    }

    public void setPermite_cfop_industrializacao(Boolean permite_cfop_industrializacao) {
        this.permite_cfop_industrializacao = permite_cfop_industrializacao;
    }

    public Boolean getDestaca_ipi_campo_proprio() {
        return destaca_ipi_campo_proprio;
    }

    public void setDestaca_ipi_campo_proprio(Boolean destaca_ipi_campo_proprio) {
        this.destaca_ipi_campo_proprio = destaca_ipi_campo_proprio;
    }

    public Boolean getDestaca_st_campo_proprio() {
        return destaca_st_campo_proprio;
    }

    public void setDestaca_st_campo_proprio(Boolean destaca_st_campo_proprio) {
        this.destaca_st_campo_proprio = destaca_st_campo_proprio;
    }

    public String getModo_impressao_pedido() {
        return modo_impressao_pedido;
    }

    public void setModo_impressao_pedido(String modo_impressao_pedido) {
        this.modo_impressao_pedido = modo_impressao_pedido;
    }

    public Boolean getImprimir_ao_cancelar() {
        return imprimir_ao_cancelar;
    }

    public void setImprimir_ao_cancelar(Boolean imprimir_ao_cancelar) {
        this.imprimir_ao_cancelar = imprimir_ao_cancelar;
    }

    /**
     * Passing null makes the next getter call store true again.
     */
    public void setImprime_comprovante_liquidacao(Boolean imprime_comprovante_liquidacao) {
        this.imprime_comprovante_liquidacao = imprime_comprovante_liquidacao;
    }

    /**
     * Passing null makes the next getter call store true again.
     */
    public void setImprime_via_entregador_nao_fiscal(Boolean imprime_via_entregador_nao_fiscal) {
        this.imprime_via_entregador_nao_fiscal = imprime_via_entregador_nao_fiscal;
    }

    public String getDv_balanca() {
        return dv_balanca;
    }

    public void setDv_balanca(String dv_balanca) {
        this.dv_balanca = dv_balanca;
    }

    /**
     * Passing null makes getNum_digitos_conta answer 9 again.
     */
    public void setNum_digitos_conta(Integer num_digitos_conta) {
        this.num_digitos_conta = num_digitos_conta;
    }

    /**
     * Passing null makes the next getter call store 6 again.
     */
    public void setQuantidade_digito_codigo_balanca(Integer quantidade_digito_codigo_balanca) {
        this.quantidade_digito_codigo_balanca = quantidade_digito_codigo_balanca;
    }

    /**
     * Passing null makes getQuantidade_digito_peso_balanca answer 5 again.
     */
    public void setQuantidade_digito_peso_balanca(Integer quantidade_digito_peso_balanca) {
        this.quantidade_digito_peso_balanca = quantidade_digito_peso_balanca;
    }

    public String getForma_captura_balanca() {
        return forma_captura_balanca;
    }

    public void setForma_captura_balanca(String forma_captura_balanca) {
        this.forma_captura_balanca = forma_captura_balanca;
    }

    /**
     * Passing null makes the next getter call store 3 again.
     */
    public void setQuantidade_casas_decimais_balanca(Integer quantidade_casas_decimais_balanca) {
        this.quantidade_casas_decimais_balanca = quantidade_casas_decimais_balanca;
    }

    /**
     * Accepts any value, including a negative one or null. Null is replaced with zero at the next
     * read.
     */
    public void setDesconto_maximo_percentual(BigDecimal desconto_maximo_percentual) {
        this.desconto_maximo_percentual = desconto_maximo_percentual;
    }

    public Boolean getRequer_senha_desconto_acrescimo() {
        return requer_senha_desconto_acrescimo;
    }

    public void setRequer_senha_desconto_acrescimo(Boolean requer_senha_desconto_acrescimo) {
        this.requer_senha_desconto_acrescimo = requer_senha_desconto_acrescimo;
    }

    public Boolean getRequer_senha_remover_taxa_couvert() {
        return requer_senha_remover_taxa_couvert;
    }

    public void setRequer_senha_remover_taxa_couvert(Boolean requer_senha_remover_taxa_couvert) {
        this.requer_senha_remover_taxa_couvert = requer_senha_remover_taxa_couvert;
    }

    public Boolean getForcar_fechamento_conta_receber() {
        return forcar_fechamento_conta_receber;
    }

    public void setForcar_fechamento_conta_receber(Boolean forcar_fechamento_conta_receber) {
        this.forcar_fechamento_conta_receber = forcar_fechamento_conta_receber;
    }

    public Boolean getSomente_caixa_reabrir_conta() {
        return somente_caixa_reabrir_conta;
    }

    public void setSomente_caixa_reabrir_conta(Boolean somente_caixa_reabrir_conta) {
        this.somente_caixa_reabrir_conta = somente_caixa_reabrir_conta;
    }

    public Integer getMaximo_registro_autocomplete() {
        return maximo_registro_autocomplete;
    }

    public void setMaximo_registro_autocomplete(Integer maximo_registro_autocomplete) {
        this.maximo_registro_autocomplete = maximo_registro_autocomplete;
    }

    public Integer getNumero_registros_por_pagina_datatable() {
        return numero_registros_por_pagina_datatable;
    }

    public void setNumero_registros_por_pagina_datatable(Integer numero_registros_por_pagina_datatable) {
        this.numero_registros_por_pagina_datatable = numero_registros_por_pagina_datatable;
    }

    public Boolean getEntrega_programada() {
        return entrega_programada;
    }

    public void setEntrega_programada(Boolean entrega_programada) {
        this.entrega_programada = entrega_programada;
    }

    public Boolean getRequer_entregador_delivery() {
        return requer_entregador_delivery;
    }

    public void setRequer_entregador_delivery(Boolean requer_entregador_delivery) {
        this.requer_entregador_delivery = requer_entregador_delivery;
    }

    public Date getData_inicio_horario_verao() {
        return data_inicio_horario_verao;
    }

    /**
     * Stores the caller's Date reference, so later changes the caller makes to that object show up
     * here.
     */
    public void setData_inicio_horario_verao(Date data_inicio_horario_verao) {
        this.data_inicio_horario_verao = data_inicio_horario_verao;
    }

    public Date getData_fim_horario_verao() {
        return data_fim_horario_verao;
    }

    /**
     * Stores the caller's Date reference, with no ordering check against the start date.
     */
    public void setData_fim_horario_verao(Date data_fim_horario_verao) {
        this.data_fim_horario_verao = data_fim_horario_verao;
    }

    public Integer getId_forma_quitacao_administradora_cartao() {
        return id_forma_quitacao_administradora_cartao;
    }

    public void setId_forma_quitacao_administradora_cartao(Integer id_forma_quitacao_administradora_cartao) {
        this.id_forma_quitacao_administradora_cartao = id_forma_quitacao_administradora_cartao;
    }

    public void setUrl_webservice_gestao(String url_webservice_gestao) {
        this.url_webservice_gestao = url_webservice_gestao;
    }

    public String getUrl_webservice_gestao() {
        return url_webservice_gestao;
    }

    public void setIp_contigencia(String ip_contigencia) {
        this.ip_contigencia = ip_contigencia;
    }

    public String getIp_contigencia() {
        return ip_contigencia;
    }

    public Integer getId_plano_contas_desconto_venda() {
        return id_plano_contas_desconto_venda;
    }

    public void setId_plano_contas_desconto_venda(Integer id_plano_contas_desconto_venda) {
        this.id_plano_contas_desconto_venda = id_plano_contas_desconto_venda;
    }

    public Integer getId_plano_contas_acrescimo_venda() {
        return id_plano_contas_acrescimo_venda;
    }

    public void setId_plano_contas_acrescimo_venda(Integer id_plano_contas_acrescimo_venda) {
        this.id_plano_contas_acrescimo_venda = id_plano_contas_acrescimo_venda;
    }

    public Integer getId_plano_contas_taxa_servico() {
        return id_plano_contas_taxa_servico;
    }

    public void setId_plano_contas_taxa_servico(Integer id_plano_contas_taxa_servico) {
        this.id_plano_contas_taxa_servico = id_plano_contas_taxa_servico;
    }

    public Integer getId_plano_contas_taxa_entrega() {
        return id_plano_contas_taxa_entrega;
    }

    public void setId_plano_contas_taxa_entrega(Integer id_plano_contas_taxa_entrega) {
        this.id_plano_contas_taxa_entrega = id_plano_contas_taxa_entrega;
    }

    public Integer getId_plano_contas_taxa_antecipacao() {
        return id_plano_contas_taxa_antecipacao;
    }

    public void setId_plano_contas_taxa_antecipacao(Integer id_plano_contas_taxa_antecipacao) {
        this.id_plano_contas_taxa_antecipacao = id_plano_contas_taxa_antecipacao;
    }

    public Integer getId_plano_contas_couvert() {
        return id_plano_contas_couvert;
    }

    public void setId_plano_contas_couvert(Integer id_plano_contas_couvert) {
        this.id_plano_contas_couvert = id_plano_contas_couvert;
    }

    public Boolean getSub_grupo_obrigatorio() {
        return sub_grupo_obrigatorio;
    }

    public void setSub_grupo_obrigatorio(Boolean sub_grupo_obrigatorio) {
        this.sub_grupo_obrigatorio = sub_grupo_obrigatorio;
    }

    public Integer getTimeout_mesas() {
        return timeout_mesas;
    }

    public void setTimeout_mesas(Integer timeout_mesas) {
        this.timeout_mesas = timeout_mesas;
    }

    public Boolean getPdv_caixa_retroativo() {
        return pdv_caixa_retroativo;
    }

    public void setPdv_caixa_retroativo(Boolean pdv_caixa_retroativo) {
        this.pdv_caixa_retroativo = pdv_caixa_retroativo;
    }

    /**
     * Passing null makes the next getVerifica_slave call store false again.
     */
    public void setVerifica_slave(Boolean verifica_slave) {
        this.verifica_slave = verifica_slave;
    }

    /**
     * Passing null makes getGerar_senha_balcao answer false again.
     */
    public void setGerar_senha_balcao(Boolean gerar_senha_balcao) {
        this.gerar_senha_balcao = gerar_senha_balcao;
    }

    public String getJson_email_remetente() {
        return json_email_remetente;
    }

    public void setJson_email_remetente(String json_email_remetente) {
        this.json_email_remetente = json_email_remetente;
    }

    public String getTipo_senha_balcao() {
        return tipo_senha_balcao;
    }

    public void setTipo_senha_balcao(String tipo_senha_balcao) {
        this.tipo_senha_balcao = tipo_senha_balcao;
    }

    public Integer getId_plano_contas_vendas_ecf() {
        return id_plano_contas_vendas_ecf;
    }

    public void setId_plano_contas_vendas_ecf(Integer id_plano_contas_vendas_ecf) {
        this.id_plano_contas_vendas_ecf = id_plano_contas_vendas_ecf;
    }

    public String getSenha_balcao_corrente() {
        return senha_balcao_corrente;
    }

    /**
     * Stores the value unchanged, with no link to tipo_senha_balcao or
     * regra_senha_balcao_sequencial.
     */
    public void setSenha_balcao_corrente(String senha_balcao_corrente) {
        this.senha_balcao_corrente = senha_balcao_corrente;
    }

    public Integer getId_plano_contas_clientes_receber() {
        return id_plano_contas_clientes_receber;
    }

    public void setId_plano_contas_clientes_receber(Integer id_plano_contas_clientes_receber) {
        this.id_plano_contas_clientes_receber = id_plano_contas_clientes_receber;
    }

    public Integer getId_plano_contas_estorno_recebimentos() {
        return id_plano_contas_estorno_recebimentos;
    }

    public void setId_plano_contas_estorno_recebimentos(Integer id_plano_contas_estorno_recebimentos) {
        this.id_plano_contas_estorno_recebimentos = id_plano_contas_estorno_recebimentos;
    }

    public Integer getDia_geracao_sintegra() {
        return dia_geracao_sintegra;
    }

    public void setDia_geracao_sintegra(Integer dia_geracao_sintegra) {
        this.dia_geracao_sintegra = dia_geracao_sintegra;
    }

    public Boolean getMobile_digitacao() {
        return mobile_digitacao;
    }

    public void setMobile_digitacao(Boolean mobile_digitacao) {
        this.mobile_digitacao = mobile_digitacao;
    }

    public Boolean getDetalhar_impressora_pedido() {
        return detalhar_impressora_pedido;
    }

    public void setDetalhar_impressora_pedido(Boolean detalhar_impressora_pedido) {
        this.detalhar_impressora_pedido = detalhar_impressora_pedido;
    }

    public Date getData_ult_sintegra() {
        return data_ult_sintegra;
    }

    /**
     * Stores the caller's Date reference unchanged.
     */
    public void setData_ult_sintegra(Date data_ult_sintegra) {
        this.data_ult_sintegra = data_ult_sintegra;
    }

    /**
     * Passing null makes the next getter call store 1 again.
     */
    public void setNumero_vias_expedicao(Integer numero_vias_expedicao) {
        this.numero_vias_expedicao = numero_vias_expedicao;
    }

    public Boolean getImprime_comprovante_balanca() {
        return imprime_comprovante_balanca;
    }

    public void setImprime_comprovante_balanca(Boolean imprime_comprovante_balanca) {
        this.imprime_comprovante_balanca = imprime_comprovante_balanca;
    }

    public Boolean getValida_chave() {
        return valida_chave;
    }

    public void setValida_chave(Boolean valida_chave) {
        this.valida_chave = valida_chave;
    }

    /**
     * Passing null makes the next getter call store 20 again.
     */
    public void setMesa_sem_atendimento_minutos(Integer mesa_sem_atendimento_minutos) {
        this.mesa_sem_atendimento_minutos = mesa_sem_atendimento_minutos;
    }

    public void setEnvia_email_encerramento_caixa(Boolean envia_email_encerramento_caixa) {
        this.envia_email_encerramento_caixa = envia_email_encerramento_caixa;
    }

    public void setUtiliza_recado_direcionado(Boolean utiliza_recado_direcionado) {
        this.utiliza_recado_direcionado = utiliza_recado_direcionado;
    }

    public void setImprime_segunda_via_promissoria(Boolean imprime_segunda_via_promissoria) {
        this.imprime_segunda_via_promissoria = imprime_segunda_via_promissoria;
    }

    public void setImprimir_itens_comprovante_senha(Boolean imprimir_itens_comprovante_senha) {
        this.imprimir_itens_comprovante_senha = imprimir_itens_comprovante_senha;
    }

    public void setGerar_senha_pedido_mesa(Boolean gerar_senha_pedido_mesa) {
        this.gerar_senha_pedido_mesa = gerar_senha_pedido_mesa;
    }

    public void setTerminal_caixa_nao_altera_garcon(Boolean terminal_caixa_nao_altera_garcon) {
        this.terminal_caixa_nao_altera_garcon = terminal_caixa_nao_altera_garcon;
    }

    public void setCancelar_item_requer_motivo(Boolean cancelar_item_requer_motivo) {
        this.cancelar_item_requer_motivo = cancelar_item_requer_motivo;
    }

    public void setAtiva_log_cupom(Boolean ativa_log_cupom) {
        this.ativa_log_cupom = ativa_log_cupom;
    }

    public void setImprimi_apos_receber_balcao(Boolean imprimi_apos_receber_balcao) {
        this.imprimi_apos_receber_balcao = imprimi_apos_receber_balcao;
    }

    public void setPre_fechamento_modo_seguro(Boolean pre_fechamento_modo_seguro) {
        this.pre_fechamento_modo_seguro = pre_fechamento_modo_seguro;
    }

    /**
     * Accepts any Integer, since no range is enforced. Null is replaced with 3 at the next read.
     */
    public void setQnt_casas_senha(Integer qnt_casas_senha) {
        this.qnt_casas_senha = qnt_casas_senha;
    }

    /**
     * Passing null makes the next getter call store true again.
     */
    public void setRequer_numero_mesa_mobile(Boolean requer_numero_mesa_mobile) {
        this.requer_numero_mesa_mobile = requer_numero_mesa_mobile;
    }

    public void setTrabalha_mobile(Boolean trabalha_mobile) {
        this.trabalha_mobile = trabalha_mobile;
    }

    public Boolean getTrabalha_mobile() {
        return trabalha_mobile;
    }

    public void setPermite_credito_negativo(Boolean permite_credito_negativo) {
        this.permite_credito_negativo = permite_credito_negativo;
    }

    public void setTerminal_garcon_cancela_item(Boolean terminal_garcon_cancela_item) {
        this.terminal_garcon_cancela_item = terminal_garcon_cancela_item;
    }

    public void setTrabalha_com_comissao(Boolean trabalha_com_comissao) {
        this.trabalha_com_comissao = trabalha_com_comissao;
    }

    public void setObrigar_cpf_vendas_prazo(Boolean obrigar_cpf_vendas_prazo) {
        this.obrigar_cpf_vendas_prazo = obrigar_cpf_vendas_prazo;
    }

    public void setBloqueia_fechamento_caixa_contas_abertas(Boolean bloqueia_fechamento_caixa_contas_abertas) {
        this.bloqueia_fechamento_caixa_contas_abertas = bloqueia_fechamento_caixa_contas_abertas;
    }

    public void setImpressora_padrao_mobile(String impressora_padrao_mobile) {
        this.impressora_padrao_mobile = impressora_padrao_mobile;
    }

    public String getImpressora_padrao_mobile() {
        return impressora_padrao_mobile;
    }

    /**
     * Passing null resets the field, and whichever of the two reprocessa_conta_home getters runs
     * next stores false again.
     */
    public void setReprocessa_conta_home(Boolean reprocessa_conta_home) {
        this.reprocessa_conta_home = reprocessa_conta_home;
    }

    public void setContas_a_receber_direto(Boolean contas_a_receber_direto) {
        this.contas_a_receber_direto = contas_a_receber_direto;
    }

    public void setEmite_comprovante_liberacao(Boolean emite_comprovante_liberacao) {
        this.emite_comprovante_liberacao = emite_comprovante_liberacao;
    }

    public void setPermite_transferir_todos(Boolean permite_transferir_todos) {
        this.permite_transferir_todos = permite_transferir_todos;
    }

    public void setImpressora_fila_cozinha(String impressora_fila_cozinha) {
        this.impressora_fila_cozinha = impressora_fila_cozinha;
    }

    public String getImpressora_fila_cozinha() {
        return impressora_fila_cozinha;
    }

    public Boolean getTrabalha_fila() {
        return trabalha_fila;
    }

    public void setTrabalha_fila(Boolean trabalha_fila) {
        this.trabalha_fila = trabalha_fila;
    }

    public void setTerminal_garcon_transfere_item(Boolean terminal_garcon_transfere_item) {
        this.terminal_garcon_transfere_item = terminal_garcon_transfere_item;
    }

    public void setUrl_servicos_requisicao(String url_servicos_requisicao) {
        this.url_servicos_requisicao = url_servicos_requisicao;
    }

    public String getUrl_servicos_requisicao() {
        return url_servicos_requisicao;
    }

    public void setRegistra_pesagem_automaticamente(Boolean registra_pesagem_automaticamente) {
        this.registra_pesagem_automaticamente = registra_pesagem_automaticamente;
    }

    /**
     * Turning this off hides both bounds behind 0 without erasing them, and turning it back on
     * exposes the stored values again.
     */
    public void setUtiliza_contas_sem_taxa(Boolean utiliza_contas_sem_taxa) {
        this.utiliza_contas_sem_taxa = utiliza_contas_sem_taxa;
    }

    /**
     * Takes effect in getConta_inicio_sem_taxa only while utiliza_contas_sem_taxa is true.
     */
    public void setConta_inicio_sem_taxa(Integer conta_inicio_sem_taxa) {
        this.conta_inicio_sem_taxa = conta_inicio_sem_taxa;
    }

    /**
     * Takes effect in getConta_fim_sem_taxa only while utiliza_contas_sem_taxa is true.
     */
    public void setConta_fim_sem_taxa(Integer conta_fim_sem_taxa) {
        this.conta_fim_sem_taxa = conta_fim_sem_taxa;
    }

    public void setImprime_resumo_diario(Boolean imprime_resumo_diario) {
        this.imprime_resumo_diario = imprime_resumo_diario;
    }

    /**
     * Passing null makes the next getter call store "D" again.
     */
    public void setTipo_relatorio_resumo_de_vendas(String tipo_relatorio_resumo_de_vendas) {
        this.tipo_relatorio_resumo_de_vendas = tipo_relatorio_resumo_de_vendas;
    }

    public void setImprime_resumo_de_vendas(Boolean imprime_resumo_de_vendas) {
        this.imprime_resumo_de_vendas = imprime_resumo_de_vendas;
    }

    public void setImprime_vendas_por_atendente(Boolean imprime_vendas_por_atendente) {
        this.imprime_vendas_por_atendente = imprime_vendas_por_atendente;
    }

    public void setImprime_totalizador_formas(Boolean imprime_totalizador_formas) {
        this.imprime_totalizador_formas = imprime_totalizador_formas;
    }

    public void setImprime_vendas_por_grupo(Boolean imprime_vendas_por_grupo) {
        this.imprime_vendas_por_grupo = imprime_vendas_por_grupo;
    }

    public void setImprime_vendas_por_subgrupo(Boolean imprime_vendas_por_subgrupo) {
        this.imprime_vendas_por_subgrupo = imprime_vendas_por_subgrupo;
    }

    public void setImprime_detalhamento_vales(Boolean imprime_detalhamento_vales) {
        this.imprime_detalhamento_vales = imprime_detalhamento_vales;
    }

    public void setImprime_produtos_mais_vendidos(String imprime_produtos_mais_vendidos) {
        this.imprime_produtos_mais_vendidos = imprime_produtos_mais_vendidos;
    }

    public void setMensagem_promocional(String mensagem_promocional) {
        this.mensagem_promocional = mensagem_promocional;
    }

    public String getMensagem_promocional() {
        return mensagem_promocional;
    }

    public void setTrabalha_usuarios_simultaneos(Boolean trabalha_usuarios_simultaneos) {
        this.trabalha_usuarios_simultaneos = trabalha_usuarios_simultaneos;
    }

    public void setRegistro75_sem_cest_ncm(Boolean registro75_sem_cest_ncm) {
        this.registro75_sem_cest_ncm = registro75_sem_cest_ncm;
    }

    public void setRateia_desconto_nota_entrada(Boolean rateia_desconto_nota_entrada) {
        this.rateia_desconto_nota_entrada = rateia_desconto_nota_entrada;
    }

    public void setTrabalha_apos_meia_noite(Boolean trabalha_apos_meia_noite) {
        this.trabalha_apos_meia_noite = trabalha_apos_meia_noite;
    }

    public void setImprime_peso_detalhado(Boolean imprime_peso_detalhado) {
        this.imprime_peso_detalhado = imprime_peso_detalhado;
    }

    /**
     * Sets the field that both recebimento_administradora getters read. Passing null makes them
     * differ again, with one answering false and the other null.
     */
    public void setRecebimento_administradora_automatico(Boolean recebimento_administradora_automatico) {
        this.recebimento_administradora_automatico = recebimento_administradora_automatico;
    }

    public void setModulo_chama_garcon(Boolean modulo_chama_garcon) {
        this.modulo_chama_garcon = modulo_chama_garcon;
    }

    public void setImpressao_qr_code(Boolean impressao_qr_code) {
        this.impressao_qr_code = impressao_qr_code;
    }

    /**
     * Passing null makes the next getModulo_ficha call store false again, and that call still
     * prints its line.
     */
    public void setModulo_ficha(Boolean modulo_ficha) {
        this.modulo_ficha = modulo_ficha;
    }

    public void setQnt_dia_vencimento_ficha(Integer qnt_dia_vencimento_ficha) {
        this.qnt_dia_vencimento_ficha = qnt_dia_vencimento_ficha;
    }

    public void setTipo_codigo_barras_ficha(String tipo_codigo_barras_ficha) {
        this.tipo_codigo_barras_ficha = tipo_codigo_barras_ficha;
    }

    public String getTipo_codigo_barras_ficha() {
        return tipo_codigo_barras_ficha;
    }

    public void setModo_impressao_impressora_padrao(String modo_impressao_impressora_padrao) {
        this.modo_impressao_impressora_padrao = modo_impressao_impressora_padrao;
    }

    public String getModo_impressao_impressora_padrao() {
        return modo_impressao_impressora_padrao;
    }

    public void setUrl_servios_metre(String url_servios_metre) {
        this.url_servios_metre = url_servios_metre;
    }

    public String getUrl_servios_metre() {
        return url_servios_metre;
    }

    public void setFicha_mostra_numero(Boolean ficha_mostra_numero) {
        this.ficha_mostra_numero = ficha_mostra_numero;
    }

    /**
     * Passing null or false both make getMultipesagem_comanda answer false.
     */
    public void setMultipesagem_comanda(Boolean multipesagem_comanda) {
        this.multipesagem_comanda = multipesagem_comanda;
    }

    /**
     * Passing null makes getInicio_senha_sequencial answer 0 again.
     */
    public void setInicio_senha_sequencial(Integer inicio_senha_sequencial) {
        this.inicio_senha_sequencial = inicio_senha_sequencial;
    }

    public void setTrabalha_cep_unico(Boolean trabalha_cep_unico) {
        this.trabalha_cep_unico = trabalha_cep_unico;
    }

    public Integer getNfe_sequencia_carta_correcao() {
        return nfe_sequencia_carta_correcao;
    }

    public void setNfe_sequencia_carta_correcao(Integer nfe_sequencia_carta_correcao) {
        this.nfe_sequencia_carta_correcao = nfe_sequencia_carta_correcao;
    }

    public void setModulo_recepcao(Boolean modulo_recepcao) {
        this.modulo_recepcao = modulo_recepcao;
    }

    public void setRequer_cliente_em_conta(Boolean requer_cliente_em_conta) {
        this.requer_cliente_em_conta = requer_cliente_em_conta;
    }

    /**
     * Passing null makes getGera_sintegra answer true again, so turning the flag off needs an
     * explicit false.
     */
    public void setGera_sintegra(Boolean gera_sintegra) {
        this.gera_sintegra = gera_sintegra;
    }

    public void setGera_sped_fiscal(Boolean gera_sped_fiscal) {
        this.gera_sped_fiscal = gera_sped_fiscal;
    }

    public void setGera_sped_contribuicoes(Boolean gera_sped_contribuicoes) {
        this.gera_sped_contribuicoes = gera_sped_contribuicoes;
    }

    /**
     * Passing null makes getExpedicao_controla_entrega answer true again, so turning it off needs
     * an explicit false.
     */
    public void setExpedicao_controla_entrega(Boolean expedicao_controla_entrega) {
        this.expedicao_controla_entrega = expedicao_controla_entrega;
    }

    public void setPede_confirmacao_abrir_mesa(Boolean pede_confirmacao_abrir_mesa) {
        this.pede_confirmacao_abrir_mesa = pede_confirmacao_abrir_mesa;
    }

    public void setPede_senha_abrir_mesa(Boolean pede_senha_abrir_mesa) {
        this.pede_senha_abrir_mesa = pede_senha_abrir_mesa;
    }

    /**
     * Passing null makes the next getter call store 1 again.
     */
    public void setNumeroViaConferenciaExpedicao(Integer numeroViaConferenciaExpedicao) {
        this.numeroViaConferenciaExpedicao = numeroViaConferenciaExpedicao;
    }

    /**
     * Passing null makes the next getter call store 0 again.
     */
    public void setNum_vias_entregador_simples(Integer num_vias_entregador_simples) {
        this.num_vias_entregador_simples = num_vias_entregador_simples;
    }

    public void setImprime_via_abrir_pedido_delivery(Boolean imprime_via_abrir_pedido_delivery) {
        this.imprime_via_abrir_pedido_delivery = imprime_via_abrir_pedido_delivery;
    }

    public void setAbre_gaveta_abertura_cupom(Boolean abre_gaveta_abertura_cupom) {
        this.abre_gaveta_abertura_cupom = abre_gaveta_abertura_cupom;
    }

    /**
     * Passing null makes the next getter call store 2 again.
     */
    public void setCasas_decimais_exportacao_balanca(Integer casas_decimais_exportacao_balanca) {
        this.casas_decimais_exportacao_balanca = casas_decimais_exportacao_balanca;
    }

    /**
     * No default applies, so a null passed here reaches every caller of getCest_unico.
     */
    public void setCest_unico(Boolean cest_unico) {
        this.cest_unico = cest_unico;
    }

    /**
     * Passing null makes the next getter call store "UN" again.
     */
    public void setTipo_promocao(String tipo_promocao) {
        this.tipo_promocao = tipo_promocao;
    }

    /**
     * Passing null makes the next getter call store "C" again.
     */
    public void setRegra_senha_balcao_sequencial(String regra_senha_balcao_sequencial) {
        this.regra_senha_balcao_sequencial = regra_senha_balcao_sequencial;
    }

    public void setUsa_conta_simples(Boolean usa_conta_simples) {
        this.usa_conta_simples = usa_conta_simples;
    }

    /**
     * Passing null makes the next getter call store 30 again.
     */
    public void setTimeout_tela_delivery(Integer timeout_tela_delivery) {
        this.timeout_tela_delivery = timeout_tela_delivery;
    }

    public void setMostra_coluna_tempo_delivery(Boolean mostra_coluna_tempo_delivery) {
        this.mostra_coluna_tempo_delivery = mostra_coluna_tempo_delivery;
    }

    public void setUsa_cpf_cadastro_paf(Boolean usa_cpf_cadastro_paf) {
        this.usa_cpf_cadastro_paf = usa_cpf_cadastro_paf;
    }

    public void setMostra_pisconfins_produto(Boolean mostra_pisconfins_produto) {
        this.mostra_pisconfins_produto = mostra_pisconfins_produto;
    }

    public void setProducao_faz_montagem(Boolean producao_faz_montagem) {
        this.producao_faz_montagem = producao_faz_montagem;
    }

    /**
     * Passing null makes the next getter call store 10 again.
     */
    public void setDia_geracao_sped(Integer dia_geracao_sped) {
        this.dia_geracao_sped = dia_geracao_sped;
    }

    public Boolean getCpf_cliente_obrigatorio() {
        return cpf_cliente_obrigatorio;
    }

    public void setCpf_cliente_obrigatorio(Boolean cpf_cliente_obrigatorio) {
        this.cpf_cliente_obrigatorio = cpf_cliente_obrigatorio;
    }

    /**
     * Stores the value with no check against the delivery numbering range.
     */
    public void setUltimo_pedido_delivery_lancado(Integer ultimo_pedido_delivery_lancado) {
        this.ultimo_pedido_delivery_lancado = ultimo_pedido_delivery_lancado;
    }

    public void setImprime_codigo_cliente_entrega(Boolean imprime_codigo_cliente_entrega) {
        this.imprime_codigo_cliente_entrega = imprime_codigo_cliente_entrega;
    }

    public Boolean getAproveita_fcp_sintegra() {
        return aproveita_fcp_sintegra;
    }

    public void setAproveita_fcp_sintegra(Boolean aproveita_fcp_sintegra) {
        this.aproveita_fcp_sintegra = aproveita_fcp_sintegra;
    }

    public void setImprime_comprovante_credito_conferencia(Boolean imprime_comprovante_credito_conferencia) {
        this.imprime_comprovante_credito_conferencia = imprime_comprovante_credito_conferencia;
    }

    public Integer getId_plano_contas_cmv() {
        return id_plano_contas_cmv;
    }

    public void setId_plano_contas_cmv(Integer id_plano_contas_cmv) {
        this.id_plano_contas_cmv = id_plano_contas_cmv;
    }

    public Integer getId_plano_contas_mercadoria_vendida() {
        return id_plano_contas_mercadoria_vendida;
    }

    public void setId_plano_contas_mercadoria_vendida(Integer id_plano_contas_mercadoria_vendida) {
        this.id_plano_contas_mercadoria_vendida = id_plano_contas_mercadoria_vendida;
    }

    public Integer getId_centro_custo_matutino() {
        return id_centro_custo_matutino;
    }

    public void setId_centro_custo_matutino(Integer id_centro_custo_matutino) {
        this.id_centro_custo_matutino = id_centro_custo_matutino;
    }

    public Integer getId_centro_custo_vespertino() {
        return id_centro_custo_vespertino;
    }

    public void setId_centro_custo_vespertino(Integer id_centro_custo_vespertino) {
        this.id_centro_custo_vespertino = id_centro_custo_vespertino;
    }

    public Integer getId_centro_custo_noturno() {
        return id_centro_custo_noturno;
    }

    public void setId_centro_custo_noturno(Integer id_centro_custo_noturno) {
        this.id_centro_custo_noturno = id_centro_custo_noturno;
    }

    public Boolean getInformar_numero_pessoas_mobile() {
        return informar_numero_pessoas_mobile;
    }

    public void setInformar_numero_pessoas_mobile(Boolean informar_numero_pessoas_mobile) {
        this.informar_numero_pessoas_mobile = informar_numero_pessoas_mobile;
    }

    /**
     * Passing null makes the next getTrabalha_dre call store false again.
     */
    public void setTrabalha_dre(Boolean trabalha_dre) {
        this.trabalha_dre = trabalha_dre;
    }

    public Boolean getDre_manual() {
        return dre_manual;
    }

    public void setDre_manual(Boolean dre_manual) {
        this.dre_manual = dre_manual;
    }

    public Boolean getLibera_plano_contas_patrimoniais() {
        return libera_plano_contas_patrimoniais;
    }

    public void setLibera_plano_contas_patrimoniais(Boolean libera_plano_contas_patrimoniais) {
        this.libera_plano_contas_patrimoniais = libera_plano_contas_patrimoniais;
    }

    /**
     * Passing null makes the next getter call store true again.
     */
    public void setFaz_sangria_suprimento(Boolean faz_sangria_suprimento) {
        this.faz_sangria_suprimento = faz_sangria_suprimento;
    }

    public String getAutenticacao_backup() {
        return autenticacao_backup;
    }

    public void setAutenticacao_backup(String autenticacao_backup) {
        this.autenticacao_backup = autenticacao_backup;
    }

    /**
     * Passing null makes the next getter call store true again.
     */
    public void setFaz_backup_fechamento_caixa(Boolean faz_backup_fechamento_caixa) {
        this.faz_backup_fechamento_caixa = faz_backup_fechamento_caixa;
    }

    public String getHorarios_backup() {
        return horarios_backup;
    }

    public void setHorarios_backup(String horarios_backup) {
        this.horarios_backup = horarios_backup;
    }

    public Boolean getNotifica_backup() {
        return notifica_backup;
    }

    public void setNotifica_backup(Boolean notifica_backup) {
        this.notifica_backup = notifica_backup;
    }

    public void setTrabalha_taxa_por_bandeira(Boolean trabalha_taxa_por_bandeira) {
        this.trabalha_taxa_por_bandeira = trabalha_taxa_por_bandeira;
    }

    public void setRequer_senha_cancelar_item_balcao(Boolean requer_senha_cancelar_item_balcao) {
        this.requer_senha_cancelar_item_balcao = requer_senha_cancelar_item_balcao;
    }

    public void setRequer_senha_novo_balcao(Boolean requer_senha_novo_balcao) {
        this.requer_senha_novo_balcao = requer_senha_novo_balcao;
    }

    public Boolean getTrabalha_grupo_subgrupo_mobile() {
        return trabalha_grupo_subgrupo_mobile;
    }

    public void setTrabalha_grupo_subgrupo_mobile(Boolean trabalha_grupo_subgrupo_mobile) {
        this.trabalha_grupo_subgrupo_mobile = trabalha_grupo_subgrupo_mobile;
    }

    public Boolean getReprocessa_contas_receber_caixa() {
        return reprocessa_contas_receber_caixa;
    }

    public void setReprocessa_contas_receber_caixa(Boolean reprocessa_contas_receber_caixa) {
        this.reprocessa_contas_receber_caixa = reprocessa_contas_receber_caixa;
    }

    public Integer getId_fornecedor_diverso() {
        return id_fornecedor_diverso;
    }

    public void setId_fornecedor_diverso(Integer id_fornecedor_diverso) {
        this.id_fornecedor_diverso = id_fornecedor_diverso;
    }

    public Boolean getTrabalha_setor_impressao_mobile() {
        return trabalha_setor_impressao_mobile;
    }

    public void setTrabalha_setor_impressao_mobile(Boolean trabalha_setor_impressao_mobile) {
        this.trabalha_setor_impressao_mobile = trabalha_setor_impressao_mobile;
    }

    /**
     * Passing null makes the next getter call store false again.
     */
    public void setLanca_item_direto_mobile(Boolean lanca_item_direto_mobile) {
        this.lanca_item_direto_mobile = lanca_item_direto_mobile;
    }

    public Boolean getPermite_ajuste_credito_presumido() {
        return permite_ajuste_credito_presumido;
    }

    public void setPermite_ajuste_credito_presumido(Boolean permite_ajuste_credito_presumido) {
        this.permite_ajuste_credito_presumido = permite_ajuste_credito_presumido;
    }

    public String getConexao_servidor() {
        return conexao_servidor;
    }

    public void setConexao_servidor(String conexao_servidor) {
        this.conexao_servidor = conexao_servidor;
    }

    /**
     * Returns the raw field, so callers see null until the setter runs.
     */
    public Boolean getTrabalha_compras() {
        return trabalha_compras;
    }

    public void setTrabalha_compras(Boolean trabalha_compras) {
        this.trabalha_compras = trabalha_compras;
    }

    /**
     * Returns the raw field with no default, like getTrabalha_compras.
     */
    public Boolean getTrabalha_reclassificacao() {
        return trabalha_reclassificacao;
    }

    public void setTrabalha_reclassificacao(Boolean trabalha_reclassificacao) {
        this.trabalha_reclassificacao = trabalha_reclassificacao;
    }
    
}
