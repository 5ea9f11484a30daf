/*
 * Record of a CST code with its id. Lombok names the accessor getCST.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Cst {

	private Integer id_cst;
	private String CST;
}
