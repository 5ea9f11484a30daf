/*
 * Manages tables: lists them, creates and deletes them, switches them on and off, and books or
 * cancels reservations for a customer. Every change goes through mesaDao or mesaService and then
 * reloads the whole list with carregarMesas, so the grid follows the stored state. The customer
 * combo uses a name converter with autocomplete. The reserve button stays disabled until a table,
 * a customer and a date are chosen. novoCliente registers this controller in
 * CadastroClienteController before opening the customer form.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.paf.util.FxUtilTest;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

/**
 * Gerenciamento das mesas/comandas: cadastro e exclusão de mesas, ativação e reservas para um
 * cliente (data, hora e tolerância).
 */
public class GerenciamentoMesasController implements Initializable {

    @FXML
    private AnchorPane conteudo;
    @FXML
    private TableView<Mesa> tblMesas;
    @FXML
    private TableColumn<Mesa, String> colNumero;
    @FXML
    private TableColumn<Mesa, String> colSituacao;
    @FXML
    private TableColumn<Mesa, String> colAtiva;
    @FXML
    private TableColumn<Mesa, String> colReserva;
    @FXML
    private TextField iptNumero;
    @FXML
    private ComboBox<Cliente> cbCliente;
    @FXML
    private DatePicker dtReserva;
    @FXML
    private TextField iptHora;
    @FXML
    private TextField iptTolerancia;
    @FXML
    private Button btnReservar;
    @FXML
    private Region region;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        colNumero.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNumero_mesa()));
        colSituacao.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSituacao()));
        // A null inativo is shown as active.
        colAtiva.setCellValueFactory(c -> new SimpleStringProperty(Boolean.TRUE.equals(c.getValue().getInativo()) ? "Não" : "Sim"));
        // textoReserva looks up the customer once per reserved row each time the cell value is
        // built.
        colReserva.setCellValueFactory(c -> new SimpleStringProperty(textoReserva(c.getValue())));
        cbCliente.setConverter(new StringConverter<Cliente>() {
            @Override
            public String toString(Cliente c) {
                return c == null ? "" : c.getNome();
            }

            @Override
            public Cliente fromString(String string) {
                // Returns the first customer with exactly that name, so with duplicate names the
                // first in the list wins; unknown text gives null.
                return cbCliente.getItems().stream().filter(c -> c.getNome().equals(string)).findFirst().orElse(null);
            }
        });
        // Matching ignores case and accepts any part of the name; for example, typing sil finds
        // Silva.
        FxUtilTest.autoCompleteComboBoxPlus(cbCliente, (texto, c) -> c.getNome().toLowerCase().contains(texto.toLowerCase()));
        // Prefills a tolerance of 15; reservar stores 0 whenever the field is not all digits.
        iptTolerancia.setText("15");
        // reservar uses the selected table and the date without checking them, relying on this
        // binding to keep the button off until both are set.
        btnReservar.disableProperty().bind(Bindings.isNull(tblMesas.getSelectionModel().selectedItemProperty())
                .or(Bindings.isNull(cbCliente.valueProperty())).or(Bindings.isNull(dtReserva.valueProperty())));
        loadClientes();
        carregarMesas();
    }

    private String textoReserva(Mesa m) {
        // Anything other than exactly true, including null, means no reservation and yields an
        // empty cell.
        if (!Boolean.TRUE.equals(m.getReserva())) {
            return "";
        }
        Cliente c = SessaoController.defaultDao.clienteService.getByID(m.getId_cliente_reserva(), new Cliente());
        // Shows the date, the time as HH:mm and the customer name, with an empty name when the
        // lookup returns null.
        return OUtils.formataData(m.getData_reserva()) + " " + OUtils.formataData(m.getHora_reserva(), "HH:mm") + " - " + (c == null ? "" : c.getNome());
    }

    public void loadClientes() {
        cbCliente.setItems(FXCollections.observableArrayList(SessaoController.defaultDao.clienteDao.listarClientes()));
    }

    private void carregarMesas() {
        tblMesas.setItems(FXCollections.observableArrayList(SessaoController.defaultDao.mesaDao.listarTodasMesas()));
    }

    private Mesa selecionada() {
        return tblMesas.getSelectionModel().getSelectedItem();
    }

    @FXML
    private void novaMesa(ActionEvent event) {
        String numero = iptNumero.getText().trim();
        // The text is trimmed, then only digits are accepted, so signs, letters or inner spaces
        // are refused.
        if (!numero.matches("\\d+")) {
            MetreMessage.dialogAlert("Informe o número da mesa!", region, iptNumero.getScene().getWindow());
            return;
        }
        // Parsing drops leading zeros, so 007 is checked and stored as 7 and cannot duplicate
        // table 7.
        numero = Long.parseLong(numero) + "";
        if (SessaoController.defaultDao.mesaDao.mesaPorNumero(numero) != null) {
            MetreMessage.dialogAlert("A mesa " + numero + " já existe!", region, iptNumero.getScene().getWindow());
            return;
        }
        SessaoController.defaultDao.mesaDao.criarMesa(null, numero);
        iptNumero.setText("");
        carregarMesas();
    }

    @FXML
    private void excluirMesa(ActionEvent event) {
        Mesa m = selecionada();
        if (m == null) {
            return;
        }
        // mesa que já teve pedido fica no histórico: só pode ser desativada
        if (SessaoController.defaultDao.mesaDao.podeExcluirMesa(m.getId_mesa()) > 0) {
            // podeExcluirMesa returns a count, and any value above zero blocks the deletion with
            // this alert.
            MetreMessage.dialogAlert("A mesa " + m.getNumero_mesa() + " já possui pedidos e não pode ser excluída. Desative-a!", region, iptNumero.getScene().getWindow());
            return;
        }
        if (MetreMessage.dialogConfirm("Atenção", "Excluir a mesa " + m.getNumero_mesa() + "?", region, iptNumero.getScene().getWindow())) {
            SessaoController.defaultDao.mesaDao.excluirMesa(m.getId_mesa());
            carregarMesas();
        }
    }

    @FXML
    private void ativarDesativar(ActionEvent event) {
        Mesa m = selecionada();
        if (m == null) {
            return;
        }
        // An active table can be switched off only when it is Livre; an inactive one can always be
        // switched back on.
        if (!Boolean.TRUE.equals(m.getInativo()) && !"Livre".equals(m.getSituacao())) {
            MetreMessage.dialogAlert("Só mesas livres podem ser desativadas!", region, iptNumero.getScene().getWindow());
            return;
        }
        // A null inativo is treated as false, so the first toggle sets it to true.
        m.setInativo(!Boolean.TRUE.equals(m.getInativo()));
        SessaoController.defaultDao.mesaService.merge(m);
        carregarMesas();
    }

    @FXML
    private void reservar(ActionEvent event) {
        Mesa m = selecionada();
        Cliente c = FxUtilTest.getComboBoxValue(cbCliente);
        Date hora;
        try {
            // Only hours and minutes are parsed, so the stored hour carries the epoch date; the
            // format is lenient by default, so out-of-range values such as 25:30 roll over instead
            // of failing.
            hora = new SimpleDateFormat("HH:mm").parse(iptHora.getText().trim());
        } catch (ParseException e) {
            MetreMessage.dialogAlert("Informe a hora da reserva (hh:mm)!", region, iptNumero.getScene().getWindow());
            return;
        }
        // Checked after the hour, so a bad hour is reported first, while a missing customer ends
        // the action without a message.
        if (c == null) {
            return;
        }
        m.setReserva(true);
        m.setId_cliente_reserva(c.getId_cliente());
        // The day is stored as midnight in the system time zone, kept apart from the hour.
        m.setData_reserva(Date.from(dtReserva.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant()));
        m.setHora_reserva(hora);
        m.setTempo_tolerancia(iptTolerancia.getText().trim().matches("\\d+") ? Integer.valueOf(iptTolerancia.getText().trim()) : 0);
        // The customer's name is written to the table; cancelarReserva clears it again only for
        // tables that are Livre.
        m.setNome(c.getNome());
        SessaoController.defaultDao.mesaService.merge(m);
        carregarMesas();
    }

    @FXML
    private void cancelarReserva(ActionEvent event) {
        Mesa m = selecionada();
        if (m == null || !Boolean.TRUE.equals(m.getReserva())) {
            return;
        }
        m.setReserva(false);
        m.setId_cliente_reserva(null);
        m.setData_reserva(null);
        m.setHora_reserva(null);
        m.setTempo_tolerancia(null);
        // A table that is not Livre keeps its nome when the reservation is cancelled.
        if ("Livre".equals(m.getSituacao())) {
            m.setNome(null);
        }
        SessaoController.defaultDao.mesaService.merge(m);
        carregarMesas();
    }

    @FXML
    private void novoCliente(ActionEvent event) {
        CadastroClienteController.mesasController = this;
        // Opens the customer form as a decorated window owned by this screen's window.
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/CadastroClienteFXML.fxml"), iptNumero.getScene().getWindow());
    }

    @FXML
    private void voltar(ActionEvent event) {
        Modulo.toMesa2();
    }
}
