/*
 * Lists the serial port names COM1 to COM9 as constants.
 */
package com.obdanix.ECF.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Portas em que a impressora fiscal pode estar ligada.
 */
public enum PortaEnum {

    COM1,
    COM2,
    COM3,
    COM4,
    COM5,
    COM6,
    COM7,
    COM8,
    COM9;

    /**
     * Returns the names in declaration order, COM1 first, in a new list the caller may modify.
     */
    public static Collection<String> getPortas() {
        List<String> lista = new ArrayList<>();
        for (PortaEnum porta : PortaEnum.values()) {
            lista.add(porta.name());
        }
        return lista;
    }
}
