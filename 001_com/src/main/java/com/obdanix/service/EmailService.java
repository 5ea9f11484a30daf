/*
 * Wraps the closing email step. It checks the company flag, hands the send to
 * FechamentoCaixaConferidoController.enviarEmail, and turns that boolean result into a message for
 * the user.
 */
package com.obdanix.service;

import com.obdanix.ECF.model.Caixa;
import com.obdanix.controller.FechamentoCaixaConferidoController;
import com.obdanix.controller.SessaoController;

public class EmailService {

    /**
     * Quando o parâmetro da empresa pede o e-mail de encerramento, envia o resumo do caixa aos
     * destinatários configurados. Devolve a situação do envio para a mensagem do fechamento (vazia
     * quando a empresa não envia).
     */
    public String enviarEmailEncerramentoCaixa(Caixa caixa) {
        // Returns an empty string, not null, when sending is off, so the result can be appended to
        // the closing message as is.
        if (!SessaoController.parametroEmpresaLogado.getEnvia_email_encerramento_caixa()) {
            return "";
        }
        return FechamentoCaixaConferidoController.enviarEmail(caixa) ? "E-mail de encerramento enviado."
                : "Não foi possível enviar o e-mail de encerramento!";
    }
}
