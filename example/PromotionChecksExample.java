import java.io.FileInputStream;
import java.util.Properties;

import matrix.db.Context;

/**
 * Calls the promotion checks as the PLM server does, on the stand-in Context.
 * Args: <database.properties> <role> <objectId> <currentState> <targetState>
 */
public class PromotionChecksExample
{
	public static void main(String[] args) throws Exception
	{
		Properties database = new Properties();
		try (FileInputStream in = new FileInputStream(args[0]))
		{
			database.load(in);
		}
		
		Context context = new Context(database, args[1]);
		int iRes = new VTCPredefinedPromotionChecks_mxJPO(context, new String[0]).MainEntryPromotionChecks(context, new String[]{args[2], args[3], args[4]});
		for(String sNotice : context.getNotices())
		{
			System.out.println("notice: " + sNotice);
		}
		System.out.println("MainEntryPromotionChecks returned " + iRes);
	}
}
