/*
 * Drives a receipt panel that lists items split off a bill, together with a payer name and a
 * running total. The table's item list is filled from outside, and a list listener keeps the total
 * label in step. Paying publishes this controller and the session's bill-closing state through
 * static fields of AdiantamentoController, opens the advance-payment window and then passes it the
 * total and the name.
 */
package com.obdanix.components;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.controller.AdiantamentoController;
import com.obdanix.controller.RecebimentoItemController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

/**
 * FXML Controller class
 *
 */
public class RecebimentoItemComponentController implements Initializable {

    @FXML
    private JFXTextField iptNome;
    @FXML
    private TableView<Pedido_item> tblRecebimento;
    @FXML
    private TableColumn<Pedido_item, String> colProduto;
    @FXML
    private TableColumn<Pedido_item, String> colQnt;
    @FXML
    private Label lblTotal;
    @FXML
    private JFXButton btnPagar;
    @FXML
    private JFXButton btnPagarDF;
    @FXML
    private VBox voButtons;
    
    /**
     * Set by the caller before pagar runs; pagar passes it on to AdiantamentoController.
     */
    public static RecebimentoItemController recebimentoItemController;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Deferred because the field is not yet in a shown scene during initialize.
        Platform.runLater(iptNome::requestFocus);
        
        colProduto.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getProduto()));
        colQnt.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getQuantidade().toString()));
        
        // Every change recomputes the total from the whole list rather than from the change
        // itself, so an empty list shows zero; c.next() only advances to the first change.
        tblRecebimento.getItems().addListener((ListChangeListener<Pedido_item>) c -> {
            if (c.next()) {
                lblTotal.setText(OUtils.formatToMoney(c.getList().stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add)));
            }
        });
        
        // The second pay button stays only in production, and only when an ECF or an active NFCE
        // parameter is present.
        if((SessaoController.ecf == null && (SessaoController.parametroNFCE == null || !SessaoController.parametroNFCE.getAtivo()))
                || !SessaoController.tipoSistema.equals("Produção")){
            voButtons.getChildren().remove(btnPagarDF);
        }
        
    }    

    @FXML
    private void pagar(ActionEvent event) {
        AdiantamentoController.fechamentoContaController = SessaoController.fechamentoContaController;
        AdiantamentoController.RecebimentoItemController = recebimentoItemController;
        AdiantamentoController.recebimentoItemController = this;
        AdiantamentoController.pedido = AdiantamentoController.fechamentoContaController.pedido;
        AdiantamentoController.mesa = AdiantamentoController.fechamentoContaController.mesaReceber;
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/AdiantamentoFXML.fxml"), lblTotal.getScene().getWindow());
        // Queued on the FX thread so it runs after opening the window returns; it reads
        // SessaoController.adiantamentoController at that moment and passes it the summed totals
        // and the typed name.
        Platform.runLater(() ->{
            SessaoController.adiantamentoController.loadDatas(tblRecebimento.getItems().stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add), iptNome.getText());
        });
    }
    
    @FXML
    private void pagarDF(ActionEvent event) {
        
    }
    
    
    
}
