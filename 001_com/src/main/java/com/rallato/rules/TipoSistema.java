/*
 * Pairs each run mode with a fixed numeric code and a display text, set once in the constructor
 * and read through the getters. There is no lookup from a code or a text back to a constant.
 */
package com.rallato.rules;

/**
 * Modo em que o sistema roda. A descrição é o texto guardado em SessaoController.tipoSistema.
 * MainApp usa o código de HOMOLOGACAO para decidir qual pasta de instalação é a de produção.
 */
public enum TipoSistema {

    PRODUCAO(0, "Produção"),
    HOMOLOGACAO(1, "Homologação");

    private final int codigo;
    private final String descricao;

    TipoSistema(int codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public int getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }
}
