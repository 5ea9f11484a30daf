/*
 * Runs the cash withdrawal window. initialize first checks that a withdrawal account is
 * configured, then loads an on-screen keyboard, fills and auto-completes the account combo, and
 * shows the cash balance held by the static caixaConferidoController. confirmarSangria checks the
 * typed amount against that balance and builds a debit Caixa_item. The item is then sent either
 * through the fiscal printer path, when SessaoController.ecf is set, or is saved directly and a
 * receipt is printed. Callers must assign caixaConferidoController before the view loads, because
 * both initialize and confirmarSangria read its saldoDinheiro.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.rallato.services.interfaces.Impressoes;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Plano_contas;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.app.MainApp;
import com.obdanix.controller.external.TecladoFXMLController;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.FxUtilTest;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;

import java.awt.print.PrinterException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.util.StringConverter;

import net.sf.jasperreports.engine.JRException;

public class SangriaController implements Initializable {

    //<editor-fold defaultstate="collapsed" desc="variaveis globais">
    @FXML
    private AnchorPane teclado;
    @FXML
    private BorderPane borderPane;
    @FXML
    private TextField iptSaldo;
    @FXML
    private TextField iptValorRetirar;
    @FXML
    private TextArea iptObservacao;
    Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
    /**
     * Shared static link to the conferral screen; it supplies saldoDinheiro for display and
     * validation, and is refreshed after a withdrawal when the closing type is "1".
     */
    public static CaixaConferidoController caixaConferidoController;
    @FXML
    private ComboBox<Plano_contas> iptConta;
    private final ObservableList<Plano_contas> contas = FXCollections.observableArrayList();
    @FXML
    private VBox gridSaldo;
    @FXML
    private VBox gridLeft;
    @FXML
    private JFXButton btnConfirmar;

    // </editor-fold>
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Without the configured withdrawal account the window is closed. The close is deferred
        // with runLater so that iptConta has a scene by then; the rest of initialize still runs
        // first.
        if (SessaoController.parametroEmpresaLogado.getId_plano_contas_sangria() == null) {
            Mensagem.mensagemAlerta("A Conta de sangria não está parametrizado. \n Faça a parametrização em Empresa > Parametro > Caixa > Plano de Contas Sangria ");
            Platform.runLater(() -> Modulo.fecharJanela(iptConta.getScene()));
        }
        Platform.runLater(() -> {
            //Invoca o teclado
            TecladoFXMLController.cena = btnConfirmar.getScene();
            TecladoFXMLController.abs = teclado;
            try {
                teclado.getChildren().add(FXMLLoader.load(MainApp.class.getResource("/fxml/TecladoFXML.fxml")));
            } catch (IOException ex) {
                Logger.getLogger(SangriaController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        iptSaldo.setEditable(false);
        MaskFieldUtil.monetaryField(iptValorRetirar);
        iptSaldo.setText((OUtils.formataParaMoeda(SessaoController.caixaCorrente.getSaldo())));
        iptValorRetirar.requestFocus();

        // <editor-fold defaultstate="collapsed" desc="Carrega e seleciona a conta de sangria">
        contas.addAll(SessaoController.defaultDao.contaCaixaDao.listarContasCaixa());
        iptConta.setItems(contas);
        // Typing filters the accounts by a case-insensitive substring match on each item's
        // toString.
        FxUtilTest.autoCompleteComboBoxPlus(iptConta, (typedText, itemToCompare) -> itemToCompare.toString().toLowerCase().contains(typedText.toLowerCase()));
        iptConta.setConverter(new StringConverter<Plano_contas>() {
            @Override
            public String toString(Plano_contas object) {
                if (object != null) {
                    return object.getDescricao();
                }
                return "";
            }

            @Override
            public Plano_contas fromString(String string) {
                // Maps typed text back to an account by exact description match; it yields null
                // when nothing matches, and any one of them when descriptions repeat.
                return iptConta.getItems().stream().filter(p -> p.getDescricao().equals(string)).findAny().orElse(null);
            }
        });
        Platform.runLater(() -> {
            // Pre-selects the configured withdrawal account once the combo has its items and
            // converter.
            iptConta.getSelectionModel().select(SessaoController.defaultDao.planosContaService.getByID(SessaoController.parametroEmpresaLogado.getId_plano_contas_sangria(), new Plano_contas()));
        });
        // Confirm stays disabled while either the amount or the observation text is empty.
        btnConfirmar.disableProperty().bind(Bindings.equal(iptValorRetirar.textProperty(), "").or(Bindings.equal(iptObservacao.textProperty(), "")));
        //</editor-fold>

        Platform.runLater(iptValorRetirar::requestFocus);

        // Closing type "0" hides the cash balance panel; the balance is still used to validate the
        // amount.
        if (SessaoController.parametroLogado.getTipoFechamento().equals("0")) {
            //REMOVER O SALDO EM DINHEIRO
            gridLeft.getChildren().remove(gridSaldo);
        }
        // Overwrites the text set earlier from caixaCorrente, so the field shows the conferral
        // controller's cash balance instead.
        iptSaldo.setText(OUtils.formatToMoney(caixaConferidoController.saldoDinheiro));
    }

    private void closeFrame() {
        Modulo.fecharJanela(iptConta.getScene());
    }

    /**
     * FECHA A JANELA
     *
     * @param event
     */
    @FXML
    private void fecharJanela(MouseEvent event) {
        this.closeFrame();
    }

    @FXML
    private void confirmarSangria(ActionEvent event) throws PrinterException, IOException, JRException {
        // Converts the Brazilian money format for the balance check, e.g. "1.234,56" loses its
        // dots to give "1234,56", then the comma becomes a point, giving 1234.56.
        final BigDecimal valor = new BigDecimal(iptValorRetirar.getText().replace(".", "").replace(",", "."));
        if (valor.doubleValue() > caixaConferidoController.saldoDinheiro.doubleValue()) {
            MetreMessage.dialogAlert("O Caixa não tem saldo de dinheiro suficiente para esta Sangria!\n"
                    + "\n SALDO DE DINHEIRO: " + OUtils.formatToMoney(caixaConferidoController.saldoDinheiro),
                    null, iptValorRetirar.getScene().getWindow());
        } else if (("".equals(iptObservacao.getText())) && iptValorRetirar.getText().isEmpty()) {
            Mensagem.mensagemAlerta("O Campo valor á retirar e observação são obrigatórios!");
        } else {//VERIFICA VALOR
            // The amount that is stored is parsed again through OUtils.formatarValores; zero or
            // negative values are rejected and the field is focused and selected for correction.
            final BigDecimal totalEntrada = OUtils.formatarValores(iptValorRetirar.getText());

            if (totalEntrada.doubleValue() <= 0) {
                Mensagem.mesagemAlerta("Informe um valor acima e zero!",
                        iptValorRetirar.getScene().getWindow());
                iptValorRetirar.requestFocus();
                iptValorRetirar.selectAll();
                return;
            }
            Caixa_item ci = new Caixa_item();
            ci.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
            // The account comes from the combo, read through FxUtilTest first and falling back to
            // the raw value if that throws; an empty combo falls back to the configured withdrawal
            // account.
            if (iptConta.getValue() != null) {
                try {
                    ci.setId_plano_contas(FxUtilTest.getComboBoxValue(iptConta).getId_plano_contas());
                } catch (Exception e) {
                    ci.setId_plano_contas(iptConta.getValue().getId_plano_contas());
                }
            } else {
                ci.setId_plano_contas(SessaoController.defaultDao.planosContaService.getByID(SessaoController.parametroEmpresaLogado.getId_plano_contas_sangria(), new Plano_contas()).getId_plano_contas());
            }

            // With retroactive cash sessions enabled, the entry is dated to the session date
            // instead of today; the hour is always the current time.
            if (SessaoController.parametroEmpresaLogado.getPdv_caixa_retroativo()) {
                ci.setData(SessaoController.caixaCorrente.getDt_caixa());
            } else {
                ci.setData(new Date());
            }
            // A missing session cost center only leaves the field unset, because any exception
            // here is swallowed.
            try {
                ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
            } catch (Exception e) {
                // centro de custo da sessão é opcional
            }
            ci.setHistorico("Sangria: " + iptObservacao.getText());
            ci.setValor(totalEntrada);
            // A withdrawal is recorded as a debit movement paid in cash, which uses the session's
            // cash payment form id.
            ci.setTipo_movimento("D");
            ci.setHora(new Date());
            ci.setForma_quitacao("Dinheiro");
            ci.setTipo("Sangria");
            ci.setId_forma_quitacao(SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao());
            // On the fiscal path the item is saved only after the printer is free and its
            // withdrawal command succeeds; otherwise nothing is saved, yet the window still closes
            // below.
            if (SessaoController.ecf != null) {
                if (FiscalUtil.validaECFLivre()) {
                    if (FiscalUtil.sangria(totalEntrada, iptObservacao.getText())) {
                        SessaoController.defaultDao.caixaItemService.insert(ci);
                        // Recomputes the session totals after the insert, so the conferral
                        // screen's balance can reflect the new debit.
                        SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
                    } else {
                        Mensagem.mensagemErro("Erro ao emitir a sangria!");
                    }
                }
            } else {
                // Without a fiscal printer the item is saved and the totals are recomputed before
                // printing, so a printing failure does not undo the entry.
                SessaoController.defaultDao.caixaItemService.insert(ci);
                SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
                Map parametros = new HashMap();
                parametros.put("responsavel", SessaoController.defaultDao.usuarioService.getByID(SessaoController.usuarioCorrente.getId_usuario(), new Usuario()).getUsuario());
                parametros.put("valor", OUtils.formataParaMoeda(ci.getValor()));
                parametros.put("observacao", iptObservacao.getText());
                parametros.put("empresa", SessaoController.empresaLogada.getNome_fantasia());
                try {
                    // Printer type "1" prints a direct withdrawal receipt; any other type fills
                    // the Jasper report from parametros.
                    if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                        ComprovantesFactory.comprovanteSangriaSuprimento(totalEntrada,
                                SessaoController.impressoraPadrao.getImpressora(), "SANGRIA", iptObservacao.getText());
                    } else {
                        RelatorioUtil.imprimir(parametros, new ArrayList<>(), Impressoes.IMPRESSAO_SANGRIA.getPath() + Impressoes.PREFIX.getPath());
                    }
                } catch (NullPointerException e) {
                    Mensagem.mesagemAlerta("Atenção a impressora padrão não está configurada!", iptObservacao.getScene().getWindow());
                }
            }
            // Reached on every path except the early return for non-positive amounts, including
            // when the fiscal printer was busy or refused the command.
            this.closeFrame();
            if (SessaoController.parametroLogado.getTipoFechamento().equals("1")) {
                caixaConferidoController.refresh();
            }
        }

    }
}
