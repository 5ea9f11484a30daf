/*
 * Runs the screen that checks and closes a cash register session in JavaFX. initialize loads the
 * open register and the latest ledger register, then fills the movement list with a text filter.
 * It also builds one editable check row per payment form and shows debit and credit card receipts
 * grouped by operator and brand. Typing counted amounts recalculates the row and total
 * differences, and a label listener enables Confirm only while the total difference is within the
 * allowed tolerance. Confirming creates the deferred financial records and moves the net cash into
 * the ledger register. It then closes the register, saves the per-form closing rows, prints a
 * summary, sends an e-mail and returns home. Session state is read from SessaoController
 * throughout.
 */
package com.obdanix.controller;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Administradora;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Cheque;
import com.obdanix.ECF.model.Contas_receber;
import com.obdanix.ECF.model.Fechamento_caixa;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Historico_cheque;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Resultado;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.dao.ResultadoDao;
import com.obdanix.paf.util.EmailUtil;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.CaixaPagamentoAdiantamento;
import com.obdanix.pojo.ConferenciaCaixa;
import com.obdanix.pojo.ConferenciaFechamentoCaixa;
import com.obdanix.pojo.EmailPojo;
import com.obdanix.pojo.Operadora;
import com.obdanix.pojo.OperadoraBandeira;
import com.obdanix.service.CaixaService;
import com.obdanix.service.EmailService;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class FechamentoCaixaConferidoController implements Initializable {

	/**
	 * Register being closed, loaded by the logged user's current register id. confirmarFechamento
	 * later sets its status and closing date and merges it.
	 */
	Caixa caixaFechado;
	/**
	 * Ledger register that receives the counted cash at closing. It is loaded from the id that
	 * ultimoLivroCaixa returns.
	 */
	Caixa livroCaixa;
	Usuario usuarioLogado;
	/**
	 * One row per payment form, each holding its own TextField for the counted amount. The
	 * difference listeners, validarInputsValores, salvaDadosFechamento and the printed report all
	 * read these same row objects.
	 */
	ObservableList<ConferenciaCaixa> itensConferencia = FXCollections.observableArrayList();
	/**
	 * Unfiltered items of the session register. itensCaixaFiltrados is rebuilt from it on every
	 * filter change, and the filtered list is what tblMovimento finally shows.
	 */
	ObservableList<Caixa_item> itensCaixa = FXCollections.observableArrayList();
	ObservableList<Caixa_item> itensCaixaFiltrados = FXCollections.observableArrayList();
	/**
	 * Two summary rows (debit and credit) built by montarTableTotaisCartoes.
	 */
	ObservableList<Operadora> totaisCartoes = FXCollections.observableArrayList();
	/**
	 * Net of the cash-like movements, computed only by geraFinanceiroByFormaQuitacao and null
	 * before it runs. confirmarFechamento uses the same value for the debit on the closed register
	 * and the credit on the ledger.
	 */
	BigDecimal totalDinheiro;
	/**
	 * Filled by the tree builders and summed again by montarTableTotaisCartoes, so both builders
	 * must run before that method.
	 */
	private List<Pedido_recebimento> recebimentosCartaoCredito;
	private List<Pedido_recebimento> recebimentosCartaoDebito;

	@FXML
	private Button btnCancelar;
	@FXML
	private Button btnConfirmar;
	@FXML
	private TableColumn<Caixa_item, String> colData;
	@FXML
	private TableColumn<Caixa_item, String> colHistorico;
	@FXML
	private TableColumn<Caixa_item, BigDecimal> colValor;
	@FXML
	private TableColumn<Caixa_item, String> colTipo;
	@FXML
	private TableColumn<Caixa_item, String> colForma;
	@FXML
	private TableView<Caixa_item> tblMovimento;
	@FXML
	private Label lblResponsavel;
	@FXML
	private Label lblDataCaixa;
	@FXML
	private TableView<ConferenciaCaixa> tblConferencia;
	@FXML
	private TableColumn<ConferenciaCaixa, String> colConferenciaForma;
	@FXML
	private TableColumn<ConferenciaCaixa, TextField> colConferenciaCaixa;
	@FXML
	private TableColumn<ConferenciaCaixa, TextField> colConferenciaConferido;
	@FXML
	private TableColumn<ConferenciaCaixa, BigDecimal> colConferenciaDiferenca;
	@FXML
	private Label lblSaldoCaixa;
	@FXML
	private Label lblSaldoConferido;
	@FXML
	private Label lblDiferenca;
	@FXML
	private TextField iptFiltro;
	@FXML
	private Label lblDiferencaPermitida;
	@FXML
	private Label lblTrocoAbertura;
	@FXML
	private AnchorPane conteudo;
	@FXML
	private VBox vboxMovimento;
	@FXML
	private TreeTableView<Operadora> tblCartaoDebito;
	@FXML
	private TreeTableColumn<Operadora, String> colAdministradoraDebito;
	@FXML
	private TreeTableColumn<Operadora, String> colTotalDebito;
	@FXML
	private TreeTableView<Operadora> tblCartaoCredito;
	@FXML
	private TreeTableColumn<Operadora, String> colTotalCredito;
	@FXML
	private TreeTableColumn<Operadora, String> colAdministradoraCredito;
	@FXML
	private TableView<Operadora> tblTotais;
	@FXML
	private TableColumn<Operadora, String> colTotaisCartaoTipo;
	@FXML
	private TableColumn<Operadora, String> colTotaisCartaoTotal;

	@FXML
	private AnchorPane anchLoading;
	@FXML
	private Region region;
	LoadingController lc = null;

	/**
	 * Status text returned by the e-mail service. It is appended to the final success message.
	 */
	String situacaoEmail = "";
	/**
	 * Flag written from inside the lambda in validarInputsValores, because a lambda cannot assign
	 * a local variable. Being static, it is shared by every instance of this controller.
	 */
	static boolean saida = true;

	/**
	 * Builds the screen in a fixed order. montarTableTotaisCartoes needs the receipt lists filled
	 * by the two tree builders. An exception here is only printed, so the screen can stay partly
	 * built.
	 */
	public void initialize(URL url, ResourceBundle rb) {
		try {
			// The user's caixa_corrente is the id of the register to close. montarTreeTableDebito
			// and montarTreeTableCredito also read it to pick the receipts.
			usuarioLogado = SessaoController.usuarioCorrente;
			caixaFechado = SessaoController.defaultDao.caixaService.getByID(usuarioLogado.getCaixa_corrente(),
					new Caixa());
			// ultimoLivroCaixa supplies the id of the ledger register that receives the counted
			// cash when the register is closed.
			livroCaixa = SessaoController.defaultDao.caixaService.getByID(SessaoController.defaultDao.caixaDao.ultimoLivroCaixa(), new Caixa());
			preProcessaTela();
			carregarColunas();
			carregarTabelaCoferencia();
			montarTreeTableCredito();
			montarTreeTableDebito();
			montarTableTotaisCartoes();
		} catch (Exception e) {
      e.printStackTrace();
		}
	}

	/**
	 * Fills the header labels from the session register and parameters, starting the counted
	 * balance and the difference at zero. It then installs the listener that gates the Confirm
	 * button.
	 */
	public void preProcessaTela() {
		lblResponsavel.setText(CaixaService.responsavelCaixa(SessaoController.caixaCorrente));
		lblDataCaixa.setText(OUtils.formataData(SessaoController.caixaCorrente.getDt_caixa()));
		lblSaldoCaixa.setText(OUtils.formataParaMoeda(SessaoController.caixaCorrente.getSaldo()));
		lblDiferencaPermitida
				.setText(OUtils.formataParaMoeda(SessaoController.parametroLogado.getDiferenca_permitida_fechamento_caixa()));
		lblDiferenca.setText(OUtils.formataParaMoeda(new BigDecimal(BigInteger.ZERO)));
		lblSaldoConferido.setText(OUtils.formataParaMoeda(new BigDecimal(BigInteger.ZERO)));
		lblTrocoAbertura.setText(OUtils.formataParaMoeda(SessaoController.caixaCorrente.getTroco_abertura()));
		// Compares the absolute total difference with the allowed tolerance. For example, with a
		// tolerance of 5.00, a difference of -3.20 enables Confirm and 7.50 disables it. The
		// listener is added after the zero text is set, so it first fires on the first
		// recalculation in calcularSaldoConferido.
		lblDiferenca.textProperty().addListener((observable, oldValue, newValue) -> {
			BigDecimal valorDiferenca = OUtils.moneyToBigDecimal(lblDiferenca.getText());
			if (SessaoController.parametroLogado.getDiferenca_permitida_fechamento_caixa().doubleValue()
					>= Math.abs(valorDiferenca.doubleValue())) {
				btnConfirmar.setDisable(false);
			} else {
				btnConfirmar.setDisable(true);
			}
		});
	}

	/**
	 * Binds the movement columns, loads every item of the session register and wires the text
	 * filter to rebuild the shown list.
	 */
	public void carregarColunas() {
		itensCaixa.clear();
		// The date column joins the item's date and time through their toString values, so its
		// format follows those objects.
		colData.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getData().toString() + " "
				+ cellData.getValue().getHora().toString()));
		colHistorico.setCellValueFactory(new PropertyValueFactory<>("historico"));
		colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
		colTipo.setCellValueFactory(new PropertyValueFactory<>("tipo_movimento"));
		// For items stored as 'Cartão', each rendered cell runs a query that maps the linked
		// receipt's administrator type C or D to 'Cartão de Crédito' or 'Cartão de Débito'. Any
		// other form shows its stored text unchanged.
		colForma.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getForma_quitacao()
				.equals("Cartão")
						? "Cartão de " + SessaoController.defaultDao.formasQuitacaoService.CustomQueryString(
								"select (select case ati.tipo when  'C' then 'Crédito' when  'D' then 'Débito' end as tipo  from administradora_tipo ati where ati.id_administradora_tipo = pr.id_administradora_tipo) as tipo from pedido_recebimento pr where pr.id_pedido_recebimento = "
										+ cellData.getValue().getId_pedido_recebimento())
						: cellData.getValue().getForma_quitacao()));

		// Selects every caixa_item of the session register, whatever its type or reversal state.
		itensCaixa.addAll(SessaoController.defaultDao.caixaItemService.customSelect(
				"select * from caixa_item where id_caixa = " + SessaoController.caixaCorrente.getId_caixa(),
				new Caixa_item()));

		// This binding is replaced a few lines below by the filtered list, which stays the table's
		// source.
		tblMovimento.setItems(itensCaixa);

		// Fill the filtered list with all items
		itensCaixaFiltrados.clear();
		itensCaixaFiltrados.addAll(itensCaixa);

		// Add a listener to the original list to keep the filtered list in sync
		itensCaixa.addListener((ListChangeListener<Caixa_item>) change -> {
			updateFilteredData();
		});

		// Show the filtered list in the table
		tblMovimento.setItems(itensCaixaFiltrados);

		// Add a listener to the text property of the TextField
		iptFiltro.textProperty().addListener((observable, oldValue, newValue) -> {
			updateFilteredData();
		});

	}

	/**
	 * Rebuilds the filtered list from scratch on each item change or keystroke. It then re-sorts,
	 * so the user's chosen column sort survives the rebuild.
	 */
	private void updateFilteredData() {
		itensCaixaFiltrados.clear();
		itensCaixa.stream().filter(c -> matchesFilter(c)).forEach(c -> itensCaixaFiltrados.add(c));
		reapplyTableSortOrder();
	}

	/**
	 * Case-insensitive substring match of the filter text against date/time, history and payment
	 * form. A null or empty filter accepts every item. For example, typing 'DIN' becomes 'din' and
	 * matches an item whose form is 'Dinheiro'.
	 */
	private boolean matchesFilter(Caixa_item item) {
		String filterString = iptFiltro.getText();
		if (filterString == null || filterString.isEmpty()) {
			// No filter text
			return true;
		}

		// Compare item properties against filter text
		String lowerCaseFilterString = filterString.toLowerCase();

		if (item.getDataHora().toLowerCase().contains(lowerCaseFilterString)) {
			return true;
		} else if (item.getHistorico().toLowerCase().contains(lowerCaseFilterString)) {
			return true;
		} else if (item.getForma_quitacao().toLowerCase().contains(lowerCaseFilterString)) {
			return true;
		} else if (item.getForma_quitacao().toLowerCase().contains(lowerCaseFilterString)) {
			return true;
		}
		return false; // No match
	}

	/**
	 * Copies the current sort columns, then clears and re-adds them. The change to the sort-order
	 * list makes the TableView sort its items again, which refilling the list alone does not do.
	 */
	private void reapplyTableSortOrder() {
		ArrayList<TableColumn<Caixa_item, ?>> sortOrder = new ArrayList<>(tblMovimento.getSortOrder());
		tblMovimento.getSortOrder().clear();
		tblMovimento.getSortOrder().addAll(sortOrder);
	}

	/**
	 * Creates the check rows from the register items: one row per payment-form id, holding the
	 * expected amount and an empty, money-masked input. Each input gets a listener that
	 * recalculates that row's difference and the overall totals.
	 */
	public void carregarTabelaCoferencia() {
		itensConferencia.clear();
		colConferenciaForma.setCellValueFactory(new PropertyValueFactory<>("forma"));
		colConferenciaCaixa.setCellValueFactory(new PropertyValueFactory<>("valorCaixa"));
		colConferenciaConferido.setCellValueFactory(new PropertyValueFactory<>("valorConferido"));
		colConferenciaDiferenca.setCellValueFactory(new PropertyValueFactory<>("valorDiferenca"));
		List<Caixa_item> itemCaixa = SessaoController.defaultDao.caixaDao
				.listarItensDoCaixa(SessaoController.caixaCorrente.getId_caixa());
		// Groups the items by payment-form id, and each group becomes one row. The rows follow the
		// grouping map's iteration order, not a fixed sort.
		Collection<List<Caixa_item>> cItens = itemCaixa.stream()
				.collect(Collectors.groupingBy(p -> p.getId_forma_quitacao())).values();
		cItens.stream().forEach(c -> {
			// The expected amount is credits (tipo_movimento C) minus debits (D); items with any
			// other code are left out. For example, credits of 100.00 and 50.00 with a debit of
			// 30.00 give 120.00.
			BigDecimal totalEntrada = c.stream().filter(c2 -> c2.getTipo_movimento().equals("C")).map(p -> p.getValor())
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			BigDecimal totalSaida = c.stream().filter(c2 -> c2.getTipo_movimento().equals("D")).map(p -> p.getValor())
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			if (totalEntrada == null) {
				totalEntrada = BigDecimal.ZERO;
			}
			if (totalSaida == null) {
				totalSaida = BigDecimal.ZERO;
			}
			BigDecimal conf = BigDecimal.ZERO;
			if (totalSaida.doubleValue() == 0 && totalEntrada.doubleValue() == 0) {
				conf = BigDecimal.ZERO;
			} else if (totalSaida.doubleValue() > totalEntrada.doubleValue()) {
				conf = totalEntrada.subtract(totalSaida);
			} else {
				conf = totalEntrada.subtract(totalSaida);
			}
			// c.get(0) is safe to call because groupingBy only creates non-empty groups. The row's
			// label comes from ConferenciaCaixa.getForma for that id.
			ConferenciaCaixa conferencia = new ConferenciaCaixa(c.get(0).getId_forma_quitacao(),
					ConferenciaCaixa.getForma(c.get(0).getId_forma_quitacao()), conf);
			// Each row owns its TextField, shown through the valorConferido property. It starts
			// empty, so validarInputsValores blocks closing until something is typed in every row.
			TextField tf = new TextField();
			tf.setStyle("-fx-background-color: #FFF9C4");
			MaskFieldUtil.monetaryField(tf);
			tf.setText("");
			conferencia.setValorConferido(tf);
			itensConferencia.add(conferencia);
		});

		tblConferencia.setItems(itensConferencia);

		// One listener per input field. It fires on every keystroke and reads the row's expected
		// value and typed text on each call.
		itensConferencia.stream().forEach(cic -> cic.getValorConferido().textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				BigDecimal valorCaixa = OUtils.moneyToBigDecimal(cic.getValorCaixa());
				BigDecimal valorDigitado = new BigDecimal(BigInteger.ZERO);
				if (cic.getValorConferido().getText() != null && cic.getValorConferido().getText() != null) {
					valorDigitado = OUtils.moneyToBigDecimal(cic.getValorConferido().getText());
				}
				// The difference is typed minus expected, written as (expected − typed) negated.
				// For example, expected 120.00 and typed 115.00 give -5.00, a shortage, while
				// typed 125.00 gives +5.00, a surplus.
				cic.setValorDiferenca(valorCaixa.subtract(valorDigitado).negate());
				// Hiding and showing the column again makes it redraw the new difference values.
				colConferenciaDiferenca.setVisible(false);
				colConferenciaDiferenca.setVisible(true);
				// Recalculates over all rows, not just the edited one, so the totals stay
				// consistent.
				calcularSaldoConferido(itensConferencia);
			}
		}));
	}

	/**
	 * Sums the typed amounts (empty fields count as zero) and the expected amounts of every row.
	 * It shows the counted total and the total difference as counted − expected. For example, an
	 * expected 300.00 against a typed 290.00 sets R$ -10,00 on lblDiferenca, which triggers the
	 * tolerance listener.
	 */
	public void calcularSaldoConferido(List<ConferenciaCaixa> confs) {
		BigDecimal saldoConferido = new BigDecimal(BigInteger.ZERO);
		BigDecimal diferencaSaldo = new BigDecimal(BigInteger.ZERO);
		for (ConferenciaCaixa c : confs) {
			BigDecimal valorConf = new BigDecimal(BigInteger.ZERO);
			if (!c.getValorConferido().getText().isEmpty()) {
				valorConf = OUtils.moneyToBigDecimal(c.getValorConferido().getText());
			}
			saldoConferido = saldoConferido.add(valorConf);

			BigDecimal valorCai = OUtils.moneyToBigDecimal(c.getValorCaixa());
			diferencaSaldo = diferencaSaldo.add(valorCai);
		}
		lblSaldoConferido.setText(OUtils.formataParaMoeda(saldoConferido));
		lblDiferenca.setText(OUtils.formataParaMoeda(diferencaSaldo.subtract(saldoConferido).negate()));
	}

	/**
	 * Returns to the register module in the main content area without saving anything.
	 */
	@FXML
	private void cancelarFechamento(ActionEvent event) throws IOException {
		Modulo.toCaixa(AppControllerController.appControllerController.conteudo);
	}

	/**
	 * Closes the register in a required order. The financial records and totalDinheiro come first,
	 * then the cash debit on this register, the status change, the closing rows and the result
	 * posting. After that come the ledger credit and cash difference, then printing, releasing the
	 * user, the optional daily summary, e-mail, backup and the move home.
	 */
	@FXML
	private void confirmarFechamento(ActionEvent event) {

		// Every counted field needs some text, so a zero must be typed explicitly rather than left
		// blank.
		if (!validarInputsValores()) {
			Mensagem.mesagemAlerta("Informe os valores conferidos!", iptFiltro.getScene().getWindow());
			return;
		}
		// Blocks a second click while the steps below run; it is enabled again near the end.
		btnConfirmar.setDisable(true);

		// Re-reads the register from the database so that a closing already done on another
		// terminal is detected. In that case, after the alert, the process ends with System.exit.
		Caixa cxv = SessaoController.defaultDao.caixaService.getByID(usuarioLogado.getCaixa_corrente(), new Caixa());

		if (!cxv.getSituacao().equals("Aberto")) {
			Mensagem.mesagemAlerta("Este caixa já foi encerrado em outro terminal!",
					iptFiltro.getScene().getWindow());
			System.exit(0);
		}

		// The user name and the session register are captured here for the report queries,
		// printing and e-mail below.
		String userCaixa = SessaoController.usuarioCorrente.getNome();
		Caixa caixaOLD = SessaoController.caixaCorrente;

		// Must run before the transfer is built, because it sets totalDinheiro. It also creates
		// receivables, advances, card fees and cheques from this register's items.
		geraFinanceiroByFormaQuitacao();

		// Debits the net cash from the closed register so its balance leaves with the transfer to
		// the ledger. Both the date and the time are taken from the register date.
		Caixa_item transferencia = new Caixa_item();
		transferencia.setId_caixa(caixaFechado.getId_caixa());
		transferencia.setData(caixaFechado.getDt_caixa());
		transferencia.setHora(caixaFechado.getDt_caixa());
		transferencia.setValor(totalDinheiro);
		transferencia.setTipo_movimento("D");
		transferencia.setId_plano_contas(SessaoController.parametroEmpresaLogado.getId_plano_contas_abertura_caixa());
		transferencia.setHistorico("Transferência de saldo de caixa para o livro Caixa do dia.");
		transferencia.setId_forma_quitacao(SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao());
		transferencia.setForma_quitacao(SessaoController.formaQuitacaoDinheiro.getDescricao());
		SessaoController.defaultDao.caixaItemService.insert(transferencia);

		// The status and closing date are set before salvaDadosFechamento and
		// lancaDiferencaDeCaixa, which read dt_fechamento.
		caixaFechado.setSituacao("Fechado");
		caixaFechado.setDt_fechamento(new Date());
		SessaoController.defaultDao.caixaService.merge(caixaFechado);

		// Lança os dados do fechamento
		salvaDadosFechamento(caixaFechado);

		// lançar a saída do caixa no resultado
		ResultadoDao.lancarResultadoByCaixa(caixaFechado);

		// Only a positive net cash is moved to the ledger. With zero or negative cash, neither the
		// ledger credit nor the cash difference entry is posted.
		if (totalDinheiro.doubleValue() > 0) {

			// The credit on the ledger register mirrors the debit above, with the same amount and
			// cash form but the current date and time.
			Caixa_item itemLivro = new Caixa_item();
			itemLivro.setId_caixa(livroCaixa.getId_caixa());
			itemLivro.setId_plano_contas(SessaoController.parametroEmpresaLogado.getId_plano_contas_abertura_caixa());
			itemLivro.setTipo_movimento("C");
			itemLivro.setHistorico("Fechamento de caixa do usuário " + usuarioLogado.getUsuario());
			itemLivro.setValor(totalDinheiro);
			itemLivro.setData(new Date());
			itemLivro.setHora(new Date());
			itemLivro.setId_forma_quitacao(SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao());
			itemLivro.setForma_quitacao(SessaoController.formaQuitacaoDinheiro.getDescricao());
			SessaoController.defaultDao.caixaItemService.insert(itemLivro);

			// lançando a diferença de caixa
			List<ConferenciaCaixa> totalizadorDinheiro = itensConferencia.stream()
					.filter(f -> f.getForma().equalsIgnoreCase("Dinheiro")).collect(Collectors.toList());
			// The difference entry is posted only for the row named Dinheiro (case-insensitive),
			// and only when its difference is non-zero.
			if (totalizadorDinheiro != null && !totalizadorDinheiro.isEmpty()) {
				if (totalizadorDinheiro.get(0).getValorDiferenca().doubleValue() != 0)
					lancaDiferencaDeCaixa(livroCaixa, totalizadorDinheiro.get(0));
			}

			// Updates the ledger totals in memory and then merges them: entradas += cash, and
			// saldo = entradas − saidas. For example, entradas 1000.00, saidas 200.00 and cash
			// 350.00 give entradas 1350.00 and saldo 1150.00.
			livroCaixa.setTotal_entradas(livroCaixa.getTotal_entradas().add((itemLivro.getValor())));
			livroCaixa
					.setSaldo(livroCaixa.getTotal_entradas().subtract((livroCaixa.getTotal_saidas())));
			SessaoController.defaultDao.caixaService.merge(livroCaixa);
		}

		// Parameters for the printed report, keyed by the names the Jasper report and
		// imprimirCaixaTexto read.
		Map map = new HashMap();
		List<ConferenciaFechamentoCaixa> cgc = new ArrayList<>();

		try {

			// Each query sums caixa_item.valor of the closing register for one tipo. ifnull
			// returns 0 when no row matches.
			String sql = "select ifnull(sum(valor),0) from caixa_item where tipo in ('Recebimento') and id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal bruto = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql);

			String sql2 = "select ifnull(sum(valor),0) from caixa_item where tipo in ('Abertura') and id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal troco = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql2);

			String sql3 = "select ifnull(sum(valor),0) from caixa_item where tipo in ('Sangria') and id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal sangrias = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql3);

			String sql4 = "select ifnull(sum(valor),0) from caixa_item where tipo in ('Suprimento') and id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal suprimentos = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql4);

			String sql5 = "select ifnull(sum(valor),0) from caixa_item where tipo in ('Cancelamento') and id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal cancelamentos = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql5);

			String sql6 = "select ifnull(sum(valor),0) from caixa_item where tipo in ('Recebimento') and id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal recebimentos = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql6);

			String sql7 = "select ifnull(sum(valor),0) from caixa_item where tipo in ('Estorno') and id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal estornos = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql7);

			// Payments count only non-reversed debit rows.
			String sql8 = "select ifnull(sum(valor),0) from caixa_item where tipo in ('Pagamento') and estornado != 1 and tipo_movimento = 'D' and id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal pagamentos = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql8);

			// The credit-card total adds three sums joined to an administrator type of 'C'. The
			// first covers card items linked to a pedido_recebimento, the second items linked to
			// an advance through its recebimento, and the third card items linked directly to a
			// recebimento.
			String sql9 = "select (select ifnull(sum(ci.valor),0) from caixa_item ci,pedido_recebimento pr,administradora_tipo at where ci.id_caixa = c.id_caixa and ci.forma_quitacao = 'Cartão' and ci.estornado != 1 and ci.id_pedido_recebimento is not null and ci.id_pedido_recebimento = pr.id_pedido_recebimento and pr.id_administradora_tipo = at.id_administradora_tipo and at.tipo = 'C')+ \n"
					+ "(select ifnull(sum(ci.valor),0) from caixa_item ci, adiantamento a, recebimento r, administradora_tipo at where ci.id_caixa = c.id_caixa and ci.id_adiantamento = a.id_adiantamento and r.id_recebimento = a.id_recebimento and r.id_administradora_tipo = at.id_administradora_tipo and at.tipo = 'C')+ \n"
					+ "(select ifnull(sum(ci.valor),0) from caixa_item ci,recebimento r,administradora_tipo at where ci.id_caixa = c.id_caixa and ci.forma_quitacao = 'Cartão' and ci.id_recebimento is not null and ci.id_recebimento = r.id_recebimento and r.id_administradora_tipo = at.id_administradora_tipo and at.tipo = 'C') total \n"
					+ "from caixa c\n" + "where c.id_caixa =  " + caixaOLD.getId_caixa();

			BigDecimal totalCredito = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql9);

			// Same three-part sum as the credit query, for administrator type 'D'.
			String sql10 = "select\n"
					+ "(select ifnull(sum(ci.valor),0) from caixa_item ci,pedido_recebimento pr,administradora_tipo at where ci.id_caixa = c.id_caixa and ci.forma_quitacao = 'Cartão' and ci.estornado != 1 and ci.id_pedido_recebimento is not null and ci.id_pedido_recebimento = pr.id_pedido_recebimento and pr.id_administradora_tipo = at.id_administradora_tipo and at.tipo = 'D')+ \n"
					+ "(select ifnull(sum(ci.valor),0) from caixa_item ci, adiantamento a, recebimento r, administradora_tipo at where ci.id_caixa = c.id_caixa and ci.id_adiantamento = a.id_adiantamento and r.id_recebimento = a.id_recebimento and r.id_administradora_tipo = at.id_administradora_tipo and at.tipo = 'D')+ \n"
					+ "(select ifnull(sum(ci.valor),0) from caixa_item ci,recebimento r,administradora_tipo at where ci.id_caixa = c.id_caixa and ci.forma_quitacao = 'Cartão' and ci.id_recebimento is not null and ci.id_recebimento = r.id_recebimento and r.id_administradora_tipo = at.id_administradora_tipo and at.tipo = 'D') total \n"
					+ "from caixa c\n" + "where c.id_caixa = " + caixaOLD.getId_caixa();

			BigDecimal totalDebito = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql10);

			// Vales are non-reversed debit items of tipo Adiantamento.
			String sql11 = "select ifnull(sum(ci.valor),0) valor from caixa_item ci where ci.tipo in ('Adiantamento') and ci.estornado = 0 and ci.tipo_movimento = 'D' and ci.id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal totalVales = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql11);

			// Troco entries (credits) and exits (debits) are summed separately for the report.
			String sql12 = "select ifnull(sum(ci.valor),0) valor from caixa_item ci where ci.tipo in ('Troco') and ci.tipo_movimento = 'C' and ci.id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal totalTrocoEntrada = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql12);

			String sql13 = "select ifnull(sum(ci.valor),0) valor from caixa_item ci where ci.tipo in ('Troco') and ci.tipo_movimento = 'D' and ci.id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal totalTrocoSaida = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql13);

			// The amount sold counts only non-reversed receipts tied to an order receipt.
			String sql14 = "select ifnull(sum(ci.valor),0) Total from caixa_item ci where ci.tipo = 'Recebimento' and ci.estornado = 0 and ci.id_pedido_recebimento is not null and ci.id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal totalVendido = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql14);

			// Customer credit deposits are non-reversed credit receipts linked to an advance.
			String sql15 = "select ifnull(sum(ci.valor),0) valor from caixa_item ci where ci.tipo in ('Recebimento') and ci.id_adiantamento is not null and ci.id_cliente and ci.estornado = 0 and ci.tipo_movimento = 'C' and ci.id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal totalDepositoCredito = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql15);

			// Notinhas received are receipt items that carry a recebimento id.
			String sql16 = "select ifnull(sum(ci.valor),0) valor from caixa_item ci where ci.tipo in ('Recebimento') and ci.id_recebimento is not null and ci.id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal totalNotinhasRecebidas = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql16);

			String sql17 = "select ifnull(sum(valor),0) from caixa_item where tipo in ('Troco') and tipo_movimento = 'C' and  id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal trocoEntrada = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql17);

			String sql18 = "select ifnull(sum(valor),0) from caixa_item where tipo in ('Troco') and tipo_movimento = 'D' and  id_caixa = "
					+ caixaOLD.getId_caixa();
			BigDecimal trocoSaida = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql18);

			// Sums the discounts of the distinct orders that have non-reversed receipt items in
			// this register. Because the outer sum has no ifnull, it yields null when no order
			// matches.
			String sql19 = "select sum(ifnull(p.desconto,0)) as totalDesconto from pedido p \n"
					+ "where p.id_pedido in (select distinct(ci.id_pedido) Total from caixa_item ci \n"
					+ "where ci.tipo = 'Recebimento' \n" + "and ci.estornado = 0 \n"
					+ "and ci.id_pedido_recebimento is not null \n" + "and ci.id_caixa = " + caixaOLD.getId_caixa()
					+ ")";
			System.out.println(sql19);
			BigDecimal descontos = SessaoController.defaultDao.caixaItemService.CustomQueryBigdecimal(sql19);

			// Net troco put back: entries minus exits. For example, 50.00 in and 20.00 out give
			// 30.00.
			BigDecimal trocoReposto = trocoEntrada.subtract(trocoSaida);
			// adiciona validações
			if (bruto == null)
				bruto = new BigDecimal(BigInteger.ZERO);
			if (troco == null)
				troco = new BigDecimal(BigInteger.ZERO);
			if (sangrias == null)
				sangrias = new BigDecimal(BigInteger.ZERO);
			if (suprimentos == null)
				suprimentos = new BigDecimal(BigInteger.ZERO);
			if (cancelamentos == null)
				cancelamentos = new BigDecimal(BigInteger.ZERO);
			if (pagamentos == null)
				pagamentos = new BigDecimal(BigInteger.ZERO);
			if (estornos == null)
				estornos = new BigDecimal(BigInteger.ZERO);
			if (trocoReposto == null)
				trocoReposto = new BigDecimal(BigInteger.ZERO);
			// Totais

			map.put("caixa", caixaOLD.getDt_caixa());
			map.put("operador", userCaixa);
			map.put("terminal", "CAIXA " + caixaOLD.getTerminal());
			// The shift drops the first four characters of periodo and strips accents. A periodo
			// shorter than four characters throws, and the catch below then skips the remaining
			// map and row setup.
			map.put("turno",
					Util.retiraAcentos(
							caixaOLD.getPeriodo().substring(4, caixaOLD.getPeriodo().length())));
			map.put("abertura",
					OUtils.formataData(caixaOLD.getDt_caixa()) + " " + caixaOLD.getHora_abertura());
			map.put("fechamento", new Date());
			map.put("totalCredito", totalCredito);
			map.put("totalDebito", totalDebito);
			map.put("adiantamentos", totalVales);
			map.put("totalVendido", totalVendido);
			map.put("reposicaoTroco", trocoReposto);
			map.put("faturamento_bruto", bruto);
			map.put("troco", troco);
			map.put("suprimento", suprimentos);
			map.put("sangria", sangrias);
			map.put("pagamentos", pagamentos);
			map.put("estornos", estornos);
			map.put("descontos", descontos);
			map.put("creditoClientes", totalDepositoCredito);
			map.put("notinhas", totalNotinhasRecebidas);
			map.put("cancelamento", cancelamentos);
			map.put("trocoEntrada", totalTrocoEntrada);
			map.put("trocoSaida", totalTrocoSaida);
			// Net revenue = recebimentos − cancelamentos − pagamentos − estornos − sangrias +
			// suprimentos. For example, 1000, 50, 100, 20, 200 and 30 give 660.
			map.put("faturamento_liquido",
					recebimentos.subtract(cancelamentos).subtract(pagamentos).subtract(estornos).subtract(sangrias)
							.add(suprimentos));
			// The final balance also adds the opening troco and the troco put back, and subtracts
			// vales. For example, recebimentos 1000, troco 100, cancel 50, put back 10, pagamentos
			// 100, estornos 20, sangrias 200, vales 40 and suprimentos 30 give 730.
			map.put("saldo_final",
					(recebimentos.add(troco)).subtract(cancelamentos).add(trocoReposto).subtract(pagamentos)
							.subtract(estornos).subtract(sangrias).subtract(totalVales).add(suprimentos));

			// Turns each row's displayed money strings into BigDecimal by removing 'R$', the
			// thousands dots and spaces, then replacing the decimal comma with a dot. For example,
			// 'R$ 1.234,56' becomes 1234.56.
			for (ConferenciaCaixa conferenciaCaixa : itensConferencia) {

				System.out.println(conferenciaCaixa.getForma());

				System.out.println("CAIXA " + conferenciaCaixa.getValorCaixa().toString().replace("R$", "")
						.replace(".", "").replace(",", ".").replace(" ", ""));
				System.out.println("CAIXA " + conferenciaCaixa.getValorConferido().getText());
				System.out.println("CAIXA " + conferenciaCaixa.getValorConferido().getText().toString()
						.replace("R$", "").replace(".", "").replace(",", ".").replace(" ", ""));
				// A row whose text fails to parse is printed and left out of cgc, so the printed
				// totals cover only the rows that parsed.
				try {
					cgc.add(new ConferenciaFechamentoCaixa(conferenciaCaixa.getForma(),
							new BigDecimal(conferenciaCaixa.getValorCaixa().toString().replace("R$", "")
									.replace(".", "").replace(",", ".").replace(" ", "")),
							conferenciaCaixa.getValorDiferenca(),
							new BigDecimal(conferenciaCaixa.getValorConferido().getText().replace("R$", "")
									.replace(".", "").replace(",", ".").replace(" ", ""))));

				} catch (Exception e) {
          e.printStackTrace();
				}
			}

		} catch (Exception e) {
			// A failure in any query leaves map and cgc partly filled, but the closing still
			// continues to printing.
			LogUtils.error(e);
		}

		// imprime
		if (SessaoController.ecf != null) {
			if (FiscalUtil.validaECFLivre()) {
				try {
					FiscalUtil.imprimeRGfechamentoCaixa(caixaFechado, usuarioLogado);
				} catch (Exception e) {
					SessaoController.windowsMensagens.warn("Erro", "Erro ao imprimir o fechamento de caixa!");
					LogUtils.info("Erro ao imprimir o fechamento de caixa!");
					LogUtils.error(e);
				}
			}
		} else {
			try {
				if (SessaoController.impressoraPadrao.getTipo().equals("0")) {
					System.out.println("CGC " + cgc);
					RelatorioUtil.imprimir(map, cgc, "FECHAMENTO_CAIXA.jasper");
				} else {
					imprimirCaixaTexto(caixaOLD, map, cgc);
				}
			} catch (Exception e) {
				// Any printing failure, including a missing default printer, is reported as an
				// unconfigured printer.
				Mensagem.mesagemAlerta("Atenção a impressora padrão não está configurada!",
						btnConfirmar.getScene().getWindow());
			}
		}

		// Restores the controls after the work; the screen is left right after the messages below.
		vboxMovimento.setVisible(true);
		btnConfirmar.setDisable(false);
		btnCancelar.setDisable(false);
		// Clears the user's link to the closed register and persists it, so the next session
		// starts without an open register.
		usuarioLogado.setCaixa_corrente(null);
		SessaoController.defaultDao.usuarioService.merge(usuarioLogado);
		// The daily sales summary is offered only when the company parameter asks for it. Its
		// failures are printed and do not stop the closing.
		if (SessaoController.parametroEmpresaLogado.getImprime_resumo_diario()) {
			try {
				ResumoVendasDiarioController resumoVenda = new ResumoVendasDiarioController();
				// A report type of 'C' limits the summary to this register's user and period; any
				// other value passes null for both filters.
				Boolean porCaixa = SessaoController.parametroEmpresaLogado.getTipo_relatorio_resumo_de_vendas().equalsIgnoreCase("C") ? true : false;
				// The user's answer sets whether the summary goes straight to the printer without
				// a preview.
				Boolean imprimir = MetreMessage.dialogConfirm("Deseja imprimir o Resumo de Vendas?", "Se clicar em SIM o relatório será impresso direto sem Pre-Vizualizar!", null, btnConfirmar.getScene().getWindow());
				resumoVenda.gerarResumoDeVendas(caixaFechado.getDt_caixa(), caixaFechado.getDt_caixa(), porCaixa ? caixaFechado.getId_usuario() : null, porCaixa ? caixaFechado.getPeriodo() : null,
						SessaoController.parametroEmpresaLogado.getImprime_produtos_mais_vendidos(), SessaoController.parametroEmpresaLogado.getImprime_resumo_de_vendas(),
						SessaoController.parametroEmpresaLogado.getImprime_vendas_por_atendente(), SessaoController.parametroEmpresaLogado.getImprime_totalizador_formas(), SessaoController.parametroEmpresaLogado.getImprime_vendas_por_grupo(),
						SessaoController.parametroEmpresaLogado.getImprime_vendas_por_subgrupo(),
						SessaoController.parametroEmpresaLogado.getImprime_detalhamento_vales(), imprimir);
			} catch (Exception e) {
        e.printStackTrace();
			}
		}
		EmailService emailService = new EmailService();
		// The e-mail result text is shown to the user in the success message below.
		situacaoEmail = emailService.enviarEmailEncerramentoCaixa(caixaOLD);
		// Opens the backup window undecorated over this screen when the company parameter enables
		// a backup at closing.
		if (SessaoController.parametroEmpresaLogado.getFaz_backup_fechamento_caixa()) {
			Modulo.novaJanelaAnchorUNDecorated(this.getClass().getResource("/fxml/BackupFXML.fxml"),
				tblCartaoCredito.getScene().getWindow(), region, false);
		}
		Mensagem.mesagemInfo("Caixa fechado com sucesso!\n" + situacaoEmail,
				btnCancelar.getScene().getWindow());
		// Navigates home; the register is already persisted as closed by this point.
		Modulo.toHome2();

	}

	/**
	 * Posts the cash row's difference to the ledger register. A positive value (more counted than
	 * expected) becomes a credit 'Sobra' on the surplus account. Zero or negative becomes a debit
	 * 'Quebra' on the shortage account, with the amount negated so the stored value is positive.
	 * For example, a difference of -5.00 inserts a D item of 5.00.
	 */
	private void lancaDiferencaDeCaixa(Caixa livroCaixa, ConferenciaCaixa totalizadorDinheiro) {
		Caixa_item diferencaDeCaixa = null;
		Integer plano = null;
		if (totalizadorDinheiro.getValorDiferenca().doubleValue() > 0) {
			diferencaDeCaixa = new Caixa_item(livroCaixa.getId_caixa(),
					"Sobra de Caixa do dia " + Util.getData(caixaFechado.getDt_caixa()) + " do operador "
							+ usuarioLogado.getUsuario() + " no período " + caixaFechado.getPeriodo() + " ",
					totalizadorDinheiro.getValorDiferenca(), "C",
					caixaFechado.getDt_fechamento());

			plano = SessaoController.parametroEmpresaLogado.getId_plano_contas_sobra_caixa();

		} else {
			diferencaDeCaixa = new Caixa_item(livroCaixa.getId_caixa(),
					"Quebra de Caixa do dia " + Util.getData(caixaFechado.getDt_caixa())
							+ " do operador " + usuarioLogado.getUsuario() + " no período "
							+ caixaFechado.getPeriodo() + " ",
					totalizadorDinheiro.getValorDiferenca().negate(), "D", caixaFechado.getDt_fechamento());

			plano = SessaoController.parametroEmpresaLogado.getId_plano_contas_quebra_caixa();
		}

		// Uses dt_fechamento, which confirmarFechamento sets on caixaFechado before calling this
		// method.
		diferencaDeCaixa.setData(caixaFechado.getDt_fechamento());
		diferencaDeCaixa.setId_plano_contas(plano);

		diferencaDeCaixa.setForma_quitacao("Dinheiro");
		diferencaDeCaixa.setId_caixa(livroCaixa.getId_caixa());

		// The item returned by insert carries the generated id that the result entry links to.
		diferencaDeCaixa = SessaoController.defaultDao.caixaItemService.insert(diferencaDeCaixa);

		// A result entry is posted only when the company parameter supplies an account for this
		// case.
		if (plano != null)
			ResultadoDao.lancarResultado(diferencaDeCaixa.getId_plano_contas(),
					diferencaDeCaixa.getTipo_movimento(), diferencaDeCaixa.getValor(), null,
					diferencaDeCaixa.getId_caixa_item(), diferencaDeCaixa.getData());
	}

	/**
	 * Builds a fixed-width text receipt from the map values and the check rows, sends it to the
	 * default printer and cuts the paper. Each label's length plus the width passed to
	 * completaComEspacos comes to 42, the length of the separator lines. For example, '(+)
	 * Abertura de Caixa:' has 22 characters, plus 20 for padding.
	 */
	public static void imprimirCaixaTexto(Caixa caixaOLD, Map map, List<ConferenciaFechamentoCaixa> cgc) {
		StringBuilder sb = new StringBuilder();
		sb.append("==========================================").append("\n\n");
		sb.append(Util.completaComEspacos("FECHAMENTO DE CAIXA", 30, 'E')).append("\n");
		sb.append(Util.completaComEspacos("CAIXA " + caixaOLD.getTerminal(), 24, 'E')).append("\n\n");
		sb.append("==========================================").append("\n");

		String dtAbertura = OUtils.formataData(caixaOLD.getDt_caixa()) + " " + caixaOLD.getHora_abertura();
		String dtFechamento = OUtils.formataDataTime(new Date());
		// Every key read here must be in the map; a missing key throws a NullPointerException at
		// toString.
		String operador = map.get("operador").toString().toUpperCase();

		sb.append("Operador: ").append(operador).append(
				Util.completaComEspacos("Turno: " + map.get("turno").toString(), 24, 'E'))
				.append("\n");
		sb.append("Abertura: ")
				.append(Util.completaComEspacos(dtAbertura, 32, 'E'))
				.append("\n");
		sb.append("Fechamento: ").append(Util.completaComEspacos(dtFechamento, 30, 'E')).append("\n");
		sb.append("------------------------------------------").append("\n");

		sb.append("(+) Abertura de Caixa:").append(Util.completaComEspacos(
				OUtils.formatToMoney(new BigDecimal(map.get("troco").toString())), 20, 'E'))
				.append("\n");
		// The sold amount, notinhas, customer credit, troco put back, payments and vales are
		// printed only when positive. Opening troco, suprimentos, sangrias and the total are
		// printed unconditionally.
		if (new BigDecimal(map.get("totalVendido").toString()).doubleValue() > 0.0) {
			sb.append("(+) Total Vendido:").append(Util.completaComEspacos(
					OUtils.formatToMoney(new BigDecimal(map.get("totalVendido").toString())), 24, 'E'))
					.append("\n");
		}
		if (new BigDecimal(map.get("notinhas").toString()).doubleValue() > 0.0) {
			sb.append("(+) Notinhas Recebidas:").append(Util.completaComEspacos(
					OUtils.formatToMoney(new BigDecimal(map.get("notinhas").toString())), 19, 'E'))
					.append("\n");
		}
		if (new BigDecimal(map.get("creditoClientes").toString()).doubleValue() > 0.0) {
			sb.append("(+) Credito de Clientes:").append(
					Util.completaComEspacos(
							OUtils.formatToMoney(new BigDecimal(map.get("creditoClientes").toString())), 18, 'E'))
					.append("\n");
		}
		if (new BigDecimal(map.get("reposicaoTroco").toString()).doubleValue() > 0.0) {
			sb.append("(+) Reposicao de Troco:").append(
					Util.completaComEspacos(
							OUtils.formatToMoney(new BigDecimal(map.get("reposicaoTroco").toString())), 19, 'E'))
					.append("\n");
		}

		sb.append("(+) Suprimentos:").append(Util.completaComEspacos(
				OUtils.formatToMoney(new BigDecimal(map.get("suprimento").toString())), 26, 'E'))
				.append("\n");
		sb.append("(-) Sangrias:").append(Util.completaComEspacos(
				OUtils.formatToMoney(new BigDecimal(map.get("sangria").toString())), 29, 'E'))
				.append("\n");
		if (new BigDecimal(map.get("pagamentos").toString()).doubleValue() > 0.0) {
			sb.append("(-) Pagamentos:").append(Util.completaComEspacos(
					OUtils.formatToMoney(new BigDecimal(map.get("pagamentos").toString())), 27, 'E'))
					.append("\n");
		}
		if (new BigDecimal(map.get("adiantamentos").toString()).doubleValue() > 0.0) {
			sb.append("(-) Vales:").append(Util.completaComEspacos(
					OUtils.formatToMoney(new BigDecimal(map.get("adiantamentos").toString())), 32, 'E'))
					.append("\n");
		}
		sb.append("------------------------------------------").append("\n");
		sb.append("TOTAL DO CAIXA:").append(Util.completaComEspacos(
				OUtils.formatToMoney(new BigDecimal(map.get("saldo_final").toString())), 27, 'E'))
				.append("\n");
		sb.append("==========================================").append("\n");
		sb.append(Util.completaComEspacos("TOTALIZADORES DO CAIXA", 32, 'E')).append("\n");
		sb.append("==========================================").append("\n");
		// The header matches the row widths: 10 for the form, then 11, 11 and 10 for calculated,
		// informed and difference, 42 in all.
		sb.append(" FORMA      CALCULADO INFORMADO DIFERENCA").append("\n");
		sb.append("------------------------------------------").append("\n");

		// Forms have their accents removed so the text printer receives plain characters.
		for (ConferenciaFechamentoCaixa c : cgc) {
			sb.append(Util.completaComEspacos(Util.retiraAcentos(c.getForma()), 10, 'D'));
			sb.append(Util.completaComEspacos(OUtils.formataParaMoeda(c.getValorCalculado()), 11, 'E'));
			sb.append(Util.completaComEspacos(OUtils.formataParaMoeda(c.getValorInformado()), 11, 'E'));
			sb.append(Util.completaComEspacos(OUtils.formataParaMoeda(c.getValorDiferenca()), 10, 'E'));
			sb.append("\n");
		}

		sb.append("==========================================").append("\n");
		// The totals row sums each column over the parsed rows in cgc, with an empty cgc giving
		// zeros.
		sb.append(Util.completaComEspacos("TOTAIS", 10, 'D'));
		sb.append(Util.completaComEspacos(OUtils
				.formataParaMoeda(cgc.stream().map(m -> m.getValorCalculado()).reduce(BigDecimal.ZERO, BigDecimal::add)),
				11, 'E'));
		sb.append(Util.completaComEspacos(OUtils
				.formataParaMoeda(cgc.stream().map(m -> m.getValorInformado()).reduce(BigDecimal.ZERO, BigDecimal::add)),
				11, 'E'));
		sb.append(Util.completaComEspacos(OUtils.formataParaMoeda(
				cgc.stream().map(m -> m.getValorDiferenca()).reduce(BigDecimal.ZERO, BigDecimal::add)), 10, 'E'));
		sb.append("\n");

		// The card section appears only if credit or debit is positive, and each line within it
		// only when its own total is positive.
		if (new BigDecimal(map.get("totalCredito").toString()).doubleValue() > 0.00
				|| new BigDecimal(map.get("totalDebito").toString()).doubleValue() > 0.00) {

			sb.append("==========================================").append("\n\n\n");
			sb.append(" DETALHAMENTO DE CARTÕES").append("\n");
			sb.append("------------------------------------------").append("\n");
			if (new BigDecimal(map.get("totalCredito").toString()).doubleValue() > 0.00) {
				sb.append(" Total de Crédito: ")
						.append(Util.completaComEspacos(OUtils.formatToMoney(
								new BigDecimal(map.get("totalCredito").toString())), 23, 'E'))
						.append("\n");
			}
			if (new BigDecimal(map.get("totalDebito").toString()).doubleValue() > 0.00) {
				sb.append(" Total de Débito: ")
						.append(Util.completaComEspacos(OUtils.formatToMoney(
								new BigDecimal(map.get("totalDebito").toString())), 24, 'E'))
						.append("\n");
			}

		}

		// The cancellations and reversals section follows the same rule as the card section.
		if (new BigDecimal(map.get("cancelamento").toString()).doubleValue() > 0.00
				|| new BigDecimal(map.get("estornos").toString()).doubleValue() > 0.00) {
			sb.append("==========================================").append("\n\n\n");
			sb.append(" OUTRAS MOVIMENTACOES").append("\n");
			sb.append("------------------------------------------").append("\n");
			if (new BigDecimal(map.get("cancelamento").toString()).doubleValue() > 0.00) {
				sb.append(" Cancelamentos:")
						.append(Util.completaComEspacos(
								OUtils.formatToMoney(new BigDecimal(map.get("cancelamento").toString())), 27, 'E'))
						.append("\n");
			}
			if (new BigDecimal(map.get("estornos").toString()).doubleValue() > 0.00) {
				sb.append(" Estornos:")
						.append(Util.completaComEspacos(
								OUtils.formatToMoney(new BigDecimal(map.get("estornos").toString())), 32, 'E'))
						.append("\n");
			}

		}

		// The blank lines feed the paper past the print head before the cut.
		RelatorioUtil.printDestination(sb.toString() + "\n\n\n\n\n\n\n\n\n\n",
				SessaoController.impressoraPadrao.getImpressora());
		RelatorioUtil.cortarPapel(SessaoController.impressoraPadrao.getImpressora());
	}

	/**
	 * Sends the register totals produced by EmailUtil to the recipient list stored as JSON in the
	 * company parameters. It returns true only after sendMail returns. A null or malformed JSON,
	 * or a send exception, is logged and gives false.
	 */
	public static boolean enviarEmail(Caixa caixa) {
		// disparar email
		EmailUtil eu = new EmailUtil(SessaoController.empresaLogada.getHost_email(),
				SessaoController.empresaLogada.getHost_port(), SessaoController.empresaLogada.getEmail_nfe(),
				SessaoController.empresaLogada.getSenha_email());
		String conteudo = eu.totalizaCaixa(caixa);
		List<EmailPojo> emails = new ArrayList<>();
		if (SessaoController.parametroEmpresaLogado.getJson_email_remetente() != null) {
			try {
				// The TypeToken keeps the generic element type so Gson builds EmailPojo objects
				// instead of maps.
				Type tipoLista = new TypeToken<ArrayList<EmailPojo>>() {
				}.getType();
				emails = new ArrayList<>();
				emails = OUtils.gson.<List<EmailPojo>>fromJson(
						SessaoController.parametroEmpresaLogado.getJson_email_remetente(), tipoLista);
				try {
					eu.sendMail(emails,
							"FECHAMENTO DO CAIXA DO DIA " + OUtils.formataData(caixa.getDt_caixa()), conteudo);
					return true;
				} catch (Exception e) {
          LogUtils.error(e);
				}
			} catch (JsonSyntaxException e) {
				LogUtils.error(e);
				emails = new ArrayList<>();
				LogUtils.info("Email recebedores não estão configurados!");
			}
		} else {
			LogUtils.info("Email recebedores não estão configurados!");
		}
		return false;
	}

	/**
	 * Parses a receivable from JSON and inserts it, returning the stored record. Null or empty
	 * JSON, which Gson turns into null, gives null. A syntax error is logged with the raw text and
	 * also gives null.
	 */
	private Contas_receber salvaContasReceberByJson(String coluna) {
		try {
			Contas_receber cr = OUtils.gson.fromJson(coluna, Contas_receber.class);
			if (cr == null)
				return null;
			return SessaoController.defaultDao.contasReceberService.insert(cr);
		} catch (JsonSyntaxException e) {
			LogUtils.error("Possivelmente o JSON está mal formado!\n" + coluna);
			return null;
		}

	}

	/**
	 * Links the parsed result to the receivable and inserts it. Insert failures are only logged,
	 * while parse failures, including a null result, also show a warning.
	 */
	private void salvaResultadoByJson(String despesa, Contas_receber cr) {
		try {
			Resultado res = OUtils.gson.fromJson(despesa, Resultado.class);
			res.setId_contas_receber(cr.getId_contas_receber());
			try {
				SessaoController.defaultDao.resultadoService.insert(res);
			} catch (Exception e) {
				LogUtils.error(e);
			}
		} catch (Exception e) {
			SessaoController.windowsMensagens.warn("Erro", "Erro ao salvar o resultado!");
			LogUtils.error(e);
		}

	}

	/**
	 * Inserts an advance from JSON tied to the given receipt and returns its generated id, or null
	 * after a warning if any step fails.
	 */
	private Integer salvaAdiantamentoByJson(String coluna, Integer pedido_rec) {
		try {
			Adiantamento cr = OUtils.gson.fromJson(coluna, Adiantamento.class);
			cr.setId_pedido_recebimento(pedido_rec);
			Adiantamento id = SessaoController.defaultDao.adiantamentoService.insert(cr);
			return id.getId_adiantamento();
		} catch (Exception e) {
			SessaoController.windowsMensagens.warn("Erro", "Erro ao salvar a conta a receber!");
			LogUtils.error(e);
			return null;
		}

	}

	/**
	 * Inserts the cheque described by the receipt's JSON and a history entry with the customer and
	 * expected date. It then stores the new cheque id back on the receipt.
	 */
	private void salvaChequeByJson(Pedido_recebimento pr) {
		try {
			Cheque cr = OUtils.gson.fromJson(pr.getCheque_json(), Cheque.class);
			Cheque or = SessaoController.defaultDao.chequeService.insert(cr);
			SessaoController.defaultDao.historicoChequeService
					.insert(new Historico_cheque(or.getId_cheque(), or.getDt_recebimento(),
							"Cheque recbido pelo usuário " + SessaoController.usuarioCorrente.getNome() + " do cliente "
									+ or.getNome_cliente() + " previsto para o dia "
									+ OUtils.formataData(or.getDt_previsao())));
			pr.setId_cheque(or.getId_cheque());
			SessaoController.defaultDao.pedidoRecebimentoService.merge(pr);
		} catch (Exception e) {
			SessaoController.windowsMensagens.warn("Erro", "Erro ao salvar a conta a receber!");
			LogUtils.error(e);
		}
	}

	/**
	 * Walks every non-reversed, non-Estorno item of the closing register and looks up its payment
	 * form. By the form's code, it either adds to the cash total or creates the deferred financial
	 * records. Failures inside the try blocks are logged per item and the loop continues.
	 */
	private void geraFinanceiroByFormaQuitacao() {
		String sql = "Select *         from caixa_item ci             where ci.estornado != 1 and ci.tipo != 'Estorno' and               ci.id_caixa = "
				+ caixaFechado.getId_caixa();
		// Reset before the loop, so the value reflects only this run.
		totalDinheiro = new BigDecimal(BigInteger.ZERO);
		List<Caixa_item> listaCI = SessaoController.defaultDao.caixaItemService.customSelect(sql, new Caixa_item());
		listaCI.stream().forEach(ci -> {
			// One form lookup per item. An exception outside the inner try blocks ends the loop
			// and propagates to confirmarFechamento.
			Forma_quitacao fq = SessaoController.defaultDao.formasQuitacaoService.getByID(ci.getId_forma_quitacao(),
					new Forma_quitacao());
			switch (fq.getForma()) {
			// Codes D and CH change totalDinheiro: credits add and debits subtract. For example, C
			// 200.00 and D 50.00 leave 150.00. A debit of tipo Adiantamento also creates an
			// advance record through lancaAdiantamento.
			case "D":
			case "CH":

				if (ci.getTipo_movimento().equals("C")) {
					totalDinheiro = totalDinheiro.add(ci.getValor());
				} else {
					totalDinheiro = totalDinheiro.subtract(ci.getValor());
					if (ci.getTipo().equalsIgnoreCase("Adiantamento")) {
						lancaAdiantamento(ci);
					}
				}
				break;

			case "N": // tratar notinha aqui

				// For code N, the receivable is created from the receipt's stored JSON only when
				// the company does not post receivables directly.
				if (ci.getId_pedido_recebimento() != null) {
					if (!SessaoController.parametroEmpresaLogado.getContas_a_receber_direto()) {
						Pedido_recebimento pr = SessaoController.defaultDao.pedidoRecebimentoService
								.getByID(ci.getId_pedido_recebimento(), new Pedido_recebimento());
						try {
							salvaContasReceberByJson(pr.getContas_receber_json());
						} catch (Exception e) {
							LogUtils.error("O Sistema não conseguiu gerar o financeiro do pedido recebimento "
									+ ci.getId_pedido_recebimento());
						}

					}
				}

				break;
			// Code V creates an advance from the linked receipt's JSON and then merges the item.
			case "V":
				try {
					salvaAdiantamentoByJson(SessaoController.defaultDao.pedidoRecebimentoService
							.getByID(ci.getId_pedido_recebimento(), new Pedido_recebimento()).getAdiantamento_json(),
							ci.getId_pedido_recebimento());
					SessaoController.defaultDao.caixaItemService.merge(ci);
				} catch (Exception e) {
					LogUtils.error("O Sistema não conseguiu gerar o financeiro do pedido recebimento "
							+ ci.getId_pedido_recebimento());
				}
				break;

			// For card codes CC and CD, a receipt with receivable JSON but no stored fee first
			// gets a fee result computed and saved on it as JSON. The receivable and its fee
			// result are then inserted.
			case "CC":
			case "CD":
				if (ci.getId_pedido_recebimento() != null) {
					try {

						Pedido_recebimento pr = SessaoController.defaultDao.pedidoRecebimentoService
								.getByID(ci.getId_pedido_recebimento(), new Pedido_recebimento());
						if (pr != null) {
							if (pr.getContas_receber_json() != null && !pr.getContas_receber_json().isEmpty()) {
								if (pr.getDespesa() == null || pr.getDespesa().trim().isEmpty()) {
									Resultado res = new Resultado();
									Administradora_tipo et = SessaoController.defaultDao.administradoraTipoService
											.getByID(pr.getId_administradora_tipo(), new Administradora_tipo());

									// Debit administrator types use the debit-fee account, and any
									// other type uses the credit-discount account.
									if (et.getTipo().equals("D")) {
										res.setId_plano_contas(SessaoController.parametroEmpresaLogado
												.getId_plano_contas_taxa_debito());
									} else {
										res.setId_plano_contas(SessaoController.parametroEmpresaLogado
												.getId_plano_contas_desagio_credito());
									}

									// Fee = taxa × amount received / 100, rounded half-up to 2
									// places. For example, taxa 2.50 on 180.00 gives 4.50.
									res.setValor((et.getTaxa().multiply(pr.getValor_recebido()))
											.divide((new BigDecimal(100)), 2, RoundingMode.HALF_UP));
									res.setTipo("D");

									res.setData(pr.getDt_recebimento());
									res.setData_competencia(pr.getDt_recebimento());
									pr.setDespesa(OUtils.gson.toJson(res));
									SessaoController.defaultDao.pedidoRecebimentoService.merge(pr);
								}
								// The fee result is inserted only if the receivable was stored,
								// and it is linked to that receivable's id.
								Contas_receber cr = salvaContasReceberByJson(pr.getContas_receber_json());
								if (cr != null) {
									salvaResultadoByJson(pr.getDespesa(), cr);
								}
							}

						}
					} catch (Exception e) {
						LogUtils.error("O Sistema não conseguiu gerar o financeiro do pedido recebimento "
								+ ci.getId_pedido_recebimento());
					}
				}

				break;

			default:
				break;
			}
			// Cheque items, already counted as cash above, also get their cheque record created
			// here.
			if (fq.getForma().equals("CH")) {
				if (ci.getId_pedido_recebimento() != null) {
					try {
						Pedido_recebimento pr = SessaoController.defaultDao.pedidoRecebimentoService
								.getByID(ci.getId_pedido_recebimento(), new Pedido_recebimento());
						salvaChequeByJson(pr);
					} catch (Exception e) {
						LogUtils.error("O Sistema não conseguiu gerar o financeiro do pedido recebimento "
								+ ci.getId_pedido_recebimento());
					}

				}
			}
		});

	}

	/**
	 * Builds one Fechamento_caixa per check row and inserts them. An empty field is treated as R$
	 * 0,00, with the whole expected value as the difference. A failed insert or exception is
	 * logged and shown, but confirmarFechamento carries on.
	 */
	private void salvaDadosFechamento(Caixa caixaFechado) {
		try {
			Set<Fechamento_caixa> fechamentos = new HashSet<>();
			for (ConferenciaCaixa tb : tblConferencia.getItems()) {
				// The row's TextField is replaced in place, so the row objects that are later
				// printed also show R$ 0,00.
				if (tb.getValorConferido().getText().isEmpty() || tb.getValorConferido().getText() == null) {
					tb.setValorConferido(new TextField("R$ 0,00"));
					tb.setValorDiferenca(OUtils.moneyToBigDecimal(tb.getValorCaixa()));
				}
				Fechamento_caixa fe = new Fechamento_caixa(caixaFechado.getId_caixa(), tb.getId_forma(),
						tb.getForma(), OUtils.moneyToBigDecimal(tb.getValorCaixa()),
						(OUtils.moneyToBigDecimal(tb.getValorConferido().getText()) == null) ? BigDecimal.ZERO
								: OUtils.moneyToBigDecimal(tb.getValorConferido().getText()),
						tb.getValorDiferenca());
				fechamentos.add(fe);
			}
			boolean gravados = true;
			for (Fechamento_caixa fechamento : fechamentos) {
				// &= keeps gravados false once any insert returns null, while still attempting
				// every remaining insert.
				gravados &= SessaoController.defaultDao.fechamentoCaixaService.insert(fechamento) != null;
			}
			if (!gravados) {
				throw new IllegalStateException("Fechamento de caixa não gravado");
			}
		} catch (Exception e) {
			LogUtils.error(e);
			Mensagem.mensagemErro("Erro ao salvar os dados do fechamento de caixa!");
		}
	}

	/**
	 * Administrator override. It hashes the typed password with CriptoUtils and enables Confirm
	 * when the hash is in the session's administrator list. A later change to the difference label
	 * can disable the button again through the tolerance listener.
	 */
	@FXML
	private void liberarFechamento(ActionEvent event) {
		String get = Mensagem.mensagemPassword("Digite a senha de administrador!");

		if (SessaoController.senhasAdministradores.indexOf(CriptoUtils.criptografaSenha(get)) >= 0) {
			btnConfirmar.setDisable(false);
		} else {
			Mensagem.mesagemAlerta("Senha informada não confere!", iptFiltro.getScene().getWindow());
		}
	}

	/**
	 * Loads the Recebido receipts that have a brand, an operator and a debit administrator type
	 * and appear among the current register's items. It then builds a two-level tree: one row per
	 * operator with its total, and under it one row per brand with its total.
	 */
	private void montarTreeTableDebito() {
		recebimentosCartaoDebito = new ArrayList<>();
		String sqlDebito = "select * from pedido_recebimento pr where pr.id_bandeira is not null and "
				+ " pr.id_administradora is not null and pr.id_administradora_tipo is not null and pr.id_administradora_tipo = "
				+ "(select ate.id_administradora_tipo from administradora_tipo ate where ate.tipo = 'D' and ate.id_administradora_tipo = pr.id_administradora_tipo)"
				+ "and pr.id_pedido_recebimento in (select c.id_pedido_recebimento from caixa_item c where c.id_caixa = "
				+ usuarioLogado.getCaixa_corrente() + ") and pr.status = 'Recebido'";

		recebimentosCartaoDebito = SessaoController.defaultDao.pedidoRecebimentoService.customSelect(sqlDebito,
				new Pedido_recebimento());
		// Grouping by operator id; the operator's name comes from one lookup per group.
		Collection<List<Pedido_recebimento>> recebimentosPorAdministradora = recebimentosCartaoDebito.stream()
				.collect(Collectors.groupingBy(Pedido_recebimento::getId_administradora)).values();
		List<Operadora> operadoras = new ArrayList<>();
		for (List<Pedido_recebimento> list : recebimentosPorAdministradora) {
			Administradora admin = SessaoController.defaultDao.administradoraService.getByID(list.get(0).getId_administradora(), new Administradora());
			Operadora op = new Operadora(admin.getNome(), list.stream().map(m -> m.getValor_recebido()).reduce(BigDecimal.ZERO, BigDecimal::add));
			List<OperadoraBandeira> bandeiras = new ArrayList<OperadoraBandeira>();
			// Brands are regrouped from the full list filtered to this operator. For example,
			// operator totals of 80 and 20 split across two brands give one child row per brand.
			Collection<List<Pedido_recebimento>> recebimentosPorBandeira = recebimentosCartaoDebito.stream()
					.filter(p -> p.getId_administradora().equals(admin.getId_administradora())).collect(Collectors.groupingBy(Pedido_recebimento::getId_bandeira)).values();
			for (List<Pedido_recebimento> list1 : recebimentosPorBandeira) {
				// One query per brand fetches its name from the bandeira table.
				String band = SessaoController.defaultDao.bairroService.CustomQueryString("select nome from bandeira where id_bandeira = " + list1.get(0).getId_bandeira());
				bandeiras.add(new OperadoraBandeira(band, list1.stream().map(m2 -> m2.getValor_recebido()).reduce(BigDecimal.ZERO, BigDecimal::add)));
			}
			op.setBandeiras(bandeiras);
			operadoras.add(op);
		}

		// The root is hidden below, so operators show as the top rows.
		TreeItem<Operadora> root = new TreeItem<>();
		root.getChildren().clear();
		for (Operadora operadora : operadoras) {
			TreeItem<Operadora> menu = new TreeItem<>(operadora);
			for (OperadoraBandeira b : menu.getValue().getBandeiras()) {
				// Brand rows reuse Operadora so that both levels fit the same column types.
				TreeItem<Operadora> item = new TreeItem<>(new Operadora(b.getBandeira(), b.getTotal()));
				menu.getChildren().add(item);
			}
			root.getChildren().add(menu);
		}

		colAdministradoraDebito.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getValue().getOperadora()));
		// Totals are shown through BigDecimal.toString, not the currency format used elsewhere.
		colTotalDebito.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getValue().getTotal().toString()));

		tblCartaoDebito.setRoot(root);
		tblCartaoDebito.setShowRoot(false);
	}

	/**
	 * Same as montarTreeTableDebito with administrator type 'C'; it fills
	 * recebimentosCartaoCredito.
	 */
	private void montarTreeTableCredito() {
		recebimentosCartaoCredito = new ArrayList<>();
		String sqlCredito = "select * from pedido_recebimento pr where pr.id_bandeira is not null and "
				+ " pr.id_administradora is not null and pr.id_administradora_tipo is not null and pr.id_administradora_tipo = "
				+ "(select ate.id_administradora_tipo from administradora_tipo ate where ate.tipo = 'C' and ate.id_administradora_tipo = pr.id_administradora_tipo)"
				+ "and pr.id_pedido_recebimento in (select c.id_pedido_recebimento from caixa_item c where c.id_caixa = "
				+ usuarioLogado.getCaixa_corrente() + ") and pr.status = 'Recebido'";

		recebimentosCartaoCredito = SessaoController.defaultDao.pedidoRecebimentoService.customSelect(sqlCredito,
				new Pedido_recebimento());
		Collection<List<Pedido_recebimento>> recebimentosPorAdministradora = recebimentosCartaoCredito.stream()
				.collect(Collectors.groupingBy(Pedido_recebimento::getId_administradora)).values();
		List<Operadora> operadoras = new ArrayList<>();
		for (List<Pedido_recebimento> list : recebimentosPorAdministradora) {
			Administradora admin = SessaoController.defaultDao.administradoraService.getByID(list.get(0).getId_administradora(), new Administradora());
			Operadora op = new Operadora(admin.getNome(), list.stream().map(m -> m.getValor_recebido()).reduce(BigDecimal.ZERO, BigDecimal::add));
			List<OperadoraBandeira> bandeiras = new ArrayList<OperadoraBandeira>();
			Collection<List<Pedido_recebimento>> recebimentosPorBandeira = recebimentosCartaoCredito.stream()
					.filter(p -> p.getId_administradora().equals(admin.getId_administradora())).collect(Collectors.groupingBy(Pedido_recebimento::getId_bandeira)).values();
			for (List<Pedido_recebimento> list1 : recebimentosPorBandeira) {
				String band = SessaoController.defaultDao.bairroService.CustomQueryString("select nome from bandeira where id_bandeira = " + list1.get(0).getId_bandeira());
				bandeiras.add(new OperadoraBandeira(band, list1.stream().map(m2 -> m2.getValor_recebido()).reduce(BigDecimal.ZERO, BigDecimal::add)));
			}
			op.setBandeiras(bandeiras);
			operadoras.add(op);
		}

		TreeItem<Operadora> root = new TreeItem<>();
		root.getChildren().clear();
		for (Operadora operadora : operadoras) {
			TreeItem<Operadora> menu = new TreeItem<>(operadora);
			for (OperadoraBandeira b : menu.getValue().getBandeiras()) {
				TreeItem<Operadora> item = new TreeItem<>(new Operadora(b.getBandeira(), b.getTotal()));
				menu.getChildren().add(item);
			}
			root.getChildren().add(menu);
		}

		colAdministradoraCredito.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getValue().getOperadora()));
		colTotalCredito.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getValue().getTotal().toString()));

		tblCartaoCredito.setRoot(root);
		tblCartaoCredito.setShowRoot(false);
	}

	/**
	 * Builds two summary rows summing valor_recebido of the lists filled by the tree builders.
	 * Calling it before them throws, because those lists are still null.
	 */
	private void montarTableTotaisCartoes() {
		totaisCartoes = FXCollections.observableArrayList();
		totaisCartoes.add(new Operadora("Débito", recebimentosCartaoDebito.stream().map(m -> m.getValor_recebido()).reduce(BigDecimal.ZERO, BigDecimal::add)));
		totaisCartoes.add(new Operadora("Crédito", recebimentosCartaoCredito.stream().map(m -> m.getValor_recebido()).reduce(BigDecimal.ZERO, BigDecimal::add)));

		colTotaisCartaoTipo.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOperadora()));
		colTotaisCartaoTotal.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getTotal().toString()));
		tblTotais.setItems(totaisCartoes);
	}

	/**
	 * For a debit of tipo Adiantamento that carries recebimento JSON, parses the collaborator and
	 * on-account data and inserts an advance with origin C and tipo P. The advance takes the
	 * item's date, value and history, and its id is then stored on the item. Without JSON nothing
	 * happens, and failures are logged.
	 */
	private void lancaAdiantamento(Caixa_item ci) {
		if (ci.getRecebimento_json() != null) {
			try {
				CaixaPagamentoAdiantamento cpa = OUtils.gson.fromJson(ci.getRecebimento_json(), CaixaPagamentoAdiantamento.class);
				Adiantamento ad = new Adiantamento();
				ad.setId_colaborador(cpa.getIdColaborador());
				ad.setBaixado(Boolean.FALSE);
				ad.setPor_conta(cpa.getPorConta());
				ad.setOrigem("C");
				ad.setData(ci.getData());
				ad.setValor(ci.getValor());
				ad.setObservacao(ci.getHistorico());
				ad.setTipo("P");
				ad.setId_pedido_recebimento(ci.getId_pedido_recebimento());
				ad.setId_empresa(SessaoController.empresaLogada.getId_empresa());
				ad.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
				Adiantamento add2 = SessaoController.defaultDao.adiantamentoService.insert(ad);
				ci.setId_adiantamento(add2.getId_adiantamento());
				SessaoController.defaultDao.caixaItemService.merge(ci);
			} catch (Exception e) {
				LogUtils.error("O Sistema não conseguiu gerar o financeiro do pedido recebimento "
						+ ci.getId_pedido_recebimento());
			}
		}
	}

	/**
	 * Returns false if any row's counted field is empty, and true for an empty table.
	 */
	private boolean validarInputsValores() {
		saida = true;
		tblConferencia.getItems().forEach(p -> {
			if (p.getValorConferido().getText().isEmpty()) {
				saida = false;
			}
		});
		return saida;
	}

}
