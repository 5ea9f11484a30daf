/*
 * Lombok data bean holding only an id.
 */
package com.obdanix.ECF.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Cupom_fiscal_totalizador {

	private Integer id_cupom_fiscal_totalizador;
}
