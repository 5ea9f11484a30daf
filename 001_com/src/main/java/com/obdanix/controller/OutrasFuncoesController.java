/*
 * Backs a screen of miscellaneous terminal functions. On load it shows, hides or disables buttons
 * according to the session state held in SessaoController: whether a fiscal printer is present,
 * the terminal type, the system mode and the company parameters. Most handlers then open another
 * FXML window through Modulo, and the fiscal ones call FiscalUtil. The Z reduction path reads the
 * printer's last reduction, looks up the matching stored row, asks for confirmation when none is
 * pending, and checks an optional configured password before emitting. A background template
 * download shares the qntRegistros and qntatual counters with FX-thread callbacks that update and
 * close a loading window.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Reducao_z;
import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.TipoTerminal;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class OutrasFuncoesController implements Initializable {

    /**
     * Loading window controller created by atualizarComprovantes. The Platform.runLater callbacks
     * later read it to change its label and to close its scene.
     */
    LoadingController lc = null;

    /**
     * qntRegistros holds the number of matching links, counted before any download starts.
     * qntatual starts at 1 and is incremented once per file on the FX thread. The loading window
     * is closed when the two become equal.
     */
    int qntRegistros, qntatual = 1;

    @FXML
    private AnchorPane conteudo;
    @FXML
    private Button btn_abrirGaveta;
    @FXML
    private Button btn_RedZ;
    @FXML
    private Button btn_emitirReducaoZ;
    @FXML
    private Button btn_MenuFiscal;
    @FXML
    private Button btn_sintegra;
    @FXML
    private Button btn_notaSerieD;
    @FXML
    private Button btnCONSULTANFCES;
    @FXML
    private Button btnSincronizar;
    @FXML
    private Button btnTransacaoTEF;
    @FXML
    private Region region;
    @FXML
    private Button btn_cat52;
    @FXML
    private Button btn_downloadMFD;
    @FXML
    private JFXButton btnSair;
    @FXML
    private Button btn_downloadRZ;
    @FXML
    private Button btnQueimarFichas;
    @FXML
    private GridPane idGridActions;
    @FXML
    private Button btnControlarCatracas;

    /**
     * Runs once after FXML injection, so every button field is already set when the visibility
     * rules are applied.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        disableBotoesByImpressora();
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.toHome2();
    }

    @FXML
    private void abrirWhatsapp(ActionEvent event) throws MalformedURLException, IOException {
        try {
            Desktop.getDesktop().browse((new URI("https://api.whatsapp.com/send?1=pt_BR&phone=5511900000000")));
        } catch (URISyntaxException | IOException | UnsupportedOperationException ex) {
            Logger.getLogger(OutrasFuncoesController.class.getName()).log(Level.SEVERE, null, ex);
            Mensagem.mensagemErro("Não foi possível abrir o WhatsApp neste computador!");
        }

    }

    @FXML
    private void abreTeamviewer(ActionEvent event) throws MalformedURLException {
        try {
          File diretorio = new File("C:\\Chef\\Executaveis/Teamviewer/");
            File[] arquivos = diretorio.listFiles();
            // diretório inexistente cai no mesmo tratamento de executável não encontrado
            if (arquivos == null) {
                throw new IOException("Diretório do Team Viewer não encontrado");
            }
            for (File file : arquivos) {
                if (file.getName().endsWith(".exe")) {
                    ProcessBuilder pb = new ProcessBuilder(file.getAbsolutePath());
                    // If start throws, the loop stops at this file and control passes to the catch
                    // below.
                    pb.start();
                }
            }
        } catch (IOException e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Não foi encontrado o executável do Team Viewer!");
            OUtils.openWebpage(new URL("https://get.teamviewer.com/suporte"));
        }

    }

    @FXML
    private void abrirGaveta(ActionEvent event) {
        String senha = Mensagem.mensagemPassword("Informar a senha do usuário logado!");
        if (SessaoController.usuarioCorrente.getSenha().equals(CriptoUtils.criptografaSenha(senha))) {
            if (SessaoController.ecf != null && FiscalUtil.validaECFLivre()) {
                FiscalUtil.abreGaveta();
            }
        } else {
            Mensagem.mensagemAlerta("Senha inválida!");
        }

    }

    @FXML
    private void emitirRedZ(ActionEvent event) {
        // Starts from an empty object, so the confirmation text below has something to read from
        // even when the lookup throws.
        Reducao_z redZECF = new Reducao_z();
        try {
            redZECF = new Reducao_z(SessaoController.ecf.getDadosUltimaReducaoZ(), SessaoController.empresaLogada, SessaoController.usuarioCorrente, SessaoController.identificacao_ecf);
            if (redZECF.getCrz() != null) {
                // Replaces the printer-derived object with the database row that has the same crz
                // and this ECF's id, so the date and time shown to the user come from the stored
                // record.
                redZECF = SessaoController.defaultDao.reducao_ZService.getByIDCustomQuery("select * from reducao_z where crz = '" + redZECF.getCrz() + "' and id_ecf = " + SessaoController.identificacao_ecf.getId_identificacao_ecf(), new Reducao_z());
            } else {
                System.out.println("ERRO AO CAPTURAR DADOS DA ULTIMA REDUCAO Z");
            }
        } catch (Exception e) {
            LogUtils.info("ERRO AO CAPTURAR DADOS DA ULTIMA REDUCAO Z");
            LogUtils.error(e);
        }

        // Confirmation is asked only when no reduction is pending and the model does not start
        // with MP2100. In every other case the flow goes straight to the password check.
        boolean pendente = SessaoController.ecf.verificaReducaoZPendente();
        if (!pendente && !SessaoController.identificacao_ecf.getModelo().startsWith("MP2100")) {
            StringBuilder msg = new StringBuilder();
            try {
                msg.append("Não existe Redução Z pendente!\n")
                        .append("A ultima redução Z emitida foi dia: ").append(Util.getData(redZECF.getDt_emissao())).append(" ").append(Util.getHora(redZECF.getHr_emissa())).append("\n\n")
                        .append("BLOQUEARÁ A IMPRESSORA ATÉ AS 23:59 DE HOJE!!.\n\n\n")
                        .append("TEM CERTEZA QUE DESEJA EMITIR A REDUÇÃO Z?");
            } catch (Exception e) {
                // Fallback text without the last emission date, used when building the date and
                // time part throws.
                msg.append("Não existe Redução Z pendente!\n")
                        .append("BLOQUEARÁ A IMPRESSORA ATÉ AS 23:59 DE HOJE!!.\n\n\n")
                        .append("TEM CERTEZA QUE DESEJA EMITIR A REDUÇÃO Z?");
            }
            if (Mensagem.mensagemConfirm(msg.toString())) {
                validaSenhaParaEmitirRZ();
            }
        } else {
            validaSenhaParaEmitirRZ();
        }

    }

    @FXML
    private void gravarUltimaReducaoZ(ActionEvent event) {
        FiscalUtil.salvaUltimaReducaoEmitida();
    }

    /**
     * Compares the configured password in plain text, unlike the drawer check. A null or blank
     * configuration emits the reduction without prompting.
     */
    private void validaSenhaParaEmitirRZ() {
        String senhaConfig = SessaoController.parametroLogado.getSenhaEmitirRedZ();
        // Logs only whether a password is configured, never its value.
        System.out.println("SENHA CONFIG " + (senhaConfig != null && !senhaConfig.trim().isEmpty() ? "definida" : "não definida"));
        if (senhaConfig != null && !senhaConfig.trim().isEmpty()) {
            String senha = Mensagem.mensagemPassword("Digite a senha:");
            if (senhaConfig.equals(senha)) {
                Mensagem.mensagemAlerta("Aguarde a emissão da Redução Z!");
                FiscalUtil.emiteReducaoZ();
            } else {
                Mensagem.mensagemAlerta("Senha não confere com o padrão!");
            }
        } else {
            FiscalUtil.emiteReducaoZ();
        }
    }

    @FXML
    private void abrirMenuFiscal(ActionEvent event) {
        Modulo.toMenuFiscal();
    }

    @FXML
    private void gerarSintegra(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/GerarSintegraFXML.fxml"), conteudo.getScene().getWindow());
    }

    /**
     * Opens the loading window on the calling FX thread first, then downloads on a separate thread
     * so the UI keeps responding. The thread is a daemon, so it does not keep the JVM alive at
     * exit.
     */
    private void atualizarComprovantes(ActionEvent event) throws InterruptedException {
        lc = (LoadingController) Modulo.novaJanelaAnchorController(getClass().getResource("/fxml/LoadingFXML.fxml"), conteudo.getScene().getWindow());

        Thread tt = new Thread() {
            @Override
            public void run() {
                try {
                    // Each file's href is appended to this base, so relative hrefs are expected in
                    // the listing.
                    String url = "http://comprovantes.example:88/Comprovantes/2.5.E /";
                    Document doc = Jsoup.connect(url).get();
                    // links são armazenados em tabelas
                    // aqui garantimos que o link termine em .jasper ou .pdf

                    qntRegistros = doc.select("tbody tr td a").stream().filter(file -> (file.attr("href").endsWith("jasper") || file.attr("href").endsWith("pdf"))).collect(Collectors.toList()).size();

                    doc.select("tbody tr td a").stream().filter(file -> (file.attr("href").endsWith("jasper") || file.attr("href").endsWith("pdf"))).forEachOrdered(file -> {
                        String fileName = file.attr("href");

                        try {
                            File pastaComprovantes = new File("C:\\Chef\\Comprovantes");
                            File destino = new File(pastaComprovantes, fileName);
                            String pastaCanonica = pastaComprovantes.getCanonicalPath();
                            // Canonical-path containment check. For example, the href ../x.pdf
                            // resolves to C:\Chef\x.pdf, which lacks the C:\Chef\Comprovantes\
                            // prefix and is rejected. The separator is added to the prefix so that
                            // a sibling folder such as Comprovantes2 does not pass the test.
                            if (!destino.getCanonicalPath().startsWith(pastaCanonica.endsWith(File.separator) ? pastaCanonica : pastaCanonica + File.separator)) {
                                throw new IOException("Nome de comprovante inválido: " + fileName);
                            }
                            saveUrl(destino.getPath(), url + fileName);
                        } catch (IOException e1) {
                            // A failed or rejected file is only logged. The loop moves on, and the
                            // progress callback below still runs for that file.
                            LogUtils.error(e1);
                        }

                        // The label and the counter are updated on the FX thread, so every
                        // increment of qntatual happens on a single thread.
                        Platform.runLater(() -> {
                            lc.changeLabel("Baixando o comprovante " + fileName);
                            qntatual = qntatual + 1;
                            if (qntRegistros == qntatual) {
                                Modulo.fecharJanela(lc.lblLoading.getScene());
                                SessaoController.windowsMensagens.info("Aviso", "Comprovantes atualizados!");
                            }
                        });
                    });

                    Thread.currentThread().interrupt();
                } catch (IOException e) {
                    // If fetching the listing fails, the error is only logged and the loading
                    // window stays open.
                    LogUtils.error(e);
                }

            }
        };
        tt.setDaemon(true);
        tt.start();

    }

    /**
     * Streams the URL's content into the named file in 1024-byte chunks, replacing any existing
     * file. Both streams are closed in the finally block, whether or not the copy succeeds.
     */
    public static void saveUrl(String filename, String urlString) throws MalformedURLException, IOException {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {
            in = new BufferedInputStream(new URL(urlString).openStream());
            fout = new FileOutputStream(filename);

            final byte data[] = new byte[1024];
            int count;
            // read returns -1 at end of stream. A read can return fewer than 1024 bytes, so only
            // count bytes are written.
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

    @FXML
    private void abreSG(ActionEvent event) {
        Modulo.novaJanelaAnchorDecoratedResize(getClass().getResource("/fxml/AtalhoSGFXMl.fxml"), btn_RedZ.getScene().getWindow());
    }

    @FXML
    private void notaSerieD(ActionEvent event) {
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/NotaSerieDFXML.fxml"), btn_sintegra.getScene().getWindow());
    }

    /**
     * Applies the button rules in order inside one catch-all block. If an exception is thrown
     * partway, for example by a null session field, it is logged and the rules after it are not
     * applied.
     */
    private void disableBotoesByImpressora() {
        try {
            if (SessaoController.empresaLogada.getConfiguracao_json_catraca() == null || SessaoController.empresaLogada.getConfiguracao_json_catraca().trim().isEmpty()) {
                // The turnstile button is removed from the grid rather than hidden when the
                // company has no turnstile JSON configuration.
                idGridActions.getChildren().remove(btnControlarCatracas);
            }
            if (!TipoTerminal.CAIXA.toString().equals(SessaoController.parametroLogado.getTipoECF())) {
                // The whole action grid is hidden on terminals whose type is not CAIXA.
                idGridActions.setVisible(false);
            }
            // Without a printer, the fiscal buttons are hidden and Sintegra is relabeled as
            // offline. With a printer, the fiscal menu is always shown, and the other fiscal
            // buttons are made visible only when validaECFLivre is true; otherwise they keep their
            // FXML state.
            if (SessaoController.ecf == null) {
                btn_abrirGaveta.setVisible(false);
                btn_RedZ.setVisible(false);
                btn_MenuFiscal.setVisible(false);
                btn_emitirReducaoZ.setVisible(false);
                btn_downloadRZ.setVisible(false);
                btn_sintegra.setText("Gerar Sintegra OFFLINE");
            } else {
                btn_MenuFiscal.setVisible(true);
                if (FiscalUtil.validaECFLivre()) {
                    btn_abrirGaveta.setVisible(true);
                    btn_RedZ.setVisible(true);
                    btn_emitirReducaoZ.setVisible(true);

                    btn_sintegra.setVisible(true);
                    btn_downloadRZ.setVisible(true);
                }
            }

            // Synchronization is offered only in Homologação, with dados_seguros set, and when
            // both logged companies have the same fantasy name.
            if (SessaoController.tipoSistema.equalsIgnoreCase("Homologação") && SessaoController.empresaLogada.getDados_seguros()
                    && SessaoController.empresaLogada.getNome_fantasia().equals(SessaoController.empresa2Logada.getNome_fantasia())) {
                btnSincronizar.setVisible(true);
            } else {
                btnSincronizar.setVisible(false);
            }

            if (SessaoController.tipoSistema.equalsIgnoreCase("Homologação")) {
                btn_notaSerieD.setVisible(false);
            }
            // NFC-e lookup is enabled only when the mode equals Produção exactly (case-sensitive,
            // unlike the other mode checks) and the NFC-e parameter is either absent or active.
            if (SessaoController.tipoSistema.equals("Produção") && (SessaoController.parametroNFCE == null || SessaoController.parametroNFCE.getAtivo())) {
                btnCONSULTANFCES.setDisable(false);
            } else {
                btnCONSULTANFCES.setDisable(true);
            }

            // The ticket button is hidden when the company's ficha module is off.
            if (!SessaoController.parametroEmpresaLogado.getModulo_ficha()) {
                btnQueimarFichas.setVisible(false);
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }

    }

    @FXML
    private void enviarEmail(ActionEvent event) {
        Modulo.novaJanelaAnchor(getClass().getResource("/fxml/EmailEncerramentoFXML.fxml"), btnSair.getScene().getWindow());
    }

    private void Suporte(ActionEvent event) {
        Modulo.novaJanelaAnchorDecoratedMinimize(getClass().getResource("/fxml/SuporteFXML.fxml"), btnSair.getScene().getWindow());
    }

    @FXML
    private void abrirResumoDeVendas(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/ResumoVendasDiarioFXML.fxml"), btnSair.getScene().getWindow());
    }

    @FXML
    private void fazerBackup(ActionEvent event) {
        // Builds the server link from Conexao.ip and port 8080, adding app outside production. For
        // example, in Homologação it ends in :8080/app. The backup window opens only if
        // temInternet reaches this link; otherwise an alert is shown.
        String link = Conexao.ip + ":8080/" + (SessaoController.tipoSistema.equalsIgnoreCase("PRODUÇÃO") ? "" : "app");
        if (!SessaoController.temInternet(link)) {
            MetreMessage.dialogAlert("Não foi possível fazer o Backup do Banco de Dados pois o Metre SG não está Online!", region, btnSair.getScene().getWindow());
        } else {
            Modulo.novaJanelaAnchorUNDecorated(getClass().getResource("/fxml/BackupFXML.fxml"), btnSair.getScene().getWindow(), region, false);
        }
    }

    @FXML
    private void conferenciaDeRecebimentos(ActionEvent event) {
        Modulo.novaJanelaAnchorDecoratedResize(getClass().getResource("/fxml/ConferenciaRecebimentosFXML.fxml"), btn_RedZ.getScene().getWindow());
    }

    @FXML
    private void exportarProdutosBalanca(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/ExportarBalancaFXML.fxml"), btnSair.getScene().getWindow());
    }

    @FXML
    private void reabrirContas(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/ReabrirContaFXML.fxml"), btnSair.getScene().getWindow());
    }

    @FXML
    private void taxaServico(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/TaxaServicoParametroFXML.fxml"), btnSair.getScene().getWindow());
    }

    @FXML
    private void abreImpressoras(ActionEvent event) {
        // a tela é a do configurador: o ImpressoraController lê o DAO da sessão dele
        if (com.obdanix.conexao.Sessao.defaultDAO == null) {
            com.obdanix.conexao.Sessao.defaultDAO = new com.obdanix.conexao.DefaultDAO(Conexao.getSql2o());
        }
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/ImpressoraFXML.fxml"), btnSair.getScene().getWindow());
    }

    @FXML
    private void consultaNFCES(ActionEvent event) {
        Modulo.novaJanelaAnchorDecoratedMax(getClass().getResource("/fxml/NFCeEmitidasFXML.fxml"), btnSair.getScene().getWindow());
    }

    @FXML
    private void sincronizarRegistros(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/SincronizadorFXML.fxml"), btnSair.getScene().getWindow());
    }

    @FXML
    private void abreJanelaTEF(ActionEvent event) {
        Modulo.novaJanelaAnchorDecoratedMax(getClass().getResource("/fxml/TransacaoTEFFXML.fxml"), conteudo.getScene().getWindow(), region);
    }

    @FXML
    private void gerarCat52(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/GerarCat52FXML.fxml"), conteudo.getScene().getWindow());
    }

    @FXML
    private void downloadMFD(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/DownloadMFDFXML.fxml"), conteudo.getScene().getWindow());
    }

    @FXML
    private void downloadRZ(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/BaixaReducaoZFXML.fxml"), conteudo.getScene().getWindow());
    }

    @FXML
    private void queimarFichas(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/CheckoutFichasFXML.fxml"), conteudo.getScene().getWindow(), region);

    }

    @FXML
    private void abreTelaControlarCatracas(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(getClass().getResource("/fxml/CatracasFXML.fxml"), conteudo.getScene().getWindow(), region);
    }

}
