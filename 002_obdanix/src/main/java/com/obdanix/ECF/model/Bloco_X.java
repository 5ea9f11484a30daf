/*
 * Lombok data bean holding only an id.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Bloco_X {

	private Integer id_bloco_x;
}
