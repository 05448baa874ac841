/*
 * Stand-in for the abduction library that the program links against,
 * written from its callers: it computes explanations in the way of minimum
 * satisfying assignments, with a Princess prover of its own.
 */
package abductor

import ap.SimpleAPI
import ap.SimpleAPI.ProverStatus
import ap.parser._
import ap.parser.IExpression._

object AbductorDillig {

  object Selection extends Enumeration {
    /** Every explanation over a minimal set of constants, unsimplified. */
    val AllMaxUnreduced = Value
  }

  private lazy val prover = SimpleAPI.spawn

  /**
   * Formulas psi that make <code>axioms & psi ==> hypothesis</code> valid,
   * leave <code>axioms & psi</code> satisfiable, and contain none of the
   * constants and predicates to avoid; fewest constants first.
   */
  def apply(axioms : IFormula, hypothesis : IFormula,
            constsToAvoid : Seq[ConstantTerm], predsToAvoid : Seq[Predicate],
            selection : Selection.Value) : Seq[IFormula] = prover.scope {
    val implication = axioms ==> hypothesis
    val allConsts = SymbolCollector constantsSorted implication
    prover addConstantsRaw allConsts
    val candidates = allConsts filterNot constsToAvoid.toSet

    var kept = List[(Set[ConstantTerm], IFormula)]()
    for (size <- 0 to candidates.size;
         x <- candidates.combinations(size) map (_.toSet);
         if !(kept exists { case (y, _) => y subsetOf x })) {
      val psi = prover.projectAll(implication, x.toSeq map (i(_)))
      val consistent = prover.scope {
        prover !! (axioms &&& psi)
        prover.??? == ProverStatus.Sat
      }
      val avoided = ContainsSymbol(psi, (e : IExpression) => e match {
        case IAtom(q, _) => predsToAvoid contains q
        case _ => false
      })
      if (consistent && !avoided)
        kept = (x, psi) :: kept
    }
    kept.reverse map (_._2)
  }

}
