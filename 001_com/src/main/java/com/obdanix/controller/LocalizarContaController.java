/*
 * Copies an open account from the secondary database into the current one so it can be settled
 * here. The static mesaController or expedicaoController decides which accounts are listed and
 * which screen is refreshed afterwards. localizar copies the order and its items and then marks
 * the source order with the new id so it drops out of this list. Finally it either updates the
 * local table and hands it to the table screen, or reloads the dispatch list.
 */
package com.obdanix.controller;

import org.sql2o.Connection;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**
 * Localizar conta (empresa com dados seguros): lista as contas em aberto do outro banco — de mesa
 * quando aberto pela tela de mesas, de delivery quando aberto pela expedição — e traz a escolhida
 * para este banco como um pedido novo com num_pedido = id original, para ser recebida aqui.
 */
public class LocalizarContaController implements Initializable {

    /**
     * These are set from outside before the window opens. startData tests only mesaController, so
     * any non-null value there selects table accounts, even when the window was opened from
     * dispatch.
     */
    public static MesaController mesaController;
    public static ExpedicaoController expedicaoController;

    /**
     * Looks up Mesa rows in the secondary database and is used to turn a table order's id_mesa
     * into its table number.
     */
    private SqlMap<Mesa> mesaOutroBanco;
    private final ObservableList<Pedido> pedidos = FXCollections.observableArrayList();

    @FXML
    private TextField iptFiltro;
    @FXML
    private TableView<Pedido> tblPedidos;
    @FXML
    private TableColumn<Pedido, String> colConta;
    @FXML
    private TableColumn<Pedido, String> colCliente;
    @FXML
    private TableColumn<Pedido, String> colAbertura;
    @FXML
    private TableColumn<Pedido, String> colTotal;
    @FXML
    private Button btnLocalizar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        AppControllerController.localizarContaController = this;
        startComponents();
        startData();
    }

    public void startComponents() {
        mesaOutroBanco = new SqlMap<>(new Mesa(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
        colConta.setCellValueFactory(c -> new SimpleStringProperty(numeroConta(c.getValue())));
        colCliente.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNome()));
        colAbertura.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataDataTime(c.getValue().getDt_abertura())));
        colTotal.setCellValueFactory(c -> new SimpleStringProperty(OUtils.formataParaMoeda(c.getValue().getTotal_pedido())));
        FilteredList<Pedido> filtrados = new FilteredList<>(pedidos, p -> true);
        // A row matches when its account number contains the trimmed text or its customer name
        // contains it ignoring case. Blank text shows every row.
        iptFiltro.textProperty().addListener((obs, antigo, texto) -> filtrados.setPredicate(p -> texto == null || texto.trim().isEmpty()
                || numeroConta(p).contains(texto.trim())
                || (p.getNome() != null && p.getNome().toLowerCase().contains(texto.trim().toLowerCase()))));
        tblPedidos.setItems(filtrados);
        // The button is disabled while nothing is selected, so localizar always receives a
        // non-null selected order.
        btnLocalizar.disableProperty().bind(Bindings.isNull(tblPedidos.getSelectionModel().selectedItemProperty()));
    }

    /**
     * Table orders show the number of their table in the other database, fetched on each call.
     * Other orders, and table orders without id_mesa, show their own id; for example, a delivery
     * order with id 57 shows "57".
     */
    private String numeroConta(Pedido p) {
        if ("M".equals(p.getTipo_pedido()) && p.getId_mesa() != null) {
            Mesa m = mesaOutroBanco.getByID(p.getId_mesa(), new Mesa());
            return m == null ? "" : m.getNumero_mesa();
        }
        return p.getId_pedido().toString();
    }

    /**
     * Contas ainda não localizadas (num_pedido nulo) da empresa no outro banco.
     */
    public void startData() {
        // Table accounts are offered while open or being received. Delivery accounts are offered
        // unless finished or cancelled.
        String filtro = mesaController != null
                ? " and tipo_pedido = 'M' and situcao in ('Aberto','Recebendo')"
                : " and tipo_pedido = 'D' and situcao not in ('Finalizado','Cancelado')";
        try (Connection con = Conexao.getSql2oHomologacao().open()) {
            pedidos.setAll(con.createQuery("select * from pedido where num_pedido is null and id_empresa = :empresa" + filtro + " order by id_pedido desc")
                    .addParameter("empresa", SessaoController.empresaLogada.getId_empresa()).executeAndFetch(Pedido.class));
        }
    }

    @FXML
    private void localizar(ActionEvent event) throws IOException {
        Pedido origem = tblPedidos.getSelectionModel().getSelectedItem();
        Mesa mesa = null;
        // For a table account, the local table with the same number is found or created, and it
        // must be free. An occupied local table stops the process before anything is copied.
        if ("M".equals(origem.getTipo_pedido())) {
            String numero = numeroConta(origem);
            mesa = SessaoController.defaultDao.mesaDao.mesaPorNumero(numero);
            if (mesa == null) {
                mesa = SessaoController.defaultDao.mesaDao.criarMesa(null, numero);
            }
            if (!"Livre".equals(mesa.getSituacao())) {
                MetreMessage.dialogAlert("A mesa " + numero + " está ocupada neste terminal!", null, iptFiltro.getScene().getWindow());
                return;
            }
        }
        List<Pedido_item> itens;
        try (Connection con = Conexao.getSql2oHomologacao().open()) {
            itens = con.createQuery("select * from pedido_item where id_pedido = :id").addParameter("id", origem.getId_pedido()).executeAndFetch(Pedido_item.class);
        }

        // The copy gets a new local id, keeps the source id in num_pedido and points at the local
        // table, or at no table for delivery.
        Pedido novo = new Pedido().copiarPedido(origem);
        novo.setId_pedido(null);
        novo.setNum_pedido(origem.getId_pedido());
        novo.setId_mesa(mesa == null ? null : mesa.getId_mesa());
        novo = SessaoController.defaultDao.pedidoService.insert(novo);
        for (Pedido_item i : itens) {
            // Items keep their fetched values but get fresh ids under the new order.
            i.setId_pedido_item(null);
            i.setId_pedido(novo.getId_pedido());
            SessaoController.defaultDao.pedidoItemService.insertnoreturn(i);
        }
        // a conta de origem passa a apontar para a cópia
        try (Connection con = Conexao.getSql2oHomologacao().open()) {
            // After this update the source row no longer has a null num_pedido, so startData will
            // not offer it again.
            con.createQuery("update pedido set num_pedido = :novo where id_pedido = :origem")
                    .addParameter("novo", novo.getId_pedido()).addParameter("origem", origem.getId_pedido()).executeUpdate();
        }

        Modulo.fecharJanela(iptFiltro.getScene());
        if (mesa != null) {
            // The local table mirrors the copied order: status Recebendo if the order was being
            // received, otherwise Aberta, plus its current order, total and name.
            mesa.setSituacao(novo.getSitucao().equals("Recebendo") ? "Recebendo" : "Aberta");
            mesa.setPedido_corrente(novo.getId_pedido());
            mesa.setValor_total(novo.getTotal_pedido());
            mesa.setNome(novo.getNome());
            SessaoController.defaultDao.mesaService.merge(mesa);
            if (mesaController != null) {
                mesaController.destinoMesa(mesa);
            }
        } else if (expedicaoController != null) {
            expedicaoController.loadTableExpedicao();
        }
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(iptFiltro.getScene());
    }
}
