/*
 * Checks that moving every item from one table to another on a waiter terminal with a fiscal
 * printer prints a management report. The test configures the terminal and the printer file, then
 * seeds access, profile, user, product and two open tables. It registers the report on the printer
 * and writes the fiscal config that maps TransferenciaMesas to the report's position. It then
 * boots the main window, drives the table map and reads the printer's last document. fim closes
 * any open fiscal day and the windows, then deletes the seeded rows.
 */
package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.daruma.jna.ECF;

import com.obdanix.ECF.Impressoras.ECF_Daruma;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.ECFUtils;
import com.obdanix.paf.util.FiscalUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

import standin.ecf.ImpressoraFiscalMemoria;

/**
 * Transferência de itens entre mesas num terminal com ECF (Daruma, stand-in): o relatório
 * gerencial TransferenciaMesas sai na impressora fiscal. Ids 8600-8699: garçom 8600 (senha
 * "8600"), mesas 8602 (origem, um suco) e 8603 (destino).
 */
public class TransferenciaEcfTest {

    static {
        // a ECF stand-in é uma por JVM: a série é a que EcfPdvTest cadastra, qualquer que seja a classe que a crie
        System.setProperty("ecf.stub.daruma.serie", EcfPdvTest.SERIE);
    }

    /**
     * Orders and tables share these ids, so the same list also deletes the tables.
     */
    static final String PEDIDOS = "(8602, 8603)";

    @AfterEach
    void fim() throws Exception {
        // Clears the session's printer so the next test does not reuse this one.
        SessaoController.ecf = null;
        // o dia da ECF fica para trás e a Redução Z o encerra, para a próxima classe achá-la sem movimento
        if (ECF.IMPRESSORA.dataMovimento != null) {
            ECF.IMPRESSORA.dataMovimento = LocalDate.now().minusDays(1);
            ECF.iReducaoZ("", "");
        }
        InicioPdv.fx(() -> {
            // The list is copied first because hiding a window removes it from
            // Window.getWindows(). Only non-Stage windows such as popups are hidden here; stages
            // are left to fecharJanelas.
            new java.util.ArrayList<>(javafx.stage.Window.getWindows()).stream().filter(w -> !(w instanceof Stage)).forEach(javafx.stage.Window::hide);
            return null;
        });
        fecharJanelas();
        limpar();
    }

    static void limpar() {
        // Transfer items are deleted through their parent transfers, so they must go first. Access
        // goes last, after the profile and user that refer to it.
        for (String s : new String[]{"transferencia_item where id_transferencia in (select id_transferencia from transferencia where id_pedido_origem in " + PEDIDOS + ")",
            "transferencia where id_pedido_origem in " + PEDIDOS, "pedido_recebimento where id_pedido in " + PEDIDOS, "pedido_item where id_pedido in " + PEDIDOS,
            "pedido where id_pedido in " + PEDIDOS, "mesa where id_mesa in " + PEDIDOS, "auditoria where id_usuario = 8600",
            "produto where id_produto = 8601", "subgrupo where id_subgrupo = 8600", "grupo where id_grupo = 8600", "unidade where id_unidade = 8600", "usuario where id_usuario = 8600", "perfil where id_perfil = 8600", "acesso where id_acesso = 8605"}) {
            sql("delete from " + s);
        }
    }

    /**
     * The table, its order and its one item share the id. The order total of 10 equals one juice
     * at 10.
     */
    static void mesaAberta(int id, String nome) {
        sql("insert into pedido (id_pedido, id_empresa, id_mesa, id_cliente, tipo_pedido, situcao, nome, numero_pessoas, dt_abertura, total_pedido, valor_recebido, taxa_servico, couvert, desconto, desconto_promocional, acrescimo, taxa_entrega) values ("
                + id + ", 1, " + id + ", 1, 'M', 'Aberto', '" + nome + "', 2, now(), 10, 0, 0, 0, 0, 0, 0, 0)");
        sql("insert into mesa (id_mesa, id_empresa, numero_mesa, nome, inativo, situacao, pedido_corrente, valor_total, reserva) values (" + id + ", 1, '" + id + "', '" + nome + "', 0, 'Aberta', " + id + ", 10, 0)");
        // The item hash is 'h' plus the id, so the two tables' items differ.
        sql("insert into pedido_item (id_pedido, id_produto, id_usuario, produto, quantidade, quantidade_cancelada, preco, total, custo, situacao, mensagem, evento, hash, incide_taxa_servico, taxa_servico_valor, item_promocional, desconto_unitario, acrescimo_unitario, balanca, transferido, dt_pedido) values ("
                + id + ", 8601, 8600, 'Suco 8601', 1, 0, 10, 10, 2, 'Registrado', '', 'Normal', 'h" + id + "', 1, 0, 0, 0, 0, 0, 0, now())");
    }

    @Test
    void relatorioGerencialDaTransferencia() throws Exception {
        InicioPdv.configurar("Garçon", false, "Mesa/Comanda", "mesa_comanda", "m", "Autorizacoes", "requerSenhaGarcon", "1");
        // Routes the default printer to the cash queue with print type 1, stored before the
        // parameters are reloaded.
        org.ini4j.Ini imp = CarregarParametrosTest.novo(ControllerUtils.dirImpressoras);
        imp.put("Termicas", "Impressora Padrão", FilaCups.CAIXA);
        imp.put("TipoImpressao", "tipoImpressaoImpressora Padrão", "1");
        imp.store();
        assertTrue(SessaoController.carregarParametros());
        limpar();
        sql("insert into acesso (id_acesso, acessar_outras_funcoes, cancelar_item_pedido, transfere_item, alterar_forma_recebida, cancelar_conta) values (8605, 0, 0, 1, 0, 0)");
        sql("insert into perfil (id_perfil, id_acesso, descricao) values (8600, 8605, 'Garçom')");
        // The password is stored encrypted, so typing 8600 at the prompt matches it.
        sql("insert into usuario (id_usuario, usuario, nome, senha, id_perfil, id_empresa, inativo) values (8600, 'g8600', 'Garcom 8600', :p0, 8600, 1, 0)", CriptoUtils.criptografaSenha("8600"));
        sql("insert into subgrupo (id_subgrupo, descricao) values (8600, 'Bebidas 8600')");
        sql("insert into grupo (id_grupo, descricao, id_empresa) values (8600, 'Grupo 8600', 1)");
        sql("insert into unidade (id_unidade, nome) values (8600, 'GF')");
        sql("insert into produto (id_produto, descricao, referencia, preco, custo, custo_medio, evento, vende, inativo, id_empresa, id_subgrupo, id_grupo, impressao_destino, impressora_secundaria, regra_estoque, estoque, balanca, incide_taxa_servico, promocional, "
                + "id_unidade_saida, permite_venda_fracionada, preco_balcao, preco_delivery, modo_captura_balanca) values "
                + "(8601, 'Suco 8601', '8601', 10, 2, 3, 'Normal', 1, 0, 1, 8600, 8600, 'NAO IMPRIMIR', 'NAO IMPRIMIR', 'Sem Restrição', 100, 0, 1, 0, 8600, 0, 0, 0, 'P')");
        mesaAberta(8602, "Ana 8602");
        mesaAberta(8603, "Rui 8603");
        // Reloaded after seeding; the transfer permissions are then forced on in the loaded
        // company parameters.
        assertTrue(SessaoController.carregarParametros());
        SessaoController.parametroEmpresaLogado.setPermite_transferir_todos(true);
        SessaoController.parametroEmpresaLogado.setTerminal_garcon_transfere_item(true);
        // With no user, waiter or register in the session, the main window starts at the table map
        // and asks for the waiter.
        SessaoController.usuarioCorrente = null;
        SessaoController.garconCorrente = null;
        SessaoController.caixaCorrente = null;
        SessaoController.ambientesButtons = null;
        SessaoController.buttonsGarcons = null;
        SessaoController.ipMaquina = "127.0.0.1";

        // a ECF como o CONFIG a deixa: relatório "Transferencia" programado para TransferenciaMesas
        ImpressoraFiscalMemoria daruma = ECF.IMPRESSORA;
        // An open fiscal day is closed first, so the report is issued on a printer without pending
        // movement.
        if (daruma.dataMovimento != null) {
            daruma.dataMovimento = LocalDate.now().minusDays(1);
            ECF.iReducaoZ("", "");
        }
        SessaoController.ecf = new ECFUtils(new ECF_Daruma());
        SessaoController.ecf.cadastraRelGerencial("Transferencia");
        // Report positions are 1-based: an index of 0 in the printer's list gives
        // TransferenciaMesas = 1.
        int posicao = ImpressoraFiscalMemoria.indice(daruma.relatorios, "Transferencia") + 1;
        // The fiscal config file is rewritten, then carregaDadosECFConectada reads it so the
        // mapping is in effect.
        Files.writeString(new File(ControllerUtils.dirECF).toPath(), "[ECF]\nmarca = DARUMA\n[RelGerenciais]\nTransferenciaMesas = " + posicao + "\n");
        FiscalUtil.carregaDadosECFConectada();
        FxToolkit.registerPrimaryStage();

        // The transfer confirmation is answered with Sim automatically.
        try (Respostas r = new Respostas("Deseja efetuar a transferência", "Sim")) {
            AppControllerController.mesaController = null;
            AppControllerController.homeController = null;
            InicioPdv.fx(() -> {
                AppControllerController.splashController = new SplashController();
                AppControllerController.splashController.startMain(new Stage());
                return null;
            });
            esperar(() -> AppControllerController.mesaController != null, "o mapa");
            SalaoMesasTest.enter("iptNumero", "8602");
            r.responder("Informe sua senha", "=8600");
            SalaoMesasTest.enter("iptGarconCodigo", "8600");
            esperar(() -> AppControllerController.homeController != null && no("btnTransferirItens") != null, "a tela de pedido");
            clicar("btnTransferirItens");
            esperar(() -> no("btnTodos") != null, "a tela de transferência");
            clicar("btnTodos");
            esperar(() -> AppControllerController.mesaController != null && no("idGridMesas") != null, "a escolha do destino");
            SalaoMesasTest.enter("iptNumero", "8603");
            // Polls until the transfer row exists, which happens only after the destination table
            // is entered.
            esperar(() -> "1".equals(texto("select count(*) from transferencia where id_pedido_origem = 8602")), "a transferência");
        }
        // The transfer must be the printer's last document, a management report (RG).
        ImpressoraFiscalMemoria.Documento rg = daruma.ultimoDocumento;
        assertEquals("RG", rg.tipo);
        String texto = String.join("|", rg.linhas);
        // Lines are joined with | so the header, origin and destination, and item line (quantity
        // with three decimals) are checked in order.
        assertTrue(texto.contains("RELATORIO GERENCIAL: Transferencia|TRANSFERENCIA DE MESA|Origem: 8602  Destino: 8603|1,000 x Suco 8601  R$ 10,00|"), texto);
    }
}
