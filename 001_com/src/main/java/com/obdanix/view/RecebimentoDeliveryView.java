/*
 * Receives a batch of delivery orders held in the static list pedidos, which the table shows
 * directly. The constructor loads the payment-form names and the active card administrator types
 * once. Each row then gets three linked combo boxes: form, card type and brand. Changing the form
 * or the type edits the Pedido and refreshes the table, which rebuilds the dependent cells so they
 * enable and reload from the new values; a form change also recomputes the totals and the
 * per-courier pie chart.
 */
package com.obdanix.view;

import com.obdanix.ECF.model.Administradora;
import org.sql2o.Connection;
import com.obdanix.conexao.Conexao;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.controller.SessaoController;
import com.obdanix.controller.external.RecebimentosDeliveryController;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.PieChart;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * Lista os pedidos de delivery em conferência escolhidos na expedição (pedidos), com a forma de
 * pagamento de cada um (e administradora/bandeira quando cartão), e os totais do lote.
 */
public class RecebimentoDeliveryView {

    /**
     * Static and shared, so code elsewhere fills the same list that this table shows, and orders
     * stay in it until they are removed.
     */
    public static ObservableList<Pedido> pedidos = FXCollections.observableArrayList();

    private final RecebimentosDeliveryController controller;
    /**
     * One list of form names shared by every row's combo box.
     */
    private final ObservableList<String> formas;
    private final ObservableList<Administradora_tipo> tiposCartao;

    public RecebimentoDeliveryView(RecebimentosDeliveryController controller) {
        this.controller = controller;
        try (Connection con = Conexao.getSql2o().open()) {
            // Excludes forms CR, N, V, B and CH; "Notinha" and "Cartão" are added afterwards as
            // plain names.
            formas = FXCollections.observableArrayList(con.createQuery(
                    "select descricao from forma_quitacao where usado_ecf = 1 and forma not in ('CR','N','V','B','CH') and id_empresa = :empresa")
                    .addParameter("empresa", SessaoController.empresaLogada.getId_empresa()).executeScalarList(String.class));
            tiposCartao = FXCollections.observableArrayList(con.createQuery("select * from administradora_tipo where ativo = 1 and id_empresa = :empresa")
                    .addParameter("empresa", SessaoController.empresaLogada.getId_empresa()).executeAndFetch(Administradora_tipo.class));
        }
        formas.add("Notinha");
        // "Cartão" is added only when the query did not return it, so it appears once.
        if (!formas.contains("Cartão")) {
            formas.add("Cartão");
        }
        iniciarColunas();
        controller.tblPedido.setItems(pedidos);
        atualizarTotais();
    }

    private void iniciarColunas() {
        controller.colPedido.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getId_pedido().toString()));
        // The amount shown is what is left to receive: the order total minus the amount already
        // received.
        controller.colTotal.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getTotal_pedido().subtract(c.getValue().getValor_recebido()))));
        controller.colCliente.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNome()));

        controller.colForma.setCellValueFactory(c -> {
            Pedido p = c.getValue();
            // A new combo box is built on each cell request, and refresh() rebuilds it from the
            // order p.
            ComboBox<String> cb = new ComboBox<>(formas);
            cb.setValue(p.getForma_pagamento());
            cb.valueProperty().addListener((obs, antiga, nova) -> {
                p.setForma_pagamento(nova);
                // Leaving the card form clears the administrator type, the administrator and the
                // brand, so a non-card order keeps no card data.
                if (!"Cartão".equals(nova)) {
                    p.setId_administradora_tipo(null);
                    p.setId_administradora(null);
                    p.setId_bandeira(null);
                }
                // The refresh makes the type and brand cells recheck their disabled state against
                // the new form.
                controller.tblPedido.refresh();
                atualizarTotais();
            });
            return new SimpleObjectProperty<>(cb);
        });

        controller.colTipoCartao.setCellValueFactory(c -> {
            Pedido p = c.getValue();
            ComboBox<Administradora_tipo> cb = new ComboBox<>(tiposCartao);
            cb.setConverter(new StringConverter<Administradora_tipo>() {
                @Override
                public String toString(Administradora_tipo at) {
                    if (at == null) {
                        return "";
                    }
                    Administradora adm = SessaoController.defaultDao.administradoraService.getByID(at.getId_administradora(), new Administradora());
                    // For example, type "C" of administrator X shows as "X Crédito", and any other
                    // type shows as "X Débito"; the administrator is looked up on every render.
                    return (adm == null ? "" : adm.getNome()) + ("C".equals(at.getTipo()) ? " Crédito" : " Débito");
                }

                @Override
                public Administradora_tipo fromString(String string) {
                    // The combo box is never edited as text, so a conversion back simply keeps the
                    // current value.
                    return cb.getValue();
                }
            });
            // Preselects the type whose id equals the order's; a null id or no matching type
            // leaves the box empty.
            cb.setValue(tiposCartao.stream().filter(at -> at.getId_administradora_tipo().equals(p.getId_administradora_tipo())).findFirst().orElse(null));
            cb.setDisable(!"Cartão".equals(p.getForma_pagamento()));
            // Changing the type copies both ids and clears the brand, because the brands depend on
            // the administrator.
            cb.valueProperty().addListener((obs, antigo, novo) -> {
                p.setId_administradora_tipo(novo == null ? null : novo.getId_administradora_tipo());
                p.setId_administradora(novo == null ? null : novo.getId_administradora());
                p.setId_bandeira(null);
                controller.tblPedido.refresh();
            });
            return new SimpleObjectProperty<>(cb);
        });

        controller.colMaquina.setCellValueFactory(c -> {
            Pedido p = c.getValue();
            // Brands are queried each time the cell is built, using the order's administrator;
            // with no administrator the list stays empty and the box disabled.
            ObservableList<Bandeira> bandeiras = FXCollections.observableArrayList();
            if (p.getId_administradora() != null) {
                try (Connection con = Conexao.getSql2o().open()) {
                    bandeiras.setAll(con.createQuery("select b.* from bandeira b, administradora_bandeira ab where ab.id_bandeira = b.id_bandeira and ab.id_administradora = :adm")
                            .addParameter("adm", p.getId_administradora()).executeAndFetch(Bandeira.class));
                }
            }
            ComboBox<Bandeira> cb = new ComboBox<>(bandeiras);
            cb.setConverter(new StringConverter<Bandeira>() {
                @Override
                public String toString(Bandeira b) {
                    return b == null ? "" : b.getNome();
                }

                @Override
                public Bandeira fromString(String string) {
                    return cb.getValue();
                }
            });
            cb.setValue(bandeiras.stream().filter(b -> b.getId_bandeira().equals(p.getId_bandeira())).findFirst().orElse(null));
            cb.setDisable(p.getId_administradora() == null);
            cb.valueProperty().addListener((obs, antiga, nova) -> p.setId_bandeira(nova == null ? null : nova.getId_bandeira()));
            return new SimpleObjectProperty<>(cb);
        });
    }

    private BigDecimal aReceber(Pedido p) {
        // For example, a total of 80.00 with 20.00 already received leaves 60.00 to receive.
        return p.getTotal_pedido().subtract(p.getValor_recebido());
    }

    private BigDecimal somaPorForma(String forma) {
        // Forms are compared by exact name, so "Cartão" and "Dinheiro" must match the descriptions
        // stored on the orders.
        return pedidos.stream().filter(p -> forma.equals(p.getForma_pagamento())).map(this::aReceber).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public void atualizarTotais() {
        // total uses whole order totals and recebendo only the outstanding parts. A null delivery
        // fee counts as zero, and the billed amount is total minus fees: 100.00 with 10.00 in fees
        // gives 90.00.
        BigDecimal total = pedidos.stream().map(Pedido::getTotal_pedido).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal recebendo = pedidos.stream().map(this::aReceber).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal entrega = pedidos.stream().map(p -> p.getTaxa_entrega() == null ? BigDecimal.ZERO : p.getTaxa_entrega()).reduce(BigDecimal.ZERO, BigDecimal::add);
        controller.lblTotalPedido.setText(OUtils.formataParaMoeda(total));
        controller.lblTotalRecebendo.setText(OUtils.formataParaMoeda(recebendo));
        controller.lblRecebimentoCartao.setText(OUtils.formataParaMoeda(somaPorForma("Cartão")));
        controller.lbltotalRecendoDinheiro.setText(OUtils.formataParaMoeda(somaPorForma("Dinheiro")));
        controller.lblTotalEntrega.setText(OUtils.formataParaMoeda(entrega));
        controller.lblFaturado.setText(OUtils.formataParaMoeda(total.subtract(entrega)));

        // total por entregador
        Map<String, BigDecimal> porEntregador = pedidos.stream().collect(Collectors.groupingBy(
                p -> p.getNome_entregador() == null ? "Sem entregador" : p.getNome_entregador(),
                Collectors.reducing(BigDecimal.ZERO, Pedido::getTotal_pedido, BigDecimal::add)));
        ObservableList<PieChart.Data> dados = FXCollections.observableArrayList();
        porEntregador.forEach((nome, valor) -> dados.add(new PieChart.Data(nome + " " + OUtils.formataParaMoeda(valor), valor.doubleValue())));
        controller.chartEntregadores.setData(dados);
    }
}
