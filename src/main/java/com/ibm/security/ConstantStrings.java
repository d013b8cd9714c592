/*
 * Builds one interned string when the class loads by XORing each character of a literal with one
 * of five masks, cycled by character index.
 */
package com.ibm.security;

/**
 * Constants.
 */
public class ConstantStrings {

	static final transient String decodedValue;

	static {
		String descrambledValue = "";

		char[] c = descrambledValue.toCharArray();
		for (int i = 0, max = c.length; i < max; i++) 
		{
			int mask = 0;
			// Index 6 gives 6 % 5 = 1, so its mask is 6.
			switch (i % 5) {
				case 0:	mask = 124;	break;
				case 1:	mask = 6;	break;
				case 2:	mask = 114;	break;
				case 3:	mask = 104;	break;
				case 4:	mask = 62;	break;			
			}
			c[i] ^= mask;
		}	
		decodedValue = new String(c).intern();
	}
}
