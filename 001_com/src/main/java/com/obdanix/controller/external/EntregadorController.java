/*
 * Builds a grid with one button per active, unblocked courier and acts on the one pressed. On a
 * courier expedition terminal it records the courier and opens the delivery screen. Otherwise it
 * marks every order in the static pedidos list as out for delivery with that courier, saves each
 * one and prints the dispatch slips. The static pedidos and expedicaoController must be set before
 * a button is pressed on a non-courier terminal, and the window closes after either path.
 */
package com.obdanix.controller.external;

import com.obdanix.ECF.model.Colaborador;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.controller.AppControllerController;
import com.obdanix.controller.ExpedicaoController;
import com.obdanix.controller.ExpedicaoEntregadoresController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.PedidoStatus;
import com.obdanix.pojo.TipoTerminal;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

public class EntregadorController implements Initializable{
    
    @FXML
    private GridPane gridEntregadores;
    
    public static Pedido pedido;
    /**
     * Orders assigned together by one button press; read only in the non-courier-terminal branch.
     */
    public static List<Pedido> pedidos;
    
    public static ExpedicaoController expedicaoController;
    
    private AnchorPane conteudo;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        int row = 0;
        int coluna = 0;
        int qntidadeColunas = 5;
        Button button = null;
        
        // The courier list is cached in the session after the first query, so later openings reuse
        // that result.
        if(SessaoController.colaboradores == null){
            SessaoController.colaboradores = SessaoController.defaultDao.colaboradorService.customSelect("select * from colaborador where bloqueado = 0 and inativo = 0 and entregador = 1", new Colaborador());
        }
        
        for(Colaborador c : SessaoController.colaboradores){
            
            button = new Button(c.getNome());
            
            button.setAlignment(Pos.BOTTOM_CENTER);
            // The maximum preferred size lets each button fill its grid cell.
            button.setPrefSize(Double.MAX_VALUE, Double.MAX_VALUE);
            button.setFocusTraversable(false);
            button.setWrapText(true);
            button.getStyleClass().add("btn-theme-j");
            button.getStyleClass().add("motoboy-center");
            button.setStyle("-fx-font-size:13px;");
            
            button.setOnAction(event -> {
                // The terminal type is compared as the enum's string form stored in the logged
                // parameters.
                if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.EXPEDICAO_ENTREGADORES.toString())) {
                    ExpedicaoEntregadoresController.entregador = c;
                    
                    Modulo.toEntregaDelivery();
                } else {
                    for (Pedido pedido : pedidos) {
                        pedido.setDt_saiu_entrega(new Date());
                        pedido.setId_colaborador_entregador(c.getId_colaborador());
                        pedido.setNome_entregador(c.getNome());
                        pedido.setSitucao(PedidoStatus.Saiu_Entrega.getStatus());

                        SessaoController.defaultDao.pedidoService.mergenoreturn(pedido);

                        // Slips print here only when they were not already printed when the
                        // delivery order was opened. The loop prints one slip per configured copy
                        // and passes the copy number as text, for example 1 and 2 for two copies.
                        if(!SessaoController.parametroEmpresaLogado.getImprime_via_abrir_pedido_delivery()) {
                            
                            for (int i = 1; i <= SessaoController.parametroEmpresaLogado.getNumero_vias_expedicao(); i++) {
                                // Production with a fiscal printer uses a fiscal report unless the
                                // non-fiscal courier copy is enabled. Otherwise printer type 1
                                // goes through ComprovantesFactory and any other type through
                                // RelatorioUtil.
                                if(SessaoController.tipoSistema.equalsIgnoreCase("Produção") && SessaoController.ecf != null){
                                    if(!SessaoController.parametroEmpresaLogado.getImprime_via_entregador_nao_fiscal()){
                                        FiscalUtil.imprimeRGEntregaDelivery(ComprovantesFactory.montaComprovanteEntregaDelivery(pedido, i + ""));
                                    } else if(SessaoController.impressoraPadrao.getTipo().equals("1")){
                                        ComprovantesFactory.imprimeComprovanteEntregaDelivery(pedido, i + "");
                                    } else{
                                        RelatorioUtil.imprimirComprovanteDelivery(pedido, i + "");
                                    }
                                } else {
                                    if(SessaoController.impressoraPadrao.getTipo().equals("1"))
                                        ComprovantesFactory.imprimeComprovanteEntregaDelivery(pedido, i + "");
                                    else
                                        RelatorioUtil.imprimirComprovanteDelivery(pedido, i + "");
                                }
                            }
                        }
                    }
                    // Refreshes the expedition screen's actions and counters after all orders are
                    // saved.
                    expedicaoController.populaAcoes();
                    expedicaoController.carregarQuantidades();
                }
                
                Modulo.fecharJanela(gridEntregadores.getScene());
            });
            
            gridEntregadores.add(button, coluna, row);
            // Columns run from 0 to 5 before wrapping, so six buttons share a row; for example,
            // the seventh courier lands at row 1, column 0.
            if(++coluna > qntidadeColunas){
                coluna = 0;
                row++;
            }
        }
        
        // Publishes this instance in AppControllerController.entregadorController.
        AppControllerController.entregadorController = this;
    }

    @FXML
    private void cancelar(ActionEvent event) {
        Modulo.fecharJanela(gridEntregadores.getScene());
    }
}
