/*
 * Holds key values as hexadecimal numbers joined by dots and turns them back into BigInteger
 * arrays. Each parse method splits the text through parseEncoded, then accepts or rejects the
 * result by how many numbers it found. The RSA variant also widens five values to eight by
 * computing three more from them.
 */
package au.com.syvatix.crypto.spec;

import java.math.BigInteger;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.StringTokenizer;

public class AsciiEncodedKeySpec extends EncodedKeySpec
{
    static final String fileVersion =
    "FileVersion: $Id: prod/jprov/src/au.com.syvatix/crypto/spec/AsciiEncodedKeySpec.java 1.1 2009/01/27 14:05:24EST Doe, Alex (adoe) Exp  $ $Revision: 1.1 $";
    
        public AsciiEncodedKeySpec(
            String encodedKey)
        {
            // The string becomes bytes in the platform default charset, and parseEncoded decodes
            // them the same way, so both steps must run under the same charset.
            super(encodedKey.getBytes());
        }

        /**
         * Returns the name of the encoding format of this key spec.
         *
         * @return "ASCII".
         */
        public String getFormat()
        {
            return "ASCII";
        }

        public BigInteger[] parseDSAEncoded()
            throws InvalidKeySpecException
        {
            BigInteger[] r = parseEncoded();
            if (r.length != 4)
            {
                throw new InvalidKeySpecException("Cannot parse encoded key.");
            }
            
            return r;
        }

        public BigInteger[] parseDHEncoded()
            throws InvalidKeySpecException
        {
            BigInteger[] r = parseEncoded();
            if (r.length != 3)
            {
                throw new InvalidKeySpecException("Cannot parse encoded key.");
            }
            
            return r;
        }

        public BigInteger[] parseRSAEncoded()
            throws InvalidKeySpecException
        {
            BigInteger[] r = parseEncoded();
            // Only 2, 3, 5 or 8 values pass; an empty string gives zero tokens and is rejected
            // here.
            if (r.length != 2 && r.length != 3 && r.length != 5 && r.length != 8)
            {
                throw new InvalidKeySpecException("Cannot parse encoded key.");
            }
            
            // Five values grow to eight by appending exp mod (p-1), exp mod (q-1) and q inverse
            // mod p. Example: exp=7, p=11, q=5 gives 7, 3 and 9, since 5*9 = 45 = 4*11 + 1.
            if (r.length == 5)
            {
                BigInteger[] expanded  = new BigInteger[8];
                
                for (int i = 0; i < r.length; i++)
                {
                    expanded[i] = r[i];
                }
                
                r = expanded;

                BigInteger exp = r[2];
                BigInteger p = r[3];
                BigInteger q = r[4];

                //
                // swap the primes around if they have it the wrong way
                // around!
                //
                if (p.compareTo(q) < 0)
                {
                    BigInteger t = p;
                    
                    p = q;
                    r[3] = q;
                    q = t;
                    r[4] = t;
                }

                BigInteger pSub1 = p.subtract(BigInteger.valueOf(1));
                BigInteger qSub1 = q.subtract(BigInteger.valueOf(1));

                r[5] = exp.remainder(pSub1);
                r[6] = exp.remainder(qSub1);
                // modInverse throws ArithmeticException when q has no inverse mod p, for example
                // when p equals q.
                r[7] = q.modInverse(p);
            }
            
            return r;
        }

        private BigInteger[] parseEncoded()
        {
            String encoded = new String(getEncoded());
            // StringTokenizer skips empty tokens, so "1..2" yields two values, not three.
            StringTokenizer tokenizer = new StringTokenizer(encoded, ".");
            
            BigInteger[] r = new BigInteger[tokenizer.countTokens()];
            
            for (int i = 0; i != r.length; i++)
            {
                // A token that is not valid hexadecimal throws an unchecked NumberFormatException
                // instead of InvalidKeySpecException.
                r[i] = new BigInteger(tokenizer.nextToken(), 16); 
            }
            
            return r;
        }
    }
