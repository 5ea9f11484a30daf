package com.obdanix.controller;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXToggleButton;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Transferencia;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.OUtils;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import java.math.RoundingMode;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;

import org.ini4j.Ini;

public class FechamentoContaController implements Initializable {

    public Forma_quitacao forma;
    @FXML
    public Button btnAdiantamento;
    @FXML
    public Region region;
    
    @FXML
    private JFXToggleButton cbValidacao;
    
    @FXML
    private JFXToggleButton cbValidacaoTef;

    /**
     * This is a change listener: the last argument is the new toggle state, the one before it the
     * previous state.
     */
    private void onValidacaoNfceChanged(ObservableValue<? extends Boolean> ov,
            Boolean tecla_atual, Boolean atual) {
        if (atual) {
            cbValidacao.setText("Ativo");
            SessaoController.parametroNFCE.setValidarXML(true);
        } else {
            cbValidacao.setText("Desativado");
            SessaoController.parametroNFCE.setValidarXML(false);
        }
        // The new flag is written to the NFC-e ini file as soon as the toggle changes. A failed
        // write is only printed, and the toggle keeps its new state.
        try {
            SessaoController.parametroNFCE.store(new Ini(Util.verificaSeExiste(ControllerUtils.dirNFCe)));
        } catch (Exception ex) {
            System.out.println("Erro ao salvar o STORE NFCE;");
        }
    }
    private void onValidacaoTefChanged(ObservableValue<? extends Boolean> ov,
            Boolean tecla_atual, Boolean atual) {
        if (atual) {
            cbValidacaoTef.setText("Ativo");
            SessaoController.iniTef.put("Configuracao", "ativo", true);
        } else {
            cbValidacaoTef.setText("Desativado");
            SessaoController.iniTef.put("Configuracao", "ativo", false);
        }
    }
    
    private static ObservableValue mesaDestinoValue(TableColumn.CellDataFeatures<Transferencia, String> param) {
        // The destination table is found through the destination order's id_mesa.
        return new SimpleStringProperty(SessaoController.defaultDao.mesaService.CustomQueryString("select m.numero_mesa from pedido p, mesa m where p.id_mesa = m.id_mesa and p.id_pedido = " + param.getValue().getId_pedido_destino()));
    }

    private static ObservableValue valorTransferenciaValue(TableColumn.CellDataFeatures<Transferencia, String> param) {
        // Shows the transfer value as the sum of quantity times price over its items, formatted as
        // currency.
        return new SimpleStringProperty(OUtils.formataParaMoeda(SessaoController.defaultDao.transferenciaService.CustomQueryBigdecimal("select sum(quantidade * preco ) from transferencia_item where id_transferencia = " + param.getValue().getId_transferencia())));
    }

    private static ObservableValue dataHoraTransferenciaValue(TableColumn.CellDataFeatures<Transferencia, String> param) {
        return new SimpleStringProperty(OUtils.formataData(param.getValue().getData()) + " " + OUtils.formataHora(param.getValue().getHora()));
    }

    private static ObservableValue idTransferenciaValue(TableColumn.CellDataFeatures<Transferencia, String> param) {
        return new SimpleStringProperty(param.getValue().getId_transferencia().toString());
    }

    private ObservableValue trashButtonCell(TableColumn.CellDataFeatures<Pedido_recebimento, Button> param) {
        JFXButton b = new JFXButton("");
        b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        FontAwesomeIconView ff = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        ff.setFill(Paint.valueOf("#fff"));
        b.setGraphic(ff);
        b.setStyle("-fx-background-color:  #F44336");
        // The handler keeps this row's cell data, so the button reverses the receipt of the row it
        // was built for.
        b.setOnAction(event -> onEstornarRecebimento(param, b, event));
        return new SimpleObjectProperty(b);
    }

    private void onEstornarRecebimento(TableColumn.CellDataFeatures<Pedido_recebimento, Button> param, JFXButton b, ActionEvent event) {
        try {
            estornarPedidoRecebimento(param, b);
        } catch (Exception e) {
            // The error dialog uses the window of the scene that holds btnAdiantamento.
            MetreMessage.dialogException(e, region, btnAdiantamento.getScene().getWindow());
        }
    }

    private static ObservableValue formaQuitacaoValue(TableColumn.CellDataFeatures<Pedido_recebimento, String> param) {
        // The client name is added only when it is neither null nor empty, as three spaces then
        // "(name)" after the payment form description.
        return new SimpleStringProperty(SessaoController.defaultDao.formasQuitacaoService.CustomQueryString(
                "select descricao from forma_quitacao where id_forma_quitacao =" + param.getValue().getId_forma_quitacao())
                + (param.getValue().getNome_cliente() == null ? "" : param.getValue().getNome_cliente().isEmpty() ? "" : ("   (" + param.getValue().getNome_cliente() + ")")));

    }

    private static ObservableValue totalItemValue(TableColumn.CellDataFeatures<Pedido_item, String> param) {
        // Truncates rather than rounds, so a total of 12.349 shows as "12.34", not "12.35".
        return new SimpleStringProperty(param.getValue().getTotal().setScale(2, RoundingMode.DOWN).toString());
    }

    private static ObservableValue quantidadeUnidadeValue(TableColumn.CellDataFeatures<Pedido_item, String> param) {
        // The quantity is followed by the name of the product's output unit (id_unidade_saida),
        // not its input unit.
        return new SimpleStringProperty(param.getValue().getQuantidade() + " "
                + SessaoController.defaultDao.unidadeService.CustomQueryString("select nome from unidade u, produto p  where u.id_unidade = p.id_unidade_saida and p.id_produto = " + param.getValue().getId_produto()));
    }

    private static ObservableValue descricaoProdutoValue(TableColumn.CellDataFeatures<Pedido_item, String> param) {
        VBox vb = new VBox();
        Text descricao = new Text(param.getValue().getProduto());
        vb.getChildren().add(descricao);
        // An empty message leaves only the product line. Otherwise the message is shown below it,
        // indented 10px, in an 8px font.
        if (!param.getValue().getMensagem().isEmpty()) {
            HBox hbox = new HBox();
            hbox.setStyle("-fx-padding:0px 0px 0px 10px;");
            Text recado = new Text(param.getValue().getMensagem());
            recado.setStyle("-fx-font-size: 8px");
            hbox.getChildren().add(recado);
            vb.getChildren().add(hbox);
        }
        return new SimpleObjectProperty(vb);
    }

    private void onFormaRecebimentoSelected(Forma_quitacao f, ActionEvent event) {
        // Set before acaoRecebimento runs, so forma already holds the chosen form during that
        // call.
        forma = f;
        acaoRecebimento(f);
    }

}
