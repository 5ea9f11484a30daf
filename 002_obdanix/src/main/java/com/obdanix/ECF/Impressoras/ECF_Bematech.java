package com.obdanix.ECF.Impressoras;

// SKELETON: to be written
public class ECF_Bematech {
}
