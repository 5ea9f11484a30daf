/*
 * Drives a two-step JavaFX pizza order screen: step one lists pizza sizes, each with buttons for
 * its flavour counts, and step two lets the operator pick flavours and add-ons for the chosen
 * product. Picking a product fills the shared pizza line item and switches to step two, where
 * flavour and add-on buttons append to two in-memory lists. Every change to those lists rebuilds
 * the summary grid, which then reprices the pizza and enables confirm only when the flavour count
 * matches the product. On confirm, the add-on items and the pizza item are sent either to the
 * counter screen or to the session's temporary items, depending on which static controller
 * reference is set.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Ficha_tecnica;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Sabor_pizza;
import com.obdanix.factory.ButtonFactory;
import com.obdanix.factory.LabelFactory;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.TamanhoPizza;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class PizzariaController implements Initializable {

    @FXML
    public AnchorPane contentPizza;
    /**
     * Product chosen in step one; its size name picks the flavour price column and its flavour
     * count limits how many flavours can be added.
     */
    private Produto pizzaSelecionada;
    @FXML
    private AnchorPane passo2;
    private AnchorPane passo1;
    private GridPane gridSabores;
    @FXML
    private Label lblPizza;
    @FXML
    private AnchorPane gridSelecionados;
    Number width = 210;
    /**
     * Flavours picked for the current pizza, in click order; the same flavour may appear more than
     * once.
     */
    private List<Sabor_pizza> saboresSelecionados = new ArrayList<Sabor_pizza>();
    /**
     * Add-on line items picked in step two; on confirm the pizza item is appended after them.
     */
    private List<Pedido_item> itens = new ArrayList<Pedido_item>();
    /**
     * Line item for the pizza itself, filled in stages by selecionarPizza, processarRegraValor and
     * confirmar.
     */
    private Pedido_item item = new Pedido_item();
    @FXML
    private Button btnCancelar;
    @FXML
    private Button btnConfirmar;
    @FXML
    private Button btnVoltar;
    @FXML
    private AnchorPane anchTotais;
    @FXML
    private AnchorPane conteudo;
    private GridPane gridAdicionais;
    @FXML
    private ScrollPane scrollsabores;
    @FXML
    private ScrollPane scrollAdicionais;
    /**
     * Summary grid of chosen flavours and add-ons, placed inside gridSelecionados once in init and
     * cleared and refilled by each montarGridResultado call.
     */
    GridPane gPane = new GridPane();
    @FXML
    private Label lblTotalPizza;
    @FXML
    private Label lblTotalAdicionais;
    @FXML
    private Label lblTotal;
    @FXML
    private TextArea iptRecado;
    @FXML
    private Label lblPrincipal;
    @FXML
    private Button btnCancelar1;
    /**
     * All flavours for the selected size, loaded in PassoTwo; the flavour grid filters this list
     * rather than querying again.
     */
    List<Sabor_pizza> saboresPizza = new ArrayList<>();

    /**
     * Whichever of these two static references is non-null decides which session ids
     * selecionarPizza stamps on items and where confirmar and the cancel handlers send the
     * operator; confirmar clears the reference it used.
     */
    public static PedidoBalcaoController balcaoController;
    public static HomeController homeController;
    @FXML
    private VBox gridOne;
    @FXML
    private VBox boxLEft;
    @FXML
    private AnchorPane ancAdcs;
    @FXML
    private Label lblAdc;
    @FXML
    private AnchorPane scrolllSabores;
    @FXML
    private TextField iptFiltroSabores;
    @FXML
    private AnchorPane centrall;
    @FXML
    private AnchorPane centralPasso2;


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        init();
    }

    /**
     * Creates a placeholder product before PassoOne so later code has a non-null pizzaSelecionada,
     * then attaches the summary grid.
     */
    public void init() {
        pizzaSelecionada = new Produto();
        PassoOne();
        gridSelecionados.getChildren().add(gPane);
    }

    private void reponsiveLayout() {
        System.out.println("RESPONSIVE");

        // The listener fires on every change to the content bounds and rebuilds both grids with a
        // column count picked from the width. The space left after a reserved 545 px is split into
        // colunas + 1 parts, because each grid row holds one more button than colunas. Example:
        // width 1500 falls in XL, giving (1500 - 545) / 5 = 191 px per flavour button.
        conteudo.boundsInLocalProperty().addListener((observable, oldValue, newValue) -> {

            double w = newValue.getWidth();


            if (w >= 1443) {

                // Tamanho XL

                criarGridSabores(4, iptFiltroSabores.getText().toUpperCase(), (conteudo.getBoundsInParent().getWidth() - 545) / 5);
                scrollsabores.setContent(gridSabores);

                criarGridAdicionais(3, (conteudo.getBoundsInParent().getWidth() - 545) / 4);
                scrollAdicionais.setContent(gridAdicionais);
            } else if (w >= 1239 && w < 1443) {


                // Tamanho LG

                criarGridSabores(4, iptFiltroSabores.getText().toUpperCase(), (conteudo.getBoundsInParent().getWidth() - 545) / 5);
                scrollsabores.setContent(gridSabores);

                criarGridAdicionais(3, (conteudo.getBoundsInParent().getWidth() - 545) / 4);
                scrollAdicionais.setContent(gridAdicionais);
            } else if (w >= 1038 && w < 1239) {
                // TAMANHO MD
                criarGridSabores(3, iptFiltroSabores.getText().toUpperCase(), (conteudo.getBoundsInParent().getWidth() - 545) / 4);
                scrollsabores.setContent(gridSabores);

                criarGridAdicionais(2, (conteudo.getBoundsInParent().getWidth() - 545) / 3);
                scrollAdicionais.setContent(gridAdicionais);
            } else if (w >= 836 && w < 1038) {
                // TAMANHO SM
                criarGridSabores(2, iptFiltroSabores.getText().toUpperCase(), (conteudo.getBoundsInParent().getWidth() - 545) / 3);

                criarGridAdicionais(1, (conteudo.getBoundsInParent().getWidth() - 545) / 2);
                scrollAdicionais.setContent(gridAdicionais);

                scrollsabores.setContent(gridSabores);
            } else if (w < 836) {
                // TAMANHO XS
                criarGridSabores(1, iptFiltroSabores.getText().toUpperCase(), (conteudo.getBoundsInParent().getWidth() - 545) / 2);
                criarGridAdicionais(1, (conteudo.getBoundsInParent().getWidth() - 545) / 2);
                scrollAdicionais.setContent(gridAdicionais);

                scrollsabores.setContent(gridSabores);
            }
        });


    }


    //Recebe o primeiro tamanho de pizza selecionado pelo operador.
    public void selecionarPizza(Produto p) {
        pizzaSelecionada = p;
        item.setId_produto(pizzaSelecionada.getId_produto());
        item.setQuantidade(BigDecimal.ONE);

        // With a home controller the item is tied to the current table's order and the waiter;
        // otherwise only a user id is set, taken from the logged user or, when there is none, from
        // the waiter.
        if (homeController != null) {
            item.setId_pedido(SessaoController.mesaCorrente.getPedido_corrente());
            item.setId_usuario(SessaoController.garconCorrente.getId_usuario());
        } else {
            Integer codigo = SessaoController.usuarioCorrente == null
                    ? SessaoController.garconCorrente.getId_usuario()
                    : SessaoController.usuarioCorrente.getId_usuario();
            item.setId_usuario(codigo);

        }
        // These fields are set before any flavour is chosen; price, total, message and cost are
        // added later by processarRegraValor and confirmar.
        item.setDt_pedido(new Date());
        item.setSituacao("Pedido");
        item.setEvento("Pizza");
        PassoTwo();
    }

    /**
     * Resets every selection list and the pizza item so that re-entering step one never carries
     * flavours or add-ons over from a previous pizza.
     */
    private void PassoOne() {
        gridOne.setVisible(true);
        btnVoltar.setDisable(true);
        btnConfirmar.setDisable(true);
        // Takes step two off the screen; PassoTwo clears contentPizza and adds it back.
        contentPizza.getChildren().remove(passo2);
        lblPrincipal.setText("SELECIONE A PIZZA");
        saboresSelecionados = new ArrayList<Sabor_pizza>();
        itens = new ArrayList<Pedido_item>();
        item = new Pedido_item();


        montarPasso1();
    }

    /**
     * Builds one block per pizza size: a size heading followed by a row of buttons, one per
     * product of that size, labelled with its flavour count, e.g. "2 Sabores".
     */
    public void montarPasso1() {
        // Busca a lista de tamanhos de Pizza
        List<String> tamanhos = SessaoController.defaultDao.produtoDao.tamanhosPizza();

        // Ordena os tamanhos da pizza para ser exibidos sempre na mesma ordem
        ordernarTamanhosDaPizza(tamanhos);

        // Para cada tamanho encontrado, monta uma linha com botoes de acesso a pizzaria
        for (String s : tamanhos) {

            // label para separar o tamanho
            Text tamanho = new Text(s);
            tamanho.setStyle("-fx-text-fill: white; -fx-font-size:20px;");
            gridOne.getChildren().add(tamanho);
            HBox linha = new HBox();
            List<Produto> listProdOrd = SessaoController.defaultDao.produtoDao.listarPizzasPorTamanho(s);

            for (Produto p : listProdOrd) {
                Button button = new Button(p.getNumero_sabores().toString() + " Sabores");
                button.setPrefWidth(130);
                button.setMaxWidth(150);
                button.getStyleClass().add("btn-theme-j");
                button.setStyle("-fx-font-weight: bold");
                button.setPrefHeight(80);
                linha.getChildren().add(button);
                // Each button captures its own product, so clicking it starts step two for that
                // exact size and flavour count.
                button.setOnAction(event -> {
                    selecionarPizza(p);
                });

            }
            HBox.setHgrow(gridOne, Priority.ALWAYS);
            linha.setSpacing(2);
            gridOne.getChildren().add(linha);
        }
    }

    /**
     * Maps each size name to a TamanhoPizza, sorts by its position and rewrites the caller's list
     * in place with each size's description, so the caller sees the sorted order in the same list
     * object.
     */
    public void ordernarTamanhosDaPizza(List<String> tamanhos) {

        List<TamanhoPizza> pizzas = new ArrayList<>();

        for (String s : tamanhos) {
            pizzas.add(TamanhoPizza.findTamanho(s));
        }

        Collections.sort(pizzas, (o1, o2) -> o1.getPosicao().compareTo(o2.getPosicao()));

        tamanhos.clear();
        for (TamanhoPizza tp : pizzas) {
            tamanhos.add(tp.getDescricao());
        }

    }

    /**
     * Replaces step one with step two, loads the flavours for the chosen size, and builds the
     * first grids at the XL layout (4 flavour columns, 3 add-on columns) before the resize
     * listener takes over.
     */
    private void PassoTwo() {
        gridOne.setVisible(false);
        lblPizza.setText(pizzaSelecionada.getDescricao());
        lblPrincipal.setText("SELECIONE OS SABORES E ADICIONAIS");
        contentPizza.getChildren().clear();
        contentPizza.getChildren().add(passo2);


        // Loaded once per pizza; filtering and resizing work on this list and do not query it
        // again.
        saboresPizza = SessaoController.defaultDao.produtoDao.listarSabores(pizzaSelecionada.getTamanho_pizza());


        criarGridSabores(4, iptFiltroSabores.getText().toUpperCase().toUpperCase(), (conteudo.getBoundsInParent().getWidth() - 545) / 5);
        reponsiveLayout();


        criarGridAdicionais(3, (conteudo.getBoundsInParent().getWidth() - 545) / 4);
        scrollAdicionais.setContent(gridAdicionais);
        btnVoltar.setDisable(false);

    }


    /**
     * Rebuilds the flavour grid from scratch from saboresPizza, keeping flavours whose upper-cased
     * description contains desc, sorted alphabetically. An empty desc keeps every flavour. The
     * grid is always set as the scroll pane's content at the end, so callers do not need to set it
     * again.
     */
    private void criarGridSabores(int colunas, String desc, Number widthButton) {

        gridSabores = new GridPane();

        gridSabores.setVgap(2);
        gridSabores.setHgap(2);
        gridSabores.setMinHeight(254);
        gridSabores.setMinWidth(370);

        GridPane.setHgrow(scrollsabores, Priority.ALWAYS);
        GridPane.setConstraints(scrollsabores, 0, 0);
        GridPane.setVgrow(scrollsabores, Priority.ALWAYS);

        System.out.println("COLUNAS " + colunas);

        // desc is expected already upper-cased, as every caller passes it; the description is
        // upper-cased here so matching ignores case.
        List<Sabor_pizza> saboresFiltro = saboresPizza.stream()
                .filter(p -> p.getDescricao().toUpperCase().contains(desc)
                        || p.getDescricao().toUpperCase().startsWith(desc)
                        || p.getDescricao().toUpperCase().endsWith(desc))
                .collect(Collectors.toList());

        System.out.println("S " + saboresFiltro.size());

        // Ordena a lista de sabores por ordem alfabetica
        saboresFiltro.sort((o1, o2) -> o1.getDescricao().compareTo(o2.getDescricao()));


        int col = 0;
        int row = 0;
        for (Sabor_pizza sp : saboresFiltro) {
            try {

                // Each label is the flavour name on one line and its price for the selected size
                // on the next.
                String label = sp.getDescricao() + "\n";
                try {
                    label += OUtils.formataParaMoeda(valorPeloTamanho(sp, pizzaSelecionada));
                } catch (Exception e) {
                    label += OUtils.formataParaMoeda(BigDecimal.ZERO);
                }

                Button b = new JFXButton(label);
                b.setPrefSize(Double.MAX_VALUE, Double.MAX_VALUE);
                // This second call replaces the size set just above, giving a fixed 60 px height
                // and the computed width plus one pixel.
                b.setPrefSize(widthButton.doubleValue() + 1, 60);
                b.setStyle("-fx-font-weight: bold; -fx-font-size:11px;" +
                        "-fx-background-color:#E65100;-fx-text-fill:white;");
                b.wrapTextProperty().setValue(true);
                b.setWrapText(true);
                b.setTextAlignment(TextAlignment.CENTER);
                b.setFocusTraversable(false);
                b.setAlignment(Pos.BOTTOM_CENTER);
                b.setOnAction(event -> {
                    // A flavour is added only while fewer than numero_sabores are chosen; further
                    // clicks do nothing. Example: on a 2-flavour pizza the third click is ignored
                    // until one is removed.
                    if (saboresSelecionados.size() < pizzaSelecionada.getNumero_sabores()) {
                        saboresSelecionados.add(sp);
                        montarGridResultado();
                        // After a pick made while filtering, the filter is cleared and the grid
                        // rebuilt at 4 columns so every flavour shows again.
                        if (!iptFiltroSabores.getText().isEmpty()) {
                            iptFiltroSabores.setText("");
                            criarGridSabores(4, iptFiltroSabores.getText().toUpperCase().toUpperCase(), (conteudo.getBoundsInParent().getWidth() - 545) / 5);

                        }
                    }
                });

                gridSabores.add(b, col, row);


                col = col + 1;

                // col resets only after going past colunas, so each row holds colunas + 1 buttons:
                // 4 gives five per row, matching the width divided by 5.
                if (col > colunas) {
                    col = 0;
                    row = row + 1;


                }
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
        scrollsabores.setContent(gridSabores);
    }

    @SuppressWarnings("empty")
    private void criarGridAdicionais(int colunas, Number widthButton) {

        gridAdicionais = new GridPane();

        gridAdicionais.setVgap(2);
        gridAdicionais.setHgap(2);
        gridAdicionais.setMinHeight(254);
        gridAdicionais.setMinWidth(370);

        GridPane.setHgrow(scrollAdicionais, Priority.ALWAYS);
        GridPane.setConstraints(scrollAdicionais, 0, 0);
        GridPane.setVgrow(scrollAdicionais, Priority.ALWAYS);

        int col = 0;
        int row = 0;


        List<Produto> pds = SessaoController.defaultDao.produtoDao.listarAdicionais();

        // With no add-ons at all, the add-on panel and its label are removed from the left column.
        if (pds.size() == 0) {
            boxLEft.getChildren().remove(ancAdcs);
            boxLEft.getChildren().remove(lblAdc);
        }


        for (Produto adicional : pds) {
            Button b = ButtonFactory.getButtonThemeJ(adicional.getDescricao() + "\n" +
                    OUtils.formataParaMoeda(adicional.getPreco()));
            b.setTextAlignment(TextAlignment.CENTER);
            b.setPrefSize(widthButton.doubleValue(), 80);
            // Each click creates a new item for one unit of the add-on, so clicking twice adds two
            // separate items.
            b.setOnAction(event -> {
                Pedido_item pi = new Pedido_item();
                pi.setId_produto(adicional.getId_produto());
                pi.setQuantidade(BigDecimal.ONE);
                pi.setDt_pedido(new Date());

                //Desabilita a incidencia da taxa de servico em pedido DELIVERY.

                try {
                    if (SessaoController.pedidoCorrente.getTipo_pedido().equals("D")) {
                        pi.setIncide_taxa_servico(false);
                    } else {
                        pi.setIncide_taxa_servico(adicional.getIncide_taxa_servico());
                    }

                } catch (Exception e) {
                    pi.setIncide_taxa_servico(adicional.getIncide_taxa_servico());

                }

                // With no current order the rate is zero, so no fee value is set. Otherwise fee =
                // price x rate / 100, cut to 2 decimals. Example: 7.99 at 10 gives 79.90 / 100 =
                // 0.799, stored as 0.79.
                BigDecimal taxaServico = SessaoController.pedidoCorrente == null ? BigDecimal.ZERO : SessaoController.pedidoCorrente.getTaxa_servico();
                if (pi.getIncide_taxa_servico()) {

                    if (taxaServico.doubleValue() > 0) {
                        if (SessaoController.pedidoCorrente.getTipo_pedido().equals("D")) {
                            pi.setTaxa_servico_valor(BigDecimal.ZERO);
                        } else {
                            pi.setTaxa_servico_valor(adicional.getPreco().multiply(SessaoController.pedidoCorrente.getTaxa_servico())
                                    .divide(new BigDecimal(100), 2, RoundingMode.DOWN));
                        }
                    }
                }


                pi.setProduto(SessaoController.defaultDao.produtoDao.getDescricao(pi.getId_produto()));


                // Same user and order stamping as selecionarPizza, so add-ons carry the same ids
                // as the pizza item.
                if (homeController != null) {
                    pi.setId_pedido(SessaoController.mesaCorrente.getPedido_corrente());
                    pi.setId_usuario(SessaoController.garconCorrente.getId_usuario());
                } else {
                    pi.setId_usuario(SessaoController.usuarioCorrente == null
                            ? SessaoController.garconCorrente.getId_usuario()
                            : SessaoController.usuarioCorrente.getId_usuario());
                }

                // O custo do adicional e copiado do produto; sem custo, fica zerado
                if (adicional.getCusto() != null) {
                    pi.setCusto(adicional.getCusto());
                } else {
                    pi.setCusto(BigDecimal.ZERO);
                }
                pi.setPreco(adicional.getPreco());
                pi.setSituacao("Pedido");
                // Quantity is always one, so the item total equals the add-on price.
                pi.setTotal(adicional.getPreco());
                pi.setEvento("Adicional");


                // Adding to itens and rebuilding the summary also reprices the pizza and refreshes
                // the totals through processarRegraValor.
                itens.add(pi);
                montarGridResultado();
            });

            gridAdicionais.add(b, col, row);


            col = col + 1;

            if (col > colunas) {
                col = 0;
                row = row + 1;
            }
        }

    }

    @SuppressWarnings("empty")
    public void montarGridResultado() {
        gPane.getChildren().clear();
        GridPane.setHgrow(gridSelecionados, Priority.ALWAYS);
        GridPane.setVgrow(gridSelecionados, Priority.ALWAYS);
        gPane.setHgap(5);
        gPane.setVgap(5);
        int row = 0;

        for (Sabor_pizza sp : saboresSelecionados) {
            Label lDesct = LabelFactory.getWhiteLabel(sp.getDescricao(), 15);
            lDesct.setPrefWidth(280);
            gPane.add(lDesct, 1, row);
            gPane.add(LabelFactory.getWhiteLabel(OUtils.formataParaMoeda(valorPeloTamanho(sp, pizzaSelecionada)), 15), 2, row);

            JFXButton b = new JFXButton("");
            b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            b.setStyle("-fx-background-color:#F44336");
            FontAwesomeIconView check = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
            check.setSize("20");
            check.setFill(Paint.valueOf("fff"));
            b.setGraphic(check);
            b.setPrefWidth(80);
            b.setOnAction(event -> {
                // List.remove(Object) drops only the first equal entry, so removing one of two
                // identical flavours leaves the other.
                saboresSelecionados.remove(sp);
                montarGridResultado();
            });

            gPane.add(b, 3, row);
            row++;

        }
        for (Pedido_item adicional : itens) {
            gPane.add(LabelFactory.getWhiteLabel("Adicional: ", 15), 0, row);
            gPane.add(LabelFactory.getWhiteLabel(SessaoController.defaultDao.produtoDao.getDescricao(adicional.getId_produto()), 15), 1, row);
            gPane.add(LabelFactory.getWhiteLabel(OUtils.formataParaMoeda(adicional.getPreco()), 15), 2, row);

            Button b = new Button("");
            b.getStyleClass().add("btn-warning");
            b.getStyleClass().add("remove");
            b.setPrefWidth(80);
            b.setOnAction(event -> {
                // Besides removing the add-on, this clears the flavour filter and rebuilds the
                // flavour grid at 3 columns, then returns focus to the filter box.
                itens.remove(adicional);
                montarGridResultado();
                iptFiltroSabores.clear();
                criarGridSabores(3, iptFiltroSabores.getText().toUpperCase(), (conteudo.getBoundsInParent().getWidth() - 545) / 4);
                iptFiltroSabores.requestFocus();
            });
            gPane.add(b, 3, row);
            row++;
        }
        processarRegraValor();
    }

    /**
     * Prices the pizza item only once exactly numero_sabores flavours are chosen. If any flavour
     * uses rule "M" the price is the highest flavour value; otherwise it is the average. Example:
     * 40.00 and 50.00 give 50.00 under "M" and 90.00 / 2 = 45.00 otherwise.
     */
    public void processarRegraValor() {
        BigDecimal total = new BigDecimal(BigInteger.ZERO);
        BigDecimal Maior = new BigDecimal(BigInteger.ZERO);
        StringBuilder sabo = new StringBuilder();
        // Prices and totals change only once exactly numero_sabores flavours are chosen, and
        // confirm is enabled only then. With fewer chosen, the labels keep their last values.
        if (saboresSelecionados.size() == pizzaSelecionada.getNumero_sabores()) {
            //percorre todos os sabores na pizza selecionada.
            String regraTratada = "";
            for (Sabor_pizza sp : saboresSelecionados) {
                // Stops at the first "M", so a single flavour with rule "M" makes the whole pizza
                // use the highest price.
                if (sp.getRegra_preco().equals("M")) {
                    regraTratada = "M";
                    break;
                } else
                    regraTratada = "P";
            }

            int size = 1;
            for (Sabor_pizza sp : saboresSelecionados) {
                // Builds the kitchen text with one line per flavour: "1 " for a single flavour, or
                // a fraction such as "1/2 " when there are two, with no newline after the last
                // one.
                String qnt = saboresSelecionados.size() == 1 ? "1 " : "1/" + saboresSelecionados.size() + " ";
                sabo.append(qnt);
                sabo.append(sp.getDescricao());
                if (size < saboresSelecionados.size())
                    sabo.append("\n");
                size++;

                total = total.add(valorPeloTamanho(sp, pizzaSelecionada));
                if (valorPeloTamanho(sp, pizzaSelecionada).doubleValue() > Maior.doubleValue()) {
                    Maior = valorPeloTamanho(sp, pizzaSelecionada);
                }
            }
            BigDecimal precoPedido = new BigDecimal(BigInteger.ZERO);
            if (regraTratada.equals("P")) {
                // The quotient keeps the scale of the sum and rounds half up, e.g. 40.00 + 40.00 +
                // 41.00 = 121.00 / 3 = 40.33.
                precoPedido = total.divide(new BigDecimal(saboresSelecionados.size()), RoundingMode.HALF_UP);
            } else {
                precoPedido = Maior;
            }

            item.setPreco(precoPedido);
            item.setTotal(precoPedido);

            item.setMensagem(sabo.toString());
            // The fee flag is read from the pizza product each time the price is recomputed, not
            // taken from any flavour.
            item.setIncide_taxa_servico(SessaoController.defaultDao.produtoDao.isIncideTaxaServico(item.getId_produto()));
            if (SessaoController.pedidoCorrente != null) {
                // Fee = total x rate / 100, cut to 2 decimals; e.g. 45.00 at 10 gives 4.50. It is
                // set only when the product has the fee and the rate is above zero.
                if (item.getIncide_taxa_servico() && SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0)
                    item.setTaxa_servico_valor(item.getTotal().multiply(SessaoController.pedidoCorrente.getTaxa_servico())
                            .divide(new BigDecimal(100), 2, RoundingMode.DOWN).setScale(2));
            } else {
                // Without a current order there is no fee at all, so both the flag and the value
                // are reset.
                item.setIncide_taxa_servico(false);
                item.setTaxa_servico_valor(BigDecimal.ZERO);
            }

            lblTotalPizza.setText(OUtils.formataParaMoeda(precoPedido));
            // The add-on total sums each item's total, starting from zero, so an empty list shows
            // 0 and the grand total equals the pizza price.
            BigDecimal totalAdicionais = itens.stream().map(Pedido_item::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
            lblTotalAdicionais.setText(OUtils.formataParaMoeda(totalAdicionais));
            lblTotal.setText(OUtils.formataParaMoeda(precoPedido.add(totalAdicionais)));
            btnConfirmar.setDisable(false);
        } else {
            btnConfirmar.setDisable(true);
        }

    }

    //Metodo central para retornar o valor de um sabor de pizza para o tamanho selecionado.
    public BigDecimal valorPeloTamanho(Sabor_pizza sp, Produto pizza) {
        if (pizza.getTamanho_pizza() != null)
            switch (pizza.getTamanho_pizza()) {
                case "Fatia":
                    return sp.getFatia_valor();
                case "Brotinho":
                    return sp.getBrotinho_valor();
                case "Pequena":
                    return sp.getPequena_valor();
                case "Media":
                    return sp.getMedia_valor();
                case "Grande":
                    return sp.getGrande_valor();
                case "Gigante":
                    return sp.getGigante_valor();
                case "Familia":
                    return sp.getFamilia_valor();
                case "Extra":
                    return sp.getExtra_valor();
                case "Customizada":
                    return sp.getCustomizada_valor();
                case "Customizada 1":
                    return sp.getCustomizada1_valor();
                case "Customizada 2":
                    return sp.getCustomizada2_valor();
                case "Customizada 3":
                    return sp.getCustomizada3_valor();
                case "Customizada 4":
                    return sp.getCustomizada4_valor();
                default:
                    return BigDecimal.ZERO;
            }
        else
            return BigDecimal.ZERO;
    }

    @FXML
    private void cancelar(ActionEvent event) {

        if (balcaoController != null) {
            Modulo.fecharJanela(btnCancelar.getScene());
        } else {
            Modulo.toHome2();
        }

    }

    @FXML
    private void confirmar(ActionEvent event) {
        StringBuilder recado = new StringBuilder();

        recado.append(item.getMensagem() + " \n");

        int size = 1;
        // Each add-on is added to the message as "1 " followed by its description, and any missing
        // cost is set to zero.
        for (Pedido_item i : itens) {
            i.setSituacao("Pedido");

            recado.append("1 " + SessaoController.defaultDao.produtoDao.getDescricao(i.getId_produto()));
            if (i.getCusto() == null) {
                i.setCusto(BigDecimal.ZERO);
            }
            size++;
        }

        // The operator's free-text note goes on its own line at the end of the message, and only
        // when it is not empty.
        if (!iptRecado.getText().isEmpty()) {
            recado.append("\n");
            recado.append(iptRecado.getText());
        }
        item.setMensagem(recado.toString());
        // Stores the chosen flavours as JSON, including any duplicates.
        item.setSabores_pizza(OUtils.gson.toJson(saboresSelecionados));
        //SetCusto
        for (Sabor_pizza sabor : saboresSelecionados) {
            // Selects every technical-sheet row whose flavour id, in any of the per-size columns,
            // matches this flavour.
            List<Ficha_tecnica> ficha = SessaoController.defaultDao.fichaTecnicaService.customSelect("select * from ficha_tecnica where (" + sabor.getId_sabor_pizza() + "=id_sabor_pizza_fatia) or ("
                    + sabor.getId_sabor_pizza() + "=id_sabor_pizza_brotinho) or ("
                    + sabor.getId_sabor_pizza() + "=id_sabor_pizza_pequena) or ("
                    + sabor.getId_sabor_pizza() + "=id_sabor_pizza_media) or ("
                    + sabor.getId_sabor_pizza() + "=id_sabor_pizza_grande) or ("
                    + sabor.getId_sabor_pizza() + "=id_sabor_pizza_gigante) or ("
                    + sabor.getId_sabor_pizza() + "=id_sabor_pizza_familia) or ("
                    + sabor.getId_sabor_pizza() + "=id_sabor_pizza_extra) or ("
                    + sabor.getId_sabor_pizza() + "=id_sabor_pizza_customizada) or ("
                    + sabor.getId_sabor_pizza() + "=id_sabor_pizza_customizada1) or ("
                    + sabor.getId_sabor_pizza() + "=id_sabor_pizza_customizada2) or ("
                    + sabor.getId_sabor_pizza() + "=id_sabor_pizza_customizada3) or ("
                    + sabor.getId_sabor_pizza() + "=id_sabor_pizza_customizada4)", new Ficha_tecnica());

            // Each ingredient row adds quantity x unit cost to the item cost, e.g. 0.2 x 30.00 =
            // 6.00. A failure on one row is printed to the console and skips only that row.
            for (Ficha_tecnica ficha_tecnica : ficha) {
                try {
                    // quantidade do insumo na ficha tecnica
                    BigDecimal qnt = ficha_tecnica.getQuantidade();
                    // custo unitario do insumo
                    BigDecimal custo = SessaoController.defaultDao.produtoService.CustomQueryBigdecimal("select custo from produto" +
                            " where id_produto = " + ficha_tecnica.getId_produto());
                    item.setCusto(item.getCusto().add(qnt.multiply(custo)));
                } catch (Exception e) {
                    System.out.println("ERRO AO CALCULAR O CUSTO");
                }

            }
        }

        item.setProduto(SessaoController.defaultDao.produtoDao.getDescricao(item.getId_produto()));
        // The pizza is appended after the add-ons, so it is the last item sent.
        itens.add(item);

        // The counter path closes the window, then hands each item to the counter view one by one.
        // The home path adds all items to the session's temporary list and goes home. Clearing the
        // static reference afterwards means the next pizza opened must have the reference set
        // again.
        if (balcaoController != null) {
            Modulo.fecharJanela(conteudo.getScene());
            for (Pedido_item pi : itens) {
                pi.setProduto(SessaoController.defaultDao.produtoDao.getDescricao(pi.getId_produto()));
                pi.setBalanca(false);
                balcaoController.balcaoView.criarPedidoBalcao(pi);
            }
            balcaoController = null;
        } else if (homeController != null) {
            SessaoController.itensTemporarios.addAll(itens);
            Modulo.toHome2();
            homeController = null;
        }

    }

    @FXML
    private void voltar(ActionEvent event) {
        Modulo.toPizzaria(conteudo);

    }

    @FXML
    private void cancelar2(ActionEvent event) {
        if (balcaoController != null) {
            Modulo.fecharJanela(btnCancelar.getScene());
        } else {
            Modulo.toHome2();
        }
    }


    @FXML
    private void onEnterFilterSabores(KeyEvent event) {
        criarGridSabores(3, iptFiltroSabores.getText().toUpperCase(), (conteudo.getBoundsInParent().getWidth() - 545) / 4);
    }

    @SuppressWarnings("Duplicates")
    @FXML
    private void abreTeclado(ActionEvent event) throws IOException {
        OUtils.abreTecladoAlpha();
    }

    @FXML
    private void onmovemouse(MouseEvent event) {

    }
}
