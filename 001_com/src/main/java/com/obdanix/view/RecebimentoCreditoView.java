package com.obdanix.view;

// SKELETON: to be written
public class RecebimentoCreditoView {
}
