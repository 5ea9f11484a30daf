/*
 * Plain holder for one geolocation reply. Lombok's @Data generates getters, setters, equals,
 * hashCode and toString for every field.
 */
package com.rallato.ws;

import lombok.Data;

/**
 * Localização do IP público da estação, como o serviço de geolocalização a devolve em JSON. Vai
 * junto com os dados da máquina que ServicoUsuario envia.
 */
@Data
public class Geolocalizacao {

    private String status;
    private String country;
    private String countryCode;
    private String region;
    private String regionName;
    private String city;
    private String zip;
    /**
     * lat and lon are boxed Doubles, so unlike primitives they can hold null.
     */
    private Double lat;
    private Double lon;
    private String timezone;
    private String isp;
    private String org;
    private String query;
}
