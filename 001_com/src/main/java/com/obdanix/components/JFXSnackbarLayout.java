/*
 * Only forwards the message, and the optional action text and handler, to the JFoenix snackbar
 * layout, whose node can then be the content of a snackbar event.
 */
package com.obdanix.components;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Conteúdo do snackbar: a mensagem e, opcionalmente, um botão de ação (texto e ação nulos: só a
 * mensagem).
 */
public class JFXSnackbarLayout extends com.jfoenix.controls.JFXSnackbarLayout {

    public JFXSnackbarLayout(String mensagem) {
        super(mensagem);
    }

    public JFXSnackbarLayout(String mensagem, String textoAcao, EventHandler<ActionEvent> acao) {
        super(mensagem, textoAcao, acao);
    }
}
