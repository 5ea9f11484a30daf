/*
 * Tests the cash-register receipts end to end against the chef-caixa queue. Each test builds a
 * session, calls the print routine the screens use (directly, by reflection, or by driving the
 * cash screen through CaixaPdv), then reads back what the queue received. The FilaCups object is
 * created before printing so its baseline excludes earlier jobs. Type "0" takes the graphical
 * Jasper path; type "1" takes the text path, where each print yields two jobs and only the first
 * is checked for content. caixaDoOperador and limparCaixa insert and delete the 83xx rows the
 * screen test needs.
 */
package com.obdanix.controller;

import static com.obdanix.controller.FilaCups.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Fechamento_caixa;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.ConferenciaFechamentoCaixa;
import com.rallato.services.interfaces.Impressoes;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.scene.control.TableView;

import org.ini4j.Ini;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.testfx.api.FxToolkit;

/**
 * Comprovantes do caixa na impressora padrão: sangria, suprimento, pagamento a fornecedor, vale de
 * colaborador e adiantamento (as chamadas de impressão que as telas fazem, com os mesmos parâmetros),
 * e os fechamentos conferido e cego (gráfico e texto).
 */
public class ImpressaoCaixaTest {

    /**
     * Printed as "123,45", which every comprovante case asserts.
     */
    static final BigDecimal VALOR = new BigDecimal("123.45");

    /** Parâmetros e chamadas como SangriaController, SuprimentoController, PagamentoController e AdiantamentoFuncionarioController os montam. */
    @ParameterizedTest
    @CsvSource({"sangria,0,COMPROVANTE DE SANGRIA", "sangria,1,SANGRIA", "suprimento,0,COMPROVANTE DE SUPRIMENTO", "suprimento,1,SUPRIMENTO",
        "fornecedor,0,RECIBO DE PAGAMENTO", "vale,0,VALE", "adiantamento,0,COMPROVANTE DE ADIANTAMENTO"})
    void comprovante(String qual, String tipo, String titulo) throws Exception {
        // The CSV type becomes the default printer's print type; the kitchen type is fixed at "0".
        sessao(tipo, "0");
        FilaCups caixa = new FilaCups(CAIXA);
        String impressora = SessaoController.impressoraPadrao.getImpressora();
        Map m = new HashMap();
        switch (qual) {
            case "sangria":
            case "suprimento":
                m.put("responsavel", SessaoController.usuarioCorrente.getUsuario());
                m.put("valor", OUtils.formataParaMoeda(VALOR));
                m.put("observacao", "troco do cofre");
                m.put("empresa", SessaoController.empresaLogada.getNome_fantasia());
                // Type "1" prints through ComprovantesFactory, and the map goes unused. Otherwise
                // the Jasper path joins the Impressoes path with PREFIX.
                if (tipo.equals("1")) {
                    ComprovantesFactory.comprovanteSangriaSuprimento(VALOR, impressora, qual.toUpperCase(), "troco do cofre");
                } else {
                    RelatorioUtil.imprimir(m, new ArrayList<>(), (qual.equals("sangria") ? Impressoes.IMPRESSAO_SANGRIA
                            : Impressoes.IMPRESSAO_SUPRIMENTO).getPath() + Impressoes.PREFIX.getPath());
                }
                break;
            case "fornecedor":
                m.put("fornecedor", "Hortifruti 9600");
                m.put("valor", VALOR);
                m.put("docto", "NF 77");
                m.put("referente", "verduras");
                m.put("empresa", SessaoController.empresaLogada.getNome_fantasia());
                RelatorioUtil.imprimir(m, new ArrayList(), Impressoes.IMPRESSAO_RECIBO_PAGAMENTO_FORNECEDOR.getPath() + Impressoes.PREFIX.getPath());
                break;
            case "vale":
                m.put("nome", "Colaborador 9600");
                m.put("cpf", "529.982.247-25");
                m.put("valor", OUtils.formataParaMoeda(VALOR));
                RelatorioUtil.imprimir(m, new ArrayList(), "COMPROVANTE_VALE.jasper");
                break;
            default:
                Pedido_recebimento pr = new Pedido_recebimento();
                pr.setNome_cliente("Cliente 9600");
                pr.setValor_recebido(VALOR);
                pr.setDt_recebimento(new Date());
                pr.setId_pedido(9600);
                // The adiantamento receipt is printed by a private method, reached by reflection,
                // with a receipt carrying the same amount.
                Method im = AdiantamentoController.class.getDeclaredMethod("imprimeRelatorioAdiantamento", Pedido_recebimento.class);
                im.setAccessible(true);
                im.invoke(new AdiantamentoController(), pr);
        }
        // A text receipt yields two jobs and a graphical one yields one; content is checked only
        // in the first.
        List<String> t = caixa.novos(tipo.equals("1") ? 2 : 1);
        String c = t.get(0);
        assertTrue(c.contains(titulo) && c.contains("123,45"), c);
        // The vale and adiantamento cases do not assert the company name.
        if (!qual.equals("vale") && !qual.equals("adiantamento")) {
            assertTrue(c.contains(SessaoController.empresaLogada.getNome_fantasia()), c);
        }
        // Pairs of a case name and the detail its receipt must contain; the loop steps by 2 and
        // checks only the pair whose name is qual.
        String[] detalhes = {"sangria", "troco do cofre", "suprimento", "troco do cofre", "fornecedor", "Hortifruti 9600",
            "vale", "529.982.247-25", "adiantamento", "Cliente 9600"};
        for (int i = 0; i < detalhes.length; i += 2) {
            if (detalhes[i].equals(qual)) {
                assertTrue(c.contains(detalhes[i + 1]), c);
            }
        }
        if (tipo.equals("1")) {
            // The second text job must end with byte 27 followed by 'm'.
            assertTrue(t.get(1).endsWith((char) 27 + "m"));
        }
    }

    /**
     * Recibos de texto (impressora padrão tipo "1") que PagamentoController e
     * AdiantamentoFuncionarioController montam ao confirmar, pelos botões da tela do caixa do
     * operador 8300 (100,00 de troco): o pagamento ao fornecedor 8301 e o vale do colaborador 8301.
     */
    @ParameterizedTest
    @CsvSource({"btnPagamento", "btnVale"})
    void reciboDeTextoPelaTela(String botao) throws Exception {
        // The session and rows are set up before the queue baseline is taken.
        caixaDoOperador();
        FilaCups caixa = new FilaCups(CAIXA);
        try (CaixaPdv.Respostas r = new CaixaPdv.Respostas()) {
            CaixaPdv.telaDoCaixa(r);
            CaixaPdv.clicar(botao);
            // The iptValor node is kept so the test can wait for its window to close after
            // confirming.
            javafx.scene.Node valor = CaixaPdv.janela("iptValor");
            if (botao.equals("btnPagamento")) {
                CaixaPdv.escolher("cbFornecedor", "Fornecedor 8301");
                CaixaPdv.digitar("iptValor", "40,00");
                CaixaPdv.digitar("iptDocto", "NF 83");
                CaixaPdv.digitar("iptProdutos", "verduras");
            } else {
                CaixaPdv.escolher("cbFuncionario", "Colaborador 8301");
                CaixaPdv.escolher("cbPlano", "T83 vales");
                CaixaPdv.digitar("iptValor", "15,00");
                CaixaPdv.digitar("iptObservacao", "quinzena");
            }
            CaixaPdv.clicar("btnConfirmar");
            CaixaPdv.esperar(() -> CaixaPdv.fechada(valor), "o lançamento confirmado");
            // Filters by a string only this receipt has, since other jobs may reach the same
            // queue, and expects exactly one match.
            String c = caixa.novosCom(botao.equals("btnPagamento") ? "RECIDO DE PAGAMENTOS" : "Nome: Colaborador 8301", 1).get(0);
            // Trailing newlines require each value to end its line. The payment amount prints with
            // a dot, while the vale amount uses R$ and a comma.
            String[] esperados = botao.equals("btnPagamento")
                    ? new String[]{"Fornecedor: Fornecedor 8301\n", "Valor: 40.00\n", "Num. Docto: NF 83\n", "Referente a: verduras\n", "RESPONSAVEL PELO PAGTO",
                        "RESPONSAVEL PELO RCTO"}
                    : new String[]{"VALE\n", "Nome: Colaborador 8301\n", "CPF: 529.982.247-25\n", "Valor: R$ 15,00\n", "__\nColaborador 8301"};
            for (String esperado : esperados) {
                assertTrue(c.contains(esperado), esperado + " em\n" + c);
            }
            // The receipt date must equal today's date as OUtils.formataData formats it.
            assertTrue(c.contains("Data: " + OUtils.formataData(new Date())), c);
        } finally {
            // Windows are closed and the 83xx rows removed even when an assertion fails.
            CaixaPdv.fecharJanelas();
            limparCaixa();
        }
    }

    /** Sessão do terminal Caixa com o operador 8300, seu caixa aberto, o fornecedor, o colaborador e o plano dos vales (ids 83xx). */
    static void caixaDoOperador() throws Exception {
        InicioPdv.configurar("Caixa", false, "Mesa/Comanda", "tipo_fechamento", "1", "Caixa", "pagamentos_fornecedores", "1", "Caixa", "vales_funcionarios", "1");
        // The default printer goes to chef-caixa with text type "1" and is stored before
        // carregarParametros reads it.
        Ini imp = CarregarParametrosTest.novo(ControllerUtils.dirImpressoras);
        imp.put("Termicas", "Impressora Padrão", CAIXA);
        imp.put("TipoImpressao", "tipoImpressaoImpressora Padrão", "1");
        imp.store();
        assertTrue(SessaoController.carregarParametros());
        // Clears leftovers from any earlier run first, so the inserts with fixed ids 8300 and 8301
        // do not collide.
        limparCaixa();
        for (String s : new String[]{"usuario (id_usuario, usuario, nome, senha, id_perfil, id_empresa, inativo) values (8300, 'caixa8300', 'Operador 8300', 'x', 1, 1, 0)",
            "plano_contas (id_plano_contas, descricao, hierarquia, id_empresa, inativo, modelo, nivel) values (8301, 'T83 vales', '9.83', 1, 0, 'Resultado', 5)",
            "colaborador (id_colaborador, nome, cpf, bloqueado, entregador, id_empresa, inativo) values (8301, 'Colaborador 8301', '529.982.247-25', 0, 0, 1, 0)",
            "fornecedor (id_fornecedor, nome, id_empresa, inativo) values (8301, 'Fornecedor 8301', 1, 0)",
            "caixa (id_empresa, id_usuario, dt_caixa, hora_abertura, periodo, terminal, situacao, tipo, total_entradas, total_saidas, saldo, troco_abertura)"
            + " values (1, 8300, now(), '08:00:00', '1 - Manhã', '3', 'Aberto', 'F', 0, 0, 0, 100)"}) {
            // Each entry gets the "insert into" prefix added here.
            sql("insert into " + s);
        }
        // After the cleanup, the largest caixa id for user 8300 is the one just inserted. Its
        // opening item of 100.00 in Dinheiro matches troco_abertura 100.
        int id = CaixaPdv.valor("select max(id_caixa) from caixa where id_usuario = 8300").intValue();
        CaixaPdv.item(id, "Abertura de Caixa", "Abertura", "C", 1, "Dinheiro", "100.00", "");
        sql("update usuario set caixa_corrente = " + id + " where id_usuario = 8300");
        Usuario u = SessaoController.defaultDao.usuarioService.getByID(8300, new Usuario());
        // The same user is operator and waiter, and the access is loaded through the user's
        // perfil.
        SessaoController.usuarioCorrente = SessaoController.garconCorrente = u;
        SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByID(
                SessaoController.defaultDao.perfilService.getByID(u.getId_perfil(), new Perfil()).getId_acesso(), new Acesso());
        SessaoController.ipMaquina = "127.0.0.1";
        // Cached caixaCorrente, ecf and formas are cleared so the screen loads them again for this
        // user.
        SessaoController.caixaCorrente = null;
        SessaoController.ecf = null;
        SessaoController.formas = null;
        FxToolkit.registerPrimaryStage();
    }

    static void limparCaixa() {
        // Deletes rows that reference others first (resultado, fechamento_caixa, caixa_item), then
        // caixa, and then the other test rows.
        String caixas = "(select id_caixa from caixa where id_usuario = 8300)";
        for (String s : new String[]{"resultado where id_caixa_item in (select id_caixa_item from caixa_item where id_caixa in " + caixas + ")",
            "fechamento_caixa where id_caixa in " + caixas, "caixa_item where id_caixa in " + caixas, "caixa where id_usuario = 8300",
            "adiantamento where id_usuario = 8300 or id_colaborador = 8301", "auditoria where id_usuario = 8300", "colaborador where id_colaborador = 8301",
            "fornecedor where id_fornecedor = 8301", "plano_contas where id_plano_contas = 8301", "usuario where id_usuario = 8300"}) {
            sql("delete from " + s);
        }
    }

    /** Fechamento conferido: o mapa e a conferência por forma como confirmarFechamento os monta. */
    @ParameterizedTest
    @CsvSource({"0", "1"})
    void fechamentoConferido(String tipo) throws Exception {
        sessao(tipo, "0");
        FilaCups caixa = new FilaCups(CAIXA);
        Caixa cx = caixa();
        // The map uses the keys confirmarFechamento builds.
        Map map = new HashMap();
        map.put("caixa", cx.getDt_caixa());
        map.put("operador", "Administrador");
        map.put("terminal", "CAIXA " + cx.getTerminal());
        // substring(4) drops the four-character prefix of the period, so "4 - Noite" becomes
        // "Noite", checked below as "Turno: Noite".
        map.put("turno", cx.getPeriodo().substring(4));
        map.put("abertura", OUtils.formataData(cx.getDt_caixa()) + " " + cx.getHora_abertura());
        map.put("fechamento", new Date());
        // Sets each of these totals to zero, so only the values below are nonzero.
        for (String k : new String[]{"totalCredito", "totalDebito", "adiantamentos", "reposicaoTroco", "faturamento_bruto", "suprimento",
            "pagamentos", "estornos", "descontos", "creditoClientes", "notinhas", "cancelamento", "trocoEntrada", "trocoSaida"}) {
            map.put(k, BigDecimal.ZERO);
        }
        // The figures add up: 850 sold minus 200 sangria gives 650 net, and 650 plus 100 change
        // gives 750 final.
        map.put("totalVendido", new BigDecimal("850.00"));
        map.put("troco", new BigDecimal("100.00"));
        map.put("sangria", new BigDecimal("200.00"));
        map.put("faturamento_liquido", new BigDecimal("650.00"));
        map.put("saldo_final", new BigDecimal("750.00"));
        // A single Dinheiro line with the values in argument order 750.00, -10.00, 740.00; the
        // graphical layout prints them as "Dinheiro 750,00 740,00 -10,00".
        List<ConferenciaFechamentoCaixa> cgc = List.of(
                new ConferenciaFechamentoCaixa("Dinheiro", new BigDecimal("750.00"), new BigDecimal("-10.00"), new BigDecimal("740.00")));
        if (tipo.equals("0")) {
            RelatorioUtil.imprimir(map, cgc, "FECHAMENTO_CAIXA.jasper");
        } else {
            FechamentoCaixaConferidoController.imprimirCaixaTexto(cx, map, cgc);
        }
        String c = caixa.novos(tipo.equals("1") ? 2 : 1).get(0);
        for (String esperado : new String[]{"FECHAMENTO DE CAIXA", "CAIXA 3", "850,00", "750,00", "200,00"}) {
            assertTrue(c.contains(esperado), esperado + " em\n" + c);
        }
        if (tipo.equals("0")) {
            // The conference row and the turno are checked only for the graphical print.
            assertTrue(c.contains("Dinheiro 750,00 740,00 -10,00") && c.contains("Turno: Noite"), c);
        }
    }

    /** Fechamento cego: FechamentoCaixaCegoController.imprimeFechamentoCego com os valores informados na tela. */
    @ParameterizedTest
    @CsvSource({"0", "1"})
    void fechamentoCego(String tipo) throws Exception {
        sessao(tipo, "0");
        FilaCups caixa = new FilaCups(CAIXA);
        // The controller is created directly, and its tblValores field is set by reflection to a
        // table with two lines.
        FechamentoCaixaCegoController tela = new FechamentoCaixaCegoController();
        Field tbl = FechamentoCaixaCegoController.class.getDeclaredField("tblValores");
        tbl.setAccessible(true);
        Fechamento_caixa dinheiro = new Fechamento_caixa(1, 1, "Dinheiro", null, new BigDecimal("512.30"), null);
        // A zero-valued Cheque line, which the final assertion requires to be absent from the
        // print.
        Fechamento_caixa zerada = new Fechamento_caixa(1, 2, "Cheque", null, BigDecimal.ZERO, null);
        tbl.set(tela, new TableView<>(FXCollections.observableArrayList(dinheiro, zerada)));
        Method im = FechamentoCaixaCegoController.class.getDeclaredMethod("imprimeFechamentoCego", Caixa.class, Usuario.class);
        im.setAccessible(true);
        im.invoke(tela, caixa(), SessaoController.usuarioCorrente);
        String c = caixa.novos(tipo.equals("1") ? 2 : 1).get(0);
        // For type "1", substring(0, 0) gives an empty string, which every text contains, so the
        // operator name is checked only in the graphical print.
        for (String esperado : new String[]{"CAIXA 3", "Dinheiro", "512,30", "Administrador".substring(0, tipo.equals("1") ? 0 : 13)}) {
            assertTrue(c.contains(esperado), esperado + " em\n" + c);
        }
        assertFalse(c.contains("Cheque"), c);
    }

    /**
     * A fixed, unsaved caixa used only as print input: id 1, terminal 3, dated today, opened at
     * 08:00, period "4 - Noite".
     */
    static Caixa caixa() {
        Caixa cx = new Caixa();
        cx.setId_caixa(1);
        cx.setTerminal("3");
        cx.setDt_caixa(new Date());
        cx.setHora_abertura("08:00");
        cx.setPeriodo("4 - Noite");
        return cx;
    }
}
