/*
 * Holds one row of the cash-closing check. The constructor turns the computed amount into currency
 * text once, and the static getForma looks up a payment form's description through the session
 * DAO.
 */
package com.obdanix.pojo;

import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;

import javafx.scene.control.TextField;

import lombok.Data;

/**
 * Linha da conferência do fechamento do caixa: a forma, o valor calculado pelo caixa (texto em
 * moeda), o campo onde o operador informa o valor contado e a diferença entre eles.
 */
@Data
public class ConferenciaCaixa {

    private Integer id_forma;
    private String forma;
    private String valorCaixa;
    /**
     * Holds the JavaFX input control itself rather than a number, so each row carries its own
     * editable field.
     */
    private TextField valorConferido;
    private BigDecimal valorDiferenca;

    public ConferenciaCaixa(Integer id_forma, String forma, BigDecimal valorCaixa) {
        this.id_forma = id_forma;
        this.forma = forma;
        this.valorCaixa = OUtils.formataParaMoeda(valorCaixa);
    }

    /**
     * Descrição da forma de quitação de id informado.
     */
    public static String getForma(Integer id_forma_quitacao) {
        return SessaoController.defaultDao.formasQuitacaoService.getByID(id_forma_quitacao, new Forma_quitacao()).getDescricao();
    }
}
