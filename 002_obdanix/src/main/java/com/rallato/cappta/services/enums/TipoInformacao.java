/*
 * Pinpad prompts: Cappta.dadosPinPad sends getMensagem to the pinpad and uses the constant to
 * choose between CPF validation and phone formatting.
 */
package com.rallato.cappta.services.enums;

/**
 * Dados que o cliente pode digitar no pinpad; mensagem é o que o pinpad mostra.
 */
public enum TipoInformacao {
    CPF("DIGITE O CPF"), TELEFONE("DIGITE O TELEFONE COM DDD");

    private final String mensagem;

    TipoInformacao(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getMensagem() {
        return mensagem;
    }
}
