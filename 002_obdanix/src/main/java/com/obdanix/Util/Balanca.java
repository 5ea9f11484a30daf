/*
 * Reads weights from a scale over a serial port through the RXTX gnu.io API. execute finds the
 * named serial port, opens it at 9600 baud 8N1 and registers this object as the listener. After
 * that, serialEvent appends the digits of each received chunk to the static peso. getPeso hands
 * back what has been gathered and clears it, and close detaches the listener and closes the port.
 * The port, its streams and peso are static, so all instances share one port and one buffer.
 */
package com.obdanix.Util;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.swing.JOptionPane;

public class Balanca implements SerialPortEventListener {

    private static SerialPort serialPort;
    private static InputStream inputStream;
    private static OutputStream ouput;

    /**
     * Milliseconds that open waits for another owner to release the port.
     */
    public static int TIME_OUT = 1000; //TIME_OUT do PORT COM
    public static int DATA_RATE = 9600; //Velocidade da Por COM

    /**
     * Text received since the last getPeso; serialEvent writes it and getPeso clears it.
     */
    public static String peso = "";
    
  

    /**
     * Every exception is printed and then passed on to the caller. If no serial port matches the
     * name, nothing opens and no error is raised.
     */
    public void execute(String namePort) throws TooManyListenersException, PortInUseException, IOException, UnsupportedCommOperationException {
        try {
            String portName = getPortNameByOS(namePort);

            CommPortIdentifier portId = getPortIdentifier(portName);

            if (portId != null) {
                System.out.println("--------Parâmetros---------");
                System.out.println("Porta COM: " + portName);
                System.out.println("TimeOut: " + TIME_OUT);
                System.out.println("Velocidade: " + DATA_RATE);
                
                // The port is opened before its streams and parameters are touched. The class name
                // is recorded as the port's owner.
                serialPort = (SerialPort) portId.open(this.getClass().getName(), TIME_OUT);

                inputStream = serialPort.getInputStream();

                // 9600 baud, 8 data bits, 1 stop bit, no parity; these must match the scale or the
                // bytes arrive garbled.
                serialPort.setSerialPortParams(DATA_RATE,
                        SerialPort.DATABITS_8,
                        SerialPort.STOPBITS_1,
                        SerialPort.PARITY_NONE);

                ouput = serialPort.getOutputStream();

                // addEventListener throws TooManyListenersException if a listener is already
                // attached, for example when execute runs twice without close.
                serialPort.addEventListener(this);

                serialPort.notifyOnDataAvailable(true);
            }
        } catch (Exception e) {
            System.out.println("deu erro!");
            throw e;
        }
    }

    /**
     * Removes the listener before closing. Does nothing if no port was ever opened.
     */
    public synchronized void close() {
        if (serialPort != null) {
            serialPort.removeEventListener();
            serialPort.close();
        }
    }

    /**
     * Returns the name unchanged on Windows and Linux; on any other system except Mac the JVM
     * exits with status 1.
     */
    private String getPortNameByOS(String name) {
        String osname = System.getProperty("os.name", "").toLowerCase();
        if (osname.startsWith("windows")) {
            return name;
        } else if (osname.startsWith("linux")) {
            return name;
        } else if (osname.startsWith("mac")) {
            return "???";
        } else {
            System.exit(1);
            return null;
        }
    }

    /**
     * Lists serial port names only. The array starts with 8 slots and doubles when full, so 3
     * ports leave slots 3 to 7 null and 9 ports give length 16; callers must skip nulls.
     */
    public static String[] getListPortIdentifier() {
        String[] ports = new String[8];

        Enumeration portList = CommPortIdentifier.getPortIdentifiers();

        CommPortIdentifier portId;

        int aux = 0;

        while (portList.hasMoreElements()) {

            portId = (CommPortIdentifier) portList.nextElement();

            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {

                if (portId.getName() != null) {
                    if (aux == ports.length) {
                        ports = java.util.Arrays.copyOf(ports, aux * 2);
                    }
                    ports[aux] = portId.getName();
                    aux++;
                }

            }

        }

        return ports;
    }

    /**
     * Looks for a serial port whose name equals portName exactly; returns null when none matches,
     * and execute then opens nothing.
     */
    private CommPortIdentifier getPortIdentifier(String portName) {
        // Obtain a CommPortIdentifier object for the port you want to open.

        String s = System.getProperty("java.home");
        System.out.println("s " + s);
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();

        CommPortIdentifier portId;

        Boolean portFound = false;

        while (portList.hasMoreElements()) {

            portId = (CommPortIdentifier) portList.nextElement();

            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {

                if (portId.getName().equals(portName)) {
                    portFound = true;
                    return portId;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized void serialEvent(SerialPortEvent event) {
        // Only DATA_AVAILABLE is handled; line-status and error events are ignored.
        switch (event.getEventType()) {
            case SerialPortEvent.BI:
            case SerialPortEvent.OE:
            case SerialPortEvent.FE:
            case SerialPortEvent.PE:
            case SerialPortEvent.CD:
            case SerialPortEvent.CTS:
            case SerialPortEvent.DSR:
            case SerialPortEvent.RI:
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                break;
            case SerialPortEvent.DATA_AVAILABLE:                        
            {
                try {
             String result = "";                            
                    // process data
                    while (inputStream.available() > 0) {                        
                        result = Inputstream2String(inputStream);
                    }                    
                    System.out.println("Result:   " + result);                    
                    // A chunk containing II replaces everything gathered with a fixed marker.
                    // Otherwise only the chunk's digits are appended, so a reading split over
                    // several events is joined together.
                    if (result.contains("II")) {
                        peso = "...";
                    } else {                                                                           
                        peso = peso + this.removerCaracteresEspeciais(result).trim();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            break;
            default:
                break;
        }
    }
    
    /**
     * NFD splits accented letters into base letter plus mark, then every non-digit run is dropped,
     * leaving only 0-9: 0,250 kg gives 0250.
     */
    public String removerCaracteresEspeciais(String string) {
        string = Normalizer.normalize(string, Normalizer.Form.NFD);
        string = string.replaceAll("\\D+", "");

        return string;
    }
    
    /**
     * Reads 1024-byte chunks until read returns 0 or -1 or no more bytes are available, and
     * decodes them with the platform default charset.
     */
    String Inputstream2String(InputStream is) throws IOException {
        int PKG_SIZE = 1024; // max string size
        int size;
        String str;
        byte[] data = new byte[PKG_SIZE];
        StringBuilder buffer = new StringBuilder(1024 * 10);
        size = is.read(data, 0, data.length);
        while (size > 0) {
            str = new String(data, 0, size);
            buffer.append(str);
            if (is.available() <= 0) {
                break;
            }
            
            size = is.read(data, 0, data.length);
        }
        return buffer.toString();
    } 

    /**
     * Writes only the low 8 bits of comando as one byte, so 0x105 sends 0x05. Nothing is sent
     * before a port is opened. A write failure closes the stream and shows a dialog instead of
     * throwing.
     */
    public void enviaComando(int comando) throws IOException {
        try {
            if (ouput != null) {
                ouput.write(comando);                
            }       
        } catch (IOException ex) {
            ouput.close();
            JOptionPane.showMessageDialog(null, "Comando não enviado !!!");
        }
    }
        
    /**
     * Returns and resets the buffer, so two calls in a row give the reading and then an empty
     * string unless new data arrived.
     */
    public String getPeso() throws IOException, InterruptedException {                
        String pesoRetornado = peso;
        peso = "";        
        return pesoRetornado;
    }
}
