/*
 * Splits one bill item and moves a fraction of it to another table. Before the window opens, the
 * caller fills the static fields with the source and target tables, the item, its index and a
 * region. initialize adds an on-screen keyboard and shows the item's quantity. Each fraction
 * button calls dividir and closes; dividir builds a new item for the moved share, subtracts it
 * from the source item and drops the source row when nothing is left.
 */
package com.obdanix.components;

import com.jfoenix.controls.JFXTextField;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.app.MainApp;
import com.obdanix.controller.external.TecladoFXMLController;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;

/**
 * FXML Controller class
 *
 */
public class RecebimentoItemDivisaoController implements Initializable {

    @FXML
    private JFXTextField iptQnt;
    @FXML
    private AnchorPane anchorTeclado;
    
    public static TableView<Pedido_item> tableOrigem;
    public static TableView<Pedido_item> tableDestino;
    public static Pedido_item item;
    public static Integer itemIndex;
    public static Integer itemIndexRemove;
    public Pedido_item itemLocal;
    /**
     * Hidden by fecharJanela when the window closes.
     */
    public static Region region;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Platform.runLater(() -> {
            try {
                // Points the keyboard's static scene at this window before the keyboard view is
                // created.
                TecladoFXMLController.cena = iptQnt.getScene();
                anchorTeclado.getChildren().add(FXMLLoader.load(MainApp.class.getResource("/fxml/TecladoFXML.fxml")));
                // Shows the quantity truncated to three places, e.g. 2.5 becomes 2.500.
                iptQnt.setText(item.getQuantidade().setScale(3, RoundingMode.DOWN).toString());

            } catch (IOException ex) {
                ex.printStackTrace();
                Logger.getLogger(RecebimentoItemDivisaoController.class.getName()).log(Level.SEVERE, null, ex);
            }
            iptQnt.requestFocus();
            iptQnt.selectAll();
        });
    }    

    @FXML
    private void total(ActionEvent event) {
        // Divisor 1 moves the whole typed quantity.
        dividir(1);
        fecharJanela();
    }

    @FXML
    private void meio(ActionEvent event) {
        dividir(2);
        fecharJanela();
    }

    @FXML
    private void umTerco(ActionEvent event) {
        dividir(3);
        fecharJanela();
    }

    @FXML
    private void umQuarto(ActionEvent event) {
        dividir(4);
        fecharJanela();
    }

    @FXML
    private void umQuinto(ActionEvent event) {
        dividir(5);
        fecharJanela();
    }

    @FXML
    private void umSexto(ActionEvent event) {
        dividir(6);
        fecharJanela();
    }
    
    @FXML
    private void sair(ActionEvent event) {
        fecharJanela();
    }
    
    public void fecharJanela(){
        Modulo.fecharJanela(iptQnt.getScene());
        region.setVisible(false);
    }
    
    public void dividir(Integer qnt){
        // Non-numeric text makes the BigDecimal constructor throw instead of showing the alert;
        // zero or negative quantities get the alert and nothing moves.
        if((new BigDecimal(iptQnt.getText()) == null) || (new BigDecimal(iptQnt.getText()).doubleValue() <= 0)){
            Mensagem.mensagemAlerta("A quantidade deve ser maior que 0!");
        }else{
            itemLocal = new Pedido_item();
            itemLocal.setProduto(item.getProduto());
            itemLocal.setPreco(item.getPreco());
            
            // Truncated to three places, e.g. 1 divided by 3 gives 0.333.
            itemLocal.setQuantidade(new BigDecimal(iptQnt.getText()).divide(new BigDecimal(qnt),3, RoundingMode.DOWN));
            // The service value is charged per unit, so the total is quantity × (price + service
            // value), e.g. 0.333 × (10 + 1) = 3.663.
            // taxa_servico_valor is the line's amount: the moved part takes its share of it.
            BigDecimal taxaLocal = item.getTaxa_servico_valor().multiply(itemLocal.getQuantidade()).divide(item.getQuantidade(), 2, RoundingMode.HALF_UP);
            // The fee share is the original fee times the moved quantity over the item's quantity,
            // rounded half-up to cents: fee 3.00, quantity 1 and moved 0.333 give 1.00. A zero
            // item quantity makes that division throw.
            itemLocal.setTaxa_servico_valor(taxaLocal);
            if(item.getTaxa_servico_valor().doubleValue() > 0){
                // Total is price times quantity plus the fee share: 10 × 0.333 + 1.00 = 4.330.
                itemLocal.setTotal(itemLocal.getPreco().multiply(itemLocal.getQuantidade()).add(taxaLocal));
                System.out.println("TOTAL: "+itemLocal.getTotal());
            }else{
                itemLocal.setTotal(itemLocal.getPreco().multiply(itemLocal.getQuantidade()));
            }
            tableDestino.getItems().add(itemLocal);
            // The source keeps the remainder, e.g. 1 − 0.333 = 0.667 with fee 2.00 and total 10 ×
            // 0.667 + 2.00 = 8.670, so the two totals add back to the original 13.000.
            item.setQuantidade(item.getQuantidade().subtract(itemLocal.getQuantidade()));
            item.setTaxa_servico_valor(item.getTaxa_servico_valor().subtract(taxaLocal));
            if(item.getTaxa_servico_valor().doubleValue() > 0){
                item.setTotal(item.getPreco().multiply(item.getQuantidade()).add(item.getTaxa_servico_valor()));
            }else{
                item.setTotal(item.getPreco().multiply(item.getQuantidade()));
            }
            // Replacing the entry at itemIndexRemove notifies the table's list listeners of the
            // changed row.
            tableOrigem.getItems().set(itemIndexRemove, item);

            // When the moved share equals or exceeds the item's quantity, the remaining total is
            // zero or negative and the row is removed.
            if(item.getTotal().doubleValue()<=0){
                tableOrigem.getItems().remove(item);
            }
        }  
    }
    
    
}
