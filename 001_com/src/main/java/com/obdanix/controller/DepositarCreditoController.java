/*
 * Deposits credit for a customer through the cash register. confirmar checks the input and inserts
 * a Recebimento, then an adiantamento of type "R" linked to it, then links the adiantamento back
 * to the Recebimento. It then adds a credit caixa_item, a card movement for card forms and the
 * amount to cliente.credito. Last, it recomputes the register totals, closes the window and
 * refreshes caixaConferidoController. movimentoCartao is also used by FormasRecebimentoController
 * to build open card movements.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Administradora_bandeira;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Movimento_cartao;
import com.obdanix.ECF.model.Recebimento;
import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.view.DepositarCreditoView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Date;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import org.sql2o.Connection;

/**
 * Depósito de crédito para um cliente: o valor entra no caixa como recebimento ligado a um
 * adiantamento "R" do cliente e soma no crédito dele.
 */
public class DepositarCreditoController implements Initializable {

    /**
     * Set by the opener and refreshed after a deposit; confirmar fails if it is null.
     */
    public static CaixaConferidoController caixaConferidoController;

    /**
     * Chosen customer, set here or by the client screens through their static reference; null
     * means none chosen yet.
     */
    public Cliente cliente;
    public DepositarCreditoView creditoView;

    @FXML
    public Label lblCliente;
    @FXML
    public Label lblCreditoAtual;
    @FXML
    public TextField iptValor;
    @FXML
    public ComboBox<Forma_quitacao> cbForma;
    @FXML
    public HBox hBoxCartao;
    @FXML
    public ComboBox<Administradora_tipo> cbAdministradoraTipo;
    @FXML
    public ComboBox<Bandeira> cbBandeira;
    @FXML
    public TextArea iptObservacao;
    @FXML
    public Button btnConfirmar;
    @FXML
    public Region region;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        creditoView = new DepositarCreditoView(this);
        creditoView.initComponents();
    }

    /**
     * Mostra o cliente escolhido (chamado também pela tela de clientes).
     */
    public void init() {
        // With no customer, the label asks for one and the current credit is left blank.
        lblCliente.setText(cliente == null ? "Selecione o cliente" : cliente.getNome());
        lblCreditoAtual.setText(cliente == null ? "" : OUtils.formataParaMoeda(cliente.getCredito()));
        iptValor.requestFocus();
    }

    @FXML
    private void selecionarCliente(ActionEvent event) {
        ClienteController.depositarCreditoController = this;
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ClienteFXML.fxml"), iptValor.getScene().getWindow(), region);
    }

    @FXML
    private void novoCliente(ActionEvent event) {
        // The new customer is found by the last customer id changing across the window call. This
        // depends on that call returning only after the register window closes.
        Integer ultimo = SessaoController.defaultDao.clienteDao.ultimoCliente();
        CadastroClienteController.depositarCreditoController = this;
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/CadastroClienteFXML.fxml"), iptValor.getScene().getWindow(), region);
        // o cliente recém-cadastrado já fica escolhido
        Integer novo = SessaoController.defaultDao.clienteDao.ultimoCliente();
        if (novo != null && !Objects.equals(novo, ultimo)) {
            cliente = SessaoController.defaultDao.clienteService.getByID(novo, new Cliente());
            init();
        }
    }

    @FXML
    private void confirmar(ActionEvent event) {
        BigDecimal valor = OUtils.moneyToBigDecimal(iptValor);
        Forma_quitacao fq = cbForma.getValue();
        // Credit card (CC) and debit card (CD) forms also need an administradora type and a flag
        // before anything is saved.
        boolean cartao = fq != null && ("CC".equals(fq.getForma()) || "CD".equals(fq.getForma()));
        // An empty or unparseable amount, zero or a negative value blocks the deposit, just as a
        // missing customer or form does.
        if (cliente == null || fq == null || valor == null || valor.signum() <= 0
                || (cartao && (cbAdministradoraTipo.getValue() == null || cbBandeira.getValue() == null))) {
            MetreMessage.dialogAlert("Informe o cliente, a forma" + (cartao ? ", a administradora, a bandeira" : "") + " e o valor!", region, iptValor.getScene().getWindow());
            return;
        }
        // The note, when present, is appended after " / ", and the same text is used for the
        // adiantamento and the register item.
        String historico = "Depósito de crédito do cliente " + cliente.getNome() + (iptObservacao.getText().isEmpty() ? "" : " / " + iptObservacao.getText());

        // The Recebimento is inserted first so its id can go on the adiantamento; the adiantamento
        // id is then merged back, leaving the two rows pointing at each other.
        Recebimento recebimento = new Recebimento();
        if (cartao) {
            recebimento.setId_administradora_tipo(cbAdministradoraTipo.getValue().getId_administradora_tipo());
        }
        recebimento = SessaoController.defaultDao.recebimentoService.insert(recebimento);

        Adiantamento adiantamento = new Adiantamento();
        adiantamento.setData(new Date());
        adiantamento.setValor(valor);
        adiantamento.setTipo("R");
        adiantamento.setOrigem("C");
        adiantamento.setBaixado(false);
        adiantamento.setId_recebimento(recebimento.getId_recebimento());
        adiantamento.setId_cliente(cliente.getId_cliente());
        adiantamento.setId_empresa(SessaoController.empresaLogada.getId_empresa());
        adiantamento.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        adiantamento.setObservacao(historico);
        adiantamento = SessaoController.defaultDao.adiantamentoService.insert(adiantamento);
        recebimento.setId_adiantamento(adiantamento.getId_adiantamento());
        SessaoController.defaultDao.recebimentoService.merge(recebimento);

        Caixa_item ci = new Caixa_item();
        ci.setId_caixa(SessaoController.caixaCorrente.getId_caixa());
        ci.setId_plano_contas(SessaoController.parametroEmpresaLogado.getId_plano_contas_adiantamento_cliente());
        // When the company allows back-dated registers, the item takes the register's date instead
        // of today; the time is always now.
        ci.setData(SessaoController.parametroEmpresaLogado.getPdv_caixa_retroativo() ? SessaoController.caixaCorrente.getDt_caixa() : new Date());
        ci.setHora(new Date());
        ci.setHistorico(historico);
        ci.setValor(valor);
        // Tipo_movimento "C" makes this an entry into the register, not tied to closing a bill.
        ci.setTipo_movimento("C");
        ci.setTipo("Recebimento");
        ci.setForma_quitacao(fq.getDescricao());
        ci.setId_forma_quitacao(fq.getId_forma_quitacao());
        ci.setId_adiantamento(adiantamento.getId_adiantamento());
        ci.setId_cliente(cliente.getId_cliente());
        ci.setRecebimento_encerramento_conta(false);
        if (SessaoController.centroCusto != null) {
            ci.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
        }
        SessaoController.defaultDao.caixaItemService.insert(ci);

        // The card movement is created only after the adiantamento has an id, because it is linked
        // by that id.
        if (cartao) {
            lancarCartao(cbAdministradoraTipo.getValue(), cbBandeira.getValue(), adiantamento, valor);
        }
        try (Connection con = Conexao.getSql2o().open()) {
            // ifnull makes a customer with no credit start from 0; for example, a null credit plus
            // 50.00 becomes 50.00.
            con.createQuery("update cliente set credito = ifnull(credito,0) + :valor where id_cliente = :id")
                    .addParameter("valor", valor).addParameter("id", cliente.getId_cliente()).executeUpdate();
        }
        // Totals are recomputed before the window closes, so the parent's refresh shows the
        // deposit.
        SessaoController.defaultDao.caixaDao.ProcessaValoresDoCaixa(SessaoController.caixaCorrente);
        Modulo.fecharJanela(iptValor.getScene());
        caixaConferidoController.refresh();
    }

    private void lancarCartao(Administradora_tipo tipo, Bandeira bandeira, Adiantamento adiantamento, BigDecimal valor) {
        // The movement's document reads "Crédito " followed by the adiantamento id, which ties it
        // to this deposit.
        Movimento_cartao mc = movimentoCartao(tipo, bandeira, valor, "Crédito " + adiantamento.getId_adiantamento());
        mc.setId_adiantamento(adiantamento.getId_adiantamento());
        SessaoController.defaultDao.movimentoCartaoService.insert(mc);
    }

    /**
     * Movimento de cartão em aberto para um recebimento no caixa: taxa e prazo da bandeira, ou do tipo quando a
     * bandeira não os tem. Também usado por FormasRecebimentoController.
     */
    static Movimento_cartao movimentoCartao(Administradora_tipo tipo, Bandeira bandeira, BigDecimal valor, String documento) {
        Administradora_bandeira ab;
        try (Connection con = Conexao.getSql2o().open()) {
            // The row for this type and flag pair may be missing, in which case the type's own
            // values apply.
            ab = con.createQuery("select * from administradora_bandeira where id_administradora_tipo = :tipo and id_bandeira = :bandeira")
                    .addParameter("tipo", tipo.getId_administradora_tipo()).addParameter("bandeira", bandeira.getId_bandeira())
                    .executeAndFetchFirst(Administradora_bandeira.class);
        }
        // The fallback is per field: a flag row with a fee but no term uses its own fee and the
        // type's term.
        BigDecimal taxa = ab != null && ab.getTaxa() != null ? ab.getTaxa() : tipo.getTaxa();
        Integer prazo = ab != null && ab.getPrazo() != null ? ab.getPrazo() : tipo.getPrazo();
        Movimento_cartao mc = new Movimento_cartao();
        mc.setTaxa(taxa);
        // The fee is valor × taxa / 100, cut down to 2 decimals. For example, 100.00 at 2.5 gives
        // 2.50, and 33.33 at 2.99 gives 0.9965… which becomes 0.99. With no rate, the fee is zero.
        mc.setValor_taxa(taxa == null ? BigDecimal.ZERO : valor.multiply(taxa).divide(new BigDecimal(100), 2, RoundingMode.DOWN));
        // A missing term makes the movement due today.
        mc.setDt_vencimento(OUtils.addDia(new Date(), prazo == null ? 0 : prazo));
        mc.setDt_lancamento(new Date());
        mc.setConciliado(false);
        mc.setDocumento(documento);
        mc.setSituacao("Aberto");
        mc.setTipo(tipo.getTipo());
        mc.setValor(valor);
        // The movement starts unpaid, open and not reconciled.
        mc.setValor_recebido(BigDecimal.ZERO);
        mc.setId_administradora(tipo.getId_administradora());
        mc.setId_bandeira(bandeira.getId_bandeira());
        return mc;
    }

    @FXML
    private void sair(ActionEvent event) {
        // Both static references are cleared so the client screens stop sending their choice back
        // to this closed window.
        ClienteController.depositarCreditoController = null;
        CadastroClienteController.depositarCreditoController = null;
        Modulo.fecharJanela(iptValor.getScene());
    }
}
