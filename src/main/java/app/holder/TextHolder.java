package app.holder;

/**
 * 文本内容持有类。
 * 
 */
public class TextHolder {
	/**
	 * Stays null until setText is called, so getText returns null before that.
	 */
	private String text;

	/**
	 * 得到文本内容。
	 * 
	 * @return 文本内容
	 */
	public String getText() {
		return text;
	}

	/**
	 * 设置文本内容。
	 */
	public void setText(String text) {
		this.text = text;
	}
}
