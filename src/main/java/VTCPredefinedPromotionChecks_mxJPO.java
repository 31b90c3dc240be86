/*
 * Decides whether a business object may move between two lifecycle states by running configurable
 * checks and returning 1 to reject or 0 to allow. MainEntryPromotionChecks loads the object's
 * basics into instance fields, then looks for a "PromotionChecks_<type>.properties" page, climbing
 * to parent types until it finds one or reaches an abstract or top type. The page's numbered keys
 * name public check methods, which are called by reflection with a shared argument layout.
 * Rejecting checks call SendNotice, which builds a localized message from the stored object
 * fields. The instance therefore serves one call at a time, and the fields must be filled before
 * any check runs.
 */
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Properties;

import matrix.db.Context;
import matrix.db.MQLCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the lifecycle promotion checks listed in a page object named
 * "PromotionChecks_<type>.properties". Per-call state lives in instance fields: getObjBasics fills
 * the object fields, PageExists fills _properties, and the check methods and SendNotice read them
 * afterwards.
 */
public class VTCPredefinedPromotionChecks_mxJPO
{
	public static final Logger _trace = LoggerFactory.getLogger(VTCPredefinedPromotionChecks_mxJPO.class);
	
	/**
	 * Filled by getObjBasics: true when the object's kindOf selectable mentions PLMEntity;
	 * SendNotice uses it to pick V_Name rather than Title or Name for the message.
	 */
	private boolean _isPLMEntity = false;
	private String _Type = "";
	private String _Name = "";
	private String _VName = "";
	private String _Title = "";
	private String _Rev = "";
	
	/**
	 * Set only by MainEntryPromotionChecks; every MQL helper and check reads it, so calling a
	 * check directly on a fresh instance leaves it null.
	 */
	private Context _context = null;
	
	/**
	 * Replaced with a fresh Properties on each PageExists call, so after the type climb it holds
	 * the content of the last page tried, or stays empty if that page was not found.
	 */
	private Properties _properties = null;
	private String _pageName = "";
	
	/**
     * Constructor
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            holds no arguments
     * @returns nothing
     */
	public VTCPredefinedPromotionChecks_mxJPO(Context context, String[] args)
    {
    }
	
	//program main entry point
	public int MainEntryPromotionChecks (Context context, String[] args)
	{
		// IN PARAMS IN THE METHOD ARGS
		// 0 - objectId
		// 1 - currentState
		// 2 - targetState
		_context = context;
		String sCheckName = "";
		String sTransition = "";
		String sAdmProp = "";
		// Callers must pass at least three arguments (object id, current state, target state);
		// fewer throw ArrayIndexOutOfBoundsException before any check runs.
		String sObjId = args[0];
		String sCState = args[1];
		String sNState = args[2];
		// Holds the result of the last check invoked; it becomes the method's return value, so it
		// stays 0 when no page is found or no check matches the transition.
		int iRes = 0;
		int iChecks = 0;
		
		boolean isAbstract = false;
		String currType;
		StringBuffer sb_nbrOfChecks;
		
		if(_trace.isDebugEnabled()) {
			_trace.debug("ObjID = {}\nCState = {}\nNState = {}",sObjId, sCState, sNState);
		}
		
		// The object's type, name, revision, V_Name, Title and PLMEntity flag must be loaded
		// before anything else, because the page lookup starts from _Type and SendNotice reads the
		// rest.
		if( getObjBasics(sObjId) != 0) {
			if(_trace.isDebugEnabled()) {
				_trace.debug("Error while getting Basics from BO");
			}
			
			return 1;
		}
		
		// find if we have a page existing for this Object
		// 1.	Pick a page for the admin property (_Type).
		// 2.	Scan the page, get how many validations there are in it, get the transitions and checks, and run the checks matching this transition.
		// 3.	No page for this type ==> Check for parent type. If there and not abstract, do (1) for this type. If not, return.
		currType = _Type;
		
		// Each pass either finds a page for currType and leaves through the break after its
		// checks, or moves currType to the parent type; the loop also ends when the parent is
		// abstract or no parent exists.
		while(!isAbstract)
		{
			sAdmProp = "PromotionChecks_"+currType;
			if(PageExists(sAdmProp))
			{
				if(_trace.isDebugEnabled()) {
					_trace.debug("Page object found for type \"{}\".",currType);
				}
				
				// nrOfChecks
				sb_nbrOfChecks = new StringBuffer("");
				// A missing or empty NbrOfChecks rejects the promotion; a non-numeric value makes
				// Integer.valueOf throw NumberFormatException, which is not caught here.
				if(getKeyValueFromFile("NbrOfChecks", sb_nbrOfChecks) == 0) {
					iChecks = Integer.valueOf(sb_nbrOfChecks.toString());
					
					if(_trace.isDebugEnabled()) {
						_trace.debug("{} = {}\niChecks = {}","NbrOfChecks", sb_nbrOfChecks, iChecks );
					}
				}
				else
				{
					if(_trace.isDebugEnabled()) {
						_trace.debug("No \"NbrOfChecks\" tag found.");
					}
					
					return 1;
				}
				
				// Checks are numbered from 1, so NbrOfChecks=3 reads keys Check1..Check3 with
				// their optional Transition, ChildType and AttName companions.
				for(int i=1; i<=iChecks; i++)
				{
					StringBuffer sb_checkName = new StringBuffer();
					StringBuffer sb_transition= new StringBuffer();
					StringBuffer sb_childType = new StringBuffer();
					StringBuffer sb_attrName  = new StringBuffer();
					boolean inTargetState = false;
					
					iRes = getPromotionCheck(sAdmProp,Integer.toString(i),sb_checkName,sb_transition,sb_childType,sb_attrName);
					
					// A listed check number without a Check<n> key rejects the whole promotion,
					// even if earlier checks passed.
					if(iRes!= 0 || sb_checkName.toString().equals(""))
					{
						if(_trace.isDebugEnabled()) {
							_trace.debug("Error while retrieving check tags");
						}
						
						return 1;
					}
					
					
					// A transition is written as "CURRENT+TARGET". For example, "IN_WORK+FROZEN"
					// runs the check only when args[1] is IN_WORK and args[2] is FROZEN; both
					// parts must match exactly and case-sensitively.
					if(!sb_transition.toString().equals(""))
					{
						// check actual transition
						int iPos = sb_transition.toString().indexOf("+");
						if( iPos != -1)
						{
							String sActualCS = sb_transition.substring(0,iPos);
							String sActualNS = sb_transition.substring(iPos+1);
							if(sActualCS.equals(sCState))
							{
								if(sActualNS.equals(sNState))
								{
									inTargetState = true;
								}
								
							}
						}
						else
						{
							// no "+"!!!
							return 1;
						}
						
					}
					else
					{
						// An empty or absent Transition<n> applies the check to every transition
						// of this type.
						inTargetState = true;
					}
					
					if(inTargetState)
					{
						// getMethod finds only public methods of this class that take a single
						// String[]; an unknown name or a return type that is not int ends in one
						// of the catches below, which both reject.
						try
						{
							// call the check as defined
							Method method = this.getClass().getMethod(sb_checkName.toString(), new Class[] {java.lang.String[].class});
							Object[] arglist = new Object[1];
							// Every check receives {objectId, targetState, childType, attrName};
							// when ChildType<n> is empty, the type whose page was found takes its
							// place, which the structured-child check then uses as its type
							// filter.
							arglist[0] = new String[]{sObjId, sNState, sb_childType.toString(), sb_attrName.toString()};
							if(sb_childType.toString().equals(""))
							{
								arglist[0] = new String[]{sObjId, sNState, currType, sb_attrName.toString()};
							}
							
							// The checks return int, which invoke boxes as Integer.
							iRes = (Integer) method.invoke(this, arglist);
							
							// The first rejecting check stops the remaining checks; only the value
							// 1 counts, so any other non-zero result lets later checks overwrite
							// it.
							if(iRes == 1)
							{
								break;
							}
						}
						catch (NoSuchMethodException e) 
						{ 
							e.printStackTrace();
							
							return 1; 
						}
						catch (Exception e) 
						{ 
							e.printStackTrace();
							
							return 1; 
						}
					}
				}
				
				// Only the closest type that has a page is used; parent pages are never merged in
				// once a page is found.
				break;
			}
			else
			{
				if(_trace.isDebugEnabled()) {
					_trace.debug("No page object found for type \"{}\".",currType);
				}
				
				try
				{
					//get parent type and admin prop
					MQLCommand mqlCmd = new MQLCommand();
					String sCmdExecute = "print type $1 select $2 $3 dump $4";
					// The dump returns "parent|abstractFlag", for example "MyBaseType|FALSE",
					// giving the parent type name and whether it is abstract.
					boolean exeSuccess = mqlCmd.executeCommand(context,sCmdExecute,new String[]{currType, "derived", "derived.abstract", "|"});
					String sResult = "";
					
					if(!exeSuccess)
					{
						if(_trace.isDebugEnabled()) {
							_trace.debug("Runtime ERROR - GetAdmType\n{}",mqlCmd.getError());
						}
						
						return 1;
					}
					else
					{
						sResult = mqlCmd.getResult().trim();
						// An empty result means currType has no parent, so the climb stops and the
						// method returns the current iRes, normally 0, allowing the promotion.
						if(sResult.equals(""))
						{
							if(_trace.isDebugEnabled()) {
								_trace.debug("No derived type with controls");
							}
							
							break;
						}
						else
						{
							int iCol = sResult.indexOf('|');
							if( iCol != -1)
							{
								currType = sResult.substring(0,iCol);
								// Any flag other than FALSE (case-insensitive) ends the loop
								// without trying that parent's page. With "MyBaseType|FALSE", the
								// next pass looks for "PromotionChecks_MyBaseType".
								if(!sResult.substring(iCol+1).equalsIgnoreCase("FALSE"))
								{
									isAbstract = true;
								}
							}
							else
							{
								if(_trace.isDebugEnabled()) {
									_trace.debug("Internal ERROR");
								}
								
								return 1;
							}
						}
					}
				}
				catch (Exception e)
				{
					if(_trace.isDebugEnabled()) {
						_trace.debug("Internal ERROR");
					}
					e.printStackTrace();
					
					return 1;
				}
			}
		} // while( !isAbstract)
		
		// Any non-zero value other than 1 left in iRes is reported here as 0.
		if(iRes == 1)
			return 1;
		else
			return 0;
	}
				
	/**
	 * Copies a key's value from _properties into sb_value and returns 0; it returns 1 when the
	 * value is empty or equals the key name. A missing key makes getProperty return null, and the
	 * resulting exception is caught and also returns 1, leaving the buffer untouched.
	 */
	public int getKeyValueFromFile(String sKey, StringBuffer sb_value)
	{
		String sValue = "";
		
		try
		{
			sValue = _properties.getProperty(sKey);
			
			if (sValue.equals(sKey) || sValue.equals(""))
			 	return 1;
			 	
			sb_value.append(sValue);
		}
		catch (Exception ignore) 
		{
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Only Check<n> is required. The results for Transition, ChildType and AttName are ignored, so
	 * their buffers simply stay empty when the key is absent or empty.
	 */
	public int getPromotionCheck(String sPage, String sNumber, StringBuffer sb_checkName, StringBuffer sb_transition, StringBuffer sb_childType, StringBuffer sb_attrName)
	{
		String sBsTag = "";
		int iRes = 0;
		
		// 1. Check
		sBsTag = "Check"; 
		String sCheckName = "";
		iRes = getKeyValueFromFile(sBsTag.concat(sNumber), sb_checkName);
		if(iRes != 0)
		{
			return 1;
		}
		
		// 2. Transition
		sBsTag = "Transition"; 
		String sTransition = "";
		iRes = getKeyValueFromFile(sBsTag.concat(sNumber), sb_transition);
		
		// 3. Child Type
		sBsTag = "ChildType"; 
		String sChildType = "";
		iRes = getKeyValueFromFile(sBsTag.concat(sNumber), sb_childType);
		
		// 4. AttName
		sBsTag = "AttName"; 
		String sAttName = "";
		iRes = getKeyValueFromFile(sBsTag.concat(sNumber), sb_attrName);
				
		return 0;
	}
	
	public int getObjBasics(String sObjId)
	{
		try
		{
			MQLCommand mqlCmd = new MQLCommand();
			String sCmdExecute = "print bus $1 select $2 $3 $4 $5 $6 $7 dump $8";
			String sResult = "";
			String sDestinationIsKindOf = "type.kindOf";
			// Six selectables are dumped with "|" in a fixed order: type, type.kindOf, name,
			// revision, V_Name and Title. The parsing below depends on that order.
			boolean exeSuccess = mqlCmd.executeCommand(_context,sCmdExecute, new String[]{sObjId, "type", sDestinationIsKindOf, "name", "revision", "attribute[PLMEntity.V_Name]", "attribute[Title]","|"});
			
			if(!exeSuccess)
			{
				if(_trace.isDebugEnabled()) {
					_trace.debug("Runtime ERROR - getObjBasics\n{}",mqlCmd.getError());
				}
				
				return 1;
			}
			else
			{
				sResult = mqlCmd.getResult().trim();
				int iCol = sResult.indexOf('|');
				if( iCol != -1)
				{
					// Each separator is searched for after the previous one. If fewer than five
					// separators are present, a later substring call throws, and the catch returns
					// 1.
					int fCol= sResult.indexOf("|",iCol+1);
					int sCol=sResult.indexOf("|",fCol+1);
					int tCol=sResult.indexOf("|",sCol+1);
					int qCol=sResult.indexOf("|",tCol+1);
					_Type = sResult.substring(0,iCol);
					String Kindof=sResult.substring(iCol+1,fCol);
					_Name = sResult.substring(fCol+1,sCol);
					_Rev  = sResult.substring(sCol+1,tCol);
					_VName= sResult.substring(tCol+1,qCol);
					_Title= sResult.substring(qCol+1);
					
					// A match anywhere in the kindOf text counts, so any object whose kind chain
					// names PLMEntity sets the flag.
					if(Kindof.indexOf("PLMEntity")!= -1)
						_isPLMEntity = true;
					else
						_isPLMEntity = false;
				}
				else
				{
					if(_trace.isDebugEnabled()) {
						_trace.debug("Internal ERROR");
					}
					
					return 1;
				}
			}
		}
		catch (Exception e) 
		{ 
			if(_trace.isDebugEnabled()) {
				_trace.debug("Internal ERROR");
				e.printStackTrace();
			}
			
			return 1; 
		}
		
		return 0;
	}
	
	/**
	 * Rejects every promotion it is configured for, after notifying the user.
	 */
	public int InconditionalReject(String[] args)
	{
		SendNotice("InconditionalReject");
		
		if(_trace.isDebugEnabled()) {
			_trace.debug("InconditionalReject");
		}
		return 1;
	}
	
	public int RejectOnExperimenter(String[] args)
	{
		if(_trace.isDebugEnabled()) {
			_trace.debug("RejectOnExperimenter");
		}
		
		int iRes = 0;
		
		// Matches on the prefix of the session role string, so any role whose text starts with
		// this value is rejected.
		String Role = _context.getSession().getRole();
		
		if(Role.startsWith("ctx::VPLMExperimenter"))
		{
			iRes = 1;
			SendNotice("RejectOnExperimenter");
		}
		
		return iRes;
	}
	
	public int RejectOnCreator(String[] args)
	{
		if(_trace.isDebugEnabled()) {
			_trace.debug("RejectOnCreator");
		}
		
		int iRes = 0;
		
		String Role = _context.getSession().getRole();
		
		if(Role.startsWith("ctx::VPLMCreator"))
		{
			iRes = 1;
			SendNotice("RejectOnCreator");
		}
		
		return iRes;
	}
	
	public int RejectOnStandardData(String[] args)
	{
		try
		{
			if(_trace.isDebugEnabled()) {
				_trace.debug("RejectOnStandardData");
			}
			
			int iRes = 0;
			// args[0] is the object id placed first in the argument layout built by
			// MainEntryPromotionChecks.
			String sObjId = args[0];
			
			MQLCommand mqlCmd = new MQLCommand();
			String sCmdExecute = "print bus $1 select $2 dump $3";
			String sResult = "";
			boolean exeSuccess = mqlCmd.executeCommand(_context, sCmdExecute, new String[]{sObjId, "project.property[FAMILY].value", "|"});
			
			if(!exeSuccess)
			{
				if(_trace.isDebugEnabled()) {
					_trace.debug("Runtime ERROR - RejectOnStandardData rule\n{}",mqlCmd.getError());
				}
				
				return 1;
			}
			else
			{
				sResult = mqlCmd.getResult().trim();
				// The FAMILY property value of the object's project only has to contain
				// "StandardTeam" as a substring to cause rejection.
				int iCol = sResult.indexOf("StandardTeam");
				if( iCol != -1)
				{
					iRes = 1;
				}
				else
				{
					return 0;
				}
			}
			
			if(iRes == 1){
				SendNotice("RejectOnStandardData");
			}
			
			return iRes;
		}
		catch (Exception e)
		{
			if( _trace.isDebugEnabled() ){
				_trace.debug("Runtime ERROR");
				e.printStackTrace();
			}
			return 1;
		}
	}
	
	/**
	 * Two direct-child queries are compared. The first ("basic") lists children that share the
	 * parent's policy but are not yet in the target state. The second ("aggregation") lists those
	 * same children that also have V_isOnceInstantiable TRUE. The check passes only when there are
	 * no lagging children or all of them carry that flag.
	 */
	public int RejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState(String[] args)
	{
		try
		{
			if(_trace.isDebugEnabled()) {
				_trace.debug("RejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState");
			}
			
			String sObjId = args[0];
			String sTargetState = args[1];
			
			//get policy and project for object
			MQLCommand mqlCmd = new MQLCommand();
			String sCmdExecute = "print bus $1 select $2 $3 dump $4";
			String sResult = "";
			String sPolicy;
			String sProject;
			boolean exeSuccess = mqlCmd.executeCommand(_context, sCmdExecute, new String[]{sObjId, "policy", "project", "|"});
			
			if(!exeSuccess)
			{
				if(_trace.isDebugEnabled()) {
					_trace.debug("Runtime ERROR - getting policy and project\n{}",mqlCmd.getError());
				}
				
				return 1;
			}
			else
			{
				sResult = mqlCmd.getResult().trim();
				int iCol = sResult.indexOf('|');
				if( iCol != -1)
				{
					sPolicy = sResult.substring(0,iCol);
					sProject= sResult.substring(iCol+1);
				}
				else
				{
					if(_trace.isDebugEnabled()) {
						_trace.debug("Internal ERROR");
					}
					
					return 1;
				}
			}
			
			//basic rule
			MQLCommand mqlCmd2 = new MQLCommand();
			// "recurse to 1 from" limits the expansion to children directly connected from this
			// object; the id filter excludes the object itself.
			String sCmdExecute2 = "expand bus $1 recurse to 1 from select bus $2 $3 where $4 dump $5";
			String sResult2 = "";
			String sWhereClause = "";
			
			// For FROZEN, lagging means being in one of the listed earlier or terminal states
			// rather than simply differing from the target state.
			if(sTargetState.equalsIgnoreCase("FROZEN"))
			{
				sWhereClause = "current matchlist 'DEFAULT,REMOVED,PRIVATE,IN_WORK,OBSOLETE' ',' && policy == \"" 
					+ sPolicy 
					+ "\" && id != " 
					+ sObjId;
			}
			else
			{
				sWhereClause = "current != \"" 
					+ sTargetState 
					+ "\" && policy == \"" 
					+ sPolicy + "\" && id != " 
					+ sObjId;
			}
			
			exeSuccess = mqlCmd2.executeCommand(_context, sCmdExecute2, new String[]{sObjId, "policy", "current", sWhereClause, "|"});
			
			if(!exeSuccess)
			{
				if(_trace.isDebugEnabled()) {
					_trace.debug("Runtime ERROR - basic rule\n{}",mqlCmd2.getError());
				}
				
				return 1;
			}
			else
			{
				sResult2 = mqlCmd2.getResult().trim();
				// No lagging child of the same policy means nothing blocks the promotion.
				if( sResult2.length() == 0)
				{
					// no result to this query
					return 0;
				}
				else
				{
					String[] saBasicChilds = mqlCmd2.getResult().trim().split("\n");
					
					//aggregation rule
					MQLCommand mqlCmd3 = new MQLCommand();
					sCmdExecute2 = "expand bus $1 recurse to 1 from select bus $2 $3 where $4 dump $5";
					sResult2 = "";
					sWhereClause = "";
					
					if(sTargetState.equalsIgnoreCase("FROZEN"))
					{
						sWhereClause = "current matchlist 'DEFAULT,REMOVED,PRIVATE,IN_WORK,OBSOLETE' ',' && policy == \"" 
							+ sPolicy + "\" && id != " 
							+ sObjId + " && attribute[PLMCoreRepReference.V_isOnceInstantiable] == TRUE";
					}
					else
					{
						sWhereClause = "current != \"" + sTargetState + "\" && policy == \"" 
						+ sPolicy + "\" && id != " 
						+ sObjId + " && attribute[PLMCoreRepReference.V_isOnceInstantiable] == TRUE";
					}
					
					exeSuccess = mqlCmd3.executeCommand(_context, sCmdExecute2, new String[]{sObjId, "policy", "current", sWhereClause, "|"});
					
					if(!exeSuccess)
					{
						if(_trace.isDebugEnabled()) {
							_trace.debug("Runtime ERROR - aggregation rule\n{}",mqlCmd3.getError());
						}
						
						return 1;
					}
					else
					{
						sResult2 = mqlCmd3.getResult().trim();
						// When lagging children exist but none has the flag, the promotion is
						// rejected.
						if(sResult2.length() == 0)
						{
							// no result to this query
							SendNotice("RejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState");
							return 1;
						}
						else
						{
							String[] saAggregChilds = mqlCmd3.getResult().trim().split("\n");
							// Line counts are compared. For example, 3 basic lines against 3
							// aggregation lines passes, while 3 against 2 rejects, because one
							// lagging child lacks the flag.
							if(saBasicChilds.length != saAggregChilds.length)
							{
								SendNotice("RejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState");
								return 1;
							}
							
							return 0;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			if( _trace.isDebugEnabled() ){
				_trace.debug("Runtime ERROR");
				e.printStackTrace();
			}
			
			return 1;
		}
	}
	
	/**
	 * Same two-query comparison as the previous check, but only children of the type passed in
	 * args[2] are counted, which is either ChildType<n> from the page or the type whose page was
	 * found.
	 */
	public int RejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState(String[] args)
	{
		try
		{
			if(_trace.isDebugEnabled()) {
				_trace.debug("RejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState");
			}
			
			String sObjId     = args[0];
			String sTargetState = args[1];
			String sStrctTyp  = args[2];
			
			//get policy and project for object
			MQLCommand mqlCmd = new MQLCommand();
			String sCmdExecute = "print bus $1 select $2 $3 dump $4";
			String sResult = "";
			String sPolicy;
			String sProject;
			boolean exeSuccess = mqlCmd.executeCommand(_context, sCmdExecute, new String[]{sObjId, "policy", "project", "|"});
			
			if(!exeSuccess)
			{
				if(_trace.isDebugEnabled()) {
					_trace.debug("Runtime ERROR - getting policy and project\n{}",mqlCmd.getError());
				}
				
				return 1;
			}
			else
			{
				sResult = mqlCmd.getResult().trim();
				int iCol = sResult.indexOf('|');
				if( iCol != -1)
				{
					sPolicy = sResult.substring(0,iCol);
					sProject= sResult.substring(iCol+1);
				}
				else
				{
					if(_trace.isDebugEnabled()) {
						_trace.debug("Internal ERROR");
					}
					
					return 1;
				}
			}
			
			//basic rule
			if( sStrctTyp.length() == 0)
			{
				// An empty structured type rejects the promotion rather than falling back to all
				// children.
				if(_trace.isDebugEnabled()) {
					_trace.debug("Internal ERROR");
				}
				
				return 1;
			}
				
			MQLCommand mqlCmd2 = new MQLCommand();
			String sCmdExecute2 = "expand bus $1 recurse to 1 from select bus $2 $3 where $4 dump $5";
			String sResult2 = "";
			String sWhereClause = "";
			
			if(sTargetState.equalsIgnoreCase("FROZEN"))
			{
				// Values here are quoted with single quotes, unlike the double quotes in the
				// unstructured check.
				sWhereClause = "type == '" + sStrctTyp + "' && current matchlist 'DEFAULT,REMOVED,PRIVATE,IN_WORK,OBSOLETE' ',' && policy == '" + 
				sPolicy + "' && id != " + 
				sObjId;
			}
			else
			{
				sWhereClause = "type == '" + sStrctTyp + "' && current != '" + sTargetState + "' && policy == '" + sPolicy + "' && id != " + sObjId;
			}
			
			exeSuccess = mqlCmd2.executeCommand(_context, sCmdExecute2, new String[]{sObjId, "policy", "current", sWhereClause, "|"});
			
			if(!exeSuccess)
			{
				if(_trace.isDebugEnabled()) {
					_trace.debug("Runtime ERROR - basic rule\n{}",mqlCmd2.getError());
				}
				
				return 1;
			}
			else
			{
				sResult2 = mqlCmd2.getResult().trim();
				if( sResult2.length() == 0)
				{
					// no result to this query
					if(_trace.isDebugEnabled()) {
						_trace.debug("No data found");
					}
					
					return 0;
				}
				else
				{
					String[] saBasicChilds = mqlCmd2.getResult().trim().split("\n");
					
					//aggregation rule
					MQLCommand mqlCmd3 = new MQLCommand();
					sCmdExecute2 = "expand bus $1 recurse to 1 from select bus $2 $3 where $4 dump $5";
					sResult2 = "";
					sWhereClause = "";
					
					if(sTargetState.equalsIgnoreCase("FROZEN"))
					{
						sWhereClause = "type == '" + sStrctTyp + "' && current matchlist 'DEFAULT,REMOVED,PRIVATE,IN_WORK,OBSOLETE' ',' && policy == '" + 
						sPolicy + "' && id != " +
						sObjId + " && attribute[PLMCoreRepReference.V_isOnceInstantiable] == TRUE";
					}
					else
					{
						sWhereClause = "type == '" + sStrctTyp + "' && current != '" + sTargetState + "' && policy == '" + 
						sPolicy + "' && id != " + 
						sObjId + " && attribute[PLMCoreRepReference.V_isOnceInstantiable] == TRUE";
					}
					
					exeSuccess = mqlCmd3.executeCommand(_context, sCmdExecute2, new String[]{sObjId, "policy", "current", sWhereClause, "|"});
					
					if(!exeSuccess)
					{
						if(_trace.isDebugEnabled()) {
							_trace.debug("Runtime ERROR - aggregation rule\n{}",mqlCmd3.getError());
						}
						
						return 1;
					}
					else
					{
						sResult2 = mqlCmd3.getResult().trim();
						if( sResult2.length() == 0)
						{
							// no result to this query
							SendNotice("RejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState");
							return 1;
						}
						else
						{
							String[] saAggregChilds = mqlCmd3.getResult().trim().split("\n");
							if(saBasicChilds.length != saAggregChilds.length)
							{
								SendNotice("RejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState");
								return 1;
							}
							
							return 0;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			if( _trace.isDebugEnabled() ){
				_trace.debug("Runtime ERROR");
				e.printStackTrace();
			}
			return 1;
		}
	}
	
	/**
	 * args[3] carries AttName<n> from the page; an empty name produces either a failed MQL call or
	 * an unrecognized type, which this code handles as shown below.
	 */
	public int RejectIfAttributeNotValuated(String[] args)
	{
		String sValueToSearch;
		try
		{
			if(_trace.isDebugEnabled()) {
				_trace.debug("RejectIfAttributeNotValuated");
			}
			
			String sObjId = args[0];
			String sAttrName = args[3];
			
			//get the attribute type
			MQLCommand mqlCmd = new MQLCommand();
			String sCmdExecute = "print attribute $1 select $2 dump $3";
			String sResult = "";
			boolean exeSuccess = mqlCmd.executeCommand(_context, sCmdExecute, new String[]{sAttrName, "type", "|"});
			
			if(!exeSuccess)
			{
				if(_trace.isDebugEnabled()) {
					_trace.debug("Runtime ERROR - print attribute\n{}",mqlCmd.getError());
				}
				
				return 1;
			}
			else
			{
				sResult = mqlCmd.getResult().trim();
				// Only string and real attributes are checked, with "" or "0.0" treated as
				// unvalued. For example, a real attribute reading 0.0 is rejected, while one
				// reading 1.5 passes.
				if( sResult.equalsIgnoreCase("string"))
				{
					sValueToSearch = "";
				}
				else if(sResult.equalsIgnoreCase("real"))
				{
					sValueToSearch = "0.0";
				}
				else
				{
					// Attributes of any other type, such as integer or date, pass without their
					// value being read.
					sValueToSearch = "";
					return 0;	// this will make the rule to always return true
				}
			}
			
			MQLCommand mqlCmd2 = new MQLCommand();
			String sCmdExecute2 = "print bus $1 select $2 dump $3";
			String sResult2 = "";
			exeSuccess = mqlCmd2.executeCommand(_context, sCmdExecute2, new String[]{sObjId, "attribute[" + sAttrName + "].value", "|"});
			
			if(!exeSuccess)
			{
				if(_trace.isDebugEnabled()) {
					_trace.debug("Runtime ERROR - select attribute\n{}",mqlCmd2.getError());
				}
				
				return 1;
			}
			else
			{
				sResult2 = mqlCmd2.getResult().trim();
				if(sResult2.equals(sValueToSearch))
				{
					// The attribute name is passed on so that the notice can replace {1} with its
					// localized label.
					SendNotice("RejectIfAttributeNotValuated", sAttrName);
					return 1;
				}
				else
				{
					return 0;
				}
			}
			
		}
		catch (Exception e)
		{
			if( _trace.isDebugEnabled() ){
				_trace.debug("Runtime ERROR");
				e.printStackTrace();
			}
			
			return 1;
		}
	}
	
	public void SendNotice(String sCase)
	{
		SendNotice(sCase, "");
	}
	
	/**
	 * Looks up the resource key "OOTBParameterization.LifecycleTransitionCheck.Notice.<sCase>" for
	 * the session locale, fills in the placeholders and shows the result through an MQL notice.
	 * Any failure is logged only at debug level, so a missing message never changes the check's
	 * result.
	 */
	public void SendNotice(String sCase, String sAttrName)
	{
		try
		{
			if(_trace.isDebugEnabled()) {
				_trace.debug("Name     = {}\nV_Name   = {}\nTitle    = {}\nRevision = {}",_Name, _VName, _Title, _Rev);
			}
			//get the correct resource
			String sNotice = EnoviaResourceBundle.getProperty(_context, "emxVPLMAdministrationStringResource", _context.getSession().getLocale(), "OOTBParameterization.LifecycleTransitionCheck.Notice." + sCase);
			// {0} becomes "V_Name revision" for PLMEntity objects; otherwise it becomes Title, or
			// Name when Title is empty, followed by the revision.
			if(_isPLMEntity)
			{
				sNotice = sNotice.replace("{0}", _VName + " " + _Rev);
			}
			else
			{
				if(_Title.equals(""))
					sNotice = sNotice.replace("{0}", _Name + " " + _Rev);
				else
					sNotice = sNotice.replace("{0}", _Title + " " + _Rev);
			}
			
			if( !sAttrName.equals("") )
			{
				String sAName = sAttrName;
				// The raw attribute name is immediately replaced by its
				// emxFramework.Attribute.<name> label before it fills {1}.
				sAName = EnoviaResourceBundle.getProperty(_context, "emxFrameworkStringResource", _context.getSession().getLocale(), "emxFramework.Attribute." + sAttrName);
				sNotice = sNotice.replace("{1}", sAName);
			}
			MqlUtil.mqlCommand(_context, "notice $1", new String[]{sNotice});
		}
		catch (Exception e){ 
			
			if( _trace.isDebugEnabled() ){
				_trace.debug("Internal ERROR");
				e.printStackTrace();
			}
		}
		
		return;
	}
	
	/**
	 * Returns true only when the page exists and its content loads as properties. It resets
	 * _properties and sets _pageName first, because ListPage and getKeyValueFromFile read those
	 * fields.
	 */
	private boolean PageExists(String sPage)
	{	
		_properties = new Properties();
		
		// Get the page content
		_pageName = sPage+".properties";
		
		if( ListPage() )
		{
			try
			{
				MQLCommand mqlCmd = new MQLCommand();
				String sCmdExecute = "print page $1 select content dump";
				String sResult = "";
				boolean exeSuccess = mqlCmd.executeCommand(_context,sCmdExecute,new String[]{ _pageName });
				
				if(!exeSuccess)
				{
					if(_trace.isDebugEnabled()) {
						_trace.debug("ERROR - Get page content\n{}",mqlCmd.getError());
					}
					
					return false;
				}
				else
				{
					sResult = mqlCmd.getResult().trim();
					// The page content is parsed as a standard properties text, so keys such as
					// NbrOfChecks and Check1 are looked up by exact name.
					_properties.load(new StringReader(sResult));
				}
				
				return true;
			}
			catch (Exception e)
			{
				if( _trace.isDebugEnabled() ){
					_trace.debug("Internal ERROR - PageExists");
					e.printStackTrace();
				}
				
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	private boolean ListPage()
	{
		try
		{
			MQLCommand mqlCmd = new MQLCommand();
			String sCmdExecute = "list page $1";
			boolean exeSuccess = mqlCmd.executeCommand(_context,sCmdExecute,new String[]{ _pageName });
			
			if(!exeSuccess)
			{
				if(_trace.isDebugEnabled()) {
					_trace.debug("ERROR - List page object\n{}",mqlCmd.getError());
				}
				
				return false;
			}
			else
			{
				String sRes = mqlCmd.getResult().trim();
				// Only a trimmed result equal to the exact page name counts as found; an empty
				// result or any other output returns false.
				if (sRes != null && _pageName.equals(sRes.trim())) 
				{
					return true;
				} 
			}
		}
		catch (Exception e)
		{
			if( _trace.isDebugEnabled() ){
				_trace.debug("Internal ERROR - ListPage");
				e.printStackTrace();
			}
		}
		
		return false;
	}
}
