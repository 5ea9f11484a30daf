/*
 * Changes the payment form of one cash-register receipt, or hands the whole bill over to the
 * reversal screen. The three static fields must be set before the FXML loads, because initialize
 * reads them at once. confirmar first refuses forms that carry their own records and TEF receipts.
 * It then drops card data when leaving a card form, updates the pedido_recebimento and the
 * caixa_item, writes an audit entry, recomputes the register totals and refreshes the parent
 * screen. estornarConta passes the bill to EstornarContaController through statics and opens that
 * window after this one closes.
 */
package com.obdanix.controller;

import org.sql2o.Connection;
import com.obdanix.conexao.Conexao;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.util.StringConverter;

/**
 * Movimento de recebimento de conta escolhido no caixa: troca a forma do recebimento por
 * outra forma simples, ou leva ao estorno da conta inteira (EstornarContaFXML). caixa_item,
 * pedido_recebimento e caixaConferidoController são atribuídos antes de abrir a janela.
 */
public class CaixaAlteracaoRecebimentoController implements Initializable {

    /**
     * These are static, so only one instance of this window can work with them at a time;
     * initialize fails if they are not set beforehand.
     */
    public static Caixa_item caixa_item;
    public static Pedido_recebimento pedido_recebimento;
    public static CaixaConferidoController caixaConferidoController;

    /**
     * Formas que têm lançamentos próprios (cheque, notinha, vale, crédito, cortesia): o recebimento
     * nessas formas só é desfeito pelo estorno da conta.
     */
    private static final List<String> FORMAS_COM_LANCAMENTOS = Arrays.asList("CH", "N", "V", "CR", "CO");
    /**
     * Card forms: receipts in these forms have movimento_cartao and resultado rows, which
     * confirmar deletes when the form changes to a non-card one.
     */
    private static final List<String> FORMAS_CARTAO = Arrays.asList("CC", "CD");

    /**
     * The form the receipt currently has. Loaded once in initialize and used by the rule checks,
     * the history text replacement and the audit text.
     */
    private Forma_quitacao formaAtual;
    @FXML
    private Label lblConta;
    @FXML
    private Label lblValor;
    @FXML
    private Label lblFormaAtual;
    @FXML
    private Label lblData;
    @FXML
    private ComboBox<Forma_quitacao> cbNovaForma;
    @FXML
    private Button btnConfirmar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        formaAtual = SessaoController.defaultDao.formasQuitacaoService.getByID(pedido_recebimento.getId_forma_quitacao(), new Forma_quitacao());
        lblConta.setText(caixa_item.getHistorico());
        lblValor.setText(OUtils.formataParaMoeda(pedido_recebimento.getValor_recebido()));
        lblFormaAtual.setText(formaAtual.getDescricao());
        lblData.setText(OUtils.formataDataTime(pedido_recebimento.getDt_recebimento()));

        // The query keeps only forms flagged usado_ECF for the logged company, excluding form code
        // B, ordered by id. The result is stored in the session, so this branch only runs while
        // that list is still null.
        if (SessaoController.formas == null) {
            // as formas da sessão são carregadas pelo fechamento de conta; o caixa pode vir antes
            SessaoController.formas = SessaoController.defaultDao.formasQuitacaoService.customSelect(
                    "select * from forma_quitacao where usado_ECF = 1 and id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and forma not in ('B') order by id_forma_quitacao", new Forma_quitacao());
        }
        // só formas sem dados adicionais podem receber o valor
        cbNovaForma.setItems(FXCollections.observableArrayList(SessaoController.formas.stream()
                .filter(f -> !FORMAS_COM_LANCAMENTOS.contains(f.getForma()) && !FORMAS_CARTAO.contains(f.getForma())
                && !f.getId_forma_quitacao().equals(formaAtual.getId_forma_quitacao()))
                .collect(Collectors.toList())));
        // fromString returns the current selection because no typed text is ever parsed into a
        // form.
        cbNovaForma.setConverter(new StringConverter<Forma_quitacao>() {
            @Override
            public String toString(Forma_quitacao f) {
                return f == null ? "" : f.getDescricao();
            }

            @Override
            public Forma_quitacao fromString(String string) {
                return cbNovaForma.getValue();
            }
        });
        // Confirm stays disabled until a new form is chosen, which lets confirmar use
        // cbNovaForma.getValue() without a null check.
        btnConfirmar.disableProperty().bind(Bindings.isNull(cbNovaForma.valueProperty()));
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // The combo already leaves these forms out as targets; this check is about the form the
        // receipt has now.
        if (FORMAS_COM_LANCAMENTOS.contains(formaAtual.getForma())) {
            MetreMessage.dialogAlert("Recebimentos em " + formaAtual.getDescricao() + " não podem ter a forma alterada.\nEstorne a conta!", null, btnConfirmar.getScene().getWindow());
            return;
        }
        // A receipt counts as made through TEF when adiquirente_tef is non-empty.
        if (pedido_recebimento.getAdiquirente_tef() != null && !pedido_recebimento.getAdiquirente_tef().isEmpty()) {
            MetreMessage.dialogAlert("Recebimentos feitos pelo TEF não podem ter a forma alterada.\nEstorne a conta!", null, btnConfirmar.getScene().getWindow());
            return;
        }
        Forma_quitacao nova = cbNovaForma.getValue();

        // The card rows are deleted on their own connection before any merge. The card fields on
        // the receipt are then nulled, so the merged row no longer carries acquirer, flag, fee or
        // receivables data.
        if (FORMAS_CARTAO.contains(formaAtual.getForma())) {
            // deixa de ser cartão: some o movimento do cartão e a taxa do recebimento
            try (Connection con = Conexao.getSql2o().open()) {
                con.createQuery("delete from movimento_cartao where id_pedido_recebimento = :id").addParameter("id", pedido_recebimento.getId_pedido_recebimento()).executeUpdate();
                con.createQuery("delete from resultado where id_pedido_recebimento = :id").addParameter("id", pedido_recebimento.getId_pedido_recebimento()).executeUpdate();
            }
            pedido_recebimento.setId_bandeira(null);
            pedido_recebimento.setId_administradora(null);
            pedido_recebimento.setId_administradora_tipo(null);
            pedido_recebimento.setId_administradora_bandeira(null);
            pedido_recebimento.setTaxa_desagio(null);
            pedido_recebimento.setContas_receber_json(null);
            pedido_recebimento.setDespesa(null);
        }
        pedido_recebimento.setId_forma_quitacao(nova.getId_forma_quitacao());
        SessaoController.defaultDao.pedidoRecebimentoService.merge(pedido_recebimento);

        caixa_item.setId_forma_quitacao(nova.getId_forma_quitacao());
        caixa_item.setForma_quitacao(nova.getDescricao());
        // Only the phrase "na forma de <old description>" is rewritten; for example, "... na forma
        // de Dinheiro" becomes "... na forma de Transferência". A history without that phrase
        // stays unchanged.
        caixa_item.setHistorico(caixa_item.getHistorico().replace("na forma de " + formaAtual.getDescricao(), "na forma de " + nova.getDescricao()));
        // The chart-of-accounts entry changes only when the new form defines one; otherwise the
        // item keeps its old account.
        if (nova.getId_plano_contas() != null) {
            caixa_item.setId_plano_contas(nova.getId_plano_contas());
        }
        SessaoController.defaultDao.caixaItemService.merge(caixa_item);

        // data, data_corrida and hora all get the current moment.
        Auditoria auditoria = new Auditoria();
        auditoria.setAcao("Alteração de Forma de Recebimento");
        auditoria.setDescricao("Recebimento " + pedido_recebimento.getId_pedido_recebimento() + " do pedido " + pedido_recebimento.getId_pedido()
                + " (" + OUtils.formataParaMoeda(pedido_recebimento.getValor_recebido()) + ") alterado de " + formaAtual.getDescricao() + " para " + nova.getDescricao());
        auditoria.setData(new Date());
        auditoria.setData_corrida(new Date());
        auditoria.setHora(new Date());
        auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        auditoria.setIp(SessaoController.ipMaquina);
        auditoria.setSession_id("Host: " + OUtils.getNamePC());
        SessaoController.defaultDao.auditoriaService.insert(auditoria);

        // The totals are recomputed before this window closes, so the parent's refresh shows the
        // moved amount under its new form.
        SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
        Modulo.fecharJanela(btnConfirmar.getScene());
        caixaConferidoController.refresh();
    }

    @FXML
    private void estornarConta(ActionEvent event) {
        // The bill is found through the caixa_item's id_pedido, not through the receipt.
        Pedido pedido = SessaoController.defaultDao.pedidoService.getByID(caixa_item.getId_pedido(), new Pedido());
        if (pedido == null) {
            MetreMessage.dialogAlert("A conta deste recebimento não foi encontrada!", null, btnConfirmar.getScene().getWindow());
            return;
        }
        // EstornarContaController reads these statics when its FXML loads, so they are set before
        // the window is opened.
        EstornarContaController.pedido = pedido;
        EstornarContaController.mesa = SessaoController.defaultDao.mesaService.getByID(pedido.getId_mesa(), new Mesa());
        EstornarContaController.carc = this;
        // With this window closed, the reversal window is parented to the window of
        // caixaConferidoController.region and covers that region.
        Modulo.fecharJanela(btnConfirmar.getScene());
        // o estorno abre depois que a espera (showAndWait) desta janela termina
        Platform.runLater(() -> Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/EstornarContaFXML.fxml"),
                caixaConferidoController.region.getScene().getWindow(), caixaConferidoController.region));
    }

    @FXML
    private void cancelar(ActionEvent event) {
        Modulo.fecharJanela(btnConfirmar.getScene());
    }
}
