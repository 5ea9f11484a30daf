/*
 * UI tests for the order screen of an open mesa, mostly on a Garçon terminal. Most tests reach
 * mesa 9802 through naMesa9802, launch items with lancar, press buttons and then check the
 * database totals, item rows and printed tickets. Two tests use a Caixa terminal to group
 * accounts, one through the screen and one directly on pedidoDao.totalizarPedido. Each test ends
 * with the windows closed and the 98xx rows deleted.
 */
package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static com.obdanix.controller.SalaoPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Tela de pedido da mesa (HomeApp) num terminal Garçon (issue 8, jobs 4-6). */
public class SalaoPedidoTest {

    @AfterEach
    void limpa() throws Exception {
        fecharJanelas();
        SalaoPdv.limpar();
    }

    static List<Pedido_item> itensNaTela() throws Exception {
        // Returns a copy, so later assertions compare a snapshot rather than the screen's live
        // list.
        return InicioPdv.fx(() -> List.copyOf(AppControllerController.homeController.itensData));
    }

    /** Job 4: código e quantidade, regra de estoque, +/− e Cancelar pendentes, registro (F1). */
    @Test
    void lancarERegistrar() throws Exception {
        // The Vinho's 'NE' rule with 2 in stock refuses the quantity of 3. That leaves three
        // pending items: Suco 2, Vinho 1 and Suco 1. Cancelling the last one leaves two. After
        // registering, Suco totals 1 + 2 = 3 units. The items total 10 + 20 + 80 = 110, and 10%
        // service makes 121 on both the pedido and the mesa.
        salao("Garçon");
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            lancar("9801", "2");
            lancar("9802", "3");
            esperar(() -> r.textos.stream().anyMatch(t -> t != null && t.contains("ESTOQUE INSUFICIENTE")), "a recusa do estoque");
            lancar("9802", "1");
            lancar("9801", "1");
            assertEquals(3, itensNaTela().stream().filter(i -> i.getSituacao().equals("Pedido")).count());
            // o último pendente sai com Cancelar; o primeiro ganha uma unidade com +
            InicioPdv.fx(() -> {
                // Row 2 is the third pending item, the last Suco of 1. The registered fixture item
                // is not in itensData at this point.
                AppControllerController.homeController.idTableProduto.getSelectionModel().select(2);
                return null;
            });
            clicar("btnCancelar");
            assertEquals(2, itensNaTela().size());
            clicar("bntRegistrar");
            esperar(() -> AppControllerController.mesaController != null && no("idGridMesas") != null, "a volta ao mapa");
            valorIgual("3", "select sum(quantidade) from pedido_item where id_pedido = 9802 and id_produto = 9801 and situacao = 'Registrado'");
            // The new Suco row is expected to carry 3, the product's custo_medio. The Vinho, whose
            // custo_medio is 0, is expected to carry its custo of 30.
            valorIgual("3", "select custo from pedido_item where id_pedido = 9802 and id_produto = 9801 and hash <> 'h9802'");
            valorIgual("30", "select custo from pedido_item where id_pedido = 9802 and id_produto = 9802");
            valorIgual("121", "select total_pedido from pedido where id_pedido = 9802");
            valorIgual("121", "select valor_total from mesa where id_mesa = 9802");
            // 110 em itens e 10% de serviço da empresa
            assertEquals("9800", texto("select group_concat(distinct id_usuario) from pedido_item where id_pedido = 9802"));
        }
    }

    static void selecionar(int linha) throws Exception {
        InicioPdv.fx(() -> {
            AppControllerController.homeController.idTableProduto.getSelectionModel().select(linha);
            return null;
        });
    }

    /** Job 4: o garçom sem direito cancela um item registrado com a senha do gerente e o motivo. */
    @Test
    void cancelarItemRegistrado() throws Exception {
        // The replies answer, in turn, the missing-permission question with Sim, the password
        // prompt with the manager's 9810, the deletion confirmation with Sim and the reason with
        // "desistiu".
        salao("Garçon");
        SessaoController.parametroEmpresaLogado.setTerminal_garcon_cancela_item(true);
        SessaoController.parametroEmpresaLogado.setCancelar_item_requer_motivo(true);
        SessaoController.parametroEmpresaLogado.setImprimir_ao_cancelar(false);
        try (Respostas r = new Respostas("não tem permissão", "Sim", "Informe a senha!!", "=9810", "exclusão", "Sim", "Motivo", "=desistiu")) {
            naMesa9802(r);
            esperar(() -> AppControllerController.homeController.itensData.size() == 1, "o item registrado");
            selecionar(0);
            clicar("btnMenos");
            try {
                // On timeout the failure message lists the answered prompts and every open window,
                // with dialog headers and contents, to show where the flow stopped.
                esperar(() -> texto("select situacao from pedido_item where id_pedido = 9802 and quantidade < 0") != null, "o cancelamento");
            } catch (AssertionError e) {
                fail(r.textos.toString() + InicioPdv.fx(() -> javafx.stage.Window.getWindows().stream().map(w -> w.getScene().getRoot().getClass().getSimpleName() + ":" + w.isShowing() + ":" + (w.getScene().getRoot() instanceof javafx.scene.control.DialogPane ? ((javafx.scene.control.DialogPane) w.getScene().getRoot()).getHeaderText() + "/" + ((javafx.scene.control.DialogPane) w.getScene().getRoot()).getContentText() + "/" + ((javafx.scene.control.DialogPane) w.getScene().getRoot()).getContent() : "")).collect(java.util.stream.Collectors.toList())));
            }
            // The cancellation is written as a separate row with a negative quantity. For the
            // single Suco at 10, that row's total is -10, and the original row's
            // quantidade_cancelada becomes 1.
            Map<String, Object> c = registros("select * from pedido_item where id_pedido = 9802 and quantidade < 0").get(0);
            assertEquals("Cancelado", c.get("situacao"));
            assertEquals("desistiu", c.get("motivo_cancelamento"));
            // o DAO grava como responsável o garçom da sessão, não o gerente que liberou
            assertEquals("Garcom 9800", c.get("responsavel_cancelamento"));
            valorIgual("-10", "select total from pedido_item where id_pedido = 9802 and quantidade < 0");
            valorIgual("1", "select quantidade_cancelada from pedido_item where hash = 'h9802'");
        }
    }

    /** Job 5: recado do item, detalhes (duplo clique), recado direcionado à cozinha, pessoas. */
    @Test
    void recadoInfoEPessoas() throws Exception {
        // The pedido gets a couvert of 5 per person. With 2 people, the mesa total becomes 10 in
        // items plus 2 × 5 = 20 once the count goes up and back down.
        salao("Garçon");
        SessaoController.parametroEmpresaLogado.setUtiliza_recado_direcionado(true);
        SessaoController.parametroEmpresaLogado.setTrabalha_quantidade_pessoas(true);
        sql("update pedido set id_couvert = 9800, valor_couvert_pessoa = 5, couvert = 10, total_pedido = 20 where id_pedido = 9802");
        FilaCups cozinha = new FilaCups(FilaCups.COZINHA);
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            clicar("btnAddPessoa");
            esperar(() -> valor("select numero_pessoas from pedido where id_pedido = 9802").intValue() == 3, "3 pessoas");
            clicar("btnDiminuirPessoa");
            esperar(() -> valor("select numero_pessoas from pedido where id_pedido = 9802").intValue() == 2, "2 pessoas");
            // couvert de 5 por pessoa: 10 em itens + 10
            valorIgual("20", "select valor_total from mesa where id_mesa = 9802");
            lancar("9801", "1");
            // os registrados saem da tela ao lançar: fica só o pendente
            esperar(() -> AppControllerController.homeController.itensData.size() == 1 && AppControllerController.homeController.itensData.get(0).getSituacao().equals("Pedido"), "o item pendente");
            selecionar(0);
            clicar("btnRecado");
            digitar("iptRecado", "sem gelo");
            clicar("btnConfirmar");
            assertEquals("sem gelo", itensNaTela().get(0).getMensagem());
            // The double click targets the row whose message is "sem gelo". The details window is
            // then closed before the directed message is sent.
            duploClique("idTableProduto", i -> ((Pedido_item) i).getMensagem().equals("sem gelo"));
            javafx.scene.layout.AnchorPane info = janela("conteudo");
            assertTrue(InicioPdv.fx(() -> info.getChildren().get(0).lookupAll(".label").stream()
                    .anyMatch(l -> "sem gelo".equals(((javafx.scene.control.Label) l).getText()))));
            InicioPdv.fx(() -> {
                ((javafx.stage.Stage) info.getScene().getWindow()).close();
                return null;
            });
            clicar("btnRecadoDirecionado");
            javafx.scene.control.ComboBox<String> destino = janela("cbDestino");
            InicioPdv.fx(() -> {
                destino.setValue("Cozinha");
                return null;
            });
            digitar("iptRecado", "mesa 9802 com pressa");
            clicar("btnConfirmar");
            // The ticket sent to the kitchen queue must carry the text, the mesa number and the
            // waiter's name.
            String ticket = cozinha.novos(2).get(0);
            assertTrue(ticket.contains("mesa 9802 com pressa") && ticket.contains("Mesa/Conta: 9802") && ticket.contains("Garcom 9800"), ticket);
            clicar("bntRegistrar");
            esperar(() -> "sem gelo".equals(texto("select mensagem from pedido_item where id_pedido = 9802 and hash <> 'h9802'")), "o recado gravado");
        }
    }

    /** Job 6: pré-fechamento (pedido e mesa Recebendo, conta impressa) e reabertura da conta, com pessoas e Pesquisar de volta (issue 22 ponto 6). */
    @Test
    void preFechamentoEReabertura() throws Exception {
        // Turning off somente_caixa_reabrir_conta lets the Garçon terminal reopen the account. The
        // same btnFecharConta first moves the pedido and mesa to Recebendo, then reopens them to
        // Aberto and Aberta.
        salao("Garçon");
        SessaoController.parametroEmpresaLogado.setSomente_caixa_reabrir_conta(false);
        SessaoController.parametroEmpresaLogado.setTrabalha_quantidade_pessoas(true);
        FilaCups caixa = new FilaCups(FilaCups.CAIXA);
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            clicar("btnFecharConta");
            esperar(() -> "Recebendo".equals(texto("select situacao from mesa where id_mesa = 9802")), "a mesa recebendo");
            assertEquals("Recebendo", texto("select situcao from pedido where id_pedido = 9802"));
            String conta = String.join("", caixa.novos(2));
            assertTrue(conta.contains("Suco 9801") && conta.contains("9802"), conta);
            // reabrir: o mesmo botão, com a conta em Recebendo
            clicar("btnFecharConta");
            esperar(() -> "Aberta".equals(texto("select situacao from mesa where id_mesa = 9802")), "a mesa reaberta");
            assertEquals("Aberto", texto("select situcao from pedido where id_pedido = 9802"));
            // After reopening, the people buttons and the product search must be enabled again.
            assertEquals(List.of(false, false, false), InicioPdv.fx(() -> List.of(no("btnAddPessoa").isDisabled(), no("btnDiminuirPessoa").isDisabled(), no("btnBuscarProduto").isDisabled())));
        }
    }

    /** Issue 22 ponto 5: "−" num pendente de 2 refaz o total dos produtos; tirado o último pendente, Registrar fica desabilitado, também para o F1 da quantidade. */
    @Test
    void menosNoPendente() throws Exception {
        // Two Suco at 10 make a pending total of 20. One minus leaves 10, shown as "R$ 10,00". A
        // second minus removes the item, which must leave Registrar disabled.
        salao("Garçon");
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            lancar("9801", "2");
            esperar(() -> AppControllerController.homeController.itensData.size() == 1 && AppControllerController.homeController.itensData.get(0).getSituacao().equals("Pedido"), "o pendente");
            selecionar(0);
            clicar("btnMenos");
            assertEquals("R$ 10,00", InicioPdv.fx(() -> ((javafx.scene.text.Text) no("lblTotalProduto")).getText()));
            clicar("btnMenos");
            assertTrue(itensNaTela().isEmpty());
            assertTrue(InicioPdv.fx(() -> no("bntRegistrar").isDisabled()), "Registrar sem itens");
            // issue 31 ponto 3: F1 na quantidade segue o Registrar desabilitado (sem exceção na grade vazia)
            javafx.scene.Node q = no("iptQntProd");
            InicioPdv.fx(() -> {
                // F1 is fired straight at the quantity field with the grid empty. The test only
                // requires that this completes without an exception.
                javafx.event.Event.fireEvent(q, new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", javafx.scene.input.KeyCode.F1, false, false, false, false));
                return null;
            });
        }
    }

    /** Issue 31 ponto 3: Cancelar no último pendente também desabilita o Registrar. */
    @Test
    void cancelarNoPendente() throws Exception {
        salao("Garçon");
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            lancar("9801", "1");
            esperar(() -> AppControllerController.homeController.itensData.size() == 1, "o pendente");
            selecionar(0);
            clicar("btnCancelar");
            assertTrue(itensNaTela().isEmpty());
            assertTrue(InicioPdv.fx(() -> no("bntRegistrar").isDisabled()), "Registrar sem itens");
        }
    }

    /** Issue 22 ponto 3 e issue 31 ponto 2: F6 no campo do produto ou da quantidade abre a consulta da conta uma vez (o atalho da tela não abre outra). */
    @Test
    void f6UmaConsulta() throws Exception {
        // For each field, F6 must open the consultation. After it is hidden and one second has
        // passed, no lblMesaComanda may be found, which shows that no second consultation opened.
        salao("Garçon");
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            for (String campo : new String[]{"iptProduto", "iptQntProd"}) {
                BalcaoPdv.tecla(campo, javafx.scene.input.KeyCode.F6);
                javafx.scene.Node consulta = janela("lblMesaComanda");
                InicioPdv.fx(() -> {
                    consulta.getScene().getWindow().hide();
                    return null;
                });
                Thread.sleep(1000);
                assertNull(InicioPdv.fx(() -> no("lblMesaComanda")), "uma consulta só, de " + campo);
            }
        }
    }

    /** Job 11: Gerenciar contas lista as mesas da empresa com situação e total. */
    @Test
    void gerenciarContas() throws Exception {
        salao("Garçon");
        try (Respostas r = new Respostas()) {
            janelaPrincipal();
            esperar(() -> AppControllerController.mesaController != null, "o mapa");
            // gerenciarContas is a private handler. It is reached by reflection and invoked
            // through Platform.runLater with a null event, and the checked reflection exceptions
            // are rethrown unchecked.
            java.lang.reflect.Method g = MesaController.class.getDeclaredMethod("gerenciarContas", javafx.event.ActionEvent.class);
            g.setAccessible(true);
            javafx.application.Platform.runLater(() -> {
                try {
                    g.invoke(AppControllerController.mesaController, (Object) null);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
            javafx.scene.control.TableView<com.obdanix.ECF.model.Mesa> t = janela("tblMesas");
            assertTrue(InicioPdv.fx(() -> t.getItems().stream().anyMatch(m -> m.getNumero_mesa().equals("9802") && m.getSituacao().equals("Aberta"))));
            clicar("btnSair");
            esperar(() -> no("tblMesas") == null, "a janela fechada");
        }
    }

    /** Job 8 (terminal Caixa): agrupar a mesa 9803 na 9802 (ids acima de 127; couvert 10 de 3 pessoas para 5). */
    @Test
    void agruparContas() throws Exception {
        salao("Caixa");
        // The Caixa terminal gets a logged user: both usuarioCorrente and garconCorrente are set
        // to manager 9810.
        SessaoController.usuarioCorrente = SessaoController.garconCorrente = SessaoController.defaultDao.usuarioService.getByID(9810, new com.obdanix.ECF.model.Usuario());
        // Grouping 9803, with 2 people, into 9802, set to 3 people with a couvert of 10, gives 5
        // people. The couvert becomes 10 / 3 × 5 = 16.666…, stored as 16.67. The 9802 ends with 2
        // items, while the 9803 pedido ends Agrupado with total 0 and its mesa Livre.
        SalaoPdv.mesaAberta(9803, "Eva 9803", "10");
        sql("update pedido set numero_pessoas = 3, couvert = 10 where id_pedido = 9802");
        try (Respostas r = new Respostas("agrupar", "Sim")) {
            // Agrupar é do terminal Caixa: Home → Mesa → 9802
            janelaPrincipal();
            clicar("btnMesa");
            esperar(() -> AppControllerController.mesaController != null && no("iptNumero") != null, "o mapa");
            SalaoMesasTest.enter("iptNumero", "9802");
            esperar(() -> no("btnAgrupar") != null && SessaoController.pedidoCorrente != null, "a conta 9802");
            clicar("btnAgrupar");
            // The 9803 number is typed into btnRapida with ENTER, and the wait expects both
            // accounts in tblContasSelecionadas.
            SalaoMesasTest.enter("btnRapida", "9803");
            javafx.scene.control.TableView<?> t = janela("tblContasSelecionadas");
            esperar(() -> t.getItems().size() == 2, "a 9803 escolhida");
            clicar("btnConfirmar");
            esperar(() -> "Livre".equals(texto("select situacao from mesa where id_mesa = 9803")), "a 9803 livre");
            assertEquals("Agrupado", texto("select situcao from pedido where id_pedido = 9803"));
            valorIgual("0", "select total_pedido from pedido where id_pedido = 9803");
            valorIgual("2", "select count(*) from pedido_item where id_pedido = 9802");
            valorIgual("5", "select numero_pessoas from pedido where id_pedido = 9802");
            valorIgual("16.67", "select couvert from pedido where id_pedido = 9802");
            assertEquals("Aberta", texto("select situacao from mesa where id_mesa = 9802"));
        }
    }
    /** Job 8: o total do agrupamento (totalizarPedido) subtrai o desconto; couvert de 10,00 para 3 pessoas e de 16,67 para 5 entra inteiro. */
    @Test
    void totalAgrupadoComDescontoECouvert() throws Exception {
        salao("Caixa");
        Pedido_item item = new Pedido_item();
        item.setTotal(new BigDecimal("100.00"));
        Pedido p = new Pedido();
        p.setDesconto(new BigDecimal("5.00"));
        p.setCouvert(new BigDecimal("10.00"));
        p.setNumero_pessoas(3);
        // 100 in items, minus 5 of discount, plus a couvert of 10 gives 105. With a couvert of
        // 16.67 the result is 111.67, so the number of people does not change the couvert added.
        assertEquals(0, new BigDecimal("105.00").compareTo(SessaoController.defaultDao.pedidoDao.totalizarPedido(List.of(item), p)));
        p.setCouvert(new BigDecimal("16.67"));
        p.setNumero_pessoas(5);
        assertEquals(0, new BigDecimal("111.67").compareTo(SessaoController.defaultDao.pedidoDao.totalizarPedido(List.of(item), p)));
    }

    /** Job 4: venda rápida no terminal Garçon (sem login): a tela fica na mesa e o segundo registro ainda leva o garçom escolhido e a senha dele. */
    @Test
    void vendaRapida() throws Exception {
        // With utilizaVendaRapida on, each registration adds one row: the fixture Suco, then the
        // new Suco, then the Vinho. All three rows must carry waiter 9800.
        salao("Garçon", "Terminal", "utilizaVendaRapida", "1");
        try (Respostas r = new Respostas("Informe a senha!", "=9800")) {
            naMesa9802(r);
            lancar("9801", "1");
            clicar("bntRegistrar");
            esperar(() -> valor("select count(*) from pedido_item where id_pedido = 9802").intValue() == 2, "o primeiro registro");
            assertNotNull(InicioPdv.fx(() -> no("iptProduto")), "a tela de pedido continua");
            lancar("9802", "1");
            clicar("bntRegistrar");
            esperar(() -> valor("select count(*) from pedido_item where id_pedido = 9802").intValue() == 3, "o segundo registro");
            assertEquals("9800;9800;9800;", lista("select id_usuario from pedido_item where id_pedido = 9802"));
        }
    }
}
