package com.obdanix.pojo;

// SKELETON: to be written
public class Pedido_Impressao {
}
