/*
 * Creates the extension's context and keeps it in a public static field, so other code can reach
 * it until dispose clears it.
 */
package com.ixranex.fb;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension
{
	public static FREContext AS3_CONTEXT;

	public MyExtension()
	{
	}

	public FREContext createContext(String $contextType)
	{
		AS3_CONTEXT = new MyContext();
		return AS3_CONTEXT;
	}

	public void dispose()
	{
		AS3_CONTEXT.dispose();
		AS3_CONTEXT = null;
	}

	public void initialize()
	{
	}
}
