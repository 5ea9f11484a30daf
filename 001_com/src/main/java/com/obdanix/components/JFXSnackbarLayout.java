package com.obdanix.components;

// SKELETON: to be written
public class JFXSnackbarLayout {
}
