/*
 * Reverses a paid order from a JavaFX dialog once the user has typed a motive. The order, its
 * table and the cash entry come from static fields that must be set before the window loads. On
 * confirm it writes an audit record, resets the order's status according to its type, and saves
 * the order, table and cash entry. It then undoes the stock movements in estornarEstoque and the
 * receipts in estornarCaixa, and refreshes carc's caixaConferidoController. For a table order the
 * dialog closes itself at once if the table is already open.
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
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Plano_contas;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Transacao_tef;
import com.obdanix.controller.external.EstornarContaView;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.TefUtil;
import com.obdanix.paf.util.WindowsMessage;
import com.obdanix.pojo.PedidoStatus;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

public class EstornarContaController implements Initializable{
	/**
	 * Read inside initialize's runLater and by every confirm step, so it must be assigned before
	 * the FXML is loaded, together with mesa and carc.
	 */
	public static Pedido pedido;
	public static Mesa mesa;
	EstornarContaView ecv;
	/**
	 * Receipts walked by estornarCaixa. When it is empty, no receipt is reversed, but the cash
	 * totals are still reprocessed and the order's cash items are still flagged as estornado.
	 */
	public ObservableList<Pedido_recebimento> recebimentos = FXCollections.observableArrayList();
	/**
	 * Supplies the cash item that confirmarEstorno flags and saves, and the
	 * caixaConferidoController refreshed after a successful reversal.
	 */
	public static CaixaAlteracaoRecebimentoController carc;
	@FXML
	public Button btnConfirmar;
	@FXML
	public javafx.scene.control.Label lblConta;
	@FXML
	public javafx.scene.control.Label lblTotalConta;
	@FXML
	public javafx.scene.control.Label lblNumeroRecebimentos;
	@FXML
	public javafx.scene.control.Label lblTipoPedido;
	@FXML
	public TableView<Pedido_recebimento>tblRecebimentos;
	@FXML
	public TableColumn<Pedido_recebimento, String> colFormaRecebimento;
	@FXML
	public TableColumn<Pedido_recebimento, String> colValorRecebido;
	@FXML
	public TextArea iptMotivo;
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		ecv = new EstornarContaView(this);
		// Deferred because, during initialize, the loaded nodes are not yet attached to a scene,
		// and closing the window below needs iptMotivo's scene.
		javafx.application.Platform.runLater(()->{
			if (pedido.getTipo_pedido().equalsIgnoreCase("M")) {
				// The reversal reopens the table with this order as its current one, so a table
				// that is already open is refused. The comparison is case-sensitive, unlike the
				// type check above.
				if (mesa.getSituacao().equals("Aberta")) {
					new WindowsMessage().warn("Alerta",
							"A Mesa " + mesa.getNumero_mesa() + " encontra-se aberta.\nLibere-a primeiramente!");
					btnConfirmar.setDisable(true);
					Modulo.fecharJanela(this.iptMotivo.getScene());
				}else {
					btnConfirmar.setDisable(false);
				}
			}else {
				btnConfirmar.setDisable(false);
			}
		});
	}
	@FXML
	public void cancelar(ActionEvent event) {
		Modulo.fecharJanela(iptMotivo.getScene());
	}
	@FXML
	public void confirmarEstorno(ActionEvent event) {
		// Only empty text is refused, so a motive made only of spaces passes.
		if (!iptMotivo.getText().isEmpty()) {
			try {
				Auditoria a = new Auditoria();
				a.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
				a.setData(new Date());
				a.setHora(new Date());
				// The table number is written even for orders whose type is not M, since mesa is
				// read here for every order type.
				a.setDescricao("Estorno da conta (" + mesa.getNumero_mesa() + "/" + pedido.getId_pedido()
						+ "). Motivo: " + iptMotivo.getText());
				a.setAcao("Estorno de Conta");
				a.setData_corrida(new Date());
				a.setIp(SessaoController.ipMaquina);
				a.setSession_id("Host: " + OUtils.getNamePC());
				SessaoController.defaultDao.auditoriaService.insert(a);
			    // The received amount drops to zero and num_pedido is cleared before the order is
			    // saved, whichever branch below runs.
			    pedido.setValor_recebido(BigDecimal.ZERO);
			    pedido.setNum_pedido(null);
				// Type M (table) reopens both the order and the table, and copies the order total
				// onto the table. Type D goes back to awaiting conference. Any other type, for
				// example a counter sale, is cancelled.
				if (pedido.getTipo_pedido().equalsIgnoreCase("M")) {
					pedido.setSitucao(PedidoStatus.Aberto.getStatus());
					mesa.setSituacao("Aberta");
					mesa.setPedido_corrente(pedido.getId_pedido());
					mesa.setValor_total(pedido.getTotal_pedido());
				}
				else if(pedido.getTipo_pedido().equalsIgnoreCase("D")) {
						pedido.setSitucao(PedidoStatus.Aguardando_Conferencia.getStatus());
				}else {
					pedido.setSitucao(PedidoStatus.Cancelado.getStatus());
				}
				carc.caixa_item.setEstornado(true);
				// Any exception here is swallowed, so a missing cost centre leaves the cash item's
				// previous value in place.
				try {
				carc.caixa_item.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
				}catch(Exception e) {}
				pedido.setId_empresa(SessaoController.empresaLogada.getId_empresa());
				// The audit row and these three saves happen before stock and receipts are
				// reversed. A failure inside estornarEstoque or estornarCaixa reaches the catch
				// after them.
				SessaoController.defaultDao.pedidoService.merge(pedido);
				SessaoController.defaultDao.mesaService.merge(mesa);
				SessaoController.defaultDao.caixaItemService.merge(carc.caixa_item);
				estornarEstoque();
				estornarCaixa();
				carc.caixaConferidoController.refresh();
				Mensagem.mesagemInfo("Conta foi estornada com sucesso!", iptMotivo.getScene().getWindow());
				Modulo.fecharJanela(iptMotivo.getScene());
			} catch (Exception e) {
				e.printStackTrace();
				Mensagem.mesagemAlerta("Erro inesperado ao estornar conta!", iptMotivo.getScene().getWindow());
				Mensagem.mensagemException(e,iptMotivo.getScene());
			}
		}else {
			Mensagem.mesagemAlerta("Informe o motivo do estorno!", iptMotivo.getScene().getWindow());
		}
	}
	
	public void estornarCaixa() {
		for(Pedido_recebimento pr: recebimentos) {
			// Receipts already marked Devolvido are skipped, so running the loop again does not
			// book a second refund for them.
			if(!("Devolvido").equals(pr.getStatus())) {
				// An exception while cancelling TEF is logged and rethrown, so the receipt is not
				// reversed.
				try {
					// The TEF cancel is attempted only when an acquirer is recorded. The lookup
					// matches on the control number with any single quote doubled.
					if(pr.getAdiquirente_tef() != null && pr.getAdiquirente_tef().length()>0) {
					Transacao_tef tt = SessaoController.defaultDao.transacaoTefService.getByIDCustomQuery("select * from transacao_tef where numero_controle = '" + String.valueOf(pr.getNumero_controle_tef()).replace("'", "''") + "'", new Transacao_tef());
					Boolean retorno = TefUtil.cancelaTef(tt,null,null);
					// A refused TEF cancel leaves this method at once with an exception. Later
					// receipts stay untouched, and the cash totals and the estornado flag at the
					// end are not updated.
					if(retorno == null || !retorno) {
						throw new RuntimeException("O TEF recusou o cancelamento da transação.");
					}
					}
				} catch (Exception e) {
					System.err.println("O Sistema não conseguiu cancelar a transaÃ§ão do TEF, por motivos desconhecidos. Verifique o LOG!");
					LogUtils.error(e);
					throw new RuntimeException(e);
				}
				 // Each reversed receipt gets its own debit (D) cash entry for the full amount
				 // received, typed Estorno and posted to the company's reversal chart-of-accounts
				 // entry.
				 Caixa_item ci = new Caixa_item();
				 ci.setId_caixa( SessaoController.caixaCorrente.getId_caixa());
				 Forma_quitacao fq =  SessaoController.defaultDao.formasQuitacaoService.getByID(pr.getId_forma_quitacao(), new Forma_quitacao());
				 ci.setHistorico("Estorno da conta/pedido " + mesa.getNumero_mesa() + "/" + pedido.getId_pedido() + " pelo motivo: " + iptMotivo.getText());
				 ci.setValor(pr.getValor_recebido());
				 ci.setTipo_movimento("D");
				 ci.setData(new Date());
				 ci.setHora(new Date());
				 ci.setId_pedido(pedido.getId_pedido());
				 ci.setForma_quitacao(fq.getDescricao());
				 ci.setId_forma_quitacao(pr.getId_forma_quitacao());
				 ci.setId_pedido_recebimento(pr.getId_pedido_recebimento());
				 ci.setTipo("Estorno");
				 try {
				 ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
				 }catch(Exception e) {}
				 	ci.setId_plano_contas(SessaoController.parametroEmpresaLogado.getId_plano_contas_estorno_recebimentos());
				 SessaoController.defaultDao.caixaItemService.insert(ci);

				 // The status is changed here but only persisted by the merge at the end of this
				 // pass.
				 pr.setStatus("Devolvido");
				 
				 // For store-credit (CR) payments with a client, the amount is added back to the
				 // client's credit. A matching Adiantamento of type R, origin C, is recorded and
				 // linked to this receipt.
				 if (fq.getForma().equals("CR") && pr.getId_cliente() != null) {
						Cliente cliente = SessaoController.defaultDao.clienteService.getByID(pr.getId_cliente(),
								new Cliente());
						SessaoController.defaultDao.clienteService.CustomMerge("update cliente set credito = credito +"
								+ pr.getValor_recebido() + " where id_cliente = " + pr.getId_cliente());

						Adiantamento adiantamento = new Adiantamento();
						adiantamento.setData(new java.util.Date());
						adiantamento.setValor(pr.getValor_recebido());
						adiantamento.setObservacao("Estorno de conta e o valor de " + OUtils.formataParaMoeda(pr.getValor_recebido()) + " retornou ao saldo retornou para a conta do cliente "
								+ cliente.getNome());
						adiantamento.setTipo("R");
						adiantamento.setId_empresa(SessaoController.empresaLogada.getId_empresa());
						adiantamento.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
						adiantamento.setId_cliente(cliente.getId_cliente());
						adiantamento.setOrigem("C");
						adiantamento.setId_pedido_recebimento(pr.getId_pedido_recebimento());
						SessaoController.defaultDao.adiantamentoService.insert(adiantamento);
					}
				 
				 // The card-movement and resultado rows tied to this receipt are deleted, so they
				 // no longer count for it.
				 SessaoController.defaultDao.caixaItemService.CustomMerge(  "delete from movimento_cartao where id_pedido_recebimento = " + pr.getId_pedido_recebimento());
				 SessaoController.defaultDao.caixaItemService.CustomMerge(  "delete from resultado where id_pedido_recebimento = " + pr.getId_pedido_recebimento());
				 SessaoController.defaultDao.pedidoRecebimentoService.merge(pr);
			}
		}
		// Cash totals are recomputed after all receipts are handled. Then every non-Estorno cash
		// item of the order is flagged as reversed, which leaves the new debit entries unflagged.
		SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
	     SessaoController.defaultDao.caixaItemService.CustomMerge( "update caixa_item ci set ci.estornado = 1 where ci.tipo != 'Estorno' and id_pedido = " + pedido.getId_pedido() );
	}
	private void estornarEstoque() {
	     // Stock is undone through the estoque_produto rows linked to the order's items. Those
	     // rows' ids feed the IN list of the next query.
	     List<Pedido_item> itens =  SessaoController.defaultDao.pedidoItemService.customSelect( "Select * from pedido_item pi where pi.id_pedido = " + pedido.getId_pedido());
	    List<Estoque_produto> estoque =   SessaoController.defaultDao.estoqueProdutoService.customSelect("Select * from estoque_produto p where p.id_pedido_item in ("+ itens.stream().map(m -> m.getId_pedido_item().toString()).collect(Collectors.joining(",")) + ")");
		// The estoque_produto rows are deleted first, then their estoque headers. The list stays
		// in memory, so the loop below still sees each deleted row's product and quantity.
		if(!estoque.isEmpty()) {
		 SessaoController.defaultDao.estoqueService.CustomMerge("delete from estoque_produto where id_estoque_produto in (" + estoque.stream().map(m -> m.getId_estoque_produto().toString()).collect(Collectors.joining(",")) + ")");
		 SessaoController.defaultDao.estoqueService.CustomMerge("delete from estoque where id_estoque in (" + estoque.stream().map(m -> m.getId_estoque().toString()).collect(Collectors.joining(",")) + ")");
		}
		for(Estoque_produto iten : estoque) {
			// Each product's stock and quantity become its current stock plus the quantity of the
			// deleted sale row (a later movement's running balance already counts that sale).
			BigDecimal estoqueAtual = SessaoController.defaultDao.produtoService.getByID(iten.getId_produto(), new Produto()).getEstoque().add(iten.getQuantidade());
		       // Example: a product with stock 8 and a deleted sale row of quantity 2 gets 10
		       // written to both estoque and quantidade.
		       SessaoController.defaultDao.produtoService.CustomMerge("update produto set estoque = " + estoqueAtual +" ,quantidade = " + estoqueAtual + " where id_produto = "  + iten.getId_produto());
		}
	}
}
