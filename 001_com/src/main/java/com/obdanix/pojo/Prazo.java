/*
 * Offers due-date choices as Lombok objects whose toString returns descricao, so a JavaFX list or
 * combo box shows the label text. getPrazos builds the fixed set.
 */
package com.obdanix.pojo;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Prazo de vencimento da notinha, em dias a partir de hoje.
 */
@Data
@NoArgsConstructor
public class Prazo {

    private String descricao;
    private Integer dia;

    public Prazo(String descricao, Integer dia) {
        this.descricao = descricao;
        this.dia = dia;
    }

    /**
     * Prazos oferecidos, do menor para o maior.
     */
    public ObservableList<Prazo> getPrazos() {
        // Builds a new list on every call and uses no instance state, so changes to one returned
        // list never reach later calls.
        return FXCollections.observableArrayList(
                new Prazo("7 dias", 7),
                new Prazo("15 dias", 15),
                new Prazo("30 dias", 30),
                new Prazo("45 dias", 45),
                new Prazo("60 dias", 60),
                new Prazo("90 dias", 90));
    }

    @Override
    public String toString() {
        return descricao;
    }
}
