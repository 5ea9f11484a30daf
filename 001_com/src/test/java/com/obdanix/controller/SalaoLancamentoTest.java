/*
 * Covers each way an item is entered on the order screen of table 9802: a product barcode, scale
 * barcodes carrying a weight or a total, text search, product buttons, service-group buttons, and
 * a weight read from a serial scale through a pty. Products in the 8400 range are inserted through
 * produtos, and the scale parameters are set on SessaoController.parametroEmpresaLogado. Each test
 * reads back the pending (Pedido) rows through pendentes as "product quantity total" strings, in
 * the order they were entered. limpa stops any process started by pesoDaBalanca and deletes the
 * weight file. It also resets the product and group caches so the next test reloads them, and
 * removes the 8400-range rows.
 */
package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static com.obdanix.controller.SalaoPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.model.Pedido_item;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.ini4j.Ini;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Os modos de lançar item na tela de pedido da mesa 9802 (issue 8 job 4, issue 10 job 3): código
 * de barras do produto e da balança (peso e total no código), pesquisa por texto
 * (ConsultaProdutoFXML), botões de produtos em tela, grupo de atendimento (GruposProdutosFXML) e o peso lido da balança (paf.util.Balanca, o
 * stand-in num pty). Produtos 8401-8403.
 */
public class SalaoLancamentoTest {

    /**
     * DEV is the pty end that the scale process opens; PESO holds the weight in grams that the
     * process reports.
     */
    static final String DEV = "/tmp/balanca-dev-8400", PESO = "/tmp/balanca-peso-8400";
    /**
     * Processes started by a test and stopped in limpa; the list is static, so it outlives each
     * test instance.
     */
    static final List<Process> processos = new ArrayList<>();

    @AfterEach
    void limpa() throws Exception {
        fecharJanelas();
        // Each process is destroyed and given up to 5 seconds to exit before the list is cleared.
        for (Process p : processos) {
            p.destroy();
            p.waitFor(5, TimeUnit.SECONDS);
        }
        processos.clear();
        new File(PESO).delete();
        // Nulling these caches makes the screens reload products and groups, so rows inserted by
        // the next test are seen.
        SessaoController.produtos = null;
        SessaoController.produtosPesquisados = null;
        SessaoController.grupoCarregados = null;
        SalaoPdv.limpar();
        sql("delete from produto where id_produto between 8400 and 8499");
        sql("delete from grupo_atendimento_produtos where id_grupo_atendimento between 8400 and 8499");
        sql("delete from grupo_atendimento where id_grupo_atendimento between 8400 and 8499");
    }

    /** Itens pendentes (situação Pedido) da tela, como texto "produto quantidade total". */
    static List<String> pendentes() throws Exception {
        // Reads itensData on the FX thread, where the screen owns it. stripTrailingZeros prints
        // 1.250 as 1.25 and 10.00 as 10, which matches the expected strings.
        return InicioPdv.fx(() -> AppControllerController.homeController.itensData.stream().filter(i -> "Pedido".equals(i.getSituacao()))
                .map(i -> i.getProduto() + " " + i.getQuantidade().stripTrailingZeros().toPlainString() + " " + i.getTotal().stripTrailingZeros().toPlainString())
                .collect(java.util.stream.Collectors.toList()));
    }

    /**
     * Each argument is one complete values tuple in the column order below, and each tuple is
     * inserted with its own statement.
     */
    static void produtos(String... valores) {
        for (String v : valores) {
            sql("insert into produto (id_produto, descricao, referencia, cod_barra, preco, custo, custo_medio, evento, vende, inativo, id_empresa, id_subgrupo, impressao_destino, impressora_secundaria,"
                    + " regra_estoque, estoque, balanca, balanca_pesagem, tara_balanca, incide_taxa_servico, promocional, id_unidade_saida, permite_venda_fracionada, modo_captura_balanca) values " + v);
        }
    }

    /**
     * Job 4: código de barras do produto; da balança com 4 dígitos de código e 5 de peso, 3
     * decimais ("2" + "8402" + "01250" → 1,250 de 8402) e no modo total (R$ 2,50 a R$ 10,00 →
     * 0,25); texto sem número abre a pesquisa filtrada e o Enter nela traz o primeiro.
     */
    @Test
    void codigoDeBarrasEPesquisa() throws Exception {
        salao("Garçon");
        produtos("(8401, 'Agua 8401', '8401', '7891000084019', 5, 1, 0, 'Normal', 1, 0, 1, 9800, 'NAO IMPRIMIR', 'NAO IMPRIMIR', 'Sem Restrição', 100, 0, '', 0, 1, 0, 9800, 0, '')",
                "(8402, 'Queijo 8402', '8402', '', 10, 4, 0, 'Normal', 1, 0, 1, 9800, 'NAO IMPRIMIR', 'NAO IMPRIMIR', 'Sem Restrição', 100, 0, '', 0, 1, 0, 9800, 1, '')");
        // Scale barcode layout: prefix 2, a 4-digit product code, a 5-digit value and 3 decimals.
        // Capture mode 0 reads that value as a weight.
        SessaoController.parametroEmpresaLogado.setDv_balanca("2");
        SessaoController.parametroEmpresaLogado.setQuantidade_digito_codigo_balanca(4);
        SessaoController.parametroEmpresaLogado.setQuantidade_digito_peso_balanca(5);
        SessaoController.parametroEmpresaLogado.setQuantidade_casas_decimais_balanca(3);
        SessaoController.parametroEmpresaLogado.setForma_captura_balanca("0");
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            // Plain barcode of 8401 with quantity 2: 2 × 5 = 10.
            lancar("7891000084019", "2");
            // "2" + "8402" + "01250" gives a weight of 1.250 of Queijo at 10, so the total is
            // 12.5.
            SalaoMesasTest.enter("iptProduto", "2840201250" + "7");
            esperar(() -> AppControllerController.homeController.itensData.size() == 2, "o item do código da balança");
            // Mode 1 reads the value as a total: 02500 becomes 2.50, and 2.50 / 10 per unit gives
            // a quantity of 0.25.
            SessaoController.parametroEmpresaLogado.setForma_captura_balanca("1");
            SalaoMesasTest.enter("iptProduto", "2840202500" + "3");
            esperar(() -> AppControllerController.homeController.itensData.size() == 3, "o item do total no código");
            // Text with no number opens the product search filtered by that text; Queijo matches a
            // single row.
            SalaoMesasTest.enter("iptProduto", "Queijo");
            TableView<?> t = janela("tblProdutos");
            esperar(() -> t.getItems().size() == 1, "a pesquisa filtrada");
            // Enter in the search field takes the first row and closes the search. The quantity
            // field then shows 1, and entering 3 gives 3 × 10 = 30.
            SalaoMesasTest.enter("iptPesquisa", "Queijo");
            esperar(() -> fechada(t), "a pesquisa fechada");
            javafx.scene.control.TextField q = no("iptQntProd");
            esperar(() -> "1".equals(q.getText()), "a quantidade do pesquisado");
            SalaoMesasTest.enter("iptQntProd", "3");
            esperar(() -> AppControllerController.homeController.itensData.size() == 4, "o item pesquisado");
            assertEquals(List.of("Agua 8401 2 10", "Queijo 8402 1.25 12.5", "Queijo 8402 0.25 2.5", "Queijo 8402 3 30"), pendentes());
        }
    }

    /** Job 4: o produto 9801 em produtos_em_tela ganha um botão; o clique lança uma unidade. */
    @Test
    void botaoDeProduto() throws Exception {
        // Setting produtos_em_tela to 9801 makes the screen build one product button; the product
        // cache is nulled so that the setting is used.
        salao("Garçon", "Terminal", "produtos_em_tela", "'9801'");
        SessaoController.produtos = null;
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            VBox grade = janela("vGridNovosProdutos");
            // The button is found by its inner label. orElse(null) lets assertNotNull report a
            // missing button instead of throwing.
            Button b = InicioPdv.fx(() -> (Button) grade.lookupAll(".button").stream()
                    .filter(n -> n.lookupAll(".label").stream().anyMatch(l -> "Suco 9801".equals(((javafx.scene.control.Label) l).getText()))).findFirst().orElse(null));
            assertNotNull(b, "o botão do Suco 9801");
            Platform.runLater(b::fire);
            esperar(() -> AppControllerController.homeController.itensData.stream().anyMatch(i -> "Pedido".equals(i.getSituacao())), "o item do botão");
            assertEquals(List.of("Suco 9801 1 10"), pendentes());
        }
    }

    /** Job 4: o grupo de atendimento 8400 ganha um botão; ele abre a janela do grupo, onde o Vinho 9802 lança uma unidade. */
    @Test
    void grupoDeAtendimento() throws Exception {
        salao("Garçon");
        // grupoCarregados is reset after group 8400 and its product 9802 are inserted, so the
        // group buttons are rebuilt with the new group.
        sql("insert into grupo_atendimento (id_grupo_atendimento, descricao_grupo, classe, id_empresa) values (8400, '0 Grupo 8400', '1', 1)");
        sql("insert into grupo_atendimento_produtos (id_grupo_atendimento, id_produto) values (8400, 9802)");
        SessaoController.grupoCarregados = null;
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            clicarTexto("0 Grupo 8400");
            javafx.scene.control.ScrollPane grade = janela("scrollPaneGrupo");
            esperar(() -> grade.getContent() != null && grade.getContent().lookupAll(".label").stream()
                    .anyMatch(l -> "VINHO 9802".equals(((javafx.scene.control.Label) l).getText())), "o Vinho 9802 no grupo");
            // The first grid child is taken as the Vinho button, because group 8400 holds only
            // product 9802.
            Button b = InicioPdv.fx(() -> (Button) ((javafx.scene.layout.GridPane) grade.getContent()).getChildren().get(0));
            Platform.runLater(b::fire);
            esperar(() -> AppControllerController.homeController.itensData.stream().anyMatch(i -> "Pedido".equals(i.getSituacao())), "o item do grupo");
            assertEquals(List.of("Vinho 9802 1 80"), pendentes());
        }
    }

    /**
     * Issue 22 ponto 1: com dois produtos em tela, a escolha do Suco registrado em duas linhas (ao
     * cancelar) e a janela do grupo abrem com a altura do painel dos grupos, não com 4 px.
     */
    @Test
    void janelasComProdutosEmTela() throws Exception {
        salao("Garçon", "Terminal", "produtos_em_tela", "'9801','9802'");
        SessaoController.produtos = null;
        SessaoController.parametroEmpresaLogado.setTerminal_garcon_cancela_item(true);
        // Copies the registered row with hash h9802 as h9802b, so the same product is registered
        // in two rows and decreasing it opens a choice of rows.
        sql("insert into pedido_item (id_pedido, id_produto, id_usuario, produto, quantidade, quantidade_cancelada, preco, total, custo, situacao, mensagem, evento, hash, incide_taxa_servico, taxa_servico_valor, item_promocional, desconto_unitario, acrescimo_unitario, balanca, transferido, dt_pedido)"
                + " select id_pedido, id_produto, id_usuario, produto, quantidade, quantidade_cancelada, preco, total, custo, situacao, mensagem, evento, 'h9802b', incide_taxa_servico, taxa_servico_valor, item_promocional, desconto_unitario, acrescimo_unitario, balanca, transferido, dt_pedido from pedido_item where hash = 'h9802'");
        sql("insert into grupo_atendimento (id_grupo_atendimento, descricao_grupo, classe, id_empresa) values (8400, '0 Grupo 8400', '1', 1)");
        sql("insert into grupo_atendimento_produtos (id_grupo_atendimento, id_produto) values (8400, 9802)");
        SessaoController.grupoCarregados = null;
        // Answers in order: accept the permission prompt, answer the password prompt with "=9810",
        // then confirm the deletion.
        try (Respostas r = new Respostas("não tem permissão", "Sim", "Informe a senha!!", "=9810", "exclusão", "Sim")) {
            naMesa9802(r);
            SalaoPedidoTest.selecionar(0);
            clicar("btnMenos");
            TableView<?> t = janela("tblItens");
            // Both copied rows are offered. A height above 200 shows the window was sized from the
            // groups panel and not collapsed.
            assertEquals(2, InicioPdv.fx(() -> t.getItems().size()));
            assertTrue(InicioPdv.fx(() -> t.getScene().getWindow().getHeight()) > 200, "a escolha com altura");
            // Cancelling leaves the rows unchanged; the group window is then checked for height in
            // the same way.
            clicarTexto("Cancelar");
            esperar(() -> fechada(t), "a escolha fechada");
            clicarTexto("0 Grupo 8400");
            javafx.scene.control.ScrollPane grade = janela("scrollPaneGrupo");
            assertTrue(InicioPdv.fx(() -> grade.getScene().getWindow().getHeight()) > 200, "o grupo com altura");
            esperar(() -> grade.getContent() != null && grade.getContent().lookupAll(".label").stream()
                    .anyMatch(l -> "VINHO 9802".equals(((javafx.scene.control.Label) l).getText())), "o Vinho 9802 no grupo");
            // As above, the group holds only 9802, so its first grid child is the Vinho button.
            Button b = InicioPdv.fx(() -> (Button) ((javafx.scene.layout.GridPane) grade.getContent()).getChildren().get(0));
            Platform.runLater(b::fire);
            esperar(() -> AppControllerController.homeController.itensData.stream().anyMatch(i -> "Pedido".equals(i.getSituacao())), "o item do grupo");
            assertEquals(List.of("Vinho 9802 1 80"), pendentes());
        }
    }

    /**
     * Issue 10 job 3: produto de balança (R$ 40,00/kg) pelo código: a Balanca lê 450 g da balança
     * sob pedido (ENQ) e o item de 0,450 kg (R$ 18,00) é lançado sem pedir quantidade.
     */
    @Test
    void pesoDaBalanca() throws Exception {
        salao("Garçon");
        // Salada 8403 costs 40 per kg, has balanca set and uses the Balancas1 profile, so entering
        // its code reads the scale: 0.450 × 40 = 18.
        produtos("(8403, 'Salada 8403', '8403', '', 40, 10, 0, 'Normal', 1, 0, 1, 9800, 'NAO IMPRIMIR', 'NAO IMPRIMIR', 'Sem Restrição', 100, 1, 'Balancas1', 0, 1, 0, 9800, 1, '')");
        // /dev/ttyUSB54, ou a porta que a pesagem (SerialComm) já deixou como a única da lista do
        // RXTX nesta JVM (gnu.io.rxtx.SerialPorts): outra não seria achada
        String porta = System.getProperty("gnu.io.rxtx.SerialPorts", "/dev/ttyUSB54").split(":")[0];
        // Writes a new Balancas1 section to the scales ini file, then reloads
        // SessaoController.iniBalancas from that file so the session uses the new settings.
        Ini ini = CarregarParametrosTest.novo(ControllerUtils.dirBalancas);
        for (String[] kv : new String[][]{{"porta", porta}, {"velocidade", "9600"}, {"timeOut", "1"}, {"balancaContinua", "0"}, {"balancaFisica", "1"}, {"tipoImplementacao", "1"}}) {
            ini.put("Balancas1", kv[0], kv[1]);
        }
        ini.store();
        SessaoController.iniBalancas = new Ini(new File(ControllerUtils.dirBalancas));
        // The scale process reports this file's value, 450 grams.
        Files.write(Paths.get(PESO), "450".getBytes());
        // socat joins two raw ptys: one linked at the configured port for the application, and one
        // at DEV for the scale process.
        processos.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + porta, "pty,raw,echo=0,link=" + DEV).inheritIO().start());
        // Both links must exist before the scale process opens DEV and before the application
        // opens the port.
        esperar(() -> new File(DEV).exists() && new File(porta).exists(), "o pty da balança");
        // The child classpath is java.class.path plus every URL of each URLClassLoader in the
        // loader chain, so classes loaded from URLs missing from the property can also be found.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        for (ClassLoader c = SalaoLancamentoTest.class.getClassLoader(); c != null; c = c.getParent()) {
            if (c instanceof URLClassLoader) {
                for (java.net.URL url : ((URLClassLoader) c).getURLs()) {
                    cp.append(File.pathSeparator).append(Paths.get(url.toURI()));
                }
            }
        }
        // BalancaEnq runs in its own JVM on DEV and reads its weight from PESO.
        processos.add(PesagemTest.iniciarBalanca(List.of(System.getProperty("java.home") + "/bin/java", "-cp", cp.toString(), "standin.balanca.BalancaEnq", DEV, PESO)));
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            SalaoMesasTest.enter("iptProduto", "8403");
            esperar(() -> AppControllerController.homeController.itensData.stream().anyMatch(i -> "Pedido".equals(i.getSituacao())), "o item pesado");
            assertEquals(List.of("Salada 8403 0.45 18"), pendentes());
            // Every pending item carries the scale flag.
            assertTrue(InicioPdv.fx(() -> AppControllerController.homeController.itensData.stream().filter(i -> "Pedido".equals(i.getSituacao())).allMatch(Pedido_item::getBalanca)));
            // The only dialog text recorded is the waiter's password request, which shows no
            // quantity was asked for.
            assertEquals(List.of("Informe sua senha!"), r.textos, "só a senha do garçom: o peso não foi digitado");
        }
    }
}
