/*
 * Loads PayCodeBuilder through a MIDletClassLoader over target/classes and calls its static
 * createPaymentCode through a MethodHandle. The fields of the result are read by reflection. The
 * builder finds dcn.bin through MIDletResourceLoader.classLoader, a static that load sets once and
 * the last test swaps for a temporary folder before restoring it. The tests cover the three codes
 * the shipped config yields, the messages for badly formed ids and costs, and a long config.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

// PayCodeBuilder loaded as MicroEmulator loads a MIDlet's classes, so that its resource call finds /dcn.bin.
public class PayCodeBuilderTest {
	/**
	 * This handle is set once in load and shared by every test.
	 */
	private static MethodHandle create;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void load() throws Exception {
		MIDletClassLoader loader = new MIDletClassLoader(PayCodeBuilderTest.class.getClassLoader());
		loader.disableClassPreporcessing(Injected.class);
		loader.addURL(new File("target/classes").toURI().toURL());
		MIDletResourceLoader.classLoader = loader;
		create = MethodHandles.publicLookup().unreflect(loader.loadClass("PayCodeBuilder").getMethod("createPaymentCode", new Class[] { String.class, String.class, String.class,
				String.class, String.class }));
	}

	// a MethodHandle, not Method.invoke: the accessor class that reflection makes after a few calls can't be
	// resolved through MicroEmulator's class loader
	private static Object pay(String cpId, String gameId, String channelId, String animalId, String cost) throws Throwable {
		// invokeWithArguments spreads the array over the five parameters. An exception thrown
		// inside comes out as itself, so callers can catch IllegalArgumentException directly.
		return create.invokeWithArguments(new Object[] { cpId, gameId, channelId, animalId, cost });
	}

	private static Object field(Object payment, String name) throws Exception {
		return payment.getClass().getField(name).get(payment);
	}

	@Test
	public void eachCodeOfTheConfigIsDecodedWithTheIdsInPlace() throws Throwable {
		Hashtable seen = new Hashtable();
		// Keeps calling until all three codes have turned up or 5000 tries pass, and a later code
		// of the same kind replaces an earlier one. A code that never appears leaves seen.get null
		// below, and field() then fails on it.
		for (int i = 0; i < 5000 && seen.size() < 3; i++) {
			Object payment = pay("001", "002", "03", "004", "10");
			seen.put(field(payment, "codeInfo"), payment);
			Thread.sleep(1);
		}
		Object mo = seen.get("MO");
		assertEquals("0000100", field(mo, "destination"));
		assertEquals(new Integer(1), field(mo, "channel"));
		assertEquals(new Integer(10), field(mo, "quantity"));
		assertEquals("测试点播（假）", field(mo, "description"));
		assertEquals("0000900", field(mo, "freeCode"));
		// The ids are joined in argument order after FREE (001, 002, 03, 004), followed by a dash
		// and the cost of 10.
		assertEquals("FREE00100203004-10", field(mo, "freeInfo"));
		Object plain = seen.get("PAY0010020300400");
		assertEquals("0000200", field(plain, "destination"));
		assertEquals(new Integer(2), field(plain, "channel"));
		assertEquals(new Integer(5), field(plain, "quantity"));
		assertEquals("测试计费（假）", field(plain, "description"));
		assertNull(field(plain, "freeCode"));
		Object shortCode = seen.get("SC00Q49");
		assertEquals("0000300", field(shortCode, "destination"));
		assertEquals("测试短码（假）", field(shortCode, "description"));
	}

	@Test
	public void invalidIdsAndCostsAreRefused() throws Throwable {
		// Each row holds cpId, gameId, channelId, animalId, cost and the expected message. Each
		// row breaks one rule, such as a two-digit cpId, a non-digit in gameId, or a cost of 9,
		// 100 or null.
		String[][] requests = { { "01", "002", "03", "004", "10", "无效厂商、游戏ID！" }, { "001", "0x2", "03", "004", "10", "无效厂商、游戏ID！" },
				{ "001", "002", "3", "004", "10", "无效动作ID！" }, { "001", "002", "03", "04", "10", "无效机型ID！" },
				{ "001", "002", "03", "004", "100", "无效计费金额！" }, { "001", "002", "03", "004", "9", "无效计费金额！" },
				{ "001", "002", "03", "004", null, "无效计费金额！" } };
		for (int i = 0; i < requests.length; i++) {
			String[] request = requests[i];
			try {
				pay(request[0], request[1], request[2], request[3], request[4]);
				fail("accepted request " + i);
			} catch (IllegalArgumentException e) {
				assertEquals(request[5], e.getMessage());
			}
		}
		// Null channel and animal ids are accepted, and the cost of 4 comes back as channel times
		// quantity.
		Object payment = pay("001", "002", null, null, "4");
		assertEquals(4, ((Integer) field(payment, "channel")).intValue() * ((Integer) field(payment, "quantity")).intValue());
	}

	@Test
	public void aConfigIsReadWholePastItsFirstBlockAndWithoutAFinalNewline() throws Throwable {
		// Each '测' is three bytes in UTF-8, so the description line runs past 600 bytes. The
		// config also ends with no newline after its last value.
		StringBuffer description = new StringBuffer("x");
		for (int i = 0; i < 200; i++) {
			description.append('测');
		}
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "dcn.bin"));
		out.write(("DJSMSDesc1:" + description + "\nDJSMSCode1:PR|#\nDJSMSDest1:A3333433#\nDJFreeCode:IUHH|#\nDJFreeDest:3333233#").getBytes("UTF-8"));
		out.close();
		MIDletClassLoader loader = new MIDletClassLoader(PayCodeBuilderTest.class.getClassLoader());
		loader.addURL(folder.getRoot().toURI().toURL());
		ClassLoader shipped = MIDletResourceLoader.classLoader;
		MIDletResourceLoader.classLoader = loader;
		try {
			Object payment = pay("001", "002", "03", "004", "10");
			assertEquals(description.toString(), field(payment, "description"));
			assertEquals("0000900", field(payment, "freeCode"));
		} finally {
			// The static is restored in finally so that later tests read the shipped dcn.bin
			// again.
			MIDletResourceLoader.classLoader = shipped;
		}
	}
}
