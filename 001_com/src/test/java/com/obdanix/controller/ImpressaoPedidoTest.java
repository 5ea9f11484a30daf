/*
 * Checks the production tickets and the counter tickets that order printing sends to the Cozinha,
 * Bar and default queues. prepara seeds three products (two for the kitchen, one for the bar) and
 * their items on order 9600, with separate print types for the default printer and the kitchen.
 * Tests call HomeController and FechamentoContaController directly, sometimes through reflection
 * for private members, after setting static session state (pedidoCorrente, mesaCorrente,
 * tipoSistema and company flags). In text mode (type "1") every ticket is followed by a separate
 * cut job, which the tests both count and check.
 */
package com.obdanix.controller;

import static com.obdanix.controller.FilaCups.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Pedidos para a produção, por destino (Cozinha, Bar) em cada modo de impressão da empresa, nas
 * impressoras gráficas (IMPRESSAO_PEDIDO, IMPRESSAO_PEDIDO_BALCAO) e de texto (tipo "1": texto e
 * corte): a mesa pelo HomeController.listaDestinoImpressao (o que o registro da mesa chama), o balcão
 * pelo FechamentoContaController ao receber (itens na produção e a senha na impressora padrão).
 */
public class ImpressaoPedidoTest {

    /**
     * ESC followed by 'm'; every text ticket here is followed by a job made of two line feeds and
     * this sequence.
     */
    static final String CORTE = (char) 27 + "m";

    /**
     * tipoPadrao sets the default printer's print type and tipoCozinha the kitchen's; the seeded
     * rows use ids 9600 to 9603 and limpa removes them.
     */
    static void prepara(String tipoPadrao, String tipoCozinha) throws Exception {
        sessao(tipoPadrao, tipoCozinha);
        sql("insert into produto (id_produto, descricao, impressao_destino, impressora_secundaria, id_subgrupo, id_familia, evento, vende) values "
                + "(9601, 'Picanha 9601', 'Cozinha', 'NAO IMPRIMIR', 91, 81, 'Normal', 1), "
                + "(9602, 'Salada 9602', 'Cozinha', 'NAO IMPRIMIR', 92, 81, 'Normal', 1), "
                + "(9603, 'Chopp 9603', 'Bar', 'NAO IMPRIMIR', 93, 82, 'Normal', 1)");
        // All three items share the same hash and start as 'Registrado'; only the Picanha carries
        // a note, 'mal passada'.
        sql("insert into pedido_item (id_pedido, id_produto, produto, quantidade, preco, total, situacao, mensagem, hash) values "
                + "(9600, 9601, 'Picanha 9601', 2, 50, 100, 'Registrado', 'mal passada', 'h9600'), "
                + "(9600, 9602, 'Salada 9602', 1, 20, 20, 'Registrado', '', 'h9600'), "
                + "(9600, 9603, 'Chopp 9603', 3, 10, 30, 'Registrado', '', 'h9600')");
    }

    @AfterEach
    void limpa() {
        sql("delete from pedido_item where id_pedido = 9600");
        sql("delete from produto where id_produto in (9601, 9602, 9603)");
    }

    /** Tickets da cozinha (itens por ticket) e do bar que cada modo dá. */
    @ParameterizedTest
    @CsvSource({"TJ,0,1", "AG,0,2", "FA,0,1", "IS,0,2", "TJ,1,1", "AG,1,2", "FA,1,1", "IS,1,2"})
    void mesaPorDestino(String modo, String tipoCozinha, int ticketsCozinha) throws Exception {
        prepara("0", tipoCozinha);
        SessaoController.parametroEmpresaLogado.setModo_impressao_pedido(modo);
        Pedido pedido = new Pedido();
        pedido.setId_pedido(9600);
        SessaoController.pedidoCorrente = pedido;
        Mesa mesa = new Mesa();
        mesa.setNumero_mesa("96");
        mesa.setPedido_corrente(9600);
        SessaoController.mesaCorrente = mesa;
        FilaCups cozinha = new FilaCups(COZINHA), bar = new FilaCups(BAR);

        // Items are read from the database and marked 'Pedido' only in memory; the stored rows
        // stay 'Registrado'.
        List<Pedido_item> itens = SessaoController.defaultDao.pedidoItemService.customSelect(
                "select * from pedido_item where id_pedido = 9600", new Pedido_item());
        itens.forEach(i -> i.setSituacao("Pedido"));
        HomeController home = new HomeController();
        // idTableProduto is private, so the items table is set through reflection before
        // listaDestinoImpressao runs.
        Field tabela = HomeController.class.getDeclaredField("idTableProduto");
        tabela.setAccessible(true);
        tabela.set(home, new TableView<>(FXCollections.observableArrayList(itens)));
        home.listaDestinoImpressao(itens, "Registro");

        boolean texto = tipoCozinha.equals("1");
        // For example, AG in text mode expects 2 × 2 = 4 jobs: each ticket followed by its cut.
        List<String> c = cozinha.novos(texto ? 2 * ticketsCozinha : ticketsCozinha);
        String todos = String.join("\n", c);
        for (String esperado : new String[]{"Picanha 9601", "mal passada", "Salada 9602"}) {
            assertTrue(todos.contains(esperado), modo + ": " + todos);
        }
        assertTrue(todos.contains(texto ? "Conta: 96" : "Mesa/Conta: 96"), todos);
        // The bar item must not leak into the kitchen tickets.
        assertFalse(todos.contains("Chopp"), todos);
        if (texto) {
            // Odd positions hold the cut that follows each ticket.
            for (int i = 1; i < c.size(); i += 2) {
                assertEquals("\n\n" + CORTE, c.get(i));
            }
        } else if (ticketsCozinha == 2) {
            // With two tickets, the first must not hold both kitchen items, so the items were
            // split.
            assertFalse(c.get(0).contains("Picanha") && c.get(0).contains("Salada"), c.get(0));
        }
        String b = bar.novos(1).get(0);
        assertTrue(b.contains("Chopp 9603") && b.contains("Mesa/Conta: 96"), b);
        assertTrue(b.contains("Pedido: 9600"), b);
    }

    /**
     * Fichas do balcão recebido (FechamentoContaController.imprimirFichas, módulo de fichas em
     * Homologação): uma FICHA_TICKET por unidade na impressora padrão, com o código do item e o
     * vencimento gravado no item.
     */
    @Test
    void fichas() throws Exception {
        prepara("0", "0");
        // Only the Picanha stays, with quantity 2, so two tickets are expected, one per unit.
        sql("delete from pedido_item where id_pedido = 9600 and id_produto <> 9601");
        SessaoController.parametroEmpresaLogado.setModulo_ficha(true);
        SessaoController.parametroEmpresaLogado.setFicha_mostra_numero(true);
        SessaoController.parametroEmpresaLogado.setQnt_dia_vencimento_ficha(3);
        String tipoSistema = SessaoController.tipoSistema;
        // The ticket module is tested under "Homologação"; the original value goes back in finally
        // even if printing throws.
        SessaoController.tipoSistema = "Homologação";
        Pedido pedido = new Pedido();
        pedido.setId_pedido(9600);
        pedido.setTipo_pedido("B");
        FilaCups caixa = new FilaCups(CAIXA);
        try {
            new FechamentoContaController().imprimirFichas(pedido, "Dinheiro");
            esperaFx();
        } finally {
            SessaoController.tipoSistema = tipoSistema;
        }
        // The item is read back because imprimirFichas stores a due date on it.
        Pedido_item item = SessaoController.defaultDao.pedidoItemService.customSelect("select * from pedido_item where id_pedido = 9600", new Pedido_item()).get(0);
        String vencimento = new java.text.SimpleDateFormat("dd/MM/yyyy").format(item.getDt_vencimento());
        // The stored due date must be today plus qnt_dia_vencimento_ficha, that is, 3 days.
        assertEquals(vencimento, new java.text.SimpleDateFormat("dd/MM/yyyy").format(com.obdanix.paf.util.OUtils.addDia(new Date(), 3)));
        for (String ficha : caixa.novos(2)) {
            // Each ticket carries the item id after twelve zeros, the payment method and the trade
            // name.
            for (String esperado : new String[]{"Picanha 9601", "Dinheiro", "000000000000" + item.getId_pedido_item(), vencimento,
                SessaoController.empresaLogada.getNome_fantasia()}) {
                assertTrue(ficha.contains(esperado), esperado + " em\n" + ficha);
            }
        }
    }

    /**
     * Balcão recebido: itens na produção (IMPRESSAO_PEDIDO_BALCAO) e a senha no caixa
     * (SENHA_PEDIDO_BALCAO, ou SENHA_PEDIDO_DETALHADO com os itens e o total).
     */
    @ParameterizedTest
    @CsvSource({"0,false", "1,false", "0,true"})
    void balcaoComSenha(String tipo, boolean detalhada) throws Exception {
        prepara(tipo, tipo);
        SessaoController.parametroEmpresaLogado.setModo_impressao_pedido("TJ");
        SessaoController.parametroEmpresaLogado.setImprimi_apos_receber_balcao(true);
        SessaoController.parametroEmpresaLogado.setGerar_senha_balcao(true);
        SessaoController.parametroEmpresaLogado.setImprimir_itens_comprovante_senha(detalhada);
        Pedido pedido = new Pedido();
        pedido.setId_pedido(9600);
        pedido.setTipo_pedido("B");
        pedido.setSenha("A47");
        pedido.setTotal_pedido(new java.math.BigDecimal("150.00"));
        FechamentoContaController fcc = new FechamentoContaController();
        // validaSeImprimeSenha reads the order from this field and also receives it as an
        // argument.
        fcc.pedido = pedido;
        FilaCups caixa = new FilaCups(CAIXA), cozinha = new FilaCups(COZINHA), bar = new FilaCups(BAR);

        // The method is private, so it is called through reflection; it prints the kitchen and bar
        // items and the number ticket at the cashier.
        Method m = FechamentoContaController.class.getDeclaredMethod("validaSeImprimeSenha", Pedido.class);
        m.setAccessible(true);
        m.invoke(fcc, pedido);
        esperaFx();
        esperaFx();

        boolean texto = tipo.equals("1");
        // In text mode the kitchen prints its ticket and its cut; joining them lets one search
        // cover both.
        String coz = String.join("", cozinha.novos(texto ? 2 : 1));
        assertTrue(coz.contains("Picanha 9601") && coz.contains("Salada 9602") && coz.contains("A47"), coz);
        assertTrue(coz.contains(texto ? "SUA SENHA" : "Senha: A47"), coz);
        String senha = caixa.novos(texto ? 2 : 1).get(0);
        // The expected heading changes with mode and detail: "Aguarde seu Pedido" in text,
        // "Aguarde seu pedido" in detailed graphic, "SUA SENHA" in plain graphic.
        assertTrue(senha.contains("A47") && senha.contains(texto ? "Aguarde seu Pedido" : detalhada ? "Aguarde seu pedido" : "SUA SENHA"), senha);
        if (detalhada) {
            // The detailed ticket lists all three items, the bar one included, and the order total
            // of 150,00.
            for (String esperado : new String[]{"Sua senha é A47", "Picanha 9601", "Salada 9602", "Chopp 9603", "150,00"}) {
                assertTrue(senha.contains(esperado), esperado + " em\n" + senha);
            }
        }
        assertTrue(bar.novos(1).get(0).contains("Chopp 9603"));
    }

    /**
     * Item cancelado na mesa (HomeController.imprimirAoCancelar, como o cancelamento o chama com a
     * quantidade negativa) no destino do produto: IMPRESSAO_PEDIDO_CANCELADO ou o texto com o corte.
     */
    @ParameterizedTest
    @CsvSource({"0", "1"})
    void itemCancelado(String tipoCozinha) throws Exception {
        prepara("0", tipoCozinha);
        Mesa mesa = new Mesa();
        mesa.setNumero_mesa("96");
        SessaoController.mesaCorrente = mesa;
        Pedido_item item = SessaoController.defaultDao.pedidoItemService.customSelect(
                "select * from pedido_item where id_pedido = 9600 and id_produto = 9601", new Pedido_item()).get(0);
        FilaCups cozinha = new FilaCups(COZINHA);

        // The cancellation goes to the product's own destination, so the Picanha ticket lands on
        // the kitchen queue with quantity -1.
        new HomeController().imprimirAoCancelar(item, java.math.BigDecimal.ONE.negate());

        boolean texto = tipoCozinha.equals("1");
        List<String> c = cozinha.novos(texto ? 2 : 1);
        String ticket = c.get(0);
        for (String esperado : new String[]{"CANCELAMENTO DE PEDIDO", "-1", "Picanha 9601", texto ? "Conta: 96" : "Mesa/Conta: 96",
            texto ? "" : SessaoController.garconCorrente.getNome()}) {
            assertTrue(ticket.contains(esperado), esperado + " em\n" + ticket);
        }
        if (texto) {
            // In text mode the second job is the cut.
            assertEquals("\n\n" + CORTE, c.get(1));
        }
    }
}
