/*
 * Fills a table of print destinations from a file at a fixed path, whose content is parsed with
 * Gson as a JSON array of ImpressaoDestinada. The region column reads the regiao property, and the
 * prints column joins each entry's list of prints into one comma-separated text. When the file is
 * missing, the table is left empty.
 */
package com.obdanix.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obdanix.ECF.Pojo.ImpressaoDestinada;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;

public class ImpressaoDestinadaController implements Initializable {

    String fileXML = "C:\\Chef\\ImpressoraDestinadas.xml";
    String xmlLoad = "";
    /**
     * Stays null when the file does not exist; the null check in initialize then skips filling the
     * table.
     */
    List<ImpressaoDestinada> impressorasDestinadas;
    @FXML
    private VBox vBoxImpressoras;
    @FXML
    private TableColumn<ImpressaoDestinada, String> colRegiao;
    @FXML
    private TableColumn<ImpressaoDestinada, String> colImpressoes;
    @FXML
    private TableView<ImpressaoDestinada> tblImpressoras;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        if (new File(fileXML).exists()) {
            xmlLoad = readFileAsString(fileXML);
            Type listType = new TypeToken<ArrayList<ImpressaoDestinada>>() {
            }.getType();
            impressorasDestinadas = new Gson().fromJson(xmlLoad, listType);

        }
        colRegiao.setCellValueFactory(new PropertyValueFactory<>("regiao"));
        // A null list shows an empty cell; a list of "A" and "B" shows "A, B".
        colImpressoes.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getImpressoes() == null ? "" : String.join(", ", c.getValue().getImpressoes())));
        if (impressorasDestinadas != null) {
            tblImpressoras.getItems().setAll(impressorasDestinadas);
        }
    }

    /**
     * Reads the whole file with the platform default charset. On IOException it prints the stack
     * trace and returns an empty string.
     */
    public static String readFileAsString(String fileName) {
        String text = "";
        try {
            text = new String(Files.readAllBytes(Paths.get(fileName)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

}
