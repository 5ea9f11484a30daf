/*
 * gerar checks the chosen series and MFD path, works out the first and last day of the chosen
 * month, and runs a Task on the daemon thread th. The task uses the session ECF or a brand driver
 * from driverDaSerie and calls gerarSintegra. It then copies the produced file into the
 * per-series, per-month folder and deletes the source. The task's messages are bound to lb_acao,
 * and fimDaGeracao undoes that binding and re-enables the button after either success or failure.
 */
package com.obdanix.view;

import com.obdanix.ECF.Impressoras.ECF_Bematech;
import com.obdanix.ECF.Impressoras.ECF_Daruma;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.ECFUtils;
import com.obdanix.ECF.Util.FileChooserUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Identificacao_ecf;
import com.obdanix.controller.GerarCat52Controller;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;

import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FileUtils;

/**
 * Tela Gerar Sintegra (GerarSintegraFXML, Outras funções): o arquivo Sintegra do mês escolhido,
 * gerado pela impressora fiscal (do primeiro ao último dia, por data de movimento) e guardado em
 * ControllerUtils.dirSintegra, numa pasta da série e do mês. Com ECF no terminal a série é a dela
 * e a impressora é lida; sem ECF (Sintegra OFFLINE) a geração parte do arquivo .MFD informado,
 * pelo driver da marca da série escolhida. A geração roda na thread th.
 */
public class GerarSintegraView implements Initializable {

    /**
     * Holds the last generation thread started; each call to gerar replaces it.
     */
    public static Thread th;
    /** Nome do arquivo que o driver grava na pasta de relatórios (C:\Chef\Bin\). */
    public static final String ARQUIVO = "SINTEGRA.txt";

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
    private TextField iptDiretorioMFD;
    @FXML
    private ComboBox<String> cbNumSerie;
    @FXML
    private ComboBox<String> cbMes;
    @FXML
    private ComboBox<String> cbAno;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lb_acao.setVisible(false);
        progress.setVisible(false);
        // Os mesmos meses e anos da tela do CAT-52, com o mês atual escolhido.
        GerarCat52Controller meses = new GerarCat52Controller();
        cbMes.setItems(meses.months());
        cbAno.setItems(meses.years());
        // The current month and year are selected by their text, so the entries from months() and
        // years() must use the same format.
        cbMes.getSelectionModel().select(Util.formataNumero(LocalDate.now().getMonthValue(), 2, 0, false));
        cbAno.getSelectionModel().select(LocalDate.now().getYear() + "");
        // Offers every series recorded in identificacao_ecf, sorted.
        cbNumSerie.getItems().addAll(SessaoController.defaultDao.identificacaoECFService.CustomQueryListString("select i.serie_ecf from identificacao_ecf i order by 1;"));
        // Com a ECF conectada a série é a dela e não há arquivo a escolher.
        if (SessaoController.ecf != null) {
            cbNumSerie.getSelectionModel().select(SessaoController.ecf.getNumeroSerie());
            cbNumSerie.setDisable(true);
            // Once this box is removed, iptDiretorioMFD is never read while an ECF is connected.
            vBox.getChildren().remove(vBoxArquivoMFD);
        } else if (!cbNumSerie.getItems().isEmpty()) {
            cbNumSerie.getSelectionModel().select(0);
        }
    }

    @FXML
    private void buscarArquivo(ActionEvent event) {
        List<String> extensoes = new ArrayList<>();
        extensoes.add("*.mfd");
        String arquivo = FileChooserUtils.getFile(extensoes);
        if (arquivo != null) {
            // Backslashes are stored as forward slashes.
            iptDiretorioMFD.setText(arquivo.replace("\\", "/"));
        }
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(btnGerar.getScene());
    }

    @FXML
    private void gerar(ActionEvent event) {
        String serie = cbNumSerie.getValue();
        // Month and year joined by a hyphen; used in the messages and in the destination folder
        // name.
        String mesAno = cbMes.getValue() + "-" + cbAno.getValue();
        // With an ECF connected, an empty string goes to gerarSintegra in place of a file path.
        String arquivoMFD = SessaoController.ecf == null ? iptDiretorioMFD.getText().trim() : "";
        if (serie == null) {
            Mensagem.mensagemAlerta("Selecione o Nº de série do ECF!");
            return;
        }
        // The path is required only without an ECF, and it must point to an existing file.
        if (SessaoController.ecf == null && (arquivoMFD.isEmpty() || !new File(arquivoMFD).exists())) {
            Mensagem.mensagemAlerta("O caminho do arquivo .MFD é obrigatório!");
            return;
        }
        LocalDate primeiroDia = LocalDate.of(Integer.parseInt(cbAno.getValue()), Integer.parseInt(cbMes.getValue()), 1);
        // lengthOfMonth accounts for leap years: February of a leap year ends on day 29.
        LocalDate ultimoDia = primeiroDia.withDayOfMonth(primeiroDia.lengthOfMonth());

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                updateMessage("Carregando a impressora " + serie + "...");
                // The driver is chosen on the worker thread. A null driver ends the task quietly,
                // because driverDaSerie has already queued its own error message.
                ECFUtils ecf = SessaoController.ecf != null ? SessaoController.ecf : driverDaSerie(serie);
                if (ecf == null) {
                    return null;
                }
                updateMessage("Gerando o arquivo Sintegra de " + mesAno + "...");
                // Both bounds are sent as ddMMyyyy text, and only retorno[0] equal to "OK" counts
                // as success.
                String[] retorno = ecf.gerarSintegra(arquivoMFD, "DATAM", Util.formataLocalDate(primeiroDia, "ddMMyyyy"), Util.formataLocalDate(ultimoDia, "ddMMyyyy"));
                if (!"OK".equals(retorno[0])) {
                    // The error text is read on the worker thread, so the queued dialog only
                    // captures a string.
                    String erro = ecf.getRetornos();
                    Platform.runLater(() -> Mensagem.mensagemErro("Erro ao gerar o arquivo Sintegra de " + mesAno + ": " + erro));
                    return null;
                }
                // O arquivo gerado vai para a pasta do Sintegra, separado por série e mês.
                File gerado = new File(ControllerUtils.dirAutenticados + ARQUIVO);
                File destino = new File(new File(ControllerUtils.dirSintegra + serie + "_" + mesAno), ARQUIVO);
                // The file is copied before the source is deleted, so a failed copy leaves the
                // original in place. Commons IO creates the missing folders and keeps the file
                // date.
                FileUtils.copyFile(gerado, destino, true);
                FileUtils.forceDelete(gerado);
                Platform.runLater(() -> Mensagem.mesagemInfo("Arquivo Sintegra de " + mesAno + " gerado em " + destino.getPath()));
                return null;
            }
        };
        // lb_acao follows the task's messages until fimDaGeracao unbinds it.
        lb_acao.textProperty().bind(task.messageProperty());
        lb_acao.setVisible(true);
        progress.setVisible(true);
        // Disabling the button keeps a second generation from starting while one is running.
        btnGerar.setDisable(true);
        task.setOnSucceeded(e -> fimDaGeracao());
        // On failure the task's exception is logged, the screen is restored and a generic error is
        // shown. Both handlers run on the FX thread.
        task.setOnFailed(e -> {
            LogUtils.error(new Exception(task.getException()));
            fimDaGeracao();
            Mensagem.mensagemErro("Erro ao gerar o arquivo Sintegra de " + mesAno + "!");
        });
        th = new Thread(task);
        th.setName("Thread sintegra");
        // As a daemon, the thread does not keep the JVM running after the application closes.
        th.setDaemon(true);
        th.start();
    }

    private void fimDaGeracao() {
        // The label is unbound before setText, because a bound property cannot be set.
        lb_acao.textProperty().unbind();
        lb_acao.setText("");
        lb_acao.setVisible(false);
        progress.setVisible(false);
        btnGerar.setDisable(false);
    }

    /**
     * Driver da marca da ECF de série escolhida (sem ECF no terminal); Bematech só numa JVM de 32
     * bits. Null, com a mensagem, quando não há driver.
     */
    private ECFUtils driverDaSerie(String serie) {
        Identificacao_ecf identificacao = FiscalUtil.verificaNumSerieECFnoBanco(serie);
        // A series not found in the database, or one with no brand, gives an empty brand and ends
        // in the "no Sintegra" error below.
        String marca = identificacao == null || identificacao.getMarca() == null ? "" : identificacao.getMarca();
        if (marca.equalsIgnoreCase("DARUMA")) {
            return new ECFUtils(new ECF_Daruma());
        }
        if (marca.equalsIgnoreCase("BEMATECH")) {
            // sun.arch.data.model is "32" only on a 32-bit JVM, which the Bematech driver needs.
            if ("32".equals(System.getProperty("sun.arch.data.model"))) {
                return new ECFUtils(new ECF_Bematech());
            }
            // Messages are queued onto the FX thread because this method runs inside the task.
            Platform.runLater(() -> Mensagem.mensagemErro("A versão do Java instalado é 64 bits, \n"
                    + "para funcionamento correto das DLLs da Bematech \n"
                    + "substitua o Java para versão 32 Bits!"));
            return null;
        }
        Platform.runLater(() -> Mensagem.mensagemErro("Marca da ECF " + serie + " sem geração do Sintegra!"));
        return null;
    }
}
