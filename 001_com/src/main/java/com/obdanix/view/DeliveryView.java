/*
 * Drives the delivery side of the counter order screen by wiring columns, masks and listeners on
 * the shared PedidoBalcaoController and filling its fields. A phone lookup in buscarTelefoneView
 * decides between delivery and pickup and lists the matching clients. When exactly one client
 * matches, it goes to selecionarCliente, which loads the address, credit, notes and up to ten past
 * orders. carregarDadosEndereco fills the address fields, can start a Google Maps route and
 * distance lookup on the FX thread through carregarMaps, and ends with calcularRegiaoDaEntrega,
 * which sets the delivery fee from the neighbourhood's region. The instance keeps the selected
 * cliente and a working pedido, while the list of items to reuse is static and shared by every
 * instance.
 */
package com.obdanix.view;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.model.Bairro;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Estado;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Regiao;
import com.obdanix.ECF.model.Regiao_bairro;
import com.obdanix.app.MainApp;
import com.obdanix.controller.CadastroClienteController;
import com.obdanix.controller.ClienteController;
import com.obdanix.controller.ExpedicaoController;
import com.obdanix.controller.PedidoBalcaoController;
import com.obdanix.controller.SessaoController;
import com.obdanix.controller.external.TecladoFXMLController;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.WSConsumeJson;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Paint;
import javafx.scene.web.WebEngine;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryView {

    /**
     * Selected client; clear() replaces it with an empty Cliente and selecionarCliente replaces it
     * with the chosen row.
     */
    private Cliente cliente;
    /**
     * Working order created in the constructor; carregarMaps writes the distance into it and
     * calcularRegiaoDaEntrega writes the delivery fee.
     */
    private Pedido pedido;
    PedidoBalcaoController balcaoController;
    //TABLE
    public ObservableList<Cliente> clientes = FXCollections.observableArrayList();
    /**
     * montaTreeTablePedidos hands this same list object to tblReaproveitar, so clearing or
     * refilling it changes that table directly.
     */
    public ObservableList<Pedido> pedidosDoCliente = FXCollections.observableArrayList();
    /**
     * Static, so it is shared across instances; each confirmed reuse click replaces it with the
     * items of the clicked order.
     */
    static List<Pedido_item> itensReaproveitaveis = new ArrayList<>();

    /**
     * Called by buscarTelefoneView after the delivery or pickup choice and before a new search, so
     * results from an earlier lookup do not mix with the new ones.
     */
    public void clear() {

        this.clientes.clear();
        this.pedidosDoCliente.clear();
        this.cliente = new Cliente();

    }

    /**
     * Uses the controller's injected controls at once, so the controller's FXML fields must
     * already be set when this runs.
     */
    public DeliveryView(PedidoBalcaoController balcaoController) {
        this.balcaoController = balcaoController;

        balcaoController.colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        balcaoController.colCodigo.setCellValueFactory(new PropertyValueFactory<>("id_cliente"));
        balcaoController.colPagamentoPreco.setCellValueFactory(new PropertyValueFactory<>("preco"));
        // The order history tree holds plain String items, built in montaTreeTablePedidos, so the
        // column simply shows each item's value.
        balcaoController.tColProd.setCellValueFactory((TreeTableColumn.CellDataFeatures<String, String> param) -> new SimpleStringProperty(param.getValue().getValue()));
        // Discount and surcharge start at "0,00" before the monetary mask is attached to them.
        balcaoController.iptAcrescimo.setText("0,00");
        balcaoController.iptDesconto.setText("0,00");
        MaskFieldUtil.monetaryField(balcaoController.iptDesconto);
        MaskFieldUtil.monetaryField(balcaoController.iptAcrescimo);
        MaskFieldUtil.monetaryField(balcaoController.iptPagamentoTaxaEntrega);
        MaskFieldUtil.monetaryField(balcaoController.iptPagamentoTotal);
        MaskFieldUtil.monetaryField(balcaoController.iptPagamentoSubTotal);
        MaskFieldUtil.cepField(balcaoController.iptCep);

        // The programmed-delivery checkbox and its label are hidden when the company parameter
        // turns the feature off; the date fields below only appear while the box is checked.
        if (!SessaoController.parametroEmpresaLogado.getEntrega_programada()) {
            this.balcaoController.lblCBEntregaProgramada.setVisible(false);
            this.balcaoController.cbEntregaProgramada.setVisible(false);
        }
        this.balcaoController.cbEntregaProgramada.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue) {
                balcaoController.lblDataProgramada.setVisible(true);
                balcaoController.iptDataEntrega.setVisible(true);
            } else {
                balcaoController.lblDataProgramada.setVisible(false);
                balcaoController.iptDataEntrega.setVisible(false);
            }
        });

        // Alterar cadastro stays disabled while no row of tblClientes is selected.
        this.balcaoController.btnAlterarCadastro.disableProperty().bind(Bindings.isNull(this.balcaoController.tblClientes.getSelectionModel().selectedItemProperty()));
        pedido = new Pedido();

        // Deferred to a later FX pulse, so the keyboard is hooked to the scene that iptTelefone
        // belongs to at that time; an IOException while loading the keyboard FXML is logged and
        // the keyboard area stays empty.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {

                    TecladoFXMLController.cena = balcaoController.iptTelefone.getScene();
                    TecladoFXMLController.abs = balcaoController.teclado;
                    balcaoController.teclado.getChildren().add(FXMLLoader.load(MainApp.class.getResource("/fxml/TecladoFXML.fxml")));

                } catch (IOException ex) {
                    Logger.getLogger(PedidoBalcaoController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        // This fires only when the tab's onSelectionChanged handler itself is replaced, not when
        // the tab is selected, and it just prints the new handler.
        this.balcaoController.tabEntrega.onSelectionChangedProperty().addListener(new ChangeListener<EventHandler<Event>>() {
            @Override
            public void changed(ObservableValue<? extends EventHandler<Event>> observable, EventHandler<Event> oldValue, EventHandler<Event> newValue) {
                System.out.println(newValue.toString());
            }
        });
        // Runs only on selection, and not when tipo is "balcao". While an order change is in
        // progress the user is warned and sent back to Pedido if Pagamento is disabled, otherwise
        // to Pagamento. Otherwise the controller is handed to ExpedicaoController before the
        // expedition module is loaded into conteudoExpedicao.
        this.balcaoController.tabEntrega.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue && !PedidoBalcaoController.tipo.equals("balcao")) {
                if (balcaoController.alterandoDelivery) {
                    MetreMessage.dialogAlert("Finalize a altera\u00e7\u00e3o do pedido primeiramente", balcaoController.region, balcaoController.iptTelefone.getScene().getWindow());
                    if (balcaoController.tabPagamento.isDisabled()) {
                        balcaoController.pane.getSelectionModel().select(balcaoController.tabPedido);
                    } else {
                        balcaoController.pane.getSelectionModel().select(balcaoController.tabPagamento);
                    }
                } else {
                    ExpedicaoController.balcaoController = balcaoController;
                    Modulo.toLoadExpedicao(balcaoController.conteudoExpedicao);
                }
            }
        });
        // Each row of the reuse column gets its own icon-only button as its cell value; the row's
        // Pedido is captured through param for the click handler.
        balcaoController.colReaproveitar.setCellValueFactory(param -> {
            JFXButton button = new JFXButton("");
            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            button.getStyleClass().add("primary-color");
            button.setRipplerFill(Paint.valueOf("fff"));
            FontAwesomeIconView check = new FontAwesomeIconView(FontAwesomeIcon.CHECK_CIRCLE_ALT);
            check.setSize("20");
            check.setFill(Paint.valueOf("fff"));
            button.setGraphic(check);
            button.setFocusTraversable(false);
            button.setOnAction(event -> {
                if (MetreMessage.dialogConfirm("Confirma?", "Confirma o reaproveitamento do pedido!", balcaoController.region, balcaoController.iptTelefone.getScene().getWindow())) {
                    // After confirmation, every item of the clicked order is loaded. Its order and
                    // item ids are cleared, situacao is set to "Pedido" and alterado to false, so
                    // criarPedidoBalcao adds it as a fresh item. Pedir is then called with the
                    // same click event.
                    itensReaproveitaveis = SessaoController.defaultDao.pedidoItemService.customSelect("select * from pedido_item where id_pedido = " + param.getValue().getId_pedido(), new Pedido_item());
                    itensReaproveitaveis.forEach((Pedido_item itm) -> {
                        itm.setId_pedido(null);
                        itm.setSituacao("Pedido");
                        itm.setId_pedido_item(null);
                        itm.setAlterado(Boolean.FALSE);
                        balcaoController.balcaoView.criarPedidoBalcao(itm);
                    });

                    balcaoController.Pedir(event);
                }
            });
            return new SimpleObjectProperty<>(button);
        });
    }

    /**
     * When the session has no remembered choice, the user is asked; answering Retirada selects
     * btnEntrega and any other answer deselects it. The answer is stored in the session only when
     * the dialog's lembrar flag is true, so later searches skip the dialog.
     */
    public void buscarTelefoneView() {

        //verifica se tem lembrar
        if (SessaoController.lembrarEntregaRetirada == null) {
            Boolean lembrar = false;
            Map choice = MetreMessage.dialogOption("Entrega ou Retirada?", balcaoController.region, balcaoController.iptTelefone.getScene().getWindow(), "Entrega", "Retirada");
            if (choice.get("value").equals("Retirada")) {
                //Retirada
                balcaoController.btnEntrega.setSelected(true);
            } else {
                //entrega
                balcaoController.btnEntrega.setSelected(false);
            }
            lembrar = (Boolean) choice.get("lembrar");
            if (lembrar) {
                SessaoController.lembrarEntregaRetirada = ((String) choice.get("value"));
            }
        } else {
            if (SessaoController.lembrarEntregaRetirada.equals("Retirada")) {
                balcaoController.btnEntrega.setSelected(true);
            } else {
                balcaoController.btnEntrega.setSelected(false);
            }
        }
        // Old results are cleared only after the choice, so the choice is kept while the client
        // lists and selected client are reset.
        clear();

        String fone = "";
        fone = balcaoController.iptTelefone.getText();
        // Text of 13 or more characters is searched as a phone number; for example, a 12-character
        // entry goes to the else branch and opens the decorated registration window instead.
        if (fone.length() >= 13) { //CASO SEJA UM TELEFONE PESQUISO SE EXISTE QUALQUER CONTATO COM ESTE FONE

            this.clientes.addAll(SessaoController.defaultDao.clienteDao.listarClientes(fone));
            balcaoController.tblClientes.setItems(this.clientes);

            // One match is selected and loaded at once, no match opens the undecorated
            // registration window, and two or more matches are left in the table for the user to
            // pick from.
            if (this.clientes.size() == 1) {
                balcaoController.tblClientes.getSelectionModel().selectFirst();
                selecionarCliente(balcaoController.tblClientes.getSelectionModel().getSelectedItem());
            } else if (this.clientes.isEmpty()) {
                //NAO TEM NENHUM CONTATO AINDA ENTAO CADASTRAREMOS
                CadastroClienteController.balcaoController = balcaoController;
                Modulo.novaJanelaAnchorUNDecorated(getClass().getResource("/fxml/CadastroClienteFXML.fxml"), balcaoController.btnBuscarEndereco.getScene().getWindow(), balcaoController.region, false);
            }
        } else {
            // This branch passes the controller through ClienteController, while the no-match
            // branch above uses CadastroClienteController.
            ClienteController.balcaoController = balcaoController;
            Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/CadastroClienteFXML.fxml"), balcaoController.btnPedir.getScene().getWindow(), balcaoController.region);

        }

    }

    /**
     * The first four characters are kept as the prefix, hyphens are removed from the rest, and its
     * first nine characters are rejoined as four plus five around a hyphen. For example,
     * "(11)98765-4321" gives prefix "(11)" and rest "987654321", so the result is
     * "(11)9876-54321". Fewer than nine characters after the prefix throw
     * StringIndexOutOfBoundsException, and characters after the ninth are dropped.
     */
    public static String formatarTelefone(String numero) {
        String fone = numero;
        String dd = fone.substring(0, 4);
        String result = fone.substring(4, fone.length()).replaceAll("-", "");
        String one = result.substring(0, 4);
        String two = result.substring(4, 9);

        String res = dd + one + "-" + two;

        return res;

    }

    public void selecionarCliente(Cliente cliente) {
        this.cliente = cliente;
        this.pedidosDoCliente.clear();
        Cidade cidade;
        Estado estado;
        if (!balcaoController.btnEntrega.isSelected()
                && this.cliente.getId_bairro() != null
                && this.cliente.getId_cidade() != null
                && this.cliente.getLogradouro() != null
                && this.cliente.getNumero() == null) {
        }
        // Any of these three lookups may return null; the arguments to carregarDadosEndereco below
        // turn a null into an empty string.
        Bairro bairro = SessaoController.defaultDao.bairroService.getByID(this.cliente.getId_bairro(), new Bairro());
        cidade = SessaoController.defaultDao.cidadeService.getByID(this.cliente.getId_cidade(), new Cidade());
        estado = SessaoController.defaultDao.estadoService.getByID(this.cliente.getId_estado(), new Estado());
        // A null credit is shown as "R$ 0,00" rather than being formatted.
        this.balcaoController.txtCreditoCliente.setText("Cr\u00e9dito Dispon\u00edvel: " + (this.cliente.getCredito() == null ? "R$ 0,00" : OUtils.formataParaMoeda(this.cliente.getCredito())) + "");

        // The street name is upper-cased. Missing logradouro, bairro, cidade or estado become
        // empty strings.
        carregarDadosEndereco(
                this.cliente.getLogradouro() != null ? this.cliente.getLogradouro().toUpperCase() : "",
                this.cliente.getNumero(),
                bairro != null ? bairro.getNome() : "",
                cidade != null ? cidade.getNome() : "",
                estado != null ? estado.getUf() : "",
                this.cliente.getComplemento(),
                this.cliente.getCep(),
                this.cliente.getTipo_logradouro()
        );

        // The table is pointed at a new one-element list, so the clientes list from the search is
        // left as it was.
        ObservableList<Cliente> clies = FXCollections.observableArrayList();
        clies.add(cliente);

        balcaoController.tblClientes.setItems(clies);
        balcaoController.tblClientes.getSelectionModel().selectFirst();

        String telefone = SessaoController.defaultDao.clienteDao.telefoneCliente(this.cliente.getId_cliente()).getNumero();

        // Loads at most ten orders of type 'D' with status Finalizado, newest id first, reading
        // only the id, opening date and amount received that montaTreeTablePedidos needs.
        pedidosDoCliente.addAll(SessaoController.defaultDao.pedidoService.customSelect("select id_pedido, dt_abertura, valor_recebido from pedido where tipo_pedido = 'D' and situcao = 'Finalizado' and id_cliente = " + cliente.getId_cliente() + " order by id_pedido desc limit 10"));
        this.balcaoController.iptReferencia.setText(this.cliente.getReferencia());
        this.balcaoController.textObservacoes.setText(this.cliente.getObservacao());
        // Runs after pedidosDoCliente is filled, because the tree and the reuse table are built
        // from that list.
        montaTreeTablePedidos();

        // The phone is read now and written on a later FX pulse; btnPedir stays as
        // carregarDadosEndereco and the region check left it.
        Platform.runLater(() -> {
            balcaoController.iptTelefone.setText(telefone);
        });
    }

    /**
     * The fields are filled first, because calcularRegiaoDaEntrega reads the bairro and cidade
     * fields back. The map lookup runs only when the Google Maps parameter is on and the company
     * has both a latitude and a longitude. Any exception is printed, and the remaining steps,
     * including enabling the grid and btnPedir, are skipped.
     */
    public void carregarDadosEndereco(String logradouro, String numero, String bairro, String cidade, String uf, String complemento, String cep, String tipoLogradouro) {
        try {
            balcaoController.iptCep.setText(cep);
            balcaoController.iptTipoLogradouro.setText(tipoLogradouro);
            balcaoController.iptLogradouro.setText(logradouro);
            balcaoController.iptNumero.setText(numero);
            balcaoController.iptBairro.setText(bairro);
            balcaoController.iptCidade.setText(cidade);
            balcaoController.iptUF.setText(uf);
            balcaoController.iptComplemento.setText(complemento);
            if (SessaoController.parametroLogado.getDelivery_google_maps()) {
                if (!SessaoController.empresaLogada.getLongitude().isEmpty() && !SessaoController.empresaLogada.getLatitude().isEmpty()) {
                    carregarMaps(tipoLogradouro, logradouro, numero, cidade, uf);
                } else {
                    Mensagem.mesagemErroNoPalco("O Sistema encontrou a latitude e longitude. \nEdite a empresa e informe a latitude e longitude!");
                }
            }
            // btnPedir is enabled before the region check so that calcularRegiaoDaEntrega can
            // still disable it for a neighbourhood that has no region.
            balcaoController.gridEndereco.setDisable(false);
            balcaoController.btnPedir.setDisable(false);
            calcularRegiaoDaEntrega();

        } catch (Exception e) {
            System.out.println("DEU ERRO");
            e.printStackTrace();
        }
    }

    /**
     * Runs on a later FX pulse. It builds a route query from the company's address, whose city and
     * UF are read by id, and the client's address, using the first letter of the client's street
     * type. The first four values OUtils returns are taken as origin latitude and longitude
     * followed by destination latitude and longitude. Any exception, such as an empty street type,
     * fewer than four coordinates or a missing JSON key, hides both the progress bar and the map
     * view.
     */
    public void carregarMaps(String tipoLogradouro, String logradouro, String numero, String cidade, String uf) {
        Platform.runLater(()
                -> {

            // The origin starts as the company's stored coordinates and is replaced by the values
            // from the route lookup further down.
            String latitudeOrigem = SessaoController.empresaLogada.getLatitude();
            String longitudeOrigem = SessaoController.empresaLogada.getLongitude();
            String latLonOrigem = latitudeOrigem + "," + longitudeOrigem;
            String latitudeDestino = "";
            String longitudeDestino = "";
            String latLonDestino = "";
            try {
                SessaoController.empresaLogada.getTipo_logradouro().substring(0, 1);
                String logradouroEmp = SessaoController.empresaLogada.getLogradouro();
                String numEmp = SessaoController.empresaLogada.getNumero();
                String cidadeEmp = SessaoController.defaultDao.cidadeService.CustomQueryString("select nome from cidade where id_cidade = " + SessaoController.empresaLogada.getId_cidade());
                String estadoEmp = SessaoController.defaultDao.estadoService.CustomQueryString("select uf from estado where id_estado = " + SessaoController.empresaLogada.getId_estado());
                String tipoLogCli = tipoLogradouro.substring(0, 1);
                String logradouroCli = logradouro;
                String numCli = numero;
                String cidadeCli = cidade;
                String estadoCli = uf;
                String linkConsulta = "https://www.google.com.br/maps/dir/" + logradouroEmp + ", " + numEmp + " - " + cidadeEmp + " - " + estadoEmp + "/" + tipoLogCli + ". " + logradouroCli + ", " + numCli + " - " + cidadeCli + " - " + estadoCli;
                // coordenadas: latitude/longitude de origem seguidas das de destino
                List<String> cordenadas = OUtils.getRotaMapsByURL(linkConsulta);
                latLonOrigem = cordenadas.get(0) + "," + cordenadas.get(1);
                latLonDestino = cordenadas.get(2) + "," + cordenadas.get(3);
                latitudeDestino = cordenadas.get(2);
                longitudeDestino = cordenadas.get(3);

                String distanciaURL = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + latLonOrigem + "&destinations=" + latLonDestino + "&key=YOUR_GOOGLE_MAPS_API_KEY";
                JSONObject jsonDistancia = WSConsumeJson.consumeJson(distanciaURL);
                // From the first row and first element of the distance matrix reply, "text" gives
                // the display distance and "value" the metres, which are parsed as an integer
                // below.
                String distanceKM = jsonDistancia.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance").get("text").toString();
                String distanceMT = jsonDistancia.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance").get("value").toString();

                this.pedido.setDistancia(distanceKM);
                this.pedido.setDistancia_entrega_metros(Integer.parseInt(distanceMT));

                this.balcaoController.iptDistancia.setText(distanceKM);
                this.balcaoController.iptDistanciaMetros.setText(distanceMT);

                // The map page gets both coordinate pairs as query parameters. The same URL and
                // the destination coordinates are written to
                // PedidoBalcaoController.pedidoCorrente, not to this view's pedido.
                String mapsURL = "http://geo-service.example:88/mapa.php?oLAT=" + cordenadas.get(0) + "&oLONG=" + cordenadas.get(1) + "&dLAT=" + cordenadas.get(2) + "&dLONG=" + cordenadas.get(3) + "";
                System.out.println("MAPS URL " + mapsURL);
                WebEngine webEngine = this.balcaoController.wvMaps.getEngine();
                webEngine.load(mapsURL);
                this.balcaoController.pgBar.setVisible(false);
                this.balcaoController.wvMaps.setVisible(true);
                PedidoBalcaoController.pedidoCorrente.setUrl_maps_delivery(mapsURL);
                PedidoBalcaoController.pedidoCorrente.setLatitude_entrega(latitudeDestino);
                PedidoBalcaoController.pedidoCorrente.setLongitude_entrega(longitudeDestino);

            } catch (Exception e) {
                System.err.println("EXCE\u00c7\u00c2O!!! " + e.getMessage());
                this.balcaoController.pgBar.setVisible(false);
                this.balcaoController.wvMaps.setVisible(false);
            }
        });
    }

    /**
     * Hyphens are removed and the text is trimmed, so "12345-678" becomes "12345678". An empty
     * value, or any length other than eight, gives an empty map without a remote call. The map is
     * filled with uf, cidade, bairro, tipo, logradouro, ibge, latitude and longitude only when the
     * reply's retorno is 1.
     */
    public HashMap pesquisarEnderecoPorCep(String cep) {
        cep = cep.replace("-", "").trim();

        HashMap map = new HashMap();
        if (cep.isEmpty()) {
            return map;
        }
        if (cep.length() == 8) {
            try {
                JSONObject json = WSConsumeJson.consumeJson("http://geo-service.example:88/?cep=" + cep);
                Integer retorno = json.getInt("retorno");
                if (retorno == 1) {
                    // All fields are read before the first put, so a JSONException from a missing
                    // key is printed and leaves the map empty.
                    String uf = json.getString("uf");
                    String cidade = json.getString("cidade");
                    String bairro = json.getString("bairro");
                    String tipo = json.getString("tipo_logradouro");
                    String logradouro = json.getString("logradouro");
                    String ibge = json.getString("cod_ibge");
                    String latitude = json.getString("latitude");
                    String longitude = json.getString("longitude");
                    map.put("uf", uf);
                    map.put("cidade", cidade);
                    map.put("bairro", bairro);
                    map.put("tipo", tipo);
                    map.put("logradouro", logradouro);
                    map.put("ibge", ibge);
                    map.put("latitude", latitude);
                    map.put("longitude", longitude);
                }
            } catch (JSONException e) {
                System.out.println("20161102:110642" + e);
            }
        }
        return map;
    }

    /**
     * Region and fee fields are cleared first, so a value from the previous address never remains,
     * and nothing is looked up while bairro or cidade is empty. An unknown neighbourhood only
     * disables btnPedir when the blocking parameter is set. For a known one, the order's fee comes
     * from the Regiao_bairro row's valor_cobrado, while the field shows the Regiao's
     * valor_entrega.
     */
    public void calcularRegiaoDaEntrega() {
        balcaoController.iptRegiao.clear();
        balcaoController.iptTaxa.clear();
        if (balcaoController.iptBairro.getText().isEmpty() || balcaoController.iptCidade.getText().isEmpty()) {
            return;
        }
        Regiao_bairro rb = SessaoController.defaultDao.enderecoDao.pesquisarRegiao(balcaoController.iptBairro.getText(), balcaoController.iptCidade.getText());
        if (rb == null) {
            MetreMessage.dialogAlert("O Sistema n\u00e3o est\u00e1 programado para entregas no bairro " + balcaoController.iptBairro.getText() + "!", balcaoController.region, balcaoController.iptPesquisarProduto.getScene().getWindow());
            if (SessaoController.parametroLogado.getBloquear_delivery_regioes_nao_cadastradas()) {
                balcaoController.btnPedir.setDisable(true);
            }
        } else {
            this.pedido.setTaxa_entrega(rb.getValor_cobrado());
            Regiao reg = SessaoController.defaultDao.regiaoService.getByID(rb.getId_regiao(), new Regiao());
            balcaoController.iptRegiao.setText(reg.getNome());
            balcaoController.iptTaxa.setText(OUtils.formataParaMoeda(reg.getValor_entrega()));
        }

    }

    /**
     * Builds a hidden root with one node per order, labelled with the id, formatted date, two tabs
     * and the amount, and runs one item query per order. Each child reads like "2 x product", and
     * the item's message is added in parentheses when its evento is not "Normal".
     */
    public void montaTreeTablePedidos() {
        TreeItem<String> root = new TreeItem<>();
        root.getChildren().clear();
        for (Pedido p : pedidosDoCliente) {
            TreeItem<String> pedido = new TreeItem<>("Pedido " + p.getId_pedido() + " - " + OUtils.formataData(p.getDt_abertura()) + "\t\t" + OUtils.formataParaMoeda(p.getValor_recebido()));
            List<Pedido_item> itens = SessaoController.defaultDao.pedidoItemService.customSelect("select quantidade, produto, evento, mensagem from pedido_item where id_pedido = " + p.getId_pedido(), new Pedido_item());
            for (Pedido_item pi : itens) {
                TreeItem<String> item = new TreeItem<>(pi.getQuantidade() + " x " + pi.getProduto() + (!pi.getEvento().equals("Normal") ? " (" + pi.getMensagem() + ")" : ""));
                pedido.getChildren().add(item);
            }
            root.getChildren().add(pedido);
        }
        balcaoController.tblViewPedidos.setRoot(root);
        balcaoController.tblViewPedidos.setShowRoot(false);
        balcaoController.tblReaproveitar.setItems(pedidosDoCliente);
    }

}
