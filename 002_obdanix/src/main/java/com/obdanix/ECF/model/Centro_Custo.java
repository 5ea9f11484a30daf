/*
 * Cost center bean holding only an id, which the Caixa_item reversals read.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Centro_Custo {

	private Integer id_centro_custo;
}
