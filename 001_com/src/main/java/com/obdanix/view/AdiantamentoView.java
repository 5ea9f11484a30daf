/*
 * Fills the advance-payment screen in three steps that the constructor runs once: the form combo
 * box from SessaoController.formas, the pending and recorded tables, and the per-person labels.
 * State is shared through AdiantamentoController's static pedido and recebimentos, which must be
 * set before this view is built. The pending table shows that same list, so removing a row there
 * changes it everywhere.
 */
package com.obdanix.view;

import org.sql2o.Connection;
import com.obdanix.conexao.Conexao;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.controller.AdiantamentoController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.util.StringConverter;

/**
 * Monta a tela de adiantamentos (vários recebimentos de uma conta): formas, a lista dos valores a
 * lançar (AdiantamentoController.recebimentos) e a dos recebimentos já feitos no pedido.
 */
public class AdiantamentoView {

    private final AdiantamentoController ac;

    public AdiantamentoView(AdiantamentoController ac) {
        this.ac = ac;
        carregarFormas();
        carregarTabelas();
        carregarDadosPedido();
    }

    private void carregarFormas() {
        ac.cbFormaRecebimento.setItems(FXCollections.observableArrayList(SessaoController.formas));
        // The converter shows each form's description and maps text back to the first form with an
        // equal description, so two forms with the same description resolve to the first.
        ac.cbFormaRecebimento.setConverter(new StringConverter<Forma_quitacao>() {
            @Override
            public String toString(Forma_quitacao f) {
                return f == null ? "" : f.getDescricao();
            }

            @Override
            public Forma_quitacao fromString(String string) {
                // Unknown text gives null rather than an exception.
                return ac.cbFormaRecebimento.getItems().stream().filter(f -> f.getDescricao().equals(string)).findFirst().orElse(null);
            }
        });
    }

    /**
     * Runs one DAO lookup per call, and the cell factories below call it for each row the tables
     * render.
     */
    private String descricaoForma(Pedido_recebimento pr) {
        return SessaoController.defaultDao.formasQuitacaoService.getByID(pr.getId_forma_quitacao(), new Forma_quitacao()).getDescricao();
    }

    private void carregarTabelas() {
        // valores ainda não lançados: podem ser retirados da lista antes de confirmar
        ac.tblAdiantamentos.setItems(AdiantamentoController.recebimentos);
        ac.colValorAdiantamentos.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getValor_recebido())));
        ac.colFormaAdiantamentos.setCellValueFactory(c -> new SimpleStringProperty(descricaoForma(c.getValue())));
        ac.colClienteAdiantamentos.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNome_cliente()));
        ac.colAcaoAdiantamentos.setCellValueFactory(c -> {
            Pedido_recebimento pr = c.getValue();
            Button button = new Button("");
            button.getStyleClass().add("remove-min");
            button.setFocusTraversable(false);
            // Removes the row from the shared list and then recomputes the differences on the
            // controller, so the totals follow the removal.
            button.setOnAction(e -> {
                AdiantamentoController.recebimentos.remove(pr);
                ac.calcularDiferencas();
            });
            return new SimpleObjectProperty<>(button);
        });

        // recebimentos já gravados do pedido
        try (Connection con = Conexao.getSql2o().open()) {
            ac.tblFeitos.setItems(FXCollections.observableArrayList(con.createQuery("select * from pedido_recebimento where id_pedido = :id")
                    .addParameter("id", AdiantamentoController.pedido.getId_pedido()).executeAndFetch(Pedido_recebimento.class)));
        }
        ac.colFeitosValor.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getValor_recebido())));
        ac.colFeitosForma.setCellValueFactory(c -> new SimpleStringProperty(descricaoForma(c.getValue())));
        ac.colFeitosCliente.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNome_cliente()));
        // The date column also appends the receipt status after a space.
        ac.colFeitosData.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataDataTime(c.getValue().getDt_recebimento()) + " " + c.getValue().getStatus()));
    }

    /**
     * Pessoas da conta e o valor médio por pessoa (total do pedido / pessoas).
     */
    private void carregarDadosPedido() {
        Integer pessoas = AdiantamentoController.pedido.getNumero_pessoas();
        // A null or zero head count is treated as 1, which also keeps the division below from
        // failing on zero.
        if (pessoas == null || pessoas < 1) {
            pessoas = 1;
        }
        ac.lblNumeroPessoas.setText(pessoas.toString());
        // Shows the average per person at scale 2 with HALF_UP: 100,00 for 3 people gives 33,33.
        ac.lblTicketMedio.setText(OUtils.formataParaMoeda(AdiantamentoController.pedido.getTotal_pedido().divide(new BigDecimal(pessoas), 2, RoundingMode.HALF_UP)));
        // Shows the remaining amount as the order total minus what is already recorded. For
        // example, 120,00 with 50,00 received shows 70,00.
        ac.lblValorRestante.setText(OUtils.formataParaMoeda(AdiantamentoController.pedido.getTotal_pedido().subtract(AdiantamentoController.pedido.getValor_recebido())));
    }
}
