package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Stand-in for the PLM server's MQL helper, not the server's own code: runs the command on the
 * stand-in MQLCommand and throws its error when it fails.
 */
public class MqlUtil
{
	public static String mqlCommand(Context context, String sCommand, String[] args) throws Exception
	{
		MQLCommand mqlCmd = new MQLCommand();
		if(!mqlCmd.executeCommand(context, sCommand, args))
		{
			throw new Exception(mqlCmd.getError());
		}
		
		return mqlCmd.getResult();
	}
}
