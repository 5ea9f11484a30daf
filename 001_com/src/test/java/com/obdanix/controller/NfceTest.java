/*
 * Issues NFC-e documents end to end against a local SEFAZ simulator and checks every trace they
 * leave behind. prepara builds a throwaway A1 certificate, starts the HTTP stub, writes two
 * web-service INI files, seeds rows with fixed 81xx ids and stores the NFC-e configuration before
 * session parameters are loaded. Each test issues notes through emitir, then checks the nota_saida
 * row over the test's own connection, the stub's state file through estado, the XML files under
 * NFCE and the printed DANFE text taken from FilaCups. Session state is static and shared, so
 * normal must reset the emission type and web-service file before each test, and encerra restores
 * the company row afterwards.
 */
package com.obdanix.controller;

import static com.obdanix.controller.FilaCups.sql;
import static org.junit.jupiter.api.Assertions.*;

import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum;
import com.obdanix.ECF.Pojo.NFCe.TipoEmissao;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Nota_saida;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.conexao.Conexao;
import com.obdanix.nfce.NFCEUtil;
import com.obdanix.paf.util.Modulo;

import com.sun.net.httpserver.HttpServer;

import java.awt.HeadlessException;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.ini4j.Ini;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sql2o.Connection;

import standin.sefaz.SefazNfce;

/**
 * NFC-e pelo NFCEUtil e pelas telas da lista (NFCeEmitidas, NFCEInfo, TransmissaoNFCe, InutilizarNFCe)
 * com o java-nfe real e o SEFAZ do stubs (HTTP no loopback, estado num arquivo), um A1 feito pelo
 * keytool com o CNPJ da empresa 1 e o PDV em Produção com a NFC-e ativa (homologação, série 98). Os
 * pedidos 8100–8107 têm três itens de 10,00 e taxa de serviço de 1,00 (vOutro rateado 0,33 + 0,33 + 0,34); o 8100 é
 * de balcão.
 */
public class NfceTest {

    /**
     * PASTA holds the certificate and the stub's state file. NFCE is used as a path prefix for
     * every output file, and prepara looks for it as a name prefix in the working directory, so
     * where the backslash is not a separator these paths are plain file names there.
     */
    static final String PASTA = "nfce-teste", SENHA = "123456", NFCE = "C:\\Chef\\NFCe\\";
    /**
     * The running stub; encerra stops it, and its bound port is read back to build url.
     */
    static HttpServer sefaz;
    /**
     * url is the stub's base address, used by webservices for every endpoint. empresaOriginal
     * keeps the four company columns joined by '|' with '-' for null, so encerra can put them
     * back.
     */
    static String url, empresaOriginal;

    /**
     * Order matters: the certificate and the stub must exist before the INI files point at them,
     * and the INI must be stored before carregarParametros reads it.
     */
    @BeforeAll
    static void prepara() throws Exception {
        // A fresh state file and no XML from earlier runs, so estado and the file checks only ever
        // see what this run produced.
        new File(PASTA).mkdirs();
        new File(PASTA, "sefaz.txt").delete();
        for (File f : new File(".").listFiles((d, n) -> n.startsWith(NFCE))) {
            f.delete();
        }
        // The keystore is deleted first because keytool refuses to add an alias that already
        // exists in a keystore.
        File a1 = new File(PASTA, "a1.pfx");
        a1.delete();
        Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-storetype", "PKCS12", "-keystore", a1.getPath(),
                "-storepass", SENHA, "-keypass", SENHA, "-alias", "a1", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=EMPRESA TESTE:34128756000132, OU=Certificado PJ A1, O=ICP-Brasil, C=BR").inheritIO().start();
        // Waiting for exit code 0 guarantees the .pfx is complete before the configuration refers
        // to it.
        assertEquals(0, k.waitFor());
        sefaz = new SefazNfce(new File(PASTA, "sefaz.txt")).iniciar(0, null, null);
        url = "http://localhost:" + sefaz.getAddress().getPort();
        // ws.ini routes every service, authorization included, to the stub.
        webservices("ws.ini", url);
        // SEFAZ fora do ar: o nome do serviço de autorização não se resolve (como sem internet)
        webservices("ws-fora.ini", "http://sefaz-fora.invalid.br:" + sefaz.getAddress().getPort());

        FilaCups.sessao("0", "0");
        SessaoController.tipoSistema = "Produção"; // como o Splash nesse modo (depois da 1ª carga, que escolhe o banco)
        // Clearing first removes rows left by an aborted run, so the fixed-id inserts below do not
        // collide.
        limpar();
        // concat_ws with '-' for nulls yields a single string such as "-|-|5|1", which encerra
        // splits and nulo turns back into nulls.
        empresaOriginal = valor("select concat_ws('|', ifnull(ie,'-'), ifnull(complemento,'-'), ifnull(id_bairro,'-'), ifnull(tipo_empresa,'-')) from empresa where id_empresa = 1");
        sql("insert into bairro (id_bairro, nome, id_cidade, id_estado) values (8100, 'Centro', 1, 1)");
        // The company is pointed at the bairro inserted just above, so that row must exist first.
        sql("update empresa set ie = '111111111111', complemento = 'Loja 1', id_bairro = 8100, tipo_empresa = '1' where id_empresa = 1");
        sql("insert into cst (id_cst, cst) values (8100, '102')");
        sql("insert into cfop (id_cfop, cfop) values (8100, '5102')");
        sql("insert into ncm (id_ncm, descricao, codigo) values (8100, 'Preparações alimentícias', '21069090')");
        sql("insert into unidade (id_unidade, nome) values (8100, 'UN')");
        // One tax rule ties CST 102 and CFOP 5102, with a zero ICMS rate, to all three products.
        sql("insert into tributo (id_tributo, id_empresa, descricao, id_cst, id_cfop_saida_dentro_uf, aliquota_icms_ecf) values (8100, 1, 'Simples', 8100, 8100, 0)");
        for (int p = 8101; p <= 8103; p++) {
            sql("insert into produto (id_produto, id_empresa, descricao, preco, custo, custo_medio, estoque, quantidade, evento, id_tributo, id_ncm, id_unidade_saida, inativo) values ("
                    + p + ", 1, 'Prato " + p + "', 10, 4, 4, 10, 10, 'Normal', 8100, 8100, 8100, 0)");
        }
        sql("insert into mesa (id_mesa, id_empresa, numero_mesa, situacao, valor_total, inativo) values (8100, 1, '81', 'Livre', 0, 0)");
        sql("insert into caixa (id_caixa, id_empresa, id_usuario, dt_caixa, periodo, situacao, tipo, total_entradas, total_saidas, saldo, troco_abertura) values (8100, 1, 1, now(), 'Manhã', 'Aberto', 'Normal', 0, 0, 0, 0)");
        // Every order is paid 31 except 8106, paid 20, which is below the 31 total; rejeicao
        // relies on that mismatch to get status 865.
        for (int p = 8100; p <= 8107; p++) {
            pedido(p, p == 8106 ? "20" : "31");
        }

        // Writes the Configuracao section the session reads: ambiente 2, series 98, numbering
        // starting at 1, schema validation off, and the web service taken from ws.ini.
        Ini n = new Ini(new File(ControllerUtils.dirNFCe));
        for (String[] c : new String[][]{{"ativo", "true"}, {"certificado", a1.getPath()}, {"senha", SENHA}, {"ambiente", "2"}, {"tipoEmissao", "1"},
            {"ultimaNFe", "1"}, {"serie", "98"}, {"token", "000001"}, {"csc", "CSC-TESTE"}, {"estado", EstadosEnum.SP.getNome()}, {"validar", "false"},
            {"webservice", new File("ws.ini").getAbsolutePath()}}) {
            n.put("Configuracao", c[0], c[1]);
        }
        n.store();
        // Both assertions stop the whole class early if the certificate or the configuration
        // failed to load, instead of letting every test fail later.
        assertTrue(SessaoController.carregarParametros());
        assertNotNull(SessaoController.configNFCE, "NFC-e ativa com o A1");
    }

    /**
     * contingencia changes the emission type and the web-service file on the static session
     * objects; without this reset, later tests would issue in contingency or against the
     * unreachable host.
     */
    @BeforeEach
    void normal() {
        SessaoController.parametroNFCE.setTipoEmissao(TipoEmissao.NORMAL);
        SessaoController.configNFCE.setArquivoWebService(new File("ws.ini").getAbsolutePath());
    }

    /**
     * Dialogs and lists left open by a failed test would otherwise be found by InicioPdv.no
     * lookups in the next test.
     */
    @AfterEach
    void fechaJanelas() throws Exception {
        InicioPdv.fecharJanelas();
    }

    @AfterAll
    static void encerra() throws Exception {
        // The stub is stopped before the data is removed; the state file stays in PASTA until the
        // next prepara deletes it.
        sefaz.stop(0);
        limpar();
        // e holds the four values in the order of the select in prepara: ie, complemento,
        // id_bairro, tipo_empresa.
        String[] e = empresaOriginal.split("\\|");
        try (Connection c = Conexao.getSql2o().open()) {
            c.createQuery("update empresa set ie = :ie, complemento = :co, id_bairro = :ba, tipo_empresa = :te where id_empresa = 1")
                    .addParameter("ie", nulo(e[0])).addParameter("co", nulo(e[1])).addParameter("ba", nulo(e[2])).addParameter("te", nulo(e[3])).executeUpdate();
        }
        // Puts back the session mode and clears the cash register that the cancellation tests set.
        SessaoController.tipoSistema = "Homologação";
        SessaoController.caixaCorrente = null;
    }

    /**
     * Reverses the '-' marker from prepara, so a column whose real value was "-" would also come
     * back as null.
     */
    static String nulo(String s) {
        return s.equals("-") ? null : s;
    }

    /**
     * Children are deleted before parents: items before notes, estoque through its estoque_produto
     * link before the link rows go, and receipts and items before orders. The LIKE pattern '810_'
     * matches "8100" to "8109", since _ stands for a single character.
     */
    static void limpar() {
        for (String s : new String[]{"delete from nota_saida_item where id_nota_saida in (select id_nota_saida from nota_saida where num_pedido like '810_')",
            "delete from nota_saida where num_pedido like '810_'", "delete from notas_inutilizadas where serie = '98'",
            "delete from estoque where id_estoque in (select id_estoque from estoque_produto where documento like '810_')",
            "delete from estoque_produto where documento like '810_'", "delete from caixa_item where id_caixa = 8100", "delete from caixa where id_caixa = 8100",
            "delete from pedido_recebimento where id_pedido between 8100 and 8107", "delete from pedido_item where id_pedido between 8100 and 8107",
            "delete from pedido where id_pedido between 8100 and 8107", "delete from auditoria where descricao like '%Pedido 810_ %'", "delete from mesa where id_mesa = 8100",
            "delete from produto where id_produto between 8101 and 8103", "delete from tributo where id_tributo = 8100", "delete from cst where id_cst = 8100",
            "delete from cfop where id_cfop = 8100", "delete from ncm where id_ncm = 8100", "delete from unidade where id_unidade = 8100",
            "delete from bairro where id_bairro = 8100"}) {
            sql(s);
        }
    }

    /**
     * Each order has a total of 31 and tipo_pedido 'B' for 8100, 'M' for the others. Only item
     * 8101 carries taxa_servico_valor 1, so the order's whole 1.00 service charge sits on one
     * item. The pago value fills both the order's received amount and its single receipt.
     */
    static void pedido(int id, String pago) {
        sql("insert into pedido (id_pedido, id_empresa, id_mesa, id_cliente, id_usuario, tipo_pedido, situcao, numero_pessoas, dt_abertura, total_pedido, valor_recebido,"
                + " valor_troco, desconto, desconto_cliente, desconto_promocional, acrescimo, taxa_servico, couvert, taxa_entrega) values ("
                + id + ", 1, 8100, 1, 1, '" + (id == 8100 ? "B" : "M") + "', 'Finalizado', 1, now(), 31, " + pago + ", 0, 0, 0, 0, 0, 10, 0, 0)");
        for (int p = 8101; p <= 8103; p++) {
            sql("insert into pedido_item (id_pedido, id_produto, produto, quantidade, quantidade_cancelada, preco, total, custo, desconto_unitario, acrescimo_unitario,"
                    + " taxa_servico_valor, situacao, evento, mensagem) values (" + id + ", " + p + ", 'Prato " + p + "', 1, 0, 10, 10, 4, 0, 0, " + (p == 8101 ? 1 : 0) + ", 'Registrado', 'Normal', '')");
        }
        sql("insert into pedido_recebimento (id_pedido, id_empresa, id_cliente, id_forma_quitacao, dt_recebimento, valor_recebido, status) values ("
                + id + ", 1, 1, 1, now(), " + pago + ", 'Recebido')");
    }

    /** WebServicesNfe.ini de SP homologação (o formato do stubs/sefaz-webservices.ini); a autorização em autorizacao. */
    static void webservices(String arquivo, String autorizacao) throws Exception {
        StringBuilder s = new StringBuilder("[NFCe_SP_H]\n");
        for (String[] w : new String[][]{{"RecepcaoEvento_4.00", "NFeRecepcaoEvento4"}, {"NfeInutilizacao_4.00", "NFeInutilizacao4"},
            {"NfeConsultaProtocolo_4.00", "NFeConsultaProtocolo4"}, {"NfeStatusServico_4.00", "NFeStatusServico4"}, {"NFeAutorizacao_4.00", "NFeAutorizacao4"}}) {
            s.append(w[0]).append('=').append(w[1].equals("NFeAutorizacao4") ? autorizacao : url).append("/nfce/SP/H/").append(w[1]).append('\n');
        }
        // The QR-code and consultation URLs also go to the stub, so printing the DANFE never
        // leaves the loopback.
        Files.writeString(new File(arquivo).toPath(), s + "URL-QRCode=" + url + "/portalnfce/sistema/qrcode.xhtml\nURL-ConsultaNFCe=" + url + "/portalnfce\n");
    }

    /**
     * Returns the first column of the first row as text; counts come back as strings such as "3",
     * which is why the assertions compare against "1" or "0".
     */
    static String valor(String consulta) {
        try (Connection c = Conexao.getSql2o().open()) {
            return c.createQuery(consulta).executeScalar(String.class);
        }
    }

    /** A nota_saida do pedido, lida pela conexão do teste (não disputa a dos serviços da sessão com a tela). */
    static Nota_saida nota(int pedido) {
        // A second note for the same order fails here, which is how the reprint test proves that
        // no duplicate is written.
        try (Connection c = Conexao.getSql2o().open()) {
            List<Nota_saida> l = c.createQuery("select * from nota_saida where num_pedido = :pedido")
                    .addParameter("pedido", String.valueOf(pedido)).executeAndFetch(Nota_saida.class);
            assertEquals(1, l.size(), "nota_saida do pedido " + pedido);
            return l.get(0);
        }
    }

    /** Linhas do arquivo de estado do SEFAZ que começam por tipo (A autorizada, C cancelada, I inutilizada) e trazem o texto. */
    static String[] estado(String tipo, String texto) throws Exception {
        if (!new File(PASTA, "sefaz.txt").exists()) {
            return null;
        }
        for (String l : Files.readAllLines(new File(PASTA, "sefaz.txt").toPath())) {
            if (l.startsWith(tipo + "\t") && l.contains(texto)) {
                return l.split("\t");
            }
        }
        return null;
    }

    /** Como o FechamentoContaController ao completar o recebimento (Produção, NFC-e ativa). */
    static boolean emitir(int pedido) {
        // Loads the order and its receipts through the session services and issues using the
        // session's current next number; the result is the boolean from NFCEUtil.EmitirNFCe.
        Pedido p = SessaoController.defaultDao.pedidoService.getByID(pedido, new Pedido());
        List<Pedido_recebimento> recs = SessaoController.defaultDao.pedidoRecebimentoService.customSelect(
                "select * from pedido_recebimento where id_pedido = " + pedido, new Pedido_recebimento());
        return NFCEUtil.EmitirNFCe(p, SessaoController.parametroNFCE.getUltimaNFe().toString(), recs, null);
    }

    /**
     * Reads the next number from the stored INI rather than from the session, so tests can check
     * that the two agree after a rejection.
     */
    static String ultimaNFe() throws Exception {
        return new Ini(new File(ControllerUtils.dirNFCe)).get("Configuracao", "ultimaNFe");
    }

    /** A lista de NFC-e emitidas, aberta como Outras funções (ou a Home, com transmitir) a abre. */
    static void abrirLista() throws Exception {
        // InicioPdv.fx takes a value-returning callback, so blocks with nothing to return end with
        // return null.
        InicioPdv.fx(() -> {
            Modulo.novaJanelaAnchorDecoratedMax(NfceTest.class.getResource("/fxml/NFCeEmitidasFXML.fxml"), org.testfx.api.FxToolkit.toolkitContext().getRegisteredStage());
            return null;
        });
    }

    static void selecionar(String tabela, String numero) throws Exception {
        TableView<Nota_saida> t = InicioPdv.no(tabela);
        InicioPdv.fx(() -> {
            // orElseThrow makes the test fail here when no row shows the requested number, instead
            // of acting on an empty selection.
            t.getSelectionModel().select(t.getItems().stream().filter(n -> numero.equals(n.getNumero())).findFirst().orElseThrow());
            return null;
        });
    }

    static void clicar(String id) throws Exception {
        Button b = InicioPdv.no(id);
        // Checks that the button is enabled first, because JavaFX ButtonBase.fire does nothing on
        // a disabled button and the test would pass through silently.
        assertFalse(InicioPdv.fx(b::isDisabled), id + " desabilitado");
        InicioPdv.fx(() -> {
            b.fire();
            return null;
        });
    }

    @Test
    void emissao() throws Exception {
        FilaCups fila = new FilaCups(FilaCups.CAIXA);
        // Captured before issuing, because a successful authorization advances the counter; with
        // numero "1", the INI must afterwards hold "2".
        String numero = SessaoController.parametroNFCE.getUltimaNFe().toString();
        assertTrue(emitir(8100));

        Nota_saida ns = nota(8100);
        String[] a = estado("A", ns.getChave_acesso());
        assertNotNull(a, "o SEFAZ autorizou a chave " + ns.getChave_acesso());
        assertEquals(a[2], ns.getProtocolo_autorizacao());
        assertEquals("Autorizado o uso da NF-e", ns.getSituacao());
        assertEquals(numero, ns.getNumero());
        // Index 34 of the 44-digit access key is the emission-type digit: 1 for normal here, 9 in
        // contingencia.
        assertEquals("1", ns.getChave_acesso().substring(34, 35));
        assertEquals(0, ns.getValor_total_nota().compareTo(new java.math.BigDecimal("31")));
        // The XML total must equal the whole 1.00 service charge, even though it is spread per
        // item as 0.33 + 0.33 + 0.34.
        assertEquals(0, ns.getOutras_despesas().compareTo(java.math.BigDecimal.ONE), "vOutro = a taxa de serviço inteira");
        assertEquals("3", valor("select count(*) from nota_saida_item where id_nota_saida = " + ns.getId_nota_saida()));
        // Authorized XML is saved as NFCE_<order>_<number>.xml.
        String xml = Files.readString(new File(NFCE + "NFCE_8100_" + numero + ".xml").toPath());
        assertTrue(xml.contains("<nProt>" + a[2] + "</nProt>") && xml.contains("<vOutro>1.00</vOutro>") && xml.contains("<vNF>31.00</vNF>") && xml.contains("<vPag>31.00</vPag>"),
                "protocolo e totais (com duas casas) no XML");
        // The timestamp must carry an explicit offset such as -03:00; a UTC "Z" suffix fails the
        // regex.
        assertTrue(xml.matches("(?s).*<dhEmi>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d</dhEmi>.*"), "dhEmi com o fuso em ±hh:mm (nunca Z)");
        assertEquals(String.valueOf(Integer.parseInt(numero) + 1), ultimaNFe());

        // Whitespace is collapsed so phrases broken across lines of the printed text still match.
        String danfe = fila.novosCom("Série 98", 1).get(0).replaceAll("\\s+", " ");
        assertTrue(danfe.contains("NFC-e nº " + numero) && danfe.contains("Protocolo: " + a[2]) && danfe.contains("EMISSÃO NORMAL"), danfe);
    }

    /** A autorização recusada (pagamentos menores que a nota, 865) é mostrada e nada fica gravado nem numerado. */
    @Test
    void rejeicao() throws Exception {
        // Read before issuing, so both the file and the session can be shown to be unchanged after
        // the rejection.
        String numero = ultimaNFe();
        // sem monitor (java.awt.headless), o JOptionPane que mostra a recusa lança HeadlessException
        assertThrows(HeadlessException.class, () -> emitir(8106));
        // The stub's raw reply is kept in file.txt, which is the only place the 865 status can be
        // seen here.
        assertTrue(Files.readString(new File(NFCE + "file.txt").toPath()).contains("<cStat>865</cStat>"));
        assertEquals("0", valor("select count(*) from nota_saida where num_pedido = '8106'"));
        assertEquals(numero, ultimaNFe());
        assertEquals(numero, SessaoController.parametroNFCE.getUltimaNFe().toString());
    }

    /**
     * SEFAZ fora do ar: a sessão passa a contingência (tpEmis 9), a nota é assinada, gravada "Em
     * Contigência" e impressa em duas vias. Depois: transmitir uma pela lista e todas pela
     * TransmissaoNFCe, aberta como a Home a abre (transmitir). O banco só é lido depois que a tela
     * terminou (lista recarregada), e pela conexão do teste: ler pelos serviços da sessão enquanto a
     * tela recarrega disputa a mesma conexão e a recarga falha.
     */
    @Test
    void contingencia() throws Exception {
        FilaCups fila = new FilaCups(FilaCups.CAIXA);
        // Only the authorization host is unreachable; this is the situation that makes the session
        // fall back to offline contingency.
        SessaoController.configNFCE.setArquivoWebService(new File("ws-fora.ini").getAbsolutePath());
        assertTrue(emitir(8101));
        // The switch sticks to the session and, at 312, to the INI, so later issues stay in
        // contingency until someone resets it.
        assertEquals(TipoEmissao.CONTIGENCIAOFF, SessaoController.parametroNFCE.getTipoEmissao());
        Nota_saida ns = nota(8101);
        assertEquals("Em Contigência", ns.getSituacao());
        assertEquals("9", ns.getChave_acesso().substring(34, 35));
        assertNotNull(ns.getData_contigencia());
        assertNull(estado("A", ns.getChave_acesso()));
        assertTrue(new File(NFCE + "CONTIGENCIA_8101_NFe" + ns.getChave_acesso() + ".xml").exists());
        // Contingency prints two copies, establishment first and customer second.
        List<String> vias = fila.novosCom("Série 98", 2);
        assertTrue(vias.get(0).contains("Via ESTABELECIMENTO") && vias.get(1).contains("Via CLIENTE"), vias.toString());
        assertEquals("9", new Ini(new File(ControllerUtils.dirNFCe)).get("Configuracao", "tipoEmissao"));

        // de volta ao ar: transmitir a nota pela lista (o envio e a recarga rodam no clique)
        SessaoController.configNFCE.setArquivoWebService(new File("ws.ini").getAbsolutePath());
        abrirLista();
        selecionar("tblNotasContigencia", ns.getNumero());
        // null means no text is typed: only confirmation dialogs are expected, and their messages
        // are recorded.
        try (Respostas r = new Respostas(null)) {
            clicar("btnTransmitir");
            assertEquals(List.of("Autorizado o uso da NF-e"), r.textos);
        }
        TableView<Nota_saida> contingencia = InicioPdv.no("tblNotasContigencia");
        // An empty list means the click finished both sending and reloading, so the database reads
        // below no longer compete with the screen.
        assertTrue(InicioPdv.fx(() -> contingencia.getItems().isEmpty()), "lista de contingência recarregada");
        ns = nota(8101);
        String[] a = estado("A", ns.getChave_acesso());
        assertNotNull(a);
        assertEquals(a[2], ns.getProtocolo_autorizacao());
        assertEquals("Autorizado o uso da NF-e", ns.getSituacao());
        String xml = Files.readString(new File(NFCE + "NFCE_8101_" + ns.getNumero() + ".xml").toPath());
        // The authorized XML keeps tpEmis 9, the value it was signed with, even though it was sent
        // while the session was back to normal.
        assertTrue(xml.contains("<tpEmis>9</tpEmis>") && xml.contains("<nProt>" + a[2] + "</nProt>"), "a nota assinada fica como foi assinada (tpEmis 9)");
        InicioPdv.fecharJanelas();

        // duas em contingência (o operador liga a contingência) e a transmissão de todas
        SessaoController.parametroNFCE.setTipoEmissao(TipoEmissao.CONTIGENCIAOFF);
        assertTrue(emitir(8102));
        assertTrue(emitir(8103));
        // Consumes the four contingency prints (two per note) so they are not counted by a later
        // check.
        fila.novosCom("Série 98", 4);
        List<String> numeros = List.of(nota(8102).getNumero(), nota(8103).getNumero());
        SessaoController.parametroNFCE.setTipoEmissao(TipoEmissao.NORMAL);
        // With this flag the list opens TransmissaoNFCe itself and sends every contingency note.
        NFCeEmitidasController.transmitir = true;
        abrirLista();
        // The transmission window is found by scanning all windows for btnFechar; it becomes
        // enabled only when every note has been sent.
        InicioPdv.esperar(() -> {
            Button f = (Button) Window.getWindows().stream().filter(w -> w.getScene() != null).map(w -> w.getScene().lookup("#btnFechar"))
                    .filter(x -> x != null).findFirst().orElse(null);
            return f != null && !f.isDisabled();
        }, "fim da transmissão");
        ListView<String> retornos = InicioPdv.no("lstRetornos");
        // Replies come one line per note, in the order the notes were issued.
        assertEquals(List.of("NFC-e " + numeros.get(0) + ": Autorizado o uso da NF-e", "NFC-e " + numeros.get(1) + ": Autorizado o uso da NF-e"),
                InicioPdv.fx(() -> new ArrayList<>(retornos.getItems())));
        clicar("btnFechar");
        TableView<Nota_saida> recarregada = InicioPdv.no("tblNotasContigencia");
        // fechada a transmissão, a lista recarrega no mesmo passo do JavaFX
        InicioPdv.esperar(() -> !retornos.getScene().getWindow().isShowing() && recarregada.getItems().isEmpty(), "lista de contingência recarregada");
        for (int p : new int[]{8102, 8103}) {
            ns = nota(p);
            assertEquals("Autorizado o uso da NF-e", ns.getSituacao());
            assertEquals(estado("A", ns.getChave_acesso())[2], ns.getProtocolo_autorizacao());
        }
    }

    /** A lista: aba normal, busca por número (com o XML) e por dia, informações e reimpressão do DANFE. */
    @Test
    void listaInfoReimpressao() throws Exception {
        FilaCups fila = new FilaCups(FilaCups.CAIXA);
        assertTrue(emitir(8104));
        fila.novosCom("Série 98", 1);
        Nota_saida ns = nota(8104);
        abrirLista();
        TableView<Nota_saida> normais = InicioPdv.no("tblNotasNormais");
        // A note issued today must appear in the normal tab without any search.
        assertTrue(InicioPdv.fx(() -> normais.getItems().stream().anyMatch(n -> n.getNumero().equals(ns.getNumero()))), "nota do dia na aba normal");

        TextField filtro = InicioPdv.no("iptFiltro");
        RadioButton numero = InicioPdv.no("cbNumero"), dia = InicioPdv.no("cbDia");
        InicioPdv.fx(() -> {
            numero.setSelected(true);
            filtro.setText(ns.getNumero());
            // The search runs on the field's action event, as Enter would trigger it; setting the
            // text alone does not search.
            filtro.fireEvent(new ActionEvent());
            return null;
        });
        // The number search returns exactly one note, and that note includes its XML.
        assertEquals(1, (int) InicioPdv.fx(() -> normais.getItems().size()));
        assertNotNull(InicioPdv.fx(() -> normais.getItems().get(0).getXml()), "a busca traz o XML");
        InicioPdv.fx(() -> {
            dia.setSelected(true);
            // The day search takes today in dd/MM/yyyy, the format the field expects.
            filtro.setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
            filtro.fireEvent(new ActionEvent());
            return null;
        });
        assertTrue(InicioPdv.fx(() -> normais.getItems().stream().anyMatch(n -> n.getNumero().equals(ns.getNumero()))));

        selecionar("tblNotasNormais", ns.getNumero());
        clicar("btnInfo");
        GridPane info = InicioPdv.no("gridInfo");
        // Every child of the grid is cast to Labeled, so a grid holding another node type would
        // throw here.
        List<String> textos = InicioPdv.fx(() -> info.getChildren().stream().map(n -> ((Labeled) n).getText()).toList());
        assertTrue(textos.contains(ns.getChave_acesso()) && textos.contains(ns.getProtocolo_autorizacao()), textos.toString());

        clicar("btnReimprimir");
        // A reprint produces one new DANFE with the same number and protocol.
        String danfe = fila.novosCom("Série 98", 1).get(0).replaceAll("\\s+", " ");
        assertTrue(danfe.contains("NFC-e nº " + ns.getNumero()) && danfe.contains("Protocolo: " + ns.getProtocolo_autorizacao()), danfe);
        assertEquals("1", valor("select count(*) from nota_saida where num_pedido = '8104'"), "a reimpressão não grava outra nota");
    }

    /** Cancelar pela lista: motivo curto recusado; com 15 caracteres, evento no SEFAZ, nota cancelada e a conta estornada no caixa. */
    @Test
    void cancelamento() throws Exception {
        FilaCups fila = new FilaCups(FilaCups.CAIXA);
        assertTrue(emitir(8105));
        fila.novosCom("Série 98", 1);
        Nota_saida ns = nota(8105);
        // The cancellation refunds the account into this cash register, which is checked by the
        // 'Estorno' row at 431.
        SessaoController.caixaCorrente = SessaoController.defaultDao.caixaService.getByID(8100, new Caixa());
        abrirLista();
        selecionar("tblNotasNormais", ns.getNumero());
        // "Erro" has five characters, below the 15 the reason requires, so the note must stay
        // authorized and no event must reach the stub.
        try (Respostas r = new Respostas("Erro")) {
            clicar("btnCancelarNota");
        }
        assertEquals("Autorizado o uso da NF-e", nota(8105).getSituacao());
        assertNull(estado("C", ns.getChave_acesso()));

        // This reason is at least 15 characters long, so the cancellation goes through and both
        // confirmation messages are recorded.
        try (Respostas r = new Respostas("Cliente desistiu da compra")) {
            clicar("btnCancelarNota");
            assertTrue(r.textos.contains("Nota cancelada com sucesso!") && r.textos.contains("Nota fiscal cancelada!"), r.textos.toString());
        }
        String[] c = estado("C", ns.getChave_acesso());
        assertNotNull(c, "evento de cancelamento no SEFAZ");
        ns = nota(8105);
        assertEquals("Nota Fiscal Cancelada", ns.getSituacao());
        assertEquals(c[2], ns.getProtocolo_cancelamento());
        assertEquals("Cliente desistiu da compra", ns.getMotivo_cancelamento());
        // Cancellation XML is saved under Canceladas as CANCELAMENTO_<series>_<key>.xml.
        assertTrue(new File(NFCE + "Canceladas\\CANCELAMENTO_98_" + ns.getChave_acesso() + ".xml").exists());
        // Cancelling the note also cancels the order, marks its receipt as Devolvido and books a
        // refund of the full 31.
        assertEquals("Cancelado", valor("select situcao from pedido where id_pedido = 8105"));
        assertEquals("Devolvido", valor("select status from pedido_recebimento where id_pedido = 8105"));
        assertEquals(31, Double.parseDouble(valor("select valor from caixa_item where id_pedido = 8105 and tipo = 'Estorno'")));
    }

    /** Inutilizar uma faixa: Inutilizar só com motivo de 15 caracteres; um registro, o XML e a faixa no SEFAZ. */
    @Test
    void inutilizacao() throws Exception {
        abrirLista();
        clicar("btnInutilizar");
        TextField inicio = InicioPdv.no("iptInicio"), fim = InicioPdv.no("iptFinal"), motivo = InicioPdv.no("iptMotivo");
        Button confirmar = InicioPdv.no("btnConfirmar");
        InicioPdv.fx(() -> {
            inicio.setText("90");
            fim.setText("92");
            motivo.setText("Quebra");
            return null;
        });
        // "Quebra" has six characters, so the confirm button stays disabled until the reason
        // reaches 15.
        assertTrue(InicioPdv.fx(confirmar::isDisabled), "motivo com menos de 15 caracteres");
        InicioPdv.fx(() -> {
            motivo.setText("Salto na numeracao das notas");
            return null;
        });
        try (Respostas r = new Respostas(null)) {
            clicar("btnConfirmar");
            assertEquals(List.of("Sequência inutilizada com sucesso!"), r.textos);
        }
        // The tabs around 90 and 92 keep the search from matching a range such as 190 to 920.
        String[] i = estado("I", "\t90\t92\t");
        assertNotNull(i);
        assertEquals("1", valor("select count(*) from notas_inutilizadas where serie = '98'"));
        assertEquals(i[6], valor("select protocolo from notas_inutilizadas where serie = '98' and nota_inicial = 90 and nota_final = 92"));
        assertTrue(new File(NFCE + "Inutilizadas\\INUTILIZACAO_98_90_a_92.xml").exists());
        // An empty start field shows the form was reset after success.
        assertEquals("", InicioPdv.fx(inicio::getText));
    }

    /**
     * Cancelar a última conta pela tela do caixa (Cancelar Conta): a NFC-e autorizada da conta é
     * cancelada no SEFAZ com o motivo de 15 caracteres, a nota_saida fica cancelada e a conta
     * também.
     */
    @Test
    void cancelamentoDaUltimaConta() throws Exception {
        FilaCups fila = new FilaCups(FilaCups.CAIXA);
        assertTrue(emitir(8107));
        fila.novosCom("Série 98", 1);
        Nota_saida ns = nota(8107);
        // The cancel-account screen needs a receipt on the open cash register for order 8107, so
        // one is inserted by hand with the same 31.
        sql("insert into caixa_item (id_caixa_item, id_caixa, id_pedido, id_forma_quitacao, forma_quitacao, tipo, tipo_movimento, valor, data, hora, estornado, recebimento_encerramento_conta)"
                + " values (8107, 8100, 8107, 1, 'Dinheiro', 'Recebimento', 'C', 31, now(), now(), 0, 1)");
        SessaoController.caixaCorrente = SessaoController.defaultDao.caixaService.getByID(8100, new Caixa());
        Acesso acesso = new Acesso();
        // Without the cancelar_conta permission on the current access, the cancel button would not
        // go through.
        acesso.setCancelar_conta(true);
        SessaoController.acessoCorrente = acesso;
        // a tela do caixa no conteúdo da janela principal, como o Modulo a põe
        InicioPdv.fx(() -> {
            AnchorPane conteudo = new AnchorPane();
            Stage principal = new Stage();
            principal.setScene(new Scene(conteudo, 1280, 720));
            principal.show();
            Modulo.toCaixa(conteudo);
            return null;
        });
        // The dialog asking for the NFC-e reason gets this text, which is long enough; the
        // account's own reason goes into the iptMotivo text area, which Respostas does not fill
        // because it only looks up text fields.
        try (Respostas r = new Respostas("Cliente desistiu da compra")) {
            clicar("btnCancelarCupom");
            TextArea motivo = InicioPdv.no("iptMotivo");
            assertNotNull(motivo, "o cancelamento da conta aberto");
            InicioPdv.fx(() -> {
                motivo.setText("desistiu");
                return null;
            });
            clicar("btnConfirmar");
            assertTrue(r.textos.contains("NFC-e Cancelada na receita!") && r.textos.contains("Conta cancelada!"), r.textos.toString());
        }
        String[] c = estado("C", ns.getChave_acesso());
        assertNotNull(c, "evento de cancelamento no SEFAZ");
        ns = nota(8107);
        assertEquals("Nota Fiscal Cancelada", ns.getSituacao());
        assertEquals(c[2], ns.getProtocolo_cancelamento());
        assertEquals("Cancelado", valor("select situcao from pedido where id_pedido = 8107"));
    }

    /** Responde os diálogos como o usuário: digita o texto pedido (quando há campo) e confirma (OK ou Sim); guarda as mensagens. */
    static class Respostas implements AutoCloseable {

        /**
         * Messages are added on the JavaFX thread and read on the test thread, hence the
         * synchronized list.
         */
        final List<String> textos = Collections.synchronizedList(new ArrayList<>());
        /**
         * volatile so that the poller sees close() from the test thread.
         */
        private volatile boolean ativo = true;

        /**
         * Every 0.3 s it queues a pass on the JavaFX thread that answers each showing DialogPane.
         * A dialog with a text field gets digitar and its message is not recorded; any other
         * dialog has its content text recorded. Either way the YES button is pressed if there is
         * one, otherwise OK.
         */
        Respostas(String digitar) {
            Thread t = new Thread(() -> {
                while (ativo) {
                    Platform.runLater(() -> {
                        // Iterates over a copy, because pressing a button closes the dialog and
                        // changes the live window list.
                        for (Window w : new ArrayList<>(Window.getWindows())) {
                            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane d) {
                                TextField campo = (TextField) d.lookup(".text-field");
                                if (campo != null) {
                                    campo.setText(digitar);
                                } else {
                                    textos.add(d.getContentText());
                                }
                                ButtonType sim = d.getButtonTypes().stream().filter(b -> b.getButtonData() == ButtonBar.ButtonData.YES).findFirst().orElse(ButtonType.OK);
                                ((Button) d.lookupButton(sim)).fire();
                            }
                        }
                    });
                    LockSupport.parkNanos(300_000_000L);
                }
            });
            // Daemon so a poller that is never closed cannot keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void close() {
            // Stops queuing new passes; a pass already queued may still answer one more dialog
            // after close returns.
            ativo = false;
        }
    }
}
