/*
 * Records a change-fund movement against the session's current caixa: the operator types an amount
 * and picks entry or withdrawal. Confirmation inserts one caixa_item, then asks caixaDao to
 * recompute the caixa totals, closes the window and refreshes the calling
 * CaixaConferidoController. The on-screen keypad is loaded into the teclado pane after
 * initialization, once the scene exists. The static caixaConferidoController must be set before
 * this window loads, because initialize reads its saldoDinheiro.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.app.MainApp;
import com.obdanix.controller.external.TecladoFXMLController;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;

/**
 * Troco: reposição ("C") ou retirada ("D") de dinheiro do fundo de troco do caixa aberto, lançada
 * como caixa_item de tipo "Troco", sem plano de contas (não é receita nem despesa). O fechamento
 * soma as entradas e saídas de troco.
 */
public class TrocoController implements Initializable {

    /**
     * Atribuído por CaixaConferidoController antes de abrir a janela; fornece o saldo em dinheiro
     * e é atualizado ao confirmar.
     */
    public static CaixaConferidoController caixaConferidoController;

    @FXML
    private AnchorPane teclado;
    @FXML
    private TextField iptSaldo;
    @FXML
    private TextField iptValor;
    @FXML
    private TextArea iptObservacao;
    @FXML
    private RadioButton rbEntrada;
    @FXML
    private RadioButton rbSaida;
    @FXML
    private Button btnConfirmar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // This is deferred with runLater because the scene is not yet attached during initialize.
        // cena and abs are assigned before the keypad FXML is loaded.
        Platform.runLater(() -> {
            TecladoFXMLController.cena = btnConfirmar.getScene();
            TecladoFXMLController.abs = teclado;
            try {
                teclado.getChildren().add(FXMLLoader.load(MainApp.class.getResource("/fxml/TecladoFXML.fxml")));
            } catch (IOException ex) {
                Logger.getLogger(TrocoController.class.getName()).log(Level.SEVERE, null, ex);
            }
            iptValor.requestFocus();
        });
        // The group makes entry and withdrawal mutually exclusive, and entry starts selected.
        ToggleGroup tipo = new ToggleGroup();
        rbEntrada.setToggleGroup(tipo);
        rbSaida.setToggleGroup(tipo);
        rbEntrada.setSelected(true);
        iptSaldo.setEditable(false);
        iptSaldo.setText(OUtils.formatToMoney(caixaConferidoController.saldoDinheiro));
        MaskFieldUtil.monetaryField(iptValor);
        // Any non-empty text, such as a zero amount, enables confirm, which is why confirmarTroco
        // checks the value again.
        btnConfirmar.disableProperty().bind(Bindings.equal(iptValor.textProperty(), ""));
    }

    @FXML
    private void fecharJanela(ActionEvent event) {
        Modulo.fecharJanela(iptValor.getScene());
    }

    @FXML
    private void confirmarTroco(ActionEvent event) {
        BigDecimal valor = OUtils.formatarValores(iptValor.getText());
        // A null parse result, or a value of zero or less, stops here with the field selected for
        // retyping.
        if (valor == null || valor.doubleValue() <= 0) {
            Mensagem.mesagemAlerta("Informe um valor acima de zero!", iptValor.getScene().getWindow());
            iptValor.requestFocus();
            iptValor.selectAll();
            return;
        }
        boolean entrada = rbEntrada.isSelected();
        // Only withdrawals are limited by the cash balance. A withdrawal equal to the balance is
        // allowed; one cent more is refused.
        if (!entrada && valor.compareTo(caixaConferidoController.saldoDinheiro) > 0) {
            MetreMessage.dialogAlert("O Caixa não tem saldo de dinheiro suficiente para esta retirada de troco!\n"
                    + "\n SALDO DE DINHEIRO: " + OUtils.formatToMoney(caixaConferidoController.saldoDinheiro),
                    null, iptValor.getScene().getWindow());
            return;
        }
        Caixa_item ci = new Caixa_item();
        ci.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
        // Caixa retroativo lança na data do caixa; a hora é sempre a atual.
        if (SessaoController.parametroEmpresaLogado.getPdv_caixa_retroativo()) {
            ci.setData(SessaoController.caixaCorrente.getDt_caixa());
        } else {
            ci.setData(new Date());
        }
        if (SessaoController.centroCusto != null) {
            ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
        }
        // A blank observation adds nothing; otherwise it is appended after a colon, giving for
        // example "Entrada de troco: moedas".
        String obs = iptObservacao.getText() == null || iptObservacao.getText().trim().isEmpty() ? "" : ": " + iptObservacao.getText().trim();
        ci.setHistorico((entrada ? "Entrada de troco" : "Saída de troco") + obs);
        ci.setValor(valor);
        // C credits and D debits the caixa. The record is always typed Troco, with form Dinheiro.
        ci.setTipo_movimento(entrada ? "C" : "D");
        ci.setHora(new Date());
        ci.setForma_quitacao("Dinheiro");
        ci.setTipo("Troco");
        ci.setId_forma_quitacao(SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao());
        SessaoController.defaultDao.caixaItemService.insert(ci);
        // Totals are recomputed after the insert, so they include the new item before the calling
        // screen is refreshed.
        SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
        Modulo.fecharJanela(iptValor.getScene());
        caixaConferidoController.refresh();
    }
}
