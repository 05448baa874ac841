package ha

import Utils.PredAssgtMap
import HornClauses.Clause
import ap.SimpleAPI
import ap.parser.IExpression.Predicate

/**
 * Given a Bilinear Horn Clause Problem, it asks the abductor to solve it
 * 
 */
abstract class BPARefiner(val hcp : HornClauseProblem)(implicit p : SimpleAPI) {
  
  /* *
   * use the current lowerbound and time to update the upperbound
   */
  def updateUpper() : Unit
  
  /* *
   * use the current upperbound and time to update the lowerbound
   */
  def updateLower() : Unit
  
  /* *
   * given a guess for a predicate and a forward clause
   * where the predicate appears at the right hand side
   * use abductor to come up with ways to weaken the guess such that
   * the clause is not violated (the new guess is still an upper bound)
   */
  def weakenGuess(currentM : PredAssgtMap,
                  pred : Predicate,
                  clause : Clause)
  : PredAssgtMap
  
  /* *
   * It exhaustively invokes weakenGuess on every clauses that is not satisfied by the current model
   * and returns all the results in a list
   */
  def allWeakinings(m : PredAssgtMap, 
                    unsatClauses : Seq[Clause]) 
  : List[PredAssgtMap]
  
  /* *
   * It exhaustively invokes strengthenGuess on every clause that is not satisfied by the current model
   * then returns all the results in a list
   */
  def allStrengthenings(m : PredAssgtMap, 
                         unsatClauses : Seq[Clause]) 
  : List[PredAssgtMap]
  
  /* *
   * given a guess for a predicate and a forward clause
   * where this predicate appears at the left hand side of the clause, 
   * use abductor to come up with ways to strengthen the guess such that 
   * the clause is not violated (the new guess is still a lower bound)
   */
  def strengthenGuess(currentM : PredAssgtMap,
                             pred : Predicate, 
                             clause : Clause)
  : PredAssgtMap
  
}
