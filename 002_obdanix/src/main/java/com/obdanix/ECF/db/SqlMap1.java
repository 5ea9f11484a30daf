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

public class SqlMap1<T> {

    public SqlMap1(T t, Connection con) {
        this.t = t;
        this.con = con;
    }

    public List<String> getInserts(List<T> objs, String database) {
        List<String> output = new ArrayList();

        for (T obj : objs) {
            StringBuilder fields = new StringBuilder();
            StringBuilder params = new StringBuilder();
            for (Field f : obj.getClass().getDeclaredFields()) {
                if (!f.isAnnotationPresent(NoGenerateSQL.class)) {
                    f.setAccessible(true);

                    try {
                        if (f.get(obj) != null) {
                            String fieldName = f.getName().toLowerCase();
                            fields.append(fieldName).append(",");
                            if (f.getType() == String.class) {
                                if (f.get(obj).toString().contains("'") || f.get(obj).toString().contains("\\")) {
                                    String saida = f.get(obj).toString().replace("\\", "\\\\").replace("'", "''");
                                    params.append("'").append(saida).append("'").append(",");
                                } else {
                                    params.append("'").append(f.get(obj)).append("'").append(",");
                                }
                            } else if (f.getType() == Date.class) {
                                params.append("'").append(OUtils.formataDataTimeSQL((Date) f.get(obj))).append("'").append(",");
                            } else if (f.getType() == BigDecimal.class) {
                                params.append(f.get(obj)).append(",");
                            } else if (f.get(obj) instanceof Number) {
                                params.append(f.get(obj)).append(",");
                            } else if (f.get(obj) instanceof Boolean) {
                                params.append((Boolean) f.get(obj)).append(",");
                            }
                        }

                    } catch (IllegalArgumentException ex) {
                        Logger.getLogger(SqlMap1.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IllegalAccessException ex) {
                        Logger.getLogger(SqlMap1.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append(database).append(".").append(obj.getClass().getSimpleName());
            sb.append(" (");
            sb.append(fields.toString().substring(0, (fields.length() - 1)));
            sb.append(")");
            sb.append("values(");
            sb.append(params.toString().substring(0, params.length() - 1));
            sb.append(")");
            output.add(sb.toString());
        }
        return output;
    }

    public T insert(T obj) {
        StringBuilder fields = new StringBuilder();
        StringBuilder params = new StringBuilder();
        String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();
        for (Field f : obj.getClass().getDeclaredFields()) {
            String fieldName = f.getName().toLowerCase();
            if (!fieldName.equals(idClass) && !f.isAnnotationPresent(NoGenerateSQL.class)) {
                fields.append(fieldName).append(",");
                params.append(":").append(fieldName).append(",");
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append(obj.getClass().getSimpleName());
        sb.append(" (");
        sb.append(fields.toString().substring(0, (fields.length() - 1)));
        sb.append(")");
        sb.append("values(");
        sb.append(params.toString().substring(0, params.length() - 1));
        sb.append(")");

        Connection con = this.con;
        try {
            if (obj instanceof Cliente) {
                String sql = "ALTER TABLE cliente AUTO_INCREMENT = 0";
                con.createQuery(sql).executeUpdate();
            }
            if (obj instanceof Cidade) {
                String sql = "ALTER TABLE cidade AUTO_INCREMENT = 0";
                con.createQuery(sql).executeUpdate();
            }

            if (obj instanceof Bairro) {
                String sql = "ALTER TABLE bairro AUTO_INCREMENT = 0";
                con.createQuery(sql).executeUpdate();
            }

            if (obj instanceof Regiao) {
                String sql = "ALTER TABLE regiao AUTO_INCREMENT = 0";
                con.createQuery(sql).executeUpdate();
            }
            if (obj instanceof Regiao_bairro) {
                String sql = "ALTER TABLE regiao_bairro AUTO_INCREMENT = 0";
                con.createQuery(sql).executeUpdate();
            }
            Integer idRetorno = (Integer) con.createQuery(sb.toString(), true).bind(obj).executeUpdate().getKey(Integer.class);

            obj = getByID(idRetorno, obj);
            fields = null;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("ERRO AO EXECUTAR O INSERT VERIFIQUE O LOG");           
            LogUtils.errorOnly(e);
            return null;
        }
        return obj;
    }
    
    
    public void insertToBatch(List<T> list) {
       
        Connection con = this.con;
        Query query = null;
        try {
            
             for (T obj : list) {
                StringBuilder fields = new StringBuilder();
                StringBuilder params = new StringBuilder();
                String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();
                for (Field f : obj.getClass().getDeclaredFields()) {
                    String fieldName = f.getName().toLowerCase();
                    if (!fieldName.equals(idClass) && !f.isAnnotationPresent(NoGenerateSQL.class)) {
                        fields.append(fieldName).append(",");
                        params.append(":").append(fieldName).append(",");
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append("insert into ").append(obj.getClass().getSimpleName());

                sb.append(" (");
                sb.append(fields.toString().substring(0, (fields.length() - 1)));
                sb.append(")");
                sb.append("values(");
                sb.append(params.toString().substring(0, params.length() - 1));
                sb.append(")");
                
                  // A mesma query acumula todos os objetos no lote
                  if (query == null) {
                      query = con.createQuery(sb.toString(), true);
                  }
                  query.bind(obj).addToBatch();
                  fields = null;
            } 
             if (query != null) {
                 query.executeBatch();
             }
             con.commit(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("ERRO AO EXECUTAR O INSERT VERIFIQUE O LOG");           
            LogUtils.errorOnly(e);           
        }
    }
    
    
    public void insertnoreturn(T obj) {
        StringBuilder fields = new StringBuilder();
        StringBuilder params = new StringBuilder();
        String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();
        for (Field f : obj.getClass().getDeclaredFields()) {
            String fieldName = f.getName().toLowerCase();
            if (!fieldName.equals(idClass) && !f.isAnnotationPresent(NoGenerateSQL.class)) {
                fields.append(fieldName).append(",");
                params.append(":").append(fieldName).append(",");
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append(obj.getClass().getSimpleName());
        sb.append(" (");
        sb.append(fields.toString().substring(0, (fields.length() - 1)));
        sb.append(")");
        sb.append("values(");
        sb.append(params.toString().substring(0, params.length() - 1));
        sb.append(")");

        Connection con = this.con;
        try {
            con.createQuery(sb.toString(), true).bind(obj).executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("ERRO AO EXECUTAR O INSERT VERIFIQUE O LOG");           
            LogUtils.errorOnly(e);             
        }
    }

    public T insert(T obj, Sql2o conn) {
        StringBuilder fields = new StringBuilder();
        StringBuilder params = new StringBuilder();
        for (Field f : obj.getClass().getDeclaredFields()) {
            String fieldName = f.getName().toLowerCase();
            String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();
            if (!fieldName.equals(idClass) && !f.isAnnotationPresent(NoGenerateSQL.class)) {
                fields.append(fieldName).append(",");
                params.append(":").append(fieldName).append(",");
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append(obj.getClass().getSimpleName());
        sb.append(" (");
        sb.append(fields.toString().substring(0, (fields.length() - 1)));
        sb.append(")");
        sb.append("values(");
        sb.append(params.toString().substring(0, params.length() - 1));
        sb.append(")");

        try (Connection con = conn.open()) {
            Integer idSalvo = (Integer) con.createQuery(sb.toString(), true).bind(obj).executeUpdate().getKey(Integer.class);

            obj = getByID(idSalvo, obj);
            fields = null;
            params = null;

        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    public T merge(T obj) {
        StringBuilder fields = new StringBuilder();

        String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();
        int countFields = obj.getClass().getDeclaredFields().length;
        countFields--;
        int countRepeat = 1;
        for (Field f : obj.getClass().getDeclaredFields()) {
            String fieldName = f.getName().toLowerCase();
            if (!fieldName.equals(idClass) && !f.isAnnotationPresent(NoGenerateSQL.class)) {
                if (countRepeat < countFields) {
                    fields.append(fieldName).append("=:").append(fieldName).append(",");
                } else {
                    fields.append(fieldName).append("=:").append(fieldName);
                }
                countRepeat++;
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
        Connection con = this.con;
        try {
            try {
                if (con.getJdbcConnection().isClosed()) {
                }
            } catch (SQLException ex) {
                Logger.getLogger(SqlMap1.class.getName()).log(Level.SEVERE, null, ex);
            }
            con.createQuery(sb.toString(), true).bind(obj).executeUpdate();
            Integer idSalvo = getIdValue(obj, idClass);

            obj = getByID(idSalvo, obj);
            fields = null;

            return obj;

        } catch (Sql2oException e) {
            e.printStackTrace();
            return null;
        }
    }

    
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
                if (!fieldName.equals(idClass) && !f.isAnnotationPresent(NoGenerateSQL.class)) {
                    if (list.indexOf(f) < countFields) {
                        fields.append(fieldName).append("=:").append(fieldName).append(",");
                    } else {
                        fields.append(fieldName).append("=:").append(fieldName);
                    }
                   
                }
            }
            
            if (fields.toString().endsWith(",")) {
                campos = fields.substring(0, fields.length() - 1);
            } else {
                campos = fields.toString();
            }
            sb.append("UPDATE ").append(obj.getClass().getSimpleName());
            sb.append(" SET ").append(campos);
            sb.append(" WHERE ").append(idClass).append(" = ").append(":").append(idClass);
            Query query = con.createQuery(sb.toString());
            fields = null;
            for (T obj2 : list) {
                query.bind(obj2).addToBatch();
            }

            query.executeBatch();
            con.commit(true);           

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
    public void mergenoreturn(T obj) {
        StringBuilder fields = new StringBuilder();

        String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();
        int countFields = obj.getClass().getDeclaredFields().length;
        countFields--;
        int countRepeat = 1;
        for (Field f : obj.getClass().getDeclaredFields()) {
            String fieldName = f.getName().toLowerCase();
            if (!fieldName.equals(idClass) && !f.isAnnotationPresent(NoGenerateSQL.class)) {
                if (countRepeat < countFields) {
                    fields.append(fieldName).append("=:").append(fieldName).append(",");
                } else {
                    fields.append(fieldName).append("=:").append(fieldName);
                }
                countRepeat++;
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

        Connection con = this.con;
        try {
            con.createQuery(sb.toString(), true).bind(obj).executeUpdate();
        } catch (Sql2oException e) {
            LogUtils.error(e);
            LogUtils.error("Erro ao tentar rodar a query: " + sb.toString());
            e.printStackTrace();
        }
    }

    public List<T> list() {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(getFields()).append(" from ").append(t.getClass().getSimpleName());
        List<T> ts;

        Connection con = this.con;
        try {
            ts = (List<T>) con.createQuery(sb.toString()).executeAndFetch(t.getClass());
            sb = null;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }
        return ts;
    }

    public List<T> customSelect(String sql) {
        StringBuilder sb = new StringBuilder();
        sb.append(sql);
        List<T> ts;

        Connection con = this.con;
        try {
            ts = (List<T>) con.createQuery(sb.toString()).executeAndFetch(t.getClass());
            sb = null;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }
        return ts;
    }

    public List<T> customSelect(String sql, T t) {
        StringBuilder sb = new StringBuilder();
        sb.append(sql);
        List<T> ts;

        Connection con = this.con;
        try {
            ts = (List<T>) con.createQuery(sb.toString()).executeAndFetch(t.getClass());
            sb = null;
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
        return ts;
    }

    public List<T> list(Integer limit) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(getFields()).append(" from ").append(t.getClass().getSimpleName()).append(" limit ").append(limit);
        List<T> ts;

        Connection con = this.con;
        try {
            ts = (List<T>) con.createQuery(sb.toString()).executeAndFetch(t.getClass());
            sb = null;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
        }
        return ts;
    }

    /**
     * Realiza uma consulta de seleção no banco de dados com base no objeto
     * passado como parâmetro e no número máximo de resultados especificado como
     * limite.
     *
     * @param limit O número máximo de resultados que podem ser retornados pela
     * consulta.
     * @param t O objeto do qual as informações para a consulta serão obtidas.
     *
     * @return Uma lista de objetos que atendem aos critérios da consulta.
     */
    public List<T> list(Integer limit, T t) {
        // Método que cria uma lista a partir de uma consulta SQL e um objeto T
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(getFields(t)).append(" from ").append(t.getClass().getSimpleName()).append(" limit ").append(limit);
        List<T> ts;    // Armazena os resultados da consulta

        Connection con = this.con;
        try {  // Tenta executar a consulta
            ts = (List<T>) con.createQuery(sb.toString()).executeAndFetch(t.getClass());  // Utiliza o driver SQL2O para executar a consulta e obter os resultados
            sb = null;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e); // Em caso de erro, exibe uma janela de alerta com a mensagem de erro
            e.printStackTrace();
            return null;  // Retorna null para indicar que ocorreu um erro e a lista não pôde ser preenchida
        }
        return ts;   // Retorna a lista de resultados
    }
    
    /**
     * Retorna um objeto T com base no ID fornecido.
     * 
     * @param id O ID do objeto a ser retornado.
     * @param t O objeto cuja classe define a tabela consultada.
     * @return O objeto T correspondente ao ID fornecido.
     */
    public T getByID(Integer id, T t) {
        // Obtém o nome da classe de t e adiciona o prefixo "id_" para formar o nome da coluna ID
        String idClass = "id_" + t.getClass().getSimpleName().toLowerCase();

        // Constrói a consulta SQL
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(getFields(t)).append(" from ").append(t.getClass().getSimpleName());
        sb.append(" where ").append(idClass).append(" = ").append(":").append(idClass);

        // Executa a consulta SQL e obtém o primeiro resultado
        Connection con = this.con;
        try {
            t = (T) con.createQuery(sb.toString()).addParameter(idClass, id).executeAndFetchFirst(t.getClass());
            sb = null;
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

        // Retorna o objeto obtido
        return t;
    }
    
    
   /**
     * Retorna um objeto T com base em uma consulta personalizada.
     * 
     * @param sql A consulta SQL a ser executada.
     * @param t O objeto cuja classe define o tipo do resultado.
     * @return O objeto T correspondente à consulta personalizada.
     */
    public T getByIDCustomQuery(String sql, T t) {
        
        // Executa a consulta SQL e obtém o primeiro resultado
        Connection con = this.con;
        try {
            t = (T) con.createQuery(sql).executeAndFetchFirst(t.getClass());
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getLocalizedMessage();
            if (msg.contains("Unknown column")) {
                String mensagem = e.getMessage();
                String coluna = mensagem.substring(44, mensagem.indexOf("' in 'field list'"));
                JOptionPane.showMessageDialog(null, "Está faltando a coluna " + coluna + " na tabela " + t.getClass().getSimpleName() + ".\nEntre em contato com o suporte!", "Erro", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            } 
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
            return null;
            
        }

        // Retorna o objeto obtido
        return t;
    }
    
  /**
     * Executa uma query SQL e retorna a primeira data encontrada.
     *
     * @param sql Query SQL a ser executada.
     * @return A primeira data encontrada na query SQL.
     */
    public Date CustomQueryDate(String sql) {
        Date retorno = null; // Inicializa uma variável para armazenar a data

        // Tentativa de execução da query SQL utilizando a conexão fornecida
        Connection con = this.con;
        try {
            retorno = con.createQuery(sql).executeAndFetchFirst(Date.class);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e); // Exibe uma mensagem de erro
            e.printStackTrace();
            return null;
        }
        return retorno; // Retorna a data encontrada ou nulo, caso nenhum resultado tenha sido encontrado
    }
    
    
/**
 * Executa uma consulta SQL personalizada que retorna um único valor do tipo Integer.
 *
 * @param sql A consulta SQL personalizada.
 * @return O valor retornado pela consulta ou null se ocorrer um erro.
 */
public Integer CustomQueryInteger(String sql) {
    Integer retorno = null;
    // Usa a conexão existente com o banco de dados.
    Connection con = this.con;
    try {
        // Executa a consulta SQL personalizada e obtém o valor retornado.
        retorno = con.createQuery(sql).executeAndFetchFirst(Integer.class);
    } catch (Exception e) {
        // Exibe uma mensagem de erro e encerra o método com valor null.
        JOptionPane.showMessageDialog(null, e);
        e.printStackTrace();
        return null;
    }
    // Retorna o valor obtido pela consulta ou null se não houver resultado.
    return retorno;
}




/**
 * Executa uma consulta SQL personalizada que retorna um único valor do tipo String.
 *
 * @param sql A consulta SQL personalizada.
 * @return O valor retornado pela consulta ou null se ocorrer um erro.
 */
public String CustomQueryString(String sql) {
    String retorno = null;
    // Usa a conexão existente com o banco de dados.
    Connection con = this.con;
    try {
        // Executa a consulta SQL personalizada e obtém o valor retornado.
        retorno = con.createQuery(sql).executeAndFetchFirst(String.class);
    } catch (Exception e) {
        // Exibe uma mensagem de erro e retorna null.
        JOptionPane.showMessageDialog(null, e);
        e.printStackTrace();
        return null;
    }
    // Retorna o valor da consulta.
    return retorno;
}
        

/**
 * Executa uma consulta SQL personalizada e retorna uma lista de strings como resultado.
 *
 * @param sql A consulta SQL a ser executada.
 * @return Uma lista de strings como resultado da consulta SQL.
 */
public List<String> CustomQueryListString(String sql) {
    List<String> retorno = null;
    
    Connection con = this.con;
    try {
        retorno = con.createQuery(sql).executeAndFetch(String.class);
    } catch (Exception e) {
        JOptionPane.showMessageDialog(null, e);
        e.printStackTrace();
        return null;
    }
    
    return retorno;
}


/**
 * Executa uma consulta SQL personalizada e retorna uma lista de Integer como resultado.
 *
 * @param sql A consulta SQL a ser executada.
 * @return Uma lista de Integer como resultado da consulta SQL.
 */
public List<Integer> CustomQueryListInteger(String sql) {
    // Declaração da variável que armazenará o resultado da consulta SQL.
    List<Integer> retorno = null;

    // Usa a conexão existente com o banco de dados.
    Connection con = this.con;
    try {
        // Executa a consulta SQL e armazena o resultado em uma lista de Integer.
        retorno = con.createQuery(sql).executeAndFetch(Integer.class);
    } catch (Exception e) {
        // Mostra a mensagem de erro em uma janela e imprime o stack trace da exceção.
        JOptionPane.showMessageDialog(null, e);
        e.printStackTrace();
        // Retorna null em caso de erro.
        return null;
    }
    // Retorna o resultado da consulta SQL.
    return retorno;
}


/**
 * Executa uma consulta SQL personalizada e retorna uma lista de datas como resultado.
 *
 * @param sql A consulta SQL a ser executada.
 * @return Uma lista de datas como resultado da consulta SQL.
 */
public List<Date> CustomQueryListDate(String sql) {
    List<Date> retorno = null;
    Connection con = this.con;
    try {
        retorno = con.createQuery(sql).executeAndFetch(Date.class);
    } catch (Exception e) {
        JOptionPane.showMessageDialog(null, e);
        e.printStackTrace();
        return null;
    }
    return retorno;
}



/**
 * Retorna o resultado de uma consulta SQL que deve retornar um valor BigDecimal.
 * Caso o resultado da consulta seja nulo, o método retornará o valor BigDecimal.ZERO.
 *
 * @param sql A consulta SQL a ser executada.
 * @return O resultado da consulta SQL em forma de BigDecimal.
 */
public BigDecimal CustomQueryBigdecimal(String sql) {
    // Objeto de conexão com o banco de dados
    Connection con = this.con;
    // Variável que armazenará o resultado da consulta SQL
    BigDecimal retorno = null;
    try {
        // Execução da consulta SQL e atribuição do resultado à variável retorno
        retorno = con.createQuery(sql).executeAndFetchFirst(BigDecimal.class);
        // Caso o resultado seja nulo, atribui o valor BigDecimal.ZERO
        if (retorno == null) {
            retorno = BigDecimal.ZERO;
        }
    } catch (Exception e) {
        // Em caso de erro, exibe a mensagem de erro e retorna null
        JOptionPane.showMessageDialog(null, e);
        e.printStackTrace();
        return null;
    }
    // Retorna o resultado da consulta SQL
    return retorno;
}


/**
 * Executa uma instrução SQL personalizada de alteração na base de dados.
 * @param sql a instrução SQL personalizada
 */
public void CustomMerge(String sql) {
    Connection con = this.con;
    try {
        // Executa a consulta SQL usando a conexão existente
        con.createQuery(sql).executeUpdate();
    } catch (Exception e) {
        // Exibe uma caixa de diálogo com a mensagem de erro
        JOptionPane.showMessageDialog(null, e);
        e.printStackTrace();
    }
}


public void delete(T obj) {
        String idClass = "id_" + obj.getClass().getSimpleName().toLowerCase();
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append(obj.getClass().getSimpleName());  
        sb.append(" where " + idClass).append(" = ").append(":").append(idClass);
        Connection con = this.con;
        try {
            con.createQuery(sb.toString()).bind(obj).executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void execute(String query) {
        Connection con = this.con;
        try {           
            Query q = con.createQuery(query);         
            q.executeUpdate().getResult();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
        }
    }

    /**
     * Executa uma lista de consultas SQL fornecidas como parâmetro.
     *
     * @param queries a lista de consultas SQL a serem executadas
     */
    public void execute(List<String> queries) {
        // Usa a conexão existente
        Connection con = this.con;
        try {
            // Para cada consulta SQL na lista fornecida
            for (String query : queries) {
                // Executar a consulta SQL usando a conexão
                con.createQuery(query).executeUpdate().getResult();
            }
        } catch (Exception e) {
            // Exibir uma mensagem de erro em um diálogo de alerta e imprimir a exceção no console
            JOptionPane.showMessageDialog(null, e);
            e.printStackTrace();
        }
    }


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
            output = fields.toString().substring(0, (fields.length() - 1));
        } else {
            output = fields.toString();
        }

        return output;
    }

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
            output = fields.toString().substring(0, (fields.length() - 1));
        } else {
            output = fields.toString();
        }

        return output;
    }  
    
    private Integer getIdValue(T obj, String idClass) {
        for (Field f : obj.getClass().getDeclaredFields()) {
            if (f.getName().toLowerCase().equals(idClass)) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(obj);
                    return v == null ? null : ((Number) v).intValue();
                } catch (IllegalAccessException ex) {
                    Logger.getLogger(SqlMap1.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return null;
    }

    private T t;
    private final Connection con;
}
