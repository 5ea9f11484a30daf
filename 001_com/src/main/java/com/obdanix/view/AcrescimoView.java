/*
 * Drives the surcharge dialog by writing straight into the controller's public fields. The
 * constructor masks both inputs, fills the labels and attaches listeners. Every keystroke in
 * either input reruns calcular, which stores the surcharge and refreshes the totals.
 * changeSituacao switches between money and percent, and mostrarSituacao shows only the input for
 * the current mode.
 */
package com.obdanix.view;

import com.obdanix.controller.external.CaixaAcrescimoController;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Cálculo do acréscimo da conta em dinheiro ("D") ou em percentual ("P") sobre o valor em aberto
 * sem acréscimo (controller.valorPedido); o resultado fica em controller.acrescimo.
 */
public class AcrescimoView {

    private final CaixaAcrescimoController controller;

    /**
     * controller.valorPedido, acrescimo and situacaoCorrente must be set before construction,
     * since the labels are filled from them at once.
     */
    public AcrescimoView(CaixaAcrescimoController controller) {
        this.controller = controller;
        MaskFieldUtil.monetaryField(controller.iptAcrescimoDinheiro);
        MaskFieldUtil.monetaryField(controller.iptAcrescimoPercentual);
        controller.lblTotalPedido.setText(OUtils.formataParaMoeda(controller.valorPedido));
        // The allowed-surcharge label and the total label both start from the same acrescimo
        // value; only lblTotalDesconto is updated later by calcular.
        controller.lblAcrescimoPermitido.setText(OUtils.formataParaMoeda(controller.acrescimo));
        controller.lblTotalDesconto.setText(OUtils.formataParaMoeda(controller.acrescimo));
        controller.lvlNovoValor.setText(OUtils.formataParaMoeda(controller.valorPedido.add(controller.acrescimo)));
        // Both listeners call calcular whichever field changed, and calcular reads only the field
        // for the current mode.
        controller.iptAcrescimoDinheiro.textProperty().addListener((obs, antigo, novo) -> calcular());
        controller.iptAcrescimoPercentual.textProperty().addListener((obs, antigo, novo) -> calcular());
        mostrarSituacao();
    }

    public void changeSituacao() {
        // o modo muda antes de limpar o campo, assim o listener do campo limpo calcula no modo novo
        if ("D".equals(controller.situacaoCorrente)) {
            controller.situacaoCorrente = "P";
            controller.iptAcrescimoDinheiro.setText("");
        } else {
            controller.situacaoCorrente = "D";
            controller.iptAcrescimoPercentual.setText("");
        }
        mostrarSituacao();
    }

    private void mostrarSituacao() {
        boolean dinheiro = "D".equals(controller.situacaoCorrente);
        controller.btnSituacao.setText(dinheiro ? "EM DINHEIRO (R$)" : "EM PERCENTUAL (%)");
        controller.vBoxPreco.setVisible(dinheiro);
        // setManaged follows setVisible so that the hidden box also gives up its layout space.
        controller.vBoxPreco.setManaged(dinheiro);
        controller.vBoxPercentual.setVisible(!dinheiro);
        controller.vBoxPercentual.setManaged(!dinheiro);
        controller.lblAcrescimo.setText(dinheiro ? "Acréscimo (R$)" : "Acréscimo");
        controller.lblPercent.setText(dinheiro ? "" : "%");
        if (dinheiro) {
            controller.iptAcrescimoDinheiro.requestFocus();
        } else {
            controller.iptAcrescimoPercentual.requestFocus();
        }
    }

    private void calcular() {
        if ("D".equals(controller.situacaoCorrente)) {
            // In money mode the typed amount is the surcharge itself.
            controller.acrescimo = OUtils.moneyToBigDecimal(controller.iptAcrescimoDinheiro);
        } else {
            // ex.: 10 % sobre 80,00 = 8,00
            BigDecimal percentual = OUtils.moneyToBigDecimal(controller.iptAcrescimoPercentual);
            // Uses scale 2 with HALF_UP: 12,5 % of 33,30 is 4,1625, which rounds to 4,16.
            controller.acrescimo = controller.valorPedido.multiply(percentual).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        }
        controller.lblTotalDesconto.setText(OUtils.formataParaMoeda(controller.acrescimo));
        controller.lvlNovoValor.setText(OUtils.formataParaMoeda(controller.valorPedido.add(controller.acrescimo)));
    }
}
