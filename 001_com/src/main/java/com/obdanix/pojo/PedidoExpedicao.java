/*
 * Builds a row for an order shipping list from a Pedido: ids, order number, customer, total,
 * opening date, payment method and a pickup-or-delivery label. The customer name is not on the
 * order; it is fetched with a query through the shared SessaoController.defaultDao. That DAO must
 * therefore be ready before the Pedido constructor runs. The Boolean selecionado holds the row's
 * selection state and starts as false.
 */
package com.obdanix.pojo;

import com.obdanix.ECF.model.Pedido;
import com.obdanix.controller.SessaoController;

import java.math.BigDecimal;
import java.util.Date;

public class PedidoExpedicao {
    private Boolean selecionado;
    private Integer idPedido;
    private Integer numPedido;
    private Integer idCliente;
    private Date data;
    private String cliente;
    private BigDecimal total;
    private String tipoPedido;
    private String enderecoEntrega;
    private String forma;

    /**
     * Prints the selection flag, the ids, the customer, the total, the type and the address only;
     * numPedido, data and forma are left out.
     */
    @Override
    public String toString() {
        return "PedidoExpedicao{" +
                "selecionado=" + selecionado +
                ", idPedido=" + idPedido +
                ", idCliente=" + idCliente +
                ", cliente=" + cliente +
                ", total=" + total +
                ", tipoPedido=" + tipoPedido +
                ", enderecoEntrega=" + enderecoEntrega +
                '}';
    }

    public PedidoExpedicao(Pedido pedido) {
        // Because selecionado is still null while the object is being built, this expression
        // always yields false.
        this.selecionado = this.selecionado != null && this.selecionado;
        this.idPedido = pedido.getId_pedido();
        // numPedido is left null when the order has no number.
        if (pedido.getNumero_pedido() != null) {
            this.numPedido = pedido.getNumero_pedido();
        }
        this.idCliente = pedido.getId_cliente();
        this.tipoPedido = pedido.getTipo_pedido();
        this.total = pedido.getTotal_pedido();
        this.data = pedido.getDt_abertura();
        // A true retirada flag gives "Retirada"; false gives "Entrega".
        this.tipoPedido = pedido.getRetirada() ? "Retirada" : "Entrega";
        // Joins street, number and district into three lines with newline separators; a null part
        // appears as the text "null".
        this.enderecoEntrega = "Logradouro: " + pedido.getLogradouro_entrega() + "\n" +
                "Número: " + pedido.getNumero_entrega() + "\n" +
                "Bairro: " + pedido.getBairro_entrega();
        // Runs a query for the customer's name built from idCliente, so idCliente must already be
        // set at this point.
        this.cliente =  SessaoController.defaultDao.clienteService.CustomQueryString("select nome from cliente where id_cliente = " + this.idCliente);
        this.forma = pedido.getForma_pagamento();
    }

    /**
     * Leaves every field null, including selecionado.
     */
    public PedidoExpedicao() {
    }

    public Boolean getSelecionado() {
        return selecionado;
    }

    public void setSelecionado(Boolean selecionado) {
        this.selecionado = selecionado;
    }

    public Integer getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(Integer idPedido) {
        this.idPedido = idPedido;
    }

    public Integer getNumPedido() {
        return numPedido;
    }

    public void setNumPedido(Integer numPedido) {
        this.numPedido = numPedido;
    }

    public Integer getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(Integer idCliente) {
        this.idCliente = idCliente;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public String getTipoPedido() {
        return tipoPedido;
    }

    public void setTipoPedido(String tipoPedido) {
        this.tipoPedido = tipoPedido;
    }

    public String getEnderecoEntrega() {
        return enderecoEntrega;
    }

    public void setEnderecoEntrega(String enderecoEntrega) {
        this.enderecoEntrega = enderecoEntrega;
    }

    public String getForma() {
        return forma;
    }

    public void setForma(String forma) {
        this.forma = forma;
    }
}
