/*
 * Lowers stock for a closed order. One Estoque header row is inserted per order, then each
 * Pedido_item is routed by its evento to a handler that turns it into one or more product exits.
 * Normal items lower their own product. Ficha técnica, adicional, combo and montagem items lower
 * the products listed under the item's product in ficha_tecnica. Pizza items lower each flavor's
 * ficha for the pizza size, split by the flavor count. Exits built here go through BaixarEstoque,
 * while pizza and montagem companion exits go to EstoqueViewAnother.BaixarEstoque. Every method
 * except checaProdutoSetor catches its own exceptions and only logs or prints them.
 */
package com.obdanix.view;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Estoque;
import com.obdanix.ECF.model.Estoque_produto;
import com.obdanix.ECF.model.Ficha_tecnica;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Sabor_pizza;
import com.obdanix.ECF.model.Setor;
import com.obdanix.conexao.Conexao;
import com.obdanix.controller.SessaoController;
import com.obdanix.pojo.AcompanhamentoMontagem;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FechamentoContaEstoque {

    /**
     * All services use the same getConHomologacao/getSql2oHomologacao pair; estoqueProdutoService
     * and SetorService receive that pair in the constructor instead of at declaration.
     */
    private SqlMap<Estoque> estoqueService = new SqlMap(new Estoque(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());

    private SqlMap<Estoque_produto> estoqueProdutoService;

    private SqlMap<Pedido> pedidoService = new SqlMap(new Pedido(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
    
    private SqlMap<Pedido_item> pedidoItemService = new SqlMap(new Pedido_item(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
    
    private SqlMap<Produto> produtoService = new SqlMap(new Produto(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());

    private SqlMap<Ficha_tecnica> fichaTecnicaService = new SqlMap(new Ficha_tecnica(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());

    private SqlMap<Setor> SetorService;

    public FechamentoContaEstoque() {
        estoqueProdutoService = new SqlMap(new Estoque_produto(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        SetorService = new SqlMap(new Setor(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
    }

    /**
     * Baixa o estoque dos itens do pedido; falhas são apenas registradas em
     * log, sem interromper o sistema.
     */
    public void baixarEstoque(Pedido pedido) {
        // Each handler catches its own errors, so only failures in the dispatch itself reach this
        // catch, such as a null evento or the montagem companion loop. When that happens, the
        // items after the failing one are not lowered.
        try {
            com.obdanix.view.EstoqueViewAnother estoque = new com.obdanix.view.EstoqueViewAnother();
            /**
             *
             * Atenção esta tabela só é gravada uma vez por pedido isto quer
             * dizer que não importa a quantidade de itens do pedido aqui só
             * grava uma vez
             */
            Estoque est = new Estoque();
            // The header takes the current date, the fixed tipo "Venda Frente" and the work sector
            // from parametroLogado, while the movements written by BaixarEstoque use the company's
            // principal sector.
            est.setDt_estoque(new Date());
            est.setDt_processamento(new Date());
            est.setStatus(Boolean.TRUE);
            est.setTipo("Venda Frente");
            est.setId_empresa(SessaoController.empresaLogada.getId_empresa());
            est.setId_setor(SessaoController.parametroLogado.getIdSetorTrabalho());
            
            // The row returned by insert, not est, is what every handler receives as esto, and its
            // getId_estoque links the movements to this header.
            Estoque esto = estoqueService.insert(est);
            
            /**
             * ##################################################################
             * Agora nesta etapa vem a parte mais fina do controle de estoque
             * aqui é a produza os itens e verifique se há ficha técnica ou
             * adicionais se houver é necessário para nova baixa de estoque
             */
            List<Pedido_item> itens = pedidoItemService.customSelect("Select * from pedido_item where id_pedido = "+pedido.getId_pedido());
            // Items are matched by exact evento text. An evento that matches no branch is skipped
            // with no exit, and a null evento throws in equals and ends the whole loop.
            for (Pedido_item pie : itens) {
                if(pie.getEvento().equals("Normal")){
                    baixaEstoqueNormal(estoque, esto, pie, pedido);
                }else if(pie.getEvento().equals("Ficha Técnica") || pie.getEvento().equals("Adicional") || pie.getEvento().equals("Combo")){
                    baixaEstoqueFichaTecnicaEAdicional(pie, estoque, esto, pedido);
                }else if(pie.getEvento().equals("Pizza")){
                    baixarEstoquePizza(pie, estoque, esto, pedido);
                }else if(pie.getEvento().equals("Montagem")){
                    // A montagem first lowers its ficha técnica like an adicional, then lowers the
                    // companions stored as JSON in sabores_pizza.
                    baixaEstoqueFichaTecnicaEAdicional(pie, estoque, esto, pedido);
                    /*
                    E agora é baixado o estoque dos produtos que vieram veiculados
                    essa montagem
                    */
                    List<AcompanhamentoMontagem> acompanhamentos = AcompanhamentoMontagem.lista(pie.getSabores_pizza());
                    acompanhamentos.stream().forEach((am) -> {
                        // Companion exits use each companion's own quantity and cost and are
                        // labelled "Adicional"; the item's quantity is not applied to them.
                        estoque.BaixarEstoque(esto, produtoService.getByID(am.getId_produto(), new Produto()), am.getQuantidade(), pedido.getId_pedido(), pie.getId_pedido_item(), am.getCusto(), "Adicional");
                    });
                }
            }
            
        } catch (Exception e) {
            com.obdanix.ECF.Util.LogUtils.info("O SISTEMA NÃO CONSEGUIU BAIXAR ESTOQUE DO PEDIDO "+pedido.getId_pedido());
            com.obdanix.ECF.Util.LogUtils.error(e);
        }
        
    }
    
    /**
     * Reads the pizza size from the item's product and parses the flavors from the item's
     * sabores_pizza JSON. For each flavor it loads the ficha técnica column for that size, divides
     * each ingredient by the flavor count and multiplies it by the item quantity, so a two-flavor
     * pizza takes half of each flavor's recipe.
     */
    private void baixarEstoquePizza(Pedido_item pie, com.obdanix.view.EstoqueViewAnother estoque, Estoque esto, Pedido pedido) throws JsonSyntaxException {
        try{
            // A null size makes the switch throw, which the catch below logs, so no flavor of this
            // item is lowered.
            String tamanho = produtoService.getByID(pie.getId_produto(), new Produto()).getTamanho_pizza();
            Sabor_pizza[] jobj = new Gson().fromJson(pie.getSabores_pizza(), Sabor_pizza[].class);
            List<List<Ficha_tecnica>> fichasDasPizzas = new ArrayList<>();
            List<Ficha_tecnica> itensDaFicha = null;
            for(Sabor_pizza sp : jobj){
                // Starting from an empty list means a size outside the cases lowers nothing for
                // this flavor instead of failing. "Fatia" reads the brotinho column, the same one
                // as "Brotinho".
                itensDaFicha = new ArrayList<>();
                switch(tamanho){
                    case "Fatia": itensDaFicha = fichaTecnicaService.customSelect("select "+SessaoController.defaultDao.fichaTecnicaService.getFields()+" from ficha_tecnica where id_sabor_pizza_brotinho = "+sp.getId_sabor_pizza(), new Ficha_tecnica());break;
                    case "Brotinho": itensDaFicha = fichaTecnicaService.customSelect("select "+SessaoController.defaultDao.fichaTecnicaService.getFields()+" from ficha_tecnica where id_sabor_pizza_brotinho = "+sp.getId_sabor_pizza(), new Ficha_tecnica());break;
                    case "Pequena": itensDaFicha = fichaTecnicaService.customSelect("select "+SessaoController.defaultDao.fichaTecnicaService.getFields()+" from ficha_tecnica where id_sabor_pizza_pequena = "+sp.getId_sabor_pizza(), new Ficha_tecnica());break;
                    case "Media": itensDaFicha = fichaTecnicaService.customSelect("select "+SessaoController.defaultDao.fichaTecnicaService.getFields()+" from ficha_tecnica where id_sabor_pizza_media = "+sp.getId_sabor_pizza(), new Ficha_tecnica());break;
                    case "Grande": itensDaFicha = fichaTecnicaService.customSelect("select "+SessaoController.defaultDao.fichaTecnicaService.getFields()+" from ficha_tecnica where id_sabor_pizza_grande = "+sp.getId_sabor_pizza(), new Ficha_tecnica());break;
                    case "Gigante": itensDaFicha = fichaTecnicaService.customSelect("select "+SessaoController.defaultDao.fichaTecnicaService.getFields()+" from ficha_tecnica where id_sabor_pizza_gigante = "+sp.getId_sabor_pizza(), new Ficha_tecnica());break;
                    case "Familia":itensDaFicha = fichaTecnicaService.customSelect("select "+SessaoController.defaultDao.fichaTecnicaService.getFields()+" from ficha_tecnica where id_sabor_pizza_familia = "+sp.getId_sabor_pizza(), new Ficha_tecnica());break;
                    case "Extra": itensDaFicha = fichaTecnicaService.customSelect("select "+SessaoController.defaultDao.fichaTecnicaService.getFields()+" from ficha_tecnica where id_sabor_pizza_extra = "+sp.getId_sabor_pizza(), new Ficha_tecnica());break;
                    case "Customizada": itensDaFicha = fichaTecnicaService.customSelect("select "+SessaoController.defaultDao.fichaTecnicaService.getFields()+" from ficha_tecnica where id_sabor_pizza_customizada = "+sp.getId_sabor_pizza(), new Ficha_tecnica());break;
                    case "Customizada 1": itensDaFicha = fichaTecnicaService.customSelect("select "+SessaoController.defaultDao.fichaTecnicaService.getFields()+" from ficha_tecnica where id_sabor_pizza_customizada1 = "+sp.getId_sabor_pizza(), new Ficha_tecnica());break;
                    case "Customizada 2": itensDaFicha = fichaTecnicaService.customSelect("select "+SessaoController.defaultDao.fichaTecnicaService.getFields()+" from ficha_tecnica where id_sabor_pizza_customizada2 = "+sp.getId_sabor_pizza(), new Ficha_tecnica());break;
                    case "Customizada 3": itensDaFicha = fichaTecnicaService.customSelect("select "+SessaoController.defaultDao.fichaTecnicaService.getFields()+" from ficha_tecnica where id_sabor_pizza_customizada3 = "+sp.getId_sabor_pizza(), new Ficha_tecnica());break;
                    case "Customizada 4": itensDaFicha = fichaTecnicaService.customSelect("select "+SessaoController.defaultDao.fichaTecnicaService.getFields()+" from ficha_tecnica where id_sabor_pizza_customizada4 = "+sp.getId_sabor_pizza(), new Ficha_tecnica());break;
                }
                itensDaFicha.forEach((p) -> {
                    // divide with only a rounding mode keeps the scale of the quantity. For
                    // example, 0.500 over 3 flavors gives 0.1666… rounded HALF_UP to 0.167, while
                    // 0.5 over 3 gives 0.2. The count is at least 1 here because the loop runs
                    // only when flavors exist.
                    p.setQuantidade(p.getQuantidade().divide(new BigDecimal(jobj.length), RoundingMode.HALF_UP));
                });
                fichasDasPizzas.add(itensDaFicha);
                Produto produto = null;
                // Cada sabor é baixado uma única vez, na sua fração da pizza
                for(Ficha_tecnica ft : itensDaFicha){
                    produto = produtoService.getByID(ft.getId_produto(), new Produto());
                    // The cost sent is the divided ficha quantity times the product's unit cost,
                    // for one pizza, and it is zero when custo is zero or negative. For example,
                    // 0.150 of a product costing 20.00 gives 3.00000. A null custo throws, and the
                    // flavors left in this item are not lowered.
                    BigDecimal custo = BigDecimal.ZERO;
                    if(produto.getCusto().doubleValue() > 0){
                        custo = ft.getQuantidade().multiply(produto.getCusto());
                    }
                    // The quantity sent is the per-pizza ficha quantity times the item quantity,
                    // so 0.150 for 2 pizzas gives 0.300.
                    estoque.BaixarEstoque(esto, produto, ft.getQuantidade().multiply(pie.getQuantidade()), pedido.getId_pedido(), pie.getId_pedido_item(), custo, "Ficha Técnica");
                }
            }
        }catch(Exception e){
            com.obdanix.ECF.Util.LogUtils.info("Erro ao baixar estoque de pizza");
            com.obdanix.ECF.Util.LogUtils.error(e);
        }
    }
    
    /**
     * Lowers every product that ficha_tecnica lists under the item's product as
     * id_produto_principal, each by its ficha quantity times the item quantity; for example, 0.200
     * with 3 items gives 0.600. The item's own product is not lowered here, and an empty ficha
     * lowers nothing.
     */
    private void baixaEstoqueFichaTecnicaEAdicional(Pedido_item pie, com.obdanix.view.EstoqueViewAnother estoque, Estoque esto, Pedido pedido){
        try{
           List<Ficha_tecnica> itensDaFicha = fichaTecnicaService.customSelect("Select * from ficha_tecnica where id_produto_principal = "+pie.getId_produto()); 
           Produto produto = null;
           for(Ficha_tecnica ft : itensDaFicha){
               produto = produtoService.getByID(ft.getId_produto(), new Produto());
               BaixarEstoque(esto, produto, ft.getQuantidade().multiply(pie.getQuantidade()), pedido.getId_pedido(), pie.getId_pedido_item());
           }
        }catch(Exception e){
            com.obdanix.ECF.Util.LogUtils.info("Erro ao baixar estoque de baixaEstoqueFichaTecnicaEAdicional");
            com.obdanix.ECF.Util.LogUtils.error(e);
        }
    }
    
    /**
     * A plain item lowers its own product by the item quantity, through this class's
     * BaixarEstoque.
     */
    private void baixaEstoqueNormal(com.obdanix.view.EstoqueViewAnother estoque, Estoque esto, Pedido_item pie, Pedido pedido){
        try{
            BaixarEstoque(esto, produtoService.getByID(pie.getId_produto(), new Produto()), pie.getQuantidade(), pedido.getId_pedido(), pie.getId_pedido_item());
        }catch(Exception e){
            com.obdanix.ECF.Util.LogUtils.info("Erro ao baixar estoque de baixaEstoqueNormal");
            com.obdanix.ECF.Util.LogUtils.error(e);
        }
    }

    /**
     * Writes one exit movement for the product and then lowers its stock. numero becomes the
     * movement's documento and pedido_item links the movement to its item. Errors are only
     * printed, so a failed exit does not stop the caller's loop.
     */
    public void BaixarEstoque(Estoque estoque, Produto produto, BigDecimal qnt, Integer numero, Integer pedido_item) {
        /*
        Método responsável por baixar o estoque de um produto
        */
        try{
        Estoque_produto ep = new Estoque_produto();
        ep.setId_estoque(estoque.getId_estoque());
        ep.setId_produto(produto.getId_produto());
        // The principal sector is queried, and created if missing, on every exit.
        ep.setId_setor(checaProdutoSetor().getId_setor());
        ep.setId_usuario(SessaoController.caixaCorrente.getId_usuario());
        ep.setQuantidade(qnt);
        ep.setTipo_movimento("S");
        // The observation follows the product's own evento, not the item's. An evento outside
        // these cases leaves it unset, and a null evento throws before anything is written.
        switch(produto.getEvento()){
            case "Normal": ep.setObservacao("Baixa normal");break;
            case "Ficha Técnica": ep.setObservacao("Baixa de ficha técnica");break;
            case "Adicional": ep.setObservacao("Baixa de ficha técnica/adicional");break;
            case "Combo": ep.setObservacao("Baixa de combo");break;
            case "Pizza": ep.setObservacao("Baixa de pizza");break;
            case "Montagem": ep.setObservacao("Baixa de montagem");break;
        }
        ep.setId_pedido_item(pedido_item);
        BigDecimal custo = new BigDecimal(BigInteger.ZERO);
        // The average cost is used when present, then custo, then zero.
        custo = produto.getCusto_medio() != null ? produto.getCusto_medio() : (produto.getCusto() == null ? BigDecimal.ZERO : produto.getCusto());
        // The movement keeps the unit cost, as the other exits and custo_medio do.
        ep.setCusto(custo);
        // The movement records the balance after the exit: with estoque 10 and qnt 2.5, both the
        // movement and the product end at 7.5. A null estoque throws here, before the insert.
        ep.setEstoque(produto.getEstoque().subtract(qnt));
        ep.setDocumento(numero.toString());
        Estoque_produto epR = estoqueProdutoService.insert(ep);
        produto.setEstoque(produto.getEstoque().subtract(qnt));  
        // A null quantidade counts as zero, so it becomes the negative of qnt.
        produto.setQuantidade((produto.getQuantidade() == null ? BigDecimal.ZERO : produto.getQuantidade()).subtract(qnt));  
        // merge stores the new estoque and quantidade in one call, after the movement has been
        // inserted.
        produtoService.merge(produto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the company's sector with principal = 1, inserting a new "Setor Principal" when the
     * query finds none. There is no catch here, so query or insert errors reach the caller;
     * BaixarEstoque catches them.
     */
    public Setor checaProdutoSetor(){
      Setor setorPadrao = SetorService.getByIDCustomQuery("Select * from setor where id_empresa = "+SessaoController.empresaLogada.getId_empresa()+" and principal = 1", new Setor());
      if(setorPadrao == null){
            Setor setor = new Setor(1, SessaoController.empresaLogada.getId_empresa(), "Setor Principal", Boolean.TRUE);
            setorPadrao = SetorService.insert(setor);
          }
      return setorPadrao;
  }
}
