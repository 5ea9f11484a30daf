/*
 * Runs the account-closing screen for a pedido of a mesa, the balcão or delivery. initialize wires
 * the view, start and init load the current pedido and fill the item, receipt and transfer tables,
 * and carregarFormasRecebimento builds one button per payment form. A button or F-key reaches
 * acaoRecebimento, which hands this controller, the pedido and the mesa to the matching dialog
 * controller through that controller's static fields. Receber builds a Pedido_recebimento and
 * recebeMesa records it, either as a partial payment or as the closing one that may emit an ECF
 * coupon or NFC-e, write cash entries, free the mesa and print tickets. Shared state lives in
 * SessaoController statics and in the static recebimentoEmAndamento flag.
 */
package com.obdanix.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXToggleButton;
import com.obdanix.ECF.Pojo.NFCe.ParametrosNFCe;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Resultado;
import com.obdanix.ECF.model.Transferencia;
import com.obdanix.controller.external.CaixaAcrescimoController;
import com.obdanix.controller.external.CaixaCouvertController;
import com.obdanix.controller.external.CaixaDescontoController;
import com.obdanix.controller.external.CaixaTaxaServicoController;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.pojo.SenhaBalcao;
import com.obdanix.view.FechamentoContaView;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.ini4j.Ini;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.controller.recebimento.AdministradoraCartaoController;
import com.obdanix.controller.recebimento.CaixaRecebimentoController;
import com.obdanix.controller.recebimento.ChequeController;
import com.obdanix.controller.recebimento.ColaboradorController;
import com.obdanix.controller.recebimento.CortesiaController;
import com.obdanix.controller.recebimento.NotinhaController;
import com.obdanix.controller.recebimento.RecebimentoCreditoController;
import com.obdanix.controller.recebimento.RecebimentoCustomController;
import com.obdanix.controller.recebimento.RecebimentoTEFController;
import com.obdanix.paf.util.DataUtil;
import com.obdanix.paf.util.OUtils;
import java.math.BigInteger;
import java.util.Date;
import java.util.stream.Collectors;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.ImageView;
import com.obdanix.ECF.Pojo.NFCe.TipoEmissao;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Transacao_tef;
import com.obdanix.paf.util.TefUtil;
import java.util.List;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import com.obdanix.ECF.model.Administradora;
import com.obdanix.ECF.model.Administradora_bandeira;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Cheque;
import com.obdanix.ECF.model.Contas_receber;
import com.obdanix.ECF.model.Cupom_fiscal;
import com.obdanix.ECF.model.Movimento_cartao;
import com.obdanix.service.ComprovantesGenerator;
import java.math.RoundingMode;
import com.rallato.services.interfaces.Impressoes;
import com.obdanix.nfce.NFCEUtil;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.PedidoStatus;
import java.util.ArrayList;
import java.util.HashMap;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.WindowsMessage;
import com.obdanix.view.FechamentoContaEstoque;
import com.obdanix.ECF.model.Produto;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.pojo.Impressora;
import com.obdanix.pojo.Pedido_Impressao;
import java.util.Collection;
import java.util.HashSet;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import com.google.gson.JsonSyntaxException;
import com.obdanix.service.PedidoService;
import javafx.beans.value.ObservableValue;
import javafx.scene.input.KeyCode;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import javafx.scene.paint.Paint;

/*
 * Controller of the bill closing screen. It holds the fields bound to the
 * screen and the event handlers for discounts, surcharges, service fees,
 * couvert, customer data, cancellation and NFC-e numbering.
 */
/*
 * Controller for closing a table or counter account: choosing a payment method,
 * starting the matching receipt flow, building cashier entries and producing payment icons.
 */
public class FechamentoContaController implements Initializable {

    /**
     * Static, so it is shared by every instance of this screen. recebeMesa prints whether it is
     * null and sets it back to null as its last step.
     */
    public static Thread threadLoading;

    /**
     * Set in init from SessaoController.mesaCorrente. It is the mesa handed to the payment
     * dialogs, to AdiantamentoController and to pedidoDao.cancelarPedido in validaMotivo.
     */
    public Mesa mesaReceber;

    /**
     * Loaded in init from the mesa's pedido_corrente, then replaced in initialize by
     * SessaoController.pedidoCorrente when that is non-null. Most handlers, the label totals and
     * the guard checks read this object.
     */
    public Pedido pedido;

    /**
     * Filled by init from the pedido's id_cliente, or with SessaoController.consumidorFinal when
     * the pedido has none. acaoRecebimento reads its CPF for the promissory-note path, and the
     * customer button shows its name.
     */
    public Cliente cliente;
    /**
     * Rows of tblItens. init fills it with only the items whose quantity is positive, sorted by
     * product name. TotalDosProdutos and TaxaServico sum over this list and not over a fresh
     * database read.
     */
    public ObservableList<Pedido_item> itens = FXCollections.observableArrayList();
    /**
     * Used only as the receiver of ItensMontagensRegistradosCancelados in init.
     */
    Pedido_item pi = new Pedido_item();

    /**
     * Set to "1" before the customer dialog opens for a promissory note and to "2" before it opens
     * for a cheque. carregarDadosParaCliente reads it to choose which dialog follows;
     * selecionarCliente clears it so no dialog follows.
     */
    public String situacao = "";
    /**
     * The last payment form chosen. Both the grid buttons and the F-key path pass through
     * acaoRecebimento, which sets it before any dialog opens.
     */
    public Forma_quitacao forma;
    /**
     * Static and read only in the card branch of Receber. When it is non-null it is serialized
     * into the receipt and its valor becomes the receipt's taxa_desagio, taking the place of the
     * bandeira or tipo rate.
     */
    public static Resultado resultado;

    /**
     * When non-null, finalizarPedido sends the user back to the balcão or delivery screen instead
     * of the mesa screen and then sets it to null. initialize also calls novo on it when the ECF
     * check fails for a D or B pedido.
     */
    public static PedidoBalcaoController balcaoController;

    /**
     * Receipts of this pedido whose status is 'Recebido', shown in tblRecebiveis. loadLabels sums
     * their valor_recebido for the already-received and remaining amounts, so the list must be
     * reloaded (init or loadLabelsRecebimentos) after any receipt changes.
     */
    public ObservableList<Pedido_recebimento> recebimentos = FXCollections.observableArrayList();
    /**
     * Transfers whose origin is this pedido, loaded by init for tblTransferencias.
     */
    public ObservableList<Transferencia> transferencias = FXCollections.observableArrayList();
    int existe = 0;
    SenhaBalcao sb = new SenhaBalcao();
    /**
     * Created in start and, if still null, in lancarCaixa. lancarCaixa calls its baixarEstoque
     * when a receipt closes the pedido.
     */
    FechamentoContaView ffv;
    boolean requequerCPFCPNJConsumidorFinal = false;
    public Map cgccpf;
    /**
     * Dates are written with the pattern "MMM dd, yyyy hh:mm:ss a". Both
     * geraContasReceberJsonCorreto methods re-serialize Contas_receber with this instance, so that
     * JSON carries this date format.
     */
    public Gson gson = new GsonBuilder().setDateFormat("MMM dd, yyyy hh:mm:ss a").create();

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
    private Button btnAtendente;
    @FXML
    private Button btnConta;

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
    /**
     * Text typed in darInformacoesAdicionais. When it is non-blank, emiteCupomFiscal copies it
     * into the pedido's observacao and recebeMesa copies it into informacoes_fisco when the pedido
     * is closed.
     */
    String informacoesAdicionais = null;

    @FXML
    private Button btnReceberPorItem;
    @FXML
    private Button btnIdentificado;
    @FXML
    private HBox vBoxInformacoesAdicionais;
    @FXML
    private HBox gridIdentificacao;
    @FXML
    private Label lblAtendente;
    @FXML
    private Button btnAlterarPedido;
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
    private HBox vBoxBotoes;
    @FXML
    private Button btnCouvert;
    @FXML
    private Button btnTaxaServico;
    @FXML
    private VBox gridEsquerda;
    @FXML
    public Region region;
    private VBox gridMoedas;
    @FXML
    private AnchorPane contentCentral;
    @FXML
    private Text lblTotalDescontoPromocional;

    @FXML
    private JFXButton btnInformacoesAdicionais;
    
    @FXML
    private Label lblNumeroConta;
    
    @FXML
    private JFXButton btnNFCe;
    @FXML
    private Label lblNumNFCE;
    @FXML
    private Label lblNumSerie;
    @FXML
    public AnchorPane anchorThread;
    @FXML
    public Text lblThread;
    /**
     * Static and shared by all instances. acaoRecebimento sets it to true right before most
     * dialogs open, and Receber sets it back to false at its end, even after an exception. While
     * it is true, onFunctionKeyPressed ignores F1 to F7.
     */
    public static Boolean recebimentoEmAndamento = false;

    @FXML
    private Text lblTotalDescontoCliente;
    
    /**
     * A random UUID per screen instance, exposed through getId.
     */
    private String id;
    @FXML
    private VBox boxContigencia;
    @FXML
    private VBox boxValidarXML;
    @FXML
    private JFXToggleButton cbContigencia;
    @FXML
    private JFXToggleButton cbValidacao;
    /**
     * Opened lazily during the NFC-e number correction in initialize, and only when a free number
     * has been found.
     */
    private Ini iniNFCE = null;
    /**
     * Static, consumed at most once. The promissory-note branch of Receber copies it into the
     * receipt's id_contas_receber and then sets it back to null, so a later receipt does not reuse
     * the value.
     */
    public static Integer id_contas_receber;
    @FXML
    private VBox boxValidarTEF;
    @FXML
    private JFXToggleButton cbValidacaoTef;
    @FXML
    private HBox hBoxActions;

    
    public void initialize(URL url, ResourceBundle rb) {

        // A new value on every load, so two openings of the screen never share an id.
        id = UUID.randomUUID().toString();

    	lblThread.setText("");
        
        // Registered on every load, so AppControllerController always holds the most recently
        // opened instance.
        AppControllerController.fechamentoContaController = this;
        
        // region is the dim overlay passed to every dialog opened from here. It starts hidden.
        region.setStyle("-fx-background-color: #00000099;");
        region.setVisible(false);
        // With neither an ECF nor NFC-e parameters in the session, the identification and
        // additional-information buttons are taken off the screen. informacoesAdicionais then
        // stays null and the fiscal fields are never filled from it.
        if (SessaoController.ecf == null && SessaoController.parametroNFCE == null) {
            gridIdentificacao.getChildren().remove(btnIdentificado);
            vBoxInformacoesAdicionais.getChildren().remove(btnInformacoesAdicionais);
        }
        
        // Loaded once and cached for the whole session. Only forms flagged usado_ECF for the
        // logged company are kept, forma 'B' is left out, and the rows are ordered by id. That
        // order is the grid order, and the F-key lookup takes the first form of a given code.
        if (SessaoController.formas == null) {
            SessaoController.formas = SessaoController.defaultDao.formasQuitacaoService.customSelect(
                    "select * from forma_quitacao where usado_ECF = 1 and id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and forma not in ('B') order by id_forma_quitacao", new Forma_quitacao());
        }
        //EVENTOS DE TECLADO
        carregaEventoAtalhos();
        // These listeners are added before start runs. loadLabels then calls setSelected on the
        // toggles, and any stored value that differs from a toggle's default fires its listener,
        // which writes the NFC-e INI or iniTef again while the screen opens.
        cbContigencia.selectedProperty().addListener(this::onContingenciaToggled);
        cbValidacao.selectedProperty().addListener(this::onValidacaoNfceChanged);
        cbValidacaoTef.selectedProperty().addListener(this::onValidacaoTefChanged);
        // Exits to the cash-register screen when no caixa is open; otherwise runs init, which
        // loads the pedido, the tables and the payment buttons.
        start();
        // The style class is added on a later pulse of the FX thread, after initialization has
        // finished.
        Platform.runLater(() -> {
            colUnit.getStyleClass().add("colunm-center");
        });
        gridEsquerda.getChildren().remove(gridMoedas);


        // init has already loaded pedido from the database. Here the session object takes its
        // place, so the later handlers and taxaDeEntrega, which edits
        // SessaoController.pedidoCorrente, work on the same instance. When pedidoCorrente is null,
        // init's copy stays.
        if (SessaoController.pedidoCorrente != null) {
            pedido = SessaoController.pedidoCorrente;

            // A pedido with zero couvert loses the couvert button, so the couvert dialog cannot be
            // opened for it.
            if (SessaoController.pedidoCorrente.getCouvert().doubleValue() == 0) {
                vBoxBotoes.getChildren().remove(btnCouvert);
            }
        }

        // Recomputes total_pedido on the session pedido from its parts and refreshes every total
        // label and the TEF and NFC-e controls.
        loadLabels();
        
        // Only when an ECF is configured and FiscalUtil.validaECFLivre() returns false. The screen
        // is then left at once: D and B pedidos go to a new balcão pedido, and all others go to
        // the mesa screen.
        if(SessaoController.ecf != null && !FiscalUtil.validaECFLivre()){
        	if (SessaoController.pedidoCorrente.getTipo_pedido().equalsIgnoreCase("D") || SessaoController.pedidoCorrente.getTipo_pedido().equalsIgnoreCase("B")) {
        		balcaoController.novo("balcao");
        		Modulo.toBalcao(conteudo);
        	} else {
        		Modulo.toMesa2();
			}
        }
        // Applies only in Produção with NFC-e parameters. The query yields the number when
        // ultimaNFe already exists in nota_saida for this series, or when it falls inside an
        // inutilized range; a null result means the number is free.
        if(SessaoController.tipoSistema.equals("Produção") && SessaoController.parametroNFCE != null){
        	
        	//Ao abrir a tela de pagamento, iremos verificar se a proxima NotaNFCE já existe, se eixstir, devemos adiantar para a próxima.
        	
        	//Identifica se existe uma nota com o numero ultima_nfce nesta serie:
        	Integer notaJaExiste = SessaoController.defaultDao.notaSaidaService.CustomQueryInteger("select numero from nota_saida where serie = "+SessaoController.parametroNFCE.getSerie()+" and numero = "+SessaoController.parametroNFCE.getUltimaNFe()
                	+ " union select nota_final from notas_inutilizadas where serie = '" + SessaoController.parametroNFCE.getSerie() + "' and " + SessaoController.parametroNFCE.getUltimaNFe() + " between nota_inicial and nota_final");
        	
        	//recarregar parâmetros NFe:
        	
        	try {
				// Reread from the NFC-e INI file. If reading fails, only a message is printed and
				// the session keeps its previous parameters.
				SessaoController.parametroNFCE = new ParametrosNFCe(new Ini(Util.verificaSeExiste(ControllerUtils.dirNFCe)));
			} catch (Exception e) {
				System.err.println("Erro ao carregar os parametros de NFC-e!");
			} 
        	
            // Moves the number forward one at a time until the query returns null. For example, if
            // 120 and 121 are taken and 122 is free, the loop ends at 122, and that number is
            // stored and shown in lblNumNFCE.
            if(notaJaExiste!= null && notaJaExiste >= 0){
            	Boolean notaNaoCorrigida = true;
            	while (notaNaoCorrigida) {
            		
            		//Adiantamos o proximo numero de NFC-e
                	SessaoController.parametroNFCE.setUltimaNFe(SessaoController.parametroNFCE.getUltimaNFe()+1);
                	
                	System.out.println("SETANDO NOTA PARA: "+SessaoController.parametroNFCE.getUltimaNFe());
                	
                	//Agora revalidamos esta NFC-e para ver se ainda existe:
                	Integer nf = SessaoController.defaultDao.notaSaidaService.CustomQueryInteger("select numero from nota_saida where serie = "+SessaoController.parametroNFCE.getSerie()+" and numero = "+SessaoController.parametroNFCE.getUltimaNFe()
                	+ " union select nota_final from notas_inutilizadas where serie = '" + SessaoController.parametroNFCE.getSerie() + "' and " + SessaoController.parametroNFCE.getUltimaNFe() + " between nota_inicial and nota_final");
                	// A null result ends the loop, and only then is the new number written to the
                	// INI file.
                	if(nf == null){
                		//Se a nota não existir, podemos parar a numeração.
                		notaNaoCorrigida = false;

                		//Agora vamos gravar no arquivo INI:
                	try {
                        	// Opened only once per screen instance.
                        	if(iniNFCE == null){
                        		iniNFCE = new Ini(Util.verificaSeExiste(ControllerUtils.dirNFCe));
								
							}
						
                        	// Writes the current parameters into a freshly opened Ini on the same
                        	// file. A failure is printed and leaves the in-memory value advanced.
                        	try {

                        	   //Salvamos o arquivo novamente:
							SessaoController.parametroNFCE.store(new Ini(Util.verificaSeExiste(ControllerUtils.dirNFCe)));
								
							} catch (Exception e) {
								System.out.println("Erro ao salvar o STORE NFCE;");
							}
                        	
						} catch (Exception e) {
							System.err.println("Erro ao gravar o parametro de NFC-e!");
						} 
                	
                	}
				}
            	
            }
        	
            // Shows the NFC-e button with the number and series the next emission will use.
            btnNFCe.setVisible(true);
        	lblNumNFCE.setText(SessaoController.parametroNFCE.getUltimaNFe().toString());
        	lblNumSerie.setText(SessaoController.parametroNFCE.getSerie().toString());
        }
    }

    /**
     * Blocked when the balcão or Homologação guards stop it. The other guard checks run first and
     * decide whether the dialog opens.
     */
    @FXML
    private void selecionarCliente(ActionEvent event) throws IOException {
        if (validarPedidoRecebido(pedido)) {
            return;
        }
        if (validarPedidoLocalizado()) {
			return;
		}
        // With type "1" and situacao cleared, a later call to carregarDadosParaCliente opens no
        // follow-up dialog, because it acts only on situacao "1" or "2".
        ClienteController.type = "1";
        this.situacao = "";
        ClienteController.fechamentoContaController = this;
        // Opens the customer picker undecorated, over the dimmed region.
        Modulo.novaJanelaAnchorUNDecorated(this.getClass().getResource("/fxml/ClienteFXML.fxml"), lblTaxaServico.getScene().getWindow(), region, true);

    }

    /**
     * The two validarPedidoRecebido guards differ. The no-argument one applies only to balcão
     * pedidos of companies with dados_seguros_balcao; the one taking a Pedido reopens or leaves a
     * pedido whose situation is already Finalizado.
     */
    @FXML
    private void adiantarValores(ActionEvent event) {
    	if (validarPedidoRecebido()) {
			return;
		}
        if (validarPedidoRecebido(pedido)) {
            return;
        }
        if (validarPedidoLocalizado()) {
			return;
		}
        // The advance dialog gets the mesa, the pedido and this controller through static fields,
        // not through constructor arguments.
        AdiantamentoController.mesa = mesaReceber;
        AdiantamentoController.pedido = pedido;
        AdiantamentoController.fechamentoContaController = this;
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/AdiantamentoFXML.fxml"), lblTaxaServico.getScene().getWindow());

    }

    /**
     * Returns true only in Homologação, when the pedido carries a num_pedido. Such a pedido counts
     * as already located and has to be closed on the other side. In Produção it always returns
     * false. If anything throws, for instance a null pedido, it also returns false, so the caller
     * goes on.
     */
    public boolean validarPedidoLocalizado() {
    	try {
			 if(SessaoController.tipoSistema.equals("Homologação")){
				 if(pedido.getNum_pedido()==null) {
		       return false;
			 }else {
				 MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, lblNumeroConta.getScene().getWindow());
	    		
				 return true;
				 
			 }
			 }else {
		       return false;
			 }
		} catch (Exception e) {
			System.out.println("FALOU Q NAO PODE VALIDAR");
			return false;
		}
		
	}

	/**
	 * In Produção, a pedido already linked through num_pedido cannot have its accounts joined
	 * here. The user is told to do it on the Homologação side.
	 */
	@FXML
    private void juntarContas(ActionEvent event) {
		if (validarDescontoAcrescimoTaxa()) {
			MetreMessage.dialogAlert("Altere no homologação!", region, lblNumeroConta.getScene().getWindow());
			return;
		}
    	if (validarPedidoRecebido()) {
			return;
		}
    	
    	if (validarPedidoRecebido(pedido)) {
            return;
        }
    	if (validarPedidoLocalizado()) {
			return;
		}
        // AgruparContasController reaches this screen through its static field.
        AgruparContasController.fechamentoContaController = this;
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/AgruparContasFXML.fxml"), lblTaxaServico.getScene().getWindow(), region);

    }

    @FXML
    private void VerRecebimentos(MouseEvent event) {
    }

    /**
     * When the company requires a password, the typed text is passed through
     * CriptoUtils.criptografaSenha and looked up in senhasAdministradores. Cancelling the dialog
     * returns null and ends silently, and a matching password opens the discount dialog.
     */
    @FXML
    private void concederDesconto(ActionEvent event) throws IOException {
    	if (validarDescontoAcrescimoTaxa()) {
			MetreMessage.dialogAlert("Altere no homologação!", region, lblNumeroConta.getScene().getWindow());
			return;
		}
    	if (validarPedidoRecebido()) {
			return;
		}
		if (validarPedidoRecebido(pedido)) {
            return;
        }
                    
		  if(  SessaoController.parametroEmpresaLogado.getRequer_senha_desconto_acrescimo()){
		    
		    String pass =  MetreMessage.dialogPassword("Informe a senha!", region);
		   
                    if (pass == null) {
                        return;
			    }else{
                           
                        if (SessaoController.senhasAdministradores.indexOf(CriptoUtils.criptografaSenha(pass)) >= 0) {
		    
															CaixaDescontoController.contaController = this;
                                                            Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/CaixaDescontoFXMl.fxml"), lblTaxaServico.getScene().getWindow(), region);
                            
					} else {
                                                            // An empty entry ends silently; only a non-empty
                                                            // password that does not match shows the alert.
                                                            if(!pass.isEmpty() && pass != null){
                                                                MetreMessage.dialogAlert("A senha informada não confere!", region, lblNumeroConta.getScene().getWindow());
                                                            
							}
					}
				}
			
		} else {
			CaixaDescontoController.contaController = this;
			Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/CaixaDescontoFXMl.fxml"), lblTaxaServico.getScene().getWindow(), region);
	    }
		

    }

    /**
     * Same flow as concederDesconto, with the same password rule, but it opens the surcharge
     * dialog.
     */
    @FXML
    private void concederAcrescimo(ActionEvent event) {
    	if (validarDescontoAcrescimoTaxa()) {
			MetreMessage.dialogAlert("Altere no homologação!", region, lblNumeroConta.getScene().getWindow());
			return;
		}
    	if (validarPedidoRecebido()) {
			return;
		}
    	
    	if (validarPedidoRecebido(pedido)) {
            return;
        }
    	
    	if( SessaoController.parametroEmpresaLogado.getRequer_senha_desconto_acrescimo() ){
		    
		    String pass =  MetreMessage.dialogPassword("Informe a senha!", region);
                    if (pass == null) {
                        return;
					} else {
                           
                        if (SessaoController.senhasAdministradores.indexOf(CriptoUtils.criptografaSenha(pass)) >= 0) {
		    
															CaixaAcrescimoController.contaController = this;
                                                            Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/CaixaAcrescimoFXML.fxml"), lblTaxaServico.getScene().getWindow(), region);
                            
					} else {
                                                            if(!pass.isEmpty() && pass != null){
                                                                MetreMessage.dialogAlert("A senha informada não confere!", region, lblNumeroConta.getScene().getWindow());
                                                            
			}
		}
	}
			
		} else {
			CaixaAcrescimoController.contaController = this;
			Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/CaixaAcrescimoFXML.fxml"), lblTaxaServico.getScene().getWindow());
	}
		
    }

    /**
     * The pedido is read again from the database so that num_pedido reflects the other side. In
     * Homologação a pedido that is already linked cannot be cancelled here.
     */
    @FXML
    private void cancelarConta(ActionEvent event) {
    	Pedido pedidoVerificado = SessaoController.defaultDao.pedidoService.getByID(this.pedido.getId_pedido(), this.pedido);
    	if(pedidoVerificado.getNum_pedido()!=null&&SessaoController.tipoSistema.equals("Homologação")) {
			MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, lblNumeroConta.getScene().getWindow());
			return;
			}
		if (validarPedidoRecebido(pedido)) {
			return;
		}
		if (validarPedidoLocalizado()) {
			return;
		}
		// Users whose access allows cancelar_conta go straight to the reason prompt. Everyone else
		// must first type a password found in senhasAdministradores; a wrong one shows "Senha
		// inválida!" and cancels nothing.
		if (SessaoController.acessoCorrente.getCancelar_conta()) {
			if(!validaMotivo()) {
				return;
			}
		} else {
			String senha = MetreMessage.dialogPassword("Informe a senha de Gerente!", region);
			if (senha == null) {
				return;
			}
			if (SessaoController.senhasAdministradores.indexOf(CriptoUtils.criptografaSenha(senha)) >= 0) {
				if(!validaMotivo()) {
					return;
				}

			} else {
				Mensagem.mensagemAlerta("Senha inválida!");
			}
		}
	}

    /**
     * The service-fee dialog is guarded by the requer_senha_remover_taxa_couvert flag, the same
     * flag the couvert dialog uses. The discount and surcharge dialogs use a separate flag.
     */
    @FXML
    private void TaxaDeServico(ActionEvent event) throws IOException {
    	if (validarDescontoAcrescimoTaxa()) {
			MetreMessage.dialogAlert("Altere no homologação!", region, lblNumeroConta.getScene().getWindow());
			return;
		}
    	if (validarPedidoRecebido()) {
			return;
		}
    	
    	if (validarPedidoRecebido(pedido)) {
            return;
        }
    	
    	if (validarPedidoLocalizado()) {
			return;
		}
	
	if( SessaoController.parametroEmpresaLogado.getRequer_senha_remover_taxa_couvert() ){
		    
		    String pass =  MetreMessage.dialogPassword("Informe a senha!", region);
                    if (pass == null) {
                        return;
					} else {
                           
                        if (SessaoController.senhasAdministradores.indexOf(CriptoUtils.criptografaSenha(pass)) >= 0) {
                                                            toRemocaoTaxaServico();
				} else {
                                                            if(!pass.isEmpty() && pass != null){
                                                                MetreMessage.dialogAlert("A senha informada não confere!", region, lblNumeroConta.getScene().getWindow());
                                                            
						}
				}
				}
			
		} else {
                            toRemocaoTaxaServico();
		}
			
    }

    /**
     * Public. It runs the balcão guard again before opening, because callers can reach it without
     * going through TaxaDeServico.
     */
    public void toRemocaoTaxaServico(){
        if (validarPedidoRecebido()) {
			return;
		}
		// The fee dialog receives this controller and the pedido through static fields.
		CaixaTaxaServicoController.fechamentoContaController = this;
		CaixaTaxaServicoController.pedido = pedido;
		Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/CaixaTaxaServicoFXML.fxml"), lblTaxaServico.getScene().getWindow(), region);
    }

    /**
     * Reachable only while btnCouvert is on screen; initialize removes it when the pedido's
     * couvert is zero.
     */
    @FXML
    private void Couvert(ActionEvent event) throws IOException {
    	if (validarDescontoAcrescimoTaxa()) {
			MetreMessage.dialogAlert("Altere no homologação!", region, lblNumeroConta.getScene().getWindow());
			return;
		}
    	if (validarPedidoRecebido()) {
			return;
		}
    	if (validarPedidoRecebido(pedido)) {
            return;
        }
    	if (validarPedidoLocalizado()) {
			return;
		}
        
        if( SessaoController.parametroEmpresaLogado.getRequer_senha_remover_taxa_couvert() ){
		    
		    String pass =  MetreMessage.dialogPassword("Informe a senha!", region);
                    if (pass == null) {
                        return;
					} else {
                           
                        if (SessaoController.senhasAdministradores.indexOf(CriptoUtils.criptografaSenha(pass)) >= 0) {
		    
															CaixaCouvertController.contaController = this;
                                                            Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/CaixaCouvertFXML.fxml"), lblTaxaServico.getScene().getWindow(), region);
                            
					} else {
                                                            if(!pass.isEmpty() && pass != null){
                                                                MetreMessage.dialogAlert("A senha informada não confere!", region, lblNumeroConta.getScene().getWindow());
                                                            
							}
					}
				}
			
		} else {
			CaixaCouvertController.contaController = this;
			Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/CaixaCouvertFXML.fxml"), lblTaxaServico.getScene().getWindow(), region);
	}
        
    }

    /**
     * Works on SessaoController.pedidoCorrente, which after initialize is the same object as
     * pedido whenever the session had one.
     */
    @FXML
    private void taxaDeEntrega(ActionEvent event) {
        if (SessaoController.pedidoCorrente.getTaxa_entrega().doubleValue() == 0) {
            MetreMessage.dialogAlert("A conta não tem taxa de entrega!", region, btnAdiantamento.getScene().getWindow());
        } else if (MetreMessage.dialogConfirm("Atenção!!!", "Deseja remover a taxa de entrega?", region, btnAdiantamento.getScene().getWindow())) {
            
            // The fee is taken out of total_pedido and then set to zero, and the pedido is saved.
            // For example, a total of 58.00 with a delivery fee of 8.00 becomes 50.00.
            SessaoController.pedidoCorrente.setTotal_pedido(SessaoController.pedidoCorrente.getTotal_pedido().subtract(SessaoController.pedidoCorrente.getTaxa_entrega()));
            SessaoController.pedidoCorrente.setTaxa_entrega(BigDecimal.ZERO);
            SessaoController.defaultDao.pedidoService.merge(SessaoController.pedidoCorrente);
            
            // loadLabels rebuilds total_pedido from its parts, so the zero fee also drops out of
            // the figure that is shown.
            loadLabels();
            if (validarPedidoRecebido(SessaoController.pedidoCorrente)) {
				return;
			}
		}
    	
    }

    /**
     * Public, so other code can open the per-item receipt with the same guards.
     */
    @FXML
    public void receberPorItens(ActionEvent event) {
    	if (validarPedidoRecebido()) {
			return;
		}

		if (validarPedidoRecebido(pedido)) {
			return;
		}
		if (validarPedidoLocalizado()) {
			return;
		}
        // The dialog is placed over contentCentral in screen coordinates: same x and y, same
        // width, and 60 pixels taller.
        final Bounds bounds = contentCentral.getBoundsInLocal();
        final Bounds screenBounds = contentCentral.localToScreen(bounds);
        final int x = (int) screenBounds.getMinX();
        final int y = (int) screenBounds.getMinY();
        final double w = contentCentral.getWidth();
        final double h = contentCentral.getHeight();
        RecebimentoItemController.fechamentoContaController = this;
        // Registered in two places, because both RecebimentoItemController and SessaoController
        // hold a reference to this screen.
        SessaoController.fechamentoContaController = this;
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/RecebimentoItemFXML.fxml"), btnAtendente.getScene().getWindow(), x, y, w, h + 60, region);

    }

    
    @FXML
    private void informarDadosCliente(ActionEvent event) {
        if (validarPedidoRecebido(pedido)) {
            return;
        }
        if (validarPedidoLocalizado()) {
			return;
		}
        // The dialog gets the overlay region through a static field. It is opened undecorated,
        // with false as the last argument, where the customer picker passes true.
        InformarDadosClienteController.region = region;
        Modulo.novaJanelaAnchorUNDecorated(this.getClass().getResource("/fxml/InformarDadosClienteFXML.fxml"), btnAdiantamento.getScene().getWindow(), region, false);

    }
    /**
     * Both guards run before cancelar, which repeats only the balcão one.
     */
    @FXML
    private void Cancelar(ActionEvent event) throws IOException {
    	if (validarPedidoRecebido()) {
			return;
		}

		if (validarPedidoRecebido(pedido)) {
			return;
		}
        cancelar();
    }


    public void ReceberVale(Mesa mesa,Pedido pedido, Forma_quitacao forma, BigDecimal valor, String colaborador, Adiantamento adiantamento, String tipo) {
	new Pedido_recebimento(pedido.getId_pedido(), new Date(), valor, colaborador, "", forma.getId_forma_quitacao(),
		new Gson().toJson(adiantamento), SessaoController.empresaLogada);
    }

/**
 * Applies only to companies with dados_seguros_balcao, and only to balcão ("B") pedidos. Returns
 * true, so the caller stops, when the stored pedido is Finalizado (the session is then cleared and
 * the balcão screen opened) or when it carries a num_pedido, with a different message for
 * Homologação and for Produção.
 */
private Boolean validarPedidoRecebido() {
    Boolean parar = false;
    if (!SessaoController.empresaLogada.getDados_seguros_balcao()) {
	return false;
    }
    if (pedido.getTipo_pedido().equals("B")) {
	Pedido pedidoVerificado = SessaoController.defaultDao.pedidoService.getByID(pedido.getId_pedido(), pedido);
	if (pedidoVerificado.getSitucao().equals("Finalizado")) {
	    SessaoController.mesaCorrente = null;
	    SessaoController.pedidoCorrente = null;
	    Modulo.toBalcao(conteudo);
	    parar = true;
	} else if (pedidoVerificado.getNum_pedido() != null
		&& SessaoController.tipoSistema.equals("Homologação")) {
	    MetreMessage.dialogAlert("Esta conta já foi localizada!\nFinalize-a na outra ponta", region,
		    btnReceberPorItem.getScene().getWindow());
	    parar = true;
	} else if (pedidoVerificado.getNum_pedido() != null
		&& SessaoController.tipoSistema.equals("Produção")) {
	    MetreMessage.dialogAlert("Para alterar o pedido cancele do lado Produção e altere do lado homologação!",
		    region, btnReceberPorItem.getScene().getWindow());
	    parar = true;
	}
    }
    return parar;
}

/**
 * Reads the pedido from the database. Returns true only in Produção when the stored pedido already
 * has a num_pedido; every caller then shows "Altere no homologação!" and stops.
 */
public Boolean validarDescontoAcrescimoTaxa() {
    Boolean parar = false;
    Pedido pedidoVerificado = SessaoController.defaultDao.pedidoService.getByID(pedido.getId_pedido(), pedido);
    if (pedidoVerificado.getNum_pedido() != null && SessaoController.tipoSistema.equals("Produção")) {
	return true;
    }
    return parar;
}

/**
 * With comTaxa true, it keeps only the items whose product produtoDao.isIncideTaxaServico reports
 * as liable, at one DAO call per item. For example, items of 30.00 (liable) and 20.00 (not liable)
 * give 30.00 with the fee filter and 50.00 without it. loadLabels always calls it with false.
 */
public BigDecimal TotalDosProdutos(Boolean comTaxa) {
    BigDecimal total = new BigDecimal(BigInteger.ZERO);
    if (comTaxa) {
	// apenas os produtos sobre os quais incide taxa de serviço
	for (Pedido_item pi : itens.stream()
		.filter(item -> SessaoController.defaultDao.produtoDao.isIncideTaxaServico(item.getId_produto()))
		.collect(Collectors.toList())) {
	    total = total.add(pi.getTotal());
	}
    } else {
	for (Pedido_item pi : itens) {
	    total = total.add(pi.getTotal());
	}
    }
    return total;
}

/**
 * Adds taxa_servico_valor of the items flagged incide_taxa_servico. For example, flagged items
 * carrying 1.20 and 0.80 plus an unflagged 2.00 give 2.00.
 */
public BigDecimal TaxaServico() {
    BigDecimal total = new BigDecimal(BigInteger.ZERO);
    total = itens.stream().filter(item -> item.getIncide_taxa_servico()).map(item -> item.getTaxa_servico_valor())
	    .reduce(BigDecimal.ZERO, BigDecimal::add);
    return total;
}
    
/**
 * Places buttons row by row. The column wraps only after ++coluna exceeds qntidadeColunas (2), so
 * each row holds three buttons. Five forms land at (0,0), (1,0), (2,0), then (0,1), (1,1).
 */
public void carregarFormasRecebimento() {
    int row = 0;
    
    int coluna = 0;
    int qntidadeColunas = 2;
    JFXButton button = null;
    VBox vBox = null;
    Label lbl = null;
    for (Forma_quitacao f : SessaoController.formas) {

	
	// Each button grows to fill its grid cell and shows only its graphic, a VBox holding the
	// form's icon and a label.
	button = new JFXButton();
    button.setPrefSize(java.lang.Double.MAX_VALUE, java.lang.Double.MAX_VALUE);
    button.setStyle("-fx-background-color: #03A9F4;");
    vBox = new VBox(3, classByForma(f.getForma()));
    // The label is the form's description followed by its shortcut; a D form reads, for example,
    // "<description> - F1". Forms without a shortcut get no suffix.
    lbl = new Label(f.getDescricao() + getAtalhoByForma(button, f));
    button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    lbl.setStyle("-fx-text-fill: white;");
    lbl.setAlignment(Pos.CENTER);

    vBox.getChildren().add(lbl);
    vBox.setAlignment(Pos.CENTER);
    button.setGraphic(vBox);
    button.setFocusTraversable(false);
    button.setMaxHeight(Double.MAX_VALUE);
    button.setMaxWidth(Double.MAX_VALUE);
    button.setAlignment(Pos.BOTTOM_CENTER);
    // A click goes through onFormaRecebimentoSelected, which stores the form in forma before
    // calling acaoRecebimento, the same as the F-key path.
    button.setOnAction(evento -> onFormaRecebimentoSelected(f, evento));
    idGridMeiosPagamentos.add(button, coluna, row);
   
    
	        if (++coluna > qntidadeColunas) {
		    coluna = 0;
		    row++;
		
    }
}
}

/**
 * Runs the three guards, then opens one dialog per form code. Most dialogs receive the amount
 * still due, total_pedido minus valor_recebido: a 150.00 pedido with 50.00 already received passes
 * 100.00. recebimentoEmAndamento is raised just before a dialog opens, so F-keys stop until
 * Receber finishes.
 */
public void acaoRecebimento(Forma_quitacao f) {
    //Valida se o pedido de balcão já foi finalizado ou localizado
    if (validarPedidoRecebido()) {
	return;
    }
  
     if (validarPedidoRecebido(pedido)) { 
   	 return;
    }
    
     //Valida se a conta já foi localizada
     if (validarPedidoLocalizado()) {
   	  return;
     }
    // the dialogs (Notinha) read the chosen form from here, also when it came from an F key
    forma = f;
    
    // Codes follow the icons in classByForma. T and any custom code fall into the default branch
    // and open the custom receipt dialog.
    switch (f.getForma()) {

	case "D":// Dinheiro
	    CaixaRecebimentoController.fechamentoContaController = this;
	    CaixaRecebimentoController.f = f;
	    CaixaRecebimentoController.mesaReceber = mesaReceber;
	    CaixaRecebimentoController.pedido = pedido;
	    recebimentoEmAndamento = true;
	    Modulo.novaJanelaAnchor(getClass().getResource( "/fxml/CaixaRecebimentoFXML.fxml"),
		    lblTaxaServico.getScene().getWindow(), region);
	    break;
	    
	case "CO": //Cortesia 
	    CortesiaController.fechamentoContaController = this;
	    CortesiaController.f = f;
	    CortesiaController.mesaReceber = mesaReceber;
	    CortesiaController.pedido = pedido;
	    recebimentoEmAndamento = true;
	    Modulo.novaJanelaAnchor(getClass().getResource( "/fxml/CortesiaFXML.fxml"),
		    lblTaxaServico.getScene().getWindow(), region);
	    break;

	case "CR":// Credito
	    RecebimentoCreditoController.fechamentoContaController = this;
	    RecebimentoCreditoController.forma_quitacao = f;
	    RecebimentoCreditoController.mesa = mesaReceber;
	    RecebimentoCreditoController.pedido = pedido;
	    // The credit dialog receives the full amount still due as its starting value.
	    RecebimentoCreditoController.valor = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());
	    recebimentoEmAndamento = true;
	    Modulo.novaJanelaAnchor(getClass().getResource("/fxml/RecebimentoCreditoFXML.fxml"),
		    lblTaxaServico.getScene().getWindow(), region);
	    break;
	    
	case "CD":// Cartao de Debito
	case "CC":// Cartao de Credito

	    // The TEF dialog is chosen only when TEF is configured, the system is in Produção, the
	    // network is reachable and the iniTef flag Configuracao/ativo is true;
	    // onValidacaoTefChanged changes that flag in memory. Otherwise the card is recorded
	    // manually through the card-administrator dialog.
	    if (SessaoController.tef != null && SessaoController.tipoSistema.equals("Produção")
		  && OUtils.netIsAvailable() && SessaoController.iniTef.get("Configuracao", "ativo", Boolean.class)) {
		RecebimentoTEFController.fc = this;
		RecebimentoTEFController.forma = f;
		RecebimentoTEFController.pedido = pedido;
		RecebimentoTEFController.mesa = mesaReceber;
		recebimentoEmAndamento = true;
		Modulo.novaJanelaAnchor(getClass().getResource("/fxml/RecebimentoTefFXML.fxml"),
			lblTaxaServico.getScene().getWindow(), region);

   } else {
		AdministradoraCartaoController.fechamentoContaController = this;
		AdministradoraCartaoController.forma = f;
		AdministradoraCartaoController.mesa = mesaReceber;
		AdministradoraCartaoController.pedido = pedido;
		AdministradoraCartaoController.valor = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());
		recebimentoEmAndamento = true;
		Modulo.novaJanelaAnchor(getClass().getResource("/fxml/AdministradoraCartaoFXML.fxml"),
			lblTaxaServico.getScene().getWindow(), region);
	    }
	    break;

	case "CH":// CHEQUE
	    // The cheque dialog is given the remaining amount twice, as valor and as valorPedido.
	    ChequeController.valor = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());
	    ChequeController.valorPedido = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());
	    ChequeController.pedido = pedido;
	    ChequeController.forma = f;
	    // A cheque needs an identified customer. If the pedido's customer is named CONSUMIDOR
	    // FINAL, the customer picker opens first with situacao "2", and carregarDadosParaCliente
	    // later opens the cheque dialog.
	    if (SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(),
		    new Cliente()).getNome().equals("CONSUMIDOR FINAL")) {
		situacao = "2";
		ClienteController.type = situacao;
		ClienteController.fechamentoContaController = this;
		recebimentoEmAndamento = true;
		Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ClienteFXML.fxml"),
			lblTaxaServico.getScene().getWindow(), region);

	    } else {
		ChequeController.fechamentoContaController = this;
		recebimentoEmAndamento = true;
		Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ChequeFXML.fxml"),
			lblTaxaServico.getScene().getWindow(), region);

	    }
	    break;

        case "N":
	// Nota promissoria-----------------------
	    System.out.println("PEDIDO");
	    // A promissory note also needs an identified customer. CONSUMIDOR FINAL opens the customer
	    // picker with situacao "1", and carregarDadosParaCliente later opens the note dialog.
	    if (SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(),
		    new Cliente()).getNome().equals("CONSUMIDOR FINAL")) {
		situacao = "1";
		ClienteController.type = situacao;
		ClienteController.fechamentoContaController = this;
		Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ClienteFXML.fxml"),
			lblTaxaServico.getScene().getWindow(), region);
	    } else {
		NotinhaController.forma = f;
		NotinhaController.pedido = pedido;
		NotinhaController.valor = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());
		NotinhaController.fechamentoContaController = this;
		recebimentoEmAndamento = true;
		// With obrigar_cpf_vendas_prazo set, a customer whose CPF/CNPJ is null or blank cannot pay
		// by promissory note, and the dialog is not opened.
		if (SessaoController.parametroEmpresaLogado.getObrigar_cpf_vendas_prazo()) {
		    if (cliente.getCgcpf() == null || cliente.getCgcpf().trim().isEmpty()) {
			MetreMessage.dialogAlert(
				"Informe o CPF no cadastro do Cliente para poder vender na forma À Prazo!",
				region, btnCliente.getScene().getWindow());
			return;
		    }
		}
		Modulo.novaJanelaAnchor(getClass().getResource("/fxml/NotinhaFXML.fxml"),
			lblTaxaServico.getScene().getWindow(), region);
	    }
	    break;
	// The V dialog receives the remaining amount, the form, the pedido and the mesa. Receber
	// stores its result as an adiantamento JSON.
	case "V":
	    ColaboradorController.fechamentoContaController = this;
	    ColaboradorController.valor = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());
	    ColaboradorController.forma = f;
	    ColaboradorController.pedido = pedido;
	    ColaboradorController.mesa = mesaReceber;
	    recebimentoEmAndamento = true;
	    Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ColaboradorFXML.fxml"),
		    lblTaxaServico.getScene().getWindow(), region);

	    break;
	default:
	    RecebimentoCustomController.fechamentoContaController = this;
	    RecebimentoCustomController.fechamentoContaController = this;
	    RecebimentoCustomController.f = f;
	    RecebimentoCustomController.pedido = pedido;
	    RecebimentoCustomController.mesaReceber = mesaReceber;
	    recebimentoEmAndamento = true;
	    Modulo.novaJanelaAnchor(getClass().getResource("/fxml/RecebimentoCustomFXML.fxml"),
		    lblTaxaServico.getScene().getWindow(), region);
	    break;
    }

}

/**
 * Clears the session links to the account just handled. mesaCorrente gets a fresh empty Mesa
 * rather than null, while the destination mesa, the pedido and the temporary pedido and items
 * become null.
 */
public void cleanSession() {
    SessaoController.mesaCorrente = new Mesa();
    SessaoController.mesaDestino = null;
    SessaoController.pedidoCorrente = null;
    SessaoController.pedido_temporario = null;
    SessaoController.itensTemporarios = null;
}

/**
 * Writes one credit ("C") cash entry for a receipt that is already saved. It reads the pedido from
 * the database, so its valor_recebido is the stored one. atualizaPedidoRecebidoParcialmente saves
 * the pedido before calling this; the partial branch of recebeMesa calls it before saving. Every
 * exception is logged and swallowed, so a failure leaves no cash entry and shows the caller
 * nothing.
 */
public void lancarCaixa(Pedido_recebimento pr, String obs) {
    try {
	Caixa_item item = new Caixa_item();
	try {
	    // Centro de custo is optional. Any exception, for example no centroCusto in the session,
	    // leaves it unset.
	    item.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
	} catch (Exception e) {
	}
	item.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
	StringBuilder sb = new StringBuilder();
	Pedido pedido = SessaoController.defaultDao.pedidoService.getByID(pr.getId_pedido(), new Pedido());
	Mesa mesa = SessaoController.defaultDao.mesaService.getByID(pedido.getId_mesa(), new Mesa());

	// The history text depends on the pedido type. For a mesa 12 whose comanda is 5, it reads
	// "Recebimento da conta/mesa 12  da comanda 5 recebido na forma de ..." followed by the form
	// description and the formatted amount.
	if (!pedido.getTipo_pedido().equals("B") && !pedido.getTipo_pedido().equals("D")) {
	    sb.append("Recebimento da conta/mesa ").append(mesa.getNumero_mesa()).append(" ");
	    if (mesa.getComandas() != null) {
		String numComanda = pedido.getNumero_comanda();
		sb.append(" da comanda ").append(numComanda).append(" ");
	    }
	} else if (pedido.getTipo_pedido().equals("B")) {
	    sb.append("Recebimento do Balcão ");
	} else if (pedido.getTipo_pedido().equals("D")) {
	    sb.append("Recebimento do Delivery (Nº "+pedido.getId_pedido()+")");
	}

	sb.append("recebido na forma de ")
		.append(SessaoController.defaultDao.formasQuitacaoService.getByID(pr.getId_forma_quitacao(),
			new Forma_quitacao()).getDescricao())
		.append(" no valor de ").append(OUtils.formataParaMoeda(pr.getValor_recebido()));
	item.setId_pedido(pedido.getId_pedido());
	// A non-empty observation is appended after " / ".
	if (obs == null || obs.isEmpty()) {
	    item.setHistorico(sb.toString());
	} else {
	    item.setHistorico(sb.toString() + " / " + obs);
	}

	item.setValor(pr.getValor_recebido());
	item.setTipo_movimento("C");
	// With pdv_caixa_retroativo, the entry is dated on the open caixa's date instead of today; the
	// hour is always the current time.
	if (SessaoController.parametroEmpresaLogado.getPdv_caixa_retroativo()) {
	    item.setData(SessaoController.caixaCorrente.getDt_caixa());
	} else {
	    item.setData(new Date());
	}
	item.setHora(new Date());
	item.setId_pedido_recebimento(pr.getId_pedido_recebimento());
	Forma_quitacao fq = SessaoController.defaultDao.formasQuitacaoService.getByID(pr.getId_forma_quitacao(),new Forma_quitacao());
	item.setForma_quitacao(fq.getDescricao());
	// The entry normally takes the form's plano de contas. A received receipt whose adiantamento
	// JSON contains the "Colaborador" key uses the company's colaborador advance plan instead.
	item.setId_plano_contas(fq.getId_plano_contas());

	if (pr.getStatus().equalsIgnoreCase("Recebido") && pr.getAdiantamento_json() != null
		&& pr.getAdiantamento_json().contains("\"Colaborador\"")) {
	    item.setId_plano_contas(
		    SessaoController.parametroEmpresaLogado.getId_plano_contas_adiantamento_colaborador());
	}

	
	item.setId_pedido(pedido.getId_pedido());
	item.setId_cliente(pr.getId_cliente());
	item.setId_forma_quitacao(pr.getId_forma_quitacao());
	item.setId_pedido_recebimento(pr.getId_pedido_recebimento());
	item.setTipo("Recebimento");
	 // When the stored pedido is fully paid, the entry is marked as the one that closes the
	 // account, stock is lowered through FechamentoContaView and the pedido's cost is calculated.
	 // Example: total 90.00 and stored valor_recebido 90.00 give true; 60.00 gives false.
	 if (pedido.getValor_recebido().doubleValue() >= pedido.getTotal_pedido().doubleValue()) {
	     item.setRecebimento_encerramento_conta(true);
	     if (ffv == null) {
		 ffv = new FechamentoContaView();
	     }

   	     ffv.baixarEstoque(pedido);
   	     //Inicia o calculo do custo do pedido
   	     SessaoController.defaultDao.pedidoDao.calcularCusto(pedido.getId_pedido());
	    
	} else {
	    item.setRecebimento_encerramento_conta(false);
	}
	// The caixa totals are recalculated after each inserted entry.
	SessaoController.defaultDao.caixaItemService.insert(item);
	SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
    } catch (Exception e) {
	LogUtils.info("Erro ao lancarCaixa");
	LogUtils.error(e);
    }

}

// aqui criamos os icones dos botoes das formas ...
public ImageView classByForma(String forma) {

    // Each form code picks its own icon file; V and T share the ticket icon, and unknown codes get
    // the custom icon. The result is always sized 32×32.
    ImageView img = new ImageView();
    switch (forma) {
    case "D":// Dinheiro
	img = new ImageView(getClass().getResource("/icons/Forma-Dinheiro.png").toExternalForm());
	break;
    case "CR":// Credito
	img = new ImageView(getClass().getResource("/icons/Forma-Credito.png").toExternalForm());
	break;
    case "CH":// Cheque
	img = new ImageView(getClass().getResource("/icons/Forma-Cheque.png").toExternalForm());
	break;
    case "N":// Nota promissoria
	img = new ImageView(getClass().getResource("/icons/Forma-Nota-Promissoria.png").toExternalForm());
	break;
    case "V":// Vale
	img = new ImageView(getClass().getResource("/icons/Forma-Ticket.png").toExternalForm());
	break;
    case "CC":// Cartao de Credito
	img = new ImageView(getClass().getResource("/icons/Forma-Credit-Card.png").toExternalForm());
	break;
    case "CD":// Cartao de Debito
	img = new ImageView(getClass().getResource("/icons/Forma-Debit-Card.png").toExternalForm());
	break;
    case "T":// Tickt ou ticket alimentacao
	img = new ImageView(getClass().getResource("/icons/Forma-Ticket.png").toExternalForm());
	break;

    case "CO":// Cortesia
	img = new ImageView(getClass().getResource("/icons/Forma-Cortesia.png").toExternalForm());
	break;
		
    default:// Customizada
	img = new ImageView(getClass().getResource("/icons/Forma-Customizada.png").toExternalForm());
	break;
    }
    img.setFitHeight(32);
    img.setFitWidth(32);
    return img;
}

/**
 * Applies only when a couvert rule is in the session. The pedido's opening time must fall within
 * the rule's window and the rule's day must match the opening day as given by
 * DataUtil.DiaDaSemana. The couvert is then valor × numero_pessoas and is added to total_pedido:
 * 10.00 for 4 people gives 40.00, and a total of 200.00 becomes 240.00. Nothing is saved here.
 */
public void calcularSeHouverCouvert() {
	if (SessaoController.couvertCorrente != null) {

	    Date horaCorrente = pedido.getDt_abertura();
	    Date horaInicio = SessaoController.couvertCorrente.getHora_inicio();
	    Date horaFim = SessaoController.couvertCorrente.getHora_fim();

	    // The opening time is compared with the window's start and with its end.
	    if (((Util.getDiferenaEntreDate(horaCorrente, horaInicio) == 1
		    || Util.getDiferenaEntreDate(horaCorrente, horaInicio) == 0))
		    && ((Util.getDiferenaEntreDate(horaCorrente, horaFim) == -1
			    || Util.getDiferenaEntreDate(horaCorrente, horaFim) == 0))) {
			if(  SessaoController.couvertCorrente.getDia().equals(DataUtil.DiaDaSemana(horaCorrente))){
				
				    pedido.setCouvert(SessaoController.couvertCorrente.getValor()
					    .multiply(new BigDecimal(pedido.getNumero_pessoas().intValue())));
				    pedido.setTotal_pedido(pedido.getTotal_pedido().add(pedido.getCouvert()));
				}
			
			}
	}

    }

	/**
	 * Can be run more than once: the estorno and the customer change both call it again. It clears
	 * the three lists before refilling them, so rows do not pile up. Every exception is logged and
	 * the screen keeps whatever was filled so far.
	 */
	public void init() {
		try {

			// carregar todos os meios de pagamento
			carregarFormasRecebimento();

			// atualizar o total com taxa de servico
			if (!SessaoController.mesaCorrente.getSituacao().equals("Recebendo") && SessaoController.pedidoCorrente.getTipo_pedido().equals("M")) {
				// The DAO pre-processing of the account runs for M pedidos only, and only while
				// the mesa is not already in "Recebendo".
				SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(SessaoController.mesaCorrente, SessaoController.pedidoCorrente);
			}

			// Buscar os Dados
			mesaReceber = SessaoController.mesaCorrente;
			// The pedido is looked up by the mesa's pedido_corrente, so a session mesa with no
			// current pedido leaves nothing to load.
			pedido = SessaoController.defaultDao.pedidoService.getByID(mesaReceber.getPedido_corrente(), new Pedido());

			recebimentos.clear();
			transferencias.clear();
			itens.clear();

			List<Pedido_item> itensDoPedido = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido);
			// Items pass through ItensMontagensRegistradosCancelados, and only rows with a
			// positive quantity are kept. Rows at zero or below therefore never reach the table or
			// the totals.
			itens.addAll(pi.ItensMontagensRegistradosCancelados(itensDoPedido).stream()
					.filter(p -> p.getQuantidade().doubleValue() > 0)
					.collect(Collectors.toList()));

			// Sorted by product name with String.compareTo, which is case-sensitive.
			itens.sort((o1, o2) -> o1.getProduto().compareTo(o2.getProduto()));

			// verificar se existe couvert executa calculo
			if (pedido.getCouvert() != null && pedido.getCouvert().doubleValue() > 0.00) {
				calcularSeHouverCouvert();
				pedido = SessaoController.defaultDao.pedidoService.getByID(pedido.getId_pedido(), new Pedido());
			}

			// A pedido without a customer is given the consumidor final. Its id is set on the
			// pedido in memory only; carregarDadosParaCliente is what saves a customer change.
			if (pedido.getId_cliente() != null) {
				cliente = SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente());
			} else {
				// seta o cliente padrao consumidor final para todo pedido
				cliente = SessaoController.consumidorFinal;
				pedido.setId_cliente(cliente.getId_cliente());
			}

			tblItens.setItems(itens);

			// The cell is a VBox with a blank spacer line, the product name and two group lines. A
			// group line is an empty Text when its reduced code is null, so rows keep the same
			// structure.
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

			// Promotional items show the quantity with 0 decimals; the others use
			// SessaoController.decimaisQuantidade.
			colQtd.setCellValueFactory((cellData) -> {
				Pedido_item item = cellData.getValue();
				if (item.getPrecoPromocional().doubleValue() > 0) {
					return new SimpleStringProperty(OUtils.arredondar(item.getQuantidade(), 0));
				} else {
					return new SimpleStringProperty(OUtils.arredondar(item.getQuantidade(), SessaoController.decimaisQuantidade));
				}
			});
			colUnit.setCellValueFactory((Callback) new PropertyValueFactory("preco"));
			// Shows the item's total with tax. Promotional items use 0 decimals; the others use
			// decimaisUnitario.
			colTotal.setCellValueFactory((cellData) -> {
				Pedido_item item = cellData.getValue();
				if (item.getPrecoPromocional().doubleValue() > 0) {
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
				String forma = SessaoController.defaultDao.pedidoRecebimentoDao.agruparFormas(cellData.getValue().getId_pedido_recebimento());

				cellData.getValue().setFormas(forma);

				return new SimpleStringProperty(forma);

			});
			colValorRec.setCellValueFactory(new PropertyValueFactory<Pedido_recebimento, BigDecimal>("valor_recebido"));
			colNome.setCellValueFactory(new PropertyValueFactory<Pedido_recebimento, String>("nome_cliente"));

			// Each receipt gets a refund button, labelled "Estornar NFC-e" when the receipt holds
			// an NFC-e value and "Estornar" otherwise. It is visible only while the status is
			// "Recebido".
			colAction.setCellValueFactory(((TableColumn.CellDataFeatures<Pedido_recebimento, Button> cellData) -> {

				Button button = null;

				if (cellData.getValue().getNfce() != null && cellData.getValue().getNfce().length() > 0) {
					button = new Button("Estornar NFC-e");
				} else
					button = new Button("Estornar");
				button.getStyleClass().add("btn-danger");
				Button botaoEstorno = button;
				button.setOnAction(e -> {
					estornarPedidoRecebimento(cellData, botaoEstorno);
				});
				button.visibleProperty().setValue(cellData.getValue().getStatus().equals("Recebido"));

				return new SimpleObjectProperty<Button>(button);
			}));

			// Setando os recebimentos já efetuados
			recebimentos.addAll(SessaoController.defaultDao.pedidoRecebimentoService
					.customSelect("Select * from pedido_recebimento where id_pedido =" + pedido.getId_pedido() + " and status = 'Recebido'"));
			tblRecebiveis.setItems(recebimentos);

			// Each cell looks up the origin and destination pedidos and their mesa numbers, two
			// DAO round trips per render, to build "Origem: X / Destino: Y".
			colTransferencia.setCellValueFactory(cellData -> {
				String numeroMesaOrigem = SessaoController.defaultDao.mesaDao
						.getNumeroMesaFromPedido(SessaoController.defaultDao.pedidoDao.pedidoPorID(cellData.getValue().getId_pedido_origem()).getId_mesa());
				String numeroMesaDestino = SessaoController.defaultDao.mesaDao
						.getNumeroMesaFromPedido(SessaoController.defaultDao.pedidoDao.pedidoPorID(cellData.getValue().getId_pedido_destino()).getId_mesa());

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
						.getNumeroMesaFromPedido(SessaoController.defaultDao.pedidoDao.pedidoPorID(cellData.getValue().getId_pedido_destino()).getId_mesa());
				return new SimpleStringProperty(numeroMesaDestino);
			});

			// Only transfers that left this pedido are listed; transfers into it are not.
			transferencias
					.addAll(SessaoController.defaultDao.transferenciaService.customSelect("Select * from transferencia where id_pedido_origem =" + pedido
							.getId_pedido()));
			tblTransferencias.setItems(transferencias);

			// Pega o atendente
			lblAtendente.setText(SessaoController.usuarioCorrente.getNome());

			// Verifica se tem cliente para carregar no info
			btnCliente.setText(cliente.getNome().length() > 21 ? cliente.getNome().substring(0, 21) : cliente.getNome());

			// Mesas with comandas show "mesa/comanda", for example "12/5"; the others show just
			// the mesa number.
			if (mesaReceber.getComandas() != null) {
				lblNumeroConta.setText(mesaReceber.getNumero_mesa() + "/" + pedido.getNumero_comanda());
			} else {
				lblNumeroConta.setText(mesaReceber.getNumero_mesa());
			}

			// buscar valors para os labels
			loadLabels();

			// A pedido already finalized and fully paid leaves the screen here, before the
			// negative-balance check.
			if (validarPedidoRecebido(pedido))
				return;

			// When the amount already received reaches or passes the total, for example after
			// items were transferred away leaving 80.00 against 100.00 received, the payment grid
			// is disabled and a warning that cannot be closed is shown on the next FX pulse.
			if (pedido.getTotal_pedido().doubleValue() <= pedido.getValor_recebido().doubleValue()) {
				idGridMeiosPagamentos.setDisable(true);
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
			LogUtils.error(e);
		}

	}

	/**
	 * Refunds one receipt after confirmation. The order is: cancel on TEF if needed, mark the
	 * receipt 'Devolvido', audit, flag its cash entries as refunded, write a debit sangria entry,
	 * lower the pedido's received amount, raise the mesa total, give back any customer credit,
	 * delete the card movement and the resultado rows, and finally reload the screen through init.
	 */
	private void estornarPedidoRecebimento(TableColumn.CellDataFeatures<Pedido_recebimento, Button> cellData, Button button) {
		if (MetreMessage.dialogConfirm("Atenção!", "Você confirma o estorno deste recebimento?", region, btnAdiantamento.getScene().getWindow())) {
			// Altera o status do Recebimento
			button.setDisable(true);

			// The TEF cancel runs first. If it returns null or false, the method returns here and the
			// receipt keeps its status, with no audit, cash, pedido or mesa change.
			Pedido_recebimento per = SessaoController.defaultDao.pedidoRecebimentoService
					.getByIDCustomQuery("select * from pedido_recebimento where id_pedido_recebimento = " + cellData.getValue()
							.getId_pedido_recebimento(),
							new Pedido_recebimento());
			// cancela a transação no TEF, se o recebimento tiver uma
			try {
				// Only receipts that carry an acquirer go through TEF cancellation; the
				// transaction is found by its control number.
				if (per.getAdiquirente_tef() != null && per.getAdiquirente_tef().length() > 0) {
					Transacao_tef tt = SessaoController.defaultDao.transacaoTefService
							.getByIDCustomQuery("select * from transacao_tef where numero_controle = '" + per.getNumero_controle_tef() + "'",
									new Transacao_tef());
					Boolean retorno = TefUtil.cancelaTef(tt, null, null);
					// A null or false result stops the estorno. An exception from the lookup
					// or the cancel is logged and also stops it.
					if (retorno == null || !retorno) {
						return;
					}
				}
			} catch (Exception e) {
				System.err.println("O Sistema não conseguiu cancelar a transação do TEF, por motivos desconhecidos. Verifique o LOG!");
				LogUtils.error(e);
				return;
			}

			// Marking it 'Devolvido' takes it out of the 'Recebido' queries that init and
			// loadLabelsRecebimentos use.
			SessaoController.defaultDao.pedidoRecebimentoService
					.CustomMerge("update pedido_recebimento set status = 'Devolvido' where id_pedido_recebimento =  " + cellData.getValue()
							.getId_pedido_recebimento());

			// The audit text has the mesa number, the pedido id, the refunded amount and the
			// form's description.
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

			// Cash entries of this receipt stay in the table but are flagged estornado.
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

			// Centro de custo is optional; a missing session value is ignored.
			try {
				ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
			} catch (Exception es) {

			}

			ci.setHora(new Date());

			// Same dating rule as lancarCaixa: the caixa's date with pdv_caixa_retroativo,
			// otherwise today.
			if (SessaoController.parametroEmpresaLogado.getPdv_caixa_retroativo()) {
				ci.setData(SessaoController.caixaCorrente.getDt_caixa());
			} else {
				ci.setData(new Date());
			}
			ci.setId_forma_quitacao(cellData.getValue().getId_forma_quitacao());
			// The sangria is booked on the company's refund plano de contas and tied to the
			// pedido, the form and this receipt.
			ci.setId_plano_contas(SessaoController.parametroEmpresaLogado.getId_plano_contas_estorno_recebimentos());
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

			// caixaDao.sangria records the amount going out of the current caixa, with ci as its
			// entry.
			SessaoController.defaultDao.caixaDao.sangria(cellData.getValue().getValor_recebido(), SessaoController.caixaCorrente, ci);

			// Subtrai o valor estornado do total recebido do pedido
			pedido.setValor_recebido(pedido.getValor_recebido().subtract(cellData.getValue().getValor_recebido()));
			// Example: a pedido with 100.00 received, after refunding 30.00, is saved with 70.00,
			// and the session pedido is replaced by the stored copy.
			SessaoController.defaultDao.pedidoService.merge(pedido);
			Pedido ped = SessaoController.defaultDao.pedidoService.getByID(pedido.getId_pedido(), new Pedido());
			SessaoController.pedidoCorrente = ped;

			// Soma o valor estornado de volta ao total da mesa
			SessaoController.mesaCorrente.setValor_total(SessaoController.mesaCorrente.getValor_total().add(cellData.getValue().getValor_recebido()));
			// The mesa's open balance goes back up by the refunded amount: 0.00 becomes 30.00.
			SessaoController.defaultDao.mesaService.mergenoreturn(SessaoController.mesaCorrente);

			// crédito do cliente usado no recebimento volta ao saldo
			if (per.getId_adiantamento() != null) {
				// A receipt paid from customer credit had an adiantamento of type 'P'. That row is
				// deleted and the same amount is added back to the customer's credit.
				SessaoController.defaultDao.adiantamentoService.CustomMerge("delete from adiantamento where tipo = 'P' and id_adiantamento = " + per.getId_adiantamento());
				SessaoController.defaultDao.clienteService.CustomMerge("update cliente set credito = credito + " + per.getValor_recebido() + " where id_cliente = " + per.getId_cliente());
			}
			// The card movement created for this receipt is deleted.
			SessaoController.defaultDao.movimentoCartaoService
					.CustomMerge("delete from movimento_cartao where id_pedido_recebimento = " + cellData.getValue().getId_pedido_recebimento());

			// Resultado rows tied to this receipt, such as the card-fee expense written by
			// gerarMovimentoCartao, are deleted as well.
			SessaoController.defaultDao.caixaItemService
					.CustomMerge("delete from resultado where id_pedido_recebimento = " + cellData.getValue()
							.getId_pedido_recebimento());

			// Rebuilds every list and label from the database, so the refunded row disappears and
			// the totals change.
			init();

			SessaoController.windowsMensagens.info("Atenção", "Recebimento estornado!");
		}
	}

	/**
	 * First reopens a pedido marked Finalizado that is not fully paid: total 120.00 with 100.00
	 * received goes back to Aberto and loses its closing date. A pedido still Finalizado after
	 * that is treated as already received: it is logged, its mesa is released, an audit is
	 * written, the user is alerted and sent away, and true is returned.
	 */
	private boolean validarPedidoRecebido(Pedido p) {
		if (p.getSitucao().equalsIgnoreCase("Finalizado") && p.getTotal_pedido().doubleValue() > p.getValor_recebido().doubleValue()) {
			p.setSitucao("Aberto");
			p.setDt_fechamento(null);
			SessaoController.defaultDao.pedidoService.merge(p);
		}

		if (p.getSitucao().equalsIgnoreCase("Finalizado")) {
			StringBuilder sb = new StringBuilder();
			sb.append("Pedido finalizado automaticamente...");
			sb.append("\nPedido: ").append(p.getId_pedido());
			sb.append("\nTotal Pedido: ").append(p.getTotal_pedido());
			sb.append("\nTotal Recebido: ").append(p.getValor_recebido());
			sb.append("\nSituação: ").append(p.getSitucao());
			sb.append("\nData Fechamento: ").append(Util.getDataHora(p.getDt_fechamento()));
			LogUtils.error(sb.toString());

			// The mesa is read before the release so the audit can still show its number and
			// pedido_corrente.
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

			// The alert and the navigation run on the FX thread, and they read
			// SessaoController.pedidoCorrente at that moment to choose between balcão and mesa.
			Platform.runLater(() -> {
				Mensagem.mensagemAlerta("Esta conta já foi recebida!");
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
	 * Recomputes total_pedido in memory, without saving: products + service fee + delivery fee +
	 * acréscimo + couvert − desconto − customer unit discounts − desconto_promocional. Example:
	 * 100.00 + 10.00 + 0 + 5.00 + 0 − 3.00 − 2.00 − 0 = 110.00. The amount to receive is that
	 * total minus the sum of the listed receipts.
	 */
	public void loadLabels() {
		// This local list, read fresh from the database, hides the itens field. Only the
		// customer-discount sum uses it; TotalDosProdutos and TaxaServico read the table's field.
		List<Pedido_item> itens = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido.getId_pedido());

		// Each stored item's desconto_unitario is added as it is.
		BigDecimal descProdClientes = itens
				.stream()
				.map(p -> p.getDesconto_unitario())
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		BigDecimal taxaServico = TaxaServico();
		// A null delivery fee or couvert counts as zero. acrescimo, desconto and
		// desconto_promocional are used directly.
		BigDecimal taxaEntrega = pedido.getTaxa_entrega() != null ? pedido.getTaxa_entrega() : new BigDecimal(BigInteger.ZERO);
		BigDecimal valorCouvert = pedido.getCouvert() != null ? pedido.getCouvert() : new BigDecimal(BigInteger.ZERO);
		BigDecimal totalRecebido = recebimentos.stream().map(m -> m.getValor_recebido()).reduce(BigDecimal.ZERO, BigDecimal::add);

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
		// This later setText wins, so the label shows the sum of the listed receipts, not
		// pedido.valor_recebido.
		lblTotalJaRecebido.setText(OUtils.formataParaMoeda(totalRecebido));

		// Only ever enables the delivery-fee button; start decides when it is disabled.
		if (taxaEntrega.doubleValue() > 0) {
			btnTaxaEntrega.setDisable(false);
		}

		// The TEF toggle is shown only under the same conditions acaoRecebimento uses to open the
		// TEF dialog, apart from the ativo flag, which the toggle itself shows.
		if (SessaoController.tef != null && SessaoController.tipoSistema.equals("Produção") && OUtils.netIsAvailable()) {
			boxValidarTEF.setVisible(true);
			cbValidacaoTef.setSelected(SessaoController.iniTef.get("Configuracao", "ativo", Boolean.class));

		} else {
			hBoxActions.getChildren().remove(boxValidarTEF);
		}

		// Outside Produção, or without NFC-e parameters, the NFC-e controls are removed. Removing
		// a node already gone is a no-op, so repeated calls are harmless.
		if (SessaoController.tipoSistema.equals("Produção") && SessaoController.parametroNFCE != null) {
			btnNFCe.setVisible(true);
			boxContigencia.setVisible(true);
			boxValidarXML.setVisible(true);

			lblNumNFCE.setText(SessaoController.parametroNFCE.getUltimaNFe().toString());
			lblNumSerie.setText(SessaoController.parametroNFCE.getSerie().toString());

			cbValidacao.setSelected(SessaoController.parametroNFCE.getValidarXML());
			cbContigencia.setSelected(SessaoController.parametroNFCE.getTipoEmissao().equals(TipoEmissao.CONTIGENCIAOFF));

		} else {
			hBoxActions.getChildren().remove(btnNFCe);
			hBoxActions.getChildren().remove(boxContigencia);
			hBoxActions.getChildren().remove(boxValidarXML);
		}
	}

    /**
     * Reloads only the receipt list and the three money labels. total_pedido is not recomputed, so
     * the labels use the pedido's current fields.
     */
    public void loadLabelsRecebimentos() {

        recebimentos.clear();
        recebimentos.addAll(SessaoController.defaultDao.pedidoRecebimentoService
                .customSelect("Select * from pedido_recebimento where id_pedido =" + pedido.getId_pedido()
                        + " and status = 'Recebido'"));

        tblRecebiveis.setItems(recebimentos);

        // The refresh is deferred to the FX thread so the table redraws after the list has
        // changed.
        Platform.runLater(() -> {
            tblRecebiveis.refresh();
        });

        lblTotalJaRecebido.setText(OUtils.formataParaMoeda(pedido.getValor_recebido()));
        lblTotalAReceber.setText(OUtils.formataParaMoeda(pedido.getTotal_pedido().subtract(pedido.getValor_recebido())));
        lblTotalContaSomada.setText(OUtils.formataParaMoeda(pedido.getTotal_pedido()));
        lblTotalJaRecebido.setText(OUtils.formataParaMoeda(recebimentos.stream()
                .map(m -> m.getValor_recebido())
                .reduce(BigDecimal.ZERO, BigDecimal::add)));
    }

    /**
     * Clears the session's mesa, pedido and temporary items, then leaves the screen. When
     * balcaoController is set, D pedidos start a new delivery pedido and the others start a new
     * balcão pedido; otherwise the mesa screen opens. The pedido field is still read for its type
     * after the session is cleared.
     */
    public void finalizarPedido() {

        try {
            SessaoController.mesaCorrente = null;
            SessaoController.itensTemporarios = null;
            SessaoController.mesaDestino = null;
            SessaoController.pedidoCorrente = null;
        } catch (Exception e) {
            LogUtils.info("Erro ao finalizar o pedido ");
            LogUtils.error(e);

        }

        if (balcaoController != null) {
            System.out.println("HERE" + pedido.getTipo_pedido());
            // For delivery, all of the navigation and the new-pedido setup run together in one
            // runLater. For balcão, novo("balcao") runs at once and only the screen switch is
            // deferred.
            if (pedido.getTipo_pedido().equals("D")) {
                Platform.runLater(() -> {
                    balcaoController = null;
                    Modulo.toBalcao(conteudo);
                    SessaoController.recebimentoItemController = null;
                    AppControllerController.balcaoController.pedidoCorrente.setTipo_pedido("D");
                    AppControllerController.DeliveryController.novo("delivery");
                });
            } else {
                balcaoController = null;
                Platform.runLater(() -> {
                    Modulo.toBalcao(conteudo);
                });

                SessaoController.recebimentoItemController = null;
                AppControllerController.balcaoController.pedidoCorrente.setTipo_pedido("B");
                AppControllerController.balcaoController.novo("balcao");
            }

        } else {
            Platform.runLater(() -> {
                Modulo.toMesa2();
            });

            SessaoController.recebimentoItemController = null;
        }

    }

    /**
     * Runs init first to reload the screen, then puts the chosen customer on the session pedido,
     * saves it and runs the DAO account pre-processing. situacao then decides the follow-up: "1"
     * opens the promissory-note dialog, unless a CPF is required and missing, and "2" opens the
     * cheque dialog. Labels are recomputed at the end.
     */
    public void carregarDadosParaCliente(Cliente cliente) {
        init();
        SessaoController.pedidoCorrente.setId_cliente(cliente.getId_cliente());

        SessaoController.defaultDao.pedidoService.merge(SessaoController.pedidoCorrente);

        SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(
                SessaoController.mesaCorrente,
                SessaoController.pedidoCorrente);

        if (situacao.equals("1")) {

            NotinhaController.fechamentoContaController = this;

            Platform.runLater(() -> {

                if (SessaoController.parametroEmpresaLogado.getObrigar_cpf_vendas_prazo()
                        && (this.cliente.getCgcpf() == null
                        || this.cliente.getCgcpf().trim().isEmpty())) {

                    MetreMessage.dialogAlert("Informe o CPF no cadastro do Cliente para poder vender na forma \u00c0 Prazo!",
                            region, btnCliente.getScene().getWindow());
                } else {

                    Modulo.novaJanelaAnchor(getClass().getResource("/fxml/NotinhaFXML.fxml"),
                            lblTaxaServico.getScene().getWindow(), region);
                }
            });

        } else if (situacao.equals("2")) {

            ChequeController.fechamentoContaController = this;

            Platform.runLater(() -> {

                Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ChequeFXML.fxml"),
                        lblTaxaServico.getScene().getWindow(), region);

            });

        }
        loadLabels();
    }

    /**
     * Requires an open caixa; without one the user is alerted and sent to the caixa screen, and
     * init never runs. A pedido without a type is treated as "M".
     */
    private void start() {
        if (SessaoController.caixaCorrente.getId_caixa() != null) {
            init();

            if (pedido.getTipo_pedido() == null) {
                pedido.setTipo_pedido("M");
                btnAlterarPedido.setVisible(false);
            }

            // D pedidos enable the delivery-fee button, and M pedidos hide the alter button. Other
            // types, such as balcão, show the alter button and disable the delivery fee.
            if (pedido.getTipo_pedido().equals("D")) {
                btnTaxaEntrega.setDisable(false);
                btnAlterarPedido.setVisible(true);
                btnAlterarPedido.setVisible(false);
            } else if (pedido.getTipo_pedido().equals("M")) {
                btnAlterarPedido.setVisible(false);
                btnTaxaEntrega.setDisable(true);
            } else {
                btnAlterarPedido.setVisible(true);
                btnTaxaEntrega.setDisable(true);
            }

        } else {
            try {
                Mensagem.mensagemAlerta("Voc\u00ea n\u00e3o tem caixa aberto. Fa\u00e7a a abertura primeiramente!");
                Modulo.toCaixa(conteudo);
            } catch (IOException e) {
                LogUtils.error(e);
            }
        }

        ffv = new FechamentoContaView();

    }

    /**
     * Builds a Pedido_recebimento for the form, always for valor − troco (100.00 handed over with
     * 15.00 change records 85.00), then passes it to recebeMesa as a "Parcial" or closing receipt
     * according to tipo_recebimento. Some forms also write related records first: customer credit,
     * card movement data, or an expense JSON. recebimentoEmAndamento is cleared at the end either
     * way.
     */
    public void Receber(Mesa mesa, Pedido pedido, Forma_quitacao forma, BigDecimal valor,
            BigDecimal troco, String observacao, String nomeCliente, Cliente cliente, Bandeira bandeira,
            Administradora administradora, Cheque cheque, Administradora_tipo administradora_tipo,
            Contas_receber contas_receber, Adiantamento adiantamento, String tipo_recebimento,
            Object retornoTEF) {
        try {
            pedido.setValor_troco(troco);
            Pedido_recebimento pr = new Pedido_recebimento();
            BigDecimal custoTotal = BigDecimal.ZERO;
            BigDecimal percentual = BigDecimal.ZERO;

            switch (forma.getForma()) {
                case "D":
                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            new Bandeira().getId_bandeira(),
                            new Administradora().getId_administradora(), new Cheque().getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(),
                            new Administradora_tipo().getId_administradora_tipo(),
                            new Contas_receber().getId_contas_receber(), cliente.getId_cliente(), "", "");
                    break;
                case "CO":
                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            new Bandeira().getId_bandeira(),
                            new Administradora().getId_administradora(), new Cheque().getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(),
                            new Administradora_tipo().getId_administradora_tipo(),
                            new Contas_receber().getId_contas_receber(), cliente.getId_cliente(), "", "");
                    // A cortesia is booked as an expense, a Resultado of type "D" on the form's
                    // plano de contas, serialized into the receipt's despesa.
                    Resultado re = new Resultado();
                    re.setId_plano_contas(forma.getId_plano_contas());

                    re.setData_competencia(new Date());
                    re.setData(new Date());
                    re.setTipo("D");
                    Gson gs = new Gson();

                    // Cost is the sum of custo × quantidade over the pedido's stored items.
                    custoTotal = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido).stream().map(p -> p.getCusto().multiply(p.getQuantidade()))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    System.out.println("Custo Dos produtos Da Cortesia: " + custoTotal);

                    // despesa proporcional ao custo dos itens, pela fatia do total paga em cortesia
                    if (custoTotal.doubleValue() > 0) {

                        // The expense is the item cost scaled by the share of the total that the
                        // cortesia covers. Example: 50.00 of a 200.00 total gives percentual
                        // 25.00, and a cost of 80.00 gives an expense of 20.00. Both divisions
                        // round HALF_UP to 2 places; with zero cost no despesa is set.
                        percentual = pr.getValor_recebido().multiply(new BigDecimal(100)).divide(pedido.getTotal_pedido(), 2, RoundingMode.HALF_UP);

                        re.setValor(custoTotal.multiply(percentual).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));

                        pr.setDespesa(gs.toJson(re));
                    }
                    break;

                case "CR":
                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            new Bandeira().getId_bandeira(),
                            new Administradora().getId_administradora(), new Cheque().getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(),
                            new Administradora_tipo().getId_administradora_tipo(),
                            new Contas_receber().getId_contas_receber(), cliente.getId_cliente(), "", "");
                    // The credit receipt is printed with the balance from before this payment,
                    // which is then lowered by the full valor, change not taken off.
                    ComprovantesGenerator.imprimirComprovanteCreditoCliente(
                            cliente,
                            cliente.getCredito(),
                            pr);
                    cliente.setCredito(cliente.getCredito().subtract(valor));

                    // The use of credit is recorded as an adiantamento of type "P" tied to the
                    // customer and the pedido. Its id goes onto the receipt, which lets the refund
                    // delete it and give the credit back.
                    Adiantamento adiantamento2 = new Adiantamento();
                    adiantamento2.setData(new Date());
                    adiantamento2.setValor(valor);
                    adiantamento2
                            .setObservacao("Baixa referente ao recebimento da conta/mesa "
                                    + mesa.getNumero_mesa() + "  do cliente " + cliente
                                    .getNome() + " no dia " + OUtils.formataData(new Date())
                                    + " \u00e0s " + OUtils.formataHora(new Date()));
                    adiantamento2.setTipo("P");
                    adiantamento2.setId_empresa(SessaoController.empresaLogada.getId_empresa());
                    adiantamento2.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
                    adiantamento2.setId_cliente(cliente.getId_cliente());
                    adiantamento2.setId_pedido(pedido.getId_pedido());
                    Adiantamento aa = SessaoController.defaultDao.adiantamentoService.insert(adiantamento2);
                    pr.setId_adiantamento(aa.getId_adiantamento());

                    SessaoController.defaultDao.clienteService.merge(cliente);

                    break;
                case "CD":
                case "CC":
                    Movimento_cartao mc = new Movimento_cartao();
                    // The card fee is looked up for this administradora tipo and bandeira. A
                    // matching administradora_bandeira row gives the fee and due-date term;
                    // without one, the tipo's own fee and term are used.
                    Administradora_tipo atipo = SessaoController.defaultDao.administradoraTipoService.getByID(administradora_tipo.getId_administradora_tipo(), new Administradora_tipo());

                    System.out.println("ABAND: select * from administradora_bandeira where id_administradora_tipo = " + atipo.getId_administradora_tipo() + " and id_bandeira = " + bandeira.getId_bandeira());
                    Administradora_bandeira aBand = SessaoController.defaultDao.administradoraBandeiraService.getByIDCustomQuery("select * from administradora_bandeira where id_administradora_tipo = " + atipo.getId_administradora_tipo() + " and id_bandeira = " + bandeira.getId_bandeira(), new Administradora_bandeira());
                    if (aBand != null && aBand.getId_administradora_bandeira() != null) {
                        // A non-zero bandeira rate is used as it is. With a zero or null rate, the
                        // fee is computed from the tipo passed in, while taxa is stored as zero.
                        // Every fee is valor × rate / 100 rounded DOWN to 2 places: 57.90 at 2.5
                        // gives 1.44.
                        if (aBand.getTaxa() != null && aBand.getTaxa().signum() != 0) {
                            mc.setTaxa(aBand.getTaxa());
                            mc.setValor_taxa(valor.multiply(aBand.getTaxa())
                                    .divide(new BigDecimal(100), 2,
                                            java.math.RoundingMode.DOWN));
                        } else {
                            mc.setTaxa(BigDecimal.ZERO);
                            mc.setValor_taxa(valor.multiply(administradora_tipo.getTaxa()).divide(new BigDecimal(100), 2, java.math.RoundingMode.DOWN));
                        }
                        mc.setDt_vencimento(OUtils.addDia(new Date(), aBand.getPrazo()));
                    } else {
                        mc.setTaxa(atipo.getTaxa());
                        mc.setValor_taxa(valor.multiply(atipo.getTaxa()).divide(new BigDecimal(100), 2, java.math.RoundingMode.DOWN));
                        mc.setDt_vencimento(OUtils.addDia(new Date(), atipo.getPrazo()));
                    }

                    mc.setConciliado(false);
                    mc.setDocumento(pedido.getId_pedido().toString());
                    mc.setDt_lancamento(new Date());
                    mc.setSituacao("Aberto");
                    mc.setTipo(atipo.getTipo());
                    mc.setValor(valor);
                    mc.setValor_recebido(BigDecimal.ZERO);
                    mc.setId_administradora(atipo.getId_administradora());

                    mc.setId_bandeira(bandeira.getId_bandeira());
                    mc.setId_pedido(pedido.getId_pedido());
                    mc.setValor(valor);

                    // The card movement is serialized into the receipt's contas_receber_json.
                    // gerarMovimentoCartao reads it back after the receipt is inserted.
                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            bandeira.getId_bandeira(),
                            administradora.getId_administradora(), cheque.getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(), atipo.getId_administradora_tipo(),
                            null,
                            cliente.getId_cliente(), new Gson().toJson(mc), "", resultado == null ? null : new Gson().toJson(resultado), retornoTEF);
                    // taxa_desagio order: the static resultado's valor when one is set, otherwise
                    // the bandeira rate, otherwise the movement's rate.
                    if (aBand != null && aBand.getId_administradora_bandeira() != null) {
                        pr.setId_administradora_bandeira(aBand.getId_administradora_bandeira());
                        pr.setTaxa_desagio(aBand.getTaxa());
                    }
                    if (resultado != null) {
                        pr.setTaxa_desagio(resultado.getValor());
                    } else if (pr.getTaxa_desagio() == null) {
                        pr.setTaxa_desagio(mc.getTaxa());
                    }

                    break;
                case "CH":
                    // The cheque keeps its id, the contas_receber id and the whole cheque as JSON.
                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            new Bandeira().getId_bandeira(),
                            new Administradora().getId_administradora(), cheque.getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(),
                            new Administradora_tipo().getId_administradora_tipo(),
                            contas_receber.getId_contas_receber(), cliente.getId_cliente(), "",
                            new Gson().toJson(cheque));
                    break;

                case "N":

                    // The note stores the contas_receber as JSON together with its id.
                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            new Bandeira().getId_bandeira(),
                            new Administradora().getId_administradora(), new Cheque().getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(),
                            new Administradora_tipo().getId_administradora_tipo(),
                            contas_receber.getId_contas_receber(), cliente.getId_cliente(),
                            new Gson().toJson(contas_receber), "");
                    // A pending static id_contas_receber takes the place of the id taken from
                    // contas_receber and is used up here.
                    if (id_contas_receber != null) {
                        pr.setId_contas_receber(id_contas_receber);
                        id_contas_receber = null;
                    }

                    break;
                case "V":

                    try {
                        // The vale keeps the adiantamento, possibly null, as JSON.
                        pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                                valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                                new Gson().toJson(adiantamento), SessaoController.empresaLogada);

                        System.out.println("Adiantamento4: " + pr.getAdiantamento_json());

                        // Only advances with por_conta "E" become an expense, computed as in the
                        // cortesia branch but with costs from pedido.getPedidoItemList() instead
                        // of a database read. Exceptions in this branch are logged and the receipt
                        // still goes on to recebeMesa.
                        if (adiantamento != null && adiantamento.getPor_conta().equals("E")) {
                            re = new Resultado();
                            re.setId_plano_contas(forma.getId_plano_contas());

                            re.setData_competencia(new Date());
                            re.setData(new Date());
                            re.setTipo("D");
                            gs = new Gson();

                            custoTotal = pedido.getPedidoItemList().stream().map(p -> p.getCusto().multiply(p.getQuantidade()))
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);

                            if (custoTotal.doubleValue() > 0) {

                                percentual = pr.getValor_recebido().multiply(new BigDecimal(100)).divide(pedido.getTotal_pedido(), 2, RoundingMode.HALF_UP);

                                re.setValor(custoTotal.multiply(percentual)
                                        .divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
                                pr.setDespesa(gs.toJson(re));
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.error(e);
                    }
                    break;
                default:
                    pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(),
                            valor.subtract(troco), nomeCliente, observacao, forma.getId_forma_quitacao(),
                            new Bandeira().getId_bandeira(),
                            new Administradora().getId_administradora(), new Cheque().getId_cheque(),
                            SessaoController.empresaLogada.getId_empresa(),
                            new Administradora_tipo().getId_administradora_tipo(),
                            new Contas_receber().getId_contas_receber(), cliente.getId_cliente(), "", "");
                    break;
            }

            // The amount passed on is the net value, the same one stored in the receipt.
            recebeMesa(tipo_recebimento, pr, pedido, mesa, valor.subtract(troco), observacao);

            // The flag is cleared when recebeMesa returns, and after an exception as well.
            recebimentoEmAndamento = false;
        } catch (Exception e) {
            LogUtils.error(e);
            recebimentoEmAndamento = false;
        }

    }

    /**
     * Emits an ECF coupon for the pedido through FiscalUtil. A balcão pedido that already has a
     * coupon is refused: an alert is shown and finalizarPedido runs on the FX thread, and false is
     * returned. On success, non-card receipts have their contas_receber JSON set to "{}" when
     * contas_a_receber_direto is on, and the pedido takes the coupon's id.
     */
    public boolean emiteCupomFiscal(Pedido pedido) {
        boolean retorno = false;
        FiscalUtil fiscal = new FiscalUtil(this);

        // Non-blank additional information becomes the pedido's observacao before the coupon is
        // built.
        if (informacoesAdicionais != null && !informacoesAdicionais.trim().isEmpty()) {
            pedido.setObservacao(informacoesAdicionais);
        }

        if (pedido.getTipo_pedido().equals("B")) {

            String sqlCupons = "select * from cupom_fiscal cf where cf.id_pedido = " + pedido.getId_pedido();

            List<Cupom_fiscal> cuponsVinculadosAoPedido
                    = SessaoController.defaultDao.cupomFiscalService.customSelect(sqlCupons);
            if (!cuponsVinculadosAoPedido.isEmpty()) {
                Platform.runLater(() -> {
                    Mensagem.mensagemAlerta("J\u00e1 existe um Cupom Fiscal " + cuponsVinculadosAoPedido.get(0).getCoo() + " vinculado a este pedido!");
                    finalizarPedido();
                });
                return false;
            }

            retorno = fiscal.emitirCupomFiscal(fiscal.getCupomFiscalByPedido(pedido));
        } else {
            retorno = fiscal.emitirCupomFiscal(fiscal.getCupomFiscalByPedido(pedido));
        }
        System.out.println("EXECUTOU NA SEQUENCIA DO CUPOM FISCAL");
        if (retorno) {

            // getRecebimentosList is the list built by adicionaRecebimentoNoPedido, which
            // recebeMesa runs before calling this.
            for (Pedido_recebimento pr : pedido.getRecebimentosList()) {

                if (pr.getContas_receber_json() != null && !pr.getContas_receber_json().trim().isEmpty() && pr.getId_administradora() == null && SessaoController.parametroEmpresaLogado.getContas_a_receber_direto()) {

                    pr.setContas_receber_json("{}");

                    SessaoController.defaultDao.pedidoRecebimentoService.merge(pr);
                }

            }

            String sql = "select * from cupom_fiscal where id_pedido=" + pedido.getId_pedido();
            pedido.setId_cupom_fiscal(SessaoController.defaultDao.cupomFiscalService.getByIDCustomQuery(sql, new Cupom_fiscal()).getId_cupom_fiscal());
            System.out.println("EMITIR CUPOM RETORNO" + retorno);
            return retorno;
        } else {
            System.out.println("O Sistema n\u00e3o emitiu o cupom fiscal");
            LogUtils.info("O Sistema n\u00e3o emitiu o cupom fiscal");
            return false;
        }
    }

    /**
     * Builds the pedido's receipt list from the stored 'Recebido' rows plus pr, which has no id
     * yet. The list is rebuilt from the database each time, so calling it again, as the NFC-e
     * branches do, still leaves pr in it once. atualizaPedidoRecebidoTotalmente inserts only the
     * entries without an id.
     */
    private void adicionaRecebimentoNoPedido(Pedido pedido, Pedido_recebimento pr) {
        String query = "select * from pedido_recebimento where status = 'Recebido' and id_pedido = " + pedido.getId_pedido();
        List<Pedido_recebimento> rec = SessaoController.defaultDao.pedidoRecebimentoService.customSelect(query, new Pedido_recebimento());
        rec.add(pr);
        pedido.setRecebimentosList(rec);
    }
    

    /**
     * Records one receipt. For "Parcial" it adds the value and closes the pedido only once the
     * total is reached; any other tipo closes the pedido now. Closing may emit an ECF coupon or an
     * NFC-e, and a failed emission undoes the receipt. Every path that reaches the end writes a
     * "Liberação de Mesa" audit.
     */
    private void recebeMesa(String tipo, Pedido_recebimento pr, Pedido pedido, Mesa mesa, BigDecimal valor, String observacao) {

        if (validarPedidoLocalizado()) {
            return;
        }

        // The stored state decides. A pedido already Finalizado and fully paid is left alone, and
        // the mesa screen opens.
        Pedido p3 = SessaoController.defaultDao.pedidoService.getByID(pedido.getId_pedido(), pedido);

        if (p3.getSitucao().equalsIgnoreCase("Finalizado") && (p3.getValor_recebido().doubleValue() >= p3.getTotal_pedido().doubleValue())) {
            Modulo.toMesa2();
            return;
        }

        adicionaRecebimentoNoPedido(pedido, pr);
        boolean liberacaoEmitida = false;

        // Example of a partial receipt: total 100.00 with 80.00 already received plus 40.00 now
        // gives 120.00, which closes the pedido with troco 20.00. A receipt that keeps the sum
        // under the total goes to the else branch below.
        if (tipo.equals("Parcial")) {
            pedido.setValor_recebido(pedido.getValor_recebido().add(valor));

            if (pedido.getValor_recebido().doubleValue() >= pedido.getTotal_pedido().doubleValue()) {
                //alterar status para finalizado
                pedido.setValor_troco(pedido.getValor_recebido().subtract(pedido.getTotal_pedido()));
                pedido.setSitucao(PedidoStatus.Finalizado.getStatus());
                pedido.setDt_fechamento(new Date());

                if (informacoesAdicionais != null && !informacoesAdicionais.trim().isEmpty()) {
                    pedido.setInformacoes_fisco(informacoesAdicionais);
                }

                if (SessaoController.ecf != null) {

                    // When the coupon is not emitted, all cash entries and receipts of the pedido
                    // are deleted and the screen is left, without the audit.
                    if (!emiteCupomFiscal(pedido)) {
                        SessaoController.defaultDao.caixaItemService.CustomMerge("delete from caixa_item where id_pedido = " + pedido.getId_pedido());
                        SessaoController.defaultDao.caixaItemService.CustomMerge("delete from pedido_recebimento where id_pedido = " + pedido.getId_pedido());
                        finalizarPedido();
                        return;
                    }

                    if (pedido.getId_cupom_fiscal() == null) {
                        Cupom_fiscal cf = SessaoController.defaultDao.cupomFiscalService.getByIDCustomQuery("select * from cupom_fiscal where id_pedido = " + pedido.getId_pedido(), new Cupom_fiscal());
                        pedido.setId_cupom_fiscal(cf.getId_cupom_fiscal());
                    }
                    // Reached only once the pedido is fully paid, which
                    // atualizaPedidoRecebidoParcialmente relies on when it frees the mesa and
                    // clears the session.
                    atualizaPedidoRecebidoParcialmente(pedido, pr, mesa, observacao);

                } else if (SessaoController.tipoSistema.equals("Produção") && SessaoController.parametroNFCE != null && SessaoController.parametroNFCE.getAtivo()) {

                    adicionaRecebimentoNoPedido(pedido, pr);
                    Platform.runLater(() -> lblThread.setText("Emitindo NFC-e"));
                    System.out.println("THIS IS NULL " + (this == null));
                    System.out.println("THIS THREAD IS NULL " + (threadLoading == null));

                    // liberacaoEmitida records that atualizaPedidoRecebidoTotalmente has already
                    // printed the release slip, so the closing block below does not print it
                    // again.
                    if (NFCEUtil.EmitirNFCe(pedido, SessaoController.parametroNFCE.getUltimaNFe().toString(), pedido.getRecebimentosList(), this)) {
                        atualizaPedidoRecebidoTotalmente(pedido, pr, mesa, observacao);
                        liberacaoEmitida = true;
                    } else {
                        System.out.println("ESTORNA OS RECEBIMENTOS FEITOS");
                        System.out.println("NAO EMITIU A NFCE");
                        // On NFC-e failure, the credit and contas-receber records are undone and
                        // the in-memory amount and status are reverted. The method returns before
                        // anything is saved and without the audit.
                        estornarMovimentoCreditoContasReceber(pedido, pr);
                        pedido.setValor_recebido(pedido.getValor_recebido().subtract(valor));
                        pedido.setSitucao(PedidoStatus.Aberto.getStatus());
                        return;
                    }

                } else {
                    atualizaPedidoRecebidoParcialmente(pedido, pr, mesa, observacao);
                }
            } else {
                // A partial receipt lowers the mesa's open balance and is stored right away. A
                // zero-value receipt is not stored. The cash entry is written before the pedido is
                // saved below.
                mesa.setValor_total(mesa.getValor_total().subtract(valor));
                pr.setStatus("Recebido");

                if (pr.getValor_recebido().doubleValue() > 0.0) {
                    Pedido_recebimento pr2 = SessaoController.defaultDao.pedidoRecebimentoService.insert(pr);

                    if (pr2 != null && pr2.getId_pedido_recebimento() != null) {
                        if (pr2.getId_administradora() != null) {
                            gerarMovimentoCartao(pr2);
                        }
                        lancarCaixa(pr2, observacao);
                    }
                }
            }
            // Both are saved after every Parcial path that did not return. A pedido finished here
            // frees its mesa, prints fichas labelled "Multiplas", leaves the screen and prints the
            // release slip unless one was already printed; an error in the slip is only logged.
            // Otherwise only the receipt list is refreshed.
            SessaoController.defaultDao.mesaService.merge(mesa);
            SessaoController.defaultDao.pedidoService.merge(pedido);
            if (pedido.getSitucao().equals("Finalizado")) {
                SessaoController.defaultDao.mesaDao.liberarMesa(mesa);
                imprimirFichas(pedido, "Multiplas");
                finalizarPedido();

                try {
                    if (!liberacaoEmitida) {
                        emitirComprovanteLiberacao(pedido);
                    }
                } catch (Exception e) {
                    LogUtils.error(e);
                    LogUtils.error("Erro ao emitir o comprovante de liberação!");
                }
                System.gc();
            } else {
                loadLabelsRecebimentos();
            }
        } else {
            //ALTERAR STATUS   
            pedido.setSitucao(PedidoStatus.Finalizado.getStatus());
            pedido.setDt_fechamento(new Date());
            pedido.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
            pedido.setData_faturamento(SessaoController.caixaCorrente.getDt_caixa());
            pedido.setValor_recebido(pedido.getValor_recebido().add(valor));

            if (informacoesAdicionais != null && !informacoesAdicionais.trim().isEmpty()) {
                pedido.setInformacoes_fisco(informacoesAdicionais);
            }

            if (SessaoController.ecf != null) {

                // When the coupon is not emitted, the credit and contas-receber records are
                // undone, the pedido's cash entries are deleted and all its receipts are set to
                // 'Devolvido', and the screen is left.
                if (!emiteCupomFiscal(pedido)) {
                    System.out.println("NAO EMITIU CUPOM FISCAL");
                    estornarMovimentoCreditoContasReceber(pedido, pr);
                    SessaoController.defaultDao.caixaItemService.CustomMerge("delete from caixa_item where id_pedido = " + pedido.getId_pedido());
                    SessaoController.defaultDao.caixaItemService.CustomMerge("update pedido_recebimento set status = 'Devolvido' where id_pedido = " + pedido.getId_pedido());
                    finalizarPedido();
                    return;
                }

                // The coupon id is looked up only in Produção when the emission did not set it.
                if (pedido.getId_cupom_fiscal() == null && SessaoController.tipoSistema.equals("Produção")) {
                    Cupom_fiscal cf = SessaoController.defaultDao.cupomFiscalService.getByIDCustomQuery("select * from cupom_fiscal where id_pedido = " + pedido.getId_pedido(), new Cupom_fiscal());
                    pedido.setId_cupom_fiscal(cf.getId_cupom_fiscal());
                }

                atualizaPedidoRecebidoTotalmente(pedido, pr, mesa, observacao);
            } else if (SessaoController.tipoSistema.equals("Produção") && SessaoController.parametroNFCE != null && SessaoController.parametroNFCE.getAtivo()) {

                adicionaRecebimentoNoPedido(pedido, pr);

                // Only a closing screen on display is handed over: NFCEUtil asks the consumer's
                // name/CPF over it. Receipts without the screen (delivery batch) emit without asking.
                if (NFCEUtil.EmitirNFCe(pedido, SessaoController.parametroNFCE.getUltimaNFe().toString(), pedido.getRecebimentosList(), tblItens != null && tblItens.getScene() != null ? this : null)) {
                    atualizaPedidoRecebidoTotalmente(pedido, pr, mesa, observacao);
                } else {
                    System.out.println("ESTORNA OS RECEBIMENTOS FEITOS");
                    System.out.println("NAO EMITIU A NFCE");

                    // On NFC-e failure the pedido is reverted in memory to Aberto, with no closing
                    // date and the value taken off. The method does not return here, so the audit
                    // below is still written.
                    estornarMovimentoCreditoContasReceber(pedido, pr);
                    pedido.setValor_recebido(pedido.getValor_recebido().subtract(valor));
                    pedido.setSitucao(PedidoStatus.Aberto.getStatus());
                    pedido.setDt_fechamento(null);
                }

            } else {
                // Without any fiscal emission, the pedido is closed directly and fichas are
                // printed labelled with the form's description. The receipt list is refreshed only
                // if the pedido did not end up Finalizado.
                atualizaPedidoRecebidoTotalmente(pedido, pr, mesa, observacao);
                imprimirFichas(pedido, SessaoController.defaultDao.formasQuitacaoService.CustomQueryString("select descricao from forma_quitacao where id_forma_quitacao = " + pr.getId_forma_quitacao()));
                if (!pedido.getSitucao().equals("Finalizado")) {
                    loadLabelsRecebimentos();
                }
            }
        }

        // Written on every call that gets this far, partial receipts included.
        Auditoria auditoria = new Auditoria();
        auditoria.setAcao("Liberação de Mesa");
        auditoria.setTabela("Mesa");
        auditoria.setData(new Date());
        auditoria.setData_corrida(new Date());
        auditoria.setHora(new Date());
        auditoria.setDescricao("Mesa " + mesa.getNumero_mesa() + "/" + pedido.getId_pedido() + " liberada através do método: FechamentoContaController.recebeMesa");
        auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        auditoria.setIp(SessaoController.ipMaquina);
        auditoria.setSession_id("Host: " + OUtils.getNamePC());
        SessaoController.defaultDao.auditoriaService.insert(auditoria);

        threadLoading = null;
    }

    /**
     * Undoes what a failed fiscal emission left behind: the newest contas_receber of this pedido
     * and customer, and the newest type 'P' adiantamento of the pedido that no receipt references.
     * The customer's credit is then recomputed as the sum of type 'R' advances minus the sum of
     * type 'P', or 0: 300.00 and 120.00 give 180.00. Exceptions are only printed.
     */
    private void estornarMovimentoCreditoContasReceber(Pedido pedido1, Pedido_recebimento pr) {
        try {
            SessaoController.defaultDao.contasReceberService.CustomMergeNoException("delete from contas_receber where id_conta = '" + pedido1.getId_pedido() + "' and id_cliente = " + pr.getId_cliente() + " order by id_contas_receber desc limit 1");
            SessaoController.defaultDao.contasReceberService.CustomMergeNoException("delete from adiantamento where id_pedido = '" + pedido1.getId_pedido() + "' and id_cliente = " + pr.getId_cliente() + " and tipo = 'P' and id_adiantamento not in (select pr.id_adiantamento from pedido_recebimento pr where pr.id_adiantamento is not null) order by id_adiantamento desc limit 1 ");
            SessaoController.defaultDao.contasReceberService.CustomMerge("update cliente c set c.credito = ifnull(((select sum(a.valor) from adiantamento a where a.id_cliente = c.id_cliente and a.tipo = 'R')-ifnull((select sum(a.valor) from adiantamento a where a.id_cliente = c.id_cliente and a.tipo = 'P'),0)),0) where c.id_cliente = " + pr.getId_cliente());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints fichas only for balcão pedidos in Homologação when modulo_ficha is on. Every item
     * gets a due date of today plus qnt_dia_vencimento_ficha and is saved. Its code is twelve
     * zeros followed by the item id.
     */
    public void imprimirFichas(Pedido pedido1, String forma) {

        if (SessaoController.parametroEmpresaLogado.getModulo_ficha() && pedido1.getTipo_pedido().equals("B") && SessaoController.tipoSistema.equals("Homologação")) {

            List<Pedido_item> todosItens = SessaoController.defaultDao.pedidoItemService.customSelect("select * from pedido_item where id_pedido =" + pedido1.getId_pedido(), new Pedido_item());
            for (Pedido_item iten : todosItens) {
                iten.setDt_vencimento(OUtils.addDia(new Date(), SessaoController.parametroEmpresaLogado.getQnt_dia_vencimento_ficha()));

                SessaoController.defaultDao.pedidoItemService.mergenoreturn(iten);
                Map mapp = new HashMap<>();
                mapp.put("usuario", SessaoController.usuarioCorrente.getUsuario());
                mapp.put("codigo", "000000000000" + iten.getId_pedido_item().toString());
                mapp.put("empresa", SessaoController.empresaLogada.getNome_fantasia());
                mapp.put("vencimento", iten.getDt_vencimento());
                mapp.put("forma", forma);
                mapp.put("imprimeCodigo", SessaoController.parametroEmpresaLogado.getFicha_mostra_numero());

                List<Pedido_item> itnss = new ArrayList<>();

                // An item with quantity 3 adds three entries, each taking the unit price as its
                // total. Each is printed later as its own ficha with quantity 1. A fractional 2.5
                // also gives three, since the loop runs while i < 2.5.
                if (iten.getQuantidade().doubleValue() > 1) {
                    for (int i = 0; i < iten.getQuantidade().doubleValue(); i++) {
                        System.out.println("DELICIA");
                    }

                    for (int i = 0; i < iten.getQuantidade().doubleValue(); i++) {
                        System.out.println("HEREEEE");
                        iten.setTotal(iten.getPreco());
                        BigDecimal qntOriginal = iten.getQuantidade();
                        iten.setQuantidade(BigDecimal.ONE);
                        itnss.add(iten);
                        iten.setQuantidade(qntOriginal);
                    }
                } else {
                    itnss.add(iten);
                }
                for (Pedido_item i : itnss) {
                    // Whole quantities lose their decimal scale, so a ficha shows 2 rather than
                    // 2.000.
                    if (OUtils.isInteiro(i.getQuantidade())) {
                        i.setQuantidade(i.getQuantidade().setScale(0));
                    }
                }
                System.out.println("CHEGOU " + itnss.size());
                // Printing runs on the FX thread, one report per entry, on the default printer.
                Platform.runLater(() -> {
                    for (Pedido_item itns : itnss) {
                        List<Pedido_item> its = new ArrayList<>();
                        itns.setQuantidade(BigDecimal.ONE);
                        its.add(itns);
                        RelatorioUtil.imprimirDestino(mapp, its, SessaoController.impressoraPadrao.getImpressora(), "FICHA_TICKET");
                    }
                });
            }
        }
    }

    /**
     * Writes only to the log file, and only when the company's ativa_log_cupom is on.
     */
    private void gerarLogAuditoriaCupom(String texto) {
        if (SessaoController.parametroEmpresaLogado.getAtiva_log_cupom()) {
            LogUtils.errorOnlyFile(texto);
        }
    }

    // COMPROVANTE DE LIBERAÇÃO
    public void emitirComprovanteLiberacao(Pedido p) {

        // The release slip is printed only when the company enables it, never for delivery. The
        // account number is empty when no mesa is found for the pedido, and the people count is
        // included only when the company works with it.
        if (SessaoController.parametroEmpresaLogado.getEmite_comprovante_liberacao() && !p.getTipo_pedido().equals("D")) {
            String numConta = SessaoController.defaultDao.mesaDao.mesaByPedido(p.getId_pedido()) == null ? "" : SessaoController.defaultDao.mesaDao.mesaByPedido(p.getId_pedido()).getNumero_mesa();
            Map m = new HashMap<>();
            m.put("pEmpresa", SessaoController.empresaLogada.getNome_fantasia());
            m.put("pConta", numConta);
            if (SessaoController.parametroEmpresaLogado.getTrabalha_quantidade_pessoas()) {
                m.put("pNumPessoas", p.getNumero_pessoas().toString());
            }
            m.put("pCliente", SessaoController.defaultDao.clienteService.CustomQueryString("select nome from cliente where id_cliente = " + p.getId_cliente()));
            m.put("pData", "Data: " + OUtils.formataData(p.getDt_fechamento()));
            m.put("pValor", OUtils.formataParaMoeda(p.getValor_recebido()));

            Platform.runLater(() -> RelatorioUtil.imprimirDestino(m, new ArrayList(), SessaoController.impressoraPadrao.getImpressora(), Impressoes.IMPRESSAO_LIBERACAO.getPath()));
        }
    }

    /**
     * Runs only in Produção. In the first branch, a pedido linked through num_pedido has a copy in
     * the Homologação database; receipts missing there are copied over with cash entries, and the
     * copy is closed and its mesa freed. In the second branch, a balcão pedido not yet linked is
     * copied whole into Homologação. Any other case does nothing.
     */
    public void encerrarConta2(Mesa mesa, Pedido pedido) {
        System.out.println("ENCERRAR CONTA 2");
        System.out.println("1"+(SessaoController.tipoSistema.equals("Produção") && SessaoController.empresaLogada.getDados_seguros() && pedido.getNum_pedido() != null));
        System.out.println("2"+(SessaoController.tipoSistema.equals("Produção") && SessaoController.empresaLogada.getBalcao_producao_seguro() && pedido.getNum_pedido() == null 
                && pedido.getTipo_pedido().equals("B")));
        if (SessaoController.tipoSistema.equals("Produção") && SessaoController.empresaLogada.getDados_seguros() && pedido.getNum_pedido() != null) {
            System.out.println("ENCERRAMENTO 2 " + pedido.getNum_pedido());

            FechamentoContaEstoque fce = new FechamentoContaEstoque();
            
            // Each SqlMap here is bound to the Homologação connection, so every insert and merge
            // through them goes to that database.
            SqlMap<Mesa> mesaService = new SqlMap<Mesa>(new Mesa(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Pedido> pedidoService = new SqlMap<Pedido>(new Pedido(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Pedido_item> pedidoItemService = new SqlMap<Pedido_item>(new Pedido_item(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Pedido_recebimento> pedidoRecebimentoService = new SqlMap<Pedido_recebimento>(new Pedido_recebimento(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Usuario> usuarioService = new SqlMap<Usuario>(new Usuario(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Caixa> caixaService = new SqlMap<Caixa>(new Caixa(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Caixa_item> caixaItemService = new SqlMap<Caixa_item>(new Caixa_item(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Forma_quitacao> formaService = new SqlMap<Forma_quitacao>(new Forma_quitacao(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());    
            SqlMap<Movimento_cartao> movimentoCartaoService = new SqlMap<Movimento_cartao>(new Movimento_cartao(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Resultado> resultadoService = new SqlMap<Resultado>(new Resultado(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());

            // The Homologação caixa used is the one open for the current user.
            Caixa anotherCaixa = caixaService.getByIDCustomQuery("select * from caixa where situacao = 'Aberto' and id_usuario = " + SessaoController.usuarioCorrente.getId_usuario(), new Caixa());
            
            if(anotherCaixa==null)
            {
                System.out.println("ANOTHER CAIXA É NULOOOOO");
            }else{
                System.out.println("ANOTHER CAIXA NAO É NULOOOOO");
            }
            
            System.out.println("select * from caixa where situacao = 'Aberto' and id_usuario = " + SessaoController.usuarioCorrente.getId_usuario());
            
            Mesa anotherMesa;
            Pedido anotherPedido = null;
            //pesquisar a mesa pelo numero da mesa e id empresa
            anotherMesa = mesaService.getByIDCustomQuery("select * from mesa "
                    + " where id_empresa = " + SessaoController.empresaLogada.getId_empresa()
                    + " and numero_mesa = " + mesa.getNumero_mesa(), mesa);

            // For M pedidos, the counterpart is the current pedido of the Homologação mesa with
            // the same number; for other types it is the pedido whose id equals num_pedido.
            if (pedido.getTipo_pedido().equals("M")) {
                //pesquisar o ultimo pedido através do ideantificador em anotherMesa do pedido_corrente
                anotherPedido = pedidoService.getByIDCustomQuery("select * from pedido p where p.id_pedido = " + anotherMesa.getPedido_corrente(), new Pedido());
            } else {
                String ppi = pedido.getNum_pedido().toString();
                System.out.println("select * from pedido p where p.id_pedido = " + ppi);
                anotherPedido = pedidoService.getByIDCustomQuery("select * from pedido p where p.id_pedido = " + ppi, new Pedido());
            }

            // A missing or already finalized counterpart ends the sync with no change.
            if (anotherPedido == null || "Finalizado".equals(anotherPedido.getSitucao())) {
                return;
            }

            // BigDecimal.equals also compares scale, so 10.0 and 10.00 count as different here and
            // the Homologação total is overwritten.
            if (!anotherPedido.getTotal_pedido().equals(pedido.getTotal_pedido())) {
                anotherPedido.setTotal_pedido(pedido.getTotal_pedido());
                pedidoService.CustomMerge("update pedido p set p.total_pedido = "+pedido.getTotal_pedido()+" where p.id_pedido = "+anotherPedido.getId_pedido());
            }
            
            try {
                
                // Without an open caixa on the other side, the counterpart is unlinked (num_pedido
                // set to null) so it can be handled by hand, and the sync stops.
                if (anotherCaixa.getId_caixa() == null) {
                    MetreMessage.dialogAlert("O Sistema não localizou o caixa!", region, lblNumeroConta.getScene().getWindow());
                    anotherPedido.setNum_pedido(null);
                    pedidoService.merge(anotherPedido);
                    return;
                }

                if (anotherPedido == null) {
                    MetreMessage.dialogAlert("O Sistema não localizou o pedido na outra ponta!", region, lblNumeroConta.getScene().getWindow());
                    anotherPedido.setNum_pedido(null);
                    pedidoService.merge(anotherPedido);
                    return;
                }

                // Both totals are cut to 2 decimals with DOWN: 45.678 becomes 45.67.
                pedido.setTotal_pedido(pedido.getTotal_pedido().setScale(2,RoundingMode.DOWN));
                anotherPedido.setCpfcnpj(pedido.getCpfcnpj());
                    anotherPedido.setTotal_pedido(anotherPedido.getTotal_pedido().setScale(2,RoundingMode.DOWN));

                System.out.println("pedido.getTotal_pedido() "+pedido.getTotal_pedido());
                System.out.println("anotherPedido.getTotal_pedido() "+anotherPedido.getTotal_pedido());
                if(pedido.getTotal_pedido() != anotherPedido.getTotal_pedido()){
                    anotherPedido.setTotal_pedido(pedido.getTotal_pedido());
                }
                
                if (pedido.getTotal_pedido().equals(anotherPedido.getTotal_pedido())) {

                    if (!anotherPedido.getSitucao().equals("Finalizado")) {

                        List<Pedido_recebimento> rctos = SessaoController.defaultDao.pedidoRecebimentoService.customSelect("select * from pedido_recebimento where status = 'Recebido' and id_pedido = " + pedido.getId_pedido(), new Pedido_recebimento());                                                
                                                
                        List<Pedido_recebimento> rctosHomologacao = pedidoRecebimentoService.customSelect("select * from pedido_recebimento where status = 'Recebido' and id_pedido = " + anotherPedido.getId_pedido(), new Pedido_recebimento());
                                                
                        List<Pedido_recebimento> rctosOK = new ArrayList<>();
                        
                        // Only local 'Recebido' receipts not found in the Homologação list by
                        // indexOf, which uses Pedido_recebimento.equals, are copied.
                        for (Pedido_recebimento rcto : rctos) {
                            if(rctosHomologacao.indexOf(rcto) == -1){
                                rctosOK.add(rcto);
                            }
                        }
                        
                        // Only the last copied receipt's cash entry is flagged
                        // recebimento_encerramento_conta: with three receipts, the third.
                        int last = rctosOK.size();
                        int counter = 1;
                        
                        for (Pedido_recebimento pr : rctosOK) {

                                pr.getId_pedido_recebimento();
                                pr.setId_pedido(anotherPedido.getId_pedido());

                                Pedido_recebimento pr2 = pedidoRecebimentoService.insert(pr);
                                
                                // Each copied receipt has its contas-receber JSON rewritten on the
                                // Homologação side, and a card movement is built there when it has
                                // an administradora.
                                geraContasReceberJsonCorretoInvert(pr2);
                                gerarMovimentoCartao(pr2, movimentoCartaoService, resultadoService);
                                
                                //gravar em Caixa item
                                Forma_quitacao fq = formaService.getByID(pr.getId_forma_quitacao(), new Forma_quitacao());

                                Caixa_item cii = new Caixa_item();
                                cii.setId_caixa(anotherCaixa.getId_caixa());
                                cii.setId_plano_contas(fq.getId_plano_contas());
                                cii.setHistorico("Recebimento da conta/mesa "+anotherMesa.getNumero_mesa()+" recebido na forma de " + fq.getDescricao() + " no valor de "+OUtils.formataParaMoeda( pr.getValor_recebido()));
                                cii.setValor(pr.getValor_recebido());
                                cii.setTipo_movimento("C"); //Crédito
                                cii.setForma_quitacao(fq.getDescricao());
                                cii.setData(new Date());
                                cii.setHora(new Date());
                                cii.setId_forma_quitacao(pr.getId_forma_quitacao());
                                cii.setId_pedido(anotherPedido.getId_pedido());
                                cii.setId_pedido_recebimento(pr2.getId_pedido_recebimento());
                                cii.setTipo("Recebimento");
                                cii.setEstornado(false);
                                try {
                                    cii.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                                } catch (Exception e) {
                                }
                                
                                if(counter == last){
                                    cii.setRecebimento_encerramento_conta(true);
                                }else{
                                    cii.setRecebimento_encerramento_conta(false);
                                }

                                caixaItemService.insert(cii);
                                counter++;
                        }

                        // The counterpart takes this pedido's received amount and change and is
                        // closed; its mesa is then freed with a zero balance.
                        anotherPedido.setValor_recebido(pedido.getValor_recebido());
                        anotherPedido.setValor_troco(pedido.getValor_troco());
                        anotherPedido.setDt_fechamento(new Date());
                        anotherPedido.setSitucao(PedidoStatus.Finalizado.getStatus());
                        pedidoService.merge(anotherPedido);

                        anotherMesa.setSituacao("Livre");
                        anotherMesa.setPedido_corrente(null);
                        //atualiza Log
                        LogUtils.error("Liberação do pedido no recebimento outro " + anotherPedido.getId_pedido());
                        anotherMesa.setValor_total(BigDecimal.ZERO);
                        mesaService.merge(anotherMesa);
                        
                        Platform.runLater(() -> {
                            lblThread.setText("Baixando Estoque");
                        });

                        // Stock is lowered against the Homologação copy.
                        fce.baixarEstoque(anotherPedido);

                    }

                } else {
                    // When the totals still differ, the counterpart is unlinked and the user is
                    // asked to do it by hand.
                    anotherPedido.setNum_pedido(null);
                    pedidoService.merge(anotherPedido);
                    MetreMessage.dialogAlert("O Pedido sofre alteração.\nFaça o procedimento manual!", region, lblNumeroConta.getScene().getWindow());
                }

            } catch (Exception e) {

                // Any exception warns the user and tries to unlink the counterpart. A failure of
                // that last step is only logged.
                e.printStackTrace();
                LogUtils.error(e);
                WindowsMessage wm = new WindowsMessage();
                wm.warn("Atenção", "O Sistema não localizou o caixa.\nVerifique-o posteriormente!");

                try {
                    anotherPedido.setNum_pedido(null);
                    pedidoService.merge(anotherPedido);
                } catch (Exception ex) {
                    LogUtils.error(ex);
                    ex.printStackTrace();
                    System.out.println("NAO ACHOU O OUTRO PEDIDO");
                }

            }

        } else if (SessaoController.tipoSistema.equals("Produção") && SessaoController.empresaLogada.getBalcao_producao_seguro() && pedido.getNum_pedido() == null && pedido.getTipo_pedido().equals("B")) {
            // Copies a balcão pedido not yet linked into Homologação as a new pedido, with its
            // items and receipts, and writes cash entries there.
            FechamentoContaEstoque fce = new FechamentoContaEstoque();
            //envia o pedido para a homologação como um pedido de venda
            SqlMap<Mesa> mesaService = new SqlMap<Mesa>(new Mesa(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Pedido> pedidoService = new SqlMap<Pedido>(new Pedido(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Pedido_item> pedidoItemService = new SqlMap<Pedido_item>(new Pedido_item(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Pedido_recebimento> pedidoRecebimentoService2 = new SqlMap<Pedido_recebimento>(new Pedido_recebimento(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Usuario> usuarioService = new SqlMap<Usuario>(new Usuario(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Caixa> caixaService = new SqlMap<Caixa>(new Caixa(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Caixa_item> caixaItemService = new SqlMap<Caixa_item>(new Caixa_item(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Contas_receber> contaReceberService = new SqlMap<Contas_receber>(new Contas_receber(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Forma_quitacao> formaService = new SqlMap<Forma_quitacao>(new Forma_quitacao(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Movimento_cartao> movimentoCartaoService = new SqlMap<Movimento_cartao>(new Movimento_cartao(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Resultado> resultadoService = new SqlMap<Resultado>(new Resultado(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
                    

            Caixa anotherCaixa = caixaService.getByIDCustomQuery("select * from caixa where situacao = 'Aberto' and id_usuario = " + SessaoController.usuarioCorrente.getId_usuario(), new Caixa());

            Pedido outroPedido = new Pedido().copiarPedido(pedido);
            // The copy is attached to the Homologação mesa numbered '999999999', and its
            // num_pedido holds this pedido's id, linking the two.
            Mesa mhom = mesaService.getByIDCustomQuery("Select * from mesa m where m.numero_mesa = '999999999'", mesa);
            outroPedido.setId_mesa(mhom.getId_mesa());
            outroPedido.setId_pedido(null);
            outroPedido.setNum_pedido(pedido.getId_pedido());
            outroPedido.setId_cupom_fiscal(null);
            

            Pedido outroPedido2 = pedidoService.insert(outroPedido);
             // Items are copied with a null id, so each insert creates a new row under the copy.
             List<Pedido_item> itensDoPedido = SessaoController.defaultDao.pedidoItemService.customSelect("Select * from pedido_item where id_pedido = "+pedido.getId_pedido(), new Pedido_item());
            for(Pedido_item pedido_item : itensDoPedido){
                pedido_item.setId_pedido_item(null);
                pedido_item.setId_pedido(outroPedido2.getId_pedido());
                pedido_item = pedidoItemService.insert(pedido_item);
            }
            
            // Every receipt of the pedido is copied whatever its status, but cash entries below
            // are written only for the 'Recebido' ones.
            List<Pedido_recebimento> recebimentos = SessaoController.defaultDao.pedidoRecebimentoService.customSelect("Select * from pedido_recebimento where id_pedido = "+pedido.getId_pedido(), new Pedido_recebimento());
            
            for (Pedido_recebimento rec : recebimentos) {
                
                rec.setId_pedido(outroPedido2.getId_pedido());
                rec.setId_pedido_recebimento(null);
                
                Pedido_recebimento rec2 = pedidoRecebimentoService2.insert(rec);
                
                geraContasReceberJsonCorretoInvert(rec2);
                gerarMovimentoCartao(rec2, movimentoCartaoService, resultadoService);
                
                // With contas_a_receber_direto, a non-card receipt carrying contas-receber JSON
                // also gets its Contas_receber row inserted in Homologação right away.
                if (rec2.getContas_receber_json() != null && !rec2.getContas_receber_json().trim().isEmpty() && rec2.getId_administradora() == null && SessaoController.parametroEmpresaLogado.getContas_a_receber_direto()) {
                    geraContasReceberJsonCorretoInvert(rec2);
                    contaReceberService.insert(OUtils.gson.fromJson(rec2.getContas_receber_json(), Contas_receber.class));
                    pedidoRecebimentoService2.merge(rec2);
                    System.out.println("Gerei o contas a receber em tempo real no homologação!!!");
                }
                
                // The receipt now carries the Homologação id, so the cash-entry loop below links
                // each entry to the copied receipt.
                rec.setId_pedido_recebimento(rec2.getId_pedido_recebimento());
            }
            
            // last counts the 'Recebido' receipts; the entry of the last one is flagged as closing
            // the account.
            int last = Integer.parseInt(recebimentos.stream().filter(p -> p.getStatus().equals("Recebido")).count()+"");
            
            int counter = 1; 
            
            for (Pedido_recebimento pr : recebimentos.stream().filter(p -> p.getStatus().equals("Recebido")).collect(Collectors.toList())) {

                pr.getId_pedido_recebimento();
                pr.setId_pedido(outroPedido2.getId_pedido());
                //gravar em Caixa item
                Forma_quitacao fq = formaService.getByID(pr.getId_forma_quitacao(), new Forma_quitacao());

                Caixa_item cii = new Caixa_item();
                cii.setId_caixa(anotherCaixa.getId_caixa());
                cii.setId_plano_contas(fq.getId_plano_contas());
                cii.setHistorico("Recebimento da conta/mesa "+mhom.getNumero_mesa()+" recebido na forma de " + fq.getDescricao() + " no valor de "+OUtils.formataParaMoeda( pr.getValor_recebido()));
                cii.setValor(pr.getValor_recebido());
                cii.setTipo_movimento("C"); //Crédito
                cii.setForma_quitacao(fq.getDescricao());
                cii.setData(new Date());
                cii.setHora(new Date());
                cii.setId_forma_quitacao(pr.getId_forma_quitacao());
                cii.setId_pedido(outroPedido2.getId_pedido());
                cii.setId_pedido_recebimento(pr.getId_pedido_recebimento());
                cii.setTipo("Recebimento");
                cii.setEstornado(false);
                try {
                    cii.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                } catch (Exception e) {
                }
                if(counter == last){
                    cii.setRecebimento_encerramento_conta(true);
                }else{
                    cii.setRecebimento_encerramento_conta(false);
                }
                
                caixaItemService.insert(cii);
                
                counter++;
                
            }
            fce.baixarEstoque(outroPedido2);
        } else {
            System.out.println("NOTHING");
        }
    }


    /**
     * In Produção with dados_seguros, copies the pedido, its items and its 'Recebido' receipts
     * into Homologação on the mesa numbered 999999999 of this company. It writes cash entries
     * there, frees that mesa and lowers stock. A missing open caixa, or any exception, only alerts
     * the user.
     */
    public void encerrarBalcao(Mesa mesa, Pedido pedido) {

        if(SessaoController.tipoSistema.equals("Produção") && SessaoController.empresaLogada.getDados_seguros()) {
            FechamentoContaEstoque fce = new FechamentoContaEstoque();
            SqlMap<Mesa> mesaService = new SqlMap<>(new Mesa(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Pedido> pedidoService = new SqlMap<>(new Pedido(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Pedido_item> pedidoItemService = new SqlMap<>(new Pedido_item(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Pedido_recebimento> pedidoRecebimentoService = new SqlMap<>(new Pedido_recebimento(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Caixa> caixaService = new SqlMap<>(new Caixa(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Caixa_item> caixaItemService = new SqlMap<>(new Caixa_item(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Forma_quitacao> formaService = new SqlMap<>(new Forma_quitacao(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            Caixa anotherCaixa = caixaService.getByIDCustomQuery("select * from caixa where situacao = 'Aberto' and id_usuario = " + SessaoController.usuarioCorrente.getId_usuario(), new Caixa());

            SqlMap<Movimento_cartao> movimentoCartaoService = new SqlMap<>(new Movimento_cartao(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Resultado> resultadoService = new SqlMap<>(new Resultado(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());

            try {
                if (anotherCaixa.getId_caixa() == null) {
                    MetreMessage.dialogAlert("O Sistema não localizou o caixa!", region, lblNumeroConta.getScene().getWindow());

                } else {
                    Mesa anotherMesa = mesaService.getByIDCustomQuery("select * from mesa  where numero_mesa = 999999999 and id_empresa =" + SessaoController.empresaLogada.getId_empresa(), mesa);
                    // anotherPedido is the same object as pedido, so clearing its id and changing
                    // its mesa below also changes the caller's pedido. The item and receipt lists
                    // are read above, while pedido still has its id.
                    Pedido anotherPedido = pedido;

                    /* Pegar todos os itens do pedido corrente para clonar */
                    List<Pedido_item> itns = SessaoController.defaultDao.pedidoItemService.customSelect("select * from pedido_item where id_pedido =" + pedido.getId_pedido(), new Pedido_item());

                    /* Pega todos os recebimentos do pedido corrente para clonar*/
                    List<Pedido_recebimento> rctos = SessaoController.defaultDao.pedidoRecebimentoService.customSelect("select * from pedido_recebimento where status = 'Recebido' and id_pedido = " + pedido.getId_pedido(), new Pedido_recebimento());

                    anotherPedido.setId_pedido(null);
                    anotherPedido.setId_mesa(anotherMesa.getId_mesa());

                    Pedido pedd = pedidoService.insert(anotherPedido);

                    itns.forEach(p -> {
                        p.setId_pedido(pedd.getId_pedido());
                        p.setId_pedido_item(null);
                        pedidoItemService.insert(p);
                    });

                    int numRctos = rctos.size();
                    int rctoCorrente = 1;

                    for (Pedido_recebimento pr : rctos) {
                        pr.setId_pedido(pedd.getId_pedido());
                        pr.setId_pedido_recebimento(null);

                        Pedido_recebimento pr2 = pedidoRecebimentoService.insert(pr);

                        geraContasReceberJsonCorretoInvert(pr2);
                        gerarMovimentoCartao(pr2, movimentoCartaoService, resultadoService);

                        Forma_quitacao fq = formaService.getByID(pr2.getId_forma_quitacao(), new Forma_quitacao());

                        Caixa_item cii = new Caixa_item();
                        cii.setId_caixa(anotherCaixa.getId_caixa());
                        cii.setId_pedido(anotherPedido.getId_pedido());
                        cii.setId_pedido_recebimento(pr2.getId_pedido_recebimento());
                        cii.setId_plano_contas(fq.getId_plano_contas());
                        cii.setHistorico("Recebimento do Balcão recebido na forma de " + fq.getDescricao() + " no valor de " + OUtils.formataParaMoeda(pr.getValor_recebido()));
                        cii.setValor(pr.getValor_recebido());
                        cii.setTipo_movimento("C");
                        cii.setData(new Date());
                        cii.setHora(new Date());
                        cii.setForma_quitacao(fq.getDescricao());
                        try {
                            cii.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                        } catch (Exception e) {
                        }

                        // Here the first receipt's entry carries the closing flag: with three
                        // receipts, only the first is true; a single receipt is always true.
                        if (numRctos > 1) {
                            if (rctoCorrente == 1) {
                                cii.setRecebimento_encerramento_conta(true);
                            } else {
                                cii.setRecebimento_encerramento_conta(false);
                            }
                        } else {
                            cii.setRecebimento_encerramento_conta(true);
                        }


                        cii.setTipo("Recebimento");
                        cii.setEstornado(false);

                        caixaItemService.insert(cii);
                        rctoCorrente++;
                    }

                    // The Homologação mesa is freed with a zero balance after all receipts are
                    // copied.
                    anotherMesa.setSituacao("Livre");
                    anotherMesa.setPedido_corrente(null);

                    LogUtils.error("Liberação do pedido no recebimento outro  2" +anotherPedido.getId_pedido());
                    anotherMesa.setValor_total(BigDecimal.ZERO);
                    mesaService.merge(anotherMesa);

                    fce.baixarEstoque(pedd);


                }
            } catch (Exception e) {
                e.printStackTrace();
                MetreMessage.dialogAlert("O Sistema não localizou o caixa.\nVerifique-o posteriormente!", region, lblNumeroConta.getScene().getWindow());

            }
        }
    }

    /**
     * Frees the mesa only when the sum of its 'Recebido' receipts equals the pedido's total by
     * compareTo, which ignores scale. Receipts of 50.00 and 40.00 on a 90.00 total free it; 50.00
     * alone, or no receipts at all (a null sum), leave it as it is. Freeing also clears the
     * session mesa and pedido.
     */
    public void liberaMesa(Mesa mesa) {

        /* Pegar o valor total que foi recebido do pedido */
        BigDecimal valorRecebido = SessaoController.defaultDao.pedidoService.CustomQueryBigdecimal("Select sum(valor_recebido) from pedido_recebimento where status = 'Recebido' and id_pedido = " + mesa.getPedido_corrente());

        /* Pegar o valor do total do pedido para comparar */
        BigDecimal valorTotal  = SessaoController.defaultDao.pedidoService.CustomQueryBigdecimal("Select total_pedido from pedido where id_pedido = " + mesa.getPedido_corrente());

        if(valorRecebido != null && valorTotal.compareTo(valorRecebido) == 0){
            mesa.setSituacao("Livre");
            mesa.setPedido_corrente(null);
            mesa.setComandas(null);
            mesa.setNome(null);
            mesa.setValor_total(BigDecimal.ZERO);
            SessaoController.defaultDao.mesaService.merge(mesa);

            SessaoController.mesaCorrente = null;
            SessaoController.pedidoCorrente = null;
        }

    }


    /**
     * The suffixes must match onFunctionKeyPressed: D F1, CC F2, CH F3, N F4, V F5, CR F6, CO F7.
     * CD and custom forms have no shortcut.
     */
    private String getAtalhoByForma(Button button,Forma_quitacao f){
         switch (f.getForma()) {
             case "D":
                 return " - F1";
             case "CC":
                 return  " - F2";
             case "CH":
                 return " - F3";
             case "N":
                 return " - F4";
             case "V":
                 return " - F5";
             case "CR":
                 return " - F6";
             case "CO":
                 return " - F7";
             default:
                 return "";
         }
    }


    /**
     * A KEY_PRESSED filter is added on each node that is a child of conteudo at this moment, so
     * keys typed inside them reach onFunctionKeyPressed before the focused control. Nodes added
     * later get no filter.
     */
    private void carregaEventoAtalhos(){
        for(Node n : conteudo.getChildren()){
            n.addEventFilter(KeyEvent.KEY_PRESSED, event ->{
                onFunctionKeyPressed(event);
            });
        }
    }


    /**
     * Splits a pedido's items by print destination and prints them in the company's print mode.
     * Products whose destination is null or "Não Imprimir"/"NAO IMPRIMIR" are left out. The fifth
     * constructor argument is 1 for TJ, the subgroup for AG and the family for FA. Afterwards a
     * password slip follows unless tipo is "Simples", an ECF is configured or there are no items.
     * Exceptions are only printed.
     */
    public void listaDestinoImpressao(String senha, List<Pedido_item> itensOrigem, String tipo) {
        try {

            String hash = itensOrigem.get(0).getHash();

            List<Pedido_Impressao> prods = new ArrayList<>();
            List<List<Pedido_Impressao>> Lprods = new ArrayList<>();
            Collection<String> destinosSeparados = new HashSet<>();


            if (itensOrigem == null) {
                itensOrigem = new ArrayList<>();
            }

            Produto produto = null;

            for (Pedido_item pi : itensOrigem) {

                produto = SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(), new Produto());

                if ((produto.getImpressao_destino() != null) && (!produto.getImpressao_destino().equalsIgnoreCase("Não Imprimir")) && (!produto.getImpressao_destino().equalsIgnoreCase("NAO IMPRIMIR"))) {
                    if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("TJ")) {
                        prods.add(new Pedido_Impressao(produto.getDescricao(), pi.getQuantidade(), produto.getImpressao_destino(), pi.getMensagem(), 1, pi.getPreco(), pi.getTotal(), produto.getImpressora_secundaria()));
                    } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("AG")) {
                        prods.add(new Pedido_Impressao(produto.getDescricao(), pi.getQuantidade(), produto.getImpressao_destino(), pi.getMensagem(), produto.getId_subgrupo(), pi.getPreco(), pi.getTotal(), produto.getImpressora_secundaria()));
                    } else if (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido().equals("FA")) {
                        prods.add(new Pedido_Impressao(produto.getDescricao(), pi.getQuantidade(), produto.getImpressao_destino(), pi.getMensagem(), produto.getId_familia(), produto.getImpressora_secundaria()));
                    } else {
                        prods.add(new Pedido_Impressao(produto.getDescricao(), pi.getQuantidade(), produto.getImpressao_destino(), pi.getMensagem(), 1, produto.getImpressora_secundaria()));
                    }
                }

                if (produto.getImpressao_destino() != null && !produto.getImpressao_destino().equals("Não Imprimir") && !produto.getImpressao_destino().equalsIgnoreCase("NAO IMPRIMIR")) {
                    destinosSeparados.add(produto.getImpressao_destino());
                }

                produto = null;
            }


            List<Pedido_Impressao> produtosSeparados = null;

            // One list per distinct destination, matched case-insensitively. Destinations come
            // from a HashSet, so their print order is not fixed.
            for (String s : destinosSeparados) {
                produtosSeparados = new ArrayList<>();
                for (Pedido_Impressao prod : prods) {
                    if (s.equalsIgnoreCase(prod.getDestino())) {
                        produtosSeparados.add(prod);
                    }
                }
                Lprods.add(produtosSeparados);
            }
            // AG and FA both go through imprimirSubGrupo, IS prints item by item, and any other
            // mode prints nothing here.
            switch (SessaoController.parametroEmpresaLogado.getModo_impressao_pedido()) {
                case "TJ":
                    impressaoTudoJunto(Lprods, senha, tipo, hash);
                    break;
                case "AG":
                    imprimirSubGrupo(Lprods, senha, tipo, hash);
                    break;
                case "IS":
                    imprimirItensSeparados(Lprods, senha, tipo, hash);
                    break;
                case "FA":
                    imprimirSubGrupo(Lprods, senha, tipo, hash);
                    break;
                default:
                    break;
            }

            if(!"Simples".equals(tipo) && SessaoController.ecf == null && itensOrigem.size() > 0){
                imprimirSenha(senha,itensOrigem);
            }

            prods.clear();
            Lprods.clear();
            destinosSeparados.clear();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("EXCEÇÃO AO IMPRIMIR");
        }
    }

    /**
     * Runs only when imprimi_apos_receber_balcao is on. Each item of a destination group is
     * printed as its own report on the group's printer, and is replicated to its secondary
     * destination when impressao_replicada is on and that destination is not "NAO IMPRIMIR". A
     * printer with no name falls back to a plain-text ticket. Any exception shows the no-printers
     * message.
     */
    private void imprimirItensSeparados(List<List<Pedido_Impressao>> Lprods, String senha, String tipo, String hash) {
        if (SessaoController.parametroEmpresaLogado.getImprimi_apos_receber_balcao()) {
            try {
                List<Pedido_Impressao> ptempo = null;
                Map parametros = null;

                for (List<Pedido_Impressao> lp : Lprods) {

                    ptempo = new ArrayList<>();

                    for (Pedido_Impressao pi : lp) {
                        ptempo = new ArrayList<>();
                        ptempo.add(pi);

                        parametros = new HashMap<>();
                        parametros.put("tipo", tipo);
                        parametros.put("pHash", hash);
                        parametros.put("pSenha", senha);
                        parametros.put("pAtendente", SessaoController.garconCorrente.getNome());

                        Impressora impre = OUtils.procurarImpressora(lp.get(0).getDestino());

                        if (impre.getImpressora() != null && !impre.getImpressora().isEmpty()) {
                            RelatorioUtil.imprimirDireto(parametros, ptempo, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_BALCAO.getPath());

                            if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {
                                if (!pi.getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                    Impressora impres = OUtils.procurarImpressora(pi.getDestinoSecundario());
                                    RelatorioUtil.imprimirDireto(parametros, ptempo, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_BALCAO.getPath());
                                }
                            }
                        } else {
                            String format = "%1$-6s %2$-25s\n";
                            for (Pedido_Impressao pp : lp) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(String.format(format, pp.getQuantidade(), pp.getProduto()));
                                if (pp.getMensagem().length() > 0)
                                    sb.append(pp.getMensagem()).append("\n");
                                ComprovantesFactory.comprovantePedido(sb.toString(), senha, impre.getImpressora(), "Pedido", "");

                                if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {
                                    if (!lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                        Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                                        ComprovantesFactory.comprovantePedido(sb.toString(), senha, impres.getImpressora(), "Pedido", "");
                                    }
                                }
                            }

                        }
                    }
                    ptempo.clear();
                }

            } catch (Exception e) {
                e.printStackTrace();
                SessaoController.windowsMensagens.error("Erro", "O Sistema não tem impressoras configuradas!");
                return;
            }

        }

    }

    /**
     * Runs only when imprimi_apos_receber_balcao is on and at least one printer is known. Within
     * each destination, items are grouped by subgrupo and each group is printed as one job.
     * Printers of type "1" get a plain-text ticket; the others get the balcão report, replicated
     * to the secondary destination when configured.
     */
    public void imprimirSubGrupo(List<List<Pedido_Impressao>> Lprods, String senha, String tipo, String hash) {

        if (SessaoController.parametroEmpresaLogado.getImprimi_apos_receber_balcao()) {

            System.out.println("SIZE "+SessaoController.impressoras.size());

            if(SessaoController.impressoras.size() == 0){
                SessaoController.windowsMensagens.error("Atenção", "O Sistema não tem impressoras configuradas!");
                return;
            }

            try {

                Impressora impre = null;
                String printerCur = "";
                Collection<List<Pedido_Impressao>> pedidosAgrupadosPorSubGrupo = new ArrayList<>();
                Map parametros = null;

                for (List<Pedido_Impressao> lp : Lprods) {

                    pedidosAgrupadosPorSubGrupo = new ArrayList<>();
                    pedidosAgrupadosPorSubGrupo = lp.stream().collect(Collectors.groupingBy(s -> s.getSubgrupo())).values();

                    for (List<Pedido_Impressao> lps : pedidosAgrupadosPorSubGrupo) {

                        printerCur = lps.get(0).getDestino();
                        impre = OUtils.procurarImpressora(printerCur);


                        if ("1".equals(impre.getTipo())) {
                            // The text ticket has a QNT/PRODUTO header with columns of 5 and 32
                            // characters. The stream runs one element at a time, so an item's
                            // message comes right after its own line.
                            String format = "%1$-5s %2$-32s\n";
                            StringBuilder sb = new StringBuilder();
                            sb.append(String.format(format, "QNT", "PRODUTO"));
                            lps.stream().map((pi) -> {
                                sb.append("").append(String.format(format, pi.getQuantidade(), OUtils.trataSubstring(pi.getProduto(), 32)));
                                return pi;
                            }).filter((pi) -> (pi.getMensagem().length() > 0)).forEachOrdered((pi) -> {
                                sb.append("\r\n").append(pi.getMensagem());
                            });
                            System.out.println("IMPRESSAO DA SENHA: \n"+sb.toString());
                            // The ticket title is "SEU PEDIDO" for "Simples" prints and "SUA
                            // SENHA" otherwise.
                            ComprovantesFactory.comprovantePedidoBalcaoSenhaCozinha(sb.toString(), senha, impre.getImpressora(), pedido, tipo.equals("Simples") ? "SEU PEDIDO" : "SUA SENHA");
                        } else {
                            parametros = new HashMap<>();
                            parametros.put("tipo", tipo);
                            parametros.put("pSenha", senha);
                            parametros.put("pAtendente", SessaoController.garconCorrente.getNome());
                            parametros.put("pHash", hash);

                            RelatorioUtil.imprimirDireto(parametros, lps, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_BALCAO.getPath());

                            if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {
                                if (!lps.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                    Impressora impres = OUtils.procurarImpressora(lps.get(0).getDestinoSecundario());
                                    RelatorioUtil.imprimirDireto(parametros, lps, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_BALCAO.getPath());
                                }
                            }
                            parametros = null;
                        }
                    }
                    pedidosAgrupadosPorSubGrupo.clear();
                }

            } catch (NullPointerException e){
                LogUtils.error(e);
                SessaoController.windowsMensagens.error("Atenção", "O Sistema não tem impressoras configuradas!");
                return;
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One print job per destination with all its items. Text printers get the lines with no header
     * and names cut to 19 characters; the others get the balcão report, plus a replica when
     * configured. Any exception logs the error and shows the no-printers message.
     */
    private void impressaoTudoJunto(List<List<Pedido_Impressao>> Lprods, String senha, String tipo, String hash) {
        if (SessaoController.parametroEmpresaLogado.getImprimi_apos_receber_balcao()) {

            Impressora impre = null;
            String printerCur = "";

            try {

                for (List<Pedido_Impressao> lp : Lprods) {

                    printerCur = lp.get(0).getDestino();
                    impre = OUtils.procurarImpressora(printerCur);

                    if ("1".equals(impre.getTipo())) {
                        String format = "%1$-5s %2$-32s\n";
                        StringBuilder sb = new StringBuilder();
                        lp.stream().map((pi) -> {
                            sb.append("").append(String.format(format, pi.getQuantidade(), OUtils.trataSubstring(pi.getProduto(), 19)));
                            return pi;
                        }).filter((pi) -> (pi.getMensagem().length() > 0)).forEachOrdered((pi) -> {
                            sb.append("\r\n").append(pi.getMensagem());
                        });
                        ComprovantesFactory.comprovantePedidoBalcaoSenhaCozinha(sb.toString(), senha, impre.getImpressora(), pedido, tipo.equals("Simples") ? "SEU PEDIDO" : "SUA SENHA");
                    } else {
                        Map parametros = new HashMap<>();
                        parametros.put("tipo", tipo);
                        parametros.put("pSenha", senha);
                        parametros.put("pHash", hash);
                        parametros.put("pAtendente", SessaoController.garconCorrente.getNome());
                        RelatorioUtil.imprimirDireto(parametros, lp, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_BALCAO.getPath());

                        if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()) {

                            if (!lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                                Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                                RelatorioUtil.imprimirDireto(parametros, lp, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO_BALCAO.getPath());
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.error(e);
                SessaoController.windowsMensagens.error("Erro", "O Sistema não tem impressoras configuradas!");
                return;
            }

        }
    }

    /**
     * Needs both imprimi_apos_receber_balcao and gerar_senha_balcao, and prints on the default
     * printer. A type "1" printer gets a text slip with company, phone, password, time, items and
     * the total of the item totals. Other printers get a Jasper report: the detailed one with
     * total_pedido, ignoring pagination from 15 items, or the simple one.
     */
    private void imprimirSenha(String senha, List<Pedido_item> lp) {

        if (SessaoController.parametroEmpresaLogado.getImprimi_apos_receber_balcao()
                && SessaoController.parametroEmpresaLogado.getGerar_senha_balcao()) {
            Impressora impre = SessaoController.impressoraPadrao;
            if ("1".equals(impre.getTipo())) {
                String format = "%1$-5s %2$-32s\n";

                StringBuilder sb = new StringBuilder();
                sb.append(Util.formataTexto(SessaoController.empresaLogada.getNome_fantasia(), " ", ComprovantesFactory.COLUNAS, Util.EDirecao.AMBOS)).append("\n");
                sb.append(Util.formataTexto(SessaoController.empresaLogada.getTelefone(), " ", ComprovantesFactory.COLUNAS, Util.EDirecao.AMBOS)).append("\n\n");
                sb.append("Senha: ").append(senha).append("\n");
                sb.append("Aguarde seu Pedido").append("\n");
                sb.append(Util.getDataHora(new Date())).append("\n");
                sb.append("------------------------------------------").append("\n");
                // The detailed layout uses columns of 5, 23, 6 and 6 characters for quantity,
                // product, unit price and total. The short layout keeps the 5/32 format but cuts
                // names at 19 characters.
                if (SessaoController.parametroEmpresaLogado.getImprimir_itens_comprovante_senha()) {
                    format = "%1$-5s %2$-23s %3$-6s %4$-6s\n";
                    String formatca = "%1$-5s %2$-23s %3$-6s %4$-6s";
                    sb.append(String.format(formatca, "QNT", "PRODUTO", "UNIT", "TOTAL")).append("\n");
                    sb.append("------------------------------------------").append("\n");
                    for(Pedido_item pi : lp){
                        sb.append(String.format(format,(pi.getQuantidade()), OUtils.trataSubstring(pi.getProduto(), 23), Util.formataNumero(pi.getPreco()), Util.formataNumero(pi.getTotal())));
                    }
                } else {
                    sb.append(String.format(format, "QNT", "PRODUTO"));
                    sb.append("------------------------------------------").append("\n");
                    for(Pedido_item pi : lp){
                        sb.append(String.format(format,(pi.getQuantidade()), OUtils.trataSubstring(pi.getProduto(), 19)));
                    }

                }
                sb.append("==========================================").append("\n");
                BigDecimal total = lp.stream()
                        .map(p -> p.getTotal())
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                sb.append("TOTAL: ").append("R$ ").append((total)).append("\n");
                sb.append(Util.formataTexto("NÃO É DOCUMENTO FISCAL", " ", ComprovantesFactory.COLUNAS, Util.EDirecao.AMBOS));
                System.out.println(sb.toString());
                ComprovantesFactory.comprovanteCustom(sb.toString(), impre.getImpressora());

            } else {
                Map parametros = new HashMap();
                parametros.put("pSenha", senha);
                parametros.put("empresa_nome", SessaoController.empresaLogada.getNome_fantasia());
                parametros.put("fone", SessaoController.empresaLogada.getTelefone());
                if (SessaoController.parametroEmpresaLogado.getImprimir_itens_comprovante_senha()) {
                    parametros.put("pSenha", "Sua senha é " + senha);
                    parametros.put("total", pedido.getTotal_pedido());
                    if (lp.size() >= 15) {
                        parametros.put("IS_IGNORE_PAGINATION", true);
                    }
                    Platform.runLater(() -> {
                        RelatorioUtil.imprimirDireto(parametros, lp, SessaoController.impressoraPadrao.getImpressora(), "SENHA_PEDIDO_DETALHADO");
                    });
                } else {
                    Platform.runLater(() -> {
                        RelatorioUtil.imprimir(parametros, new ArrayList(), "SENHA_PEDIDO_BALCAO.jasper");
                    });

                }
            }

        }

    }

    /**
     * Under the same guards as the other edits, it hands this pedido to the balcão screen in
     * alteration mode, storing its id as the pedido being changed, and switches to that screen.
     */
    @FXML
    private void alterarPedidoBalcao(ActionEvent event) {
        if(validarDescontoAcrescimoTaxa()){
            MetreMessage.dialogAlert("Altere no homologação!", region, lblNumeroConta.getScene().getWindow());
            return;
        }
        if (validarPedidoRecebido()) {
            return;
        }
        if (validarPedidoRecebido(pedido)) {
            return;
        }
        PedidoBalcaoController.pedidoCorrente = pedido;
        AppControllerController.balcaoController.alterando = true;
        AppControllerController.balcaoController.pedidoAlterando = PedidoBalcaoController.pedidoCorrente.getId_pedido();
        Modulo.toBalcao(conteudo);
    }

    /**
     * For the mesa numbered "999999999", the pedido is read through PedidoService.getPedido. A D
     * pedido just returns to the balcão with nothing cancelled. A B pedido is cancelled after
     * confirmation: audited, reversed through estornarPedido, and replaced by a new balcão pedido.
     * Any other mesa only goes back to the mesa screen.
     */
    public void cancelar() {
        if (validarPedidoRecebido()) {
            return;
        }
        if (SessaoController.mesaCorrente.getNumero_mesa().equals("999999999")) {
            Pedido pedido = PedidoService.getPedido(SessaoController.mesaCorrente);
            if (pedido.getTipo_pedido().equals("D")) {
                SessaoController.mesaCorrente = null;
                Modulo.toBalcao(conteudo);
            } else if (pedido.getTipo_pedido().equals("B")) {
                if (MetreMessage.dialogConfirm("Atenção!", "Deseja cancelar este pedido?", region, btnCliente.getScene().getWindow())) {
                    // In Produção with dados_seguros_balcao, the num_pedido link is cleared on the
                    // mydata.pedido row whose id is this pedido's num_pedido.
                    if (SessaoController.empresaLogada.getDados_seguros_balcao() && SessaoController.tipoSistema.equals("Produção")) {
                        if (pedido.getNum_pedido() != null) {
                            SessaoController.defaultDao.pedidoService.CustomMerge("update mydata.pedido set num_pedido = null where id_pedido = " + pedido.getNum_pedido());
                        }
                    }

                    Auditoria auditoria = new Auditoria();
                    auditoria.setAcao("Cancelar Pedido Balcão");
                    auditoria.setTabela("Pedido");
                    auditoria.setData(new Date());
                    auditoria.setData_corrida(new Date());
                    auditoria.setHora(new Date());
                    auditoria.setDescricao("Cancelamento do pedido " + pedido.getId_pedido() + ". Pela ação de sair da tela!");
                    auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
                    auditoria.setIp(SessaoController.ipMaquina);
                    auditoria.setSession_id("Host: " + OUtils.getNamePC());
                    SessaoController.defaultDao.auditoriaService.insertnoreturn(auditoria);

                    SessaoController.defaultDao.pedidoDao.estornarPedido(pedido);
                    SessaoController.mesaCorrente = null;
                    PedidoBalcaoController balcaoController = AppControllerController.balcaoController;
                    PedidoBalcaoController.pedidoCorrente.setTipo_pedido("B");
                    AppControllerController.balcaoController.novo("balcao");
                    Modulo.toBalcao(conteudo);
                }
            }
        } else {
            Modulo.toMesa2();
        }
    }

    /**
     * Prints only for balcão pedidos. Whole quantities lose their decimal scale first. With
     * gerar_senha_balcao, items go out under the pedido's senha with tipo "", which also makes
     * listaDestinoImpressao print the password slip; without it, the pedido id is used with tipo
     * "Simples" and no password slip. Printing runs on the FX thread, and exceptions are logged.
     */
    private void validaSeImprimeSenha(Pedido pedido) {

        try {
            if (pedido.getTipo_pedido().equals("B")) {
                List<Pedido_item> itensPedido = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido.getId_pedido());
                for(Pedido_item pi : itensPedido){
                    if(OUtils.isInteiro(pi.getQuantidade())){
                        pi.setQuantidade(pi.getQuantidade().setScale(0));
                    }
                }
                if (SessaoController.parametroEmpresaLogado.getGerar_senha_balcao()) {
                    Platform.runLater(() -> {
                        listaDestinoImpressao(pedido.getSenha(), itensPedido, "");
                    });

                } else {
                    Platform.runLater(() -> {
                        listaDestinoImpressao(pedido.getId_pedido().toString(), itensPedido, "Simples");
                    });

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(e);
        }


    }

    /**
     * Called only from recebeMesa once a partial receipt completes the total. The pedido is saved
     * first, so lancarCaixa's database read sees the new received amount and marks the closing
     * entry. Then the receipt is inserted, its card movement and cash entry are written,
     * Homologação is synced for fully paid M pedidos, the mesa is released, the session cleared
     * and the password slip printed.
     */
    private void atualizaPedidoRecebidoParcialmente(Pedido pedido, Pedido_recebimento pr, Mesa mesa, String observacao) {

        SessaoController.defaultDao.pedidoService.merge(pedido);
        pr.setStatus("Recebido");
        Pedido_recebimento recebimento = SessaoController.defaultDao.pedidoRecebimentoService.insert(pr);
        if (recebimento != null && recebimento.getId_pedido_recebimento() != null) {
            if (recebimento.getId_administradora() != null) {
                gerarMovimentoCartao(recebimento);
            }
            lancarCaixa(recebimento, observacao);
            if (SessaoController.empresaLogada.getDados_seguros() && SessaoController.tipoSistema.equals("Produção")
                    && pedido.getTipo_pedido().equals("M") && pedido.getSitucao().equals("Finalizado")
                    && pedido.getTotal_pedido().compareTo(pedido.getValor_recebido()) == 0) {
                encerrarConta2(mesa, pedido);
            }
            liberaMesa(mesa);
            cleanSession();
            validaSeImprimeSenha(pedido);
        }

    }

    /**
     * Turns the card data that Receber serialized into contas_receber_json into a stored
     * Movimento_cartao and a Resultado for the fee. It then clears contas_receber_json and despesa
     * on the receipt, so the JSON is needed before that last update. Receipts without an
     * administradora are skipped.
     */
    private void gerarMovimentoCartao(Pedido_recebimento recebimento) throws JsonSyntaxException {
        if (recebimento.getId_administradora() != null) {
            Movimento_cartao mc = OUtils.gson.fromJson(recebimento.getContas_receber_json(), Movimento_cartao.class);
            mc.setId_pedido_recebimento(recebimento.getId_pedido_recebimento());
            Movimento_cartao crPersist = SessaoController.defaultDao.movimentoCartaoService.insert(mc);
            Administradora_bandeira ab = SessaoController.defaultDao.administradoraBandeiraService.getByIDCustomQuery("Select * from administradora_bandeira where id_administradora = " + recebimento.getId_administradora()
                    + " and id_bandeira = " + recebimento.getId_bandeira()
                    + " and id_administradora_tipo = " + recebimento.getId_administradora_tipo(), new Administradora_bandeira());
            Administradora_tipo adminTipo = SessaoController.defaultDao.administradoraTipoService.getByIDCustomQuery("Select * from administradora_tipo "
                    + "where id_administradora_tipo = " + recebimento.getId_administradora_tipo(), new Administradora_tipo());
            Resultado resultado = new Resultado(crPersist, ab, adminTipo, SessaoController.parametroEmpresaLogado, mc.getValor_taxa());
            resultado.setId_pedido_recebimento(recebimento.getId_pedido_recebimento());
            SessaoController.defaultDao.resultadoService.insert(resultado);
            SessaoController.defaultDao.resultadoService
                      .CustomMerge("update pedido_recebimento set contas_receber_json = null, despesa = null"
                            + " where id_pedido_recebimento = " + recebimento.getId_pedido_recebimento());
        } 

    }

    /**
     * Homologação version: the movement is built from that database's administradora, bandeira,
     * tipo and administradora_bandeira rows, not from contas_receber_json, which the one-argument
     * version has already set to null. The movement and the fee Resultado are inserted through the
     * services passed in, and the receipt's JSON fields are cleared there.
     */
    private void gerarMovimentoCartao(Pedido_recebimento recebimento, SqlMap<Movimento_cartao> movimentoCartaoService, SqlMap<Resultado> resultadoService) throws JsonSyntaxException {
        if (recebimento.getId_administradora() != null) {
            SqlMap<Administradora_tipo> atService = new SqlMap<>(new Administradora_tipo(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Administradora_bandeira> abService = new SqlMap<>(new Administradora_bandeira(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Bandeira> bandService = new SqlMap<>(new Bandeira(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Administradora> adminService = new SqlMap<>(new Administradora(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
           
            Administradora_bandeira ab = abService.getByIDCustomQuery("Select * from administradora_bandeira "
                    + " where id_administradora_bandeira = " + recebimento.getId_administradora_bandeira(), new Administradora_bandeira());
            Administradora_tipo at = atService.getByIDCustomQuery("Select * from administradora_tipo "
                    + " where id_administradora_tipo = " + recebimento.getId_administradora_tipo(), new Administradora_tipo());
            
            Bandeira band = bandService.getByIDCustomQuery("Select * from bandeira " +
                     " where id_bandeira = "+recebimento.getId_bandeira(), new Bandeira());
            
            Administradora admin = adminService.getByIDCustomQuery("Select * from administradora " +
                     " where id_administradora = "+recebimento.getId_administradora(), new Administradora());
            
            Movimento_cartao mc = new Movimento_cartao(admin, band, at, ab, recebimento.getValor_recebido(), SessaoController.parametroEmpresaLogado, recebimento);
            mc.setId_pedido_recebimento(recebimento.getId_pedido_recebimento());
            Movimento_cartao crPersist = movimentoCartaoService.insert(mc);
            Resultado resultado = new Resultado(crPersist, ab, at, SessaoController.parametroEmpresaLogado, mc.getValor_taxa());
            resultado.setId_pedido_recebimento(recebimento.getId_pedido_recebimento());
            resultadoService.insert(resultado);
            resultadoService
                      .CustomMerge("update pedido_recebimento set contas_receber_json = null, despesa = null"
                            + " where id_pedido_recebimento = " + recebimento.getId_pedido_recebimento());
        } 

    }

    /**
     * Only non-card receipts whose JSON is non-empty and not "{}" are rewritten. The
     * Contas_receber gets num_docto "pedido-receipt", for example "812-3051", a received value of
     * zero and the pedido id as id_conta, and the receipt is saved locally. The "{}" set by
     * emiteCupomFiscal is never touched.
     */
    private void geraContasReceberJsonCorreto(Pedido_recebimento recebimento) throws JsonSyntaxException {
        if (recebimento.getContas_receber_json() != null && recebimento.getId_administradora() == null
                  && !recebimento.getContas_receber_json().isEmpty() && !recebimento.getContas_receber_json().equals("{}")) {
            System.out.println("JSON: " + recebimento.getContas_receber_json());
            Contas_receber cr = OUtils.gson.fromJson(recebimento.getContas_receber_json(), Contas_receber.class);
            cr.setNum_docto(recebimento.getId_pedido() + "-" + recebimento.getId_pedido_recebimento());
            cr.setValor_recebido(BigDecimal.ZERO);
            cr.setId_conta(recebimento.getId_pedido()); 
            recebimento.setContas_receber_json(gson.toJson(cr));
            SessaoController.defaultDao.pedidoRecebimentoService.mergenoreturn(recebimento);
        }
    }
    
    /**
     * Same rewrite as geraContasReceberJsonCorreto, but the receipt is saved through a SqlMap on
     * the Homologação connection.
     */
    private void geraContasReceberJsonCorretoInvert(Pedido_recebimento recebimento) throws JsonSyntaxException {
        SqlMap<Pedido_recebimento> pedidoRecebimentoService = new SqlMap<>(new Pedido_recebimento(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
        if (recebimento.getContas_receber_json() != null && recebimento.getId_administradora() == null
                  && !recebimento.getContas_receber_json().isEmpty() && !recebimento.getContas_receber_json().equals("{}")) {
            System.out.println("JSON: " + recebimento.getContas_receber_json());
            Contas_receber cr = OUtils.gson.fromJson(recebimento.getContas_receber_json(), Contas_receber.class);
            cr.setNum_docto(recebimento.getId_pedido() + "-" + recebimento.getId_pedido_recebimento());
            cr.setValor_recebido(BigDecimal.ZERO);
            cr.setId_conta(recebimento.getId_pedido()); 
            recebimento.setContas_receber_json(gson.toJson(cr));
            pedidoRecebimentoService.mergenoreturn(recebimento);
        }
    }

    /**
     * Saves the pedido, then inserts each list entry without an id, which is the pr that
     * adicionaRecebimentoNoPedido added, and writes its card movement and cash entry. Then it
     * prints the release slip, syncs with Homologação in Produção with dados_seguros (always when
     * dados_seguros_balcao is on, otherwise only for non-balcão pedidos), releases the mesa and
     * prints the password slip.
     */
    private void atualizaPedidoRecebidoTotalmente(Pedido pedido, Pedido_recebimento pr, Mesa mesa, String observacao) {
        SessaoController.defaultDao.pedidoService.merge(pedido);
        pedido.getRecebimentosList().forEach(p -> {
            if (p.getId_pedido_recebimento() == null) {
                pr.setStatus("Recebido");
                Pedido_recebimento recebimento = SessaoController.defaultDao.pedidoRecebimentoService.insert(p);
                if (p.getId_administradora() != null) {
                    gerarMovimentoCartao(recebimento);
                }
                if (recebimento != null && recebimento.getId_pedido_recebimento() != null) {
                    lancarCaixa(recebimento, observacao);
                }
                recebimento = null;
            }
        });
        emitirComprovanteLiberacao(pedido);
        if (SessaoController.empresaLogada.getDados_seguros() && SessaoController.tipoSistema.equals("Produção")) {
            if (SessaoController.empresaLogada.getDados_seguros_balcao()) {
                System.out.println("ENTROU PRA ENCERRAR 2" + pedido.getNumero_pedido());
                encerrarConta2(mesa, pedido);
            } else {
                if (!pedido.getTipo_pedido().equals("B")) {
                    System.out.println("ENTROU PRA ENCERRAR 2" + pedido.getNumero_pedido());
                    encerrarConta2(mesa, pedido);
                }
            }
        }

        liberaMesa(mesa);
        validaSeImprimeSenha(pedido);

    }

    /**
     * Nothing is cancelled unless the user confirms and then types a non-empty reason; only then
     * does pedidoDao.cancelarPedido run on mesaReceber and pedido, and true is returned.
     * Cancelling either dialog returns false.
     */
    private Boolean validaMotivo() {
        if (MetreMessage.dialogConfirm("Atenção!", "APÓS O CANCELAMENTO A CONTA NÃO PODERÁ SER REABERTA\n\nVocê confirma o cancelamento?", region, btnCliente.getScene().getWindow())) {
            String motivo = MetreMessage.dialogText("Atenção", "Informe o motivo!", region);
            if (motivo != null && !motivo.isEmpty()) {
                SessaoController.defaultDao.pedidoDao.cancelarPedido(mesaReceber, motivo, pedido);
                return true;
            }
            return false;
        }
        return false;
    }

    @FXML
    private void darInformacoesAdicionais(ActionEvent event) {
        // Whatever the dialog returns replaces the previous text, and a null return leaves no
        // additional information.
        informacoesAdicionais = MetreMessage.dialogText("Informações Adicionais", "Digite as informações adicionais!", region);
    }

    public String getId() {
        return id;
    }

    /**
     * Each key maps to the first loaded form of its code and is ignored while
     * recebimentoEmAndamento is true. For F1, F2, F4, F5 and F7 a missing form makes get(0) throw
     * out of the handler; F3 and F6 catch that and only print a message. F-keys also skip the grid
     * button, so acaoRecebimento sets forma itself.
     */
    private void onFunctionKeyPressed(KeyEvent event) {
        System.out.println("EVENTO: " + event.getCode());
        if (event.getCode().equals(KeyCode.F1) && !recebimentoEmAndamento) {
            acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("D")).collect(Collectors.toList()).get(0));
        }
        if (event.getCode().equals(KeyCode.F2) && !recebimentoEmAndamento) {
            acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("CC")).collect(Collectors.toList()).get(0));
        }
        if (event.getCode().equals(KeyCode.F3) && !recebimentoEmAndamento) {
            try {
                acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("CH")).findFirst().get());
            } catch (Exception e) {
                System.out.println("AÇÃO F6 NAO HABILITADA");
            }

        }
        if (event.getCode().equals(KeyCode.F4) && !recebimentoEmAndamento) {
            System.out.println("FF");
            acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("N")).collect(Collectors.toList()).get(0));
        }
        if (event.getCode().equals(KeyCode.F5) && !recebimentoEmAndamento) {
            acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("V")).collect(Collectors.toList()).get(0));
        }

        if (event.getCode().equals(KeyCode.F6) && !recebimentoEmAndamento) {
            try {
                acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("CR")).collect(Collectors.toList()).get(0));
            } catch (Exception e) {
                System.out.println("AÇÃO F6 NAO HABILITADA");
            }

        }
        if (event.getCode().equals(KeyCode.F7) && !recebimentoEmAndamento) {
            acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("CO")).collect(Collectors.toList()).get(0));
        }
    }

    /**
     * Switching on stores TipoEmissao.CONTIGENCIAOFF and switching off stores NORMAL, in the
     * session parameters and then in the NFC-e INI file. A failed write is only printed, so the
     * session and the file can differ.
     */
    private void onContingenciaToggled(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            cbContigencia.setText("Ativo");
            
            SessaoController.parametroNFCE.setTipoEmissao(TipoEmissao.CONTIGENCIAOFF);
        } else {
            cbContigencia.setText("Desativado");
            SessaoController.parametroNFCE.setTipoEmissao(TipoEmissao.NORMAL);
        }
        try {
            SessaoController.parametroNFCE.store(new Ini( Util.verificaSeExiste(ControllerUtils.dirNFCe)));
        } catch (Exception e) {
            System.out.println("Erro ao salvar o STORE NFCE;");
        }
    }

    /**
     * The XML-validation choice is written to the session parameters and then saved to the NFC-e
     * INI file; a failed save is only printed.
     */
    private void onValidacaoNfceChanged(ObservableValue<? extends Boolean> ov,
            Boolean tecla_atual, Boolean atual) {
        if (atual) {
            cbValidacao.setText("Ativo");
            SessaoController.parametroNFCE.setValidarXML(true);
        } else {
            cbValidacao.setText("Desativado");
            SessaoController.parametroNFCE.setValidarXML(false);
        }
        try {
            SessaoController.parametroNFCE.store(new Ini(Util.verificaSeExiste(ControllerUtils.dirNFCe)));
        } catch (Exception ex) {
            System.out.println("Erro ao salvar o STORE NFCE;");
        }
    }
    /**
     * Only the in-memory iniTef is changed, and nothing here writes it to disk. acaoRecebimento
     * reads this flag to choose between the TEF dialog and the manual card dialog.
     */
    private void onValidacaoTefChanged(ObservableValue<? extends Boolean> ov,
            Boolean tecla_atual, Boolean atual) {
        if (atual) {
            cbValidacaoTef.setText("Ativo");
            SessaoController.iniTef.put("Configuracao", "ativo", true);
        } else {
            cbValidacaoTef.setText("Desativado");
            SessaoController.iniTef.put("Configuracao", "ativo", false);
        }
    }
    
    /**
     * Looks up the destination mesa number by joining pedido and mesa on the transfer's
     * destination pedido, one query per call.
     */
    private static ObservableValue mesaDestinoValue(TableColumn.CellDataFeatures<Transferencia, String> param) {
        return new SimpleStringProperty(SessaoController.defaultDao.mesaService.CustomQueryString("select m.numero_mesa from pedido p, mesa m where p.id_mesa = m.id_mesa and p.id_pedido = " + param.getValue().getId_pedido_destino()));
    }

    /**
     * The transfer's value is the sum of quantidade × preco over its items, formatted as currency.
     */
    private static ObservableValue valorTransferenciaValue(TableColumn.CellDataFeatures<Transferencia, String> param) {
        return new SimpleStringProperty(OUtils.formataParaMoeda(SessaoController.defaultDao.transferenciaService.CustomQueryBigdecimal("select sum(quantidade * preco ) from transferencia_item where id_transferencia = " + param.getValue().getId_transferencia())));
    }

    /**
     * Date and time are joined with a space, where init's column joins them with "/".
     */
    private static ObservableValue dataHoraTransferenciaValue(TableColumn.CellDataFeatures<Transferencia, String> param) {
        return new SimpleStringProperty(OUtils.formataData(param.getValue().getData()) + " " + OUtils.formataHora(param.getValue().getHora()));
    }

    private static ObservableValue idTransferenciaValue(TableColumn.CellDataFeatures<Transferencia, String> param) {
        return new SimpleStringProperty(param.getValue().getId_transferencia().toString());
    }

    /**
     * A graphic-only red button with a white trash icon. Its click refunds the row through
     * onEstornarRecebimento.
     */
    private ObservableValue trashButtonCell(TableColumn.CellDataFeatures<Pedido_recebimento, Button> param) {
        JFXButton b = new JFXButton("");
        b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        FontAwesomeIconView ff = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        ff.setFill(Paint.valueOf("#fff"));
        b.setGraphic(ff);
        b.setStyle("-fx-background-color:  #F44336");
        b.setOnAction(event -> onEstornarRecebimento(param, b, event));
        return new SimpleObjectProperty(b);
    }

    /**
     * Unlike the "Estornar" buttons built in init, any exception from the refund is shown to the
     * user in an exception dialog.
     */
    private void onEstornarRecebimento(TableColumn.CellDataFeatures<Pedido_recebimento, Button> param, JFXButton b, ActionEvent event) {
        try {
            estornarPedidoRecebimento(param, b);
        } catch (Exception e) {
            MetreMessage.dialogException(e, region, btnAdiantamento.getScene().getWindow());
        }
    }

    /**
     * The form description, followed by "   (name)" when the receipt has a non-empty customer
     * name.
     */
    private static ObservableValue formaQuitacaoValue(TableColumn.CellDataFeatures<Pedido_recebimento, String> param) {
        return new SimpleStringProperty(SessaoController.defaultDao.formasQuitacaoService.CustomQueryString(
                "select descricao from forma_quitacao where id_forma_quitacao =" + param.getValue().getId_forma_quitacao())
                + (param.getValue().getNome_cliente() == null ? "" : param.getValue().getNome_cliente().isEmpty() ? "" : ("   (" + param.getValue().getNome_cliente() + ")")));

    }

    /**
     * The total is cut, not rounded, to 2 decimals: 12.349 shows as 12.34.
     */
    private static ObservableValue totalItemValue(TableColumn.CellDataFeatures<Pedido_item, String> param) {
        return new SimpleStringProperty(param.getValue().getTotal().setScale(2, RoundingMode.DOWN).toString());
    }

    /**
     * The quantity followed by the name of the product's saída unit, one query per call.
     */
    private static ObservableValue quantidadeUnidadeValue(TableColumn.CellDataFeatures<Pedido_item, String> param) {
        return new SimpleStringProperty(param.getValue().getQuantidade() + " "
                + SessaoController.defaultDao.unidadeService.CustomQueryString("select nome from unidade u, produto p  where u.id_unidade = p.id_unidade_saida and p.id_produto = " + param.getValue().getId_produto()));
    }

    /**
     * The product name, plus a second line with the item's message, indented 10px at 8px font,
     * when the message is not empty.
     */
    private static ObservableValue descricaoProdutoValue(TableColumn.CellDataFeatures<Pedido_item, String> param) {
        VBox vb = new VBox();
        Text descricao = new Text(param.getValue().getProduto());
        vb.getChildren().add(descricao);
        if (!param.getValue().getMensagem().isEmpty()) {
            HBox hbox = new HBox();
            hbox.setStyle("-fx-padding:0px 0px 0px 10px;");
            Text recado = new Text(param.getValue().getMensagem());
            recado.setStyle("-fx-font-size: 8px");
            hbox.getChildren().add(recado);
            vb.getChildren().add(hbox);
        }
        return new SimpleObjectProperty(vb);
    }

    /**
     * Keeps forma in step with the clicked button before starting the receipt flow.
     */
    private void onFormaRecebimentoSelected(Forma_quitacao f, ActionEvent event) {
        forma = f;
        acaoRecebimento(f);
    }

}
