/*
 * Persists and recalculates restaurant orders (pedido rows) for tables, comandas and delivery,
 * together with their items, receipts and cash-register entries, and prints the bill. Writes go
 * through the services held by defaultDao or through sql2o queries on the shared
 * SessaoController.con. Most methods also read session state from SessaoController: the current
 * table, order, waiter and user, the company and terminal parameters, and the open cash register.
 * Item registration inserts rows and then reloads every item of the order from the database to
 * rebuild total_pedido and the table's valor_total, so the stored items decide the totals, not the
 * list passed in. The pre-processing methods reprice every item from the product table before
 * totals are fixed. The cancel and reversal methods write entries marked D to the cash register
 * and then ask caixaDao to reprocess it.
 */
package com.obdanix.dao;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Cliente_Produto;
import com.obdanix.ECF.model.Cupom_fiscal;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.conexao.Conexao;
import com.obdanix.controller.AppControllerController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.DataUtil;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.PedidoItemMontagem;
import com.obdanix.pojo.PedidoStatus;
import com.obdanix.pojo.Reimpressao_Recebimentos;
import com.obdanix.service.PedidoService;
import com.obdanix.view.FichaTecnicaView;

import java.awt.print.PrinterException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.sql2o.Connection;

import static com.obdanix.controller.SessaoController.defaultDao;

/**
 * Holds no fields of its own. Every method works on its arguments, the static SessaoController
 * session and the services and DAOs reached through defaultDao, so results depend on which table,
 * order and user the session currently holds.
 */
public class PedidoDao {

    /**
     * Inserts when id_pedido is null and returns whatever pedidoService.insert gives back; the
     * empty Pedido created first is replaced at once. Otherwise it merges and then reloads the row
     * through pedidoPorID, so the returned order also carries its item list.
     */
    public Pedido Salvar(Pedido pedido) {
        if (pedido.getId_pedido() == null) {
            Pedido ped = new Pedido();
            ped = defaultDao.pedidoService.insert(pedido);
            return ped;
        } else {
            defaultDao.pedidoService.merge(pedido);
            return pedidoPorID(pedido.getId_pedido());
        }
    }

    /**
     * Updates the item when it already has an id and inserts it otherwise. It then recomputes the
     * parent order's total through atualizarTotaisPedido, which also marks the table as open, so
     * the item must carry id_pedido.
     */
    public void Salvar(Pedido_item item) {
        String sql = "";
        if (item.getId_pedido_item() != null) {
            defaultDao.pedidoItemService.mergenoreturn(item);
        } else {
            defaultDao.pedidoItemService.insertnoreturn(item);
        }
        atualizarTotaisPedido(item.getId_pedido());
    }

    /**
     * Returns the highest id_pedido, or null when there are no orders. The try block closes
     * SessaoController.con when it ends, as every query in this class that opens the connection
     * this way does.
     */
    public Integer ultimoPedido() {
        String sql = "select max(id_pedido) from pedido";
        try (Connection con = SessaoController.con) {
            return con
                    .createQuery(sql)
                    .executeAndFetchFirst(Integer.class);
        }
    }

    /**
     * Fetches the whole pedido row that has the highest id_pedido through a subquery, or null when
     * there are no orders.
     */
    public Pedido ultimoPedidoAdd() {
        String sql = "select * from pedido "
                + " p where p.id_pedido = "
                + "(select max(pp.id_pedido) from pedido pp)";
        try (Connection con = SessaoController.con) {
            return con
                    .createQuery(sql)
                    .executeAndFetchFirst(Pedido.class);
        }
    }

    /**
     * Loads one order and attaches its items. When no row matches, the query yields null and
     * carregarItensDoPedido returns an empty list. setPedidoItemList then throws
     * NullPointerException on the null order, the catch only logs it, and the method returns null.
     */
    public Pedido pedidoPorID(Integer id) {
        Pedido pedido = new Pedido();
        try (Connection con = SessaoController.con) {
            pedido = con.createQuery("select * from pedido "
                    + " where id_pedido = :id")
                    .addParameter("id", id)
                    .executeAndFetchFirst(Pedido.class);
        }
        try {
            pedido.setPedidoItemList(carregarItensDoPedido(pedido));
        } catch (NullPointerException e) {
            LogUtils.error(e);
            //não exibir nada.
        }
        return pedido;
    }

    /**
     * Same lookup as pedidoPorID but by numero_comanda, with no status filter. When several orders
     * share the number only the first row returned is used, and a missing comanda ends in null
     * after the logged NullPointerException.
     */
    public Pedido pedidoPorComanda(String comanda) {
        Pedido pedido = new Pedido();
        try (Connection con = SessaoController.con) {
            pedido = con.createQuery("select * from pedido "
                    + " where numero_comanda = :com")
                    .addParameter("com", comanda)
                    .executeAndFetchFirst(Pedido.class);
        }
        try {
            pedido.setPedidoItemList(carregarItensDoPedido(pedido));
        } catch (NullPointerException e) {
            LogUtils.error(e);
            //não exibir nada.
        }
        return pedido;
    }

    /**
     * Registers pending items for the session's current order and table, then rebuilds the order
     * total and the table value. Items are inserted only when their situacao is Pedido; a
     * cancellation row points back to the row it cancels. Any exception is logged and shown to the
     * user, and the method returns null.
     */
    public Pedido registrarItens(List<Pedido_item> itens) {
        Pedido pedido = SessaoController.pedidoCorrente;
        try {
            itens.forEach((pedidoItem) -> {
                // Every item in the list gets the machine tag, the service-tax value and the
                // sector, including items not in Pedido state, which are not inserted below.
                pedidoItem.setIp_registro(SessaoController.ipMaquina + " = " + OUtils.getNamePC());
                // The per-item service tax uses the rate already stored on the session order and
                // is rounded down to cents. A total of 33.35 at 10 gives 333.50 / 100 = 3.335,
                // stored as 3.33.
                if (pedidoItem.getIncide_taxa_servico()) {
                    //CALCULA A TAXA DE SERVIÇO
                    pedidoItem.setTaxa_servico_valor(pedidoItem.getTotal().multiply(pedido.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.DOWN));
                } else {
                    pedidoItem.setTaxa_servico_valor(BigDecimal.ZERO);
                }
                // The terminal's sector, when configured, overrides any sector the item already
                // had.
                if (SessaoController.parametroLogado.getSetor() != null) {
                    pedidoItem.setId_setor(SessaoController.parametroLogado.getSetor());
                }
                if ("Pedido".equals(pedidoItem.getSituacao())) {
                    // The item's id_pedido comes from the session table's pedido_corrente, not
                    // from the order read at the start of the method.
                    pedidoItem.setId_pedido(SessaoController.mesaCorrente.getPedido_corrente());
                    if (pedidoItem.getBalanca() == null) {
                        pedidoItem.setBalanca(false);
                    }

                    // Sets the unit cost from the product or its technical sheet, chosen by
                    // evento, before the row is inserted.
                    calcularCusto(pedidoItem);

                    if (pedidoItem.getDt_pedido() == null) {
                        pedidoItem.setDt_pedido(new Date());
                    }
                    if (pedidoItem.getId_usuario() == null) {
                        pedidoItem.setId_usuario(SessaoController.garconCorrente.getId_usuario());
                    }
                    // The responsible name comes from the logged user and is then overwritten by
                    // the current waiter's name when one is set. When both exist, the waiter's
                    // name is kept.
                    if (pedidoItem.getQuantidade().doubleValue() < 0) {
                        if (SessaoController.usuarioCorrente != null) {
                            if (SessaoController.usuarioCorrente.getNome() != null) {
                                pedidoItem.setResponsavel_cancelamento(SessaoController.usuarioCorrente.getNome());
                            }
                        }
                        if (SessaoController.garconCorrente != null) {
                            if (SessaoController.garconCorrente.getNome() != null) {
                                pedidoItem.setResponsavel_cancelamento(SessaoController.garconCorrente.getNome());
                            }
                        }
                        pedidoItem.setSituacao("Cancelado"); // CASO QUANTIDADE < 0 REGISTRA O ITEM COMO CANCELADO.
                    } else {
                        pedidoItem.setSituacao("Registrado");
                    }
                    // quantidade_cancelada must not be null here: a null value throws and the
                    // outer catch returns null. A negative value is stored as its absolute value.
                    if (pedidoItem.getQuantidade_cancelada().doubleValue() < 0) {
                        pedidoItem.setQuantidade_cancelada(pedidoItem.getQuantidade_cancelada().negate()); // CASO QUANTIDADE CANCELADA <0.
                    }
                    Pedido_item inserido = defaultDao.pedidoItemService.insert(pedidoItem);
                    // The source row named by cancelamento_origem gets cancelamento_destino set to
                    // the new id. Its quantidade_cancelada is reduced by the new row's quantity,
                    // which is negative, so it grows: a source with 0 cancelled and a new quantity
                    // of -2 ends with 0 - (-2) = 2.
                    if (pedidoItem.getSituacao().equals("Cancelado")) {
                        String update = "update pedido_item set cancelamento_destino = "
                                + inserido.getId_pedido_item() + ", quantidade_cancelada = "
                                + "quantidade_cancelada-" + inserido.getQuantidade()
                                + " where id_pedido_item = " + inserido.getCancelamento_origem();
                        defaultDao.pedidoItemService.CustomMerge(update);
                    }

                }
            });

            //TOTALIZAR PEDIDO_______________________________________________________________________
            BigDecimal totalProdutos = new BigDecimal(BigInteger.ZERO);
            BigDecimal totalProdutosTaxa = new BigDecimal(BigInteger.ZERO);
            BigDecimal totalDescontoCliente = new BigDecimal(BigInteger.ZERO);
            // Totals are rebuilt from every item stored for the table's order. The tax base counts
            // only products whose produto row says the tax applies, and desconto_unitario is
            // summed as the customer discount.
            List<Pedido_item> itns = carregarItensDoPedido(SessaoController.mesaCorrente.getPedido_corrente());
            for (Pedido_item pi : itns) {
                totalProdutos = totalProdutos.add(pi.getTotal());
                if (defaultDao.produtoDao.isIncideTaxaServico(pi.getId_produto())) {
                    totalProdutosTaxa = totalProdutosTaxa.add(pi.getTotal());
                }
                totalDescontoCliente = totalDescontoCliente.add(pi.getDesconto_unitario());
            }
            // The tax stays zero unless the table number lies outside the company range
            // [conta_inicio_sem_taxa, conta_fim_sem_taxa] and the company rate is positive. With a
            // range of 900–999, table 12 at rate 10 and a base of 100.00 gives 1000.00 / 100 =
            // 10.00. The result keeps the product's scale and is rounded half-even for sale type
            // A, down otherwise. A non-numeric table number throws and the method returns null.
            BigDecimal totalTaxaServico = new BigDecimal(BigInteger.ZERO);
            // SE O NÚMERO DA MESA ESTÁ FORA DO RANGE SEM TAXA, COBRA A TAXA DE SERVIÇO
            if ((Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) < SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                    || Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) > SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa())
                    && SessaoController.parametroEmpresaLogado.getTaxa_servico() != null
                    && SessaoController.parametroEmpresaLogado.getTaxa_servico().doubleValue() > 0) {
                if (SessaoController.parametroLogado.getTipoVendaECF().equals("A")) {
                    totalTaxaServico = totalProdutosTaxa.multiply(SessaoController.parametroEmpresaLogado.getTaxa_servico()).divide(new BigDecimal(100), RoundingMode.HALF_EVEN);
                } else {
                    totalTaxaServico = totalProdutosTaxa.multiply(SessaoController.parametroEmpresaLogado.getTaxa_servico()).divide(new BigDecimal(100), RoundingMode.DOWN);
                }
            }

            //CALCULA O DESCONTO PROMOCIONAL
            getDescontoPromocionalByPedido(pedido);

            // The total is products + service tax + delivery + surcharge + couvert − discount −
            // customer discount − promotional discount. valor_recebido is added and then
            // subtracted, so it leaves the sum unchanged. Example: 150.00 + 15.00 + 20.00 − 5.00 −
            // 10.00 = 170.00. Every pedido field used here must be non-null.
            BigDecimal totalDoPedido = totalProdutos
                    .add(totalTaxaServico)
                    .add(pedido.getTaxa_entrega())
                    .add(pedido.getAcrescimo())
                    .add(pedido.getCouvert())
                    .add(pedido.getValor_recebido())
                    .subtract(pedido.getValor_recebido())
                    .subtract(pedido.getDesconto())
                    .subtract(totalDescontoCliente)
                    .subtract(pedido.getDesconto_promocional());
            // A negative total only triggers a warning about advance payments; the value is still
            // saved.
            if (totalDoPedido.doubleValue() < 0) {
                Mensagem.mensagemAlerta("Este pedido ir\u00e1 ficar negativo.\nExistem adiantamentos nesta conta.");
            }
            // FORMA AS TAXAS_______________________________________________________________
            if (Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                    && Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa()) {
                // Inside the no-tax range the stored rate becomes zero, otherwise it becomes the
                // company rate. This happens after the item taxes above were computed with the
                // rate the order held before.
                pedido.setTaxa_servico(BigDecimal.ZERO);
            } else {
                pedido.setTaxa_servico(SessaoController.parametroEmpresaLogado.getTaxa_servico());
            }
            //__________________________________________________________________________--
            pedido.setTotal_pedido(totalDoPedido);
            defaultDao.pedidoService.mergenoreturn(pedido);
            // The table is reopened and its valor_total set to what is still owed: total minus
            // valor_recebido for a plain table, or the comanda sum when the table lists comandas.
            SessaoController.mesaCorrente.setSituacao("Aberta");
            //ATUALIZA O TOTALPEDIDOS SOMANDO OS VALORES DAS COMANDAS, SE NAO FOR COMANDA SOMA NORMAL
            if (SessaoController.mesaCorrente.getComandas() == null) {
                SessaoController.mesaCorrente.setValor_total(pedido.getTotal_pedido().subtract(pedido.getValor_recebido()));
            } else {
                // The comanda sum reads pedido rows from the database, so it already includes the
                // order merged just above.
                BigDecimal totalPedidosComandas = somarTotalComandas(SessaoController.mesaCorrente.getComandas(), SessaoController.mesaCorrente.getId_mesa());
                SessaoController.mesaCorrente.setValor_total(totalPedidosComandas);
            }
            defaultDao.mesaService.mergenoreturn(SessaoController.mesaCorrente);
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemException(e);
            return null;
        }
        return pedido;
    }

    /**
     * Fills each item's desconto_unitario with the first configured discount for that customer and
     * product, multiplied by the item quantity, so it holds the line discount: 1.50 on 3 units
     * gives 4.50. Items with no configured discount get zero, and desconto_cliente becomes the
     * sum. Without id_cliente nothing changes, and the order must already carry its item list.
     */
    public static void getDescontoProdutoByCliente(Pedido pedido) {
        
        if (pedido.getId_cliente() != null) {
            List<Cliente_Produto> produtosComDesconto = defaultDao.clienteDao.listaProdutosByCliente(pedido.getId_cliente());
            for (Pedido_item item : pedido.getPedidoItemList()) {
                List<Cliente_Produto> prods = produtosComDesconto.stream()
                        .filter(p -> p.getId_produto().equals(item.getId_produto()))
                        .collect(Collectors.toList());
                //Verifica se o item possui desconto
                if (!prods.isEmpty()) {
                    BigDecimal desconto = prods.get(0).getDesconto().multiply(item.getQuantidade());
                    item.setDesconto_unitario(desconto);
                } else {
                    item.setDesconto_unitario(BigDecimal.ZERO);
                }
            }
            pedido.setDesconto_cliente(
                    pedido.getPedidoItemList().stream()
                            .map(m -> m.getDesconto_unitario())
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO)
            );
            System.out.println("DESCONTO CLIENTE: "+ pedido.getDesconto_cliente());
        }

    }

    /**
     * Recomputes custo_total in SQL for all items of an order from the net quantity quantidade −
     * (quantidade_cancelada + qnt_transferida). With 5 ordered and 2 cancelled the cost is custo ×
     * 3. When the net is exactly zero, as with 3 ordered and 3 cancelled, custo × quantidade is
     * stored instead.
     */
    public void calcularCusto(Integer idPedido) {
        defaultDao.pedidoItemService.CustomMerge("update pedido_item set "
                + "custo_total = if((quantidade-(quantidade_cancelada+qnt_transferida)) = 0, (custo *quantidade),"
                + "(custo * (quantidade-(quantidade_cancelada+qnt_transferida))))"
                + " where id_pedido = " + idPedido);
    }

    /**
     * Chooses the unit cost by evento; a null evento makes the string switch throw
     * NullPointerException. A failure while computing a pizza cost is only logged and leaves the
     * previous cost in place.
     */
    public void calcularCusto(Pedido_item pi) {
        switch (pi.getEvento()) {
            case "Pizza": {
                try {
                    pi.setCusto(FichaTecnicaView.calcularCustoPizza(defaultDao.produtoService.getByID(pi.getId_produto(), new Produto()).getTamanho_pizza()));
                } catch (Exception e) {
                    LogUtils.error(e);
                }
                break;
            }
            case "Montagem": {
                pi.setCusto(FichaTecnicaView.calcularCustoMontagem(pi));
                break;
            }
            case "Ficha T\u00e9cnica": {
                pi.setCusto(FichaTecnicaView.calcularFichaTecnica(pi));
                break;
            }
            default: {
                // Plain products use custo_medio when it is positive and fall back to custo
                // otherwise, so custo_medio 0 with custo 4.20 gives 4.20.
                Produto produto = defaultDao.produtoService.getByID(pi.getId_produto(), new Produto());
                BigDecimal custo = (produto.getCusto_medio() != null && produto.getCusto_medio().doubleValue() > 0)
                        ? produto.getCusto_medio() : produto.getCusto();
                pi.setCusto(custo);
                break;
            }
        }

    }

    /**
     * Runs only when the company promotion type is UN; otherwise desconto_promocional is left as
     * it was. A product's incremental_promocional n defines groups of n + 1 units. Any failure
     * prints the order id, and the partial sum gathered so far is still stored.
     */
    public static void getDescontoPromocionalByPedido(Pedido pedido) {
        // CALCULA DESCONTO POR ITEM COMPRADO
        if (SessaoController.parametroEmpresaLogado.getTipo_promocao().equals("UN")) {
            BigDecimal totalPromocional = BigDecimal.ZERO;
            try {
                List<Pedido_item> itens = defaultDao.pedidoDao.listaItensPromocionais(pedido);
                for (Pedido_item pi : itens) {
                    Produto produto = defaultDao.produtoService.getByID(pi.getId_produto(), new Produto());
                    Integer incrementaPromocional = (produto.getIncremental_promocional() == null)
                            ? 0 : produto.getIncremental_promocional();
                    // With incremental 2 a group is 3 units, so a quantity of 7 gives 7 / 3 =
                    // 2.33, intValue 2, and a discount of 2 × preco. The division rounds half-up
                    // to two places before truncating, so 8.999 becomes 3.00 and counts as three
                    // groups. The amount is built from a double product, so it is not rounded to
                    // cents here.
                    BigDecimal qtdePromocional = new BigDecimal(incrementaPromocional + 1);
                    if (pi.getQuantidade().doubleValue() >= qtdePromocional.doubleValue()) {
                        //RECUPERO A QTDE REAL PROMOCIONAL
                        BigDecimal qtdeDescontos = pi.getQuantidade().divide(qtdePromocional, 2, RoundingMode.HALF_UP);
                        //cada grupo completo de itens na promocao desconta o preco de um item.
                        totalPromocional = totalPromocional.add(
                                new BigDecimal((qtdeDescontos.intValue() * pi.getPreco().doubleValue())));
                    }
                }
            } catch (Exception e) {
                System.out.println("Erro ao calcular o desconto promocional do pedido: " + pedido.getId_pedido());
                e.printStackTrace();
            }
            pedido.setDesconto_promocional(totalPromocional);
        }
    }

    /**
     * Registers items for an explicitly given table instead of the session one. When the table has
     * no current order but does have a number, it is reloaded by number so the item gets the right
     * id_pedido. Each inserted item gets a machine tag, a print hash for its order, and its new id
     * written back into the caller's object.
     */
    public Pedido registrarItens(List<Pedido_item> itens, Mesa mesa) {
        BigDecimal totalProdutos = BigDecimal.ZERO;
        BigDecimal totalDoPedido = BigDecimal.ZERO;
        for (Pedido_item pi : itens) {
            if ("Pedido".equals(pi.getSituacao())) {
                if (mesa.getPedido_corrente() == null && mesa.getNumero_mesa() != null) {
                    mesa = defaultDao.mesaDao.mesaPorNumero(mesa.getNumero_mesa());
                }
                pi.setId_pedido(mesa.getPedido_corrente());
                if (pi.getDt_pedido() == null) {
                    pi.setDt_pedido(new Date());
                }
                if (pi.getId_usuario() == null) {
                    pi.setId_usuario(SessaoController.garconCorrente.getId_usuario()); // AQUI UTILIZO O USUARIO LOGADO NA TELA DE CONTROLE DE GARÇONS.
                }
                // Unlike registrarItens(List), no link to the source row is written here. As
                // there, the waiter's name overrides the user's name as responsible.
                if (pi.getQuantidade().doubleValue() < 0) {
                    pi.setSituacao("Cancelado"); // CASO QUANTIDADE < 0 REGISTRA O ITEM COMO CANCELADO.
                    //POPULA O RESPONSAVEL PELO CANCELAMENTO COM A INFORMACAO QUE TEM.
                    if (SessaoController.usuarioCorrente != null) {
                        if (SessaoController.usuarioCorrente.getNome() != null) {
                            pi.setResponsavel_cancelamento(SessaoController.usuarioCorrente.getNome());
                        }
                    }
                    if (SessaoController.garconCorrente != null) {
                        if (SessaoController.garconCorrente.getNome() != null) {
                            pi.setResponsavel_cancelamento(SessaoController.garconCorrente.getNome());
                        }
                    }
                } else {
                    pi.setSituacao("Registrado");
                }
                // The machine IPv4 is looked up once and cached in the session for later
                // registrations.
                if (SessaoController.ipMaquina == null) {
                    SessaoController.ipMaquina = OUtils.getIPV4();
                }
                pi.setIp_registro(SessaoController.ipMaquina + " = " + OUtils.getNamePC());
                pi.setHash(SessaoController.getHashImpressao(pi.getId_pedido()));
                Pedido_item inserido = defaultDao.pedidoItemService.insert(pi);
                pi.setId_pedido_item(inserido.getId_pedido_item());

            }
        }

        //TOTALIZAR PEDIDO_______________________________________________________________________
        List<Pedido_item> itns = carregarItensDoPedido(mesa.getPedido_corrente());
        // The total here is only the products plus the stored taxa_servico_valor of items marked
        // as taxed; delivery, couvert, surcharge and discounts are not added. Items of 20.00 and
        // 10.00, with the first taxed at 2.00, give 32.00.
        for (Pedido_item pi : itns) {
            totalProdutos = totalProdutos.add(pi.getTotal());

        }
        //Calcula apenas o total de produtos do pedido
        //___________________________________________________________________________

        //Soma a taxa de serviço apenas dos itens em que ela incide.
        BigDecimal totalTaxaServico = itns
                .stream()
                .filter(p -> p.getIncide_taxa_servico())
                .map(Pedido_item::getTaxa_servico_valor)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        totalDoPedido = totalProdutos.add(totalTaxaServico);
        // FORMA AS TAXAS_______________________________________________________________
        Pedido pedido = defaultDao.pedidoService.getByID(mesa.getPedido_corrente(), new Pedido());
        // The session table is replaced by the given one before the no-tax range check, because
        // that check reads SessaoController.mesaCorrente.
        SessaoController.mesaCorrente = mesa;
        // LOGICA QUE VE SE A TAXA DEVE SER COBRADA OU NAO NO PEDIDO ATUAL.
        if (Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa())
                >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                && Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa())
                <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa()) {
            pedido.setTaxa_servico(BigDecimal.ZERO);
        } else {
            pedido.setTaxa_servico(SessaoController.parametroEmpresaLogado.getTaxa_servico());
        }
        //__________________________________________________________________________--
        pedido.setTotal_pedido(totalDoPedido);
        defaultDao.pedidoService.mergenoreturn(pedido);
        // The table value becomes the full order total without subtracting valor_recebido. The
        // returned order carries the caller's list, not the items reloaded from the database.
        mesa.setSituacao("Aberta");
        mesa.setValor_total(pedido.getTotal_pedido());
        pedido.setPedidoItemList(itens);
        defaultDao.mesaService.mergenoreturn(mesa);
        return pedido;
    }

    /**
     * Works like registrarItens(List, Mesa) but does no tax, machine-tag or hash handling on
     * items; the total is the plain sum of the stored item totals. The order's rate is reset only
     * when it already has one, and the range check reads the session table, not the mesa argument.
     */
    public Pedido registrarItensSemTaxa(List<Pedido_item> itens, Mesa mesa) {
        itens.forEach((pedidoItem) -> {
            if ("Pedido".equals(pedidoItem.getSituacao())) {
                pedidoItem.setId_pedido(mesa.getPedido_corrente());
                if (pedidoItem.getDt_pedido() == null) {
                    pedidoItem.setDt_pedido(new Date());
                }
                if (pedidoItem.getId_usuario() == null) {
                    pedidoItem.setId_usuario(SessaoController.garconCorrente.getId_usuario()); // AQUI UTILIZO O USUARIO LOGADO NA TELA DE CONTROLE DE GARÇONS.
                }
                if (pedidoItem.getQuantidade().doubleValue() < 0) {
                    pedidoItem.setSituacao("Cancelado"); // CASO QUANTIDADE < 0 REGISTRA O ITEM COMO CANCELADO.
                    //POPULA O RESPONSAVEL PELO CANCELAMENTO COM A INFORMACAO QUE TEM.
                    if (SessaoController.usuarioCorrente != null) {
                        if (SessaoController.usuarioCorrente.getNome() != null) {
                            pedidoItem.setResponsavel_cancelamento(SessaoController.usuarioCorrente.getNome());
                        }
                    }
                    if (SessaoController.garconCorrente != null) {
                        if (SessaoController.garconCorrente.getNome() != null) {
                            pedidoItem.setResponsavel_cancelamento(SessaoController.garconCorrente.getNome());
                        }
                    }
                } else {
                    pedidoItem.setSituacao("Registrado");
                }
                defaultDao.pedidoItemService.insertnoreturn(pedidoItem);
            }
        });

        //TOTALIZAR PEDIDO_______________________________________________________________________
        BigDecimal totalProdutos = new BigDecimal(BigInteger.ZERO);
        List<Pedido_item> itns = carregarItensDoPedido(mesa.getPedido_corrente());
        for (Pedido_item pi : itns) {
            totalProdutos = totalProdutos.add(pi.getTotal());

        }
        //Calcula apenas o total de produtos do pedido
        //___________________________________________________________________________
        BigDecimal totalDoPedido = new BigDecimal(BigInteger.ZERO);
        totalDoPedido = totalProdutos;

        // FORMA AS TAXAS_______________________________________________________________
        Pedido pedido = pedidoPorID(mesa.getPedido_corrente());
        if (pedido.getTaxa_servico() == null) {
            pedido.setTaxa_servico(BigDecimal.ZERO);
        } else {
            // LOGICA QUE VE SE A TAXA DEVE SER COBRADA OU NAO NO PEDIDO ATUAL.
            if (Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa())
                    >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                    && Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa())
                    <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa()) {
                pedido.setTaxa_servico(BigDecimal.ZERO);
            } else {
                pedido.setTaxa_servico(SessaoController.parametroEmpresaLogado.getTaxa_servico());
            }
        }
        //__________________________________________________________________________--
        pedido.setTotal_pedido(totalDoPedido);
        // The company comes from the session, and the order is merged only when it has one; a
        // failed merge is ignored.
        pedido.setId_empresa(SessaoController.empresaLogada.getId_empresa());
        mesa.setSituacao("Aberta");
        //ATUALIZA O TOTALPEDIDOS SOMANDO OS VALORES DAS COMANDAS, SE NAO FOR COMANDA SOMA NORMAL
        if (mesa.getComandas() == null) {
            mesa.setValor_total(pedido.getTotal_pedido());
        } else {
            // Unlike registrarItens(List), the comanda sum is read before this order is merged, so
            // it uses the total previously stored for this order.
            BigDecimal totalPedidosComandas = somarTotalComandas(mesa.getComandas(), mesa.getId_mesa());
            mesa.setValor_total(totalPedidosComandas);
        }
        defaultDao.mesaService.mergenoreturn(mesa);
        try {
            if (pedido.getId_empresa()!= null) {
                defaultDao.pedidoService.mergenoreturn(pedido);
                
            } else {
                System.out.println("ID DA EMPRESA TA NULO");
            }
        } catch (Exception e) {

        }

        return pedido;
    }

    /**
     * Returns every stored item of the order whatever its situacao. A null order is caught as
     * NullPointerException and yields an empty list.
     */
    public List<Pedido_item> carregarItensDoPedido(Pedido pedido) {
        try {

            try (Connection con = SessaoController.con) {
                List<Pedido_item> itns = con.createQuery("select * from pedido_item "
                        + " where id_pedido = :id")
                        .addParameter("id", pedido.getId_pedido())
                        .executeAndFetch(Pedido_item.class);
                return itns;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.error(e);
            return new ArrayList<>();
        }
    }

    /**
     * Before querying, reopens the shared session connection from Conexao when its JDBC connection
     * reports closed, because the try-with-resources blocks in this class close it after each use.
     * An SQLException from that check is only logged. A null order id matches no rows.
     */
    public List<Pedido_item> carregarItensDoPedido(Integer pedido) {
        try {
            //Reabre a conexao caso esteja fechada

            try {
                if (SessaoController.con.getJdbcConnection().isClosed()) {
                    SessaoController.con = Conexao.getSql2o().open();
                }
            } catch (SQLException ex) {
                Logger.getLogger(PedidoDao.class.getName()).log(Level.SEVERE, null, ex);
            }
            //__________________________________________________________________
            try (Connection con = SessaoController.con) {
                List<Pedido_item> itns = con.createQuery("select * from pedido_item "
                        + " where id_pedido = :id")
                        .addParameter("id", pedido)
                        .executeAndFetch(Pedido_item.class);
                return itns;
            }
        } catch (NullPointerException e) {
            LogUtils.error(e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns the order's items whose quantidade exceeds quantidade_cancelada, leaving out fully
     * cancelled ones. Rows with null in either column are also left out, by SQL comparison rules.
     */
    public List<Pedido_item> carregarItensBalancaByPedido(Integer pedido) {
        try {

            try (Connection con = SessaoController.con) {
                List<Pedido_item> itns = con.createQuery("select * from pedido_item "
                        + " pi \n"
                        + "where pi.id_pedido= :id\n"
                        + "and pi.quantidade > pi.quantidade_cancelada")
                        .addParameter("id", pedido)
                        .executeAndFetch(Pedido_item.class);
                return itns;
            }
        } catch (NullPointerException e) {
            LogUtils.error(e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns all receipts of the order in any status.
     */
    public List<Pedido_recebimento> carregarRecebimentos(Integer pedido) {
        try {

            try (Connection con = SessaoController.con) {
                List<Pedido_recebimento> itns = con.createQuery("select * from pedido_recebimento "
                        + "where id_pedido = :id")
                        .addParameter("id", pedido)
                        .executeAndFetch(Pedido_recebimento.class);
                return itns;
            }
        } catch (NullPointerException e) {
            LogUtils.error(e);
            return new ArrayList<>();
        }
    }

    /**
     * Lists the logged company's delivery orders (tipo_pedido D) except those Finalizado,
     * Cancelado or Aguardando Aceite, newest id first. A missing session company is caught and
     * yields an empty list.
     */
    public List<Pedido> ListarPedidosExpedicao() {
        try {
            reabrirConexao();
            try (Connection con = SessaoController.con) {
                List<Pedido> itns = con.createQuery("select * from pedido "
                        + "  where id_empresa = :ide and tipo_pedido = 'D' "
                        + "and situcao not in ('Finalizado','Cancelado','Aguardando Aceite') "
                        + "order by id_pedido desc")
                        .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                        .executeAndFetch(Pedido.class);
                return itns;
            }
        } catch (NullPointerException e) {
            LogUtils.error(e);
            return new ArrayList<>();
        }
    }

    /**
     * Closes the table's current order: loads it by id, marks it Finalizado with the current time
     * as closing date, and saves it through Salvar, which merges because the order already has an
     * id.
     */
    public void fecharPedido(Mesa mesa) {
        Pedido ped = PedidoService.getPedido(mesa.getPedido_corrente());
        ped.setSitucao(PedidoStatus.Finalizado.getStatus());
        ped.setDt_fechamento(new Date());
        Salvar(ped);
    }

    /**
     * Reloads items from the database and sums the totals of those that are Registrado, Cancelado
     * or Transferido. Items in other states, such as Pedido, are ignored, a null situacao throws,
     * and an order with no items gives zero. Service tax, couvert and discounts are not included.
     */
    public BigDecimal totalizarPedido(Pedido pedido) {
        pedido.setPedidoItemList(carregarItensDoPedido(pedido));
        if (pedido.getPedidoItemList().size() > 0) {
            BigDecimal totalPedido = new BigDecimal(BigInteger.ZERO);
            for (Pedido_item item : pedido.getPedidoItemList()) {
                if (item.getSituacao().equals("Registrado") || item.getSituacao().equals("Cancelado") || item.getSituacao().equals("Transferido")) {
                    totalPedido = totalPedido.add(item.getTotal());
                }
            }
            return totalPedido;
        } else {
            return new BigDecimal(BigInteger.ZERO);
        }
    }

    //Calcular o pedido sem precisar chamar o banco de dados.
    public BigDecimal totalizarPedido(List<Pedido_item> itens, Pedido pedido) {
        // Computes without the database: item totals, plus the tax of items marked as taxed, minus
        // desconto, plus acrescimo, plus couvert. Items of 40.00 and 20.00 with 4.00 tax, desconto
        // 2.00 and couvert 10.00 give 72.00. The delivery fee and the promotional and customer
        // discounts are not part of this sum.
        BigDecimal total = new BigDecimal(BigInteger.ZERO);
        BigDecimal totalOutas = new BigDecimal(BigInteger.ZERO);
        BigDecimal totalProdutos = new BigDecimal(BigInteger.ZERO);
        BigDecimal taxaServico = new BigDecimal(BigInteger.ZERO);
        totalProdutos = itens.stream()
                .map((m) -> m.getTotal())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        taxaServico = itens.stream()
                .filter(p -> p.getIncide_taxa_servico())
                .map(m -> m.getTaxa_servico_valor())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        totalOutas = totalOutas.add(taxaServico);
        totalOutas = totalOutas.subtract(pedido.getDesconto());
        totalOutas = totalOutas.add(pedido.getAcrescimo());
        // The per-person couvert keeps ten places and the couvert is rounded back to cents, so
        // 10.00 for 3 people stays 10.00 and 16.67 for 5 stays 16.67; a zero numero_pessoas still
        // throws ArithmeticException.
        BigDecimal valorDoCouvert = (pedido.getCouvert()).divide(new BigDecimal(pedido.getNumero_pessoas()), 10, RoundingMode.HALF_UP);
        totalOutas = totalOutas.add(valorDoCouvert.multiply(new BigDecimal(pedido.getNumero_pessoas())).setScale(2, RoundingMode.HALF_UP));
        total = totalOutas.add(totalProdutos);
        return total;
    }

    /**
     * Rebuilds total_pedido through totalizarPedido, so the stored total becomes products only. It
     * then reopens the order's table and saves the order through Salvar, which reloads it. The
     * order must exist, or the null from pedidoPorID throws.
     */
    public void atualizarTotaisPedido(Integer idPedido) {
        Pedido pedido = pedidoPorID(idPedido);
        pedido.setTotal_pedido(totalizarPedido(pedido));
        Mesa m = defaultDao.mesaDao.mesaPorID(pedido.getId_mesa());
        m.setSituacao("Aberta");
        defaultDao.mesaService.mergenoreturn(m);
        Salvar(pedido);
    }

    /**
     * between is a comma-separated list of comanda numbers turned into quoted SQL literals, so
     * "4,7" becomes '4','7'. Only unfinished orders of this table are returned.
     */
    public List<Pedido> listarComandasBetween(String between, Mesa mesa) {
        String sql = "select * from pedido "
                + " where numero_comanda in (" + getStringDelimited(between) + ")"
                + " and situcao != 'Finalizado'"
                + " and id_mesa = " + mesa.getId_mesa();
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .executeAndFetch(Pedido.class);
        }
    }

    /**
     * Finds the unfinished order of one comanda on one table, or null when there is none. With
     * several matches only the first row returned is used.
     */
    public Pedido pesquisarComanda(String comanda, Integer mesa) {
        String sql = "select * from pedido "
                + " where numero_comanda = :numero_comanda"
                + " and id_mesa = :id_mesa"
                + " and situcao != 'Finalizado'";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("numero_comanda", comanda)
                    .addParameter("id_mesa", mesa)
                    .executeAndFetchFirst(Pedido.class);
        }
    }

    /**
     * Sums total_pedido over the table's unfinished comandas. SQL SUM over no matching rows is
     * NULL, so the result can be null.
     */
    public BigDecimal somarTotalComandas(String between, Integer idMesa) {
        String sql = "select sum(total_pedido) from pedido where numero_comanda "
                + "in (" + getStringDelimited(between) + ") "
                + "and id_mesa = " + idMesa + " and situcao != 'Finalizado'";
        try (Connection con = SessaoController.con) {
            BigDecimal con2 = con.createQuery(sql)
                    .executeScalar(BigDecimal.class);
            return con2;
        }
    }

    /**
     * Returns the stored total of one order, or null when the id does not exist.
     */
    public BigDecimal valorComanda(Integer idPedido) {
        String sql = "select total_pedido from pedido where id_pedido = :idPed";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("idPed", idPedido)
                    .executeScalar(BigDecimal.class);
        }
    }

    /**
     * Counts tables whose comandas text contains the number followed by a comma, preceded by a
     * comma, or as the whole value. With "3,12,20", 3 matches the first pattern and 20 the second,
     * and a table holding only "7" matches by equality. Returns true when the count is zero,
     * meaning no table lists the number.
     */
    public Boolean verificaSeExisteComanda(String numeroComanda) {
        String sql = "select count(comandas) from mesa "
                + "where "
                + "(comandas like :inicio "
                + "or comandas like :fim "
                + "or comandas = :comanda)";
        Integer ret = 0;
        try (Connection con = SessaoController.con) {
            ret = con.createQuery(sql)
                    .addParameter("inicio", "%" + numeroComanda + ",%")
                    .addParameter("fim", "%," + numeroComanda + "%")
                    .addParameter("comanda", numeroComanda)
                    .executeScalar(Integer.class);
        }
        return (ret == 0);
    }

    /**
     * Splits on commas through OUtils.delimitar, wraps every part in single quotes, joins them
     * with commas, and drops the final comma with substring. If the split yields no parts,
     * substring(0, -1) throws.
     */
    public String getStringDelimited(String between) {
        List<String> lis = OUtils.delimitar(between, ",");
        StringBuilder sb = new StringBuilder();
        lis.stream().forEach((s) -> {
            // escapa barras e aspas para manter o valor dentro do literal SQL
            String valor = s == null ? null : s.replace("\\", "\\\\").replace("'", "''");
            sb.append("'").append(valor).append("'").append(",");
        });
        return sb.toString().substring(0, sb.length() - 1);
    }

    /**
     * Returns at most ten delivery orders of the customer. There is no ORDER BY, so the database
     * decides which ten come back.
     */
    public List<Pedido> listarPedidosDoClienteBalcao(Integer idCliente) {
        String sql = "select * from pedido "
                + " where id_cliente = :idc and tipo_pedido = 'D'"
                + " limit 10";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("idc", idCliente)
                    .executeAndFetch(Pedido.class);
        }
    }

    /**
     * Counts the logged company's delivery orders in one situacao. COUNT is never null, and
     * setScale(0) on the whole-number result needs no rounding.
     */
    public BigDecimal countDelivery(String situacao) {
        String sql = "select count(situcao) from pedido "
                + "where tipo_pedido = 'D'"
                + " and id_empresa =:ide"
                + " and situcao = :situ";
        reabrirConexao();
        try (Connection con = SessaoController.con) {
            BigDecimal bd = con
                    .createQuery(sql)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .addParameter("situ", situacao)
                    .executeScalar(BigDecimal.class);
            return bd.setScale(0);
        }
    }

    /**
     * Lists the company's delivery orders in the given situacao over all dates, newest id first.
     */
    public List<Pedido> pesquisarDelivery(String situacao) {
        String sql = "select * from pedido "
                + " where tipo_pedido = 'D'"
                + " and id_empresa =:ide"
                + " and situcao = :situ "
                + " order by id_pedido desc";
        reabrirConexao();
        try (Connection con = SessaoController.con) {
            return con
                    .createQuery(sql)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .addParameter("situ", situacao)
                    .executeAndFetch(Pedido.class);
        }
    }

    /**
     * Lists every delivery order of the company opened from DataUtil.addDia(now, -3) up to now,
     * whatever its situacao, newest id first.
     */
    public List<Pedido> pesquisarDelivery() {
        String sql = "select * from pedido "
                + " where tipo_pedido = 'D'"
                + " and id_empresa =:ide"
                + " and dt_abertura >= :ini"
                + " and dt_abertura <= :fim"
                + " order by id_pedido desc";
        reabrirConexao();
        try (Connection con = SessaoController.con) {
            return con
                    .createQuery(sql)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .addParameter("ini", DataUtil.addDia(new Date(), -3))
                    .addParameter("fim", new Date())
                    .executeAndFetch(Pedido.class);
        }
    }

    public void reabrirConexao() {
    }

    /**
     * Uses the same three-day window as pesquisarDelivery(), written with BETWEEN so both ends are
     * inclusive, and leaves out Finalizado and Cancelado orders.
     */
    public List<Pedido> pesquisarDeliverySemFinalizados() {
        String sql = "select * from pedido "
                + " where tipo_pedido = 'D'"
                + " and id_empresa =:ide"
                + " and dt_abertura between :ini and :fim"
                + " and situcao not in ('Finalizado','Cancelado') "
                + " order by id_pedido desc";
        reabrirConexao();
        try (Connection con = SessaoController.con) {
            return con
                    .createQuery(sql)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .addParameter("ini", DataUtil.addDia(new Date(), -3))
                    .addParameter("fim", new Date())
                    .executeAndFetch(Pedido.class);
        }
    }

    /**
     * Deletes every pedido_item row whose id_pedido equals the argument, so all items of that
     * order go at once.
     */
    public void excluirPedidoItem(Integer idPI) {
        String sql = "delete from pedido_item where id_pedido = :idpi";
        try (Connection con = SessaoController.con) {
            con.createQuery(sql)
                    .addParameter("idpi", idPI)
                    .executeUpdate();
        }
    }

    /**
     * Reverses an order in place. Every item becomes Cancelado with the user, or the waiter when
     * present, as responsible. Each unreversed Recebimento cash entry gets a matching Estorno
     * entry and is flagged estornado, and receipts in Recebido become Devolvido. The session's
     * cash register is reprocessed last so its balances see all these rows.
     */
    public void estornarPedido(Pedido pedido) {
        String sqlItens = "select * from pedido_item "
                + " where id_pedido = " + pedido.getId_pedido();
        List<Pedido_item> itens = defaultDao.pedidoItemService.customSelect(sqlItens, new Pedido_item());
        itens.forEach(i -> {
            i.setSituacao("Cancelado");
            if (SessaoController.usuarioCorrente != null) {
                if (SessaoController.usuarioCorrente.getNome() != null) {
                    i.setResponsavel_cancelamento(SessaoController.usuarioCorrente.getNome());
                }
            }
            if (SessaoController.garconCorrente != null) {
                if (SessaoController.garconCorrente.getNome() != null) {
                    i.setResponsavel_cancelamento(SessaoController.garconCorrente.getNome());
                }
            }
            defaultDao.pedidoItemService.mergenoreturn(i);
        });
        String sql = "select * from caixa_item where tipo = 'Recebimento'"
                + " and estornado = 0"
                + " and  id_pedido = " + pedido.getId_pedido();
        List<Caixa_item> caixaItens = defaultDao.caixaItemService.customSelect(sql, new Caixa_item());
        caixaItens.forEach(ci -> {
            // The reversal copies value, register, payment method and order from the original
            // entry, is marked D, and uses the company's reversal account.
            Caixa_item item = new Caixa_item(ci.getId_caixa(), "Estorno de pagamento efetuado no balc\u00e3o. Saiu da tela/sistema enquanto recebida!",
                    ci.getValor(), "D", new Date());
            item.setTipo("Estorno");
            item.setId_plano_contas(SessaoController.parametroEmpresaLogado.getId_plano_contas_estorno_recebimentos());
            item.setHora(new Date());
            item.setId_forma_quitacao(ci.getId_forma_quitacao());
            item.setForma_quitacao(ci.getForma_quitacao());
            item.setId_pedido(ci.getId_pedido());
            defaultDao.caixaItemService.insertnoreturn(item);
            ci.setEstornado(true);
            defaultDao.caixaItemService.mergenoreturn(ci);
        });

        String sql2 = "select * from pedido_recebimento "
                + " where "
                + " status  = 'Recebido'"
                + " and  id_pedido = " + pedido.getId_pedido();
        List<Pedido_recebimento> pedRecebidos = defaultDao.pedidoRecebimentoService.customSelect(sql2, new Pedido_recebimento());
        pedRecebidos.forEach(r -> {
            r.setStatus("Devolvido");
            // Flags every cash entry tied to this receipt id as reversed before saving the receipt
            // as Devolvido.
            defaultDao.caixaService.CustomMerge("update caixa_item set estornado = 1 "
                    + "where id_pedido_recebimento = " + r.getId_pedido_recebimento());
            defaultDao.pedidoRecebimentoService.mergenoreturn(r);
        });
        // The order is marked Cancelado only after its items and receipts have been reversed.
        pedido.setSitucao(PedidoStatus.Cancelado.getStatus());
        defaultDao.pedidoService.mergenoreturn(pedido);
        defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente); //FORÇA PROCESSAR OS DADOS DO CAIXA.
    }

    /**
     * Both ends are exclusive: a date equal to min or max returns false.
     */
    public boolean dateBetween(Date min, Date max, Date d) {
        return (d.after(min) && d.before(max));
    }

    /**
     * Checks whether currentTime lies in [startTime, stopTime). When stop is before start, the
     * window crosses midnight: stop moves a day ahead, and a current time before the old stop also
     * moves a day. For 22:00–02:00 on one date, 01:00 moves to the next day and returns true,
     * 23:00 returns true, and 03:00 returns false. Full dates are compared, so all three should
     * share a date.
     */
    public static boolean isTimeBetweenTwoTime(Date startTime, Date stopTime, Date currentTime) {
        Calendar StartTime = Calendar.getInstance();
        StartTime.setTime(startTime);
        Calendar CurrentTime = Calendar.getInstance();
        CurrentTime.setTime(currentTime);
        Calendar StopTime = Calendar.getInstance();
        StopTime.setTime(stopTime);

        if (stopTime.compareTo(startTime) < 0) {
            if (CurrentTime.compareTo(StopTime) < 0) {
                CurrentTime.add(Calendar.DATE, 1);
            }
            StopTime.add(Calendar.DATE, 1);
        }
        if (CurrentTime.compareTo(StartTime) >= 0 && CurrentTime.compareTo(StopTime) < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the active couvert setting only when one exists and the order has no id_couvert yet;
     * once id_couvert is set, later calls skip, so the couvert is added to total_pedido only once.
     * With 15.00 per person and 2 people, the couvert is 30.00. A zero or missing per-person value
     * keeps the existing couvert, which is still added to the total.
     */
    public void setarValorCouvertFechamentoConta(Pedido pedido) {
        SessaoController.couvertLoad();
        if (SessaoController.couvertCorrente != null && pedido.getId_couvert() == null) {
            pedido.setId_couvert(SessaoController.couvertCorrente.getId_configuracao_couvert());
            pedido.setValor_couvert_pessoa(SessaoController.couvertCorrente.getValor());
            if (pedido.getValor_couvert_pessoa() != null && pedido.getValor_couvert_pessoa().doubleValue() > 0.0) {
                pedido.setCouvert(pedido.getValor_couvert_pessoa().multiply(new BigDecimal(pedido.getNumero_pessoas())));
            }
            pedido.setTotal_pedido(
                    pedido.getTotal_pedido()
                            .add(pedido.getCouvert())
            );
            defaultDao.pedidoService.mergenoreturn(pedido);
        }

    }

    /**
     * Prints the closing bill for an order. ticketMedio is the amount still owed split per person,
     * rounded half-even at the owed amount's scale: 100.00 − 20.00 = 80.00 over 3 people gives
     * 26.67. A zero numero_pessoas makes this division throw.
     */
    public void imprimirConta(
            Pedido p,
            Mesa mesa,
            List<Pedido_item> itensData
    ) throws JRException, IOException, PrinterException {
        BigDecimal totalPedido = p.getTotal_pedido();
        BigDecimal totalRecebido = p.getValor_recebido();
        BigDecimal ticketMedio = totalPedido.subtract(totalRecebido)
                .divide(new BigDecimal(p.getNumero_pessoas()), RoundingMode.HALF_EVEN);
        BigDecimal totalProdutos = itensData.stream()
                .map(m -> m.getTotal())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        Map parametros = new HashMap();
        parametros.put("gracon", SessaoController.garconCorrente.getNome());
        parametros.put("gracon", SessaoController.garconCorrente.getNome());
        parametros.put("mesa", mesa.getNumero_mesa());
        parametros.put("terminal", SessaoController.parametroLogado.getTerminal());
        parametros.put("numero_pessoas", p.getNumero_pessoas().toString());
        parametros.put("meio_pagamento", OUtils.formataParaMoeda(ticketMedio));
        com.obdanix.ECF.model.Cliente cliente = p.getId_cliente() == null ? null : defaultDao.clienteService.getByID(p.getId_cliente(), new com.obdanix.ECF.model.Cliente());
        parametros.put("endereco", SessaoController.empresaLogada.getLogradouro() + ", " + SessaoController.empresaLogada.getNumero());
        parametros.put("cgc_cliente", cliente == null ? "" : cliente.getCgcpf());
        parametros.put("nome_cliente", cliente == null ? "" : cliente.getNome());
        parametros.put("cgc_empresa", SessaoController.empresaLogada.getCnpj());

        // If any lookup here fails, the exception is swallowed and the keys after it are missing
        // from the report parameters.
        try {
            parametros.put("cep", SessaoController.empresaLogada.getCep());
            parametros.put("cidade", defaultDao.enderecoDao.pesquisaCidadePorID(SessaoController.empresaLogada.getId_cidade()).getNome());
            parametros.put("estado", defaultDao.enderecoDao.pesquisaEstadoPorID(SessaoController.empresaLogada.getId_estado()).getUf());
            parametros.put("empresa_nome", SessaoController.empresaLogada.getNome_fantasia());
            parametros.put("fone", SessaoController.empresaLogada.getTelefone());
        } catch (Exception e) {
        }

        // itns is the caller's list itself, so the renaming, rescaling and sorting below change
        // itensData in place.
        List<Pedido_item> itns = new ArrayList<>();
        itns = itensData;
        List<Pedido_recebimento> rcbtos = defaultDao.pedidoRecebimentoService.customSelect(
                "select * from pedido_recebimento "
                + " where id_pedido = " + p.getId_pedido() + ""
                + " and status = 'Recebido'",
                new Pedido_recebimento());
        // The printed service tax is the sum of the stored taxa_servico_valor over taxed items,
        // while taxaServicoPercentual shows the order's rate.
        BigDecimal totalTaxa = itensData.stream()
                .filter(pc -> pc.getIncide_taxa_servico())
                .map(Pedido_item::getTaxa_servico_valor)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        parametros.put("total_produtos", OUtils.formataParaMoeda(totalProdutos));
        parametros.put("taxa_servico", OUtils.formataParaMoeda(totalTaxa));
        parametros.put("taxaServicoPercentual", (p.getTaxa_servico() + " %"));
        parametros.put("couvert", OUtils.formataParaMoeda(p.getCouvert()));
        parametros.put("totalPromocional", OUtils.formataParaMoeda(p.getDesconto_promocional()));
        parametros.put("desconto", OUtils.formataParaMoeda(p.getDesconto()));
        // The customer discount is recomputed from the session's current order, not from p, so it
        // matches p only when the session holds the same order.
        parametros.put("desconto_cliente", OUtils.formataParaMoeda(calculaDescontoPorCliente()));
        parametros.put("acrescimo", OUtils.formataParaMoeda(p.getAcrescimo()));
        parametros.put("totalPedido", OUtils.formataParaMoeda(totalPedido));
        parametros.put("valor_recebido", OUtils.formataParaMoeda(totalRecebido));
        parametros.put("total", OUtils.formataParaMoeda(totalPedido.subtract(totalRecebido)));
        parametros.put("recebimentos", new JRBeanCollectionDataSource(rcbtos));
        parametros.put("pedido", p.getId_pedido());
        // Promotional items get a (Promocao) suffix, and whole-number quantities are printed
        // without decimals, so 2.000 prints as 2. Pizza messages have each non-empty line indented
        // by three spaces.
        itns.stream().forEach(pi -> {
            if (pi.getItem_promocional()) {
                pi.setProduto(pi.getProduto() + " (Promocao)");
            }
            if (OUtils.isInteiro(pi.getQuantidade())) {
                pi.setQuantidade(pi.getQuantidade().setScale(0));
            }
            if (pi.getEvento().equals("Pizza")) {
                String[] lines = pi.getMensagem().split("\r\n|\r|\n");
                StringBuilder sb = new StringBuilder();
                int last = 1;
                for (String line : lines) {
                    if (!line.isEmpty()) {
                        if (last == lines.length) {
                            sb.append("   ").append(line);
                        } else {
                            sb.append("   ").append(line).append("\n");
                        }
                        last++;
                    }
                }
                pi.setMensagem(sb.toString());
            }
        });
        try {
            // The default tipo is written into the session printer object, so later prints see it
            // too. Type 1, or more than 60 items, prints through ComprovantesFactory. Otherwise
            // items are sorted by product name and printed with the company's promotional message.
            // A NullPointerException from the printer setup is only logged.
            if (SessaoController.impressoraPadrao.getTipo() == null) {
                SessaoController.impressoraPadrao.setTipo("0");//Por padrão, imprime gráfica.
            }
            if (SessaoController.impressoraPadrao.getTipo().equals("1") || itns.size() > 60) {
                ComprovantesFactory.FechamentoConta(p, parametros);
            } else {
                Collections.sort(itns, (first, second) -> {
                    return first.getProduto().compareTo(second.getProduto()); // Ascending
                });

                parametros.put("mensagem", SessaoController.parametroEmpresaLogado.getMensagem_promocional());
                RelatorioUtil.imprimirComprovateFechamento(parametros, itns);
            }
        } catch (NullPointerException e) {
            System.out.println("ERRO NA CONFIGURACAO DE IMPRESSORAS!");
            LogUtils.error(e);
        }
    }

    /**
     * Sums desconto_unitario over the stored items of the session's current order. Any exception,
     * such as a null discount, gives zero, and no current order also gives zero.
     */
    public static BigDecimal calculaDescontoPorCliente() {
        try {
            List<Pedido_item> itens = defaultDao.pedidoDao.carregarItensDoPedido(SessaoController.pedidoCorrente);
            return itens.stream().map(p -> p.getDesconto_unitario())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Reprints a past bill from stored data. Items and all receipts are reloaded, each receipt
     * becomes a Reimpressao_Recebimentos line with value, payment method and customer name, and
     * item names are refreshed from the product table before DETALHE_CONTA.jasper is printed.
     */
    public void reimprimirConta(Pedido p) throws JRException, IOException, PrinterException {
        Mesa mesa = defaultDao.mesaService.getByID(p.getId_mesa(), new Mesa());
        List<Pedido_item> itensData = defaultDao.pedidoDao.carregarItensDoPedido(p.getId_pedido());
        List<Pedido_recebimento> itensRecebimento
                = defaultDao.pedidoDao.carregarRecebimentos(p.getId_pedido());
        List<Reimpressao_Recebimentos> contas = new ArrayList<>();
        itensRecebimento.forEach((pp) -> {
            contas.add(new Reimpressao_Recebimentos(pp.getValor_recebido(),
                    pp.getId_forma_quitacao(), pp.getNome_cliente()));
        });
        // Uses the same per-person owed amount as imprimirConta; a zero numero_pessoas makes the
        // division throw.
        BigDecimal ticketMedio = p.getTotal_pedido().subtract(p.getValor_recebido())
                .divide(new BigDecimal(p.getNumero_pessoas()), RoundingMode.HALF_EVEN);
        Map parametros = new HashMap();
        parametros.put("gracon", SessaoController.garconCorrente.getNome());
        parametros.put("mesa", mesa.getNumero_mesa().toString());
        parametros.put("terminal", SessaoController.parametroLogado.getTerminal());
        parametros.put("numero_pessoas", p.getNumero_pessoas().toString());
        //Incluir totais do pedido.
        parametros.put("valor_recebido", p.getValor_recebido());
        parametros.put("valor_troco", p.getValor_troco());
        parametros.put("meio_pagamento", OUtils.formataParaMoeda(ticketMedio));
        parametros.put("taxa_servico", OUtils.formataParaMoeda(p.getTaxa_servico()));
        parametros.put("endereco", SessaoController.garconCorrente.getNome());
        parametros.put("cgc_cliente", SessaoController.garconCorrente.getNome());
        parametros.put("nome_cliente", SessaoController.garconCorrente.getNome());
        parametros.put("cgc_empresa", SessaoController.garconCorrente.getNome());

        parametros.put("cep", SessaoController.empresaLogada.getCep());
        parametros.put("cidade", defaultDao.enderecoDao.pesquisaCidadePorID(SessaoController.empresaLogada.getId_cidade()).getNome());
        parametros.put("estado", defaultDao.enderecoDao.pesquisaEstadoPorID(SessaoController.empresaLogada.getId_estado()).getUf());
        parametros.put("empresa_nome", SessaoController.empresaLogada.getNome_fantasia());
        parametros.put("fone", SessaoController.empresaLogada.getTelefone());

        parametros.put("total", OUtils.formataParaMoeda(p.getTotal_pedido()));
        // Replaces the raw valor_recebido value put earlier with its currency text, because the
        // map keeps only the last value for a key.
        parametros.put("valor_recebido", OUtils.formataParaMoeda(p.getValor_recebido()));
        parametros.put("couvert", OUtils.formataParaMoeda(p.getCouvert()));
        parametros.put("total_recebido", OUtils.formataParaMoeda(p.getValor_recebido()));
        parametros.put("aberutra", p.getDt_abertura());
        parametros.put("encerramento", OUtils.formataDataTime(p.getDt_fechamento()));
        parametros.put("recebimentos_list", new JRBeanCollectionDataSource(contas));
        List<Pedido_item> itns = new ArrayList<>();
        itns = itensData;
        itns.stream().forEach(pi -> {
            pi.setProduto(defaultDao.produtoDao.getDescricao(pi.getId_produto()));
        });
        RelatorioUtil.imprimir(parametros, itns, "DETALHE_CONTA.jasper");
    }

    /**
     * Prints a receipt slip for an order. The tax shown sums taxa_servico_valor over all items,
     * without the taxed-only filter used in imprimirConta. Item names are refreshed from the
     * product table, which changes the caller's list objects.
     */
    public void imprimirComprovante(
            Pedido p,
            Mesa mesa,
            List<Pedido_item> itensData
    ) throws JRException, IOException, PrinterException {

        BigDecimal ticketMedio = p.getTotal_pedido().subtract(p.getValor_recebido())
                .divide(new BigDecimal(p.getNumero_pessoas()), RoundingMode.HALF_EVEN);

        Map parametros = new HashMap();
        parametros.put("gracon", SessaoController.garconCorrente.getNome());
        parametros.put("mesa", mesa.getNumero_mesa().toString());
        parametros.put("terminal", SessaoController.parametroLogado.getTerminal());
        parametros.put("numero_pessoas", p.getNumero_pessoas().toString());
        //Incluir totais do pedido.
        parametros.put("valor_recebido", SessaoController.garconCorrente.getNome());
        parametros.put("valor_troco", SessaoController.garconCorrente.getNome());

        parametros.put("meio_pagamento", OUtils.formataParaMoeda(ticketMedio));
        BigDecimal totalOutas = (itensData.stream()
                .map(m -> m.getTaxa_servico_valor())
                .reduce(BigDecimal.ZERO, BigDecimal::add));

        parametros.put("taxa_servico", OUtils.formataParaMoeda(totalOutas));
        parametros.put("endereco", SessaoController.garconCorrente.getNome());
        parametros.put("cgc_cliente", SessaoController.garconCorrente.getNome());
        parametros.put("nome_cliente", SessaoController.garconCorrente.getNome());
        parametros.put("cgc_empresa", SessaoController.garconCorrente.getNome());

        parametros.put("cep", SessaoController.empresaLogada.getCep());
        parametros.put("cidade", defaultDao.enderecoDao.pesquisaCidadePorID(SessaoController.empresaLogada.getId_cidade()).getNome());
        parametros.put("estado", defaultDao.enderecoDao.pesquisaEstadoPorID(SessaoController.empresaLogada.getId_estado()).getUf());
        parametros.put("empresa_nome", SessaoController.empresaLogada.getNome_fantasia());
        parametros.put("fone", SessaoController.empresaLogada.getTelefone());

        parametros.put("total", OUtils.formataParaMoeda(p.getTotal_pedido()));
        // Replaces the earlier valor_recebido entry with the formatted received amount.
        parametros.put("valor_recebido", OUtils.formataParaMoeda(p.getValor_recebido()));
        parametros.put("couvert", OUtils.formataParaMoeda(p.getCouvert()));

        List<Pedido_item> itns = new ArrayList<>();
        itns = itensData;
        itns.stream().forEach(pi -> {
            pi.setProduto(defaultDao.produtoDao.getDescricao(pi.getId_produto()));
        });
        RelatorioUtil.imprimirComprovateRecebimento(parametros, itns);
    }

    /**
     * Recomputes item prices, item taxes and the order total in the same way as
     * preProcessarValoresConta. Items, receipts, products, the order and the table are read and
     * written through SqlMap instances built on getConHomologacao and getSql2oHomologacao.
     * Promotional and customer discounts are not applied, and the table's valor_total is set to
     * the full total without subtracting receipts.
     */
    public void preProcessarValoresContaAnother(Mesa mmes, Pedido ped2) {
        SqlMap<Mesa> mesaService = new SqlMap<>(new Mesa(),
                SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        SqlMap<Pedido> pedidoService = new SqlMap<>(new Pedido(),
                SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        SqlMap<Pedido_item> pedidoItemService = new SqlMap<>(new Pedido_item(),
                SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        SqlMap<Pedido_recebimento> pedidoRecebimentoService = new SqlMap<>(new Pedido_recebimento(),
                SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        new SqlMap<>(new Usuario(),
                SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        new SqlMap<>(new Caixa(),
                SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        new SqlMap<>(new Caixa_item(),
                SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        new SqlMap<>(new Forma_quitacao(),
                SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        SqlMap<Produto> produtoService = new SqlMap<>(new Produto(),
                SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        Pedido pedido = new Pedido();
        // For table orders, the order is reread from the table's pedido_corrente, stamped with the
        // closing time, and given its couvert. A delivery order (D) is used as passed in.
        if (ped2.getTipo_pedido().equals("D") == false) {
            pedido = pedidoService.getByID(mmes.getPedido_corrente(), new Pedido());
            pedido.setDt_fechamento(new Date());
            defaultDao.pedidoDao.setarValorCouvertFechamentoConta(pedido);
        } else {
            pedido = ped2;
        }
        List<Pedido_item> itens = pedidoItemService.
                customSelect("select * from pedido_item "
                        + "where id_pedido =" + pedido.getId_pedido());
        BigDecimal totalProdutos = new BigDecimal(BigInteger.ZERO);
        BigDecimal totalProdutosCobramTaxa = new BigDecimal(BigInteger.ZERO);

        // Only receipts in Recebido status count toward valor_recebido.
        List<Pedido_recebimento> recebimentos = pedidoRecebimentoService
                .customSelect("Select "
                        + defaultDao.pedidoRecebimentoService.getFields(new Pedido_recebimento())
                        + " From pedido_recebimento "
                        + "where id_pedido = " + pedido.getId_pedido()
                        + " and status = 'Recebido'", new Pedido_recebimento());
        //USAR PRODUTO DE SERVICO PARA GARANTIR QUE VAI INCIDIR TAXA OU NAO.
        for (Pedido_item pi : itens) {
            Produto p = produtoService.getByIDCustomQuery("select "
                    + "descricao, evento, valor_montagem_incidem, preco, incide_taxa_servico "
                    + "from produto where id_produto = " + pi.getId_produto(), new Produto());

            pi.setProduto(p.getDescricao());
            // A Montagem item with flavours, whose product has valor_montagem_incidem, costs the
            // product price plus the flavour prices parsed from the sabores_pizza JSON: a base of
            // 30.00 with flavours of 5.00 and 7.50 gives 42.50. Pizzas keep their own price, and
            // every other item takes the current product price.
            if (pi.getEvento().equals("Montagem") && pi.getSabores_pizza() != null) {
                if (p.getValor_montagem_incidem() == null) {
                    p.setValor_montagem_incidem(Boolean.FALSE);
                }
                if (p.getValor_montagem_incidem()) {
                    List<PedidoItemMontagem> pim = new Gson()
                            .fromJson(pi.getSabores_pizza(), new TypeToken<List<PedidoItemMontagem>>() {
                            }.getType());
                    //CASO NÃO TENHA NADA NA LISTA DA MONTAGEM, PEGAR O PRECO DO PRODUTO CADASTRADO.
                    if (pim != null && pim.size() > 0) {
                        BigDecimal totalPreco = pim.stream().map(pp -> pp.getPreco())
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        pi.setPreco(p.getPreco().add(totalPreco));
                    } else {
                        pi.setPreco(p.getPreco());
                    }
                } else {
                    pi.setPreco(p.getPreco());
                }
            } else {
                if (pi.getEvento().equals("Pizza")) {
                    pi.setPreco(pi.getPreco());
                } else {
                    pi.setPreco(p.getPreco());
                }
            }

            // The line total is price × quantity in cents, half-even for sale type A and truncated
            // otherwise. For example, 3.99 × 1.255 = 5.00745 gives 5.01 or 5.00.
            if (SessaoController.parametroLogado.getTipoVendaECF().equals("A")) {
                pi.setTotal(pi.getPreco().multiply(pi.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
            } else {
                pi.setTotal(pi.getPreco().multiply(pi.getQuantidade()).setScale(2, RoundingMode.DOWN));
            }
            // Only table orders (M) get item tax. Inside the no-tax range, the order rate and the
            // item tax are zeroed. Outside it, the company rate is set on the order and taxed
            // products get total × rate / 100 rounded down to cents.
            if (pedido.getTipo_pedido().equals("M")) {
                //CONTAS DO GARÇOM
                if (Integer.parseInt(mmes.getNumero_mesa()) >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                        && Integer.parseInt(mmes.getNumero_mesa()) <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa()) {
                    pedido.setTaxa_servico(BigDecimal.ZERO);
                    pi.setIncide_taxa_servico(false);
                    pi.setTaxa_servico_valor(BigDecimal.ZERO);
                } else {
                    pedido.setTaxa_servico(SessaoController.parametroEmpresaLogado.getTaxa_servico());
                    if (p.getIncide_taxa_servico()) {
                        pi.setIncide_taxa_servico(true);

                        if (pedido.getTaxa_servico().doubleValue() > 0.0) {
                            pi.setTaxa_servico_valor(
                                    pi.getTotal().multiply(pedido.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.DOWN)
                            );
                        } else {
                            pi.setTaxa_servico_valor(BigDecimal.ZERO);
                        }
                    } else {
                        pi.setIncide_taxa_servico(false);
                        pi.setTaxa_servico_valor(BigDecimal.ZERO);
                    }
                }
            }
            // Each repriced item is saved before the totals below are summed from the same
            // objects.
            pedidoItemService.mergenoreturn(pi);
        }
        totalProdutos = itens.stream()
                .map((m) -> m.getTotal())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The tax base is re-queried per item and counts only products whose incide_taxa_servico
        // reads back as the string 1.
        totalProdutosCobramTaxa = itens.stream()
                .filter(p -> "1".equals(produtoService.CustomQueryString("select incide_taxa_servico from produto where id_produto = '" + p.getId_produto() + "'")))
                .collect(Collectors.toList())
                .stream()
                .map(m -> m.getTotal())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal servico = new BigDecimal(BigInteger.ZERO);
        BigDecimal entrega = pedido.getTaxa_entrega();
        BigDecimal couvert = pedido.getCouvert();
        BigDecimal acrescimo = pedido.getAcrescimo();
        BigDecimal desconto = pedido.getDesconto();
        BigDecimal recebido = recebimentos.stream()
                .map(m -> m.getValor_recebido())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The rate is first reduced to a two-place fraction, truncated: 10 gives 0.10 and 12.5
        // gives 0.125 → 0.12. A base of 200.00 at 12.5 therefore yields 24.0000.
        if (pedido.getTaxa_servico().doubleValue() > 0) {
            servico = totalProdutosCobramTaxa
                    .multiply(pedido.getTaxa_servico().divide(new BigDecimal(100), 2, RoundingMode.DOWN));
        }
        // The total is summed as a double and then rounded half-up to cents; every component field
        // of the order must be non-null.
        Double valortotal = totalProdutos.doubleValue();
        valortotal += servico.doubleValue();
        valortotal += entrega.doubleValue();
        valortotal += couvert.doubleValue();
        valortotal += acrescimo.doubleValue();
        valortotal -= desconto.doubleValue();
        pedido.setValor_recebido(recebido);
        pedido.setTotal_pedido(new BigDecimal(valortotal).setScale(2, RoundingMode.HALF_UP));
        //ATUALIZA A MESA EM SEGUIDA
        mesaService.CustomMerge("update mesa set valor_total = " + pedido.getTotal_pedido()
                + " where id_mesa = " + pedido.getId_mesa());
        ped2 = pedidoService.merge((pedido));
    }


    /**
     * Runs the final recalculation before a bill is closed. The couvert and the promotional
     * discount are set first, then items are loaded and customer discounts applied. Every item is
     * then repriced, retaxed, costed from the product table and saved. The order total, the
     * received amount and the table's remaining value are written last, and the session order and
     * table are replaced by the saved ones.
     */
    public void preProcessarValoresConta(Mesa mmes, Pedido ped2) {
        Pedido pedido = new Pedido();
        if (ped2.getTipo_pedido().equals("D") == false) {

            pedido = defaultDao.pedidoService.getByID(mmes.getPedido_corrente(), new Pedido());

            defaultDao.pedidoDao.setarValorCouvertFechamentoConta(pedido);
        } else {
            pedido = ped2;
        }
        //Calcula o desconto promocional antes de trazer os valores dos itens do pedido.
        getDescontoPromocionalByPedido(pedido);
        List<Pedido_item> itens = defaultDao.pedidoDao.carregarItensDoPedido(pedido.getId_pedido());
        pedido.setPedidoItemList(itens);
        //------CALCULA O DESCONTO_POR_CLIENTE
        if (pedido.getId_cliente() != null && pedido.getId_cliente() > 1) {
            // Customer discounts run only for customer ids above 1.
            getDescontoProdutoByCliente(pedido);
        }
        
        // totalProdutos and descProdClientes are summed here from the totals as loaded. This
        // happens before the loop below reprices and rewrites item totals, so the order total uses
        // these earlier values.
        BigDecimal totalProdutos = pedido.getPedidoItemList().stream()
                .map((m) -> m.getTotal())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal descProdClientes = pedido.getPedidoItemList().stream()
                .map(p -> p.getDesconto_unitario())
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // valor_recebido is rebuilt only from receipts in Recebido status, selected through the
        // field list of pedidoRecebimentoService.
        List<Pedido_recebimento> recebimentos = defaultDao.pedidoRecebimentoService
                .customSelect("Select "
                        + defaultDao.pedidoRecebimentoService.getFields(new Pedido_recebimento())
                        + " From pedido_recebimento "
                        + "where id_pedido = " + pedido.getId_pedido()
                        + " and status = 'Recebido'", new Pedido_recebimento());
        //USAR PRODUTO DE SERVICO PARA GARANTIR QUE VAI INCIDIR TAXA OU NAO.
        for (Pedido_item pi : pedido.getPedidoItemList()) {
            Produto p = defaultDao.produtoService.getByIDCustomQuery(
                    "select "
                    + "descricao, evento, valor_montagem_incidem, preco, incide_taxa_servico,"
                    + "permite_venda_fracionada "
                    + "from produto where id_produto = " + pi.getId_produto(),
                    new Produto());

            pi.setProduto(p.getDescricao());
            if (pi.getEvento().equals("Montagem") && pi.getSabores_pizza() != null) {
                if (p.getValor_montagem_incidem() == null) {
                    p.setValor_montagem_incidem(Boolean.FALSE);
                }
                if (p.getValor_montagem_incidem()) {
                    List<PedidoItemMontagem> pim = new Gson()
                            .fromJson(pi.getSabores_pizza(), new TypeToken<List<PedidoItemMontagem>>() {
                            }.getType());
                    //CASO NÃO TENHA NADA NA LISTA DA MONTAGEM, PEGAR O PRECO DO PRODUTO CADASTRADO.
                    if (pim != null && pim.size() > 0) {
                        BigDecimal totalPreco = pim.stream().map(pp -> pp.getPreco())
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        pi.setPreco(p.getPreco().add(totalPreco));
                    } else {
                        pi.setPreco(p.getPreco());
                    }
                } else {
                    pi.setPreco(p.getPreco());
                }
            } else {
                // Pizzas keep their price, and so do items already flagged item_promocional. Other
                // items keep their own price only when the product row is promocional; otherwise
                // they take the current product price.
                if (pi.getEvento().equals("Pizza")) {
                    pi.setPreco(pi.getPreco());
                } else if (!pi.getItem_promocional()) {
                    String sql = "select p.promocional from produto p where p.id_produto = " + pi.getId_produto();
                    Boolean promocional = defaultDao.produtoService.CustomQueryBoolean(sql);
                    //CASO O ITEM NAO TENHA ESSA FLAG, ASSUME FALSO
                    promocional = (promocional == null) ? Boolean.FALSE : promocional;
                    if (promocional) {
                        pi.setPreco(pi.getPreco());
                    } else {
                        pi.setPreco(p.getPreco());
                    }
                }
            }

            // Products sold by fraction mark the item as a scale item; a false or null flag leaves
            // balanca unchanged.
            if (Boolean.TRUE.equals(p.getPermite_venda_fracionada())) {
                pi.setBalanca(true);
            }
            
            if (SessaoController.parametroLogado.getTipoVendaECF().equals("A")) {
                pi.setTotal(pi.getPreco().multiply(pi.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
            } else {
                pi.setTotal(pi.getPreco().multiply(pi.getQuantidade()).setScale(2, RoundingMode.DOWN));
            }
            // Applies to table orders only. Inside the no-tax range, the rates and item taxes are
            // zeroed. Outside it, the rate already stored on the order, not the company rate, is
            // applied to taxed products and rounded down to cents.
            if (pedido.getTipo_pedido().equals("M")) { //impacto taxa
                //CONTAS DO GARÇOM
                if (Integer.parseInt(mmes.getNumero_mesa()) >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                        && Integer.parseInt(mmes.getNumero_mesa()) <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa()) {
                    pedido.setTaxa_servico(BigDecimal.ZERO);
                    pi.setIncide_taxa_servico(false);
                    pi.setTaxa_servico_valor(BigDecimal.ZERO);
                } else {
                    if (p.getIncide_taxa_servico()) {
                        pi.setIncide_taxa_servico(true);
                        if (pedido.getTaxa_servico().doubleValue() > 0.0) {
                            pi.setTaxa_servico_valor(
                                    pi.getTotal().multiply(pedido.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.DOWN)
                            );
                        } else {
                            pi.setTaxa_servico_valor(BigDecimal.ZERO);
                        }
                    } else {
                        pi.setIncide_taxa_servico(false);
                        pi.setTaxa_servico_valor(BigDecimal.ZERO);
                    }
                }
            }
            // Cost covers the net quantity, quantidade − qnt_transferida − quantidade_cancelada,
            // so custo 2.00 with 5 ordered and 1 cancelled gives 8.00. A null operand throws, and
            // the previous custo_total stays.
            try {
                pi.setCusto_total(pi.getCusto().multiply(
                        pi.getQuantidade().
                                subtract(pi.getQnt_transferida()).
                                subtract(pi.getQuantidade_cancelada()))
                );
            } catch (Exception e) {
            }

            defaultDao.pedidoItemService.mergenoreturn(pi);
        }
        // This second call changes nothing once the first call has set id_couvert.
        setarValorCouvertFechamentoConta(pedido);
        BigDecimal servico = new BigDecimal(BigInteger.ZERO);
        BigDecimal entrega = pedido.getTaxa_entrega();
        BigDecimal couvert = pedido.getCouvert();
        BigDecimal acrescimo = pedido.getAcrescimo();
        BigDecimal promocao = pedido.getDesconto_promocional();
        BigDecimal desconto = pedido.getDesconto();
        BigDecimal recebido = recebimentos.stream()
                .map(m -> m.getValor_recebido())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Service tax is the sum of the item taxes just written, and is counted only when the
        // order rate is positive.
        if (pedido.getTaxa_servico().doubleValue() > 0) {
            servico = itens
                    .stream()
                    .filter((p) -> p.getIncide_taxa_servico())
                    .map(m -> m.getTaxa_servico_valor())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // Example: products 120.00, tax 12.00, couvert 20.00, promotion 10.00, customer discount
        // 4.50 and discount 5.00 give 132.50, rounded half-up to cents.
        Double valortotal = totalProdutos.doubleValue();
        valortotal += servico.doubleValue();
        valortotal += entrega.doubleValue();
        valortotal += couvert.doubleValue();
        valortotal += acrescimo.doubleValue();
        valortotal -= promocao.doubleValue();
        valortotal -= descProdClientes.doubleValue();
        valortotal -= desconto.doubleValue();
        pedido.setValor_recebido(recebido);
        pedido.setTotal_pedido(new BigDecimal(valortotal).setScale(2, RoundingMode.HALF_UP));
        // The table value is the amount still owed, total minus the Recebido receipts, rounded up
        // to cents.
        defaultDao.mesaService.CustomMerge("update mesa set valor_total = "
                + pedido.getTotal_pedido().subtract(recebido).setScale(2, RoundingMode.UP) + " where id_mesa = " + pedido.getId_mesa());

        // If the merge returns null, the session order is reloaded by id. The session table is
        // looked up by this order's id.
        SessaoController.pedidoCorrente = defaultDao.pedidoService.merge(pedido);
        SessaoController.mesaCorrente = defaultDao.mesaDao.mesaByPedido(pedido.getId_pedido());
        if (SessaoController.pedidoCorrente == null) {
            SessaoController.pedidoCorrente = defaultDao.pedidoService.getByID(pedido.getId_pedido(), new Pedido());
        }
    }

    /*
    * MÉTODOS PARA GERAR OS ITENS QUE ESTÃO EM PEDIDO
    *
     */
    public List<Pedido_item> listaItensPromocionais(Pedido pedido) {
        // Returns promotional items (item_promocional = 1, price above zero) grouped per product
        // and price, with quantity summed and cast to three decimals and total summed. Only groups
        // whose quantity is positive are kept, and any error gives an empty list.
        try {
            String sql
                    = "select * from (\n"
                    + "(select p.id_pedido,p.id_produto, cast(sum(p.quantidade) as decimal(10,3)) quantidade, p.preco,sum(p.total) total,\n"
                    + "	   p.dt_pedido, id_usuario,p.situacao,p.produto,p.quantidade_cancelada,p.transferencia_origem,\n"
                    + "        p.transferencia_destino, p.balanca,p.taxa_servico_valor\n"
                    + "                  from pedido_item p \n"
                    + "                  where p.id_pedido = " + pedido.getId_pedido() + "\n"
                    + "                    and p.preco > 0 "
                    + "                    and item_promocional = 1 "
                    + "                                          "
                    + " group by p.id_produto ,p.preco\n"
                    + "                       order by p.id_produto"
                    + ")) itens\n"
                    + "	               where itens.id_pedido is not null"
                    + "	                 and quantidade > 0"
                    + "		           ORDER by itens.id_produto, itens.situacao desc";
            return defaultDao.pedidoItemService.customSelect(sql, new Pedido_item());
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return new ArrayList<>();
    }

    /**
     * Groups all priced items of the order per product and price, summing quantity and total, so a
     * product registered twice at one price shows as one line. Lines whose summed quantity is
     * exactly zero, such as 2 ordered and −2 cancelled, are dropped in Java. Rounding up to two
     * places keeps any non-zero amount, such as 0.001.
     */
    public List<Pedido_item> listaItensByPedido(Integer idPedido) {
        try {
            String sql
                    = "select * from (\n"
                    + "(select p.id_pedido,p.id_produto, cast(sum(p.quantidade) as decimal(10,3)) quantidade, p.preco,sum(p.total) total,\n"
                    + "	   p.dt_pedido, id_usuario,p.situacao,p.produto,p.quantidade_cancelada,p.transferencia_origem,\n"
                    + "        p.transferencia_destino, p.balanca,p.taxa_servico_valor\n"
                    + "                  from pedido_item p \n"
                    + "                  where p.id_pedido = " + idPedido + "\n"
                    + "                    and p.preco > 0 "
                    + " group by p.id_produto ,p.preco\n"
                    + "                       order by p.id_produto"
                    + ")) itens\n"
                    + "	               where itens.id_pedido is not null "
                    + "	"
                    + "		           ORDER by itens.id_produto, itens.situacao desc";
            return defaultDao.pedidoItemService.customSelect(sql, new Pedido_item())
                    .stream()
                    .filter(p -> p.getQuantidade().setScale(2, RoundingMode.UP).doubleValue() != 0)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return new ArrayList<>();
    }

    /**
     * Same query and zero-quantity filter as listaItensByPedido(Integer), taking the id from the
     * order.
     */
    public List<Pedido_item> listaItensByPedido(Pedido pedido) {
        try {
            String sql
                    = "select * from (\n"
                    + "(select p.id_pedido,p.id_produto, cast(sum(p.quantidade) as decimal(10,3)) quantidade, p.preco,sum(p.total) total,\n"
                    + "	   p.dt_pedido, id_usuario,p.situacao,p.produto,p.quantidade_cancelada,p.transferencia_origem,\n"
                    + "        p.transferencia_destino, p.balanca,p.taxa_servico_valor\n"
                    + "                  from pedido_item p \n"
                    + "                  where p.id_pedido = " + pedido.getId_pedido() + "\n"
                    + "                    and p.preco > 0 "
                    + " group by p.id_produto ,p.preco\n"
                    + "                       order by p.id_produto"
                    + ")) itens\n"
                    + "	               where itens.id_pedido is not null "
                    + "	"
                    + "		           ORDER by itens.id_produto, itens.situacao desc";
            return defaultDao.pedidoItemService.customSelect(sql, new Pedido_item())
                    .stream()
                    .filter(p -> p.getQuantidade().setScale(2, RoundingMode.UP).doubleValue() != 0)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return new ArrayList<>();
    }

    /**
     * Builds fiscal-receipt lines as the union of two groupings per product: non-cancelled priced
     * items, and Cancelado items with their prices summed. UNION drops rows that come out
     * identical, and lines whose quantity sums to zero are removed afterwards.
     */
    public List<Pedido_item> listaItensByPedidoToCupomFiscal(Pedido pedido) {
        try {
            String sql
                    = "select * from ("
                    + "(select p.id_pedido,p.id_produto, cast(sum(p.quantidade) as decimal(10,3)) quantidade, p.preco,sum(p.total) total,\n"
                    + "	   p.dt_pedido, id_usuario,p.situacao,p.produto,p.quantidade_cancelada,p.transferencia_origem,\n"
                    + "        p.transferencia_destino, p.balanca,p.taxa_servico_valor\n"
                    + "                  from pedido_item p \n"
                    + "                  where p.id_pedido =  " + pedido.getId_pedido() + "\n"
                    + "                    and p.preco > 0\n"
                    + "                    and p.situacao <> 'Cancelado'\n"
                    + "                                          " // itens normais.
                    + "                       group by p.id_produto\n"
                    + "                       order by p.id_produto)\n"
                    + "                 union \n"
                    + "           (select p.id_pedido,p.id_produto,cast(sum(p.quantidade) as decimal(10,3)) quantidade, sum(p.preco) preco,sum(p.total) total,\n"
                    + "	   p.dt_pedido, id_usuario,p.situacao,p.produto, p.quantidade_cancelada,p.transferencia_origem,\n"
                    + "	   p.transferencia_destino, p.balanca,p.taxa_servico_valor \n"
                    + "		     FROM pedido_item p \n"
                    + "		     where p.id_pedido =  " + pedido.getId_pedido() + " \n"
                    + "                                    and p.preco > 0\n"
                    + "	               and p.situacao = 'Cancelado'"
                    + "				       group by p.id_produto)) itens\n"
                    + "	               where itens.id_produto is not null "
                    + "	"
                    + "		           ORDER by itens.id_produto, itens.situacao desc";

            return defaultDao.pedidoItemService.customSelect(sql, new Pedido_item())
                    .stream()
                    .filter(p -> p.getQuantidade().setScale(2, RoundingMode.UP).doubleValue() != 0)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return new ArrayList<>();
    }

    /**
     * Builds fiscal-receipt lines in two parts. Non-scale items are grouped with average price and
     * summed quantity, total and tax, all reported as Registrado; groups whose total is not above
     * zero are left out. Scale items in Registrado state follow, one row each.
     */
    public List<Pedido_item> listaItensByPedidoToCupomFiscalIgnorandoCancelados(Pedido pedido) {
        try {
            List<Pedido_item> saida = new ArrayList<>();
            /*
            * ITENS DE BALANCA ENTRAM NA LISTA INDIVIDUALMENTE, INDIFERENTE DA QNTD.
             */
            String sql = "select p.id_produto, "
                    + "p.produto, "
                    + "avg(p.preco) preco,"
                    + "sum(p.quantidade) quantidade, "
                    + "sum(p.total) total, "
                    + "sum(p.taxa_servico_valor) taxa_servico_valor,"
                    + "'Registrado' situacao,"
                    //itens de balanca, pizza ou montagem enviam a mensagem; os demais vao sem mensagem.
                    + "if(p.balanca = 1 ,p.mensagem,if(p.evento in ('Pizza','Montagem'),p.mensagem,'')) mensagem "
                    + "from pedido_item p where p.id_pedido = "+pedido.getId_pedido() + " "
                    + "and p.balanca != 1 "
                    //agrupa por todos os itens que tem comentario(mensagem) iguais ou sem nenhum comentário.
                    + "group by p.id_produto, p.produto,mensagem "
                    + "having total > 0";
            saida.addAll(defaultDao
                    .pedidoItemService.customSelect(sql, new Pedido_item())
                    .stream()
                    .filter(p -> p.getQuantidade().setScale(2, RoundingMode.UP).doubleValue() != 0)
                    .collect(Collectors.toList())
            );
            // A scale item of 1.250 with 0.250 cancelled and none transferred is listed as 1.000.
            // Null cancelled or transferred amounts count as zero, and net quantities not above
            // zero are dropped.
            String sql2 = "select p.id_produto, p.produto, p.preco,\n"
                    + "(p.quantidade - (ifnull(p.quantidade_cancelada,0) + ifnull(p.qnt_transferida,0) )) quantidade,\n"
                    + "p.total total, \n"
                    + "p.taxa_servico_valor taxa_servico_valor,\n"
                    + " p.situacao situacao, '' mensagem\n"
                    + "from pedido_item p where p.id_pedido = " + pedido.getId_pedido() + " "
                    + "and p.balanca = 1 and p.situacao = 'Registrado'\n"
                    + "having quantidade > 0";
            saida.addAll(defaultDao
                    .pedidoItemService.customSelect(sql2, new Pedido_item())
                    .stream()
                    .filter(p -> p.getQuantidade().setScale(3, RoundingMode.UP).doubleValue() != 0)
                    .collect(Collectors.toList())
            );
            return saida;
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return new ArrayList<>();
    }

    /**
     * Cancels an order, reverses its cash receipts and returns the screen to tables for M orders,
     * or to the counter otherwise. When the order has a management report but no coupon, a fiscal
     * coupon is issued first, and receipts are reversed only if valor_recebido is positive. Both
     * branches free the given table, save the order and clear the session table, order and
     * temporary items. Any exception is logged with the order id.
     */
    public void cancelarPedido(Mesa mesaReceber, String motivo, Pedido pedido) {
        try {

            String redirect = "M";
            FiscalUtil fu = new FiscalUtil();
            BigDecimal valorJaRecebido = pedido.getValor_recebido();
            Caixa_item ci = new Caixa_item();
            String numMesa = "";
            if (mesaReceber == null) {
                numMesa = defaultDao.mesaService.getByID(pedido.getId_mesa(), new Mesa()).getNumero_mesa();
            } else {
                numMesa = mesaReceber.getNumero_mesa();
            }
            // Unreversed Recebimento cash entries are read before any status change, and the
            // reversal below works on this list.
            String sql = "select * from caixa_item where id_pedido = " + pedido.getId_pedido()
                    + " and tipo = 'Recebimento' and estornado = 0";
            //BUSCA OS RECEBIMENTOS NAO ESTORNADOS DO PEDIDO NO CAIXA
            List<Caixa_item> movimentosNoCaixa = defaultDao.caixaItemService.customSelect(sql, new Caixa_item());
            //BAIXAR O PEDIDO PARA NÃO MAIS PODER SER USADO EM TELA.
            pedido.setSitucao(PedidoStatus.Cancelado.getStatus());
            pedido.setObservacao(motivo);
            if (!pedido.getTipo_pedido().equals("M")) {
                redirect = "O";
            }
            //CASO TENHA PEDIDO DA TELA DE DELIVERY, ZERA O PEDIDO JA CONCRETIZADO.
            SqlMap<Pedido> pedidoService = new SqlMap<>(new Pedido(),
                    SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            // When num_pedido is set, the order whose id equals that number has its num_pedido
            // cleared through the getConHomologacao connection, and failures there are ignored.
            // This order's own num_pedido is then dropped.
            if (pedido.getNum_pedido() != null) {
                try {
                    pedidoService.CustomMerge("update pedido p set p.num_pedido = null "
                            + "where p.id_pedido = " + pedido.getNum_pedido());
                } catch (Exception e) {
                    //nao executa
                }
                pedido.setNum_pedido(null);
            }
            // FAZ O CANCELAMENTO DO CUPOM COM O ECF.
            if (pedido.getId_relatorio_gerencial() != null && pedido.getId_cupom_fiscal() == null) {
                // On success, the coupon row for this order is read back and its id stored on the
                // order before it is saved below.
                boolean retorno = fu.emitirCupomFiscal(fu.getCupomFiscalByPedido(pedido));
                if (retorno) {
                    sql = "select * from cupom_fiscal where id_pedido=" + pedido.getId_pedido();
                    pedido.setId_cupom_fiscal(defaultDao.cupomFiscalService.getByIDCustomQuery(sql, new Cupom_fiscal()).getId_cupom_fiscal());
                }
                //se tem movimento no caixa lancar movimento de estorno.
                if (valorJaRecebido.doubleValue() > 0) {
                    lancarMovimentoCancelamentoNoCaixa(movimentosNoCaixa, pedido, ci);
                }
                // Clears the receivable, cheque, advance and expense data on every receipt of the
                // order.
                defaultDao.pedidoRecebimentoService.CustomMerge("update pedido_recebimento cr set "
                        + "cr.contas_receber_json = null,cr.cheque_json = null,cr.id_adiantamento = null,\n"
                        + "cr.adiantamento_json =null,cr.despesa = null "
                        + "where id_pedido = " + pedido.getId_pedido());
                //LIBERAR A MESA CASO HOUVER.
                if (mesaReceber != null) {
                    defaultDao.mesaDao.liberarMesa(mesaReceber);
                }
                // Saves the order with Cancelado, motivo as observacao, and any new coupon id.
                defaultDao.pedidoService.mergenoreturn(pedido);
                SessaoController.mesaCorrente = null;
                SessaoController.pedidoCorrente = null;
                SessaoController.itensTemporarios = new ArrayList<>();
                SessaoController.mesaDestino = null;

            } else {
                //SEM CUPOM EMITIDO, APENAS ESTORNA OS RECEBIMENTOS
                lancarMovimentoCancelamentoNoCaixa(movimentosNoCaixa, pedido, ci);
                defaultDao.pedidoRecebimentoService.CustomMerge("update pedido_recebimento cr set "
                        + "cr.contas_receber_json = null,cr.cheque_json = null,cr.id_adiantamento = null,\n"
                        + "cr.adiantamento_json =null,cr.despesa = null "
                        + "where id_pedido = " + pedido.getId_pedido());

                //LIBERAR A MESA CASO HOUVER.
                if (mesaReceber != null) {
                    defaultDao.mesaDao.liberarMesa(mesaReceber);
                }
                defaultDao.pedidoService.mergenoreturn(pedido);
                SessaoController.mesaCorrente = null;
                SessaoController.pedidoCorrente = null;
                SessaoController.itensTemporarios = new ArrayList<>();
                SessaoController.mesaDestino = null;

            }
            // M returns to the tables module; any other order type goes to the counter screen.
            if (redirect.equals("M")) {
                Modulo.toMesa2();
            } else {
                Modulo.toBalcao(AppControllerController.appControllerController.conteudo);
            }
            System.gc();
        } catch (Exception e) {
            LogUtils.error(e);
            System.out.println("erro ao cancelar o pedido: " + pedido.getId_pedido());
        }
    }

    //Lança o movimento no caixa como (cancelamento), estornando cada recebimento do pedido.
    private void lancarMovimentoCancelamentoNoCaixa(List<Caixa_item> movimentosNoCaixa, Pedido pedido, Caixa_item ci) {
        //SE TIVER RECEBIMENTOS NO CAIXA EFETUA O ESTORNO DE TODOS.
        for (Caixa_item pr : movimentosNoCaixa) {
            // Each reversal goes to the session's open cash register and copies account, value,
            // payment method, customer and receipt id from the original entry. Its history names
            // the table and adds (Parcial) when more than one entry is being reversed.
            Caixa_item ci2 = new Caixa_item();
            ci2.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
            ci2.setId_plano_contas(pr.getId_plano_contas());
            ci2.setHistorico("Cancelamento de cupom fiscal "
                    + ((movimentosNoCaixa.size() > 1) ? "(Parcial)" : "")
                    + " referente \u00e0 conta "
                    + defaultDao.mesaService.getByID(pedido.getId_mesa(), new Mesa()).getNumero_mesa()
                    + ". Referente \u00e0 forma " + pr.getForma_quitacao() + " no valor "
                    + OUtils.formataParaMoeda(pr.getValor()) + ".");
            ci2.setValor(pr.getValor());
            ci2.setTipo_movimento("D");
            ci2.setTipo("Cancelamento");
            ci2.setData(new Date());
            ci2.setHora(new Date());
            ci2.setId_pedido_recebimento(pr.getId_pedido_recebimento());
            ci2.setForma_quitacao(pr.getForma_quitacao());
            ci2.setRecebimento_encerramento_conta(Boolean.FALSE);
            ci2.setId_forma_quitacao(pr.getId_forma_quitacao());
            ci2.setId_cliente(pr.getId_cliente());
            ci2.setId_pedido(pedido.getId_pedido());
            defaultDao.caixaItemService.insertnoreturn(ci2);
            //ATUALIZAR MOVIMENTO: O RECEBIMENTO E O CANCELAMENTO ACIMA, QUE TEM O MESMO ID_PEDIDO_RECEBIMENTO.
            defaultDao.caixaItemService.CustomMerge("update caixa_item set estornado = 1 where id_pedido_recebimento = " + pr.getId_pedido_recebimento());
            // The receipt becomes Devolvido only after its cash entries have been flagged.
            defaultDao.pedidoRecebimentoService.CustomMerge("update pedido_recebimento "
                    + "set status = 'Devolvido' where id_pedido_recebimento = " + pr.getId_pedido_recebimento());
        }
        // The cash register is reprocessed once after the loop, even when there was nothing to
        // reverse.
        defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente); //FORÇA PROCESSAR OS DADOS DO CAIXA.
    }

    /**
     * Sums service tax item by item at the order's rate over the items that
     * Pedido_item.ItensMontagensRegistradosCancelados keeps, counting only products marked as
     * taxed. Each share keeps the scale of the multiplied value with half-down rounding: 25.55 at
     * rate 10 (scale 0) gives 255.50 / 100 = 2.555, stored as 2.55. A null or zero rate gives
     * zero.
     */
    public static BigDecimal calculaTaxaServico(Pedido pedido) {
        BigDecimal totalServico = new BigDecimal(BigInteger.ZERO);
        BigDecimal taxaServico = pedido.getTaxa_servico();
        if (pedido.getTaxa_servico() != null && pedido.getTaxa_servico().doubleValue() != 0) {
            Pedido_item pi = new Pedido_item();
            List<Pedido_item> itns = pi.ItensMontagensRegistradosCancelados(defaultDao.pedidoDao.carregarItensDoPedido(pedido.getId_pedido()));
            for (Pedido_item item : itns) {
                Boolean incide = defaultDao.produtoDao.isIncideTaxaServico(item.getId_produto());
                if (incide) {
                    totalServico = totalServico.add(item.getTotal().multiply(taxaServico).divide(new BigDecimal(100), RoundingMode.HALF_DOWN));
                }
            }
        }
        return totalServico;
    }

    /**
     * Returns the Aberto order of the table that sorts last by the first column of pedido, or null
     * on any error.
     */
    public Pedido pedidoAbertoByMesa(Integer id_mesa) {
        try {
            String sql
                    = "select * from pedido "
                    + " p where p.id_mesa = " + id_mesa + "\n"
                    + "and p.situcao = 'Aberto'\n"
                    + "order by 1 desc limit 1";
            return defaultDao.pedidoService
                    .getByIDCustomQuery(sql, new Pedido());
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

}
