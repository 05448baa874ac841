/*
 * Solves test/01.smt2 with HornPredAbs and checks each clause against the solution by asking a
 * fresh prover whether constraint, body and negated head are unsatisfiable: once with enough
 * predicates from the start, once with Trace's predicate supplied by the counterexample callback.
 */
package ha.predabs

import org.junit.Test
import org.junit.Assert._

import ap.SimpleAPI
import ap.SimpleAPI.ProverStatus
import ap.parser._
import ap.parser.IExpression._

import ha.{HornClauses, HornReader}
import HornPredAbs.NormClause
import Util.{AndOrNode, Dag}
import MoreHornClauses.clause2ConstraintClause

class HornPredAbsTest {

  val clauses = HornReader.fromSMT("test/01.smt2")
  val relations = clauses.flatMap(_.unintPredicates).toSet
  val loop = (relations find (_.name == "Loop")).get
  val trace = (relations find (_.name == "Trace")).get
  /**
   * Here v(i) stands for argument i of Loop, since inst in HornPredAbs substitutes an atom's
   * arguments for the variables in order.
   */
  val loopPreds = List(v(0) < 0 | v(2) < 1 | v(3) > 0)

  /** Checks that <code>result</code> is a solution that makes every clause valid. */
  def assertSolves(result : Either[Map[Predicate, IFormula], Dag[(IAtom, NormClause)]]) : Unit = {
    val Left(solution) = result
    def inst(a : IAtom) : IFormula =
      // A FALSE head becomes false, so a goal clause counts as satisfied only when its constraint
      // and body are unsatisfiable together.
      if (a.pred == HornClauses.FALSE) false
      else VariableSubstVisitor(solution(a.pred), (a.args.toList, 0))
    val p = SimpleAPI.spawn
    try for (c <- clauses) {
      val valid = p.scope {
        p addConstantsRaw c.constants
        p !! c.constraint
        for (a <- c.body) p !! inst(a)
        p !! !inst(c.head)
        p.??? == ProverStatus.Unsat
      }
      assertTrue("not satisfied: " + c, valid)
    } finally p.shutDown
  }

  @Test def solvesTestPredAbsJob() : Unit = {
    val solver = new HornPredAbs(
      clauses,
      Map(loop -> loopPreds, trace -> List(v(0) >= 1)),
      (cex : Dag[AndOrNode[NormClause, Unit]]) =>
        throw new AssertionError("no counterexample expected")
    )(clause2ConstraintClause _)
    assertSolves(solver.result)
  }

  @Test def refinesWithGeneratedPredicates() : Unit = {
    var called = false
    val solver = new HornPredAbs(
      clauses,
      Map(loop -> loopPreds),
      (cex : Dag[AndOrNode[NormClause, Unit]]) => {
        // The callback is expected exactly once: the first fixed point, with no predicate for
        // Trace, reaches FALSE, and the rerun with v(0) >= 1 for Trace must not.
        assertFalse(called)
        called = true
        cex.prettyPrint
        Left(Seq(trace -> Seq(v(0) >= 1)))
      }
    )(clause2ConstraintClause _)
    assertTrue(called)
    assertSolves(solver.result)
  }

}
