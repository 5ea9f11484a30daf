/*
 * Lists street-type constants and exposes their names as a JavaFX observable list of strings.
 */
package com.obdanix.pojo;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public enum TipoLogradouro {
    RUA, AVENIDA, ALAMEDA, TRAVESSA, BECO, VIELA, PRAÇA;

    /**
     * Returns a new list on each call, in declaration order, from RUA to PRAÇA.
     */
    public static ObservableList getTiposLogradouro() {
        ObservableList<String> tipos = FXCollections.observableArrayList();
        for (TipoLogradouro value : TipoLogradouro.values()) {
            tipos.add(value.toString());
        }
        return tipos;
    }
}
