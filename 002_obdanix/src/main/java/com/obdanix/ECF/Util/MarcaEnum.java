/*
 * Lists the supported fiscal device brands and, for each brand, the model names offered for it,
 * all as plain strings.
 */
package com.obdanix.ECF.Util;

import java.util.ArrayList;
import java.util.List;

public enum MarcaEnum {

    DEMONSTRACAO,
    NFCE,
    BEMATECH,
    DARUMA;

    /**
     * Names come from name() in declaration order, so renaming or reordering a constant changes
     * the strings returned here.
     */
    public static List<String> getMarcas() {
        List<String> lista = new ArrayList<>();
        for (MarcaEnum marca : MarcaEnum.values()) {
            lista.add(marca.name());
        }
        return lista;
    }

    /**
     * Concatenates getModelos(marca) for each constant in declaration order. Only two constants
     * have models, so the result has 3 + 9 = 12 entries.
     */
    public static List<String> getModelos() {
        List<String> lista = new ArrayList<>();

        for (MarcaEnum value : MarcaEnum.values()) {
            lista.addAll(getModelos(value));
        }

        return lista;
    }

    /**
     * A constant with no case returns an empty list, and a null marca throws NullPointerException
     * at the switch.
     */
    public static List<String> getModelos(MarcaEnum marca) {
        List<String> lista = new ArrayList<>();

        switch (marca) {
            case BEMATECH:
                lista.add("MP2100FI");
                lista.add("MP4000FI");
                lista.add("MP4200FIII");
                break;
            case DARUMA:
                lista.add("FS800i");
                lista.add("FS700L");
                lista.add("FS700H");
                lista.add("FS700M");
                lista.add("FS600");
                lista.add("FS2100T");
                lista.add("MACH1");
                lista.add("MACH2");
                lista.add("MACH3");
                break;
            case NFCE:
                break;
            case DEMONSTRACAO:
                lista.clear();
                break;
        }

        return lista;
    }
}
