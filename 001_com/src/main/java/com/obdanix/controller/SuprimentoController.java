/*
 * Records a cash supply, meaning money put into the open till, from a value and a required note,
 * then issues a receipt and closes the window. initialize sets up the on-screen keypad, the
 * monetary mask and the enabling of Confirm. confirmarSuprimento checks the value, builds a
 * Caixa_item from the session state in SessaoController and passes it to the cash DAO. It then
 * prints on the fiscal printer or on the default printer. Both success paths close the window and
 * refresh the static caixaConferidoController, which must be set before this screen opens.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.app.MainApp;
import com.obdanix.controller.external.TecladoFXMLController;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.rallato.services.interfaces.Impressoes;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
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
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

/**
 * Suprimento: entrada de dinheiro no caixa aberto (crédito "C" de tipo "Suprimento" no plano de
 * suprimento da empresa), com comprovante na impressora padrão.
 */
public class SuprimentoController implements Initializable {

    /**
     * Atribuído por CaixaConferidoController antes de abrir a janela; é atualizado ao confirmar.
     */
    public static CaixaConferidoController caixaConferidoController;

    @FXML
    private AnchorPane teclado;
    @FXML
    private TextField iptValor;
    @FXML
    private TextArea iptObservacao;
    @FXML
    private Button btnConfirmar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // This is deferred because the scene is not yet attached while FXML initialize runs. The
        // keypad controller gets the scene and its host pane before the keypad FXML is loaded.
        Platform.runLater(() -> {
            TecladoFXMLController.cena = btnConfirmar.getScene();
            TecladoFXMLController.abs = teclado;
            try {
                teclado.getChildren().add(FXMLLoader.load(MainApp.class.getResource("/fxml/TecladoFXML.fxml")));
            } catch (IOException ex) {
                Logger.getLogger(SuprimentoController.class.getName()).log(Level.SEVERE, null, ex);
            }
            iptValor.requestFocus();
        });
        MaskFieldUtil.monetaryField(iptValor);
        // Confirm stays disabled while either field holds empty text, so the handler never runs
        // without a note.
        btnConfirmar.disableProperty().bind(Bindings.equal(iptValor.textProperty(), "").or(Bindings.equal(iptObservacao.textProperty(), "")));
    }

    @FXML
    private void fecharJanela(ActionEvent event) {
        Modulo.fecharJanela(iptValor.getScene());
    }

    @FXML
    private void confirmarSuprimento(ActionEvent event) {
        BigDecimal valor = OUtils.formatarValores(iptValor.getText());
        // A null parse or any value of zero or below is refused, for example 0. Focus returns to
        // the value field with its text selected so it can be retyped.
        if (valor == null || valor.doubleValue() <= 0) {
            Mensagem.mesagemAlerta("Informe um valor acima de zero!", iptValor.getScene().getWindow());
            iptValor.requestFocus();
            iptValor.selectAll();
            return;
        }
        Caixa_item ci = new Caixa_item();
        // The account comes from the company parameters, so every supply posts to the one
        // configured plan account.
        ci.setId_plano_contas(SessaoController.parametroEmpresaLogado.getId_plano_contas_suprimento());
        // Caixa retroativo lança na data do caixa; a hora é sempre a atual.
        if (SessaoController.parametroEmpresaLogado.getPdv_caixa_retroativo()) {
            ci.setData(SessaoController.caixaCorrente.getDt_caixa());
        } else {
            ci.setData(new Date());
        }
        // The cost centre is optional and stays unset when the session has none.
        if (SessaoController.centroCusto != null) {
            ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
        }
        ci.setHistorico("Suprimento: " + iptObservacao.getText());
        ci.setValor(valor);
        ci.setHora(new Date());
        ci.setForma_quitacao("Dinheiro");
        ci.setTipo("Suprimento");
        ci.setId_forma_quitacao(SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao());
        // The entry goes to the DAO before any printing is tried, and nothing after this point
        // reverses it.
        SessaoController.defaultDao.caixaDao.suprimento(valor, SessaoController.caixaCorrente, ci);
        // When a fiscal printer is present, the report parameters and the user lookup are skipped.
        if (SessaoController.ecf != null) {
            // Com ECF o comprovante é o suprimento na impressora fiscal, como o pagamento e o vale.
            FiscalUtil.suprimento(valor, iptObservacao.getText());
            Modulo.fecharJanela(iptValor.getScene());
            caixaConferidoController.refresh();
            return;
        }

        Map parametros = new HashMap();
        // Looks up the operator by id to fill the receipt's responsavel field.
        parametros.put("responsavel", SessaoController.defaultDao.usuarioService.getByID(SessaoController.usuarioCorrente.getId_usuario(), new Usuario()).getUsuario());
        parametros.put("valor", OUtils.formataParaMoeda(valor));
        parametros.put("observacao", iptObservacao.getText());
        parametros.put("empresa", SessaoController.empresaLogada.getNome_fantasia());
        try {
            // Printer type "1" gets its receipt from ComprovantesFactory for the named printer.
            // Any other type prints the IMPRESSAO_SUPRIMENTO report, whose path is that report's
            // path followed by the PREFIX path.
            if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                ComprovantesFactory.comprovanteSangriaSuprimento(valor,
                        SessaoController.impressoraPadrao.getImpressora(), "SUPRIMENTO", iptObservacao.getText());
            } else {
                RelatorioUtil.imprimir(parametros, new ArrayList<>(), Impressoes.IMPRESSAO_SUPRIMENTO.getPath() + Impressoes.PREFIX.getPath());
            }
        } catch (NullPointerException e) {
            Mensagem.mesagemAlerta("Atenção a impressora padrão não está configurada!", iptObservacao.getScene().getWindow());
        }
        Modulo.fecharJanela(iptValor.getScene());
        caixaConferidoController.refresh();
    }
}
