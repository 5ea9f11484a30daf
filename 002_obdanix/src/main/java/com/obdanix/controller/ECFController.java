/*
 * Drives a JavaFX settings screen for a fiscal printer ("ECF") and for the DEMONSTRACAO and NFCE
 * modes picked in the brand combo. initialize loads an INI file into iniECF and fills the form
 * from it, then builds one combo per payment form and per tax rate read from the database.
 * Capturing the printer creates the lazily built ecf helper, reads its status and its registered
 * rates, payment means and reports into shared observable lists, and reselects saved choices by
 * 1-based index. Saving writes the form back to the INI sections, records the printer
 * identification in the database and writes an encrypted auxiliary file. The INI file on disk
 * changes only when salvar calls iniECF.store().
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTabPane;
import com.obdanix.ECF.Ecf.EEstado;
import com.obdanix.ECF.Impressoras.ECF_Bematech;
import com.obdanix.ECF.Impressoras.ECF_Daruma;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.ECFUtils;
import com.obdanix.ECF.Util.FileChooserUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.MarcaEnum;
import com.obdanix.ECF.Util.MaskFieldUtil;
import com.obdanix.ECF.Util.PortaEnum;
import com.obdanix.ECF.Util.UnidadeFederacaoEnum;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.controlador.PAF;
import com.obdanix.ECF.model.Cniee;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Ibpt;
import com.obdanix.ECF.model.Identificacao_ecf;
import com.obdanix.ECF.model.Tributo;
import com.obdanix.Util.Mensagem;
import com.obdanix.conexao.DefaultDAO;
import com.obdanix.conexao.Sessao;
import com.obdanix.pojo.DadosDesenvolvedora;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import javax.swing.JOptionPane;

import org.ini4j.Config;
import org.ini4j.Ini;
import org.sql2o.Sql2oException;

/**
 * Controller state shared by every handler: iniECF holds the in-memory configuration, ecf talks to
 * the physical printer, and the observable lists back whole groups of combos at once.
 */
public class ECFController implements Initializable {

    List<String> modelos = new ArrayList();
    String dirXML;
    Ini iniECF;
    /**
     * Printer helper, null until carregaECFByParametros builds it for one of the two printer
     * brands; that method sets it back to null for any other brand.
     */
    ECFUtils ecf;
    /**
     * Result of the last capturarECFConectado call; that method resets it to false on entry and
     * sets it true only after every capture field is filled.
     */
    boolean retorno = false;
    /**
     * Status map from the last validaECFLivre call, read again by capturarECFConectado right after
     * that call.
     */
    Map map;
    /**
     * Ini configuration with escaping turned off, so backslashes in values such as Windows paths
     * are stored and read literally.
     */
    Config con = new Config();
    ToggleGroup grupo = new ToggleGroup();
    /**
     * Groups the taxed and service radio buttons in trataCampos, so only one of them can be
     * selected and adicionarAliquota picks the "T" or "S" prefix.
     */
    ToggleGroup grupo2 = new ToggleGroup();
    ToggleGroup grupo3 = new ToggleGroup();
    /**
     * Payment means read from the printer; the same list instance backs every payment combo built
     * in listaFormasDoBanco, so refilling it refreshes all of them.
     */
    ObservableList<String> meiosPagECF = FXCollections.observableArrayList();
    /**
     * Tax rates read from the printer, shared as the item list of every combo built in
     * listaAliquotasTribBanco.
     */
    ObservableList<String> aliquotasECF = FXCollections.observableArrayList();
    /**
     * Management report names from the printer; atualizaComboxRelGerenciais sets this one list as
     * the items of all thirteen report combos.
     */
    ObservableList<String> relGerencialesECF = FXCollections.observableArrayList();
    ObservableList<String> totNaoFiscaisECF = FXCollections.observableArrayList();

    private List<Ibpt> listaTemporaria;
    private ProgressBar progress;
    private int max = 0;
    private int percentual = 0;

    @FXML
    private AnchorPane pnl_conteudo;

    @FXML
    private Button btn_salvar;

    @FXML
    private Button btn_cancelar;

    @FXML
    private ComboBox<String> cbx_modelo;

    @FXML
    private ComboBox<String> cbx_marca;

    @FXML
    private ComboBox<String> cbx_porta;

    @FXML
    private TextField txt_numeroSerie;

    @FXML
    private TextField txt_numeroECF;

    @FXML
    private Label lb_statusImpressora;

    @FXML
    private Label lb_statusHorarioVerao;

    @FXML
    private Label lb_dataHoraImpressora;

    @FXML
    private Label lb_dataUltimaRedZ;

    @FXML
    private Label lb_grandTotal;

    @FXML
    private TextField txt_senhaAutorizaEmitirRedZ;

    @FXML
    private Button btn_capturarImpressora;

    @FXML
    private Button btn_leituraX;

    @FXML
    private Label lb_statusGaveta;

    @FXML
    private Button btn_inverterRetorno;

    @FXML
    private Button btn_testarGaveta;

    @FXML
    private RadioButton rbtTributado;

    @FXML
    private RadioButton rbtServico;

    @FXML
    private TextField txt_versaoAplicativo;

    @FXML
    private CheckBox chx_paraibaLegal;

    @FXML
    private TextField txt_novoMeioPagamento;

    @FXML
    private VBox vBoxMeios;

    @FXML
    private TextField txt_novoRelGerencial;

    @FXML
    private Button btn_adicionarRelGerencial;

    @FXML
    private ComboBox<String> cbx_totAdministrativos;

    @FXML
    private ComboBox<String> cbx_totIdentificacaoECF;

    @FXML
    private ComboBox<String> cbx_totItensCancelados;

    @FXML
    private ComboBox<String> cbx_totFechamentoMesas;

    @FXML
    private ComboBox<String> cbx_totItensTransferidos;

    @FXML
    private ComboBox<String> cbx_totMeiosPagamento;

    @FXML
    private ComboBox<String> cbx_totMesasAbertas;

    @FXML
    private ComboBox<String> cbx_totTransfMesas;

    @FXML
    private ComboBox<String> cbx_totConfMesa;

    @FXML
    private JFXTabPane abas;

    @FXML
    private TextField txt_laudoAplicativo;

    @FXML
    private Tab abaAplicativo;

    @FXML
    private Button btn_horarioVerao;

    @FXML
    private TextField txt_versao_er;

    @FXML
    private TextField txt_razaoSocial_sh;

    @FXML
    private TextField txt_nomeFantasia_sh;

    @FXML
    private TextField txt_cnpj_sh;

    @FXML
    private TextField txt_inscEst_sh;

    @FXML
    private TextField txt_inscMun_sh;

    @FXML
    private TextField txt_contato_sh;

    @FXML
    private TextField txt_email_sh;

    @FXML
    private TextField txt_endereco_sh;

    @FXML
    private TextField txt_numero_sh;

    @FXML
    private TextField txt_complemento_sh;

    @FXML
    private TextField txt_cep_sh;

    @FXML
    private TextField txt_bairro_sh;

    @FXML
    private TextField txt_cidade_sh;

    @FXML
    private ComboBox<String> cbx_estado_sh;

    @FXML
    private DatePicker txt_dataInicioLaudo;

    @FXML
    private DatePicker txt_dataFimLaudo;

    @FXML
    private TextField txt_nomeAplicativoPAF;

    @FXML
    private Button btn_buscarAplicativoPAF;

    @FXML
    private Tab abaSofthouse;

    @FXML
    private TextField txt_telefone_sh;

    @FXML
    private ComboBox<String> cbx_totParametrosProgramados;

    @FXML
    private ComboBox<String> cbx_totEncerramentoCaixa;

    @FXML
    private ComboBox<String> cbx_notaPromissoria;

    @FXML
    private Button btn_adicionarAliquota;

    @FXML
    private VBox vBoxAliquotas;

    @FXML
    private TextField txt_aliquota;

    @FXML
    private Tab abaAliquotas;

    @FXML
    private Tab abaMeios;

    @FXML
    private Tab abaRelatorios;

    @FXML
    private CheckBox chx_geraBlocoX;

    @FXML
    private Tab abaOutrasFuncoes;

    @FXML
    private Tab abaTotalizadoresNF;

    @FXML
    private Button btn_adicionarTNF;

    @FXML
    private TextField txt_descTNF;

    @FXML
    private Tab NFCETab;

    @FXML
    private AnchorPane ancNFCE;

    @FXML
    private TextField iptTotSangria;

    @FXML
    private TextField iptTotSuprimento;

    @FXML
    private TextField iptTotRecNotinha;

    @FXML
    private JFXRadioButton rbtArredondar;

    @FXML
    private JFXRadioButton rbtTruncar;

    @FXML
    private JFXComboBox<String> cbx_EntregaDelivery;

    @FXML
    private Label lb_dataMovUltRZ;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Escaping is set off before the Ini object is created and configured, so the loaded
        // values keep their backslashes.
        con.setEscape(false);
        iniECF = new Ini();
        iniECF.setConfig(con);
        // This local group shadows the field of the same name; it only makes rounding and
        // truncation mutually exclusive.
        ToggleGroup grupo = new ToggleGroup();
        rbtArredondar.setToggleGroup(grupo); //arredondar
        rbtTruncar.setToggleGroup(grupo); //truncar

        // cbx_marca has no items yet at this point, so this fills the model combo from
        // MarcaEnum.getModelos() without a brand filter.
        carregaModelos();
        carregaMarcas();
        // Needs the brands already loaded by carregaMarcas, because it selects the saved brand by
        // its string value.
        carregaParametros();
        // Runs after the saved brand is selected, because the port list depends on the brand.
        carregaPortas();
        validaModelo();
        trataCampos();
        // Builds the payment combo rows before any capture; they stay empty until
        // capturarImpressora fills meiosPagECF.
        listaFormasDoBanco();
        listaAliquotasTribBanco();

    }

    //<editor-fold defaultstate="collapsed" desc="ABA ECF">
    @FXML
    private void salvar(ActionEvent event) {
        // For demonstration and NFCE only the ECF section (brand, model, port, serial, number) is
        // written, with no validation, and the screen is then closed.
        if (isDemonstracao() || isNFCE()) {
            try {
                con.setEscape(false);
                setDadosECF();
                // Writes the whole in-memory INI document to its file.
                iniECF.store();
                Mensagem.mensagemSucesso("Parâmetros salvo com sucesso!");
                // Clearing the host pane removes this settings screen from view.
                pnl_conteudo.getChildren().clear();
            } catch (IOException e) {
                LogUtils.error(e);
                Mensagem.mensagemErro("Erro ao salvar os parâmetros no arquivo: " + iniECF.getFile().getAbsolutePath());
            }

        } else {
            // Builds the printer helper on demand; for a brand that is neither printer brand it
            // stays null.
            if (ecf == null) {
                carregaECFByParametros();
            }

            // Model, port, every rate combo, every payment combo and the required report combos
            // must be filled, or nothing is written.
            if (validaCamposObrigatoriosECF()) {
                try {
                    setDadosECF();
                    setAliquotas();
                    setMeiosPagamento();
                    setRelGerenciais();
                    setTotNaoFiscais();
                    setOutrasFuncoes();

                    // Runs before the auxiliary file and the INI store; a Sql2oException from it
                    // jumps to the catch below, so the INI file on disk stays as it was. Its own
                    // NumberFormatException handling lets the save go on.
                    gravaIdentECFnoBanco();

                    // Any failure in this step is only logged inside geraArquivoAuxiliar, so the
                    // save still reports success.
                    geraArquivoAuxiliar();

                    iniECF.store();
                    Mensagem.mensagemSucesso("Parâmetros salvo com sucesso!");
                    // Goes back to the first tab once everything is stored.
                    abas.getSelectionModel().select(0);
                } catch (IOException e) {
                    LogUtils.error(e);
                    Mensagem.mensagemErro("Erro ao salvar os parâmetros no arquivo: " + iniECF.getFile().getAbsolutePath());
                } catch (Sql2oException e) {
                    LogUtils.error(e);
                    JOptionPane.showMessageDialog(null, "Erro ao gravar a identificação do ECF!", "Erro", JOptionPane.WARNING_MESSAGE);
                }

            }

        }

    }

    /**
     * Binds iniECF to the file path returned by Util.verificaSeExiste, loads it, selects the saved
     * brand, then copies the ECF, Impressao and Caixa values into the form.
     */
    private void carregaParametros() {
        try {
            iniECF.setFile(Util.verificaSeExiste(ControllerUtils.dirECF));
            iniECF.load();
            System.out.println("iniECF.get(\"ECF\", \"marca\") " + iniECF.get("ECF", "marca"));

            // The brand is selected before getDadosECF so that model and port are restored under
            // that brand.
            cbx_marca.getSelectionModel().select(iniECF.get("ECF", "marca"));

            getDadosECF();
            getOutrasFuncoes();

        } catch (IOException e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao ler os parâmetros no arquivo: " + ControllerUtils.dirECF);
        }

    }

    @FXML
    private void cancelar(ActionEvent event) {
        // Discards unsaved edits by removing the screen; iniECF is not stored.
        pnl_conteudo.getChildren().clear();
    }

    /**
     * Fills the brand combo from MarcaEnum and preselects the first entry; carregaParametros later
     * replaces that selection with the saved brand.
     */
    private void carregaMarcas() {
        cbx_marca.getItems().clear();

        cbx_marca.getItems().addAll(MarcaEnum.getMarcas());
        try {
            cbx_marca.getSelectionModel().selectFirst();

        } catch (Exception e) {
        }

    }

    @FXML
    private void carregaModelos() {
        cbx_modelo.getItems().clear();
        if (cbx_marca.getSelectionModel().getSelectedItem() == null) {
            cbx_modelo.getItems().addAll(MarcaEnum.getModelos());
        } else {
            cbx_modelo.getItems().addAll(MarcaEnum.getModelos(MarcaEnum.valueOf(cbx_marca.getSelectionModel().getSelectedItem())));
        }

    }

    /**
     * Serial ports are offered only when a brand is selected and it is neither DEMONSTRACAO nor
     * NFCE; otherwise the port combo is left empty.
     */
    private void carregaPortas() {
        cbx_porta.getItems().clear();
        if (cbx_marca.getSelectionModel().getSelectedItem() != null && (!cbx_marca.getSelectionModel().getSelectedItem().equals("DEMONSTRACAO") && !cbx_marca.getSelectionModel().getSelectedItem().equals("NFCE"))) {
            cbx_porta.getItems().addAll(PortaEnum.getPortas());

        }

    }

    /**
     * Only the exact string "1" maps to true; null, "0", "true" or " 1" all give false.
     */
    public static boolean trataBoolean(String bol) {
        if (bol != null) {
            if (bol.equals("1")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Inverse of the string overload: true gives "1" and false gives "0", so a round trip keeps
     * the value.
     */
    public static String trataBoolean(boolean bol) {
        if (!bol) {
            return "0";
        } else {
            return "1";
        }
    }

    /**
     * Maps a flag to "S" or "N".
     */
    public String getTrueOrFalse(boolean valor) {
        if (valor) {
            return "S";
        } else {
            return "N";
        }
    }

    /**
     * Stores each payment combo's 1-based selected index under its id, which is the payment form
     * description; labels have no id and are skipped. Example: the third printer option is stored
     * as 3, and no selection gives -1 + 1 = 0.
     */
    private void setMeiosPagamento() {
        try {
            vBoxMeios.getChildren().stream().filter(v -> v.getId() != null).forEach(v -> {
                ComboBox combo = (ComboBox) v;
                iniECF.put("MeioPagamento", v.getId(), combo.getSelectionModel().getSelectedIndex() + 1);
            });
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao salvar os parâmetros dos Meios de Pagamento!");
        }

    }

    /**
     * Reverses setMeiosPagamento: a stored 3 selects index 2, and a missing key selects index 0. A
     * non-numeric value throws out of the stream, so the remaining combos keep their current
     * selection.
     */
    private void getMeiosPagamento() {

        try {
            vBoxMeios.getChildren().stream().filter(v -> v.getId() != null).forEach(v -> {
                ComboBox combo = (ComboBox) v;
                combo.getSelectionModel().select(iniECF.get("MeioPagamento", v.getId()) != null ? Integer.parseInt(iniECF.get("MeioPagamento", v.getId())) - 1 : 0);

            });
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro não foi possivel localizar o Meio de Pagamento Selecionado!");
        }

    }

    /**
     * Normalises text for INI values: null, and strings made only of commas and spaces (such as "
     * , "), become ""; "1,5" is returned unchanged. This keeps null out of the Ini puts.
     */
    private String isNull(String texto) {

        if (texto == null) {
            return "";
        } else if (texto.replace(",", "").replace(" ", "").isEmpty()) {
            return "";
        } else {
            return texto;
        }
    }

    /**
     * Writes brand, model, port, serial and printer number to the ECF section, with empty strings
     * in place of missing selections.
     */
    private void setDadosECF() {
        iniECF.put("ECF", "marca", isNull(cbx_marca.getSelectionModel().getSelectedItem()));
        iniECF.put("ECF", "modelo", isNull(cbx_modelo.getSelectionModel().getSelectedItem()));
        iniECF.put("ECF", "porta", isNull(cbx_porta.getSelectionModel().getSelectedItem()));
        iniECF.put("ECF", "numSerie", isNull(txt_numeroSerie.getText()));
        iniECF.put("ECF", "numECF", isNull(txt_numeroECF.getText()));
    }

    /**
     * Restores model, port, serial and number from the ECF section; the brand is restored
     * separately in carregaParametros.
     */
    private void getDadosECF() {
        cbx_modelo.getSelectionModel().select(iniECF.get("ECF", "modelo"));
        cbx_porta.getSelectionModel().select(iniECF.get("ECF", "porta"));
        txt_numeroSerie.setText(iniECF.get("ECF", "numSerie"));
        txt_numeroECF.setText(iniECF.get("ECF", "numECF"));
    }

    @FXML
    private void capturarImpressora(ActionEvent event) throws InterruptedException {
        // Capture only works for the two printer brands; DEMONSTRACAO, NFCE and an empty brand get
        // the error message.
        if (isECF()) {

            if (ecf == null) {
                carregaECFByParametros();
            }
            // Only after a successful capture are the printer lists reloaded and the tabs enabled.
            // Each list is filled before its combos are reselected from the INI by index, so the
            // indexes point at real items.
            if (capturarECFConectado()) {
                listaAliquotasECF();
                getAliquotas();
                listaMeiosECF();
                getMeiosPagamento();
                listaRelGerenciaisECF();
                // Binds the report list to the thirteen combos before getRelGerenciais selects by
                // index in them.
                atualizaComboxRelGerenciais();
                getRelGerenciais();
                getTotalizadoresNF();
                getDadosAplicativo();
                // These tabs start disabled in trataCampos and open only once their data has come
                // from the printer.
                abaAliquotas.setDisable(false);
                abaTotalizadoresNF.setDisable(false);
                abaMeios.setDisable(false);
                abaRelatorios.setDisable(false);
            }
        } else {
            Mensagem.mensagemErro("Não é possivel capturar uma impressora DEMONSTRAÇÃO!");
        }

    }

    private boolean capturarECFConectado() {

        // Clears the previous capture first, so a failed capture leaves the fields empty.
        limpaCampos();
        retorno = false;

        try {

            // For models with this prefix, the port reported by the printer is first written back
            // into the driver configuration.
            if (cbx_modelo.getValue().startsWith("FS800")) {
                setInformacoesArqImpressora();
            }

            // validaECFLivre runs first and fills map, which the second operand then reads. The
            // fields are filled when the printer is free or in any state other than Desligada, for
            // example with a coupon open or a reduction pending.
            if (validaECFLivre() || !map.get("Situacao").equals(EEstado.Desligada.name())) {
                cbx_modelo.getSelectionModel().select(ecf.getModeloECF());
                txt_numeroSerie.setText(ecf.getNumeroSerie());
                txt_numeroECF.setText(ecf.getNumeroECF());
                lb_statusHorarioVerao.setText(carregaStatusHorarioVerao());
                lb_dataHoraImpressora.setText(ecf.getDataHoraImpressora());
                lb_dataUltimaRedZ.setText(ecf.getDataUltRZ());
                lb_dataMovUltRZ.setText(ecf.getDataMovimento());
                lb_grandTotal.setText(ecf.getGT());
                lb_statusGaveta.setText(ecf.getStatusGaveta());
                btn_leituraX.setDisable(false);
                btn_inverterRetorno.setDisable(false);
                btn_testarGaveta.setDisable(false);
                btn_horarioVerao.setDisable(false);
                // Set only after every field and button has been updated, so a true result means a
                // complete capture.
                retorno = true;
            }

        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao carregar as informações da ECF!");
        }

        return retorno;

    }

    @FXML
    private void leituraX(ActionEvent event) {
        try {
            ecf.emiteLeituraX();
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao carregar as informações da impressora fiscal!");
        }
    }

    /**
     * Builds the printer helper for the selected brand. The isBematech branch needs a 32-bit JVM,
     * a model, a port and its driver INI file, which trataArquivoBemafi rewrites first. The
     * isDaruma branch builds the helper directly, and any other brand sets ecf to null.
     */
    private void carregaECFByParametros() {
        try {
            if (isBematech()) {
                // The sun.arch.data.model property reports the JVM's data model as "32" or "64";
                // the message below ties this brand's native libraries to a 32-bit JVM.
                if (System.getProperty("sun.arch.data.model").equals("32")) {
                    if (cbx_modelo.getSelectionModel().getSelectedItem() == null) {
                        Mensagem.mensagemAlerta("O modelo é obrigatório!");
                        cbx_modelo.requestFocus();
                    } else if (cbx_porta.getSelectionModel().getSelectedItem() == null) {
                        Mensagem.mensagemAlerta("A porta é obrigatória!");
                        cbx_modelo.requestFocus();
                    } else {
                        File file = new File(ControllerUtils.getDirFileINIBematech());

                        System.out.println("PATH: " + file.getAbsolutePath());

                        if (file.exists()) {

                            // The helper is created only after the driver INI file is rewritten
                            // with the current model, port and path; if the rewrite fails, ecf
                            // keeps its previous value.
                            if (trataArquivoBemafi(file)) {
                                ecf = new ECFUtils(new ECF_Bematech());
                            } else {
                                System.out.println("TA NO ALERTA        ");
                                Mensagem.mensagemAlerta("Erro ao alterar informações do BemaFI.ini!");
                            }

                        } else {
                            Mensagem.mensagemAlerta("Arquivo BemaFi32.ini não encontrado na pasta C:/Chef/Bin/.");
                        }

                    }
                } else {
                    Mensagem.mensagemErro("A versão do Java Instalado é 64 bits, \n"
                            + "para funcionamento correto das DLLs da Bematech \n"
                            + "substitua o Java para versão 32 Bits!");

                }

            } else if (isDaruma()) {
                ecf = new ECFUtils(new ECF_Daruma());
                System.out.println("CARREGANDO O ECF DA DARUMA");
            } else {
                ecf = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao conectar na impressora com as configurações informadas.");
        }
    }

    /**
     * Selects the port the printer reports, then writes it into the brand's driver configuration:
     * a key in the XML config for one brand, a full INI rewrite for the other.
     */
    private void setInformacoesArqImpressora() {
        try {
            cbx_porta.getSelectionModel().select(ecf.getPorta());
            if (isDaruma()) {
                ecf.setInformacaoXML("ECF", "PortaSerial", isNull(cbx_porta.getSelectionModel().getSelectedItem()));
            } else if (isBematech()) {
                trataArquivoBemafi(new File(ControllerUtils.getDirFileINIBematech()));

            }

        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao alterar porta no arquivo de Configuração da dll da impressora.");
        }

    }

    /**
     * A name is added only if no printer payment mean matches it ignoring case; existing entries
     * are trimmed and the caller passes trimmed text. The printer's reply array holds "OK" in slot
     * 0 on success.
     */
    private void cadastraMeioPagamento(String novoMeio) {
        boolean existe = false;
        for (String meioECF : meiosPagECF) {
            if (meioECF.trim().equalsIgnoreCase(novoMeio)) {
                existe = true;
            }
        }

        if (!existe) {
            String[] vetor = ecf.cadastraFormaPgto(Util.retiraAcentos(novoMeio.trim()));

            if (vetor[0].equals("OK")) {
                Mensagem.mensagemSucesso("Meio de Pagamento cadastrado com sucesso na ECF!");
                // Adding to the shared list makes the new mean appear at once in every payment
                // combo.
                meiosPagECF.add(Util.retiraAcentos(novoMeio.trim()));
                txt_novoMeioPagamento.setText("");
            } else {
                Mensagem.mensagemErro("Erro ao cadastrar o Meio de Pagamento na ECF!");
            }
        } else {
            Mensagem.mensagemErro("Meio de Pagamento já cadastrado na ECF!");
        }

    }

    @FXML
    private void validaMarcaSelecionada(ActionEvent event) {
        validaModelo();
    }

    /**
     * Shows the tab set for the selected brand: printer brands get seven tabs, NFCE gets only its
     * tab, anything else gets none. Every optional tab is removed first, so each is present at
     * most once and re-added in a fixed order.
     */
    public void validaModelo() {
        if (isECF()) {
            abas.getTabs().removeAll(abaAliquotas, abaMeios, abaRelatorios, abaTotalizadoresNF, abaOutrasFuncoes, abaAplicativo, abaSofthouse, NFCETab);
            abas.getTabs().addAll(abaAliquotas, abaMeios, abaRelatorios, abaTotalizadoresNF, abaOutrasFuncoes, abaAplicativo, abaSofthouse);
            carregaPortas();
        } else if (isNFCE()) {
            abas.getTabs().removeAll(abaAliquotas, abaMeios, abaRelatorios, abaTotalizadoresNF, abaOutrasFuncoes, abaAplicativo, abaSofthouse, NFCETab);
            abas.getTabs().addAll(NFCETab);
            // NFCE and the remaining brands have no model list, printer number or serial, so these
            // are cleared.
            cbx_modelo.getItems().clear();
            txt_numeroECF.setText(null);
            txt_numeroSerie.setText(null);
        } else {
            abas.getTabs().removeAll(abaAliquotas, abaMeios, abaRelatorios, abaTotalizadoresNF, abaOutrasFuncoes, abaAplicativo, abaSofthouse, NFCETab);
            cbx_modelo.getItems().clear();
            txt_numeroECF.setText(null);
            txt_numeroSerie.setText(null);
        }

    }

    /**
     * Queries the printer status into the map field and mirrors it on the status label. Only the
     * Livre state returns true; any other state, a Desligada situation or a null map returns
     * false.
     */
    public boolean validaECFLivre() {

        map = ecf.getStatusECF();
        boolean retorno = false;
        if (map != null) {
            // A powered-off or disconnected printer reports "Desligada" in the Situacao entry, and
            // then Estado is not read.
            if (map.get("Situacao").equals(EEstado.Desligada.name())) {
                Mensagem.mensagemAlerta("ECF Desligado ou Desconectado!");
                lb_statusImpressora.getStyleClass().clear();
                lb_statusImpressora.getStyleClass().add("label-error");
                lb_statusImpressora.setText(EEstado.Desligada.name());
            } else {
                lb_statusImpressora.setText(map.get("Estado").toString());
                // Only the free state clears the label's style classes and marks it green; the
                // busy states below change the text alone.
                if (map.get("Estado").equals(EEstado.Livre.name())) {
                    lb_statusImpressora.getStyleClass().clear();
                    lb_statusImpressora.getStyleClass().add("label-sucess");
                    lb_statusImpressora.setText("Liberado");
                    retorno = true;

                } else if (map.get("Estado").equals(EEstado.CupomAberto.name())) {
                    lb_statusImpressora.setText("Cupom Fiscal Aberto");

                } else if (map.get("Estado").equals(EEstado.Pagando.name())) {
                    lb_statusImpressora.setText("Efetuando Pagamento");

                } else if (map.get("Estado").equals(EEstado.ReducaoPendente.name())) {
                    lb_statusImpressora.setText("Redução Z Pendente");

                } else if (map.get("Estado").equals(EEstado.ECFBloqueada.name())) {
                    lb_statusImpressora.setText("Bloqueado até 23:59");

                }

            }
        } else {
            Mensagem.mensagemAlerta("ECF Desligado ou Desconectado!");
            lb_statusImpressora.setText(EEstado.Desligada.name());
        }

        return retorno;
    }

    private String carregaStatusHorarioVerao() {
        // Slot 1 of the helper's reply holds the daylight-saving status; the style class is added
        // without removing earlier ones, so repeated captures stack classes on the label.
        if (ecf.getStatusHorarioVerao()[1].equals("Desativado")) {
            lb_statusHorarioVerao.getStyleClass().add("label-error");
            return "Desativado";
        } else {
            lb_statusHorarioVerao.getStyleClass().add("label-sucess");
            return "Ativo";
        }
    }

    /**
     * Loads the Impressao and Caixa options into the form, decrypting the stored reduction
     * password.
     */
    private void getOutrasFuncoes() {
        if (iniECF.get("Impressao", "senhaEmitirRedZ") != null) {
            txt_senhaAutorizaEmitirRedZ.setText(CriptoUtils.decripto(iniECF.get("Impressao", "senhaEmitirRedZ"), "MD5", "AES"));
        }

        // Any value other than "0", for example "2", checks this box; a missing key leaves it
        // unchecked.
        chx_paraibaLegal.setSelected(iniECF.get("Impressao", "usaParaibaLegal") != null && !iniECF.get("Impressao", "usaParaibaLegal").equals("0") ? true : false);
        // Unlike the check above, only the exact value "1" checks this box.
        chx_geraBlocoX.setSelected(iniECF.get("Impressao", "geraBlocoX") != null && iniECF.get("Impressao", "geraBlocoX").equals("1") ? true : false);

        String tipoVendaECF = iniECF.get("Caixa", "tipoVendaECF", String.class);

        System.out.println("Tipo Venda: " + tipoVendaECF);

        // "A" in any case selects rounding; anything else, including a missing key, selects
        // truncation.
        if (tipoVendaECF != null && tipoVendaECF.equalsIgnoreCase("A")) {
            rbtArredondar.setSelected(true);
        } else {
            rbtTruncar.setSelected(true);
        }

    }

    /**
     * Mirror of getOutrasFuncoes: the password is encrypted before storage, the flags become
     * "1"/"0" and the sale mode becomes "A" or "T", the values getOutrasFuncoes reads back.
     */
    private void setOutrasFuncoes() {
        String senhaCriptografada = CriptoUtils.cripto(txt_senhaAutorizaEmitirRedZ.getText().trim(), "MD5", "AES");
        iniECF.put("Impressao", "senhaEmitirRedZ", isNull(senhaCriptografada));
        iniECF.put("Impressao", "usaParaibaLegal", chx_paraibaLegal.isSelected() ? "1" : "0");
        iniECF.put("Impressao", "geraBlocoX", chx_geraBlocoX.isSelected() ? "1" : "0");
        iniECF.put("Caixa", "tipoVendaECF", rbtArredondar.isSelected() ? "A" : "T");

        // For this brand the driver's XML config is also pointed at the same local folder for its
        // files, reports and auxiliary libraries.
        if (isDaruma()) {
            ecf.setInformacaoXML("START", "LocalArquivos", "C:\\Chef\\Bin\\");
            ecf.setInformacaoXML("START", "LocalArquivosRelatorios", "C:\\Chef\\Bin\\");
            ecf.setInformacaoXML("START", "PathBibliotecasAuxiliares", "C:\\Chef\\Bin\\");

        }

    }

    @FXML
    private void inverterRetorno(ActionEvent event) {
        if (isECF()) {
            try {

                // Slot 1 of the returned pair holds the stored value; both branches read the same
                // "ModoGaveta" key.
                String retorno = isDaruma() ? ecf.getInformacaoXML("ECF", "ModoGaveta")[1] : ecf.getInformacaoINI("Sistema", "ModoGaveta")[1];

                if (isDaruma()) {
                    ecf.setInformacaoXML("ECF", "ModoGaveta", retorno.trim().equals("0") ? "1" : "0");
                }

                if (isBematech()) {
                    ecf.setInformacaoINI("Sistema", "ModoGaveta", retorno.trim().equals("0") ? "1" : "0");
                }

                lb_statusGaveta.setText(ecf.getStatusGaveta());

            } catch (Exception e) {
                LogUtils.error(e);
                Mensagem.mensagemException(e);
            }
        } else {
            Mensagem.mensagemAlerta("Função indisponível para impressora DEMONSTRAÇÃO");
        }
    }

    @FXML
    private void testarGaveta(ActionEvent event) {
        if (isECF()) {
            if (ecf == null) {
                carregaECFByParametros();
            }

            if (validaECFLivre()) {
                ecf.abreGaveta();
            }
        } else {
            Mensagem.mensagemAlerta("Função indisponível para impressora DEMONSTRAÇÃO");
        }
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="INICIAL">
    private void limpaCampos() {
        txt_numeroSerie.setText("");
        txt_numeroECF.setText("");
        lb_statusHorarioVerao.setText("");
        lb_dataHoraImpressora.setText("");
        lb_dataUltimaRedZ.setText("");
        lb_dataMovUltRZ.setText("");
        lb_grandTotal.setText("");
        lb_statusGaveta.setText("");
    }

    /**
     * One-time form setup: the state list, input masks and lengths, the rate type group, and the
     * controls locked until a capture.
     */
    private void trataCampos() {
        for (UnidadeFederacaoEnum uf : UnidadeFederacaoEnum.values()) {
            cbx_estado_sh.getItems().add(uf.name());
        }

        txt_novoMeioPagamento.setText("");
        txt_novoRelGerencial.setText("");

        MaskFieldUtil.foneField(txt_telefone_sh);
        MaskFieldUtil.cepField(txt_cep_sh);
        MaskFieldUtil.cnpjField(txt_cnpj_sh);
        MaskFieldUtil.maxField(txt_inscEst_sh, 14);
        MaskFieldUtil.maxField(txt_inscMun_sh, 14);
        MaskFieldUtil.maxField(txt_razaoSocial_sh, 40);
        MaskFieldUtil.UpperCaseField(txt_razaoSocial_sh, 40);
        MaskFieldUtil.maxField(txt_laudoAplicativo, 10);
        MaskFieldUtil.maxField(txt_nomeAplicativoPAF, 50);
        MaskFieldUtil.maxField(txt_versaoAplicativo, 10);
        MaskFieldUtil.maxField(txt_versao_er, 5);
        MaskFieldUtil.maxField(txt_novoMeioPagamento, 15);
        MaskFieldUtil.maxField(txt_novoRelGerencial, 15);
        MaskFieldUtil.maxField(txt_descTNF, 15);
        MaskFieldUtil.monetaryField(txt_aliquota);
        MaskFieldUtil.maxField(txt_nomeAplicativoPAF, 40);
        MaskFieldUtil.maxField(txt_versaoAplicativo, 10);

        rbtServico.setToggleGroup(grupo2);

        rbtTributado.setToggleGroup(grupo2);

        // Serial and printer number can only come from a printer capture or the INI, never from
        // typing.
        txt_numeroSerie.setEditable(false);
        txt_numeroECF.setEditable(false);
        btn_leituraX.setDisable(true);
        btn_horarioVerao.setDisable(true);
        btn_inverterRetorno.setDisable(true);
        btn_testarGaveta.setDisable(true);
        // These tabs stay disabled until capturarImpressora succeeds.
        abaAliquotas.setDisable(true);
        abaTotalizadoresNF.setDisable(true);
        abaMeios.setDisable(true);
        abaRelatorios.setDisable(true);

        // Only a session profile described as "Administrador" can open the application and
        // software-house tabs.
        if (Sessao.perfil.getDescricao().equals("Administrador")) {
            abaAplicativo.setDisable(false);
            abaSofthouse.setDisable(false);
        } else {
            abaAplicativo.setDisable(true);
            abaSofthouse.setDisable(true);
        }

    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="UTIL">
    private void gravaIdentECFnoBanco() {
        try {

            // Single quotes in the serial are doubled so they stay inside the SQL string literal.
            String sql = "Select * from identificacao_ECF e where e.serie_ecf = '" + String.valueOf(txt_numeroSerie.getText()).replace("'", "''") + "'";

            // No record for this serial gives null, and a new object is created, so the
            // insert-or-merge choice below depends on whether the id is set.
            Identificacao_ecf idECF = DefaultDAO.identificacaoService.getByIDCustomQuery(sql, new Identificacao_ecf());
            if (idECF == null) {
                idECF = new Identificacao_ecf();
            }

            idECF.setId_empresa(Sessao.empresaLogada.getId_empresa());
            // Integer.parseInt throws NumberFormatException on an empty or non-numeric printer
            // number, which the catch at the end reports.
            idECF.setNumero_ecf(Integer.parseInt(txt_numeroECF.getText()));
            idECF.setSerie_ecf(txt_numeroSerie.getText());
            // A serial whose trimmed length is 21 contributes its 21st character as the additional
            // memory mark; any other length gives a single space.
            idECF.setMf_adicional(txt_numeroSerie.getText().trim().length() == 21 ? txt_numeroSerie.getText().substring(20, 21) : " ");
            idECF.setModelo(cbx_modelo.getSelectionModel().getSelectedItem());
            idECF.setMarca(cbx_marca.getSelectionModel().getSelectedItem());

            idECF.setVersao_sb(ecf.getVersao());

            // The installation date is the current time for the BEMATECH brand; for other brands
            // it is parsed from slot 1 of the printer's first-movement reply.
            Date dataHora = new Date();
            if (!cbx_marca.getValue().equalsIgnoreCase("BEMATECH")) {
                dataHora = Util.getDataHora(ecf.getDataHoraPrimeiroMovSB()[1]);
            }

            idECF.setDt_instalacao_sb(dataHora);
            idECF.setHora_instalacao_sb(dataHora);
            idECF.setTipo("ECF-IF");
            idECF.setCnpj_sh(Util.retiraCaracteresEspeciais(txt_cnpj_sh.getText()));
            idECF.setNome_fantasia_sh(txt_nomeFantasia_sh.getText());
            idECF.setContato_sh(txt_contato_sh.getText());
            idECF.setEmail_sh(txt_email_sh.getText());
            idECF.setBairro_sh(txt_bairro_sh.getText());
            idECF.setEndereco_sh(txt_endereco_sh.getText());
            idECF.setComplemento_sh(txt_complemento_sh.getText());
            idECF.setNumero_sh(Integer.parseInt(txt_numero_sh.getText()));
            idECF.setCep_sh(txt_cep_sh.getText().replace("-", ""));
            idECF.setCidade_sh(txt_cidade_sh.getText());
            idECF.setUf_sh(cbx_estado_sh.getSelectionModel().getSelectedItem());
            idECF.setIe_sh(Util.retiraCaracteresEspeciais(txt_inscEst_sh.getText()));
            idECF.setIm_sh(Util.retiraCaracteresEspeciais(txt_inscMun_sh.getText()));
            idECF.setRazao_sh(txt_razaoSocial_sh.getText());
            idECF.setTelefone_sh(txt_telefone_sh.getText());
            idECF.setNome_paf_ecf(txt_nomeAplicativoPAF.getText());
            idECF.setVersao_paf_ecf(txt_versaoAplicativo.getText());
            idECF.setNum_laudo_paf(txt_laudoAplicativo.getText());
            idECF.setDt_inicial(Util.asDate(txt_dataInicioLaudo.getValue()));
            idECF.setDt_final(Util.asDate(txt_dataFimLaudo.getValue()));
            idECF.setVersao_er(txt_versao_er.getText());

            // A null id means the record was not found by serial, so it is inserted; otherwise the
            // loaded record is merged.
            if (idECF.getId_identificacao_ecf() == null) {
                if (idECF.getDt_instalacao_sb() == null) {
                    idECF.setDt_instalacao_sb(new Date());
                }
                if (idECF.getHora_instalacao_sb() == null) {
                    idECF.setHora_instalacao_sb(new Date());
                }
                DefaultDAO.identificacaoService.insert(idECF);
            } else {
                if (idECF.getDt_instalacao_sb() == null) {
                    idECF.setDt_instalacao_sb(new Date());
                }
                if (idECF.getHora_instalacao_sb() == null) {
                    idECF.setHora_instalacao_sb(new Date());
                }
                DefaultDAO.identificacaoService.merge(idECF);
            }
            boolean existe = false;
                // A CNIEE entry matches when its brand starts with the selected brand ignoring
                // case, its model equals the model ignoring spaces and case, and its version
                // equals the firmware version ignoring dots. Example: "A B 1" matches "AB1" and
                // "01.00.02" matches "010002".
                for (Cniee c : Sessao.listCNIEE) {
                    if (c.getMarca().toUpperCase().startsWith(idECF.getMarca().toUpperCase()) && c.getModelo().replace(" ", "").equalsIgnoreCase(idECF.getModelo().replace(" ", "")) && c.getVersao().replace(".", "").equalsIgnoreCase(idECF.getVersao_sb().replace(".", ""))) {
                        existe = true;
                        String sqlCNIEE = "select * from cniee where identificacao = '" + c.getIdentificacao() + "';";
                        // Each matching entry is inserted only if no row with the same
                        // identificacao is in the table yet.
                        if (DefaultDAO.cnieeService.customSelect(sqlCNIEE, new Cniee()).isEmpty()) {
                            DefaultDAO.cnieeService.insert(c);
                        }
                    }
                }

                // With no match in the session list the record is still saved, but the user is
                // told the CNIEE could not be stored.
                if (!existe) {
                    Mensagem.mensagemErro("Não foi possível salvar o CNIEE para esta ECF-FI! \nEntre em Contato com o Suporte!");
                }

        } catch (NumberFormatException e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao gravar os dados da ECF no banco de dados!");

        }
    }

    /**
     * True only when the selected brand equals the DEMONSTRACAO constant name; no selection gives
     * false.
     */
    private boolean isDemonstracao() {
        boolean retorno = false;
        if (cbx_marca.getSelectionModel().getSelectedItem() != null && cbx_marca.getSelectionModel().getSelectedItem().equals(MarcaEnum.DEMONSTRACAO.name())) {
            retorno = true;
        }
        return retorno;
    }

    /**
     * True for the two printer brands only; DEMONSTRACAO, NFCE and no selection give false.
     */
    private boolean isECF() {
        boolean retorno = false;
        if (cbx_marca.getSelectionModel().getSelectedItem() != null && (cbx_marca.getSelectionModel().getSelectedItem().equals(MarcaEnum.DARUMA.name()) || cbx_marca.getSelectionModel().getSelectedItem().equals(MarcaEnum.BEMATECH.name()))) {
            retorno = true;
        }
        return retorno;
    }

    /**
     * True only when the selected brand equals the NFCE constant name; no selection gives false.
     */
    private boolean isNFCE() {
        boolean retorno = false;
        if (cbx_marca.getSelectionModel().getSelectedItem() != null) {
            System.out.println(cbx_marca.getSelectionModel().getSelectedItem());
            if (cbx_marca.getSelectionModel().getSelectedItem().equals(MarcaEnum.NFCE.name())) {
                retorno = true;
            }
        }
        return retorno;
    }

    /**
     * With no brand selected it shows an error and returns false; carregaECFByParametros calls
     * isBematech first and then this, so an empty brand shows the message twice.
     */
    private boolean isDaruma() {
        if (cbx_marca.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemErro("Não foi encontrado nenhuma impressora configurada com esta Marca.");
            return false;
        }

        if (cbx_marca.getSelectionModel().getSelectedItem().equals(MarcaEnum.DARUMA.name())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same check as isDaruma for the BEMATECH constant, with the same message when no brand is
     * selected.
     */
    private boolean isBematech() {
        if (cbx_marca.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemErro("Não foi encontrado nenhuma impressora configurada com esta Marca.");
            return false;
        }
        if (cbx_marca.getSelectionModel().getSelectedItem().equals(MarcaEnum.BEMATECH.name())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks run in order and stop at the first failure: model, then port, then the rate, payment
     * and report combos, which are joined with && so later groups are skipped once one fails.
     */
    private boolean validaCamposObrigatoriosECF() {
        boolean retorno = false;
        if (cbx_modelo.getSelectionModel().getSelectedItem() == null || cbx_modelo.getSelectionModel().getSelectedItem().isEmpty()) {
            Mensagem.mensagemAlerta("O Modelo da impressora é obrigatório!");
            abas.getSelectionModel().select(0);
            cbx_modelo.requestFocus();
        } else if (cbx_porta.getSelectionModel().getSelectedItem() == null || cbx_porta.getSelectionModel().getSelectedItem().isEmpty()) {
            Mensagem.mensagemAlerta("A porta de comunicação com a impressora é obrigatória!");
            abas.getSelectionModel().select(0);
            cbx_porta.requestFocus();
        } else if (validaCamposAliquotas() && validaCombosMeios() && validaCombosRelatorios()) {
            retorno = true;
        }
        return retorno;
    }

    /**
     * Fills the application and software-house tabs from the database record for the current
     * serial, or from DadosDesenvolvedora when there is none.
     */
    private void getDadosAplicativo() {

        String sql = "select * from identificacao_ecf i where i.serie_ecf = '" + String.valueOf(txt_numeroSerie.getText()).replace("'", "''") + "'";

        Identificacao_ecf id = DefaultDAO.identificacaoService.getByIDCustomQuery(sql, new Identificacao_ecf());
        if (id != null) {

            txt_razaoSocial_sh.setText(id.getRazao_sh());
            txt_cnpj_sh.setText(id.getCnpj_sh());
            txt_inscEst_sh.setText(id.getIe_sh());
            txt_inscMun_sh.setText(id.getIm_sh());
            txt_nomeFantasia_sh.setText(id.getNome_fantasia_sh());
            txt_contato_sh.setText(id.getContato_sh());
            txt_telefone_sh.setText(id.getTelefone_sh());
            txt_email_sh.setText(id.getEmail_sh());
            txt_endereco_sh.setText(id.getEndereco_sh());
            txt_numero_sh.setText(id.getNumero_sh() + "");
            txt_complemento_sh.setText(id.getComplemento_sh());
            txt_cep_sh.setText(id.getCep_sh());
            txt_bairro_sh.setText(id.getBairro_sh());
            txt_cidade_sh.setText(id.getCidade_sh());
            cbx_estado_sh.getSelectionModel().select(id.getUf_sh());
            txt_nomeAplicativoPAF.setText(id.getNome_paf_ecf());
            txt_versaoAplicativo.setText(id.getVersao_paf_ecf());
            txt_laudoAplicativo.setText(id.getNum_laudo_paf());
            txt_versao_er.setText(id.getVersao_er());
            // Dates go from Date to a "yyyy-MM-dd" string and back to LocalDate via ISO_DATE, so
            // for example a stored 5 March 2020 becomes "2020-03-05".
            txt_dataInicioLaudo.setValue(LocalDate.parse(Util.formataData(id.getDt_inicial(), "yyyy-MM-dd"), DateTimeFormatter.ISO_DATE));
            txt_dataFimLaudo.setValue(LocalDate.parse(Util.formataData(id.getDt_final(), "yyyy-MM-dd"), DateTimeFormatter.ISO_DATE));
        } else {
            DadosDesenvolvedora dd = new DadosDesenvolvedora();
            txt_razaoSocial_sh.setText(dd.getRazaoSocial());
            txt_cnpj_sh.setText(dd.getCnpj());
            txt_inscEst_sh.setText(dd.getIe());
            txt_inscMun_sh.setText(dd.getIm());
            txt_nomeFantasia_sh.setText(dd.getNomeFantasia());
            txt_contato_sh.setText(dd.getContato());
            txt_telefone_sh.setText(dd.getTelefone());
            txt_email_sh.setText(dd.getEmail());
            txt_endereco_sh.setText(dd.getEndereco());
            txt_numero_sh.setText(dd.getNumero() + "");
            txt_complemento_sh.setText(dd.getComplemento());
            txt_cep_sh.setText(dd.getCep());
            txt_bairro_sh.setText(dd.getBairro());
            txt_cidade_sh.setText(dd.getCidade());
            cbx_estado_sh.getSelectionModel().select(dd.getEstado());
            txt_nomeAplicativoPAF.setText(dd.getNomeAplicativo());
            txt_versaoAplicativo.setText(dd.getVersaoAplicativo());
            txt_laudoAplicativo.setText(dd.getLaudo());
            txt_versao_er.setText(dd.getVersaoER());
            txt_dataInicioLaudo.setValue(LocalDate.parse(Util.formataData(dd.getDataInicioLaudo(), "yyyy-MM-dd"), DateTimeFormatter.ISO_DATE));
            txt_dataFimLaudo.setValue(LocalDate.parse(Util.formataData(dd.getDataFimLaudo(), "yyyy-MM-dd"), DateTimeFormatter.ISO_DATE));
        }

    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="ABA MEIOS DE PAGTO">
    private void listaMeiosECF() {

        try {
            if (isECF()) {
                if (ecf == null) {
                    carregaECFByParametros();
                }
                meiosPagECF.clear();
                ecf.getFormasPgto().forEach(meio -> {
                    meiosPagECF.add(meio);
                });
            }
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemException(e);
        }

    }

    @FXML
    private void adicionarMeioPagto(ActionEvent event) {
        String meio = txt_novoMeioPagamento.getText().trim();
        if (!meio.isEmpty()) {
            try {
                if (isECF()) {

                    // Runs every time, so for one brand the driver INI file is rewritten with the
                    // current model and port before each attempt.
                    carregaECFByParametros();
                    if (validaECFLivre()) {
                        if (lb_statusImpressora.getText().equalsIgnoreCase("Redução Z Pendente")) {
                            Mensagem.mensagemErro("Não é possivel cadastrar se houver RZ Pendente!");
                        } else {
                            cadastraMeioPagamento(meio);
                        }
                    } else {
                        Mensagem.mensagemErro("Não é possivel cadastrar o Meio de Pagamento pois a ECF não está livre!");
                    }
                }

            } catch (Exception e) {
                LogUtils.error(e);
                Mensagem.mensagemErro("Erro ao adicionar o meio de pagamento: " + meio + " na ECF!");
            }
        } else {
            Mensagem.mensagemErro("O campo Meio de Pagamento é obrigatório!");
            txt_novoMeioPagamento.requestFocus();
        }
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="ABA RELATORIOS GERENCIAIS">
    @FXML
    private void adicionarRelGerencial(ActionEvent event) {

        String relGerencial = txt_novoRelGerencial.getText().trim();
        if (!relGerencial.isEmpty()) {
            try {
                if (isECF()) {
                    carregaECFByParametros();
                    if (validaECFLivre()) {
                        if (lb_statusImpressora.getText().equalsIgnoreCase("Redução Z Pendente")) {
                            Mensagem.mensagemErro("Não é possivel cadastrar se houver RZ Pendente!");
                        } else {
                            cadastraRelGerencial(relGerencial);
                        }
                    } else {
                        Mensagem.mensagemErro("Não é possivel cadastrar o Relatório Gerencial pois a ECF não está livre!");
                    }
                }
            } catch (Exception e) {
                LogUtils.error(e);
                Mensagem.mensagemErro("Erro ao adicionar o RelGerencial: " + relGerencial + " na ECF!");
            }
        } else {
            Mensagem.mensagemErro("O campo Relatório Gerencial é obrigatório!");
            txt_novoRelGerencial.requestFocus();
        }
    }

    /**
     * Replaces the report list with the printer's reports, keeping only the text before the first
     * "=" of each entry; for example "ABC=1" becomes "ABC".
     */
    private void listaRelGerenciaisECF() {
        try {
            if (isECF()) {
                if (ecf == null) {
                    carregaECFByParametros();
                }
                relGerencialesECF.clear();
                ecf.getRelGerenciais().forEach(relGerencial -> relGerencialesECF.add(relGerencial.split("=")[0]));

            }
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao listar os Relatórios Gerenciais!");
        }

    }

    /**
     * Trims both sides before the case-insensitive comparison; on an "OK" reply the
     * accent-stripped name is added to the list shared by all report combos.
     */
    private void cadastraRelGerencial(String novoRG) {
        boolean existe = false;
        for (String relatorioECF : relGerencialesECF) {
            if (relatorioECF.trim().equalsIgnoreCase(novoRG.trim())) {
                existe = true;
            }
        }

        if (!existe) {
            String[] vetor = ecf.cadastraRelGerencial(Util.retiraAcentos(novoRG.trim()));

            if (vetor[0].equals("OK")) {
                Mensagem.mensagemSucesso("O Relatório Gerencial " + Util.retiraAcentos(novoRG.trim()) + " foi cadastrado com sucesso!");
                relGerencialesECF.add(Util.retiraAcentos(novoRG.trim()));
                txt_novoRelGerencial.setText("");
            } else {
                Mensagem.mensagemErro("Erro ao cadastrar o relatório gerencial!");
            }

        } else {
            Mensagem.mensagemErro("Relatório Gerencial já cadastrado na ECF!");
        }

    }

    /**
     * Stores each report combo's 1-based selected index under a fixed key in RelGerenciais; a
     * combo with no selection is stored as 0.
     */
    private void setRelGerenciais() {
        try {
            iniECF.put("RelGerenciais", "Administrativos", cbx_totAdministrativos.getSelectionModel().getSelectedIndex() + 1);
            iniECF.put("RelGerenciais", "Identificacao", cbx_totIdentificacaoECF.getSelectionModel().getSelectedIndex() + 1);
            iniECF.put("RelGerenciais", "ItensCancelados", cbx_totItensCancelados.getSelectionModel().getSelectedIndex() + 1);
            iniECF.put("RelGerenciais", "EncerramentoCaixa", cbx_totEncerramentoCaixa.getSelectionModel().getSelectedIndex() + 1);
            iniECF.put("RelGerenciais", "FechamentoMesas", cbx_totFechamentoMesas.getSelectionModel().getSelectedIndex() + 1);
            iniECF.put("RelGerenciais", "ItensTransferidos", cbx_totItensTransferidos.getSelectionModel().getSelectedIndex() + 1);
            iniECF.put("RelGerenciais", "MeiosPagamento", cbx_totMeiosPagamento.getSelectionModel().getSelectedIndex() + 1);
            iniECF.put("RelGerenciais", "MesasAbertas", cbx_totMesasAbertas.getSelectionModel().getSelectedIndex() + 1);
            iniECF.put("RelGerenciais", "ParametrosProgramados", cbx_totParametrosProgramados.getSelectionModel().getSelectedIndex() + 1);
            iniECF.put("RelGerenciais", "TransferenciaMesas", cbx_totTransfMesas.getSelectionModel().getSelectedIndex() + 1);
            iniECF.put("RelGerenciais", "ConferenciaMesa", cbx_totConfMesa.getSelectionModel().getSelectedIndex() + 1);
            iniECF.put("RelGerenciais", "NotaPromissoria", cbx_notaPromissoria.getSelectionModel().getSelectedIndex() + 1);
            iniECF.put("RelGerenciais", "EntregaDelivery", cbx_EntregaDelivery.getSelectionModel().getSelectedIndex() + 1);
        } catch (Exception e) {
            LogUtils.error(e);
        }

    }

    /**
     * Reverse of setRelGerenciais: a stored 4 selects index 3 and a missing key selects index 0. A
     * non-numeric value stops the method at that key, and the later combos keep their selection.
     */
    private void getRelGerenciais() {
        try {
            cbx_totAdministrativos.getSelectionModel().select(iniECF.get("RelGerenciais", "Administrativos") != null ? Integer.parseInt(iniECF.get("RelGerenciais", "Administrativos")) - 1 : 0);
            cbx_totIdentificacaoECF.getSelectionModel().select(iniECF.get("RelGerenciais", "Identificacao") != null ? Integer.parseInt(iniECF.get("RelGerenciais", "Identificacao")) - 1 : 0);
            cbx_totItensCancelados.getSelectionModel().select(iniECF.get("RelGerenciais", "ItensCancelados") != null ? Integer.parseInt(iniECF.get("RelGerenciais", "ItensCancelados")) - 1 : 0);
            cbx_totEncerramentoCaixa.getSelectionModel().select(iniECF.get("RelGerenciais", "EncerramentoCaixa") != null ? Integer.parseInt(iniECF.get("RelGerenciais", "EncerramentoCaixa")) - 1 : 0);
            cbx_totFechamentoMesas.getSelectionModel().select(iniECF.get("RelGerenciais", "FechamentoMesas") != null ? Integer.parseInt(iniECF.get("RelGerenciais", "FechamentoMesas")) - 1 : 0);
            cbx_totItensTransferidos.getSelectionModel().select(iniECF.get("RelGerenciais", "ItensTransferidos") != null ? Integer.parseInt(iniECF.get("RelGerenciais", "ItensTransferidos")) - 1 : 0);
            cbx_totMeiosPagamento.getSelectionModel().select(iniECF.get("RelGerenciais", "MeiosPagamento") != null ? Integer.parseInt(iniECF.get("RelGerenciais", "MeiosPagamento")) - 1 : 0);
            cbx_totMesasAbertas.getSelectionModel().select(iniECF.get("RelGerenciais", "MesasAbertas") != null ? Integer.parseInt(iniECF.get("RelGerenciais", "MesasAbertas")) - 1 : 0);
            cbx_totParametrosProgramados.getSelectionModel().select(iniECF.get("RelGerenciais", "ParametrosProgramados") != null ? Integer.parseInt(iniECF.get("RelGerenciais", "ParametrosProgramados")) - 1 : 0);
            cbx_totTransfMesas.getSelectionModel().select(iniECF.get("RelGerenciais", "TransferenciaMesas") != null ? Integer.parseInt(iniECF.get("RelGerenciais", "TransferenciaMesas")) - 1 : 0);
            cbx_totConfMesa.getSelectionModel().select(iniECF.get("RelGerenciais", "ConferenciaMesa") != null ? Integer.parseInt(iniECF.get("RelGerenciais", "ConferenciaMesa")) - 1 : 0);
            cbx_notaPromissoria.getSelectionModel().select(iniECF.get("RelGerenciais", "NotaPromissoria") != null ? Integer.parseInt(iniECF.get("RelGerenciais", "NotaPromissoria")) - 1 : 0);
            cbx_EntregaDelivery.getSelectionModel().select(iniECF.get("RelGerenciais", "EntregaDelivery") != null ? Integer.parseInt(iniECF.get("RelGerenciais", "EntregaDelivery")) - 1 : 0);
        } catch (NumberFormatException e) {
            LogUtils.error(e);
        }
    }

    /**
     * Handler wrapper that rebinds the report combos to the shared list.
     */
    private void atualizaCamposRelGerenciais(ActionEvent event) {
        atualizaComboxRelGerenciais();
    }

    /**
     * All thirteen combos share the one list instance, so an added or reloaded report appears in
     * each of them.
     */
    public void atualizaComboxRelGerenciais() {

        cbx_totAdministrativos.setItems(relGerencialesECF);
        cbx_totFechamentoMesas.setItems(relGerencialesECF);
        cbx_totEncerramentoCaixa.setItems(relGerencialesECF);
        cbx_totIdentificacaoECF.setItems(relGerencialesECF);
        cbx_totItensCancelados.setItems(relGerencialesECF);
        cbx_totItensTransferidos.setItems(relGerencialesECF);
        cbx_totMeiosPagamento.setItems(relGerencialesECF);
        cbx_totMesasAbertas.setItems(relGerencialesECF);
        cbx_totTransfMesas.setItems(relGerencialesECF);
        cbx_totConfMesa.setItems(relGerencialesECF);
        cbx_notaPromissoria.setItems(relGerencialesECF);
        cbx_totParametrosProgramados.setItems(relGerencialesECF);
        cbx_EntregaDelivery.setItems(relGerencialesECF);
    }

    /**
     * Requires ten of the report combos; the promissory-note and delivery combos are not checked,
     * so they can be saved with no selection as 0.
     */
    private boolean validaCombosRelatorios() {
        boolean retorno = false;
        if (cbx_totAdministrativos.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemAlerta("O Relatório Administrativo é obrigatório!");
            abas.getSelectionModel().select(3);
        } else if (cbx_totConfMesa.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemAlerta("O Relatório de Conferência de Mesas é obrigatório!");
            abas.getSelectionModel().select(3);
        } else if (cbx_totEncerramentoCaixa.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemAlerta("O Relatório de Encerramento de Caixa é obrigatório!");
            abas.getSelectionModel().select(3);
        } else if (cbx_totFechamentoMesas.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemAlerta("O Relatório de Fechamento de Mesas é obrigatório!");
            abas.getSelectionModel().select(3);
        } else if (cbx_totIdentificacaoECF.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemAlerta("O Relatório de Identificação da ECF é obrigatório!");
            abas.getSelectionModel().select(3);
        } else if (cbx_totItensCancelados.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemAlerta("O Relatório de Itens Cancelados é obrigatório!");
            abas.getSelectionModel().select(3);
        } else if (cbx_totItensTransferidos.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemAlerta("O Relatório de Itens Transferidos é obrigatório!");
            abas.getSelectionModel().select(3);
        } else if (cbx_totMeiosPagamento.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemAlerta("O Relatório de Meios de Pagamento é obrigatório!");
            abas.getSelectionModel().select(3);
        } else if (cbx_totParametrosProgramados.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemAlerta("O Relatório de Parâmetros Programados é obrigatório!");
            abas.getSelectionModel().select(3);
        } else if (cbx_totTransfMesas.getSelectionModel().getSelectedItem() == null) {
            Mensagem.mensagemAlerta("O Relatório de Transferência de Mesas é obrigatório!");
            abas.getSelectionModel().select(3);
        } else {
            retorno = true;
        }

        return retorno;

    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="VALIDACOES">
    private boolean validaCombosMeios() {
        boolean retorno = true;
        for (Node node : vBoxMeios.getChildren()) {
            if (node.getId() != null) {
                ComboBox combo = (ComboBox) node;

                if (combo.getSelectionModel().getSelectedItem() == null) {
                    Mensagem.mensagemAlerta("O meio de pagamento de " + node.getId() + " é obrigatório!");
                    abas.getSelectionModel().select(2);
                    retorno = false;

                }
            }

        }

        return retorno;

    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="ABA APLICATIVO">
    @FXML
    private void mudarHorarioVerao(ActionEvent event) {
        if (isECF()) {
            if (ecf == null) {
                carregaECFByParametros();
            }
            if (validaECFLivre()) {
                if (ecf.alteraHorarioVerao()[0].equals("OK")) {
                    Mensagem.mensagemSucesso("Horário de verão alterado com sucesso!");
                } else {
                    Mensagem.mensagemErro("Erro ao alterar o horário de verão da ECF!");
                }
            }
        } else {
            Mensagem.mensagemAlerta("Função indisponível para impressora DEMONSTRAÇÃO");
        }
    }

    @FXML
    private void buscarAplicativo(ActionEvent event) {
        String arquivo = FileChooserUtils.getFile();
        txt_nomeAplicativoPAF.setText(arquivo == null ? "" : new File(arquivo).getName().toUpperCase());
    }

    //</editor-fold>
    private void geraArquivoAuxiliar() {
        new PAF();
        PAF.AUXILIAR.put("cli.razao", Sessao.empresaLogada.getRazao_social());
        PAF.AUXILIAR.put("cli.cnpj", Util.retiraCaracteresEspeciais(Sessao.empresaLogada.getCnpj()));
        PAF.AUXILIAR.put("cli.ie", Util.retiraCaracteresEspeciais(Sessao.empresaLogada.getIe()));

        String im = Sessao.empresaLogada.getIm();

        // A null or empty municipal registration is written as "ISENTO".
        PAF.AUXILIAR.put("cli.im", im != null && !im.isEmpty() ? Util.retiraCaracteresEspeciais(im) : "ISENTO");

        String sqlEstado = "select s.uf from empresa e\n"
                + "inner join estado s on e.id_estado = s.id_estado where e.id_empresa = " + Sessao.empresaLogada.getId_empresa();

        String estado = DefaultDAO.empresaService.CustomQueryString(sqlEstado);

        PAF.AUXILIAR.put("cli.estado", estado);
        PAF.AUXILIAR.put("cli.perfil", Sessao.empresaLogada.getPerfil());

        PAF.AUXILIAR.put("paf.nome", txt_nomeAplicativoPAF.getText());
        PAF.AUXILIAR.put("paf.versao", txt_versaoAplicativo.getText());
        PAF.AUXILIAR.put("paf.er", Util.retiraCaracteresEspeciais(txt_versao_er.getText()));
        PAF.AUXILIAR.put("out.laudo", Util.retiraCaracteresEspeciais(txt_laudoAplicativo.getText()));
        PAF.AUXILIAR.put("out.dtInicioLaudo", Util.formataLocalDate(txt_dataInicioLaudo.getValue()));
        PAF.AUXILIAR.put("out.dtFimLaudo", Util.formataLocalDate(txt_dataFimLaudo.getValue()));
        PAF.AUXILIAR.put("paf.paraiba_legal", chx_paraibaLegal.isSelected() ? "1" : "0");

        // These values come from the live printer helper, so the save path needs ecf built
        // beforehand.
        PAF.AUXILIAR.put("ecf.serie", ecf.getNumeroSerie());
        PAF.AUXILIAR.put("ecf.sequencial", ecf.getNumeroECF());
        PAF.AUXILIAR.put("ecf.gt", ecf.getGT());

        PAF.AUXILIAR.put("sh.razao", txt_razaoSocial_sh.getText());
        PAF.AUXILIAR.put("sh.fantasia", txt_nomeFantasia_sh.getText());
        PAF.AUXILIAR.put("sh.cnpj", Util.retiraCaracteresEspeciais(txt_cnpj_sh.getText()));
        PAF.AUXILIAR.put("sh.ie", Util.retiraCaracteresEspeciais(txt_inscEst_sh.getText()));
        PAF.AUXILIAR.put("sh.im", Util.retiraCaracteresEspeciais(txt_inscMun_sh.getText()));
        PAF.AUXILIAR.put("sh.logradouro", txt_endereco_sh.getText());
        PAF.AUXILIAR.put("sh.numero", txt_numero_sh.getText());
        PAF.AUXILIAR.put("sh.complemento", txt_complemento_sh.getText());
        PAF.AUXILIAR.put("sh.bairro", txt_bairro_sh.getText());
        PAF.AUXILIAR.put("sh.cep", Util.retiraCaracteresEspeciais(txt_cep_sh.getText()));
        PAF.AUXILIAR.put("sh.cidade", txt_cidade_sh.getText());
        PAF.AUXILIAR.put("sh.uf", cbx_estado_sh.getSelectionModel().getSelectedItem());
        PAF.AUXILIAR.put("sh.contato", txt_contato_sh.getText());
        PAF.AUXILIAR.put("sh.fone", Util.retiraCaracteresEspeciais(txt_telefone_sh.getText()));
        PAF.AUXILIAR.put("sh.email", txt_email_sh.getText());

        // Errors from creating or encrypting the file are only logged, so salvar goes on and still
        // stores the INI.
        try {
            Util.verificaSeExiste(ControllerUtils.dirAuxiliar);
            Util.criptografar(ControllerUtils.dirAuxiliar, PAF.AUXILIAR);
        } catch (Exception e) {
            LogUtils.error(e);
        }

    }

    /**
     * Registers a rate code on the printer if it is not already in the printer list, comparing
     * case-insensitively. The helper is rebuilt, the printer must be free, and on success the rate
     * list and saved selections are reloaded.
     */
    private void cadastraNovaAliquota(String aliquota) {
        boolean existe = false;
        for (String aliqECF : aliquotasECF) {
            if (aliqECF.trim().equalsIgnoreCase(aliquota)) {
                existe = true;
            }
        }

        if (!existe) {
            carregaECFByParametros();
            if (validaECFLivre()) {

                String[] vetor = ecf.cadastraAliquota(aliquota);

                if (vetor[0].equals("OK")) {
                    Mensagem.mensagemSucesso("Aliquota cadastrada com sucesso na ECF!");
                    listaAliquotasECF();
                    getAliquotas();
                    txt_aliquota.setText("");
                } else {
                    Mensagem.mensagemErro("Erro ao cadastrar a Aliquota na ECF!");
                    // On failure the helper's accumulated replies are shown after the generic
                    // message.
                    Mensagem.mensagemErro(ecf.getRetornos());
                }
            } else {
                Mensagem.mensagemErro("Não é possivel cadastrar a Aliquota pois a ECF não está livre!");
            }

        } else {
            Mensagem.mensagemErro("Aliquota já cadastrada na ECF!");
        }
    }

    @FXML
    private void adicionarAliquota(ActionEvent event) {
        if (txt_aliquota.getText().trim().isEmpty()) {
            Mensagem.mensagemAlerta("A Aliquota é obrigatória!");
            txt_aliquota.requestFocus();
        } else {
            cadastraNovaAliquota(rbtTributado.isSelected() ? "T" + txt_aliquota.getText().replace(",", "").trim() : "S" + txt_aliquota.getText().replace(",", "").trim());
        }
    }

    /**
     * Adds a label and a combo for each of the company's payment forms with usar A or R and
     * flagged for ECF use, ordered by forma. Only the combo gets an id, the form description,
     * which becomes its INI key and marks it for the get/set/validate loops.
     */
    private void listaFormasDoBanco() {
        String sql = "select * from forma_quitacao f "
                + "           where f.id_empresa = " + Sessao.empresaLogada.getId_empresa() + " "
                + "             and f.usar in ('A', 'R')  "
                + "              and f.`usado_ECF`=1  "
                + "                 order by f.forma";

        Sessao.defaultDAO.formaQuitacaoService.customSelect(sql, new Forma_quitacao())
                .forEach((Forma_quitacao f) -> {
                    Label rotulo = new Label(f.getDescricao());
                    rotulo.setStyle("-fx-font-size: 9px; -fx-font-weight: bold; -fx-text-fill: #9e9d9d");
                    rotulo.setPrefHeight(32);
                    // Every combo uses the same meiosPagECF list as its items, so they all show
                    // the printer's payment means.
                    ComboBox combo = new ComboBox(meiosPagECF);
                    combo.setId(f.getDescricao());
                    combo.setPrefHeight(32);
                    combo.setPrefWidth(535);
                    vBoxMeios.getChildren().add(rotulo);
                    vBoxMeios.getChildren().add(combo);

                });
    }

    /**
     * Same layout for the company's active taxes with situation T or S; each combo's id is the tax
     * description and its items are the shared aliquotasECF list. Query errors are only logged,
     * leaving the rate tab empty.
     */
    private void listaAliquotasTribBanco() {
        try {
            String sql = "select *\n"
                    + "       from tributo t\n"
                    + "       where t.situaco_tributaria in ('T','S')\n"
                    + "         and t.id_empresa = " + Sessao.empresaLogada.getId_empresa() + "\n"
                    + "         and t.inativo = 0;";

            DefaultDAO.tributoService.customSelect(sql, new Tributo()).forEach((Tributo a) -> {
                Label rotulo = new Label(a.getDescricao());
                rotulo.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: #9e9d9d");
                rotulo.setPrefHeight(32);
                ComboBox combo = new ComboBox(aliquotasECF);
                combo.setId(a.getDescricao());
                combo.setPrefHeight(32);
                combo.setPrefWidth(535);
                vBoxAliquotas.getChildren().add(rotulo);
                vBoxAliquotas.getChildren().add(combo);

            });
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    /**
     * Replaces the rate list with the rates registered on the printer, building the helper on
     * demand.
     */
    private void listaAliquotasECF() {
        try {
            if (isECF()) {
                if (ecf == null) {
                    carregaECFByParametros();
                }
                aliquotasECF.clear();
                List<String> aliquotas = ecf.getAliquotasCadastradas();
                aliquotas.forEach(aliqECF -> aliquotasECF.add(aliqECF));
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    /**
     * Selects each rate combo from the Aliquotas section: a stored 2 selects index 1, and a
     * missing key selects index 0.
     */
    private void getAliquotas() {
        try {
            vBoxAliquotas.getChildren().stream().filter(v -> v.getId() != null).forEach(v -> {
                ComboBox combo = (ComboBox) v;
                combo.getSelectionModel().select(iniECF.get("Aliquotas", v.getId()) != null ? Integer.parseInt(iniECF.get("Aliquotas", v.getId())) - 1 : 0);

            });
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro não foi possivel localizar a Aliquota!");
        }

    }

    /**
     * Stores each rate combo's 1-based selected index under its tax description; no selection is
     * stored as 0.
     */
    private void setAliquotas() {

        try {
            vBoxAliquotas.getChildren().stream().filter(v -> v.getId() != null).forEach(v -> {
                ComboBox combo = (ComboBox) v;
                iniECF.put("Aliquotas", v.getId(), combo.getSelectionModel().getSelectedIndex() + 1);
            });
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao salvar os parâmetros das Aliquotas!");

        }

    }

    /**
     * Checks every rate combo, shows an alert for each empty one, and returns false if any was
     * empty.
     */
    private boolean validaCamposAliquotas() {
        boolean retorno = true;

        for (Node node : vBoxAliquotas.getChildren()) {
            if (node.getId() != null) {
                ComboBox combo = (ComboBox) node;

                if (combo.getSelectionModel().getSelectedItem() == null) {
                    Mensagem.mensagemAlerta("A Aliquota de " + node.getId() + " é obrigatória!");
                    abas.getSelectionModel().select(1);
                    retorno = false;

                }
            }

        }

        return retorno;
    }

    //<editor-fold defaultstate="collapsed" desc="RECURSOS">
    private boolean trataArquivoBemafi(File file) {
        try {
            System.out.println("TRATANDO O OOOOOOO ARQUIVO BEMAFIIIII");
            List<String> linhas = lerArquivo(file);

            for (int i = 0; i < linhas.size(); i++) {
                if (linhas.get(i).toUpperCase().startsWith("PROTOCOLOUNICO")) {
                    // Models with this prefix get protocol "1"; every other model gets "0".
                    String protocolo = cbx_modelo.getSelectionModel().getSelectedItem().startsWith("MP4200") ? "1" : "0";
                    linhas.set(i, "ProtocoloUnico = " + protocolo);

                } else if (linhas.get(i).toUpperCase().startsWith("PATH")) {
                    linhas.set(i, "Path = C:\\Chef\\Bin\\");

                } else if (linhas.get(i).toUpperCase().startsWith("PORTA")) {
                    // Example: a line "porta=COM1" becomes "Porta = " followed by the selected
                    // port; with no port selected it ends in "null".
                    linhas.set(i, "Porta = " + cbx_porta.getSelectionModel().getSelectedItem());
                }
            }

            escreverArquivo(linhas, file);

            return true;
        } catch (Exception e) {
            System.out.println("EXCEPTIONNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNN");
            e.printStackTrace();
            LogUtils.error(e);
            return false;
        }

    }

    /**
     * Reads the whole file into a list, one entry per line without line terminators.
     */
    private List<String> lerArquivo(File bemafi) throws FileNotFoundException, FileNotFoundException, IOException {
        List<String> linhas;
        try (FileReader fr = new FileReader(bemafi);
                BufferedReader br = new BufferedReader(fr);) {
            linhas = new ArrayList<>();
            br.lines().forEach(l -> {
                linhas.add(l);
            });
            br.close();
        }

        return linhas;
    }

    /**
     * Overwrites the file, ending every line with CRLF, so the rewritten file keeps Windows line
     * endings.
     */
    private void escreverArquivo(List<String> linhas, File file) throws IOException {
        try (FileWriter fw = new FileWriter(file);) {

            for (String linha : linhas) {
                fw.write(linha + "\r\n");
                fw.flush();
            }

        }
    }
    //</editor-fold>

    @FXML
    private void adicionarTNF(ActionEvent event) {
        try {
            if (txt_descTNF.getText().trim().isEmpty()) {
                Mensagem.mensagemAlerta("Descrição do Totalizador Não Fiscal é obrigatório!");
                txt_descTNF.requestFocus();
            } else {
                String[] retorno = ecf.cadastraTotalizadorNF(txt_descTNF.getText());
                if (retorno[0].equals("OK")) {
                    Mensagem.mensagemSucesso("Totalizador Não Fiscal cadastrado com sucesso!");
                } else {
                    Mensagem.mensagemAlerta("Verifique se a impressora está disponivel e se ela não teve nenhum movimento após a RZ!");
                }
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }

    }

    /**
     * Loads the three non-fiscal totalizer names from the TNF section; missing keys leave the
     * fields empty.
     */
    private void getTotalizadoresNF() {
        try {
            iptTotRecNotinha.setText(iniECF.get("TNF", "recebimentos"));
            iptTotSangria.setText(iniECF.get("TNF", "sangria"));
            iptTotSuprimento.setText(iniECF.get("TNF", "suprimento"));
        } catch (Exception e) {
            LogUtils.error(e);
        }

    }

    /**
     * Writes the three totalizer fields to the TNF section as typed, with no validation.
     */
    private void setTotNaoFiscais() {
        try {
            iniECF.put("TNF", "recebimentos", iptTotRecNotinha.getText());
            iniECF.put("TNF", "sangria", iptTotSangria.getText());
            iniECF.put("TNF", "suprimento", iptTotSuprimento.getText());
        } catch (Exception e) {
            LogUtils.error(e);
        }

    }

    @FXML
    private void carregarNFCE(Event event) throws IOException {

        AnchorPane pane = (AnchorPane) new FXMLLoader(getClass().getResource("/fxml/NFCeFXML.fxml")).load();

        pane.setPrefSize(ancNFCE.getWidth(), ancNFCE.getHeight() - 100);
        ancNFCE.getChildren().setAll(pane);

    }

    /**
     * Accessors for state that no other method in this class reads or writes.
     */
    public List<Ibpt> getListaTemporaria() {
        return listaTemporaria;
    }

    public void setListaTemporaria(List<Ibpt> listaTemporaria) {
        this.listaTemporaria = listaTemporaria;
    }

    public ProgressBar getProgress() {
        return progress;
    }

    public void setProgress(ProgressBar progress) {
        this.progress = progress;
    }

    public int getMax() {
        return max;
    }

    public int getPercentual() {
        return percentual;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setPercentual(int percentual) {
        this.percentual = percentual;
    }

}
