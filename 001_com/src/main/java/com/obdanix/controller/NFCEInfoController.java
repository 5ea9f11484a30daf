/*
 * Fills a two-column grid with label and value pairs describing the note held in the static ns.
 * adicionar places each pair on the next row using the linha counter, so rows appear in call
 * order. Contingency rows are added only when a contingency date exists, and cancellation rows
 * only when a cancellation date exists.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Nota_saida;
import com.obdanix.factory.LabelFactory;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.GridPane;

/**
 * Detalhes da NFC-e selecionada na lista de notas emitidas, que NFCeEmitidasController informa em
 * ns antes de abrir a janela.
 */
public class NFCEInfoController implements Initializable {

    /**
     * This is read once in initialize, so changing it later does not redraw an open window.
     */
    public static Nota_saida ns;

    @FXML
    private GridPane gridInfo;

    /**
     * Holds the next free grid row. It starts at 0 for each controller instance and increments
     * after every pair.
     */
    private int linha;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregarNota();
    }

    private void carregarNota() {
        // Without a note, a single explanatory row is shown instead of empty fields.
        if (ns == null) {
            adicionar("Nenhuma nota selecionada.", "");
            return;
        }
        adicionar("Número: ", ns.getNumero());
        adicionar("Série: ", ns.getSerie());
        adicionar("Chave de acesso: ", ns.getChave_acesso());
        adicionar("Emissão: ", OUtils.formataDataTime(ns.getDt_emissao()));
        adicionar("Situação: ", ns.getSituacao());
        adicionar("Tipo de emissão: ", ns.getTipo_emissao());
        adicionar("Ambiente: ", ns.getAmbiente());
        adicionar("Valor total: ", OUtils.formataParaMoeda(ns.getValor_total_nota()));
        adicionar("Pedido: ", ns.getNum_pedido());
        adicionar("Protocolo: ", ns.getProtocolo_autorizacao());
        adicionar("Autorização: ", OUtils.formataDataTime(ns.getData_autorizacao()));
        if (ns.getData_contigencia() != null) {
            adicionar("Contingência: ", OUtils.formataDataTime(ns.getData_contigencia()));
            adicionar("Motivo: ", ns.getMotivo_contigencia());
        }
        if (ns.getDt_cancelamento() != null) {
            adicionar("Cancelamento: ", OUtils.formataDataTime(ns.getDt_cancelamento()));
            adicionar("Protocolo canc.: ", ns.getProtocolo_cancelamento());
            adicionar("Motivo: ", ns.getMotivo_cancelamento());
        }
    }

    private void adicionar(String rotulo, String valor) {
        gridInfo.add(LabelFactory.getBlackLabel(rotulo, 15), 0, linha);
        // Null values become empty labels, so missing fields still occupy their row.
        gridInfo.add(LabelFactory.getBlackLabel(valor == null ? "" : valor, 15), 1, linha);
        linha++;
    }

    @FXML
    private void fechar(ActionEvent event) {
        Modulo.fecharJanela(gridInfo.getScene());
    }
}
