/*
 * Record of a CFOP code with its id. Lombok names the accessor getCFOP.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Cfop {

	private Integer id_cfop;
	private String CFOP;
}
