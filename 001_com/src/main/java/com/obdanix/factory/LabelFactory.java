package com.obdanix.factory;

// SKELETON: to be written
public class LabelFactory {
}
