/*
 * Lets the user search street addresses in a chosen state and city through a JSON web service,
 * then passes the picked address back to whichever caller window set its static reference.
 * initialize fills the state and city combos from the database and preselects the logged company's
 * state and city. buscarPublic queries the service and fills the table. A click or arrow-key
 * selection stores the row in end, and utilizaEnderecoPublic hands it to the counter order screen
 * or to the customer form. Because end links the selection step to the use step, an address has to
 * be selected before it is used.
 */
package com.obdanix.controller.external;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.ECF.model.Estado;
import com.obdanix.controller.CadastroClienteController;
import com.obdanix.controller.PedidoBalcaoController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.WSConsumeJson;
import com.obdanix.pojo.EnderecoWS;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.json.JSONArray;
import org.json.JSONException;

public class ConsultaPorEnderecoController implements Initializable {

    @FXML
    private TableView<EnderecoWS> tblEndereco;
    @FXML
    private TableColumn<EnderecoWS, String> colEstado;
    @FXML
    private TableColumn<EnderecoWS, String> colTipo;
    @FXML
    private TableColumn<EnderecoWS, String> colLogradouro;
    @FXML
    private TableColumn<EnderecoWS, String> colBairro;
    @FXML
    private TableColumn<EnderecoWS, String> colCidade;
    @FXML
    private TableColumn<EnderecoWS, String> colComplemento;
    @FXML
    private TableColumn<EnderecoWS, String> colCEP;
    @FXML
    private TextField iptRua;
    
    @FXML
    private Button btnBuscar;
    
    @FXML
    private Text lblSelecionado;
    
    @FXML
    private Button btnSelecionar;
    
    /**
     * Address last selected in the table; set by selecionarClientePUblic and onChangeDown, read by
     * utilizaEnderecoPublic.
     */
    private EnderecoWS end;
    
    @FXML
    private ProgressIndicator pg;
    
    /**
     * Caller references, checked in this order by utilizaEnderecoPublic; the opener sets one of
     * them before showing the window.
     */
    public static PedidoBalcaoController pedidoBalcaoController;
    public static CadastroClienteController cadastroClienteController;
    
    @FXML
    private ComboBox<Estado> cbUF;
    private ObservableList<Estado> estados = FXCollections.observableArrayList();
    
    @FXML
    private ComboBox<Cidade> cbCidade;
    private ObservableList<Cidade> cidades = FXCollections.observableArrayList();
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        createUF();
        cbUF.setItems(estados);
        
        // The city list depends on the selected state, so cities are loaded for that state before
        // the company's city is selected.
        cbUF.getSelectionModel().select(SessaoController.defaultDao.estadoService.getByID(SessaoController.empresaLogada.getId_estado(), new Estado()));
        
        carregarCidades(cbUF.getValue().getId_estado());
        
        cbCidade.getSelectionModel().select(SessaoController.defaultDao.cidadeService.getByID(SessaoController.empresaLogada.getId_cidade(), new Cidade()));
    }
    
    @FXML
    private void buscar(ActionEvent event) throws IOException{
        buscarPublic();
    }
    
    public void buscarPublic() {
        // No search runs without a city, since the city name is part of the query.
        if (cbCidade.getValue() == null) {
            lblSelecionado.setText("Selecione a cidade!");
            return;
        }
        // Uppercases the text, encodes spaces and removes street-type words. For example, rua das
        // flores becomes RUA%20DAS%20FLORES and then %20DAS%20FLORES, because spaces are encoded
        // before RUA is removed.
        String endereco = iptRua.getText().toUpperCase()
                .replace(" ", "%20")
                .replace("RUA", "")
                .replace("AV.", "")
                .replace("AVENIDA", "")
                .replace("TRAVESSA", "");
        // Hides the table and shows the progress indicator until the response is handled.
        tblEndereco.setVisible(false);
        pg.setVisible(true);

        // A daemon worker waits one second and then posts the work to the JavaFX thread with
        // Platform.runLater, where the request, the table update and all control changes run.
        // Being a daemon, the worker does not hold the JVM open.
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtils.error(e);
            } finally {
                Platform.runLater(() -> {
                    JSONArray ja = null;
                    try {

                        // Both the typed street and the city name go into the query with spaces as
                        // %20. An IOException and a JSONException each hide the spinner and show
                        // their own message.
                        ja = WSConsumeJson.consumeJsonArray("http://enderecos.example:88/endereco.php?cep=" + endereco + "&uf=" + cbUF.getValue().getUf() + "&cidade=" + cbCidade.getValue().getNome().replace(" ", "%20"));
                    } catch (IOException ex) {
        LogUtils.error(ex);
                        tblEndereco.setVisible(false);
                        pg.setVisible(false);
                        lblSelecionado.setText("Sem conexão com a internet!");

                    } catch (JSONException je) {
        LogUtils.error(je);
                        tblEndereco.setVisible(false);
                        pg.setVisible(false);
                        lblSelecionado.setText("Não foi possível encontrar o endereço!");
                    } finally {
                        // Without a response there is nothing to show
                        if (ja != null) {
                            // Each array element is turned back into a JSON string and parsed with
                            // Gson into an EnderecoWS. An empty array leaves the table visible but
                            // empty.
                            List<String> os = new ArrayList<>();
                            for (int i = 0; i < ja.length(); i++) {
                                os.add(ja.get(i).toString());
                            }
                            ObservableList<EnderecoWS> ends = FXCollections.observableArrayList();

                            for (String o : os) {
                                ends.add(OUtils.gson.fromJson(o, EnderecoWS.class));
                            }

                            tblEndereco.setVisible(true);
                            pg.setVisible(false);
                            // Each column reads the EnderecoWS property of the given name.
                            colEstado.setCellValueFactory(new PropertyValueFactory<>("uf"));
                            colTipo.setCellValueFactory(new PropertyValueFactory<>("tipo_logradouro"));
                            colLogradouro.setCellValueFactory(new PropertyValueFactory<>("logradouro"));
                            colBairro.setCellValueFactory(new PropertyValueFactory<>("bairro"));
                            colCidade.setCellValueFactory(new PropertyValueFactory<>("cidade"));
                            colComplemento.setCellValueFactory(new PropertyValueFactory<>("complemento"));
                            colCEP.setCellValueFactory(new PropertyValueFactory<>("cep"));

                            tblEndereco.setItems(ends);
                        }
                    }
                });
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
    
    @FXML
    private void utilizarEndereco(ActionEvent event) {
        utilizaEnderecoPublic();
    }
    
    public void utilizaEnderecoPublic(){
        // Only one caller is served. The counter order screen wins if both references are set, and
        // it is cleared afterwards so that a later opening from the customer form reaches the
        // second branch.
        if (pedidoBalcaoController != null) {
            // Formats an eight-digit cep with a dash; for example, 12345678 becomes 12345-678.
            String cepC = end.getCep().substring(0, 5) + "-" + end.getCep().substring(5, 8);
            try {
                // The window is closed before the address is passed on, and any exception from
                // loading it into the delivery view is only logged.
                Modulo.fecharJanela(iptRua.getScene());
                pedidoBalcaoController.deliveryView.carregarDadosEndereco(end.getLogradouro(), "", end.getBairro(), end.getCidade(), end.getUf(), end.getComplemento(), cepC, end.getTipo_logradouro());

            } catch (Exception ee) {
        LogUtils.error(ee);
            }
            pedidoBalcaoController = null;

        } else if (cadastroClienteController != null) {
            Modulo.fecharJanela(iptRua.getScene());
            String cepC = end.getCep().substring(0, 5) + "-" + end.getCep().substring(5, 8);

            cadastroClienteController.utilizarEndereco(cepC, end.getLogradouro(), end.getTipo_logradouro(), end.getBairro(), end.getCidade(), end.getUf());
        }
    }
    
    @FXML
    private void cancelar(ActionEvent event) {
        Modulo.fecharJanela(btnBuscar.getScene());
    }
    
    @FXML
    private void SelecionaEnderecoNaTabela(MouseEvent event) {
        if(tblEndereco.getSelectionModel().getSelectedItem() != null){
            selecionarClientePUblic(tblEndereco.getSelectionModel().getSelectedItem());
        } else {
            // A click on no row disables the use button, while end keeps its previous value.
            btnSelecionar.setDisable(true);
        }
    }
    
    public void selecionarClientePUblic(EnderecoWS end) {
        if (end != null) {
            lblSelecionado.setText("Endereço Selecionado: " + end.getTipo_logradouro() + " " + end.getLogradouro() + " \n " + end.getBairro() + " - " + end.getCidade() + " - " + end.getUf() + ", " + end.getCep());
            btnSelecionar.setDisable(false);
            this.end = end;
        }
    }
    
    @FXML
    private void onDigitEndereco(KeyEvent event) {
        // Search is enabled only from two characters. Enter runs it under the same limit, and Down
        // moves focus to the first result and selects it.
        if(iptRua.getText().length() >= 2){
            btnBuscar.setDisable(false);
        } else {
            btnBuscar.setDisable(true);
        }
        if(event.getCode() == KeyCode.ENTER) {
			if(iptRua.getText().length() >= 2) {
			buscarPublic();
			}
		}
		if(tblEndereco.getItems().size() > 0) {
			if(event.getCode() == KeyCode.DOWN) {
				tblEndereco.requestFocus();
				tblEndereco.getSelectionModel().select(tblEndereco.getItems().get(0));
				selecionarClientePUblic(tblEndereco.getSelectionModel().getSelectedItem());
				
			}
		}
    }

    @FXML
    private void onChangeDown(KeyEvent event) {
        if(tblEndereco.getItems().size() > 0) {
			if(event.getCode() == KeyCode.DOWN) {
				tblEndereco.requestFocus();
				// Down refreshes end and the label from the table selection; Enter takes the
				// selected row and applies it at once.
				end = tblEndereco.getSelectionModel().getSelectedItem();
				selecionarClientePUblic(tblEndereco.getSelectionModel().getSelectedItem());
			}
		}
		if (event.getCode() == KeyCode.ENTER) {
			end = tblEndereco.getSelectionModel().getSelectedItem();
                        utilizaEnderecoPublic();
		}
    }

    public void createUF() {
        // Appends every state from the service without clearing the list; initialize calls it
        // once.
        SessaoController.defaultDao.estadoService.list().stream().forEach((t) -> {
            estados.add(t);
        });
    }

    public void carregarCidades(Integer idEstado) {
        // setAll replaces the previous state's cities, so changing the state never mixes the
        // lists.
        cidades.setAll(SessaoController.defaultDao.enderecoDao.listarCidades(idEstado));
        cbCidade.setItems(cidades);
    }
    
    @FXML
    private void changeEstado(ActionEvent event) {
        carregarCidades(cbUF.getValue().getId_estado());
    }

    @FXML
    private void changeCidade(ActionEvent event) {
        // Choosing a new city clears the street and disables search until two characters are typed
        // again.
        iptRua.setText("");
        iptRua.requestFocus();
        btnBuscar.setDisable(true);
    }
}
