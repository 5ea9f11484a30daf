/*
 * Keeps the emission mode in one mutable public static field, shared by every caller in the JVM,
 * with no synchronisation.
 */
package com.obdanix.pojo;

/**
 * Modo de emissão da NFC-e na sessão: o código do tipo de emissão lido do NFCe.ini ("1" normal)
 * e "9" quando a sessão passa para contingência offline.
 */
public class SessaoNfceStatus {

    public static String modo;
}
