package com.obdanix.controller.external;

// SKELETON: to be written
public class TransferenciaFundosViews {
}
