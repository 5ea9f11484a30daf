package com.obdanix.controller;
import com.rallato.services.interfaces.Impressoes;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Movimento_cartao;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Resultado;
import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.Impressora;
import com.obdanix.pojo.Pedido_Impressao;
import com.obdanix.pojo.SenhaBalcao;
import com.obdanix.view.FechamentoContaEstoque;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;

public class FechamentoContaController implements Initializable {

    Pedido_item pi = new Pedido_item();
    SenhaBalcao sb = new SenhaBalcao();

    @FXML
    private AnchorPane conteudo;

    @FXML
    public Region region;

    /**
     * Must be set before the subgroup or all-together printing reaches a type "1" printer, since
     * it is passed into the ticket.
     */
    public Pedido pedido;

    @FXML
    private Label lblNumeroConta;


    public void encerrarBalcao(Mesa mesa, Pedido pedido) {

        // Runs only in "Produção" mode when the logged company has getDados_seguros set. In every
        // other case this method does nothing.
        if(SessaoController.tipoSistema.equals("Produção") && SessaoController.empresaLogada.getDados_seguros()) {
            FechamentoContaEstoque fce = new FechamentoContaEstoque();
            SqlMap<Mesa> mesaService = new SqlMap<>(new Mesa(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Pedido> pedidoService = new SqlMap<>(new Pedido(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Pedido_item> pedidoItemService = new SqlMap<>(new Pedido_item(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Pedido_recebimento> pedidoRecebimentoService = new SqlMap<>(new Pedido_recebimento(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Caixa> caixaService = new SqlMap<>(new Caixa(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Caixa_item> caixaItemService = new SqlMap<>(new Caixa_item(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Forma_quitacao> formaService = new SqlMap<>(new Forma_quitacao(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            Caixa anotherCaixa = caixaService.getByIDCustomQuery("select * from caixa where situacao = 'Aberto' and id_usuario = " + SessaoController.usuarioCorrente.getId_usuario(), new Caixa());

            SqlMap<Movimento_cartao> movimentoCartaoService = new SqlMap<>(new Movimento_cartao(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Resultado> resultadoService = new SqlMap<>(new Resultado(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());

            try {
                // With no open caixa for the current user, only the alert is shown and nothing is
                // copied.
                if (anotherCaixa.getId_caixa() == null) {
                    MetreMessage.dialogAlert("O Sistema não localizou o caixa!", region, lblNumeroConta.getScene().getWindow());

                } else {
                    // The copied pedido is attached to the mesa found by this fixed number for the
                    // logged company, not to the mesa passed in.
                    Mesa anotherMesa = mesaService.getByIDCustomQuery("select * from mesa  where numero_mesa = 999999999 and id_empresa =" + SessaoController.empresaLogada.getId_empresa(), mesa);
                    // This is the caller's Pedido object, not a copy, so clearing its id below
                    // also clears it for the caller.
                    Pedido anotherPedido = pedido;

                    /* Pegar todos os itens do pedido corrente para clonar */
                    List<Pedido_item> itns = SessaoController.defaultDao.pedidoItemService.customSelect("select * from pedido_item where id_pedido =" + pedido.getId_pedido(), new Pedido_item());

                    /* Pega todos os recebimentos do pedido corrente para clonar*/
                    List<Pedido_recebimento> rctos = SessaoController.defaultDao.pedidoRecebimentoService.customSelect("select * from pedido_recebimento where status = 'Recebido' and id_pedido = " + pedido.getId_pedido(), new Pedido_recebimento());

                    // A null id makes the insert create a new row in the homologação base instead
                    // of pointing at the original one.
                    anotherPedido.setId_pedido(null);
                    anotherPedido.setId_mesa(anotherMesa.getId_mesa());

                    Pedido pedd = pedidoService.insert(anotherPedido);

                    itns.forEach(p -> {
                        p.setId_pedido(pedd.getId_pedido());
                        p.setId_pedido_item(null);
                        pedidoItemService.insert(p);
                    });

                    int numRctos = rctos.size();
                    int rctoCorrente = 1;

                    for (Pedido_recebimento pr : rctos) {
                        pr.setId_pedido(pedd.getId_pedido());
                        pr.setId_pedido_recebimento(null);

                        Pedido_recebimento pr2 = pedidoRecebimentoService.insert(pr);

                        geraContasReceberJsonCorreto(pr2);
                        gerarMovimentoCartao(pr2, movimentoCartaoService, resultadoService);

                        Forma_quitacao fq = formaService.getByID(pr2.getId_forma_quitacao(), new Forma_quitacao());

                        Caixa_item cii = new Caixa_item();
                        cii.setId_caixa(anotherCaixa.getId_caixa());
                        cii.setId_pedido(anotherPedido.getId_pedido());
                        cii.setId_pedido_recebimento(pr2.getId_pedido_recebimento());
                        cii.setId_plano_contas(fq.getId_plano_contas());
                        cii.setHistorico("Recebimento do Balcão recebido na forma de " + fq.getDescricao() + " no valor de " + OUtils.formataParaMoeda(pr.getValor_recebido()));
                        cii.setValor(pr.getValor_recebido());
                        cii.setTipo_movimento("C");
                        cii.setData(new Date());
                        cii.setHora(new Date());
                        cii.setForma_quitacao(fq.getDescricao());
                        // The cost centre is optional. Any failure reading it leaves the field
                        // unset and the item is still inserted.
                        try {
                            cii.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                        } catch (Exception e) {
                        }

                        // Only the first receipt is flagged as closing the account. With 3
                        // receipts the flags are true, false, false, and a single receipt gets
                        // true.
                        if (numRctos > 1) {
                            if (rctoCorrente == 1) {
                                cii.setRecebimento_encerramento_conta(true);
                            } else {
                                cii.setRecebimento_encerramento_conta(false);
                            }
                        } else {
                            cii.setRecebimento_encerramento_conta(true);
                        }


                        cii.setTipo("Recebimento");
                        cii.setEstornado(false);

                        caixaItemService.insert(cii);
                        rctoCorrente++;
                    }

                    // The mesa is freed only after all items, receipts and caixa entries have been
                    // inserted.
                    anotherMesa.setSituacao("Livre");
                    anotherMesa.setPedido_corrente(null);

                    LogUtils.error("Liberação do pedido no recebimento outro  2" +anotherPedido.getId_pedido());
                    anotherMesa.setValor_total(BigDecimal.ZERO);
                    mesaService.merge(anotherMesa);

                    // Stock is lowered for the inserted copy, last, so it only happens once the
                    // mesa has been freed.
                    fce.baixarEstoque(pedd);


                }
            } catch (Exception e) {
                e.printStackTrace();
                MetreMessage.dialogAlert("O Sistema não localizou o caixa.\nVerifique-o posteriormente!", region, lblNumeroConta.getScene().getWindow());

            }
        }
    }

    /**
     * Frees the mesa only when the received sum equals the order total. A partial payment keeps it
     * occupied.
     */
    public void liberaMesa(Mesa mesa) {

        /* Pegar o valor total que foi recebido do pedido */
        BigDecimal valorRecebido = SessaoController.defaultDao.pedidoService.CustomQueryBigdecimal("Select sum(valor_recebido) from pedido_recebimento where status = 'Recebido' and id_pedido = " + mesa.getPedido_corrente());

        /* Pegar o valor do total do pedido para comparar */
        BigDecimal valorTotal  = SessaoController.defaultDao.pedidoService.CustomQueryBigdecimal("Select total_pedido from pedido where id_pedido = " + mesa.getPedido_corrente());

        // BigDecimal.equals also compares scale, so 10.0 and 10.00 do not match here.
        if(valorTotal.equals(valorRecebido)){
            mesa.setSituacao("Livre");
            mesa.setPedido_corrente(null);
            mesa.setComandas(null);
            mesa.setNome(null);
            mesa.setValor_total(BigDecimal.ZERO);
            SessaoController.defaultDao.mesaService.merge(mesa);

            // Session mesa and pedido are cleared only together with a successful release.
            SessaoController.mesaCorrente = null;
            SessaoController.pedidoCorrente = null;
        }

    }


    /**
     * Gives the shortcut suffix shown for a payment form code. An unknown code gives an empty
     * suffix.
     */
    private String getAtalhoByForma(Button button,Forma_quitacao f){
         switch (f.getForma()) {
             case "D":
                 return " - F1";
             case "CC":
                 return  " - F2";
             case "CH":
                 return " - F3";
             case "N":
                 return " - F4";
             case "V":
                 return " - F5";
             case "CR":
                 return " - F6";
             case "CO":
                 return " - F7";
             default:
                 return "";
         }
    }


    /**
     * The filter is added to each direct child present now. Nodes added to conteudo later get no
     * shortcut handling.
     */
    private void carregaEventoAtalhos(){
        for(Node n : conteudo.getChildren()){
            n.addEventFilter(KeyEvent.KEY_PRESSED, event ->{
                tratarAtalho((KeyEvent) event);
            });
        }
    }


    /**
     * Builds one list of print lines per print destination, prints them in the company's
     * configured mode, then prints the senha.
     */
    public void listaDestinoImpressao(String senha, List<Pedido_item> itensOrigem, String tipo) {
        try {

            String hash = itensOrigem.get(0).getHash();

            List<Pedido_Impressao> prods = new ArrayList<>();
            List<List<Pedido_Impressao>> Lprods = new ArrayList<>();
            Collection<String> destinosSeparados = new HashSet<>();


            if (itensOrigem == null) {
                itensOrigem = new ArrayList<>();
            }

            Produto produto = null;

            for (Pedido_item pi : itensOrigem) {

                produto = SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(), new Produto());

                // Products with no destination or marked as not to print are left out of every
                // ticket.
                if ((produto.getImpressao_destino() != null) && (!produto.getImpressao_destino().equalsIgnoreCase("Não Imprimir")) && (!produto.getImpressao_destino().equalsIgnoreCase("NAO IMPRIMIR"))) {
                    // In "TJ" the grouping value is always 1, so every item of a destination falls
                    // into one group. "AG" uses the subgroup and "FA" the family in that same
                    // slot.
                    if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("TJ")) {
                        prods.add(new Pedido_Impressao(produto.getDescricao(), pi.getQuantidade(), produto.getImpressao_destino(), pi.getMensagem(), 1, pi.getPreco(), pi.getTotal(), produto.getImpressora_secundaria()));
                    } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("AG")) {
                        prods.add(new Pedido_Impressao(produto.getDescricao(), pi.getQuantidade(), produto.getImpressao_destino(), pi.getMensagem(), produto.getId_subgrupo(), pi.getPreco(), pi.getTotal(), produto.getImpressora_secundaria()));
                    } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("FA")) {
                        prods.add(new Pedido_Impressao(produto.getDescricao(), pi.getQuantidade(), produto.getImpressao_destino(), pi.getMensagem(), produto.getId_familia(), produto.getImpressora_secundaria()));
                    } else {
                        prods.add(new Pedido_Impressao(produto.getDescricao(), pi.getQuantidade(), produto.getImpressao_destino(), pi.getMensagem(), 1, produto.getImpressora_secundaria()));
                    }
                }

                if (produto.getImpressao_destino() != null && !produto.getImpressao_destino().equals("Não Imprimir") && !produto.getImpressao_destino().equalsIgnoreCase("NAO IMPRIMIR")) {
                    destinosSeparados.add(produto.getImpressao_destino());
                }

                produto = null;
            }


            List<Pedido_Impressao> produtosSeparados = null;

            // Destinations match case-insensitively. The HashSet gives no fixed order, so the
            // order of tickets across destinations can vary.
            for (String s : destinosSeparados) {
                produtosSeparados = new ArrayList<>();
                for (Pedido_Impressao prod : prods) {
                    if (s.equalsIgnoreCase(prod.getDestino())) {
                        produtosSeparados.add(prod);
                    }
                }
                Lprods.add(produtosSeparados);
            }
            switch (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido()) {
                case "TJ":
                    impressaoTudoJunto(Lprods, senha, tipo, hash);
                    break;
                case "AG":
                    imprimirSubGrupo(Lprods, senha, tipo, hash);
                    break;
                case "IS":
                    imprimirItensSeparados(Lprods, senha, tipo, hash);
                    break;
                // "FA" reuses the subgroup printing because the family id was stored in the
                // subgroup slot above.
                case "FA":
                    imprimirSubGrupo(Lprods, senha, tipo, hash);
                    break;
                // An unknown print mode prints no item tickets, though the senha below may still
                // print.
                default:
                    break;
            }

            // The senha is printed only for a non-"Simples" type, when no ECF is attached, and
            // when there are items.
            if(!"Simples".equals(tipo) && SessaoController.ecf == null && itensOrigem.size() > 0){
                imprimirSenha(senha,itensOrigem);
            }

            prods.clear();
            Lprods.clear();
            destinosSeparados.clear();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("EXCEÇÃO AO IMPRIMIR");
        }
    }

    /**
     * Prints one ticket per item. Nothing happens unless printing after counter receipt is
     * enabled.
     */
    private void imprimirItensSeparados(List<List<Pedido_Impressao>> Lprods, String senha, String tipo, String hash) {
        if (SessaoController.parametroEmpresaLogado.getImprimi_apos_receber_balcao()) {
            try {
                List<Pedido_Impressao> ptempo = null;
                Map parametros = null;

                for (List<Pedido_Impressao> lp : Lprods) {

                    ptempo = new ArrayList<>();

                    for (Pedido_Impressao pi : lp) {
                        ptempo = new ArrayList<>();
                        ptempo.add(pi);

                        parametros = new HashMap<>();
                        parametros.put("tipo", tipo);
                        parametros.put("pHash", hash);
                        parametros.put("pSenha", senha);
                        parametros.put("pAtendente", SessaoController.garconCorrente.getNome());

                        // Every item in lp shares one destination, so the first item's destination
                        // selects the printer.
                        Impressora impre = OUtils.procurarImpressora(lp.get(0).getDestino());

                        if (impre.getImpressora() != null && !impre.getImpressora().isEmpty()) {
                            RelatorioUtil.imprimirDireto(parametros, ptempo, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_BALCAO.getPath());

                            if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {
                                // The copy goes to the secondary printer unless it is exactly "NAO
                                // IMPRIMIR", which is a case-sensitive check.
                                if (!pi.getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                    Impressora impres = OUtils.procurarImpressora(pi.getDestinoSecundario());
                                    RelatorioUtil.imprimirDireto(parametros, ptempo, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_BALCAO.getPath());
                                }
                            }
                        } else {
                            // Quantity is left-aligned in 6 columns and the product in 25. A
                            // quantity of 2 with the product "Suco" gives "2      Suco" followed
                            // by padding.
                            String format = "%1$-6s %2$-25s\n";
                            for (Pedido_Impressao pp : lp) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(String.format(format, pp.getQuantidade(), pp.getProduto()));
                                if (pp.getMensagem().length() > 0)
                                    sb.append(pp.getMensagem()).append("\n");
                                ComprovantesFactory.comprovantePedido(sb.toString(), senha, impre.getImpressora(), "Pedido", "");

                                if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {
                                    if (!lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                        Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                                        ComprovantesFactory.comprovantePedido(sb.toString(), senha, impres.getImpressora(), "Pedido", "");
                                    }
                                }
                            }

                        }
                    }
                    ptempo.clear();
                }

            } catch (Exception e) {
                e.printStackTrace();
                SessaoController.windowsMensagens.error("Erro", "O Sistema não tem impressoras configuradas!");
                return;
            }

        }

    }

    /**
     * Prints one ticket per subgroup within each destination. Nothing happens unless printing
     * after counter receipt is enabled.
     */
    public void imprimirSubGrupo(List<List<Pedido_Impressao>> Lprods, String senha, String tipo, String hash) {

        if (SessaoController.parametroEmpresaLogado.getImprimi_apos_receber_balcao()) {

            System.out.println("SIZE "+SessaoController.impressoras.size());

            // An empty printer list stops before anything is printed.
            if(SessaoController.impressoras.size() == 0){
                SessaoController.windowsMensagens.error("Atenção", "O Sistema não tem impressoras configuradas!");
                return;
            }

            try {

                Impressora impre = null;
                String printerCur = "";
                Collection<List<Pedido_Impressao>> pedidosAgrupadosPorSubGrupo = new ArrayList<>();
                Map parametros = null;

                for (List<Pedido_Impressao> lp : Lprods) {

                    pedidosAgrupadosPorSubGrupo = new ArrayList<>();
                    // groupingBy returns a HashMap, so the order of subgroup tickets is not fixed.
                    pedidosAgrupadosPorSubGrupo = lp.stream().collect(Collectors.groupingBy(s -> s.getSubgrupo())).values();

                    for (List<Pedido_Impressao> lps : pedidosAgrupadosPorSubGrupo) {

                        printerCur = lps.get(0).getDestino();
                        impre = OUtils.procurarImpressora(printerCur);


                        // Printers of type "1" get plain text built here. Other printers get the
                        // report layout.
                        if ("1".equals(impre.getTipo())) {
                            String format = "%1$-5s %2$-32s\n";
                            StringBuilder sb = new StringBuilder();
                            sb.append(String.format(format, "QNT", "PRODUTO"));
                            // The stream is sequential, so each item's line is appended before its
                            // own message and the message directly follows its item.
                            lps.stream().map((pi) -> {
                                sb.append("").append(String.format(format, pi.getQuantidade(), OUtils.trataSubstring(pi.getProduto(), 32)));
                                return pi;
                            }).filter((pi) -> (pi.getMensagem().length() > 0)).forEachOrdered((pi) -> {
                                sb.append("\r\n").append(pi.getMensagem());
                            });
                            System.out.println("IMPRESSAO DA SENHA: \n"+sb.toString());
                            // Uses the pedido field, so it must be set before printing. "Simples"
                            // prints "SEU PEDIDO" and other types print "SUA SENHA".
                            ComprovantesFactory.comprovantePedidoBalcaoSenhaCozinha(sb.toString(), senha, impre.getImpressora(), pedido, tipo.equals("Simples") ? "SEU PEDIDO" : "SUA SENHA");
                        } else {
                            parametros = new HashMap<>();
                            parametros.put("tipo", tipo);
                            parametros.put("pSenha", senha);
                            parametros.put("pAtendente", SessaoController.garconCorrente.getNome());
                            parametros.put("pHash", hash);

                            RelatorioUtil.imprimirDireto(parametros, lps, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_BALCAO.getPath());

                            if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {
                                if (!lps.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                    Impressora impres = OUtils.procurarImpressora(lps.get(0).getDestinoSecundario());
                                    RelatorioUtil.imprimirDireto(parametros, lps, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_BALCAO.getPath());
                                }
                            }
                            parametros = null;
                        }
                    }
                    pedidosAgrupadosPorSubGrupo.clear();
                }

            } catch (NullPointerException e){
                LogUtils.error(e);
                SessaoController.windowsMensagens.error("Atenção", "O Sistema não tem impressoras configuradas!");
                return;
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints all of a destination's items on one ticket. Nothing happens unless printing after
     * counter receipt is enabled.
     */
    private void impressaoTudoJunto(List<List<Pedido_Impressao>> Lprods, String senha, String tipo, String hash) {
        if (SessaoController.parametroEmpresaLogado.getImprimi_apos_receber_balcao()) {

            Impressora impre = null;
            String printerCur = "";

            try {

                for (List<Pedido_Impressao> lp : Lprods) {

                    printerCur = lp.get(0).getDestino();
                    impre = OUtils.procurarImpressora(printerCur);

                    if ("1".equals(impre.getTipo())) {
                        String format = "%1$-5s %2$-32s\n";
                        StringBuilder sb = new StringBuilder();
                        lp.stream().map((pi) -> {
                            // The product is cut to 19 characters but padded to a 32-character
                            // column, so the quantity column stays aligned.
                            sb.append("").append(String.format(format, pi.getQuantidade(), OUtils.trataSubstring(pi.getProduto(), 19)));
                            return pi;
                        }).filter((pi) -> (pi.getMensagem().length() > 0)).forEachOrdered((pi) -> {
                            sb.append("\r\n").append(pi.getMensagem());
                        });
                        ComprovantesFactory.comprovantePedidoBalcaoSenhaCozinha(sb.toString(), senha, impre.getImpressora(), pedido, tipo.equals("Simples") ? "SEU PEDIDO" : "SUA SENHA");
                    } else {
                        Map parametros = new HashMap<>();
                        parametros.put("tipo", tipo);
                        parametros.put("pSenha", senha);
                        parametros.put("pHash", hash);
                        parametros.put("pAtendente", SessaoController.garconCorrente.getNome());
                        RelatorioUtil.imprimirDireto(parametros, lp, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_BALCAO.getPath());

                        if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {

                            if (!lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                                RelatorioUtil.imprimirDireto(parametros, lp, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_BALCAO.getPath());
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.error(e);
                SessaoController.windowsMensagens.error("Erro", "O Sistema não tem impressoras configuradas!");
                return;
            }

        }
    }


}
