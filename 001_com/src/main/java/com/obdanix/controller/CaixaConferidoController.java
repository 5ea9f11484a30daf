/*
 * Runs the cash-register screen for the session's current Caixa: refresh reloads it, picks the
 * cost centre by period, sets button states and labels, then carregarColunasTabela installs cell
 * factories and carregaCaixaItens fills the movement table, the text filter and the per-forma
 * totals grid. Almost all shared state sits in static SessaoController fields (caixaCorrente,
 * centroCusto, parametroLogado, defaultDao), and initialize hands this instance to other
 * controllers' static fields. Action handlers open FXML dialogs, while the cancel paths
 * (cancelarCupom, estornarMovimentoCaixa, estornaConta and the row double-click in
 * selecionarRegistro) write reversal caixa_item rows, adjust client credit and stock, then
 * reprocess the caixa totals.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Centro_Custo;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Cupom_fiscal;
import com.obdanix.ECF.model.Estoque;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.enums.CaixaItemStatus;
import com.obdanix.controller.exceptions.ExceptionCupomFiscal;
import com.obdanix.controller.external.PagamentoController;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.PedidoStatus;
import com.obdanix.pojo.TipoTerminal;
import com.obdanix.service.CaixaService;
import com.obdanix.view.EstoqueView;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.stage.Screen;

/**
 * Each reversal path reaches caixaDao.ProcessaValoresDoCaixa before it returns, and the cancel
 * handlers then call refresh. The labels and table are therefore rebuilt from the database rather
 * than patched in place.
 */
public class CaixaConferidoController implements Initializable {

    @FXML
    private Button btnAbrir;
    @FXML
    private Button btnFechar;
    @FXML
    private Button btnSangria;
    @FXML
    private Button btnSuprimento;
    @FXML
    private Label lblTotalEntradas;
    @FXML
    private Label lblTotalSaidas;
    @FXML
    private Label lblSaldo;
    @FXML
    private Label lblResponsavel;
    @FXML
    private Label lblSituacaoCaixa;
    @FXML
    private TableView<Caixa_item> tblMovimentoCaixa;
    @FXML
    private TableColumn<Caixa_item, String> colDataHora;
    @FXML
    private TableColumn<Caixa_item, Label> colHistorico;
    @FXML
    private TableColumn<Caixa_item, HBox> colTipo;
    @FXML
    private TableColumn<Caixa_item, String> colValor;
    @FXML
    private TableColumn<Caixa_item, String> coltpo;
    @FXML
    private Button btnSair1;
    @FXML
    private AnchorPane conteudo;

    Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
    /**
     * Every movement of the current caixa as loaded by carregaCaixaItens. It is the unfiltered
     * source that updateFilteredData reads, and it is final so listeners registered on it stay
     * attached across refreshes.
     */
    private final ObservableList<Caixa_item> itensCaixa = FXCollections.observableArrayList();
    /**
     * What the table shows once carregaCaixaItens has run. updateFilteredData empties and refills
     * it from itensCaixa on each filter or source change.
     */
    ObservableList<Caixa_item> itensCaixaFiltrados = FXCollections.observableArrayList();
    /**
     * Groups built by calcularTotalizadores, one list per id_forma_quitacao. Items with a null id
     * are left out, so they appear in no total row.
     */
    Collection<List<Caixa_item>> itensPorFormaRecebimento = new ArrayList<>();
    /**
     * Credit minus debit of the group whose label equals Dinheiro, ignoring case, set by
     * calcularTotalizadores. It is reset to zero in initialize and keeps its previous value when
     * no such group exists.
     */
    public BigDecimal saldoDinheiro;
    @FXML
    private TableColumn<Caixa_item, String> colForma;
    @FXML
    private Button btnPagamento;
    /**
     * Holds two columns per row, forma name and net value. calcularTotalizadores clears and
     * rebuilds it on every load, and initialize or liberarConferencia toggle its visibility for
     * tipo fechamento 0.
     */
    @FXML
    public GridPane gridTotalizadores;
    @FXML
    private Button btnCancelarCupom;
    @FXML
    public Button btnVale;
    @FXML
    private Label lblDataAbertura;
    @FXML
    private Button btnDeposito;
    @FXML
    private Button btnMenuFiscal;
    @FXML
    private Button btnConferenciaContas;
    @FXML
    private VBox gridLateral;
    @FXML
    private HBox idGridHorizontal;
    @FXML
    private Button btnRecebimentoClientes;
    @FXML
    private TextField iptFiltro;
    @FXML
    private Label lblTotalPresumido;
    @FXML
    private AnchorPane vBoxValorPresumido;
    @FXML
    private HBox hBox;
    @FXML
    private Button btnTransferencias;
    @FXML
    private Button btnTroco;
    @FXML
    private HBox gridAcoes;
    @FXML
    private Label lblCancelarCupom;
    /**
     * Passed to the Modulo and MetreMessage dialog helpers, together with the owner window, when
     * most dialogs open from this screen.
     */
    @FXML
    public Region region;
    /**
     * Present in idGridHorizontal only when tipo fechamento is 0. initialize adds or removes it,
     * and it triggers liberarConferencia.
     */
    @FXML
    public JFXButton btnLiberacaoConferencia;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Publishes this instance in static fields of the other controllers, so code in those
        // classes can reach this screen. It comes first so those fields are set before any dialog
        // that reads them can open.
        SangriaController.caixaConferidoController = this;
        SuprimentoController.caixaConferidoController = this;
        AbrirCaixaController.caixaConferidoController = this;
        PagamentoController.caixaConferidoController = this;
        AppControllerController.caixaConferidoController = this;

        // Reset before refresh runs. When the caixa has no Dinheiro group, the money balance then
        // reads zero instead of a stale value.
        saldoDinheiro = BigDecimal.ZERO;

        // Shows the logged-in user first. refresh replaces it with the caixa owner's login when it
        // loads a caixa that has an id and is Aberto or Fechado.
        lblResponsavel.setText(SessaoController.usuarioCorrente.getNome());
        refresh();

        // refresh replaces a null caixaCorrente with a new empty Caixa, so this condition holds by
        // here and Fechar is enabled even without a caixa id. fecharCaixa applies its own checks
        // when clicked.
        if (SessaoController.caixaCorrente != null) {
            btnFechar.setDisable(false);
        }

        // runLater defers adding the centring style class until after initialize has returned.
        Platform.runLater(() -> colTipo.getStyleClass().add("colunm-center"));

        // With no ECF, the cancel button cancels an account and the fiscal menu is hidden. With an
        // ECF, it cancels a coupon and the change button is removed from the side panel.
        if (SessaoController.ecf == null) {
            lblCancelarCupom.setText("Cancelar Conta");
            btnMenuFiscal.setVisible(false);
        } else {
            gridLateral.getChildren().removeAll(btnTroco);
            lblCancelarCupom.setText("Cancelar Cupom");
        }

        //VALIDAÇÃO DE CONFERENCIA DE CONTAS
        if (!SessaoController.parametroLogado.getEfetuaConferenciaContas()) {
            // Hidden rather than removed, so this button keeps its layout slot. The flags below
            // take their buttons out of the bar, so the remaining ones close up.
            btnConferenciaContas.setVisible(false);
        }

        // Removing a node that is not in the HBox leaves the children list unchanged, so these
        // removals need no contains guard.
        if (!SessaoController.parametroLogado.getEfetuaPagamentosFornecedor()) {
            idGridHorizontal.getChildren().remove(btnPagamento); 
        }
        if (!SessaoController.parametroLogado.getEfetuaRecebimentoClientes()) {
            idGridHorizontal.getChildren().remove(btnRecebimentoClientes);
        }
        if (!SessaoController.parametroLogado.getEfetuaValesFuncionarios()) {
            idGridHorizontal.getChildren().remove(btnVale);
        }
        if (!SessaoController.parametroLogado.getRecebeAdiantamentoClientes()) {
            idGridHorizontal.getChildren().remove(btnDeposito);
        }
        // Tipo de fechamento "0" hides the movements and all totals. The manager password in
        // liberarConferencia reveals them. The contains check keeps the button from
        // being added to the HBox twice, which JavaFX rejects.
        if(SessaoController.parametroLogado.getTipoFechamento().equals("0")){
            if(!idGridHorizontal.getChildren().contains(btnLiberacaoConferencia)){
                idGridHorizontal.getChildren().add(btnLiberacaoConferencia);
            }
            // Enabled here because refresh does not touch this button. The table and every total
            // label stay hidden in this mode.
            btnLiberacaoConferencia.setDisable(false);
            tblMovimentoCaixa.setVisible(false);
            lblTotalEntradas.setVisible(false);
            lblTotalSaidas.setVisible(false);
            lblSaldo.setVisible(false);
            gridTotalizadores.setVisible(false);
        }else{
            if(idGridHorizontal.getChildren().contains(btnLiberacaoConferencia)){
                idGridHorizontal.getChildren().remove(btnLiberacaoConferencia);
            }
        }

        // Runs after refresh. When an ECF is present but validaECFLivre returns false, these
        // buttons end disabled even if refresh had enabled them for an open caixa.
        if (SessaoController.ecf != null) {
            if (!FiscalUtil.validaECFLivre()) {
                btnAbrir.setDisable(true);
                btnFechar.setDisable(true);
                btnSangria.setDisable(true);
                btnTroco.setDisable(true);
                btnSuprimento.setDisable(true);
            }
        } else if(!SessaoController.parametroEmpresaLogado.getFaz_sangria_suprimento()){
            // Without an ECF and with the company's sangria/suprimento flag off, both buttons
            // leave the side panel. The contains guards skip nodes that are already gone.
            if(gridLateral.getChildren().contains(btnSuprimento)){
                gridLateral.getChildren().remove(btnSuprimento);
            }
            if(gridLateral.getChildren().contains(btnSangria)){
                gridLateral.getChildren().remove(btnSangria);
            }
        }

    }

    @FXML
    private void abrirCaixa(ActionEvent event) throws IOException {
        // Opens the AbrirCaixa form owned by this screen's window. AbrirCaixaController already
        // received this instance in initialize.
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/AbrirCaixaFXML.fxml"), lblResponsavel.getScene().getWindow(),
                region);

    }

    @FXML
    private void fecharCaixa(ActionEvent event) throws IOException {
        // Nothing opens when validarContasAbertas returns false, because it has already shown its
        // alert.
        if (validarContasAbertas()) {
            try {
                // Tipo fechamento 1 swaps the conferido closing screen into conteudo. Any other
                // value opens the blind closing form in its own decorated window. Load errors are
                // only printed.
                if(SessaoController.parametroLogado.getTipoFechamento().equals("1")){
                    Modulo.to(conteudo, "/fxml/FechamentoCaixaConferidoFXML.fxml");
                }else{
                    Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/FechamentoCaixaCegoFXML.fxml"), conteudo.getScene().getWindow());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false only when exactly one caixa row in the whole table is Aberto, the company
     * blocks closing with open accounts, and the logged company has at least one active mesa that
     * is Aberta or Recebendo. Example: one open caixa, flag on and three such mesas give the alert
     * with 3 and false. Zero or several open caixas, or the flag off, give true without running
     * the mesa query.
     */
    public Boolean validarContasAbertas() {
        Integer numCaixasAbertos = SessaoController.defaultDao.caixaService.CustomQueryInteger("select count(*) from caixa where situacao = 'Aberto'");
        if (numCaixasAbertos == 1) {
            if (SessaoController.parametroEmpresaLogado.getBloqueia_fechamento_caixa_contas_abertas()) {
                Integer qntas = SessaoController.defaultDao.mesaService.CustomQueryInteger("select count(*) qnt from mesa where situacao in ('Aberta','Recebendo') and inativo = 0 and id_empresa = " + SessaoController.empresaLogada.getId_empresa());
                System.out.println("qntas");
                if (qntas > 0) {
                    Mensagem.mesagemAlerta("Você tem " + qntas + " conta(s) aberta(s).\nEncerre-as primeiramente.", btnSair1.getScene().getWindow());
                    return false;
                }
            }
        } else if (numCaixasAbertos > 1) {
            return true;
        }

        return true;
    }

    @FXML
    private void sangria(ActionEvent event) throws IOException {
        // With an ECF, the form opens only when validaECFLivre returns true, and nothing is shown
        // otherwise. Without an ECF it always opens.
        if (SessaoController.ecf != null) {
            if (FiscalUtil.validaECFLivre()) {
                Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/SangriaFXML.fxml"), btnAbrir.getScene().getWindow(),
                        region);
            }
        } else {
            Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/SangriaFXML.fxml"), btnAbrir.getScene().getWindow(),
                    region);
        }
    }

    @FXML
    private void suprimento(ActionEvent event) throws IOException {
        // Same gate as sangria: with an ECF, the form opens only while validaECFLivre returns
        // true.
        if (SessaoController.ecf != null) {
            if (FiscalUtil.validaECFLivre()) {
                Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/SuprimentoFXML.fxml"), btnAbrir.getScene().getWindow(), region);
            }
        } else {
            Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/SuprimentoFXML.fxml"), btnAbrir.getScene().getWindow(), region);
        }
    }

    @FXML
    private void sairCaixa(ActionEvent event) throws IOException {
        // Terminals whose tipo ECF equals TOTEN return to the toten screen. Every other type goes
        // to toHome2.
        if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TOTEN.toString())) {
            Modulo.toToten();
        } else {
            Modulo.toHome2();
        }
    }

    /**
     * Reloads the current caixa and rebuilds the screen. The table rebuild at the end runs even
     * when the loading part throws, because it sits outside the try.
     */
    public void refresh() {
        try {
            // A new empty Caixa is placed in the session when none is set, so the id check below
            // can run. With a null id, only Abrir is enabled.
            if (SessaoController.caixaCorrente == null) {
                SessaoController.caixaCorrente = new Caixa();
            }
            if (SessaoController.caixaCorrente.getId_caixa() != null) {
                // Re-read by id so that situação and totals written by other screens are current
                // before anything is shown.
                SessaoController.caixaCorrente = SessaoController.defaultDao.caixaService.getByID(SessaoController.caixaCorrente.getId_caixa(), new Caixa());
                // The cost centre follows the period text: Manhã selects the morning parameter,
                // Tarde the afternoon one, and any other text the night one. Later reversals pass
                // this centroCusto to the Caixa_item builders.
                if (SessaoController.caixaCorrente.getPeriodo().contains("Manhã")) {
                    SessaoController.centroCusto = SessaoController.defaultDao.centroCustoService.getByIDCustomQuery("select * from centro_custo where id_centro_custo =" + SessaoController.parametroEmpresaLogado.getId_centro_custo_matutino(), new Centro_Custo());
                } else if (SessaoController.caixaCorrente.getPeriodo().contains("Tarde")) {
                    SessaoController.centroCusto = SessaoController.defaultDao.centroCustoService.getByIDCustomQuery("select * from centro_custo where id_centro_custo =" + SessaoController.parametroEmpresaLogado.getId_centro_custo_vespertino(), new Centro_Custo());
                } else {
                    SessaoController.centroCusto = SessaoController.defaultDao.centroCustoService.getByIDCustomQuery("select * from centro_custo where id_centro_custo =" + SessaoController.parametroEmpresaLogado.getId_centro_custo_noturno(), new Centro_Custo());
                }
                // Runs before the labels read total_entradas, total_saidas and saldo from the same
                // Caixa object.
                SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
                // Aberto enables the operating buttons and fills every label. Fechado only enables
                // Abrir and fills the totals. Any other value only enables Abrir.
                switch (SessaoController.caixaCorrente.getSituacao()) {
                    case "Aberto":
                        btnAbrir.setDisable(true);
                        btnFechar.setDisable(false);
                        btnSangria.setDisable(false);
                        btnTroco.setDisable(false);
                        btnSuprimento.setDisable(false);
                        btnSuprimento.setDisable(false);
                        btnCancelarCupom.setDisable(false);
                        btnPagamento.setDisable(false);
                        btnRecebimentoClientes.setDisable(false);
                        btnVale.setDisable(false);
                        btnDeposito.setDisable(false);
                        btnTransferencias.setDisable(false);

                        //ATRIBUINDO OS VALORES CORRETOS DAS CONTAS ABERTAS AO PREDITO
                        BigDecimal totalRecebido = new BigDecimal(0);
                        // Sum of total_pedido over every pedido not Finalizado, Cancelado or
                        // Agrupado. ifnull turns an empty result into 0.
                        BigDecimal valorPrevistoContasAbertas = SessaoController.defaultDao.pedidoService.CustomQueryBigdecimal("select ifnull(sum(p.total_pedido),0) total from pedido p where p.situcao not in ('Finalizado','Cancelado','Agrupado')");
                           
                        // Any failure in this block leaves totalRecebido at 0, so the presumed
                        // total then equals the open-order sum alone. The query inside sums valor
                        // over this caixa's Recebimento items with estornado 0.
                        try {
                            lblSituacaoCaixa.setText(SessaoController.caixaCorrente.getSituacao());
                            lblResponsavel.setText(SessaoController.defaultDao.usuarioService.CustomQueryString("Select usuario from usuario where id_usuario = "
                                    + SessaoController.caixaCorrente.getId_usuario()));
                            lblTotalEntradas.setText(OUtils.formataParaMoeda(SessaoController.caixaCorrente.getTotal_entradas()));
                            lblTotalSaidas.setText(OUtils.formataParaMoeda(SessaoController.caixaCorrente.getTotal_saidas()));
                            lblSaldo.setText(OUtils.formataParaMoeda(SessaoController.caixaCorrente.getSaldo()));
                            lblDataAbertura.setText(OUtils.formataData(SessaoController.caixaCorrente.getDt_caixa()));

                            //CALCULANDO O TOTAL RECEBIDO JÁ LANÇADO NO CAIXA
                             totalRecebido = SessaoController.defaultDao.caixaService.CustomQueryBigdecimal("select ifnull(sum(c.valor),0) total from caixa_item c where c.id_caixa = "
                                    +SessaoController.caixaCorrente.getId_caixa()+" and c.tipo = 'Recebimento' and c.estornado = 0;");

                        } catch (Exception e) {
                        }
                        
                        // Presumed cash is open orders plus what was already received: 150.00 in
                        // open orders and 320.50 received show 470.50.
                        BigDecimal previstoCaixa = valorPrevistoContasAbertas.add(totalRecebido);
                        lblTotalPresumido.setText(OUtils.formatToMoney(previstoCaixa));

                        break;
                    // Fechado leaves the other buttons as they were and does not touch the
                    // presumed total or the opening date labels.
                    case "Fechado":
                        btnAbrir.setDisable(false);

                        lblSituacaoCaixa.setText(SessaoController.caixaCorrente.getSituacao());
                        lblResponsavel.setText(SessaoController.defaultDao.usuarioService.CustomQueryString("Select usuario from usuario where id_usuario = " + SessaoController.caixaCorrente.getId_usuario()));
                        lblTotalEntradas.setText(OUtils.formataParaMoeda(SessaoController.caixaCorrente.getTotal_entradas()));
                        lblTotalSaidas.setText(OUtils.formataParaMoeda(SessaoController.caixaCorrente.getTotal_saidas()));
                        lblSaldo.setText(OUtils.formataParaMoeda(SessaoController.caixaCorrente.getSaldo()));

                        break;
                    default:
                        btnAbrir.setDisable(false);
                        break;
                }
            } else {
                btnAbrir.setDisable(false);
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }
        carregarColunasTabela();
    }

    /**
     * Installs the cell value factories on every call, replacing the previous ones, and then
     * reloads the rows through carregaCaixaItens.
     */
    public void carregarColunasTabela() {
        // When the list has rows and listeners were registered by an earlier carregaCaixaItens,
        // clearing fires them, so the filtered list empties too.
        itensCaixa.clear();

        // Joins the formatted date and the hora value with a single space.
        colDataHora.setCellValueFactory(cellData -> {
            return new SimpleStringProperty(OUtils.formataData(cellData.getValue().getData()) + " " + cellData.getValue().getHora());
        });
        // A wrapping Label with a tooltip of the same text keeps long histories readable in a
        // narrow column.
        colHistorico.setCellValueFactory(cellData -> {
            Label label = new Label(cellData.getValue().getHistorico());
            label.setWrapText(true);
            label.setTooltip(new Tooltip(cellData.getValue().getHistorico()));
            return new SimpleObjectProperty(label);
        });
        // Tipo_movimento C gets an up arrow and any other code a down arrow, followed by the code
        // itself as text.
        colTipo.setCellValueFactory(cellData -> {
            HBox vb = new HBox();
            FontAwesomeIconView UP = new FontAwesomeIconView(FontAwesomeIcon.ARROW_UP);
            UP.setFill(Paint.valueOf("4CAF50"));
            FontAwesomeIconView DOWN = new FontAwesomeIconView(FontAwesomeIcon.ARROW_DOWN);
            DOWN.setFill(Paint.valueOf("F44336"));
            if (cellData.getValue().getTipo_movimento().equals("C")) {
                vb.getChildren().add(UP);
            } else {
                vb.getChildren().add(DOWN);
            }
            vb.getChildren().add(new Label(cellData.getValue().getTipo_movimento()));
            vb.setSpacing(5);
            return new SimpleObjectProperty(vb);
        });
        // PropertyValueFactory reads tipo by reflection through its getter.
        coltpo.setCellValueFactory(new PropertyValueFactory("tipo"));
        // Only C is shown as positive. Any other tipo_movimento gets the minus prefix.
        colValor.setCellValueFactory(cellData -> {
            return new SimpleStringProperty(
                    ((cellData.getValue().getTipo_movimento().equals("C")) ? "+ " : "- ")
                    + OUtils.formataParaMoeda(cellData.getValue().getValor()));
        });
        // Only forma Cartão triggers a query, which turns administradora_tipo.tipo C or D into
        // Cartão de Crédito or Cartão de Débito; other formas show as stored. The query follows
        // the item's pedido_recebimento first, then its recebimento, and otherwise the chain from
        // caixa_item to adiantamento to recebimento. Example: an item with pedido_recebimento 42,
        // forma Cartão and admin type D shows Cartão de Débito. The query runs each time the cell
        // value is requested.
        colForma.setCellValueFactory(cellData -> {
            //PARA PEDIDOS FINALIZADOS SELECIONA ESTAS FORMAS PARA INFORMAR A FORMA DE RECEBIMENTO SE É CARTÃO DE CREDITO OU DEBITO
            return new SimpleStringProperty(cellData.getValue().getId_pedido_recebimento() != null ?
            (cellData.getValue().getForma_quitacao().equals("Cartão") ? "Cartão de " +
                SessaoController.defaultDao.formasQuitacaoService.CustomQueryString("select (select case ati.tipo when  'C' then 'Crédito' when  'D' then 'Débito' end as tipo  from administradora_tipo ati where ati.id_administradora_tipo = pr.id_administradora_tipo) as tipo from pedido_recebimento pr where pr.id_pedido_recebimento = "+cellData.getValue().getId_pedido_recebimento())
                    :cellData.getValue().getForma_quitacao()) 
                       //PARA RECEBIMENTOS DIRETO DA TELA DE CAIXA SELECIONA ESTAS FORMAS PARA INFORMAR A FORMA DE RECEBIMENTO SE É CARTÃO DE CREDITO OU DEBITO
                       :cellData.getValue().getId_recebimento() != null? (cellData.getValue().getForma_quitacao().equals("Cartão") ? "Cartão de " +
                SessaoController.defaultDao.formasQuitacaoService.CustomQueryString("select (select case ati.tipo when  'C' then 'Crédito' when  'D' then 'Débito' end as tipo  from administradora_tipo ati where ati.id_administradora_tipo = pr.id_administradora_tipo) as tipo from recebimento pr where pr.id_recebimento = "+cellData.getValue().getId_recebimento())
                    :cellData.getValue().getForma_quitacao())  
                       //PARA ADIANTAMENTOS SELECIONA ESTAS FORMAS PARA INFORMAR A FORMA DE RECEBIMENTO SE É CARTÃO DE CREDITO OU DEBITO
                       :(cellData.getValue().getForma_quitacao().equals("Cartão") ? "Cartão de " +
                SessaoController.defaultDao.formasQuitacaoService.CustomQueryString("select (select case ati.tipo when  'C' then 'Crédito' when  'D' then 'Débito' end as tipo  from administradora_tipo ati where ati.id_administradora_tipo = r.id_administradora_tipo) as forma  from recebimento r where r.id_recebimento = (select a.id_recebimento from adiantamento a where a.id_adiantamento = (select c.id_adiantamento From caixa_item c where c.id_caixa_item = "+cellData.getValue().getId_caixa_item()+"))")
                    :cellData.getValue().getForma_quitacao()));
        });

        carregaCaixaItens();

    }

    /**
     * Each forma adds two nodes to the grid, so a child count of 2n places the next forma on row
     * n: the third forma sees 4 children and lands on row 2. Zero gives row 0, as plain division
     * would.
     */
    public Integer montaLinhaGrid(int linha) {
        if (linha == 0) {
            return 0;
        } else {
            return (linha / 2);
        }
    }
    /**
     * Reads the items again through caixaDao.listarItensDoCaixa instead of the table list, so the
     * totals ignore the text filter.
     */
    public void calcularTotalizadores() {
        List<Caixa_item> itensDoCaixa = SessaoController.defaultDao.caixaDao.listarItensDoCaixa(SessaoController.caixaCorrente.getId_caixa());
        // groupingBy collects into a HashMap, so row order follows its iteration order, not the
        // order of the movements.
        itensPorFormaRecebimento = itensDoCaixa
                .stream()
                .filter(i -> i.getId_forma_quitacao() != null)
                .collect(Collectors.groupingBy(p -> p.getId_forma_quitacao()))
                .values();
        // Cleared first so the child count used for row numbers starts again at zero.
        gridTotalizadores.getChildren().clear();

        for (List<Caixa_item> list : itensPorFormaRecebimento) {

            Label label = new Label();
            Label value = new Label();
            label.setStyle("-fx-text-fill: #757575");
            value.setStyle("-fx-text-fill: #757575");
            int linha = gridTotalizadores.getChildren().size();
            label.setText(list.get(0).getForma_quitacao());
            // Credits C and debits D are summed within the group, with reversed items counted like
            // any other. Example: Dinheiro with 500.00 in and 120.00 out shows 380.00 and sets
            // saldoDinheiro to 380.00.
            BigDecimal valorCredito = list.stream().filter(p -> p.getId_forma_quitacao().equals(list.get(0).getId_forma_quitacao())
                    && "C".equals(p.getTipo_movimento())).map(m -> m.getValor()).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal valorDebito = list.stream().filter(p -> p.getForma_quitacao().equals(list.get(0).getForma_quitacao())
                    && "D".equals(p.getTipo_movimento())).map(m -> m.getValor()).reduce(BigDecimal.ZERO, BigDecimal::add);
            value.setText(OUtils.formataParaMoeda(valorCredito.subtract(valorDebito)));
            gridTotalizadores.add(label, 0, montaLinhaGrid(linha));
            gridTotalizadores.add(value, 1, montaLinhaGrid(linha));
            if(label.getText().equalsIgnoreCase("Dinheiro")){
                saldoDinheiro = valorCredito.subtract(valorDebito);
            }
        }

    }

    @FXML
    private void pagamento(ActionEvent event) {
        // Opens the supplier payment form. PagamentoController was handed this instance in
        // initialize.
        Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/PagamentoFXML.fxml"), lblResponsavel.getScene().getWindow(),
                region);

    }

    @FXML
    private void transferirValores(ActionEvent event) {
        // Opens the transfer form without the region argument, unlike most dialogs here.
        Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/TransferenciaFluxoFXML.fxml"), lblResponsavel.getScene().getWindow());
    }

    /**
     * Declining the confirmation returns at once. Apart from a null password, every other path
     * ends in refresh.
     */
    @FXML
    private void cancelarCupom(ActionEvent event) {

        if (!MetreMessage.dialogConfirm("Atenção!!!", "Confirma o cancelamento?",
                region, btnSair1.getScene().getWindow())) {
            return;
        }
        // With an ECF, the last coupon is looked up by the ECF serial number and its last COO.
        // When a matching Cupom_fiscal exists, its pedido is reversed first, and the printer
        // cancellation runs only if estornaConta returns true. With no record, the printer
        // cancellation runs directly.
        if (SessaoController.ecf != null) {
            FiscalUtil fu = new FiscalUtil();
            String ultimoCooImpressora = SessaoController.ecf.getNumUltimoCupom();
            Cupom_fiscal cupom = fu.retornaUltimoCupomEmitidoByECF(SessaoController.ecf.getNumeroSerie(), ultimoCooImpressora);

            if (cupom != null) {
                if(estornaConta(cupom.getId_pedido(), "", cupom.getCcf())){
                    cancelaComVerificacoes(fu);
                }
            } else {
                cancelaComVerificacoes(fu);
            }

        } else {
            // Without an ECF, users with the cancel right go straight to account cancellation.
            // Others must give a password, which is encrypted with CriptoUtils and looked up in
            // senhasAdministradores.
            if (SessaoController.acessoCorrente.getCancelar_conta()) {
                toCancelarConta();
            } else {
                MetreMessage.dialogAlert("Seu usuário não tem permissão para cancelar contas!",
                        region, btnSair1.getScene().getWindow());
                String pass = MetreMessage.dialogPassword("Informe a senha!!", region);
                // A null result leaves the method without refresh.
                if (pass == null) {
                    return;
                }
                if (SessaoController.senhasAdministradores.indexOf(CriptoUtils.criptografaSenha(pass)) >= 0) {
                    toCancelarConta();
                } else if (pass.isEmpty() || pass == null) {
                    MetreMessage.dialogAlert("Informe uma senha de gerente!", region,
                            btnAbrir.getScene().getWindow());

                } else {
                    MetreMessage.dialogAlert("A senha informada não confere!", region,
                            btnAbrir.getScene().getWindow());
                }
            }
        }

        refresh();
    }

    /**
     * Both exception types only show their message and leave cancelado false, so nothing is
     * reversed when the printer cancellation fails.
     */
    public void cancelaComVerificacoes(FiscalUtil fu) {
        Boolean cancelado = false;
        Map m = new HashMap<>();
        try {
            m = fu.cancelaUltimoCupom();
            // The result map carries the success flag under retorno and, for
            // estornarMovimentoCaixa, the pedido id under pedido.
            cancelado = (Boolean) m.get("retorno");

        } catch (ExceptionCupomFiscal e) {
            MetreMessage.dialogAlert(e.getMessage(), region,
                    btnSair1.getScene().getWindow());
        } catch (Exception e) {
            MetreMessage.dialogAlert(e.getMessage(), region,
                    btnSair1.getScene().getWindow());
        }
        // Cash is reversed only after a reported success, and then the success notice is shown.
        if (cancelado) {
            estornarMovimentoCaixa(m);
            MetreMessage.dialogInformacao("Cupom Fiscal Cancelado com sucesso!", region,
                    btnSair1.getScene().getWindow());
        }

    }

    /**
     * Reverses the money of a pedido whose coupon was cancelled. It writes a D Cancelamento item
     * per Recebido receipt, sets the receipts to Devolvido and restores client credit for CR
     * receipts. It then zeroes and cancels the pedido, reprocesses the caixa and writes an audit
     * row.
     */
    public void estornarMovimentoCaixa(Map m) {
        Pedido pedidoEncerrado = SessaoController.defaultDao.pedidoService.getByID((Integer) m.get("pedido"),
                new Pedido());
        List<Pedido_recebimento> recebimentos = SessaoController.defaultDao.pedidoRecebimentoService.customSelect(
                "select * from pedido_recebimento where id_pedido = " + pedidoEncerrado.getId_pedido()
                + " and status = 'Recebido'", new Pedido_recebimento());
        // The mesa is read, filtered by the logged company, only to put its number into the
        // history and audit texts.
        Mesa mesa = SessaoController.defaultDao.mesaService.getByIDCustomQuery("select * from mesa  where id_mesa in "
                + "(select id_mesa from pedido where id_pedido = " + pedidoEncerrado.getId_pedido() + " )"
                + " and id_empresa =" + SessaoController.empresaLogada.getId_empresa(), new Mesa());

        for (Pedido_recebimento pr : recebimentos) {
            Caixa_item ci = new Caixa_item();
            ci.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
            Forma_quitacao fq = SessaoController.defaultDao.formasQuitacaoService.getByID(pr.getId_forma_quitacao(),
                    new Forma_quitacao());
            ci.setId_plano_contas(fq.getId_plano_contas());
            ci.setHistorico("Cancelamento referente à conta " + mesa.getNumero_mesa());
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

            // The update matches every item with this receipt id, and that includes the
            // Cancelamento item inserted just above.
            SessaoController.defaultDao.caixaItemService.CustomMerge("update caixa_item set estornado = 1 "
                    + "where id_pedido_recebimento = " + pr.getId_pedido_recebimento());

        }

        // Handled in a second pass, after all cancellation items exist. Forma CR with a client
        // adds the receipt value back to cliente.credito and logs an R adiantamento with origem C
        // linked to the receipt. Example: a 30.00 CR receipt raises the credit by 30.00.
        for (Pedido_recebimento pr : recebimentos) {
            pr.setStatus("Devolvido");
            SessaoController.defaultDao.pedidoRecebimentoService.merge(pr);
            Forma_quitacao fq = SessaoController.defaultDao.formasQuitacaoService.getByID(pr.getId_forma_quitacao(),
                    new Forma_quitacao());
            if (fq.getForma().equals("CR") && pr.getId_cliente() != null) {
                Cliente cliente = SessaoController.defaultDao.clienteService.getByID(pr.getId_cliente(),
                        new Cliente());

                SessaoController.defaultDao.clienteService.CustomMerge("update cliente set credito = "
                        + "credito +" + pr.getValor_recebido() + " where id_cliente = " + pr.getId_cliente());

                Adiantamento adiantamento1 = new Adiantamento();
                adiantamento1.setData(new Date());
                adiantamento1.setValor(pr.getValor_recebido());
                adiantamento1.setObservacao("Estorno de conta e o valor de " + OUtils.formataParaMoeda(pr.getValor_recebido())
                        + " retornou ao saldo retornou para a conta do cliente " + cliente.getNome());
                adiantamento1.setTipo("R");
                adiantamento1.setId_empresa(SessaoController.empresaLogada.getId_empresa());
                adiantamento1.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
                adiantamento1.setId_cliente(cliente.getId_cliente());
                adiantamento1.setOrigem("C");
                adiantamento1.setId_pedido_recebimento(pr.getId_pedido_recebimento());
                SessaoController.defaultDao.adiantamentoService.insert(adiantamento1);
            }
        }
        // The pedido is zeroed and cancelled only after every receipt is handled, and then the
        // caixa totals are reprocessed.
        pedidoEncerrado.setSitucao(PedidoStatus.Cancelado.getStatus());
        pedidoEncerrado.setValor_recebido(BigDecimal.ZERO);
        pedidoEncerrado.setTotal_pedido(BigDecimal.ZERO);
        pedidoEncerrado.setObservacao("");
        SessaoController.defaultDao.pedidoService.merge(pedidoEncerrado);
        SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
        // The audit row records the user, machine IP and host name for the cancelled mesa/pedido.
        Auditoria auditoria = new Auditoria();
        auditoria.setAcao("Cancelamento de Conta");
        auditoria.setDescricao("Cancelamento de Conta " + mesa.getNumero_mesa() + "/Pedido " + pedidoEncerrado.getId_pedido());
        auditoria.setData(new Date());
        auditoria.setData_corrida(new Date());
        auditoria.setHora(new Date());
        auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        auditoria.setIp(SessaoController.ipMaquina);
        auditoria.setSession_id("Host" + ": " + OUtils.getNamePC());
        SessaoController.defaultDao.auditoriaService.insert(auditoria);
    }

    private void toCancelarConta() {
        // The instance is set before the window opens, so the dialog's controller finds it when
        // its FXML loads.
        CancelamentoContaController.caixaConferidoController = this;
        MetreMessage.dialogAlert("O Sistema cancelará a ultima conta recebida!",
                region, btnAbrir.getScene().getWindow());
        Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/CancelamentoContaFXML.fxml"), btnAbrir.getScene().getWindow());
    }

    @FXML
    private void EmitirVale(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/AdiantamentoFuncionarioFXML.fxml"), lblResponsavel.getScene().getWindow(),region);
    }

    @FXML
    private void depositarCredito(ActionEvent event) {
        // DepositarCreditoController gets this instance just before the credit deposit form opens.
        DepositarCreditoController.caixaConferidoController = this;
        Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/DepositarCreditoFXML.fxml"), lblResponsavel.getScene().getWindow(), region);
    }

    @FXML
    private void conferirContas(ActionEvent event) throws IOException {
        Modulo.toConferenciasCaixa(conteudo);
    }

    @FXML
    private void abrirMenuFiscal(ActionEvent event) {
        Modulo.toMenuFiscal();
    }

    @FXML
    private void selecionarRegistro(MouseEvent event) {
        // Acts only on a double click with a row selected. Reversed rows only warn. C rows with a
        // pedido receipt go to alterarFormaRecebimentoDeConta, and other C rows go to
        // cancelarRecebimentoDeCreditoDeCliente. D rows are routed by tipo to payment or vale
        // cancellation, and any other D row only warns. Codes other than C and D do nothing.
        if (event.getClickCount() == 2 && tblMovimentoCaixa.getSelectionModel().getSelectedItem() != null) {
            Caixa_item ci = tblMovimentoCaixa.getSelectionModel().getSelectedItem();
            
            if (ci.getEstornado()) {
                MetreMessage.dialogAlert("Movimento já estornado!", region, btnAbrir.getScene().getWindow());
                
                //RECEBIMENTO DE CONTA, DE CRÉDITO E NÃO ESTORNADO
            } else if (ci.getId_pedido_recebimento() != null && ci.getTipo_movimento().equals("C") && !ci.getEstornado()) {
                alterarFormaRecebimentoDeConta(ci);
                
                //CRÉDITO EM CAIXA QUE NÃO É DE CONTA E NÃO ESTÁ ESTORNADO
            }else if (ci.getTipo_movimento().equals("C") && ci.getId_pedido_recebimento() == null && !ci.getEstornado()) {
                cancelarRecebimentoDeCreditoDeCliente(ci);
                
                //CASO É PAGAMENTO OU ADIANTAMENTO DE SALARIO
            } else if (ci.getTipo_movimento().equals("D")) {
                //CASO é PAGAMENTO
                if(ci.getTipo().equals(CaixaItemStatus.PAGAMENTO.getDescricao())){
                    cancelarPagamentoFornecedor(ci);
                //CASO é ADIANTAMENTO
                }else if(ci.getTipo().equals(CaixaItemStatus.ADIANTAMENTO.getDescricao())){
                    cancelarAdiantamentoValeCliente(ci);
                }else{
                    MetreMessage.dialogAlert("Contas de débito não podem ser alteradas!", region, btnAbrir.getScene().getWindow());
                }
            }
        }
    }

    /**
     * Reverses an employee vale. The original is flagged estornado, with its recebimento_json
     * cleared and processed set to S. A reversal item built by Caixa_item.cancelarAdiantamento
     * with the current centroCusto is inserted, then totals are reprocessed and refresh reloads
     * the screen.
     */
    private void cancelarAdiantamentoValeCliente(Caixa_item ci) {
        if (ci.getEstornado() != null && ci.getEstornado().equals(true)) {
            MetreMessage.dialogAlert("O adiantamento já foi cancelado!", region, btnSair1.getScene().getWindow());
        }
        
        if (MetreMessage.dialogConfirm("Atenção", "Confirma o cancelamento do adiantamento do colaborador?", region,
                btnSair1.getScene().getWindow())) {
            //ESTORNA O ADIANTAMENTO E LANÇA O MOVIMENTO DE CANCELAMENTO NO CAIXA
            ci.setRecebimento_json(null);
            ci.setRecebimento_json_processado("S");
            ci.setEstornado(Boolean.TRUE);
            SessaoController.defaultDao.caixaItemService.mergenoreturn(ci);
            SessaoController.defaultDao.caixaItemService.insert(new Caixa_item().cancelarAdiantamento(ci, SessaoController.centroCusto));
            SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
            refresh();
        }
    }

    /**
     * Same sequence as cancelarAdiantamentoValeCliente, with Caixa_item.cancelarPagamento building
     * the reversal item from the original and the current centroCusto.
     */
    private void cancelarPagamentoFornecedor(Caixa_item ci) {
        if (ci.getEstornado() != null && ci.getEstornado().equals(true)) {
            MetreMessage.dialogAlert("O pagamento já foi cancelado!", region, btnSair1.getScene().getWindow());
        }
        
        if (MetreMessage.dialogConfirm("Atenção", "Confirma o cancelamento do pagamento?", region,
                btnSair1.getScene().getWindow())) {
            //ADICIONA NO CAIXA O VALOR DO PAGAMENTO DE VOLTA
            ci.setRecebimento_json(null);
            ci.setRecebimento_json_processado("S");
            ci.setEstornado(Boolean.TRUE);
            SessaoController.defaultDao.caixaItemService.mergenoreturn(ci);
            SessaoController.defaultDao.caixaItemService.insert(new Caixa_item().cancelarPagamento(ci, SessaoController.centroCusto));
            SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
            refresh();
        }
    }

    /**
     * Works only for Recebimento items linked to an adiantamento. Any other non-account credit
     * passes through with no message and no change.
     */
    private void cancelarRecebimentoDeCreditoDeCliente(Caixa_item ci) {
        //CASO SEJA CREDITO DE CLIENTE
        if(ci.getTipo().equals(CaixaItemStatus.RECEBIMENTO.getDescricao()) && ci.getId_adiantamento() != null){
            if (ci.getEstornado() != null && ci.getEstornado().equals(true)) {
                MetreMessage.dialogAlert("O recebimento já foi cancelado!", region, btnSair1.getScene().getWindow());
            }
            //ESTORNA O CREDITO DO CLIENTE
            if (MetreMessage.dialogConfirm("Atenção", "Confirma o cancelamento do adiantamento do cliente?", region,
                btnSair1.getScene().getWindow())) {
                // The steps run in this order. The original is flagged estornado and the incoming
                // adiantamento set baixado. An outgoing P adiantamento of the same value and
                // client is inserted, and its stored copy builds the caixa reversal. Client credit
                // drops by the item value, the caixa is reprocessed and the card links are
                // removed. Example: a 100.00 client credit leaves credito 100.00 lower with a
                // 100.00 P adiantamento.
                ci.setEstornado(Boolean.TRUE);
                SessaoController.defaultDao.caixaItemService.mergenoreturn(ci);
                //BAIXANDO O RECEBIMENTO ADIANTANTADO DE CLIENTE
                SessaoController.defaultDao.adiantamentoService.CustomMerge("update adiantamento set baixado = 1 "
                        + "where id_adiantamento = " + ci.getId_adiantamento());
                //CRIANDO O ADIANTAMENTO DE SAIDA PARA O ESTORNO
                Adiantamento adiantamentoEntrada = SessaoController.defaultDao.adiantamentoService.getByID(ci.getId_adiantamento(),
                        new Adiantamento());
                Adiantamento adiantamentoSaida = new Adiantamento();
                adiantamentoSaida.setId_recebimento(adiantamentoEntrada.getId_recebimento());
                adiantamentoSaida.setData(new Date());
                adiantamentoSaida.setValor(adiantamentoEntrada.getValor());
                adiantamentoSaida.setOrigem("C");
                adiantamentoSaida.setObservacao("Cancelamento do adiantamento de valor de cliente. Referente á: " + ci.getHistorico() + "");
                adiantamentoSaida.setTipo("P");
                adiantamentoSaida.setId_empresa(adiantamentoEntrada.getId_empresa());
                adiantamentoSaida.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
                adiantamentoSaida.setId_cliente(adiantamentoEntrada.getId_cliente());

                // The Adiantamento returned by insert, not the local object, is passed to the
                // Caixa_item builder.
                Adiantamento retorno = SessaoController.defaultDao.adiantamentoService.insert(adiantamentoSaida);

                SessaoController.defaultDao.caixaItemService.insert(new Caixa_item().cancelarAdiantamentoDeCliente(ci, SessaoController.centroCusto, retorno));
                SessaoController.defaultDao.clienteService.CustomMerge("update cliente set credito = credito - " + ci.getValor() + " where id_cliente = " + adiantamentoEntrada.getId_cliente());
                SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
                // Recebimento rows lose their link to the cancelled adiantamento and its
                // movimento_cartao rows are deleted, both after the caixa was reprocessed.
                SessaoController.defaultDao.movimentoCartaoService.CustomMerge("update recebimento set id_adiantamento = null where id_adiantamento = "+ci.getId_adiantamento());
                SessaoController.defaultDao.movimentoCartaoService.CustomMerge("delete from movimento_cartao where id_adiantamento = "+ci.getId_adiantamento());
                refresh();
            }
        }
    }

    /**
     * Users with the alterar forma right go straight to the dialog, while others need a manager
     * password. That password is looked up as dialogPassword returns it when called with the true
     * flag, with no CriptoUtils step. Null or empty input leaves silently.
     */
    private void alterarFormaRecebimentoDeConta(Caixa_item ci) {
        if (SessaoController.acessoCorrente.getAlterar_forma_recebida()) {
            toAlterarForma(ci);
        } else {
            MetreMessage.dialogAlert("Seu usuário não tem permissão para alterar forma!",
                    region, btnAbrir.getScene().getWindow());
            String pass = MetreMessage.dialogPassword("Informe a senha!!", region, true);
            if (pass == null || pass.isEmpty()) {
                return;
            }

            if (SessaoController.senhasAdministradores.indexOf(pass) >= 0) {
                toAlterarForma(ci);
            } else {
                MetreMessage.dialogAlert("A senha informada não confere!", region,
                        btnAbrir.getScene().getWindow());
            }
        }
    }

    private void toAlterarForma(Caixa_item ci) {
        // The static fields of CaixaAlteracaoRecebimentoController are filled before the window
        // opens. Its controller then has the item, its pedido_recebimento and this screen when the
        // FXML loads.
        CaixaAlteracaoRecebimentoController.caixa_item = ci;
        CaixaAlteracaoRecebimentoController.pedido_recebimento
                = SessaoController.defaultDao.pedidoRecebimentoService.getByID(ci.getId_pedido_recebimento(),
                        new Pedido_recebimento());
        CaixaAlteracaoRecebimentoController.caixaConferidoController = this;

        Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/CaixaAlteracaoRecebimentoFXML.fxml"),
                btnCancelarCupom.getScene().getWindow(), region);
    }

    @FXML
    private void receberClientes(ActionEvent event) {
        try {
            // Set again here, as well as in initialize, before the client receipt form opens. Load
            // errors are logged.
            AppControllerController.caixaConferidoController = this;
            Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/RecebimentoClienteFXML.fxml"), btnRecebimentoClientes.getScene().getWindow(), region);
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    private void updateFilteredData() {
        // Rebuilds the shown rows from the full list, keeping only those matchesFilter accepts,
        // then sorts again.
        itensCaixaFiltrados.clear();
        itensCaixa.stream()
                .filter(c -> matchesFilter(c))
                .forEach(c -> itensCaixaFiltrados.add(c)
                );
        reapplyTableSortOrder();
    }

    private boolean matchesFilter(Caixa_item item) {
        // A null or empty filter accepts every row. Otherwise each field is lowercased and tested
        // for the lowercased filter as a substring. Example: dinh matches forma Dinheiro, and 2.5
        // matches valor 12.50 through BigDecimal.toString.
        String filterString = iptFiltro.getText();
        if (filterString == null || filterString.isEmpty()) {
            return true;
        }
        String lowerCaseFilterString = filterString.toLowerCase();
        if (item.getDataHora().toLowerCase().contains(lowerCaseFilterString)) {
            return true; // Filter matches HORA/DATA
        }
        if (item.getHistorico().toLowerCase().contains(lowerCaseFilterString)) {
            return true; // Filter matches HISTORICO
        }
        if (item.getForma_quitacao().toLowerCase().contains(lowerCaseFilterString)) {
            return true; // Filter matches FORMA
        }
        if (item.getForma_quitacao().toLowerCase().contains(lowerCaseFilterString)) {
            return true; // Filter matches formaRecebimento
        }
        if (item.getValor().toString().toLowerCase().contains(lowerCaseFilterString)) {
            return true; // Filter matches value
        }
        if (OUtils.formataData(item.getData()).toLowerCase().contains(lowerCaseFilterString)) {
            return true; // Filter matches date
        }
        if (OUtils.formataHora(item.getHora()).toLowerCase().contains(lowerCaseFilterString)) {
            return true; // Filter matches time
        }
        return false; // Does not match
    }

    private void reapplyTableSortOrder() {
        // Copies the sort columns because clearing the live list would empty them. Putting the
        // same columns back makes the TableView sort the newly filled items again.
        ArrayList<TableColumn<Caixa_item, ?>> sortOrder = new ArrayList<>(tblMovimentoCaixa.getSortOrder());
        tblMovimentoCaixa.getSortOrder().clear();
        tblMovimentoCaixa.getSortOrder().addAll(sortOrder);
    }

    @FXML
    private void transferirFundos(ActionEvent event) {
        // TransferenciaFundosController receives this instance before the form opens.
        TransferenciaFundosController.caixaConferidoController = this;
        Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/TransferenciaFundosFXML.fxml"),
                iptFiltro.getScene().getWindow(), region);

    }

    /**
     * Returns true only when the pedido exists and every step finishes. Any exception is printed
     * and gives false, with the steps already written left in place. The order is caixa reversal,
     * stock reversal, pedido zeroed and cancelled, mesa freed with no current pedido and a zero
     * total, then pedido and mesa merged. cancelarCupom cancels the printer coupon only on true.
     */
    public boolean estornaConta(Integer id_pedido, String motivo, String cupom) {
        boolean retorno = false;
        try {
            Pedido pedido = SessaoController.defaultDao.pedidoService.getByID(id_pedido, new Pedido());
            if (pedido.getId_pedido() != null) {
                Mesa mesa = SessaoController.defaultDao.mesaService.getByID(pedido.getId_mesa(), new Mesa());
                estornarCaixa(mesa, pedido, cupom);
                estornarEstoque(pedido);
                pedido.setValor_recebido(BigDecimal.ZERO);
                pedido.setTotal_pedido(BigDecimal.ZERO);
                pedido.setSitucao(PedidoStatus.Cancelado.getStatus());
                mesa.setSituacao("Livre");
                mesa.setPedido_corrente(null);
                LogUtils.error("Liberação do pedido no estorno "+pedido.getId_pedido());

                mesa.setValor_total(BigDecimal.ZERO);

                SessaoController.defaultDao.pedidoService.merge(pedido);
                SessaoController.defaultDao.mesaService.merge(mesa);
                retorno = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retorno;
    }

    private void estornaEstoque(Cupom_fiscal cupom) {
        try {
            EstoqueView estoqueView = new EstoqueView();
            Estoque es = new Estoque();
            es.setDt_estoque(new Date());
            es.setDt_processamento(new Date());
            es.setId_empresa(SessaoController.empresaLogada.getId_empresa());
            es.setStatus(true);
            es.setTipo("Cancelamento de Cupom");
            Estoque estRet = SessaoController.defaultDao.estoqueService.insert(es);
            Pedido_item pi = new Pedido_item();
            String sql = "select * from pedido_item where id_pedido = " + cupom.getId_pedido();
            Pedido ped = SessaoController.defaultDao.pedidoService.getByID(cupom.getId_pedido(), new Pedido());
            List<Pedido_item> pedidos = pi.ItensMontagensRegistradosCancelados(SessaoController.defaultDao.pedidoItemService.customSelect(sql, new Pedido_item()));
            pedidos.forEach(pedido -> {
                estoqueView.estornarEstoque(estRet, pedido, ped);
            });
            SessaoController.defaultDao.pedidoDao.cancelarPedido(null, "Cancelamento do ultimo cupom", ped);
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    /**
     * Static and driven only by session state, so it can run without this screen. Receipts are
     * queried with status Recebido.
     */
    public static void estornarCaixa(Mesa mesa, Pedido pedido, String cupom) {
        String sql = "select * from pedido_recebimento where id_pedido = " + pedido.getId_pedido() + " "
                + "and status = 'Recebido'";
        for (Pedido_recebimento pr : SessaoController.defaultDao.pedidoRecebimentoService.customSelect(sql)) {
            if (!"Devolvido".equals(pr.getStatus())) {
                System.out.println("VAI ESTORNOAR ESSE RECEBIMENTO " + pr.getId_pedido_recebimento());
                // Existing items of the receipt are flagged before the Estorno item is inserted,
                // so the new D item stays unflagged. Example history: mesa 12, pedido 345 and
                // document 000123 give Estorno da conta/pedido 12/345 pelo motivo: Cancelamento do
                // ultimo docto de nº 000123.
                SessaoController.defaultDao.caixaItemService.CustomMerge("update caixa_item set estornado = 1 where id_pedido_recebimento = "
                        + pr.getId_pedido_recebimento());

                Caixa_item ci = new Caixa_item();
                ci.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
                Forma_quitacao fq = SessaoController.defaultDao.formasQuitacaoService.getByID(pr.getId_forma_quitacao(),
                        new Forma_quitacao());
                ci.setHistorico("Estorno da conta/pedido " + mesa.getNumero_mesa() + "/" + pedido.getId_pedido() + " pelo motivo: Cancelamento do ultimo docto de nº " + cupom);
                ci.setValor(pr.getValor_recebido());
                ci.setTipo_movimento("D");
                ci.setData(new Date());
                ci.setHora(new Date());
                ci.setId_pedido(pedido.getId_pedido());
                ci.setForma_quitacao(fq.getDescricao());
                ci.setId_forma_quitacao(pr.getId_forma_quitacao());
                ci.setId_pedido_recebimento(pr.getId_pedido_recebimento());
                // The plano de contas comes from the company's estorno parameter, not from the
                // forma.
                ci.setId_plano_contas(SessaoController.parametroEmpresaLogado.getId_plano_contas_estorno_recebimentos());
                ci.setTipo("Estorno");
                SessaoController.defaultDao.caixaItemService.insert(ci);
                pr.setStatus("Devolvido");

                // Forma CR with a client returns the amount to the client's credit and logs an R
                // adiantamento tied to the receipt. The receipt, already set to Devolvido above,
                // is merged after that.
                if (fq.getForma().equals("CR") && pr.getId_cliente() != null) {
                    Cliente cliente = SessaoController.defaultDao.clienteService.getByID(pr.getId_cliente(),
                            new Cliente());

                    SessaoController.defaultDao.clienteService.CustomMerge("update cliente set credito = "
                            + "credito +" + pr.getValor_recebido() + " where id_cliente = " + pr.getId_cliente());

                    Adiantamento adiantamento1 = new Adiantamento();
                    adiantamento1.setData(new Date());
                    adiantamento1.setValor(pr.getValor_recebido());
                    adiantamento1.setObservacao("Estorno de conta e o valor de " + OUtils.formataParaMoeda(pr.getValor_recebido())
                            + " retornou ao saldo retornou para a conta do cliente " + cliente.getNome());
                    adiantamento1.setTipo("R");
                    adiantamento1.setId_empresa(SessaoController.empresaLogada.getId_empresa());
                    adiantamento1.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
                    adiantamento1.setId_cliente(cliente.getId_cliente());
                    adiantamento1.setOrigem("C");
                    adiantamento1.setId_pedido_recebimento(pr.getId_pedido_recebimento());
                    SessaoController.defaultDao.adiantamentoService.insert(adiantamento1);
                }
                SessaoController.defaultDao.pedidoRecebimentoService.merge(pr);
            }
        }
        // After all receipts, the caixa is reprocessed. Then every non-Estorno item of the pedido
        // is flagged estornado, which covers items with no receipt link.
        SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
        SessaoController.defaultDao.caixaItemService.CustomMerge("update caixa_item ci set ci.estornado = 1 "
                + "where ci.tipo != 'Estorno' and id_pedido = " + pedido.getId_pedido());
    }

    /**
     * Opens one Estoque header of tipo Estorno de Conta. Each item kept by
     * ItensMontagensRegistradosCancelados is passed to EstoqueView.estornarEstoque with the stored
     * header. There is no try here, so failures reach the catch in estornaConta.
     */
    private void estornarEstoque(Pedido pedido) {
        EstoqueView estoqueView = new EstoqueView();
        Estoque es = new Estoque();
        es.setDt_estoque(new Date());
        es.setDt_processamento(new Date());
        es.setId_empresa(SessaoController.empresaLogada.getId_empresa());
        es.setStatus(true);
        es.setTipo("Estorno de Conta");
        Estoque estRet = SessaoController.defaultDao.estoqueService.insert(es);
        Pedido_item pi = new Pedido_item();
        String sql = "select * from pedido_item where id_pedido = " + pedido.getId_pedido();
        List<Pedido_item> pedidos = pi.ItensMontagensRegistradosCancelados(SessaoController.defaultDao.pedidoItemService.customSelect(sql, new Pedido_item()));

        for (Pedido_item ped : pedidos) {
            estoqueView.estornarEstoque(estRet, ped, pedido);
        }
    }

    @FXML
    private void troco(ActionEvent event) {
        // TrocoController receives this instance before the change form opens. The button exists
        // only without an ECF, because initialize removes it otherwise.
        TrocoController.caixaConferidoController = this;
        Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/TrocoFXML.fxml"), iptFiltro.getScene().getWindow(),
                region);
    }

    /**
     * Blank or cancelled input does nothing. On a match the table, the totals labels and the grid
     * become visible.
     */
    @FXML
    private void liberarConferencia(ActionEvent event) {
        String senhaCripto = MetreMessage.dialogPassword("Informe a senha do Gerente", region, Boolean.TRUE);
        if (senhaCripto != null && !senhaCripto.trim().isEmpty()) {
            // The value from dialogPassword is matched as returned. Nothing here hides the
            // movements again; only initialize does that, when it runs with tipo fechamento 0.
            if(SessaoController.senhasAdministradores.contains(senhaCripto)){
                tblMovimentoCaixa.setVisible(true);
                lblTotalEntradas.setVisible(true);
                lblTotalSaidas.setVisible(true);
                lblSaldo.setVisible(true);
                gridTotalizadores.setVisible(true);
            }else{
                MetreMessage.dialogAlert("Senha inválida!", region, btnLiberacaoConferencia.getScene().getWindow());
            }
        }
    }

    public void carregaCaixaItens() {
        // Without a caixa id, the table keeps whatever list it already had.
        if (SessaoController.caixaCorrente.getId_caixa() != null) {
            itensCaixa.clear();
            // The table is pointed at the full list first and the totals are rebuilt. The filtered
            // copy is seeded by hand because the listener below is added after the list was
            // filled.
            itensCaixa.addAll(CaixaService.itensCaixa(SessaoController.caixaCorrente));
            tblMovimentoCaixa.setItems(itensCaixa);
            tblMovimentoCaixa.refresh();
            calcularTotalizadores();
            itensCaixaFiltrados.clear();
            itensCaixaFiltrados.addAll(itensCaixa);
            // From now on, each change to itensCaixa, such as the clear and addAll of a later
            // refresh, reruns updateFilteredData with the current filter text.
            itensCaixa.addListener((ListChangeListener) change -> {
                updateFilteredData();
            });
            tblMovimentoCaixa.setItems(itensCaixaFiltrados);

            // Each change of the filter text reruns updateFilteredData against the full list.
            iptFiltro.textProperty().addListener((observable, oldValue, newValue) -> {
                updateFilteredData();
            });
        }
    }
}
