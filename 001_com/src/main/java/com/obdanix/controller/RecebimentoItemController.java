/*
 * Splits the items of the bill shown in fechamentoContaController among several payer panels held
 * in gridRecebimentos. On initialize it registers itself in SessaoController and adds a first
 * payer panel through novoPagador. It then copies each bill item into a new list whose totals
 * include the service fee, and keeps the quantity and money sums current on every list change.
 * Each row's arrow button opens the division window, aimed at the item table of the payer panel
 * whose text field has focus. Focus listeners on the panels' text fields track that panel in
 * apSelecionado.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.app.MainApp;
import com.obdanix.components.RecebimentoItemComponentController;
import com.obdanix.components.RecebimentoItemDivisaoController;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.view.RecebimentoItemView;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;

public class RecebimentoItemController implements Initializable {

    /**
     * Static and dereferenced in initialize and sair, so it must be assigned before this
     * controller's FXML is loaded; otherwise reading its tblItens in initialize throws a
     * NullPointerException.
     */
    public static FechamentoContaController fechamentoContaController;

    RecebimentoItemView riv;

    @FXML
    public HBox gridRecebimentos;
    /**
     * Payer panel whose text field currently has focus, or null when none has; the arrow buttons
     * refuse to move an item while it is null.
     */
    AnchorPane apSelecionado;

    @FXML
    public TableView<Pedido_item> tblItens;

    @FXML
    public TableColumn<Pedido_item, String> colProduto;

    @FXML
    public TableColumn<Pedido_item, String> colQnt;

    @FXML
    public TableColumn<Pedido_item, String> colPreco;

    @FXML
    public TableColumn<Pedido_item, String> colTotal;

    @FXML
    private TableColumn<Pedido_item, String> colServico;

    @FXML
    public TableColumn<Pedido_item, JFXButton> colButton;

    @FXML
    public Region region;

    @FXML
    public Label lblQntItem, lblTotal;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        SessaoController.recebimentoItemController = this;

        this.riv = new RecebimentoItemView(this);

        // Runs before apSelecionado is read, so the grid's first child is the freshly loaded payer
        // panel when gridRecebimentos started with a single child.
        this.novoPagador(new ActionEvent());

        region.setStyle("-fx-background-color: #00000099;");

        region.setVisible(false);

        // The focus listener on the grid's children is registered only later, so this first panel
        // is selected by position rather than by focus.
        this.apSelecionado = (AnchorPane) gridRecebimentos.getChildren().get(0);

        colButton.setCellValueFactory(param -> {
            JFXButton button = new JFXButton();
            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            FontAwesomeIconView check = new FontAwesomeIconView(FontAwesomeIcon.ARROW_LEFT);
            check.setFill(Paint.valueOf("00B5FA"));
            button.setGraphic(check);
            // A button that is not focus traversable does not take focus when clicked, so the
            // payer field keeps its focus and apSelecionado stays set while the arrow is pressed.
            button.setFocusTraversable(false);
            button.setOnAction((e) -> {
                if (apSelecionado != null) {
                    // Assumes a payer panel holds a VBox whose second child is that payer's item
                    // table; a component with another layout fails these casts.
                    VBox v = (VBox) this.apSelecionado.getChildren().get(0);
                    TableView<Pedido_item> table = (TableView<Pedido_item>) v.getChildren().get(1);

                    region.setVisible(true);

                    // These static fields are all filled before the window is opened; itemIndex
                    // and itemIndexRemove both get the row's position in the origin list.
                    RecebimentoItemDivisaoController.item = param.getValue();
                    RecebimentoItemDivisaoController.tableDestino = table;
                    RecebimentoItemDivisaoController.tableOrigem = this.tblItens;
                    RecebimentoItemDivisaoController.itemIndex = param.getTableView().getItems().indexOf(param.getValue());
                    RecebimentoItemDivisaoController.itemIndexRemove = param.getTableView().getItems().indexOf(param.getValue());
                    RecebimentoItemDivisaoController.region = region;
                    Modulo.novaJanelaAnchorUNDecorated(getClass().getResource("/fxml/RecebimentoItemDivisao.fxml"), this.tblItens.getScene().getWindow(), region, false);

                } else {
                    Mensagem.mensagemAlerta("Selecione o pagador!");
                }

            });

            return new SimpleObjectProperty<>(button);
        });

        colProduto.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getProduto()));
        colPreco.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getPreco().toString()));
        colQnt.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getQuantidade().toString()));
        colTotal.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getTotal().toString()));
        colServico.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getTaxa_servico_valor().toString()));

        ObservableList<Pedido_item> itensOrigem = FXCollections.observableArrayList();

        // Builds new Pedido_item objects, so moving items between tables leaves the closing
        // screen's items untouched; for example a total of 20.00 with a 2.00 service fee becomes
        // 22.00, while price and quantity are copied as they are.
        fechamentoContaController.tblItens.getItems().forEach(p -> {
            Pedido_item itm = new Pedido_item();
            itm.setProduto(p.getProduto());
            itm.setPreco(p.getPreco());
            itm.setTaxa_servico_valor(p.getTaxa_servico_valor());
            itm.setQuantidade(p.getQuantidade());
            itm.setTotal(p.getTotal().add(p.getTaxa_servico_valor()));

            itensOrigem.add(itm);
        });

        tblItens.setItems(itensOrigem);

        // Sums quantities from BigDecimal.ZERO, so an empty list shows 0.
        lblQntItem.textProperty().setValue(itensOrigem.stream().map(m -> m.getQuantidade()).reduce(BigDecimal.ZERO, BigDecimal::add).toString());

        lblTotal.textProperty().setValue(OUtils.formatToMoney(itensOrigem.stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add)));

        // Acompanha o foco dos campos dos pagadores para marcar o pagador selecionado
        this.gridRecebimentos.getChildren().addListener((ListChangeListener) c -> {
            // Runs on every change to the grid's children, including each payer added by
            // novoPagador, and casts every child to AnchorPane.
            for (Node node : gridRecebimentos.getChildren()) {
                AnchorPane ap = (AnchorPane) node;
                // Children whose first node is not a VBox, such as a panel with another layout,
                // are skipped for selection and focus tracking.
                if (ap.getChildren().get(0) instanceof VBox) {
                    VBox v = (VBox) ap.getChildren().get(0);

                    JFXTextField text = (JFXTextField) v.getChildren().get(0);

                    if (text.isFocused()) {
                        this.apSelecionado = ap;
                    } else {
                        this.apSelecionado = null;
                    }

                    // Gaining focus selects the panel and paints it #eee; losing focus paints it
                    // #ccc and clears apSelecionado.
                    text.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                        if (newValue) {
                            apSelecionado = ap;
                            ap.setStyle("-fx-background-color:  #eee");
                        } else {
                            ap.setStyle("-fx-background-color:  #ccc");
                            apSelecionado = null;
                        }
                    });
                }
            }
        });

        this.tblItens.getItems().addListener(new ListChangeListener<Pedido_item>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends Pedido_item> c) {
                // Recomputes both labels from the whole list after any add, remove or replace, for
                // instance after an item is moved out by the division window.
                lblQntItem.textProperty().setValue(c.getList().stream().map(m -> m.getQuantidade()).reduce(BigDecimal.ZERO, BigDecimal::add).toString());
                lblTotal.textProperty().setValue(OUtils.formatToMoney(c.getList().stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add)));
            }
        });

    }

    @FXML
    public void novoPagador(ActionEvent event) {
        try {
            // Requires at least one child, and the last child must be an AnchorPane; that child is
            // taken out and put back at the end after the new payer panel.
            AnchorPane add = (AnchorPane) this.gridRecebimentos.getChildren().get(this.gridRecebimentos.getChildren().size() - 1);

            // Assigned before the component FXML is loaded, so it is already set while that
            // component is being built.
            RecebimentoItemComponentController.recebimentoItemController = this;

            this.gridRecebimentos.getChildren().set(this.gridRecebimentos.getChildren().size() - 1,
                    FXMLLoader.load(MainApp.class.getResource("/fxml/RecebimentoItemComponent.fxml")));
            this.gridRecebimentos.getChildren().add(this.gridRecebimentos.getChildren().size(), add);

        } catch (IOException ex) {
            // If loading fails, set is never reached and the grid keeps its previous children.
            Logger.getLogger(RecebimentoItemController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    public void onClick(MouseEvent event) {

    }

    @FXML
    public void sair(ActionEvent event) {
        try {
            // Any exception here is swallowed so the window below is still closed.
            if(fechamentoContaController.region != null)
                fechamentoContaController.region.setVisible(false);
        } catch (Exception e){
        }

        Modulo.fecharJanela(this.gridRecebimentos.getScene());
    }

}
