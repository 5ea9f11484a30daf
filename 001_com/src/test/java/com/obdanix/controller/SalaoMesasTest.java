/*
 * UI tests for the table map on a terminal of type Garçon. Each test builds the fixture with salao
 * and opens the main window. It then drives the window by setting field text and firing key and
 * mouse events, and checks both the grid and the database rows. Dialog replies come from a
 * Respostas opened in try-with-resources around each scenario. limpa hides leftover popups, closes
 * the windows and deletes the 98xx rows, so every test starts from the same fixture.
 */
package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static com.obdanix.controller.SalaoPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Mapa de mesas, abertura de mesa e escolha do garçom num terminal Garçon (issue 8, jobs 1-3). */
public class SalaoMesasTest {

    /**
     * Popups and other windows that are not Stages are hidden first. The window list is copied
     * before the loop because hiding a window removes it from Window.getWindows(), and iterating
     * the live list would change it underneath the stream. After that the stages are closed and
     * the fixture rows are deleted.
     */
    @AfterEach
    void limpa() throws Exception {
        InicioPdv.fx(() -> {
            new java.util.ArrayList<>(javafx.stage.Window.getWindows()).stream().filter(w -> !(w instanceof javafx.stage.Stage)).forEach(javafx.stage.Window::hide);
            return null;
        });
        fecharJanelas();
        SalaoPdv.limpar();
    }

    static void enter(String id, String texto) throws Exception {
        TextField t = janela(id);
        InicioPdv.fx(() -> {
            t.setText(texto);
            return null;
        });
        // The ENTER press is posted with Platform.runLater after the text has been set, so the
        // field's key handler sees the new text.
        Platform.runLater(() -> t.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
        InicioPdv.fx(() -> null);
    }

    /** O clique no menu (hambúrguer) do mapa abre a gaveta com CAIXA, BALCÃO, DELIVERY e PESAGEM. */
    static void gaveta() throws Exception {
        Node h = janela("hamburguer");
        // The click is synthetic: primary button, click count 1, primaryButtonDown set and
        // synthesized true. The wait that follows checks for the drawer's gridRight node.
        Platform.runLater(() -> h.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
        esperar(() -> no("gridRight") != null, "a gaveta aberta");
    }

    /** Job 1: cores, mesa sem atendimento, filtros por situação e ambiente, busca e troca de nome. */
    @Test
    void mapaDeMesas() throws Exception {
        // Traces the fixture through the filters. The free 9801 is the only mesa in the Varanda
        // ambiente. The 9802 is open, and its only item is two hours old against a 30-minute
        // limit. So the free filter shows only 9801, the open and no-service filters show only
        // 9802, the Recebendo filter shows nothing, and the ambiente button shows only 9801.
        salao("Garçon");
        try (Respostas r = new Respostas("novo nome", "=Bia 9802")) {
            janelaPrincipal();
            esperar(() -> AppControllerController.mesaController != null && mapa().containsAll(List.of("9801", "9802")), "o mapa");
            GridPane g = janela("idGridMesas");
            // Counts the grid buttons that carry the Mesa-Atencao class. Only the 9802 passes the
            // 30-minute no-service limit that salao sets, so the expected count is 1. The count is
            // turned into text with + "".
            String estilo = InicioPdv.fx(() -> g.getChildren().stream().filter(n -> n.getStyleClass().contains("Mesa-Atencao")).count() + "");
            assertEquals("1", estilo, "só a 9802 sem atendimento há 30 min");
            clicar("btnMesasLivres");
            assertTrue(mapaFx().contains("9801") && !mapaFx().contains("9802"));
            clicar("btnAberta");
            assertEquals(List.of("9802"), mapaFx());
            clicar("btnMesasSemAtendimento");
            assertEquals(List.of("9802"), mapaFx());
            clicar("btnRecebento");
            assertEquals(List.of(), mapaFx());
            clicarTexto("Varanda 9800");
            assertEquals(List.of("9801"), mapaFx());
            // "Ana 98" is part of the 9802's name, "Ana 9802", so the name search leaves only that
            // mesa.
            enter("iptClienteNome", "Ana 98");
            assertEquals(List.of("9802"), mapaFx());
            // This step relies on the 9802 being the first child of the grid after the name
            // search.
            Button b9802 = InicioPdv.fx(() -> (Button) g.getChildren().get(0));
            // This is a secondary-button click with secondaryButtonDown set. The queued reply
            // "=Bia 9802" answers the rename prompt, and the wait polls the mesa row until the new
            // name has been written.
            Platform.runLater(() -> b9802.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, false, null)));
            esperar(() -> "Bia 9802".equals(texto("select nome from mesa where id_mesa = 9802")), "o novo nome");
        }
    }

    /** Jobs 2 e 3: mesa livre → nome e pessoas → pedido 'M'; garçom pelo código e senha → pedido. */
    @Test
    void abrirMesaEGarcom() throws Exception {
        salao("Garçon");
        // The pairs answer the name prompt with Caio, the people prompt with 3 and the password
        // prompt with 9800. The password reply is changed later to test a refusal.
        try (Respostas r = new Respostas("Informe o nome", "=Caio", "Pessoas", "=3", "senha", "=9800")) {
            janelaPrincipal();
            esperar(() -> AppControllerController.mesaController != null, "o mapa");
            enter("iptNumero", "9801");
            esperar(() -> AppControllerController.garcomController != null && no("iptGarconCodigo") != null, "a escolha do garçom");
            // Reads the pedido through the mesa's pedido_corrente. Opening the free 9801 must have
            // set that column and moved the mesa to situacao 'Aberta'.
            Map<String, Object> p = registros("select p.* from pedido p join mesa m on m.pedido_corrente = p.id_pedido where m.id_mesa = 9801 and m.situacao = 'Aberta'").get(0);
            assertEquals("M", p.get("tipo_pedido"));
            assertEquals("Caio", p.get("nome"));
            assertEquals(3, ((Number) p.get("numero_pessoas")).intValue());
            assertEquals(9801, ((Number) SessaoController.pedidoCorrente.getId_mesa()).intValue());
            // senha errada não escolhe; a certa leva à tela de pedido com o garçom
            r.responder("senha", "=1111");
            enter("iptGarconCodigo", "9800");
            esperar(() -> r.textos.contains("A senha informada está incorreta!"), "a recusa");
            assertNull(SessaoController.garconCorrente);
            r.responder("senha", "=9800");
            enter("iptGarconCodigo", "9800");
            esperar(() -> AppControllerController.homeController != null && no("iptProduto") != null, "a tela de pedido");
            assertEquals(9800, SessaoController.garconCorrente.getId_usuario());
            // Waiter 9800 has perfil 9800, whose acesso 9805 was inserted with transfere_item 0.
            // The boolean is mapped to 0 or 1 for the comparison.
            assertEquals(0, SessaoController.acessoCorrente.getTransfere_item() ? 1 : 0);
            Labeled garcom = janela("btnGarcon");
            assertEquals("Garcom 980", InicioPdv.fx(garcom::getText));
        }
    }

    /** Job 2: um número que não existe cria a mesa; o botão do garçom usa o acesso do perfil. */
    @Test
    void mesaNovaEGarcomPeloBotao() throws Exception {
        // Mesa 9803 does not exist in the fixture. Entering it must create the mesa and then ask
        // the same name and people questions as a free mesa.
        salao("Garçon");
        try (Respostas r = new Respostas("Informe o nome", "=Davi", "Pessoas", "=1", "senha", "=9810")) {
            janelaPrincipal();
            esperar(() -> AppControllerController.mesaController != null, "o mapa");
            enter("iptNumero", "9803");
            esperar(() -> no("iptGarconCodigo") != null, "a escolha do garçom");
            assertEquals("Aberta", texto("select situacao from mesa where numero_mesa = '9803' and id_empresa = 1"));
            // The manager's button is matched by its text, which holds the name and the code on
            // two lines. Choosing it loads perfil 9810's acesso 9815, which was inserted with
            // transfere_item 1.
            clicarTexto("Gerente 9810\n9810");
            esperar(() -> SessaoController.garconCorrente != null, "o gerente");
            assertTrue(SessaoController.acessoCorrente.getTransfere_item(), "acesso do perfil 9810");
        }
    }

    /** Job 18: PESAGEM no mapa do terminal Garçon passa pela escolha do garçom e abre a pesagem (sob pedido: BalancaFXML). */
    @Test
    void pesagemPeloMapa() throws Exception {
        // The extra triple turns on pesagem for this test only. The scale settings are written
        // under section Balancas1 of ControllerUtils.dirBalancas and then reloaded into
        // SessaoController.iniBalancas before the window opens.
        salao("Garçon", "Mesa/Comanda", "utilizaPesagem", "1");
        SessaoController.parametroEmpresaLogado.setTrabalha_balanca(true);
        org.ini4j.Ini ini = CarregarParametrosTest.novo(com.obdanix.ECF.Util.ControllerUtils.dirBalancas);
        for (String[] kv : new String[][]{{"porta", "/dev/ttyUSB54"}, {"velocidade", "9600"}, {"timeOut", "1"}, {"balancaContinua", "0"}, {"balancaFisica", "1"}, {"tipoImplementacao", "0"}}) {
            ini.put("Balancas1", kv[0], kv[1]);
        }
        ini.store();
        SessaoController.iniBalancas = new org.ini4j.Ini(new java.io.File(com.obdanix.ECF.Util.ControllerUtils.dirBalancas));
        try (Respostas r = new Respostas("senha", "=9800")) {
            janelaPrincipal();
            esperar(() -> AppControllerController.mesaController != null && no("idGridMesas") != null, "o mapa");
            gaveta();
            clicar("btnPesagem");
            enter("iptGarconCodigo", "9800");
            // Waiting for tblHistorico shows that the pesagem screen opened once the waiter was
            // chosen by code and password.
            janela("tblHistorico");
            assertEquals(9800, SessaoController.garconCorrente.getId_usuario());
        } finally {
            // goToPesagem is static session state. Resetting it in finally keeps it false for the
            // next test even when an assertion fails.
            SessaoController.goToPesagem = false;
        }
    }
    /**
     * Job 15: CONSULTAR CONTA no mapa pede o número: a livre 9801 é recusada, a 9802 abre
     * ConsultarContaFXML; o TAB no número faz o mesmo (também no mapa que abre com o terminal).
     */
    @Test
    void consultarPeloMapa() throws Exception {
        salao("Garçon");
        // The first reply names the free 9801, which must be refused with a warning. The reply is
        // then switched to 9802, and TAB in iptNumero must open the consultation for that account.
        try (Respostas r = new Respostas("Informe o nº da Mesa!", "=9801")) {
            janelaPrincipal();
            esperar(() -> AppControllerController.mesaController != null && no("idGridMesas") != null, "o mapa");
            clicar("btnChange");
            r.aviso("Informe uma conta que esteja aberta!");
            r.responder("Informe o nº da Mesa!", "=9802");
            BalcaoPdv.tecla("iptNumero", KeyCode.TAB);
            janela("tblItens");
            assertEquals("Mesa 9802", rotulo("lblMesaComanda"));
            assertEquals("Ana 9802", rotulo("lblNome"));
        }
    }
    /** Issue 22.7: depois de cancelar a transferência, os botões de ambiente voltam a filtrar o mapa. */
    @Test
    void ambientesDepoisDaTransferencia() throws Exception {
        salao("Garçon");
        // Gives the waiter's acesso 9805 the transfer right. The two company flags then allow a
        // Garçon terminal to transfer all items, so btnTransferirItens and btnTodos lead to
        // choosing a destination on the map.
        sql("update acesso set transfere_item = 1 where id_acesso = 9805");
        SessaoController.parametroEmpresaLogado.setPermite_transferir_todos(true);
        SessaoController.parametroEmpresaLogado.setTerminal_garcon_transfere_item(true);
        try (Respostas r = new Respostas()) {
            naMesa9802(r);
            clicar("btnTransferirItens");
            clicar("btnTodos");
            esperar(() -> AppControllerController.mesaController != null && no("btnCancelarTransferencia") != null, "a escolha do destino");
            clicar("btnCancelarTransferencia");
            clicarTexto("Varanda 9800");
            assertEquals(List.of("9801"), mapaFx());
        }
    }

    /** Issue 22.8: com senha para abrir mesa, num Garçon sem login vale a senha do garçom corrente e outra é recusada. */
    @Test
    void senhaAbrirMesaNoGarcon() throws Exception {
        // With no garçom in the session, the reply 9800 is refused with "Senha inválida!". Once
        // garconCorrente is set to usuario 9800, the same reply is accepted and the 9801 opens.
        salao("Garçon");
        SessaoController.parametroEmpresaLogado.setPede_senha_abrir_mesa(true);
        try (Respostas r = new Respostas("Informe a Senha", "=9800", "Informe o nome", "=Caio", "Pessoas", "=2")) {
            janelaPrincipal();
            esperar(() -> AppControllerController.mesaController != null, "o mapa");
            enter("iptNumero", "9801");
            r.aviso("Senha inválida!");
            SessaoController.garconCorrente = SessaoController.defaultDao.usuarioService.getByID(9800, new com.obdanix.ECF.model.Usuario());
            enter("iptNumero", "9801");
            esperar(() -> "Aberta".equals(texto("select situacao from mesa where id_mesa = 9801")), "a mesa aberta");
        }
    }
}
