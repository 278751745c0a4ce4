package fr.tallanor.framework.net;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

/**
 * Un paramètre de formulaire (nom, valeur).
 */
public class NameValuePairParameter {

	String name;
	String value;

	public NameValuePairParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public BasicNameValuePair getBasicNameValuePair() {
		return new BasicNameValuePair(name, value);
	}
}
