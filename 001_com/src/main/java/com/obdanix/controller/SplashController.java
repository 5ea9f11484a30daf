/*
 * Starts the application from the splash screen. On JavaFX initialize it shows the company name,
 * decrypted from the ini config, and then launches a daemon Task. That task loads the terminal
 * parameters and runs a one-row select against a long list of tables. It then moves to the FX
 * thread to refresh the ibpt table and connect the fiscal printer in production mode, check the
 * company record and license, and open the next stage by terminal type. State is shared through
 * static fields of SessaoController and MainApp, which the task both reads and writes. The private
 * helpers near the end compare version folder names on a server share and copy the newest build
 * locally.
 */
package com.obdanix.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallato.ws.ServicoUsuario;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Administradora;
import com.obdanix.ECF.model.Administradora_bandeira;
import com.obdanix.ECF.model.Ambiente;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Bairro;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Cheque;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Colaborador;
import com.obdanix.ECF.model.Configuracao_couvert;
import com.obdanix.ECF.model.Cupom_fiscal;
import com.obdanix.ECF.model.Cupom_item;
import com.obdanix.ECF.model.Empresa;
import com.obdanix.ECF.model.Estado;
import com.obdanix.ECF.model.Estoque;
import com.obdanix.ECF.model.Estoque_produto;
import com.obdanix.ECF.model.Fechamento_caixa;
import com.obdanix.ECF.model.Ficha_tecnica;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Fornecedor;
import com.obdanix.ECF.model.Grupo;
import com.obdanix.ECF.model.Ibpt;
import com.obdanix.ECF.model.Identificacao_ecf;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Ncm;
import com.obdanix.ECF.model.Parametro;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Plano_contas;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Recado;
import com.obdanix.ECF.model.Recebimento;
import com.obdanix.ECF.model.Reducao_z;
import com.obdanix.ECF.model.Regiao;
import com.obdanix.ECF.model.Relatorio_Gerencial;
import com.obdanix.ECF.model.Resultado;
import com.obdanix.ECF.model.Sabor_pizza;
import com.obdanix.ECF.model.Setor;
import com.obdanix.ECF.model.Subgrupo;
import com.obdanix.ECF.model.Telefone;
import com.obdanix.ECF.model.Totalizador;
import com.obdanix.ECF.model.Transacao_tef;
import com.obdanix.ECF.model.Transferencia;
import com.obdanix.ECF.model.Transferencia_Item;
import com.obdanix.ECF.model.Tributo;
import com.obdanix.ECF.model.Unidade;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.app.MainApp;
import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.Context;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.ValidadorCPFeCNPJ;
import com.obdanix.pojo.IbptPojo;
import com.obdanix.pojo.Keygen;
import com.obdanix.pojo.SessaoNfceStatus;
import com.obdanix.pojo.TipoTerminal;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.ini4j.Ini;

public class SplashController implements Initializable {

    /**
     * Thread that runs the startup Task; the runLater block interrupts it at several points once
     * the UI work has taken over.
     */
    Thread thread;
    /**
     * Parsed config file read by carregaDadosEmpresaLogada; it stays null if that read failed with
     * an IOException.
     */
    Ini iniMetre;
    /**
     * Primary stage captured in initialize before the task starts, so the runLater block can hand
     * it to startFiliais, startLogin or startMain.
     */
    private Stage login;
    /**
     * Written on the task thread and read later inside Platform.runLater; false sends the user to
     * the "configuration file not found" alert and exits.
     */
    private boolean carregouParametros = false;

    @FXML
    private Label lblVerificacao;

    @FXML
    private Label lblNomeEmpresa;

    @FXML
    private ProgressBar pgBar;

    @FXML
    private AnchorPane conteudo;

    @FXML
    private Label lb_versao;
    /**
     * Set only when the ibpt table needs a refresh; the download thread updates its label and
     * closes its window through it.
     */
    LoadingController loadingController = null;
    /**
     * Static progress counter that starts at 1 and grows by one per downloaded ibpt row; it is
     * shared by every refresh in the same JVM.
     */
    static int ibptProgressCount = 1;

    /**
     * Runs on the FX thread after FXML injection, so the labels exist here. The stage is captured
     * and the controller registered in AppControllerController before iniciaThread, because the
     * task's runLater block relies on both.
     */
    public void initialize(URL url, ResourceBundle rb) {
        login = MainApp.palco;
        AppControllerController.splashController = this;
        // Shows the hard-coded version label followed by the current year taken from
        // LocalDate.now().
        lb_versao.setText("Versão 2.5.E  - " + LocalDate.now().getYear());
        carregaDadosEmpresaLogada();
        iniciaThread();
    }

    /**
     * Builds the startup Task, binds the splash label and bar to it, then starts it on a named
     * daemon thread. Database work happens on that thread, and all window handling is posted back
     * to the FX thread.
     */
    public void iniciaThread() {
        Task task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    updateMessage("Carregando Parametros do Terminal...");
                    System.out.println("CARREGANDO PARAMETROS LOCAIS");
                    // Returns whether the local parameters loaded; on success
                    // SessaoController.parametroLogado is read right below, so this must come
                    // first.
                    carregouParametros = SessaoController.carregarParametros();
                    SessaoController.isServidor = (SessaoController.parametroLogado.getIp_server().equals("127.0.0.1")
                            || SessaoController.parametroLogado.getIp_server().equals("localhost")
                            || (SessaoController.parametroLogado.getIp_server().equals(OUtils.getNamePC())));
                    SessaoController.ipMaquina = OUtils.getIPV4();
                    System.out.println("VALIDANDO BANCO DE DADOS");
                    updateMessage("Validando Banco de Dados...");
                    // Returning early leaves the splash open with the alert that validarBancoDados
                    // already queued; no next screen is opened.
                    if (!validarBancoDados()) {
                        return null;
                    }
                    System.out.println("Banco validado com sucesso!");

                    // Everything below opens or closes windows, so it is posted to the FX thread.
                    // Exceptions thrown in here surface on that thread and are not caught by the
                    // surrounding try.
                    Platform.runLater(() -> {

                        if (carregouParametros) {
                            // The ibpt refresh and the fiscal printer connection only happen in
                            // production mode; other modes go straight to the company and license
                            // checks.
                            if (SessaoController.tipoSistema.equals("Produção")) {
                                System.out.println("VALIDANDO IBPT");
                                updateMessage("Validando IBPT...");
                                validaTabelaIBPT();
                                updateMessage("Conectando a ECF parametrizada...");
                                thread.interrupt();
                                System.out.println("CONECNTAOD BASE FISCAL");
                                FiscalUtil.conectaImpressoraParametrizada();
                            }
                            updateMessage("Validando Chave de acesso...");
                            System.out.println("VALIDANDO CHAVE DE ACESSO");
                            thread.interrupt();
                            // A placeholder CNPJ or the demonstration company name means the
                            // company was never registered, so the app alerts and exits.
                            if (SessaoController.empresaLogada.getCnpj().trim().equals("00.000.000/0000-00")
                                    || SessaoController.empresaLogada.getNome_fantasia().equals("Empresa Demonstração")
                                    || SessaoController.empresaLogada.getRazao_social().equals("Empresa Demonstração")) {
                                Mensagem.mensagemAlerta("Por favor verifique os dados do cadastro da empresa no Metre SG!");
                                System.exit(0);
                            }

                            // With an invalid CNPJ the company registration window opens instead,
                            // and the splash stage is closed.
                            if (ValidadorCPFeCNPJ.isCPForCNPJValid(SessaoController.empresaLogada.getCnpj())) {

                                // Both the key and the station must pass; if either check returns
                                // false, this block opens no window and the splash stays on
                                // screen.
                                if (SessaoController.confereValidadeChave() && SessaoController.confereValidadeEstacao()) {

                                    // CAIXA and TOTEN terminals must log in, going through branch
                                    // selection first when multiFiliais is set; every other
                                    // terminal type opens the main screen directly.
                                    if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())
                                            || SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TOTEN.toString())) {
                                        if (SessaoController.parametroLogado.getMultiFiliais()) {
                                            startFiliais(login);
                                        } else {
                                            startLogin(login);
                                        }
                                    } else {
                                        startMain(login);
                                    }

                                }
                            } else {
                                Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/CadastroEmpresaFXML.fxml"), null);
                                Modulo.fecharJanela(MainApp.palco);
                            }

                        } else {
                            thread.interrupt();
                            Mensagem.mensagemAlerta("O arquivo de configuração não foi encontrado. Faça a configuração no Metre Config");
                            System.exit(0);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.error(e);
                    System.exit(0);
                }
                return null;
            }

            // Asks the remote user service for the company's key. A blocked account exits at once;
            // otherwise the key is validated and its license text and public IP are stored in
            // empresa and parametro.
            private void validarNovaChave() {
                Keygen chave = null;
                try {
                    ServicoUsuario su = new ServicoUsuario(SessaoController.empresaLogada).enviar();
                    if (su.getBloqueado()) {
                        thread.interrupt();
                        Mensagem.mensagemAlerta("Seu sistema está bloqueado!\n" + su.getSituacao());
                        System.exit(0);
                    }
                    chave = new Keygen(su.getChave());
                    validandoStatusChave(chave);
                    // The service values are escaped with literalSql before being placed inside
                    // the quoted SQL literal.
                    SessaoController.defaultDao.empresaService.CustomMerge("update empresa set licenca = '" + literalSql(su.getChave()) + "'");
                    SessaoController.defaultDao.parametroService.CustomMerge("update parametro set ip_contigencia = '" + literalSql(su.getIp_publico()) + "'");
                } catch (ConnectException e) {
                    System.err.println("SISTEMA NAO CONECTOU COM O SERVICO VAI BUSCAR CHAVE NO BANCO!");
                    if (SessaoController.empresaLogada.getLicenca() != null) {
                        chave = new Keygen(SessaoController.empresaLogada.getLicenca());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs the checks on whatever key was obtained, including the one already checked
                // on the success path; a null key skips every check.
                validandoStatusChave(chave);
            }

            // Applies the license rules in order, and any failure ends the process. The CNPJ must
            // match the company, the system type must be "Ambos" or equal the session mode, and
            // the expiry date must not have passed.
            private void validandoStatusChave(Keygen chave) {
                if (chave != null) {
                    if (!SessaoController.empresaLogada.getCnpj().equals(chave.getCnpj())) {
                        Mensagem.mensagemAlerta("Nome fantasia com divergência: " + SessaoController.empresaLogada.getCnpj() + " != " + chave.getCnpj());
                        System.exit(0);
                    }
                    // The session mode is compared after retiraCaracteresEspeciais, so the key
                    // stores the mode without special characters.
                    if (!chave.getTipoSistema().equals("Ambos") && !chave.getTipoSistema().equals(com.obdanix.ECF.Util.OUtils.retiraCaracteresEspeciais(SessaoController.tipoSistema))) {
                        Mensagem.mensagemAlerta("Você não tem acesso ao módulo de " + SessaoController.tipoSistema);
                        System.exit(0);
                    }
                    if (chave.getDtVencimento().before(new Date())) {
                        Mensagem.mensagemAlerta("Sistema bloqueado entre em contato com o financeiro!");
                        System.exit(0);
                    }
                    // Whole days from now until expiry; for example, 2 days left gives the "will
                    // expire in 2 day(s)" warning while the app continues.
                    Integer difDays = com.obdanix.ECF.Util.OUtils.diferencaEntreDatas(new Date(), chave.getDtVencimento());
                    if (difDays < 4) {
                        Mensagem.mensagemAlerta("Seu sistema irá expirar em " + difDays + " dia(s)!");
                    } else if (difDays == 0) {
                        Mensagem.mensagemAlerta("Seu sistema está bloqueado!\nEntre em contato com financeiro");
                        System.exit(0);
                    }
                }
            }
        };
        // Bound before start so the first message shows. The task only posts messages, so the bar
        // keeps a Task's initial indeterminate progress.
        lblVerificacao.textProperty().bind(task.messageProperty());
        pgBar.progressProperty().bind(task.progressProperty());
        thread = new Thread(task);
        System.out.println("Start Thread...");
        thread.setName("Splash");
        // Daemon so that this thread alone cannot keep the JVM running after the UI exits.
        thread.setDaemon(true);
        thread.start();

    }

    /**
     * Replaces the stage's scene with the main application layout loaded from AppController.fxml,
     * and sets the title, icon, sizing and close behaviour. I/O errors while loading the FXML are
     * only logged, so the stage keeps its previous scene.
     */
    public void startMain(Stage stage) {
        try {
            MainApp.palco = stage;
            // Homologation mode gets a different window icon so the two modes can be told apart on
            // screen.
            if (SessaoController.tipoSistema.equals("Homologação")) {
                MainApp.palco.getIcons().add(new Image("/imagens/Logo-Original7272.png"));

            } else {
                MainApp.palco.getIcons().add(new Image("/imagens/Logo7272.png"));
            }
            MainApp.page = FXMLLoader.load(getClass().getResource("/fxml/AppController.fxml"));
            MainApp.cena = new Scene(MainApp.page);
            // The title names the ECF serial when an ECF is identified, otherwise the NFCe mode
            // when NFCe parameters exist, otherwise consultation mode.
            if (SessaoController.identificacao_ecf != null) {
                stage.setTitle("Metre 2.5.E  (" + SessaoController.tipoSistema + ") -- " + SessaoController.identificacao_ecf.getSerie_ecf());
            } else if (SessaoController.parametroNFCE != null) {
                stage.setTitle("Metre 2.5.E  (" + SessaoController.tipoSistema + ")  NFCe (" + SessaoNfceStatus.modo + ")");
            } else {
                stage.setTitle("Metre 2.5.E  (" + SessaoController.tipoSistema + ")  -- Modo Consulta");
            }
            stage.setMinWidth(800);
            stage.setMinHeight(600);
            // Kiosk terminals start non-resizable and full screen.
            if (TipoTerminal.TOTEN.toString().equals(SessaoController.parametroLogado.getTipoECF())) {
                stage.setResizable(false);
                stage.setFullScreen(true);
            }
            stage.setScene(MainApp.cena);
            Application.setUserAgentStylesheet("MODENA");
            stage.centerOnScreen();
            // Applied after the TOTEN block, so with fullscreen off the stage is maximized and
            // made resizable even on a TOTEN terminal.
            if (SessaoController.parametroLogado.getFullscreen()) {
                stage.setFullScreen(true);
            } else {
                stage.setMaximized(true);
                stage.setResizable(true);
            }
            // Closing the main window stops the table controller's thread before exiting the
            // platform and the JVM.
            stage.setOnCloseRequest((WindowEvent event) -> {

                AppControllerController.mesaController.thread.interrupt();
                Platform.exit();
                System.exit(0);

            });

            MainApp.palco.setOnCloseRequest((WindowEvent event) -> {
                System.exit(0);
                Platform.exit();
            });

            // Publishes the stage through Context for other code that needs the main window.
            Context.stage = stage;
            stage.show();

        } catch (IOException e) {
            LogUtils.error(e);
        }
    }

    /**
     * Checks the newest ibpt version and, when it is missing or out of its validity range,
     * downloads the company state's rows. It then writes them to both the default database and the
     * homologation database on a background thread.
     */
    public void validaTabelaIBPT() {        
        // Without internet or a reachable web service, this method does nothing and the current
        // table is kept.
        if (SessaoController.temInternet() && SessaoController.verificaConexaoWebService()) {
            // These services use the homologation connection, so each write below is done twice:
            // once through the session DAO and once through these.
            SqlMap<Ibpt> ibptService = new SqlMap<>(new Ibpt(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Ncm> ncmService = new SqlMap<>(new Ncm(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            System.out.println("Validando IBPT...");
            // Groups rows by version and keeps the highest, returning one sample row of the latest
            // version whose validity dates are tested next.
            String sql = "select * from ibpt i\n"
                    + "group by i.versao\n"
                    + "order by i.versao desc\n"
                    + "limit 1\n";
            Ibpt ultIBPT = SessaoController.defaultDao.ibptService.getByIDCustomQuery(sql, new Ibpt());
            
            // Refresh when there is no table, or today is after vigenciafim or before
            // vigenciainicio; a table valid until yesterday, for example, triggers a download.
            if (ultIBPT == null || (new Date().after(ultIBPT.getVigenciafim()) || new Date().before(ultIBPT.getVigenciainicio()))) {
                // Tabela IBPT inexistente ou fora da vigência: o sistema vai atualizar

                loadingController = (LoadingController) Modulo.novaJanelaAnchorController(getClass().getResource("/fxml/LoadingFXML.fxml"), conteudo.getScene().getWindow());

                // Network and batch inserts run here so the FX thread stays free; UI changes from
                // this thread go through Platform.runLater.
                Thread tt = new Thread() {
                    @Override
                    public void run() {
                        Estado estado = SessaoController.defaultDao.estadoService.getByID(SessaoController.empresaLogada.getId_estado(), new Estado());
                        // Asks for rows starting at the current table's end date, or at a fixed
                        // start date when no table exists yet.
                        String vigencia = (ultIBPT == null) ? "2018-01-01" : com.obdanix.ECF.Util.OUtils.formataDataSQL(ultIBPT.getVigenciafim());
                        String url = SessaoController.trataURLdoWebService() + "/IBPT/listaByEstado/" + estado.getUf() + "/" + vigencia;
                        System.out.println("URL IBPT: " + url);
                        try {
                            String retHTTP = SessaoController.http.sendGet(url);
                            if (retHTTP != null && !retHTTP.isEmpty()) {
                                List<IbptPojo> ibpts = new Gson().fromJson(retHTTP, new TypeToken<List<IbptPojo>>() {
                                }.getType());
                                String versao = null;
                                List<Ibpt> ibptss = new ArrayList<>();
                                for (IbptPojo ip : ibpts) {
                                    
                                    // A blank ex field becomes 0, and otherwise it is parsed as an
                                    // integer; a non-numeric value throws and ends in the catch
                                    // below.
                                    Integer ex = ip.getEx().trim().isEmpty() ? 0 : Integer.parseInt(ip.getEx());
                                    
                                    Ibpt ibpt = new Ibpt(
                                            SessaoController.empresaLogada.getId_empresa(),
                                            ip.getCodigo(),
                                            ex,
                                            ip.getTipo(),
                                            ip.getDescricao(),
                                            ip.getNacionalFederal(),
                                            ip.getImportadosFederal(),
                                            ip.getEstado(),
                                            ip.getMunicipal(),
                                            Util.formataData(ip.getVigenciaInicio(), "yyyy-MM-dd"),
                                            Util.formataData(ip.getVigenciaFinal(), "yyyy-MM-dd"),
                                            "1",
                                            ip.getVersao(),
                                            ip.getFonte()
                                    );
                                    ibptss.add(ibpt);                                    
                                    // Keeps the last row's version, which is later used to pick
                                    // the NCM codes to add.
                                    versao = ip.getVersao();
                                    // The label text reads the shared counter when the FX thread
                                    // runs it, not when it is posted.
                                    Platform.runLater(() -> loadingController.changeLabel("(Atualizando IBPT) " + ibptProgressCount + " de " + ibpts.size()));
                                    ibptProgressCount++;
                                }                                
                                // The old rows are removed only when new rows arrived; the index
                                // on codigo is dropped and the table is emptied in both databases.
                                if (!ibpts.isEmpty()) {

                                    SessaoController.windowsMensagens.warn("Atenção!", "O sistema está atualizando a tabela IBPT, aguarde.");
                                    System.out.println("Vou inserir a nova Tabela IBPT!\n" + ibpts.size() + " registros.");
                                    String sqlAlter = "ALTER TABLE `ibpt` DROP INDEX IF EXISTS `codigo`;";
                                    SessaoController.defaultDao.empresaService.CustomMerge(sqlAlter);
                                    ibptService.CustomMerge(sqlAlter);
                                    String sql1 = "DELETE FROM IBPT;";
                                    SessaoController.defaultDao.ncmService.CustomMerge(sql1);
                                    ncmService.CustomMerge(sql1);
                                }
                                // Inserts the same list into both databases; an empty list leaves
                                // the existing rows in place.
                                SessaoController.defaultDao.ibptService.insertToBatch(ibptss);
                                ibptService.insertToBatch(ibptss);
                                // Closing the loading window and the notice happen on the FX
                                // thread once both inserts return.
                                Platform.runLater(() -> {
                                    System.out.println(ibpts.size() + " inseridos com sucesso na tabela IBPT!");
                                    Modulo.fecharJanela(loadingController.lblLoading.getScene());
                                    SessaoController.windowsMensagens.info("Aviso", "Comprovantes atualizados!");
                                });                               
                                // Runs after the inserts so the new rows are available to the
                                // insert-select.
                                validaNCMsInexistentesNaTabelaAtualizada(versao);
                            } else {
                                // An empty reply means no newer table exists, so the user is
                                // warned that the table expired. On Windows 10 this is a system
                                // notification; elsewhere it is a Swing dialog.
                                String msg = "Sua tabela IBPT expirou na data " + Util.getData(ultIBPT.getVigenciafim()) + "! \nPara evitar multa entre em contato com o suporte do sistema Metre.";
                                if (System.getProperty("os.name").equalsIgnoreCase("Windows 10")) {
                                    SessaoController.windowsMensagens.warn("Tabela IBPT Desatualizada - lei 12.741/12", msg);
                                } else {
                                    JOptionPane.showMessageDialog(null, msg, "Tabela IBPT Desatualizada - lei 12.741/12", JOptionPane.WARNING_MESSAGE);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Any failure still closes the loading window so the splash is not
                            // left blocked.
                            Platform.runLater(() -> Modulo.fecharJanela(loadingController.lblLoading.getScene()));
                        }                        
                        Thread.currentThread().interrupt();                        
                    }
                };
                tt.setDaemon(true);
                tt.start();
            } else {
                System.out.println("Tabela IBPT Atualizada até " + Util.getData(ultIBPT.getVigenciafim()));
            }
        }
    }

    /**
     * Shows the fixed 800x600 login screen on the given stage, made the app's main stage. Closing
     * it ends the JVM.
     */
    public void startLogin(Stage stage) {
        try {
            MainApp.palco = stage;
            Parent root = FXMLLoader.load(getClass().getResource("/fxml/LoginFXML.fxml"));
            Scene scene = new Scene(root);
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            stage.setTitle("Acesso ao Metre 2.5.E  (" + SessaoController.tipoSistema + ")");
            stage.setResizable(false);
            Application.setUserAgentStylesheet("MODENA");
            stage.setMaxWidth(800);
            stage.setMaxHeight(600);
            stage.setMinWidth(800);
            stage.setMinHeight(600);
            stage.setScene(scene);
            stage.centerOnScreen();
            stage.setOnCloseRequest((WindowEvent event) -> {
                Platform.exit();
                System.exit(0);
            });
            stage.show();
        } catch (Exception e) {
            LogUtils.error(e);
            // On failure the alert is owned by the splash window, taken from lblNomeEmpresa.
            Platform.runLater(() -> Mensagem.mesagemAlerta("Erro ao carregar a tela de Login", lblNomeEmpresa.getScene().getWindow()));
        }
    }

    /**
     * Same fixed-size setup as startLogin, but for branch selection. It does not reassign
     * MainApp.palco or center the window, and shows its error without an owner window.
     */
    public void startFiliais(Stage stage) {
        try {
            Parent root = FXMLLoader.load(getClass().getResource("/fxml/FiliaisFXML.fxml"));
            Scene scene = new Scene(root);
            stage.getIcons().add(new Image("/imagens/Logo7272.png"));
            stage.setTitle("Acesso ao Metre");
            stage.setResizable(false);
            Application.setUserAgentStylesheet("MODENA");
            stage.setMaxWidth(800);
            stage.setMaxHeight(600);
            stage.setMinWidth(800);
            stage.setMinHeight(600);
            stage.setScene(scene);
            stage.setOnCloseRequest((WindowEvent event) -> {
                Platform.exit();
                System.exit(0);
            });
            stage.show();
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao carregar a tela de Login");
        }
    }

    /**
     * Runs a one-row select for each mapped table, so a missing table or a column the model cannot
     * map throws. Any failure shows the outdated database alert and returns false; otherwise the
     * cost update runs and true is returned.
     */
    public Boolean validarBancoDados() {
        try {
            SessaoController.defaultDao.adiantamentoService.customSelect("select * from adiantamento limit 1", new Adiantamento());
            SessaoController.defaultDao.administradoraService.customSelect("select * from administradora limit 1", new Administradora());
            SessaoController.defaultDao.administradoraBandeiraService.customSelect("select * from administradora_bandeira limit 1", new Administradora_bandeira());
            SessaoController.defaultDao.ambienteService.customSelect("select * from ambiente limit 1", new Ambiente());
            SessaoController.defaultDao.auditoriaService.customSelect("select * from auditoria limit 1", new Auditoria());
            SessaoController.defaultDao.bairroService.customSelect("select * from bairro limit 1", new Bairro());
            SessaoController.defaultDao.bandeiraService.customSelect("select * from bandeira limit 1", new Bandeira());
            SessaoController.defaultDao.caixaService.customSelect("select * from caixa limit 1", new Caixa());
            SessaoController.defaultDao.caixaItemService.customSelect("select * from caixa_item limit 1", new Caixa_item());
            SessaoController.defaultDao.chequeService.customSelect("select * from cheque limit 1", new Cheque());
            SessaoController.defaultDao.cidadeService.customSelect("select * from cidade limit 1", new Cidade());
            SessaoController.defaultDao.clienteService.customSelect("select * from cliente limit 1", new Cliente());
            SessaoController.defaultDao.colaboradorService.customSelect("select * from colaborador limit 1", new Colaborador());
            SessaoController.defaultDao.configCouvertService.customSelect("select * from configuracao_couvert limit 1", new Configuracao_couvert());
            SessaoController.defaultDao.cupomFiscalService.customSelect("select * from cupom_fiscal limit 1", new Cupom_fiscal());
            SessaoController.defaultDao.cupomItemService.customSelect("select * from cupom_item limit 1", new Cupom_item());
            SessaoController.defaultDao.empresaService.customSelect("select * from empresa limit 1", new Empresa());
            SessaoController.defaultDao.estadoService.customSelect("select * from estado limit 1", new Estado());
            SessaoController.defaultDao.estoqueService.customSelect("select * from estoque limit 1", new Estoque());
            SessaoController.defaultDao.estoqueProdutoService.customSelect("select * from estoque_produto limit 1", new Estoque_produto());
            SessaoController.defaultDao.fechamentoCaixaService.customSelect("select * from fechamento_caixa limit 1", new Fechamento_caixa());
            SessaoController.defaultDao.fichaTecnicaService.customSelect("select * from ficha_tecnica limit 1", new Ficha_tecnica());
            SessaoController.defaultDao.formasQuitacaoService.customSelect("select * from forma_quitacao limit 1", new Forma_quitacao());
            SessaoController.defaultDao.fornecedorService.customSelect("select * from fornecedor limit 1", new Fornecedor());
            SessaoController.defaultDao.grupoService.customSelect("select * from grupo limit 1", new Grupo());
            SessaoController.defaultDao.ibptService.customSelect("select * from ibpt limit 1", new Ibpt());
            SessaoController.defaultDao.identificacaoECFService.customSelect("select * from identificacao_ecf limit 1", new Identificacao_ecf());
            SessaoController.defaultDao.mesaService.customSelect("select * from mesa  limit 1", new Mesa());
            SessaoController.defaultDao.ncmService.customSelect("select * from ncm limit 1", new Ncm());
            // parametro and acesso are read with an explicit column list built from the model
            // instead of select *.
            SessaoController.defaultDao.parametroService.customSelect("select " + SessaoController.defaultDao.parametroService.getFields(new Parametro()) + " from parametro limit 1", new Parametro());
            SessaoController.defaultDao.pedidoService.customSelect("select * from pedido  limit 1", new Pedido());
            SessaoController.defaultDao.pedidoItemService.customSelect("select * from pedido_item limit 1", new Pedido_item());
            SessaoController.defaultDao.pedidoRecebimentoService.customSelect("select * from pedido_recebimento limit 1", new Pedido_recebimento());
            SessaoController.defaultDao.perfilService.customSelect("select * from perfil limit 1", new Perfil());
            SessaoController.defaultDao.planosContaService.customSelect("select * from plano_contas limit 1", new Plano_contas());
            SessaoController.defaultDao.produtoService.customSelect("select * from produto limit 1", new Produto());
            SessaoController.defaultDao.recadoService.customSelect("select * from recado limit 1", new Recado());
            SessaoController.defaultDao.recebimentoService.customSelect("select * from recebimento limit 1", new Recebimento());
            SessaoController.defaultDao.reducao_ZService.customSelect("select * from reducao_z limit 1", new Reducao_z());
            SessaoController.defaultDao.regiaoService.customSelect("select * from regiao limit 1", new Regiao());
            SessaoController.defaultDao.relatorioGerencialService.customSelect("select * from relatorio_gerencial limit 1", new Relatorio_Gerencial());
            SessaoController.defaultDao.resultadoService.customSelect("select * from resultado limit 1", new Resultado());
            SessaoController.defaultDao.Sabor_pizzaService.customSelect("select * from sabor_pizza limit 1", new Sabor_pizza());
            SessaoController.defaultDao.SetorService.customSelect("select * from setor limit 1", new Setor());
            SessaoController.defaultDao.subgrupoService.customSelect("select * from subgrupo limit 1", new Subgrupo());
            SessaoController.defaultDao.telefoneService.customSelect("select * from telefone limit 1", new Telefone());
            SessaoController.defaultDao.totalizadorService.customSelect("select * from totalizador limit 1", new Totalizador());
            SessaoController.defaultDao.transferenciaService.customSelect("select * from transferencia limit 1", new Transferencia());
            SessaoController.defaultDao.transferenciaItemService.customSelect("select * from transferencia_item limit 1", new Transferencia_Item());
            SessaoController.defaultDao.tributoService.customSelect("select * from tributo limit 1", new Tributo());
            SessaoController.defaultDao.unidadeService.customSelect("select * from unidade limit 1", new Unidade());
            SessaoController.defaultDao.usuarioService.customSelect("select * from usuario limit 1", new Usuario());
            SessaoController.defaultDao.acessoService.customSelect("select " + SessaoController.defaultDao.acessoService.getFields() + " from acesso limit 1", new Acesso());
            SessaoController.defaultDao.transacaoTefService.customSelect("select * from transacao_tef limit 1", new Transacao_tef());
            //Deixa negativo o custo dos itens de pedido cancelados ou transferidos
            SessaoController.defaultDao.transacaoTefService.CustomMerge("update pedido_item set custo = (custo * -1) where situacao in ('Cancelado','Transferido') and custo > 0");

            return true;
        } catch (Exception ex) {
            // This runs on the task thread, so the alert is posted to the FX thread.
            Platform.runLater(() -> {
                MetreMessage.dialogAlert("A estrutura do seu banco de dados se encontra desatualizada!", null, lb_versao.getScene().getWindow());
            });
            Logger.getLogger(SplashController.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Reads the company name from the ini config and shows it, decrypted and in upper case, on the
     * splash label. Errors opening the file are only logged.
     */
    private void carregaDadosEmpresaLogada() {
        try {
            iniMetre = new Ini(Util.verificaSeExiste(ControllerUtils.dirParamSistema));
            String nomeFantasia = "EMPRESA DEMONSTRAÇÃO";
            // Production reads key nomeFantasia and homologation reads key linha1, both from the
            // Empresa section; the stored value is encrypted.
            if (SessaoController.tipoSistema.equalsIgnoreCase("Produção")) {
                nomeFantasia = iniMetre.get("Empresa", "nomeFantasia");
            } else if (SessaoController.tipoSistema.equalsIgnoreCase("Homologação")) {
                nomeFantasia = iniMetre.get("Empresa", "linha1");
            }
            if (nomeFantasia != null) {
                lblNomeEmpresa.setText(CriptoUtils.decriptografaSenha(nomeFantasia).toUpperCase());
            }

        } catch (IOException e) {
            LogUtils.error(e);
        }
    }

    /**
     * Creates the local versions folder when missing, then compares against the server's versions
     * folder.
     */
    private void verificaAtualizacao() throws IOException {

        String pathCliente = "C:\\Chef\\Versoes\\";

        if (!new File(pathCliente).exists()) {
            new File(pathCliente).mkdirs();
        }

        validaVersaoDaEstacao();

    }

    /**
     * Copies the two executables and the Comprovantes folder from a server version folder into the
     * local install folders; a missing folder copies nothing.
     */
    private void copiaVersaoDoServidor(String dirVersaoServidor) throws IOException {
        System.out.println("Diretorio de Versoes: " + dirVersaoServidor);
        File file = new File(dirVersaoServidor);
        if (file.exists()) {
            for (File arq : file.listFiles()) {
                if (arq.getName().equalsIgnoreCase("Metre PAF.exe") || arq.getName().equalsIgnoreCase("Metre Config.exe")) {
                    // The final true keeps each copied file's last-modified date.
                    FileUtils.copyFileToDirectory(arq, new File("C:\\Chef\\Bin\\"), true);
                    System.out.println("Copiei o arquivo: " + "C:\\Chef\\Bin\\" + arq.getName());
                    if (arq.getName().equalsIgnoreCase("Metre PAF.exe")) {
                        // The PAF executable is copied a second time, from the bin folder to the
                        // install root.
                        FileUtils.copyFileToDirectory(new File("C:\\Chef\\Bin\\" + arq.getName()), new File("C:\\Chef\\"));
                        System.out.println("Copiei o arquivo: " + "C:\\Chef\\" + arq.getName());
                    }
                }
                if (arq.getName().equals("Comprovantes")) {
                    // The whole Comprovantes folder is copied, with its contents, under the
                    // install root.
                    FileUtils.copyDirectoryToDirectory(arq, new File("C:\\Chef\\"));
                    System.out.println("Copiei a pasta: " + "C:\\Chef\\" + arq.getName());
                }
            }
            System.out.println("Copiei a versão do servidor: " + dirVersaoServidor);
        }
    }

    /**
     * Picks the server by mode: ip_server in production, otherwise the reference server. It lists
     * that server's version folders and copies the newest one when it differs from this build's
     * label.
     */
    private void validaVersaoDaEstacao() throws IOException {
        //Obtendo o ip do servidor local ou de controle
        String servidor = (SessaoController.tipoSistema.equalsIgnoreCase("Produção"))
                ? SessaoController.parametroLogado.getIp_server()
                : SessaoController.parametroLogado.getIpServidorReferencia();
        //Verificando o diretório se existe.
        String dirVersoesServidor = "//" + servidor + "//Versoes/";
        File dirVersions = new File(dirVersoesServidor);
        List<String> versoes = new ArrayList<>();

        if (dirVersions.exists() && dirVersions.isDirectory()) {
            for (File file : dirVersions.listFiles()) {
                versoes.add(file.getName());
            }

            //Obtendo a última versão
            String ultVersao = validaUltimaVersao(versoes, "2.5.E ");

            // The helper returns its second argument when no newer version exists, so equality
            // means nothing to copy.
            if (!ultVersao.equalsIgnoreCase("2.5.E ")) {
                try {
                    //Copiando a última versão do servidor
                    copiaVersaoDoServidor(dirVersoesServidor + ultVersao + "/");
                } catch (Exception e) {
                    System.out.println("Erro ao copiar versão do servidor!");
                }
            } else {
                System.out.println("Nenhuma atualização Disponível");
            }
        } else {
            System.out.println("O diretório: " + dirVersoesServidor + " está inacessível!");
        }

    }

    /**
     * Adds the station's label to the list when it is absent, sorts the list, and returns the last
     * entry if the station sorts before it. Example: folders "2.5.D" and "2.5.F" with station
     * "2.5.E" sort as D, E, F, so position 1 < 2 and "2.5.F" is returned.
     */
    public String validaUltimaVersao(List<String> versoes, String versaoEstacao) {
        //Validando se a estação está desatualizada
        if (!versoes.isEmpty()) {
            if (!versoes.contains(versaoEstacao.toUpperCase())) {
                // Adds to the caller's list.
                versoes.add(versaoEstacao);
            }
            System.out.println("Versao Estacao: " + versaoEstacao);
            // Sorting happens before upper-casing, so the order follows the original names' case.
            versoes = versoes.stream().sorted().map(v -> v.toUpperCase()).collect(Collectors.toList());
            System.out.println(versoes);
            //Obtendo a última versão
            Integer posUltVersao = versoes.size() - 1;
            //Posição da versão da estação na lista ordenada
            Integer posVersaoEstacao = versoes.indexOf(versaoEstacao.toUpperCase());
            //Verificar se a versão é anterior
            if (posVersaoEstacao < posUltVersao) {
                //Último elemento da lista
                return versoes.get(versoes.size() - 1);
            }
        }
        // An empty list, or a station already last, returns the station's own label unchanged.
        return versaoEstacao;
    }

    /**
     * Inserts into ncm every ibpt code of the given version that ncm lacks, one row per code
     * through group by 1. A null version skips it, and errors are only printed.
     */
    private void validaNCMsInexistentesNaTabelaAtualizada(String versaoCorrenteIBPT) {
        try {
            if (versaoCorrenteIBPT != null) {
                String sql2 = "insert into ncm(codigo, descricao)\n"
                        + "select i.codigo,i.descricao from ibpt i\n"
                        + "where i.codigo not in (select DISTINCT(n.codigo) from ncm n)\n"
                        + "and i.versao='" + literalSql(versaoCorrenteIBPT) + "'\n"
                        + "group by 1;";
                SessaoController.defaultDao.ncmService.CustomMerge(sql2);
            }
        } catch (Exception e) {
            System.out.println("Erro ao validar NCMs inexistentes");
            e.printStackTrace();
        }
    }

    /**
     * Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal, so
     * "it's" becomes "it''s"; a null value becomes the text "null".
     */
    private static String literalSql(String valor) {
        return String.valueOf(valor).replace("\\", "\\\\").replace("'", "''");
    }

}
