package com.obdanix.controller;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.Impressora;
import com.obdanix.pojo.PedidoStatus;
import com.obdanix.pojo.Pedido_Impressao;
import com.obdanix.pojo.TipoTerminal;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;

public class HomeController implements Initializable {

    SqlMap<Pedido> pedidoService;
    public ObservableList<Pedido_item> itensData = FXCollections.observableArrayList();

    @FXML
    public TableView<Pedido_item> idTableProduto;
    @FXML
    public TextField iptProduto;
    @FXML
    public Button bntRegistrar;
    @FXML
    public Button btnBuscarProduto;

    @FXML
    private Label lblPreFechamento;
    @FXML
    public Region region;

    public void cancelamentoDoIten(BigDecimal qntCancelar, Pedido_item pedido_item, Pedido_item pi) {

        Pedido pedido;

        // The guard subtracts the whole total of pi, not just the cancelled quantity. For example,
        // with an order total of 100.00, an item total of 30.00 and 80.00 received, 70.00 < 80.00
        // blocks even a partial cancellation.
        pedido = SessaoController.defaultDao.pedidoDao.pedidoPorID(pi.getId_pedido());

        //Se o cancelamento for gerar o total do pedido ser menor que valor recebido
        if ((pedido.getTotal_pedido().subtract(pi.getTotal())).doubleValue() < pedido.getValor_recebido().doubleValue()) {
            MetreMessage.dialogAlert("Não é possível cancelar este item pois o total do pedido será menor que o valor recebido!", region, iptProduto.getScene().getWindow());
            return;
        }


        String motivo = "";
        try {
            //Verifica se o parâmetro do motivo obrigatório está sim e requer um valor para motivo
            if (SessaoController.parametroEmpresaLogado.getCancelar_item_requer_motivo()) {
                motivo = MetreMessage.dialogText("Atenção", "Motivo do cancelamento!", region);
                while (motivo == null || motivo.isEmpty()) {
                    motivo = MetreMessage.dialogText("Atenção", "Informe o motivo cancelamento!", region);
                }
                if (motivo.length() == 0) {
                    motivo = "Motivo não informado! Burlou pelo fechamento de ALT+F4";
                }
            }

            // A cancellation is stored as a new row with negative quantity. quantidadeRestante and
            // the printed receipt both rely on that sign.
            qntCancelar = qntCancelar.negate();
            pedido_item.setQuantidade(qntCancelar);
            pedido_item.setIp_registro(SessaoController.ipMaquina + " = " + OUtils.getNamePC());
            pedido_item.setMotivo_cancelamento(motivo);
            pedido_item.setDt_pedido(new Date());


            Produto prod = SessaoController.defaultDao.produtoService.getByID(pedido_item.getId_produto(), new Produto());
            pedido_item.setEvento(prod.getEvento());
            // The row total is negative too. For example, a price of 12.50 times -2 gives -25.00,
            // which lowers the order total when summed.
            pedido_item.setTotal(pi.getPreco().multiply(qntCancelar));
            pedido_item.setId_usuario(pi.getId_usuario());
            // These fields tie the cancellation row back to the original item pi through its id.
            pedido_item.setSolicitante(pi.getId_pedido_item().toString());
            pedido_item.setMensagem(pi.getMensagem());
            pedido_item.setSabores_pizza(pi.getSabores_pizza());
            pedido_item.setTransferido(pi.getTransferido());
            pedido_item.setTransferencia_origem(pi.getTransferencia_origem());
            pedido_item.setTransferencia_destino(pi.getTransferencia_destino());
            pedido_item.setPreco(pi.getPreco());
            pedido_item.setCancelamento_origem(pi.getId_pedido_item());
            pedido_item.setBalanca(pi.getBalanca());
            pedido_item.setSabores_pizza(pi.getSabores_pizza());
            pedido_item.setResponsavel_cancelamento(pi.getResponsavel_cancelamento());
            pedido_item.setItem_promocional(pi.getItem_promocional());
            // The responsible is copied onto the cancellation row before it is cleared on pi. For
            // scale items pi is saved below in this cleared state.
            pi.setResponsavel_cancelamento(null);


            // numero_mesa must parse as an int. A NumberFormatException is not caught by the
            // IOException handler and leaves this method.
            if (Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                    && Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa()) {
                // Accounts in the no-fee range also zero the service rate of the current order,
                // not just of this row.
                SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
                pedido_item.setIncide_taxa_servico(false);
                pedido_item.setTaxa_servico_valor(BigDecimal.ZERO);
            } else {

                pedido_item.setIncide_taxa_servico(SessaoController.defaultDao.produtoDao.isIncideTaxaServico(pedido_item.getId_produto()));

                if (pedido_item.getIncide_taxa_servico()) {
                    if (SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0) {
                        // The fee is the total times the rate over 100, cut to 2 decimals with
                        // DOWN, which truncates toward zero. For example, -12.35 at a rate of 10
                        // gives -1.235, stored as -1.23.
                        pedido_item.setTaxa_servico_valor(pedido_item.getTotal().multiply(SessaoController.pedidoCorrente.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.DOWN));
                    } else {
                        pedido_item.setTaxa_servico_valor(BigDecimal.ZERO);
                    }

                } else {
                    pedido_item.setTaxa_servico_valor(BigDecimal.ZERO);
                }
            }


            // Only scale items write pi back here.
            if (pedido_item.getBalanca()) {
                //identifica se é balanca ou quantidade para atualizar o pedido item
                SessaoController.defaultDao.pedidoItemService.mergenoreturn(pi);
            }

            if (SessaoController.parametroEmpresaLogado.getImprimir_ao_cancelar()) {
                // The quantity is negated back so the receipt shows a positive amount.
                imprimirAoCancelar(pi, qntCancelar.negate());
            }
            // All "Registrado" rows leave the grid, so only the new cancellation row is added
            // before registering.
            itensData.removeAll(itensData.filtered(pe -> pe.getSituacao().equals("Registrado")).stream().collect(Collectors.toList()));
            itensData.add(pedido_item);
            removeLabels();
            idTableProduto.scrollTo(pedido_item);
            // The button is enabled only for the duration of registrarContaCancelamento and is
            // disabled again right after.
            bntRegistrar.setDisable(false);
            registrarContaCancelamento();
            bntRegistrar.setDisable(true);
        } catch (IOException e) {
            LogUtils.error(e);
        }
    }

    /**
     * Builds one print line per item and sends it to the product's destination printer. Any
     * exception is only written to the console, so a print failure never stops the cancellation.
     */
    public void imprimirAoCancelar(Pedido_item pedido_item, BigDecimal qntCancelar) {
        try {
            List<Pedido_item> pedidoItens = new ArrayList<>();
            pedidoItens.add(pedido_item);
            List<Pedido_Impressao> itensImpressao = new ArrayList<>();
            Produto prodTemp = null;
            for (Pedido_item item : pedidoItens) {
                prodTemp = SessaoController.defaultDao.produtoService.getByID(item.getId_produto(), new Produto());
                Pedido_Impressao itemImpressao = new Pedido_Impressao(prodTemp.getDescricao(), qntCancelar,
                        prodTemp.getImpressao_destino(), "", null, prodTemp.getImpressora_secundaria());
                itensImpressao.add(itemImpressao);
            }
            Map parametros = null;
            for (Pedido_Impressao itemImpressao : itensImpressao) {
                parametros = new HashMap<>();
                parametros.put("pMesa", SessaoController.mesaCorrente.getNumero_mesa());
                parametros.put("pComanda", "");
                parametros.put("pAtendente", SessaoController.garconCorrente.getNome());
                Impressora impre = OUtils.procurarImpressora(itemImpressao.getDestino());
                String printerCur = itemImpressao.getDestino();
                impre = OUtils.procurarImpressora(printerCur);
                //Impressora do tipo "1" recebe o comprovante em texto
                if ("1".equals(impre.getTipo())) {
                    // The quantity is padded to 6 columns and the product name to 25, left
                    // aligned.
                    String format = "%1$-6s %2$-25s\n";
                    StringBuilder sb = new StringBuilder();
                    sb.append("------------------------------------------").append("\n");
                    sb.append("----------CANCELAMENTO DE PEDIDO----------\n");
                    sb.append("------------------------------------------").append("\n");
                    itensImpressao.forEach(pp -> {
                        sb.append(String.format(format, pp.getQuantidade(), pp.getProduto()));
                        if (pp.getMensagem().length() > 0) {
                            sb.append(" ").append(pp.getMensagem()).append("\n");
                        }
                    });
                    sb.append("------------------------------------------").append("\n");
                    sb.append("----------CANCELAMENTO DE PEDIDO----------\n");
                    sb.append("------------------------------------------").append("\n");
                    ComprovantesFactory.comprovantePedido(sb.toString(), SessaoController.mesaCorrente.getNumero_mesa(),
                            impre.getImpressora(), "Conta", SessaoController.mesaCorrente.getNumero_mesa());
                    // Text printers skip the report printing below.
                    continue;
                }
                RelatorioUtil.imprimirDireto(parametros, itensImpressao, impre.getImpressora(), "IMPRESSAO_PEDIDO_CANCELADO");
            }
        } catch (Exception e) {
            System.out.println("ERRO AO IMPRIMIR O PEDIDO CANCELADO");
        }
    }

    /**
     * Sums every grid row of the same product, positive and negative alike, whichever row pi is.
     * For example, 3 ordered and -1 cancelled leaves 2. Rows with zero quantity are ignored.
     */
    public BigDecimal quantidadeRestante(Pedido_item pi) {
        BigDecimal totalCancelado = new BigDecimal(BigInteger.ZERO);
        BigDecimal totalPedido = new BigDecimal(BigInteger.ZERO);
        for (Pedido_item item : itensData) {
            if (item.getId_produto().equals(pi.getId_produto()) && item.getQuantidade().doubleValue() < 0) {
                totalCancelado = totalCancelado.add(item.getQuantidade());
            }
            if (item.getId_produto().equals(pi.getId_produto()) && item.getQuantidade().doubleValue() > 0) {
                totalPedido = totalPedido.add(item.getQuantidade());
            }
        }
        return totalPedido.add(totalCancelado);
    }

    @FXML
    private void abreMenuFiscal(ActionEvent event) throws IOException {
        Modulo.toMenuFiscal();
    }

    @FXML
    private void receberConta(ActionEvent event) throws IOException, PrinterException {
        try {
            if (SessaoController.parametroEmpresaLogado.getForcar_fechamento_conta_receber()) {
                // When closing before receiving is forced, the values are processed first.
                // Receiving goes ahead only if that left the table in "Recebendo".
                SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(SessaoController.mesaCorrente, SessaoController.pedidoCorrente);
                if (SessaoController.mesaCorrente.getSituacao().equals("Recebendo")) {
                    receberConta();
                } else {
                    MetreMessage.dialogAlert("Feche a conta primeiramente!", region, iptProduto.getScene().getWindow());
                }
            } else {
                receberConta();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void receberConta() {
        try {
            // Only CAIXA terminals may receive.
            if (!SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
                return;
            }

            if (SessaoController.tipoSistema.equals("Homologação")) {
                // In Homologação an order that already has num_pedido is being handled on another
                // terminal.
                if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                    MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                    return;
                }
            }
            if (SessaoController.parametroNFCE != null) {
                if (SessaoController.tipoSistema.equalsIgnoreCase("Produção") && SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
                    // TIMESTAMPDIFF(hour, now(), date) is negative for past dates, so -17 selects
                    // contingency notes older than 17 hours. The count is the number of rows
                    // returned.
                    int qntNotasPendentes = SessaoController.defaultDao.caixaService.CustomQueryListInteger("select TIMESTAMPDIFF(hour,now(),n.data_contigencia) restante " +
                                    " from nota_saida n where n.situacao = 'Em Contigência' having restante < -17")
                            .size();
                    if (qntNotasPendentes > 0) {
                        MetreMessage.dialogAlert("Você tem " + qntNotasPendentes + " NFC-e(s) aguardando transmissão!\n\n" +
                                        "Após 24 Horas da emissão e se não forem transmitidas está passível a multas pela receita federal e não resposabilizadas pela Exemplo Software.",
                                region,iptProduto.getScene().getWindow());

                        if (MetreMessage.dialogConfirm("Atenção!!!", "Deseja fazer a transmissão destas notas pendentes?", region, iptProduto.getScene().getWindow())) {
                            NFCeEmitidasController.transmitir = true;
                            Modulo.novaJanelaAnchorDecoratedMax(getClass().getResource("/fxml/NFCeEmitidasFXML.fxml"), iptProduto.getScene().getWindow());
                        }
                    }
                }
            }

            try {
                // The temporary items are reset before the closing screen opens. Navigation
                // happens only when no order is pending.
                SessaoController.itensTemporarios = new ArrayList<>();
                if (!validaPedidoPendente()) {
                    removerListener();
                    Modulo.toFechamentoConta();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.error(e);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void fecharConta(ActionEvent event) {
        if (SessaoController.ecf == null) {
            fecharContaComanda();
        } else {
            // With a fiscal printer configured, closing proceeds only when it is free.
            if (FiscalUtil.validaECFLivre()) {
                fecharContaComanda();
            }
        }
    }

    public void fecharContaComanda() {
        if (verificaPedidoPendente()) {
            return;
        }
        if (SessaoController.tipoSistema.equals("Homologação")) {
            if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }
        Mesa mesa = SessaoController.mesaCorrente;
        Pedido p = new Pedido();
        p = SessaoController.defaultDao.pedidoService.getByID(mesa.getPedido_corrente(), new Pedido());
        BigDecimal numPessoas = new BigDecimal(p.getNumero_pessoas());
        if (SessaoController.parametroLogado.getRequer_numero_pessoas_fechar_mesa()) {
            numPessoas = Mensagem.mensagemInformacaoNumber("Nº de Pessoas!", p.getNumero_pessoas(), btnBuscarProduto.getScene(), region);

        } else {
            if (p.getNumero_pessoas() == null) {
                numPessoas = new BigDecimal(BigInteger.ONE);
            } else {
                numPessoas = new BigDecimal(p.getNumero_pessoas());
            }
        }
        // intValueExact throws ArithmeticException for a fractional count such as 2.5.
        p.setNumero_pessoas(numPessoas.intValueExact());
        SessaoController.defaultDao.pedidoDao.setarValorCouvertFechamentoConta(p);
        // The order is saved as "Recebendo" before its values are processed.
        p.setSitucao(PedidoStatus.Recebendo.getStatus());
        SessaoController.defaultDao.pedidoService.mergenoreturn(p);
        try {
            SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(mesa, p);
            fechamentoMesa(SessaoController.pedidoCorrente, SessaoController.mesaCorrente);
        } catch (IOException e) {
            Mensagem.mensagemErro("Não foi encontrado o arquivo do relatorio de fechamento de conta!");
            LogUtils.error(e);
        }

    }

    /**
     * Rows in "Pedido" situation are items not yet registered. They block closing until registered
     * or removed.
     */
    public boolean verificaPedidoPendente() {
        if (itensData.filtered(p -> p.getSituacao().equals("Pedido")).size() > 0) {
            MetreMessage.dialogAlert("Pedido Pendente!!!\nRegistre-o ou remova-o para prosseguir!", region, iptProduto.getScene().getWindow());
            return true;
        }
        return false;
    }

    /**
     * Chooses how to close by comparing the order total, the amount received and the item rows.
     * Branches that do not return fall through to the redirect or reload at the end.
     */
    public void fechamentoMesa(Pedido pedido, Mesa mesa) throws IOException {

        // This map uses the homologation connection and is handed to validarSituacaoPedido.
        SqlMap<Pedido> pedidoService = new SqlMap<>(new Pedido(), SessaoController.getConHomologacao(),
                Conexao.getSql2oHomologacao());
        // The count includes cancellation rows, so a fully cancelled item still counts as a
        // product.
        Integer qntdProdutos = SessaoController.defaultDao.pedidoItemService.CustomQueryInteger("select count(*) from pedido_item where id_pedido = " + pedido.getId_pedido());
        BigDecimal totalProdutos = SessaoController.defaultDao.pedidoItemService.CustomQueryBigdecimal("select sum(total) total from pedido_item where id_pedido = " + pedido.getId_pedido());
        if (pedido.getTotal_pedido().doubleValue() > 0 && qntdProdutos.intValue() > 0) {
            //FECHAMENTO DA CONTA
            processamentoFecharConta(pedido, mesa);
            pedido.setSitucao(PedidoStatus.Recebendo.getStatus());
            //Caso tenha valor mas não tenha produtos tem que pegar o valor couvert  e considerar apenas ele.

        } else if ((pedido.getTotal_pedido().doubleValue() > 0 && qntdProdutos.intValue() == 0) || (totalProdutos.doubleValue() == 0) && (pedido.getTotal_pedido().doubleValue() > 0)) {
            System.out.println("2");
            if (validarSituacaoPedido(pedido, pedidoService)) {
                return;
            }
            MetreMessage.dialogAlert("Este pedido tem somente couvert.\nSerá liberado a mesa e o pedido encerrado sem valores!", region, iptProduto.getScene().getWindow());
            pedido.setTotal_pedido(BigDecimal.ZERO);
            LogUtils.info("Zero o total do pedido no fechamento de conta pq não houve nenhum lançamento na conta");

            pedido.setSitucao(PedidoStatus.Finalizado.getStatus());
            pedido.setDt_fechamento(new Date());
            SessaoController.defaultDao.mesaDao.finalizarConta(mesa);
            SessaoController.defaultDao.pedidoService.mergenoreturn(pedido);
            Modulo.toMesa2();
        } else if (pedido.getTotal_pedido().doubleValue() <= 0 && pedido.getValor_recebido().doubleValue() > 0) {
            MetreMessage.dialogAlert("A conta possui total zerado.\nPorém foram recebidos alguns valores!\n\n" +
                    "Provavelmente você cancelou o itens!\n" +
                    "Adicione outros e cancele os recebimentos \n" +
                    "para que possa estar encerrando-a!", region, iptProduto.getScene().getWindow());
            return;

        } else if (pedido.getTotal_pedido().doubleValue() == 0 && pedido.getValor_recebido().doubleValue() == 0 && (totalProdutos.doubleValue() == 0)) {
            if (validarSituacaoPedido(pedido, pedidoService)) {
                return;
            }
            pedido.setTotal_pedido(BigDecimal.ZERO);
            LogUtils.info("Pedido " + pedido.getId_pedido() + " finalizado pois não houve lançamentos e foi pedido o pre-fechamento");
            pedido.setDt_fechamento(new Date());
            pedido.setSitucao(PedidoStatus.Finalizado.getStatus());
            SessaoController.defaultDao.pedidoService.mergenoreturn(pedido);
            SessaoController.defaultDao.mesaDao.finalizarConta(mesa);
            SessaoController.pedidoCorrente = null;
            SessaoController.mesaCorrente = null;
            Modulo.toMesa2();
        }

        if (SessaoController.parametroLogado.getRedirecionaMesasAposFechamento()) {
            Modulo.toMesa2();
        } else {
            lblPreFechamento.setText("Reabrir Conta");
            carregaDadosMesaCorrente();
        }
        validaGridProdutos();
        validaGridGrupoAtendimento();
    }

    /**
     * Returns true when the caller must stop because advance payments have to be reversed first.
     */
    private boolean validarSituacaoPedido(Pedido pedido, SqlMap<Pedido> pedidoService) {
        if (pedido.getValor_recebido().doubleValue() > 0) {
            MetreMessage.dialogAlert("Este pedido tem valores adiantados.\nEstorne-os primeiramente!", region, iptProduto.getScene().getWindow());
            return true;
        }
        if (pedido.getNum_pedido() != null) {
            pedidoService.CustomMerge("update pedido p set p.num_pedido = null where p.id_pedido = " + pedido.getNum_pedido());
        }
        return false;
    }


}
