/*
 * Tests the counter screen beyond the plain sale: F2 on a saved order that already has a receipt,
 * Localizar conta against the other schema, the Histórico tab and the Fichas write-off. Each test
 * calls sessao(), seeds rows with pedido() and raw SQL, drives the screen inside a Respostas
 * block, then asserts on the database. Tests that switch tipoSistema to "Produção" rely on limpa
 * to set it back. limpa also deletes ids 8500–8599 from the OUTRO schema, besides calling
 * limpar().
 */
package com.obdanix.controller;

import static com.obdanix.controller.BalcaoPdv.*;
import static com.obdanix.controller.CaixaPdv.clicar;
import static com.obdanix.controller.CaixaPdv.digitar;
import static com.obdanix.controller.CaixaPdv.esperar;
import static com.obdanix.controller.CaixaPdv.janela;
import static com.obdanix.controller.CaixaPdv.no;
import static com.obdanix.controller.CaixaPdv.sql;
import static com.obdanix.controller.CaixaPdv.texto;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.controller.CaixaPdv.Respostas;

import java.util.Map;

import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Balcão além da venda: F2 sobre um pedido gravado e recebido, localizar conta no outro banco,
 * histórico e baixa de fichas. Pedidos 8501+ do usuário 9900 (o banco do modo e o outro).
 */
public class BalcaoContasTest {

    /**
     * Concatenated as a schema prefix into the raw SQL of pedido() and limpa, so it must be a
     * plain identifier; rows seeded there must keep ids between 8500 and 8599 or limpa will not
     * remove them.
     */
    static final String OUTRO = "chef"; // o banco do outro modo (os testes rodam em Homologação)

    @AfterEach
    void limpa() throws Exception {
        InicioPdv.fecharJanelas();
        // tipoSistema is a static field, and localizarContaNoOutroBanco and baixarFichas set it to
        // "Produção", so without this reset the next test would run in the wrong mode.
        SessaoController.tipoSistema = "Homologação";
        limpar();
        sql("delete from " + OUTRO + ".pedido_item where id_pedido between 8500 and 8599");
        sql("delete from " + OUTRO + ".pedido where id_pedido between 8500 and 8599");
    }

    /**
     * Inserts a type 'B' order on terminal 3 with total 10, and one item whose id equals the order
     * id: product 9901, quantity 2 at 5, so total 2 × 5 = 10 matches total_pedido. Because the
     * item id equals the order id, baixarFichas can mark item 8505 directly and read the ficha
     * code from the same number.
     */
    static void pedido(String banco, int id, String situacao, int cliente) {
        sql("insert into " + banco + ".pedido (id_pedido, id_empresa, id_cliente, id_usuario, tipo_pedido, situcao, dt_abertura, total_pedido, valor_recebido, taxa_entrega,"
                + " desconto, acrescimo, couvert, taxa_servico, terminal) values (" + id + ", 1, " + cliente + ", " + U + ", 'B', '" + situacao + "', now(), 10, 0, 0, 0, 0, 0, 0, 3)");
        sql("insert into " + banco + ".pedido_item (id_pedido_item, id_pedido, id_produto, produto, quantidade, preco, total, situacao, id_usuario, mensagem, evento, custo)"
                + " values (" + id + ", " + id + ", 9901, 'T99 SUCO', 2, 5, 10, 'Registrado', " + U + ", '', 'Produto', 1)");
    }

    /**
     * O balcão retoma o pedido aberto do terminal; F2 o descarta: o recebimento em dinheiro volta
     * do caixa (Estorno D, recebimento Devolvido), itens e pedido ficam Cancelados, com auditoria.
     */
    @Test
    void novoPedidoEstornaOGravado() throws Exception {
        sessao();
        pedido("mydata", 8501, "Aberto", 1);
        // A 'Recebido' receipt of 4 on order 8501, so the screen finds the order already partly
        // paid.
        sql("insert into pedido_recebimento (id_pedido_recebimento, id_pedido, id_empresa, id_forma_quitacao, dt_recebimento, valor_recebido, status)"
                + " values (8501, 8501, 1, 1, now(), 4, 'Recebido')");
        // The cash entry takes id_caixa from the caixa row whose id_usuario matches U. It is a
        // credit ('C') of 4, not reversed, which F2 must later undo.
        sql("insert into caixa_item (id_caixa_item, id_caixa, id_pedido, id_pedido_recebimento, id_forma_quitacao, forma_quitacao, historico, tipo, tipo_movimento, valor, data, hora, estornado)"
                + " select 8501, id_caixa, 8501, 8501, 1, 'Dinheiro', 'Recebimento', 'Recebimento', 'C', 4, now(), now(), 0 from caixa where id_usuario = " + U);
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController b = tela("btnbalcao");
            // F2 is sent only after the screen has resumed order 8501 with its single item;
            // pressed earlier, it would act on an empty order.
            esperar(() -> b.tblPedido.getItems().size() == 1 && Integer.valueOf(8501).equals(PedidoBalcaoController.pedidoCorrente.getId_pedido()), "o pedido retomado");
            tecla("iptPesquisarProduto", KeyCode.F2);
            // The warning comes from the receipt seeded above; the test then expects the order to
            // be discarded anyway.
            r.aviso("Este pedido já possui recebimentos!");
            // A pedidoCorrente with a null id marks the fresh, unsaved order that replaces the
            // discarded one.
            esperar(() -> b.tblPedido.getItems().isEmpty() && PedidoBalcaoController.pedidoCorrente.getId_pedido() == null, "o pedido novo");
        }
        assertEquals("Cancelado", texto("select situcao from pedido where id_pedido = 8501"));
        assertEquals("Cancelado", texto("select situacao from pedido_item where id_pedido = 8501"));
        assertEquals("Devolvido", texto("select status from pedido_recebimento where id_pedido_recebimento = 8501"));
        assertEquals("true", texto("select estornado from caixa_item where id_caixa_item = 8501"));
        Map<String, Object> estorno = linhas("select * from caixa_item where tipo = 'Estorno' and id_pedido = 8501").get(0);
        // compareTo instead of equals because BigDecimal.equals also compares scale, so 4 and 4.00
        // would differ.
        assertEquals(0, new java.math.BigDecimal("4").compareTo((java.math.BigDecimal) estorno.get("valor")));
        assertEquals("D", estorno.get("tipo_movimento"));
        assertEquals("1", texto("select count(*) from auditoria where acao = 'Abortar Balcão' and id_usuario = " + U));
    }

    /**
     * Em Produção com dados seguros no balcão: Localizar conta traz o pedido aberto mais novo do
     * outro banco com os itens e o paga aqui como pedido novo, com o número antigo.
     */
    @Test
    void localizarContaNoOutroBanco() throws Exception {
        sessao();
        pedido(OUTRO, 8502, "Aberto", 1);
        // Switched only after seeding, so the order is written to OUTRO while the screen opens in
        // Produção.
        SessaoController.tipoSistema = "Produção";
        SessaoController.empresaLogada.setDados_seguros_balcao(true);
        SessaoController.empresaLogada.setDados_seguros(false);
        try (Respostas r = new Respostas()) {
            tela("btnbalcao");
            clicar("btnLocalizarConta");
            // Either signal means the account-closing screen was reached.
            esperar(() -> no("btnConfirmar") != null || AppControllerController.fechamentoContaController != null, "o fechamento");
        }
        Map<String, Object> p = linhas("select * from pedido where num_pedido = 8502 and id_usuario = " + U).get(0);
        assertEquals("B", p.get("tipo_pedido"));
        // The order is found by num_pedido 8502 but must carry a new id_pedido: the old number is
        // kept, the row is new.
        assertNotEquals(8502, ((Number) p.get("id_pedido")).intValue());
        assertEquals("T99 SUCO", texto("select produto from pedido_item where situacao = 'Registrado' and quantidade = 2 and id_pedido = " + p.get("id_pedido")));
    }

    /** A aba Histórico lista os pedidos de balcão de hoje com o cliente e a situação. */
    @Test
    void historico() throws Exception {
        sessao();
        pedido("mydata", 8503, "Finalizado", 9901);
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController b = tela("btnbalcao");
            // Tab selection must run on the JavaFX thread, so it goes through InicioPdv.fx, which
            // takes a value-returning block; hence the null.
            InicioPdv.fx(() -> {
                b.pane.getSelectionModel().select(b.pane.getTabs().stream().filter(a -> a.getText().equals("HISTÓRICO")).findFirst().get());
                return null;
            });
            TableView<Pedido> t = janela("tblPedidos");
            esperar(() -> t.getItems().stream().anyMatch(p -> p.getId_pedido() == 8503), "o pedido no histórico");
            Pedido p = t.getItems().stream().filter(x -> x.getId_pedido() == 8503).findFirst().get();
            assertEquals("Cliente 9901", p.getNomeCliente());
            assertEquals("Finalizado", p.getSitucao());
        }
    }

    /**
     * Fora da homologação, Fichas abre a baixa de fichas: a ficha lida (com os zeros do código de
     * barras) entra na lista, a já baixada é recusada, e Confirmar baixa as da lista.
     */
    @Test
    void baixarFichas() throws Exception {
        sessao();
        pedido("mydata", 8504, "Finalizado", 1);
        pedido("mydata", 8505, "Finalizado", 1);
        sql("update pedido_item set baixado = 1 where id_pedido_item = 8505");
        SessaoController.tipoSistema = "Produção";
        SessaoController.parametroEmpresaLogado.setModulo_ficha(true);
        try (Respostas r = new Respostas()) {
            tela("btnbalcao");
            clicar("btnCupomFicha");
            TableView<Pedido_item> t = janela("tblItens");
            // The code is read like a barcode, twelve zeros plus the id, e.g. "0000000000008505";
            // the screen has to drop the leading zeros to reach item 8505.
            digitar("iptFicha", "000000000000" + 8505);
            tecla("iptFicha", KeyCode.ENTER);
            // Item 8505 was marked baixado above, so it is refused and the list stays empty.
            r.aviso("Esta ficha já foi baixada!");
            digitar("iptFicha", "000000000000" + 8504);
            tecla("iptFicha", KeyCode.ENTER);
            // Only 8504 is accepted, so the list holds one row before Confirmar.
            esperar(() -> t.getItems().size() == 1, "a ficha na lista");
            clicar("btnConfirmar");
            esperar(() -> t.getItems().isEmpty(), "a baixa");
        }
        assertEquals("true", texto("select baixado from pedido_item where id_pedido_item = 8504"));
    }
}
