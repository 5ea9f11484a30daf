/*
 * Runs the dialog that pays an employee a cash advance out of the open cash session. On load it
 * preselects the advance account from the company parameters, sets up filterable employee and
 * account combos and keeps the confirm button disabled until the form is filled. Confirming parses
 * the amount and refuses it if it exceeds the cash balance held by
 * PagamentoController.caixaConferidoController. Otherwise it records a withdrawal with a
 * Caixa_item whose JSON carries the advance details, then either prints a voucher or has the
 * fiscal printer register the withdrawal. It refreshes that balance view and closes the window.
 */
package com.obdanix.controller;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Colaborador;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Plano_contas;
import com.obdanix.controller.external.PagamentoController;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.FxUtilTest;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.CaixaPagamentoAdiantamento;
import com.obdanix.view.AdiatamentoFuncionarioView;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

public class AdiantamentoFuncionarioController implements Initializable {

    @FXML
    public Button btnConfirmar;
    @FXML
    public ComboBox<Colaborador> cbFuncionario;
    @FXML
    public TextField iptValor;
    @FXML
    public ComboBox<Plano_contas> cbPlano;
    @FXML
    public TextArea iptObservacao;
    @FXML
    public TextField iptData;
    /**
     * Built in initialize with this controller, and asked to reload the combo data when the
     * refresh action fires.
     */
    AdiatamentoFuncionarioView adiantamentoView;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
       // Without a configured advance account the user is only warned and the account combo stays
       // empty, so the confirm binding below keeps the button disabled until an account is chosen
       // by hand.
       if (SessaoController.parametroEmpresaLogado.getId_plano_contas_adiantamento_colaborador()==null) {
            Mensagem.mensagemAlerta("A Conta de adiantamentos não está parametrizado. "
                    + "\n Faça a parametrização em Empresa > Parametro > Caixa > Adiantamentos de Colaboradores");
        } else {
            cbPlano.getSelectionModel().select(
                    SessaoController.defaultDao.planosContaService
                            .getByID(SessaoController.parametroEmpresaLogado.getId_plano_contas_adiantamento_colaborador(),
                                    new Plano_contas()));
        }
        
        // Created before the converters and the delayed reselection below, so its work on the
        // combos runs before them.
        adiantamentoView = new AdiatamentoFuncionarioView(AdiantamentoFuncionarioController.this);
        
        // Recomputes on every change: the button is disabled while employee or account is
        // unselected, the date text is null, or the observation or value text is empty.
        btnConfirmar.disableProperty()
                .bind(Bindings.isNull(cbFuncionario.valueProperty())
                .or(Bindings.isNull(cbPlano.valueProperty()))
                .or(Bindings.isNull(iptData.textProperty()))
                .or(Bindings.isEmpty(iptObservacao.textProperty()))
                        .or(Bindings.isEmpty(iptValor.textProperty())));
        autoCompleteColaboradores();
        autoCompletePlanoContas();
        
        // Queued to run after the current UI work finishes, so this selection of the parameter
        // account is applied after initialize returns and replaces any selection made in the
        // meantime.
        Platform.runLater(() -> {
            cbPlano.getSelectionModel().select(
                    SessaoController.defaultDao.planosContaService
                            .getByID(SessaoController.parametroEmpresaLogado.getId_plano_contas_adiantamento_colaborador(),
                                    new Plano_contas()));
        });

        MaskFieldUtil.monetaryField(iptValor);
        
    }
    
    private void autoCompleteColaboradores() {

            // Filters the list by a case-insensitive substring match against each item's toString,
            // not against the converter text set below.
            FxUtilTest.autoCompleteComboBoxPlus(
                            cbFuncionario,
                            (typedText, itemToCompare) -> itemToCompare.toString().toLowerCase().contains(typedText.toLowerCase())
                    );
            cbFuncionario.setConverter(new StringConverter<Colaborador>() {
                @Override
                public String toString(Colaborador object) {
                    if ((object) != null) {
                        return object.getNome();
                    } else {
                        return "";
                    }

                }

                @Override
                public Colaborador fromString(String string) {
                    // Maps typed text back to the first employee whose name matches exactly, or
                    // null when none does, which leaves the combo without a value.
                    return cbFuncionario.getItems().stream()
                            .filter(p -> p.getNome().equals(string)).findAny().orElse(null);
                }

            });

        }
    
    private void autoCompletePlanoContas() {

            FxUtilTest.autoCompleteComboBoxPlus(
                            cbPlano,
                            (typedText, itemToCompare) -> itemToCompare.toString().toLowerCase().contains(typedText.toLowerCase())
                    );
            cbPlano.setConverter(new StringConverter<Plano_contas>() {
                @Override
                public String toString(Plano_contas object) {
                    if ((object) != null) {
                        return object.getDescricao();
                    } else {
                        return "";
                    }

                }

                @Override
                public Plano_contas fromString(String string) {
                    // Same lookup as for employees, keyed on the account description; no match
                    // yields null.
                    return cbPlano.getItems().stream()
                            .filter(p -> p.getDescricao().equals(string)).findAny().orElse(null);
                }

            });

        }
    
    @FXML
    private void sair(ActionEvent event) {

        Modulo.fecharJanela(iptData.getScene());
    }

    @FXML
    private void confirmar(ActionEvent event) {
        try {
            
            // Converts the Brazilian money mask to a decimal: "1.234,56" loses its dots to
            // "1234,56", then the comma becomes a point, giving 1234.56; unparseable text throws
            // and falls to the catch below.
            BigDecimal valor = new BigDecimal(iptValor.getText().replace(".", "").replace(",", "."));
            
            // Compared as doubles against the session's cash balance; returning here skips the
            // close at the end, so the dialog stays open for a smaller amount.
            if (valor.doubleValue() > PagamentoController.caixaConferidoController.saldoDinheiro.doubleValue()) {
                MetreMessage.dialogAlert("O Caixa não tem saldo de dinheiro suficiente para fazer este vale!"
                        + "\n\n SALDO DE DINHEIRO: "+OUtils.formatToMoney(PagamentoController.caixaConferidoController.saldoDinheiro), null, iptValor.getScene().getWindow());
                return;
            }

            
            // Serialized to JSON on the cash item further down, so its fields travel with the
            // withdrawal record.
            CaixaPagamentoAdiantamento cpa = new CaixaPagamentoAdiantamento();

            cpa.setDtMovimento(new Date());
            cpa.setIdColaborador(cbFuncionario.getValue().getId_colaborador());
            cpa.setValor(valor);
            cpa.setNomeColaborador(cbFuncionario.getValue().getNome());
            cpa.setPorConta("Colaborador");
            // The observation is appended after " / " only when present; with an empty observation
            // the text ends at the employee's name.
            cpa.setHistorico("Adiantamento p/ o colaborador " + cbFuncionario.getValue().getNome() + (iptObservacao.getText().isEmpty() ? "" : " / " + iptObservacao.getText()));
            cpa.setTipo("A");

            Caixa_item ci = new Caixa_item();
            ci.setHistorico(cpa.getHistorico());
            ci.setValor(cpa.getValor());
            // With retroactive cash enabled the item is dated to the open session's date instead
            // of today; the hour is always the current time.
            if (SessaoController.parametroEmpresaLogado.getPdv_caixa_retroativo()) {
                ci.setData(SessaoController.caixaCorrente.getDt_caixa());
            } else {
                ci.setData(new Date());
            }
            // Cost centre is optional: if none is in the session the exception is swallowed and
            // the item keeps no cost centre.
            try {
                ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
            } catch (Exception e) {
            }

            ci.setHora(new Date());
            ci.setRecebimento_encerramento_conta(Boolean.FALSE);
            ci.setRecebimento_json_processado("N");
            ci.setTipo_movimento("D");

            // The combo choice wins, read through FxUtilTest first and directly from the combo if
            // that throws; with no selection the withdrawal account from the parameters is used
            // instead.
            Integer plano = SessaoController.parametroEmpresaLogado.getId_plano_contas_adiantamento_colaborador();
            if (cbPlano.getValue() != null) {
                try {
                    plano = FxUtilTest.getComboBoxValue(cbPlano).getId_plano_contas();
                } catch (Exception e) {
                    plano = cbPlano.getValue().getId_plano_contas();
                }
            } else {
                plano = SessaoController.defaultDao.planosContaService.getByID(SessaoController.parametroEmpresaLogado.getId_plano_contas_sangria(), new Plano_contas()).getId_plano_contas();
            }
            
            ci.setId_plano_contas(plano);
            
            
            // The advance is always booked as cash, matching the cash-balance check above.
            Forma_quitacao forma = SessaoController.formaQuitacaoDinheiro;
            
            
            
            ci.setId_forma_quitacao(forma.getId_forma_quitacao());
            ci.setForma_quitacao(forma.getDescricao());

            ci.setRecebimento_json(OUtils.gson.toJson(cpa));
            ci.setTipo("Adiantamento");

            // Persists the withdrawal against the current session before anything is printed, so a
            // print failure does not undo it.
            SessaoController.defaultDao.caixaDao.sangria(cpa.getValor(), SessaoController.caixaCorrente, ci);

            // With no fiscal printer in the session a non-fiscal voucher is printed; otherwise the
            // fiscal printer registers the withdrawal itself.
            if (SessaoController.ecf == null) {
                Map map = new HashMap();
                map.put("nome", cbFuncionario.getValue().getNome());
                map.put("cpf", cbFuncionario.getValue().getCpf());
                map.put("valor", OUtils.formataParaMoeda(ci.getValor()));

                try {
                    // Printer type "1" gets a plain-text voucher with a signature line sent to the
                    // named printer; any other type fills the report template with the map as
                    // parameters and an empty data list.
                    if (SessaoController.impressoraPadrao.getTipo().equals("1")) {

                        StringBuilder c = new StringBuilder();
                        c.append("VALE\n");
                        c.append("Nome: ").append(map.get("nome")).append("\n");
                        c.append("CPF: ").append(map.get("cpf")).append("\n");
                        c.append("Data: ").append(OUtils.formataDataTime(new Date())).append("\n");
                        c.append("Valor: ").append(OUtils.formataParaMoeda(ci.getValor())).append("\n\n\n");
                        c.append("__________________________________\n").append(map.get("nome"));

                        ComprovantesFactory.comprovanteCustom(c.toString(), SessaoController.impressoraPadrao.getImpressora());

                    } else {
                        RelatorioUtil.imprimir(map, new ArrayList(), "COMPROVANTE_VALE.jasper");
                    }
                } catch (NullPointerException e) {
                    Mensagem.mesagemAlerta("Atenção a impressora padrão não está configurada!", iptObservacao.getScene().getWindow());
                }
            } else {
                FiscalUtil.sangria(valor, "Adiantamento para o funcionário: " + cbFuncionario.getSelectionModel().getSelectedItem().getNome());
            }
            
            // Reloads the balance view so its cash figure includes this withdrawal before the next
            // advance is checked.
            PagamentoController.caixaConferidoController.refresh();

        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mesagemAlerta("Erro ao tentar emitir o adiantamento. Verifique o log!", iptData.getScene().getWindow());

        }
        Modulo.fecharJanela(iptData.getScene());
    }

    @FXML
    private void atualizarCombo(ActionEvent event) {
        // Lets the user reload the combo lists, for example after registering an employee through
        // the action below.
        adiantamentoView.loadDatas();
    }

    @FXML
    private void adicionarColaborador(ActionEvent event) {
        // Opens the employee registration form as a new decorated window owned by this dialog's
        // window.
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/CadastroColaboradorFXML.fxml"),iptData.getScene().getWindow());
    }
    
}
