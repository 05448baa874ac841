/*
 * Refines a map from predicates to guessed formulas for a Horn clause problem, using abduction on
 * the clauses the current map fails to satisfy. Strengthening conjoins an abduct onto
 * body-predicate guesses, while weakening replaces the head predicate's guess with "abduct implies
 * old guess". Every new guess is clipped between the problem's lower and upper maps. The
 * single-guess methods use only the first abduct, while the all-methods return one candidate map
 * per abduct.
 */
package ha

import ap.SimpleAPI
import ap.parser.{IAtom, IFormula}
import ap.parser.IExpression._
import ap.terfor.preds.Predicate
import ha.HornClauses.{Clause, GoalClause}
import ha.Utils.PredAssgtMap

class FMRefiner(hcp : HornClauseProblem)
               (implicit princess : SimpleAPI) extends BPARefiner(hcp){
  def updateUpper() : Unit = {}

  def updateLower() : Unit = {}

  def weakenGuess(currentM : PredAssgtMap, pred:Predicate, clause:Clause)
  : PredAssgtMap = {

    // Only the first weakening abduct is used; if there is none, the map comes back unchanged.
    Abductor.abductWeakenNormalClause(clause, currentM, hcp).headOption match {
      case Some(abd) =>
        Utils.debugPrintln("using weakening abduction " + princess.pp(abd))
        val m_w = weakenMapping(clause, currentM, abd)
        Utils.debugPrintMap(m_w)
        m_w
      case None => currentM
    }
  }

  def strengthenGuess(m : PredAssgtMap, pred:Predicate, clause:Clause)
  : PredAssgtMap = {
    // The solver scope drops anything asserted during abduction once the block exits, so later
    // queries see a clean context.
    princess scope {
      clause.ctype match {
        case GoalClause(_, _) => // use under-approximation
          Abductor.abductAssertionClause(clause, m, hcp).headOption match {
            case Some(abd) => {
              Utils.debugPrintln("assertion, using abduction " +
                princess.pp(abd))
              assert(clause.body.size == 1)
              // A goal clause is expected to have exactly one body atom, and only that predicate's
              // guess is conjoined with the abduct.
              val IAtom(bodyP, _) = clause.body.head
              val newGuess =
                BoundedPredAssgt.clipGuess(m(bodyP) &&& abd, hcp.lowerMap(bodyP),
                  hcp.upperMap(bodyP))
              m + (bodyP -> newGuess)
            }
            case None => m
          }

        case _ => // use interpolants
          Abductor.abductStrengthenNormalClause(clause, m, hcp).headOption match {
            case Some(abd) => {
              Utils.debugPrintln("using strengthening abduction " +
                princess.pp(abd))
              val m_s = strengthenMapping(clause, m, abd)
              Utils.debugPrintMap(m_s)
              m_s
            }
            case None => m
          }
      }
    }
  }

  //consider only profitable strengthening
  def strengthenMapping(clause:Clause, m:PredAssgtMap, abd:IFormula)
  : PredAssgtMap = {
    // A predicate that occurs twice in the body gets the same new guess both times, so the second
    // occurrence is skipped because it no longer differs from result.
    var result = m

    for (IAtom(bodyP, _) <- clause.body) {
      val strengthening =
        // All variables other than the predicate's own arguments are eliminated existentially, so
        // the conjunct mentions only what that predicate can see.
        princess.projectEx(abd, hcp.predArguments(bodyP))
      val newGuess =
        BoundedPredAssgt.clipGuess(m(bodyP) &&& strengthening,
          hcp.lowerMap(bodyP), hcp.upperMap(bodyP))
      Utils.debugPrintln(">>> new predicate for " + bodyP + ": " +
        princess.pp(newGuess))
      //only produce profitable successors
      if(!Utils.predIsFalse(newGuess) &&
         Utils.predDiffers(result(bodyP), newGuess)) {
        result = result + (bodyP -> newGuess)
      }
    }

    result
  }

  //be careful about boundary cases
  def weakenMapping(clause:Clause, m:PredAssgtMap, abd:IFormula)
  : PredAssgtMap = {
    val pred = clause.head.pred
    // A clause whose head is FALSE has no predicate to weaken, so the map is returned as is.
    if(pred != HornClauses.FALSE) {
      val oldGuess = m(pred) //assuming that head is an IAtom
      val newGuess =
        // The guess "abd implies oldGuess" is no stronger than oldGuess, because every state where
        // abd fails now satisfies it.
        BoundedPredAssgt.clipGuess(abd ===> oldGuess, hcp.lowerMap(pred),
          hcp.upperMap(pred))
      if(!Utils.predIsFalse(newGuess) &&
          Utils.predDiffers(newGuess, oldGuess)) {
        m + (pred -> newGuess)
      } else m

    } else m
  }

  override def allWeakinings(m : PredAssgtMap,
                             unsatClauses : Seq[HornClauses.Clause]) 
  : List[PredAssgtMap] = {
    var result : List[PredAssgtMap] = List()
    for (clause <- unsatClauses) {
      princess scope {
        clause.ctype match {
          // Goal clauses add no weakening candidates.
          case GoalClause(_, _) => {} // nothing
          case _ => // use interpolants
            Utils.debugPrintClause(clause)
            for(abd <- Abductor.abductWeakenNormalClause(clause, m, hcp)) {
              Utils.debugPrintln("using weakening abduction " +
                princess.pp(abd))
              val m_w = weakenMapping(clause, m, abd)
              Utils.debugPrintMap(m_w)
              // When weakenMapping finds nothing profitable it returns m itself, so the list may
              // contain unchanged copies of m.
              result = m_w :: result
            }
        }
      }
    }

    result
  }

  override def allStrengthenings(m : PredAssgtMap,
                                 unsatClauses : Seq[HornClauses.Clause])
  : List[PredAssgtMap] = {
    var result : List[PredAssgtMap] = List()

    for(clause <- unsatClauses) {
      princess scope {
        clause.ctype match {
          case GoalClause(_, _) => // use under-approximation
            for(abd <- Abductor.abductAssertionClause(clause, m, hcp)) {
              Utils.debugPrintln("assertion, using abduction " + princess.pp(abd))
              assert(clause.body.size == 1)
              val IAtom(bodyP, _) = clause.body.head
              val newGuess =
                BoundedPredAssgt.clipGuess(m(bodyP) &&& abd, hcp.lowerMap(bodyP),
                  hcp.upperMap(bodyP))
              // Unlike the normal-clause path, this candidate is kept even when the clipped guess
              // is false or unchanged.
              val newMap = m + (bodyP -> newGuess)
              result = newMap :: result
              Utils.debugPrintMap(newMap)
            }

          case _ => // use interpolants
            for(abd <- Abductor.abductStrengthenNormalClause(clause, m, hcp)) {
              Utils.debugPrintln("using strengthening abduction " +
                princess.pp(abd))
              val m_s = strengthenMapping(clause, m, abd)
              Utils.debugPrintMap(m_s)
              // Candidates are prepended, so the list ends up in reverse order of discovery.
              result = m_s :: result
            }
        }
      }
    }

    result
  }
}
