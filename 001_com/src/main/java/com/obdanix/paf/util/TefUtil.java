/*
 * Cancels an approved card payment through the session's TEF service and records the cancellation
 * on the stored transaction. Every refusal or missing prerequisite is shown to the operator as an
 * alert dialog.
 */
package com.obdanix.paf.util;

import com.obdanix.ECF.model.Transacao_tef;
import com.obdanix.controller.SessaoController;
import com.rallato.cappta.RetornoAprovado;
import com.rallato.cappta.RetornoRecusado;
import com.rallato.tef.RetornoTEF;

import java.util.Date;

import javafx.scene.layout.Region;
import javafx.stage.Window;

public class TefUtil {

    /**
     * Cancela no TEF a transação (pedindo a senha do TEF) e a marca como cancelada em
     * transacao_tef. true quando cancelou agora ou já estava cancelada; false quando não há
     * transação ou TEF, a senha não foi informada ou o TEF recusou (com o motivo em tela).
     */
    public static Boolean cancelaTef(Transacao_tef tt, Region region, Window window) {
        if (tt == null) {
            MetreMessage.dialogAlert("Transação TEF não encontrada!", region, window);
            return false;
        }
        // This check comes before the TEF and password steps, so a transaction that is already
        // cancelled reports success without asking for anything again.
        if (Boolean.TRUE.equals(tt.getCancelado())) {
            return true;
        }
        if (SessaoController.tef == null) {
            MetreMessage.dialogAlert("TEF não configurado!\nNão foi possível cancelar a transação " + tt.getNumero_controle() + ".", region, window);
            return false;
        }
        // An empty or dismissed password ends the attempt silently, without an alert.
        String senha = MetreMessage.dialogPassword("Informe a senha do TEF!", region);
        if (senha == null || senha.isEmpty()) {
            return false;
        }
        RetornoTEF retorno = SessaoController.tef.cancelarPagamento(senha, tt.getNumero_controle());
        // Only an approved reply marks the record and merges it. A refused or unrecognised reply
        // leaves transacao_tef untouched, and the caller gets false.
        if (retorno instanceof RetornoAprovado) {
            tt.setCancelado(true);
            tt.setData_cancelamento(new Date());
            SessaoController.defaultDao.transacaoTefService.mergenoreturn(tt);
            return true;
        } else if (retorno instanceof RetornoRecusado) {
            MetreMessage.dialogAlert("Transação não cancelada pelo motivo\n" + ((RetornoRecusado) retorno).getMotivo(), region, window);
        } else {
            MetreMessage.dialogAlert("Motivo desconhecido!", region, window);
        }
        return false;
    }
}
