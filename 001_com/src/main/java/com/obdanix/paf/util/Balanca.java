package com.obdanix.paf.util;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Produto;
import com.obdanix.paf.util.balanca.SerialComm;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.scene.layout.Region;

import org.ini4j.Ini;

public class Balanca implements SerialPortEventListener {

	private static SerialPort serialPort;
	private static InputStream inputStream;
	private static OutputStream ouput;
	private static int TIME_OUT;
	private static int DATA_RATE;
	public static String peso;
	private static String portName;
	public static boolean balancaDisponivel;
	private List<String> UltimosPesos;
	Ini ini;
	Region region;

	public Balanca(Ini ini, String Balanca1){
		balancaDisponivel=true;
		this.UltimosPesos = new ArrayList<>();

		this.ini = ini;
		portName = getPortNameByOS(ini.get(Balanca1, "porta"));
		TIME_OUT = 1000;
		Integer qtde = Integer.parseInt(ini.get(Balanca1, "timeOut"));
		try {
			if(qtde<10){
				TIME_OUT = qtde*1000;
			}
		} catch (Exception e) {
			MetreMessage.dialogAlert("Verifique o timeout da balança!\nPor default é 1 Segundo", null, null);
		}
		DATA_RATE = Integer.parseInt(ini.get(Balanca1, "velocidade"));
		peso = "0";
	}

	public Balanca(Ini ini, String Balanca1, Region region){
		balancaDisponivel=true;
		this.UltimosPesos = new ArrayList<>();

		this.ini = ini;
		portName = getPortNameByOS(ini.get(Balanca1, "porta"));
		TIME_OUT = 1000;
		Integer qtde = Integer.parseInt(ini.get(Balanca1, "timeOut"));
		try {
			if(qtde<10){
				TIME_OUT = qtde*1000;
			}
		} catch (Exception e) {
			MetreMessage.dialogAlert("Verifique o timeout da balança!\nPor default é 1 Segundo", null, null);
		}
		DATA_RATE = Integer.parseInt(ini.get(Balanca1, "velocidade"));
		peso = "0";
		this.region = region;
	}

	public void execute() throws TooManyListenersException {
		try{
			CommPortIdentifier portId = getPortIdentifier(portName);
			if (portId != null) {
				try{
					System.out.println("--------Parâmetros---------");
					System.out.println("Porta COM: " + portName);
					System.out.println("TimeOut: " + TIME_OUT);
					System.out.println("Velocidade: " + DATA_RATE);

					serialPort = (SerialPort) portId.open(getClass().getName(),
							TIME_OUT);

					inputStream = serialPort.getInputStream();
					serialPort.setSerialPortParams(DATA_RATE, SerialPort.DATABITS_8,
							SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
					ouput = serialPort.getOutputStream();
					serialPort.addEventListener(this);
					serialPort.notifyOnDataAvailable(true);
					serialPort.notifyOnDSR(true);
					serialPort.notifyOnBreakInterrupt(true);
					serialPort.notifyOnCTS(true);
					serialPort.notifyOnCarrierDetect(true);
					serialPort.notifyOnFramingError(true);
					serialPort.notifyOnOverrunError(true);
					serialPort.notifyOnParityError(true);
					serialPort.notifyOnRingIndicator(true);
				} catch (UnsatisfiedLinkError e) {
					System.out.println("Versão do Sistema operacional difere das DLLs");
					balancaDisponivel=false;
					this.close();
				} catch (IOException e) {
					LogUtils.error(e);
					System.out.println("IOException BALANCA LINHA 81");
					balancaDisponivel=false;
					this.close();
				} catch (UnsupportedCommOperationException e) {
					LogUtils.error(e);
					this.close();
					balancaDisponivel=false;
				} catch (PortInUseException ex) {
					System.err.println("Porta "+portName+" em uso por outra aplicação");
					balancaDisponivel=false;
					this.close();
				}
			} else {
				balancaDisponivel=false;
				System.out.println("\"Porta Serial não disponível\"");
				LogUtils.errorOnlyFile("\"Porta Serial não disponível\"");
			}
		} catch (UnsatisfiedLinkError e) {
			balancaDisponivel=false;
			System.out.println("ERROR");
		}
	}

	/**
	 * Fecha a porta serial.
	 */
	public synchronized void close() {
		if (serialPort != null) {
			serialPort.removeEventListener();
			serialPort.close();
		}
	}

	private String getPortNameByOS(String name){
		String osname = System.getProperty("os.name","").toLowerCase();
		if(osname.startsWith("windows")){
			return name;
		}else if(osname.startsWith("linux")){
			return name;
		}else if(osname.startsWith("mac")){
			return "???";
		}else{
			System.exit(0);
		}
		return null;
	}

	public static String[] getListPortIdentifier(){
		String[] ports = new String[8];

		@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
		int aux = 0;
		while (portList.hasMoreElements()) {
			CommPortIdentifier portId = portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				if(portId.getName() != null){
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

	@SuppressWarnings("unchecked")
	private CommPortIdentifier getPortIdentifier(String portName) {
		Enumeration<CommPortIdentifier> portList = null;
		CommPortIdentifier portaRetornada = null;
		try {
			portList = CommPortIdentifier.getPortIdentifiers();
			while (portList.hasMoreElements()) {
				CommPortIdentifier portId = portList.nextElement();
				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					if (portId.getName().equals(portName)) {
						portaRetornada = portId;
					}
				}
			}
			return portaRetornada;
		}catch(NoClassDefFoundError e){
			LogUtils.error("O Sistema não encontrou as bibliotecas no java!");
			return null;
		}
	}

	@Override
	public synchronized void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			System.out.println("AVAIBLE");
			try {
				String result = "";
				if (inputStream.available() > 0) {
					result = Inputstream2String(inputStream);
					System.out.println("======"+result);


					result = result.replace("\u0003", "").trim();
					for(int tentativa = 0; (result.contains("II") || result.isEmpty()) && tentativa < 3; tentativa++){
						enviaComando(SerialComm.ENQ);
						result = Inputstream2String(inputStream);
						try {
							Thread.sleep(TIME_OUT);
						} catch (Exception e) {
							e.printStackTrace();
							LogUtils.error(e);
						}
						result = result.replace("\u0003", "").trim();
					}
					System.out.println("RESULT 1 "+result);
					if(ini.get("Balancas1", "balancaContinua").equals("1")){
						String saida="";
						Pattern pattern = Pattern.compile("([^\u0002]{5})");
						Matcher matcher = pattern.matcher(result);
						while (matcher.find()) {
							saida=matcher.group(1);
						}
						saida = saida.replace(" ", "0");

						result = saida;

						UltimosPesos.add(result);
						Map<String, Long> sa = UltimosPesos.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

						// peso mais frequente entre as leituras
						result = sa.entrySet().stream()
								.max((o1, o2) -> o1.getValue().compareTo(o2.getValue()))
								.get().getKey();	
					}
					System.out.println("RESULT 2 "+result);
					peso = result;
				}
			} catch (IOException e) {
				LogUtils.error(e);
			}
			break;
		case SerialPortEvent.BI:
			System.out.println("");
		case SerialPortEvent.OE:
			System.out.println("");
		case SerialPortEvent.FE:
			System.out.println("");
		case SerialPortEvent.PE:
			System.out.println("");
		case SerialPortEvent.CD:
			System.out.println("");
		case SerialPortEvent.CTS:
			System.out.println("");
		case SerialPortEvent.DSR:
			System.out.println("O CONJUNTO DE DADOS ESTA PRONTO");
		case SerialPortEvent.RI:
			System.out.println("");
			break;
		}
	}

	String Inputstream2String(InputStream is) throws IOException {
		final int PKG_SIZE = 1024;
		byte[] data = new byte[PKG_SIZE];
		StringBuilder buffer = new StringBuilder(10 * PKG_SIZE);
		int size = is.read(data, 0, data.length);
		while (size > 0) {
			String str = new String(data, 0, size);
			buffer.append(str);
			size = is.available() > 0 ? is.read(data, 0, data.length) : 0;
		}

		return buffer.toString();
	}

	public void enviaComando(int comando) throws IOException {
		try {
			if (ouput != null) {
				ouput.write(comando);
			}
		} catch (Exception e) {
			LogUtils.error(e);
			ouput.close();
			System.out.println("Comando não enviado !!!");
		}
	}

	public String getPeso() {
		try{
			Thread.sleep(500);
		}catch(Exception e){
			LogUtils.error(e);
		}

		peso=peso.replace("#2", "");
		peso=peso.replace("#3", "");
		peso=peso.trim();
		if (!("0".equals(peso))){
			if(peso.equals("NNNNN")){
				close();
				Mensagem.mensagemAlerta("Não possui peso na balança.\nVerifique se o prato está sobre a balança.");
				return null;
			} else {
				try{
					Integer pes = Integer.parseInt(peso.replace(".", ""));
					System.out.println("pess "+pes);
					String output = "";

					if(pes<1000 && pes>= 100){
						output = "0."+pes;
					} else if(pes<100 && pes>= 10){
						output = "0.0"+pes;
					} else if(pes <= 10){
						output = "0.00"+pes;
					} else {
						output = pes.toString().substring(0, pes.toString().length() - 3)+"."+pes.toString().substring(pes.toString().length() - 3);
					}

					close();
					UltimosPesos = new ArrayList<>();
					return output.toString();
				} catch (java.lang.NullPointerException e) {
					close();
					String peso = Mensagem.mensagemInformacaoNumberDecimal("Balança mal configurada!").toString();
					System.out.println("DA MAL CONFIGURADA "+peso);
					peso = peso.replaceAll(",", ".");
					return peso;
				} catch (NumberFormatException ee) {
					Mensagem.mensagemAlerta("Aguarde a balança estabilizar o peso e tente recapturar!");
					ee.printStackTrace();
					close();
					return null;
				}
			}
		} else {	
			close();
			peso = peso.replaceAll(",", ".");
			return peso;
		}
	}

	public String getPeso(Produto p,String tipo) {
		try{
			Thread.sleep(TIME_OUT);
		}catch(Exception e){
			LogUtils.error(e);
		}
		while(peso.contains("IIIII")){
			System.out.println("Estabilizando o peso!!!!");
			try {
				enviaComando(SerialComm.ENQ);
				Thread.sleep(500);
			} catch (Exception e) {
				LogUtils.error(e);
			}

		}
		peso=peso.replace("#2", "");
		peso=peso.replace("#3", "");
		peso=peso.trim();
		if (!("0".equals(peso))){
			if((peso.equals("NNNNN")) || (peso.equals("IIIII"))){
				close();

				MetreMessage.dialogAlert("O peso da balança está negativo.\nVerifique a tara da balança!",null, null);
				return null;
			} else {
				try{
					Integer pes = Integer.parseInt(peso.replace(".", ""));
					String output = "";

					if(pes<1000 && pes>100){
						output = "0."+pes;
					} else if(pes<100 && pes>=10){
						output = "0.0"+pes;
					} else if(pes<=10){
						output = "0.00"+pes;
					} else if(pes==100){
						output = "0."+pes;
					} else {
						output = pes.toString().substring(0, pes.toString().length() - 3)+"."+pes.toString().substring(pes.toString().length() - 3);
					}

					close();
					return output.toString();
				} catch (java.lang.NullPointerException e) {
					close();
					if(p.getModo_captura_balanca().equals("")){
						BigDecimal pes = OUtils.trataPesoGramatura(MetreMessage.dialogTextDecimal("Informe o peso em gramas!",region));
						String peso = pes.toString();
						peso = peso.replaceAll(",", ".");
						return peso;
					} else {
						BigDecimal preco = MetreMessage.dialogTextDecimal("Informe o Valor!", null);
						String peso = preco.divide(p.getPreco(),3,RoundingMode.UP).toString();
						peso = peso.replaceAll(",", ".");
						return peso;
					}
				} catch (NumberFormatException ee) {
					close();
					MetreMessage.dialogAlert("Aguarde a balança estabilizar o peso e tente recapturar!", region, null);
					return null;
				}
			}
		} else {	
			close();
			if(p.getModo_captura_balanca().equals("")){
				BigDecimal pes = OUtils.trataPesoGramatura(MetreMessage.dialogTextDecimal("Informe o peso em gramas!",region));
				String peso = pes.toString();
				peso = peso.replaceAll(",", ".");
				return peso;
			} else {
				BigDecimal preco = MetreMessage.dialogTextDecimal("Informe o valor", null);
				System.out.println("Peso é number");
				String peso = preco.divide(p.getPreco(),3,RoundingMode.UP).toString();
				System.out.println("PESOOO "+peso);
				peso = peso.replaceAll(",", ".");
				return peso;
			}
		}
	}

	public String getPesoBalcao(Produto p,String tipo,Region r) {
		try{
			close();
			execute();
			enviaComando(SerialComm.ENQ);
			Thread.sleep(TIME_OUT);
			System.out.println("PESO WHILE "+peso);
		}catch(Exception e){
			e.printStackTrace();
			LogUtils.error(e);
		}
		for(int tentativa = 0; (peso.contains("II") || peso.equals("0")) && tentativa < 5; tentativa++){ //peso estabilizando
			System.out.println("Estabilizando o peso!!!!");
			try {
				Thread.sleep(TIME_OUT);
			} catch (Exception e) {
				LogUtils.error(e);
			}

		}

		try {
			System.out.println("PESOOOOOOO : "+peso);

			if(inputStream != null && inputStream.available() > 0 ){
				if(peso.equals("0")){
					for(int tentativa = 0; peso.equals("0") && tentativa < 5; tentativa++){
						System.out.println("Estabilizando o Peso");
						Thread.sleep(TIME_OUT);
					}
					System.out.println("PEGOOU O PESO "+peso);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		peso=peso.replace("#2", "");
		peso=peso.replace("#3", "");
		peso=peso.trim();
		if (!("0".equals(peso)) && !("00.000".equals(peso))){
			if(peso.equals("IIIII")){
				close();
				MetreMessage.dialogAlert("Aguarde a balança estabilizar o peso e tente recapturar!",r, null);
				return null;
			}
			if((peso.equals("NNNNN")) || (peso.equals("IIIII"))){
				close();

				MetreMessage.dialogAlert("O peso da balança está negativo.\nVerifique a tara da balança!",r, null);
				return null;
			} else {
				try{
					Integer pes = Integer.parseInt(peso.replace(".", ""));
					String output = "";

					if(pes<1000 && pes>100){
						output = "0."+pes;
					} else if(pes<100 && pes>=10){
						output = "0.0"+pes;
					} else if(pes<=10){
						output = "0.00"+pes;
					} else if(pes==100){
						output = "0."+pes;
					} else {
						output = pes.toString().substring(0, pes.toString().length() - 3)+"."+pes.toString().substring(pes.toString().length() - 3);
					}

					close();
					return output.toString();
				} catch (java.lang.NullPointerException e) {
					close();
					if(p.getModo_captura_balanca().equals("")){
						BigDecimal pes = OUtils.trataPesoGramatura(MetreMessage.dialogTextDecimal("Informe o peso em gramas!",r));
						String peso = pes.toString();
						peso = peso.replaceAll(",", ".");
						return peso;
					} else {
						BigDecimal preco = MetreMessage.dialogTextDecimal("Informe o Valor!", r);
						String peso = preco.divide(p.getPreco(),3,RoundingMode.UP).toString();
						peso = peso.replaceAll(",", ".");
						return peso;
					}
				} catch (NumberFormatException ee) {
					close();
					MetreMessage.dialogAlert("Aguarde a balança estabilizar o peso e tente recapturar!", r, null);
					return null;
				}
			}
		} else {	
			close();

			if(p.getModo_captura_balanca().equals("")){
				BigDecimal pes = OUtils.trataPesoGramatura(MetreMessage.dialogTextDecimal("Informe o peso em gramas!",r));
				String peso = pes.toString();
				peso = peso.replaceAll(",", ".");
				return peso;
			} else {
				BigDecimal preco = MetreMessage.dialogTextDecimal("Informe o valor",r);
				System.out.println("Peso é number");
				String peso = preco.divide(p.getPreco(),3,RoundingMode.UP).toString();
				System.out.println("PESOOO "+peso);
				peso = peso.replaceAll(",", ".");
				return peso;
			}
		}
	}

	public boolean isBalancaDisponivel() {
		return balancaDisponivel;
	}

}
