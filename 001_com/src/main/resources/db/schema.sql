-- Schema of the databases chef and mydata (both get the same tables); setup.sh loads it.
-- One table per model of com.obdanix.ECF.model as SqlMap maps it: table = class name, columns = the
-- declared fields except @NoGenerateSQL ones, key id_<class> (tributopiscofins: its id_tributo_pis_cofins).
-- Columns marked "raw SQL" and the tables after the models are named only by the SQL written in the code.
-- DEFAULT 0 where an INSERT of the code leaves out a column that the code then reads as a number.
-- The server runs with lower_case_table_names=1.

CREATE TABLE acesso (
  id_acesso INT NOT NULL AUTO_INCREMENT,
  acessar_outras_funcoes TINYINT(1),
  cancelar_item_pedido TINYINT(1),
  transfere_item TINYINT(1),
  alterar_forma_recebida TINYINT(1),
  cancelar_conta TINYINT(1),
  PRIMARY KEY (id_acesso)
);

CREATE TABLE adiantamento (
  id_adiantamento INT NOT NULL AUTO_INCREMENT,
  data DATETIME,
  tipo VARCHAR(255),
  origem VARCHAR(255),
  id_recebimento INT,
  valor DECIMAL(15,4),
  id_empresa INT,
  id_cliente INT,
  id_pedido_recebimento INT,
  baixado TINYINT(1),
  id_contas_receber INT,
  por_conta VARCHAR(255),
  id_colaborador INT,
  id_pedido INT,
  id_usuario INT,
  observacao TEXT,
  PRIMARY KEY (id_adiantamento)
);

CREATE TABLE administradora (
  id_administradora INT NOT NULL AUTO_INCREMENT,
  id_conta_corrente INT,
  id_cliente INT,
  nome VARCHAR(255),
  id_empresa INT,
  ativo TINYINT(1),
  PRIMARY KEY (id_administradora)
);

CREATE TABLE administradora_bandeira (
  id_administradora_bandeira INT NOT NULL AUTO_INCREMENT,
  taxa DECIMAL(15,4),
  prazo INT,
  id_bandeira INT,
  id_administradora INT,
  id_administradora_tipo INT,
  ativo TINYINT(1),
  PRIMARY KEY (id_administradora_bandeira)
);

CREATE TABLE administradora_tipo (
  id_administradora_tipo INT NOT NULL AUTO_INCREMENT,
  tipo VARCHAR(255),
  id_administradora INT,
  taxa DECIMAL(15,4),
  prazo INT,
  id_empresa INT,
  ativo TINYINT(1),
  PRIMARY KEY (id_administradora_tipo)
);

CREATE TABLE ambiente (
  id_ambiente INT NOT NULL AUTO_INCREMENT,
  id_empresa INT,
  nome_ambiente VARCHAR(255),
  PRIMARY KEY (id_ambiente)
);

CREATE TABLE auditoria (
  id_auditoria INT NOT NULL AUTO_INCREMENT,
  acao VARCHAR(255),
  tabela VARCHAR(255),
  data DATETIME,
  data_corrida DATETIME,
  hora DATETIME,
  id_usuario INT,
  descricao VARCHAR(255),
  ip VARCHAR(255),
  session_id VARCHAR(255),
  PRIMARY KEY (id_auditoria)
);

CREATE TABLE bairro (
  id_bairro INT NOT NULL AUTO_INCREMENT,
  nome VARCHAR(255),
  id_cidade INT,
  codigo VARCHAR(255),
  id_estado INT,
  PRIMARY KEY (id_bairro)
);

CREATE TABLE banco (
  id_banco INT NOT NULL AUTO_INCREMENT,
  nome VARCHAR(255),
  PRIMARY KEY (id_banco)
);

CREATE TABLE bandeira (
  id_bandeira INT NOT NULL AUTO_INCREMENT,
  nome VARCHAR(255),
  classe VARCHAR(255),
  id_empresa INT,
  PRIMARY KEY (id_bandeira)
);

CREATE TABLE bloco_x (
  id_bloco_x INT NOT NULL AUTO_INCREMENT,
  PRIMARY KEY (id_bloco_x)
);

CREATE TABLE caixa (
  id_caixa INT NOT NULL AUTO_INCREMENT,
  id_empresa INT,
  id_usuario INT,
  dt_caixa DATETIME,
  dt_fechamento DATETIME,
  hora_abertura VARCHAR(255),
  periodo VARCHAR(255),
  terminal VARCHAR(255),
  situacao VARCHAR(255),
  tipo VARCHAR(255),
  total_entradas DECIMAL(15,4),
  total_saidas DECIMAL(15,4),
  saldo DECIMAL(15,4),
  troco_abertura DECIMAL(15,4),
  PRIMARY KEY (id_caixa)
);

CREATE TABLE caixa_item (
  id_caixa_item INT NOT NULL AUTO_INCREMENT,
  id_caixa INT,
  id_contas_pagar INT,
  id_contas_receber INT,
  id_plano_contas INT,
  id_centro_custo INT,
  id_movimento_bancario INT,
  id_despesa INT,
  id_forma_quitacao INT,
  id_recebimento INT,
  id_pedido INT,
  id_pedido_recebimento INT,
  id_pagamento INT,
  id_adiantamento INT,
  id_cliente INT,
  historico TEXT,
  forma_quitacao VARCHAR(255),
  tipo VARCHAR(255),
  tipo_movimento VARCHAR(255),
  valor DECIMAL(15,4),
  data DATETIME,
  hora DATETIME,
  estornado TINYINT(1),
  recebimento_encerramento_conta TINYINT(1),
  recebimento_json TEXT,
  recebimento_json_processado TEXT,
  PRIMARY KEY (id_caixa_item)
);

CREATE TABLE centro_custo (
  id_centro_custo INT NOT NULL AUTO_INCREMENT,
  PRIMARY KEY (id_centro_custo)
);

CREATE TABLE cest (
  id_cest INT NOT NULL AUTO_INCREMENT,
  codigo VARCHAR(255),
  PRIMARY KEY (id_cest)
);

CREATE TABLE cfop (
  id_cfop INT NOT NULL AUTO_INCREMENT,
  cfop VARCHAR(255),
  PRIMARY KEY (id_cfop)
);

CREATE TABLE cheque (
  id_cheque INT NOT NULL AUTO_INCREMENT,
  nome_cliente VARCHAR(255),
  dt_previsao DATETIME,
  dt_recebimento DATETIME,
  id_contas_receber INT,
  id_pedido_recebimento INT,
  cgccpf VARCHAR(255),
  telefone VARCHAR(255),
  banco VARCHAR(255),
  agencia VARCHAR(255),
  conta VARCHAR(255),
  numero_cheque VARCHAR(255),
  valor DECIMAL(15,4),
  id_cliente INT,
  id_empresa INT,
  PRIMARY KEY (id_cheque)
);

CREATE TABLE cidade (
  id_cidade INT NOT NULL AUTO_INCREMENT,
  nome VARCHAR(255),
  id_estado INT,
  codigo VARCHAR(255),
  PRIMARY KEY (id_cidade)
);

CREATE TABLE cliente (
  id_cliente INT NOT NULL AUTO_INCREMENT,
  nome VARCHAR(255),
  credito DECIMAL(15,4),
  logradouro VARCHAR(255),
  observacao TEXT,
  numero VARCHAR(255),
  complemento VARCHAR(255),
  cep VARCHAR(255),
  referencia VARCHAR(255),
  id_bairro INT,
  id_cidade INT,
  id_estado INT,
  tipo_logradouro VARCHAR(255),
  id_empresa INT,
  tipo_pessoa VARCHAR(255),
  cgcpf VARCHAR(255),
  email VARCHAR(255),
  limite_credito DECIMAL(15,4),
  inativo TINYINT(1),
  contato VARCHAR(255),
  telefone VARCHAR(255),
  tipo_contribuinte VARCHAR(255),
  bloqueado TINYINT(1),
  cartao TINYINT(1),
  dt_cadastro DATETIME,
  dt_nascimento DATETIME,
  PRIMARY KEY (id_cliente)
);

CREATE TABLE cliente_produto (
  id_cliente_produto INT NOT NULL AUTO_INCREMENT,
  id_produto INT,
  desconto DECIMAL(15,4),
  id_cliente INT,
  PRIMARY KEY (id_cliente_produto)
);

CREATE TABLE cniee (
  id_cniee INT NOT NULL AUTO_INCREMENT,
  marca VARCHAR(255),
  modelo VARCHAR(255),
  versao VARCHAR(255),
  identificacao VARCHAR(255),
  PRIMARY KEY (id_cniee)
);

CREATE TABLE colaborador (
  id_colaborador INT NOT NULL AUTO_INCREMENT,
  nome VARCHAR(255),
  cpf VARCHAR(255),
  bloqueado TINYINT(1),
  entregador TINYINT(1),
  id_empresa INT,
  inativo TINYINT(1),
  telefone VARCHAR(255),
  PRIMARY KEY (id_colaborador)
);

CREATE TABLE configuracao_couvert (
  id_configuracao_couvert INT NOT NULL AUTO_INCREMENT,
  dia VARCHAR(255),
  hora_inicio DATETIME,
  hora_fim DATETIME,
  valor DECIMAL(15,4),
  PRIMARY KEY (id_configuracao_couvert)
);

CREATE TABLE conta_corrente (
  id_conta_corrente INT NOT NULL AUTO_INCREMENT,
  id_banco INT,
  entradas DECIMAL(15,4),
  saldo DECIMAL(15,4),
  agencia VARCHAR(255),
  conta VARCHAR(255),
  id_empresa INT,
  PRIMARY KEY (id_conta_corrente)
);

CREATE TABLE contas_pagar (
  id_contas_pagar INT NOT NULL AUTO_INCREMENT,
  dt_vencimento DATETIME,
  id_empresa INT,
  id_fornecedor INT,
  situacao VARCHAR(255),
  valor DECIMAL(15,4),
  PRIMARY KEY (id_contas_pagar)
);

CREATE TABLE contas_receber (
  id_contas_receber INT NOT NULL AUTO_INCREMENT,
  dt_documento DATETIME,
  dt_lancamento DATETIME,
  dt_vencimento DATETIME,
  valor DECIMAL(15,4),
  desconto DECIMAL(15,4),
  multa DECIMAL(15,4),
  parcela INT,
  total_parcelas INT,
  situacao VARCHAR(255),
  parcelado TINYINT(1),
  id_cliente INT,
  num_docto VARCHAR(255),
  id_administradora_bandeira INT,
  id_administradora_tipo INT,
  id_conta INT,
  id_empresa INT,
  id_pedido_recebimento INT,
  id_plano_contas INT,
  id_usuario INT,
  observacao TEXT,
  valor_recebido DECIMAL(15,4),
  PRIMARY KEY (id_contas_receber)
);

CREATE TABLE cst (
  id_cst INT NOT NULL AUTO_INCREMENT,
  cst VARCHAR(255),
  PRIMARY KEY (id_cst)
);

CREATE TABLE cupom_fiscal (
  id_cupom_fiscal INT NOT NULL AUTO_INCREMENT,
  id_pedido INT,
  ccf VARCHAR(255),
  coo VARCHAR(255),
  PRIMARY KEY (id_cupom_fiscal)
);

CREATE TABLE cupom_fiscal_totalizador (
  id_cupom_fiscal_totalizador INT NOT NULL AUTO_INCREMENT,
  PRIMARY KEY (id_cupom_fiscal_totalizador)
);

CREATE TABLE cupom_item (
  id_cupom_item INT NOT NULL AUTO_INCREMENT,
  PRIMARY KEY (id_cupom_item)
);

CREATE TABLE empresa (
  id_empresa INT NOT NULL AUTO_INCREMENT,
  cnpj VARCHAR(255),
  nome_fantasia VARCHAR(255),
  id_estado INT,
  licenca TEXT,
  ie VARCHAR(255),
  im VARCHAR(255),
  razao_social VARCHAR(255),
  perfil VARCHAR(255),
  versao VARCHAR(255),
  id_cidade INT,
  id_bairro INT,
  cep VARCHAR(255),
  complemento VARCHAR(255),
  logradouro VARCHAR(255),
  numero VARCHAR(255),
  tipo_logradouro VARCHAR(255),
  telefone VARCHAR(255),
  tipo_empresa VARCHAR(255),
  crt VARCHAR(255),
  dados_seguros TINYINT(1),
  dados_seguros_balcao TINYINT(1),
  balcao_producao_seguro TINYINT(1),
  configuracao_json_catraca TEXT,
  email_nfe VARCHAR(255),
  host_email VARCHAR(255),
  host_port VARCHAR(255),
  senha_email VARCHAR(255),
  latitude VARCHAR(255),
  longitude VARCHAR(255),
  logo TEXT,
  PRIMARY KEY (id_empresa)
);

CREATE TABLE estado (
  id_estado INT NOT NULL AUTO_INCREMENT,
  uf VARCHAR(255),
  PRIMARY KEY (id_estado)
);

CREATE TABLE estoque (
  id_estoque INT NOT NULL AUTO_INCREMENT,
  dt_estoque DATETIME,
  dt_processamento DATETIME,
  status TINYINT(1),
  tipo VARCHAR(255),
  id_empresa INT,
  id_setor INT,
  PRIMARY KEY (id_estoque)
);

CREATE TABLE estoque_produto (
  id_estoque_produto INT NOT NULL AUTO_INCREMENT,
  tipo_movimento VARCHAR(255),
  quantidade DECIMAL(15,4),
  observacao TEXT,
  id_pedido_item INT,
  custo DECIMAL(15,4),
  custo_medio DECIMAL(15,4),
  documento VARCHAR(255),
  id_estoque INT,
  id_produto INT,
  estoque DECIMAL(15,4),
  id_setor INT,
  id_usuario INT,
  PRIMARY KEY (id_estoque_produto)
);

CREATE TABLE fechamento_caixa (
  id_fechamento_caixa INT NOT NULL AUTO_INCREMENT,
  forma_quitacao VARCHAR(255),
  valor_calculado DECIMAL(15,4),
  valor_informado DECIMAL(15,4),
  diferenca DECIMAL(15,4),
  id_caixa INT,
  id_forma_quitacao INT,
  PRIMARY KEY (id_fechamento_caixa)
);

CREATE TABLE ficha_tecnica (
  id_ficha_tecnica INT NOT NULL AUTO_INCREMENT,
  quantidade DECIMAL(15,4),
  id_produto INT,
  id_produto_principal INT,
  id_sabor_pizza_fatia INT,
  id_sabor_pizza_brotinho INT,
  id_sabor_pizza_pequena INT,
  id_sabor_pizza_media INT,
  id_sabor_pizza_grande INT,
  id_sabor_pizza_gigante INT,
  id_sabor_pizza_familia INT,
  id_sabor_pizza_extra INT,
  id_sabor_pizza_customizada INT,
  id_sabor_pizza_customizada1 INT,
  id_sabor_pizza_customizada2 INT,
  id_sabor_pizza_customizada3 INT,
  id_sabor_pizza_customizada4 INT,
  PRIMARY KEY (id_ficha_tecnica)
);

CREATE TABLE forma_quitacao (
  id_forma_quitacao INT NOT NULL AUTO_INCREMENT,
  descricao VARCHAR(255),
  usado_ecf TINYINT(1),
  atalho VARCHAR(255),
  id_plano_contas INT,
  forma VARCHAR(255),
  id_administradora INT,
  id_empresa INT,
  recebe_rapido TINYINT(1),
  usar VARCHAR(255),
  PRIMARY KEY (id_forma_quitacao)
);

CREATE TABLE fornecedor (
  id_fornecedor INT NOT NULL AUTO_INCREMENT,
  nome VARCHAR(255),
  id_empresa INT,
  inativo TINYINT(1),
  PRIMARY KEY (id_fornecedor)
);

CREATE TABLE grupo (
  id_grupo INT NOT NULL AUTO_INCREMENT,
  descricao VARCHAR(255),
  id_empresa INT,
  PRIMARY KEY (id_grupo)
);

CREATE TABLE grupo_atendimento (
  id_grupo_atendimento INT NOT NULL AUTO_INCREMENT,
  descricao_grupo VARCHAR(255),
  classe VARCHAR(255),
  id_empresa INT,
  PRIMARY KEY (id_grupo_atendimento)
);

CREATE TABLE grupo_auto_atendimento (
  id_grupo_auto_atendimento INT NOT NULL AUTO_INCREMENT,
  foto TEXT,
  descricao VARCHAR(255),
  PRIMARY KEY (id_grupo_auto_atendimento)
);

CREATE TABLE grupo_auto_atendimento_produto (
  id_grupo_auto_atendimento_produto INT NOT NULL AUTO_INCREMENT,
  id_produto INT,
  id_grupo_auto_atendimento INT,
  PRIMARY KEY (id_grupo_auto_atendimento_produto)
);

CREATE TABLE grupo_montagem_produto (
  id_grupo_montagem_produto INT NOT NULL AUTO_INCREMENT,
  quantidade_maxima INT,
  id_grupo INT,
  id_produto INT,
  sequencia INT,
  PRIMARY KEY (id_grupo_montagem_produto)
);

CREATE TABLE historico_cheque (
  id_historico_cheque INT NOT NULL AUTO_INCREMENT,
  id_cheque INT,
  data DATETIME,
  historico TEXT,
  PRIMARY KEY (id_historico_cheque)
);

CREATE TABLE ibpt (
  id_ibpt INT NOT NULL AUTO_INCREMENT,
  id_empresa INT,
  ex INT,
  tipo INT,
  descricao VARCHAR(255),
  municipal DECIMAL(15,4),
  versao VARCHAR(255),
  fonte VARCHAR(255),
  chave VARCHAR(255),
  vigenciafim DATETIME,
  vigenciainicio DATETIME,
  codigo VARCHAR(255),
  estadual DECIMAL(15,4),
  importadosfederal DECIMAL(15,4),
  nacionalfederal DECIMAL(15,4),
  PRIMARY KEY (id_ibpt)
);

CREATE TABLE identificacao_ecf (
  id_identificacao_ecf INT NOT NULL AUTO_INCREMENT,
  numero_ecf INT,
  modelo VARCHAR(255),
  serie_ecf VARCHAR(255),
  marca VARCHAR(255),
  versao_sb VARCHAR(255),
  mf_adicional VARCHAR(255),
  dt_instalacao_sb DATETIME,
  hora_instalacao_sb DATETIME,
  tipo VARCHAR(255),
  nome_fantasia_sh VARCHAR(255),
  contato_sh VARCHAR(255),
  email_sh VARCHAR(255),
  bairro_sh VARCHAR(255),
  endereco_sh VARCHAR(255),
  complemento_sh VARCHAR(255),
  numero_sh INT,
  cep_sh VARCHAR(255),
  cidade_sh VARCHAR(255),
  uf_sh VARCHAR(255),
  razao_sh VARCHAR(255),
  telefone_sh VARCHAR(255),
  nome_paf_ecf VARCHAR(255),
  versao_paf_ecf VARCHAR(255),
  num_laudo_paf VARCHAR(255),
  versao_er VARCHAR(255),
  cnpj_sh VARCHAR(255),
  ie_sh VARCHAR(255),
  im_sh VARCHAR(255),
  dt_inicial DATETIME,
  dt_final DATETIME,
  id_empresa INT,
  PRIMARY KEY (id_identificacao_ecf)
);

CREATE TABLE mesa (
  id_mesa INT NOT NULL AUTO_INCREMENT,
  id_empresa INT,
  id_ambiente INT,
  numero_mesa VARCHAR(255),
  nome VARCHAR(255),
  inativo TINYINT(1),
  situacao VARCHAR(255),
  pedido_corrente INT,
  valor_total DECIMAL(15,4) DEFAULT 0,
  comandas VARCHAR(255),
  reserva TINYINT(1),
  data_reserva DATETIME,
  hora_reserva DATETIME,
  id_cliente_reserva INT,
  tempo_tolerancia INT,
  credito DECIMAL(15,4),
  PRIMARY KEY (id_mesa)
);

CREATE TABLE movimento_bancario (
  id_movimento_bancario INT NOT NULL AUTO_INCREMENT,
  historico TEXT,
  tipo_movimento VARCHAR(255),
  dt_movimento DATETIME,
  conciliado TINYINT(1),
  id_banco INT,
  id_centro_custo INT,
  id_conta_corrente INT,
  id_empresa INT,
  valor DECIMAL(15,4),
  PRIMARY KEY (id_movimento_bancario)
);

CREATE TABLE movimento_cartao (
  id_movimento_cartao INT NOT NULL AUTO_INCREMENT,
  valor_taxa DECIMAL(15,4),
  conciliado TINYINT(1),
  dt_lancamento DATETIME,
  dt_vencimento DATETIME,
  iof DECIMAL(15,4),
  lote VARCHAR(255),
  situacao VARCHAR(255),
  tarifa DECIMAL(15,4),
  taxa DECIMAL(15,4),
  taxa_antecipacao DECIMAL(15,4),
  tipo VARCHAR(255),
  valor DECIMAL(15,4),
  valor_recebido DECIMAL(15,4),
  documento VARCHAR(255),
  dt_recebimento DATETIME,
  valor_taxa_antecipacao DECIMAL(15,4),
  id_adiantamento INT,
  id_administradora INT,
  id_bandeira INT,
  id_pedido INT,
  id_pedido_recebimento INT,
  id_contas_receber INT,
  PRIMARY KEY (id_movimento_cartao)
);

CREATE TABLE movimento_ecf (
  id_movimento_ecf INT NOT NULL AUTO_INCREMENT,
  PRIMARY KEY (id_movimento_ecf)
);

CREATE TABLE ncm (
  id_ncm INT NOT NULL AUTO_INCREMENT,
  descricao VARCHAR(255),
  codigo VARCHAR(255),
  PRIMARY KEY (id_ncm)
);

CREATE TABLE nota_saida (
  id_nota_saida INT NOT NULL AUTO_INCREMENT,
  id_empresa INT,
  id_usuario INT,
  id_forma_quitacao INT,
  id_cliente INT,
  id_prazo_quitacao INT,
  xml TEXT,
  tipo VARCHAR(255),
  numero VARCHAR(255),
  serie VARCHAR(255),
  chave_acesso VARCHAR(255),
  dt_emissao DATETIME,
  dt_saida DATETIME,
  base_calculo_icms DECIMAL(15,4),
  base_calculo_icms_st DECIMAL(15,4),
  valor_icms DECIMAL(15,4),
  valor_icms_st DECIMAL(15,4),
  valor_imp_importacao DECIMAL(15,4),
  valor_total_produtos DECIMAL(15,4),
  valor_frete DECIMAL(15,4),
  valor_seguro DECIMAL(15,4),
  desconto DECIMAL(15,4),
  outras_despesas DECIMAL(15,4),
  valor_total_ipi DECIMAL(15,4),
  valor_total_nota DECIMAL(15,4),
  acrescimo DECIMAL(15,4),
  informacoes_complementares TEXT,
  chave_acesso_devolucao VARCHAR(255),
  dt_cancelamento DATETIME,
  motivo_cancelamento TEXT,
  situacao VARCHAR(255),
  lote VARCHAR(255),
  protocolo_autorizacao VARCHAR(255),
  data_autorizacao DATETIME,
  recibo_autorizacao VARCHAR(255),
  protocolo_cancelamento VARCHAR(255),
  id_transportadora INT,
  modalidade_frete VARCHAR(255),
  id_cfop INT,
  frete DECIMAL(15,4),
  placa VARCHAR(255),
  uf_frete VARCHAR(255),
  modelo VARCHAR(255),
  total_pis DECIMAL(15,4),
  total_cofins DECIMAL(15,4),
  num_pedido VARCHAR(255),
  forma_pagamento VARCHAR(255),
  tipo_emissao VARCHAR(255),
  finalidade VARCHAR(255),
  fone_cliente VARCHAR(255),
  dt_digitacao DATETIME,
  motivo_contigencia TEXT,
  data_contigencia DATETIME,
  ambiente VARCHAR(255),
  qr_code TEXT,
  sistema TINYINT(1),
  retorno_motivo_cancelamento TEXT,
  valor_fcp DECIMAL(15,4),
  valor_fcp_st DECIMAL(15,4),
  valor_fcp_st_ret DECIMAL(15,4),
  valor_icms_uf_remet DECIMAL(15,4),
  valor_icms_uf_dest DECIMAL(15,4),
  valor_total_tributos DECIMAL(15,4),
  PRIMARY KEY (id_nota_saida)
);

CREATE TABLE nota_saida_item (
  id_nota_saida_item INT NOT NULL AUTO_INCREMENT,
  id_nota_saida INT,
  base_calculo_icms DECIMAL(15,4),
  valor_st DECIMAL(15,4),
  id_produto INT,
  valor_total DECIMAL(15,4),
  sequencia INT,
  desconto DECIMAL(15,4),
  acrescimo DECIMAL(15,4),
  cst_pis VARCHAR(255),
  aliquota_pis DECIMAL(15,4),
  valor_pis DECIMAL(15,4),
  base_calculo_pis DECIMAL(15,4),
  cst_cofins VARCHAR(255),
  aliquota_cofins DECIMAL(15,4),
  valor_cofins DECIMAL(15,4),
  base_calculo_cofins DECIMAL(15,4),
  codigo_barras VARCHAR(255),
  id_cfop INT,
  id_cst INT,
  id_ncm INT,
  id_unidade INT,
  quantidade DECIMAL(15,4),
  valor_unitario DECIMAL(15,4),
  PRIMARY KEY (id_nota_saida_item)
);

CREATE TABLE notas_inutilizadas (
  id_notas_inutilizadas INT NOT NULL AUTO_INCREMENT,
  ambiente INT,
  status VARCHAR(255),
  motivo TEXT,
  estado VARCHAR(255),
  ano INT,
  cnpj VARCHAR(255),
  modelo VARCHAR(255),
  serie VARCHAR(255),
  nota_inicial INT,
  nota_final INT,
  data_recebimento DATETIME,
  protocolo VARCHAR(255),
  id_empresa INT,
  PRIMARY KEY (id_notas_inutilizadas)
);

CREATE TABLE parametro (
  id_parametro INT NOT NULL AUTO_INCREMENT,
  id_empresa INT,
  id_plano_contas_perdasfurtos INT,
  quantidade_niveis_plano_de_contas INT,
  plano_de_contas_proprio TINYINT(1),
  id_plano_contas_sobra_caixa INT,
  id_plano_contas_quebra_caixa INT,
  trabalha_pedido_sequencial_delivery TINYINT(1),
  num_pedido_final_delivery INT,
  num_pedido_inicial_delivery INT,
  id_plano_contas_aquisicao_bens INT,
  id_plano_contas_desagio_credito INT,
  id_plano_contas_taxa_debito INT,
  id_plano_contas_pagamento INT,
  id_plano_contas_recebimentos_cartao INT,
  id_plano_contas_recebimento_dinheiro INT,
  id_plano_contas_recebimento_cheque INT,
  id_plano_contas_abertura_caixa INT,
  id_plano_contas_sangria INT,
  id_plano_contas_suprimento INT,
  id_plano_contas_transferencia_banco_caixa INT,
  id_plano_contas_transferencia_banco_banco INT,
  id_plano_contas_transferencia_caixa_banco INT,
  id_plano_contas_transferencia_caixa_caixa INT,
  repetecgccpgcliente TINYINT(1),
  repetecgccpgfornecedor TINYINT(1),
  multisetores TINYINT(1),
  textos_caixa_alta TINYINT(1),
  impressao_replicada TINYINT(1),
  botao_limpar_insercoes TINYINT(1),
  mesa_estatica TINYINT(1),
  id_plano_contas_adiantamento_fornecedor INT,
  id_plano_contas_adiantamento_cliente INT,
  id_plano_contas_adiantamento_colaborador INT,
  id_plano_contas_inventario INT,
  id_plano_contas_baixa_patrimonio INT,
  taxa_servico DECIMAL(15,4),
  id_plano_contas_devolucao_cheque INT,
  id_plano_contas_cheque_emitido INT,
  controla_plano_contas_multa_juros TINYINT(1),
  id_plano_contas_juros INT,
  id_plano_contas_multa INT,
  id_plano_contas_desconto INT,
  controla_despesas_receitas TINYINT(1),
  trabalha_pizzaria TINYINT(1),
  trabalha_balanca TINYINT(1),
  trabalha_montagem TINYINT(1),
  trabalha_couvert TINYINT(1),
  rateia_tributos_produto_sintegra TINYINT(1),
  trabalha_combo TINYINT(1),
  trabalha_delivery TINYINT(1),
  sistema_para_requisicoes_filiais TINYINT(1),
  requer_numero_pessoas TINYINT(1),
  trabalha_quantidade_pessoas TINYINT(1),
  desconto_produto_cliente TINYINT(1),
  caminho_mysql VARCHAR(255),
  destino_bkp VARCHAR(255),
  usuario_banco VARCHAR(255),
  senha_banco VARCHAR(255),
  port_banco VARCHAR(255),
  nome_banco VARCHAR(255),
  couvert_ao_abrir_conta TINYINT(1),
  permite_cfop_industrializacao TINYINT(1),
  destaca_ipi_campo_proprio TINYINT(1),
  destaca_st_campo_proprio TINYINT(1),
  modo_impressao_pedido VARCHAR(255),
  imprimir_ao_cancelar TINYINT(1),
  imprime_comprovante_liquidacao TINYINT(1),
  imprime_via_entregador_nao_fiscal TINYINT(1),
  dv_balanca VARCHAR(255),
  num_digitos_conta INT,
  quantidade_digito_codigo_balanca INT,
  quantidade_digito_peso_balanca INT,
  forma_captura_balanca VARCHAR(255),
  quantidade_casas_decimais_balanca INT,
  desconto_maximo_percentual DECIMAL(15,4),
  requer_senha_desconto_acrescimo TINYINT(1),
  requer_senha_remover_taxa_couvert TINYINT(1),
  forcar_fechamento_conta_receber TINYINT(1),
  somente_caixa_reabrir_conta TINYINT(1),
  maximo_registro_autocomplete INT,
  numero_registros_por_pagina_datatable INT,
  entrega_programada TINYINT(1),
  requer_entregador_delivery TINYINT(1),
  data_inicio_horario_verao DATETIME,
  data_fim_horario_verao DATETIME,
  id_forma_quitacao_administradora_cartao INT,
  url_webservice_gestao VARCHAR(255),
  ip_contigencia VARCHAR(255),
  id_plano_contas_desconto_venda INT,
  id_plano_contas_acrescimo_venda INT,
  id_plano_contas_taxa_servico INT,
  id_plano_contas_taxa_entrega INT,
  id_plano_contas_taxa_antecipacao INT,
  id_plano_contas_couvert INT,
  sub_grupo_obrigatorio TINYINT(1),
  timeout_mesas INT,
  pdv_caixa_retroativo TINYINT(1),
  verifica_slave TINYINT(1),
  gerar_senha_balcao TINYINT(1),
  json_email_remetente TEXT,
  tipo_senha_balcao VARCHAR(255),
  id_plano_contas_vendas_ecf INT,
  senha_balcao_corrente TEXT,
  id_plano_contas_clientes_receber INT,
  id_plano_contas_estorno_recebimentos INT,
  dia_geracao_sintegra INT,
  mobile_digitacao TINYINT(1),
  detalhar_impressora_pedido TINYINT(1),
  data_ult_sintegra DATETIME,
  numero_vias_expedicao INT,
  imprime_comprovante_balanca TINYINT(1),
  valida_chave TINYINT(1),
  mesa_sem_atendimento_minutos INT,
  envia_email_encerramento_caixa TINYINT(1),
  utiliza_recado_direcionado TINYINT(1),
  imprime_segunda_via_promissoria TINYINT(1),
  imprimir_itens_comprovante_senha TINYINT(1),
  gerar_senha_pedido_mesa TINYINT(1),
  terminal_caixa_nao_altera_garcon TINYINT(1),
  cancelar_item_requer_motivo TINYINT(1),
  ativa_log_cupom TINYINT(1),
  imprimi_apos_receber_balcao TINYINT(1),
  pre_fechamento_modo_seguro TINYINT(1),
  qnt_casas_senha INT,
  requer_numero_mesa_mobile TINYINT(1),
  trabalha_mobile TINYINT(1),
  permite_credito_negativo TINYINT(1),
  terminal_garcon_cancela_item TINYINT(1),
  trabalha_com_comissao TINYINT(1),
  obrigar_cpf_vendas_prazo TINYINT(1),
  bloqueia_fechamento_caixa_contas_abertas TINYINT(1),
  impressora_padrao_mobile VARCHAR(255),
  reprocessa_conta_home TINYINT(1),
  contas_a_receber_direto TINYINT(1),
  emite_comprovante_liberacao TINYINT(1),
  permite_transferir_todos TINYINT(1),
  impressora_fila_cozinha VARCHAR(255),
  trabalha_fila TINYINT(1),
  terminal_garcon_transfere_item TINYINT(1),
  url_servicos_requisicao VARCHAR(255),
  registra_pesagem_automaticamente TINYINT(1),
  utiliza_contas_sem_taxa TINYINT(1),
  conta_inicio_sem_taxa INT,
  conta_fim_sem_taxa INT,
  imprime_resumo_diario TINYINT(1),
  tipo_relatorio_resumo_de_vendas VARCHAR(255),
  imprime_resumo_de_vendas TINYINT(1),
  imprime_vendas_por_atendente TINYINT(1),
  imprime_totalizador_formas TINYINT(1),
  imprime_vendas_por_grupo TINYINT(1),
  imprime_vendas_por_subgrupo TINYINT(1),
  imprime_detalhamento_vales TINYINT(1),
  imprime_produtos_mais_vendidos VARCHAR(255),
  mensagem_promocional TEXT,
  trabalha_usuarios_simultaneos TINYINT(1),
  registro75_sem_cest_ncm TINYINT(1),
  rateia_desconto_nota_entrada TINYINT(1),
  trabalha_apos_meia_noite TINYINT(1),
  imprime_peso_detalhado TINYINT(1),
  recebimento_administradora_automatico TINYINT(1),
  modulo_chama_garcon TINYINT(1),
  impressao_qr_code TINYINT(1),
  modulo_ficha TINYINT(1),
  qnt_dia_vencimento_ficha INT,
  tipo_codigo_barras_ficha VARCHAR(255),
  modo_impressao_impressora_padrao VARCHAR(255),
  url_servios_metre VARCHAR(255),
  ficha_mostra_numero TINYINT(1),
  multipesagem_comanda TINYINT(1),
  inicio_senha_sequencial INT,
  trabalha_cep_unico TINYINT(1),
  nfe_sequencia_carta_correcao INT,
  modulo_recepcao TINYINT(1),
  requer_cliente_em_conta TINYINT(1),
  gera_sintegra TINYINT(1),
  gera_sped_fiscal TINYINT(1),
  gera_sped_contribuicoes TINYINT(1),
  expedicao_controla_entrega TINYINT(1),
  pede_confirmacao_abrir_mesa TINYINT(1),
  pede_senha_abrir_mesa TINYINT(1),
  numeroviaconferenciaexpedicao INT,
  num_vias_entregador_simples INT,
  imprime_via_abrir_pedido_delivery TINYINT(1),
  abre_gaveta_abertura_cupom TINYINT(1),
  casas_decimais_exportacao_balanca INT,
  cest_unico TINYINT(1),
  tipo_promocao VARCHAR(255),
  regra_senha_balcao_sequencial VARCHAR(255),
  usa_conta_simples TINYINT(1),
  timeout_tela_delivery INT,
  mostra_coluna_tempo_delivery TINYINT(1),
  usa_cpf_cadastro_paf TINYINT(1),
  mostra_pisconfins_produto TINYINT(1),
  producao_faz_montagem TINYINT(1),
  dia_geracao_sped INT,
  cpf_cliente_obrigatorio TINYINT(1),
  ultimo_pedido_delivery_lancado INT,
  imprime_codigo_cliente_entrega TINYINT(1),
  aproveita_fcp_sintegra TINYINT(1),
  imprime_comprovante_credito_conferencia TINYINT(1),
  id_plano_contas_cmv INT,
  id_plano_contas_mercadoria_vendida INT,
  id_centro_custo_matutino INT,
  id_centro_custo_vespertino INT,
  id_centro_custo_noturno INT,
  informar_numero_pessoas_mobile TINYINT(1),
  trabalha_dre TINYINT(1),
  dre_manual TINYINT(1),
  libera_plano_contas_patrimoniais TINYINT(1),
  faz_sangria_suprimento TINYINT(1),
  autenticacao_backup VARCHAR(255),
  faz_backup_fechamento_caixa TINYINT(1),
  horarios_backup TEXT,
  notifica_backup TINYINT(1),
  trabalha_taxa_por_bandeira TINYINT(1),
  requer_senha_cancelar_item_balcao TINYINT(1),
  requer_senha_novo_balcao TINYINT(1),
  trabalha_grupo_subgrupo_mobile TINYINT(1),
  reprocessa_contas_receber_caixa TINYINT(1),
  id_fornecedor_diverso INT,
  trabalha_setor_impressao_mobile TINYINT(1),
  lanca_item_direto_mobile TINYINT(1),
  permite_ajuste_credito_presumido TINYINT(1),
  conexao_servidor VARCHAR(255),
  trabalha_compras TINYINT(1),
  trabalha_reclassificacao TINYINT(1),
  PRIMARY KEY (id_parametro)
);

CREATE TABLE pedido (
  id_pedido INT NOT NULL AUTO_INCREMENT,
  id_empresa INT,
  id_mesa INT,
  id_cliente INT,
  id_usuario INT,
  id_couvert INT,
  id_cupom_fiscal INT,
  id_relatorio_gerencial INT,
  id_colaborador_entregador INT,
  id_bandeira INT,
  id_administradora INT,
  id_administradora_tipo INT,
  num_pedido INT,
  numero_pedido INT,
  numero_comanda VARCHAR(255),
  terminal INT,
  tipo_pedido VARCHAR(255),
  situcao VARCHAR(255),
  nome VARCHAR(255),
  cpfcnpj VARCHAR(255),
  senha VARCHAR(255),
  observacao TEXT,
  informacoes_fisco TEXT,
  forma_pagamento VARCHAR(255),
  numero_pessoas INT,
  dt_abertura DATETIME,
  dt_fechamento DATETIME,
  data_faturamento DATETIME,
  dt_fim_producao DATETIME,
  dt_saiu_entrega DATETIME,
  dt_retorno_entrega DATETIME,
  total_pedido DECIMAL(15,2),
  valor_recebido DECIMAL(15,2),
  valor_troco DECIMAL(15,4),
  troco_para DECIMAL(15,4),
  desconto DECIMAL(15,2),
  desconto_cliente DECIMAL(15,2),
  desconto_promocional DECIMAL(15,2),
  acrescimo DECIMAL(15,4),
  taxa_servico DECIMAL(15,4),
  couvert DECIMAL(15,4),
  valor_couvert_pessoa DECIMAL(15,4),
  taxa_entrega DECIMAL(15,4),
  retirada TINYINT(1),
  levar_troco TINYINT(1),
  entrega_programada TINYINT(1),
  hora_entrega DATETIME,
  numero_telefone VARCHAR(255),
  cep_entrega VARCHAR(255),
  tipo_logradouro_entrega VARCHAR(255),
  logradouro_entrega VARCHAR(255),
  numero_entrega VARCHAR(255),
  complemento_entrega VARCHAR(255),
  bairro_entrega VARCHAR(255),
  cidade_entrega VARCHAR(255),
  uf_entrega VARCHAR(255),
  ponto_referencia VARCHAR(255),
  distancia VARCHAR(255),
  distancia_entrega_metros INT,
  latitude_entrega VARCHAR(255),
  longitude_entrega VARCHAR(255),
  url_maps_delivery TEXT,
  nome_entregador VARCHAR(255),
  PRIMARY KEY (id_pedido)
);

CREATE TABLE pedido_item (
  id_pedido_item INT NOT NULL AUTO_INCREMENT,
  id_pedido INT,
  id_produto INT,
  id_usuario INT,
  id_setor INT,
  produto VARCHAR(255),
  nome_produto VARCHAR(255),
  quantidade DECIMAL(15,4),
  quantidade_cancelada DECIMAL(15,4),
  qnt_transferida DECIMAL(15,4),
  preco DECIMAL(15,4),
  total DECIMAL(15,4),
  custo DECIMAL(15,4),
  custo_total DECIMAL(15,4),
  desconto_unitario DECIMAL(15,2),
  acrescimo_unitario DECIMAL(15,4),
  taxa_servico_valor DECIMAL(15,4),
  incide_taxa_servico TINYINT(1),
  item_promocional TINYINT(1),
  balanca TINYINT(1),
  transferido TINYINT(1),
  alterado TINYINT(1),
  baixado TINYINT(1),
  situacao VARCHAR(255),
  evento VARCHAR(255),
  mensagem TEXT,
  observacao TEXT,
  sabores_pizza TEXT,
  hash VARCHAR(255),
  ip_registro VARCHAR(255),
  garcon VARCHAR(255),
  solicitante VARCHAR(255),
  responsavel_cancelamento VARCHAR(255),
  motivo_cancelamento TEXT,
  transferencia_origem VARCHAR(255),
  transferencia_destino VARCHAR(255),
  agrupador VARCHAR(255),
  reduzido_gc VARCHAR(255),
  reduzido_gs VARCHAR(255),
  cancelamento_origem INT,
  cancelamento_destino INT,
  dt_pedido DATETIME,
  dt_vencimento DATETIME,
  PRIMARY KEY (id_pedido_item)
);

CREATE TABLE pedido_recebimento (
  id_pedido_recebimento INT NOT NULL AUTO_INCREMENT,
  id_pedido INT,
  id_empresa INT,
  id_cliente INT,
  id_forma_quitacao INT,
  id_bandeira INT,
  id_administradora INT,
  id_administradora_tipo INT,
  id_administradora_bandeira INT,
  id_cheque INT,
  id_contas_receber INT,
  id_adiantamento INT,
  dt_recebimento DATETIME,
  valor_recebido DECIMAL(15,2),
  taxa_desagio DECIMAL(15,4),
  nome_cliente VARCHAR(255),
  observacao TEXT,
  status VARCHAR(255),
  contas_receber_json TEXT,
  cheque_json TEXT,
  adiantamento_json TEXT,
  despesa VARCHAR(255),
  adiquirente_tef VARCHAR(255),
  numero_autorizacao_tef VARCHAR(255),
  numero_controle_tef VARCHAR(255),
  nfce VARCHAR(255),
  PRIMARY KEY (id_pedido_recebimento)
);

CREATE TABLE perfil (
  id_perfil INT NOT NULL AUTO_INCREMENT,
  id_acesso INT,
  descricao VARCHAR(255),
  PRIMARY KEY (id_perfil)
);

CREATE TABLE plano_contas (
  id_plano_contas INT NOT NULL AUTO_INCREMENT,
  descricao VARCHAR(255),
  hierarquia VARCHAR(255),
  id_empresa INT,
  inativo TINYINT(1),
  modelo VARCHAR(255),
  nivel INT,
  PRIMARY KEY (id_plano_contas)
);

CREATE TABLE produto (
  id_produto INT NOT NULL AUTO_INCREMENT,
  descricao VARCHAR(255),
  referencia VARCHAR(255),
  regra_estoque VARCHAR(255),
  id_unidade_saida INT,
  custo_medio DECIMAL(15,4),
  custo DECIMAL(15,4),
  impressao_destino VARCHAR(255),
  impressora_secundaria VARCHAR(255),
  id_subgrupo INT,
  id_familia INT,
  evento VARCHAR(255),
  estoque DECIMAL(15,4),
  quantidade DECIMAL(15,4) DEFAULT 0,
  tara_balanca DECIMAL(15,4),
  preco DECIMAL(15,4),
  balanca TINYINT(1),
  balanca_pesagem VARCHAR(255),
  permite_venda_fracionada TINYINT(1),
  modo_captura_balanca VARCHAR(255),
  preco_balcao DECIMAL(15,4),
  preco_delivery DECIMAL(15,4),
  tamanho_pizza VARCHAR(255),
  incremental_promocional INT,
  valor_montagem_incidem TINYINT(1),
  incide_taxa_servico TINYINT(1),
  vende TINYINT(1),
  id_tributo INT,
  id_ncm INT,
  id_cest INT,
  cod_barra VARCHAR(255),
  id_tributo_pis_cofins INT,
  numero_sabores INT,
  promocional TINYINT(1),
  adicional_pizza TINYINT(1),
  desativado TINYINT(1),
  id_empresa INT,
  id_grupo INT,
  inativo TINYINT(1),
  foto TEXT,
  PRIMARY KEY (id_produto)
);

CREATE TABLE produto_montagem (
  id_produto_montagem INT NOT NULL AUTO_INCREMENT,
  id_produto INT,
  preco DECIMAL(15,4),
  quantidade_max DECIMAL(15,4),
  id_grupo_montagem_produto INT,
  PRIMARY KEY (id_produto_montagem)
);

CREATE TABLE recado (
  id_recado INT NOT NULL AUTO_INCREMENT,
  PRIMARY KEY (id_recado)
);

CREATE TABLE recebimento (
  id_recebimento INT NOT NULL AUTO_INCREMENT,
  id_adiantamento INT,
  id_administradora_tipo INT,
  PRIMARY KEY (id_recebimento)
);

CREATE TABLE reducao_z (
  id_reducao_z INT NOT NULL AUTO_INCREMENT,
  coo_inicial VARCHAR(255),
  coo_final VARCHAR(255),
  cro VARCHAR(255),
  crz VARCHAR(255),
  crz_restantes VARCHAR(255),
  coo VARCHAR(255),
  gnf VARCHAR(255),
  ccf VARCHAR(255),
  cfc VARCHAR(255),
  dt_movimento DATETIME,
  grande_total DECIMAL(15,4),
  grande_total_inicial DECIMAL(15,4),
  venda_bruta DECIMAL(15,4),
  dt_emissao DATETIME,
  hr_emissa DATETIME,
  id_ecf INT,
  id_empresa INT,
  id_usuario INT,
  PRIMARY KEY (id_reducao_z)
);

CREATE TABLE regiao (
  id_regiao INT NOT NULL AUTO_INCREMENT,
  nome VARCHAR(255),
  valor_entrega DECIMAL(15,4),
  PRIMARY KEY (id_regiao)
);

CREATE TABLE regiao_bairro (
  id_regiao_bairro INT NOT NULL AUTO_INCREMENT,
  valor_cobrado DECIMAL(15,4),
  id_regiao INT,
  id_bairro INT,
  PRIMARY KEY (id_regiao_bairro)
);

CREATE TABLE relatorio_gerencial (
  id_relatorio_gerencial INT NOT NULL AUTO_INCREMENT,
  id_pedido INT,
  coo VARCHAR(255),
  PRIMARY KEY (id_relatorio_gerencial)
);

CREATE TABLE resultado (
  id_resultado INT NOT NULL AUTO_INCREMENT,
  id_caixa_item INT,
  tipo VARCHAR(255),
  valor DECIMAL(15,4),
  data DATETIME,
  data_competencia DATETIME,
  id_contas_receber INT,
  id_plano_contas INT,
  id_pedido_recebimento INT,
  id_empresa INT,
  PRIMARY KEY (id_resultado)
);

CREATE TABLE sabor_pizza (
  id_sabor_pizza INT NOT NULL AUTO_INCREMENT,
  descricao VARCHAR(255),
  id_empresa INT,
  brotinho_valor DECIMAL(15,4),
  pequena_valor DECIMAL(15,4),
  media_valor DECIMAL(15,4),
  grande_valor DECIMAL(15,4),
  gigante_valor DECIMAL(15,4),
  familia_valor DECIMAL(15,4),
  extra_valor DECIMAL(15,4),
  customizada_valor DECIMAL(15,4),
  customizada1_valor DECIMAL(15,4),
  customizada2_valor DECIMAL(15,4),
  customizada3_valor DECIMAL(15,4),
  customizada4_valor DECIMAL(15,4),
  fatia_valor DECIMAL(15,4),
  permite_venda_mista TINYINT(1),
  regra_preco VARCHAR(255),
  tamanhos_disponiveis TEXT,
  PRIMARY KEY (id_sabor_pizza)
);

CREATE TABLE setor (
  id_setor INT NOT NULL AUTO_INCREMENT,
  id_empresa INT,
  descricao VARCHAR(255),
  principal TINYINT(1),
  inativo TINYINT(1),
  PRIMARY KEY (id_setor)
);

CREATE TABLE subgrupo (
  id_subgrupo INT NOT NULL AUTO_INCREMENT,
  descricao VARCHAR(255),
  PRIMARY KEY (id_subgrupo)
);

CREATE TABLE telefone (
  id_telefone INT NOT NULL AUTO_INCREMENT,
  numero VARCHAR(255),
  id_cliente INT,
  PRIMARY KEY (id_telefone)
);

CREATE TABLE totalizador (
  id_totalizador INT NOT NULL AUTO_INCREMENT,
  descricao VARCHAR(255),
  valor DECIMAL(15,4),
  id_reducao_z INT,
  PRIMARY KEY (id_totalizador)
);

CREATE TABLE transacao_tef (
  id_transacao_tef INT NOT NULL AUTO_INCREMENT,
  comprovante_completo TEXT,
  comprovante_reduzido TEXT,
  comprovante_loja TEXT,
  adiquirente VARCHAR(255),
  bandeira VARCHAR(255),
  nsu_tef VARCHAR(255),
  nsu_tef_tef VARCHAR(255),
  numero_autorizacao VARCHAR(255),
  numero_cartao VARCHAR(255),
  numero_controle VARCHAR(255),
  data_autorizacao DATETIME,
  id_bandeira_cartao INT,
  data_cancelamento DATETIME,
  cancelado TINYINT(1),
  id_empresa INT,
  id_pedido INT,
  id_bandeira INT,
  id_administradora INT,
  id_administradora_tipo INT,
  id_administradora_bandeira INT,
  valor DECIMAL(15,4),
  PRIMARY KEY (id_transacao_tef)
);

CREATE TABLE transferencia (
  id_transferencia INT NOT NULL AUTO_INCREMENT,
  id_pedido_origem INT,
  id_usuario INT,
  id_empresa INT,
  data DATETIME,
  hora DATETIME,
  id_mesa_origem INT,
  id_mesa_destino INT,
  id_pedido_destino INT,
  valor DECIMAL(15,4),
  PRIMARY KEY (id_transferencia)
);

CREATE TABLE transferencia_item (
  id_transferencia_item INT NOT NULL AUTO_INCREMENT,
  id_transferencia INT,
  id_produto INT,
  quantidade DECIMAL(15,4),
  preco DECIMAL(15,4),
  PRIMARY KEY (id_transferencia_item)
);

CREATE TABLE tributo (
  id_tributo INT NOT NULL AUTO_INCREMENT,
  id_empresa INT,
  descricao VARCHAR(255),
  inativo TINYINT(1),
  situaco_tributaria VARCHAR(255),
  id_cst INT,
  id_cfop_entrada_dentro_uf INT,
  id_cfop_entrada_fora_uf INT,
  id_cfop_saida_fora_uf INT,
  id_cfop_saida_dentro_uf INT,
  lucro_st_entrada_percentual DECIMAL(15,4),
  aliquota_icms_ecf DECIMAL(15,4),
  cst_ipi VARCHAR(255),
  PRIMARY KEY (id_tributo)
);

CREATE TABLE tributopiscofins (
  id_tributo_pis_cofins INT NOT NULL AUTO_INCREMENT, -- key named by the raw SQL; the model has no id_tributopiscofins
  id_empresa INT,
  pis_st_entrada TINYINT(1),
  cst_pis_entrada VARCHAR(255),
  aliquita_pis_entrada DECIMAL(15,4),
  cofins_st_entrada TINYINT(1),
  cst_cofins_entrada VARCHAR(255),
  aliquota_cofins_entrada DECIMAL(15,4),
  pis_st_saida TINYINT(1),
  cst_pis_saida VARCHAR(255),
  aliquota_pist_saida DECIMAL(15,4),
  confins_st_saida TINYINT(1),
  cst_cofins_saida VARCHAR(255),
  aliquota_cofins_saida DECIMAL(15,4),
  descricao VARCHAR(255),
  monofasico TINYINT(1),
  inativo TINYINT(1),
  PRIMARY KEY (id_tributo_pis_cofins)
);

CREATE TABLE unidade (
  id_unidade INT NOT NULL AUTO_INCREMENT,
  nome VARCHAR(255),
  PRIMARY KEY (id_unidade)
);

CREATE TABLE usuario (
  id_usuario INT NOT NULL AUTO_INCREMENT,
  usuario VARCHAR(255),
  caixa_corrente INT,
  sexo VARCHAR(255),
  nome VARCHAR(255),
  id_perfil INT,
  senha VARCHAR(255),
  id_empresa INT,
  inativo TINYINT(1),
  PRIMARY KEY (id_usuario)
);

-- Tables without a model, named only by the raw SQL

-- products of a grupo_atendimento (ProdutoDao)
CREATE TABLE grupo_atendimento_produtos (
  id_grupo_atendimento_produtos INT NOT NULL AUTO_INCREMENT,
  id_grupo_atendimento INT,
  id_produto INT,
  PRIMARY KEY (id_grupo_atendimento_produtos)
);
