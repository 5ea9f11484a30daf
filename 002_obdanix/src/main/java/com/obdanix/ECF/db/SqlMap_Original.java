/*
 * Generates SQL from an entity's declared fields by reflection and runs it through sql2o, mostly
 * on the Connection handed to the constructor. The table name is the class's simple name, each
 * column is a lowercased field name, the key column is "id_" plus the lowercased simple name, and
 * fields marked @NoGenerateSQL are left out. Named parameters such as ":nome" are filled by
 * sql2o's bind(obj) from the object's own properties. insert and merge read the row back after
 * writing it, so callers get the stored state. Most methods catch failures, print or log them or
 * show a Swing dialog, and return null instead of throwing.
 */
package com.obdanix.ECF.db;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.OUtils;
import com.obdanix.ECF.anotacoes.NoGenerateSQL;
import com.obdanix.ECF.model.Bairro;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Regiao;
import com.obdanix.ECF.model.Regiao_bairro;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.sql2o.Connection;
import org.sql2o.Query;
import org.sql2o.Sql2o;
import org.sql2o.Sql2oException;

/**
 * Objetivo: Classe para manipular o nosso objeto através do SQL<br>
 */
public class SqlMap_Original<T> {

    /**
     * Classe a ser manipulada
     */
    private T t;
    /**
     * Shared by every method except insert(T, Sql2o), which opens its own connection, and
     * mergeToBatch, which opens a new transaction from this connection's Sql2o.
     */
    private final Connection con;
    private static org.sql2o.Sql2o sql2o;

    /**
     * No query runs here; the runtime class of the stored instance later decides the table and
     * result type for list(), list(Integer), customSelect(String) and getFields().
     */
    public SqlMap_Original(T t, Connection con) {
        this.t = t;
        this.con = con;
    }

    /**
     * Metodo para Inserir no Banco de Dados com NAMED PARAMETERS<br>
     * Este metodo IGNORA os campos que contem @NoGenerateSQL<br>
     *
     * @param obj Objeto a ser inserido
     */
    public T insert(T obj) {

        // Column names and placeholders grow in step: for a class Item with fields id_item, nome
        // and preco, the loop gives "nome,preco," and ":nome,:preco,", and id_item is skipped so
        // the database assigns the key.
        StringBuilder fields = new StringBuilder();
        StringBuilder params = new StringBuilder();
        // The comparison uses lowercase on both sides, so a field named ID_Item is also treated as
        // the key and left out.
        String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();
        for (Field f : obj.getClass().getDeclaredFields()) {

            String fieldName = f.getName().toLowerCase();

            if (!fieldName.equals(idClass)) {
                if (!f.isAnnotationPresent(NoGenerateSQL.class)) {
                    fields.append(fieldName).append(",");
                    params.append(":").append(fieldName).append(",");
                }

            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append(obj.getClass().getSimpleName());
        sb.append(" (");
        // The substring drops the trailing comma; if no field is left after the key and annotated
        // fields are removed, length() - 1 is -1, and the StringIndexOutOfBoundsException is
        // thrown here, before the try below can catch it.
        sb.append(fields.toString().substring(0, fields.length() - 1));
        sb.append(")");
        sb.append("values(");
        sb.append(params.toString().substring(0, params.length() - 1));
        sb.append(")");

        try {
            // reinicia o auto incremento das tabelas de cadastro antes de inserir
            if (obj instanceof Cliente) {
                // The checks are separate ifs rather than else-ifs, so an object that is an
                // instance of several of these types runs each matching ALTER before the insert.
                con.createQuery("ALTER TABLE cliente AUTO_INCREMENT = 0").executeUpdate();
            }
            if (obj instanceof Cidade) {
                con.createQuery("ALTER TABLE cidade AUTO_INCREMENT = 0").executeUpdate();
            }
            if (obj instanceof Bairro) {
                con.createQuery("ALTER TABLE bairro AUTO_INCREMENT = 0").executeUpdate();
            }
            if (obj instanceof Regiao) {
                con.createQuery("ALTER TABLE regiao AUTO_INCREMENT = 0").executeUpdate();
            }
            if (obj instanceof Regiao_bairro) {
                con.createQuery("ALTER TABLE regiao_bairro AUTO_INCREMENT = 0").executeUpdate();
            }

            // Passing true to createQuery asks sql2o to return generated keys, and getKey reads
            // the new id as an Integer so the row can be read back.
            Integer idRetorno = (Integer) con.createQuery(sb.toString(), true).bind(obj).executeUpdate().getKey(Integer.class);
            // The reload gives the caller the row as stored, including the generated key; if it
            // fails, getByID shows its own dialog and returns null, and that null is passed
            // straight back to the caller.
            obj = getByID(idRetorno, obj);
            fields = null;
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("ERRO AO EXECUTAR O INSERT VERIFIQUE O LOG");
            LogUtils.errorOnly(e);
            return null;
        }

    }
    
    /**
     * Builds the same INSERT text as insert for each element but creates the Query only from the
     * first element's text; later elements are bound into that same query, so all elements are
     * expected to share one class. After executeBatch, commit(false) commits without closing the
     * shared connection. With an empty list no batch runs but commit is still called.
     */
    public void insertToBatch(List<T> list) {

        Query query = null;
        try {
            for (T obj : list) {
                StringBuilder fields = new StringBuilder();
                StringBuilder params = new StringBuilder();
                String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();
                for (Field f : obj.getClass().getDeclaredFields()) {

                    String fieldName = f.getName().toLowerCase();

                    if (!fieldName.equals(idClass)) {

                        if (!f.isAnnotationPresent(NoGenerateSQL.class)) {

                            fields.append(fieldName).append(",");
                            params.append(":").append(fieldName).append(",");

                        }

                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append("insert into ").append(obj.getClass().getSimpleName());
                sb.append(" (");
                sb.append(fields.toString().substring(0, fields.length() - 1));
                sb.append(")");
                sb.append("values(");
                sb.append(params.toString().substring(0, params.length() - 1));
                sb.append(")");
                
                // uma unica query acumula todos os objetos no batch
                if (query == null) {
                    query = con.createQuery(sb.toString(), true);
                }
                // Each bind/addToBatch pair records one row of parameters; nothing reaches the
                // database until executeBatch.
                query = query.bind(obj).addToBatch();
                
                fields = null;
            }
            
            if (query != null) {
                query.executeBatch();
            }
            con.commit(false);
        } catch (Exception e) {
            // Errors are only logged, not rethrown, so the caller cannot tell whether the batch or
            // the commit failed.
            e.printStackTrace();
            LogUtils.error("ERRO AO EXECUTAR O INSERT VERIFIQUE O LOG");
            LogUtils.errorOnly(e);
        }

    }

    /**
     * Same INSERT text as insert, without the AUTO_INCREMENT resets, without reading back the key
     * and without the reload; failures are logged and swallowed, so the method gives no sign of
     * success or failure.
     */
    public void insertnoreturn(T obj) {

        StringBuilder fields = new StringBuilder();
        StringBuilder params = new StringBuilder();
        String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();
        for (Field f : obj.getClass().getDeclaredFields()) {

            String fieldName = f.getName().toLowerCase();

            if (!fieldName.equals(idClass)) {

                if (!f.isAnnotationPresent(NoGenerateSQL.class)) {

                    fields.append(fieldName).append(",");
                    params.append(":").append(fieldName).append(",");

                }

            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append(obj.getClass().getSimpleName());
        sb.append(" (");
        sb.append(fields.toString().substring(0, fields.length() - 1));
        sb.append(")");
        sb.append("values(");
        sb.append(params.toString().substring(0, params.length() - 1));
        sb.append(")");

        try {
            con.createQuery(sb.toString(), true).bind(obj).executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("ERRO AO EXECUTAR O INSERT VERIFIQUE O LOG");
            LogUtils.errorOnly(e);
        }

    }

    /**
     * Metodo para Inserir no Banco de Dados com NAMED PARAMETERS<br>
     * Este metodo IGNORA os campos que contem @NoGenerateSQL<br>
     *
     * @param obj Objeto a ser inserido
     * @param conn Conexao usada para o insert
     */
    public T insert(T obj, Sql2o conn) {

        // Builds the same INSERT as insert(T) but runs it on a connection opened from the given
        // Sql2o and closed in the finally block; the ALTER statements are not run on this path.
        StringBuilder fields = new StringBuilder();
        StringBuilder params = new StringBuilder();
        for (Field f : obj.getClass().getDeclaredFields()) {

            String fieldName = f.getName().toLowerCase();
            String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();

            if (!fieldName.equals(idClass)) {
                if (!f.isAnnotationPresent(NoGenerateSQL.class)) {
                    fields.append(fieldName).append(",");
                    params.append(":").append(fieldName).append(",");
                }
            }

        }
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append(obj.getClass().getSimpleName());
        sb.append(" (");
        sb.append(fields.toString().substring(0, fields.length() - 1));
        sb.append(")");
        sb.append("values(");
        sb.append(params.toString().substring(0, params.length() - 1));
        sb.append(")");
        // Opened after the SQL text is built, so a failure while building the text leaves no
        // connection open.
        Connection con = conn.open();

        try {
            Integer idRetorno = (Integer) con.createQuery(sb.toString(), true).bind(obj).executeUpdate().getKey(Integer.class);
            // getByID reads the row back through the instance field con, not through the
            // connection opened above.
            obj = getByID(idRetorno, obj);
            fields = null;
            params = null;
            return obj;
        } catch (Exception e) {
            // Unlike insert(T), failures here go to a dialog and the console rather than to
            // LogUtils.
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        } finally {
            con.close();
        }

    }

    /**
     * Metodo para alterar o banco de dados com NAMED PARAMETERS<br>
     * Este metodo IGNORA os campos que contem @NoGenerateSQL<br>
     *
     * @param obj Objeto a ser alterado
     */
    public T merge(T obj) {

        StringBuilder fields = new StringBuilder();
        String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();

        // countFields is the number of declared fields minus one for the key; countRepeat counts
        // the columns already written, and the column for which countRepeat is not below
        // countFields gets no comma. With fields id_item, nome, preco: countFields is 2, nome (1 <
        // 2) gets a comma and preco (2) does not, giving "nome=:nome,preco=:preco".
        int countFields = obj.getClass().getDeclaredFields().length;
        countFields--;
        int countRepeat = 1;
        for (Field f : obj.getClass().getDeclaredFields()) {

            String fieldName = f.getName().toLowerCase();

            if (!fieldName.equals(idClass)) {

                if (!f.isAnnotationPresent(NoGenerateSQL.class)) {

                    if (countRepeat < countFields) {
                        fields.append(fieldName).append("=:").append(fieldName).append(",");
                    } else {
                        fields.append(fieldName).append("=:").append(fieldName);
                    }
                    countRepeat++;

                }

            }
        }
        String saida = "";
        // When annotated fields lower the number of written columns, the last one still carries a
        // comma: with id_item, nome, preco and an annotated total, countFields is 3, both nome and
        // preco get commas, and this strip removes the last one.
        if (fields.toString().endsWith(",")) {
            saida = fields.substring(0, fields.length() - 1);
        } else {
            saida = fields.toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("update ").append(obj.getClass().getSimpleName());
        sb.append(" SET ").append(saida);
        // The key value for the WHERE clause comes from the same bind(obj) as the SET values, so
        // obj must have its id filled in.
        sb.append(" where ").append(idClass).append(" = ").append(":").append(idClass);
        try {
            if (con.getJdbcConnection().isClosed()) {

            }
        } catch (SQLException ex) {
            Logger.getLogger(SqlMap_Original.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            con.createQuery(sb.toString(), true).bind(obj).executeUpdate();
            // After the update the row is selected again by key, using the getFields(obj) column
            // list, and mapped onto obj's class, so the returned object reflects the stored
            // values. Only Sql2oException is caught, so other runtime exceptions reach the caller.
            obj = con.createQuery("select " + getFields(obj) + " from " + obj.getClass().getSimpleName() + " where " + idClass + " = :" + idClass).bind(obj).executeAndFetchFirst((Class<T>) obj.getClass());
            fields = null;
            return obj;
        } catch (Sql2oException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Builds one UPDATE from the class of the separate obj argument, then binds every list element
     * into a single batch. It runs in its own transaction opened from this.con's Sql2o, and
     * try-with-resources closes it on exit. commit(true) commits and closes it. Failures are
     * rethrown wrapped in RuntimeException, unlike most methods here.
     */
    public void mergeToBatch(List<T> list, Object obj) {

        try (Connection con = this.con.getSql2o().beginTransaction()) {
            String campos = "";
            StringBuilder sb = new StringBuilder();
            StringBuilder fields = new StringBuilder();
            String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();

            int countFields = obj.getClass().getDeclaredFields().length;
            countFields--;
            for (Field f : obj.getClass().getDeclaredFields()) {

                String fieldName = f.getName().toLowerCase();

                if (!fieldName.equals(idClass)) {

                    if (!f.isAnnotationPresent(NoGenerateSQL.class)) {

                        if (list.indexOf(f) < countFields) {
                            fields.append(fieldName).append("=:").append(fieldName).append(",");
                        } else {
                            fields.append(fieldName).append("=:").append(fieldName);
                        }

                    }

                }
            }

            // Any trailing comma left by the column loop is removed here, so the SET list ends
            // with a column assignment.
            if (fields.toString().endsWith(",")) {
                campos = fields.substring(0, fields.length() - 1);
            } else {
                campos = fields.toString();
            }
            
            sb.append("UPDATE ").append(obj.getClass().getSimpleName());
            sb.append(" SET ").append(campos);
            sb.append(" WHERE ").append(idClass).append(" = ").append(":").append(idClass);
            // No generated-keys flag is passed because an UPDATE produces no new keys.
            Query query = con.createQuery(sb.toString());
            
            fields = null;
            
            for (T obj2 : list) {
                // Each element's properties fill the SET placeholders and :id_<class>, so every
                // element must carry its key.
                query.bind(obj2).addToBatch();
            }
            
            query.executeBatch();
            con.commit(true);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds the SET list with the same counting as merge but skips the read-back; on failure it
     * logs both the exception and the full SQL text and returns normally.
     */
    public void mergenoreturn(T obj) {

        StringBuilder fields = new StringBuilder();
        String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();
        int countFields = obj.getClass().getDeclaredFields().length;
        countFields--;
        int countRepeat = 1;
        for (Field f : obj.getClass().getDeclaredFields()) {

            String fieldName = f.getName().toLowerCase();

            if (!fieldName.equals(idClass)) {

                if (!f.isAnnotationPresent(NoGenerateSQL.class)) {

                    if (countRepeat < countFields) {
                        fields.append(fieldName).append("=:").append(fieldName).append(",");
                    } else {
                        fields.append(fieldName).append("=:").append(fieldName);
                    }
                    countRepeat++;

                }

            }
        }
        String saida = "";
        if (fields.toString().endsWith(",")) {
            saida = fields.substring(0, fields.length() - 1);
        } else {
            saida = fields.toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("update ").append(obj.getClass().getSimpleName());
        sb.append(" SET ").append(saida);
        sb.append(" where ").append(idClass).append(" = ").append(":").append(idClass);
        try {
            con.createQuery(sb.toString(), true).bind(obj).executeUpdate();
        } catch (Sql2oException e) {
            LogUtils.error(e);
            LogUtils.error("Erro ao tentar rodar a query: " + sb.toString());
            e.printStackTrace();
        }

    }

    /**
     * Selects every non-annotated column, key included, from the table named after the stored
     * instance's class and maps each row onto that class, e.g. "select id_item,nome,preco from
     * Item". A failure shows a dialog and returns null rather than an empty list.
     */
    public List<T> list() {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(getFields()).append(" from ").append(t.getClass().getSimpleName());
        try {
            List<T> ts = con.createQuery(sb.toString()).executeAndFetch((Class<T>) t.getClass());
            sb = null;
            return ts;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the caller's SQL unchanged; the StringBuilder only copies it. Result columns are mapped
     * onto the stored instance's class, so their names must match that class's properties.
     */
    public List<T> customSelect(String sql) {
        StringBuilder sb = new StringBuilder();
        sb.append(sql);
        try {
            List<T> ts = con.createQuery(sb.toString()).executeAndFetch((Class<T>) t.getClass());
            sb = null;
            return ts;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The parameter t hides the field, so rows map onto the class of the instance passed in. If
     * the error text mentions "Unknown column", the column name is cut out of the message between
     * a fixed start index and the text "' in 'field list'", shown in a dialog, and System.exit(0)
     * ends the JVM, so the return after it is not reached.
     */
    public List<T> customSelect(String sql, T t) {
        StringBuilder sb = new StringBuilder();
        sb.append(sql);
        try {
            List<T> ts = con.createQuery(sb.toString()).executeAndFetch((Class<T>) t.getClass());
            sb = null;
            return ts;
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getLocalizedMessage();
            if (msg.contains("Unknown column")) {
                try {
                    String mensagem = e.getMessage();
                    String coluna = mensagem.substring(44, mensagem.indexOf("' in 'field list'"));

                    JOptionPane.showMessageDialog(null, "Está faltando a coluna " + coluna + " na tabela " + t.getClass().getSimpleName() + ".\nEntre em contato com o suporte!", "Erro", JOptionPane.ERROR_MESSAGE);
                } catch (Exception exx) {
                    JOptionPane.showMessageDialog(null, exx);
                    LogUtils.error(exx);
                }
                System.exit(0);
                return null;
            } else {
                JOptionPane.showMessageDialog(null, e);
                e.printStackTrace();
                return null;
            }

        }
    }

    /**
     * The limit is appended as text, so list(10) on Item gives "select id_item,nome,preco from
     * Item limit 10".
     */
    public List<T> list(Integer limit) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(getFields()).append(" from ").append(t.getClass().getSimpleName()).append(" limit ").append(limit);
        try {
            List<T> ts = con.createQuery(sb.toString()).executeAndFetch((Class<T>) t.getClass());
            sb = null;
            return ts;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as list(Integer), but the columns, table and result class come from the instance passed
     * in rather than from the stored one.
     */
    public List<T> list(Integer limit, T t) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(getFields(t)).append(" from ").append(t.getClass().getSimpleName()).append(" limit ").append(limit);
        try {
            List<T> ts = con.createQuery(sb.toString()).executeAndFetch((Class<T>) t.getClass());
            sb = null;
            return ts;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The key is bound by name: for Item and id 5 this runs "select ... from Item where id_item =
     * :id_item" with id_item = 5. executeAndFetchFirst gives null when no row matches, so a null
     * result can mean either no row or an error. An "Unknown column" error ends the JVM after the
     * dialog.
     */
    public T getByID(Integer id, T t) {
        String idClass = "id_" + t.getClass().getSimpleName().toLowerCase();
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(getFields(t)).append(" from ").append(t.getClass().getSimpleName());
        sb.append(" where ").append(idClass).append(" = ").append(":").append(idClass);
        try {
            t = con.createQuery(sb.toString()).addParameter(idClass, id).executeAndFetchFirst((Class<T>) t.getClass());
            sb = null;
            return t;
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getLocalizedMessage();
            if (msg.contains("Unknown column")) {
                String mensagem = e.getMessage();
                String coluna = mensagem.substring(44, mensagem.indexOf("' in 'field list'"));

                JOptionPane.showMessageDialog(null, "Está faltando a coluna " + coluna + " na tabela " + t.getClass().getSimpleName() + ".\nEntre em contato com o suporte!", "Erro", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
                return null;
            } else {
                JOptionPane.showMessageDialog(null, e);
                e.printStackTrace();
                return null;
            }

        }
    }

    /**
     * Runs the caller's SQL and maps only the first row onto the class of t. On an "Unknown
     * column" error it exits the JVM like getByID; the final return null exists because the
     * compiler sees that branch completing.
     */
    public T getByIDCustomQuery(String sql, T t) {
        try {
            t = con.createQuery(sql).executeAndFetchFirst((Class<T>) t.getClass());
            return t;
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getLocalizedMessage();
            if (msg.contains("Unknown column")) {
                String mensagem = e.getMessage();
                String coluna = mensagem.substring(44, mensagem.indexOf("' in 'field list'"));

                JOptionPane.showMessageDialog(null, "Está faltando a coluna " + coluna + " na tabela " + t.getClass().getSimpleName() + ".\nEntre em contato com o suporte!", "Erro", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            } else {
                JOptionPane.showMessageDialog(null, e);
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * These scalar helpers each take the first column of the result converted to the requested
     * type; executeAndFetchFirst gives null when there are no rows, and errors also give null
     * after a dialog.
     */
    public java.util.Date CustomQueryDate(String sql) {
        try {
            java.util.Date retorno = con.createQuery(sql).executeAndFetchFirst(java.util.Date.class);
            return retorno;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }

    }

    public Integer CustomQueryInteger(String sql) {
        try {
            Integer retorno = con.createQuery(sql).executeAndFetchFirst(Integer.class);
            return retorno;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }

    }

    public java.lang.String CustomQueryString(String sql) {
        try {
            java.lang.String retorno = con.createQuery(sql).executeAndFetchFirst(java.lang.String.class);
            return retorno;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * The list forms return one converted value per row, in the order the query produces them.
     */
    public List<java.lang.String> CustomQueryListString(String sql) {
        try {
            List<java.lang.String> retorno = con.createQuery(sql).executeAndFetch(java.lang.String.class);
            return retorno;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }

    }

    public List<Integer> CustomQueryListInteger(String sql) {
        try {
            List<Integer> retorno = con.createQuery(sql).executeAndFetch(Integer.class);
            return retorno;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }
    }

    public List<java.util.Date> CustomQueryListDate(String sql) {
        try {
            List<java.util.Date> retorno = con.createQuery(sql).executeAndFetch(java.util.Date.class);
            return retorno;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * A null value, from no rows or from an SQL NULL such as a SUM over no rows, becomes
     * BigDecimal.ZERO, while a failure still returns null, so callers can tell an empty result
     * from an error.
     */
    public BigDecimal CustomQueryBigdecimal(String sql) {
        try {
            BigDecimal retorno = con.createQuery(sql).executeAndFetchFirst(BigDecimal.class);
            if (retorno == null) {
                return BigDecimal.ZERO;
            } else {
                return retorno;
            }

        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Runs any statement through executeUpdate and discards the row count; errors only appear in a
     * dialog, so the caller is not told of them.
     */
    public void CustomMerge(String sql) {
        try {
            con.createQuery(sql).executeUpdate();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
        }

    }

    /**
     * bind(obj) supplies only the key placeholder, so obj needs just its id set. Unlike most
     * methods, failures are rethrown as RuntimeException.
     */
    public void delete(T obj) {
        String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append(obj.getClass().getSimpleName());
        sb.append(" where " + idClass).append(" = ").append(":").append(idClass);
        try {
            con.createQuery(sb.toString()).bind(obj).executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * getResult returns the affected-row count, which is discarded.
     */
    public void execute(String query) {
        try {
            Query q = con.createQuery(query);

            q.executeUpdate().getResult();

        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
        }
    }

    /**
     * Statements run in list order; the first failure stops the loop, statements before it have
     * already run, and those after it never run.
     */
    public void execute(List<String> queries) {
        try {

            for (String query : queries) {
                con.createQuery(query).executeUpdate().getResult();
            }

        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
        }
    }

    /**
     * Unlike the INSERT builders, this includes the key column because only the annotation is
     * checked; the idClass value is computed but not used. For Item it returns
     * "id_item,nome,preco", and with no usable fields it returns an empty string.
     */
    public String getFields() throws SecurityException {
        StringBuilder fields = new StringBuilder();
        for (Field f : t.getClass().getDeclaredFields()) {

            String fieldName = f.getName().toLowerCase();
            String idClass = "id_" + t.getClass().getSimpleName().toLowerCase();

            if (!f.isAnnotationPresent(NoGenerateSQL.class)) {
                fields.append(fieldName).append(",");
            }

        }
        String output = "";

        if (fields.toString().endsWith(",")) {
            output = fields.toString().substring(0, fields.length() - 1);
        } else {
            output = fields.toString();
        }
        return output;
    }

    /**
     * Same column list as getFields(), taken from the class of the instance passed in rather than
     * the stored one.
     */
    public String getFields(T t) throws SecurityException {
        StringBuilder fields = new StringBuilder();
        for (Field f : t.getClass().getDeclaredFields()) {

            String fieldName = f.getName().toLowerCase();
            String idClass = "id_" + t.getClass().getSimpleName().toLowerCase();

            if (!f.isAnnotationPresent(NoGenerateSQL.class)) {
                fields.append(fieldName).append(",");
            }

        }
        String output = "";

        if (fields.toString().endsWith(",")) {
            output = fields.toString().substring(0, fields.length() - 1);
        } else {
            output = fields.toString();
        }
        return output;
    }

    /**
     * Produces literal INSERT statements, one per object, with values written into the text and
     * the table qualified by the given database name, e.g. "insert into loja.Item
     * (id_item,nome)values(5,'Mesa')". The key is included here, and null fields are skipped
     * entirely, so the column list can differ from one object to the next.
     */
    public List<String> getInserts(List<T> objs, String database) {
        List<String> output = new ArrayList<>();
        StringBuilder fields;
        StringBuilder params;
        for (T obj : objs) {
            fields = new StringBuilder();
            params = new StringBuilder();
            for (Field f : obj.getClass().getDeclaredFields()) {
                if (!f.isAnnotationPresent(NoGenerateSQL.class)) {
                    // setAccessible lets f.get read fields that are not public.
                    f.setAccessible(true);
                    try {
                        if (f.get(obj) != null) {
                            String fieldName = f.getName().toLowerCase();
                            fields.append(fieldName).append(",");

                            if (f.getType() == String.class) {
                                if (f.get(obj).toString().contains("'") || f.get(obj).toString().contains("\\")) {
                                    // Backslashes are doubled before quotes are escaped; the other
                                    // order would double the backslash just added before each
                                    // quote. Example: d'agua becomes 'd\'agua'.
                                    String saida = f.get(obj).toString().replace("\\", "\\\\").replace("'", "\\'");
                                    params.append("'").append(saida).append("'").append(",");
                                } else {
                                    params.append("'").append(f.get(obj)).append("'").append(",");
                                }
                            } else if (f.getType() == Date.class) {
                                // Dates are converted to text by OUtils.formataDataTimeSQL and
                                // then wrapped in single quotes.
                                params.append("'").append(OUtils.formataDataTimeSQL((java.util.Date) f.get(obj))).append("'").append(",");
                            } else if (f.getType() == BigDecimal.class) {
                                // BigDecimal and other Number values are appended through their
                                // string form without quotes, and Boolean values become true or
                                // false.
                                params.append(f.get(obj)).append(",");
                            } else if (f.get(obj) instanceof Number) {
                                params.append(f.get(obj)).append(",");
                            } else if (f.get(obj) instanceof Boolean) {
                                params.append((Boolean) f.get(obj)).append(",");
                            }
                        }

                    } catch (IllegalArgumentException ex) {
                        Logger.getLogger(SqlMap_Original.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IllegalAccessException ex) {
                        Logger.getLogger(SqlMap_Original.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            // The database name is placed before the table name with a dot, so the statements can
            // target a schema other than the one the connection uses.
            sb.append("insert into ").append(database).append(".").append(obj.getClass().getSimpleName());
            sb.append(" (");
            sb.append(fields.toString().substring(0, fields.length() - 1));
            sb.append(")");
            sb.append("values(");
            sb.append(params.toString().substring(0, params.length() - 1));
            sb.append(")");
            output.add(sb.toString());

        }
        return output;

    }
    
  
}
