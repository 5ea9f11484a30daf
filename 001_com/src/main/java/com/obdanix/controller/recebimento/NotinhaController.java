/*
 * A JavaFX dialog that books what is still owed on an order as a single open receivable
 * (Contas_receber) for the order's client, which is the "notinha". The screen that opens it first
 * sets the static fields, either fechamentoContaController (closing a bill) or
 * adiantamentoController (an advance), and those fields choose the path. initialize picks the
 * order, checks the client's credit limit and fills the form. actionPrazo and actionVencimento set
 * the due date. confirmar builds the receivable and hands it to the opening controller. A
 * promissory note can also be printed, either as plain text or as a Jasper report, depending on
 * the default printer's type.
 */
package com.obdanix.controller.recebimento;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Administradora;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Cheque;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Contas_receber;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.controller.AdiantamentoController;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.DataUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.Prazo;
import com.obdanix.service.PedidoService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class NotinhaController implements Initializable {

  @FXML
  private Button btnCancelar;
  @FXML
  private Button btnConfirmar;
  @FXML
  private ComboBox<Prazo> choicePrazo;
  @FXML
  private DatePicker dtVencimento;
  @FXML
  private TextField iptCliente;

  /**
   * Supplies the list of term options shown in choicePrazo.
   */
  private Prazo prazo = new Prazo();
  /**
   * Only used to serialize a Contas_receber back to JSON, so dates are written with this pattern.
   */
  public Gson gson = new GsonBuilder().setDateFormat(
    "MMM dd, yyyy hh:mm:ss a").create();
  /**
   * Due date used for the receivable and the printout. It keeps the time this controller was built
   * until actionVencimento copies the picker's date into it.
   */
  private Date data = new Date();
  /**
   * Static hand-off fields, set by the opening screen before this view loads. At least one of the
   * two controller fields must be set, or pedido stays unset when initialize reads the client.
   */
  public static FechamentoContaController fechamentoContaController;
  public static AdiantamentoController adiantamentoController;
  public static Forma_quitacao forma;
  public static BigDecimal valor;
  public static Pedido pedido;

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    if (fechamentoContaController != null)
      fechamentoContaController.region.setVisible(true);

    // Closing flow: takes the payment form already chosen on the closing screen. If the session
    // has no current order yet, it loads the one attached to the current table.
    if (fechamentoContaController != null) {
      forma = fechamentoContaController.forma;
      if (SessaoController.pedidoCorrente == null)
        SessaoController.pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(SessaoController.mesaCorrente.getPedido_corrente(),
          new Pedido());
      pedido = SessaoController.pedidoCorrente;
    }

    // Advance flow: the order comes from AdiantamentoController's static field instead, and
    // overrides the one above if both controllers are set.
    if (adiantamentoController != null) pedido = AdiantamentoController.pedido;
    Cliente cliente = SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(),
      new Cliente());
    // Checks whether this bill would exceed the client's credit limit
    if (cliente.getLimite_credito().doubleValue() > 0.0D) {
      BigDecimal totalAberto = SessaoController.defaultDao.pedidoService.CustomQueryBigdecimal("select ifnull(sum(valor),0) total from contas_receber where id_cliente = " + cliente
        .getId_cliente() + " and situacao in ('Aberto','Vencido') ");
      BigDecimal totalRecebidoCaixa = SessaoController.defaultDao.pedidoService.CustomQueryBigdecimal("select sum(ci.valor) total from caixa_item ci,caixa c, forma_quitacao fq where ci.id_forma_quitacao = fq.id_forma_quitacao and ci.id_cliente = " + cliente
        .getId_cliente() + " and fq.forma = 'N' and c.id_caixa = ci.id_caixa and c.situacao = 'Aberto'");

      BigDecimal totalRecebendo = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());
      BigDecimal creditoAberto = totalAberto.add(totalRecebidoCaixa).add(totalRecebendo);

      if (creditoAberto.doubleValue() > cliente.getLimite_credito().doubleValue())
        Platform.runLater(() -> {
          MetreMessage.dialogAlert("O Cliente " + cliente.getNome() + " não possui limite para quitar esta conta!\n\nEle possui " + OUtils.formataParaMoeda(totalAberto.add(totalRecebidoCaixa)) + " em aberto!\nO limite é de " + OUtils.formataParaMoeda(cliente.getLimite_credito()) + ".\n\nO limite de crédito não pode ser excedido com esta conta!", 
            null, this.iptCliente.getScene().getWindow());

          Modulo.fecharJanela(this.iptCliente.getScene());
          if (fechamentoContaController != null)
            fechamentoContaController.region.setVisible(true);
        });
    }
    this.iptCliente.setText(cliente.getNome());
    this.dtVencimento.setValue(LocalDate.now());
    // Deferred so the item list and the default selection (index 2) are applied after loading
    // finishes.
    Platform.runLater(() -> {
      this.choicePrazo.setItems(this.prazo.getPrazos());
      this.choicePrazo.getSelectionModel().select(2);
    });

    Platform.runLater(() -> {
      Stage stage = (Stage)this.iptCliente.getScene()
        .getWindow();
      // When the window is closed from its title bar, the closing screen is released from its
      // in-progress receiving state, the same way cancelar does it.
      stage.setOnCloseRequest(event -> {
        System.out.println("REQUERIU O FECHAMENTO");
        if (fechamentoContaController != null) FechamentoContaController.recebimentoEmAndamento = false;
      });
    });
  }

  @FXML
  private void cancelar(ActionEvent event) {
    if (adiantamentoController != null) {
      adiantamentoController.limpar();
      adiantamentoController.cbFormaRecebimento.setValue(null);
      adiantamentoController.cbFormaRecebimento.hide();
      adiantamentoController = null;
      fechamentoContaController = null;
    } 

    if (fechamentoContaController != null)
      FechamentoContaController.recebimentoEmAndamento = false; 
    Modulo.fecharJanela(this.btnCancelar.getScene());
  }
  @FXML
  private void confirmar(ActionEvent event) {
    if (fechamentoContaController != null)
      fechamentoContaController.region.setVisible(true);
    Modulo.fecharJanela(this.btnCancelar.getScene());
    // ped is looked up again from the current table and is used for the amount and the printout.
    // The static pedido supplies the client and document number.
    Pedido ped = PedidoService.getPedido(SessaoController.mesaCorrente);
    Contas_receber cr = new Contas_receber();
    // Advance flow: the amount is the static valor set by the opener, not the order's open
    // balance.
    if (adiantamentoController != null) {
      cr.setId_cliente(pedido.getId_cliente());
      cr.setId_empresa(SessaoController.parametroLogado.getEmpresaPrincipal());
      cr.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
      cr.setDt_documento(new Date());
      cr.setDt_lancamento(new Date());
      cr.setDt_vencimento(this.data);
      cr.setValor(valor);
      cr.setDesconto(BigDecimal.ZERO);
      cr.setMulta(BigDecimal.ZERO);
      cr.setParcela(1);
      cr.setTotal_parcelas(1);
      cr.setSituacao("Aberto");
      cr.setParcelado(false);
      // The order id serves as both the document number and the linked account id.
      cr.setNum_docto(pedido.getId_pedido().toString());
      cr.setId_conta(pedido.getId_pedido());
      
      cr.setObservacao("Notinha gerada para o cliente " + SessaoController.defaultDao.clienteService.getByID(cr.getId_cliente(), new Cliente()).getNome() + 
        " no dia " + OUtils.formataData(this.data) + " pelo caixa " + SessaoController.usuarioCorrente.getNome());

      // Clears the card-related statics on AdiantamentoController, so the advance it adds is not
      // tied to a previous card payment.
      AdiantamentoController.bandeira = new Bandeira();
      AdiantamentoController.administradora = new Administradora();
      AdiantamentoController.at = new Administradora_tipo();
      // With the direct-receivables parameter on, the receivable is inserted now and only its id
      // is passed along. Otherwise the unsaved object is handed over for AdiantamentoController to
      // handle.
      if (SessaoController.parametroEmpresaLogado.getContas_a_receber_direto()) {
        Contas_receber crInserido = SessaoController.defaultDao.contasReceberService.insert(cr);
        AdiantamentoController.id_conta_receber = crInserido.getId_contas_receber();
      } else {
        AdiantamentoController.cr = cr;
      } 
      adiantamentoController.adicionar();
      
      // After the advance is added, the order is moved to the session's final-consumer client.
      SessaoController.defaultDao.pedidoService.CustomMerge("update pedido set id_cliente = " + SessaoController.consumidorFinal.getId_cliente() + " where id_pedido = " + pedido
        .getId_pedido());
      
      adiantamentoController = null;
      if (fechamentoContaController != null)
        fechamentoContaController.region.setVisible(true);
      Modulo.fecharJanela(this.iptCliente.getScene());
      // The promissory note is printed only when no ECF is configured in the session.
      if (SessaoController.ecf == null)
        imprimirPromissoria(cr, ped); 
    } else {
      // Receives the bill in a background thread while the loading panel is shown
      FechamentoContaController.threadLoading =  new Thread(() -> {
          Platform.runLater(() -> {
            if (fechamentoContaController != null)
              fechamentoContaController.region.setVisible(true);
            Modulo.fecharJanela(this.btnCancelar.getScene());
            fechamentoContaController.lblThread.setText("Recebendo Valores");
            fechamentoContaController.anchorThread.setVisible(true);
          });
          try {
            cr.setId_cliente(pedido.getId_cliente());
            cr.setId_empresa(SessaoController.parametroLogado.getEmpresaPrincipal());
            cr.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
            cr.setDt_documento(new Date());
            cr.setDt_lancamento(new Date());
            cr.setDt_vencimento(this.data);
            // Amount is the order's open balance. Example: total 80.00 with 30.00 already received
            // books 50.00.
            cr.setValor(ped.getTotal_pedido().subtract(ped.getValor_recebido()));
            cr.setDesconto(BigDecimal.ZERO);
            cr.setMulta(BigDecimal.ZERO);
            cr.setParcela(1);
            cr.setTotal_parcelas(1);
            cr.setSituacao("Aberto");
            cr.setParcelado(false);
            cr.setNum_docto(pedido.getId_pedido().toString());
            cr.setId_conta(pedido.getId_pedido());
            
            cr.setObservacao("Notinha gerada para o cliente " + SessaoController.defaultDao.clienteService.getByID(cr.getId_cliente(), new Cliente()).getNome() + 
              " no dia " + OUtils.formataData(this.data) + " pelo caixa " + SessaoController.usuarioCorrente.getNome());
            
            // Here printing happens before the receivable is saved or received, so a note can be
            // printed even if a later step fails.
            if (SessaoController.ecf == null) {
              imprimirPromissoria(cr, ped);
            }
            // Falls back to the first forma_quitacao row whose forma is 'N' when the closing
            // screen supplied no payment form.
            if (forma == null) {
              forma = SessaoController.defaultDao.formasQuitacaoService.getByIDCustomQuery("select * from forma_quitacao where forma = 'N' limit 1", 
                  new Forma_quitacao());
            }
            if (SessaoController.parametroEmpresaLogado.getContas_a_receber_direto()) {
              Contas_receber crInserido = SessaoController.defaultDao.contasReceberService.insert(cr);
              FechamentoContaController.id_contas_receber = crInserido.getId_contas_receber();
            } else {
              AdiantamentoController.cr = cr;
            }
            // Receives the full receivable value in one call as a "Completo" receipt, with empty
            // card, cheque and advance objects. The order is then finalized.
            fechamentoContaController.Receber(SessaoController.mesaCorrente, pedido, forma, cr.getValor(), 
                BigDecimal.ZERO, "", "", 
                SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente()), 
                new Bandeira(), new Administradora(), new Cheque(), new Administradora_tipo(), 
                cr, new Adiantamento(), "Completo", null);
            
            fechamentoContaController.finalizarPedido();
            
            Platform.runLater(() -> fechamentoContaController.anchorThread.setVisible(false));
          } catch (Exception e) {
            e.printStackTrace();
            Platform.runLater(() -> {
              fechamentoContaController.anchorThread.setVisible(false);
              Mensagem.mesagemAlerta("Não foi possível receber a conta: " + e.getMessage(),
                  fechamentoContaController.anchorThread.getScene().getWindow());
            });
            return;
          } finally {
            Platform.runLater(() -> fechamentoContaController.anchorThread.setVisible(false));
          } 
        });
      FechamentoContaController.threadLoading.setDaemon(true);
      FechamentoContaController.threadLoading.start();
    } 
  }

  /**
   * Rewrites a receipt's stored receivable JSON so its document number carries the receipt id. For
   * example, "123" with receipt 7 becomes "123-7", and the receipt is then merged. A null, empty
   * or "{}" JSON is left untouched.
   */
  private void geraContasReceberJsonCorreto(Pedido_recebimento recebimento) throws JsonSyntaxException {
    if (recebimento.getContas_receber_json() != null && !recebimento.getContas_receber_json().isEmpty() && !recebimento.getContas_receber_json().equals("{}")) {
      
      System.out.println("JSON: " + recebimento.getContas_receber_json());
      Contas_receber cr = OUtils.gson.fromJson(recebimento.getContas_receber_json(), Contas_receber.class);
      cr.setNum_docto(cr.getNum_docto() + "-" + recebimento.getId_pedido_recebimento());
      recebimento.setContas_receber_json(this.gson.toJson(cr));
      SessaoController.defaultDao.pedidoRecebimentoService.mergenoreturn(recebimento);
    } 
  }
 
  private void imprimirPromissoria(Contas_receber cr, Pedido ped) {
    // Parameters for the Jasper promissory-note report. "via" starts as the first copy and is
    // overwritten before a second print.
    Map map = new HashMap();
    map.put("via", "1ª");
    map.put("pedido", ped.getId_pedido().toString());
    map.put("conta", SessaoController.defaultDao.mesaService.getByID(ped.getId_mesa(), new Mesa())
        .getNumero_mesa());
    map.put("vencimento", cr.getDt_vencimento());
    map.put("valor", cr.getValor());
    map.put("conta", SessaoController.defaultDao.mesaService.getByID(ped.getId_mesa(), new Mesa())
        .getNumero_mesa());

    Cliente cliente = SessaoController.defaultDao.clienteService.getByID(cr.getId_cliente(), new Cliente());
    map.put("cnpj", SessaoController.empresaLogada.getCnpj());
    map.put("cliente", cliente.getNome());
    map.put("cgccpf", cliente.getCgcpf());
    map.put("emitente", SessaoController.empresaLogada.getNome_fantasia());
    map.put("fone", SessaoController.empresaLogada.getTelefone());
    // Both values are cut down to 2 decimals before comparing. For example, 50.00 against a total
    // of 80.00 gives the partial-note notice, while an equal amount gives the thank-you text.
    map.put("aviso", (
        cr.getValor().setScale(2, RoundingMode.DOWN).compareTo(ped.getTotal_pedido().setScale(2, RoundingMode.DOWN)) != 0) ? ("Notinha parcial do pedido " + ped.getId_pedido()) : "Obrigado e volte sempre!");
    
    // In the advance flow there is no bill-closing screen: the order's items come from the database.
    List<Pedido_item> itens = fechamentoContaController != null ? fechamentoContaController.tblItens.getItems() : SessaoController.defaultDao.pedidoDao.listaItensByPedido(ped);
    try {
      // Printer type "1" gets the plain-text layout built by montaContent. Any other type goes
      // through the Jasper report. A second copy is printed in either case when the company
      // parameter asks for it.
      if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
        if (SessaoController.parametroEmpresaLogado.getImprime_segunda_via_promissoria()) {
          montaContent(ped, cr.getValor(), cliente, "1", itens);
          montaContent(ped, cr.getValor(), cliente, "2", itens);
        } else {
          montaContent(ped, cr.getValor(), cliente, "1", itens);
        } 
      } else if (SessaoController.parametroEmpresaLogado.getImprime_segunda_via_promissoria()) {
        RelatorioUtil.imprimir(map, itens, "COMPROVANTE_PROMISSORIA.jasper");
        map.put("via", "2ª");
        RelatorioUtil.imprimir(map, itens, "COMPROVANTE_PROMISSORIA.jasper");
      } else {
        RelatorioUtil.imprimir(map, itens, "COMPROVANTE_PROMISSORIA.jasper");
      } 
    } catch (NullPointerException e) {
      e.printStackTrace();
      Mensagem.mesagemAlerta("Atenção a impressora padrão não está configurada!", 
          this.btnConfirmar.getScene().getWindow());
    } 
  }

  /**
   * Builds the plain-text promissory note for one copy ("1" or "2") and sends it, with accents
   * removed, to the default printer.
   */
  private void montaContent(Pedido ped, BigDecimal valor, Cliente cliente, String via, List<Pedido_item> itens) {
    // Item rows: quantity left-aligned in 5 columns, product left-aligned in 19, then unit price
    // and total right-aligned in 7 each.
    String format = "%1$-5s %2$-19s %3$7s %4$7s\n";
    StringBuilder c = new StringBuilder();
    c.append("PROMISSORIA                   ").append(via).append(" VIA").append("\n");
    c.append("==========================================");
    c.append("Emissao    : ").append(OUtils.formataDataTime(ped.getDt_abertura())).append("\n");
    // The due date printed is the data field, not the receivable's own date.
    c.append("Vencimento : ").append(OUtils.formataData(this.data)).append("\n");
    c.append("Valor      : ").append(OUtils.formataParaMoeda(valor)).append("\n");
    c.append("==========================================");
    Integer numPedido = ped.getId_pedido();
    // Delivery orders ("D") show their sequential number instead of the id when the company uses
    // sequential delivery numbering and that number is set.
    if (ped.getTipo_pedido().equals("D") && SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery() && ped
      .getNumero_pedido() != null) numPedido = ped.getNumero_pedido(); 
    c.append("Pedido: ").append(numPedido.toString()).append("\t").append("Conta: ").append(SessaoController.defaultDao.mesaService.getByID(ped.getId_mesa(), new Mesa()).getNumero_mesa()).append("\n");
    c.append("==========================================");
    c.append("Cliente:  ").append(OUtils.retiraCaracteresEspeciais(cliente.getNome())).append("\n");
    if (cliente.getTelefone() != null && cliente.getTelefone().length() > 0)
      c.append("Fone:     ").append(cliente.getTelefone()).append("\n"); 
    if (cliente.getCgcpf() != null && cliente.getCgcpf().length() > 0)
      c.append("CPF/CNPJ: ").append(cliente.getCgcpf()).append("\n"); 
    c.append("==========================================");
    c.append("Emitente: ").append(SessaoController.empresaLogada.getNome_fantasia()).append("\n");
    c.append("Telefone: ").append(SessaoController.empresaLogada.getTelefone()).append("\n");
    
    c.append("==========================================");
    c.append("\n");
    c.append("Itens").append("\n");
    c.append(String.format(format, new Object[] { "QNT", "PRODUTO", "UNIT", "TOTAL" }));
    for (Pedido_item pi : itens) {
      // The product name is limited to 18 characters through ComprovantesFactory.maxLength, after
      // accents are removed and it is upper-cased. The line total is rounded half-up to 2
      // decimals.
      c.append(String.format(format, new Object[] { pi.getQuantidade(), ComprovantesFactory.maxLength(18, OUtils.removeAcentos(pi.getProduto()).toUpperCase()), pi
              .getPreco(), pi
              .getTotal().setScale(2, RoundingMode.HALF_UP) }));
    }
    c.append("\n");
    c.append("==========================================");
    c.append("\n");
    // Compared as doubles without rounding, unlike the Jasper notice. Any amount below the total
    // marks the note as partial.
    if (valor.doubleValue() < ped.getTotal_pedido().doubleValue())
      c.append("Notinha parcial do pedido ").append(ped.getId_pedido()); 
    c.append("\n\n");
    c.append("==========================================");
    c.append("\n");
    c.append("Atendente:     ").append(SessaoController.usuarioCorrente.getNome()).append("\n");
    ComprovantesFactory.comprovanteCustom(OUtils.removeAcentos(c.toString()), SessaoController.impressoraPadrao.getImpressora());
  }

  @FXML
  private void actionPrazo(ActionEvent event) {
    Integer dias = this.choicePrazo.getValue().getDia();
    Date corrente = new Date();
    Date dataPrevista = new Date();
    dataPrevista = OUtils.addDia(corrente, dias);
    this.dtVencimento.setValue(DataUtil.asLocalDate(dataPrevista));
  }

  @FXML
  private void actionVencimento(ActionEvent event) {
    // Only this handler updates data, so the receivable's due date follows the picker only after
    // it has fired.
    this.data = DataUtil.asDate(this.dtVencimento.getValue());
  }
}
