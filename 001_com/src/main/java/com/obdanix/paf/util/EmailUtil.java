package com.obdanix.paf.util;

// SKELETON: to be written
public class EmailUtil {
}
