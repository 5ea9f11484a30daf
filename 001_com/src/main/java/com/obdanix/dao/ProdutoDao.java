/*
 * Reads products and related catalog rows (groups, subgroups, pizza flavors, technical sheets,
 * assembly steps) for the sales screens, mapping SQL results onto model classes or single columns
 * through sql2o. Each method runs its query on the connection held in SessaoController.con, opened
 * in try-with-resources, and keeps no state of its own. Most listings are limited to the logged
 * company from SessaoController.empresaLogada and to active, sellable rows. They differ mainly in
 * which evento values (Pizza, Combo, Montagem) they leave out, so methods that filter by company
 * need empresaLogada set before they are called.
 */
package com.obdanix.dao;

import com.obdanix.ECF.model.Ficha_tecnica;
import com.obdanix.ECF.model.Grupo;
import com.obdanix.ECF.model.Grupo_atendimento;
import com.obdanix.ECF.model.Grupo_montagem_produto;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Produto_montagem;
import com.obdanix.ECF.model.Sabor_pizza;
import com.obdanix.ECF.model.Subgrupo;
import com.obdanix.controller.SessaoController;

import java.math.BigDecimal;
import java.util.List;

import org.sql2o.Connection;

public class ProdutoDao {

    /**
     * Lists active, sellable products of the logged company, leaving out pizza and assembly
     * products; combos stay in, which is the only difference from listarProdutosVendeDireto.
     */
    public List<Produto> listarProdutos() {
        String sql = "select * from produto where inativo = 0 and id_empresa = :idE and vende = 1 and evento not in ('Pizza','Montagem') order by descricao";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("idE", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetch(Produto.class);
        }
    }

    /**
     * Same filter as listarProdutos() but Combo is excluded as well, so only items sold on their
     * own remain, sorted by description.
     */
    public List<Produto> listarProdutosVendeDireto() {
        String sql = "select * from produto where inativo = 0 and id_empresa = :idE and vende = 1 and evento not in ('Pizza','Combo','Montagem') order by descricao";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("idE", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetch(Produto.class);
        }
    }

    /**
     * No evento filter here, so a group's pizzas, combos and assembly products come back together
     * with plain items.
     */
    public List<Produto> listarProdutos(Grupo grupo) {
        String sql = "select * from produto where inativo = 0 and id_empresa = :idE and vende = 1 and id_grupo =:id_grupo order by descricao";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("idE", SessaoController.empresaLogada.getId_empresa())
                    .addParameter("id_grupo", grupo.getId_grupo())
                    .executeAndFetch(Produto.class);
        }
    }

    public List<Produto> listarProdutos(Grupo_atendimento grupo) {
        // The subquery links the service group to its products through grupo_atendimento_produtos;
        // a product linked twice still appears once, since IN only tests membership.
        String sql = "select * from produto where inativo = 0 and id_empresa = :idE and vende = 1 and id_produto in (select ga.id_produto from grupo_atendimento_produtos ga where ga.id_grupo_atendimento = :idg) order by descricao";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("idE", SessaoController.empresaLogada.getId_empresa())
                    .addParameter("idg", grupo.getId_grupo_atendimento())
                    .executeAndFetch(Produto.class);
        }
    }

    public List<Produto> listarProdutosByParametro() {
        // The reference list comes from the session parameter produtos_em_tela and is pasted as
        // text into the IN clause; a value of 10,20,30 makes the filter read referencia in
        // (10,20,30). The company id is pasted too, so the query binds no parameters.
        String sql = "select * from produto where referencia in (" + SessaoController.parametroLogado.getProdutos_em_tela() + ") and vende = 1 and inativo = 0 and evento not in ('Pizza','Montagem') and id_empresa = " + SessaoController.empresaLogada.getId_empresa();
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .executeAndFetch(Produto.class);
        }
    }

    public Produto produtoPorID(Integer numero) {
        // Not filtered by company; an inactive or unsellable id yields no row.
        String sql = "select * from produto where id_produto = :num and vende = 1 and inativo = 0";
        Produto prod = new Produto();
        try (Connection con = SessaoController.con) {
            prod = con.createQuery(sql)
                    .addParameter("num", numero)
                    .executeAndFetchFirst(Produto.class);
        }
        // executeAndFetchFirst replaces the new Produto() placeholder, so the caller gets null
        // when nothing matches, not an empty object.
        return prod;
    }

    /* Retorna um produto a partir de seu codigo interno ou codigo de barras */
    public Produto getByCodigoInterno(String codigo) {
        // The same code is tried against both the internal reference and the barcode; if several
        // rows match, only the first one the database returns is kept. Pizza, Combo and Montagem
        // products cannot be found this way.
        String sql = "select * from produto where (referencia = :cod or cod_barra = :cod)  and vende = 1 and inativo = 0 and evento not in ('Pizza','Combo','Montagem')";
        Produto produt = new Produto();
        try (Connection con = SessaoController.con) {
            produt = con.createQuery(sql)
                    .addParameter("cod", codigo)
                    .executeAndFetchFirst(Produto.class);
        }
        // Console trace of the vende flag, skipped when no product was found.
        if (produt != null) {
            System.out.println("PRODUTO " + produt.getVende());
        }
        return produt;
    }

    public String getDescricao(Integer id) {
        // The id is concatenated into the SQL; a null id produces id_produto = null, which matches
        // no row, so the method returns null rather than the empty string it starts with.
        String sql = "select descricao from produto where id_produto = " + id;
        String s = "";
        try (Connection con = SessaoController.con) {
            s = con.createQuery(sql)
                    .executeAndFetchFirst(String.class);

        }
        return s;
    }

    public BigDecimal getPreco(Integer id) {
        // As in getDescricao, the ZERO default is overwritten by the fetch, so a missing product
        // gives null, not zero.
        String sql = "select preco from produto where id_produto = " + id;
        BigDecimal val = BigDecimal.ZERO;
        try (Connection con = SessaoController.con) {
            val = con.createQuery(sql)
                    .executeAndFetchFirst(BigDecimal.class);

        }
        return val;
    }

    public Boolean isIncideTaxaServico(Integer idProduto) {
        // The integer id is written into the SQL as a quoted text literal.
        String sql = "select incide_taxa_servico from produto where id_produto = '" + idProduto + "'";
        Boolean retorno = false;
        try (Connection con = SessaoController.con) {
            retorno = con.createQuery(sql)
                    .executeAndFetchFirst(Boolean.class);
        }
        // A missing product and a null column both become false, so callers always get a non-null
        // answer.
        if (retorno == null) {
            retorno = false;
        }
        return retorno;
    }

    public String getEvento(Integer id) {
        String sql = "select evento from produto where id_produto = :num ";
        String s = "";
        try (Connection con = SessaoController.con) {
            s = con.createQuery(sql)
                    .addParameter("num", id)
                    .executeAndFetchFirst(String.class);
        }
        return s;
    }

    public Boolean isBalanca(Integer id) {
        // A product counts as weighed when either balanca or permite_venda_fracionada is true; the
        // two flags are read by separate queries on the same id.
        String sql = "select balanca from produto where id_produto = :num ";
        Boolean balanca = false;
        try (Connection con = SessaoController.con) {
            balanca = con.createQuery(sql)
                    .addParameter("num", id)
                    .executeAndFetchFirst(Boolean.class);
        }

        sql = "select permite_venda_fracionada from produto where id_produto = :num ";
        Boolean fracionado = false;
        try (Connection con = SessaoController.con) {
            fracionado = con.createQuery(sql)
                    .addParameter("num", id)
                    .executeAndFetchFirst(Boolean.class);
        }
        // Boolean.TRUE.equals treats a null flag, from a missing row or an empty column, as false;
        // balanca true with fracionado null still returns true.
        if (Boolean.TRUE.equals(fracionado) || Boolean.TRUE.equals(balanca)) {
            return true;
        } else {
            return false;
        }
    }

    public Grupo getGrupo(Integer id_grupo) {
        try (Connection con = SessaoController.con) {
            // Scoped to the logged company, so a group id that belongs to another company returns
            // null.
            return con.createQuery("Select * from grupo where id_grupo = :idg and id_empresa = :ide")
                    .addParameter("idg", id_grupo)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetchFirst(Grupo.class);
        }
    }

    public Subgrupo getSubGrupo(Integer id_subgrupo) {
        try (Connection con = SessaoController.con) {
            // Unlike getGrupo, no company filter is applied.
            return con.createQuery("Select * from subgrupo where id_subgrupo = :idsg")
                    .addParameter("idsg", id_subgrupo)
                    .executeAndFetchFirst(Subgrupo.class);

        }
    }

    public List<String> tamanhosPizza() {
        try (Connection con = SessaoController.con) {
            // group by collapses the rows into one entry per distinct size among the company's
            // active pizza products; the vende flag is not checked here.
            return con.createQuery("select tamanho_pizza from produto where evento = 'Pizza' and id_empresa = :ide and inativo = 0 group by tamanho_pizza")
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetch(String.class);
        }
    }

    public List<Produto> listarPizzasPorTamanho(String tamanho) {
        // Pizzas of one size, ordered by numero_sabores so options with fewer flavors come first.
        String sql = "select * from produto where inativo = 0 and id_empresa = :idE and vende = 1 and tamanho_pizza = :tam and evento = 'Pizza' order by numero_sabores";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("idE", SessaoController.empresaLogada.getId_empresa())
                    .addParameter("tam", tamanho)
                    .executeAndFetch(Produto.class);
        }
    }

    public List<Produto> listarProdutosCombosMontagem() {
        // Returns combos and assembly products even when vende is 0, unlike the sale listings
        // above.
        String sql = "select * from produto where inativo = 0 and id_empresa = :idE and evento in ('Montagem','Combo') order by descricao";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("idE", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetch(Produto.class);
        }
    }

    public List<Produto> listarAdicionais() {
        // Pizza add-ons are picked by the adicional_pizza flag, whatever their evento.
        String sql = "select * from produto where inativo = 0 and id_empresa = :idE and vende = 1 and adicional_pizza = 1";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("idE", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetch(Produto.class);
        }
    }

    public List<Produto> listarBalancas() {
        // Any non-null balanca_pesagem marks a product as tied to a scale.
        String sql = "select * from produto where inativo = 0 and id_empresa = :idE and vende = 1 and balanca_pesagem is not null";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("idE", SessaoController.empresaLogada.getId_empresa())
                    .executeAndFetch(Produto.class);
        }
    }

    public List<Sabor_pizza> listarSabores(String tamanho) {
        // tamanhos_disponiveis is matched as a substring, so size G also matches a row whose text
        // holds only GG.
        String sql = "select * from sabor_pizza where id_empresa = :ide and tamanhos_disponiveis like :tam order by descricao ";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .addParameter("tam", "%" + tamanho + "%")
                    .executeAndFetch(Sabor_pizza.class);
        }
    }

    public List<Sabor_pizza> listarSabores(String tamanho, String desc) {
        // Both the size and the description are wrapped in % so each matches anywhere inside its
        // column.
        String sql = "select * from sabor_pizza where id_empresa = :ide and tamanhos_disponiveis like :tam and descricao like :desc order by descricao ";
        // Prints the SQL template with its placeholders, not the bound values.
        System.out.println("SQL: " + sql);
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("ide", SessaoController.empresaLogada.getId_empresa())
                    .addParameter("tam", "%" + tamanho + "%")
                    .addParameter("desc", "%" + desc + "%")
                    .executeAndFetch(Sabor_pizza.class);
        }
    }

    public List<Ficha_tecnica> listarProdutosDaFichaTecnica(Integer idProdutoPrincipal) {
        // Component rows of one main product's technical sheet, with no company filter.
        String sql = "select * from ficha_tecnica where id_produto_principal = :idP";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("idP", idProdutoPrincipal)
                    .executeAndFetch(Ficha_tecnica.class);
        }
    }

    public List<Grupo_montagem_produto> listarEtapasMontagem(Integer idProduto) {
        // Assembly steps of a product, returned in sequencia order.
        String sql = "select * from grupo_montagem_produto where id_produto = :idP order by sequencia";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("idP", idProduto)
                    .executeAndFetch(Grupo_montagem_produto.class);
        }
    }

    public List<Produto_montagem> listarProdutosParaMontagemPorGrupo(Integer idGrupo) {
        // produto is joined only to sort by its description; the inner join drops any
        // produto_montagem row whose product is missing, and just the five listed columns are
        // mapped onto Produto_montagem.
        String sql = "select pm.id_produto_montagem, pm.id_produto, pm.preco, pm.quantidade_max, pm.id_grupo_montagem_produto From produto_montagem  pm, produto p where pm.id_produto = p.id_produto and id_grupo_montagem_produto = :idP  order by p.descricao ";
        try (Connection con = SessaoController.con) {
            return con.createQuery(sql)
                    .addParameter("idP", idGrupo)
                    .executeAndFetch(Produto_montagem.class);
        }

    }

}
