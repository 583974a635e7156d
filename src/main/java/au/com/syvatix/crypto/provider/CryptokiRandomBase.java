/*
 * Serves SecureRandom from the token's generator through one session opened at construction;
 * seeding, next bytes and seed generation all go through it.
 */
package au.com.syvatix.crypto.provider;

import java.security.SecureRandomSpi;

import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.Session;

/**
 * Random numbers from the token's generator.
 */
public class CryptokiRandomBase extends SecureRandomSpi
{
	/**
	 * session the random bytes are drawn in
	 */
	private Session session;

	protected CryptokiRandomBase(int slotId)
	{
		session = Cryptoki.getSlot(slotId).openSession();
	}

	@Override
	protected void engineSetSeed(byte[] seed)
	{
		session.seedRandom(seed);
	}

	@Override
	protected void engineNextBytes(byte[] bytes)
	{
		session.generateRandom(bytes);
	}

	@Override
	protected byte[] engineGenerateSeed(int numBytes)
	{
		// A seed is drawn from the same token generator as ordinary random bytes, numBytes long.
		byte[] seed = new byte[numBytes];
		session.generateRandom(seed);
		return seed;
	}
}
