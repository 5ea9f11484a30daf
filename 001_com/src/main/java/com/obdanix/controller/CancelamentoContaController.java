/*
 * Cancels a closed order from a window whose confirm button stays disabled until a reason is
 * typed. Confirming first cancels an authorized electronic invoice for the order if one exists,
 * then reverses card (TEF) transactions for the receipts, posts a debit cash entry per receipt,
 * marks receipts returned and gives credit-type payments back to the customer. After that it
 * zeroes and cancels the order, recomputes the cash register, reverses stock and writes an audit
 * record. The caller sets pedidoEncerrado, mesa, recebimentos and the static
 * caixaConferidoController beforehand, and shared session state comes from SessaoController. The
 * window closes after success or a caught error, but stays open when a TEF reversal stops the
 * flow.
 */
package com.obdanix.controller;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Estoque_produto;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Nota_saida;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Transacao_tef;
import com.obdanix.nfce.NFCEUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.TefUtil;
import com.obdanix.pojo.PedidoStatus;
import com.obdanix.view.CancelamentoContaView;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

public class CancelamentoContaController implements Initializable {

    /**
     * Order being cancelled; its id drives every lookup, and it is finally zeroed, marked
     * cancelled and merged.
     */
    public Pedido pedidoEncerrado;
    /**
     * Only its number is used, in the cash history and audit text.
     */
    public Mesa mesa;
    public ObservableList<Pedido_item> itens;
    /**
     * Receipts walked by all three passes in confirmar; each one's payment method id must resolve,
     * since the loaded method is dereferenced without a null check.
     */
    public ObservableList<Pedido_recebimento> recebimentos;
    /**
     * Static, so it must be assigned before confirmar runs; if it is null, the refresh throws
     * after everything is already saved and the outer catch shows the error message.
     */
    public static CaixaConferidoController caixaConferidoController;
    @FXML
    public Button btnConfirmar;
    @FXML
    public Label lblConta;
    @FXML
    public Label lblCliente;
    @FXML
    public Label lblTotal;
    @FXML
    public Label lblAbertura;
    @FXML
    public Label lblFechamento;
    @FXML
    public Label lblSituacao;
    @FXML
    public TableView<Pedido_item> tblItens;
    @FXML
    public TableColumn<Pedido_item, String> colProduto;
    @FXML
    public TableColumn<Pedido_item, String> colQnt;
    @FXML
    public TableColumn<Pedido_item, String> colPreco;
    @FXML
    public TableColumn<Pedido_item, String> colTotal;
    @FXML
    public TableView<Pedido_recebimento> tblRecebimentos;
    @FXML
    public TableColumn<Pedido_recebimento, String> colForma;
    @FXML
    public TableColumn<Pedido_recebimento, String> colCliente;
    @FXML
    public TableColumn<Pedido_recebimento, String> colValor;
    @FXML
    public TableColumn<Pedido_recebimento, String> colData;

    @FXML
    public TextArea iptMotivo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The reason typed here is also written into the cash history, the order observation and
        // the audit entry.
        btnConfirmar.disableProperty().bind(Bindings.isEmpty(iptMotivo.textProperty()));
        // The view object is not kept; it is built with this controller as its argument.
        new CancelamentoContaView(this);
    }

    @FXML
    public void confirmar(ActionEvent event) {
        try {

            // Looks for an invoice for this order whose situation text is the authorized one; with
            // no match the invoice step is skipped.
            Nota_saida ns = SessaoController.defaultDao.notaSaidaService.getByIDCustomQuery("select * from nota_saida where num_pedido = " + pedidoEncerrado.getId_pedido() + " and situacao = 'Autorizado o uso da NF-e'", new Nota_saida());
            if (ns != null) {
                // Asks for a separate invoice-cancellation reason; a null answer skips the
                // cancellation but the order cancellation still goes on.
                String motivo = Mensagem.mensagemInformacaoRequired("450", null, "Cancelamento da NFCE-e!\nO motivo deve ter no mínimo 15 Caracteres!");
                if (motivo != null) {
                    // Accents are stripped before the reason is sent to cancelarNFe.
                    motivo = OUtils.removeAcentos(motivo);
                    NFCEUtil.cancelarNFe(ns, motivo);
                    // Merges the note with whatever state cancelarNFe left on it.
                    SessaoController.defaultDao.notaSaidaService.merge(ns);
                }

                // The message appears only if the note's situation changed to the cancelled text;
                // a skipped cancellation leaves it authorized.
                if (ns.getSituacao().equals("Nota Fiscal Cancelada")) {
                    MetreMessage.dialogInformacao("NFC-e Cancelada na receita!", null, null);
                }
            }

            // First pass over the receipts: reverse TEF. Nothing is posted until every reversal
            // succeeded, and a reversal already done passes again when the cancellation is retried.
            for (Pedido_recebimento pr : recebimentos) {
                /**
                 * Estorno de TEF.*
                 */
                try {
                    // Receipts without an acquirer name are not TEF and pass straight through.
                    if (pr.getAdiquirente_tef() != null && pr.getAdiquirente_tef().length() > 0) {
                        // The transaction is found by the receipt's TEF control number.
                        Transacao_tef tt = SessaoController.defaultDao.transacaoTefService.getByIDCustomQuery("select * from transacao_tef where numero_controle = '" + pr.getNumero_controle_tef() + "'", new Transacao_tef());

                        Boolean retorno = TefUtil.cancelaTef(tt, null, null);
                        // Only an explicit true continues. A null or false result stops the whole
                        // confirmation without closing the window, before any entry is posted.
                        if (retorno != null && retorno) {

                        } else {
                            return;

                        }

                    }
                } catch (Exception e) {
                    // An exception here is logged and stops the confirmation like a refused
                    // reversal.
                    System.err.println("O Sistema não conseguiu cancelar a transação do TEF, por motivos desconhecidos. Verifique o LOG!");
                    LogUtils.error(e);
                    return;
                }
            }

            // Second pass: post the debit entry and clear the card and result rows tied to each
            // receipt.
            for (Pedido_recebimento pr : recebimentos) {
                // One debit ('D') entry per receipt, in the current cash register, for the full
                // amount received; for example, a 50.00 receipt posts a 50.00 debit under the
                // method's chart-of-accounts id.
                Caixa_item ci = new Caixa_item();
                ci.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
                Forma_quitacao fq = SessaoController.defaultDao.formasQuitacaoService.getByID(pr.getId_forma_quitacao(), new Forma_quitacao());
                ci.setId_plano_contas(fq.getId_plano_contas());
                ci.setHistorico("Cancelamento referente à conta " + mesa.getNumero_mesa() + " pelo motivo: " + iptMotivo.getText());
                ci.setValor(pr.getValor_recebido());
                ci.setTipo_movimento("D");
                ci.setTipo("Cancelamento");
                ci.setData(new Date());
                ci.setHora(new Date());
                ci.setId_pedido_recebimento(pr.getId_pedido_recebimento());
                ci.setForma_quitacao(fq.getDescricao());
                ci.setId_forma_quitacao(fq.getId_forma_quitacao());
                ci.setId_pedido(pedidoEncerrado.getId_pedido());

                SessaoController.defaultDao.caixaItemService.insert(ci);
                SessaoController.defaultDao.caixaItemService.CustomMerge("delete from movimento_cartao where id_pedido_recebimento = " + pr.getId_pedido_recebimento());

                SessaoController.defaultDao.caixaItemService.CustomMerge("delete from resultado where id_pedido_recebimento = " + pr.getId_pedido_recebimento());

                // Because the entry inserted just above carries the same receipt id, this update
                // flags it as reversed along with the earlier entries.
                SessaoController.defaultDao.caixaItemService.CustomMerge("update caixa_item set estornado = 1 where id_pedido_recebimento = " + pr.getId_pedido_recebimento());
            }

            // Third pass, reached only when every TEF reversal succeeded. Receipts are marked
            // returned and credit-type payments go back to the customer.
            for (Pedido_recebimento pr : recebimentos) {
                // Each receipt is saved as returned before its credit check.
                pr.setStatus("Devolvido");
                SessaoController.defaultDao.pedidoRecebimentoService.merge(pr);
                Forma_quitacao fq = SessaoController.defaultDao.formasQuitacaoService.getByID(pr.getId_forma_quitacao(), new Forma_quitacao());
                // Credit goes back only for method 'CR' with a customer; a 30.00 receipt adds
                // 30.00 to the customer's credit and records a 30.00 advance of type 'R', origin
                // 'C', linked to the receipt.
                if (fq.getForma().equals("CR") && pr.getId_cliente() != null) {
                    // Loaded before the credit update and used only for its name and id.
                    Cliente cliente = SessaoController.defaultDao.clienteService.getByID(pr.getId_cliente(), new Cliente());
                    SessaoController.defaultDao.clienteService.CustomMerge("update cliente set credito = credito +"
                            + pr.getValor_recebido() + " where id_cliente = "
                            + pr.getId_cliente());
                    Adiantamento adiantamento1 = new Adiantamento();
                    adiantamento1.setData(new Date());
                    adiantamento1.setValor(pr.getValor_recebido());
                    adiantamento1.setObservacao("Estorno de conta e o valor de " + OUtils.formataParaMoeda(pr.getValor_recebido()) + " retornou ao saldo retornou para a conta do cliente " + cliente.getNome());
                    adiantamento1.setTipo("R");
                    adiantamento1.setId_empresa(SessaoController.empresaLogada.getId_empresa());
                    adiantamento1.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
                    adiantamento1.setId_cliente(cliente.getId_cliente());
                    adiantamento1.setOrigem("C");
                    adiantamento1.setId_pedido_recebimento(pr.getId_pedido_recebimento());
                    SessaoController.defaultDao.adiantamentoService.insert(adiantamento1);
                }
            }

            // The order is kept but set to cancelled, with received and total amounts at zero and
            // the reason as its observation.
            pedidoEncerrado.setSitucao(PedidoStatus.Cancelado.getStatus());
            pedidoEncerrado.setValor_recebido(BigDecimal.ZERO);
            pedidoEncerrado.setTotal_pedido(BigDecimal.ZERO);
            pedidoEncerrado.setObservacao(iptMotivo.getText());
            SessaoController.defaultDao.pedidoService.merge(pedidoEncerrado);

            // The cash register is recalculated only after all debit entries and the zeroed order
            // are saved.
            SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);

            // Stock reversal catches its own errors, so a failure there still lets the audit and
            // success message run.
            estornarEstoque(pedidoEncerrado);

            Auditoria auditoria = new Auditoria();
            auditoria.setAcao("Cancelamento de Conta");
            auditoria.setDescricao("Cancelamento de Conta " + mesa.getNumero_mesa() + "/Pedido " + pedidoEncerrado.getId_pedido() + " pelo motivo: " + iptMotivo.getText());
            auditoria.setData(new Date());
            auditoria.setData_corrida(new Date());
            auditoria.setHora(new Date());
            auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
            auditoria.setIp(SessaoController.ipMaquina);
            auditoria.setSession_id("Host: " + OUtils.getNamePC());
            SessaoController.defaultDao.auditoriaService.insert(auditoria);

            Mensagem.mesagemInfo("Conta cancelada!", iptMotivo.getScene().getWindow());
            caixaConferidoController.refresh();

            // Clearing the session's current table and order ends the flow only on success.
            SessaoController.mesaCorrente = null;
            SessaoController.pedidoCorrente = null;
        } catch (Exception e) {
            // Anything already saved before the failure stays saved; only a message is shown.
            LogUtils.error(e);
            Mensagem.mesagemInfo("Erro ao cancelar a conta! Verifique o LOG!", iptMotivo.getScene().getWindow());
        }
        // Reached after success and after a caught exception, but not after the early returns in
        // the TEF pass.
        Modulo.fecharJanela(iptMotivo.getScene());
    }

    /**
     * Deletes the stock movements recorded for the order's items and resets each affected
     * product's stock and quantity to the balance on its latest remaining movement.
     */
    private void estornarEstoque(Pedido pedido) {
        try {
            List<Pedido_item> itens = SessaoController.defaultDao.pedidoItemService.customSelect("Select * from pedido_item pi where pi.id_pedido = " + pedido.getId_pedido());
            // Item ids are joined with commas into the IN list; for items 7 and 9 the list reads
            // "7,9".
            List<Estoque_produto> estoque = SessaoController.defaultDao.estoqueProdutoService.customSelect("Select * from estoque_produto p where p.id_pedido_item in (" + itens.stream().map(m -> m.getId_pedido_item().toString()).collect(Collectors.joining(",")) + ")");
            if (estoque.size() > 0) {
                // Movement rows are deleted before their parent stock rows, both by ids gathered
                // before either delete.
                SessaoController.defaultDao.estoqueService.CustomMerge("delete from estoque_produto where id_estoque_produto in (" + estoque.stream().map(m -> m.getId_estoque_produto().toString()).collect(Collectors.joining(",")) + ")");
                SessaoController.defaultDao.estoqueService.CustomMerge("delete from estoque where id_estoque in (" + estoque.stream().map(m -> m.getId_estoque().toString()).collect(Collectors.joining(",")) + ")");

                // One product update per deleted movement, so a product with several movements is
                // set to the same balance more than once.
                for (Estoque_produto iten : estoque) {
                    // After the deletes, the highest remaining id_estoque_produto for the product
                    // gives the balance. If no row remains, the balance is zero.
                    Estoque_produto ep = SessaoController.defaultDao.estoqueProdutoService.getByIDCustomQuery("select * from estoque_produto p where p.id_produto = " + iten.getId_produto() + " order by p.id_estoque_produto desc limit 1;", new Estoque_produto());
                    String saldo = ep != null ? String.valueOf(ep.getEstoque()) : "0";
                    SessaoController.defaultDao.produtoService.CustomMerge("update produto set estoque = " + saldo + " ,quantidade = " + saldo + " where id_produto = " + iten.getId_produto());
                }
            }
        } catch (Exception e) {
            // Errors are only printed, with no message to the user.
            System.err.println("Erro ao estornar o estoque! " + e.getMessage());
        }
    }

    @FXML
    public void sair(ActionEvent event) {
        // Closes the window without changing anything.
        Modulo.fecharJanela(btnConfirmar.getScene());
    }

}
