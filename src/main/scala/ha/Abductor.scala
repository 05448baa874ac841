/*
 * Builds abduction queries for Horn clauses against a current predicate assignment and passes them
 * to AbductorDillig, always with the AllMaxUnreduced selection and no predicates to avoid. Each
 * method turns one clause into an axiom and a hypothesis. Assertion clauses use the body
 * predicate's assignment. Weakening uses the instantiated body together with the negated head
 * assignment. Strengthening uses the constraint, the argument bindings and the body assignments.
 */
package ha

import ap.parser.IExpression._
import ap.parser._
import ap.SimpleAPI
import HornClauses._
import Utils._
import abductor.AbductorDillig
import abductor.AbductorDillig.Selection

object Abductor {

  def callAbductor(axioms: IFormula, hypothesis: IFormula, constsToAvoid: Seq[ConstantTerm], predsToAvoid: Seq[Predicate], selection: Selection.Value) =
    AbductorDillig(axioms, hypothesis, constsToAvoid, predsToAvoid, selection)

  def abductAssertionClause(clause : Clause, m : PredAssgtMap, hcp : HornClauseProblem) : Seq[IFormula] = {
    assert(clause.body.size == 1)
    val IAtom(bodyP, bodyArgs) = clause.body.head
    // Constants that are not formal arguments of the body predicate are passed as ones to avoid,
    // so answers may mention only that predicate's argument terms.
    val badVars = clause.constantsSorted filterNot hcp.predArguments(bodyP).contains
    val hypo = (((bodyArgs: Seq[ITerm]) === hcp.predArgumentTerms(bodyP)) &&& clause.constraint).unary_!
    val axiom = m(bodyP)
    val result = callAbductor(axiom, hypo, badVars.toList, List(), Selection.AllMaxUnreduced)
    // An empty answer becomes a single false, so callers always receive at least one candidate.
    if (result.isEmpty) List(false) else result
  }

  def abductWeakenNormalClause(clause : Clause, m : PredAssgtMap, hcp : HornClauseProblem)(implicit princess : SimpleAPI) : Seq[IFormula] = {
    val IAtom(headP, headArgs) = clause.head
    val hypo = (clause.constraint &
                ((headArgs: Seq[ITerm]) === hcp.predArgumentTerms(headP))).unary_!
    val bodyFors = and(for (a <- clause.body) yield hcp.instantiatePred(a, m))
    val axioms = bodyFors & !m(headP)
    callAbductor(axioms, hypo, clause.constantsSorted, List(), Selection.AllMaxUnreduced)
  }
                   
  def abductStrengthenNormalClause(clause : Clause, m : PredAssgtMap, hcp : HornClauseProblem)(implicit princess : SimpleAPI) : Seq[IFormula] = {
    
    // clauses whose body repeats a predicate are skipped
    if (clause.body.isEmpty || ((for (IAtom(p, _) <- clause.body) yield p).distinct.size != clause.body.size))
      return Nil
    
    val hypo = hcp.instantiatePred(clause.head, m)
    val axioms = clause.constraint &
      and(for (IAtom(p, args) <- clause.body.iterator) yield ((args: Seq[ITerm]) === hcp.predArgumentTerms(p))) &
      and(for (IAtom(p, _) <- clause.body.iterator) yield m(p))
    val result = callAbductor(axioms, hypo, clause.constantsSorted, List(), Selection.AllMaxUnreduced)

    // When abduction yields nothing, the hypothesis plus the argument bindings is existentially
    // projected onto the body predicates' formal argument terms.
    if (result.isEmpty) {
      val wp = hypo & and(for (IAtom(p, args) <- clause.body.iterator) yield ((args: Seq[ITerm]) === hcp.predArgumentTerms(p)))
      val acceptedConsts = for (IAtom(p, _) <- clause.body; t <- hcp.predArgumentTerms(p)) yield t
      List(princess.projectEx(wp, acceptedConsts))
    } else result
  }
  
}
