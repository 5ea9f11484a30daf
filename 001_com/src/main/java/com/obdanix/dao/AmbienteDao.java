/*
 * Declares an empty, deprecated class with no fields or methods.
 */
package com.obdanix.dao;

@Deprecated
public class AmbienteDao {
}
