/*
 * Holds a resolved address. State, city and neighbourhood are model objects, while the street type
 * and street name stay plain text.
 */
package com.obdanix.pojo;

import com.obdanix.ECF.model.Bairro;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.ECF.model.Estado;

import lombok.Data;

/**
 * Endereço achado pela consulta de CEP, já resolvido para os cadastros de estado, cidade e bairro.
 */
@Data
public class Endereco {

    private Estado uf;
    private Cidade cidade;
    private Bairro bairro;
    private String tipo_logradouro;
    private String logradouro;
}
