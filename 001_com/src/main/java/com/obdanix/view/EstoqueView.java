/*
 * Records stock movements for products and keeps each product's running stock in step. Each
 * operation builds an `Estoque_produto` history row with the quantity moved and the resulting
 * balance, inserts it, and then applies the same change to the `Produto` and merges it.
 * `estornarEstoque` returns an order item's quantity to stock as an entry ("E"). `BaixarEstoque`
 * takes a quantity out as an exit ("S"). Both tag the row with the company's main sector from
 * `checaProdutoSetor` and the current cashier's user, all through `SessaoController.defaultDao`.
 */
package com.obdanix.view;

import com.obdanix.ECF.model.Estoque;
import com.obdanix.ECF.model.Estoque_produto;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Setor;
import com.obdanix.controller.SessaoController;

import java.math.BigDecimal;
import java.math.BigInteger;

public class EstoqueView {

    /**
     * Reverses an order item's consumption: the item's quantity is added back. With product stock
     * 10 and item quantity 3, the history row stores quantity 3 and balance 13, and the product
     * ends at 13. Any exception is printed and swallowed, so the caller gets no signal, and a
     * failure after the insert leaves the history row without the product update.
     */
    public void estornarEstoque(Estoque estoque, Pedido_item pedido_item, Pedido pedido) {

        try {
            Estoque_produto ep = new Estoque_produto();
            ep.setId_estoque(estoque.getId_estoque());
            ep.setId_produto(pedido_item.getId_produto());
            // Each movement triggers the sector lookup, so an empty sector table gets its main
            // sector created here on first use.
            ep.setId_setor(checaProdutoSetor().getId_setor());
            ep.setId_usuario(SessaoController.caixaCorrente.getId_usuario());
            ep.setQuantidade(pedido_item.getQuantidade()); // quantidade movimentada na transação
            ep.setTipo_movimento("E");
            ep.setId_pedido_item(pedido_item.getId_pedido_item());
            new BigDecimal(BigInteger.ZERO);
            ep.setCusto(pedido_item.getCusto());
            // The product is read fresh by id so the balance builds on the stored stock rather
            // than on any copy the caller holds.
            Produto produto = SessaoController.defaultDao.produtoService.getByID(pedido_item.getId_produto(), new Produto());
            ep.setEstoque(produto.getEstoque().add(pedido_item.getQuantidade())); // Registrar na tabela todo o histórico e atualizar o estoque corrente.
            ep.setCusto_medio(produto.getCusto_medio());
            // The order id becomes the document reference that ties this movement to its order.
            ep.setDocumento(pedido.getId_pedido().toString());

            Estoque_produto epR = SessaoController.defaultDao.estoqueProdutoService.insert(ep);

            if (pedido_item.getQuantidade().doubleValue() < 0) {
            }

            // The product stock and the history balance are both computed from the same starting
            // stock, so they agree after the merge.
            produto.setEstoque(produto.getEstoque().add(pedido_item.getQuantidade()));
            // A null `quantidade` is treated as zero, so a product with no prior quantity and an
            // item quantity of 3 ends with 3.
            if (produto.getQuantidade() == null) {
                produto.setQuantidade(BigDecimal.ZERO);
            }
            produto.setQuantidade(produto.getQuantidade().add(pedido_item.getQuantidade()));
            SessaoController.defaultDao.produtoService.mergenoreturn(produto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes `qnt` from the given product as an exit movement. `numero` is stored as the document
     * and `pedido_item` as the item id. With stock 10 and `qnt` 4, the row stores balance 6 and
     * the product becomes 6. The product object passed in is mutated and merged, and errors are
     * only printed.
     */
    public void BaixarEstoque(Estoque estoque, Produto produto, BigDecimal qnt, Integer numero, Integer pedido_item, BigDecimal custo, String evento) {

        try {
            Estoque_produto ep = new Estoque_produto();
            ep.setId_estoque(estoque.getId_estoque());
            ep.setId_produto(produto.getId_produto());
            ep.setId_setor(checaProdutoSetor().getId_setor());
            ep.setId_usuario(SessaoController.caixaCorrente.getId_usuario());
            ep.setQuantidade(qnt); // quantidade movimentada na transação
            ep.setTipo_movimento("S");

            // `evento` selects the note on the row. A value that is not listed leaves the note
            // unset, and a null `evento` throws inside the switch, which the catch below absorbs.
            switch (evento) {
                case "Normal":
                    ep.setObservacao("Baixa normal");
                    break;
                case "Ficha Técnica":
                    ep.setObservacao("Baixa de ficha técnica");
                    break;
                case "Adicional":
                    ep.setObservacao("Baixa de ficha técnica/adicional");
                    break;
                case "Combo":
                    ep.setObservacao("Baixa de combo");
                    break;
                case "Pizza":
                    ep.setObservacao("Baixa de pizza");
                    break;
                case "Montagem":
                    ep.setObservacao("Baixa de montagem");
                    break;
                default:
                    break;
            }

            ep.setId_pedido_item(pedido_item);
            ep.setCusto(custo);
            // When the product has no average cost, the unit cost of this movement is recorded as
            // the average.
            if (produto.getCusto_medio() != null) {
                ep.setCusto_medio(produto.getCusto_medio());
            } else {
                ep.setCusto_medio(custo);
            }

            ep.setEstoque(produto.getEstoque().subtract(qnt)); // Registrar na tabela todo o histórico e atualizar o estoque corrente.
            ep.setDocumento(numero.toString());

            Estoque_produto epR = SessaoController.defaultDao.estoqueProdutoService.insert(ep);

            produto.setEstoque(produto.getEstoque().subtract(qnt));
            if (produto.getQuantidade() == null) {
                produto.setQuantidade(BigDecimal.ZERO);
            }
            // A null quantity starts from zero, so a first exit of 4 leaves -4.
            produto.setQuantidade(produto.getQuantidade().subtract(qnt));
            SessaoController.defaultDao.produtoService.mergenoreturn(produto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the logged company's sector marked `principal = 1`. If none exists, it inserts a
     * default "Setor Principal" for that company and returns what `insert` returns. Every call
     * repeats the query.
     */
    public Setor checaProdutoSetor() {
        Setor setorPadrao = SessaoController.defaultDao.SetorService.getByIDCustomQuery("Select * from setor where id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and principal = 1", new Setor());
        if (setorPadrao == null) {
            Setor setor = new Setor(1, SessaoController.empresaLogada.getId_empresa(), "Setor Principal", true);
            setorPadrao = SessaoController.defaultDao.SetorService.insert(setor);
        }
        return setorPadrao;
    }

}
