/*
 * One static Stage field shared by the whole program; null until assigned.
 */
package com.obdanix.paf.util;

import javafx.stage.Stage;

/**
 * Guarda o palco principal do PDV (definido pelo Splash antes de exibi-lo), para que diálogos e
 * mensagens abertos fora de uma tela tenham uma janela dona.
 */
public class Context {

    public static Stage stage;

}
