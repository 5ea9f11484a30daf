/*
 * Closes a cash register through its screens after movimento seeds a known day: 100,00 opening, an
 * order paid with 50,00 cash and 30,00 by credit card, a 20,00 cash withdrawal and a 7,00 payment.
 * After the checked close, the test verifies the register, the ledger register (caixa of tipo
 * 'L'), fechamento_caixa, resultado, the card receivable, the printed reports and the e-mail
 * written by the SMTP server started once in smtp. The blind close only records the typed amounts.
 * The backup page comes from a local HTTP server on port 8080 when web can bind it. fim removes
 * the card fixtures after the shared cleanup.
 */
package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.pojo.ConferenciaCaixa;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 7 e 8 do caixa: o fechamento conferido (contado × calculado, diferença permitida, financeiro,
 * quebra, livro caixa, fechamento_caixa, resultado, relatório, resumo de vendas, e-mail pelo
 * stand-in de SMTP e a página de backup do stand-in web) e o fechamento cego.
 */
public class CaixaFechamentoTest {

    /**
     * Folder where the SMTP server writes each message as a file; fechamentoConferido expects
     * exactly one file there.
     */
    static Path emails;
    static int portaSmtp;
    Respostas r;
    int caixa;

    @BeforeAll
    static void smtp() throws Exception {
        emails = Files.createTempDirectory("smtp-caixa");
        // A free port is found by binding port 0 on loopback and closing the socket before the
        // SMTP server takes that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            portaSmtp = s.getLocalPort();
        }
        System.setProperty("standin.smtp.pasta", emails.toString());
        standin.smtp.ServidorSmtp.main(new String[]{"" + portaSmtp});
    }

    @AfterEach
    void fim() throws Exception {
        r.close();
        fecharJanelas();
        limpar();
        // The receivable created at closing is deleted first, and administradora_tipo is deleted
        // before the administradora it points to.
        sql("delete from contas_receber where num_docto = 'CARTAO 9501'");
        sql("delete from administradora_tipo where id_administradora_tipo = 9501");
        sql("delete from administradora where id_administradora = 9501");
        sql("delete from bandeira where id_bandeira = 9501");
    }

    /** 100,00 de troco; conta 9501 recebida com 50,00 em dinheiro e 30,00 no cartão de crédito; sangria 20,00 e pagamento 7,00. */
    void movimento(String tipoFechamento) throws Exception {
        // Opens the session with the given closing type and a permitted closing difference of
        // 1,00, which decides whether the checked close can be confirmed.
        sessao(tipoFechamento, "Caixa", "diferenca_permitida_fechamento_caixa", "1,00");
        caixa = caixaAberto("100.00");
        sql("insert into administradora (id_administradora, nome, id_empresa, ativo) values (9501, 'Adm 9501', 1, 1)");
        sql("insert into administradora_tipo (id_administradora_tipo, tipo, id_administradora, taxa, prazo, id_empresa, ativo) values (9501, 'C', 9501, 3, 30, 1, 1)");
        sql("insert into bandeira (id_bandeira, nome, id_empresa) values (9501, 'Visa 9501', 1)");
        sql("insert into pedido (id_pedido, id_empresa, id_cliente, id_usuario, tipo_pedido, situcao, total_pedido, valor_recebido, numero_pessoas, dt_abertura, data_faturamento,"
                + " taxa_servico, couvert, desconto, acrescimo, taxa_entrega) values (9501, 1, 9501, " + U + ", 'B', 'Finalizado', 80, 80, 1, now(), now(), 0, 0, 0, 0, 0)");
        sql("insert into pedido_recebimento (id_pedido, id_empresa, id_forma_quitacao, dt_recebimento, valor_recebido, status) values (9501, 1, 1, now(), 50, 'Recebido')");
        item(caixa, "Recebimento do pedido 9501", "Recebimento", "C", 1, "Dinheiro", "50.00", ", id_pedido=9501, recebimento_encerramento_conta=1, id_pedido_recebimento="
                + valor("select max(id_pedido_recebimento) from pedido_recebimento where id_pedido = 9501"));
        // The card receipt carries contas_receber_json describing the receivable "CARTAO 9501"
        // that the close is expected to create, under administradora_tipo 9501 with taxa 3 and
        // prazo 30.
        sql("insert into pedido_recebimento (id_pedido, id_empresa, id_forma_quitacao, id_administradora, id_administradora_tipo, id_bandeira, dt_recebimento, valor_recebido,"
                + " status, contas_receber_json) values (9501, 1, 9502, 9501, 9501, 9501, now(), 30, 'Recebido', :p0)",
                "{\"id_cliente\":9501,\"num_docto\":\"CARTAO 9501\",\"valor\":30,\"situacao\":\"Aberto\",\"id_empresa\":1}");
        item(caixa, "Recebimento do pedido 9501", "Recebimento", "C", 9502, "Cartão", "30.00", ", id_pedido=9501, recebimento_encerramento_conta=1, id_pedido_recebimento="
                + valor("select max(id_pedido_recebimento) from pedido_recebimento where id_pedido = 9501"));
        item(caixa, "Sangria: cofre", "Sangria", "D", 1, "Dinheiro", "20.00", ", id_plano_contas=9501");
        item(caixa, "Pagamento do Fornecedor 9501", "Pagamento", "D", 1, "Dinheiro", "7.00", ", id_plano_contas=9503");
        // Answers every "Se clicar em SIM" prompt with Sim.
        r = new Respostas("Se clicar em SIM", "Sim");
        telaDoCaixa(r);
    }

    /** A página de backup (porta 8080 do SG, fixa no BackupController) vem do stand-in web; se a porta já serve, vale a que estiver lá. */
    static HttpServer web() throws Exception {
        // If port 8080 is already bound, BindException yields null and the page comes from
        // whatever serves that port; callers stop only a server they started.
        try {
            HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
            web.createContext("/", new standin.web.ServicosWeb(Paths.get(standin.web.ServicosWeb.class.getResource("/standin/web").toURI())));
            web.start();
            return web;
        } catch (java.net.BindException e) {
            return null;
        }
    }

    void backup() throws Exception {
        WebView pagina = janela("webview");
        // Waits for the WebView to reach the backup page, then for its window to close on its own
        // after the countdown.
        esperar(() -> pagina.getEngine().getLocation().endsWith(":8080/app/backup/"), "a página de backup");
        esperar(() -> fechada(pagina), "a página de backup fechada após a contagem");
    }

    @Test
    void fechamentoConferido() throws Exception {
        movimento("1");
        SessaoController.parametroEmpresaLogado.setEnvia_email_encerramento_caixa(true);
        SessaoController.parametroEmpresaLogado.setJson_email_remetente("[{\"nome\":\"Gerente\",\"email\":\"gerente@restaurante.test\"}]");
        SessaoController.parametroEmpresaLogado.setFaz_backup_fechamento_caixa(true);
        SessaoController.parametroEmpresaLogado.setImprime_resumo_diario(true);
        SessaoController.parametroEmpresaLogado.setImprime_resumo_de_vendas(true);
        SessaoController.empresaLogada.setHost_email("127.0.0.1");
        SessaoController.empresaLogada.setHost_port("" + portaSmtp);
        SessaoController.empresaLogada.setEmail_nfe("caixa@restaurante.test");
        SessaoController.empresaLogada.setSenha_email("");
        int[] fila = fila();
        HttpServer web = web();
        try {
            clicar("btnFechar");
            TableView<ConferenciaCaixa> conf = janela("tblConferencia");
            // Calculated per form: cash 100 + 50 − 20 − 7 = 123,00 and card 30,00, sorted in
            // reverse so Dinheiro comes first.
            assertEquals("Dinheiro R$ 123,00;Cartão R$ 30,00;", InicioPdv.fx(() -> conf.getItems().stream().map(c -> c.getForma() + " " + c.getValorCaixa() + ";")
                    .sorted(java.util.Comparator.reverseOrder()).reduce("", String::concat)));
            TextField dinheiro = InicioPdv.fx(() -> conf.getItems().stream().filter(c -> c.getForma().equals("Dinheiro")).findFirst().get().getValorConferido());
            TextField cartao = InicioPdv.fx(() -> conf.getItems().stream().filter(c -> c.getForma().equals("Cartão")).findFirst().get().getValorConferido());
            InicioPdv.fx(() -> {
                // The fields take digits as cents: "3000" is 30,00 and "12000" is 120,00. That is
                // 153 − 150 = 3,00 short, beyond the 1,00 allowed, so confirm stays disabled.
                cartao.setText("3000");
                dinheiro.setText("12000");
                return null;
            });
            assertEquals("R$ -3,00", rotulo("lblDiferenca"));
            assertTrue(InicioPdv.fx(() -> no("btnConfirmar").isDisabled()), "falta além da diferença permitida");
            InicioPdv.fx(() -> {
                // Counting 122,50 leaves a −0,50 difference, inside the 1,00 allowance.
                dinheiro.setText("12250");
                return null;
            });
            clicar("btnConfirmar");
            backup();
            // A single dialog holds both lines, confirming that the close finished and the e-mail
            // was sent.
            esperar(() -> r.textos.contains("Caixa fechado com sucesso!\nE-mail de encerramento enviado."), "o fim do fechamento");
        } finally {
            if (web != null) {
                web.stop(0);
            }
        }
        assertEquals("Fechado", texto("select situacao from caixa where dt_fechamento is not null and id_caixa = " + caixa));
        assertNull(valor("select caixa_corrente from usuario where id_usuario = " + U));
        // Lists calculated, counted and difference per form; for cash, 122,50 − 123,00 = −0,50.
        assertEquals("Cartão 30.00 30.00 0.00;Dinheiro 123.00 122.50 -0.50;", lista("select concat_ws(' ', forma_quitacao, round(valor_calculado, 2), round(valor_informado, 2),"
                + " round(diferenca, 2)) from fechamento_caixa where id_caixa = " + caixa + " order by forma_quitacao"));
        // The whole calculated cash of 123,00, not the 122,50 counted, leaves the register as a
        // transfer debit.
        assertEquals("Transferência de saldo de caixa para o livro Caixa do dia. D 123.00", texto("select concat_ws(' ', historico, tipo_movimento, round(valor, 2)) from caixa_item"
                + " where historico like 'Transfer%' and id_caixa = " + caixa));
        String livro = "(select id_caixa from caixa where tipo = 'L' and id_usuario = " + U + ")";
        // The ledger receives the 123,00 credit plus a separate 0,50 debit for the shortfall, on
        // different plans.
        assertEquals("C 123.00 9508;D 0.50 9510;", lista("select concat_ws(' ', tipo_movimento, round(valor, 2), id_plano_contas) from caixa_item where id_caixa in " + livro
                + " order by id_caixa_item"));
        assertEquals("123.00", valor("select saldo from caixa where id_caixa in " + livro).setScale(2).toString());
        // The 30,00 card receivable has a 0,90 result entry, which is 3 % of 30,00, the taxa of
        // administradora_tipo 9501.
        assertEquals("CARTAO 9501 30.00 0.90 9512", texto("select concat_ws(' ', cr.num_docto, round(cr.valor, 2), round(re.valor, 2), re.id_plano_contas) from contas_receber cr, resultado re"
                + " where re.id_contas_receber = cr.id_contas_receber and cr.num_docto = 'CARTAO 9501'"));
        // Result entries from both registers, ordered by value: the 0,50 shortfall and the 7,00
        // supplier payment.
        assertEquals("D 0.50 9510;D 7.00 9503;", lista("select concat_ws(' ', re.tipo, round(re.valor, 2), re.id_plano_contas) from resultado re, caixa_item ci where re.id_caixa_item = ci.id_caixa_item"
                + " and (ci.id_caixa = " + caixa + " or ci.id_caixa in " + livro + ") order by re.valor"));
        impresso(fila, "FECHAMENTO DE CAIXA");
        impresso(fila, "RESUMO DE VENDAS");
        // Exactly one message must reach the folder; it is parsed back with JavaMail to read its
        // headers and body.
        java.io.File[] enviados = emails.toFile().listFiles();
        assertEquals(1, enviados.length);
        javax.mail.internet.MimeMessage email;
        try (java.io.InputStream in = Files.newInputStream(enviados[0].toPath())) {
            email = new javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()), in);
        }
        assertEquals("gerente@restaurante.test FECHAMENTO DO CAIXA DO DIA " + com.obdanix.paf.util.OUtils.formataData(new java.util.Date()),
                email.getHeader("Delivered-To")[0] + " " + email.getSubject());
        String corpo = email.getContent().toString();
        // Total em caixa is 152,50, which is the 122,50 cash counted plus the 30,00 card.
        for (String trecho : new String[]{"Restaurante Modelo", "Total faturado</td><td align='right'>R$ 73,00", "Vendas</td><td align='right'>R$ 80,00",
            "Sangrias</td><td align='right'>R$ 20,00", "Total em caixa</td><td align='right'>R$ 152,50"}) {
            assertTrue(corpo.contains(trecho), trecho + " em\n" + corpo);
        }
    }

    /** O primeiro fechamento numa instalação nova: sem livro caixa de teste, o dinheiro vai para o livro caixa dos dados iniciais (data.sql). */
    @Test
    void primeiroFechamentoNoLivroInicial() throws Exception {
        movimento("1");
        // Removing the test user's ledger makes the transfer land in the ledger belonging to user
        // 1.
        sql("delete from caixa where tipo = 'L' and id_usuario = " + U);
        int[] fila = fila();
        try {
            clicar("btnFechar");
            TableView<ConferenciaCaixa> conf = janela("tblConferencia");
            InicioPdv.fx(() -> {
                // The counts equal the calculated amounts (123,00 and 30,00), so no difference is
                // posted.
                conf.getItems().forEach(c -> c.getValorConferido().setText(c.getForma().equals("Dinheiro") ? "12300" : "3000"));
                return null;
            });
            clicar("btnConfirmar");
            r.aviso("Caixa fechado com sucesso!");
            assertEquals("C 123.00 9508 123.00", texto("select concat_ws(' ', ci.tipo_movimento, round(ci.valor, 2), ci.id_plano_contas, round(c.saldo, 2)) from caixa_item ci, caixa c"
                    + " where ci.id_caixa = c.id_caixa and c.tipo = 'L' and c.id_usuario = 1"));
            impresso(fila, "FECHAMENTO DE CAIXA");
        } finally {
            // User 1's ledger comes from data.sql and outlives the test, so its items and totals
            // are reset even when an assertion fails.
            sql("delete from caixa_item where id_caixa in (select id_caixa from caixa where tipo = 'L' and id_usuario = 1)");
            sql("update caixa set total_entradas = 0, saldo = 0 where tipo = 'L' and id_usuario = 1");
        }
    }

    @Test
    void fechamentoCego() throws Exception {
        // "0" selects the blind close, where calculated amounts are not shown.
        movimento("0");
        int[] fila = fila();
        HttpServer web = web();
        try {
            clicar("btnFechar");
            TableView<?> valores = janela("tblValores");
            // Four fields, one per form: Cartão, Cheque, Crédito and Dinheiro, as the
            // fechamento_caixa check below lists.
            esperar(() -> valores.lookupAll(".text-field").size() == 4, "um campo por forma");
            InicioPdv.fx(() -> {
                // Rows are matched by their Fechamento_caixa form rather than by position; rows
                // with a null item are skipped.
                for (Node n : valores.lookupAll(".table-row-cell")) {
                    javafx.scene.control.TableRow<?> linha = (javafx.scene.control.TableRow<?>) n;
                    if (linha.getItem() != null) {
                        String forma = ((com.obdanix.ECF.model.Fechamento_caixa) linha.getItem()).getForma_quitacao();
                        ((TextField) linha.lookup(".text-field")).setText(forma.equals("Dinheiro") ? "13000" : forma.equals("Cartão") ? "3000" : "0");
                    }
                }
                return null;
            });
            // The typed amounts add up to 130,00 + 30,00 = 160,00.
            assertEquals("R$ 160,00", rotulo("lblSaldo"));
            clicar("btnConfirmar");
            backup();
            esperar(() -> r.textos.contains("Caixa encerrado com sucesso!"), "o fim do fechamento");
        } finally {
            if (web != null) {
                web.stop(0);
            }
        }
        // The blind close leaves the register awaiting conference instead of Fechado.
        assertEquals("Aguardando Conferência", texto("select situacao from caixa where dt_fechamento is not null and id_caixa = " + caixa));
        assertNull(valor("select caixa_corrente from usuario where id_usuario = " + U));
        assertEquals("Cartão 30.00;Cheque 0.00;Crédito 0.00;Dinheiro 130.00;", lista("select concat_ws(' ', forma_quitacao, round(valor_informado, 2)) from fechamento_caixa"
                + " where id_caixa = " + caixa + " order by forma_quitacao"));
        // Only the payment reaches resultado: no difference entry is posted for typing 130,00 cash
        // against 123,00 calculated.
        assertEquals("D 7.00 9503", texto("select concat_ws(' ', re.tipo, round(re.valor, 2), re.id_plano_contas) from resultado re, caixa_item ci where re.id_caixa_item = ci.id_caixa_item and ci.id_caixa = " + caixa));
        impresso(fila, "CAIXA 3");
    }

    /** Fechamento cego com um valor que o banco não grava (R$ 1.000.000.000.000,00): o erro aparece e o caixa continua aberto. */
    @Test
    void fechamentoCegoNaoGravado() throws Exception {
        movimento("0");
        clicar("btnFechar");
        TableView<?> valores = janela("tblValores");
        esperar(() -> valores.lookupAll(".text-field").size() == 4, "um campo por forma");
        InicioPdv.fx(() -> {
            // The same huge amount goes into every field; "100000000000000" in cents is R$
            // 1.000.000.000.000,00.
            valores.lookupAll(".text-field").forEach(n -> ((TextField) n).setText("100000000000000"));
            return null;
        });
        clicar("btnConfirmar");
        r.aviso("Erro ao finalizar o caixa verifique o Log!");
        // The failed save leaves the register Aberto.
        assertEquals("Aberto", texto("select situacao from caixa where id_caixa = " + caixa));
    }
}
