package com.obdanix.controller;

import com.google.gson.Gson;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Administradora;
import com.obdanix.ECF.model.Administradora_bandeira;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Cheque;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Contas_receber;
import com.obdanix.ECF.model.Cupom_fiscal;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Movimento_cartao;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Resultado;
import com.obdanix.controller.recebimento.ChequeController;
import com.obdanix.controller.recebimento.NotinhaController;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.service.ComprovantesGenerator;
import com.obdanix.view.FechamentoContaView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

public class FechamentoContaController implements Initializable {

    public Pedido pedido;
    public Cliente cliente;
    public String situacao = "";
    public Forma_quitacao forma;
    public static Resultado resultado;
    public static PedidoBalcaoController balcaoController;

    public ObservableList<Pedido_recebimento> recebimentos = FXCollections.observableArrayList();

    FechamentoContaView ffv;

    @FXML
    private AnchorPane conteudo;

    @FXML
    private Button btnTaxaEntrega;

    @FXML
    private Button btnCliente;

    @FXML
    private Text lblTaxaServico;

    @FXML
    private Text lblTotalJaRecebido;

    @FXML
    private Text lblTotalAReceber, lblTotalContaSomada;

    @FXML
    private TableView<Pedido_recebimento> tblRecebiveis;

    String informacoesAdicionais = null;

    @FXML
    private Button btnAlterarPedido;

    @FXML
    public Region region;

    public static Boolean recebimentoEmAndamento = false;

    public void loadLabelsRecebimentos() {

        recebimentos.clear();
        recebimentos.addAll(SessaoController.defaultDao.pedidoRecebimentoService
                .customSelect("Select * from pedido_recebimento where id_pedido =" + pedido.getId_pedido()
                        + " and status = 'Recebido'"));

        tblRecebiveis.setItems(recebimentos);

        // refresh is deferred to the FX thread so it runs after the new items are set.
        Platform.runLater(() -> {
            tblRecebiveis.refresh();
        });

        lblTotalJaRecebido.setText(OUtils.formataParaMoeda(pedido.getValor_recebido()));
        lblTotalAReceber.setText(OUtils.formataParaMoeda(pedido.getTotal_pedido().subtract(pedido.getValor_recebido())));
        lblTotalContaSomada.setText(OUtils.formataParaMoeda(pedido.getTotal_pedido()));
        // The label ends up with the sum of the loaded 'Recebido' rows. This replaces the text set
        // from pedido.getValor_recebido() above.
        lblTotalJaRecebido.setText(OUtils.formataParaMoeda(recebimentos.stream()
                .map(m -> m.getValor_recebido())
                .reduce(BigDecimal.ZERO, BigDecimal::add)));
    }

    public void finalizarPedido() {

        try {
            // Session state is cleared first. The pedido field still holds the order used by the
            // branches below.
            SessaoController.mesaCorrente = null;
            SessaoController.itensTemporarios = null;
            SessaoController.mesaDestino = null;
            SessaoController.pedidoCorrente = null;
        } catch (Exception e) {
            LogUtils.info("Erro ao finalizar o pedido ");
            LogUtils.error(e);

        }

        // A non-null balcaoController means counter or delivery flow; otherwise the user returns
        // to the tables screen.
        if (balcaoController != null) {
            System.out.println("HERE" + pedido.getTipo_pedido());
            if (pedido.getTipo_pedido().equals("D")) {
                // For delivery, clearing balcaoController and starting the new order both happen
                // later on the FX thread.
                Platform.runLater(() -> {
                    balcaoController = null;
                    Modulo.toBalcao(conteudo);
                    SessaoController.recebimentoItemController = null;
                    AppControllerController.balcaoController.pedidoCorrente.setTipo_pedido("D");
                    AppControllerController.DeliveryController.novo("delivery");
                });
            } else {
                // For other types, balcaoController is cleared and the new balcão order is started
                // immediately. Only the navigation is deferred.
                balcaoController = null;
                Platform.runLater(() -> {
                    Modulo.toBalcao(conteudo);
                });

                SessaoController.recebimentoItemController = null;
                AppControllerController.balcaoController.pedidoCorrente.setTipo_pedido("B");
                AppControllerController.balcaoController.novo("balcao");
            }

        } else {
            Platform.runLater(() -> {
                Modulo.toMesa2();
            });

            SessaoController.recebimentoItemController = null;
        }

    }

    public void carregarDadosParaCliente(Cliente cliente) {
        // init runs before the session order is updated. The order updated here is
        // SessaoController.pedidoCorrente, not the pedido field.
        init();
        SessaoController.pedidoCorrente.setId_cliente(cliente.getId_cliente());

        SessaoController.defaultDao.pedidoService.merge(SessaoController.pedidoCorrente);

        SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(
                SessaoController.mesaCorrente,
                SessaoController.pedidoCorrente);

        // situacao "1" opens the Notinha window and "2" the Cheque window. Any other value opens
        // nothing.
        if (situacao.equals("1")) {

            // The static back-reference is assigned before the window opens.
            NotinhaController.fechamentoContaController = this;

            Platform.runLater(() -> {

                // The CPF check uses the cliente field, not the argument. A null or blank CPF
                // blocks the à prazo sale when the company parameter requires it.
                if (SessaoController.parametroEmpresaLogado.getObrigar_cpf_vendas_prazo()
                        && (this.cliente.getCgcpf() == null
                        || this.cliente.getCgcpf().trim().isEmpty())) {

                    MetreMessage.dialogAlert("Informe o CPF no cadastro do Cliente para poder vender na forma \u00c0 Prazo!",
                            region, btnCliente.getScene().getWindow());
                } else {

                    Modulo.novaJanelaAnchor(getClass().getResource("/fxml/NotinhaFXML.fxml"),
                            lblTaxaServico.getScene().getWindow(), region);
                }
            });

        } else if (situacao.equals("2")) {

            ChequeController.fechamentoContaController = this;

            Platform.runLater(() -> {

                Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ChequeFXML.fxml"),
                        lblTaxaServico.getScene().getWindow(), region);

            });

        }
        // loadLabels runs now, before the deferred dialogs above are shown.
        loadLabels();
    }

    private void start() {
        // Requires an open caixa. Otherwise the user is alerted and sent to the caixa screen, but
        // ffv is still created.
        if (SessaoController.caixaCorrente.getId_caixa() != null) {
            init();

            // An order without a type is treated as mesa ("M").
            if (pedido.getTipo_pedido() == null) {
                pedido.setTipo_pedido("M");
                btnAlterarPedido.setVisible(false);
            }

            if (pedido.getTipo_pedido().equals("D")) {
                btnTaxaEntrega.setDisable(false);
                btnAlterarPedido.setVisible(true);
                btnAlterarPedido.setVisible(false);
            } else if (pedido.getTipo_pedido().equals("M")) {
                btnAlterarPedido.setVisible(false);
                btnTaxaEntrega.setDisable(true);
            } else {
                btnAlterarPedido.setVisible(true);
                btnTaxaEntrega.setDisable(true);
            }

        } else {
            try {
                Mensagem.mensagemAlerta("Voc\u00ea n\u00e3o tem caixa aberto. Fa\u00e7a a abertura primeiramente!");
                Modulo.toCaixa(conteudo);
            } catch (IOException e) {
                LogUtils.error(e);
            }
        }

        ffv = new FechamentoContaView();

    }
    public static Integer id_contas_receber;

    public void Receber(Mesa mesa, Pedido pedido, Forma_quitacao forma, BigDecimal valor,
            BigDecimal troco, String observacao, String nomeCliente, Cliente cliente, Bandeira bandeira,
            Administradora administradora, Cheque cheque, Administradora_tipo administradora_tipo,
            Contas_receber contas_receber, Adiantamento adiantamento, String tipo_recebimento,
            Object retornoTEF) {
        try {
            // Troco is set on pedido before any branch runs, so it stays even if a branch throws.
            pedido.setValor_troco(troco);
            Pedido_recebimento pr = new Pedido_recebimento();
            BigDecimal custoTotal = BigDecimal.ZERO;
            BigDecimal percentual = BigDecimal.ZERO;

            switch (forma.getForma()) {
                case "D":
                    // Bandeira, administradora, cheque, tipo and contas ids here come from new
                    // instances, not from the arguments.
                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            new Bandeira().getId_bandeira(),
                            new Administradora().getId_administradora(), new Cheque().getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(),
                            new Administradora_tipo().getId_administradora_tipo(),
                            new Contas_receber().getId_contas_receber(), cliente.getId_cliente(), "", "");
                    break;
                case "CO":
                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            new Bandeira().getId_bandeira(),
                            new Administradora().getId_administradora(), new Cheque().getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(),
                            new Administradora_tipo().getId_administradora_tipo(),
                            new Contas_receber().getId_contas_receber(), cliente.getId_cliente(), "", "");
                    Resultado re = new Resultado();
                    re.setId_plano_contas(this.forma.getId_plano_contas());

                    re.setData_competencia(new Date());
                    re.setData(new Date());
                    re.setTipo("D");
                    Gson gs = new Gson();

                    custoTotal = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido).stream().map(p -> p.getCusto())
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    System.out.println("Custo Dos produtos Da Cortesia: " + custoTotal);

                    // despesa proporcional ao custo dos itens, pela fatia do total paga em cortesia
                    if (custoTotal.doubleValue() > 0) {

                        // Worked example: received 30.00 on a total of 120.00 gives percentual
                        // 25.00. A custoTotal of 40.00 then gives a despesa of 40.00 × 25.00 / 100
                        // = 10.00. A zero total_pedido throws ArithmeticException here, which
                        // reaches the outer catch, so recebeMesa is never called.
                        percentual = pr.getValor_recebido().multiply(new BigDecimal(100)).divide(pedido.getTotal_pedido(), 2, RoundingMode.HALF_UP);

                        re.setValor(custoTotal.multiply(percentual).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));

                        pr.setDespesa(gs.toJson(re));
                    }
                    break;

                case "CR":
                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            new Bandeira().getId_bandeira(),
                            new Administradora().getId_administradora(), new Cheque().getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(),
                            new Administradora_tipo().getId_administradora_tipo(),
                            new Contas_receber().getId_contas_receber(), cliente.getId_cliente(), "", "");
                    // The receipt is printed before the debit below, so it shows the credit
                    // balance as it was before this payment.
                    ComprovantesGenerator.imprimirComprovanteCreditoCliente(
                            cliente,
                            cliente.getCredito(),
                            pr);
                    // Credit is reduced by the full valor, while the recebimento records valor
                    // minus troco.
                    cliente.setCredito(cliente.getCredito().subtract(valor));

                    Adiantamento adiantamento2 = new Adiantamento();
                    adiantamento2.setData(new Date());
                    adiantamento2.setValor(valor);
                    adiantamento2
                            .setObservacao("Baixa referente ao recebimento da conta/mesa "
                                    + mesa.getNumero_mesa() + "  do cliente " + cliente
                                    .getNome() + " no dia " + OUtils.formataData(new Date())
                                    + " \u00e0s " + OUtils.formataHora(new Date()));
                    adiantamento2.setTipo("P");
                    adiantamento2.setId_empresa(SessaoController.empresaLogada.getId_empresa());
                    adiantamento2.setId_usuario(SessaoController.usuarioCorrente.getId_empresa());
                    adiantamento2.setId_cliente(cliente.getId_cliente());
                    adiantamento2.setId_pedido(pedido.getId_pedido());
                    // insert returns the stored row, and its generated id links the baixa to this
                    // recebimento.
                    Adiantamento aa = SessaoController.defaultDao.adiantamentoService.insert(adiantamento2);
                    pr.setId_adiantamento(aa.getId_adiantamento());

                    SessaoController.defaultDao.clienteService.merge(cliente);

                    break;
                case "CD":
                case "CC":
                    Movimento_cartao mc = new Movimento_cartao();
                    // The tipo is reloaded by id. The flag-specific row is then looked up by tipo
                    // and bandeira.
                    Administradora_tipo atipo = SessaoController.defaultDao.administradoraTipoService.getByID(administradora_tipo.getId_administradora_tipo(), new Administradora_tipo());

                    System.out.println("ABAND: select * from administradora_bandeira where id_administradora_tipo = " + atipo.getId_administradora_tipo() + " and id_bandeira = " + bandeira.getId_bandeira());
                    Administradora_bandeira aBand = SessaoController.defaultDao.administradoraBandeiraService.getByIDCustomQuery("select * from administradora_bandeira where id_administradora_tipo = " + atipo.getId_administradora_tipo() + " and id_bandeira = " + bandeira.getId_bandeira(), new Administradora_bandeira());
                    if (aBand != null && aBand.getId_administradora_bandeira() != null) {
                        if (aBand.getTaxa() != BigDecimal.ZERO && aBand.getTaxa() != null) {
                            mc.setTaxa(aBand.getTaxa());
                            // The card fee is valor × taxa / 100, truncated to 2 decimals. For
                            // example, 100.00 at 2.5 gives 2.50, and 33.33 at 2.5 gives 0.83325,
                            // stored as 0.83.
                            mc.setValor_taxa(valor.multiply(aBand.getTaxa())
                                    .divide(new BigDecimal(100), 2,
                                            java.math.RoundingMode.DOWN));
                        } else {
                            // When the flag fee is not used, the rate comes from the
                            // administradora_tipo argument, not the reloaded atipo, and the
                            // recorded taxa is 0.
                            mc.setTaxa(BigDecimal.ZERO);
                            mc.setValor_taxa(valor.multiply(administradora_tipo.getTaxa()).divide(new BigDecimal(100), 2, java.math.RoundingMode.DOWN));
                        }
                        // When the flag row exists, its prazo sets the due date counted from
                        // today.
                        mc.setDt_vencimento(OUtils.addDia(new Date(), aBand.getPrazo()));
                    } else {
                        mc.setTaxa(atipo.getTaxa());
                        mc.setDt_vencimento(OUtils.addDia(new Date(), atipo.getPrazo()));
                    }

                    mc.setConciliado(false);
                    mc.setDocumento(pedido.getId_pedido().toString());
                    mc.setDt_lancamento(new Date());
                    mc.setSituacao("Aberto");
                    mc.setTipo(atipo.getTipo());
                    mc.setValor(valor);
                    mc.setValor_recebido(BigDecimal.ZERO);
                    mc.setId_administradora(atipo.getId_administradora());

                    mc.setId_bandeira(aBand.getId_bandeira());
                    mc.setId_pedido(pedido.getId_pedido());
                    mc.setValor(valor);

                    // mc is serialized into pr at this point, so it must be fully filled in above.
                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            bandeira.getId_bandeira(),
                            administradora.getId_administradora(), cheque.getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(), atipo.getId_administradora_tipo(),
                            null,
                            cliente.getId_cliente(), new Gson().toJson(mc), "", resultado == null ? null : new Gson().toJson(resultado), retornoTEF);
                    pr.setId_administradora_bandeira(aBand.getId_administradora_bandeira());
                    if (aBand != null && aBand.getId_administradora_bandeira() != null) {
                        pr.setId_administradora_bandeira(aBand.getId_administradora_bandeira());
                        pr.setTaxa_desagio(aBand.getTaxa());
                    }
                    // A non-null static resultado overrides the taxa_desagio set just above.
                    // Otherwise the rate is forced to 0.
                    if (resultado != null) {
                        pr.setTaxa_desagio(resultado.getValor());
                    } else {
                        pr.setTaxa_desagio(BigDecimal.ZERO);
                    }

                    break;
                case "CH":
                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            new Bandeira().getId_bandeira(),
                            new Administradora().getId_administradora(), cheque.getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(),
                            new Administradora_tipo().getId_administradora_tipo(),
                            contas_receber.getId_contas_receber(), cliente.getId_cliente(), "",
                            new Gson().toJson(cheque));
                    break;

                case "N":

                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            new Bandeira().getId_bandeira(),
                            new Administradora().getId_administradora(), new Cheque().getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(),
                            new Administradora_tipo().getId_administradora_tipo(),
                            contas_receber.getId_contas_receber(), cliente.getId_cliente(),
                            new Gson().toJson(contas_receber), "");
                    // A non-null static id_contas_receber overrides the id taken from the
                    // contas_receber argument.
                    if (id_contas_receber != null) {
                        pr.setId_contas_receber(id_contas_receber);
                    }

                    break;
                case "V":

                    try {
                        pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                                valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                                new Gson().toJson(adiantamento), SessaoController.empresaLogada);

                        System.out.println("Adiantamento4: " + pr.getAdiantamento_json());

                        // A despesa is only generated for advances with por_conta "E". A null
                        // adiantamento skips it.
                        if (adiantamento != null && adiantamento.getPor_conta().equals("E")) {
                            re = new Resultado();
                            re.setId_plano_contas(this.forma.getId_plano_contas());

                            re.setData_competencia(new Date());
                            re.setData(new Date());
                            re.setTipo("D");
                            gs = new Gson();

                            // Unlike "CO", cost comes from the item list already on pedido, not
                            // reloaded through pedidoDao.
                            custoTotal = pedido.getPedidoItemList().stream().map(p -> p.getCusto())
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);

                            if (custoTotal.doubleValue() > 0) {

                                // Same proportional formula as the "CO" case. Here a zero total is
                                // caught by the inner catch, so pr keeps no despesa and the flow
                                // still goes on to recebeMesa.
                                percentual = pr.getValor_recebido().multiply(new BigDecimal(100)).divide(pedido.getTotal_pedido(), 2, RoundingMode.HALF_UP);

                                re.setValor(custoTotal.multiply(percentual)
                                        .divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
                                pr.setDespesa(gs.toJson(re));
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.error(e);
                    }
                    break;
                default:
                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            new Bandeira().getId_bandeira(),
                            new Administradora().getId_administradora(), new Cheque().getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(),
                            new Administradora_tipo().getId_administradora_tipo(),
                            new Contas_receber().getId_contas_receber(), cliente.getId_cliente(), "", "");
                    break;
            }

            // The amount passed on is net of change, matching valor_recebido on pr.
            recebeMesa(tipo_recebimento, pr, pedido, mesa, valor.subtract(troco), observacao);

            // The flag is cleared only when recebeMesa returns normally. An exception leaves it as
            // it was.
            recebimentoEmAndamento = false;
        } catch (Exception e) {
            LogUtils.error(e);
        }

    }

    public boolean emiteCupomFiscal(Pedido pedido) {
        boolean retorno = false;
        FiscalUtil fiscal = new FiscalUtil(this);

        if (informacoesAdicionais != null && !informacoesAdicionais.trim().isEmpty()) {
            pedido.setObservacao(informacoesAdicionais);
        }

        // Balcão orders are checked for an existing cupom first. If one exists, no new cupom is
        // emitted; the user is alerted and the order is finalized on the FX thread.
        if (pedido.getTipo_pedido().equals("B")) {

            String sqlCupons = "select * from cupom_fiscal cf where cf.id_pedido = " + pedido.getId_pedido();

            List<Cupom_fiscal> cuponsVinculadosAoPedido
                    = SessaoController.defaultDao.cupomFiscalService.customSelect(sqlCupons);
            if (!cuponsVinculadosAoPedido.isEmpty()) {
                Platform.runLater(() -> {
                    Mensagem.mensagemAlerta("J\u00e1 existe um Cupom Fiscal " + cuponsVinculadosAoPedido.get(0).getCoo() + " vinculado a este pedido!");
                    finalizarPedido();
                });
                return false;
            }

            retorno = fiscal.emitirCupomFiscal(fiscal.getCupomFiscalByPedido(pedido));
        } else {
            retorno = fiscal.emitirCupomFiscal(fiscal.getCupomFiscalByPedido(pedido));
        }
        System.out.println("EXECUTOU NA SEQUENCIA DO CUPOM FISCAL");
        if (retorno) {

            for (Pedido_recebimento pr : pedido.getRecebimentosList()) {

                // After a successful cupom, receipts with non-blank contas_receber_json, no
                // administradora, and contas_a_receber_direto enabled get their JSON replaced with
                // "{}" and stored.
                if (pr.getContas_receber_json() != null && !pr.getContas_receber_json().trim().isEmpty() && pr.getId_administradora() == null && SessaoController.parametroEmpresaLogado.getContas_a_receber_direto()) {

                    pr.setContas_receber_json("{}");

                    SessaoController.defaultDao.pedidoRecebimentoService.merge(pr);
                }

            }

            String sql = "select * from cupom_fiscal where id_pedido=" + pedido.getId_pedido();
            // The cupom id is read back by id_pedido after emission and attached to pedido.
            pedido.setId_cupom_fiscal(SessaoController.defaultDao.cupomFiscalService.getByIDCustomQuery(sql, new Cupom_fiscal()).getId_cupom_fiscal());
            System.out.println("EMITIR CUPOM RETORNO" + retorno);
            return retorno;
        } else {
            System.out.println("O Sistema n\u00e3o emitiu o cupom fiscal");
            LogUtils.info("O Sistema n\u00e3o emitiu o cupom fiscal");
            return false;
        }
    }

    private void adicionaRecebimentoNoPedido(Pedido pedido, Pedido_recebimento pr) {
        String query = "select * from pedido_recebimento where status = 'Recebido' and id_pedido = " + pedido.getId_pedido();
        List<Pedido_recebimento> rec = SessaoController.defaultDao.pedidoRecebimentoService.customSelect(query, new Pedido_recebimento());
        // pr is appended after the query, so the list contains it whether or not it has been
        // stored yet.
        rec.add(pr);
        pedido.setRecebimentosList(rec);
    }
}
