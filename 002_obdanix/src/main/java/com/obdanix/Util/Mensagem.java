/*
 * Static helpers that show modal JavaFX alerts. Four wrappers pick the alert type and title and
 * delegate to mostra, while mensagemException builds its own ERROR alert with the stack trace in
 * an expandable, read-only text area. Every method blocks in showAndWait until the user closes the
 * dialog, so callers must be on the JavaFX application thread.
 */
package com.obdanix.Util;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TextArea;

/**
 * Caixas de mensagem do configurador (esperam o usuário fechar).
 */
public class Mensagem {

    private static void mostra(AlertType tipo, String titulo, String mensagem) {
        Alert alert = new Alert(tipo);
        alert.setTitle(titulo);
        // A null header removes the header area, leaving only the title and the content text.
        alert.setHeaderText(null);
        alert.setContentText(mensagem);
        alert.showAndWait();
    }

    public static void mensagemAlerta(String mensagem) {
        mostra(AlertType.WARNING, "Atenção", mensagem);
    }

    public static void mensagemErro(String mensagem) {
        mostra(AlertType.ERROR, "Erro", mensagem);
    }

    public static void mensagemSucesso(String mensagem) {
        mostra(AlertType.INFORMATION, "Sucesso", mensagem);
    }

    public static void mensagemInformacao(String mensagem) {
        mostra(AlertType.INFORMATION, "Informação", mensagem);
    }

    /**
     * Mostra a mensagem da exceção, com a pilha em "Mostrar detalhes".
     */
    public static void mensagemException(Exception e) {
        StringWriter sw = new StringWriter();
        // The full stack trace, including causes, is rendered into the StringWriter before the
        // dialog is built.
        e.printStackTrace(new PrintWriter(sw));
        TextArea pilha = new TextArea(sw.toString());
        pilha.setEditable(false);
        Alert alert = new Alert(AlertType.ERROR);
        alert.setTitle("Erro");
        alert.setHeaderText(null);
        // String.valueOf turns a null exception message into the text "null" rather than passing
        // null on.
        alert.setContentText(String.valueOf(e.getMessage()));
        alert.getDialogPane().setExpandableContent(pilha);
        alert.showAndWait();
    }
}
