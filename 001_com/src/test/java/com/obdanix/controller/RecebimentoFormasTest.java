/*
 * Pays the open pedido 9700 through each payment form of the Conta helpers, by grid button or
 * function key. The Dialogos scope answers dialogs and esperarLivre waits between forms. prepara()
 * adds client 9700 with credit and limit, a card administrator with its client 9701, a Visa brand
 * and employee 9700, and makes 9700 the pedido's client. Each test then checks the pedido,
 * pedido_recebimento, caixa_item and related rows in SQL. limpa() closes the screen and removes
 * the data.
 */
package com.obdanix.controller;

import static com.obdanix.controller.Conta.*;
import static com.obdanix.controller.FilaCups.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Colaborador;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Recebimento por forma, pela grade e pelas teclas F2–F7, com o cliente 9700 (limite e crédito)
 * na conta: cartão sem TEF, cheque, cortesia e Pix em parcelas, a notinha com o resto; o vale e o
 * crédito do cliente recebem a conta toda.
 */
public class RecebimentoFormasTest {

    @BeforeEach
    void prepara() throws Exception {
        sessao();
        // Client 9700 has credito 200 and limite_credito 1000. Client 9701 has cartao = 1 and is
        // the client behind administrator 9700.
        sql("insert into cliente (id_cliente, id_empresa, nome, tipo_pessoa, cgcpf, dt_cadastro, credito, limite_credito, cartao, bloqueado, inativo) values "
                + "(9700, 1, 'Cliente 9700', 'F', '529.982.247-25', now(), 200, 1000, 0, 0, 0), (9701, 1, 'Cartões 9700', 'J', '', now(), 0, 0, 1, 0, 0)");
        sql("update pedido set id_cliente = 9700 where id_pedido = 9700");
        sql("insert into administradora (id_administradora, id_cliente, nome, id_empresa, ativo) values (9700, 9701, 'Adm 9700', 1, 1)");
        // The credit type carries taxa 3 and prazo 30. The brand link below carries taxa 2.5 for
        // the same administrator and type.
        sql("insert into administradora_tipo (id_administradora_tipo, tipo, id_administradora, taxa, prazo, id_empresa, ativo) values (9701, 'C', 9700, 3, 30, 1, 1)");
        sql("insert into bandeira (id_bandeira, nome, id_empresa) values (9700, 'Visa 9700', 1)");
        sql("insert into administradora_bandeira (id_administradora_bandeira, taxa, prazo, id_bandeira, id_administradora, id_administradora_tipo, ativo) values (9701, 2.5, 30, 9700, 9700, 9701, 1)");
        sql("insert into colaborador (id_colaborador, nome, cpf, bloqueado, entregador, id_empresa, inativo) values (9700, 'Colaborador 9700', '', 0, 0, 1, 0)");
    }

    @AfterEach
    void limpa() throws Exception {
        fechar();
        limpar();
    }

    @Test
    void parcelasENotinha() throws Exception {
        abrir();
        try (Dialogos d = new Dialogos()) {
            forma("Cartão Crédito");
            botao("Crédito");
            digitar("iptValor", "30,00");
            botao("Visa 9700");
            esperarValor("select valor_recebido from pedido where id_pedido = 9700", "30");
            // 30,00 × 2.5 % = 0.75, so the brand's 2.5 applies, not the type's 3. The same 2.5 is
            // stored as taxa_desagio on the receipt.
            assertEquals("0.75", valor("select valor_taxa from movimento_cartao where id_pedido = 9700"));
            assertEquals("2.5", valor("select taxa_desagio from pedido_recebimento where id_pedido = 9700 and id_forma_quitacao = 9701"));
            assertEquals("9700", valor("select id_bandeira from movimento_cartao where id_pedido = 9700"));
            assertEquals("1", valor("select count(*) from resultado r join pedido_recebimento p using (id_pedido_recebimento) where p.id_pedido = 9700"));
            esperarLivre();

            tecla(KeyCode.F3);
            digitar("iptValor", "20,00");
            digitar("iptBanco", "BANCO 9700");
            digitar("iptNumero", "123");
            clicar("btnConfirmar");
            // Running total: 30 by card plus 20 by cheque.
            esperarValor("select valor_recebido from pedido where id_pedido = 9700", "50");
            assertEquals("20", valor("select valor_recebido from pedido_recebimento where id_pedido = 9700 and cheque_json like '%BANCO 9700%'"));
            esperarLivre();

            // F7 is the courtesy form. Its receipt of forma CO must carry a despesa JSON with
            // valor 3.50.
            tecla(KeyCode.F7);
            digitar("iptValor", "10,00");
            digitar("iptMotivo", "aniversário");
            clicar("btnConfirmar");
            esperarValor("select valor_recebido from pedido where id_pedido = 9700", "60");
            assertEquals("1", valor("select count(*) from pedido_recebimento p join forma_quitacao f using (id_forma_quitacao) where p.id_pedido = 9700 and f.forma = 'CO' "
                    + "and p.despesa like '%\"valor\":3.50%'"));
            esperarLivre();

            forma("Pix");
            digitar("iptValor", "10,00");
            clicar("btnConfirmar");
            esperarValor("select valor_recebido from pedido where id_pedido = 9700", "70");
            esperarLivre();

            // F4 with the default client settles the rest: 140 − (30 + 20 + 10 + 10) = 70 goes to
            // a forma N receipt with a receivable of 70, and the pedido is finalized.
            tecla(KeyCode.F4);
            no("iptCliente");
            clicar("btnConfirmar");
            esperarValor("select count(*) from pedido where id_pedido = 9700 and situcao = 'Finalizado'", "1");
            esperarLivre();
        }
        assertEquals("70", valor("select p.valor_recebido from pedido_recebimento p join forma_quitacao f using (id_forma_quitacao) where p.id_pedido = 9700 and f.forma = 'N' "
                + "and p.contas_receber_json like '%\"valor\":70%'"));
        // Credit movements in caixa 9700 add up to the whole bill of 140.
        esperarValor("select sum(valor) from caixa_item where id_caixa = 9700 and tipo_movimento = 'C'", "140");
        esperarTexto("select situacao from mesa where id_mesa = 9700", "Livre");
    }

    /** Vale (F5) e crédito do cliente (F6) recebem o saldo inteiro. */
    @Test
    void valeECredito() throws Exception {
        abrir();
        try (Dialogos d = new Dialogos()) {
            // F6 pays the full 140 from the client's credit. It leaves 200 − 140 = 60 and records
            // an adiantamento of type P for 140.
            tecla(KeyCode.F6);
            linha("tblClientes", c -> ((Cliente) c).getId_cliente() == 9700);
            clicar("btnConfirmar");
            esperarValor("select count(*) from pedido where id_pedido = 9700 and situcao = 'Finalizado'", "1");
            esperarLivre();
        }
        esperarValor("select count(*) from caixa_item where id_caixa = 9700", "1");
        assertEquals("60", valor("select credito from cliente where id_cliente = 9700"));
        assertEquals("1", valor("select id_usuario from adiantamento where id_pedido = 9700 and tipo = 'P' and valor = 140"));

        // Deletes the receipts and reopens the pedido and its mesa, so the same bill of 140 can be
        // paid again by employee voucher.
        fechar();
        executar("delete from pedido_recebimento where id_pedido = 9700");
        executar("update pedido set situcao = 'Aberto', valor_recebido = 0 where id_pedido = 9700");
        executar("update mesa set situacao = 'Ocupada', pedido_corrente = 9700 where id_mesa = 9700");
        abrir();
        try (Dialogos d = new Dialogos()) {
            tecla(KeyCode.F5);
            linha("tblColaboradores", c -> ((Colaborador) c).getId_colaborador() == 9700);
            clicar("btnConfirmar");
            esperarValor("select count(*) from pedido where id_pedido = 9700 and situcao = 'Finalizado'", "1");
            esperarLivre();
        }
        // The voucher's caixa_item of 140 is tied to a receipt whose adiantamento_json names
        // employee 9700.
        esperarValor("select c.valor from caixa_item c join pedido_recebimento p using (id_pedido_recebimento) where p.id_pedido = 9700 and p.adiantamento_json like '%\"id_colaborador\":9700%'", "140");
    }

    /** Cheque (F3) na conta do consumidor final: o cliente escolhido fica na conta e no titular, e a tela mostra o resto. */
    @Test
    void chequeDepoisDoCliente() throws Exception {
        // Client 1 is the final consumer, so the cheque dialog has to ask for a client.
        sql("update pedido set id_cliente = 1 where id_pedido = 9700");
        abrir();
        try (Dialogos d = new Dialogos()) {
            tecla(KeyCode.F3);
            CaixaPdv.escolherCliente("Cliente 9700");
            javafx.scene.control.TextField titular = no("iptTitular");
            // The chosen client fills the cheque holder field in upper case.
            assertEquals("CLIENTE 9700", InicioPdv.fx(titular::getText));
            digitar("iptValor", "20,00");
            digitar("iptBanco", "BANCO 9700");
            digitar("iptNumero", "123");
            clicar("btnConfirmar");
            esperarValor("select valor_recebido from pedido where id_pedido = 9700", "20");
            esperarLivre();
        }
        // 140 − 20 by cheque = 120 still to receive.
        InicioPdv.esperar(() -> ((javafx.scene.text.Text) achar("lblTotalAReceber")).getText().endsWith("120,00"), "A receber R$ 120,00");
        assertEquals("9700", valor("select id_cliente from pedido where id_pedido = 9700"));
    }
}
