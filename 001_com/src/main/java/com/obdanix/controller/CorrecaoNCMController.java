/*
 * Opens a WebView on the /ncm page of an HTTP server at Conexao.ip, using the port from the
 * logged-in parameters, and closes the window when Sair fires.
 */
package com.obdanix.controller;

import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.Modulo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class CorrecaoNCMController implements Initializable {

    @FXML
    private WebView webview;
    @FXML
    private Label label;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
       final WebEngine webEngine = webview.getEngine();
        System.out.println("Porta: " + SessaoController.parametroLogado.getPort_sg());
        String link = "http://" + Conexao.ip + ":" + SessaoController.parametroLogado.getPort_sg() + "/ncm";
        System.out.println("LINK: " + link);
        webEngine.load(link);
    }    

    @FXML
    private void Sair(MouseEvent event) {
        // Closes the window that holds the label's scene.
        Modulo.fecharJanela(label.getScene().getWindow());
    }
    
}
