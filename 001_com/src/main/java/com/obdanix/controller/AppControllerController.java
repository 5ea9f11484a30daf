/*
 * Loads, at startup, one root screen into the conteudo pane chosen by the logged terminal type:
 * the tables screen for TERMINAL, the home screen for CAIXA, self-service for TOTEN,
 * CheckoutFichasFXML for CHECKOUT_FICHAS, and the delivery-person screen for any other value. The
 * static fields form a shared registry of controllers and root nodes; this class only fills
 * appControllerController and the Parent field of the screen it loads. Load failures are logged,
 * not rethrown.
 */
package com.obdanix.controller;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.controller.external.EntregadorController;
import com.obdanix.controller.recebimento.CaixaRecebimentoController;
import com.obdanix.paf.util.Resize;
import com.obdanix.pojo.TipoTerminal;
import com.obdanix.view.RecebimentoClienteView;

import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.CacheHint;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;

public class AppControllerController implements Initializable {

	@FXML
	public AnchorPane conteudo;
	/**
	 * Static controller and root-node references shared between screens; apart from the one set
	 * below, they are not assigned in this class.
	 */
	public static HomeController homeController;
	public static Parent pHomeController;
	public static AutoatendimentoFXMLController autoatendimentoController;
	public static Parent pAutoAtendimentoController;
	public static PedidoBalcaoController balcaoController;
	public static Parent pBalcaoController;
	public static PedidoBalcaoController DeliveryController;
	public static Parent pDeliveryController;
	public static CaixaConferidoController caixaConferidoController;
	public static Parent pCaixaConferidoController;
	public static ExpedicaoController expedicaoController;
	public static Parent pExpedicao;
	public static ExpedicaoEntregadoresController expedicaoEntregadoresController;
	public static Parent pExpedicaoController;
	public static MesaController mesaController;
	public static Parent pMesaController;
	public static SplashController splashController;
	public static LoginController loginController;
	public static GarconController garcomController;
	public static Parent pGarcomController;
	public static EntregadorController entregadorController;
	public static Parent pEntregadorController;
	public static Parent pCheckoutEntregador;
	public static FormasRecebimentoController formasRecebimentoController;
	public static RecebimentoClienteController recebimentoClienteController;
	public static LocalizarContaController localizarContaController;
	public static Parent pLocalizaContaController;
	public static Scene sLocalizaContaController;
	public static FechamentoContaController fechamentoContaController;
	public static Parent pFechamentoContaController;
	public static PedidoBalcaoController balcaoContaController;
	public static Parent pbalcaoController;
	public static ConsultaProdutoController consultaProdutoController;
	public static Parent pConsultarProdutoController;
	public static RecebimentoClienteView recebimentoClienteView;
	public static NotaSerieDController notaSerieDController;
	public static ClienteController clienteController;
	public static MenuFiscaController menuFiscaController;
	public static Parent pMenuFiscalController;
	public static AppControllerController appControllerController;
	public static HashMap gruposAtendimento;
	public static CaixaRecebimentoController controllerRecebimentoDinheiro;
	public static AnchorPane telaRecebimentoDinheiro;
	
	

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Registered before any FXML load, so controllers initialized during loading can already
		// reach this instance.
		appControllerController = this;
		
		try {
			
			System.out.println("TIPO DO TERMINAL "+SessaoController.parametroLogado.getTipoECF());
			
			Parent p = null;
			// The parameter string is compared with each enum name; a null or unmatched value
			// falls through to the delivery-person screen.
			if(TipoTerminal.TERMINAL.toString().equals(SessaoController.parametroLogado.getTipoECF())){
				p = FXMLLoader.load(getClass().getResource("/fxml/MesaFXML.fxml"));
				conteudo.getChildren().add(p);
				pMesaController = p;
				// The loaded root is cached with the SPEED hint.
				pMesaController.setCache(true);
				pMesaController.setCacheHint(CacheHint.SPEED);
				
			}else if(TipoTerminal.CAIXA.toString().equals(SessaoController.parametroLogado.getTipoECF())){
				p = FXMLLoader.load(getClass().getResource("/fxml/HomeApp.fxml"));
				conteudo.getChildren().add(p);
				pHomeController = p;
				pHomeController.setCache(true);
				pHomeController.setCacheHint(CacheHint.SPEED);
				
				
			}else if(TipoTerminal.TOTEN.toString().equals(SessaoController.parametroLogado.getTipoECF())){
				p = FXMLLoader.load(getClass().getResource("/fxml/AutoatendimentoFXML.fxml"));
				conteudo.getChildren().add(p);
				pAutoAtendimentoController = p;
				pAutoAtendimentoController.setCache(true);
				pAutoAtendimentoController.setCacheHint(CacheHint.SPEED);
	
			}else if(TipoTerminal.CHECKOUT_FICHAS.toString().equals(SessaoController.parametroLogado.getTipoECF())){
				p = FXMLLoader.load(getClass().getResource("/fxml/CheckoutFichasFXML.fxml"));
				conteudo.getChildren().add(p);
				// This branch and the default one both store their root in pEntregadorController.
				pEntregadorController = p;
				pEntregadorController.setCache(true);
				pEntregadorController.setCacheHint(CacheHint.SPEED);
				
	
			}else {
				p = FXMLLoader.load(getClass().getResource("/fxml/EntregadorFXML.fxml"));
				conteudo.getChildren().add(p);
				pEntregadorController = p;
				pEntregadorController.setCache(true);
				pEntregadorController.setCacheHint(CacheHint.SPEED);
				
			}
			
			// Zero margin is applied to both the container and the loaded root.
			Resize.margin(conteudo, 0);
			Resize.margin(p, 0);
	
		} catch (Exception e) {
			// Any exception from loading is logged here, so conteudo may stay empty.
			LogUtils.error(e);
		}
		
	}
	
}
