package velrerix.utils;

import java.util.Random;

/** 
 * TextUtils is a class for providing various methods to manipulate Strings.
 * 
 */
public class TextUtils
{
	/**
	 * Enables quoting of a string. This is used for the getQuotedString
	 * method. 
	 */
	public static String quoteString = "> ";
    
	/**
	 * prepadCharacter prepends character c to str
	 * (length - str.length() + 1) times; longer strings are unchanged.
	 * @param str
	 * @param length
     * @param c character to pad
	 * @return padded str
	 */
	public static String prepadCharacter(String str, int length, char c)
	{
		String returnString = str;
		if (str.length() > length)
			return returnString;

        int removeLength = length - str.length();
		// Runs removeLength + 1 times, so the result is one longer than length: prepad("7", 3)
		// gives "   7", four characters.
		for (int i=removeLength; i >= 0; i--)
		{
			returnString = "" + c + returnString;
		}
		return returnString;
	} 	


	/**
	 * prepad pads a string with spaces, like prepadCharacter.
	 * @param str
	 * @param length
	 * @return padded str
	 */
	public static String prepad(String str, int length)
	{		
		return prepadCharacter(str, length, ' ');
	} 
	
	/** 
	 * Pad is like prepad, except the blanks are appended 
	 * instead of prepended.
	 * @param s String
	 * @param totalLength Pads "s" with space until "s" is longer than this.
	 * @return Padded "s"
	 */
	public static String pad(String s, int totalLength)
	{
		// Like prepadCharacter, ends one past totalLength: pad("ab", 4) adds three spaces for five
		// characters.
		if (s.length() <= totalLength)
			for (int a=totalLength-s.length(); a >= 0; a--)
				s = s + " ";	

		return s;			
	} 	
	
	/** 
	 * Checks for find in text and replaces it with replace.
	 * @param text String which may hold find and is to be replaced
	 * @param find String find in text
	 * @param replace String to replace find with
	 * @return modified text
	 */
	public static String findAndReplace(String text, String find, String replace)
	{
		int index = text.indexOf(find,0);
		int newfirst = 0;
		String newText = "";
		String segment;
		
		while (index != -1)
		{
			if (newfirst == index)
			{
				newText += replace;
			}
			else
			{
				segment = text.substring(newfirst, index);
				newText += (segment + replace);
			}
			// Search resumes after the replaced text, so matches never overlap: replacing "aa" in
			// "aaa" gives one replacement and keeps the last "a".
			newfirst = index + find.length();	
			index = text.indexOf(find,newfirst);
		}
		// Appends the text after the last match, or the whole text when nothing matched.
		newText += text.substring(newfirst);
		
		return newText;			
	}
	
	/**
	 * Makes a simple word wrap on the given text, breaking at spaces,
	 * tabs and dashes. It introduces linefeeds in appropriate places when
	 * it spots text that is going over columnsPerLine.
	 * @param text Text to wrap
	 * @param columnsPerLine wrap length
	 * @return text modified to wrap at columnsPerLine
	 */
	public static String wordWrap(String text, int columnsPerLine)
	{
		char[] delims = {' ', '\t', '-'};	      
		return textWrap(text, columnsPerLine, delims, '\n');
	}
	
	/**
	 * Takes the string text and returns the same text split out into lines 
	 * of the specified width, delimited by the specified delimiters.
	 *
	 * @param  text String to format.
	 * @param  columnsPerLine the index within text to start search for break points.
	 * @param  delims An array of single character delimiters.
	 * @param  wrapChar character that replaces the chosen break point.
	 * @return text with delimiters replaced by wrapChar where appropriate and columnsPerLine steps
	 */
	public static String textWrap(String text, int columnsPerLine, char[] delims, char wrapChar)							
	{		
		StringBuffer stringBytes = new StringBuffer(text);
		int searchPos, lastSplitPos;
		boolean matchedDelim = false;
		lastSplitPos = searchPos = 0;
				
		// columnsPerLine must be positive for searchPos to advance.
		while (stringBytes.length()-searchPos > columnsPerLine)
		{
			matchedDelim = false;						
			
			searchPos += columnsPerLine;	// start checking columnsPerLine past the start of the line	
										
			// we'll walk backwards to see if we can find a suitable delimiter
			while (searchPos > lastSplitPos)
			{
				// check all the delimiters on current byte
				for (int x=0; x < delims.length; x++)
				{
					// The walk stops above lastSplitPos, so the previous split is never chosen
					// again.
					if (stringBytes.charAt(searchPos) == delims[x])
					{
						matchedDelim = true;
						break;
					}
				}
				
				if (!matchedDelim)
				{
					searchPos--;
				}
				else break;
			}
			
			// no delimiter found: break hard after columnsPerLine characters, inserting the wrap
			// character; a delimiter found is replaced by it
			if (!matchedDelim)
			{
				searchPos += columnsPerLine;
				stringBytes.insert(searchPos, wrapChar);
			}
			else
				stringBytes.setCharAt(searchPos, wrapChar);
			// the next line starts after the break
			lastSplitPos = ++searchPos;
		}

		return stringBytes.toString();							
	}
	
	/**
	 * Prefixes every line of source with quoteString.
	 */
	public static String getQuotedString(String source)
	{
		StringBuffer rSB = new StringBuffer(source.length());
		int si, ei;			
		si = 0;
		
		while (true)
		{
			ei = source.indexOf('\n', si);
				
			// Every line keeps its '\n'; a trailing newline adds no empty quoted line, and an
			// empty source gives "".
			if (ei == -1)
			{
					if (si < source.length()) 
							rSB.append(quoteString + source.substring(si, source.length()));
					
					break;
			}
			else
			{
					rSB.append(quoteString + source.substring(si, ei+1));
			}

			si = ei + 1;
		}				
			
		return rSB.toString();
	}
	
	/**
	 * Returns a mixed-case alphanumeric string of the given length,
	 * or null if length is not positive.
	 */
	public static String getRandomString(int length)
	{
		if (length <= 0) return null;
		Random random = new Random();

		StringBuffer sb = new StringBuffer(length);
		int select;
		
		for (int e=0; e < length; e++)
		{
			// Each position picks digit, lowercase or uppercase with equal odds, so about a third
			// of the characters are digits.
			select = random.nextInt(3);                       
			
			switch (select)
			{
				case 0:
					// nextInt(10) is 0..9, so this appends exactly one character.
					sb.append(random.nextInt(10));
					break;
				case 1:                    
					sb.append((char)(random.nextInt(26)+'a'));
					break;
				case 2:                    
					sb.append((char)(random.nextInt(26)+'A'));
					break;
			}
		}
		return sb.toString();
	}    	
	
	
}
