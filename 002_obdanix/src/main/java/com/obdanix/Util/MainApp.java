/*
 * Starts the JavaFX application: start stores a Modulo for the primary stage in Sessao, shows the
 * login screen, then loads the parameter file.
 */
package com.obdanix.Util;

import com.obdanix.conexao.Sessao;

import javafx.application.Application;
import javafx.stage.Stage;

public class MainApp extends Application{

    public static void main(String[] args) {
        launch(args);
    }
    
    @Override
    public void start(Stage stage) throws Exception {
        Sessao.modulo = new Modulo(stage);
        Sessao.modulo.toLogin();
        Sessao.carregarArqParametros();
             
    }
}
