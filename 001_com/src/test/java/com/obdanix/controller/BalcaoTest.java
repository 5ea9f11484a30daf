/*
 * Tests counter sales started from the Home of the Caixa terminal. Each test calls sessao,
 * sometimes with extra configuration, sometimes adds its own products, groups or sauces, opens the
 * counter screen with tela("btnbalcao"), types or clicks, and waits for the order table or the
 * total label. It then checks the saved rows through texto, valor or consulta, usually limited by
 * PEDIDOS. Respostas is opened in try-with-resources so dialogs are answered while the screen is
 * driven. Rows a test adds under other ids are deleted in its own finally, and limpa clears the
 * rest after each test.
 */
package com.obdanix.controller;

import static com.obdanix.controller.BalcaoPdv.*;
import static com.obdanix.controller.CaixaPdv.esperar;
import static com.obdanix.controller.CaixaPdv.no;
import static com.obdanix.controller.CaixaPdv.sql;
import static com.obdanix.controller.CaixaPdv.texto;
import static com.obdanix.controller.CaixaPdv.valor;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.controller.CaixaPdv.Respostas;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Venda no balcão (PedidoBalcaoFXML, tipo "balcao") a partir da Home do terminal Caixa. */
public class BalcaoTest {

    @AfterEach
    void limpa() throws Exception {
        // Windows are closed before limpar deletes the rows of user U and clients 9900–9999.
        InicioPdv.fecharJanelas();
        limpar();
    }

    /** Código e quantidade, F9: pedido B com o item Registrado gravado e o fechamento de conta aberto. */
    @Test
    void pagar() throws Exception {
        sessao();
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController b = tela("btnbalcao");
            // Two units at the counter price of 5 give the 10 checked below.
            item("9901", "2");
            esperar(() -> b.tblPedido.getItems().size() == 1, "o item");
            // F9 on the search field asks for the bill; the wait accepts either the confirm button
            // being found or the closing controller being set.
            tecla("iptPesquisarProduto", KeyCode.F9);
            esperar(() -> no("btnConfirmar") != null || AppControllerController.fechamentoContaController != null, "o fechamento");
        }
        // The checks run after the try, once Respostas is closed; a single order of type 'B' must
        // exist for the user.
        assertEquals("1", texto("select count(*) from pedido where id_usuario = " + U + " and tipo_pedido = 'B'"));
        // compareTo is used because the stored total may carry a different scale than 10, and
        // equals on BigDecimal would then fail.
        assertEquals(0, new java.math.BigDecimal("10").compareTo(valor("select sum(total) from pedido_item where id_produto = 9901 and situacao = 'Registrado' and id_pedido in " + PEDIDOS)));
    }

    /** Produto sem permite_venda_fracionada gravado (null): código e quantidade inteira, o item entra no pedido. */
    @Test
    void produtoSemFracionadaGravada() throws Exception {
        sessao();
        // A null flag, not 0, must still let a whole quantity in: two units at 5 show R$ 10,00.
        sql("update produto set permite_venda_fracionada = null where id_produto = 9901");
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController b = tela("btnbalcao");
            item("9901", "2");
            esperar(() -> b.tblPedido.getItems().size() == 1, "o item");
            assertEquals("R$ 10,00", b.lblTotal.getText());
        }
    }

    /** Ficha técnica com um componente sem custo nem custo médio: o produto entra no pedido, com o custo dos outros componentes. */
    @Test
    void fichaTecnicaComComponenteSemCusto() throws Exception {
        sessao();
        try (Respostas r = new Respostas()) {
            // Sandwich 8573 is a 'Ficha Técnica' product with cost 0, and sauce 8574 has a null
            // cost; the ids are reused as the technical-sheet ids below.
            sql("insert into produto (id_produto, descricao, referencia, preco, preco_balcao, custo, vende, inativo, evento, regra_estoque, permite_venda_fracionada, balanca, id_empresa) values "
                    + "(8573, 'Lanche 8573', '8573', 12, 12, 0, 1, 0, 'Ficha Técnica', 'NC', 0, 0, 1), (8574, 'Molho 8574', '8574', 0, 0, null, 0, 0, 'Normal', 'NC', 0, 0, 1)");
            // The components are two units of product 9901 (cost 1) and one sauce without a cost,
            // so the expected item cost is 2 × 1 + 1 × 0 = 2.
            sql("insert into ficha_tecnica (id_ficha_tecnica, quantidade, id_produto, id_produto_principal) values (8573, 2, 9901, 8573), (8574, 1, 8574, 8573)");
            PedidoBalcaoController b = tela("btnbalcao");
            item("8573", "1");
            esperar(() -> b.tblPedido.getItems().size() == 1, "o item");
            assertEquals(0, new java.math.BigDecimal("2").compareTo(b.tblPedido.getItems().get(0).getCusto()));
        } finally {
            // These ids lie outside the range limpar covers, so they are deleted here even when
            // the test fails.
            sql("delete from ficha_tecnica where id_ficha_tecnica in (8573, 8574)");
            sql("delete from produto where id_produto in (8573, 8574)");
        }
    }

    /** Recebimento parcial de 20,00 em dinheiro do pedido novo, com a mesa temporária criada agora (criarMesa): recebimento, pedido e mesa gravados. */
    @Test
    void recebimentoParcial() throws Exception {
        sessao();
        // With the temporary table row deleted, getMesaTemporaria has none to find, so the flow
        // must create the table during the test.
        sql("delete from mesa where numero_mesa = '999999999'");
        SessaoController.mesaTemporaria = SessaoController.defaultDao.mesaDao.getMesaTemporaria();
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController b = tela("btnbalcao");
            // Six units at 5 come to 30, of which the test pays only 20 in cash.
            item("9901", "6");
            esperar(() -> b.tblPedido.getItems().size() == 1, "o item");
            tecla("iptPesquisarProduto", KeyCode.F9);
            esperar(() -> AppControllerController.fechamentoContaController != null, "o fechamento");
            Conta.forma("Dinheiro");
            CaixaPdv.digitar("iptEntregue", "20,00");
            CaixaPdv.clicar("btnConfirmar");
            // The poll uses consulta, which has its own connection, because the screen's threads
            // use the session's connection at the same time.
            esperar(() -> "20.00".equals(String.valueOf(consulta("select round(valor_recebido, 2) v from pedido where id_usuario = " + U).get(0).get("v"))), "o recebimento");
        }
        // concat_ws joins the received 20.00, the status Recebido and the table total of -20.00
        // into one value per row; a single row is expected.
        assertEquals("[{v=20.00 Recebido -20.00}]", consulta("select concat_ws(' ', round(pr.valor_recebido, 2), pr.status, round(m.valor_total, 2)) v from pedido_recebimento pr, pedido p, mesa m"
                + " where pr.id_pedido = p.id_pedido and m.id_mesa = p.id_mesa and p.id_usuario = " + U).toString());
    }

    /**
     * Com senha de gerente para tirar item: senha errada não mexe no item; a certa tira uma
     * unidade, com auditoria. + acrescenta uma linha de uma unidade e Remover tira a linha.
     */
    @Test
    void maisMenosComSenha() throws Exception {
        sessao();
        // The flag is set on the parameters already in memory after sessao, so it holds for this
        // test without a database change.
        SessaoController.parametroEmpresaLogado.setRequer_senha_cancelar_item_balcao(true);
        // The first answer to the manager prompt is 0000, which matches no password, so the first
        // minus click is expected to fail.
        try (Respostas r = new Respostas("Informe a senha do Gerente", "=0000")) {
            PedidoBalcaoController b = tela("btnbalcao");
            item("9901", "2");
            esperar(() -> b.tblPedido.getItems().size() == 1, "o item");
            InicioPdv.fx(() -> {
                b.tblPedido.getSelectionModel().select(0);
                return null;
            });
            CaixaPdv.clicar("btnMenos");
            r.aviso("Senha inválida!");
            // After the refused password the line still holds 2 units.
            assertEquals(0, new java.math.BigDecimal("2").compareTo(b.tblPedido.getItems().get(0).getQuantidade()));
            // The answer is switched to 9900, the password sessao stored for the Administrador
            // user.
            r.responder("Informe a senha do Gerente", "=9900");
            CaixaPdv.clicar("btnMenos");
            // 2 units become 1, so the total drops from R$ 10,00 to R$ 5,00.
            esperar(() -> b.tblPedido.getItems().get(0).getQuantidade().compareTo(java.math.BigDecimal.ONE) == 0, "uma unidade a menos");
            assertEquals("R$ 5,00", b.lblTotal.getText());
            // Plus adds a new line of one unit instead of raising the selected one: 2 lines and R$
            // 10,00.
            CaixaPdv.clicar("btnMais");
            esperar(() -> b.tblPedido.getItems().size() == 2, "a linha acrescentada");
            assertEquals("R$ 10,00", b.lblTotal.getText());
            InicioPdv.fx(() -> {
                b.tblPedido.getSelectionModel().select(1);
                return null;
            });
            // Removing the selected second line brings the total back to R$ 5,00.
            CaixaPdv.clicar("btnDel");
            esperar(() -> b.tblPedido.getItems().size() == 1, "a linha removida");
            assertEquals("R$ 5,00", b.lblTotal.getText());
        }
        // After one refused minus, one accepted minus and one removal, exactly one audit row with
        // this action is expected.
        assertEquals("1", texto("select count(*) from auditoria where acao = 'Cancelar Item Balcão' and id_usuario = " + U));
    }

    /** Pizza no balcão (PizzariaFXML): grande de dois sabores pela média (40 e 50 → 45) entra no pedido e é paga com F9. */
    @Test
    void pizzaNoBalcao() throws Exception {
        // The pizzeria entry is added to the terminal configuration, and the company flag is set
        // in memory.
        sessao("Mesa/Comanda", "pizzaria", "1");
        SessaoController.parametroEmpresaLogado.setTrabalha_pizzaria(true);
        // The pizza product has price 0, size Grande and two flavours, so its price must come from
        // the flavours.
        sql("insert into produto (id_produto, descricao, referencia, preco, custo, evento, vende, inativo, id_empresa, impressao_destino, impressora_secundaria, regra_estoque, balanca, incide_taxa_servico, tamanho_pizza, numero_sabores) values "
                + "(8551, 'Pizza G 8551', '8551', 0, 0, 'Pizza', 1, 0, 1, 'NAO IMPRIMIR', 'NAO IMPRIMIR', 'Sem Restrição', 0, 1, 'Grande', 2)");
        // The flavour prices are 40 and 50 for Grande with regra_preco 'P'; the item price checked
        // below is their mean, (40 + 50) / 2 = 45.
        sql("insert into sabor_pizza (id_sabor_pizza, descricao, id_empresa, grande_valor, regra_preco, tamanhos_disponiveis) values (8551, 'CALABRESA 8551', 1, 40, 'P', 'Grande'), (8552, 'MUSSARELA 8552', 1, 50, 'P', 'Grande')");
        try (Respostas r = new Respostas()) {
            PedidoBalcaoController b = tela("btnbalcao");
            CaixaPdv.clicar("btnToPizza");
            SalaoExtrasTest.botao("2 Sabores");
            SalaoExtrasTest.botao("CALABRESA 8551");
            SalaoExtrasTest.botao("MUSSARELA 8552");
            CaixaPdv.clicar("btnConfirmar");
            esperar(() -> b.tblPedido.getItems().size() == 1, "a pizza no pedido");
            tecla("iptPesquisarProduto", KeyCode.F9);
            esperar(() -> no("btnConfirmar") != null || AppControllerController.fechamentoContaController != null, "o fechamento");
        } finally {
            sql("delete from sabor_pizza where id_sabor_pizza in (8551, 8552)");
            sql("delete from produto where id_produto = 8551");
        }
        // The order items stay after the finally deletes the pizza and flavours, because only the
        // product and flavour rows are removed there.
        assertEquals(0, new java.math.BigDecimal("45").compareTo(valor("select preco from pedido_item where id_produto = 8551 and id_pedido in " + PEDIDOS)));
        // The item message must name the second flavour as a half.
        assertTrue(texto("select mensagem from pedido_item where id_produto = 8551 and id_pedido in " + PEDIDOS).contains("1/2 MUSSARELA 8552"));
    }

    /** Grupo de atendimento no quadro do balcão: o botão do grupo abre os produtos dele (GruposProdutosFXML) e o produto entra no pedido. */
    @Test
    void produtoPeloGrupo() throws Exception {
        sessao();
        try (Respostas r = new Respostas()) {
            // The group and its link to product 9901 are inserted before the screen opens, and the
            // cached statics are cleared so the group list is read again.
            sql("insert into grupo_atendimento (id_grupo_atendimento, descricao_grupo, classe, id_empresa) values (8561, 'T85 GRUPO', '1', 1)");
            sql("insert into grupo_atendimento_produtos (id_grupo_atendimento_produtos, id_grupo_atendimento, id_produto) values (8561, 8561, 9901)");
            SessaoController.grupoAtendimento = null;
            SessaoController.grupoCarregados = null;
            PedidoBalcaoController b = tela("btnbalcao");
            CaixaPdv.clicarTexto("T85 GRUPO");
            // Every open window is searched, because the group's products open in their own
            // window; the wait ends when a label shows the product description.
            esperar(() -> CaixaPdv.janelas().stream().flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream()).anyMatch(l -> "T99 SUCO".equals(((javafx.scene.control.Label) l).getText())), "os produtos do grupo");
            // The product button is the one whose graphic holds that label; it is located on the
            // FX thread and then fired with runLater.
            javafx.scene.control.ButtonBase produto = InicioPdv.fx(() -> (javafx.scene.control.ButtonBase) CaixaPdv.janelas().stream().flatMap(w -> w.getScene().getRoot().lookupAll(".button").stream())
                    .filter(n -> ((javafx.scene.control.ButtonBase) n).getGraphic() != null && ((javafx.scene.control.ButtonBase) n).getGraphic().lookupAll(".label").stream()
                    .anyMatch(l -> "T99 SUCO".equals(((javafx.scene.control.Label) l).getText()))).findFirst().get());
            javafx.application.Platform.runLater(produto::fire);
            esperar(() -> b.tblPedido.getItems().size() == 1, "o produto no pedido");
            // One press adds one unit at 5.
            assertEquals(0, java.math.BigDecimal.ONE.compareTo(b.tblPedido.getItems().get(0).getQuantidade()));
            assertEquals("R$ 5,00", b.lblTotal.getText());
        } finally {
            sql("delete from grupo_atendimento_produtos where id_grupo_atendimento_produtos = 8561");
            sql("delete from grupo_atendimento where id_grupo_atendimento = 8561");
            // a janela do grupo fica aberta e os testes a escondem sem o fechamento dela, que limpa o balcão
            com.obdanix.controller.external.GruposProdutosController.balcaoController = null;
            SessaoController.grupoAtendimento = null;
            SessaoController.grupoCarregados = null;
        }
    }

    /** Issue 22 ponto 2: o botão do grupo mostra o nome (texto de outra cor que o fundo) na Home e no balcão. */
    @Test
    void grupoComNome() throws Exception {
        sessao();
        sql("insert into grupo_atendimento (id_grupo_atendimento, descricao_grupo, classe, id_empresa) values (8562, 'T85 NOME', '1', 1)");
        SessaoController.grupoAtendimento = null;
        try (Respostas r = new Respostas()) {
            // A group button counts as readable when its text fill differs from its first
            // background fill; the same check runs on the Home grid and on the counter panel.
            java.util.function.Function<javafx.scene.Parent, Boolean> legivel = p -> p.lookupAll(".button").stream().map(n -> (javafx.scene.control.Labeled) n)
                    .filter(l -> "T85 NOME".equals(l.getText())).anyMatch(l -> !l.getTextFill().equals(l.getBackground().getFills().get(0).getFill()));
            PedidoBalcaoController b = tela("btnbalcao");
            // Node properties are read through InicioPdv.fx, as the nodes belong to the FX thread.
            assertTrue(InicioPdv.fx(() -> legivel.apply(AppControllerController.homeController.idGridSubgrupos)), "na Home");
            assertTrue(InicioPdv.fx(() -> legivel.apply(b.panel)), "no balcão");
        } finally {
            sql("delete from grupo_atendimento where id_grupo_atendimento = 8562");
            SessaoController.grupoAtendimento = null;
        }
    }

    /** Combo no balcão (ComboFXML): o combo escolhido entra no pedido pelo preço dele e é pago com F9. */
    @Test
    void comboNoBalcao() throws Exception {
        // The combo entry is added to the configuration and the company flag is set in memory.
        sessao("Mesa/Comanda", "combo", "1");
        SessaoController.parametroEmpresaLogado.setTrabalha_combo(true);
        try (Respostas r = new Respostas()) {
            sql("insert into produto (id_produto, descricao, referencia, preco, custo, evento, vende, inativo, id_empresa, impressao_destino, impressora_secundaria, regra_estoque, balanca, incide_taxa_servico) values "
                    + "(8571, 'Combo 8571', '8571', 20, 0, 'Combo', 1, 0, 1, 'NAO IMPRIMIR', 'NAO IMPRIMIR', 'Sem Restrição', 0, 1), "
                    + "(8572, 'Agua 8572', '8572', 5, 1, 'Normal', 1, 0, 1, 'NAO IMPRIMIR', 'NAO IMPRIMIR', 'Sem Restrição', 0, 1)");
            // The combo's sheet holds one unit of 9901 and one of water 8572, at 5 each.
            sql("insert into ficha_tecnica (id_ficha_tecnica, quantidade, id_produto, id_produto_principal) values (8571, 1, 9901, 8571), (8572, 1, 8572, 8571)");
            PedidoBalcaoController b = tela("btnbalcao");
            CaixaPdv.clicar("btnMenuCombo");
            javafx.scene.control.ScrollPane lista = CaixaPdv.janela("scrollProdutos");
            javafx.scene.layout.GridPane g = InicioPdv.fx(() -> (javafx.scene.layout.GridPane) lista.getContent());
            esperar(() -> g.getChildren().stream().anyMatch(n -> n.lookupAll(".label").stream().anyMatch(l -> "Combo 8571".equals(((javafx.scene.control.Label) l).getText()))), "o combo");
            javafx.scene.control.Button c = InicioPdv.fx(() -> (javafx.scene.control.Button) g.getChildren().stream()
                    .filter(n -> n.lookupAll(".label").stream().anyMatch(l -> "Combo 8571".equals(((javafx.scene.control.Label) l).getText()))).findFirst().get());
            // The combo button is fired first, then the dialog is confirmed by its button text.
            javafx.application.Platform.runLater(c::fire);
            CaixaPdv.clicarTexto("Confirmar");
            esperar(() -> b.tblPedido.getItems().size() == 1, "o combo no pedido");
            // The order shows the combo's own price of 20, not the 5 + 5 of its parts.
            assertEquals("R$ 20,00", b.lblTotal.getText());
            tecla("iptPesquisarProduto", KeyCode.F9);
            esperar(() -> no("btnConfirmar") != null || AppControllerController.fechamentoContaController != null, "o fechamento");
        } finally {
            sql("delete from ficha_tecnica where id_ficha_tecnica in (8571, 8572)");
            sql("delete from produto where id_produto in (8571, 8572)");
        }
        assertEquals(0, new java.math.BigDecimal("20").compareTo(valor("select total from pedido_item where id_produto = 8571 and situacao = 'Registrado' and id_pedido in " + PEDIDOS)));
    }
}
