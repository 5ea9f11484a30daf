/*
 * Builds a printer-settings screen with one row per print destination, fills it from an INI file,
 * and writes the INI back on save. initialize runs init first, which opens the INI and adds rows:
 * the default printer, the dispatch printer when the main config's delivery flag is "1", and every
 * destination returned by the product query. It then lists the connected printers and applies the
 * saved values. Every control in a row gets an id made of a prefix plus the destination name, and
 * save, load and the toggle handler find one another's controls only through those ids. Each row's
 * test button sends either a graphic test or raw text to the chosen print service.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.MaskFieldUtil;
import com.obdanix.ECF.Util.OFile;
import com.obdanix.ECF.Util.PrinterUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.Util.Mensagem;
import com.obdanix.conexao.Sessao;

import java.awt.print.PrinterException;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import org.ini4j.Ini;

public class ImpressoraController implements Initializable {

    @FXML private AnchorPane pnl_conteudo;
    @FXML private Button btn_salvar;
    @FXML private Button btn_cancelar;
    @FXML private VBox vBox;

    /**
     * Created in init and then read by carregaParametros and rewritten by salvar, so it must exist
     * before either of those runs.
     */
    Ini ini;

    /**
     * One list is handed to every combo built in criaCbxImpressora, so printer names added after
     * the rows exist still show up in all of them.
     */
    ObservableList<String> impressorasConectadas = FXCollections.observableArrayList();
    @FXML
    private Button btn_cancelar1;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // The rows must exist and the printer names must be loaded before carregaParametros runs,
        // because it finds its controls by walking vBox.
        init();
        carregaImpressorasConectadas();
        carregaParametros();
    }

    @FXML
    private void salvar(ActionEvent event) {

        try {

            // Every section is dropped before the rewrite, so the stored file keeps only the keys
            // for rows now on screen; a destination that no longer appears loses its saved
            // settings.
            ini.clear();

            //Pega os elementos do painel central
            vBox.getChildren().stream()
                    .filter(v -> v.getId() != null)
                    .forEach(v -> {
                        // Labels carry "lbl" ids and are skipped; only the rows built in
                        // criaConjuntoImpressora carry "hBox" ids.
                        if (v.getId().startsWith("hBox")) {
                            //itera nos ítems do painel
                            HBox hBox = (HBox) v;

                            hBox.getChildren().filtered(h -> h.getId() != null).forEach(h -> {
                                //Itens de combo
                                if (h.getId().startsWith("cbx")) {
                                    JFXComboBox combo = (JFXComboBox) h;
                                    // An empty selection is saved as an empty string. For
                                    // destination "Cozinha", the combo "cbxCozinha" is written
                                    // under key "Cozinha" in section Termicas. Backslashes become
                                    // forward slashes, so "\\srv\p" is stored as "//srv/p", and
                                    // carregaParametros turns them back.
                                    String impressoraSelecionado = combo.getSelectionModel().getSelectedItem() == null ? "" : combo.getSelectionModel().getSelectedItem().toString();
                                    ini.put("Termicas", h.getId().replace("cbx", ""), impressoraSelecionado.replace("\\", "/"));
                                }
                                //Itens toggleButton
                                if (h.getId().startsWith("tgl")) {
                                    ToggleButton toggle = (ToggleButton) h;
                                    // A selected toggle (Gráfico) is stored as "0" and an
                                    // unselected one (Texto) as "1", under key "tipoImpressao"
                                    // plus the destination name.
                                    ini.put("TipoImpressao", "tipoImpressao" + h.getId().replace("tgl", ""), toggle.isSelected() ? "0" : "1");
                                }
                                //Itens textfield
                                if (h.getId().startsWith("txt")) {
                                    JFXTextField texto = (JFXTextField) h;
                                    // The field's text is stored as the line-break count; null
                                    // text is stored as "0".
                                    ini.put("Configuracoes", "quebraDeLinha" + h.getId().replace("txt", ""), texto.getText() == null ? "0" : texto.getText());
                                }
                            });
                        }
                    });
            ini.store();
            Mensagem.mensagemSucesso("Configurações das impressoras salvas com sucesso!");
            //Função para limpar o conteudo central da tela
            pnl_conteudo.getChildren().clear();

        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao salvar os parâmetros das impressoras!");
        }
    }

    @FXML
    private void cancelar(ActionEvent event) {
        //Função para limpar o conteudo central da tela
        pnl_conteudo.getChildren().clear();
    }

    private void carregaParametros() {

        try {
            //Pega os elementos do painel central
            vBox.getChildren().stream()
                    .filter(v -> v.getId() != null)
                    .forEach(v -> {
                        if (v.getId().startsWith("hBox")) {
                            //itera nos ítems do painel
                            HBox hBox = (HBox) v;

                            hBox.getChildren().filtered(h -> h.getId() != null).forEach(h -> {
                                //Itens de combo
                                if (h.getId().startsWith("cbx")) {
                                    JFXComboBox combo = (JFXComboBox) h;
                                    // Keys are built the same way as in salvar. A missing key
                                    // gives null, and the combo is then left without a selection.
                                    String impressora = ini.get("Termicas", h.getId().replace("cbx", ""));
                                    if (impressora != null) {
                                        combo.getSelectionModel().select(impressora.replace("/","\\"));
                                    }
                                }
                                //Itens toggleButton
                                if (h.getId().startsWith("tgl")) {
                                    // In each row the text field comes before the toggle, so it
                                    // has already been set when the toggle is handled. A "0"
                                    // (Gráfico) value then resets the field to "0" through
                                    // trataClickToggle.
                                    String nomeImpressora = ini.get("TipoImpressao", "tipoImpressao" + h.getId().replace("tgl", ""));
                                    if (nomeImpressora != null) {
                                        ToggleButton toggle = (ToggleButton) h;
                                        toggle.setSelected(nomeImpressora.equals("0"));
                                        // setSelected does not fire the toggle's onAction handler,
                                        // so the label, style and text-field state are refreshed
                                        // by hand here.
                                        trataClickToggle(toggle);
                                    }
                                }
                                //Itens textfield
                                if (h.getId().startsWith("txt")) {
                                    JFXTextField texto = (JFXTextField) h;
                                    String valor = ini.get("Configuracoes", "quebraDeLinha" + h.getId().replace("txt", ""));
                                    // A missing key shows "0" in the field.
                                    texto.setText(valor == null ? "0" : valor);
                                }
                            });
                        }
                    });
        } catch (NullPointerException e) {
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro não foi possivel localizar a impressora selecionada!");
        }
    }

    private void carregaImpressorasConectadas() {

        //Fazendo leitura de impressoras conectadas a máquina
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        //Monta a lista de impressoras conectadas
        for (PrintService printService : printServices) {
            // Every print service the platform reports is listed, in lookup order; this runs once,
            // during initialize.
            impressorasConectadas.add(printService.getName());
        }
    }

    private void init() {

        try {
            // If opening the file fails, the error is only logged and ini is not assigned.
            ini = new Ini(Util.verificaSeExiste(ControllerUtils.dirImpressoras));
        } catch (IOException e) {
            LogUtils.error(e);
        }

        criaConjuntoImpressora("Impressora Padrão");

        // A missing delivery key counts as "0"; only the exact value "1" adds the Expedição row.
        String impressoraDelivery = OFile.iniConfig.get("Mesa/Comanda", "delivery") != null ? OFile.iniConfig.get("Mesa/Comanda", "delivery") : "0";
        if (impressoraDelivery.equals("1")) {
            criaConjuntoImpressora("Expedição");
        }
        
        // Combines the main and secondary print destinations of products on sale from both schemas
        // and leaves out names starting with "NAO". Both union and group by 1 reduce the result to
        // one row per distinct name.
        String sql = "select * from (\n" +
"select p.impressao_destino imp from chef.produto p where p.vende = 1 and p.impressao_destino not like 'NAO%'\n" +
"union\n" +
"select p.impressao_destino imp from mydata.produto p where p.vende = 1 and p.impressao_destino not like 'NAO%'\n" +
"union\n" +
"select p.impressora_secundaria imp from chef.produto p where p.vende = 1 and p.impressora_secundaria not like 'NAO%'\n" +
"union\n" +
"select p.impressora_secundaria imp from mydata.produto p where p.vende = 1 and p.impressora_secundaria not like 'NAO%'\n" +
") as a\n" +
"group by 1;";
        
        System.out.println("SQL: "+sql);
        
        // Each name returned becomes one row, and that name is also the INI key suffix for its
        // settings.
        Sessao.defaultDAO.produtoService.CustomQueryListString(sql).forEach(f->{

            criaConjuntoImpressora(f);
        });

    }

    /**
     * Builds the label and the control row for destination f. All the ids come from f, so this
     * name decides the keys salvar and carregaParametros use.
     */
    private void criaConjuntoImpressora(String f) {
    
            HBox hBox = new HBox();
            hBox.setId("hBox" + f);
            hBox.setSpacing(5);

            Label label = criaLblImpressora(f);
            JFXComboBox combo = criaCbxImpressora(f);
            Button button = criaBtnTestar(f);
            JFXTextField txt = criaJFXTextField(f);
            MaskFieldUtil.mascaraNumeroInteiro(txt);
            MaskFieldUtil.maxField(txt, 2);
            ToggleButton toggle = criaBtnTipoImpressao(f);
            // The handler captures this row's own combo and toggle, so each Testar button tests
            // only its row.
            button.setOnAction(event -> testarImpressora(combo, toggle));

            hBox.getChildren().add(combo);
            hBox.getChildren().add(txt);
            hBox.getChildren().add(toggle);
            hBox.getChildren().add(button);

            vBox.getChildren().add(label);
            vBox.getChildren().add(hBox);
            // The call inside criaBtnTipoImpressao ran before this row was in vBox, so it could
            // not find the text field. Calling again now disables the field and sets it to "0" for
            // the default graphic mode.
            trataClickToggle(toggle);
    }

    private Label criaLblImpressora(String f) {

        Label rotulo = new Label(f);
        rotulo.setId("lbl" + f);
        rotulo.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: #9e9d9d");
        rotulo.setPrefHeight(32);
        return rotulo;
    }

    private Button criaBtnTestar(String f) {

        Button button = new Button("Testar");
        button.setId("btn" + f);
        button.setPrefSize(90, 32);
        button.setAlignment(Pos.CENTER);
        button.getStyleClass().clear();
        button.getStyleClass().add("btn-primary");

        return button;
    }

    private JFXComboBox criaCbxImpressora(String f) {

        // The combo shares the controller's printer list instead of copying it.
        JFXComboBox combo = new JFXComboBox(impressorasConectadas);
        combo.setId("cbx" + f);
        combo.setPrefSize(406, 32);

        return combo;
    }

    private ToggleButton criaBtnTipoImpressao(String f) {

        ToggleButton toggleButon = new ToggleButton();
        toggleButon.setId("tgl" + f);
        toggleButon.setPrefSize(90, 32);
        // New rows start selected, which is graphic mode.
        toggleButon.setSelected(true);
        trataClickToggle(toggleButon);

        toggleButon.setOnAction(event -> trataClickToggle(toggleButon));

        return toggleButon;
    }

    /**
     * Selected means graphic: the button shows "Gráfico" and this row's line-break field is
     * disabled and set to "0". Unselected means text: the field is enabled and keeps its value.
     * The field is found by comparing its id, ignoring case, with "txt" plus the toggle id minus
     * "tgl", across every row in vBox.
     */
    private void trataClickToggle(ToggleButton toggleButon) {

        if (toggleButon.isSelected()) {
            toggleButon.setText("Gráfico");
            toggleButon.getStyleClass().clear();
            toggleButon.getStyleClass().add("btn-warning");

            //DESABILITA O CAMPO TEXTO 
            vBox.getChildren().forEach(component -> {
                if (component.getId().startsWith("hBox")) {
                    HBox hBox = (HBox) component;
                    hBox.getChildren().forEach(c -> {
                        if (c.getId().equalsIgnoreCase("txt" + toggleButon.getId().replace("tgl", ""))) {
                            JFXTextField txt = (JFXTextField) c;
                            txt.setDisable(true);
                            txt.setText("0");
                        }
                    });
                }
            });
        } else {
            toggleButon.setText("Texto");
            toggleButon.getStyleClass().clear();
            toggleButon.getStyleClass().add("btn-default");

            //HABILITA O CAMPO TEXTO
            vBox.getChildren().forEach(component -> {
                if (component.getId().startsWith("hBox")) {
                    HBox hBox = (HBox) component;
                    hBox.getChildren().forEach(c -> {
                        if (c.getId().equalsIgnoreCase("txt" + toggleButon.getId().replace("tgl", ""))) {
                            JFXTextField txt = (JFXTextField) c;
                            txt.setDisable(false);
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs a test print on the printer chosen in the combo. Graphic mode is detected from the
     * button text, which trataClickToggle keeps in step with the selection.
     */
    private void testarImpressora(JFXComboBox combo, ToggleButton type) {
        if (combo.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemAlerta("Selecione a impressora!");
            return;
        }

        String nomeImpressora = combo.getSelectionModel().getSelectedItem().toString();

        try {

            if (type.getText().equals("Gráfico")) {
                PrinterUtils.testarImpressora(nomeImpressora);
            } else {
                // Text mode sends two separate raw jobs: a test message, then blank lines followed
                // by an escape character and "m".
                printDestination("Testando a impressora \n\n\n\n MODO TEXT \n\n", nomeImpressora);
                printDestination("\n\n\n\n\n" + (char) 27 + "m", nomeImpressora);
            }
        } catch (PrinterException e) {
            LogUtils.error(e);
            Mensagem.mensagemAlerta("Impressora " + nomeImpressora + "  não localizada!");
        } catch (IOException e) {
            LogUtils.error(e);
            Mensagem.mensagemAlerta("Arquivo COMPROVANTE_TESTE.pdf não localizado!");
        }
    }

    /**
     * Sends a string as one raw job to the print service whose name matches printer. When no
     * service matches, it shows an alert and returns without printing. Print errors are logged and
     * shown, not thrown to the caller.
     */
    public static void printDestination(String conteudo, String printer) {

        DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        PrintService defaultService = findPrintService(printer);
        if (defaultService == null) {
            Mensagem.mensagemAlerta("Impressora " + printer + "  não localizada!");
            return;
        }
        // getBytes() with no charset uses the platform default, so the bytes sent for accented
        // text depend on the machine.
        byte[] bytes = conteudo.getBytes();
        Doc doc = new SimpleDoc(bytes, flavor, null);
        DocPrintJob job = defaultService.createPrintJob();

        try {
            job.print(doc, null);
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao imprimir!");
        }

        job = null;
        flavor = null;
        pras = null;
        defaultService = null;
    }

    private static PrintService findPrintService(String printerName) {

        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService printService : printServices) {
            // Only the service name is trimmed before the case-insensitive comparison; the
            // requested name is not. The first match wins, and no match gives null.
            if (printService.getName().trim().equalsIgnoreCase(printerName)) {
                return printService;
            }
        }
        return null;
    }

    private JFXTextField criaJFXTextField(String f) {

        // The field starts at "0", which matches graphic mode.
        JFXTextField txt = new JFXTextField("0");
        txt.setId("txt" + f);
        txt.setPrefSize(40, 32);

        return txt;
    }
    /**
     * Opens the destination-printer window from FXML in a separate non-modal stage. A failure is
     * only printed to the error stream.
     */
    @FXML
    private void abrirImpressaoDestinada(ActionEvent event) {
        try {
            Stage stage = new Stage();
            new FXMLLoader();
            Parent root = FXMLLoader.load(ImpressoraController.class.getResource("/fxml/ImpressaoDestinadaFXML.fxml"));
            Scene scene = new Scene(root);
            stage.setTitle("Impressoras Delivery");
            stage.setResizable(false);
            stage.setScene(scene);
            stage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

}
