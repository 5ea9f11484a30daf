/*
 * Drives the delivery screen from the Caixa terminal's Home and checks the graphic receipts it
 * prints on the CAIXA and COZINHA queues. sessao writes the printer ini, reloads parameters, seeds
 * operator 8310 with an open cash register, product 8311 routed to the kitchen and customer 8311
 * with a phone and address, and then sets the delivery flags in memory. One test goes through the
 * whole order on screen, paying with a promissory note; the other inserts a finished order and
 * prints the pre-bill from the dispatch tab. limpar runs before and after each test and removes
 * every row tied to 8310 or 8311.
 */
package com.obdanix.controller;

import static com.obdanix.controller.BalcaoPdv.aguardar;
import static com.obdanix.controller.BalcaoPdv.consulta;
import static com.obdanix.controller.BalcaoPdv.item;
import static com.obdanix.controller.BalcaoPdv.tecla;
import static com.obdanix.controller.BalcaoPdv.tela;
import static com.obdanix.controller.CaixaPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Usuario;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.scene.control.DatePicker;
import javafx.scene.input.KeyCode;

import org.ini4j.Ini;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

/**
 * Impressões do delivery (PedidoBalcaoFXML, tipo "delivery") a partir da Home do terminal Caixa,
 * nas impressoras gráficas: o pedido na notinha (promissória na impressora da região, o pedido na
 * produção e a via completa) e a pré-conta da expedição. Operador 8310, cliente 8311, produto 8311
 * que vai para a Cozinha.
 */
public class ImpressaoDeliveryTest {

    /**
     * Id of the seeded operator and of its user row; cash register, audit and order rows are found
     * through it.
     */
    static final int U = 8310;
    /**
     * Subquery matching every order opened by the operator or for the customer; it only works
     * while those pedido rows still exist.
     */
    static final String PEDIDOS = "(select id_pedido from pedido where id_usuario = " + U + " or id_cliente = 8311)";

    @BeforeEach
    void sessao() throws Exception {
        // Opens as the Caixa terminal with counter and delivery modes turned on.
        InicioPdv.configurar("Caixa", false, "Mesa/Comanda", "balcao", "1", "Mesa/Comanda", "delivery", "1");
        // Both the default printer and the kitchen are graphic (type "0"), sent to separate queues
        // so each receipt can be checked on its own.
        Ini imp = CarregarParametrosTest.novo(ControllerUtils.dirImpressoras);
        imp.put("Termicas", "Impressora Padrão", FilaCups.CAIXA);
        imp.put("Termicas", "Cozinha", FilaCups.COZINHA);
        imp.put("TipoImpressao", "tipoImpressaoImpressora Padrão", "0");
        imp.put("TipoImpressao", "tipoImpressaoCozinha", "0");
        imp.store();
        FxToolkit.registerPrimaryStage();
        // First reload reads the ini; limpar then clears any rows left by an earlier failed run
        // before the inserts.
        assertTrue(SessaoController.carregarParametros());
        limpar();
        sql("insert into usuario (id_usuario, usuario, nome, senha, id_perfil, id_empresa, inativo) values (" + U + ", 'delivery8310', 'Operador 8310', 'x', 1, 1, 0)");
        sql("insert into caixa (id_empresa, id_usuario, dt_caixa, hora_abertura, periodo, terminal, situacao, tipo, total_entradas, total_saidas, saldo, troco_abertura)"
                + " values (1, " + U + ", now(), '08:00:00', '1 - Manhã', '3', 'Aberto', 'F', 0, 0, 0, 0)");
        sql("insert into produto (id_produto, descricao, referencia, preco, preco_balcao, preco_delivery, custo, vende, inativo, evento, regra_estoque, estoque,"
                + " permite_venda_fracionada, balanca, impressao_destino, impressora_secundaria, id_empresa)"
                + " values (8311, 'T83 PIZZA', '8311', 30, 30, 35, 10, 1, 0, 'Produto', 'NC', 10, 0, 0, 'Cozinha', 'NAO IMPRIMIR', 1)");
        sql("insert into cliente (id_cliente, id_empresa, nome, tipo_pessoa, dt_cadastro, credito, cartao, bloqueado, inativo, logradouro, numero, cep)"
                + " values (8311, 1, 'Cliente 8311', 'F', now(), 0, 0, 0, 0, 'Rua Oito', '83', '01001-000')");
        // The phone must match exactly what the test types, because the customer is looked up by
        // it.
        sql("insert into telefone (id_cliente, numero) values (8311, '(11) 99999-8311')");
        // Second reload after the inserts; the flags below are set afterwards and only in memory.
        assertTrue(SessaoController.carregarParametros());
        SessaoController.parametroEmpresaLogado.setTrabalha_delivery(true);
        // Print mode "TJ", a single rider copy and a single dispatch copy, so each receipt is
        // expected once.
        SessaoController.parametroEmpresaLogado.setModo_impressao_pedido("TJ");
        SessaoController.parametroEmpresaLogado.setTrabalha_pedido_sequencial_delivery(false);
        SessaoController.parametroEmpresaLogado.setNum_vias_entregador_simples(1);
        SessaoController.parametroEmpresaLogado.setNumero_vias_expedicao(1);
        Usuario u = SessaoController.defaultDao.usuarioService.getByID(U, new Usuario());
        // The seeded operator is both the logged user and the waiter, and its access comes from
        // its profile.
        SessaoController.usuarioCorrente = SessaoController.garconCorrente = u;
        SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByID(
                SessaoController.defaultDao.perfilService.getByID(u.getId_perfil(), new Perfil()).getId_acesso(), new Acesso());
        SessaoController.ipMaquina = "127.0.0.1";
        SessaoController.caixaCorrente = null;
        SessaoController.ecf = null;
        SessaoController.formasRapidas = null;
        // Preselects delivery over pickup, so the full receipt is titled "DELIVERY - Entrega";
        // limpa resets it to null.
        SessaoController.lembrarEntregaRetirada = "Entrega";
        // Clears static controller references so the delivery screen is built anew for this test.
        PedidoBalcaoController.pedidoCorrente = null;
        AppControllerController.pBalcaoController = AppControllerController.pDeliveryController = null;
    }

    @AfterEach
    void limpa() throws Exception {
        InicioPdv.fecharJanelas();
        limpar();
        SessaoController.lembrarEntregaRetirada = null;
    }

    /**
     * Deletes in dependency order: cash items go through the caixa subquery, and receipts and
     * items go through PEDIDOS, so they must go before caixa and pedido.
     */
    static void limpar() {
        for (String s : new String[]{"caixa_item where id_caixa in (select id_caixa from caixa where id_usuario = " + U + ")",
            "contas_receber where id_cliente = 8311", "pedido_recebimento where id_pedido in " + PEDIDOS, "pedido_item where id_pedido in " + PEDIDOS,
            "pedido where id_pedido in " + PEDIDOS, "auditoria where id_usuario = " + U, "caixa where id_usuario = " + U, "produto where id_produto = 8311",
            "telefone where id_cliente = 8311", "cliente where id_cliente = 8311", "usuario where id_usuario = " + U}) {
            sql("delete from " + s);
        }
    }

    /**
     * Pedido do cliente pago na notinha com vencimento: as duas vias da promissória
     * (COMPROVANTE_PROMISSORIA_DELIVERY) na impressora da região escolhida, o pedido na Cozinha
     * (IMPRESSAO_PEDIDO_DELIVERY), a via completa (IMPRESSAO_PEDIDO_DELIVERY_COMPLETO) e a do
     * entregador (COMPROVANTE_ENTREGA_DELIVERY) na padrão.
     */
    @Test
    void pedidoNaNotinha() throws Exception {
        FilaCups caixa = new FilaCups(FilaCups.CAIXA), cozinha = new FilaCups(FilaCups.COZINHA);
        // Due date ten days ahead, set in the date picker and expected on both copies in
        // dd/MM/yyyy.
        LocalDate vencimento = LocalDate.now().plusDays(10);
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = tela("btnDelivery");
            // Typing the phone and pressing ENTER loads the customer; the wait on the street field
            // (stored in uppercase) shows the lookup has finished.
            digitar("iptTelefone", "(11) 99999-8311");
            tecla("iptTelefone", KeyCode.ENTER);
            esperar(() -> "RUA OITO".equals(d.iptLogradouro.getText()), "o cliente");
            clicar("btnPedir");
            esperar(() -> !d.tabPedido.isDisable(), "a aba do pedido");
            // Two units of product 8311 at the delivery price of 35: the order totals 70,00.
            item("8311", "2");
            esperar(() -> d.tblPedido.getItems().size() == 1, "o item");
            clicar("btnPagar");
            esperar(() -> !d.tabPagamento.isDisable(), "a aba de pagamento");
            escolher("cbPagamentoFormaRecebimento", "Notinha");
            // The DatePicker is changed on the FX thread, and the lambda returns null only because
            // fx expects a value back.
            InicioPdv.fx(() -> {
                ((DatePicker) no("iptDtVencimento")).setValue(vencimento);
                return null;
            });
            clicar("btnConfirmarPedido");
            // The printer chosen in this dialog is the one the promissory note goes to.
            escolher("cbImpressora", FilaCups.CAIXA);
            clicar("btnConfirmar");
            // Waits until the order's items are stored as 'Registrado', which means the
            // confirmation has finished before the queues are read.
            aguardar(() -> !consulta("select i.id_pedido from pedido_item i join pedido p on p.id_pedido = i.id_pedido where p.id_cliente = 8311 and p.tipo_pedido = 'D'"
                    + " and i.situacao = 'Registrado'").isEmpty(), "o pedido gravado");
        }
        String pedido = consulta("select id_pedido from pedido where id_cliente = 8311 and tipo_pedido = 'D'").get(0).get("id_pedido").toString();
        // Both copies of the promissory note, checked below with "1ª via" and "2ª via".
        List<String> vias = caixa.novosCom("NOTA PROMISSÓRIA - DELIVERY", 2);
        String vence = vencimento.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        for (int i = 0; i < 2; i++) {
            for (String esperado : new String[]{(i + 1) + "ª via", "Pedido: " + pedido, "Vencimento: " + vence, "Valor: 70,00", "CLIENTE 8311", "(11) 99999-8311",
                "34.128.756/0001-32"}) {
                assertTrue(vias.get(i).contains(esperado), esperado + " em\n" + vias.get(i));
            }
        }
        // Full copy, with the address in the form "RUA OITO, 83" and the item line "2 T83 PIZZA
        // 35,00 70,00".
        String completo = caixa.novosCom("DELIVERY - Entrega", 1).get(0);
        for (String esperado : new String[]{"Pedido: " + pedido, "CLIENTE 8311", "(11) 99999-8311", "RUA OITO, 83", "2 T83 PIZZA 35,00 70,00", "R$ 70,00"}) {
            assertTrue(completo.contains(esperado), esperado + " em\n" + completo);
        }
        // Rider copy: only one, because num_vias_entregador_simples is 1.
        String entregador = caixa.novosCom("ENTREGA DELIVERY", 1).get(0);
        assertTrue(entregador.contains("Pedido: " + pedido) && entregador.contains("1ª VIA"), entregador);
        String producao = cozinha.novosCom("T83 PIZZA", 1).get(0);
        // The kitchen ticket names the customer and the order but must not show the unit price.
        assertTrue(producao.contains("CLIENTE 8311") && producao.contains(pedido) && !producao.contains("35,00"), producao);
    }

    /** Pré-conta na expedição (aba Entrega): a via do entregador (COMPROVANTE_ENTREGA_DELIVERY) na impressora padrão. */
    @Test
    void preContaDaExpedicao() throws Exception {
        // Order 8310 is inserted ready for dispatch, with a total of 70 and cash payment, so no
        // screen steps are needed before the pre-bill.
        sql("insert into pedido (id_pedido, id_empresa, id_cliente, id_usuario, tipo_pedido, situcao, nome, numero_telefone, dt_abertura, total_pedido, valor_recebido,"
                + " taxa_entrega, desconto, retirada, forma_pagamento, logradouro_entrega, numero_entrega, bairro_entrega, terminal) values (8310, 1, 8311, " + U
                + ", 'D', 'Produção', 'Cliente 8311', '(11) 99999-8311', now(), 70, 0, 0, 0, 0, 'Dinheiro', 'RUA OITO', '83', 'CENTRO', 3)");
        // The item note 'sem cebola' must appear on the rider copy.
        sql("insert into pedido_item (id_pedido, id_produto, produto, quantidade, preco, total, situacao, id_usuario, mensagem, evento) values (8310, 8311, 'T83 PIZZA', 2, 35, 70,"
                + " 'Registrado', " + U + ", 'sem cebola', 'Produto')");
        FilaCups caixa = new FilaCups(FilaCups.CAIXA);
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController d = BalcaoExpedicaoTest.expedicao();
            BalcaoExpedicaoTest.acao(8310, "btnAcaoPreConta");
            // The pre-bill is picked from the default queue by its order number.
            String via = caixa.novosCom("Pedido: 8310", 1).get(0);
            for (String esperado : new String[]{"ENTREGA DELIVERY", "1ª VIA", "Cliente 8311", "RUA OITO", "T83 PIZZA", "70,00", "sem cebola"}) {
                assertTrue(via.contains(esperado), esperado + " em\n" + via);
            }
        }
    }
}
