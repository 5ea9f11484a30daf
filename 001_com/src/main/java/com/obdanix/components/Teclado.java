/*
 * Builds a 4 by 3 grid of buttons from the key table, placing each button at the row and column it
 * has in the table, and sends every press to one handler that edits whichever text control owns
 * the scene's focus.
 */
package com.obdanix.components;

import javafx.scene.control.Button;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;

/**
 * Teclado numérico na tela que digita no campo de texto que está com o foco na cena. As teclas
 * não recebem o foco, para não tirá-lo do campo.
 */
public class Teclado extends GridPane {

    private static final String[][] TECLAS = {
        {"7", "8", "9"},
        {"4", "5", "6"},
        {"1", "2", "3"},
        {"C", "0", "←"}
    };

    /**
     * espacamento: distância entre as teclas; largura e altura: tamanho de cada tecla.
     */
    public Teclado(int espacamento, int largura, double altura) {
        setHgap(espacamento);
        setVgap(espacamento);
        for (int linha = 0; linha < TECLAS.length; linha++) {
            for (int coluna = 0; coluna < TECLAS[linha].length; coluna++) {
                String tecla = TECLAS[linha][coluna];
                Button button = new Button(tecla);
                button.getStyleClass().add("btn-theme-j");
                button.setFocusTraversable(false);
                button.setPrefSize(largura, altura);
                button.setMinSize(largura, altura);
                button.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");
                // The lambda captures this button's key string, so one handler method serves all
                // twelve buttons.
                button.setOnAction(event -> processaTecla(tecla));
                add(button, coluna, linha);
            }
        }
    }

    /**
     * Dígitos vão para o fim do texto; "C" limpa o campo e "←" apaga o último caractere. Campos
     * não editáveis ignoram as teclas.
     */
    private void processaTecla(String tecla) {
        // The focus owner is read on each press, so the keypad types into whichever field was last
        // focused; anything that is not a text control is ignored.
        if (!(getScene().getFocusOwner() instanceof TextInputControl)) {
            return;
        }
        TextInputControl campo = (TextInputControl) getScene().getFocusOwner();
        if (!campo.isEditable()) {
            return;
        }
        switch (tecla) {
            case "C":
                campo.clear();
                break;
            case "←":
                // Backspace on an empty field does nothing; otherwise it drops exactly one
                // character, so "12" becomes "1".
                if (!campo.getText().isEmpty()) {
                    campo.setText(campo.getText().substring(0, campo.getText().length() - 1));
                }
                break;
            default:
                campo.setText(campo.getText() + tecla);
                break;
        }
        // The caret goes to the end after every key, so the next key press or physical typing
        // continues at the end of the text.
        campo.positionCaret(campo.getText().length());
    }
}
