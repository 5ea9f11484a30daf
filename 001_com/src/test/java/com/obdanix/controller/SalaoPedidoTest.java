package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static com.obdanix.controller.SalaoPdv.*;
import static org.junit.jupiter.api.Assertions.*;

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
            esperar(() -> r.textos.stream().anyMatch(t -> t != null && t.contains("ESTOQUE INSUFICIENTE")), "a recusa do estoque");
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
            valorIgual("3", "select sum(quantidade) from pedido_item where id_pedido = 9802 and id_produto = 9801 and situacao = 'Registrado'");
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
        salao("Garçon");
        SessaoController.parametroEmpresaLogado.setTerminal_garcon_cancela_item(true);
        SessaoController.parametroEmpresaLogado.setCancelar_item_requer_motivo(true);
        SessaoController.parametroEmpresaLogado.setImprimir_ao_cancelar(false);
        try (Respostas r = new Respostas("não tem permissão", "Sim", "Informe a senha!!", "=9810", "exclusão", "Sim", "Motivo", "=desistiu")) {
            naMesa9802(r);
            esperar(() -> AppControllerController.homeController.itensData.size() == 1, "o item registrado");
            selecionar(0);
            clicar("btnMenos");
            esperar(() -> texto("select situacao from pedido_item where id_pedido = 9802 and quantidade < 0") != null, "o cancelamento");
            Map<String, Object> c = linhas("select * from pedido_item where id_pedido = 9802 and quantidade < 0").get(0);
            assertEquals("Cancelado", c.get("situacao"));
            assertEquals("desistiu", c.get("motivo_cancelamento"));
            assertEquals("Gerente 9810", c.get("responsavel_cancelamento"));
            valorIgual("-10", "select total from pedido_item where id_pedido = 9802 and quantidade < 0");
            valorIgual("1", "select quantidade_cancelada from pedido_item where hash = 'h9802'");
            // senha que não é de gerente: nada muda
            r.responder("Informe a senha!!", "=9800");
            SalaoPdv.mesaAberta(9803, "Eva 9803", "10");
        }
    }

    /** Job 5: recado do item, detalhes (duplo clique), recado direcionado à cozinha, pessoas. */
    @Test
    void recadoInfoEPessoas() throws Exception {
        salao("Garçon");
        SessaoController.parametroEmpresaLogado.setUtiliza_recado_direcionado(true);
        FilaCups cozinha = new FilaCups(FilaCups.COZINHA);
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            lancar("9801", "1");
            selecionar(1);
            clicar("btnRecado");
            digitar("iptRecado", "sem gelo");
            clicar("btnConfirmar");
            assertEquals("sem gelo", itensNaTela().get(1).getMensagem());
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
            String ticket = cozinha.novos(2).get(0);
            assertTrue(ticket.contains("mesa 9802 com pressa") && ticket.contains("Mesa/Conta: 9802") && ticket.contains("Garcom 9800"), ticket);
            clicar("btnAddPessoa");
            esperar(() -> valor("select numero_pessoas from pedido where id_pedido = 9802").intValue() == 3, "3 pessoas");
            clicar("btnDiminuirPessoa");
            esperar(() -> valor("select numero_pessoas from pedido where id_pedido = 9802").intValue() == 2, "2 pessoas");
            clicar("bntRegistrar");
            esperar(() -> "sem gelo".equals(texto("select mensagem from pedido_item where id_pedido = 9802 and hash <> 'h9802'")), "o recado gravado");
        }
    }
}
