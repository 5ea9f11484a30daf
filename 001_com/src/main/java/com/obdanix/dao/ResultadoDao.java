package com.obdanix.dao;

// SKELETON: to be written
public class ResultadoDao {
}
