/*
 * Lets the user merge other open table accounts into the session's current table. The observable
 * list mesas starts with the current table and feeds the selection table, the confirm button's
 * enabled state, the id list that keeps chosen tables out of the SQL, and the running total label.
 * carregarMesas redraws a five-column grid of buttons for the remaining open or receiving tables;
 * clicking a button or typing a table number adds that account. confirmar then marks every other
 * selected order as grouped with zeroed amounts, moves all collected items onto the current order,
 * recomputes people, couvert and total, saves, closes the window and refreshes whichever parent
 * controller is set.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.PedidoStatus;
import com.obdanix.service.PedidoService;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Paint;
import javafx.scene.text.TextAlignment;

public class AgruparContasController implements Initializable {

	public List<Mesa> pedidosATransferir;
	/**
	 * One grid reused by every carregarMesas call; it is cleared and refilled each time and placed
	 * inside quadroMesas.
	 */
	GridPane panel = new GridPane();
	/**
	 * Static references set from outside; when present they receive the post-confirmation refresh,
	 * and homeController's region is also shown or hidden around this window.
	 */
	public static FechamentoContaController fechamentoContaController;
	public static HomeController homeController;
	/**
	 * Selected accounts, the current table always first; any add or remove here shows up in the
	 * table view and changes the confirm button binding.
	 */
	public ObservableList<Mesa> mesas = FXCollections.observableArrayList();
	@FXML
	private Label lblPedidoCorrente;
	
	private GridPane gridPedidosAdicionados;
	@FXML
    private Label lblTotalAgrupoar;
	@FXML
	private TableView<Mesa> tblContasSelecionadas;
	@FXML
	private TableColumn<Mesa, String> colConta;
	@FXML
	private TableColumn<Mesa, String> colTotal;
	@FXML
	private TableColumn<Mesa, Button> colSelecao;
    @FXML
    private ScrollPane quadroMesas;
    /**
     * Candidate accounts for the button grid, replaced on every reload.
     */
    List<Mesa> contasAbertas;
    @FXML
    private TextField iptFiltro;
    @FXML
    private Button btnConfirmar;
    /**
     * Quick-entry field for a table number, read by selecionaConta.
     */
    @FXML
    private TextField btnRapida;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// init seeds mesas with the current table before the binding below exists, so the confirm
		// button starts enabled and only disables if mesas becomes empty.
		init();
		MaskFieldUtil.numericField09(iptFiltro);

		Platform.runLater(() -> {
			colConta.getStyleClass().add("colunm-center");
		});
		
		btnConfirmar.disableProperty().bind(Bindings.size(mesas).lessThan(1));
		
	}

	/**
	 * Order matters: the current table goes into mesas before any query, the table columns are
	 * wired, then the candidate list is queried, the filter listener installed and the grid drawn.
	 */
	public void init() {
		if (homeController != null) {
			homeController.region.setVisible(true);
		}
		// Having the current table in mesas first keeps getContasSelecionadas non-empty, so the
		// not in (...) clause excludes it from the candidates.
		mesas.add(SessaoController.mesaCorrente);
		lblPedidoCorrente.setText(SessaoController.mesaCorrente.getNumero_mesa().toString());
		
		pedidosATransferir = new ArrayList<>();
		

		carregarTabela();
		
		// Loaded here, but carregarMesas reloads contasAbertas with its own query before drawing.
		contasAbertas = SessaoController.defaultDao.mesaService.customSelect("select * from mesa  where situacao = 'Aberta' and id_empresa = "+SessaoController.empresaLogada.getId_empresa()+" and id_mesa not in ("+getContasSelecionadas()+") ", new Mesa());
		
		// Every edit of the filter reloads the candidates and redraws; carregarMesas itself
		// re-queries and filters by the field text, so the grid shows its result.
		iptFiltro.textProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
			
			if (newValue != null && !((String)newValue).isEmpty()) {
				contasAbertas = filtrarPorNumero(SessaoController.defaultDao.mesaService.customSelect("select * from mesa  where situacao = 'Aberta' and id_empresa = "+SessaoController.empresaLogada.getId_empresa()+" and id_mesa not in ("+getContasSelecionadas()+") ", new Mesa()), iptFiltro.getText());
				carregarMesas();
			}else{
				contasAbertas = SessaoController.defaultDao.mesaService.customSelect("select * from mesa  where situacao = 'Aberta' and id_empresa = "+SessaoController.empresaLogada.getId_empresa()+" and id_mesa not in ("+getContasSelecionadas()+") ", new Mesa());
				carregarMesas();
			}
			
		});
		
		carregarMesas();
	}

	/**
	 * Queries tables in 'Aberta' or 'Recebendo' for the logged company, minus those already
	 * chosen, filters by the typed prefix, draws one button per table and refreshes the total.
	 */
	public void carregarMesas() {
		
		if(iptFiltro.getText().isEmpty() || iptFiltro.getText() == null){
			// With an empty filter the prefix is "", which keeps every table whose number is not
			// null.
			contasAbertas = filtrarPorNumero(SessaoController.defaultDao.mesaService.customSelect("select * from mesa  where situacao in ('Aberta','Recebendo') and id_empresa = "+SessaoController.empresaLogada.getId_empresa()+" and id_mesa not in ("+getContasSelecionadas()+") ", new Mesa()), iptFiltro.getText());
		}else{
			contasAbertas = filtrarPorNumero(SessaoController.defaultDao.mesaService.customSelect("select * from mesa  where situacao in ('Aberta','Recebendo') and id_empresa = "+SessaoController.empresaLogada.getId_empresa()+" and id_mesa not in ("+getContasSelecionadas()+") ", new Mesa()), iptFiltro.getText());
		}
		/* montar os botoes para escolher o pedido a unificar */

		int numColunas = 5;
		int colCorrente = 0;
		int rowCorrente = 0;
		// Clearing drops buttons from the previous draw, including tables that have since been
		// selected.
		panel.getChildren().clear();
		StringBuilder descricao;
		panel.setVgap(2);
		panel.setHgap(2);

		GridPane.setHgrow(quadroMesas, Priority.ALWAYS);
		GridPane.setConstraints(quadroMesas, 0, 0);
		GridPane.setVgrow(quadroMesas, Priority.ALWAYS);
		for (Mesa p : contasAbertas) {
			descricao = new StringBuilder();
			descricao.append(p.getNumero_mesa());
			// Button text is the table number, a line break, then the formatted total.
			descricao.append("\n").append(OUtils.formataParaMoeda(p.getValor_total()));
			
			JFXButton button = new JFXButton(descricao.toString());
			button.setStyle("-fx-font-weight: bold; -fx-font-size:14px;");
			button.wrapTextProperty().setValue(true);
			button.setTextFill(Paint.valueOf("fff"));

			button.setWrapText(true);
			button.setFocusTraversable(false);

			// Each button takes a fifth of the scroll pane's preferred width minus 3 for the 2px
			// gaps; e.g. a width of 800 gives 157 by 70.
			button.setPrefSize(quadroMesas.getPrefWidth() / 5 - 3, 70);

			button.setStyle("-fx-background-color: #00B5FA");
			button.setTextAlignment(TextAlignment.CENTER);
			button.setAlignment(Pos.BOTTOM_CENTER);

			
			// For tables without comandas, any 'Recebido' receipt on the current order disables
			// the button and colours it red, so such accounts cannot be added from the grid.
			if (p.getComandas() == null) {
				List<Pedido_recebimento> prs = SessaoController.defaultDao.pedidoRecebimentoService.customSelect("select * from pedido_recebimento "
						+ "where status = 'Recebido' and id_pedido = "+p.getPedido_corrente() ,new Pedido_recebimento());
			
				if (prs.size() > 0) {
					button.setDisable(true);
					button.setStyle("-fx-background-color:  #F44336");
				}
			}

			// Adding the table and redrawing removes its button, because the next query excludes
			// its id.
			button.setOnAction(event -> {
				mesas.add(p);
				
				carregarMesas();
				tblContasSelecionadas.refresh();

				// Sum of all selected totals, the current table included; e.g. 10.00 and 25.50
				// show as the formatted 35.50.
				lblTotalAgrupoar.setText(OUtils.formataParaMoeda(mesas.stream().map(po -> po.getValor_total()).reduce(BigDecimal.ZERO, (a, b) -> a.add(b))));

			});

			this.panel.add(button, colCorrente, rowCorrente);
			colCorrente++;

			// After five buttons the position wraps to the next row; 7 tables fill row 0 columns
			// 0–4 and row 1 columns 0–1.
			if (colCorrente >= numColunas) {
				colCorrente = 0;
				rowCorrente++;
			}

			descricao = null;
		}

		// Only adjusts column and row constraints already registered on the grid, setting 25%
		// width or 20% height and letting them grow.
		this.panel.getColumnConstraints().stream().map(cc -> {
			cc.setPercentWidth(25);
			return cc;
		}).forEach(cc -> {
			cc.setHgrow(Priority.ALWAYS);

		});

		this.panel.getRowConstraints().stream().map(rc -> {
			rc.setPercentHeight(20);
			return rc;
		}).forEach(rc -> {
			rc.setVgrow(Priority.ALWAYS);
		});

		quadroMesas.setContent(this.panel);

		lblTotalAgrupoar.setText(OUtils.formataParaMoeda(mesas.stream().map(m -> m.getValor_total()).reduce(BigDecimal.ZERO, (a, b) -> a.add(b))));

	}
	
	/**
	 * Keeps tables whose number, as text, starts with the filter; a null filter counts as empty
	 * and tables with a null number are dropped. For "1", tables 1, 12 and 105 stay, 21 does not.
	 */
	private List<Mesa> filtrarPorNumero(List<Mesa> contas, String filtro) {
		String prefixo = filtro == null ? "" : filtro;
		return contas.stream()
				.filter(m -> m.getNumero_mesa() != null && m.getNumero_mesa().toString().startsWith(prefixo))
				.collect(Collectors.toList());
	}
	
	/**
	 * Builds a comma-separated id list for SQL: ids 4 and 9 give "4,9" after the trailing comma is
	 * cut; an empty mesas gives "".
	 */
	public String getContasSelecionadas(){
		StringBuilder contas = new StringBuilder();
		
		mesas.stream().forEach(id ->{
			
			contas.append(id.getId_mesa()).append(",");
		});
		
		String resultado = "";
		if(contas.toString().endsWith(",")){
			resultado = (String) contas.toString().subSequence(0, contas.length() - 1);
		}
		
		return resultado;
	}
	
	/**
	 * Binds the table to mesas and defines its three columns; the selection column builds a fresh
	 * delete button each time a cell value is requested.
	 */
	public void carregarTabela(){
		
		colConta.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getNumero_mesa() +"\n" + param.getValue().getNome()));

		colTotal.setCellValueFactory(param -> new SimpleStringProperty(OUtils.formataParaMoeda(param.getValue().getValor_total())));

		
		colSelecao.setCellValueFactory(param -> {

			// renderiza o botao
			JFXButton button = new JFXButton("");
			button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			FontAwesomeIconView ff = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
			ff.setFill(Paint.valueOf("#fff"));

			button.setGraphic(ff);
			button.setFocusTraversable(false);
			button.setStyle("-fx-background-color:  #F44336");
			
			// The current table's delete button is disabled, so it can never leave mesas.
			if(param.getValue().getId_mesa().equals(SessaoController.mesaCorrente.getId_mesa())){
				button.setDisable(true);
			}else{
			
				button.setOnAction(event -> {
					// Removal redraws the grid so the table's button reappears among the
					// candidates.
					mesas.remove(param.getValue());
					carregarMesas();
				});
			}
			
			return new SimpleObjectProperty<>(button);
		});

		
		tblContasSelecionadas.setItems(mesas);
	}

	@FXML
	private void sair(ActionEvent event) {
		if (homeController != null) {
			homeController.region.setVisible(false);
		}
		/* fecha a janela de agrupar mesa */
		Modulo.fecharJanela(lblPedidoCorrente.getScene());
	}

	@FXML
	private void confirmar(ActionEvent event) {

		// Grouping needs at least two accounts; with only the current one, confirming just closes
		// the window when homeController is set.
		if(tblContasSelecionadas.getItems().size() > 1){
			if (Mensagem.mensagemConfirm("Após agrupar as contas, as mesmas não poderão mais ser separadas!\n Você tem certeza?", iptFiltro.getScene().getWindow())) {
				List<Pedido_item> itensTransferidos = new ArrayList<>();
				// The people count starts from the current order's stored value and grows by each
				// merged order's count.
				Integer qntPessoas = Integer.parseInt(SessaoController.defaultDao.pedidoService.CustomQueryString("select numero_pessoas from pedido where id_pedido = "+SessaoController.mesaCorrente.getPedido_corrente()));
	
				for (Mesa m : mesas) {
					if(!m.getId_mesa().equals(SessaoController.mesaCorrente.getId_mesa())){
	
						Pedido pedido = PedidoService.getPedido(m);
						qntPessoas = qntPessoas + pedido.getNumero_pessoas();
						itensTransferidos.addAll(PedidoService.itensPedido(pedido.getId_pedido()));
						// Any exception while building the audit note is ignored, leaving the
						// observation as it was, and grouping continues.
						try {
							pedido.setObservacao("Conta agrupada para a mesa "
									+ SessaoController.mesaCorrente.getNumero_mesa() + " do pedido "
									+ SessaoController.pedidoCorrente.getId_pedido() + " pelo usuario "
									+ SessaoController.usuarioCorrente.getNome() + "("
									+ SessaoController.usuarioCorrente.getUsuario() + ") na hora "
									+ OUtils.formataDataTime(new Date()) + " pelo IP " + OUtils.getIPV4() + "("
									+ OUtils.getNamePC() + ")");
						} catch (Exception e) {
	
						}
						// The absorbed order is closed as grouped and all its amounts zeroed,
						// since its items and people now count on the current order.
						pedido.setSitucao(PedidoStatus.Agrupado.getStatus());
						pedido.setDt_fechamento(new Date());
						
						pedido.setTotal_pedido(BigDecimal.ZERO);
						LogUtils.info("Zero o total do pedido no agrupar contas");
						pedido.setDesconto(BigDecimal.ZERO);
						pedido.setValor_recebido(BigDecimal.ZERO);
						pedido.setValor_troco(BigDecimal.ZERO);
						pedido.setTaxa_entrega(BigDecimal.ZERO);
						pedido.setTaxa_servico(BigDecimal.ZERO);
						pedido.setCouvert(BigDecimal.ZERO);
						pedido.setTaxa_entrega(BigDecimal.ZERO);
						SessaoController.defaultDao.pedidoService.merge(pedido);
						SessaoController.defaultDao.caixaDao.liberaMesa(m);
					}
				}
	
				// Re-read after the source orders were saved, then its own items join the
				// collected list.
				Pedido pedidoCur = PedidoService.getPedido(SessaoController.mesaCorrente);
				itensTransferidos.addAll(PedidoService.itensPedido(pedidoCur.getId_pedido()));
				
				// Couvert is rescaled per person: 30.00 for 2 people is 15 each; after merging an
				// order of 3, 5 people give 75.00. With zero people the couvert becomes 0.00.
				BigDecimal valorCouvert = new BigDecimal(BigInteger.ZERO);
				if(pedidoCur.getNumero_pessoas().doubleValue() > 0){
					valorCouvert = pedidoCur.getCouvert().divide(new BigDecimal(pedidoCur.getNumero_pessoas()), 10, java.math.RoundingMode.HALF_UP);
				}
				pedidoCur.setNumero_pessoas(qntPessoas);
				
				pedidoCur.setCouvert(valorCouvert.multiply(new BigDecimal(qntPessoas)).setScale(2, java.math.RoundingMode.HALF_UP));
				pedidoCur.setPedidoItemList(itensTransferidos);
				// The total is recomputed from the combined item list, not added from the old
				// order totals.
				pedidoCur.setTotal_pedido(SessaoController.defaultDao.pedidoDao.totalizarPedido(itensTransferidos, pedidoCur));
				
				SessaoController.defaultDao.pedidoService.merge(pedidoCur);

				// The note is written before the order id is replaced, so it records the item's
				// previous order; the current order's own items get a note naming it too.
				itensTransferidos.stream().map(pi ->{
					
					pi.setObservacao("Este Pedido Item veio do Agrupamento do Pedido " + pi.getId_pedido());
					pi.setId_pedido(pedidoCur.getId_pedido());
					return pi;
				}).forEach(pi ->{
					SessaoController.defaultDao.pedidoItemService.merge(pi);
				});
				

				// The table's stored total is kept equal to the new order total.
				SessaoController.mesaCorrente.setValor_total(pedidoCur.getTotal_pedido());
				SessaoController.defaultDao.mesaService.merge(SessaoController.mesaCorrente);
	
				Modulo.fecharJanela(iptFiltro.getScene());
	
	
				// fechamentoContaController takes precedence; otherwise the home screen is
				// refreshed and its region hidden.
				if (fechamentoContaController != null) {
					fechamentoContaController.init();
				} else if (homeController != null) {
					homeController.region.setVisible(false);
					homeController.init("");
				}
	
				
			}

		}else{
			if(homeController != null){
				Modulo.fecharJanela(iptFiltro.getScene());
				homeController.region.setVisible(false);
			}
		}
		
	}
	@FXML
    private void onEnterRapido(KeyEvent event) {
		
		// Only Enter with a non-empty quick field triggers a lookup.
		if (event.getCode().equals(KeyCode.ENTER) && !btnRapida.getText().isEmpty()) {
			if(selecionaConta())
				return;
		}
	}
	
	/**
	 * Returns true only when the text is not a valid integer, after alerting and clearing the
	 * field; every other path returns false.
	 */
	public boolean selecionaConta(){
		Integer in = null;
		
		try {
			in = Integer.parseInt(btnRapida.getText());
		} catch (Exception e) {
			Mensagem.mesagemAlerta("Informe uma mesa válida!", iptFiltro.getScene().getWindow());
			btnRapida.setText("");
			return true;
		}
		
		Mesa mes = SessaoController.defaultDao.mesaDao.mesaPorNumero(in.toString());
		
		if(!tblContasSelecionadas.getItems().contains(mes)){
			// Accepts an 'Aberta' table, or a 'Recebendo' one that has a current order and whose
			// number is not already listed.
			if (mes.getSituacao().equals("Aberta")
					|| (mes.getSituacao().equals("Recebendo") && ((mes.getPedido_corrente() != null) && tblContasSelecionadas.getItems().stream().filter(p -> p.getNumero_mesa() == mes.getNumero_mesa()).count() == 0))) {
	
				// Any receipt other than 'Devolvido' on the table's order blocks adding it.
				if(SessaoController.defaultDao.pedidoRecebimentoService.CustomQueryInteger("select count(*) from pedido_recebimento where status <> 'Devolvido' and id_pedido = "+mes.getPedido_corrente()) > 0){
					Mensagem.mesagemAlerta("Esta conta possui recebimentos!", btnRapida.getScene().getWindow());
					
					return false;
				}

				mesas.add(mes);
				carregarMesas();
				tblContasSelecionadas.refresh();

				lblTotalAgrupoar.setText(
						OUtils.formataParaMoeda(mesas.stream().map(po -> po.getValor_total()).reduce(BigDecimal.ZERO, (a, b) -> a.add(b))));
				btnRapida.setText("");
			} else {
				
				// A rejected table is reported as already imported when its number is listed,
				// otherwise as not found.
				if (tblContasSelecionadas.getItems().stream()
						.filter(p -> (p.getNumero_mesa() == null ? mes.getNumero_mesa() == null : p.getNumero_mesa().equals(mes.getNumero_mesa())))
						.count() > 0) {
					Mensagem.mesagemAlerta("Conta já importada!", btnRapida.getScene().getWindow());
				}else {
					Mensagem.mesagemAlerta("Conta não localizada!", btnRapida.getScene().getWindow());
				}
			}
		}else {
			Mensagem.mesagemAlerta("Conta já selecionada!", btnRapida.getScene().getWindow());
			btnRapida.setText("");
		}
		return false;
	}

	@FXML
    private void abreTeclado(ActionEvent event) {
		// Fills the quick field from a numeric dialog, clearing it when the dialog returns null.
		BigDecimal numero = Mensagem.mensagemInformacaoNumber("Informe a quantidade!", btnRapida.getScene());
		
		if(numero != null){
			btnRapida.setText(numero.toString());
		}else{
			btnRapida.setText("");
		}
		
		// An empty field reaches selecionaConta too, where parsing fails and the invalid-table
		// alert is shown.
		if(btnRapida.getText() != null){
    		if(selecionaConta())
    			return;
		}
    }
}
