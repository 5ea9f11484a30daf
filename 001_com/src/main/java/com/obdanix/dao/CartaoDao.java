/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.obdanix.dao;

public class CartaoDao {
}
