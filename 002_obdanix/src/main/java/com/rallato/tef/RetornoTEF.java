package com.rallato.tef;

/**
 * Resposta de uma operação de TEF. Cada fornecedor tem as suas (com.rallato.cappta.RetornoCappta).
 */
public interface RetornoTEF {
}
