/*
 * Configures the TransferenciaFundosController screen as a side effect of construction. It masks
 * the amount field, loads the company's current accounts and the controller's livroCaixa, and
 * wires two check boxes so that one destination, bank or cash book, is active at a time. The
 * visibility of each destination's controls and the wording of the direction toggle are recomputed
 * whenever the destination or the toggle changes. The controller's livroCaixa must be assigned
 * before construction, since the label text and the fluxo confirm button read it once.
 */
package com.obdanix.controller.external;

import org.sql2o.Connection;
import com.obdanix.conexao.Conexao;
import com.obdanix.ECF.model.Banco;
import com.obdanix.ECF.model.Conta_corrente;
import com.obdanix.controller.SessaoController;
import com.obdanix.controller.TransferenciaFundosController;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.OUtils;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.util.StringConverter;

/**
 * Prepara a tela de transferência de fundos: contas bancárias, o livro caixa de destino, a escolha
 * entre movimento bancário e fluxo de caixa e o sentido da transferência (togleTipo).
 */
public class TransferenciaFundosViews {

    private final TransferenciaFundosController controller;

    public TransferenciaFundosViews(TransferenciaFundosController controller) {
        this.controller = controller;
        MaskFieldUtil.monetaryField(controller.iptValor);
        controller.lblResponsavel.setText(SessaoController.usuarioCorrente.getNome());
        carregarContas();
        carregarLivroCaixa();

        // um destino por vez: banco ou livro caixa
        controller.cbMovimentoBancario.setSelected(true);
        // Each box sets the other to the opposite state. When the second listener finds the value
        // already matching, no further change fires, so the pair does not loop. Only the fluxo
        // listener refreshes the layout, and that covers both boxes because each change to one
        // flips the other.
        controller.cbMovimentoBancario.selectedProperty().addListener((obs, antigo, marcado) -> controller.cbFluxoCaixa.setSelected(!marcado));
        controller.cbFluxoCaixa.selectedProperty().addListener((obs, antigo, marcado) -> {
            controller.cbMovimentoBancario.setSelected(!marcado);
            mostrarDestino();
            mostrarSentido();
        });
        // This is called once directly because the listeners only react to later changes.
        mostrarDestino();

        controller.togleTipo.selectedProperty().addListener((obs, antigo, novo) -> mostrarSentido());
        mostrarSentido();

        // The bank confirm needs an amount, an observation and a chosen account.
        controller.btnConfirmar.disableProperty().bind(Bindings.isEmpty(controller.iptValor.textProperty())
                .or(Bindings.isEmpty(controller.iptObservacao.textProperty()))
                .or(Bindings.isNull(controller.cbBanco.valueProperty())));
        controller.btnConfirmarFluxo.disableProperty().bind(Bindings.isEmpty(controller.iptValor.textProperty())
                .or(Bindings.isEmpty(controller.iptObservacao.textProperty()))
                .or(new SimpleBooleanProperty(controller.livroCaixa == null)));
    }

    private String nomeBanco(Conta_corrente cc) {
        // A null lookup result gives an empty name instead of failing.
        Banco banco = SessaoController.defaultDao.bancoService.getByID(cc.getId_banco(), new Banco());
        return banco == null ? "" : banco.getNome();
    }

    private void carregarContas() {
        try (Connection con = Conexao.getSql2o().open()) {
            controller.cbBanco.setItems(FXCollections.observableArrayList(con.createQuery("select * from conta_corrente where id_empresa = :empresa")
                    .addParameter("empresa", SessaoController.empresaLogada.getId_empresa()).executeAndFetch(Conta_corrente.class)));
        }
        // The converter shows the bank name followed by " - Ag. " with the agency and " C/C " with
        // the account. fromString ignores the text and keeps the current selection.
        controller.cbBanco.setConverter(new StringConverter<Conta_corrente>() {
            @Override
            public String toString(Conta_corrente cc) {
                return cc == null ? "" : nomeBanco(cc) + " - Ag. " + cc.getAgencia() + " C/C " + cc.getConta();
            }

            @Override
            public Conta_corrente fromString(String string) {
                return controller.cbBanco.getValue();
            }
        });
        // Selecting an account fills the bank-name, agency/account and balance labels; clearing
        // the selection empties all three.
        controller.cbBanco.valueProperty().addListener((obs, antiga, cc) -> {
            controller.lblBanco.setText(cc == null ? "" : nomeBanco(cc));
            controller.lblConta.setText(cc == null ? "" : "Ag. " + cc.getAgencia() + " C/C " + cc.getConta());
            controller.lblContaBanco.setText(cc == null ? "" : OUtils.formataParaMoeda(cc.getSaldo()));
        });
    }

    private void carregarLivroCaixa() {
        if (controller.livroCaixa == null) {
            controller.lblFluxo.setText("Nenhum livro caixa encontrado");
            controller.txtFluxoCaixa.setText("");
        } else {
            controller.lblFluxo.setText("Livro caixa de " + OUtils.formataData(controller.livroCaixa.getDt_caixa()));
            controller.txtFluxoCaixa.setText(OUtils.formataParaMoeda(controller.livroCaixa.getSaldo()));
        }
        controller.txtFluxoCaixa.setEditable(false);
    }

    private void mostrarDestino() {
        boolean banco = controller.cbMovimentoBancario.isSelected();
        controller.cbBanco.setVisible(banco);
        controller.lblBanco.setVisible(banco);
        controller.lblConta.setVisible(banco);
        controller.lblContaBanco.setVisible(banco);
        controller.btnConfirmar.setVisible(banco);
        controller.lblFluxo.setVisible(!banco);
        controller.txtFluxoCaixa.setVisible(!banco);
        controller.btnConfirmarFluxo.setVisible(!banco);
    }

    private void mostrarSentido() {
        // desmarcado: sai do caixa corrente; marcado: entra no caixa corrente
        if (controller.cbMovimentoBancario.isSelected()) {
            controller.togleTipo.setText(controller.togleTipo.isSelected() ? "Do banco para o caixa" : "Do caixa para o banco");
        } else {
            controller.togleTipo.setText(controller.togleTipo.isSelected() ? "Do livro caixa para o caixa" : "Do caixa para o livro caixa");
        }
    }
}
