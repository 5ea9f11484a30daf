/*
 * Plain data holder for one payout from the cash drawer, with Lombok generating getters, setters,
 * equals and toString. tipo selects whether the colaborador fields or the fornecedor fields
 * describe the payee.
 */
package com.obdanix.pojo;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Pagamento a fornecedor (tipo "P") ou vale de colaborador (tipo "A") lançado no caixa. Vai em
 * JSON no recebimento_json do caixa_item e vira adiantamento no fechamento do caixa.
 */
@Data
public class CaixaPagamentoAdiantamento {

    private String tipo;
    private Date dtMovimento;
    private BigDecimal valor;
    private String historico;
    private String documento;
    private String porConta;
    private Integer idPlanoContas;
    private Integer idColaborador;
    private String nomeColaborador;
    private Integer idFornecedor;
    private String nomeFornecedor;
}
