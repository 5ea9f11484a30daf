/*
 * Groups the data-access objects the program reaches through one shared instance, which the
 * controller below uses as SessaoController.defaultDao, for example through
 * planosContaService.getByID. Each hand-written DAO in the first block of fields is created when
 * this object is constructed, so every instance owns its own set. The generic SqlMap accessors
 * that follow are keyed by a model type and none is assigned here, so each is null and a call
 * through it throws a NullPointerException until other code stores an instance. All fields are
 * public and mutable, so any caller may replace one, and every user of the same instance sees the
 * change.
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
import com.obdanix.ECF.model.Historico_cheque;
import com.obdanix.ECF.model.Ibpt;
import com.obdanix.ECF.model.Identificacao_ecf;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Movimento_bancario;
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
import com.obdanix.ECF.model.Unidade;
import com.obdanix.ECF.model.Usuario;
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
 * Holds only fields and no behaviour; the implicit no-argument constructor runs the field
 * initializers in declaration order, top to bottom.
 */
public class DefaultDao_Original {

    /**
     * Building this object also builds the fourteen DAO objects below through their no-argument
     * constructors, so any work those constructors do happens at that moment, once per instance.
     */
    public UsuarioDao usuarioDao = new UsuarioDao();
    public MesaDao mesaDao = new MesaDao();
    public ProdutoDao produtoDao = new ProdutoDao();
    public PedidoDao pedidoDao = new PedidoDao();
    /**
     * A separate object from pedidoRecebimentoService further down; nothing in this class links
     * the two, so replacing one leaves the other untouched.
     */
    public Pedido_RecebimentoDAO pedidoRecebimentoDao = new Pedido_RecebimentoDAO();
    public EmpresaDao empresaDao = new EmpresaDao();
    public ClienteDao clienteDao = new ClienteDao();
    public EnderecoDao enderecoDao = new EnderecoDao();
    /**
     * The advance screen calls sangria on this instance, passing the amount, the current cash
     * session and the Caixa_item to record the withdrawal.
     */
    public CaixaDao caixaDao = new CaixaDao();
    public FormasQuitacaoDao formasQuitacaoDao = new FormasQuitacaoDao();
    public ContaCaixaDao contaCaixaDao = new ContaCaixaDao();
    public GrupoDao grupoDao = new GrupoDao();
    public ColaboradorDao colaboradorDao = new ColaboradorDao();
    public ResultadoDao resultadoDao = new ResultadoDao();
    /**
     * Typed as the Recado model class rather than as a DAO and has no initializer, so it stays
     * null until assigned; the generic accessor for the same type is recadoService.
     */
    public Recado recadoDao;
    
    /**
     * From here on each field is a SqlMap parameterized by the type it works with; callers pass
     * the id together with a fresh instance of that type, as in getByID(id, new Plano_contas()),
     * and use the result as that type.
     */
    public SqlMap<Grupo_atendimento> grupoAtendimentoService;
    public SqlMap<Cupom_fiscal_totalizador> cupomFiscalTotalizadorService;
    /**
     * Parameterized by a type from the pojo package rather than a model class, but declared and
     * left unassigned in the same way as its neighbours.
     */
    public SqlMap<ProdutoCount> produtoCountService;
    public SqlMap<Recado> recadoService;
    public SqlMap<Pedido_item> pedidoItemService;
    public SqlMap<Transferencia> transferenciaService;
    public SqlMap<Transferencia_Item> transferenciaItemService;
    /**
     * Slave comes from the ECF.Pojo package, unlike the model types around it; the field is still
     * null until set.
     */
    public SqlMap<Slave> slaveService;
    public SqlMap<Auditoria> auditoriaService;
    public SqlMap<Conta_corrente> contaCorrenteService;
    public SqlMap<Notas_inutilizadas> notasInutilizadasService;
    public SqlMap<Transacao_tef> transacaoTefService;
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
    public SqlMap< Cidade> cidadeService;
    public SqlMap< Estado> estadoService;
    public SqlMap< Usuario> usuarioService;
    public SqlMap<Regiao> regiaoService;
    public SqlMap<Regiao_bairro> regiaoBairroService;
    public SqlMap<Cniee> cnieeService;
    public SqlMap<Movimento_ecf> movimentoECFService;
    /**
     * Named without the Service suffix the other accessors carry, so callers must use
     * movimentoBancario exactly as spelled.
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
    public SqlMap< Pedido_recebimento> pedidoRecebimentoService;
    public SqlMap< Forma_quitacao> formasQuitacaoService;
    public SqlMap< Adiantamento> adiantamentoService;
    public SqlMap<Reducao_z> reducao_ZService;
    public SqlMap<Totalizador> totalizadorService;
    public SqlMap<Estoque_produto> estoqueProdutoService;
    public SqlMap<Estoque> estoqueService;
    /**
     * Field names such as SetorService and Sabor_pizzaService begin with a capital letter; code
     * that reads them must use that spelling.
     */
    public SqlMap<Setor> SetorService;
    public SqlMap<Configuracao_couvert> configCouvertService;
    public SqlMap<Fechamento_caixa> fechamentoCaixaService;
    public SqlMap<Fornecedor> fornecedorService;
    /**
     * The advance controller looks up both the advance account and the withdrawal fallback account
     * through this accessor, each by an id read from the company parameters.
     */
    public SqlMap<Plano_contas> planosContaService;
    public SqlMap<Tributo> tributoService;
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
    public SqlMap<Nota_saida> notaSaidaService;
    /**
     * notaSaidaItemService and itemNotaSaidaService share the Nota_saida_item type but are
     * independent fields, so assigning one leaves the other null.
     */
    public SqlMap<Nota_saida_item> notaSaidaItemService;
    
    public SqlMap<Nota_saida_item> itemNotaSaidaService;
    public SqlMap<Bloco_X> blocoXService;
    
    /**
     * Like every SqlMap field in this class, stays null until some other code assigns it.
     */
    public SqlMap<Cfop> cfopService;
    
    
}
