package com.obdanix.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.math.BigDecimal;

/**
 * <pre>
 * {
 * 	"nacionalFederal": "19.1200",
 * 	"codigo": "01.01",
 * 	"ex": "11-A",
 * 	"descricao": "Cais/estrados de madeira",
 * 	"tipo": "0",
 * 	"vigenciaInicio": "2018-01-01T00:00:00",
 * 	"vigenciaFinal": "2018-03-31T00:00:00",
 * 	"versao": "18.1.A",
 * 	"fonte": "IBPT"
 * },
 * </pre>
 *
 */

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class IbptPojo {
    /**
     * Field names match the JSON keys in the sample above. Rates are BigDecimal and tipo is
     * Integer, though the sample carries them as quoted text.
     */
    private String codigo;
    private String ex;
    private Integer tipo;
    private String descricao;
    private BigDecimal nacionalFederal;
    private BigDecimal importadosFederal;
    private BigDecimal estado;
    private BigDecimal municipal;
    private String vigenciaInicio;
    private String vigenciaFinal;
    private String versao;
    private String fonte;


}
