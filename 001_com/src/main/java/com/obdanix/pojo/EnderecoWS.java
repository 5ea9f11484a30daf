/*
 * Holds one address exactly as received. All fields are raw strings, unlike Endereco, which holds
 * resolved model objects.
 */
package com.obdanix.pojo;

import lombok.Data;

/**
 * Um endereço da resposta JSON da busca por logradouro.
 */
@Data
public class EnderecoWS {

    private String uf;
    private String cidade;
    private String bairro;
    private String tipo_logradouro;
    private String logradouro;
    private String complemento;
    private String cep;
}
