/*
 * Performs the same stock entry and exit bookkeeping as a self-contained object. It uses its own
 * `SqlMap` services built on the homologation connection from `SessaoController.getConHomologacao`
 * and `Conexao.getSql2oHomologacao`. A movement writes an `Estoque_produto` history row with the
 * moved quantity and the new balance, then applies the change to the `Produto` and merges it, both
 * through this object's services. Sector resolution still goes through
 * `SessaoController.defaultDao`, so each call needs the session DAO and the logged company.
 * Constructing an instance requires the homologation connection to be available.
 */
package com.obdanix.view;

import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Estoque;
import com.obdanix.ECF.model.Estoque_produto;
import com.obdanix.ECF.model.Ficha_tecnica;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Setor;
import com.obdanix.conexao.Conexao;
import com.obdanix.controller.SessaoController;

import java.math.BigDecimal;
import java.math.BigInteger;

public class EstoqueViewAnother {

    /**
     * Field initializers run before the constructor body, so every service here is created on `new
     * EstoqueViewAnother()`.
     */
    private SqlMap<Estoque> estoqueService = new SqlMap<Estoque>(new Estoque(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
    private SqlMap<Estoque_produto> estoqueProdutoService;
    private SqlMap<Pedido> pedidoService = new SqlMap<Pedido>(new Pedido(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
    private SqlMap<Pedido_item> pedidoItemService = new SqlMap<Pedido_item>(new Pedido_item(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
    private SqlMap<Produto> produtoService = new SqlMap<Produto>(new Produto(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
    private SqlMap<Ficha_tecnica> fichaTecnicaService = new SqlMap<Ficha_tecnica>(new Ficha_tecnica(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
    private SqlMap<Setor> SetorService;

    public EstoqueViewAnother() {
        // The history-row and sector services are built in the constructor on the same
        // homologation connection as the fields above.
        this.estoqueProdutoService = new SqlMap<Estoque_produto>(new Estoque_produto(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        this.SetorService = new SqlMap<Setor>(new Setor(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());

    }

    /**
     * Adds the order item's quantity back to the product as an entry. Stock 7 with item quantity 2
     * writes a row with balance 9 and leaves the product at 9. Exceptions are printed and
     * swallowed.
     */
    public void estornarEstoque(Estoque estoque, Pedido_item pedido_item, Pedido pedido) {

        try {
            Estoque_produto ep = new Estoque_produto();
            ep.setId_estoque(estoque.getId_estoque());
            ep.setId_produto(pedido_item.getId_produto());
            ep.setId_setor(checaProdutoSetor().getId_setor());
            ep.setId_usuario(SessaoController.caixaCorrente.getId_usuario());
            ep.setQuantidade(pedido_item.getQuantidade()); // quantidade movimentada na transação
            ep.setTipo_movimento("E");
            ep.setId_pedido_item(pedido_item.getId_pedido_item());
            new BigDecimal(BigInteger.ZERO);
            ep.setCusto(pedido_item.getCusto());
            // The product is loaded from the homologation database, so the balance is based on
            // that database's stock.
            Produto produto = this.produtoService.getByID(pedido_item.getId_produto(), new Produto());
            ep.setEstoque(produto.getEstoque().add(pedido_item.getQuantidade())); // Registrar na tabela todo o histórico e atualizar o estoque corrente.
            ep.setCusto_medio(produto.getCusto_medio());
            ep.setDocumento(pedido.getId_pedido().toString());

            // The history row is written before the product update, so a later failure leaves the
            // row without a matching stock change.
            Estoque_produto epR = this.estoqueProdutoService.insert(ep);

            produto.setEstoque(produto.getEstoque().add(pedido_item.getQuantidade()));
            // A null quantity counts as zero before the item quantity is added.
            produto.setQuantidade((produto.getQuantidade() == null ? BigDecimal.ZERO : produto.getQuantidade()).add(pedido_item.getQuantidade()));
            this.produtoService.mergenoreturn(produto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes `qnt` as an exit row tagged with `numero` as the document, `pedido_item` as the item
     * id and a note chosen by `evento`. Stock 7 minus `qnt` 3 gives a balance of 4 on both the row
     * and the product.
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

            // Event names outside the listed cases leave the note empty.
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
            // The average cost is copied from the product as-is, so a product with no average cost
            // writes a null value here.
            ep.setCusto_medio(produto.getCusto_medio());
            ep.setEstoque(produto.getEstoque().subtract(qnt)); // Registrar na tabela todo o histórico e atualizar o estoque corrente.
            ep.setDocumento(numero.toString());

            Estoque_produto epR = this.estoqueProdutoService.insert(ep);

            produto.setEstoque(produto.getEstoque().subtract(qnt));
            // A null quantity starts at zero, so a first exit of 3 leaves -3.
            produto.setQuantidade((produto.getQuantidade() == null ? BigDecimal.ZERO : produto.getQuantidade()).subtract(qnt));
            this.produtoService.mergenoreturn(produto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the logged company's main sector through the session DAO rather than this object's
     * `SetorService`. If none exists, it inserts "Setor Principal" for that company and returns
     * the inserted sector.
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
