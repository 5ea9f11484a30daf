/*
 * Reads scanned or typed ticket codes, one per Enter, resolves each one to a counter-order item
 * and checks it before adding it to the table. Confirm marks every listed item as written off in
 * the database, then empties the table. The table's item list is the only state: it feeds the
 * duplicate check and the binding that disables Confirm.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.OUtils;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

/**
 * Baixa de fichas no balcão (Fichas, fora da homologação): cada ficha lida (o id do item de um
 * pedido de balcão, com os zeros de preenchimento do código de barras) entra na lista se não
 * estiver vencida nem baixada; Confirmar marca as da lista como baixadas.
 */
public class BaixarFichaController implements Initializable {

    @FXML
    private TextField iptFicha;
    @FXML
    TableView<Pedido_item> tblItens;
    @FXML
    private TableColumn<Pedido_item, String> colProduto;
    @FXML
    private TableColumn<Pedido_item, String> colQuantidade;
    @FXML
    private TableColumn<Pedido_item, String> colTotal;
    @FXML
    private Button btnConfirmar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        colProduto.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getProduto()));
        // Quantity is shown without trailing zeros in plain notation, e.g. 10.000 becomes 10 and
        // 1.500 becomes 1.5.
        colQuantidade.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getQuantidade().stripTrailingZeros().toPlainString()));
        colTotal.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getTotal())));
        btnConfirmar.disableProperty().bind(javafx.beans.binding.Bindings.isEmpty(tblItens.getItems()));
    }

    @FXML
    private void onEnter(KeyEvent event) {
        // Only Enter with some text in the field starts a lookup.
        if (event.getCode() != KeyCode.ENTER || iptFicha.getText().trim().isEmpty()) {
            return;
        }
        Integer id;
        try {
            // Every run of twelve zeros is removed before parsing, e.g. 000000000000345 gives 345;
            // anything still non-numeric is reported as not found.
            id = Integer.valueOf(iptFicha.getText().trim().replace("000000000000", ""));
        } catch (NumberFormatException e) {
            Mensagem.mesagemAlerta("Ficha não encontrada!!", iptFicha.getScene().getWindow());
            return;
        }
        // The subquery keeps only items whose order is a counter order ('B'), so items from table
        // orders are reported as not found.
        Pedido_item item = SessaoController.defaultDao.pedidoItemService.getByIDCustomQuery("select * from pedido_item p where p.id_pedido_item = " + id
                + " and p.id_pedido = (select pp.id_pedido from pedido pp where pp.tipo_pedido = 'B' and pp.id_pedido = p.id_pedido)", new Pedido_item());
        // The checks run in order and only the first failing one is shown: missing, already in the
        // list, already written off, then past its due date; an item with no due date never
        // expires.
        String erro = null;
        if (item == null) {
            erro = "Ficha não encontrada!!";
        } else if (tblItens.getItems().stream().anyMatch(p -> p.getId_pedido_item().equals(id))) {
            erro = "Este ticket já foi importado!";
        } else if (Boolean.TRUE.equals(item.getBaixado())) {
            erro = "Esta ficha já foi baixada!";
        } else if (item.getDt_vencimento() != null && item.getDt_vencimento().before(new Date())) {
            erro = "Esta ficha já está vencida!";
        }
        if (erro != null) {
            Mensagem.mesagemAlerta(erro, iptFicha.getScene().getWindow());
            // The text is selected so that the next scan replaces it.
            iptFicha.selectAll();
            return;
        }
        // The field is cleared only on success, ready for the next ticket.
        tblItens.getItems().add(item);
        iptFicha.clear();
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // Each item is saved as soon as it is marked.
        for (Pedido_item p : tblItens.getItems()) {
            p.setBaixado(true);
            SessaoController.defaultDao.pedidoItemService.mergenoreturn(p);
        }
        Mensagem.mesagemInfo("Fichas baixadas com sucesso!", iptFicha.getScene().getWindow());
        // Clearing the list disables Confirm again through the binding.
        tblItens.getItems().clear();
    }

    @FXML
    private void sair(ActionEvent event) {
        ((Stage) iptFicha.getScene().getWindow()).close();
    }
}
