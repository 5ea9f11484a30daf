package com.obdanix.ECF.model;

import java.math.BigDecimal;

/**
 * Plain holder for one tax row tied to a company by id_empresa. Every field is a wrapper or
 * reference type, so each starts as null and stays null until its setter runs. Nothing here checks
 * or defaults a value.
 */
public class Tributo {
    
    /**
     * id_tributo stays null for a row not yet given an id, because no setter here assigns one.
     */
    private Integer id_tributo;
    private Integer id_empresa;
    private String descricao;
    /**
     * This is a Boolean, not a boolean. A null here throws NullPointerException when unboxed into
     * a primitive or tested directly in an if, so check for null when a row may not have it set.
     */
    private Boolean inativo;
    /**
     * The getter and setter repeat this field name verbatim, so renaming it means renaming all
     * three together.
     */
    private String situaco_tributaria;
    private Integer id_cst;
    /**
     * The four CFOP ids cover each pairing of entrada or saida with dentro or fora uf. They are
     * independent, so setting one leaves the other three as they were.
     */
    private Integer id_cfop_entrada_dentro_uf;   
    private Integer id_cfop_entrada_fora_uf;  
    private Integer id_cfop_saida_fora_uf;     
    private Integer id_cfop_saida_dentro_uf;
    /**
     * BigDecimal values are stored exactly as passed, with no scale or rounding applied. So 5 and
     * 5.00 stay distinct under equals, though compareTo treats them as equal.
     */
    private BigDecimal lucro_st_entrada_percentual;
    private BigDecimal aliquota_icms_ecf;
    /**
     * cst_ipi is kept as text rather than a number, so any leading zeros in a code survive.
     */
    private String cst_ipi;

    /**
     * @return the id_tributo
     */
    public Integer getId_tributo() {
        return id_tributo;
    }

    /**
     * @param id_tributo the id_tributo to set
     */
    public void setId_tributo(Integer id_tributo) {
        this.id_tributo = id_tributo;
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

    /**
     * @return the situaco_tributaria
     */
    public String getSituaco_tributaria() {
        return situaco_tributaria;
    }

    /**
     * @param situaco_tributaria the situaco_tributaria to set
     */
    public void setSituaco_tributaria(String situaco_tributaria) {
        this.situaco_tributaria = situaco_tributaria;
    }

    /**
     * @return the id_cst
     */
    public Integer getId_cst() {
        return id_cst;
    }

    /**
     * @param id_cst the id_cst to set
     */
    public void setId_cst(Integer id_cst) {
        this.id_cst = id_cst;
    }

    /**
     * @return the id_cfop_entrada_dentro_uf
     */
    public Integer getId_cfop_entrada_dentro_uf() {
        return id_cfop_entrada_dentro_uf;
    }

    /**
     * @param id_cfop_entrada_dentro_uf the id_cfop_entrada_dentro_uf to set
     */
    public void setId_cfop_entrada_dentro_uf(Integer id_cfop_entrada_dentro_uf) {
        this.id_cfop_entrada_dentro_uf = id_cfop_entrada_dentro_uf;
    }

    /**
     * @return the id_cfop_entrada_fora_uf
     */
    public Integer getId_cfop_entrada_fora_uf() {
        return id_cfop_entrada_fora_uf;
    }

    /**
     * @param id_cfop_entrada_fora_uf the id_cfop_entrada_fora_uf to set
     */
    public void setId_cfop_entrada_fora_uf(Integer id_cfop_entrada_fora_uf) {
        this.id_cfop_entrada_fora_uf = id_cfop_entrada_fora_uf;
    }

    /**
     * @return the id_cfop_saida_fora_uf
     */
    public Integer getId_cfop_saida_fora_uf() {
        return id_cfop_saida_fora_uf;
    }

    /**
     * @param id_cfop_saida_fora_uf the id_cfop_saida_fora_uf to set
     */
    public void setId_cfop_saida_fora_uf(Integer id_cfop_saida_fora_uf) {
        this.id_cfop_saida_fora_uf = id_cfop_saida_fora_uf;
    }

    /**
     * @return the id_cfop_saida_dentro_uf
     */
    public Integer getId_cfop_saida_dentro_uf() {
        return id_cfop_saida_dentro_uf;
    }

    /**
     * @param id_cfop_saida_dentro_uf the id_cfop_saida_dentro_uf to set
     */
    public void setId_cfop_saida_dentro_uf(Integer id_cfop_saida_dentro_uf) {
        this.id_cfop_saida_dentro_uf = id_cfop_saida_dentro_uf;
    }

    /**
     * @return the lucro_st_entrada_percentual
     */
    public BigDecimal getLucro_st_entrada_percentual() {
        return lucro_st_entrada_percentual;
    }

    /**
     * @param lucro_st_entrada_percentual the lucro_st_entrada_percentual to set
     */
    public void setLucro_st_entrada_percentual(BigDecimal lucro_st_entrada_percentual) {
        this.lucro_st_entrada_percentual = lucro_st_entrada_percentual;
    }

    /**
     * @return the aliquota_icms_ecf
     */
    public BigDecimal getAliquota_icms_ecf() {
        return aliquota_icms_ecf;
    }

    /**
     * @param aliquota_icms_ecf the aliquota_icms_ecf to set
     */
    public void setAliquota_icms_ecf(BigDecimal aliquota_icms_ecf) {
        this.aliquota_icms_ecf = aliquota_icms_ecf;
    }

    /**
     * @return the cst_ipi
     */
    public String getCst_ipi() {
        return cst_ipi;
    }

    /**
     * @param cst_ipi the cst_ipi to set
     */
    public void setCst_ipi(String cst_ipi) {
        this.cst_ipi = cst_ipi;
    }
    
    
}
