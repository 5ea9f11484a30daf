/*
 * Settles a batch of delivery orders from one JavaFX window, turning each order's chosen payment
 * type into a completed receipt. When the window loads, `initialize` creates the view and hands it
 * this controller; the view's `pedidos` list is what `confirmar` walks. `confirmar` first rejects
 * the batch if any card order lacks details. Otherwise, for each order, it picks a
 * `Forma_quitacao` from the payment text and calls one of three helpers. Each helper ends in
 * `FechamentoContaController.Receber` with the outstanding amount (total minus amount already
 * received). Session state comes from the static import of `SessaoController`, and
 * `expedicaoController` must be assigned before confirming so the dispatch table can be reloaded
 * afterwards.
 */
package com.obdanix.controller.external;

import com.obdanix.ECF.Util.LogUtils;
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
import com.obdanix.controller.ExpedicaoController;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.WindowsMessage;
import com.obdanix.view.RecebimentoDeliveryView;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import static com.obdanix.controller.SessaoController.*;

public class RecebimentosDeliveryController implements Initializable {

    /**
     * Static and replaced on every `initialize`, so it always points at the view of the most
     * recently opened window; `confirmar` reads its `pedidos`.
     */
    public static RecebimentoDeliveryView rdv;
    /**
     * Assigned from outside; after a successful batch, `confirmar` calls `loadTableExpedicao` on
     * it.
     */
    public static ExpedicaoController expedicaoController;
    @FXML
    public Button btnConfirmar;
    @FXML
    public TableView<Pedido> tblPedido;
    @FXML
    public TableColumn<Pedido, String> colPedido;
    @FXML
    public TableColumn<Pedido, String> colTotal;
    @FXML
    public TableColumn<Pedido, String> colCliente;
    @FXML
    public TableColumn<Pedido, ComboBox> colForma;
    @FXML
    public TableColumn<Pedido, ComboBox> colTipoCartao;
    @FXML
    public TableColumn<Pedido,ComboBox> colMaquina;
    @FXML
    public Label lblTotalPedido;
    @FXML
    public Label lblTotalRecebendo;
    @FXML
    public Label lblRecebimentoCartao;
    @FXML
    public Label lbltotalRecendoDinheiro;
    @FXML
    public Label lblTotalEntrega;
    @FXML
    public Label lblFaturado;
    @FXML
    public PieChart chartEntregadores;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Passing `this` lets the view fill the table and labels declared here.
        rdv = new RecebimentoDeliveryView(this);
    }

    @FXML
    public void sair(ActionEvent event) {
        // Closes the window without receiving any order.
        Modulo.fecharJanela(btnConfirmar.getScene());
    }

    @FXML
    public void confirmar(ActionEvent event) {

        FechamentoContaController fcc = new FechamentoContaController();
        // Card payments must have both the card administrator type and the card brand set
        List<Pedido> lstVendasSemAdminOuBan = rdv.pedidos.filtered(pedido -> pedido.getForma_pagamento().equals("Cartão") &&
                (pedido.getId_administradora_tipo() == null || pedido.getId_bandeira() == null)).stream().collect(Collectors.toList());

        // One incomplete card order blocks the whole batch, so no order is received until every
        // card order has both values.
        if (lstVendasSemAdminOuBan.size() > 0) {
            Mensagem.mesagemAlerta("Vendas à catão deve ser informado administradora e bandeira!", btnConfirmar.getScene().getWindow());
        } else {
            Pedido pedidoCorrente = null;
            try {

                // Orders are received one at a time. An exception stops the loop at the current
                // order, and the orders before it have already gone through `Receber`.
                for (Pedido ped : rdv.pedidos) {

                    // Held outside the loop so both catch blocks can name the order that failed.
                    pedidoCorrente = ped;
                    Forma_quitacao fq = new Forma_quitacao();
                    Cliente cliente = defaultDao.clienteService.getByID(ped.getId_cliente(), new Cliente());
                    // `ped` is the table row carrying the user's payment choices, while `p` is the
                    // stored order re-read from the database.
                    Pedido p = defaultDao.pedidoService.getByID(ped.getId_pedido(), new Pedido());
                    // An order with no table gets the session's temporary table. It is saved and
                    // read back so that `mesa` below can be loaded from it.
                    if (p.getId_mesa() == null) {
                        p.setId_mesa(mesaTemporaria.getId_mesa());
                        defaultDao.pedidoService.merge(p);
                        p = defaultDao.pedidoService.getByID(ped.getId_pedido(), new Pedido());
                    }

                    Mesa mesa = defaultDao.mesaService.getByID(p.getId_mesa(), new Mesa());

                    // The payment text chooses the route: "Dinheiro" uses the session cash form;
                    // "Notinha" takes the first form with `forma = 'N'`; other non-card text is
                    // matched by description; "Cartão" uses the form with `forma = 'CC'` and
                    // `usado_ecf = 1`.
                    if (ped.getForma_pagamento().equals("Dinheiro")) {
                        fq = formaQuitacaoDinheiro;
                        receberDinheiroEFormasSimples(fcc, mesa, ped, fq, cliente);

                    } else if (ped.getForma_pagamento().equals("Notinha")) {
                        fq = defaultDao.formasQuitacaoService.getByIDCustomQuery("select * from forma_quitacao where forma = 'N' limit 1", new Forma_quitacao());
                        receberNotinhaPrazo(ped, fcc, mesa, fq);

                    } else if (!ped.getForma_pagamento().equals("Cartão")) {

                        // Single quotes in the description are doubled to keep the SQL literal
                        // closed, so D'ouro becomes 'D''ouro'.
                        fq = defaultDao.formasQuitacaoService.getByIDCustomQuery("select * from forma_quitacao f where f.descricao = '"+ ped.getForma_pagamento().replace("'", "''")+ "'", new Forma_quitacao());
                        receberDinheiroEFormasSimples(fcc, mesa, ped, fq, cliente);

                    } else {

                        fq = defaultDao.formasQuitacaoService.getByIDCustomQuery("select * from forma_quitacao f where f.forma = 'CC' and usado_ecf = 1;", new Forma_quitacao());

                        // With no card form configured, the user is alerted and the loop stops,
                        // leaving later orders unprocessed.
                        if (fq == null) {
                            Mensagem.mesagemAlerta("Forma de Cartão não se encontra configurado no sistema!", btnConfirmar.getScene().getWindow());
                            break;
                        } else {
                            receberEmCartao(ped, fq, fcc, mesa, cliente);
                        }
                    }

                }

                // Runs once the loop ends: it closes the window, shows the confirmation and
                // refreshes the dispatch table.
                Modulo.fecharJanela(btnConfirmar.getScene());
                WindowsMessage wm = new WindowsMessage();
                wm.info("Informação", "Contas recebidas com sucesso!");
                expedicaoController.loadTableExpedicao();

            } catch (NullPointerException ex) {
                LogUtils.error(ex);
                Mensagem.mesagemAlerta("Erro ao receber o pedido " + pedidoCorrente.getId_pedido(), btnConfirmar.getScene().getWindow());
            }catch (Exception e){
                LogUtils.error(e);
                Mensagem.mesagemAlerta("Erro ao receber o pedido " + pedidoCorrente.getId_pedido(), btnConfirmar.getScene().getWindow());
            }

        }

    }

    /**
     * Receives a card order by creating an open single-instalment receivable. It is owed by the
     * card administrator's linked client and due after the card type's `prazo` in days. Example:
     * total 100.00, already received 30.00 and prazo 30 give a value of 70.00 due 30 days from
     * today.
     */
    private void receberEmCartao(Pedido ped, Forma_quitacao fq, FechamentoContaController fcc, Mesa mesa, Cliente cliente) {
        Bandeira bandeira = defaultDao.bandeiraService.getByID(ped.getId_bandeira(), new Bandeira());
        Administradora admin = defaultDao.administradoraService.getByID(ped.getId_administradora(), new Administradora());
        Administradora_tipo adminTipo = defaultDao.administradoraTipoService.getByID(ped.getId_administradora_tipo(), new Administradora_tipo());

        Contas_receber cr = new Contas_receber();
        // The debtor is the administrator's client, not the customer who placed the order.
        cr.setId_cliente(admin.getId_cliente());
        cr.setId_empresa(parametroLogado.getEmpresaPrincipal());
        cr.setId_usuario(usuarioCorrente.getId_usuario());
        cr.setDt_documento(new Date());
        cr.setDt_lancamento(new Date());
        cr.setDt_vencimento(OUtils.addDia(new Date(), adminTipo.getPrazo()));
        cr.setValor(ped.getTotal_pedido().subtract(ped.getValor_recebido()));
        cr.setDesconto(BigDecimal.ZERO);
        cr.setId_administradora_tipo(adminTipo.getId_administradora_tipo());
        cr.setMulta(BigDecimal.ZERO);
        cr.setId_plano_contas(fq.getId_plano_contas());
        cr.setParcela(1);
        cr.setTotal_parcelas(1);
        cr.setSituacao("Aberto");
        cr.setParcelado(false);
        cr.setNum_docto(ped.getId_pedido().toString());
        // The note looks the debtor's name up again and quotes the due date, not today's date.
        cr.setObservacao("Recebimento gerado para para a administradora de cartão " + defaultDao.clienteService.getByID(cr.getId_cliente(), new Cliente()).getNome() + " no dia " + OUtils.formataData(cr.getDt_vencimento()) + " pelo caixa " + usuarioCorrente.getNome());

        // The receivable is handed to `Receber` unsaved, together with the brand, administrator
        // and card type loaded above and the same outstanding amount.
        fcc.Receber(mesa, ped, fq, ped.getTotal_pedido().subtract(ped.getValor_recebido()), BigDecimal.ZERO, "", "", cliente, bandeira,
                admin, new Cheque(), adminTipo, cr, new Adiantamento(), "Completo",null);
    }

    /**
     * Used for cash and other simple forms: every card, cheque, receivable and advance argument is
     * an empty new object, and the two text arguments are null rather than "".
     */
    private void receberDinheiroEFormasSimples(FechamentoContaController fcc, Mesa mesa, Pedido ped, Forma_quitacao fq, Cliente cliente) {
        fcc.Receber(mesa, ped, fq, ped.getTotal_pedido().subtract(ped.getValor_recebido()), BigDecimal.ZERO, null, null, cliente, new Bandeira(),
                new Administradora(), new Cheque(), new Administradora_tipo(), new Contas_receber(), new Adiantamento(), "Completo",null);

    }

    /**
     * Creates a receivable for the outstanding amount, due 30 days from today, against the order's
     * own client.
     */
    private void receberNotinhaPrazo(Pedido ped, FechamentoContaController fcc, Mesa mesa, Forma_quitacao fq) {
        Contas_receber cr = new Contas_receber();
        cr.setId_cliente(ped.getId_cliente());
        // The receivable is tied to the company's main branch and the logged-in user.
        cr.setId_empresa(parametroLogado.getEmpresaPrincipal());
        cr.setId_usuario(usuarioCorrente.getId_usuario());
        cr.setDt_documento(new Date());
        cr.setDt_lancamento(new Date());
        cr.setDt_vencimento(OUtils.addDia(new Date(), 30));
        cr.setValor(ped.getTotal_pedido().subtract(ped.getValor_recebido()));
        cr.setDesconto(BigDecimal.ZERO);
        cr.setMulta(BigDecimal.ZERO);
        cr.setParcela(1);
        cr.setTotal_parcelas(1);
        cr.setSituacao("Aberto");
        cr.setParcelado(false);
        cr.setNum_docto(ped.getId_pedido().toString());
        cr.setObservacao("Notinha gerada para o cliente " + defaultDao.clienteService.getByID(cr.getId_cliente(), new Cliente()).getNome() + " no dia " + OUtils.formataData(new Date()) + " pelo delivery.");

        // The receivable is stored right away only when the company parameter enables direct
        // receivables. Its new id goes into the static
        // `FechamentoContaController.id_contas_receber`; otherwise `cr` reaches `Receber` unsaved.
        if (parametroEmpresaLogado.getContas_a_receber_direto()){
            FechamentoContaController.id_contas_receber = defaultDao.contasReceberService.insert(cr).getId_contas_receber();
        }

        // `cr.getValor()` equals the outstanding amount computed above, and the order's client is
        // fetched once more for the call.
        fcc.Receber(mesa, ped, fq, cr.getValor(), BigDecimal.ZERO, "", "", defaultDao.clienteService.getByID(ped.getId_cliente(), new Cliente()), new Bandeira(),
                new Administradora(), new Cheque(), new Administradora_tipo(), cr, new Adiantamento(), "Completo",null);
    }

}
