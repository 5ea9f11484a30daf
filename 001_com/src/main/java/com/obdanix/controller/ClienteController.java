/*
 * A customer picker screen: it searches active customers of the logged-in company, shows them in a
 * table and hands the chosen one to whichever screen opened it. Calling screens register
 * themselves in the static controller fields and set `type` before the window loads.
 * `selecionarCliente` checks those fields in a fixed order, and the first non-null one receives
 * the customer. Searches run on Enter or the search button. A row is confirmed by double click,
 * Enter or OK, and the closing paths reset the static references so the next opening starts with
 * none registered.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXTextField;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Telefone;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.service.PedidoService;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class ClienteController implements Initializable {

    /**
     * Shared across instances and set by the opening screen; `selecionarCliente` and `fecharTela`
     * read them to decide where the chosen customer goes and how the window closes.
     */
    public static AdiantamentoController adiantamentoController;
    public static FechamentoContaController fechamentoContaController;
    public static DepositarCreditoController depositarCreditoController;
    /**
     * "1" or "2" makes confirmation load the customer into `fechamentoContaController` and close
     * the window; any other value (default "") saves the customer on the current order and returns
     * home.
     */
    public static String type = "";
    private final ObservableList<Cliente> clientesData = FXCollections.observableArrayList();
    private final ObservableList<Cliente> clientesFiltrados = FXCollections.observableArrayList();
    /**
     * Result of the last query, replaced on every non-empty search.
     */
    private List<Cliente> clientes = new ArrayList<>();
    /**
     * Current choice; null until a row is selected or a search returns rows, and
     * `selecionarCliente` does nothing while it is null.
     */
    private Cliente cliente;
    public static PedidoBalcaoController balcaoController;
    public static HomeController homeController;
    @FXML
    public AnchorPane conteudo;
    @FXML
    public AnchorPane cliente_conteudo;
    @FXML
    private TableView<Cliente> tblCliente;
    @FXML
    private TableColumn<Cliente, Integer> colCodigo;
    @FXML
    private TableColumn<Cliente, String> colNome, colCNPJ, colFone, colEndereco;
    @FXML
    private TableColumn<Cliente, BigDecimal> colLimite;
    @FXML
    private TableColumn<Cliente, String> colCEP, colEstado, colCidade, colEmail, colContato;
    @FXML
    private Button btnConsumidorFinal;
    @FXML
    private Button btnOK;
    @FXML
    private Button btnFechar;
    @FXML
    private VBox gridd;

    @FXML
    private JFXTextField iptFiltro;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // With an empty filter `carregaClientes` runs no query, so the table opens empty until the
        // user searches.
        carregaClientes("");
        // Exposes this instance through the static field on `CadastroClienteController`, the
        // screen opened by `novoCliente`.
        CadastroClienteController.clienteController = this;

        registrarEsc();

        if (!"1".equals(type)) {
            if ("2".equals(type)) {

            }
        }

        if (balcaoController != null) {
        }

        // Deferred with `runLater` so the filter field takes focus once the window is shown and
        // typing goes straight into it.
        Platform.runLater(iptFiltro::requestFocus);

    }

    /**
     * Fetches at most 300 active, non-`cartao` customers of the logged company whose name, id or
     * CPF/CNPJ contains the filter. Each row then costs three more queries (phones, state, city),
     * so 300 rows mean up to 900 extra queries. An empty filter leaves the table and `cliente`
     * untouched.
     */
    private void carregaClientes(String value) {
        if (!value.isEmpty()) {
            // escapa o filtro digitado antes de montar o SQL
            String filtro = value.replace("\\", "\\\\").replace("'", "''");
            String sql = "select * from cliente where inativo = 0 and (nome like '%" + filtro + "%' or id_cliente like '%"+filtro+"%'  or cgcpf like '%" + filtro + "%')"
                    + " and id_empresa = " + SessaoController.empresaLogada.getId_empresa() + " and cartao = 0 limit 300";
            System.out.println("SQL: " + sql);

            clientes = SessaoController.defaultDao.clienteService.customSelect(sql, new Cliente());

            clientes.forEach(clie -> {
                // Phones are joined with newlines, e.g. "1111" and "2222" become "1111\n2222",
                // which is shown in `colFone` and copied into the counter screen's phone field.
                clie.setTelefone(SessaoController.defaultDao.telefoneService.customSelect("select * from telefone where id_cliente = " + clie.getId_cliente(), new Telefone()).stream().map(f -> f.getNumero())
                        .collect(Collectors.joining("\n")));

                clie.setEstado(SessaoController.defaultDao.estadoService.CustomQueryString("select uf from estado where id_estado = " + clie.getId_estado()));
                clie.setCidade(SessaoController.defaultDao.cidadeService.CustomQueryString("select nome from cidade where id_cidade = " + clie.getId_cidade()));
            });

            // Clearing and refilling keeps the same observable list instance bound to the table.
            clientesData.clear();
            clientesData.addAll(clientes);
            tblCliente.setItems(clientesData);
            carregarColunas();
            // Reset, then preselect the first row, so Enter or OK right after a search confirms
            // the first match without a click.
            cliente = null;

            if (!tblCliente.getItems().isEmpty()) {
                tblCliente.getSelectionModel().select(0);
                cliente = tblCliente.getSelectionModel().getSelectedItem();
            }
        }

    }

    @FXML
    private void fecharTelaCliente(ActionEvent event) throws IOException {
        // When opened from the advance-payment screen, its form and payment combo are cleared
        // before both references are dropped.
        if (adiantamentoController != null) {
            adiantamentoController.limpar();
            adiantamentoController.cbFormaRecebimento.setValue(null);
            adiantamentoController.cbFormaRecebimento.hide();
            adiantamentoController = null;
            fechamentoContaController = null;

            fecharTela();
        } else {
            fecharTela();
        }
    }

    @FXML
    private void novoCliente(ActionEvent event) throws IOException {
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/CadastroClienteFXML.fxml"), btnFechar.getScene().getWindow());
    }

    @FXML
    private void selecionarConsumidorFinal(ActionEvent event) throws IOException {

            // For account closing, the current table's order gets the final-consumer id and is
            // saved, and the saved result replaces the table's order before `init` reloads the
            // closing screen. Otherwise the final consumer goes to the series D note screen; with
            // neither registered nothing is selected.
            if (fechamentoContaController != null) {
                Pedido pedido = PedidoService.getPedido(SessaoController.mesaCorrente.getPedido_corrente());
                pedido.setId_cliente(SessaoController.consumidorFinal.getId_cliente());
                
                SessaoController.mesaCorrente.setPedido(SessaoController.defaultDao.pedidoDao.Salvar(pedido));
                
                fechamentoContaController.init();
                fecharTelaCliente(event);
            }  else if (AppControllerController.notaSerieDController != null){
            	AppControllerController.notaSerieDController.carregaClienteSelecionado(SessaoController.consumidorFinal);
            	fecharTelaCliente(event);
            }
            // Cleared in every branch, including when no caller was registered.
            AppControllerController.notaSerieDController = null;
            balcaoController = null;
            homeController = null;
            fechamentoContaController = null;
    }

    @FXML
    private void ConfirmarSelecao(ActionEvent event) throws IOException {
        selecionarCliente();
    }

    /**
     * Routes the chosen customer to the first registered caller: counter, advance payment, series
     * D note, customer receipt, credit deposit. With none of these registered, it saves the
     * customer on the current order and branches on `type`.
     */
    private void selecionarCliente() throws IOException {
        if (cliente == null) {
            return;
        }
        // Blocked customers are rejected before any order is read or changed.
        if (cliente.getBloqueado()) {
            Mensagem.mensagemAlerta("Este cliente está bloqueado para vendas!");
            return;
        }
        
        // Reloads the current order from the database by the table's `pedido_corrente` id, so the
        // branches below work on stored state.
        if(SessaoController.mesaCorrente != null) {
        	SessaoController.pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(SessaoController.mesaCorrente.getPedido_corrente(), new Pedido());
        }
        
        if (balcaoController != null) {
            // The counter screen's customer table is replaced by a one-row list holding only the
            // chosen customer, which is then selected.
            balcaoController.deliveryView.selecionarCliente(cliente);
            
            balcaoController.iptTelefone.setText(cliente.getTelefone());
            ObservableList<Cliente> clies = FXCollections.observableArrayList();
            clies.add(cliente);
            balcaoController.tblClientes.setItems(clies);
            balcaoController.tblClientes.getSelectionModel().selectFirst();
            fecharTelaCliente(new ActionEvent());
        } else if (ClienteController.adiantamentoController != null) {
            // The customer id is set on all three references to the order (session, table, advance
            // screen) before `selecionaForma`, so that call sees the chosen customer.
            Modulo.fecharJanela(btnFechar.getScene());
            SessaoController.mesaCorrente.setPedido(SessaoController.pedidoCorrente);
            SessaoController.pedidoCorrente.setId_cliente(cliente.getId_cliente());
            SessaoController.mesaCorrente.getPedido().setId_cliente(cliente.getId_cliente());
            AdiantamentoController.pedido.setId_cliente(cliente.getId_cliente());
            ClienteController.adiantamentoController.selecionaForma();

            // volta o pedido para o cliente de id 1 depois de escolher a forma
            SessaoController.pedidoCorrente.setId_cliente(1);
            SessaoController.mesaCorrente.getPedido().setId_cliente(1);
            AdiantamentoController.pedido.setId_cliente(1);
        } else if (AppControllerController.notaSerieDController != null){
        	AppControllerController.notaSerieDController.carregaClienteSelecionado(cliente);
        	fecharTelaCliente(new ActionEvent());
        }else if (AppControllerController.recebimentoClienteView != null) {
        	AppControllerController.recebimentoClienteView.carregaClienteSelecionado(cliente);
        	fecharTelaCliente(new ActionEvent());
		} else if (depositarCreditoController != null) {
            depositarCreditoController.cliente = cliente;
            depositarCreditoController.init();
            fecharTelaCliente(new ActionEvent());
        } else {
            // `Salvar`'s return value replaces the session order, and the table is pointed at that
            // same instance.
            SessaoController.pedidoCorrente.setId_cliente(cliente.getId_cliente());
            SessaoController.pedidoCorrente = SessaoController.defaultDao.pedidoDao.Salvar(SessaoController.pedidoCorrente);
            SessaoController.mesaCorrente.setPedido(SessaoController.pedidoCorrente);

            // Type "1" closes through the scene and "2" through the window; both then load the
            // customer into the closing screen and clear its `situacao`.
            if ("1".equals(type)) { 
                Modulo.fecharJanela(btnFechar.getScene());
                fechamentoContaController.carregarDadosParaCliente(cliente);
                fechamentoContaController.situacao = "";
                fecharTelaCliente(new ActionEvent());
                
            }else if("2".equals(type)) {
            	Modulo.fecharJanela(btnOK.getScene().getWindow());
                fechamentoContaController.carregarDadosParaCliente(cliente);
                fechamentoContaController.situacao = "";
                fecharTelaCliente(new ActionEvent());
            } else {
                // Any other type drops every caller reference before returning home.
                fechamentoContaController = null;
                adiantamentoController = null;
                depositarCreditoController = null;
                balcaoController = null;
                homeController = null;

                Modulo.toHome2();
            }
        }

    }

    @FXML
    private void selecionarClienteNaTabela(MouseEvent event) throws IOException {
        // A single click only records the row and enables OK; a click count of 2 also confirms it.
        if (tblCliente.getSelectionModel().getSelectedItem() != null) {
            cliente = tblCliente.getSelectionModel().getSelectedItem();
            System.out.println("CLIENTE: " + tblCliente.getSelectionModel().getSelectedItem());
            btnOK.setDisable(false);
        }
        if (tblCliente.getSelectionModel().getSelectedItem() != null && event.getClickCount() == 2) {
            cliente = tblCliente.getSelectionModel().getSelectedItem();
            System.out.println("cliente BLOQ "+ cliente.getBloqueado());
            selecionarCliente();
        }
    }

    /**
     * Property names must match `Cliente` getters, e.g. "limite_credito" reads
     * `getLimite_credito()`; a name with no matching getter gives a blank column instead of an
     * exception.
     */
    public void carregarColunas() {
        colCodigo.setCellValueFactory(new PropertyValueFactory("id_cliente"));
        colNome.setCellValueFactory(new PropertyValueFactory("nome"));
        colCNPJ.setCellValueFactory(new PropertyValueFactory("cgcpf"));
        colFone.setCellValueFactory(new PropertyValueFactory("telefone"));
        colLimite.setCellValueFactory(new PropertyValueFactory("limite_credito"));
        colEndereco.setCellValueFactory(new PropertyValueFactory("logradouro"));
        colCEP.setCellValueFactory(new PropertyValueFactory("cep"));
        colEstado.setCellValueFactory(new PropertyValueFactory("estado"));
        colCidade.setCellValueFactory(new PropertyValueFactory("cidade"));
        colEmail.setCellValueFactory(new PropertyValueFactory("email"));
        colContato.setCellValueFactory(new PropertyValueFactory("contato"));

    }

    /**
     * Handlers go only on the direct children of `conteudo` present at this point; key presses
     * from focused descendants bubble up to them.
     */
    private void registrarEsc() {
        conteudo.getChildren().stream().forEach(n -> {
            n.setOnKeyPressed((event) -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    fecharTela();
                }
            });
        });
    }

    /**
     * With a counter caller the window just closes. Otherwise, when `situacao` is not "1" and
     * `type` is neither "1" nor "2", an advance caller only has its references cleared, and
     * without one the app goes home. In the remaining cases the window closes.
     */
    public void fecharTela() {
        try {
            if (balcaoController != null) {
                Modulo.fecharJanela(btnFechar.getScene());
            } else {
                if (!"1".equals(fechamentoContaController.situacao) && !"1".equals(type) && !"2".equals(type)) {
                    if (adiantamentoController != null) {
                        adiantamentoController = null;
                        fechamentoContaController = null;
                    } else {
                        Modulo.toHome2();
                    }
                } else {
                    Modulo.fecharJanela(btnFechar.getScene());
                }
            }
        } catch (NullPointerException e) {
            Modulo.fecharJanela(btnFechar.getScene());
        }

        // Whatever closing path ran, all caller references end up null.
        fechamentoContaController = null;
        adiantamentoController = null;
        depositarCreditoController = null;
        balcaoController = null;

        fechamentoContaController = null;
        adiantamentoController = null;
        depositarCreditoController = null;
        balcaoController = null;
        homeController = null;

    }

    @FXML
    private void enterPesquisa(KeyEvent event) {
        // Enter searches when nothing is selected or when the selected name does not contain the
        // filter text; otherwise it confirms. With "MARIA SILVA" selected, filter "MARIA"
        // confirms, while "JOAO" or "maria" searches again, since `contains` is case-sensitive.
        if (event.getCode() == KeyCode.ENTER) {
            if (tblCliente.getSelectionModel().getSelectedItem() == null) {
                carregaClientes(iptFiltro.getText());
            } else if (!tblCliente.getSelectionModel().getSelectedItem().getNome().contains(iptFiltro.getText())) {
                carregaClientes(iptFiltro.getText());
            } else {
                try {
                    cliente = tblCliente.getSelectionModel().getSelectedItem();
                    selecionarCliente();
                } catch (Exception e) {
                    // Failures while confirming are only logged; the screen stays open.
                    LogUtils.error(e);
                }
            }
        } else if (event.getCode().equals(KeyCode.DOWN)) {
            // Down from the filter field moves focus into the table and selects its first row.
            if (tblCliente.getItems().size() > 0) {
                tblCliente.requestFocus();
                tblCliente.getSelectionModel().select(tblCliente.getItems().get(0));
                cliente = tblCliente.getSelectionModel().getSelectedItem();
            }
        }
    }

    @FXML
    private void pesquisar(ActionEvent event) {
        carregaClientes(iptFiltro.getText());
    }

    @FXML
    private void abreTeclado(ActionEvent event) throws IOException {
        OUtils.abreTecladoAlpha();
    }

    @FXML
    private void mudarSelecao(KeyEvent event) throws IOException {
        // Down in the table stores the selected row in `cliente` only when a row exists after the
        // current index.
        if (event.getCode().equals(KeyCode.DOWN)) {
            if (tblCliente.getItems().size() > 0) {
                tblCliente.requestFocus();
                int indiceAtual = tblCliente.getSelectionModel().getSelectedIndex();
                System.out.println("INDEX " + indiceAtual);
                try {
                    if (tblCliente.getItems().get(indiceAtual + 1) != null) {
                        System.out.println("INDICE " + tblCliente.getSelectionModel().getSelectedIndex());
                        cliente = tblCliente.getSelectionModel().getSelectedItem();
                    }
                } catch (IndexOutOfBoundsException e) {
                }

            }
        } else if (event.getCode().equals(KeyCode.ENTER)) {

            // Enter in the table confirms the selected row; with no selection it does nothing.
            if (tblCliente.getSelectionModel().getSelectedItem() != null) {
                cliente = tblCliente.getSelectionModel().getSelectedItem();
                selecionarCliente();
            }
        }
    }

}
