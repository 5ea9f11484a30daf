/*
 * Runs the counter-sale order screen. It binds the controller's table columns, builds a grid of
 * product-group buttons, and turns the search field's text into a product and a quantity. That
 * text can be a typed code, a scale label, a scale reading or a description search. Valid entries
 * become Pedido_item rows, and the running total is kept in the labels. Three fields are shared
 * across the methods: itensPedido backs the table, produtoPesquisado holds the product picked by
 * the last search, and isBarCode marks a quantity that came from a label or scale. Calls run in
 * this order: a search (buscarProdutoTextField or carregaProdutoPesquisado) fills
 * produtoPesquisado and the quantity field, then confirmarPedido leads to criarPedidoBalcao, then
 * addProduto, then calcularTotalPedido.
 */
package com.obdanix.view;

import com.jfoenix.controls.JFXButton;
import com.rallato.rules.RulesUtil;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Grupo_atendimento;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.controller.AppControllerController;
import com.obdanix.controller.ConsultaProdutoController;
import com.obdanix.controller.PedidoBalcaoController;
import com.obdanix.controller.SessaoController;
import com.obdanix.controller.external.GruposProdutosController;
import com.obdanix.paf.util.Balanca;
import com.obdanix.paf.util.DataUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.Validacoes;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class BalcaoView {

    /**
     * The list set as the table's items. Every add or remove path edits or rebuilds it and then
     * calls calcularTotalPedido, so the labels stay in step with the rows.
     */
    public ObservableList<Pedido_item> itensPedido = FXCollections.observableArrayList();
    public Grupo_atendimento grupo;
    PedidoBalcaoController balcaoController;
    RulesUtil ru = new RulesUtil();
    /**
     * Read by confirmarPedido, formataQtdeBalanca and addProduto. After each added item,
     * confirmarPedido replaces it with a new empty Produto.
     */
    public Produto produtoPesquisado;
    /**
     * True when the quantity came from a scale label or a scale reading. It makes
     * buscarProdutoTextField confirm at once and feeds the item's balanca flag; addProduto sets it
     * back to false.
     */
    Boolean isBarCode = false;

    /**
     * The controller's FXML fields must already be injected, because every column, the group grid
     * and the payment combo are wired through them here.
     */
    public BalcaoView(PedidoBalcaoController balcaoController) {
        produtoPesquisado = new Produto();
        // Shows the description and, when the item has a message, an italic quoted line under it
        // with every "||" removed and the ends trimmed; for example "||sem cebola" is shown as
        // "sem cebola" in quotes.
        balcaoController.colProduto.setCellValueFactory((cellData) -> {
            TableColumn.CellDataFeatures param = (TableColumn.CellDataFeatures) cellData;
            VBox vb = new VBox();
            Label descricao = new Label(((Pedido_item) param.getValue()).getProduto());
            vb.getChildren().add(descricao);
            if (!((Pedido_item) param.getValue()).getMensagem().isEmpty()) {
                HBox hbox = new HBox();
                hbox.setStyle("-fx-padding:0px 0px 0px 10px;");
                Label recado = new Label("\"" + ((Pedido_item) param.getValue()).getMensagem().replace("||", "").trim() + "\"");
                recado.setStyle("-fx-font-size: 10px; -fx-font-style:italic");
                hbox.getChildren().add(recado);
                vb.getChildren().add(hbox);
            }
            return new SimpleObjectProperty(vb);
        });
        // PropertyValueFactory looks properties up by name, so these strings must match
        // Pedido_item's getters (getQuantidade, getPreco, getTotal, getProduto).
        balcaoController.colQuantidade.setCellValueFactory(new PropertyValueFactory("quantidade"));
        balcaoController.colPreco.setCellValueFactory(new PropertyValueFactory("preco"));
        balcaoController.colTotal.setCellValueFactory(new PropertyValueFactory("total"));
        this.balcaoController = balcaoController;
        balcaoController.colQuantidade.getStyleClass().add("colunm-center");
        balcaoController.colPreco.getStyleClass().add("colunm-right");
        balcaoController.colTotal.getStyleClass().add("colunm-right");

        balcaoController.colPagamentoProduto.setCellValueFactory(new PropertyValueFactory("produto"));
        balcaoController.colPagamentoQuantidade.setCellValueFactory(new PropertyValueFactory("quantidade"));

        montaGrid();
        carregarGrupos();
        //coloca formas de recebimento na lista
        List<String> formas = SessaoController.defaultDao.formasQuitacaoService.CustomQueryListString("select descricao from forma_quitacao where usado_ecf = 1  and forma not in ('CR','N','V','B','CH') and id_empresa = " + SessaoController.empresaLogada.getId_empresa());
        // The combo holds the descriptions from the query plus "Notinha" at the end. "Dinheiro" is
        // selected by value, so it matches only if the query returned that exact description.
        this.balcaoController.cbPagamentoFormaRecebimento.setItems(FXCollections.observableArrayList(formas));
        this.balcaoController.cbPagamentoFormaRecebimento.getItems().add("Notinha");
        this.balcaoController.cbPagamentoFormaRecebimento.getSelectionModel().select("Dinheiro");

    }

    public void montaGrid() {
    }

    /**
     * Builds the group grid only while the panel has no children; later calls leave the existing
     * buttons as they are.
     */
    public void carregarGrupos() {
        if (balcaoController.panel == null) {
            balcaoController.panel = new GridPane();
            balcaoController.panel.setFocusTraversable(false);
        }

        if (balcaoController.panel.getChildren().isEmpty()) {
            final int numColunas = 4;

            int colCorrente = 0;
            int rowCorrente = 0;
            balcaoController.panel.getChildren().clear();
            balcaoController.panel.setVgap(2);
            balcaoController.panel.setHgap(2);
            balcaoController.panel.setMinHeight(474);
            balcaoController.panel.setMinWidth(800);

            // Groups are read from the DAO once and kept in SessaoController, so every later build
            // reuses that cached list.
            if (SessaoController.grupoAtendimento == null) {
                SessaoController.grupoAtendimento = SessaoController.defaultDao.grupoDao.listarGrupos();
            }
            balcaoController.panel.setFocusTraversable(false);
            //enchendo os espaços
            for (Grupo_atendimento g : SessaoController.grupoAtendimento) {
                JFXButton button = new JFXButton(g.getDescricao_grupo());
                button.setPrefSize(balcaoController.btnToPizza.getPrefWidth(), balcaoController.btnToPizza.getPrefHeight());
                button.setMinHeight(balcaoController.btnToPizza.getMinHeight());
                button.heightProperty().add(balcaoController.btnToPizza.heightProperty().get());

                // Each button adds its own width listener. The board width is split into four
                // columns less 13 px, with a fixed height of 120; a width of 813 gives 813/4 - 13
                // = 190.25 per button.
                balcaoController.quadroProdutos.widthProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
                    button.setPrefSize(((Number) newValue).doubleValue() / numColunas - 13, 120d);
                    button.setMinSize(((Number) newValue).doubleValue() / numColunas - 13, 120d);
                    button.setMaxSize(((Number) newValue).doubleValue() / numColunas - 13, 120d);
                });

                // The style class is "c" followed by the group's classe value, which ties each
                // button to a stylesheet rule.
                button.getStyleClass().add("c" + g.getClasse());
                button.setStyle("-fx-font-weight: bold; -fx-font-size:15px; -fx-background-color: white;");
                button.setAlignment(Pos.BOTTOM_CENTER);

                button.setFocusTraversable(false);
                // Before the window opens, the click stores the group as the current group and
                // puts this controller in GruposProdutosController's static field.
                button.setOnAction((ActionEvent event) -> {
                    if (AppControllerController.gruposAtendimento == null) {
                        AppControllerController.gruposAtendimento = new HashMap<>();
                    }
                    SessaoController.grupoCorrente = g;
                    GruposProdutosController.balcaoController = balcaoController;

                    // The window is opened at the content area's screen position and with its
                    // width and height, so it covers exactly that area.
                    Bounds bounds = balcaoController.content.getBoundsInLocal();
                    Bounds screenBounds = balcaoController.content.localToScreen(bounds);
                    int x = (int) screenBounds.getMinX();
                    int y = (int) screenBounds.getMinY();

                    Modulo.novaJanelaAnchor(getClass().getResource("/fxml/GruposProdutosFXML.fxml"), balcaoController.btnDel.getScene().getWindow(), x, y, balcaoController.content.getWidth(), balcaoController.content.getHeight());

                });
                balcaoController.panel.add(button, colCorrente, rowCorrente);
                if (++colCorrente >= numColunas) {
                    colCorrente = 0;
                    ++rowCorrente;
                }
            }
            // Each column constraint already held by the pane gets 25% width (a quarter for four
            // columns) and always grows; row constraints below get 20% each.
            balcaoController.panel.getColumnConstraints().stream()
                    .map((cc) -> {
                        cc.setPercentWidth(25);
                        return cc;
                    })
                    .forEach((cc) -> cc.setHgrow(Priority.ALWAYS));

            balcaoController.panel.getRowConstraints().stream()
                    .map((rc) -> {
                        rc.setPercentHeight(20);
                        return rc;
                    })
                    .forEach((rc) -> rc.setVgrow(Priority.ALWAYS));

            balcaoController.quadroProdutos.setFocusTraversable(false);
            balcaoController.panel.setStyle("-fx-background-color:#f3f3f3");
            balcaoController.panel.setFocusTraversable(false);

            // When the product board loses focus, focus goes back to the search field on the next
            // pulse through runLater, so typed or scanned codes land there.
            balcaoController.quadroProdutos.focusedProperty().addListener((ChangeListener) (ObservableValue observable1, Object oldValue1, Object newValue1) -> {
                if (((boolean) newValue1) == false) {
                    Platform.runLater(() -> {
                        balcaoController.iptPesquisarProduto.requestFocus();
                    });
                }

            });

            balcaoController.quadroProdutos.setContent(balcaoController.panel);
        }
    }

    public void diminuir() {

        // A row must be selected. If the quantity is above 0 and at most 1, the row is dropped
        // and, if it was already saved (it has an id), deleted from pedido_item.
        Pedido_item pi = balcaoController.tblPedido.getSelectionModel().getSelectedItem();
        BigDecimal qntAtual = pi.getQuantidade();
        if (qntAtual.doubleValue() > 0 && pi.getQuantidade().doubleValue() <= 1) {
            itensPedido.remove(balcaoController.tblPedido.getSelectionModel().getSelectedIndex());
            if (pi.getId_pedido_item() != null) {
                SessaoController.defaultDao.pedidoItemService.CustomMerge("delete from pedido_item where id_pedido_item = " + pi.getId_pedido_item());
            }
        } else {
            // Above 1, the quantity drops by one and the total is recalculated and merged; 3 ×
            // 4.50 becomes 2 × 4.50 = 9.00, and 1.5 becomes 0.5. A quantity of 0 or below matches
            // neither branch and is left alone.
            if (qntAtual.doubleValue() > BigDecimal.ONE.doubleValue()) {
                pi.setQuantidade(pi.getQuantidade().subtract(BigDecimal.ONE));
                pi.setTotal(pi.getQuantidade().multiply(pi.getPreco()));
                SessaoController.defaultDao.pedidoItemService.merge(pi);
            }
        }
        calcularTotalPedido();
        balcaoController.tblPedido.refresh();
        balcaoController.tblPedido.setItems(itensPedido);

    }

    /**
     * Adds a new row with quantity 1 that copies the selected item's product, message, event, cost
     * and price, but not its id. The selected row stays as it is, so 3 × 2.00 remains and a new 1
     * × 2.00 row appears. Nothing is saved here.
     */
    public void aumentar() {
        Pedido_item pi = balcaoController.tblPedido.getSelectionModel().getSelectedItem();
        Pedido_item novo = new Pedido_item();
        novo.setId_produto(pi.getId_produto());
        novo.setProduto(pi.getProduto());
        novo.setMensagem(pi.getMensagem());
        novo.setDt_pedido(pi.getDt_pedido());
        novo.setId_usuario(pi.getId_usuario());
        novo.setSituacao(pi.getSituacao());
        novo.setSabores_pizza(pi.getSabores_pizza());
        novo.setEvento(pi.getEvento());
        novo.setCusto(pi.getCusto());
        novo.setPreco(pi.getPreco());
        novo.setQuantidade(BigDecimal.ONE);
        novo.setTotal(novo.getPreco());
        itensPedido.add(novo);
        calcularTotalPedido();
        balcaoController.tblPedido.setItems(itensPedido);
    }

    /**
     * The row always leaves the list, but it is deleted from the database only when it has an id,
     * meaning it was already saved.
     */
    public void remover() {
        Pedido_item pi = balcaoController.tblPedido.getSelectionModel().getSelectedItem();
        itensPedido.remove(pi);
        if (pi.getId_pedido_item() != null) {
            SessaoController.defaultDao.pedidoItemService.delete(pi);
        }
        calcularTotalPedido();
        balcaoController.tblPedido.setItems(itensPedido);
    }

    /**
     * A positive tare is taken off the quantity first, so 1.250 with a tare of 0.050 becomes
     * 1.200.
     */
    public void criarPedidoBalcao(Produto p, BigDecimal qnt) {

        if (p.getTara_balanca() != null) {
            if (p.getTara_balanca().doubleValue() > 0) {
                qnt = qnt.subtract(p.getTara_balanca());
            }
        }

        // Under the "NE" stock rule, a product whose stock is 0 or less gets an alert and no row;
        // under any other rule, or with stock left, it goes to addProduto.
        if (p.getRegra_estoque().equals("NE")) {
            if (p.getEstoque().doubleValue() <= 0) {
                Mensagem.mesagemAlerta("Produto sem estoque!", balcaoController.btnDel.getScene().getWindow(), balcaoController.region);
            } else {
                addProduto(p, qnt);
            }
        } else {
            addProduto(p, qnt);
        }

    }

    /**
     * Appends a ready-built item. The current user's id is set when possible; any failure, such as
     * having no current user, is ignored and the item keeps the user it already had.
     */
    public void criarPedidoBalcao(Pedido_item pi) {
        try {
            pi.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        } catch (Exception e) {
        }

        // The list is rebuilt as the old rows plus pi at the end, so the new item always shows
        // last.
        List<Pedido_item> itens = new ArrayList<>(itensPedido);
        itens.add(pi);

        itensPedido.clear();
        itensPedido.addAll(itens);
        balcaoController.tblPedido.setItems(itensPedido);
        balcaoController.tblPedido.refresh();

        calcularTotalPedido();

    }

    public void calcularTotalPedido() {
        // Adds up every item total. For "balcao" the order discount is subtracted and otherwise
        // the delivery fee is added: items of 10.00 + 5.50 with a discount of 1.00 give 14.50, and
        // with a fee of 3.00 give 18.50. The subtotal label always shows the plain sum.
        BigDecimal total = itensPedido.stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (PedidoBalcaoController.tipo.equals("balcao")) {
            balcaoController.pedidoCorrente.setTotal_pedido(total.subtract(balcaoController.pedidoCorrente.getDesconto()));
        } else {
            balcaoController.pedidoCorrente.setTotal_pedido(total.add(balcaoController.pedidoCorrente.getTaxa_entrega()));
        }

        balcaoController.lblSubtotal.setText(OUtils.formataParaMoeda(total));
        balcaoController.lblTotal.setText(OUtils.formataParaMoeda(balcaoController.pedidoCorrente.getTotal_pedido()));
    }

    public void buscarProdutoTextField() {
        // Empty text opens the product window with no filter. Text that Util.isNaN accepts is
        // treated as a scale label or an internal code, and any other text becomes a description
        // search.
        String valor = balcaoController.iptPesquisarProduto.getText().trim();
        BigDecimal quantidade = BigDecimal.ONE;

        Integer digitosCodigo = SessaoController.parametroEmpresaLogado.getQuantidade_digito_codigo_balanca();
        Integer digitosPeso = SessaoController.parametroEmpresaLogado.getQuantidade_digito_peso_balanca();
        isBarCode = false;

        if (valor.isEmpty()) {
            consultaProdutos();
        } else {
            try {
                if (Util.isNaN(valor)) {
                    // The default label prefix "2" is written into the session parameters, so
                    // every later call sees it as well.
                    if (SessaoController.parametroEmpresaLogado.getDv_balanca() == null) {
                        SessaoController.parametroEmpresaLogado.setDv_balanca("2");
                    }
                    // The label is the prefix digit, then digitosCodigo code digits, then
                    // digitosPeso quantity digits. With 4 and 5, "2" + "0123" + "01250" gives code
                    // "0123" (characters 1 to 4) and quantity "01250" (characters 5 to 9).
                    if (valor.startsWith(SessaoController.parametroEmpresaLogado.getDv_balanca()) && valor.length() >= 8) {
                        Integer posicaoFimCodigo = digitosCodigo + 1;//pule o primeiro dígito
                        Integer posicaoFimPeso = (posicaoFimCodigo + digitosPeso);
                        String codigo = valor.substring(1, posicaoFimCodigo);
                        // parseInt drops leading zeros, so "0123" is looked up and shown as
                        // internal code "123".
                        Integer cod = Integer.parseInt(codigo);
                        produtoPesquisado = SessaoController.defaultDao.produtoDao.getByCodigoInterno(cod.toString());
                        String qnt = valor.substring(posicaoFimCodigo, posicaoFimPeso);

                        quantidade = formataQtdeBalanca(qnt);
                        balcaoController.iptPesquisarProduto.setText(cod.toString());

                        // When the capture mode is not "0", the label carries a value, not a
                        // weight, and the quantity is value / price at 2 places, HALF_UP. For
                        // example, 12.50 at 25.00 gives 0.50. Tare is taken off afterwards, in
                        // criarPedidoBalcao.
                        if (!SessaoController.parametroEmpresaLogado.getForma_captura_balanca().equals("0")) {
                            BigDecimal preco = produtoPesquisado.getPreco();
                            quantidade = quantidade.divide(preco, 2, RoundingMode.HALF_UP);
                            System.out.println("qtde 1: " + quantidade);
                        } else {
                            System.out.println("qtde 2: " + quantidade);
                        }

                        // The decoded quantity goes into the field and isBarCode is set, so
                        // confirmarPedido runs at the end of this method without an Enter key.
                        balcaoController.iptQntProduto.setText(quantidade.toString());
                        isBarCode = true;
                    } else {
                        //isto pode ser um produto pesado na balanca
                        consultaProdutoPorCodigo(valor);
                    }
                } else {
                    consultaProduto(valor);
                }
            } catch (Exception e) {
                // Any failure here ends up in this catch: a label shorter than its layout, a code
                // that does not parse, or a missing product. The user gets a not-found alert with
                // the search text selected.
                e.printStackTrace();
                Mensagem.mesagemAlerta("Produto não encontrado!", balcaoController.iptQntProduto.getScene().getWindow());
                balcaoController.iptPesquisarProduto.selectAll();
                balcaoController.iptPesquisarProduto.requestFocus();
            }
        }
        // isBarCode is also true when carregaProduto read the scale for a code typed by hand, so
        // scale items are confirmed straight away too.
        if (isBarCode) {
            confirmarPedido();
        }
    }

    public void consultaProduto(String descricao) {
        // The static controller reference is set before the window opens;
        // consultaProdutoController is then initialised, given the text and filtered, in that
        // order.
        ConsultaProdutoController.balcaoController = balcaoController;
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ConsultaProdutoFXML.fxml"), balcaoController.iptPesquisarProduto.getScene().getWindow());
        AppControllerController.consultaProdutoController.init();
        AppControllerController.consultaProdutoController.iptPesquisa.setText(descricao);
        AppControllerController.consultaProdutoController.updateFilteredData();
    }

    /**
     * A null product gives an alert naming the typed text. A scale product takes its weight from
     * the scale's "B" reading, adjusted by trataSeProdutoBalanca. Any other product gets quantity
     * 1 and the focus so the user can confirm it.
     */
    private void carregaProduto() {
        if (produtoPesquisado != null) {
            //seta o nome e carrega a qtde para confirmar a operação, ou seja pegando o produto pelo codigo interno;
            balcaoController.iptPesquisarProduto.setText(produtoPesquisado.getDescricao());
            if (produtoPesquisado.getBalanca()) {
                //carregaBalanca
                Balanca balanca = new Balanca(SessaoController.iniBalancas, produtoPesquisado.getBalanca_pesagem());
                String peso = balanca.getPesoBalcao(produtoPesquisado, "B", balcaoController.region);
                isBarCode = true;
                balcaoController.iptQntProduto.setText(trataSeProdutoBalanca(produtoPesquisado, new BigDecimal(peso)).toString());
            } else {
                balcaoController.iptQntProduto.setText("1");
                balcaoController.iptQntProduto.requestFocus();
                balcaoController.iptQntProduto.selectAll();
            }
        } else {
            Mensagem.mensagemAlerta("Produto " + balcaoController.iptPesquisarProduto.getText() + " não encontrado!");
        }

    }

    /**
     * Used for a product picked from the description search. Only products that allow fractional
     * sales read the scale here: a scale product reads its weight, a non-scale one starts at
     * "1.00", and every other product starts at "1".
     */
    public void carregaProdutoPesquisado(Produto produto) {
        //seta o nome e carrega a qtde para confirmar a operação, ou seja pegando o produto por descricao
        produtoPesquisado = produto;
        balcaoController.iptPesquisarProduto.setText(produtoPesquisado.getDescricao());
        if (Boolean.TRUE.equals(produtoPesquisado.getPermite_venda_fracionada())) {
            if (produtoPesquisado.getBalanca()) {
                isBarCode = true;
                //carregaBalanca
                Balanca balanca = new Balanca(SessaoController.iniBalancas, produtoPesquisado.getBalanca_pesagem());
                String peso = balanca.getPesoBalcao(produtoPesquisado, "B", balcaoController.region);
                balcaoController.iptQntProduto.setText(trataSeProdutoBalanca(produto, new BigDecimal(peso)).toString());
            } else {
                balcaoController.iptQntProduto.setText("1.00");
            }
        } else {
            balcaoController.iptQntProduto.setText("1");
        }

        balcaoController.iptQntProduto.requestFocus();
        balcaoController.iptQntProduto.selectAll();
    }

    /**
     * Rounds to 0 places and compares with compareTo, which ignores scale, so 2.00 is whole, while
     * 2.5 is not, since it rounds to 3.
     */
    public static boolean isWhole(BigDecimal bigDecimal) {
        return bigDecimal.setScale(0, RoundingMode.HALF_UP).compareTo(bigDecimal) == 0;

    }

    public void confirmarPedido() {
        // Text that ENumericoLong rejects, or a quantity of 0 or less, does nothing and shows no
        // message; a comma is read as the decimal point, so "1,5" becomes 1.5.
        if (Validacoes.ENumericoLong(balcaoController.iptQntProduto.getText())) {
            BigDecimal qnt = new BigDecimal(balcaoController.iptQntProduto.getText().replace(",", "."));
            if (qnt.doubleValue() > 0) {
                // Stock is checked by RulesUtil against the rows already in the table before any
                // other rule.
                if (ru.validaEstoqueProduto(produtoPesquisado, qnt, balcaoController.tblPedido.getItems(), balcaoController.iptPesquisarProduto.getScene().getWindow(), balcaoController.region)) {
                    // The typed-quantity limit does not apply to products with capture mode "V".
                    // With a limit of 50, typing 60 raises the alert and keeps the focus on the
                    // quantity field.
                    if (qnt.doubleValue() > SessaoController.parametroLogado.getMaximo_itens_digitacao() && !produtoPesquisado.getModo_captura_balanca().equals("V")) {
                        Mensagem.mesagemAlerta("A quantidade máxima permitida é " + SessaoController.parametroLogado.getMaximo_itens_digitacao() + "!", balcaoController.iptQntProduto.getScene().getWindow(), balcaoController.region);
                        balcaoController.iptQntProduto.requestFocus();
                        balcaoController.iptQntProduto.selectAll();
                        return;
                    }
                    boolean fracionado = produtoPesquisado.getPermite_venda_fracionada() == null ? false : produtoPesquisado.getPermite_venda_fracionada();
                    boolean usaBalanca = produtoPesquisado.getBalanca() == null ? false : produtoPesquisado.getBalanca();

                    // A product that is neither fractional nor a scale product must have a whole
                    // quantity: 1.5 is refused and 2.00 is accepted.
                    if (!fracionado && !usaBalanca && !isWhole(qnt)) {
                        Mensagem.mesagemAlerta("Este produto não pode ser vendido fracionado!", balcaoController.iptQntProduto.getScene().getWindow(), balcaoController.region);
                        balcaoController.iptQntProduto.requestFocus();
                        balcaoController.iptQntProduto.selectAll();
                        return;
                    }
                    if (qnt.doubleValue() > 0) {
                        // After the item is added, both fields are cleared and produtoPesquisado
                        // is reset, so the next search starts from nothing.
                        criarPedidoBalcao(produtoPesquisado, qnt);
                        balcaoController.iptPesquisarProduto.clear();
                        balcaoController.iptQntProduto.clear();
                        balcaoController.iptPesquisarProduto.requestFocus();
                        produtoPesquisado = new Produto();
                    } else {
                        Mensagem.mensagemAlerta("A QUANTIDADE NÃO PODE SER ZERADA");
                        balcaoController.iptQntProduto.requestFocus();
                        balcaoController.iptQntProduto.selectAll();
                    }
                } else {
                    balcaoController.iptPesquisarProduto.requestFocus();
                    balcaoController.iptPesquisarProduto.selectAll();
                }
            }
        }
    }

    private void addProduto(Produto p, BigDecimal qnt) {
        // The three prices are read again from the database by product id, so the values stored on
        // p are replaced before pricing.
        p.setPreco_balcao(SessaoController.defaultDao.produtoService.CustomQueryBigdecimal("Select preco_balcao  from produto where id_produto= " + p.getId_produto()));
        p.setPreco(SessaoController.defaultDao.produtoService.CustomQueryBigdecimal("Select preco  from produto where id_produto= " + p.getId_produto()));
        p.setPreco_delivery(SessaoController.defaultDao.produtoService.CustomQueryBigdecimal("Select preco_delivery  from produto where id_produto= " + p.getId_produto()));

        List<Pedido_item> itens = new ArrayList<>(itensPedido);
        Pedido_item itm = new Pedido_item();
        // The item is credited to the current user or, when there is none, to the current waiter.
        if (SessaoController.usuarioCorrente == null) {
            itm = new Pedido_item(p, qnt, SessaoController.garconCorrente);
        } else {
            itm = new Pedido_item(p, qnt, SessaoController.usuarioCorrente);
        }
        // A counter sale uses preco_balcao and any other type uses preco_delivery, but only when
        // that price is positive; otherwise the price set by the constructor stays.
        if (PedidoBalcaoController.tipo.equals("balcao")) {
            if (p.getPreco_balcao() != null && p.getPreco_balcao().doubleValue() > 0) {
                itm.setPreco(p.getPreco_balcao());
            }
        } else {
            if (p.getPreco_delivery() != null && p.getPreco_delivery().doubleValue() > 0) {
                itm.setPreco(p.getPreco_delivery());
            }
        }
        // The total is rounded to 2 places, HALF_EVEN under type "A" and DOWN otherwise. For 3.99
        // × 1.255 = 5.00745, that gives 5.01 and 5.00 respectively.
        if (SessaoController.parametroLogado.getTipoVendaECF().equals("A")) {
            itm.setTotal(itm.getPreco().multiply(qnt).setScale(2, RoundingMode.HALF_EVEN));
        } else {
            itm.setTotal(itm.getPreco().multiply(qnt).setScale(2, RoundingMode.DOWN));
        }

        itm.setProduto(p.getDescricao());
        itm.setBalanca(p.getBalanca());
        // This call replaces the one above, and the next lines force true for fractional products,
        // so the flag ends up as isBarCode or fractional.
        itm.setBalanca(isBarCode);
        if (Boolean.TRUE.equals(p.getPermite_venda_fracionada())) {
            itm.setBalanca(true);
        }
        itm.setEvento(p.getEvento());
        // The cost is set by event type before the item joins the list.
        calcularCusto(itm);

        itm.setProduto(p.getDescricao());
        itens.add(itm);

        //grava o horario da entrega
        if (balcaoController.cbEntregaProgramada.isSelected()) {
            LocalDate ldt = balcaoController.iptDataEntrega.getValue();
            balcaoController.pedidoCorrente.setEntrega_programada(Boolean.TRUE);
            balcaoController.pedidoCorrente.setHora_entrega(DataUtil.asDate(ldt));

            SessaoController.defaultDao.pedidoService.merge(balcaoController.pedidoCorrente);

        }
        // After the rows are replaced, isBarCode is reset so the next manual entry is not flagged,
        // the totals are recomputed, and the table scrolls to the new last row.
        itensPedido.clear();
        itensPedido.addAll(itens);
        balcaoController.tblPedido.setItems(itensPedido);
        balcaoController.tblPedido.refresh();
        isBarCode = false;
        calcularTotalPedido();
        //move o scroll para o item adicionado
        balcaoController.tblPedido.scrollTo(balcaoController.tblPedido.getItems().size() - 1);
    }

    /**
     * Opens the URL with a User-Agent header and returns its input stream; the caller must close
     * it. An IOException is rethrown as a RuntimeException.
     */
    private InputStream read(String url) {
        try {
            URL rul = new URL(url);
            HttpURLConnection httpcon = (HttpURLConnection) rul.openConnection();
            httpcon.addRequestProperty("User-Agent", "Mozilla/4.0");
            return httpcon.getInputStream();
        } catch (IOException e) {
            e.toString();
            throw new RuntimeException(e);
        }
    }

    /**
     * For fractional products, the last N digits (N being the configured decimal places) become
     * the fraction: "01250" with N = 3 gives 1.250. Otherwise all the digits are read as an
     * integer, so "00003" gives 3.
     */
    private BigDecimal formataQtdeBalanca(String qnt) {
        if (Boolean.TRUE.equals(produtoPesquisado.getPermite_venda_fracionada())) {
            String inteiro = qnt.substring(0, qnt.length() - SessaoController.parametroEmpresaLogado.getQuantidade_casas_decimais_balanca());
            String decimais = qnt.substring(inteiro.length(), qnt.length());
            return new BigDecimal(inteiro + "." + decimais);
        } else {
            return new BigDecimal(Integer.parseInt(qnt));
        }
    }

    /**
     * Acts only for products with a scale setting and a weight above 100. A whole number is then
     * divided by 10 to the configured decimal places, so 1250 gives 12.50 with 2 and 1.250 with 3.
     * Other decimal settings leave it unchanged, and a non-whole value raises an alert and is
     * returned as is.
     */
    private BigDecimal trataSeProdutoBalanca(Produto pp, BigDecimal peso) {
        if (pp.getBalanca_pesagem() != null) {

            if (peso.doubleValue() > 100) {
                if (peso.doubleValue() > 1 && OUtils.isInteiro(peso)) {//deu numero inteiro
                    Integer decimais = SessaoController.parametroEmpresaLogado.getQuantidade_casas_decimais_balanca();
                    if (decimais != null) {
                        if (decimais == 2) {
                            peso = peso.divide(new BigDecimal(100), decimais, RoundingMode.HALF_UP);
                        }
                        if (decimais == 3) {
                            peso = peso.divide(new BigDecimal(1000), decimais, RoundingMode.HALF_UP);
                        }
                    }
                } else {
                    Mensagem.mensagemAlerta("Informe um Peso inferior a 100Kg!");
                }
            }
        }
        return peso;
    }

    /**
     * Looks the text up as an internal code and loads it. On failure it shows an alert and
     * restores the search text and focus on the next pulse through runLater.
     */
    private void consultaProdutoPorCodigo(String valor) {
        try {
            produtoPesquisado = SessaoController.defaultDao.produtoDao.getByCodigoInterno(valor);
            carregaProduto();
        } catch (Exception e) {
            e.printStackTrace();
            Mensagem.mensagemAlerta("Produto não encontrado!");
            Platform.runLater(() -> {
                balcaoController.iptPesquisarProduto.selectAll();
                balcaoController.iptPesquisarProduto.requestFocus();
            });

        }
    }

    /**
     * Used when the search text is empty: the product window opens and is initialised with no
     * filter.
     */
    private void consultaProdutos() {
        ConsultaProdutoController.balcaoController = balcaoController;
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ConsultaProdutoFXML.fxml"), balcaoController.iptPesquisarProduto.getScene().getWindow());
        AppControllerController.consultaProdutoController.init();
    }

    public void calcularCusto(Pedido_item pi) {
        BigDecimal custo = BigDecimal.ZERO;
        // Switching on a String throws NullPointerException when evento is null, so every item
        // reaching here needs an event.
        switch (pi.getEvento()) {
            case "Pizza":
                // For "Pizza", the cost comes from the product's pizza size; any error is logged
                // and leaves the item's cost unchanged.
                try {
                    Produto pr = SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(), new Produto());
                    custo = FichaTecnicaView.calcularCustoPizza(pr.getTamanho_pizza());
                    pi.setCusto(custo);
                } catch (Exception e) {
                    LogUtils.error(e);
                }
                break;
            case "Montagem":
                custo = FichaTecnicaView.calcularCustoMontagem(pi);
                pi.setCusto(custo);
                break;
            case "Ficha Técnica":
                custo = FichaTecnicaView.calcularFichaTecnica(pi);
                pi.setCusto(custo);
                break;
            default:
                // The default case uses the average cost when it is positive and the plain cost
                // otherwise, so an average of 0 with a cost of 4.20 gives 4.20.
                Produto produto = SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(), new Produto());
                custo = (produto.getCusto_medio() != null && !(produto.getCusto_medio().doubleValue() <= 0)
                        ? produto.getCusto_medio() : produto.getCusto());
                pi.setCusto(custo);

                break;
        }

    }

}
