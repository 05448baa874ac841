/*
 * Runs each scheduler name that Main.pickSolver accepts on test/01.smt2 and checks that no clause
 * is left unsatisfied, checks that inlining leaves only Loop and FALSE, and drives both refiners
 * and updateUpper on single clauses through the shared top-level prover.
 */
package ha

import org.junit.Test
import org.junit.Assert._

import ap.SimpleAPI.ProverStatus
import ap.parser.IExpression._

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

  /**
   * The refiners' steps on single clauses of test/01.smt2.
   */
  private lazy val hcp01 = {
    val hcp = new HornClauseProblem("test/01.smt2", false)
    // Registers every clause constant with topLevelProver, which the refiner tests query with
    // formulas over those constants; since hcp01 is lazy, this runs once for all tests that use
    // it.
    hcp.clauses foreach { c => topLevelProver addConstantsRaw c.constants }
    hcp
  }
  private lazy val List(loop, trace) = List("Loop", "Trace") map { n => hcp01.initialMap.keys.find(_.name == n).get }

  @Test def refinersRepairTheClause() : Unit =
    for (refiner <- List(new CAVRefiner(hcp01), new FMRefiner(hcp01))) {
      val leaf = hcp01.clauses.find(_.body.isEmpty).get
      // Starting from Loop guessed as false, weakenGuess must give a map under which the clause
      // with an empty body holds.
      assertTrue(hcp01.checkClause(leaf, refiner.weakenGuess(hcp01.initialMap + (loop -> i(false)), loop, leaf)))
      val toTrace = hcp01.clauses.find(_.head.pred == trace).get
      // Trace is guessed as its first argument being at least 1; strengthening for the clause into
      // Trace must keep that entry unchanged and make the clause hold.
      val m = hcp01.initialMap + (trace -> (hcp01.predArgumentTerms(trace)(0) >= 1))
      val strengthened = refiner.strengthenGuess(m, loop, toTrace)
      assertEquals(m(trace), strengthened(trace))
      assertTrue(hcp01.checkClause(toTrace, strengthened))
    }

  @Test def goalClauseTightensUpperBound() : Unit = {
    new CAVRefiner(hcp01).updateUpper()
    topLevelProver.scope {
      topLevelProver ?? (hcp01.upperMap(trace) ==> (hcp01.predArgumentTerms(trace)(0) >= 1))
      assertEquals(ProverStatus.Valid, topLevelProver.???)
    }
  }

}
