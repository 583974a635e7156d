/*
 * Stands in for the HSM's Java Cryptoki binding (jprov.cryptoki), which comes with the device and
 * can't be had here.
 */
package jprov.cryptoki;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A key object as seen through a session. Token objects share the attribute map the slot keeps;
 * session objects hold their own and go with the garbage collector.
 */
public class CryptokiObject
{
	private final Session session;
	private final Map<Integer, Object> attributes;

	CryptokiObject(Session session, Map<Integer, Object> attributes)
	{
		this.session = session;
		this.attributes = attributes;
		attributes.putIfAbsent(Attribute.CKA_TOKEN, Boolean.FALSE);
	}

	/**
	 * A new session object: the attribute pairs (type, value, ...) first, then the template, which
	 * wins where both give a type.
	 */
	static CryptokiObject create(Session session, Attribute[] template, Object... pairs)
	{
		Map<Integer, Object> attributes = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
		{
			attributes.put((Integer) pairs[i], pairs[i + 1]);
		}
		if (template != null)
		{
			for (Attribute a : template)
			{
				attributes.put(a.getType(), a.getValue());
			}
		}
		return new CryptokiObject(session, attributes);
	}

	public Session getSession()
	{
		return session;
	}

	public Attribute getAttributeValue(int type)
	{
		if (!attributes.containsKey(type))
		{
			throw new CryptokiException(CryptokiException.CKR_ATTRIBUTE_TYPE_INVALID);
		}
		return new Attribute(type, attributes.get(type));
	}

	boolean has(int type)
	{
		return attributes.containsKey(type);
	}

	void set(int type, Object value)
	{
		attributes.put(type, value);
	}

	byte[] bytes(int type)
	{
		return (byte[]) getAttributeValue(type).getValue();
	}

	BigInteger big(int type)
	{
		return (BigInteger) getAttributeValue(type).getValue();
	}

	int intValue(int type)
	{
		return getAttributeValue(type).getValueAsInt();
	}

	boolean matches(Attribute[] template)
	{
		for (Attribute a : template)
		{
			if (!Objects.deepEquals(attributes.get(a.getType()), a.getValue()))
			{
				return false;
			}
		}
		return true;
	}
}
