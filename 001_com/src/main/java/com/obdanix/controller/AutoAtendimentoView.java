/*
 * Builds the self-service ordering screen on the controller's panes: a row of group buttons, a
 * grid of product buttons for the chosen group, and a checkout list of the order's items.
 * carregarGrupos loads the groups and draws their buttons. Clicking a group loads its products
 * through carregarProdutos, unless rows are already cached, and then montarGridProdutos shows
 * them. A product click appends a Pedido_item to controller.itens, the list that
 * montarGridCheckout and calcularTotais later read and change. Missing photos are downloaded into
 * local folders before being shown.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.model.Grupo_auto_atendimento;
import com.obdanix.ECF.model.Grupo_auto_atendimento_produto;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.animations.FadeInRightTransition;
import com.obdanix.components.JFXSnackbar;
import com.obdanix.components.JFXSnackbarLayout;
import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.OUtils;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

public class AutoAtendimentoView {

    private AutoatendimentoFXMLController controller;
    private List<Grupo_auto_atendimento> grupos;
    /**
     * Products of the group last passed to carregarProdutos; montarGridProdutos reads it, so it
     * must hold that group's products before the group's rows are first built.
     */
    private List<Grupo_auto_atendimento_produto> produtos;
    /**
     * Built product rows per group, keyed by the group's description. Once a key is present, that
     * group's products are neither queried nor rebuilt again, so groups sharing a description
     * share one set of rows.
     */
    private HashMap<String, List<HBox>> gruposProdutos;

    public AutoAtendimentoView(AutoatendimentoFXMLController controller) {
        this.controller = controller;
        this.controller.gridProdutos.getChildren().clear();
        this.controller.gridGrupos.getChildren().clear();
        // Binding the label to the list's size keeps the item count current on every add or
        // remove, with no further calls needed.
        this.controller.lblNumItens.textProperty().bind(Bindings.size(this.controller.itens).asString());
        gruposProdutos = new HashMap<>();
    }

    public void carregarGrupos() {
        grupos = new ArrayList<>();
        // The list returned by the service replaces the empty one created just above.
        grupos = SessaoController.defaultDao.grupoAutoAtendimentoService.list();
        System.out.println("GRUPOS SIZE: " + grupos.size());
        montarGridGrupos();
    }

    public void carregarProdutos(Grupo_auto_atendimento g) {
        produtos = new ArrayList<>();
        // Products are selected by the group's id appended to the query text; the result replaces
        // the field that montarGridProdutos reads next.
        produtos = SessaoController.defaultDao.grupoAutoAtendimentoProdutoService.customSelect("Select * from grupo_auto_atendimento_produto where id_grupo_auto_atendimento = " + g.getId_grupo_auto_atendimento());
        System.out.println("VEIO " + produtos.size());
    }

    public void montarGridGrupos() {
        // Clearing first keeps repeated calls from stacking duplicate buttons.
        controller.gridGrupos.getChildren().clear();
        grupos.forEach((g) -> {
            JFXButton button = new JFXButton("");
            setCache(button);
            button.setRipplerFill(Paint.valueOf("#f96167"));
            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            button.setStyle("-fx-background-color: #ffe461");
            button.setPrefSize(200, 90);
            VBox b = new VBox();
            setCache(b);
            // The download has to come before the Image is built, because the image is read from
            // the local folder; it is scaled to fit 75x75 with its ratio kept.
            downloadFotoGrupo(g);
            ImageView img = new ImageView(new Image("file:C:\\Chef\\Autoatendimento\\" + g.getFoto(), 75, 75, true, true));
            setCache(img);
            Label l = new Label(g.getDescricao());
            setCache(l);
            l.setTextFill(Paint.valueOf("#f96167"));
            l.setStyle("-fx-font-weight: bold; -fx-font-size: 15px;");
            b.getChildren().add(img);
            b.getChildren().add(l);
            b.setAlignment(Pos.TOP_CENTER);
            button.setGraphic(b);
            button.setFocusTraversable(false);
            button.setOnAction(a -> {
                // Only a group without cached rows queries its products; a cached group goes
                // straight to display.
                if (gruposProdutos.get(g.getDescricao()) == null) {
                    carregarProdutos(g);
                }
                montarGridProdutos(g);
            });
            controller.gridGrupos.getChildren().add(button);
        });
    }

    /**
     * Every node built here goes through this, turning on bitmap caching tuned for speed.
     */
    private void setCache(Node node) {
        node.setCache(true);
        node.setCacheHint(CacheHint.SPEED);
    }

    private void downloadFotoGrupo(Grupo_auto_atendimento g) {
        if (!new File("C:\\Chef\\Autoatendimento\\" + g.getFoto()).exists()) {
            try {
                String link = "http://" + Conexao.ip + ":8080/" + (SessaoController.tipoSistema.equalsIgnoreCase("PRODUÇÃO") ? "" : "app");
                OUtils.downloadFile2(link + "/Chef/Autoatendimento/" + g.getFoto(), "C:\\Chef\\Autoatendimento\\");
            } catch (Exception e) {
                // Failures are printed and not rethrown, so the group button is still built.
                e.printStackTrace();
            }
        }
    }

    /**
     * A photo given as a full address is saved under the last part of its path.
     */
    private String nomeArquivoFoto(String foto) {
        return foto != null && foto.startsWith("http") ? foto.substring(foto.lastIndexOf('/') + 1) : foto;
    }

    private void downloadFotoProduto(String foto) {
        // Existence is checked by the derived file name, so a product given as a full address is
        // downloaded once and then found locally. The foto must not be null because of the
        // startsWith call below; the caller checks this.
        if (!new File("C:\\Chef\\Produtos\\" + nomeArquivoFoto(foto)).exists()) {
            try {
                System.out.println("FAZENDO DOWNLOAD DO ARQUIVO PELO LINK ");
                String link = "http://" + Conexao.ip + ":8080/" + (SessaoController.tipoSistema.equalsIgnoreCase("PRODUÇÃO") ? "" : "app");
                System.out.println(link);
                System.out.println("ARQUIVO: " + link + "/Chef/Produtos/" + foto);
                // A full address is fetched as given; a relative name is fetched from the server
                // path built above.
                if (foto.startsWith("http")) {
                    OUtils.downloadFile2(foto, "C:\\Chef\\Produtos\\");
                } else {
                    OUtils.downloadFile2(link + "/Chef/Produtos/" + foto, "C:\\Chef\\Produtos\\");
                }
            } catch (Exception e) {
                System.out.println("erro");
                e.printStackTrace();
            }
        }
    }

    public void montarGridProdutos(Grupo_auto_atendimento g) {

        // monta as linhas de produtos do grupo só na primeira vez e guarda no cache
        if (gruposProdutos.get(g.getDescricao()) == null) {
            controller.gridProdutos.getChildren().clear();
            int sizeTotal = produtos.size();
            int numSize = 1;
            HBox hbox = new HBox();
            setCache(hbox);
            List<HBox> boxs = new ArrayList<>();
            hbox.setAlignment(Pos.CENTER);
            hbox.setPrefSize(800, 150);
            hbox.setMaxHeight(150);
            hbox.setSpacing(5);
            for (Grupo_auto_atendimento_produto p : produtos) {
                // Each product's Produto is fetched by id and attached before its button reads the
                // description, price and photo.
                p.setProduto(SessaoController.defaultDao.produtoService.getByID(p.getId_produto(), new Produto()));
                // Rows hold three buttons. When the current row is full it is stored and a new row
                // starts before the next button is added.
                if (hbox.getChildren().size() == 3) {
                    boxs.add(hbox);
                    hbox = new HBox();
                    setCache(hbox);
                    hbox.setAlignment(Pos.CENTER);
                    hbox.setPrefSize(800, 150);
                    hbox.setSpacing(5);
                }
                JFXButton button = new JFXButton("");
                setCache(button);
                HBox.setHgrow(button, Priority.ALWAYS);
                button.setRipplerFill(Paint.valueOf("#f96167"));
                button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                button.setStyle("-fx-background-color:  white");
                button.setPrefSize(800, 500);
                VBox b = new VBox();
                setCache(b);
                ImageView img = null;
                if (p.getProduto().getFoto() != null) {
                    downloadFotoProduto(p.getProduto().getFoto());
                    img = new ImageView(new Image("file:C:\\Chef\\Produtos\\" + nomeArquivoFoto(p.getProduto().getFoto()), 96, 96, true, true));
                } else {
                    // A product without a photo shows the bundled placeholder image instead of
                    // downloading.
                    img = new ImageView(new Image(getClass().getResourceAsStream("/imagens/no-photo.png"), 96, 96, true, true));
                }
                setCache(img);
               
                HBox hboxDesc = new HBox();
                setCache(hboxDesc);
                Label l = new Label(p.getProduto().getDescricao());
                setCache(l);
                l.setTextFill(Paint.valueOf("#f96167"));
                l.setStyle(" -fx-font-size: 18px;");
                hboxDesc.getChildren().add(l);
                hboxDesc.setAlignment(Pos.CENTER);

                HBox hboxPreco = new HBox();
                setCache(hboxPreco);
                Label preco = new Label(OUtils.formataParaMoeda(p.getProduto().getPreco()));
                setCache(preco);
                preco.setTextFill(Paint.valueOf("#828282"));
                preco.setStyle("-fx-font-weight: bold; -fx-font-size: 20px;");
                hboxPreco.getChildren().add(preco);
                hboxPreco.setAlignment(Pos.CENTER);

                b.getChildren().add(img);
                b.getChildren().add(hboxDesc);
                b.getChildren().add(hboxPreco);
                b.setAlignment(Pos.TOP_CENTER);
                button.setGraphic(b);
                button.setFocusTraversable(false);
                // Each click adds a new item with quantity one, so picking the same product twice
                // gives two separate lines in the order. The snackbar shows the upper-cased
                // description with " adicionado!" for one second.
                button.setOnAction(ae -> {
                    controller.snackbar.fireEvent(new JFXSnackbar.SnackbarEvent(new JFXSnackbarLayout(
                                    (p.getProduto().getDescricao() + " adicionado!").toUpperCase(), null, null), Duration.millis(1000), null));
                    controller.itens.add(new Pedido_item(p.getProduto(), BigDecimal.ONE, SessaoController.usuarioCorrente));
                });
                hbox.getChildren().add(button);
                // The row holding the last product is stored here, because the full-row check only
                // runs when another product follows. Tracing 7 products: rows close at products 4
                // and 7, and product 7's row is stored here, giving rows of 3, 3 and 1.
                if (produtos.size() == numSize) {
                    boxs.add(hbox);
                }
                numSize++;
            }
            gruposProdutos.put(g.getDescricao(), boxs);
        }
        controller.gridProdutos.getChildren().clear();
        // The cached rows are shown as they are, without rebuilding, so later product changes
        // don't appear for a group already shown.
        controller.gridProdutos.getChildren().setAll(gruposProdutos.get(g.getDescricao()));
        new FadeInRightTransition(controller.gridProdutos, 2).play();
    }

    public void montarGridCheckout() {
        // The whole list is rebuilt from itens on each call; the remove handlers call this again
        // after removing an item.
        controller.boxCheckout.getChildren().clear();
        for (Pedido_item i : controller.itens) {
            HBox container = new HBox();
            setCache(container);
            container.setStyle("-fx-border-color: #ccc; -fx-background-color: white; -fx-border-radius: 5px;");
            container.setPrefSize(450, 100);
            container.setMaxHeight(100);
            // No download is attempted here; the photo is read from the local products folder
            // under the name that nomeArquivoFoto derives.
            HBox foto = new HBox(new ImageView(new Image("file:C:\\Chef\\Produtos\\" + nomeArquivoFoto(i.getModelProduto().getFoto()), 84, 84, true, true)));
            setCache(foto);
            foto.setMinWidth(97);
            foto.setPrefWidth(97);
            foto.setMaxWidth(97);
            foto.setPadding(new Insets(10));
            foto.setAlignment(Pos.CENTER);
            HBox conteudo = new HBox();
            setCache(conteudo);
            
            
            VBox conteudoVertical = new VBox();
            setCache(conteudoVertical);
            conteudoVertical.setPadding(new Insets(20, 0, 0, 0));
            conteudoVertical.setPrefSize(600, 27);
            HBox conteudoTexto = new HBox();
            setCache(conteudoTexto);
            conteudoTexto.setPrefSize(425, 27);
            Label descricao = new Label(i.getModelProduto().getDescricao());
            setCache(descricao);
            descricao.setWrapText(true);
            descricao.setPrefSize(400, 27);
            descricao.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; ; -fx-text-fill: #6b6b6b");
            descricao.setContentDisplay(ContentDisplay.LEFT);
            descricao.setMinWidth(Region.USE_PREF_SIZE);
            HBox preco = new HBox();
            setCache(preco);
            preco.setAlignment(Pos.CENTER_RIGHT);
            preco.setPrefSize(130, 27);
            Label precoLbl = new Label(OUtils.formataParaMoeda(i.getPreco()));
            setCache(precoLbl);
            // The label is bound to a new property holding the unit price text at build time, so
            // it shows the unit price rather than the line total and does not follow later price
            // changes.
            precoLbl.textProperty().bind(javafx.beans.binding.Bindings.convert(new SimpleStringProperty(OUtils.formataParaMoeda(i.getPreco()))));
            precoLbl.setPrefSize(130, 27);
            precoLbl.setContentDisplay(ContentDisplay.RIGHT);
            precoLbl.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill:#6b6b6b");
            preco.getChildren().add(precoLbl);
            conteudoTexto.getChildren().add(descricao);
            conteudoTexto.getChildren().add(preco);

            conteudoVertical.getChildren().add(conteudoTexto);

            HBox conteudoBotoes = new HBox();
            setCache(conteudoBotoes);
            conteudoBotoes.setPrefSize(337, 42);
            JFXButton menos = new JFXButton("-");
            setCache(menos);
            menos.setStyle("-fx-background-color:  #FAD744");
            menos.setRipplerFill(Paint.valueOf("#ef5455"));
            menos.setPrefSize(90, 40);

            getMenosIcon(menos);

            // The quantity is shown with BigDecimal's toString, for example "2".
            Label quantidade = new Label(i.getQuantidade().toString());
            setCache(quantidade);
            quantidade.setStyle("-fx-font-weight: bold; -fx-font-size: 25px; -fx-text-fill: #6b6b6b");
            quantidade.setPadding(new Insets(5, 30, 0, 30));
            quantidade.setTextAlignment(TextAlignment.CENTER);
            JFXButton mais = new JFXButton("+");
            setCache(mais);
            mais.setRipplerFill(Paint.valueOf("#FFF"));
            mais.setPrefSize(90, 40);
            mais.setStyle("-fx-background-color:  #2E86AB");
            // Plus raises the quantity by one and recomputes the total as price times quantity,
            // then updates only this label and the totals. For example, price 12.50 at quantity 3
            // gives 37.50.
            mais.setOnAction(a -> {
                i.setQuantidade(i.getQuantidade().add(BigDecimal.ONE));
                i.setTotal(i.getPreco().multiply(i.getQuantidade()));
                quantidade.setText((i.getQuantidade().toString()));
                calcularTotais();
            });
            menos.setOnAction(a -> {
                // At quantity one or less, minus asks for confirmation and removes the whole item
                // instead of going to zero; removal rebuilds the list because this row no longer
                // applies.
                if (i.getQuantidade().doubleValue() <= 1) {
                    if (MetreMessage.dialogConfirm("Deseja remover este item?", i.getProduto(), controller.region, menos.getScene().getWindow())) {
                        controller.itens.remove(i);
                        montarGridCheckout();
                        calcularTotais();
                    }
                } else {
                    // Above one, minus mirrors plus: it drops the quantity by one, recomputes the
                    // total and refreshes the label and totals without a rebuild.
                    i.setQuantidade(i.getQuantidade().subtract(BigDecimal.ONE));
                    i.setTotal(i.getPreco().multiply(i.getQuantidade()));
                    quantidade.setText((i.getQuantidade().toString()));
                    calcularTotais();
                }
            });

            getMaisIcon(mais);

            HBox excluir = new HBox();
            setCache(excluir);
            excluir.setPrefSize(148, 42);
            excluir.setAlignment(Pos.CENTER_RIGHT);
            JFXButton Btnexcluir = new JFXButton("TRASH");
            setCache(Btnexcluir);
            Btnexcluir.setRipplerFill(Paint.valueOf("#FAD744"));
            Btnexcluir.setStyle("-fx-background-color:  #ef5455");
            getTrashIcon(Btnexcluir);
            Btnexcluir.setPrefSize(90, 40);

            // The trash button asks for the same confirmation at any quantity; it borrows the
            // minus button's window, which is the same scene.
            Btnexcluir.setOnAction(a -> {
                if (MetreMessage.dialogConfirm("Deseja remover este item?", i.getProduto(), controller.region, menos.getScene().getWindow())) {
                    controller.itens.remove(i);
                    montarGridCheckout();
                    calcularTotais();
                }
            });

            excluir.getChildren().add(Btnexcluir);
            conteudoBotoes.getChildren().addAll(menos, quantidade, mais, excluir);
            conteudoVertical.getChildren().add(conteudoBotoes);

            conteudo.getChildren().addAll(conteudoVertical);
            container.getChildren().add(foto);
            container.getChildren().add(conteudo);
            controller.boxCheckout.getChildren().add(container);
        }
    }

    /**
     * This and the next two helpers differ only in the glyph. Each sets a white icon of size 25
     * and graphic-only display, so the button texts "-", "+" and "TRASH" are never drawn.
     */
    void getTrashIcon(JFXButton button) {
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        FontAwesomeIconView trash = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        setCache(trash);
        trash.setFill(Paint.valueOf("fff"));
        trash.setSize("25");
        button.setGraphic(trash);
    }

    void getMenosIcon(JFXButton button) {
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        FontAwesomeIconView trash = new FontAwesomeIconView(FontAwesomeIcon.MINUS);
        setCache(trash);
        trash.setFill(Paint.valueOf("fff"));
        trash.setSize("25");
        button.setGraphic(trash);
    }

    void getMaisIcon(JFXButton button) {
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        FontAwesomeIconView trash = new FontAwesomeIconView(FontAwesomeIcon.PLUS);
        setCache(trash);
        trash.setFill(Paint.valueOf("fff"));
        trash.setSize("25");
        button.setGraphic(trash);
    }

    public void calcularTotais() {
        // The order total sums each item's getTotal and falls back to zero when there are no
        // items. The same formatted value is written to both total labels.
        controller.lblTotalPedido.setText(OUtils.formataParaMoeda(controller.itens.stream().map(m -> m.getTotal()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO)));
        controller.lblTotalPedido1.setText(OUtils.formataParaMoeda(controller.itens.stream().map(m -> m.getTotal()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO)));
    }
}
