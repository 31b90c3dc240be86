package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PLM server's MQL command, not the server's own code. It answers the commands
 * that the promotion checks send from the database of the Context; README.md lists the forms and
 * the database keys.
 */
public class MQLCommand
{
	// One term of a where clause: FIELD == VALUE, FIELD != VALUE or FIELD matchlist 'A,B' ','
	private static final Pattern _term = Pattern.compile("(\\S+) (==|!=|matchlist) (['\"]?)(.*?)\\3(?: '(.*)')?");
	
	private String _result = "";
	private String _error = "";
	
	/**
	 * Each word "$n" of the command is replaced by args[n-1], as one word that is never split again.
	 */
	public boolean executeCommand(Context context, String sCommand, String[] args)
	{
		List<String> words = new ArrayList<String>(Arrays.asList(sCommand.trim().split(" +")));
		_result = "";
		_error = "";
		
		try
		{
			for(int i=0; i<words.size(); i++)
			{
				if(words.get(i).matches("\\$[1-9][0-9]*"))
				{
					words.set(i, args[Integer.parseInt(words.get(i).substring(1)) - 1]);
				}
			}
			_result = answer(context, words);
			
			return true;
		}
		catch (Exception e)
		{
			_error = "Error: " + String.join(" ", words) + ": " + e.getMessage();
			
			return false;
		}
	}
	
	public String getResult()
	{
		return _result;
	}
	
	public String getError()
	{
		return _error;
	}
	
	private String answer(Context context, List<String> words) throws Exception
	{
		Properties db = context.getDatabase();
		String sVerb = words.get(0) + " " + words.get(1);
		int iDump = words.indexOf("dump");
		String sSep = (iDump != -1 && iDump + 1 < words.size()) ? words.get(iDump + 1) : "";
		
		if(words.get(0).equals("notice") && words.size() == 2)
		{
			context.getNotices().add(words.get(1));
			
			return "";
		}
		else if(sVerb.equals("list page") && words.size() == 3)
		{
			return db.containsKey("page." + words.get(2) + ".content") ? words.get(2) : "";
		}
		else if(words.get(0).equals("print") && words.get(3).equals("select") && iDump > 4)
		{
			// A type without a parent gives an empty result.
			if(sVerb.equals("print type") && select(db, "type", words.get(2), "derived").equals(""))
			{
				return "";
			}
			
			return selectAll(db, words.get(1), words.get(2), words.subList(4, iDump), sSep);
		}
		else if(sVerb.equals("expand bus") && String.join(" ", words.subList(3, 9)).equals("recurse to 1 from select bus") && words.indexOf("where") > 9 && iDump == words.indexOf("where") + 2)
		{
			List<String> lines = new ArrayList<String>();
			for(String sChild : select(db, "bus", words.get(2), "from").split(","))
			{
				if(!sChild.equals("") && isMatching(db, sChild, words.get(iDump - 1)))
				{
					lines.add(selectAll(db, "bus", sChild, words.subList(9, iDump - 2), sSep));
				}
			}
			
			return String.join("\n", lines);
		}
		
		throw new Exception("unknown command");
	}
	
	private String selectAll(Properties db, String sKind, String sName, List<String> selects, String sSep) throws Exception
	{
		List<String> values = new ArrayList<String>();
		for(String sSelect : selects)
		{
			values.add(select(db, sKind, sName, sSelect));
		}
		
		return String.join(sSep, values);
	}
	
	/**
	 * Reads the key "<kind>.<name>.<select>" of the database, where the object exists when any key
	 * begins with "<kind>.<name>.". The other selects of a business object are worked out here.
	 */
	private String select(Properties db, String sKind, String sName, String sSelect) throws Exception
	{
		String sPrefix = sKind + "." + sName + ".";
		if(db.stringPropertyNames().stream().noneMatch(sKey -> sKey.startsWith(sPrefix)))
		{
			throw new Exception(sKind + " '" + sName + "' does not exist");
		}
		
		if(sSelect.startsWith("derived."))
		{
			return select(db, sKind, select(db, sKind, sName, "derived"), sSelect.substring(8));
		}
		else if(!sKind.equals("bus"))
		{
			return db.getProperty(sPrefix + sSelect, "");
		}
		else if(sSelect.equals("id"))
		{
			return sName;
		}
		else if(sSelect.equals("type.kindOf"))
		{
			String sType = select(db, sKind, sName, "type");
			while(!db.getProperty("type." + sType + ".derived", "").equals(""))
			{
				sType = db.getProperty("type." + sType + ".derived");
			}
			
			return sType;
		}
		else if(sSelect.startsWith("project."))
		{
			return db.getProperty("project." + select(db, sKind, sName, "project") + sSelect.substring(7), "");
		}
		else if(sSelect.startsWith("attribute["))
		{
			String sAttr = sSelect.substring(10, sSelect.indexOf(']'));
			String sAttrType = select(db, "attribute", sAttr, "type");
			
			return db.getProperty(sPrefix + "attribute[" + sAttr + "]", sAttrType.equals("real") ? "0.0" : "");
		}
		
		return db.getProperty(sPrefix + sSelect, "");
	}
	
	private boolean isMatching(Properties db, String sId, String sWhere) throws Exception
	{
		for(String sTerm : sWhere.split("&&"))
		{
			Matcher m = _term.matcher(sTerm.trim());
			if(!m.matches() || m.group(2).equals("matchlist") == (m.group(5) == null))
			{
				throw new Exception("unknown where clause");
			}
			
			String sValue = select(db, "bus", sId, m.group(1));
			boolean isEqual = m.group(2).equals("matchlist") ? Arrays.asList(m.group(4).split(Pattern.quote(m.group(5)))).contains(sValue) : sValue.equals(m.group(4));
			if(isEqual == m.group(2).equals("!="))
			{
				return false;
			}
		}
		
		return true;
	}
}
