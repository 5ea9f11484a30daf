/*
 * Turns each detPag entry of the parsed note into a payment line with a readable method name and a
 * BigDecimal amount. The list helper maps the entries one by one, and descricaoForma converts the
 * tPag code into a name.
 */
package com.obdanix.nfce;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Uma forma de pagamento do DANFE, tirada do detPag da nota.
 */
@Data
@NoArgsConstructor
public class Pagamento {

    private String forma;
    private BigDecimal valor;

    public Pagamento(TNFe.InfNFe.Pag.DetPag detPag) {
        this.forma = descricaoForma(detPag.getTPag());
        // vPag is a decimal string in the note, e.g. "25.90", parsed exactly into a BigDecimal.
        this.valor = new BigDecimal(detPag.getVPag());
    }

    /**
     * Não usa o estado da instância. A ordem da nota é mantida.
     */
    public List<Pagamento> pagamentos(List<TNFe.InfNFe.Pag.DetPag> detPags) {
        List<Pagamento> pagtos = new ArrayList<>();
        for (TNFe.InfNFe.Pag.DetPag dp : detPags) {
            pagtos.add(new Pagamento(dp));
        }
        // An empty input list gives an empty result list.
        return pagtos;
    }

    /**
     * Nome do meio de pagamento pelo código tPag da NF-e (os que NFCEUtil.trataFormas gera, e os
     * demais da tabela da SEFAZ).
     */
    private static String descricaoForma(String tPag) {
        // Switching on a String requires tPag to be non-null, since Java throws a
        // NullPointerException otherwise; any code not listed falls into "Outros".
        switch (tPag) {
            case "01":
                return "Dinheiro";
            case "02":
                return "Cheque";
            case "03":
                return "Cartão de Crédito";
            case "04":
                return "Cartão de Débito";
            case "05":
                return "Crédito Loja";
            case "10":
                return "Vale Alimentação";
            case "11":
                return "Vale Refeição";
            case "12":
                return "Vale Presente";
            case "13":
                return "Vale Combustível";
            case "15":
                return "Boleto Bancário";
            case "16":
                return "Depósito Bancário";
            case "17":
                return "PIX";
            case "90":
                return "Sem Pagamento";
            default:
                return "Outros";
        }
    }
}
