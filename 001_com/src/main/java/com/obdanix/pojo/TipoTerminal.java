/*
 * Gives each terminal type a display text that differs from its name; for example, TERMINAL is
 * "Garçon". Code that reads the ini value must match on getDescicao() or toString(), not on
 * name().
 */
package com.obdanix.pojo;

/**
 * Tipos de terminal. A descrição é o texto que o configurador grava em [Terminal] tipoECF, e
 * toString devolve a mesma descrição, pois as telas comparam o parâmetro das duas formas.
 */
public enum TipoTerminal {

    CAIXA("Caixa"),
    TERMINAL("Garçon"),
    TOTEN("Toten"),
    CHECKOUT_FICHAS("Terminal de Fichas"),
    EXPEDICAO_ENTREGADORES("Expedição Entregadores");

    private final String descicao;

    TipoTerminal(String descicao) {
        this.descicao = descicao;
    }

    public String getDescicao() {
        return descicao;
    }

    @Override
    public String toString() {
        return descicao;
    }
}
