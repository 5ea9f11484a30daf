/*
 * Holds three strings through Lombok accessors, with no defaults or logic.
 */
package com.obdanix.pojo;

import lombok.Data;

/**
 * Senha de retirada de um pedido de balcão, com os dados da empresa impressos no comprovante
 * SENHA_PEDIDO_BALCAO.
 */
@Data
public class SenhaBalcao {

    private String senha;
    private String empresa_nome;
    private String fone;
}
