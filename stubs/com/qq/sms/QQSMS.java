// Stand-in for the QQ channel and billing SDK, which cannot be had. It has no server, so it
// configures nothing: every answer is null and GameScreen keeps its built-in ports and texts.
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public class QQSMS {

	public QQSMS(MIDlet midlet) {
	}

	public String getChannelFirst() {
		return null;
	}

	public String getChannelSecond() {
		return null;
	}

	public String getInterChannel() {
		return null;
	}

	public String getTerm() {
		return null;
	}

	public String getQQ() {
		return null;
	}

	// {text, port} of purchase message index, or null when there is no configuration.
	public String[] requestSMS(int index) {
		return null;
	}
}
