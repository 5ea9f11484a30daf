/*
 * Builds plain-text receipts for a 42-column printer and sends each one through imprimir, which
 * prints and then cuts the paper. Every receipt is assembled in a StringBuilder from fixed
 * separator lines, centred titles and label/value lines made by centralizar and colunas. The
 * company, user, waiter, parameters and default printer are read from static SessaoController
 * state, so a session must be set up first. Cash, bill and delivery receipts strip accents before
 * printing; production orders and custom text print as given. The two delivery receipts share
 * montarDelivery and differ only in title and in where the items come from.
 */
package com.obdanix.paf.util;

import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.controller.SessaoController;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

/**
 * Comprovantes em texto (42 colunas) para impressoras de tipo "1": montam o texto e o enviam por
 * RelatorioUtil.printDestination, seguido do corte do papel.
 */
public class ComprovantesFactory {

    /**
     * The printer width in characters, which every separator and alignment helper relies on.
     */
    public static final int COLUNAS = 42;

    /**
     * The separators are built once when the class loads, since they never change.
     */
    private static final String LINHA_DUPLA = repetir('=', COLUNAS);
    private static final String LINHA = repetir('-', COLUNAS);

    /**
     * Pedido para a produção: cabeçalho com o tipo e o número ("Conta: 12", "Delivery: 35"), a
     * comanda quando informada, o atendente e a hora, seguido dos itens já formatados.
     */
    public static void comprovantePedido(String conteudo, String numero, String impressora, String tipo, String comanda) {
        StringBuilder sb = new StringBuilder();
        sb.append(LINHA_DUPLA).append("\n");
        sb.append(centralizar("PEDIDO")).append("\n");
        sb.append(tipo).append(": ").append(numero == null ? "" : numero).append("\n");
        // The comanda is skipped when it is blank or equal to the number, so "Conta: 12" with
        // comanda "12" prints only one line.
        if (comanda != null && !comanda.trim().isEmpty() && !comanda.equals(numero)) {
            sb.append("Comanda: ").append(comanda).append("\n");
        }
        sb.append("Atendente: ").append(nomeAtendente()).append("\n");
        sb.append(OUtils.formataDataTime(new Date())).append("\n");
        sb.append(LINHA).append("\n");
        // conteudo is appended without a newline of its own, so it must end with one or the
        // closing line joins its last line.
        sb.append(conteudo);
        sb.append(LINHA_DUPLA).append("\n");
        imprimir(sb.toString(), impressora);
    }

    /**
     * Pedido de balcão para a cozinha com a senha em destaque; titulo é "SEU PEDIDO" ou "SUA
     * SENHA".
     */
    public static void comprovantePedidoBalcaoSenhaCozinha(String conteudo, String senha, String impressora, Pedido pedido, String titulo) {
        StringBuilder sb = new StringBuilder();
        sb.append(LINHA_DUPLA).append("\n");
        sb.append(centralizar(titulo)).append("\n");
        // A null senha prints a blank centred line, keeping the layout unchanged.
        sb.append(centralizar(senha == null ? "" : senha)).append("\n");
        sb.append(LINHA_DUPLA).append("\n");
        if (pedido != null) {
            sb.append("Pedido: ").append(pedido.getId_pedido()).append("\n");
            if (pedido.getNome() != null && !pedido.getNome().trim().isEmpty()) {
                sb.append("Cliente: ").append(pedido.getNome()).append("\n");
            }
        }
        sb.append("Atendente: ").append(nomeAtendente()).append("\n");
        sb.append(OUtils.formataDataTime(new Date())).append("\n");
        sb.append(LINHA).append("\n");
        // Here a newline is added after conteudo, unlike comprovantePedido.
        sb.append(conteudo).append("\n");
        sb.append(LINHA_DUPLA).append("\n");
        imprimir(sb.toString(), impressora);
    }

    /**
     * Texto pronto, impresso como está e cortado.
     */
    public static void comprovanteCustom(String texto, String impressora) {
        imprimir(texto, impressora);
    }

    /**
     * Comprovante de sangria ou suprimento (tipo) com linha para a assinatura do responsável.
     */
    public static void comprovanteSangriaSuprimento(BigDecimal valor, String impressora, String tipo, String observacao) {
        StringBuilder sb = new StringBuilder();
        sb.append(LINHA_DUPLA).append("\n");
        sb.append(centralizar(SessaoController.empresaLogada.getNome_fantasia())).append("\n");
        sb.append(centralizar(tipo)).append("\n");
        sb.append(LINHA_DUPLA).append("\n");
        // For example, "Valor:" (6 characters) and "R$ 10,00" (8 characters) are separated by 42 −
        // 14 = 28 spaces.
        sb.append(colunas("Valor:", OUtils.formataParaMoeda(valor))).append("\n");
        sb.append("Data: ").append(OUtils.formataDataTime(new Date())).append("\n");
        if (SessaoController.usuarioCorrente != null) {
            // This line shows the login name (getUsuario), while the other receipts show the
            // person's name through nomeAtendente.
            sb.append("Responsavel: ").append(SessaoController.usuarioCorrente.getUsuario()).append("\n");
        }
        if (observacao != null && !observacao.trim().isEmpty()) {
            sb.append("Observacao: ").append(observacao).append("\n");
        }
        sb.append("\n\n\n");
        // 34 underscores centred in 42 columns get a margin of (42 − 34) / 2 = 4 spaces.
        sb.append(centralizar(repetir('_', 34))).append("\n");
        sb.append(centralizar("Assinatura")).append("\n");
        imprimir(OUtils.removeAcentos(sb.toString()), impressora);
    }

    /**
     * O texto cortado em tamanho caracteres.
     */
    public static String maxLength(int tamanho, String texto) {
        return OUtils.trataSubstring(texto, tamanho);
    }

    /**
     * Conta da mesa em texto, com os mesmos valores do relatório FECHAMENTO_CONTA (os textos
     * monetários do mapa de parâmetros), na impressora padrão. Os itens são lidos do pedido e os
     * recebimentos vêm do mapa ("recebimentos").
     */
    public static void FechamentoConta(Pedido p, Map parametros) {
        StringBuilder sb = new StringBuilder();
        // Every header value comes from the map through texto, so a missing key prints as an empty
        // string instead of "null".
        sb.append(centralizar(texto(parametros.get("empresa_nome")))).append("\n");
        sb.append(centralizar(texto(parametros.get("fone")))).append("\n");
        sb.append(LINHA_DUPLA).append("\n");
        sb.append(centralizar("CONFERENCIA DE CONTA")).append("\n");
        sb.append(LINHA_DUPLA).append("\n");
        sb.append(colunas("Mesa/Conta: " + texto(parametros.get("mesa")), "Pedido: " + texto(parametros.get("pedido")))).append("\n");
        sb.append(colunas("Atendente: " + texto(parametros.get("gracon")), "Terminal: " + texto(parametros.get("terminal")))).append("\n");
        sb.append("Pessoas: ").append(texto(parametros.get("numero_pessoas"))).append("\n");
        sb.append(OUtils.formataDataTime(new Date())).append("\n");
        sb.append(LINHA).append("\n");
        // The layout is 6 + 1 + 20 + 1 + 13 = 41 characters: quantity and product left-aligned,
        // total right-aligned.
        String formato = "%1$-6s %2$-20s %3$13s\n";
        sb.append(String.format(formato, "QTD", "PRODUTO", "TOTAL"));
        sb.append(LINHA).append("\n");
        // The items are read again from the database, not from the map, so only items already
        // saved appear.
        List<Pedido_item> itens = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(p.getId_pedido());
        for (Pedido_item pi : itens) {
            BigDecimal qtd = pi.getQuantidade() == null ? BigDecimal.ZERO : OUtils.isInteiroReturn(pi.getQuantidade());
            // The product name is cut to 20 characters because %-20s pads but never truncates, and
            // a longer name would push the total column out of line.
            sb.append(String.format(formato, qtd.toPlainString(), maxLength(20, pi.getProduto()),
                    MaskFieldUtil.formataMoeda(pi.getTotal() == null ? BigDecimal.ZERO : pi.getTotal())));
        }
        sb.append(LINHA).append("\n");
        sb.append(colunas("Produtos:", texto(parametros.get("total_produtos")))).append("\n");
        // The percentage goes into the label, e.g. "Taxa de servico (10%):", and the amount goes
        // on the right.
        sb.append(colunas("Taxa de servico (" + texto(parametros.get("taxaServicoPercentual")) + "):", texto(parametros.get("taxa_servico")))).append("\n");
        sb.append(colunas("Couvert:", texto(parametros.get("couvert")))).append("\n");
        sb.append(colunas("Desconto promocional:", texto(parametros.get("totalPromocional")))).append("\n");
        sb.append(colunas("Desconto:", texto(parametros.get("desconto")))).append("\n");
        sb.append(colunas("Desconto cliente:", texto(parametros.get("desconto_cliente")))).append("\n");
        sb.append(colunas("Acrescimo:", texto(parametros.get("acrescimo")))).append("\n");
        sb.append(colunas("Total da conta:", texto(parametros.get("totalPedido")))).append("\n");
        Object recebimentos = parametros.get("recebimentos");
        // Receipts are listed only when the map holds a JRBeanCollectionDataSource; any other
        // value is skipped silently. Its elements are cast to Pedido_recebimento, so other types
        // would throw.
        if (recebimentos instanceof JRBeanCollectionDataSource) {
            Collection<?> lista = ((JRBeanCollectionDataSource) recebimentos).getData();
            for (Object o : lista) {
                Pedido_recebimento pr = (Pedido_recebimento) o;
                // A receipt with no method description is printed as "Recebido".
                String forma = pr.getFormas() != null ? pr.getFormas() : "Recebido";
                sb.append(colunas("  " + forma, OUtils.formataParaMoeda(pr.getValor_recebido()))).append("\n");
            }
        }
        sb.append(colunas("Recebido:", texto(parametros.get("valor_recebido")))).append("\n");
        sb.append(LINHA_DUPLA).append("\n");
        sb.append(colunas("TOTAL A PAGAR:", texto(parametros.get("total")))).append("\n");
        // The per-person amount is read from the "meio_pagamento" key.
        sb.append(colunas("Por pessoa:", texto(parametros.get("meio_pagamento")))).append("\n");
        sb.append(LINHA_DUPLA).append("\n");
        String mensagem = SessaoController.parametroEmpresaLogado.getMensagem_promocional();
        if (mensagem != null && !mensagem.trim().isEmpty()) {
            sb.append(mensagem).append("\n");
        }
        sb.append(centralizar("NAO E DOCUMENTO FISCAL")).append("\n");
        // Bill receipts always go to the default printer, whichever printer the order used.
        imprimir(OUtils.removeAcentos(sb.toString()), SessaoController.impressoraPadrao.getImpressora());
    }

    /**
     * Pedido delivery completo (itens, entrega e pagamento) na impressora padrão.
     */
    public static void ImprimirPedidoDeliveryCompleto(List<Pedido_item> itens, Pedido pedido) {
        // The items are printed exactly as the caller passes them, which may include ones not yet
        // saved.
        imprimir(OUtils.removeAcentos(montarDelivery(pedido, itens, "PEDIDO DELIVERY")), SessaoController.impressoraPadrao.getImpressora());
    }

    /**
     * Texto da via do entregador (via "1", "2"...), com os itens gravados do pedido.
     */
    public static String montaComprovanteEntregaDelivery(Pedido pedido, String via) {
        List<Pedido_item> itens = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido.getId_pedido());
        // The title carries the copy number, e.g. via "1" gives "ENTREGA DELIVERY - 1a VIA".
        return OUtils.removeAcentos(montarDelivery(pedido, itens, "ENTREGA DELIVERY - " + via + "a VIA"));
    }

    public static void imprimeComprovanteEntregaDelivery(Pedido pedido, String via) {
        // The text from montaComprovanteEntregaDelivery is already free of accents, so it is not
        // stripped again.
        imprimir(montaComprovanteEntregaDelivery(pedido, via), SessaoController.impressoraPadrao.getImpressora());
    }

    /**
     * Número exibido do pedido delivery: o sequencial quando a empresa trabalha com ele, senão o
     * id.
     */
    static String numeroPedidoDelivery(Pedido pedido) {
        // The sequential number is used only when the company flag is on and the order actually
        // has one; otherwise the id is shown.
        if (SessaoController.parametroEmpresaLogado.getTrabalha_pedido_sequencial_delivery() && pedido.getNumero_pedido() != null) {
            return pedido.getNumero_pedido().toString();
        }
        return String.valueOf(pedido.getId_pedido());
    }

    /**
     * For example, type "Rua", street "das Flores" and number "10" give "Rua das Flores, 10".
     */
    static String enderecoEntrega(Pedido pedido) {
        StringBuilder sb = new StringBuilder();
        if (pedido.getTipo_logradouro_entrega() != null) {
            sb.append(pedido.getTipo_logradouro_entrega()).append(" ");
        }
        sb.append(texto(pedido.getLogradouro_entrega()));
        if (pedido.getNumero_entrega() != null && !pedido.getNumero_entrega().isEmpty()) {
            sb.append(", ").append(pedido.getNumero_entrega());
        }
        // The trim removes the trailing space left when only the street type is present.
        return sb.toString().trim();
    }

    private static String montarDelivery(Pedido pedido, List<Pedido_item> itens, String titulo) {
        StringBuilder sb = new StringBuilder();
        sb.append(centralizar(SessaoController.empresaLogada.getNome_fantasia())).append("\n");
        sb.append(LINHA_DUPLA).append("\n");
        sb.append(centralizar(titulo)).append("\n");
        sb.append(centralizar("Pedido: " + numeroPedidoDelivery(pedido))).append("\n");
        sb.append(LINHA_DUPLA).append("\n");
        // An order without an opening date shows the current time instead.
        sb.append(OUtils.formataDataTime(pedido.getDt_abertura() == null ? new Date() : pedido.getDt_abertura())).append("\n");
        sb.append("Cliente: ").append(texto(pedido.getNome())).append("\n");
        sb.append("Fone: ").append(texto(pedido.getNumero_telefone())).append("\n");
        // Boolean.TRUE.equals treats a null retirada as delivery, so the address block is printed.
        if (Boolean.TRUE.equals(pedido.getRetirada())) {
            sb.append(centralizar("*** RETIRADA NO LOCAL ***")).append("\n");
        } else {
            sb.append("Endereco: ").append(enderecoEntrega(pedido)).append("\n");
            if (pedido.getComplemento_entrega() != null && !pedido.getComplemento_entrega().isEmpty()) {
                sb.append("Complemento: ").append(pedido.getComplemento_entrega()).append("\n");
            }
            sb.append("Bairro: ").append(texto(pedido.getBairro_entrega())).append("\n");
            sb.append("Cidade: ").append(texto(pedido.getCidade_entrega())).append(" - ").append(texto(pedido.getUf_entrega())).append("\n");
            if (pedido.getPonto_referencia() != null && !pedido.getPonto_referencia().isEmpty()) {
                sb.append("Referencia: ").append(pedido.getPonto_referencia()).append("\n");
            }
        }
        sb.append(LINHA).append("\n");
        String formato = "%1$-6s %2$-20s %3$13s\n";
        sb.append(String.format(formato, "QTD", "PRODUTO", "TOTAL"));
        sb.append(LINHA).append("\n");
        BigDecimal totalItens = BigDecimal.ZERO;
        for (Pedido_item pi : itens) {
            BigDecimal qtd = pi.getQuantidade() == null ? BigDecimal.ZERO : OUtils.isInteiroReturn(pi.getQuantidade());
            BigDecimal total = pi.getTotal() == null ? BigDecimal.ZERO : pi.getTotal();
            // totalItens adds up only the item lines shown; the TOTAL line uses the order's own
            // total_pedido, which also covers fees, discount and surcharge.
            totalItens = totalItens.add(total);
            sb.append(String.format(formato, qtd.toPlainString(), maxLength(20, pi.getProduto()), MaskFieldUtil.formataMoeda(total)));
            if (pi.getMensagem() != null && !pi.getMensagem().trim().isEmpty()) {
                // The "||" markers are removed from the item message before it is printed,
                // indented, below the item.
                sb.append("  ").append(pi.getMensagem().replace("||", "").trim()).append("\n");
            }
        }
        sb.append(LINHA).append("\n");
        sb.append(colunas("Itens:", OUtils.formataParaMoeda(totalItens))).append("\n");
        sb.append(colunas("Taxa de entrega:", OUtils.formataParaMoeda(pedido.getTaxa_entrega()))).append("\n");
        // Discount and surcharge lines appear only when positive, so zero or null values leave no
        // line.
        if (pedido.getDesconto() != null && pedido.getDesconto().signum() > 0) {
            sb.append(colunas("Desconto:", OUtils.formataParaMoeda(pedido.getDesconto()))).append("\n");
        }
        if (pedido.getAcrescimo() != null && pedido.getAcrescimo().signum() > 0) {
            sb.append(colunas("Acrescimo:", OUtils.formataParaMoeda(pedido.getAcrescimo()))).append("\n");
        }
        sb.append(colunas("TOTAL:", OUtils.formataParaMoeda(pedido.getTotal_pedido()))).append("\n");
        sb.append(LINHA).append("\n");
        sb.append("Pagamento: ").append(texto(pedido.getForma_pagamento())).append("\n");
        // The change lines are printed when change was requested, or when a "troco para" amount
        // above zero exists even without that flag.
        if (Boolean.TRUE.equals(pedido.getLevar_troco()) || (pedido.getTroco_para() != null && pedido.getTroco_para().signum() > 0)) {
            sb.append(colunas("Troco para:", OUtils.formataParaMoeda(pedido.getTroco_para()))).append("\n");
            sb.append(colunas("Levar de troco:", OUtils.formataParaMoeda(pedido.getValor_troco()))).append("\n");
        }
        if (pedido.getObservacao() != null && !pedido.getObservacao().trim().isEmpty()) {
            sb.append("Obs: ").append(pedido.getObservacao()).append("\n");
        }
        sb.append(LINHA_DUPLA).append("\n");
        sb.append(centralizar("NAO E DOCUMENTO FISCAL")).append("\n");
        return sb.toString();
    }

    // ------------------------------------------------------------------ auxiliares

    private static void imprimir(String texto, String impressora) {
        // The extra newline moves the last line past the print head before the paper is cut.
        RelatorioUtil.printDestination(texto + "\n", impressora);
        RelatorioUtil.cortarPapel(impressora);
    }

    private static String nomeAtendente() {
        // The current waiter takes precedence; otherwise the logged user's name is used, and an
        // empty string when there is none.
        if (SessaoController.garconCorrente != null && SessaoController.garconCorrente.getNome() != null) {
            return SessaoController.garconCorrente.getNome();
        }
        return SessaoController.usuarioCorrente == null ? "" : texto(SessaoController.usuarioCorrente.getNome());
    }

    private static String texto(Object o) {
        return o == null ? "" : o.toString();
    }

    private static String repetir(char c, int vezes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vezes; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    private static String centralizar(String texto) {
        // Text is trimmed and cut to 42 characters before centring; for example, a 10-character
        // title gets (42 − 10) / 2 = 16 leading spaces, and trailing space is never added.
        String t = texto == null ? "" : maxLength(COLUNAS, texto.trim());
        int margem = (COLUNAS - t.length()) / 2;
        return repetir(' ', margem) + t;
    }

    /**
     * Rótulo à esquerda e valor à direita na mesma linha de 42 colunas.
     */
    private static String colunas(String esquerda, String direita) {
        int espacos = COLUNAS - esquerda.length() - direita.length();
        // Math.max keeps at least one space between label and value, so when both together are
        // longer than 41 characters the line goes past 42 columns instead of the two running
        // together.
        return esquerda + repetir(' ', Math.max(1, espacos)) + direita;
    }

}
