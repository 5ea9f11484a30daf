/*
 * Holds one card-payment record, built either empty or from an approved response. Lombok's @Data
 * supplies the accessors, equals, hashCode and toString.
 */
package com.obdanix.ECF.model;

import com.rallato.cappta.RetornoAprovado;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class Transacao_tef {

	private Integer id_transacao_tef;
	private String comprovante_completo;
	private String comprovante_reduzido;
	private String comprovante_loja;
	private String adiquirente;
	private String bandeira;
	private String nsu_tef;
	private String nsu_tef_tef;
	private String numero_autorizacao;
	private String numero_cartao;
	private String numero_controle;
	private Date data_autorizacao;
	private Integer id_bandeira_cartao;
	private Date data_cancelamento;
	private Boolean cancelado;
	private Integer id_empresa;
	private Integer id_pedido;
	private Integer id_bandeira;
	private Integer id_administradora;
	private Integer id_administradora_tipo;
	private Integer id_administradora_bandeira;
	private BigDecimal valor;
	
	/**
	 * Writing the other constructor removes Java's implicit no-argument one, so this keeps `new
	 * Transacao_tef()` available.
	 */
	public Transacao_tef(){
		
	}
	
	/**
	 * Only receipt, card and authorization fields are copied. The company, order, administrator
	 * and brand ids, the value and the cancellation date stay null for the caller to set.
	 */
	public Transacao_tef(RetornoAprovado rep) {

		this.comprovante_completo = rep.getComprovanteClienteCompleto();
		this.comprovante_reduzido = rep.getComprovanteReduzido();
		this.comprovante_loja = rep.getComprovanteLojaCompleto();
		this.adiquirente = rep.getAdiquirente();
		this.bandeira = rep.getBandeira();
		this.nsu_tef = rep.getNsu();
		// The value from getNsuTEF must be non-null here, or the toString call throws.
		this.nsu_tef_tef = rep.getNsuTEF().toString();
		this.numero_autorizacao = rep.getNumAutorizacao();
		this.numero_cartao = rep.getNumeroCartao();
		this.numero_controle = rep.getNumeroControle();
		this.data_autorizacao = rep.getDataAutorizacao();
		this.id_bandeira_cartao = rep.getIdBandeiraCartao();
		// Set to false so a new approved record starts as not cancelled instead of null.
		this.cancelado = false;
		
	}
	
}
