package ha

import org.junit.Test
import org.junit.Assert._

import Main.topLevelProver

/**
 * Main's jobs: each scheduler solves test/01.smt2, with and without inlining.
 */
class SolveTest {

  private def assertSolves(algorithm : String, hcp : HornClauseProblem) : Unit = {
    val solution = Main.pickSolver(algorithm, hcp).solve()
    assertTrue(algorithm + " found no solution", solution.isDefined)
    assertEquals(Seq(), hcp.unsatisfiedClauses(solution.get))
  }

  @Test def eachSchedulerSolves() : Unit =
    for (algorithm <- List("CAV", "FM", "ASTAR"))
      assertSolves(algorithm, new HornClauseProblem("test/01.smt2", false))

  @Test(expected = classOf[Exception])
  def unknownAlgorithmThrows() : Unit =
    Main.pickSolver("DFS", new HornClauseProblem("test/01.smt2", false))

  @Test def inliningKeepsOnlyRecursivePredicates() : Unit = {
    val hcp = new HornClauseProblem("test/01.smt2", true)
    val preds = hcp.clauses.flatMap(_.unintPredicates).map(_.name).toSet
    assertEquals(Set("Loop", "FALSE"), preds)
    assertSolves("CAV", hcp)
  }

}
