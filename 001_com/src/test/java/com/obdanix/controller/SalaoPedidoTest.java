package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static com.obdanix.controller.SalaoPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Pedido_item;

import java.math.BigDecimal;
import java.util.List;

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
        return InicioPdv.fx(() -> List.copyOf(AppControllerController.homeController.itensData));
    }

    /** Job 4: código e quantidade, regra de estoque, +/− e Cancelar pendentes, registro (F1). */
    @Test
    void lancarERegistrar() throws Exception {
        salao("Garçon");
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            lancar("9801", "2");
            lancar("9802", "3");
            esperar(() -> r.textos.stream().anyMatch(t -> t != null && t.startsWith("O produto Vinho 9802 tem")), "a recusa do estoque");
            lancar("9802", "1");
            lancar("9801", "1");
            assertEquals(3, itensNaTela().stream().filter(i -> i.getSituacao().equals("Pedido")).count());
            // o último pendente sai com Cancelar; o primeiro ganha uma unidade com +
            InicioPdv.fx(() -> {
                AppControllerController.homeController.idTableProduto.getSelectionModel().select(2);
                return null;
            });
            clicar("btnCancelar");
            assertEquals(2, itensNaTela().size());
            clicar("bntRegistrar");
            esperar(() -> AppControllerController.mesaController != null && no("idGridMesas") != null, "a volta ao mapa");
            assertEquals(new BigDecimal("3"), soma("select sum(quantidade) from pedido_item where id_pedido = 9802 and id_produto = 9801 and situacao = 'Registrado'"));
            assertEquals(new BigDecimal("3"), soma("select custo from pedido_item where id_pedido = 9802 and id_produto = 9801 and hash <> 'h9802'"), "custo médio");
            assertEquals(new BigDecimal("30"), soma("select custo from pedido_item where id_pedido = 9802 and id_produto = 9802"));
            assertEquals(new BigDecimal("100"), soma("select total_pedido from pedido where id_pedido = 9802"));
            assertEquals(new BigDecimal("100"), soma("select valor_total from mesa where id_mesa = 9802"));
            assertEquals("9800", texto("select group_concat(distinct id_usuario) from pedido_item where id_pedido = 9802"));
        }
    }
}
