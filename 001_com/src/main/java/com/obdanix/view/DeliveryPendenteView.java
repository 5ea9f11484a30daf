/*
 * Runs the pending tab on the dispatch screen through the shared ExpedicaoController: the
 * constructor sets the cell factories and then loads the rows. Each row gets an accept button and
 * a refuse button, and both go through mudarSituacao. That method saves the new situation, writes
 * an audit record, and then reloads this tab, the dispatch table and its counts. The tab title
 * carries the number of pending orders.
 */
package com.obdanix.view;

import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.controller.ExpedicaoController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.PedidoStatus;

import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Aba de pedidos de delivery pendentes (situação "Aguardando Aceite", que a expedição não lista):
 * aceitar manda o pedido para produção, recusar o cancela.
 */
public class DeliveryPendenteView {

    /**
     * Situation text passed to pesquisarDelivery to fetch the orders that are waiting for
     * acceptance.
     */
    private static final String AGUARDANDO_ACEITE = "Aguardando Aceite";
    private final ExpedicaoController controller;

    public DeliveryPendenteView(ExpedicaoController controller) {
        this.controller = controller;
        iniciarColunas();
        carregarPendentes();
    }

    private void iniciarColunas() {
        controller.colClientePendente.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNome()));
        controller.colDataHoraPendente.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataDataTime(c.getValue().getDt_abertura())));
        controller.colValorPendente.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getTotal_pedido())));
        controller.colTelefonePendente.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNumero_telefone()));
        // The address cell holds two labels stacked in a VBox: the street line, then district and
        // city.
        controller.colEnderecoPendente.setCellValueFactory(c -> {
            Pedido p = c.getValue();
            // A null street type or complement is left out together with its space, so street
            // "Flores", number "10" and no type or complement give "Flores, 10".
            Label rua = new Label((p.getTipo_logradouro_entrega() == null ? "" : p.getTipo_logradouro_entrega() + " ")
                    + p.getLogradouro_entrega() + ", " + p.getNumero_entrega()
                    + (p.getComplemento_entrega() == null ? "" : " " + p.getComplemento_entrega()));
            Label bairro = new Label(p.getBairro_entrega() + " - " + p.getCidade_entrega());
            return new SimpleObjectProperty<>(new VBox(2, rua, bairro));
        });
        // New buttons are built each time the cell value is requested, and each one captures the
        // order p of its row.
        controller.colAcaoPendente.setCellValueFactory(c -> {
            Pedido p = c.getValue();
            Button aceitar = new Button("Aceitar");
            aceitar.getStyleClass().add("btn-primary-j");
            aceitar.setMaxWidth(Double.MAX_VALUE);
            // Accepting asks for no confirmation and moves the order straight to the production
            // status.
            aceitar.setOnAction(e -> mudarSituacao(p, PedidoStatus.Produção.getStatus(), "Aceite do pedido de delivery"));
            Button recusar = new Button("Recusar");
            recusar.getStyleClass().add("btn-danger");
            recusar.setMaxWidth(Double.MAX_VALUE);
            recusar.setOnAction(e -> {
                // Refusing asks first; the dialog gets the table's window, so the table must
                // already be in a scene.
                if (MetreMessage.dialogConfirm("Atenção", "Recusar o pedido " + p.getId_pedido() + "?", controller.region, controller.tblPendente.getScene().getWindow())) {
                    mudarSituacao(p, PedidoStatus.Cancelado.getStatus(), "Recusa do pedido de delivery");
                }
            });
            return new SimpleObjectProperty<>(new VBox(3, aceitar, recusar));
        });
    }

    public void carregarPendentes() {
        // The table's list is replaced on every call, so the count below always matches the latest
        // query.
        controller.tblPendente.setItems(FXCollections.observableArrayList(SessaoController.defaultDao.pedidoDao.pesquisarDelivery(AGUARDANDO_ACEITE)));
        int quantidade = controller.tblPendente.getItems().size();
        // For example, 3 orders give "Pendentes (3)", and none gives just "Pendentes".
        controller.tabPedidosPendentes.setText("Pendentes" + (quantidade > 0 ? " (" + quantidade + ")" : ""));
    }

    /**
     * The steps run in this order: persist, audit, refresh. The refresh comes after the merge so
     * that the changed order drops out of the pending list.
     */
    private void mudarSituacao(Pedido p, String situacao, String acao) {
        p.setSitucao(situacao);
        SessaoController.defaultDao.pedidoService.merge(p);

        Auditoria auditoria = new Auditoria();
        // With no user logged in, the audit stores a null user id instead of failing.
        auditoria.setId_usuario(SessaoController.usuarioCorrente == null ? null : SessaoController.usuarioCorrente.getId_usuario());
        auditoria.setData(new Date());
        auditoria.setHora(new Date());
        auditoria.setData_corrida(new Date());
        auditoria.setAcao(acao);
        auditoria.setDescricao(acao + " " + p.getId_pedido() + " (" + p.getNome() + "). Nova situação: " + situacao);
        auditoria.setIp(SessaoController.ipMaquina);
        auditoria.setSession_id("Host: " + OUtils.getNamePC());
        SessaoController.defaultDao.auditoriaService.insert(auditoria);

        // Reloads this tab and the dispatch table and counts, because the order moves between
        // their situations.
        carregarPendentes();
        controller.loadTableExpedicao();
        controller.carregarQuantidades();
    }
}
