/*
 * Runs MainEntryPromotionChecks on a small Properties database built for each case and compares
 * the result, as return code plus notices, with the expected text. Each case starts from BASE,
 * adds its own lines, opens a Context with a role, and passes the object id with the current and
 * target states. The page helper writes the check list into a database key. The outer check page
 * is looked up from the object's type, so the tests fix how checks are chosen by type and
 * transition, when they stop, and what each one rejects.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Properties;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/**
 * Calls MainEntryPromotionChecks as the PLM server does, on the stand-in Context opened on a small
 * database written for each case, and checks the returned code and the notices.
 */
public class VTCPredefinedPromotionChecksTest
{
	/**
	 * Role strings that the tests expect RejectOnCreator and RejectOnExperimenter to tell apart;
	 * LEADER trips neither check.
	 */
	private static final String CREATOR = "ctx::VPLMCreator.Company.Common";
	private static final String EXPERIMENTER = "ctx::VPLMExperimenter.Company.Common";
	private static final String LEADER = "ctx::VPLMProjectLeader.Company.Common";
	
	// Object 1 is a Part, a PLMEntity kind; later lines of a case replace these.
	private static final String BASE = """
		attribute.PLMEntity.V_Name.type=string
		attribute.Title.type=string
		attribute.Weight.type=real
		attribute.PLMCoreRepReference.V_isOnceInstantiable.type=boolean
		type.PLMEntity.abstract=TRUE
		type.Part.derived=PLMEntity
		type.Part.abstract=FALSE
		type.Doc.abstract=FALSE
		bus.1.type=Part
		bus.1.name=p1
		bus.1.revision=A
		bus.1.policy=Std
		bus.1.current=IN_WORK
		bus.1.attribute[PLMEntity.V_Name]=Bolt
		""";
	
	// Two children of object 1 under its policy, lagging unless a case moves them.
	private static final String CHILDREN = """
		bus.1.from=2,3
		bus.2.type=Part
		bus.2.policy=Std
		bus.2.current=IN_WORK
		bus.3.type=Part
		bus.3.policy=Other
		bus.3.current=IN_WORK
		""";
	
	/**
	 * Returns the code, then the notices sent, as "1 [notice]".
	 */
	private static String promote(String sRole, String sObjId, String sTransition, String... saLines) throws Exception
	{
		// A new Context per call starts with an empty notice list, so the result shows only this
		// promotion's notices.
		return promote(new Context(database(saLines), sRole), sObjId, sTransition);
	}
	
	/**
	 * Takes a ready Context, so a case can pass a subclass that acts during the checks.
	 */
	private static String promote(Context context, String sObjId, String sTransition)
	{
		// The plus is escaped because split takes a regex: "IN_WORK+FROZEN" gives {"IN_WORK",
		// "FROZEN"}. A transition without a plus makes saStates[1] throw.
		String[] saStates = sTransition.split("\\+");
		// The argument order is object id, current state, target state.
		int iRes = new VTCPredefinedPromotionChecks_mxJPO(context, new String[0]).MainEntryPromotionChecks(context, new String[]{sObjId, saStates[0], saStates[1]});
		
		// List.toString gives "[a, b]", so a rejection reads "1 [Bolt A ...]" and a pass reads "0
		// []".
		return iRes + " " + context.getNotices();
	}
	
	private static Properties database(String... saLines) throws Exception
	{
		Properties database = new Properties();
		// BASE ends with a newline, so the first case line starts its own line. Properties.load
		// keeps the last value for a repeated key, so "bus.1.type=Doc" replaces Part.
		database.load(new StringReader(BASE + String.join("\n", saLines)));
		
		return database;
	}
	
	private static String page(String sType, String... saLines)
	{
		// The lines are joined by a two-character backslash-n, which Properties.load turns into
		// real newlines inside the content value. The key matches what "list page
		// PromotionChecks_Part.properties" looks for.
		return "page.PromotionChecks_" + sType + ".properties.content=" + String.join("\\n", saLines);
	}
	
	@Test
	public void ownPageRunsTheChecksOfThisTransitionUntilOneRejects() throws Exception
	{
		// Check1 and Check2 name other transitions. Check3 has no Transition line and still
		// applies to IN_WORK+FROZEN. For a creator, Check3 rejects and Check4's notice never
		// appears, so the checks stop at the first rejection. For FROZEN+RELEASED no check
		// rejects.
		String sPage = page("Part", "NbrOfChecks=4",
			"Check1=InconditionalReject", "Transition1=IN_WORK+RELEASED",
			"Check2=InconditionalReject", "Transition2=PRIVATE+FROZEN",
			"Check3=RejectOnCreator",
			"Check4=InconditionalReject", "Transition4=IN_WORK+FROZEN");
		
		assertEquals("1 [Bolt A cannot be promoted by a creator.]", promote(CREATOR, "1", "IN_WORK+FROZEN", sPage));
		assertEquals("1 [Bolt A cannot be promoted: this transition is not allowed.]", promote(LEADER, "1", "IN_WORK+FROZEN", sPage));
		assertEquals("0 []", promote(LEADER, "1", "FROZEN+RELEASED", sPage));
	}
	
	@Test
	public void parentPageIsUsedUntilAnAbstractParent() throws Exception
	{
		// Sub derives from Part, so Part's page applies. A page on PLMEntity, which is abstract,
		// is not used, and the result is 0.
		String sSubType = "bus.1.type=Sub\ntype.Sub.derived=Part\ntype.Sub.abstract=FALSE";
		
		assertEquals("1 [Bolt A cannot be promoted: this transition is not allowed.]", promote(LEADER, "1", "IN_WORK+FROZEN", sSubType, page("Part", "NbrOfChecks=1", "Check1=InconditionalReject")));
		assertEquals("0 []", promote(LEADER, "1", "IN_WORK+FROZEN", sSubType, page("PLMEntity", "NbrOfChecks=1", "Check1=InconditionalReject")));
	}
	
	@Test
	public void inconditionalRejectNamesTheObject() throws Exception
	{
		// Doc is not a PLMEntity kind. Its shown name is Title when that is set, otherwise the bus
		// name p1, always followed by the revision.
		String sDoc = "bus.1.type=Doc\n" + page("Doc", "NbrOfChecks=1", "Check1=InconditionalReject");
		
		assertEquals("1 [Bolt A cannot be promoted: this transition is not allowed.]", promote(LEADER, "1", "IN_WORK+FROZEN", page("Part", "NbrOfChecks=1", "Check1=InconditionalReject")));
		assertEquals("1 [Manual A cannot be promoted: this transition is not allowed.]", promote(LEADER, "1", "IN_WORK+FROZEN", sDoc, "bus.1.attribute[Title]=Manual"));
		assertEquals("1 [p1 A cannot be promoted: this transition is not allowed.]", promote(LEADER, "1", "IN_WORK+FROZEN", sDoc));
	}
	
	@Test
	public void rejectOnExperimenter() throws Exception
	{
		String sPage = page("Part", "NbrOfChecks=1", "Check1=RejectOnExperimenter");
		
		assertEquals("1 [Bolt A cannot be promoted by an experimenter.]", promote(EXPERIMENTER, "1", "IN_WORK+FROZEN", sPage));
		assertEquals("0 []", promote(CREATOR, "1", "IN_WORK+FROZEN", sPage));
	}
	
	@Test
	public void rejectOnCreator() throws Exception
	{
		String sPage = page("Part", "NbrOfChecks=1", "Check1=RejectOnCreator");
		
		assertEquals("1 [Bolt A cannot be promoted by a creator.]", promote(CREATOR, "1", "IN_WORK+FROZEN", sPage));
		assertEquals("0 []", promote(EXPERIMENTER, "1", "IN_WORK+FROZEN", sPage));
		
		// While the check reads the session, a Doc is promoted in the same process from start to end.
		String[] saOther = new String[1];
		// getSession is overridden so that a complete Doc promotion runs while the outer check is
		// working. Both results must come out right, so two instances in one thread must not
		// disturb each other.
		Context context = new Context(database(sPage), CREATOR)
		{
			@Override
			public Session getSession()
			{
				try
				{
					// The one-element array lets the anonymous class store a value. The null test
					// means only the first getSession call starts the inner promotion.
					if(saOther[0] == null)
					{
						saOther[0] = promote(LEADER, "1", "IN_WORK+FROZEN", "bus.1.type=Doc\nbus.1.attribute[Title]=Manual", page("Doc", "NbrOfChecks=1", "Check1=InconditionalReject"));
					}
				}
				catch (Exception e)
				{
					// getSession declares no checked exceptions, so the failure is wrapped.
					throw new RuntimeException(e);
				}
				return super.getSession();
			}
		};
		
		assertEquals("1 [Bolt A cannot be promoted by a creator.]", promote(context, "1", "IN_WORK+FROZEN"));
		assertEquals("1 [Manual A cannot be promoted: this transition is not allowed.]", saOther[0]);
	}
	
	@Test
	public void rejectOnStandardData() throws Exception
	{
		// The object's project Lib decides the check: a FAMILY value of StandardTeam rejects and
		// DesignTeam passes.
		String sPage = page("Part", "NbrOfChecks=1", "Check1=RejectOnStandardData") + "\nbus.1.project=Lib";
		
		assertEquals("1 [Bolt A is standard data and cannot be promoted.]", promote(LEADER, "1", "IN_WORK+FROZEN", sPage, "project.Lib.property[FAMILY].value=StandardTeam"));
		assertEquals("0 []", promote(LEADER, "1", "IN_WORK+FROZEN", sPage, "project.Lib.property[FAMILY].value=DesignTeam"));
	}
	
	@Test
	public void rejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState() throws Exception
	{
		String sPage = page("Part", "NbrOfChecks=1", "Check1=RejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState");
		
		// Child 3 is under policy Other and stays IN_WORK, yet moving child 2 to RELEASED is
		// enough. Only children under the parent's policy are compared.
		assertEquals("1 [Bolt A cannot be promoted: a child under the same policy is not on the target state.]", promote(LEADER, "1", "FROZEN+RELEASED", sPage, CHILDREN));
		assertEquals("0 []", promote(LEADER, "1", "FROZEN+RELEASED", sPage, CHILDREN, "bus.2.current=RELEASED"));
	}
	
	@Test
	public void rejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState() throws Exception
	{
		// With ChildType1=Rep, only a lagging Rep child rejects. When both children are Part, the
		// promotion passes.
		String sPage = page("Part", "NbrOfChecks=1", "Check1=RejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState", "ChildType1=Rep");
		
		assertEquals("1 [Bolt A cannot be promoted: a structured child under the same policy is not on the target state.]", promote(LEADER, "1", "FROZEN+RELEASED", sPage, CHILDREN, "bus.2.type=Rep"));
		assertEquals("0 []", promote(LEADER, "1", "FROZEN+RELEASED", sPage, CHILDREN));
	}
	
	@Test
	public void rejectIfAttributeNotValuated() throws Exception
	{
		String sPage = page("Part", "NbrOfChecks=1", "Check1=RejectIfAttributeNotValuated", "AttName1=Weight");
		
		// An unset real attribute reads as "0.0" from the database and still counts as having no
		// value; 2.5 passes.
		assertEquals("1 [Bolt A cannot be promoted: Weight (kg) has no value.]", promote(LEADER, "1", "IN_WORK+FROZEN", sPage));
		assertEquals("0 []", promote(LEADER, "1", "IN_WORK+FROZEN", sPage, "bus.1.attribute[Weight]=2.5"));
	}
	
	@Test
	public void faultyPagesAndUnknownObjectsBlockThePromotion() throws Exception
	{
		// A missing count, a transition without a plus, a count above the listed checks, an
		// unknown check name and a missing object each return 1 with no notice.
		assertEquals("1 []", promote(LEADER, "1", "IN_WORK+FROZEN", page("Part", "Check1=RejectOnCreator")));
		assertEquals("1 []", promote(LEADER, "1", "IN_WORK+FROZEN", page("Part", "NbrOfChecks=1", "Check1=RejectOnCreator", "Transition1=IN_WORK")));
		assertEquals("1 []", promote(LEADER, "1", "IN_WORK+FROZEN", page("Part", "NbrOfChecks=2", "Check1=RejectOnCreator")));
		assertEquals("1 []", promote(LEADER, "1", "IN_WORK+FROZEN", page("Part", "NbrOfChecks=1", "Check1=RejectNever")));
		assertEquals("1 []", promote(LEADER, "9", "IN_WORK+FROZEN", page("Part", "NbrOfChecks=1", "Check1=RejectOnCreator")));
	}
	
	@Test
	public void childChecksUseTheFrozenStatesAndTheOnceInstantiableCount() throws Exception
	{
		// The structured check takes the page's type, Part, when ChildType is empty.
		for(String sCheck : new String[]{"RejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState", "RejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState"})
		{
			// The extra line puts child 3 under Std too, so both children are checked.
			String sPage = page("Part", "NbrOfChecks=1", "Check1=" + sCheck) + "\n" + CHILDREN + "bus.3.policy=Std\n";
			String sOnce = "bus.2.attribute[PLMCoreRepReference.V_isOnceInstantiable]=TRUE\n";
			
			// Toward FROZEN, children at RELEASED or FROZEN pass and PRIVATE rejects. Toward
			// RELEASED, IN_WORK children pass only when each has V_isOnceInstantiable TRUE.
			assertEquals("0 []", promote(LEADER, "1", "IN_WORK+FROZEN", sPage, "bus.2.current=RELEASED\nbus.3.current=FROZEN"));
			assertTrue(promote(LEADER, "1", "IN_WORK+FROZEN", sPage, "bus.2.current=RELEASED\nbus.3.current=PRIVATE").startsWith("1 [Bolt A"));
			assertEquals("0 []", promote(LEADER, "1", "FROZEN+RELEASED", sPage, sOnce, "bus.3.attribute[PLMCoreRepReference.V_isOnceInstantiable]=TRUE"));
			assertTrue(promote(LEADER, "1", "FROZEN+RELEASED", sPage, sOnce).startsWith("1 [Bolt A"));
		}
	}
	
	@Test
	public void attributeOfAnotherTypePassesAndAnEmptyStringRejects() throws Exception
	{
		// An attribute named under a type other than the Part passes. Title's empty default string
		// rejects.
		assertEquals("0 []", promote(LEADER, "1", "IN_WORK+FROZEN", page("Part", "NbrOfChecks=1", "Check1=RejectIfAttributeNotValuated", "AttName1=PLMCoreRepReference.V_isOnceInstantiable")));
		assertEquals("1 [Bolt A cannot be promoted: Title has no value.]", promote(LEADER, "1", "IN_WORK+FROZEN", page("Part", "NbrOfChecks=1", "Check1=RejectIfAttributeNotValuated", "AttName1=Title")));
	}
}
