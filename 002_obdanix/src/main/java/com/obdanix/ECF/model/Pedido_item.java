/*
 * Lombok data holder for one order line. It has constructors that build a new line from a Produto,
 * and a merge that folds a list of lines into the view shown on the bill. The constructors copy
 * description, price, evento and the nullable Produto flags, compute total as price times
 * quantity, and stamp the current date. ItensMontagensRegistradosCancelados uses mesmoGrupo to
 * match lines, copia to start each group, and zeroSeNulo so that null amounts count as zero.
 */
package com.obdanix.ECF.model;

import com.obdanix.ECF.anotacoes.NoGenerateSQL;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Linha de um pedido. Um item nasce com situacao "Pedido" (ainda não registrado). Cancelamentos e
 * transferências são gravados como novas linhas de quantidade e total negativos ("Cancelado",
 * "Transferido"); a linha de origem acumula quantidade_cancelada / qnt_transferida.
 */
@Data
@NoArgsConstructor
public class Pedido_item {

    private Integer id_pedido_item;
    private Integer id_pedido;
    private Integer id_produto;
    private Integer id_usuario;
    private Integer id_setor;
    private String produto;
    private String nome_produto;
    private BigDecimal quantidade;
    private BigDecimal quantidade_cancelada = BigDecimal.ZERO;
    private BigDecimal qnt_transferida = BigDecimal.ZERO;
    private BigDecimal preco;
    private BigDecimal total;
    private BigDecimal custo;
    private BigDecimal custo_total;
    /**
     * These amounts start at zero, and the merge adds into them on the group copy.
     */
    private BigDecimal desconto_unitario = BigDecimal.ZERO;
    private BigDecimal acrescimo_unitario = BigDecimal.ZERO;
    private BigDecimal taxa_servico_valor = BigDecimal.ZERO;
    private Boolean incide_taxa_servico = false;
    private Boolean item_promocional = false;
    private Boolean balanca = false;
    private Boolean transferido = false;
    private Boolean alterado = false;
    private Boolean baixado = false;
    private String situacao;
    private String evento;
    /**
     * Defaults to the empty string, so two items never given a message compare equal in
     * mesmoGrupo.
     */
    private String mensagem = "";
    private String observacao;
    private String sabores_pizza;
    private String hash;
    private String ip_registro;
    private String garcon;
    private String solicitante;
    private String responsavel_cancelamento;
    private String motivo_cancelamento;
    private String transferencia_origem;
    private String transferencia_destino;
    private String agrupador;
    private String reduzido_gc;
    private String reduzido_gs;
    private Integer cancelamento_origem;
    private Integer cancelamento_destino;
    private Date dt_pedido;
    private Date dt_vencimento;

    /**
     * Produto de onde o item foi criado, para exibição (foto, descrição).
     */
    @NoGenerateSQL
    private Produto modelProduto;

    /**
     * Preço unitário quando o item é promocional; zero nos demais.
     */
    public BigDecimal getPrecoPromocional() {
        // Example: promotional with preco 12.50 gives 12.50. Promotional with null preco gives 0.
        // A null or false item_promocional gives 0 whatever the price.
        return Boolean.TRUE.equals(item_promocional) ? zeroSeNulo(preco) : BigDecimal.ZERO;
    }

    /**
     * Total da linha somado à taxa de serviço do item.
     */
    public BigDecimal getTotalComTaxa() {
        // Nulls count as zero: total 30.00 and taxa 3.00 give 33.00, and a null total with taxa
        // 3.00 gives 3.00.
        return zeroSeNulo(total).add(zeroSeNulo(taxa_servico_valor));
    }

    /**
     * Item novo (situacao "Pedido") do produto, lançado pelo usuário informado, com o preço de
     * venda do produto.
     */
    public Pedido_item(Produto produto, BigDecimal quantidade, Usuario usuario) {
        // produto must be non-null, and so must its preco, because total multiplies it below.
        this.modelProduto = produto;
        this.id_produto = produto.getId_produto();
        this.produto = produto.getDescricao();
        this.preco = produto.getPreco();
        this.quantidade = quantidade;
        // Example: preco 8.50 and quantidade 2 give total 17.00; the scale is the sum of both
        // scales, as BigDecimal.multiply defines.
        this.total = this.preco.multiply(quantidade);
        this.evento = produto.getEvento();
        // The Produto flags are Boolean and may be null; a null keeps this field's false default
        // instead of storing null.
        if (produto.getBalanca() != null) {
            this.balanca = produto.getBalanca();
        }
        if (produto.getIncide_taxa_servico() != null) {
            this.incide_taxa_servico = produto.getIncide_taxa_servico();
        }
        if (produto.getPromocional() != null) {
            this.item_promocional = produto.getPromocional();
        }
        // Every item built here starts as "Pedido", which the merge keeps apart from registered
        // lines.
        this.situacao = "Pedido";
        this.dt_pedido = new Date();
        // Without a usuario, id_usuario and garcon stay null.
        if (usuario != null) {
            this.id_usuario = usuario.getId_usuario();
            this.garcon = usuario.getNome();
        }
    }

    /**
     * Item novo do pedido informado; sem pedido, vale o pedido corrente da mesa.
     */
    public Pedido_item(Produto produto, BigDecimal quantidade, Mesa mesa, Usuario garcon, Integer id_pedido) {
        this(produto, quantidade, garcon);
        // An explicit id_pedido wins. Only when it is null is the mesa's pedido_corrente used, and
        // that may itself be null. With both null, the item has no pedido.
        this.id_pedido = (id_pedido == null && mesa != null) ? mesa.getPedido_corrente() : id_pedido;
    }

    public Pedido_item(Integer id_produto, BigDecimal quantidade, Mesa mesa, Usuario garcon, Integer id_pedido, Produto produto) {
        this(produto, quantidade, mesa, garcon, id_pedido);
        // Overwrites the id taken from produto, so the line can carry a product id other than
        // modelProduto's; produto itself must still be non-null for the delegated constructors.
        this.id_produto = id_produto;
    }

    /**
     * Junta as linhas de um pedido como ficam na conta: as linhas de cancelamento e de
     * transferência (negativas) abatem as registradas do mesmo produto e preço; pizzas, montagens
     * e itens de balança só se juntam com a mesma mensagem (composição). Itens ainda não
     * registrados ("Pedido") ficam à parte. Cada grupo é um novo item, cópia da primeira linha,
     * com quantidade, total, taxa de serviço, desconto e acréscimo somados; grupos que zeram
     * saem da lista. As linhas recebidas não são alteradas.
     */
    public List<Pedido_item> ItensMontagensRegistradosCancelados(List<Pedido_item> itens) {
        // Groups keep the order in which their first line appears. Each line is matched by a
        // linear scan over the groups built so far.
        List<Pedido_item> saida = new ArrayList<>();
        for (Pedido_item item : itens) {
            // Any situacao other than "Pedido", including null, "Cancelado" and "Transferido",
            // goes to the "Registrado" bucket. That is how negative cancellation lines meet the
            // positive line they cancel.
            String situacaoGrupo = "Pedido".equals(item.getSituacao()) ? "Pedido" : "Registrado";
            Pedido_item grupo = null;
            for (Pedido_item g : saida) {
                // A group's situacao is always set when the group is created, so this equals call
                // never sees null.
                if (g.getSituacao().equals(situacaoGrupo) && mesmoGrupo(g, item)) {
                    grupo = g;
                    break;
                }
            }
            if (grupo == null) {
                // The first line of a group supplies its ids, texts and flags, and later lines
                // only add amounts. So if a cancellation line comes first, its id_pedido_item
                // stands for the group.
                grupo = copia(item);
                grupo.setSituacao(situacaoGrupo);
                saida.add(grupo);
            } else {
                // Example: a registered line with quantidade 3 and total 30.00, plus a "Cancelado"
                // line with -1 and -10.00 for the same product and price, become one line with 2
                // and 20.00.
                grupo.setQuantidade(grupo.getQuantidade().add(zeroSeNulo(item.getQuantidade())));
                grupo.setTotal(grupo.getTotal().add(zeroSeNulo(item.getTotal())));
                grupo.setTaxa_servico_valor(grupo.getTaxa_servico_valor().add(zeroSeNulo(item.getTaxa_servico_valor())));
                grupo.setDesconto_unitario(grupo.getDesconto_unitario().add(zeroSeNulo(item.getDesconto_unitario())));
                grupo.setAcrescimo_unitario(grupo.getAcrescimo_unitario().add(zeroSeNulo(item.getAcrescimo_unitario())));
            }
        }
        // Only quantidade decides removal: a further cancellation of -2 brings the example to 0
        // and the group goes, whatever its total. Null quantities count as 0, so a group made only
        // of such lines also goes.
        saida.removeIf(g -> g.getQuantidade().signum() == 0);
        return saida;
    }

    private static boolean mesmoGrupo(Pedido_item a, Pedido_item b) {
        // Objects.equals lets two null product ids match.
        if (!Objects.equals(a.getId_produto(), b.getId_produto())) {
            return false;
        }
        // Prices match by compareTo, so 10.0 and 10.00 are equal. Two null prices match through
        // the reference test, and one null with one non-null never match.
        if (a.getPreco() == null || b.getPreco() == null ? a.getPreco() != b.getPreco() : a.getPreco().compareTo(b.getPreco()) != 0) {
            return false;
        }
        // Only the incoming line b decides whether the message must match; for a Pizza, Montagem
        // or balança line, the mensagem text must be equal, so differently composed items stay
        // separate.
        boolean composto = "Pizza".equals(b.getEvento()) || "Montagem".equals(b.getEvento()) || Boolean.TRUE.equals(b.getBalanca());
        return !composto || Objects.equals(a.getMensagem(), b.getMensagem());
    }

    /**
     * Not copied: situacao, quantidade_cancelada, qnt_transferida, the transfer and cancellation
     * fields, custo_total and dt_vencimento; they keep the no-argument defaults. Amount fields are
     * made non-null here so the merge can add to them directly.
     */
    private static Pedido_item copia(Pedido_item i) {
        Pedido_item c = new Pedido_item();
        c.setId_pedido_item(i.getId_pedido_item());
        c.setId_pedido(i.getId_pedido());
        c.setId_produto(i.getId_produto());
        c.setId_usuario(i.getId_usuario());
        c.setId_setor(i.getId_setor());
        c.setProduto(i.getProduto());
        c.setNome_produto(i.getNome_produto());
        c.setQuantidade(zeroSeNulo(i.getQuantidade()));
        c.setPreco(i.getPreco());
        c.setTotal(zeroSeNulo(i.getTotal()));
        c.setCusto(i.getCusto());
        c.setDesconto_unitario(zeroSeNulo(i.getDesconto_unitario()));
        c.setAcrescimo_unitario(zeroSeNulo(i.getAcrescimo_unitario()));
        c.setTaxa_servico_valor(zeroSeNulo(i.getTaxa_servico_valor()));
        c.setIncide_taxa_servico(i.getIncide_taxa_servico());
        c.setItem_promocional(i.getItem_promocional());
        c.setBalanca(i.getBalanca());
        c.setEvento(i.getEvento());
        c.setMensagem(i.getMensagem());
        c.setObservacao(i.getObservacao());
        c.setSabores_pizza(i.getSabores_pizza());
        c.setHash(i.getHash());
        c.setGarcon(i.getGarcon());
        c.setDt_pedido(i.getDt_pedido());
        c.setModelProduto(i.getModelProduto());
        return c;
    }

    private static BigDecimal zeroSeNulo(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
