/*
 * Starts the desktop client. main logs the locale, reads command-line flags into SessaoController
 * and decides from where its code is located whether the running copy is production or
 * homologation, then launches JavaFX. start loads the splash FXML into the primary stage, which is
 * kept in static fields with its scene and root. The session type must be set in main before
 * launch, because start reads it for the window title.
 */
package com.obdanix.app;

import com.lowagie.tools.Executable;
import com.rallato.rules.TipoSistema;
import com.obdanix.controller.SessaoController;
import com.obdanix.controller.SplashController;
import com.sun.javafx.PlatformUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.ini4j.Reg;

public class MainApp extends Application {
    
    public static Stage palco;
    public static Scene cena;
    public static Parent root;
    public static AnchorPane page;
    public static String[] args;
    public static SplashController splashController;
    
    @Override
    public void start(Stage stage){
        // Switching the root logger off silences java.util.logging output for the whole JVM.
        Logger.getLogger("").setLevel(Level.OFF);
        try {
            palco = stage;
            root = FXMLLoader.load(getClass().getResource("/fxml/SplashFXML.fxml"));
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            stage.setTitle("Acesso ao Metre ("+ SessaoController.tipoSistema +")");
            setUserAgentStylesheet(STYLESHEET_MODENA);
            stage.setScene(new Scene(root));
            stage.setResizable(false);
            // Closing this window ends the JavaFX runtime and then the JVM, so no other window or
            // thread keeps the process alive.
            stage.setOnCloseRequest((WindowEvent event) -> {
                Platform.exit();
                System.exit(0);
            });
            System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
            stage.show();
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    public static void main(String[] args) throws IOException, URISyntaxException {
        
        Locale locale = Locale.getDefault();
        String lang = locale.getDisplayLanguage();
        String country = locale.getDisplayCountry();
        System.out.println("LANGUAGE; "+lang);
        System.out.println("PAIS; "+country);
        
        
        // Internet is marked offline when no arguments are given or when any argument equals
        // internetoff; otherwise the SessaoController default is left untouched.
        if (args.length > 0) {
            for (String a : args) {
                System.out.println("ARG: "+a);
                if (a.equals("internetoff")) {
                    SessaoController.conectadoInternet = false;
                    break;
                }
            }
        }else{
            SessaoController.conectadoInternet = false;
        }
                
        // Location of the running jar or classes folder, compared below to tell production from
        // homologation.
        File pto = new File(MainApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                
        MainApp m = new MainApp();
        String so = m.getSO();
        String pathWindowsProducao = "C:\\"+"Chef"+"\\Bin\\";
                
        switch (so) {
            case "Windows":
                int i = TipoSistema.HOMOLOGACAO.getCodigo();
                // When the HOMOLOGACAO code is 1, running from the fixed Windows folder means
                // production and anywhere else means homologation; any other code reverses the
                // mapping.
                if(i == 1){
                    if(pto.getAbsolutePath().equalsIgnoreCase(pathWindowsProducao + pto.getName())){
                       SessaoController.tipoSistema = "Produção";
                   }else{
                       SessaoController.tipoSistema = "Homologação";
                   }
               }else{
                   if(pto.getAbsolutePath().equalsIgnoreCase(pathWindowsProducao + pto.getName())){
                        SessaoController.tipoSistema = "Homologação";
                   }else{
                        SessaoController.tipoSistema = "Produção";
                   }
               }
               
                break;
            case "Linux":
                System.out.println("NAO IMPLEMENTADO PARA LINUX");
                break;
            case "Mac":
                System.out.println("NAO IMPLEMENTADO PARA MAC");
                break;
            case "Solaris":
                System.out.println("NAO IMPLEMENTADO PARA SOLARIS");
                break;
            // Also reached when getSO returns its unsupported label.
            default:
                System.out.println("NAO SUPORTADO!");
                break;
        }
        
        MainApp.args = args;
        launch(args);
    }

    /**
     * Probes Windows, Mac, Unix and Solaris in that order and returns the first match as the label
     * that the switch in main expects; the first true check wins.
     */
    public String getSO(){
        String output = "";
         if (Reg.isWindows()) {
            output = "Windows";
        } else if (Executable.isMac()) {
            output = "Mac";
        } else if (PlatformUtil.isUnix()) {
            output = "Linux";
        } else if (PlatformUtil.isSolaris()) {
            output = "Solaris";
        } else {
            System.out.println("Your OS is not support!!");
            output = "Não suportado!";
        }
        return output;
    }  
}
