package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * The debugging facility of the JGSS Framework.
 */
public class Debug 
{
	/** Constant for turning on all the options of Debug. */
	public static final int OPTS_ALL = 1;
	/** Constant for turning off all the options of Debug. */
	public static final int OPTS_OFF = 2;
	/** Constant for the application category. */
	public static final int OPTS_CAT_APPLICATION = 3;
	/** Constant for the context category. */
	public static final int OPTS_CAT_CONTEXT = 4;
	/** Constant for the credential category. */
	public static final int OPTS_CAT_CREDENTIAL = 5;
	/** Constant for the marshal category. */
	public static final int OPTS_CAT_MARSHAL = 6;
	/** Constant for the Message Integrity Code category. */
	public static final int OPTS_CAT_MIC = 7;
	/** Constant for the provider category. */
	public static final int OPTS_CAT_PROVIDER = 8;
	/** Constant for the wrap and unwrap category. */
	public static final int OPTS_CAT_WRAP = 9;
	/** Constant for the unmarshal category. */
	public static final int OPTS_CAT_UNMARSHAL = 10;
	/** Constant for the Quality of Protection category. */
	public static final int OPTS_CAT_QOP = 11;

	/**
	 * The size of the BitSet Vector.
	 */
	private final int bitSetSize = 12;

	/**
	 * The information on which Debug categories are visible
	 */
	private BitSet options = new BitSet(bitSetSize);

	/**
	 * Encodes byte arrays for printing.
	 */
	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	/**
	 * The debug property value read at class load.
	 */
	private static String debugProperty = null;

	/**
	 * Text printed before the process exits on one of the options.
	 */
	private static String lastOption = null;

	// The names for the Debug categories.
	private static final String[] categoryNames =
	{
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
		};

	private static final String[] strings =
	{
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
		};

	/** 
	 * Constructor that reads in Debug options from the debug property.
	 */
	public Debug()
	{
		try
		{
			applyOptions();
		}
		catch (Exception e)
		{
			System.out.println(strings[0] + e.toString());
			options = new BitSet(bitSetSize);
		}
	}

	/**
	 * Constructor for locking the Debug filter categories.
	 *
	 * @param newOptions The BitSet that specifies which categories
	 * of debugging can be seen.  If this is null, the debug property
	 * will be used to configure the categories.
	 *
	 */
	public Debug(BitSet newOptions)
	{
		try
		{
			if (newOptions != null)
				options = newOptions;
			else
				applyOptions();
		}
		catch (Exception e)
		{
			System.out.println(strings[37] + e.toString());
			new BitSet(bitSetSize);
		}
	}

	/** 
	 * Prints the provided <code>String</code> to System.out,
	 * if the category is valid.
	 *
	 *  @param category The int indicating the debug category and 
	 *                  used for filter.
	 *
	 *  @param toPrint A String containing information about 
	 *                 what/how to print.
	 */
	public void out(int category, String toPrint) 
	{
		String name = Thread.currentThread().getName();

		if (category == OPTS_ALL || category == OPTS_OFF)
			return;
		try
		{
			if (!on(category))
				return;

			System.out.println(categoryNames[category] + " " +
					   ((toPrint.indexOf(name)>=0) ? "" : name) +
					   " " + toPrint);
			System.out.flush();
		}
		catch (Exception e)
		{
			System.out.println(strings[24] + e.toString());
			options = new BitSet(bitSetSize);
		}
	}

	/**
	 * Prints the provided <code>byte[]</code> to System.out,
	 * if the category is valid.
	 *
	 *  @param category The int indicating the debug category and 
	 *                  used for filter.
	 *
	 *  @param toPrint A byte[] that is to be printed.
	 */
	public void out(int category, byte[] toPrint) 
	{
		String name = Thread.currentThread().getName();

		if (category == OPTS_ALL || category == OPTS_OFF)
			return;
		try
		{
			if (!on(category))
				return;

			if (toPrint == null)
			{
				System.out.println(categoryNames[category] + strings[38]);
				System.out.flush();
				return;
			}
			String printed = hexEncoder.encodeBuffer(toPrint);

			System.out.println(categoryNames[category] + " " + name + " " + printed);
			System.out.flush();
		}
		catch (Throwable e)
		{
			options = new BitSet(bitSetSize);
		}
	}

	void outBytesLabeled(int category, byte[] bytes, String desc)
	{
		out(category, bytes);
	}

	/**
	 *  Determines if any default Debug categories are on.
	 *
	 *  @return true If any default category is on.
	 */
	public boolean on()
	{
		return (options.get(OPTS_ALL) ||
			options.get(OPTS_CAT_APPLICATION) ||
			options.get(OPTS_CAT_CONTEXT) ||
			options.get(OPTS_CAT_CREDENTIAL) ||
			options.get(OPTS_CAT_MARSHAL) ||
			options.get(OPTS_CAT_MIC) || 
			options.get(OPTS_CAT_PROVIDER) || 
			options.get(OPTS_CAT_WRAP) || 
			options.get(OPTS_CAT_UNMARSHAL) || 
			options.get(OPTS_CAT_QOP));
	}

	/**
	 * Determines if the specified Debug category is on.
	 *
	 * @param category The category for which to test.
	 *
	 * @return true If the given category is on.
	 */
	public boolean on(int category)
	{
		return (options.get(category) || options.get(OPTS_ALL));
	}

	/**
	 * Turns on a specific Debug category.
	 *
	 * @param category Which Debug category to turn on.
	 *                 In the case of <code>OPTS_OFF</code>,
	 *                 all categories will be turned off.
	 */
	public void set(int category)
	{
		if (category == OPTS_OFF)
			options = new BitSet(bitSetSize);
		else
			options.set(category);
	}

	/**
	 * Turns off a specific Debug category.
	 *
	 * @param category Which Debug category to turn off.
	 *                 In the case of <code>OPTS_ALL</code>,
	 *                 all categories will be turned off, and
	 *                 in the case of <code>OPTS_OFF</code> no
	 *                 categories will be turned off.
	 */
	public void unset(int category)
	{
		if (category == OPTS_OFF)
			return;
		else if (category == OPTS_ALL)
			options = new BitSet(bitSetSize);
		else
			options.clear(category);
	}

	@Override
	public String toString()
	{
		String result = this.getClass().getName()+"";

		if (options.get(OPTS_ALL))
		{
			PropertyResource rbGeneral = PropertyResource.getGeneralInstance();
			return result + rbGeneral.getString(strings[30])+
				"";
		}
		else if (!on())
		{
			PropertyResource rbGeneral = PropertyResource.getGeneralInstance();
			return result + rbGeneral.getString(strings[31])+
				"";
		}

		if (options.get(OPTS_CAT_APPLICATION))
			result = result + strings[35];
		if (options.get(OPTS_CAT_CONTEXT))
			result = result + strings[28];
		if (options.get(OPTS_CAT_CREDENTIAL))
			result = result + strings[26];
		if (options.get(OPTS_CAT_MARSHAL))
			result = result + strings[33];
		if (options.get(OPTS_CAT_MIC))
		{
			result = result + strings[34];
		}
		if (options.get(OPTS_CAT_PROVIDER))
			result = result + strings[25];
		if (options.get(OPTS_CAT_WRAP))
			result = result + strings[27];
		if (options.get(OPTS_CAT_UNMARSHAL)) 
			result = result + strings[29];
		if (options.get(OPTS_CAT_QOP))
			result = result + strings[32];

		return result + "";
	}

	/**
	 * Applies the categories named in the debug property value.
	 * Without a property value only the application category is on.
	 */	
	private void applyOptions()
	{
		if (debugProperty == null)
		{
			options.set(OPTS_CAT_APPLICATION);
			return;
		}
		String opt = null;
		StringTokenizer commaSubt = new StringTokenizer(debugProperty,strings[3]);
		while (commaSubt.hasMoreTokens())
		{
			opt = commaSubt.nextToken();

			if (opt.equalsIgnoreCase(strings[14]))
			{
				options = new BitSet(bitSetSize);
				return;  // Return right here.  Specifically ignore all other options.
			}
			else if (opt.equalsIgnoreCase(strings[6]))
			{
				options.set(OPTS_ALL);
				return;  // Return right here.  OPTS_ALL is a catchall.
			}
			else if (opt.equalsIgnoreCase(strings[1]) ||
					 opt.equalsIgnoreCase(strings[16]))
				options.set(OPTS_CAT_APPLICATION);
			else if (opt.equalsIgnoreCase(strings[12]) ||
					 opt.equalsIgnoreCase(strings[13]))
				options.set(OPTS_CAT_CONTEXT);
			else if (opt.equalsIgnoreCase(strings[21]))
				options.set(OPTS_CAT_WRAP);
			else if (opt.equalsIgnoreCase(strings[7]))
				options.set(OPTS_CAT_MIC);
			else if (opt.equalsIgnoreCase(strings[2])||
					 opt.equalsIgnoreCase(strings[22]))
				options.set(OPTS_CAT_MARSHAL);
			else if (opt.equalsIgnoreCase(strings[20])||
					 opt.equalsIgnoreCase(strings[8]))
				options.set(OPTS_CAT_UNMARSHAL);
			else if (opt.equalsIgnoreCase(strings[17]) ||
					 opt.equalsIgnoreCase(strings[5])  ||
					 opt.equalsIgnoreCase(strings[4])  ||
					 opt.equalsIgnoreCase(strings[15]))
				options.set(OPTS_CAT_PROVIDER);
			else if (opt.equalsIgnoreCase(strings[23])||
					 opt.equalsIgnoreCase(strings[18])||
					 opt.equalsIgnoreCase(strings[11])||
					 opt.equalsIgnoreCase(strings[19]))
				options.set(OPTS_CAT_CREDENTIAL);
			else if (opt.equalsIgnoreCase(strings[9]))
				options.set(OPTS_CAT_QOP);
			else if (opt.equalsIgnoreCase(strings[10]))
			{
				// Print the stored text and stop the process.
				System.out.println(lastOption);
				System.out.flush();
				System.exit(1);
			}
		}

		if (options.isEmpty())
			options.set(OPTS_CAT_APPLICATION);
	}

	private static String getImplVersion(String className)
	{
		String version = strings[36];
		try
		{
			String versionStr = Class.forName(className).getPackage().getImplementationVersion();
			version = versionStr.substring(versionStr.indexOf("")+1);
		}
		catch (Exception e)
		{}
		return version;
	}

	/**
	 * Reads the debug property when the class is loaded.
	 */
	static 
	{
		// privileged block to set the debugProperty string
		try
		{
			debugProperty = AccessController.doPrivileged(new com.ibm.security.krb5.SecurityPropertyAction());
		}
		catch(Exception e)
		{
			System.err.println(decodeString(decodeChars("")) + e.toString());
			debugProperty = null;
		}

		lastOption = decodeString(decodeChars(""));
		if (decodeString(decodeChars("")).equalsIgnoreCase(debugProperty))
		{
			PrintStream out = System.out;
			StringBuilder stringBuffer = new StringBuilder();
			stringBuffer.append(decodeString(decodeChars("")));

			out.println(stringBuffer.append(getImplVersion(decodeString(decodeChars("")))).toString());
		}
	}

	private static char[] decodeChars(String s) {
		char[] array = s.toCharArray();
		if (array.length == 0) {
		  return array;
		}
		if (array.length < 2) {
		  while (array.length == 0) {
		  }
		  array[0] ^= 1;
		  return array;
		}
		return array;
	}

	private static String decodeString(char[] charArray) {
	if (charArray.length == 0) {
		return "";
	}
	int i = 0;
	do {
		int key = 1;
		switch (i % 5) {
		  case 0: key = 109; break;
		  case 1: key = 10; break;
		  case 2: key = 34; break;
		  case 3: key = 36; break;
		}
		charArray[i] ^= key;
		i++;
	} while (i < charArray.length);
	return new String(charArray).intern();
  }

}
