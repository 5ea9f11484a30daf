/*
 * Drives the map screen of tables and tabs: one button per table in a ten-column grid, from which
 * the user opens, inspects or renames a table, or finishes moving items between tables. A click, a
 * typed number or the number dialog all go through selecionarMesa and acaoDaMesa. Those re-read
 * the table status from the database and then run the opening checks, open the account window, or
 * call destinoMesa. destinoMesa finishes a pending transfer through finalizarTransferencia when
 * transferenciasController.situacao is 1; otherwise it loads the table's order into
 * SessaoController.mesaCorrente and pedidoCorrente and leaves the screen. State shared across
 * screens lives in static fields of SessaoController, TransferenciasController and
 * AppControllerController, so the order in which they are set matters, and a daemon thread reloads
 * the grid until threadPausada pauses it.
 */
package com.obdanix.controller;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDrawer;
import com.jfoenix.controls.JFXHamburger;
import com.jfoenix.transitions.hamburger.HamburgerSlideCloseTransition;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Ambiente;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Transferencia;
import com.obdanix.ECF.model.Transferencia_Item;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.PedidoStatus;
import com.obdanix.pojo.TipoTerminal;
import com.obdanix.service.PedidoService;
import com.obdanix.service.UsuarioService;

import java.awt.print.PrinterException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;

import net.sf.jasperreports.engine.JRException;

import org.controlsfx.control.Notifications;

/**
 * The FXML loader injects the annotated controls and then calls initialize. initialize publishes
 * this instance as AppControllerController.mesaController, and the environment buttons and init
 * reach the current screen through that static reference.
 */
public class MesaController implements Initializable {

    /**
     * Each controller instance creates its refresh thread once, in ativaAutoUpdateMesas. Later
     * calls to init on the same instance only clear threadPausada instead of starting a second
     * loop.
     */
    public Thread thread;
    /**
     * Written on the JavaFX thread and read by the refresh loop, so it is volatile to make each
     * write visible to the loop. While it is true, the loop keeps sleeping but skips reloading the
     * grid.
     */
    private volatile boolean threadPausada;
    /**
     * Holds the transfer state that init, destinoMesa, finalizarTransferencia and
     * cancelaTransferencia read: situacao 1 means a transfer is pending, and itensInserir and
     * itensCancelar hold the selected items. It must be assigned before init runs, because init
     * dereferences it.
     */
    public static TransferenciasController transferenciasController;
    public static AppControllerController appControllerController;
    public List<Mesa> oldMesas = new ArrayList<>();
    @FXML
    public Button btnOKNumber;
    @FXML
    public GridPane idGridAmbiente;
    @FXML
    public GridPane idGridMesas;
    @FXML
    public TextField iptNumero;
    @FXML
    public Button btnMesasLivres;
    @FXML
    public Button btnGerenciarMesa;
    @FXML
    public TextField iptClienteNome;
    @FXML
    public Button btnBuscarClienteNome;
    @FXML
    public Button btnAberta;
    @FXML
    public Button btnRecebento;
    @FXML
    public Button btnTodos;
    @FXML
    public HBox boxBottom;
    @FXML
    public Button btnTeclado1;
    @FXML
    public VBox gridRight;
    @FXML
    public Button btnChange;
    public VBox boxNome;
    @FXML
    public HBox boxClienteIpt;
    @FXML
    public AnchorPane colRight;
    @FXML
    public Button btnCancelarTransferencia;
    @FXML
    public Button btnHome;
    @FXML
    private Button btnLocalizarConta;
    @FXML
    private HBox gridActions;
    @FXML
    private Button btnSair;
    @FXML
    private Button btnPesagem;
    @FXML
    private Button btnCaixa;
    @FXML
    private Button btnBalcao;
    public static LocalDateTime dataRenovacao;

    /**
     * Overlay node passed to every dialog. initialize gives it a translucent background and hides
     * it.
     */
    @FXML
    public Region region;
    @FXML
    private Button btnMesasSemAtendimento;

    @FXML
    private JFXHamburger hamburguer;
    @FXML
    private JFXDrawer drawer;
    @FXML
    private BorderPane bordered;
    @FXML
    private HBox gridMenus;

    @FXML
    private JFXButton btnDelivery;

    /**
     * Applies the numeric mask with the company's configured digit count to the number field and
     * sets the filter button labels. The test is case-sensitive: only exactly "m" gives the table
     * wording, and any other value switches to tab wording and removes the free-tables button.
     */
    public void gerarSituacao(String situacao) {
        MaskFieldUtil.numericField(iptNumero, SessaoController.parametroEmpresaLogado.getNum_digitos_conta().intValue());
        if (situacao.equals("m")) {
            btnAberta.setText("MESA ABERTA");
            btnRecebento.setText("MESA RECEBENDO");
            btnTodos.setText("TODAS MESAS");
        } else {
            boxBottom.getChildren().remove(btnMesasLivres);
            btnAberta.setText("CONTA ABERTA");
            btnRecebento.setText("CONTA RECEBENDO");
            btnTodos.setText("TODAS CONTAS");
        }
    }

    /**
     * Sets the screen up in a fixed order: it hides buttons by terminal type and company flags,
     * installs key handlers and labels, builds the environment column, binds button states,
     * publishes this controller, starts the table refresh and wires the drawer.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        region.setStyle("-fx-background-color: #00000088;");
        region.setVisible(false);
        // A TERMINAL-type station loses the cashier and counter shortcuts from the right column.
        if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TERMINAL.toString())) {
            gridRight.getChildren().removeAll(btnCaixa, btnBalcao);
        }

        // The weighing shortcut needs scale support enabled both on this station and for the
        // company; if either flag is off, the button is removed.
        if (!SessaoController.parametroLogado.getBalanca() || !SessaoController.parametroEmpresaLogado.getTrabalha_balanca()) {
            gridRight.getChildren().remove(btnPesagem);
        }
        // On a CAIXA station without counter support the counter button is removed here. The later
        // check on getBalcao removes it for any station type.
        if (!SessaoController.parametroLogado.getBalcao() && SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
            gridRight.getChildren().remove(btnBalcao);
        }
        // Delivery also needs both the station flag and the company flag.
        if (!SessaoController.parametroLogado.getDelivery() || !SessaoController.parametroEmpresaLogado.getTrabalha_delivery()) {
            gridRight.getChildren().remove(btnDelivery);
        }
        // In "Homologação" mode the locate-account button is always removed. Otherwise it stays
        // only when the company has dados_seguros enabled.
        if (SessaoController.tipoSistema.equals("Homologação")) {
            gridActions.getChildren().remove(btnLocalizarConta);
        } else {
            if (!SessaoController.empresaLogada.getDados_seguros()) {
                gridActions.getChildren().remove(btnLocalizarConta);
            }
        }
        if (!SessaoController.parametroEmpresaLogado.getTrabalha_balanca() || !SessaoController.parametroLogado.getBalanca()) {
            gridRight.getChildren().remove(btnPesagem);
        }
        if (!SessaoController.parametroLogado.getBalcao()) {
            gridRight.getChildren().remove(btnBalcao);
        }
        // The label shows the configured minute count; for example, 30 gives "30 MINUTOS SEM
        // ATENDIMENTO". The same parameter drives the attention styling in montaEstiloDaMesa and
        // the filter in pesquisarMesasAbertasSemPedido.
        btnMesasSemAtendimento.setText(SessaoController.parametroEmpresaLogado.getMesa_sem_atendimento_minutos() + " MINUTOS SEM ATENDIMENTO");
        String s1 = "01";
        Integer.parseInt(s1);
        // Attaches Tab, Enter and Ctrl+B behaviour to the number field before the screen becomes
        // usable.
        adicionaEventosKey();
        gerarSituacao(SessaoController.parametroLogado.getMesa_comanda());
        carregarAmbientes();
        // The disable properties become bound, so the search and OK buttons follow the emptiness
        // of their text fields. Calling setDisable on these buttons afterwards would throw,
        // because a bound property cannot be set.
        btnBuscarClienteNome.disableProperty().bind(Bindings.isEmpty(iptClienteNome.textProperty()));
        btnOKNumber.disableProperty().bind(Bindings.isEmpty(iptNumero.textProperty()));

        // Terminal stations also lose the table management and home shortcuts from the menu row.
        if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TERMINAL.toString())) {
            gridMenus.getChildren().remove(btnGerenciarMesa);
            gridMenus.getChildren().remove(btnHome);
            gridMenus.getChildren().remove(btnBalcao);
        }
        // When the station does not require a name to open a table, the name search controls are
        // hidden but remain in the layout.
        if (!SessaoController.parametroLogado.getRequer_nome_abrir_mesa()) {
            btnBuscarClienteNome.setVisible(false);
            iptClienteNome.setVisible(false);
        }

        // Published before init because init's deferred UI update and the cached environment
        // button handlers all reach this screen through AppControllerController.mesaController.
        AppControllerController.mesaController = this;
        // Starts or resumes the refresh thread, draws all tables and applies the transfer-mode
        // state.
        this.init();

        // The right column is moved from the BorderPane into the drawer, so the BorderPane starts
        // without a right node until the hamburger opens it.
        bordered.getChildren().remove(bordered.getRight());
        drawer.setSidePane(colRight);
        HamburgerSlideCloseTransition task = new HamburgerSlideCloseTransition(hamburguer);
        // The rate starts at -1 so the first click flips it to 1 and plays the icon animation
        // forward; the next click flips it back to -1 and plays it in reverse.
        task.setRate(-1);

        hamburguer.addEventHandler(MouseEvent.MOUSE_CLICKED, (Event event) -> {
            task.setRate(task.getRate() * -1);
            task.play();
            // Opening reattaches the drawer as the right node. Closing detaches it again, so a
            // closed drawer takes no width from the center of the BorderPane.
            if (drawer.isClosed()) {
                bordered.setRight(drawer);
                drawer.open();
            } else {
                drawer.close();
                bordered.getChildren().remove(bordered.getRight());
            }
        });

        // The machine's IPv4 address is looked up once per session and stored for the audit
        // records written by this screen.
        if (SessaoController.ipMaquina == null) {
            SessaoController.ipMaquina = OUtils.getIPV4();
        }

    }

    /**
     * Throws NumberFormatException for text that is not a base-10 integer or that falls outside
     * the int range. The table sort relies on this, and selecionarMesa uses it as a range check.
     */
    public Integer toInt(String s) {
        return Integer.parseInt(s);
    }

    /**
     * Resumes or starts the refresh loop, redraws all tables, and then applies transfer mode after
     * the current event has finished. While situacao is 1 it shows the cancel button and locks the
     * number dialog, environments and management, keeping mesaCorrente as the transfer source.
     * Otherwise it unlocks them and clears the current table and order.
     */
    public void init() {
        ativaAutoUpdateMesas();
        listaMesas();
        Platform.runLater(() -> {
            if (transferenciasController.situacao == 1) {
                AppControllerController.mesaController.btnCancelarTransferencia.setVisible(true);
                AppControllerController.mesaController.btnChange.setDisable(true);
                AppControllerController.mesaController.idGridAmbiente.setDisable(true);
                AppControllerController.mesaController.btnGerenciarMesa.setDisable(true);
            } else {
                if (AppControllerController.mesaController != null) {
                    // freeComponents may already have nulled these controls; the resulting
                    // exception is swallowed so the session fields below are still cleared.
                    try {
                        AppControllerController.mesaController.btnCancelarTransferencia.setVisible(false);
                        AppControllerController.mesaController.btnChange.setDisable(false);
                        AppControllerController.mesaController.idGridAmbiente.setDisable(false);
                        AppControllerController.mesaController.btnGerenciarMesa.setDisable(false);
                    } catch (Exception e) {
                    }
                }
                SessaoController.mesaCorrente = null;
                SessaoController.pedidoCorrente = null;
            }
        });
    }

    /**
     * Ao selecionar a Mesa, o sistema verifica se deve ser transferencia ou nao
     * e faz a operação apropriada.
     *
     * @param event
     * @throws IOException
     */
    @FXML
    private void selectMesa(ActionEvent event) throws IOException {
        // Passes the raw field text on; selecionarMesa does all the validation.
        selecionarMesa(iptNumero.getText());
    }

    /**
     * The list passed in is consumed: montarGridMesas sorts it in place and clears it at the end,
     * so callers such as the refresh loop are left with an empty SessaoController.mesasCorrentes.
     */
    public void carregarMesas(List<Mesa> us) {
        montarGridMesas(us);
    }

    /**
     * Monta todas as mesas
     *
     * @param mesas
     */
    private void montarGridMesas(List<Mesa> mesas) {
        // Sorts numerically through toInt, so "9" comes before "10", which a string sort would
        // reverse. If any number is not an int, the exception is printed and the grid uses
        // whatever order the list had when the comparator threw.
        try {
            mesas.sort((Mesa o1, Mesa o2) -> toInt(o1.getNumero_mesa()).compareTo(toInt(o2.getNumero_mesa())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The previous buttons are dropped before rebuilding, so each call draws the whole given
        // list from scratch.
        idGridMesas.getChildren().clear();
        int row = 0;
        int coluna = 0;
        // Wrapping happens when coluna exceeds 9, giving ten columns, 0 to 9. For example, 23
        // tables fill rows 0 and 1 and put three buttons in row 2.
        int qntidadeColunas = 9;
        Mesa mesa;

        JFXButton button = null;
        Label numMesa = null;
        VBox vBox = null;
        Label lblNome = null, lbl2 = null;
        for (Iterator<Mesa> iterator = mesas.iterator(); iterator.hasNext();) {
            mesa = iterator.next();

            // A table that is neither Livre nor Bloqueada but has no current order is freed in the
            // database, audited and left out of this drawing. Because this runs in the render
            // loop, every periodic refresh can trigger it, and each time it also clears the
            // session's current table and order.
            if (mesa.getPedido_corrente() == null
                    && (mesa.getSituacao().equals("Livre") == false && mesa.getSituacao().equals("Bloqueada") == false)) {
                //As mesas que estão com o campo pedido === null são liberadas
                String msg = "A mesa " + mesa.getNumero_mesa() + " será liberada, porque não tem pedido corrente!";
                Mensagem.mensagemErro(msg);
                SessaoController.defaultDao.mesaDao.liberarMesaSemPedido(mesa.getId_mesa());
                SessaoController.mesaCorrente = null;
                SessaoController.pedidoCorrente = null;
                Auditoria auditoria = new Auditoria();
                auditoria.setAcao("Liberação de Mesa");
                auditoria.setTabela("Mesa");
                auditoria.setData(new Date());
                auditoria.setData_corrida(new Date());
                auditoria.setHora(new Date());
                auditoria.setDescricao("Mesa " + mesa.getNumero_mesa() + " liberada através do metodo: MesaController.montarGridMesas");
                // The audit user is the logged-in user, else the current waiter, else null.
                auditoria.setId_usuario(SessaoController.usuarioCorrente != null ? SessaoController.usuarioCorrente.getId_usuario() : SessaoController.garconCorrente != null ? SessaoController.garconCorrente.getId_usuario() : null);
                auditoria.setIp(SessaoController.ipMaquina);
                auditoria.setSession_id("Host: " + OUtils.getNamePC());
                SessaoController.defaultDao.auditoriaService.insert(auditoria);

                // The freed table is not drawn in this pass; it appears as free on the next
                // reload.
                continue;
            }
            // Copied into a variable that is not reassigned so the lambdas below can capture it;
            // the loop variable mesa changes on every iteration.
            Mesa us = mesa;
            button = new JFXButton();
            button.setRipplerFill(Paint.valueOf("fff"));
            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            button.setPrefSize(Double.MAX_VALUE, Double.MAX_VALUE);
            // Table buttons are kept out of keyboard traversal, so Tab does not move focus onto
            // them.
            button.setFocusTraversable(false);

            montaEstiloDaMesa(mesa, button);
            montaConteudoBotaoMesa(us, button, mesa);

            // A primary click fires onAction and runs the same dispatch as typing the number.
            button.setOnAction((ActionEvent event1) -> {
                acaoDaMesa(us);
            });

            // A secondary click renames the table, but only when it already has a non-blank name.
            // The "PARAR ACAO" reply is treated as a cancel. The table is reloaded by number
            // before merging so the stale grid copy is not written back, and then the grid is
            // redrawn.
            button.setOnMouseClicked((MouseEvent event2) -> {

                if (event2.getButton() == MouseButton.SECONDARY) {
                    if (!us.getNome().trim().isEmpty()) {
                        String novoNome = Mensagem.mensagemInformacaoRequired(region, "Informe o novo nome da pessoa na mesa: ");

                        if (!novoNome.equalsIgnoreCase("PARAR ACAO")) {
                            Mesa mesaCarregada = SessaoController.defaultDao.mesaDao.mesaPorNumero(us.getNumero_mesa());
                            mesaCarregada.setNome(novoNome);
                            SessaoController.defaultDao.mesaService.merge(mesaCarregada);
                            listaMesas();
                        }
                    }
                }

            });

            // Each button takes the next cell; the column counter resets and the row advances
            // after column 9.
            idGridMesas.add(button, coluna, row);
            coluna++;
            if (coluna > qntidadeColunas) {
                coluna = 0;
                row++;
            }
        }
        mesas.clear();
    }

    /**
     * Builds a box with the table number at the top left and the formatted total at the bottom
     * right.
     */
    public VBox contentMesa(Mesa m) {
        Label numero = new Label(m.getNumero_mesa());
        numero.setStyle("-fx-text-fill: white; -fx-font-size: 20px");
        Label nome = new Label(m.getNome());
        nome.setStyle("-fx-text-fill: white; -fx-font-size: 20px");
        Label valor = new Label(OUtils.formataParaMoeda(m.getValor_total()));
        nome.setStyle("-fx-text-fill: white; -fx-font-size: 14px");
        VBox saida = new VBox();
        HBox hNumero = new HBox();
        HBox hNome = new HBox();
        HBox hValor = new HBox();

        hNumero.getChildren().add(numero);
        hNumero.setAlignment(Pos.TOP_LEFT);

        hValor.getChildren().add(valor);
        hValor.setAlignment(Pos.BOTTOM_RIGHT);
        HBox.setHgrow(saida, Priority.ALWAYS);

        saida.getChildren().addAll(hNumero, hValor);
        return saida;
    }

    /**
     * The main table dispatcher. For an active table it reads the current status straight from the
     * database rather than trusting the grid copy, which can be up to one refresh interval old,
     * and branches on it. For an inactive table it only warns, with wording that depends on
     * whether this station is a terminal.
     */
    private void acaoDaMesa(Mesa us) {
        if (us.getInativo() == false) {
            //verifica se é mesa ou comanda, se é nova, bloq...

            StringBuilder situacao = new StringBuilder();
            // A null query result is appended as the text "null", which matches no case and falls
            // into the default branch.
            situacao.append(
                    SessaoController.defaultDao.mesaService.CustomQueryString(
                            "Select situacao from mesa where "
                            + "id_empresa = " + SessaoController.empresaLogada.getId_empresa() + ""
                            + " and numero_mesa = " + us.getNumero_mesa()));

            Mesa m;
            try {
                switch (situacao.toString()) {
                    // A blocked table with an order opens the account consultation; the number
                    // string is turned into a BigDecimal, so the lookup there uses the same text.
                    case "Bloqueada":
                        if (us.getPedido_corrente() == null) {
                            Mensagem.mensagemAlerta("A mesa se encontra bloqueada!", region);
                        } else {
                            abreInformacaoDaMesa(new BigDecimal(us.getNumero_mesa()));
                        }
                        break;
                    // Opening a free table: validaAberturaDaMesa asks for a password or a
                    // confirmation, then the optional name and people count are collected, the
                    // table is opened in the database, the QR slip may be printed, and destinoMesa
                    // takes the freshly opened table.
                    case "Livre":
                        //A mesa está livre
                        if (this.validaAberturaDaMesa(us)) {
                            String nome = "";
                            Integer qntPessoas = 1;
                            // The name is asked only when the station requires it and the company
                            // does not require a client on the account; otherwise the table opens
                            // with an empty name.
                            if (SessaoController.parametroLogado.getRequer_nome_abrir_mesa()) {
                                if (!SessaoController.parametroEmpresaLogado.getRequer_cliente_em_conta()) {
                                    nome = MetreMessage.dialogText("Atenção", "Informe o nome!", this.region);
                                }
                            }
                            if (SessaoController.parametroLogado.getSolicitarNumeroPessoasAbrirMesa()) {
                                try {
                                    qntPessoas = MetreMessage.dialogNumber("Nº de Pessoas!", this.region).intValue();
                                    // Zero, negative or failed answers all fall back to one
                                    // person; for example, a cancelled dialog that throws yields
                                    // 1.
                                    if (qntPessoas <= 0) {
                                        qntPessoas = 1;
                                    }
                                } catch (Exception e) {
                                    qntPessoas = 1;
                                }
                            }
                            //apos as definicoes do inicio ele da continuidade na criacao da mesa
                            m = null;
                            m = SessaoController.defaultDao.mesaDao.abrirMesa(us.getNumero_mesa(), qntPessoas, nome);
                            imprimirQRConta(us);
                            destinoMesa(m);

                        } else {
                            iptNumero.setText("");
                            idGridMesas.getChildren().clear();
                            SessaoController.mesasCorrentes = SessaoController.defaultDao.mesaDao.listarMesas();
                            this.carregarMesas(SessaoController.mesasCorrentes);
                        }
                        break;
                    // These statuses, and any other value through default, pass the grid object
                    // itself to destinoMesa, so its situacao is the loaded one rather than the
                    // value just read.
                    case "Recebendo":
                    case "Sem Pedido":
                        destinoMesa(us);
                        m = us;
                        break;
                    default:
                        destinoMesa(us);
                        m = us;
                        break;
                }
            } catch (IOException e) {
                // Printing and report failures from the QR slip are logged and end the dispatch
                // without reaching destinoMesa.
                LogUtils.error(e);
            } catch (PrinterException ex) {
                Logger.getLogger(MesaController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (JRException ex) {
                Logger.getLogger(MesaController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(MesaController.class.getName()).log(Level.SEVERE, null, ex);
            }
            situacao = null;
            m = null;
        } else {
            // The message names the cashier for terminal stations and the table management screen
            // for the others.
            if (TipoTerminal.TERMINAL.toString().equals(SessaoController.parametroLogado.getTipoECF())) {
                Mensagem.mesagemAlerta("Esta mesa está desativada.\nVá ao caixa p/ reativar!", btnHome.getScene().getWindow());
                iptNumero.setText("");
            } else {
                Mensagem.mesagemAlerta("Esta mesa está desativada. \nVá em Gerenciar Mesa p/ reativar!", btnHome.getScene().getWindow());
                iptNumero.setText("");
            }
        }
    }

    /**
     * Prints a QR slip only when the waiter-call module is on, the service URL is non-empty and QR
     * printing is enabled. The report receives the URL, the MD5 digest of the table number as a
     * positive lowercase hexadecimal number without leading zeros, and the plain number. For a
     * number made of digits the character count equals the byte count, so the whole number is
     * hashed.
     */
    private void imprimirQRConta(Mesa us) throws NoSuchAlgorithmException, PrinterException, IOException, JRException {
        if (SessaoController.parametroEmpresaLogado.getModulo_chama_garcon()
                && !SessaoController.parametroEmpresaLogado.getUrl_servios_metre().isEmpty()
                && SessaoController.parametroEmpresaLogado.getImpressao_qr_code()) {
            Map map = new HashMap<String, String>();
            map.put("url", SessaoController.parametroEmpresaLogado.getUrl_servios_metre());
            MessageDigest me = MessageDigest.getInstance("MD5");
            me.update(us.getNumero_mesa().getBytes(), 0, us.getNumero_mesa().length());
            map.put("conta", new BigInteger(1, me.digest()).toString(16));
            map.put("conta2", us.getNumero_mesa());
            RelatorioUtil.imprimirDestino(map, SessaoController.impressoraPadrao.getImpressora(), "QR_CONTA");
        }
    }

    /**
     * Encodes the text as a QR code in a matrix of the given width and height and writes it as a
     * PNG at the path. WriterException signals an encoding failure and IOException a write
     * failure.
     */
    public void gerarQRCode(String text, int width, int height, String filePath) throws WriterException, IOException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height);
        Path path = FileSystems.getDefault().getPath(filePath);
        MatrixToImageWriter.writeToPath(bitMatrix, "PNG", path);
    }

    /**
     * Define o destino da mesa selecionada: conclui uma transferência pendente
     * ou abre a conta da mesa
     *
     * @param mesaCarregada
     * @throws IOException
     */
    public void destinoMesa(Mesa mesaCarregada) throws IOException {

        // Pauses the refresh before any dialog or navigation so the grid is not rebuilt
        // underneath. The pause stays in place on every early return until init resumes it.
        threadPausada = true;
        // Transfer mode: mesaCorrente is the source table set when the transfer started, and
        // mesaCarregada is the chosen destination.
        if (transferenciasController.situacao == 1) {

            // Choosing the source table again is rejected unless that table has comandas set.
            if (Objects.equals(mesaCarregada.getNumero_mesa(), SessaoController.mesaCorrente.getNumero_mesa()) && mesaCarregada.getComandas() == null) {
                Mensagem.mensagemAlerta("Você não pode transferir para a mesma mesa.\nSelecione outra!");
                return;
            }
            // A destination already in "Recebendo" cannot take items.
            if (mesaCarregada.getSituacao().equals("Recebendo")) {
                Mensagem.mensagemAlerta("Esta mesa se encontra fechada.\nFaça-a reabertura primeiramente!");
                return;
            } else {
                //pergunto se quer transferir mesmo
                if (MetreMessage.dialogConfirm("Confirmação", "Deseja efetuar a transferência dos itens da conta "
                        + SessaoController.mesaCorrente.getNumero_mesa() + " para " + mesaCarregada.getNumero_mesa() + "?", region, iptNumero.getScene().getWindow())) {
                    // The destination is stored in the session because finalizarTransferencia
                    // reads it from there. Without a current order on the destination, the method
                    // ends here with the transfer still pending.
                    SessaoController.mesaDestino = mesaCarregada;
                    if (SessaoController.mesaDestino.getPedido_corrente() != null) {
                        finalizarTransferencia(transferenciasController.itensInserir, transferenciasController.itensCancelar, SessaoController.mesaCorrente);
                    }
                } else {
                    return;
                }
            }
        } else {
            // Normal mode: any status other than Recebendo or Aberta is changed to Aberta and
            // saved before the table is entered.
            if ("Recebendo".equals(mesaCarregada.getSituacao()) || mesaCarregada.getSituacao().equals("Aberta")) {
            } else {
                mesaCarregada.setSituacao("Aberta");
                SessaoController.defaultDao.mesaService.mergenoreturn(mesaCarregada);
            }
            iptNumero.setText("");
            // The chosen table becomes the session's current table that the next screens use.
            SessaoController.mesaCorrente = mesaCarregada;
            if (mesaCarregada.getPedido_corrente() == null) {
            }
            // Loads the order into a fresh Pedido.
            SessaoController.pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(mesaCarregada.getPedido_corrente(), new Pedido());
            // Stores the outstanding amount as the table total. For example, an order totalling
            // 120.00 with 50.00 received sets valor_total to 70.00.
            if (SessaoController.pedidoCorrente != null && mesaCarregada.getPedido_corrente() != null)
            SessaoController.defaultDao.mesaService.CustomMerge(
                    "update mesa set valor_total = "
                    + (SessaoController.pedidoCorrente.getTotal_pedido().subtract(SessaoController.pedidoCorrente.getValor_recebido()))
                    + " where id_mesa = " + SessaoController.mesaCorrente.getId_mesa());

            // Marks the order as table type 'M'. Any exception here, including one from a missing
            // order, is printed and ignored so that the null check below decides what happens.
            try {
                if (!SessaoController.pedidoCorrente.getTipo_pedido().equals("M")) {
                    SessaoController.defaultDao.mesaService.CustomMerge(
                            "update pedido p set p.tipo_pedido = 'M' where p.id_pedido = " + SessaoController.pedidoCorrente.getId_pedido());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing order frees the table, audits it, clears the session's current table and
            // order, and redraws every table instead of navigating.
            if (SessaoController.pedidoCorrente == null || mesaCarregada.getPedido_corrente() == null) {
                String msg = "A mesa não possui pedido. Será liberada!";
                Mensagem.mesagemAlerta(msg, iptNumero.getScene().getWindow());
                SessaoController.defaultDao.mesaDao.liberarMesaSemPedido(SessaoController.mesaCorrente.getId_mesa());
                Auditoria auditoria = new Auditoria();
                auditoria.setAcao("Liberação de Mesa");
                auditoria.setTabela("Mesa");
                auditoria.setData(new Date());
                auditoria.setData_corrida(new Date());
                auditoria.setHora(new Date());
                auditoria.setDescricao("Mesa " + SessaoController.mesaCorrente.getNumero_mesa() + "/" + SessaoController.mesaCorrente.getPedido_corrente() + " liberada através do metodo: MesaController.destinoMesa");
                auditoria.setId_usuario(SessaoController.usuarioCorrente != null ? SessaoController.usuarioCorrente.getId_usuario() : SessaoController.garconCorrente != null ? SessaoController.garconCorrente.getId_usuario() : null);
                auditoria.setIp(SessaoController.ipMaquina);
                auditoria.setSession_id("Host: " + OUtils.getNamePC());
                SessaoController.defaultDao.auditoriaService.insert(auditoria);
                SessaoController.mesaCorrente = null;
                SessaoController.pedidoCorrente = null;
                this.pesquisarTodasMesas(new ActionEvent());
                return;
            }
            // The order is attached to the table object so later screens can read both from
            // mesaCorrente.
            SessaoController.mesaCorrente.setPedido(SessaoController.pedidoCorrente);

            //Mando para a janela dos produtos
            freeComponents();
            if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TERMINAL.toString())) {
                Modulo.toGarcom(AppControllerController.appControllerController.conteudo);
            } else {
                Modulo.toHome2();
            }
        }
    }

    /**
     * Efetua a transferencia propriamente dita
     *
     * @param itensInserir
     * @param origem
     * @throws java.io.IOException
     */
    public void finalizarTransferencia(List<Pedido_item> itensInserir, List<Pedido_item> itensCancelar, Mesa origem) throws IOException {

        /**
         * itens que vieram selecionados para transferir mesa origem mesa para
         * onde vão os itens, a primeira sem pedido
         */
        Boolean transferenciaTotal;
        // Stays zero unless the source order is emptied and had payments that move with it.
        BigDecimal valorRecebidoMovido = BigDecimal.ZERO;
        Mesa mesaOrigem = origem;
        Pedido pedido = null;
        BigDecimal totalTransferido = itensInserir.stream().map(t -> t.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<Pedido_item> itensMesaOrigem = PedidoService.itensPedido(origem.getPedido_corrente());
        // True when the transferred items add up to the full value of the source items, compared
        // as doubles. For example, source items of 30.00 and 20.00 with both selected give 50.00
        // on each side.
        transferenciaTotal = totalTransferido.doubleValue() == itensMesaOrigem.stream().map(i -> i.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add).doubleValue();

        // The session order is preferred, and the database is used only when there is none; this
        // object is used only for the check below.
        if (SessaoController.pedidoCorrente != null) {
            pedido = SessaoController.pedidoCorrente;
        } else {
            pedido = SessaoController.defaultDao.pedidoDao.pedidoPorID(origem.getPedido_corrente());
        }

        // A partial transfer on an order with money received must leave more than the received
        // amount behind. With a total of 100 and 40 received, moving 70 leaves 30, which is not
        // above 40, so it is refused; moving 60 leaves exactly 40 and is refused too; moving 50 is
        // allowed.
        if (pedido.getValor_recebido().doubleValue() > 0 && !transferenciaTotal) {
            if ((pedido.getTotal_pedido().subtract(totalTransferido).doubleValue()) <= pedido.getValor_recebido().doubleValue()) {
                MetreMessage.dialogAlert("Não é possível Transferir estes itens, pois o total do pedido será menor que o valor recebido!"
                        , region, iptNumero.getScene().getWindow());
                cancelaTransferencia();
                return;
            }
        }

        // Both orders are re-read from the database; every total change below is applied to these
        // copies.
        final Pedido pedidoOrigem = SessaoController.defaultDao.pedidoService.getByID(mesaOrigem.getPedido_corrente(), new Pedido());
        Mesa mesaDestino = SessaoController.mesaDestino;
        Pedido pedidoDestino = SessaoController.defaultDao.pedidoService.getByID(mesaDestino.getPedido_corrente(), new Pedido());

        // Both lists must have items; otherwise the method returns silently and transfer mode
        // stays on.
        if (itensInserir.size() > 0 && itensCancelar.size() > 0) { //confirmo se realmente selecionou itens

        } else {
            return;
        }

        BigDecimal totalProdutosTransferir = itensInserir.stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);

        //calculando o valor da taxa de serviço para adicionar ao valor final a ser subtraido da conta origem
        BigDecimal totalProdutosCobramTaxa = itensInserir.stream().filter(p -> p.getIncide_taxa_servico()).map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The service rate is divided by 100 and truncated to two decimals before multiplying. A
        // rate of 10 gives 0.10, so 45.00 of fee-bearing items add 4.50, while a rate of 12.5 is
        // cut to 0.12.
        BigDecimal calculaTaxaServico = (totalProdutosCobramTaxa.multiply(pedidoOrigem.getTaxa_servico().divide(new BigDecimal(100), 2, RoundingMode.DOWN)));
        // The amount taken from the source order is the items plus their share of the service fee.
        // With 60.00 of items and a fee of 4.50, 64.50 is moved.
        BigDecimal valorFinal = totalProdutosTransferir.add(calculaTaxaServico);

        //setando os valores e situações da conta origem
        //------------------------------------------------------------------
        pedidoOrigem.setTotal_pedido(pedidoOrigem.getTotal_pedido().subtract(valorFinal));

        // The source table mirrors the reduced order total.
        mesaOrigem.setValor_total(pedidoOrigem.getTotal_pedido());

        // When the source order drops to zero or below, its "Recebido" payments and the cash
        // entries linked to them are moved to the destination order. The source is then zeroed,
        // closed and marked Finalizado.
        if (pedidoOrigem.getTotal_pedido().doubleValue() <= 0) {
            String sql = "select count(*) qntRecebido from pedido_recebimento where id_pedido = "
                    + pedidoOrigem.getId_pedido() + " and status = 'Recebido'";
            Integer qntRecebido = SessaoController.defaultDao.pedidoRecebimentoService.CustomQueryInteger(sql);
            if (qntRecebido > 0) {
                //Se possui recebimentos na conta, eles passam para a conta destino
                MetreMessage.dialogAlert("Esta conta possui adiantamentos.\nSerão transferidos para nova conta!", region, iptNumero.getScene().getWindow());
                List<Pedido_recebimento> recebimentos = SessaoController.defaultDao.pedidoRecebimentoService.customSelect(
                        "select * from pedido_recebimento where id_pedido = " + pedidoOrigem.getId_pedido() + " and status = 'Recebido'",
                        new Pedido_recebimento());
                for (Pedido_recebimento r : recebimentos) {
                    SessaoController.defaultDao.caixaItemService.CustomMerge("update caixa_item c set c.id_pedido = "
                            + pedidoDestino.getId_pedido()
                            + " where id_pedido_recebimento = " + r.getId_pedido_recebimento());

                    SessaoController.defaultDao.pedidoService.CustomMerge("update pedido_recebimento p set p.id_pedido = "
                            + pedidoDestino.getId_pedido()
                            + " where id_pedido_recebimento = " + r.getId_pedido_recebimento());
                }

            }
            // The source's received amount is carried over only when at least one "Recebido"
            // payment existed.
            valorRecebidoMovido = qntRecebido > 0 ? pedidoOrigem.getValor_recebido() : BigDecimal.ZERO;
            pedidoOrigem.setValor_recebido(BigDecimal.ZERO);
            pedidoOrigem.setTotal_pedido(BigDecimal.ZERO);
            pedidoOrigem.setDt_fechamento(new Date());
            pedidoOrigem.setSitucao(PedidoStatus.Finalizado.getStatus());

        }
        //setando os valores e situações da conta destino
        //---------------------------------------------------------------
        pedidoDestino.setTotal_pedido(pedidoDestino.getTotal_pedido().add(valorFinal));
        // The destination takes the source's service rate and opening time along with the moved
        // value and any carried payments.
        pedidoDestino.setTaxa_servico(pedidoOrigem.getTaxa_servico());
        pedidoDestino.setDt_abertura(pedidoOrigem.getDt_abertura());
        pedidoDestino.setValor_recebido(pedidoDestino.getValor_recebido().add(valorRecebidoMovido));

        mesaDestino.setValor_total(pedidoDestino.getTotal_pedido());
        // The destination table is forced to Aberta with the new order total.
        mesaDestino.setSituacao("Aberta");

        // Each item in itensCancelar is inserted as a new line on the source order, marked
        // Transferido and labelled with "destination number / destination order". getSolicitante
        // holds the id of the line being moved, whose qnt_transferida is set to the negated
        // quantity; for example, moving 2 stores -2.
        itensCancelar.stream().forEach((pi) -> {
            if (SessaoController.parametroLogado.getSetor() != null) {
                pi.setId_setor(SessaoController.parametroLogado.getSetor());
            }
            pi.setTransferido(Boolean.TRUE);
            pi.setSituacao("Transferido");
            pi.setId_pedido(pedidoOrigem.getId_pedido());
            pi.setTransferencia_destino(mesaDestino.getNumero_mesa() + " / " + mesaDestino.getPedido_corrente());
            // The event and scale flags are looked up per product for each inserted line.
            pi.setEvento(SessaoController.defaultDao.produtoDao.getEvento(pi.getId_produto()));
            pi.setBalanca(SessaoController.defaultDao.produtoDao.isBalanca(pi.getId_produto()));
            pi.setDt_pedido(new Date());
            SessaoController.defaultDao.pedidoItemService.insert(pi);
            SessaoController.defaultDao.pedidoItemService.CustomMerge("update pedido_item set qnt_transferida =" + pi.getQuantidade().negate() + " where id_pedido_item = " + pi.getSolicitante());
        });
        // Recomputes the source order's totals; the list is known to be non-empty from the earlier
        // check.
        SessaoController.defaultDao.pedidoDao.atualizarTotaisPedido(itensCancelar.get(0).getId_pedido());

        //Transfiro os itens vindo da tela de Transferencia para a outra mesa 
        //----------------------------------------------------------------
        for (Pedido_item pi : itensInserir) {
            // Each item in itensInserir becomes a line on the destination order, labelled with
            // "source number / source order".
            pi.setTransferido(Boolean.TRUE);
            pi.setTransferencia_origem(mesaOrigem.getNumero_mesa() + " / " + pedidoOrigem.getId_pedido());
            pi.setId_pedido(pedidoDestino.getId_pedido());
            if (SessaoController.parametroLogado.getSetor() != null) {
                pi.setId_setor(SessaoController.parametroLogado.getSetor());
            }
            pi.setDt_pedido(new Date());
            SessaoController.defaultDao.pedidoItemService.insertnoreturn(pi);
        }
        // Recomputes the totals of the destination order that the inserted items now point to.
        SessaoController.defaultDao.pedidoDao.atualizarTotaisPedido(itensInserir.get(0).getId_pedido());

        // A finalized source with a zero total frees its table and writes an audit record;
        // otherwise the source table is saved with its reduced total.
        if (pedidoOrigem.getSitucao().equalsIgnoreCase("Finalizado") && pedidoOrigem.getTotal_pedido().doubleValue() == 0) {
            String msg = "A Mesa " + mesaOrigem.getNumero_mesa() + " será liberada, pois o pedido vinculado já foi finalizado!";
            Mensagem.mensagemErro(msg);
            SessaoController.defaultDao.mesaDao.liberarMesa(mesaOrigem);
            Auditoria auditoria = new Auditoria();
            auditoria.setAcao("Liberação de Mesa");
            auditoria.setTabela("Mesa");
            auditoria.setData(new Date());
            auditoria.setData_corrida(new Date());
            auditoria.setHora(new Date());
            auditoria.setDescricao("Mesa " + mesaOrigem.getNumero_mesa() + "/" + pedidoOrigem.getId_pedido() + " liberada através do metodo: MesaController.finalizarTransferencia");
            // The waiter id is used when no user is logged in.
            auditoria.setId_usuario((SessaoController.usuarioCorrente != null) ? SessaoController.usuarioCorrente.getId_usuario() : SessaoController.garconCorrente.getId_usuario());
            auditoria.setIp(SessaoController.ipMaquina);
            auditoria.setSession_id("Host: " + OUtils.getNamePC());
            SessaoController.defaultDao.auditoriaService.insert(auditoria);
        } else {
            SessaoController.defaultDao.mesaService.mergenoreturn(mesaOrigem);
        }
        // Saves the destination table and both orders, then lets the order layer reprocess the
        // destination account values.
        SessaoController.defaultDao.mesaService.mergenoreturn(mesaDestino);
        SessaoController.defaultDao.pedidoService.mergenoreturn(pedidoOrigem);
        SessaoController.defaultDao.pedidoService.mergenoreturn(pedidoDestino);
        SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(mesaDestino, pedidoDestino);
        //-----------------------------------------------------------------------------------------------------------
        //registro no bd a transferencia e seus items
        Transferencia tr = new Transferencia(SessaoController.garconCorrente.getId_usuario(), SessaoController.empresaLogada.getId_empresa(),
                new Date(), new Date(), mesaOrigem.getId_mesa(), mesaDestino.getId_mesa(), pedidoOrigem.getId_pedido(), pedidoDestino.getId_pedido());

        // The transfer header records the waiter, company, both tables and both orders, and one
        // item record per transferred line stores the product, quantity and price.
        Transferencia trRetornado = SessaoController.defaultDao.transferenciaService.insert(tr);

        for (Pedido_item pi : itensInserir) {
            Transferencia_Item item = new Transferencia_Item(trRetornado.getId_transferencia(), pi.getId_produto(), pi.getQuantidade(), pi.getPreco());
            SessaoController.defaultDao.transferenciaItemService.insertnoreturn(item);
        }
        // Reads every payment of the source order, whatever its status, and repoints them at the
        // destination only when the source was finalized.
        List<Pedido_recebimento> adiantamentos = new ArrayList<>();
        adiantamentos = SessaoController.defaultDao.pedidoRecebimentoService.customSelect(
                "select * from pedido_recebimento where id_pedido = " + pedidoOrigem.getId_pedido(),
                new Pedido_recebimento());

        if (adiantamentos.size() > 0 && pedidoOrigem.getSitucao().equals("Finalizado")) {
            for (Pedido_recebimento pr : adiantamentos) {
                pr.setId_pedido(pedidoDestino.getId_pedido());
                SessaoController.defaultDao.pedidoRecebimentoService.mergenoreturn(pr);
            }
        }
        // Emits the managerial report of the transfer for the source table and the moved items.
        FiscalUtil fu = new FiscalUtil();
        fu.emitirRelatorioGerencialTransferenciaDeMesa(mesaOrigem, itensInserir);
        // Leaves transfer mode and clears the destination before init restores the unlocked screen
        // and clears the current table and order.
        transferenciasController.situacao = 0;
        SessaoController.mesaDestino = null;
        SessaoController.windowsMensagens.info("Sucesso!!!", "Transferência efetuada!");
        this.init();
    }

    /**
     * Fills the environment column, building one button per environment of the company the first
     * time and reusing the session cache afterwards.
     */
    public void carregarAmbientes() {
        idGridAmbiente.getChildren().clear();
        // The environment buttons are built once and cached in the session. Their handlers act on
        // the tables screen shown at the time (a transfer loads a new one), and new environments
        // appear only after the cache is reset.
        if (SessaoController.ambientesButtons == null) {
            SessaoController.ambientesButtons = new ArrayList<>();
            List<Ambiente> ambs = SessaoController.defaultDao.ambienteService.customSelect(
                    "select * from ambiente where id_empresa = " + SessaoController.empresaLogada.getId_empresa(),
                    new Ambiente());
            for (Ambiente ambiente : ambs) {
                Button button = new Button(ambiente.getNome_ambiente());
                button.setPrefSize(Double.MAX_VALUE, Double.MAX_VALUE);
                button.getStyleClass().add("btn-theme-j");
                button.setFocusTraversable(false);
                // Each button lists only the tables of its own environment.
                button.setOnAction((event) -> {
                    AppControllerController.mesaController.carregarMesas(SessaoController.defaultDao.mesaDao.listarMesasPorAmbiente(ambiente.getId_ambiente()));
                });

                SessaoController.ambientesButtons.add(button);
            }
        }
        int row = 0, coluna = 0;

        // Buttons are stacked in column 0, one per row, in query order. Adding a cached button
        // here moves it out of any earlier screen's grid, since a JavaFX node has a single parent.
        for (Button b : SessaoController.ambientesButtons) {
            idGridAmbiente.add(b, 0, row);
            coluna++;
            row++;
        }
    }

    /**
     * Releases the controls and goes to the home screen.
     */
    private void voltarHome(ActionEvent event) throws IOException {
        freeComponents();
        Modulo.toHome2();
    }

    /**
     * atribui um evento ao enter ao digitar
     *
     * @param event
     * @throws IOException
     */
    @FXML
    private void enterAoDigitarMesa(KeyEvent event) throws IOException {
        // Enter selects the typed table; Ctrl+B switches to counter mode and opens the counter
        // screen.
        if (event.getCode().equals(KeyCode.ENTER)) {
            selecionarMesa(iptNumero.getText());
        }

        if (event.isControlDown() && event.getCode() == KeyCode.B) {
            PedidoBalcaoController.tipo = "balcao";
            Modulo.toBalcao(AppControllerController.appControllerController.conteudo);
        }
    }

    /**
     * Validates typed input before dispatching. Blank input is refused, non-numeric text is logged
     * and cleared, and numbers below 1 are refused. The lookup uses the parsed value, so "007"
     * finds table "7". An unknown number is created as a new account only if it fits in an int;
     * for example, "3000000000" parses as a long but is refused.
     */
    public void selecionarMesa(String numero) {
        if (numero != null && !numero.trim().isEmpty()) {
            Long num = 0L;
            try {
                num = Long.parseLong(numero);
                if (num >= 1) {
                    Mesa mesa = SessaoController.defaultDao.mesaDao.mesaPorNumero(num.toString());
                    if (mesa != null) {
                        // An existing active table goes to the dispatcher; an inactive one only
                        // raises an alert.
                        if (mesa.getInativo() == false) {
                            acaoDaMesa(mesa);
                        } else {
                            MetreMessage.dialogAlert("A Mesa/Conta " + num + " está inativa ou bloqueada!",
                                    region, iptNumero.getScene().getWindow());
                            return;
                        }
                    } else {
                        try {
                            // Acts as a range check: values above the int maximum throw here and
                            // end with the invalid-number alert.
                            toInt(num.toString());
                            criarContaNova(num);
                        } catch (NumberFormatException e) {
                            LogUtils.error(e); 
                            MetreMessage.dialogAlert("Informe um nº válido para a mesa!", region, iptNumero.getScene().getWindow());
                            iptNumero.requestFocus();
                            iptNumero.selectAll();
                        }
                    }
                } else {
                    MetreMessage.dialogAlert("Nº de Mesa deve ser maior que zero!", region, iptNumero.getScene().getWindow());
                    iptNumero.setText("");
                    iptNumero.requestFocus();
                }
            } catch (NumberFormatException e) {
                LogUtils.error(e); 
                OUtils.limparCamposTexto(iptNumero);
            }
        } else {
            MetreMessage.dialogAlert("Informe o número da conta/mesa sem letras!", region, iptNumero.getScene().getWindow());
        }
    }

    /**
     * Inserts a new active, unreserved, free row with a zero total for the company. If the
     * database returns an id, the row goes through acaoDaMesa, which reads "Livre" and runs the
     * normal opening flow.
     */
    public void criarContaNova(Long num) {
        Mesa mesa = new Mesa();
        mesa.setId_empresa(SessaoController.empresaLogada.getId_empresa());
        mesa.setNumero_mesa(num.toString());
        mesa.setSituacao("Livre");
        mesa.setComandas(null);
        mesa.setInativo(Boolean.FALSE);
        mesa.setReserva(false);
        mesa.setValor_total(BigDecimal.ZERO);
        mesa = SessaoController.defaultDao.mesaService.insert(mesa);
        if (mesa.getId_mesa() != null) {
            acaoDaMesa(mesa);
        }
    }

    /**
     * Shows only the tables whose status is Livre.
     */
    @FXML
    private void pesquisarMesasLivres(ActionEvent event) {
        carregarMesas(SessaoController.defaultDao.mesaDao.listarMesasPorStatus("Livre"));
    }

    /**
     * Shows only the tables whose status is Aberta.
     */
    @FXML
    private void pesquisarMesasAbertas(ActionEvent event) {
        carregarMesas(SessaoController.defaultDao.mesaDao.listarMesasPorStatus("Aberta"));
    }

    /**
     * Abertas cujo último item é mais antigo que mesa_sem_atendimento_minutos (as cinzas do mapa).
     */
    @FXML
    private void pesquisarMesasAbertasSemPedido(ActionEvent event) {
        // The limit is now minus the configured minutes. With 30 minutes at 14:00 the limit is
        // 13:30: a table whose last item is from 13:10 stays, one from 13:45 or with no items is
        // removed. One query runs per open table.
        List<Mesa> mesas = SessaoController.defaultDao.mesaDao.listarMesasPorStatus("Aberta");
        Date limite = OUtils.addMinute(new Date(), -SessaoController.parametroEmpresaLogado.getMesa_sem_atendimento_minutos());
        mesas.removeIf(m -> {
            Date d = SessaoController.defaultDao.pedidoService.CustomQueryDate(
                    "select max(dt_pedido) from pedido_item where id_pedido = " + m.getPedido_corrente());
            return d == null || !limite.after(d);
        });
        carregarMesas(mesas);
    }

    /**
     * Shows only the tables whose status is Recebendo.
     */
    @FXML
    private void pesquisarMesasRecebendo(ActionEvent event) {
        carregarMesas(SessaoController.defaultDao.mesaDao.listarMesasPorStatus("Recebendo"));
    }

    /**
     * Redraws every table; destinoMesa also calls it after freeing a table without an order.
     */
    @FXML
    public void pesquisarTodasMesas(ActionEvent event) {
        carregarMesas(SessaoController.defaultDao.mesaDao.listarMesas());
    }

    /**
     * Administrators, managers and profiles allowed other functions go straight to the functions
     * screen. Other profiles can proceed with a superior's password, hashed with CriptoUtils and
     * compared against the session's administrator hashes. Navigation happens first and the
     * refresh is paused afterwards.
     */
    @FXML
    private void gerenciarMesa(ActionEvent event) throws IOException {
        String perfilCorrente = UsuarioService.perfilUsuario(SessaoController.garconCorrente.getId_perfil());

        Acesso acesso = SessaoController.defaultDao.acessoService.getByIDCustomQuery(
                "select " + SessaoController.defaultDao.acessoService.getFields() + " from acesso where id_acesso = (select id_acesso from perfil where id_perfil = " + SessaoController.garconCorrente.getId_perfil() + ")",
                new Acesso());
        if (!perfilCorrente.equalsIgnoreCase("Administrador")
                && !perfilCorrente.equalsIgnoreCase("Gerente")
                && acesso.getAcessar_outras_funcoes() == false) {
            if (MetreMessage.dialogConfirm("Acesso negado!", "O perfil de "
                    + perfilCorrente
                    + " não tem permissão!\nInforme a senha de superior!", region, iptNumero.getScene().getWindow())) {
                String pass = MetreMessage.dialogPassword("Informe a senha!!", region);
                // A cancelled or empty password does nothing and gives no message.
                if (pass != null && !pass.isEmpty()) {
                    pass = CriptoUtils.criptografaSenha(pass);
                    boolean existe = false;
                    for (String senha : SessaoController.senhasAdministradores) {
                        if (pass.equals(senha)) {
                            existe = true;
                        }
                    }
                    if (existe) {
                        Modulo.toFuncoes(AppControllerController.appControllerController.conteudo);
                        interrompeThread();
                    } else {
                        MetreMessage.dialogAlert("A senha não confere!", region, iptNumero.getScene().getWindow());
                    }
                }
            }
        } else {
            Modulo.toFuncoes(AppControllerController.appControllerController.conteudo);
            interrompeThread();
        }
    }

    /**
     * Lists the tables whose name matches the text typed in the name field.
     */
    @FXML
    private void buscarClientePorNome(ActionEvent event) {
        buscarMesaPorNome();
    }

    /**
     * Enter runs the name search; Ctrl+B opens the counter screen and pauses the refresh.
     */
    @FXML
    private void enterAoDigitarNome(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            buscarMesaPorNome();
        }
        if (event.isControlDown() && event.getCode() == KeyCode.B) {
            PedidoBalcaoController.tipo = "balcao";
            Modulo.toBalcao(AppControllerController.appControllerController.conteudo);
            interrompeThread();
        }
    }

    /**
     * The button is bound to stay disabled on empty text. An empty result keeps the current grid
     * and shows an alert.
     */
    private void buscarMesaPorNome() {
        if (iptClienteNome.getText() != null) {
            List<Mesa> mes = SessaoController.defaultDao.mesaDao.pesquisarMesaPorNome(iptClienteNome.getText());
            if (mes.size() > 0) {
                idGridMesas.getChildren().clear();
                carregarMesas(mes);
            } else {
                Mensagem.mensagemAlerta("Não foi encontrado este nome nas mesas!");
            }
        }
    }

    /**
     * Asks for a number in a dialog labelled Mesa or Conta by the station's mode, compared
     * case-insensitively. Values of zero or less do nothing; others are written to the field and
     * go through the typed-number path.
     */
    @FXML
    private void abreTecladoNumeroMesa(ActionEvent event) throws IOException {
        String mesaComanda = SessaoController.parametroLogado.getMesa_comanda();
        String conta = "";
        if (mesaComanda.equalsIgnoreCase("M")) {
            conta = "Mesa";
        } else {
            conta = "Conta";
        }
        BigDecimal numeroMesa = MetreMessage.dialogNumber("Informe o nº da " + conta + "!", region);
        if (numeroMesa.doubleValue() <= 0) {
            return;
        }
        if (numeroMesa != null) {
            iptNumero.setText(numeroMesa.toString());
            selectMesa(event);
        }
    }

    /**
     * Asks for a number and opens the account consultation for it; any exception, such as one from
     * a cancelled dialog, ends the handler silently.
     */
    @FXML
    private void onChange(ActionEvent event) {
        try {
            BigDecimal numeroMesa;
            String mesaComanda = SessaoController.parametroLogado.getMesa_comanda();
            String conta = "";
            if (mesaComanda.equalsIgnoreCase("M")) {
                conta = "Mesa";
            } else {
                conta = "Conta";

            }

            numeroMesa = MetreMessage.dialogNumber("Informe o nº da " + conta + "!", region);

            if (!abreInformacaoDaMesa(numeroMesa)) {
                return;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns true without doing anything for zero or negative numbers, and false otherwise. The
     * lookup uses BigDecimal.toString, which keeps the scale: 5 finds "5" while 5.0 looks up
     * "5.0". The lookup result replaces mesaCorrente even when an alert follows, and an open table
     * also gets its order loaded before the consultation window opens.
     */
    private boolean abreInformacaoDaMesa(BigDecimal numeroMesa) {
        if (numeroMesa.doubleValue() <= 0) {
            return true;
        }
        if (numeroMesa.doubleValue() > 0) {
            SessaoController.mesaCorrente = SessaoController.defaultDao.mesaDao.mesaPorNumero(numeroMesa.toString());
            if (SessaoController.mesaCorrente == null) {
                MetreMessage.dialogAlert("Informe uma conta que esteja aberta!", region, iptNumero.getScene().getWindow());
            } else {
                if (SessaoController.mesaCorrente.getSituacao().equals("Livre")) {
                    MetreMessage.dialogAlert("Informe uma conta que esteja aberta!", region, iptNumero.getScene().getWindow());
                } else {
                    SessaoController.pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(SessaoController.mesaCorrente.getPedido_corrente(), new Pedido());
                    SessaoController.mesaCorrente.setPedido(SessaoController.pedidoCorrente);
                    Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ConsultarContaFXML.fxml"), iptClienteNome.getScene().getWindow());
                }
            }
        } else {
            MetreMessage.dialogAlert("Informe uma conta válida!", region, iptNumero.getScene().getWindow());
        }
        return false;
    }

    /**
     * Método para cancelar a transferencia
     *
     * @param event
     */
    @FXML
    private void cancelarTransferencia(ActionEvent event) {
        // Delegates to cancelaTransferencia, which also redraws the screen.
        cancelaTransferencia();
    }

    /**
     * Método para ir para Home
     *
     * @param event
     */
    @FXML
    private void toHome(ActionEvent event) {
        // A pending transfer is detected by the cancel button being visible, and it blocks
        // leaving. The null check covers controls already released by freeComponents.
        if (btnCancelarTransferencia != null && btnCancelarTransferencia.isVisible()) {
            MetreMessage.dialogAlert("Transferência pendente. Cancele-a ou transfira primeiramente!", region, iptNumero.getScene().getWindow());
            return;
        }
        freeComponents();
        interrompeThread();
        Modulo.toHome2();
    }

    /**
     * Tab opens the account consultation, Enter selects the typed table and Ctrl+B opens the
     * counter screen. setOnKeyPressed replaces any handler held earlier by the field's
     * onKeyPressed property.
     */
    private void adicionaEventosKey() {
            iptNumero.setOnKeyPressed((KeyEvent event) -> {

                if (event.getCode() == KeyCode.TAB) {
                    onChange(new ActionEvent());
                }

                if (event.getCode() == KeyCode.ENTER) {
                    selecionarMesa(iptNumero.getText());
                }
                if (event.isControlDown() && event.getCode() == KeyCode.B) {
                    PedidoBalcaoController.tipo = "balcao";
                    Modulo.toBalcao(AppControllerController.appControllerController.conteudo);
                    interrompeThread();
                }
            });
    }

    /**
     * Este método atualiza as mesas periodicamente, respeitando um tempo em
     * milissegundos gravado na configuração, de no mínimo 10 segundos
     */
    private void ativaAutoUpdateMesas() {
        // The loop is created once per controller; later calls on the same instance only clear the
        // pause flag.
        if (thread == null) {
            Task task = new Task<Void>() {
                @Override
                public Void call() throws Exception {
                    while (true) {
                        // The interval is re-read on each pass, so a parameter change applies from
                        // the next cycle. Null or zero gives 10000 ms and values below 10000 are
                        // raised to it: 5000 becomes 10000 and 30000 stays 30000.
                        Integer timeDefault = 10000;
                        if (SessaoController.parametroEmpresaLogado.getTimeout_mesas() != null
                                && SessaoController.parametroEmpresaLogado.getTimeout_mesas().doubleValue() != 0) {
                            timeDefault = SessaoController.parametroEmpresaLogado.getTimeout_mesas();
                        } else {
                            timeDefault = 10000;
                        }
                        if (timeDefault < 10000) {
                            timeDefault = 10000;
                        }
                        Thread.sleep(timeDefault);
                        // The pause is checked after the sleep, so pausing takes effect at the end
                        // of the current interval; a reload already posted to the JavaFX thread
                        // still runs.
                        if (threadPausada) continue;
                        // Both the database query and the grid rebuild run on the JavaFX thread
                        // through runLater.
                        Platform.runLater(()
                                -> {
                            SessaoController.mesasCorrentes = SessaoController.defaultDao.mesaDao.listarMesas();
                            carregarMesas(SessaoController.mesasCorrentes);
                        });
                    }
                }
            };

            // The Task serves as the thread's Runnable; as a daemon thread it does not keep the
            // JVM alive, and an interrupt during sleep ends the loop.
            thread = new Thread(task);
            thread.setName("Thread das Mesas");
            thread.setDaemon(true);
            thread.start();
        } else {
            threadPausada = false;
        }
    }

    /**
     * Drops this controller's references to the listed controls before leaving the screen; later
     * handlers check btnCancelarTransferencia for null because of this.
     */
    public void freeComponents() {

        boxBottom = null;
        boxClienteIpt = null;
        boxNome = null;
        btnAberta = null;

        btnAberta = null;
        boxBottom = null;
        boxClienteIpt = null;
        boxNome = null;
        btnAberta = null;
        btnBuscarClienteNome = null;
        btnCancelarTransferencia = null;
        btnChange = null;
        btnGerenciarMesa = null;
        btnHome = null;
        btnMesasLivres = null;
        btnOKNumber = null;
        btnRecebento = null;
        btnTeclado1 = null;
        btnTodos = null;
        colRight = null;
    }

    /**
     * Opens the fiscal menu.
     */
    private void abreMenuFiscal(ActionEvent event) {
        Modulo.toMenuFiscal();
    }

    /**
     * Blocked while a transfer is pending or when no cash register with an id is open at this
     * station. The static references are set before the window opens so the dialog links back to
     * this screen, and startComponents and startData run after the window is opened.
     */
    @FXML
    private void localizarConta(ActionEvent event) {
        if (btnCancelarTransferencia != null && btnCancelarTransferencia.isVisible()) {
            MetreMessage.dialogAlert("Transferência pendente. Cancele-a ou transfira primeiramente!", region, iptNumero.getScene().getWindow());
            return;
        }
        if (SessaoController.caixaCorrente == null || SessaoController.caixaCorrente.getId_caixa() == null) {
            MetreMessage.dialogAlert("Não há caixa aberto neste terminal!", region, iptNumero.getScene().getWindow());
            return;
        }
        LocalizarContaController.expedicaoController = null;
        LocalizarContaController.mesaController = this;
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/LocalizarContaFXML.fxml"), iptNumero.getScene().getWindow(), region);
        AppControllerController.localizarContaController.startComponents();
        AppControllerController.localizarContaController.startData();
    }

    /**
     * After confirmation, System.exit(0) ends the JVM at once.
     */
    @FXML
    private void sair(ActionEvent event) {
        if (MetreMessage.dialogConfirm("Confirmação", "Você deseja sair do sistema?", region, iptNumero.getScene().getWindow())) {
            System.exit(0);
        }
    }

    /**
     * Sets the weighing flag in the session and opens the waiter screen, unless a transfer is
     * pending, then pauses the refresh.
     */
    @FXML
    private void toPesagem(ActionEvent event) {
        if (btnCancelarTransferencia != null && btnCancelarTransferencia.isVisible()) {
            MetreMessage.dialogAlert("Transferência pendente. Cancele-a ou transfira primeiramente!", region, iptNumero.getScene().getWindow());
            return;
        }
        SessaoController.goToPesagem = true;
        Modulo.toGarcom(AppControllerController.appControllerController.conteudo);
        interrompeThread();
    }

    /**
     * Clears the current table and order, opens the cash screen and pauses the refresh. A failure
     * during navigation is swallowed and the refresh is paused anyway.
     */
    @FXML
    private void abreMenuCaixa(ActionEvent event) {
        if (btnCancelarTransferencia != null && btnCancelarTransferencia.isVisible()) {
            MetreMessage.dialogAlert("Transferência pendente. Cancele-a ou transfira primeiramente!", region, iptNumero.getScene().getWindow());
            return;
        }
        try {
            SessaoController.mesaCorrente = null;
            SessaoController.pedidoCorrente = null;
            Modulo.toCaixa(AppControllerController.appControllerController.conteudo);
            interrompeThread();
        } catch (Exception e) {
        }
        interrompeThread();
    }

    /**
     * The static counter mode is set before navigating, then the refresh is paused.
     */
    @FXML
    private void toBalcao(ActionEvent event) {
        PedidoBalcaoController.tipo = "balcao";
        Modulo.toBalcao(AppControllerController.appControllerController.conteudo);
        interrompeThread();

    }

    /**
     * Only raises the flag; the loop keeps sleeping until ativaAutoUpdateMesas, through init,
     * lowers it.
     */
    private void interrompeThread() {
        threadPausada = true;
    }

    /**
     * A CAIXA station opens the counter screen in delivery mode; any other station flags delivery
     * in the session and opens the waiter screen.
     */
    @FXML
    private void toDelivery(ActionEvent event) {
        if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
            PedidoBalcaoController.tipo = "delivery";
            Modulo.toBalcao(AppControllerController.appControllerController.conteudo);
        } else {
            SessaoController.goToDelivery = true;
            Modulo.toGarcom(AppControllerController.appControllerController.conteudo);
        }
        interrompeThread();
    }

    /**
     * Valida aberturas de mesas por senha ou confirmação
     *
     * @param mesa
     * @return
     */
    private Boolean validaAberturaDaMesa(Mesa mesa) {
        // The password mode takes precedence over the confirmation mode. A cancelled password
        // returns false silently; any administrator hash or the current user's own hash is
        // accepted. Without either mode the table opens freely. A numero_mesa that is not numeric
        // makes the confirmation text throw NumberFormatException out of this method.
        if (SessaoController.parametroEmpresaLogado.getPede_senha_abrir_mesa()) {
            String senha = MetreMessage.dialogPassword("Informe a Senha", region);
            // Without a login (Garçon terminal) the current user is the current waiter.
            Usuario usuario = SessaoController.usuarioCorrente != null ? SessaoController.usuarioCorrente : SessaoController.garconCorrente;
            if (senha == null) {
                return false;
            } else if (SessaoController.senhasAdministradores.contains(CriptoUtils.criptografaSenha(senha))
                    || usuario != null && CriptoUtils.criptografaSenha(senha).equals(usuario.getSenha())) {
                return true;
            } else {
                MetreMessage.dialogAlert("Senha inválida!", region, iptNumero.getScene().getWindow());
                return false;
            }
        } else if (SessaoController.parametroEmpresaLogado.getPede_confirmacao_abrir_mesa()) {
            return MetreMessage.dialogConfirm("Confirmação", "Você confirma a abertura da mesa " + Long.parseLong(mesa.getNumero_mesa()) + " ?", region, iptNumero.getScene().getWindow());
        }
        return true;
    }

    /**
     * Redraws all tables and returns focus to the number field so the next number can be typed at
     * once.
     */
    private void listaMesas() {
        List<Mesa> mesas2 = SessaoController.defaultDao.mesaDao.listarMesas();
        this.carregarMesas(mesas2);
        iptNumero.requestFocus();
    }

    /**
     * Opens the table management window over the overlay region.
     */
    @FXML
    private void gerenciarContas(ActionEvent event) {
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/GerirMesasFXML.fxml"), btnSair.getScene().getWindow(), region);
    }

    /**
     * In the only call both table arguments are the same object. The number and name sit at the
     * top left in a growing box, and the value sits at the bottom right.
     */
    private void montaConteudoBotaoMesa(Mesa us, JFXButton button, Mesa mesa) {
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        VBox saida = new VBox();

        saida.setAlignment(Pos.BOTTOM_LEFT);
        VBox vTopo = new VBox();

        Label numero = new Label(us.getNumero_mesa());
        // The negative top margins pull the number and name up toward the button's top edge.
        VBox.setMargin(numero, new Insets(-3, 0, 0, 3));
        numero.setStyle("-fx-font-size: 20px; -fx-text-fill: white; -fx-font-weight: bolder;");
        vTopo.getChildren().add(numero);
        vTopo.setAlignment(Pos.TOP_LEFT);
        VBox.setVgrow(vTopo, Priority.ALWAYS);

        Label nome = new Label(us.getNome());
        nome.setStyle("-fx-font-size: 13px; -fx-text-fill: white; ");
        VBox.setMargin(nome, new Insets(-8, 0, 0, 3));
        vTopo.getChildren().add(nome);
        saida.getChildren().add(vTopo);

        VBox boxValor = new VBox();
        Label valor = new Label(OUtils.formataParaMoeda(us.getValor_total()));
        // A table with an order shows its total, or zero when the total is null; without an order
        // the same applies when comandas is set.
        if (us.getPedido_corrente() != null) {
            valor.setText(OUtils.formataParaMoeda((us.getValor_total() != null) ? us.getValor_total() : new BigDecimal(BigInteger.ZERO)));
        } else {
            if (mesa.getComandas() != null) {
                valor.setText(OUtils.formataParaMoeda((us.getValor_total() != null) ? us.getValor_total() : new BigDecimal(BigInteger.ZERO)));
            } else {
                // A reserved free table keeps the total formatted at creation; any other table
                // without an order or comandas shows no value.
                if (Boolean.TRUE.equals(mesa.getReserva()) && mesa.getSituacao().equals("Livre")) {

                } else {
                    valor.setText("");
                }
            }
        }

        valor.setStyle("-fx-font-size: 15px; -fx-text-fill: white; -fx-font-weight: bolder;");
        // The station setting can hide every value regardless of the rules above.
        if (SessaoController.parametroLogado.getMostrar_total_mesa() == false) {
            valor.setText("");
        }
        boxValor.getChildren().add(valor);
        VBox.setMargin(valor, new Insets(0, 3, 0, 0));
        boxValor.setAlignment(Pos.BOTTOM_RIGHT);
        VBox.setVgrow(saida, Priority.ALWAYS);
        saida.getChildren().add(boxValor);
        button.setGraphic(saida);
    }

    /**
     * Maps the status to an inline style and CSS classes; Recebendo and any status not listed get
     * the default styling.
     */
    private void montaEstiloDaMesa(Mesa mesa, JFXButton button) {
        switch (mesa.getSituacao()) {
            case "Bloqueada":
                button.setStyle("-fx-background-color:#E8623A;-fx-text-fill:white;-fx-padding: 0px;");
                button.getStyleClass().add("Mesa-Bloqueada");
                break;
            case "Aberta":
                button.setStyle("-fx-background-color:#03A9F4;-fx-text-fill:white;-fx-padding: 0px;");
                // Open tables are classed as plain tables or as comandas by whether comandas is
                // null.
                if (mesa.getComandas() == null) {
                    button.getStyleClass().add("Mesa-Aberta");
                } else {
                    button.getStyleClass().add("Mesa-Comanda");
                }
                if (mesa.getPedido_corrente() != null) {
                    Tooltip t = new Tooltip(mesa.getPedido_corrente().toString());
                    Tooltip.install(button, t);
                }
                // Reads the date of the order's newest item by highest item id, one query per open
                // table on every redraw.
                Date d = SessaoController.defaultDao.pedidoService.CustomQueryDate(
                        "select dt_pedido from pedido_item where id_pedido = " + mesa.getPedido_corrente() + "  order by id_pedido_item desc limit 1;"
                );

                if (d != null) {
                    Integer diferenca = SessaoController.parametroEmpresaLogado.getMesa_sem_atendimento_minutos();
                    // If the last item is older than the configured minutes, the attention style
                    // replaces the inline style and its class is added to the others. With 20
                    // minutes, an item placed 25 minutes ago triggers it.
                    if (OUtils.addMinute(new Date(), -diferenca).after(d)) {
                        button.setStyle("-fx-background-color: #37474f;-fx-text-fill:white;-fx-padding: 0px;");
                        button.getStyleClass().add("Mesa-Atencao");
                    }
                }
                break;
            case "Livre":
                button.setStyle("-fx-background-color:#4CAF50;-fx-text-fill:white;-fx-padding: 0px;");
                button.getStyleClass().add("Mesa-Livre");
                break;
            // This status gets style classes only and no inline style.
            case "Sem Pedido":
                button.getStyleClass().add("mesa-aberta-sem-pedido");
                button.getStyleClass().add("Mesa-SemPedido");
                break;
            default:
                button.setStyle("-fx-background-color: #F44336;-fx-text-fill:white;-fx-padding: 0px;");
                button.getStyleClass().add("Mesa-Pagando");
                break;
        }
    }

    /**
     * pequeno código para cancelar a transferencia
     */
    private void cancelaTransferencia() {
        // Leaves transfer mode, clears the shared item lists owned by transferenciasController and
        // the destination, and redraws through init before showing a warning notification. Any
        // exception along the way is swallowed.
        try {
            transferenciasController.situacao = 0;
            transferenciasController.itensCancelar.clear();
            transferenciasController.itensInserir.clear();
            SessaoController.mesaDestino = null;
            this.init();
            Notifications.create().title("Informação!").text("Transferência cancelada!").showWarning();
        } catch (Exception e) {
        }
    }
}
