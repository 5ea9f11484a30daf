/*
 * Styles the item-split screen's quantity, price and total columns and sets the text the item
 * table shows once it is empty. It also sends a window-frame close to the controller's sair, as if
 * the Sair button had been pressed.
 */
package com.obdanix.view;

import com.obdanix.controller.RecebimentoItemController;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Label;

/**
 * Aparência da tela de recebimento por item; fechar a janela pela moldura sai como o botão Sair
 * (esconde a região escura da tela de fechamento).
 */
public class RecebimentoItemView {

    private final RecebimentoItemController controller;

    public RecebimentoItemView(RecebimentoItemController controller) {
        this.controller = controller;
        controller.colQnt.getStyleClass().add("colunm-center");
        controller.colPreco.getStyleClass().add("colunm-right");
        controller.colTotal.getStyleClass().add("colunm-right");
        controller.tblItens.setPlaceholder(new Label("Todos os itens foram divididos"));
        // Deferred with runLater so that the grid is already attached to a scene and window when
        // they are read. The close handler passes a fresh ActionEvent to sair.
        Platform.runLater(() -> controller.gridRecebimentos.getScene().getWindow().setOnCloseRequest(e -> controller.sair(new ActionEvent())));
    }
}
