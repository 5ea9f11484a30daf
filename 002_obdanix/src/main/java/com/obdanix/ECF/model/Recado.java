/*
 * Lombok data holder carrying only the id_recado key.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Recado {

	private Integer id_recado;
}
