package com.obdanix.ECF.model;

import java.math.BigDecimal;

/**
 * Plain holder for one PIS/COFINS row, scoped to a company by id_empresa. Fields come in entrada
 * and saida groups, each with an ST flag, a CST code and a rate for PIS and for COFINS. No field
 * is checked against another.
 */
public class Tributopiscofins {

    private Integer id_tributo_pis_cofins;
    private Integer id_empresa;
    /**
     * Boolean flags are wrappers and start null. Reading one into a primitive, or testing it in an
     * if without a null check, throws NullPointerException.
     */
    private Boolean pis_st_entrada;
    /**
     * CST codes are held as text, so leading zeros are kept as given.
     */
    private String cst_pis_entrada;
    /**
     * Accessor names repeat each field name verbatim, so aliquita_pis_entrada, aliquota_pist_saida
     * and confins_st_saida have getters and setters spelled the same way. A rename must update
     * field, getter and setter together.
     */
    private BigDecimal aliquita_pis_entrada;
    private Boolean cofins_st_entrada;
    private String cst_cofins_entrada;
    /**
     * Rates are stored as passed, with no scale or rounding applied. So 7.6 and 7.60 differ under
     * equals but match under compareTo.
     */
    private BigDecimal aliquota_cofins_entrada;
    private Boolean pis_st_saida;
    private String cst_pis_saida;
    private BigDecimal aliquota_pist_saida;
    private Boolean confins_st_saida;
    private String cst_cofins_saida;
    private BigDecimal aliquota_cofins_saida;
    private String descricao;
    /**
     * monofasico and inativo are independent of the entrada and saida flags above; nothing here
     * ties them together.
     */
    private Boolean monofasico;
    private Boolean inativo;

    /**
     * @return the id_tributo_pis_cofins
     */
    public Integer getId_tributo_pis_cofins() {
        return id_tributo_pis_cofins;
    }

    /**
     * @param id_tributo_pis_cofins the id_tributo_pis_cofins to set
     */
    public void setId_tributo_pis_cofins(Integer id_tributo_pis_cofins) {
        this.id_tributo_pis_cofins = id_tributo_pis_cofins;
    }

    /**
     * @return the id_empresa
     */
    public Integer getId_empresa() {
        return id_empresa;
    }

    /**
     * @param id_empresa the id_empresa to set
     */
    public void setId_empresa(Integer id_empresa) {
        this.id_empresa = id_empresa;
    }

    /**
     * @return the pis_st_entrada
     */
    public Boolean getPis_st_entrada() {
        return pis_st_entrada;
    }

    /**
     * @param pis_st_entrada the pis_st_entrada to set
     */
    public void setPis_st_entrada(Boolean pis_st_entrada) {
        this.pis_st_entrada = pis_st_entrada;
    }

    /**
     * @return the cst_pis_entrada
     */
    public String getCst_pis_entrada() {
        return cst_pis_entrada;
    }

    /**
     * @param cst_pis_entrada the cst_pis_entrada to set
     */
    public void setCst_pis_entrada(String cst_pis_entrada) {
        this.cst_pis_entrada = cst_pis_entrada;
    }

    /**
     * @return the aliquita_pis_entrada
     */
    public BigDecimal getAliquita_pis_entrada() {
        return aliquita_pis_entrada;
    }

    /**
     * @param aliquita_pis_entrada the aliquita_pis_entrada to set
     */
    public void setAliquita_pis_entrada(BigDecimal aliquita_pis_entrada) {
        this.aliquita_pis_entrada = aliquita_pis_entrada;
    }

    /**
     * @return the cofins_st_entrada
     */
    public Boolean getCofins_st_entrada() {
        return cofins_st_entrada;
    }

    /**
     * @param cofins_st_entrada the cofins_st_entrada to set
     */
    public void setCofins_st_entrada(Boolean cofins_st_entrada) {
        this.cofins_st_entrada = cofins_st_entrada;
    }

    /**
     * @return the cst_cofins_entrada
     */
    public String getCst_cofins_entrada() {
        return cst_cofins_entrada;
    }

    /**
     * @param cst_cofins_entrada the cst_cofins_entrada to set
     */
    public void setCst_cofins_entrada(String cst_cofins_entrada) {
        this.cst_cofins_entrada = cst_cofins_entrada;
    }

    /**
     * @return the aliquota_cofins_entrada
     */
    public BigDecimal getAliquota_cofins_entrada() {
        return aliquota_cofins_entrada;
    }

    /**
     * @param aliquota_cofins_entrada the aliquota_cofins_entrada to set
     */
    public void setAliquota_cofins_entrada(BigDecimal aliquota_cofins_entrada) {
        this.aliquota_cofins_entrada = aliquota_cofins_entrada;
    }

    /**
     * @return the pis_st_saida
     */
    public Boolean getPis_st_saida() {
        return pis_st_saida;
    }

    /**
     * @param pis_st_saida the pis_st_saida to set
     */
    public void setPis_st_saida(Boolean pis_st_saida) {
        this.pis_st_saida = pis_st_saida;
    }

    /**
     * @return the cst_pis_saida
     */
    public String getCst_pis_saida() {
        return cst_pis_saida;
    }

    /**
     * @param cst_pis_saida the cst_pis_saida to set
     */
    public void setCst_pis_saida(String cst_pis_saida) {
        this.cst_pis_saida = cst_pis_saida;
    }

    /**
     * @return the aliquota_pist_saida
     */
    public BigDecimal getAliquota_pist_saida() {
        return aliquota_pist_saida;
    }

    /**
     * @param aliquota_pist_saida the aliquota_pist_saida to set
     */
    public void setAliquota_pist_saida(BigDecimal aliquota_pist_saida) {
        this.aliquota_pist_saida = aliquota_pist_saida;
    }

    /**
     * @return the confins_st_saida
     */
    public Boolean getConfins_st_saida() {
        return confins_st_saida;
    }

    /**
     * @param confins_st_saida the confins_st_saida to set
     */
    public void setConfins_st_saida(Boolean confins_st_saida) {
        this.confins_st_saida = confins_st_saida;
    }

    /**
     * @return the cst_cofins_saida
     */
    public String getCst_cofins_saida() {
        return cst_cofins_saida;
    }

    /**
     * @param cst_cofins_saida the cst_cofins_saida to set
     */
    public void setCst_cofins_saida(String cst_cofins_saida) {
        this.cst_cofins_saida = cst_cofins_saida;
    }

    /**
     * @return the aliquota_cofins_saida
     */
    public BigDecimal getAliquota_cofins_saida() {
        return aliquota_cofins_saida;
    }

    /**
     * @param aliquota_cofins_saida the aliquota_cofins_saida to set
     */
    public void setAliquota_cofins_saida(BigDecimal aliquota_cofins_saida) {
        this.aliquota_cofins_saida = aliquota_cofins_saida;
    }

    /**
     * @return the descricao
     */
    public String getDescricao() {
        return descricao;
    }

    /**
     * @param descricao the descricao to set
     */
    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    /**
     * @return the monofasico
     */
    public Boolean getMonofasico() {
        return monofasico;
    }

    /**
     * @param monofasico the monofasico to set
     */
    public void setMonofasico(Boolean monofasico) {
        this.monofasico = monofasico;
    }

    /**
     * @return the inativo
     */
    public Boolean getInativo() {
        return inativo;
    }

    /**
     * @param inativo the inativo to set
     */
    public void setInativo(Boolean inativo) {
        this.inativo = inativo;
    }

}
