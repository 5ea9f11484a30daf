/*
 * Colors each row of the issued-note table from its bound note's situation and environment.
 */
package com.obdanix.components;

import com.obdanix.ECF.model.Nota_saida;

import javafx.scene.control.TableRow;

/**
 * Linha da tabela de NFC-e emitidas: notas canceladas aparecem em vermelho e notas de homologação
 * (ambiente "2") em amarelo.
 */
public class TableRowNFCe extends TableRow<Nota_saida> {

    @Override
    protected void updateItem(Nota_saida nota, boolean empty) {
        super.updateItem(nota, empty);
        // Rows are reused while scrolling, so empty rows and plain notes get their style cleared;
        // otherwise a recycled row would keep the previous note's color.
        if (empty || nota == null) {
            setStyle("");
        } else if ("Nota Fiscal Cancelada".equals(nota.getSituacao())) {
            setStyle("-fx-background-color: #FFCDD2;");
        } else if ("2".equals(nota.getAmbiente())) {
            setStyle("-fx-background-color: #FFF9C4;");
        } else {
            setStyle("");
        }
    }
}
