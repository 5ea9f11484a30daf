/*
 * Shows a short-lived ControlsFX notification of one of three kinds. Each public method passes to
 * exibir, which first moves onto the JavaFX thread and then builds and shows the popup.
 */
package com.obdanix.paf.util;

import com.obdanix.ECF.Util.LogUtils;

import javafx.application.Platform;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

/**
 * Avisos rápidos no canto da tela, que somem sozinhos e não interrompem a operação. Podem ser
 * chamados de qualquer thread. Sem nenhuma janela aberta o aviso vai só para o log.
 */
public class WindowsMessage {

    private static final Duration DURACAO = Duration.seconds(5);

    public void info(String titulo, String texto) {
        exibir(titulo, texto, "info");
    }

    public void warn(String titulo, String texto) {
        exibir(titulo, texto, "warn");
    }

    public void error(String titulo, String texto) {
        exibir(titulo, texto, "error");
    }

    private void exibir(String titulo, String texto, String tipo) {
        // When called from another thread, the method posts itself again with the same arguments
        // and returns. The second pass runs on the FX thread and skips this branch.
        if (!Platform.isFxApplicationThread()) {
            try {
                Platform.runLater(() -> exibir(titulo, texto, tipo));
            } catch (IllegalStateException e) {
                // JavaFX ainda não iniciado
                LogUtils.info(titulo + ": " + texto);
            }
            return;
        }
        try {
            Notifications n = Notifications.create().title(titulo).text(texto).hideAfter(DURACAO);
            // The main stage is used as the owner only while it is showing. Any exception thrown
            // while building or showing the popup is caught, and the text is logged instead.
            if (Context.stage != null && Context.stage.isShowing()) {
                n.owner(Context.stage);
            }
            switch (tipo) {
                case "warn":
                    n.showWarning();
                    break;
                case "error":
                    n.showError();
                    break;
                default:
                    n.showInformation();
                    break;
            }
        } catch (Exception e) {
            LogUtils.info(titulo + ": " + texto);
        }
    }

}
