/*
 * The 27 two-letter codes of the Brazilian federative units, as enum constants.
 */
package com.obdanix.ECF.Util;

public enum UnidadeFederacaoEnum {

    AC, AL, AP, AM, BA, CE, DF, ES, GO, MA, MT, MS, MG, PA, PB, PR, PE, PI, RJ, RN, RS, RO, RR, SC, SP, SE, TO
}
