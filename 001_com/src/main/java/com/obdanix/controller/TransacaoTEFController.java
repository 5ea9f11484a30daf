/*
 * Lists TEF card-payment records stored in transacao_tef, lets the user filter them by
 * authorization day, cancels a chosen payment through the session's TEF client and opens reprint
 * windows. initialize binds each column to a text value derived from the row, builds the per-row
 * action buttons and loads the latest records. pesquisar swaps in a date-filtered list.
 * cancelarTransacao talks to SessaoController.tef and marks the row cancelled in the database only
 * when the TEF approves. The per-row reprint hands its row to ReimprimirTEFFXMLController through
 * a static field before the window opens.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.rallato.cappta.RetornoAprovado;
import com.rallato.cappta.RetornoRecusado;
import com.rallato.tef.RetornoTEF;
import com.obdanix.ECF.Util.OUtils;
import com.obdanix.ECF.model.Transacao_tef;
import com.obdanix.controller.external.ReimprimirTEFFXMLController;
import com.obdanix.paf.util.DataUtil;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;

public class TransacaoTEFController implements Initializable {

    /**
     * Both loaders assign a new list here instead of clearing this one, so the table must be given
     * the new list with setItems each time, or it keeps showing the old one.
     */
    public ObservableList<Transacao_tef> transacoes = FXCollections.observableArrayList();

    @FXML
    private DatePicker iptData;
    @FXML
    private JFXButton btnPesquisar;
    @FXML
    private TableView<Transacao_tef> tblTransacoes;
    @FXML
    private TableColumn<Transacao_tef, String> colPedido;
    @FXML
    private TableColumn<Transacao_tef, String> colValor;
    @FXML
    private TableColumn<Transacao_tef, String> colAdiquirente;
    @FXML
    private TableColumn<Transacao_tef, String> colBandeira;
    @FXML
    private TableColumn<Transacao_tef, String> colDataAutorizacao;
    @FXML
    private TableColumn<Transacao_tef, String> colProtocolo;
    @FXML
    private TableColumn<Transacao_tef, String> colCancelado;
    @FXML
    private TableColumn<Transacao_tef, String> colDataCancelamento;
    @FXML
    private TableColumn<Transacao_tef, HBox> colAcoes;
    @FXML
    private Region region;
    @FXML
    private JFXButton btnReimprimir;
    @FXML
    private TableColumn<Transacao_tef, String> colControle;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        colPedido.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getId_pedido().toString()));
        colValor.setCellValueFactory(cellData -> new SimpleStringProperty(OUtils.formataParaMoeda(cellData.getValue().getValor())));
        colAdiquirente.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getAdiquirente()));
        colBandeira.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getBandeira()));
        colDataAutorizacao.setCellValueFactory(cellData -> new SimpleStringProperty(OUtils.formataDataTime(cellData.getValue().getData_autorizacao())));
        colProtocolo.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getNumero_autorizacao()));
        // Renders the cancelled flag as "Sim" or "Não".
        colCancelado.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getCancelado() ? "Sim" : "Não"));
        colDataCancelamento.setCellValueFactory(cellData -> new SimpleStringProperty(OUtils.formataDataTime(cellData.getValue().getData_cancelamento())));
        colControle.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getNumero_controle()));

        // Builds a fresh HBox holding two buttons whenever the table asks for this cell's value.
        // Each handler captures its own cellData, so a click acts on that row's transaction.
        colAcoes.setCellValueFactory(cellData -> {
            HBox box = new HBox();
            box.setSpacing(5);

            JFXButton buttonCancelamento = new JFXButton("");
            buttonCancelamento.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            buttonCancelamento.setStyle("-fx-background-color:#F44336");
            FontAwesomeIconView check = new FontAwesomeIconView(FontAwesomeIcon.CLOSE);
            check.setFill(Paint.valueOf("fff"));
            buttonCancelamento.setGraphic(check);
            buttonCancelamento.setFocusTraversable(false);

            buttonCancelamento.setOnAction(event -> {
                cancelarTransacao(cellData.getValue());
            });

            JFXButton buttonReimprimir = new JFXButton("");
            buttonReimprimir.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            buttonReimprimir.setStyle("-fx-background-color:#0288D1");
            FontAwesomeIconView reimprimir = new FontAwesomeIconView(FontAwesomeIcon.PRINT);
            reimprimir.setFill(Paint.valueOf("fff"));
            buttonReimprimir.setGraphic(reimprimir);
            buttonReimprimir.setFocusTraversable(false);

            buttonReimprimir.setOnAction(event -> {
                // The static field must be set before the window opens, because that is how the
                // reprint controller learns which transaction to use. Setting it afterwards would
                // leave it holding the previously chosen row.
                ReimprimirTEFFXMLController.transacao_tef = cellData.getValue();
                Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ReimprimirTEFFXML.fxml"), iptData.getScene().getWindow(), region);
            });

            box.getChildren().add(buttonCancelamento);
            box.getChildren().add(buttonReimprimir);

            // The box is wrapped in a raw SimpleObjectProperty so it fits the column's HBox value
            // type.
            return new SimpleObjectProperty(box);
        });

        transacoes = FXCollections.observableArrayList();
        // Only the 30 rows with the highest id_transacao_tef are loaded, with the highest id
        // first.
        transacoes.addAll(SessaoController.defaultDao.transacaoTefService.customSelect(
                "select * from transacao_tef " +
                        "order by id_transacao_tef desc limit 30", new Transacao_tef()));
        tblTransacoes.setItems(transacoes);
    }

    @FXML
    private void pesquisar(ActionEvent event) {

        // Matches the day of data_autorizacao against the date picked, in the form formataDataSQL
        // produces. The list is rebuilt and rebound as in initialize.
        transacoes = FXCollections.observableArrayList();
        transacoes.addAll(SessaoController.defaultDao.transacaoTefService.customSelect(
                "select * from transacao_tef where date(data_autorizacao) = '" +
                        OUtils.formataDataSQL(DataUtil.asDate(iptData.getValue())) + "'", new Transacao_tef()));

        // Prints the number of rows the search found to standard output.
        System.out.println("TROUXE " + transacoes.size());
        tblTransacoes.setItems(transacoes);

    }

    /**
     * Cancels a single TEF payment. The database row is changed only after the TEF answers with
     * RetornoAprovado. A recusal shows the TEF's reason, and any other answer shows a generic
     * message.
     */
    public void cancelarTransacao(Transacao_tef tt) {
        RetornoTEF retorno = null;

        if (SessaoController.tef != null) {

            String senha = MetreMessage.dialogPassword("Informe a senha do TEF!", null);

            // If the user closes the dialog (null) or confirms an empty password, the method
            // returns before the TEF is contacted.
            if (senha == null || senha.isEmpty()) {
                return;
            }

            // The payment is identified to the TEF by its numero_controle, the same value shown in
            // colControle.
            retorno = SessaoController.tef.cancelarPagamento(senha, tt.getNumero_controle());

            if (retorno instanceof RetornoAprovado) {
                MetreMessage.dialogInformacao("Transação cancelada com sucesso!", null, null);
                // curdate() stores only the date, with no time of day. The table is not reloaded
                // here, so the row keeps showing "Não" until the next search or reopen.
                SessaoController.defaultDao.transacaoTefService.CustomMerge("update transacao_tef set data_cancelamento = curdate(), cancelado =1 where id_transacao_tef =" + tt.getId_transacao_tef());
            } else if (retorno instanceof RetornoRecusado) {
                RetornoRecusado r = (RetornoRecusado) retorno;
                MetreMessage.dialogAlert("Transação não cancelada pelo motivo\n" + r.getMotivo(), null, null);
            } else {
                // This branch also catches a null return, because instanceof is false for null.
                MetreMessage.dialogAlert("Motivo desconhecido!", null, null);
            }

        } else {
            // Reached when the session has no TEF client. No password is asked for.
            MetreMessage.dialogAlert("Não foi encontrado o token!", null, iptData.getScene().getWindow());
        }

    }

    @FXML
    private void reimprimirTef(ActionEvent event)  {
        // Opens a separate, undecorated reprint screen that is not tied to any row; the per-row
        // button opens a different FXML.
        Modulo.novaJanelaAnchorUNDecorated(getClass().getResource("/fxml/ReimpressaoTEFFXML.fxml"), iptData.getScene().getWindow(), region, false);
    }
}
