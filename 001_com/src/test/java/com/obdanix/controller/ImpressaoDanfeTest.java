/*
 * Checks two printing paths against real queues. The first reprints a NFC-e DANFE from a
 * hand-built authorized XML through NFCEUtil.ImprimirNFCe on the printer set in the NFC-e
 * parameters, for both normal emission and contingency. The second is the configurator's printer
 * test, which sends a bundled PDF and then raw text through PrinterUtils and ImpressoraController.
 * Each test opens its FilaCups queue before printing, so only jobs from that test are read.
 */
package com.obdanix.controller;

import static com.obdanix.controller.FilaCups.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNfeProc;
import br.com.swconsultoria.nfe.util.XmlNfeUtil;
import com.obdanix.ECF.Util.PrinterUtils;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.nfce.NFCEUtil;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * DANFE da NFC-e (reimpressão de uma nota autorizada pelo NFCEUtil.ImprimirNFCe, na impressora do
 * NFCe.ini; em contingência, via do estabelecimento e do cliente) e o teste de impressora do
 * configurador (página gráfica COMPROVANTE_TESTE.pdf e o texto com o corte).
 */
public class ImpressaoDanfeTest {

    /**
     * Access key embedded in the XML Id and in the QR URL, and expected on the DANFE in spaced
     * groups.
     */
    static final String CHAVE = "35261234128756000132650070000001231000001230";

    /**
     * Builds a processed NFC-e for the given tpEmis; all other fields are fixed so that the
     * amounts on the DANFE can be checked.
     */
    static String nota(String tpEmis) {
        // Items 2 × 50 + 3 × 10 = 130, discount 5.00, note total 125.00, paid in full with payment
        // code 01, which the DANFE labels "Dinheiro".
        return "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><NFe><infNFe Id=\"NFe" + CHAVE + "\" versao=\"4.00\">"
                + "<ide><cUF>35</cUF><mod>65</mod><serie>7</serie><nNF>123</nNF><dhEmi>2026-12-14T10:00:00-03:00</dhEmi><tpEmis>" + tpEmis + "</tpEmis></ide>"
                + "<emit><CNPJ>34128756000132</CNPJ><xNome>Restaurante Modelo Ltda</xNome><xFant>Restaurante Modelo</xFant>"
                + "<enderEmit><xLgr>Rua das Flores</xLgr><nro>10</nro><xBairro>Centro</xBairro><cMun>3550308</cMun><xMun>Sao Paulo</xMun><UF>SP</UF><CEP>01001000</CEP></enderEmit>"
                + "<IE>111111111111</IE><CRT>1</CRT></emit>"
                + "<det nItem=\"1\"><prod><cProd>9601</cProd><xProd>Picanha 9601</xProd><uCom>UN</uCom><qCom>2.0000</qCom><vUnCom>50.00</vUnCom></prod></det>"
                + "<det nItem=\"2\"><prod><cProd>9603</cProd><xProd>Chopp 9603</xProd><uCom>UN</uCom><qCom>3.0000</qCom><vUnCom>10.00</vUnCom></prod></det>"
                + "<total><ICMSTot><vDesc>5.00</vDesc><vOutro>0.00</vOutro><vNF>125.00</vNF></ICMSTot></total>"
                + "<pag><detPag><tPag>01</tPag><vPag>125.00</vPag></detPag></pag><infAdic><infCpl>Pedido 9600</infCpl></infAdic></infNFe></NFe>"
                + "<protNFe versao=\"4.00\"><infProt><dhRecbto>2026-12-14T10:00:05-03:00</dhRecbto><nProt>135260000000001</nProt><cStat>100</cStat></infProt></protNFe></nfeProc>";
    }

    /**
     * tpEmis 1 prints a single copy for the customer; tpEmis 9 prints the establishment copy first
     * and the customer copy second.
     */
    @ParameterizedTest
    @CsvSource({"1,CLIENTE", "9,ESTABELECIMENTO"})
    void danfe(String tpEmis, String primeiraVia) throws Exception {
        sessao("0", "0");
        // The queue comes from the NFC-e parameters loaded by sessao, not from the printer ini.
        FilaCups fila = new FilaCups(SessaoController.parametroNFCE.getImpressora());
        Pedido p = new Pedido();
        p.setId_pedido(9600);
        Pedido_item item = new Pedido_item();
        item.setId_produto(9601);
        item.setTotal(new BigDecimal("100"));
        String xml = nota(tpEmis);
        NFCEUtil.ImprimirNFCe("https://nfce.example/qrcode?p=" + CHAVE, "https://nfce.example/consulta",
                XmlNfeUtil.xmlToObject(xml, TNfeProc.class), p, List.of(item), xml, true);

        // Jobs are picked by the series text, so other jobs on the same queue do not count.
        List<String> vias = fila.novosCom("Série 7", tpEmis.equals("1") ? 1 : 2);
        // Whitespace runs become one space so phrases split over lines or padded columns still
        // match.
        String d = vias.get(0).replaceAll("\\s+", " ");
        for (String esperado : new String[]{"Restaurante Modelo Ltda", "CNPJ: 34128756000132", "Picanha 9601", "Chopp 9603", "100,00",
                "Desconto R$: 5,00", "VALOR TOTAL R$: 125,00", "Dinheiro 125,00", CHAVE.replaceAll("(.{4})", "$1 ").trim(), "NFC-e nº 123", "Série 7", "Via " + primeiraVia,
                "EMITIDA EM AMBIENTE DE HOMOLOGAÇÃO", "https://nfce.example/consulta", "Pedido 9600", "Tributos totais incidentes (Lei 12.741/2012) R$ 0,00"}) {
            assertTrue(d.contains(esperado), esperado + " em\n" + d);
        }
        if (tpEmis.equals("1")) {
            assertTrue(d.contains("EMISSÃO NORMAL") && d.contains("Protocolo: 135260000000001"), d);
        } else {
            // In contingency the second copy must be the customer one and the first must carry the
            // contingency marking.
            assertTrue(vias.get(1).contains("Via CLIENTE") && d.contains("CONTIG"), vias.get(1));
        }
    }

    /** Teste de impressora do configurador: a página gráfica e o texto, como ImpressoraController.testarImpressora os manda. */
    @Test
    void testeDoConfigurador() throws Exception {
        FilaCups fila = new FilaCups(CAIXA);
        // First job: the graphic test page.
        PrinterUtils.testarImpressora(CAIXA);
        fila.novos(1);
        try (InputStream pdf = PrinterUtils.class.getResourceAsStream(PrinterUtils.COMPROVANTE_TESTE)) {
            // The bytes received must be exactly those of the PDF resource, so the page was sent
            // unchanged.
            assertTrue(Arrays.equals(pdf.readAllBytes(), fila.bytesDoUltimo()), "a fila não recebeu o COMPROVANTE_TESTE.pdf");
        }
        // The text part goes out as two jobs: the message, then line feeds followed by ESC and
        // 'm'; both must arrive byte for byte and in this order.
        ImpressoraController.printDestination("Testando a impressora \n\n\n\n MODO TEXT \n\n", CAIXA);
        ImpressoraController.printDestination("\n\n\n\n\n" + (char) 27 + "m", CAIXA);
        assertEquals(List.of("Testando a impressora \n\n\n\n MODO TEXT \n\n", "\n\n\n\n\n" + (char) 27 + "m"), fila.novos(2));
        // An unknown queue name must make the printer test throw instead of returning quietly.
        assertThrows(java.awt.print.PrinterException.class, () -> PrinterUtils.testarImpressora("fila-que-nao-existe"));
    }
}
