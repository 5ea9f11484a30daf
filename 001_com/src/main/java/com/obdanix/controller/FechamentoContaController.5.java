package com.obdanix.controller;
import com.rallato.services.interfaces.Impressoes;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Cupom_fiscal;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.nfce.NFCEUtil;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.PedidoStatus;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.text.Text;

public class FechamentoContaController implements Initializable {

    public static Thread threadLoading;

    String informacoesAdicionais = null;

    @FXML
    public Text lblThread;
    

    private void recebeMesa(String tipo, Pedido_recebimento pr, Pedido pedido, Mesa mesa, BigDecimal valor, String observacao) {

        if (validarPedidoLocalizado()) {
            return;
        }

        Pedido p3 = SessaoController.defaultDao.pedidoService.getByID(pedido.getId_pedido(), pedido);

        // The pedido is reloaded from storage, so a pedido already closed and fully paid goes back
        // to the table screen without recording a second receipt.
        if (p3.getSitucao().equalsIgnoreCase("Finalizado") && (p3.getValor_recebido().doubleValue() >= p3.getTotal_pedido().doubleValue())) {
            Modulo.toMesa2();
            return;
        }

        adicionaRecebimentoNoPedido(pedido, pr);

        if (tipo.equals("Parcial")) {
            pedido.setValor_recebido(pedido.getValor_recebido().add(valor));

            // Once the running total reaches the pedido total, the pedido closes. Change is
            // received minus total: received 30 + 40 = 70 against a total of 50 gives 20.
            if (pedido.getValor_recebido().doubleValue() >= pedido.getTotal_pedido().doubleValue()) {
                //alterar status para finalizado
                pedido.setValor_troco(pedido.getValor_recebido().subtract(pedido.getTotal_pedido()));
                pedido.setSitucao(PedidoStatus.Finalizado.getStatus());
                pedido.setDt_fechamento(new Date());

                // Fiscal notes are copied only when not blank, so an empty entry keeps the
                // pedido's existing value.
                if (informacoesAdicionais != null && !informacoesAdicionais.trim().isEmpty()) {
                    pedido.setInformacoes_fisco(informacoesAdicionais);
                }

                if (SessaoController.ecf != null) {

                    // If the fiscal receipt fails, this pedido's cash and receipt rows are deleted
                    // and the method returns. Nothing is merged and no audit is written.
                    if (!emiteCupomFiscal(pedido)) {
                        SessaoController.defaultDao.caixaItemService.CustomMerge("delete from caixa_item where id_pedido = " + pedido.getId_pedido());
                        SessaoController.defaultDao.caixaItemService.CustomMerge("delete from pedido_recebimento where id_pedido = " + pedido.getId_pedido());
                        finalizarPedido();
                        return;
                    }

                    // Used when emitting did not set the receipt id on the pedido; it is then read
                    // back by id_pedido.
                    if (pedido.getId_cupom_fiscal() == null) {
                        Cupom_fiscal cf = SessaoController.defaultDao.cupomFiscalService.getByIDCustomQuery("select * from cupom_fiscal where id_pedido = " + pedido.getId_pedido(), new Cupom_fiscal());
                        pedido.setId_cupom_fiscal(cf.getId_cupom_fiscal());
                    }
                    atualizaPedidoRecebidoParcialmente(pedido, pr, mesa, observacao);

                } else if (SessaoController.tipoSistema.equals("Produção") && SessaoController.parametroNFCE != null && SessaoController.parametroNFCE.getAtivo()) {

                    adicionaRecebimentoNoPedido(pedido, pr);
                    // The label must be changed on the JavaFX application thread, so the update is
                    // queued there.
                    Platform.runLater(() -> lblThread.setText("Emitindo NFC-e"));
                    System.out.println("THIS IS NULL " + (this == null));
                    System.out.println("THIS THREAD IS NULL " + (threadLoading == null));

                    if (NFCEUtil.EmitirNFCe(pedido, SessaoController.parametroNFCE.getUltimaNFe().toString(), pedido.getRecebimentosList(), this)) {
                        atualizaPedidoRecebidoTotalmente(pedido, pr, mesa, observacao);
                    } else {
                        System.out.println("ESTORNA OS RECEBIMENTOS FEITOS");
                        System.out.println("NAO EMITIU A NFCE");
                        estornarMovimentoCreditoContasReceber(pedido, pr);
                    }

                } else {
                    atualizaPedidoRecebidoParcialmente(pedido, pr, mesa, observacao);
                }
            } else {
                // A partial payment that does not cover the total only lowers the table balance.
                // The receipt is stored only when its value is above zero, a card movement only
                // when it has an administradora, and cash only once the insert returned an id.
                mesa.setValor_total(mesa.getValor_total().subtract(valor));
                pr.setStatus("Recebido");

                if (pr.getValor_recebido().doubleValue() > 0.0) {
                    Pedido_recebimento pr2 = SessaoController.defaultDao.pedidoRecebimentoService.insert(pr);

                    if (pr2 != null && pr2.getId_pedido_recebimento() != null) {
                        if (pr2.getId_administradora() != null) {
                            gerarMovimentoCartao(pr2);
                        }
                        lancarCaixa(pr2, observacao);
                    }
                }
            }
            SessaoController.defaultDao.mesaService.merge(mesa);
            SessaoController.defaultDao.pedidoService.merge(pedido);
            // Exact, case-sensitive match, unlike the ignore-case check on the reloaded pedido
            // above.
            if (pedido.getSitucao().equals("Finalizado")) {
                SessaoController.defaultDao.mesaDao.liberarMesa(mesa);
                imprimirFichas(pedido, "Multiplas");
                finalizarPedido();

                // A failure here is only logged, so the closing already stored is kept.
                try {
                    emitirComprovanteLiberacao(pedido);
                } catch (Exception e) {
                    LogUtils.error(e);
                    LogUtils.error("Erro ao emitir o comprovante de liberação!");
                }
                System.gc();
            } else {
                loadLabelsRecebimentos();
            }
        } else {
            //ALTERAR STATUS   
            pedido.setSitucao(PedidoStatus.Finalizado.getStatus());
            pedido.setDt_fechamento(new Date());
            pedido.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
            // Billing date comes from the open cash register, not from today's date.
            pedido.setData_faturamento(SessaoController.caixaCorrente.getDt_caixa());
            pedido.setValor_recebido(pedido.getValor_recebido().add(valor));

            if (informacoesAdicionais != null && !informacoesAdicionais.trim().isEmpty()) {
                pedido.setInformacoes_fisco(informacoesAdicionais);
            }

            if (SessaoController.ecf != null) {

                // Unlike the partial path, receipts here are kept and marked 'Devolvido' rather
                // than deleted, and client credit is reversed first.
                if (!emiteCupomFiscal(pedido)) {
                    System.out.println("NAO EMITIU CUPOM FISCAL");
                    estornarMovimentoCreditoContasReceber(pedido, pr);
                    SessaoController.defaultDao.caixaItemService.CustomMerge("delete from caixa_item where id_pedido = " + pedido.getId_pedido());
                    SessaoController.defaultDao.caixaItemService.CustomMerge("update pedido_recebimento set status = 'Devolvido' where id_pedido = " + pedido.getId_pedido());
                    finalizarPedido();
                    return;
                }

                // The receipt id is read back only in production.
                if (pedido.getId_cupom_fiscal() == null && SessaoController.tipoSistema.equals("Produção")) {
                    Cupom_fiscal cf = SessaoController.defaultDao.cupomFiscalService.getByIDCustomQuery("select * from cupom_fiscal where id_pedido = " + pedido.getId_pedido(), new Cupom_fiscal());
                    pedido.setId_cupom_fiscal(cf.getId_cupom_fiscal());
                }

                atualizaPedidoRecebidoTotalmente(pedido, pr, mesa, observacao);
            } else if (SessaoController.tipoSistema.equals("Produção") && SessaoController.parametroNFCE != null && SessaoController.parametroNFCE.getAtivo()) {

                adicionaRecebimentoNoPedido(pedido, pr);

                if (NFCEUtil.EmitirNFCe(pedido, SessaoController.parametroNFCE.getUltimaNFe().toString(), pedido.getRecebimentosList(), this)) {
                    atualizaPedidoRecebidoTotalmente(pedido, pr, mesa, observacao);
                } else {
                    System.out.println("ESTORNA OS RECEBIMENTOS FEITOS");
                    System.out.println("NAO EMITIU A NFCE");

                    estornarMovimentoCreditoContasReceber(pedido, pr);
                }

            } else {
                atualizaPedidoRecebidoTotalmente(pedido, pr, mesa, observacao);
                imprimirFichas(pedido, SessaoController.defaultDao.formasQuitacaoService.CustomQueryString("select descricao from forma_quitacao where id_forma_quitacao = " + pr.getId_forma_quitacao()));
                if (!pedido.getSitucao().equals("Finalizado")) {
                    loadLabelsRecebimentos();
                }
            }
        }

        // The audit row is written only on paths that reach this point. The early returns above
        // skip it.
        Auditoria auditoria = new Auditoria();
        auditoria.setAcao("Liberação de Mesa");
        auditoria.setTabela("Mesa");
        auditoria.setData(new Date());
        auditoria.setData_corrida(new Date());
        auditoria.setHora(new Date());
        auditoria.setDescricao("Mesa " + mesa.getNumero_mesa() + "/" + pedido.getId_pedido() + " liberada através do método: FechamentoContaController.recebeMesa");
        auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        auditoria.setIp(SessaoController.ipMaquina);
        auditoria.setSession_id("Host: " + OUtils.getNamePC());
        SessaoController.defaultDao.auditoriaService.insert(auditoria);

        // The shared static loading thread is cleared once a receipt completes.
        threadLoading = null;
    }

    private void estornarMovimentoCreditoContasReceber(Pedido pedido1, Pedido_recebimento pr) {
        // Errors are printed and swallowed, so the caller goes on as if the reversal succeeded.
        try {
            SessaoController.defaultDao.contasReceberService.CustomMergeNoException("delete from contas_receber where id_conta = '" + pedido1.getId_pedido() + "' and id_cliente = " + pr.getId_cliente() + " order by id_contas_receber desc limit 1");
            SessaoController.defaultDao.contasReceberService.CustomMergeNoException("delete from adiantamento where id_pedido = '" + pedido1.getId_pedido() + "' and id_cliente = " + pr.getId_cliente() + " and id_adiantamento not in (select a.id_adiantamento from adiantamento a) order by id_adiantamento desc limit 1 ");
            // Credit is recalculated as the sum of 'R' advances minus the sum of 'P' advances for
            // the client: 100 received and 30 paid leaves a credit of 70.
            SessaoController.defaultDao.contasReceberService.CustomMerge("update cliente c set c.credito = ifnull(((select sum(a.valor) from adiantamento a where a.id_cliente = c.id_cliente and a.tipo = 'R')-(select sum(a.valor) from adiantamento a where a.id_cliente = c.id_cliente and a.tipo = 'P')),0) where c.id_cliente = " + pr.getId_cliente());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void imprimirFichas(Pedido pedido1, String forma) {

        // Tickets print only with the ficha module on, for pedido type "B", and in "Homologação"
        // mode.
        if (SessaoController.parametroEmpresaLogado.getModulo_ficha() && pedido1.getTipo_pedido().equals("B") && SessaoController.tipoSistema.equals("Homologação")) {

            List<Pedido_item> todosItens = SessaoController.defaultDao.pedidoItemService.customSelect("select * from pedido_item where id_pedido =" + pedido1.getId_pedido(), new Pedido_item());
            for (Pedido_item iten : todosItens) {
                // Due date is today plus the configured number of days, stored on each item before
                // it prints.
                iten.setDt_vencimento(OUtils.addDia(new Date(), SessaoController.parametroEmpresaLogado.getQnt_dia_vencimento_ficha()));

                SessaoController.defaultDao.pedidoItemService.mergenoreturn(iten);
                Map mapp = new HashMap<>();
                mapp.put("usuario", SessaoController.usuarioCorrente.getUsuario());
                // The barcode value is twelve zeros followed by the item id.
                mapp.put("codigo", "000000000000" + iten.getId_pedido_item().toString());
                mapp.put("empresa", SessaoController.empresaLogada.getNome_fantasia());
                mapp.put("vencimento", iten.getDt_vencimento());
                mapp.put("forma", forma);
                mapp.put("imprimeCodigo", SessaoController.parametroEmpresaLogado.getFicha_mostra_numero());

                List<Pedido_item> itnss = new ArrayList<>();

                if (iten.getQuantidade().doubleValue() > 1) {
                    for (int i = 0; i < iten.getQuantidade().doubleValue(); i++) {
                        System.out.println("DELICIA");
                    }

                    // Each pass adds the same item object again, so the list holds one reference
                    // repeated, not copies. The count is the number of whole steps below the
                    // quantity: 3 gives 3 entries, 2.5 also gives 3.
                    for (int i = 0; i < iten.getQuantidade().doubleValue(); i++) {
                        System.out.println("HEREEEE");
                        iten.setTotal(iten.getPreco());
                        BigDecimal qntOriginal = iten.getQuantidade();
                        iten.setQuantidade(BigDecimal.ONE);
                        itnss.add(iten);
                        iten.setQuantidade(qntOriginal);
                    }
                } else {
                    itnss.add(iten);
                }
                for (Pedido_item i : itnss) {
                    // Whole quantities lose their decimals, 1.000 becoming 1. setScale(0) would
                    // throw on a fractional value, so the check must come first.
                    if (OUtils.isInteiro(i.getQuantidade())) {
                        i.setQuantidade(i.getQuantidade().setScale(0));
                    }
                }
                System.out.println("CHEGOU " + itnss.size());
                Platform.runLater(() -> {
                    for (Pedido_item itns : itnss) {
                        List<Pedido_item> its = new ArrayList<>();
                        // Setting the quantity to one changes the shared item object itself, so
                        // every ticket prints a quantity of 1. This runs later on the FX thread,
                        // after the persisting loop has finished.
                        itns.setQuantidade(BigDecimal.ONE);
                        its.add(itns);
                        RelatorioUtil.imprimirDestino(mapp, its, SessaoController.impressoraPadrao.getImpressora(), "FICHA_TICKET");
                    }
                });
            }
        }
    }

    private void gerarLogAuditoriaCupom(String texto) {
        if (SessaoController.parametroEmpresaLogado.getAtiva_log_cupom()) {
            LogUtils.errorOnlyFile(texto);
        }
    }

    // COMPROVANTE DE LIBERAÇÃO
    public void emitirComprovanteLiberacao(Pedido p) {

        // No release slip is printed for pedido type "D".
        if (SessaoController.parametroEmpresaLogado.getEmite_comprovante_liberacao() && !p.getTipo_pedido().equals("D")) {
            // With no table linked to the pedido, the account number prints as empty.
            String numConta = SessaoController.defaultDao.mesaDao.mesaByPedido(p.getId_pedido()) == null ? "" : SessaoController.defaultDao.mesaDao.mesaByPedido(p.getId_pedido()).getNumero_mesa();
            Map m = new HashMap<>();
            m.put("pEmpresa", SessaoController.empresaLogada.getNome_fantasia());
            m.put("pConta", numConta);
            // pNumPessoas stays out of the map unless people counting is enabled.
            if (SessaoController.parametroEmpresaLogado.getTrabalha_quantidade_pessoas()) {
                m.put("pNumPessoas", p.getNumero_pessoas().toString());
            }
            m.put("pCliente", SessaoController.defaultDao.clienteService.CustomQueryString("select nome from cliente where id_cliente = " + p.getId_cliente()));
            m.put("pData", "Data: " + OUtils.formataData(p.getDt_fechamento()));
            m.put("pValor", OUtils.formataParaMoeda(p.getValor_recebido()));

            // Printing is queued on the JavaFX thread, so this method returns before the slip
            // prints.
            Platform.runLater(() -> RelatorioUtil.imprimirDestino(m, new ArrayList(), SessaoController.impressoraPadrao.getImpressora(), Impressoes.IMPRESSAO_LIBERACAO.getPath()));
        }
    }
}
