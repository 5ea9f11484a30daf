/*
 * Prints receipts in two ways. Jasper reports are loaded from disk or compiled from the class
 * path, filled with a parameter map and a bean or empty data source, and sent without a dialog to
 * the system print queue named by the caller. Raw text is encoded in the thermal code page and
 * sent as one job, and cortarPapel adds the configured line feeds and the cut command in a single
 * job. Every public imprimir* overload ends in imprimirJasper. Those that go through
 * imprimirTratado show failures on screen, while imprimirDestino(Map, String, String) and the two
 * imprimirComprovate* methods throw them to the caller. Compiled class-path reports are cached
 * across calls in compilados.
 */
package com.obdanix.paf.util;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.controller.SessaoController;
import com.obdanix.pojo.Impressora;
import com.rallato.services.interfaces.Impressoes;

import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

/**
 * Impressão dos comprovantes. Os relatórios Jasper vêm de C:\Chef\Comprovantes\NOME.jasper ou,
 * na falta dele, de /relatorios/NOME.jrxml no class path, e são impressos sem diálogo na
 * impressora (fila do sistema) indicada. Impressoras de texto (tipo "1") recebem o texto cru por
 * printDestination, e cortarPapel avança as linhas configuradas e manda o comando de corte.
 */
public class RelatorioUtil {

    /**
     * Used both as the folder of the .jasper files and as the default SUBREPORT_DIR. The trailing
     * separator is needed because names are appended straight onto it.
     */
    public static final String DIR_COMPROVANTES = "C:\\Chef\\Comprovantes\\";

    /**
     * ESC m: corte parcial do papel nas impressoras térmicas.
     */
    public static final String COMANDO_CORTE = (char) 27 + "m";

    /**
     * Página de código das impressoras térmicas.
     */
    private static final Charset CHARSET_IMPRESSORA = Charset.forName("Cp850");

    /**
     * Caches only reports compiled from the class path, keyed by name without the extension. Files
     * on disk are read again on each print, so replacing one takes effect without a restart.
     */
    private static final Map<String, JasperReport> compilados = new ConcurrentHashMap<>();

    // ------------------------------------------------------------------ Jasper

    /**
     * Imprime o relatório (nome com ou sem ".jasper") na impressora padrão do terminal.
     */
    public static void imprimir(Map parametros, Collection lista, String relatorio) {
        imprimir(parametros, lista, relatorio, SessaoController.impressoraPadrao.getImpressora());
    }

    public static void imprimir(Map parametros, Collection lista, String relatorio, String impressora) {
        imprimirTratado(parametros, new JRBeanCollectionDataSource(lista), relatorio, impressora);
    }

    /**
     * The parameters come in a different order from imprimir (printer before report) and are
     * reordered here.
     */
    public static void imprimirDireto(Map parametros, Collection lista, String impressora, String relatorio) {
        imprimirTratado(parametros, new JRBeanCollectionDataSource(lista), relatorio, impressora);
    }

    public static void imprimirDireto(Map parametros, JRDataSource dados, String impressora, String relatorio) {
        imprimirTratado(parametros, dados, relatorio, impressora);
    }

    /**
     * Relatório só de parâmetros, sem lista. As falhas (relatório ausente: FileNotFoundException)
     * chegam ao chamador.
     */
    public static void imprimirDestino(Map parametros, String impressora, String relatorio) throws JRException, IOException, PrinterException {
        // JREmptyDataSource() yields a single empty record, so the report's bands are filled once
        // from the parameters alone.
        imprimirJasper(parametros, new JREmptyDataSource(), relatorio, impressora);
    }

    public static void imprimirDestino(Map parametros, Collection lista, String impressora, String relatorio) {
        imprimirTratado(parametros, new JRBeanCollectionDataSource(lista), relatorio, impressora);
    }

    /**
     * Conta da mesa (FECHAMENTO_CONTA) na impressora padrão.
     */
    public static void imprimirComprovateFechamento(Map parametros, List<Pedido_item> itens) throws JRException, IOException, PrinterException {
        // Unlike imprimirTratado, failures here reach the caller.
        imprimirJasper(parametros, new JRBeanCollectionDataSource(itens), Impressoes.IMPRESSAO_FECHAMENTO_CONTA.getPath(),
                SessaoController.impressoraPadrao.getImpressora());
    }

    /**
     * Comprovante de recebimento da conta (COMPROVANTE_RECEBIMENTO) na impressora padrão.
     */
    public static void imprimirComprovateRecebimento(Map parametros, List<Pedido_item> itens) throws JRException, IOException, PrinterException {
        imprimirJasper(parametros, new JRBeanCollectionDataSource(itens), "COMPROVANTE_RECEBIMENTO",
                SessaoController.impressoraPadrao.getImpressora());
    }

    /**
     * Via do entregador do pedido delivery (COMPROVANTE_ENTREGA_DELIVERY) na impressora padrão,
     * com os itens do pedido.
     */
    public static void imprimirComprovanteDelivery(Pedido pedido, String via) {
        // The keys must match the parameter names in the report. Money values are passed as text
        // already formatted, and null amounts print as zero.
        Map parametros = new HashMap();
        parametros.put("via", via);
        parametros.put("pedido", ComprovantesFactory.numeroPedidoDelivery(pedido));
        parametros.put("empresa_nome", SessaoController.empresaLogada.getNome_fantasia());
        parametros.put("fone_empresa", SessaoController.empresaLogada.getTelefone());
        parametros.put("cliente", pedido.getNome());
        parametros.put("fone", pedido.getNumero_telefone());
        parametros.put("endereco", ComprovantesFactory.enderecoEntrega(pedido));
        parametros.put("complemento", pedido.getComplemento_entrega());
        parametros.put("bairro", pedido.getBairro_entrega());
        parametros.put("cidade", pedido.getCidade_entrega());
        parametros.put("uf", pedido.getUf_entrega());
        parametros.put("cep", pedido.getCep_entrega());
        parametros.put("referencia", pedido.getPonto_referencia());
        parametros.put("observacao", pedido.getObservacao());
        parametros.put("forma_pagamento", pedido.getForma_pagamento());
        parametros.put("taxa_entrega", OUtils.formataParaMoeda(pedido.getTaxa_entrega()));
        parametros.put("total", OUtils.formataParaMoeda(pedido.getTotal_pedido()));
        parametros.put("troco_para", OUtils.formataParaMoeda(pedido.getTroco_para()));
        parametros.put("valor_troco", OUtils.formataParaMoeda(pedido.getValor_troco()));
        parametros.put("retirada", pedido.getRetirada());
        // A pedido with no opening date prints the current time.
        parametros.put("data", OUtils.formataDataTime(pedido.getDt_abertura() == null ? new Date() : pedido.getDt_abertura()));
        // The items are read from the database by id, not taken from the pedido object.
        List<Pedido_item> itens = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido.getId_pedido());
        imprimirTratado(parametros, new JRBeanCollectionDataSource(itens), "COMPROVANTE_ENTREGA_DELIVERY",
                SessaoController.impressoraPadrao.getImpressora());
    }

    /**
     * Falhas de impressão vão para o log e para um aviso na tela; não chegam ao chamador.
     */
    private static void imprimirTratado(Map parametros, JRDataSource dados, String relatorio, String impressora) {
        try {
            imprimirJasper(parametros, dados, relatorio, impressora);
        } catch (JRException | IOException | PrinterException e) {
            LogUtils.error(e);
            SessaoController.windowsMensagens.error("Impressão", "Não foi possível imprimir " + relatorio + ": " + e.getMessage());
        }
    }

    private static void imprimirJasper(Map parametros, JRDataSource dados, String relatorio, String impressora) throws JRException, IOException, PrinterException {
        JasperReport report = carregarRelatorio(relatorio);
        // The caller's map is changed in place (SUBREPORT_DIR and REPORT_LOCALE are added), so it
        // must be mutable. A SUBREPORT_DIR the caller already set is kept.
        if (!parametros.containsKey("SUBREPORT_DIR")) {
            parametros.put("SUBREPORT_DIR", DIR_COMPROVANTES);
        }
        // valores e datas no formato brasileiro, qualquer que seja o idioma da máquina
        parametros.put(JRParameter.REPORT_LOCALE, new Locale("pt", "BR"));
        // The report is filled before the printer is looked up, so a missing printer is only
        // reported after filling.
        JasperPrint jasperPrint = JasperFillManager.fillReport(report, parametros, dados);
        PrintService servico = localizarImpressora(impressora);
        if (servico == null) {
            throw new PrinterException("Impressora " + impressora + " não localizada!");
        }
        SimplePrintServiceExporterConfiguration configuracao = new SimplePrintServiceExporterConfiguration();
        configuracao.setPrintService(servico);
        // With both dialogs off, the job goes straight to the chosen queue with no user prompt.
        configuracao.setDisplayPageDialog(false);
        configuracao.setDisplayPrintDialog(false);
        JRPrintServiceExporter exporter = new JRPrintServiceExporter();
        exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
        exporter.setConfiguration(configuracao);
        exporter.exportReport();
    }

    /**
     * C:\Chef\Comprovantes\NOME.jasper quando existe; senão o /relatorios/NOME.jrxml do class
     * path, compilado uma vez.
     */
    public static JasperReport carregarRelatorio(String relatorio) throws JRException, IOException {
        // Strips the Impressoes.PREFIX suffix, so a name given with or without it resolves to the
        // same file and cache key.
        String nome = relatorio.endsWith(Impressoes.PREFIX.getPath())
                ? relatorio.substring(0, relatorio.length() - Impressoes.PREFIX.getPath().length()) : relatorio;
        File jasper = new File(DIR_COMPROVANTES + nome + Impressoes.PREFIX.getPath());
        // A file on disk takes priority over the class path copy and is checked on every call.
        if (jasper.isFile()) {
            return (JasperReport) JRLoader.loadObject(jasper);
        }
        // The get and put are not one atomic step, so two threads can each compile the same report
        // once. The later put replaces the earlier one.
        JasperReport report = compilados.get(nome);
        if (report == null) {
            try (InputStream jrxml = RelatorioUtil.class.getResourceAsStream("/relatorios/" + nome + ".jrxml")) {
                if (jrxml == null) {
                    // The message names the disk path, the first place that was looked at.
                    throw new FileNotFoundException("Relatório " + jasper.getPath() + " não encontrado!");
                }
                report = JasperCompileManager.compileReport(jrxml);
            }
            compilados.put(nome, report);
        }
        return report;
    }

    // ------------------------------------------------------------------ texto cru

    /**
     * Envia o texto, como bytes, para a fila da impressora.
     */
    public static void printDestination(String conteudo, String impressora) {
        // Null is sent as an empty job. Characters missing from Cp850 are replaced by getBytes
        // with the charset's replacement byte.
        enviarBytes(conteudo == null ? new byte[0] : conteudo.getBytes(CHARSET_IMPRESSORA), impressora);
    }

    /**
     * Avança as linhas de quebra configuradas para a impressora (Impressoras.ini) e corta o papel.
     */
    public static void cortarPapel(String impressora) {
        int quebras = 0;
        for (Impressora imp : SessaoController.impressoras) {
            // Matches on the queue name (getImpressora), unlike OUtils.procurarImpressora, which
            // matches on origem. The first entry with a non-null count wins, and with no match the
            // count stays 0, so the cut is sent without extra line feeds.
            if (impressora != null && impressora.equalsIgnoreCase(imp.getImpressora()) && imp.getQuebraDeLinha() != null) {
                quebras = imp.getQuebraDeLinha();
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < quebras; i++) {
            sb.append("\n");
        }
        sb.append(COMANDO_CORTE);
        // Feeds and cut go in one job so that no other job can print between them.
        enviarBytes(sb.toString().getBytes(CHARSET_IMPRESSORA), impressora);
    }

    private static void enviarBytes(byte[] bytes, String impressora) {
        PrintService servico = localizarImpressora(impressora);
        if (servico == null) {
            LogUtils.error("Impressora " + impressora + " não localizada!");
            SessaoController.windowsMensagens.error("Impressão", "Impressora " + impressora + " não localizada!");
            return;
        }
        // AUTOSENSE lets the print service decide how to treat the bytes, which are sent exactly
        // as encoded.
        Doc doc = new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
        DocPrintJob job = servico.createPrintJob();
        try {
            // A print failure is logged and shown on screen and is not thrown to the caller.
            job.print(doc, null);
        } catch (PrintException e) {
            LogUtils.error(e);
            SessaoController.windowsMensagens.error("Impressão", "Erro ao imprimir em " + impressora + "!");
        }
    }

    /**
     * A fila do sistema com o nome informado, sem diferenciar maiúsculas; "/" e "\" valem o
     * mesmo (nomes de impressoras de rede).
     */
    static PrintService localizarImpressora(String impressora) {
        if (impressora == null || impressora.trim().isEmpty()) {
            return null;
        }
        // "/" is changed to "\" on both sides, so "//srv/termica" matches a queue named
        // "\\srv\termica".
        String procurada = impressora.trim().replace("/", "\\");
        // All system queues are listed on each call and the first name that matches wins.
        for (PrintService ps : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (ps.getName().trim().replace("/", "\\").equalsIgnoreCase(procurada)) {
                return ps;
            }
        }
        return null;
    }

}
