/*
 * Edits the TEF settings kept in an INI file. `initialize` opens the file, creating it when
 * reading fails, wraps it in `ConfiguracaoTEF` and fills the form. The CNPJ defaults to the logged
 * company's CNPJ with punctuation removed. `testar` authenticates with the values on screen
 * without saving them. `confirmar` copies the form back into `configuracao` and stores it to the
 * same `ini`.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXToggleButton;
import com.rallato.tef.Cappta;
import com.rallato.tef.TEF;
import com.obdanix.ECF.Pojo.ConfiguracaoTEF;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.Util.Mensagem;
import com.obdanix.conexao.Sessao;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;

import org.ini4j.Ini;

public class TEF_Controller implements Initializable {

    Ini ini;

    @FXML
    private AnchorPane pnl_conteudo;

    @FXML
    private JFXToggleButton ckAtivo;

    @FXML
    private JFXTextField iptPDV;

    @FXML
    private JFXTextField iptChave;

    /**
     * Records whether the INI file could be read on the first try.
     */
    Boolean arquivoExiste = true;

    ConfiguracaoTEF configuracao;

    @FXML
    private JFXTextField iptCNPJ;

    @FXML
    private JFXToggleButton cbImprimirSegundaVia;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        try {
            ini = new Ini(new File(ControllerUtils.dirTEF));
            arquivoExiste = true;
        } catch (IOException ex) {
            // On a read failure, an empty file is created and opened. If that also fails, `ini`
            // stays null and `configuracao` is never built.
            arquivoExiste = false;
            try {
                new File(ControllerUtils.dirTEF).createNewFile();
                ini = new Ini(new File(ControllerUtils.dirTEF));
            } catch (IOException ex1) {
                Logger.getLogger(TEF_Controller.class.getName()).log(Level.SEVERE, null, ex1);
            }
        }

        if (ini != null) {
            configuracao = new ConfiguracaoTEF(ini);

            ckAtivo.setSelected(configuracao.getAtivo());
            iptChave.setText(configuracao.getChave());
            iptPDV.setText(configuracao.getPdv());
            cbImprimirSegundaVia.setSelected(configuracao.getImprimeSegundaVia());
            if (configuracao.getCnpj() != null && !configuracao.getCnpj().isEmpty()) {
                iptCNPJ.setText(configuracao.getCnpj());
            } else {

                // With no saved CNPJ, the company's CNPJ is stripped of '.', '/' and '-'. For
                // example, "12.345.678/0001-90" becomes "12345678000190".
                iptCNPJ.setText(Sessao.empresaLogada.getCnpj().replace(".", "").replace("/", "").replace("-", "").trim());
            }
        }

        // The listener only reacts to later changes. The `setSelected` above runs before it is
        // registered, so the label text from that call is not applied here.
        cbImprimirSegundaVia.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                    Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    cbImprimirSegundaVia.setText("Imprime 2ª Via");
                } else {
                    cbImprimirSegundaVia.setText("Não Imprime 2ª Via");
                }
            }
        });

    }

    @FXML
    private void testar(ActionEvent event) {
        // Only null is rejected here, so an empty text field passes these checks.
        if (iptCNPJ.getText() == null) {
            Mensagem.mensagemAlerta("Preencha o CNPJ!");
            return;
        }
        if (iptPDV.getText() == null) {
            Mensagem.mensagemAlerta("Preencha o nº do PDV!");
            return;
        }
        if (iptChave.getText() == null) {
            Mensagem.mensagemAlerta("Preencha a chave!");
            return;
        }
        try {
            // The CNPJ is stripped the same way as when saving. `Autenticacao` returning false and
            // any exception both end in an alert.
            TEF cappta = new Cappta(iptCNPJ.getText().replace(".", "").replace("/", "").replace("-", "").trim(), iptPDV.getText(), iptChave.getText());
            if (cappta.Autenticacao()) {
                Mensagem.mensagemInformacao("Atutenticaçãoa efetuada com sucesso!");
            } else {
                Mensagem.mensagemAlerta("Não foi possível autenticar!\n\nVerifique se o Cappta está rodando normalmente!");
            }
        } catch (Exception e) {
            Mensagem.mensagemAlerta(e.getLocalizedMessage());
        }

    }

    @FXML
    private void confirmar(ActionEvent event) {
        // Requires `configuracao` and `ini` from `initialize`. Any exception, including one from
        // `store`, shows an alert with its message.
        try {
            System.out.println("ckAtivo.isSelected() " + ckAtivo.isSelected());
            configuracao.setAtivo(ckAtivo.isSelected());
            configuracao.setChave(iptChave.getText());
            configuracao.setPdv(iptPDV.getText());
            configuracao.setCnpj(iptCNPJ.getText().replace(".", "").replace("/", "").replace("-", "").trim());
            configuracao.setImprimeSegundaVia(cbImprimirSegundaVia.isSelected());
            configuracao.store(ini);
            Mensagem.mensagemInformacao("Parâmetros salvos com sucesso!");
        } catch (Exception e) {
            e.printStackTrace();
            Mensagem.mensagemAlerta("Não foi possível salvar!\n\n" + e.getMessage());
        }
    }

}
