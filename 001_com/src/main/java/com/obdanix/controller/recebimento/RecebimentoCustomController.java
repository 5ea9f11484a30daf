/*
 * Asks for the amount to receive in one payment form for a table's order, caps it at the order's
 * open balance, and records it through the closing-account controller. Callers must set the static
 * order, table, form and parent controller before the view is loaded, because the open balance is
 * computed when the controller instance is created. initialize masks the field as money, prefills
 * the full balance, enforces the cap as the user types and loads an on-screen keypad. receber
 * checks the amount again, closes the window and runs the receipt on a daemon thread, marking it
 * Completo and finishing the order only when the full balance is paid.
 */
package com.obdanix.controller.recebimento;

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
import com.obdanix.controller.PedidoBalcaoController;
import com.obdanix.controller.SessaoController;
import com.obdanix.controller.external.TecladoFXMLController;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class RecebimentoCustomController implements Initializable {

    /**
     * Static hand-off from the caller; nothing here resets them, so the caller's values stay until
     * they are set again.
     */
    public static Mesa mesaReceber;
    public static Pedido pedido;
    public static Forma_quitacao f;
    public static FechamentoContaController fechamentoContaController;
    // Amount still open on the order
    BigDecimal totalReceber = pedido.getTotal_pedido()
            .subtract(pedido.getValor_recebido());
    @FXML
    private Button btnConfirmar;

    @FXML
    private Label lblForma;

    @FXML
    private TextField iptValor;

    @FXML
    private AnchorPane conteudo;

    @FXML
    private AnchorPane teclado;

    public void initialize(URL url, ResourceBundle rb) {
        MaskFieldUtil.monetaryField(iptValor);
        // Prefills the whole open balance, so confirming without typing settles the order.
        iptValor.setText(OUtils.formataParaMoeda(totalReceber));
        lblForma.setText(f.getDescricao());
        // Confirm is disabled only while the field is empty; a zero or partial value still enables
        // it.
        btnConfirmar.disableProperty().bind(Bindings.isEmpty(iptValor.textProperty()));
        iptValor.textProperty().addListener((ObservableValue<? extends String> observable,
                String oldValue, String newValue) -> {
            if (newValue != null) {
                BigDecimal valorDigitado = OUtils.moneyToBigDecimal(iptValor);
                // The cap is checked only once the text is longer than three characters; a value
                // above the balance raises an alert, then the field is cleared and refocused.
                if (newValue.length() > 3) {
                    if (valorDigitado.doubleValue() > totalReceber.doubleValue()) {
                        MetreMessage.dialogAlert("Você não pode receber um valor maior do que a conta!", null, iptValor.getScene().getWindow());
                        iptValor.setText("");
                        iptValor.requestFocus();
                    }
                }
            }
        });
        System.out.println(iptValor.getText());
        // Runs after initialize so the scene exists; the keypad controller receives this scene and
        // the target pane through static fields before its FXML is loaded into that pane.
        Platform.runLater(() -> {
            try {
                TecladoFXMLController.cena = iptValor.getScene();
                TecladoFXMLController.abs = teclado;
                teclado.getChildren().add(FXMLLoader.load(MainApp.class.getResource("/fxml/TecladoFXML.fxml")));
            } catch (IOException ex) {
                Logger.getLogger(PedidoBalcaoController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        // Closing by the window frame releases the parent's in-progress receipt flag, as sair
        // does.
        Platform.runLater(() -> {
            Stage s = (Stage) iptValor.getScene().getWindow();
            s.setOnCloseRequest(evento -> {
                if (fechamentoContaController != null) {
                    FechamentoContaController.recebimentoEmAndamento = false;
                }
            });
        });
        // Focus and select-all wait until the window is shown, so the first typed key replaces the
        // prefilled balance.
        Platform.runLater(iptValor::requestFocus);
        Platform.runLater(iptValor::selectAll);

    }

    @FXML
    private void confirmar(ActionEvent event) {
        receber();
    }

    public void receber() {
        // Repeats the cap check because the listener skips texts of three characters or fewer; an
        // amount over the balance aborts here with the field cleared.
        if (OUtils.moneyToBigDecimal(iptValor.getText()).doubleValue() > totalReceber.doubleValue()) {
            Mensagem.mesagemAlerta("O Valor máximo à receber é "
                    + OUtils.formatToMoney(totalReceber)
                    + ".\nVocê Informou "
                    + iptValor.getText()
                    + ", informe o valor correto!", iptValor.getScene().getWindow());
            iptValor.setText("");
            iptValor.requestFocus();
            return;
        }
        // Closes this window first; the worker still reads the amount from iptValor afterward.
        Modulo.fecharJanela(iptValor.getScene());
        // Given the cap above, this branch is taken only when the amount equals the balance; a
        // full payment is Completo and finishes the order, and anything less goes to the Parcial
        // branch.
        if (OUtils.moneyToBigDecimal(iptValor.getText()).doubleValue() >= totalReceber.doubleValue()) {
            fechamentoContaController.threadLoading = new Thread(() -> {
                Platform.runLater(() -> {
                    // This runs on the FX thread after the window has already been closed, and it
                    // shows the parent's loading overlay.
                    Modulo.fecharJanela(btnConfirmar.getScene());
                    fechamentoContaController.lblThread.setText("Recebendo Valores");
                    fechamentoContaController.anchorThread.setVisible(true);
                });
                try {
                    // The payer is loaded by the order's client id through the shared DAO; card,
                    // cheque, receivable and advance data are passed empty, with a zero second
                    // amount.
                    fechamentoContaController.Receber(mesaReceber, pedido, f,
                            OUtils.moneyToBigDecimal(iptValor.getText()),
                            BigDecimal.ZERO, null, null, SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente()),
                            new Bandeira(), new Administradora(), new Cheque(),
                            new Administradora_tipo(), new Contas_receber(), new Adiantamento(),
                            "Completo", null);
                    // Only the full-balance branch finalizes the order.
                    fechamentoContaController.finalizarPedido();
                    Platform.runLater(() -> fechamentoContaController.anchorThread.setVisible(false));
                } catch (Exception e) {
                    e.printStackTrace();
                    Platform.runLater(() -> {
                        fechamentoContaController.anchorThread.setVisible(false);
                        Mensagem.mesagemAlerta("Falha ao registrar o recebimento: " + e.getMessage(),
                                fechamentoContaController.anchorThread.getScene().getWindow());
                    });
                } finally {
                    // Hides the overlay on every outcome; the success and catch paths also queue
                    // the same hide.
                    Platform.runLater(() -> {
                        fechamentoContaController.anchorThread.setVisible(false);
                    });
                }
            });
            fechamentoContaController.threadLoading.setDaemon(true);
            fechamentoContaController.threadLoading.start();
        } else {
            // Partial branch: records the same receipt with type Parcial and leaves the order open
            // for further payments.
            fechamentoContaController.threadLoading = new Thread(() -> {
                Platform.runLater(() -> {
                    Modulo.fecharJanela(btnConfirmar.getScene());
                    fechamentoContaController.lblThread.setText("Recebendo Valores");
                    fechamentoContaController.anchorThread.setVisible(true);
                });
                try {
                    fechamentoContaController.Receber(mesaReceber, pedido, f,
                            OUtils.moneyToBigDecimal(iptValor.getText()),
                            BigDecimal.ZERO, null, null, SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente()),
                            new Bandeira(), new Administradora(), new Cheque(),
                            new Administradora_tipo(), new Contas_receber(), new Adiantamento(),
                            "Parcial", null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Platform.runLater(() -> {
                        fechamentoContaController.anchorThread.setVisible(false);
                        Mensagem.mesagemAlerta("Falha ao registrar o recebimento: " + e.getMessage(),
                                fechamentoContaController.anchorThread.getScene().getWindow());
                    });
                } finally {
                    Platform.runLater(() -> fechamentoContaController.anchorThread.setVisible(false));
                }
            });
            fechamentoContaController.threadLoading.setDaemon(true);
            fechamentoContaController.threadLoading.start();
        }

    }

    @FXML
    private void sair(ActionEvent event) {
        if (fechamentoContaController != null) {
            FechamentoContaController.recebimentoEmAndamento = false;
        }
        Modulo.fecharJanela(iptValor.getScene());
    }

    public void concateNaValor(String value) {
        // Appends a keypad digit to the field; the text listener then applies the cap again.
        iptValor.setText(iptValor.getText() + value);
    }

    private void digita7(ActionEvent event) {
        concateNaValor("7");
    }

    private void digita8(ActionEvent event) {
        concateNaValor("8");
    }

    private void digita10(ActionEvent event) {
        concateNaValor("9");
    }

    private void digita4(ActionEvent event) {
        concateNaValor("4");
    }

    private void digita5(ActionEvent event) {
        concateNaValor("5");
    }

    private void digita6(ActionEvent event) {
        concateNaValor("6");
    }

    private void digita1(ActionEvent event) {
        concateNaValor("1");
    }

    private void digita2(ActionEvent event) {
        concateNaValor("2");
    }

    private void digita3(ActionEvent event) {
        concateNaValor("3");
    }

    private void digita0(ActionEvent event) {
        concateNaValor("0");
    }

    private void digitaDel(ActionEvent event) {
        // Removes the last character if there is one and moves the caret to the end so further
        // keys append.
        if (iptValor.getText().length() > 0) {
            iptValor.setText(iptValor.getText().substring(0, iptValor.getText().length() - 1));
            iptValor.positionCaret(iptValor.getText().length());
        }
    }

    @FXML
    private void onEnter(KeyEvent event) {
        // Enter with a non-empty field asks for confirmation before calling receber; declining
        // leaves the window open.
        if (event.getCode() == KeyCode.ENTER && !iptValor.getText().isEmpty()) {
            if (MetreMessage.dialogConfirm("Atenção", "Confirma o recebeimento? ", null, iptValor.getScene().getWindow())) {
                receber();
            }
        }
    }

}
