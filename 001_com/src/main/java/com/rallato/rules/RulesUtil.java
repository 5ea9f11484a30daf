package com.rallato.rules;

import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Unidade;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.MetreMessage;

import java.math.BigDecimal;
import java.util.List;

import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 *
 * Essa classe é responsavel pela implementação de regras de negócio específicas
 * do contexto de restaurantes.
 *
 */
public class RulesUtil {

    /**
     *
     * @param pp = Produto
     * @param qnt = Quantidade
     * @return TRUE = Se o produto tiver no estoque, ou se a quantidade do pedido
     * não for maior que a quantidade em estoque somada ao seu estoque em
     * mesas.
     * <p>
     * FALSE = Se o produto não tiver a quantidade solicitada em estoque, ou
     * somado ao estoque nas mesas.
     */
    public boolean validaEstoqueProduto(Produto pp, BigDecimal qnt) {
        // Returns true without touching the database unless the product's stock rule is "NE". The
        // rule must not be null, since equals is called on it.
        Boolean retorno = true;
        if (pp.getRegra_estoque().equals("NE")) {
            // Counts units of this product on the current order of every table whose situation is
            // not 'Livre'. The ifnull makes the query return 0 instead of NULL when no such item
            // exists.
            String sql = "select "
                    + "cast(ifnull(sum(pi.quantidade),0) as decimal(10,3)) as qtde "
                    + "from pedido_item pi\n"
                    + " where pi.id_pedido in (select m.pedido_corrente from mesa m "
                    + "where m.situacao <> 'Livre') \n"
                    + " and pi.id_produto = "
                    + pp.getId_produto();
            String sql2 = "select p.estoque from produto p where p.id_produto = " + pp.getId_produto();
            BigDecimal qtdeRegistrada = SessaoController.defaultDao.pedidoItemService.CustomQueryBigdecimal(sql);
            BigDecimal qtdeEstoqueReal = SessaoController.defaultDao.produtoService.CustomQueryBigdecimal(sql2);
            System.out.println(qtdeRegistrada);
            System.out.println(qtdeEstoqueReal);
            Unidade un = SessaoController.defaultDao.unidadeService.getByID(pp.getId_unidade_saida(), new Unidade());
            // Equal totals pass. With 10 in stock and 7 on tables, a request for 3 is accepted and
            // 4 is rejected (11 > 10). The values are compared as doubles.
            if (qnt.add(qtdeRegistrada).doubleValue() > qtdeEstoqueReal.doubleValue()) {
                retorno = false;
            }
        }
        return retorno;
    }

    /**
     *
     * @param pp = Produto
     * @param qnt = Quantidade
     * @param window = A JANELA ATUAL
     * @param region = A Região que renderá o dialogAlert
     * @return FALSE se o estoque for insuficiente
     */
    public boolean validaEstoqueProduto(Produto pp, BigDecimal qnt, Window window, Region region) {
        // Same check as the two-argument version, but it shows an alert in the given region and
        // window before returning false.
        Boolean retorno = true;
        if (pp.getRegra_estoque().equals("NE")) {
            String sql = "select "
                    + "cast(ifnull(sum(pi.quantidade),0) as decimal(10,3)) as qtde "
                    + "from pedido_item pi\n"
                    + "where pi.id_pedido in (select m.pedido_corrente from mesa m "
                    + "where m.situacao <> 'Livre')\n"
                    + "and pi.id_produto = "
                    + pp.getId_produto();
            System.out.println(sql);
            String sql2 = "select p.estoque from produto p where p.id_produto = " + pp.getId_produto();
            BigDecimal qtdeRegistrada = SessaoController.defaultDao.pedidoItemService.CustomQueryBigdecimal(sql);
            BigDecimal qtdeEstoqueReal = SessaoController.defaultDao.produtoService.CustomQueryBigdecimal(sql2);
            System.out.println(qtdeRegistrada);
            System.out.println(qtdeEstoqueReal);
            // The output unit is loaded only to put its name in the alert text.
            Unidade un = SessaoController.defaultDao.unidadeService.getByID(pp.getId_unidade_saida(), new Unidade());
            if (qnt.add(qtdeRegistrada).doubleValue() > qtdeEstoqueReal.doubleValue()) {
                MetreMessage.dialogAlert("O produto " + pp.getDescricao() + " tem \n" + qtdeRegistrada + " " + un.getNome() + " em mesa e " + qtdeEstoqueReal + " em estoque!", region, window);
                retorno = false;
            }
        }
        return retorno;
    }

    /**
     *
     * @param pp = Produto
     * @param qnt = Quantidade
     * @param itens = itens ainda em digitação na tela
     * @param window = A JANELA ATUAL
     * @param region = region que renderá o dialogAlert
     * @return FALSE se o estoque for insuficiente
     */
    public boolean validaEstoqueProduto(Produto pp, BigDecimal qnt, List<Pedido_item> itens, Window window, Region region) {
        // Also counts quantities still being typed on screen. The itens list must not be null, and
        // each item needs a product id.
        Boolean retorno = true;
        if (pp.getRegra_estoque().equals("NE")) {
            String sql = "select "
                    + "cast(ifnull(sum(pi.quantidade),0) as decimal(10,3)) as qtde "
                    + "from pedido_item pi\n"
                    + "where pi.id_pedido in (select m.pedido_corrente from mesa m "
                    + "where m.situacao <> 'Livre')\n"
                    + "and pi.id_produto = "
                    + pp.getId_produto();
            String sql2 = "select p.estoque from produto p where p.id_produto = " + pp.getId_produto();
            BigDecimal qtdeRegistrada = SessaoController.defaultDao.pedidoItemService.CustomQueryBigdecimal(sql);
            BigDecimal qtdeEstoqueReal = SessaoController.defaultDao.produtoService.CustomQueryBigdecimal(sql2);

            // Only unsaved items (null id_pedido_item) are summed, because saved ones already
            // belong to an order that the table query counts. An empty list gives 0.
            BigDecimal qtdeDigitacao = itens.stream()
                    .filter(p -> p.getId_produto().equals(pp.getId_produto()) && p.getId_pedido_item() == null)
                    .map(p -> p.getQuantidade())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            System.out.println("Qtde Registrados: " + qtdeRegistrada);
            System.out.println("Qtde No estoque: " + qtdeEstoqueReal);
            System.out.println("Qtde Digitação: " + qtdeDigitacao);

            Unidade un = SessaoController.defaultDao.unidadeService.getByID(pp.getId_unidade_saida(), new Unidade());
            // With 10 in stock, 4 on tables and 3 on screen, a request for 4 totals 11 and is
            // rejected.
            if (qnt.add(qtdeDigitacao).add(qtdeRegistrada).doubleValue() > qtdeEstoqueReal.doubleValue()) {
                StringBuilder msg = new StringBuilder();
                msg.append("\t\t\t\t** ESTOQUE INSUFICIENTE **\n\n");

                msg.append("O produto ").append(pp.getDescricao()).append(" tem \n");
                // The table and screen lines appear only when positive; the stock line always
                // appears.
                if (qtdeRegistrada.doubleValue() > 0D) {
                    msg.append(qtdeRegistrada).append(" ").append(un.getNome()).append(" em MESAS\n");
                }
                if (qtdeDigitacao.doubleValue() > 0D) {
                    msg.append(qtdeDigitacao).append(" ").append(un.getNome()).append(" na TELA\n");

                }
                msg.append(qtdeEstoqueReal).append(" ").append(un.getNome()).append(" no ESTOQUE!");

                MetreMessage.dialogAlert(msg.toString(), region, window);
                retorno = false;
            }
        }
        return retorno;
    }
}
