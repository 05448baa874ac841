/*
 * Script that reads a fixed SMT file, finds the predicates named Loop and Trace, runs predicate
 * abstraction seeded with initial predicates for them, and prints the result.
 */
package ha

import ap.parser.IExpression._
import ha.HornReader.fromSMT
import ha.predabs.HornPredAbs
import ha.predabs.HornPredAbs.NormClause
import ha.predabs.Util.{AndOrNode, Dag}
import ha.predabs.MoreHornClauses.clause2ConstraintClause

object TestPredAbs extends App {

  // read example Horn clauses
  val filename = "test/01.smt2"

  val clauses = fromSMT(filename)

  println(clauses.size + " clauses")
  println(clauses)

  val allPreds = clauses.flatMap(c => c.unintPredicates).toSet
  /**
   * With no predicate named Loop, this unchecked match throws a MatchError.
   */
  val loop = (allPreds.find(p => p.name == "Loop"): @unchecked) match {
    case Some(p) => p
  }
  val trace = (allPreds.find(p => p.name == "Trace"): @unchecked) match {
    case Some(p) => p
  }
    val solver = new HornPredAbs(
      clauses,
      Map(loop -> List(v(0) < 0 | v(2) < 1 | v(3) > 0), trace -> List(v(0) >= 1)),
      (cex: Dag[AndOrNode[NormClause, Unit]]) => {
        println("Found counterexample and cannot refine:")
        cex prettyPrint;
        // Throwing here stops solving, so no result is printed.
        throw new UnsupportedOperationException
      }
    )(clause2ConstraintClause _)

  println(solver.result)
}
