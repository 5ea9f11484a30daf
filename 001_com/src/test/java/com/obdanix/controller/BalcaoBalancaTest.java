/*
 * Drives the counter screen end to end against a serial scale emulated in a separate process.
 * balanca writes the weight to a file and points the Balancas1 section of the scale ini at a
 * pseudo-terminal pair made by socat. It then reloads the session parameters, starts
 * standin.balanca.BalancaEnq on the other end and seeds product 8550 as a weighed product. Each
 * test types the product code or a label barcode and checks the quantity and total of the
 * resulting order lines. limpa closes the windows, stops the processes, then removes the product
 * and the weight file.
 */
package com.obdanix.controller;

import static com.obdanix.controller.BalcaoPdv.*;
import static com.obdanix.controller.CaixaPdv.digitar;
import static com.obdanix.controller.CaixaPdv.esperar;
import static com.obdanix.controller.CaixaPdv.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.controller.CaixaPdv.Respostas;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.ini4j.Ini;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Produto vendido por peso no balcão: o peso lido da balança (paf.util.Balanca, stand-in
 * socat + standin.balanca.BalancaEnq na porta do Balanca.ini, sob ENQ) e o da etiqueta da
 * balança, cada um líquido da tara. Produto 8550 (R$ 40,00/kg, tara 0,050).
 */
public class BalcaoBalancaTest {

    /** A porta da pesagem (PesagemTest): nesta JVM o RXTX não acha um nome de porta criado depois da primeira busca. */
    static final String PORTA = PesagemTest.PORTA, DEV = "/tmp/balanca-dev-balcao", PESO = "/tmp/balanca-peso-balcao";
    /**
     * Every process started by balanca; limpa destroys each one and waits up to five seconds for
     * it to exit.
     */
    final List<Process> processos = new ArrayList<>();

    /**
     * The grams are written before the scale process starts, so its first read already sees them.
     * The ini must be stored before carregarParametros so that the reload picks up the port, speed
     * and timeout.
     */
    void balanca(int gramas) throws Exception {
        Files.write(Paths.get(PESO), Integer.toString(gramas).getBytes());
        Ini ini = CarregarParametrosTest.novo(ControllerUtils.dirBalancas);
        for (String[] kv : new String[][]{{"porta", PORTA}, {"velocidade", "9600"}, {"timeOut", "1"}, {"balancaContinua", "0"},
            {"balancaFisica", "1"}, {"tipoImplementacao", "1"}}) {
            ini.put("Balancas1", kv[0], kv[1]);
        }
        ini.store();
        assertTrue(SessaoController.carregarParametros());
        processos.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORTA, "pty,raw,echo=0,link=" + DEV).inheritIO().start());
        // Waits up to 50 × 100 ms = 5 s for socat to create the device link; the loop ends quietly
        // when time runs out and does not fail by itself.
        for (int i = 0; i < 50 && !new File(DEV).exists(); i++) {
            Thread.sleep(100);
        }
        // The child JVM needs the test's classes, so the class path property is extended with
        // every URL from each URLClassLoader in the loader chain.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        for (ClassLoader c = BalcaoBalancaTest.class.getClassLoader(); c != null; c = c.getParent()) {
            if (c instanceof URLClassLoader) {
                for (java.net.URL url : ((URLClassLoader) c).getURLs()) {
                    cp.append(File.pathSeparator).append(Paths.get(url.toURI()));
                }
            }
        }
        processos.add(PesagemTest.iniciarBalanca(List.of(System.getProperty("java.home") + "/bin/java", "-cp", cp.toString(), "standin.balanca.BalancaEnq", DEV, PESO)));
        // balanca_pesagem 'Balancas1' ties the product to the ini section written above, and its
        // tara of 0.050 kg is subtracted from each reading.
        sql("insert into produto (id_produto, descricao, referencia, preco, preco_balcao, custo, vende, inativo, evento, regra_estoque, estoque,"
                + " permite_venda_fracionada, balanca, balanca_pesagem, tara_balanca, modo_captura_balanca, id_empresa)"
                + " values (8550, 'T85 PESO', '8550', 40, 40, 10, 1, 0, 'Produto', 'NC', 10, 1, 1, 'Balancas1', 0.050, '', 1)");
    }

    @AfterEach
    void limpa() throws Exception {
        InicioPdv.fecharJanelas();
        // AfterEach runs even when a test fails, so socat and the scale process never outlive the
        // test.
        for (Process p : processos) {
            p.destroy();
            p.waitFor(5, TimeUnit.SECONDS);
        }
        limpar();
        sql("delete from produto where id_produto = 8550");
        new File(PESO).delete();
    }

    /**
     * Código do produto de balança e Enter: 450 g lidos da balança entram como 0,400 kg (R$ 16,00);
     * a etiqueta 2 8550 00450 dá o mesmo item, com a tara tirada uma vez só.
     */
    @Test
    void pesoDaBalancaEDaEtiqueta() throws Exception {
        sessao();
        balanca(450);
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController b = tela("btnbalcao");
            digitar("iptPesquisarProduto", "8550");
            tecla("iptPesquisarProduto", javafx.scene.input.KeyCode.ENTER);
            // A reading of 450 g less the 0.050 kg tare gives 0.450 − 0.050 = 0.400 kg, which at
            // R$ 40,00/kg is R$ 16,00.
            esperar(() -> b.tblPedido.getItems().size() == 1, "o item pesado");
            // The label carries the same 450 g, so this second line can only equal the first if
            // the tare is subtracted once and not again on top of the label weight.
            digitar("iptPesquisarProduto", "2855000450" + "7");
            tecla("iptPesquisarProduto", javafx.scene.input.KeyCode.ENTER);
            esperar(() -> b.tblPedido.getItems().size() == 2, "o item da etiqueta");
            // No dialog text was captured, so neither entry raised a warning.
            assertTrue(r.textos.isEmpty(), r.textos.toString());
            for (Pedido_item pi : b.tblPedido.getItems()) {
                // compareTo ignores scale, so a quantity of 0.4 and one of 0.400 both pass.
                assertEquals(0, new BigDecimal("0.400").compareTo(pi.getQuantidade()), pi.getQuantidade().toString());
                assertEquals(0, new BigDecimal("16.00").compareTo(pi.getTotal()), pi.getTotal().toString());
            }
        }
    }

    /** Dez quilos ou mais (leitura de cinco dígitos): 12.050 g lidos entram como 12,000 kg (R$ 480,00). */
    @Test
    void pesoDeDezQuilosOuMais() throws Exception {
        sessao();
        // 12050 g needs five digits; 12.050 − 0.050 = 12.000 kg, and 12 × R$ 40,00 = R$ 480,00.
        balanca(12050);
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController b = tela("btnbalcao");
            digitar("iptPesquisarProduto", "8550");
            tecla("iptPesquisarProduto", javafx.scene.input.KeyCode.ENTER);
            esperar(() -> b.tblPedido.getItems().size() == 1, "o item pesado");
            Pedido_item pi = b.tblPedido.getItems().get(0);
            assertEquals(0, new BigDecimal("12.000").compareTo(pi.getQuantidade()), pi.getQuantidade().toString());
            assertEquals(0, new BigDecimal("480.00").compareTo(pi.getTotal()), pi.getTotal().toString());
        }
    }
}
