/*
 * Builds a plain-text sales summary for a date range from the finished orders of the logged
 * company, fitted to the printer's column width. The screen collects the range and which sections
 * to include, then calls gerarResumoDeVendas. Other code can call that method with a user and
 * period so that only orders received in that user's cash sessions count. All queries share one
 * connection and the same named parameters, and the text is either sent to the default printer or
 * shown in a modal window.
 */
package com.obdanix.controller;

import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.time.ZoneId;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.sql2o.Connection;
import org.sql2o.Query;

/**
 * Resumo de vendas do período (relatório de texto de 42 colunas): produtos mais vendidos, resumo
 * das contas, vendas por atendente, totais por forma, por grupo e subgrupo e vales. Gerado pela
 * tela de outras funções ou no fechamento do caixa (gerarResumoDeVendas), restrito então ao usuário
 * e ao período do caixa.
 */
public class ResumoVendasDiarioController implements Initializable {

    /**
     * Uses the same width as the receipts printed by ComprovantesFactory, so separators, centred
     * titles and aligned lines match the printer.
     */
    private static final int COLUNAS = ComprovantesFactory.COLUNAS;

    @FXML
    private DatePicker dtInicio;
    @FXML
    private DatePicker dtFim;
    @FXML
    private CheckBox ckProdutos;
    @FXML
    private CheckBox ckResumo;
    @FXML
    private CheckBox ckAtendentes;
    @FXML
    private CheckBox ckFormas;
    @FXML
    private CheckBox ckGrupos;
    @FXML
    private CheckBox ckSubgrupos;
    @FXML
    private CheckBox ckVales;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Both ends default to today, giving a one-day report with every section selected.
        dtInicio.setValue(LocalDate.now());
        dtFim.setValue(LocalDate.now());
        for (CheckBox ck : new CheckBox[]{ckProdutos, ckResumo, ckAtendentes, ckFormas, ckGrupos, ckSubgrupos, ckVales}) {
            ck.setSelected(true);
        }
    }

    @FXML
    private void visualizar(ActionEvent event) {
        gerar(false);
    }

    @FXML
    private void imprimir(ActionEvent event) {
        gerar(true);
    }

    private void gerar(boolean imprimir) {
        // Both dates are required, and the end may equal the start.
        if (dtInicio.getValue() == null || dtFim.getValue() == null || dtFim.getValue().isBefore(dtInicio.getValue())) {
            MetreMessage.dialogAlert("Informe um período válido!", null, dtInicio.getScene().getWindow());
            return;
        }
        gerarResumoDeVendas(Date.from(dtInicio.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant()),
                Date.from(dtFim.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant()), null, null,
                ckProdutos.isSelected() ? "todos" : null, ckResumo.isSelected(), ckAtendentes.isSelected(), ckFormas.isSelected(),
                ckGrupos.isSelected(), ckSubgrupos.isSelected(), ckVales.isSelected(), imprimir);
    }

    @FXML
    private void sair(ActionEvent event) {
        Modulo.fecharJanela(dtInicio.getScene());
    }

    /**
     * Monta o resumo das contas finalizadas entre dtIni e dtFim (data de faturamento). Com usuario e
     * periodo, só as contas recebidas em caixas daquele usuário naquele período. produtos diz
     * quantos produtos mais vendidos listar ("todos" ou um número; nulo ou 0 omite a seção).
     * imprimir manda o texto para a impressora padrão; senão ele é mostrado numa janela.
     */
    public void gerarResumoDeVendas(Date dtIni, Date dtFim, Integer usuario, String periodo, String produtos, Boolean resumo,
            Boolean atendentes, Boolean formas, Boolean grupos, Boolean subgrupos, Boolean vales, Boolean imprimir) {
        // This filter applies only when a user is given: an order counts when some cash item of
        // that user's session for that period points to it. The fragment and the two parameters
        // bound in consulta are both keyed on usuario, so they always appear together.
        String filtroCaixa = usuario == null ? "" : " and exists (select 1 from caixa_item ci, caixa c where ci.id_caixa = c.id_caixa and ci.id_pedido = p.id_pedido"
                + " and c.id_usuario = :usuario and c.periodo = :periodo)";
        // Order-level fragment: finished orders of the company billed within the range. The resumo
        // and formas queries build on it.
        String pedidos = " from pedido p where p.situcao = 'Finalizado' and p.id_empresa = :empresa"
                + " and date(p.data_faturamento) between date(:ini) and date(:fim)" + filtroCaixa;
        // Item-level fragment over the same orders with the same filter; items marked Cancelado
        // are summed alongside Registrado ones.
        String itens = " from pedido_item pi, pedido p, produto pr where pi.id_pedido = p.id_pedido and pr.id_produto = pi.id_produto"
                + " and pi.situacao in ('Registrado','Cancelado') and p.situcao = 'Finalizado' and p.id_empresa = :empresa"
                + " and date(p.data_faturamento) between date(:ini) and date(:fim)" + filtroCaixa;

        StringBuilder sb = new StringBuilder();
        // The header holds the company, the title, the range and the period when one is given,
        // each centred, followed by a line of '='.
        sb.append(centralizar(SessaoController.empresaLogada.getNome_fantasia())).append("\n");
        sb.append(centralizar("RESUMO DE VENDAS")).append("\n");
        sb.append(centralizar(OUtils.formataData(dtIni) + " a " + OUtils.formataData(dtFim))).append("\n");
        if (periodo != null) {
            sb.append(centralizar("Periodo: " + periodo)).append("\n");
        }
        sb.append(repetir('=')).append("\n");

        // One connection serves all sections and is closed by try-with-resources before the text
        // is shown or printed.
        try (Connection con = Conexao.getSql2o().open()) {
            if (Boolean.TRUE.equals(resumo)) {
                // Aggregates without grouping always return one row, and ifnull turns empty sums
                // into 0, so get(0) is always present.
                List<Map<String, Object>> r = consulta(con, "select count(*) contas, ifnull(sum(p.total_pedido),0) total, ifnull(sum(p.numero_pessoas),0) pessoas,"
                        + " ifnull(sum(p.desconto),0) desconto, ifnull(sum(p.acrescimo),0) acrescimo, ifnull(sum(p.couvert),0) couvert,"
                        + " ifnull(sum(p.taxa_entrega),0) entrega" + pedidos, dtIni, dtFim, usuario, periodo);
                Map<String, Object> l = r.get(0);
                BigDecimal total = numero(l.get("total"));
                BigDecimal contas = numero(l.get("contas"));
                // The service charge is summed over the items of the same orders in a separate
                // query.
                BigDecimal servico = numero(consulta(con, "select ifnull(sum(pi.taxa_servico_valor),0) servico" + itens, dtIni, dtFim, usuario, periodo).get(0).get("servico"));
                sb.append("RESUMO\n");
                sb.append(colunas("Contas", contas.toBigInteger().toString())).append("\n");
                sb.append(colunas("Pessoas", numero(l.get("pessoas")).toBigInteger().toString())).append("\n");
                sb.append(colunas("Total vendido", OUtils.formataParaMoeda(total))).append("\n");
                // The average per account is rounded half up to cents, and is zero when there are
                // no accounts: a total of 1000.00 over 3 accounts gives 333.33.
                sb.append(colunas("Ticket medio", OUtils.formataParaMoeda(contas.signum() == 0 ? BigDecimal.ZERO : total.divide(contas, 2, RoundingMode.HALF_UP)))).append("\n");
                sb.append(colunas("Taxa de servico", OUtils.formataParaMoeda(servico))).append("\n");
                sb.append(colunas("Couvert", OUtils.formataParaMoeda(l.get("couvert")))).append("\n");
                sb.append(colunas("Taxa de entrega", OUtils.formataParaMoeda(l.get("entrega")))).append("\n");
                sb.append(colunas("Descontos", OUtils.formataParaMoeda(l.get("desconto")))).append("\n");
                sb.append(colunas("Acrescimos", OUtils.formataParaMoeda(l.get("acrescimo")))).append("\n");
                sb.append(repetir('-')).append("\n");
            }
            if (Boolean.TRUE.equals(formas)) {
                // Counts only payments with status 'Recebido' on the selected orders, grouped by
                // the payment method's description, largest first.
                secao(sb, "FORMAS DE RECEBIMENTO", consulta(con, "select fq.descricao nome, sum(r.valor_recebido) total from pedido_recebimento r, forma_quitacao fq"
                        + " where r.id_forma_quitacao = fq.id_forma_quitacao and r.status = 'Recebido' and r.id_pedido in (select p.id_pedido" + pedidos + ")"
                        + " group by fq.descricao order by total desc", dtIni, dtFim, usuario, periodo));
            }
            if (Boolean.TRUE.equals(atendentes)) {
                // Items with no attendant are grouped under an empty name.
                secao(sb, "VENDAS POR ATENDENTE", consulta(con, "select ifnull(pi.garcon,'') nome, sum(pi.total) total" + itens
                        + " group by pi.garcon order by total desc", dtIni, dtFim, usuario, periodo));
            }
            // null means every product, a positive number caps the list, and 0 omits the section.
            Integer limite = limiteProdutos(produtos);
            if (limite == null || limite > 0) {
                // Each name is the summed quantity with three decimals followed by the
                // description, so a quantity of 2.5 gives "2.500 " plus the description. Rows are
                // ordered by quantity, not by value, and the limit, always a parsed integer, is
                // appended only when present.
                secao(sb, "PRODUTOS MAIS VENDIDOS", consulta(con, "select concat(cast(sum(pi.quantidade) as decimal(10,3)), ' ', pr.descricao) nome, sum(pi.total) total" + itens
                        + " group by pr.id_produto, pr.descricao order by sum(pi.quantidade) desc" + (limite == null ? "" : " limit " + limite), dtIni, dtFim, usuario, periodo));
            }
            if (Boolean.TRUE.equals(grupos)) {
                // replaceFirst inserts a left join before the fragment's first " where ", so
                // products without a group still appear, under "Sem grupo".
                secao(sb, "VENDAS POR GRUPO", consulta(con, "select ifnull(g.descricao,'Sem grupo') nome, sum(pi.total) total" + itens.replaceFirst(" where ", " left join grupo g on g.id_grupo = pr.id_grupo where ")
                        + " group by g.descricao order by total desc", dtIni, dtFim, usuario, periodo));
            }
            if (Boolean.TRUE.equals(subgrupos)) {
                // Subgroups use the same join insertion, and products without one fall under "Sem
                // subgrupo".
                secao(sb, "VENDAS POR SUBGRUPO", consulta(con, "select ifnull(s.descricao,'Sem subgrupo') nome, sum(pi.total) total" + itens.replaceFirst(" where ", " left join subgrupo s on s.id_subgrupo = pr.id_subgrupo where ")
                        + " group by s.descricao order by total desc", dtIni, dtFim, usuario, periodo));
            }
            if (Boolean.TRUE.equals(vales)) {
                // Vouchers are cash items, so they are filtered by cash-session date rather than
                // billing date, with their own user and period clause on the session table.
                String filtroVale = usuario == null ? "" : " and c.id_usuario = :usuario and c.periodo = :periodo";
                // Lists non-reversed 'Adiantamento' items, one line each in entry order, labelled
                // with their history text.
                secao(sb, "VALES", consulta(con, "select ci.historico nome, ci.valor total from caixa_item ci, caixa c where ci.id_caixa = c.id_caixa"
                        + " and ci.tipo = 'Adiantamento' and ci.estornado = 0 and c.id_empresa = :empresa and date(c.dt_caixa) between date(:ini) and date(:fim)" + filtroVale
                        + " order by ci.id_caixa_item", dtIni, dtFim, usuario, periodo));
            }
        }
        sb.append(centralizar("Emitido em " + OUtils.formataDataTime(new Date()))).append("\n");
        // Accents are removed from the finished text once every section has been added.
        String texto = OUtils.removeAcentos(sb.toString());

        if (Boolean.TRUE.equals(imprimir)) {
            // The report is printed on the session's default printer.
            ComprovantesFactory.comprovanteCustom(texto, SessaoController.impressoraPadrao.getImpressora());
        } else {
            TextArea area = new TextArea(texto);
            area.setEditable(false);
            // A monospace font keeps the padded columns aligned on screen.
            area.setStyle("-fx-font-family: monospace; -fx-font-size: 13px;");
            // Width is estimated at 9 pixels per column plus a margin, so 42 columns give 418
            // pixels.
            area.setPrefSize(COLUNAS * 9 + 40, 600);
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Resumo de Vendas");
            stage.setScene(new Scene(area));
            stage.show();
        }
    }

    /**
     * null = todos; 0 = nenhum.
     */
    private Integer limiteProdutos(String produtos) {
        if (produtos == null) {
            return 0;
        }
        // A digit string is the cap itself, so "0" also omits the section.
        if (produtos.trim().matches("\\d+")) {
            return Integer.valueOf(produtos.trim());
        }
        return "todos".equalsIgnoreCase(produtos.trim()) ? null : 0;
    }

    private List<Map<String, Object>> consulta(Connection con, String sql, Date ini, Date fim, Integer usuario, String periodo) {
        // Company and both dates are bound on every query, so every SQL passed here must use
        // :empresa, :ini and :fim.
        Query q = con.createQuery(sql).addParameter("empresa", SessaoController.empresaLogada.getId_empresa())
                .addParameter("ini", ini).addParameter("fim", fim);
        // These two are added only when a user is given, matching the fragments, which mention
        // :usuario and :periodo only in that case.
        if (usuario != null) {
            q.addParameter("usuario", usuario).addParameter("periodo", periodo);
        }
        // Each row becomes a map keyed by column alias, which is why every section query names its
        // columns nome and total.
        return q.executeAndFetchTable().asList();
    }

    private void secao(StringBuilder sb, String titulo, List<Map<String, Object>> linhas) {
        // A section is its title, one aligned line per row, a TOTAL line with the sum of the
        // totals, and a '-' separator; with no rows it prints just TOTAL with zero.
        sb.append(titulo).append("\n");
        BigDecimal soma = BigDecimal.ZERO;
        for (Map<String, Object> l : linhas) {
            sb.append(colunas(String.valueOf(l.get("nome")), OUtils.formataParaMoeda(l.get("total")))).append("\n");
            soma = soma.add(numero(l.get("total")));
        }
        sb.append(colunas("TOTAL", OUtils.formataParaMoeda(soma))).append("\n");
        sb.append(repetir('-')).append("\n");
    }

    private BigDecimal numero(Object valor) {
        // Converts through toString, so Long counts, BigDecimal sums and other numeric types from
        // the driver all work; null counts as zero.
        return valor == null ? BigDecimal.ZERO : new BigDecimal(valor.toString());
    }

    private String colunas(String esquerda, String direita) {
        // The left text must leave at least one space before the right text. With 42 columns and a
        // 10-character value, espaco is 31, so the label is cut to 31 characters, padded to 32,
        // and the line ends at column 42.
        int espaco = COLUNAS - direita.length() - 1;
        String e = esquerda.length() > espaco ? esquerda.substring(0, espaco) : esquerda;
        StringBuilder sb = new StringBuilder(e);
        while (sb.length() < COLUNAS - direita.length()) {
            sb.append(' ');
        }
        return sb.append(direita).toString();
    }

    private String centralizar(String texto) {
        // Text longer than the width is cut; the left pad is half the remaining space rounded
        // down, with no right pad, so "RESUMO DE VENDAS" (16 characters) gets 13 spaces at 42
        // columns.
        String t = texto.length() > COLUNAS ? texto.substring(0, COLUNAS) : texto;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < (COLUNAS - t.length()) / 2; i++) {
            sb.append(' ');
        }
        return sb.append(t).toString();
    }

    private String repetir(char c) {
        // Builds one full-width line of the given character, used as a separator.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < COLUNAS; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
