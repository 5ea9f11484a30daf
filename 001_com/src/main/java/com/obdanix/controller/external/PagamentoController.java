/*
 * Records a cash payment to a supplier from the till. The user picks a supplier or types a name,
 * enters an amount, what the payment refers to, an optional document number and an account plan.
 * confirmar checks the amount against the cash balance of the static caixaConferidoController. It
 * then stores a CaixaPagamentoAdiantamento as JSON inside a Caixa_item posted through
 * caixaDao.sangria. Without an ECF it prints a receipt; with one it issues a fiscal sangria. It
 * then refreshes the calling screen.
 */
package com.obdanix.controller.external;

import com.rallato.services.interfaces.Impressoes;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Fornecedor;
import com.obdanix.ECF.model.Plano_contas;
import com.obdanix.controller.CaixaConferidoController;
import com.obdanix.controller.SessaoController;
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
import com.obdanix.view.PagamentoView;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.util.StringConverter;

public class PagamentoController implements Initializable {

    @FXML
    public Button btnConfirmar;
    @FXML
    public ComboBox<Fornecedor> cbFornecedor;
    @FXML
    public TextField iptFornecedor;
    @FXML
    public ToggleButton btnFornecedor;
    @FXML
    public TextField iptValor;
    @FXML
    public Button btnValor;
    @FXML
    public ComboBox<Plano_contas> cbPlanoContas;
    @FXML
    public TextArea iptProdutos;
    @FXML
    public TextField iptDocto;
    /**
     * Must be set by the opener before confirmar runs; its saldoDinheiro is the spending limit,
     * and it is refreshed after a successful payment.
     */
    public static CaixaConferidoController caixaConferidoController;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Without the default plan the dialog still opens; confirmar then reads the same parameter
        // when no plan is selected.
        if (SessaoController.parametroEmpresaLogado.getId_plano_contas_pagamento() == null) {
            Mensagem.mensagemAlerta("A Conta de pagamentos não está parametrizado. \n "
                    + "Faça a parametrização em Empresa > Parametro > Contas Pagar > Plano de Contas Pagamentos Default");
        } else {
            cbPlanoContas.getSelectionModel()
                    .select(SessaoController.defaultDao.planosContaService.getByID(SessaoController.parametroEmpresaLogado.getId_plano_contas_pagamento(),
                            new Plano_contas()));
        }
        new PagamentoView(this);
        MaskFieldUtil.monetaryField(iptValor);
        // Disabled when no supplier is selected and no name is typed, or when the amount or the
        // reference text is empty. Either supplier source alone is enough.
        btnConfirmar.disableProperty().bind(Bindings.isNull(cbFornecedor.valueProperty()).and(Bindings.isEmpty(iptFornecedor.textProperty())).or(
                Bindings.isEmpty(iptValor.textProperty())).or(Bindings.isEmpty(iptProdutos.textProperty())));

        // Case-insensitive substring match on each item's toString.
        FxUtilTest.autoCompleteComboBoxPlus(cbPlanoContas, (typedText, itemToCompare) -> {
            return itemToCompare.toString().toLowerCase().contains(typedText.toLowerCase()); //filter by description
        });

        FxUtilTest.autoCompleteComboBoxPlus(cbFornecedor, (typedText, itemToCompare) -> {
            return itemToCompare.toString().toLowerCase().contains(typedText.toLowerCase()); //filter by description
        });
        converterPorNome(cbPlanoContas);
        converterPorNome(cbFornecedor);
    }

    /**
     * O ComboBox editável converte o texto do editor em valor ao perder o foco; sem conversor o
     * valor viraria o próprio texto. O texto volta a ser o item de mesmo nome.
     */
    private static <T> void converterPorNome(ComboBox<T> combo) {
        combo.setConverter(new StringConverter<T>() {
            @Override
            public String toString(T item) {
                return item == null ? "" : item.toString();
            }

            @Override
            public T fromString(String texto) {
                // Returns null when no item has exactly this text; when several match, any one of
                // them is returned.
                return combo.getItems().stream().filter(i -> i.toString().equals(texto)).findAny().orElse(null);
            }
        });
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(iptFornecedor.getScene());
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // Converts the masked Brazilian format to a decimal: "1.234,56" becomes "1234,56" and then
        // "1234.56".
        BigDecimal valor = new BigDecimal(iptValor.getText().replace(".", "").replace(",", "."));
        // Only an amount strictly above the balance is refused; an amount equal to the balance
        // passes.
        if (valor.doubleValue() > caixaConferidoController.saldoDinheiro.doubleValue()) {
            MetreMessage.dialogAlert("O Caixa não tem saldo de dinheiro suficiente para pagar esta conta!\n\n"
                    + " SALDO DE DINHEIRO: " + OUtils.formatToMoney(caixaConferidoController.saldoDinheiro), null, iptValor.getScene().getWindow());
            return;
        } else {
            try {
                // Uses the auto-complete's resolved item first, falls back to the raw combo value,
                // and falls back to the company parameter when nothing is selected.
                Integer plano = null;
                if (cbPlanoContas.getValue() != null) {
                    Plano_contas p = FxUtilTest.getComboBoxValue(cbPlanoContas);
                    if (p == null) {
                        p = cbPlanoContas.getValue();
                    }
                    plano = p.getId_plano_contas();
                } else {
                    plano = SessaoController.parametroEmpresaLogado.getId_plano_contas_pagamento();
                }
                CaixaPagamentoAdiantamento cpa = new CaixaPagamentoAdiantamento();
                cpa.setDtMovimento(new Date());
                cpa.setTipo("P");
                cpa.setIdPlanoContas(plano);
                // The typed name is recorded first; a selected supplier then overrides both the id
                // and the name.
                Fornecedor f = new Fornecedor();
                if (iptFornecedor.getText() != null) {
                    cpa.setNomeFornecedor(iptFornecedor.getText());
                }
                if (cbFornecedor.getValue() != null) {
                    f = FxUtilTest.getComboBoxValue(cbFornecedor);
                    if (f == null) {
                        f = cbFornecedor.getValue();
                    }
                    cpa.setIdFornecedor(f.getId_fornecedor());
                    cpa.setNomeFornecedor(f.getNome());
                }
                cpa.setValor(valor);
                cpa.setPorConta("Colaborador");
                cpa.setDocumento(iptDocto.getText());
                Caixa_item ci = new Caixa_item();
                ci.setHistorico("Pagamento do Fornecedor " + cpa.getNomeFornecedor() + " referente à " + iptProdutos.getText());
                ci.setValor(cpa.getValor());
                if (SessaoController.centroCusto != null) {
                    ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                }
                // With retroactive tills enabled, the entry takes the till's own date, while the
                // time is always the current one.
                if (SessaoController.parametroEmpresaLogado.getPdv_caixa_retroativo()) {
                    ci.setData(SessaoController.caixaCorrente.getDt_caixa());
                } else {
                    ci.setData(new Date());
                }
                ci.setHora(new Date());
                ci.setRecebimento_encerramento_conta(Boolean.FALSE);
                ci.setRecebimento_json_processado("N");
                ci.setId_plano_contas(plano);
                ci.setId_forma_quitacao(SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao());
                ci.setForma_quitacao(SessaoController.formaQuitacaoDinheiro.getDescricao());
                // The full payment record travels as JSON inside the cash item.
                ci.setRecebimento_json(OUtils.gson.toJson(cpa));
                ci.setTipo("Pagamento");
                SessaoController.defaultDao.caixaDao.sangria(cpa.getValor(), SessaoController.caixaCorrente, ci);

                // Without an ECF a receipt is printed; otherwise the fiscal sangria registers the
                // withdrawal instead.
                if (SessaoController.ecf == null) {
                    Map map = new HashMap();
                    if (cbFornecedor.getValue() == null) {
                        map.put("fornecedor", iptFornecedor.getText());
                    } else {
                        map.put("fornecedor", f.getNome());
                    }
                    map.put("valor", OUtils.moneyToBigDecimal(iptValor));
                    map.put("docto", iptDocto.getText());
                    map.put("referente", iptProdutos.getText());
                    map.put("empresa", SessaoController.empresaLogada.getNome_fantasia());
                    try {
                        // Type "1" prints a plain-text receipt on the default printer; any other
                        // type uses the receipt report template.
                        if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                            StringBuilder conteudo = new StringBuilder();
                            conteudo.append("RECIDO DE PAGAMENTOS\n");
                            conteudo.append("Fornecedor: ").append(map.get("fornecedor")).append("\n");
                            conteudo.append("Valor: ").append(map.get("valor")).append("\n");
                            conteudo.append("Data: ").append(OUtils.formataDataTime(new Date())).append("\n");
                            conteudo.append("Num. Docto: ").append(iptDocto.getText().isEmpty() ? "S/Docto Informado" : iptDocto.getText()).append("\n");
                            conteudo.append("Referente a: ").append(iptProdutos.getText()).append("\n\n\n");
                            conteudo.append("__________________________________").append("\n");
                            conteudo.append("RESPONSAVEL PELO PAGTO").append("\n\n\n");
                            conteudo.append("__________________________________").append("\n");
                            conteudo.append("RESPONSAVEL PELO RCTO").append("\n");
                            ComprovantesFactory.comprovanteCustom(conteudo.toString(), SessaoController.impressoraPadrao.getImpressora());
                        } else {
                            RelatorioUtil.imprimir(map, new ArrayList(), Impressoes.IMPRESSAO_RECIBO_PAGAMENTO_FORNECEDOR.getPath() + Impressoes.PREFIX.getPath());
                        }
                    } catch (NullPointerException e) {
                        Mensagem.mesagemAlerta("Atenção a impressora padrão não está configurada!", iptDocto.getScene().getWindow());
                    }

                } else {
                    FiscalUtil.sangria(valor, "Pagamento do Fornecedor: " + cpa.getNomeFornecedor());
                }
                caixaConferidoController.refresh();
            } catch (Exception e) {
                LogUtils.error(e);
                Mensagem.mesagemAlerta("Erro ao tentar emitir o pagamento. Verifique o log!", iptDocto.getScene().getWindow());
            }
        }
        // Reached after success or error; only the insufficient-balance path returns early and
        // keeps the dialog open.
        Modulo.fecharJanela(iptDocto.getScene());

    }

    @FXML
    private void changeSituacao(ActionEvent event) {

        if (btnFornecedor.isSelected()) {
            btnFornecedor.getStyleClass().add("btn-primary-j");
            btnFornecedor.setText("Digite o Fornecedor");
            iptFornecedor.setVisible(true);
            cbFornecedor.setVisible(false);
            // Clearing the combo makes confirmar use the typed name instead of a previously chosen
            // supplier.
            cbFornecedor.setValue(null);

        } else {
            btnFornecedor.getStyleClass().remove("btn-primary-j");
            btnFornecedor.setText("Não Encontrou o Fornecedor?");
            iptFornecedor.setVisible(false);
            cbFornecedor.setVisible(true);

        }
    }

    @FXML
    private void abreInformativoValor(ActionEvent event) {
        try {
            iptValor.setText(Mensagem.mensagemInformacaoMoney("Informe o valor!", iptDocto.getScene()).toString());

        } catch (Exception e) {
            LogUtils.error(e);
            // An empty field disables the confirm button through the binding in initialize.
            iptValor.setText("");
        }

    }
}
