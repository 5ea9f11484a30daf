/*
 * Inserts three company-1 products, two with evento Normal and one with Pizza, then works the
 * Terminal screen that opens after login. It filters by code and by description and moves products
 * between the available and main tables. It then switches the terminal type to Garçon, which drops
 * Recebimento from the menu, and fills the fields of each tab. After saving, it reads Config.ini
 * back through config(). Finally it reopens the screen, types a new number and checks that
 * Cancelar closes the screen without writing. Product ids 9631 to 9633 are deleted in finally.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Produto;
import com.obdanix.conexao.Sessao;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.ini4j.Ini;
import org.junit.jupiter.api.Test;

/**
 * Job 4: Terminal carrega, move produtos entre as tabelas (filtro por descrição ou código), troca
 * o tipo de terminal, edita cada aba, grava no Config.ini cifrado e cancela sem gravar.
 */
public class TerminalControllerTest extends ConfiguradorFx {

    /**
     * The cast is unchecked because lookup returns a raw TableView.
     */
    @SuppressWarnings("unchecked")
    TableView<Produto> tabela(String id) {
        return lookup(id).queryAs(TableView.class);
    }

    /**
     * Finds a product by referencia among the table's current items. orElseThrow fails the test
     * when a filter or a move has left that product out.
     */
    Produto produto(String id, String referencia) {
        return tabela(id).getItems().stream().filter(p -> referencia.equals(p.getReferencia())).findFirst().orElseThrow();
    }

    @Test
    void editaGravaECancela() throws Exception {
        sql("chef", "insert into produto (id_produto, referencia, descricao, vende, evento, id_empresa) values "
                + "(9631, 'T9631', 'Teste Terminal Alfa', 1, 'Normal', 1), (9632, 'T9632', 'Teste Terminal Beta', 1, 'Normal', 1), "
                + "(9633, 'T9633', 'Teste Terminal Gama', 1, 'Pizza', 1)");
        try {
            entra("admin", "admin");
            // Lowercase t9632 still finds referencia T9632, so the code filter ignores case.
            escreve("#txt_filtroProdutos", "t9632");
            assertEquals(1, tabela("#tb_produtos").getItems().size());
            // The double-click moves T9632 to the main table, which is why the following
            // description filter finds one row instead of two.
            duploClique(tabela("#tb_produtos"), produto("#tb_produtos", "T9632"));
            escreve("#txt_filtroProdutos", "Teste Terminal");
            assertEquals(1, tabela("#tb_produtos").getItems().size()); // Alfa; Gama (Pizza) fica fora
            // The selection is set on the FX thread, and the Adicionar and Remover buttons act on
            // it.
            interact(() -> tabela("#tb_produtos").getSelectionModel().select(produto("#tb_produtos", "T9631")));
            clica("Adicionar >");
            interact(() -> tabela("#tb_produtosPrincipais").getSelectionModel().select(produto("#tb_produtosPrincipais", "T9631")));
            clica("< Remover");
            // Adicionar followed by Remover puts Alfa back in the available table. This
            // double-click moves it again, leaving T9632 then T9631 in the main table, the order
            // Config.ini must keep.
            duploClique(tabela("#tb_produtos"), produto("#tb_produtos", "T9631"));
            assertEquals(2, tabela("#tb_produtosPrincipais").getItems().size());

            escreve("#txt_numTerminal", "7");
            escolhe("#cbx_tipoTerminal", "Garçon");
            // Choosing Garçon rebuilds the main menu at once, before anything is saved.
            assertFalse(Sessao.home.vBox.getChildren().contains(Sessao.home.btnRecebimento));
            clica("#chMicroTerminal");
            escolhe("#cbx_mesaComanda", "Comanda");
            clica("#btn_pedeNumMesa");
            clica("#chx_chequeGeraTroco");
            clica("#chx_requerSenhaGarcon");
            escreve("#iptConexao", "127.0.0.1");
            escreve("#txt_url", "http://127.0.0.1");
            clica("#btn_salvar");
            assertEquals("Parametros salvos com sucesso!", fechaDialogo());

            Ini c = config();
            assertEquals("7", c.get("Terminal", "terminal"));
            assertEquals("Garçon", c.get("Terminal", "tipoECF"));
            // Referencias are listed in the order they reached the main table, joined by a comma
            // and a space.
            assertEquals("T9632, T9631", c.get("Terminal", "produtos_em_tela"));
            // Comanda is stored as the single letter c.
            assertEquals("c", c.get("Mesa/Comanda", "mesa_comanda"));
            assertEquals("1", c.get("Mesa/Comanda", "pedeNumMesa"));
            assertEquals("1", c.get("Caixa", "cheque_gera_troco"));
            assertEquals("1", c.get("Autorizacoes", "requerSenhaGarcon"));
            assertEquals("127.0.0.1", c.get("MicroTerminal", "ipConexao"));
            assertEquals("http://127.0.0.1", c.get("Configuracoes", "url_sg"));

            // Reopening the screen must show the saved values. The number 9 is then typed and
            // cancelled, so the screen must close and Config.ini must still hold 7.
            clica("#btnTerminal");
            assertEquals("7", lookup("#txt_numTerminal").queryAs(TextField.class).getText());
            assertEquals("Garçon", lookup("#cbx_tipoTerminal").queryAs(ComboBox.class).getValue());
            escreve("#txt_numTerminal", "9");
            clica("#btn_cancelar");
            assertFalse(lookup("#txt_numTerminal").tryQuery().isPresent());
            assertEquals("7", config().get("Terminal", "terminal"));
        } finally {
            sql("chef", "delete from produto where id_produto in (9631, 9632, 9633)");
        }
    }
}
