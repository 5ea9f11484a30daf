package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Produto;
import com.obdanix.conexao.Sessao;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.ini4j.Ini;
import org.junit.jupiter.api.Test;
import org.testfx.matcher.control.LabeledMatchers;

/**
 * Job 4: Terminal carrega, move produtos entre as tabelas (filtro por descrição ou código), troca
 * o tipo de terminal, edita cada aba, grava no Config.ini cifrado e cancela sem gravar.
 */
public class TerminalControllerTest extends ConfiguradorFx {

    void aba(String texto) {
        clickOn(lookup(".tab-label").match(LabeledMatchers.hasText(texto)).queryLabeled());
    }

    void linha(String tabela, String referencia, boolean duplo) {
        TableRow<Produto> r = from(lookup(tabela).queryAs(TableView.class)).lookup(".table-row-cell")
                .match((TableRow<Produto> t) -> t.getItem() != null && referencia.equals(t.getItem().getReferencia())).query();
        if (duplo) {
            doubleClickOn(r);
        } else {
            clickOn(r);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void editaGravaECancela() throws Exception {
        sql("chef", "insert into produto (id_produto, referencia, descricao, vende, evento, id_empresa) values "
                + "(9631, 'T9631', 'Teste Terminal Alfa', 1, 'Normal', 1), (9632, 'T9632', 'Teste Terminal Beta', 1, 'Normal', 1), "
                + "(9633, 'T9633', 'Teste Terminal Gama', 1, 'Pizza', 1)");
        try {
            entra("admin", "admin");
            TableView<Produto> produtos = lookup("#tb_produtos").queryAs(TableView.class);
            clickOn("#txt_filtroProdutos").write("t9632");
            assertEquals(1, produtos.getItems().size());
            linha("#tb_produtos", "T9632", true);
            clickOn("#txt_filtroProdutos").write("Teste Terminal");
            assertEquals(1, produtos.getItems().size()); // Alfa; Gama (Pizza) fica fora
            linha("#tb_produtos", "T9631", false);
            clickOn("Adicionar >");
            linha("#tb_produtosPrincipais", "T9631", false);
            clickOn("< Remover");
            linha("#tb_produtos", "T9631", true);
            assertEquals(2, lookup("#tb_produtosPrincipais").queryAs(TableView.class).getItems().size());

            doubleClickOn("#txt_numTerminal").write("7");
            clickOn("#cbx_tipoTerminal").clickOn("Garçon");
            assertFalse(Sessao.home.vBox.getChildren().contains(Sessao.home.btnRecebimento));
            clickOn("Utiliza MicroTerminal");
            aba("Mesa/Comanda");
            clickOn("#cbx_mesaComanda").clickOn("Comanda");
            clickOn("#btn_pedeNumMesa");
            aba("Caixa");
            clickOn("#chx_chequeGeraTroco");
            aba("Autorizações");
            clickOn("#chx_requerSenhaGarcon");
            aba("MicroTerminal");
            clickOn("#iptConexao").write("127.0.0.1");
            aba("Configurações");
            clickOn("#txt_url").write("http://127.0.0.1");
            clickOn("#btn_salvar");
            assertEquals("Parametros salvos com sucesso!", fechaDialogo());

            Ini c = config();
            assertEquals("7", c.get("Terminal", "terminal"));
            assertEquals("Garçon", c.get("Terminal", "tipoECF"));
            assertEquals("T9632, T9631", c.get("Terminal", "produtos_em_tela"));
            assertEquals("1", c.get("Terminal", "microTerminal"));
            assertEquals("c", c.get("Mesa/Comanda", "mesa_comanda"));
            assertEquals("1", c.get("Mesa/Comanda", "pedeNumMesa"));
            assertEquals("1", c.get("Caixa", "cheque_gera_troco"));
            assertEquals("1", c.get("Autorizacoes", "requerSenhaGarcon"));
            assertEquals("127.0.0.1", c.get("MicroTerminal", "ipConexao"));
            assertEquals("http://127.0.0.1", c.get("Configuracoes", "url_sg"));
            assertEquals("1", c.get("Configuracoes", "setor"));
            assertEquals("chef", c.get("Configuracoes", "nomeBanco"));

            clickOn("#btnTerminal");
            assertEquals("7", lookup("#txt_numTerminal").queryAs(TextField.class).getText());
            assertEquals("Garçon", lookup("#cbx_tipoTerminal").queryAs(ComboBox.class).getValue());
            assertEquals(2, lookup("#tb_produtosPrincipais").queryAs(TableView.class).getItems().size());
            doubleClickOn("#txt_numTerminal").write("9");
            clickOn("#btn_cancelar");
            assertNull(lookup("#txt_numTerminal").tryQuery().orElse(null));
            assertEquals("7", config().get("Terminal", "terminal"));
        } finally {
            sql("chef", "delete from produto where id_produto in (9631, 9632, 9633)");
        }
    }
}
