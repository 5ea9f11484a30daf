/*
 * Generates CAT-52 files for one fiscal printer serial number and one month in a background
 * thread, reporting progress through a label bound to the task message. The run copies an optional
 * .mfd file to a fixed work path, rewrites the ProtocoloUnico line of the Bematech INI file for
 * the printer model, and downloads the MFD from the printer when no file was given. It then
 * generates files day by day, moves every BEJ-prefixed output file into a folder named by serial
 * and month, and deletes the work file. The static gerou flag carries the outcome to a final
 * message shown on the FX thread. On load the month, year and serial combos are filled, and a
 * printer connected in the session fixes the serial and removes the file picker.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.obdanix.ECF.Impressoras.ECF_Bematech;
import com.obdanix.ECF.Impressoras.ECF_Daruma;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.ECFUtils;
import com.obdanix.ECF.Util.FileChooserUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.WindowsMessage;
import com.obdanix.view.GerarSintegraView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FileUtils;

public class GerarCat52Controller implements Initializable {

    @FXML
    public Button btnGerar;
    @FXML
    public ProgressIndicator progress;
    @FXML
    public Label lb_acao;
    @FXML
    public VBox vBox;
    @FXML
    public VBox vBoxArquivoMFD;
    @FXML
    private JFXButton btnSair;
    @FXML
    private JFXTextField iptDiretorioMFD;
    /**
     * Reset to false at the start of each run and set true only when the Bematech generation ends
     * with "OK"; the final message reads it, and being static it stays visible after the run.
     */
    public static boolean gerou = false;
    @FXML
    private ComboBox<String> cbNumSerie;
    @FXML
    private ComboBox<String> cbMes;
    @FXML
    private ComboBox<String> cbAno;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initializeComponents();
        carregaECFs();
    }

    @FXML
    public void gerar(ActionEvent event) {
        gerar();
    }

    @FXML
    public void sair(ActionEvent event) {
        Modulo.fecharJanela(btnGerar.getScene());
    }

    @FXML
    private void buscarArquivo(ActionEvent event) {
        List<String> extensoes = new ArrayList();
        extensoes.add("*.mfd");
        String diretorio = FileChooserUtils.getFile(extensoes);
        // Backslashes are turned into forward slashes before the chosen path is shown in the
        // field.
        iptDiretorioMFD.setText(diretorio.replace("\\", "/"));
    }

    private void gerar() {
        System.out.println("vou gerar");
        gerou = false;
        // The month combo holds zero-padded values, so month "03" gives "03-" followed by the
        // selected year; this string names the destination folder and the success message.
        String mesAno = cbMes.getValue() + "-" + cbAno.getValue();
        String diretorioOrigem = iptDiretorioMFD.getText().trim();

        // A file path is only required when no printer is connected in the session; with one
        // connected the file panel is removed and the MFD can come from the printer instead.
        if (SessaoController.ecf == null) {
            System.out.println("Demonstração");
            if (diretorioOrigem == null || diretorioOrigem.isEmpty()) {
                Mensagem.mensagemAlerta("O caminho do arquivo .MFD obrigatorio!");
                return;
            }
        }

        // The work runs inside a Task on its own thread so the window stays responsive;
        // updateMessage feeds the label through the binding made below.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {

                try {
                    lb_acao.setVisible(true);
                    progress.setVisible(true);
                    updateMessage("Validando Diretorio Destino...");

                    if (diretorioOrigem != null && !diretorioOrigem.isEmpty()) {
                        File arquivoOrigem = new File(diretorioOrigem);
                        // The chosen file is copied over the fixed path C:\Chef\Bin\download.mfd,
                        // the same path that gerarCat52 reads and that is deleted at the end of
                        // the run.
                        FileUtils.copyFile(arquivoOrigem, new File("C:\\Chef\\Bin\\download.mfd"), Boolean.TRUE);
                    }
                    updateMessage("Carregando Impressora selecionada...");
                    // identificacao_ecf must be loaded first, because trataArquivoBemafi reads its
                    // model and verificaECFByECFSelecionada reads its brand.
                    SessaoController.identificacao_ecf = FiscalUtil.verificaNumSerieECFnoBanco(cbNumSerie.getValue());
                    trataArquivoBemafi(new File(ControllerUtils.getDirFileINIBematech()));

                    // Any day of the selected month serves as an anchor, since only the first and
                    // last days of that month are derived from it.
                    LocalDate dataExemplo = LocalDate.of(Integer.parseInt(cbAno.getValue()), Integer.parseInt(cbMes.getValue()), 10);
                    ECFUtils ecfSelecionada = verificaECFByECFSelecionada();
                    LocalDate primeiroDia = Util.primeiroDiaDoMes(Util.asDate(dataExemplo));
                    LocalDate ultimoDia = Util.ultimoDiaDoMes(Util.asDate(dataExemplo));
                    String retornos[] = null;

                    // Generation runs only for a Bematech printer; for Daruma or a null result
                    // gerou stays false and the error message is shown.
                    if (ecfSelecionada != null && ECFUtils.impressora instanceof ECF_Bematech) {
                        // Without a chosen file the month's MFD is downloaded from the printer
                        // into download.mfd, with both bounds formatted as ddMMyyyy.
                        if (diretorioOrigem == null || diretorioOrigem.trim().isEmpty()) {
                            updateMessage("Fazendo download do MFD...");
                            String dtIni = Util.formataLocalDate(primeiroDia, "ddMMyyyy");
                            String dtFim = Util.formataLocalDate(ultimoDia, "ddMMyyyy");
                            ecfSelecionada.downladMFD("download.mfd", "1", dtIni, dtFim);
                        }
                        // gerarCat52 is called once per day and the loop stops at the first return
                        // other than "OK"; for example, if day 5 of a 31-day month fails, days 6
                        // to 31 are skipped and gerou stays false.
                        for (LocalDate data : Util.findDateBetweenInteval(primeiroDia, ultimoDia)) {
                            updateMessage("Gerando arquivos CAT-52 do dia " + Util.formataLocalDate(data) + "...");
                            retornos = ecfSelecionada.gerarCat52("C:\\Chef\\Bin\\download.mfd", Util.formataLocalDate(data));
                            if (!retornos[0].equals("OK")) {
                                break;
                            }
                        }
                        if (retornos[0].equals("OK")) {
                            gerou = true;
                        }
                    }

                    // The folder is named from the serial and mesAno, for example serial S and
                    // month 03 give C:\Chef\Bin\CAT52\S_03-<year>\, and is created with any
                    // missing parents.
                    String dirDestino = "C:\\Chef\\Bin\\CAT52\\" + cbNumSerie.getValue() + "_" + mesAno + "\\";
                    File dirDest = new File(dirDestino);

                    if (!dirDest.exists()) {
                        dirDest.mkdirs();
                    }

                    // Output files starting with BEJ are copied to the destination and then
                    // deleted, so a later run for another month does not pick them up again.
                    File dirAutenticados = new File("C:\\Chef\\Bin\\");
                    if (dirAutenticados.exists()) {
                        for (File file : dirAutenticados.listFiles()) {
                            if (file.getName().startsWith("BEJ")) {
                                FileUtils.copyFile(file, new File(dirDestino + file.getName()), true);
                                FileUtils.forceDelete(file);
                            }
                        }
                    }

                    // If the work file is absent, forceDelete throws, the catch below prints the
                    // trace, and the result message is still shown.
                    FileUtils.forceDelete(new File("C:\\Chef\\Bin\\download.mfd"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The catch above swallows errors, so this message runs on the FX thread after
                // every run and the task normally ends as succeeded.
                Platform.runLater(() -> {
                    if (gerou) {
                        new WindowsMessage().info("Sucesso", "Arquivos CAT-52 do mes " + mesAno + " gerados com sucesso!");
                    } else {
                        new WindowsMessage().error("Erro", "Erro ao gerar os arquivos CAT-52!");
                    }
                });
                return null;
            }
        };
        lb_acao.textProperty().bind(task.messageProperty());
        // The label is unbound before setText, because JavaFX refuses to set a bound property
        // directly.
        task.setOnSucceeded(event -> {
            lb_acao.textProperty().unbind();
            lb_acao.setText("");
            lb_acao.setVisible(false);
            progress.setVisible(false);
        });

        task.setOnFailed(event -> {
            lb_acao.setVisible(false);
            progress.setVisible(false);
        });

        task.setOnCancelled(event -> {
            lb_acao.setVisible(false);
            progress.setVisible(false);
        });
        // The thread is kept in a static field of GerarSintegraView, and as a daemon it does not
        // keep the JVM alive when the application exits.
        GerarSintegraView.th = new Thread(task);
        GerarSintegraView.th.setName("Thread cat52");
        GerarSintegraView.th.setDaemon(true);
        GerarSintegraView.th.start();
    }

    /**
     * Returns null for any brand other than Bematech or Daruma, and for Bematech on a JVM that is
     * not 32-bit, after scheduling an error dialog on the FX thread.
     */
    private ECFUtils verificaECFByECFSelecionada() {
        ECFUtils ecfSelecionada = null;
        System.out.println(SessaoController.identificacao_ecf.getMarca());
        if (SessaoController.identificacao_ecf.getMarca().equalsIgnoreCase("BEMATECH")) {
            // As DLLs da Bematech só carregam numa JVM de 32 bits.
            if (!"32".equals(System.getProperty("sun.arch.data.model"))) {
                Platform.runLater(() -> Mensagem.mensagemErro("A versão do Java instalado é 64 bits, \n"
                        + "para funcionamento correto das DLLs da Bematech \n"
                        + "substitua o Java para versão 32 Bits!"));
                return null;
            }
            ecfSelecionada = new ECFUtils(new ECF_Bematech());
        } else if (SessaoController.identificacao_ecf.getMarca().equalsIgnoreCase("DARUMA")) {
            ecfSelecionada = new ECFUtils(new ECF_Daruma());
        }
        return ecfSelecionada;
    }

    /**
     * Any line starting with PROTOCOLOUNICO, ignoring case, is replaced by "ProtocoloUnico = 1"
     * for models starting with MP4200 and by "ProtocoloUnico = 0" otherwise; all other lines are
     * kept, and errors are logged and give false.
     */
    private boolean trataArquivoBemafi(File file) {
        try {
            List<String> linhas = lerArquivo(file);
            for (int i = 0; i < linhas.size(); i++) {
                if (linhas.get(i).toUpperCase().startsWith("PROTOCOLOUNICO")) {
                    String protocolo = SessaoController.identificacao_ecf.getModelo().startsWith("MP4200") ? "1" : "0";
                    linhas.set(i, "ProtocoloUnico = " + protocolo);
                }
            }

            escreverArquivo(linhas, file);

            return true;
        } catch (Exception e) {
            LogUtils.error(e);
            return false;
        }
    }

    /**
     * Returns every line of the file in order, without line terminators, for trataArquivoBemafi to
     * edit in place.
     */
    private List<String> lerArquivo(File bemafi) throws FileNotFoundException, FileNotFoundException, IOException {
        List<String> linhas;
        try (FileReader fr = new FileReader(bemafi)) {
            BufferedReader br = new BufferedReader(fr);
            linhas = new ArrayList();
            br.lines().forEach((t) -> {
                linhas.add(t);
            });

            br.close();
        }
        return linhas;
    }

    private void escreverArquivo(List<String> linhas, File file) throws IOException {
        try (FileWriter fw = new FileWriter(file)) {
            for (String linha : linhas) {
                // Every line is rewritten with a CRLF ending, whatever endings the file had
                // before.
                fw.write(linha + "\r\n");
                fw.flush();
            }
        }
    }

    private void carregaECFs() {
        String sql = "select i.serie_ecf from identificacao_ecf i order by 1;";
        cbNumSerie.getItems().addAll(SessaoController.defaultDao.identificacaoECFService.CustomQueryListString(sql));

        // With a printer connected in the session, its serial is selected and locked and the MFD
        // file panel is removed; otherwise the first serial is preselected when the list isn't
        // empty.
        if (SessaoController.ecf != null) {
            cbNumSerie.getSelectionModel().select(SessaoController.ecf.getNumeroSerie());
            cbNumSerie.setDisable(true);
            vBox.getChildren().remove(vBoxArquivoMFD);
        } else if (!cbNumSerie.getItems().isEmpty()) {
            cbNumSerie.getSelectionModel().select(0);
        }

    }

    public ObservableList<String> months() {
        ObservableList<String> meses = FXCollections.observableArrayList();
        // Produces "01" through "12", the same zero-padded form that initializeComponents selects
        // and gerar parses.
        for (int i = 1; i < 13; i++) {
            meses.add(OUtils.completaComZerosEsquerda(i + "", 2));
        }
        return meses;
    }

    public ObservableList<String> years() {
        ObservableList<String> anos = FXCollections.observableArrayList();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        // Years run from three past the current year down to 2010, newest first.
        Integer anoFinal = calendar.get(Calendar.YEAR) + 3;
        Integer anoInicial = 2010;

        while (anoFinal >= anoInicial) {
            anos.add(anoFinal.toString());
            anoFinal--;
        }
        return anos;
    }

    private void initializeComponents() {
        lb_acao.setVisible(false);
        progress.setVisible(false);
        cbMes.setItems(months());
        cbAno.setItems(years());
        if (!cbMes.getItems().isEmpty()) {
            // The current month is selected in the same two-digit form as the combo items, so that
            // the selection matches one of them.
            cbMes.getSelectionModel().select(Util.formataNumero(LocalDate.now().getMonthValue(), 2, 0, false));
        }
        if (!cbAno.getItems().isEmpty()) {
            cbAno.getSelectionModel().select(LocalDate.now().getYear() + "");
        }
    }
}
