/*
 * Drives a screen listing issued NFC-e notes in two tabs, normal and contingency. initialize
 * builds an NFCeEmitidasView around this controller, and the search, cancel and contingency-send
 * handlers pass straight to it. Other handlers open FXML windows owned by the current window.
 * Reprint reloads the note's order and items from the database, makes sure an XML copy exists on
 * disk, and prints from both. The public static transmitir flag lets other code ask for
 * contingency transmission to start as soon as this screen initializes.
 */
package com.obdanix.controller;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNfeProc;
import br.com.swconsultoria.nfe.util.XmlNfeUtil;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;
import com.obdanix.ECF.model.Nota_saida;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.nfce.NFCEUtil;
import com.obdanix.paf.util.Modulo;
import com.obdanix.view.NFCeEmitidasView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import javax.xml.bind.JAXBException;

public class NFCeEmitidasController implements Initializable {

    /**
     * Read and cleared in initialize, so one request triggers one automatic transmission; a screen
     * opened later without setting it again does not repeat it.
     */
    public static Boolean transmitir = false;

    public NFCeEmitidasView ceEmitidasView;
    @FXML
    public ToggleGroup filter;
    @FXML
    public Tab tabNormais;
    @FXML
    public TableView<Nota_saida> tblNotasNormais;
    @FXML
    public TableColumn<Nota_saida, String> colNormalNumero;
    @FXML
    public TableColumn<Nota_saida, String> colNormalCliente;
    @FXML
    public TableColumn<Nota_saida, String> colNormalStatus;
    @FXML
    public TableColumn<Nota_saida, String> colNormalAmbiente;
    @FXML
    public TableColumn<Nota_saida, String> colNormalTotal;
    @FXML
    public Tab tabContigencia;
    @FXML
    public TableView<Nota_saida> tblNotasContigencia;
    @FXML
    public JFXButton btnTransmitir;
    @FXML
    public JFXButton btnCancelarNota;
    @FXML
    public JFXButton btnInutilizar;
    public JFXButton btnExcluir;
    @FXML
    public TableColumn<Nota_saida, String> colContigenciaNumero;
    @FXML
    public TableColumn<Nota_saida, String> colContigenciaCliente;
    @FXML
    public TableColumn<Nota_saida, String> colContigenciaEmissao;
    @FXML
    public TableColumn<Nota_saida, String> colContigenciaMotivo;
    @FXML
    public TableColumn<Nota_saida, String> colContigenciaValor;
    @FXML
    public Label lblNumero;
    @FXML
    public Label lblCliente;
    @FXML
    public Label lblModelo;
    @FXML
    public Label lblChave;
    @FXML
    public Label lblEmissao;
    @FXML
    public Label lblAcrescimos;
    @FXML
    public Label lblDescontos;
    @FXML
    public Label lblTotal;
    @FXML
    public Label lblDataCancelamento;
    @FXML
    public Label lblDataEnvioContigencia;
    @FXML
    public VBox gridRight;
    @FXML
    public HBox gridCancelamento;
    @FXML
    public HBox gridContigencia;
    @FXML
    public Label lblDigitacao;
    @FXML
    public Label lblAvisoCancelamento;
    @FXML
    public JFXRadioButton cbNumero;
    @FXML
    public JFXRadioButton cbDia;
    @FXML
    public JFXTextField iptFiltro;
    @FXML
    public Region region;
    @FXML
    public JFXButton btnReimprimir;
    @FXML
    private JFXButton btnTransmitirContigencia;
    @FXML
    private JFXButton btnInfo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Every handler that delegates to the view dereferences this field, so those handlers only
        // work once initialize has run.
        ceEmitidasView = new NFCeEmitidasView(this);
        // Aberta pelo aviso da Home de contingências pendentes: segue para a transmissão de todas.
        if (transmitir) {
            // Cleared before the deferred call is scheduled, so the request is used up even if the
            // transmission fails.
            transmitir = false;
            tabContigencia.getTabPane().getSelectionModel().select(tabContigencia);
            // Deferred to a later turn of the FX thread so that it runs after initialize returns;
            // transmitirContigencias takes its owner window from iptFiltro's scene. The event is
            // passed as null because that handler never reads it.
            Platform.runLater(() -> transmitirContigencias(null));
        }
    }

    @FXML
    public void enviaNotaContigencia(ActionEvent event) {
        System.out.println("ENVIA CONTIGENCIA");
        ceEmitidasView.enviarNFCeContigencia();
    }

    @FXML
    public void cancelarNota(ActionEvent event) {
        ceEmitidasView.cancelarNFCe();
    }

    @FXML
    public void inutilizarNotas(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/InutilizarNFCeFXML.fxml"), iptFiltro.getScene().getWindow());
    }

    @FXML
    private void pesquisar(ActionEvent event) {
        ceEmitidasView.pesquisarNotas();
    }

    @FXML
    private void reimprimir(ActionEvent event) throws JAXBException {
        // Assumes a row is selected in the normal-notes table; ns is used without a null check,
        // and the Reimprimir action does not look at the contingency table.
        Nota_saida ns = tblNotasNormais.getSelectionModel().getSelectedItem();
        // num_pedido is held as a string and parsed here; a non-numeric value throws
        // NumberFormatException before anything is printed.
        Pedido p = SessaoController.defaultDao.pedidoService.getByID(Integer.parseInt(ns.getNum_pedido()), new Pedido());
        Pedido_item pi = new Pedido_item();
        List<Pedido_item> itens = pi.ItensMontagensRegistradosCancelados(SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(p));
        // One file per note number. An existing file is kept as it is and is not overwritten with
        // the XML just read from the database.
        String xmll = "C:\\Chef\\NFCe\\NFCE_" + ns.getNumero() + ".xml";
        ns.setXml(SessaoController.defaultDao.notaSaidaService.CustomQueryString("select xml from nota_saida where id_nota_saida =  " + ns.getId_nota_saida()));
        if (!new File(xmll).exists()) {
            try {
                // The file is written only when it is missing. If the write fails, the error is
                // only logged, and Files.lines below then fails and ends up in the second catch.
                Files.write(Paths.get("C:\\Chef\\NFCe\\NFCE_" + ns.getNumero() + ".xml"), ns.getXml().getBytes());
            } catch (IOException ex) {
                Logger.getLogger(NFCeEmitidasController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        String url = "";
        // The structured note comes from the database XML, but the raw text passed for printing
        // comes from the file, so the two can differ when an older file already existed.
        TNfeProc nfe = XmlNfeUtil.xmlToObject(ns.getXml(), TNfeProc.class);
        try {
            // XML do arquivo em uma linha só, sem espaços nas pontas e sem linhas quase vazias
            NFCEUtil.ImprimirNFCe(ns.getQr_code(), url, nfe, p, itens,
                    Files.lines(Paths.get(xmll))
                            .parallel()
                            .map(String::trim)
                            .filter(line -> line.length() > 2)
                            .collect(Collectors.joining()), true);
        } catch (IOException ex) {
            Logger.getLogger(NFCeEmitidasController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void transmitirContigencias(ActionEvent event) {
        // The view is reset and the note details are reloaded only after this call returns.
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/TransmissaoNFCeFXML.fxml"), iptFiltro.getScene().getWindow(), region);
        ceEmitidasView.startData();
        ceEmitidasView.startComponents();
        // Null is passed, so the detail labels are reloaded with no note selected.
        ceEmitidasView.carregarDadosNota(null);
    }

    @FXML
    private void informacaoInfo(ActionEvent event) {
        // Only the table on the tab that is currently selected counts.
        if (tblNotasNormais.getSelectionModel() != null && tblNotasNormais.getSelectionModel().getSelectedItem() != null && tabNormais.isSelected()) {
            // The chosen note is handed over through a static field before the window opens. When
            // neither tab has a selected row, the field keeps whatever note it held before.
            NFCEInfoController.ns = tblNotasNormais.getSelectionModel().getSelectedItem();
        } else if (tblNotasContigencia.getSelectionModel() != null && tblNotasContigencia.getSelectionModel().getSelectedItem() != null && tabContigencia.isSelected()) {
            NFCEInfoController.ns = tblNotasContigencia.getSelectionModel().getSelectedItem();
        }
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/NFCEInfoFXML.fxml"), iptFiltro.getScene().getWindow());

    }
}
