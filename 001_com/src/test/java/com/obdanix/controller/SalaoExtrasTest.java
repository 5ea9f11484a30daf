/*
 * Drives the waiter (Garçon) terminal through its JavaFX screens to transfer items, order a
 * two-flavour pizza and a combo, view the account, and attach a customer to an order, then checks
 * the database. Each test calls salao to set up the terminal and sets the SessaoController
 * parameters it needs before any screen reads them. It then opens table 9802 with naMesa9802
 * inside a Respostas block that answers the expected dialogs. It clicks controls by id or text and
 * polls with esperar until the screen or the database reaches the expected state. After each test,
 * limpa hides popups, closes the windows, resets the hall data and deletes the rows the tests
 * created.
 */
package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static com.obdanix.controller.SalaoPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Transferência, pizza/combo e demais telas do salão num terminal Garçon (issue 8, jobs 6-11). */
public class SalaoExtrasTest {

    @AfterEach
    void limpa() throws Exception {
        // Non-Stage windows (popups) are hidden on the FX thread. They are first copied into a new
        // list because hiding a window removes it from Window.getWindows, and that list would
        // otherwise change while it is being streamed.
        InicioPdv.fx(() -> {
            new java.util.ArrayList<>(javafx.stage.Window.getWindows()).stream().filter(w -> !(w instanceof javafx.stage.Stage)).forEach(javafx.stage.Window::hide);
            return null;
        });
        fecharJanelas();
        SalaoPdv.limpar();
        sql("delete from sabor_pizza where id_sabor_pizza between 9840 and 9899");
        sql("delete from ficha_tecnica where id_ficha_tecnica between 9840 and 9899");
        sql("delete from cliente where id_cliente between 9840 and 9899");
        // The quick-registration test writes the customer and its phone into both the chef and
        // mydata schemas, so both schemas are cleaned by the exact name and number that test uses.
        for (String b : new String[]{"chef", "mydata"}) {
            sql("delete from " + b + ".telefone where numero = '(11) 98888-9841'");
            sql("delete from " + b + ".cliente where nome = 'Novo 9841'");
        }
    }

    /** Dispara o primeiro botão cujo texto começa pelo trecho. */
    static void botao(String inicio) throws Exception {
        // First waits until some open window holds a button whose text starts with inicio. Only
        // then does it look the button up on the FX thread, so findFirst().get() does not run
        // before the button exists. The fire is queued with runLater, and the empty fx call
        // afterwards makes one more round trip to the FX thread.
        esperar(() -> janelas().stream().anyMatch(w -> w.getScene().getRoot().lookupAll(".button").stream().anyMatch(b -> ((javafx.scene.control.Button) b).getText().startsWith(inicio))), inicio);
        javafx.scene.control.Button b = InicioPdv.fx(() -> (javafx.scene.control.Button) janelas().stream().flatMap(w -> w.getScene().getRoot().lookupAll(".button").stream())
                .filter(n -> ((javafx.scene.control.Button) n).getText().startsWith(inicio)).findFirst().get());
        javafx.application.Platform.runLater(b::fire);
        InicioPdv.fx(() -> null);
    }

    /** Job 7: todos os itens da 9802 vão para a 9803; a origem fica sem itens e a transferência é registrada. */
    @Test
    void transferirItens() throws Exception {
        salao("Garçon");
        // Grants item transfer on access row 9805 and turns on the company flags for transferring
        // all items and for transfers from the waiter terminal, so btnTransferirItens and btnTodos
        // can be used.
        sql("update acesso set transfere_item = 1 where id_acesso = 9805");
        // Destination table 9803 starts with 10. After the 9802 item (also 10) is moved, its
        // registered sum is 10 + 10 = 20.
        mesaAberta(9803, "Rui 9803", "10");
        SessaoController.parametroEmpresaLogado.setPermite_transferir_todos(true);
        SessaoController.parametroEmpresaLogado.setTerminal_garcon_transfere_item(true);
        // Respostas pairs a dialog text fragment with the answer to give, here Sim to the transfer
        // confirmation.
        try (Respostas r = new Respostas("Deseja efetuar a transferência", "Sim")) {
            naMesa9802(r);
            clicar("btnTransferirItens");
            esperar(() -> no("btnTodos") != null, "a tela de transferência");
            clicar("btnTodos");
            esperar(() -> AppControllerController.mesaController != null && no("idGridMesas") != null, "a escolha do destino");
            SalaoMesasTest.enter("iptNumero", "9803");
            // The transferencia row marks that the transfer has finished, so the item sums are
            // read only after it exists.
            esperar(() -> "1".equals(texto("select count(*) from transferencia where id_pedido_origem = 9802")), "a transferência");
            valorIgual("20", "select sum(total) from pedido_item where id_pedido = 9803 and situacao = 'Registrado'");
            valorIgual("0", "select sum(total) from pedido_item where id_pedido = 9802");
            // The origin table being set to Livre is polled rather than asserted, because it is
            // checked separately from the transfer row.
            esperar(() -> "Livre".equals(texto("select situacao from mesa where id_mesa = 9802")), "a origem livre");
        }
    }

    /** Job 9: pizza grande de dois sabores pela média (40 e 50 → 45) volta pendente à tela de pedido e é registrada. */
    @Test
    void pizzaDoisSabores() throws Exception {
        salao("Garçon", "Mesa/Comanda", "pizzaria", "1");
        SessaoController.parametroEmpresaLogado.setTrabalha_pizzaria(true);
        // Product 9840 has price 0, size Grande and two flavours, so the registered price can only
        // come from the flavours.
        sql("insert into produto (id_produto, descricao, referencia, preco, custo, evento, vende, inativo, id_empresa, id_subgrupo, impressao_destino, impressora_secundaria, regra_estoque, balanca, incide_taxa_servico, tamanho_pizza, numero_sabores) values "
                + "(9840, 'Pizza G 9840', '9840', 0, 0, 'Pizza', 1, 0, 1, 9800, 'NAO IMPRIMIR', 'NAO IMPRIMIR', 'Sem Restrição', 0, 1, 'Grande', 2)");
        // Both flavours have Grande prices of 40 and 50. The expected item price is their mean,
        // (40 + 50) / 2 = 45.
        sql("insert into sabor_pizza (id_sabor_pizza, descricao, id_empresa, grande_valor, regra_preco, tamanhos_disponiveis) values (9840, 'CALABRESA 9840', 1, 40, 'P', 'Grande'), (9841, 'MUSSARELA 9841', 1, 50, 'P', 'Grande')");
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            clicar("btnPizzaria");
            botao("2 Sabores");
            botao("CALABRESA 9840");
            botao("MUSSARELA 9841");
            clicar("btnConfirmar");
            // The confirmed pizza first comes back to the order screen as a pending item with
            // evento Pizza, so it still has to be registered with bntRegistrar before pedido_item
            // has a row.
            esperar(() -> AppControllerController.homeController != null && no("iptProduto") != null
                    && AppControllerController.homeController.itensData.stream().anyMatch(i -> "Pizza".equals(i.getEvento())), "a pizza pendente");
            clicar("bntRegistrar");
            esperar(() -> texto("select preco from pedido_item where id_pedido = 9802 and id_produto = 9840") != null, "a pizza registrada");
            valorIgual("45", "select preco from pedido_item where id_pedido = 9802 and id_produto = 9840");
            // The flavour split is stored as text in mensagem, with a "1/2" entry per flavour.
            assertTrue(texto("select mensagem from pedido_item where id_pedido = 9802 and id_produto = 9840").contains("1/2 MUSSARELA 9841"));
        }
    }

    /** Job 9: combo de 20 com Suco (10) e Água (5) na ficha: o preço se divide 13,33 / 6,67 entre os itens. */
    @Test
    void combo() throws Exception {
        salao("Garçon", "Mesa/Comanda", "combo", "1");
        SessaoController.parametroEmpresaLogado.setTrabalha_combo(true);
        sql("insert into produto (id_produto, descricao, referencia, preco, custo, evento, vende, inativo, id_empresa, id_subgrupo, impressao_destino, impressora_secundaria, regra_estoque, balanca, incide_taxa_servico) values "
                + "(9841, 'Combo 9841', '9841', 20, 0, 'Combo', 1, 0, 1, 9800, 'NAO IMPRIMIR', 'NAO IMPRIMIR', 'Sem Restrição', 0, 1), "
                + "(9842, 'Agua 9842', '9842', 5, 1, 'Normal', 1, 0, 1, 9800, 'NAO IMPRIMIR', 'NAO IMPRIMIR', 'Sem Restrição', 0, 1)");
        // The technical sheet makes 9841 a combo of one Suco 9801 and one Agua 9842. With list
        // prices 10 and 5, the combo price 20 is split in proportion: 20 × 10/15 = 13.33 and 20 ×
        // 5/15 = 6.67.
        sql("insert into ficha_tecnica (id_ficha_tecnica, quantidade, id_produto, id_produto_principal) values (9840, 1, 9801, 9841), (9841, 1, 9842, 9841)");
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            clicar("btnCombo");
            // btnCombo dropping out of its scene shows that the combo screen has replaced the
            // order screen's content.
            esperar(() -> AppControllerController.homeController.btnCombo.getScene() == null, "a tela do combo");
            javafx.scene.layout.GridPane g = InicioPdv.fx(() -> (javafx.scene.layout.GridPane) ((javafx.scene.control.ScrollPane) no("scrollProdutos")).getContent());
            // The card whose label reads "Combo 9841" is waited for before it is looked up,
            // because it may appear in the grid after the screen itself.
            esperar(() -> g.getChildren().stream().anyMatch(n -> n.lookupAll(".label").stream().anyMatch(l -> "Combo 9841".equals(((javafx.scene.control.Label) l).getText()))), "o combo");
            javafx.scene.control.Button b = InicioPdv.fx(() -> (javafx.scene.control.Button) g.getChildren().stream()
                    .filter(n -> n.lookupAll(".label").stream().anyMatch(l -> "Combo 9841".equals(((javafx.scene.control.Label) l).getText()))).findFirst().get());
            javafx.application.Platform.runLater(b::fire);
            clicarTexto("Confirmar");
            esperar(() -> AppControllerController.homeController != null && no("iptProduto") != null
                    && AppControllerController.homeController.itensData.stream().anyMatch(i -> Integer.valueOf(9841).equals(i.getId_produto())), "o combo pendente");
            clicar("bntRegistrar");
            esperar(() -> texto("select total from pedido_item where id_pedido = 9802 and id_produto = 9841") != null, "o combo registrado");
            valorIgual("20", "select total from pedido_item where id_pedido = 9802 and id_produto = 9841");
            String partes = texto("select sabores_pizza from pedido_item where id_pedido = 9802 and id_produto = 9841");
            // The per-item split is kept in the sabores_pizza column, and 13.33 + 6.67 adds back
            // to the total of 20.
            assertTrue(partes.contains("13.33") && partes.contains("6.67"), partes);
        }
    }

    /** Job 6: F6 na tela de pedido abre a consulta da conta com a mesa, o nome e os itens registrados. */
    @Test
    void consultarConta() throws Exception {
        salao("Garçon");
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            // F6 is triggered through the scene's accelerator map instead of a key event, so it
            // needs a handler registered for exactly KeyCode.F6 with no modifiers. Without one,
            // get returns null and run fails on the FX thread.
            javafx.application.Platform.runLater(() -> AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                    .get(new javafx.scene.input.KeyCodeCombination(javafx.scene.input.KeyCode.F6)).run());
            esperar(() -> no("tblItens") != null, "a consulta da conta");
            assertEquals("Mesa 9802", rotulo("lblMesaComanda"));
            assertEquals("Ana 9802", rotulo("lblNome"));
            javafx.scene.control.TableView<?> t = no("tblItens");
            // The count is 1 because table 9802 starts with a single registered item.
            assertEquals(1, (int) InicioPdv.fx(() -> t.getItems().size()));
        }
    }

    /** Job 8: conta sem nome numa empresa que exige cliente: a busca por nome acha o cliente e o associa ao pedido e à mesa. */
    @Test
    void associarCliente() throws Exception {
        salao("Garçon");
        SessaoController.parametroEmpresaLogado.setRequer_cliente_em_conta(true);
        // An empty table name together with requer_cliente_em_conta makes opening the table show
        // the customer association screen.
        sql("update mesa set nome = '' where id_mesa = 9802");
        sql("insert into cliente (id_cliente, nome, logradouro, numero) values (9840, 'Cli 9840', 'Rua A', '1')");
        try (Respostas r = new Respostas("Deseja associar", "Sim")) {
            naMesa9802(r);
            // Search by name is chosen by selecting the cbNome radio button on the FX thread
            // before typing.
            javafx.scene.control.RadioButton nome = janela("cbNome");
            InicioPdv.fx(() -> {
                nome.setSelected(true);
                return null;
            });
            digitar("iptPesquisa", "Cli 9840");
            clicarTexto("Pesquisar");
            javafx.scene.control.TableView<?> t = janela("tblCliente");
            // Waits both for exactly one result row and for that row's button to be rendered; the
            // row button is fired right after.
            esperar(() -> t.getItems().size() == 1 && t.lookupAll(".button").size() > 0, "o cliente achado");
            javafx.scene.control.Button b = InicioPdv.fx(() -> (javafx.scene.control.Button) t.lookupAll(".button").iterator().next());
            javafx.application.Platform.runLater(b::fire);
            esperar(() -> "9840".equals(texto("select id_cliente from pedido where id_pedido = 9802")), "o cliente no pedido");
            // The association also copies the customer's name onto the table.
            assertEquals("Cli 9840", texto("select nome from mesa where id_mesa = 9802"));
        }
    }

    /** Issue 22 ponto 4: no Caixa, o login seguinte (Trocar usuário) com a mesa 9802 sem nome na sessão abre a Home e a associação do cliente. */
    @Test
    void associarClienteAoEntrar() throws Exception {
        salao("Caixa");
        SessaoController.parametroEmpresaLogado.setRequer_cliente_em_conta(true);
        sql("update mesa set nome = '' where id_mesa = 9802");
        // Fills the session as if user 9810 were logged in on table 9802 with order 9802.
        // janelaPrincipal is then expected to open the Home screen together with the customer
        // prompt.
        SessaoController.usuarioCorrente = SessaoController.garconCorrente = SessaoController.defaultDao.usuarioService.getByID(9810, new com.obdanix.ECF.model.Usuario());
        SessaoController.mesaCorrente = SessaoController.defaultDao.mesaService.getByID(9802, new com.obdanix.ECF.model.Mesa());
        SessaoController.pedidoCorrente = SessaoController.defaultDao.pedidoService.getByID(9802, new com.obdanix.ECF.model.Pedido());
        try (Respostas r = new Respostas()) {
            janelaPrincipal();
            assertNotNull(janela("cbNome"));
        } finally {
            SessaoController.mesaCorrente = null;
            SessaoController.pedidoCorrente = null;
        }
    }

    /**
     * Job 8, cadastro rápido: o nome não achado abre o cadastro; Salvar grava cliente e telefone e
     * associa ao pedido; com dados seguros, a cópia no mydata tem o mesmo id (o mydata gerando outro).
     */
    @Test
    void cadastrarClienteNasDuasBases() throws Exception {
        salao("Garçon");
        SessaoController.parametroEmpresaLogado.setRequer_cliente_em_conta(true);
        sql("update mesa set nome = '' where id_mesa = 9802");
        // Sets mydata.cliente's next auto-increment to 7 above chef's. For example, chef at 120
        // makes mydata 127, so a copy that took mydata's own counter would get a different id than
        // the final assertions expect.
        sql("alter table mydata.cliente auto_increment = " + (Long.parseLong(texto("select auto_increment from information_schema.tables where table_schema = 'chef' and table_name = 'cliente'")) + 7));
        try (Respostas r = new Respostas("Deseja associar", "Sim")) {
            naMesa9802(r);
            javafx.scene.control.RadioButton nome = janela("cbNome");
            InicioPdv.fx(() -> {
                nome.setSelected(true);
                return null;
            });
            digitar("iptPesquisa", "Novo 9841");
            clicarTexto("Pesquisar");
            // A name that is not found makes the search show the cadastro form instead of a result
            // row.
            javafx.scene.Node cadastro = janela("cadastro");
            esperar(cadastro::isVisible, "o cadastro");
            digitar("iptTelefone", "(11) 98888-9841");
            // Secure data is switched on just before saving, so only the save path runs with it
            // set.
            SessaoController.empresaLogada.setDados_seguros(true);
            clicar("btnSave");
            // Waits until the order's id_cliente is no longer 1.
            esperar(() -> !"1".equals(texto("select id_cliente from pedido where id_pedido = 9802")), "o cliente no pedido");
        }
        // The chef id is the reference value: the order, the chef phone and both mydata rows must
        // all carry it.
        String id = texto("select id_cliente from chef.cliente where nome = 'Novo 9841'");
        assertEquals(id, texto("select id_cliente from pedido where id_pedido = 9802"));
        assertEquals(id, texto("select id_cliente from chef.telefone where numero = '(11) 98888-9841'"));
        assertEquals(id, texto("select id_cliente from mydata.cliente where nome = 'Novo 9841'"));
        assertEquals(id, texto("select id_cliente from mydata.telefone where numero = '(11) 98888-9841'"));
    }
}
