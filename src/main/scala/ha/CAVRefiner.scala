/*
 * Refines guessed predicate assignments for a Horn clause problem by keeping lower and upper
 * bounds per predicate (lowerMap, upperMap) and proposing new candidate maps from abduced
 * formulas. updateUpper and updateLower run forward propagation over every clause. Strengthening
 * conjoins an abduced formula to a guess, and weakening builds an implication from it; both
 * results are then clipped between the predicate's bounds with clipGuess. The all* methods return
 * one candidate map per abduced formula, while the *Guess methods use only the first. Prover work
 * is wrapped in princess.scope, so assertions made for one clause are dropped before the next.
 */
package ha

import abductor.AbductorDillig
import ap.parser._
import ap.SimpleAPI
import IExpression._
import HornClauses._
import Utils._
import BoundedPredAssgt.clipGuess

class CAVRefiner(hcp: HornClauseProblem)
                (implicit princess: SimpleAPI)
      extends BPARefiner(hcp)(princess) {
  import hcp._

  def updateUpper(): Unit = updateUpperForward()

  def updateLower(): Unit = updateLowerForward()

  /**
   * The clause's constants are passed as elimination constants, so returned formulas do not
   * mention them.
   */
  def abduct (axioms : IFormula,
              hypo   : IFormula,
              clause : Clause)
              : Seq[IFormula] =
    Abductor.callAbductor(axioms, hypo,
      clause.constantsSorted, // elimination constants (that should not occur in the solution)
      List(),
      AbductorDillig.Selection.AllMaxUnreduced)

  /**
   * Existentially projects hypo onto the target atom's argument terms, removing every other
   * constant.
   */
  def elim (target : IAtom, hypo : IFormula): IFormula = princess.projectEx(hypo, target.args)

  /**
    * Update upper bounds propagating them forward.
    * Do not join, just conjoin over different clauses with same relation in head.
    */
  def updateUpperForward(): Unit = {
    for (clause <- clauses) clause.ctype match {
      case LeafClause => {
        // Nothing to do, enforcing lower bound does not give new upper bound.
      }
      // Ties the atom's actual arguments to the predicate's formal arguments and projects g onto
      // them. The negation excludes states that reach the goal. For example, with goal x > 5 on
      // p(x), the upper bound of p gains !(x > 5).
      case GoalClause(g, atom) =>{
        princess.scope{
          val formalArgs = predArgumentTerms(atom.pred)
          upperMap += atom.pred -> (!princess.projectEx(g &&& (atom.args === formalArgs), formalArgs) &&& upperMap(atom.pred));
        }
      }
      case NormalClause => {
        princess.scope {
          // For each body atom q, the other body atoms are bound to their formal arguments and
          // every body atom, q included, is assumed at its lower bound. The head is assumed
          // outside its upper bound. Values of q that allow this are projected out and negated,
          // and the result becomes an extra upper-bound conjunct for q.
          for (q <- clause.body) {
            val IAtom(qPred, args) = q
            val bodyMinusQ = clause.body filterNot (_ == q);
            val lhs =
                clause.constraint &
                and(for (IAtom(pred, pArgs) <- bodyMinusQ.iterator) yield {
                  (predArgumentTerms(pred) === pArgs)}) &
              and(for (IAtom(pred, _) <- clause.body.iterator) yield lowerMap(pred))
            val rhs = !instantiatePred(clause.head, upperMap)
            val hypo = lhs &&& rhs
            val result = !elim(q, hypo);
            println("upper fwd: "+princess.pp(hypo)+"\nresults in "+princess.pp(result))
            // A false upper bound ends the whole process with exit code 0 instead of continuing.
            if(predIsFalse(result)){
              println("Error, upper bound became false");
              sys.exit(0);
            }
            // A result of true adds nothing, so upperMap is left as it is.
            if (!predIsTrue(result)){
              upperMap += qPred -> (result &&& upperMap(qPred));
            }
          }
        }
      }
    }
  }

  /**
    * Update upper bounds propagating them backward.
    */
  def updateUpperBackward(): Unit = {
    for (clause <- clauses) clause.ctype match {
      case _: GoalClause => // nothing to do (enforcing lower bound does not give a new upper bound)
      case LeafClause | NormalClause => {
        princess.scope {
          printClause(clause)
          val q = clause.head

          // make the abduction query
          val axioms_rhs = or(for (other <- findClausesContainingWithHead(clauses, q)) yield {
            other.constraint &
              and(for(IAtom(pred, pArgs) <- other.body.iterator) yield {
                predArgumentTerms(pred) === pArgs
              }) &
              and(for(IAtom(pred, _) <- other.body.iterator) yield {
                upperMap(pred)
              })
          })

          val axioms_lhs = clause.constraint &
            and(for(IAtom(pred, pArgs) <- clause.body) yield (predArgumentTerms(pred) === pArgs)) &
            and(for (IAtom(pred, _) <- clause.body.iterator) yield {
              upperMap(pred)
            })

          // Combines this clause's body, under upper bounds, with the alternatives built above.
          // LazyWeakening derives the head bound from these axioms over the formal head arguments.
          val axioms = axioms_lhs ||| axioms_rhs
          val IAtom(p, _) = q

          val formalHeadArgs = predArgumentTerms(p);
          val oldHeadUB = upperMap(p)
          val newHeadUB = LazyWeakening.weakenRHS(axioms, oldHeadUB, formalHeadArgs)

          if (!predIsTrue(newHeadUB)) {
            if(predIsFalse(newHeadUB)){
              println("Error, upper bound became false");
              sys.exit(0);
            }
            // The new bound is conjoined to the stored one, so an upper bound only grows stronger.
            val newUpper = newHeadUB &&& upperMap(p);
            upperMap += p -> newUpper
          }

        }
      }
    }
  }

  def updateLowerForward(): Unit = {
    for (clause <- clauses) clause.ctype match {
      // nothing to do
      case _: GoalClause => ()
      case LeafClause | NormalClause => {
        princess.scope {
          val IAtom(headPred, headArgs) = clause.head
          val formalHeadArgs = predArgumentTerms(headPred)
          // Body atoms are instantiated with their lower bounds, and the head's actual arguments
          // are equated with its formal arguments.
          val lhs =
              clause.constraint &
            and(for (a <- clause.body.iterator) yield instantiatePred(a, lowerMap)) &
              (headArgs === formalHeadArgs)
          val oldHeadLB = lowerMap(headPred) // underapprox is not to decrease
          val newHeadLB = LazyWeakening.weakenRHS(lhs, oldHeadLB, formalHeadArgs)
          // Replaces the lower bound outright rather than conjoining, so the lower bound is
          // whatever weakenRHS returns.
          lowerMap += headPred -> newHeadLB
        }
      }
    }
  }

  /**
    * Call Princess Abduction Engine to produce a weakening for a clause.
    * */
  def weakenGuess (currentM : PredAssgtMap, pred : Predicate, clause : Clause) : PredAssgtMap = {
    // Only the first abduced formula is used. With none, the map is returned unchanged.
    Abductor.abductWeakenNormalClause(clause, currentM, hcp)(princess).headOption match {
      case Some(abd) => {
        debugPrintln("using weakening abduction " + princess.pp(abd))
        val m_w  = weakenMapping(clause, currentM, abd)
        debugPrintMap(m_w)
        m_w
      }
      case None => currentM
    }
  }

  def strengthenGuess (m : PredAssgtMap, pred : Predicate, clause : Clause) : PredAssgtMap = princess.scope {

    // For a goal clause both cases return, so the strengthening below runs only for other clause
    // types.
    if (clause.ctype.isInstanceOf[GoalClause]) Abductor.abductAssertionClause(clause, m, hcp).headOption match {
      case Some(abd) => {
        debugPrintln("assertion, using abduction " + princess.pp(abd))
        // A goal clause must have exactly one body atom. Unlike strengthenMapping, this path
        // stores the clipped guess even if it is false.
        assert(clause.body.size == 1)
        val bodyP = clause.body.head.pred
        val newGuess = clipGuess(m(bodyP) &&& abd, lowerMap(bodyP), upperMap(bodyP))
        val newMap = m + (bodyP -> newGuess)
        return newMap
      }
      case None => return m
    }

    Abductor.abductStrengthenNormalClause(clause, m, hcp)(princess).headOption match {
      case Some(abd) => {
        debugPrintln("using strengthening abduction " + princess.pp(abd))
        val m_s = strengthenMapping(clause, m, abd)
        debugPrintMap(m_s)
        return m_s
      }
      case None => return m
    }
  }

  def strengthenMapping (clause : Clause, m : PredAssgtMap, abd : IFormula) : PredAssgtMap = {
    var result = m
    for (IAtom(bodyP, _) <- clause.body) {
      // Projects the abduced formula onto bodyP's formal arguments. A predicate repeated in the
      // body yields the same projection and guess each time, so repeats leave one result.
      val strengthening = princess.projectEx(abd, hcp predArguments bodyP)
      val newGuess = clipGuess(m(bodyP) &&& strengthening, lowerMap(bodyP), upperMap(bodyP));
      debugPrintln(">>> new predicate for " + bodyP + ": " + princess.pp(newGuess))
      // A candidate is dropped when it is false or no different from the current entry.
      if (!predIsFalse(newGuess) && predDiffers(result(bodyP), newGuess))
        result = result + (bodyP -> newGuess)
    }
    result
  }

  def weakenMapping (clause : Clause, m : PredAssgtMap, abd : IFormula) : PredAssgtMap = {
    val pred = clause.head.pred
    // A goal head has no assignment to weaken.
    if (pred == HornClauses.FALSE)
      return m

    val oldGuess = m(pred)
    // abd ===> oldGuess holds wherever oldGuess does, so the guess can only weaken before
    // clipping.
    val newGuess = clipGuess(abd ===> oldGuess, lowerMap(pred), upperMap(pred))
    if (!predIsFalse(newGuess) && predDiffers(newGuess, oldGuess)) {
      m + (pred -> newGuess)
    } else {
      m
    }
  }

  /**
   * Goal clauses are skipped. Each abduced formula of every other unsatisfied clause yields one
   * map, even when weakenMapping left it equal to m.
   */
  override def allWeakinings(m               : PredAssgtMap,
                             unsatClauses    : Seq[Clause]): List[PredAssgtMap] = {
    var results : List[PredAssgtMap] = List()

    for (clause <- unsatClauses) princess.scope {
      if (!clause.ctype.isInstanceOf[GoalClause]) {
        debugPrintClause(clause)
        for (abd <- Abductor.abductWeakenNormalClause(clause, m, hcp)(princess)) {
          debugPrintln("using weakening abduction " + princess.pp(abd))
          val m_w = weakenMapping(clause, m, abd)
          debugPrintMap(m_w)
          // Prepending leaves results in reverse order of generation.
          results = m_w :: results
        }
      }
    }

    results
  }

  override def allStrengthenings(m               : PredAssgtMap,
                                 unsatClauses    : Seq[Clause]): List[PredAssgtMap] = {
    var results : List[PredAssgtMap] = List()

    for (clause <- unsatClauses) princess.scope {
      // Goal clauses strengthen their single body predicate directly. Other clauses go through
      // strengthenMapping, which may update several body predicates.
      if (clause.ctype.isInstanceOf[GoalClause]) {
        for (abd <- Abductor.abductAssertionClause(clause, m, hcp)) {
          debugPrintln("assertion, using abduction " + princess.pp(abd))
          assert(clause.body.size == 1)
          val bodyP = clause.body.head.pred
          val newGuess = clipGuess(m(bodyP) &&& abd, lowerMap(bodyP), upperMap(bodyP))
          val newMap = m + (bodyP -> newGuess)
          results = newMap :: results
          debugPrintMap(newMap)
        }
      } else {
        for (abd <- Abductor.abductStrengthenNormalClause(clause, m, hcp)(princess)) {
          debugPrintln("using strengthening abduction " + princess.pp(abd))
          val m_s = strengthenMapping(clause, m, abd)
          debugPrintMap(m_s)
          results = m_s :: results
        }
      }
    }

    results
  }

}
