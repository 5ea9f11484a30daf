/*
 * Records a transfer of money between the session's current cash register
 * (SessaoController.caixaCorrente) and either a bank account or the cash book held in livroCaixa.
 * confirmar writes a bank movement, adjusts the conta_corrente balance, writes the opposite cash
 * item to the current register and recalculates it. confirmarFluxo instead writes a mirrored pair
 * of cash items, one in the current register and one in livroCaixa, and recalculates both. In both
 * methods togleTipo chooses the direction. On success each method closes the window and calls
 * refresh on the static caixaConferidoController. Any exception only shows a generic alert.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXToggleButton;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Conta_corrente;
import com.obdanix.ECF.model.Movimento_bancario;
import com.obdanix.ECF.model.Plano_contas;
import com.obdanix.controller.external.TransferenciaFundosViews;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class TransferenciaFundosController implements Initializable {

    /**
     * Loaded once, when the controller is constructed: the Caixa whose id ultimoLivroCaixa
     * returns. It stays fixed for the life of this window and receives the cash-book side of
     * confirmarFluxo.
     */
    public Caixa livroCaixa = SessaoController.defaultDao.caixaService.getByID(SessaoController.defaultDao.caixaDao.ultimoLivroCaixa(), new Caixa());

    /**
     * Built in initialize and given a reference to this controller.
     */
    private TransferenciaFundosViews tfv;
    /**
     * Static and shared by all instances. Whoever opens this window must set it first, because
     * both confirm methods call refresh on it after their data is already saved.
     */
    public static CaixaConferidoController caixaConferidoController;

    @FXML
    public Button btnConfirmar;
    @FXML
    public ComboBox<Conta_corrente> cbBanco;
    @FXML
    public TextField iptValor;
    @FXML
    public TextArea iptObservacao;
    @FXML
    public CheckBox cbMovimentoBancario;
    @FXML
    public CheckBox cbFluxoCaixa;
    @FXML
    public JFXToggleButton togleTipo;
    @FXML
    public Button btnConfirmarFluxo;
    @FXML
    public Label lblContaBanco;
    @FXML
    public Label lblBanco;
    @FXML
    public Label lblConta;
    @FXML
    public Label lblResponsavel;
    @FXML
    public Label lblFluxo;
    @FXML
    public TextField txtFluxoCaixa;

    public void initialize(URL url, ResourceBundle rb) {
        tfv = new TransferenciaFundosViews(this);

    }

    @FXML
    private void confirmar(ActionEvent event) {

        try {
            // With the toggle off, money leaves the register for the bank: the bank movement is a
            // credit "C" and the cash item a debit "D" typed Sangria. With it on, the bank is
            // debited and the register credited as Suprimento.
            if (!togleTipo.isSelected()) {
                Movimento_bancario mb = new Movimento_bancario();
                // If no bank is chosen, getValue() is null. The resulting NullPointerException is
                // caught at the end and only the alert is shown, because nothing has been written
                // yet.
                mb.setId_conta_corrente(cbBanco.getValue().getId_conta_corrente());
                mb.setId_banco(cbBanco.getValue().getId_banco());
                mb.setHistorico("Transferência de Fundos: " + iptObservacao.getText());
                // The amount is parsed from the text field again at each use instead of being
                // stored once, so all writes depend on the field not changing during the call.
                mb.setValor(OUtils.moneyToBigDecimal(iptValor));
                mb.setTipo_movimento("C");
                mb.setDt_movimento(new Date());
                mb.setId_empresa(SessaoController.empresaLogada.getId_empresa());
                mb.setConciliado(false);
                // The cost center is optional here: any exception, such as no cost center in the
                // session, leaves it unset and the save goes on.
                try {
                    mb.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                } catch (Exception e) {
                }

                SessaoController.defaultDao.movimentoBancario.insertnoreturn(mb);

                // The BigDecimal's text is placed into the SQL, so balances change inside the
                // database. For example, a value of 150.00 adds 150.00 to both entradas and saldo.
                // The debit branch lowers only saldo.
                SessaoController.defaultDao.contaCorrenteService.CustomMerge("update conta_corrente set " +
                        "entradas = entradas+" + OUtils.moneyToBigDecimal(iptValor) + ", " +
                        "saldo = saldo +" + OUtils.moneyToBigDecimal(iptValor) + " where id_conta_corrente = " + mb.getId_conta_corrente());


                Caixa_item ci = new Caixa_item();
                ci.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
                // Both branches, Sangria and Suprimento alike, use the plano de contas from the
                // sangria parameter, fetched by id and then read back.
                ci.setId_plano_contas(SessaoController.defaultDao.planosContaService.getByID(SessaoController.parametroEmpresaLogado.getId_plano_contas_sangria(), new Plano_contas()).getId_plano_contas());
                ci.setData(new java.util.Date());
                ci.setHora(new java.util.Date());
                ci.setHistorico("Transferência de Fundos: " + iptObservacao.getText());
                ci.setValor(OUtils.moneyToBigDecimal(iptValor));
                ci.setTipo_movimento("D");
                ci.setForma_quitacao("Dinheiro");
                ci.setTipo("Sangria");
                try {
                    ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                } catch (Exception e) {
                }
                ci.setId_forma_quitacao(SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao());

                SessaoController.defaultDao.caixaItemService.insert(ci);
                // Recalculates the current register's totals. It has to run after the insert so
                // the new item is counted.
                SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixaCorrente();

                Mensagem.mesagemInfo("Lançamento efetuado com sucesso!", iptValor.getScene().getWindow());
                Modulo.fecharJanela(iptObservacao.getScene().getWindow());
                // Refresh runs after the window closes, so it updates the conference screen that
                // opened this one.
                caixaConferidoController.refresh();
            } else {

                Movimento_bancario mb = new Movimento_bancario();
                mb.setId_conta_corrente(cbBanco.getValue().getId_conta_corrente());
                mb.setId_banco(cbBanco.getValue().getId_banco());
                mb.setHistorico("Transferência de Fundos: " + iptObservacao.getText());
                mb.setValor(OUtils.moneyToBigDecimal(iptValor));
                mb.setTipo_movimento("D");
                mb.setDt_movimento(new Date());
                mb.setId_empresa(SessaoController.empresaLogada.getId_empresa());
                mb.setConciliado(false);
                try {
                    mb.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                } catch (Exception e) {
                }

                // This branch uses insert where the credit branch uses insertnoreturn.
                SessaoController.defaultDao.movimentoBancario.insert(mb);

                SessaoController.defaultDao.contaCorrenteService.CustomMerge("update conta_corrente set " +
                        "saldo = saldo -" + OUtils.moneyToBigDecimal(iptValor) + " where id_conta_corrente = " + mb.getId_conta_corrente());


                Caixa_item ci = new Caixa_item();
                ci.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
                ci.setId_plano_contas(SessaoController.defaultDao.planosContaService.getByID(SessaoController.parametroEmpresaLogado.getId_plano_contas_sangria(), new Plano_contas()).getId_plano_contas());
                ci.setData(new java.util.Date());
                ci.setHora(new java.util.Date());
                ci.setHistorico("Transferência de Fundos: " + iptObservacao.getText());
                ci.setValor(OUtils.moneyToBigDecimal(iptValor));
                ci.setTipo_movimento("C");
                ci.setForma_quitacao("Dinheiro");
                ci.setTipo("Suprimento");
                try {
                    ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                } catch (Exception e) {
                }
                ci.setId_forma_quitacao(SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao());

                SessaoController.defaultDao.caixaItemService.insert(ci);
                SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixaCorrente();

                Mensagem.mesagemInfo("Lançamento efetuado com sucesso!", iptValor.getScene().getWindow());
                Modulo.fecharJanela(iptObservacao.getScene().getWindow());
                caixaConferidoController.refresh();
            }
        } catch (Exception e) {
            Mensagem.mesagemAlerta("Erro ao efetuar o lançamento!", iptValor.getScene().getWindow());
        }
    }

    @FXML
    private void sair(ActionEvent event) {
        // Closes the window without saving anything.
        Modulo.fecharJanela(iptObservacao.getScene().getWindow());
    }

    @FXML
    private void confirmarFluxo(ActionEvent event) {
        try {
            // The amount is parsed once before any write, so if parsing throws, the catch shows
            // the alert and nothing is recorded.
            OUtils.moneyToBigDecimal(iptValor);
            // With the toggle off, the current register is debited as Sangria and livroCaixa
            // credited as Suprimento. With it on, the roles are swapped. Each pair of items
            // carries the same value, so the two books move by equal and opposite amounts.
            if (!togleTipo.isSelected()) {
                //Lançar no Caixa Corrente e Livro do Caixa
                Caixa_item ci = new Caixa_item();
                ci.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
                ci.setId_plano_contas(SessaoController.defaultDao.planosContaService.getByID(SessaoController.parametroEmpresaLogado.getId_plano_contas_sangria(), new Plano_contas()).getId_plano_contas());
                ci.setData(new java.util.Date());
                ci.setHora(new java.util.Date());
                ci.setHistorico("Transferência de Fundos: " + iptObservacao.getText());
                ci.setValor(OUtils.moneyToBigDecimal(iptValor));
                ci.setTipo_movimento("D");
                ci.setForma_quitacao("Dinheiro");
                ci.setTipo("Sangria");
                try {
                    ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                } catch (Exception e) {
                }
                ci.setId_forma_quitacao(SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao());

                SessaoController.defaultDao.caixaItemService.insert(ci);

                // The current register's totals are recalculated before the cash-book item is
                // written, so each book is processed right after its own insert.
                SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixaCorrente();


                Caixa_item ciLivro = new Caixa_item();
                ciLivro.setId_caixa(livroCaixa.getId_caixa());
                ciLivro.setId_plano_contas(SessaoController.defaultDao.planosContaService.getByID(SessaoController.parametroEmpresaLogado.getId_plano_contas_sangria(), new Plano_contas()).getId_plano_contas());
                ciLivro.setData(new java.util.Date());
                ciLivro.setHora(new java.util.Date());
                ciLivro.setHistorico("Transferência de Fundos: " + iptObservacao.getText());
                ciLivro.setValor(OUtils.moneyToBigDecimal(iptValor));
                ciLivro.setTipo_movimento("C");
                ciLivro.setForma_quitacao("Dinheiro");
                ciLivro.setTipo("Suprimento");
                try {
                    ciLivro.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                } catch (Exception e) {
                }
                ciLivro.setId_forma_quitacao(SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao());

                SessaoController.defaultDao.caixaItemService.insert(ciLivro);

                // Recalculates livroCaixa itself rather than the current register, since the item
                // just inserted belongs to the cash book.
                SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(livroCaixa);

                Mensagem.mesagemInfo("Lançamento efetuado com sucesso!", iptValor.getScene().getWindow());
                Modulo.fecharJanela(iptObservacao.getScene().getWindow());
                caixaConferidoController.refresh();
            } else {
                Caixa_item ci = new Caixa_item();
                ci.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
                ci.setId_plano_contas(SessaoController.defaultDao.planosContaService.getByID(SessaoController.parametroEmpresaLogado.getId_plano_contas_sangria(), new Plano_contas()).getId_plano_contas());
                ci.setData(new java.util.Date());
                ci.setHora(new java.util.Date());
                ci.setHistorico("Transferência de Fundos: " + iptObservacao.getText());
                ci.setValor(OUtils.moneyToBigDecimal(iptValor));
                ci.setTipo_movimento("C");
                ci.setForma_quitacao("Dinheiro");
                ci.setTipo("Suprimento");
                // Unlike the branch above, the cost center is read without a guard. If
                // SessaoController.centroCusto is null, this throws before the first insert, so
                // nothing is written and the alert is shown.
                ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                ci.setId_forma_quitacao(SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao());

                SessaoController.defaultDao.caixaItemService.insert(ci);
                SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixaCorrente();


                Caixa_item ciLivro = new Caixa_item();
                ciLivro.setId_caixa(livroCaixa.getId_caixa());
                ciLivro.setId_plano_contas(SessaoController.defaultDao.planosContaService.getByID(SessaoController.parametroEmpresaLogado.getId_plano_contas_sangria(), new Plano_contas()).getId_plano_contas());
                ciLivro.setData(new java.util.Date());
                ciLivro.setHora(new java.util.Date());
                ciLivro.setHistorico("Transferência de Fundos: " + iptObservacao.getText());
                ciLivro.setValor(OUtils.moneyToBigDecimal(iptValor));
                ciLivro.setTipo_movimento("D");
                ciLivro.setForma_quitacao("Dinheiro");
                ciLivro.setTipo("Sangria");
                ciLivro.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                ciLivro.setId_forma_quitacao(SessaoController.formaQuitacaoDinheiro.getId_forma_quitacao());

                SessaoController.defaultDao.caixaItemService.insert(ciLivro);
                // Both books are recalculated in this branch as well, each after its own insert,
                // before the success message and the refresh.
                SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(livroCaixa);


                Mensagem.mesagemInfo("Lançamento efetuado com sucesso!", iptValor.getScene().getWindow());
                Modulo.fecharJanela(iptObservacao.getScene().getWindow());
                caixaConferidoController.refresh();
            }
        } catch (Exception e) {
            Mensagem.mesagemAlerta("Erro ao efetuar o lançamento!", iptValor.getScene().getWindow());
        }
    }

}
