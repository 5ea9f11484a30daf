package com.rallato.cappta;

import com.rallato.tef.RetornoTEF;

/**
 * Resposta do Cappta: RetornoAprovado, RetornoRecusado ou RetornoPendente.
 */
public abstract class RetornoCappta implements RetornoTEF {
}
