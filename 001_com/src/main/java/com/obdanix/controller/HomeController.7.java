package com.obdanix.controller;

import com.rallato.services.interfaces.Impressoes;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.Impressora;
import com.obdanix.pojo.Pedido_Impressao;
import com.obdanix.pojo.TipoTerminal;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;

/**
 * JavaFX controller for the order screen: itensData holds the items being launched for the current
 * table, and the buttons are enabled once an item exists.
 */
public class HomeController implements Initializable {
    public ObservableList<Pedido_item> itensData = FXCollections.observableArrayList();
    @FXML
    public TableView<Pedido_item> idTableProduto;
    @FXML
    public TextField iptProduto;
    @FXML
    public Button btnMais;

    @FXML
    public Button btnRecado;
    @FXML
    public Button btnMenos;
    @FXML
    public Button bntRegistrar;
    @FXML
    public Button btnCancelar;

    @FXML
    public Region region;


    /**
     * Adds one unit of the product as a new item of the current order; a null product changes
     * nothing.
     */
    public void
    lancarDiretamenteNaTabela(Produto produto) {
        if (produto != null) {
            Pedido_item
                    item =
                    new Pedido_item(produto, BigDecimal.ONE, SessaoController.mesaCorrente,
                            SessaoController.garconCorrente,
                            SessaoController.mesaCorrente.getPedido_corrente());


            // Table numbers inside conta_inicio_sem_taxa..conta_fim_sem_taxa, both ends inclusive,
            // carry no service fee. Numero_mesa must be numeric or parseInt throws.
            if (Integer.parseInt(
                    SessaoController.mesaCorrente.getNumero_mesa()) >=
                    SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa().intValue() &&
                    Integer.parseInt(
                            SessaoController.mesaCorrente.getNumero_mesa()) <=
                            SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa().intValue()) {

                // This clears the fee of the whole current order, not only of this item.
                SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);

                item.setIncide_taxa_servico(false);
                item.setTaxa_servico_valor(BigDecimal.ZERO);
            } else {

                item.setIncide_taxa_servico(produto.getIncide_taxa_servico());
                if (item.getIncide_taxa_servico() && SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0) {

                    // Fee is truncated to 2 places, e.g. total 33.35 at 10% gives 3.335, stored as
                    // 3.33.
                    item.setTaxa_servico_valor(item.getTotal().multiply(SessaoController.pedidoCorrente.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.DOWN));

                } else {
                    item.setTaxa_servico_valor(BigDecimal.ZERO);
                }
            }

            //SETAR PROMOCIONAL
            if (produto.getPromocional()) {
                item.setItem_promocional(true);

            } else {
                item.setItem_promocional(false);
            }
            item.setDt_pedido(new Date());
            item.setEvento(produto.getEvento());
            // Average cost is used only when present and above zero; otherwise the plain cost is
            // used.
            BigDecimal custo = produto.getCusto_medio() != null && !(produto.getCusto_medio().doubleValue() <= 0) ? produto.getCusto_medio() : produto.getCusto();
            item.setCusto(custo);
            // Items already "Registrado" leave the table before the new one is added. The filtered
            // view is copied to a plain list first because it stays bound to itensData while
            // itensData is being changed.
            itensData.removeAll(itensData.filtered(pe -> pe.getSituacao().equals("Registrado")).stream().collect(Collectors.toList()));
            itensData.add(item);
            removeLabels();
            // The new item was appended, so it is the last row that gets scrolled to and selected.
            idTableProduto.scrollTo(item);
            idTableProduto.getSelectionModel().selectLast();
            btnRecado.setDisable(false);
            btnMenos.setDisable(false);
            btnMais.setDisable(false);
            btnCancelar.setDisable(false);
            bntRegistrar.setDisable(false);
        }


    }


    /**
     * Registers the pending items under one hash, reloads them from the database, prints them by
     * destination and then resets the screen.
     */
    private void registrarConta() throws IOException {
        if (SessaoController.parametroEmpresaLogado.getGerar_senha_pedido_mesa()) {
            StringBuilder senha = new StringBuilder();
            Integer qtde = SessaoController.parametroEmpresaLogado.getQnt_casas_senha();
            senha.append(OUtils.randomDigitos(qtde));
            // Draws again until no open order has the same password.
            while (SessaoController.defaultDao.pedidoService.CustomQueryInteger("select count(*) from pedido p where p.senha = '" + senha + "' and p.situcao = 'Aberto'") != 0) {
                senha = new StringBuilder();
                senha.append(OUtils.randomDigitos(qtde));
            }

            SessaoController.pedidoCorrente.setSenha(senha.toString());
            // Same fee-free range as when launching; the fee is cleared before the order is merged
            // so the stored order has no fee. The merge only runs when passwords are generated.
            if (Integer.parseInt(
                    SessaoController.mesaCorrente.getNumero_mesa()) >=
                    SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa().intValue() &&
                    Integer.parseInt(
                            SessaoController.mesaCorrente.getNumero_mesa()) <=
                            SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa().intValue()) {
                SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
            }
            SessaoController.defaultDao.pedidoService.mergenoreturn(SessaoController.pedidoCorrente);
        }

        if (SessaoController.parametroEmpresaLogado.getImprime_comprovante_balanca() == true){
            for (Pedido_item pi :
                    itensData) {
                if (pi.getBalanca()) {
                    imprimePesoBalanca(pi);
                }
            }
        }
        // A sector set on the terminal overrides the sector of every pending item.
        if (SessaoController.parametroLogado.getSetor() != null) {
            itensData.forEach(p -> p.setId_setor(SessaoController.parametroLogado.getSetor()));
        }

        // One hash marks every item of this registration; it is used below to reload exactly these
        // rows and is passed on to printing.
        String hash = SessaoController.getHashImpressao(SessaoController.pedidoCorrente.getId_pedido());
        {
            for (Pedido_item pi : itensData) {
                pi.setHash(hash);
                if (SessaoController.parametroLogado.getTipoVendaECF().equals("T")) {


                    // For sale type "T" the total is recomputed and truncated, e.g. 0.355 × 39.90
                    // = 14.16450, stored as 14.16.
                    BigDecimal total = pi.getQuantidade().multiply(pi.getPreco());
                    pi.setTotal(total.setScale(2, RoundingMode.DOWN));


                }
                // The promotional flag is read again from the product table and overrides the one
                // set at launch.
                Produto promo = SessaoController.defaultDao.produtoService.getByIDCustomQuery("select promocional from produto where id_produto =" + pi.getId_produto(), new Produto());
                pi.setItem_promocional(promo.getPromocional());

            }

            SessaoController.defaultDao.pedidoDao.registrarItens(itensData);
            itensData.clear();
            // The list is replaced by the stored rows for this hash and order, so printing works
            // on what was saved.
            itensData.addAll(SessaoController.defaultDao.pedidoItemService.customSelect("Select * from pedido_item where hash = '" + hash + "' and id_pedido = " + SessaoController.pedidoCorrente.getId_pedido(), new Pedido_item()));
            for (Pedido_item i : itensData) {
                // listaDestinoImpressao keeps only items in "Pedido", so this must happen before
                // printing.
                i.setSituacao("Pedido");
            }
            listaDestinoImpressao(itensData, "Registro");
            if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TERMINAL.toString())) {
                // On a terminal the logged user becomes the current waiter for the next order.
                SessaoController.garconCorrente = SessaoController.usuarioCorrente;
                removerListener();
            } else {
                removerListener();
            }

            itensData.clear();
            System.gc();
            // Quick sale keeps the table and reloads it. Otherwise table and order are cleared so
            // the table screen starts fresh.
            if (SessaoController.parametroLogado.getUtilizaVendaRapida()) {
                carregaDadosMesaCorrente();
            } else {
                //limpa para frente voltar a mesa padrão
                SessaoController.mesaCorrente = null;
                SessaoController.pedidoCorrente = null;
                Modulo.toMesa2();
            }

        }
    }


    /**
     * Stores the items without printing or resetting the session.
     */
    private void registrarContaCancelamento() throws IOException {
        SessaoController.defaultDao.pedidoDao.registrarItens(itensData);
        System.gc();

    }


    /**
     * Builds one print list per destination and hands them to the printing mode set for the
     * company. itensOrigem must not be empty, since the hash is taken from its first item.
     */
    public void listaDestinoImpressao(List<Pedido_item> itensOrigem, String tipo){


        String mesa = SessaoController.mesaCorrente.getNumero_mesa();

        String comanda = "";
        String hash = itensOrigem.get(0).getHash();


        if (comanda.equals(mesa)) {
            comanda = "";
        }

        if (tipo.equals("Registro")) {

            // When registering in "c" mode with table number prompting on, the dialog repeats
            // until it gives a non-empty value other than "-1".
            if (SessaoController.parametroLogado.getMesa_comanda().equals("c")
                    && SessaoController.parametroLogado.getPedeNumeroMesa()) {
                comanda =
                        MetreMessage.dialogNumber(
                                "Informe o nº da mesa!", region)
                                .toString();
                while (comanda == null || comanda.isEmpty() || comanda.equals("-1")) {
                    comanda =
                            MetreMessage.dialogNumber("Informe o nº da mesa!", region)
                                    .toString();
                }
            }
        }


        List<Pedido_Impressao> prods = new ArrayList<>();

        List<List<Pedido_Impressao>> Lprods = new ArrayList<>();


        // Keeps "Pedido" items with quantity above -1 (zero passes, -1 does not) whose hash
        // already exists in pedido_item.
        List<Pedido_item> itensParaRegistrar = itensOrigem.stream()
                .filter(p -> p.getSituacao().equals("Pedido")
                        && p.getQuantidade().doubleValue() > -1
                        && SessaoController.defaultDao.pedidoItemService.CustomQueryInteger("Select count(pi.id_pedido_item) qnt from pedido_item pi where pi.hash = '" + p.getHash() + "'") > 0)
                .collect(Collectors.toList());


        Collection<String> destinosSeparados = new HashSet<>();
        Produto produto = null;
        for (Pedido_item pi : itensParaRegistrar) {
            produto = SessaoController.defaultDao.produtoService.getByIDCustomQuery("Select descricao, impressao_destino, id_grupo, id_familia, impressora_secundaria, id_subgrupo, evento from produto where id_produto = " +
                    pi.getId_produto(), new Produto());
            String impressaoDestino = produto.getImpressao_destino();

            // "Não Imprimir" and "NAO IMPRIMIR" in any case, and empty destinations, are left out
            // of the print list.
            if (impressaoDestino != null && !impressaoDestino.equalsIgnoreCase("Não Imprimir") && !(impressaoDestino.isEmpty()) && !(impressaoDestino.equalsIgnoreCase("NAO IMPRIMIR"))) {
                String descricao = produto.getDescricao();
                // The last argument is the grouping key: constant 1 for TJ and unknown modes,
                // subgroup for AG, family for FA.
                if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("TJ")) {

                    prods.add(new Pedido_Impressao(descricao, pi.getQuantidade(), impressaoDestino, pi.getMensagem(), 1,produto.getImpressora_secundaria()));
                } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("AG")) {
                    prods.add(new Pedido_Impressao(descricao, pi.getQuantidade(), impressaoDestino, pi.getMensagem(), produto.getId_subgrupo(),produto.getImpressora_secundaria()));
                } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("FA")) {
                    prods.add(new Pedido_Impressao(descricao, pi.getQuantidade(), impressaoDestino, pi.getMensagem(), produto.getId_familia(),produto.getImpressora_secundaria()));

                } else {
                    prods.add(new Pedido_Impressao(descricao, pi.getQuantidade(), impressaoDestino, pi.getMensagem(), 1,produto.getImpressora_secundaria()));
                }
            }

            if (impressaoDestino != null && !impressaoDestino.equalsIgnoreCase("Não Imprimir") && !(impressaoDestino.equalsIgnoreCase("NAO IMPRIMIR"))) {
                destinosSeparados.add(impressaoDestino);
            }
            produto = null;
        }


        List<Pedido_Impressao> produtosSeparados = null;

        // One list per distinct destination. The set is a HashSet, so destinations print in no
        // fixed order.
        for (
                String s : destinosSeparados) {
            produtosSeparados = new ArrayList<>();
            for (
                    Pedido_Impressao prod : prods) {
                if (s.equals(prod.getDestino())) {
                    produtosSeparados.add(prod);
                }

            }

            Lprods.add(produtosSeparados);

        }

        // Table rows are passed on for password printing.
        List<Pedido_item> itns = idTableProduto.getItems();

        // FA shares the grouped printer because its key is already the family. A mode outside
        // these four prints nothing.
        if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("TJ")
        ) {
            imprimirTudoJunto(Lprods, mesa, comanda, itns, hash);
        } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("AG")
        ) {
            imprimirItensAgrupados(Lprods, mesa, comanda, itns, hash);
        } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("FA")
        ) {
            imprimirItensAgrupados(Lprods, mesa, comanda, itns, hash);
        } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("IS")
        ) {
            imprimirItensSeparados(Lprods, mesa, comanda, itns, hash);
        }

        prods.clear();
        Lprods.clear();
        itensParaRegistrar.clear();
        destinosSeparados.clear();
        mesa = null;
        comanda = null;

    }

    /**
     * Imprime juntos todos os itens de cada destino de impressão.
     */
    @SuppressWarnings({"JDBCResourceOpenedButNotSafelyClosed", "unchecked"})
    private void imprimirTudoJunto(List<List<Pedido_Impressao>> Lprods, String mesa, String comanda, List<Pedido_item> itns, String hash) {


        // Prints one output per destination. Any exception stops the remaining destinations and
        // shows an alert naming the destination last looked up.
        Impressora impre = null;
        String printerCur = "";
        try {
            for (List<Pedido_Impressao> lp : Lprods) {

                printerCur = lp.get(0).getDestino();
                impre = OUtils.procurarImpressora(printerCur);




                // Type "1" printers get a plain text receipt instead of the report.
                if ("1".equals(impre.getTipo())) {//MODO CONTA
                    // Quantity left-aligned in 6 columns, product in 25.
                    String format = "%1$-6s %2$-25s\n";
                    StringBuilder sb = new StringBuilder();

                    lp.forEach(pp -> {
                        sb.append(String.format(format,
                                pp.getQuantidade(),
                                pp.getProduto()));
                        if(pp.getMensagem().length()>0){
                            sb.append(" ").append(pp.getMensagem()).append("\n");
                        }
                    });
                    ComprovantesFactory.comprovantePedido(sb.toString(), mesa, impre.getImpressora(), "Conta", comanda);
                    // se tiver replica imprime na outra
                     if(SessaoController.parametroEmpresaLogado.getImpressao_replicada()){
                         // The copy goes to the secondary printer only with replication on and a
                         // secondary destination other than "NAO IMPRIMIR".
                         if(!lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                             Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                             ComprovantesFactory.comprovantePedido(sb.toString(), mesa, impres.getImpressora(), "Mesa", comanda);
                         }
                     }
                    // Skips the report and imprimirSenha for this destination.
                    continue;
                }//FIM MODO CONTA
                else {//MODO PEDIDO
                    Map parametros = new HashMap();
                    parametros.put("pedido", SessaoController.pedidoCorrente.getId_pedido().toString());
                    parametros.put("pMesa", mesa);
                    parametros.put("pComanda", comanda);
                    parametros.put("pAtendente", SessaoController.garconCorrente.getNome());
                    String cliente = SessaoController.pedidoCorrente.getNome() == null ? "" : SessaoController.pedidoCorrente.getNome();
                    parametros.put("pConsumidor", cliente);
                    parametros.put("pHash", hash);

                    if (SessaoController.parametroEmpresaLogado.getDetalhar_impressora_pedido()) {

                        parametros.put("impressora", "Cadastro: " + impre.getImpressora() + "\n" + " Config: " + impre.getOrigem() + "\n" + "Impressora: " + impre.getImpressora());
                    }


                    // Only logged; printing is still attempted with the empty name.
                    if (impre.getImpressora() == null || impre.getImpressora().isEmpty()) {
                        LogUtils.error("CHEGOU NULO NA IMPRESSORA (CADASTRO PRODUTO : " + printerCur + ") (REFERENCIA IMPRESSORAS : " + impre.getImpressora() + ") ");
                    }

                    if (SessaoController.parametroEmpresaLogado.getGerar_senha_pedido_mesa()) {
                        parametros.put("senha", "Senha: " + SessaoController.pedidoCorrente.getSenha());
                    }
                    for (Pedido_Impressao pi :
                            lp) {
                        // Whole quantities drop their decimals so 2.000 prints as 2. setScale(0)
                        // without a rounding mode throws on a fraction, hence the check.
                        if (OUtils.isInteiro(pi.getQuantidade())) {
                            pi.setQuantidade(pi.getQuantidade().setScale(0));
                        }

                    }
                    RelatorioUtil.imprimirDireto(parametros, lp, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());

                    // se tiver replica imprime na outra
                    if(SessaoController.parametroEmpresaLogado.getImpressao_replicada()){
                        if(!lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                            Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                            RelatorioUtil.imprimirDireto(parametros, lp, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());

                        }
                    }


                    // Runs once for each destination printed as a report.
                    imprimirSenha(itns);
                }//FIM MODO PEDIDO
            }
        } catch (Exception e) {
            LogUtils.error(e);
            MetreMessage.dialogAlert("A Impressora " + printerCur + " não está configurada!", region, iptProduto.getScene().getWindow());

        }
    }

    /**
     * Imprime os itens de cada destino agrupados pelo subgrupo (ou família) do produto.
     */
    @SuppressWarnings({"JDBCResourceOpenedButNotSafelyClosed", "unchecked"})
    private void imprimirItensAgrupados(List<List<Pedido_Impressao>> Lprods, String mesa, String comanda, List<Pedido_item> itns, String hash) {
        Map parametros = null;
        Impressora impre = null;
        String printerCur = "";
        try {


            for (List<Pedido_Impressao> lp : Lprods) {
                // One printout per grouping key within each destination. Collectors.groupingBy
                // throws on a null key, which ends in the alert below.
                Collection<List<Pedido_Impressao>> pedidosAgrupadosPorSubGrupo = lp.stream().collect(Collectors.groupingBy(s -> s.getSubgrupo())).values();
                for (List<Pedido_Impressao> lps : pedidosAgrupadosPorSubGrupo) {
                    printerCur = lps.get(0).getDestino();
                    // The for loop keeps iterating the original values, so this only changes what
                    // is cleared at the end of the destination.
                    pedidosAgrupadosPorSubGrupo = new ArrayList<>();
                    impre = OUtils.procurarImpressora(printerCur);

                    if ("1".equals(impre.getTipo())) {
                        String format = "%1$-6s %2$-25s\n";
                        StringBuilder sb = new StringBuilder();

                        lps.forEach(
                                pp -> {

                                    sb.append(String.format(format,
                                            pp.getQuantidade(),
                                            pp.getProduto()));

                                    if (pp.getMensagem().length() > 0) {
                                        sb.append(pp.getMensagem()).append("\n");
                                    }

                                }
                        );
                        ComprovantesFactory.comprovantePedido(sb.toString(), mesa, impre.getImpressora(), "Conta", comanda);

                        if(SessaoController.parametroEmpresaLogado.getImpressao_replicada()){
                            if(!lps.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                Impressora impres = OUtils.procurarImpressora(lps.get(0).getDestinoSecundario());
                                ComprovantesFactory.comprovantePedido(sb.toString(), mesa, impres.getImpressora(), "Conta", comanda);

                            }
                        }

                        continue;
                    }
                    parametros = new HashMap();
                    parametros.put("pedido", SessaoController.pedidoCorrente.getId_pedido().toString());
                    parametros.put("pMesa", mesa);
                    parametros.put("pComanda", comanda);
                    parametros.put("pAtendente", SessaoController.garconCorrente.getNome());
                    String cliente = SessaoController.pedidoCorrente.getNome() == null ? "" : SessaoController.pedidoCorrente.getNome();
                    parametros.put("pConsumidor", cliente);
                    parametros.put("pHash", hash);

                    if (SessaoController.parametroEmpresaLogado.getDetalhar_impressora_pedido()) {

                        parametros.put("impressora", "Cadastro: " + impre.getImpressora() + "\n" + " Config: " + impre.getOrigem() + "\n" + "Impressora: " + impre.getImpressora());
                    }

                    if (SessaoController.parametroEmpresaLogado.getGerar_senha_pedido_mesa()) {
                        parametros.put("senha", "Senha: " + SessaoController.pedidoCorrente.getSenha());
                    }
                    for (Pedido_Impressao pi :
                            lps) {
                        if (OUtils.isInteiro(pi.getQuantidade())) {
                            pi.setQuantidade(pi.getQuantidade().setScale(0));
                        }

                    }
                    RelatorioUtil.imprimirDireto(parametros, lps, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());

                    if(SessaoController.parametroEmpresaLogado.getImpressao_replicada()){
                        if(!lps.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                            Impressora impres = OUtils.procurarImpressora(lps.get(0).getDestinoSecundario());
                            RelatorioUtil.imprimirDireto(parametros, lps, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());

                        }
                    }


                    parametros = null;

                }
                pedidosAgrupadosPorSubGrupo.clear();
            }


            // Unlike imprimirTudoJunto, the password prints once after all destinations, and only
            // if there was at least one.
            if (Lprods.size() > 0) {
                imprimirSenha(itns);
            }
        } catch (Exception e) {
            LogUtils.error(e);
            MetreMessage.dialogAlert("A Impressora " + printerCur + " não está configurada!", region, iptProduto.getScene().getWindow());

        }
    }

}
