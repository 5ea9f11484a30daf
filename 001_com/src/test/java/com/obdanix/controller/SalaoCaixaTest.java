/*
 * Runs the dining-room flow on a Caixa terminal as manager 9810 from SalaoPdv. caixa() adds an
 * open caixa 8400 for a given terminal and date, and naMesa() goes from the Home through the map
 * to a table's order screen. The tests cover F9 receipt, the Home's start-up checks on the caixa
 * and NCM, the Home menus, navigation from the map, and finding an account in the chef schema.
 * limpa() restores tipoSistema and checagemCaixa, which tests change, and deletes the 8400–8499
 * rows in both schemas before SalaoPdv.limpar().
 */
package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static com.obdanix.controller.SalaoPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Usuario;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * O salão num terminal Caixa (issue 8, jobs 6, 10 e 11): receber (F9) na tela de pedido, os avisos
 * da abertura da Home sobre o caixa e o NCM, os menus da Home e Localizar conta (Produção com dados seguros). O
 * gerente 9810 de SalaoPdv opera; caixas 8400+, conta 8410 no outro banco (chef: os testes rodam em Homologação,
 * no banco de referência), NCM 8401.
 */
public class SalaoCaixaTest {

    /**
     * Pedido ids for num_pedido 8400–8499, used to delete their items while the pedidos still
     * exist.
     */
    static final String LOCALIZADAS = "(select id_pedido from pedido where num_pedido between 8400 and 8499)";

    @AfterEach
    void limpa() throws Exception {
        fecharJanelas();
        SessaoController.tipoSistema = "Homologação";
        SessaoController.checagemCaixa = "N";
        // Items are deleted before pedidos and pedidos before mesas, in the local schema and in
        // chef.
        for (String s : new String[]{"delete from pedido_item where id_pedido in " + LOCALIZADAS, "delete from pedido where num_pedido between 8400 and 8499",
            "delete from mesa where numero_mesa between '8400' and '8499'", "delete from caixa where id_caixa between 8400 and 8499",
            "delete from produto where id_produto between 8400 and 8499", "delete from ncm where id_ncm between 8400 and 8499",
            "delete from chef.pedido_item where id_pedido between 8400 and 8499", "delete from chef.pedido where id_pedido between 8400 and 8499",
            "delete from chef.mesa where id_mesa between 8400 and 8499"}) {
            sql(s);
        }
        SalaoPdv.limpar();
    }

    /** Terminal Caixa com o gerente 9810 logado (como o Login o deixa) e um caixa dele no terminal e na data dados. */
    static void caixa(String terminal, String data, String... outras) throws Exception {
        // Extra settings in outras are passed through to SalaoPdv.salao for the Caixa terminal.
        salao("Caixa", outras);
        Usuario u = SessaoController.defaultDao.usuarioService.getByID(9810, new Usuario());
        SessaoController.usuarioCorrente = SessaoController.garconCorrente = u;
        SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByID(
                SessaoController.defaultDao.perfilService.getByID(u.getId_perfil(), new Perfil()).getId_acesso(), new Acesso());
        // data is inserted into the SQL as an expression, as in "now() - interval 1 day", while
        // terminal is bound as :p0.
        sql("insert into caixa (id_caixa, id_empresa, id_usuario, dt_caixa, hora_abertura, periodo, terminal, situacao, tipo, total_entradas, total_saidas, saldo, troco_abertura)"
                + " values (8400, 1, 9810, " + data + ", '08:00:00', '1 - Manhã', :p0, 'Aberto', 'F', 0, 0, 0, 0)", terminal);
        // como o Login o deixa (a Home refaz isso para todos os usuários, mas desiste se algum tiver dois caixas abertos)
        sql("update usuario set caixa_corrente = 8400 where id_usuario = 9810");
        // Keeps the in-memory user in step with the row just updated.
        u.setCaixa_corrente(8400);
    }

    /** Home do Caixa → Mesa → número: a tela de pedido da mesa. */
    static void naMesa(String numero) throws Exception {
        janelaPrincipal();
        clicar("btnMesa");
        esperar(() -> AppControllerController.mesaController != null && no("iptNumero") != null, "o mapa");
        SalaoMesasTest.enter("iptNumero", numero);
        // Done when the receive button and the current pedido are present and the number field is
        // gone, meaning the map has left the content.
        esperar(() -> no("btnReceber") != null && SessaoController.pedidoCorrente != null && no("iptNumero") == null, "a conta " + numero);
    }

    /** Job 6: F9 na tela de pedido do Caixa passa a conta da mesa ao fechamento (FechamentoContaFXML); com o pré-fechamento obrigatório, só a mesa já fechada. */
    @Test
    void receberPeloF9() throws Exception {
        caixa("3", "now()");
        try (Respostas r = new Respostas()) {
            naMesa("9802");
            // Cleared so the null check after the first F9 and the later wait see only what F9
            // sets.
            AppControllerController.fechamentoContaController = null;
            // com o pré-fechamento obrigatório, a mesa aberta não vai ao fechamento
            SessaoController.parametroEmpresaLogado.setForcar_fechamento_conta_receber(true);
            // Runs the scene's F9 accelerator on the FX thread, which is what pressing the key
            // would trigger.
            Platform.runLater(() -> AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                    .get(new KeyCodeCombination(KeyCode.F9)).run());
            r.aviso("Faça o fechamento da conta primeiramente!");
            assertNull(InicioPdv.fx(() -> AppControllerController.fechamentoContaController));
            SessaoController.parametroEmpresaLogado.setForcar_fechamento_conta_receber(false);
            Platform.runLater(() -> AppControllerController.appControllerController.conteudo.getScene().getAccelerators()
                    .get(new KeyCodeCombination(KeyCode.F9)).run());
            esperar(() -> AppControllerController.fechamentoContaController != null && no("lblNumeroConta") != null
                    && "9802".equals(((Label) no("lblNumeroConta")).getText()), "o fechamento da mesa 9802");
            // The fechamento screen holds pedido 9802 with one item, and the order screen is no
            // longer in the content.
            assertEquals(9802, (int) InicioPdv.fx(() -> SessaoController.pedidoCorrente.getId_pedido()));
            assertEquals(1, (int) InicioPdv.fx(() -> AppControllerController.fechamentoContaController.tblItens.getItems().size()));
            assertNull(InicioPdv.fx(() -> no("iptProduto")), "a tela de pedido saiu do conteúdo");
        }
    }

    /**
     * Job 10: ao abrir a Home do Caixa, o caixa de ontem pergunta se continua ou fecha (Fechar
     * Caixa abre o fechamento conferido do configurador); o caixa aberto noutro terminal volta ao Login e fecha a
     * janela principal; em Produção, produto à venda com NCM fora do IBPT abre a correção de NCM.
     */
    @Test
    void avisosDaAbertura() throws Exception {
        // The caixa is dated one day back, so opening the Home raises the operating-date question.
        // Respostas picks Fechar Caixa, which leads to the tblConferencia screen for caixa 8400.
        caixa("3", "now() - interval 1 day");
        try (Respostas r = new Respostas("Data de Operação", "Fechar Caixa")) {
            janelaPrincipal();
            r.aviso("A Data de Operação do aplicativo é diferente");
            janela("tblConferencia");
            assertEquals(8400, (int) SessaoController.caixaCorrente.getId_caixa());
        }
        fecharJanelas();
        // Now the caixa is on terminal 7, today, with simultaneous users off. The Home warns,
        // falls back to the Login grid, clears caixaCorrente and hides the main window.
        sql("update caixa set terminal = '7', dt_caixa = now() where id_caixa = 8400");
        SessaoController.parametroEmpresaLogado.setTrabalha_usuarios_simultaneos(false);
        try (Respostas r = new Respostas()) {
            janelaPrincipal();
            r.aviso("O usuário g9810 possui um caixa aberto no terminal 7.");
            janela("idGridUsuarios");
            esperar(() -> SessaoController.caixaCorrente == null && !com.obdanix.app.MainApp.page.getScene().getWindow().isShowing(), "a janela principal fechada");
        }
        fecharJanelas();
        sql("update caixa set terminal = '3' where id_caixa = 8400");
        // NCM 8401 is attached to a product on sale. Per this test it lies outside IBPT, so in
        // Produção the Home opens the NCM correction web view.
        sql("insert into ncm (id_ncm, descricao, codigo) values (8401, 'NCM 8401', '84018401')");
        sql("insert into produto (id_produto, descricao, referencia, preco, vende, inativo, id_empresa, id_ncm) values (8401, 'Produto 8401', '8401', 1, 1, 0, 1, 8401)");
        SessaoController.tipoSistema = "Produção";
        try (Respostas r = new Respostas()) {
            janelaPrincipal();
            janela("webview");
            assertTrue(InicioPdv.fx(() -> ((javafx.scene.control.Labeled) no("label")).getText()).contains("NCM"));
        }
    }

    /**
     * Job 10: menus da Home do Caixa: Outras Funções para o garçom sem direito só com a senha do
     * gerente; Fichas (módulo de fichas) abre a baixa de fichas.
     */
    @Test
    void menusDaHome() throws Exception {
        caixa("3", "now()");
        // The waiter is user 9800 while the operator stays 9810. The answers confirm the
        // permission prompt and type 9810's password.
        SessaoController.garconCorrente = SessaoController.defaultDao.usuarioService.getByID(9800, new Usuario());
        SessaoController.parametroEmpresaLogado.setModulo_ficha(true);
        try (Respostas r = new Respostas("não tem permissão", "Sim", "Informe a senha!!", "=9810")) {
            janelaPrincipal();
            // Fichas is checked first. Windows are then closed and the Home reopened before Outras
            // Funções.
            clicar("btnFichas");
            janela("iptFichas");
            fecharJanelas();
            janelaPrincipal();
            clicarTexto("Outras Funções");
            r.aviso("O perfil de Garçom não tem permissão!");
            janela("idGridActions");
            assertNull(InicioPdv.fx(() -> no("iptProduto")), "Outras funções no lugar da Home");
        }
    }

    /** Job 18: no mapa do Caixa, HOME volta à Home e CAIXA abre a tela do caixa com o caixa do operador. */
    @Test
    void navegarDoMapa() throws Exception {
        caixa("3", "now()");
        try (Respostas r = new Respostas()) {
            janelaPrincipal();
            clicar("btnMesa");
            esperar(() -> AppControllerController.mesaController != null && no("btnHome") != null, "o mapa");
            clicar("btnHome");
            // The Home is back when btnMesa exists and the table grid is gone. The reverse check
            // confirms the map.
            esperar(() -> no("btnMesa") != null && no("idGridMesas") == null, "a Home");
            clicar("btnMesa");
            esperar(() -> no("idGridMesas") != null && no("btnMesa") == null, "o mapa de novo");
            SalaoMesasTest.gaveta();
            clicar("btnCaixa");
            janela("tblMovimentoCaixa");
            assertNull(InicioPdv.fx(() -> no("idGridMesas")), "o caixa no lugar do mapa");
            // The caixa screen loads the operator's caixa 8400.
            assertEquals(8400, (int) SessaoController.caixaCorrente.getId_caixa());
        }
    }

    /**
     * Job 11: em Produção com dados seguros, Localizar conta no mapa lista a mesa 8410 aberta no
     * outro banco e a traz para cá (pedido novo com num_pedido 8410, a origem apontando
     * para ele), abre a mesa na tela de pedido, onde a conta localizada não recebe itens.
     */
    @Test
    void localizarConta() throws Exception {
        caixa("3", "now()");
        // Produção with dados seguros is what enables Localizar conta against the chef schema.
        SessaoController.tipoSistema = "Produção";
        SessaoController.empresaLogada.setDados_seguros(true);
        // The remote mesa 8410 is open with pedido 8410 worth 20 (2 × 10 of product 9801). The
        // local mesa 8410 starts free and empty.
        sql("insert into chef.mesa (id_mesa, id_empresa, numero_mesa, nome, inativo, situacao, pedido_corrente, valor_total, reserva) values (8410, 1, '8410', 'Leo 8410', 0, 'Aberta', 8410, 20, 0)");
        sql("insert into chef.pedido (id_pedido, id_empresa, id_mesa, id_cliente, tipo_pedido, situcao, nome, numero_pessoas, dt_abertura, total_pedido, valor_recebido, taxa_servico, couvert, desconto, desconto_promocional, acrescimo, taxa_entrega)"
                + " values (8410, 1, 8410, 1, 'M', 'Aberto', 'Leo 8410', 1, now(), 20, 0, 0, 0, 0, 0, 0, 0)");
        sql("insert into chef.pedido_item (id_pedido, id_produto, id_usuario, produto, quantidade, quantidade_cancelada, preco, total, custo, situacao, mensagem, evento, hash, incide_taxa_servico, taxa_servico_valor, item_promocional, desconto_unitario, acrescimo_unitario, balanca, transferido, dt_pedido)"
                + " values (8410, 9801, 9810, 'Suco 9801', 2, 0, 10, 20, 2, 'Registrado', '', 'Normal', 'h8410', 0, 0, 0, 0, 0, 0, 0, now())");
        sql("insert into mesa (id_mesa, id_empresa, numero_mesa, nome, inativo, situacao, valor_total, reserva) values (8410, 1, '8410', '', 0, 'Livre', 0, 0)");
        try (Respostas r = new Respostas()) {
            janelaPrincipal();
            clicar("btnMesa");
            esperar(() -> AppControllerController.mesaController != null && no("iptNumero") != null, "o mapa");
            clicar("btnLocalizarConta");
            TableView<com.obdanix.ECF.model.Pedido> t = janela("tblPedidos");
            digitar("iptFiltro", "8410");
            esperar(() -> t.getItems().size() == 1, "a conta 8410 do outro banco");
            InicioPdv.fx(() -> {
                t.getSelectionModel().select(0);
                return null;
            });
            clicar("btnLocalizar");
            esperar(() -> no("btnReceber") != null && SessaoController.pedidoCorrente != null, "a conta localizada na tela de pedido");
            // The copied pedido gets a new local id but keeps num_pedido 8410. The chef pedido's
            // num_pedido is rewritten to that new id.
            int novo = valor("select id_pedido from pedido where num_pedido = 8410").intValue();
            assertEquals(novo, (int) SessaoController.pedidoCorrente.getId_pedido());
            assertEquals(novo, valor("select num_pedido from chef.pedido where id_pedido = 8410").intValue());
            valorIgual("20", "select sum(total) from pedido_item where id_pedido = " + novo);
            // The local mesa becomes Aberta, points at the new pedido and takes the name from the
            // chef row.
            assertEquals("Aberta " + novo + " Leo 8410", texto("select concat_ws(' ', situacao, pedido_corrente, nome) from mesa where id_mesa = 8410"));
            SalaoMesasTest.enter("iptProduto", "9801");
            // Adding product 9801 is refused with a warning, because a located account cannot
            // change.
            r.aviso("Esta conta não pode sofrer mudanças.");
        }
    }
}
