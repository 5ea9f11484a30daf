/*
 * Runs a JavaFX form that creates or edits a Cliente with address, phone and CPF/CNPJ, then hands
 * the saved client back to the screen that opened it. The opener sets one of the static controller
 * fields before the FXML loads. initialize reads these fields to decide which inputs are required
 * and which rows stay, and init fills the lists and, in edit mode, loads the client held by
 * fechamentoContaController. Combo-box handlers keep the Estado, Cidade and Bairro ids in the
 * shared cliente field. confirmarCadastro validates the form, copies it into cliente, inserts or
 * merges it through SessaoController.defaultDao, optionally repeats the write through the two
 * SqlMap fields, refreshes the opener and clears the statics. Pinpad capture runs on daemon
 * threads and posts its results back through Platform.runLater.
 */
package com.obdanix.controller;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.rallato.cappta.services.enums.TipoInformacao;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Bairro;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Estado;
import com.obdanix.ECF.model.Telefone;
import com.obdanix.conexao.Conexao;
import com.obdanix.controller.external.ConsultaPorEnderecoController;
import com.obdanix.paf.util.FxUtilTest;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.ValidadorCPFeCNPJ;
import com.obdanix.pojo.TipoLogradouro;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class CadastroClienteController implements Initializable {

    /**
     * Client being built or edited. init replaces it with a new Cliente or with
     * fechamentoContaController's client. The combo handlers write ids into it, insereCliente and
     * atualizaCliente swap it for the database result, and a successful save sets it to null.
     */
    private Cliente cliente;
    /**
     * The opener sets one of these statics before loading the form. initialize, init and
     * confirmarCadastro branch on which ones are non-null. A successful save clears some of them
     * in confirmarCadastro's finally block, and closing the window clears all six.
     */
    public static ClienteController clienteController;
    public static PedidoBalcaoController balcaoController;
    public static FechamentoContaController fechamentoContaController;
    public static GerenciamentoMesasController mesasController;
    public static CadastroClienteController cadastroClienteController;
    public static DepositarCreditoController depositarCreditoController;
    /**
     * These two SqlMap instances use the connection from SessaoController.getConHomologacao and
     * Conexao.getSql2oHomologacao, which are separate from SessaoController.defaultDao.
     * insereCliente and atualizaCliente call them only when empresaLogada.getDados_seguros() is
     * true.
     */
    public SqlMap<Telefone> telefoneService = new SqlMap(new Telefone(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
    public SqlMap<Cliente> clienteService = new SqlMap(new Cliente(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());

    @FXML
    Label lblLimiteLiberado;
    @FXML
    Label lblCadastro;
    @FXML
    private TextField txtNome;
    @FXML
    private JFXComboBox<String> txtTipoPessoa;
    @FXML
    private TextField txtCNPJ;
    @FXML
    private TextField txtCEP;
    @FXML
    private ComboBox<String> txtTipoLogradouro;
    @FXML
    private TextField txtLogradouro;
    @FXML
    private TextField txtNumero;
    @FXML
    private Button btnConsultarCep;
    @FXML
    public ComboBox<Estado> txtEstado;
    @FXML
    public ComboBox<Cidade> txtCidade;
    @FXML
    public Button btnCadastrarCidade;
    @FXML
    private ComboBox<Bairro> txtBairro;
    @FXML
    public Button btnCadastrarBairro;
    @FXML
    private TextField txtContato;
    @FXML
    public TextField txtFone;
    @FXML
    private TextField txtEmail;
    @FXML
    private TextArea iptObservacao;
    @FXML
    private Button btnConfirmar;
    @FXML
    private Button btnConsultarPorEndereco;
    @FXML
    private BorderPane anchCliente;
    @FXML
    private VBox gridDadosCliente;
    @FXML
    private HBox gridCPF;
    @FXML
    private VBox gridEndereco;
    @FXML
    private TextField iptComplemento;
    @FXML
    private TextField iptReferencia;
    @FXML
    private HBox hBoxCep;
    @FXML
    private HBox hBoxTopo;
    @FXML
    private StackPane stackpane;

    /**
     * Holds the CPF field's pinpad button. initialize removes the button from this row when there
     * is no TEF or the system type is "Homologação".
     */
    @FXML
    private HBox gridCPFTEF;

    @FXML
    private JFXButton btnCapturaTEF;


    @FXML
    private JFXButton btnCapturaTEFFone;

    @FXML
    private HBox gridTelefoneTEF;

    /**
     * Overlay for this form, shown while a pinpad capture waits and used as the host for exception
     * dialogs. It is a different node from balcaoController.region.
     */
    @FXML
    private AnchorPane region;

    /**
     * Text shown on the overlay while the pinpad waits, for example "Aguardando o CPF!".
     */
    @FXML
    private Label labelSituacao;

    @FXML
    private JFXDatePicker iptDtNascimento;


    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Registers this form with the city and bairro registration controllers so those windows
        // can reach it through their static fields.
        CadastroCidadeController.cadastroClienteController = this;
        CadastroBairroController.cadastroClienteController = this;

        // The new-city button stays off until an Estado is chosen, and the new-bairro button stays
        // off until a Cidade is chosen.
        btnCadastrarCidade.disableProperty().bind(txtEstado.valueProperty().isNull());
        btnCadastrarBairro.disableProperty().bind(txtCidade.valueProperty().isNull());

        // This plain set has to come before the binds below, because setting a property that is
        // already bound throws.
        btnConfirmar.setDisable(false);



        // When the counter order screen opened the form, the email and contact fields are removed
        // and the required fields depend on whether the order is a delivery.
        if (balcaoController != null) {

            gridDadosCliente.getChildren().removeAll(txtEmail, txtContato);

            // When btnEntrega is selected, the address block is hidden and only name and phone are
            // needed to enable Confirm.
            if (balcaoController.btnEntrega.isSelected()) {
                gridEndereco.setVisible(false);
                btnConfirmar.disableProperty()
                        .bind(Bindings.isEmpty(txtNome.textProperty())
                                .or(Bindings.isEmpty(txtFone.textProperty())));
            } else {
                    // Both branches of this check bind the same eight conditions: name, street
                    // type, number, street, Estado, Bairro, Cidade and phone.
                    if (!SessaoController.parametroEmpresaLogado.getUsa_cpf_cadastro_paf() && fechamentoContaController == null) {
                        btnConfirmar.disableProperty()
                                .bind(Bindings.isEmpty(txtNome.textProperty())
                                        .or(Bindings.isEmpty(txtTipoLogradouro.valueProperty().asString()))
                                        .or(Bindings.isEmpty(txtNumero.textProperty()))
                                        .or(Bindings.isEmpty(txtLogradouro.textProperty()))
                                        .or(Bindings.isNull(txtEstado.valueProperty()))
                                        .or(Bindings.isNull(txtBairro.valueProperty()))
                                        .or(Bindings.isNull(txtCidade.valueProperty()))
                                        .or(Bindings.isEmpty(txtFone.textProperty())));
                    } else {
                        btnConfirmar.disableProperty()
                                .bind(Bindings.isEmpty(txtNome.textProperty())
                                        .or(Bindings.isEmpty(txtTipoLogradouro.valueProperty().asString()))
                                        .or(Bindings.isEmpty(txtNumero.textProperty()))
                                        .or(Bindings.isEmpty(txtLogradouro.textProperty()))
                                        .or(Bindings.isNull(txtEstado.valueProperty()))
                                        .or(Bindings.isNull(txtBairro.valueProperty()))
                                        .or(Bindings.isNull(txtCidade.valueProperty()))
                                        .or(Bindings.isEmpty(txtFone.textProperty())));

                    }
            }

        }else{
            // Without a counter caller, both branches require only the name and the street type.
            if (!SessaoController.parametroEmpresaLogado.getUsa_cpf_cadastro_paf() && fechamentoContaController == null) {
                btnConfirmar.disableProperty()
                        .bind(Bindings.isEmpty(txtNome.textProperty())
                                .or(Bindings.isEmpty(txtTipoLogradouro.valueProperty().asString())));
            }else{
                btnConfirmar.disableProperty()
                        .bind(Bindings.isEmpty(txtNome.textProperty())
                                .or(Bindings.isEmpty(txtTipoLogradouro.valueProperty().asString())));
            }
        }


        // Enter in the name field moves focus to the street-type combo and opens its popup when
        // the company uses a single CEP, and to the CEP field otherwise.
        txtNome.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (txtNome.getText() != null) {
                    if(SessaoController.parametroEmpresaLogado.getTrabalha_cep_unico()) {
                        txtTipoLogradouro.requestFocus();
                        txtTipoLogradouro.show();
                    }else{
                        txtCEP.requestFocus();
                    }
                }
            }
        });


        // With a single CEP, the CEP row is taken out of the top bar.
        if(SessaoController.parametroEmpresaLogado.getTrabalha_cep_unico()){
            hBoxTopo.getChildren().remove(hBoxCep);
        }



        txtTipoLogradouro.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (txtTipoLogradouro.getValue() != null) {
                    txtLogradouro.requestFocus();
                }
            }
        });
        // Enter on a filled street moves to the number field. Enter on an empty street opens the
        // lookup-by-address window.
        txtLogradouro.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER && txtLogradouro.getText().length() > 0) {
                txtNumero.requestFocus();
            } else if (event.getCode() == KeyCode.ENTER && txtLogradouro.getText().isEmpty()) {
                consultarPorEndereco(new ActionEvent());
            }
        });
        // Enter on the number saves at once if Confirm is enabled. Otherwise it opens the city
        // combo, because an address field is still missing.
        txtNumero.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (txtNumero.getText() != null ) {
                    if (!btnConfirmar.isDisable()) {
                        confirmarCadastro(new ActionEvent());
                    } else {
                        txtCidade.requestFocus();
                        txtCidade.show();
                    }
                }
            }
        });
        iptReferencia.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (iptReferencia.getText() != null) {
                    if ((!btnConfirmar.isDisable())) {
                        confirmarCadastro(new ActionEvent());
                    }
                }
            }
        });
        // The handler listens to every event type on the root pane and filters by the name
        // "KEY_PRESSED" before casting, so the cast to KeyEvent only ever sees key presses. Escape
        // hides the counter screen's overlay and closes the window without saving.
        anchCliente.addEventHandler(EventType.ROOT, event -> {
            if ("KEY_PRESSED".equals(event.getEventType().getName())) {
                KeyEvent ent = (KeyEvent) event;
                if (ent.getCode() == KeyCode.ESCAPE) {
                    if(balcaoController != null && balcaoController.region != null)
                    balcaoController.region.setVisible(false);
                    Modulo.fecharJanela(txtNome.getScene());
                }
            }
        });
        // Publishes this instance before init runs, so windows opened from the form can find it.
        cadastroClienteController = this;

        init();

        // Deferred so it runs after preCarregarDados's queued runnable. The phone typed on the
        // counter screen is copied in, and focus goes to the name field.
        if (balcaoController != null) {
            Platform.runLater(() -> {
                String fone = balcaoController.iptTelefone.getText();
                txtFone.setText(fone);
                txtNome.requestFocus();
            });
        }
        // Cities are filled by the runLater queued in preCarregarDados, which has not run yet
        // here. This block therefore only acts on items present when initialize runs, and not on
        // the city that edit mode selected.
        if (!txtCidade.getItems().isEmpty() && cliente.getId_cliente() == null) {
            Integer idCidadeDefault = SessaoController.empresaLogada.getId_cidade();
            txtCidade.getSelectionModel().select(SessaoController.defaultDao.cidadeService.getByID(idCidadeDefault, new Cidade()));
            carregarBairros();
        }
        // Bindings.greaterThan(9, length) keeps CEP lookup disabled while the text is shorter than
        // 9 characters. For example, 8 characters keeps it off and 9 turns it on, the same length
        // that onKeyEnterCEP requires.
        btnConsultarCep.disableProperty().bind(Bindings.greaterThan(9, txtCEP.lengthProperty()));

        // The CPF/CNPJ row is removed unless the company uses CPF in registration or the form was
        // opened from fechamentoContaController.
        if(!SessaoController.parametroEmpresaLogado.getUsa_cpf_cadastro_paf() && fechamentoContaController == null){
            gridDadosCliente.getChildren().remove(gridCPF);

        }

        // The Stage can only be reached once the scene is attached to a window, so the close hook
        // is installed later. If getScene or getWindow fails, only a message is printed, and
        // closing the window then leaves the statics set.
        Platform.runLater(() -> {
            try {
                Stage s = (Stage) txtNome.getScene().getWindow();
                // Closing the window with its frame button clears every caller reference, so the
                // next opening starts without stale callers.
                s.setOnCloseRequest(event -> {
                    clienteController = null;
                    balcaoController = null;
                    mesasController = null;
                    cadastroClienteController = null;
                    depositarCreditoController = null;
                    fechamentoContaController = null;
                });
            }catch (Exception e){
                System.err.println("Deu erro aqui porém nao intefere no processo!");
            }
        });

        Platform.runLater(txtNome::requestFocus);

        // With a single CEP, both address lookups are turned off, and any exception from these
        // calls is ignored.
        if(SessaoController.parametroEmpresaLogado.getTrabalha_cep_unico()){
            try{
                btnConsultarPorEndereco.setDisable(true);
                btnConsultarCep.setDisable(true);
            }catch (Exception e){
            }
        }

        // The pinpad capture buttons are removed in "Homologação" mode or when no TEF is
        // configured.
        if("Homologação".equals(SessaoController.tipoSistema) || SessaoController.tef == null){
            gridCPFTEF.getChildren().remove(btnCapturaTEF);
            gridTelefoneTEF.getChildren().remove(btnCapturaTEFFone);
        }



    }

    /**
     * Resets cliente, fills the lists and listeners, applies masks and length limits, then
     * switches to edit mode if fechamentoContaController has a client. The CNPJ limit of 18
     * matches a formatted CNPJ such as 12.345.678/0001-95.
     */
    public void init() {
        cliente = new Cliente();
        preCarregarDados();
        carregarEventosDeComponentes();
        MaskFieldUtil.foneField(txtFone);
        MaskFieldUtil.cepField(txtCEP);
        MaskFieldUtil.maxField(txtNome, 250);
        MaskFieldUtil.maxField(txtCNPJ, 18);
        MaskFieldUtil.maxField(txtEmail, 150);
        MaskFieldUtil.maxField(txtNumero, 20);

        lblCadastro.setText(OUtils.formataData(new Date()));
        // Shows today's date and the credit limit that insereCliente will give a new client.
        lblLimiteLiberado.setText(OUtils.formataParaMoeda(SessaoController.parametroLogado.getLimite_credito_ao_cadastrar_frente()));


        if(SessaoController.parametroEmpresaLogado.getTrabalha_cep_unico()){
            btnConsultarPorEndereco.setVisible(false);
        }

        // Edit mode replaces the fresh Cliente with the caller's object, so the combo handlers and
        // mapearCliente write straight into it. The phone is locked.
        if (fechamentoContaController != null && fechamentoContaController.cliente != null) {
            cliente = fechamentoContaController.cliente;
            txtFone.setDisable(true);
            carregaDadosClienteParaEditar();
        }

    }

    /**
     * Selects the given Bairro without reloading the list; the caller must pass an item that
     * belongs to the current city.
     */
    public void selecionaBairro(Bairro bairro) {
        txtBairro.getSelectionModel().select(bairro);
    }


    /**
     * Fills the pessoa type list with "Física" selected, the street types and all states. The
     * company's Estado is read now, but it is only applied in a later runLater.
     */
    private void preCarregarDados() {
        txtTipoPessoa.getItems().add("Física");
        txtTipoPessoa.getItems().add("Jurídica");
        txtTipoPessoa.getSelectionModel().select("Física");
        txtTipoLogradouro.setItems(TipoLogradouro.getTiposLogradouro());

        ObservableList<Estado> estados = FXCollections.observableArrayList();
        estados.addAll(SessaoController.defaultDao.enderecoDao.listarEstados());
        txtEstado.setItems(estados);

        Estado estado = SessaoController.defaultDao.estadoService.getByID(SessaoController.empresaLogada.getId_estado(), new Estado());

        // Runs after initialize returns. Only a new client, whose id is null, gets the company's
        // Estado, which then loads that state's cities, with the company city selected, and its
        // bairros. The Bairro autocomplete is attached in both modes and matches
        // case-insensitively on the name.
        Platform.runLater(() -> {
            if (cliente.getId_cliente() == null) {
                txtEstado.getSelectionModel().select(estado);
                cliente.setId_estado(estado.getId_estado());

                carregarCidades();
                carregarBairros();
            }

            FxUtilTest.autoCompleteComboBoxPlus(txtBairro, (typedText, itemToCompare) -> itemToCompare.getNome().toLowerCase().contains(typedText.toLowerCase()));
        });
    }

    /**
     * Closes without saving. It hides the counter overlay and drops balcaoController, but the
     * other statics stay set.
     */
    @FXML
    public void cancelarCadastro(ActionEvent event) throws IOException {

        if(balcaoController != null && balcaoController.region != null)
        balcaoController.region.setVisible(false);

        if (balcaoController != null) {
            balcaoController = null;
        }
        Modulo.fecharJanela(txtNome.getScene());
    }

    /**
     * Validates the phone, then any CPF/CNPJ, and returns early with focus on the faulty field. It
     * then fills cliente, saves it, refreshes the caller and closes. encerrado is set only after a
     * full success, so the finally block clears state only in that case, and any exception keeps
     * the window and callers in place.
     */
    @FXML
    public void confirmarCadastro(ActionEvent event) {
        boolean encerrado = false;
        try {
            // The phone is checked only when its text is non-null, so a null phone goes on to be
            // saved as an empty string.
            if (txtFone.getText() != null && !OUtils.isTelefone(txtFone.getText())) {
                MetreMessage.dialogAlert("Informe um telefone valido!", null, txtFone.getScene().getWindow());
                txtFone.requestFocus();
                txtFone.selectAll();
                return;
            }

            if (txtCNPJ.isVisible()) {
                if (CPFCNPJNAOVALIDO()) {
                    txtCNPJ.requestFocus();
                    txtCNPJ.selectAll();
                    return;
                }
            }

            if (cliente == null) {
                cliente = new Cliente();
            }
            cliente.setNome(txtNome.getText());
            // "Física" maps to "F", any other value to "J", and no selection to "F".
            cliente.setTipo_pessoa(txtTipoPessoa.getValue() != null ? (txtTipoPessoa.getValue().equals("Física") ? "F" : "J") : "F");
            cliente.setCgcpf((txtCNPJ.getText() != null ? txtCNPJ.getText() : "000.000.000-00"));
            cliente.setCep((txtCEP.getText() != null ? txtCEP.getText() : ""));
            cliente.setTipo_logradouro(txtTipoLogradouro.getValue() != null ? txtTipoLogradouro.getValue() : "");

            cliente.setLogradouro((txtLogradouro.getText() != null ? txtLogradouro.getText() : ""));
            cliente.setComplemento((iptComplemento.getText() != null ? iptComplemento.getText() : ""));

            cliente.setNumero((txtNumero.getText() != null ? txtNumero.getText() : ""));
            cliente.setContato((txtContato.getText() != null ? txtContato.getText() : ""));
            cliente.setTelefone((txtFone.getText() != null ? txtFone.getText() : ""));
            cliente.setEmail((txtEmail.getText() != null ? txtEmail.getText() : ""));
            // Only a new client gets these defaults. Referência and observação are set here too,
            // but mapearCliente copies them again for both new clients and edits.
            if (cliente.getId_cliente() == null) {
                cliente.setInativo(false);
                cliente.setBloqueado(false);
                cliente.setReferencia(iptReferencia.getText());
                cliente.setLimite_credito(SessaoController.parametroLogado.getLimite_credito_ao_cadastrar_frente());
                cliente.setId_empresa(SessaoController.parametroLogado.getEmpresaPrincipal());
                cliente.setObservacao(iptObservacao.getText());
                cliente.setCartao(false);
                cliente.setCredito(BigDecimal.ZERO);
                cliente.setDt_cadastro(new Date());
            }

            // The birth date is written only when one is picked, so an edit with an empty picker
            // keeps the stored date.
            if(iptDtNascimento.getValue() != null){
                System.out.println("DT NASCIMENTO: "+iptDtNascimento.getValue());
                cliente.setDt_nascimento(OUtils.convertNovoDate(iptDtNascimento.getValue()));
            }



            // The id is only non-null in edit mode, where init adopts fechamentoContaController's
            // cliente. The defaults set above apply only to new clients, and
            // atualizaCliente only remaps the form fields.
            Cliente clienteFormulario = cliente;
            if (cliente.getId_cliente() == null) {
                insereCliente(cliente);
            } else {
                atualizaCliente(cliente);
            }
            // insereCliente and atualizaCliente replace this.cliente with the database result,
            // which is null when the write failed. The form object is restored and the method
            // returns with the window still open, so the user can retry.
            if (cliente == null) {
                cliente = clienteFormulario;
                return;
            }


            // Exactly one opener is refreshed. The counter screen gets the client as the single
            // row in its table, selected, with the phone copied back; otherwise the tables screen
            // reloads, or the client list reloads its columns.
            if (balcaoController != null) {
                balcaoController.deliveryView.clear();
                balcaoController.deliveryView.clientes.add(cliente);
                balcaoController.tblClientes.setItems(balcaoController.deliveryView.clientes);
                balcaoController.tblClientes.getSelectionModel().selectFirst();
                balcaoController.deliveryView.selecionarCliente(cliente);
                balcaoController.iptTelefone.setText(txtFone.getText());
            } else if (mesasController != null) {
                mesasController.loadClientes();
            } else if (clienteController != null) {
                clienteController.carregarColunas();
            }
            if(balcaoController != null && balcaoController.region != null)
                balcaoController.region.setVisible(false);
            if (balcaoController != null) {
                balcaoController = null;
            }

            // A pending credit deposit screen rebuilds its components, so the new client can be
            // used there.
            if(depositarCreditoController != null){
                depositarCreditoController.creditoView.initComponents();
            }

            SessaoController.windowsMensagens.info("Informativo!", "Cliente cadastrado com sucesso!");
            Modulo.fecharJanela(txtNome.getScene());
            encerrado = true;

        } catch (Exception e) {

            SessaoController.windowsMensagens.error("Erro!", "Algo inesperado aconteceu ao tentar cadastrar o cliente!" + "\n" + "Verifique o log!");
            MetreMessage.dialogException(e, region, iptReferencia.getScene().getWindow());
            e.printStackTrace();
            LogUtils.error(e);
            Mensagem.mensagemException(e, txtNome.getScene());
        } finally {
            // clienteController and cadastroClienteController are not cleared here; only the
            // window-close hook clears them.
            if (encerrado) {
                fechamentoContaController = null;
                balcaoController = null;
                depositarCreditoController = null;
                mesasController = null;
                cliente = null;
            }
        }
    }


    /**
     * Copies every form field into the given object, using the same null defaults as
     * confirmarCadastro, including "000.000.000-00" for an empty CPF/CNPJ. The address ids are not
     * touched, because the combo handlers already keep them in cliente.
     */
    private void mapearCliente(Cliente cliente){
        cliente.setNome(txtNome.getText());
        cliente.setTipo_pessoa(txtTipoPessoa.getValue() != null ? (txtTipoPessoa.getValue().equals("Física") ? "F" : "J") : "F");
        cliente.setCgcpf((txtCNPJ.getText() != null ? txtCNPJ.getText() : "000.000.000-00"));
        cliente.setCep((txtCEP.getText() != null ? txtCEP.getText() : ""));
        cliente.setTipo_logradouro(txtTipoLogradouro.getValue() != null ? txtTipoLogradouro.getValue() : "");
        cliente.setLogradouro((txtLogradouro.getText() != null ? txtLogradouro.getText() : ""));
        cliente.setComplemento((iptComplemento.getText() != null ? iptComplemento.getText() : ""));
        cliente.setNumero((txtNumero.getText() != null ? txtNumero.getText() : ""));
        cliente.setContato((txtContato.getText() != null ? txtContato.getText() : ""));
        cliente.setTelefone((txtFone.getText() != null ? txtFone.getText() : ""));
        cliente.setEmail((txtEmail.getText() != null ? txtEmail.getText() : ""));
        cliente.setReferencia(iptReferencia.getText());
        cliente.setObservacao(iptObservacao.getText());
    }



    @FXML
    void consultaCep(ActionEvent event) throws IOException {
        consultarCEP();
    }

    /**
     * clienteDao fills the address fields of cliente from the CEP. carregarCidades resets
     * cliente's city id to the company's city, so the id from the CEP is saved first and restored
     * afterwards, before the Cidade is selected. Any failure, including a CEP with no match, ends
     * in a "CEP not found" alert.
     */
    public void consultarCEP() {
        try {
            SessaoController.defaultDao.clienteDao.pesquisarEnderecoPorCep(txtCEP.getText(), cliente, txtNome.getScene());
            txtTipoLogradouro.getSelectionModel().select(cliente.getTipo_logradouro());
            txtLogradouro.setText(cliente.getLogradouro().toUpperCase());
            txtEstado.setValue(SessaoController.defaultDao.enderecoDao.pesquisaEstadoPorID(cliente.getId_estado()));
            Integer idCidade = cliente.getId_cidade();
            carregarCidades();
            cliente.setId_cidade(idCidade);
            txtCidade.setValue(SessaoController.defaultDao.enderecoDao.pesquisaCidadePorID(cliente.getId_cidade()));
            carregarBairros();
            txtBairro.setValue(SessaoController.defaultDao.enderecoDao.pesquisaBairro(cliente.getId_bairro()));
            txtNumero.requestFocus();
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mesagemAlerta("Não foi possível encontrar o cep informado!", txtNome.getScene().getWindow());
        }
    }

    /**
     * Leaves the Bairro list unchanged when no Cidade is selected.
     */
    public void carregarBairros() {
        ObservableList<Bairro> bairros = FXCollections.observableArrayList();

        if (txtCidade.getValue() != null) {
            bairros.addAll(SessaoController.defaultDao.enderecoDao.listarBairros(txtCidade.getValue().getId_cidade()));
            txtBairro.setItems(bairros);
        }
    }

    /**
     * Unlike the version without arguments, this one needs a selected Cidade, then selects the
     * given Bairro.
     */
    public void carregarBairros(Bairro bairro) {
        ObservableList<Bairro> bairros = FXCollections.observableArrayList();
        bairros.addAll(SessaoController.defaultDao.enderecoDao.listarBairros(txtCidade.getValue().getId_cidade()));
        txtBairro.setItems(bairros);
        txtBairro.getSelectionModel().select(bairro);
    }

    /**
     * Replaces the city list with the selected Estado's cities, sorted by trimmed name using
     * case-sensitive String.compareTo, so " Abc" sorts as "Abc". It then selects the company's
     * city and stores its id in cliente, whatever state is chosen.
     */
    public void carregarCidades() {
        ObservableList<Cidade> cidades = FXCollections.observableArrayList();

        txtCidade.getItems().clear();
        cidades.addAll(SessaoController.defaultDao.enderecoDao.listarCidades(txtEstado.getValue().getId_estado()));
        for (Cidade cidade : cidades.sorted((c1, c2) -> c1.getNome().trim().compareTo(c2.getNome().trim()))) {
            txtCidade.getItems().add(cidade);
        }

        Cidade c = SessaoController.defaultDao.cidadeService.getByID(SessaoController.empresaLogada.getId_cidade(), new Cidade());
        txtCidade.getSelectionModel().select(c);
        cliente.setId_cidade(c.getId_cidade());
    }

    /**
     * Adds the Estado's sorted cities to the items already present without clearing them, then
     * sets the given Cidade as the value.
     */
    public void carregarCidades(Cidade city) {
        ObservableList<Cidade> cidades = FXCollections.observableArrayList();

        cidades.addAll(SessaoController.defaultDao.enderecoDao.listarCidades(txtEstado.getValue().getId_estado()));
        for (Cidade cidade : cidades.sorted((c1, c2) -> c1.getNome().trim().compareTo(c2.getNome().trim()))) {
            txtCidade.getItems().add(cidade);
        }

        txtCidade.setValue(city);


    }

    public void carregarEventosDeComponentes() {
        // Changing the pessoa type clears and enables the CPF/CNPJ field and focuses it, so the
        // mask below starts over for the new format.
        txtTipoPessoa.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            txtCNPJ.setDisable(false);
            txtCNPJ.setText("");
            txtCNPJ.requestFocus();

        });
        // Aplica a máscara de CPF ou CNPJ conforme o tipo de pessoa
        txtCNPJ.textProperty().addListener((observable, oldValue, newValue) -> {
            // Separators are appended when the text reaches fixed lengths. For a CPF, "123"
            // becomes "123.", "123.456" becomes "123.456.", and "123.456.789" gets "-", so 14
            // characters such as "123.456.789-01" move focus to the phone. setText fires this
            // listener again, but the new length no longer matches a trigger.
            if (txtTipoPessoa.getValue().equals("Física")) {
                if (newValue.length() == 3) newValue += ".";
                if (newValue.length() == 7) newValue += ".";
                if (newValue.length() == 11) newValue += "-";
                txtCNPJ.setText(newValue);

                if (txtCNPJ.getText().length() == 14) {
                    txtFone.requestFocus();
                }
            } else {
                // For a CNPJ the triggers are lengths 2, 6, 10 and 15, which add ".", ".", "/" and
                // "-". For example, "12.345.678/0001" becomes "12.345.678/0001-", and 18
                // characters move focus to the CEP.
                if (newValue.length() == 2) newValue += ".";
                if (newValue.length() == 6) newValue += ".";
                if (newValue.length() == 10) newValue += "/";
                if (newValue.length() == 15) newValue += "-";
                txtCNPJ.setText(newValue);

                if (txtCNPJ.getText().length() == 18) {
                    txtCEP.requestFocus();
                }
            }
        });

    }

    /**
     * Same steps as cancelarCadastro: hide the counter overlay, drop balcaoController, close the
     * window.
     */
    private void fecharJanela(MouseEvent event) {
        if(balcaoController != null && balcaoController.region != null)
            balcaoController.region.setVisible(false);

        if (balcaoController != null) {
            balcaoController = null;
        }
        Modulo.fecharJanela(txtNome.getScene());
    }

    /**
     * Opens the city registration window owned by this form's window.
     */
    @FXML
    private void cadastrarCidade(ActionEvent event) {
        Modulo.novaJanela(getClass().getResource("/fxml/CadastroCidadeFXML.fxml"), txtNome.getScene().getWindow());
    }

    @FXML
    private void cadastrarBairro(ActionEvent event) {
        Modulo.novaJanela(getClass().getResource("/fxml/CadastroBairroFXML.fxml"), txtNome.getScene().getWindow());
    }

    @FXML
    private void onKeyEnterCEP(KeyEvent event) {
        // Enter looks up the CEP only when it has exactly 9 characters.
        if (event.getCode() == KeyCode.ENTER && txtCEP.getText().length() == 9) {
            consultarCEP();
        }
    }

    /**
     * Registers this form on ConsultaPorEnderecoController before opening the lookup window, so
     * that window can call back into it.
     */
    @FXML
    private void consultarPorEndereco(ActionEvent event) {
        ConsultaPorEnderecoController.cadastroClienteController = this;
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ConsultaPorEnderecoFXML.fxml"), txtNome.getScene().getWindow());
    }

    /**
     * Fills the address from plain strings. The Estado is found by UF, then the Cidade by name
     * within that state, then the Bairro by name within that city, and each lookup needs the id
     * from the one before. cliente's ids are not set here.
     */
    public void utilizarEndereco(String cep, String logradouro, String tipo_logradouro, String bairro, String cidade, String uf) {
        Estado estado = SessaoController.defaultDao.enderecoDao.pesquisaEstadoPorUF(uf);
        Cidade city = SessaoController.defaultDao.enderecoDao.pesquisaCidadePorNome(cidade, estado.getId_estado());
        Bairro bair = SessaoController.defaultDao.enderecoDao.pesquisaBairro(city.getId_cidade(), bairro);

        txtCEP.setText(cep);
        txtTipoLogradouro.setValue(tipo_logradouro);
        txtLogradouro.setText(logradouro);
        txtEstado.getSelectionModel().select(estado);
        txtCidade.getSelectionModel().select(city);
        txtBairro.getSelectionModel().select(bair);
        txtNumero.requestFocus();

    }
    @FXML
    private void keyNextInput(KeyEvent event){

        if(event.getCode() == KeyCode.ENTER){
            txtCEP.requestFocus();
        }
    }

    /**
     * Stores the chosen Cidade's id in cliente and replaces the Bairro list with that city's
     * bairros. Exceptions are only printed.
     */
    @FXML
    private void onselectCity(ActionEvent event) {
        ObservableList<Bairro> bairros = FXCollections.observableArrayList();
        try {

            if (txtCidade.getValue() != null) {
                cliente.setId_cidade(txtCidade.getValue().getId_cidade());
                if (cliente.getId_cidade() != null) {
                    bairros.addAll(SessaoController.defaultDao.enderecoDao.listarBairros(cliente.getId_cidade()));
                    txtBairro.setItems(bairros);
                } else {
                    System.out.println("NAO SELECIONOU A CIDADE");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getValue is read before the null check, and any exception is swallowed. The city list is
     * replaced by the cities of the chosen state.
     */
    @FXML
    private void onSelectUF(ActionEvent event) {
        try{

            // The Estado id is stored in cliente before the list is rebuilt.
            cliente.setId_estado(txtEstado.getValue().getId_estado());
            ObservableList<Cidade> cidades = FXCollections.observableArrayList();
            if(txtEstado.getValue() != null){
                cidades.addAll(
                        SessaoController.defaultDao.enderecoDao.listarCidades(txtEstado.getValue().getId_estado()));
            }
            txtCidade.setItems(cidades);
            // After a state is picked, focus jumps to the street-type combo and opens it.
            txtTipoLogradouro.requestFocus();
            txtTipoLogradouro.show();
        }catch (Exception e){

        }

    }

    @FXML
    private void selectBairro(ActionEvent event) {
        try {
            // The Bairro id is read through FxUtilTest.getComboBoxValue, the helper paired with
            // the autocomplete attached in preCarregarDados. Failures are logged, and the previous
            // id is kept.
            if (txtBairro.getValue() != null && FxUtilTest.getComboBoxValue(txtBairro) != null) {
                cliente.setId_bairro(FxUtilTest.getComboBoxValue(txtBairro).getId_bairro());
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    /**
     * Each capture method overwrites this field with its own new thread.
     */
    Thread threadTEF = null;
    @FXML
    private void capturaTEFCPF(ActionEvent event) {
        // dadosPinPad blocks, so it runs on a daemon thread, and every UI change goes through
        // Platform.runLater. Only a reply of exactly 11 characters is formatted into the CPF
        // field. Any other reply, null included, is shown as the alert text.
        threadTEF = new Thread(() -> {
            Platform.runLater(() -> {
                region.setVisible(true);
                labelSituacao.setText("Aguardando o CPF!");
            });

            String output = SessaoController.tef.dadosPinPad(TipoInformacao.CPF);

            if(output != null && output.length() == 11){
                Platform.runLater(() -> {
                    try{
                        txtCNPJ.setText(OUtils.formataCPF(output));
                        region.setVisible(false);
                    }catch (RuntimeException e){
                        MetreMessage.dialogAlert(e.getMessage(), null, null);
                        region.setVisible(false);
                    }
                });
            }else{
                Platform.runLater(() -> {
                    MetreMessage.dialogAlert(output, null, null);
                    region.setVisible(false);
                });
            }
        });

        threadTEF.setDaemon(true);
        threadTEF.start();
    }
    @FXML
    private void capturaTEFFone(ActionEvent event) {
        threadTEF = new Thread(() -> {
            Platform.runLater(() -> {
                region.setVisible(true);
                labelSituacao.setText("Aguardando o Telefone!");
            });

            String output = SessaoController.tef.dadosPinPad(TipoInformacao.TELEFONE);
            System.out.println("TEF "+ output);
            // This exact cancel message from the pinpad is shown, and the thread stops there.
            if("Operação cancelada pelo pinpad.".equals(output)){

                Platform.runLater(() -> {
                    MetreMessage.dialogAlert(output, null, null);
                    region.setVisible(false);
                });
                return;
            }

            // Replies of 13 or 14 characters are put into the phone field as they are. Anything
            // else is shown as an alert.
            if(output != null && (output.length() == 14 || output.length() == 13)){
                Platform.runLater(() -> {
                    try{
                        txtFone.setText(output);
                        region.setVisible(false);
                    }catch (RuntimeException e){
                        MetreMessage.dialogAlert(e.getMessage(), null, null);
                        region.setVisible(false);
                    }
                });
            }else{
                Platform.runLater(() -> {
                    MetreMessage.dialogAlert(output, null, null);
                    region.setVisible(false);
                });
            }
        });

        threadTEF.setDaemon(true);
        threadTEF.start();
    }


    /**
     * Returns true, after showing an alert, when the CPF/CNPJ is invalid. '.', '-' and '/' are
     * stripped first, so "123.456.789-01" becomes 11 digits and gets the CPF check, while 14
     * digits get the CNPJ check. Any other non-zero length fails, and an empty field passes.
     */
    public boolean CPFCNPJNAOVALIDO(){
        String cpfCNPJ = txtCNPJ.getText().replace(".", "").replace("-", "").replace("/", "");

        if (cpfCNPJ.length() > 0 && cpfCNPJ.length() == 11) {
            if (!ValidadorCPFeCNPJ.isValidCPF(cpfCNPJ.trim())) {
                MetreMessage.dialogAlert("Informe um CPF válido!", null, txtFone.getScene().getWindow());
                return true;
            } else {
                return false;
            }
        } else if (cpfCNPJ.length() > 0 && cpfCNPJ.length() == 14) {
            if (!ValidadorCPFeCNPJ.isValidCNPJ(cpfCNPJ.trim())) {
                MetreMessage.dialogAlert("Informe um CNPJ válido!", null, txtFone.getScene().getWindow());
                return true;
            } else {
                return false;
            }
        } else if(cpfCNPJ.length() > 0 && cpfCNPJ.length() != 11 && cpfCNPJ.length() != 14){
            MetreMessage.dialogAlert("Informe um CPF/CNPJ válido!", null, txtFone.getScene().getWindow());
            return true;
        }else {
            return false;
        }
    }

    /**
     * Only an existing client, with an id, is loaded. The phone shown is the first numero from the
     * telefone rows when they are sorted in descending order. The Estado, Cidade and Bairro are
     * looked up by id and selected. Errors are printed, and the form is left partly filled.
     */
    private void carregaDadosClienteParaEditar() {
        try {
            if (cliente.getId_cliente() != null) {
                txtNome.setText(cliente.getNome());

                String ultTelefone = "select t.numero from telefone t\n" +
                        "where t.id_cliente=" + cliente.getId_cliente() + "\n" +
                        "order by 1 desc limit 1;";
                txtFone.setText(SessaoController.defaultDao.telefoneService.CustomQueryString(ultTelefone));

                txtContato.setText(cliente.getContato());
                txtEmail.setText(cliente.getEmail());
                iptObservacao.setText(cliente.getObservacao());
                txtCEP.setText(cliente.getCep());
                txtTipoLogradouro.getSelectionModel().select(cliente.getTipo_logradouro());
                txtLogradouro.setText(cliente.getLogradouro());
                txtNumero.setText(cliente.getNumero());

                Cidade city = SessaoController.defaultDao.enderecoDao.pesquisaCidadePorID(cliente.getId_cidade());
                Estado estado = SessaoController.defaultDao.enderecoDao.pesquisaEstadoPorID(cliente.getId_estado());
                Bairro bair = SessaoController.defaultDao.enderecoDao.pesquisaBairro(cliente.getId_bairro());

                txtEstado.getSelectionModel().select(estado);
                txtCidade.getSelectionModel().select(city);
                txtBairro.getSelectionModel().select(bair);
                iptComplemento.setText(cliente.getComplemento());
                iptReferencia.setText(cliente.getReferencia());

                System.out.println("carreguei os dados do cliente:\n" + cliente);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to defaultDao first and makes its result the current client. If that insert returns
     * null, only an alert and a log entry follow, and confirmarCadastro sees the null.
     */
    private void insereCliente(Cliente cliente) {

        mapearCliente(cliente);
        cliente.setInativo(false);
        cliente.setBloqueado(false);
        cliente.setLimite_credito(SessaoController.parametroLogado.getLimite_credito_ao_cadastrar_frente());
        cliente.setId_empresa(SessaoController.parametroLogado.getEmpresaPrincipal());
        cliente.setCartao(false);
        cliente.setCredito(BigDecimal.ZERO);
        cliente.setDt_cadastro(new Date());

        //Esse cliente e para o mydata.
        Cliente clienteCadastrado = SessaoController.defaultDao.clienteService.insert(cliente);
        this.cliente = clienteCadastrado;

        if (clienteCadastrado != null) {

            // Replica o cliente na segunda base, mantendo o mesmo id
            Cliente c3 = null;
            // When getDados_seguros() is true, the same client is inserted through clienteService.
            // If the new id differs, an update rewrites it to the first id; for example, a copy
            // stored as 57 while the first insert gave 42 is changed to 42, so both stores share
            // one id.
            if (SessaoController.empresaLogada.getDados_seguros()) {
                c3 = clienteService.insert(cliente);

                if (c3 != null) {
                    if (!Objects.equals(c3.getId_cliente(), clienteCadastrado.getId_cliente())) {
                        clienteService.CustomMerge("update cliente set id_cliente = " + clienteCadastrado.getId_cliente() + " where id_cliente = " + c3.getId_cliente());
                        c3.setId_cliente(clienteCadastrado.getId_cliente());
                    }

                }else{
                    MetreMessage.dialogAlert("O sistema não conseguiu fazer a inserção do registro do cliente!", null, btnConfirmar.getScene().getWindow());
                    LogUtils.error("O Sistema não conseguiu fazer a inserção do cliente chef "+new Gson().toJson(c3));
                }
            }

            // At most one phone, from the form, is saved for the client under the first store's
            // id. It is saved again in the second store under the copy's id, which by then matches
            // the first id.
            List<Telefone> telefones = new ArrayList<>();
            if (txtFone.getText() != null) {
                telefones.add(new Telefone(txtFone.getText()));
                cliente.setTelefoneList(telefones);
            }
            for (Telefone t : telefones) {
                t.setId_cliente(clienteCadastrado.getId_cliente());
                SessaoController.defaultDao.telefoneService.insertnoreturn(t);

                if(SessaoController.empresaLogada.getDados_seguros() && c3 != null){
                    t.setId_cliente(c3.getId_cliente());
                    telefoneService.insertnoreturn(t);
                }

            }
        }else{
            MetreMessage.dialogAlert("O sistema não conseguiu fazer a inserção do registro do cliente!", null, btnConfirmar.getScene().getWindow());
            LogUtils.error("O Sistema não conseguiu fazer a inserção do cliente mydata "+new Gson().toJson(clienteCadastrado));
        }
    }

    /**
     * Maps the form onto the client and merges it through defaultDao, which makes the result the
     * current client. With getDados_seguros() true, the copy with the same id is read through
     * clienteService, mapped again from the form and merged. Any exception is rethrown as a
     * RuntimeException, so confirmarCadastro's error path handles it.
     */
    private void atualizaCliente(Cliente cliente) {
        try {

            mapearCliente(cliente);


            Cliente cliAtualizado = SessaoController.defaultDao.clienteService.merge(cliente);
            this.cliente = cliAtualizado;


            if(cliAtualizado != null){
                if(SessaoController.empresaLogada.getDados_seguros()){
                    Cliente cliReplicado = clienteService.getByID(cliAtualizado.getId_cliente(), new Cliente());
                    mapearCliente(cliReplicado);
                    clienteService.merge(cliReplicado);
                }
            }else{
                MetreMessage.dialogAlert("O sistema não conseguiu fazer a atualizar do registro do cliente!", null, btnConfirmar.getScene().getWindow());
                LogUtils.error("O Sistema não conseguiu fazer a atualização do cliente mydata "+new Gson().toJson(cliAtualizado));
            }




        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

}
