/*
 * Lombok data holder carrying only the id_movimento_ecf key.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Movimento_ecf {

	private Integer id_movimento_ecf;
}
