/*
 * Records a paper-issued series D consumer invoice. The user enters its number and date, picks a
 * customer and products through the shared search windows, and builds a list of items. The search
 * windows call carregaClienteSelecionado and carregaProdutoPesquisado through the static
 * AppControllerController.notaSerieDController, which this window sets on open and before each
 * search and clears when it hides. salvar rejects a number already registered for the company,
 * then inserts the header and each item under the new header id.
 */
package com.obdanix.controller;

import org.sql2o.Connection;
import com.obdanix.conexao.Conexao;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Nota_saida;
import com.obdanix.ECF.model.Nota_saida_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.time.ZoneId;
import java.time.LocalDate;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**
 * Registro de Nota Fiscal de Venda a Consumidor série D emitida em talão: número, data, cliente e
 * itens vão para nota_saida/nota_saida_item (série "D"), de onde saem os arquivos fiscais.
 */
public class NotaSerieDController implements Initializable {

    /**
     * cliente is the current customer and produto is the product waiting to be added; produto is
     * cleared after each addition.
     */
    private Cliente cliente;
    private Produto produto;
    private final ObservableList<Nota_saida_item> itens = FXCollections.observableArrayList();

    @FXML
    private TextField iptNumero;
    @FXML
    private DatePicker dtEmissao;
    @FXML
    private Label lblCliente;
    @FXML
    private Label lblProduto;
    @FXML
    private TextField iptQuantidade;
    @FXML
    private TableView<Nota_saida_item> tblItens;
    @FXML
    private TableColumn<Nota_saida_item, String> colProduto;
    @FXML
    private TableColumn<Nota_saida_item, String> colQuantidade;
    @FXML
    private TableColumn<Nota_saida_item, String> colUnitario;
    @FXML
    private TableColumn<Nota_saida_item, String> colTotal;
    @FXML
    private Label lblTotal;
    @FXML
    private Button btnSalvar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        AppControllerController.notaSerieDController = this;
        MaskFieldUtil.numericField(iptNumero);
        dtEmissao.setValue(LocalDate.now());
        iptQuantidade.setText("1");
        // The customer starts as the session's final consumer and is replaced when the customer
        // search calls back.
        carregaClienteSelecionado(SessaoController.consumidorFinal);
        colProduto.setCellValueFactory(c -> new SimpleStringProperty(SessaoController.defaultDao.produtoDao.getDescricao(c.getValue().getId_produto())));
        colQuantidade.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getQuantidade().toString()));
        colUnitario.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getValor_unitario())));
        colTotal.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getValor_total())));
        tblItens.setItems(itens);
        // Saving stays disabled until there is at least one item, a number and a date; salvar
        // relies on this when it parses the number and reads the date.
        btnSalvar.disableProperty().bind(Bindings.isEmpty(itens).or(Bindings.isEmpty(iptNumero.textProperty())).or(Bindings.isNull(dtEmissao.valueProperty())));
        calcularTotal();
        // This runs later, once the window exists. When the window hides, the static reference is
        // cleared so searches no longer call back into this controller.
        Platform.runLater(() -> iptNumero.getScene().getWindow().setOnHidden(e -> AppControllerController.notaSerieDController = null));
    }

    public void carregaClienteSelecionado(Cliente c) {
        cliente = c;
        lblCliente.setText(c == null ? "" : c.getNome());
    }

    public void carregaProdutoPesquisado(Produto p) {
        produto = p;
        lblProduto.setText(p == null ? "" : p.getDescricao() + " " + OUtils.formataParaMoeda(p.getPreco()));
        iptQuantidade.requestFocus();
        iptQuantidade.selectAll();
    }

    @FXML
    private void pesquisarCliente(ActionEvent event) {
        AppControllerController.notaSerieDController = this;
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ClienteFXML.fxml"), iptNumero.getScene().getWindow());
    }

    @FXML
    private void pesquisarProduto(ActionEvent event) {
        AppControllerController.notaSerieDController = this;
        ConsultaProdutoController.homeController = null;
        ConsultaProdutoController.balcaoController = null;
        ConsultaProdutoController.balancaController = null;
        ConsultaProdutoController.novabalancaController = null;
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ConsultaProdutoFXML.fxml"), iptNumero.getScene().getWindow());
        AppControllerController.consultaProdutoController.init();
    }

    @FXML
    private void adicionarItem(ActionEvent event) {
        BigDecimal quantidade;
        try {
            // A comma is accepted as the decimal separator. Unparsable text becomes zero and is
            // then rejected with the same message as a missing product.
            quantidade = new BigDecimal(iptQuantidade.getText().trim().replace(",", "."));
        } catch (NumberFormatException e) {
            quantidade = BigDecimal.ZERO;
        }
        if (produto == null || quantidade.signum() <= 0) {
            MetreMessage.dialogAlert("Informe o produto e a quantidade!", null, iptNumero.getScene().getWindow());
            return;
        }
        Nota_saida_item item = new Nota_saida_item();
        item.setId_produto(produto.getId_produto());
        item.setQuantidade(quantidade);
        item.setValor_unitario(produto.getPreco());
        // The line total is price times quantity, rounded half-up to cents; for example, 3.99 x
        // 1.5 = 5.985 becomes 5.99.
        item.setValor_total(produto.getPreco().multiply(quantidade).setScale(2, RoundingMode.HALF_UP));
        item.setDesconto(BigDecimal.ZERO);
        item.setAcrescimo(BigDecimal.ZERO);
        // Sequence numbers run from 1 to n in list order. removerItem renumbers after each
        // removal, so removing item 2 of 3 turns the old item 3 into item 2.
        item.setSequencia(itens.size() + 1);
        itens.add(item);
        carregaProdutoPesquisado(null);
        iptQuantidade.setText("1");
        calcularTotal();
    }

    @FXML
    private void removerItem(ActionEvent event) {
        Nota_saida_item item = tblItens.getSelectionModel().getSelectedItem();
        if (item != null) {
            itens.remove(item);
            for (int i = 0; i < itens.size(); i++) {
                itens.get(i).setSequencia(i + 1);
            }
            calcularTotal();
        }
    }

    private BigDecimal total() {
        // Sums the item totals and gives zero for an empty list; both the label and the saved
        // header use it.
        return itens.stream().map(Nota_saida_item::getValor_total).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private void calcularTotal() {
        lblTotal.setText(OUtils.formataParaMoeda(total()));
    }

    @FXML
    private void salvar(ActionEvent event) {
        // Parsing through Long drops leading zeros, so "0012" and "12" are stored and compared as
        // the same number, "12".
        String numero = Long.parseLong(iptNumero.getText().trim()) + "";
        Integer existe;
        try (Connection con = Conexao.getSql2o().open()) {
            existe = con.createQuery("select count(*) from nota_saida where serie = 'D' and numero = :numero and id_empresa = :empresa")
                    .addParameter("numero", numero).addParameter("empresa", SessaoController.empresaLogada.getId_empresa()).executeScalar(Integer.class);
        }
        // The duplicate check is per company and series D. A repeated number shows an alert and
        // nothing is written.
        if (existe > 0) {
            MetreMessage.dialogAlert("A nota série D nº " + numero + " já foi registrada!", null, iptNumero.getScene().getWindow());
            return;
        }
        // The chosen day at local midnight becomes both the emission and exit dates, while the
        // typing date is the current moment.
        Date emissao = Date.from(dtEmissao.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant());
        Nota_saida ns = new Nota_saida();
        ns.setSerie("D");
        ns.setTipo("D");
        ns.setNumero(numero);
        ns.setDt_emissao(emissao);
        ns.setDt_saida(emissao);
        ns.setDt_digitacao(new Date());
        ns.setId_empresa(SessaoController.empresaLogada.getId_empresa());
        ns.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        ns.setId_cliente(cliente == null ? null : cliente.getId_cliente());
        // The product and note totals get the same sum because the items and header carry zero
        // discount and surcharge.
        ns.setValor_total_produtos(total());
        ns.setValor_total_nota(total());
        ns.setDesconto(BigDecimal.ZERO);
        ns.setAcrescimo(BigDecimal.ZERO);
        ns.setSituacao("Emitida");
        ns.setSistema(false);
        // The insert returns the stored header, whose id then links every item; items are inserted
        // one at a time without returning.
        ns = SessaoController.defaultDao.notaSaidaService.insert(ns);
        for (Nota_saida_item item : itens) {
            item.setId_nota_saida(ns.getId_nota_saida());
            SessaoController.defaultDao.itemNotaSaidaService.insertnoreturn(item);
        }
        SessaoController.windowsMensagens.info("Informação", "Nota série D nº " + numero + " registrada!");
        Modulo.fecharJanela(iptNumero.getScene());
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(iptNumero.getScene());
    }
}
