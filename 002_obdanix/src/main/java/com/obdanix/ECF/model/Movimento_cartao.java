/*
 * Holds a Movimento_cartao record. The no-argument constructor leaves every field null, to be
 * filled later through the setters. The seven-argument constructor builds an entry with situacao
 * "Aberto" and conciliado false from an Administradora, a Bandeira, an Administradora_tipo, an
 * Administradora_bandeira and a Pedido_recebimento. It copies the rate from the
 * Administradora_bandeira and derives the due date and the fee amount from it and getPrazo.
 * Everything else is getters and setters with no checks, so values set afterwards can drift from
 * the derived ones.
 */
package com.obdanix.ECF.model;

import com.obdanix.ECF.Util.OUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class Movimento_cartao {

	/**
	 * Leaves every field null, including conciliado and valor_recebido, which the other
	 * constructor sets to false and zero.
	 */
	public Movimento_cartao() {
		super();
	}

	/**
	 * Every argument except parametro is dereferenced. A null argument, a null getTaxa or
	 * getId_pedido result, or a null valor therefore throws NullPointerException before the object
	 * is complete.
	 */
	public Movimento_cartao(Administradora administradora, Bandeira bandeira,
			Administradora_tipo adminTipo,
			Administradora_bandeira administradora_bandeira, BigDecimal valor,
			Parametro parametro, Pedido_recebimento pedido_recebimento) {
		super();
		this.conciliado = false;
		this.taxa = administradora_bandeira.getTaxa();
		// dt_lancamento and the base of dt_vencimento come from two separate new Date() calls, so
		// both hold the current moment but may differ by a few milliseconds.
		this.dt_lancamento = new Date();
		// dt_vencimento is whatever OUtils.addDia returns for the current date and getPrazo(); the
		// prazo itself is not kept on this object.
		this.dt_vencimento = OUtils.addDia(new Date(),
				administradora_bandeira.getPrazo());
		this.valor = valor;
		// Fee amount is valor × taxa / 100, kept to two decimals with RoundingMode.DOWN, which
		// drops extra digits toward zero. For example, valor 150.00 and taxa 2.99 give 448.5000 /
		// 100 = 4.485, stored as 4.48.
		this.valor_taxa = this.valor.multiply(administradora_bandeira.getTaxa())
				.divide(new BigDecimal(100), 2, RoundingMode.DOWN);
		// documento is the decimal text of the order id, so id 1234 becomes "1234" and duplicates
		// id_pedido as a String.
		this.documento = pedido_recebimento.getId_pedido().toString();
		// New entries start with nothing received; no method in this class later updates situacao,
		// valor_recebido and conciliado together.
		this.situacao = "Aberto";
		this.tipo = adminTipo.getTipo();
		this.valor_recebido = BigDecimal.ZERO;
		this.id_administradora = administradora.getId_administradora();
		this.id_bandeira = bandeira.getId_bandeira();
		this.id_pedido = pedido_recebimento.getId_pedido();
		this.id_pedido_recebimento = pedido_recebimento
				.getId_pedido_recebimento();
	}

	/**
	 * The seven-argument constructor leaves nine fields null: id_movimento_cartao, iof, lote,
	 * tarifa, taxa_antecipacao, dt_recebimento, valor_taxa_antecipacao, id_adiantamento and
	 * id_contas_receber.
	 */
	private Integer id_movimento_cartao;
	private BigDecimal valor_taxa;
	private Boolean conciliado;
	private Date dt_lancamento;
	private Date dt_vencimento;
	private BigDecimal iof;
	private String lote;
	private String situacao;
	private BigDecimal tarifa;
	private BigDecimal taxa;
	private BigDecimal taxa_antecipacao;
	private String tipo;
	private BigDecimal valor;
	private BigDecimal valor_recebido;
	private String documento;
	private Date dt_recebimento;
	private BigDecimal valor_taxa_antecipacao;
	private Integer id_adiantamento;
	private Integer id_administradora;
	private Integer id_bandeira;
	private Integer id_pedido;
	private Integer id_pedido_recebimento;
	private Integer id_contas_receber;

	public Integer getId_movimento_cartao() {
		return id_movimento_cartao;
	}

	public void setId_movimento_cartao(Integer id_movimento_cartao) {
		this.id_movimento_cartao = id_movimento_cartao;
	}

	public BigDecimal getValor_taxa() {
		return valor_taxa;
	}

	public void setValor_taxa(BigDecimal valor_taxa) {
		this.valor_taxa = valor_taxa;
	}

	public Boolean getConciliado() {
		return conciliado;
	}

	public void setConciliado(Boolean conciliado) {
		this.conciliado = conciliado;
	}

	public Date getDt_lancamento() {
		return dt_lancamento;
	}

	public void setDt_lancamento(Date dt_lancamento) {
		this.dt_lancamento = dt_lancamento;
	}

	public Date getDt_vencimento() {
		return dt_vencimento;
	}

	public void setDt_vencimento(Date dt_vencimento) {
		this.dt_vencimento = dt_vencimento;
	}

	public BigDecimal getIof() {
		return iof;
	}

	public void setIof(BigDecimal iof) {
		this.iof = iof;
	}

	public String getLote() {
		return lote;
	}

	public void setLote(String lote) {
		this.lote = lote;
	}

	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

	public BigDecimal getTarifa() {
		return tarifa;
	}

	public void setTarifa(BigDecimal tarifa) {
		this.tarifa = tarifa;
	}

	public BigDecimal getTaxa() {
		return taxa;
	}

	/**
	 * Replaces the rate only; valor_taxa keeps the amount computed from the old rate until
	 * setValor_taxa is called.
	 */
	public void setTaxa(BigDecimal taxa) {
		this.taxa = taxa;
	}

	public BigDecimal getTaxa_antecipacao() {
		return taxa_antecipacao;
	}

	public void setTaxa_antecipacao(BigDecimal taxa_antecipacao) {
		this.taxa_antecipacao = taxa_antecipacao;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public BigDecimal getValor() {
		return valor;
	}

	/**
	 * Replaces the amount only; valor_taxa still reflects the previous valor, e.g. 4.48 stays
	 * after valor changes from 150.00 to 200.00.
	 */
	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public BigDecimal getValor_recebido() {
		return valor_recebido;
	}

	public void setValor_recebido(BigDecimal valor_recebido) {
		this.valor_recebido = valor_recebido;
	}

	public String getDocumento() {
		return documento;
	}

	public void setDocumento(String documento) {
		this.documento = documento;
	}

	public Date getDt_recebimento() {
		return dt_recebimento;
	}

	public void setDt_recebimento(Date dt_recebimento) {
		this.dt_recebimento = dt_recebimento;
	}

	public BigDecimal getValor_taxa_antecipacao() {
		return valor_taxa_antecipacao;
	}

	public void setValor_taxa_antecipacao(BigDecimal valor_taxa_antecipacao) {
		this.valor_taxa_antecipacao = valor_taxa_antecipacao;
	}

	public Integer getId_adiantamento() {
		return id_adiantamento;
	}

	public void setId_adiantamento(Integer id_adiantamento) {
		this.id_adiantamento = id_adiantamento;
	}

	public Integer getId_administradora() {
		return id_administradora;
	}

	public void setId_administradora(Integer id_administradora) {
		this.id_administradora = id_administradora;
	}

	public Integer getId_bandeira() {
		return id_bandeira;
	}

	public void setId_bandeira(Integer id_bandeira) {
		this.id_bandeira = id_bandeira;
	}

	public Integer getId_pedido() {
		return id_pedido;
	}

	public void setId_pedido(Integer id_pedido) {
		this.id_pedido = id_pedido;
	}

	public Integer getId_pedido_recebimento() {
		return id_pedido_recebimento;
	}

	public void setId_pedido_recebimento(Integer id_pedido_recebimento) {
		this.id_pedido_recebimento = id_pedido_recebimento;
	}

	public Integer getId_contas_receber() {
		return id_contas_receber;
	}

	public void setId_contas_receber(Integer id_contas_receber) {
		this.id_contas_receber = id_contas_receber;
	}

}
