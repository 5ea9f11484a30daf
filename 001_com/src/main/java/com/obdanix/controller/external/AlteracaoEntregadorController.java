/*
 * Lets the user change which active collaborator delivers an order, or send the order back to the
 * waiting-for-delivery state. The static pedido and expedicaoController must both be set before
 * the view is loaded, because initialize reads the order at once and both actions refresh that
 * screen afterwards. initialize fills the combo and shows the current deliverer. confirmar copies
 * the chosen collaborator onto the order, saves it and refreshes the expedition screen.
 */
package com.obdanix.controller.external;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Colaborador;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.controller.ExpedicaoController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.pojo.PedidoStatus;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class AlteracaoEntregadorController implements Initializable {

    /**
     * Shared with the caller through a static field; a null order makes initialize fail with a
     * NullPointerException.
     */
    public static Pedido pedido;
    public static ExpedicaoController expedicaoController;
    ObservableList<Colaborador> colaboradores = FXCollections.observableArrayList();
    @FXML
    private Button btnConfirmar;
    @FXML
    private TextField iptPedido;
    @FXML
    private TextField iptEntregadorAtual;
    @FXML
    private ComboBox<Colaborador> cbEntregador;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Cleared before refilling so that a second initialize does not duplicate the active
        // collaborators.
        colaboradores.clear();
        colaboradores.addAll(SessaoController.defaultDao.colaboradorService.customSelect("select * from colaborador where inativo = 0", new Colaborador()));
        cbEntregador.setItems(colaboradores);
        iptPedido.setText(pedido.getId_pedido().toString());
        // The current deliverer's name is looked up only among active collaborators, using the
        // order's id_colaborador_entregador.
        iptEntregadorAtual.setText(SessaoController.defaultDao.colaboradorService.CustomQueryString("select nome from colaborador where inativo = 0 and id_colaborador = " + pedido.getId_colaborador_entregador()));
        // The binding keeps Confirm disabled until a collaborator is picked, which is why
        // confirmar can call getValue() without a null check.
        btnConfirmar.disableProperty().bind(cbEntregador.valueProperty().isNull());
        // Queued with runLater so the focus request runs after initialize returns.
        Platform.runLater(() -> {
            cbEntregador.requestFocus();
        });
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(iptEntregadorAtual.getScene().getWindow());
    }

    @FXML
    private void confirmar(ActionEvent event) {
        try {
            // Both the id and the display name are copied, so the order carries the new
            // deliverer's name without another lookup.
            pedido.setId_colaborador_entregador(cbEntregador.getValue().getId_colaborador());
            pedido.setNome_entregador(cbEntregador.getValue().getNome());
            SessaoController.defaultDao.pedidoService.merge(pedido);
            // Closing and refreshing come after the merge, so a failed save skips them and shows
            // the error message instead.
            Modulo.fecharJanela(iptEntregadorAtual.getScene().getWindow());
            expedicaoController.populaAcoes();
            expedicaoController.carregarQuantidades();
            SessaoController.windowsMensagens.info("Sucesso!!!", "Entregador alterado");
        } catch (Exception e) {
            LogUtils.error(e);
            SessaoController.windowsMensagens.error("Erro!!!", "Erro ao alterar o entregador!" + e.getMessage());
        }
    }

    @FXML
    private void retornarPedidoAguardandoEntrega(ActionEvent event) {
        // Nothing changes unless the user confirms the dialog.
        if (Mensagem.mensagemConfirm("Deseja alterar para Aguardando Entrega?", iptEntregadorAtual.getScene().getWindow())) {
            Modulo.fecharJanela(iptEntregadorAtual.getScene().getWindow());
            pedido.setId_usuario(null);
            pedido.setSitucao(PedidoStatus.Aguardando_Entrega.getStatus());
            SessaoController.defaultDao.pedidoService.merge(pedido);
            // This path reloads the whole expedition table, while confirmar only calls
            // populaAcoes.
            expedicaoController.loadTableExpedicao();
            expedicaoController.carregarQuantidades();
        }
    }
}
