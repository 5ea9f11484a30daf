/*
 * Takes a card payment for the current pedido through the TEF service, or reuses a transacao_tef
 * row already stored for it, and passes the result either to the closing screen (fc) or to the
 * advance screen (ac). The caller must set the static context fields before the controller is
 * built, because the valorReceber initializer reads pedido. confirmar charges credit or debit
 * according to the toggle. It then calls verificarConfiguracaoAdministradora to find or create the
 * administradora, tipo, bandeira and link rows, and records the transaction. Receiving runs on a
 * background thread that the FX thread updates, and when dados_seguros is on, every new row is
 * also inserted through the getConHomologacao connection.
 */
package com.obdanix.controller.recebimento;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXToggleButton;
import com.rallato.cappta.RetornoAprovado;
import com.rallato.cappta.RetornoCappta;
import com.rallato.cappta.RetornoPendente;
import com.rallato.cappta.RetornoRecusado;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Administradora;
import com.obdanix.ECF.model.Administradora_bandeira;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Cheque;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Contas_receber;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Transacao_tef;
import com.obdanix.app.MainApp;
import com.obdanix.conexao.Conexao;
import com.obdanix.controller.AdiantamentoController;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.controller.external.TecladoFXMLController;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.WindowsMessage;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class RecebimentoTEFController implements Initializable {

    /**
     * Rows of transacao_tef for this pedido, loaded once in initialize; the table shows this list,
     * and rows that confirmar inserts later are not added to it.
     */
    public ObservableList<Transacao_tef> transacoes = FXCollections.observableArrayList();

    /**
     * Static context shared with the calling screens; confirmar and usarTransacao dereference fc
     * without a null check, so it must be set in both modes, while a non-null ac switches
     * confirmar to advance mode.
     */
    public static FechamentoContaController fc;
    public static AdiantamentoController ac;
    public static Forma_quitacao forma;
    public static Pedido pedido;
    public static Mesa mesa;
    /**
     * Computed once when the controller is built: the order total minus what was already received,
     * e.g. 100.00 - 30.00 = 70.00; pedido must be non-null by then, and the value is not
     * recomputed after a receipt.
     */
    public BigDecimal valorReceber = pedido.getTotal_pedido().subtract(pedido.getValor_recebido());

    /**
     * Filled by verificarConfiguracaoAdministradora or by usarTransacao, then read by the receive
     * step that follows, so each receive path must resolve all four before calling fc.Receber.
     */
    Administradora administradora;
    Administradora_tipo at;
    Administradora_bandeira ab;
    Bandeira bandeira;
    @FXML
    private JFXTextField iptValor;
    @FXML
    private JFXToggleButton cbCreditoDebito;
    @FXML
    private AnchorPane teclado;
    @FXML
    private JFXButton btnConfirmar;
    @FXML
    private TableView<Transacao_tef> tblTransacoes;
    @FXML
    private TableColumn<Transacao_tef, String> colTransacao;
    @FXML
    private TableColumn<Transacao_tef, String> colValor;
    @FXML
    private TableColumn<Transacao_tef, JFXButton> colSelecao;
    @FXML
    private TableColumn<Transacao_tef, String> colCartao;

    /**
     * Shows the reason text of pending and refused TEF results.
     */
    WindowsMessage wm = new WindowsMessage();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The field starts with the advance screen's amount when ac is set, otherwise with the
        // open balance of the pedido.
        MaskFieldUtil.monetaryField(iptValor);
        if (ac != null) {
            iptValor.setText(OUtils.moneyToBigDecimal(ac.iptValorAdiantado).toString());
        } else {
            iptValor.setText(valorReceber.toString());

        }
        // Deferred because the scene and window are not attached yet while initialize runs;
        // closing the window through its frame clears fc.recebimentoEmAndamento, just as sair
        // does.
        Platform.runLater(() -> {
            Stage stage = (Stage) iptValor.getScene().getWindow();

            stage.setOnCloseRequest((WindowEvent event) -> {

                System.out.println("REQUERIU O FECHAMENTO");
                if (fc != null) {
                    fc.recebimentoEmAndamento = false;
                }
            });
        });

        // Keeps confirm disabled while the field is empty, which includes right after the
        // over-limit alert clears it.
        btnConfirmar.disableProperty().bind(Bindings.isEmpty(iptValor.textProperty()));

        Platform.runLater(() -> {
            // The keyboard's static scene and pane are assigned before its FXML is loaded, inside
            // the same runnable, so the loaded keyboard already finds them.
            TecladoFXMLController.cena = btnConfirmar.getScene();
            TecladoFXMLController.abs = teclado;

            try {
                teclado.getChildren().add(FXMLLoader.load(MainApp.class.getResource("/fxml/TecladoFXML.fxml")));
            } catch (IOException ex) {
                Logger.getLogger(CaixaRecebimentoController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        Platform.runLater(() -> {
            // The toggle is selected before the listener is attached, so this first change does
            // not relabel it; the credit and debit labels switch only on later toggles.
            cbCreditoDebito.setSelected(true);
            cbCreditoDebito.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue) {
                        cbCreditoDebito.setText("Cartão de Crédito");
                    } else {
                        cbCreditoDebito.setText("Cartão de Débito");

                    }
                }
            });
            // Selecting the prefilled amount lets the first key typed replace it.
            iptValor.requestFocus();
            iptValor.selectAll();
        });

        // The pedido id is concatenated into the query as a number, and this list is filled only
        // here.
        transacoes.addAll(SessaoController.defaultDao.transacaoTefService.customSelect("select * from transacao_tef where id_pedido =" + pedido.getId_pedido(), new Transacao_tef()));
        tblTransacoes.setItems(transacoes);
        colTransacao.setCellValueFactory((cellData) -> new SimpleStringProperty(cellData.getValue().getNumero_controle()));
        colCartao.setCellValueFactory((cellData) -> new SimpleStringProperty(cellData.getValue().getNumero_cartao()));
        colValor.setCellValueFactory((cellData) -> new SimpleStringProperty(OUtils.formataParaMoeda((cellData.getValue().getValor()))));
        // Each call builds a fresh button whose action passes that row to usarTransacao.
        colSelecao.setCellValueFactory(cellData -> {
            JFXButton button = new JFXButton("");
            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            button.setStyle("-fx-background-color:  #03A9F4");
            FontAwesomeIconView check = new FontAwesomeIconView(FontAwesomeIcon.CHECK_CIRCLE_ALT);
            check.setFill(Paint.valueOf("fff"));
            button.setGraphic(check);
            button.setFocusTraversable(false);
            button.setOnAction(e -> {
                usarTransacao(cellData.getValue());
            });
            return new SimpleObjectProperty<>(button);
        });

    }

    @FXML
    private void confirmar(ActionEvent event) {
        RetornoCappta retorno = null;
        // Turns the masked text into BigDecimal syntax: "1.234,56" loses the thousands dots to
        // become "1234,56", then the comma becomes a point, giving "1234.56"; text that still is
        // not numeric makes the BigDecimal constructor throw.
        String valString = iptValor.getText().replace(".", "").trim().replace(",", ".");
        BigDecimal valor = new BigDecimal(valString);

        // Equal amounts pass; e.g. with 70.00 due, typing 80,00 shows the alert, clears the field
        // and returns before any charge is sent.
        if (valor.doubleValue() > valorReceber.doubleValue()) {
            MetreMessage.dialogAlert("Informe um valor menor ou igual " + OUtils.formataParaMoeda(valorReceber) + "!!!", null, iptValor.getScene().getWindow());
            iptValor.requestFocus();
            iptValor.selectAll();
            iptValor.setText("");
            return;
        }
        if (this.cbCreditoDebito.isSelected()) {
            // Selected toggle means credit. The result is tested against three subtypes below, and
            // a result of any other subtype ends the method with nothing shown.
            retorno = (RetornoCappta) SessaoController.tef.pagarCredito(valor);
        } else {
            retorno = (RetornoCappta) SessaoController.tef.pagarDebito(valor);
        }

        if (retorno instanceof RetornoAprovado) {
            RetornoAprovado rep = (RetornoAprovado) retorno;
            // This must run before the Transacao_tef is built, because it sets bandeira,
            // administradora, at and ab, which are read right below.
            verificarConfiguracaoAdministradora(rep);

            // The approved transaction is saved with the typed amount and the resolved ids before
            // receiving starts, so it is stored even if fc.Receber later fails.
            Transacao_tef tt = new Transacao_tef(rep);
            tt.setValor(valor);
            tt.setId_empresa(SessaoController.empresaLogada.getId_empresa());
            tt.setId_pedido(pedido.getId_pedido());
            tt.setId_bandeira(bandeira.getId_bandeira());
            tt.setId_administradora(administradora.getId_administradora());
            tt.setId_administradora_tipo(at.getId_administradora_tipo());
            tt.setId_administradora_bandeira(ab.getId_administradora_bandeira());
            SessaoController.defaultDao.transacaoTefService.insertnoreturn(tt);

            // When the administradora's id_cliente finds no client, a client named after the
            // acquirer is inserted and the administradora is repointed to it by an update,
            // mirrored in the getConHomologacao database when dados_seguros is set.
            Cliente cliente = SessaoController.defaultDao.clienteService.getByID(administradora.getId_cliente(), new Cliente());
            if (cliente == null) {
                SqlMap<Cliente> clienteService = new SqlMap<>(new Cliente(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
                cliente = new Cliente();
                cliente.setCartao(true);
                cliente.setInativo(false);
                cliente.setNome(rep.getAdiquirente());
                cliente.setId_empresa(SessaoController.empresaLogada.getId_empresa());
                cliente = SessaoController.defaultDao.clienteService.insert(cliente);
                if (SessaoController.empresaLogada.getDados_seguros()) {
                    clienteService.insert(cliente);
                }
                SessaoController.defaultDao.administradoraService.CustomMerge("update administradora set id_cliente ="
                        + cliente.getId_cliente() + " where id_administradora = " + administradora.getId_administradora());
                if (SessaoController.empresaLogada.getDados_seguros()) {
                    SqlMap<Administradora> aaService = new SqlMap<>(new Administradora(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
                    aaService.CustomMerge("update administradora set id_cliente =" + cliente.getId_cliente()
                            + " where id_administradora = " + administradora.getId_administradora());
                }
            }

            // Advance mode hands the resolved bandeira, administradora and tipo to
            // AdiantamentoController through its statics, with no Contas_receber, lets
            // ac.adicionar record it, hides fc's loading pane and closes this window.
            if (ac != null) {
                AdiantamentoController.bandeira = bandeira;
                AdiantamentoController.administradora = administradora;
                AdiantamentoController.at = at;
                AdiantamentoController.cr = null;
                ac.adicionar();
                ac = null;
                fc.anchorThread.setVisible(false);
                ac = null;
                Modulo.fecharJanela(iptValor.getScene());
            } else {
                // Closing mode does the database work off the FX thread; its first runLater hides
                // fc's region, closes this window and shows the loading pane with its label.
                fc.threadLoading = new Thread(() -> {
                    Platform.runLater(() -> {
                        fc.region.setVisible(false);
                        Modulo.fecharJanela(iptValor.getScene());
                        fc.lblThread.setText("Recebendo Valores");
                        fc.anchorThread.setVisible(true);

                    });
                    try {
                        // Since amounts above the balance were refused earlier, only an equal
                        // amount is "Completo": with 70.00 due, paying 70.00 receives it as
                        // complete and finalizes the pedido, while paying 50.00 records a
                        // "Parcial" receipt.
                        if (valor.doubleValue() >= valorReceber.doubleValue()) {

                            fc.Receber(mesa, pedido, forma, valor, BigDecimal.ZERO, "", "", SessaoController.defaultDao.clienteService.getByID(administradora.getId_cliente(), new Cliente()), bandeira, administradora, new Cheque(), at, null, new Adiantamento(), "Completo", rep);
                            // ac is read here on the worker thread when the receipt runs, not when
                            // the thread was created.
                            if (ac == null) {
                                fc.finalizarPedido();
                            }

                        } else {
                            fc.Receber(mesa, pedido, forma, valor, BigDecimal.ZERO, "", "", SessaoController.defaultDao.clienteService.getByID(administradora.getId_cliente(), new Cliente()), bandeira, administradora, new Cheque(), at, null, new Adiantamento(), "Parcial", rep);

                        }
                        // Refreshes fc's totals after the receipt and before the loading pane is
                        // hidden.
                        fc.loadLabelsRecebimentos();
                        Platform.runLater(() -> {
                            fc.anchorThread.setVisible(false);
                            Modulo.fecharJanela(iptValor.getScene());
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Platform.runLater(() -> {
                            fc.anchorThread.setVisible(false);
                            Modulo.fecharJanela(iptValor.getScene());
                        });
                        return;
                    } finally {
                        // Runs after both the success and the failure path, so the hide-and-close
                        // is queued again, and it also clears ac.
                        Platform.runLater(() -> {
                            fc.anchorThread.setVisible(false);
                            ac = null;
                            Modulo.fecharJanela(iptValor.getScene());
                        });
                    }
                });
                fc.threadLoading.setName("Thread Recebimento!");
                // A daemon thread does not keep the application alive if it is closed mid-receipt.
                fc.threadLoading.setDaemon(true);
                fc.threadLoading.start();
            }

        } else if (retorno instanceof RetornoPendente) {
            // Pending and refused results write no row and leave the window open, so the operator
            // can try again.
            wm.warn("Atenção!!!", ((RetornoPendente) retorno).getMotivo());
        } else if (retorno instanceof RetornoRecusado) {
            wm.warn("Atenção!!!", ((RetornoRecusado) retorno).getMotivo());
        }

    }

    /**
     * Returns the amount net of the tipo's percentage fee, truncated to two decimals; e.g. 100.00
     * at 2.5 gives a fee of 2.50 and returns 97.50, and 33.33 at 1.5 gives 0.49995 cut down to
     * 0.49, returning 32.84. When the company works with fees per bandeira it returns zero, and
     * any exception, such as a null fee, also yields zero.
     */
    public BigDecimal getValorSemTaxa(BigDecimal valorDocumento, Administradora_tipo at) {
        if (SessaoController.parametroEmpresaLogado.getTrabalha_taxa_por_bandeira()) {
            return BigDecimal.ZERO;
        } else {
            try {
                BigDecimal taxa = valorDocumento.multiply(at.getTaxa()).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                return valorDocumento.subtract(taxa);
            } catch (Exception e) {
                return BigDecimal.ZERO;
            }
        }
    }

    /**
     * Receives a stored transaction: the amount and duplicate checks run first, then the four
     * related rows are loaded by the ids saved on the row, and a Contas_receber for the card
     * administradora is built before the same threaded receive as confirmar.
     */
    public void usarTransacao(Transacao_tef tt) {
        // The same limit as confirmar, but the field is left untouched.
        if (tt.getValor().doubleValue() > valorReceber.doubleValue()) {
            MetreMessage.dialogAlert("Informe um valor menor ou igual " + OUtils.formataParaMoeda(valorReceber) + "!!!", null, iptValor.getScene().getWindow());
            return;
        }
        // A transaction whose control number is already on a receipt of this pedido was received.
        if (tt.getNumero_controle() != null && fc.recebimentos.stream().anyMatch(r -> tt.getNumero_controle().equals(r.getNumero_controle_tef()))) {
            MetreMessage.dialogAlert("Esta transação já foi recebida!", null, iptValor.getScene().getWindow());
            return;
        }
        // These four lookups replace whatever an earlier confirmar left in the shared fields.
        administradora = SessaoController.defaultDao.administradoraService.getByID(tt.getId_administradora(), new Administradora());
        bandeira = SessaoController.defaultDao.bandeiraService.getByID(tt.getId_bandeira(), new Bandeira());
        at = SessaoController.defaultDao.administradoraTipoService.getByID(tt.getId_administradora_tipo(), new Administradora_tipo());
        ab = SessaoController.defaultDao.administradoraBandeiraService.getByID(tt.getId_administradora_bandeira(), new Administradora_bandeira());
        // A single open installment owed by the administradora's client: the due date is today
        // plus the tipo's prazo in days (e.g. 30 days for credit as created by
        // verificarConfiguracaoAdministradora), the value is net of the fee, and the document
        // number is the pedido id.
        Contas_receber cr = new Contas_receber();
        cr.setId_cliente(administradora.getId_cliente());
        cr.setId_empresa(SessaoController.parametroLogado.getEmpresaPrincipal());
        cr.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        cr.setDt_documento(new Date());
        cr.setDt_lancamento(new Date());
        cr.setDt_vencimento(OUtils.addDia(new Date(), at.getPrazo()));
        cr.setValor(getValorSemTaxa(tt.getValor(), at));
        cr.setDesconto(BigDecimal.ZERO);
        cr.setId_administradora_tipo(at.getId_administradora_tipo());
        cr.setMulta(BigDecimal.ZERO);
        cr.setId_plano_contas(forma.getId_plano_contas());
        cr.setParcela(1);
        cr.setTotal_parcelas(1);
        cr.setSituacao("Aberto");
        cr.setParcelado(false);
        cr.setNum_docto(pedido.getId_pedido().toString());
        // getNome is called on the client lookup, so the administradora's id_cliente must resolve
        // to a client for this line to complete.
        cr.setObservacao("Recebimento gerado para para a administradora de cartão " + SessaoController.defaultDao.clienteService.getByID(cr.getId_cliente(), new Cliente()).getNome() + " no dia " + OUtils.formataData(cr.getDt_vencimento()) + " pelo caixa " + SessaoController.usuarioCorrente.getNome());

        // The same flow as the thread in confirmar, except that it passes the built Contas_receber
        // and the stored transaction instead of null and the approval.
        fc.threadLoading = new Thread(() -> {
            Platform.runLater(() -> {
                fc.region.setVisible(false);
                Modulo.fecharJanela(iptValor.getScene());
                fc.lblThread.setText("Recebendo Valores");
                fc.anchorThread.setVisible(true);

            });
            try {
                // Stored values above the balance, or already received, were refused at the start.
                if (tt.getValor().doubleValue() >= valorReceber.doubleValue()) {

                    // The same full-versus-partial split as confirmar: a stored 70.00 against
                    // 70.00 due is "Completo" and finalizes the pedido when ac is null.
                    fc.Receber(mesa, pedido, forma, tt.getValor(), BigDecimal.ZERO, "", "", SessaoController.defaultDao.clienteService.getByID(administradora.getId_cliente(), new Cliente()), bandeira, administradora, new Cheque(), at, cr, new Adiantamento(), "Completo", tt);
                    if (ac == null) {
                        fc.finalizarPedido();
                    }

                } else {
                    fc.Receber(mesa, pedido, forma,tt.getValor(), BigDecimal.ZERO, "", "", SessaoController.defaultDao.clienteService.getByID(administradora.getId_cliente(), new Cliente()), bandeira, administradora, new Cheque(), at, cr, new Adiantamento(), "Parcial", tt);

                }
                fc.loadLabelsRecebimentos();
                Platform.runLater(() -> {
                    fc.anchorThread.setVisible(false);
                    Modulo.fecharJanela(iptValor.getScene());
                });
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    fc.anchorThread.setVisible(false);
                    Modulo.fecharJanela(iptValor.getScene());
                });
                return;
            } finally {
                // Queued after both outcomes; unlike confirmar, this path does not clear ac.
                Platform.runLater(() -> {
                    fc.anchorThread.setVisible(false);
                    Modulo.fecharJanela(iptValor.getScene());
                });
            }
        });
        fc.threadLoading.setDaemon(true);
        fc.threadLoading.start();

    }

    /**
     * Resolves, or creates, the administradora named by the approval's acquirer and then, for the
     * credit or debit choice of the toggle, the matching tipo, the bandeira named by the approval
     * and the administradora_bandeira link for those three ids, leaving them in the shared fields.
     * Each new row goes to the default database and, when dados_seguros is set, also to the
     * getConHomologacao one.
     */
    public void verificarConfiguracaoAdministradora(RetornoAprovado rep) {

        // One SqlMap per entity over the getConHomologacao connection; each is used only when
        // dados_seguros is set.
        SqlMap<Cliente> clienteService = new SqlMap<>(new Cliente(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        SqlMap<Administradora> aaService = new SqlMap<>(new Administradora(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        SqlMap<Administradora_bandeira> abbService = new SqlMap<>(new Administradora_bandeira(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        SqlMap<Administradora_tipo> attService = new SqlMap<>(new Administradora_tipo(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        SqlMap<Bandeira> bandeiraService = new SqlMap<>(new Bandeira(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());

        administradora = new Administradora();
        // The acquirer name is escaped by literalSql, and limit 1 keeps the first match when
        // several administradoras share a name.
        administradora = SessaoController.defaultDao.administradoraService.getByIDCustomQuery("select * from administradora where nome = '" + literalSql(rep.getAdiquirente()) + "' limit 1", administradora);

        if (administradora == null) {
            // Run through the client service's CustomMerge, these make id_conta_corrente nullable
            // in both schemas, and the administradora inserted below sets no id_conta_corrente.
            SessaoController.defaultDao.clienteService.CustomMerge("ALTER TABLE chef.administradora CHANGE COLUMN id_conta_corrente id_conta_corrente INT(10) NULL");
            SessaoController.defaultDao.clienteService.CustomMerge("ALTER TABLE mydata.administradora CHANGE COLUMN id_conta_corrente id_conta_corrente INT(10) NULL");

            Cliente clienteAdministradora = new Cliente();
            clienteAdministradora.setCartao(true);
            clienteAdministradora.setInativo(false);
            clienteAdministradora.setNome(rep.getAdiquirente());
            clienteAdministradora.setId_empresa(SessaoController.empresaLogada.getId_empresa());
            clienteAdministradora = SessaoController.defaultDao.clienteService.insert(clienteAdministradora);
            if (SessaoController.empresaLogada.getDados_seguros()) {
                clienteService.insert(clienteAdministradora);
            }
            administradora = new Administradora();
            administradora.setId_cliente(clienteAdministradora.getId_cliente());
            administradora.setId_empresa(SessaoController.empresaLogada.getId_empresa());
            administradora.setNome(rep.getAdiquirente());
            Administradora a = SessaoController.defaultDao.administradoraService.insert(administradora);
            administradora = a;
            if (SessaoController.empresaLogada.getDados_seguros()) {
                aaService.insert(a);
            }
            // A new administradora gets both tipos at once with zero fee: credit "C" due in 30
            // days and debit "D" due in 3.
            Administradora_tipo atCredito = new Administradora_tipo();
            atCredito.setId_administradora(administradora.getId_administradora());
            atCredito.setTipo("C");
            atCredito.setTaxa(BigDecimal.ZERO);
            atCredito.setPrazo(30);
            atCredito.setId_empresa(SessaoController.empresaLogada.getId_empresa());
            Administradora_tipo atcr = SessaoController.defaultDao.administradoraTipoService.insert(atCredito);
            if (SessaoController.empresaLogada.getDados_seguros()) {

                attService.insert(atCredito);
            }

            Administradora_tipo atDebito = new Administradora_tipo();
            atDebito.setId_administradora(administradora.getId_administradora());
            atDebito.setTipo("D");
            atDebito.setTaxa(BigDecimal.ZERO);
            atDebito.setPrazo(3);
            atDebito.setId_empresa(SessaoController.empresaLogada.getId_empresa());
            Administradora_tipo atdr = SessaoController.defaultDao.administradoraTipoService.insert(atDebito);
            if (SessaoController.empresaLogada.getDados_seguros()) {
                attService.insert(atdr);
            }

            // The toggle picks which of the two new tipos this payment uses.
            if (cbCreditoDebito.isSelected()) {
                at = atcr;
            } else {
                at = atdr;
            }

            bandeira = new Bandeira();
            // Looked up by name with no limit, escaped the same way.
            bandeira = SessaoController.defaultDao.bandeiraService.getByIDCustomQuery("select * from bandeira where nome = '" + literalSql(rep.getBandeira()) + "'", bandeira);

            if (bandeira == null) {
                bandeira = new Bandeira();
                bandeira.setNome(rep.getBandeira());
                bandeira.setId_empresa(SessaoController.empresaLogada.getId_empresa());
                Bandeira band = SessaoController.defaultDao.bandeiraService.insert(bandeira);
                if (SessaoController.empresaLogada.getDados_seguros()) {
                    bandeiraService.insert(bandeira);
                }
                bandeira = band;

                Administradora_bandeira abb = new Administradora_bandeira();
                abb.setId_administradora(administradora.getId_administradora());
                abb.setId_bandeira(bandeira.getId_bandeira());
                // The link is created with the tipo chosen for this payment, with its fee and term.
                abb.setId_administradora_tipo(at.getId_administradora_tipo());
                abb.setTaxa(at.getTaxa());
                abb.setPrazo(at.getPrazo());
                ab = SessaoController.defaultDao.administradoraBandeiraService.insert(abb);
                if (SessaoController.empresaLogada.getDados_seguros()) {
                    abbService.insert(abb);
                }
            } else {
                // The link is matched on all three ids, so one bandeira can have a separate link
                // for credit and for debit under the same administradora.
                ab = SessaoController.defaultDao.administradoraBandeiraService.getByIDCustomQuery("select * from administradora_bandeira where id_administradora = " + administradora.getId_administradora() + " and id_bandeira = " + bandeira.getId_bandeira() + " and id_administradora_tipo = " + at.getId_administradora_tipo(), new Administradora_bandeira());
                if (ab == null) {
                    Administradora_bandeira abb = new Administradora_bandeira();
                    abb.setId_administradora(administradora.getId_administradora());
                    abb.setId_bandeira(bandeira.getId_bandeira());
                    abb.setId_administradora_tipo(at.getId_administradora_tipo());
                    abb.setTaxa(at.getTaxa());
                    abb.setPrazo(at.getPrazo());
                    ab = SessaoController.defaultDao.administradoraBandeiraService.insert(abb);
                    if (SessaoController.empresaLogada.getDados_seguros()) {
                        abbService.insert(ab);
                    }
                }
            }
        } else {
            bandeira = new Bandeira();
            bandeira = SessaoController.defaultDao.bandeiraService.getByIDCustomQuery("select * from bandeira where nome = '" + literalSql(rep.getBandeira()) + "'", bandeira);
            // For an existing administradora only the tipo of the current choice is looked up; the
            // one created when it is missing gets the same zero fee and 30 or 3 day term as above.
            at = SessaoController.defaultDao.administradoraTipoService.getByIDCustomQuery("select * from administradora_tipo where id_administradora = " + administradora.getId_administradora() + "  and  tipo = '" + (cbCreditoDebito.isSelected() ? "C" : "D") + "'", new Administradora_tipo());
            if (at == null) {
                Administradora_tipo novoTipo = new Administradora_tipo();
                novoTipo.setId_administradora(administradora.getId_administradora());
                novoTipo.setTipo(cbCreditoDebito.isSelected() ? "C" : "D");
                novoTipo.setTaxa(BigDecimal.ZERO);
                novoTipo.setPrazo(cbCreditoDebito.isSelected() ? 30 : 3);
                novoTipo.setId_empresa(SessaoController.empresaLogada.getId_empresa());
                at = SessaoController.defaultDao.administradoraTipoService.insert(novoTipo);
                if (SessaoController.empresaLogada.getDados_seguros()) {
                    attService.insert(at);
                }
            }
            // Same bandeira handling as the branch above: a new bandeira always gets a link, while
            // an existing one gets a link only if none matches the three ids.
            if (bandeira == null) {
                bandeira = new Bandeira();
                bandeira.setNome(rep.getBandeira());
                bandeira.setId_empresa(SessaoController.empresaLogada.getId_empresa());
                Bandeira band = SessaoController.defaultDao.bandeiraService.insert(bandeira);
                bandeira = band;
                if (SessaoController.empresaLogada.getDados_seguros()) {
                    bandeiraService.insert(band);
                }

                Administradora_bandeira abb = new Administradora_bandeira();
                abb.setId_administradora(administradora.getId_administradora());
                abb.setId_bandeira(band.getId_bandeira());
                abb.setId_administradora_tipo(at.getId_administradora_tipo());
                abb.setTaxa(at.getTaxa());
                abb.setPrazo(at.getPrazo());
                ab = SessaoController.defaultDao.administradoraBandeiraService.insert(abb);
                if (SessaoController.empresaLogada.getDados_seguros()) {
                    abbService.insert(ab);
                }
            } else {
                ab = SessaoController.defaultDao.administradoraBandeiraService.getByIDCustomQuery("select * from administradora_bandeira where id_administradora = " + administradora.getId_administradora() + " and id_bandeira = " + bandeira.getId_bandeira() + " and id_administradora_tipo = " + at.getId_administradora_tipo(), new Administradora_bandeira());
                if (ab == null) {
                    Administradora_bandeira abb = new Administradora_bandeira();
                    abb.setId_administradora(administradora.getId_administradora());
                    abb.setId_bandeira(bandeira.getId_bandeira());
                    abb.setId_administradora_tipo(at.getId_administradora_tipo());
                    abb.setTaxa(at.getTaxa());
                    abb.setPrazo(at.getPrazo());
                    ab = SessaoController.defaultDao.administradoraBandeiraService.insert(abb);
                    if (SessaoController.empresaLogada.getDados_seguros()) {
                        abbService.insert(ab);
                    }
                }
            }
        }

    }

    /**
     * Doubles backslashes and single quotes so the text can sit inside a quoted literal, e.g.
     * a'b\c becomes a''b\\c; String.valueOf turns null into the text "null".
     */
    private static String literalSql(String valor) {
        return String.valueOf(valor).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Cancels without charging: clears fc.recebimentoEmAndamento when fc is set and closes the
     * window.
     */
    @FXML
    private void sair(ActionEvent event) {
        if (fc != null) {
            fc.recebimentoEmAndamento = false;
        }
        Modulo.fecharJanela(btnConfirmar.getScene().getWindow());

    }

}
