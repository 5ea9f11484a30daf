/*
 * Prints the credit-use receipt in one of two ways, chosen by the default printer's type. One way
 * builds a plain-text slip in a StringBuilder and sends it through ComprovantesFactory. The other
 * fills a parameter map for the COMPROVANTE_CREDITO report and sends it through RelatorioUtil.
 * Both show the same three amounts as currency and read the printer, company and session from
 * SessaoController.
 */
package com.obdanix.service;

import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.rallato.services.interfaces.Impressoes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ComprovantesGenerator {

    /**
     * Comprovante do uso do crédito do cliente num recebimento: crédito antes do pagamento, valor
     * usado e saldo que resta. Impressora padrão do tipo "1" recebe o texto; as demais, o
     * relatório COMPROVANTE_CREDITO.
     */
    public static void imprimirComprovanteCreditoCliente(Cliente cliente, BigDecimal creditoAnterior, Pedido_recebimento pr) {
        // The balance is computed once for both branches. For example, a previous credit of 100,00
        // and a payment of 35,00 leave 65,00.
        BigDecimal saldo = creditoAnterior.subtract(pr.getValor_recebido());
        // Only the exact string "1" selects the text slip. Any other type, including different
        // case or padding, takes the report branch.
        if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
            StringBuilder c = new StringBuilder();
            c.append("COMPROVANTE DE USO DE CREDITO").append("\n");
            c.append("==========================================").append("\n");
            // Accents are removed only in this text branch; the report branch passes names with
            // accents unchanged.
            c.append("Empresa : ").append(OUtils.removeAcentos(SessaoController.empresaLogada.getNome_fantasia())).append("\n");
            c.append("Data    : ").append(OUtils.formataDataTime(pr.getDt_recebimento())).append("\n");
            c.append("Pedido  : ").append(pr.getId_pedido()).append("\n");
            c.append("==========================================").append("\n");
            c.append("Cliente : ").append(OUtils.removeAcentos(cliente.getNome())).append("\n");
            // The document line is left out when the client has no CPF/CNPJ, so the slip shows no
            // empty label.
            if (cliente.getCgcpf() != null && !cliente.getCgcpf().isEmpty()) {
                c.append("CPF/CNPJ: ").append(cliente.getCgcpf()).append("\n");
            }
            c.append("==========================================").append("\n");
            c.append("Credito anterior: ").append(OUtils.formataParaMoeda(creditoAnterior)).append("\n");
            c.append("Valor utilizado : ").append(OUtils.formataParaMoeda(pr.getValor_recebido())).append("\n");
            c.append("Saldo restante  : ").append(OUtils.formataParaMoeda(saldo)).append("\n");
            c.append("==========================================").append("\n");
            c.append("\n\n").append("__________________________________________").append("\n");
            c.append("Assinatura do cliente").append("\n");
            ComprovantesFactory.comprovanteCustom(c.toString(), SessaoController.impressoraPadrao.getImpressora());
        } else {
            // Uses a raw Map and an empty ArrayList: the report receives only parameters and no
            // data rows.
            Map parametros = new HashMap();
            parametros.put("empresa", SessaoController.empresaLogada.getNome_fantasia());
            parametros.put("dataHora", OUtils.formataDataTime(pr.getDt_recebimento()));
            parametros.put("pedido", pr.getId_pedido().toString());
            parametros.put("cliente", cliente.getNome());
            // Here a null or empty CPF/CNPJ is passed through as is, unlike the text branch, which
            // skips the line.
            parametros.put("cgccpf", cliente.getCgcpf());
            parametros.put("creditoAnterior", OUtils.formataParaMoeda(creditoAnterior));
            parametros.put("valor", OUtils.formataParaMoeda(pr.getValor_recebido()));
            parametros.put("saldo", OUtils.formataParaMoeda(saldo));
            RelatorioUtil.imprimirDestino(parametros, new ArrayList(), SessaoController.impressoraPadrao.getImpressora(), Impressoes.IMPRESSAO_COMPROVANTE_CREDITO.getPath());
        }
    }
}
