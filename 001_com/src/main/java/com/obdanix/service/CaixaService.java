package com.obdanix.service;

// SKELETON: to be written
public class CaixaService {
}
