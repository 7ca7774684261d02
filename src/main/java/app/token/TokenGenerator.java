/*
 * Builds a random 32-character lowercase hex string once for each instance. The constructor fills
 * sixteen ints from SecureRandom and passes them to mixBlock. mixBlock scrambles a copy with
 * rotateLeft and adds the input back. toHex turns the result words into the stored string, which
 * getToken returns unchanged. Instances share no state.
 */
package app.token;

import java.security.SecureRandom;

//--------------------------------------------------------------------------------------------------
public class TokenGenerator
{
	/**
	 * Written once by the constructor and only read afterwards by getToken.
	 */
	private String token = null;
	
	//--------------------------------------------------------------------------------------------------
	public TokenGenerator()
	{
		// Sixteen 32-bit words, the exact block size that mixBlock indexes.
		int buffer[] = new int[16];
		SecureRandom random = new SecureRandom();
		for(int i=0; i<16; i++)
		{
			buffer[i] = random.nextInt();
		}
		int[] result = mixBlock(buffer);
		this.token = toHex(result);
	}

	//--------------------------------------------------------------------------------------------------
	private String toHex(int[] words) 
	{
		// Each word becomes eight hex digits, most significant nibble first. Shifting by 28, 24
		// and so on down to 0 bits and masking with 0xF picks one nibble, so 0x1A2B3C4D yields
		// "1a2b3c4d". Sign extension from >> on negative words does no harm, because the mask
		// drops the extended bits.
		StringBuilder sb = new StringBuilder();
		final String mapping = "0123456789abcdef";
		for(int i=0; i<words.length; i++)
		{
			sb.append(mapping.charAt( (words[i] >> (7 * 4)) & 0xF) );
			sb.append(mapping.charAt( (words[i] >> (6 * 4)) & 0xF) );
			sb.append(mapping.charAt( (words[i] >> (5 * 4)) & 0xF) );
			sb.append(mapping.charAt( (words[i] >> (4 * 4)) & 0xF) );
			sb.append(mapping.charAt( (words[i] >> (3 * 4)) & 0xF) );
			sb.append(mapping.charAt( (words[i] >> (2 * 4)) & 0xF) );
			sb.append(mapping.charAt( (words[i] >> (1 * 4)) & 0xF) );
			sb.append(mapping.charAt( (words[i] >> (0 * 4)) & 0xF) );
		}
		// Sixteen words give 128 digits, and only the first 32 are kept. These are the digits of
		// words 0 to 3, so the token is always 32 characters long.
		return sb.substring(0, 32);
	}
	
	//--------------------------------------------------------------------------------------------------
	// Salsa20 core: ten double rounds, then the input block is added to the result
	private int[] mixBlock(int block[]) 
	{
		// The mixing works on a copy, so the untouched input is still there for the final
		// addition.
		int dst[] = new int[16];
		int w[] = new int[16];
		for(int i=0; i<16; i++)
		{
			w[i] = block[i];
		}
        // Each pass does a column round and a row round and subtracts 2, so starting from 20 the
        // body runs ten times.
        int n = 20;
        do {
            // The sums wrap modulo 2^32 as Java int arithmetic does, so every input value is valid
            // and no overflow handling is needed.
            w[ 4] ^= rotateLeft(w[ 0] + w[12], 7);
            w[ 8] ^= rotateLeft(w[ 4] + w[ 0], 9);
            w[12] ^= rotateLeft(w[ 8] + w[ 4],13);
            w[ 0] ^= rotateLeft(w[12] + w[ 8],18);
            w[ 9] ^= rotateLeft(w[ 5] + w[ 1], 7);
            w[13] ^= rotateLeft(w[ 9] + w[ 5], 9);
            w[ 1] ^= rotateLeft(w[13] + w[ 9],13);
            w[ 5] ^= rotateLeft(w[ 1] + w[13],18);
            w[14] ^= rotateLeft(w[10] + w[ 6], 7);
            w[ 2] ^= rotateLeft(w[14] + w[10], 9);
            w[ 6] ^= rotateLeft(w[ 2] + w[14],13);
            w[10] ^= rotateLeft(w[ 6] + w[ 2],18);
            w[ 3] ^= rotateLeft(w[15] + w[11], 7);
            w[ 7] ^= rotateLeft(w[ 3] + w[15], 9);
            w[11] ^= rotateLeft(w[ 7] + w[ 3],13);
            w[15] ^= rotateLeft(w[11] + w[ 7],18);
            // The same four-step pattern now runs along the rows of the 4x4 word grid, where the
            // first half ran down its columns.
            w[ 1] ^= rotateLeft(w[ 0] + w[ 3], 7);
            w[ 2] ^= rotateLeft(w[ 1] + w[ 0], 9);
            w[ 3] ^= rotateLeft(w[ 2] + w[ 1],13);
            w[ 0] ^= rotateLeft(w[ 3] + w[ 2],18);
            w[ 6] ^= rotateLeft(w[ 5] + w[ 4], 7);
            w[ 7] ^= rotateLeft(w[ 6] + w[ 5], 9);
            w[ 4] ^= rotateLeft(w[ 7] + w[ 6],13);
            w[ 5] ^= rotateLeft(w[ 4] + w[ 7],18);
            w[11] ^= rotateLeft(w[10] + w[ 9], 7);
            w[ 8] ^= rotateLeft(w[11] + w[10], 9);
            w[ 9] ^= rotateLeft(w[ 8] + w[11],13);
            w[10] ^= rotateLeft(w[ 9] + w[ 8],18);
            w[12] ^= rotateLeft(w[15] + w[14], 7);
            w[13] ^= rotateLeft(w[12] + w[15], 9);
            w[14] ^= rotateLeft(w[13] + w[12],13);
            w[15] ^= rotateLeft(w[14] + w[13],18);
            n -= 2;
        } while (n > 0);
		
        for(int i=0; i<16; i++)
        {
        	// The original block is added word by word after mixing, and these sums also wrap.
        	dst[i] = w[i] + block[i];
        }
        return dst;
	}
	
	//--------------------------------------------------------------------------------------------------
	public String getToken()
	{
		// Every call returns the same string; a new token needs a new instance.
		return this.token;
	}
	
	//--------------------------------------------------------------------------------------------------
	private int rotateLeft(int v, int bits)
	{
		// For example, 0x80000001 rotated by 7 gives 0x000000C0. The unsigned >>> keeps copies of
		// the sign bit out of the low bits. This holds for any bits from 1 to 31, which covers the
		// 7, 9, 13 and 18 used here.
		return (v >>> (32 - bits)) | (v << bits);	// >>> = unsigned shift
	}
}
