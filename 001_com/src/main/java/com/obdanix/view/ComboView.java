/*
 * Runs a JavaFX ordering screen for combo and assembly products: it fills the controller's grid
 * with product buttons, turns a click into a Pedido_item, and for "Montagem" products walks the
 * user through the product's assembly steps one group at a time. Each pick in a step becomes a
 * Pedido_item appended to itensCombos, and the whole list is stored as JSON in the current item's
 * sabores_pizza. processarItensCombo then recomputes prices for every item in itens, either
 * splitting a "Combo" price across its ficha tecnica components or adding picked component prices
 * to an assembly item. processaTreeTableView rebuilds the tree table from itens and their JSON
 * children, and calcularTotal refreshes the total label. Much of the state lives on the
 * ComboController (grid, scroll pane, step index, buttons, labels, table view), and all of it must
 * be set before the grid methods run.
 */
package com.obdanix.view;

import com.google.gson.reflect.TypeToken;
import com.obdanix.ECF.model.Ficha_tecnica;
import com.obdanix.ECF.model.Grupo;
import com.obdanix.ECF.model.Grupo_montagem_produto;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Produto_montagem;
import com.obdanix.controller.ComboController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.OUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public class ComboView {

    private ComboController comboController;
    public List<Pedido_item> itens;
    private List<Pedido_item> itensMontagem;

    /**
     * Refers to the same object that adicionarPedido added to itens for the current "Montagem"
     * product, so writing its sabores_pizza in criarPedidoMontagem changes the item that the tree
     * shows and processarItensCombo prices.
     */
    private Pedido_item itemPedido;
    static TreeItem<Pedido_item> item;
    /**
     * Static, so every instance and every resize listener reads and overwrites one shared width;
     * it is recomputed from the scroll pane width before each use.
     */
    static Number larguraButton = null;
    static Number alturaButton = 100;
    TreeItem<Pedido_item> root = new TreeItem<>();
    List<TreeItem<Pedido_item>> combos = new ArrayList();
    /**
     * Picks made in the steps of the current "Montagem" item; adicionarPedido replaces it with a
     * new list for each new assembly product, so earlier items keep the JSON already written into
     * their own sabores_pizza.
     */
    public List<Pedido_item> itensCombos = new ArrayList<>();
    private List<Pedido_item> itensCupom = new ArrayList<>();
    static Number width = 0;
    static Number heigth = 0;
    /**
     * Assembly steps of the current "Montagem" product, indexed by comboController.selecaoAtual.
     */
    public List<Grupo_montagem_produto> etaps = new ArrayList<>();
    /**
     * Picks still allowed in the current step: it is set to the step's quantidade_maxima when that
     * step's grid loads and drops by one per pick. A value of zero or less, together with
     * selecaoAtual equal to etaps.size(), means every step is done.
     */
    public Integer qntos = 0;

    public String toNext = "";

    /**
     * Creates the grid, the current product list and gmp on the controller so the grid methods can
     * clear and fill them; the scroll pane, buttons, labels and table view used later are not
     * created here and must already be set on the controller.
     */
    public ComboView(ComboController cc) {
        this.comboController = cc;
        itens = new ArrayList<>();
        itemPedido = new Pedido_item();
        comboController.idGridAcao = new GridPane();
        comboController.produtosCorrentes = new ArrayList();

        comboController.gmp = new Grupo_montagem_produto();

    }

    /**
     * The color is concatenated straight into -fx-text-fill, so callers can append further CSS
     * declarations after a semicolon, as gridProdutosPrincipal does with the bold weight.
     */
    public void stylizeLabe(Label label, Integer size, String color) {
        label.setFont(Font.font(size));
        label.setStyle("-fx-text-fill:" + color);
    }

    /**
     * Shows the starting grid: it clears the controller's grid, lists the combo and assembly
     * products, resets the controller's current group and lays out one button per product. A click
     * adds the product through adicionarPedido and then redraws the tree.
     */
    public void gridProdutosPrincipal() {
        comboController.idGridAcao.getChildren().clear();

        comboController.idGridAcao.setVgap(2);
        comboController.idGridAcao.setHgap(2);
        comboController.idGridAcao.setMinHeight(474);
        comboController.idGridAcao.setMinWidth(800);

        List<Produto> produtos = SessaoController.defaultDao.produtoDao.listarProdutosCombosMontagem();

        comboController.produtosCorrentes = produtos;
        comboController.gmp = new Grupo_montagem_produto();

        // Buttons fill columns 0 to 3, because coluna resets only once it passes qntidadeColunas,
        // so each row holds four; a fifth product goes to column 0 of row 1.
        int row = 0;
        int coluna = 0;
        int qntidadeColunas = 3;

        for (Produto pro : produtos) {
            VBox vbox = new VBox();

            HBox boxCodio = new HBox();
            Label codigo = new Label(pro.getReferencia() + "\n");
            stylizeLabe(codigo, 10, "white");
            boxCodio.getChildren().add(codigo);
            boxCodio.setAlignment(Pos.TOP_LEFT);

            HBox boxDescricao = new HBox();
            Label descricao = new Label(pro.getDescricao());
            stylizeLabe(descricao, 12, "white;-fx-font-weight: bold;");
            descricao.setAlignment(Pos.CENTER);
            descricao.setContentDisplay(ContentDisplay.RIGHT);
            descricao.setWrapText(true);
            boxDescricao.getChildren().add(descricao);
            boxDescricao.setAlignment(Pos.CENTER);

            vbox.getChildren().addAll(boxCodio, boxDescricao);
            HBox.setHgrow(vbox, Priority.NEVER);
            HBox.setHgrow(vbox, Priority.ALWAYS);

            Button button = new Button();
            VBox.setVgrow(button, Priority.ALWAYS);

            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            button.setPrefSize(Double.MAX_VALUE, Double.MAX_VALUE);

            // Assembly products get their own style class; the same "Montagem" check in
            // adicionarPedido starts the step flow.
            if (pro.getEvento().equals("Montagem")) {
                button.getStyleClass().add("btn-theme-j");
            } else {
                button.getStyleClass().add("btn-primary-j");

            }
            button.setStyle("-fx-font-size:13px; -fx-font-weigth:bold;");
            button.setFocusTraversable(false);
            button.setAlignment(Pos.CENTER);

            button.setOnAction(event -> {

                // adicionarPedido sets this same label again, and for a "Montagem" product
                // carregarGridItemCombo then replaces it with the first step's count and group
                // name.
                comboController.changeLabelTopo(pro.getDescricao() + " " + OUtils.formataParaMoeda(pro.getPreco()));

                adicionarPedido(pro);

                processaTreeTableView();
            });

            // The width is a quarter of the scroll pane minus a margin. With an 800 px pane this
            // gives 800 / 4 - 14 = 186 px, while the resize listener below uses a 12 px margin
            // instead.
            larguraButton = comboController.scrollProdutos.getWidth() / (qntidadeColunas + 1) - (14);

            // On every width change the button is pinned to the new quarter width while its height
            // stays fixed at 90 px.
            comboController.scrollProdutos.widthProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {

                larguraButton = (comboController.scrollProdutos.getWidth() / (qntidadeColunas + 1)) - (12);

                button.setPrefSize(larguraButton.doubleValue(), 90);
                button.setMinSize(larguraButton.doubleValue(), 90);
                button.setMaxSize(larguraButton.doubleValue(), 90);

            });

            button.setPrefSize(larguraButton.doubleValue(), 90);
            button.setMinSize(larguraButton.doubleValue(), 90);
            button.setMaxSize(larguraButton.doubleValue(), 90);

            descricao.widthProperty().add(button.widthProperty());

            VBox.setVgrow(button, Priority.ALWAYS);
            // A JavaFX node has only one parent, so adding descricao here moves it out of
            // boxDescricao. The graphic ends up holding boxCodio, the now empty boxDescricao, and
            // then the label.
            vbox.getChildren().add(descricao);
            button.setGraphic(vbox);

            comboController.idGridAcao.add(button, coluna, row);

            coluna++;
            if (coluna > qntidadeColunas) {
                coluna = 0;
                row++;
            }
        }
        // The grid goes into the scroll pane only after every button has been added.
        comboController.scrollProdutos.setContent(comboController.idGridAcao);

    }

    /**
     * Opens a GET connection with browser-like User-Agent and Accept headers and returns the
     * response body stream. Any IOException, including a malformed URL or an HTTP error status,
     * yields null instead, so callers must check for null and close the stream.
     */
    private InputStream read(String url_imagem) {
        try {
            URL rul = new URL(url_imagem);
            HttpURLConnection httpcon = (HttpURLConnection) rul.openConnection();
            httpcon.addRequestProperty("User-Agent", "Mozilla/4.0");
            httpcon.addRequestProperty("Accept", "text/html, image/gif, image/jpeg,image/png");
            return httpcon.getInputStream();
        } catch (IOException e) {
            e.toString();
            return null;
        }
    }

    /**
     * Adds one unit of produto as a new top-level item and gives it a cost. For assembly products
     * it also starts the step flow at step 0, and it ends by recomputing the prices of every item.
     */
    public void adicionarPedido(Produto produto) {

        this.comboController.changeLabelTopo(produto.getDescricao() + " " + OUtils.formataParaMoeda(produto.getPreco()));

        Pedido_item pi = new Pedido_item();

        // When a counter controller is present, the item is built for the logged user, or for the
        // waiter when no user is set. Otherwise it is tied to the current table, its waiter and
        // that table's current order, so mesaCorrente must be non-null here.
        if (comboController.balcaoController != null) {
            pi = new Pedido_item(produto, BigDecimal.ONE, SessaoController.usuarioCorrente == null ? SessaoController.garconCorrente : SessaoController.usuarioCorrente);
        } else {
            pi = new Pedido_item(produto.getId_produto(), new BigDecimal(BigInteger.ONE), SessaoController.mesaCorrente, SessaoController.garconCorrente, SessaoController.mesaCorrente.getPedido_corrente(), produto);
        }

        if (produto.getEvento().equals("Montagem")) {

            // Average cost is used only when it is present and greater than zero; a null or 0.00
            // custo_medio falls back to custo.
            BigDecimal custo = produto.getCusto_medio() != null && !(produto.getCusto_medio().doubleValue() <= 0) ? produto.getCusto_medio() : produto.getCusto();

            pi.setCusto(custo);

        } else {

            // The cost is the sum of quantity × unit cost of the ficha tecnica products, as in
            // criarPedidoMontagem.
            BigDecimal custo = SessaoController.defaultDao.produtoService.
                    CustomQueryBigdecimal("select sum(f.custo * p.quantidade) total from produto f, ficha_tecnica p where f.id_produto = p.id_produto and p.id_produto_principal = " + produto.getId_produto());

            pi.setCusto(custo);

        }

        itens.add(pi);

        if (produto.getEvento().equals("Montagem")) {

            itemPedido = pi;

            // Steps are loaded for the product just added, and the grid visits them in the order
            // of the returned list.
            etaps = SessaoController.defaultDao.produtoDao.listarEtapasMontagem(itemPedido.getId_produto());
            
            // Restarting at step 0 and starting a fresh itensCombos keeps picks made for an
            // earlier assembly item out of this item's JSON.
            comboController.selecaoAtual = 0;
            comboController.btnProximo.setDisable(false);
            comboController.btnVoltar.setDisable(false);

            itensCombos = new ArrayList<>();
            
            carregarGridItemCombo("NORMAL");

        }

        // Runs for every product added, so even a plain product triggers a full recomputation of
        // all items in itens.
        processarItensCombo();
    }

    /**
     * Recomputes derived prices for every item in itens on each call. A "Combo" item is expanded
     * from its ficha tecnica into component items whose totals share out the combo's own total.
     * Any other item whose sabores_pizza holds picked components has its price and total rebuilt
     * from the product price plus those picks, when valor_montagem_incidem is set.
     */
    public void processarItensCombo() {

        for (Pedido_item pi : itens) {

            Produto pro = SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(), new Produto());

            if (pro.getEvento().equals("Combo")) {

                // Components are rebuilt from the ficha tecnica on every call rather than read
                // back from sabores_pizza, so repeated calls give the same split.
                List<Ficha_tecnica> itensDaFicha = SessaoController.defaultDao.produtoDao.listarProdutosDaFichaTecnica(pi.getId_produto());

                List<Pedido_item> itensDoCombo = new ArrayList<>();

                itensDaFicha.stream().forEach((pros) -> {

                    Produto proCombo = SessaoController.defaultDao.produtoService.getByID(pros.getId_produto(), new Produto());

                    // This uses the same counter or table choice as adicionarPedido, with the
                    // quantity taken from the ficha row.
                    if (comboController.balcaoController != null) {

                        itensDoCombo.add(new Pedido_item(SessaoController.defaultDao.produtoService.getByID(pros.getId_produto(), new Produto()), pros.getQuantidade(), SessaoController.usuarioCorrente == null ? SessaoController.garconCorrente : SessaoController.usuarioCorrente));

                    } else {

                        itensDoCombo.add(new Pedido_item(pros.getId_produto(), pros.getQuantidade(), SessaoController.mesaCorrente, SessaoController.garconCorrente, SessaoController.mesaCorrente.getPedido_corrente(), proCombo));
                    }
                });

                // totalCombo is the combo item's own total, and totalProdutosReal is what the
                // components cost at their own prices. That sum must be non-zero, or the division
                // below throws ArithmeticException.
                BigDecimal totalCombo = pi.getTotal();

                BigDecimal totalProdutosReal = itensDoCombo.stream().map(Pedido_item::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add);

                // Each component gets the share of totalCombo that its own total has of
                // totalProdutosReal. With a 10.00 combo and three components of 5.00 each, 5 * 100
                // / 15 gives 33.33 percent, and 10.00 * 33.33 / 100 = 3.333 is cut DOWN to 3.33
                // for each. preco is that total divided by the quantity, which must be non-zero.
                itensDoCombo.stream().map((pii) -> {
//                 Calculando o percentual de participação de cada item no total
                    BigDecimal percentual = pii.getTotal()
                            .multiply(new BigDecimal("100"))
                            .divide(totalProdutosReal, 2, RoundingMode.HALF_UP)
                            .setScale(2, BigDecimal.ROUND_HALF_UP);

//                    Calculando o novo valor baseado no percentual e no total do combo
                    BigDecimal novoResultado = totalCombo
                            .multiply(percentual)
                            .divide(new BigDecimal("100"), 2, RoundingMode.DOWN);
//                  Atualizando o pedido com o valor calculado
                    pii.setTotal(novoResultado.setScale(2, RoundingMode.HALF_UP));
//                    Ajustando o preço
                    pii.setPreco(novoResultado.divide(pii.getQuantidade(), 2, RoundingMode.HALF_UP));

                    // The forEach below overwrites this JSON, leaving each component's
                    // sabores_pizza with only the combo product's id as text.
                    pii.setSabores_pizza(OUtils.gson.toJson(pro));

                    return pii;

                }).forEach((pii) -> {

                    pii.setSabores_pizza(pro.getId_produto().toString());

                });

                // In the example the three totals add up to 9.99, so the last component's total
                // gets the missing 0.01 and becomes 3.34, while its preco keeps the value from
                // before the adjustment. The size check keeps get from running on an empty ficha.
                if (itensDoCombo.size() > 0) {
                    // Verificando e ajustando as diferenças de arredondamento

                    BigDecimal totalProdutosCalculados = itensDoCombo.stream()
                            .map(Pedido_item::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add);

                    itensDoCombo.get(itensDoCombo.size() - 1).setTotal(itensDoCombo.
                            get(itensDoCombo.size() - 1).getTotal().add(
                                    ((totalCombo.subtract(totalProdutosCalculados)
                                            .setScale(2, RoundingMode.HALF_UP)))));

                    // The combo item keeps its component list as JSON here, and
                    // processaTreeTableView reads it back as child rows.
                    pi.setSabores_pizza(OUtils.gson.toJson(itensDoCombo));
                }

            } else {

                // Every non-combo item lands here, plain products as well as assembly items. Gson
                // returns null for a null sabores_pizza, which skips the repricing.
                Type listType = new TypeToken<ArrayList<Pedido_item>>() {
                }.getType();

                List<Pedido_item> itensDaMontagem = OUtils.gson.fromJson(pi.getSabores_pizza(), listType);
                // Price and total restart from the product price before the picks are added, so
                // repeated calls never count a pick twice. For example, a 30.00 product with picks
                // of 5.00 and 3.00 ends with preco and total both at 38.00.
                if (pro.getValor_montagem_incidem() && itensDaMontagem != null) {
                    pi.setTotal(pro.getPreco());
                    pi.setPreco(pro.getPreco());
                    itensDaMontagem.stream().map((itemMontagem) -> {
                        pi.setPreco(pi.getPreco().add(itemMontagem.getPreco()));
                        return itemMontagem;
                    }).forEach((itemMontagem) -> {
                        pi.setTotal(pi.getTotal().add(itemMontagem.getTotal()));
                    });
                }

            }

        }

    }

    /**
     * Loads the grid for the step at comboController.selecaoAtual. When every step is done and no
     * picks remain, it returns to the main product grid and disables the navigation buttons
     * instead.
     */
    public void carregarGridItemCombo(String type) {

        // With 2 steps, selecaoAtual at 2 and qntos at 0, the flow is finished. If selecaoAtual is
        // 2 but qntos is still above zero, control falls into the next branch instead.
        if ((etaps.size() - comboController.selecaoAtual) == 0 && qntos <= 0) {
            gridProdutosPrincipal();

            comboController.btnProximo.setDisable(true);
            comboController.btnVoltar.setDisable(true);

            comboController.lblTopo.setText("Faça o Pedido");
        } else if (comboController.selecaoAtual <= etaps.size()) {

            comboController.btnProximo.setDisable(false);
            comboController.btnVoltar.setDisable(false);

            try {

                // An index past the last step throws IndexOutOfBoundsException, which the empty
                // catch below absorbs, so the grid keeps whatever it showed.
                Grupo_montagem_produto gmp = etaps.get(comboController.selecaoAtual);

                // Resets the pick counter to this step's maximum, so coming back to a step starts
                // its count over.
                qntos = gmp.getQuantidade_maxima();

                comboController.idGridAcao.getChildren().clear();

                comboController.idGridAcao.setVgap(2);
                comboController.idGridAcao.setHgap(2);
                comboController.idGridAcao.setMinHeight(474);

                // Each call adds another listener that makes the grid's width follow the scroll
                // pane's width.
                comboController.scrollProdutos.widthProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                        comboController.idGridAcao.setPrefWidth(newValue.doubleValue());
                        comboController.idGridAcao.setMaxWidth(newValue.doubleValue());
                        comboController.idGridAcao.setMinWidth(newValue.doubleValue());
                    }
                });

                Grupo grupo = SessaoController.defaultDao.grupoService.getByID(gmp.getId_grupo(), new Grupo());

                comboController.changeLabelTopo(qntos + " x " + grupo.getDescricao());

                List<Produto_montagem> produtos = SessaoController.defaultDao.produtoDao.
                        listarProdutosParaMontagemPorGrupo(gmp.getId_grupo_montagem_produto());

                comboController.gmp = gmp;
                comboController.g = grupo;

                comboController.produtosCorrentes = new ArrayList();

                int row = 0;
                int coluna = 0;
                int qntidadeColunas = 3;

                for (Produto_montagem pro : produtos) {

                    // Only id, description, cost and evento are selected; criarPedidoMontagem
                    // reads the id, cost and evento from this object.
                    Produto proo = SessaoController.defaultDao.produtoService.
                            getByIDCustomQuery("select id_produto,descricao,custo,evento from produto where id_produto = " + pro.getId_produto(), new Produto());
                    // This is the row for this product within this step, and its price goes into
                    // the button text.
                    Produto_montagem pm = SessaoController.defaultDao.produtoMontagemService.
                            getByIDCustomQuery("select pm.id_produto_montagem, pm.id_produto, pm.preco, pm.quantidade_max, pm.id_grupo_montagem_produto From produto_montagem  pm, produto p where pm.id_produto = p.id_produto "
                                    + "and pm.id_produto = " + pro.getId_produto() + " and pm.id_grupo_montagem_produto = " + gmp.getId_grupo_montagem_produto() + " order by p.descricao ", new Produto_montagem());

                    Button button = new Button(proo.getDescricao() + "\n" + OUtils.formataParaMoeda(pm.getPreco()));
                    button.getStyleClass().add("btn-roxo");
                    button.setFocusTraversable(false);
                    button.setStyle("-fx-font-size:13px;");
                    button.setAlignment(Pos.CENTER);
                    button.setWrapText(true);

                    button.setOnAction(event -> {
                        // The click passes pro, the row from the group listing, so the stored
                        // price and quantity come from it rather than from pm.
                        criarPedidoMontagem(proo, grupo, pro);
                    });

                    larguraButton = comboController.scrollProdutos.getWidth() / (qntidadeColunas + 1) - (14);

                    comboController.scrollProdutos.widthProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {

                        larguraButton = (comboController.scrollProdutos.getWidth() / (qntidadeColunas + 1)) - (12);

                        button.setPrefSize(larguraButton.doubleValue(), 90);
                        button.setMinSize(larguraButton.doubleValue(), 90);
                        button.setMaxSize(larguraButton.doubleValue(), 130);

                    });

                    button.setPrefSize(larguraButton.doubleValue(), 90);
                    button.setMinSize(larguraButton.doubleValue(), 90);
                    button.setMaxSize(larguraButton.doubleValue(), 130);

                    VBox vbox = new VBox();
                    Label preco = new Label(OUtils.formataParaMoeda(proo.getPreco()));
                    stylizeLabe(preco, 10, "white");
                    Label descricao = new Label(proo.getDescricao());
                    descricao.setWrapText(true);
                    stylizeLabe(descricao, 13, "white;");

                    descricao.setAlignment(Pos.TOP_LEFT);
                    descricao.setAlignment(Pos.BOTTOM_RIGHT);

                    // With GRAPHIC_ONLY the button text is not drawn, and what shows is the vbox
                    // with the description label.
                    button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    button.setWrapText(true);
                    vbox.getChildren().add(descricao);
                    button.setGraphic(vbox);
                    VBox.setVgrow(descricao, Priority.ALWAYS);

                    comboController.idGridAcao.add(button, coluna, row);

                    coluna++;
                    if (coluna > qntidadeColunas) {
                        coluna = 0;
                        row++;
                    }

                }
                comboController.scrollProdutos.setContent(comboController.idGridAcao);
            } catch (IndexOutOfBoundsException e) {

            }
        } else {
            // When selecaoAtual has moved past the step count, it is stepped back by one and
            // nothing is loaded.
            comboController.selecaoAtual--;
        }

    }

    /**
     * Records one pick for the current step: it builds the component item with its cost, appends
     * it to itensCombos and rewrites the assembly item's sabores_pizza with the whole list. It
     * then lowers the step's remaining count, opens the next step when the count reaches zero, and
     * recomputes prices and the tree.
     */
    public void criarPedidoMontagem(Produto proo, Grupo grupo, Produto_montagem pro) {
        Pedido_item i = new Pedido_item();

        // For a product with a ficha tecnica, the cost is built ingredient by ingredient: 2 units
        // at 1.50 plus 1 at 3.00 give 6.00. Otherwise the product's own cost is used.
        if (proo.getEvento().equals("Ficha Técnica")) {

            List<Ficha_tecnica> ficha = SessaoController.defaultDao.fichaTecnicaService.customSelect("select * from ficha_tecnica where id_produto_principal = " + proo.getId_produto(), new Ficha_tecnica());

            BigDecimal custoDaFicha = BigDecimal.ZERO;

            for (Ficha_tecnica ficha_tecnica : ficha) {
                BigDecimal qnt = ficha_tecnica.getQuantidade();
                BigDecimal custo = SessaoController.defaultDao.produtoService.CustomQueryBigdecimal("select custo from produto where id_produto = " + ficha_tecnica.getId_produto());
                custoDaFicha = custoDaFicha.add(qnt.multiply(custo));
            }
            i.setCusto(custoDaFicha);

        } else {
            i.setCusto(proo.getCusto());
        }

        i.setId_produto(proo.getId_produto());
        // The total is set to the unit price as given, without multiplying by quantidade_max.
        i.setPreco(pro.getPreco());
        i.setQuantidade(pro.getQuantidade_max());
        i.setTotal(pro.getPreco());

        itensCombos.add(i);

        // The whole list is serialized each time, so the JSON holds every pick made so far for
        // this assembly item.
        itemPedido.setSabores_pizza(OUtils.gson.toJson(itensCombos));

        // With a step maximum of 2, the first pick leaves 1 and relabels to "1 x" and the group
        // name. The second pick reaches 0 and opens the next step.
        qntos = qntos - 1;

        if (qntos == 0) {
            comboController.selecaoAtual++;
            carregarGridItemCombo("NORMAL");
        } else {
            comboController.changeLabelTopo(qntos + " x " + grupo.getDescricao());
        }

        processarItensCombo();

        processaTreeTableView();

    }

    /**
     * Rebuilds the tree table from scratch. Each item in itens becomes a top-level row, and the
     * items parsed from its sabores_pizza JSON become its children.
     */
    public void processaTreeTableView() {

        // This local root shadows the root field, and each call builds a fresh tree.
        TreeItem<Pedido_item> root = new TreeItem<>();

        root.getChildren().clear();

        for (Pedido_item pi : itens) {

            TreeItem<Pedido_item> menu = new TreeItem<>(pi);

            Type listType = new TypeToken<ArrayList<Pedido_item>>() {
            }.getType();

            // Gson returns null for a null sabores_pizza, so items without picks or components get
            // no children.
            List<Pedido_item> is = OUtils.gson.fromJson(pi.getSabores_pizza(), listType);

            if (is != null) {
                is.stream().map((ps) -> new TreeItem<>(ps)).forEach((item) -> {
                    menu.getChildren().add(item);
                });
            }

            root.getChildren().add(menu);
            // This looks up row itens.size() - 1 in the tree still on screen, before setRoot below
            // replaces it.
            comboController.expandTreeView(comboController.tableView.getTreeItem(itens.size() - 1));
        }

        comboController.tableView.setRoot(root);
        comboController.tableView.setShowRoot(false);

        // Once the new root is set, the row at index itens.size() - 1 is handed to expandTreeView.
        comboController.expandTreeView(comboController.tableView.getTreeItem(itens.size() - 1));

        // The total label is refreshed every time the tree is rebuilt.
        calcularTotal();

    }

    /**
     * Sums only top-level item totals, so combo components and picks shown as children are not
     * counted a second time; an empty itens shows zero.
     */
    public void calcularTotal() {

        BigDecimal total = new BigDecimal(BigInteger.ZERO);

        for (Pedido_item pi : itens) {
            total = total.add(pi.getTotal());
        }

        comboController.lblValorTotal.setText(OUtils.formataParaMoeda(total));
    }

}
