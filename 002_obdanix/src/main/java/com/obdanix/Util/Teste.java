/*
 * Empty class with no fields or methods.
 */
package com.obdanix.Util;

public class Teste {
    
}
