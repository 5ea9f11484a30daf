/*
 * Holds the NFC-e identification strings for the receipt. Lombok's all-args constructor takes them
 * in the order the fields are declared, so reordering fields changes the meaning of every
 * constructor call.
 */
package com.obdanix.nfce;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Identificação da NFC-e no DANFE: número, série, emissão, informações adicionais, chave de
 * acesso, protocolo de autorização (vazio em contingência), URL de consulta e QR Code.
 */
@Data
@AllArgsConstructor
public class Identificacao {

    private String numero;
    private String serie;
    private String dataEmissao;
    private String infAdFisco;
    private String infCpl;
    private String chave;
    /**
     * Together with protocolo, this stays empty for a contingency note, as stated above.
     */
    private String dataAutorizacao;
    private String protocolo;
    private String url;
    private String qrCode;
}
