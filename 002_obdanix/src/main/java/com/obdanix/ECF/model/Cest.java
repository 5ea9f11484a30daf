/*
 * Record of a CEST code with its id.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Cest {

	private Integer id_cest;
	private String codigo;
}
