/*
 * Fills a top-bar button view: callers set the description text and a price, and the price is
 * shown through OUtils money formatting.
 */
package com.obdanix.components;

import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * FXML Controller class
 *
 */
public class ButtonTopFXMLController implements Initializable {

    @FXML
    private HBox conteudoButton;
    @FXML
    private ImageView image;
    @FXML
    private Label lblDescricao;
    @FXML
    private Label lblPreco;


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
    }

    /**
     * The labels are injected by FXMLLoader, so these setters only work after the view has loaded.
     */
    public void setDescricao(String desc) {
        this.lblDescricao.setText(desc);
    }

    public void setPreco(BigDecimal preco) {
        this.lblPreco.setText(OUtils.formatToMoney(preco));
    }
    
    public void setFoto(String foto){
    
    }


}
