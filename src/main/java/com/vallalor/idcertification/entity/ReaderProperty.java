/*
 * Describes a card reader through plain string properties, each held in a public field with its
 * own getter and setter. Nothing is parsed or checked, and every property stays null until
 * assigned.
 */
package com.vallalor.idcertification.entity;

public class ReaderProperty {
	public String SerialNumber;
	public String NetWork;
	public String Name;
	public String Model;
	public String Version;
	/**
	 * The date is kept as text, so no format is enforced or parsed here.
	 */
	public String Date;
	public String readerType;//读卡器型号

	public String getDate() {
		return Date;
	}

	public String getModel() {
		return Model;
	}

	public String getName() {
		return Name;
	}

	public String getNetWork() {
		return NetWork;
	}
	/**
	 * This reads the lowercase readerType field, which is stored apart from Model, so setting one
	 * never changes the other.
	 */
	public String getReaderType(){ return readerType;}

	public String getSerialNumber() {
		return SerialNumber;
	}

	public String getVersion() {
		return Version;
	}


	public void setDate(String date) {
		Date = date;
	}

	public void setModel(String model) {
		Model = model;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setNetWork(String netWork) {
		NetWork = netWork;
	}
	/**
	 * The this qualifier is needed here because the parameter has the same name as the field.
	 */
	public void setReaderType(String readerType){ this.readerType = readerType;}

	public void setSerialNumber(String serialNumber) {
		SerialNumber = serialNumber;
	}

	public void setVersion(String version) {
		Version = version;
	}

}
