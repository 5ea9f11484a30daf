package com.obdanix.controller;

import static com.obdanix.controller.InicioPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNfeProc;
import br.com.swconsultoria.nfe.util.XmlNfeUtil;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXToggleButton;
import com.obdanix.ECF.Pojo.ConfiguracaoTEF;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.app.MainApp;
import com.obdanix.conexao.Conexao;
import com.obdanix.nfce.NFCEUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.ini4j.Ini;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sql2o.Connection;
import org.testfx.api.FxToolkit;

import standin.web.ServicosWeb;

/**
 * TEF pelo Cappta no PDV em Produção (com a rede: o web service do SG no stand-in em loopback):
 * pagamento no fechamento da conta (RecebimentoTefFXML), lista de transações, cancelamento e
 * reimpressões. O pinpad e o registro de transações do Cappta são os arquivos do stand-in.
 */
public class TefTest {

    static final int ID = 9701;
    static final String VISA = "4111111111111111";
    static HttpServer web;
    static Path pinpad = Paths.get("tef-pinpad.txt"), log = Paths.get("tef-transacoes.txt");

    @BeforeAll
    static void sessao() throws Exception {
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", new ServicosWeb(Paths.get(ServicosWeb.class.getResource("/standin/web").toURI())));
        web.start();
        configurar("Caixa", false, "Configuracoes", "url_sg", "127.0.0.1", "Configuracoes", "port_sg", "" + web.getAddress().getPort());
        Ini tef = CarregarParametrosTest.novo(ControllerUtils.dirTEF);
        ConfiguracaoTEF t = new ConfiguracaoTEF(tef);
        t.setAtivo(true);
        t.setCnpj("34128756000132");
        t.setPdv("7");
        t.setChave("0123456789abcdef0123456789ABCDEF");
        t.store(tef);
        Ini imp = CarregarParametrosTest.novo(ControllerUtils.dirImpressoras);
        imp.put("Termicas", "Impressora Padrão", FilaCups.CAIXA);
        imp.put("TipoImpressao", "tipoImpressaoImpressora Padrão", "1");
        imp.store();
        Ini nfce = new Ini(new File(ControllerUtils.dirNFCe));
        nfce.put("Configuracao", "impressora", FilaCups.CAIXA);
        nfce.store();
        Files.deleteIfExists(log);
        System.setProperty("cappta.pinpad", pinpad.toString());
        System.setProperty("cappta.transacoes", log.toString());
        System.setProperty("cappta.senhaAdministrativa", "2468");
        // Produção, como o MainApp no Windows; os dados seguros (segundo banco) só para esta sessão
        SessaoController.tipoSistema = "Produção";
        assertTrue(SessaoController.carregarParametros());
        banco(false, "update empresa set dados_seguros = 1 where id_empresa = 1");
        try {
            assertTrue(SessaoController.carregarParametros());
        } finally {
            banco(false, "update empresa set dados_seguros = 0 where id_empresa = 1");
        }
        SessaoController.usuarioCorrente = SessaoController.defaultDao.usuarioService.getByID(1, new Usuario());
        SessaoController.ecf = null;
        FxToolkit.registerPrimaryStage();
    }

    @AfterAll
    static void fim() throws Exception {
        SessaoController.tipoSistema = "Homologação";
        SessaoController.formas = null;
        web.stop(0);
        fecharJanelas();
    }

    @AfterEach
    void limpar() {
        for (boolean ref : new boolean[]{false, true}) {
            banco(ref, "delete from administradora_bandeira where id_administradora in (select id_administradora from administradora where nome = 'CAPPTA')");
            banco(ref, "delete from administradora_tipo where id_administradora in (select id_administradora from administradora where nome = 'CAPPTA')");
            banco(ref, "delete from administradora where nome = 'CAPPTA'");
            banco(ref, "delete from cliente where nome = 'CAPPTA'");
            banco(ref, "delete from bandeira where nome in ('VISA', 'MASTERCARD')");
        }
        for (String t : new String[]{"transacao_tef", "pedido_recebimento", "pedido_item", "caixa_item", "movimento_cartao"}) {
            banco(false, "delete from " + t + " where id_pedido = " + ID);
        }
        for (String t : new String[]{"pedido", "mesa", "caixa", "forma_quitacao"}) {
            banco(false, "delete from " + t + " where id_" + t + " = " + ID);
        }
    }

    static void banco(boolean referencia, String sql) {
        try (Connection c = (referencia ? Conexao.getSql2oHomologacao() : Conexao.getSql2o()).open()) {
            c.createQuery(sql).executeUpdate();
        }
    }

    static Object valor(boolean referencia, String sql) {
        try (Connection c = (referencia ? Conexao.getSql2oHomologacao() : Conexao.getSql2o()).open()) {
            return c.createQuery(sql).executeScalar();
        }
    }

    /** Mesa 9701 com a conta de 80,00 (um item), o caixa aberto e a forma Cartão de Crédito. */
    static FechamentoContaController fechamento() throws Exception {
        banco(false, "insert into forma_quitacao (id_forma_quitacao, descricao, forma, usar, usado_ecf, id_empresa) values (" + ID + ", 'Cartão TEF', 'CC', 'A', 1, 1)");
        banco(false, "insert into caixa (id_caixa, id_empresa, id_usuario, dt_caixa, hora_abertura, terminal, situacao, tipo) values (" + ID + ", 1, 1, now(), '08:00', '3', 'Aberto', 'Conferido')");
        banco(false, "insert into pedido (id_pedido, id_empresa, id_mesa, id_cliente, id_usuario, tipo_pedido, situcao, numero_pessoas, dt_abertura, total_pedido, valor_recebido,"
                + " desconto, acrescimo, desconto_promocional, taxa_servico, couvert, taxa_entrega) values (" + ID + ", 1, " + ID + ", 1, 1, 'M', 'Aberto', 1, now(), 80, 0, 0, 0, 0, 0, 0, 0)");
        banco(false, "insert into pedido_item (id_pedido, id_produto, id_usuario, produto, quantidade, preco, total, custo_total, desconto_unitario, taxa_servico_valor,"
                + " incide_taxa_servico, situacao, dt_pedido) values (" + ID + ", 1, 1, 'Picanha', 2, 40, 80, 0, 0, 0, 0, 'Registrado', now())");
        banco(false, "insert into mesa (id_mesa, id_empresa, numero_mesa, situacao, pedido_corrente, valor_total, inativo) values (" + ID + ", 1, '97', 'Recebendo', " + ID + ", 80, 0)");
        SessaoController.caixaCorrente = SessaoController.defaultDao.caixaService.getByID(ID, new Caixa());
        SessaoController.mesaCorrente = SessaoController.defaultDao.mesaService.getByID(ID, new Mesa());
        SessaoController.pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(ID, new Pedido());
        SessaoController.formas = null;
        return fx(() -> {
            FXMLLoader l = new FXMLLoader(MainApp.class.getResource("/fxml/FechamentoContaFXML.fxml"));
            Parent p = l.load();
            Stage s = new Stage();
            s.setScene(new Scene(p, 1200, 700));
            s.show();
            return (FechamentoContaController) l.getController();
        });
    }

    /** O cartão na forma de pagamento, como o botão da forma na tela de fechamento. */
    static void pagarComTef(FechamentoContaController fc, String valor, boolean credito, String... pinpadLinhas) throws Exception {
        Files.write(pinpad, List.of(pinpadLinhas));
        Forma_quitacao cc = SessaoController.defaultDao.formasQuitacaoService.getByID(ID, new Forma_quitacao());
        javafx.application.Platform.runLater(() -> fc.acaoRecebimento(cc));
        esperar(() -> janelaCom("iptValor") != null, "RecebimentoTefFXML");
        fx(() -> {
            Scene s = janelaCom("iptValor");
            ((JFXTextField) s.lookup("#iptValor")).setText(valor);
            ((JFXToggleButton) s.lookup("#cbCreditoDebito")).setSelected(credito);
            ((JFXButton) s.lookup("#btnConfirmar")).fire();
            return null;
        });
    }

    static Scene janelaCom(String id) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null && w.getScene().lookup("#" + id) != null) {
                return w.getScene();
            }
        }
        return null;
    }

    @Test
    void pagamentoAprovadoNoFechamento() throws Exception {
        FechamentoContaController fc = fechamento();
        FilaCups fila = new FilaCups(FilaCups.CAIXA);
        pagarComTef(fc, "30,00", true, VISA);
        esperar(() -> valor(false, "select count(*) from pedido_recebimento where id_pedido = " + ID).toString().equals("1"), "recebimento");
        List<String> linhas = Files.readAllLines(log);
        assertEquals(1, linhas.size());
        String controle = linhas.get(0).split(";")[0];
        assertEquals("1", valor(false, "select count(*) from transacao_tef where id_pedido = " + ID + " and numero_controle = '" + controle
                + "' and valor = 30 and bandeira = 'VISA' and cancelado = 0 and comprovante_completo like '%VIA CLIENTE%' and comprovante_loja like '%VIA ESTABELECIMENTO%'").toString());
        assertEquals(controle, valor(false, "select numero_controle_tef from pedido_recebimento where id_pedido = " + ID));
        for (boolean ref : new boolean[]{false, true}) {
            assertEquals("1", valor(ref, "select count(*) from administradora a join administradora_tipo t on t.id_administradora = a.id_administradora and t.tipo = 'C'"
                    + " join administradora_bandeira ab on ab.id_administradora = a.id_administradora join bandeira b on b.id_bandeira = ab.id_bandeira and b.nome = 'VISA'"
                    + " where a.nome = 'CAPPTA'").toString(), "banco de referência: " + ref);
        }
        // a impressão da NFC-e autorizada leva os comprovantes do TEF do pedido
        Pedido p = SessaoController.defaultDao.pedidoService.getByID(ID, new Pedido());
        String xml = ImpressaoDanfeTest.nota("1");
        NFCEUtil.ImprimirNFCe("https://nfce.example/qrcode", "https://nfce.example/consulta", XmlNfeUtil.xmlToObject(xml, TNfeProc.class), p, List.of(), xml, true);
        List<String> impressos = fila.novos(0);
        System.out.println(impressos);
    }
}
