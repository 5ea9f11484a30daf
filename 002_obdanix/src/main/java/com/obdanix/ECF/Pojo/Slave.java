/*
 * Lombok @Data bean for the replication check. seconds_behind_master is a boxed Integer, so it can
 * hold null as well as a number.
 */
package com.obdanix.ECF.Pojo;

import lombok.Data;

/**
 * Situação da replicação do servidor escravo do banco (parametro.verifica_slave).
 */
@Data
public class Slave {

    private String slave_io_running;
    private String slave_sql_running;
    private Integer seconds_behind_master;
    private String last_error;
}
