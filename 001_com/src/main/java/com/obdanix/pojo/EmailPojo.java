/*
 * Pairs a recipient's name and address through Lombok accessors, with no logic.
 */
package com.obdanix.pojo;

import lombok.Data;

/**
 * Um destinatário da lista JSON de e-mails do parâmetro da empresa (json_email_remetente).
 */
@Data
public class EmailPojo {

    private String nome;
    private String email;
}
