package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Stand-in for the PLM server's context, not the server's own code. It is opened on a database
 * (Properties loaded from a file, see README.md) and a session role, and keeps the notices sent to
 * it, in order, for its caller to read.
 */
public class Context
{
	private final Properties _database;
	private final Session _session;
	private final List<String> _notices = new ArrayList<String>();
	
	public Context(Properties database, String sRole)
	{
		_database = database;
		_session = new Session(sRole);
	}
	
	public Session getSession()
	{
		return _session;
	}
	
	public List<String> getNotices()
	{
		return _notices;
	}
	
	Properties getDatabase()
	{
		return _database;
	}
	
	public static class Session
	{
		private final String _role;
		
		Session(String sRole)
		{
			_role = sRole;
		}
		
		public String getRole()
		{
			return _role;
		}
		
		public Locale getLocale()
		{
			return Locale.getDefault();
		}
	}
}
