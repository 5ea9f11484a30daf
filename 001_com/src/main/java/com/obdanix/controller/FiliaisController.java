/*
 * Lists every company from the empresa service as a button in a grid and lets the user choose one.
 * A click stores the chosen company and its parametro row in SessaoController's static fields,
 * opens the login window on a new stage and closes this window. The login stage and this window's
 * exit button both end the whole application.
 */
package com.obdanix.controller;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Empresa;
import com.obdanix.ECF.model.Parametro;
import com.obdanix.app.MainApp;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class FiliaisController implements Initializable {

    @FXML
    private GridPane gridFiliais;

    public List<Empresa> empresas;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        empresas = SessaoController.defaultDao.empresaService.list();
        int row = 0;
        int coluna = 0;
        // A row wraps only when coluna exceeds 4, so each row holds five buttons in columns 0 to
        // 4; the sixth company lands in column 0 of row 1.
        final int qntidadeColunas = 4;
        int size = 0;
        for (Empresa emp : empresas) {
            Button button = new Button(emp.getNome_fantasia() + "\n" + emp.getCnpj());
            button.setPrefSize(Double.MAX_VALUE, Double.MAX_VALUE);
            button.getStyleClass().add("btn-theme-j");
            button.setFocusTraversable(false);
            button.setOnAction(event -> {
                // The session is updated before the login opens, so the login screen sees the
                // chosen company and the parametro row loaded for its id.
                SessaoController.parametroLogado.setEmpresaPrincipal(emp.getId_empresa());
                SessaoController.empresaLogada = emp;
                SessaoController.parametroEmpresaLogado = SessaoController.defaultDao.parametroService.getByIDCustomQuery("select "
                        + SessaoController.defaultDao.parametroService.getFields(new Parametro())
                        + " from parametro where id_empresa = " + emp.getId_empresa(), new Parametro());
                startLogin(new Stage());
                Modulo.fecharJanela(gridFiliais.getScene());
            });
            gridFiliais.add(button, coluna, row);
            coluna++;
            if (coluna > qntidadeColunas) {
                coluna = 0;
                row++;
            }
            size++;
        }
    }

    public void startLogin(Stage stage) {
        try {
            // MainApp.palco points to the new stage before the login FXML is loaded.
            MainApp.palco = stage;
            Parent root = FXMLLoader.load(getClass().getResource("/fxml/LoginFXML.fxml"));
            Scene scene = new Scene(root);
            stage.setTitle("Acesso ao Metre");
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            stage.setResizable(false);
            Application.setUserAgentStylesheet(Application.STYLESHEET_MODENA);
            stage.setMaxWidth(800);
            stage.setMaxHeight(600);
            stage.setMinWidth(800);
            stage.setMinHeight(600);
            stage.setScene(scene);
            // Closing the login window exits the JVM instead of only hiding the stage.
            stage.setOnCloseRequest((WindowEvent event) -> {
                System.exit(0);
            });
            stage.show();
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao carregar a tela de Login");
        }
    }

    @FXML
    private void sair(ActionEvent event) {
        System.exit(0);
    }
}
