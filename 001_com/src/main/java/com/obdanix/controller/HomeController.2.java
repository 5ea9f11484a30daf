package com.obdanix.controller;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.PedidoStatus;
import com.obdanix.pojo.TipoTerminal;
import com.obdanix.service.PedidoService;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Controller for the order screen. It reads and writes the current table, order and waiter held in
 * SessaoController, and keeps the buttons and total rows in step with the order's state.
 */
public class HomeController implements Initializable {

    /**
     * Item rows for the current order. This list is cleared and reloaded on every load, and
     * removeLabels sums it for the product total.
     */
    public ObservableList<Pedido_item> itensData = FXCollections.observableArrayList();
    @FXML
    public GridPane idGridSubgrupos;
    @FXML
    public Text lblTotalProduto, lblTotal;
    @FXML
    public TextField iptProduto;
    @FXML
    public Button btnMenos, btnReceber, btnMesa, btnGarcon, bntRegistrar, btnFecharConta, btnCombo, btnPizzaria, btnCancelar, btnBuscarProduto;
    @FXML
    public Text lblTaxaServico, lblValorTaxa;
    @FXML
    public Text lblValorCouvert;
    @FXML
    private Label lblPreFechamento, lblNumeroPessoas;
    @FXML
    private Button btnPessoa, btnAddPessoa, btnDiminuirPessoa;
    @FXML
    private VBox gridLabels;
    @FXML
    private HBox gridTaxaServicos, gridCouvert;
    @FXML
    private Text lblTotalRecebido;
    @FXML
    private Text lblRestante;
    @FXML
    private HBox gridRecebidos, gridRestante;
    @FXML
    private HBox gridTotal;
    @FXML
    public Region region;
    @FXML
    private HBox gridDescPromocional;
    @FXML
    private Text lblDescontoPromocional;
    @FXML
    private Text lblDescontoCliente;
    @FXML
    private HBox gridDescCliente;
    @FXML
    private HBox gridDesconto;
    @FXML
    private Text lblDesconto;
    @FXML
    private HBox gridAcrescimo;
    @FXML
    private Text lblAcrescimo;

    /**
     * Every row is removed before any is added. Otherwise a second call would add a node that is
     * already a child of the VBox, which JavaFX rejects. The order of the add calls sets the order
     * of the rows on screen.
     */
    public void loadLabels() {
        removeLabels();
        adicionaLabels();
    }

    public void adicionaLabels() {
        if (SessaoController.pedidoCorrente != null) {
            // The service rate row appears only for a positive rate. The label shows the raw rate,
            // and the amount comes from calcularTaxaServico.
            if (SessaoController.pedidoCorrente.getTaxa_servico()
                    .doubleValue() > 0d){
                gridLabels.getChildren().add(gridTaxaServicos);
                lblTaxaServico.setText("Taxa de Serviços: ["+ SessaoController.pedidoCorrente.getTaxa_servico() + "%]");
                lblValorTaxa.setText(OUtils.formataParaMoeda(calcularTaxaServico()));
            }

            BigDecimal totalPedido = calcularTotalPedido();

            BigDecimal totalDescontoCliente = SessaoController.defaultDao.pedidoDao.calculaDescontoPorCliente();
            BigDecimal totalDescontoPromocional = SessaoController.pedidoCorrente.getDesconto_promocional();
            BigDecimal totalDesconto = SessaoController.pedidoCorrente.getDesconto();
            BigDecimal totalAcrescimo = SessaoController.pedidoCorrente.getAcrescimo();
            BigDecimal totalCouvert = SessaoController.pedidoCorrente.getCouvert();
            BigDecimal totalRecebido = SessaoController.pedidoCorrente.getValor_recebido();

            if (totalDescontoCliente.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridDescCliente);
                lblDescontoCliente.setText(OUtils.formataParaMoeda(totalDescontoCliente));
            }

            if (totalDescontoPromocional.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridDescPromocional);
                lblDescontoPromocional.setText(OUtils.formataParaMoeda(totalDescontoPromocional));
            }

            if (totalDesconto.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridDesconto);
                lblDesconto.setText(OUtils.formataParaMoeda(totalDesconto));
            }

            if (totalAcrescimo.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridAcrescimo);
                lblAcrescimo.setText(OUtils.formataParaMoeda(totalAcrescimo));
            }

            // The else branch removes the cover row when the cover is zero. This covers calls to
            // adicionaLabels made without removeLabels first.
            if (totalCouvert.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridCouvert);
                lblValorCouvert.setText(OUtils.formataParaMoeda(totalCouvert));
            } else if (gridLabels.getChildren().contains(gridCouvert)){
                gridLabels.getChildren().remove(gridCouvert);
            }

            if (totalPedido.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridTotal);
                lblTotal.setText(OUtils.formataParaMoeda(totalPedido));
            }

            if (totalRecebido.doubleValue() > 0d) {
                gridLabels.getChildren().add(gridRecebidos);
                lblTotalRecebido.setText(OUtils.formataParaMoeda(totalRecebido));
            }
            // The balance row appears only while the order is partly paid. For example, a total of
            // 100.00 with 40.00 received shows 60.00, and 100.00 received shows no row.
            if (totalRecebido.doubleValue() > 0d && totalRecebido.doubleValue() < totalPedido.doubleValue()) {
                gridLabels.getChildren().add(gridRestante);
                lblRestante.setText(OUtils.formataParaMoeda(totalPedido.subtract(totalRecebido)));
            }

        }
    }

    public void removeLabels() {
        // Unless the sale type is "A", the product total is truncated rather than rounded. For
        // example, 12.349 is shown as 12.34.
        BigDecimal totalProdutos = itensData.stream().map(p -> p.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (!SessaoController.parametroLogado.getTipoVendaECF().equals("A")) {
            totalProdutos = totalProdutos.setScale(2, RoundingMode.DOWN);
        }
        lblTotalProduto.setText(OUtils.formataParaMoeda(totalProdutos));
        if (gridLabels.getChildren().contains(gridTaxaServicos)) {
            gridLabels.getChildren().remove(gridTaxaServicos);
        }
        if (gridLabels.getChildren().contains(gridDescCliente)) {
            gridLabels.getChildren().remove(gridDescCliente);
        }
        if (gridLabels.getChildren().contains(gridDescPromocional)) {
            gridLabels.getChildren().remove(gridDescPromocional);
        }
        if (gridLabels.getChildren().contains(gridDesconto)) {
            gridLabels.getChildren().remove(gridDesconto);
        }
        if (gridLabels.getChildren().contains(gridAcrescimo)) {
            gridLabels.getChildren().remove(gridAcrescimo);
        }
        if (gridLabels.getChildren().contains(gridCouvert)) {
            gridLabels.getChildren().remove(gridCouvert);
        }
        if (gridLabels.getChildren().contains(gridTotal)) {
            gridLabels.getChildren().remove(gridTotal);
        }

        if (gridLabels.getChildren().contains(gridRecebidos)) {
            gridLabels.getChildren().remove(gridRecebidos);
        }

        if (gridLabels.getChildren().contains(gridRestante)) {
            gridLabels.getChildren().remove(gridRestante);
        }
    }

    public void carregaDadosMesaCorrente() {
        try {
            // With no current order, the screen is locked and nothing else runs.
            if (SessaoController.pedidoCorrente == null) {
                clearButtons();
                desabilitarBotoesSelecaoProduto();
                return;
            }
            SessaoController.defaultDao.pedidoDao.getDescontoPromocionalByPedido(SessaoController.pedidoCorrente);
            SessaoController.defaultDao.pedidoDao.setarValorCouvertFechamentoConta(SessaoController.pedidoCorrente);
            // These three buttons start disabled. The non-"Recebendo" branch re-enables btnMenos,
            // and bntRegistrar is re-enabled only when temporary items are pending.
            bntRegistrar.setDisable(true);
            btnMenos.setDisable(true);
            btnCancelar.setDisable(true);

            if (SessaoController.mesaCorrente != null && SessaoController.pedidoCorrente != null) {
                // A "Finalizado" order that still owes money is reopened, its closing date is
                // cleared, and it is saved before the values are reprocessed.
                if (SessaoController.pedidoCorrente.getSitucao().equals("Finalizado") && SessaoController.pedidoCorrente.getTotal_pedido().doubleValue() > SessaoController.pedidoCorrente.getValor_recebido().doubleValue()) {
                    SessaoController.pedidoCorrente.setSitucao("Aberto");
                    SessaoController.pedidoCorrente.setDt_fechamento(null);
                    SessaoController.defaultDao.pedidoService.merge(SessaoController.pedidoCorrente);
                }

                // Any one of these three settings is enough to recompute the account values.
                if (SessaoController.parametroEmpresaLogado.getReprocessa_conta_home() || SessaoController.parametroLogado.getUtilizaVendaRapida() || !SessaoController.parametroLogado.getRedirecionaMesasAposFechamento()) {
                    SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(SessaoController.mesaCorrente, SessaoController.pedidoCorrente);
                }

                if (SessaoController.mesaCorrente.getSituacao().equals("Livre")) {
                    SessaoController.mesaCorrente = null;
                    clearButtons();
                    desabilitarBotoesSelecaoProduto();
                }
                habilitarBotoesSelecaoProduto();
                String numeroMesa = "Mesa/Conta";
                // If the table was "Livre", mesaCorrente was set to null above, so this call
                // throws and the label keeps "Mesa/Conta".
                try {
                    numeroMesa = SessaoController.mesaCorrente.getNumero_mesa();
                } catch (Exception e) {
                }
                btnMesa.setText(numeroMesa);

                itensData.clear();

                itensData.addAll(PedidoService.itensPedido(SessaoController.pedidoCorrente.getId_pedido()));

                // Items are grouped before loadLabels, because removeLabels computes the product
                // total from itensData.
                agruparProdutos();
                loadLabels();

                lblNumeroPessoas.setText(SessaoController.pedidoCorrente.getNumero_pessoas().toString());

                // While the order is "Recebendo", item entry and headcount changes are locked. The
                // close button gets a new handler, and its label reads "Reabrir Conta".
                if (SessaoController.pedidoCorrente.getSitucao().equals("Recebendo")) {
                    desabilitarBotoesSelecaoProduto();
                    lblPreFechamento.setText("Reabrir Conta");
                    btnFecharConta.setDisable(false);
                    btnReceber.setDisable(false);
                    btnBuscarProduto.setDisable(true);
                    btnPessoa.setDisable(true);
                    btnAddPessoa.setDisable(true);
                    btnDiminuirPessoa.setDisable(true);
                    btnPizzaria.setDisable(true);
                    btnCombo.setDisable(true);
                    btnMenos.setDisable(true);
                    btnFecharConta.setOnAction(event -> _lambda$carregaDadosMesaCorrente$12(event));
                } else {
                    lblPreFechamento.setText("Pré Fechamento");
                    btnBuscarProduto.setDisable(false);
                    btnPessoa.setDisable(false);
                    btnAddPessoa.setDisable(false);
                    btnDiminuirPessoa.setDisable(false);
                    btnPizzaria.setDisable(false);
                    btnCombo.setDisable(false);
                    btnMenos.setDisable(false);

                    validaGridProdutos();
                    validaGridGrupoAtendimento();
                }

                idGridSubgrupos.setDisable(false);

                if (SessaoController.itensTemporarios != null && !SessaoController.itensTemporarios.isEmpty()) {
                    // Pending temporary items replace the rows already "Registrado". The temporary
                    // list is then emptied so it is applied only once, and registering is enabled.
                    itensData.removeAll(itensData.filtered(pe -> pe.getSituacao().equals("Registrado")).stream().collect(Collectors.toList()));
                    itensData.addAll(SessaoController.itensTemporarios);
                    SessaoController.itensTemporarios.clear();
                    bntRegistrar.setDisable(false);
                }

                // The client window opens only when the order has client id 1, the company
                // requires a client on the account, and the table has no name. A failure to open
                // it is printed and ignored.
                if (SessaoController.pedidoCorrente.getId_cliente() == 1 && SessaoController.parametroEmpresaLogado.getRequer_cliente_em_conta() &&
                        (SessaoController.mesaCorrente.getNome() == null || SessaoController.mesaCorrente.getNome() == "" || SessaoController.mesaCorrente.getNome().isEmpty())) {
                    AssociarClienteController.region = region;
                    try {
                        Modulo.novaJanelaAnchorDecorated(HomeController.this.getClass().getResource("/fxml/AssociarClienteFXML.fxml"), iptProduto.getScene().getWindow());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                clearButtons();
                desabilitarBotoesSelecaoProduto();
                removeLabels();
            }
            if (SessaoController.garconCorrente != null) {
                if (SessaoController.garconCorrente.getSexo() != null) {
                    if (SessaoController.garconCorrente.getSexo().equals("F")) {
                        btnGarcon.getStyleClass().add("garconete");
                        btnGarcon.getStyleClass().remove("garcon-2");
                    } else {
                        btnGarcon.getStyleClass().remove("garconete");
                        btnGarcon.getStyleClass().add("garcon-2");
                    }
                }
                btnGarcon.setText(SessaoController.garconCorrente.getNome().length() > 10 ? SessaoController.garconCorrente.getNome().substring(0, 10) : SessaoController.garconCorrente.getNome());
            } else {
                btnGarcon.setText(SessaoController.garconCorrente.getNome().length() > 10 ? SessaoController.garconCorrente.getNome().substring(0, 10) : SessaoController.garconCorrente.getNome());
            }

            if (SessaoController.pedidoCorrente != null) {

                // Receiving is disabled whenever the order total is zero or negative.
                if (SessaoController.pedidoCorrente.getTotal_pedido().doubleValue() <= 0d) {
                    btnReceber.setDisable(true);
                } else {
                    btnReceber.setDisable(false);
                }
                // Both amounts are truncated to two decimals before comparing. For example, a
                // total of 50.009 and 50.00 received both become 50.00, so the order counts as
                // paid.
                BigDecimal totalPedido = SessaoController.pedidoCorrente.getTotal_pedido().setScale(2, RoundingMode.DOWN);
                BigDecimal valorRecebido = SessaoController.pedidoCorrente.getValor_recebido().setScale(2, RoundingMode.DOWN);

                // Pedido já quitado: finaliza automaticamente e libera a mesa
                if (totalPedido.doubleValue() > 0d && totalPedido.doubleValue() <= valorRecebido.doubleValue()) {

                    // This snapshot is built before the status and closing date change below, so
                    // it logs the values as they were loaded.
                    StringBuilder sb = new StringBuilder();
                    sb.append("Pedido finalizado automaticamente...");
                    sb.append("\nConta: ").append(SessaoController.mesaCorrente.getNumero_mesa());
                    sb.append("\nPedido: ").append(SessaoController.pedidoCorrente.getId_pedido());

                    sb.append("\nTotal Pedido: ").append(totalPedido);
                    sb.append("\nTotal Recebido: ").append(valorRecebido);
                    sb.append("\nSituação: ").append(SessaoController.pedidoCorrente.getSitucao());
                    sb.append("\nData Fechamento: ").append(Util.getDataHora(SessaoController.pedidoCorrente.getDt_fechamento()));
                    LogUtils.error(sb.toString());

                    MetreMessage.dialogAlert("Este pedido já foi recebido!", region, iptProduto.getScene().getWindow());

                    SessaoController.pedidoCorrente.setDt_fechamento(new Date());
                    SessaoController.pedidoCorrente.setSitucao(PedidoStatus.Finalizado.getStatus());

                    // The table is released: no current order, "Livre", and a zero total. It is
                    // saved together with the finished order.
                    SessaoController.mesaCorrente.setPedido_corrente(null);
                    SessaoController.mesaCorrente.setSituacao("Livre");
                    SessaoController.mesaCorrente.setValor_total(BigDecimal.ZERO);

                    SessaoController.defaultDao.pedidoService.mergenoreturn(SessaoController.pedidoCorrente);
                    SessaoController.defaultDao.mesaService.mergenoreturn(SessaoController.mesaCorrente);

                    // The session references are cleared only after both merges, and then the
                    // screen moves to the tables view.
                    SessaoController.mesaCorrente = null;
                    SessaoController.pedidoCorrente = null;
                    Modulo.toMesa2();
                }
            }
        } catch (Exception e) {
            clearButtons();
            LogUtils.error(e);
        }
    }

    public void validarTotalNaMesaEPedido() {
        // The table total must equal the order's outstanding amount, compared after truncating to
        // two decimals. For example, a total of 80.00 with 30.00 received means the table holds
        // 50.00. The update writes the untruncated difference.
        if (SessaoController.pedidoCorrente.getTotal_pedido().subtract(SessaoController.pedidoCorrente.getValor_recebido()).setScale(2, RoundingMode.DOWN).doubleValue() != SessaoController.mesaCorrente.getValor_total().setScale(2, RoundingMode.DOWN).doubleValue()) {
            SessaoController.defaultDao.mesaService.CustomMerge("update mesa set valor_total = " + (SessaoController.pedidoCorrente.getTotal_pedido().subtract(SessaoController.pedidoCorrente.getValor_recebido())) + " where id_mesa = " + SessaoController.mesaCorrente.getId_mesa());
        }
    }

    /**
     * With a fiscal printer attached, the account is closed only when FiscalUtil.validaECFLivre
     * returns true. Otherwise nothing happens.
     */
    private void fechaContaReabrirConta() {
        if (SessaoController.pedidoCorrente.getSitucao().equals("Recebendo")) {
            reabrirConta();
        } else {
            if (SessaoController.ecf == null) {
                fecharContaComanda();
            } else {
                if (FiscalUtil.validaECFLivre()) {
                    fecharContaComanda();
                }
            }
        }
    }

    private void reabrirConta() {
        // When the company allows only the cashier to reopen accounts, any terminal whose type is
        // not CAIXA gets an alert and stops here.
        if (SessaoController.parametroEmpresaLogado.getSomente_caixa_reabrir_conta() && !SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
            MetreMessage.dialogAlert("Vá até o caixa para reabrir a conta!", region, iptProduto.getScene().getWindow());
            return;
        }

        reabrirContaFuncao();
    }

    /**
     * When redirecting after closing is on, reopening goes back to the tables view. Otherwise the
     * screen stays, and the current order is reloaded from the table returned by reabrirMesa. With
     * a fiscal printer, the same steps run only if FiscalUtil.validaECFLivre returns true.
     */
    private void reabrirContaFuncao() {
        if (SessaoController.ecf == null) {
            if (SessaoController.parametroLogado.getRedirecionaMesasAposFechamento()) {
                SessaoController.defaultDao.mesaDao.reabrirMesa(SessaoController.mesaCorrente);
                SessaoController.mesaCorrente.setSituacao("Aberta");
                Modulo.toMesa2();
            } else {
                Mesa mesa = SessaoController.defaultDao.mesaDao.reabrirMesa(SessaoController.mesaCorrente);
                SessaoController.mesaCorrente.setSituacao("Aberta");

                SessaoController.pedidoCorrente = SessaoController.defaultDao.mesaDao.retornaPedidoDaMesa(mesa.getPedido_corrente());

                habilitarBotoesSelecaoProduto();
                lblPreFechamento.setText("Pré Fechamento");
            }
        } else {
            if (FiscalUtil.validaECFLivre()) {
                if (SessaoController.parametroLogado.getRedirecionaMesasAposFechamento()) {
                    SessaoController.defaultDao.mesaDao.reabrirMesa(SessaoController.mesaCorrente);
                    SessaoController.mesaCorrente.setSituacao("Aberta");
                    Modulo.toMesa2();
                } else {
                    Mesa mesa = SessaoController.defaultDao.mesaDao.reabrirMesa(SessaoController.mesaCorrente);
                    SessaoController.mesaCorrente.setSituacao("Aberta");

                    SessaoController.pedidoCorrente = SessaoController.defaultDao.mesaDao.retornaPedidoDaMesa(mesa.getPedido_corrente());

                    habilitarBotoesSelecaoProduto();
                    lblPreFechamento.setText("Pré Fechamento");
                }
            }
        }
    }

    /**
     * This also empties itensData, so the item list is blank after clearing.
     */
    public void clearButtons() {
        itensData.clear();

        bntRegistrar.setDisable(true);
        btnCancelar.setDisable(true);
        btnBuscarProduto.setDisable(true);
        btnPessoa.setDisable(true);
        btnAddPessoa.setDisable(true);
        btnDiminuirPessoa.setDisable(true);
        idGridSubgrupos.setDisable(true);
        btnPizzaria.setDisable(true);
        btnCombo.setDisable(true);
        btnMesa.setText("Mesa/Conta");

        desabilitarBotoesSelecaoProduto();
        validaGridProdutos();
        validaGridGrupoAtendimento();
    }

}
