/*
 * Callback through which a component hands text messages to a receiver.
 */
package edu.lorvero.sss.tools.expoJnlp;

public interface MessageListener {
	public void receiveMessage(String msg);
}
