/*
 * Orders property pages: the two pages whose ids match the decoded `pageIds` get categories 1 and
 * 2. Every other item falls back to the default `ContributionComparator` category. The ids are
 * built once at class initialization by a chunked decode loop using the local XOR helpers.
 */
package com.raltetor.svassist.application;

import org.eclipse.ui.internal.dialogs.PropertyPageNode;
import org.eclipse.ui.model.ContributionComparator;
import org.eclipse.ui.model.IComparableContribution;

public class PropertyComparator extends ContributionComparator
{
	private final static String[]  pageIds;
	
	static
	{
	    int index = 0;
	    
	    pageIds = new String[2];
	    
	    String data = "";
	    
	    int datalen     = data.length();
	    // The first chunk is '>' = 62 chars long; each following length is the char right after a
	    // chunk, and the loop stops when that position reaches the data length.
	    char rotator    = '>'; 
	    int i           = -1;
	    do 
	    {
	        i++;
	        String dataPortion = data.substring(i, i + rotator);
	        String stringPiece = decodeString(16, toCharArrayXor(dataPortion));
	        pageIds[index++]   = stringPiece;
	        if((i = i + rotator) < datalen)
	            rotator = data.charAt(i);
	        else
	            break;
	    } while(true);
	}

	@Override
	public int category(IComparableContribution item) 
	{
		// Only `PropertyPageNode` items are matched by id; anything else, or an unmatched id, goes
		// to `super.category`.
		if(item instanceof PropertyPageNode) 
		{
			PropertyPageNode node = (PropertyPageNode)item;
			if(node.getId().equals(pageIds[0]))
				return 1;
			else if(node.getId().equals(pageIds[1]))
				return 2;
		}
		
		return super.category(item);
	}

	private static char[] toCharArrayXor(String s) {
		char chars[] = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 40;
		}
		return chars;
	}
	
	/**
	 * Same seven-position XOR scheme as the other decoders; with key 16, index 0 uses 16^53 = 37.
	 */
	private static String decodeString(int key, char[] chars) {
		char[] c = chars;
		for (int i = 0, il = c.length; i < il; i++) {
			switch (i % 7) {
				case 0: 
					c[i] ^= key ^ 53;
					break;
				
				case 1: 
					c[i] ^= key ^ 119;
					break;
					
				case 2: 
					c[i] ^= key ^ 91;
					break;
					
				case 3: 
					c[i] ^= key ^ 81;
					break;
					
				case 4: 
					c[i] ^= key ^ 121;
					break;
					
				case 5: 
					c[i] ^= key ^ 116;
					break;
					
				default: 
					c[i] ^= key ^ 40;
					break;
			}
		}
		return new java.lang.String(c).intern();
	}
}
