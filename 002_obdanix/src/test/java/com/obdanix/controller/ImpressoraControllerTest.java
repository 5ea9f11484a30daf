/*
 * Seeds a product in chef and another in mydata, each with its own print destination. It also
 * writes a pre-filled Impressoras.ini and the destinations JSON file, then opens the printers
 * screen and checks one row per destination. COZINHA9651 comes with its printer, type and
 * line-break values already in the file, while BAR9651 has no entry at all. The test then checks
 * the warning for testing without a printer, edits the default row and reads the Impressão
 * destinada window. After saving it reads Impressoras.ini back and compares every key. The finally
 * block removes both products and the DESTINADAS file, so later tests start from the same state.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import org.ini4j.Ini;
import org.junit.jupiter.api.Test;

/**
 * Job 5: uma linha por impressão (banco e Config.ini), impressoras do sistema, Impressoras.ini
 * gravado e a janela Impressão destinada (a impressão de teste em si é do assunto impressão).
 */
public class ImpressoraControllerTest extends ConfiguradorFx {

    /**
     * This is a fixed absolute Windows path. The test overwrites and then deletes whatever file is
     * there, so a real destinations file at that path does not survive a run.
     */
    static final Path DESTINADAS = Path.of("C:\\Chef\\ImpressoraDestinadas.xml");

    @Override
    String[] configExtra() {
        return new String[]{"Mesa/Comanda", "delivery", "1"};
    }

    @Test
    void linhasTesteGravaEDestinadas() throws Exception {
        sql("chef", "insert into produto (id_produto, referencia, descricao, vende, impressao_destino, impressora_secundaria) values "
                + "(9651, 'I9651', 'Teste Impressora', 1, 'COZINHA9651', 'NAO')");
        sql("mydata", "insert into produto (id_produto, referencia, descricao, vende, impressao_destino, impressora_secundaria) values "
                + "(9652, 'I9652', 'Teste Impressora', 1, 'BAR9651', 'NAO')");
        // The printer path is stored with forward slashes. The screen is expected to show it as
        // \\srv\cozinha, while the saved file must keep the forward-slash form unchanged.
        Files.writeString(new File(ControllerUtils.dirImpressoras).toPath(),
                "[Termicas]\nCOZINHA9651 = //srv/cozinha\n[TipoImpressao]\ntipoImpressaoCOZINHA9651 = 1\n[Configuracoes]\nquebraDeLinhaCOZINHA9651 = 3\n");
        Files.writeString(DESTINADAS, "[{\"regiao\":\"Centro\",\"impressoes\":[\"Cozinha\",\"Bar\"]}]");
        try {
            entra("admin", "admin");
            clica("#btnImpressoras");
            assertNotNull(no("cbxExpedição"));
            // Each destination gets its own combo, toggle and text field, looked up by the prefix
            // cbx, tgl or txt followed by the destination name.
            assertEquals("\\\\srv\\cozinha", ((ComboBox<?>) no("cbxCOZINHA9651")).getValue());
            // tipoImpressao 1 read from the file shows as Texto. On save, the default row starts
            // at 0 and becomes 1 after one click on its toggle. BAR9651 is never touched and is
            // saved as 0.
            assertEquals("Texto", ((ToggleButton) no("tglCOZINHA9651")).getText());
            assertEquals("3", ((TextField) no("txtCOZINHA9651")).getText());
            // BAR9651 has no entry in Impressoras.ini, and its line-break field must be disabled.
            assertTrue(no("txtBAR9651").isDisabled());

            // Pressing the default row's test button before any printer is chosen must give the
            // selection warning instead of printing.
            clica(no("btnImpressora Padrão"));
            assertEquals("Selecione a impressora!", fechaDialogo());
            // chef-caixa is expected among the system printers the combo offers.
            escolhe(no("cbxImpressora Padrão"), "chef-caixa");
            clica(no("tglImpressora Padrão"));
            escreve(no("txtImpressora Padrão"), "2");

            clica("Impressão destinada");
            TableView<?> tabela = lookup("#tblImpressoras").queryAs(TableView.class);
            assertEquals(1, tabela.getItems().size());
            assertEquals("Centro", tabela.getColumns().get(0).getCellData(0));
            assertEquals("Cozinha, Bar", tabela.getColumns().get(1).getCellData(0));
            // The destination window is its own Stage. It is closed on the FX thread so that the
            // next click reaches the printers screen.
            interact(() -> ((Stage) tabela.getScene().getWindow()).close());

            clica("#btn_salvar");
            assertEquals("Configurações das impressoras salvas com sucesso!", fechaDialogo());
            Ini ini = ini(ControllerUtils.dirImpressoras);
            assertEquals("chef-caixa", ini.get("Termicas", "Impressora Padrão"));
            assertEquals("1", ini.get("TipoImpressao", "tipoImpressaoImpressora Padrão"));
            assertEquals("2", ini.get("Configuracoes", "quebraDeLinhaImpressora Padrão"));
            assertEquals("//srv/cozinha", ini.get("Termicas", "COZINHA9651"));
            assertEquals("1", ini.get("TipoImpressao", "tipoImpressaoCOZINHA9651"));
            assertEquals("0", ini.get("TipoImpressao", "tipoImpressaoBAR9651"));
            // Expedição is listed even though no product uses it, and it is saved with an empty
            // printer name.
            assertEquals("", ini.get("Termicas", "Expedição"));
        } finally {
            sql("chef", "delete from produto where id_produto = 9651");
            sql("mydata", "delete from produto where id_produto = 9652");
            Files.deleteIfExists(DESTINADAS);
        }
    }
}
