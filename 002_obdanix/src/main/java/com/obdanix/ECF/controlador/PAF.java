/*
 * Keeps the auxiliary data in a single static map shared by the whole program.
 */
package com.obdanix.ECF.controlador;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dados do PAF-ECF gravados (criptografados) no Auxiliar.txt: chaves cli.*, paf.*, out.*, ecf.* e
 * sh.*. Cada new PAF() começa um arquivo novo.
 */
public class PAF {

    /**
     * Static and mutable, so every PAF instance sees the same map. Insertion order is kept for
     * anyone iterating it.
     */
    public static Map<String, String> AUXILIAR = new LinkedHashMap<>();

    public PAF() {
        AUXILIAR.clear();
    }
}
