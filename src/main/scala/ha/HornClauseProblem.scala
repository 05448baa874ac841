/*
 * Loads Horn clauses from an SMT-LIB file, optionally inlines them and refreshes each clause, then
 * assigns each predicate a formula over fixed argument constants. Two such maps are kept: lowerMap
 * starts at false and upperMap at true. A clause is checked by substituting each atom's arguments
 * into its predicate's formula and asking the shared prover whether the body and constraint imply
 * the head, each query in its own scope. updateUpperBound changes upperMap in place, so results
 * against it depend on call order.
 */
package ha

import ap.parser._
import ap.SimpleAPI
import ap.parser.IExpression.Predicate
import ap.SimpleAPI.ProverStatus

import IExpression._
import HornClauses.Clause
import Utils._

class HornClauseProblem(filename: String, inline: Boolean)
                       (implicit p: SimpleAPI) {
  val oriClauses : Seq[HornClauses.Clause] =
    HornReader.fromSMT(filename)
  val clauses2: Seq[HornClauses.Clause] =
    if (inline) new Inliner(oriClauses).result else oriClauses
  val clauses: Seq[HornClauses.Clause] = clauses2.map(_.refresh._1)

  val falseAssgt: IFormula = i(false)
  val trueAssgt: IFormula = i(true)

  /**
   * Every predicate in any head or body gets one entry, with repeats collapsing: FALSE maps to
   * false and every other predicate to true.
   */
  val initialMap: PredAssgtMap =
    (for (HornClauses.Clause(head, body, _) <- clauses.iterator;
          IAtom(pred, _) <- (head :: body).iterator)
     yield (pred ->
       (if (pred == HornClauses.FALSE) falseAssgt else trueAssgt))).toMap

  var lowerMap: PredAssgtMap = initialMap.mapValues(_ => falseAssgt)
  var upperMap: PredAssgtMap = initialMap.mapValues(_ => trueAssgt)

  /**
   * One constant per argument position, named after the predicate; all assignment formulas are
   * written over these constants.
   */
  val predArguments: Map[Predicate, IndexedSeq[ConstantTerm]] =
    (for (pred <- initialMap.keysIterator)
     yield (pred -> p.createConstantsRaw(pred.name, 0 until pred.arity))
     ).toMap
  val predArgumentTerms : Map[Predicate, IndexedSeq[ITerm]] =
    predArguments.mapValues(_ map (i(_)))

  println("" + clauses.size + " clauses")

  def printMap(m: PredAssgtMap)(implicit p: SimpleAPI) : Unit =
    println((for ((q, f) <- m.iterator)
             yield "    " + (q.name) + ": \t" + (p pp f)).mkString("\n"))
  def printTable(guess : PredAssgtMap) : Unit = {
    println("xxxxxxxPrinting tablexxxxxx\n")
    println(initialMap.keysIterator.map({
      case HornClauses.FALSE => ""
      case q => "    " + (q.name) + ":\n" +
        "Lower:" + "\n\t" + (p pp lowerMap(q)) + "\n" +
          "Upper:" + "\n\t" + (p pp upperMap(q)) + "\n" +
          "Guess:" + "\n\t" + (p pp guess(q))
    }).mkString("\n"))
  }
  def printBounds(): Unit = {
    println("xxxxxxxPrinting Bounds\n")
    println(initialMap.keysIterator.map({
      case q => "    " + (q.name) + ":\n" +
        "Lower:" + "\n\t" + (p pp lowerMap(q)) + "\n" +
          "Upper:" + "\n\t" + (p pp upperMap(q))
    }).mkString("\n"))
  }

  /**
   * For example, with p's constant c0 and m(p) = c0 > 0, the atom p(x+1) becomes x+1 > 0.
   */
  def instantiatePred(a : IAtom, m : PredAssgtMap) : IFormula = a match {
    case IAtom(p, args) =>
      ConstantSubstVisitor(m(p), (predArguments(p).iterator zip args.iterator).toMap)
  }

  /**
   * An empty body gives an empty conjunction, so the check reduces to constraint implies head;
   * assertions vanish when the scope closes.
   */
  def checkClause(clause : Clause, m : PredAssgtMap) : Boolean = {
    val hypo = instantiatePred(clause.head, m)
    val axioms = IExpression
      .and(for (a <- clause.body) yield instantiatePred(a, m)) & clause.constraint
    p.scope {
      // check validity in a fresh prover scope
      p !! axioms
      p ?? hypo
      p.??? == ProverStatus.Valid
    }
  }
  /**
   * Body atoms read bodyM and the head reads headM; for goal clauses the goal formula must instead
   * imply the instantiated body atom.
   */
  def checkClauseBounds(clause : Clause,
                        bodyM : PredAssgtMap,
                        headM : PredAssgtMap) : Boolean = clause.ctype match {
    case goalClause : HornClauses.GoalClause =>
      val g = goalClause.goal
      val b = goalClause.body
      val hypo = instantiatePred(b, bodyM)
      val axioms = g
      p.scope {
        p !! axioms
        p ?? hypo
        p.??? == ProverStatus.Valid
      }
    case _ =>
      val hypo = instantiatePred(clause.head, headM)
      val axioms = IExpression
        .and(for (a <- clause.body) yield instantiatePred(a, bodyM)) & clause.constraint
      p.scope {
        // check validity in a fresh prover scope
        p !! axioms
        p ?? hypo
        p.??? == ProverStatus.Valid
      }

  }
  def unsatisfiedClausesBounds(bodyM : PredAssgtMap,
                               headM : PredAssgtMap) : Seq[Clause] = {
    clauses.iterator.filterNot(checkClauseBounds(_, bodyM, headM)).toSeq
  }

  def unsatisfiedClauses(m : PredAssgtMap) : Seq[Clause] = {
    clauses.iterator.filterNot(checkClause(_, m)).toSeq
  }

  /**
   * Predicates absent from bound keep their upper bound; a bound that differs and is not stronger
   * is conjoined rather than replacing the old one.
   */
  def updateUpperBound(bound : PredAssgtMap) = {
    bound foreach { case (pred, f) =>
      if (f != upperMap(pred) &&
          !predIsStronger(f, upperMap(pred)))
        upperMap += (pred -> (f &&& upperMap(pred)))
      else
        upperMap += (pred -> f)
    }
  }

}
