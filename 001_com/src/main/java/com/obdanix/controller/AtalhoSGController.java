/*
 * Once, on initialization, loads an address built from the connection host and the logged
 * terminal's port_sg into the embedded WebView; nothing else runs on this screen.
 */
package com.obdanix.controller;

import com.obdanix.conexao.Conexao;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebView;

/**
 * Abre a retaguarda (SG) no navegador embutido, no endereço que a Correção de NCM usa (host da
 * conexão e porta port_sg), sem o caminho /ncm.
 */
public class AtalhoSGController implements Initializable {

    @FXML
    private WebView webview;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        webview.getEngine().load("http://" + Conexao.ip + ":" + SessaoController.parametroLogado.getPort_sg() + "/");
    }
}
