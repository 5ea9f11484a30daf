/*
 * Represents one printed invoice line: code, description, unit, unit price, quantity and gross
 * total. It is either set directly or read from an NF-e det element whose numeric fields are
 * strings. The itens method converts a whole det list in order, reusing the det-based constructor
 * for each entry.
 */
package com.obdanix.nfce;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class Item {

    private String codigo;
    private String descricao;
    private String unidadeComercial;
    private BigDecimal valorTotalBruto;
    private BigDecimal valorUnitario;
    
    private BigDecimal quantidadeComercial;

    public Item(String codigo, String descricao, String unidadeComercial, BigDecimal valorTotalBruto, BigDecimal valorUnitario, BigDecimal quantidadeComercial) {
        this.codigo = codigo;
        this.descricao = descricao;
        this.unidadeComercial = unidadeComercial;
        this.valorTotalBruto = valorTotalBruto;
        this.valorUnitario = valorUnitario;
        this.quantidadeComercial = quantidadeComercial;
    }
    
        /**
         * Leaves every field null. Because itens reads no instance state, an empty Item is enough
         * to call it.
         */
        public Item() {
    }
    public Item(TNFe.InfNFe.Det itns) {
        this.codigo = itns.getProd().getCProd();
        this.descricao = itns.getProd().getXProd();
        this.unidadeComercial = itns.getProd().getUCom();
        // The gross total is recomputed from qCom × vUnCom rather than read from the product
        // total. For example, 1.500 × 3.99 = 5.985 gives 5.98, since truncation drops the third
        // decimal.
        this.valorTotalBruto = new BigDecimal(itns.getProd().getQCom()).multiply(new BigDecimal(itns.getProd().getVUnCom())).setScale(2, RoundingMode.DOWN);
        this.valorUnitario = new BigDecimal(itns.getProd().getVUnCom());
        // When isInteiro accepts the quantity it is kept with no decimals; otherwise it is
        // truncated to three, so 1.2345 becomes 1.234.
        if(OUtils.isInteiro(new BigDecimal(itns.getProd().getQCom()))) {
            this.quantidadeComercial = new BigDecimal(itns.getProd().getQCom()).setScale(0,RoundingMode.DOWN);
        }else {
            this.quantidadeComercial = new BigDecimal(itns.getProd().getQCom()).setScale(3,RoundingMode.DOWN);
        }
    }

    /**
     * Returns a new list with one Item per det, in input order. An empty input gives an empty
     * list, and a null list throws NullPointerException.
     */
    public List<Item> itens(List<TNFe.InfNFe.Det> itns) {
        List<Item> ites = new ArrayList<>();

        for (TNFe.InfNFe.Det it : itns) {
                ites.add(new Item(it));
        }

        return ites;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getUnidadeComercial() {
        return unidadeComercial;
    }

    public void setUnidadeComercial(String unidadeComercial) {
        this.unidadeComercial = unidadeComercial;
    }

    public BigDecimal getValorTotalBruto() {
        return valorTotalBruto;
    }

    public void setValorTotalBruto(BigDecimal valorTotalBruto) {
        this.valorTotalBruto = valorTotalBruto;
    }

    public BigDecimal getValorUnitario() {
        return valorUnitario;
    }

    public void setValorUnitario(BigDecimal valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

    public BigDecimal getQuantidadeComercial() {
        return quantidadeComercial;
    }

    public void setQuantidadeComercial(BigDecimal quantidadeComercial) {
        this.quantidadeComercial = quantidadeComercial;
    }
    

}
