/*
 * Runs a three-step card-payment window. The operator picks credit or debit, then a card
 * administrator of that type for the logged-in company, then a card brand, while the typed amount
 * is kept at or below the amount due. The etapa counter tracks the current step:
 * carregarAdministradoraTipo, carregarBandeiras and montaNovoGrid rebuild the button grids for
 * each step, and voltar walks back through them. Static fields shared with the calling screen
 * supply the order, payment form and amount due. Choosing a brand either hands brand,
 * administrator and type to the advance-payment controller, or, on a background thread, builds a
 * receivable net of the card fee and passes it to the account-closing controller as a full or
 * partial payment.
 */
package com.obdanix.controller.recebimento;

import com.jfoenix.controls.JFXButton;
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
import com.obdanix.controller.AdiantamentoController;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AdministradoraCartaoController implements Initializable {

    /**
     * Static, so they hold whatever the calling screen last stored. init reads valor, and also
     * pedido when adiantamentoController is null, so these must be set before the window is
     * loaded.
     */
    public static FechamentoContaController fechamentoContaController;
    public static AdiantamentoController adiantamentoController;
    public static Mesa mesa;
    public static Pedido pedido;
    public static Forma_quitacao forma;
    /**
     * Upper limit for the amount. Both the text listener and the brand buttons reject a
     * valorRecebido greater than this.
     */
    public static BigDecimal valor;
    /**
     * Amount currently typed in iptValor, parsed from the money mask on every text change. It
     * starts equal to valor in init.
     */
    public static BigDecimal valorRecebido;
    /**
     * Brand and administrator chosen in the last brand click. The receiving thread reads
     * administradora to fill the receivable's client.
     */
    public Bandeira bandeira;
    public Administradora administradora;
    public Administradora_tipo administradora_tipo;
    /**
     * "C" for credit or "D" for debit, set by selecionaCredito or selecionaDebito. It filters the
     * administradora_tipo query.
     */
    public String tipoCard;
    /**
     * Current step: 1 is the credit/debit choice, 2 is the administrator grid, and 3 is the brand
     * grid with the amount field. voltar and carregarAdministradoraTipo move between them.
     */
    int etapa = 1;

    @FXML private Label lblPasso;
    @FXML private Label lblHelp;
    @FXML private GridPane idGridTipoCartao;
    @FXML private AnchorPane content;
    @FXML private AnchorPane hbuttons;
    @FXML private Button btnSair;
    @FXML private Button btnVoltar;
    @FXML private AnchorPane contentSecond;
    @FXML private TextField iptValor;
    @FXML private HBox tipoCartao;
    @FXML private VBox gridPrincipal;
    /**
     * Evaluated when the controller is constructed, before tipoCard is set.
     * carregarAdministradoraTipo reloads it with the chosen type, and voltar later checks its
     * size.
     */
    List<Administradora_tipo> administradoras = SessaoController.defaultDao.administradoraTipoService.customSelect("select * from administradora_tipo where "
            + " id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and tipo = '" + tipoCard + "' and ativo = 1", new Administradora_tipo());
    /**
     * Type code of an administrator, checked by montaNovoGrid to colour the brand buttons blue for
     * "C" and green otherwise.
     */
    private String tipo;
    @FXML private VBox vboxBandeiras;

    /**
     * Static flag set on the FX thread once the window has been closed and the loading overlay
     * shown. The receiving thread waits on it before building the receivable.
     */
    static Boolean fechouJanela = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Fills the amount field before the window is shown.
        init();
        // Deferred because the window can only be reached after the field is attached to a shown
        // scene. Closing through the window frame clears the closing controller's in-progress
        // flag, as sair does.
        Platform.runLater(() -> {
            Stage stage = (Stage) iptValor.getScene().getWindow();
            stage.setOnCloseRequest(event -> {
                if (fechamentoContaController != null) {
                    fechamentoContaController.recebimentoEmAndamento = false;
                }
            });
        });
    }

    //coloca valor do pedido no label e onkeyup no label
    private void init() {
        // Until the operator edits the field, the amount to receive equals the amount due.
        valorRecebido = valor;
        // The back button is only wanted from step 2 on. selecionaCredito and selecionaDebito add
        // it again.
        hbuttons.getChildren().remove(btnVoltar);
        MaskFieldUtil.monetaryField(iptValor);
        // An advance shows valor as given. An order shows what is still open: total minus already
        // received, e.g. 150.00 - 50.00 shows 100.00.
        if (adiantamentoController != null) {
            iptValor.setText(OUtils.formataParaMoeda(valor));
        } else {
            iptValor.setText(OUtils.formataParaMoeda(pedido.getTotal_pedido().subtract(pedido.getValor_recebido())));
        }
        iptValor.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                valorRecebido = OUtils.moneyToBigDecimal(iptValor);
                // Only checked once the text is longer than 3 characters. Over the limit, the
                // operator gets an alert and the field is emptied, which fires this listener again
                // with an empty value.
                if ((newValue.length()) > 3 && (valorRecebido.doubleValue() > valor.doubleValue())) {
                    MetreMessage.dialogAlert("Você não pode receber um valor maior do que a conta!", null, btnSair.getScene().getWindow());
                    iptValor.setText("");
                    iptValor.requestFocus();
                }
            }
        });
    }

    /**
     * Builds a listener with the same checks as init and passes it to removeListener. Called after
     * a brand click and from sair.
     */
    public void removerListener() {
        iptValor.textProperty().removeListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                valorRecebido = OUtils.moneyToBigDecimal(iptValor.getText());
                if ((newValue.length()) > 3 && (valorRecebido.doubleValue() > valor.doubleValue())) {
                    MetreMessage.dialogAlert("Você não pode receber um valor maior do que a conta!", null, btnSair.getScene().getWindow());
                    iptValor.setText("");
                    iptValor.requestFocus();
                }
            }
        });
    }

    //Caso tenha mais de uma bandeira Credito/Debito deve disparar o botao Credito/Debito
    //Caso Tenha apenas uma deve monta o segundo grid
    public void carregarAdministradoraTipo() {
        // The administrator grid may have been removed from gridPrincipal by an earlier pass or by
        // voltar, so it is either made visible again or re-added before being cleared.
        if (gridPrincipal.getChildren().indexOf(idGridTipoCartao) != -1) {
            idGridTipoCartao.setVisible(true);
        } else {
            gridPrincipal.getChildren().add(idGridTipoCartao);
        }
        idGridTipoCartao.getChildren().clear();
        // Reloads active administrator types for the logged-in company and the chosen tipoCard.
        administradoras = SessaoController.defaultDao.administradoraTipoService.customSelect("select * from administradora_tipo where "
                + " id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and tipo = '" + tipoCard + "' and ativo = 1", new Administradora_tipo());
        int row = 0;
        int coluna = 0;
        int qntidadeColunas = 2;
        JFXButton button = null;
        // Exactly one administrator skips step 2: its brands load at once, etapa jumps to 3, and
        // focus goes to the amount with its text selected for overwriting. With none, the else
        // branch leaves an empty grid at step 2.
        if (administradoras.size() == 1) { //caso tenha apenas uma admnistradora deve remover o primeido grid
            gridPrincipal.getChildren().remove(idGridTipoCartao);
            contentSecond.setVisible(true);
            carregarBandeiras(administradoras.get(0).getId_administradora(), administradoras.get(0));
            etapa = 3;
            administradora_tipo = administradoras.get(0);
            tipo = administradora_tipo.getTipo();
            Platform.runLater(() -> {
                iptValor.requestFocus();
                iptValor.selectAll();
            });
        } else {
            // One button per administrator type, laid out three per row. Column indexes run 0, 1
            // and 2, then reset, so four types land at (0,0), (1,0), (2,0) and (0,1).
            etapa = 2;
            for (Administradora_tipo at : administradoras) {
                String bandeira = ("C".equals(at.getTipo()) ? "Crédito" : "Débito") + "\n" + SessaoController.defaultDao.administradoraService.getByID(at.getId_administradora(), new Administradora()).getNome();
                //Monta label de botão
                VBox boxPrincipal = new VBox();
                // Button face: the credit/debit label at the top right and the administrator name
                // at the bottom left, stretched to fill the button's height.
                Label lblTipo = new Label("C".equals(at.getTipo()) ? "Crédito" : "Débito");
                lblTipo.setStyle("-fx-text-fill:white;-fx-font-size:13px");
                HBox htipo = new HBox(lblTipo);
                htipo.setAlignment(Pos.TOP_RIGHT);
                boxPrincipal.getChildren().add(htipo);
                Label lblAdmin = new Label(SessaoController.defaultDao.administradoraService.getByID(at.getId_administradora(), new Administradora()).getNome());
                lblAdmin.setStyle("-fx-text-fill:white; -fx-font-size:18px; -fx-font-weight:bold");
                HBox hadministradora = new HBox(lblAdmin);
                hadministradora.setAlignment(Pos.BOTTOM_LEFT);
                VBox.setVgrow(hadministradora, Priority.ALWAYS);
                boxPrincipal.getChildren().add(hadministradora);

                button = new JFXButton("");
                button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                button.setGraphic(boxPrincipal);
                button.setAlignment(Pos.CENTER);
                button.setPrefSize(Double.MAX_VALUE, Double.MAX_VALUE);
                if ("C".equals(at.getTipo())) {
                    button.setStyle("-fx-font-size: 18px; -fx-font-weigth: bold; -fx-background-color: #03A9F4; -fx-text-fill:white;");
                } else {
                    button.setStyle("-fx-font-size: 18px; -fx-font-weigth: bold; -fx-background-color: #4CAF50; -fx-text-fill:white;");
                }
                tipo = at.getTipo();
                button.setFocusTraversable(false);
                // Clicking moves to step 3 for this administrator type. It also sets
                // administradora_tipo, which the brand handler later passes on and reads for the
                // default due-date term.
                button.setOnAction((ActionEvent event) -> {
                    gridPrincipal.getChildren().remove(idGridTipoCartao);
                    contentSecond.setVisible(true);
                    carregarBandeiras(at.getId_administradora(), at);
                    Platform.runLater(() -> {
                        iptValor.requestFocus();
                        iptValor.selectAll();
                    });
                    etapa = 3;
                    administradora_tipo = at;
                });
                idGridTipoCartao.add(button, coluna, row);
                coluna++;
                if (coluna > qntidadeColunas) {
                    coluna = 0;
                    row++;
                }
            }
        }
    }

    //Calcula o valor sem taxa
    public BigDecimal getValorSemTaxa(BigDecimal valorDocumento, Administradora_tipo at, Administradora_bandeira ab) {
        // Fee is a percentage cut from the amount, truncated to cents. 100.00 at 2.5 gives 2.50
        // and returns 97.50, and 33.33 at 1.75 gives 0.583275, cut to 0.58, returning 32.75. A
        // brand-specific fee is used only when the company works with per-brand fees and the brand
        // has a positive fee; otherwise the administrator type's fee applies.
        if (SessaoController.parametroEmpresaLogado.getTrabalha_taxa_por_bandeira()) {
            if (ab != null && ab.getTaxa() != null && ab.getTaxa().doubleValue() > 0) {
                BigDecimal taxa = valorDocumento.multiply(ab.getTaxa()).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                return valorDocumento.subtract(taxa);
            } else {
                BigDecimal taxa = valorDocumento.multiply(at.getTaxa()).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                return valorDocumento.subtract(taxa);
            }
        } else {
            BigDecimal taxa = valorDocumento.multiply(at.getTaxa()).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
            return valorDocumento.subtract(taxa);
        }
    }

    //Carrega as bandeiras
    public void carregarBandeiras(Integer idAdministradora, Administradora_tipo atipo) {
        // voltar can remove the brand panel from content when going back to step 1, so it is
        // re-added here.
        if (content.getChildren().indexOf(contentSecond) == -1) {
            content.getChildren().add(contentSecond);
        }
        //carrega bandeiras para administradoras que sabem as taxas de cada bandeira
        List<Administradora_bandeira> bandeiras = null;
        // Active brands linked to this administrator and this administrator type.
        if (SessaoController.parametroEmpresaLogado.getTrabalha_taxa_por_bandeira()) {
            bandeiras = SessaoController.defaultDao.administradoraBandeiraService.customSelect(
                    "select * from administradora_bandeira where id_administradora = " + idAdministradora + " and ativo = 1 and id_administradora_tipo = " + atipo.getId_administradora_tipo(),
                    new Administradora_bandeira());

        } else {
            bandeiras = SessaoController.defaultDao.administradoraBandeiraService.customSelect(
                    "select * from administradora_bandeira where id_administradora = " + idAdministradora + " and ativo = 1 and id_administradora_tipo = " + atipo.getId_administradora_tipo(),
                    new Administradora_bandeira());
        }
        montaNovoGrid(bandeiras, atipo);
    }

    //Monta as bandeiras encima da tela
    public void montaNovoGrid(List<Administradora_bandeira> bandeiras, Administradora_tipo atipo) {
        // Rows of at most four brand buttons, each row 100 px high, stacked in vboxBandeiras. The
        // old rows are cleared first so reloading does not duplicate them.
        vboxBandeiras.getChildren().clear();
        Integer alturaBotao = 100;
        List<HBox> linhasDeBandeiras = new ArrayList<>();
        HBox boxBandeira = new HBox();
        boxBandeira.setAlignment(Pos.CENTER);
        boxBandeira.setPrefSize(800, alturaBotao);
        boxBandeira.setMaxHeight(alturaBotao);
        boxBandeira.setSpacing(5);

        int numSize = 1;
        for (Administradora_bandeira ab : bandeiras) {
            // A full row is stored and a fresh one started before the fifth, ninth and later
            // brands.
            if (boxBandeira.getChildren().size() == 4) { //maximo de 4 bandeiras em grid  
                linhasDeBandeiras.add(boxBandeira);
                boxBandeira = new HBox();
                boxBandeira.setAlignment(Pos.CENTER);
                boxBandeira.setPrefSize(800, alturaBotao);
                boxBandeira.setMaxHeight(alturaBotao);
                boxBandeira.setSpacing(5);
            }
            // Each brand costs two lookups, for the brand and its administrator, whose results are
            // captured by the click handler below.
            Bandeira band = SessaoController.defaultDao.bandeiraService.getByID(ab.getId_bandeira(), new Bandeira());
            Administradora admin = SessaoController.defaultDao.administradoraService.getByID(ab.getId_administradora(), new Administradora());
            JFXButton button = new JFXButton(band.getNome());
            button.setAlignment(Pos.CENTER);
            button.setPrefSize(800, 500);
            if ("C".equals(tipo)) {
                button.setStyle("-fx-font-size: 13px; -fx-font-weigth: bold; -fx-background-color: #03A9F4; -fx-text-fill:white;");
            } else {
                button.setStyle("-fx-font-size: 13px; -fx-font-weigth: bold; -fx-background-color: #4CAF50; -fx-text-fill:white");
            }
            VBox lvBox = new VBox();
            ImageView img = null;
            // Brand logo from the classpath folder bandeiras, named by the brand's classe, scaled
            // to fit 48x32 keeping its aspect ratio. Brands without a classe get the generic card
            // image.
            if (band.getClasse() != null) {
                img = new ImageView(new Image(this.getClass().getResourceAsStream("/bandeiras/" + band.getClasse() + ".png"), 48, 32, true, true));
            } else {
                img = new ImageView(new Image(this.getClass().getResourceAsStream("/bandeiras/credit-card.png"), 48, 32, true, true));
            }
            HBox bandBox = new HBox(img);
            bandBox.setAlignment(Pos.TOP_RIGHT);
            lvBox.getChildren().add(bandBox);
            Label lDesc = new Label(band.getNome());
            lDesc.setStyle("-fx-text-fill:white; -fx-font-size:16px; -fx-font-weight:bold");
            HBox descBox = new HBox(lDesc);
            descBox.setAlignment(Pos.BOTTOM_LEFT);
            VBox.setVgrow(descBox, Priority.ALWAYS);
            lvBox.getChildren().add(descBox);

            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            button.setGraphic(lvBox);
            button.setAlignment(Pos.BOTTOM_LEFT);
            button.setFocusTraversable(false);
            button.setOnAction((ActionEvent event) -> {
                // Checked again on click because the amount may have been typed after the grid was
                // built.
                if (valorRecebido.doubleValue() > valor.doubleValue()) {
                    MetreMessage.dialogAlert("Você não pode receber um valor maior do que a conta!", null, btnSair.getScene().getWindow());
                    iptValor.setText("");
                    iptValor.requestFocus();
                    Platform.runLater(() -> fechamentoContaController.anchorThread.setVisible(false));
                    return;
                }
                fechouJanela = false;
                bandeira = band;
                administradora = admin;

                // For an advance no receivable is built here: the window closes and the advance
                // screen gets brand, administrator and type. Its reference is then cleared, so
                // later clicks or sair no longer touch it.
                if (adiantamentoController != null) {
                    Modulo.fecharJanela(iptValor.getScene());
                    adiantamentoController.bandeira = band;
                    adiantamentoController.administradora = administradora;
                    adiantamentoController.at = administradora_tipo;
                    adiantamentoController.adicionar();
                    adiantamentoController = null;
                } else {
                    // Disabled so a second click cannot start another receiving thread. The
                    // finally block and the last step of the thread enable the buttons again.
                    vboxBandeiras.setDisable(true);
                    FechamentoContaController.threadLoading = new Thread(() -> {
                        // Closing the window and showing the overlay must run on the FX thread.
                        // fechouJanela becomes true only after that.
                        Platform.runLater(() -> {
                            Modulo.fecharJanela(iptValor.getScene());
                            fechamentoContaController.lblThread.setText("Recebendo Valores");
                            fechamentoContaController.anchorThread.setVisible(true);
                            fechouJanela = true;
                        });

                        try {
                            // The worker spins here until the FX task above has run, so the
                            // receivable is built only after the window has closed.
                            while (!fechouJanela) {
                                System.out.println("Aguardando fechar a janela");
                            }
                            Contas_receber cr = new Contas_receber();
                            cr.setId_cliente(administradora.getId_cliente());
                            cr.setId_empresa(SessaoController.parametroLogado.getEmpresaPrincipal());
                            cr.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
                            cr.setDt_documento(new Date());
                            cr.setDt_lancamento(new Date());
                            // Due date is today plus the brand's term when the brand has one, else
                            // the administrator type's term.
                            if (ab != null && ab.getPrazo() != null) {
                                cr.setDt_vencimento(OUtils.addDia(new Date(), ab.getPrazo()));
                            } else {
                                cr.setDt_vencimento(OUtils.addDia(new Date(), administradora_tipo.getPrazo()));
                            }
                            cr.setId_administradora_bandeira(ab.getId_administradora_bandeira());
                            // Stored net of the card fee, e.g. 100.00 received at a 2.5 fee is
                            // stored as 97.50.
                            cr.setValor(getValorSemTaxa(valorRecebido, atipo, ab));
                            cr.setDesconto(BigDecimal.ZERO);
                            cr.setId_administradora_tipo(atipo.getId_administradora_tipo());
                            cr.setMulta(BigDecimal.ZERO);
                            cr.setId_plano_contas(forma.getId_plano_contas());
                            cr.setParcela(1);
                            cr.setTotal_parcelas(1);
                            cr.setSituacao("Aberto");
                            cr.setParcelado(false);
                            cr.setNum_docto(pedido.getId_pedido().toString());
                            // The administrator's client record is used. If there is none, the
                            // first client flagged cartao = 1 is used. With neither, an error is
                            // shown and the thread stops; returning here still runs the finally
                            // block.
                            Cliente cliente = SessaoController.defaultDao.clienteService.getByID(cr.getId_cliente(), new Cliente());
                            if (cliente == null) {
                                cliente = SessaoController.defaultDao.clienteService.getByIDCustomQuery("SELECT * FROM cliente WHERE cartao = 1 LIMIT 1", new Cliente());
                                if (cliente == null) {
                                    SessaoController.windowsMensagens.error("Atenção", "Verifique o cadastro de cartões!");
                                    return;
                                }
                            }
                            cr.setObservacao("Recebimento gerado para para a administradora de cartão " + cliente.getNome()
                                    + " no dia " + OUtils.formataData(cr.getDt_vencimento()) + " pelo caixa " + SessaoController.usuarioCorrente.getNome());
                            // Receiving at least the amount due counts as full payment and
                            // finishes the order. Less is passed on as a partial payment and
                            // leaves the order open.
                            if (valorRecebido.doubleValue() >= valor.doubleValue()) {
                              fechamentoContaController.Receber(mesa, pedido, forma, valorRecebido, BigDecimal.ZERO, "", "", cliente, bandeira, administradora, new Cheque(), administradora_tipo, cr, new Adiantamento(), "Completo", null);
                              fechamentoContaController.finalizarPedido();
                            } else {
                                fechamentoContaController.Receber(mesa, pedido, forma, valorRecebido, BigDecimal.ZERO, "", "", cliente, bandeira, administradora, new Cheque(), administradora_tipo, cr, new Adiantamento(), "Parcial", null);
                            }
                            Platform.runLater(() -> {
                                fechamentoContaController.anchorThread.setVisible(false);
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            Platform.runLater(() -> {
                                fechamentoContaController.anchorThread.setVisible(false);
                                SessaoController.windowsMensagens.error("Atenção", "Não foi possível registrar o recebimento em cartão!");
                            });
                        } finally {
                            // Runs on success, early return and failure alike. It hides the
                            // overlay, resets the flag for the next brand click and enables the
                            // brand buttons again.
                            Platform.runLater(() -> {
                                fechamentoContaController.anchorThread.setVisible(false);
                            fechouJanela = false;
                              vboxBandeiras.setDisable(false);});
                        }
                        Platform.runLater(() -> vboxBandeiras.setDisable(false));
                    });
                    FechamentoContaController.threadLoading.setName("Recebimetno em Cartão");
                    // Daemon, so a receiving thread still spinning does not keep the application
                    // alive on exit.
                    FechamentoContaController.threadLoading.setDaemon(true);
                    FechamentoContaController.threadLoading.start();
                }
                removerListener();
            });
            HBox box = boxBandeira;
            HBox.setHgrow(button, Priority.ALWAYS);
            boxBandeira.getChildren().add(button);
            // The last brand closes the final row even when it holds fewer than four. For six
            // brands, the first row is stored at the fifth and the second, with two buttons, at
            // the sixth. An empty list adds no rows.
            if (bandeiras.size() == numSize) { //caso não atinja 4 bandeiras deve adicionar a caixa
                linhasDeBandeiras.add(boxBandeira);
            }
            numSize++;
        }
        vboxBandeiras.getChildren().addAll(linhasDeBandeiras);
    }

    @FXML
    private void sair(ActionEvent event) {
        // Leaving an advance resets its payment-form combo and clears its screen before the
        // reference is dropped.
        if (adiantamentoController != null) {
            adiantamentoController.cbFormaRecebimento.setValue(null);
            adiantamentoController.cbFormaRecebimento.hide();
            adiantamentoController.limpar();
        }
        if (fechamentoContaController != null) {
            fechamentoContaController.recebimentoEmAndamento = false;
        }
        adiantamentoController = null;
        removerListener();
        Modulo.fecharJanela(hbuttons.getScene());
    }

    @FXML
    private void voltar(ActionEvent event) {
        // Step 3 goes back to step 1 when there was at most one administrator, since step 2 was
        // skipped. Otherwise it shows the administrator grid again at step 2. Step 2 returns to
        // the credit/debit buttons.
        if (etapa == 1) {
            hbuttons.getChildren().remove(btnVoltar);
        } else {
            if (etapa == 2) {
                idGridTipoCartao.setVisible(false);
                contentSecond.setVisible(false);
                gridPrincipal.getChildren().remove(idGridTipoCartao);
                gridPrincipal.getChildren().add(tipoCartao);
                etapa = 1;
                hbuttons.getChildren().remove(btnVoltar);
            } else {
                if (etapa == 3) {
                    if (administradoras.size() == 1 || administradoras.isEmpty()) {
                        idGridTipoCartao.setVisible(false);
                        contentSecond.setVisible(false);
                        gridPrincipal.getChildren().remove(idGridTipoCartao);
                        gridPrincipal.getChildren().add(tipoCartao);
                        etapa = 1;
                        hbuttons.getChildren().remove(btnVoltar);
                        content.getChildren().remove(contentSecond);
                    } else {
                        idGridTipoCartao.setVisible(true);
                        contentSecond.setVisible(false);
                        etapa = 2;
                    }
                }
            }
        }
        // Returning to step 2 rebuilds the administrator grid with a fresh query.
        if (etapa == 2) {
            carregarAdministradoraTipo();
        }
    }

    @FXML
    private void selecionaCredito(ActionEvent event) {
        // Shared by the credit and debit handlers: set the type, hide the credit/debit buttons,
        // load administrators and show the back button, which voltar removes again when it reaches
        // step 1.
        tipoCard = "C";
        gridPrincipal.getChildren().remove(tipoCartao);
        carregarAdministradoraTipo();
        hbuttons.getChildren().add(btnVoltar);
    }

    @FXML
    private void selecionaDebito(ActionEvent event) {
        tipoCard = "D";
        gridPrincipal.getChildren().remove(tipoCartao);
        carregarAdministradoraTipo();
        hbuttons.getChildren().add(btnVoltar);
    }

}
