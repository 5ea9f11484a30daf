package com.obdanix.controller;

import static com.obdanix.controller.FilaCups.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Fechamento_caixa;
import com.obdanix.ECF.model.Pedido_recebimento;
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

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Comprovantes do caixa na impressora padrão: sangria, suprimento, pagamento a fornecedor, vale de
 * colaborador e adiantamento (as chamadas de impressão que as telas fazem, com os mesmos parâmetros),
 * e os fechamentos conferido e cego (gráfico e texto).
 */
public class ImpressaoCaixaTest {

    static final BigDecimal VALOR = new BigDecimal("123.45");

    /** Parâmetros e chamadas como SangriaController, SuprimentoController, PagamentoController e AdiantamentoFuncionarioController os montam. */
    @ParameterizedTest
    @CsvSource({"sangria,0,COMPROVANTE DE SANGRIA", "sangria,1,SANGRIA", "suprimento,0,COMPROVANTE DE SUPRIMENTO", "suprimento,1,SUPRIMENTO",
        "fornecedor,0,RECIBO DE PAGAMENTO", "vale,0,VALE", "adiantamento,0,COMPROVANTE DE ADIANTAMENTO"})
    void comprovante(String qual, String tipo, String titulo) throws Exception {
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
                Method im = AdiantamentoController.class.getDeclaredMethod("imprimeRelatorioAdiantamento", Pedido_recebimento.class);
                im.setAccessible(true);
                im.invoke(new AdiantamentoController(), pr);
        }
        List<String> t = caixa.novos(tipo.equals("1") ? 2 : 1);
        String c = t.get(0);
        assertTrue(c.contains(titulo) && c.contains("123,45"), c);
        if (!qual.equals("vale") && !qual.equals("adiantamento")) {
            assertTrue(c.contains(SessaoController.empresaLogada.getNome_fantasia()), c);
        }
        String[] detalhes = {"sangria", "troco do cofre", "suprimento", "troco do cofre", "fornecedor", "Hortifruti 9600",
            "vale", "529.982.247-25", "adiantamento", "Cliente 9600"};
        for (int i = 0; i < detalhes.length; i += 2) {
            if (detalhes[i].equals(qual)) {
                assertTrue(c.contains(detalhes[i + 1]), c);
            }
        }
        if (tipo.equals("1")) {
            assertTrue(t.get(1).endsWith((char) 27 + "m"));
        }
    }

    /** Fechamento conferido: o mapa e a conferência por forma como confirmarFechamento os monta. */
    @ParameterizedTest
    @CsvSource({"0", "1"})
    void fechamentoConferido(String tipo) throws Exception {
        sessao(tipo, "0");
        FilaCups caixa = new FilaCups(CAIXA);
        Caixa cx = caixa();
        Map map = new HashMap();
        map.put("caixa", cx.getDt_caixa());
        map.put("operador", "Administrador");
        map.put("terminal", "CAIXA " + cx.getTerminal());
        map.put("turno", cx.getPeriodo().substring(4));
        map.put("abertura", OUtils.formataData(cx.getDt_caixa()) + " " + cx.getHora_abertura());
        map.put("fechamento", new Date());
        for (String k : new String[]{"totalCredito", "totalDebito", "adiantamentos", "reposicaoTroco", "faturamento_bruto", "suprimento",
            "pagamentos", "estornos", "descontos", "creditoClientes", "notinhas", "cancelamento", "trocoEntrada", "trocoSaida"}) {
            map.put(k, BigDecimal.ZERO);
        }
        map.put("totalVendido", new BigDecimal("850.00"));
        map.put("troco", new BigDecimal("100.00"));
        map.put("sangria", new BigDecimal("200.00"));
        map.put("faturamento_liquido", new BigDecimal("650.00"));
        map.put("saldo_final", new BigDecimal("750.00"));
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
            assertTrue(c.contains("Dinheiro 750,00 740,00 -10,00") && c.contains("Turno: Noite"), c);
        }
    }

    /** Fechamento cego: FechamentoCaixaCegoController.imprimeFechamentoCego com os valores informados na tela. */
    @ParameterizedTest
    @CsvSource({"0", "1"})
    void fechamentoCego(String tipo) throws Exception {
        sessao(tipo, "0");
        FilaCups caixa = new FilaCups(CAIXA);
        FechamentoCaixaCegoController tela = new FechamentoCaixaCegoController();
        Field tbl = FechamentoCaixaCegoController.class.getDeclaredField("tblValores");
        tbl.setAccessible(true);
        Fechamento_caixa dinheiro = new Fechamento_caixa(1, 1, "Dinheiro", null, new BigDecimal("512.30"), null);
        Fechamento_caixa zerada = new Fechamento_caixa(1, 2, "Cheque", null, BigDecimal.ZERO, null);
        tbl.set(tela, new TableView<>(FXCollections.observableArrayList(dinheiro, zerada)));
        Method im = FechamentoCaixaCegoController.class.getDeclaredMethod("imprimeFechamentoCego", Caixa.class, Usuario.class);
        im.setAccessible(true);
        im.invoke(tela, caixa(), SessaoController.usuarioCorrente);
        String c = caixa.novos(tipo.equals("1") ? 2 : 1).get(0);
        for (String esperado : new String[]{"CAIXA 3", "Dinheiro", "512,30", "Administrador".substring(0, tipo.equals("1") ? 0 : 13)}) {
            assertTrue(c.contains(esperado), esperado + " em\n" + c);
        }
        assertFalse(c.contains("Cheque"), c);
    }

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
