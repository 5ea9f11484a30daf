/*
 * Runs the cash-payment dialog of the bill-closing screen: the cashier types the amount handed
 * over, and the dialog shows the change or the amount still owed against the order's open balance.
 * Before the view is loaded, the caller must set the static fields for the closing controller,
 * order and payment form, because field initialisers read them while the controller is being
 * built. Typing drives calcular, which refreshes the change and remaining fields. Confirming hands
 * the amount and change to the closing controller on a background thread as a complete or partial
 * receipt. Every cancel path clears the closing controller's in-progress flag.
 */
package com.obdanix.controller.recebimento;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Administradora;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Cheque;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Contas_receber;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.app.MainApp;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.controller.external.TecladoFXMLController;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class CaixaRecebimentoController implements Initializable {

    @FXML
    private JFXTextField iptTotal;
    @FXML
    private JFXTextField iptEntregue;
    @FXML
    private JFXTextField iptTroco;
    @FXML
    private AnchorPane teclado;

    /**
     * Shared with the opening screen through static fields, so only one receipt dialog can be set
     * up at a time; the caller assigns these before loading the FXML.
     */
    public static FechamentoContaController fechamentoContaController;
    public static Mesa mesaReceber;
    public static Pedido pedido;
    public static Forma_quitacao f;

    /**
     * The open balance is the order total minus what was already received; this runs during
     * construction, so a null pedido at that point throws and the view fails to load.
     */
    private BigDecimal totalReceber = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());
    private BigDecimal totalRecebido = new BigDecimal(BigInteger.ZERO);

    private BigDecimal troco = new BigDecimal(BigInteger.ZERO);
    /**
     * Starts equal to the full balance, so nothing is counted as paid before the user types.
     */
    private BigDecimal restante = totalReceber;
    private BigDecimal valorRecebido = new BigDecimal(BigInteger.ZERO);
    @FXML
    private JFXButton btnConfirmar;
    @FXML
    private JFXTextField iptRestante;
    @FXML
    private AnchorPane conteudo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initListeners();
        init();
    }

    /**
     * Escape is handled on each direct child of the content pane rather than on the scene, because
     * the scene does not exist yet while initialize runs.
     */
    private void initListeners() {
        for (Node n : conteudo.getChildren()) {
            n.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    if (fechamentoContaController != null) {
                        FechamentoContaController.recebimentoEmAndamento = false;
                    }
                    Modulo.fecharJanela(iptEntregue.getScene());
                }
            });
        }

        // Deferred until the scene exists: the on-screen keyboard reads its target scene and host
        // pane from static fields when its FXML loads, so those must be set before the load call.
        Platform.runLater(() -> {
            TecladoFXMLController.cena = iptTotal.getScene();
            TecladoFXMLController.abs = teclado;
            try {
                teclado.getChildren().add(FXMLLoader.load(MainApp.class.getResource("/fxml/TecladoFXML.fxml")));
            } catch (IOException ex) {
                Logger.getLogger(CaixaRecebimentoController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        // Every edit of the amount, including programmatic setText calls, recomputes change and
        // remaining balance.
        iptEntregue.textProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            calcular((String) newValue);
        });

        // Read-only fields hand the focus back to the amount field
        iptRestante.focusedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if ((boolean) newValue) {
                iptEntregue.requestFocus();
            }
        });
        iptTotal.focusedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if ((boolean) newValue) {
                iptEntregue.requestFocus();
            }
        });
        iptRestante.focusedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if ((boolean) newValue) {
                iptEntregue.requestFocus();
            }
        });
        iptTotal.focusedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if ((boolean) newValue) {
                iptEntregue.requestFocus();
            }
        });

        // The window is only reachable after the dialog is shown, so the close-button handler is
        // attached later; it clears the in-progress flag just as Escape and the buttons do.
        Platform.runLater(() -> {
            Stage stage = (Stage) iptEntregue.getScene().getWindow();
            stage.setOnCloseRequest(event -> {
                System.out.println("REQUERIU O FECHAMENTO");
                if (fechamentoContaController != null) {
                    FechamentoContaController.recebimentoEmAndamento = false;
                }
            });
        });
    }

    /**
     * The amount field is prefilled with the full balance, so pressing Enter straight away records
     * an exact payment. The mask is applied after the text is set. Reading mesaReceber from the
     * closing controller requires that controller to be non-null.
     */
    public void init() {
        iptEntregue.setText(OUtils.formataParaMoeda(totalReceber));
        iptEntregue.requestFocus();
        iptEntregue.selectAll();

        MaskFieldUtil.monetaryField(iptEntregue);

        iptTotal.setText(OUtils.formataParaMoeda(totalReceber));
        iptTroco.setText(OUtils.formataParaMoeda(troco));
        mesaReceber = fechamentoContaController.mesaReceber;
    }

    /**
     * Converts Brazilian currency text into a number. For example, "R$ 1.234,50" loses the
     * thousands dot, the comma becomes a decimal point, and the symbol is stripped, leaving
     * 1234.50. Against a balance of 1000.00, that amount shows change of 234.50 and a remaining
     * balance of 0,00. An empty string does nothing.
     */
    private void calcular(String newValue) {
        if (newValue.length() > 0) {
            try {
                if (newValue.isEmpty()) {
                    newValue = "0.00";
                }
                String calc = newValue.replace(".", "");
                calc = calc.replace(",", ".").replace("R$", "").trim();
                BigDecimal valorDigitado = new BigDecimal(calc);
                // compareTo returns only -1, 0 or 1, so this branch covers amounts equal to or
                // above the balance.
                int saida = valorDigitado.compareTo(totalReceber);
                if (saida == 1 || saida == 0) {
                    troco = valorDigitado.subtract(totalReceber, MathContext.DECIMAL128);
                    iptTroco.setText(OUtils.formataParaMoeda(troco));
                    iptRestante.setText(OUtils.formataParaMoeda(new BigDecimal(BigInteger.ZERO)));
                    totalRecebido = totalRecebido.subtract(troco);
                } else {
                    // For an underpayment, such as 400.00 against 1000.00, the remaining field
                    // shows 600.00 and the change field shows zero.
                    restante = totalReceber.subtract(valorDigitado);
                    totalRecebido = totalRecebido.subtract(valorDigitado);
                    iptRestante.setText(OUtils.formataParaMoeda(restante));
                    iptTroco.setText(OUtils.formataParaMoeda(new BigDecimal(BigInteger.ZERO)));
                }

            } catch (Exception e) {
                LogUtils.error(e);
            }
            valorRecebido = new BigDecimal(newValue.replace("R$ ", "").replace(".", "").replace(",", ".").replace(" ", "").trim());
        }
    }

    /**
     * Closes without recording anything. The flag is cleared first so the closing screen will
     * accept a new receipt.
     */
    @FXML
    private void cancelar(ActionEvent event) {
        if (fechamentoContaController != null) {
            FechamentoContaController.recebimentoEmAndamento = false;
        }
        Modulo.fecharJanela(iptEntregue.getScene());
    }

    @FXML
    private void confirmar(ActionEvent event) throws IOException {
        // A receipt can only be recorded against an open cash register session.
        if (SessaoController.caixaCorrente.getId_caixa() != null) {
            try {
                BigDecimal valEntregue = OUtils.moneyToBigDecimal(iptEntregue.getText());

                // precision counts all significant digits, so an amount with more than nine digits
                // in total is rejected before any work starts.
                if (valEntregue.precision() > 9) {
                    Mensagem.mensagemAlerta("Informe um valor válido!");
                    return;
                }
                BigDecimal valtroco = OUtils.moneyToBigDecimal(iptTroco.getText());
                // The receipt runs off the FX thread. The dialog is closed and the closing
                // screen's loading overlay is shown on the FX thread, while the database work
                // continues in the background.
                fechamentoContaController.threadLoading = new Thread(() -> {
                    Platform.runLater(() -> {
                        Modulo.fecharJanela(iptEntregue.getScene());
                        fechamentoContaController.lblThread.setText("Recebendo Valores");
                        fechamentoContaController.anchorThread.setVisible(true);
                    });
                    try {
                        if (valEntregue.doubleValue() > 0) {
                            // An amount at or above the balance records a "Completo" receipt and
                            // then finalises the order. A smaller positive amount records a
                            // "Parcial" receipt and leaves the order open. A payment of 0.00 or
                            // less takes neither path.
                            if (valEntregue.doubleValue() >= totalReceber.doubleValue()) {
                                fechamentoContaController.Receber(mesaReceber, pedido, f, valEntregue, valtroco, null, null, SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente()),
                                        new Bandeira(), new Administradora(), new Cheque(), new Administradora_tipo(), new Contas_receber(), new Adiantamento(), "Completo", null);
                                fechamentoContaController.finalizarPedido();
                            } else {
                                //recebimento parcial
                                fechamentoContaController.Receber(mesaReceber, pedido, f, valEntregue, valtroco, null, null, SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente()),
                                        new Bandeira(), new Administradora(), new Cheque(), new Administradora_tipo(), new Contas_receber(), new Adiantamento(), "Parcial", null);
                            }

                        } else {
                            // Nothing is recorded for a zero or negative amount, so the
                            // in-progress flag is released here.
                            FechamentoContaController.recebimentoEmAndamento = false;
                            Mensagem.mesagemAlerta("Informe um valor acima de zero!", conteudo.getScene().getWindow());
                        }
                        Platform.runLater(() -> {
                            fechamentoContaController.anchorThread.setVisible(false);
                        });

                    } catch (Exception e) {
                        LogUtils.error(e);
                        FechamentoContaController.recebimentoEmAndamento = false;
                        Platform.runLater(() -> {
                            fechamentoContaController.anchorThread.setVisible(false);
                        });
                    } finally {
                        // The overlay is hidden again in finally, so it disappears whichever
                        // branch ran or failed.
                        Platform.runLater(() -> {
                            fechamentoContaController.anchorThread.setVisible(false);
                        });
                    }

                });
                fechamentoContaController.threadLoading.setName("Recebimetno em Dinheiro");
                // As a daemon, this thread does not keep the application alive if the main window
                // closes mid-receipt.
                fechamentoContaController.threadLoading.setDaemon(true);
                fechamentoContaController.threadLoading.start();

            } catch (NumberFormatException e) {
                Mensagem.mesagemAlerta("Ocorreu um erro ao tentar converter a moeda.\n"
                        + "Verifique o formato!", conteudo.getScene().getWindow());

            }

        } else {
            Mensagem.mesagemErroNoPalco("Você não tem caixa aberto!", iptEntregue.getScene());
        }

    }

    @FXML
    private void limpar(ActionEvent event) {
        // Passing "0.00" becomes "000" after the dot is stripped, so the value is zero: the
        // remaining field resets to the full balance and the change to zero. Clearing the text
        // afterwards triggers calcular with an empty string, which changes nothing.
        calcular("0.00");
        iptEntregue.setText("");
    }

    @FXML
    private void confirmaRecebimentoEnter(KeyEvent event) throws IOException {
        // Enter only acts while the confirm button is enabled, and it asks for confirmation
        // showing the typed amount first. If the user declines, focus returns to the amount field
        // with its text selected, ready to be retyped.
        if (event.getCode() == KeyCode.ENTER && !btnConfirmar.isDisable()) {
            if (MetreMessage.dialogConfirm("Atenção", "Confirma o recebimento no valor de " + iptEntregue.getText() + "?",
                    null, iptEntregue.getScene().getWindow())) {
                confirmar(new ActionEvent());
            } else {
                iptEntregue.requestFocus();
                iptEntregue.selectAll();
            }

        }
    }

    @FXML
    private void sairRecebimento(ActionEvent event) {
        if (fechamentoContaController != null) {
            FechamentoContaController.recebimentoEmAndamento = false;
        }
        Modulo.fecharJanela(iptEntregue.getScene());

    }

}
