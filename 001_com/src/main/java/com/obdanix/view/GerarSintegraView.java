package com.obdanix.view;

/**
 * Guarda a thread da geração de arquivos fiscais em andamento (GerarCat52Controller).
 */
public class GerarSintegraView {

    public static Thread th;
}
