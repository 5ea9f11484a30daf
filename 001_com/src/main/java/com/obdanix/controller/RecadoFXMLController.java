/*
 * Edits the kitchen note of one order item. The opener fills the static fields, then loads the
 * screen; initialize shows the item, or disables input when none was given. confirmar writes the
 * trimmed text into the item and refreshes whichever order table was registered, and fechar clears
 * the handoff fields.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.paf.util.Modulo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;

/**
 * Recado (observação para a cozinha) do item selecionado na tela de pedido ou no balcão. O item
 * ainda não registrado recebe o texto em mensagem, que segue na impressão do pedido. Quem abre a
 * janela informa o item (null se nenhum), a si mesmo e a região escurecida.
 */
public class RecadoFXMLController implements Initializable {

    public static Pedido_item itemDoRecado;
    public static HomeController homeController;
    public static PedidoBalcaoController balcaoController;
    public static Region region;

    @FXML
    private Label lblProduto;
    @FXML
    private TextArea iptRecado;
    @FXML
    private Button btnConfirmar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Without an item the screen is read-only, so confirmar can assume itemDoRecado is set.
        if (itemDoRecado == null) {
            lblProduto.setText("Selecione um item do pedido.");
            iptRecado.setDisable(true);
            btnConfirmar.setDisable(true);
            return;
        }
        lblProduto.setText(itemDoRecado.getProduto());
        iptRecado.setText(itemDoRecado.getMensagem() == null ? "" : itemDoRecado.getMensagem());
        // Focus is requested later because during initialize the area is not yet in a shown window
        // and could not take it.
        Platform.runLater(iptRecado::requestFocus);
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // A blank note is stored as an empty string, not null.
        itemDoRecado.setMensagem(iptRecado.getText().trim());
        if (homeController != null) {
            // The item is a plain object, so the table is redrawn to show the new note.
            homeController.idTableProduto.refresh();
        }
        if (balcaoController != null) {
            balcaoController.tblPedido.refresh();
        }
        fechar();
    }

    @FXML
    private void cancelar(ActionEvent event) {
        fechar();
    }

    private void fechar() {
        // These fields are cleared so a later opening does not act on a stale item or controller;
        // region is left as it was set.
        itemDoRecado = null;
        homeController = null;
        balcaoController = null;
        Modulo.fecharJanela(iptRecado.getScene());
    }
}
