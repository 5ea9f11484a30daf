/*
 * Turns a stored CST or CSOSN code into one ICMS group of an NF-e item's tax block. The code is
 * fixed in the constructor, and getImposto switches on it. It builds a single group, attaches it
 * to the caller's ICMS object and returns that same object. Several input codes fold into each
 * output group, and every group built gets origin 0. Only codes 000 and 020 compute values from
 * the item; the other branches fill fixed zeros or nothing.
 */
package com.obdanix.nfce;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Tributo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Icms {

    /**
     * This is compared against the string case labels, so it must match them exactly, for example
     * "060" and not "60"; a null value makes the switch throw NullPointerException.
     */
    String cstCsosn;

    /**
     * Each call replaces only the field of the group it builds.
     */
    TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00;
    TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms10;
    TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20;
    TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30;
    TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms40;
    TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms51;
    TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms60;
    TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms70;
    TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 icms90;

    TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 icms101;
    TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icms500;
    TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icms102;
    TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 icms202;
    TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 icms201;
    TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 icms900;

    public Icms(String cstCsosn) {
        this.cstCsosn = cstCsosn;
    }

    /**
     * The icms argument is mutated and returned. pi gives the line total, prod gives discount and
     * other-charge strings (null is read as zero), and aliquota gives the ICMS rate as a
     * percentage.
     */
    public TNFe.InfNFe.Det.Imposto.ICMS getImposto(TNFe.InfNFe.Det.Imposto.ICMS icms, Pedido_item pi, Tributo aliquota, TNFe.InfNFe.Det.Prod prod) {
        switch (cstCsosn) {

            // Both 000 and 020 are emitted as CST 00, with base and tax computed from the item.
            case "000":
            case "020":
                icms00 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS00();

                    icms00.setOrig("0");
                    icms00.setCST("00");
                    icms00.setModBC("0");
                        // BASE DE CALCULO
                    BigDecimal baseCal = pi.getTotal().subtract(new BigDecimal((prod.getVDesc()==null ? "0" :prod.getVDesc()) )).add(new BigDecimal(prod.getVOutro()==null?"0":prod.getVOutro()));
                        // VBC
                    icms00.setVBC(baseCal.setScale(2, RoundingMode.DOWN).toString()); // Valor de 2 casas após a virgula
                    // (BASE DE CALCULO) X ALIQUOTA = A/100 -> Valor do ICMS
                    icms00.setPICMS(aliquota.getAliquota_icms_ecf().setScale(2, RoundingMode.DOWN).toString());
                    // With a total of 100.00, vDesc 10.00 and no vOutro, the base is 90.00; at
                    // rate 18 the tax is 90.00 × 18 / 100 = 16.20. The unscaled base is used, and
                    // any third decimal is cut off rather than rounded.
                    icms00.setVICMS(baseCal.multiply(aliquota.getAliquota_icms_ecf()).divide(new BigDecimal(100), 2, RoundingMode.DOWN).toString()); // Valor de 2 casas após a virgula
                    
                    icms.setICMS00(icms00);
                    break;
            // Codes 060, 070, 010 and 090 all become CST 60, with every retained and effective
            // amount set to zero.
            case "060":
            case "070":
            case "010":
            case "090":
                icms60 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS60();
                icms60.setOrig("0");
                icms60.setCST("60");
                icms60.setVBCSTRet("0.00");
                icms60.setPST("0.00");
                icms60.setVICMSSTRet("0.00");
                icms60.setPRedBCEfet("0.00");
                icms60.setVBCEfet("0.00");
                icms60.setPICMSEfet("0.00");
                icms60.setVICMSEfet("0.00");
                icms.setICMS60(icms60);
                break;
            // Codes 040, 041, 030, 050 and 051 all become CST 40, carrying only origin and CST.
            case "040":
            case "041":
            case "030":
            case "050":
            case "051":
                icms40 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS40();
                icms40.setCST("40");
                icms40.setOrig("0");
                icms.setICMS40(icms40);
                break;

            //-------- Inicio SIMPLES
            case "101":
            // Codes 101, 102 and 103 all become CSOSN 102, which carries only origin.
            case "102":
            case "103":
                icms102 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102();
                icms102.setOrig("0");
                icms102.setCSOSN("102");
                icms.setICMSSN102(icms102);
                break;
            // These six codes all become CSOSN 202, with every ST field set to zero.
            case "201":
            case "202":
            case "203":
            case "400":
            case "300":
            case "900":
                icms202 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202();
                icms202.setCSOSN("202");
                icms202.setModBCST("0");
                icms202.setOrig("0");
                icms202.setPICMSST("0");
                icms202.setPMVAST("0");
                icms202.setPRedBCST("0");
                icms202.setVBCST("0");
                icms202.setVICMSST("0");
                icms.setICMSSN202(icms202);
                break;
            case "500":
                icms500 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500();
                icms500.setCSOSN("500");
                icms500.setOrig("0");
                icms500.setVBCSTRet("0");
                icms500.setVICMSSTRet("0");
                icms500.setPST("0.00");
                icms.setICMSSN500(icms500);
                break;
            // For an unknown code, no group is attached and icms is returned exactly as passed in.
            default:
                System.err.println("CSOS/CST " + this.cstCsosn + " NÃO EXISTE NA VERIFICAÇÃO");
        }
        return icms;
    }

}
