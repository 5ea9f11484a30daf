/*
 * Computes costs for order items from the ficha_tecnica table and product costs.
 * calcularFichaTecnica sums the main product's sheet, and calcularCustoMontagem adds the stored
 * costs of assembled components on top. calcularCustoPizza sums the sheet rows of one pizza size.
 * All three query through SessaoController.defaultDao and keep no state between calls.
 */
package com.obdanix.view;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obdanix.ECF.model.Ficha_tecnica;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.controller.SessaoController;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class FichaTecnicaView {

    /**
     * Sums unit cost times sheet quantity over the sheet of the item's product. The result covers
     * one unit of the item, since the item quantity is not used, and an empty sheet returns zero.
     */
    public static BigDecimal calcularFichaTecnica(Pedido_item pi) {
        List<Ficha_tecnica> ficha = new ArrayList<>();
        ficha = SessaoController.defaultDao.fichaTecnicaService.customSelect("select * from ficha_tecnica where id_produto_principal = " + pi.getId_produto(), new Ficha_tecnica());
        BigDecimal totalEmFicha = new BigDecimal(BigInteger.ZERO);
        for (Ficha_tecnica ft : ficha) {
            Produto produto = SessaoController.defaultDao.produtoService.getByID(ft.getId_produto(), new Produto());
            // Average cost is preferred when it is positive, otherwise the plain cost is used. For
            // example, custo_medio 0 and custo 10 with quantity 0.25 adds 2.50.
            BigDecimal custo = produto.getCusto_medio()== null || produto.getCusto_medio().doubleValue() <= 0.00D?produto.getCusto():produto.getCusto_medio();
            if (custo != null && custo.doubleValue() > 0) {
                totalEmFicha = totalEmFicha.add((custo.multiply(ft.getQuantidade())));

            } else {
                // Adding zero leaves the total unchanged, so ingredients with no usable cost
                // simply do not count.
                totalEmFicha = totalEmFicha.add(new BigDecimal(BigInteger.ZERO));

            }
        }
        return totalEmFicha;
    }

    /**
     * Starts from the same sheet total as calcularFichaTecnica, then adds the components of the
     * assembly.
     */
    public static BigDecimal calcularCustoMontagem(Pedido_item pi) {
        List<Ficha_tecnica> ficha = new ArrayList<>();
        ficha = SessaoController.defaultDao.fichaTecnicaService.customSelect("select * from ficha_tecnica where id_produto_principal = " + pi.getId_produto(), new Ficha_tecnica());
        BigDecimal totalEmFicha = new BigDecimal(BigInteger.ZERO);
        for (Ficha_tecnica ft : ficha) {
            Produto produto = SessaoController.defaultDao.produtoService.getByID(ft.getId_produto(), new Produto());
            BigDecimal custo = produto.getCusto_medio()== null || produto.getCusto_medio().doubleValue() <= 0.00D?produto.getCusto():produto.getCusto_medio();
            if (custo != null && custo.doubleValue() > 0) {
                totalEmFicha = totalEmFicha.add((custo.multiply(ft.getQuantidade())));

            } else {
                totalEmFicha = totalEmFicha.add(new BigDecimal(BigInteger.ZERO));

            }
        }
        Type listType = new TypeToken<ArrayList<Pedido_item>>() {
        }.getType();
        // sabores_pizza is read as a JSON array of Pedido_item; when Gson yields null, the
        // component loop is skipped.
        List<Pedido_item> itensDaMontagem = new Gson().fromJson(pi.getSabores_pizza(), listType);
        if (itensDaMontagem != null) {
            for (Pedido_item pie : itensDaMontagem) {
                // Each component's stored custo is added as is, without multiplying by its
                // quantity.
                totalEmFicha = totalEmFicha.add(pie.getCusto());
            }
        }
        return totalEmFicha;
    }
    
    /**
     * Sums the cost of every sheet row that has a flavor in the size's column, so it covers all
     * flavors of that size together rather than one flavor. An unrecognised size returns zero
     * before any query is made.
     */
    public static BigDecimal calcularCustoPizza(String tamanho) {
          List<Produto> produtos = new ArrayList<>();
          List<Ficha_tecnica> fichaItens = new ArrayList<>();
          String difSQL = "";
        switch (tamanho) {
                case "Fatia":
                    difSQL = "id_sabor_pizza_fatia";
                    break;
                case "Brotinho":
                    difSQL = "id_sabor_pizza_brotinho";
                    break;
                case "Pequena":
                    difSQL = "id_sabor_pizza_pequena";
                    break;
                case "Media":
                    difSQL = "id_sabor_pizza_media";
                    break;
                case "Grande":
                    difSQL = "id_sabor_pizza_grande";
                    break;
                case "Gigante":
                    difSQL = "id_sabor_pizza_gigante";
                    break;
                case "Familia":
                    difSQL = "id_sabor_pizza_familia";
                    break;
                case "Extra":
                    difSQL = "id_sabor_pizza_extra";
                    break;
                case "Customizada":
                     difSQL = "id_sabor_pizza_customizada";
                    break;
                case "Customizada 1":
                     difSQL = "id_sabor_pizza_customizada1";
                    break;
                case "Customizada 2":
                     difSQL = "id_sabor_pizza_customizada2";
                    break;
                case "Customizada 3":
                    difSQL = "id_sabor_pizza_customizada3";
                    break;
                case "Customizada 4":
                    difSQL = "id_sabor_pizza_customizada4";
                    break;
                default:
                    return BigDecimal.ZERO;
            }
        String fh = "select * from ficha_tecnica where " + difSQL +" is not null"; 
        fichaItens = SessaoController.defaultDao.fichaTecnicaService.customSelect(fh, new Ficha_tecnica());
        BigDecimal resultado = new BigDecimal(BigInteger.ZERO);
        // With no matching rows, the result stays zero.
        if (fichaItens.size() > 0) {
            StringBuilder ids = new StringBuilder();
            for (Ficha_tecnica ft : fichaItens) {
                // Rows without a product id are left out of the id list, and the trailing comma is
                // then stripped, so "5,7," becomes "5,7".
                if (ft.getId_produto() != null) {
                    ids.append(ft.getId_produto()).append(",");
                }
            }
            String outPut = ids.toString();
            if (outPut.endsWith(",")) {
                outPut = outPut.substring(0, outPut.length() - 1);
            }
            // Only products of the logged company are fetched, so rows whose product belongs to
            // another company add nothing.
            String sql = "select * from produto where id_empresa =" + SessaoController.empresaLogada.getId_empresa() + " and id_produto in (" + outPut + ")";
            produtos = SessaoController.defaultDao.produtoService.customSelect(sql, new Produto());
            for (Ficha_tecnica ft : fichaItens) {
                for (Produto p : produtos) {
                    // Matching is done in memory per row and uses only custo, not custo_medio as
                    // the other two methods do. A product with a null cost is skipped.
                    if (p.getId_produto().equals(ft.getId_produto())) {
                        if (p.getCusto() != null) {
                            resultado = resultado.add(p.getCusto().multiply(ft.getQuantidade()));
                        }
                    }
                }
            }
        } 
        return resultado;
    }

}
