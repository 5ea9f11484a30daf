/*
 * Builds this terminal's settings in a single constructor pass from two ini4j Ini objects: the
 * main config, read section by section, and the optional ECF one, which may be null. Three private
 * helpers normalise raw values: marcado turns flags into booleans, texto trims and falls back to a
 * default, and valor parses currency text into BigDecimal. Nothing is read again after
 * construction, so a change to either file only shows in a new instance.
 */
package com.obdanix.pojo;

import com.obdanix.ECF.Util.CriptoUtils;

import java.math.BigDecimal;

import lombok.Data;

import org.ini4j.Ini;

/**
 * Parâmetros deste terminal, lidos dos arquivos que o configurador grava: Config.ini (já
 * descriptografado) e ECF.ini. Os nomes seguem os getters que as telas usam; onde a chave do ini
 * tem outro nome, ela é indicada no campo. Marcações "1"/"0" viram Boolean, nunca null.
 */
@Data
public class ParametroLocal {

    // [Terminal]
    private String terminal;
    private String tipoECF;
    private Boolean fullscreen;
    private Boolean mostrar_total_mesa;
    private Boolean delivery_google_maps;
    private Boolean bloquear_delivery_regioes_nao_cadastradas;
    private String produtos_em_tela;
    private Boolean microTerminal;
    private Boolean utilizaVendaRapida;
    /** [Terminal] ImpressoesDestinadas */
    private Boolean impressaoDestinada;

    // [Mesa/Comanda]
    private Boolean requer_nome_abrir_mesa;
    private Boolean requer_numero_pessoas_fechar_mesa;
    /** [Mesa/Comanda] solicitarNumeroPessoasAbrir */
    private Boolean solicitarNumeroPessoasAbrirMesa;
    private Integer maximo_itens_digitacao;
    private String mesa_comanda;
    private BigDecimal limite_credito_ao_cadastrar_frente;
    /** [Mesa/Comanda] utilizaPesagem */
    private Boolean balanca;
    private Boolean delivery;
    private Boolean balcao;
    private Boolean pizzaria;
    private Boolean combo;
    /** [Mesa/Comanda] tipo_fechamento_producao em Produção, tipo_fechamento nos outros modos: "0" cego, "1" conferido */
    private String tipoFechamento;
    /** [Mesa/Comanda] pedeNumMesa */
    private Boolean pedeNumeroMesa;
    /** [Mesa/Comanda] redireciona_mesas_apos_fechamento */
    private Boolean redirecionaMesasAposFechamento;

    // [Caixa]
    private BigDecimal diferenca_permitida_fechamento_caixa;
    /** [Caixa] pagamentos_fornecedores */
    private Boolean efetuaPagamentosFornecedor;
    /** [Caixa] recebimentos_clientes */
    private Boolean efetuaRecebimentoClientes;
    /** [Caixa] vales_funcionarios */
    private Boolean efetuaValesFuncionarios;
    /** [Caixa] recebe_Adiantamento_Cliente */
    private Boolean recebeAdiantamentoClientes;
    /** [Caixa] efetua_conferencia_contas */
    private Boolean efetuaConferenciaContas;

    // [Autorizacoes]
    private Boolean requerSenhaGarcon;
    private Boolean requerSenhaGerente;
    private Boolean requerSenhaCaixa;
    private Boolean requerSenhaCustom;
    private Boolean requerSenhaRegistrarPedido;
    private Boolean somenteGarconSelecao;

    // [Configuracoes]
    private Integer empresaPrincipal;
    private String nomeBanco;
    private String ip_server;
    private String port_server;
    private String bancoReferencia;
    private String ipServidorReferencia;
    private String port_serverReferencia;
    /** [Configuracoes] multi_filiais */
    private Boolean multiFiliais;
    private String url_sg;
    private String port_sg;
    /** [Configuracoes] setor */
    private Integer setor;
    /** [Configuracoes] setor: o setor de trabalho do terminal, de onde sai o estoque */
    private Integer idSetorTrabalho;

    // [MicroTerminal]
    private String ipConexao;

    // ECF.ini
    /** ECF.ini [Caixa] tipoVendaECF: "A" arredonda, "T" trunca */
    private String tipoVendaECF;
    /** ECF.ini [Impressao] senhaEmitirRedZ, gravada criptografada */
    private String senhaEmitirRedZ;

    /**
     * Fields fall into three kinds. Flags read through marcado are never null, keys with a default
     * through texto or valor are never blank, and keys copied straight from config.get stay null
     * when missing. A non-numeric maximo_itens_digitacao, setor or empresaPrincipal makes
     * Integer.valueOf throw NumberFormatException, so construction fails.
     */
    public ParametroLocal(Ini config, Ini ecf, boolean producao) {
        this.terminal = texto(config.get("Terminal", "terminal"), "1");
        // The default is the enum's own description, the same text the configurator writes, so a
        // default terminal compares equal to TipoTerminal.CAIXA.
        this.tipoECF = texto(config.get("Terminal", "tipoECF"), TipoTerminal.CAIXA.getDescicao());
        this.fullscreen = marcado(config.get("Terminal", "fullscreen"));
        this.mostrar_total_mesa = marcado(config.get("Terminal", "mostrar_total_mesa"));
        this.delivery_google_maps = marcado(config.get("Terminal", "delivery_google_maps"));
        this.bloquear_delivery_regioes_nao_cadastradas = marcado(config.get("Terminal", "bloquear_delivery_regioes_nao_cadastradas"));
        // This value is read without texto, so it stays null when absent and keeps any surrounding
        // spaces.
        this.produtos_em_tela = config.get("Terminal", "produtos_em_tela");
        this.microTerminal = marcado(config.get("Terminal", "microTerminal"));
        this.utilizaVendaRapida = marcado(config.get("Terminal", "utilizaVendaRapida"));
        this.impressaoDestinada = marcado(config.get("Terminal", "ImpressoesDestinadas"));

        this.requer_nome_abrir_mesa = marcado(config.get("Mesa/Comanda", "requer_nome_abrir_mesa"));
        this.requer_numero_pessoas_fechar_mesa = marcado(config.get("Mesa/Comanda", "requer_numero_pessoas_fechar_mesa"));
        this.solicitarNumeroPessoasAbrirMesa = marcado(config.get("Mesa/Comanda", "solicitarNumeroPessoasAbrir"));
        // Defaults to 20 when blank. texto trims first, so " 35 " parses as 35.
        this.maximo_itens_digitacao = Integer.valueOf(texto(config.get("Mesa/Comanda", "maximo_itens_digitacao"), "20"));
        this.mesa_comanda = texto(config.get("Mesa/Comanda", "mesa_comanda"), "m");
        // A missing or blank value becomes BigDecimal.ZERO through valor, never null.
        this.limite_credito_ao_cadastrar_frente = valor(config.get("Mesa/Comanda", "limite_credito_ao_cadastrar_frente"));
        this.balanca = marcado(config.get("Mesa/Comanda", "utilizaPesagem"));
        this.delivery = marcado(config.get("Mesa/Comanda", "delivery"));
        this.balcao = marcado(config.get("Mesa/Comanda", "balcao"));
        this.pizzaria = marcado(config.get("Mesa/Comanda", "pizzaria"));
        this.combo = marcado(config.get("Mesa/Comanda", "combo"));
        // The producao flag picks which key is read, so one field holds the closing type for
        // either mode. Both keys fall back to "0" when blank.
        this.tipoFechamento = texto(config.get("Mesa/Comanda", producao ? "tipo_fechamento_producao" : "tipo_fechamento"), "0");
        this.pedeNumeroMesa = marcado(config.get("Mesa/Comanda", "pedeNumMesa"));
        this.redirecionaMesasAposFechamento = marcado(config.get("Mesa/Comanda", "redireciona_mesas_apos_fechamento"));

        // Parsed from screen-style currency text, so "5,00" becomes 5.00. An absent value gives
        // zero.
        this.diferenca_permitida_fechamento_caixa = valor(config.get("Caixa", "diferenca_permitida_fechamento_caixa"));
        this.efetuaPagamentosFornecedor = marcado(config.get("Caixa", "pagamentos_fornecedores"));
        this.efetuaRecebimentoClientes = marcado(config.get("Caixa", "recebimentos_clientes"));
        this.efetuaValesFuncionarios = marcado(config.get("Caixa", "vales_funcionarios"));
        this.recebeAdiantamentoClientes = marcado(config.get("Caixa", "recebe_Adiantamento_Cliente"));
        this.efetuaConferenciaContas = marcado(config.get("Caixa", "efetua_conferencia_contas"));

        this.requerSenhaGarcon = marcado(config.get("Autorizacoes", "requerSenhaGarcon"));
        this.requerSenhaGerente = marcado(config.get("Autorizacoes", "requerSenhaGerente"));
        this.requerSenhaCaixa = marcado(config.get("Autorizacoes", "requerSenhaCaixa"));
        this.requerSenhaCustom = marcado(config.get("Autorizacoes", "requerSenhaCustom"));
        this.requerSenhaRegistrarPedido = marcado(config.get("Autorizacoes", "requerSenhaRegistrarPedido"));
        this.somenteGarconSelecao = marcado(config.get("Autorizacoes", "somenteGarconSelecao"));

        String empresa = config.get("Configuracoes", "empresaPrincipal");
        // Unlike setor, a blank value here gives null instead of a default. The trimmed text is
        // what gets parsed.
        this.empresaPrincipal = empresa == null || empresa.trim().isEmpty() ? null : Integer.valueOf(empresa.trim());
        this.nomeBanco = config.get("Configuracoes", "nomeBanco");
        this.ip_server = config.get("Configuracoes", "ip_server");
        this.port_server = config.get("Configuracoes", "port_server");
        this.bancoReferencia = config.get("Configuracoes", "bancoReferencia");
        this.ipServidorReferencia = config.get("Configuracoes", "ipServidorReferencia");
        this.port_serverReferencia = config.get("Configuracoes", "port_serverReferencia");
        this.multiFiliais = marcado(config.get("Configuracoes", "multi_filiais"));
        this.url_sg = config.get("Configuracoes", "url_sg");
        this.port_sg = config.get("Configuracoes", "port_sg");
        // Defaults to 1 when blank. idSetorTrabalho then copies the same Integer, so both fields
        // start equal but are set separately afterwards.
        this.setor = Integer.valueOf(texto(config.get("Configuracoes", "setor"), "1"));
        this.idSetorTrabalho = this.setor;

        // Copied as is, so the field is null when the MicroTerminal section or key is missing.
        this.ipConexao = config.get("MicroTerminal", "ipConexao");

        // With no ECF.ini, or with a blank key, the sale type defaults to "A".
        this.tipoVendaECF = ecf == null ? "A" : texto(ecf.get("Caixa", "tipoVendaECF"), "A");
        String senha = ecf == null ? null : ecf.get("Impressao", "senhaEmitirRedZ");
        // A blank or missing password stays null and never reaches CriptoUtils.decripto. Any other
        // text is decrypted with the arguments shown.
        this.senhaEmitirRedZ = senha == null || senha.trim().isEmpty() ? null : CriptoUtils.decripto(senha, "MD5", "AES");
    }

    /**
     * Only the exact text "1" after trimming counts as set. null, "", "0", "true" and "01" all
     * give false.
     */
    private static boolean marcado(String valor) {
        return "1".equals(valor == null ? null : valor.trim());
    }

    /**
     * Returns the trimmed value, or padrao when the value is null, empty or only spaces. For
     * example, " Caixa " becomes "Caixa".
     */
    private static String texto(String valor, String padrao) {
        return valor == null || valor.trim().isEmpty() ? padrao : valor.trim();
    }

    /**
     * Valores monetários gravados como o campo da tela os mostra, por exemplo "1.250,00".
     */
    private static BigDecimal valor(String valor) {
        if (valor == null || valor.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Removes "R$", drops the thousands dots and turns the decimal comma into a dot, so "R$
        // 1.250,00" becomes "1250.00". Text that is still not numeric makes the BigDecimal
        // constructor throw NumberFormatException.
        return new BigDecimal(valor.replace("R$", "").replace(".", "").replace(",", ".").trim());
    }
}
