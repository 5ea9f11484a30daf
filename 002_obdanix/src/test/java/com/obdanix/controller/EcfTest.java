/*
 * Tests the ECF screen against the Daruma printer object ECF.IMPRESSORA. Its state (aliquotas,
 * meios, COO, horário de verão, config) lives in a static for the whole JVM, so the three tests
 * run in @Order and each builds on the previous one. The first captures and programs the printer,
 * the second toggles the drawer, issues a Leitura X and saves everything, and the third checks
 * refusals, including one caused by the movement that the Leitura X opened. Database rows with id
 * 9601 and the test serial are inserted before all tests and removed after them.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.CriptoUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.VBox;

import org.ini4j.Ini;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

import br.com.daruma.jna.ECF;
import standin.ecf.ImpressoraFiscalMemoria;

/**
 * Tela ECF do configurador sobre a impressora Daruma (stand-in, estado por JVM: os testes seguem em
 * ordem): captura, programação, horário de verão, gaveta, Leitura X e gravação (ECF.ini,
 * identificacao_ecf, cniee, Auxiliar.txt); depois as recusas.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class EcfTest extends ConfiguradorFx {

    static final String SERIE = "DR9600ECFJOBS0000001";
    static final ImpressoraFiscalMemoria DARUMA;

    static {
        // The property is set before ECF.IMPRESSORA is first read, so the printer reports SERIE as
        // its serial.
        System.setProperty("ecf.stub.daruma.serie", SERIE);
        DARUMA = ECF.IMPRESSORA;
    }

    @BeforeAll
    static void dados() {
        // limpa also runs first, so rows left by an aborted earlier run do not clash with the
        // inserts.
        limpa();
        // The tributo description later serves as the id of its combo on the ECF screen and as the
        // key in [Aliquotas].
        sql("chef", "insert into tributo (id_tributo, id_empresa, descricao, inativo, situaco_tributaria) values (9601, 1, 'ICMS 18 ECF', 0, 'T')");
        // The cniee row goes only into mydata; saving the ECF copies it to chef, which limpa also
        // cleans up.
        sql("mydata", "insert into cniee (id_cniee, marca, modelo, versao, identificacao) values (9601, 'DARUMA', 'FS700L', '01.00.00', 'CNIEE9601')");
    }

    @AfterAll
    static void limpa() {
        sql("chef", "delete from tributo where id_tributo = 9601");
        sql("chef", "delete from identificacao_ecf where serie_ecf = '" + SERIE + "'");
        sql("chef", "delete from cniee where identificacao = 'CNIEE9601'");
        sql("mydata", "delete from cniee where identificacao = 'CNIEE9601'");
    }

    void abreTela(String ecfIni) throws Exception {
        Files.writeString(new File(ControllerUtils.dirECF).toPath(), ecfIni);
        entra("admin", "admin");
        // Opens the screen with TestFX's real clickOn, unlike the fire-based helpers.
        clickOn("#btnECF");
    }

    /** Dispara o botão como o clique (os diálogos que ele abrir ficam para fechaDialogo). */
    void aciona(Node botao) {
        Platform.runLater(((ButtonBase) botao)::fire);
        WaitForAsyncUtils.waitForFxEvents();
    }

    void aciona(String id) {
        aciona((Node) no(id));
    }

    /** Espera a mensagem, responde OK como o usuário e devolve o texto. */
    String mensagem() throws Exception {
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> dialogoAberto() != null);
        DialogPane pane = dialogoAberto();
        Platform.runLater(((Button) pane.lookupButton(ButtonType.OK))::fire);
        // Unlike fechaDialogo, this also waits for the dialog window to close, so messages that
        // follow each other are read one at a time.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> pane.getScene() == null || !pane.getScene().getWindow().isShowing());
        return pane.getContentText();
    }

    static void xdotool(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of("xdotool"));
        cmd.addAll(List.of(args));
        // xdotool must be installed and exit with 0, or the assertion fails the test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    void texto(String id, String valor) {
        interact(() -> ((TextInputControl) no(id)).setText(valor));
    }

    String rotulo(String id) {
        return ((Label) no(id)).getText();
    }

    @Test
    @Order(1)
    void capturaEProgramaAImpressora() throws Exception {
        abreTela("[ECF]\nmarca = DARUMA\nmodelo = FS700L\nporta = COM1\n");
        aciona("btn_capturarImpressora");
        // Capturing fills the status labels and the serial and ECF-number fields from the printer.
        assertEquals("Liberado", rotulo("lb_statusImpressora"));
        assertEquals(SERIE, ((TextInputControl) no("txt_numeroSerie")).getText());
        assertEquals(DARUMA.numeroECF, ((TextInputControl) no("txt_numeroECF")).getText());
        assertEquals("Desativado", rotulo("lb_statusHorarioVerao"));
        assertEquals("Fechada", rotulo("lb_statusGaveta"));
        assertFalse(rotulo("lb_dataHoraImpressora").isEmpty());

        interact(() -> ((RadioButton) no("rbtTributado")).setSelected(true));
        // 18,00 with the tributado option becomes the printer code T1800, as checked on
        // DARUMA.aliquotas below.
        texto("txt_aliquota", "18,00");
        aciona("btn_adicionarAliquota");
        assertEquals("Aliquota cadastrada com sucesso na ECF!", mensagem());
        texto("txt_novoMeioPagamento", "Cartão");
        // This button has no id, so it is found by its text.
        aciona(lookup(".button").match(n -> "Adicionar meio".equals(((ButtonBase) n).getText())).query());
        assertEquals("Meio de Pagamento cadastrado com sucesso na ECF!", mensagem());
        texto("txt_novoRelGerencial", "Fechamento");
        aciona("btn_adicionarRelGerencial");
        assertEquals("O Relatório Gerencial Fechamento foi cadastrado com sucesso!", mensagem());
        texto("txt_descTNF", "Recebimentos");
        aciona("btn_adicionarTNF");
        assertEquals("Totalizador Não Fiscal cadastrado com sucesso!", mensagem());
        assertEquals(List.of("T1800"), DARUMA.aliquotas);
        // "Cartão" is stored without the accent as "Cartao", after "Dinheiro".
        assertEquals(List.of("Dinheiro", "Cartao"), DARUMA.meios);
        assertEquals(List.of("Fechamento"), DARUMA.relatorios);
        // The new totalizer is appended after Sangria and Suprimento.
        assertEquals(List.of("Sangria", "Suprimento", "Recebimentos"), DARUMA.tnf);
        // a lista da impressora chega aos combos
        assertEquals(List.of("T1800"), ((ComboBox<?>) no("ICMS 18 ECF")).getItems());

        // Each click toggles the printer's summer-time flag, so two clicks leave it false for the
        // next tests.
        aciona("btn_horarioVerao");
        assertEquals("Horário de verão alterado com sucesso!", mensagem());
        assertTrue(DARUMA.horarioVerao);
        aciona("btn_horarioVerao");
        assertEquals("Horário de verão alterado com sucesso!", mensagem());
        assertFalse(DARUMA.horarioVerao);
    }

    @Test
    @Order(2)
    void gavetaLeituraXESalva() throws Exception {
        abreTela("[ECF]\nmarca = DARUMA\nmodelo = FS700L\nporta = COM1\n");
        aciona("btn_capturarImpressora");
        aciona("btn_inverterRetorno");
        // ModoGaveta flips between "1" and "0" with each click, and the drawer label follows it.
        assertEquals("1", DARUMA.config.get("ECF/ModoGaveta"));
        assertEquals("Aberta", rotulo("lb_statusGaveta")); // sinal invertido com a gaveta fechada
        aciona("btn_inverterRetorno");
        assertEquals("0", DARUMA.config.get("ECF/ModoGaveta"));
        assertEquals("Fechada", rotulo("lb_statusGaveta"));
        aciona("btn_testarGaveta");
        assertTrue(DARUMA.gavetaAberta());
        // A Leitura X is one more document, so COO goes up by exactly one.
        int coo = DARUMA.coo;
        aciona("btn_leituraX");
        assertEquals(coo + 1, DARUMA.coo);
        assertEquals("LX", DARUMA.ultimoDocumento.tipo);

        // o que o usuário escolhe e digita antes de salvar
        interact(() -> {
            for (String rg : new String[]{"Administrativos", "IdentificacaoECF", "ItensCancelados", "EncerramentoCaixa", "FechamentoMesas",
                "ItensTransferidos", "MeiosPagamento", "MesasAbertas", "ParametrosProgramados", "TransfMesas", "ConfMesa"}) {
                ((ComboBox<?>) no("cbx_tot" + rg)).getSelectionModel().select(0);
            }
            for (String box : new String[]{"vBoxAliquotas", "vBoxMeios"}) {
                ((VBox) no(box)).getChildren().stream().filter(n -> n instanceof ComboBox).forEach(c -> ((ComboBox<?>) c).getSelectionModel().select(0));
            }
        });
        texto("iptTotRecNotinha", "Recebimentos");
        texto("iptTotSangria", "Sangria");
        texto("iptTotSuprimento", "Suprimento");
        texto("txt_senhaAutorizaEmitirRedZ", "4321");
        texto("txt_numero_sh", "100");
        // o seletor de arquivos é o nativo (GTK): o caminho é digitado nele
        File exe = new File("pdv.exe");
        // The file must exist for the native chooser to accept the typed path; it is created in
        // the working directory.
        exe.createNewFile();
        Platform.runLater(((ButtonBase) no("btn_buscarAplicativoPAF"))::fire);
        // Retries up to five times because the native dialog may not have focus yet, and stops as
        // soon as the field shows the uppercase name PDV.EXE.
        for (int tentativa = 0; tentativa < 5 && !"PDV.EXE".equals(((TextInputControl) no("txt_nomeAplicativoPAF")).getText()); tentativa++) {
            xdotool("search", "--sync", "--onlyvisible", "--name", "Selecione o arquivo", "windowfocus", "--sync");
            Thread.sleep(2000);
            // ctrl+l opens the location entry of the GTK chooser so the absolute path can be
            // typed.
            xdotool("key", "ctrl+l");
            xdotool("type", "--delay", "40", exe.getAbsolutePath());
            xdotool("key", "Return");
            Thread.sleep(2000);
        }
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> "PDV.EXE".equals(((TextInputControl) no("txt_nomeAplicativoPAF")).getText()));
        aciona("btn_salvar");
        assertEquals("Parâmetros salvo com sucesso!", mensagem());

        Ini ecf = ini(ControllerUtils.dirECF);
        assertEquals(SERIE, ecf.get("ECF", "numSerie"));
        assertEquals("1", ecf.get("Aliquotas", "ICMS 18 ECF"));
        assertEquals("1", ecf.get("MeioPagamento", "Dinheiro"));
        assertEquals("1", ecf.get("RelGerenciais", "EncerramentoCaixa"));
        assertEquals("1", ecf.get("RelGerenciais", "NotaPromissoria")); // sem a chave, o primeiro da lista
        assertEquals("Recebimentos", ecf.get("TNF", "recebimentos"));
        // The password is stored encrypted with the MD5 and AES layer, the same call used for the
        // Auxiliar.txt lines.
        assertEquals("4321", CriptoUtils.decripto(ecf.get("Impressao", "senhaEmitirRedZ"), "MD5", "AES"));
        assertEquals("T", ecf.get("Caixa", "tipoVendaECF"));
        // Saving also writes the reports folder into the printer's own configuration.
        assertEquals("C:\\Chef\\Bin\\", DARUMA.config.get("START/LocalArquivosRelatorios"));
        assertEquals("FS700L DARUMA 100 PDV.EXE", valor("chef", "select concat(modelo, ' ', marca, ' ', numero_sh, ' ', nome_paf_ecf) from identificacao_ecf where serie_ecf = '" + SERIE + "'"));
        // a primeira gravação da ECF já grava o CNIEE do modelo
        assertEquals(1L, ((Number) valor("chef", "select count(*) from cniee where identificacao = 'CNIEE9601'")).longValue());
        // Each line of Auxiliar.txt is encrypted on its own and is decrypted before the key=value
        // entries are compared.
        List<String> auxiliar = Files.readAllLines(new File(ControllerUtils.dirAuxiliar).toPath()).stream()
                .map(l -> CriptoUtils.decripto(l, "MD5", "AES")).collect(Collectors.toList());
        assertTrue(auxiliar.containsAll(List.of("ecf.serie=" + SERIE, "cli.estado=SP", "cli.ie=110223332117", "paf.nome=PDV.EXE", "sh.numero=100")), auxiliar.toString());
    }

    /** Recusas: cadastro com movimento, Bematech em JVM de 64 bits, DEMONSTRACAO e NFCE sem portas. */
    @Test
    @Order(3)
    void recusas() throws Exception {
        abreTela("[ECF]\nmarca = DARUMA\nmodelo = FS700L\nporta = COM1\n");
        aciona("btn_capturarImpressora");
        interact(() -> ((RadioButton) no("rbtTributado")).setSelected(true));
        texto("txt_aliquota", "12,00");
        // Refused because the Leitura X in the previous test opened the day's movement; the
        // aliquota list stays unchanged.
        aciona("btn_adicionarAliquota"); // a Leitura X abriu o movimento do dia
        assertEquals("Erro ao cadastrar a Aliquota na ECF!", mensagem());
        // A second message follows the error and is only dismissed.
        mensagem();
        assertEquals(List.of("T1800"), DARUMA.aliquotas);

        Files.writeString(new File(ControllerUtils.dirECF).toPath(), "[ECF]\nmarca = BEMATECH\nmodelo = MP4200FIII\nporta = COM1\n");
        clickOn("#btnECF");
        aciona("btn_capturarImpressora");
        // The Bematech refusal depends on the JVM being 64-bit; a second error follows and the
        // serial field stays empty.
        assertEquals("A versão do Java Instalado é 64 bits, \npara funcionamento correto das DLLs da Bematech \nsubstitua o Java para versão 32 Bits!", mensagem());
        assertEquals("Erro ao carregar as informações da ECF!", mensagem());
        assertEquals("", ((TextInputControl) no("txt_numeroSerie")).getText());

        Files.writeString(new File(ControllerUtils.dirECF).toPath(), "[ECF]\nmarca = NFCE\n");
        clickOn("#btnECF");
        // With marca NFCE and no port key, the port combo stays empty.
        assertTrue(((ComboBox<?>) no("cbx_porta")).getItems().isEmpty());
        interact(() -> ((ComboBox<String>) no("cbx_marca")).getSelectionModel().select("DEMONSTRACAO"));
        aciona("btn_capturarImpressora");
        // Capture is refused for DEMONSTRACAO, but saving still works.
        assertEquals("Não é possivel capturar uma impressora DEMONSTRAÇÃO!", mensagem());
        aciona("btn_salvar");
        assertEquals("Parâmetros salvo com sucesso!", mensagem());
        Ini ecf = ini(ControllerUtils.dirECF);
        assertEquals("DEMONSTRACAO", ecf.get("ECF", "marca"));
        // A DEMONSTRACAO save writes no [Aliquotas] section.
        assertNull(ecf.get("Aliquotas"));
    }
}
