/*
 * Checks print-outs that reach the terminal's default printer queue: the conference bill from
 * PedidoDao.imprimirConta, the release receipt and promissory note from the closing controller and
 * NotinhaController, the customer-credit receipt, and the QR slip printed when a free table is
 * opened from the map. The parameterized tests run with print type "0" and "1"; in "1" each print
 * arrives as two queue jobs, and the expected strings become unaccented or uppercase. prepara
 * seeds table 9600, customer 9600, two items and a 43,00 receipt, and builds the matching Pedido
 * that becomes the session's current order. Each test creates its FilaCups on CAIXA before
 * printing and reads the jobs that follow with novos or novosCom.
 */
package com.obdanix.controller;

import static com.obdanix.controller.FilaCups.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Contas_receber;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.controller.recebimento.NotinhaController;
import com.obdanix.service.ComprovantesGenerator;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.TableView;

import org.ini4j.Ini;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.testfx.api.FxToolkit;

/**
 * A conta da mesa (PedidoDao.imprimirConta, FECHAMENTO_CONTA ou texto), o comprovante de liberação,
 * a promissória da notinha e o comprovante de uso de crédito, na impressora padrão do terminal.
 */
public class ImpressaoContaTest {

    /**
     * Set by prepara and read by every print call, so the tests and
     * SessaoController.pedidoCorrente share one instance.
     */
    static Pedido pedido;

    /**
     * The figures agree by hand with the rows inserted: products 100 + 30 = 130, service fee 10 +
     * 3 = 13, total 143, less the 43 received leaves the 100,00 that conta expects.
     */
    static void prepara(String tipo) throws Exception {
        sessao(tipo, "0");
        sql("insert into mesa (id_mesa, id_empresa, numero_mesa, pedido_corrente) values (9600, 1, '96', 9600)");
        sql("insert into cliente (id_cliente, id_empresa, nome, cgcpf) values (9600, 1, 'Cliente 9600', '529.982.247-25')");
        // Each item carries its own taxa_servico_valor, and their sum, 13,00, is the service line
        // the bill must show.
        sql("insert into pedido_item (id_pedido, id_produto, produto, quantidade, preco, total, situacao, mensagem, evento, incide_taxa_servico, taxa_servico_valor, item_promocional) values "
                + "(9600, 1, 'Picanha 9601', 2, 50, 100, 'Registrado', '', 'Normal', 1, 10, 0), "
                + "(9600, 1, 'Chopp 9603', 3, 10, 30, 'Registrado', '', 'Normal', 1, 3, 0)");
        // A single receipt with no payment form, matching valor_recebido 43.00 on the Pedido
        // below.
        sql("insert into pedido_recebimento (id_pedido, id_empresa, valor_recebido, status, dt_recebimento) values (9600, 1, 43, 'Recebido', now())");
        pedido = new Pedido();
        pedido.setId_pedido(9600);
        pedido.setId_mesa(9600);
        pedido.setId_cliente(9600);
        pedido.setTipo_pedido("M");
        pedido.setNumero_pessoas(2);
        pedido.setTaxa_servico(new BigDecimal("10"));
        pedido.setCouvert(BigDecimal.ZERO);
        pedido.setDesconto_promocional(BigDecimal.ZERO);
        pedido.setDesconto(BigDecimal.ZERO);
        pedido.setAcrescimo(BigDecimal.ZERO);
        pedido.setTotal_pedido(new BigDecimal("143.00"));
        pedido.setValor_recebido(new BigDecimal("43.00"));
        pedido.setDt_abertura(new Date());
        pedido.setDt_fechamento(new Date());
        // The print code takes the order from the session, so it must point to this Pedido before
        // anything prints.
        SessaoController.pedidoCorrente = pedido;
    }

    /**
     * Deletes only the rows prepara inserted; qrDaMesaAberta does not use them and removes its own
     * table through limparMesa8301.
     */
    @AfterEach
    void limpa() {
        sql("delete from pedido_item where id_pedido = 9600");
        sql("delete from pedido_recebimento where id_pedido = 9600");
        sql("delete from mesa where id_mesa = 9600");
        sql("delete from cliente where id_cliente = 9600");
    }

    /**
     * Mesa livre 8301 aberta pelo mapa (MesaController, terminal Garçon) com o módulo de chamar o
     * garçom e a impressão do QR ligados: QR_CONTA na impressora padrão com o endereço do serviço,
     * o MD5 do número e a mesa.
     */
    @Test
    void qrDaMesaAberta() throws Exception {
        // Sets up a Garçon terminal in table mode that asks neither a name nor a people count, so
        // typing the number is enough to open the table.
        InicioPdv.configurar("Garçon", false, "Mesa/Comanda", "mesa_comanda", "m", "Mesa/Comanda", "requer_nome_abrir_mesa", "0",
                "Mesa/Comanda", "solicitarNumeroPessoasAbrir", "0");
        // The default printer is mapped to the CAIXA queue with type "0" and stored before
        // carregarParametros, so the reload sees it.
        Ini imp = CarregarParametrosTest.novo(ControllerUtils.dirImpressoras);
        imp.put("Termicas", "Impressora Padrão", CAIXA);
        imp.put("TipoImpressao", "tipoImpressaoImpressora Padrão", "0");
        imp.store();
        assertTrue(SessaoController.carregarParametros());
        // Removes leftovers of an earlier failed run before the free table 8301 is inserted.
        limparMesa8301();
        sql("insert into mesa (id_mesa, id_empresa, numero_mesa, nome, inativo, situacao, valor_total, reserva) values (8301, 1, '8301', '', 0, 'Livre', 0, 0)");
        SessaoController.parametroEmpresaLogado.setModulo_chama_garcon(true);
        SessaoController.parametroEmpresaLogado.setUrl_servios_metre("http://127.0.0.1:8080/garcom");
        SessaoController.parametroEmpresaLogado.setImpressao_qr_code(true);
        // Session state is cleared so the main window opened below does not reuse a user, register
        // or button cache left by other tests.
        SessaoController.usuarioCorrente = null;
        SessaoController.garconCorrente = null;
        SessaoController.caixaCorrente = null;
        SessaoController.ecf = null;
        SessaoController.ambientesButtons = null;
        SessaoController.buttonsGarcons = null;
        SessaoController.ipMaquina = "127.0.0.1";
        FxToolkit.registerPrimaryStage();
        FilaCups caixa = new FilaCups(CAIXA);
        try (CaixaPdv.Respostas r = new CaixaPdv.Respostas()) {
            SalaoPdv.janelaPrincipal();
            InicioPdv.esperar(() -> AppControllerController.mesaController != null, "o mapa");
            SalaoMesasTest.enter("iptNumero", "8301");
            String qr = caixa.novosCom("Mesa/Conta: 8301", 1).get(0);
            // Signum 1 keeps the digest as a positive number; toString(16) gives its hex digits
            // without leading zeros.
            String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest("8301".getBytes())).toString(16);
            assertTrue(qr.contains("CHAME O GARÇOM PELO CELULAR") && qr.contains("http://127.0.0.1:8080/garcom") && qr.contains(md5), qr);
        } finally {
            // Runs even when an assertion fails, so table 8301 and its orders never survive into
            // the next test.
            InicioPdv.fecharJanelas();
            limparMesa8301();
        }
    }

    /**
     * Children are deleted before parents: items of the table's orders, audit rows, the orders,
     * then the table, matched by id or by number.
     */
    static void limparMesa8301() {
        String pedidos = "(select id_pedido from pedido where id_mesa = 8301)";
        sql("delete from pedido_item where id_pedido in " + pedidos);
        sql("delete from auditoria where descricao like 'Mesa 8301%'");
        sql("delete from pedido where id_mesa = 8301");
        sql("delete from mesa where id_mesa = 8301 or numero_mesa = '8301'");
    }

    /**
     * Items are read back through PedidoDao from the rows prepara inserted rather than built in
     * memory.
     */
    static List<Pedido_item> itens() {
        return SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(9600);
    }

    /** Conta da mesa: itens, taxa de serviço, recebido e o que falta; em texto, seguida do corte. */
    @ParameterizedTest
    @CsvSource({"0", "1"})
    void conta(String tipo) throws Exception {
        prepara(tipo);
        FilaCups caixa = new FilaCups(CAIXA);
        Mesa mesa = SessaoController.defaultDao.mesaService.getByID(9600, new Mesa());
        SessaoController.defaultDao.pedidoDao.imprimirConta(pedido, mesa, itens());
        // In text mode the bill is followed by a second job, so two are awaited and the first
        // holds the bill.
        List<String> t = caixa.novos(tipo.equals("1") ? 2 : 1);
        String c = t.get(0);
        // substring(22) of this 22-character string is empty and matches anything, so the
        // non-fiscal notice is required only in type "1".
        for (String esperado : new String[]{"Mesa/Conta: 96", "Picanha 9601", "Chopp 9603", "Atendente: Administrador",
                "13,00", "143,00", "43,00", "100,00", "50,00", "NAO E DOCUMENTO FISCAL".substring(tipo.equals("1") ? 0 : 22)}) {
            assertTrue(c.contains(esperado), esperado + " em\n" + c);
        }
        assertTrue(c.contains(tipo.equals("1") ? "CONFERENCIA DE CONTA" : "CONFERÊNCIA DE CONTA"), c);
    }

    /** Liberação (ao receber a conta toda) e promissória (notinha), gráficas e em texto. */
    @ParameterizedTest
    @CsvSource({"0", "1"})
    void liberacaoEPromissoria(String tipo) throws Exception {
        prepara(tipo);
        // Enables the release receipt, the people line ("Pessoas: 2") and the second copy of the
        // promissory note.
        SessaoController.parametroEmpresaLogado.setEmite_comprovante_liberacao(true);
        SessaoController.parametroEmpresaLogado.setTrabalha_quantidade_pessoas(true);
        SessaoController.parametroEmpresaLogado.setImprime_segunda_via_promissoria(true);
        FilaCups caixa = new FilaCups(CAIXA);

        FechamentoContaController fcc = new FechamentoContaController();
        // The controller is created without its screen, so tblItens is built here with the order's
        // items for the print code that reads them.
        fcc.tblItens = new TableView<>(FXCollections.observableArrayList(itens()));
        fcc.emitirComprovanteLiberacao(pedido);
        // Waits for FX work queued by the receipt before the queue is read.
        esperaFx();
        String lib = caixa.novos(1).get(0);
        for (String esperado : new String[]{"COMPROVANTE DE LIBERAÇÃO", "Conta: 96", "Pessoas: 2", "Cliente: Cliente 9600", "43,00"}) {
            assertTrue(lib.contains(esperado), esperado + " em\n" + lib);
        }

        // While this static field is set the note takes its items from this controller.
        NotinhaController.fechamentoContaController = fcc;
        Contas_receber cr = new Contas_receber();
        cr.setId_cliente(9600);
        cr.setValor(new BigDecimal("100.00"));
        cr.setDt_vencimento(new Date());
        // imprimirPromissoria is private and is reached by reflection.
        Method m = NotinhaController.class.getDeclaredMethod("imprimirPromissoria", Contas_receber.class, Pedido.class);
        m.setAccessible(true);
        m.invoke(new NotinhaController(), cr, pedido);
        // Two copies give two jobs in graphic mode and four in text mode, where each copy has its
        // cut; so the second copy is index 2 in text and 1 in graphic.
        List<String> vias = caixa.novos(tipo.equals("1") ? 4 : 2);
        String primeira = vias.get(0), segunda = vias.get(tipo.equals("1") ? 2 : 1);
        // substring(0, 0) is empty, so the uppercase product name is required only in text mode.
        for (String esperado : new String[]{"Pedido: 9600", "Cliente", "100,00", "PICANHA 9601".substring(0, tipo.equals("1") ? 12 : 0)}) {
            assertTrue(primeira.contains(esperado), esperado + " em\n" + primeira);
        }
        assertTrue(tipo.equals("1") ? primeira.contains("1 VIA") && segunda.contains("2 VIA")
                : primeira.contains("1ª via") && segunda.contains("2ª via") && primeira.contains("Notinha parcial do pedido 9600")
                && primeira.contains("529.982.247-25") && primeira.contains("Picanha 9601"), primeira + "\n" + segunda);

        // No adiantamento não há tela de fechamento: os itens vêm do pedido.
        NotinhaController.fechamentoContaController = null;
        // With no controller the items come from the order; the same job count is awaited and the
        // first job holds the note.
        m.invoke(new NotinhaController(), cr, pedido);
        String adiantamento = caixa.novos(tipo.equals("1") ? 4 : 2).get(0);
        assertTrue(adiantamento.contains(tipo.equals("1") ? "PICANHA 9601" : "Picanha 9601"), adiantamento);
    }

    /** Uso do crédito do cliente num recebimento: crédito anterior, valor usado e saldo. */
    @ParameterizedTest
    @CsvSource({"0", "1"})
    void comprovanteCredito(String tipo) throws Exception {
        prepara(tipo);
        FilaCups caixa = new FilaCups(CAIXA);
        Cliente cliente = SessaoController.defaultDao.clienteService.getByID(9600, new Cliente());
        Pedido_recebimento pr = new Pedido_recebimento();
        pr.setId_pedido(9600);
        pr.setValor_recebido(new BigDecimal("30.00"));
        pr.setDt_recebimento(new Date());
        // A previous credit of 80,00 with 30,00 used leaves the 50,00 balance checked below; 9600
        // is the order id.
        ComprovantesGenerator.imprimirComprovanteCreditoCliente(cliente, new BigDecimal("80.00"), pr);
        String c = caixa.novos(tipo.equals("1") ? 2 : 1).get(0);
        for (String esperado : new String[]{"Cliente 9600", "529.982.247-25", "80,00", "30,00", "50,00", "9600"}) {
            assertTrue(c.contains(esperado), esperado + " em\n" + c);
        }
    }
}
