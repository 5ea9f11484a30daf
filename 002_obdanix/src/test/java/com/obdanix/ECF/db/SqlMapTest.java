/*
 * Runs one full SqlMap CRUD cycle on the Setor model against the chef database, then checks each
 * typed custom-query helper against the row it inserted. configuracoes fills OFile.iniConfig with
 * the keys Conexao reads, taking host and port from system properties, and ModelosTest reuses it.
 */
package com.obdanix.ECF.db;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.OFile;
import com.obdanix.ECF.model.Setor;
import com.obdanix.conexao.Conexao;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import org.ini4j.Ini;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sql2o.Sql2o;

/**
 * SqlMap sobre o MariaDB do setup.sh, montado como DefaultDAO o monta. Host e porta vêm das
 * propriedades db.host / db.port (padrão 127.0.0.1:3306).
 */
public class SqlMapTest {

    /** [Configuracoes] como o configurador grava: Conexao.getSql2o() = chef, homologacao() = mydata. */
    @BeforeAll
    static void configuracoes() {
        // A new in-memory Ini replaces whatever was loaded, so nothing is read from Config.ini on
        // disk.
        OFile.iniConfig = new Ini();
        String host = System.getProperty("db.host", "127.0.0.1"), porta = System.getProperty("db.port", "3306");
        OFile.iniConfig.put("Configuracoes", "ip_server", host);
        OFile.iniConfig.put("Configuracoes", "port_server", porta);
        OFile.iniConfig.put("Configuracoes", "nomeBanco", "chef");
        OFile.iniConfig.put("Configuracoes", "ipServidorReferencia", host);
        OFile.iniConfig.put("Configuracoes", "port_serverReferencia", porta);
        OFile.iniConfig.put("Configuracoes", "bancoReferencia", "mydata");
    }

    static <T> SqlMap<T> map(T proto, Sql2o sql2o) {
        // Each call opens a new connection from sql2o for the map.
        return new SqlMap<>(proto, sql2o.open(), sql2o);
    }

    @Test
    void crudECustomQueries() throws Exception {
        SqlMap<Setor> s = map(new Setor(), Conexao.getSql2o());
        // The id is passed as null so the database assigns it; the object returned by insert
        // carries the generated id.
        Setor novo = s.insert(new Setor(null, 1, "Teste SqlMap", false));
        assertNotNull(novo.getId_setor());
        int id = novo.getId_setor();
        try {
            assertEquals("Teste SqlMap", s.getByID(id, new Setor()).getDescricao());

            novo.setDescricao("Teste SqlMap 2");
            novo.setInativo(true);
            Setor mesclado = s.merge(novo);
            assertEquals(id, mesclado.getId_setor());
            assertEquals("Teste SqlMap 2", mesclado.getDescricao());
            assertTrue(mesclado.getInativo());

            // Every helper query below reuses this filter, so each one must see exactly the one
            // row inserted above.
            String onde = " from setor where id_setor = " + id;
            List<Setor> lista = s.customSelect("select *" + onde, new Setor());
            assertEquals(1, lista.size());
            assertEquals("Teste SqlMap 2", lista.get(0).getDescricao());

            assertEquals(1, s.CustomQueryInteger("select count(*)" + onde));
            assertEquals("Teste SqlMap 2", s.CustomQueryString("select descricao" + onde));
            assertTrue(s.CustomQueryBoolean("select inativo" + onde));
            assertEquals(List.of("Teste SqlMap 2"), s.CustomQueryListString("select descricao" + onde));
            assertEquals(List.of(id), s.CustomQueryListInteger("select id_setor" + onde));
            // The row's id_empresa divided by 4 must be 0.25, so id_empresa is 1, the second
            // constructor argument; compareTo ignores scale.
            assertEquals(0, new BigDecimal("0.25").compareTo(s.CustomQueryBigdecimal("select id_empresa / 4 as valor" + onde)));
            // sum over no rows is SQL NULL, and the helper must turn it into BigDecimal.ZERO
            // rather than null.
            assertEquals(BigDecimal.ZERO, s.CustomQueryBigdecimal("select sum(id_empresa) from setor where id_setor = -1"));
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 07:08:09"),
                    s.CustomQueryDate("select cast('2024-05-06 07:08:09' as datetime)"));

            // CustomMerge runs a raw update, and rereading the row with getByID confirms it
            // reached the table.
            s.CustomMerge("update setor set descricao = 'Teste CustomMerge' where id_setor = " + id);
            assertEquals("Teste CustomMerge", s.getByID(id, new Setor()).getDescricao());
        } finally {
            s.delete(novo);
        }
        // After the delete in finally, getByID must return null for that id.
        assertNull(s.getByID(id, new Setor()));
    }
}
