/*
 * Carries one print line. The short constructor fills the production fields and normalises the
 * secondary printer. The long one delegates to it before adding preco and total, so both paths
 * apply the same secondary-printer rule.
 */
package com.obdanix.pojo;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Linha de um pedido a imprimir na produção: produto, quantidade, impressora de destino e a
 * secundária, recado, a chave de agrupamento (subgrupo/família, ou 1) e, nos comprovantes de
 * balcão, preço e total.
 */
@Data
public class Pedido_Impressao {

    private String produto;
    private BigDecimal quantidade;
    private String destino;
    private String mensagem;
    private Integer subgrupo;
    private BigDecimal preco;
    private BigDecimal total;
    private String destinoSecundario;

    /**
     * preco and total stay null on this path; only the eight-argument constructor fills them.
     */
    public Pedido_Impressao(String produto, BigDecimal quantidade, String destino, String mensagem, Integer subgrupo, String destinoSecundario) {
        this.produto = produto;
        this.quantidade = quantidade;
        this.destino = destino;
        this.mensagem = mensagem;
        this.subgrupo = subgrupo;
        // Sem impressora secundária o item fica como "NAO IMPRIMIR", que é o que os chamadores testam.
        this.destinoSecundario = (destinoSecundario == null || destinoSecundario.isEmpty()) ? "NAO IMPRIMIR" : destinoSecundario;
    }

    public Pedido_Impressao(String produto, BigDecimal quantidade, String destino, String mensagem, Integer subgrupo, BigDecimal preco, BigDecimal total, String destinoSecundario) {
        // Must delegate first so that the secondary-printer default is applied before the prices
        // are set.
        this(produto, quantidade, destino, mensagem, subgrupo, destinoSecundario);
        this.preco = preco;
        this.total = total;
    }
}
