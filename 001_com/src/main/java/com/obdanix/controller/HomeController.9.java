package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Grupo_atendimento;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.pojo.TipoTerminal;
import com.obdanix.service.UsuarioService;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

import static com.obdanix.controller.SessaoController.couvertCorrente;
import static com.obdanix.controller.SessaoController.ecf;
import static com.obdanix.controller.SessaoController.garconCorrente;
import static com.obdanix.controller.SessaoController.goToDelivery;
import static com.obdanix.controller.SessaoController.goToPesagem;
import static com.obdanix.controller.SessaoController.mesaCorrente;
import static com.obdanix.controller.SessaoController.parametroLogado;
import static com.obdanix.controller.SessaoController.pedidoCorrente;
import static com.obdanix.controller.SessaoController.tipoSistema;
import static com.obdanix.paf.util.MetreMessage.dialogAlert;
import static com.obdanix.paf.util.OUtils.formataParaMoeda;

/**
 * FXML Controller class
 */
public class HomeController implements Initializable {

    /**
     * Shows the customer discount; it is rewritten each time calcularTotalPedido runs for a table.
     */
    @FXML
    private Text lblDescontoCliente;

    public static AppControllerController appControllerController;
    /**
     * Items of the current order as shown in the table. Situation "Pedido" marks items not yet
     * registered and "Registrado" marks registered ones; most screens reached from here copy only
     * the "Pedido" items.
     */
    public ObservableList<Pedido_item> itensData = FXCollections.observableArrayList();

    /**
     * Puts the same key handler on each child of conteudo present at call time; children added
     * later get no handler.
     */
    private void registraAtalhos() {

        for (Node n : AppControllerController.appControllerController.conteudo.getChildren()) {
            n.setOnKeyPressed(event -> _lambda$registraAtalhos$45(event));
        }

    }

    @FXML
    public TableView<Pedido_item> idTableProduto;
    @FXML
    public Text lblTotalProduto;
    @FXML
    public Text lblTotal;
    @FXML
    public TextField iptProduto;
    @FXML
    public TextField iptQntProd;
    @FXML
    public Button btnMais;
    @FXML
    public Button btnMenos;
    @FXML
    public Button btnCancelar;
    @FXML
    public Text lblValorTaxa;
    @FXML
    public Button btnPesagem;
    @FXML
    public Text lblValorCouvert;
    @FXML
    public Region region;
    @FXML
    public GridPane idGridSubgrupos;
    JFXButton button = null;

    public void requerFocusPrincipal() {
        iptProduto.requestFocus();
    }

    /**
     * Fills idGridSubgrupos with up to 25 group buttons. Any exception is logged, and the grid
     * keeps whatever buttons were added before it.
     */
    public void carregarSubGruposNosBotoes() {
        try {
            int row = 0;
            int coluna = 0;
            int qntidadeColunas = 4;
            JFXButton button = null;
            List<Grupo_atendimento> gs = SessaoController.defaultDao.grupoDao.listarGruposLimitados(25);
            // The start row is pushed down to centre a short list. With 8 groups, 8 / 4 = 2 and
            // rowDif = 4 - 2 = 2, so filling starts at row 2. From 20 groups on, rowDif is zero or
            // negative and filling starts at row 0.
            int rowSaltando = gs.size() / 4;
            int rowDif;
            if (rowSaltando != 0) {
                rowDif = 4 - rowSaltando;
            } else {
                rowDif = 0;
            }

            /**
             * Se conter diferença, altera a linha. Isso serve para nivelar os
             * grupos, deixando-os centralizados.
             */
            if (rowDif > 0) {
                row = rowDif;
            }
            for (Grupo_atendimento g : gs) {

                button = new JFXButton(g.getDescricao_grupo());
                button.setPrefSize(Double.MAX_VALUE, Double.MAX_VALUE);
                button.setStyle("-fx-background-color: white;-fx-border-color: #ccc");
                // The style class comes from the group, for example "c3" when getClasse() gives 3.
                button.getStyleClass().add("c" + g.getClasse());
                button.setFocusTraversable(false);
                button.setAlignment(Pos.BOTTOM_CENTER);

                // While the order is being received, group buttons are disabled so no items can be
                // added.
                if (pedidoCorrente != null) {
                    if (pedidoCorrente.getSitucao().equals("Recebendo")) {
                        button.setDisable(true);
                    }
                }

                button.setOnAction(event -> _lambda$carregarSubGruposNosBotoes$46(g, event));

                if (row >= 0) {
                    idGridSubgrupos.add(button, coluna, row);
                    coluna++;
                    // Columns run from 0 to qntidadeColunas inclusive, so each row holds five
                    // buttons before wrapping.
                    if (coluna > qntidadeColunas) {
                        coluna = 0;
                        row++;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Erro ao montar o grupo de atendimento. Verifique o log!");
            LogUtils.error(e);
            e.printStackTrace();
        }

    }

    /**
     * Without a table the service charge is zero. A NullPointerException from the item sums is
     * logged and counted as zero.
     */
    public BigDecimal calcularTaxaServico() {
        BigDecimal saida;
        if (mesaCorrente == null) {
            saida = new BigDecimal(BigInteger.ZERO);

        } else {
            try {
                saida = calcularTaxaProdutos();

            } catch (NullPointerException e) {
                LogUtils.error(e);
                return new BigDecimal(BigInteger.ZERO);
            }
        }

        return saida;
    }

    /**
     * Only orders on a table get a total; with no mesaCorrente the result is zero. pedidoCorrente
     * must be non-null here, and so must its acrescimo, couvert, desconto and
     * desconto_promocional, or add and subtract throw.
     */
    public BigDecimal calcularTotalPedido() {

        if (mesaCorrente != null) {
            BigDecimal totalProdutos = calcularTotalProdutos();
            Pedido ped = pedidoCorrente;

            SessaoController.defaultDao.pedidoDao.getDescontoPromocionalByPedido(ped);
            BigDecimal totalDescontoCliente = SessaoController.defaultDao.pedidoDao.calculaDescontoPorCliente();
            lblDescontoCliente.setText(formataParaMoeda(totalDescontoCliente));

            // Adcionar automaticamente
            if (couvertCorrente != null) {
                ped.setCouvert(couvertCorrente.getValor()
                        .multiply(new BigDecimal(ped.getNumero_pessoas().intValue())));
            }

            // Sale type "A" keeps full precision. Other types truncate to cents, so 10.129 becomes
            // 10.12, never 10.13.
            if (parametroLogado.getTipoVendaECF().equals("A")) {

                return totalProdutos
                        .add(calcularTaxaServico())
                        .add(ped.getAcrescimo())
                        .add(ped.getCouvert())
                        .subtract(ped.getDesconto())
                        .subtract(totalDescontoCliente)
                        .subtract(ped.getDesconto_promocional());
            } else {

                return totalProdutos
                        .add(calcularTaxaServico())
                        .add(ped.getCouvert())
                        .add(ped.getAcrescimo())
                        .subtract(ped.getDesconto())
                        .subtract(totalDescontoCliente)
                        .subtract(ped.getDesconto_promocional())
                        .setScale(2, RoundingMode.DOWN);

            }

        }
        return BigDecimal.ZERO;
    }

    /**
     * An empty list gives zero. Each item's total must be non-null.
     */
    public BigDecimal calcularTotalProdutos() {
        BigDecimal total = new BigDecimal(BigInteger.ZERO);
        if (itensData.size() > 0) {

            total = itensData.stream()
                    .map(m -> m.getTotal())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

        }
        return total;
    }

    /**
     * Only items flagged for the service charge count toward it.
     */
    public BigDecimal calcularTaxaProdutos() {
        BigDecimal total = new BigDecimal(BigInteger.ZERO);

        if (itensData.size() > 0) {

            total = itensData.stream()
                    .filter(p -> p.getIncide_taxa_servico())
                    .map(m -> m.getTaxa_servico_valor())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        return total;

    }

    /**
     * Refreshes the product, charge, total and couvert labels from itensData. Call it after any
     * change to the items or to the order's amounts.
     */
    public void processarTotalList() {
        /*
        Inicialmente começo com zero!
         */
        BigDecimal taxa = BigDecimal.ZERO;
        BigDecimal totalProdutos = BigDecimal.ZERO;

        if (parametroLogado.getTipoVendaECF().equals("A")) {
            totalProdutos = calcularTotalProdutos();
        } else {
            // Same truncation as calcularTotalPedido: 12.349 shows as 12.34.
            totalProdutos = calcularTotalProdutos().setScale(2, RoundingMode.DOWN);
        }

        if (taxa.doubleValue() > 0.00) {
            taxa = calcularTaxaProdutos();
        } else {
            taxa = calcularTaxaProdutos().setScale(2, RoundingMode.DOWN);
        }

        lblTotalProduto.setText(formataParaMoeda(totalProdutos));
        lblValorTaxa.setText(formataParaMoeda(taxa));

        lblTotal.setText(formataParaMoeda(this.calcularTotalPedido()));

        // With no order or no couvert, the label shows zero.
        if (pedidoCorrente != null) {
            if (pedidoCorrente.getCouvert() != null) {
                lblValorCouvert.setText(formataParaMoeda(pedidoCorrente.getCouvert()));
            } else {
                lblValorCouvert.setText(formataParaMoeda(BigDecimal.ZERO));
            }
        } else {
            lblValorCouvert.setText(formataParaMoeda(BigDecimal.ZERO));
        }

    }

    @FXML
    private void abreJanelaTransferencias(ActionEvent event) {

        // An order that already has a num_pedido cannot be changed from this screen.
        if (pedidoCorrente.getNum_pedido() != null) {
            dialogAlert("Esta conta não pode sofrer mudanças.\n"
                    + "Esta conta foi localizada.", region, iptProduto.getScene().getWindow());
            return;
        }

        if (tipoSistema.equals("Homologação")) {
            if (pedidoCorrente.getNum_pedido() != null) {
                dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }
        // Transfers need at least one registered item. The transfer screen itself receives only
        // the pending "Pedido" items.
        List l = itensData.stream()
                .filter(f -> f.getSituacao().equals("Registrado"))
                .collect(Collectors.toList());

        if (l.isEmpty()) {
            dialogAlert("Você não tem itens nesta conta para transferir!",
                    region, iptProduto.getScene().getWindow());
        } else {
            if (pedidoCorrente.getNum_pedido() != null) {
                dialogAlert("Esta conta não pode sofrer transferências.\n"
                        + "Esta conta foi localizada.", region, iptProduto.getScene().getWindow());
                return;
            }
            // Administrators, managers and profiles with the transfer access flag go straight
            // through. Everyone else must pass validaSenhaByPefilUsuario. garconCorrente must be
            // set.
            String perfilCorrente = UsuarioService.perfilUsuario(garconCorrente.getId_perfil());
            Acesso acesso = SessaoController.defaultDao.acessoService.getByIDCustomQuery("select "
                    + SessaoController.defaultDao.acessoService.getFields()
                    + " from acesso where id_acesso = (select id_acesso from perfil where id_perfil = "
                    + garconCorrente.getId_perfil() + ")", new Acesso());

            if (perfilCorrente.equalsIgnoreCase("Administrador")
                    || perfilCorrente.equalsIgnoreCase("Gerente")
                    || acesso.getTransfere_item() == true) {
                abreTelaTransferencia();

            } else {
                if (validaSenhaByPefilUsuario(perfilCorrente)) {
                    abreTelaTransferencia();
                }
            }

        }
    }

    /**
     * Snapshots the pending items into a fresh itensTemporarios list before switching views. With
     * a fiscal printer attached, the switch happens only when FiscalUtil.validaECFLivre() returns
     * true.
     */
    private void abreTelaTransferencia() {
        if (ecf == null) {
            try {
                SessaoController.itensTemporarios = new ArrayList<>();
                SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));
                Modulo.toTransferencia(AppControllerController.appControllerController.conteudo);
            } catch (IOException ex) {
                Logger.getLogger(HomeController.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {

            try {

                if (FiscalUtil.validaECFLivre()) {

                    SessaoController.itensTemporarios = new ArrayList<>();
                    SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));

                    Modulo.toTransferencia(AppControllerController.appControllerController.conteudo);
                }
            } catch (IOException ex) {
                Logger.getLogger(HomeController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * A product without an id clears the input and returns focus to it. Otherwise the order is
     * created and the cursor moves to the quantity field.
     */
    public void carregarProdutoPesquisado(Produto produto) {

        if (produto.getId_produto() != null) {
            iptProduto.setText(produto.getReferencia());
            criarPedido(produto);
            iptQntProd.requestFocus();
            // Deferred so selectAll runs after the focus change has been handled.
            Platform.runLater(() -> iptQntProd.selectAll());

        } else {
            iptProduto.clear();
            iptProduto.requestFocus();
        }
    }

    @FXML
    private void cancelarPedido(ActionEvent event) {
        cancelaPedido();
    }

    /**
     * Only the selected item still in "Pedido" state can be removed. Registered items stay in the
     * list.
     */
    public void cancelaPedido() {
        if (pedidoCorrente.getNum_pedido() != null) {
            dialogAlert("Esta conta não pode sofrer transferências.\n"
                    + "Esta conta foi localizada.", region, iptProduto.getScene().getWindow());
            return;
        }

        if (tipoSistema.equals("Homologação")) {
            if (pedidoCorrente.getNum_pedido() != null) {
                dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }
        if (idTableProduto.getSelectionModel().getSelectedItem() != null) {
            if (((Pedido_item) idTableProduto.getSelectionModel().getSelectedItem()).getSituacao().equals("Pedido")) {

                Pedido_item pi = idTableProduto.getSelectionModel()
                        .getSelectedItem();

                // Removes by selected index, so this must come before clearSelection.
                itensData.remove(idTableProduto.getSelectionModel()
                        .getSelectedIndex());
                removeLabels();
                idTableProduto.setItems(itensData);
                idTableProduto.getSelectionModel().clearSelection();
                // The item buttons stay disabled until a row is selected again. selectLast selects
                // nothing when the list is now empty.
                btnCancelar.setDisable(true);
                btnMenos.setDisable(true);
                btnMais.setDisable(true);
                idTableProduto.getSelectionModel().selectLast();

            }

        }
    }

    private void sairSistema(MouseEvent event) {
        System.exit(0);
    }

    @FXML
    private void enviarRecado(ActionEvent event) {
        darRecado();
    }

    /**
     * The selected item (null if none), this controller and region are handed over through static
     * fields before the window opens. The recado window reads them from there.
     */
    public void darRecado() {
        RecadoFXMLController.itemDoRecado
                = idTableProduto.getSelectionModel()
                        .getSelectedItem();
        RecadoFXMLController.homeController = this;
        RecadoFXMLController.region = region;
        Modulo.novaJanelaAnchorUNDecorated(getClass().getResource("/fxml/RecadoFXML.fxml"), iptProduto.getScene().getWindow(), region, false);

    }

    @FXML
    private void abrirPedidoBalcao(ActionEvent event) {

        // Balcão is blocked while unregistered items exist. The scene accelerators are cleared so
        // this screen's shortcuts stop firing, and a new empty Pedido is handed to the balcão
        // screen.
        if (existeCaixaAberto()) {
            SessaoController.itensTemporarios = new ArrayList<>();
            SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));
            if (SessaoController.itensTemporarios.size() > 0) {
                MetreMessage.dialogAlert("Pedido Pendente. Registre-o ou remova-o para prosseguir!", region, iptProduto.getScene().getWindow());
                return;
            }
            AppControllerController.appControllerController.conteudo.getScene().getAccelerators().clear();
            PedidoBalcaoController.tipo = "balcao";
            PedidoBalcaoController.pedidoCorrente = new Pedido();
            Modulo.toBalcao(AppControllerController.appControllerController.conteudo);
        }
    }

    @FXML
    private void buscarProdutos(ActionEvent event) {
        buscaProdutos();
    }

    @FXML
    private void AbrePizza(ActionEvent event) {
        if (pedidoCorrente.getNum_pedido() != null) {
            dialogAlert("Esta conta não pode sofrer mudanças.\n"
                    + "Esta conta foi localizada.", region, iptProduto.getScene().getWindow());
            return;
        }

        if (tipoSistema.equals("Homologação")) {
            if (pedidoCorrente.getNum_pedido() != null) {
                dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }
        SessaoController.itensTemporarios = new ArrayList<>();
        SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));
        PizzariaController.homeController = this;
        Modulo.toPizzaria(AppControllerController.appControllerController.conteudo);

    }

    public void teste() {
        idTableProduto.refresh();
    }

    @FXML
    private void goCombo(ActionEvent event) {
        if (pedidoCorrente.getNum_pedido() != null) {
            dialogAlert("Esta conta não pode sofrer mudanças.\n"
                    + "Esta conta foi localizada.", region, iptProduto.getScene().getWindow());
            return;
        }

        if (tipoSistema.equals("Homologação")) {
            if (pedidoCorrente.getNum_pedido() != null) {
                dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }

        SessaoController.itensTemporarios = new ArrayList<>();
        SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));
        ComboController.homeController = this;
        Modulo.toCombo(AppControllerController.appControllerController.conteudo);
    }

    /**
     * Pending items also block delivery. Cashier terminals go straight to balcão in delivery mode.
     * Other terminals without a waiter go to waiter selection with goToDelivery set.
     */
    @FXML
    private void toDelivery(ActionEvent event) throws IOException {
        SessaoController.itensTemporarios = new ArrayList<>();
        SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));
        if (SessaoController.itensTemporarios.size() > 0) {
            MetreMessage.dialogAlert("Pedido Pendente. Registre-o ou remova-o para prosseguir!", region, iptProduto.getScene().getWindow());
            return;
        }

        if (parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA)) {
            PedidoBalcaoController.tipo = "delivery";
            Modulo.toBalcao(AppControllerController.appControllerController.conteudo);

        } else {
            if (garconCorrente == null) {
                goToDelivery = true;
                Modulo.toGarcom(AppControllerController.appControllerController.conteudo);
                this.removerListener();
            } else {
                PedidoBalcaoController.tipo = "delivery";
                Modulo.toBalcao(AppControllerController.appControllerController.conteudo);
            }

        }
    }

    /**
     * Weighing needs a selected waiter. Without one, goToPesagem is set and the waiter screen
     * opens.
     */
    @FXML
    private void toPesagem(ActionEvent event) {
        if (obrigaRegistrarPedido()) {
            if (garconCorrente != null) {
                Modulo.toPesagem(AppControllerController.appControllerController.conteudo);
            } else {
                dialogAlert("Não foi Selecionado um garçom, para fazer a pesagem de produtos!", region, btnPesagem.getScene().getWindow());
                goToPesagem = true;
                Modulo.toGarcom(AppControllerController.appControllerController.conteudo);
            }
        }
    }

    /**
     * Same permission rule as transfers, using the other-functions access flag instead of the
     * transfer flag.
     */
    @FXML
    private void toFuncoes(ActionEvent event) throws IOException {
        if (obrigaRegistrarPedido()) {
            String perfilCorrente = UsuarioService.perfilUsuario(garconCorrente.getId_perfil());
            Acesso acesso = SessaoController.defaultDao.acessoService.getByIDCustomQuery("select "
                    + SessaoController.defaultDao.acessoService.getFields()
                    + " from acesso where id_acesso = (select id_acesso from perfil where id_perfil = "
                    + garconCorrente.getId_perfil() + ")", new Acesso());

            if (perfilCorrente.equalsIgnoreCase("Administrador")
                    || perfilCorrente.equalsIgnoreCase("Gerente")
                    || acesso.getAcessar_outras_funcoes() == true) {
                Modulo.toFuncoes(AppControllerController.appControllerController.conteudo);

            } else {
                if (validaSenhaByPefilUsuario(perfilCorrente)) {
                    Modulo.toFuncoes(AppControllerController.appControllerController.conteudo);
                }
            }
        }
    }

    @FXML
    private void trocarUsuario(ActionEvent event) {
        Modulo.toLogin(AppControllerController.appControllerController.conteudo);
        this.removerListener();
    }

    /**
     * Registers this controller with ConsultaProdutoController before the search window opens.
     * init is called on consultaProdutoController only after novaJanelaAnchor returns.
     */
    private void buscaProdutos() {

        if (pedidoCorrente.getNum_pedido() != null) {
            dialogAlert("Esta conta não pode sofrer mudanças.\n"
                    + "Esta conta foi localizada.", region, iptProduto.getScene().getWindow());
            return;
        }

        if (tipoSistema.equals("Homologação")) {
            if (pedidoCorrente.getNum_pedido() != null) {
                dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }

        ConsultaProdutoController.homeController = this;

        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ConsultaProdutoFXML.fxml"), iptProduto.getScene().getWindow());
        AppControllerController.consultaProdutoController.
                init();
    }

}
