/*
 * Reads and writes restaurant tables (mesa) and their areas (ambiente) through the shared sql2o
 * connection on SessaoController, with most queries limited to the logged-in company. A table
 * moves through situacao values. abrirMesa inserts an order (pedido), stores its id in
 * pedido_corrente and marks the table "Aberta". fecharConta sets "Recebendo", and finalizarConta,
 * liberarMesa and the liberarMesaSemPedido overloads reset it to "Livre" and clear the link.
 * mesaPorNumero creates a row on demand for an unknown number, and the listings leave out the
 * table number "999999999" that getMesaTemporaria uses. Order loading, totals and persistence go
 * through pedidoDao and the services on SessaoController.defaultDao.
 */
package com.obdanix.dao;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Ambiente;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.controller.SessaoController;
import com.obdanix.pojo.PedidoStatus;
import com.obdanix.service.PedidoService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import org.sql2o.Connection;

public class MesaDao {

    /**
     * A null id_mesa takes the insert branch, which always writes situacao "Livre" whatever the
     * object holds. Otherwise the update writes every column from the object, keyed by id_mesa, so
     * a field left null on the object becomes null in the row.
     */
    public void salvar(Mesa mesa) {
        if (mesa.getId_mesa() == null) {
            String sql = "insert into mesa (id_empresa,numero_mesa,nome,inativo,situacao,id_ambiente,pedido_corrente) values(:emp,:numero,:nome,:inativo,:situacao,:ambiente,:pedidocorrente)";

            try (Connection con = SessaoController.con) {
                con.createQuery(sql)
                        .addParameter("emp", mesa.getId_empresa())
                        .addParameter("numero", mesa.getNumero_mesa())
                        .addParameter("nome", mesa.getNome())
                        .addParameter("inativo", mesa.getInativo())
                        .addParameter("situacao", "Livre")
                        .addParameter("ambiente", mesa.getId_ambiente())
                        .addParameter("pedidocorrente", mesa.getPedido_corrente())
                        .executeUpdate();

            }
        } else {
            String sql = "update mesa set id_empresa = :emp ,numero_mesa = :numero,nome = :nome,inativo = :inativo,situacao= :situacao,id_ambiente = :ambiente,pedido_corrente = :pedidocorrente where id_mesa = :mes";

            try (Connection con = SessaoController.con) {
                con.createQuery(sql)
                        .addParameter("emp", mesa.getId_empresa())
                        .addParameter("numero", mesa.getNumero_mesa())
                        .addParameter("nome", mesa.getNome())
                        .addParameter("inativo", mesa.getInativo())
                        .addParameter("situacao", mesa.getSituacao())
                        .addParameter("ambiente", mesa.getId_ambiente())
                        .addParameter("pedidocorrente", mesa.getPedido_corrente())
                        .addParameter("mes", mesa.getId_mesa())
                        .executeUpdate();

            }

        }
    }

    /**
     * When the company parameter mesa_comanda is "m", every active table is listed. Any other
     * value lists only tables whose situacao is not "Livre". Both forms skip inactive rows and
     * number "999999999", sort by numero_mesa and return at most 100 rows.
     */
    public List<Mesa> listarMesas() {
        String sql="";
        if(SessaoController.parametroLogado.getMesa_comanda().equals("m")){
             sql = "select * from mesa  where  inativo = 0 and numero_mesa != '999999999' and id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " order by numero_mesa limit 100";
        }else{
             sql = "select * from mesa  where  inativo = 0 and numero_mesa != '999999999' and id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and situacao != 'Livre' order by numero_mesa limit 100";
        }

        return SessaoController.con.createQuery(sql).executeAndFetch(Mesa.class);
    }

    /**
     * Prefix match: the pattern is nome + "%", so "Jo" matches names starting with "Jo". Inactive
     * rows and the temporary number are excluded.
     */
    public List<Mesa> pesquisarMesaPorNome(String nome) {
        String sql = "select * from mesa  where  inativo = 0 and numero_mesa != '999999999' and nome like :nome and id_empresa = :ide order by numero_mesa";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("nome", nome + "%")
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetch(Mesa.class);

        }
    }

    /**
     * Unlike listarMesas, this keeps inactive rows and the temporary table, and it has no row
     * limit.
     */
    public List<Mesa> listarTodasMesas() {
        String sql = "select * from mesa   where id_empresa = :ide order by numero_mesa";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetch(Mesa.class);

        }
    }

    public List<Ambiente> listarAmbientes() {
        String sql = "select * from ambiente where id_empresa = :ide";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetch(Ambiente.class);
        }
    }

    /**
     * Exact situacao match such as "Livre" or "Aberta". It does not filter on numero_mesa and has
     * no row limit.
     */
    public List<Mesa> listarMesasPorStatus(String stat) {
        String sql = "select * from mesa  where situacao = :sit and inativo = 0 and id_empresa = :ide order by numero_mesa";
        try (Connection con = SessaoController.con) {

            return con.createQuery(sql)
                    .addParameter("sit", stat)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetch(Mesa.class);
        }
    }

    /**
     * Applies the same mesa_comanda rule as listarMesas within one area. The parameter named sit
     * carries the ambiente id.
     */
    public List<Mesa> listarMesasPorAmbiente(Integer id) {
        String sql = "";
        if(SessaoController.parametroLogado.getMesa_comanda().equals("m")){
             sql = "select * from mesa  where id_ambiente = :sit and inativo = 0 and id_empresa = :ide order by numero_mesa limit 100";
        }else{
             sql = "select * from mesa  where id_ambiente = :sit and inativo = 0 and id_empresa = :ide and situacao != 'Livre' order by numero_mesa limit 100";
        }
        try (Connection con =SessaoController.con) {

            return con.createQuery(sql)
                    .addParameter("sit", id)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetch(Mesa.class);
        }
    }

    /**
     * The state change only sticks if the mesa already has an id_mesa. With a null id, salvar
     * inserts and forces "Livre".
     */
    public void fecharConta(Mesa mesa) {
        mesa.setSituacao("Recebendo");
        salvar(mesa);
    }

    /**
     * Only the table row changes. The order it pointed to keeps its own state, unlike liberarMesa,
     * which finalizes the order first.
     */
    public void finalizarConta(Mesa mesa) {
        LogUtils.error("Liberação do pedido no finalizar conta"+mesa.getPedido_corrente());
        mesa.setPedido_corrente(null);
        mesa.setSituacao("Livre");
        mesa.setNome(null);
        salvar(mesa);
    }

    /**
     * Loads the row and then attaches the order referenced by pedido_corrente. If no row matches,
     * mesa is null, and the call on the next step throws NullPointerException.
     */
    public Mesa mesaPorID(Integer numero) {
        Mesa mesa = new Mesa();
        String sql = "select * from mesa  where id_mesa = :num and id_empresa = " + SessaoController.empresaLogada.getId_empresa();
        try (Connection con = SessaoController.con) {
            mesa = con.createQuery(sql)
                    .addParameter("num", numero)
                    .executeAndFetchFirst(Mesa.class);
        }
        Pedido pedido = SessaoController.defaultDao.pedidoDao.pedidoPorID(mesa.getPedido_corrente());
        mesa.setPedido(pedido);
        return mesa;

    }

    /**
     * Finds the table whose pedido_corrente equals the given order id. sql2o's
     * executeAndFetchFirst returns null when no row matches, which replaces the initial empty
     * Mesa.
     */
    public Mesa mesaByPedido(Integer numero) {
        Mesa mesa = new Mesa();
        String sql = "select * from mesa  where pedido_corrente = :num and id_empresa = " + SessaoController.empresaLogada.getId_empresa() + "";
        try (Connection con = SessaoController.con) {

            mesa = con.createQuery(sql)
                    .addParameter("num", numero)
                    .executeAndFetchFirst(Mesa.class);

        }

        return mesa;

    }

    /**
     * Unlike listarAmbientes, this lookup is not limited to the logged-in company.
     */
    public Ambiente AmbientePorID(Integer numero) {
        String sql = "select * from ambiente where id_ambiente = :num";
        Ambiente amb = new Ambiente();
        try (Connection con = SessaoController.con) {
            amb = con.createQuery(sql)
                    .addParameter("num", numero)
                    .executeAndFetchFirst(Ambiente.class);
        }
        return amb;

    }

    /**
     * The update changes only nome_ambiente and keeps the row's company. The insert takes
     * id_empresa from the object, not from the session.
     */
    public void salvar(Ambiente ambiente) {
        Connection con = SessaoController.con;
        String sql = "";
        if (ambiente.getId_ambiente() == null) {
            sql = "insert into ambiente (id_empresa,nome_ambiente) values (:id_empresa,:nome)";
        } else {
            sql = "update ambiente set nome_ambiente = :nome where id_ambiente = :id";
            con.createQuery(sql)
                    .addParameter("nome", ambiente.getNome_ambiente())
                    .addParameter("id", ambiente.getId_ambiente())
                    .executeUpdate();
            return;
        }

        con.createQuery(sql)
                .addParameter("id_empresa", ambiente.getId_empresa())
                .addParameter("nome", ambiente.getNome_ambiente())
                .executeUpdate();

    }

    /**
     * Works as get-or-create. An unknown number inserts a "Livre" row through criarMesa, which
     * calls back here. That second pass finds the new row, so the recursion stops after one level.
     * When the table holds an order, the order is loaded and its total recomputed. An exception in
     * that step is printed, and the mesa is returned with the order only partly filled.
     */
    public Mesa mesaPorNumero(String numero) {
        Mesa mesa = new Mesa();
        String sql = "select * from mesa  where numero_mesa = :num and id_empresa = :ide ";
        try (Connection con = SessaoController.con) {
            mesa = con.createQuery(sql)
                    .addParameter("num", numero)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetchFirst(Mesa.class);
        }
        if (mesa == null) {
            // criarMesa builds its insert from the session company and numero.
            mesa = criarMesa(new Mesa(SessaoController.empresaLogada.getId_empresa(), numero, Boolean.FALSE, "Livre"), numero);
        }
        try {
            if(mesa.getPedido_corrente() != null){
                mesa.setPedido(SessaoController.defaultDao.pedidoDao.pedidoPorID(mesa.getPedido_corrente()));
                mesa.getPedido().setTotal_pedido(SessaoController.defaultDao.pedidoDao.totalizarPedido(mesa.getPedido()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mesa;
    }

    /**
     * Same lookup without auto-creation or order loading. Returns null when the number is unknown.
     */
    public Mesa mesaPorNumeroSemPedido(Integer numero) {
        Mesa mesa = new Mesa();
        String sql = "select * from mesa  where numero_mesa = :num and id_empresa = :ide";
        try (Connection con = SessaoController.con) {
            mesa = con.createQuery(sql)
                    .addParameter("num", numero)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetchFirst(Mesa.class);
        }
        return mesa;
    }

    /**
     * Inserts the row with the session company, inativo false and situacao "Livre", then rereads
     * it through mesaPorNumero so the returned object carries the generated id_mesa.
     */
    public Mesa criarMesa(Mesa mesa, String numero) {
        String sql = "insert into mesa(id_empresa,numero_mesa,inativo,situacao) values(:emp,:num,:inat,:situ)";
        try (Connection con = SessaoController.con) {
            con.createQuery(sql)
                    .addParameter("emp", SessaoController.empresaLogada.getId_empresa())
                    .addParameter("num", numero)
                    .addParameter("inat", false)
                    .addParameter("situ", "Livre")
                    .executeUpdate();

        }
        return mesaPorNumero(numero);

    }

    /**
     * Runs two separate updates. The table goes back to "Aberta" by number, then its current order
     * returns to "Aberto" with dt_fechamento cleared. The final reread reloads the order and
     * recomputes its total.
     */
    public Mesa reabrirMesa(Mesa mesa) {
        String sql = "update mesa set situacao =  'Aberta' where numero_mesa = :num and id_empresa = :ide ";

        try (Connection con = SessaoController.con) {
            con.createQuery(sql)
                    .addParameter("num", mesa.getNumero_mesa())
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeUpdate();

        }

        String sql2 = "update pedido set situcao =  'Aberto', dt_fechamento =null where id_pedido = :num ";
        try (Connection con1 = SessaoController.con) {
            con1.createQuery(sql2)
                    .addParameter("num", mesa.getPedido_corrente())
                    .executeUpdate();

        }

        return mesaPorNumero(mesa.getNumero_mesa());
    }

    /**
     * Builds an order of type "M" for the final-consumer client, with every money field at zero.
     * It inserts the order through pedidoService, then links it to the table and merges the table
     * as "Aberta".
     */
    public Mesa abrirMesa(String numero, Integer numeroPessoas, String nome) {
        Mesa mesa = mesaPorNumero(numero);
        if (mesa == null) {
            mesa = criarMesa(mesa, numero);
        }
        Pedido pedido = new Pedido();
        pedido.setId_mesa(mesa.getId_mesa());
        pedido.setNumero_pessoas(numeroPessoas);
        pedido.setDt_abertura(new Date());
        // This copied situacao is overwritten later with PedidoStatus.Aberto.
        pedido.setSitucao(mesa.getSituacao());
        pedido.setId_empresa(mesa.getId_empresa());
        pedido.setTotal_pedido(new BigDecimal(BigInteger.ZERO));
        pedido.setNome(nome);
        pedido.setTipo_pedido("M");
        pedido.setId_cliente(SessaoController.consumidorFinal.getId_cliente());
        pedido.setDesconto(new BigDecimal(BigInteger.ZERO));
        pedido.setValor_troco(new BigDecimal(BigInteger.ZERO));
        // Lógica para definir taxa de serviço com base nas contas sem taxa
        if (SessaoController.parametroEmpresaLogado.getUtiliza_contas_sem_taxa() &&
                SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa() != null &&
                SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa() != null) {

            // The table number must be numeric here, or parseInt throws NumberFormatException.
            // With a no-fee range of 900 to 999, table "950" gets a zero service fee and table
            // "12" gets the company's taxa_servico.
            Integer numeroMesa = Integer.parseInt(numero);
            if (numeroMesa >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa() &&
                    numeroMesa <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa()) {
                // Mesa está dentro da faixa sem taxa
                pedido.setTaxa_servico(BigDecimal.ZERO);
            } else {
                // Mesa está fora da faixa sem taxa
                pedido.setTaxa_servico(SessaoController.defaultDao.parametroService.CustomQueryBigdecimal("select taxa_servico from parametro where id_empresa = " + SessaoController.empresaLogada.getId_empresa()));
            }
        } else {
            // Configuração sem contas sem taxa
            pedido.setTaxa_servico(SessaoController.defaultDao.parametroService.CustomQueryBigdecimal("select taxa_servico from parametro where id_empresa = " + SessaoController.empresaLogada.getId_empresa()));
        }
        // Total, amount received and couvert start at zero before setarValorCouvertFechamentoConta
        // receives the order.
        pedido.setTotal_pedido(BigDecimal.ZERO);
        pedido.setValor_recebido(BigDecimal.ZERO);
        pedido.setCouvert(BigDecimal.ZERO);
        SessaoController.defaultDao.pedidoDao.setarValorCouvertFechamentoConta(pedido);
        pedido.setTaxa_entrega(new BigDecimal(BigInteger.ZERO));
        pedido.setSitucao(PedidoStatus.Aberto.getStatus());
        pedido.setValor_recebido(BigDecimal.ZERO);
        pedido.setDt_fechamento(null);

        // The id returned by the insert becomes pedido_corrente, so the insert must come before
        // the table is linked.
        pedido = SessaoController.defaultDao.pedidoService.insert(pedido);
        mesa.setPedido_corrente(pedido.getId_pedido());
        mesa.setNumero_mesa(numero);
        // The order total is still zero here, so the table starts at zero.
        mesa.setValor_total(pedido.getTotal_pedido());
        mesa.setNome(nome);
        mesa.setSituacao("Aberta");
        System.out.println("Merge Mesa: " + mesa);
        SessaoController.defaultDao.mesaService.merge(mesa);
        return mesa;
    }

    /**
     * Deletes by id without a company filter. podeExcluirMesa returns how many orders reference a
     * table, and a result of 0 means no pedido row points at it.
     */
    public void excluirMesa(Integer idMEsa) {
       
            Connection con = SessaoController.con;
            con.createQuery("delete from mesa where id_mesa = :idm")
                    .addParameter("idm", idMEsa).executeUpdate();
        
    }

    /**
     * Returns the highest numero_mesa across all companies, not a row count. For example, tables
     * 1, 5 and 12 give 12. This includes 999999999 if that row exists.
     */
    public Integer contarMesas() {
        String sql = "select max(numero_mesa) total from mesa";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .executeScalar(Integer.class);

        }
    }

    public Integer podeExcluirMesa(Integer idMesa) {
        String sql = "select count(id_mesa) total from pedido where id_mesa = :idm";
       
            Connection con = SessaoController.con;
            return con.createQuery(sql).addParameter("idm", idMesa).executeScalar(Integer.class);
       
    }

    /**
     * Adds up the item totals of one order. SQL SUM over no items yields null.
     */
    public BigDecimal totalDoPedido(Integer pedidoCorrente) {
        String sql = "select SUM(pi.total) from pedido_item pi, pedido p where p.id_pedido = pi.id_pedido and p.id_pedido = :cur";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("cur", pedidoCorrente)
                    .executeScalar(BigDecimal.class);

        }
    }

    /**
     * Returns the temporary table "999999999". mesaPorNumero normally creates it when it is
     * missing. The else branch and the NullPointerException handler both fall back to criarMesa
     * with that number.
     */
    public Mesa getMesaTemporaria() {
        Mesa mesa = new Mesa();
        try {
            mesa = mesaPorNumero("999999999");
            if (mesa.getId_mesa() != null) {
                return mesa;
            } else {
                Mesa m = new Mesa();
                m.setInativo(true);
                return criarMesa(m, "999999999");
            }
        } catch (NullPointerException e) {
            Mesa m = new Mesa();
            m.setInativo(true);
            return criarMesa(m, "999999999");
        }
    }

    /**
     * Does nothing when no order is linked. Otherwise the order is stamped with the current
     * closing time, marked Finalizado and merged first. The table is then reset to "Livre" with no
     * name, a zero total, no order and no comandas.
     */
    public void liberarMesa(Mesa mesa) {
        if (mesa.getPedido_corrente() != null) {
            Pedido pedido = PedidoService.getPedido(mesa);
            LogUtils.error("Liberação do pedido no liberarMesa()"+pedido.getId_pedido());
            pedido.setDt_fechamento(new Date());
            pedido.setSitucao(PedidoStatus.Finalizado.getStatus());
            SessaoController.defaultDao.pedidoService.merge(pedido);
            mesa.setSituacao("Livre");
            mesa.setNome(null);
            mesa.setValor_total(new BigDecimal(BigInteger.ZERO));
            mesa.setPedido_corrente(null);
            mesa.setComandas(null);
            System.out.println("Merge Mesa: " + mesa);
            SessaoController.defaultDao.mesaService.merge(mesa);
        }
    }

    /**
     * Same table reset as liberarMesa, but the linked order is left as it is.
     */
    public void liberarMesaSemPedido(Mesa mesa) {
        LogUtils.error("Liberação do pedido no liberarMesaSemPedido()"+mesa.getPedido_corrente());
        mesa.setSituacao("Livre");
        mesa.setNome(null);
        mesa.setValor_total(new BigDecimal(BigInteger.ZERO));
        mesa.setPedido_corrente(null);
        mesa.setComandas(null);
        System.out.println("Merge Mesa: " + mesa);
        SessaoController.defaultDao.mesaService.merge(mesa);
    }

    /**
     * The same reset done as one SQL update by id, so no loaded Mesa is needed.
     */
    public void liberarMesaSemPedido(Integer idMesa) {
        SessaoController.defaultDao.mesaService.CustomMerge("update mesa set situacao = 'Livre', nome = null, valor_total = 0, pedido_corrente = null, comandas = null where id_mesa = " + idMesa);
    }

    public Pedido retornaPedidoDaMesa(Integer idPedido) {
       return SessaoController.defaultDao.pedidoService.getByID(idPedido, new Pedido());
    }

    /**
     * Looks up numero_mesa by id_mesa.
     */
    public String getNumeroMesaFromPedido(Integer idMesa) {
        return SessaoController.defaultDao.pedidoService.CustomQueryString("Select numero_mesa from mesa where id_mesa = " + idMesa);
    }
}
