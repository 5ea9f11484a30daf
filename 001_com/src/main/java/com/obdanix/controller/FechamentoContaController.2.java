package com.obdanix.controller;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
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
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.SenhaBalcao;
import com.obdanix.view.FechamentoContaView;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/*
 * Controller for closing a table or counter account: choosing a payment method,
 * starting the matching receipt flow, building cashier entries and producing payment icons.
 */
public class FechamentoContaController  implements Initializable {
                                                               
    public Mesa                                            mesaReceber;
    public Pedido                                          pedido;
    public Cliente                                         cliente;
    public ObservableList<Pedido_item>                     itens                   = FXCollections
	    .observableArrayList();
    Pedido_item                                            pi                      = new Pedido_item();
    public String                                          situacao                = "";
    SenhaBalcao                                            sb                      = new SenhaBalcao();
    FechamentoContaView                                    ffv;


    @FXML
    private AnchorPane                                  conteudo;

    @FXML
    private GridPane                                       idGridMeiosPagamentos;

    @FXML
    private Button                                         btnCliente;

    @FXML
    private Text                                           lblTaxaServico;

    @FXML
    private Button                                         btnReceberPorItem;

    @FXML
    public Region                                          region;


    public static Boolean                                  recebimentoEmAndamento  = false;


    public void ReceberVale(Mesa mesa,Pedido pedido, Forma_quitacao forma, BigDecimal valor, String colaborador, Adiantamento adiantamento, String tipo) {
	// The adiantamento is stored as Gson JSON. lancarCaixa later searches that text for the
	// "Colaborador" key to choose the plan account.
	new Pedido_recebimento(pedido.getId_pedido(), new Date(), valor, colaborador, "", forma.getId_forma_quitacao(),
		new Gson().toJson(adiantamento), SessaoController.empresaLogada);
    }

private Boolean validarPedidoRecebido() {
    Boolean parar = false;
    // When the company has balcão safe data off, no balcão order is rechecked and the receipt
    // always proceeds.
    if (!SessaoController.empresaLogada.getDados_seguros_balcao()) {
	return false;
    }
    // Only balcão orders ("B") are reloaded from storage to see whether another terminal already
    // closed or located them.
    if (pedido.getTipo_pedido().equals("B")) {
	Pedido pedidoVerificado = SessaoController.defaultDao.pedidoService.getByID(pedido.getId_pedido(), pedido);
	// A finalized balcão order clears the current table and order and returns to the balcão
	// screen.
	if (pedidoVerificado.getSitucao().equals("Finalizado")) {
	    SessaoController.mesaCorrente = null;
	    SessaoController.pedidoCorrente = null;
	    Modulo.toBalcao(conteudo);
	} else if (pedidoVerificado.getNum_pedido() != null
		&& SessaoController.tipoSistema.equals("Homologação")) {
	    MetreMessage.dialogAlert("Esta conta já foi localizada!\nFinalize-a na outra ponta", region,
		    btnReceberPorItem.getScene().getWindow());
	    parar = true;
	} else if (pedidoVerificado.getNum_pedido() != null
		&& SessaoController.tipoSistema.equals("Homologação")) {
	    MetreMessage.dialogAlert("Para alterar o pedido cancele do lado Produção e altere do lado homologação!",
		    region, btnReceberPorItem.getScene().getWindow());
	    parar = true;
	}
    }
    return parar;
}

public Boolean validarDescontoAcrescimoTaxa() {
    Boolean parar = false;
    Pedido pedidoVerificado = SessaoController.defaultDao.pedidoService.getByID(pedido.getId_pedido(), pedido);
    // True means the stored order already has an order number while running as "Produção".
    if (pedidoVerificado.getNum_pedido() != null && SessaoController.tipoSistema.equals("Produção")) {
	return true;
    }
    return parar;
}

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

public BigDecimal TaxaServico() {
    BigDecimal total = new BigDecimal(BigInteger.ZERO);
    // Starting from BigDecimal.ZERO makes an empty or untaxed item list yield 0.
    total = itens.stream().filter(item -> item.getIncide_taxa_servico()).map(item -> item.getTaxa_servico_valor())
	    .reduce(BigDecimal.ZERO, BigDecimal::add);
    return total;
}
    
public void carregarFormasRecebimento() {
    int row = 0;
    
    int coluna = 0;
    int qntidadeColunas = 2;
    JFXButton button = null;
    VBox vBox = null;
    Label lbl = null;
    for (Forma_quitacao f : SessaoController.formas) {

	
	button = new JFXButton();
    button.setPrefSize(java.lang.Double.MAX_VALUE, java.lang.Double.MAX_VALUE);
    button.setStyle("-fx-background-color: #03A9F4;");
    vBox = new VBox(3, classByForma(f.getForma()));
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
    button.setOnAction(evento -> _lambda$carregarFormasRecebimento$4(f, evento));
    idGridMeiosPagamentos.add(button, coluna, row);
   
    
	        // Columns run 0, 1 and 2 before wrapping, so the grid is three buttons wide. With 7
	        // methods, rows 0 and 1 are full and row 2 holds one button in column 0.
	        if (++coluna > qntidadeColunas) {
		    coluna = 0;
		    row++;
		
    }
}
}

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
    
    switch (f.getForma()) {

	case "D":// Dinheiro
	    // Context reaches each receipt screen only through static fields of its controller. They
	    // are set before the window opens and are shared by every instance.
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
	    // The amount offered is what is still owed. Example: total 120.00 with 50.00 received
	    // gives 70.00.
	    RecebimentoCreditoController.valor = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());
	    recebimentoEmAndamento = true;
	    Modulo.novaJanelaAnchor(getClass().getResource("/fxml/RecebimentoCreditoFXML.fxml"),
		    lblTaxaServico.getScene().getWindow(), region);
	    break;
	    
	case "CD":// Cartao de Debito
	case "CC":// Cartao de Credito

	    // TEF is used only with a TEF instance, system type "Produção", network access and the ini
	    // flag "ativo" all present. Otherwise the card goes through the administrator screen.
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
	    // Cheque fields are filled before the client check, so they are already set if the cheque
	    // screen opens after the client screen.
	    ChequeController.valor = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());
	    ChequeController.valorPedido = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());
	    ChequeController.pedido = pedido;
	    ChequeController.forma = f;
	    // A "CONSUMIDOR FINAL" order must first get a real client. The client screen opens with
	    // type "2" for cheque; promissory notes use "1".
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
		// With the company parameter on, a credit sale needs a non-blank CPF on the client, or the
		// note screen is not opened.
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

public void cleanSession() {
    // The current table becomes an empty Mesa rather than null, while the other session values are
    // cleared to null.
    SessaoController.mesaCorrente = new Mesa();
    SessaoController.mesaDestino = null;
    SessaoController.pedidoCorrente = null;
    SessaoController.pedido_temporario = null;
    SessaoController.itensTemporarios = null;
}

public void lancarCaixa(Pedido_recebimento pr, String obs) {
    try {
	Caixa_item item = new Caixa_item();
	// A missing or failing cost center is ignored, so the entry is still recorded without one.
	try {
	    item.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
	} catch (Exception e) {
	}
	item.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
	StringBuilder sb = new StringBuilder();
	// The order is reloaded by the receipt's id, not taken from the field, so values written by
	// the receipt are seen.
	Pedido pedido = SessaoController.defaultDao.pedidoService.getByID(pr.getId_pedido(), new Pedido());
	Mesa mesa = SessaoController.defaultDao.mesaService.getByID(pedido.getId_mesa(), new Mesa());

	// Any type other than balcão ("B") or delivery ("D") is treated as a table account. The
	// comanda number is added only when the table has comandas.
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
	// Observations are appended after " / " only when present.
	if (obs == null || obs.isEmpty()) {
	    item.setHistorico(sb.toString());
	} else {
	    item.setHistorico(sb.toString() + " / " + obs);
	}

	item.setValor(pr.getValor_recebido());
	// "C" marks the cash movement as a credit for a receipt.
	item.setTipo_movimento("C");
	// With retroactive cashier on, the entry takes the open cashier's date, but the time is always
	// the current one.
	if (SessaoController.parametroEmpresaLogado.getPdv_caixa_retroativo()) {
	    item.setData(SessaoController.caixaCorrente.getDt_caixa());
	} else {
	    item.setData(new Date());
	}
	item.setHora(new Date());
	item.setId_pedido_recebimento(pr.getId_pedido_recebimento());
	Forma_quitacao fq = SessaoController.defaultDao.formasQuitacaoService.getByID(pr.getId_forma_quitacao(),new Forma_quitacao());
	item.setForma_quitacao(fq.getDescricao());
	item.setId_plano_contas(fq.getId_plano_contas());

	// A receipt whose adiantamento JSON holds a "Colaborador" key is booked to the company's
	// collaborator advance account instead of the payment method's own plan account.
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
	 // Received and total are compared as doubles. Only when the order is fully paid (received ≥
	 // total) is the entry marked as closing the account, stock lowered and the order cost
	 // computed, all before the cash entry is inserted.
	 if (pedido.getValor_recebido().doubleValue() >= pedido.getTotal_pedido().doubleValue()) {
	     item.setRecebimento_encerramento_conta(true);
	     // The view is created on first need and reused on later calls.
	     if (ffv == null) {
		 ffv = new FechamentoContaView();
	     }

   	     ffv.baixarEstoque(pedido);
   	     //Inicia o calculo do custo do pedido
   	     SessaoController.defaultDao.pedidoDao.calcularCusto(pedido.getId_pedido());
	    
	} else {
	    item.setRecebimento_encerramento_conta(false);
	}
	SessaoController.defaultDao.caixaItemService.insert(item);
	// Cashier totals are reprocessed right after each insert so they include this entry.
	SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
    } catch (Exception e) {
	LogUtils.info("Erro ao lancarCaixa");
	LogUtils.error(e);
    }

}

// aqui criamos os icones dos botoes das formas ...
public ImageView classByForma(String forma) {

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
    // Ticket ("T") and vale ("V") share one icon. Any unknown code gets the custom icon.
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
    // Icons are fixed at 32x32 so every payment button has the same size.
    img.setFitHeight(32);
    img.setFitWidth(32);
    return img;
}

public void calcularSeHouverCouvert() {
	if (SessaoController.couvertCorrente != null) {

	    // The couvert window is matched against the order's opening time, not the moment of
	    // closing.
	    Date horaCorrente = pedido.getDt_abertura();
	    Date horaInicio = SessaoController.couvertCorrente.getHora_inicio();
	    Date horaFim = SessaoController.couvertCorrente.getHora_fim();

	    // Both tests use the same difference against the start time, so they pass together only
	    // when it is 0. The end time is read but never compared.
	    if (((Util.getDiferenaEntreDate(horaCorrente, horaInicio) == 1
		    || Util.getDiferenaEntreDate(horaCorrente, horaInicio) == 0))
		    && ((Util.getDiferenaEntreDate(horaCorrente, horaInicio) == -1
			    || Util.getDiferenaEntreDate(horaCorrente, horaInicio) == 0))) {
			// The couvert also applies only on its configured weekday.
			if(  SessaoController.couvertCorrente.getDia().equals(DataUtil.DiaDaSemana(horaCorrente))){
				
				    // Each call adds the couvert to the total again, so it must run once per
				    // order. Example: couvert 10.00 with 4 people adds 40.00.
				    pedido.setCouvert(SessaoController.couvertCorrente.getValor());
				    pedido.setTotal_pedido(pedido.getTotal_pedido().add(pedido.getCouvert()
					    .multiply(new BigDecimal(pedido.getNumero_pessoas().intValue()))));
				}
			
			}
	}

    }
}
