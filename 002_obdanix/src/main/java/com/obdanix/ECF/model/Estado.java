/*
 * State record. toString returns only the uf code.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Estado {

	private Integer id_estado;
	private String uf;

	@Override
	public String toString() {
		return uf;
	}
}
