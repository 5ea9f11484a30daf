/*
 * A JavaFX dialog that grants a discount on the order held in the static contaController, either
 * as a money amount (mode "D") or as a percentage (mode "C"), switched by mudarSituacao. Each edit
 * to either field goes through a text listener into calcular, which keeps valorDoDesconto and the
 * preview labels current. confirmarDesconto asks for a manager password above the company's
 * maximum percentage, refuses discounts that would leave nothing to pay, writes an audit row, and
 * saves the order and its table. removerDesconto rebuilds the total without any discount.
 * contaController must be set before the controller is built, because the field initialisers read
 * it.
 */
package com.obdanix.controller.external;

import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.components.Teclado;
import com.obdanix.conexao.Conexao;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.service.PedidoService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class CaixaDescontoController implements Initializable {

    /**
     * Largest money discount allowed without a manager password, set in initialize from the open
     * amount and the company's maximum percentage.
     */
    private BigDecimal valorPermitido;

    // DADOS DA CONTA A SER FINALIZADA
    private final BigDecimal totalProdutos = SessaoController.defaultDao.pedidoItemService.CustomQueryBigdecimal("select sum(total) from pedido_item where id_pedido =" + contaController.pedido.getId_pedido());
    /**
     * These initialisers run when the controller is constructed, so contaController.pedido must
     * already be loaded. Each sum is read once from the order's items.
     */
    private final BigDecimal taxaServico = SessaoController.defaultDao.pedidoItemService.CustomQueryBigdecimal("select sum(taxa_servico_valor) from pedido_item where id_pedido =" + contaController.pedido.getId_pedido());
    /**
     * Amount still open on the order, for example a total of 100 with 40 received gives 60. Both
     * the allowed limit and the preview are based on it.
     */
    private final BigDecimal valorDocumento = contaController.pedido.getTotal_pedido().subtract(contaController.pedido.getValor_recebido());
    private final BigDecimal valordesconto = contaController.pedido.getDesconto();

    /**
     * "D" means money mode and "C" means percentage mode. calcular, confirmarDesconto and
     * mudarSituacao all branch on it.
     */
    private String situacaoCorrente;
    @FXML
    private Button btnCancelar;
    @FXML
    private Button btnConfirmar;
    @FXML
    private TextField iptDescontoDinheiro;
    @FXML
    private TextField iptDescontoPercentual;
    @FXML
    private Text lblTotalDesconto;
    @FXML
    private Text lblTotalPedido;
    @FXML
    private Text lvlNovoValor;
    @FXML
    private GridPane gridDinheiro;
    @FXML
    private GridPane gridPercentual;
    @FXML
    private Button btnSituacao;
    @FXML
    private GridPane gridPrincipal;
    @FXML
    private VBox boxTotal;
    @FXML
    private AnchorPane teclado;
    /**
     * Must be assigned by whoever opens this dialog, before the FXML is loaded.
     */
    public static FechamentoContaController contaController;

    /**
     * Discount in money that confirmarDesconto applies. In percentage mode calcular turns the
     * typed percentage into this money amount.
     */
    private BigDecimal valorDoDesconto;
    @FXML
    private Text lblDescontoPermitido;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        btnConfirmar.setDisable(false);
        situacaoCorrente = "D";
        MaskFieldUtil.monetaryField(iptDescontoDinheiro);
        MaskFieldUtil.monetaryField(iptDescontoPercentual);
        lblTotalPedido.setText(OUtils.formataParaMoeda(valorDocumento));
        teclado.getChildren().add(new Teclado(2, 108, 87.0));
        // The grid is rebuilt with only the money grid in row 1, so the dialog always opens in
        // money mode.
        gridPrincipal.getChildren().clear();
        gridPrincipal.add(btnSituacao, 0, 0);
        gridPrincipal.add(gridDinheiro, 0, 1);
        gridPrincipal.add(boxTotal, 0, 4);

        lblDescontoPermitido.setText(SessaoController.parametroEmpresaLogado.getDesconto_maximo_percentual() + "%");
        // For example, an open amount of 200 with a 10% maximum gives 200 × 10 / 100 = 20.
        valorPermitido = valorDocumento.multiply(SessaoController.parametroEmpresaLogado.getDesconto_maximo_percentual()).divide(new BigDecimal(100), RoundingMode.HALF_UP);

        valorDoDesconto = new BigDecimal(BigInteger.ZERO);

        iptDescontoDinheiro.requestFocus();
        // The request is repeated after the current pulse so that focus holds once the dialog is
        // shown.
        Platform.runLater(() -> {
            iptDescontoDinheiro.requestFocus();
        });
        iptDescontoDinheiro.textProperty().addListener((observable, oldValue, newValue) -> {

            // remove o zero à esquerda, exceto em valores como "0,xx"
            if (!iptDescontoDinheiro.getText().startsWith("0,")) {
                // Only text of three or more characters loses its leading zero: "012" becomes
                // "12", while "05" stays. Setting the text fires this listener again for the
                // shortened value.
                if (iptDescontoDinheiro.getText().startsWith("0")) {
                    if (iptDescontoDinheiro.getText().length() > 2) {
                        iptDescontoDinheiro.setText(iptDescontoDinheiro.getText().substring(1, iptDescontoDinheiro.getText().length()));
                    }
                }
            }

            // Each change, including an empty field, recomputes the discount and the preview
            // labels.
            this.calcular();
        });
        iptDescontoPercentual.textProperty().addListener((observable, oldValue, newValue) -> {
            // Same leading-zero rule as the money field.
            if (!iptDescontoPercentual.getText().startsWith("0,")) {
                if (iptDescontoPercentual.getText().startsWith("0")) {
                    if (iptDescontoPercentual.getText().length() > 2) {
                        iptDescontoPercentual.setText(iptDescontoPercentual.getText().substring(1, iptDescontoPercentual.getText().length()));
                        System.out.println("IPTDESCONTO " + iptDescontoPercentual.getText());
                    }
                }
            }
            this.calcular();
        });

    }

    @FXML
    private void cancelar(ActionEvent event) {

        // Closes without touching the order.
        Modulo.fecharJanela(btnCancelar.getScene());
    }

    @FXML
    private void confirmar(ActionEvent event) {

        confirmarDesconto();

    }

    /**
     * Public so that both Enter handlers and the button share it. A wrong manager password returns
     * focus to the field and saves nothing.
     */
    public void confirmarDesconto() {

        // The percentage text is turned into a number by dropping thousands dots and making the
        // comma a decimal point, so "1.234,5" becomes 1234.5. A value above the maximum, such as
        // 15 against 10, asks for the password.
        if ("C".equals(situacaoCorrente) && !iptDescontoPercentual.getText().trim().isEmpty() && new BigDecimal(iptDescontoPercentual.getText().replace(".", "").replace(",", ".").trim()).doubleValue() > SessaoController.parametroEmpresaLogado.getDesconto_maximo_percentual().doubleValue()) {

            String senha = MetreMessage.dialogPassword("Informe a senha do Gerente:", null);
            // The typed password is encrypted and checked against the set of administrator hashes
            // held by SessaoController.
            if (!SessaoController.senhasAdministradores.contains(CriptoUtils.criptografaSenha(senha))) {

                iptDescontoPercentual.requestFocus();
                iptDescontoPercentual.selectAll();
                return;
            }

        } else if ("D".equals(situacaoCorrente) && OUtils.formataByMoeda(iptDescontoDinheiro.getText()).doubleValue() > valorPermitido.doubleValue()) {
            String senha = MetreMessage.dialogPassword("Informe a senha do Gerente:", null);
            if (!SessaoController.senhasAdministradores.contains(CriptoUtils.criptografaSenha(senha))) {

                iptDescontoDinheiro.requestFocus();
                iptDescontoDinheiro.selectAll();
                return;
            }

        }

        // The order total already has the existing discount taken off, so only the one typed now
        // is subtracted from it. The discount is refused when the total left after it would be
        // covered by what was already received. For example, with a total of 100 and 40 received,
        // any new discount of 60 or more is refused.
        if (contaController.pedido.getTotal_pedido().subtract(valorDoDesconto).doubleValue() <= contaController.pedido.getValor_recebido().doubleValue()) {

            MetreMessage.dialogAlert("Não é possível dar desconto deste valor, porque finalizará o pedido", null, btnConfirmar.getScene().getWindow());
            return;
        }
        // The audit row is written before the order changes and records the user, the time, the
        // machine IP, the host name and the amount granted.
        Auditoria auditoria = new Auditoria();
        auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        auditoria.setData(new Date());
        auditoria.setHora(new Date());
        auditoria.setDescricao("Conceder desconto no pedido " + contaController.pedido.getId_pedido() + " da conta " + contaController.mesaReceber.getNumero_mesa() + " . Valor concedido " + valorDoDesconto + ".");
        auditoria.setAcao("Desconto de Conta.");
        auditoria.setData_corrida(new Date());
        auditoria.setIp(SessaoController.ipMaquina);
        auditoria.setSession_id("Host: " + OUtils.getNamePC());
        SessaoController.defaultDao.auditoriaService.insert(auditoria);
        // The new discount is added to any discount already on the order, so 5 already given plus
        // 10 now gives 15.
        contaController.pedido.setDesconto(contaController.pedido.getDesconto().add(valorDoDesconto));
        // The new total is the order total minus this discount; the table keeps what is still open.
        // For example, with a total of 100, 40 received and a discount of 10: 90 and 50.
        contaController.pedido.setTotal_pedido(contaController.pedido.getTotal_pedido().subtract(valorDoDesconto));

        // The order is saved before the table is worked out again, because the table reads the
        // order back from storage.
        SessaoController.defaultDao.pedidoService.merge(contaController.pedido);
        if (contaController.pedido.getId_mesa() != null) {
            // The order is reloaded through the table's current order id, and the table's value
            // becomes its total minus what was received.
            Pedido ped = PedidoService.getPedido(contaController.mesaReceber.getPedido_corrente());
            contaController.mesaReceber.setValor_total(ped.getTotal_pedido().subtract(ped.getValor_recebido()));
            SessaoController.defaultDao.mesaService.merge(contaController.mesaReceber);
            // envio ao servidor
            if (SessaoController.tipoSistema.equals("Produção") && ped.getNum_pedido() != null && SessaoController.empresaLogada.getDados_seguros()) {
                SqlMap<Pedido> pedidoService = new SqlMap<>(new Pedido(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
                pedidoService.CustomMerge("update pedido  set desconto = " + ped.getDesconto() + ", total_pedido = " + ped.getTotal_pedido() + " where id_pedido = " + ped.getNum_pedido());
                pedidoService.CustomMerge("update mesa  set valor_total = " + ped.getTotal_pedido() + " where numero_mesa = '" + contaController.mesaReceber.getNumero_mesa() + "' and id_empresa = " + SessaoController.empresaLogada.getId_empresa());
            }

        }

        // Refreshes the closing screen before this dialog closes.
        contaController.init();

        Modulo.fecharJanela(btnCancelar.getScene());
    }

    /**
     * Toggles between the two modes. The mode is switched before the old field is cleared, so that
     * clear's listener runs calcular for the new mode. valorDoDesconto is then reset to zero, so
     * no amount carries over from the old mode.
     */
    @FXML
    private void mudarSituacao(ActionEvent event) {

        if (situacaoCorrente.equals("D")) {
            situacaoCorrente = "C";
            iptDescontoDinheiro.setText("");
            btnSituacao.setText("EM PERCENTUAL (%)");
            gridPrincipal.getChildren().clear();
            gridPrincipal.add(btnSituacao, 0, 0);
            gridPrincipal.add(gridPercentual, 0, 1);
            gridPrincipal.add(boxTotal, 0, 4);
            valorDoDesconto = new BigDecimal(BigInteger.ZERO);
            iptDescontoPercentual.requestFocus();
        } else {
            situacaoCorrente = "D";
            btnSituacao.setText("EM DINHEIRO (R$)");
            iptDescontoPercentual.setText("");
            gridPrincipal.getChildren().clear();
            gridPrincipal.add(btnSituacao, 0, 0);
            gridPrincipal.add(gridDinheiro, 0, 1);
            gridPrincipal.add(boxTotal, 0, 4);
            valorDoDesconto = new BigDecimal(BigInteger.ZERO);
            iptDescontoDinheiro.requestFocus();
        }

    }

    /**
     * Money mode takes the typed amount as the discount, so 60 open with 10 typed previews 50.
     * Percentage mode computes the open amount × percentage / 100, cut down to two decimals: 60 at
     * 12,5 gives 7.50, and 33.33 at 10 gives 3.333, which becomes 3.33.
     */
    public void calcular() {

        if (situacaoCorrente.equals("D")) {
            if (iptDescontoDinheiro.getText() != null) {
                valorDoDesconto = OUtils.moneyToBigDecimal(iptDescontoDinheiro.getText());
                lvlNovoValor.setText(OUtils.formataParaMoeda(valorDocumento.subtract(valorDoDesconto)));
                lblTotalDesconto.setText(OUtils.formataParaMoeda(valorDoDesconto));
            }
        } else {
            if (iptDescontoPercentual.getText() != null && !iptDescontoPercentual.getText().isEmpty()) {
                valorDoDesconto = OUtils.moneyToBigDecimal(iptDescontoPercentual.getText());
                BigDecimal calc = valorDocumento.multiply(valorDoDesconto).divide(new BigDecimal(100), 2, BigDecimal.ROUND_DOWN);

                BigDecimal calcular = valorDocumento.subtract(calc);
                lvlNovoValor.setText(OUtils.formataParaMoeda(calcular));
                lblTotalDesconto.setText(OUtils.formataParaMoeda(calc));

                // This leaves valorDoDesconto holding the money discount, the same value as calc,
                // rather than the typed percentage.
                valorDoDesconto = valorDocumento.subtract(calcular);
            }
        }

    }

    /**
     * True only for numeric keypad digits and the comma key.
     */
    private Boolean eventoNumerico(KeyEvent event) {
        return event.getCode() == KeyCode.NUMPAD0 || event.getCode() == KeyCode.NUMPAD1 || event.getCode() == KeyCode.NUMPAD2 || event.getCode() == KeyCode.NUMPAD3 || event.getCode() == KeyCode.NUMPAD4 || event.getCode() == KeyCode.NUMPAD5 || event.getCode() == KeyCode.NUMPAD6 || event.getCode() == KeyCode.NUMPAD7 || event.getCode() == KeyCode.NUMPAD8 || event.getCode() == KeyCode.NUMPAD9 || event.getCode() == KeyCode.COMMA;
    }

    /**
     * Removes every discount by building the total again from its parts: item totals + additions +
     * service fee + delivery fee + couvert. For example 80 + 0 + 8 + 0 + 12 = 100. No password is
     * asked and no audit row is written here.
     */
    @FXML
    private void removerDesconto(ActionEvent event) {
        // Both item sums are read from the database at the moment of the click, not taken from the
        // fields set when the dialog opened.
        BigDecimal totalProdutos = SessaoController.defaultDao.produtoService.CustomQueryBigdecimal("select sum(pi.total) total from pedido_item pi where id_pedido = " + contaController.pedido.getId_pedido());
        BigDecimal recebido = contaController.pedido.getValor_recebido();
        BigDecimal acrescimo = contaController.pedido.getAcrescimo();
        BigDecimal taxaServico = SessaoController.defaultDao.produtoService.CustomQueryBigdecimal("select sum(pi.taxa_servico_valor) total from pedido_item pi where id_pedido = " + contaController.pedido.getId_pedido());
        BigDecimal taxaEntrega = contaController.pedido.getTaxa_entrega();
        BigDecimal couvert = contaController.pedido.getCouvert();

        BigDecimal total = totalProdutos.add(acrescimo).add(taxaServico).add(taxaEntrega).add(couvert);

        contaController.pedido.setDesconto(BigDecimal.ZERO);
        contaController.pedido.setTotal_pedido(total);

        SessaoController.defaultDao.pedidoService.merge(contaController.pedido);

        // The table keeps only what is still open: total minus received.
        contaController.mesaReceber.setValor_total(total.subtract(recebido));
        SessaoController.defaultDao.mesaService.merge(contaController.mesaReceber);

        // The same conditions as in confirmarDesconto decide whether the change is sent on the
        // second connection.
        if (SessaoController.tipoSistema.equals("Produção") && contaController.pedido.getNum_pedido() != null && SessaoController.empresaLogada.getDados_seguros()) {
            SqlMap<Pedido> pedidoService = new SqlMap<>(new Pedido(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            pedidoService.CustomMerge("update pedido  set desconto = " + contaController.pedido.getDesconto() + ", total_pedido = " + contaController.pedido.getTotal_pedido() + " where id_pedido = " + contaController.pedido.getNum_pedido());
            pedidoService.CustomMerge("update mesa  set valor_total = " + contaController.pedido.getTotal_pedido() + " where numero_mesa = '" + contaController.mesaReceber.getNumero_mesa() + "' and id_empresa = " + SessaoController.empresaLogada.getId_empresa());

        }

        contaController.init();
        Modulo.fecharJanela(btnCancelar.getScene());
    }

    @FXML
    private void onEnterRS(KeyEvent event) {
        // Enter confirms only when the money field has text and the confirm button is enabled.
        if (event.getCode() == KeyCode.ENTER && !iptDescontoDinheiro.getText().isEmpty() && btnConfirmar.isDisable() == false) {
            confirmarDesconto();
        }
    }

    @FXML
    private void onEnterPercent(KeyEvent event) {
        // Same rule for the percentage field.
        if (event.getCode() == KeyCode.ENTER && !iptDescontoPercentual.getText().isEmpty() && btnConfirmar.isDisable() == false) {
            confirmarDesconto();
        }
    }

}
