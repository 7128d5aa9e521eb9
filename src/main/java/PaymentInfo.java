// PaymentInfo：PayCodeBuilder 填写的短信计费信息。
public final class PaymentInfo {
	/**
	 * String fields stay null until something assigns them; nothing here sets defaults.
	 */
	public String destination;
	public String codeInfo;
	public String description;
	public String freeCode;
	public String freeInfo;
	/**
	 * Int fields default to zero when left unset.
	 */
	public int channel;
	public int quantity;
}
