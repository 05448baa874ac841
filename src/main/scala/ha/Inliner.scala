package ha

import ap.parser._
import ap.parser.IExpression._

import HornClauses.Clause

/**
 * Inlines the non-recursive predicates of a set of Horn clauses; the result
 * is satisfiable exactly when the clauses are.
 */
class Inliner(clauses : Seq[Clause]) {

  lazy val result : Seq[Clause] = inlineAll(clauses)

  private def inlineAll(cs : Seq[Clause]) : Seq[Clause] =
    (for (c <- cs.iterator; p <- c.unintPredicates.iterator;
          if p != HornClauses.FALSE && !isRecursive(cs, p)) yield p)
      .toStream.headOption match {
      case Some(p) => inlineAll(inline(cs, p))
      case None => cs
    }

  private def isRecursive(cs : Seq[Clause], p : Predicate) : Boolean =
    cs exists { c => c.head.pred == p && (c.body exists (_.pred == p)) }

  /**
   * Replaces each clause with p in its body by one clause for each choice of
   * defining clauses for its p-atoms, and drops the clauses defining p.
   */
  private def inline(cs : Seq[Clause], p : Predicate) : Seq[Clause] = {
    val (defs, others) = cs partition (_.head.pred == p)
    def choices(n : Int) : Seq[List[Clause]] =
      if (n == 0) List(List())
      else for (d <- defs; rest <- choices(n - 1)) yield d :: rest

    for (c <- others;
         (pAtoms, rest) = c.body partition (_.pred == p);
         choice <- choices(pAtoms.size)) yield {
      val instances =
        for ((a, d) <- pAtoms zip choice; fresh = d.refresh._1)
        yield (fresh.body, fresh.constraint &&& (fresh.head.args === a.args))
      Clause(c.head, rest ++ (instances flatMap (_._1)),
             and(c.constraint :: (instances map (_._2))))
    }
  }

}
