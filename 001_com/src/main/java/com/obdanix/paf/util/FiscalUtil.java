/*
 * Drives the fiscal printer held in SessaoController.ecf for the point of sale. It covers start-up
 * checks, cash withdrawals and deposits, the drawer, Redução Z, managerial reports and the fiscal
 * receipt of an order, and saves the results through SessaoController's connection and DAOs.
 * Printer commands return String arrays whose first element is "OK" on success, and each step
 * checks that before the next one. ECF.ini names are turned into positions in lists read from the
 * printer and cached in static fields. For a receipt, getCupomFiscalByPedido must run on the same
 * instance before emitirCupomFiscal, because it sets the consumer document that the receipt opens
 * with.
 */
package com.obdanix.paf.util;

import com.obdanix.ECF.Ecf.EEstado;
import com.obdanix.ECF.Impressoras.ECF_Bematech;
import com.obdanix.ECF.Impressoras.ECF_Daruma;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.ECFUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Cupom_fiscal;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Identificacao_ecf;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Reducao_z;
import com.obdanix.ECF.model.Relatorio_Gerencial;
import com.obdanix.ECF.model.Totalizador;
import com.obdanix.ECF.model.Tributo;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.controller.exceptions.ExceptionCupomFiscal;
import com.obdanix.nfce.NFCEUtil;

import org.ini4j.Ini;
import org.sql2o.Query;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Operações do PDV na impressora fiscal (SessaoController.ecf): cupom fiscal da conta, relatórios
 * gerenciais, sangria, suprimento, gaveta e Redução Z. Sem ECF no terminal, as operações não fazem
 * nada. As posições de alíquotas, meios de pagamento e relatórios gerenciais vêm do ECF.ini gravado pelo
 * CONFIG ([Aliquotas], [MeioPagamento], [RelGerenciais]: nome = posição na lista da impressora).
 */
public class FiscalUtil {

    /**
     * These lists are read from the printer by carregaListas and shared by all instances. They
     * stay null until loaded, either at login or on first use through programado.
     */
    private static List<String> aliquotasECF;
    private static List<String> meiosECF;
    private static List<String> relatoriosECF;

    /**
     * Null when the object is built with the no-argument constructor; in that case the order's own
     * CPF/CNPJ is used.
     */
    private FechamentoContaController fechamentoConta;
    /** CPF/CNPJ do consumidor do cupom montado por getCupomFiscalByPedido. */
    private String cpfConsumidor = "";

    public FiscalUtil() {
    }

    /**
     * Usado no fechamento de conta: o CPF/CNPJ informado na tela (cgccpf) vai no cupom.
     */
    public FiscalUtil(FechamentoContaController fechamentoConta) {
        this.fechamentoConta = fechamentoConta;
    }

    //<editor-fold defaultstate="collapsed" desc="Recursos">
    private static ECFUtils ecf() {
        return SessaoController.ecf;
    }

    private static boolean ok(String[] retorno) {
        // Success only when the first element is exactly "OK"; a null or empty array counts as
        // failure.
        return retorno != null && retorno.length > 0 && retorno[0].equals("OK");
    }

    private static Ini iniECF() throws IOException {
        // The file is reopened on every call, so a change to ECF.ini applies to the next lookup.
        return new Ini(new File(ControllerUtils.dirECF));
    }

    /** "1234,50" com as casas pedidas, como as impressoras recebem. */
    private static String formata(BigDecimal valor, int casas) {
        // For example, 1.5 with 3 places gives "1,500", and 2.345 with 2 places gives "2,35" by
        // HALF_UP.
        return valor.setScale(casas, RoundingMode.HALF_UP).toPlainString().replace(".", ",");
    }

    private static Query query(String sql, Object... parametros) {
        Query query = SessaoController.getCon().createQuery(sql);
        // Parameters arrive as name, value pairs, so ("serie", "X") binds :serie to X. An odd
        // count fails with an index error on the last name.
        for (int i = 0; i < parametros.length; i += 2) {
            query.addParameter((String) parametros[i], parametros[i + 1]);
        }
        return query;
    }

    /**
     * Lê da impressora as alíquotas, meios de pagamento e relatórios gerenciais programados.
     */
    private static void carregaListas() {
        aliquotasECF = ecf().getAliquotasCadastradas();
        meiosECF = ecf().getFormasPgto();
        relatoriosECF = new ArrayList<>();
        // Only the text before the first '=' of each report entry is kept, trimmed, because that
        // name is what abrirRelatorioGerencial receives.
        ecf().getRelGerenciais().forEach(rg -> relatoriosECF.add(rg.split("=")[0].trim()));
    }

    /**
     * Item da lista da impressora na posição gravada em [secao] chave do ECF.ini (1 = primeiro).
     * Sem a chave, a posição 1, como o CONFIG mostra. Null quando a posição não existe.
     */
    private static String programado(List<String> lista, String secao, String chave) {
        // Callers pass the static field itself, which is null before loading. So the lists are
        // loaded first, and the freshly loaded list is chosen again by section name.
        if (lista == null) {
            carregaListas();
            return programado(secao.equals("Aliquotas") ? aliquotasECF : secao.equals("MeioPagamento") ? meiosECF : relatoriosECF, secao, chave);
        }
        int posicao = 0;
        try {
            String valor = iniECF().get(secao, chave);
            // For example, a value of "3" gives index 2, the third item. A missing key gives index
            // 0, and "0" gives -1, which returns null. An unreadable file or a value that is not a
            // number is logged and leaves index 0, so the first item is used.
            posicao = valor == null ? 0 : Integer.parseInt(valor.trim()) - 1;
        } catch (IOException | NumberFormatException e) {
            LogUtils.error(e);
        }
        return posicao >= 0 && posicao < lista.size() ? lista.get(posicao) : null;
    }

    /**
     * Relatório gerencial programado para a chave de [RelGerenciais], com o texto em linhas
     * separadas por '|'.
     */
    private static boolean imprimeRelatorioGerencial(String chave, String texto) {
        if (ecf() == null) {
            return false;
        }
        // Reads the ECF.ini position and the cached report list; a position outside the list
        // yields null.
        String relatorio = programado(relatoriosECF, "RelGerenciais", chave);
        if (relatorio == null) {
            Mensagem.mensagemErro("Relatório gerencial " + chave + " não programado na ECF! Verifique o CONFIG.");
            return false;
        }
        String[] retorno = ecf().abrirRelatorioGerencial(relatorio);
        if (ok(retorno)) {
            // The close is sent even when the line fails, so the report is never left open. If the
            // line failed, its error is kept instead of the close result.
            retorno = ecf().linhaRelatorioGerencial(texto);
            String[] fechamento = ecf().fecharRelatorioGerencial();
            retorno = ok(retorno) ? fechamento : retorno;
        }
        if (!ok(retorno)) {
            Mensagem.mensagemErro("Erro ao emitir o relatório gerencial " + relatorio + ": " + ecf().getRetornos());
            return false;
        }
        return true;
    }

    private static String linhaItem(Pedido_item item) {
        // For example, quantity 2 with total 15 gives "2,000 x <produto>  R$ 15,00".
        return formata(item.getQuantidade(), 3) + " x " + item.getProduto() + "  R$ " + formata(item.getTotal(), 2);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Impressora">
    /**
     * Cria SessaoController.ecf conforme a marca do ECF.ini (DARUMA ou BEMATECH; outras marcas
     * deixam o terminal sem ECF) e procura a impressora no banco pelo número de série.
     */
    public static void conectaImpressoraParametrizada() {
        try {
            Ini ini = iniECF();
            String marca = ini.get("ECF", "marca");
            // Both are cleared first, so an unknown brand, a 64-bit JVM or an exception leaves the
            // terminal with no ECF and no identification.
            SessaoController.ecf = null;
            SessaoController.identificacao_ecf = null;
            if ("DARUMA".equalsIgnoreCase(marca)) {
                SessaoController.ecf = new ECFUtils(new ECF_Daruma());
            } else if ("BEMATECH".equalsIgnoreCase(marca)) {
                // As DLLs da Bematech só carregam numa JVM de 32 bits.
                if ("32".equals(System.getProperty("sun.arch.data.model"))) {
                    SessaoController.ecf = new ECFUtils(new ECF_Bematech());
                } else {
                    Mensagem.mensagemErro("A versão do Java instalado é 64 bits, \n"
                            + "para funcionamento correto das DLLs da Bematech \n"
                            + "substitua o Java para versão 32 Bits!");
                }
            }
            if (SessaoController.ecf != null) {
                // Desligada, a impressora não informa a série: vale a gravada pelo CONFIG.
                String serie = SessaoController.ecf.getNumeroSerie();
                if (serie.isEmpty()) {
                    Mensagem.mensagemErro("ECF desligada ou desconectada!");
                    serie = ini.get("ECF", "numSerie");
                }
                // Stays null when no identificacao_ecf row matches the series, even though the
                // printer object exists.
                SessaoController.identificacao_ecf = verificaNumSerieECFnoBanco(serie);
            }
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao conectar na impressora fiscal parametrizada!");
        }
    }

    /**
     * A identificação da ECF de série informada, ou null se o CONFIG não a capturou.
     */
    public static Identificacao_ecf verificaNumSerieECFnoBanco(String serie) {
        if (serie == null || serie.trim().isEmpty()) {
            return null;
        }
        return query("select * from identificacao_ecf where serie_ecf = :serie", "serie", serie.trim())
                .executeAndFetchFirst(Identificacao_ecf.class);
    }

    /**
     * No login: lê da impressora o que está programado e avisa de Redução Z pendente.
     */
    public static void carregaDadosECFConectada() {
        if (ecf() == null) {
            return;
        }
        try {
            // The lists are reloaded on every login, so a change to the printer's programming is
            // picked up.
            carregaListas();
            if (ecf().verificaReducaoZPendente()) {
                Mensagem.mensagemAlerta("Existe Redução Z pendente na ECF " + SessaoController.identificacao_ecf.getSerie_ecf() + "!\n"
                        + "Emita a Redução Z antes de vender.");
            }
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao carregar os dados da ECF!");
        }
    }

    /**
     * True quando o terminal não tem ECF ou ela está livre. Um relatório esquecido aberto é
     * fechado; cupom aberto pode ser cancelado e Redução Z pendente emitida, se o operador
     * confirmar.
     */
    public static boolean validaECFLivre() {
        if (ecf() == null) {
            return true;
        }
        Map<String, String> status = ecf().getStatusECF();
        // The map must have "Situacao" and "Estado" keys; a null status or the Desligada situation
        // stops here.
        if (status == null || status.get("Situacao").equals(EEstado.Desligada.name())) {
            Mensagem.mensagemErro("ECF desligada ou desconectada!");
            return false;
        }
        // The text must match an EEstado constant exactly; EEstado.valueOf throws
        // IllegalArgumentException otherwise.
        EEstado estado = EEstado.valueOf(status.get("Estado"));
        switch (estado) {
            case Livre:
                return true;
            case EmitindoRelatorio:
            case RelatorioFechado:
                // Counts as free only if the close succeeds and a fresh status read says Livre.
                if (ok(ecf().fecharRelatorioGerencial()) && EEstado.Livre.name().equals(ecf().getStatusECF().get("Estado"))) {
                    return true;
                }
                Mensagem.mensagemErro("Existe um documento não fiscal aberto na ECF!");
                return false;
            case CupomAberto:
            case Pagando:
                if (Mensagem.mensagemConfirm("Existe um cupom fiscal aberto na ECF.\nDeseja cancelá-lo?")) {
                    // If the operator declines or the cancel fails, the printer stays busy and
                    // false is returned.
                    if (ok(ecf().cancelarCupom())) {
                        return true;
                    }
                    Mensagem.mensagemErro("Erro ao cancelar o cupom aberto: " + ecf().getRetornos());
                }
                return false;
            case ReducaoPendente:
                if (Mensagem.mensagemConfirm("Existe Redução Z pendente na ECF.\nDeseja emiti-la agora?")) {
                    // The result depends on whether the reduction was issued, not on whether it
                    // was saved to the database.
                    return emiteReducaoZ();
                }
                return false;
            case ECFBloqueada:
                Mensagem.mensagemAlerta("ECF bloqueada até as 23:59 pela Redução Z de hoje!");
                return false;
            default:
                Mensagem.mensagemAlerta("ECF ocupada: " + estado.name());
                return false;
        }
    }

    public static void abreGaveta() {
        if (ecf() == null) {
            return;
        }
        if (!ok(ecf().abreGaveta())) {
            Mensagem.mensagemErro("Erro ao abrir a gaveta: " + ecf().getRetornos());
        }
    }

    /**
     * Sangria na ECF; false (com mensagem) se ela recusar ou o terminal não tiver ECF.
     */
    public static boolean sangria(BigDecimal valor, String observacao) {
        if (ecf() == null) {
            return false;
        }
        // A null note goes as empty text, and the value goes with two decimals and a comma.
        if (ok(ecf().sangria(formata(valor, 2), observacao == null ? "" : observacao))) {
            return true;
        }
        Mensagem.mensagemErro("Erro ao emitir a sangria na ECF: " + ecf().getRetornos());
        return false;
    }

    /**
     * Suprimento na ECF; false (com mensagem) se ela recusar ou o terminal não tiver ECF.
     */
    public static boolean suprimento(BigDecimal valor, String observacao) {
        if (ecf() == null) {
            return false;
        }
        if (ok(ecf().suprimento(formata(valor, 2), observacao == null ? "" : observacao))) {
            return true;
        }
        Mensagem.mensagemErro("Erro ao emitir o suprimento na ECF: " + ecf().getRetornos());
        return false;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Redução Z">
    /**
     * Emite a Redução Z com a data e a hora do PC e grava os dados dela no banco.
     */
    public static boolean emiteReducaoZ() {
        Date agora = new Date();
        // Date and time are formatted from the same Date, so they can't straddle midnight.
        String[] retorno = ecf().emiteReducaoZ(new SimpleDateFormat("ddMMyyyy").format(agora), new SimpleDateFormat("HHmmss").format(agora));
        if (!ok(retorno)) {
            Mensagem.mensagemErro("Erro ao emitir a Redução Z: " + ecf().getRetornos());
            return false;
        }
        // Saving runs only after the printer accepts, so a refused Z writes nothing.
        salvaUltimaReducaoEmitida();
        return true;
    }

    /**
     * Grava a última Redução Z da impressora (e seus totalizadores) se ainda não está no banco.
     */
    public static void salvaUltimaReducaoEmitida() {
        try {
            Reducao_z dados = ecf().getDadosUltimaReducaoZ();
            // A missing result or one without CRZ stops before any database work.
            if (dados == null || dados.getCrz() == null) {
                Mensagem.mensagemErro("Ultima Redução Z não carregada da Impressora Fiscal!");
                return;
            }
            // Duplicates are detected by CRZ and ECF id together. Calling this twice for the same
            // reduction only alerts on the second call and inserts nothing.
            Integer gravadas = query("select count(*) from reducao_z where crz = :crz and id_ecf = :ecf",
                    "crz", dados.getCrz(), "ecf", SessaoController.identificacao_ecf.getId_identificacao_ecf())
                    .executeScalar(Integer.class);
            if (gravadas > 0) {
                Mensagem.mensagemAlerta("A Redução Z " + dados.getCrz() + " já está gravada!");
                return;
            }
            // The reduction row is inserted first because its generated id must be set on each
            // totalizer before they are inserted.
            Reducao_z gravada = SessaoController.defaultDao.reducao_ZService.insert(
                    new Reducao_z(dados, SessaoController.empresaLogada, SessaoController.usuarioCorrente, SessaoController.identificacao_ecf));
            for (Totalizador totalizador : dados.getTotalizadores()) {
                totalizador.setId_reducao_z(gravada.getId_reducao_z());
                SessaoController.defaultDao.totalizadorService.insert(totalizador);
            }
        } catch (Exception e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Erro ao gravar a Ultima Redução Z no banco de dados.");
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Relatórios gerenciais">
    public static void imprimeRGEntregaDelivery(String comprovante) {
        imprimeRelatorioGerencial("EntregaDelivery", comprovante);
    }

    /**
     * Fechamento conferido: entradas e saídas do caixa por forma de recebimento.
     */
    public static void imprimeRGfechamentoCaixa(Caixa caixa, Usuario usuario) {
        // Every '|' becomes a line break in the report, which imprimeRelatorioGerencial prints in
        // one call.
        StringBuilder texto = new StringBuilder("FECHAMENTO DE CAIXA|");
        texto.append("Caixa: ").append(caixa.getId_caixa()).append("  Data: ").append(new SimpleDateFormat("dd/MM/yyyy").format(caixa.getDt_caixa()))
                .append("  Periodo: ").append(caixa.getPeriodo()).append("|");
        texto.append("Operador: ").append(usuario.getUsuario()).append("|");
        texto.append("FORMA / ENTRADAS / SAIDAS|");
        BigDecimal saldo = BigDecimal.ZERO;
        // Only rows not marked estornado count. Type C adds to entradas and D adds to saidas, one
        // row per payment form.
        List<Map<String, Object>> totais = query("select forma_quitacao, "
                + "sum(case when tipo_movimento = 'C' then valor else 0 end) entradas, "
                + "sum(case when tipo_movimento = 'D' then valor else 0 end) saidas "
                + "from caixa_item where id_caixa = :caixa and estornado = 0 group by forma_quitacao", "caixa", caixa.getId_caixa())
                .executeAndFetchTable().asList();
        for (Map<String, Object> linha : totais) {
            BigDecimal entradas = new BigDecimal(String.valueOf(linha.get("entradas")));
            BigDecimal saidas = new BigDecimal(String.valueOf(linha.get("saidas")));
            // For example, entradas 100 and saidas 30 add 70 to the balance printed at the end.
            saldo = saldo.add(entradas).subtract(saidas);
            texto.append(linha.get("forma_quitacao")).append(" / ").append(formata(entradas, 2)).append(" / ").append(formata(saidas, 2)).append("|");
        }
        texto.append("SALDO: R$ ").append(formata(saldo, 2));
        imprimeRelatorioGerencial("EncerramentoCaixa", texto.toString());
    }

    /**
     * Fechamento cego: só os valores que o operador contou, sem os calculados.
     */
    public static void imprimeRGfechamentoCaixaCego(Caixa caixa, Usuario usuario) {
        StringBuilder texto = new StringBuilder("FECHAMENTO DE CAIXA (CEGO)|");
        texto.append("Caixa: ").append(caixa.getId_caixa()).append("  Data: ").append(new SimpleDateFormat("dd/MM/yyyy").format(caixa.getDt_caixa()))
                .append("  Periodo: ").append(caixa.getPeriodo()).append("|");
        texto.append("Operador: ").append(usuario.getUsuario()).append("|");
        texto.append("VALORES INFORMADOS|");
        // Prints the counted amounts from fechamento_caixa as stored, with no totals or balance.
        List<Map<String, Object>> informados = query("select forma_quitacao, valor_informado from fechamento_caixa where id_caixa = :caixa",
                "caixa", caixa.getId_caixa()).executeAndFetchTable().asList();
        for (Map<String, Object> linha : informados) {
            texto.append(linha.get("forma_quitacao")).append(": R$ ").append(formata(new BigDecimal(String.valueOf(linha.get("valor_informado"))), 2)).append("|");
        }
        texto.append("AGUARDANDO CONFERENCIA");
        imprimeRelatorioGerencial("EncerramentoCaixa", texto.toString());
    }

    /**
     * Itens transferidos da mesa de origem para SessaoController.mesaDestino.
     */
    public void emitirRelatorioGerencialTransferenciaDeMesa(Mesa origem, List<Pedido_item> itens) {
        // The whole text is skipped when there is no ECF, although imprimeRelatorioGerencial would
        // also refuse.
        if (ecf() == null) {
            return;
        }
        StringBuilder texto = new StringBuilder("TRANSFERENCIA DE MESA|");
        texto.append("Origem: ").append(origem.getNumero_mesa());
        // The destination is printed only when SessaoController.mesaDestino is set.
        if (SessaoController.mesaDestino != null) {
            texto.append("  Destino: ").append(SessaoController.mesaDestino.getNumero_mesa());
        }
        texto.append("|");
        for (Pedido_item item : itens) {
            texto.append(linhaItem(item)).append("|");
        }
        texto.append("Data: ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
        imprimeRelatorioGerencial("TransferenciaMesas", texto.toString());
    }

    /**
     * Conferência de mesa (pré-conta) na ECF; o relatório fica gravado e ligado ao pedido.
     */
    public Pedido emitirRelatorioGerencialConferenciaDeMesa(Pedido p) {
        if (ecf() == null) {
            return p;
        }
        // An order without a table prints an empty table number.
        Mesa mesa = p.getId_mesa() == null ? null : SessaoController.defaultDao.mesaService.getByID(p.getId_mesa(), new Mesa());
        List<Pedido_item> itens = new Pedido_item().ItensMontagensRegistradosCancelados(SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(p));
        StringBuilder texto = new StringBuilder("CONFERENCIA DE MESA|");
        texto.append("Mesa: ").append(mesa == null ? "" : mesa.getNumero_mesa()).append("  Pedido: ").append(p.getId_pedido()).append("|");
        BigDecimal total = BigDecimal.ZERO;
        for (Pedido_item item : itens) {
            texto.append(linhaItem(item)).append("|");
            total = total.add(item.getTotal());
        }
        // Same adjustment as in emitirCupomFiscal, so the pre-bill total matches the later
        // receipt.
        BigDecimal acrescimos = NFCEUtil.calcularAcrescimos(p);
        BigDecimal desconto = p.getDesconto() == null ? BigDecimal.ZERO : p.getDesconto();
        texto.append("Subtotal: R$ ").append(formata(total, 2)).append("|");
        texto.append("Acrescimos: R$ ").append(formata(acrescimos, 2)).append("|");
        texto.append("Desconto: R$ ").append(formata(desconto, 2)).append("|");
        // For example, subtotal 50, acrescimos 5 and desconto 3 print TOTAL 52,00.
        texto.append("TOTAL: R$ ").append(formata(total.add(acrescimos).subtract(desconto), 2)).append("|");
        texto.append("NAO E DOCUMENTO FISCAL");
        if (imprimeRelatorioGerencial("ConferenciaMesa", texto.toString())) {
            Relatorio_Gerencial rg = new Relatorio_Gerencial();
            rg.setId_pedido(p.getId_pedido());
            // Only after a successful print is the printer's last COO saved with the order, and
            // the new id set on the returned order.
            rg.setCoo(ecf().getNumUltimoCupom());
            rg = SessaoController.defaultDao.relatorioGerencialService.insert(rg);
            p.setId_relatorio_gerencial(rg.getId_relatorio_gerencial());
        }
        return p;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Cupom fiscal">
    /**
     * Cupom a emitir para o pedido, com o consumidor informado no fechamento (ou o do pedido).
     */
    public Cupom_fiscal getCupomFiscalByPedido(Pedido pedido) {
        Cupom_fiscal cupom = new Cupom_fiscal();
        cupom.setId_pedido(pedido.getId_pedido());
        // The order's own document is the default.
        String cpf = pedido.getCpfcnpj();
        // Replaced by the screen's cgccpf when this instance came from the account-closing
        // constructor and that field is filled.
        if (fechamentoConta != null && fechamentoConta.cgccpf != null && fechamentoConta.cgccpf.get("cgccpf") != null) {
            cpf = fechamentoConta.cgccpf.get("cgccpf").toString();
        }
        // Only digits are kept, for example "123.456.789-00" becomes "12345678900". A null becomes
        // "", which opens the receipt without a consumer.
        cpfConsumidor = cpf == null ? "" : cpf.replaceAll("\\D", "");
        return cupom;
    }

    /**
     * Alíquota da impressora para o tributo do produto: T/S pela posição do ECF.ini, F/I/N pelos
     * totalizadores de substituição, isenção e não incidência.
     */
    private String aliquotaDoProduto(Produto produto) {
        Tributo tributo = SessaoController.defaultDao.tributoService.getByID(produto.getId_tributo(), new Tributo());
        String situacao = tributo.getSituaco_tributaria().trim().toUpperCase();
        if (situacao.equals("F") || situacao.equals("I") || situacao.equals("N")) {
            return situacao + "1";
        }
        // Other taxes use the tax description as the [Aliquotas] key; null means no such position
        // exists on the printer.
        return programado(aliquotasECF, "Aliquotas", tributo.getDescricao());
    }

    /**
     * Emite o cupom do pedido: itens (desconto do item em valor), acréscimos e desconto da conta
     * no subtotal, um pagamento por recebimento. Se a impressora recusar algo o cupom é cancelado.
     * Emitido, o cupom é gravado com COO e CCF.
     */
    public boolean emitirCupomFiscal(Cupom_fiscal cupom) {
        if (ecf() == null) {
            return false;
        }
        // Tracks whether the receipt opened, so a later failure or exception cancels only a
        // receipt that actually exists.
        boolean aberto = false;
        try {
            Pedido p = SessaoController.defaultDao.pedidoService.getByID(cupom.getId_pedido(), new Pedido());
            List<Pedido_item> itens = new Pedido_item().ItensMontagensRegistradosCancelados(SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(p));
            // Only payments with status Recebido become payments on the receipt.
            List<Pedido_recebimento> recebimentos = query("select * from pedido_recebimento where id_pedido = :pedido and status = 'Recebido'",
                    "pedido", p.getId_pedido()).executeAndFetch(Pedido_recebimento.class);

            String[] retorno = ecf().abrirCupom(cpfConsumidor, "", "");
            aberto = ok(retorno);
            BigDecimal total = BigDecimal.ZERO;
            for (Pedido_item item : itens) {
                // Stops at the first refusal; later stages check the same retorno and are skipped,
                // so control falls to cancelling.
                if (!ok(retorno)) {
                    break;
                }
                // Items with zero or negative quantity or total are left off the receipt and out
                // of the total.
                if (item.getQuantidade().signum() <= 0 || item.getTotal().signum() <= 0) {
                    continue;
                }
                Produto produto = SessaoController.defaultDao.produtoService.getByID(item.getId_produto(), new Produto());
                String aliquota = aliquotaDoProduto(produto);
                // A missing rate cancels the already open receipt and returns at once.
                if (aliquota == null) {
                    ecf().cancelarCupom();
                    Mensagem.mensagemErro("Alíquota do produto " + produto.getDescricao() + " não programada na ECF! Verifique o CONFIG.");
                    return false;
                }
                // For example, price 10.00, quantity 3 and total 27.00 give a gross of 30.00 and
                // an item discount of 3.00.
                BigDecimal bruto = item.getPreco().multiply(item.getQuantidade()).setScale(2, RoundingMode.DOWN);
                BigDecimal desconto = bruto.subtract(item.getTotal());
                BigDecimal unitario = item.getPreco();
                if (desconto.signum() < 0) {
                    // Total above the price (acréscimo no item): the unit value carries it.
                    unitario = item.getTotal().divide(item.getQuantidade(), 2, RoundingMode.UP);
                    // For example, price 10, quantity 3 and total 31 give a unit of 10.34 (rounded
                    // up). The gross is then 31.02, so a discount of 0.02 brings the item back to
                    // 31.
                    desconto = unitario.multiply(item.getQuantidade()).setScale(2, RoundingMode.DOWN).subtract(item.getTotal());
                }
                retorno = ecf().venderItem(aliquota, formata(item.getQuantidade(), 3), formata(unitario, 2),
                        desconto.signum() > 0 ? formata(desconto, 2) : "", String.valueOf(item.getId_produto()), "UN", produto.getDescricao());
                // The running total uses the stored item totals, so it matches what the printer
                // sums after the item discounts.
                total = total.add(item.getTotal());
            }
            if (ok(retorno)) {
                // A signed adjustment: acrescimos 5 and desconto 2 give 3,00, a net discount gives
                // a negative value, and zero sends "".
                BigDecimal ajuste = NFCEUtil.calcularAcrescimos(p).subtract(p.getDesconto() == null ? BigDecimal.ZERO : p.getDesconto());
                retorno = ecf().totalizarCupom(ajuste.signum() == 0 ? "" : formata(ajuste, 2));
                total = total.add(ajuste);
            }
            if (ok(retorno)) {
                if (recebimentos.isEmpty()) {
                    // With no received payments, the whole total is paid with the [MeioPagamento]
                    // entry for an empty key. If that key is missing, that means the first payment
                    // method.
                    retorno = ecf().efetuarPagamento(programado(meiosECF, "MeioPagamento", ""), formata(total, 2));
                }
                for (Pedido_recebimento recebimento : recebimentos) {
                    if (!ok(retorno)) {
                        break;
                    }
                    Forma_quitacao forma = SessaoController.defaultDao.formasQuitacaoService.getByID(recebimento.getId_forma_quitacao(), new Forma_quitacao());
                    // Each payment form's description is the [MeioPagamento] key, and its received
                    // value is paid separately.
                    retorno = ecf().efetuarPagamento(programado(meiosECF, "MeioPagamento", forma.getDescricao()), formata(recebimento.getValor_recebido(), 2));
                }
            }
            if (ok(retorno)) {
                retorno = ecf().fecharCupom("Pedido: " + p.getId_pedido());
            }
            if (!ok(retorno)) {
                // The error text is read before cancelling, so the message shows the refused
                // command and not the cancel's result.
                String erro = ecf().getRetornos();
                if (aberto) {
                    ecf().cancelarCupom();
                }
                Mensagem.mensagemErro("Erro ao emitir o cupom fiscal: " + erro);
                return false;
            }
            // COO and CCF are read after closing, so they belong to this receipt, and only then is
            // the record inserted.
            cupom.setCoo(ecf().getNumUltimoCupom());
            cupom.setCcf(ecf().getNumCCF());
            SessaoController.defaultDao.cupomFiscalService.insert(cupom);
            return true;
        } catch (Exception e) {
            LogUtils.error(e);
            // Exceptions are logged and shown, never thrown, and an open receipt is cancelled.
            if (aberto) {
                ecf().cancelarCupom();
            }
            Mensagem.mensagemErro("Erro ao emitir o cupom fiscal!");
            return false;
        }
    }

    /**
     * Cupom gravado com o COO informado, quando a série é a da ECF deste terminal (cada terminal
     * grava os cupons da sua ECF), ou null.
     */
    public Cupom_fiscal retornaUltimoCupomEmitidoByECF(String serie, String coo) {
        // Each terminal stores its own ECF's receipts, so a different or unknown series returns
        // null without querying.
        if (SessaoController.identificacao_ecf == null || !SessaoController.identificacao_ecf.getSerie_ecf().equals(serie)) {
            return null;
        }
        // Only the COO is matched, and the newest row wins if the number repeats.
        return query("select * from cupom_fiscal where coo = :coo order by id_cupom_fiscal desc limit 1", "coo", coo)
                .executeAndFetchFirst(Cupom_fiscal.class);
    }

    /**
     * Cancela na ECF o último cupom. "retorno" é true quando o cupom era de um pedido do sistema,
     * que vai em "pedido" para o estorno do caixa.
     */
    public Map cancelaUltimoCupom() throws ExceptionCupomFiscal {
        if (ecf() == null) {
            throw new ExceptionCupomFiscal("Terminal sem impressora fiscal!");
        }
        // The record is looked up by the series and last COO read before the cancel.
        Cupom_fiscal cupom = retornaUltimoCupomEmitidoByECF(ecf().getNumeroSerie(), ecf().getNumUltimoCupom());
        if (!ok(ecf().cancelarCupom())) {
            throw new ExceptionCupomFiscal("A ECF não cancelou o último cupom: " + ecf().getRetornos());
        }
        Map<String, Object> retorno = new HashMap<>();
        // The cancel on the printer stands even when no order matches; the caller uses "retorno"
        // to decide whether to reverse the cash.
        retorno.put("retorno", cupom != null);
        if (cupom != null) {
            retorno.put("pedido", cupom.getId_pedido());
        } else {
            Mensagem.mensagemAlerta("Cupom cancelado na ECF. Ele não pertence a nenhuma conta do sistema.");
        }
        return retorno;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="IBPT">
    /**
     * Tributos aproximados (Lei 12.741): cada item pela soma das alíquotas federal, estadual e
     * municipal do IBPT do NCM do produto; o desconto da conta reduz a base na mesma proporção.
     */
    public static BigDecimal calculaIBPT(List<Pedido_item> itens, Pedido p) {
        BigDecimal tributos = BigDecimal.ZERO;
        BigDecimal totalItens = BigDecimal.ZERO;
        for (Pedido_item item : itens) {
            // Items with no total or a total of zero or less add nothing to the tax or the base.
            if (item.getTotal() == null || item.getTotal().signum() <= 0) {
                continue;
            }
            // Only the newest IBPT version of the product's NCM is used; a product without NCM or
            // rate gives null.
            BigDecimal percentual = query("select i.nacionalfederal + i.estadual + i.municipal from produto p "
                    + "join ncm n on n.id_ncm = p.id_ncm join ibpt i on i.codigo = n.codigo "
                    + "where p.id_produto = :produto order by i.versao desc limit 1", "produto", item.getId_produto())
                    .executeScalar(BigDecimal.class);
            // Items without a rate still count in the base, so the discount share is spread over
            // the whole bill.
            totalItens = totalItens.add(item.getTotal());
            if (percentual != null) {
                // For example, a total of 100 with a summed rate of 13.45 adds 13.4500.
                tributos = tributos.add(item.getTotal().multiply(percentual).divide(new BigDecimal(100), 4, RoundingMode.HALF_UP));
            }
        }
        BigDecimal desconto = p.getDesconto() == null ? BigDecimal.ZERO : p.getDesconto();
        if (desconto.signum() > 0 && totalItens.signum() > 0) {
            // For example, tax 13.45 with a discount of 10 on items of 100 gives 13.45 × 90 / 100
            // = 12.1050, which is rounded to 12.11 on return.
            tributos = tributos.multiply(totalItens.subtract(desconto)).divide(totalItens, 4, RoundingMode.HALF_UP);
        }
        return tributos.setScale(2, RoundingMode.HALF_UP);
    }
    //</editor-fold>
}
