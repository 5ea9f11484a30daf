/*
 * Shows the server's backup page in an embedded browser and closes the window on its own after a
 * ten-second countdown. A background thread does the timing, and every label update and the final
 * close are posted to the JavaFX thread.
 */
package com.obdanix.controller.external;

import com.obdanix.conexao.Conexao;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Modulo;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * FXML Controller class
 *
 */
public class BackupController implements Initializable {

    @FXML
    private WebView webview;
    @FXML
    private Label lblCount;

    /**
     * Initializes the controller class.
     *
     *
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        final WebEngine webEngine = webview.getEngine();
        // The URL uses Conexao.ip on port 8080, and adds an "app" path segment unless tipoSistema
        // equals "PRODUÇÃO", ignoring case.
        String link = "http://" + Conexao.ip + ":8080/" + (SessaoController.tipoSistema.equalsIgnoreCase("PRODUÇÃO") ? "" : "app") + "/backup/";
        webEngine.load(link);

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    for (int i = 0; i < 10; i++) {
                        Thread.sleep(1000);
                        // The label's text must already parse as an integer. Each tick subtracts
                        // one, so a starting value of 10 ends at 0.
                        Platform.runLater(() -> lblCount.setText((Integer.parseInt(lblCount.getText()) - 1) + ""));
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(BackupController.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Runs even if the sleep is interrupted, so an interrupted countdown still closes
                // the window.
                Platform.runLater(() -> {
                    Modulo.fecharJanela(webview.getScene());
                });
            }

        }).start();
    }

}
