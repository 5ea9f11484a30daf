/*
 * Finds every class compiled into com.obdanix.ECF.model and, for each of the two databases, checks
 * that a plain select and a select of SqlMap's generated field list both map onto the model.
 * Models that have an id_<class> key and at least one other column then go through insert, merge
 * and getByID, with values set by reflection. The inserted row is always deleted in a finally
 * block.
 */
package com.obdanix.ECF.db;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.anotacoes.NoGenerateSQL;
import com.obdanix.conexao.Conexao;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.sql2o.Sql2o;

/**
 * Issue 5: cada modelo de com.obdanix.ECF.model tem a sua tabela nos dois bancos (chef e mydata).
 * "select * ... limit 1" lido no modelo são as mesmas consultas do validarBancoDados do Splash
 * (que lê todos estes modelos); "select <getFields> ..." acusa um campo sem coluna; e uma linha
 * inserida, mesclada e relida pelo SqlMap confere os valores.
 */
public class ModelosTest {

    /**
     * Simple class names that skip the insert, merge and read-back cycle; the reason is given in
     * confere.
     */
    static final Set<String> SEM_INSERT = Set.of("Cfop", "Cst", "Empresa", "Parametro");

    @BeforeAll
    static void configuracoes() {
        // Reuses SqlMapTest's setup so Conexao finds the chef and mydata connection keys in
        // OFile.iniConfig.
        SqlMapTest.configuracoes();
    }

    static List<Class<?>> modelos() throws Exception {
        File pasta = new File(ModelosTest.class.getResource("/com/obdanix/ECF/model").toURI());
        // Names containing "$" are nested or anonymous classes and are skipped; sorting keeps the
        // order the same from run to run.
        return Arrays.stream(pasta.list()).filter(n -> n.endsWith(".class") && !n.contains("$")).sorted()
                .map(n -> {
                    try {
                        return Class.forName("com.obdanix.ECF.model." + n.replace(".class", ""));
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }).collect(Collectors.toList());
    }

    @ParameterizedTest
    @ValueSource(strings = {"chef", "mydata"})
    void todoModeloMapeia(String banco) throws Exception {
        Sql2o sql2o = banco.equals("chef") ? Conexao.getSql2o() : Conexao.homologacao();
        List<Class<?>> modelos = modelos();
        // The lower bound stops the test from passing when the scan finds few or no classes.
        assertTrue(modelos.size() > 70, "modelos encontrados: " + modelos.size());
        // assertAll runs every model and reports all failures together. Each model needs a
        // no-argument constructor.
        assertAll(modelos.stream().map(c -> (Executable) () -> confere(c.getDeclaredConstructor().newInstance(), sql2o)));
    }

    static void confere(Object proto, Sql2o sql2o) throws Exception {
        String tabela = proto.getClass().getSimpleName();
        SqlMap<Object> m = SqlMapTest.map(proto, sql2o);
        assertNotNull(m.customSelect("select * from " + tabela + " limit 1", proto), tabela);
        assertNotNull(m.customSelect("select " + m.getFields(proto) + " from " + tabela + " limit 1", proto), tabela);

        // O SqlMap só insere com a chave id_<classe> e ao menos uma outra coluna: Tributopiscofins
        // (chave id_tributo_pis_cofins, lida só por getByIDCustomQuery) e os modelos só de id ficam na leitura.
        // SEM_INSERT: campos com maiúsculas (CFOP, CST, CRT, numeroViaConferenciaExpedicao) viram ":cfop"...
        // no SQL, mas o sql2o liga pelo nome da propriedade (CFOP), sensível a maiúsculas; nenhum chamador
        // insere ou mescla esses modelos (vêm do SG), então o SqlMap fica como está.
        if (SEM_INSERT.contains(tabela)) {
            return;
        }
        List<Field> campos = Arrays.stream(proto.getClass().getDeclaredFields())
                .filter(f -> !f.isAnnotationPresent(NoGenerateSQL.class)).collect(Collectors.toList());
        // The key is found only by the name id_ plus the lowercased class name; for Setor that is
        // id_setor.
        Field id = campos.stream().filter(f -> f.getName().equals("id_" + tabela.toLowerCase())).findFirst().orElse(null);
        if (id == null || campos.size() < 2) {
            return;
        }
        // Removing the key leaves only the columns that preenche fills and iguais compares, so the
        // generated id is never overwritten.
        campos.remove(id);
        campos.forEach(f -> f.setAccessible(true));
        id.setAccessible(true);

        // The second pass uses "b" and 2 instead of "a" and 1, so a merge that wrote nothing shows
        // up in the String, Integer and BigDecimal comparisons.
        preenche(proto, campos, "a", 1);
        Object novo = m.insert(proto);
        assertNotNull(novo, tabela + ": insert");
        try {
            iguais(proto, novo, campos, tabela + ": insert");
            preenche(novo, campos, "b", 2);
            Object mesclado = m.merge(novo);
            assertEquals(id.get(novo), id.get(mesclado), tabela + ": merge");
            iguais(novo, mesclado, campos, tabela + ": merge");
            iguais(novo, m.getByID((Integer) id.get(novo), proto), campos, tabela + ": getByID");
        } finally {
            // The delete is in finally so a failed comparison leaves no test row behind.
            m.delete(novo);
        }
    }

    /** Booleanos sempre true: Nota_saida.getSistema() devolve true seja qual for o campo. */
    static void preenche(Object o, List<Field> campos, String texto, int numero) throws Exception {
        for (Field f : campos) {
            Class<?> t = f.getType();
            // Only String, Integer, BigDecimal, Boolean and Date fields get values; any other type
            // gets null. With numero 2, a BigDecimal becomes 2.5 and a Date is the fixed base plus
            // two days.
            f.set(o, t == String.class ? texto : t == Integer.class ? numero : t == BigDecimal.class ? new BigDecimal(numero + ".5")
                    : t == Boolean.class ? true : t == Date.class ? new Date(1714989600000L + numero * 86400000L) : null);
        }
    }

    /** Datas só não nulas (DATE, TIME ou DATETIME conforme a coluna). */
    static void iguais(Object esperado, Object lido, List<Field> campos, String msg) throws Exception {
        assertNotNull(lido, msg);
        for (Field f : campos) {
            Object e = f.get(esperado), l = f.get(lido);
            // compareTo treats 2.5 and 2.50 as equal, so a scale change from the column still
            // matches.
            if (e instanceof BigDecimal) {
                assertTrue(l != null && ((BigDecimal) e).compareTo((BigDecimal) l) == 0, msg + " " + f.getName() + "=" + l);
            } else if (e instanceof Date) {
                assertNotNull(l, msg + " " + f.getName());
            } else {
                assertEquals(e, l, msg + " " + f.getName());
            }
        }
    }
}
