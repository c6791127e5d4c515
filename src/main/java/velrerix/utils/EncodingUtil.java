package velrerix.utils;

import java.nio.charset.Charset;
import java.text.BreakIterator;
import java.text.Normalizer;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Class which provides utility methods for converting between
 * strings, bytes and character encodings.
 */
public final class EncodingUtil
{
    private EncodingUtil() { }
    
    /**
     * Returns an array of available encodings.
     * @return available encodings
     */
    public static String[] getAvailableEncodingList()
    {    
        // Built once from Charset.availableCharsets(), whose keys are sorted canonical names;
        // every later call returns this same array, so a caller that changes it changes it for
        // all.
        if (encodingList == null)
        {
            Object[] tempObjects = Charset.availableCharsets().keySet().toArray();
            encodingList = new String[tempObjects.length];
            for (int i=0; i < tempObjects.length; i++)
            {
                encodingList[i] = tempObjects[i].toString();
            }
        }        
        return encodingList;        
    }
    /**
     * Package-visible cache; null means not built yet.
     */
    static String[] encodingList;

    /**
     * Convenience method for converting a String to a byte array
     * using the default platform character-set encoding
     */
    public static final byte[] strictGetBytes(String st)
    {
        byte[] bytes;
        
        try
        {
            bytes = new String(st.getBytes(System.getProperty("file.encoding"))).getBytes();
        }
        catch(java.io.UnsupportedEncodingException ex)
        {
            // An unknown file.encoding gives an empty array instead of an exception.
            bytes = new byte[0]; 
        }
        
        return bytes;
    }

    /**
     * Convenience method for converting a byte array to a String
     * using the default platform character-set encoding
     */
    public static final String strictGetString(byte[] bytes)
    {   
        String val = "";
        try
        {
            val = new String(bytes, System.getProperty("file.encoding"));
        }
        catch(java.io.UnsupportedEncodingException ex) { }
        return val;
    }

    /**
     * Convenience method for converting a byte array to a String
     * using the default platform character-set encoding
     */
    public static final String strictGetString(byte[] bytes,
       int offset, int length)
    {
        String val = "";
        try
        {
            // A bad offset or length still throws IndexOutOfBoundsException; only the encoding
            // failure is swallowed.
            val = new String(bytes, offset, length, System.getProperty("file.encoding"));
        }
        catch(java.io.UnsupportedEncodingException ex) { }
        return val;
    }

// JAPANESE
    
    /**
     * Replaces Japanese characters followed by a combining voiced or
     * semi-voiced sound mark with the corresponding precomposed
     * character so that they display properly.
     * @param s String which possibly has dakuten combining 
     *            character(s)
     * @return Prepared string
     */
    public static String fixJapaneseDynamicPunctuationString(String s)
    {
        StringBuffer converted = new StringBuffer();
        // Character boundaries keep a base character together with its following combining marks,
        // so a base plus one mark arrives as a single two-char cluster.
        BreakIterator boundary = BreakIterator.getCharacterInstance(Locale.JAPANESE); 
        boundary.setText(s);
        int start = boundary.first();
        // An empty string has no boundaries after first(), so the result is "".
        for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) 
        {
            String c = s.substring(start,end);
            // Only two-char clusters are tried; a base with two marks passes through whole, and a
            // surrogate pair reaches the converter but matches neither mark.
            if (c.length() == 2) 
            {
                converted.append(convertDynamicPunctuationCharacter(c));
            }
            else
            {
                converted.append(c);
            }
        }
        return converted.toString();
    }
    
    /**
     * Combines a base character and a following combining sound mark
     * into the precomposed character; other pairs are returned unchanged.
     */
    static String convertDynamicPunctuationCharacter(String s)
    {
        switch (s.charAt(1))
        {
            case COMBINING_VOICED_SOUND_MARK:
            case COMBINING_SEMI_VOICED_SOUND_MARK:
                // Canonical composition, e.g. U+304B plus U+3099 gives U+304C and U+30A6 plus
                // U+3099 gives U+30F4; a base with no precomposed form stays a pair.
                String composed = Normalizer.normalize(s, Normalizer.Form.NFC);
                if (composed.length() == 1) s = composed;
                break;
        }
        return s;
    }
    
    /** Combining character (for Japanese support) */
    final static char COMBINING_SEMI_VOICED_SOUND_MARK = '\u309a';
    
    /** Combining character (for Japanese support) */
    final static char COMBINING_VOICED_SOUND_MARK = '\u3099';
    
    /**
     * Returns a string based non-unicode resource which has been 
     * converted to unicode, using the bundle's "_localeFileEncoding" entry.
     * @param resource resource bundle
     * @param parameter resource key
     * @return Converted resource
     * @see EncodingUtil#convert(String, String)
     */
    public static String convert(ResourceBundle resource, String parameter)
    {
        // Both keys must exist in the bundle, or getString throws MissingResourceException.
        return convert(resource.getString(parameter),resource.getString("_localeFileEncoding"));
    }
    
    /**
     * Given a string whose bytes were read as though they were
     * iso-8859-1, and the encoding that they are meant to be in, this
     * method decodes those bytes again with that encoding. If that fails
     * the original string is returned.
     * @param text String to convert
     * @param encoding Encoding String
     * @return encoded String
     */
    public static String convert(String text, String encoding)
    {
        String convertedString = null;
        try
        {
            // iso-8859-1 turns each char up to U+00FF back into its one raw byte, which are then
            // decoded with the real encoding; an unknown encoding is caught here.
            convertedString = new String(text.getBytes("iso-8859-1"), encoding);
        }        
        catch (Exception e)
        {
        }        
        // Reached with null after any exception, so the input comes back unchanged, and a null
        // input returns null.
        if (convertedString == null) convertedString = text;
        return convertedString;
    }        
}
