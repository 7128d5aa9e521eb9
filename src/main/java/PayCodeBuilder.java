/*
 * Turns a payment request into an SMS destination and message body. The inputs are three- and
 * two-digit IDs and an even cost of at most two digits. The text resource /dcn.bin holds key:value
 * lines. One of two billing codes is picked at random by clock time, decoded with a character
 * shift, and, when it holds several ';'-separated entries, narrowed to one by time. The IDs are
 * then inserted at the '|' in the code. A destination starting with X also pulls in a second,
 * "free" code.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// PayCodeBuilder：负责把支付请求转为短信计费代码。
public final class PayCodeBuilder {

	/**
	 * Reads DJFreeCode and DJFreeDest and builds the body as the part before '|', then the four
	 * IDs, then the part after '|', then "-" and the cost; after decoding, "AB|CD" with IDs 001,
	 * 002, 00, 000 and cost 10 gives "AB00100200000CD-10". Any exception, such as a missing key or
	 * a code with no '|', becomes the IllegalArgumentException below.
	 */
	private static String[] findPayCode(String cpId, String gameId, String channelId, String animalId, String cost) {
		try {
			String resource = readConfigText();
			String payCode = decodeSmsCode(findConfigValue(resource, "DJFreeCode"));
			String payDest = decodeSmsCode(findConfigValue(resource, "DJFreeDest"));
			if (payCode.indexOf(';') > 0) {
				String[] codes = splitString(payCode, ";");
				String[] dests = splitString(payDest, ";");
				// The same time-based index is used for the codes and the destinations, so both
				// lists must have the same number of entries in the same order.
				int index = (int) (System.currentTimeMillis() % codes.length);
				payCode = codes[index];
				payDest = dests[index];
			}
			int dashIndex = payCode.indexOf('|');
			String cmd = payCode.substring(0, dashIndex) + cpId + gameId + channelId + animalId + payCode.substring(dashIndex + 1) + "-" + cost;
			String[] result = new String[]{payDest, cmd};
			return result;
		} catch (Exception e) {
		}
		throw new IllegalArgumentException("未找到免费代码！");
	}

	/**
	 * Returns five strings: the destination, the body, the type "1" or "2", the description, and
	 * "true" or "false" for an X destination. Only IOException is caught here, so other failures
	 * reach the caller unchanged.
	 */
	private static String[] findSMSCode(String cpId, String gameId, String channelId, String animalId) {
		try {
			String resource = readConfigText();
			int type;
			String payCode1 = findConfigValue(resource, "DJSMSCode1");
			String payCode2 = findConfigValue(resource, "DJSMSCode2");

			if (payCode1 == null || payCode1.length() == 0) {
				if (payCode2 == null || payCode2.length() == 0) {
					throw new IllegalArgumentException("必须提供至少一个收费代码！");
				}
			}

			String payCode;
			String payDest;
			String sms_desc;
			String sms_shortcode;
			boolean shortCode;
			// Code 2 is used when it exists and the clock's last decimal digit is below 7 (about
			// 70 percent of calls), or when code 1 is empty.
			if (payCode2 != null && payCode2.length() > 0 && System.currentTimeMillis() % 10 < 7 || payCode1 == null || payCode1.length() == 0) {	//随机选择指令
				payCode = decodeSmsCode(payCode2);
				payDest = decodeSmsCode(findConfigValue(resource, "DJSMSDest2"));
				sms_desc = findConfigValue(resource, "DJSMSDesc2");
				sms_shortcode = findConfigValue(resource, "DJSMSShortCode2");
				shortCode = "1".equals(sms_shortcode);
				type = 2;
			} else {
				payCode = decodeSmsCode(payCode1);
				payDest = decodeSmsCode(findConfigValue(resource, "DJSMSDest1"));
				sms_desc = findConfigValue(resource, "DJSMSDesc1");
				sms_shortcode = findConfigValue(resource, "DJSMSShortCode1");
				shortCode = "1".equals(sms_shortcode);
				type = 1;
			}
			
			if (payCode.indexOf(';') > 0) {	//指令分隔处理
				String[] codes = splitString(payCode, ";");
				String[] dests = splitString(payDest, ";");
				String[] descs = splitString(sms_desc, ";");
				int index = (int) (System.currentTimeMillis() % codes.length);
				// When a shortcode list exists, the flag is taken from the entry at the same index
				// as the chosen code.
				if (sms_shortcode!= null && sms_shortcode.length() > 0) {
					String[] shortCodes = splitString(sms_shortcode, ";");
					shortCode = "1".equals(shortCodes[index]);
				}
				payCode = codes[index];
				payDest = dests[index];
				sms_desc = descs[index];
			}
			
			// For an X destination, the body is only the part before '|', and result[0] drops the
			// leading X.
			boolean isMor = payDest.toUpperCase().startsWith("X");	//是否以X开关为发送号码
			int dashIndex = payCode.indexOf('|');
			String cmd;
			if (isMor) {
				cmd = payCode.substring(0, dashIndex);
			} else if (shortCode) {
				// The short form replaces the four IDs and the suffix with a five-character
				// base-62 token built from cpId, gameId and the text after '|'.
				String flag = encodeBase62(cpId, gameId, payCode.substring(dashIndex + 1));
				cmd = payCode.substring(0, dashIndex) + flag;
			} else {
				cmd = payCode.substring(0, dashIndex) + cpId + gameId + channelId + animalId + payCode.substring(dashIndex + 1);
			}
			String[] result = new String[5];

			result[0] = isMor ? payDest.substring(1) : payDest;
			result[1] = cmd;
			result[2] = String.valueOf(type);
			result[3] = sms_desc;
			result[4] = isMor ? "true" : "false";
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new IllegalArgumentException("未找到收费代码！");
	}

	public static PaymentInfo createPaymentCode(String cpId, String gameId, String channelId, String animalId, String cost) throws IllegalArgumentException {
		validateParams(cpId, gameId, channelId, animalId, cost);
		PaymentInfo payment = new PaymentInfo();
		// The defaults are applied after validation, so null channel and model IDs pass the checks
		// and become "00" and "000".
		animalId = animalId == null ? "000" : animalId;
		channelId = channelId == null ? "00" : channelId;
		int price = Integer.parseInt(cost);

		String[] smsCode = findSMSCode(cpId, gameId, channelId, animalId);
		int type = Integer.parseInt(smsCode[2]);
		payment.destination = smsCode[0];
		payment.codeInfo = smsCode[1];
		payment.channel = type;
		payment.description = smsCode[3];
		// quantity is the cost divided by the type: a cost of 10 gives 5 through code 2 and 10
		// through code 1.
		payment.quantity = price / type;

		// The free code is looked up only for X destinations, and an error there fails the whole
		// request.
		if (smsCode[4].equals("true")) {
			String[] freeCode = findPayCode(cpId, gameId, channelId, animalId, cost);
			payment.freeCode = freeCode[0];
			payment.freeInfo = freeCode[1];
		}

		return payment;
	}

	private static boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * cpId and gameId must be exactly three characters, and channel and model IDs two and three
	 * characters when given, all accepted by Integer.parseInt; the cost must be one or two such
	 * characters and even, so "10" passes while "7" and "100" fail.
	 */
	private static void validateParams(String cpId, String gameId, String channelId, String animalId, String cost) throws IllegalArgumentException {
		if (cpId == null || gameId == null || cpId.length() != 3 || gameId.length() != 3 || !isNumeric(cpId) || !isNumeric(gameId)) {
			throw new IllegalArgumentException("无效厂商、游戏ID！");
		}

		if (channelId != null) {
			if (channelId.length() != 2 || !isNumeric(channelId)) {
				throw new IllegalArgumentException("无效动作ID！");
			}
		}

		if (animalId != null) {
			if (animalId.length() != 3 || !isNumeric(animalId)) {
				throw new IllegalArgumentException("无效机型ID！");
			}
		}

		if (cost == null || cost.length() > 2 || !isNumeric(cost)) {
			throw new IllegalArgumentException("无效计费金额！");
		}
		if (Integer.parseInt(cost) % 2 != 0) {	//确保金额为2的倍数
			throw new IllegalArgumentException("无效计费金额！");
		}
	}


	/**
	 * Reads the whole resource in 512-byte chunks and decodes it as UTF-8; turning '\r' into a
	 * space lets trim strip CRLF line ends.
	 */
	private static String readConfigText() throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		InputStream in = null;
		try {
			in = new Object().getClass().getResourceAsStream("/dcn.bin");
			byte[] buffer = new byte[512];
			int read;
			while ((read = in.read(buffer)) > 0) {
				result.write(buffer, 0, read);
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return new String(result.toByteArray(), "UTF-8").replace('\r', ' ');
	}

	/**
	 * Trims each line and returns the text after its first ':' for the first line that starts with
	 * the key, or null. A line with no ':' is returned whole. Because this is a prefix match, a
	 * key such as "DJSMSCode1" would also match an earlier line starting "DJSMSCode10".
	 */
	private static String findConfigValue(String resource, String key) {
		int cursor = 0;
		int end = resource.indexOf("\n");
		while (cursor < resource.length()) {
			if (end < 0) {
				end = resource.length();
			}
			String line = resource.substring(cursor, end).trim();
			if (line.startsWith(key)) {
				return line.substring(line.indexOf(':') + 1);
			}
			cursor = end + 1;
			end = resource.indexOf("\n", cursor);
		}
		return null;
	}

	/**
	 * Keeps empty fields, trailing ones included: "a;;b;" with ";" gives "a", "", "b", "" because
	 * the last ';' leaves offset equal to the length.
	 */
	private static String[] splitString(String value, String sep) {
	    Vector nodes = new Vector();
	    int offset = 0;
	    int pos = 0;
	    int length = sep.length();
	    while (value.indexOf(sep, offset) >= offset) {
	    	pos = value.indexOf(sep, offset);
	        if (pos == offset) {
	            nodes.addElement("");
	        } else {
	            nodes.addElement(value.substring(offset, pos));
	        }
	        offset = pos + length;
	    }
	    if (offset < value.length()) {
	        nodes.addElement(value.substring(offset));
	    } else {
	        nodes.addElement("");
	    }
	    String[] array = new String[nodes.size()];
	    nodes.copyInto(array);
	    return array;
	}
	
	/**
	 * Drops the last character, then rotates digits forward by 7 within 0 to 9 ('3' becomes '0',
	 * '0' becomes '7') and uppercase letters back by 3 ('D' becomes 'A', 'A' becomes 'X'); other
	 * bytes pass through unchanged.
	 */
	private static String decodeSmsCode(String datas) {
		String result = datas.substring(0, datas.length() - 1);
		byte[] data = result.getBytes();
		byte[] decoded = new byte[data.length];

		for (int i = 0; i < data.length; i++) {
			byte value = data[i];
			if (value >= '0' && value <= '9') {
				value += value <= '2' ? 7 : -3;
			} else if (value >= 'A' && value <= 'Z') {
				value += value <= 'C' ? 23 : -3;
			}
			decoded[i] = value;
		}

		result = new String(decoded);
		return result;
	}
	
	
	private static String encodeBase62(String cpId, String gameId, String channelId) {
		// The three strings are joined and parsed as one decimal number, so "001", "002" and "3"
		// give 10023.
		int ppgc = Integer.parseInt(cpId + gameId + channelId);	//品牌+游戏+动作
		if (ppgc > 916132831) {	//62^5-1，即5位62进制数的最大值
			throw new IllegalArgumentException("cpId:" + cpId + "gameId:" + gameId + "channelId:" + channelId + ", too large! unsupports!@_@");
		}
		
		int modInt = 62;
		byte[] result = new byte[200];
		int  offset = 0;
		// Digits come out least significant first: 0 to 9 become '0'-'9', 10 to 35 'A'-'Z', and 36
		// to 61 'a'-'z'. For 10023, the remainders are 41 ('f') and then 37 ('b'), and the final
		// quotient 2 gives '2'.
		do{
			byte mod = (byte) (ppgc % modInt);
			if (mod >= 10 && mod < 36) {	//10-35为大写字母A-Z
				mod = (byte) (mod - 10 + 65);
			} else if (mod >= 36 && mod < 62) {
				mod = (byte) (mod - 36 + 97);
			} else {
				mod = (byte) (mod - 0 + 48);
			}
			result[offset++] = mod;
			if(ppgc < modInt){
				break;
			}
			// Subtracting the remainder first makes this the same as ppgc / 62 for these
			// non-negative values.
			ppgc = (ppgc - ppgc%modInt)/modInt;
		}while(true);
		
		// Reverses the written digits into most-significant-first order, so "fb2" becomes "2bf",
		// which the padding below turns into "002bf".
		byte[] result2 = trimPositiveBytes(result);
		String base62Str = new String(result2);

		int len = 5-base62Str.length();
		if (len == 0) {
			return base62Str;
		} else {
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<len; i++) {
				sb.append('0');
			}
			sb.append(base62Str);
			return sb.toString();
		}
	}
	
	/**
	 * Reverses the whole array and keeps its last posLen bytes. This returns the positive bytes in
	 * reverse order only when they form a prefix followed by zeros, as the digit buffer above
	 * does.
	 */
	private static byte[] trimPositiveBytes(byte[] data) {
		byte[] result;
		byte[] result2 = new byte[data.length];
		int posLen = 0;
		for (int i=0; i<data.length; i++) {
			byte b = data[i];
			if (b > 0) {
				posLen++;
			}
			result2[data.length - i - 1] = b;
		}
		result = new byte[posLen];
		for (int i=0; i<posLen; i++) {
			result[i] = result2[result2.length - posLen + i];
		}
		return result;
	}
}
