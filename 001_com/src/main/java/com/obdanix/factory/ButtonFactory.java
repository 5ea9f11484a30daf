/*
 * Creates the buttons for product choice grids with the shared theme style class, wrapped text and
 * no keyboard focus.
 */
package com.obdanix.factory;

import javafx.scene.control.Button;

/**
 * Botões das grades de escolha de produtos.
 */
public class ButtonFactory {

    /**
     * Botão no tema "btn-theme-j", com o texto quebrado em linhas e sem receber o foco, para não
     * tirá-lo do campo em edição.
     */
    public static Button getButtonThemeJ(String texto) {
        Button button = new Button(texto);
        button.getStyleClass().add("btn-theme-j");
        button.setWrapText(true);
        button.setFocusTraversable(false);
        return button;
    }
}
