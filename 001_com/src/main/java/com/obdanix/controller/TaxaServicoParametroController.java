/*
 * Reads the logged company's service-fee percentage into a text field, with a comma as the decimal
 * separator. On save it parses the text back and checks that it lies between 0 and 100. It then
 * writes the value to that company's parametro row and copies it into the cached
 * SessaoController.parametroEmpresaLogado, so the rest of the session sees it without rereading.
 */
package com.obdanix.controller;

import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

/**
 * Altera o percentual da taxa de serviço nos parâmetros da empresa logada (parametro.taxa_servico).
 */
public class TaxaServicoParametroController implements Initializable {

    @FXML
    private TextField txtTaxa;
    @FXML
    private Button btnSair;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        BigDecimal taxa = SessaoController.parametroEmpresaLogado.getTaxa_servico();
        // A null fee shows as "0". toPlainString avoids exponent notation, so 12.5 shows as
        // "12,5".
        txtTaxa.setText(taxa == null ? "0" : taxa.toPlainString().replace(".", ","));
    }

    @FXML
    private void salvar(ActionEvent event) {
        BigDecimal taxa;
        try {
            // The comma is turned back into a dot: "12,5" parses as 12.5. Blank text, or "1.234,5"
            // (which becomes "1.234.5"), throws and falls into the alert.
            taxa = new BigDecimal(txtTaxa.getText().trim().replace(",", "."));
        } catch (NumberFormatException e) {
            Mensagem.mensagemAlerta("Informe um percentual válido!");
            return;
        }
        // Both bounds are inclusive: 0 and 100 pass, while -0,01 or 100,01 is refused before any
        // write.
        if (taxa.signum() < 0 || taxa.compareTo(new BigDecimal(100)) > 0) {
            Mensagem.mensagemAlerta("O percentual deve estar entre 0 e 100!");
            return;
        }
        SessaoController.getCon().createQuery("update parametro set taxa_servico = :taxa where id_empresa = :id_empresa")
                .addParameter("taxa", taxa)
                .addParameter("id_empresa", SessaoController.empresaLogada.getId_empresa())
                .executeUpdate();
        SessaoController.parametroEmpresaLogado.setTaxa_servico(taxa);
        Mensagem.mesagemInfo("Taxa de serviço alterada para " + taxa.toPlainString().replace(".", ",") + "%!");
        sair(event);
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(btnSair.getScene().getWindow());
    }
}
