/*
 * Runs a product picker dialog for the combo screen. Callers set the static produtos, tipo and
 * comboController before the window loads. initialize copies produtos into produtosFiltrados,
 * which backs the table, and refilters whenever the source list or the search text changes. On
 * confirm, the selected product goes to comboController.comboView, either as a main order entry or
 * as an assembly item whose Produto_montagem row is looked up first, and then the window closes.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Produto_montagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

public class ConsultarMenuController implements Initializable {

    /**
     * Source list, filled by the caller; this controller only reads it and listens for its
     * changes.
     */
    public static ObservableList<Produto> produtos;
    ObservableList<Produto> produtosFiltrados = FXCollections.observableArrayList();
    public static String tipo;
    public static ComboController comboController;
    private Produto produtoSelecionado;

    @FXML
    private TextField iptPesquisa;

    @FXML
    private Button btnConfirmar;

    @FXML
    private TableView<Produto> tbl;

    @FXML
    private TableColumn<Produto, String> colProduto;

    @FXML
    private TableColumn<Produto, BigDecimal> colPreco;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Starts as an empty Produto and is replaced by the table selection in confirmar.
        produtoSelecionado = new Produto();

        colProduto.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        colPreco.setCellValueFactory(new PropertyValueFactory<>("preco"));

        produtosFiltrados.clear();
        produtosFiltrados.addAll(produtos);
        tbl.setItems(produtosFiltrados);

        // Any change to the source list rebuilds the filtered view, so updates made elsewhere show
        // up while the dialog is open.
        produtos.addListener((ListChangeListener.Change<? extends Produto> change) -> {
            updateFilteredData();
        });

        iptPesquisa.textProperty().addListener((observable, oldValue, newValue) -> {
            updateFilteredData();
        });

        // Deferred so focus is requested once the scene is showing.
        Platform.runLater(() -> {
            iptPesquisa.requestFocus();
        });

        // Confirm stays disabled while no row is selected.
        btnConfirmar.disableProperty().bind(Bindings.isNull(tbl.getSelectionModel().selectedItemProperty()));

    }

    @FXML
    private void confirmar(ActionEvent event) {
        if (tbl.getSelectionModel().getSelectedItem() != null) {
            produtoSelecionado = tbl.getSelectionModel().getSelectedItem();
            // When tipo is "principais", the product is added as an order and the tree view is
            // redrawn. For any other tipo, the Produto_montagem row for this product and
            // comboController.gmp's id_grupo_montagem_produto is fetched and passed on with
            // comboController.g.
            if (tipo.equals("principais")) {
                comboController.comboView.adicionarPedido(produtoSelecionado);
                comboController.comboView.processaTreeTableView();
            } else {
                String sql = "select * from produto_montagem where id_produto = " + produtoSelecionado.getId_produto() + " and id_grupo_montagem_produto = " + comboController.gmp.getId_grupo_montagem_produto();
                Produto_montagem pm = SessaoController.defaultDao.produtoMontagemService.getByIDCustomQuery(sql, new Produto_montagem());
                comboController.comboView.criarPedidoMontagem(produtoSelecionado, comboController.g, pm);
            }

            // Closes only after a selection was handled; with no selection the dialog stays open.
            sair(event);
        }
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(iptPesquisa.getScene());
    }

    private void updateFilteredData() {
        // Rebuilt from scratch on every change, so the order follows produtos until the table
        // re-sorts.
        produtosFiltrados.clear();

        produtos.stream().filter((p) -> (matchesFilter(p))).forEach((p) -> {
            produtosFiltrados.add(p);
        });
        // Must re-apply the sort order from the table to the filtered data:
        reapplyTableSortOrder();
    }

    private boolean matchesFilter(Produto person) {

        String filterString = iptPesquisa.getText();
        // Both the search text and the description pass through OUtils.getOnlyStrings before
        // comparison. A null or empty result matches every product.
        filterString = OUtils.getOnlyStrings(filterString);

        if (filterString == null || filterString.isEmpty()) {
            // No filter --> Add all.
            return true;
        }

        String lowerCaseFilterString = filterString.toLowerCase();
        final String descricao = OUtils.getOnlyStrings(person.getDescricao());

        // A product matches when its id equals the text exactly, when its cleaned description
        // contains the text (case-insensitive), or when its lowercased referencia contains the
        // text; referencia is not passed through getOnlyStrings.
        if (person.getId_produto().toString().equals(lowerCaseFilterString)) {
            return true;
        }

        if (descricao.toLowerCase().contains(lowerCaseFilterString)) {
            return true;
        } else if (person.getReferencia().toLowerCase().contains(lowerCaseFilterString)) {
            return true;
        }
        return false; // Does not match.

    }

    private void reapplyTableSortOrder() {
        // Copying, clearing and re-adding the sort columns makes the table sort the replaced
        // contents again.
        ArrayList<TableColumn<Produto, ?>> sortOrder = new ArrayList<>(tbl.getSortOrder());
        tbl.getSortOrder().clear();
        tbl.getSortOrder().addAll(sortOrder);
    }
}
