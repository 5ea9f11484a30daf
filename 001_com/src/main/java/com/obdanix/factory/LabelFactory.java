/*
 * Builds plain Labels with a given font size and a white or black text colour, both public methods
 * going through getLabel.
 */
package com.obdanix.factory;

import javafx.scene.control.Label;
import javafx.scene.text.Font;

/**
 * Rótulos de texto simples nas cores das telas (branco nos painéis escuros, preto nos claros).
 */
public class LabelFactory {

    public static Label getWhiteLabel(String texto, int tamanho) {
        return getLabel(texto, tamanho, "white");
    }

    public static Label getBlackLabel(String texto, int tamanho) {
        return getLabel(texto, tamanho, "black");
    }

    private static Label getLabel(String texto, int tamanho, String cor) {
        Label label = new Label(texto);
        // Font.font(size) keeps the default family and sets only the size in points.
        label.setFont(Font.font(tamanho));
        // The inline style sets the text colour on the label directly instead of through a shared
        // stylesheet.
        label.setStyle("-fx-text-fill:" + cor);
        return label;
    }
}
