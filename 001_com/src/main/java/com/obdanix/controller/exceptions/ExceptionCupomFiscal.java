package com.obdanix.controller.exceptions;

// SKELETON: to be written
public class ExceptionCupomFiscal {
}
