/*
 * Holds the process-wide PDV session in static fields and loads it. carregarParametros reads the
 * terminal's configuration files, opens the database and loads the main company with its
 * parameters. It then builds the printer, TEF, NFC-e, micro terminal and cover-charge state, in an
 * order where each step uses what earlier ones set. Other methods check the licence, serve the
 * shared connections, build the web service address, and produce counter numbers and print marks.
 * Screens read and replace the fields directly, so whatever one screen stores is seen by all.
 */
package com.obdanix.controller;

import br.com.swconsultoria.certificado.CertificadoService;
import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe;
import br.com.swconsultoria.nfe.dom.enuns.AmbienteEnum;

import com.google.gson.Gson;
import com.obdanix.ECF.Pojo.NFCe.ParametrosNFCe;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.ECFUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.OFile;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Centro_Custo;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Colaborador;
import com.obdanix.ECF.model.Configuracao_couvert;
import com.obdanix.ECF.model.Empresa;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Grupo_atendimento;
import com.obdanix.ECF.model.Identificacao_ecf;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Parametro;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.conexao.Conexao;
import com.obdanix.conexao.DefaultDao;
import com.obdanix.dao.PedidoDao;
import com.obdanix.paf.util.DataUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.WindowsMessage;
import com.obdanix.pojo.Impressora;
import com.obdanix.pojo.Keygen;
import com.obdanix.pojo.ParametroLocal;
import com.obdanix.pojo.SessaoNfceStatus;
import com.obdanix.pojo.Sistema;
import com.rallato.enums.ModuloCorrente;
import com.rallato.rules.TipoSistema;
import com.rallato.tef.Cappta;
import com.rallato.tef.TEF;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

import org.ini4j.Ini;
import org.ini4j.Profile;
import org.sql2o.Connection;
import org.sql2o.data.Row;

/**
 * Sessão do PDV: os parâmetros deste terminal, a empresa e o usuário logados, a conta e o caixa
 * correntes e os caches das telas. Tudo é estático e vale para o processo inteiro.
 */
public class SessaoController {

    // Modo do sistema. No Windows MainApp decide pela pasta de instalação; nos outros sistemas
    // fica a homologação, o modo de quem roda fora da pasta de produção.
    public static String tipoSistema = TipoSistema.HOMOLOGACAO.getDescricao();
    /**
     * Read by temInternet(): when false, the network check is skipped entirely.
     */
    public static boolean conectadoInternet = true;
    public static boolean isServidor;
    /**
     * Part of every print mark built by getHashImpressao.
     */
    public static String ipMaquina;
    /**
     * Set at load from the first active network interface; null when none qualifies.
     */
    public static String MAC_ADDRESS;

    // Banco de dados
    public static Connection con;
    /**
     * Opened on first use by getConHomologacao and kept afterwards.
     */
    public static Connection conHomologacao;
    /**
     * Created in carregarParametros only after the connection is available.
     */
    public static DefaultDao defaultDao;

    // Parâmetros
    public static ParametroLocal parametroLogado;
    public static Parametro parametroEmpresaLogado;
    public static Empresa empresaLogada;
    /**
     * The same company id read from the other-mode database; null when that read fails.
     */
    public static Empresa empresa2Logada;
    public static ParametrosNFCe parametroNFCE;
    public static ConfiguracoesNfe configNFCE;
    public static Ini iniTef;
    public static Ini iniBalancas;
    /**
     * null when TEF.ini lacks cnpj, pdv or chave.
     */
    public static TEF tef;
    public static ECFUtils ecf;
    public static Identificacao_ecf identificacao_ecf;
    /**
     * Never null after carregarImpressoras: a new empty Impressora is used when there is no
     * "Impressora Padrão" entry.
     */
    public static Impressora impressoraPadrao;
    /**
     * Falls back to the default printer; SelecionarImpressoraRegiaoController can replace it
     * during the session.
     */
    public static Impressora impressoraExpedicao;
    public static List<Impressora> impressoras = new ArrayList<>();
    /**
     * Passwords of active Administrador and Gerente users of the company, loaded once at start-up.
     */
    public static List<String> senhasAdministradores = new ArrayList<>();
    public static Forma_quitacao formaQuitacaoDinheiro;
    public static Cliente consumidorFinal;
    public static Mesa mesaTemporaria;
    public static Configuracao_couvert couvertCorrente;
    /**
     * Defaults to 3 decimal places for quantities and 2 for unit prices.
     */
    public static int decimaisQuantidade = 3;
    public static int decimaisUnitario = 2;

    // Usuários
    public static Usuario usuarioCorrente;
    /**
     * When set, printed as the attendant on directed notes.
     */
    public static Usuario garconCorrente;
    public static Acesso acessoCorrente;

    // Movimento corrente
    public static Caixa caixaCorrente;
    public static Centro_Custo centroCusto;
    public static String checagemCaixa = "N";
    /**
     * When set, printed as Mesa/Conta on directed notes.
     */
    public static Mesa mesaCorrente;
    public static Mesa mesaDestino;
    public static Pedido pedidoCorrente;
    public static Pedido_item pedido_temporario;
    public static Produto produto_temporario;
    public static List<Pedido_item> itensTemporarios;
    public static Cliente consumidor;
    public static ModuloCorrente moduloCorrente;
    public static String tipoPedido;
    public static String lembrarEntregaRetirada;
    public static String statusSelecionadoExpedicao;
    /**
     * Remaining queue of random counter numbers, consumed by getProximaSenhaAleatoria.
     */
    public static List<String> senhasAleatorias;
    public static boolean goToPesagem;
    public static boolean goToDelivery;

    // Caches das telas
    public static List<Mesa> mesasCorrentes;
    public static List<Produto> produtos;
    public static List<Produto> produtosPesquisados;
    public static List<Forma_quitacao> formas;
    public static List<Forma_quitacao> formasRapidas;
    public static List<Grupo_atendimento> grupoAtendimento;
    public static Grupo_atendimento grupoCorrente;
    public static Map<String, GridPane> grupoCarregados;
    public static List<Colaborador> colaboradores;
    public static List<Button> buttonsGarcons;
    public static List<Button> ambientesButtons;
    public static Region regionBalcao;
    public static FechamentoContaController fechamentoContaController;
    public static AdiantamentoController adiantamentoController;
    public static RecebimentoItemController recebimentoItemController;

    // Serviços
    public static WindowsMessage windowsMensagens = new WindowsMessage();
    public static HttpCliente http = new HttpCliente();
    /**
     * null unless the micro terminal is enabled and its connection was opened.
     */
    public static ClienteSocket clientSocket;

    /**
     * Lê os arquivos do configurador (Config.ini criptografado, ECF.ini, Impressoras.ini,
     * Balanca.ini, TEF.ini e NFCe.ini), abre o banco e carrega a empresa principal do terminal com
     * os seus parâmetros. Devolve false quando o Config.ini não existe ou algo falha.
     */
    public static boolean carregarParametros() {
        try {
            // Without the config file, or when it fails to load, nothing else is read and loading
            // reports false.
            if (!new File(ControllerUtils.dirConfig).exists() || !OFile.carregaINI()) {
                return false;
            }
            // ECF.ini is optional; null is passed when it is absent.
            Ini iniECF = new File(ControllerUtils.dirECF).exists() ? new Ini(new File(ControllerUtils.dirECF)) : null;
            // The flag tells ParametroLocal whether the system runs in production mode.
            parametroLogado = new ParametroLocal(OFile.iniConfig, iniECF, "Produção".equals(tipoSistema));

            getCon();
            defaultDao = new DefaultDao();
            // The company comes from the terminal's main-company setting and must be loaded before
            // the later steps that use its id.
            empresaLogada = defaultDao.empresaDao.byID(parametroLogado.getEmpresaPrincipal());
            parametroEmpresaLogado = defaultDao.empresaDao.parametrosEmpresa(empresaLogada.getId_empresa());
            // Kept in its own try so that an unreachable second database does not abort loading;
            // the failure is only logged.
            try {
                empresa2Logada = new SqlMap<>(new Empresa(), getConHomologacao(), Conexao.getSql2oHomologacao())
                        .getByID(empresaLogada.getId_empresa(), new Empresa());
            } catch (Exception e) {
                LogUtils.error(e);
                empresa2Logada = null;
            }
            formaQuitacaoDinheiro = defaultDao.formasQuitacaoDao.formaDinheiroDefault();
            consumidorFinal = defaultDao.clienteDao.selecionarConsumidorFinal();
            mesaTemporaria = defaultDao.mesaDao.getMesaTemporaria();
            // Needs empresaLogada, loaded above.
            carregarSenhasAdministradores();

            carregarImpressoras(new Ini(Util.verificaSeExiste(ControllerUtils.dirImpressoras)));
            iniBalancas = new Ini(Util.verificaSeExiste(ControllerUtils.dirBalancas));
            carregarTEF(new Ini(Util.verificaSeExiste(ControllerUtils.dirTEF)));
            carregarNFCe();
            // Uses parametroLogado, so it must stay after that is created.
            carregarMicroTerminal();
            MAC_ADDRESS = enderecoMAC();
            // Runs last, since it needs parametroEmpresaLogado and the connection.
            couvertLoad();
            return true;
        } catch (Exception e) {
            LogUtils.error(e);
            return false;
        }
    }

    private static void carregarSenhasAdministradores() {
        // Only active users of the logged company whose profile is named Administrador or Gerente.
        String sql = "select senha from usuario where inativo = 0 and id_empresa = :ide"
                + " and id_perfil in (select id_perfil from perfil where descricao in ('Administrador','Gerente'))";
        senhasAdministradores = getCon().createQuery(sql)
                .addParameter("ide", empresaLogada.getId_empresa())
                .executeScalarList(String.class);
    }

    /**
     * Impressoras.ini: [Termicas] origem = impressora (com "/" no lugar de "\"), [TipoImpressao]
     * tipoImpressao&lt;origem&gt; = "0" gráfica ou "1" texto, [Configuracoes]
     * quebraDeLinha&lt;origem&gt;. As origens são "Impressora Padrão", "Expedição" e os destinos de
     * impressão dos produtos.
     */
    private static void carregarImpressoras(Ini ini) {
        // Reset first, so a reload does not keep printers from an earlier file.
        impressoras = new ArrayList<>();
        impressoraPadrao = new Impressora();
        impressoraExpedicao = null;
        Profile.Section termicas = ini.get("Termicas");
        if (termicas != null) {
            // Each key of [Termicas] is an origin, and its options in the other sections use the
            // origin as a suffix: origin "Cozinha" reads tipoImpressaoCozinha and
            // quebraDeLinhaCozinha.
            for (String origem : termicas.keySet()) {
                String nome = termicas.get(origem);
                String quebra = ini.get("Configuracoes", "quebraDeLinha" + origem);
                // "/" is turned back into "\" for the printer path. A blank line-break setting
                // becomes null; a non-numeric one throws and makes carregarParametros return
                // false.
                Impressora impressora = new Impressora(nome == null ? null : nome.replace("/", "\\"),
                        ini.get("TipoImpressao", "tipoImpressao" + origem), origem,
                        quebra == null || quebra.trim().isEmpty() ? null : Integer.valueOf(quebra.trim()));
                impressoras.add(impressora);
                if (origem.equals("Impressora Padrão")) {
                    impressoraPadrao = impressora;
                } else if (origem.equals("Expedição")) {
                    impressoraExpedicao = impressora;
                }
            }
        }
        // With no "Expedição" entry, expedition printing goes to the default printer.
        if (impressoraExpedicao == null) {
            impressoraExpedicao = impressoraPadrao;
        }
    }

    /**
     * TEF.ini [Configuracao]: cnpj, pdv e chave do Cappta. Sem eles o terminal fica sem TEF.
     * "ativo" é a validação inicial do TEF, que a tela de recebimento liga e desliga.
     */
    private static void carregarTEF(Ini ini) {
        // The Ini is kept even when TEF stays off, so its other settings remain readable.
        iniTef = ini;
        String cnpj = ini.get("Configuracao", "cnpj");
        String pdv = ini.get("Configuracao", "pdv");
        String chave = ini.get("Configuracao", "chave");
        // All three values must be present and non-blank; otherwise tef stays null.
        if (cnpj == null || pdv == null || chave == null || cnpj.trim().isEmpty() || pdv.trim().isEmpty() || chave.trim().isEmpty()) {
            tef = null;
        } else {
            // Only the digits of the CNPJ are kept, so a value formatted with dots, slash and dash
            // is accepted; pdv and chave are trimmed.
            tef = new Cappta(cnpj.replaceAll("\\D", ""), pdv.trim(), chave.trim());
        }
    }

    /**
     * NFCe.ini existe: carrega os parâmetros da NFC-e. Se ela está ativa, monta a configuração do
     * java-nfe com o certificado A1 e as schemas; a chave [Configuracao] webservice, quando
     * existe, aponta o arquivo com os endereços dos serviços da SEFAZ.
     */
    private static void carregarNFCe() {
        // Reset before checking for the file, so a missing NFCe.ini leaves NFC-e fully off.
        parametroNFCE = null;
        configNFCE = null;
        SessaoNfceStatus.modo = null;
        if (!new File(ControllerUtils.dirNFCe).exists()) {
            return;
        }
        try {
            Ini ini = new Ini(new File(ControllerUtils.dirNFCe));
            parametroNFCE = new ParametrosNFCe(ini);
            // The emission mode is published even when NFC-e is inactive.
            if (parametroNFCE.getTipoEmissao() != null) {
                SessaoNfceStatus.modo = parametroNFCE.getTipoEmissao().getCodigo();
            }
            if (parametroNFCE.getAtivo()) {
                // The environment code is mapped to the library's enum, and the A1 certificate is
                // loaded from the configured PFX file and password.
                configNFCE = ConfiguracoesNfe.criarConfiguracoes(parametroNFCE.getEstado(),
                        AmbienteEnum.getByCodigo(parametroNFCE.getAmbiente().getCodigo()),
                        CertificadoService.certificadoPfx(parametroNFCE.getCertificado(), parametroNFCE.getSenha()),
                        ControllerUtils.DIR_SCHEMAS_NFCE);
                String webService = ini.get("Configuracao", "webservice");
                if (webService != null && !webService.trim().isEmpty()) {
                    configNFCE.setArquivoWebService(webService.trim());
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so parametroNFCE may be set while configNFCE stays null.
            LogUtils.error(e);
        }
    }

    /**
     * [Terminal] microTerminal ligado e [MicroTerminal] ipConexao no formato host:porta: abre a
     * conexão com o micro terminal, que recebe o nome de quem é escolhido no acesso.
     */
    private static void carregarMicroTerminal() {
        clientSocket = null;
        String destino = parametroLogado.getIpConexao();
        // The address must contain ':', and host and port are split at the last one: "caixa2:5000"
        // gives host "caixa2" and port 5000.
        if (parametroLogado.getMicroTerminal() && destino != null && destino.contains(":")) {
            try {
                clientSocket = new ClienteSocket(destino.substring(0, destino.lastIndexOf(':')).trim(),
                        Integer.parseInt(destino.substring(destino.lastIndexOf(':') + 1).trim()));
            } catch (Exception e) {
                // A failed connection is logged and leaves clientSocket null, so start-up
                // continues.
                LogUtils.error(e);
            }
        }
    }

    private static String enderecoMAC() {
        try {
            // The first interface that is up, is not loopback and has a hardware address wins, in
            // the order the platform lists them.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (ni.isUp() && !ni.isLoopback() && mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two uppercase hex digits joined by "-", so six bytes
                        // give a 17-character string.
                        sb.append(sb.length() == 0 ? "" : "-").append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return null;
    }

    /**
     * Conexão do banco do modo corrente, aberta na primeira chamada. Quem a fecha não a perde: o
     * sql2o reabre a conexão na próxima consulta.
     */
    public static Connection getCon() {
        try {
            // os DAOs fecham a conexão compartilhada (try-with-resources): reabre como SqlMap.checarConexaoAberta
            if (con == null || con.getJdbcConnection().isClosed()) {
                con = Conexao.getSql2o().open();
            }
        } catch (java.sql.SQLException e) {
            con = Conexao.getSql2o().open();
        }
        return con;
    }

    /**
     * Conexão do banco do outro modo (o de referência quando em produção, e vice-versa).
     */
    public static Connection getConHomologacao() {
        // Opened once; unlike getCon, this method does not reopen a closed connection.
        if (conHomologacao == null) {
            conHomologacao = Conexao.getSql2oHomologacao().open();
        }
        return conHomologacao;
    }

    /**
     * Licença: a chave gravada em empresa.licenca precisa ser desta empresa (CNPJ), valer para o
     * modo em que o sistema roda e estar dentro do vencimento. Faltando quatro dias ou menos, avisa.
     * Recusada, mostra o motivo e encerra o sistema.
     */
    public static boolean confereValidadeChave() {
        // Checks run in this order: key readable, same CNPJ as the company, mode allowed, not
        // expired. The first failure ends the program.
        Keygen chave = chaveDaEmpresa();
        if (chave == null) {
            return recusar("Chave de acesso inexistente ou inválida!\nEntre em contato com o suporte do sistema.");
        }
        if (chave.getCnpj() == null || !chave.getCnpj().equals(empresaLogada.getCnpj())) {
            return recusar("A chave de acesso não pertence a esta empresa: " + empresaLogada.getCnpj() + " != " + chave.getCnpj());
        }
        // "Ambos" allows either mode; otherwise the key's mode must equal tipoSistema after
        // special characters are removed from it.
        if (chave.getTipoSistema() == null || (!chave.getTipoSistema().equals("Ambos")
                && !chave.getTipoSistema().equals(com.obdanix.ECF.Util.OUtils.retiraCaracteresEspeciais(tipoSistema)))) {
            return recusar("Você não tem acesso ao módulo de " + tipoSistema);
        }
        if (chave.getDtVencimento() == null || chave.getDtVencimento().before(new Date())) {
            return recusar("Sistema bloqueado entre em contato com o financeiro!");
        }
        // Warns when the difference between now and expiry, as computed by diferencaEntreDatas, is
        // under 4.
        Integer dias = com.obdanix.ECF.Util.OUtils.diferencaEntreDatas(new Date(), chave.getDtVencimento());
        if (dias < 4) {
            Mensagem.mensagemAlerta("Seu sistema irá expirar em " + dias + " dia(s)!");
        }
        return true;
    }

    /**
     * Licença da estação: a chave precisa liberar o PDV ("PAF") e o número deste terminal não pode
     * passar da quantidade de estações liberadas. Recusada, mostra o motivo e encerra o sistema.
     */
    public static boolean confereValidadeEstacao() {
        Keygen chave = chaveDaEmpresa();
        if (chave == null) {
            return recusar("Chave de acesso inexistente ou inválida!\nEntre em contato com o suporte do sistema.");
        }
        Sistema pdv = null;
        if (chave.getSistema() != null) {
            // The PDV entry is found by the name "PAF", in any letter case; a key without it, or
            // without a station count, is refused.
            pdv = chave.getSistema().stream().filter(s -> "PAF".equalsIgnoreCase(s.getNome())).findFirst().orElse(null);
        }
        if (pdv == null || pdv.getEstacoes() == null) {
            return recusar("A chave de acesso não libera o PAF para esta empresa!");
        }
        int terminal;
        try {
            // The terminal number is trimmed before parsing; non-numeric values are refused, with
            // the raw text in the message.
            terminal = Integer.parseInt(parametroLogado.getTerminal().trim());
        } catch (NumberFormatException e) {
            return recusar("Número de terminal inválido: " + parametroLogado.getTerminal());
        }
        // Terminals are numbered from 1: with 3 stations, terminals 1 to 3 pass and 4 is refused.
        if (terminal < 1 || terminal > pdv.getEstacoes()) {
            return recusar("O terminal " + terminal + " não está liberado!\nA chave de acesso libera " + pdv.getEstacoes() + " estação(ões).");
        }
        return true;
    }

    private static Keygen chaveDaEmpresa() {
        // No company, or a blank licence, counts as no key.
        if (empresaLogada == null || empresaLogada.getLicenca() == null || empresaLogada.getLicenca().trim().isEmpty()) {
            return null;
        }
        try {
            // A licence that Keygen cannot read is logged and treated as missing.
            return new Keygen(empresaLogada.getLicenca());
        } catch (Exception e) {
            LogUtils.error(e);
            return null;
        }
    }

    private static boolean recusar(String mensagem) {
        Mensagem.mensagemAlerta(mensagem);
        // System.exit does not return normally, so callers never act on the false.
        System.exit(0);
        return false;
    }

    /**
     * Há internet quando o sistema não foi iniciado sem ela e a rede responde.
     */
    public static boolean temInternet() {
        // Short-circuits: when the system was started offline, the network is not probed.
        return conectadoInternet && OUtils.netIsAvailable();
    }

    /**
     * O endereço responde por HTTP (qualquer código de resposta).
     */
    public static boolean temInternet(String link) {
        try {
            HttpURLConnection conexao = (HttpURLConnection) new URL(link.startsWith("http") ? link : "http://" + link).openConnection();
            conexao.setConnectTimeout(3000);
            conexao.setReadTimeout(3000);
            conexao.getResponseCode();
            conexao.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the address built by trataURLdoWebService answers over HTTP.
     */
    public static boolean verificaConexaoWebService() {
        return temInternet(trataURLdoWebService());
    }

    /**
     * Endereço do web service da retaguarda (SG): [Configuracoes] url_sg e port_sg (sem eles, o
     * servidor do banco na porta 8080), com o contexto "app" fora da produção. Sem barra no fim.
     */
    public static String trataURLdoWebService() {
        // Falls back to the database host when url_sg is blank.
        String url = parametroLogado.getUrl_sg() == null || parametroLogado.getUrl_sg().trim().isEmpty()
                ? Conexao.ip : parametroLogado.getUrl_sg().trim();
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        // Trailing slashes are removed so the path appended later is not doubled.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.indexOf(':', url.indexOf("//") + 2) < 0) {
            url += ":" + (parametroLogado.getPort_sg() == null || parametroLogado.getPort_sg().trim().isEmpty()
                    ? "8080" : parametroLogado.getPort_sg().trim());
        }
        return "Produção".equals(tipoSistema) ? url : url + "/app";
    }

    /**
     * Couvert em vigor agora: a configuração do dia da semana de hoje cujo horário contém a hora
     * atual. Nenhum quando a empresa não trabalha com couvert.
     */
    public static void couvertLoad() {
        couvertCorrente = null;
        // There is no cover charge when the company parameters are missing or the cover charge is
        // turned off.
        if (parametroEmpresaLogado == null || !parametroEmpresaLogado.getTrabalha_couvert()) {
            return;
        }
        Date agora = new Date();
        // Only configurations for today's weekday, as given by DataUtil.DiaDaSemana, are read.
        List<Configuracao_couvert> configuracoes = getCon().createQuery("select * from configuracao_couvert where dia = :dia")
                .addParameter("dia", DataUtil.DiaDaSemana(agora))
                .executeAndFetch(Configuracao_couvert.class);
        for (Configuracao_couvert c : configuracoes) {
            // Rows without both times are skipped. Both bounds are moved to today's date before
            // being compared with now, and the first match wins.
            if (c.getHora_inicio() != null && c.getHora_fim() != null
                    && PedidoDao.isTimeBetweenTwoTime(horaDeHoje(c.getHora_inicio()), horaDeHoje(c.getHora_fim()), agora)) {
                couvertCorrente = c;
                return;
            }
        }
    }

    private static Date horaDeHoje(Date hora) {
        // Keeps the hour, minute and second of the stored time on today's date, with milliseconds
        // zeroed: a stored 18:30:00 becomes today at 18:30:00.000.
        Calendar h = Calendar.getInstance();
        h.setTime(hora);
        Calendar hoje = Calendar.getInstance();
        hoje.set(Calendar.HOUR_OF_DAY, h.get(Calendar.HOUR_OF_DAY));
        hoje.set(Calendar.MINUTE, h.get(Calendar.MINUTE));
        hoje.set(Calendar.SECOND, h.get(Calendar.SECOND));
        hoje.set(Calendar.MILLISECOND, 0);
        return hoje.getTime();
    }

    /**
     * Estoque dos produtos pesquisados: estoqueReal é o do cadastro e estoque desconta o que está
     * lançado nas mesas abertas.
     */
    public static void carregarEstoqueTemporario() {
        if (produtosPesquisados == null) {
            return;
        }
        Map<Integer, BigDecimal> emMesas = new HashMap<>();
        // Sums, per product, the quantities of items in the current orders of every table not
        // marked 'Livre'.
        String sql = "select pi.id_produto, ifnull(sum(pi.quantidade),0) qtde from pedido_item pi "
                + "where pi.id_pedido in (select m.pedido_corrente from mesa m where m.situacao <> 'Livre') group by pi.id_produto";
        for (Row row : getCon().createQuery(sql).executeAndFetchTable().rows()) {
            emMesas.put(row.getInteger(0), row.getBigDecimal(1));
        }
        for (Produto p : produtosPesquisados) {
            // The current estoque is taken as the register value, so the products must arrive as
            // loaded. Missing stock counts as zero; 10 in stock with 3 in open tables gives
            // estoque 7 and estoqueReal 10.
            BigDecimal real = p.getEstoque() == null ? BigDecimal.ZERO : p.getEstoque();
            p.setEstoqueReal(real);
            p.setEstoque(real.subtract(emMesas.getOrDefault(p.getId_produto(), BigDecimal.ZERO)));
        }
    }

    /**
     * Próxima senha da lista aleatória do balcão. A lista que sobra fica gravada em
     * parametro.senha_balcao_corrente; quando acaba, outra é sorteada.
     */
    public static String getProximaSenhaAleatoria() {
        if (senhasAleatorias == null || senhasAleatorias.isEmpty()) {
            // A new list is drawn when the queue is empty, sized by the configured number of
            // digits.
            senhasAleatorias = new ArrayList<>(OUtils.geraListaSenhasRandomica(parametroEmpresaLogado.getQnt_casas_senha()));
        }
        // Numbers are handed out from the front of the list, so each is used once until the list
        // is redrawn.
        String senha = senhasAleatorias.remove(0);
        // After each number is taken, the remaining queue is saved as JSON both in the database
        // and in the in-memory parameter.
        getCon().createQuery("update parametro set senha_balcao_corrente = :senhas where id_parametro = :id and id_empresa = :ide")
                .addParameter("senhas", new Gson().toJson(senhasAleatorias))
                .addParameter("id", parametroEmpresaLogado.getId_parametro())
                .addParameter("ide", parametroEmpresaLogado.getId_empresa())
                .executeUpdate();
        parametroEmpresaLogado.setSenha_balcao_corrente(new Gson().toJson(senhasAleatorias));
        return senha;
    }

    /**
     * Próxima senha sequencial do balcão: a maior senha já dada mais um, começando em
     * inicio_senha_sequencial e voltando a ele quando passa do número de casas da senha. Pela
     * regra "C" a sequência é contínua; pelas outras ela recomeça a cada dia.
     */
    public static String getProximaSenhaSequencial() {
        // Only numeric counter numbers count. Rule "C" looks at all orders of the company; any
        // other rule looks only at orders opened today.
        String sql = "select max(cast(senha as unsigned)) from pedido where id_empresa = :ide and senha regexp '^[0-9]+$'"
                + ("C".equals(parametroEmpresaLogado.getRegra_senha_balcao_sequencial()) ? "" : " and date(dt_abertura) = curdate()");
        Long ultima = getCon().createQuery(sql)
                .addParameter("ide", empresaLogada.getId_empresa())
                .executeScalar(Long.class);
        long inicio = parametroEmpresaLogado.getInicio_senha_sequencial();
        // Starts at inicio when there is no number yet or the maximum is below it; otherwise the
        // result is the maximum plus one.
        long proxima = ultima == null || ultima < inicio ? inicio : ultima + 1;
        Integer casas = parametroEmpresaLogado.getQnt_casas_senha();
        // Wraps back to inicio once the number needs more digits than configured: with 3 digits
        // and inicio 1, 999 is followed by 1. A missing or zero digit count means no wrap.
        if (casas != null && casas > 0 && proxima >= Math.pow(10, casas)) {
            proxima = inicio;
        }
        return String.valueOf(proxima);
    }

    /**
     * Marca de um registro de itens: todos os itens lançados juntos no pedido recebem a mesma
     * marca, que depois serve para reler e imprimir só eles.
     */
    public static String getHashImpressao(Integer idPedido) {
        try {
            // The order id, the machine IP and the nanosecond clock go into one MD5 digest, so
            // repeated calls for the same order get different marks.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(
                    (idPedido + "|" + ipMaquina + "|" + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                // The 16 digest bytes as lowercase hex give a 32-character mark.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 is required on every Java platform, so wrapping the checked exception here is
            // not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Grava a versão do sistema na empresa, no banco do modo corrente e no outro banco.
     */
    public static void atualizaVersaoNoBanco(String versao, String versaoOutroBanco) {
        String sql = "update empresa set versao = :versao where id_empresa = :ide";
        // Each database gets its own version string: versao here and versaoOutroBanco in the other
        // database.
        getCon().createQuery(sql).addParameter("versao", versao).addParameter("ide", empresaLogada.getId_empresa()).executeUpdate();
        getConHomologacao().createQuery(sql).addParameter("versao", versaoOutroBanco).addParameter("ide", empresaLogada.getId_empresa()).executeUpdate();
        // The in-memory company is updated only after both updates succeed.
        empresaLogada.setVersao(versao);
    }

    /**
     * Cliente HTTP simples dos web services.
     */
    public static class HttpCliente {

        /**
         * Corpo da resposta do GET, em UTF-8. Resposta diferente de 2xx lança IOException.
         */
        public String sendGet(String url) throws IOException {
            HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
            // Waits up to 10 seconds to connect and 60 seconds to read.
            conexao.setRequestMethod("GET");
            conexao.setConnectTimeout(10000);
            conexao.setReadTimeout(60000);
            int codigo = conexao.getResponseCode();
            // Any status outside 200-299 closes the connection and throws, with the code and URL
            // in the message.
            if (codigo < 200 || codigo > 299) {
                conexao.disconnect();
                throw new IOException("HTTP " + codigo + " em " + url);
            }
            try (InputStream in = conexao.getInputStream()) {
                // The whole body is read as UTF-8, whatever charset the server declares.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                // The connection is closed whether or not reading succeeds.
                conexao.disconnect();
            }
        }
    }

    /**
     * Conexão com o micro terminal: cada mensagem vai como uma linha de texto.
     */
    public static class ClienteSocket {

        private final Socket socket;

        public ClienteSocket(String host, int porta) throws IOException {
            // Connects immediately, so an unreachable terminal fails in the constructor.
            this.socket = new Socket(host, porta);
        }

        public void sendMessage(String mensagem) {
            try {
                OutputStream out = socket.getOutputStream();
                // Each message ends with a newline and is flushed at once; send errors are logged,
                // not thrown.
                out.write((mensagem + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                LogUtils.error(e);
            }
        }
    }
}
