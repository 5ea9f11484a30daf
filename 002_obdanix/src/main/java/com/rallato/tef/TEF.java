/*
 * Defines the payment-terminal operations the system uses without depending on a provider; every
 * operation returns a RetornoTEF, and each provider supplies its own implementation of that
 * response.
 */
package com.rallato.tef;

import com.rallato.cappta.services.enums.TipoInformacao;
import com.rallato.cappta.services.enums.TipoVia;

import java.math.BigDecimal;

/**
 * Operações de TEF que o sistema usa, independentes do fornecedor.
 */
public interface TEF {

    /** true quando o PDV foi aceito pelo TEF. */
    boolean Autenticacao();

    RetornoTEF pagarCredito(BigDecimal valor);

    RetornoTEF pagarDebito(BigDecimal valor);

    /**
     * Cancelling needs both the administrative password and the control number of the transaction
     * being reversed.
     */
    RetornoTEF cancelarPagamento(String senhaAdministrativa, String numeroControle);

    /** numeroControle null (ou vazio) reimprime a última transação. */
    RetornoTEF reimprimirTEF(String numeroControle, TipoVia tipoVia);

    /** O que o cliente digitou no pinpad, já validado/formatado, ou a mensagem do erro. */
    String dadosPinPad(TipoInformacao tipoInformacao);
}
