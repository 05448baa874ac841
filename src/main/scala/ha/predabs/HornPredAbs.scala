package ha.predabs

import ap.SimpleAPI
import ap.SimpleAPI.ProverStatus
import ap.parser._
import ap.parser.IExpression._

import ha.HornClauses.FALSE
import HornPredAbs.NormClause
import MoreHornClauses.ConstraintClause
import Util.{AndOrNode, AndNode, OrNode, Dag}

import scala.collection.mutable.{ArrayBuffer, HashMap => MHashMap, HashSet => MHashSet}

/**
 * Solves Horn clauses by Cartesian predicate abstraction. It computes the
 * least fixed point of the abstraction over the given predicates; when that
 * reaches <code>FALSE</code>, the abstract counterexample goes to
 * <code>predicateGenerator</code>, which gives either more predicates (and
 * the computation starts again) or a counterexample to end with.
 */
class HornPredAbs[CC](clauses : Iterable[CC],
                      initialPredicates : Map[Predicate, Seq[IFormula]],
                      predicateGenerator : Dag[AndOrNode[NormClause, Unit]] =>
                        Either[Seq[(Predicate, Seq[IFormula])], Dag[(IAtom, NormClause)]])
                     (implicit clause2ConstraintClause : CC => ConstraintClause) {

  private val normClauses : Seq[NormClause] = clauses.toSeq map clause2ConstraintClause

  private val relations : Set[Predicate] =
    (for (c <- normClauses; a <- c.head :: c.body) yield a.pred).toSet - FALSE

  /**
   * An abstract state of <code>rel</code>: the predicates that hold in it,
   * and the clause and body states it was derived from.
   */
  private class State(val rel : Predicate, val preds : Seq[IFormula],
                      val clause : NormClause, val from : List[State])

  private val p = SimpleAPI.spawn

  /**
   * A formula over <code>v(i)</code> for each relation that satisfies every
   * clause, or the counterexample that <code>predicateGenerator</code> gave.
   */
  val result : Either[Map[Predicate, IFormula], Dag[(IAtom, NormClause)]] =
    try solve(initialPredicates) finally p.shutDown

  private def solve(preds : Map[Predicate, Seq[IFormula]])
                   : Either[Map[Predicate, IFormula], Dag[(IAtom, NormClause)]] =
    fixedPoint(preds) match {
      case Left(states) =>
        Left((for (r <- relations)
              yield r -> or(for (s <- states.getOrElse(r, List())) yield and(s.preds))).toMap)
      case Right(cex) =>
        predicateGenerator(cexDag(cex)) match {
          case Left(newPreds) =>
            solve(newPreds.foldLeft(preds) { case (m, (r, fs)) =>
              m + (r -> (m.getOrElse(r, Seq()) ++ fs).distinct) })
          case Right(dag) => Right(dag)
        }
    }

  /**
   * The abstract states of each relation at the least fixed point over
   * <code>preds</code>, or a state of <code>FALSE</code> once one is reached.
   */
  private def fixedPoint(preds : Map[Predicate, Seq[IFormula]])
                        : Either[Map[Predicate, List[State]], State] = {
    var states = Map[Predicate, List[State]]()
    val tried = new MHashSet[(NormClause, List[State])]
    var changed = true
    while (changed && !(states contains FALSE)) {
      changed = false
      for (c <- normClauses; from <- choices(c.body, states); if tried add ((c, from));
           s <- derive(c, from, preds)) {
        val old = states.getOrElse(s.rel, List())
        // a state with a subset of the predicates of s already covers s
        if (!(old exists (o => o.preds forall (s.preds contains _)))) {
          states = states + (s.rel -> (s :: (old filterNot (o => s.preds forall (o.preds contains _)))))
          changed = true
        }
      }
    }
    states get FALSE match {
      case Some(s :: _) => Right(s)
      case _ => Left(states)
    }
  }

  /** Every choice of one state for each atom of <code>body</code>. */
  private def choices(body : List[IAtom], states : Map[Predicate, List[State]])
                     : List[List[State]] = body match {
    case List() => List(List())
    case a :: rest =>
      for (s <- states.getOrElse(a.pred, List()); r <- choices(rest, states)) yield s :: r
  }

  /**
   * The state that <code>c</code> gives its head from the body states
   * <code>from</code>, if their conjunction with the constraint is satisfiable:
   * the predicates of the head that the conjunction implies.
   */
  private def derive(c : NormClause, from : List[State],
                     preds : Map[Predicate, Seq[IFormula]]) : Option[State] = p.scope {
    p addConstantsRaw c.constants
    p !! c.constraint
    for ((a, s) <- c.body zip from; f <- s.preds) p !! inst(f, a)
    if (p.??? == ProverStatus.Unsat) None
    else {
      val implied = preds.getOrElse(c.head.pred, Seq()) filter { f =>
        p.scope { p !! !inst(f, c.head); p.??? == ProverStatus.Unsat }
      }
      Some(new State(c.head.pred, implied, c, from))
    }
  }

  /** The formula <code>f</code> over <code>v(i)</code> said of the arguments of <code>a</code>. */
  private def inst(f : IFormula, a : IAtom) : IFormula =
    VariableSubstVisitor(f, (a.args.toList, 0))

  /**
   * The derivation of <code>s</code> as a dag: an and-node with its clause
   * for each state, over an or-node for each of its body atoms.
   */
  private def cexDag(s : State) : Dag[AndOrNode[NormClause, Unit]] = {
    // built children first, then turned round so that the root comes first
    val nodes = new ArrayBuffer[(AndOrNode[NormClause, Unit], List[Int])]
    val index = new MHashMap[State, Int]
    def add(s : State) : Int = index get s match {
      case Some(n) => n
      case None =>
        val ors = for (t <- s.from) yield {
          val child = add(t)
          nodes += ((OrNode(()), List(child)))
          nodes.size - 1
        }
        nodes += ((AndNode(s.clause), ors))
        index.put(s, nodes.size - 1)
        nodes.size - 1
    }
    add(s)
    val last = nodes.size - 1
    Dag(nodes.reverse map { case (d, children) => (d, children map (last - _)) })
  }

}

object HornPredAbs {

  /** The clause form the engine works on. */
  type NormClause = MoreHornClauses.ConstraintClause

}
