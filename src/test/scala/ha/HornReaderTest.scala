/*
 * Reads test/01.smt2 and checks the clause heads in order, that ctype finds one leaf, two normal
 * and one goal clause, and that refresh renames every constant.
 */
package ha

import org.junit.Test
import org.junit.Assert._

import HornClauses._

class HornReaderTest {

  @Test def readsClausesOfEachKind() : Unit = {
    val clauses = HornReader.fromSMT("test/01.smt2")
    assertEquals(List("Loop", "Loop", "Trace", "FALSE"),
                 clauses.map(_.head.pred.name).toList)
    assertEquals(LeafClause, clauses(0).ctype)
    assertEquals(List(NormalClause, NormalClause),
                 List(clauses(1).ctype, clauses(2).ctype))
    val goal = clauses(3)
    assertEquals(GoalClause(goal.constraint, goal.body.head), goal.ctype)
    assertEquals("Trace", goal.body.head.pred.name)

    // Clause 1 has four constants, so refresh gives four new ones, none shared with the old
    // clause.
    val (fresh, consts) = clauses(1).refresh
    assertEquals(4, consts.size)
    assertTrue((fresh.constants intersect clauses(1).constants).isEmpty)
    assertEquals(consts.toSet, fresh.constants)
  }

}
