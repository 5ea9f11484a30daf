/*
 * Lombok @Data bean pairing one region with the printer names that receive its delivery orders.
 */
package com.obdanix.ECF.Pojo;

import java.util.List;

import lombok.Data;

/**
 * Item do C:\Chef\ImpressoraDestinadas.xml (JSON): as impressoras que imprimem os pedidos de
 * delivery de uma região.
 */
@Data
public class ImpressaoDestinada {

    private String regiao;
    private List<String> impressoes;
}
