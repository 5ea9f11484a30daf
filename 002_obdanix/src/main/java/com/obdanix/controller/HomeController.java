/*
 * Drives the main window's navigation. Each button handler clears the central content pane,
 * restyles the menu buttons through setarSessao so only the chosen one is highlighted, loads that
 * screen's FXML and places its root in the pane. The controllers of the loaded screens are kept in
 * static fields so other code can reach the screen on display, and the instance itself is
 * published in Sessao.home. On initialize, start hides the ECF button for profiles other than
 * Administrador and Gerente and opens the Terminal screen. Only after that can resize bind the
 * loaded root to the pane size.
 */
package com.obdanix.controller;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.conexao.Sessao;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class HomeController implements Initializable {

    /**
     * Each static controller field holds the controller from the most recent load of its screen
     * and is replaced on every reload. It is null until that screen has been opened once, and it
     * is not cleared when another screen takes its place.
     */
    public static TerminalController terminalController;
    public static RecebimentoController recebimentoController;
    public static BalancaController balancaController;
    public static ImpressoraController impressoraController;
    public static ECFController ecfController;
    public static TEF_Controller tefController;
    @FXML
    private AnchorPane conteudo;
    @FXML
    public Button btnTerminal;
    @FXML
    public Button btnECF;
    @FXML
    public Button btnRecebimento;
    @FXML
    public Button btnBalanca;
    @FXML
    public Button btnImpressoras;
    @FXML
    public VBox vBox;
    /**
     * Root of the screen currently shown in conteudo; every navigation handler overwrites it with
     * the freshly loaded node.
     */
    AnchorPane cenacorrente;
    @FXML
    private Button btnTEF;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // start must run first because it loads the Terminal screen and sets cenacorrente, which
        // resize then binds. Calling resize before it would capture a null node, and its listeners
        // would throw NullPointerException on the first size change.
        start();
        resize(cenacorrente);
    }

    /**
     * Adds listeners to conteudo so the given node's preferred width and height follow the pane's
     * size from then on. The listeners fire only on later changes, so the current size must be
     * applied separately, as the navigation handlers do with setPrefSize.
     */
    public void resize(AnchorPane cena) {
        conteudo.widthProperty().addListener((observable, oldValue, newValue) -> {
            cena.setPrefWidth(newValue.doubleValue());
        });

        conteudo.heightProperty().addListener((observable, oldValue, newValue) -> {
            cena.setPrefHeight(newValue.doubleValue());
        });
    }

    /**
     * Gives the button matching menu a darker background and a 2px bottom border, and gives the
     * others the base background. Example: "Balanca" highlights btnBalanca and resets the other
     * five. "Usuario", "Transmissao" and "Licenca" highlight nothing and reset all six. Any other
     * value, such as "Inicio", resets all but btnTEF, which keeps its current style. A null menu
     * throws NullPointerException, as any String switch does.
     */
    public void setarSessao(String menu) {
        switch (menu) {
            case "Terminal":
                btnTerminal.setStyle("-fx-background-color: #0696d3; -fx-border-width: 0 0 2 0; -fx-border-color: #2B7AC3;");
                btnECF.setStyle("-fx-background-color: #03a9f4;");
                btnRecebimento.setStyle("-fx-background-color: #03a9f4;");
                btnBalanca.setStyle("-fx-background-color: #03a9f4;");
                btnImpressoras.setStyle("-fx-background-color: #03a9f4;");
                btnTEF.setStyle("-fx-background-color: #03a9f4;");
                break;
            case "ECF":
                btnECF.setStyle("-fx-background-color: #0696d3; -fx-border-width: 0 0 2 0; -fx-border-color: #2B7AC3;");
                btnTerminal.setStyle("-fx-background-color: #03a9f4;");
                btnRecebimento.setStyle("-fx-background-color: #03a9f4;");
                btnBalanca.setStyle("-fx-background-color: #03a9f4;");
                btnImpressoras.setStyle("-fx-background-color: #03a9f4;");
                btnTEF.setStyle("-fx-background-color: #03a9f4;");
                break;
            case "Formas":
                btnRecebimento.setStyle("-fx-background-color: #0696d3; -fx-border-width: 0 0 2 0; -fx-border-color: #2B7AC3;");
                btnECF.setStyle("-fx-background-color: #03a9f4;");
                btnTerminal.setStyle("-fx-background-color: #03a9f4;");
                btnBalanca.setStyle("-fx-background-color: #03a9f4;");
                btnImpressoras.setStyle("-fx-background-color: #03a9f4;");
                btnTEF.setStyle("-fx-background-color: #03a9f4;");
                break;
            case "Usuario":
                btnECF.setStyle("-fx-background-color: #03a9f4;");
                btnTerminal.setStyle("-fx-background-color: #03a9f4;");
                btnRecebimento.setStyle("-fx-background-color: #03a9f4;");
                btnBalanca.setStyle("-fx-background-color: #03a9f4;");
                btnImpressoras.setStyle("-fx-background-color: #03a9f4;");
                btnTEF.setStyle("-fx-background-color: #03a9f4;");
                break;
            case "Transmissao":
                btnECF.setStyle("-fx-background-color: #03a9f4;");
                btnTerminal.setStyle("-fx-background-color: #03a9f4;");
                btnRecebimento.setStyle("-fx-background-color: #03a9f4;");
                btnBalanca.setStyle("-fx-background-color: #03a9f4;");
                btnImpressoras.setStyle("-fx-background-color: #03a9f4;");
                btnTEF.setStyle("-fx-background-color: #03a9f4;");
                break;
            case "Licenca":
                btnECF.setStyle("-fx-background-color: #03a9f4;");
                btnTerminal.setStyle("-fx-background-color: #03a9f4;");
                btnRecebimento.setStyle("-fx-background-color: #03a9f4;");
                btnBalanca.setStyle("-fx-background-color: #03a9f4;");
                btnImpressoras.setStyle("-fx-background-color: #03a9f4;");
                btnTEF.setStyle("-fx-background-color: #03a9f4;");
                break;
            case "Balanca":
                btnBalanca.setStyle("-fx-background-color: #0696d3; -fx-border-width: 0 0 2 0; -fx-border-color: #2B7AC3;");
                btnECF.setStyle("-fx-background-color: #03a9f4;");
                btnTerminal.setStyle("-fx-background-color: #03a9f4;");
                btnRecebimento.setStyle("-fx-background-color: #03a9f4;");
                btnImpressoras.setStyle("-fx-background-color: #03a9f4;");
                btnTEF.setStyle("-fx-background-color: #03a9f4;");
                break;
            case "Impressora":
                btnImpressoras.setStyle("-fx-background-color: #0696d3; -fx-border-width: 0 0 2 0; -fx-border-color: #2B7AC3;");
                btnECF.setStyle("-fx-background-color: #03a9f4;");
                btnTerminal.setStyle("-fx-background-color: #03a9f4;");
                btnRecebimento.setStyle("-fx-background-color: #03a9f4;");
                btnBalanca.setStyle("-fx-background-color: #03a9f4;");
                btnTEF.setStyle("-fx-background-color: #03a9f4;");
                break;
            case "TEF":
                btnTEF.setStyle("-fx-background-color: #0696d3; -fx-border-width: 0 0 2 0; -fx-border-color: #2B7AC3;");
                btnECF.setStyle("-fx-background-color: #03a9f4;");
                btnTerminal.setStyle("-fx-background-color: #03a9f4;");
                btnRecebimento.setStyle("-fx-background-color: #03a9f4;");
                btnBalanca.setStyle("-fx-background-color: #03a9f4;");
                btnImpressoras.setStyle("-fx-background-color: #03a9f4;");
                break;
            default:
                btnECF.setStyle("-fx-background-color: #03a9f4;");
                btnTerminal.setStyle("-fx-background-color: #03a9f4;");
                btnRecebimento.setStyle("-fx-background-color: #03a9f4;");
                btnBalanca.setStyle("-fx-background-color: #03a9f4;");
                btnImpressoras.setStyle("-fx-background-color: #03a9f4;");
                break;
        }
    }

    /**
     * Clears the content pane without loading a screen. When Sessao has no logged-in user, it also
     * hides five of the navigation buttons.
     */
    private void toInicio(ActionEvent event) {
        setarSessao("Inicio");
        conteudo.getChildren().clear();

        if (Sessao.usuarioLogado == null) {
            btnTerminal.setVisible(false);
            btnImpressoras.setVisible(false);
            btnBalanca.setVisible(false);
            btnRecebimento.setVisible(false);
            btnECF.setVisible(false);
        }
    }

    @FXML
    private void toTerminal() {
        setarSessao("Terminal");
        // Clearing before loading means a failed load leaves the pane empty, with the IOException
        // only logged.
        conteudo.getChildren().clear();
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/TerminalFXML.fxml"));
            cenacorrente = loader.load();
            // The cast relies on the FXML declaring a TerminalController as its controller; any
            // other type throws ClassCastException, which is not caught here.
            terminalController = (TerminalController) loader.getController();
            // The size is taken from the pane at load time, with 100 less in height: a 1000x700
            // pane gives a 1000x600 preferred size.
            cenacorrente.setPrefSize(conteudo.getWidth(), conteudo.getHeight() - 100);
            conteudo.getChildren().add(cenacorrente);

        } catch (IOException e) {
            LogUtils.error(e);
        }
    }

    @FXML
    private void toECF() {
        setarSessao("ECF");
        conteudo.getChildren().clear();
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/ECFFXML.fxml"));
            cenacorrente = loader.load();
            ecfController = (ECFController) loader.getController();
            cenacorrente.setPrefSize(conteudo.getWidth(), conteudo.getHeight() - 100);
            conteudo.getChildren().add(cenacorrente);

        } catch (IOException e) {
            LogUtils.error(e);
        }
    }

    @FXML
    private void toFormas(ActionEvent event) {
        conteudo.getChildren().clear();
        setarSessao("Formas");
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/RecebimentoFXML.fxml"));
            cenacorrente = loader.load();
            recebimentoController = (RecebimentoController) loader.getController();
            // Unlike the other screens, this one gets the pane's full height.
            cenacorrente.setPrefSize(conteudo.getWidth(), conteudo.getHeight());
            conteudo.getChildren().add(cenacorrente);
        } catch (IOException e) {
            LogUtils.error(e);
        }
    }

    private void toTransferencia(ActionEvent event) {
        setarSessao("Transmissao");

    }

    @FXML
    private void Sair(ActionEvent event) {
        // Ends the whole JVM at once with status 0.
        System.exit(0);

    }

    private void toLicensa(ActionEvent event
    ) {
        setarSessao("Licenca");

    }

    @FXML
    private void toBalanca(ActionEvent event) {
        conteudo.getChildren().clear();
        setarSessao("Balanca");
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/BalancaFXML.fxml"));
            cenacorrente = loader.load();
            balancaController = (BalancaController) loader.getController();
            cenacorrente.setPrefSize(conteudo.getWidth(), conteudo.getHeight() - 100);
            conteudo.getChildren().add(cenacorrente);

        } catch (IOException e) {
            LogUtils.error(e);
        }
    }

    @FXML
    private void toImpressoras(ActionEvent event) {
        conteudo.getChildren().clear();
        setarSessao("Impressora");
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/ImpressoraFXML.fxml"));
            cenacorrente = loader.load();
            impressoraController = (ImpressoraController) loader.getController();
            cenacorrente.setPrefSize(conteudo.getWidth(), conteudo.getHeight() - 100);
            conteudo.getChildren().add(cenacorrente);
        } catch (IOException e) {
            LogUtils.error(e);
        }
    }

    @FXML
    private void toTEF(ActionEvent event) {
        conteudo.getChildren().clear();
        setarSessao("TEF");
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/TEF_FXML.fxml"));
            cenacorrente = loader.load();
            tefController = (TEF_Controller) loader.getController();
            // Besides the Terminal root loaded at startup, only this screen is bound to later pane
            // resizes. The other screens keep the size set when they load.
            resize(cenacorrente);
            cenacorrente.setPrefSize(conteudo.getWidth(), conteudo.getHeight() - 100);
            conteudo.getChildren().add(cenacorrente);
        } catch (IOException e) {
            LogUtils.error(e);

        }

    }

    private void start() {
        // Publishes this instance so other code can reach the home controller through Sessao.
        Sessao.home = this;
        // A profile whose description is neither Administrador nor Gerente loses the ECF button
        // from the menu box. Sessao.perfil must be set before this controller initializes, or
        // getDescricao fails with NullPointerException.
        if (!Sessao.perfil.getDescricao().equals("Administrador") && !Sessao.perfil.getDescricao().equals("Gerente")) {
            vBox.getChildren().remove(btnECF);
        }
        toTerminal();

    }

}
