/*
 * Builds a two-list screen for moving order items out of the current Mesa. init loads that Mesa's
 * current order through PedidoService, nets each open record against the Cancelado and Transferido
 * records that point back to it, and shows what remains in the origin table. Each move (by button,
 * double-click or the all-items button) adds a positive Registrado record to the destination list
 * and itensInserir, and a negative Transferido mirror to itensCancelar, while the origin row
 * shrinks or disappears. Moving a destination row back tries to drop both records from the pending
 * lists. Apart from the CustomMerge fee update, nothing is saved here: confirmar and
 * transferirTodos set the static situacao to 1 and leave this instance in
 * MesaController.transferenciasController before switching to the Mesa view. Shared state comes
 * from SessaoController statics, and recalcularValores must run after every list change to refresh
 * row totals and the two sum labels.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.service.PedidoService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * One instance serves one visit to the screen. FXML calls initialize once, while init can run
 * again through limparItens and rebuilds every list and binding it owns.
 */
public class TransferenciasController implements Initializable {

    @FXML
    private Button btnCancelar2;
    @FXML
    private Button bntConfirmar;
    @FXML
    private JFXButton btnNext;
    @FXML
    private Label lblContaOrigem;
    @FXML
    private Label lblTotalOrigem;
    @FXML
    private Label lblTotalDestino;
    @FXML
    private TableView<Pedido_item> tblOrigem;
    @FXML
    private TableColumn<Pedido_item, VBox> colProdOrigem;
    @FXML
    private TableColumn<Pedido_item, ?> colQntOrigem;
    @FXML
    private TableColumn<Pedido_item, String> colTotalOrigem;
    @FXML
    private TableView<Pedido_item> tblDestino;
    @FXML
    private TableColumn<Pedido_item, VBox> colProduto;
    @FXML
    private TableColumn<Pedido_item, ?> colQnt;
    @FXML
    private TableColumn<Pedido_item, String> colTotal;

    
    /**
     * Static so other code can read it. initialize copies it from SessaoController.mesaCorrente,
     * and both the item load and the id_pedido of every reversal record use its current order.
     */
    public static Mesa mesaOrigem;
    /**
     * Each init resets this to an empty Mesa, then replaces it with SessaoController.mesaDestino
     * when that is set.
     */
    public static Mesa mesaDestino;
    /**
     * Backing lists of the two tables. init replaces both with fresh lists on every run and
     * rebinds the tables, so any reference to an older list stops tracking the screen.
     */
    private ObservableList<Pedido_item> itensDataOrigem = FXCollections.observableArrayList();
    private ObservableList<Pedido_item> itensDataDestino = FXCollections.observableArrayList();

    /**
     * Raw records of the origin order as loaded, positive and negative, before netting.
     */
    private List<Pedido_item> itensDisponiveis = new ArrayList();
    private List<Pedido_item> itensDisponiveisDestino = new ArrayList();
    /**
     * Pending negative Transferido records, one per move, mirroring the moved quantity, total,
     * cost and fee with the opposite sign. It is public and stays reachable through
     * MesaController.transferenciasController after confirmation.
     */
    public List<Pedido_item> itensCancelar;
    /**
     * Pending positive Registrado records that pair with the entries in itensCancelar.
     */
    public List<Pedido_item> itensInserir;
    @FXML
    private AnchorPane conteudo;
    /**
     * The row last picked in either table, or an empty Pedido_item when nothing is picked. The
     * transfer methods read from it and reset it afterwards.
     */
    private Pedido_item itemTransferir;
    /**
     * Index of that row in the table it came from. Moves remove or replace at this index, so it
     * must still match the list when the move runs.
     */
    private Integer posTransferir;
    @FXML
    private Text lblGarcon;

    public static Integer situacao = 0; //Situacação para verificar se foi confirmado.
    private List<Pedido_item> itens = new ArrayList<>();
    private List<Pedido_item> itensDestino = new ArrayList<>();
    @FXML
    private Button btnTodos;
    Pedido_item pedido_item = new Pedido_item();
    @FXML
    private Button btnResetar;
    @FXML
    private TableColumn<Pedido_item, String> colAtendente;
    @FXML
    private JFXButton btnBack;
   
    @FXML
    private Region region;

    /**
     * Order matters here: mesaOrigem must be set before init, because init loads items from its
     * current order and shows its number. The waiter label needs SessaoController.garconCorrente
     * to be non-null and falls back to the logged-in user's name when the waiter has no name.
     */
    public void initialize(URL url, ResourceBundle rb) {

        // Company setting. When it forbids moving everything at once, the all-items button stays
        // disabled for this screen.
        if (!SessaoController.parametroEmpresaLogado.getPermite_transferir_todos()) {
            btnTodos.setDisable(true);
        }
        mesaOrigem = SessaoController.mesaCorrente;

        lblGarcon.setText(SessaoController.garconCorrente.getNome() != null ? SessaoController.garconCorrente.getNome()
                : SessaoController.usuarioCorrente.getNome());

        init();

        // Pressing Escape while the cancel button has focus leaves the screen the same way
        // cancelar does.
        btnCancelar2.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ESCAPE)) {
                SessaoController.mesaDestino = null;
                Modulo.toHome2();
            }
        });
        // Observes the destination list that exists now, the one made by the init call above.
        btnResetar.disableProperty().bind(Bindings.isEmpty(tblDestino.getItems()));

    }

    /**
     * Clears the chosen destination from the session and returns home. The pending lists stay in
     * this instance and are not handed to MesaController.
     */
    @FXML
    private void cancelar(ActionEvent event) throws IOException {
        SessaoController.mesaDestino = null;
        Modulo.toHome2();
    }

    /**
     * Marks the screen as confirmed and stores this instance in
     * MesaController.transferenciasController before the view changes, so the pending lists stay
     * reachable. Any exception is only printed.
     */
    @FXML
    private void confirmar(ActionEvent event) throws IOException {
        try {
            situacao = 1;
            MesaController.transferenciasController = this;
            Modulo.toMesa2();
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Button version of the double-click move. It uses whatever row selecionarOrigem stored last.
     */
    @FXML
    private void transferirDestino(ActionEvent event) throws IOException {
        try {
            transfereItemParaListaDestino();
        } catch (Exception e) {
            LogUtils.info("Erro ao trasnferir ! ");
            LogUtils.error(e);
            Mensagem.mesagemAlerta("Atenção a impressora padrão não está configurada!", btnNext.getScene().getWindow());
        }
    }

    /**
     * Queues a copy and a reversal for every row still in the origin list, then goes straight to
     * the Mesa view without per-row prompts. Quantities and totals are taken whole; no fee share
     * is computed.
     */
    @FXML
    private void transferirTodos(ActionEvent event) throws IOException {
        try {
            for (Pedido_item pi : itensDataOrigem) {

                // The destination copy gets no id_pedido_item and no id_pedido. Its link to the
                // source row is the source id, kept as text in solicitante.
                Pedido_item itemATransferir = new Pedido_item();
                itemATransferir.setBalanca(pi.getBalanca());
                itemATransferir.setEvento(pi.getEvento());
                itemATransferir.setId_usuario(pi.getId_usuario());
                itemATransferir.setId_produto(pi.getId_produto());
                itemATransferir.setCusto(pi.getCusto());
                itemATransferir.setDt_pedido(new Date());
                // Unlike the single-row paths, this one checks the waiter for null before taking
                // the name.
                if (SessaoController.garconCorrente != null && SessaoController.garconCorrente.getNome() != null) {
                    itemATransferir.setGarcon(SessaoController.garconCorrente.getNome());
                }
                itemATransferir.setProduto(pi.getProduto());
                itemATransferir.setNome_produto(pi.getProduto());
                itemATransferir.setPreco(pi.getPreco());
                itemATransferir.setSituacao("Registrado");
                itemATransferir.setTransferido(true);
                itemATransferir.setTotal(pi.getTotal());
                itemATransferir.setQuantidade(pi.getQuantidade());
                itemATransferir.setSabores_pizza(pi.getSabores_pizza());
                itemATransferir.setSolicitante(pi.getId_pedido_item().toString());
                itemATransferir.setIncide_taxa_servico(pi.getIncide_taxa_servico());
                itemATransferir.setMensagem(pi.getMensagem());
                itemATransferir.setItem_promocional(pi.getItem_promocional());
                // When the source row has no fee, the database row is set to 0 immediately. This
                // write stays in place even if the move is never confirmed.
                if (pi.getTaxa_servico_valor() == null) {
                    SessaoController.defaultDao.pedidoItemService.CustomMerge("update pedido_item set taxa_servico_valor = 0 where id_pedido_item = " + pi.getId_pedido_item());
                    itemATransferir.setTaxa_servico_valor(BigDecimal.ZERO);
                } else {
                    itemATransferir.setTaxa_servico_valor(pi.getTaxa_servico_valor());
                }

                itensInserir.add(itemATransferir);

                itensDataDestino.add(itemATransferir);

                // The mirror record carries the origin order id and negated cost, total and
                // quantity. This requires all three values on the source row to be non-null;
                // otherwise the exception lands in the catch below.
                Pedido_item itemACancelar = new Pedido_item();

                itemACancelar.setBalanca(pi.getBalanca());
                itemACancelar.setId_pedido(mesaOrigem.getPedido_corrente());
                itemACancelar.setId_usuario(pi.getId_usuario());
                itemACancelar.setId_produto(pi.getId_produto());
                itemACancelar.setCusto(pi.getCusto().negate());
                itemACancelar.setDt_pedido(new Date());
                if (SessaoController.garconCorrente != null && SessaoController.garconCorrente.getNome() != null) {
                    itemACancelar.setGarcon(SessaoController.garconCorrente.getNome());
                }
                itemACancelar.setProduto(pi.getProduto());
                itemACancelar.setSolicitante(pi.getId_pedido_item().toString());
                itemACancelar.setNome_produto(pi.getProduto());
                itemACancelar.setTransferido(true);
                itemACancelar.setPreco(pi.getPreco());
                itemACancelar.setSituacao("Transferido");
                itemACancelar.setTransferido(Boolean.TRUE);
                itemACancelar.setTotal(pi.getTotal().negate());
                itemACancelar.setQuantidade(pi.getQuantidade().negate());
                itemACancelar.setSabores_pizza(pi.getSabores_pizza());
                itemACancelar.setIncide_taxa_servico(pi.getIncide_taxa_servico());
                itemACancelar.setMensagem(pi.getMensagem());
                itemACancelar.setEvento(pi.getEvento());
                itemACancelar.setItem_promocional(pi.getItem_promocional());

                if (pi.getTaxa_servico_valor() == null) {
                    SessaoController.defaultDao.pedidoItemService.CustomMerge("update pedido_item set taxa_servico_valor = 0 where id_pedido_item = " + pi.getId_pedido_item());
                    itemACancelar.setTaxa_servico_valor(BigDecimal.ZERO);
                } else {
                    // The fee is negated so that the pair nets to zero on the origin side.
                    // Example: a fee of 1.50 gives -1.50.
                    itemACancelar.setTaxa_servico_valor(pi.getTaxa_servico_valor().negate());
                }

                itensCancelar.add(itemACancelar);
            }

            // The origin list is emptied without calling recalcularValores, because the view is
            // about to change.
            itensDataOrigem.clear();
            situacao = 1;
            MesaController.transferenciasController = this;

        } catch (Exception e) {
            LogUtils.info("Erro ao trasnferir ! ");
            LogUtils.error(e);
            Mensagem.mesagemAlerta("Atenção a impressora padrão não está configurada!", btnNext.getScene().getWindow());
        }

        // This sits outside the try, so the view changes even when the loop failed partway,
        // carrying whatever pairs were already queued.
        Modulo.toMesa2();
    }

    /**
     * Picking an origin row clears the destination selection so that only one row is ever active.
     * It enables the forward button only when a row is actually selected.
     */
    @FXML
    private void selecionarOrigem(MouseEvent event) {
        tblDestino.getSelectionModel().clearSelection();
        btnBack.setDisable(true);

        if (tblOrigem.getSelectionModel().getSelectedItem() != null) {
            btnNext.setDisable(false);
            posTransferir = tblOrigem.getSelectionModel().getSelectedIndex();
            itemTransferir = tblOrigem.getSelectionModel().getSelectedItem();
            System.out.println("ITEM SELECIONADO " + itemTransferir.getId_pedido_item());
            System.out.println("POS SELECIONADA " + posTransferir);
        } else {
            btnNext.setDisable(true);
            itemTransferir = new Pedido_item();
        }

        // A double-click moves the row straight away, using the item and index stored just above.
        if (event.getClickCount() == 2) {
            transfereItemParaListaDestino();
        }
    }

    /**
     * Rebuilds everything from the database. Any pending moves are discarded because both pending
     * lists are replaced with empty ones.
     */
    public void init() {
        itensCancelar = new ArrayList<>();
        itensInserir = new ArrayList<>();
        mesaDestino = new Mesa();
        itemTransferir = new Pedido_item();
        itensDisponiveis = FXCollections.observableArrayList();
        itensDataOrigem = FXCollections.observableArrayList();
        itensDataDestino = FXCollections.observableArrayList();

        tblDestino.setItems(itensDataDestino);

        tblOrigem.setItems(itensDataOrigem);

        itens.clear();

        // Loads every record of the origin Mesa's current order, including negative ones written
        // by earlier cancels and transfers.
        itensDisponiveis = PedidoService.itensPedido(mesaOrigem.getPedido_corrente());

        // Collectors.groupingBy rejects null keys, so every loaded record needs a non-null produto
        // here and a non-null situacao below.
        Collection<List<Pedido_item>> agrupamentos
                = itensDisponiveis.stream()
                .collect(Collectors.groupingBy(Pedido_item::getProduto))
                .values();

        List<Pedido_item> itensNegativos = new ArrayList<>();
        List<Pedido_item> itensPositivos = new ArrayList<>();
        for (List<Pedido_item> list : agrupamentos) {
            Collection<List<Pedido_item>> agrupamentosPorTipo = list.stream()
                    .collect(Collectors.groupingBy(Pedido_item::getSituacao)).values();
            for (List<Pedido_item> list1 : agrupamentosPorTipo) {
                // Sorting depends only on the situacao text. Cancelado and Transferido go to the
                // negative list; any other value, such as Registrado, counts as open.
                if (list1.get(0).getSituacao().equals("Cancelado") || list1.get(0).getSituacao().equals("Transferido")) {
                    itensNegativos.addAll(list1);
                } else {
                    itensPositivos.addAll(list1);
                }
            }
        }

        // Desconta de cada item as quantidades já canceladas ou transferidas a partir dele
        List<Pedido_item> itnsUser = new ArrayList<>();
        for (Pedido_item pi : itensPositivos) {
            for (Pedido_item in : itensNegativos) {
                // Each negative record's solicitante must hold numeric text, or parseInt throws
                // and init fails. Example: open row 15 with quantity 3 and a Transferido record
                // with solicitante "15" and quantity -2 leaves 1, so its total becomes 1 × price.
                if (pi.getId_pedido_item().equals(Integer.parseInt(in.getSolicitante()))) {
                    pi.setQuantidade(pi.getQuantidade().add(in.getQuantidade()));
                    pi.setTotal(pi.getQuantidade().multiply(pi.getPreco()));
                }
            }
        }

        // Rows netted to zero or below are hidden. Example: 2 ordered and 2 transferred gives 0,
        // so the row does not appear.
        itnsUser.addAll(itensPositivos.stream().filter((p) -> (p.getQuantidade().doubleValue() > 0)).collect(Collectors.toList()));

        itensDataOrigem.addAll(itnsUser);
      
        // Sorted by product name with String.compareTo, which is case-sensitive, so uppercase
        // names come before lowercase ones.
        itensDataOrigem.sort((Pedido_item o1, Pedido_item o2) -> o1.getProduto().compareTo(o2.getProduto()));

        // Builds a VBox per row showing the name, an optional note, the "quantity x price" line
        // and the user who registered the item.
        colProdOrigem.setCellValueFactory(cellData -> {
            HBox hb = new HBox();
            VBox vb = new VBox();
            Label descricao = new Label(cellData.getValue().getProduto());
            vb.getChildren().add(descricao);

            // getMensagem must not return null, since isEmpty is called on it directly.
            if (!cellData.getValue().getMensagem().isEmpty()) {
                HBox hbox = new HBox();
                hbox.setStyle("-fx-padding:0px 0px 0px 10px;");
                Label recado = new Label(cellData.getValue().getMensagem());
                recado.setStyle("-fx-font-size: 8px");
                hbox.getChildren().add(recado);
                vb.getChildren().add(hbox);
            }

            Label preco = new Label(cellData.getValue().getQuantidade() + " x " + OUtils.formataParaMoeda(cellData.getValue().getPreco()));
            preco.setStyle("-fx-font-size: 12px; -fx-font-weight: bold;");
            // Each time the cell factory runs, usuarioService is queried again for the user's
            // login name.
            Label user = new Label(SessaoController.defaultDao.usuarioService.getByID(cellData.getValue().getId_usuario(), new Usuario()).getUsuario());
            user.setStyle("-fx-font-size: 10px");
            vb.getChildren().addAll(preco, user);

            return new SimpleObjectProperty<VBox>(vb);
        });
        // PropertyValueFactory looks up a quantidadeProperty method first, then falls back to
        // getQuantidade.
        colQntOrigem.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colTotalOrigem.setCellValueFactory(cellData -> new SimpleStringProperty(OUtils.formataParaMoeda(cellData.getValue().getTotal())));

         // The attendant column repeats the same per-row user lookup as the product cell.
         colAtendente.setCellValueFactory(cellData -> 
                 new SimpleStringProperty(
                  SessaoController.defaultDao.usuarioService.getByID(cellData.getValue().getId_usuario(), new Usuario()).getUsuario()));
        
        Collections.sort(itensDataOrigem, (Pedido_item o1, Pedido_item o2) -> o1.getProduto().compareTo(o2.getProduto()));
        tblOrigem.setItems(itensDataOrigem);

        // Destination cells use the same layout as the origin cells but without the user line.
        colProduto.setCellValueFactory(cellData -> {

            VBox vb = new VBox();
            Label descricao = new Label(cellData.getValue().getProduto());
            vb.getChildren().add(descricao);

            if (!cellData.getValue().getMensagem().isEmpty()) {
                HBox hbox = new HBox();
                hbox.setStyle("-fx-padding:0px 0px 0px 10px;");
                Label recado = new Label(cellData.getValue().getMensagem());
                recado.setStyle("-fx-font-size: 8px");
                hbox.getChildren().add(recado);
                vb.getChildren().add(hbox);
            }

            Label preco = new Label(cellData.getValue().getQuantidade() + " x " + OUtils.formataParaMoeda(cellData.getValue().getPreco()));
            preco.setStyle("-fx-font-size: 12px; -fx-font-weight: bold;");
            vb.getChildren().addAll(preco);

            return new SimpleObjectProperty<VBox>(vb);
        });
        colQnt.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colTotal.setCellValueFactory(cellData -> new SimpleStringProperty(OUtils.formataParaMoeda(cellData.getValue().getTotal())));

        tblDestino.setItems(itensDataDestino);

        lblContaOrigem.setText(mesaOrigem.getNumero_mesa());

        // Fills both total labels. The destination total is 0 right after init.
        recalcularValores();

        // A destination chosen earlier in the session overrides the empty Mesa created above.
        if (SessaoController.mesaDestino != null) {
            mesaDestino = SessaoController.mesaDestino;
        }
        // Calling bind again replaces the earlier binding, so after limparItens the confirm button
        // follows the new destination list.
        bntConfirmar.disableProperty().bind(Bindings.size(itensDataDestino).lessThanOrEqualTo(0));
    }

    /**
     * Rewrites every row's total as quantity × price in both lists before summing. This overrides
     * totals set during moves. Example: rows 2 × 7.50 and 1 × 3.00 give 18.00.
     */
    public void recalcularValores() {
        BigDecimal totalOrigem = new BigDecimal(BigInteger.ZERO);
        BigDecimal totalDestino = new BigDecimal(BigInteger.ZERO);

        for (Pedido_item pi : itensDataOrigem) {
            pi.setTotal(pi.getQuantidade().multiply(pi.getPreco()));
            totalOrigem = totalOrigem.add(pi.getTotal());
        }

        for (Pedido_item pi : itensDataDestino) {
            pi.setTotal(pi.getQuantidade().multiply(pi.getPreco()));
            totalDestino = totalDestino.add(pi.getTotal());
        }

        lblTotalOrigem.setText(OUtils.formataParaMoeda(totalOrigem));
        lblTotalDestino.setText(OUtils.formataParaMoeda(totalDestino));

    }

    /**
     * Undoes every unsaved move by reloading from the database through init.
     */
    @FXML
    private void limparItens(ActionEvent event) {

        init();
    }

    /**
     * Moves the stored row to the destination list, either whole or in part. Afterwards the
     * selection is cleared and the totals are refreshed.
     */
    private void transfereItemParaListaDestino() {
        System.out.println("ID DO ITEM A TRASNFERIR " + itemTransferir.getId_pedido_item());
        try {

            System.out.println("itemTransferir.getQuantidade().doubleValue() " + itemTransferir.getQuantidade().doubleValue());
            System.out.println("itemTransferir.getEvento() " + itemTransferir.getEvento());
            System.out.println("itemTransferir.getBalanca() " + itemTransferir.getBalanca());

            // The null check on the id guards only the quantity test. When the quantity is not 1,
            // evento must be non-null and balanca is unboxed, so balanca must not be null either.
            // A quantity of 1, a Pizza or Montagem event, or a weighed item moves whole without
            // asking.
            if ((itemTransferir.getId_pedido_item() != null && (itemTransferir.getQuantidade().doubleValue() == 1
                    || itemTransferir.getQuantidade().doubleValue() == 1.0 || itemTransferir.getQuantidade().doubleValue() == 1.0))
                    || itemTransferir.getEvento().equals("Pizza") || itemTransferir.getEvento().equals("Montagem")
                    || itemTransferir.getBalanca()) {

                // The whole-row copy keeps the source id_pedido_item and copies the fee as is,
                // even when it is null.
                Pedido_item itemATransferir = new Pedido_item();
                itemATransferir.setId_pedido_item(itemTransferir.getId_pedido_item());
                itemATransferir.setEvento(itemTransferir.getEvento());
                itemATransferir.setBalanca(itemTransferir.getBalanca());
                itemATransferir.setId_usuario(itemTransferir.getId_usuario());
                itemATransferir.setId_produto(itemTransferir.getId_produto());
                itemATransferir.setCusto(itemTransferir.getCusto());
                itemATransferir.setDt_pedido(new Date());
                itemATransferir.setGarcon(SessaoController.garconCorrente.getNome());
                itemATransferir.setProduto(itemTransferir.getProduto());
                itemATransferir.setNome_produto(itemTransferir.getProduto());
                itemATransferir.setPreco(itemTransferir.getPreco());
                itemATransferir.setTotal(itemTransferir.getTotal());
                itemATransferir.setQuantidade(itemTransferir.getQuantidade());
                itemATransferir.setSituacao("Registrado");
                itemATransferir.setTransferido(Boolean.TRUE);
                itemATransferir.setMensagem(itemTransferir.getMensagem());
                itemATransferir.setSolicitante(itemTransferir.getId_pedido_item().toString());
                itemATransferir.setSabores_pizza(itemTransferir.getSabores_pizza());
                itemATransferir.setIncide_taxa_servico(itemTransferir.getIncide_taxa_servico());
                itemATransferir.setItem_promocional(itemTransferir.getItem_promocional());
                itemATransferir.setTaxa_servico_valor(itemTransferir.getTaxa_servico_valor());
                itemATransferir.setIp_registro(itemTransferir.getIp_registro());
                itemATransferir.setHash(itemTransferir.getHash());

                itensInserir.add(itemTransferir);

                itensDataDestino.add(itemATransferir);

                // This mirror record has no id_pedido_item; it points back to the source row only
                // through solicitante.
                Pedido_item itemACancelar = new Pedido_item();

                itemACancelar.setBalanca(itemTransferir.getBalanca());
                itemACancelar.setId_pedido(mesaOrigem.getPedido_corrente());
                itemACancelar.setId_produto(itemTransferir.getId_produto());
                itemACancelar.setCusto(itemTransferir.getCusto().negate());
                itemACancelar.setDt_pedido(new Date());
                itemACancelar.setGarcon(SessaoController.garconCorrente.getNome());
                itemACancelar.setProduto(itemTransferir.getProduto());
                itemACancelar.setNome_produto(itemTransferir.getProduto());
                itemACancelar.setMensagem(itemTransferir.getMensagem());
                itemACancelar.setPreco(itemTransferir.getPreco());
                itemACancelar.setTotal(itemTransferir.getTotal().negate());
                itemACancelar.setSituacao("Transferido");
                itemACancelar.setSabores_pizza(itemTransferir.getSabores_pizza());
                itemACancelar.setTransferido(Boolean.TRUE);
                itemACancelar.setMensagem(itemTransferir.getMensagem());
                itemACancelar.setSolicitante(itemTransferir.getId_pedido_item().toString());
                itemACancelar.setQuantidade(itemTransferir.getQuantidade().negate());
                itemACancelar.setId_usuario(itemTransferir.getId_usuario());
                itemACancelar.setIncide_taxa_servico(itemTransferir.getIncide_taxa_servico());
                itemACancelar.setEvento(itemTransferir.getEvento());
                itemACancelar.setItem_promocional(itemTransferir.getItem_promocional());

                if (itemTransferir.getTaxa_servico_valor() == null) {
                    SessaoController.defaultDao.pedidoItemService.CustomMerge("update pedido_item set taxa_servico_valor = 0 where id_pedido_item = " + itemTransferir.getId_pedido_item());
                    itemACancelar.setTaxa_servico_valor(BigDecimal.ZERO);
                } else {
                    itemACancelar.setTaxa_servico_valor(itemTransferir.getTaxa_servico_valor().negate());
                }
                itensCancelar.add(itemACancelar);
                System.out.println("POS " + posTransferir);
                // The whole row leaves the origin list.
                itensDataOrigem.remove(posTransferir.intValue());

            } else if (itemTransferir.getId_pedido_item() != null) {

                BigDecimal quantidadeCancelar = BigDecimal.ZERO;
                try {
                    // After an invalid entry the dialog is shown a second time. A second
                    // NumberFormatException has no handler here and ends up in the outer catch.
                    quantidadeCancelar = MetreMessage.dialogNumber("Quantos você deseja transferir?", region);
                } catch (NumberFormatException e) {
                    MetreMessage.dialogAlert("Informe uma quantidade válida!", region, btnTodos.getScene().getWindow());
                    quantidadeCancelar = MetreMessage.dialogNumber("Quantos você deseja transferir?", region);
                }

                // A null result ends the move with nothing changed.
                if (quantidadeCancelar == null) {
                    return;
                }

                // Zero or negative amounts are refused. Because of the early return the row stays
                // selected and the forward button stays enabled.
                if (quantidadeCancelar.doubleValue() == 0 || quantidadeCancelar.doubleValue() < 0) {
                    Mensagem.mesagemAlerta("A quantidade não pode ser zerada ou negativa!",btnTodos.getScene().getWindow());
                    return;
                }

                if (quantidadeCancelar != null || quantidadeCancelar.doubleValue() > 0) {

                    // Limita a quantidade informada à quantidade disponível do item
                    if (quantidadeCancelar.doubleValue() > itemTransferir.getQuantidade().doubleValue()) {
                        quantidadeCancelar = itemTransferir.getQuantidade();
                    }

                    // Example: a row of 3 at 4.00 with 2 chosen gives a destination record of 2
                    // with a total of 8.00 and a mirror of -2 with a total of -8.00, leaving 1 on
                    // the origin row.
                    Pedido_item itemATransferir = new Pedido_item();
                    itemATransferir.setBalanca(itemTransferir.getBalanca());
                    itemATransferir.setEvento(itemTransferir.getEvento());
                    itemATransferir.setId_usuario(itemTransferir.getId_usuario());
                    itemATransferir.setId_produto(itemTransferir.getId_produto());
                    itemATransferir.setDt_pedido(new Date());
                    itemATransferir.setGarcon(SessaoController.garconCorrente.getNome());
                    itemATransferir.setProduto(itemTransferir.getProduto());
                    itemATransferir.setNome_produto(itemTransferir.getProduto());
                    itemATransferir.setPreco(itemTransferir.getPreco());
                    itemATransferir.setSituacao("Registrado");
                    itemATransferir.setTransferido(true);
                    itemATransferir.setCusto(itemTransferir.getCusto());
                    itemATransferir.setQuantidade(quantidadeCancelar);
                    itemATransferir.setMensagem(itemTransferir.getMensagem());
                    itemATransferir.setTotal(itemATransferir.getPreco().multiply(itemATransferir.getQuantidade()));
                    itemATransferir.setSabores_pizza(itemTransferir.getSabores_pizza());
                    itemATransferir.setSolicitante(itemTransferir.getId_pedido_item().toString());
                    itemATransferir.setIncide_taxa_servico(itemTransferir.getIncide_taxa_servico());
                    itemATransferir.setId_pedido_item(itemTransferir.getId_pedido_item());
                    itemATransferir.setItem_promocional(itemTransferir.getItem_promocional());
                    if (itemTransferir.getTaxa_servico_valor() == null) {
                        SessaoController.defaultDao.pedidoItemService.CustomMerge("update pedido_item set taxa_servico_valor = 0 where id_pedido_item = " + itemTransferir.getId_pedido_item());
                        itemATransferir.setTaxa_servico_valor(BigDecimal.ZERO);
                    } else {
                        // The row's fee is shared by the quantity moved, kept to 2 places rounding
                        // down. Example: 10.00 on a row of 3 with quantity 2 gives 6.66.
                        itemATransferir.setTaxa_servico_valor(itemTransferir.getTaxa_servico_valor().multiply(quantidadeCancelar)
                                .divide(itemTransferir.getQuantidade(), 2, RoundingMode.DOWN));
                    }
                    itemATransferir.setIp_registro(itemTransferir.getIp_registro());
                    itemATransferir.setHash(itemTransferir.getHash());

                    itensInserir.add(itemATransferir);

                    itensDataDestino.add(itemATransferir);

                    Pedido_item itemACancelar = new Pedido_item();

                    // Unlike the whole-row path, this mirror record keeps the source
                    // id_pedido_item.
                    itemACancelar.setId_pedido_item(itemTransferir.getId_pedido_item());
                    itemACancelar.setBalanca(itemTransferir.getBalanca());
                    itemACancelar.setEvento(itemTransferir.getEvento());
                    itemACancelar.setId_pedido(mesaOrigem.getPedido_corrente());
                    itemACancelar.setId_usuario(itemTransferir.getId_usuario());
                    itemACancelar.setId_produto(itemTransferir.getId_produto());

                    itemACancelar.setCusto(itemTransferir.getCusto().negate());
                    itemACancelar.setDt_pedido(new Date());
                    itemACancelar.setGarcon(SessaoController.garconCorrente.getNome());
                    itemACancelar.setProduto(itemTransferir.getProduto());
                    itemACancelar.setNome_produto(itemTransferir.getProduto());
                    itemACancelar.setPreco(itemTransferir.getPreco());
                    itemACancelar.setSituacao("Transferido");
                    itemACancelar.setSolicitante(itemTransferir.getId_pedido_item().toString());
                    itemACancelar.setTransferido(true);
                    itemACancelar.setMensagem(itemTransferir.getMensagem());
                    itemACancelar.setSabores_pizza(itemTransferir.getSabores_pizza());

                    itemACancelar.setQuantidade(quantidadeCancelar.negate());
                    itemACancelar.setTotal(itemACancelar.getPreco().multiply(quantidadeCancelar).negate());
                    itemACancelar.setIncide_taxa_servico(itemTransferir.getIncide_taxa_servico());
                    itemACancelar.setItem_promocional(itemTransferir.getItem_promocional());
                    if (itemTransferir.getTaxa_servico_valor() == null) {
                        SessaoController.defaultDao.pedidoItemService.CustomMerge("update pedido_item set taxa_servico_valor = 0 where id_pedido_item = " + itemTransferir.getId_pedido_item());
                        itemACancelar.setTaxa_servico_valor(BigDecimal.ZERO);
                    } else {
                        // Same share as on the destination record. Example: fee 3.00 on a row of 3
                        // with quantity 2 gives -2.00.
                        itemACancelar.setTaxa_servico_valor(itemTransferir.getTaxa_servico_valor().multiply(quantidadeCancelar)
                                .divide(itemTransferir.getQuantidade(), 2, RoundingMode.DOWN).negate());
                    }
                    itemACancelar.setEvento(itemTransferir.getEvento());

                    itensCancelar.add(itemACancelar);

                    // When the amount was capped, it is the same value as the row quantity, so the
                    // row is removed. Otherwise the remainder stays in place.
                    if (quantidadeCancelar.doubleValue() == itemTransferir.getQuantidade().doubleValue()) {
                        itensDataOrigem.remove(posTransferir.intValue());
                    } else {
                        // This changes the object shown in the origin table. Setting it at the
                        // same index refreshes that row, and its total is recomputed just below.
                        itemTransferir.setQuantidade(itemTransferir.getQuantidade().subtract(quantidadeCancelar));
                        itensDataOrigem.set(posTransferir, itemTransferir);

                    }
                }

            }

            // Skipped on the early returns above, so the totals only change after an actual move.
            recalcularValores();

            btnNext.setDisable(true);
            tblOrigem.getSelectionModel().clearSelection();
            itemTransferir = new Pedido_item();

        } catch (Exception e) {
            LogUtils.info("Erro ao trasnferir ! ");
            LogUtils.error(e);

        }

    }

    /**
     * Moves the selected destination row back to the origin list and tries to drop the matching
     * records from the pending lists.
     */
    private void transfereItemParaListaOrigem() {
        System.out.println("ITEM SELECIONADO " + itemTransferir.getId_pedido_item());
        System.out.println("POS SELECIONADA " + posTransferir);
        try {
            Pedido_item itemATransferir = new Pedido_item();
            itemATransferir.setId_pedido_item(itemTransferir.getId_pedido_item());
            itemATransferir.setBalanca(itemTransferir.getBalanca());
            itemATransferir.setId_usuario(itemTransferir.getId_usuario());
            itemATransferir.setId_produto(itemTransferir.getId_produto());
            itemATransferir.setCusto(itemTransferir.getCusto());
            itemATransferir.setDt_pedido(new Date());
            itemATransferir.setGarcon(SessaoController.garconCorrente.getNome());
            itemATransferir.setProduto(itemTransferir.getProduto());
            itemATransferir.setNome_produto(itemTransferir.getProduto());
            itemATransferir.setPreco(itemTransferir.getPreco());
            itemATransferir.setTotal(itemTransferir.getTotal());
            itemATransferir.setQuantidade(itemTransferir.getQuantidade());
            itemATransferir.setSituacao("Registrado");
            itemATransferir.setTransferido(Boolean.TRUE);
            itemATransferir.setMensagem(itemTransferir.getMensagem());
            itemATransferir.setSolicitante(itemTransferir.getSolicitante());
            itemATransferir.setSabores_pizza(itemTransferir.getSabores_pizza());
            itemATransferir.setEvento(itemTransferir.getEvento());
            itemATransferir.setIncide_taxa_servico(itemTransferir.getIncide_taxa_servico());
            itemATransferir.setItem_promocional(itemTransferir.getItem_promocional());
            itemATransferir.setTaxa_servico_valor(itemTransferir.getTaxa_servico_valor());
            itemATransferir.setIp_registro(itemTransferir.getIp_registro());
            itemATransferir.setHash(itemTransferir.getHash());

            // List.remove matches by equals, so a queued entry is removed only if Pedido_item's
            // equals treats this fresh copy as equal to it.
            itensInserir.remove(itemATransferir);

            // The row is added at the end without sorting. After a partial move it becomes a
            // separate row next to the remainder rather than being merged back into it.
            itensDataOrigem.add(itemATransferir);

            Pedido_item itemACancelar = new Pedido_item();

            itemACancelar.setBalanca(itemTransferir.getBalanca());
            itemACancelar.setId_pedido(mesaOrigem.getPedido_corrente());
            itemACancelar.setId_produto(itemTransferir.getId_produto());
            itemACancelar.setCusto(itemTransferir.getCusto());
            itemACancelar.setDt_pedido(new Date());
            itemACancelar.setGarcon(SessaoController.garconCorrente.getNome());
            itemACancelar.setProduto(itemTransferir.getProduto());
            itemACancelar.setNome_produto(itemTransferir.getProduto());
            itemACancelar.setMensagem(itemTransferir.getMensagem());
            itemACancelar.setPreco(itemTransferir.getPreco());
            itemACancelar.setTotal(itemTransferir.getTotal().negate());
            itemACancelar.setSituacao("Transferido");
            itemACancelar.setSabores_pizza(itemTransferir.getSabores_pizza());
            itemACancelar.setTransferido(Boolean.TRUE);
            itemACancelar.setMensagem(itemTransferir.getMensagem());
            itemACancelar.setSolicitante(itemTransferir.getSolicitante());
            itemACancelar.setQuantidade(itemTransferir.getQuantidade().negate());
            itemACancelar.setId_usuario(itemTransferir.getId_usuario());
            itemACancelar.setIncide_taxa_servico(itemTransferir.getIncide_taxa_servico());
            itemACancelar.setEvento(itemTransferir.getEvento());
            itemACancelar.setItem_promocional(itemTransferir.getItem_promocional());
            if (itemTransferir.getTaxa_servico_valor() == null) {
                // The fee update is written to the database even on this undo path.
                SessaoController.defaultDao.pedidoItemService.CustomMerge("update pedido_item set taxa_servico_valor = 0 where id_pedido_item = " + itemTransferir.getId_pedido_item());
                itemACancelar.setTaxa_servico_valor(BigDecimal.ZERO);
            } else {
                itemACancelar.setTaxa_servico_valor(itemTransferir.getTaxa_servico_valor().negate());
            }

            // Like the removal from itensInserir, this works only if equals matches the fresh copy
            // to a queued mirror record.
            itensCancelar.remove(itemACancelar);

            System.out.println("POS " + posTransferir);
            // Removes the row from the destination list using the index stored by
            // selecionarDestino.
            itensDataDestino.remove(posTransferir.intValue());
            recalcularValores();

            btnNext.setDisable(true);
            tblDestino.getSelectionModel().clearSelection();
            itemTransferir = new Pedido_item();

            btnBack.setDisable(true);
            tblDestino.getSelectionModel().clearSelection();
        } catch (Exception e) {
            LogUtils.info("Erro ao trasnferir ! ");
            LogUtils.error(e);

        }

    }

    /**
     * Picking a destination row clears the origin selection and disables the forward button, so
     * that only one row is active at a time.
     */
    @FXML
    private void selecionarDestino(MouseEvent event) {

        tblOrigem.getSelectionModel().clearSelection();
        btnNext.setDisable(true);

        if (tblDestino.getSelectionModel().getSelectedItem() != null) {
            posTransferir = tblDestino.getSelectionModel().getSelectedIndex();
            itemTransferir = tblDestino.getSelectionModel().getSelectedItem();
            System.out.println("ITEM SELECIONADO " + itemTransferir.getId_pedido_item());
            System.out.println("POS SELECIONADA " + posTransferir);
        } else {
            btnBack.setDisable(true);
            itemTransferir = new Pedido_item();
        }

        // A double-click moves the row back only when a row is actually selected, unlike the
        // origin table's double-click.
        if (event.getClickCount() == 2 && tblDestino.getSelectionModel().getSelectedItem() != null) {
            transfereItemParaListaOrigem();
        }
    }

    /**
     * Button version of the destination double-click. With no row selected it only resets the back
     * button and the selection.
     */
    @FXML
    private void transferirOrigem(ActionEvent event) {
        try {
            if (tblDestino.getSelectionModel().getSelectedItem() != null) {
                transfereItemParaListaOrigem();
            }

            btnBack.setDisable(true);
            tblDestino.getSelectionModel().clearSelection();
        } catch (Exception e) {
            LogUtils.info("Erro ao trasnferir ! ");
            LogUtils.error(e);

        }
    }
}
