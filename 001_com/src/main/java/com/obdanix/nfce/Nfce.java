package com.obdanix.nfce;

// SKELETON: to be written
public class Nfce {
}
