/*
 * Pins any node to all four sides of its parent AnchorPane at one equal distance, so the node
 * stretches and shrinks together with the pane.
 */
package com.obdanix.paf.util;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

/**
 * Ancora um nó nas quatro bordas do AnchorPane que o contém, para que acompanhe o redimensionamento
 * da janela.
 */
public class Resize {

    public static void margin(Node node, double margem) {
        AnchorPane.setTopAnchor(node, margem);
        AnchorPane.setRightAnchor(node, margem);
        AnchorPane.setBottomAnchor(node, margem);
        AnchorPane.setLeftAnchor(node, margem);
    }

}
