/*
 * Loads IBPT tax rows from an .xls file with the jxl library. carregaIBPTs reads the first sheet,
 * skips row 0, and maps columns A to M onto an Ibpt, keeping rows whose column C is 0. validaNull
 * turns blank cells into defaults before parsing.
 */
package com.obdanix.Util;

import com.obdanix.ECF.Util.OUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Ibpt;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

public class XlsControl {

    /**
     * Hold the current row's cells and are overwritten per row, so one instance should not load
     * two files at once.
     */
    private Cell colunaA, colunaB, colunaC, colunaD, colunaE, colunaF, colunaG, colunaH, colunaI, colunaJ, colunaK, colunaL, colunaM;

    public List<Ibpt> carregaIBPTs(File file) throws Exception {
        List<Ibpt> lista = new ArrayList<>();
        try {
            Workbook workbook = Workbook.getWorkbook(new FileInputStream(file));
            Sheet sheet = workbook.getSheet(0);

            // Row 0 is the header, so a sheet with only a header gives an empty list.
            for (int i = 1; i < sheet.getRows(); i++) {
                Ibpt ibpt = new Ibpt();

                colunaA = sheet.getCell(0, i);
                colunaB = sheet.getCell(1, i);
                colunaC = sheet.getCell(2, i);
                colunaD = sheet.getCell(3, i);
                colunaE = sheet.getCell(4, i);
                colunaF = sheet.getCell(5, i);
                colunaG = sheet.getCell(6, i);
                colunaH = sheet.getCell(7, i);
                colunaI = sheet.getCell(8, i);
                colunaJ = sheet.getCell(9, i);
                colunaK = sheet.getCell(10, i);
                colunaL = sheet.getCell(11, i);
                colunaM = sheet.getCell(12, i);

                // A blank column C counts as 0 and is kept; non-numeric text throws and ends the
                // whole load.
                if (Integer.parseInt(validaNull(colunaC.getContents(), "I")) == 0) {
                    ibpt.setCodigo(Util.formataNumero(validaNull(colunaA.getContents(), "S"), 8, 0, false));
                    ibpt.setEx(Integer.parseInt(validaNull(colunaB.getContents(), "I")));
                    ibpt.setTipo(Integer.parseInt(validaNull(colunaC.getContents(), "I")));
                    ibpt.setDescricao(validaNull(colunaD.getContents(), "S"));
                    ibpt.setImportadosfederal(OUtils.moneyToBigDecimal(validaNull(colunaE.getContents(), "N")));
                    ibpt.setNacionalfederal(OUtils.moneyToBigDecimal(validaNull(colunaF.getContents(), "N")));
                    ibpt.setEstadual(OUtils.moneyToBigDecimal(validaNull(colunaG.getContents(), "N")));
                    // Double.parseDouble takes 2.5 but not 2,5; a blank cell becomes 0.0.
                    ibpt.setMunicipal(BigDecimal.valueOf(Double.parseDouble(validaNull(colunaH.getContents(), "N"))));
                    ibpt.setVigenciainicio(Util.formataData(colunaI.getContents(), "dd/MM/yy"));
                    ibpt.setVigenciafim(Util.formataData(colunaJ.getContents(), "dd/MM/yy"));
                    ibpt.setVersao(validaNull(colunaK.getContents(), "S"));
                    ibpt.setFonte(validaNull(colunaL.getContents(), "S"));
                    ibpt.setChave(validaNull(colunaM.getContents(), "S"));

                    lista.add(ibpt);                    
                }

            }
        } catch (Exception e) {
            // Any failure is printed and replaced by one generic message, so the cause appears
            // only in the stack trace.
            e.printStackTrace();
            throw new Exception("Erro ao carregar os dados do arquivo xls");
        }

        return lista;
    }

    //validar as celulas para não dar erro de nullPointer
    public String validaNull(String valor, String tipo) {
        // Null or whitespace-only gives 0.00 for N, 0 for I, otherwise an empty string; filled
        // values come back trimmed, so ' 42 ' gives 42.
        if (valor == null || valor.trim().isEmpty()) {
            if (tipo.equalsIgnoreCase("N")) {
                return "0.00";
            }
            if (tipo.equalsIgnoreCase("I")) {
                return "0";
            }
            return "";
        }
        return valor.trim();
    }

}
