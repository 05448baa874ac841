/*
 * Provides helpers for Horn clause problems whose predicates are mapped to candidate formulas
 * (PredAssgtMap), all working through an implicit SimpleAPI prover. The print helpers pretty-print
 * formulas, maps and clauses, and each debug variant runs only when the debug flag is set. The
 * semantic checks each open a prover scope, assert one formula and ask whether it is satisfiable.
 * The remaining helpers filter clauses by predicate symbol, substitute atom arguments into mapped
 * formulas, and compare or measure maps.
 */
package ha

import ap.SimpleAPI
import ap.SimpleAPI.ProverStatus
import ap.parser._

object Utils {

  val debug = false
  type PredAssgtMap = Map[IExpression.Predicate, IFormula]

  /**
   * The print is in finally, so the elapsed milliseconds appear even when comp throws; otherwise
   * comp's value is returned.
   */
  def printTime[A](comp: => A): A = {
    val before : Long = System.currentTimeMillis
    try {
      comp
    } finally {
      println(System.currentTimeMillis - before)
    }
  }

  def debugPrintln(v: String) = if(debug) {println(v)}

  def printList(l: Seq[IFormula])(implicit p: SimpleAPI) =
    l.foreach(e => println("\t" + p.pp(e)))
  def debugPrintList(l: Seq[IFormula])(implicit p: SimpleAPI) = if(debug){ printList(l)}

  def printMap(m: PredAssgtMap)(implicit p: SimpleAPI) : Unit = {
    println(
      m.iterator
        .map({case (q, f) => "    " + q.name + ": \t" + p.pp(f)})
        .mkString("\n")
    )
  }
  def debugPrintMap(m: PredAssgtMap)(implicit p: SimpleAPI) = if(debug){ printMap(m)}

  def printClause(clause: HornClauses.Clause)(implicit p: SimpleAPI) : Unit = {
    println(p.pp(clause.head) + "<-")
    println("\t" + p.pp(clause.constraint))
    println("\t" + (clause.body map {a => p.pp(a)}).mkString(", "))
  }
  def debugPrintClause(clause: HornClauses.Clause)(implicit p: SimpleAPI) = if(debug){ printClause(clause)}

  def printHCP(hcp: HornClauseProblem)(implicit p: SimpleAPI) : Unit =  hcp.clauses foreach printClause _
  def debugPrintHCP(hcp: HornClauseProblem)(implicit p: SimpleAPI) =  if (debug) printHCP(hcp)

  /**
   * Pairs hcp.predArguments(p) with the atom's arguments by position (zip stops at the shorter
   * list) and substitutes them into m(p); an unmapped predicate throws.
   */
  def instantiatePred(a: IAtom, m: PredAssgtMap, hcp: HornClauseProblem): IFormula = {
    val IAtom(p, args) = a
    ConstantSubstVisitor(m(p), (hcp.predArguments(p).iterator zip args.iterator).toMap)
  }

  /**
   * a xor false reduces to a, so this is true when a has no model.
   */
  def predIsFalse(a: IFormula)(implicit p: SimpleAPI): Boolean =
    !predDiffers(a, IExpression.i(false))

  def predIsTrue(a: IFormula)(implicit p: SimpleAPI): Boolean =
    !predDiffers(a, IExpression.i(true))

  /**
   * True when a && !b has a model, meaning some model of a falsifies b; identical formulas return
   * false without a prover call.
   */
  def predIsStronger(a: IFormula, b: IFormula)(implicit p: SimpleAPI): Boolean = {
    if (a == b) {return false}
    val formula = a &&& !b
    p.scope {
      p !! formula // valid?
      p.??? == ProverStatus.Sat
    }
  }

  /**
   * Asserts a xor b inside a scope, so the assertion is dropped afterwards; Sat means some model
   * tells a and b apart.
   */
  def predDiffers(a: IFormula, b: IFormula)(implicit p: SimpleAPI): Boolean = {
    if (a == b) {return false} // this is not necessary but can save some time
  val formula = a </> b
    p.scope {
      p !! formula // valid?
      p.??? == ProverStatus.Sat
    }
  }

  /**
   * Only mapA's keys are checked: mapB(pred) throws on a missing key, and extra keys in mapB are
   * ignored.
   */
  def mappingsEquivilent(mapA: PredAssgtMap, mapB: PredAssgtMap)(implicit p: SimpleAPI): Boolean = {// TODO might want to speed up this
    mapA.keysIterator.forall({pred => !predDiffers(mapA(pred), mapB(pred))})
  }

  /**
   * Matches on the predicate symbol only, ignoring the atom's arguments.
   */
  def clauseContains(clause: HornClauses.Clause, a:IAtom)(implicit p: SimpleAPI): Boolean = {
    val IAtom(pred, _) = a
    pred == clause.head.pred || (clause.body exists {a:IAtom => a.pred == pred})
  }

  def findClausesContaining(clauses: Seq[HornClauses.Clause], a: IAtom)(implicit p: SimpleAPI): Seq[HornClauses.Clause] =
    clauses filter {c => clauseContains(c, a)}

  def findClausesContainingWithHead(clauses: Seq[HornClauses.Clause], a: IAtom)(implicit p: SimpleAPI): Seq[HornClauses.Clause] =
    clauses filter {_.head.pred == a.pred}

  def findClausesContainingWithBodyContaining(clauses: Seq[HornClauses.Clause], a: IAtom)(implicit p: SimpleAPI): Seq[HornClauses.Clause] =
    clauses filter {_.body exists {_.pred == a.pred}}

  /**
   * diff drops one structurally equal occurrence of m, not semantically equivalent maps.
   */
  def remove(m: PredAssgtMap, list: List[PredAssgtMap]): List[PredAssgtMap] =
    list diff List(m)

  def mappingExists(testM: PredAssgtMap, allM: Seq[PredAssgtMap])(implicit p: SimpleAPI): Boolean =
    allM exists { m => mappingsEquivilent(testM, m) }

  /**
   * An empty map gives 0.
   */
  def mappingSize(m: PredAssgtMap): Int =
    (m.valuesIterator map SizeVisitor.apply).sum

}
