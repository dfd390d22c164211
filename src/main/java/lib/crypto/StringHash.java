/*
 * Folds a character sequence into a long by mixing each character with up to five neighbours on
 * either side, starting from a fixed seed. Each step multiplies, XORs, adds, masks and ORs the
 * running value with words packed from neighbouring characters through charOrDefault. An empty
 * sequence returns the seed unchanged.
 */
package lib.crypto;

public final class StringHash
{
    public static long hash(final CharSequence text)
    {
        long result = 4691L;
        for(int i = 0; i < text.length(); ++i)
		{
			/* Mixes each character with its neighbours; missing neighbours count as 0 (0xff in the mask) */
            result = ((((result * text.charAt(i)) ^ (charOrDefault(text, i - 1, 0) | (charOrDefault(text, i - 2, 0) << 8) | (charOrDefault(text, i + 1, 0) << 16) | (charOrDefault(text, i + 2, 0) << 24))) + (charOrDefault(text, i - 2, 0) | (charOrDefault(text, i - 3, 0) << 8) | (charOrDefault(text, i + 2, 0) << 16) | (charOrDefault(text, i + 3, 0) << 24))) & (charOrDefault(text, i - 3, 0xff) | (charOrDefault(text, i - 4, 0xff) << 8) | (charOrDefault(text, i + 3, 0xff) << 16) | (charOrDefault(text, i + 4, 0xff) << 24))) | (charOrDefault(text, i - 4, 0) | (charOrDefault(text, i - 5, 0) << 8) | (charOrDefault(text, i + 4, 0) << 16) | (charOrDefault(text, i + 5, 0) << 24));
        }
        return result;
    }
	
	/**
	 * Returns the char at index as an int, or defaultChar for any index outside 0..length-1.
	 */
	private static int charOrDefault(final CharSequence text, final int index, final int defaultChar)
	{
		return !(index < 0 || index > text.length() - 1) ? (int)text.charAt(index) : defaultChar;
	}
}
