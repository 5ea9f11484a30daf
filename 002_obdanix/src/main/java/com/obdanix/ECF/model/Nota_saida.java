/*
 * Holds a Nota_saida record as a mutable bean with the implicit no-argument constructor. It has no
 * field initializers, so every field starts null, and each field has a getter and a setter. No
 * method computes, validates or cross-checks anything, so the totals, tax amounts, authorization
 * data and cancellation data are only as consistent as the code that sets them. The one exception
 * is getSistema, which ignores its field and always returns true.
 */
package com.obdanix.ECF.model;

import com.obdanix.ECF.anotacoes.NoGenerateSQL;

import java.math.BigDecimal;
import java.util.Date;

public class Nota_saida {

	/**
	 * Identifiers are Integer references, so null means not set. Comparing two of them with ==
	 * instead of equals can give false for equal values outside the cached range -128 to 127.
	 */
	private Integer id_nota_saida;
	private Integer id_empresa;
	private Integer id_usuario;
	private Integer id_forma_quitacao;
	private Integer id_cliente;
	private Integer id_prazo_quitacao;
	/**
	 * xml is held as one String; no method here parses it, or fills it from the structured fields
	 * below.
	 */
	private String xml;
	private String tipo;
	/**
	 * numero and serie are text, so comparisons on them are lexical: "10" sorts before "9" with
	 * compareTo, and "007" does not equal "7".
	 */
	private String numero;
	private String serie;
	/**
	 * chave_acesso and chave_acesso_devolucao are separate fields; setting one leaves the other
	 * untouched.
	 */
	private String chave_acesso;
	/**
	 * Date setters store the caller's object itself and getters return that same object. Changing
	 * the Date afterwards also changes what this record reports.
	 */
	private Date dt_emissao;
	private Date dt_saida;
	/**
	 * Amounts are BigDecimal with no fixed scale. equals treats 1.0 and 1.00 as different, so
	 * compareTo is the numeric test. Each amount starts null rather than zero, so arithmetic on an
	 * unset one throws NullPointerException.
	 */
	private BigDecimal base_calculo_icms;
	private BigDecimal base_calculo_icms_st;
	private BigDecimal valor_icms;
	private BigDecimal valor_icms_st;
	private BigDecimal valor_imp_importacao;
	private BigDecimal valor_total_produtos;
	private BigDecimal valor_frete;
	private BigDecimal valor_seguro;
	private BigDecimal desconto;
	private BigDecimal outras_despesas;
	private BigDecimal valor_total_ipi;
	/**
	 * valor_total_nota is stored as given. Nothing here derives it from valor_total_produtos,
	 * valor_frete, valor_seguro, desconto, outras_despesas, acrescimo or the tax totals.
	 */
	private BigDecimal valor_total_nota;
	private BigDecimal acrescimo;
	private String informacoes_complementares;
	private String chave_acesso_devolucao;
	/**
	 * Cancellation data is spread over dt_cancelamento, motivo_cancelamento,
	 * protocolo_cancelamento and retorno_motivo_cancelamento. Each has its own setter, and none
	 * sets or clears another.
	 */
	private Date dt_cancelamento;
	private String motivo_cancelamento;
	/**
	 * situacao is independent of status; this class never links the two.
	 */
	private String situacao;
	private String lote;
	/**
	 * protocolo_autorizacao, data_autorizacao and recibo_autorizacao likewise have no rule tying
	 * them together, so any subset may be set.
	 */
	private String protocolo_autorizacao;
	private Date data_autorizacao;
	private String recibo_autorizacao;
	private String protocolo_cancelamento;
	private Integer id_transportadora;
	private String modalidade_frete;
	private Integer id_cfop;
	/**
	 * frete and valor_frete are two distinct BigDecimal fields with separate accessors; nothing
	 * copies one into the other.
	 */
	private BigDecimal frete;
	private String placa;
	private String uf_frete;
	private String modelo;
	private BigDecimal total_pis;
	private BigDecimal total_cofins;
	private String num_pedido;
	/**
	 * forma_pagamento is free text kept apart from id_forma_quitacao and id_prazo_quitacao;
	 * nothing checks that they agree.
	 */
	private String forma_pagamento;
	/**
	 * tipo_emissao, finalidade, ambiente and modelo are plain Strings with no allowed-value check,
	 * so any text, including empty or null, is stored.
	 */
	private String tipo_emissao;
	private String finalidade;
	private String fone_cliente;
	private Date dt_digitacao;
	/**
	 * motivo_contigencia and data_contigencia are set independently, so a reason without a date,
	 * or a date without a reason, is accepted.
	 */
	private String motivo_contigencia;
	private Date data_contigencia;
	private String ambiente;
	private String qr_code;
	private Boolean sistema;
	private String retorno_motivo_cancelamento;
	/**
	 * status is the only field here with the NoGenerateSQL annotation; its getter and setter
	 * behave like every other field's.
	 */
	@NoGenerateSQL
	private String status;
	/**
	 * valor_fcp, valor_fcp_st, valor_fcp_st_ret, valor_icms_uf_remet, valor_icms_uf_dest and
	 * valor_total_tributos are stored as given. valor_total_tributos is not summed from them or
	 * from valor_icms, total_pis or total_cofins.
	 */
	private BigDecimal valor_fcp;
	private BigDecimal valor_fcp_st;
	private BigDecimal valor_fcp_st_ret;
	private BigDecimal valor_icms_uf_remet;
	private BigDecimal valor_icms_uf_dest;
	private BigDecimal valor_total_tributos;

	/**
	 * Returns the constant true and does not read the sistema field, so every caller sees true
	 * whatever was set.
	 */
	public Boolean getSistema() {
		return true;
	}

	public Integer getId_nota_saida() {
		return id_nota_saida;
	}

	public void setId_nota_saida(Integer id_nota_saida) {
		this.id_nota_saida = id_nota_saida;
	}

	public Integer getId_empresa() {
		return id_empresa;
	}

	public void setId_empresa(Integer id_empresa) {
		this.id_empresa = id_empresa;
	}

	public Integer getId_usuario() {
		return id_usuario;
	}

	public void setId_usuario(Integer id_usuario) {
		this.id_usuario = id_usuario;
	}

	public Integer getId_forma_quitacao() {
		return id_forma_quitacao;
	}

	public void setId_forma_quitacao(Integer id_forma_quitacao) {
		this.id_forma_quitacao = id_forma_quitacao;
	}

	public Integer getId_cliente() {
		return id_cliente;
	}

	public void setId_cliente(Integer id_cliente) {
		this.id_cliente = id_cliente;
	}

	public Integer getId_prazo_quitacao() {
		return id_prazo_quitacao;
	}

	public void setId_prazo_quitacao(Integer id_prazo_quitacao) {
		this.id_prazo_quitacao = id_prazo_quitacao;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	public String getChave_acesso() {
		return chave_acesso;
	}

	public void setChave_acesso(String chave_acesso) {
		this.chave_acesso = chave_acesso;
	}

	public Date getDt_emissao() {
		return dt_emissao;
	}

	public void setDt_emissao(Date dt_emissao) {
		this.dt_emissao = dt_emissao;
	}

	public Date getDt_saida() {
		return dt_saida;
	}

	public void setDt_saida(Date dt_saida) {
		this.dt_saida = dt_saida;
	}

	public BigDecimal getBase_calculo_icms() {
		return base_calculo_icms;
	}

	public void setBase_calculo_icms(BigDecimal base_calculo_icms) {
		this.base_calculo_icms = base_calculo_icms;
	}

	public BigDecimal getBase_calculo_icms_st() {
		return base_calculo_icms_st;
	}

	public void setBase_calculo_icms_st(BigDecimal base_calculo_icms_st) {
		this.base_calculo_icms_st = base_calculo_icms_st;
	}

	public BigDecimal getValor_icms() {
		return valor_icms;
	}

	public void setValor_icms(BigDecimal valor_icms) {
		this.valor_icms = valor_icms;
	}

	public BigDecimal getValor_icms_st() {
		return valor_icms_st;
	}

	public void setValor_icms_st(BigDecimal valor_icms_st) {
		this.valor_icms_st = valor_icms_st;
	}

	public BigDecimal getValor_imp_importacao() {
		return valor_imp_importacao;
	}

	public void setValor_imp_importacao(BigDecimal valor_imp_importacao) {
		this.valor_imp_importacao = valor_imp_importacao;
	}

	public BigDecimal getValor_total_produtos() {
		return valor_total_produtos;
	}

	public void setValor_total_produtos(BigDecimal valor_total_produtos) {
		this.valor_total_produtos = valor_total_produtos;
	}

	public BigDecimal getValor_frete() {
		return valor_frete;
	}

	public void setValor_frete(BigDecimal valor_frete) {
		this.valor_frete = valor_frete;
	}

	public BigDecimal getValor_seguro() {
		return valor_seguro;
	}

	public void setValor_seguro(BigDecimal valor_seguro) {
		this.valor_seguro = valor_seguro;
	}

	public BigDecimal getDesconto() {
		return desconto;
	}

	public void setDesconto(BigDecimal desconto) {
		this.desconto = desconto;
	}

	public BigDecimal getOutras_despesas() {
		return outras_despesas;
	}

	public void setOutras_despesas(BigDecimal outras_despesas) {
		this.outras_despesas = outras_despesas;
	}

	public BigDecimal getValor_total_ipi() {
		return valor_total_ipi;
	}

	public void setValor_total_ipi(BigDecimal valor_total_ipi) {
		this.valor_total_ipi = valor_total_ipi;
	}

	public BigDecimal getValor_total_nota() {
		return valor_total_nota;
	}

	public void setValor_total_nota(BigDecimal valor_total_nota) {
		this.valor_total_nota = valor_total_nota;
	}

	public BigDecimal getAcrescimo() {
		return acrescimo;
	}

	public void setAcrescimo(BigDecimal acrescimo) {
		this.acrescimo = acrescimo;
	}

	public String getInformacoes_complementares() {
		return informacoes_complementares;
	}

	/**
	 * Stores the text as given, with no trimming, length limit or null check.
	 */
	public void setInformacoes_complementares(
			String informacoes_complementares) {
		this.informacoes_complementares = informacoes_complementares;
	}

	public String getChave_acesso_devolucao() {
		return chave_acesso_devolucao;
	}

	public void setChave_acesso_devolucao(String chave_acesso_devolucao) {
		this.chave_acesso_devolucao = chave_acesso_devolucao;
	}

	public Date getDt_cancelamento() {
		return dt_cancelamento;
	}

	public void setDt_cancelamento(Date dt_cancelamento) {
		this.dt_cancelamento = dt_cancelamento;
	}

	public String getMotivo_cancelamento() {
		return motivo_cancelamento;
	}

	public void setMotivo_cancelamento(String motivo_cancelamento) {
		this.motivo_cancelamento = motivo_cancelamento;
	}

	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

	public String getLote() {
		return lote;
	}

	public void setLote(String lote) {
		this.lote = lote;
	}

	public String getProtocolo_autorizacao() {
		return protocolo_autorizacao;
	}

	public void setProtocolo_autorizacao(String protocolo_autorizacao) {
		this.protocolo_autorizacao = protocolo_autorizacao;
	}

	public Date getData_autorizacao() {
		return data_autorizacao;
	}

	public void setData_autorizacao(Date data_autorizacao) {
		this.data_autorizacao = data_autorizacao;
	}

	public String getRecibo_autorizacao() {
		return recibo_autorizacao;
	}

	public void setRecibo_autorizacao(String recibo_autorizacao) {
		this.recibo_autorizacao = recibo_autorizacao;
	}

	public String getProtocolo_cancelamento() {
		return protocolo_cancelamento;
	}

	public void setProtocolo_cancelamento(String protocolo_cancelamento) {
		this.protocolo_cancelamento = protocolo_cancelamento;
	}

	public Integer getId_transportadora() {
		return id_transportadora;
	}

	public void setId_transportadora(Integer id_transportadora) {
		this.id_transportadora = id_transportadora;
	}

	public String getModalidade_frete() {
		return modalidade_frete;
	}

	public void setModalidade_frete(String modalidade_frete) {
		this.modalidade_frete = modalidade_frete;
	}

	public Integer getId_cfop() {
		return id_cfop;
	}

	public void setId_cfop(Integer id_cfop) {
		this.id_cfop = id_cfop;
	}

	public BigDecimal getFrete() {
		return frete;
	}

	public void setFrete(BigDecimal frete) {
		this.frete = frete;
	}

	public String getPlaca() {
		return placa;
	}

	public void setPlaca(String placa) {
		this.placa = placa;
	}

	public String getUf_frete() {
		return uf_frete;
	}

	public void setUf_frete(String uf_frete) {
		this.uf_frete = uf_frete;
	}

	public String getModelo() {
		return modelo;
	}

	public void setModelo(String modelo) {
		this.modelo = modelo;
	}

	public BigDecimal getTotal_pis() {
		return total_pis;
	}

	public void setTotal_pis(BigDecimal total_pis) {
		this.total_pis = total_pis;
	}

	public BigDecimal getTotal_cofins() {
		return total_cofins;
	}

	public void setTotal_cofins(BigDecimal total_cofins) {
		this.total_cofins = total_cofins;
	}

	public String getNum_pedido() {
		return num_pedido;
	}

	public void setNum_pedido(String num_pedido) {
		this.num_pedido = num_pedido;
	}

	public String getForma_pagamento() {
		return forma_pagamento;
	}

	public void setForma_pagamento(String forma_pagamento) {
		this.forma_pagamento = forma_pagamento;
	}

	public String getTipo_emissao() {
		return tipo_emissao;
	}

	public void setTipo_emissao(String tipo_emissao) {
		this.tipo_emissao = tipo_emissao;
	}

	public String getFinalidade() {
		return finalidade;
	}

	public void setFinalidade(String finalidade) {
		this.finalidade = finalidade;
	}

	public String getFone_cliente() {
		return fone_cliente;
	}

	public void setFone_cliente(String fone_cliente) {
		this.fone_cliente = fone_cliente;
	}

	public Date getDt_digitacao() {
		return dt_digitacao;
	}

	public void setDt_digitacao(Date dt_digitacao) {
		this.dt_digitacao = dt_digitacao;
	}

	public String getMotivo_contigencia() {
		return motivo_contigencia;
	}

	public void setMotivo_contigencia(String motivo_contigencia) {
		this.motivo_contigencia = motivo_contigencia;
	}

	public Date getData_contigencia() {
		return data_contigencia;
	}

	public void setData_contigencia(Date data_contigencia) {
		this.data_contigencia = data_contigencia;
	}

	public String getAmbiente() {
		return ambiente;
	}

	public void setAmbiente(String ambiente) {
		this.ambiente = ambiente;
	}

	public String getQr_code() {
		return qr_code;
	}

	public void setQr_code(String qr_code) {
		this.qr_code = qr_code;
	}

	/**
	 * Writes the sistema field, but getSistema ignores it: setSistema(false) followed by
	 * getSistema() still yields true.
	 */
	public void setSistema(Boolean sistema) {
		this.sistema = sistema;
	}

	/**
	 * Stores the text independently of motivo_cancelamento; setting one leaves the other
	 * unchanged.
	 */
	public void setRetorno_motivo_cancelamento(
			String retorno_motivo_cancelamento) {
		this.retorno_motivo_cancelamento = retorno_motivo_cancelamento;
	}

	public String getRetorno_motivo_cancelamento() {
		return retorno_motivo_cancelamento;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Changing status does not touch situacao, and the reverse also holds.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public BigDecimal getValor_fcp() {
		return valor_fcp;
	}

	public void setValor_fcp(BigDecimal valor_fcp) {
		this.valor_fcp = valor_fcp;
	}

	public BigDecimal getValor_fcp_st() {
		return valor_fcp_st;
	}

	public void setValor_fcp_st(BigDecimal valor_fcp_st) {
		this.valor_fcp_st = valor_fcp_st;
	}

	public BigDecimal getValor_fcp_st_ret() {
		return valor_fcp_st_ret;
	}

	public void setValor_fcp_st_ret(BigDecimal valor_fcp_st_ret) {
		this.valor_fcp_st_ret = valor_fcp_st_ret;
	}

	public BigDecimal getValor_icms_uf_remet() {
		return valor_icms_uf_remet;
	}

	public void setValor_icms_uf_remet(BigDecimal valor_icms_uf_remet) {
		this.valor_icms_uf_remet = valor_icms_uf_remet;
	}

	public BigDecimal getValor_icms_uf_dest() {
		return valor_icms_uf_dest;
	}

	public void setValor_icms_uf_dest(BigDecimal valor_icms_uf_dest) {
		this.valor_icms_uf_dest = valor_icms_uf_dest;
	}

	public BigDecimal getValor_total_tributos() {
		return valor_total_tributos;
	}

	/**
	 * Stores the total as given; changing any individual tax amount afterwards does not update it.
	 */
	public void setValor_total_tributos(BigDecimal valor_total_tributos) {
		this.valor_total_tributos = valor_total_tributos;
	}

}
