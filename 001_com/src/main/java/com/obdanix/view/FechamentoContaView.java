/*
 * Deducts stock for a closed order. baixarEstoque inserts one Estoque movement header stamped with
 * the logged company, work sector and current time, loads the order's items and routes each one by
 * its evento text to a helper. "Normal" items deduct the sold product itself, while "Ficha
 * Técnica", "Adicional" and "Combo" items deduct the ingredients of their technical sheet. "Pizza"
 * items split each flavor's sheet by the flavor count, and "Montagem" items deduct the main sheet
 * plus each listed accompaniment. Every helper posts its lines through EstoqueView.BaixarEstoque
 * against the same inserted header and catches and logs its own errors, so the loop then moves on
 * to the next item.
 */
package com.obdanix.view;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Estoque;
import com.obdanix.ECF.model.Ficha_tecnica;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Sabor_pizza;
import com.obdanix.controller.SessaoController;
import com.obdanix.pojo.AcompanhamentoMontagem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FechamentoContaView {

    /**
     * Any exception raised outside the helpers ends the loop at that item and is only logged, so
     * later items of the order are not deducted. Examples are a null evento, or an error in the
     * Montagem accompaniment loop.
     */
    public void baixarEstoque(Pedido pedido) {
        try {
            EstoqueView estoque = new EstoqueView();
            Estoque est = new Estoque();
            est.setDt_estoque(new Date());
            est.setDt_processamento(new Date());
            est.setStatus(Boolean.TRUE);
            est.setTipo("Venda Frente");
            est.setId_empresa(SessaoController.empresaLogada.getId_empresa());
            est.setId_setor(SessaoController.parametroLogado.getIdSetorTrabalho());
            // The header must be inserted first, because every deduction refers to the returned
            // record esto rather than to est. It is created even when the order has no items, and
            // items whose evento matches none of the branches are skipped without any movement.
            Estoque esto = SessaoController.defaultDao.estoqueService.insert(est);
            List<Pedido_item> itens = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido);
            for (Pedido_item pie : itens) {
                if (pie.getEvento().equals("Normal")) {
                    baixaEstoqueNormal(estoque, esto, pie, pedido);
                } else if (pie.getEvento().equals("Ficha Técnica")
                        || pie.getEvento().equals("Adicional")
                        || pie.getEvento().equals("Combo")
                ) {
                    // These three events share one path: their stock is the ingredients listed for
                    // the product in ficha_tecnica, not the product itself.
                    baixaEstoqueFichaTecnicaEAdicional(pie, estoque, esto, pedido);
                    
                } else if (pie.getEvento().equals("Pizza")) {
                    baixarEstoquePizza(pie, estoque, esto, pedido);
                } else if (pie.getEvento().equals("Montagem")) {
                    // Montagem first deducts the main product's own sheet, scaled by the item
                    // quantity, and only then the accompaniments chosen for this item.
                    baixaEstoqueFichaTecnicaEAdicional(pie, estoque, esto, pedido);
                    
                    // The accompaniments are read from the item's sabores_pizza text, the same
                    // field that pizzas use for their flavors.
                    List<AcompanhamentoMontagem> acompanhamentos = AcompanhamentoMontagem.lista(pie.getSabores_pizza());
                    acompanhamentos.stream().forEach((am) -> {

                        Produto produto = SessaoController.defaultDao.produtoService.getByID(am.getId_produto(), new Produto());
                        // A Normal accompaniment is deducted directly with the quantity and cost
                        // stored on the accompaniment and is tagged "Adicional". Sheet-type
                        // accompaniments are expanded through the Produto overload, and other
                        // events add nothing. This call has no try of its own, so an error here
                        // reaches the outer catch.
                        if (produto.getEvento().equals("Normal")) {
                            estoque.BaixarEstoque(esto,
                                    produto,
                                    am.getQuantidade(),
                                    pedido.getId_pedido(),
                                    pie.getId_pedido_item(),
                                    am.getCusto(),
                                    "Adicional");

                        } else if (produto.getEvento().equals("Ficha Técnica")
                                || produto.getEvento().equals("Adicional")
                                || produto.getEvento().equals("Combo")
                        ) {
                            baixaEstoqueFichaTecnicaEAdicional(produto, pie, estoque, esto, pedido);
                        }
                    });
                    
                }
                
            }
        } catch (Exception e) {
            // The order id is logged before the stack trace so the failed order can be found in
            // the log.
            LogUtils.info("O SISTEMA NÃO CONSEGUIU BAIXAR ESTOQUE DO PEDIDO " + pedido.getId_pedido());

            LogUtils.error(e);
        }
    }

    /**
     * Deducts the ingredients of a pizza item. The sold product's tamanho_pizza selects the
     * ficha_tecnica column that links ingredients to a flavor for that size. Each flavor in the
     * item's JSON array is looked up in that column, all lookups finish first, and only then are
     * the ingredient lines posted.
     */
    private void baixarEstoquePizza(Pedido_item pie, EstoqueView estoque, Estoque esto, Pedido pedido) throws JsonSyntaxException {
        try {
            String tamanho = SessaoController.defaultDao.produtoService.getByID(pie.getId_produto(), new Produto()).getTamanho_pizza();
            Sabor_pizza[] jobj = new Gson().fromJson(pie.getSabores_pizza(), Sabor_pizza[].class);
            List<List<Ficha_tecnica>> fichasDasPizzas = new ArrayList<>();
            List<Ficha_tecnica> itensDaFicha = null;
            for (Sabor_pizza sp : jobj) {
                // A fresh empty list per flavor means a size that matches none of the cases leaves
                // that flavor with no ingredients, so nothing is deducted for it. A null size
                // makes the string switch throw, which the catch below logs.
                itensDaFicha = new ArrayList<>();
                switch (tamanho) {
                    // The cases differ only in the column compared with the flavor id;
                    // "Customizada N" maps to the column with suffix N.
                    case "Fatia":
                        itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect(
                                "select " + SessaoController.defaultDao.fichaTecnicaService.getFields()
                                + " from ficha_tecnica where id_sabor_pizza_fatia = " + sp.getId_sabor_pizza(),
                                new Ficha_tecnica());
                        break;
                    case "Brotinho":
                        itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect(
                                "select " + SessaoController.defaultDao.fichaTecnicaService.getFields()
                                + " from ficha_tecnica where id_sabor_pizza_brotinho = " + sp.getId_sabor_pizza(),
                                new Ficha_tecnica());
                        break;
                    case "Pequena":
                        itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect(
                                "select " + SessaoController.defaultDao.fichaTecnicaService.getFields()
                                + " from ficha_tecnica where id_sabor_pizza_pequena = " + sp.getId_sabor_pizza(),
                                new Ficha_tecnica());
                        break;
                    case "Media":
                        itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect(
                                "select " + SessaoController.defaultDao.fichaTecnicaService.getFields()
                                + " from ficha_tecnica where id_sabor_pizza_media = " + sp.getId_sabor_pizza(),
                                new Ficha_tecnica());
                        break;
                    case "Grande":
                        itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect(
                                "select " + SessaoController.defaultDao.fichaTecnicaService.getFields()
                                + " from ficha_tecnica where id_sabor_pizza_grande = " + sp.getId_sabor_pizza(),
                                new Ficha_tecnica());
                        break;
                    case "Gigante":
                        itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect(
                                "select " + SessaoController.defaultDao.fichaTecnicaService.getFields()
                                + " from ficha_tecnica where id_sabor_pizza_gigante = " + sp.getId_sabor_pizza(),
                                new Ficha_tecnica());
                        break;
                    case "Familia":
                        itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect(
                                "select " + SessaoController.defaultDao.fichaTecnicaService.getFields()
                                + " from ficha_tecnica where id_sabor_pizza_familia = " + sp.getId_sabor_pizza(),
                                new Ficha_tecnica());
                        break;
                    case "Extra":
                        itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect(
                                "select " + SessaoController.defaultDao.fichaTecnicaService.getFields()
                                + " from ficha_tecnica where id_sabor_pizza_extra = " + sp.getId_sabor_pizza(),
                                new Ficha_tecnica());
                        break;
                    case "Customizada":
                        itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect(
                                "select " + SessaoController.defaultDao.fichaTecnicaService.getFields()
                                + " from ficha_tecnica where id_sabor_pizza_customizada = " + sp.getId_sabor_pizza(),
                                new Ficha_tecnica());
                        break;
                    case "Customizada 1":
                        itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect(
                                "select " + SessaoController.defaultDao.fichaTecnicaService.getFields()
                                + " from ficha_tecnica where id_sabor_pizza_customizada1 = " + sp.getId_sabor_pizza(),
                                new Ficha_tecnica());
                        break;
                    case "Customizada 2":
                        itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect(
                                "select " + SessaoController.defaultDao.fichaTecnicaService.getFields()
                                + " from ficha_tecnica where id_sabor_pizza_customizada2 = " + sp.getId_sabor_pizza(),
                                new Ficha_tecnica());
                        break;
                    case "Customizada 3":
                        itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect(
                                "select " + SessaoController.defaultDao.fichaTecnicaService.getFields()
                                + " from ficha_tecnica where id_sabor_pizza_customizada3 = " + sp.getId_sabor_pizza(),
                                new Ficha_tecnica());
                        break;
                    case "Customizada 4":
                        itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect(
                                "select " + SessaoController.defaultDao.fichaTecnicaService.getFields()
                                + " from ficha_tecnica where id_sabor_pizza_customizada4  = " + sp.getId_sabor_pizza(),
                                new Ficha_tecnica());
                        break;
                }
                // Cada sabor responde por uma fração da pizza
                itensDaFicha.forEach(p -> p.setQuantidade(p.getQuantidade().divide(new BigDecimal(jobj.length), RoundingMode.HALF_UP)));
                fichasDasPizzas.add(itensDaFicha);
            }
            //AQUI VOU FAZER O ESTOQUE
            for (List<Ficha_tecnica> ficha : fichasDasPizzas) {
                for (Ficha_tecnica ft : ficha) {
                    Produto produto = SessaoController.defaultDao.produtoService.getByID(ft.getId_produto(), new Produto());
                    BigDecimal custo = BigDecimal.ZERO;
                    // Cost stays zero unless the ingredient product has a positive cost. The cost
                    // is the per-flavor fraction times the unit cost, while the deducted quantity
                    // is also multiplied by the item quantity. For example, 0.150 kg at unit cost
                    // 40 for two pizzas posts 0.300 kg with cost 6.000.
                    if (produto.getCusto().doubleValue() > 0) {
                        custo = ft.getQuantidade().multiply(produto.getCusto());
                    }
                    estoque.BaixarEstoque(esto,
                            produto,
                            ft.getQuantidade().multiply(pie.getQuantidade()),
                            pedido.getId_pedido(),
                            pie.getId_pedido_item(),
                            custo,
                            "Ficha Técnica");
                }
            }
        } catch (Exception e) {
            LogUtils.info("Erro ao baixar estoque de pizza");

            LogUtils.error(e);
        }
    }

    /**
     * Deducts the sheet ingredients of the sold product, matched through id_produto_principal
     * equal to the item's product id, and posts each as "Ficha Técnica". With no sheet rows,
     * nothing is posted.
     */
    private void baixaEstoqueFichaTecnicaEAdicional(Pedido_item pie, EstoqueView estoque, Estoque esto, Pedido pedido) {
        try {
            List<Ficha_tecnica> itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect("Select * from ficha_tecnica where id_produto_principal = " + pie.getId_produto());
            Produto produto = null;
            for (Ficha_tecnica ft : itensDaFicha) {
                produto = SessaoController.defaultDao.produtoService.getByID(ft.getId_produto(), new Produto());
                BigDecimal custo = BigDecimal.ZERO;
                if (produto.getCusto().doubleValue() > 0) {
                    custo = ft.getQuantidade().multiply(produto.getCusto());
                }
                estoque.BaixarEstoque(esto,
                        produto,
                        ft.getQuantidade().multiply(pie.getQuantidade()),
                        pedido.getId_pedido(),
                        pie.getId_pedido_item(),
                        custo,
                        "Ficha Técnica");
            }
        } catch (Exception e) {
            LogUtils.info("Erro ao baixar estoque de baixaEstoqueFichaTecnicaEAdicional");

            LogUtils.error(e);
        }
    }
    
    /**
     * Variant used for Montagem accompaniments: the sheet read is that of the accompaniment
     * product pro, while each movement is still linked to the order item pie.
     */
    private void baixaEstoqueFichaTecnicaEAdicional(Produto pro, Pedido_item pie, EstoqueView estoque, Estoque esto, Pedido pedido) {
        try {
            List<Ficha_tecnica> itensDaFicha = SessaoController.defaultDao.fichaTecnicaService.customSelect("Select * from ficha_tecnica where id_produto_principal = " + pro.getId_produto());
            Produto produto = null;
            for (Ficha_tecnica ft : itensDaFicha) {
                produto = SessaoController.defaultDao.produtoService.getByID(ft.getId_produto(), new Produto());
                BigDecimal custo = BigDecimal.ZERO;
                if (produto.getCusto().doubleValue() > 0) {
                    custo = ft.getQuantidade().multiply(produto.getCusto());
                }
                estoque.BaixarEstoque(esto,
                        produto,
                        ft.getQuantidade(),
                        pedido.getId_pedido(),
                        pie.getId_pedido_item(),
                        custo,
                        "Ficha Técnica");
            }
        } catch (Exception e) {
            LogUtils.info("Erro ao baixar estoque de baixaEstoqueFichaTecnicaEAdicional");

            LogUtils.error(e);
        }
    }

    /**
     * A Normal item deducts the product itself with the item quantity and the cost already stored
     * on the item. The sheet paths instead compute cost from each ingredient product.
     */
    private void baixaEstoqueNormal(EstoqueView estoque, Estoque esto, Pedido_item pie, Pedido pedido) {
        try {
            estoque.BaixarEstoque(esto,
                    SessaoController.defaultDao.produtoService.getByID(pie.getId_produto(), new Produto()),
                    pie.getQuantidade(),
                    pedido.getId_pedido(),
                    pie.getId_pedido_item(),
                    pie.getCusto(),
                    "Normal");
        } catch (Exception e) {
            LogUtils.info("Erro ao baixar estoque de baixaEstoqueNormal");

            LogUtils.error(e);
        }

    }
}
