/*
 * Switches the single application window between screens. Each to method loads an FXML layout from
 * the classpath and keeps its root in the public field root. It then puts that root in a new Scene
 * on the stage given to the constructor and shows it. A load failure shows an error message and is
 * logged instead of thrown.
 */
package com.obdanix.Util;

import com.obdanix.ECF.Util.LogUtils;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class Modulo {

    public Stage stage;
    public Screen screen;
 
    public Parent root;

    public Modulo(Stage stage) {
        this.stage = stage;
        this.screen = Screen.getPrimary();
    }
 
    public void toLogin() {
        try {
            root = FXMLLoader.load(getClass().getResource("/fxml/LoginFXML.fxml"));
            // Sets the Modena theme for the whole application, not just this stage, so later
            // screens inherit it.
            Application.setUserAgentStylesheet(Application.STYLESHEET_MODENA);
            stage.getIcons().add(new Image("/image/miniLogo.png"));
            stage.setTitle("Login do Metre Config 2.5.E ");
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (IOException e) {
            Mensagem.mensagemErro("Erro ao abrir a tela de Login!");
            LogUtils.error(e);
        }
    }
 
    public void toPrincipal() {
        try {

            root = FXMLLoader.load(getClass().getResource("/fxml/PrincipalFXML.fxml"));
            stage.setTitle("Configurador - Metre 2.5.E ");
            stage.getIcons().add(new Image("/image/miniLogo.png"));            
            stage.setScene(new Scene(root));
            // Maximized with an 800x600 minimum and resizable, unlike the fixed-size login window.
            stage.setMaximized(true);
            stage.setMinHeight(600);
            stage.setMinWidth(800);
            stage.setResizable(true);
            stage.show();
        } catch (IOException e) {
            Mensagem.mensagemErro("Erro ao abrir a tela Principal!");
            LogUtils.error(e);
        }
    }
    
   
    public void toConexao() {
        try {
            // Leaves resizability and size as the previous screen set them.
            root = FXMLLoader.load(getClass().getResource("/fxml/ConexaoFXML.fxml"));
            stage.setTitle("Configuração de Conexão2.5.E ");
            stage.getIcons().add(new Image("/image/miniLogo.png"));
            stage.setScene(new Scene(root));
            stage.show();
        } catch (IOException ex) {
            Mensagem.mensagemErro("Erro ao abrir a tela de Conexao!");
            LogUtils.error(ex);
        }
    }
       
}
