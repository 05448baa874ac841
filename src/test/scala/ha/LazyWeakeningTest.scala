/*
 * Feeds weakenRHS its own output until it comes back unchanged, then checks that the final formula
 * follows from both the left-hand side and the starting right-hand side.
 */
package ha

import org.junit.Test
import org.junit.Assert._

import ap.SimpleAPI
import ap.parser.IExpression._

/**
 * LazyMain's job: weakening its right-hand side until nothing changes.
 */
class LazyWeakeningTest {

  @Test def weakensUntilImplied() : Unit = SimpleAPI.withProver { implicit p =>
    val x = p.createConstant("x")
    val y = p.createConstant("y")
    val z = p.createConstant("z")
    val lhs = ((x >= 0 & y > x) | (y > 5 & z === y + 1 & z > 10))
    val rhs = y === z

    var current = rhs
    var old : ap.parser.IFormula = null
    // The comparison is by reference, so the loop ends only once weakenRHS returns the very
    // formula it was given.
    while (current ne old) {
      old = current
      current = LazyWeakening.weakenRHS(lhs, current, List(y, z))
    }
    assertNotEquals(rhs, current)
    for (premise <- List(lhs, rhs)) p.scope {
      p ?? (premise ==> current)
      assertEquals(SimpleAPI.ProverStatus.Valid, p.???)
    }
  }

}
