/*
 * Gathers identification, issuer, recipient, items, payments and totals into one Lombok bean for
 * the NFC-e receipt report, whose fields read these properties by name.
 */
package com.obdanix.nfce;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * Bean do DANFE NFC-e (DANFE_NFCEM.jasper), montado da nota autorizada por
 * NFCEUtil.converteTNFEtoNFCE.
 */
@Data
public class Nfce {

    private Identificacao identificacao;
    private Emitente emitente;
    private Destinatario destinatario;
    private List<Item> itens;
    private List<Pagamento> pagamentos;
    private BigDecimal desconto;
    private BigDecimal acrescimo;
    private BigDecimal valorTotal;
    private String qrCode;
    /**
     * Renaming any field changes its generated getter, and with it the property name the report
     * looks up.
     */
    private BigDecimal valorTributos;
}
