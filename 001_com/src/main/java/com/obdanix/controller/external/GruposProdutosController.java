/*
 * Shows a popup of product buttons for the session's current group, three per row in a GridPane
 * inside a scroll pane. Clicking a button checks stock and adds one unit of the product to
 * whichever order screen opened the popup: the home screen or the counter screen, held in static
 * fields. The built GridPane is cached in SessaoController.grupoCarregados, keyed by group
 * description. For that reason initialize loads products only when no panel is cached, and
 * montaGrid either builds and caches a new grid or rebinds the cached one. Cancel, Escape, a click
 * outside and the window close request all clear both static controller references.
 */
package com.obdanix.controller.external;

import com.jfoenix.controls.JFXButton;
import com.rallato.rules.RulesUtil;
import com.obdanix.ECF.model.Grupo_atendimento;
import com.obdanix.ECF.model.Produto;
import com.obdanix.controller.HomeController;
import com.obdanix.controller.PedidoBalcaoController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class GruposProdutosController implements Initializable {

    @FXML
    private AnchorPane grid;
    @FXML
    private ScrollPane scrollPaneGrupo;
    /**
     * Overwritten from SessaoController.grupoCorrente on every initialize, so it always refers to
     * the group of the most recently opened popup.
     */
    public static Grupo_atendimento grupo;
    @FXML
    private Text LblNome;
    @FXML
    private AnchorPane content;
    /**
     * The opener sets one of these two before loading the view. Button handlers read them at click
     * time, so cached buttons act on whichever screen opened the latest popup.
     */
    public static HomeController homeController;

    public static PedidoBalcaoController balcaoController;

    /**
     * Stays empty when the group's panel is already cached, because only initialize fills it and
     * only in that case.
     */
    List<Produto> produtos = new ArrayList<>();

    /**
     * Reassigned for each product in montaGrid; each click handler captures its own product and
     * price label rather than this field.
     */
    JFXButton button = null;
    public volatile Number width = 0;
    RulesUtil ru = new RulesUtil();
    @FXML
    private Label lbl;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // grupoCorrente must be non-null here, since its description is dereferenced below without
        // a check.
        grupo = SessaoController.grupoCorrente;

        if (homeController != null) {
            homeController.region.setVisible(true);
        } else if (balcaoController != null) {
            balcaoController.region.setVisible(true);
        }

        LblNome.setText(grupo.getDescricao_grupo().toUpperCase());
        scrollPaneGrupo.widthProperty().addListener((observable, oldValue, newValue) -> {
            width = newValue;

        });

        // Deferred so it runs after initialize has filled produtos further down.
        Platform.runLater(() -> {
            montaGrid();
        });
        registrarEsc();

        // The scene and window are not attached yet during initialize, so the close handler is
        // installed on a later pulse.
        Platform.runLater(() -> {
            Stage stage = (Stage) LblNome.getScene().getWindow();
            stage.setOnCloseRequest(event -> {
                homeController = null;
                balcaoController = null;
            });

        });
        if (SessaoController.grupoCarregados == null) {
            SessaoController.grupoCarregados = new HashMap<>();
        }

        // Groups sharing the same description share one cached panel.
        if(SessaoController.grupoCarregados.get(grupo.getDescricao_grupo())==null) {
            produtos = SessaoController.defaultDao.produtoDao.listarProdutos(grupo);
        }

    }

    /**
     * Builds a multi-line price text: the main price always, then a Balcão line and a Delivery
     * line only when those prices are above zero. For example, counter 0 and delivery 12 yield two
     * lines: the main price and then "Delivery" with the formatted 12.
     */
    private String getPreco(Produto p) {
        String preco = OUtils.formataParaMoeda(p.getPreco());
        String precoBalc = "";
        if (p.getPreco_balcao().doubleValue() > 0) {
            precoBalc = "Balcão " + OUtils.formataParaMoeda(p.getPreco_balcao());

        }
        String precoDeli = "";
        if (p.getPreco_delivery().doubleValue() > 0) {
            precoDeli = "Delivery " + OUtils.formataParaMoeda(p.getPreco_delivery());
        }

        StringBuilder sb = new StringBuilder();
        sb.append(preco);
        if (!"".equals(precoBalc)) {
            sb.append("\n").append(precoBalc);
        }
        if (!"".equals(precoDeli)) {
            sb.append("\n").append(precoDeli);
        }
        return sb.toString();
    }

    public void montaGrid() {



        if (SessaoController.grupoCarregados == null) {
            SessaoController.grupoCarregados = new HashMap<>();
        }

        // Each button width is bound to a third of the scroll pane width minus 16 pixels, so the
        // buttons resize with the window.
        int numColunas = 3;
        if(SessaoController.grupoCarregados.get(grupo.getDescricao_grupo())==null) {
            int colCorrente = 0;
            int rowCorrente = 0;
            GridPane panel = new GridPane();
            panel.prefWidthProperty().bind(scrollPaneGrupo.widthProperty());
            panel.setFocusTraversable(Boolean.FALSE);
            panel.setVgap(2);
            panel.setHgap(2);
            panel.setMinHeight(474);
            panel.prefWidthProperty().bind(scrollPaneGrupo.widthProperty());
            // Loaded once per session; click handlers compare against this list to pick up changed
            // prices. The temporary stock is loaded at the same time.
            if (SessaoController.produtosPesquisados == null) {
                SessaoController.produtosPesquisados = new ArrayList<>();
                SessaoController.produtosPesquisados = SessaoController.defaultDao.produtoDao.listarProdutosVendeDireto();
                SessaoController.carregarEstoqueTemporario();
            }

            // Cells fill left to right and wrap after three columns. With 7 products the cells are
            // (0,0), (1,0), (2,0), (0,1), (1,1), (2,1) and (0,2), and rowCorrente ends at 2.
            for (Produto p : produtos) {
                button = new JFXButton();
                button.minWidthProperty().bind(scrollPaneGrupo.widthProperty().divide(numColunas).subtract(16));
                button.prefWidthProperty().bind(scrollPaneGrupo.widthProperty().divide(numColunas).subtract(16));
                Label descricao = new Label(p.getDescricao().toUpperCase());
                descricao.setWrapText(true);
                descricao.setStyle("-fx-text-fill:white; -fx-font-weight: bold;");
                String prec = getPreco(p);
                Label preco = new Label(prec);
                preco.setStyle("-fx-text-fill:white; -fx-font-size:12px; -fx-font-weight: bold;");
                HBox hDec = new HBox(descricao);
                HBox hpreco = new HBox(preco);
                hpreco.setAlignment(Pos.BOTTOM_RIGHT);
                button.setCache(true);
                button.setCacheHint(CacheHint.SPEED);
                button.setMinHeight(70d);
                button.setPrefHeight(70d);
                button.setMaxHeight(70d);

                button.setFocusTraversable(Boolean.FALSE);
                button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                button.setStyle("-fx-background-color: #48a5ea;-fx-border-color: #48a5ea; ");

                button.setWrapText(true);
                button.setAlignment(Pos.CENTER);
                button.setTextFill(Paint.valueOf("fff"));
                VBox vBOX = new VBox(hDec, hpreco);
                HBox.setHgrow(vBOX, Priority.ALWAYS);
                hDec.setPrefHeight(50d);

                VBox.setVgrow(button, Priority.ALWAYS);
                button.setGraphic(vBOX);
                // First refreshes the product from the session list when an entry with the same id
                // has a different price. The label then shows only the main price, without the
                // Balcão or Delivery lines. Stock for one unit is then validated before the
                // product is added.
                button.setOnAction(event -> {
                    if (SessaoController.produtosPesquisados.stream().filter(pp -> Objects.equals(p.getId_produto(), pp.getId_produto())
                            &&  p.getPreco() != pp.getPreco()
                    ).findAny().isPresent()) {
                        Produto prodtempo = SessaoController.produtosPesquisados.stream().filter(pp -> Objects.equals(p.getId_produto(), pp.getId_produto())).findAny().get();
                        p.setPreco(prodtempo.getPreco());
                        p.setPromocional(prodtempo.getPromocional());
                        preco.setText(OUtils.formataParaMoeda(p.getPreco()));
                    }
                    // When no counter screen is set, homeController is dereferenced, so one of the
                    // two must be non-null.
                    if (balcaoController == null) {
                        if (ru.validaEstoqueProduto(p, BigDecimal.ONE, homeController.itensData,
                                homeController.iptProduto.getScene().getWindow(), homeController.region)) {
                            homeController.lancarDiretamenteNaTabela(p);
                        }
                    } else {
                        if (ru.validaEstoqueProduto(p, BigDecimal.ONE, balcaoController.tblPedido.getItems(),
                                balcaoController.iptPesquisarProduto.getScene().getWindow(), balcaoController.region)) {
                            balcaoController.balcaoView.criarPedidoBalcao(p, BigDecimal.ONE);
                        }

                    }
                });

                panel.add(button, colCorrente, rowCorrente);
                if (++colCorrente >= numColunas) {
                    colCorrente = 0;
                    rowCorrente++;
                }

            }
            // Integer division gives whole rows of 73 pixels (70 for the button plus gaps), and
            // one extra row is added. For 7 products, 7/3 = 2, 2*73 = 146, and 146 + 73 = 219.
            int heigth = (produtos.size() / 3 * (70 + 3));
            panel.setMinHeight(heigth + (70 + 3));
            panel.setPrefHeight(heigth + (70 + 3));
            panel.setMaxHeight(heigth + (70 + 3));

            // Cached before display, so later popups for this group take the else branch and skip
            // rebuilding.
            SessaoController.grupoCarregados.put(grupo.getDescricao_grupo(), panel);
            scrollPaneGrupo.setFocusTraversable(Boolean.FALSE);
            scrollPaneGrupo.setContent(panel);
            // 80 pixels per value of rowCorrente; for 7 products that is 160.
            scrollPaneGrupo.setPrefHeight(80 * rowCorrente);
            scrollPaneGrupo.setVvalue(0);
        } else {
            // The cached buttons were bound to an earlier popup's scroll pane, so their widths are
            // rebound to this one. Calling bind replaces the previous binding.
            scrollPaneGrupo.setFocusTraversable(Boolean.FALSE);
            GridPane gp= SessaoController.grupoCarregados.get(grupo.getDescricao_grupo());
            gp.prefWidthProperty().bind(scrollPaneGrupo.widthProperty());

                            // A bound property cannot be set directly, so the height is unbound
                            // before the setters below.
                            gp.prefHeightProperty().unbind();
                    gp.getChildren().forEach(p->{
                        if(p instanceof JFXButton){
                            JFXButton b=(JFXButton)p;
                            b.minWidthProperty().bind(scrollPaneGrupo.widthProperty().divide(numColunas).subtract(16));
                            b.prefWidthProperty().bind(scrollPaneGrupo.widthProperty().divide(numColunas).subtract(16));
                            b.setMinHeight(70d);
                            b.setPrefHeight(70d);
                            b.setMaxHeight(70d);
                        }
                    });
            // Every child is a button here, so the child count equals the product count used when
            // the panel was built.
            int heigth = (gp.getChildren().size() / 3 * (70 + 3));
            gp.setMinHeight(heigth + (70 + 3));
            gp.setPrefHeight(heigth + (70 + 3));
            gp.setMaxHeight(heigth + (70 + 3));
            scrollPaneGrupo.setContent(gp);
        }



    }

    /**
     * Hides the opener's overlay region, closes the window and clears both static references; the
     * next opener must set one again.
     */
    @FXML
    private void cancelar(ActionEvent event) {
        if (homeController != null) {
            homeController.region.setVisible(false);
        }
        if (balcaoController != null) {
            balcaoController.region.setVisible(false);
        }
        Modulo.fecharJanela(LblNome.getScene());
        balcaoController = null;
        homeController = null;

    }

    /**
     * Key events bubble up from the focused node, so a handler on each direct child of content
     * catches Escape from anywhere inside it.
     */
    private void registrarEsc() {
        content.getChildren().stream().forEach(n -> {
            n.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    cancelar(new ActionEvent());
                }
            });
        });

    }

    @FXML
    private void clicouFora(MouseEvent event) {
        cancelar(new ActionEvent());
    }

}
