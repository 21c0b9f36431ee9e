/*
 * Bundles the string values of an authentication request (app id, timestamp, nonce, business
 * extension, card reader info and signature) into one mutable holder. Each value lives in a public
 * field, and the getter and setter for it read and write that same field.
 */
package com.vallalor.idcertification.entity;

public class AuthInfo {
	/**
	 * The fields are public, so direct assignments and setters change the same state, and nothing
	 * validates or derives any value.
	 */
	public String AppId;
	public String Timestamp;
	public String Nonce;
	public String BusinessExt;
	public String CardReaderInfo;
	public String Signature;

	public String getAppId() {
		return AppId;
	}

	public String getBusinessExt() {
		return BusinessExt;
	}

	public String getCardReaderInfo() {
		return CardReaderInfo;
	}

	public String getNonce() {
		return Nonce;
	}

	public String getSignature() {
		return Signature;
	}

	public String getTimestamp() {
		return Timestamp;
	}

	public void setAppId(String appId) {
		AppId = appId;
	}

	public void setBusinessExt(String businessExt) {
		BusinessExt = businessExt;
	}

	public void setCardReaderInfo(String cardReaderInfo) {
		CardReaderInfo = cardReaderInfo;
	}

	public void setNonce(String nonce) {
		Nonce = nonce;
	}

	public void setSignature(String signature) {
		Signature = signature;
	}

	public void setTimestamp(String timestamp) {
		Timestamp = timestamp;
	}
}
