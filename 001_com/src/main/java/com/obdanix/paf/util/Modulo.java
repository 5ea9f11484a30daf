/*
 * Switches the main window's content among FXML screens and opens FXML files in new windows,
 * keeping the screens that are reused in static fields of AppControllerController. A content
 * switch loads an FXML root, clears the target AnchorPane (usually
 * AppControllerController.appControllerController.conteudo) and adds the root, so a load that
 * fails leaves the previous screen in place. On later calls the cached screens are put back and
 * refreshed through their controller fields (init, startData, loadDatas), so those fields must be
 * non-null by then. Window helpers build a Stage around a loaded root and differ in decoration,
 * modality, owner, size and whether they block with showAndWait. The helpers that take a Region
 * show it while a blocking window is open and hide it again after that window closes.
 */
package com.obdanix.paf.util;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.app.MainApp;
import com.obdanix.controller.AppControllerController;
import com.obdanix.controller.DadosInformadosNfceController;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.PedidoBalcaoController;
import com.obdanix.controller.SessaoController;
import com.obdanix.controller.TransferenciasController;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.swing.JOptionPane;

/**
 * Only mudarConteudo and abrirJanelaDadosNFCE are instance methods; every other member is static
 * and can be called without creating a Modulo.
 */
public class Modulo {

    /**
     * Shared by every static method, but most calls go through it to FXMLLoader.load(URL), which
     * is a static method that builds its own loader and ignores this instance's state. Only
     * mudarConteudo uses the instance itself, through load(InputStream) and getRoot.
     */
    static FXMLLoader loader = new FXMLLoader();

    /**
     * Loads fxmlpath with the shared loader instance and puts its root inside boxConteudo,
     * replacing whatever was there; the path must resolve on the classpath, because openStream is
     * called on the resource URL.
     */
    public void mudarConteudo(String fxmlpath, AnchorPane boxConteudo) {
        try {
            // Clearing root and controller before each reuse lets this load create its own root
            // and controller from the FXML; a controller left over from the previous call would
            // clash with an fx:controller attribute in the file.
            loader.setRoot(null);
            loader.setController(null);
            // This instance load is what fills the loader's root, which getRoot reads back on the
            // next statement.
            loader.load(MainApp.class.getResource(fxmlpath).openStream());
        } catch (IOException e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Não foi possível carregar o FXML! Verifique o caminho.");
        }
        // The FXML's top element must be an AnchorPane, otherwise this cast throws
        // ClassCastException, which this method does not catch.
        AnchorPane root = (AnchorPane) loader.getRoot();
        boxConteudo.getChildren().clear();
        boxConteudo.getChildren().add(root);
        // This is the only switch that passes 5 to Resize.margin; the others pass 0.
        Resize.margin(root, 5);
    }

    /**
     * Shows the home screen, reusing the cached pane when both the home controller and its pane
     * exist, and loading HomeApp.fxml otherwise.
     */
    public static void toHome2() {
        if (AppControllerController.homeController != null && AppControllerController.pHomeController !=null) {
            try {

                // Replaces child 0 rather than clearing, so conteudo must already hold at least
                // one child; on an empty list the IndexOutOfBoundsException is caught and printed,
                // and the home screen is not shown.
                AppControllerController.appControllerController.conteudo.getChildren().set(0, AppControllerController.pHomeController);
                // The cached screen is re-initialised with an empty string and its view reloads
                // its type list, so state left from the last visit is refreshed.
                AppControllerController.homeController.init("");
                AppControllerController.homeController.homeView.carregarTipo();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // This branch stores only the pane, never homeController, so the cached branch
                // above is taken only after homeController has been set somewhere else.
                AppControllerController.pHomeController = (Parent) loader.load(MainApp.class.getResource("/fxml/HomeApp.fxml"));
                Resize.margin(AppControllerController.pHomeController, 0.0);
                AppControllerController.appControllerController.conteudo.getChildren().clear();
                AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pHomeController);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Shows the self-service screen, reusing pAutoAtendimentoController once it has been loaded.
     */
    public static void toToten() {
        // The reuse test checks the application controller and the cached pane, not a self-service
        // controller, so no refresh call is made on reuse.
        if (AppControllerController.appControllerController != null && AppControllerController.pAutoAtendimentoController!=null){
            try {
                AppControllerController.appControllerController.conteudo.getChildren().set(0, AppControllerController.pAutoAtendimentoController);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                AppControllerController.pAutoAtendimentoController = (Parent) loader.load(MainApp.class.getResource("/fxml/AutoatendimentoFXML.fxml"));
                Resize.margin(AppControllerController.pAutoAtendimentoController, 0);
                AppControllerController.appControllerController.conteudo.getChildren().clear();
                AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pAutoAtendimentoController);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }    
    
    /**
     * Shows the courier dispatch screen; the cache test is on expedicaoEntregadoresController,
     * while the pane that is shown is pExpedicaoController.
     */
    public static void toEntregaDelivery(){
        if(AppControllerController.expedicaoEntregadoresController==null){
            try {
                AppControllerController.pExpedicaoController = (Parent) loader.load(MainApp.class.getResource("/fxml/ExpedicaoEntregadoresFXML.fxml"));
                Resize.margin(AppControllerController.pExpedicaoController, 0);
                AppControllerController.appControllerController.conteudo.getChildren().clear();
                AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pExpedicaoController);
            } catch (IOException ex) {
                LogUtils.error(ex);
            }
        }else{
            AppControllerController.appControllerController.conteudo.getChildren().clear();
            AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pExpedicaoController);
            // The reused screen reloads its data on each visit, so the list reflects changes made
            // since it was last shown.
            AppControllerController.expedicaoEntregadoresController.loadDatas();
        }
    }
    
    /**
     * Opens the fiscal menu in a new, non-owned and non-modal window each time it is called; load
     * errors are only logged.
     */
    public static void toMenuFiscal() {
        try {
            final Stage stage = new Stage();
            
            Parent root = (Parent) loader.load(MainApp.class.getResource("/fxml/MenuFiscalFXML.fxml"));
            Scene scene = new Scene(root);

            stage.setTitle("Metre - Menu Fiscal 2.5.E ");
            stage.setResizable(false);

            // setUserAgentStylesheet is application-wide, so this call sets Modena as the default
            // look for every window of the application, not only this one.
            Application.setUserAgentStylesheet(Application.STYLESHEET_MODENA);
            stage.setScene(scene);
            stage.show();


        } catch (Exception e) {
            LogUtils.error(e);
        }
    }
    
    /**
     * Same window setup as toMenuFiscal, with ParametrosGeracaoFXML.fxml and the application icon
     * added.
     */
    public static void abreParametrosGeracao() {
        try {
            final Stage stage = new Stage();
            
            Parent root = (Parent) loader.load(MainApp.class.getResource("/fxml/ParametrosGeracaoFXML.fxml"));
            Scene scene = new Scene(root);
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            stage.setTitle("Metre - Parâmetros para Relatório 2.5.E ");
            stage.setResizable(false);
            
            Application.setUserAgentStylesheet(Application.STYLESHEET_MODENA);
            stage.setScene(scene);
            stage.show();
            
            
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }        
    
    /**
     * nome is a file name relative to /fxml/, so nome "X.fxml" loads "/fxml/X.fxml"; a name that
     * does not resolve ends in the catch, which only logs it.
     */
    public static void abreTransmissaoAoFisco(String nome) {
        try {
            Parent root = (Parent) loader.load(MainApp.class.getResource("/fxml/" + nome));
            Stage stage = new Stage();
            Scene scene = new Scene(root);
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            stage.setTitle("Metre - Transmissão de Dados ao Fisco 2.5.E ");
            stage.setResizable(false);
            
            Application.setUserAgentStylesheet(Application.STYLESHEET_MODENA);
            stage.setScene(scene);
            stage.show();
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }      

    /**
     * Shows the courier registration screen, loading it on first use; unlike toEntregaDelivery,
     * the reused screen gets no refresh call.
     */
    public static void toEntregadores(){
        if(AppControllerController.entregadorController==null){
            try {
                AppControllerController.pEntregadorController = (Parent) loader.load(MainApp.class.getResource("/fxml/EntregadorFXML.fxml"));
                Resize.margin(AppControllerController.pEntregadorController, 0);
                AppControllerController.appControllerController.conteudo.getChildren().clear();
                AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pEntregadorController);
            } catch (IOException ex) {
                LogUtils.error(ex);
            }
        }else{
            AppControllerController.appControllerController.conteudo.getChildren().clear();
            AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pEntregadorController);
        }
    }

    /**
     * Shows the table screen; after the first load it is reused and re-initialised, except when
     * TransferenciasController.situacao is 1.
     */
    public static void toMesa2() {

        try {
            if (AppControllerController.mesaController == null) {
                AppControllerController.pMesaController = (Parent) loader.load(MainApp.class.getResource("/fxml/MesaFXML.fxml"));
                Resize.margin(AppControllerController.pMesaController, 0.0);
                AppControllerController.appControllerController.conteudo.getChildren().clear();
                AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pMesaController);

            } else {
                // situacao 1 forces a fresh load of MesaFXML.fxml even though a cached screen
                // exists, replacing the cached pane with the new one.
                if (TransferenciasController.situacao == 1) {
                    AppControllerController.pMesaController = (Parent) loader.load(MainApp.class.getResource("/fxml/MesaFXML.fxml"));
                    Resize.margin(AppControllerController.pMesaController, 0.0);
                    AppControllerController.appControllerController.conteudo.getChildren().clear();
                    AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pMesaController);

                } else {
                    AppControllerController.appControllerController.conteudo.getChildren().clear();
                    AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pMesaController);
                    AppControllerController.mesaController.init();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only asks the JVM to collect garbage after the switch; the JVM may ignore the request.
        System.gc();

    }

    /**
     * Shows the account search screen, loading it once and afterwards reusing it and calling
     * startData to refresh it.
     */
    public static void toLocalizarConta() {
        try {
            if (AppControllerController.localizarContaController == null) {
                AppControllerController.pLocalizaContaController = (Parent) loader.load(MainApp.class.getResource("/fxml/LocalizarContaFXML.fxml"));
                Resize.margin(AppControllerController.pLocalizaContaController, 0.0);
                AppControllerController.appControllerController.conteudo.getChildren().clear();
                AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pLocalizaContaController);

            } else {
                AppControllerController.appControllerController.conteudo.getChildren().clear();
                AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pLocalizaContaController);
                AppControllerController.localizarContaController.startData();

            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("ERRO ");
        }
        System.gc();
    }

    /**
     * Always loads a fresh GarconFXML.fxml into the given pane, without caching, and prints any
     * error instead of rethrowing it.
     */
    public static void toGarcom(AnchorPane conteudo) {
        try {

            AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/GarconFXML.fxml"));
            Resize.margin(pane, 0.0);
            conteudo.getChildren().clear();
            conteudo.getChildren().add(pane);
            Resize.margin(conteudo, 0);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("ERRO ");
        }
    }

    /**
     * Picks one of two cached copies of PedidoBalcaoFXML.fxml by PedidoBalcaoController.tipo:
     * "balcao" uses pBalcaoController, and any other value uses pDeliveryController. For example,
     * with tipo "entrega" and pDeliveryController null, the second branch loads a new copy; on the
     * next call with the same tipo, the last branch reuses it and calls DeliveryController.init().
     */
    public static void toBalcao(AnchorPane conteudo) {
        // tipo must be non-null, since equals is called on it in every branch.
        if (AppControllerController.pBalcaoController == null && PedidoBalcaoController.tipo.equals("balcao")) {
            try {

                AppControllerController.pBalcaoController = (Parent) loader.load(MainApp.class.getResource("/fxml/PedidoBalcaoFXML.fxml"));
                Resize.margin(AppControllerController.pBalcaoController, 0.0);
                AppControllerController.appControllerController.conteudo.getChildren().clear();
                AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pBalcaoController);
            } catch (IOException ex) {
                Logger.getLogger(Modulo.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (AppControllerController.pDeliveryController == null && !PedidoBalcaoController.tipo.equals("balcao")) {
            try {

                AppControllerController.pDeliveryController = (Parent) loader.load(MainApp.class.getResource("/fxml/PedidoBalcaoFXML.fxml"));
                Resize.margin(AppControllerController.pDeliveryController, 0.0);
                AppControllerController.appControllerController.conteudo.getChildren().clear();
                AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pDeliveryController);
            } catch (IOException ex) {
                Logger.getLogger(Modulo.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            try {

                // The last branch is reached only when the copy for the current tipo is already
                // cached, so the pane added here is never null.
                AppControllerController.appControllerController.conteudo.getChildren().clear();
                if (PedidoBalcaoController.tipo.equals("balcao")) {
                    AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pBalcaoController);
                    AppControllerController.balcaoController.init();
                } else {
                    AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pDeliveryController);
                    AppControllerController.DeliveryController.init();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Loads the dispatch screen into origem on first use, and later reuses it resized to origem's
     * current size.
     */
    public static void toLoadExpedicao(AnchorPane origem) {
        if (AppControllerController.pExpedicao == null) {
            try {

                AppControllerController.pExpedicao = (Parent) loader.load(MainApp.class.getResource("/fxml/ExpedicaoFXML.fxml"));

                Resize.margin(AppControllerController.pExpedicao, 0);
                origem.getChildren().clear();

                origem.getChildren().add(AppControllerController.pExpedicao);

                // Links the dispatch controller to the delivery order controller;
                // AppControllerController.expedicaoController must be non-null by this point,
                // which this method does not itself ensure.
                AppControllerController.expedicaoController.balcaoController = AppControllerController.DeliveryController;

            } catch (IOException ex) {
                Logger.getLogger(Modulo.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {

            AnchorPane ap = (AnchorPane) AppControllerController.pExpedicao;
            // The cached root is cast to AnchorPane and given origem's present width and height,
            // because origem may have changed size since the first load.
            ap.setPrefSize(origem.getWidth(), origem.getHeight());

            origem.getChildren().clear();

            origem.getChildren().add(ap);
            AppControllerController.expedicaoController.init();
            AppControllerController.expedicaoController.carregarQuantidades();
            // The link is set again after init and carregarQuantidades, so it points at whichever
            // delivery controller is current on this call.
            AppControllerController.expedicaoController.balcaoController = AppControllerController.DeliveryController;
        }
    }

    /**
     * Loads fxml into conteudo when its root is a BorderPane or an AnchorPane, probing the root
     * type by loading the file before loading it again for display.
     */
    public static void toDefault(AnchorPane conteudo, String fxml) throws IOException {

        Pane pane = new Pane();
        // Each probe is a complete static load, so the FXML and its controller are built again for
        // every check: a BorderPane root is loaded twice in all, an AnchorPane root three times.
        if (loader.load(MainApp.class.getResource(fxml)) instanceof BorderPane) {
            FXMLLoader loaderBorder = new FXMLLoader();
            pane = (Pane) loaderBorder.load(MainApp.class.getResource(fxml));
        } else if (loader.load(MainApp.class.getResource(fxml)) instanceof AnchorPane) {
            FXMLLoader loaderPane = new FXMLLoader();
            pane = (Pane) loaderPane.load(MainApp.class.getResource(fxml));
        }
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }

    /**
     * Loads any FXML whose root is an AnchorPane into conteudo; an IOException goes to the caller,
     * and a root of another type throws ClassCastException.
     */
    public static void toDefaultAnchor(AnchorPane conteudo, String fxml) throws IOException {

        AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource(fxml));
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }

    /**
     * Fixed-path form of toDefaultAnchor for the comandas screen, loaded fresh on each call.
     */
    public static void toComandas(AnchorPane conteudo) throws IOException {

        AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/ComandasFXML.fxml"));
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }
    
    
    /**
     * Fixed-path form of toDefaultAnchor for table management, loaded fresh on each call.
     */
    public static void toGerenciarMesa(AnchorPane conteudo) throws IOException {

        AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/GerenciamentoMesasFXML.fxml"));
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }    
    
    
    

    /**
     * Fixed-path form of toDefaultAnchor for the client screen.
     */
    public static void toCliente(AnchorPane conteudo) throws IOException {

        AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/ClienteFXML.fxml"));
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }

    /**
     * Fixed-path form of toDefaultAnchor for the other-functions screen.
     */
    public static void toFuncoes(AnchorPane conteudo) throws IOException {

        AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/OutrasFuncoesFXML.fxml"));
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }

    /**
     * Fixed-path form of toDefaultAnchor for client registration.
     */
    public static void toCadastroCliente(AnchorPane conteudo) throws IOException {

        AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/CadastroClienteFXML.fxml"));
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }

    /**
     * Requires SessaoController.parametroLogado to be set and getTipoFechamento to return
     * non-null, because equals is called on its result before anything is loaded.
     */
    public static void toCaixa(AnchorPane conteudo) throws IOException {
        String caminho = "/fxml/CaixaConferidoFXML.fxml";
        if (SessaoController.parametroLogado.getTipoFechamento().equals("1")) {
            caminho = "/fxml/CaixaConferidoFXML.fxml";
        }
        AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource(caminho));
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }

    /**
     * Fixed-path form of toDefaultAnchor for the transfers screen.
     */
    public static void toTransferencia(AnchorPane conteudo) throws IOException {

        AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/TransferenciasFXML.fxml"));
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }

    /**
     * Fixed-path form of toDefaultAnchor for opening the cash register.
     */
    public static void toAbrirCaixa(AnchorPane conteudo) throws IOException {

        AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/AbrirCaixaFXML.fxml"));
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }

    /**
     * Fixed-path form of toDefaultAnchor for checking accounts, loading
     * DetalhamentoContaFXML.fxml.
     */
    public static void toConferenciaContas(AnchorPane conteudo) throws IOException {

        AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/DetalhamentoContaFXML.fxml"));
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }
    
    /**
     * Fixed-path form of toDefaultAnchor for the card check screen.
     */
    public static void toConferenciaCartoes(AnchorPane conteudo) throws IOException {

        AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/ConferenciaCartoesFXML.fxml"));
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }    
    
    /**
     * Fixed-path form of toDefaultAnchor for the cash check screen.
     */
    public static void toConferenciasCaixa(AnchorPane conteudo) throws IOException {

        AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/ConferenciasCaixaFXML.fxml"));
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }
    

    /**
     * After the user confirms, starts the login flow in a new Stage and then closes the main
     * page's window; if the user declines, nothing changes.
     */
    public static void toLogin(AnchorPane conteudo) {
        try {

            if (Mensagem.mensagemConfirm("Deseja realmente trocar de usuário?")) {

                // Login is started before the main window is closed; any exception from either
                // step is swallowed without a log, so a failure before fecharJanela leaves the
                // main window open.
                AppControllerController.splashController.startLogin(new Stage());

                fecharJanela(MainApp.page.getScene().getWindow());
            }
        } catch (Exception e) {

        }

    }

    /**
     * Chooses the scale screen from the INI setting Balancas1/tipoImplementacao: "1" loads
     * NovaBalancaFXML.fxml, any other value or a missing one loads BalancaFXML.fxml.
     */
    public static void toPesagem(AnchorPane conteudo) {

        AnchorPane pane;
        try {

            // The constant is on the left of equals so that a null value for the key does not
            // throw and simply selects the default screen.
            if ("1".equals(SessaoController.iniBalancas.get("Balancas1", "tipoImplementacao"))) {
                pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/NovaBalancaFXML.fxml"));
            } else {
                pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/BalancaFXML.fxml"));
            }
            Resize.margin(pane, 0);
            conteudo.getChildren().clear();
            conteudo.getChildren().add(pane);
            Resize.margin(conteudo, 0);

        } catch (Exception e) {

            // Any failure above, including a failed read of the INI file or a failed load of the
            // new screen, falls back to BalancaFXML.fxml; if that also fails, only a console
            // message is printed.
            try {
                pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/BalancaFXML.fxml"));
                Resize.margin(pane, 0);
                conteudo.getChildren().clear();
                conteudo.getChildren().add(pane);
                Resize.margin(conteudo, 0);
            } catch (IOException ex) {
                System.out.println("O SISTEMA NÂO ESTA LOCALIZANDO O FXML BalancaFXML");
            }

        }
    }

    /**
     * Generic form of toDefaultAnchor that swallows IOException without a log; because clear comes
     * after the load, a failed load leaves conteudo's old content unchanged.
     */
    public static void to(AnchorPane conteudo, String fxml) {
        try {
            AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource(fxml));
            Resize.margin(pane, 0);
            conteudo.getChildren().clear();
            conteudo.getChildren().add(pane);
            Resize.margin(conteudo, 0);

        } catch (IOException e) {
        }

    }

    /**
     * Same pattern as the method to, with ComboFXML.fxml fixed.
     */
    public static void toCombo(AnchorPane conteudo) {
        try {
            AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/ComboFXML.fxml"));
            Resize.margin(pane, 0);
            conteudo.getChildren().clear();
            conteudo.getChildren().add(pane);
            Resize.margin(conteudo, 0);

        } catch (IOException e) {
        }

    }

    /**
     * Same pattern as the method to, with PizzariaFXML.fxml fixed.
     */
    public static void toPizzaria(AnchorPane conteudo) {
        try {
            AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/PizzariaFXML.fxml"));
            Resize.margin(pane, 0);
            conteudo.getChildren().clear();
            conteudo.getChildren().add(pane);
            Resize.margin(conteudo, 0);

        } catch (IOException e) {
        }

    }    

    /**
     * Embeds the product search screen in conteudo, unlike consultarProduto, which opens it in its
     * own window.
     */
    public static void toConsultarProduto(AnchorPane conteudo) throws IOException {

        AnchorPane pane = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/ConsultaProdutoFXML.fxml"));
        Resize.margin(pane, 0);
        conteudo.getChildren().clear();
        conteudo.getChildren().add(pane);
        Resize.margin(conteudo, 0);
    }

    /**
     * Opens product search in a borderless window that blocks cenaGet's window, building the
     * screen on first use and reusing its scene afterwards.
     */
    public static void consultarProduto(Scene cenaGet) {
        try {

            Stage stage = new Stage();

           
            Scene cena;
            // The first branch caches the root in pConsultarProdutoController;
            // consultaProdutoController must be set during that load, because init is called on it
            // below.
            if (AppControllerController.consultaProdutoController == null) {
                AppControllerController.pConsultarProdutoController = (Parent) loader.load(MainApp.class.getResource("/fxml/ConsultaProdutoFXML.fxml"));
                cena = new Scene(AppControllerController.pConsultarProdutoController);
                stage.setScene(cena);

            } else {
                try {
                    // The reused root brings its existing scene into the new stage, so text and
                    // filters stay as they were except for what is reset below.
                    stage.setScene(AppControllerController.pConsultarProdutoController.getScene());
                } catch (Exception e) {
                    // A cena anterior não pôde ser reaproveitada: recarrega a tela.
                    AppControllerController.pConsultarProdutoController = (Parent) loader.load(MainApp.class.getResource("/fxml/ConsultaProdutoFXML.fxml"));
                    cena = new Scene(AppControllerController.pConsultarProdutoController);
                    stage.setScene(cena);
                }
                
                // Only a reused screen has its search box cleared and focused; a fresh load starts
                // empty anyway.
                AppControllerController.consultaProdutoController.iptPesquisa.setText("");
                AppControllerController.consultaProdutoController.iptPesquisa.requestFocus();

            }
            stage.setResizable(false);
            stage.getIcons().add(
                    new Image("/imagens/Logo7272.png"));

            // Style, modality and owner must be set before the stage is first shown; JavaFX
            // rejects these calls on a stage that has already been shown.
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(
                    cenaGet.getWindow());

            // show returns at once, so init runs while the window is already visible and the
            // caller keeps going without waiting for it to close.
            stage.show();
            AppControllerController.consultaProdutoController.init();

        } catch (IOException e) {

        }
    }
    
    /**
     * Opens product search and prefills it with descricao, then filters; this works because
     * consultarProduto returns without waiting for the window to close.
     */
    public static void consultarProduto(Scene cenaGet, String descricao) {
        try {
            consultarProduto(cenaGet);
            AppControllerController.consultaProdutoController.iptPesquisa.setText(descricao);
            AppControllerController.consultaProdutoController.iptPesquisa.requestFocus();
            AppControllerController.consultaProdutoController.updateFilteredData();
            
            System.out.println("Abriu a pesquisa 2");

        } catch (Exception e) {
            LogUtils.error(e);
        }
    }
    

    /**
     * Always loads a fresh account closing screen into the main content, with no cache check; the
     * IOException named in the signature is swallowed inside, so callers never receive it.
     */
    public static void toFechamentoConta() throws IOException {
        try {

            try {
                AppControllerController.pFechamentoContaController = (Parent) loader.load(MainApp.class.getResource("/fxml/FechamentoContaFXML.fxml"));
                Resize.margin(AppControllerController.pFechamentoContaController, 0.0);
                AppControllerController.appControllerController.conteudo.getChildren().clear();
                AppControllerController.appControllerController.conteudo.getChildren().add(AppControllerController.pFechamentoContaController);
            } catch (IOException e) {
            }
            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   

    
    /**
     * Opens url in a borderless window that blocks w and waits for it to close; the root must be a
     * BorderPane, or the ClassCastException propagates.
     */
    public static void novaJanela(URL url, Window w) {
        try {
            Stage stage = new Stage();
            BorderPane cena = (BorderPane) loader.load(url);
            
            Scene cen = new Scene(cena);

            
            stage.setScene(cen);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(w);
            
            try {
                // An error raised while the window is open is logged here, so the method still
                // returns normally to its caller.
                stage.showAndWait();
            } catch (Exception e) {
                LogUtils.error(e);
            }
            

        } catch (IOException e) {
            
        }
    }    
    
    /**
     * Opens the account search screen as a positioned, borderless window over ws and blocks until
     * it closes. The controller argument is only tested for null: null loads urlFxml and caches
     * its root and scene, anything else reuses the cached scene. The parameters run x, y, h, w, so
     * callers must pass height before width.
     */
    public static void abreJanelaLoaded(Object controller, URL urlFxml,  Window ws, String titulo, double x, double y, double h, double w, Region r) {
        try{
        Stage stage = new Stage();
        AnchorPane cena = new AnchorPane();
        Scene cen;

        // The root from this load is stored in pLocalizaContaController and its scene in
        // sLocalizaContaController, replacing any earlier cache.
        if (controller == null) {

            cena = (AnchorPane) loader.load(urlFxml);
            AppControllerController.pLocalizaContaController = cena;
            cen = new Scene(cena);        
            AppControllerController.sLocalizaContaController = cen;

        } else {

            // Reuse depends on sLocalizaContaController having been stored by an earlier call with
            // a null controller; otherwise the scene here is null.
            cen = AppControllerController.sLocalizaContaController;

        }
        
            // startData runs in both branches, before the window is shown, so the search data is
            // reloaded on every opening.
            AppControllerController.localizarContaController.startData();
        
        stage.setScene(cen);
        stage.setTitle(titulo + "2.5.E ");
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setResizable(false);

        stage.setX(x);
        stage.setY(y);

        // Width and height are reduced by 1 and 62; for example, w 1024 and h 768 give a window
        // 1023 wide and 706 high.
        stage.setWidth(w - 1);
        stage.setHeight(h - 62);

        stage.getIcons().add(
                new Image("/imagens/Logo7272.png"));

        stage.initOwner(ws);
        
        if(r!=null){
            r.setVisible(true);
        }
        
        
        // Blocks here until the window is closed; the Region r stays visible for all of that time.
        stage.showAndWait();
        
        if(r!=null){
            r.setVisible(false);
        }
    } catch (IOException e) {
        LogUtils.error(e);
        JOptionPane.showMessageDialog(null, "Janela não encontrada. Verifique o path do FXML!", "Erro", JOptionPane.ERROR_MESSAGE);
    }
    }

    /**
     * Opens url maximized and blocks until it closes; with no owner and no modality set, other
     * windows stay usable.
     */
    public static void novaJanelaAnchorFullScreen(URL url) {

        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.setResizable(false);
            stage.setMaximized(true);

            stage.showAndWait();

        } catch (IOException e) {
            LogUtils.error(e);
        }

    }
    
    /**
     * Same as novaJanelaAnchorFullScreen, but the user can resize the window after leaving
     * maximized state.
     */
    public static void novaJanelaAnchorFullScreenResize(URL url) {

        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.setResizable(true);
            stage.setMaximized(true);

            stage.showAndWait();

        } catch (IOException e) {
            LogUtils.error(e);
        }

    }    

    /**
     * Opens url as a borderless window that blocks only s, and returns at once without waiting for
     * it to close.
     */
    public static void novaJanelaAnchor(URL url, Window s) {

        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(s);
            
            stage.show();

        } catch (IOException e) {
            LogUtils.error(e);
        }

    }
    
    /**
     * Blocking form of novaJanelaAnchor that shows r until the window closes; r may be null.
     */
    public static void novaJanelaAnchor(URL url, Window s, Region r) {

        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(s);
            
            if(r!=null){
                r.setVisible(true);
            }
            
            stage.showAndWait();
            if(r!=null){
                r.setVisible(false);
            }

        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.error(e);
        }

    }    

    /**
     * Blocks until the window closes, then returns o as passed in; the method never reads or
     * changes o itself. The result is null only when loading url fails.
     */
    public static Object novaJanelaAnchorWait(URL url, Window s, Object o) {
        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(s);
            
            stage.showAndWait();
            return o;

        } catch (IOException e) {
            LogUtils.error(e);
        }
        return null;
    }
    
    
    /**
     * Non-blocking, positioned form of novaJanelaAnchor; the size gets the same reduction as
     * abreJanelaLoaded, so width 800 and heig 600 give 799 by 538.
     */
    public static void novaJanelaAnchor(URL url, Window s, double x, double y, double width, double heig ){
        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.setResizable(false);           
            
            stage.setX(x);
            stage.setY(y);
            stage.setWidth(width-1);
            stage.setHeight(heig-62);
            
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(s);
            
            stage.show();
        } catch (IOException ex) {
            Logger.getLogger(Modulo.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }
    
    /**
     * Blocking form of the positioned novaJanelaAnchor that also shows r while the window is open.
     */
    public static void novaJanelaAnchor(URL url, Window s, double x, double y, double width, double heig, Region r ){
        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.setResizable(false);           
            
            stage.setX(x);
            stage.setY(y);
            stage.setWidth(width-1);
            stage.setHeight(heig-62);
            
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(s);
            if(r!=null){
                r.setVisible(true);
            }
            stage.showAndWait();
            if(r!=null){
                r.setVisible(false);
            }
        } catch (IOException ex) {
            Logger.getLogger(Modulo.class.getName()).log(Level.SEVERE, null, ex);
        }        
    } 
    
    /**
     * Blocking, positioned window without a Region; it returns void, unlike the other
     * novaJanelaAnchorWait.
     */
    public static void novaJanelaAnchorWait(URL url, Window s, double x, double y, double width, double heig ){
        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.setResizable(false);           
            
            stage.setX(x);
            stage.setY(y);
            stage.setWidth(width-1);
            stage.setHeight(heig-62);
            
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(s);
            
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(Modulo.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }  

    /**
     * Opens url without blocking and returns its controller, so the caller can pass data to the
     * screen after it appears; returns null when loading fails.
     */
    public static Object novaJanelaAnchorController(URL url, Window s) {
        try {
            Stage stage = new Stage();
            // A separate loader instance is needed here, because only an instance load keeps the
            // controller for getController; the static load used elsewhere does not expose it.
            FXMLLoader loader = new FXMLLoader(url);
            AnchorPane cena = loader.load();
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(s);
            stage.show();

            return loader.getController();
        } catch (IOException e) {
            LogUtils.error(e);
        }
        return null;
    }
    
    /**
     * Same as novaJanelaAnchorController, but with a standard frame and resizing allowed.
     */
    public static Object novaJanelaAnchorControllerDecorated(URL url, Window s) {
        try {
            Stage stage = new Stage();
            FXMLLoader loader = new FXMLLoader(url);
            AnchorPane cena = loader.load();
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.setResizable(true);
            stage.initStyle(StageStyle.DECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(s);
            stage.show();

            return loader.getController();
        } catch (IOException e) {
            LogUtils.error(e);
        }
        return null;
    }    

    /**
     * Opens url in a framed, resizable window that blocks s, and returns without waiting for it to
     * close.
     */
    public static void novaJanelaAnchorDecorated(URL url, Window s) {
        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            stage.setResizable(true);
            stage.initStyle(StageStyle.DECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(s);

            stage.show();

        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.error(e);
        }

    }
    
    /**
     * Opens url maximized over s with no modality, so s and other windows stay usable; the call
     * does not wait for the window to close.
     */
    public static void novaJanelaAnchorDecoratedNoModal(URL url, Window s){
        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            stage.setScene(new Scene(cena));
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            stage.setAlwaysOnTop(false);
            stage.initOwner(s);
            stage.setMaximized(true);
            stage.show();
        } catch (IOException ex) {
            Logger.getLogger(Modulo.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Framed, fixed-size form that blocks until the window closes; s and r are both optional, and
     * a null s leaves the window unowned.
     */
    public static void novaJanelaAnchorDecorated(URL url, Window s, Region r) {
        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            stage.setResizable(false);
            stage.initStyle(StageStyle.DECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            
            // With no owner, WINDOW_MODAL is treated as no modality in JavaFX, so a null s blocks
            // no window.
            if(s!=null)
            stage.initOwner(s);
        
            if(r!=null)
            r.setVisible(true);

            stage.showAndWait();
            
            if(r!=null)
            r.setVisible(false);

        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.error(e);
        }

    }
    
     /**
      * Opens url maximized and resizable, optionally owned by s, and blocks the caller until it
      * closes.
      */
     public static void novaJanelaAnchorDecoratedMax(URL url, Window s, Region r) {
        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            stage.setResizable(true);
            
            // No modality is set, so the owner stays usable even though showAndWait blocks the
            // calling code.
            stage.setMaximized(true);
            

            
            if(s!=null)
            stage.initOwner(s);
            
            if(r!=null)
            r.setVisible(true);

            stage.showAndWait();
            
            if(r!=null)
            r.setVisible(false);

        } catch (IOException e) {
            LogUtils.error(e);
        }

    }
  

    /**
     * Borderless window blocking s, maximized according to maximized; that flag must be non-null,
     * because unboxing a null Boolean throws.
     */
    public static void novaJanelaAnchorUNDecorated(URL url, Window s, Region r, Boolean maximized) {
        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            stage.setResizable(false);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            // Maximizing is set before show, so the window opens already filling the screen when
            // maximized is true.
            stage.setMaximized(maximized);

            stage.initOwner(s);

            System.out.println("R é NULO? " + (r == null));

            if (r != null) {
                r.setVisible(true);
            }

            stage.showAndWait();

            if (r != null) {
                r.setVisible(false);
            }

        } catch (IOException e) {
            LogUtils.error(e);
        }

    }

    /**
     * Opens url maximized in a frame and blocks every window of the application, not only s, while
     * it is open; the call returns at once.
     */
    public static void novaJanelaAnchorDecoratedMax(URL url, Window s) {
        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            // Resizing is set twice and the last call wins, so the window is resizable; when it is
            // restored from maximized, it cannot shrink below 800 by 600.
            stage.setResizable(false);
            stage.setMinHeight(600);
            stage.setMinWidth(800);
            stage.initStyle(StageStyle.DECORATED);
            stage.setMaximized(true);
            stage.setResizable(true);
            stage.initModality(Modality.APPLICATION_MODAL);

            stage.initOwner(s);

            stage.show();

        } catch (IOException e) {
            LogUtils.error(e);
        }

    }

    /**
     * Framed, fixed-size window that blocks s, returning at once.
     */
    public static void novaJanelaAnchorDecoratedMinimize(URL url, Window s) {
        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            stage.setResizable(false);
            stage.initStyle(StageStyle.DECORATED);
            stage.initModality(Modality.WINDOW_MODAL);

            stage.initOwner(s);

            stage.show();

        } catch (IOException e) {
            LogUtils.error(e);
        }

    }

    /**
     * Framed, resizable window that blocks s, returning at once.
     */
    public static void novaJanelaAnchorDecoratedResize(URL url, Window s) {
        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            stage.setResizable(true);
            stage.initStyle(StageStyle.DECORATED);
            stage.initModality(Modality.WINDOW_MODAL);

            stage.initOwner(s);

            stage.show();

        } catch (IOException e) {
            LogUtils.error(e);
        }

    }

    /**
     * Borderless, unowned window; with no owner its WINDOW_MODAL setting blocks nothing.
     */
    public static void novaJanelaAnchor(URL url) {

        try {
            Stage stage = new Stage();
            AnchorPane cena = (AnchorPane) loader.load(url);
            Scene cen = new Scene(cena);
            stage.setScene(cen);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.WINDOW_MODAL);

            stage.show();

        } catch (IOException e) {
            LogUtils.error(e);
        }

    }
    

    /**
     * Closes the stage that shows cena; a null scene or one that is not in a window throws here
     * and is only logged.
     */
    public static void fecharJanela(Scene cena) {
        try {
            Stage s = (Stage) cena.getWindow();
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(e);
        }
    }

    /**
     * r is hidden before the stage closes, so r must be non-null: a null r throws first, the
     * window stays open and the exception is only logged.
     */
    public static void fecharJanela(Scene cena, Region r) {
        try {
            Stage s = (Stage) cena.getWindow();
            r.setVisible(false);
            s.close();
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    /**
     * Closes w, which must be a Stage; any other Window type fails the cast, and the error is only
     * logged.
     */
    public static void fecharJanela(Window w) {
        try {
            Stage s = (Stage) w;
            s.close();
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    /**
     * Opens the NFC-e data form, blocks every application window until it closes, and returns the
     * map held by its controller; the result is null if loading fails.
     */
    public Map abrirJanelaDadosNFCE(Window w, Region r) {
        Map m = null;
        try {
            // The local loader hides the shared static field, so the controller of this exact load
            // can be read with getController.
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("/fxml/DadosInformadosNfceFXML.fxml"));
            AnchorPane page = (AnchorPane) loader.load();
            Stage dialogStage = new Stage();
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.initStyle(StageStyle.UNDECORATED);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);

            if (w != null) {
                dialogStage.initOwner(w);
            }

            DadosInformadosNfceController controller = loader.getController();
            // The controller receives its own stage so that it can close the dialog; without that,
            // showAndWait below would not return.
            controller.setS(dialogStage);

            if (r != null) {
                r.setVisible(true);
            }
            dialogStage.showAndWait();
            if (r != null) {
                r.setVisible(false);
            }
            // The map is read only after showAndWait returns, so it holds what the user entered
            // before the dialog closed.
            return controller.getM();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the cash payment screen over w and blocks until it closes, handing the payment context
     * to the screen's controller first.
     */
    public static void receberDinheiro(FechamentoContaController fc, Forma_quitacao fq, Mesa mesa, Pedido pedido, Window w, Region r) {
        try {
            Stage stage = new Stage();
            AnchorPane cena = null;

            // The screen is loaded only while controllerRecebimentoDinheiro is null; after that
            // the cached root telaRecebimentoDinheiro is reused.
            if (AppControllerController.controllerRecebimentoDinheiro == null) {
                cena = (AnchorPane) loader.load(MainApp.class.getResource("/fxml/CaixaRecebimentoFXML.fxml"));

            } else {
                cena = AppControllerController.telaRecebimentoDinheiro;
            }
            // The scene is taken from the root rather than created here, so the root must already
            // sit inside a Scene for the stage to show content.
            Scene cen = cena.getScene();
            stage.setScene(cen);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(w);

            if (r != null) {
                r.setVisible(true);
            }

            // All four context fields are written before init, so init works with this call's
            // account, payment form, table and order instead of those of the previous call;
            // controllerRecebimentoDinheiro must be non-null by this point.
            AppControllerController.controllerRecebimentoDinheiro.fechamentoContaController = fc;
            //aqui atualiza os dados da forma de quitação.
            AppControllerController.controllerRecebimentoDinheiro.f = fq;

            AppControllerController.controllerRecebimentoDinheiro.mesaReceber = mesa;
            AppControllerController.controllerRecebimentoDinheiro.pedido = pedido;
            AppControllerController.controllerRecebimentoDinheiro.init();
            // Blocks until the payment screen closes, after which r is hidden again.
            stage.showAndWait();
            if (r != null) {
                r.setVisible(false);
            }

        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.error(e);
        }
    }
}
