package com.obdanix.controller;

import static com.obdanix.controller.Conta.*;
import static com.obdanix.controller.FilaCups.sql;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Fechamento de conta: a conta mostrada e os recebimentos por forma, como o caixa os faz. */
public class FechamentoContaTest {

    @BeforeEach
    void prepara() throws Exception {
        sessao();
    }

    @AfterEach
    void limpa() throws Exception {
        fechar();
        limpar();
    }

    static String label(String id) throws Exception {
        Text t = no(id);
        return InicioPdv.fx(t::getText);
    }

    /** A conta: itens, taxa de serviço, recebido e o total; um pedido pago e ainda aberto é finalizado. */
    @Test
    void mostraConta() throws Exception {
        sql("insert into pedido_recebimento (id_pedido, id_empresa, id_forma_quitacao, valor_recebido, status, dt_recebimento) values (9700, 1, 1, 40, 'Recebido', now())");
        sql("update pedido set valor_recebido = 40 where id_pedido = 9700");
        abrir();
        assertEquals(2, InicioPdv.fx(() -> fcc.tblItens.getItems().size()));
        assertEquals("R$ 130,00", label("lblTotalProdutos").replace('\u00a0', ' '));
        assertEquals("R$ 10,00", label("lblTaxaServico").replace('\u00a0', ' '));
        assertEquals("R$ 140,00", label("lblTotalContaSomada").replace('\u00a0', ' '));
        assertEquals("R$ 40,00", label("lblTotalJaRecebido").replace('\u00a0', ' '));
        assertEquals("R$ 100,00", label("lblTotalAReceber").replace('\u00a0', ' '));

        // pago e finalizado, mas a mesa ainda aponta para ele: a tela libera a mesa e avisa
        fechar();
        executar("update pedido set situcao = 'Finalizado', valor_recebido = 140, dt_fechamento = now() where id_pedido = 9700");
        executar("update pedido_recebimento set valor_recebido = 140 where id_pedido = 9700");
        try (Dialogos d = new Dialogos()) {
            abrir();
            d.esperar("Esta conta já foi recebida!");
        }
        esperarTexto("select situacao from mesa where id_mesa = 9700", "Livre");
        assertEquals("1", valor("select count(*) from auditoria where descricao like 'Mesa 97/9700 liberada%validarPedidoRecebido'"));
    }

    /** Cancelar conta com 40,00 já recebidos: o débito de cancelamento entra nas saídas e no saldo do caixa, e o fechamento não o conta outra vez. */
    @Test
    void cancelarContaRecebida() throws Exception {
        sql("insert into pedido_recebimento (id_pedido, id_empresa, id_forma_quitacao, valor_recebido, status, dt_recebimento) values (9700, 1, 1, 40, 'Recebido', now())");
        sql("update pedido set valor_recebido = 40 where id_pedido = 9700");
        sql("insert into caixa_item (id_caixa, id_pedido, id_pedido_recebimento, id_forma_quitacao, forma_quitacao, historico, tipo, tipo_movimento, valor, data, hora, estornado)"
                + " select 9700, 9700, id_pedido_recebimento, 1, 'Dinheiro', 'Recebimento', 'Recebimento', 'C', 40, now(), now(), 0 from pedido_recebimento where id_pedido = 9700");
        sql("update caixa set total_entradas = 40, saldo = 40 where id_caixa = 9700");
        abrir();
        try (Dialogos d = new Dialogos("Você confirma o cancelamento?", "Sim", "Informe o motivo!", "desistiu")) {
            botao("Cancelar conta");
            esperarTexto("select situcao from pedido where id_pedido = 9700", "Cancelado");
        }
        assertEquals("D 40.00 40.00 0.00", texto("select concat_ws(' ', ci.tipo_movimento, round(ci.valor, 2), round(c.total_saidas, 2), round(c.saldo, 2)) from caixa_item ci, caixa c"
                + " where ci.id_caixa = c.id_caixa and ci.tipo = 'Cancelamento' and c.id_caixa = 9700"));
        // o fechamento conferido transfere o que não está estornado: recebido e cancelado dá 0
        assertEquals("0", valor("select ifnull(sum(if(tipo_movimento = 'C', valor, -valor)), 0) from caixa_item where estornado != 1 and id_caixa = 9700"));
    }

    /** Emissão fiscal recusada na venda a crédito de um cliente sem adiantamento do tipo P: o crédito recalculado fica com os tipo R. */
    @Test
    void estornoDoCreditoSemPagamentos() throws Exception {
        sql("insert into cliente (id_cliente, id_empresa, nome, tipo_pessoa, dt_cadastro, credito, cartao, bloqueado, inativo) values (9701, 1, 'Cliente 9701', 'F', now(), 100, 0, 0, 0)");
        sql("insert into adiantamento (tipo, origem, valor, id_cliente, id_empresa, id_usuario, baixado, data) values ('R', 'C', 100, 9701, 1, 1, 0, now())");
        com.obdanix.ECF.model.Pedido_recebimento pr = new com.obdanix.ECF.model.Pedido_recebimento();
        pr.setId_cliente(9701);
        java.lang.reflect.Method m = FechamentoContaController.class.getDeclaredMethod("estornarMovimentoCreditoContasReceber", com.obdanix.ECF.model.Pedido.class, com.obdanix.ECF.model.Pedido_recebimento.class);
        m.setAccessible(true);
        m.invoke(new FechamentoContaController(), SessaoController.defaultDao.pedidoService.getByID(9700, new com.obdanix.ECF.model.Pedido()), pr);
        assertEquals("100", valor("select round(credito) from cliente where id_cliente = 9701"));
    }

    /** Dinheiro: parcial pelo F1 (a mesa fica com o resto) e o resto pelo botão, com troco: conta finalizada, mesa livre, estoque baixado. */
    @Test
    void dinheiro() throws Exception {
        abrir();
        try (Dialogos d = new Dialogos("Confirma", "Sim")) {
            tecla(KeyCode.F1);
            digitar("iptEntregue", "40,00");
            clicar("btnConfirmar");
            esperarValor("select valor_recebido from pedido where id_pedido = 9700", "40");
            assertEquals("100", valor("select valor_total from mesa where id_mesa = 9700"));
            assertEquals("40", valor("select sum(valor) from caixa_item where id_caixa = 9700 and tipo_movimento = 'C' and recebimento_encerramento_conta = 0"));
            esperarLivre();
            forma("Dinheiro");
            digitar("iptEntregue", "150,00");
            clicar("btnConfirmar");
            esperarValor("select count(*) from pedido where id_pedido = 9700 and situcao = 'Finalizado'", "1");
            esperarLivre();
        }
        assertEquals("140", valor("select sum(valor_recebido) from pedido_recebimento where id_pedido = 9700 and status = 'Recebido'"));
        esperarValor("select valor from caixa_item where id_caixa = 9700 and recebimento_encerramento_conta = 1", "100");
        assertEquals("50", valor("select valor_troco from pedido where id_pedido = 9700"));
        esperarTexto("select situacao from mesa where id_mesa = 9700", "Livre");
        assertEquals("2", valor("select sum(quantidade) from estoque_produto where id_produto = 9701 and tipo_movimento = 'S'"));
    }

    /** Baixa de estoque no banco dos dados seguros (FechamentoContaEstoque): 2 unidades levam o custo unitário do produto, 20,00. */
    @Test
    void baixaDeEstoqueComCusto() throws Exception {
        SessaoController.caixaCorrente = SessaoController.defaultDao.caixaService.getByID(9700, new com.obdanix.ECF.model.Caixa());
        com.obdanix.ECF.model.Produto p = SessaoController.defaultDao.produtoService.getByID(9701, new com.obdanix.ECF.model.Produto());
        new com.obdanix.view.FechamentoContaEstoque().BaixarEstoque(new com.obdanix.ECF.model.Estoque(), p, new BigDecimal("2"), 9700, null);
        String tabela = com.obdanix.conexao.Conexao.inverse + ".estoque_produto";
        try {
            assertEquals("20", valor("select custo from " + tabela + " where id_produto = 9701 and tipo_movimento = 'S'"));
        } finally {
            sql("delete from " + tabela + " where id_produto = 9701");
        }
    }

    /** Dinheiro: o valor vazio é recusado e as teclas F1–F7 voltam a abrir os recebimentos. */
    @Test
    void dinheiroVazio() throws Exception {
        abrir();
        try (Dialogos d = new Dialogos()) {
            tecla(KeyCode.F1);
            digitar("iptEntregue", "");
            clicar("btnConfirmar");
            d.esperar("Informe um valor acima de zero!");
            esperarLivre();
            tecla(KeyCode.F1);
            no("iptEntregue");
        }
    }

    /** Dinheiro: "50,00" digitado sobre o valor selecionado recebe 50,00 sem exceção na tela. */
    @Test
    void dinheiroDigitado() throws Exception {
        abrir();
        java.util.List<Throwable> erros = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler h = InicioPdv.fx(() -> Thread.currentThread().getUncaughtExceptionHandler());
        try (Dialogos d = new Dialogos("Confirma", "Sim")) {
            tecla(KeyCode.F1);
            javafx.scene.control.TextField t = no("iptEntregue");
            InicioPdv.fx(() -> {
                Thread.currentThread().setUncaughtExceptionHandler((th, e) -> erros.add(e));
                t.selectAll();
                return null;
            });
            for (String c : "50,00".split("")) {
                InicioPdv.fx(() -> {
                    t.replaceSelection(c);
                    return null;
                });
            }
            clicar("btnConfirmar");
            esperarValor("select valor_recebido from pedido where id_pedido = 9700", "50");
            esperarLivre();
        } finally {
            InicioPdv.fx(() -> {
                Thread.currentThread().setUncaughtExceptionHandler(h);
                return null;
            });
        }
        assertEquals(java.util.List.of(), erros);
    }
}
