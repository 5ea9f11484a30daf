/*
 * Records payments for the customer accounts selected on the receivables screen and spreads them
 * over those accounts. initialize copies the selected accounts and passes itself to
 * FormasRecebimentoView. adicionar reads totalReceber and totalRecebido, so both must already be
 * set. Each add checks the payment against the remaining balance, keeps card or cheque data in
 * complementos, and adds a row. confirmar walks the rows in order and splits them over the
 * accounts by due date, calling lancar for each slice. Afterwards it recalculates the cashier
 * totals, closes the window and refreshes the receivables and cashier screens.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Cheque;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Historico_cheque;
import com.obdanix.ECF.model.Movimento_cartao;
import com.obdanix.ECF.model.Recebimento;
import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.ContasReceber;
import com.obdanix.pojo.FormaRecebimento;
import com.obdanix.view.FormasRecebimentoView;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.sql2o.Connection;

/**
 * Formas de recebimento das contas de cliente marcadas em RecebimentoClienteController: os
 * pagamentos (forma e valor, com cartão ou cheque quando for o caso) são lançados no caixa e
 * abatidos das contas pela ordem de vencimento. FormasRecebimentoView monta a tela.
 */
public class FormasRecebimentoController implements Initializable {

    /**
     * Holds only the accounts selected when the window opened; later changes on the receivables
     * screen do not reach this list.
     */
    public ObservableList<ContasReceber> contas;
    /**
     * Neither total is assigned in this class, yet adicionar reads both, so they must be
     * initialised before the first add.
     */
    public BigDecimal totalReceber;
    public BigDecimal totalRecebido;

    @FXML
    public ComboBox<Forma_quitacao> cbFormaRecebimento;
    @FXML
    public VBox vboxFormas;
    @FXML
    public HBox hBoxCartao;
    @FXML
    public ComboBox<Administradora_tipo> cbAdministradoraTipo;
    @FXML
    public ComboBox<Bandeira> cbBandeira;
    @FXML
    public VBox vBoxCredito;
    @FXML
    public VBox vBoxContaBancaria;
    @FXML
    public VBox vBoxCheque;
    @FXML
    public TextField iptTitular;
    @FXML
    public TextField iptTelefone;
    @FXML
    public TextField iptCNPJ;
    @FXML
    public TextField iptBanco;
    @FXML
    public TextField iptAgencia;
    @FXML
    public TextField iptNumConta;
    @FXML
    public TextField iptNumCheque;
    @FXML
    public HBox hBoxValor;
    @FXML
    public TextField iptValorRecebido;
    @FXML
    public TextField iptTotalReceber;
    @FXML
    public TableView<FormaRecebimento> tblRecebimentos;
    @FXML
    public TableColumn<FormaRecebimento, String> colFormaRecebimento;
    @FXML
    public TableColumn<FormaRecebimento, BigDecimal> colValorRecebido;
    @FXML
    public TableColumn<FormaRecebimento, Button> colExcluirRecebimento;

    private FormasRecebimentoView view;
    /**
     * Dados de cartão ou de cheque de cada pagamento da tabela.
     */
    private final Map<FormaRecebimento, Object[]> complementos = new IdentityHashMap<>();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        AppControllerController.formasRecebimentoController = this;
        // Filtered by Boolean.TRUE, so an account whose selecionado is null is left out.
        contas = FXCollections.observableArrayList(AppControllerController.recebimentoClienteController.contas.stream()
                .filter(c -> Boolean.TRUE.equals(c.getSelecionado())).collect(Collectors.toList()));
        view = new FormasRecebimentoView(this);
    }

    @FXML
    private void adicionar(ActionEvent event) {
        Forma_quitacao fq = cbFormaRecebimento.getValue();
        BigDecimal valor = OUtils.moneyToBigDecimal(iptValorRecebido);
        // The remaining balance caps each payment; with 100.00 to receive and 60.00 already added,
        // at most 40.00 is accepted.
        BigDecimal restante = totalReceber.subtract(totalRecebido);
        // A zero, negative or unreadable value is refused the same way as a missing form.
        if (fq == null || valor == null || valor.signum() <= 0 || valor.compareTo(restante) > 0) {
            MetreMessage.dialogAlert("Informe a forma e um valor até " + OUtils.formataParaMoeda(restante) + "!", null, iptValorRecebido.getScene().getWindow());
            return;
        }
        Object[] complemento = null;
        // CC needs both administrator and brand; they are stored at index 0 and 1, and lancar
        // reads them back in that order.
        if ("CC".equals(fq.getForma())) {
            if (cbAdministradoraTipo.getValue() == null || cbBandeira.getValue() == null) {
                MetreMessage.dialogAlert("Informe a administradora e a bandeira do cartão!", null, iptValorRecebido.getScene().getWindow());
                return;
            }
            complemento = new Object[]{cbAdministradoraTipo.getValue(), cbBandeira.getValue()};
        } else if ("CH".equals(fq.getForma())) {
            if (iptTitular.getText().isEmpty() || iptBanco.getText().isEmpty() || iptNumCheque.getText().isEmpty()) {
                MetreMessage.dialogAlert("Informe o titular, o banco e o número do cheque!", null, iptValorRecebido.getScene().getWindow());
                return;
            }
            // The cheque is built once with the full value; lancar sets its value and account on
            // this same object before each insert.
            Cheque cheque = new Cheque();
            cheque.setNome_cliente(iptTitular.getText());
            cheque.setTelefone(iptTelefone.getText());
            cheque.setCgccpf(iptCNPJ.getText());
            cheque.setBanco(iptBanco.getText());
            cheque.setAgencia(iptAgencia.getText());
            cheque.setConta(iptNumConta.getText());
            cheque.setNumero_cheque(iptNumCheque.getText());
            cheque.setValor(valor);
            cheque.setDt_recebimento(new Date());
            cheque.setDt_previsao(new Date());
            cheque.setId_cliente(AppControllerController.recebimentoClienteController.cliente.getId_cliente());
            cheque.setId_empresa(SessaoController.empresaLogada.getId_empresa());
            complemento = new Object[]{cheque};
        }
        FormaRecebimento fr = new FormaRecebimento();
        fr.setId_forma_quitacao(fq.getId_forma_quitacao());
        fr.setDescricao(fq.getDescricao());
        fr.setValor(valor);
        // The map entry is put before the row is added, so every table row has one, null for plain
        // forms.
        complementos.put(fr, complemento);
        tblRecebimentos.getItems().add(fr);
        totalRecebido = totalRecebido.add(valor);
        view.atualizaTotal();
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // With no payments nothing is written and the window stays open.
        if (tblRecebimentos.getItems().isEmpty()) {
            return;
        }
        // pagamentos abatidos das contas pela ordem de vencimento
        List<ContasReceber> ordenadas = contas.stream().sorted(Comparator.comparing(ContasReceber::getDt_vencimento)).collect(Collectors.toList());
        // saldoConta is what remains open on the current account; it starts at the full valor of
        // the earliest due account.
        int indiceConta = 0;
        BigDecimal saldoConta = ordenadas.get(0).getValor();
        for (FormaRecebimento fr : tblRecebimentos.getItems()) {
            BigDecimal aLancar = fr.getValor();
            // Each payment is cut into slices. For example, accounts of 30 and 50 and a payment of
            // 70 give 30 to the first and 40 to the second, leaving saldoConta at 10 for the next
            // payment.
            while (aLancar.signum() > 0 && indiceConta < ordenadas.size()) {
                BigDecimal parte = aLancar.min(saldoConta);
                lancar(fr, ordenadas.get(indiceConta), parte);
                aLancar = aLancar.subtract(parte);
                saldoConta = saldoConta.subtract(parte);
                if (saldoConta.signum() == 0) {
                    indiceConta++;
                    // Loads the next balance only when there is a next account, so settling the
                    // last one never reads past the list.
                    if (indiceConta < ordenadas.size()) {
                        saldoConta = ordenadas.get(indiceConta).getValor();
                    }
                }
            }
        }
        // Runs after all slices, so the cashier totals include every new item.
        SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
        Modulo.fecharJanela(tblRecebimentos.getScene());
        // The receivables view may be absent; when it exists, it reloads the same customer so the
        // paid accounts show their new state.
        if (AppControllerController.recebimentoClienteView != null) {
            AppControllerController.recebimentoClienteView.carregaClienteSelecionado(AppControllerController.recebimentoClienteController.cliente);
        }
        AppControllerController.caixaConferidoController.refresh();
    }

    /**
     * Lança no caixa a parte de um pagamento que quita (total ou parcialmente) uma conta.
     */
    private void lancar(FormaRecebimento fr, ContasReceber conta, BigDecimal parte) {
        // The form is fetched again by id, because FormaRecebimento keeps only the id and the
        // description.
        Forma_quitacao fq = SessaoController.defaultDao.formasQuitacaoService.getByID(fr.getId_forma_quitacao(), new Forma_quitacao());
        Object[] complemento = complementos.get(fr);
        Recebimento recebimento = new Recebimento();
        // Card receipts carry the administrator type; for other forms the receipt is inserted with
        // nothing set on it here.
        if ("CC".equals(fq.getForma())) {
            recebimento.setId_administradora_tipo(((Administradora_tipo) complemento[0]).getId_administradora_tipo());
        }
        // The inserted receipt is kept for its generated id, which links the cashier item to it.
        recebimento = SessaoController.defaultDao.recebimentoService.insert(recebimento);

        Caixa_item ci = new Caixa_item();
        ci.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
        ci.setId_plano_contas(SessaoController.parametroEmpresaLogado.getId_plano_contas_clientes_receber());
        // With retroactive cashier on, the item takes the session's date; the hour is always the
        // current time.
        ci.setData(SessaoController.parametroEmpresaLogado.getPdv_caixa_retroativo() ? SessaoController.caixaCorrente.getDt_caixa() : new Date());
        ci.setHora(new Date());
        ci.setHistorico("Recebimento da conta " + conta.getNum_docto() + " do cliente " + AppControllerController.recebimentoClienteController.cliente.getNome());
        ci.setValor(parte);
        ci.setTipo_movimento("C");
        ci.setTipo("Recebimento");
        ci.setForma_quitacao(fq.getDescricao());
        ci.setId_forma_quitacao(fq.getId_forma_quitacao());
        ci.setId_recebimento(recebimento.getId_recebimento());
        ci.setId_contas_receber(conta.getId_contas_receber());
        ci.setId_cliente(conta.getId_cliente());
        ci.setRecebimento_encerramento_conta(false);
        if (SessaoController.centroCusto != null) {
            ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
        }
        SessaoController.defaultDao.caixaItemService.insert(ci);

        if ("CC".equals(fq.getForma())) {
            lancarCartao((Administradora_tipo) complemento[0], (Bandeira) complemento[1], conta, parte);
        } else if ("CH".equals(fq.getForma())) {
            // The same cheque object serves every slice of this payment, so its value and account
            // are reset before each insert.
            Cheque cheque = (Cheque) complemento[0];
            cheque.setValor(parte);
            cheque.setId_contas_receber(conta.getId_contas_receber());
            Cheque gravado = SessaoController.defaultDao.chequeService.insert(cheque);
            // The history entry needs the stored cheque's id, so it is written after the cheque
            // insert.
            SessaoController.defaultDao.historicoChequeService.insert(new Historico_cheque(gravado.getId_cheque(), new Date(),
                    "Cheque recebido pelo usuário " + SessaoController.usuarioCorrente.getNome() + " do cliente " + cheque.getNome_cliente()));
        }

        // Opens its own connection for each slice and closes it with try-with-resources.
        try (Connection con = Conexao.getSql2o().open()) {
            // The sum is done in SQL, so slices for the same account accumulate, and ifnull treats
            // a missing received value as 0. For example, valor 50 with slices of 30 and 20
            // reaches 30 and then 50; the second update sets Recebido because 50 minus 50 is 0.
            con.createQuery("update contas_receber set valor_recebido = ifnull(valor_recebido,0) + :parte, "
                    + "situacao = case when valor - (ifnull(valor_recebido,0) + :parte) <= 0 then 'Recebido' else situacao end "
                    + "where id_contas_receber = :id")
                    .addParameter("parte", parte).addParameter("id", conta.getId_contas_receber()).executeUpdate();
        }
    }

    private void lancarCartao(Administradora_tipo tipo, Bandeira bandeira, ContasReceber conta, BigDecimal valor) {
        // The movement is built with the slice value and the account's document number, then
        // linked to the account before insert.
        Movimento_cartao mc = DepositarCreditoController.movimentoCartao(tipo, bandeira, valor, conta.getNum_docto());
        mc.setId_contas_receber(conta.getId_contas_receber());
        SessaoController.defaultDao.movimentoCartaoService.insert(mc);
    }

    @FXML
    private void cancelar(ActionEvent event) {
        // Closes without writing anything; the rows added by adicionar are discarded with the
        // window.
        Modulo.fecharJanela(tblRecebimentos.getScene());
    }
}
