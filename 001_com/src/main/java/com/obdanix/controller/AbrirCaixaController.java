/*
 * Reads the opening change amount and the shift, builds an open cash register for the logged
 * company, user and terminal, and saves it through the cash DAO. The shift list is filled from
 * existing shifts but can also be typed, and Confirm stays disabled until the shift text is
 * non-empty. After saving, the new register becomes the session's current one, the user's current
 * register id follows it, and the conference screen is refreshed if one is set.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * Abertura do caixa: valor de troco inicial e turno. Grava o caixa 'F' deste terminal com o item
 * "Abertura de Caixa" (lido por CaixaDao.trocoCaixa) e o torna o caixa corrente do usuário.
 */
public class AbrirCaixaController implements Initializable {

    /**
     * When not null, it is refreshed after a register is saved so that it shows the new one.
     */
    public static CaixaConferidoController caixaConferidoController;

    @FXML
    private TextField iptValor;
    @FXML
    private ComboBox<String> cbPeriodo;
    @FXML
    private JFXButton btnConfirmar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        MaskFieldUtil.monetaryField(iptValor);
        cbPeriodo.setItems(FXCollections.observableArrayList(SessaoController.defaultDao.caixaDao.listarTurnos()));
        // os turnos vêm dos caixas já abertos; o primeiro turno é digitado
        cbPeriodo.setEditable(true);
        btnConfirmar.disableProperty().bind(Bindings.isEmpty(cbPeriodo.getEditor().textProperty()));
        // Focus is requested after the window is shown, when the field can take it.
        Platform.runLater(iptValor::requestFocus);
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // A blank amount counts as zero, so the register then opens with no change item.
        BigDecimal troco = iptValor.getText().isEmpty() ? BigDecimal.ZERO : OUtils.moneyToBigDecimal(iptValor.getText());
        Date agora = new Date();
        // Totals start at zero; the opening amount is kept separately in troco_abertura.
        Caixa caixa = new Caixa(SessaoController.empresaLogada.getId_empresa(), agora, null, BigDecimal.ZERO, BigDecimal.ZERO,
                SessaoController.usuarioCorrente.getId_usuario(), BigDecimal.ZERO, "F");
        caixa.setSituacao("Aberto");
        caixa.setTerminal(SessaoController.parametroLogado.getTerminal());
        // The opening time is formatted from the same instant as the opening date, e.g. 14:05:09.
        caixa.setHora_abertura(new SimpleDateFormat("HH:mm:ss").format(agora));
        caixa.setPeriodo(cbPeriodo.getEditor().getText());
        caixa.setTroco_abertura(troco);
        // Only a positive amount adds an item, a cash credit ("C") in the money payment form; zero
        // or negative change leaves the item list empty.
        if (troco.signum() > 0) {
            Caixa_item abertura = new Caixa_item(null, "Abertura de Caixa", troco, "C", agora);
            abertura.setHora(agora);
            abertura.setTipo("Abertura");
            abertura.setId_forma_quitacao(SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao());
            abertura.setForma_quitacao(SessaoController.formaQuitacaoDinheiro.getDescricao());
            caixa.getCaixaItemList().add(abertura);
        }
        // InserirCaixa leva para o novo caixa os itens do caixa corrente: só os de um caixa ainda aguardando abertura
        if (SessaoController.caixaCorrente == null || !"Aguardando Abertura".equals(SessaoController.caixaCorrente.getSituacao())) {
            SessaoController.caixaCorrente = new Caixa();
        }
        // The returned register, with its id, replaces the session one, so the user record below
        // points at the saved row.
        SessaoController.caixaCorrente = SessaoController.defaultDao.caixaDao.InserirCaixa(caixa);
        SessaoController.usuarioCorrente.setCaixa_corrente(SessaoController.caixaCorrente.getId_caixa());
        if (caixaConferidoController != null) {
            caixaConferidoController.refresh();
        }
        Modulo.fecharJanela(btnConfirmar.getScene());
    }

    @FXML
    private void cancelar(ActionEvent event) {
        // Closes without creating a register or changing the session's current one.
        Modulo.fecharJanela(btnConfirmar.getScene());
    }
}
