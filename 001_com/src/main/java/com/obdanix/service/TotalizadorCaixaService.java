/*
 * Builds a summary of one cash-register session (caixa) as a map of string values and HTML table
 * fragments. Each entry comes from its own SQL query filtered by the session's id_caixa, and the
 * rest read the static session state in SessaoController. The order of steps matters. The
 * comma-separated order ids gathered first feed the fee sums and the product, group and subgroup
 * rankings. The item lists for withdrawals, payments and advances are fetched early and turned
 * into tables near the end. The month totals at the end use the current clock month, not the
 * session date.
 */
package com.obdanix.service;

import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Fechamento_caixa;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.ApuracaoFaturamento;
import com.obdanix.pojo.TotalizadorOrigem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sql2o.Connection;

/**
 * Holds one caixa fixed at construction, and every per-session query below uses its id_caixa.
 */
public class TotalizadorCaixaService {
    private Caixa caixa;
    private java.util.Map resultado;

    public TotalizadorCaixaService(Caixa caixa) {
        this.caixa = caixa;
        resultado = new HashMap<>();
    }

    /**
     * Runs every query on each call and returns a new map whose values are all Strings: BigDecimal
     * totals via toString, or HTML table fragments. Keys left empty are set to "" only in the
     * three ranking blocks, while a failing list block leaves its key out.
     */
    public Map getFechamentoCaixaEmail() {

        Map resultado = new HashMap();

        resultado.put("empresa", SessaoController.empresaLogada.getNome_fantasia()); 
        resultado.put("dia", OUtils.formataData(caixa.getDt_caixa())); 

        // Sums the non-reversed items for order receipts, customer advances and receivables, then
        // subtracts non-reversed items of tipo 'Pagamento' and 'Adiantamento'. For example, 500 +
        // 100 + 50 - 80 - 20 gives 550. The outer ifnull turns a null total into 0, and selecting
        // from caixa yields one row per matching session.
        resultado.put("totalfaturado", SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal("select ifnull((select ifnull(sum(ci.valor),0) from caixa_item ci where ci.estornado != 1 and ci.id_pedido_recebimento is not null and ci.id_caixa = " +caixa.getId_caixa()+") + (select ifnull(sum(ci.valor),0) from caixa_item ci where ci.estornado != 1 and ci.id_adiantamento is not null and ci.id_caixa = " +caixa.getId_caixa()+") + (select ifnull(sum(ci.valor),0) from caixa_item ci where ci.estornado != 1 and ci.id_contas_receber is not null and ci.id_caixa = " +caixa.getId_caixa()+")"+
                                                                            " - (select ifnull(sum(ci.valor),0) from caixa_item ci where ci.estornado != 1 and ci.tipo = 'Pagamento' and ci.id_caixa = " +caixa.getId_caixa()+") - (select ifnull(sum(ci.valor),0) from caixa_item ci where ci.estornado != 1 and ci.tipo = 'Adiantamento' and ci.id_caixa = " +caixa.getId_caixa()+"),0)"
                                                                            + "  totalfaturado from caixa where id_caixa = " + caixa.getId_caixa() + "").toString());
        // Opening float: only items matching both the 'Abertura de Caixa' history text and tipo
        // 'Abertura' count. Reversed items are not excluded here.
        resultado.put("abertura",SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal("select ifnull(sum(ci.valor),0) valor from caixa_item ci where ci.id_caixa = " + caixa.getId_caixa()+ " and ci.historico = 'Abertura de Caixa' and ci.tipo = 'Abertura'").toString());

        // Counts every receivable item of this session, reversed or not, unlike the totals above
        // that require estornado != 1.
        resultado.put("notinhasrecebidas",SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal("select ifnull(sum(ci.valor),0) valor from caixa_item ci where ci.id_caixa = " + caixa.getId_caixa()+ " and ci.id_contas_receber is not null").toString());

        // Only credit movements ('C') on advances count, so debit-side advance items stay out of
        // this figure.
        resultado.put("creditoclientes",SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal("select ifnull(sum(ci.valor),0) valor from caixa_item ci where ci.id_caixa = " + caixa.getId_caixa()+ " and ci.id_adiantamento is not null and ci.tipo_movimento = 'C' and ci.estornado != 1").toString());


        // Same as the first term of totalfaturado: receipts tied to an order, without advances,
        // receivables or deductions.
        resultado.put("vendas", SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal("select ifnull((select ifnull(sum(ci.valor),0) from caixa_item ci where ci.estornado != 1 and ci.id_pedido_recebimento is not null and ci.id_caixa = " + caixa.getId_caixa()+"),0) "+
                                                                            "  totalfaturado from caixa where id_caixa = " + caixa.getId_caixa() + "").toString());

        resultado.put("suprimentos", SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal("select ifnull((select ifnull(sum(ci.valor),0) from caixa_item ci where ci.estornado != 1 and ci.tipo = 'Suprimento' and ci.id_caixa = " +caixa.getId_caixa()+"),0)"
                                                                            + "   Suprimento from caixa where id_caixa = " + caixa.getId_caixa() + "").toString());

        // No outer ifnull here, but the inner ifnull already returns 0 when the session has no
        // non-reversed withdrawals.
        resultado.put("sangrias", SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal("select (select ifnull(sum(ci.valor),0) from caixa_item ci where ci.estornado != 1 and ci.tipo = 'Sangria' and ci.id_caixa = " + caixa.getId_caixa()+") "+
                                                                            "  sangria from caixa where id_caixa = " + caixa.getId_caixa() + "").toString());

        // These three lists keep reversed items, while the matching totals exclude them. The
        // listed rows can therefore sum to more than "sangrias", "pagamentofornecedores" or
        // "valesfuncionarios".
        List<Caixa_item> sangrias = SessaoController.defaultDao.caixaItemService.customSelect("select *  from caixa_item where id_caixa = " + caixa.getId_caixa()+" and tipo = 'Sangria'");
        List<Caixa_item> pagamentos = SessaoController.defaultDao.caixaItemService.customSelect("select *  from caixa_item where id_caixa = " + caixa.getId_caixa()+" and tipo = 'Pagamento'");
        List<Caixa_item> vales = SessaoController.defaultDao.caixaItemService.customSelect("select *  from caixa_item where id_caixa = " + caixa.getId_caixa()+" and tipo = 'Adiantamento'");

        // Requires tipo 'Pagamento' and debit movement 'D'. The repeated estornado test does not
        // change the result.
        resultado.put("pagamentofornecedores", SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal("select ifnull(sum(ci.valor),0) total from caixa_item ci where ci.estornado != 1 and ci.tipo = 'Pagamento' and ci.id_caixa = " +caixa.getId_caixa()+" and ci.estornado != 1 and ci.tipo_movimento = 'D'").toString());
        resultado.put("valesfuncionarios", SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal("select ifnull(sum(ci.valor),0) total from caixa_item ci where ci.estornado != 1 and ci.tipo = 'Adiantamento' and ci.id_caixa = " +caixa.getId_caixa()+" and ci.estornado != 1 and ci.tipo_movimento = 'D'").toString());

        // The closing rows for this session, one per payment form, feed both the "encerramento"
        // and "moedas" tables and the "totalemcaixa" sum.
        List<Fechamento_caixa> fechamentos = new ArrayList<>();
        fechamentos.addAll(SessaoController.defaultDao.fechamentoCaixaService.customSelect("select * from fechamento_caixa where id_caixa = "+caixa.getId_caixa(), new Fechamento_caixa()));

        StringBuilder totalizadores = new StringBuilder();
        totalizadores.append("<table style='width:100%'>");
        totalizadores.append("<thead><tr><th align='left'>Forma</th> <th align='left'>Calculado</th> <th align='left'>Informado</th> <th align='right'>Diferença</th></tr></thead>");
        totalizadores.append("<tbody>");

        // Values are concatenated as-is, so a null calculated, informed or difference value shows
        // as the text "null" in the cell.
        for (Fechamento_caixa f : fechamentos) {
            totalizadores.append("<tr>"            
                            + "<td align='left'>"+f.getForma_quitacao()+"</td>"
                            + "<td align='left'>"+f.getValor_calculado()+"</td>"
                            + "<td align='left'>"+f.getValor_informado()+"</td>"
                            + "<td align='right'>"+f.getDiferenca()+"</td>"
                            )
                            .append("</tr>");

        }

        totalizadores.append("</tbody></table>");

        resultado.put("encerramento", totalizadores.toString());
 
        // Adds the informed amounts of all closing rows, starting from zero, so no rows gives "0".
        // A row with a null informed value makes BigDecimal.add throw NullPointerException.
        resultado.put("totalemcaixa", fechamentos.stream().map(m -> m.getValor_informado()).reduce(BigDecimal.ZERO, BigDecimal::add).toString());

        // ids dos pedidos deste caixa, separados por virgula
        String pedidos = SessaoController.defaultDao.caixaService.CustomQueryString("select (group_concat(ci.id_pedido)) as peds "
                                                                                    + "from caixa_item ci where ci.estornado = 0 and ci.recebimento_encerramento_conta = 1 "
                                                                                    + "and ci.id_caixa = " + caixa.getId_caixa());

        // The ids are pasted straight into IN (...). If the query returns a null String,
        // concatenation writes the word null, and SQL reads that as NULL. The IN list then matches
        // no row and ifnull yields 0. With ids "12,15,18", the service fee sums pedido_item rows,
        // and the next four sum pedido columns of those three orders.
        resultado.put("taxaservico", SessaoController.defaultDao.pedidoService.CustomQueryBigdecimal("select ifnull(sum(pi.taxa_servico_valor),0) taxaServico from pedido_item pi where pi.id_pedido in ("+pedidos+")").toString());
        resultado.put("taxaentrega", SessaoController.defaultDao.pedidoService.CustomQueryBigdecimal("select ifnull(sum(pi.taxa_entrega),0) taxaServico from pedido pi where pi.id_pedido in ("+pedidos+")").toString());
        resultado.put("couvert", SessaoController.defaultDao.pedidoService.CustomQueryBigdecimal("select ifnull(sum(pi.couvert),0) taxaServico from pedido pi where pi.id_pedido in ("+pedidos+")").toString());
        resultado.put("acrescimos", SessaoController.defaultDao.pedidoService.CustomQueryBigdecimal("select ifnull(sum(pi.acrescimo),0) taxaServico from pedido pi where pi.id_pedido in ("+pedidos+")").toString());
        resultado.put("descontos", SessaoController.defaultDao.pedidoService.CustomQueryBigdecimal("select ifnull(sum(pi.desconto),0) taxaServico from pedido pi where pi.id_pedido in ("+pedidos+")").toString());
        // Reversal and cancellation items are summed by tipo alone, with no estornado filter,
        // since they are themselves the reversal records.
        resultado.put("estornos", SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal("select (select ifnull(sum(ci.valor),0) from caixa_item ci where   ci.tipo = 'Estorno' and ci.id_caixa = " + caixa.getId_caixa()+") "+
                                                                            " as Estorno from caixa where id_caixa = " + caixa.getId_caixa() + "").toString());
        resultado.put("cancelamentos", SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal("select (select ifnull(sum(ci.valor),0) from caixa_item ci where   ci.tipo = 'Cancelamento' and ci.id_caixa = " + caixa.getId_caixa()+") "+
                                                                            " as Cancelamento from caixa where id_caixa = " + caixa.getId_caixa() + "").toString());
        
        StringBuilder totalizadoresMoeda = new StringBuilder();
        totalizadoresMoeda.append("<table style='width:100%'>");
        totalizadoresMoeda.append("<thead><tr><th align='left'>Forma</th>  <th align='right'>Valor</th></tr></thead>");
        totalizadoresMoeda.append("<tbody>");

        // Reuses the closing rows to list only each payment form with its informed value, so its
        // rows add up to "totalemcaixa".
        for (Fechamento_caixa f : fechamentos) {
            totalizadoresMoeda.append("<tr>"            
                            + "<td align='left'>"+f.getForma_quitacao()+"</td>"
                            + "<td align='right'>"+f.getValor_informado()+"</td></tr>");
        }

        totalizadoresMoeda.append("</tbody></table>");

        resultado.put("moedas", totalizadoresMoeda.toString());


        List<TotalizadorOrigem> origens = new ArrayList<TotalizadorOrigem>();
        { Connection con = SessaoController.getCon();
            // Groups non-reversed order receipts by the order's tipo_pedido. The join on id_pedido
            // drops receipt items whose order is missing.
            origens = con.createQuery("select sum(ci.valor)valor,p.tipo_pedido origem from pedido p, caixa_item ci "+
                                        "where p.id_pedido = ci.id_pedido "+
                                        "and ci.estornado != 1 and ci.id_pedido_recebimento is not null and ci.id_caixa = " + caixa.getId_caixa() + " group by p.tipo_pedido").executeAndFetch(TotalizadorOrigem.class);
        }
        StringBuilder totalizadoresOrigem = new StringBuilder();
        totalizadoresOrigem.append("<table style='width:100%'>");
        totalizadoresOrigem.append("<thead><tr><th align='left'>Forma</th>  <th align='right'>Valor</th></tr></thead>");
        totalizadoresOrigem.append("<tbody>");

        // 'M' becomes Mesa, 'D' becomes Delivery, and any other code becomes Balcão. A null
        // tipo_pedido makes getOrigem().equals throw.
        for (TotalizadorOrigem f : origens) {
            totalizadoresOrigem.append("<tr>"            
                            + "<td align='left'>"+ (f.getOrigem().equals("M") ? "Mesa" : (f.getOrigem().equals("D") ? "Delivery" : "Balcão"))  +"</td>"
                            + "<td align='right'>"+f.getValor()+"</td></tr>");
        }

        totalizadoresOrigem.append("</tbody></table>");

        resultado.put("origens", totalizadoresOrigem.toString());

        // The three ranking blocks run only when at least one order id was found; otherwise their
        // keys hold an empty string, which also keeps an empty IN () out of the SQL.
        if (pedidos != null && !pedidos.isEmpty()) {
            List<TotalizadorOrigem> top10 = new ArrayList<TotalizadorOrigem>();
            String limit = "todos".equalsIgnoreCase(SessaoController.parametroEmpresaLogado.getImprime_produtos_mais_vendidos()) ? "9999" : SessaoController.parametroEmpresaLogado.getImprime_produtos_mais_vendidos();
            limit = limit != null && !limit.isEmpty() ? limit : "10";
            // Surrounding spaces are trimmed, so " 5 " becomes 5, while a non-numeric value throws
            // NumberFormatException here.
            int limite = Integer.parseInt(limit.trim());
            { Connection con = SessaoController.getCon();
                // The logged text inlines the limit for reading, but the executed query binds it
                // as the :limite parameter. The order ids are concatenated in both.
                System.out.println("SQL TOP 10 Produtos: select p.produto origem, sum(p.quantidade) valor from pedido_item p where p.id_pedido in (" + pedidos + ") group by p.produto order by  valor desc limit " + limite + ";");
                // Sums quantity per product name across the session's orders, highest first; the
                // product name goes into the origem field of the reused TotalizadorOrigem.
                top10 = con.createQuery("select p.produto origem, sum(p.quantidade) valor from pedido_item p where p.id_pedido in (" + pedidos + ") group by p.produto order by  valor desc limit :limite;").addParameter("limite", limite).executeAndFetch(TotalizadorOrigem.class);
            }
            StringBuilder totalizadorestop10 = new StringBuilder();
            totalizadorestop10.append("<table style='width:100%'>");
            totalizadorestop10.append("<thead><tr><th" + " " + "align='left'>Produto</th>  <th align='right'>Qnt</th></tr></thead>");
            totalizadorestop10.append("<tbody>");

            for (TotalizadorOrigem f : top10) {
                totalizadorestop10.append("<tr>" + "<td align='left'>" + f.getOrigem() + "</td>" + "<td align='right'>" + f.getValor() + "</td></tr>");
            }

            totalizadorestop10.append("</tbody></table>");

            resultado.put("top10produtos", totalizadorestop10.toString());
        } else {
            resultado.put("top10produtos", "");
        }
        
        if (pedidos != null && !pedidos.isEmpty()) {
            List<TotalizadorOrigem> top10Grupos = new ArrayList<TotalizadorOrigem>();
            { Connection con = SessaoController.getCon();
                // Each item's group description comes from two nested lookups: product to
                // id_grupo, then grupo to descricao. Rows are merged by that description with a
                // fixed limit of 10, and items whose product has no group collapse into one null
                // row shown as "null".
                top10Grupos = con.createQuery("select (select g.descricao from grupo g where g.id_grupo = (select gg.id_grupo from produto gg where gg.id_produto = p.id_produto)) origem, sum(p.quantidade) valor"+ 
                                        " from pedido_item p where p.id_pedido in (" + pedidos + ") group by origem order by  valor desc limit 10;").executeAndFetch(TotalizadorOrigem.class);
            }
            StringBuilder totalizadorestop10grupos = new StringBuilder();
            totalizadorestop10grupos.append("<table style='width:100%'>");
            totalizadorestop10grupos.append("<thead><tr><th align='left'>Grupo</th>  <th align='right'>Qnt</th></tr></thead>");
            totalizadorestop10grupos.append("<tbody>");

            for (TotalizadorOrigem f : top10Grupos) {
                totalizadorestop10grupos.append("<tr>" + "<td align='left'>" + f.getOrigem() + "</td>" + "<td align='right'>" + f.getValor() + "</td></tr>");
            }

            totalizadorestop10grupos.append("</tbody></table>");

            resultado.put("top10grupos", totalizadorestop10grupos.toString());
        } else {
            resultado.put("top10grupos", "");
        }
        
        if (pedidos != null && !pedidos.isEmpty()) {
            List<TotalizadorOrigem> top10SubGrupos = new ArrayList<TotalizadorOrigem>();
            { Connection con = SessaoController.getCon();
                // Same ranking as groups but through id_subgrupo and the subgrupo table. Here
                // ifnull turns a null quantity sum into 0.
                top10SubGrupos = con.createQuery("select (select g.descricao from subgrupo g where g.id_subgrupo = (select gg.id_subgrupo from produto gg where gg.id_produto = p.id_produto)) origem, ifnull(sum(p.quantidade),0) valor"+ 
                                        " from pedido_item p where p.id_pedido in (" + pedidos + ") group by origem order by  valor desc limit 10;").executeAndFetch(TotalizadorOrigem.class);
            }
            StringBuilder totalizadorestop10sybgrupos = new StringBuilder();
            totalizadorestop10sybgrupos.append("<table style='width:100%'>");
            totalizadorestop10sybgrupos.append("<thead><tr align='left'><th>Grupo</th>  <th align='right'>Qnt</th></tr></thead>");
            totalizadorestop10sybgrupos.append("<tbody>");

            for (TotalizadorOrigem f : top10SubGrupos) {
                totalizadorestop10sybgrupos.append("<tr>" + "<td align='left'>" + f.getOrigem() + "</td>" + "<td align='right'>" + f.getValor() + "</td></tr>");
            }

            totalizadorestop10sybgrupos.append("</tbody></table>");

            resultado.put("top10subgrupos", totalizadorestop10sybgrupos.toString());
        } else {
            resultado.put("top10subgrupos", "");
        }
        
        
        // An exception anywhere in this block is swallowed, and "ListSangrias" is then never put,
        // so readers of the map must allow a missing key. The two blocks below behave the same for
        // their keys.
        try {
            StringBuilder sangriasOutput = new StringBuilder();
            sangriasOutput.append("<table style='width:100%'>");
            sangriasOutput.append("<thead><tr align='left'><th>Descrição</th>  <th align='right'>Valor</th></tr></thead>");
            sangriasOutput.append("<tbody>");
            int linha = 0;
            String zebrado = "";
            for (Caixa_item ci : sangrias) {
                // Even rows (0, 2, 4, ...) get a grey background and odd rows none, so the first
                // row is always shaded.
                if ((linha % 2) == 0) {
                    zebrado = " style='background:#ccc' ";
                } else {
                    zebrado = "";
                }
                // Each row shows the history text with the item's date-time beneath it in small
                // type, and the value right-aligned.
                sangriasOutput.append("<tr "+zebrado+"><td align='left'>"+ci.getHistorico()+"<br/><small>"+ci.getDataHora()+"</small></td><td align='right'>"+ci.getValor()+"</td></tr>");
                linha++;
            }
            sangriasOutput.append("</tbody></table>");
            resultado.put("ListSangrias", sangriasOutput.toString());
        } catch (Exception e) {
        }
        
        try {
            StringBuilder pagamentosOutput = new StringBuilder();
            pagamentosOutput.append("<table style='width:100%'>");
            pagamentosOutput.append("<thead><tr align='left'><th>Descrição</th>  <th align='right'>Valor</th></tr></thead>");
            pagamentosOutput.append("<tbody>");
            int linha = 0;
            String zebrado = "";
            for (Caixa_item ci : pagamentos) {
                if ((linha % 2) == 0) {
                    zebrado = " style='background:#ccc' ";
                } else {
                    zebrado = "";
                }
                pagamentosOutput.append("<tr "+zebrado+"><td align='left'>"+ci.getHistorico()+"<br/><small>"+ci.getDataHora()+"</small></td><td align='right'>"+ci.getValor()+"</td></tr>");
                linha++;
            }
            pagamentosOutput.append("</tbody></table>");
            resultado.put("ListPagamentos", pagamentosOutput.toString());
        } catch (Exception e) {
        }

        try {
            StringBuilder valesOutput = new StringBuilder();
            valesOutput.append("<table style='width:100%'>");
            valesOutput.append("<thead><tr align='left'><th>Descrição</th>  <th align='right'>Valor</th></tr></thead>");
            valesOutput.append("<tbody>");
            int linha = 0;
            String zebrado = "";
            for (Caixa_item ci : vales) {
                if ((linha % 2) == 0) {
                    zebrado = " style='background:#ccc' ";
                } else {
                    zebrado = "";
                }
                valesOutput.append("<tr "+zebrado+"><td align='left'>"+ci.getHistorico()+"<br/><small>"+ci.getDataHora()+"</small></td><td align='right'>"+ci.getValor()+"</td></tr>");
                linha++;
            }
            valesOutput.append("</tbody></table>");
            resultado.put("ListVales", valesOutput.toString());
        } catch (Exception e) {
        }
        
        //-----------------------------   Faturamento Acumulado mês
        String dataini = OUtils.formataDataSQL(Util.asDate(Util.primeiroDiaDoMes(new Date())));
        // The month range comes from new Date(), so a session closed on an earlier month's date is
        // still compared with the current month. The first and last days are formatted for direct
        // use in SQL string literals.
        String datafim = OUtils.formataDataSQL(Util.asDate(Util.ultimoDiaDoMes(new Date())));

        // One row per session date in the range, counting only finalized orders received on an
        // account-closing item that is not reversed. Products and service fee come from
        // pedido_item subqueries, and couvert, delivery, surcharge and discount are summed over
        // the joined rows. Adiantamentos are 'Recebimento' items without an order in sessions of
        // tipo 'F'. Total is received value plus those advances.
        String sql =  "select c.dt_caixa dia,"
                    + "ifnull((select sum(ppi.total) from pedido pp, pedido_item ppi, caixa cc, caixa_item cii where pp.id_pedido = ppi.id_pedido and cc.id_caixa = cii.id_caixa and cii.id_pedido = pp.id_pedido and cii.estornado = 0 and cii.recebimento_encerramento_conta = 1 and cc.dt_caixa >= '"+dataini+"' and cc.dt_caixa <= '"+datafim+"' and cc.dt_caixa = c.dt_caixa and pp.situcao = 'Finalizado'    group by cc.dt_caixa),0) produtos, "+
                    "ifnull((select sum(ppi.taxa_servico_valor) from pedido pp, pedido_item ppi, caixa cc, caixa_item cii where pp.id_pedido = ppi.id_pedido and cc.id_caixa = cii.id_caixa and cii.id_pedido = pp.id_pedido and cii.estornado = 0 and cii.recebimento_encerramento_conta = 1 and cc.dt_caixa >= '"+dataini+"' and cc.dt_caixa <= '"+datafim+"' and cc.dt_caixa = c.dt_caixa and pp.taxa_servico > 0 and ppi.incide_taxa_servico = 1 and pp.situcao = 'Finalizado'   group by cc.dt_caixa),0) servico, "+
                    "sum(p.couvert) couvert, sum(p.taxa_entrega) entrega , sum(p.acrescimo)acrescimo , sum(p.desconto) desconto,"+
                    "ifnull((select sum(ci.valor) from caixa_item ci, caixa cc where cc.id_caixa = ci.id_caixa and cc.dt_caixa >= '"+dataini+"' and  cc.dt_caixa <= '"+datafim+"' and cc.tipo = 'F' and ci.tipo = 'Recebimento' and ci.id_pedido is null and cc.dt_caixa = c.dt_caixa  group by c.dt_caixa),0) adiantamentos,"+
                    "sum(p.valor_recebido)+ifnull((select sum(ci.valor) from caixa_item ci, caixa cc where cc.id_caixa = ci.id_caixa and  cc.dt_caixa >= '"+dataini+"' and  cc.dt_caixa <= '"+datafim+"' and cc.tipo = 'F' and ci.tipo = 'Recebimento' and ci.id_pedido is null  and cc.dt_caixa = c.dt_caixa  group by c.dt_caixa),0) total "+ 
                    "   from pedido p, caixa c, caixa_item ci where p.id_pedido = ci.id_pedido and c.id_caixa = ci.id_caixa and ci.estornado = 0 and ci.recebimento_encerramento_conta  = 1 and c.dt_caixa >= '"+dataini+"' and c.dt_caixa <= '"+datafim+"' and p.situcao = 'Finalizado'   group by dia";
        // Logs the full month query with its dates inlined; no parameters are bound in it.
        System.out.println("SQL: " + sql);

        List<ApuracaoFaturamento> apuracao = new ArrayList<ApuracaoFaturamento>();
        { Connection con = SessaoController.getCon();
            apuracao = con.createQuery(sql).executeAndFetch(ApuracaoFaturamento.class);
        }
        
        // When the month has no qualifying sales, a single all-zero row dated now stands in, so
        // each month sum below reads 0.
        if (apuracao.isEmpty()) {
            apuracao.add(new ApuracaoFaturamento(new Date(), BigDecimal.ZERO, BigDecimal.ZERO, 
                                                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 
                                                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
        }
        // Each month figure adds one column over all day rows. A null column value from a day row,
        // such as a couvert sum with no non-null values, makes BigDecimal.add throw
        // NullPointerException.
        resultado.put("faturamentomes", apuracao.stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add).toString());
        resultado.put("produtomes", apuracao.stream().map(m -> m.getProdutos()).reduce(BigDecimal.ZERO, BigDecimal::add).toString());
        resultado.put("taxaservicomes", apuracao.stream().map(m -> m.getServico()).reduce(BigDecimal.ZERO, BigDecimal::add).toString());
        resultado.put("couvertmes", apuracao.stream().map(m -> m.getCouvert()).reduce(BigDecimal.ZERO, BigDecimal::add).toString());
        resultado.put("entregames", apuracao.stream().map(m -> m.getEntrega()).reduce(BigDecimal.ZERO, BigDecimal::add).toString());
        resultado.put("descontomes", apuracao.stream().map(m -> m.getDesconto()).reduce(BigDecimal.ZERO, BigDecimal::add).toString());
        resultado.put("acrescimomes", apuracao.stream().map(m -> m.getAcrescimo()).reduce(BigDecimal.ZERO, BigDecimal::add).toString());
        resultado.put("adiantamentomes", apuracao.stream().map(m -> m.getAdiantamentos()).reduce(BigDecimal.ZERO, BigDecimal::add).toString());
       

        return resultado;
    }
}
