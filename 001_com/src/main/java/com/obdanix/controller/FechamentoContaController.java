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

/*
 * Controller of the bill closing screen. It holds the fields bound to the
 * screen and the event handlers for discounts, surcharges, service fees,
 * couvert, customer data, cancellation and NFC-e numbering.
 */
public class FechamentoContaController implements Initializable {

    /**
     * This is static, so every instance of this screen shares the same loading thread reference.
     */
    public static Thread threadLoading;

    public Mesa mesaReceber;

    public Pedido pedido;

    public Cliente cliente;
    public ObservableList<Pedido_item> itens = FXCollections.observableArrayList();
    Pedido_item pi = new Pedido_item();

    public String situacao = "";
    public Forma_quitacao forma;
    public static Resultado resultado;

    public static PedidoBalcaoController balcaoController;

    public ObservableList<Pedido_recebimento> recebimentos = FXCollections.observableArrayList();
    public ObservableList<Transferencia> transferencias = FXCollections.observableArrayList();
    int existe = 0;
    SenhaBalcao sb = new SenhaBalcao();
    FechamentoContaView ffv;
    boolean requequerCPFCPNJConsumidorFinal = false;
    public Map cgccpf;
    /**
     * Dates are written and read as month name, day, year and 12-hour time with AM/PM, for example
     * "Mar 05, 2021 07:30:00 PM".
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
     * This is static, so the flag is shared by every instance of this screen.
     */
    public static Boolean recebimentoEmAndamento = false;

    @FXML
    private Text lblTotalDescontoCliente;
    
    private String id;
    @FXML
    private VBox boxContigencia;
    @FXML
    private VBox boxValidarXML;
    @FXML
    private JFXToggleButton cbContigencia;
    @FXML
    private JFXToggleButton cbValidacao;
    private Ini iniNFCE = null;
    public static Integer id_contas_receber;
    @FXML
    private VBox boxValidarTEF;
    @FXML
    private JFXToggleButton cbValidacaoTef;
    @FXML
    private HBox hBoxActions;

    
    public void initialize(URL url, ResourceBundle rb) {

        id = UUID.randomUUID().toString();

    	lblThread.setText("");
        
        // Registers this instance so that other controllers can reach the open closing screen.
        AppControllerController.fechamentoContaController = this;
        
        region.setStyle("-fx-background-color: #00000099;");
        region.setVisible(false);
        // Without an ECF and without NFC-e parameters, there is nothing fiscal to identify. The
        // customer identification and additional information buttons are removed.
        if (SessaoController.ecf == null && SessaoController.parametroNFCE == null) {
            gridIdentificacao.getChildren().remove(btnIdentificado);
            vBoxInformacoesAdicionais.getChildren().remove(btnInformacoesAdicionais);
        }
        
        // The payment forms are loaded once and then kept in the session. Only forms used by the
        // ECF for the logged company are loaded, form B is excluded, and they are ordered by id.
        if (SessaoController.formas == null) {
            SessaoController.formas = SessaoController.defaultDao.formasQuitacaoService.customSelect(
                    "select * from forma_quitacao where usado_ECF = 1 and id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and forma not in ('B') order by id_forma_quitacao", new Forma_quitacao());
        }
        //EVENTOS DE TECLADO
        carregaEventoAtalhos();
        start();
        Platform.runLater(() -> {
            colUnit.getStyleClass().add("colunm-center");
        });
        gridEsquerda.getChildren().remove(gridMoedas);


        if (SessaoController.pedidoCorrente != null) {
            pedido = SessaoController.pedidoCorrente;

            // The couvert button is only kept when the current order has a nonzero couvert.
            if (SessaoController.pedidoCorrente.getCouvert().doubleValue() == 0) {
                vBoxBotoes.getChildren().remove(btnCouvert);
            }
        }

        // The labels are loaded after the order is taken from the session, so they reflect that
        // order.
        loadLabels();
        
        // With an ECF configured but not free, the screen is left right away. Orders of type D or
        // B go back to a new counter order, and all others go to the table module.
        if(SessaoController.ecf != null && !FiscalUtil.validaECFLivre()){
        	if (SessaoController.pedidoCorrente.getTipo_pedido().equalsIgnoreCase("D") || SessaoController.pedidoCorrente.getTipo_pedido().equalsIgnoreCase("B")) {
        		balcaoController.novo("balcao");
        		Modulo.toBalcao(conteudo);
        	} else {
        		Modulo.toMesa2();
			}
        }
        if(SessaoController.tipoSistema.equals("Produção") && SessaoController.parametroNFCE != null){
        	
        	//Ao abrir a tela de pagamento, iremos verificar se a proxima NotaNFCE já existe, se eixstir, devemos adiantar para a próxima.
        	
        	//Identifica se existe uma nota com o numero ultima_nfce nesta serie:
        	Integer notaJaExiste = SessaoController.defaultDao.notaSaidaService.CustomQueryInteger("select numero from nota_saida where serie = "+SessaoController.parametroNFCE.getSerie()+" and numero = "+SessaoController.parametroNFCE.getUltimaNFe());
        	
        	//recarregar parâmetros NFe:
        	
        	try {
				// Reloads the NFC-e parameters from the INI file before the number is advanced. If
				// the load fails, only an error is printed and the previous parameter object stays
				// in use.
				SessaoController.parametroNFCE = new ParametrosNFCe(new Ini(Util.verificaSeExiste(ControllerUtils.dirNFCe)));
			} catch (Exception e) {
				System.err.println("Erro ao carregar os parametros de NFC-e!");
			} 
        	
            // Advances the NFC-e number one step at a time, querying after each step, until no
            // note with that series and number exists. For example, if the last number is 120 and
            // notes 120 and 121 both exist, the loop stops at 122 and stores 122.
            if(notaJaExiste!= null && notaJaExiste >= 0){
            	Boolean notaNaoCorrigida = true;
            	while (notaNaoCorrigida) {
            		
            		//Adiantamos o proximo numero de NFC-e
                	SessaoController.parametroNFCE.setUltimaNFe(SessaoController.parametroNFCE.getUltimaNFe()+1);
                	
                	System.out.println("SETANDO NOTA PARA: "+SessaoController.parametroNFCE.getUltimaNFe());
                	
                	//Agora revalidamos esta NFC-e para ver se ainda existe:
                	Integer nf = SessaoController.defaultDao.notaSaidaService.CustomQueryInteger("select numero from nota_saida where serie = "+SessaoController.parametroNFCE.getSerie()+" and numero = "+SessaoController.parametroNFCE.getUltimaNFe());
                	// Only a free number ends the loop and is written to the INI file. The flag is
                	// cleared before the write, so a failed write still ends the loop.
                	if(nf == null){
                		//Se a nota não existir, podemos parar a numeração.
                		notaNaoCorrigida = false;

                		//Agora vamos gravar no arquivo INI:
                	try {
                        	if(iniNFCE == null){
                        		iniNFCE = new Ini(Util.verificaSeExiste(ControllerUtils.dirNFCe));
								
							}
						
                        	// The inner try gives a failed store its own message, separate from a
                        	// failure to open the file.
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
        	
            // The button and labels are set after any renumbering, so they show the number the
            // next note will use.
            btnNFCe.setVisible(true);
        	lblNumNFCE.setText(SessaoController.parametroNFCE.getUltimaNFe().toString());
        	lblNumSerie.setText(SessaoController.parametroNFCE.getSerie().toString());
        }
    }

    @FXML
    private void selecionarCliente(ActionEvent event) throws IOException {
        if (validarPedidoRecebido(pedido)) {
            return;
        }
        if (validarPedidoLocalizado()) {
			return;
		}
        ClienteController.type = "1";
        this.situacao = "";
        ClienteController.fechamentoContaController = this;
        Modulo.novaJanelaAnchorUNDecorated(this.getClass().getResource("/fxml/ClienteFXML.fxml"), lblTaxaServico.getScene().getWindow(), region, true);

    }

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
        AdiantamentoController.mesa = mesaReceber;
        AdiantamentoController.pedido = pedido;
        AdiantamentoController.fechamentoContaController = this;
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/AdiantamentoFXML.fxml"), lblTaxaServico.getScene().getWindow());

    }

    /**
     * Returns true, after showing an alert, only in Homologação when the order already has an
     * order number. In any other system type it returns false. Any exception also returns false,
     * so the caller goes on as if the order were not located.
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

	@FXML
    private void juntarContas(ActionEvent event) {
		// When this check is true, changes to discount, surcharge or fees are refused here and
		// must be made in Homologação.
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
        AgruparContasController.fechamentoContaController = this;
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/AgruparContasFXML.fxml"), lblTaxaServico.getScene().getWindow(), region);

    }

    @FXML
    private void VerRecebimentos(MouseEvent event) {
    }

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
                    
		  // When the company requires it, the typed password is encrypted and looked up in the
		  // administrator password list. Cancelling the dialog returns without a message, and an
		  // empty entry that does not match also closes without an alert.
		  if(  SessaoController.parametroEmpresaLogado.getRequer_senha_desconto_acrescimo()){
		    
		    String pass =  MetreMessage.dialogPassword("Informe a senha!", region);
		   
                    if (pass == null) {
                        return;
			    }else{
                           
                        if (SessaoController.senhasAdministradores.indexOf(CriptoUtils.criptografaSenha(pass)) >= 0) {
		    
															CaixaDescontoController.contaController = this;
                                                            Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/CaixaDescontoFXMl.fxml"), lblTaxaServico.getScene().getWindow(), region);
                            
					} else {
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
    	
    	// This follows the same password rule as the discount, using the discount/surcharge
    	// setting.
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

    @FXML
    private void cancelarConta(ActionEvent event) {
    	// The order is read again from the database rather than taken from memory, so an order
    	// located at another point since this screen opened is caught.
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
		// Users with the cancel-account permission only need to give a reason. Others need an
		// administrator password first, and a wrong password shows an alert and cancels nothing.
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
	
	// Removing the service fee or the couvert uses its own setting, separate from discount and
	// surcharge.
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
     * This repeats the received check because it is public and can be called without going through
     * TaxaDeServico.
     */
    public void toRemocaoTaxaServico(){
        if (validarPedidoRecebido()) {
			return;
		}
		CaixaTaxaServicoController.fechamentoContaController = this;
		CaixaTaxaServicoController.pedido = pedido;
		Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/CaixaTaxaServicoFXML.fxml"), lblTaxaServico.getScene().getWindow(), region);
    }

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

    @FXML
    private void taxaDeEntrega(ActionEvent event) {
        // A zero delivery fee only produces a message. Removal also requires confirmation.
        if (SessaoController.pedidoCorrente.getTaxa_entrega().doubleValue() == 0) {
            MetreMessage.dialogAlert("A conta não tem taxa de entrega!", region, btnAdiantamento.getScene().getWindow());
        } else if (MetreMessage.dialogConfirm("Atenção!!!", "Deseja remover a taxa de entrega?", region, btnAdiantamento.getScene().getWindow())) {
            
            // The fee is subtracted from the total before it is zeroed. Reversing the two steps
            // would subtract zero. For example, a total of 58.00 with a fee of 8.00 becomes 50.00.
            SessaoController.pedidoCorrente.setTotal_pedido(SessaoController.pedidoCorrente.getTotal_pedido().subtract(SessaoController.pedidoCorrente.getTaxa_entrega()));
            SessaoController.pedidoCorrente.setTaxa_entrega(BigDecimal.ZERO);
            // The change is persisted before the labels are refreshed from the order.
            SessaoController.defaultDao.pedidoService.merge(SessaoController.pedidoCorrente);
            
            loadLabels();
            if (validarPedidoRecebido(SessaoController.pedidoCorrente)) {
				return;
			}
		}
    	
    }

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
        // The item receiving window is placed over the central content area in screen coordinates,
        // made 60 pixels taller. For example, a 800x500 area at screen position (200,100) opens a
        // window at (200,100) sized 800x560.
        final Bounds bounds = contentCentral.getBoundsInLocal();
        final Bounds screenBounds = contentCentral.localToScreen(bounds);
        final int x = (int) screenBounds.getMinX();
        final int y = (int) screenBounds.getMinY();
        final double w = contentCentral.getWidth();
        final double h = contentCentral.getHeight();
        RecebimentoItemController.fechamentoContaController = this;
        // The controller is also exposed through the session, not only through the item receiving
        // controller.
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
        InformarDadosClienteController.region = region;
        Modulo.novaJanelaAnchorUNDecorated(this.getClass().getResource("/fxml/InformarDadosClienteFXML.fxml"), btnAdiantamento.getScene().getWindow(), region, false);

    }
    @FXML
    private void Cancelar(ActionEvent event) throws IOException {
    	// Both received checks run before cancel() is called, and either one can stop the
    	// cancellation.
    	if (validarPedidoRecebido()) {
			return;
		}

		if (validarPedidoRecebido(pedido)) {
			return;
		}
        cancelar();
    }
}
