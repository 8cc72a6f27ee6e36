package com.lanvebex.NewTypingMigration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.RelationshipQueryIterator;

/** The queries of the migration cases, through which the steps select their objects. */
class NTMigCaseTest extends NTMigTestSupport {

	@Test
	void theRelationshipQuerySelectsForConnectionsAndStaysOpenForTheSameRequest() throws Throwable {
		Context context = connect();
		try {
			NTMigCase migCase = new NTMigCaseNoDiscipline();
			String where = "attribute[PLMInstance.V_Name]==\"I1\"";
			// after a business object query of the same type and where clause
			migCase.setQueryBo(context, "MyInst", where, true);
			migCase.setQueryRel(context, "MyInst", where, true);
			RelationshipQueryIterator iterator = migCase.mQueryRelIterator;
			assertEquals("I1", iterator.next().get("attribute[PLMInstance.V_Name]"));
			// an equal type name in another string goes on with the open query
			migCase.setQueryRel(context, new String("MyInst"), where, true);
			assertSame(iterator, migCase.mQueryRelIterator);
			migCase.resetQueries(context);
		} finally {
			context.shutdown();
		}
	}
}
