package com.obdanix.paf.util.balanca;

// SKELETON: to be written
public class ThreadBalanca {
}
