/*
 * Drives the bill closing screen through discount, surcharge, service fee, cover charge,
 * cancellation and delivery fee, and checks the order and table rows after each action. Each test
 * starts from Conta.sessao plus its own updates, and ends by closing windows and deleting the
 * rows. Amounts follow from the setup: total 150 = 140 in items + 10 cover, with 40 already
 * received, so the table shows 110 still open.
 */
package com.obdanix.controller;

import static com.obdanix.controller.Conta.*;
import static com.obdanix.controller.FilaCups.sql;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Ajustes da conta com 40,00 já recebidos e couvert de 10,00 para 3 pessoas (total 150,00):
 * desconto, acréscimo, taxa de serviço e couvert, com o limite de desconto e a senha do gerente;
 * e os avisos de valor acima do devido e de senha recusada.
 */
public class ContaAjustesTest {

    @BeforeEach
    void prepara() throws Exception {
        sessao();
        sql("update pedido set valor_recebido = 40, couvert = 10, numero_pessoas = 3, total_pedido = 150 where id_pedido = 9700");
        sql("update mesa set valor_total = 110 where id_mesa = 9700");
        // The 40 received also needs its own pedido_recebimento row, matching valor_recebido in
        // pedido.
        sql("insert into pedido_recebimento (id_pedido, id_empresa, id_forma_quitacao, valor_recebido, status, dt_recebimento) values (9700, 1, 1, 40, 'Recebido', now())");
    }

    @AfterEach
    void limpa() throws Exception {
        fechar();
        limpar();
    }

    @Test
    void ajustes() throws Exception {
        abrir();
        // The manager password prompt is answered with admin, and the prompt for a new fee rate
        // with 5.
        try (Dialogos d = new Dialogos("senha do Gerente", "admin", "nova taxa", "5")) {
            botao("Desconto");
            digitar("iptDescontoDinheiro", "20,00");
            clicar("btnConfirmar");
            // A discount of 20 gives total 150 − 20 = 130 and table 130 − 40 = 90. Because 20 is
            // more than 10% of the 110 open, the manager password is asked.
            esperarValor("select desconto from pedido where id_pedido = 9700", "20");
            assertTrue(d.viu("senha do Gerente"), "senha do gerente pedida acima de 10% do aberto");
            assertEquals("130", valor("select total_pedido from pedido where id_pedido = 9700"));
            assertEquals("90", valor("select valor_total from mesa where id_mesa = 9700"));

            botao("Acréscimo");
            digitar("iptAcrescimoDinheiro", "5,00");
            clicar("btnConfirmar");
            // A surcharge of 5 gives total 130 + 5 = 135 and table 95.
            esperarValor("select acrescimo from pedido where id_pedido = 9700", "5");
            assertEquals("135", valor("select total_pedido from pedido where id_pedido = 9700"));
            assertEquals("95", valor("select valor_total from mesa where id_mesa = 9700"));

            botao("Taxa de serviço");
            // Confirming without a change must close the fee panel and keep 10% and the Picanha
            // fee value of 10.
            botao("Confirmar");
            InicioPdv.esperar(() -> achar("iptTaxaProcentagem") == null, "taxa confirmada sem alteração");
            assertEquals("10", valor("select taxa_servico from pedido where id_pedido = 9700"));
            assertEquals("10", valor("select taxa_servico_valor from pedido_item where id_pedido = 9700 and id_produto = 9701"));
            botao("Taxa de serviço");
            javafx.scene.Node taxa = no("iptTaxaProcentagem");
            // A single primary click on the percentage field opens the prompt for a new rate. The
            // answer 5 makes the Picanha fee 5% of 100 = 5, and one audit row records the previous
            // 10.
            depois(() -> javafx.event.Event.fireEvent(taxa, new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
            d.esperar("nova taxa");
            botao("Confirmar");
            esperarValor("select taxa_servico_valor from pedido_item where id_pedido = 9700 and id_produto = 9701", "5");
            assertEquals("1", valor("select count(*) from auditoria where descricao like 'Alteração/Remoção de taxa de serviço do pedido 9700 %anterior 10%'"));

            botao("Couvert");
            // Adding a person: 10 of cover for 3 people is 3.33 each, so 4 people give 13.32.
            botao("+");
            esperarValor("select numero_pessoas from pedido where id_pedido = 9700", "4");
            assertEquals("13.32", valor("select couvert from pedido where id_pedido = 9700"));
        }
    }

    /** Segundo desconto numa conta que já tem 20,00 de desconto e 40,00 recebidos (total 130,00). */
    @Test
    void segundoDesconto() throws Exception {
        // The bill already carries a 20 discount: 150 − 20 = 130.
        sql("update pedido set desconto = 20, total_pedido = 130 where id_pedido = 9700");
        sql("update mesa set valor_total = 90, situacao = 'Recebendo' where id_mesa = 9700");
        abrir();
        try (Dialogos d = new Dialogos("senha do Gerente", "admin")) {
            botao("Desconto");
            digitar("iptDescontoDinheiro", "80,00");
            clicar("btnConfirmar");
            // The 80 adds to the existing 20, making 100. The total becomes 150 − 100 = 50 and the
            // table 50 − 40 = 10.
            esperarValor("select desconto from pedido where id_pedido = 9700", "100");
            assertEquals("50", valor("select total_pedido from pedido where id_pedido = 9700"));
            esperarValor("select valor_total from mesa where id_mesa = 9700", "10");
        }
    }

    /** Acréscimo confirmado e removido com a conta em recebimento: a mesa fica com o que falta receber. */
    @Test
    void removerAcrescimo() throws Exception {
        // With the table in Recebendo, valor_total shows what is left to receive: 150 + 5 − 40 =
        // 115, and 110 again after the surcharge is removed.
        sql("update mesa set situacao = 'Recebendo' where id_mesa = 9700");
        abrir();
        botao("Acréscimo");
        digitar("iptAcrescimoDinheiro", "5,00");
        clicar("btnConfirmar");
        esperarValor("select acrescimo from pedido where id_pedido = 9700", "5");
        esperarValor("select valor_total from mesa where id_mesa = 9700", "115");
        botao("Acréscimo");
        botao("Remover acréscimo");
        esperarValor("select acrescimo from pedido where id_pedido = 9700", "0");
        assertEquals("150", valor("select total_pedido from pedido where id_pedido = 9700"));
        esperarValor("select valor_total from mesa where id_mesa = 9700", "110");
    }

    /** Valor acima do devido (cartão, outra forma), desconto acima do limite e cancelamento com senha recusada. */
    @Test
    void recusas() throws Exception {
        // Access 1 loses the right to cancel the bill, so cancelling asks for a password. The
        // finally restores it even if sessao fails.
        sql("update acesso set cancelar_conta = 0 where id_acesso = 1");
        try {
            sessao();
            sql("update pedido set valor_recebido = 40, total_pedido = 140 where id_pedido = 9700");
            sql("insert into pedido_recebimento (id_pedido, id_empresa, id_forma_quitacao, valor_recebido, status, dt_recebimento) values (9700, 1, 1, 40, 'Recebido', now())");
            abrir();
            try (Dialogos d = new Dialogos("senha do Gerente", "errada", "senha de Gerente", "errada")) {
                forma("Pix");
                digitar("iptValor", "150,00");
                // 150 is more than the 100 still owed (140 − 40).
                d.esperar("Você não pode receber um valor maior do que a conta!");
                botao("Sair");
                esperarLivre();

                botao("Desconto");
                digitar("iptDescontoDinheiro", "30,00");
                clicar("btnConfirmar");
                d.esperar("senha do Gerente");
                // Cancelling the rejected password prompt must leave the discount at 0.
                botao("Cancelar");
                assertEquals("0", valor("select desconto from pedido where id_pedido = 9700"));

                botao("Cancelar conta");
                // After the wrong password the order stays Aberto.
                d.esperar("Senha inválida!");
                assertEquals("Aberto", texto("select situcao from pedido where id_pedido = 9700"));
            }
        } finally {
            sql("update acesso set cancelar_conta = 1 where id_acesso = 1");
        }
    }

    /** Pedido de delivery: remover a taxa de entrega. */
    @Test
    void taxaEntrega() throws Exception {
        // Delivery order: 150 + 8 fee = 158. Removing the fee, confirmed with Sim, brings the
        // total back to 150.
        sql("update pedido set tipo_pedido = 'D', taxa_entrega = 8, total_pedido = 158 where id_pedido = 9700");
        abrir();
        try (Dialogos d = new Dialogos("remover a taxa de entrega", "Sim")) {
            botao("Remover entrega");
            esperarValor("select taxa_entrega from pedido where id_pedido = 9700", "0");
        }
        assertEquals("150", valor("select total_pedido from pedido where id_pedido = 9700"));
    }
}
