/*
 * Builds and runs SQL for entity objects. Each table is named after the entity's simple class
 * name, and the columns and sql2o named parameters come from its declared field names in
 * lowercase, found by reflection. Fields marked NoGenerateSQL are skipped everywhere. A field
 * named "id_" plus the lowercase class name is treated as the key: it is left out of generated
 * inserts and SET lists and used in WHERE clauses. Every method shares the one Connection field.
 * Most of them call checarConexaoAberta first, which reopens that connection through the stored
 * Sql2o when it is closed, and they close it when done, so the next call reopens it. Inserts and
 * merges reread the written row through getByID. Failures are mostly printed, logged or shown in a
 * Swing dialog, and the method then returns null, false or nothing.
 */
package com.obdanix.ECF.db;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.OUtils;
import com.obdanix.ECF.anotacoes.NoGenerateSQL;
import com.obdanix.ECF.model.Pedido;

import java.lang.reflect.Field;
import java.math.BigDecimal;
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
 * Generic mapper whose type argument is the entity class; all statements are built from the
 * runtime class of the object being handled, so subclasses map to their own table name and only
 * their own declared fields.
 */
public class SqlMap<T> {

    /**
     * Sample instance used only for its runtime class, which names the table and supplies the
     * columns for list(), list(limit), customSelect(sql) and getFields().
     */
    private T t;
    /**
     * Shared connection read by every database method; checarConexaoAberta may replace it with a
     * fresh one, and most methods close it when they finish.
     */
    private Connection con;
    /**
     * Factory used only by checarConexaoAberta to open a replacement connection.
     */
    private Sql2o sql2;

    /**
     * Only stores the references; no connection is opened or checked until a method calls
     * checarConexaoAberta.
     */
    public SqlMap(T t, Connection con, Sql2o sql2o) {
        this.t = t;
        this.con = con;
        this.sql2 = sql2o;
    }

    //<editor-fold defaultstate="collapsed" desc="INSERTS">
    public List<String> getInserts(List<T> objs, String database) {
        List<String> output = new ArrayList<>();

        for (T obj : objs) {
            //cria o comando insert
            StringBuilder fields = new StringBuilder();
            StringBuilder params = new StringBuilder();

            // getDeclaredFields returns only fields declared on the class itself, so inherited
            // fields never become columns.
            for (Field f : obj.getClass().getDeclaredFields()) {
                if (!f.isAnnotationPresent(NoGenerateSQL.class)) {
                    // Needed so that f.get can read private fields; without it f.get throws
                    // IllegalAccessException and the field is dropped.
                    f.setAccessible(true);

                    try {
                        // A null value leaves out both the column and the value, so the two lists
                        // stay aligned. Non-null values are written by type: a String in quotes
                        // with escaping, a Date through OUtils.formataDataTimeSQL in quotes, and a
                        // BigDecimal, any other Number or a Boolean unquoted through its toString.
                        if (f.get(obj) != null) {
                            String fieldName = f.getName().toLowerCase();
                            fields.append(fieldName).append(",");

                            //verifica se é String
                            if (f.getType() == String.class) {
                                // Backslashes are doubled before quotes are escaped. If the quotes
                                // were escaped first, the backslash just added would be doubled as
                                // well. Example: a\b'c becomes a\\b\'c.
                                if (f.get(obj).toString().contains("'") || f.get(obj).toString().contains("\\")) {
                                    //escapa barras invertidas e aspas simples
                                    String saida = f.get(obj).toString().replace("\\", "\\\\").replace("'", "\\'");
                                    params.append("'").append(saida).append("'").append(",");
                                } else {
                                    params.append("'").append(f.get(obj)).append("'").append(",");
                                }
                            } else if (f.getType() == Date.class) {
                                //COLOCA A DATA
                                params.append("'").append(OUtils.formataDataTimeSQL((Date) f.get(obj))).append("'").append(",");
                            } else if (f.getType() == BigDecimal.class) {
                                //COLOCA O BIGDECIMAL
                                params.append(f.get(obj)).append(",");
                            } else if (f.get(obj) instanceof Number) {
                                //NUMEROS EM GERAL
                                params.append(f.get(obj)).append(",");
                            } else if (f.get(obj) instanceof Boolean) {
                                //BOOLEANOS
                                params.append((Boolean) f.get(obj)).append(",");
                            }

                        }

                    } catch (IllegalArgumentException ex) {
                        // A reflection failure is logged and that field is dropped; the loop goes
                        // on with the next field. The first f.get fails before anything is
                        // appended, so the column and value lists stay aligned.
                        Logger.getLogger(SqlMap.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IllegalAccessException ex) {
                        Logger.getLogger(SqlMap.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }//FIM ANOTACOES

            }//fim do for dos campos

            // Both builders end with a trailing comma, which the substrings below cut off. If no
            // field qualifies, the builder is empty, and substring(0, -1) throws
            // StringIndexOutOfBoundsException out of the method.
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append(database).append(".").append(obj.getClass().getSimpleName());
            sb.append(" (");
            sb.append(fields.toString().substring(0, fields.length() - 1));
            sb.append(")");
            sb.append("values(");
            sb.append(params.toString().substring(0, params.length() - 1));
            sb.append(")");

            output.add(sb.toString());
        }//FIM DO FOR DOS OBJETOS

        // One statement for each input object, in input order; an empty list gives an empty
        // result.
        return output;
    }

    /**
     * Builds parameterized INSERT statements, one per object, without running them. The id field
     * is left out so the database can generate it. Example: Produto with id_produto, nome and
     * preco gives "insert into Produto (nome,preco)values(:nome,:preco)", ready for sql2o bind.
     */
    public List<String> insertQuerys(List<T> objs) {
        List<String> queries = new ArrayList<>();
        for (T obj : objs) {
            //cria o comando insert
            StringBuilder fields = new StringBuilder();
            StringBuilder params = new StringBuilder();

            //cria o insert sem precisar do id
            String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();
            for (Field f : obj.getClass().getDeclaredFields()) {
                String fieldName = f.getName().toLowerCase();
                // Both sides are lowercase, so a field declared as Id_Produto is also recognized
                // as the key.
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

            queries.add(sb.toString());
        }
        return queries;
    }

    /**
     * Inserts one object and returns it as reread from the database. The statement is built as in
     * insertQuerys and run with generated keys requested. The new key is read as an Integer and
     * passed to getByID, so the result carries values that the database filled in. Returns null on
     * any failure.
     */
    public T insert(T obj) {
        T retorno;
        //cria o comando insert
        StringBuilder fields = new StringBuilder();
        StringBuilder params = new StringBuilder();

        //cria o insert sem precisar do id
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
            // If the check fails, the error is only printed and execution goes on with whatever
            // connection the field holds; the failure then shows up in the execute block below.
            checarConexaoAberta();
        } catch (Sql2oException e) {
            System.out.println("Erro ao tentar checar conexao!");
        }
        //AQUI ELE EXECUTA
        try (Connection con = this.con) {
            // bind fills each :name placeholder from the object's property with the same name, and
            // the true flag on createQuery makes the generated key available to getKey.
            Integer idRetorno = (Integer) con.createQuery(sb.toString(), true).bind(obj).executeUpdate().getKey(Integer.class);
            // getByID runs on the same shared connection and closes it before returning.
            obj = getByID(idRetorno, obj);
            retorno = obj;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("ERRO AO EXECUTAR O INSERT VERIFIQUE O LOG");
            LogUtils.errorOnly(e);
            retorno = null;
        } finally {
            this.con.close();
        }

        return retorno;
    }

    /**
     * Inserts all objects in one JDBC batch and returns nothing. The statement is built from the
     * class of the first element, so every element must have the same fields. An empty list fails
     * at list.get(0); that exception is caught and logged like any insert error.
     */
    public void insertToBatch(List<T> list) {
        // Called outside the try, so a failure to reopen propagates to the caller as
        // Sql2oException.
        checarConexaoAberta();
        Query query = null;
        try {

            StringBuilder fields = new StringBuilder();
            StringBuilder params = new StringBuilder();

            //cria o insert sem precisar do id
            String idClass = "id_" + list.get(0).getClass().getSimpleName().toLowerCase();
            for (Field f : list.get(0).getClass().getDeclaredFields()) {
                String fieldName = f.getName().toLowerCase();
                if (!fieldName.equals(idClass)) {
                    if (!f.isAnnotationPresent(NoGenerateSQL.class)) {
                        fields.append(fieldName).append(",");
                        params.append(":").append(fieldName).append(",");
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append(list.get(0).getClass().getSimpleName());
            sb.append(" (");
            sb.append(fields.toString().substring(0, fields.length() - 1));
            sb.append(")");
            sb.append("values(");
            sb.append(params.toString().substring(0, params.length() - 1));
            sb.append(")");

            String sql = sb.toString();
            // The false flag means no generated keys are requested, since the batch does not read
            // any ids back.
            query = con.createQuery(sql, false);
            for (T obj : list) {
                // Each bind copies one object's properties into the parameters, and addToBatch
                // queues that row; nothing reaches the database until executeBatch.
                query.bind(obj).addToBatch();
            }
            query.executeBatch(); // execute all previously added statements.

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("ERRO AO EXECUTAR O INSERT VERIFIQUE O LOG");
            LogUtils.errorOnly(e);
        } finally {
            // Runs whether the batch succeeded or not, so the next call through this mapper
            // reopens the connection.
            con.close();
        }
    }

    /**
     * Same statement and execution as insert(T), but no key is read and the row is not reread.
     * Statement errors are logged and swallowed, while a reopen failure from checarConexaoAberta
     * propagates, because that call sits outside the try.
     */
    public void insertnoreturn(T obj) {
        //cria o comando insert
        StringBuilder fields = new StringBuilder();
        StringBuilder params = new StringBuilder();

        //cria o insert sem precisar do id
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

        checarConexaoAberta();
        //AQUI ELE EXECUTA
        try (Connection con = this.con) {
            con.createQuery(sb.toString(), true).bind(obj).executeUpdate();
            con.close();

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("ERRO AO EXECUTAR O INSERT VERIFIQUE O LOG");
            LogUtils.errorOnly(e);
        }

    }

    /**
     * Variant that opens its own connection from the given Sql2o for the insert. The reread
     * through getByID still uses the shared field con.
     */
    public T insert(T obj, Sql2o conn) {
        //cria o comando insert
        StringBuilder fields = new StringBuilder();
        StringBuilder params = new StringBuilder();

        //cria o insert sem precisar do id
        for (Field f : obj.getClass().getDeclaredFields()) {
            String fieldName = f.getName().toLowerCase();
            // Recomputed on each pass but always the same value for a given object.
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

        //AQUI ELE EXECUTA
        try (Connection con = conn.open()) {
            Integer idRetorno = (Integer) con.createQuery(sb.toString(), true).bind(obj).executeUpdate().getKey(Integer.class);
            obj = getByID(idRetorno, obj);
            con.close();
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="MERGES">
    public T merge(T obj) {
        StringBuilder fields = new StringBuilder();
        String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();

        // countFields counts every declared field except one, for the id. countRepeat numbers the
        // SET entries emitted so far. The comma is dropped on the entry where countRepeat reaches
        // countFields. Example: fields id_produto, nome, preco and a NoGenerateSQL field obs give
        // countFields 3. nome (1) and preco (2) both get commas, and the trailing one is removed
        // below, leaving "nome=:nome,preco=:preco".
        int countFields = obj.getClass().getDeclaredFields().length;
        countFields -= 1;//subtrai um

        int countRepeat = 1;

        for (Field f : obj.getClass().getDeclaredFields()) {
            String fieldName = f.getName().toLowerCase();
            if (!fieldName.equals(idClass)) {
                //verifica se é o ultimo elemento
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
        //remove a virgula no final
        if (fields.toString().endsWith(",")) {
            saida = fields.substring(0, fields.length() - 1);
        } else {
            saida = fields.toString();
        }

        if (obj instanceof Pedido) { //VERIFICA SE É PEDIDO
            Pedido ped = (Pedido) obj;
            // Compared with equals on the getter's result, so the check matches only that exact,
            // case-sensitive text.
            if (ped.getSitucao().equals("Finalizado")) {
                if (ped.getDt_fechamento() == null) {
                    System.out.println("Tentando finalizar o pedido sem fechamento da conta!");
                    LogUtils.error("Tentando finalizar o pedido sem fechamento da conta!");
                    return null;
                }

            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("update ").append(obj.getClass().getSimpleName());
        sb.append(" SET ").append(saida);
        sb.append(" where ").append(idClass).append(" = ").append(":").append(idClass);

        // Must come before the shared connection is copied into the local variable; otherwise the
        // local would keep a connection that has already been replaced.
        checarConexaoAberta();
        Connection con = this.con;
        //AQUI ELE EXECUTA
        try {
            con.createQuery(sb.toString(), true).bind(obj).executeUpdate();
            //um UPDATE não gera chave: relê pelo id do próprio objeto
            Field campoId = obj.getClass().getDeclaredField(idClass);
            // The getDeclaredField lookup above needs a Java field named exactly the lowercase id
            // name. A field whose name differs in case throws NoSuchFieldException, which the
            // general catch turns into a null result after the update has already run.
            campoId.setAccessible(true);
            // The id field must hold an Integer. Any other type throws ClassCastException, and the
            // caller gets null even though the row was updated.
            obj = getByID((Integer) campoId.get(obj), obj);
            return obj;
        } catch (Sql2oException e) {
            e.printStackTrace();
            LogUtils.error("Erro de SQL2EXCEPTION");
            LogUtils.error(e);
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // getByID has already closed this connection; this close also covers the paths that
            // fail before the reread.
            con.close();
        }
    }

    /**
     * Updates every object in the list with one UPDATE statement, in a single transaction that is
     * committed at the end. The statement is built from the class of obj, not from the list
     * elements, so obj must have the same mapped fields as they do. Unlike the other methods, any
     * failure here is rethrown to the caller as a RuntimeException.
     */
    public void mergeToBatch(List<T> list, Object obj) {
        // beginTransaction opens its own connection from the Sql2o behind the shared one, so this
        // method does not call checarConexaoAberta and leaves the shared connection alone.
        try (Connection con = this.con.getSql2o().beginTransaction()) {
            String campos = "";
            StringBuilder sb = new StringBuilder();
            StringBuilder fields = new StringBuilder();
            String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();

            int countFields = obj.getClass().getDeclaredFields().length;
            countFields -= 1;//subtrai um

            for (Field f : obj.getClass().getDeclaredFields()) {
                String fieldName = f.getName().toLowerCase();
                if (!fieldName.equals(idClass)) {
                    //verifica se é o ultimo elemento
                    if (!f.isAnnotationPresent(NoGenerateSQL.class)) {
                        if (list.indexOf(f) < countFields) {
                            fields.append(fieldName).append("=:").append(fieldName).append(",");
                        } else {
                            fields.append(fieldName).append("=:").append(fieldName);
                        }
                    }
                }
            }

            //remove a virgula no final
            if (fields.toString().endsWith(",")) {
                campos = fields.substring(0, fields.length() - 1);
            } else {
                campos = fields.toString();
            }

            sb.append("UPDATE ").append(obj.getClass().getSimpleName());
            sb.append(" SET ").append(campos);
            sb.append(" WHERE ").append(idClass).append(" = ").append(":").append(idClass);
            // createQuery without the keys flag, because a batch of updates reads nothing back.
            Query query = con.createQuery(sb.toString());

            for (T obj2 : list) {
                query.bind(obj2).addToBatch();
            }
            query.executeBatch(); // execute all previously added statements.

            // The true argument closes the transaction's connection after committing.
            con.commit(true);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Same update and Pedido check as merge, but no reread and no result. Only Sql2oException is
     * caught; other runtime errors, and a reopen failure from checarConexaoAberta, reach the
     * caller.
     */
    public void mergenoreturn(T obj) {
        StringBuilder fields = new StringBuilder();
        String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();

        int countFields = obj.getClass().getDeclaredFields().length;
        countFields -= 1;//subtrai um

        int countRepeat = 1;

        for (Field f : obj.getClass().getDeclaredFields()) {
            String fieldName = f.getName().toLowerCase();
            if (!fieldName.equals(idClass)) {
                //verifica se é o ultimo elemento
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

        if (obj instanceof Pedido) {
            Pedido ped = (Pedido) obj;
            if (ped.getSitucao().equals("Finalizado")) {
                if (ped.getDt_fechamento() == null) {
                    System.out.println("Tentando finalizar o pedido sem fechamento da conta!");
                    LogUtils.error("Tentando finalizar o pedido sem fechamento da conta!");
                    return;
                }

            }
        }

        String saida = "";

        //remove a virgula no final
        if (fields.toString().endsWith(",")) {
            saida = fields.substring(0, fields.length() - 1);
        } else {
            saida = fields.toString();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("update ").append(obj.getClass().getSimpleName());
        sb.append(" SET ").append(saida);
        sb.append(" where ").append(idClass).append(" = ").append(":").append(idClass);

        checarConexaoAberta();
        try (Connection con = this.con) {
            con.createQuery(sb.toString(), true).bind(obj).executeUpdate();
            con.close();
        } catch (Sql2oException e) {
            e.printStackTrace();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="SELECTS LIST">
    public List<T> list() {
        // Selects every mapped column, the id included, from the table named after t's class, with
        // no filter or ordering. Returns null on failure.
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(getFields()).append(" from ").append(t.getClass().getSimpleName());

        checarConexaoAberta();

        Connection con = this.con;

        try {
            // executeAndFetch maps each result column to the property of the same name. The
            // unchecked cast is needed because t.getClass() yields Class<? extends T>.
            List<T> ts = (List<T>) con.createQuery(sb.toString()).executeAndFetch(t.getClass());
            con.close();
            sb = null;
            return ts;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        } finally {
            con.close();
        }
    }

    /**
     * Runs the caller's SQL text as given and maps the rows to t's class. Column names in the
     * result must match the property names for values to be filled in.
     */
    public List<T> customSelect(String sql) {
        StringBuilder sb = new StringBuilder();
        sb.append(sql);

        checarConexaoAberta();

        try (Connection con = this.con) {
            List<T> ts = (List<T>) con.createQuery(sb.toString()).executeAndFetch(t.getClass());

            con.close();
            sb = null;
            return ts;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * The parameter t hides the field, so rows are mapped to the argument's class. Two error
     * messages end the program through System.exit(0) after a dialog: one containing "Unknown
     * column" and one containing "Could not". Any other error shows the exception and returns
     * null.
     */
    public List<T> customSelect(String sql, T t) {
        StringBuilder sb = new StringBuilder(sql);

        checarConexaoAberta();

        Connection con = this.con;
        try {
            List<T> ts = (List<T>) con.createQuery(sb.toString()).executeAndFetch(t.getClass());

            con.close();
            sb = null;
            return ts;
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getLocalizedMessage();
            //ERRO ~ Unknown column 'dt_entrega' in 'field list'
            if (msg.contains("Unknown column")) {
                String mensagem = e.getMessage();
                JOptionPane.showMessageDialog(null, mensagem + " na tabela " + t.getClass().getSimpleName(), "Erro", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
                return null;
            } else if (msg.contains("Could not")) {
                // Keeps only the text between the two fixed phrases. Example: "Could not map dt_x
                // to any property" becomes "dt_x" in the dialog.
                String mensagem = e.getMessage().replace("Could not map ", "").replace(" to any property", "");
                JOptionPane.showMessageDialog(null, "A coluna " + mensagem + " está não foi encontrada na modelo " + t.getClass().getSimpleName(), "Erro", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
                return null;
            } else {
                JOptionPane.showMessageDialog(null, e);
                e.printStackTrace();
                return null;
            }
        }
    }

    public List<T> list(Integer limit) {
        StringBuilder sb = new StringBuilder();
        // limit is appended as text. Example: list(50) ends its query with " limit 50".
        sb.append("select ").append(getFields()).append(" from ").append(t.getClass().getSimpleName()).append(" limit ").append(limit);

        checarConexaoAberta();

        Connection con = this.con;

        try {
            List<T> ts = (List<T>) con.createQuery(sb.toString()).executeAndFetch(t.getClass());

            con.close();

            sb = null;
            return ts;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();

            return null;
        }
    }

    public List<T> list(Integer limit, T t) {
        StringBuilder sb = new StringBuilder();
        // Same as list(limit), but the columns and the table come from the argument's class
        // instead of the field t.
        sb.append("select ").append(getFields(t)).append(" from ").append(t.getClass().getSimpleName()).append(" limit ").append(limit);

        checarConexaoAberta();

        Connection con = this.con;
        try {

            List<T> ts = (List<T>) con.createQuery(sb.toString()).executeAndFetch(t.getClass());

            con.close();

            sb = null;
            return ts;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();

            return null;
        } finally {
            con.close();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="SELECTS UNIT">
    public T getByID(Integer id, T t) {
        // Loads the row whose key column equals id, using the same column list as getFields(t),
        // and returns it as a new object of t's class. Returns null when no row matches, because
        // executeAndFetchFirst yields null for an empty result. A missing-column error shows a
        // dialog and ends the program.
        String idClass = "id_" + t.getClass().getSimpleName().toLowerCase();
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(getFields(t)).append(" from ").append(t.getClass().getSimpleName());
        sb.append(" where ").append(idClass).append(" = ").append(":").append(idClass);

        checarConexaoAberta();

        Connection con = this.con;
        try {
            // t is reassigned only if the fetch succeeds, so the catch block still sees the
            // caller's object when it names the table.
            t = (T) con.createQuery(sb.toString())
                    .addParameter(idClass, id)
                    .executeAndFetchFirst(t.getClass());

            con.close();

            sb = null;
            return t;
        } catch (Exception e) {

            e.printStackTrace();

            String msg = e.getLocalizedMessage();
            //ERRO ~ Unknown column 'dt_entrega' in 'field list'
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
        } finally {
            con.close();
        }
    }

    public T getByIDCustomQuery(String sql, T t) {
        // Runs caller SQL and maps only the first row to t's class; null when there is no row. A
        // missing-column error ends the program after a dialog; other errors show a dialog and
        // return null.
        checarConexaoAberta();

        Connection con = this.con;
        try {
            t = (T) con.createQuery(sql)
                    .executeAndFetchFirst(t.getClass());
            return t;
        } catch (Exception e) {
            e.printStackTrace();

            String msg = e.getLocalizedMessage();
            //ERRO ~ Unknown column 'dt_entrega' in 'field list'
            if (msg.contains("Unknown column")) {
                String mensagem = e.getMessage();
                System.out.println(mensagem);
                String coluna = mensagem.substring(44, mensagem.indexOf("' in 'field list'"));
                JOptionPane.showMessageDialog(null, "Está faltando a coluna " + coluna + " na tabela " + t.getClass().getSimpleName() + ".\nEntre em contato com o suporte!", "Erro", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        } finally {
            con.close();
        }
    }

    public Date CustomQueryDate(String sql) {
        // Returns the first column of the first row as a Date, or null if there is no row or the
        // query fails.
        checarConexaoAberta();
        Connection con = this.con;
        try {
            Date retorno = con.createQuery(sql).executeAndFetchFirst(Date.class);
            con.close();

            return retorno;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        } finally {
            con.close();
        }
    }

    public Boolean CustomQueryBoolean(String sql) {
        // Unlike the other scalar helpers, this one returns false instead of null on failure, so a
        // caller cannot tell an error from a false value.
        checarConexaoAberta();
        Connection con = this.con;
        try {
            Boolean retorno = con.createQuery(sql).executeAndFetchFirst(Boolean.class);
            con.close();

            return retorno;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return false;
        } finally {
            con.close();
        }
    }

    public Integer CustomQueryInteger(String sql) {
        // Returns the first column of the first row as an Integer; null when there is no row or
        // the query fails.
        checarConexaoAberta();
        Connection con = this.con;
        try {
            Integer retorno = con.createQuery(sql).executeAndFetchFirst(Integer.class);
            con.close();
            return retorno;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        } finally {
            con.close();
        }
    }

    public String CustomQueryString(String sql) {
        // Returns the first column of the first row as a String; null when there is no row or the
        // query fails.
        checarConexaoAberta();
        Connection con = this.con;
        try {
            return con.createQuery(sql).executeAndFetchFirst(String.class);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        } finally {
            con.close();
        }
    }

    public List<String> CustomQueryListString(String sql) {
        // Returns the first column of every row as Strings, in result order; an empty result gives
        // an empty list, a failure gives null.
        checarConexaoAberta();
        Connection con = this.con;
        try {
            return con.createQuery(sql).executeAndFetch(String.class);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        } finally {
            con.close();
        }
    }

    public List<Integer> CustomQueryListInteger(String sql) {
        // Returns the first column of every row as Integers; null only on failure.
        checarConexaoAberta();
        Connection con = this.con;
        try {
            return con.createQuery(sql).executeAndFetch(Integer.class);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        } finally {
            con.close();
        }
    }

    public List<Date> CustomQueryListDate(String sql) {
        // Returns the first column of every row as Dates; null only on failure.
        checarConexaoAberta();
        Connection con = this.con;
        try {
            List<Date> retorno = con.createQuery(sql).executeAndFetch(Date.class);
            con.close();

            return retorno;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        } finally {
            con.close();
        }
    }

    public BigDecimal CustomQueryBigdecimal(String sql) {
        // A missing row or a SQL NULL becomes BigDecimal.ZERO, so a sum over no rows reads as 0.
        // Null is returned only when the query fails.
        checarConexaoAberta();
        Connection con = this.con;
        try {
            BigDecimal retorno = con.createQuery(sql).executeAndFetchFirst(BigDecimal.class);
            if (retorno == null) {
                retorno = BigDecimal.ZERO;
            }
            return retorno;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        } finally {
            con.close();
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="MERGE CUSTOM QUERY">
    public void CustomMerge(String sql) {
        // Runs a caller-supplied write statement; errors are shown in a dialog and not passed to
        // the caller.
        checarConexaoAberta();
        Connection con = this.con;
        try {
            con.createQuery(sql).executeUpdate();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
        } finally {
            con.close();
        }

    }

    public void CustomMergeNoException(String sql) {
        // Same as CustomMerge, but errors are only printed, so no dialog blocks the caller.
        checarConexaoAberta();
        Connection con = this.con;
        try {
            con.createQuery(sql).executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            con.close();
        }

    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="DELETES">
    public void delete(T obj) {
        // Deletes the row whose key column equals the object's id property, which bind supplies
        // for the :id_x placeholder. Errors are only printed, so the caller cannot tell a failure
        // from a delete that matched no rows.
        String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();

        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append(obj.getClass().getSimpleName());
        sb.append(" where " + idClass).append(" = ").append(":").append(idClass);

        checarConexaoAberta();

        Connection con = this.con;
        try {
            con.createQuery(sb.toString()).bind(obj).executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            con.close();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="EXECUTES">
    public void execute(String query) {
        // Runs one statement and discards the affected-row count that getResult returns; errors
        // are shown in a dialog.
        checarConexaoAberta();

        try (Connection con = this.con) {
            Query q = con.createQuery(query);
            // The try-with-resources and the finally both close the same shared connection.
            q.executeUpdate().getResult();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
        } finally {
            this.con.close();
        }
    }

    public void execute(List<String> queries) {
        // Runs the statements in list order on the one shared connection. The first failure ends
        // the loop, so the statements after it never run, and a single dialog reports the error.
        checarConexaoAberta();

        try (Connection con = this.con) {
            for (String query : queries) {
                con.createQuery(query).executeUpdate().getResult();
            }

        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
        } finally {
            this.con.close();

        }
    }
    //</editor-fold>

    public String getFields() throws SecurityException {
        // Joins the lowercase names of all declared fields of t's class that are not marked
        // NoGenerateSQL, the id included, into a comma list for SELECT. If no field qualifies, the
        // result is empty.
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

    public String getFields(T t) throws SecurityException {
        // Same as getFields() but reads the argument's class, letting getByID and list(limit, t)
        // work with any entity.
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

    public void checarConexaoAberta() {
        // Opens a replacement connection when the current one's JDBC connection is closed and
        // stores it in the shared field. Callers must copy this.con into a local only after this
        // call. Any failure is rethrown as a Sql2oException carrying the original message,
        // including a null con, which fails at getJdbcConnection.
        try {
            if (con.getJdbcConnection().isClosed()) {
                con = sql2.open();
            }

        } catch (Exception e) {
            System.err.println("ERRO AO ABRIR CONEXOES");
            throw new Sql2oException(e.getMessage());
        }
    }
}
