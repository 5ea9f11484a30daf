/*
 * Records an order payment as an employee voucher. ColaboradorView is given this controller and
 * initialized, and confirmation acts on colaboradorSelecionado, building an Adiantamento for the
 * whole static valor. With adiantamentoController set, the Adiantamento is serialized to JSON
 * inside a Pedido_recebimento and handed to that screen. Otherwise it goes to
 * FechamentoContaController.Receber on a daemon thread, which finalizes the order when the amount
 * covers what remains. The static valor, forma, pedido, mesa and the matching controller must be
 * set before the FXML loads.
 */
package com.obdanix.controller.recebimento;

import com.jfoenix.controls.JFXToggleButton;
import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Administradora;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Cheque;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Colaborador;
import com.obdanix.ECF.model.Contas_receber;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.controller.AdiantamentoController;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.view.ColaboradorView;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**
 * Recebimento em vale de colaborador: o consumo fica como adiantamento do colaborador
 * escolhido, cobrado dele ou da empresa (tipoCobranca), lançado no fechamento do caixa.
 */
public class ColaboradorController implements Initializable {

    /**
     * These are handed over by the opening screen and are static, so they keep their values after
     * the window closes.
     */
    public static BigDecimal valor;
    public static Forma_quitacao forma;
    public static Pedido pedido;
    public static Mesa mesa;
    public static FechamentoContaController fechamentoContaController;
    public static AdiantamentoController adiantamentoController;

    /**
     * This stays null until an employee is chosen, and confirmar does nothing while it is null.
     */
    public Colaborador colaboradorSelecionado;
    public ObservableList<Colaborador> colaboradores = FXCollections.observableArrayList();
    public ObservableList<Colaborador> colaboradoresFiltrados = FXCollections.observableArrayList();

    @FXML
    public TextField iptFiltro;
    @FXML
    public TableView<Colaborador> tblColaboradores;
    @FXML
    public TableColumn<Colaborador, Integer> colCodigo;
    @FXML
    public TableColumn<Colaborador, String> colNome;
    @FXML
    public TableColumn<Colaborador, String> colTelefone;
    @FXML
    public TableColumn<Colaborador, String> colCPF;
    @FXML
    public TextField iptValor;
    @FXML
    public Label lblSelecionado;
    @FXML
    public JFXToggleButton tipoCobranca;
    @FXML
    public Button btnConfirmar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        iptValor.setEditable(false);
        btnConfirmar.setDisable(true);
        new ColaboradorView(this).init();
        Platform.runLater(iptFiltro::requestFocus);
    }

    private Adiantamento montarAdiantamento() {
        Adiantamento adiantamento = new Adiantamento();
        adiantamento.setData(new Date());
        adiantamento.setValor(valor);
        // The voucher is created with type P and origin C, not yet settled, for the whole static
        // valor.
        adiantamento.setTipo("P");
        adiantamento.setOrigem("C");
        adiantamento.setBaixado(false);
        // "E": a empresa arca com o consumo (vira despesa); "Colaborador": descontado dele (FechamentoContaController.lancarCaixa)
        adiantamento.setPor_conta(tipoCobranca.isSelected() ? "E" : "Colaborador");
        adiantamento.setId_colaborador(colaboradorSelecionado.getId_colaborador());
        adiantamento.setId_pedido(pedido.getId_pedido());
        adiantamento.setId_empresa(SessaoController.empresaLogada.getId_empresa());
        adiantamento.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        // The observation names the employee, the order and who pays. It is reused as the
        // receipt's history and description.
        adiantamento.setObservacao("Vale do colaborador " + colaboradorSelecionado.getNome() + " referente ao pedido " + pedido.getId_pedido()
                + (tipoCobranca.isSelected() ? " (cobrado da empresa)" : " (cobrado do colaborador)"));
        return adiantamento;
    }

    @FXML
    private void confirmar(ActionEvent event) {
        if (colaboradorSelecionado == null) {
            return;
        }
        Adiantamento adiantamento = montarAdiantamento();
        Modulo.fecharJanela(iptValor.getScene());

        if (adiantamentoController != null) {
            // For the advance screen, the whole Adiantamento travels as JSON in the receipt,
            // together with the employee name, the observation and the form id. The order's
            // customer is then added.
            Pedido_recebimento pr = new Pedido_recebimento(pedido.getId_pedido(), new Date(), valor, colaboradorSelecionado.getNome(),
                    adiantamento.getObservacao(), forma.getId_forma_quitacao(), OUtils.gson.toJson(adiantamento), SessaoController.empresaLogada);
            pr.setId_cliente(pedido.getId_cliente());
            adiantamentoController.adicionar(pr);
            // The reference is cleared after use, so a later opening without a new reference goes
            // to the closing path.
            adiantamentoController = null;
            return;
        }

        // With a total of 80 and 50 already received, a voucher of 30 is Completo and finalizes
        // the order; 20 is Parcial.
        String tipo = valor.compareTo(pedido.getTotal_pedido().subtract(pedido.getValor_recebido())) >= 0 ? "Completo" : "Parcial";
        FechamentoContaController fc = fechamentoContaController;
        // This runs off the JavaFX thread, and the customer lookup happens inside it. The finally
        // block always hides the overlay.
        FechamentoContaController.threadLoading = new Thread(() -> {
            Platform.runLater(() -> {
                fc.lblThread.setText("Recebendo Valores");
                fc.anchorThread.setVisible(true);
            });
            try {
                // Payment kinds that do not apply are passed as fresh empty objects, and the other
                // amount argument is zero.
                fc.Receber(mesa, pedido, forma, valor, BigDecimal.ZERO, adiantamento.getObservacao(), colaboradorSelecionado.getNome(),
                        SessaoController.defaultDao.clienteService.getByID(pedido.getId_cliente(), new Cliente()), new Bandeira(),
                        new Administradora(), new Cheque(), new Administradora_tipo(), new Contas_receber(), adiantamento, tipo, null);
                if ("Completo".equals(tipo)) {
                    fc.finalizarPedido();
                }
            } finally {
                Platform.runLater(() -> {
                    fc.anchorThread.setVisible(false);
                    fc.region.setVisible(false);
                });
            }
        });
        FechamentoContaController.threadLoading.setDaemon(true);
        FechamentoContaController.threadLoading.start();
    }

    @FXML
    private void cancelar(ActionEvent event) {
        // Clears the closing screen's in-progress flag. On the advance path it also clears that
        // screen's inputs and drops the reference, so the next opening is not routed there.
        FechamentoContaController.recebimentoEmAndamento = false;
        if (adiantamentoController != null) {
            adiantamentoController.limpar();
            adiantamentoController = null;
        }
        Modulo.fecharJanela(iptValor.getScene());
    }
}
