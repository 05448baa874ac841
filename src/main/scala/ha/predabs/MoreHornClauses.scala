package ha.predabs

import ap.parser.IAtom
import ap.parser.IExpression._

import ha.HornClauses

/**
 * Horn clauses in the form that the predicate abstraction engine reads.
 */
object MoreHornClauses {

  /**
   * A clause in which the arguments of the atoms are distinct constants,
   * none shared between two atoms.
   */
  type ConstraintClause = HornClauses.Clause

  /**
   * Gives each argument of each atom of <code>c</code> a fresh constant, and
   * adds the equation between the two to the constraint.
   */
  def clause2ConstraintClause(c : HornClauses.Clause) : ConstraintClause = {
    val atoms = for ((IAtom(p, args), k) <- (c.head :: c.body).zipWithIndex) yield {
      val fresh = for (j <- args.indices) yield new ConstantTerm(p.name + "_" + k + "_" + j)
      (IAtom(p, fresh map (i(_))), and(for ((x, a) <- fresh zip args) yield i(x) === a))
    }
    HornClauses.Clause(atoms.head._1, atoms.tail map (_._1),
                       and(c.constraint :: (atoms map (_._2))))
  }

}
