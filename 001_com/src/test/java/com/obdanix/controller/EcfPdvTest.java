/*
 * Runs the point-of-sale fiscal paths against the printer object reached through ECF.IMPRESSORA
 * and the real database. inicio inserts fixed-id rows, programs the printer as the configuration
 * tool would, and writes ECF.ini. Each test reads the printer's counters before acting, then
 * checks its last document, its counters and the rows written. The printer keeps its state for the
 * whole JVM, so the @Order numbers matter: the Z reduction made in test 5 is what test 7 turns
 * into a Sintegra file, and COO and CRZ carry over between tests.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import br.com.daruma.jna.ECF;

import com.obdanix.ECF.Impressoras.ECF_Daruma;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.ECFUtils;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Modulo;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxToolkit;

import standin.ecf.ImpressoraFiscalMemoria;

/**
 * O PDV com uma ECF Daruma (stand-in; estado por JVM, testes em ordem): conexão na partida, cupom
 * do fechamento de conta e seu cancelamento, sangria, relatório gerencial do fechamento de caixa,
 * gaveta, Menu fiscal, download da MFD, Redução Z pendente; as recusas (Bematech em 64 bits,
 * CAT-52, alíquota não programada, RZ já gravada); o Sintegra do mês.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class EcfPdvTest {

    /**
     * Serial shared by ECF.ini, identificacao_ecf row 9620, the printer (through the system
     * property set in inicio) and the file names the tests check.
     */
    static final String SERIE = "DR9620PDV00000000001";
    /**
     * The printer object; tests read its counters, its last document and its movement date
     * directly.
     */
    static ImpressoraFiscalMemoria daruma;

    /**
     * Uses the session connection, so it works only once sessaoComoOSplash has run in inicio.
     */
    static void sql(String comando) {
        SessaoController.getCon().createQuery(comando).executeUpdate();
    }

    static String texto(String consulta) {
        return SessaoController.getCon().createQuery(consulta).executeScalar(String.class);
    }

    static void ecfIni(String marca) throws Exception {
        // a posição do relatório na lista da impressora, que outras classes da JVM também programam
        int rg = ImpressoraFiscalMemoria.indice(daruma.relatorios, "Fechamento") + 1;
        // Writes ECF.ini directly: the given brand, model, port and serial, the two tax
        // descriptions and two payment names mapped to printer positions, and both management
        // reports pointing at the 1-based position of Fechamento.
        Files.writeString(new File(ControllerUtils.dirECF).toPath(), "[ECF]\nmarca = " + marca + "\nmodelo = FS700L\nporta = COM1\nnumSerie = " + SERIE
                + "\n[Aliquotas]\nICMS 18 PDV = 1\nICMS 25 PDV = 5\n[MeioPagamento]\nDinheiro = 1\nCartao PDV = 2\n[RelGerenciais]\nEncerramentoCaixa = " + rg + "\nConferenciaMesa = " + rg + "\n");
    }

    @BeforeAll
    static void inicio() throws Exception {
        // Set before ECF.IMPRESSORA is read, so the printer reports the same serial as row 9620.
        System.setProperty("ecf.stub.daruma.serie", SERIE);
        daruma = ECF.IMPRESSORA;
        FxToolkit.registerPrimaryStage();
        InicioPdv.sessaoComoOSplash("Caixa", false);
        // The session starts without a login, so usuarioCorrente is set here; test 3 prints the
        // cash report for this user.
        SessaoController.usuarioCorrente = SessaoController.defaultDao.usuarioService.getByID(1, new Usuario());
        // limpar runs first to remove rows that a failed earlier run left behind.
        limpar();
        // Row 9620 matches the printer's serial. Row 9621 is the other brand, used in test 6 for
        // the 64-bit and CAT-52 refusals.
        sql("insert into identificacao_ecf (id_identificacao_ecf, numero_ecf, modelo, serie_ecf, marca, id_empresa) values (9620, 1, 'FS700L', '" + SERIE + "', 'DARUMA', 1), "
                + "(9621, 1, 'MP4200FIII', 'BE9620PDV00000000001', 'BEMATECH', 1)");
        // The descriptions match the [Aliquotas] keys that ecfIni writes, which map each tax to a
        // printer position.
        sql("insert into tributo (id_tributo, id_empresa, descricao, inativo, situaco_tributaria) values (9620, 1, 'ICMS 18 PDV', 0, 'T'), (9621, 1, 'ICMS 25 PDV', 0, 'T')");
        sql("insert into forma_quitacao (id_forma_quitacao, descricao, forma, usar, usado_ecf, recebe_rapido, atalho, id_empresa) values (9620, 'Cartao PDV', 'CC', 'A', 1, 0, '', 1)");
        sql("insert into produto (id_produto, id_empresa, descricao, preco, custo, custo_medio, evento, incide_taxa_servico, permite_venda_fracionada, promocional, estoque, inativo, id_tributo) values "
                + "(9620, 1, 'Picanha 9620', 50, 20, 20, 'Normal', 0, 0, 0, 10, 0, 9620), (9621, 1, 'Vinho 9621', 80, 20, 20, 'Normal', 0, 0, 0, 10, 0, 9621)");
        for (int p : new int[]{9620, 9621}) {
            // Orders 9620 and 9621 each have 2 items at 50 with a discount of 10, so each coupon
            // comes to 90. Order 9620 holds the Picanha; order 9621 holds the Vinho, whose tax is
            // mapped where no aliquot is programmed.
            sql("insert into pedido (id_pedido, id_empresa, id_cliente, id_usuario, tipo_pedido, situcao, numero_pessoas, dt_abertura, total_pedido, valor_recebido, valor_troco, "
                    + "desconto, desconto_promocional, acrescimo, taxa_servico, couvert, taxa_entrega) values (" + p + ", 1, 1, 1, 'B', 'Aberto', 1, now(), 100, 100, 0, 10, 0, 0, 0, 0, 0)");
            sql("insert into pedido_item (id_pedido, id_produto, produto, quantidade, quantidade_cancelada, qnt_transferida, preco, total, custo, desconto_unitario, situacao, mensagem, evento, "
                    + "incide_taxa_servico, taxa_servico_valor, item_promocional) values (" + p + ", " + p + ", 'Item " + p + "', 2, 0, 0, 50, 100, 20, 0, 'Registrado', '', 'Normal', 0, 0, 0)");
        }
        // Order 9620 is paid 40 in form 1 and 50 in form 9620, 90 in all, which the coupon
        // registers as 4000 and 5000 cents on the first two payment totals.
        sql("insert into pedido_recebimento (id_pedido, id_empresa, id_forma_quitacao, dt_recebimento, valor_recebido, status) values (9620, 1, 1, now(), 40, 'Recebido'), (9620, 1, 9620, now(), 50, 'Recebido')");
        sql("insert into caixa (id_caixa, id_empresa, id_usuario, dt_caixa, periodo, situacao, tipo, total_entradas, total_saidas, saldo, troco_abertura) values (9620, 1, 1, now(), 'Manhã', 'Aberto', 'Normal', 0, 0, 0, 0)");
        // One cash receipt of 40 and one sangria of 15: the closing report shows Dinheiro 40,00 /
        // 15,00 and a balance of 25,00.
        sql("insert into caixa_item (id_caixa, historico, forma_quitacao, tipo, tipo_movimento, valor, data, estornado) values (9620, 'Conta 9620', 'Dinheiro', 'Recebimento', 'C', 40, now(), 0), "
                + "(9620, 'Sangria', 'Dinheiro', 'Sangria', 'D', 15, now(), 0)");
        // a impressora programada como o CONFIG a deixa
        ECFUtils config = new ECFUtils(new ECF_Daruma());
        // Each call returns an array whose first element is "OK" on success. Afterwards the
        // printer has aliquot T1800, the Cartao PDV payment and the Fechamento report.
        assertEquals("OK", config.cadastraAliquota("T1800")[0]);
        assertEquals("OK", config.cadastraFormaPgto("Cartao PDV")[0]);
        assertEquals("OK", config.cadastraRelGerencial("Fechamento")[0]);
        ecfIni("DARUMA");
    }

    @AfterAll
    static void limpar() {
        // Deletes child rows first: totals before Z reductions, coupons and payments before
        // orders, products before taxes, and cash items before the cash register.
        for (String s : new String[]{"delete from totalizador where id_reducao_z in (select id_reducao_z from reducao_z where id_ecf = 9620)", "delete from reducao_z where id_ecf = 9620",
            "delete from cupom_fiscal where id_pedido in (9620, 9621)", "delete from pedido_recebimento where id_pedido = 9620", "delete from pedido_item where id_pedido in (9620, 9621)",
            "delete from pedido where id_pedido in (9620, 9621)", "delete from produto where id_produto in (9620, 9621)", "delete from forma_quitacao where id_forma_quitacao = 9620",
            "delete from tributo where id_tributo in (9620, 9621)", "delete from identificacao_ecf where id_identificacao_ecf in (9620, 9621)",
            "delete from caixa_item where id_caixa = 9620", "delete from caixa where id_caixa = 9620"}) {
            sql(s);
        }
    }

    @Test
    @Order(1)
    void conectaNaPartidaECarregaNoLogin() throws Exception {
        try (InicioPdv.Avisos avisos = new InicioPdv.Avisos()) {
            FiscalUtil.conectaImpressoraParametrizada(); // o Splash em Produção
            assertNotNull(SessaoController.ecf);
            assertEquals(9620, SessaoController.identificacao_ecf.getId_identificacao_ecf());
            FiscalUtil.carregaDadosECFConectada(); // o Login
            assertTrue(FiscalUtil.validaECFLivre());
            // Avisos records every message shown; a clean connection and load must show none.
            assertTrue(avisos.textos.isEmpty(), avisos.textos.toString());
        }
    }

    /** Como FechamentoContaController.emiteCupomFiscal emite, e o cancelamento do caixa. */
    @Test
    @Order(2)
    void cupomFiscalDaContaECancelamento() throws Exception {
        try (InicioPdv.Avisos avisos = new InicioPdv.Avisos()) {
            FechamentoContaController fcc = new FechamentoContaController();
            // cgccpf carries the buyer's document, which must appear on the coupon with its
            // punctuation removed.
            fcc.cgccpf = new HashMap<>(Map.of("cgccpf", "123.456.789-09"));
            FiscalUtil fiscal = new FiscalUtil(fcc);
            Pedido pedido = SessaoController.defaultDao.pedidoService.getByID(9620, new Pedido());
            // The payment totals are read before emission, so the check holds whatever other
            // classes in the JVM already registered.
            long dinheiro = daruma.totaisMeios.get(0), cartao = daruma.totaisMeios.get(1);
            assertTrue(fiscal.emitirCupomFiscal(fiscal.getCupomFiscalByPedido(pedido)));
            ImpressoraFiscalMemoria.Documento cf = daruma.ultimoDocumento;
            assertEquals("CF", cf.tipo);
            assertEquals(9000, cf.valor); // 2 x 50,00 - desconto 10,00
            assertTrue(cf.linhas.stream().anyMatch(l -> l.contains("12345678909")));
            // Positions 0 and 1 grow by 4000 and 5000: the 40 and 50 of the inserted payments, in
            // cents.
            assertEquals(List.of(dinheiro + 4000L, cartao + 5000L), daruma.totaisMeios.subList(0, 2));
            // The coupon row stores the COO zero-padded to six digits; for example, COO 42 is
            // stored as "000042".
            assertEquals(String.format("%06d", cf.coo), texto("select coo from cupom_fiscal where id_pedido = 9620"));

            // Cancelling returns a map with retorno and the order id, and the printer marks the
            // same document as cancelled.
            Map<?, ?> cancelado = fiscal.cancelaUltimoCupom();
            assertEquals(true, cancelado.get("retorno"));
            assertEquals(9620, cancelado.get("pedido"));
            assertTrue(cf.cancelado);
        }
    }

    /** Sangria (SangriaController) e relatório gerencial do fechamento conferido. */
    @Test
    @Order(3)
    void sangriaEFechamentoDeCaixa() throws Exception {
        try (InicioPdv.Avisos avisos = new InicioPdv.Avisos()) {
            assertTrue(FiscalUtil.validaECFLivre());
            long sangrias = daruma.totaisTnf.get(0);
            // 25.50 enters the first non-fiscal total as 2550 cents.
            assertTrue(FiscalUtil.sangria(new BigDecimal("25.50"), "cofre"));
            assertEquals(sangrias + 2550L, daruma.totaisTnf.get(0));
            assertEquals("SANGRIA", daruma.ultimoDocumento.tipo);
            Caixa caixa = SessaoController.defaultDao.caixaService.getByID(9620, new Caixa());
            FiscalUtil.imprimeRGfechamentoCaixa(caixa, SessaoController.usuarioCorrente);
            ImpressoraFiscalMemoria.Documento rg = daruma.ultimoDocumento;
            assertEquals("RG", rg.tipo);
            assertTrue(rg.linhas.contains("RELATORIO GERENCIAL: Fechamento"));
            // Joining the lines with | lets one check span the cash line and the balance line:
            // 40,00 in, 15,00 out, 25,00 left.
            assertTrue(String.join("|", rg.linhas).contains("Dinheiro / 40,00 / 15,00|SALDO: R$ 25,00"), rg.linhas.toString());
            FiscalUtil.abreGaveta(); // Outras funções, depois da senha
            assertTrue(daruma.gavetaAberta());
        }
    }

    /** Menu fiscal (Leitura X) e download da MFD pelas telas de Outras funções. */
    @Test
    @Order(4)
    void menuFiscalEDownloadMFD() throws Exception {
        try (InicioPdv.Avisos avisos = new InicioPdv.Avisos()) {
            int coo = daruma.coo;
            InicioPdv.fx(() -> {
                Modulo.toMenuFiscal();
                return null;
            });
            ButtonBase leituraX = InicioPdv.no("btnLeituraX");
            InicioPdv.fx(() -> {
                leituraX.fire();
                return null;
            });
            assertEquals("LX", daruma.ultimoDocumento.tipo);
            // Leitura X consumes one COO, so the counter must be coo + 1.
            assertEquals(coo + 1, daruma.coo);

            File mfd = new File("C:\\Chef\\Bin\\download.mfd");
            // Deleted first, so the file read below is the one written by this download.
            mfd.delete();
            Parent tela = InicioPdv.fx(() -> FXMLLoader.load(getClass().getResource("/fxml/DownloadMFDFXML.fxml")));
            InicioPdv.fx(() -> {
                ((ButtonBase) tela.lookup("#btnBaixar")).fire();
                return null;
            });
            // The download finishes asynchronously; the success message is awaited before the file
            // is read.
            InicioPdv.esperar(() -> avisos.textos.contains("Download da MFD gravado em C:\\Chef\\Bin\\download.mfd"), "o aviso do download");
            List<String> linhas = Files.readAllLines(mfd.toPath());
            // The first line carries brand, model and serial, and the Leitura X from above must
            // appear in the download.
            assertTrue(linhas.get(0).startsWith("MFD;DARUMA;FS700L;" + SERIE + ";DATAM"), linhas.get(0));
            assertTrue(linhas.stream().anyMatch(l -> l.contains(";LX;")));
        } finally {
            InicioPdv.fecharJanelas();
        }
    }

    /** Um dia deixado aberto: o Login avisa e o PDV emite a Redução Z pendente e a grava. */
    @Test
    @Order(5)
    void reducaoZPendente() throws Exception {
        // Moving the printer's date back to yesterday leaves a Z reduction pending; Avisos answers
        // Sim when asked to emit it now.
        daruma.dataMovimento = LocalDate.now().minusDays(1);
        int crz = daruma.crz;
        try (InicioPdv.Avisos avisos = new InicioPdv.Avisos("Deseja emiti-la agora?", "Sim")) {
            FiscalUtil.carregaDadosECFConectada();
            assertTrue(avisos.textos.get(0).startsWith("Existe Redução Z pendente na ECF " + SERIE));
            assertTrue(FiscalUtil.validaECFLivre());
            assertEquals(crz + 1, daruma.crz);
            assertEquals(LocalDate.now().minusDays(1), daruma.ultimaReducao.movimento);
            // crz is cast to unsigned to drop its leading zeros before it is compared with crz +
            // 1.
            assertEquals(String.valueOf(crz + 1), texto("select cast(crz as unsigned) from reducao_z where id_ecf = 9620"));
            FiscalUtil.salvaUltimaReducaoEmitida(); // K3 de novo: já gravada
            // Saving the same reduction again is refused, with its CRZ zero-padded to six digits
            // in the message.
            InicioPdv.esperar(() -> avisos.textos.contains("A Redução Z " + String.format("%06d", crz + 1) + " já está gravada!"), "a RZ já gravada");
        }
    }

    /** Recusas: alíquota sem programação, Bematech em JVM de 64 bits na partida e no CAT-52. */
    @Test
    @Order(6)
    void recusas() throws Exception {
        try (InicioPdv.Avisos avisos = new InicioPdv.Avisos()) {
            int coo = daruma.coo;
            FiscalUtil fiscal = new FiscalUtil();
            // The Vinho's tax, ICMS 25 PDV, is mapped to position 5, but inicio programmed only
            // T1800, so emission fails with the aliquot message.
            assertFalse(fiscal.emitirCupomFiscal(fiscal.getCupomFiscalByPedido(SessaoController.defaultDao.pedidoService.getByID(9621, new Pedido()))));
            InicioPdv.esperar(() -> avisos.textos.contains("Alíquota do produto Vinho 9621 não programada na ECF! Verifique o CONFIG."), "a alíquota recusada");
            // The coupon had already been opened: it is cancelled, one COO is used, and no
            // cupom_fiscal row is written.
            assertTrue(daruma.ultimoDocumento.cancelado);
            assertEquals(coo + 1, daruma.coo);
            assertNull(texto("select coo from cupom_fiscal where id_pedido = 9621"));

            String bits = "A versão do Java instalado é 64 bits, \npara funcionamento correto das DLLs da Bematech \nsubstitua o Java para versão 32 Bits!";
            // ECF.ini is switched to the other brand; on a 64-bit JVM the connection is refused
            // and SessaoController.ecf stays null.
            ecfIni("BEMATECH");
            FiscalUtil.conectaImpressoraParametrizada();
            assertNull(SessaoController.ecf);
            assertTrue(avisos.textos.contains(bits));

            avisos.textos.clear();
            File arquivo = new File("cat52.mfd");
            Files.writeString(arquivo.toPath(), "MFD");
            // The CAT-52 screen, with the other brand's serial selected, must show the same 64-bit
            // refusal and create no file named after that serial and today's date.
            Parent tela = InicioPdv.fx(() -> FXMLLoader.load(getClass().getResource("/fxml/GerarCat52FXML.fxml")));
            InicioPdv.fx(() -> {
                ((javafx.scene.control.ComboBox<String>) tela.lookup("#cbNumSerie")).getSelectionModel().select("BE9620PDV00000000001");
                ((TextInputControl) tela.lookup("#iptDiretorioMFD")).setText(arquivo.getAbsolutePath());
                ((ButtonBase) tela.lookup("#btnGerar")).fire();
                return null;
            });
            InicioPdv.esperar(() -> avisos.textos.contains(bits), "a recusa do CAT-52");
            // Waits up to 10 s for the thread held in GerarSintegraView.th, so gerou is read after
            // generation has ended.
            com.obdanix.view.GerarSintegraView.th.join(10000);
            assertFalse(GerarCat52Controller.gerou);
            assertFalse(new File(arquivo.getAbsoluteFile().getParentFile(), "BEJBE9620PDV00000000001." + LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("ddMMyy"))).exists());
        } finally {
            // Restores ECF.ini to the working brand, which test 7 reconnects through.
            ecfIni("DARUMA");
            InicioPdv.fecharJanelas();
        }
    }

    /** ECF → Salvar do CONFIG (ECFController.setOutrasFuncoes): a pasta dos relatórios no XML do driver. */
    public static void main(String[] args) {
        // Entry point for the second JVM that InicioPdv.jvm starts in test 7: it writes the
        // reports folder into the driver's XML, as the configuration tool's ECF save does.
        new ECFUtils(new ECF_Daruma()).setInformacaoXML("START", "LocalArquivosRelatorios", "C:\\Chef\\Bin\\");
    }

    /**
     * Sintegra (Outras funções): o mês da Redução Z do teste 5 gerado pela ECF do terminal e guardado
     * na pasta do Sintegra; um mês sem movimento é recusado; sem ECF (OFFLINE) pede e usa o .MFD.
     */
    @Test
    @Order(7)
    void sintegraDoMes() throws Exception {
        LocalDate ontem = LocalDate.now().minusDays(1);
        // The Z reduction of test 5 is dated yesterday, so the month generated is yesterday's
        // month, formatted MM-yyyy.
        String mesAno = ontem.format(java.time.format.DateTimeFormatter.ofPattern("MM-yyyy"));
        // Output goes to a folder named after the serial and that month under the Sintegra folder.
        File arquivo = new File(new File(ControllerUtils.dirSintegra + SERIE + "_" + mesAno), "SINTEGRA.txt");
        try (InicioPdv.Avisos avisos = new InicioPdv.Avisos()) {
            FiscalUtil.conectaImpressoraParametrizada();
            InicioPdv.jvm("ecf-config", EcfPdvTest.class); // o CONFIG, noutra JVM, grava a pasta dos relatórios no XML do driver
            // Two cases: January 2010, which has no movement and must be refused, then yesterday's
            // month, split into MM and yyyy by substring.
            for (String[] caso : new String[][]{{"01", "2010"}, {mesAno.substring(0, 2), mesAno.substring(3)}}) {
                Parent tela = InicioPdv.fx(() -> FXMLLoader.load(getClass().getResource("/fxml/GerarSintegraFXML.fxml")));
                InicioPdv.fx(() -> {
                    ((javafx.scene.control.ComboBox<String>) tela.lookup("#cbMes")).getSelectionModel().select(caso[0]);
                    ((javafx.scene.control.ComboBox<String>) tela.lookup("#cbAno")).getSelectionModel().select(caso[1]);
                    ((ButtonBase) tela.lookup("#btnGerar")).fire();
                    return null;
                });
                // Joining the generation thread before the next case keeps the two runs from
                // overlapping.
                com.obdanix.view.GerarSintegraView.th.join(10000);
            }
            InicioPdv.esperar(() -> avisos.textos.stream().anyMatch(t -> t.startsWith("Erro ao gerar o arquivo Sintegra de 01-2010: ")), "a recusa do mês sem movimento");
            InicioPdv.esperar(() -> avisos.textos.contains("Arquivo Sintegra de " + mesAno + " gerado em " + arquivo.getPath()), "o Sintegra gerado");
            List<String> linhas = Files.readAllLines(arquivo.toPath());
            // Every line of the file must have the fixed length of 126 characters.
            assertTrue(linhas.stream().allMatch(l -> l.length() == 126), linhas.toString());
            // The 60M line starts with yesterday in yyyyMMdd and the serial; the 60A line carries
            // the 1800 code of the aliquot programmed in inicio.
            assertTrue(linhas.stream().anyMatch(l -> l.startsWith("60M" + ontem.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE) + SERIE + "0012D")), linhas.toString());
            assertTrue(linhas.stream().anyMatch(l -> l.startsWith("60A" + ontem.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE) + SERIE + "1800")), linhas.toString());
            assertFalse(new File(ControllerUtils.dirAutenticados + "SINTEGRA.txt").exists());

            // OFFLINE: sem ECF no terminal, a partir de um .MFD baixado da impressora
            arquivo.delete();
            avisos.textos.clear();
            File mfd = new File("sintegra.mfd");
            // Downloads the MFD from the first day of yesterday's month to today while the printer
            // is still connected. ecf is then nulled so the screen takes the OFFLINE path.
            assertEquals("OK", SessaoController.ecf.downladMFD(mfd.getPath(), "1", ontem.withDayOfMonth(1).format(ImpressoraFiscalMemoria.DATA),
                    LocalDate.now().format(ImpressoraFiscalMemoria.DATA))[0]);
            SessaoController.ecf = null;
            Parent tela = InicioPdv.fx(() -> FXMLLoader.load(getClass().getResource("/fxml/GerarSintegraFXML.fxml")));
            InicioPdv.fx(() -> {
                ((javafx.scene.control.ComboBox<String>) tela.lookup("#cbNumSerie")).getSelectionModel().select(SERIE);
                ((javafx.scene.control.ComboBox<String>) tela.lookup("#cbMes")).getSelectionModel().select(mesAno.substring(0, 2));
                ((javafx.scene.control.ComboBox<String>) tela.lookup("#cbAno")).getSelectionModel().select(mesAno.substring(3));
                ((ButtonBase) tela.lookup("#btnGerar")).fire();
                return null;
            });
            // Without a path the screen asks for the .MFD; the second press, with the path, must
            // generate the same file.
            InicioPdv.esperar(() -> avisos.textos.contains("O caminho do arquivo .MFD é obrigatório!"), "o .MFD pedido");
            InicioPdv.fx(() -> {
                ((TextInputControl) tela.lookup("#iptDiretorioMFD")).setText(mfd.getAbsolutePath());
                ((ButtonBase) tela.lookup("#btnGerar")).fire();
                return null;
            });
            InicioPdv.esperar(() -> avisos.textos.contains("Arquivo Sintegra de " + mesAno + " gerado em " + arquivo.getPath()), "o Sintegra OFFLINE");
            assertTrue(Files.readAllLines(arquivo.toPath()).get(0).startsWith("60M"));
        } finally {
            arquivo.delete();
            arquivo.getParentFile().delete();
            new File("sintegra.mfd").delete();
            // Reconnects the printer that the OFFLINE part left null, so test 8 has it again.
            FiscalUtil.conectaImpressoraParametrizada();
            InicioPdv.fecharJanelas();
        }
    }

    /** Menu fiscal: só os relatórios que a ECF gera; a LMFC por CRZ impressa e o Espelho MFD por data no arquivo do driver. */
    @Test
    @Order(8)
    void menuFiscalRelatorios() throws Exception {
        File espelho = new File("C:\\Chef\\Bin\\ESPELHO.txt");
        espelho.delete();
        try (InicioPdv.Avisos avisos = new InicioPdv.Avisos()) {
            InicioPdv.fx(() -> {
                Modulo.toMenuFiscal();
                return null;
            });
            Parent menu = ((ButtonBase) InicioPdv.no("btnLeituraX")).getParent();
            // Only the reports this printer supports are listed, in this order, so index 1 is
            // LMFC.
            assertEquals(List.of("Leitura X", "LMFC", "LMFS", "Espelho MFD", "Arquivo MFD", "Envio ao Fisco"),
                    InicioPdv.fx(() -> menu.getChildrenUnmodifiable().stream().map(n -> ((ButtonBase) n).getText()).collect(java.util.stream.Collectors.toList())));
            InicioPdv.fx(() -> {
                ((ButtonBase) menu.getChildrenUnmodifiable().get(1)).fire();
                return null;
            });
            javafx.scene.control.ComboBox<String> relatorio = InicioPdv.no("cbRelatorio");
            javafx.scene.control.RadioButton porData = InicioPdv.no("rbData"), porCrz = InicioPdv.no("rbCrz");
            TextInputControl crzInicial = InicioPdv.no("iptCrzInicial"), crzFinal = InicioPdv.no("iptCrzFinal");
            ButtonBase gerar = InicioPdv.no("btnGerar");
            // LMFC by CRZ from 1 to the printer's current CRZ, a range that includes the reduction
            // made in test 5.
            InicioPdv.fx(() -> {
                porCrz.setSelected(true);
                crzInicial.setText("1");
                crzFinal.setText(String.valueOf(daruma.crz));
                gerar.fire();
                return null;
            });
            InicioPdv.esperar(() -> avisos.textos.contains("LMFC gerado com sucesso!"), "a LMFC");
            assertEquals("LMF", daruma.ultimoDocumento.tipo);
            // The second printed line names the report and the starting CRZ 0001.
            assertTrue(daruma.ultimoDocumento.linhas.get(1).startsWith("LEITURA DA MEMORIA FISCAL COMPLETA 0001"), daruma.ultimoDocumento.linhas.toString());
            assertTrue(daruma.ultimoDocumento.linhas.stream().anyMatch(l -> l.startsWith("REDUCAO Z  CRZ:")));
            InicioPdv.fx(() -> {
                // Espelho MFD by date goes to the driver's file instead of paper. Its first line
                // carries brand, model and serial, and it must hold the LMF just printed.
                relatorio.getSelectionModel().select("Espelho MFD");
                porData.setSelected(true);
                gerar.fire();
                return null;
            });
            InicioPdv.esperar(() -> avisos.textos.contains("Espelho MFD gerado com sucesso!"), "o Espelho MFD");
            List<String> linhas = Files.readAllLines(espelho.toPath());
            assertTrue(linhas.get(0).startsWith("ESPELHO;DARUMA;FS700L;" + SERIE + ";DATAM"), linhas.get(0));
            assertTrue(linhas.stream().anyMatch(l -> l.contains(";LMF;")));
        } finally {
            espelho.delete();
            InicioPdv.fecharJanelas();
        }
    }
}
