/*
 * Stands in for the HSM's Java Cryptoki binding (jprov.cryptoki), which comes with the device and
 * can't be had here.
 */
package jprov.cryptoki;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A slot of the software token. Its user PIN and labelled keys come from the java.util.Properties
 * file named by the system property <code>cryptoki.token</code>:
 * <pre>
 * slot.&lt;n&gt;.pin=&lt;user PIN&gt;
 * slot.&lt;n&gt;.key.&lt;LABEL&gt;=&lt;DES|DES2|DES3|AES&gt;:&lt;hex value&gt;
 * </pre>
 * A slot the file does not name has no PIN and no keys. Only these token objects live in the slot.
 */
public class Slot
{
	private static final List<String> TYPE_NAMES = Arrays.asList("DES", "DES2", "DES3", "AES");
	private static final int[] TYPES = { Attribute.CKK_DES, Attribute.CKK_DES2, Attribute.CKK_DES3, Attribute.CKK_AES };
	private static final int[] MECHANISMS = { 0x0, 0x1, 0x3, 0x6, 0xA, 0x21, 0x40, 0x41, 0x42, 0x46,
		0x120, 0x121, 0x122, 0x123, 0x125, 0x130, 0x131, 0x132, 0x133, 0x134, 0x136, 0x220, 0x221, 0x250,
		0x251, 0x255, 0x256, 0x260, 0x261, 0x270, 0x271, 0x320, 0x321, 0x322, 0x323, 0x325, 0x364,
		0x1080, 0x1081, 0x1082, 0x1083, 0x1085, Mechanism.CKM_DES3_X919_MAC, Mechanism.CKM_ENCODE_X_509 };

	private final List<Map<Integer, Object>> tokenObjects = new ArrayList<>();
	private String pin;

	Slot(int slotId)
	{
		String file = System.getProperty("cryptoki.token");
		if (file == null)
		{
			return;
		}
		Properties token = new Properties();
		try (Reader in = new FileReader(file))
		{
			token.load(in);
		}
		catch (IOException ex)
		{
			throw new CryptokiException(CryptokiException.CKR_DEVICE_ERROR, ex);
		}
		pin = token.getProperty("slot." + slotId + ".pin");
		String prefix = "slot." + slotId + ".key.";
		for (String name : token.stringPropertyNames())
		{
			if (!name.startsWith(prefix))
			{
				continue;
			}
			String[] key = token.getProperty(name).trim().split(":", 2);
			int type = TYPE_NAMES.indexOf(key[0]);
			if (type < 0 || key.length < 2)
			{
				throw new IllegalArgumentException(name + ": expected DES, DES2, DES3 or AES, a colon and the hex value");
			}
			Map<Integer, Object> attributes = new HashMap<>();
			attributes.put(Attribute.CKA_CLASS, Attribute.CKO_SECRET_KEY);
			attributes.put(Attribute.CKA_KEY_TYPE, TYPES[type]);
			attributes.put(Attribute.CKA_VALUE, HexFormat.of().parseHex(key[1].trim()));
			attributes.put(Attribute.CKA_LABEL, name.substring(prefix.length()));
			attributes.put(Attribute.CKA_TOKEN, Boolean.TRUE);
			tokenObjects.add(attributes);
		}
	}

	public Session openSession()
	{
		return new Session(this);
	}

	public int[] getMechanismList()
	{
		return MECHANISMS.clone();
	}

	boolean checkPin(char[] given)
	{
		return pin != null && given != null && pin.equals(new String(given));
	}

	synchronized CryptokiObject[] findObjects(Session session, Attribute[] template)
	{
		List<CryptokiObject> found = new ArrayList<>();
		for (Map<Integer, Object> attributes : tokenObjects)
		{
			CryptokiObject object = new CryptokiObject(session, attributes);
			if (object.matches(template))
			{
				found.add(object);
			}
		}
		return found.toArray(new CryptokiObject[0]);
	}
}
