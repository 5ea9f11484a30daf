/*
 * Shows the selected customer's edit page from the server in an embedded browser, then on exit
 * reloads that customer and hands it back to the counter order screen. The static cliente and
 * pedidoBalcaoController must be set before the view loads, because initialize and sair both read
 * them.
 */
package com.obdanix.controller.external;

import com.obdanix.ECF.model.Cliente;
import com.obdanix.conexao.Conexao;
import com.obdanix.controller.PedidoBalcaoController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Modulo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class ClienteEditarController implements Initializable {

    public static PedidoBalcaoController pedidoBalcaoController;
    public static Cliente cliente;
    
    @FXML
    private WebView webView;
    
    public void initialize(URL url, ResourceBundle rb) {
        WebEngine webEngine = webView.getEngine();
        
        // The path gets an app segment unless the session's system type equals PRODUÇÃO ignoring
        // case, and the page is keyed by the customer id.
        String link = "http://" + Conexao.ip + ":8080/" + (SessaoController.tipoSistema.equalsIgnoreCase("PRODUÇÃO") ? "" : "app") + "/cliente/index.xhtml?id=" + cliente.getId_cliente();
        
        webEngine.load(link);
    }
    
    @FXML
    private void sair(ActionEvent event) {
        // Rereads the customer by id so that edits saved through the page reach the delivery view.
        pedidoBalcaoController.deliveryView.selecionarCliente(SessaoController.defaultDao.clienteService.getByID(cliente.getId_cliente(), new Cliente()));
        pedidoBalcaoController.tblClientes.refresh();
        
        Modulo.fecharJanela(webView.getScene().getWindow());
    }
}
