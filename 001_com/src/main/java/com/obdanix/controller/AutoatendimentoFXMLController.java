/*
 * Holds the cart as an observable list that the view's product buttons add to. A listener on that
 * list rebuilds the checkout panel on additions and always recalculates the totals and toggles
 * Finalizar. On start the controller registers itself where the view and other screens can reach
 * it, and it loads the user's open cash register. Finalizar turns the cart into a counter order
 * with its items on the temporary table, makes that table and that order current in the session,
 * and moves to payment.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.components.JFXSnackbar;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.pojo.PedidoStatus;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Autoatendimento (terminal "Toten"): o cliente escolhe grupos e produtos (AutoAtendimentoView) e
 * monta o carrinho; Finalizar grava o pedido de balcão e leva ao recebimento (FechamentoConta).
 */
public class AutoatendimentoFXMLController implements Initializable {

    /**
     * Cart contents; every change to it, whether made here or by the view, fires the listener set
     * in initialize.
     */
    public final ObservableList<Pedido_item> itens = FXCollections.observableArrayList();
    public JFXSnackbar snackbar;
    private AutoAtendimentoView view;

    @FXML
    public AnchorPane conteudo;
    @FXML
    public VBox gridGrupos;
    @FXML
    public VBox gridProdutos;
    @FXML
    public VBox boxCheckout;
    @FXML
    public Label lblNumItens;
    @FXML
    public Label lblTotalPedido;
    @FXML
    public Label lblTotalPedido1;
    @FXML
    public Button btnFinalizar;
    @FXML
    public Region region;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Registered before the view is built, so anything that reaches the controller through
        // AppControllerController finds it from then on.
        AppControllerController.autoatendimentoController = this;
        // o caixa aberto do usuário, como a Home o carrega no terminal Caixa; sem ele o recebimento leva à abertura do caixa
        SessaoController.caixaCorrente = SessaoController.usuarioCorrente.getCaixa_corrente() == null ? new Caixa()
                : SessaoController.defaultDao.caixaService.getByID(SessaoController.usuarioCorrente.getCaixa_corrente(), new Caixa());
        // Snackbar messages show over the content pane.
        snackbar = new JFXSnackbar(conteudo);
        view = new AutoAtendimentoView(this);
        view.carregarGrupos();
        // o carrinho é refeito a cada item incluído pelos botões de produto
        itens.addListener((ListChangeListener<Pedido_item>) c -> {
            while (c.next()) {
                // Only additions rebuild the checkout panel; removals and clear don't, which is
                // why limpar and finalizar rebuild it themselves.
                if (c.wasAdded()) {
                    view.montarGridCheckout();
                }
            }
            view.calcularTotais();
            btnFinalizar.setDisable(itens.isEmpty());
        });
        // Starts disabled, with totals computed once, because the empty list fires no change yet.
        btnFinalizar.setDisable(true);
        view.calcularTotais();
    }

    @FXML
    private void limpar(ActionEvent event) {
        // An empty cart is left as it is without asking; otherwise the cart is cleared only if the
        // customer confirms.
        if (!itens.isEmpty() && MetreMessage.dialogConfirm("Atenção", "Deseja cancelar o pedido?", region, conteudo.getScene().getWindow())) {
            itens.clear();
            view.montarGridCheckout();
        }
    }

    /**
     * Grava o pedido de balcão com os itens do carrinho na mesa temporária e abre o recebimento.
     */
    @FXML
    private void finalizar(ActionEvent event) throws IOException {
        if (itens.isEmpty()) {
            return;
        }
        Pedido pedido = new Pedido();
        pedido.setDt_abertura(new Date());
        pedido.setId_empresa(SessaoController.empresaLogada.getId_empresa());
        pedido.setSitucao(PedidoStatus.Aberto.getStatus());
        // A counter order ("B") for one person and the default final consumer, opened by the
        // session user on this terminal; the terminal parameter must parse as an integer.
        pedido.setTipo_pedido("B");
        pedido.setNumero_pessoas(1);
        pedido.setId_cliente(SessaoController.consumidorFinal.getId_cliente());
        pedido.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        pedido.setTerminal(Integer.parseInt(SessaoController.parametroLogado.getTerminal()));
        pedido.setId_mesa(SessaoController.mesaTemporaria.getId_mesa());
        // The order total is the sum of the item totals, e.g. items of 12.00 and 7.50 give 19.50.
        pedido.setTotal_pedido(itens.stream().map(Pedido_item::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add));
        // The returned order carries the id that each item is linked to below.
        pedido = SessaoController.defaultDao.pedidoService.insert(pedido);
        for (Pedido_item pi : itens) {
            pi.setId_pedido(pedido.getId_pedido());
            pi.setSituacao("Registrado");
            pi.setDt_pedido(new Date());
            pi.setIp_registro(SessaoController.ipMaquina);
            // Total cost is unit cost times quantity, e.g. 3.20 × 2 = 6.40; items without a cost
            // get no total cost.
            if (pi.getCusto() != null) {
                pi.setCusto_total(pi.getCusto().multiply(pi.getQuantidade()));
            }
            SessaoController.defaultDao.pedidoItemService.insert(pi);
        }
        // The temporary table now points at this order, and both become the session's current
        // table and order, which later screens read from the session.
        Mesa mesa = SessaoController.mesaTemporaria;
        mesa.setPedido_corrente(pedido.getId_pedido());
        SessaoController.defaultDao.mesaService.merge(mesa);
        SessaoController.mesaCorrente = mesa;
        SessaoController.pedidoCorrente = pedido;
        // The cart is emptied and the panel rebuilt before leaving, so a return to this screen
        // starts clean.
        itens.clear();
        view.montarGridCheckout();
        Modulo.toFechamentoConta();
    }
}
