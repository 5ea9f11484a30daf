/*
 * Holds a product summary row made of a quantity, a description, a date and a total. Each
 * constructor fills a different subset of these fields and leaves the rest null. toString leaves
 * out the date.
 */
package com.obdanix.pojo;

import java.math.BigDecimal;
import java.util.Date;

public class ProdutoCount {
    private Integer qnt;
    private String descricao;
    private Date data;
    private BigDecimal total;


    /**
     * Builds a quantity-and-total row; data stays null.
     */
    public ProdutoCount(Integer qnt, String descricao, BigDecimal total) {
        this.qnt = qnt;
        this.descricao = descricao;
        this.total = total;
    }

    /**
     * Builds a dated row; qnt stays null, so callers must not unbox it.
     */
    public ProdutoCount(String descricao, Date data, BigDecimal total) {
        this.descricao = descricao;
        this.data = data;
        this.total = total;
    }

    /**
     * Builds a row with only a description and a total; qnt and data stay null.
     */
    public ProdutoCount(String descricao, BigDecimal total) {
        this.descricao = descricao;
        this.total = total;
    }

    public ProdutoCount() {
    }

    @Override
    public String toString() {
        return "ProdutoCount{" +
                "qnt=" + qnt +
                ", descricao=" + descricao +
                ", total=" + total +
                '}';
    }

    public Integer getQnt() {
        return qnt;
    }

    public void setQnt(Integer qnt) {
        this.qnt = qnt;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }
}
