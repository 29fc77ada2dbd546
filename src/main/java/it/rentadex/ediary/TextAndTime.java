package it.rentadex.ediary;

/**
 * An entry of TaskAdd's date spinner: the text shown and the time (epoch milliseconds) it stands for.
 */
public class TextAndTime {
	private long time;
	private String text;

	public TextAndTime(long time, String text) {
		this.time = time;
		this.text = text;
	}

	public long getTime() {
		return time;
	}

	public String getText() {
		return text;
	}
}
