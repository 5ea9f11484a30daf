/*
 * Holds a single label whose text callers replace through changeLabel while a long task runs.
 */
package com.obdanix.controller;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Janela de espera das atualizações longas (tabela IBPT, comprovantes): mostra o andamento no
 * rótulo. Quem abre a janela também a fecha, pela cena de lblLoading.
 */
public class LoadingController {

    @FXML
    public Label lblLoading;

    public void changeLabel(String texto) {
        lblLoading.setText(texto);
    }
}
