/*
 * Screen for putting together combos and assembled products, step by step. Exactly one of the two
 * static callers is set by whoever opens it, and that choice decides where confirmar and cancelar
 * send the user: the counter gets the items one by one and its window closes, while the table flow
 * adds them to the session's temporary items and returns home. ComboView draws the grids, keeps
 * the chosen items in itens and rebuilds the tree. proximo and voltar move selecaoAtual and ask
 * the view to redraw the current step.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Grupo;
import com.obdanix.ECF.model.Grupo_montagem_produto;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Produto_montagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.view.ComboView;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

/**
 * Montagem de combos e produtos de montagem (etapas). Aberto pela mesa (homeController, dentro do
 * conteúdo principal) ou pelo balcão (balcaoController, em janela); ComboView monta as grades e
 * calcula os itens.
 */
public class ComboController implements Initializable {

    /**
     * Whichever of these is non-null marks the caller. Both are cleared on confirm or cancel, so a
     * stale value cannot send items to an older screen.
     */
    public static PedidoBalcaoController balcaoController;
    public static HomeController homeController;

    public ComboView comboView;
    public GridPane idGridAcao = new GridPane();
    public List<Produto> produtosCorrentes;
    /**
     * The current assembly step; when it is null or has no id, the screen is on the main product
     * list, which changes what consultar searches.
     */
    public Grupo_montagem_produto gmp;
    public Grupo g;
    /**
     * Index of the current assembly step, moved by proximo and voltar and never taken below 0 by
     * voltar.
     */
    public Integer selecaoAtual = 0;

    @FXML
    private AnchorPane conteudo;
    @FXML
    public ScrollPane scrollProdutos;
    @FXML
    public TreeTableView<Pedido_item> tableView;
    @FXML
    private TreeTableColumn<Pedido_item, String> colProduto;
    @FXML
    private TreeTableColumn<Pedido_item, String> colQuantidade;
    @FXML
    private TreeTableColumn<Pedido_item, String> colTotal;
    @FXML
    public Label lblTopo;
    @FXML
    public Label lblValorTotal;
    @FXML
    public Button btnProximo;
    @FXML
    public Button btnVoltar;
    @FXML
    private Button btnCancelar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        comboView = new ComboView(this);
        colProduto.setCellValueFactory(c -> new SimpleStringProperty(SessaoController.defaultDao.produtoDao.getDescricao(c.getValue().getValue().getId_produto())));
        colQuantidade.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValue().getQuantidade() == null ? "" : c.getValue().getValue().getQuantidade().toString()));
        colTotal.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getValue().getTotal())));
        // The screen opens on the main product grid, where there is no step to move to, so next
        // and back start disabled.
        comboView.gridProdutosPrincipal();
        btnProximo.setDisable(true);
        btnVoltar.setDisable(true);
        lblTopo.setText("Faça o Pedido");
    }

    public void changeLabelTopo(String texto) {
        lblTopo.setText(texto);
    }

    /**
     * Recurses through every descendant; null items and leaves stop the descent.
     */
    public void expandTreeView(TreeItem<Pedido_item> item) {
        if (item != null && !item.isLeaf()) {
            item.setExpanded(true);
            item.getChildren().forEach(this::expandTreeView);
        }
    }

    /**
     * Pula o restante da etapa corrente da montagem.
     */
    @FXML
    private void proximo(ActionEvent event) {
        // qntos is reset to 0 before advancing, so the new step starts with no choices counted.
        comboView.qntos = 0;
        selecaoAtual++;
        comboView.carregarGridItemCombo("PROXIMO");
    }

    @FXML
    private void voltar(ActionEvent event) {
        // At the first step, selecaoAtual stays at 0, but the view is still asked to redraw with
        // "VOLTAR".
        if (selecaoAtual > 0) {
            selecaoAtual--;
        }
        comboView.carregarGridItemCombo("VOLTAR");
    }

    /**
     * Remove o item principal selecionado (com as escolhas da montagem).
     */
    @FXML
    private void remover(ActionEvent event) {
        TreeItem<Pedido_item> selecionado = tableView.getSelectionModel().getSelectedItem();
        // Only top-level items (direct children of the root) can be removed; selecting one of the
        // assembly choices beneath them does nothing. The tree is then rebuilt from itens.
        if (selecionado != null && selecionado.getParent() == tableView.getRoot()) {
            comboView.itens.remove(selecionado.getValue());
            comboView.processaTreeTableView();
        }
    }

    /**
     * Pesquisa por nome: os produtos da tela principal ou os da etapa de montagem corrente.
     */
    @FXML
    private void consultar(ActionEvent event) {
        ConsultarMenuController.comboController = this;
        // With no assembly step open, the search covers the products already on screen; otherwise
        // it covers the products allowed in the current step's group, each loaded by id.
        if (gmp == null || gmp.getId_grupo_montagem_produto() == null) {
            ConsultarMenuController.tipo = "principais";
            ConsultarMenuController.produtos = FXCollections.observableArrayList(produtosCorrentes);
        } else {
            ConsultarMenuController.tipo = "montagem";
            ConsultarMenuController.produtos = FXCollections.observableArrayList();
            for (Produto_montagem pm : SessaoController.defaultDao.produtoDao.listarProdutosParaMontagemPorGrupo(gmp.getId_grupo_montagem_produto())) {
                ConsultarMenuController.produtos.add(SessaoController.defaultDao.produtoService.getByID(pm.getId_produto(), new Produto()));
            }
        }
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ConsultarMenuFXML.fxml"), lblTopo.getScene().getWindow());
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // With nothing chosen, confirm does nothing and the screen stays open.
        if (comboView.itens.isEmpty()) {
            return;
        }
        // Each item is marked "Pedido" and given its product description before it reaches either
        // caller.
        for (Pedido_item pi : comboView.itens) {
            pi.setSituacao("Pedido");
            pi.setProduto(SessaoController.defaultDao.produtoDao.getDescricao(pi.getId_produto()));
        }
        // The counter caller is checked first. Its window is closed before the items are passed
        // on, and each item is flagged as not weighed.
        if (balcaoController != null) {
            Modulo.fecharJanela(lblTopo.getScene());
            for (Pedido_item pi : comboView.itens) {
                pi.setBalanca(false);
                balcaoController.balcaoView.criarPedidoBalcao(pi);
            }
            balcaoController = null;
        } else if (homeController != null) {
            // For the table flow, the items join the session's temporary list and the main content
            // goes back home.
            SessaoController.itensTemporarios.addAll(comboView.itens);
            homeController = null;
            Modulo.toHome2();
        }
    }

    @FXML
    private void cancelar(ActionEvent event) {
        // Like confirmar, this clears the caller reference so the next opening starts clean.
        if (balcaoController != null) {
            Modulo.fecharJanela(btnCancelar.getScene());
            balcaoController = null;
        } else {
            homeController = null;
            Modulo.toHome2();
        }
    }
}
