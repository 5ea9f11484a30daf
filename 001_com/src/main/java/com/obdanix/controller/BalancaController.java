/*
 * Keeps the chosen product in a field that the product lookup sets and that every action below
 * reads. A weighing goes from lerPeso, which fills the weight and total fields, to lancar, which
 * checks the comanda, opens its order if needed, builds one weighed order item and registers it.
 * After each registration the fields reset and the history table reloads the ten latest weighed
 * items.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.paf.util.Balanca;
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
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;

/**
 * Pesagem para comanda (tela BalancaFXML, usada quando a balança não é a "tipoImplementacao" 1):
 * escolhe o produto de balança, lê o peso da balança do produto (ou em gramas digitadas) e lança o
 * item, já líquido da tara, na comanda informada.
 */
public class BalancaController implements Initializable {

    /**
     * Null until a product is chosen; reading the weight or launching without one only shows an
     * alert.
     */
    private Produto produtoCorrente;
    @FXML
    private TextField iptComanda;
    @FXML
    private TextField iptPeso;
    @FXML
    private TextField iptTotal;
    @FXML
    private Label lblProdutoAtual;
    @FXML
    private TableView<Pedido_item> tblHistorico;
    @FXML
    private TableColumn<Pedido_item, String> colComanda;
    @FXML
    private TableColumn<Pedido_item, String> colProduto;
    @FXML
    private TableColumn<Pedido_item, String> colQnt;
    @FXML
    private TableColumn<Pedido_item, String> colTotal;
    @FXML
    private Region region;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // lancar parses the weight field as a decimal; 0.000 means nothing has been weighed yet.
        iptPeso.setText("0.000");
        iptTotal.setText(OUtils.formataParaMoeda(BigDecimal.ZERO));
        colComanda.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getObservacao()));
        colProduto.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getProduto()));
        colQnt.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getQuantidade().toString()));
        colTotal.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getTotal())));
        carregarHistorico();
        Platform.runLater(iptComanda::requestFocus);
    }

    /**
     * Produto escolhido na consulta de produtos.
     */
    public void setProdutoAdicional(Produto produto) {
        // Weight and total are reset so that a reading taken for the previous product is not
        // launched with this one.
        produtoCorrente = produto;
        lblProdutoAtual.setText(produto.getDescricao() + " " + OUtils.formataParaMoeda(produto.getPreco()));
        iptPeso.setText("0.000");
        iptTotal.setText(OUtils.formataParaMoeda(BigDecimal.ZERO));
    }

    @FXML
    private void pesquisarProduto(ActionEvent event) {
        // Only this screen is set as the lookup's target, and the other targets are cleared, so
        // the chosen product comes back here.
        ConsultaProdutoController.balancaController = this;
        ConsultaProdutoController.novabalancaController = null;
        ConsultaProdutoController.balcaoController = null;
        ConsultaProdutoController.homeController = null;
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ConsultaProdutoFXML.fxml"), iptComanda.getScene().getWindow());
        // init runs after the lookup window has been opened.
        AppControllerController.consultaProdutoController.init();
    }

    /**
     * Lê o peso na balança configurada para o produto; sem leitura, pede o peso em gramas.
     */
    @FXML
    private void lerPeso(ActionEvent event) {
        if (produtoCorrente == null) {
            MetreMessage.dialogAlert("Selecione o produto!", region, iptComanda.getScene().getWindow());
            return;
        }
        BigDecimal peso = BigDecimal.ZERO;
        try {
            // Any failure, including a reading that is not a number, ends up as zero and falls
            // through to the manual prompt.
            Balanca balanca = new Balanca(SessaoController.iniBalancas, produtoCorrente.getBalanca_pesagem());
            peso = new BigDecimal(balanca.getPesoBalcao(produtoCorrente, "B", region).trim());
        } catch (Exception e) {
            peso = BigDecimal.ZERO;
        }
        if (peso.signum() <= 0) {
            // Values of 5 or less are taken as kilograms (4.5 stays 4.5 kg); larger values are
            // taken as grams.
            BigDecimal gramas = MetreMessage.dialogTextDecimal("Informe o peso em gramas.", region, iptComanda.getScene());
            if (gramas == null) {
                return;
            }
            // acima de 5 é grama: 350 vira 0,350 kg
            peso = gramas.doubleValue() > 5 ? gramas.divide(new BigDecimal(1000), 3, RoundingMode.HALF_UP) : gramas;
        }
        iptPeso.setText(peso.toString());
        // The displayed total is price times gross weight, before tara and rounding, e.g. 12.50 ×
        // 0.455 gives the unrounded 5.6875.
        iptTotal.setText(OUtils.formataParaMoeda(produtoCorrente.getPreco().multiply(peso)));
    }

    @FXML
    private void onEnter(KeyEvent event) {
        // Enter in the field launches the item as if the button had been pressed.
        if (event.getCode() == KeyCode.ENTER) {
            lancar(new ActionEvent());
        }
    }

    @FXML
    private void lancar(ActionEvent event) {
        if (produtoCorrente == null || iptComanda.getText().trim().isEmpty()) {
            MetreMessage.dialogAlert("Informe a comanda e o produto!", region, iptComanda.getScene().getWindow());
            return;
        }
        BigDecimal peso = new BigDecimal(iptPeso.getText().trim());
        // Anything below 0.01 counts as not weighed: lancar reads the scale once more and gives up
        // if the weight is still too low.
        if (peso.doubleValue() < 0.01) {
            lerPeso(event);
            peso = new BigDecimal(iptPeso.getText().trim());
            if (peso.doubleValue() < 0.01) {
                return;
            }
        }
        // Parsing drops leading zeros, so a scanned 007 looks up comanda 7.
        String numero = Integer.parseInt(iptComanda.getText().trim()) + "";
        Mesa comanda = SessaoController.defaultDao.mesaDao.mesaPorNumero(numero);
        // An unknown number creates the comanda on the spot.
        if (comanda == null) {
            comanda = SessaoController.defaultDao.mesaDao.criarMesa(comanda, numero);
        }
        if (comanda.getInativo() != null && comanda.getInativo()) {
            MetreMessage.dialogAlert("A Comanda " + numero + " está desativada!", region, iptComanda.getScene().getWindow());
            return;
        }
        // A comanda that is being received can't take new items until it is reopened at the
        // cashier.
        if ("Recebendo".equals(comanda.getSituacao())) {
            MetreMessage.dialogAlert("A Conta de número " + numero + " encontra-se fechada!\nVá ao caixa para reabrí-la!", region, iptComanda.getScene().getWindow());
            return;
        }
        // A comanda with no current order gets one opened for one person, and the returned comanda
        // carries that order's id.
        if (comanda.getPedido_corrente() == null) {
            comanda = SessaoController.defaultDao.mesaDao.abrirMesa(numero, 1, "");
        }

        Pedido_item item = new Pedido_item();
        // A missing tara counts as zero; 0.500 gross with 0.020 tara stores 0.480, while a gross
        // weight at or below the tara is stored unchanged.
        BigDecimal tara = produtoCorrente.getTara_balanca() == null ? BigDecimal.ZERO : produtoCorrente.getTara_balanca();
        item.setId_setor(SessaoController.parametroLogado.getSetor());
        item.setBalanca(true);
        item.setDt_pedido(new Date());
        item.setEvento(produtoCorrente.getEvento());
        // The waiter's name and user id come from the session's current waiter, not from the
        // logged user.
        item.setGarcon(SessaoController.garconCorrente.getNome());
        item.setId_usuario(SessaoController.garconCorrente.getId_usuario());
        item.setId_pedido(comanda.getPedido_corrente());
        item.setId_produto(produtoCorrente.getId_produto());
        item.setNome_produto(produtoCorrente.getDescricao());
        item.setProduto(produtoCorrente.getDescricao());
        item.setPreco(produtoCorrente.getPreco());
        // peso líquido: bruto menos a tara (se o bruto não for menor que a tara)
        item.setQuantidade(peso.compareTo(tara) > 0 ? peso.subtract(tara) : peso);
        item.setSituacao("Pedido");
        item.setTransferido(false);
        // Average cost is used when it is positive, otherwise the plain cost; the stored cost is
        // that unit cost times the net quantity, or zero when both are missing.
        BigDecimal custo = produtoCorrente.getCusto_medio() != null && produtoCorrente.getCusto_medio().signum() > 0
                ? produtoCorrente.getCusto_medio() : produtoCorrente.getCusto();
        item.setCusto(custo == null ? BigDecimal.ZERO : custo.multiply(item.getQuantidade()));
        // The total is cut to two decimals: sale type "A" rounds half-even and any other type
        // truncates, e.g. 12.50 × 0.455 = 5.6875 gives 5.69 or 5.68.
        item.setTotal(item.getPreco().multiply(item.getQuantidade()).setScale(2,
                "A".equals(SessaoController.parametroLogado.getTipoVendaECF()) ? RoundingMode.HALF_EVEN : RoundingMode.DOWN));
        // The service fee is the total times the company's percentage over 100, truncated, e.g.
        // 5.68 at 10 gives 0.56.
        if (Boolean.TRUE.equals(produtoCorrente.getIncide_taxa_servico())) {
            item.setIncide_taxa_servico(true);
            item.setTaxa_servico_valor(item.getTotal().multiply(SessaoController.parametroEmpresaLogado.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.DOWN));
        }

        List<Pedido_item> itens = new ArrayList<>();
        itens.add(item);
        try {
            // Any failure while registering shows an error and returns before the reset, so the
            // weight and comanda stay on screen for another try.
            SessaoController.defaultDao.pedidoDao.registrarItens(itens, comanda);
            SessaoController.windowsMensagens.info("Informação", "Pedido Registrado!");
        } catch (Exception e) {
            SessaoController.windowsMensagens.error("Erro", "Pedido não registrado!");
            return;
        }
        iptPeso.setText("0.000");
        iptTotal.setText(OUtils.formataParaMoeda(BigDecimal.ZERO));
        // With multi-weighing on, the comanda number stays so that several weighings go to the
        // same comanda.
        if (!SessaoController.parametroEmpresaLogado.getMultipesagem_comanda()) {
            iptComanda.setText("");
        }
        iptComanda.requestFocus();
        carregarHistorico();
    }

    /**
     * Replaces the table's items from a custom select instead of appending to them, and the query
     * has no terminal filter, so it lists weighings from every terminal.
     */
    private void carregarHistorico() {
        // últimas dez pesagens registradas; numero_mesa vem em observacao
        tblHistorico.setItems(FXCollections.observableArrayList(SessaoController.defaultDao.pedidoItemService.customSelect(
                "Select m.numero_mesa observacao, pi.produto, pi.quantidade, pi.total from pedido_item pi, pedido p, mesa m "
                + " where pi.id_pedido = p.id_pedido and pi.balanca = 1 and pi.situacao = 'Registrado' and m.id_mesa = p.id_mesa order by pi.id_pedido_item desc limit 10",
                new Pedido_item())));
    }

    @FXML
    private void sair(ActionEvent event) {
        // Leaving clears the weighing flag and the session's current table and order before going
        // home.
        SessaoController.goToPesagem = false;
        SessaoController.mesaCorrente = null;
        SessaoController.pedidoCorrente = null;
        Modulo.toHome2();
    }
}
