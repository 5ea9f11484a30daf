/*
 * Resolves the payment form's description once, at construction, through the session DAO. Each
 * instance costs one lookup, and forma stays fixed from then on.
 */
package com.obdanix.pojo;

import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.controller.SessaoController;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Um recebimento da conta na reimpressão do detalhe da conta: valor, forma e cliente.
 */
@Data
public class Reimpressao_Recebimentos {

    private BigDecimal valor;
    private Integer id_forma_quitacao;
    private String forma;
    private String cliente;

    public Reimpressao_Recebimentos(BigDecimal valor, Integer id_forma_quitacao, String cliente) {
        this.valor = valor;
        this.id_forma_quitacao = id_forma_quitacao;
        // forma is derived here and not kept in step, so a later setId_forma_quitacao leaves it
        // unchanged.
        this.forma = SessaoController.defaultDao.formasQuitacaoService.getByID(id_forma_quitacao, new Forma_quitacao()).getDescricao();
        this.cliente = cliente;
    }
}
