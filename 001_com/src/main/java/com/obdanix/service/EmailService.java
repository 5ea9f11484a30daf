package com.obdanix.service;

import com.obdanix.ECF.model.Caixa;
import com.obdanix.controller.FechamentoCaixaConferidoController;
import com.obdanix.controller.SessaoController;

public class EmailService {

    /**
     * Quando o parâmetro da empresa pede o e-mail de encerramento, envia o resumo do caixa aos
     * destinatários configurados, numa thread à parte para não segurar a tela do fechamento.
     */
    public void enviarEmailEncerramentoCaixa(Caixa caixa) {
        if (SessaoController.parametroEmpresaLogado.getEnvia_email_encerramento_caixa()) {
            Thread thread = new Thread(() -> FechamentoCaixaConferidoController.enviarEmail(caixa));
            thread.setDaemon(true);
            thread.start();
        }
    }
}
