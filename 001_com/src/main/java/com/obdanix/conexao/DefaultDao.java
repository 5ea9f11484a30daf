/*
 * Gathers the application's data-access objects into one instance so callers can reach the tables
 * through public fields. Field initializers create the DAO classes first, then the two Nota_saida
 * maps that have values at declaration. Only then does the constructor build the other SqlMap
 * wrappers, each from a new entity object, SessaoController.getCon() and Conexao's
 * current-environment Sql2o. Nothing here uses getSql2oHomologacao, so every map works against the
 * database chosen for the active session type. Because Conexao resolves its settings on first
 * load, the logged-in session must be in place before the first DefaultDao is constructed.
 */
package com.obdanix.conexao;

import com.obdanix.ECF.Pojo.Slave;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Adiantamento;
import com.obdanix.ECF.model.Administradora;
import com.obdanix.ECF.model.Administradora_bandeira;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Ambiente;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Bairro;
import com.obdanix.ECF.model.Banco;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Bloco_X;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Centro_Custo;
import com.obdanix.ECF.model.Cest;
import com.obdanix.ECF.model.Cfop;
import com.obdanix.ECF.model.Cheque;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Cniee;
import com.obdanix.ECF.model.Colaborador;
import com.obdanix.ECF.model.Configuracao_couvert;
import com.obdanix.ECF.model.Conta_corrente;
import com.obdanix.ECF.model.Contas_pagar;
import com.obdanix.ECF.model.Contas_receber;
import com.obdanix.ECF.model.Cst;
import com.obdanix.ECF.model.Cupom_fiscal;
import com.obdanix.ECF.model.Cupom_fiscal_totalizador;
import com.obdanix.ECF.model.Cupom_item;
import com.obdanix.ECF.model.Empresa;
import com.obdanix.ECF.model.Estado;
import com.obdanix.ECF.model.Estoque;
import com.obdanix.ECF.model.Estoque_produto;
import com.obdanix.ECF.model.Fechamento_caixa;
import com.obdanix.ECF.model.Ficha_tecnica;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Fornecedor;
import com.obdanix.ECF.model.Grupo;
import com.obdanix.ECF.model.Grupo_atendimento;
import com.obdanix.ECF.model.Grupo_auto_atendimento;
import com.obdanix.ECF.model.Grupo_auto_atendimento_produto;
import com.obdanix.ECF.model.Historico_cheque;
import com.obdanix.ECF.model.Ibpt;
import com.obdanix.ECF.model.Identificacao_ecf;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Movimento_bancario;
import com.obdanix.ECF.model.Movimento_cartao;
import com.obdanix.ECF.model.Movimento_ecf;
import com.obdanix.ECF.model.Ncm;
import com.obdanix.ECF.model.Nota_saida;
import com.obdanix.ECF.model.Nota_saida_item;
import com.obdanix.ECF.model.Notas_inutilizadas;
import com.obdanix.ECF.model.Parametro;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Plano_contas;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Produto_montagem;
import com.obdanix.ECF.model.Recado;
import com.obdanix.ECF.model.Recebimento;
import com.obdanix.ECF.model.Reducao_z;
import com.obdanix.ECF.model.Regiao;
import com.obdanix.ECF.model.Regiao_bairro;
import com.obdanix.ECF.model.Relatorio_Gerencial;
import com.obdanix.ECF.model.Resultado;
import com.obdanix.ECF.model.Sabor_pizza;
import com.obdanix.ECF.model.Setor;
import com.obdanix.ECF.model.Subgrupo;
import com.obdanix.ECF.model.Telefone;
import com.obdanix.ECF.model.Totalizador;
import com.obdanix.ECF.model.Transacao_tef;
import com.obdanix.ECF.model.Transferencia;
import com.obdanix.ECF.model.Transferencia_Item;
import com.obdanix.ECF.model.Tributo;
import com.obdanix.ECF.model.Tributopiscofins;
import com.obdanix.ECF.model.Unidade;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.controller.SessaoController;
import com.obdanix.dao.CaixaDao;
import com.obdanix.dao.ClienteDao;
import com.obdanix.dao.ColaboradorDao;
import com.obdanix.dao.ContaCaixaDao;
import com.obdanix.dao.EmpresaDao;
import com.obdanix.dao.EnderecoDao;
import com.obdanix.dao.FormasQuitacaoDao;
import com.obdanix.dao.GrupoDao;
import com.obdanix.dao.MesaDao;
import com.obdanix.dao.PedidoDao;
import com.obdanix.dao.Pedido_RecebimentoDAO;
import com.obdanix.dao.ProdutoDao;
import com.obdanix.dao.ResultadoDao;
import com.obdanix.dao.UsuarioDao;
import com.obdanix.pojo.ProdutoCount;

/**
 * Holds one SqlMap per entity plus the DAO classes from com.obdanix.dao, all created when an
 * instance is built. Each new DefaultDao builds its own complete set. Only the static Sql2o from
 * Conexao and whatever SessaoController.getCon() returns are common to all instances.
 */
public class DefaultDao {

    /**
     * Instance field initializers run in declaration order before the constructor body, so these
     * DAOs exist before any SqlMap is assigned. Each DefaultDao gets its own new set, built with
     * no arguments, so this class never hands them a connection and how they reach the database is
     * decided in their own classes.
     */
    public UsuarioDao usuarioDao = new UsuarioDao();
    public MesaDao mesaDao = new MesaDao();
    public ProdutoDao produtoDao = new ProdutoDao();
    public PedidoDao pedidoDao = new PedidoDao();
    public Pedido_RecebimentoDAO pedidoRecebimentoDao = new Pedido_RecebimentoDAO();
    public EmpresaDao empresaDao = new EmpresaDao();
    public ClienteDao clienteDao = new ClienteDao();
    public EnderecoDao enderecoDao = new EnderecoDao();
    public CaixaDao caixaDao = new CaixaDao();
    public FormasQuitacaoDao formasQuitacaoDao = new FormasQuitacaoDao();
    public ContaCaixaDao contaCaixaDao = new ContaCaixaDao();
    public GrupoDao grupoDao = new GrupoDao();
    public ColaboradorDao colaboradorDao = new ColaboradorDao();
    public ResultadoDao resultadoDao = new ResultadoDao();

    /**
     * Declared without an initializer, so it holds null until the constructor body runs. The only
     * maps with values at declaration are notaSaidaService and itemNotaSaidaService further down.
     */
    public SqlMap<Grupo_atendimento> grupoAtendimentoService;
    public SqlMap<Cupom_fiscal_totalizador> cupomFiscalTotalizadorService;
    public SqlMap<ProdutoCount> produtoCountService;
    public SqlMap<Recado> recadoService;
    public SqlMap<Pedido_item> pedidoItemService;
    public SqlMap<Transferencia> transferenciaService;
    public SqlMap<Transferencia_Item> transferenciaItemService;
    public SqlMap<Slave> slaveService;
    public SqlMap<Auditoria> auditoriaService;
    public SqlMap<Conta_corrente> contaCorrenteService;
    public SqlMap<Notas_inutilizadas> notasInutilizadasService;
    public SqlMap<Transacao_tef> transacaoTefService;
    public SqlMap<Grupo_auto_atendimento> grupoAutoAtendimentoService;
    public SqlMap<Grupo_auto_atendimento_produto> grupoAutoAtendimentoProdutoService;
    public SqlMap<Ambiente> ambienteService;
    public SqlMap<Produto> produtoService;
    public SqlMap<Empresa> empresaService;
    public SqlMap<Perfil> perfilService;
    public SqlMap<Acesso> acessoService;
    public SqlMap<Parametro> parametroService;
    public SqlMap<Pedido> pedidoService;
    public SqlMap<Mesa> mesaService;
    public SqlMap<Caixa_item> caixaItemService;
    public SqlMap<Caixa> caixaService;
    public SqlMap<Cliente> clienteService;
    public SqlMap<Contas_receber> contasReceberService;
    public SqlMap<Contas_pagar> contasPagarService;
    public SqlMap<Cheque> chequeService;
    public SqlMap<Grupo> grupoService;
    public SqlMap<Bairro> bairroService;
    public SqlMap<Cidade> cidadeService;
    public SqlMap<Estado> estadoService;
    public SqlMap<Usuario> usuarioService;
    public SqlMap<Regiao> regiaoService;
    public SqlMap<Regiao_bairro> regiaoBairroService;
    public SqlMap<Cniee> cnieeService;
    public SqlMap<Movimento_ecf> movimentoECFService;
    /**
     * Lacks the Service suffix the neighbouring fields carry, so callers must use
     * movimentoBancario exactly as written. It is assigned near the end of the constructor like
     * the rest.
     */
    public SqlMap<Movimento_bancario> movimentoBancario;
    public SqlMap<Relatorio_Gerencial> relatorioGerencialService;
    public SqlMap<Colaborador> colaboradorService;
    public SqlMap<Telefone> telefoneService;
    public SqlMap<Administradora_tipo> administradoraTipoService;
    public SqlMap<Administradora> administradoraService;
    public SqlMap<Administradora_bandeira> administradoraBandeiraService;
    public SqlMap<Bandeira> bandeiraService;
    public SqlMap<Banco> bancoService;
    public SqlMap<Pedido_recebimento> pedidoRecebimentoService;
    public SqlMap<Forma_quitacao> formasQuitacaoService;
    public SqlMap<Adiantamento> adiantamentoService;
    public SqlMap<Reducao_z> reducao_ZService;
    public SqlMap<Totalizador> totalizadorService;
    public SqlMap<Estoque_produto> estoqueProdutoService;
    public SqlMap<Estoque> estoqueService;
    /**
     * Starts with a capital letter, as Sabor_pizzaService does. Java names are case-sensitive, so
     * every reference elsewhere has to match this exact spelling.
     */
    public SqlMap<Setor> SetorService;
    public SqlMap<Configuracao_couvert> configCouvertService;
    public SqlMap<Fechamento_caixa> fechamentoCaixaService;
    public SqlMap<Fornecedor> fornecedorService;
    public SqlMap<Centro_Custo> centroCustoService;
    public SqlMap<Plano_contas> planosContaService;
    public SqlMap<Tributo> tributoService;
    public SqlMap<Tributopiscofins> tributoPisCofinsService;
    public SqlMap<Cst> cstService;
    public SqlMap<Cest> cestService;
    public SqlMap<Unidade> unidadeService;
    public SqlMap<Ncm> ncmService;
    public SqlMap<Identificacao_ecf> identificacaoECFService;
    public SqlMap<Ibpt> ibptService;
    public SqlMap<Cupom_fiscal> cupomFiscalService;
    public SqlMap<Cupom_item> cupomItemService;
    public SqlMap<Ficha_tecnica> fichaTecnicaService;
    public SqlMap<Recebimento> recebimentoService;
    public SqlMap<Produto_montagem> produtoMontagemService;
    public SqlMap<Resultado> resultadoService;
    public SqlMap<Historico_cheque> historicoChequeService;
    public SqlMap<Sabor_pizza> Sabor_pizzaService;
    public SqlMap<Subgrupo> subgrupoService;
    /**
     * Built at declaration rather than in the constructor, so it is created during field
     * initialization, after the DAOs and before the constructor body. In this class it is the
     * first expression to call Conexao.getSql2o(), which loads Conexao and runs its static setup
     * if that has not yet happened. If that setup throws, construction fails here with
     * ExceptionInInitializerError, and every later attempt fails with NoClassDefFoundError.
     */
    public SqlMap<Nota_saida> notaSaidaService = new SqlMap<>(new Nota_saida(), SessaoController.getCon(), Conexao.getSql2o());
    public SqlMap<Nota_saida_item> notaSaidaItemService;
    /**
     * Also built at declaration, right after notaSaidaService, with its own new Nota_saida_item
     * prototype and a separate getCon() call. The constructor does not touch it.
     */
    public SqlMap<Nota_saida_item> itemNotaSaidaService = new SqlMap<>(new Nota_saida_item(), SessaoController.getCon(), Conexao.getSql2o());
    public SqlMap<Bloco_X> blocoXService;
    public SqlMap<Cfop> cfopService;
    public SqlMap<Movimento_cartao> movimentoCartaoService;

    public Recado recadoDao;


    /**
     * Assigns the remaining maps in one pass. The statements do not read one another's results, so
     * their order only decides which failure surfaces first. Any exception from getCon(), an
     * entity constructor or a SqlMap constructor aborts the whole new expression, and the caller
     * receives no partly filled instance. Each construction creates 79 more SqlMap objects and
     * their prototype entities, on top of the 14 DAOs and 2 maps made by the field initializers.
     */
    public DefaultDao(){
        // SessaoController.getCon() is evaluated again for every map. If the session connection
        // changes between two DefaultDao constructions, the newer instance's maps get the new
        // value, while the older instance's maps were built with whatever was returned before.
        // Each map also receives its own entity instance as prototype; none is shared between
        // maps.
        this.movimentoECFService = new SqlMap<>(new Movimento_ecf(), SessaoController.getCon(), Conexao.getSql2o());
        this.cnieeService        = new SqlMap<>(new Cniee(), SessaoController.getCon(), Conexao.getSql2o());
        this.grupoAtendimentoService = new SqlMap<>(new Grupo_atendimento(), SessaoController.getCon(), Conexao.getSql2o());
        this.cupomFiscalTotalizadorService = new SqlMap<>(new Cupom_fiscal_totalizador(), SessaoController.getCon(), Conexao.getSql2o());
        this.recadoService = new SqlMap<>(new Recado(), SessaoController.getCon(), Conexao.getSql2o());
        this.transferenciaService = new SqlMap<>(new Transferencia(), SessaoController.getCon(), Conexao.getSql2o());
        this.transferenciaItemService = new SqlMap<>(new Transferencia_Item(), SessaoController.getCon(), Conexao.getSql2o());
        this.pedidoItemService = new SqlMap<>(new Pedido_item(), SessaoController.getCon(), Conexao.getSql2o());
        this.ambienteService = new SqlMap<>(new Ambiente(), SessaoController.getCon(), Conexao.getSql2o());
        // produtoService and the produtoDao field are created separately and are not linked by
        // this class. The same holds for the other pairs reachable both ways, such as mesaDao and
        // mesaService, pedidoDao and pedidoService, pedidoRecebimentoDao and
        // pedidoRecebimentoService, and usuarioDao and usuarioService.
        this.produtoService = new SqlMap<>(new Produto(), SessaoController.getCon(), Conexao.getSql2o());
        this.empresaService = new SqlMap<>(new Empresa(), SessaoController.getCon(), Conexao.getSql2o());
        this.perfilService = new SqlMap<>(new Perfil(), SessaoController.getCon(), Conexao.getSql2o());
        // Conexao takes its host, port and database from SessaoController.parametroLogado and
        // reads them once, when it loads. Parameter rows changed through this map therefore do not
        // alter the connection that this and every other map already uses.
        this.parametroService = new SqlMap<>(new Parametro(), SessaoController.getCon(), Conexao.getSql2o());
        this.pedidoService = new SqlMap<>(new Pedido(), SessaoController.getCon(), Conexao.getSql2o());
        this.mesaService = new SqlMap<>(new Mesa(), SessaoController.getCon(), Conexao.getSql2o());
        this.caixaItemService = new SqlMap<>(new Caixa_item(), SessaoController.getCon(), Conexao.getSql2o());
        this.caixaService = new SqlMap<>(new Caixa(), SessaoController.getCon(), Conexao.getSql2o());
        this.clienteService = new SqlMap<>(new Cliente(), SessaoController.getCon(), Conexao.getSql2o());
        this.contasReceberService = new SqlMap<>(new Contas_receber(), SessaoController.getCon(), Conexao.getSql2o());
        this.chequeService = new SqlMap<>(new Cheque(), SessaoController.getCon(), Conexao.getSql2o());
        this.grupoService = new SqlMap<>(new Grupo(), SessaoController.getCon(), Conexao.getSql2o());
        this.contaCorrenteService = new SqlMap<>(new Conta_corrente(), SessaoController.getCon(), Conexao.getSql2o());
        this.notasInutilizadasService = new SqlMap<>(new Notas_inutilizadas(), SessaoController.getCon(), Conexao.getSql2o());
        this.cestService = new SqlMap<>(new Cest(), SessaoController.getCon(), Conexao.getSql2o());
        this.cstService = new SqlMap<>(new Cst(), SessaoController.getCon(), Conexao.getSql2o());
        this.blocoXService = new SqlMap<>(new Bloco_X(), SessaoController.getCon(), Conexao.getSql2o());
        this.bairroService = new SqlMap<>(new Bairro(), SessaoController.getCon(), Conexao.getSql2o());
        // Slave comes from com.obdanix.ECF.Pojo rather than the model package, but it is wired
        // exactly like the entity maps.
        this.slaveService  = new SqlMap<>(new Slave(), SessaoController.getCon(), Conexao.getSql2o());
        this.cidadeService = new SqlMap<>(new Cidade(), SessaoController.getCon(), Conexao.getSql2o());
        this.estadoService = new SqlMap<>(new Estado(), SessaoController.getCon(), Conexao.getSql2o());
        this.usuarioService = new SqlMap<>(new Usuario(), SessaoController.getCon(), Conexao.getSql2o());
        this.regiaoService = new SqlMap<>(new Regiao(), SessaoController.getCon(), Conexao.getSql2o());
        this.colaboradorService = new SqlMap<>(new Colaborador(), SessaoController.getCon(), Conexao.getSql2o());
        this.telefoneService = new SqlMap<>(new Telefone(), SessaoController.getCon(), Conexao.getSql2o());
        this.administradoraTipoService = new SqlMap<>(new Administradora_tipo(), SessaoController.getCon(), Conexao.getSql2o());
        this.administradoraService = new SqlMap<>(new Administradora(), SessaoController.getCon(), Conexao.getSql2o());
        this.administradoraBandeiraService = new SqlMap<>(new Administradora_bandeira(), SessaoController.getCon(), Conexao.getSql2o());
        this.bandeiraService = new SqlMap<>(new Bandeira(), SessaoController.getCon(), Conexao.getSql2o());
        this.bancoService = new SqlMap<>(new Banco(), SessaoController.getCon(), Conexao.getSql2o());
        this.pedidoRecebimentoService = new SqlMap<>(new Pedido_recebimento(), SessaoController.getCon(), Conexao.getSql2o());
        this.formasQuitacaoService = new SqlMap<>(new Forma_quitacao(), SessaoController.getCon(), Conexao.getSql2o());
        this.adiantamentoService = new SqlMap<>(new Adiantamento(), SessaoController.getCon(), Conexao.getSql2o());
        this.reducao_ZService = new SqlMap<>(new Reducao_z(), SessaoController.getCon(), Conexao.getSql2o());
        this.totalizadorService = new SqlMap<>(new Totalizador(), SessaoController.getCon(), Conexao.getSql2o());
        this.estoqueProdutoService = new SqlMap<>(new Estoque_produto(), SessaoController.getCon(), Conexao.getSql2o());
        this.estoqueService = new SqlMap<>(new Estoque(), SessaoController.getCon(), Conexao.getSql2o());
        this.SetorService = new SqlMap<>(new Setor(), SessaoController.getCon(), Conexao.getSql2o());
        this.configCouvertService = new SqlMap<>(new Configuracao_couvert(), SessaoController.getCon(), Conexao.getSql2o());
        this.fechamentoCaixaService = new SqlMap<>(new Fechamento_caixa(), SessaoController.getCon(), Conexao.getSql2o());
        this.fornecedorService = new SqlMap<>(new Fornecedor(), SessaoController.getCon(), Conexao.getSql2o());
        this.centroCustoService = new SqlMap<>(new Centro_Custo(), SessaoController.getCon(), Conexao.getSql2o());
        this.planosContaService = new SqlMap<>(new Plano_contas(), SessaoController.getCon(), Conexao.getSql2o());
        this.tributoService = new SqlMap<>(new Tributo(), SessaoController.getCon(), Conexao.getSql2o());
        this.tributoPisCofinsService = new SqlMap<>(new Tributopiscofins(), SessaoController.getCon(), Conexao.getSql2o());
        this.unidadeService = new SqlMap<>(new Unidade(), SessaoController.getCon(), Conexao.getSql2o());
        this.ncmService = new SqlMap<>(new Ncm(), SessaoController.getCon(), Conexao.getSql2o());
        this.identificacaoECFService = new SqlMap<>(new Identificacao_ecf(), SessaoController.getCon(), Conexao.getSql2o());
        this.ibptService = new SqlMap<>(new Ibpt(), SessaoController.getCon(), Conexao.getSql2o());
        // Like every map here, it is built on Conexao.getSql2o(). For example, with tipoSistema
        // "Homologação" it works on the database from getBancoReferencia() at
        // getIpServidorReferencia() and getPort_serverReferencia(). With any other value it uses
        // getNomeBanco() at getIp_server() and getPort_server(). It never uses the inverse
        // database that Conexao also prepares.
        this.cupomFiscalService = new SqlMap<>(new Cupom_fiscal(), SessaoController.getCon(), Conexao.getSql2o());
        this.cupomItemService = new SqlMap<>(new Cupom_item(), SessaoController.getCon(), Conexao.getSql2o());
        this.fichaTecnicaService = new SqlMap<>(new Ficha_tecnica(), SessaoController.getCon(), Conexao.getSql2o());
        this.recebimentoService = new SqlMap<>(new Recebimento(), SessaoController.getCon(), Conexao.getSql2o());
        this.produtoMontagemService = new SqlMap<>(new Produto_montagem(), SessaoController.getCon(), Conexao.getSql2o());
        this.resultadoService = new SqlMap<>(new Resultado(), SessaoController.getCon(), Conexao.getSql2o());
        this.historicoChequeService = new SqlMap<>(new Historico_cheque(), SessaoController.getCon(), Conexao.getSql2o());
        this.auditoriaService = new SqlMap<>(new Auditoria(), SessaoController.getCon(), Conexao.getSql2o());
        this.relatorioGerencialService = new SqlMap<>(new Relatorio_Gerencial(), SessaoController.getCon(), Conexao.getSql2o());
        this.Sabor_pizzaService = new SqlMap<>(new Sabor_pizza(), SessaoController.getCon(), Conexao.getSql2o());
        this.subgrupoService = new SqlMap<>(new Subgrupo(), SessaoController.getCon(), Conexao.getSql2o());
        this.acessoService = new SqlMap<>(new Acesso(), SessaoController.getCon(), Conexao.getSql2o());
        this.cfopService = new SqlMap<>(new Cfop(), SessaoController.getCon(), Conexao.getSql2o());
        // ProdutoCount comes from com.obdanix.pojo, yet it gets the same connection and Sql2o as
        // the entity maps.
        this.produtoCountService = new SqlMap<>(new ProdutoCount(), SessaoController.getCon(), Conexao.getSql2o());
        this.contasPagarService = new SqlMap<>(new Contas_pagar(), SessaoController.getCon(), Conexao.getSql2o());
        this.regiaoBairroService = new SqlMap<>(new Regiao_bairro(), SessaoController.getCon(), Conexao.getSql2o());
        this.movimentoBancario = new SqlMap<>(new Movimento_bancario(), SessaoController.getCon(), Conexao.getSql2o());
        this.transacaoTefService = new SqlMap<>(new Transacao_tef(), SessaoController.getCon(), Conexao.getSql2o());
        this.grupoAutoAtendimentoService = new SqlMap<>(new Grupo_auto_atendimento(), SessaoController.getCon(),Conexao.getSql2o());
        this.grupoAutoAtendimentoProdutoService = new SqlMap<>(new Grupo_auto_atendimento_produto(),SessaoController.getCon(), Conexao.getSql2o());
        // This is the last assignment. A SqlMap field added to the list above also needs a line
        // here, or an initializer at its declaration, otherwise it is still null when the
        // constructor returns.
        this.movimentoCartaoService = new SqlMap<>(new Movimento_cartao(),SessaoController.getCon(), Conexao.getSql2o());

    }

}
