package com.obdanix.controller;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXToggleButton;
import com.obdanix.ECF.Pojo.NFCe.TipoEmissao;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Transacao_tef;
import com.obdanix.ECF.model.Transferencia;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.TefUtil;
import com.obdanix.pojo.SenhaBalcao;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Callback;

/**
 * Screen for closing a table or counter account. It lists items, recebimentos and transfers, shows
 * the totals, and reverses recebimentos already made.
 */
public class FechamentoContaController implements Initializable {

	public Mesa mesaReceber;
	public Pedido pedido;

	public Cliente cliente;

	public ObservableList<Pedido_item> itens = FXCollections.observableArrayList();

	Pedido_item pi = new Pedido_item();

	public ObservableList<Pedido_recebimento> recebimentos = FXCollections.observableArrayList();

	public ObservableList<Transferencia> transferencias = FXCollections.observableArrayList();

	SenhaBalcao sb = new SenhaBalcao();
	@FXML
	private TableColumn<Pedido_item, String> colQtd;
	@FXML
	private TableColumn<Pedido_item, VBox> colProduto;
	@FXML
	private TableColumn<Pedido_item, ?> colUnit;
	@FXML
	private TableColumn<Pedido_item, String> colTotal;
	@FXML
	public TableView<Pedido_item> tblItens;
	@FXML
	private Text lblQntPessoas;
	@FXML
	private AnchorPane conteudo;
	@FXML
	public Button btnAdiantamento;
	@FXML
	private Button btnTaxaEntrega;
	@FXML
	private Text lblTotalAcrescimo;
	@FXML
	private GridPane idGridMeiosPagamentos;
	@FXML
	private Button btnCliente;
	@FXML
	private Text lblTotalProdutos;
	@FXML
	private Text lblTotalDesconto;
	@FXML
	private Text lblTaxaServicoPercentual;
	@FXML
	private Text lblTaxaServico;
	@FXML
	private Text lblTotalCouvert;
	@FXML
	private Text lblTotalJaRecebido;
	@FXML
	private Text lblTotalAReceber;
	@FXML
	private Text lblTotalContaSomada;
	@FXML
	private Text lblTaxaEntrega;
	@FXML
	private TableView<Pedido_recebimento> tblRecebiveis;
	@FXML
	private TableColumn<Pedido_recebimento, String> colForma;
	@FXML
	private TableColumn<Pedido_recebimento, BigDecimal> colValorRec;
	@FXML
	private TableColumn<Pedido_recebimento, Button> colAction;
	@FXML
	private TableColumn<Pedido_recebimento, String> colNome;
	@FXML
	private Label lblAtendente;
	@FXML
	private TableView<Transferencia> tblTransferencias;
	@FXML
	private TableColumn<Transferencia, String> colTransferencia;
	@FXML
	private TableColumn<Transferencia, String> colTransferenciaDataHora;
	@FXML
	private TableColumn<Transferencia, String> colTransferenciaTotal;
	@FXML
	private TableColumn<Transferencia, String> colTransferenciaDestino;
	@FXML
	public Region region;
	@FXML
	private Text lblTotalDescontoPromocional;
	@FXML
	private Label lblNumeroConta;
	@FXML
	private JFXButton btnNFCe;
	@FXML
	private Label lblNumNFCE;
	@FXML
	private Label lblNumSerie;
	@FXML
	private Text lblTotalDescontoCliente;
	@FXML
	private VBox boxContigencia;
	@FXML
	private VBox boxValidarXML;
	@FXML
	private JFXToggleButton cbContigencia;
	@FXML
	private JFXToggleButton cbValidacao;
	@FXML
	private VBox boxValidarTEF;
	@FXML
	private JFXToggleButton cbValidacaoTef;
	@FXML
	private HBox hBoxActions;

	/**
	 * Loads the current mesa's pedido and fills every table and label. It may leave the screen
	 * when the account is already paid.
	 */
	public void init() {
		try {

			// carregar todos os meios de pagamento
			carregarFormasRecebimento();

			// atualizar o total com taxa de servico
			if (!SessaoController.mesaCorrente.getSituacao().equals("Recebendo") && SessaoController.pedidoCorrente.getTipo_pedido().equals("M")) {
				// Only for table orders ("M") whose mesa is not yet "Recebendo". It runs before
				// the pedido is read below, so that read comes after it.
				SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(SessaoController.mesaCorrente, SessaoController.pedidoCorrente);
			}

			// Buscar os Dados
			mesaReceber = SessaoController.mesaCorrente;
			// The pedido is looked up through the mesa's pedido_corrente, not through
			// SessaoController.pedidoCorrente.
			pedido = SessaoController.defaultDao.pedidoService.getByID(mesaReceber.getPedido_corrente(), new Pedido());

			// init runs again after each estorno, so the lists are emptied first to keep rows from
			// doubling.
			recebimentos.clear();
			transferencias.clear();
			itens.clear();

			List<Pedido_item> itensDoPedido = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido);
			// Items with quantity zero or less are left off the screen.
			itens.addAll(pi.ItensMontagensRegistradosCancelados(itensDoPedido).stream()
					.filter(p -> p.getQuantidade().doubleValue() > 0)
					.collect(Collectors.toList()));

			itens.sort((o1, o2) -> o1.getProduto().compareTo(o2.getProduto()));

			// verificar se existe couvert executa calculo
			if (pedido.getCouvert() != null && pedido.getCouvert().doubleValue() > 0.00) {
				calcularSeHouverCouvert();
				// Read again so the in-memory pedido matches the stored one after the couvert
				// calculation.
				pedido = SessaoController.defaultDao.pedidoService.getByID(pedido.getId_pedido(), new Pedido());
			}

			if (pedido.getId_cliente() != null) {
				cliente = SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente());
			} else {
				// seta o cliente padrao consumidor final para todo pedido
				cliente = SessaoController.consumidorFinal;
				// This sets the client only on the in-memory pedido. It reaches the database only
				// if the pedido is merged later, as the estorno does.
				pedido.setId_cliente(cliente.getId_cliente());
			}

			tblItens.setItems(itens);

			colProduto.setCellValueFactory((cellData) -> {
				VBox res = new VBox();
				res.getStyleClass().add("rowTable");
				res.setAlignment(Pos.CENTER_LEFT);
				Pedido_item item = cellData.getValue();

				String NomeProduto = item.getProduto();

				String rGPC = item.getReduzido_gc();
				String rGS = item.getReduzido_gs();
				if (rGPC != null)
					rGPC = "Grupo Consumo: " + rGPC;
				else
					rGPC = "";

				if (rGS != null)
					rGS = "Grupo Separado: " + rGS;
				else
					rGS = "";

				Text t = new Text("");
				Text itemProd = new Text(NomeProduto);

				Text redGS = new Text(rGS);
				Text redGC = new Text(rGPC);

				res.getChildren().addAll(t, itemProd, redGS, redGC);

				return new SimpleObjectProperty<VBox>(res);
			});

			colQtd.setCellValueFactory((cellData) -> {
				Pedido_item item = cellData.getValue();
				// Promotional items show quantity with no decimals. Others use the configured
				// quantity decimals.
				if (item.getPrecoPromocional().doubleValue() > 0) {
					return new SimpleStringProperty(OUtils.arredondar(item.getQuantidade(), 0));
				} else {
					return new SimpleStringProperty(OUtils.arredondar(item.getQuantidade(), SessaoController.decimaisQuantidade));
				}
			});
			colUnit.setCellValueFactory((Callback) new PropertyValueFactory("preco"));
			colTotal.setCellValueFactory((cellData) -> {
				Pedido_item item = cellData.getValue();
				if (item.getPrecoPromocional().doubleValue() > 0) {
					// Promotional items show the total with no decimals. Others use the unit-price
					// decimals.
					return new SimpleStringProperty(OUtils.arredondar(item.getTotalComTaxa().doubleValue(), 0));
				} else {
					return new SimpleStringProperty(OUtils.arredondar(item.getTotalComTaxa().doubleValue(), SessaoController.decimaisUnitario));
				}
			});

			colQtd.getStyleClass().add("colunm-center");
			colUnit.getStyleClass().add("colunm-right");
			colTotal.getStyleClass().add("colunm-right");

			// Setando os itens na tabela
			tblItens.setItems(itens);

			// Preencher as tabelas de meios de pagamento
			colForma.setCellValueFactory((cellData) -> {
				// This queries the database each time a cell is built, and stores the result in
				// the recebimento as well.
				String forma = SessaoController.defaultDao.pedidoRecebimentoDao.agruparFormas(cellData.getValue().getId_pedido_recebimento());

				cellData.getValue().setFormas(forma);

				return new SimpleStringProperty(forma);

			});
			colValorRec.setCellValueFactory(new PropertyValueFactory<Pedido_recebimento, BigDecimal>("valor_recebido"));
			colNome.setCellValueFactory(new PropertyValueFactory<Pedido_recebimento, String>("nome_cliente"));

			colAction.setCellValueFactory(((TableColumn.CellDataFeatures<Pedido_recebimento, Button> cellData) -> {

				Button button = null;

				// A recebimento with an NFC-e number gets a differently labelled button.
				if (cellData.getValue().getNfce() != null && cellData.getValue().getNfce().length() > 0) {
					button = new Button("Estornar NFC-e");
				} else
					button = new Button("Estornar");
				button.getStyleClass().add("btn-danger");
				// The lambda below needs an effectively final reference, and button is assigned
				// twice above.
				Button botaoEstorno = button;
				button.setOnAction(e -> {
					estornarPedidoRecebimento(cellData, botaoEstorno);
				});
				// Reversal is offered only for recebimentos whose status is "Recebido".
				button.visibleProperty().setValue(cellData.getValue().getStatus().equals("Recebido"));

				return new SimpleObjectProperty<Button>(button);
			}));

			// Setando os recebimentos já efetuados
			recebimentos.addAll(SessaoController.defaultDao.pedidoRecebimentoService
					.customSelect("Select * from pedido_recebimento where id_pedido =" + pedido.getId_pedido() + " and status = 'Recebido'"));
			tblRecebiveis.setItems(recebimentos);

			colTransferencia.setCellValueFactory(cellData -> {
				String numeroMesaOrigem = SessaoController.defaultDao.mesaDao
						.getNumeroMesaFromPedido(SessaoController.defaultDao.pedidoDao.getID(cellData.getValue().getId_pedido_origem()).getId_mesa());
				String numeroMesaDestino = SessaoController.defaultDao.mesaDao
						.getNumeroMesaFromPedido(SessaoController.defaultDao.pedidoDao.getID(cellData.getValue().getId_pedido_destino()).getId_mesa());

				StringBuilder sb = new StringBuilder();
				sb.append("Origem: ");
				sb.append(numeroMesaOrigem);
				sb.append(" / Destino: ");
				sb.append(numeroMesaDestino);
				return new SimpleStringProperty(sb.toString());
			});
			colTransferenciaDataHora.setCellValueFactory(cellData -> {
				StringBuilder sb = new StringBuilder();
				sb.append(OUtils.formataData(cellData.getValue().getData()));
				sb.append("/");
				sb.append(OUtils.formataHora(cellData.getValue().getHora()));
				return new SimpleStringProperty(sb.toString());
			});
			colTransferenciaTotal.setCellValueFactory(cellData -> {
				return new SimpleStringProperty(OUtils.formataParaMoeda(cellData.getValue().getValor()));
			});
			colTransferenciaDestino.setCellValueFactory(cellData -> {
				String numeroMesaDestino = SessaoController.defaultDao.mesaDao
						.getNumeroMesaFromPedido(SessaoController.defaultDao.pedidoDao.getID(cellData.getValue().getId_pedido_destino()).getId_mesa());
				return new SimpleStringProperty(numeroMesaDestino);
			});

			transferencias
					.addAll(SessaoController.defaultDao.transferenciaService.customSelect("Select * from transferencia where id_pedido_origem =" + pedido
							.getId_pedido()));
			tblTransferencias.setItems(transferencias);

			// Pega o atendente
			lblAtendente.setText(SessaoController.usuarioCorrente.getNome());

			// Verifica se tem cliente para carregar no info
			btnCliente.setText(cliente.getNome().length() > 21 ? cliente.getNome().substring(0, 21) : cliente.getNome());

			// When the mesa has comandas, the label reads "mesa/comanda".
			if (mesaReceber.getComandas() != null) {
				lblNumeroConta.setText(mesaReceber.getNumero_mesa() + "/" + pedido.getNumero_comanda());
			} else {
				lblNumeroConta.setText(mesaReceber.getNumero_mesa());
			}

			// buscar valors para os labels
			loadLabels();

			// A pedido already paid stops init here, before the balance check below.
			if (validarPedidoRecebido(pedido))
				return;

			// Runs after loadLabels has recomputed total_pedido in memory. Payment entry is
			// disabled once the stored valor_recebido reaches that total.
			if (pedido.getTotal_pedido().doubleValue() <= pedido.getValor_recebido().doubleValue()) {
				idGridMeiosPagamentos.setDisable(true);
				// Deferred to the FX event queue, so the dialog opens after init has finished.
				Platform.runLater(
						() -> Mensagem
								.mesagemAlertaNoClose(
										"Atenção, esta conta se encontra negativa.\n\n"
												+ "Verifique se você efetuou recebimentos e fez transferência de itens."
												+ "\n\n"
												+ "Faça o estorno do recebimento pelo botão 'ADIANTAMENTO' na aba 'ADIANTAMENTOS FEITOS' e faça os lançamentos dos valores adiantados nas contas corretas!",
										btnAdiantamento
												.getScene()
												.getWindow()));
			}

		} catch (Exception e) {
			// Any failure is only logged, and the screen may be left partly filled.
			LogUtils.error(e);
		}

	}

	/**
	 * Reverses one recebimento after confirmation. The steps are: status, audit, TEF cancel, cash
	 * withdrawal, pedido and mesa totals, and removal of card and result rows. Then it reloads the
	 * screen.
	 */
	private void estornarPedidoRecebimento(TableColumn.CellDataFeatures<Pedido_recebimento, Button> cellData, Button button) {
		if (MetreMessage.dialogConfirm("Atenção!", "Você confirma o estorno deste recebimento?", region, btnAdiantamento.getScene().getWindow())) {
			// Altera o status do Recebimento
			button.setDisable(true);

			// The status becomes 'Devolvido' and the audit row is written before the TEF cancel.
			// If the cancel returns null or false, the method returns here and skips the cash,
			// pedido and mesa updates below.
			SessaoController.defaultDao.pedidoRecebimentoService
					.CustomMerge("update pedido_recebimento set status = 'Devolvido' where id_pedido_recebimento =  " + cellData.getValue()
							.getId_pedido_recebimento());
			// Read again after the update to get the stored amount and TEF data used below.
			Pedido_recebimento per = SessaoController.defaultDao.pedidoRecebimentoService
					.getByIDCustomQuery("select * from pedido_recebimento where id_pedido_recebimento = " + cellData.getValue()
							.getId_pedido_recebimento(),
							new Pedido_recebimento());

			Auditoria a = new Auditoria();
			a.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
			a.setData(new Date());
			a.setHora(new Date());
			a.setDescricao("Estorno de recebimento da conta (" + SessaoController.defaultDao.mesaDao.getNumeroMesaFromPedido(pedido
					.getId_mesa()) + "/"
					+ pedido.getId_pedido() + "). No valor de " + OUtils.formataParaMoeda(per.getValor_recebido()) + " na forma " + SessaoController.defaultDao.formasQuitacaoService
							.CustomQueryString("select descricao from forma_quitacao where id_forma_quitacao =" + cellData.getValue()
									.getId_forma_quitacao()));
			a.setAcao("Estorno de Recebimento");
			a.setData_corrida(new Date());
			a.setIp(SessaoController.ipMaquina);
			a.setSession_id("Host: " + OUtils.getNamePC());
			SessaoController.defaultDao.auditoriaService.insert(a);

			// cancela a transação no TEF, se o recebimento tiver uma
			try {
				// Only recebimentos with an acquirer go through the TEF cancel. The transaction is
				// found by its control number.
				if (per.getAdiquirente_tef() != null && per.getAdiquirente_tef().length() > 0) {
					Transacao_tef tt = SessaoController.defaultDao.transacaoTefService
							.getByIDCustomQuery("select * from transacao_tef where numero_controle = '" + per.getNumero_controle_tef() + "'",
									new Transacao_tef());
					Boolean retorno = TefUtil.cancelaTef(tt, null, null);
					// Only a null or false result stops the estorno. An exception from the lookup
					// or the cancel is logged, and the estorno carries on.
					if (retorno == null || !retorno) {
						return;
					}
				}
			} catch (Exception e) {
				System.err.println("O Sistema não conseguiu cancelar a transação do TEF, por motivos desconhecidos. Verifique o LOG!");
				LogUtils.error(e);
			}

			SessaoController.defaultDao.caixaItemService.CustomMerge("update caixa_item set estornado = 1 where id_pedido_recebimento = " + cellData
					.getValue()
					.getId_pedido_recebimento());

			// Registro uma Sangria

			Caixa_item ci = new Caixa_item(SessaoController.caixaCorrente.getId_caixa(),
					"Estorno de recebimento adiantado referente à conta " + SessaoController.mesaCorrente.getNumero_mesa() + " às " + OUtils
							.formataDataTime(new Date()),
					cellData.getValue().getValor_recebido(),
					"D",
					new Date());

			// The cost centre is optional. A failure reading it leaves the item without one.
			try {
				ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
			} catch (Exception es) {

			}

			ci.setHora(new Date());

			// With a retroactive caixa, the entry is dated on the caixa's date instead of today.
			if (SessaoController.parametroEmpresaLogado.getPdv_caixa_retroativo()) {
				ci.setData(SessaoController.caixaCorrente.getDt_caixa());
			} else {
				ci.setData(new Date());
			}
			ci.setId_forma_quitacao(cellData.getValue().getId_forma_quitacao());
			ci.setId_plano_contas(SessaoController.parametroEmpresaLogado.getId_plano_contas_transferencia_caixa_caixa());
			ci.setId_pedido(pedido.getId_pedido());
			ci.setForma_quitacao(SessaoController.defaultDao.formasQuitacaoService
					.CustomQueryString("select descricao from forma_quitacao where id_forma_quitacao =" + cellData.getValue()
							.getId_forma_quitacao()));
			ci.setId_pedido_recebimento(cellData.getValue().getId_pedido_recebimento());
			ci.setTipo("Estorno");

			try {
				ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
			} catch (Exception e) {

			}

			SessaoController.defaultDao.caixaDao.sangria(cellData.getValue().getValor_recebido(), SessaoController.caixaCorrente, ci);

			// Subtrai o valor estornado do total recebido do pedido
			pedido.setValor_recebido(pedido.getValor_recebido().subtract(cellData.getValue().getValor_recebido()));
			SessaoController.defaultDao.pedidoService.merge(pedido);
			// Read back after the merge so the session holds the stored pedido.
			Pedido ped = SessaoController.defaultDao.pedidoService.getByID(pedido.getId_pedido(), new Pedido());
			SessaoController.pedidoCorrente = ped;

			// Soma o valor estornado de volta ao total da mesa
			SessaoController.mesaCorrente.setValor_total(SessaoController.mesaCorrente.getValor_total().add(cellData.getValue().getValor_recebido()));
			SessaoController.defaultDao.mesaService.mergenoreturn(SessaoController.mesaCorrente);

			SessaoController.defaultDao.movimentoCartaoService
					.CustomMerge("delete from movimento_cartao where id_pedido_recebimento = " + cellData.getValue().getId_pedido_recebimento());

			SessaoController.defaultDao.caixaItemService
					.CustomMerge("delete from resultado where id_pedido_recebimento = " + cellData.getValue()
							.getId_pedido_recebimento());

			// Rebuilds the whole screen from the database, so the reversed row disappears and the
			// totals are recalculated.
			init();

			SessaoController.windowsMensagens.info("Atenção", "Recebimento estornado!");
		}
	}

	/**
	 * Returns true when the pedido is fully paid and the screen has been sent elsewhere. It
	 * reopens a "Finalizado" pedido that still owes money.
	 */
	private boolean validarPedidoRecebido(Pedido p) {
		// A pedido marked "Finalizado" that still owes money is reopened, with no closing date,
		// instead of being treated as paid.
		if (p.getSitucao().equalsIgnoreCase("Finalizado") && p.getTotal_pedido().doubleValue() > p.getValor_recebido().doubleValue()) {
			p.setSitucao("Aberto");
			p.setDt_fechamento(null);
			SessaoController.defaultDao.pedidoService.merge(p);
		}

		// Still "Finalizado" here means the amount received covers the total. The mesa is freed
		// and audited, the screen leaves this view, and init stops.
		if (p.getSitucao().equalsIgnoreCase("Finalizado")) {
			StringBuilder sb = new StringBuilder();
			sb.append("Pedido finalizado automaticamente...");
			sb.append("\nPedido: ").append(p.getId_pedido());
			sb.append("\nTotal Pedido: ").append(p.getTotal_pedido());
			sb.append("\nTotal Recebido: ").append(p.getValor_recebido());
			sb.append("\nSituação: ").append(p.getSitucao());
			sb.append("\nData Fechamento: ").append(Util.getDataHora(p.getDt_fechamento()));
			LogUtils.error(sb.toString());

			// Read before liberarMesaSemPedido, so the audit text keeps the mesa number and
			// pedido_corrente as they were before release.
			Mesa mesa = SessaoController.defaultDao.mesaDao.mesaByPedido(p.getId_pedido());
			SessaoController.defaultDao.mesaDao.liberarMesaSemPedido(p.getId_mesa());

			Auditoria auditoria = new Auditoria();
			auditoria.setAcao("Liberação de Mesa");
			auditoria.setTabela("Mesa");
			auditoria.setData(new Date());
			auditoria.setData_corrida(new Date());
			auditoria.setHora(new Date());
			auditoria.setDescricao(
					"Mesa " + mesa.getNumero_mesa() + "/" + mesa.getPedido_corrente() + " liberada através do método: FechamentoContaController.validarPedidoRecebido");
			auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
			auditoria.setIp(SessaoController.ipMaquina);
			auditoria.setSession_id("Host: " + OUtils.getNamePC());
			SessaoController.defaultDao.auditoriaService.insert(auditoria);

			Platform.runLater(() -> {
				Mensagem.mensagemAlerta("Esta conta já foi recebida!");
				// Uses the session pedido's type. "D" and "B" go back to the balcão screen, and
				// anything else goes to the mesa screen.
				if (SessaoController.pedidoCorrente.getTipo_pedido().equalsIgnoreCase("D") || SessaoController.pedidoCorrente.getTipo_pedido()
						.equalsIgnoreCase("B")) {
					Modulo.toBalcao(conteudo);
				} else {
					Modulo.toMesa2();
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Recomputes total_pedido from the stored items and fills the labels. It also sets up the TEF
	 * and NFC-e controls for production.
	 */
	public void loadLabels() {
		List<Pedido_item> itens = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido.getId_pedido());

		// Adds desconto_unitario once per item, without multiplying by quantity. Items with 1.00
		// and 0.50 give 1.50.
		BigDecimal descProdClientes = itens
				.stream()
				.map(p -> p.getDesconto_unitario())
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		BigDecimal taxaServico = TaxaServico();
		// A null delivery fee or couvert counts as zero. Acréscimo, desconto and
		// desconto_promocional get no such default and must be non-null.
		BigDecimal taxaEntrega = pedido.getTaxa_entrega() != null ? pedido.getTaxa_entrega() : new BigDecimal(BigInteger.ZERO);
		BigDecimal valorCouvert = pedido.getCouvert() != null ? pedido.getCouvert() : new BigDecimal(BigInteger.ZERO);
		// Sums only the recebimentos loaded in init, which are those with status 'Recebido', not
		// pedido.valor_recebido.
		BigDecimal totalRecebido = recebimentos.stream().map(m -> m.getValor_recebido()).reduce(BigDecimal.ZERO, BigDecimal::add);

		// Sets total_pedido in memory only; nothing here merges it. Example: products 100, service
		// 10, delivery 5, acréscimo 0, couvert 8, desconto 3, client discounts 2, promotional 0
		// gives 100+10+5+0+8-3-2-0 = 118.
		pedido
				.setTotal_pedido(TotalDosProdutos(false)
						.add(taxaServico)
						.add(taxaEntrega)
						.add(pedido.getAcrescimo())
						.add(valorCouvert)
						.subtract(pedido.getDesconto())
						.subtract(descProdClientes)
						.subtract(pedido.getDesconto_promocional()));

		BigDecimal totalAReceber = pedido.getTotal_pedido().subtract(totalRecebido);

		lblTotalProdutos.setText(OUtils.formataParaMoeda(TotalDosProdutos(false)));
		lblTotalDesconto.setText(OUtils.formataParaMoeda(pedido.getDesconto()));
		lblTotalDescontoCliente.setText(OUtils.formataParaMoeda(descProdClientes));
		lblTotalDescontoPromocional.setText(OUtils.formataParaMoeda(pedido.getDesconto_promocional()));
		lblTotalAcrescimo.setText(OUtils.formataParaMoeda(pedido.getAcrescimo()));
		lblTaxaServico.setText(OUtils.formataParaMoeda(taxaServico));
		lblTaxaServicoPercentual.setText("" + "[" + pedido.getTaxa_servico() + "%]");
		lblTotalCouvert.setText(OUtils.formataParaMoeda(valorCouvert));
		lblTaxaEntrega.setText(OUtils.formataParaMoeda(taxaEntrega));
		lblQntPessoas.setText(pedido.getNumero_pessoas().toString());

		lblTotalJaRecebido.setText(OUtils.formataParaMoeda(pedido.getValor_recebido()));
		lblTotalAReceber.setText(OUtils.formataParaMoeda(totalAReceber));
		lblTotalContaSomada.setText(OUtils.formataParaMoeda(pedido.getTotal_pedido()));
		lblTotalJaRecebido.setText(OUtils.formataParaMoeda(totalRecebido));

		if (taxaEntrega.doubleValue() > 0) {
			btnTaxaEntrega.setDisable(false);
		}

		// Shown only in production, with TEF configured and the network reachable.
		if (SessaoController.tef != null && SessaoController.tipoSistema.equals("Produção") && OUtils.netIsAvailable()) {
			boxValidarTEF.setVisible(true);
			// The listener is added before setSelected. Loading a stored true therefore fires it,
			// writes the value back and shows the info message.
			cbValidacaoTef.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
				SessaoController.iniTef.set("Configuracao", "ativo", newValue);
				if (newValue) {
					SessaoController.windowsMensagens.info("Informação", "Validação inicial do TEF ativada!");
				} else {
					SessaoController.windowsMensagens.info("Informação", "Validação inicial do TEF desativada!");
				}
			});
			// The toggle starts from the stored "ativo" flag in the TEF ini file.
			cbValidacaoTef.setSelected(SessaoController.iniTef.get("Configuracao", "ativo", Boolean.class));

		} else {
			// Removed from the layout instead of hidden, so it takes no space.
			hBoxActions.getChildren().remove(boxValidarTEF);
		}

		if (SessaoController.tipoSistema.equals("Produção") && SessaoController.parametroNFCE != null) {
			btnNFCe.setVisible(true);
			boxContigencia.setVisible(true);
			boxValidarXML.setVisible(true);

			lblNumNFCE.setText(SessaoController.parametroNFCE.getUltimaNFe().toString());
			lblNumSerie.setText(SessaoController.parametroNFCE.getSerie().toString());

			cbValidacao.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
				SessaoController.parametroNFCE.setValidarXML(newValue);
			});

			cbContigencia.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
				if (newValue)
					SessaoController.parametroNFCE.setTipoEmissao(TipoEmissao.CONTIGENCIAOFF);
				if (!newValue)
					SessaoController.parametroNFCE.setTipoEmissao(TipoEmissao.NORMAL);
			});

			cbValidacao.setSelected(SessaoController.parametroNFCE.getValidarXML());
			// Set after the listeners, so a stored contingency state passes through the listener
			// once.
			cbContigencia.setSelected(SessaoController.parametroNFCE.getTipoEmissao().equals(TipoEmissao.CONTIGENCIAOFF));

		} else {
			hBoxActions.getChildren().remove(btnNFCe);
			hBoxActions.getChildren().remove(boxContigencia);
			hBoxActions.getChildren().remove(boxValidarXML);
		}
	}

}
