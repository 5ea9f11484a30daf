/*
 * Hosts a caller-built node in a generic dialog. The static node must be set before the FXML
 * loads, since initialize places it in the content pane. Escape, Enter or the close button closes
 * the window.
 */
package com.obdanix.controller.external;

import com.obdanix.paf.util.Modulo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

/**
 * Janela de informações: mostra o conteúdo montado por quem a abre (node, atribuído antes de
 * carregar o FXML).
 */
public class InfoController implements Initializable {

    public static Node node;

    @FXML
    private AnchorPane conteudo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // setAll replaces anything already in the pane. The four 10-pixel anchors stretch the node
        // with a margin as the window resizes.
        conteudo.getChildren().setAll(node);
        AnchorPane.setTopAnchor(node, 10.0);
        AnchorPane.setLeftAnchor(node, 10.0);
        AnchorPane.setRightAnchor(node, 10.0);
        AnchorPane.setBottomAnchor(node, 10.0);
    }

    @FXML
    private void fechar(ActionEvent event) {
        Modulo.fecharJanela(conteudo.getScene());
    }

    @FXML
    private void teclaPressionada(KeyEvent event) {
        if (event.getCode() == KeyCode.ESCAPE || event.getCode() == KeyCode.ENTER) {
            Modulo.fecharJanela(conteudo.getScene());
        }
    }
}
