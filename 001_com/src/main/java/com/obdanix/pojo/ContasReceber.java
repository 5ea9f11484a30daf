package com.obdanix.pojo;

// SKELETON: to be written
public class ContasReceber {
}
