package ha

import ap.parser._
import ap.parser.IExpression._

/**
 * Constrained Horn clauses: the clause type that the whole program works on.
 */
object HornClauses {

  /**
   * The head of a clause whose conclusion is <code>false</code>.
   */
  val FALSE = new Predicate("FALSE", 0)

  /**
   * The kind of a clause, as the refiners and schedulers branch on it.
   */
  sealed abstract class ClauseType
  /** A clause with an empty body. */
  case object LeafClause extends ClauseType
  /** A clause <code>false <- body, goal</code> with a single body atom. */
  case class GoalClause(goal : IFormula, body : IAtom) extends ClauseType
  /** Every other clause. */
  case object NormalClause extends ClauseType

  /**
   * The clause <code>head <- body, constraint</code>.
   */
  case class Clause(head : IAtom, body : List[IAtom], constraint : IFormula) {

    lazy val constants : Set[ConstantTerm] =
      (for (e <- constraint :: head :: body;
            c <- SymbolCollector constants e) yield c).toSet

    lazy val constantsSorted : Seq[ConstantTerm] =
      constants.toSeq.sortBy(_.name)

    lazy val unintPredicates : Set[Predicate] =
      (for (IAtom(p, _) <- head :: body) yield p).toSet

    lazy val ctype : ClauseType = body match {
      case List() => LeafClause
      case List(atom) if head.pred == FALSE => GoalClause(constraint, atom)
      case _ => NormalClause
    }

    /**
     * The same clause over fresh constants, together with those constants.
     */
    def refresh : (Clause, Seq[ConstantTerm]) = {
      val fresh = constantsSorted map (_.clone)
      val subst : Map[ConstantTerm, ITerm] =
        (constantsSorted.iterator zip fresh.iterator.map(i(_))).toMap
      def s[A <: IFormula](f : A) = ConstantSubstVisitor(f, subst).asInstanceOf[A]
      (Clause(s(head), body map (s(_)), s(constraint)), fresh)
    }
  }

}
