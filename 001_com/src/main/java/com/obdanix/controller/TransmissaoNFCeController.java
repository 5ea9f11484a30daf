/*
 * Loads the notes with modelo '65' and situacao 'Em Contigência', ordered by id, and sends each
 * one's stored XML through NFCEUtil.enviarNFCeContigencia. The sending runs on a background daemon
 * thread, so the window stays responsive. Each result is passed back to the JavaFX thread with
 * Platform.runLater, which appends a line to the list and advances the progress bar. A final
 * runLater marks completion and enables the close button.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.model.Nota_saida;
import com.obdanix.nfce.NFCEUtil;
import com.obdanix.paf.util.Modulo;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;

/**
 * Transmite, uma a uma, todas as NFC-e ainda em contingência (NFCEUtil.enviarNFCeContigencia) e
 * lista o retorno de cada uma. Fechar só fica livre quando a última foi enviada.
 */
public class TransmissaoNFCeController implements Initializable {

    @FXML
    private Label lblProgresso;
    @FXML
    private ProgressBar progresso;
    @FXML
    private ListView<String> lstRetornos;
    @FXML
    private JFXButton btnFechar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        List<Nota_saida> notas = SessaoController.defaultDao.notaSaidaService.customSelect(
                "select * from nota_saida where modelo = '65' and situacao = 'Em Contigência' order by id_nota_saida", new Nota_saida());
        Thread envio = new Thread(() -> {
            int enviadas = 0;
            for (Nota_saida ns : notas) {
                String retorno = NFCEUtil.enviarNFCeContigencia(ns.getXml(), ns);
                // The count is copied into an effectively final local because the runLater lambda
                // runs later and cannot capture the changing counter. With 4 notes the bar goes
                // 0.25, 0.5, 0.75 and then 1.0.
                int n = ++enviadas;
                Platform.runLater(() -> {
                    lstRetornos.getItems().add("NFC-e " + ns.getNumero() + ": " + (retorno == null ? "sem retorno" : retorno));
                    progresso.setProgress((double) n / notas.size());
                    lblProgresso.setText(n + " de " + notas.size() + " transmitida(s)");
                });
            }
            Platform.runLater(() -> {
                progresso.setProgress(1);
                lblProgresso.setText(notas.isEmpty() ? "Nenhuma NFC-e em contingência." : "Transmissão concluída.");
                btnFechar.setDisable(false);
            });
        }, "TransmissaoNFCe");
        // The thread is a daemon, so closing the application does not wait for transmissions still
        // pending.
        envio.setDaemon(true);
        envio.start();
    }

    @FXML
    private void fechar(ActionEvent event) {
        Modulo.fecharJanela(btnFechar.getScene());
    }
}
