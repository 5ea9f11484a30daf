/*
 * Sets up the credit-deposit screen in two steps. The constructor installs the money mask, the
 * display converters and two listeners. initComponents then fills the lists, binds the confirm
 * button and calls controller.init() last. Choosing a card form shows the card row, and choosing
 * an administrator type reloads the brands linked to that type.
 */
package com.obdanix.view;

import com.obdanix.ECF.model.Administradora;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.conexao.Conexao;
import com.obdanix.controller.DepositarCreditoController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.MaskFieldUtil;

import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.util.StringConverter;

import org.sql2o.Connection;

/**
 * Prepara a tela de depósito de crédito: formas aceitas (sem crédito, notinha, vale, cheque e
 * cortesia), administradoras e bandeiras para cartão, e os dados do cliente escolhido.
 */
public class DepositarCreditoView {

    private final DepositarCreditoController controller;

    public DepositarCreditoView(DepositarCreditoController controller) {
        this.controller = controller;
        MaskFieldUtil.monetaryField(controller.iptValor);
        controller.cbForma.setConverter(conversor(f -> f.getDescricao()));
        // Shows the administrator's name followed by " Crédito" for type "C" and " Débito" for any
        // other type. The administrator is looked up each time an item is rendered.
        controller.cbAdministradoraTipo.setConverter(conversor(at -> {
            Administradora adm = SessaoController.defaultDao.administradoraService.getByID(at.getId_administradora(), new Administradora());
            return (adm == null ? "" : adm.getNome()) + ("C".equals(at.getTipo()) ? " Crédito" : " Débito");
        }));
        controller.cbBandeira.setConverter(conversor(Bandeira::getNome));
        controller.cbForma.valueProperty().addListener((obs, antiga, f) -> {
            // The card row appears only for forms "CC" and "CD"; setManaged(false) also frees the
            // row's layout space while it is hidden.
            boolean cartao = f != null && ("CC".equals(f.getForma()) || "CD".equals(f.getForma()));
            controller.hBoxCartao.setVisible(cartao);
            controller.hBoxCartao.setManaged(cartao);
        });
        controller.cbAdministradoraTipo.valueProperty().addListener((obs, antigo, at) -> {
            // The list is cleared first, so a null type leaves no brands from the previous choice.
            controller.cbBandeira.getItems().clear();
            if (at != null) {
                try (Connection con = Conexao.getSql2o().open()) {
                    controller.cbBandeira.getItems().setAll(con.createQuery(
                            "select b.* from bandeira b, administradora_bandeira ab where ab.id_bandeira = b.id_bandeira and ab.id_administradora_tipo = :tipo")
                            .addParameter("tipo", at.getId_administradora_tipo()).executeAndFetch(Bandeira.class));
                }
            }
        });
    }

    /**
     * Builds a display-only converter: null shows as empty text, and typed text never converts
     * back because fromString always returns null.
     */
    private <T> StringConverter<T> conversor(java.util.function.Function<T, String> texto) {
        return new StringConverter<T>() {
            @Override
            public String toString(T t) {
                return t == null ? "" : texto.apply(t);
            }

            @Override
            public T fromString(String string) {
                return null;
            }
        };
    }

    public void initComponents() {
        // The session list is loaded only when it is still null; a list already loaded is reused
        // as it is.
        if (SessaoController.formas == null) {
            // as formas da sessão são carregadas pelo fechamento de conta; o caixa pode vir antes
            SessaoController.formas = SessaoController.defaultDao.formasQuitacaoService.customSelect(
                    "select * from forma_quitacao where usado_ECF = 1 and id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and forma not in ('B') order by id_forma_quitacao", new Forma_quitacao());
        }
        // The shown list leaves out forms CR, N, V, CH and CO. It is a new list, so
        // SessaoController.formas itself stays unchanged.
        controller.cbForma.setItems(FXCollections.observableArrayList(SessaoController.formas.stream()
                .filter(f -> !"CR".equals(f.getForma()) && !"N".equals(f.getForma()) && !"V".equals(f.getForma())
                && !"CH".equals(f.getForma()) && !"CO".equals(f.getForma()))
                .collect(Collectors.toList())));
        controller.cbForma.getSelectionModel().select(SessaoController.formaQuitacaoDinheiro);
        try (Connection con = Conexao.getSql2o().open()) {
            controller.cbAdministradoraTipo.setItems(FXCollections.observableArrayList(con.createQuery(
                    "select * from administradora_tipo where ativo = 1 and id_empresa = :empresa")
                    .addParameter("empresa", SessaoController.empresaLogada.getId_empresa()).executeAndFetch(Administradora_tipo.class)));
        }
        // Confirm stays disabled while the value field is empty or no form is chosen.
        controller.btnConfirmar.disableProperty().bind(controller.iptValor.textProperty().isEmpty().or(controller.cbForma.valueProperty().isNull()));
        // controller.init() runs after the lists and the binding are in place.
        controller.init();
    }
}
