/*
 * Checks where RelatorioUtil.carregarRelatorio finds reports, in DIR_COMPROVANTES and on the class
 * path. Every Impressoes constant and each name the code writes out must load a report named after
 * it. A name with and without the PREFIX suffix must give the same cached object, and a compiled
 * file in the folder wins over the class path only while it exists.
 */
package com.obdanix.paf.util;

import static org.junit.jupiter.api.Assertions.*;

import com.rallato.services.interfaces.Impressoes;

import java.io.File;
import java.io.FileNotFoundException;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Onde RelatorioUtil acha cada relatório: C:\Chef\Comprovantes\NOME.jasper quando existe, senão o
 * /relatorios/NOME.jrxml do class path, compilado uma vez.
 */
public class RelatoriosTest {

    /** Os nomes do enum Impressoes e os que o código passa por extenso compilam do class path. */
    @ParameterizedTest
    @EnumSource(value = Impressoes.class, names = "PREFIX", mode = EnumSource.Mode.EXCLUDE)
    void enumImpressoes(Impressoes i) throws Exception {
        // Loading with the PREFIX path appended and then with the bare name must return the very
        // same object, so both spellings share one cached compile.
        JasperReport r = RelatorioUtil.carregarRelatorio(i.getPath() + Impressoes.PREFIX.getPath());
        assertEquals(i.getPath(), r.getName());
        assertSame(r, RelatorioUtil.carregarRelatorio(i.getPath()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"FICHA_TICKET", "IMPRESSAO_PEDIDO_CANCELADO", "IMPRESSAO_PEDIDO_DELIVERY_COMPLETO", "SENHA_PEDIDO_DETALHADO",
        "SENHA_PEDIDO_BALCAO.jasper", "COMPROVANTE_PROMISSORIA.jasper", "COMPROVANTE_PROMISSORIA_DELIVERY.jasper", "COMPROVANTE_ADIANTAMENTO",
        "COMPROVANTE_VALE.jasper", "FECHAMENTO_CAIXA.jasper", "FECHAMENTO_CAIXA_CEGO.jasper", "DANFE_NFCEM", "QR_CONTA", "DETALHE_CONTA.jasper",
        "COMPROVANTE_RECEBIMENTO", "COMPROVANTE_ENTREGA_DELIVERY"})
    void nomesDoCodigo(String nome) throws Exception {
        // A trailing .jasper is dropped when naming the report, so FECHAMENTO_CAIXA.jasper must
        // load a report named FECHAMENTO_CAIXA.
        assertEquals(nome.replace(".jasper", ""), RelatorioUtil.carregarRelatorio(nome).getName());
    }

    /** Um .jasper na pasta de comprovantes vale sobre o do class path; sem nenhum dos dois, FileNotFoundException. */
    @Test
    void jasperDaPastaPrimeiro() throws Exception {
        File jasper = new File(RelatorioUtil.DIR_COMPROVANTES + "COMPROVANTE_VALE.jasper");
        // The SANGRIA source is compiled into a file named COMPROVANTE_VALE.jasper, so the
        // report's name tells which of the two sources was loaded.
        JasperCompileManager.compileReportToFile(getClass().getResource("/relatorios/COMPROVANTE_SANGRIA.jrxml").getPath(), jasper.getPath());
        try {
            assertEquals("COMPROVANTE_SANGRIA", RelatorioUtil.carregarRelatorio("COMPROVANTE_VALE.jasper").getName());
        } finally {
            // Deleting in finally removes the file even if the assertion fails, and asserting the
            // result fails the test if it could not be removed.
            assertTrue(jasper.delete());
        }
        // Once the file is gone the class-path report comes back, so the folder is checked on
        // every call ahead of any cache.
        assertEquals("COMPROVANTE_VALE", RelatorioUtil.carregarRelatorio("COMPROVANTE_VALE.jasper").getName());
        assertThrows(FileNotFoundException.class, () -> RelatorioUtil.carregarRelatorio("RELATORIO_QUE_NAO_EXISTE"));
    }
}
