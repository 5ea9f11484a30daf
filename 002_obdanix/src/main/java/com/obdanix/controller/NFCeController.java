/*
 * Edits the NFC-e emission parameters kept in an INI file and checks the status of the NFC-e web
 * service. `startComponents` runs from `initialize`. It loads the INI into `ParametrosNFCe`, fills
 * the combo boxes with enum values and installed printers, and copies the parameters into the form
 * through `loadData`. `salvar` goes the other way, through `getData` and then `store`.
 * `consultarServico` builds a `ConfiguracoesNfe` from the values currently on screen, after
 * `verificarPastas` has made sure the schema folder exists. The shared `ini` field is loaded at
 * start, written on save, and read for an optional web service file override.
 */
package com.obdanix.controller;

import br.com.swconsultoria.certificado.Certificado;
import br.com.swconsultoria.certificado.CertificadoService;
import br.com.swconsultoria.certificado.exception.CertificadoException;
import br.com.swconsultoria.nfe.Nfe;
import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe;
import br.com.swconsultoria.nfe.dom.enuns.AmbienteEnum;
import br.com.swconsultoria.nfe.dom.enuns.DocumentoEnum;
import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum;
import br.com.swconsultoria.nfe.exception.NfeException;
import br.com.swconsultoria.nfe.schema_4.retConsStatServ.TRetConsStatServ;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;
import com.obdanix.ECF.Pojo.NFCe.AmbienteNFCe;
import com.obdanix.ECF.Pojo.NFCe.ParametrosNFCe;
import com.obdanix.ECF.Pojo.NFCe.TipoEmissao;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.Util.Mensagem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.FileChooser;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JOptionPane;

import org.ini4j.Ini;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class NFCeController implements Initializable {

    /**
     * In-memory copy of the parameters. It is created only when the INI loads in
     * `startComponents`, and both `loadData` and `getData` dereference it.
     */
    private ParametrosNFCe parametrosNFCe;

    @FXML
    private JFXButton btnGuardar;
    @FXML
    private JFXTextField iptCertificado;
    @FXML
    private JFXButton btnBuscar;
    @FXML
    private JFXPasswordField iptSenha;
    @FXML
    private JFXComboBox<AmbienteNFCe> cbAmbiente;
    @FXML
    private JFXTextField iptNumeroNFCE;
    @FXML
    private JFXTextField iptSerie;
    @FXML
    private JFXTextField iptToken;
    @FXML
    private JFXTextField iptCSC;

    @FXML
    private Label lblStatusServico;

    /**
     * Starts as an empty `Ini` so the field is never null. It is replaced by the loaded file in
     * `startComponents`, and `iniciaConfigurações` reads the "Configuracao"/"webservice" key from
     * it.
     */
    Ini ini = new Ini();
    @FXML
    private JFXComboBox<TipoEmissao> cbTipoEmissao;
    @FXML
    private JFXCheckBox ckAtivo;
    @FXML
    private JFXComboBox<EstadosEnum> cbEstado;
    @FXML
    private JFXCheckBox cbMostraNFCe;
    @FXML
    private JFXCheckBox cbImprimeDireto;
    @FXML
    private JFXComboBox<String> cbImpressora;
    @FXML
    private JFXCheckBox cbValidarXML;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        startComponents();
    }

    @FXML
    private void salvar(ActionEvent event) {
        // `getData` runs before `store`, so a parse error stops the save before anything is
        // written. Fields copied before the error stay changed in memory.
        try {
            getData();
            parametrosNFCe.store(ini);
            Mensagem.mensagemAlerta("Salvo com sucesso!");
        } catch (Exception e) {
            e.printStackTrace();
            // Reached for any exception, typically a `NumberFormatException` from a blank or
            // non-numeric série or número.
            Mensagem.mensagemErro("Não foi possível salvar! Preencha ambiente, tipo de emissão, estado, série e número.");
        }
    }

    @FXML
    private void buscarCertificado(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Procurar Certificado Digital A1");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("PFX", "*.pfx"));

        // Cancelling the dialog returns null, which leaves the current path untouched.
        File file = fileChooser.showOpenDialog(iptCertificado.getScene().getWindow());

        if (file != null) {
            iptCertificado.setText(file.getAbsolutePath());
        }
    }

    @FXML
    private void consultarServico(ActionEvent event) throws NfeException, Exception {

        // The configuration is built outside the try. Certificate and setup errors are reported
        // inside `iniciaConfigurações`, which then returns null, and the label is left unchanged.
        ConfiguracoesNfe config = iniciaConfigurações();

        try {

            if (config != null) {

                TRetConsStatServ retorno = Nfe.statusServico(config, DocumentoEnum.NFCE);

                System.out.println("retorno: " + retorno.getCStat());

                lblStatusServico.setText(retorno.getXMotivo());
                // Exact string comparison on the returned status code: "107" gets the teal
                // background and every other code gets the orange one.
                if (retorno.getCStat().equals("107")) {
                    lblStatusServico.setStyle("-fx-background-color: #00B3A0");
                } else {
                    lblStatusServico.setStyle("-fx-background-color: #F87951");
                }
            }

        } catch (NfeException ex) {
            ex.printStackTrace();
            lblStatusServico.setStyle("-fx-background-color:  #F87951");
            // `NfeException` messages starting with "nfce-" are shown as a lost internet
            // connection. Any other message is shown as it is.
            if (ex.getLocalizedMessage().startsWith("nfce-")) {
                lblStatusServico.setText("Sem conexão com a internet!");
            } else {
                lblStatusServico.setText(ex.getMessage());
            }

        }

    }

    /**
     * Order matters: the INI must load before `loadData` reads `parametrosNFCe`. An `IOException`
     * here is only logged, so the later steps still run.
     */
    public void startComponents() {
        try {

            ini = new Ini(Util.verificaSeExiste(ControllerUtils.dirNFCe));
            parametrosNFCe = new ParametrosNFCe(ini);
            System.out.println(parametrosNFCe);

        } catch (IOException ex) {
            Logger.getLogger(NFCeController.class.getName()).log(Level.SEVERE, null, ex);
        }

        cbAmbiente.getItems().addAll(AmbienteNFCe.values());
        cbTipoEmissao.getItems().addAll(TipoEmissao.values());
        cbEstado.getItems().addAll(EstadosEnum.values());

        // Runs after the enum items are added, so the restored ambiente, tipo de emissão and
        // estado match entries in the lists.
        loadData();
        ObservableList<String> impressoras = FXCollections.observableArrayList();

        // Null flavour and null attributes return every installed print service. With no printers,
        // the combo box gets an empty list.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);

        for (PrintService printService : printServices) {
            impressoras.add(printService.getName());
        }
        cbImpressora.setItems(impressoras);

    }

    /**
     * Copies each control into `parametrosNFCe` in order. `Integer.parseInt` throws on a blank
     * série or número, after ativo, certificado, senha and ambiente have already been set.
     * Unselected combo boxes pass null.
     */
    public void getData() {
        parametrosNFCe.setAtivo(ckAtivo.isSelected());
        parametrosNFCe.setCertificado(iptCertificado.getText());
        parametrosNFCe.setSenha(iptSenha.getText());
        parametrosNFCe.setAmbiente(cbAmbiente.getValue());
        parametrosNFCe.setSerie(Integer.parseInt(iptSerie.getText()));
        parametrosNFCe.setUltimaNFe(Integer.parseInt(iptNumeroNFCE.getText()));
        parametrosNFCe.setTipoEmissao(cbTipoEmissao.getValue());
        parametrosNFCe.setToken(iptToken.getText());
        parametrosNFCe.setCsc(iptCSC.getText());
        parametrosNFCe.setEstado(cbEstado.getValue());
        parametrosNFCe.setImprimeDireto(cbImprimeDireto.isSelected());
        parametrosNFCe.setMostraImpressao(cbMostraNFCe.isSelected());
        parametrosNFCe.setValidarXML(cbValidarXML.isSelected());
        parametrosNFCe.setImpressora(cbImpressora.getValue());
    }

    /**
     * Mirror of `getData`. `getSerie()` and `getUltimaNFe()` must be non-null because `toString`
     * is called on them.
     */
    public void loadData() {
        ckAtivo.setSelected(parametrosNFCe.getAtivo());
        iptCertificado.setText(parametrosNFCe.getCertificado());
        iptSenha.setText(parametrosNFCe.getSenha());
        cbAmbiente.setValue(parametrosNFCe.getAmbiente());
        iptSerie.setText(parametrosNFCe.getSerie().toString());
        iptNumeroNFCE.setText(parametrosNFCe.getUltimaNFe().toString());
        cbTipoEmissao.setValue(parametrosNFCe.getTipoEmissao());
        iptToken.setText(parametrosNFCe.getToken());
        iptCSC.setText(parametrosNFCe.getCsc());
        cbEstado.setValue(parametrosNFCe.getEstado());
        cbImprimeDireto.setSelected(parametrosNFCe.getImprimeDireto());
        cbMostraNFCe.setSelected(parametrosNFCe.getMostraImpressao());
        cbValidarXML.setSelected(parametrosNFCe.getValidarXML());
        cbImpressora.setValue(parametrosNFCe.getImpressora());
    }

    int qntRegistros;
    int qntatual = 1;

    /**
     * Reads the certificate path, password, estado and ambiente straight from the form, not from
     * the saved parameters, so unsaved settings can be tested. Returns null on any failure.
     */
    public ConfiguracoesNfe iniciaConfigurações() {
        verificarPastas();
        try {

            /*
              Cria a configuração passando o Estado (EstadosEnum), o Ambiente,
              o Certificado A1 (arquivo PFX e senha) e o caminho onde se encontram os Schemas.
             */
            Certificado certificado = CertificadoService.certificadoPfx(iptCertificado.getText(), iptSenha.getText());

            // The ambiente is mapped through its code into the library's `AmbienteEnum`. An empty
            // ambiente combo causes an exception, which the generic catch logs.
            ConfiguracoesNfe conf = ConfiguracoesNfe.criarConfiguracoes(cbEstado.getValue(), AmbienteEnum.getByCodigo(cbAmbiente.getValue().getCodigo()), certificado, "C:\\Chef\\"
                    + "Schemas4.1\\");
            // An optional web service file path from the INI. A missing or blank value keeps the
            // library default.
            String webService = ini.get("Configuracao", "webservice");
            if (webService != null && !webService.trim().isEmpty()) {
                conf.setArquivoWebService(webService.trim());
            }

            return conf;
        } catch (CertificadoException exx) {
            // A message with this prefix is treated as a wrong certificate password. Any other
            // certificate error shows its own message.
            if (exx.getMessage().startsWith("Erro Ao pegar KeyStore:")) {
                JOptionPane.showMessageDialog(null, "A senha do certificado não confere!");
            } else {
                JOptionPane.showMessageDialog(null, exx.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(NFCeController.class
                    .getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * Acts only when the schema folder is missing. It creates the folder, downloads every link
     * ending in "xsd" found in table cells of the index page, then downloads one more file saved
     * as "Cacer". A failure on a single schema is logged and the loop continues. A failure
     * fetching the page or the last file deletes whatever was saved, plus the folder, so the next
     * call tries again.
     */
    public void verificarPastas() {
        File pasta = new File(ControllerUtils.DIR_SCHEMAS_NFCE);
        if (!pasta.exists()) {
            // `mkdir` creates only the last level, so the parent directory must already exist.
            pasta.mkdir();
            try {
                // Baixa os arquivos .xsd listados na página de schemas do servidor
                String url = "http://schemas.example:88/Schemas4.0/";
                Document doc = Jsoup.connect(url).get();
                // Counts the same selection that the next statement iterates.
                qntRegistros = doc.select("tbody tr td a").stream().filter(file -> file.attr("href").endsWith("xsd")).collect(Collectors.toList()).size();
                doc.select("tbody tr td a").stream().filter(file -> file.attr("href").endsWith("xsd")).forEachOrdered(
                        file -> {
                            String fileName = file.attr("href");
                            // Link targets that would land outside the folder are skipped
                            // silently.
                            if (!dentroDaPasta(pasta.getPath(), fileName)) {
                                return;
                            }
                            try {
                                NFCeController.saveUrl(new File(pasta, fileName).getPath(), url + fileName);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                LogUtils.error(e1);
                            }
                        }
                );

                NFCeController.saveUrl(new File(pasta, "Cacer").getPath(), "http://schemas.example:88/Schemas4.0/Cacert");

            } catch (IOException e) {
                LogUtils.error(e);
                File[] baixados = pasta.listFiles();
                if (baixados != null) {
                    for (File baixado : baixados) {
                        baixado.delete();
                    }
                }
                pasta.delete();
            }
        }
    }

    /**
     * Resolves the name against the absolute, normalized base and requires the result to sit
     * strictly inside it. With base /x/schemas: "a.xsd" becomes /x/schemas/a.xsd and returns true,
     * "../b.xsd" becomes /x/b.xsd and returns false, and "." equals the base and returns false. An
     * absolute name resolves to itself, outside the base, and returns false. A malformed path also
     * returns false.
     */
    private static boolean dentroDaPasta(String pasta, String nome) {
        try {
            Path base = Paths.get(pasta).toAbsolutePath().normalize();
            Path destino = base.resolve(nome).normalize();
            return !destino.equals(base) && destino.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Streams the URL into the file, replacing any existing content. Both streams are closed in
     * `finally`, so the input is closed even if opening the output fails.
     */
    public static void saveUrl(final String filename, final String urlString)
            throws MalformedURLException, IOException {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {
            in = new BufferedInputStream(new URL(urlString).openStream());
            fout = new FileOutputStream(filename);

            final byte data[] = new byte[1024];
            int count;
            // `read` returns -1 at end of stream. The last chunk may be shorter than 1024 bytes,
            // so only `count` bytes are written.
            while ((count = in.read(data, 0, 1024)) != -1) {
                fout.write(data, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (fout != null) {
                fout.close();
            }
        }
    }
}
