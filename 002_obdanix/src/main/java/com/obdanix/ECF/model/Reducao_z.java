/*
 * Lombok data holder for one Reducao_z row of counters and totals, plus its Totalizador list kept
 * in memory. The long constructor fills every stored field except id_reducao_z, coo_inicial and
 * coo_final. The copying constructor delegates to it with the session's company, user and device,
 * then adds what it cannot pass through.
 */
package com.obdanix.ECF.model;

import com.obdanix.ECF.anotacoes.NoGenerateSQL;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Reducao_z {

	private Integer id_reducao_z;
	private String coo_inicial;
	private String coo_final;
	private String cro;
	private String crz;
	private String crz_restantes;
	private String coo;
	private String gnf;
	private String ccf;
	private String cfc;
	private Date dt_movimento;
	private BigDecimal grande_total;
	private BigDecimal grande_total_inicial;
	private BigDecimal venda_bruta;
	private Date dt_emissao;
	private Date hr_emissa;
	private Integer id_ecf;
	private Integer id_empresa;
	private Integer id_usuario;

	@NoGenerateSQL
	private List<Totalizador> totalizadores = new ArrayList<>();

	public Reducao_z(Integer id_empresa, Integer id_ecf, Integer id_usuario, String gnf, String cfc, String crz,
			String coo, String cro, String ccf, Date dt_movimento, Date dt_emissao, Date hr_emissa,
			BigDecimal venda_bruta, BigDecimal grande_total_inicial, BigDecimal grande_total, Integer crz_restantes) {
		this.id_empresa = id_empresa;
		this.id_ecf = id_ecf;
		this.id_usuario = id_usuario;
		this.gnf = gnf;
		this.cfc = cfc;
		this.crz = crz;
		this.coo = coo;
		this.cro = cro;
		this.ccf = ccf;
		this.dt_movimento = dt_movimento;
		this.dt_emissao = dt_emissao;
		this.hr_emissa = hr_emissa;
		this.venda_bruta = venda_bruta;
		this.grande_total_inicial = grande_total_inicial;
		this.grande_total = grande_total;
		// crz_restantes arrives as an Integer and is stored as text: 12 becomes "12", and null
		// becomes the text "null", since String.valueOf(Object) is the overload chosen for an
		// Integer argument.
		this.crz_restantes = String.valueOf(crz_restantes);
	}

	/**
	 * The counters and totals read from the printer, tied to the company, user and printer of the
	 * session; emitted now.
	 */
	public Reducao_z(Reducao_z dados, Empresa empresa, Usuario usuario, Identificacao_ecf identificacao_ecf) {
		// empresa, usuario and identificacao_ecf must be non-null. dt_emissao and hr_emissa each
		// get the current time from separate new Date calls.
		this(empresa.getId_empresa(), identificacao_ecf.getId_identificacao_ecf(), usuario.getId_usuario(),
				dados.getGnf(), dados.getCfc(), dados.getCrz(), dados.getCoo(), dados.getCro(), dados.getCcf(),
				dados.getDt_movimento(), new Date(), new Date(), dados.getVenda_bruta(),
				dados.getGrande_total_inicial(), dados.getGrande_total(), null);
		// Replaces the "null" text made by the delegated call with dados's own string, which may
		// itself be null.
		this.crz_restantes = dados.getCrz_restantes();
		this.coo_inicial = dados.getCoo_inicial();
		this.coo_final = dados.getCoo_final();
		// Assigns dados's list itself, so both objects share one list.
		this.totalizadores = dados.getTotalizadores();
	}
}
