-- Start data for chef and mydata (setup.sh loads it into both): what the POS and the configurator need to
-- start and log in. Config.ini [Configuracoes] empresaPrincipal = 1. User admin, password admin.
-- Everything else (products, tables, payment forms beyond cash...) comes from the back office, or from the
-- tests that need it. No licence key: empresa.licenca stays NULL.

SET NAMES utf8mb4;

INSERT INTO estado (id_estado, uf) VALUES (1, 'SP');
INSERT INTO cidade (id_cidade, nome, id_estado, codigo) VALUES (1, 'São Paulo', 1, '3550308');

-- The company: a CNPJ and an inscrição estadual (SP) with valid check digits, not the demonstration company.
INSERT INTO empresa (id_empresa, cnpj, ie, razao_social, nome_fantasia, crt, versao,
  id_estado, id_cidade, cep, tipo_logradouro, logradouro, numero, telefone,
  dados_seguros, dados_seguros_balcao, balcao_producao_seguro, licenca)
VALUES (1, '34.128.756/0001-32', '110223332117', 'Restaurante Modelo Ltda', 'Restaurante Modelo', '1', '2.5.E',
  1, 1, '01001-000', 'Rua', 'Rua Exemplo', '100', '(11) 3000-0000',
  0, 0, 0, NULL);

-- Its parameters (SessaoController.carregarParametros and the configurator read the row by id_empresa).
INSERT INTO parametro SET id_parametro = 1, id_empresa = 1,
  taxa_servico = 10, desconto_maximo_percentual = 10, modo_impressao_pedido = 'TJ',
  timeout_mesas = 30, mesa_sem_atendimento_minutos = 30, num_digitos_conta = 4,
  maximo_registro_autocomplete = 20, numero_registros_por_pagina_datatable = 20,
  conta_inicio_sem_taxa = 0, conta_fim_sem_taxa = 0, numero_vias_expedicao = 1, num_vias_entregador_simples = 1,
  numeroviaconferenciaexpedicao = 1, timeout_tela_delivery = 0,
  tipo_senha_balcao = 'S', qnt_casas_senha = 3, inicio_senha_sequencial = 1, regra_senha_balcao_sequencial = 'D',
  dv_balanca = '2', quantidade_digito_codigo_balanca = 4, quantidade_digito_peso_balanca = 5,
  quantidade_casas_decimais_balanca = 3, forma_captura_balanca = '0',
  tipo_relatorio_resumo_de_vendas = 'C', imprime_produtos_mais_vendidos = '10', tipo_promocao = 'UN',
  valida_chave = 1, faz_sangria_suprimento = 1,
  plano_de_contas_proprio = 0, trabalha_pedido_sequencial_delivery = 0, repetecgccpgcliente = 0,
  repetecgccpgfornecedor = 0, multisetores = 0, textos_caixa_alta = 0, impressao_replicada = 0,
  botao_limpar_insercoes = 0, mesa_estatica = 0, controla_plano_contas_multa_juros = 0,
  controla_despesas_receitas = 0, trabalha_pizzaria = 0, trabalha_balanca = 0, trabalha_montagem = 0,
  trabalha_couvert = 0, rateia_tributos_produto_sintegra = 0, trabalha_combo = 0, trabalha_delivery = 0,
  sistema_para_requisicoes_filiais = 0, requer_numero_pessoas = 0, trabalha_quantidade_pessoas = 0,
  desconto_produto_cliente = 0, couvert_ao_abrir_conta = 0, permite_cfop_industrializacao = 0,
  destaca_ipi_campo_proprio = 0, destaca_st_campo_proprio = 0, imprimir_ao_cancelar = 0,
  imprime_comprovante_liquidacao = 0, imprime_via_entregador_nao_fiscal = 0, requer_senha_desconto_acrescimo = 0,
  requer_senha_remover_taxa_couvert = 0, forcar_fechamento_conta_receber = 0, somente_caixa_reabrir_conta = 0,
  entrega_programada = 0, requer_entregador_delivery = 0, sub_grupo_obrigatorio = 0, pdv_caixa_retroativo = 0,
  verifica_slave = 0, gerar_senha_balcao = 0, mobile_digitacao = 0, detalhar_impressora_pedido = 0,
  imprime_comprovante_balanca = 0, envia_email_encerramento_caixa = 0, utiliza_recado_direcionado = 0,
  imprime_segunda_via_promissoria = 0, imprimir_itens_comprovante_senha = 0, gerar_senha_pedido_mesa = 0,
  terminal_caixa_nao_altera_garcon = 0, cancelar_item_requer_motivo = 0, ativa_log_cupom = 0,
  imprimi_apos_receber_balcao = 0, pre_fechamento_modo_seguro = 0, requer_numero_mesa_mobile = 0, trabalha_mobile
  = 0, permite_credito_negativo = 0, terminal_garcon_cancela_item = 0, trabalha_com_comissao = 0,
  obrigar_cpf_vendas_prazo = 0, bloqueia_fechamento_caixa_contas_abertas = 0, reprocessa_conta_home = 0,
  contas_a_receber_direto = 0, emite_comprovante_liberacao = 0, permite_transferir_todos = 0, trabalha_fila = 0,
  terminal_garcon_transfere_item = 0, registra_pesagem_automaticamente = 0, utiliza_contas_sem_taxa = 0,
  imprime_resumo_diario = 0, imprime_resumo_de_vendas = 0, imprime_vendas_por_atendente = 0,
  imprime_totalizador_formas = 0, imprime_vendas_por_grupo = 0, imprime_vendas_por_subgrupo = 0,
  imprime_detalhamento_vales = 0, trabalha_usuarios_simultaneos = 0, registro75_sem_cest_ncm = 0,
  rateia_desconto_nota_entrada = 0, trabalha_apos_meia_noite = 0, imprime_peso_detalhado = 0,
  recebimento_administradora_automatico = 0, modulo_chama_garcon = 0, impressao_qr_code = 0, modulo_ficha = 0,
  ficha_mostra_numero = 0, multipesagem_comanda = 0, trabalha_cep_unico = 0, modulo_recepcao = 0,
  requer_cliente_em_conta = 0, gera_sintegra = 0, gera_sped_fiscal = 0, gera_sped_contribuicoes = 0,
  expedicao_controla_entrega = 0, pede_confirmacao_abrir_mesa = 0, pede_senha_abrir_mesa = 0,
  imprime_via_abrir_pedido_delivery = 0, abre_gaveta_abertura_cupom = 0, cest_unico = 0, usa_conta_simples = 0,
  mostra_coluna_tempo_delivery = 0, usa_cpf_cadastro_paf = 0, mostra_pisconfins_produto = 0,
  producao_faz_montagem = 0, cpf_cliente_obrigatorio = 0, imprime_codigo_cliente_entrega = 0,
  aproveita_fcp_sintegra = 0, imprime_comprovante_credito_conferencia = 0, informar_numero_pessoas_mobile = 0,
  trabalha_dre = 0, dre_manual = 0, libera_plano_contas_patrimoniais = 0, faz_backup_fechamento_caixa = 0,
  notifica_backup = 0, trabalha_taxa_por_bandeira = 0, requer_senha_cancelar_item_balcao = 0,
  requer_senha_novo_balcao = 0, trabalha_grupo_subgrupo_mobile = 0, reprocessa_contas_receber_caixa = 0,
  trabalha_setor_impressao_mobile = 0, lanca_item_direto_mobile = 0, permite_ajuste_credito_presumido = 0,
  trabalha_compras = 0, trabalha_reclassificacao = 0;

-- One profile with full access, and its user.
INSERT INTO acesso (id_acesso, acessar_outras_funcoes, cancelar_item_pedido, transfere_item, alterar_forma_recebida, cancelar_conta)
VALUES (1, 1, 1, 1, 1, 1);
INSERT INTO perfil (id_perfil, id_acesso, descricao) VALUES (1, 1, 'Administrador');
-- senha = CriptoUtils.criptografaSenha("admin") (SHA-256, hexadecimal)
INSERT INTO usuario (id_usuario, usuario, nome, senha, id_perfil, id_empresa, inativo)
VALUES (1, 'admin', 'Administrador', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', 1, 1, 0);

-- Rows read at start: the cash payment form (forma 'D'), the "consumidor final" client, the main sector.
INSERT INTO forma_quitacao (id_forma_quitacao, descricao, forma, usar, usado_ecf, recebe_rapido, atalho, id_empresa)
VALUES (1, 'Dinheiro', 'D', 'A', 1, 0, '', 1);
INSERT INTO cliente (id_cliente, id_empresa, nome, tipo_pessoa, cgcpf, dt_cadastro, credito, cartao, bloqueado, inativo)
VALUES (1, 1, 'CONSUMIDOR FINAL', 'F', '000.000.000-00', NOW(), 0, 0, 0, 0);
INSERT INTO setor (id_setor, id_empresa, descricao, principal, inativo) VALUES (1, 1, 'Principal', 1, 0);

-- The company's livro caixa (a caixa of tipo 'L'), opened empty as the back office opens it: the conferred
-- cash close posts the day's cash into the latest one (CaixaDao.ultimoLivroCaixa).
INSERT INTO caixa (id_caixa, id_empresa, id_usuario, dt_caixa, tipo, total_entradas, total_saidas, saldo)
VALUES (1, 1, 1, NOW(), 'L', 0, 0, 0);
