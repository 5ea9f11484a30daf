/*
 * Lets the user pick a closed cashier session by date and resend its closing e-mail. The date
 * picker drives carregarCaixas. It queries the closed sessions of type F for the logged company on
 * that calendar day, newest id first, and preselects the first. enviar sends only when a session
 * is selected and the company parameter for closing e-mails is on; that parameter is read at each
 * send.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Caixa;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.service.EmailService;

import java.net.URL;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

/**
 * Reenvia o e-mail de encerramento (EmailService) de um caixa já fechado, escolhido pela data.
 */
public class EmailEncerramentoController implements Initializable {

    @FXML
    private DatePicker dtCaixa;
    @FXML
    private ListView<Caixa> lstCaixas;
    @FXML
    private Button btnSair;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each cell shows id, formatted date, period and terminal; empty or reused cells get null
        // text so stale lines do not remain.
        lstCaixas.setCellFactory(l -> new ListCell<Caixa>() {
            @Override
            protected void updateItem(Caixa c, boolean vazio) {
                super.updateItem(c, vazio);
                setText(vazio || c == null ? null : "Caixa " + c.getId_caixa() + " - " + OUtils.formataData(c.getDt_caixa()) + " - " + c.getPeriodo() + " - Terminal " + c.getTerminal());
            }
        });
        dtCaixa.setValue(LocalDate.now());
        // Called directly with a null event so that today's sessions appear as soon as the window
        // opens.
        carregarCaixas(null);
    }

    @FXML
    private void carregarCaixas(ActionEvent event) {
        // A cleared picker empties the list instead of running the query with a null date.
        if (dtCaixa.getValue() == null) {
            lstCaixas.getItems().clear();
            return;
        }
        // date(dt_caixa) compares only the day, so a session opened at any hour of the chosen date
        // matches; setAll replaces the previous results.
        lstCaixas.getItems().setAll(SessaoController.getCon()
                .createQuery("select * from caixa where tipo = 'F' and situacao = 'Fechado' and id_empresa = :id_empresa and date(dt_caixa) = :dia order by id_caixa desc")
                .addParameter("id_empresa", SessaoController.empresaLogada.getId_empresa())
                .addParameter("dia", Date.valueOf(dtCaixa.getValue()))
                .executeAndFetch(Caixa.class));
        // Selects the newest session; on an empty list nothing is selected, and enviar then shows
        // its warning.
        lstCaixas.getSelectionModel().selectFirst();
    }

    @FXML
    private void enviar(ActionEvent event) {
        Caixa caixa = lstCaixas.getSelectionModel().getSelectedItem();
        if (caixa == null) {
            Mensagem.mensagemAlerta("Selecione um caixa encerrado!");
        } else if (!SessaoController.parametroEmpresaLogado.getEnvia_email_encerramento_caixa()) {
            Mensagem.mensagemAlerta("O envio de e-mail no encerramento do caixa não está ativo nos parâmetros da empresa!");
        } else {
            // The success message follows the call and uses only the session id, not any result
            // from the service.
            new EmailService().enviarEmailEncerramentoCaixa(caixa);
            Mensagem.mesagemInfo("E-mail do encerramento do caixa " + caixa.getId_caixa() + " enviado aos destinatários configurados!");
        }
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(btnSair.getScene().getWindow());
    }
}
