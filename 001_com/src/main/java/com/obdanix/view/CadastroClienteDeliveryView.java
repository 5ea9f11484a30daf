/*
 * Backs a delivery customer form whose widgets live on the controller. startComponents fills the
 * combo boxes, sets the default city, adds autocomplete filters and input masks, and adds a
 * checkbox listener that swaps the document mask. salvar calls capturarDados to build a Cliente
 * and inserts it with defaultDao. When the logged company's getDados_seguros() is true, it also
 * inserts the Cliente through the homologation connection and forces that row to carry the
 * production id_cliente. It then saves each phone under that id. The constructor must run first,
 * because it sets the static controller that every method reads.
 */
package com.obdanix.view;

import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Bairro;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Telefone;
import com.obdanix.conexao.Conexao;
import com.obdanix.controller.CadastroClienteDeliveryController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.FxUtilTest;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.pojo.TipoLogradouro;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import static com.obdanix.controller.SessaoController.defaultDao;
import static com.obdanix.controller.SessaoController.empresaLogada;

public class CadastroClienteDeliveryView {
    /**
     * Static, so each new view replaces it for all instances; startComponents, salvar and
     * capturarDados all reach the form widgets through it.
     */
    public static CadastroClienteDeliveryController cadastroClienteDeliveryController;
    /**
     * Holds the customer built by the latest capturarDados call; salvar inserts this object.
     */
    public Cliente cliente;
    public Telefone telefone;

    public CadastroClienteDeliveryView(CadastroClienteDeliveryController cadastroClienteDeliveryController){
        CadastroClienteDeliveryView.cadastroClienteDeliveryController = cadastroClienteDeliveryController;
    }

    public void startComponents() {
        cadastroClienteDeliveryController.cbTipoLogradouro.setItems(TipoLogradouro.getTiposLogradouro());

        //Auto-Complete Combo-Box's
        ObservableList<Cidade> cidades = FXCollections.observableArrayList();
        // Cities come from the logged company's state, and the preselected value on the next lines
        // is the company's own city, fetched by id.
        cidades.addAll(defaultDao.enderecoDao.listarCidades(SessaoController.empresaLogada.getId_estado()));
        cadastroClienteDeliveryController.cbCidade.setItems(cidades);
        cadastroClienteDeliveryController.cbCidade.setValue(defaultDao.cidadeService.getByID(empresaLogada.getId_cidade(), new Cidade()));
        // Filters by case-insensitive substring of the name, so typing "PAU" keeps a city named
        // "São Paulo".
        FxUtilTest.autoCompleteComboBoxPlus(cadastroClienteDeliveryController.cbCidade, (typedText, itemToCompare) -> itemToCompare.getNome().toLowerCase().contains(typedText.toLowerCase()));
        FxUtilTest.autoCompleteComboBoxPlus(cadastroClienteDeliveryController.cbBairro, (typedText, itemToCompare) -> itemToCompare.getNome().toLowerCase().contains(typedText.toLowerCase()));
        ObservableList<Bairro> bairros =  FXCollections.observableArrayList();
        // Neighbourhoods are loaded for the company's city, not for whatever city is selected
        // later.
        bairros.addAll(defaultDao.enderecoDao.listarBairros(empresaLogada.getId_cidade()));
        cadastroClienteDeliveryController.cbBairro.setItems(bairros);

        //Masks
        MaskFieldUtil.foneField(cadastroClienteDeliveryController.iptFone);
        MaskFieldUtil.cepField(cadastroClienteDeliveryController.iptCep);
        MaskFieldUtil.maxField(cadastroClienteDeliveryController.iptNome, 250);
        // Starts with a mask that accepts either document type; the checkbox listener below
        // replaces it with a CPF-only or CNPJ-only mask.
        MaskFieldUtil.cpfCnpjField(cadastroClienteDeliveryController.iptCgcCpf);
        MaskFieldUtil.maxField(cadastroClienteDeliveryController.iptNumero, 20);

        //Checkbox
        cadastroClienteDeliveryController.ckTipoDocumento.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Fires only on a change of state, so until the box is first toggled the combined
                // mask stays in place.
                if (newValue) {
                    cadastroClienteDeliveryController.ckTipoDocumento.setText("CPF");
                    MaskFieldUtil.cpfField(cadastroClienteDeliveryController.iptCgcCpf);
                } else{
                    cadastroClienteDeliveryController.ckTipoDocumento.setText("CNPJ");
                    MaskFieldUtil.cnpjField(cadastroClienteDeliveryController.iptCgcCpf);
                }
            }
        });
    }

    public Boolean salvar(){
        // Starts true and is set false only in the catch, which swallows any exception from
        // capture or insert.
        Boolean sucesso = true;
        try{
            capturarDados();
            //Salvando no banco de produção
            Cliente c2 = defaultDao.clienteService.insert(cliente);
            Cliente c3 = null;
            /*
             * Salva também no banco de homologação, usando a conexão de homologação,
             * mantendo o mesmo id_cliente do banco de produção.
             */
            if (empresaLogada.getDados_seguros()) {
                SqlMap<Cliente> clienteService = new SqlMap<>(new Cliente(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
                c3 = clienteService.insert(cliente);

                // For example, production id 120 and homologation id 97: the update renames row 97
                // to 120, and c3 is updated so that the phone inserts below use 120.
                if (!Objects.equals(c3.getId_cliente(), c2.getId_cliente()))   {
                    clienteService.CustomMerge("update cliente set id_cliente = " + c2.getId_cliente() + " " + "where id_cliente = " + c3.getId_cliente());
                    c3.setId_cliente(c2.getId_cliente());
                }
            }

            // Each phone gets the production id and is inserted in production, then, with secure
            // data on, it is inserted into homologation with c3's id. c3 is non-null only in that
            // same case.
            for(Telefone t : cliente.getTelefoneList()) {
                SqlMap<Telefone> telefoneService = new SqlMap<>(new Telefone(), SessaoController.getConHomologacao(),  Conexao.getSql2oHomologacao());
                t.setId_cliente(c2.getId_cliente());
                defaultDao.telefoneService.insertnoreturn(t);
                if (empresaLogada.getDados_seguros()) {
                    t.setId_cliente(c3.getId_cliente());
                    telefoneService.insertnoreturn(t);
                }
            }

        } catch (Exception e){
            sucesso = false;
        }
        return sucesso;
    }

    /**
     * Builds a new Cliente each call; the city and neighbourhood ids come from the controller's
     * idCidade and idBairro fields, not from the combo values.
     */
    public void capturarDados(){
        cliente = new Cliente();
        cliente.setNome(cadastroClienteDeliveryController.iptNome.getText());
        cliente.setTipo_logradouro(cadastroClienteDeliveryController.cbTipoLogradouro.getValue());
        cliente.setLogradouro(cadastroClienteDeliveryController.iptLogradouro.getText());
        cliente.setNumero(cadastroClienteDeliveryController.iptNumero.getText());
        cliente.setId_cidade(cadastroClienteDeliveryController.idCidade);
        cliente.setId_bairro(cadastroClienteDeliveryController.idBairro);
        cliente.setComplemento(cadastroClienteDeliveryController.iptComplemento.getText());
        cliente.setReferencia(cadastroClienteDeliveryController.iptReferencia.getText());

        // Checked means CPF, so tipo_pessoa "F" with contribuinte "9". Unchecked means CNPJ, so
        // "J" with "1". This whole block is skipped when the field text is null.
        if(cadastroClienteDeliveryController.iptCgcCpf.getText() != null) {
            // Marcado = CPF (pessoa física), desmarcado = CNPJ (pessoa jurídica)
            cliente.setTipo_pessoa(((cadastroClienteDeliveryController.ckTipoDocumento.isSelected()) ? "F" : "J"));
            cliente.setCgcpf(cadastroClienteDeliveryController.iptCgcCpf.getText());
            if (cliente.getTipo_pessoa().equals("F")) {
                cliente.setTipo_contribuinte("9");
            } else {
                cliente.setTipo_contribuinte("1");
            }
        }

        // The list always holds exactly one phone, built from the iptFone text even when that text
        // is empty.
        List<Telefone> fones = new ArrayList<>();
        Telefone telefone = new Telefone(cadastroClienteDeliveryController.iptFone.getText());
        fones.add(telefone);
        cliente.setTelefoneList(fones);
    }
}
