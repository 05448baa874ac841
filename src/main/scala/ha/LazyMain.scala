/*
 * Runs the same loop 100 times, each in its own prover scope: it weakens y === z against a fixed
 * disjunction over x, y and z until LazyWeakening.weakenRHS returns the same object.
 */
package ha

import ap.SimpleAPI
import ap.parser.IExpression._
import ap.util.Debug

object LazyMain extends App {

  Debug.enableAllAssertions(false)

  implicit val p = SimpleAPI(enableAssert = false)

  for (_ <- 0 until 100)
    p scope {
      val x = p.createConstant("x")
      val y = p.createConstant("y")
      val z = p.createConstant("z")

      val lhs = ((x >= 0 & y > x) |
                 (y > 5 & z === y + 1 & z > 10))

      var rhs = y === z
      // Starting from null makes the first loop test true, because rhs is never null.
      var oldRHS : ap.parser.IFormula = null

      // weaken until the same formula object comes back
      while (rhs ne oldRHS) {
        println(rhs)
        oldRHS = rhs
        rhs = LazyWeakening.weakenRHS(lhs, rhs, List(y, z))
      }
    }

}
