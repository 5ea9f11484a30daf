package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.rallato.rules.RulesUtil;
import com.rallato.services.interfaces.Impressoes;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.components.Atalhos;
import com.obdanix.paf.util.Balanca;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.Impressora;
import com.obdanix.pojo.Pedido_Impressao;
import com.obdanix.pojo.TipoTerminal;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;

/**
 * Order-entry screen for the current table or account. Session state is read from static fields of
 * SessaoController, and itensData is the list shown in idTableProduto.
 */
public class HomeController implements Initializable {

    public ObservableList<Pedido_item> itensData = FXCollections.observableArrayList();

    RulesUtil ru = new RulesUtil();

    @FXML
    public TableView<Pedido_item> idTableProduto;
    @FXML
    public TableColumn<Pedido_item, String> colqnt;
    @FXML
    public TextField iptProduto;
    @FXML
    public TextField iptQntProd;
    @FXML
    public Button btnMais;
    @FXML
    public Button btnRecado;
    @FXML
    public Button btnMenos;
    @FXML
    public Button btnReceber;
    @FXML
    public Button bntRegistrar;
    @FXML
    public Button btnConsultarConta;
    @FXML
    public Button btnCancelar;
    @FXML
    public Button btnCaixa;
    @FXML
    public Region region;

    @FXML
    private VBox vGridNovosProdutos;
    @FXML
    private ScrollPane scrollProduto;

    JFXButton button = null;

    /**
     * Each inner list goes to one printer, taken from the destino of its first element. An empty
     * inner list makes lp.get(0) throw. Any exception stops the remaining groups and the password
     * slip, and is reported as an unconfigured printerCur, meaning the destination being handled
     * at that moment.
     */
    private void imprimirItensSeparados(List<List<Pedido_Impressao>> Lprods, String mesa, String comanda, List<Pedido_item> itns, String hash) {

        List<Pedido_Impressao> ptempo = null;
        Map parametros = new HashMap<>();
        Impressora impre = null;
        String printerCur = "";
        try {

            for (List<Pedido_Impressao> lp : Lprods) {

                ptempo = new ArrayList<>();
                printerCur = lp.get(0).getDestino();
                impre = OUtils.procurarImpressora(printerCur);

                // Type "1" printers get plain text built here. Other types go through the report.
                // In both cases every Pedido_Impressao is printed as its own ticket.
                if ("1".equals(impre.getTipo())) {
                    
                    // The quantity is left-aligned in 6 columns and the product in 25, then a
                    // newline. For example, quantity 2 with "Suco" gives "2", five spaces, one
                    // space, then "Suco" padded to 25.
                    String format = "%1$-6s %2$-25s\n";
                    for (Pedido_Impressao pp : lp) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(String.format(format, pp.getQuantidade(), pp.getProduto()));

                        // The message goes on its own line only when it is non-empty. getMensagem
                        // must not return null here.
                        if (pp.getMensagem().length() > 0) {
                            sb.append(pp.getMensagem()).append("\n");
                        }

                        ComprovantesFactory.comprovantePedido(sb.toString(), mesa, impre.getImpressora(), "Conta", comanda);

                        //Código da Replicção do PEDIDO
                        if (SessaoController.parametroEmpresaLogado.getImpressao_replicada() && 
                                !lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                            // Replication resends the same text to the secondary destination
                            // unless it is "NAO IMPRIMIR". Because this sits inside the item loop,
                            // each item is printed twice.
                            Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                            ComprovantesFactory.comprovantePedido(sb.toString(), mesa, impres.getImpressora(), "Conta", comanda);
                        }
                    }
                } else {
                    // Each item is sent as a one-element list, so each item comes out on a
                    // separate report page.
                    for (Pedido_Impressao pi : lp){
                        parametros.put("pedido", SessaoController.mesaCorrente.getPedido_corrente().toString());
                        ptempo = new ArrayList<>();
                        ptempo.add(pi);
                    
                        // A new map is made for every item. Only keys put after this line reach
                        // the report.
                        parametros = new HashMap<>();

                        parametros.put("pMesa", mesa);
                        parametros.put("pComanda", comanda);
                        parametros.put("pHash", hash);
                        parametros.put("pAtendente", SessaoController.garconCorrente.getNome());
                        String cliente = SessaoController.pedidoCorrente.getNome() == null ? "" : SessaoController.pedidoCorrente.getNome();
                        parametros.put("pConsumidor", cliente);
                        if (SessaoController.parametroEmpresaLogado.getDetalhar_impressora_pedido()) {
                            parametros.put("impressora", "Cadastro: " + impre.getImpressora() + "\nConfig: " + impre.getOrigem() + "\nImpressora: "
                                    + impre.getImpressora());
                        }
                        if (SessaoController.parametroEmpresaLogado.getGerar_senha_pedido_mesa()) {
                            parametros.put("senha", "Senha: " + SessaoController.pedidoCorrente.getSenha());
                        }
                        for (Pedido_Impressao pii : ptempo) {
                            // setScale(0) with no rounding mode throws ArithmeticException on a
                            // nonzero fraction, so it must stay behind the isInteiro check. This
                            // changes the caller's Pedido_Impressao objects.
                            if (OUtils.isInteiro(pii.getQuantidade())) {
                                pii.setQuantidade(pii.getQuantidade().setScale(0));
                            }
                        }
                        RelatorioUtil.imprimirDireto(parametros, ptempo, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());

                        //Código da Replicção do PEDIDO
                        if (SessaoController.parametroEmpresaLogado.getImpressao_replicada() && 
                                !lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
                            Impressora impres = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
                            RelatorioUtil.imprimirDireto(parametros,ptempo, impres.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());
                        }
                    }  
                }
                ptempo.clear();
            }
            // The password slip prints once, after all groups, and only if at least one group
            // existed.
            if (Lprods.size() > 0) {
                imprimirSenha(itns);
            }
        } catch (Exception e) {
            LogUtils.error(e);
            MetreMessage.dialogAlert("A Impressora " + printerCur + " não está configurada!",
                    region, iptProduto.getScene().getWindow());
        }

    }
    /**
     * Prints only when the company generates table passwords, and always on the default printer.
     */
    private void imprimirSenha(List<Pedido_item> itns) {

        if (SessaoController.parametroEmpresaLogado.getGerar_senha_pedido_mesa()) {

            Map parametros = new HashMap<>();
            parametros.put("pSenha", "Sua senha é " + SessaoController.pedidoCorrente.getSenha());
            parametros.put("empresa_nome", SessaoController.empresaLogada.getNome_fantasia());
            parametros.put("fone", SessaoController.empresaLogada.getTelefone());
            parametros.put("total", calcularTotalPedido());

            // From 15 items on, report pagination is switched off so the whole list comes out in
            // one piece.
            if (itns.size() >= 15) {
                parametros.put("IS_IGNORE_PAGINATION", true);
            }

            RelatorioUtil.imprimirDireto(parametros, itns, SessaoController.impressoraPadrao.getImpressora(), "SENHA_PEDIDO_DETALHADO");
        }

    }

    /**
     * Runs later on the FX thread. getScene() returns null until conteudo is in a scene. The
     * accelerator map is keyed by combination, so putting the same key again replaces the earlier
     * handler. Each handler checks its button's disabled state so the shortcut follows the same
     * rule as the button.
     */
    private void registrarEventosListener() {
        Platform.runLater(() -> {

            colqnt.getStyleClass().add("colunm-center"); //esta linha alinha os produtos do colunm de quantdades para o centro

            try {

                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                .put(new KeyCodeCombination(KeyCode.F1), () -> {
                    if (!bntRegistrar.isDisable()) {
                        registrarPedidoAtalho();
                    }
                });
                
                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(new KeyCodeCombination(KeyCode.F6), () -> {
                            if (!btnConsultarConta.isDisable()) {
                                consultarConta();
                            }
                        });

                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(new KeyCodeCombination(KeyCode.F9), () -> {

                            // On TERMINAL-type terminals F9 does nothing, even if the button is
                            // enabled.
                            if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TERMINAL.toString())) {
                                return;
                            }

                            if (!btnReceber.isDisable()) {
                                // When closing is forced, receiving is allowed only while the
                                // table situation is "Recebendo".
                                if (SessaoController.parametroEmpresaLogado.getForcar_fechamento_conta_receber()) {
                                    if (SessaoController.mesaCorrente.getSituacao().equals("Recebendo")) {
                                        receberConta();
                                    } else {
                                        MetreMessage.dialogAlert("Faça o fechamento da conta primeiramente!",
                                            region, iptProduto.getScene().getWindow());
                                    }
                                } else {
                                    receberConta();
                                }
                                
                            }
                        });

                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(new KeyCodeCombination(KeyCode.F12), () -> {
                            if (!btnCaixa.isDisable()) {
                                abrirMenuCaixa();
                            }

                        });

                //Atalhos para navegar enttre telas.
                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(Atalhos.ctrlP, () -> {
                            // With no current table, Ctrl+P navigates to the tables screen instead
                            // and drops these shortcuts.
                            if (SessaoController.mesaCorrente != null) {
                                buscaProdutos();
                            } else {
                                Modulo.toMesa2();
                                removerListener();
                            }

                        });

                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(Atalhos.ctrlM, () -> {
                            Modulo.toMesa2();
                            removerListener();
                        });

                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(Atalhos.ctrlG, () -> {
                            Modulo.toGarcom(AppControllerController.appControllerController.conteudo);
                            removerListener();
                        });

                AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                        .put(Atalhos.ctrlG, () -> {
                            Modulo.toGarcom(AppControllerController.appControllerController.conteudo);
                            removerListener();
                        });
            } catch (Exception e) {
                LogUtils.error(e);
            }
        });
    }

    /**
     * Checks run in this order: a located account (num_pedido set) blocks changes, then the stored
     * situation is checked, then the password.
     */
    private void registrarPedidoAtalho() {
        if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
            MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada.",
                    region, iptProduto.getScene().getWindow());
            return;
        }

        if (SessaoController.tipoSistema.equals("Homologação") && SessaoController.pedidoCorrente.getNum_pedido() != null) {
            MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!",
                    region, iptProduto.getScene().getWindow());
            return;
        }

        // The situation is read from the database rather than the session, so an account closed
        // elsewhere is caught here.
        if (SessaoController.defaultDao.pedidoService.CustomQueryString("select situcao from pedido where id_pedido = "
                + SessaoController.pedidoCorrente.getId_pedido()).equals("Finalizado")) {
            MetreMessage.dialogAlert("Esta conta já foi encerrada!",
                    region, iptProduto.getScene().getWindow());

            Modulo.toMesa2();
            return;

        }

        try {
            
            if (SessaoController.parametroLogado.getRequerSenhaRegistrarPedido()) {
                
                // A password is asked only when at least one item is not yet "Registrado". An
                // empty list or an all-registered list skips it.
                Boolean pode = false;
                for (Pedido_item pi : itensData) {
                    if (!pi.getSituacao().equals("Registrado")) {
                        pode = true;
                    }
                }
                
                if (pode) {
                    String senha = MetreMessage.dialogPassword("Informe a senha!", region);
                    // null means the dialog was cancelled, and nothing is registered. An empty
                    // password returns without any message.
                    if (senha == null) {
                        return;
                    }
                    
                    // The typed password is hashed and compared with the stored hash of the
                    // current waiter.
                    if (CriptoUtils.criptografaSenha(senha).equals(SessaoController.garconCorrente.getSenha())) {
                        registrarConta();
                    } else if (senha != null && !senha.isEmpty()) {
                        MetreMessage.dialogAlert("A senha informada não confere!",
                                region, iptProduto.getScene().getWindow());
                    }
                } else {
                    registrarConta();
                }
            } else {
                registrarConta();
            }

        } catch (IOException e) {
            LogUtils.error(e);
        }

    }

    @FXML
    private void registrarPedido(ActionEvent event) throws IOException {
        registrarPedidoAtalho();
    }

    /**
     * Keeps only "Registrado" or "Pedido" items whose total is above zero. Lines at zero or below
     * drop out of the table.
     */
    public void agruparProdutos() {
        try {
            Pedido_item pros = new Pedido_item();
            List<Pedido_item> itns = pros.ItensMontagensRegistradosCancelados(itensData);
            itensData.clear();
            itensData.addAll(itns.stream().filter(p -> (p.getSituacao().equals("Registrado") || p.getSituacao().equals("Pedido")) && p.getTotal().doubleValue() > 0.00).collect(Collectors.toList()));
            idTableProduto.setItems(itensData);
            // oculta e reexibe a coluna de quantidade para que seja redesenhada
            colqnt.setVisible(false);
            colqnt.setVisible(true);
            itns.clear();
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }
    /**
     * Builds rows of 4 buttons. For example, 9 products give rows of 4, 4 and 1. With no products
     * there are no rows and the scroll area collapses to 0.
     */
    public void carregarProdutosNosBotoesNovo() {
        System.out.println("CARREGAR PRODUTOS NOVOS");
        vGridNovosProdutos.getChildren().clear();

        Integer alturaBotao = 80;
        List<HBox> linhasDeProdutos = new ArrayList<HBox>();
        HBox boxProduto = new HBox();

        boxProduto.setAlignment(Pos.CENTER);
        boxProduto.setPrefSize(2000, alturaBotao);
        boxProduto.setMaxHeight(alturaBotao);
        boxProduto.setSpacing(2);

        // numSize is the 1-based position of the current product. When it equals the list size,
        // the last, possibly partial row is added.
        int numSize = 1;
        for (Produto p : SessaoController.produtos) {

            if (boxProduto.getChildren().size() == 4) {
                linhasDeProdutos.add(boxProduto);
                boxProduto = new HBox();

                boxProduto.setAlignment(Pos.CENTER);
                boxProduto.setPrefSize(2000, alturaBotao);
                boxProduto.setMaxHeight(alturaBotao);
                boxProduto.setSpacing(2);

            }

            button = new JFXButton("");

            VBox conteudoBotao = new VBox();
            HBox boxIcon = new HBox();

            FontAwesomeIconView check = null;
            if (p.getBalanca()) {
                check = new FontAwesomeIconView(FontAwesomeIcon.BALANCE_SCALE);
            } else {
                check = new FontAwesomeIconView(FontAwesomeIcon.TICKET);
            }
            check.setFill(Paint.valueOf("FFF"));
            check.setSize("20");

            boxIcon.getChildren().add(check);
            boxIcon.setAlignment(Pos.TOP_LEFT);

            conteudoBotao.getChildren().add(boxIcon);

            Label labelDescricao = new Label(p.getDescricao());
            labelDescricao.setStyle("-fx-text-fill: white; -fx-font-size:12px;-fx-font-weight:bold");
            labelDescricao.setWrapText(true);

            HBox boxLabel = new HBox(labelDescricao);
            boxLabel.setAlignment(Pos.BOTTOM_RIGHT);

            VBox.setVgrow(boxLabel, Priority.ALWAYS);
            conteudoBotao.getChildren().add(boxLabel);

            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            button.setGraphic(conteudoBotao);

            button.setStyle("-fx-background-color:  #37474f;");
            button.setFocusTraversable(false);

            button.wrapTextProperty().setValue(true);
            button.setWrapText(true);

            button.setMinHeight(80);
            button.setPrefSize(2000, 500);
            button.setFocusTraversable(false);

            button.wrapTextProperty().setValue(true);
            button.setWrapText(true);

            // The handler captures this iteration's product. The button field itself ends up
            // holding the last button.
            button.setOnAction(event -> {
                HomeController.this.selecionarProduto(p, event);
            });

            HBox box = boxProduto;
            HBox.setHgrow(button, Priority.ALWAYS);

            boxProduto.getChildren().add(button);

            if (SessaoController.produtos.size() == numSize) {
                linhasDeProdutos.add(boxProduto);
            }

            numSize++;

        }

        vGridNovosProdutos.getChildren().addAll(linhasDeProdutos);

        // ajusta a altura da área de produtos conforme o número de linhas
        if (linhasDeProdutos.isEmpty()) {
            scrollProduto.setMaxHeight(0);
            scrollProduto.setMinHeight(0);
            scrollProduto.setPrefHeight(0);
        } else if (linhasDeProdutos.size() == 1) {
            // One row gets 84. Two or more rows get 168, and anything beyond two rows scrolls
            // inside that height.
            scrollProduto.setMaxHeight(84);
            scrollProduto.setMinHeight(84);
            scrollProduto.setPrefHeight(84);
        } else if (linhasDeProdutos.size() > 1) {
            scrollProduto.setMaxHeight(168);
            scrollProduto.setMinHeight(168);
            scrollProduto.setPrefHeight(168);

        } else {
            scrollProduto.setMaxHeight(0);
            scrollProduto.setMinHeight(0);
            scrollProduto.setPrefHeight(0);

        }
    }

    public void carregarProdutosNosBotoes() {
        carregarProdutosNosBotoesNovo();
    }

    /**
     * Stock is checked for one unit, and the item starts at quantity 1.
     */
    public void processaPedido(Produto p) {

        if (ru.validaEstoqueProduto(p, BigDecimal.ONE, itensData, iptQntProd.getScene().getWindow(), region)) {
            Pedido_item item = new Pedido_item(p, BigDecimal.ONE, SessaoController.mesaCorrente,
                    SessaoController.garconCorrente, SessaoController.mesaCorrente
                    .getPedido_corrente());
            item.setIncide_taxa_servico(p.getIncide_taxa_servico());

            // contas dentro da faixa configurada na empresa ficam isentas de taxa de serviço
            if (Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                    && Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa()) {
                
                // The range is inclusive on both ends. numero_mesa must parse as an integer or
                // NumberFormatException escapes. This also zeroes the whole order's fee, not only
                // this item's.
                SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
                item.setIncide_taxa_servico(false);
                item.setTaxa_servico_valor(BigDecimal.ZERO);

            } else if (item.getIncide_taxa_servico() && SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0.00) {
                // The fee is total × percentage / 100, truncated to 2 decimals. For example, 12.35
                // at 10 gives 1.235, which becomes 1.23.
                item.setTaxa_servico_valor((item.getTotal().multiply(SessaoController.pedidoCorrente.getTaxa_servico())).divide(new BigDecimal(100), 2, RoundingMode.DOWN));
            } else {
                item.setTaxa_servico_valor(BigDecimal.ZERO);
            }
            item.setDt_pedido(new Date());
            item.setEvento(p.getEvento());
            item.setProduto(p.getDescricao());
            BigDecimal custo = (p.getCusto_medio() == null || p.getCusto_medio().doubleValue() <= 0.00) ? p.getCusto() : p.getCusto_medio();
            item.setCusto(p.getCusto());

            // For scale products the weight read replaces the quantity. The weight string must
            // parse as a BigDecimal.
            if (p.getBalanca()) {
                Balanca balanca = new Balanca(SessaoController.iniBalancas, p.getBalanca_pesagem());
                balanca.close();
                String peso = "1";

                peso = balanca.getPesoBalcao(p, "B", region);

                item.setBalanca(true);
                item.setQuantidade(new BigDecimal(peso));

                Integer iArrendondar;
                if (SessaoController.parametroLogado.getTipoVendaECF().equals("A")) {
                    iArrendondar = BigDecimal.ROUND_HALF_UP;
                } else {
                    iArrendondar = BigDecimal.ROUND_DOWN;
                }

                // HALF_UP applies for sale type "A", otherwise the value is truncated. For
                // example, 0.333 × 4.50 = 1.4985 gives 1.50 or 1.49.
                item.setTotal(item.getQuantidade().multiply(item.getPreco()).setScale(2, iArrendondar));
            }

            // Items already "Registrado" are taken out of the visible list before the new item is
            // added, so the table shows only pending items.
            itensData.removeAll(itensData.filtered(pe -> pe.getSituacao().equals("Registrado")).stream().collect(Collectors.toList()));

            itensData.add(item);
            removeLabels();
            idTableProduto.scrollTo(item);
            idTableProduto.setItems(itensData);

            idTableProduto.getSelectionModel().selectLast();
            btnRecado.setDisable(true);
            btnMenos.setDisable(false);
            btnMais.setDisable(false);
            btnCancelar.setDisable(false);

            if (itensData.size() > 0) {
                bntRegistrar.setDisable(false);
            } else {
                bntRegistrar.setDisable(true);
            }
        }

    }
}
