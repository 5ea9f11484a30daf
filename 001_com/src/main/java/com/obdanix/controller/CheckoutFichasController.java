/*
 * Redeems printed tokens (fichas) whose order is of type 'B'. The operator types or scans a token
 * number, and each valid one is looked up and queued in a table with a running total. Checkout
 * then marks every queued item as baixado and saves it. A token is refused if it is not found,
 * already baixado, past its due date or already queued. The observable list obItens is the shared
 * state: the table, the total label and the checkout button's disabled binding all follow it, and
 * each row's remove button edits it directly.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;

public class CheckoutFichasController implements Initializable {

    @FXML
    private TableView<Pedido_item> tblItens;
    @FXML
    private TableColumn<Pedido_item, HBox> colDescricao;
    @FXML
    private TableColumn<Pedido_item, HBox> colQnt;
    @FXML
    private TableColumn<Pedido_item, HBox> colButtton;
    /**
     * Created in the constructor so it exists before initialize binds the button to it.
     */
    private ObservableList<Pedido_item> obItens;
    @FXML
    private Button btnCheck;
    @FXML
    private TextField iptFichas;
    @FXML
    private Label lblTotal;

    public CheckoutFichasController() {
        obItens = FXCollections.observableArrayList();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Checkout is disabled while nothing is queued.
        btnCheck.disableProperty().bind(Bindings.isEmpty(obItens));

        // Cells hold whole HBox nodes as their values, each with a 40pt label made by generate.
        colDescricao.setCellValueFactory((cellData) -> {
            HBox vb = new HBox();
            HBox PRODUTO = new HBox();
            HBox.setHgrow(vb, Priority.ALWAYS);
            PRODUTO.getChildren().add(generate(cellData.getValue().getProduto()));
            vb.getChildren().addAll(PRODUTO);
            vb.setSpacing(20);
            return new SimpleObjectProperty<HBox>(vb);
        });
        colQnt.setCellValueFactory((cellData) -> {
            HBox vb = new HBox();
            HBox PRODUTO = new HBox();
            PRODUTO.getChildren().add(generate(" x " + cellData.getValue().getQuantidade()));
            vb.getChildren().addAll(PRODUTO);
            vb.setSpacing(20);
            return new SimpleObjectProperty<HBox>(vb);
        });
        // Each row's button removes that row's item from the queue and recomputes the total.
        colButtton.setCellValueFactory((cellData) -> {
            HBox BUTTON = new HBox();
            Button button = new Button();
            button.setStyle("-fx-min-width: 70px;-fx-pref-height: 70px;  ");
            button.getStyleClass().add("btn-danger");
            button.getStyleClass().add("Excluir-top");
            button.setOnAction(e -> {
                obItens.remove(cellData.getValue());
                tblItens.setItems(obItens);
                totalizar();
            });
            BUTTON.getChildren().add(button);

            return new SimpleObjectProperty<HBox>(BUTTON);
        }); 
    }

    /**
     * Builds the large blue label used in the description and quantity cells.
     */
    public Label generate(String text) {
        Label l = new Label(text);
        l.setFont(Font.font(40));
        l.setStyle("-fx-text-fill:#30a5ff");
        return l;
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // The confirm button and Enter in the field add a token the same way.
        pegaItem();
    }

    @FXML
    private void checkout(ActionEvent event) {
        // Items are merged one at a time, so a failure partway leaves the earlier ones saved as
        // baixado.
        for (Pedido_item p : obItens) {
            p.setBaixado(true);
            SessaoController.defaultDao.pedidoItemService.mergenoreturn(p);

        }
        Mensagem.mesagemInfo("Fichas baixadas com sucesso!", iptFichas.getScene().getWindow());
        // The same list is emptied (the button binding watches it) so the next batch starts empty.
        obItens.clear();
        tblItens.setItems(obItens);
        iptFichas.setText("");
        totalizar();
    }

    @FXML
    private void onEnter(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            pegaItem();
        }
    }

    public void pegaItem() throws NumberFormatException {
        // Removes every run of twelve zeros before parsing, so "0000000000001234" becomes 1234;
        // text that is not a number throws NumberFormatException, which the method declares.
        Integer pedidoItem = Integer.parseInt(iptFichas.getText().replace("000000000000", ""));
        // Duplicates are checked by item id against the queue before any query.
        if (obItens.stream().filter(p -> p.getId_pedido_item().equals(pedidoItem)).count() == 0) {
            // Matches only items whose parent order has type 'B'.
            Pedido_item item = SessaoController.defaultDao.pedidoItemService.getByIDCustomQuery("select * from pedido_item p where p.id_pedido_item = " + pedidoItem + "  and p.id_pedido = (select pp.id_pedido from pedido pp where pp.tipo_pedido = 'B' and pp.id_pedido = p.id_pedido)", new Pedido_item());

            if (item == null) {
                Mensagem.mesagemAlerta("Ficha não encontrada!!", iptFichas.getScene().getWindow());
                return;
            }
            // A null baixado counts as not yet redeemed.
            if (!Boolean.TRUE.equals(item.getBaixado())) {

                // The due date is compared with the current time; an item with no due date never
                // expires.
                if (item.getDt_vencimento() != null && item.getDt_vencimento().before(new Date())) {
                    Mensagem.mesagemAlerta("Esta ficha já está vencida!", iptFichas.getScene().getWindow());
                    iptFichas.requestFocus();
                    iptFichas.selectAll();
                } else {
                    obItens.add(item);
                    tblItens.setItems(obItens);
                    totalizar();
                    iptFichas.setText("");
                }
            } else {
                Mensagem.mesagemAlerta("Esta ficha já foi baixada!", iptFichas.getScene().getWindow());
                iptFichas.requestFocus();
                iptFichas.selectAll();
            }
        } else {
            Mensagem.mesagemAlerta("Este ticket já foi importado!", iptFichas.getScene().getWindow());
            iptFichas.requestFocus();
            iptFichas.selectAll();
        }
    }

    /**
     * Sums the queued items' totals from zero, so an empty queue shows zero formatted as currency.
     */
    public void totalizar() {
        lblTotal.setText(OUtils.formataParaMoeda(obItens.stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add)));
    }
}
