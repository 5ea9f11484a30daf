/*
 * Integration tests that receive payments with NFC-e in production against a SefazNfce HTTP server
 * on a free local port. prepara makes a PKCS12 certificate with keytool, starts the server, writes
 * a web-service file pointing the production SP endpoints at it and inserts the 8200 fiscal rows.
 * Each test builds its session, then calls producao to switch NFCe.ini and the session to
 * production, drives the screens and checks nota_saida, pedido, caixa and the written XML. limpa
 * carries the next invoice number forward in proxima after every test, and encerra stops the
 * server and removes the fixture rows.
 */
package com.obdanix.controller;

import static com.obdanix.controller.FilaCups.sql;
import static org.junit.jupiter.api.Assertions.*;

import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.conexao.Conexao;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import org.ini4j.Ini;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sql2o.Connection;

import standin.sefaz.SefazNfce;

/**
 * NFC-e em produção (tpAmb 1) ao receber: o PDV em Produção com a NFC-e ativa, o java-nfe real e o
 * SEFAZ do stubs servindo os endereços de produção (/P/), um A1 feito pelo keytool com o CNPJ da
 * empresa 1, série 82. Os clientes das contas não têm CPF: a emissão pergunta o nome/CPF da nota
 * (DadosInformadosNfceFXML). Tributo, NCM, CFOP, CST, unidade e bairro 8200; as contas são as de
 * Conta (mesa 97) e de FechamentoExtrasTest (lote do delivery).
 */
public class NfceRecebimentoTest {

    static final String PASTA = "nfce-82", SENHA = "123456";
    static HttpServer sefaz;
    static String url;
    /** O número da próxima NFC-e: o SEFAZ guarda as da classe inteira, a sessão de cada teste regrava o NFCe.ini. */
    static String proxima = "1";

    @BeforeAll
    static void prepara() throws Exception {
        // Each run starts from an empty sefaz.txt and a new certificate. keytool refuses an alias
        // that already exists in the keystore, so the old file is deleted first.
        new File(PASTA).mkdirs();
        new File(PASTA, "sefaz.txt").delete();
        File a1 = new File(PASTA, "a1.pfx");
        a1.delete();
        // A 30-day RSA key pair whose CN ends with a colon and the same CNPJ that the refusal
        // state line in fechamentoRecusadoNaoRecebe names.
        Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-storetype", "PKCS12", "-keystore", a1.getPath(),
                "-storepass", SENHA, "-keypass", SENHA, "-alias", "a1", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=EMPRESA TESTE:34128756000132, OU=Certificado PJ A1, O=ICP-Brasil, C=BR").inheritIO().start();
        // A non-zero keytool exit fails the whole class before the server starts.
        assertEquals(0, k.waitFor());
        // Port 0 lets the OS choose a free port, and url is built from the port actually bound.
        sefaz = new SefazNfce(new File(PASTA, "sefaz.txt")).iniciar(0, null, null);
        url = "http://localhost:" + sefaz.getAddress().getPort();
        webservice(new File(PASTA, "ws.ini"), url);
        FilaCups.sessao("0", "0");
        // limpar runs before the inserts, so 8200 rows left by an interrupted earlier run do not
        // collide with them.
        limpar();
        sql("insert into bairro (id_bairro, nome, id_cidade, id_estado) values (8200, 'Centro', 1, 1)");
        sql("insert into cst (id_cst, cst) values (8200, '102')");
        sql("insert into cfop (id_cfop, cfop) values (8200, '5102')");
        sql("insert into ncm (id_ncm, descricao, codigo) values (8200, 'Preparações alimentícias', '21069090')");
        sql("insert into unidade (id_unidade, nome) values (8200, 'UN')");
        // Ties CST 102 and CFOP 5102 to company 1 with zero ICMS. The tests point products at this
        // row through id_tributo 8200.
        sql("insert into tributo (id_tributo, id_empresa, descricao, id_cst, id_cfop_saida_dentro_uf, aliquota_icms_ecf) values (8200, 1, 'Simples', 8200, 8200, 0)");
    }

    /** O arquivo de web services do java-nfe com os endereços de produção de SP no SEFAZ em url. */
    static void webservice(File arquivo, String url) throws Exception {
        StringBuilder s = new StringBuilder("[NFCe_SP_P]\n");
        for (String w : new String[]{"RecepcaoEvento_4.00=NFeRecepcaoEvento4", "NfeInutilizacao_4.00=NFeInutilizacao4", "NfeConsultaProtocolo_4.00=NFeConsultaProtocolo4",
            "NfeStatusServico_4.00=NFeStatusServico4", "NFeAutorizacao_4.00=NFeAutorizacao4"}) {
            s.append(w.replace("=", "=" + url + "/nfce/SP/P/")).append('\n');
        }
        Files.writeString(arquivo.toPath(), s + "URL-QRCode=" + url + "/portalnfce/sistema/qrcode.xhtml\nURL-ConsultaNFCe=" + url + "/portalnfce\n");
    }

    /** NFCe.ini de produção (ambiente 1) e o PDV em Produção, depois da sessão de cada teste. */
    static void producao() throws Exception {
        // Rewrites the Configuracao section of the existing NFCe.ini: ambiente 1, tipoEmissao 1,
        // series 82, ultimaNFe from proxima, and validar false. Keys not listed keep their values
        // from the file.
        Ini n = new Ini(new File(ControllerUtils.dirNFCe));
        for (String[] c : new String[][]{{"ativo", "true"}, {"certificado", new File(PASTA, "a1.pfx").getPath()}, {"senha", SENHA}, {"ambiente", "1"}, {"tipoEmissao", "1"},
            {"ultimaNFe", proxima}, {"serie", "82"}, {"token", "000001"}, {"csc", "CSC-TESTE"}, {"estado", EstadosEnum.SP.getNome()}, {"validar", "false"},
            {"webservice", new File(PASTA, "ws.ini").getAbsolutePath()}}) {
            n.put("Configuracao", c[0], c[1]);
        }
        n.store();
        // tipoSistema is set before the reload so the reload sees production, and the assertion
        // requires configNFCE to come back set from it.
        SessaoController.tipoSistema = "Produção";
        assertTrue(SessaoController.carregarParametros());
        assertNotNull(SessaoController.configNFCE, "NFC-e ativa com o A1");
        // o que o emitente precisa e a empresa 1 da carga inicial não tem (só na sessão: o
        // NfceTest muda e restaura a mesma linha)
        SessaoController.empresaLogada.setIe("111111111111");
        SessaoController.empresaLogada.setComplemento("Loja 1");
        SessaoController.empresaLogada.setId_bairro(8200);
        SessaoController.empresaLogada.setTipo_empresa("1");
        SessaoController.consumidor = null;
        FechamentoContaController.threadLoading = null;
        // o NFCEUtil grava o XML autorizado sem truncar: o de um teste anterior com o mesmo pedido e
        // número deixaria a sua sobra no fim do novo
        File xml = new File("C:\\Chef\\NFCe\\NFCE_97").getAbsoluteFile();
        for (File f : xml.getParentFile().listFiles((d, nome) -> nome.startsWith(xml.getName()))) {
            f.delete();
        }
    }

    @AfterEach
    void limpa() throws Exception {
        InicioPdv.fecharJanelas();
        // Reads the number the test left in NFCe.ini before the next session rewrites that file.
        // The next producao then continues from there instead of reusing a number the server has
        // already seen.
        proxima = new Ini(new File(ControllerUtils.dirNFCe)).get("Configuracao", "ultimaNFe");
        // The session is static and shared with other test classes, so it goes back to Homologação
        // with no consumer.
        SessaoController.tipoSistema = "Homologação";
        SessaoController.consumidor = null;
        // Only series-82 notes are removed, their items first and then the notes those items refer
        // to.
        sql("delete from nota_saida_item where id_nota_saida in (select id_nota_saida from nota_saida where serie = '82')");
        sql("delete from nota_saida where serie = '82'");
    }

    @AfterAll
    static void encerra() throws Exception {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        sefaz.stop(0);
        limpar();
        SessaoController.caixaCorrente = null;
    }

    /**
     * Notes go before the fiscal rows, and tributo goes before the cst and cfop it refers to. This
     * is also called from prepara to clear leftovers.
     */
    static void limpar() {
        for (String s : new String[]{"delete from nota_saida_item where id_nota_saida in (select id_nota_saida from nota_saida where serie = '82')",
            "delete from nota_saida where serie = '82'", "delete from tributo where id_tributo = 8200", "delete from cst where id_cst = 8200",
            "delete from cfop where id_cfop = 8200", "delete from ncm where id_ncm = 8200", "delete from unidade where id_unidade = 8200",
            "delete from bairro where id_bairro = 8200"}) {
            sql(s);
        }
    }

    /** O que o LogUtils gravou depois da posição dada. */
    static String logDesde(long posicao) {
        // Returns the log from posicao to the end, decoded with the platform charset. A 1000-byte
        // log read from posicao 900 gives the last 100 bytes. A posicao past the end gives an
        // empty string, and so does a log that cannot be read.
        try {
            byte[] b = Files.readAllBytes(new File(LogUtils.dirLog).toPath());
            return new String(b, (int) Math.min(posicao, b.length), (int) Math.max(0, b.length - posicao));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    static String valor(String consulta) {
        // Each call opens a connection of its own and closes it, separate from the session's
        // connection.
        try (Connection c = Conexao.getSql2o().open()) {
            return c.createQuery(consulta).executeScalar(String.class);
        }
    }

    /**
     * Fechamento da mesa 97 do Cliente 9700 (sem CPF), F1 Dinheiro pelo total: a emissão pergunta
     * o nome/CPF, o operador informa na janela de dados do consumidor e a nota sai autorizada com
     * o CPF como destinatário.
     */
    @Test
    void fechamentoInformaCpfNaNota() throws Exception {
        Conta.sessao();
        try {
            sql("insert into cliente (id_cliente, id_empresa, nome, tipo_pessoa, dt_cadastro, credito, cartao, bloqueado, inativo) values (9700, 1, 'Cliente 9700', 'F', now(), 0, 0, 0, 0)");
            sql("update pedido set id_cliente = 9700 where id_pedido = 9700");
            // Points both products at the 8200 fiscal rows. producao comes after Conta.sessao
            // because the session rewrites NFCe.ini.
            sql("update produto set id_tributo = 8200, id_ncm = 8200, id_unidade_saida = 8200 where id_produto in (9701, 9702)");
            producao();
            Conta.abrir();
            // The fragment-and-button pair answers the CPF question with Sim, which leads to the
            // iptCpf and iptNome fields below.
            try (Conta.Dialogos d = new Conta.Dialogos("nome/CPF na nota", "Sim")) {
                Conta.tecla(KeyCode.F1);
                // 140,00 is the full total, the 110 of one item plus the 30 of the other as paid
                // in receberPorItemEmiteNfce.
                Conta.digitar("iptEntregue", "140,00");
                Conta.clicar("btnConfirmar");
                d.esperar("Deseja informar nome/CPF na nota?");
                Conta.digitar("iptCpf", "529.982.247-25");
                Conta.digitar("iptNome", "Consumidor 9700");
                Conta.botao("Confirmar");
                // Waits for the authorised note before waiting for the screen to be free, so the
                // finalisation below is checked only after emission.
                Conta.esperarValor("select count(*) from nota_saida where serie = '82' and num_pedido = '9700' and situacao = 'Autorizado o uso da NF-e'", "1");
                Conta.esperarLivre();
            }
            Conta.esperarValor("select count(*) from pedido where id_pedido = 9700 and situcao = 'Finalizado'", "1");
            String chave = Conta.texto("select chave_acesso from nota_saida where serie = '82' and num_pedido = '9700'");
            // In the 44-digit access key, index 34 is the emission type: cUF 2, year-month 4, CNPJ
            // 14, model 2, series 3 and number 9 digits add up to 34. 1 means normal emission.
            assertEquals("1", chave.substring(34, 35), "emissão normal");
            // The XML file is named NFCE_<pedido>_<número>.xml, with the number read back from
            // nota_saida.
            String xml = Files.readString(new File("C:\\Chef\\NFCe\\NFCE_9700_" + Conta.texto("select numero from nota_saida where serie = '82' and num_pedido = '9700'") + ".xml").toPath());
            // The CPF entered with punctuation has to appear as its 11 digits alone.
            assertTrue(xml.contains("<tpAmb>1</tpAmb>") && xml.contains("<CPF>52998224725</CPF>") && xml.contains("<xNome>Consumidor 9700</xNome>"), "destinatário na nota de produção");
        } finally {
            Conta.fechar();
            Conta.limpar();
        }
    }

    /**
     * Receber por item da mesa 97 do Cliente 9700 (sem CPF) em Produção: a primeira parte (110,00)
     * fica como recebimento parcial; a última (30,00) completa a conta, a emissão pergunta o
     * nome/CPF sobre a tela de fechamento (não) e a nota sai autorizada com os dois pagamentos.
     */
    @Test
    void receberPorItemEmiteNfce() throws Exception {
        Conta.sessao();
        try {
            sql("insert into cliente (id_cliente, id_empresa, nome, tipo_pessoa, dt_cadastro, credito, cartao, bloqueado, inativo) values (9700, 1, 'Cliente 9700', 'F', now(), 0, 0, 0, 0)");
            sql("update pedido set id_cliente = 9700 where id_pedido = 9700");
            sql("update produto set id_tributo = 8200, id_ncm = 8200, id_unidade_saida = 8200 where id_produto in (9701, 9702)");
            producao();
            Conta.abrir();
            // With no pairs, the CPF question gets the NO button and the note goes out without a
            // consumer.
            try (Conta.Dialogos d = new Conta.Dialogos()) {
                AdiantamentoEstornoTest.pagarPorItem("Picanha 9701", "110");
                // Checking 110 in pedido.valor_recebido before the second payment proves that the
                // first part stayed a partial receipt.
                Conta.esperarValor("select valor_recebido from pedido where id_pedido = 9700", "110");
                AdiantamentoEstornoTest.esperarLivreAdiantamento();
                // The 30 completes the 140, and only this last part starts the emission.
                AdiantamentoEstornoTest.pagarPorItem("Chopp 9702", "30");
                d.esperar("Deseja informar nome/CPF na nota?");
                Conta.esperarValor("select count(*) from nota_saida where serie = '82' and num_pedido = '9700' and situacao = 'Autorizado o uso da NF-e'", "1");
                // Two 'C' entries in caixa 9700, one for each partial payment.
                Conta.esperarValor("select count(*) from caixa_item where id_caixa = 9700 and tipo_movimento = 'C'", "2");
            }
            assertEquals("Finalizado", Conta.texto("select situcao from pedido where id_pedido = 9700"));
            String xml = Files.readString(new File("C:\\Chef\\NFCe\\NFCE_9700_" + Conta.texto("select numero from nota_saida where serie = '82' and num_pedido = '9700'") + ".xml").toPath());
            // Splitting on <detPag> gives one more piece than there are occurrences, so minus one
            // counts them. 2 means both payments are on the note.
            assertEquals(2, xml.split("<detPag>").length - 1, "os dois pagamentos na nota");
        } finally {
            Conta.fechar();
            Conta.limpar();
        }
    }

    /**
     * Receber contas da Expedição em Produção com NFC-e: dois pedidos de delivery do Cliente 9710
     * (sem CPF) em dinheiro. Sem a tela de fechamento não há a quem perguntar o nome/CPF: as notas
     * saem autorizadas sem destinatário e os pedidos são finalizados.
     */
    @Test
    void loteDeliveryEmiteNfce() throws Exception {
        FechamentoExtrasTest.sessao();
        // Saves the company's trabalha_delivery value so the finally block can restore it.
        Object delivery = BalcaoPdv.linhas("select trabalha_delivery from parametro where id_empresa = 1").get(0).get("trabalha_delivery");
        try {
            sql("update parametro set trabalha_delivery = 1 where id_empresa = 1");
            assertTrue(SessaoController.carregarParametros());
            sql("update produto set id_tributo = 8200, id_ncm = 8200, id_unidade_saida = 8200 where id_produto = 9710");
            SessaoController.lembrarEntregaRetirada = "Entrega";
            FechamentoExtrasTest.pedido(9712, "Dinheiro", "0");
            FechamentoExtrasTest.pedido(9713, "Dinheiro", "0");
            sql("update pedido set desconto_cliente = 0, desconto_promocional = 0 where id_pedido in (9712, 9713)");
            try (CaixaPdv.Respostas r = new CaixaPdv.Respostas()) {
                // a Home e o delivery abertos como em Homologação (em Produção a Home pede a correção de NCM)
                PedidoBalcaoController d = BalcaoPdv.tela("btnDelivery");
                producao();
                InicioPdv.fx(() -> {
                    d.pane.getSelectionModel().select(d.tabEntrega);
                    return null;
                });
                TableView<com.obdanix.ECF.model.Pedido> e = CaixaPdv.janela("tblPedidos");
                // The orders are inserted directly in the database, so this waits until the
                // expedition table shows both of them.
                CaixaPdv.esperar(() -> e.getItems().stream().filter(p -> p.getId_pedido() == 9712 || p.getId_pedido() == 9713).count() == 2, "os pedidos na expedição");
                InicioPdv.fx(() -> {
                    e.getSelectionModel().clearSelection();
                    // Clearing the selection first leaves exactly 9712 and 9713 selected for
                    // btnReceberConta.
                    e.getItems().stream().filter(p -> p.getId_pedido() == 9712 || p.getId_pedido() == 9713).forEach(p -> e.getSelectionModel().select(p));
                    return null;
                });
                CaixaPdv.clicar("btnReceberConta");
                TableView<com.obdanix.ECF.model.Pedido> t = CaixaPdv.janela("tblPedido");
                CaixaPdv.esperar(() -> t.getItems().size() == 2, "os pedidos no recebimento");
                FechamentoExtrasTest.confirmar(t);
                CaixaPdv.esperar(() -> !t.getScene().getWindow().isShowing(), "o recebimento fechado");
                // No dialog may appear on this path. An empty textos list proves that no CPF
                // question was asked.
                assertTrue(r.textos.isEmpty(), r.textos.toString());
            }
            Conta.esperarValor("select count(*) from nota_saida where serie = '82' and num_pedido in ('9712', '9713') and situacao = 'Autorizado o uso da NF-e'", "2");
            Conta.esperarValor("select count(*) from pedido where id_pedido in (9712, 9713) and situcao = 'Finalizado'", "2");
            assertEquals("24", Conta.valor("select sum(valor_recebido) from pedido_recebimento where id_pedido in (9712, 9713) and status = 'Recebido'"));
            String xml = Files.readString(new File("C:\\Chef\\NFCe\\NFCE_9712_" + Conta.texto("select numero from nota_saida where serie = '82' and num_pedido = '9712'") + ".xml").toPath());
            // Production ambient with no <dest> element, because no consumer was given.
            assertTrue(xml.contains("<tpAmb>1</tpAmb>") && !xml.contains("<dest>"), "nota de produção sem destinatário");
        } finally {
            InicioPdv.fecharJanelas();
            FechamentoExtrasTest.limparExtras();
            // The saved value may come back as a Boolean or as a number, and both true and 1
            // restore to 1.
            sql("update parametro set trabalha_delivery = " + (Boolean.TRUE.equals(delivery) || "1".equals(String.valueOf(delivery)) ? 1 : 0) + " where id_empresa = 1");
            SessaoController.lembrarEntregaRetirada = null;
        }
    }

    /**
     * Fechamento da mesa 97 em Produção com a NFC-e recusada: um SEFAZ cujo estado guarda a série
     * 82 inutilizada a partir do próximo número recusa a nota (206). A recusa vai ao JOptionPane
     * do EmitirNFCe (sem monitor ele lança HeadlessException, que o Receber registra no log) e o
     * recebimento não fica: nenhuma nota nem número gasto, nenhum recebimento nem lançamento no
     * caixa, o pedido aberto e a mesa ocupada.
     */
    @Test
    void fechamentoRecusadoNaoRecebe() throws Exception {
        File estado = new File(PASTA, "sefaz-206.txt");
        // One tab-separated line with the CNPJ, model 65, series 82 and a range starting at
        // proxima. The number the next authorisation will use therefore falls inside it.
        Files.writeString(estado.toPath(), "I\t34128756000132\t65\t82\t" + proxima + "\t999999999\t135260000000001\n");
        // A second server on another free port, used only by this test and stopped in finally.
        HttpServer recusa = new SefazNfce(estado).iniciar(0, null, null);
        // The refusal response is read from this file afterwards. Deleting it beforehand means
        // only this run's response can be read.
        File recusado = new File("C:\\Chef\\NFCe\\file.txt");
        Conta.sessao();
        try {
            webservice(new File(PASTA, "ws-206.ini"), "http://localhost:" + recusa.getAddress().getPort());
            sql("insert into cliente (id_cliente, id_empresa, nome, tipo_pessoa, dt_cadastro, credito, cartao, bloqueado, inativo) values (9700, 1, 'Cliente 9700', 'F', now(), 0, 0, 0, 0)");
            sql("update pedido set id_cliente = 9700 where id_pedido = 9700");
            sql("update produto set id_tributo = 8200, id_ncm = 8200, id_unidade_saida = 8200 where id_produto in (9701, 9702)");
            producao();
            // producao left the web-service path at ws.ini in both the file and the reloaded
            // settings, so configNFCE is pointed at the refusing server directly.
            SessaoController.configNFCE.setArquivoWebService(new File(PASTA, "ws-206.ini").getAbsolutePath());
            recusado.delete();
            // The log length before the fechamento, so that logDesde only looks at what this test
            // writes.
            long log = new File(LogUtils.dirLog).length();
            Conta.abrir();
            try (Conta.Dialogos d = new Conta.Dialogos()) {
                Conta.tecla(KeyCode.F1);
                Conta.digitar("iptEntregue", "140,00");
                Conta.clicar("btnConfirmar");
                d.esperar("Deseja informar nome/CPF na nota?");
                // No dialog appears for the refusal, so the log line is the only signal that
                // recebeMesa has handled it.
                InicioPdv.esperar(() -> logDesde(log).contains("FechamentoContaController.recebeMesa"), "a recusa mostrada no fechamento");
            }
            assertTrue(logDesde(log).contains("JOptionPane.showMessageDialog"));
            assertTrue(Files.readString(recusado.toPath()).contains("<cStat>206</cStat>"), "recusa 206 do SEFAZ");
            assertEquals("0", valor("select count(*) from nota_saida where num_pedido = '9700'"));
            // ultimaNFe still equal to proxima shows that the refused note did not consume a
            // number, and proxima stays valid for the next test.
            assertEquals(proxima, new Ini(new File(ControllerUtils.dirNFCe)).get("Configuracao", "ultimaNFe"), "número não gasto");
            assertEquals("0", valor("select count(*) from pedido_recebimento where id_pedido = 9700"));
            assertEquals("0", valor("select count(*) from caixa_item where id_caixa = 9700"));
            assertEquals("Aberto", valor("select situcao from pedido where id_pedido = 9700"));
            // The pedido stays Aberto and the mesa stays Ocupada, so the refused receipt left the
            // order as it was before.
            assertEquals("Ocupada", valor("select situacao from mesa where id_mesa = 9700"));
        } finally {
            Conta.fechar();
            Conta.limpar();
            recusa.stop(0);
        }
    }
}
