/*
 * Thin subclasses of the JFoenix snackbar and its event that only pass their arguments to the
 * library constructors, so screens can use them from this package; the self-service screen builds
 * one over its content pane.
 */
package com.obdanix.components;

import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

/**
 * Snackbar das telas (aviso curto que aparece e some sozinho). É o JFXSnackbar do JFoenix: um
 * SnackbarEvent disparado nele entra na fila e é exibido pelo tempo do evento.
 */
public class JFXSnackbar extends com.jfoenix.controls.JFXSnackbar {

    public JFXSnackbar() {
        super();
    }

    public JFXSnackbar(Pane snackbarContainer) {
        super(snackbarContainer);
    }

    public static class SnackbarEvent extends com.jfoenix.controls.JFXSnackbar.SnackbarEvent {

        /**
         * pseudoClass pode ser nula (sem estilo extra).
         */
        public SnackbarEvent(Node content, Duration timeout, PseudoClass pseudoClass) {
            super(content, timeout, pseudoClass);
        }
    }
}
