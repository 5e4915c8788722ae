/*
 * An Event carrying one string, set once through create and read with getText.
 */
package app.http;

import app.event.Event;

public final class TextMessage extends Event {
	private String text = "";
	public final String getText(){return this.text;}
	private TextMessage(String t){text=t;}
	
	public static TextMessage create(String t){
		return new TextMessage(t);
	}
}
