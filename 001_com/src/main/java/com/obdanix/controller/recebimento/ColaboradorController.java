package com.obdanix.controller.recebimento;

// SKELETON: to be written
public class ColaboradorController {
}
