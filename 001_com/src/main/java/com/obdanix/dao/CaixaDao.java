/*
 * Keeps cash registers ("caixa" rows) and their movement items ("caixa_item" rows) in the
 * database, using the session state in SessaoController for the current user, company, terminal
 * and open caixa. Movement methods (sangria, suprimento, InserirCaixa) write items and then call
 * ProcessaValoresDoCaixa, which rebuilds the caixa's total_entradas, total_saidas and saldo from
 * its items in that order. Rows with tipo 'F' are operator caixas and rows with tipo 'L' are daily
 * book caixas. Each new book opens with a credit item carrying the previous book's saldo.
 * getMapByCaixas builds a period report as a map of named totals and lists for the 'F' caixas in a
 * date range.
 */
package com.obdanix.dao;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.AdiantamentoPojo;
import com.obdanix.pojo.ProdutoCount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sql2o.Connection;
import org.sql2o.Query;

import static com.obdanix.controller.SessaoController.caixaCorrente;
import static com.obdanix.controller.SessaoController.defaultDao;
import static com.obdanix.controller.SessaoController.empresaLogada;
import static com.obdanix.controller.SessaoController.getCon;
import static com.obdanix.controller.SessaoController.parametroLogado;
import static com.obdanix.controller.SessaoController.usuarioCorrente;
import static com.obdanix.paf.util.DataUtil.removeTime;
import static com.obdanix.paf.util.DataUtil.toDateYYYYMMDD;
import static com.obdanix.paf.util.Mensagem.mensagemAlerta;
import static java.lang.Boolean.FALSE;
import static java.math.BigDecimal.ZERO;

public class CaixaDao {

    /**
     * Tells whether the user's current caixa is still open and of tipo 'F'. When no row matches,
     * the fetch gives null, reading its id throws NullPointerException, and the catch lets the
     * method fall through to false.
     */
    public Boolean verificarExisteCaixa() {
        String sql = "select * from caixa where situacao = 'Aberto' and tipo = 'F' and id_caixa = :cur";

        Caixa caixa = new Caixa();

        try (final Connection con = getCon()) {
            caixa = con
                    .createQuery(sql)
                    .addParameter("cur", usuarioCorrente.getCaixa_corrente())
                    .executeAndFetchFirst(Caixa.class);
        }

        try {
            return caixa.getId_caixa() != null;
        } catch (NullPointerException e) {

        }
        return false;
    }

    /**
     * Writes every column of the item by its id_caixa_item, so any field left null on the item is
     * stored as null. Callers must pass a fully loaded item, not a partial one.
     */
    public void Atualizar(Caixa_item item) {
        String sql = "UPDATE caixa_item SET id_caixa = :id_caixa, id_contas_pagar = :id_contas_pagar, id_contas_receber = :id_contas_receber, id_plano_contas = :id_plano_contas,"
                + "id_movimento_bancario = :id_movimento_bancario, historico = :historico, valor = :valor,"
                + "tipo_movimento = :tipo_movimento, data = :data, hora = :hora, id_despesa = :id_despesa, id_forma_quitacao = :id_forma_quitacao, id_recebimento = :id_recebimento, "
                + "id_pedido = :id_pedido, id_pagamento = :id_pagamento, forma_quitacao = :forma_quitacao WHERE id_caixa_item = :id_caixa_item";
        try (final Connection con = getCon()) {
            con.createQuery(sql).addParameter("id_caixa", item.getId_caixa()).addParameter("id_contas_pagar", item.getId_contas_pagar())
                    .addParameter("id_contas_receber", item.getId_contas_receber()).addParameter("id_plano_contas", item.getId_plano_contas())
                    .addParameter("id_movimento_bancario", item.getId_movimento_bancario())
                    .addParameter("historico", item.getHistorico()).addParameter("valor", item.getValor())
                    .addParameter("tipo_movimento", item.getTipo_movimento()).addParameter("data", item.getData())
                    .addParameter("hora", item.getHora()).addParameter("id_despesa", item.getId_despesa())
                    .addParameter("id_forma_quitacao", item.getId_forma_quitacao())
                    .addParameter("id_recebimento", item.getId_recebimento()).addParameter("id_pedido", item.getId_pedido())
                    .addParameter("id_pagamento", item.getId_pagamento())
                    .addParameter("forma_quitacao", item.getForma_quitacao())
                    .addParameter("id_caixa_item", item.getId_caixa_item())
                    .executeUpdate();
        }
    }

    /**
     * Opens a new caixa that takes over every item of caixaCorrente plus the items attached to the
     * argument. Each item is re-pointed to the new id, the owning user's caixa_corrente is moved
     * to it, and the totals are recomputed. Any exception is rethrown, so a caixa that was not
     * fully saved is never returned as opened.
     */
    public Caixa InserirCaixa(Caixa caixa) {
        try {
            // Reads the items still on the session's current caixa; these are moved to the new
            // caixa together with the items attached to the argument.
            List<Caixa_item> itensCaixa = defaultDao.caixaItemService.customSelect("select * from caixa_item where id_caixa =" + caixaCorrente.getId_caixa(), new Caixa_item());
            itensCaixa.addAll(caixa.getCaixaItemList());
            // The insert must come before the loop because the loop stamps each item with the
            // generated id_caixa.
            caixa = defaultDao.caixaService.insert(caixa); //gerar id caixa
            for (Caixa_item ci : itensCaixa) {
                ci.setId_caixa(caixa.getId_caixa());
                // Items that already have an id are rows of the old caixa and are updated in place
                // to point to the new caixa. Items without an id come from the argument and are
                // inserted as new rows.
                if (ci.getId_caixa_item() != null) {
                    Atualizar(ci);
                } else {
                    defaultDao.caixaItemService.insert(ci);
                }
            }

            // Points the owning user's caixa_corrente at the new caixa. The user comes from
            // caixa.getId_usuario(), not from usuarioCorrente.
            try (final Connection con = getCon()) {
                con.createQuery("update usuario set caixa_corrente = :cor where id_usuario = :id")
                        .addParameter("cor", caixa.getId_caixa()).addParameter("id", caixa.getId_usuario()).executeUpdate();
            }
            // The totals are recomputed only after all items are re-pointed, so the sums cover
            // both the moved and the new items.
            ProcessaValoresDoCaixa(caixa);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return caixa;
    }

    /**
     * The order is required: atualizarSaldo reads the total_entradas and total_saidas columns that
     * the first two calls have just written. Running it first would store a saldo built from stale
     * totals.
     */
    public void ProcessaValoresDoCaixa(Caixa caixa) {
        atualizarEntradas(caixa);
        atualizarSaidas(caixa);
        atualizarSaldo(caixa);
    }

    /**
     * Same three-step recompute as ProcessaValoresDoCaixa, applied to the caixaCorrente held in
     * the session.
     */
    public void ProcessaValoresDoCaixaCorrente() {
        atualizarEntradas(caixaCorrente);
        atualizarSaidas(caixaCorrente);
        atualizarSaldo(caixaCorrente);
    }

    /**
     * Sets total_entradas to the sum of the caixa's 'C' (credit) items. ifnull makes a caixa with
     * no credits store 0 instead of NULL.
     */
    public void atualizarEntradas(Caixa caixa) {
        String sql = "update caixa set total_entradas = (select ifnull(sum(valor),0) entradas from caixa_item where id_caixa = :cx and tipo_movimento = 'C') "
                + "where id_caixa = :cx";
        try (final Connection con = getCon()) {
            con.createQuery(sql).addParameter("cx", caixa.getId_caixa()).executeUpdate();
        }
    }

    /**
     * Sets total_saidas to the sum of the caixa's 'D' (debit) items, or 0 when there are none. The
     * subquery alias "entradas" is only a label.
     */
    public void atualizarSaidas(Caixa caixa) {
        String sql = "update caixa set total_saidas = (select ifnull(sum(valor),0) entradas from caixa_item where id_caixa = :cx and tipo_movimento = 'D') "
                + "where id_caixa = :cx";
        try (final Connection con = getCon()) {
            con.createQuery(sql).addParameter("cx", caixa.getId_caixa()).executeUpdate();
        }
    }

    /**
     * The stored saldo is taken from the columns, not from the items. For example, total_entradas
     * 150.00 and total_saidas 40.00 give a saldo of 110.00. It is only correct right after
     * atualizarEntradas and atualizarSaidas have run.
     */
    public void atualizarSaldo(Caixa caixa) {
        String query = "select (select sum(valor) valor from caixa_item where id_caixa = " + caixa.getId_caixa() + " and tipo_movimento = 'C' )-(select ifnull(sum(valor),0) valor from caixa_item where id_caixa = " + caixa.getId_caixa() + " and tipo_movimento = 'D') as saldo "
                + "\tfrom caixa_item where id_Caixa = " + caixa.getId_caixa()
                + "\tgroup by saldo;";
        String query2 = "update caixa set saldo = (total_entradas - total_saidas) "
                + "where id_caixa = :cx";
        try (final Connection con = getCon()) {
            con.createQuery(query2).addParameter("cx", caixa.getId_caixa()).executeUpdate();
        }
    }

    /**
     * Returns the company's book caixa dated on or after the given day, creating one when none
     * exists. The comparison is >=, so a later book also satisfies a request for an earlier date.
     */
    public Caixa verificaExisteLivroCaixa(Date data) {
        StringBuilder sb = new StringBuilder("Select * from Caixa where dt_caixa >= '" + toDateYYYYMMDD(data) + "' and tipo = 'L' and id_empresa = " + empresaLogada.getId_empresa());
        Caixa livroCaixa = defaultDao.caixaService.getByIDCustomQuery(sb.toString(), new Caixa());
        if (livroCaixa == null) { //essa data não existe
            //pegar saldo anterior
            //criar caixa
            //gerar item transferencia
            Caixa caixaAnterior = defaultDao.caixaService.getByID(defaultDao.caixaDao.ultimoLivroCaixa(), new Caixa());
            // With no earlier book there is no saldo to carry over, so nothing is created and the
            // caller gets null.
            if (caixaAnterior == null) {
                return null;
            }
            livroCaixa = new Caixa(empresaLogada.getId_empresa(), data, null, caixaAnterior.getSaldo(), ZERO,
                    usuarioCorrente.getId_usuario(), caixaAnterior.getSaldo(), "L");
            livroCaixa = defaultDao.caixaService.insert(livroCaixa);
            // The carried-over saldo is recorded as a credit item, so recomputing the new book's
            // totals from its items still includes the opening balance.
            Caixa_item itemTransferencia = new Caixa_item(livroCaixa.getId_caixa(), "Transferencia do saldo anterior.", caixaAnterior.getSaldo(), "C", new Date());
            itemTransferencia.setHora(new Date());
            defaultDao.caixaItemService.insert(itemTransferencia);
            return livroCaixa;
        } else {
            return livroCaixa;
        }
    }

    /**
     * Rows whose tipo is null are left out, so only items with a classified type are listed.
     */
    public List<Caixa_item> listarItensDoCaixa(Integer idCaixa) {
        String sql = "select * from caixa_item where id_caixa=:idCaixa and tipo is not null";
        try (final Connection con = getCon()) {

            return con.createQuery(sql)
                    .addParameter("idCaixa", idCaixa)
                    .executeAndFetch(Caixa_item.class);
        }
    }

    /**
     * Returns the highest id among book ('L') caixas, or null when there are none, because SQL max
     * over no rows is NULL.
     */
    public Integer ultimoLivroCaixa() {
        String sql = "select max(id_caixa) total from Caixa where tipo='L'";
        try (final Connection con = getCon()) {
            return con.createQuery(sql).executeScalar(Integer.class);
        }
    }

    /**
     * Records a withdrawal: the item is bound to the caixa as a debit ('D') with the given value.
     * The caixa totals are then recomputed, so saldo drops by that value.
     */
    public Caixa_item sangria(BigDecimal valor, Caixa caixa, Caixa_item ci) {
        ci.setId_caixa(caixa.getId_caixa());
        ci.setTipo_movimento("D");
        ci.setValor(valor);
        Caixa_item ci2 = defaultDao.caixaItemService.insert(ci);
        ProcessaValoresDoCaixa(caixa);
        return ci2;
    }

    /**
     * Records a supply as a credit ('C') on the caixa, then recomputes its totals. The amount
     * stored is the value already set on ci.
     */
    public Caixa_item suprimento(BigDecimal valor, Caixa caixa, Caixa_item ci) {
        ci.setId_caixa(caixa.getId_caixa());
        ci.setTipo_movimento("C");
        Caixa_item ci2 = defaultDao.caixaItemService.insert(ci);
        ProcessaValoresDoCaixa(caixa);
        return ci2;
    }

    /**
     * Highest id among operator ('F') caixas, or null when there are none.
     */
    public Integer ultimoCaixa() {
        String sql = "select max(id_caixa) total from Caixa where tipo='F'";
        try (final Connection con = getCon()) {
            return con.createQuery(sql).executeScalar(Integer.class);
        }
    }

    /**
     * Returns the opening change of a caixa, taken as the value of its first item whose historico
     * is exactly 'Abertura de Caixa'.
     */
    public BigDecimal trocoCaixa(Integer idCaixa) {
        BigDecimal total = new BigDecimal(ZERO.toBigInteger());
        try (final Connection con = getCon()) {
            total = con.createQuery("select valor from caixa_item where historico = 'Abertura de Caixa' and id_caixa = :idc")
                    .addParameter("idc", idCaixa).executeAndFetchFirst(BigDecimal.class);
        }

        // With no such item the fetch yields null, which is turned into zero so callers can do
        // arithmetic on the result.
        if (total == null) {
            total = new BigDecimal(ZERO.toBigInteger());
        }
        return total;
    }

    /**
     * The cash in the caixa: its cash-form credits less its cash-form debits.
     */
    public BigDecimal totalDinheiro(Integer idCaixa) {
        BigDecimal total = new BigDecimal(ZERO.toBigInteger());
        // Debits are negated inside the sum, so for example credits of 100 and 30 with a debit of
        // 20 give 110. Only items whose id_forma_quitacao matches the session's cash payment form
        // are counted.
        try (final Connection con = getCon()) {
            total = con.createQuery("select sum(case when tipo_movimento = 'D' then -valor else valor end) from caixa_item where id_forma_quitacao = :fq and id_caixa = :idc")
                    .addParameter("fq", SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao())
                    .addParameter("idc", idCaixa).executeAndFetchFirst(BigDecimal.class);
        }

        // A caixa with no cash items sums to NULL, which is reported as zero.
        if (total == null) {
            total = new BigDecimal(ZERO.toBigInteger());
        }
        return total;
    }

    public void checarLivroCaixa() {
        //pegar ultimo livro de caixa
        //pegar a data dele
        //verificar se o dia seguinte é menor que hoje
        Caixa c = defaultDao.caixaService.getByID(ultimoLivroCaixa(), new Caixa());
        if (c == null) {
            c = new Caixa();
            c.setDt_caixa(new Date(0));
            c.setSaldo(ZERO);
            c.setTotal_entradas(ZERO);
            c.setTotal_saidas(ZERO);
        }
        // The deprecated Date(year, month, day) constructor drops the time of day and rolls over,
        // so a book dated Jan 31 gives Feb 1. For example, a book dated the 10th gives the 11th.
        // If today with time removed is the 12th, the 11th is before it and a new book is made. If
        // today is the 11th, nothing is created.
        Date d = new Date(c.getDt_caixa().getYear(), c.getDt_caixa().getMonth(), c.getDt_caixa().getDate() + 1);
        if (d.before(removeTime(new Date()))) {
            Caixa caixa = new Caixa();
            caixa.setId_empresa(empresaLogada.getId_empresa());
            caixa.setDt_caixa(new Date());
            caixa.setTotal_entradas(c.getSaldo()); //o saldo do livro de caixa anterior é transferido como entrada neste momento
            caixa.setTotal_saidas(ZERO); //ainda não houve saídas
            caixa.setId_usuario(usuarioCorrente.getId_usuario());
            caixa.setTipo("L"); //livro
            caixa.setSaldo(c.getSaldo());
            Caixa caixa2 = defaultDao.caixaService.insert(caixa);
            // Unlike verificaExisteLivroCaixa, this transfer item is inserted without setting its
            // hora.
            Caixa_item ci = new Caixa_item(caixa2.getId_caixa(), "Transferencia do saldo anterior.", caixa2.getSaldo(), "C", new Date());
            defaultDao.caixaItemService.insert(ci);
        }
    }

    /**
     * Finds the open caixa of the session's company and terminal.
     */
    public Caixa validarCaixaTerminal() {
        Caixa caixa = defaultDao.caixaService.getByIDCustomQuery("select * from caixa where id_empresa = "
                + empresaLogada.getId_empresa()
                + " and terminal = " + parametroLogado.getTerminal()
                + " and situacao = 'Aberto'", new Caixa());
        // An empty Caixa is returned instead of null, so callers must check its id to tell whether
        // an open caixa exists.
        if (caixa == null) {
            caixa = new Caixa();
        }
        return caixa;
    }

    public List<String> listarTurnos() {
        // Lists each distinct periodo (shift) used by operator caixas, in sorted order.
        return defaultDao.caixaService.CustomQueryListString("select DISTINCT(c.periodo) from caixa c where c.tipo='F' order by 1");
    }

    /**
     * Returns null, after showing an alert, when no 'F' caixa of the company falls in the date
     * range. Otherwise it returns a map of report keys. idOperador and turno are optional filters
     * applied only when non-null.
     */
    public Map getMapByCaixas(Date dtIni, Date dtFim, Integer idOperador, String turno, Integer limite) {
        Map saida = new HashMap();
        // The dates, operator and company are concatenated into the SQL; only the shift is passed
        // as a bound parameter.
        String sql = "select * from caixa c where c.tipo = 'F' and c.dt_caixa between '" + OUtils.formataDataSQL(dtIni) + "' and '" + OUtils.formataDataSQL(dtFim) + "' "
                + (idOperador != null ? " and c.id_usuario = " + idOperador : "") + (turno != null ? " and c.periodo = :turno" : "") + " and c.id_empresa =" + SessaoController.empresaLogada.getId_empresa();
        List<Caixa> caixas;
        try (final Connection con = getCon()) {
            Query query = con.createQuery(sql);
            if (turno != null) {
                query.addParameter("turno", turno);
            }
            caixas = query.executeAndFetch(Caixa.class);
        }

        saida.put("day", OUtils.formataData(dtIni) + " a " + OUtils.formataData(dtFim));
        saida.put("qntCaixa", caixas.size());
        if (!caixas.isEmpty()) {
            // The caixa ids are joined as "3, 7, 9" for the IN clause of the per-payment-form
            // totals below.
            String caixasComma = caixas.stream().map(i -> i.getId_caixa().toString()).collect(Collectors.joining(", "));

            List<Caixa_item> itensCaixa = new ArrayList<>();
            List<Caixa_item> sangrias = new ArrayList<>();
            List<Caixa_item> suprimentos = new ArrayList<>();
            List<Caixa_item> estornos = new ArrayList<>();
            List<Caixa_item> cancelamentos = new ArrayList<>();
            List<Caixa_item> pagamentos = new ArrayList<>();
            List<Caixa_item> adiantamentos = new ArrayList<>();
            List<Pedido> pedidos = new ArrayList<>();
            List<ProdutoCount> recebimentos = new ArrayList<>();

            // Each caixa costs seven queries: all of its items, plus one query per item tipo
            // (Sangria, Suprimento, Estorno, Cancelamento, Pagamento, Adiantamento).
            for (Caixa c : caixas) { //o tempo gasto aqui deve ser o número de caixas X número de itens no caixa
                itensCaixa.addAll(defaultDao.caixaItemService.customSelect("select * from caixa_item where id_caixa = " + c.getId_caixa(), new Caixa_item()));
                sangrias.addAll(defaultDao.caixaItemService.customSelect("select * from caixa_item where tipo = 'Sangria' and id_caixa = " + c.getId_caixa(), new Caixa_item()));
                suprimentos.addAll(defaultDao.caixaItemService.customSelect("select * from caixa_item where tipo = 'Suprimento' and id_caixa = " + c.getId_caixa(), new Caixa_item()));
                estornos.addAll(defaultDao.caixaItemService.customSelect("select * from caixa_item where tipo = 'Estorno' and id_caixa = " + c.getId_caixa(), new Caixa_item()));
                cancelamentos.addAll(defaultDao.caixaItemService.customSelect("select * from caixa_item where tipo = 'Cancelamento' and id_caixa = " + c.getId_caixa(), new Caixa_item()));
                pagamentos.addAll(defaultDao.caixaItemService.customSelect("select * from caixa_item where tipo = 'Pagamento' and id_caixa = " + c.getId_caixa(), new Caixa_item()));
                adiantamentos.addAll(defaultDao.caixaItemService.customSelect("select * from caixa_item where tipo = 'Adiantamento' and id_caixa = " + c.getId_caixa(), new Caixa_item()));
            }

            for (Caixa_item ci : itensCaixa) {
                // Null flags are normalized to FALSE first, because unboxing a null Boolean in the
                // test below would throw.
                ci.setRecebimento_encerramento_conta(ci.getRecebimento_encerramento_conta() == null ? Boolean.FALSE : ci.getRecebimento_encerramento_conta());
                ci.setEstornado(ci.getEstornado() == null ? Boolean.FALSE : ci.getEstornado());
                // An order counts in the report only when its item closed an account, was not
                // reversed, and the order is in the 'Finalizado' situation.
                if (ci.getRecebimento_encerramento_conta() && !ci.getEstornado()) {
                    Pedido ped = defaultDao.pedidoService.getByIDCustomQuery("select * from pedido "
                            + " where id_pedido = " + ci.getId_pedido() + " and situcao = 'Finalizado'", new Pedido());
                    if (ped != null) {
                        pedidos.add(ped);
                    }
                }
            }
            // An empty list is stored first, so "vales" exists even when there are no advances or
            // their query fails.
            saida.put("vales", new ArrayList());
            if (adiantamentos.stream().filter(a -> a.getId_adiantamento() != null).count() > 0) {
                try {
                    // Only advance items that carry an id_adiantamento are used. Their ids are
                    // joined with commas to fetch each collaborator name and value.
                    String adiantamentoComma = adiantamentos.stream().filter(a -> a.getId_adiantamento() != null).map(a -> a.getId_adiantamento().toString()).collect(Collectors.joining(","));
                    String sqlAdiantamentos = "select c.nome colaborador, a.valor valor from adiantamento a\n"
                            + "inner join colaborador c on a.id_colaborador=c.id_colaborador\n"
                            + "where a.id_adiantamento in (" + adiantamentoComma + ")";
                    saida.put("vales", getCon().createQuery(sqlAdiantamentos).executeAndFetch(AdiantamentoPojo.class));
                } catch (Exception e) {
                    System.out.println("ERRO AO GERAR OS ADIANTADOMENTOS");
                }
            }

            // Totals per payment form count only 'Recebimento' items that are not reversed
            // (estornado = 0), across all the selected caixas.
            recebimentos.addAll(defaultDao.produtoCountService.customSelect(
                    "select ci.forma_quitacao descricao, sum(ci.valor) total from caixa_item ci, caixa c "
                    + "where c.id_caixa = ci.id_caixa and ci.tipo = 'Recebimento' and ci.estornado = 0 and c.id_caixa in (" + caixasComma + ") group by ci.forma_quitacao", new ProdutoCount()));

            saida.put("totalPorForma", recebimentos);
            // Table ('M') orders are summed by total_pedido, while counter ('B') and delivery
            // ('D') orders are summed by valor_recebido. The "qnt" keys count orders, not ids:
            // mapToInt(...).count() returns the number of elements.
            saida.put("totalContas", pedidos.stream().filter(p -> p.getTipo_pedido().equalsIgnoreCase("M")).map(Pedido::getTotal_pedido).reduce(ZERO, BigDecimal::add));
            saida.put("qntContas", pedidos.stream().filter(p -> p.getTipo_pedido().equalsIgnoreCase("M")).mapToInt(pp -> pp.getId_pedido()).count());
            saida.put("totalBalcao", pedidos.stream().filter(p -> p.getTipo_pedido().equals("B")).map(pp -> pp.getValor_recebido()).reduce(ZERO, BigDecimal::add));
            saida.put("qntBalcao", pedidos.stream().filter(p -> p.getTipo_pedido().equals("B")).mapToInt(pp -> pp.getId_pedido()).count());

            List<Pedido_item> itens = new ArrayList<>();
            String pedidosComma = pedidos.stream().map(c -> c.getId_pedido().toString()).collect(Collectors.joining(","));

            // Order items are loaded only when at least one order qualified. Otherwise itens stays
            // empty and every per-item total below is zero.
            if (!pedidosComma.isEmpty()) {
                itens.addAll(defaultDao.pedidoItemService.customSelect("select * from pedido_item where id_pedido in (" + pedidosComma + ");"));
            }
            // Service fees come from the order items, while discounts and surcharges come from the
            // orders; null values are skipped.
            saida.put("taxaServicos", itens.stream().filter(i -> i.getTaxa_servico_valor() != null).map(i -> i.getTaxa_servico_valor()).reduce(ZERO, BigDecimal::add));
            saida.put("desconto", pedidos.stream().filter(p -> p.getDesconto() != null).map(pp -> pp.getDesconto()).reduce(ZERO, BigDecimal::add));
            saida.put("acrescimo", pedidos.stream().filter(p -> p.getAcrescimo() != null).map(pp -> pp.getAcrescimo()).reduce(ZERO, BigDecimal::add));

            saida.put("totalDeliery", pedidos.stream().filter(p -> p.getTipo_pedido().equals("D")).map(pp -> pp.getValor_recebido()).reduce(ZERO, BigDecimal::add));
            saida.put("taxaEntrega", pedidos.stream().filter(p -> p.getTipo_pedido().equals("D")).map(pp -> pp.getTaxa_entrega()).reduce(ZERO, BigDecimal::add));
            saida.put("qntDelivery", pedidos.stream().filter(p -> p.getTipo_pedido().equals("D")).mapToInt(pp -> pp.getId_pedido()).count());
            // The period total sums total_pedido of every qualifying order, whatever its type.
            saida.put("totalPeriodo", pedidos.stream().map(pp -> pp.getTotal_pedido()).reduce(ZERO, BigDecimal::add));

            saida.put("totalCouvert", pedidos.stream().filter(p -> p.getCouvert() != null).map(p -> p.getCouvert()).reduce(ZERO, BigDecimal::add));
            // The number of people is summed over all orders, and each order must have
            // numero_pessoas set.
            saida.put("numPessoas", pedidos.stream().mapToInt(pp -> pp.getNumero_pessoas()).sum());

            // Reversals and cancellations are summed from their item values, or reported as 0.00
            // when there are none.
            if (!estornos.isEmpty()) {
                saida.put("estornoValor", estornos.stream().map(m -> m.getValor()).reduce(ZERO, BigDecimal::add));
            } else {
                saida.put("estornoValor", new BigDecimal("0.00"));
            }

            if (!cancelamentos.isEmpty()) {
                saida.put("cancelamentoValor", cancelamentos.stream().map(m -> m.getValor()).reduce(ZERO, BigDecimal::add));
            } else {
                saida.put("cancelamentoValor", new BigDecimal("0.00"));
            }

            // The per-group, per-subgroup, ranking and per-attendant breakdowns need at least one
            // order item. Without items, each of the four keys gets an empty list.
            String itensComma = itens.stream().map(i -> i.getId_pedido_item().toString()).collect(Collectors.joining(","));
            if (itensComma.length() > 0) {
                //totais por categoria qnt e recebimentos
                List<ProdutoCount> porGrupo = new ArrayList<>();
                porGrupo.addAll(defaultDao.produtoCountService.customSelect(
                        "select g.descricao descricao,  sum(pi.quantidade) qnt, sum(pi.total) total from pedido_item pi, produto p, grupo g "
                        + "where pi.id_produto = p.id_produto and p.id_grupo = g.id_grupo and pi.id_pedido_item in (" + itensComma + ") group by g.descricao;", new ProdutoCount()));
                saida.put("grupo", porGrupo);

                List<ProdutoCount> porSubGrupo = new ArrayList<>();
                porSubGrupo.addAll(defaultDao.produtoCountService.customSelect(
                        "select g.descricao descricao,  sum(pi.quantidade) qnt, sum(pi.total) total from pedido_item pi, produto p, subgrupo g "
                        + "where pi.id_produto = p.id_produto and p.id_subgrupo = g.id_subgrupo and pi.id_pedido_item in (" + itensComma + ") group by g.descricao;", new ProdutoCount()));
                saida.put("subgrupo", porSubGrupo);

                List<ProdutoCount> ranking = new ArrayList<>();
                // The product ranking is ordered by quantity, highest first. A positive limite
                // caps the number of rows; zero or less returns every product.
                ranking.addAll(defaultDao.produtoCountService.customSelect("select pi.produto descricao,  sum(pi.quantidade) qnt, sum(pi.total) total from pedido_item pi, produto p "
                        + "where pi.id_produto = p.id_produto and pi.id_pedido_item in (" + itensComma + ")  group by descricao order by qnt desc "
                        + (limite > 0 ? " limit " + limite : ""), new ProdutoCount()));
                saida.put("ranking", ranking);

                List<ProdutoCount> vendasPorAtendente = new ArrayList<>();
                // Sales per attendant are grouped by the user recorded on each order item, not by
                // the caixa operator.
                vendasPorAtendente.addAll(defaultDao.produtoCountService.customSelect(
                        "select UPPER(u.usuario) descricao, sum(pi.quantidade) qnt, \n"
                        + "sum(pi.total) total from pedido p\n"
                        + "inner join pedido_item pi on p.id_pedido = pi.id_pedido\n"
                        + "inner join usuario u on pi.id_usuario = u.id_usuario\n"
                        + "where p.id_pedido in (" + pedidosComma + ")\n"
                        + "group by pi.id_usuario", new ProdutoCount()));

                saida.put("vendasPorAtendente", vendasPorAtendente);
            } else {
                saida.put("grupo", new ArrayList<>());
                saida.put("subgrupo", new ArrayList<>());
                saida.put("ranking", new ArrayList<>());
                saida.put("vendasPorAtendente", new ArrayList<>());
            }

            saida.put("sangrias", sangrias);
            saida.put("suprimentos", suprimentos);
            saida.put("pagamentos", pagamentos);
            saida.put("estornos", estornos);
            saida.put("cancelamentos", cancelamentos);
            // "descontos" holds the same sum as "desconto" above, only computed with the filter
            // placed after the map.
            saida.put("descontos", pedidos.stream().map(Pedido::getDesconto).filter(d -> d != null).reduce(ZERO, BigDecimal::add));
            saida.put("adiantamentos", adiantamentos);
            //contas vencidas
            List<ProdutoCount> contasPagarVencidas = new ArrayList<>();
            List<ProdutoCount> contasReceberVencidas = new ArrayList<>();

            // Overdue payables and receivables are not limited to the report's date range or
            // caixas. They cover every 'Vencido' account of the company, summed per supplier or
            // customer and due date.
            contasPagarVencidas = defaultDao.produtoCountService.customSelect("select f.nome descricao, cp.dt_vencimento data, sum(cp.valor) total from contas_pagar cp, fornecedor f "
                    + "where cp.id_fornecedor = f.id_fornecedor and cp.situacao = 'Vencido'  and cp.id_empresa =" + SessaoController.empresaLogada.getId_empresa()
                    + " group by f.nome ,cp.dt_vencimento ", new ProdutoCount());

            contasReceberVencidas = defaultDao.produtoCountService.customSelect("select f.nome descricao, cp.dt_vencimento data, sum(cp.valor) total from contas_receber cp, cliente f "
                    + "where cp.id_cliente = f.id_cliente and cp.situacao = 'Vencido' and cp.id_empresa=" + SessaoController.empresaLogada.getId_empresa()
                    + " group by f.nome ,cp.dt_vencimento ;", new ProdutoCount());

            saida.put("pagamentosVencidas", contasPagarVencidas);
            saida.put("recebimentosVencidas", contasReceberVencidas);

        } else {
            mensagemAlerta("Não houve movimento neste período!");
            return null;
        }
        return saida;
    }

    /**
     * Returns the table to the 'Livre' state by clearing its total, orders, tabs, reservation,
     * credit and name. The merge then writes every one of these fields to the database.
     */
    public void liberaMesa(Mesa m) {
        m.setSituacao("Livre");
        m.setValor_total(BigDecimal.ZERO);
        m.setComandas(null);
        m.setPedido(null);
        m.setPedido_corrente(null);
        m.setReserva(FALSE);
        m.setData_reserva(null);
        m.setHora_reserva(null);
        m.setId_cliente_reserva(null);
        m.setTempo_tolerancia(null);
        m.setCredito(null);
        m.setNome(null);
        LogUtils.info("Liberei a mesa: " + m.getNumero_mesa());
        defaultDao.mesaService.merge(m);
    }
}
