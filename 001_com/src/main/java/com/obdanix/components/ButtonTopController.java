/*
 * Controller for an FXML view whose initialize does nothing, so the view has no wired behaviour.
 */
package com.obdanix.components;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

/**
 * FXML Controller class
 *
 */
public class ButtonTopController implements Initializable {

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    
    
}
