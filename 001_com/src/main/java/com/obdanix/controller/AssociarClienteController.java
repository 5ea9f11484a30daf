/*
 * Links a client to the current order and table. The user searches existing clients by name or
 * phone and confirms one from the table; when nothing matches, a registration form is filled
 * instead, and the saved client is linked the same way. Linking sets the client on
 * SessaoController's current order and table, both in memory and in the database through the
 * shared default DAO. The static region is shown while the window is open and hidden once it
 * closes or a client is linked. startComponents, run from initialize, wires the toggles, columns
 * and combos that the search and save handlers rely on.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Bairro;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Telefone;
import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.TelefoneUtils;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class AssociarClienteController implements Initializable {

    /**
     * Static, so every instance shares it. It is shown in initialize and hidden on a close
     * request, after a table association and after a save; each use skips it when it is null.
     */
    public static Region region;
    /**
     * These two services and the one in salvar use the connection from getConHomologacao and
     * getSql2oHomologacao. They are only used in salvar, when the logged company's
     * getDados_seguros is true; every other query goes through SessaoController.defaultDao.
     */
    public SqlMap<Cliente> clienteService = new SqlMap<>(new Cliente(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
    public SqlMap<Telefone> telefoneService = new SqlMap<>(new Telefone(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());

    /**
     * Replaced by a new list on every non-empty search and then set as the table's items, so old
     * results never mix with new ones.
     */
    private ObservableList<Cliente> clientes = FXCollections.observableArrayList();
    @FXML
    private JFXRadioButton cbFone;
    @FXML
    private JFXRadioButton cbNome;
    @FXML
    private JFXTextField iptPesquisa;
    @FXML
    private AnchorPane consulta;
    @FXML
    private AnchorPane cadastro;
    @FXML
    private JFXTextField iptCPF;
    @FXML
    private AnchorPane grpCompleto;
    @FXML
    private JFXTextField iptLogradouro;
    @FXML
    private JFXTextField iptNumero;
    @FXML
    private JFXComboBox<Cidade> cbCidade;
    @FXML
    private JFXButton btnClear;
    @FXML
    private JFXButton btnSave;
    @FXML
    private TableView<Cliente> tblCliente;
    @FXML
    private TableColumn<Cliente, String> colNome;
    @FXML
    private TableColumn<Cliente, String> colEndereco;
    @FXML
    private TableColumn<Cliente, String> colFones;
    @FXML
    private TableColumn<Cliente, Button> colAction;
    @FXML
    private JFXTextField iptNome;
    @FXML
    private JFXRadioButton cbSimples;
    @FXML
    private JFXRadioButton cbCompleto;
    @FXML
    private JFXTextField iptTelefone;
    @FXML
    private JFXComboBox<Bairro> cbBairro;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        startComponents();
        // Deferred with runLater because during initialize the controls are not yet attached to a
        // shown window, so getScene().getWindow() cannot be reached here yet.
        Platform.runLater(() -> {
            Stage s = (Stage) cbBairro.getScene().getWindow();
            s.setOnCloseRequest((WindowEvent event) -> {
                if (region != null) {
                    region.setVisible(false);
                }
            });
        });
        if (region != null) {
            region.setVisible(true);
        }
    }

    public void startComponents() {
        // cbNome and cbFone are kept opposite, and each change clears the search text. Trace:
        // selecting cbNome sets cbFone to false; cbFone's listener then calls
        // cbNome.setSelected(true), which is already true, so no further event fires and the chain
        // stops.
        cbNome.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if(newValue) {
                iptPesquisa.setText("");
                cbFone.setSelected(false);
            } else {
                iptPesquisa.setText("");
                cbFone.setSelected(true);
            }
            iptPesquisa.requestFocus();
        });
        cbFone.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if(newValue) {
                iptPesquisa.setText("");
                cbNome.setSelected(false);
            } else {
                iptPesquisa.setText("");
                cbNome.setSelected(true);
            }
            iptPesquisa.requestFocus();
        });
        // cbSimples and cbCompleto follow the same mutual rule. Full mode also shows the address
        // group and the CPF field, and simple mode hides them.
        cbSimples.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {
                cbCompleto.selectedProperty().setValue(Boolean.TRUE);
                grpCompleto.setVisible(true);
                iptCPF.setVisible(true);
            } else {
                grpCompleto.setVisible(false);
                iptCPF.setVisible(false);
                cbCompleto.selectedProperty().setValue(Boolean.FALSE);
            }
        });
        cbCompleto.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {
                cbSimples.selectedProperty().setValue(Boolean.TRUE);
                grpCompleto.setVisible(false);
                iptCPF.setVisible(false);
            } else {
                grpCompleto.setVisible(true);
                iptCPF.setVisible(true);
                cbSimples.selectedProperty().setValue(Boolean.FALSE);
            }
        });
        colNome.setCellValueFactory((TableColumn.CellDataFeatures<Cliente, String> cellData) -> new SimpleStringProperty(cellData.getValue().getNome()));
        // Plain string concatenation, so street "Rua A" with number "10" shows "Rua A, 10", and a
        // null part prints as "null".
        colEndereco.setCellValueFactory((TableColumn.CellDataFeatures<Cliente, String> cellData) -> new SimpleStringProperty(cellData.getValue().getLogradouro() + ", " + cellData.getValue().getNumero()));
        // Runs one query for each row whenever the cell value is requested, filtered by that row's
        // client id.
        colFones.setCellValueFactory((TableColumn.CellDataFeatures<Cliente, String> cellData) -> new SimpleStringProperty(SessaoController.defaultDao.telefoneService.CustomQueryString("select numero from telefone where id_cliente =" + cellData.getValue().getId_cliente())));
        // A fresh button is built every time the cell value is requested; its handler closes over
        // that row's client.
        colAction.setCellValueFactory((TableColumn.CellDataFeatures<Cliente, Button> cellData) -> {
            JFXButton button = new JFXButton("");
            button.setStyle("-fx-background-color:  #0073B7");
            FontAwesomeIconView check = new FontAwesomeIconView(FontAwesomeIcon.CHECK);
            check.setFill(Paint.valueOf("FFF"));
            button.setGraphic(check);
            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            button.setOnAction((ActionEvent event) -> {
                // Nothing changes unless the user confirms. On confirmation the order id and table
                // name are set in memory and written to the database, then the region is hidden
                // and the window closed.
                if (Mensagem.mensagemConfirm("Deseja associar?", button.getScene().getWindow())) {
                    SessaoController.pedidoCorrente.setId_cliente(cellData.getValue().getId_cliente());
                    SessaoController.mesaCorrente.setNome(cellData.getValue().getNome());
                    SessaoController.defaultDao.pedidoService.CustomMerge("update pedido set id_cliente = " + cellData.getValue().getId_cliente() + " where id_pedido = " + SessaoController.pedidoCorrente.getId_pedido());
                    // Apostrophes are doubled for the SQL string literal, so a name like O'Brien
                    // is stored as O'Brien rather than ending the literal early.
                    SessaoController.defaultDao.mesaService.CustomMerge("update mesa set nome = '" + String.valueOf(cellData.getValue().getNome()).replace("'", "''") + "' where id_mesa = " + SessaoController.mesaCorrente.getId_mesa());
                    if (region != null) {
                        region.setVisible(false);
                    }
                    Modulo.fecharJanela(iptPesquisa.getScene());
                }
            });
            return new SimpleObjectProperty<>(button);
        });
        MaskFieldUtil.foneField(iptTelefone);
        MaskFieldUtil.cpfField(iptCPF);
        // Cities are limited to the logged company's state. Choosing a city reloads the
        // neighbourhood combo with that city's neighbourhoods, and the listener reads getId_cidade
        // from the new selection.
        cbCidade.setItems(FXCollections.observableList(SessaoController.defaultDao.cidadeService.customSelect("select * from cidade where id_estado = " + SessaoController.empresaLogada.getId_estado(), new Cidade())));
        cbCidade.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Cidade>() {
            @Override
            public void changed(ObservableValue<? extends Cidade> observable, Cidade oldValue, Cidade newValue) {
                cbBairro.setItems(FXCollections.observableList(SessaoController.defaultDao.bairroService.customSelect("select * from bairro where id_cidade = " + newValue.getId_cidade(), new Bairro())));
            }
        });
    }

    @FXML
    private void pesquisar(ActionEvent event) {
        pesquisa();
    }

    /**
     * An empty search box does nothing and leaves the current table and panes as they are.
     */
    public void pesquisa() {
        if (!iptPesquisa.getText().isEmpty()) {
            clientes = FXCollections.observableArrayList();
            if (cbFone.isSelected()) {
                // In phone mode the field text is reformatted in place before it is passed to
                // listarClientes, so the query and any prefill below use the formatted number.
                TelefoneUtils.formatFoneNumber(iptPesquisa);
                clientes.addAll(SessaoController.defaultDao.clienteDao.listarClientes(iptPesquisa.getText()));
            } else {
                // Name mode matches the text anywhere in the name, with apostrophes doubled, and
                // returns at most 100 rows.
                clientes.addAll(SessaoController.defaultDao.clienteService.customSelect("select * from cliente c where c.nome like '%" + iptPesquisa.getText().replace("'", "''") + "%' limit 100"));
            }
            tblCliente.setItems(clientes);
            if (clientes.size() == 0) {
                // nothing found: switch to the registration form pre-filled with the search text
                consulta.setVisible(false);
                cadastro.setVisible(true);
                iptNome.requestFocus();
                grpCompleto.setVisible(false);
                iptCPF.setVisible(false);
                // The search text is copied into the field that matches the search mode, either
                // phone or name.
                if (cbFone.isSelected()) {
                    iptTelefone.setText(iptPesquisa.getText());
                } else {
                    iptNome.setText(iptPesquisa.getText());
                }
            } else {
                // Any match brings back the search pane, even if the registration form was showing
                // from an earlier empty search.
                consulta.setVisible(true);
                cadastro.setVisible(false);
            }
        }
    }

    @FXML
    private void clearFields(ActionEvent event) {
        iptNome.setText("");
        iptTelefone.setText("");
        iptCPF.setText("");
        iptLogradouro.setText("");
        iptNumero.setText("");
        cbCidade.setValue(new Cidade());
        cbBairro.setValue(new Bairro());
    }

    @FXML
    private void salvar(ActionEvent event) {
        try {
            Cliente cliente = new Cliente();
            cliente.setNome(iptNome.getText());
            cliente.setTipo_pessoa("F");
            cliente.setCgcpf(iptCPF.getText());
            cliente.setLogradouro(iptLogradouro.getText());
            cliente.setNumero(iptNumero.getText());
            cliente.setId_empresa(SessaoController.empresaLogada.getId_empresa());
            if (cbCidade.getValue() != null) {
                cliente.setId_cidade(cbCidade.getValue().getId_cidade());
            }
            if (cbBairro.getValue() != null) {
                cliente.setId_bairro(cbBairro.getValue().getId_bairro());
            }
            // The phone is stored with the id returned by this insert, so the default database
            // must assign the id before the phone row is built.
            Cliente c2 = SessaoController.defaultDao.clienteService.insert(cliente);
            Telefone t = new Telefone();
            t.setNumero(iptTelefone.getText());
            t.setId_cliente(c2.getId_cliente());
            Telefone t2 = SessaoController.defaultDao.telefoneService.insert(t);
            // also record the client in the homologation database, under the same id (the phone carries it)
            if (SessaoController.empresaLogada.getDados_seguros()) {
                // The second insert gets its own generated id. The update then renumbers that row
                // to c2's id, so both databases share one id; t2, which already carries c2's id,
                // is inserted there afterwards.
                Cliente c3 = clienteService.insert(cliente);
                try (org.sql2o.Connection con = Conexao.getSql2oHomologacao().open()) {
                    con.createQuery("update cliente set id_cliente = :id where id_cliente = :novo").addParameter("id", c2.getId_cliente()).addParameter("novo", c3.getId_cliente()).executeUpdate();
                }
                telefoneService.insert(t2);
            }
            // Linking here mirrors the table button. The order and table are updated in the
            // database and in memory, with apostrophes in the name doubled for the literal.
            SessaoController.defaultDao.pedidoService.CustomMerge("update pedido set id_cliente = " + c2.getId_cliente() + " where id_pedido = " + SessaoController.pedidoCorrente.getId_pedido());
            SessaoController.pedidoCorrente.setId_cliente(c2.getId_cliente());
            SessaoController.defaultDao.mesaService.CustomMerge("update mesa set nome = '" + String.valueOf(c2.getNome()).replace("'", "''") + "' where id_mesa = " + SessaoController.mesaCorrente.getId_mesa());
            SessaoController.mesaCorrente.setNome(c2.getNome());
            Modulo.fecharJanela(iptPesquisa.getScene());
            if (region != null) {
                region.setVisible(false);
            }
        } catch (Exception e) {
            Mensagem.mensagemException(e, iptPesquisa.getScene());
        }
    }

    @FXML
    private void abreTeclado(ActionEvent event) {
        try {
            if (cbFone.isSelected()) {
                OUtils.abreTecladoNumeric();
            } if (cbNome.isSelected()) {
                OUtils.abreTecladoAlpha();
            }
        } catch (Exception e) {
            Mensagem.mesagemAlerta("Não foi possível abrir o teclado!", iptPesquisa.getScene().getWindow());
        }
    }

    @FXML
    private void enterPesquisa(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            pesquisa();
        }
    }

    @FXML
    private void teste(MouseEvent event) {
        JFXTextField txtDepartment = new JFXTextField();
        txtDepartment.setPromptText("Enter new department name");
        txtDepartment.setLabelFloat(false);
        txtDepartment.setPrefSize(150, 50);
        txtDepartment.setPadding(new Insets(10, 5, 10, 5));
        txtDepartment.setStyle("-fx-font-size:13px; -fx-font-weight:bold;-fx-text-fill:#00B3A0");

        Text t = new Text("Add New Department");
        t.setStyle("-fx-font-size:14px;");

        JFXDialogLayout dialogLayout = new JFXDialogLayout();
        dialogLayout.setHeading(t);
        dialogLayout.setBody(txtDepartment);

        JFXDialog dialog = new JFXDialog(new StackPane(), dialogLayout, JFXDialog.DialogTransition.CENTER);

        JFXButton closeButton = new JFXButton("Dismiss");
        closeButton.setStyle("-fx-button-type: RAISED;"
                + "-fx-background-color: rgb(77,102,204);"
                + "-fx-font-size: 14px;"
                + "-fx-text-fill: WHITE;");

        JFXButton addBtn = new JFXButton("Add");
        addBtn.setStyle("-fx-button-type: RAISED;"
                + "-fx-background-color: rgb(77,102,204);"
                + "-fx-font-size: 14px;"
                + "-fx-text-fill: WHITE;");

        closeButton.setOnAction((ActionEvent event1) -> {
            dialog.close();
        });

        addBtn.setOnAction((ActionEvent event1) -> {
            System.out.println(txtDepartment.getText());
            dialog.close();
        });
    }

}
