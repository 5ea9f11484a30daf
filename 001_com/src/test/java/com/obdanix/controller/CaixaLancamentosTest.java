package com.obdanix.controller;

import static com.obdanix.controller.CaixaPdv.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 3 do caixa: cada lançamento aberto pelo seu botão na tela do caixa (com 100,00 de troco em
 * dinheiro), com o caixa_item e as demais linhas que grava, o comprovante e as mensagens de erro.
 */
public class CaixaLancamentosTest {

    Respostas r;
    int caixa;

    @BeforeEach
    void abrir() throws Exception {
        sessao("1");
        caixa = caixaAberto("100.00");
        r = new Respostas();
        telaDoCaixa(r);
    }

    @AfterEach
    void fim() throws Exception {
        r.close();
        fecharJanelas();
        limpar();
    }

    /** O último item do caixa: historico tipo movimento forma plano valor. */
    String ultimo() {
        return texto("select concat_ws(' ', historico, tipo, tipo_movimento, id_forma_quitacao, ifnull(id_plano_contas, '-'), round(valor, 2))"
                + " from caixa_item where id_caixa = " + caixa + " order by id_caixa_item desc limit 1");
    }

    String saldo() {
        return valor("select saldo from caixa where id_caixa = " + caixa).setScale(2).toString();
    }

    void aviso(String inicio) throws Exception {
        esperar(() -> r.textos.stream().anyMatch(t -> t != null && t.startsWith(inicio)), "o aviso " + inicio);
    }

    @Test
    void sangria() throws Exception {
        int[] fila = fila();
        clicar("btnSangria");
        TextField valor = janela("iptValorRetirar");
        assertEquals("R$ 100,00", InicioPdv.fx(() -> ((TextField) no("iptSaldo")).getText()));
        digitar("iptValorRetirar", "150,00");
        digitar("iptObservacao", "cofre");
        clicar("btnConfirmar");
        aviso("O Caixa não tem saldo de dinheiro suficiente para esta Sangria!");
        digitar("iptValorRetirar", "30,00");
        clicar("btnConfirmar");
        esperar(() -> fechada(valor), "a sangria fechada");
        assertEquals("Sangria: cofre Sangria D 1 9501 30.00", ultimo());
        assertEquals("70.00", saldo());
        impresso(fila, "SANGRIA");

        SessaoController.parametroEmpresaLogado.setId_plano_contas_sangria(null);
        clicar("btnSangria");
        aviso("A Conta de sangria não está parametrizado.");
        esperar(() -> no("iptValorRetirar") == null, "a sangria sem plano fechada");
    }

    @Test
    void suprimento() throws Exception {
        int[] fila = fila();
        clicar("btnSuprimento");
        TextField valor = janela("iptValor");
        digitar("iptValor", "0");
        digitar("iptObservacao", "troco extra");
        clicar("btnConfirmar");
        aviso("Informe um valor acima de zero!");
        digitar("iptValor", "25,00");
        clicar("btnConfirmar");
        esperar(() -> fechada(valor), "o suprimento fechado");
        assertEquals("Suprimento: troco extra Suprimento C 1 9502 25.00", ultimo());
        assertEquals("125.00", saldo());
        impresso(fila, "SUPRIMENTO");
    }

    @Test
    void troco() throws Exception {
        clicar("btnTroco");
        TextField valor = janela("iptValor");
        InicioPdv.fx(() -> {
            ((RadioButton) no("rbSaida")).setSelected(true);
            return null;
        });
        digitar("iptValor", "500,00");
        clicar("btnConfirmar");
        aviso("O Caixa não tem saldo de dinheiro suficiente para esta retirada de troco!");
        InicioPdv.fx(() -> {
            ((RadioButton) no("rbEntrada")).setSelected(true);
            return null;
        });
        digitar("iptValor", "20,00");
        clicar("btnConfirmar");
        esperar(() -> fechada(valor), "o troco fechado");
        assertEquals("Entrada de troco Troco C 1 - 20.00", ultimo());
        assertEquals("120.00", saldo());
    }

    @Test
    void pagamentoDeFornecedor() throws Exception {
        int[] fila = fila();
        clicar("btnPagamento");
        TextField valor = janela("iptValor");
        escolher("cbFornecedor", "Fornecedor 9501");
        digitar("iptValor", "500,00");
        digitar("iptDocto", "NF 77");
        digitar("iptProdutos", "verduras");
        clicar("btnConfirmar");
        aviso("O Caixa não tem saldo de dinheiro suficiente para pagar esta conta!");
        digitar("iptValor", "40,00");
        clicar("btnConfirmar");
        esperar(() -> fechada(valor), "o pagamento fechado");
        assertEquals("Pagamento do Fornecedor Fornecedor 9501 referente à verduras Pagamento D 1 9503 40.00", ultimo());
        assertTrue(texto("select recebimento_json from caixa_item where tipo = 'Pagamento' and id_caixa = " + caixa).contains("\"idFornecedor\":9501"));
        assertEquals("60.00", saldo());
        impresso(fila, "RECIDO DE PAGAMENTOS");
    }

    @Test
    void valeDeColaborador() throws Exception {
        int[] fila = fila();
        clicar("btnVale");
        TextField valor = janela("iptValor");
        escolher("cbFuncionario", "Colaborador 9501");
        esperar(() -> ((javafx.scene.control.ComboBox<?>) no("cbPlano")).getValue() != null, "o plano dos vales");
        digitar("iptValor", "101,00");
        digitar("iptObservacao", "quinzena");
        clicar("btnConfirmar");
        aviso("O Caixa não tem saldo de dinheiro suficiente para fazer este vale!");
        digitar("iptValor", "15,00");
        clicar("btnConfirmar");
        esperar(() -> fechada(valor), "o vale fechado");
        assertEquals("Adiantamento p/ o colaborador Colaborador 9501 / quinzena Adiantamento D 1 9504 15.00", ultimo());
        assertTrue(texto("select recebimento_json from caixa_item where tipo = 'Adiantamento' and id_caixa = " + caixa).contains("\"idColaborador\":9501"));
        assertEquals("85.00", saldo());
        impresso(fila, "VALE");
    }

    @Test
    void depositoDeCredito() throws Exception {
        clicar("btnDeposito");
        TextField valor = janela("iptValor");
        digitar("iptValor", "20,00");
        clicar("btnConfirmar");
        aviso("Informe o cliente, a forma e o valor!");
        clicarTexto("Selecionar");
        escolherCliente("Cliente 9501");
        esperar(() -> "Cliente 9501".equals(((javafx.scene.control.Label) no("lblCliente")).getText()), "o cliente escolhido");
        clicar("btnConfirmar");
        esperar(() -> fechada(valor), "o depósito fechado");
        assertEquals("Depósito de crédito do cliente Cliente 9501 Recebimento C 1 9505 20.00", ultimo());
        assertEquals("30.00", valor("select credito from cliente where id_cliente = 9501").setScale(2).toString());
        assertEquals("R C 20.00 9501", texto("select concat_ws(' ', a.tipo, a.origem, round(a.valor, 2), a.id_cliente) from adiantamento a, caixa_item ci, recebimento re"
                + " where ci.id_adiantamento = a.id_adiantamento and re.id_recebimento = a.id_recebimento and re.id_adiantamento = a.id_adiantamento and ci.id_caixa = " + caixa));
        assertEquals("120.00", saldo());
    }

    @Test
    void recebimentoDeClientes() throws Exception {
        sql("insert into contas_receber (id_cliente, num_docto, dt_vencimento, valor, situacao, id_empresa) values (9501, 'N1', now(), 30, 'Aberto', 1), (9501, 'N2', now() + interval 1 day, 50, 'Vencido', 1)");
        clicar("btnRecebimentoClientes");
        TableView<?> contas = janela("tblContas");
        clicarTexto("Selecionar cliente");
        escolherCliente("Cliente 9501");
        esperar(() -> contas.getItems().size() == 2, "as contas do cliente");
        InicioPdv.fx(() -> {
            for (Node n : contas.lookupAll(".check-box")) {
                ((CheckBox) n).setSelected(true);
            }
            return null;
        });
        assertEquals("R$ 80,00", InicioPdv.fx(() -> ((javafx.scene.control.Label) no("lblTotalSelecionado")).getText()));
        clicar("btnReceber");
        TextField recebido = janela("iptValorRecebido");
        digitar("iptValorRecebido", "90,00");
        clicarTexto("Adicionar");
        aviso("Informe a forma e um valor até R$ 80,00!");
        digitar("iptValorRecebido", "80,00");
        clicarTexto("Adicionar");
        clicarTexto("Confirmar");
        esperar(() -> fechada(recebido), "as formas fechadas");
        assertEquals("N1 Recebido 30.00 30.00;N2 Recebido 50.00 50.00;", linhas("select concat_ws(' ', num_docto, situacao, round(valor_recebido, 2),"
                + " (select round(sum(valor), 2) from caixa_item ci where ci.id_contas_receber = cr.id_contas_receber and ci.tipo = 'Recebimento'"
                + " and ci.id_forma_quitacao = 1 and ci.id_plano_contas = 9506 and ci.id_recebimento is not null and ci.id_caixa = " + caixa + ")) l"
                + " from contas_receber cr where id_cliente = 9501 order by num_docto").stream().map(l -> l.get("l") + ";").reduce("", String::concat));
        esperar(() -> contas.getItems().isEmpty(), "as contas recebidas fora da lista");
        assertEquals("180.00", saldo());
    }

    @Test
    void transferenciaDeFundos() throws Exception {
        clicar("btnTransferencias");
        escolher("cbBanco", "C/C 9501");
        digitar("iptValor", "40,00");
        digitar("iptObservacao", "deposito");
        clicar("btnConfirmar");
        aviso("Lançamento efetuado com sucesso!");
        esperar(() -> no("cbBanco") == null, "a transferência fechada");
        assertEquals("Transferência de Fundos: deposito Sangria D 1 9501 40.00", ultimo());

        clicar("btnTransferencias");
        escolher("cbBanco", "C/C 9501");
        InicioPdv.fx(() -> {
            ((com.jfoenix.controls.JFXToggleButton) no("togleTipo")).setSelected(true);
            return null;
        });
        digitar("iptValor", "10,00");
        digitar("iptObservacao", "troco do banco");
        clicar("btnConfirmar");
        esperar(() -> no("cbBanco") == null, "a segunda transferência fechada");
        assertEquals("Transferência de Fundos: troco do banco Suprimento C 1 9501 10.00", ultimo());
        assertEquals("C 40.00;D 10.00;", linhas("select concat_ws(' ', tipo_movimento, round(valor, 2)) l from movimento_bancario where id_conta_corrente = 9501 order by 1")
                .stream().map(l -> l.get("l") + ";").reduce("", String::concat));
        assertEquals("1030.00 40.00 | 500.00 0.00", texto("select concat_ws(' | ', (select concat_ws(' ', round(saldo, 2), round(entradas, 2)) from conta_corrente where id_conta_corrente = 9501),"
                + " (select concat_ws(' ', round(saldo, 2), round(entradas, 2)) from conta_corrente where id_conta_corrente = 9502))"));

        clicar("btnTransferencias");
        InicioPdv.fx(() -> {
            ((CheckBox) no("cbFluxoCaixa")).setSelected(true);
            return null;
        });
        digitar("iptValor", "5,00");
        digitar("iptObservacao", "livro");
        clicar("btnConfirmarFluxo");
        esperar(() -> no("cbBanco") == null, "a transferência ao livro caixa fechada");
        assertEquals("Transferência de Fundos: livro Sangria D 1 9501 5.00", ultimo());
        assertEquals("5.00", valor("select saldo from caixa where tipo = 'L' and id_usuario = " + U).setScale(2).toString());
        assertEquals("65.00", saldo());
    }
}
