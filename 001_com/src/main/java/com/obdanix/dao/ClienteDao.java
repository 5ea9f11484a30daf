/*
 * Reads and writes customer rows and their phone numbers through sql2o, scoping most customer
 * queries to the company in SessaoController.empresaLogada. Each query runs on a connection taken
 * from SessaoController.getCon() and closed by try-with-resources when that query ends. Saving a
 * customer inserts the row, reloads it by its generated key and then inserts each phone under the
 * new id. The state, city and phone lookups fall back to empty objects instead of null. A CEP
 * search calls a web service and copies the address it returns onto a customer, resolving state,
 * city and neighbourhood through the address DAO.
 */
package com.obdanix.dao;

import com.obdanix.ECF.model.Bairro;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Cliente_Produto;
import com.obdanix.ECF.model.Estado;
import com.obdanix.ECF.model.Telefone;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.WSConsumeJson;
import com.obdanix.pojo.Endereco;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Scene;

import org.json.JSONException;
import org.json.JSONObject;
import org.sql2o.Connection;

public class ClienteDao {

    /**
     * Returns the active customers of the logged-in company and leaves out rows whose cartao flag
     * is 1. The phone-search overload further down shares this name.
     */
    public List<Cliente> listarClientes() {
        String sql = "select * from cliente where inativo = 0 and id_empresa = :ide and cartao != 1";
        try (Connection con = SessaoController.getCon())
        {
            return con.createQuery(sql).
                    addParameter("ide",SessaoController.empresaLogada.getId_empresa()).
                    executeAndFetch(Cliente.class);  
        }
    }

    /**
     * No company filter is applied here, and an id with no phones gives an empty list.
     */
    public List<Telefone> listarTelefones(Integer idCliente) {
        String sql = "select * from telefone where id_cliente = :id";
        try (Connection con = SessaoController.getCon())
        {
            return con.createQuery(sql).addParameter("id", idCliente).executeAndFetch(Telefone.class);
        }
    }

    public List<Cliente_Produto> listaProdutosByCliente(Integer idCliente) {
        String sql = "select * from cliente_produto where id_cliente = :id";
        try (Connection con = SessaoController.getCon())
        {
            return con.createQuery(sql).addParameter("id", idCliente).executeAndFetch(Cliente_Produto.class);
        }
    }

    public Cliente selecionarConsumidorFinal() {
        /*
        * Verifica se existe um cliente com cpf/cgc igual a 000.000.000-00.
        * Se não houver, ele é criado. O método então retorna este cliente.
        */
        String sqlInsert = "INSERT INTO cliente(id_empresa, nome, tipo_pessoa,cgcpf,dt_cadastro,cartao,credito,inativo) "
                + "VALUES (:id_empresa, :nome, :tipo_pessoa,:cgcpf,:dt_cadastro,:cartao,:credito,:inativo);";
        String sqlFound = "select * from cliente where cgcpf = :cgc and id_empresa = :ide";        
        Cliente cli = new Cliente();
        try (Connection con = SessaoController.getCon())
        {
            // executeAndFetchFirst yields null when no row matches, so cli then holds null in
            // place of the empty Cliente created above.
            cli = con.createQuery(sqlFound).addParameter("cgc", "000.000.000-00").addParameter("ide",SessaoController.empresaLogada.getId_empresa()).executeAndFetchFirst(Cliente.class);  
        }
        try{
            // The empty if is only a null probe: calling the getter on a null cli throws, and the
            // catch branch then creates the default customer.
            if(cli.getId_cliente() == null) {}                
        } catch(Exception ex){
            try(Connection con = SessaoController.getCon()){
                // The row is inserted with credit 0, type F and the current date, then read back
                // with the same query so the returned object carries its generated id.
                con.createQuery(sqlInsert).
                        addParameter("id_empresa", SessaoController.empresaLogada.getId_empresa()).
                        addParameter("nome", "CONSUMIDOR FINAL").
                        addParameter("tipo_pessoa", "F").
                        addParameter("cgcpf", "000.000.000-00"). 
                        addParameter("credito", 0).
                        addParameter("dt_cadastro", new Date()).
                        addParameter("cartao", false).
                        addParameter("inativo", false).executeUpdate();                
            }
            try (Connection con = SessaoController.getCon())
            {
                cli = con.createQuery(sqlFound).addParameter("cgc", "000.000.000-00").addParameter("ide",SessaoController.empresaLogada.getId_empresa()).executeAndFetchFirst(Cliente.class);  
            }            
        }
        return cli;        
    }
    
    public Integer selecionarConsumidorFinalID() {
        /*
        * Retorna o id do cliente com cpf/cgc igual a 000.000.000-00, ou null se não existir.
        */
        String sqlInsert = "INSERT INTO cliente(id_empresa, nome, tipo_pessoa,cgcpf,dt_cadastro,cartao,credito,inativo) "
                + "VALUES (:id_empresa, :nome, :tipo_pessoa,:cgcpf,:dt_cadastro,:cartao,:credito,:inativo);";
        // Only id_cliente is selected, so the first column maps straight onto an Integer.
        String sqlFound = "select id_cliente from cliente where cgcpf = :cgc and id_empresa = :ide";        
        Integer idCliente = null;
        try (Connection con = SessaoController.getCon())
        {
            idCliente = con.createQuery(sqlFound).addParameter("cgc", "000.000.000-00").addParameter("ide",SessaoController.empresaLogada.getId_empresa()).executeAndFetchFirst(Integer.class);  
        }        
        return idCliente;        
    }

    public Cliente salvarCliente(Cliente cliente) {
        String sql = "INSERT INTO cliente(id_empresa, id_estado, id_bairro, id_cidade, nome, "
                + "tipo_pessoa, cgcpf, email, tipo_logradouro, logradouro, numero, complemento, "
                + "limite_credito, inativo, contato,  dt_cadastro,  cep, cartao)"
                + " VALUES (:id_empresa, :id_estado, :id_bairro, :id_cidade, :nome, :tipo_pessoa, "
                + ":cgcpf, :email, :tipo_logradouro, :logradouro, :numero, :complemento, :limite_credito, "
                + ":inativo, :contato, :dt_cadastro, :cep, :cartao);";
        Integer idNovo;
        try (Connection con = SessaoController.getCon())
        {
            // Passing true makes sql2o return generated keys, and getKey reads the new id_cliente.
            // dt_cadastro is always the current time and cartao is always false, whatever the
            // passed object holds.
            idNovo = con.createQuery(sql, true).addParameter("id_empresa", cliente.getId_empresa()).
                    addParameter("id_estado", cliente.getId_estado()).
                    addParameter("id_bairro", cliente.getId_bairro()).
                    addParameter("id_cidade", cliente.getId_cidade()).
                    addParameter("nome", cliente.getNome()).
                    addParameter("tipo_pessoa", cliente.getTipo_pessoa()).
                    addParameter("cgcpf", cliente.getCgcpf()).
                    addParameter("email", cliente.getEmail()).
                    addParameter("tipo_logradouro", cliente.getTipo_logradouro()).
                    addParameter("logradouro", cliente.getLogradouro()).
                    addParameter("numero", cliente.getNumero()).
                    addParameter("complemento", cliente.getComplemento()).
                    addParameter("limite_credito", cliente.getLimite_credito()).
                    addParameter("inativo", cliente.getInativo()).
                    addParameter("contato", cliente.getContato()).
                    addParameter("dt_cadastro", new Date()).
                    addParameter("cep", cliente.getCep()).
                    addParameter("cartao", false).executeUpdate().getKey(Integer.class);
        }
        // The phones are taken from the caller's object before cliente is replaced by the reloaded
        // row.
        List<Telefone> fones = cliente.getTelefoneList();
        // The new row's id is the key generated by the insert, and the client is reloaded from
        // it.
        cliente = this.clientePorID(idNovo);
        // Each phone is stamped with the new customer id and inserted on its own connection. A
        // failure partway through leaves the customer and the earlier phones saved.
        if(!fones.isEmpty()){
            for (Telefone telefone : fones) {
                telefone.setId_cliente(cliente.getId_cliente());
                telefone.setNumero(telefone.getNumero());
                this.salvarTelefone(telefone);
            }
        }
        return cliente;
    }

    public void salvarTelefone(Telefone tel) {
        try (Connection con = SessaoController.getCon())
        {
            // Inserts one phone row. id_cliente must already be set, as salvarCliente does before
            // each call.
            con.createQuery("INSERT INTO TELEFONE (id_cliente, numero) values (:id,:num)").
                    addParameter("id", tel.getId_cliente()).addParameter("num", tel.getNumero()).
                    executeUpdate();
        }
    }

    public Integer ultimoCliente() {
        String sql = "select max(id_cliente) total from cliente where id_empresa = :ide";
        try (Connection con = SessaoController.getCon())
            {
                // MAX over a company with no customers yields NULL, so the result can be null.
                // executeScalar reads the first column whatever its alias.
                return con.createQuery(sql).addParameter("ide", SessaoController.empresaLogada.getId_empresa()).executeScalar(Integer.class);                
            }
    }
    
    public Estado estadoCliente(Integer idEstado){
        Estado estado = new Estado();
        try(Connection con = SessaoController.getCon()){
            estado = con.createQuery("SELECT * FROM estado where id_estado = :id").addParameter("id", idEstado).executeAndFetchFirst(Estado.class);
        }
        // A missing row leaves estado null, so the getter throws and the catch returns an empty
        // Estado. This method never returns null.
        try{
            if(estado.getId_estado()!= null){
                return estado;
            }else {
                estado = new Estado();
                return estado;
            }
        }catch(Exception ex){
            estado = new Estado();        
            return estado;
        }
    }
    
    public Cidade cidadeCliente(Integer idCidade){
        Cidade cidade = new Cidade();
        try(Connection con = SessaoController.getCon()){
            cidade = con.createQuery("SELECT * FROM cidade where id_cidade = :id").addParameter("id", idCidade).executeAndFetchFirst(Cidade.class);
        }
        try{
            // The test is on the city's state id, so a city row with a null id_estado is also
            // replaced by an empty Cidade, as is a missing row through the catch.
            if(cidade.getId_estado()!= null){
                return cidade;
            }else {
                cidade = new Cidade();
                return cidade;
            }
        }catch(Exception ex){
            cidade = new Cidade();        
            return cidade;
        }        
    }
    
    public Telefone telefoneCliente(Integer idCliente){
        Telefone telefone = new Telefone();
        try(Connection con = SessaoController.getCon()){
            // With limit 1 and no ordering, a customer with several phones yields whichever row
            // the database returns first.
            telefone = con.createQuery("SELECT * FROM telefone where id_cliente = :id limit 1").addParameter("id", idCliente).executeAndFetchFirst(Telefone.class);
        }
        try{
            // Whether the row is missing (catch) or has no id, the result has numero set to an
            // empty string, so the number is never null.
            if(telefone.getId_telefone() != null){
                return telefone;
            }else {
                telefone.setNumero("");
                return telefone;
            }
        }catch(Exception ex){
            telefone = new Telefone();
            telefone.setNumero("");
            return telefone;
        }        
    }
    
    public Cliente clientePorID(Integer id){
        Cliente cliente = new Cliente();
        try(Connection con = SessaoController.getCon()){
            // Yields null when the id has no row, replacing the empty Cliente above.
            cliente = con.createQuery("select * from cliente where id_cliente = :id").addParameter("id", id).executeAndFetchFirst(Cliente.class);
        }
        return cliente;
    }    
    
    public void pesquisarEnderecoPorCep(String cep, Cliente cliente, Scene cena) {
        // The raw text is kept for setCep while the stripped form goes into the URL. For example,
        // "12345-678 " is queried as "12345678" but stored on the customer as "12345-678 ".
        String cepNoReplace = cep;
        cep = cep.replace("-", "").trim();
        // A CEP that is blank after stripping leaves the customer untouched and makes no call.
        if (!cep.isEmpty()) {
            try {                
                JSONObject json = WSConsumeJson.consumeJson("http://cep-service.example:88/?cep=" + cep);
                Integer retorno = json.getInt("retorno");
                // Only retorno 1 fills the customer. Any other value returns silently with the
                // fields unchanged.
                if(retorno == 1){
                    String uf = json.getString("uf");
                    String cidade = json.getString("cidade");
                    String bairro = json.getString("bairro");
                    String tipo = json.getString("tipo_logradouro");
                    String logradouro = json.getString("logradouro");                    
                    // These values are discarded, but getString still throws JSONException when a
                    // key is absent, which leads to the error message below.
                    json.getString("cod_ibge");    
                    json.getString("latitude");    
                    json.getString("longitude");    
                    Endereco endereco = new Endereco();                
                    Estado estado = new Estado();
                    // The UF is cut to its first two characters, so "SPX" is looked up as "SP".
                    if (uf.length() > 2) {
                        uf = uf.substring(0, 2);
                    }
                    // Each lookup feeds the next: the state id scopes the city search, and the
                    // city id scopes the neighbourhood search.
                    estado = SessaoController.defaultDao.enderecoDao.pesquisaEstadoPorUF(uf);
                    Cidade cidads = SessaoController.defaultDao.enderecoDao.pesquisaCidadePorNome(cidade, estado.getId_estado());
                    Bairro bairroEntity = SessaoController.defaultDao.enderecoDao.pesquisaBairro(cidads.getId_cidade(), bairro);
                    endereco.setUf(estado);
                    endereco.setCidade(cidads);      
                    endereco.setBairro(bairroEntity);
                    endereco.setTipo_logradouro(tipo.toUpperCase());
                    endereco.setLogradouro(logradouro.toUpperCase());

                    // Only the address fields and the CEP are written onto the passed customer.
                    // Nothing is saved to the database here.
                    cliente.setTipo_logradouro(endereco.getTipo_logradouro());
                    cliente.setLogradouro(endereco.getLogradouro());
                    cliente.setId_bairro(endereco.getBairro().getId_bairro());
                    cliente.setId_cidade(endereco.getCidade().getId_cidade());
                    cliente.setId_estado(endereco.getUf().getId_estado());
                    cliente.setCep(cepNoReplace);        
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                Mensagem.mesagemErroNoPalco("O CEP informado não está correto. Verifique e tente novamente!", cena);
                Logger.getLogger(ClienteDao.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public List<Cliente> listarClientes(String numero) {
        // The phone search has no company filter. Each match's customer is then fetched with the
        // company and inativo filters, one query per phone.
        String sqlFone = "select * From telefone t where t.numero like :fone ";
        List<Telefone> fones = new ArrayList<>();
        
        try (Connection con = SessaoController.getCon())
        {
            // The number is wrapped in % so it matches anywhere inside the stored number; for
            // example, "9876" finds "(11) 98765-4321".
            fones = con.createQuery(sqlFone).addParameter("fone","%"+numero+"%").executeAndFetch(Telefone.class);
        }
        List<Cliente> clientes = new ArrayList<>();
        for(Telefone t:fones){
            String sql = "select * from cliente where inativo = 0 and id_empresa = :ide and id_cliente = :idc";
            try (Connection con = SessaoController.getCon())
            {
                Cliente clie = con.createQuery(sql).addParameter("idc", t.getId_cliente()).
                        addParameter("ide",SessaoController.empresaLogada.getId_empresa()).
                        executeAndFetchFirst(Cliente.class);  
                // A phone whose customer is inactive or belongs to another company gives null and
                // is skipped. Duplicates are dropped only when Cliente's equals treats two fetched
                // objects as equal.
                if(clie != null && clientes.indexOf(clie) == -1){
                    clientes.add(clie);
                }
            }            
        }
        return clientes;
    }
   
}
