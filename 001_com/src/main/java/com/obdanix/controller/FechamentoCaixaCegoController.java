/*
 * Records the amounts an operator types for each payment form of the logged company and closes the
 * session's current caixa with them. loadData builds one Fechamento_caixa per payment form into
 * formas. startComponents shows that list with a monetary TextField per row, and each edit writes
 * valor_informado and recomputes the total through calcularValores. Confirmar inserts every row,
 * marks the caixa as awaiting conference and merges it, then posts results, prints the closing and
 * an optional sales summary, and clears the session's current caixa. Session objects such as
 * caixaCorrente, usuarioCorrente, defaultDao and the printers come from static fields of
 * SessaoController.
 */
package com.obdanix.controller;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Fechamento_caixa;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.dao.ResultadoDao;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.ConferenciaFechamentoCaixaCego;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import static com.obdanix.controller.SessaoController.empresaLogada;
import static com.obdanix.controller.SessaoController.caixaCorrente;
import static com.obdanix.controller.SessaoController.defaultDao;
import static com.obdanix.controller.SessaoController.ecf;
import static com.obdanix.controller.SessaoController.impressoraPadrao;
import static com.obdanix.controller.SessaoController.parametroEmpresaLogado;
import static com.obdanix.controller.SessaoController.usuarioCorrente;
import static com.obdanix.paf.util.Mensagem.mesagemAlerta;
import static com.obdanix.paf.util.Mensagem.mesagemInfo;
import static com.obdanix.paf.util.Modulo.fecharJanela;
import static com.obdanix.paf.util.Modulo.novaJanelaAnchorUNDecorated;

public class FechamentoCaixaCegoController implements Initializable {

    /**
     * Rows of the table: startComponents hands this same list to tblValores, so rows added by
     * loadData appear without another setItems call.
     */
    public ObservableList<Fechamento_caixa> formas = FXCollections.observableArrayList();
    /**
     * Sum of valor_informado over all rows, reset to zero by loadData and rebuilt from scratch by
     * calcularValores on every edit.
     */
    public BigDecimal saldo;
    /**
     * Keys are compared by reference, so each row finds its own field no matter how
     * Fechamento_caixa defines equals or hashCode; entries are never removed.
     */
    private final Map<Fechamento_caixa, TextField> camposValor = new IdentityHashMap<>();
    @FXML
    private Button btnSair;
    @FXML
    private Button btnConfirmar;
    @FXML
    private Label lblResponsavelCaixa;
    @FXML
    private Label lblAbertura;
    @FXML
    private TableView<Fechamento_caixa> tblValores;
    @FXML
    private TableColumn<Fechamento_caixa, String> colForma;
    @FXML
    private TableColumn<Fechamento_caixa, TextField> colValor;
    @FXML
    private Label lblSaldo;
    @FXML
    private AnchorPane conteudo;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // loadData runs first so the rows exist; startComponents then wires the columns and fills
        // the labels from the session.
        loadData();
        startComponents();
    }

    public void startComponents() {
        // The table asks for a cell value when it needs one; the first request for a row builds its
        // TextField and later requests reuse it.
        colValor.setCellValueFactory(cellData -> {
            TextField existente = camposValor.get(cellData.getValue());
            if (existente != null) {
                return new SimpleObjectProperty(existente);
            }
            TextField cb = new TextField();
            camposValor.put(cellData.getValue(), cb);
            cb.setStyle("-fx-background-color: #FF5722");
            MaskFieldUtil.monetaryField(cb);
            // The zero that loadData put in valor_informado is replaced by the value parsed from
            // the new, still empty field; calcularValores later turns a null here into zero.
            cellData.getValue().setValor_informado(OUtils.moneyToBigDecimal(cb));
            // Each new field replaces the previous binding, so only the most recently built field
            // enables or disables Confirmar.
            // A reused field keeps the existing binding.
            btnConfirmar.disableProperty().bind(Bindings.isEmpty(cb.textProperty()));
            // Every text change reparses the field into valor_informado and recomputes the total,
            // so lblSaldo follows the typing; with 10,00 and 5,50 typed in two rows the label
            // shows 15,50.
            cb.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                cellData.getValue().setValor_informado(MaskFieldUtil.monetaryValueFromString(newValue));
                calcularValores();
            });
            return new SimpleObjectProperty(cb);
        });
        colForma.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getForma_quitacao()));
        // Shows the user name found by the current user's id; lblAbertura shows the date and time
        // of the current caixa.
        lblResponsavelCaixa.setText(defaultDao.usuarioService.CustomQueryString("select usuario from usuario where id_usuario = "
                + usuarioCorrente.getId_usuario()));
        lblAbertura.setText(OUtils.formataDataTime(caixaCorrente.getDt_caixa()));
        tblValores.setItems(formas);
    }

    public void loadData() {
        // saldo restarts at zero and formas is cleared, so calling loadData again rebuilds the
        // rows instead of appending duplicates.
        saldo = new BigDecimal(BigInteger.ZERO);
        formas.clear();
        // Only payment forms of the logged company with usado_ecf = 1 become rows, each tied to
        // the current caixa with calculated, informed and difference amounts at zero.
        defaultDao.formasQuitacaoService
                .customSelect("select * from forma_quitacao where id_empresa = " + empresaLogada.getId_empresa() + " and usado_ecf = 1",
                        new Forma_quitacao()).forEach(fq -> {
            Fechamento_caixa fc = new Fechamento_caixa();
            fc.setForma_quitacao(fq.getDescricao());
            fc.setId_forma_quitacao(fq.getId_forma_quitacao());
            fc.setId_caixa(caixaCorrente.getId_caixa());
            fc.setValor_calculado(BigDecimal.ZERO);
            fc.setValor_informado(BigDecimal.ZERO);
            fc.setDiferenca(BigDecimal.ZERO);
            formas.add(fc);
        });
    }

    /**
     * A null informed amount is replaced by zero on the row itself, not just in the sum, so later
     * reads of valor_informado, such as the doubleValue check when printing, see a number.
     */
    public void calcularValores() {
        saldo = new BigDecimal(BigInteger.ZERO);
        for (Fechamento_caixa forma : tblValores.getItems()) {
            if (forma.getValor_informado() == null) {
                forma.setValor_informado(BigDecimal.ZERO);
            }
            saldo = saldo.add(forma.getValor_informado());
        }
        lblSaldo.setText(OUtils.formataParaMoeda(saldo));
    }

    @FXML
    private void sair(ActionEvent event) throws IOException {
        // Closes the window without saving anything.
        fecharJanela(btnConfirmar.getScene().getWindow());
    }

    @FXML
    private void Confirmar(ActionEvent event) {
        LogUtils.info("Clicou para fechar o caixa cego em "
                + OUtils.formataData(new Date(),
                        "dd/MM/yyyy HH:mm:ss"));
        // The binding made in startComponents must be removed first, because JavaFX throws when a
        // bound property is set directly.
        btnConfirmar.disableProperty().unbind();
        btnConfirmar.setDisable(true);
        try {
            caixaCorrente.getDt_caixa();
            // Local references keep the caixa and user for the results and printing calls, which
            // run after the session fields are cleared.
            Caixa caixaFechado = caixaCorrente;
            Usuario usuarioCaixa = usuarioCorrente;
            // The set keeps rows that are equal under Fechamento_caixa's equals only once, and its
            // iteration order need not match the table order.
            Set<Fechamento_caixa> fechamentos = new HashSet<>();
            fechamentos.addAll(tblValores.getItems());
            for (Fechamento_caixa fc : fechamentos) {
                // A row that is not saved stops the closing with the error below.
                try {
                    fc.setId_caixa(caixaCorrente.getId_caixa());
                    if (defaultDao.fechamentoCaixaService.insert(fc) == null) {
                        // A null from insert counts as a failure; the exception is logged here and
                        // again by the outer catch, which shows the alert.
                        throw new IllegalStateException("Fechamento de caixa não gravado: " + fc.getForma_quitacao());
                    }
                } catch (Exception e) {
                    LogUtils.error(e);
                    throw e;
                }
            }
            // The caixa is merged with its new status only after every fechamento row is written,
            // so a failed closing leaves it open.
            caixaCorrente.setSituacao("Aguardando Conferência");
            caixaCorrente.setDt_fechamento(new Date());
            defaultDao.caixaService.merge(caixaCorrente);
            // The backup window opens only after the caixa has been merged with its new status and
            // closing date.
            novaJanelaAnchorUNDecorated(getClass().getResource("/fxml/BackupFXML.fxml"), btnConfirmar.getScene().getWindow(), null, false);
            ResultadoDao.lancarResultadoByCaixa(caixaFechado);
            mesagemInfo("Caixa encerrado com sucesso!", tblValores.getScene().getWindow());
            imprimeFechamentoCego(caixaFechado, usuarioCaixa);
            imprimeResumoDeVedas(caixaFechado);
            // The user's link to the caixa is cleared and merged, and the session's caixaCorrente
            // is set to null, so no open caixa remains in the session.
            usuarioCorrente.setCaixa_corrente(null);
            defaultDao.usuarioService.merge(usuarioCorrente);
            usuarioCorrente.setCaixa_corrente(null);
            caixaCorrente = null;
            fecharJanela(tblValores.getScene());
        } catch (Exception e) {
            LogUtils.error(e);
            mesagemAlerta("Erro ao finalizar o caixa verifique o Log!", tblValores.getScene().getWindow());
        }
        // These steps run on both the success and the failure path, so the button is re-enabled
        // and the home screen is shown either way.
        btnConfirmar.setDisable(false);
        LogUtils.info("Encerro o fechamento do caixa cego em "
                + OUtils.formataData(new Date(),
                        "dd/MM/yyyy HH:mm:ss"));
        Modulo.toHome2();
    }

    /**
     * With an ECF present, printing goes through the fiscal device and only when validaECFLivre
     * reports it free; otherwise a list is built from the table and sent to the default printer.
     * Exceptions are caught here, so a printing failure never undoes the closing.
     */
    private void imprimeFechamentoCego(Caixa caixaFechado, Usuario usuarioLogado) {
        try {
            if (ecf != null) {
                if (FiscalUtil.validaECFLivre()) {
                    try {
                        FiscalUtil.imprimeRGfechamentoCaixaCego(caixaFechado,
                                usuarioLogado);
                    } catch (Exception e) {
                        Mensagem.mensagemErro("Erro ao imprimir o fechamento de caixa!");
                        LogUtils.info("Erro ao imprimir o fechamento de caixa!");
                        LogUtils.error(e);
                    }
                }
            } else {
                List<ConferenciaFechamentoCaixaCego> listFechamento = new ArrayList<>();
                tblValores.getItems().forEach(item -> {
                    // Rows whose informed amount is zero are left out; rows of 0,00 and 20,00
                    // print only the 20,00 line.
                    if (item.getValor_informado().doubleValue() > 0.00d) {
                        listFechamento.add(new ConferenciaFechamentoCaixaCego(item.getForma_quitacao(), item.getValor_informado()));
                    }
                });
                try {
                    Map map = new HashMap<>();
                    map.put("terminal", "CAIXA " + caixaFechado.getTerminal());
                    map.put("operador", usuarioCorrente.getNome());
                    map.put("abertura", OUtils.formataData(caixaFechado.getDt_caixa()) + " " + caixaFechado.getHora_abertura());
                    map.put("fechamento", new Date());
                    // Printer type "0" prints through the Jasper report; any other type prints the
                    // plain-text layout of imprimirCaixaTexto.
                    if (impressoraPadrao.getTipo().equals("0")) {
                        RelatorioUtil.imprimir(map, listFechamento, "FECHAMENTO_CAIXA_CEGO.jasper");
                    } else {
                        imprimirCaixaTexto(caixaFechado, map, listFechamento);
                    }
                } catch (Exception e) {
                    // The same alert appears for any exception in this block, whatever its cause.
                    Mensagem.mesagemAlerta("Atenção a impressora padrão não está configurada!", btnConfirmar.getScene().getWindow());
                }
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    /**
     * Runs only when the company parameter asks for a daily summary. Tipo "C", in any letter case,
     * restricts the summary to the caixa's user and period; any other value passes null for both.
     * Both dates are the caixa date, so one day is covered, and the yes or no answer from the
     * dialog becomes the last argument of gerarResumoDeVendas.
     */
    private void imprimeResumoDeVedas(Caixa caixaFechado) {
        if (parametroEmpresaLogado.getImprime_resumo_diario()) {
            try {
                ResumoVendasDiarioController resumoVenda = new ResumoVendasDiarioController();
                Boolean porCaixa = parametroEmpresaLogado.getTipo_relatorio_resumo_de_vendas().equalsIgnoreCase("C");
                Boolean imprimir = MetreMessage.dialogConfirm("Deseja imprimir o Resumo de Vendas?",
                        "Se clicar em SIM o relatório será impresso direto sem Pre-Vizualizar!",
                        null, btnConfirmar.getScene().getWindow());
                resumoVenda.gerarResumoDeVendas(caixaFechado.getDt_caixa(),
                        caixaFechado.getDt_caixa(),
                        porCaixa ? caixaFechado.getId_usuario() : null,
                        porCaixa ? caixaFechado.getPeriodo() : null,
                        parametroEmpresaLogado.getImprime_produtos_mais_vendidos(),
                        parametroEmpresaLogado.getImprime_resumo_de_vendas(),
                        parametroEmpresaLogado.getImprime_vendas_por_atendente(),
                        parametroEmpresaLogado.getImprime_totalizador_formas(),
                        parametroEmpresaLogado.getImprime_vendas_por_grupo(),
                        parametroEmpresaLogado.getImprime_vendas_por_subgrupo(),
                        parametroEmpresaLogado.getImprime_detalhamento_vales(),
                        imprimir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the receipt as text: header, operator and turno, opening and closing times, then one
     * line per listed form and a total line, before sending it to the default printer.
     */
    private void imprimirCaixaTexto(Caixa caixaFechado, Map map, List<ConferenciaFechamentoCaixaCego> listFechamento) {
        StringBuilder sb = new StringBuilder();
        sb
                .append("==========================================").append("\n\n");
        sb.append(Util.completaComEspacos("FECHAMENTO DE CAIXA", 30, 'E')).append("\n");
        sb.append(Util.completaComEspacos("CAIXA " + caixaFechado.getTerminal(), 24, 'E')).append("\n\n");
        sb.append("==========================================").append("\n");
        String dtAbertura = OUtils.formataData(caixaFechado.getDt_caixa())
                + " " + caixaFechado.getHora_abertura();
        String dtFechamento = OUtils.formataDataTime(new Date());
        String operador = map.get("operador").toString().toUpperCase();
        // turno drops the first four characters of periodo; a periodo shorter than four characters
        // throws here, and imprimeFechamentoCego's inner catch shows the printer alert.
        String turno = Util.retiraAcentos(caixaFechado.getPeriodo().substring(4, caixaFechado.getPeriodo().length()));
        sb.append("Operador: ").append(operador)
                .append(Util.completaComEspacos("Turno: " + turno, 24, 'E')).append("\n");
        sb.append("Abertura: ").append(Util.completaComEspacos(dtAbertura, 32, 'E')).append("\n");
        sb.append("Fechamento: ").append(Util.completaComEspacos(dtFechamento, 30, 'E')).append("\n");
        sb.append("==========================================").append("\n");
        sb.append(Util.completaComEspacos("TOTALIZADORES DO CAIXA", 32, 'E')).append("\n");
        sb.append("==========================================").append("\n");
        sb.append(" FORMA                          INFORMADO").append("\n");
        sb.append("------------------------------------------").append("\n");
        for (ConferenciaFechamentoCaixaCego c : listFechamento) {
            // Each row passes 31 to completaComEspacos for the form name and 11 for the amount.
            sb.append(Util.completaComEspacos(Util.retiraAcentos(c.getForma()), 31, 'D'));
            sb.append(Util.completaComEspacos(OUtils.formataParaMoeda(c.getValorInformado()), 11, 'E'));
            sb.append("\n");
        }
        sb.append("==========================================").append("\n");
        sb.append(Util.completaComEspacos("TOTAIS", 31, 'D'));
        // The total sums only the listed rows, the ones above zero; amounts of 20,00 and 15,50
        // give 35,50.
        sb.append(Util.completaComEspacos(OUtils.formataParaMoeda(
                listFechamento.stream()
                        .map(m -> m.getValorInformado()).reduce(BigDecimal.ZERO, BigDecimal::add)), 11, 'E'));
        sb.append("\n");
        // The trailing newlines advance the paper before the cut that follows.
        RelatorioUtil.printDestination(sb.toString() + "\n\n\n\n\n\n\n\n\n", impressoraPadrao.getImpressora());
        RelatorioUtil.cortarPapel(impressoraPadrao.getImpressora());
    }
}
