package com.obdanix.controller;

// SKELETON: to be written
public class AbrirCaixaController {
}
