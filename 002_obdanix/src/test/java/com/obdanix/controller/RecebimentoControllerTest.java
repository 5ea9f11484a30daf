/*
 * Inserts the same payment form, 9661 with usado_ecf 0, into both chef and mydata. It ticks the
 * form on the Recebimento screen, saves, and reads usado_ecf back from each database, passing the
 * database name as the message. The rows are deleted from both databases in finally.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.model.Forma_quitacao;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableRow;

import org.junit.jupiter.api.Test;

/**
 * Job 6: marcar usado_ecf de uma forma de recebimento e gravar nos dois bancos.
 */
public class RecebimentoControllerTest extends ConfiguradorFx {

    /**
     * Climbs from a cell's node up to its TableRow and returns that row's Forma_quitacao. A node
     * that is not inside any row reaches a null parent, and the next getParent throws
     * NullPointerException.
     */
    static Forma_quitacao forma(Node n) {
        while (!(n instanceof TableRow)) {
            n = n.getParent();
        }
        return (Forma_quitacao) ((TableRow<?>) n).getItem();
    }

    @Test
    void marcaEGravaNosDoisBancos() throws Exception {
        for (String banco : new String[]{"chef", "mydata"}) {
            sql(banco, "insert into forma_quitacao (id_forma_quitacao, descricao, forma, usar, usado_ecf, id_empresa) "
                    + "values (9661, 'Teste Formas 9661', 'X', 'R', 0, 1)");
        }
        try {
            entra("admin", "admin");
            clica("#btnRecebimento");
            // Picks the checkbox whose row holds form 9661. Every .check-box the lookup meets must
            // sit in a table row, or forma throws.
            CheckBox marca = lookup(".check-box").match((CheckBox c) -> forma(c).getId_forma_quitacao() == 9661).query();
            assertFalse(marca.isSelected());
            clica(marca);
            clica("#btn_salvar");
            assertEquals("Formas de Recebimento atualizadas com sucesso!", fechaDialogo());
            for (String banco : new String[]{"chef", "mydata"}) {
                assertEquals(true, valor(banco, "select usado_ecf from forma_quitacao where id_forma_quitacao = 9661"), banco);
            }
        } finally {
            for (String banco : new String[]{"chef", "mydata"}) {
                sql(banco, "delete from forma_quitacao where id_forma_quitacao = 9661");
            }
        }
    }
}
